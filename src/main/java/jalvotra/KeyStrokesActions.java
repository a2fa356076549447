package jalvotra;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Creates a set of actions that are bound to the same action method (the keystroke that fired is passed as the second argument)
 */
public abstract class KeyStrokesActions {
	/**
	 * Creates one action per keystroke. Each action captures its own ks, so the handler learns
	 * which key fired. Passing no keystrokes binds nothing.
	 */
	public KeyStrokesActions(JTextComponent c, KeyStroke... kss) {
		for(final KeyStroke ks:kss) {
			new KeyStrokeAction(ks) {
					public void actionPerformed(ActionEvent e) {
						KeyStrokesActions.this.actionPerformed(e, ks);
					}
			}.bindTo(c);
		}
	}
	public abstract void actionPerformed(ActionEvent event, KeyStroke keyStroke);
}
