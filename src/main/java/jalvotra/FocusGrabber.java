/*
 * Gives keyboard focus to a Swing component when the pointer enters it, using one shared listener
 * attached by set.
 */
package jalvotra;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class FocusGrabber extends MouseAdapter {
  @Override
  public void mouseEntered(MouseEvent e) {
    // The cast holds because set registers the listener only on JComponents.
    Component c = e.getComponent();
    ((JComponent) c).grabFocus();
  }

  static FocusGrabber grabber = new FocusGrabber();

  private FocusGrabber() {
  }

  public static void set(Component c) {
    if (c instanceof JComponent) {
      c.addMouseListener(grabber);
    }
  }

  public static void set(Component... cs) {
    for (Component c : cs) {
      set(c);
    }
  }
}
