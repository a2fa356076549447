/*
 * Drives the docset list dialog, its attribute editor and the capture tool through the running
 * program's Swing windows, and checks what each action leaves in the saved config.xml, in
 * MainFrame.assemblies and in the rebuilt class tree. The helpers answer alerts, read editor
 * fields by position, find a table row by its versioned name and wait for the tree to be rebuilt.
 * All tests share one program started once. Tests that add docsets to MainFrame.assemblies remove
 * them in a finally block, so later tests meet the same list.
 */
package jalvotra;

import static jalvotra.DocsetIndexTest.node;
import static jalvotra.DocsetIndexTest.select;
import static jalvotra.DocsetIndexTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 7: the docset list and its editor, and the capture of a docset. */
public class DocsetListTest {

    /**
     * The list that OK saves. The tests poll its text for a base attribute or a project name,
     * because the file is written after the dialog has closed.
     */
    static final File CONFIG = new File(App.CONF, "config.xml");

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test, so every test here works on the same running program and
        // configuration.
        App.start();
    }

    /** Answers the next alert with OK and gives its message. */
    static String alert() {
        Window w = UI.window("Alert");
        // The message is read on the event thread before OK is pressed, because the option pane
        // goes away with the window.
        String message = UI.edt(() -> String.valueOf(UI.find(w, JOptionPane.class).getMessage()));
        UI.click(w, "OK");
        // Waiting for the window to go keeps the next lookup of an "Alert" window from finding
        // this one.
        UI.gone("Alert");
        return message;
    }

    /**
     * Gives the text of the n-th text field that UI.all finds. In the editor the tests use 0 for
     * the base, 1 for the project and 2 for the version.
     */
    static String field(Window w, int n) {
        return UI.edt(() -> UI.all(w, JTextField.class).get(n).getText());
    }

    /** Waits for the tree to be rebuilt with the docset in it. */
    static void rebuilt(String docset) {
        // The condition is polled until it holds. An AssertionError from node while the Assert
        // class or its docset folder is missing counts as not rebuilt yet. It is done only once
        // the docset child is there and the splash screen is no longer displayable.
        UI.waitFor("the tree rebuilt with " + docset, () -> {
            try {
                MainFrame.TheMutableTreeNode docsets = node("org/junit/Assert/" + MainFrame.DOCSET);
                for (int i = 0; i < docsets.getChildCount(); i++)
                    if (docsets.getChildAt(i).toString().equals(docset))
                        return !MainFrame.splashScreen.isDisplayable();
            } catch (AssertionError e) {
            }
            return false;
        });
    }

    /** Closes the docset list and gives the docsets of JUnit's Assert in the tree that this rebuilds. */
    static List<String> rebuiltAfter(Runnable close) {
        // The root's first child is taken before closing, so the rebuilt tree can be told from the
        // old one by identity. The wait ends only when the root has children again and its first
        // child is a different object.
        Object first = UI.edt(() -> MainFrame.rootNode.getFirstChild());
        close.run();
        UI.waitFor("the tree rebuilt", () -> MainFrame.rootNode.getChildCount() > 0 && MainFrame.rootNode.getFirstChild() != first);
        // Gives the names of the docset children under JUnit's Assert class. The tests check this
        // list with contains.
        return UI.edt(() -> Collections.list(node("org/junit/Assert/" + MainFrame.DOCSET).children()).stream()
            .map(Object::toString).collect(Collectors.toList()));
    }

    /** Selects the docset's row and presses the button. */
    static void press(Window list, String docset, String button) {
        JTable t = UI.find(list, JTable.class);
        int r = row(t, docset);
        UI.edt(() -> t.setRowSelectionInterval(r, r));
        UI.click(list, button);
    }

    /**
     * Looks up a row by the versioned name in column 2, such as "bar kit-0.9" for project "bar
     * kit" and version "0.9". It gives -1 when no row matches, which the tests use to see that a
     * row has gone.
     */
    static int row(JTable t, String name) {
        return UI.edt(() -> {
            for (int i = 0; i < t.getRowCount(); i++)
                if (name.equals(t.getValueAt(i, 2)))
                    return i;
            return -1;
        });
    }

    /**
     * Walks the editor's checks in order: an empty base, a base that can't be opened, the chooser
     * filling base and project from a JAR, a duplicate ID and version, and finally a new version
     * that is accepted.
     */
    @Test
    public void addingAJarDocsetIsCheckedThenOkSavesTheListAndRebuildsTheTree() throws Exception {
        App.press("books.gif");
        Window list = UI.window("The Javadoc Sources");
        JTable table = UI.find(list, JTable.class);
        UI.click(list, "Add Docset ...");
        Window ed = UI.window("Enter The Attributes");
        // OK with every field empty must raise the empty-base alert before anything else is
        // checked.
        UI.click(ed, "OK");
        assertTrue(alert().contains("Javadoc Set Base Should not be Empty"));
        // The base on port 1 of the loopback address can't be opened, so the editor asks a
        // question. Answering No leaves the editor open for further edits.
        UI.type(ed, 0, "http://127.0.0.1:1/none/");
        UI.type(ed, 1, "none");
        UI.type(ed, 2, "1");
        UI.click(ed, "OK");
        Window unreachable = UI.window("Alert");
        assertTrue(UI.edt(() -> String.valueOf(UI.find(unreachable, JOptionPane.class).getMessage())).startsWith("Can Not Open The Javadoc Set Base"));
        UI.click(unreachable, "No");
        UI.gone("Alert");
        // Clears the project, so the wait below can see the chooser fill it in again.
        UI.type(ed, 1, "");

        // The chooser is opened by the last button in the editor that has an icon; reduce keeps
        // the last match.
        UI.click(UI.edt(() -> UI.all(ed, JButton.class).stream().filter(b -> b.getIcon() != null).reduce((a, b) -> b).get()));
        Window chooser = UI.window("Select Directory,JAR or ZIP");
        JFileChooser fc = UI.find(chooser, JFileChooser.class);
        UI.edt(() -> {
            fc.setSelectedFile(App.javadocJar);
            fc.approveSelection();
        });
        // A jar: URL ending in "!/" points at the root of the archive, for example
        // jar:file:/path/x.jar!/.
        String base = "jar:" + App.javadocJar.toURI() + "!/";
        UI.waitFor("the base and the project from the docset's title", () -> base.equals(field(ed, 0)) && "junit".equals(field(ed, 1)));
        // Project "junit" with version "4.13.2" matches a docset already in the list, so OK must
        // give the duplicate alert and keep the editor open.
        UI.type(ed, 2, "4.13.2");
        UI.click(ed, "OK");
        assertEquals("A Docset With Such ID and Version Already Exists", alert());
        UI.type(ed, 2, "jar");
        UI.click(ed, "OK");
        UI.gone("Enter The Attributes");
        // The new row is named project-version, so "junit" with "jar" becomes "junit-jar".
        assertTrue(row(table, "junit-jar") >= 0);

        UI.click(list, "Clear Caches");
        // Clear Caches empties the cache folder under the configuration directory. The wait polls
        // until no file is left there.
        UI.waitFor("the caches cleared", () -> new File(App.CONF, "cache").list().length == 0);
        // The test expects a docset named "broken-1.0" in the list the shared program starts with.
        // The saved file is then checked for its absence.
        int broken = row(table, "broken-1.0");
        UI.edt(() -> table.setRowSelectionInterval(broken, broken));
        UI.click(list, "Remove");
        UI.waitFor("the row removed", () -> row(table, "broken-1.0") < 0);
        UI.click(list, "OK");
        UI.gone("The Javadoc Sources");
        UI.waitFor("the saved list", () -> App.read(CONFIG).contains("base=\"" + base + "\""));
        assertFalse(App.read(CONFIG).contains("broken"));
        // Saving alone is not enough; the tree must also be rebuilt with the new docset in it.
        rebuilt("junit-jar");
    }

    /**
     * Checks the J2SE rule that only one J2SE docset is enabled, and that the last one can be
     * neither switched off nor removed. Also checks that Cancel and closing the window undo
     * renames and switches.
     */
    @Test
    public void cancelRestoresTheEditedDocsetsAndOnlyOneJ2seDocsetStaysEnabled() throws Exception {
        MainFrame.Assembly a = MainFrame.Assembly.add("jdk", "5", "http://127.0.0.1:1/jdk5/docs/api/");
        MainFrame.Assembly b = MainFrame.Assembly.add("jdk", "6", "http://127.0.0.1:1/jdk6/docs/api/");
        a.setJ2se_docset(true);
        b.setJ2se_docset(true);
        // jdk-6 starts disabled, so switching it on in the table can be seen to switch jdk-5 off.
        b.setEnabled(false);
        // The " kit" suffix lets the cleanup catch this docset and its later rename "zzz kit".
        MainFrame.Assembly.add("bar kit", "0.9", App.httpBase + "junit/");
        try {
            App.press("books.gif");
            Window list = UI.window("The Javadoc Sources");
            JTable table = UI.find(list, JTable.class);
            int rb = row(table, "jdk-6");
            // Column 0 holds the enabled flag. The model changes the Assembly objects at once, so
            // jdk-5 can be checked straight after.
            UI.edt(() -> table.setValueAt(true, rb, 0));
            assertFalse("enabling one J2SE docset disables the other", a.isEnabled());
            UI.edt(() -> table.setRowSelectionInterval(rb, rb));
            UI.click(list, "Remove");
            // Removing jdk-6 leaves jdk-5 as the only J2SE docset, and it is enabled again.
            UI.waitFor("the other J2SE docset enabled again", a::isEnabled);
            int last = row(table, "jdk-5");
            // The enabled cell of the sole J2SE row is not editable, so it can't be switched off.
            assertFalse("the last J2SE docset stays enabled", UI.edt(() -> table.isCellEditable(last, 0)));
            int bar = row(table, "bar kit-0.9");
            UI.edt(() -> table.setRowSelectionInterval(bar, bar));
            // The Remove button follows the selection: it is on for a plain docset and off for the
            // last J2SE one.
            assertTrue(UI.edt(() -> UI.button(list, "Remove").isEnabled()));
            UI.edt(() -> table.setRowSelectionInterval(last, last));
            assertFalse("the last J2SE docset can't be removed", UI.edt(() -> UI.button(list, "Remove").isEnabled()));

            UI.edt(() -> table.setRowSelectionInterval(bar, bar));
            UI.click(list, "Edit ..");
            Window ed = UI.window("Enter The Attributes");
            UI.type(ed, 1, "zzz kit");
            UI.click(ed, "OK");
            UI.gone("Enter The Attributes");
            // A third J2SE docset is added through the table model itself rather than the editor.
            // It is then passed through the same J2SE rule with true, so that switching jdk-5 on
            // has something to disable.
            MainFrame.Assembly c = new MainFrame.Assembly();
            c.setProjectID("jdk");
            c.setVersion("7");
            c.setBaseUrl("http://127.0.0.1:1/jdk7/docs/api/");
            c.setJ2se_docset(true);
            DocsetListEditorPanel.TheTableModel model = UI.find(list, DocsetListEditorPanel.class).dataModel;
            UI.edt(() -> {
                model.addNew(c);
                model.updateJ2se_docsets(c, true);
            });
            int r5 = row(table, "jdk-5");
            UI.edt(() -> table.setValueAt(true, r5, 0));
            assertFalse("enabling jdk-5 disables the new J2SE docset", c.isEnabled());
            // Cancel rebuilds the tree from the list as it was before the dialog opened.
            rebuiltAfter(() -> UI.click(list, "Cancel"));
            for (MainFrame.Assembly x : MainFrame.assemblies)
                if (x.fullName.equals("jdk"))
                    assertEquals(x.getVersionedName(), x.version.equals("5"), x.isEnabled());
            // The rename to "zzz kit" is undone, and no other " kit" docset is left.
            assertEquals(List.of("bar kit-0.9"), MainFrame.assemblies.stream().filter(x -> x.fullName.endsWith(" kit"))
                .map(MainFrame.Assembly::getVersionedName).collect(Collectors.toList()));

            App.press("books.gif");
            Window again = UI.window("The Javadoc Sources");
            JTable t = UI.find(again, JTable.class);
            int kit = row(t, "bar kit-0.9");
            UI.edt(() -> t.setValueAt(false, kit, 0));
            // Sending WINDOW_CLOSING acts like Cancel: the "bar kit" docset, switched off in the
            // table, is enabled again.
            rebuiltAfter(() -> UI.edt(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING))));
            assertTrue("closing the window restores the docsets", MainFrame.assemblies.stream()
                .filter(x -> x.fullName.endsWith(" kit")).allMatch(MainFrame.Assembly::isEnabled));
        } finally {
            MainFrame.assemblies.removeIf(x -> x.fullName.equals("jdk") || x.fullName.endsWith(" kit"));
        }
    }

    @Test
    public void okAfterCancelOrARenameKeepsTheTreeAndTheListTogether() throws Exception {
        MainFrame.Assembly.add("bar kit", "0.9", App.httpBase + "junit/");
        try {
            App.press("books.gif");
            // OK with no change still rebuilds the tree, and the docset stays in it.
            assertTrue(rebuiltAfter(() -> UI.click(UI.window("The Javadoc Sources"), "OK")).contains("bar kit-0.9"));
            App.press("books.gif");
            Window list = UI.window("The Javadoc Sources");
            JTable table = UI.find(list, JTable.class);
            int bar = row(table, "bar kit-0.9");
            UI.edt(() -> table.setValueAt(false, bar, 0));
            rebuiltAfter(() -> UI.click(list, "Cancel"));
            App.press("books.gif");
            // A Cancel must leave the list in its saved state, so a later OK in a new dialog still
            // keeps the docset.
            assertTrue("OK after Cancel keeps the docset", rebuiltAfter(() -> UI.click(UI.window("The Javadoc Sources"), "OK")).contains("bar kit-0.9"));

            App.press("books.gif");
            Window renaming = UI.window("The Javadoc Sources");
            press(renaming, "bar kit-0.9", "Edit ..");
            Window ed = UI.window("Enter The Attributes");
            UI.type(ed, 1, "zzz kit");
            UI.click(ed, "OK");
            UI.gone("Enter The Attributes");
            assertTrue(rebuiltAfter(() -> UI.click(renaming, "OK")).contains("zzz kit-0.9"));
            App.press("books.gif");
            // A second OK with nothing changed must keep the renamed docset rather than bring back
            // the old name.
            assertTrue("OK with no change keeps a renamed docset", rebuiltAfter(() -> UI.click(UI.window("The Javadoc Sources"), "OK")).contains("zzz kit-0.9"));
            App.press("books.gif");
            Window removing = UI.window("The Javadoc Sources");
            press(removing, "zzz kit-0.9", "Remove");
            UI.click(removing, "OK");
            // Remove followed by OK drops the renamed docset from the saved file, which is polled
            // because it is written after closing.
            UI.waitFor("the renamed docset out of the saved list", () -> !App.read(CONFIG).contains("zzz kit"));
        } finally {
            MainFrame.assemblies.removeIf(x -> x.fullName.endsWith(" kit"));
        }
    }

    @Test
    public void aRowAddedThenRemovedIsNotSavedAndCancelPutsTheClassesBackOnTheSavedBase() throws Exception {
        String saved = App.httpBase + "junit/";
        MainFrame.Assembly.add("bar kit", "0.9", saved);
        try {
            App.press("books.gif");
            Window list = UI.window("The Javadoc Sources");
            UI.click(list, "Add Docset ...");
            Window ed = UI.window("Enter The Attributes");
            // The new "seta" docset reuses the base of "bar kit", so only its removal decides
            // whether it shows up.
            UI.type(ed, 0, saved);
            UI.type(ed, 1, "seta");
            UI.type(ed, 2, "1");
            UI.click(ed, "OK");
            UI.gone("Enter The Attributes");
            press(list, "seta-1", "Remove");
            assertFalse(rebuiltAfter(() -> UI.click(list, "OK")).contains("seta-1"));
            // A row added and removed in one session reaches neither the tree nor the saved file.
            assertFalse("a row added and removed is not saved", App.read(CONFIG).contains("seta"));

            App.press("books.gif");
            Window cancelling = UI.window("The Javadoc Sources");
            press(cancelling, "bar kit-0.9", "Edit ..");
            Window rebasing = UI.window("Enter The Attributes");
            // The base of "bar kit" is changed to the local JUnit folder. Cancel must put the
            // classes back on the saved HTTP base, which is checked by the page that selecting the
            // tree node loads.
            UI.type(rebasing, 0, App.JUNIT.toURI().toString());
            UI.click(rebasing, "OK");
            UI.gone("Enter The Attributes");
            rebuiltAfter(() -> UI.click(cancelling, "Cancel"));
            select("org/junit/Assert/" + MainFrame.DOCSET + "/bar kit-0.9");
            waitPage(saved + "org/junit/Assert.html");
            App.press("books.gif");
            rebuiltAfter(() -> UI.click(UI.window("The Javadoc Sources"), "OK"));
            // A later OK must keep the saved base too, checked here with another class.
            select("org/junit/Assume/" + MainFrame.DOCSET + "/bar kit-0.9");
            waitPage(saved + "org/junit/Assume.html");
        } finally {
            MainFrame.assemblies.removeIf(x -> x.fullName.endsWith(" kit") || x.fullName.equals("seta"));
        }
    }

    @Test
    public void captureAddsTheShownDocset() throws Exception {
        String index = new File(App.JUNIT, "index.html").toURI().toString();
        UI.edt(() -> App.frame.navigate(index));
        waitPage(index);
        // The plus tool captures the shown page as a docset and opens the editor with its base and
        // project filled in.
        App.press("plus.gif");
        Window ed = UI.window("Enter The Attributes");
        // The base is the page's folder: for ".../junit/index.html" it is ".../junit/".
        String base = index.substring(0, index.lastIndexOf('/') + 1);
        UI.waitFor("the captured base and project", () -> base.equals(field(ed, 0)) && "junit".equals(field(ed, 1)));
        UI.type(ed, 2, "folder");
        UI.click(ed, "OK");
        UI.gone("Enter The Attributes");
        UI.waitFor("the saved list", () -> App.read(CONFIG).contains("base=\"" + base + "\""));
        // Once the shown docset is in the list, the capture tool is off.
        assertFalse(UI.edt(() -> App.tool("plus.gif").isEnabled()));
        rebuilt("junit-folder");
    }

    @Test
    public void theEditorReadsNameAndVersionFromTitlesAndOffersEachDocsetOfAnArchive() throws Exception {
        File dir = new File(App.TARGET, "titles");
        new File(dir, "a").mkdirs();
        new File(dir, "b").mkdirs();
        // Titles in two different pages of the two folders: "Overview (Foo Bar API 2.1.0)" must
        // give project "foo bar" and version "2.1.0", and "Class Hierarchy (Baz v3)" must give
        // "baz" and "v3".
        Files.write(new File(dir, "a/overview-summary.html").toPath(), "<html><head><title>Overview (Foo Bar API 2.1.0)</title></head></html>".getBytes());
        Files.write(new File(dir, "b/overview-tree.html").toPath(), "<html><head><title>Class Hierarchy (Baz v3)</title></head></html>".getBytes());
        // The dialog is built on the event thread but not shown; captureDocsetNameVersion is
        // called directly.
        DocsetEditor_Dialog ed = UI.edt(() -> new DocsetEditor_Dialog(App.frame, true));
        for (String[] c : new String[][] {{"a", "foo bar", "2.1.0"}, {"b", "baz", "v3"}}) {
            // Both fields are cleared each round, so the values read come from the current folder
            // and not from the previous one.
            ed.setProjectID("");
            ed.setVersion("");
            ed.setBaseUrl(new File(dir, c[0]).toURI().toString());
            ed.captureDocsetNameVersion();
            assertEquals(c[1], ed.getProjectID());
            assertEquals(c[2], ed.getVersion());
        }

        File zip = new File(App.TARGET, "two-docsets.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each docset in the archive is marked by an allclasses-frame.html, one of them in a
            // nested api folder.
            for (String e : new String[] {"one/api/allclasses-frame.html", "two/allclasses-frame.html"}) {
                z.putNextEntry(new ZipEntry(e));
                z.write("<html></html>".getBytes());
            }
        }
        // The canonical path is used because the expected URLs are compared as exact strings.
        String pfx = "jar:file:" + zip.getCanonicalPath() + "!/";
        // Each docset folder comes back as a jar: URL, in the order of the entries.
        assertEquals(new Vector<>(List.of(pfx + "one/api/", pfx + "two/")), DocsetEditor_Dialog.javadocUrlsFromZip(zip));
        // Registers a handler for the selection window that picks the second entry and presses OK.
        // The call below then gives the URL of "two/".
        UI.answer("Select One From The Docsets", w -> {
            UI.edt(() -> UI.find(w, JList.class).setSelectedIndex(1));
            UI.click(w, "OK");
        });
        assertEquals(pfx + "two/", ed.javadocUrlFromZip(zip));
        UI.edt(ed::dispose);
    }
}
