package jalvotra;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JEditorPane;

/**
 * Starts the program in a JVM of its own, as MainFrame.main, answering the licence (accepted, or
 * dismissed with "dismiss") and the desktop installation offer. "jnlp" runs it as a Web Start
 * client would; "quit" presses Ctrl+Q in its window. Prints "started" once the window shows.
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        String mode = args[0];
        UI.answer("The License Dialog", w -> App.answerLicence(w, !mode.equals("dismiss")));
        UI.answer("Installation", w -> UI.click(w, "Yes"));
        if (mode.equals("jnlp"))
            ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
                public Object lookup(String name) {
                    return null;
                }

                public String[] getServiceNames() {
                    return new String[] {"javax.jnlp.BasicService"};
                }
            });
        MainFrame.main(Arrays.copyOfRange(args, 1, args.length));
        UI.waitFor("the main window", () -> MainFrame.frame.isShowing());
        System.out.println("started");
        if (mode.equals("quit")) {
            JEditorPane pane = UI.find(MainFrame.frame, JEditorPane.class);
            Point p = UI.edt(pane::getLocationOnScreen);
            Robot r = new Robot();
            r.mouseMove(p.x + 30, p.y + 30);
            r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            r.delay(500);
            r.keyPress(KeyEvent.VK_CONTROL);
            r.keyPress(KeyEvent.VK_Q);
            r.keyRelease(KeyEvent.VK_Q);
            r.keyRelease(KeyEvent.VK_CONTROL);
            Thread.sleep(20000);
        }
        System.exit(0);
    }
}
