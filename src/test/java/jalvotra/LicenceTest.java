/*
 * Checks the licence step. The shared start records whether the dialog showed and whether Accept
 * was enabled before scrolling, and the .lic file must hold the program's version. A launch with
 * the same home in "dismiss" mode exits with 0 and prints "started", which shows the dialog was
 * skipped. A fresh home in "dismiss" mode exits with 200 and writes no .lic.
 */
package jalvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the licence step. */
public class LicenceTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void acceptingAfterScrollingStoresTheVersionAndALaterStartSkipsTheDialog() throws Exception {
        assertTrue(App.licenceShown);
        assertFalse("accept must wait for the scroll to the end", App.acceptEnabledBeforeScroll);
        Properties lic = new Properties();
        try (FileInputStream in = new FileInputStream(new File(App.CONF, ".lic"))) {
            lic.load(in);
        }
        assertEquals(Utils.VERSION, lic.getProperty("version"));
        // "dismiss" would end it with 200, had the dialog shown again
        Process p = App.launch(App.HOME, Map.of(), "dismiss");
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        // The process's log is the failure message, so a wrong status shows what the launched
        // program printed.
        assertEquals(App.log(App.HOME), 0, p.exitValue());
        assertTrue(App.log(App.HOME).contains("started"));
    }

    @Test
    public void dismissingExitsWith200AndStoresNothing() throws Exception {
        File home = App.freshHome("dismiss");
        Process p = App.launch(home, Map.of(), "dismiss");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(App.log(home), 200, p.exitValue());
        assertFalse(new File(home, ".jalvotra/.lic").exists());
    }
}
