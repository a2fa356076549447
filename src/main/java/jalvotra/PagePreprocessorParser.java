/*
 * An HTMLEditorKit.Parser that wraps another parser and, for each parse, puts a new instance of
 * class c between that parser and the caller's callback.
 */
package jalvotra;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

class PagePreprocessorParser extends HTMLEditorKit.Parser {
    HTMLEditorKit.Parser delegator;
    HTMLDocument document = null;
    Class c;
    public void setDocument(HTMLDocument hdoc) { document = hdoc; }
    public PagePreprocessorParser(HTMLEditorKit.Parser p, Class c) {
        delegator =  p;
        this.c = c;
    }
    /**
     * Builds c through its (ParserCallback, HTMLDocument) constructor, using the document from
     * setDocument (null if it was never called), then parses with ignoreCharSet forced to true.
     * Reflection failures are printed and nothing is parsed; a class that is not a
     * PagePreprocessor throws ClassCastException.
     */
    public void parse( Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
    	try {
            PagePreprocessor pp = (PagePreprocessor)c.getConstructor( new Class[]{HTMLEditorKit.ParserCallback.class,HTMLDocument.class}) .newInstance(  new Object[]{ cb, document } );
            delegator.parse( r, pp, true );
        } catch (NoSuchMethodException x) {
            System.err.println(x);
        } catch (InstantiationException x){
            System.err.println(x);
        } catch (IllegalAccessException x){
            System.err.println(x);
        } catch (InvocationTargetException x){
            System.err.println(x);
        }
    }
}
