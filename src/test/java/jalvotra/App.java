/*
 * Sets up, once per test JVM, the files, local server, child processes and configuration that the
 * GUI tests share, then starts MainFrame and keeps it in static fields that the test classes read.
 * start has to run before tool, press or the fields frame, httpBase, proxyPort and startPage are
 * used. It writes config.xml and proxy.properties under ~/.jalvotra from the ports it has just
 * opened, before the program starts and reads them. The other methods are helpers for unpacking
 * and deleting trees, finding free ports, and launching the program in a separate JVM with its own
 * home folder and log.
 */
package jalvotra;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Starts the program once in the test JVM as its main does, the licence answered through
 * LicDialog, with what its jobs need around it: the JUnit Javadoc set (a folder, a JAR, an http
 * site on 127.0.0.1 and a JPackage folder), the stand-in for the outside sites as its proxy, and
 * a browser on the PATH.
 */
class App {
    static final File TARGET = new File("target").getAbsoluteFile();
    static final File HOME = new File(System.getProperty("user.home"));
    static final File CONF = new File(HOME, ".jalvotra");
    static final File WWW = new File(TARGET, "www");
    static final File JUNIT = new File(WWW, "junit");
    static final File JPACKAGE = new File("/usr/share/javadoc/junit");
    static final File BROWSER_OUT = new File(TARGET, "browser.out");
    static final String PROXY_USER = "user", PROXY_PASSWORD = "secret";
    static File javadocJar;
    static String httpBase;
    static int proxyPort, authProxyPort;
    static boolean jpackage, licenceShown, acceptEnabledBeforeScroll;
    static MainFrame frame;
    static String startPage;

    static synchronized MainFrame start() throws Exception {
        if (frame != null)
            return frame;
        // The Javadoc JAR is found through a page it holds on the classpath: a URL like
        // jar:file:/x/docs.jar!/overview-tree.html loses its four-character jar: prefix and
        // everything from !/ on, leaving file:/x/docs.jar.
        String jar = App.class.getClassLoader().getResource("overview-tree.html").toString();
        javadocJar = new File(new URL(jar.substring(4, jar.indexOf("!/"))).toURI());
        // An unpacked folder from an earlier run is reused, because unzip cannot write over files
        // that already exist.
        if (!JUNIT.exists())
            unzip(javadocJar, JUNIT);
        Files.write(new File(WWW, "form.html").toPath(),
            "<html><body><form action=\"result.html\"><input type=\"text\" name=\"q\" value=\"abc\"><input type=\"submit\" value=\"Go\"></form></body></html>".getBytes());
        Files.write(new File(WWW, "result.html").toPath(), "<html><body>result</body></html>".getBytes());
        // Must come after the unpacking, as the copy is made from JUNIT.
        jpackage = makeJPackage();
        serve();
        proxyPort = startStub();
        // A second proxy process that is given the user and password, used by ConnectionTest; the
        // port written to proxy.properties below is the one started without credentials.
        authProxyPort = startStub(PROXY_USER, PROXY_PASSWORD);
        CONF.mkdirs();
        Files.write(new File(CONF, "proxy.properties").toPath(),
            ("http.proxySet=true\nhttp.proxyHost=127.0.0.1\nhttp.proxyPort=" + proxyPort + "\n").getBytes());
        // Two docsets: the JUnit one on the local HTTP server, and one at port 1 on the loopback
        // address, whose opening fails and shows in red on the splash screen.
        Files.write(new File(CONF, "config.xml").toPath(), ("<root><source>"
            + "<docset base=\"" + httpBase + "junit/\" project=\"JUnit\" ver=\"4.13.2\"/>"
            + "<docset base=\"http://127.0.0.1:1/broken/\" project=\"broken\" ver=\"1.0\"/>"
            + "</source></root>").getBytes());
        File bin = new File(TARGET, "test-bin");
        bin.mkdirs();
        // A shell script in target/test-bin that writes its arguments to browser.out; BrowsingTest
        // reads that file after opening a page in the external browser.
        Path firefox = new File(bin, "firefox").toPath();
        Files.write(firefox, ("#!/bin/sh\necho \"$@\" > " + BROWSER_OUT + "\n").getBytes());
        firefox.toFile().setExecutable(true);
        // Set up before main runs, so the licence window that appears during start-up gets its
        // answer; the handler notes whether the accept button was already enabled before any
        // scrolling, then accepts.
        UI.answer("The License Dialog", w -> {
            licenceShown = true;
            acceptEnabledBeforeScroll = UI.edt(() -> UI.button(w, "I am agree").isEnabled());
            answerLicence(w, true);
        });
        MainFrame.main(new String[0]);
        frame = MainFrame.frame;
        // the test classpath has a second jalvotra folder (test-classes) ahead of the program's
        MainFrame.resourcesRoot = Utils.getResourceBase();
        // Start-up counts as over only once the frame shows and the editor pane has a page;
        // startPage keeps that first URL for BrowsingTest.
        UI.waitFor("the start page", () -> frame.isShowing() && DocsetIndexTest.pane().getPage() != null);
        startPage = UI.edt(() -> DocsetIndexTest.pane().getPage().toString());
        return frame;
    }

    /** The toolbar button with this icon. */
    static JButton tool(String icon) {
        // The search is limited to the container of the URL combo box, and a button matches when
        // its icon's string form ends with a slash plus the name, so "up.png" does not match an
        // icon named "setup.png".
        return UI.find(UI.find(frame, javax.swing.JComboBox.class).getParent(), JButton.class,
            b -> b.getIcon() != null && b.getIcon().toString().endsWith("/" + icon));
    }

    /** Clicks the toolbar button with this icon once it is enabled. */
    static void press(String icon) {
        // Clicking too early would hit a disabled button, so the wait comes first, and tool is
        // looked up again for the click.
        UI.waitFor(icon + " enabled", () -> tool(icon).isEnabled());
        UI.click(tool(icon));
    }

    static void answerLicence(Window w, boolean accept) {
        if (accept) {
            JScrollPane sp = UI.find(w, JScrollPane.class);
            AbstractButton ok = UI.button(w, "I am agree");
            UI.waitFor("the licence to be scrolled to its end", () -> {
                JScrollBar sb = sp.getVerticalScrollBar();
                sb.setValue(sb.getMaximum());
                return ok.isEnabled();
            });
        }
        UI.click(w, accept ? "I am agree" : "Dismiss");
    }

    static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names are resolved under dir; for files the parent folders are made first,
                // as a ZIP need not list them. Files.copy without options fails on an existing
                // file, so dir should not hold any of these entries yet.
                Path p = dir.toPath().resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.copy(in, p);
                }
            }
        }
    }

    static void delete(File f) throws IOException {
        // NOFOLLOW_LINKS makes a link whose target is gone still count, and Files.walk does not
        // follow links, so a link is removed itself and its target left alone. Reverse sorted
        // order puts every file before the folder holding it.
        if (Files.exists(f.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))
            try (Stream<Path> s = Files.walk(f.toPath())) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /** /usr/share/javadoc/junit -> junit-4.13.2, as JPackage lays it out, and junit-4.13.2-docs -> junit-4.13.2, removed again at exit. */
    static boolean makeJPackage() {
        // An existing /usr/share/javadoc/junit counts as success and is left as it is, with no
        // shutdown hook.
        if (JPACKAGE.exists())
            return true;
        File dir = new File(JPACKAGE.getParentFile(), "junit-4.13.2");
        try {
            Files.createDirectories(dir.toPath());
            try (Stream<Path> s = Files.walk(JUNIT.toPath())) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    // Files.walk gives each folder before its contents, so folders are copied as
                    // empty folders before the files in them; the start of the walk, JUNIT itself,
                    // relativizes to an empty path and maps to dir, which exists and is skipped.
                    Path to = dir.toPath().resolve(JUNIT.toPath().relativize(p).toString());
                    if (!Files.exists(to))
                        Files.copy(p, to);
                }
            }
            // Both links hold the relative name junit-4.13.2, so they resolve inside
            // /usr/share/javadoc.
            Files.createSymbolicLink(JPACKAGE.toPath(), Paths.get(dir.getName()));
            // a link that leads to a shorter path than its own, which the index passes over
            File alias = new File(JPACKAGE.getParentFile(), dir.getName() + "-docs");
            Files.createSymbolicLink(alias.toPath(), Paths.get(dir.getName()));
            // At exit the two links go first and then the copied tree; a failure while deleting
            // the tree is ignored.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                JPACKAGE.delete();
                alias.delete();
                try {
                    delete(dir);
                } catch (IOException e) {
                }
            }));
            return true;
        } catch (IOException e) {
            // Writing under /usr/share needs root on most systems; without it the result is false
            // and DocsetIndexTest fails on its jpackage check.
            return false;
        }
    }

    /** The Javadoc set and a few pages on 127.0.0.1; /cookie sets a cookie and shows what it got. */
    static void serve() throws IOException {
        // Port 0 lets the system choose a free port; the real one goes into httpBase once the
        // server has started.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // try-with-resources closes the exchange on every path, the early 404 return included.
            try (x) {
                String path = x.getRequestURI().getPath();
                byte[] body;
                if (path.equals("/cookie")) {
                    // The Cookie header that came in, or "null" on a first visit, is echoed, and a
                    // cookie for the whole site is set, so a reload shows "cookie: visit=yes".
                    body = ("<html><body>cookie: " + x.getRequestHeaders().getFirst("Cookie") + "</body></html>").getBytes();
                    x.getResponseHeaders().add("Set-Cookie", "visit=yes; Path=/");
                } else {
                    // Other paths map to files under target/www, e.g. /junit/index.html to
                    // target/www/junit/index.html; a missing file gives 404, and -1 means the
                    // response has no body.
                    File f = new File(WWW, path);
                    if (!f.isFile()) {
                        x.sendResponseHeaders(404, -1);
                        return;
                    }
                    body = Files.readAllBytes(f.toPath());
                }
                // Only .css gets its own type; everything else, the form and result pages
                // included, is sent as HTML.
                x.getResponseHeaders().set("Content-Type", path.endsWith(".css") ? "text/css" : "text/html");
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
        });
        // A cached pool serves several requests at once, such as the frames of a frameset page.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        httpBase = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    static int freePort() throws IOException {
        // The socket is bound to port 0, its port read and the socket closed, so the number is
        // free only at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in from stubs/ on a free port. */
    static int startStub(String... credentials) throws IOException {
        int port = freePort();
        // The proxy is run as a single source file through the java launcher, with the port and
        // any credentials as arguments, and is destroyed at JVM exit.
        List<String> cmd = new ArrayList<>(List.of(java(), "stubs/SiteProxy.java", Integer.toString(port)));
        cmd.addAll(Arrays.asList(credentials));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // readLine blocks until the child prints its first line or its output ends (errors
        // included, as they are merged), so the port is returned only after the child has started.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return port;
    }

    static File freshHome(String name) throws IOException {
        // Each launched program gets an empty home under target/homes; anything left there from an
        // earlier run is deleted first.
        File home = new File(TARGET, "homes/" + name);
        delete(home);
        home.mkdirs();
        return home;
    }

    /** Runs Launcher in a new JVM from the built jar, with its output in HOME.log. */
    static Process launch(File home, Map<String, String> env, String... args) throws IOException {
        // The classpath puts target/test-classes ahead of the built jar, so classes found there
        // win over those in the jar.
        List<String> cmd = new ArrayList<>(List.of(java(), "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
            "-Duser.home=" + home, "-cp", TARGET + "/test-classes:" + TARGET + "/jalvotra.jar:/usr/share/icedtea-web/javaws.jar",
            "jalvotra.Launcher"));
        cmd.addAll(Arrays.asList(args));
        // Output and errors go to a file next to the home, e.g. target/homes/a.log for
        // target/homes/a, which log reads back.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home + ".log"));
        // XDG_CONFIG_DIRS is removed before the caller's entries are added, so a test can still
        // set it through env.
        pb.environment().remove("XDG_CONFIG_DIRS");
        pb.environment().putAll(env);
        return pb.start();
    }

    static String log(File home) {
        return read(new File(home + ".log"));
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            // Rethrown unchecked so the call fits inside lambdas and assertions without a throws
            // clause.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
