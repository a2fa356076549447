/*
 * Runs the application once for the class and drives it as a user would. The first test checks the
 * JPackage button path. Selecting an entry moves from an HTTP javadoc page to the local file page,
 * the button opens an rpm page, back returns, and home opens a page for the library. The second
 * test checks that clicking the upgrade notice offers an "Upgrade" dialog.
 */
package jalvotra;

import static jalvotra.DocsetIndexTest.select;
import static jalvotra.DocsetIndexTest.waitPage;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 13, through the stand-in for the outside sites. */
public class SitesTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void jpackageButtonOpensTheRpmPageAndHomeTheUrlItNames() {
        // Fails at once with this message when App.jpackage is false, before any page is selected.
        assertTrue("the JPackage folder needs root", App.jpackage);
        select("org/junit/Assume");
        waitPage(App.httpBase + "junit/org/junit/Assume.html");
        select("org/junit/Assert/" + MainFrame.DOCSET + "/junit-4.13.2");
        waitPage("file:/usr/share/javadoc/junit/org/junit/Assert.html");
        App.press("jpackage.png");
        waitPage("http://jpackage.org/rpm.php?id=1");
        App.press("helpviewer_back.png");
        waitPage("file:/usr/share/javadoc/junit/org/junit/Assert.html");
        App.press("home.png");
        waitPage("http://jpackage.org/home/junit.html");
    }

    @Test
    public void aNewerVersionShowsTheUpgradeNoticeWhichOffersWebStart() {
        JLabel notice = UI.find(App.frame, JLabel.class, l -> " upgrade is available".equals(l.getText()));
        assertTrue(UI.edt(notice::isShowing));
        AtomicBoolean offered = new AtomicBoolean();
        // The answering thread starts before the click, so a dialog opened by the click can be
        // declined with "No" without blocking the test.
        UI.answer("Upgrade", w -> {
            offered.set(true);
            UI.click(w, "No");
        });
        // A synthetic single MOUSE_CLICKED is sent straight to the label on the EDT. The flag is
        // read after dispatch returns, so the check relies on the answer thread having run by
        // then.
        UI.edt(() -> notice.dispatchEvent(new MouseEvent(notice, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        assertTrue(offered.get());
    }
}
