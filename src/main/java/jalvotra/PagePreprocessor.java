/*
 * Wraps another HTMLEditorKit.ParserCallback and forwards every parser event to it unchanged,
 * while keeping the HTMLDocument being built in hdoc. PagePreprocessorParser creates instances
 * reflectively through the (ParserCallback, HTMLDocument) constructor, so any class handed to it
 * needs that public signature.
 */
package jalvotra;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

class PagePreprocessor extends  HTMLEditorKit.ParserCallback  {
 
    HTMLEditorKit.ParserCallback delegator ;
    HTMLDocument hdoc;
    public PagePreprocessor(HTMLEditorKit.ParserCallback c, HTMLDocument hdoc ) {
        delegator =  c;
        this.hdoc = hdoc;
    }
    /**
     * Each handler passes the same arguments and position on, so the delegate sees exactly the
     * event stream the parser produced.
     */
    public  void flush() throws BadLocationException { delegator.flush(); }
    public void handleText(char[] data, int pos) { delegator.handleText(data, pos); }
    public void handleComment(char[] data, int pos) { delegator.handleComment(data, pos);}
    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) { delegator.handleStartTag(t, a, pos); }
    public void handleEndTag(HTML.Tag t, int pos) {delegator.handleEndTag(t, pos); }
    public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) { delegator.handleSimpleTag( t, a, pos); }
    public void handleError(String errorMsg, int pos) {delegator.handleError(errorMsg, pos); }
    public void handleEndOfLineString(String eol) { delegator.handleEndOfLineString(eol);}
}
