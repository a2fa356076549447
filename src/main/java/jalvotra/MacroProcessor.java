/*
 * Swaps every $version; in parsed text for Utils.VERSION, only when MainFrame.isResource accepts
 * the document base, then hands the text on.
 */
package jalvotra;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Replaces the $version; macro in the text of bundled resource pages.
 */
public class MacroProcessor extends PagePreprocessor {
	/**
	 * Evaluated once, after super(cb, doc) has returned.
	 */
	boolean shouldProcessMacros=MainFrame.isResource(hdoc.getBase());
	public MacroProcessor(HTMLEditorKit.ParserCallback cb, HTMLDocument doc) {
		super(cb, doc);
	}
	@Override
	public void handleText(char[] data, int pos) {
		if(shouldProcessMacros) {
			String s=(new String(data)).replaceAll("\\$version;",Utils.VERSION);
			data=s.toCharArray();
		}
		super.handleText(data, pos);
	}

}
