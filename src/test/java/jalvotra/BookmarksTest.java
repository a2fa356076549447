/*
 * Drives the bookmarks tab of the running frame through its context menu, its transfer handler and
 * its filter fields, and checks both the tree model and the saved bookmarks.xml. The helpers look
 * the tree and its model up again on every call and pick rows by index. Both tests count relative
 * to the bookmarks already present, since the file and the frame are shared.
 */
package jalvotra;

import static jalvotra.DocsetIndexTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the bookmarks tab, and its filter. */
public class BookmarksTest {

    static final File FILE = new File(App.CONF, "bookmarks.xml");

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    static JTree tree() {
        return UI.find(UI.find(App.frame, JPanel_Bookmarks.class), JTree.class);
    }

    static TreeModel model() {
        return UI.edt(() -> tree().getModel());
    }

    static String title(int i) {
        return UI.edt(() -> model().getChild(model().getRoot(), i).toString());
    }

    static int count() {
        return UI.edt(() -> model().getChildCount(model().getRoot()));
    }

    static void select(int row) {
        UI.edt(() -> {
            // A negative row clears the selection, which the tests use to add bookmarks with
            // nothing selected.
            if (row < 0)
                tree().clearSelection();
            else
                tree().setSelectionRow(row);
        });
    }

    /** Opens the tree's context menu, as a right click does, and picks an item. */
    static void menu(String item) {
        JTree t = tree();
        // Swing asks getPopupLocation before it shows a component popup menu; it is called here
        // with a popup-trigger press at (1,1), as a real right click would cause, before the item
        // is clicked.
        UI.edt(() -> t.getPopupLocation(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, true)));
        UI.click(UI.item(UI.edt(t::getComponentPopupMenu), item));
    }

    static boolean drop(Transferable t) {
        // Goes straight to the transfer handler, so no real drag takes place; the result tells
        // whether the drop was taken.
        return UI.edt(() -> tree().getTransferHandler().importData(tree(), t));
    }

    @Test
    public void addCreateRenameMoveNavigateDropAndADroppedUrlAreSaved() throws Exception {
        String page = App.httpBase + "junit/org/junit/Assert.html";
        UI.edt(() -> App.frame.navigate(page));
        waitPage(page);
        // Counts stay relative, as bookmarks from the other test or from earlier runs may already
        // be in the file.
        int before = count();
        select(-1);
        menu("Add Bookmark Here");
        UI.waitFor("the new bookmark", () -> count() == before + 1);
        assertTrue(App.read(FILE).contains("href=\"" + page + "\""));

        // The new folder appears at row 0 while row 0 is selected, which leaves the added bookmark
        // at row 1 to be renamed.
        select(0);
        UI.answer("Enter The Folder Name", w -> {
            UI.type(w, 0, "Docs");
            UI.click(w, "OK");
        });
        menu("Create Folder Here");
        UI.waitFor("the new folder", () -> "Docs".equals(title(0)));

        select(1);
        UI.answer("Rename", w -> {
            UI.type(w, 0, "JUnit Assert");
            UI.click(w, "OK");
        });
        menu("Rename");
        UI.waitFor("the new name", () -> "JUnit Assert".equals(title(1)));

        Clipboard dnd = new Clipboard("dnd");
        select(0);
        // The folder is expanded and copied to a private clipboard as a move; dropping it while it
        // is itself selected is refused and leaves it in place.
        UI.edt(() -> tree().expandRow(0));
        UI.edt(() -> tree().getTransferHandler().exportToClipboard(tree(), dnd, TransferHandler.MOVE));
        assertFalse("a folder dropped on itself", drop(dnd.getContents(null)));
        assertEquals("Docs", title(0));
        UI.edt(() -> tree().collapseRow(0));

        select(1);
        UI.edt(() -> tree().getTransferHandler().exportToClipboard(tree(), dnd, TransferHandler.MOVE));
        select(0);
        // With the folder selected, the dropped bookmark goes before it: "JUnit Assert" at row 0
        // and "Docs" at row 1.
        assertTrue(drop(dnd.getContents(null)));
        assertEquals("JUnit Assert", title(0));
        assertEquals("Docs", title(1));

        String url = "http://jpackage.org/home/junit.html";
        select(0);
        // A dropped URL string becomes a new bookmark titled with the URL, placed before the
        // selected row.
        assertTrue(drop(new StringSelection(url)));
        assertEquals(url, title(0));
        select(0);
        menu("Navigate");
        waitPage(url);

        // Row 2 is now the Docs folder, after the URL at 0 and JUnit Assert at 1; once its removal
        // is confirmed, two more bookmarks remain than at the start.
        select(2);
        UI.answer("Remove", w -> UI.click(w, "Yes"));
        menu("Drop");
        UI.waitFor("the folder dropped", () -> count() == before + 2);
        String saved = App.read(FILE);
        assertTrue(saved.contains("title=\"JUnit Assert\""));
        assertTrue(saved.contains("href=\"" + url + "\""));
        assertFalse(saved.contains("Docs"));
    }

    @Test
    public void theFilterShowsMatchingBookmarksAndTranslatesTheirIndexes() {
        select(-1);
        // With nothing selected each drop lands at the top, so the order becomes two, three, one.
        for (String name : new String[] {"one", "three", "two"})
            assertTrue(drop(new StringSelection("http://h/" + name)));
        int all = count();
        List<JTextField> mask = UI.edt(() -> UI.all(UI.find(App.frame, JPanel_Bookmarks.class), JTextField.class));
        // "one" and "three" contain an e and "two" does not, so filtering on the uppercase "E"
        // also shows that the match ignores case.
        UI.type(mask.get(1), "//h/");
        UI.type(mask.get(2), "E");
        UI.waitFor("the filtered bookmarks", () -> count() == 2);
        assertEquals("http://h/three", title(0));
        assertEquals("http://h/one", title(1));
        Object root = model().getRoot();
        // The model answers in filtered positions: the second child shown has index 1, wherever it
        // sits among all the bookmarks.
        assertEquals(1, (int) UI.edt(() -> model().getIndexOfChild(root, model().getChild(root, 1))));
        UI.edt(() -> tree().setSelectionPath(new TreePath(new Object[] {root, model().getChild(root, 1)})));
        // A drop next to the selected filtered row "one" goes into the full list before it, so the
        // filtered view shows it between three and one.
        assertTrue(drop(new StringSelection("http://h/five")));
        assertEquals("a bookmark added next to a filtered one goes before it", "http://h/five", title(1));
        assertEquals("http://h/one", title(2));
        UI.type(mask.get(1), "");
        UI.type(mask.get(2), "");
        UI.waitFor("all the bookmarks", () -> count() == all + 1);
    }
}
