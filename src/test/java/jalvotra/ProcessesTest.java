/*
 * Runs the built jar or the Launcher in JVMs of their own and checks the effects across processes.
 * These are a second start handing its URL to the running one, the RemoteControl MBean,
 * installation on a freedesktop-style platform, the restart under a Web Start client, and the exit
 * status after Ctrl+Q. All but the first launch use a fresh home, so their configuration folders
 * stay apart.
 */
package jalvotra;

import static jalvotra.DocsetIndexTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11, 12, 14 and 16: what runs across processes. */
public class ProcessesTest {

    /**
     * The built jar. Its length is compared with the installed copy, and its path is searched for
     * in command lines.
     */
    static final File JAR = new File(App.TARGET, "jalvotra.jar");

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void aSecondStartHandsItsUrlToTheRunningOneAndTheMBeanNavigatesToo() throws Exception {
        String url = App.httpBase + "junit/org/junit/Test.html";
        ProcessBuilder pb = new ProcessBuilder(App.java(), "-Duser.home=" + App.HOME, "-jar", JAR.toString(), url)
            .redirectErrorStream(true).redirectOutput(new File(App.TARGET, "second.log"));
        pb.environment().remove("XDG_CONFIG_DIRS");
        Process p = pb.start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        // The second start uses the running program's home, hands over its URL and exits with 1.
        // The running program then shows that page.
        assertEquals(1, p.exitValue());
        waitPage(url);

        String other = App.httpBase + "junit/org/junit/Rule.html";
        // Calls the navigate(String) operation of the MBean registered under this name in this
        // JVM's platform server; the two arrays give the argument and its signature.
        ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("jalvotra:type=RemoteControl"), "navigate",
            new Object[] {other}, new String[] {String.class.getName()});
        waitPage(other);
    }

    @Test
    public void aNewerJarOnAFreedesktopPlatformInstallsItself() throws Exception {
        File home = App.freshHome("install");
        // The desktop entry is written into this folder.
        new File(home, "Desktop").mkdirs();
        Process p = App.launch(home, Map.of("XDG_CONFIG_DIRS", "/etc/xdg"), "accept");
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(App.log(home), 0, p.exitValue());
        File ins = new File(home, ".jalvotra/ins");
        assertEquals(JAR.length(), new File(ins, "jalvotra.jar").length());
        assertTrue(new File(ins, "cup.gif").exists());
        String entry = App.read(new File(home, "Desktop/jalvotra.desktop"));
        assertTrue(entry, entry.startsWith("[Desktop Entry]"));
        assertTrue(entry, entry.contains("Name=Jalvotra"));
        // The entry runs the installed jar with a 100M heap and passes on the opened URL through
        // %U.
        assertTrue(entry, entry.contains(" -jar -Xmx100M \"" + new File(ins, "jalvotra.jar") + "\" %U"));
        assertTrue(new File(home, ".local/share/applications/ExampleVendor-jalvotra.desktop").exists());
        assertTrue(App.read(new File(home, ".jalvotra/config.xml")).contains("<source"));
    }

    @Test
    public void underAWebStartClientItRestartsInAPlainJvm() throws Exception {
        File home = App.freshHome("jnlp");
        // JAVA_TOOL_OPTIONS is read by every JVM that gets this environment, so a restarted JVM
        // uses the fresh home too.
        Process p = App.launch(home, Map.of("JAVA_TOOL_OPTIONS", "-Duser.home=" + home), "jnlp");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(App.log(home), 0, p.exitValue());
        assertFalse(App.log(home).contains("started"));
        // The restarted JVM is found by the respawn property and the jar in its command line. It
        // is destroyed because it outlives the test.
        Optional<ProcessHandle> child = ProcessHandle.allProcesses().filter(h -> h.info().commandLine()
            .map(c -> c.contains("-Dglobaldocs.respawn=yes") && c.contains(JAR.toString())).orElse(false)).findFirst();
        assertTrue(child.isPresent());
        child.get().destroy();
    }

    @Test
    public void ctrlQQuitsWithStatus1() throws Exception {
        File home = App.freshHome("quit");
        Process p = App.launch(home, Map.of(), "quit");
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertTrue(App.log(home).contains("started"));
        // The Launcher would end with 0 after its sleep, so status 1 shows that Ctrl+Q ended the
        // program.
        assertEquals(App.log(home), 1, p.exitValue());
    }
}
