/*
 * Calls static helpers of the shared running program directly and checks their rules. These are
 * version ordering, the rewriting of old J2SE links and local queries, J2SE base detection,
 * configuration patching, cookie matching by host and path, and ChannelInputStream reads.
 */
package jalvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathFactory;

import jalvotra.io.ChannelInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The rules under the jobs: versions, URL rewriting, J2SE bases, configuration patches, cookies, streams. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void versionsCompareByNumberThenByTextThenByLength() {
        // "1.10" is greater than "1.9" because 10 and 9 are compared as numbers, not as text.
        assertTrue(Utils.verIsGreater("1.10", "1.9"));
        assertFalse(Utils.verIsGreater("1.8.3", "1.8.3"));
        // With equal leading parts, the version with more parts is greater.
        assertTrue(Utils.verIsGreater("1.8.3.1", "1.8.3"));
        assertTrue(Utils.verIsGreater("1.8b", "1.8a"));
        // A null version is not greater than a real one.
        assertFalse(Utils.verIsGreater(null, "1.0"));
    }

    @Test
    public void oldJ2seLinksGoToTheJ2seDocsetAndLocalQueriesAreDropped() {
        String jdk = MainFrame.J2SE1_6_PREFIX + "docs/api/java/lang/String.html";
        // Local, 1.4.2 and 1.5.0 JDK pages all rewrite to the same page under the J2SE 1.6 prefix.
        assertEquals(jdk, MainFrame.rewrite("file:/usr/share/javadoc/java/java/lang/String.html"));
        assertEquals(jdk, MainFrame.rewrite("http://h/j2se/1.4.2/api/java/lang/String.html"));
        assertEquals(jdk, MainFrame.rewrite("http://h/j2se/1.5.0/docs/api/java/lang/String.html"));
        // The query is dropped from a file: URL but kept on an http: URL.
        assertEquals("file:/x/A.html", MainFrame.rewrite("file:/x/A.html?is-external=true"));
        assertEquals("http://h/A.html?q", MainFrame.rewrite("http://h/A.html?q"));
    }

    @Test
    public void j2seBasesAreKnownByTheirUrlOrByJavaLangObject() throws Exception {
        assertTrue(MainFrame.isJ2seBase("http://download.java.net/jdk6/docs/api", false));
        assertTrue(MainFrame.isJ2seBase("http://h/j2se/1.4.2/docs/api/", false));
        assertFalse(MainFrame.isJ2seBase("http://h/jdk/docs/api/", false));
        File api = new File(App.TARGET, "jdk/docs/api");
        new File(api, "java/lang").mkdirs();
        // A local folder counts as a J2SE base only once java/lang/Object.html exists; the empty
        // java/lang folder is not enough.
        assertFalse(MainFrame.isJ2seBase(api.toURI().toString(), false));
        new File(api, "java/lang/Object.html").createNewFile();
        assertTrue(MainFrame.isJ2seBase(api.toURI().toString(), false));
    }

    static Document xml(String s) {
        return Utils.loadXmlFile(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    public void aNewerBundledListReplacesAndAddsDocsetsOnlyWhenAsked() throws Exception {
        Document conf = xml("<root><source><docset base=\"b1\" project=\"a\" ver=\"1\"/></source></root>");
        Document patch = xml("<root><source><docset base=\"b2\" project=\"a\" ver=\"2\"><replaces><docset base=\"b1\"/></replaces></docset>"
            + "<docset base=\"b3\" project=\"c\" ver=\"1\"/></source></root>");
        // With false the patch still reports true, but the docset count stays at one.
        assertTrue(MainFrame.patchTheConfiguration(conf, patch, false));
        assertEquals(1, conf.getElementsByTagName("docset").getLength());
        // With true, b1 is marked disable="yes" through its replaces element, and b2 and b3 are
        // added. A repeated run reports false.
        assertTrue(MainFrame.patchTheConfiguration(conf, patch, true));
        assertEquals("yes", XPathFactory.newInstance().newXPath().evaluate("/root/source/docset[@base='b1']/@disable", conf));
        assertEquals("2", XPathFactory.newInstance().newXPath().evaluate("/root/source/docset[@base='b2']/@ver", conf));
        assertEquals("c", XPathFactory.newInstance().newXPath().evaluate("/root/source/docset[@base='b3']/@project", conf));
        assertFalse(MainFrame.patchTheConfiguration(conf, patch, true));
    }

    @Test
    public void cookiesGoBackToTheirHostUnderTheirPath() throws Exception {
        TheCookieHandler h = new TheCookieHandler();
        // Cookie "k" has only a Path, so it belongs to the request's host under /a. Cookie "m"
        // names the host in Domain and belongs under /b.
        h.put(URI.create("http://rules.example/a/"), Map.of("Set-Cookie", List.of("k=v; Path=/a", "m=n; Domain=rules.example; Path=/b")));
        assertEquals(Map.of("Cookie", List.of("k=v")), h.get(URI.create("http://rules.example/a/x"), Map.of()));
        assertEquals(Map.of("Cookie", List.of("m=n")), h.get(URI.create("http://rules.example/b/y"), Map.of()));
        assertEquals(Map.of(), h.get(URI.create("http://other.example/a/x"), Map.of()));
        h.put(URI.create("http://rules.example/a/"), Map.of("Set-Cookie", List.of("k=w; Path=/a")));
        assertEquals("a cookie set again replaces the old one", Map.of("Cookie", List.of("k=w")), h.get(URI.create("http://rules.example/a/x"), Map.of()));
    }

    /**
     * The timeout fails the test if read blocks waiting for more than the single byte in the pipe,
     * whose sink is left open.
     */
    @Test(timeout = 5000)
    public void aChannelStreamHandsOutTheLastByteWithoutWaitingForMore() throws Exception {
        Pipe pipe = Pipe.open();
        pipe.sink().write(ByteBuffer.wrap(new byte[] {'a'}));
        assertEquals('a', new ChannelInputStream(pipe.source()).read());
    }
}
