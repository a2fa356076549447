/*
 * Drives the browser pane of the shared frame through the URL box, the toolbar, the pane's context
 * menu and keyboard input, and checks which pages it ends up showing. go sets the URL box's
 * selected item, shows and text read the pane and its frame panes, and press gives the window
 * focus with real mouse and key events before sending keys. Pages come from the local HTTP server,
 * the program's bundled pages and the class folder.
 */
package jalvotra;

import static jalvotra.DocsetIndexTest.page;
import static jalvotra.DocsetIndexTest.pane;
import static jalvotra.DocsetIndexTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 15: browsing, and the about: pages. */
public class BrowsingTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    static JPopupMenu menu() {
        return UI.edt(() -> pane().getComponentPopupMenu());
    }

    static void go(String typed) {
        JComboBox<?> url = UI.find(App.frame, JComboBox.class);
        // Nothing is typed into the editor; the text becomes the combo box's selected item, and
        // the tests then wait for it to load.
        UI.edt(() -> url.setSelectedItem(typed));
    }

    static String text(JEditorPane p) {
        return UI.edt(() -> p.getDocument().getText(0, p.getDocument().getLength()));
    }

    static String clipboard() {
        return UI.edt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /** Whether the pane or one of its frames shows the page. */
    static boolean shows(String url) {
        // String.valueOf turns a pane without a page into "null", which matches no URL.
        return UI.all(pane(), JEditorPane.class).stream().anyMatch(p -> url.equals(String.valueOf(p.getPage())));
    }

    static void press(int... keys) throws Exception {
        JTabbedPane tabs = UI.find(App.frame, JTabbedPane.class);
        // The centre of the first tab is found on screen so that the Robot can click the frame and
        // give it keyboard focus before the keys are sent.
        Point p = UI.edt(() -> {
            Point t = tabs.getLocationOnScreen();
            java.awt.Rectangle tab = tabs.getBoundsAt(0);
            return new Point(t.x + tab.x + tab.width / 2, t.y + tab.y + tab.height / 2);
        });
        Robot r = new Robot();
        r.mouseMove(p.x, p.y);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        r.delay(300);
        // Keys are pressed in the given order and released in reverse, so a list like Ctrl, F acts
        // as one chord.
        for (int k : keys)
            r.keyPress(k);
        for (int i = keys.length - 1; i >= 0; i--)
            r.keyRelease(keys[i]);
        r.waitForIdle();
    }

    @Test
    public void urlBoxHistoryFindCopyZoomMenusFramesImagesFormsAndCookies() throws Exception {
        go("jpackage.org/home/junit.html");
        waitPage("http://jpackage.org/home/junit.html");
        String assertPage = App.httpBase + "junit/org/junit/Assert.html";
        go(assertPage);
        waitPage(assertPage);
        go(App.httpBase + "form.html");
        waitPage(App.httpBase + "form.html");
        App.press("helpviewer_back.png");
        waitPage(assertPage);
        App.press("helpviewer_forward.png");
        waitPage(App.httpBase + "form.html");
        // The Navigate submenu lists the history: the class page under a label that starts with
        // its class name, the form page under its URL.
        JMenu navigate = (JMenu) UI.item(menu(), "Navigate");
        UI.click(UI.find(navigate, javax.swing.JMenuItem.class, i -> i.getText().startsWith("org.junit.Assert")));
        waitPage(assertPage);
        UI.click(UI.item(navigate, App.httpBase + "form.html"));
        waitPage(App.httpBase + "form.html");

        // The form is shown as Swing components inside the pane; pressing Go submits q=abc as a
        // GET to result.html.
        UI.click(UI.find(pane(), JButton.class, b -> "Go".equals(b.getText())));
        waitPage(App.httpBase + "result.html?q=abc");
        go(App.httpBase + "cookie");
        waitPage(App.httpBase + "cookie");
        // The first load of /cookie only sets the cookie; the reload sends it back, and the server
        // echoes it in the page.
        App.press("reload.png");
        UI.waitFor("the cookie sent back", () -> text(pane()).contains("cookie: visit=yes"));

        go(assertPage);
        UI.waitFor("the class page", () -> page().equals(assertPage) && text(pane()).contains("assertEquals"));
        UI.answer("Find", w -> {
            UI.type(w, 0, "assertEquals");
            UI.click(w, "OK");
        });
        UI.click(UI.item(menu(), "Find"));
        // Find selects the first match, and Find again must move the selection start past it.
        UI.waitFor("the found text", () -> "assertEquals".equals(pane().getSelectedText()));
        int first = UI.edt(() -> pane().getSelectionStart());
        UI.click(UI.item(menu(), "Find again"));
        UI.waitFor("the next one", () -> pane().getSelectionStart() > first);
        UI.click(UI.item(menu(), "Copy"));
        UI.waitFor("the copied text", () -> "assertEquals".equals(clipboard()));

        JMenu members = (JMenu) UI.item(menu(), "Members");
        UI.waitFor("the Members menu", () -> members.isVisible() && members.getItemCount() > 0);
        JMenu pageMenu = (JMenu) UI.item(menu(), "Page");
        UI.click(UI.item(pageMenu, "Copy URL"));
        UI.waitFor("the copied URL", () -> assertPage.equals(clipboard()));
        // The old output file is deleted first, so its appearing shows that the script ran for
        // this click with this page's URL.
        App.BROWSER_OUT.delete();
        UI.click(UI.item(pageMenu, "open with Firefox"));
        UI.waitFor("the external browser", () -> App.BROWSER_OUT.exists());
        assertEquals(assertPage, App.read(App.BROWSER_OUT).trim());

        App.press("zoom_in.png");
        // 200% gives 24, so 100% stands for 12; the test ends on 100% so later tests start from
        // that size.
        UI.waitFor("zoom in", () -> App.frame.font_size == 16);
        UI.click(UI.item((JMenu) UI.item(menu(), "Zoom"), "200%"));
        UI.waitFor("the Zoom menu", () -> App.frame.font_size == 24);
        UI.click(UI.item((JMenu) UI.item(menu(), "Zoom"), "100%"));

        go(App.httpBase + "junit/index.html");
        // The Javadoc index is a frameset: the outer pane plus three frame panes makes four.
        UI.waitFor("the frames", () -> UI.all(pane(), JEditorPane.class).size() == 4);
        JEditorPane classes = UI.find(pane(), JEditorPane.class, p -> String.valueOf(p.getPage()).endsWith("/allclasses-frame.html"));
        UI.waitFor("the class list", () -> text(classes).contains("After"));
        String after = App.httpBase + "junit/org/junit/After.html";
        // A click on the After link in the class list is simulated: the loop walks the A tags
        // until the href matches (the wait above makes sure the list is loaded), and the frame
        // event targets classFrame so only that frame changes.
        UI.edt(() -> {
            HTMLDocument d = (HTMLDocument) classes.getDocument();
            HTMLDocument.Iterator a = d.getIterator(HTML.Tag.A);
            while (!"org/junit/After.html".equals(a.getAttributes().getAttribute(HTML.Attribute.HREF)))
                a.next();
            classes.fireHyperlinkUpdate(new HTMLFrameHyperlinkEvent(classes, HyperlinkEvent.EventType.ACTIVATED,
                new URL(after), "org/junit/After.html", d.getCharacterElement(a.getStartOffset()), "classFrame"));
            return null;
        });
        // The history entry for a click inside a frame holds the frame page's URL.
        UI.waitFor("the class in its frame", () -> shows(after) && App.frame.currentPosition().url.equals(after));
        App.press("helpviewer_back.png");
        // Back restores the whole frameset, so overview-summary is in a frame again and After.html
        // is in none.
        UI.waitFor("the frameset loaded again", () -> shows(App.httpBase + "junit/overview-summary.html") && !shows(after));
        String image = new File(App.TARGET, "classes/jalvotra/res/cup.gif").toURI().toString();
        go(image);
        // An image URL from the build's class folder is shown with content type "image" and still
        // gets a history entry.
        UI.waitFor("the image page in the history", () -> page().equals(image) && "image".equals(pane().getContentType())
            && App.frame.currentPosition().url.equals(image));
        App.press("blackcross.png");
        UI.waitFor("the cleared URL box", () -> "".equals(UI.find(App.frame, JComboBox.class).getEditor().getItem()));
    }

    @Test
    public void startPageHelpAndAboutShowTheBundledPages() throws Exception {
        assertTrue(App.startPage, App.startPage.endsWith("/jalvotra/res/about.html"));
        press(KeyEvent.VK_F1);
        UI.waitFor("the help page", () -> page().endsWith("/jalvotra/res/help.html"));
        assertTrue(text(pane()).contains("The toolbar"));
        UI.click(UI.item(menu(), "About"));
        // The about page is a frameset of three panes; the second shows the version from
        // Utils.VERSION and the third the portal text.
        UI.waitFor("the about frameset", () -> page().endsWith("/jalvotra/res/about.html") && UI.all(pane(), JEditorPane.class).size() == 3);
        List<JEditorPane> frames = UI.edt(() -> UI.all(pane(), JEditorPane.class));
        UI.waitFor("the version and the portal", () -> text(frames.get(1)).contains("version " + Utils.VERSION)
            && text(frames.get(2)).contains("Jalvotra Portal"));
    }
}
