package jalvotra;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * An action tied to a single keystroke, bindable to a text component's keymap.
 */
public abstract class KeyStrokeAction extends AbstractAction {
	KeyStroke keyStroke;
	public KeyStrokeAction(KeyStroke ks) {
		keyStroke = ks;
	}
	/**
	 * Adds this action to the component's current keymap. Any existing binding for the same
	 * keystroke is replaced.
	 */
	public void bindTo(JTextComponent c) {
		Keymap km = c.getKeymap();
		km.addActionForKeyStroke(keyStroke, this);
	}
}
