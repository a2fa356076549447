/*
 * Checks how the running program reads its docsets: the splash messages and cache written at
 * start, the class tree with a docset node under a class, the class index with its three mask
 * fields, and the two parsers fed directly with an allclasses-frame page and a gzip cache. pane,
 * page, waitPage, tree, node and select are helpers that the other test classes import too. Tests
 * that build their own Assembly remove its entries from MainFrame.classes in a finally block,
 * since that list is shared by the whole JVM.
 */
package jalvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 3: the docset index, its tree and its class list. */
public class DocsetIndexTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    static JEditorPane pane() {
        return UI.find(App.frame, JEditorPane.class);
    }

    static String page() {
        // String.valueOf gives "null" while no page is loaded, so the comparisons never throw.
        return UI.edt(() -> String.valueOf(pane().getPage()));
    }

    /** Waits for the page to be shown and in the history, naming the one shown on a time-out. */
    static void waitPage(String url) {
        try {
            // Both the pane and the history must have the URL. On a time-out the two are compared
            // again with assertEquals, so a failure names the page that is shown; if they match by
            // then, the wait counts as passed.
            UI.waitFor(url, () -> page().equals(url) && App.frame.currentPosition().url.equals(url));
        } catch (AssertionError e) {
            assertEquals(url, page());
            assertEquals(url, UI.edt(() -> App.frame.currentPosition().url));
        }
    }

    static JTree tree() {
        // The class tree is the one whose root is MainFrame.rootNode, which keeps the bookmarks
        // tree out.
        return UI.find(App.frame, JTree.class, t -> t.getModel().getRoot() == MainFrame.rootNode);
    }

    /** The tree node for a path of names split by '/'. */
    static MainFrame.TheMutableTreeNode node(String path) {
        MainFrame.TheMutableTreeNode n = MainFrame.rootNode;
        String classPath = "";
        // Each name extends a dotted class path that is looked up among the children of the
        // previous node: "org/junit/Assert" looks for "org", then "org.junit", then
        // "org.junit.Assert". With no break, the last matching child wins; no match ends the test
        // with the missing path.
        for (String name : path.split("/")) {
            classPath += (classPath.isEmpty() ? "" : ".") + name;
            MainFrame.TheMutableTreeNode next = null;
            for (int i = 0; i < n.getChildCount(); i++)
                if (((MainFrame.TheMutableTreeNode) n.getChildAt(i)).getClassPath().equals(classPath))
                    next = (MainFrame.TheMutableTreeNode) n.getChildAt(i);
            if (next == null)
                throw new AssertionError("no node " + classPath);
            n = next;
        }
        return n;
    }

    static void select(String path) {
        UI.edt(() -> tree().setSelectionPath(new TreePath(node(path).getPath())));
    }

    static List<String> cached(File f) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))))) {
            for (String s; (s = r.readLine()) != null; )
                lines.add(s);
        }
        return lines;
    }

    @Test
    public void startReadsTheDocsetsIntoTheTree() throws Exception {
        JList splash = UI.find(MainFrame.splashScreen, JList.class);
        List<String> lines = UI.edt(() -> {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < splash.getModel().getSize(); i++)
                l.add(splash.getModel().getElementAt(i).toString());
            return l;
        });
        // The splash list keeps a line per step of the start, so both the parsed JUnit tree and
        // the failing docset at port 1 are listed there.
        assertTrue(lines.toString(), lines.contains("parsing of " + App.httpBase + "junit/overview-tree.html"));
        String failed = "the opening is failed (http://127.0.0.1:1/broken/allclasses-frame.html)";
        assertTrue(lines.toString(), lines.contains(failed));
        // The failed line is drawn in red by the list's renderer.
        assertEquals(Color.RED, UI.edt(() -> splash.getCellRenderer()
            .getListCellRendererComponent(splash, failed, 0, false, false).getForeground()));
        UI.click(MainFrame.splashScreen, "Close");

        File cache = new File(App.CONF, "cache/" + MainFrame.assemblyByURL(new URL(App.httpBase + "junit/")).getId());
        List<String> names = cached(cache);
        // Cache lines begin with c for a class or i for an interface, and the last line is *END*.
        assertTrue(names.contains("corg.junit.Assert"));
        assertTrue(names.contains("iorg.junit.runner.manipulation.Filterable"));
        assertEquals("*END*", names.get(names.size() - 1));

        assertTrue("the JPackage folder needs root", App.jpackage);
        MainFrame.TheMutableTreeNode docsets = node("org/junit/Assert/" + MainFrame.DOCSET);
        // Two docsets under Assert: the http one, named project-version from config.xml, and the
        // folder under /usr/share/javadoc; the -docs link to that folder adds none.
        assertEquals(2, docsets.getChildCount());
        assertEquals("JUnit-4.13.2", docsets.getChildAt(0).toString());
        assertEquals("junit-4.13.2", docsets.getChildAt(1).toString());

        select("org/junit/Assert");
        waitPage(App.httpBase + "junit/org/junit/Assert.html");
        select("org/junit/Assert/" + MainFrame.DOCSET + "/junit-4.13.2");
        // The local docset opens by the link path /usr/share/javadoc/junit, not by the
        // junit-4.13.2 folder it points to.
        waitPage("file:/usr/share/javadoc/junit/org/junit/Assert.html");
        App.press("up.png");
        // Up moves the tree selection from the class to its package.
        UI.waitFor("Up to select the package", () -> tree().getSelectionPath().getLastPathComponent() == node("org/junit"));
    }

    @Test
    public void indexFiltersByTheMaskAndOpensTheClickedClass() {
        JTabbedPane tabs = UI.find(App.frame, JTabbedPane.class);
        UI.edt(() -> tabs.setSelectedIndex(1));
        // Tab 1 holds the class index; its three mask fields each get one part of the name.
        List<JTextField> mask = UI.edt(() -> UI.all(UI.find(tabs.getComponentAt(1), SearchMaskJPanel.class), JTextField.class));
        UI.type(mask.get(0), "Compar");
        UI.type(mask.get(1), "fail");
        UI.type(mask.get(2), "ure");
        JList<?> list = UI.find(tabs.getComponentAt(1), JList.class);
        UI.waitFor("the filtered index", () -> list.getModel().getSize() == 2);
        List<String> names = UI.edt(() -> {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++)
                l.add(((MainFrame.ClassTreeNode) list.getModel().getElementAt(i)).getClassPath());
            return l;
        });
        // Both ComparisonFailure classes match, ordered by full name, junit.framework before
        // org.junit.
        assertEquals(List.of("junit.framework.ComparisonFailure", "org.junit.ComparisonFailure"), names);
        UI.edt(() -> list.setSelectedIndex(0));
        UI.waitFor("the first class page", () -> page().endsWith("/junit/framework/ComparisonFailure.html"));
        String other = App.httpBase + "junit/org/junit/Assert.html";
        UI.edt(() -> App.frame.navigate(other));
        waitPage(other);
        UI.edt(() -> list.setSelectedIndex(1));
        UI.waitFor("the class page below the one opened before", () -> page().endsWith("/org/junit/ComparisonFailure.html"));
        // Picking from the index switches back to tab 0.
        assertEquals(0, (int) UI.edt(tabs::getSelectedIndex));
        for (JTextField f : mask)
            UI.type(f, "");
    }

    /** A docset that is not in the list. */
    static MainFrame.Assembly unlisted(String name, String base) {
        MainFrame.Assembly a = new MainFrame.Assembly();
        a.fullName = name;
        a.version = "1";
        a.urlBase = base;
        return a;
    }

    @Test
    public void allClassesFramesMarkInterfacesInItalics() throws Exception {
        MainFrame.Assembly a = unlisted("frames", "file:/frames/");
        try {
            // The allclasses-frame page of the unpacked JUnit docs is parsed straight into
            // MainFrame.classes under this Assembly; Filterable must come out as an interface and
            // Assert as a class.
            a.parseClassList_allClasses(new java.io.FileReader(new File(App.JUNIT, "allclasses-frame.html")));
            for (String[] c : new String[][] {{"org.junit.runner.manipulation.Filterable", "true"}, {"org.junit.Assert", "false"}})
                assertTrue(c[0], MainFrame.classes.stream().anyMatch(e -> e.envelope() == a
                    && e.getFullName().equals(c[0]) && e.isInterface() == Boolean.parseBoolean(c[1])));
        } finally {
            // Removed so the shared list keeps no entries for a docset that is not in the config.
            MainFrame.classes.removeIf(c -> c.envelope() == a);
        }
    }

    @Test
    public void theCacheIsReadBackWithNestedClassesAndABrokenOneIsDropped() throws Exception {
        MainFrame.Assembly a = unlisted("cached", "http://127.0.0.1:1/cached/");
        // The cache file is named by the Assembly id.
        File cache = new File(App.CONF, "cache/" + a.getId());
        try (GZIPOutputStream gz = new GZIPOutputStream(new java.io.FileOutputStream(cache))) {
            gz.write("corg.example.Outer\niorg.example.Outer.Inner\n*END*\n".getBytes());
        }
        try {
            a.parseClassList();
            List<String> urls = new ArrayList<>();
            for (MainFrame.Assembly.ClassEntry c : MainFrame.classes)
                if (c.envelope() == a)
                    urls.add(c.getUrl() + (c.isInterface() ? " i" : " c"));
            Collections.sort(urls);
            // A nested name keeps its dot in the file name: org.example.Outer.Inner becomes
            // org/example/Outer.Inner.html. When sorted, "Outer.I" comes before "Outer.h" because
            // capitals sort first.
            assertEquals(List.of(a.urlBase + "org/example/Outer.Inner.html i", a.urlBase + "org/example/Outer.html c"), urls);
            MainFrame.classes.removeIf(c -> c.envelope() == a);

            try (GZIPOutputStream gz = new GZIPOutputStream(new java.io.FileOutputStream(cache))) {
                // A cache without the *END* line counts as broken: none of its classes are kept
                // and the file is emptied.
                gz.write("corg.example.Outer\n".getBytes());
            }
            a.parseClassList();
            assertTrue(MainFrame.classes.stream().noneMatch(c -> c.envelope() == a));
            assertEquals(0, cache.length());
        } finally {
            MainFrame.classes.removeIf(c -> c.envelope() == a);
            cache.delete();
        }
    }
}
