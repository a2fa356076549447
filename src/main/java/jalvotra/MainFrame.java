/*
 * Implements the main window of a Javadoc browser. At startup it gathers docsets (Assembly) from a
 * local javadoc directory and from an XML configuration, and reads each docset's class index pages
 * into ClassEntry records; index results for remote docsets are cached per docset in gzip files.
 * All classes are merged into one package/class tree keyed by fully qualified name, and a class or
 * package supplied by several docsets gets a group child that lists each docset version.
 * Property-change events from the HTML panes drive the history list, tree selection, window title,
 * toolbar state and context menus. Static state (classes, assemblies, rootNode, url2node,
 * configuration) is shared between the tree nodes and the frame, and main must load the
 * configuration and set args before the constructor builds the tree.
 */
package jalvotra;

import jalvotra.ipc.FileRPC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.ElementIterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainFrame extends javax.swing.JFrame {


    /**
     * Null-safe equality: two nulls are equal, one null is not, otherwise equals decides.
     * setHomeUrl relies on this so that replacing a null home with null does not count as a
     * change.
     */
    static public boolean eq(Object a, Object b) {
         if (a==b)
            return true;
         if (a==null || b==null)
            return false;      
         return a.equals(b);
      }

    /**
     * One docset, identified by project name, version and the base URL of its javadoc pages. Its
     * inner ClassEntry objects are the classes listed by that docset's index pages. The changed
     * flag tells adjustTheTree which docsets must be parsed again.
     */
    static class Assembly      
        implements Comparable<Assembly>, Home, Cloneable      
    {

        /**
         * Project name. It is the primary sort key, so it decides the docset's place in the
         * assemblies set.
         */
        String fullName;
        String version;
        String urlBase;

        /**
         * Shallow copy through Object.clone, so the copy shares the field values of the original;
         * null is returned if cloning throws.
         */
        public Assembly clone() {
            try {
                return (Assembly)super.clone();
            }
            catch (Throwable t) {
            }
            return null;
        }

        /**
         * Digest of name, version, base URL and a fixed suffix. parseClassList uses it as the
         * cache file name and removeUnusedIndexCaches uses it to decide which files to keep, so
         * changing any of these fields, or the suffix, points the docset at a different cache
         * file.
         */
        public String getId() {
            return Utils.md5digest(fullName, version, urlBase, "#1.8.3+");
        }

        /**
         * Explicit home page; it is filled from the configuration or, for package-index docsets,
         * lazily by getHome.
         */
        URL homeUrl = null;
        /**
         * Numeric id of this docset on the package index site; -1 means none. Only handleJPackages
         * sets it, and only for docsets whose jPackage flag is set.
         */
        int jPackageId = -1;
        /**
         * Marks docsets found under /usr/share/javadoc by buildGblTree. Only these are matched by
         * handleJPackages, and their home URL is not written back to the configuration.
         */
        boolean jPackage = false;
        
        /**
         * Builds the package page URL from the site root, JPACKAGE_URL_PREFIX and the id; returns
         * null when no id is known or the URL cannot be formed.
         */
        public URL jPackageHome() {
            if (jPackageId>=0)
                try {                
                    return new URL("http://jpackage.org/"+JPACKAGE_URL_PREFIX+jPackageId);
                }
                catch (Throwable t) {
                    return null;
                }
            else
                return null;
        }
        
        /**
         * Lazily finds the home page: it fetches the package page and scans it with the shared
         * parser for a text node reading "url:" (trimmed, any case); the href of the next anchor
         * start tag becomes homeUrl. It is synchronized, so concurrent callers fetch one at a time
         * and later callers see the stored result. A failed lookup leaves homeUrl null, and the
         * next call tries again.
         */
        public synchronized URL getHome() {
            if (homeUrl==null && jPackageId>=0)
                try {
                    InputStream is = Utils.openStream(jPackageHome(), Utils.URL_STREAM_TIMEOUT);
                    if (is!=null) {
                        try {
                            final InputStreamReader isr = new InputStreamReader(is);
                            MainFrame.parser.parse(isr,
                                new HTMLEditorKit.ParserCallback() {
                                    // Every non-empty text event overwrites this flag with its own
                                    // test. Any text between "url:" and the anchor, even text that
                                    // trims to empty, disarms it before the anchor arrives.
                                    boolean urlPrefixFound = false;

                                    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                                        if (urlPrefixFound) {
                                            if (t==HTML.Tag.A) {
                                                try {
                                                    String href = (String)a.getAttribute(HTML.Attribute.HREF);
                                                    // A relative or malformed href makes mkUrl throw;
                                                    // the empty catch then leaves homeUrl unchanged.
                                                    homeUrl = MainFrame.mkUrl(href);
                                                    urlPrefixFound = false;
                                                    // Closing the reader makes the parser's next read
                                                    // fail. That exception is swallowed by the outer
                                                    // catch, so the parse stops early with homeUrl
                                                    // already set.
                                                    isr.close();
                                                }
                                                catch (Throwable tr) {
                                                }
                                            }
                                        }
                                    }
                                    public void handleText(char[] data, int pos) {
                                        if (data!=null && data.length>0)
                                            urlPrefixFound = (new String(data)).trim().equalsIgnoreCase("url:");
                                    }
                                },
                                true
                                );
                        }
                        finally {                            
                            // The finally block closes the stream even when the parse is cut short
                            // by the reader being closed above.
                            is.close();
                        }
                    }
                }
                catch (Throwable t) {
                }
            
            // Null when no home is configured and the lookup found none or could not run.
            return homeUrl;
        }

        /**
         * Answers without touching the network: an id counts as having a home, so true here does
         * not promise that getHome returns non-null.
         */
        public boolean hasHome() {
            return homeUrl!=null || jPackageId>-1;
        }

        /**
         * Convenience form of add with no home URL.
         */
        public static Assembly add(String fn, String v, String urlBase ) {
            return add(fn, v, urlBase, null);
        }

        /**
         * Creates a docset and registers it in the static assemblies set. J2SE detection runs with
         * testremote false, so only local bases are probed over the network.
         */
        public static Assembly add(String fn, String v, String urlBase, String home) {
            Assembly lastAssembly = new Assembly();
            lastAssembly.urlBase = urlBase;
            lastAssembly.j2se_docset = MainFrame.isJ2seBase(urlBase, false);
            lastAssembly.fullName = fn;
            lastAssembly.version = v;
            // A null or malformed home makes the URL constructor throw, which leaves homeUrl null.
            try {
                lastAssembly.homeUrl = new URL(home);
            } 
            catch (Throwable t) {
            }
            // The set orders by compareTo, so when an assembly with the same name and version is
            // already present the set keeps that one. The new object is still returned to the
            // caller.
            MainFrame.assemblies.add(lastAssembly);
            return lastAssembly;
        }

        /**
         * Orders by name, then by version, comparing strings lexically. urlBase is ignored, so two
         * docsets that differ only in base compare as equal.
         */
        public int compareTo(Assembly o) {
            int i = fullName.compareTo(o.fullName);
            if (i==0)
                i = version.compareTo(o.version);
            return i;
        }

        /**
         * A class page within the enclosing docset. Home queries are forwarded to the docset, and
         * url holds the page path relative to urlBase.
         */
        class ClassEntry implements Comparable<ClassEntry>, Home {
            public URL jPackageHome() {
                return Assembly.this.jPackageHome();
            }
            public URL getHome() {
                return Assembly.this.getHome();
            }
            public boolean hasHome() {
                return Assembly.this.hasHome();
            }
            /**
             * Interface flag decided by the index parsers or read from the cache; the tree
             * renderer uses it to pick the icon.
             */
            private boolean _isInterface = false;
            boolean isInterface() { return _isInterface; }
            protected void setInterface(boolean b) {
                _isInterface = b;
            }
            public Assembly envelope() { return Assembly.this; }
            private String fullName;
            private String url;
            public String getFullName() {
                return fullName;
            }
            /**
             * Orders by fully qualified name, then by owning docset. The same class from two
             * docsets therefore stays distinct in the global set, while a repeat within one docset
             * collapses into one entry.
             */
            public int compareTo(ClassEntry o) {
                int i = fullName.compareTo(o.fullName);
                if (i==0) 
                    i = Assembly.this.compareTo(o.envelope());
                return i;
            }
            /**
             * Joins the current urlBase and the relative path with exactly one slash, e.g.
             * "file:/d/api" + "java/lang/String.html" gives "file:/d/api/java/lang/String.html".
             * Because urlBase is read on every call, changing the base changes this result.
             */
            public String getUrl() {
                String ub = urlBase;
                if (ub.endsWith("/"))
                    return ub+url;
                else
                    return ub+'/'+url;
            }
            /**
             * Replaces the last path segment with package-summary.html, e.g.
             * ".../java/lang/String.html" becomes ".../java/lang/package-summary.html"; returns
             * null when the URL has no slash.
             */
            public String getPackageUrl() throws MalformedURLException {
                String t = getUrl();
                int i = t.lastIndexOf('/');
                if (i>=0) {
                    t = t.substring(0, i+1);
                    t = t + "package-summary.html";
                    return t;
                }
                else
                    return null;
            }
        };

        /**
         * Marks a docset of the core platform API. It is set from the base URL in add, when a
         * "java." class is added, or from the configuration; getActiveJ2seDocset and rewrite
         * depend on it.
         */
        private boolean j2se_docset = false;

        public boolean isJ2se_docset() {
            return j2se_docset;
        }

        public void setJ2se_docset(boolean f) {
            j2se_docset = f;
        }

        /**
         * Turns a relative page path into a ClassEntry: the extension is dropped and slashes
         * become dots, so "java/util/Map.Entry.html" gives "java.util.Map.Entry". Source listing
         * pages ending in .java.html return null and are not recorded.
         */
        public ClassEntry addClass(String u, boolean isInterface) {
            if (u.endsWith(".java.html"))
                return null;
            ClassEntry c = new ClassEntry();
            c.setInterface(isInterface);
            c.url = u;
            String s1 = u.substring(0, u.lastIndexOf('.')).replace('/', '.');
            int i = s1.indexOf('.');
            // A hyphen before the first dot drops the leading segment: "docs-1/java/Foo.html"
            // becomes "docs-1.java.Foo" and then "java.Foo".
            int j = s1.indexOf('-');
            if (i>=0 && j>=0 && j<i)
                s1 = s1.substring(i+1);
            c.fullName = s1;
            // Seeing any class in the java. namespace marks the whole docset as platform API.
            if (c.fullName.startsWith("java."))
                j2se_docset = true;
            // The global set compares by name and docset, so a class this docset already listed is
            // not added again. The new entry object is still returned.
            if(!classes.contains(c)) {
              classes.add(c);
            }
            return c;
        }

        /**
         * Label of the form "name-version"; tree nodes and menus use it to tell docsets apart.
         */
        public String getVersionedName() {
            return fullName+'-'+version;
        }
        

        /**
         * Parser callback for overview-tree.html. An anchor counts as a class link only if its
         * text equals the page's file name. Links after an "interface hierarchy" heading, and
         * every later matching link in the same list item, are recorded as interfaces.
         */
        class TheParserCallback_overviewTree extends HTMLEditorKit.ParserCallback {
            String href = null;
            String title = null;
            String target = null;
            String text = null;
            boolean inInterfaceHierarchy = false;
            /**
             * Text inside an open anchor becomes its label. Text outside anchors is scanned for
             * the interface-hierarchy heading, which turns on interface mode for the rest of the
             * page.
             */
            public void handleText(char[] data, int pos) {
                if (data!=null) {
                    String s = (new String(data)).trim();
                    if (href!=null) {
                        text = s;
                    }
                    else
                        if (s.toLowerCase().indexOf("interface hierarchy")>=0)
                            inInterfaceHierarchy = true;
                }
            }
            /**
             * A link is accepted only when it is relative (no leading slash, no ":/"), ends in
             * .html, and its text equals the segment between the last slash and the last dot, e.g.
             * href "java/util/List.html" with text "List". The test i>0 needs at least one
             * directory, so pages at the docset root are skipped.
             */
            public void handleEndTag(HTML.Tag t, int pos) {
                if (t==HTML.Tag.A) {
                    if (
                        href!=null && text!=null && href.endsWith(".html") && 
                        href.charAt(0)!='/' && href.indexOf(":/")<0
                        ) {
                        int i = href.lastIndexOf('/');
                        int j = href.lastIndexOf('.');
                        if ( i>0 && text.equals(href.substring(i+1, j)) ) {

                            // Inside one list item the first accepted link is the item's own type,
                            // and li_count makes every further accepted link an interface. A title
                            // starting with "interface" also marks one.
                            boolean isInterface = inInterfaceHierarchy || li_count>0 || title!=null && title.startsWith("interface");
                            addClass(href, isInterface);
                            li_count++;
                        }
                    }
                    // Clearing href at each anchor end means text outside anchors is never taken
                    // as a label.
                    href = null;
                }
            }
            int li_count = 0;
            /**
             * A list item start resets the per-item counter. An anchor start clears all anchor
             * fields before reading the new ones, and a leading "./" is removed so the path
             * matches the form addClass expects.
             */
            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {

                if (t==HTML.Tag.LI)
                    li_count = 0;
                else
                    if (t==HTML.Tag.A) {
                        href = null;
                        title = null;
                        target = null;
                        text = null;
                        href = (String)a.getAttribute(HTML.Attribute.HREF);
                        if (href!=null) {
                            if (href.startsWith("./"))
                                href = href.substring(2);
                            title = (String)a.getAttribute(HTML.Attribute.TITLE);
                            target = (String)a.getAttribute(HTML.Attribute.TARGET);
                        }
                    }
                
            }
        };        


        /**
         * Parser callback for the all-classes frame page. Only anchors targeting "classFrame" or
         * "content" count as class links, and italic text or a title starting with "interface "
         * marks an interface.
         */
        class TheParserCallback_allClasses extends HTMLEditorKit.ParserCallback {
            boolean italic = false;
            boolean inAnchor = false;

            String href = null;
            String title = null;
            String target = null;

            /**
             * A closing italic tag inside an anchor is ignored, so the italic mark survives until
             * the anchor ends. This handles both italic around the anchor and italic inside it.
             */
            public void handleEndTag(HTML.Tag t, int pos) {
                if (t==HTML.Tag.I) {
                    if (!inAnchor)
                        italic = false;
                }
                else
                    if ( t==HTML.Tag.A &&  ( "classFrame".equals(target) || "content".equals(target) ) ) {                    
                        // href cannot be null here: when the anchor had no href, target stayed
                        // null and this branch is not taken.
                        boolean isInterface = italic || title!=null && title.startsWith("interface ");
                        addClass(href, isInterface);
                        inAnchor = false;
                        italic = false;
                    }
            }

            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t==HTML.Tag.I)
                    italic = true;
                else
                    if (t==HTML.Tag.A) {
                        href = null;
                        title = null;
                        target = null;
                        href = (String)a.getAttribute(HTML.Attribute.HREF);
                        if (href!=null) {
                            // inAnchor is set only for anchors that carry an href, so italic ends
                            // outside such anchors reset the flag at once.
                            inAnchor = true;
                            if (href.startsWith("./"))
                                href = href.substring(2);
                            title = (String)a.getAttribute(HTML.Attribute.TITLE);
                            target = (String)a.getAttribute(HTML.Attribute.TARGET);
                        }
                    }
            }
        };

        /**
         * Errors are swallowed, so a malformed page keeps whatever classes were added before the
         * failure.
         */
        public void parseClassList_allClasses(Reader r) {
            try {
            MainFrame.parser.parse(r, new TheParserCallback_allClasses(), true);
            } catch (Throwable t) {
            }
        }

        /**
         * Same error handling as the all-classes variant: entries added before a failure stay in
         * the set.
         */
        public void parseClassList_overviewTree(Reader r) {
            try {
            MainFrame.parser.parse(r, new TheParserCallback_overviewTree(), true);
            } catch (Throwable t) {
            }
        }        
        

        /**
         * Fills the class set from the docset's own pages. overview-tree.html is tried first; only
         * if it adds nothing is allclasses-frame.html tried, then all-classes.html. urlBase must
         * end with a slash because page names are appended directly, and each step is reported on
         * the current splash screen.
         */
        public void parseClassList_fromUrlBase() {
            try {
                URL u = mkUrl(urlBase+"overview-tree.html");
                splashScreen.add("opening of "+u.toString());
                InputStream is = Utils.openStream(u, Utils.URL_STREAM_TIMEOUT);
                if (is!=null) 
                try {
                    splashScreen.add("parsing of "+u.toString());
                    // Success is measured by growth of the global set, so a tree page whose
                    // classes are all known already falls through to the next page.
                    int cnt = classes.size();
                    parseClassList_overviewTree(new InputStreamReader(is));
                    // Returning inside the try still runs the finally block, so the stream is
                    // closed on this path too.
                    if (cnt<classes.size())
                        return;
                }                
                finally {
                    is.close();
                }
                    
                u = mkUrl(urlBase+"allclasses-frame.html");
                splashScreen.add("opening of "+u.toString());
                is = Utils.openStream(u, Utils.URL_STREAM_TIMEOUT);
                // A null stream is treated as "page missing", and then the older all-classes page
                // name is tried.
                if (is==null) {
                    URL uu = mkUrl(urlBase+"all-classes.html");
                    is = Utils.openStream(uu, Utils.URL_STREAM_TIMEOUT);
                    if (is!=null) {
                        u = uu;
                        splashScreen.add("opening of "+u.toString());
                    }
                }

                if (is!=null) {
                    splashScreen.add("parsing of "+u.toString());
                    parseClassList_allClasses(new InputStreamReader(is));
                    is.close();
                }
                else
                    splashScreen.add("the opening is failed ("+u.toString()+")");
            }
            catch (Throwable t) {
                System.err.println(t);
            }
        }

        /**
         * Loads this docset's classes. Local bases are parsed directly every time. Remote bases
         * use a gzip cache file named by getId and locked with a FileLock for the whole
         * read-or-rebuild, so two running instances do not write it at the same time. The cache
         * holds one line per class, 'i' or 'c' followed by the dotted page path, and ends with
         * "*END*".
         */
        public void parseClassList() {
            try {
                if (!isLocalUrl(urlBase)) {
                    String id = getId();
                    File cached = new File(cacheDirectory, id);
                    RandomAccessFile cacheFile = new RandomAccessFile(cached, "rw");
                    FileChannel fc = cacheFile.getChannel();
                    FileLock lc = fc.lock();
                    try {
                    boolean cacheLoadSuccess = false;
                    // Snapshot used to roll back a partial cache load and, after a fresh parse, to
                    // find the entries this docset added.
                    TreeSet<ClassEntry> oldClasses = new TreeSet<ClassEntry>(classes);
                    if (cached.exists() && cached.length()>0) {                        
                    try {                                
                        {
                            // The whole file is read into memory; the cast to int limits this to
                            // files under 2 GB.
                            byte buf[] = new byte[(int)cached.length()];
                            cacheFile.read(buf);
                            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(buf));
                            BufferedReader br = new BufferedReader(new InputStreamReader(gz));
                            int cc = 0;
                            try {
                                HashSet<String> clss = new HashSet<String>();
                                String s = null;
                                while(br.ready()) {
                                    s = br.readLine();
                                    // Lines starting with '*' are the end marker and add no class;
                                    // the last line read still decides success below.
                                    if (s!=null && s.charAt(0)!='*') {
                                        String fname = s.substring(1);                                        
                                        String xname = fname;
                                        int z = 0;
                                        String x1, x2;   
                
                                        // a dot following an already known enclosing class separates a nested class
                                        while ((z=xname.lastIndexOf('.'))>0)  {
                                            x1 = xname.substring(0, z);
                                            x2 = xname.substring(z+1);
                                            if (!clss.contains(x1))
                                                break;
                                            xname = x1+':'+x2;
                                        }                                                                      
                                        // The rebuilt path turns the separators back into slashes
                                        // except the one before a nested class. With
                                        // "java.util.Map" read earlier, "java.util.Map.Entry"
                                        // becomes "java.util.Map:Entry" and then
                                        // "java/util/Map.Entry.html", which matches the page name;
                                        // without the loop it would become ".../Map/Entry.html".
                                        if(addClass(xname.replace('.', '/').replace(':', '.')+".html", s.startsWith("i"))!=null) {
                                            cc++;
                                            // The name is remembered in its dotted form so later
                                            // nested classes can find their enclosing class.
                                            clss.add(fname);
                                        }
                                    }
                                }
                                // The load counts only if it added a class and the last line read
                                // was "*END*". A file cut short while being written therefore
                                // fails and is rebuilt.
                                cacheLoadSuccess = cc>0 && ("*END*".equals(s));
                            }
                            finally {
                                br.close();
                            }                            
                        }                        
                    }
                    catch (Throwable t) {
                        System.err.println(t);
                    }
                    if (!cacheLoadSuccess)
                        classes = new TreeSet<ClassEntry>(oldClasses);                    
                    }                    
                    if (!cacheLoadSuccess) {
                        // The file is emptied before parsing the pages. If nothing is written
                        // afterwards, the next start sees an empty file and skips the cache.
                        fc.truncate(0);
                        int s0 = classes.size();
                        parseClassList_fromUrlBase();
                        int s1 = classes.size();
                        // The cache is written only when parsing added classes; otherwise it stays
                        // empty.
                        if (s1>s0) {
                            TreeSet<ClassEntry> newclasses = new TreeSet<ClassEntry>(classes);
                            newclasses.removeAll(oldClasses);
                            // Writing through the RandomAccessFile's descriptor keeps the write
                            // under the lock held on its channel.
                            GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(cacheFile.getFD()));
                            try {
                                BufferedWriter b = new BufferedWriter(new OutputStreamWriter(gz));
                                for (ClassEntry c: newclasses) {
                                    String pfx = c.isInterface() ? "i" : "c";
                                    // The stored name is the page path without extension, so
                                    // "java/util/Map.Entry.html" is saved as
                                    // "java.util.Map.Entry". This is why the reader must rebuild
                                    // nested-class paths.
                                    b.write(pfx+c.url.substring(0, c.url.lastIndexOf('.')).replace('/', '.'));
                                    b.newLine();
                                }
                                b.write("*END*");
                                b.newLine();
                                b.flush();                           
                            }
                            finally {
                                // finish writes the gzip trailer without closing the descriptor;
                                // cacheFile.close in the outer finally closes it.
                                gz.flush();
                                gz.finish();
                            }
                        }
                    }
                    }
                    finally {
                        // The lock is released before the file is closed, and both happen even
                        // when loading or writing throws.
                        lc.release();
                        cacheFile.close();
                    }
                }
                else
                    parseClassList_fromUrlBase();
                // Reached only when no exception escaped. A docset still marked changed is parsed
                // again by the next adjustTheTree.
                changed = false;                    
            }
            catch (Throwable t) {
                System.err.println(t);
            }
        }

        public boolean isLocal() {
            return isLocalUrl(urlBase);
        }

        /**
         * Disabled docsets are skipped by buildGblTree and adjustTheTree, and their classes are
         * removed from the tree.
         */
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Turning a disabled docset back on marks it changed, because adjustTheTree removed its
         * classes and must parse them again.
         */
        public void setEnabled(boolean enabled) {
            if (!this.enabled && enabled)
                changed = true;
            this.enabled = enabled;
        }

        private boolean managed = true;

        public boolean isManaged() {
            return managed;
        }

        public void setManaged(boolean managed) {
            this.managed = managed;
        }

        /**
         * Starts true so that the first adjustTheTree parses the docset; the setters below raise
         * it only when a value really changes.
         */
        private boolean changed = true;

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

        /**
         * Null becomes whatever Utils.denullify returns, and only a different value sets changed.
         * The version is part of getId, so this also selects another cache file.
         */
        public void setVersion(String v) {
            v = Utils.denullify(v);
            if (!v.equals(version)) {
                version = v;
                changed = true;
            }
        }

        /**
         * Same change test as setVersion. The base URL is part of getId and of every ClassEntry
         * URL.
         */
        public void setBaseUrl(String baseUrl) {
            baseUrl = Utils.denullify(baseUrl);
            if (!baseUrl.equals(urlBase)) {
                urlBase = baseUrl;
                changed = true;
            }
        }

        /**
         * Uses eq so that null-to-null counts as no change.
         */
        public void setHomeUrl(URL homeUrl) {
            if (!eq(this.homeUrl, homeUrl)) {
                this.homeUrl = homeUrl;
                changed = true;
            }
        }

        /**
         * Sets the project name (fullName) with the same change test; the name is also the first
         * sort key of the docset.
         */
        public void setProjectID(String projectID) {
            projectID = Utils.denullify(projectID);
            if (!projectID.equals(fullName)) {
                fullName = projectID;
                changed = true;
            }
        }

    };

    /**
     * One parser instance shared by every index and page scan in this class.
     */
    static HTMLEditorKit.Parser parser = new ParserDelegator();

    /**
     * All classes of all docsets, ordered by name and then docset. adjustTheTree may prune it and
     * parseClassList may replace it with a snapshot.
     */
    static TreeSet<Assembly.ClassEntry> classes = new TreeSet<Assembly.ClassEntry>();
    /**
     * All known docsets, ordered by name and version; it drives parsing, the configuration and
     * J2SE detection.
     */
    static TreeSet<Assembly> assemblies = new TreeSet<Assembly>();

    /**
     * How many entries of the filtered index list share each simple name. ClassListDataModel
     * rebuilds it and getUniqName reads it, both while holding this map's lock.
     */
    static HashMap<String, Integer> shortNameCounters = new HashMap<String, Integer>();

    /**
     * Timeout for the reachability probes in checkUrl.
     */
    static final int CHECK_URL_MILLIS = 10000;

    /**
     * Linear scan matching the key against each docset's base parsed as a URL. The catch sits
     * outside the loop, so one malformed base ends the whole scan with null.
     */
    static Assembly assemblyByURL(URL key ) {
        try {
            if (assemblies!=null) {
            Iterator iter = assemblies.iterator();
            while (iter.hasNext()) {
                Assembly a = (Assembly) iter.next();
                URL u = new URL(a.urlBase);
                if (key.equals(u))
                    return a;
            }
            }
        }
        catch (Throwable t) {
        }
        return null;
    }

    /**
     * Path prefix of package pages on the package site; a numeric id follows it.
     */
    static final String JPACKAGE_URL_PREFIX = "rpm.php?id=";

    /**
     * Searches for index pages. A directory holding allclasses-frame.html, or else
     * all-classes.html, is returned without looking deeper; otherwise every subdirectory not
     * starting with '.' is searched.
     */
    static Vector<File> findAllClasses(File f) {
        Vector rv = new Vector<File>();
        File a = new File(f, "allclasses-frame.html");
        File b = new File(f, "all-classes.html");
        if (a.exists())
            rv.add(a);
        else
            if (b.exists())
                rv.add(b);
            else
                for (File d: f.listFiles()) {
                    if (d.isDirectory() && !d.getName().startsWith("."))
                        rv.addAll(findAllClasses(d));
                }
        return rv;        
    }

    /**
     * Adds a trailing slash if missing and probes the two index page names; true when either
     * opens. Null or malformed input gives false.
     */
    public static boolean checkDocsetBase(String base) {
        if (base!=null) 
            try {
                base = base.trim();            
                if (!base.endsWith("/"))
                    base = base+'/';
                return checkUrl(new URL(base+"allclasses-frame.html")) ||
                       checkUrl(new URL(base+"all-classes.html"));
            
            }
            catch (Throwable t) {
            }
        return false;
    }

    /**
     * Opening and then closing a stream within CHECK_URL_MILLIS counts as reachable; a null stream
     * or any error counts as unreachable.
     */
    public static boolean checkUrl(URL u) {        
        try {
            InputStream is = Utils.openStream(u, CHECK_URL_MILLIS);
            if (is==null)
                return false;
            is.close();
            return true;
        } 
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Keeps the cache files of enabled docsets only, so disabling a docset also drops its cache.
     */
    public static void removeUnusedIndexCaches() {
        HashSet<String> ids = new HashSet<String>();
        for (Assembly a: assemblies)
            if (a.isEnabled())
                ids.add(a.getId());
        removeUnusedIndexCaches(ids);
    }

    /**
     * Deletes every plain file in the cache directory whose name is not in used; subdirectories
     * are kept, and a missing directory (null listing) deletes nothing.
     */
    public static void removeUnusedIndexCaches(Set<String> used) {
        File fls[] = cacheDirectory.listFiles();
        if (fls!=null)
            for (File f: fls) {
                if (!f.isDirectory() && !used.contains(f.getName())) {
                    f.delete();
                }
            }
    }

    /**
     * Deletes every plain file in the cache directory and keeps subdirectories.
     */
    public static void removeAllIndexCaches() {
        File fls[] = cacheDirectory.listFiles();
        if (fls!=null)
            for (File f: fls) {
                if (!f.isDirectory())
                    f.delete();
            }
    }
    
    /**
     * True when the cache directory holds at least one plain file.
     */
    public static boolean anyIndexCache() {
        File fls[] = cacheDirectory.listFiles();
        if (fls!=null)
            for (File f: fls) {
                if (!f.isDirectory())
                    return true;
            }
        return false;        
    }

    /**
     * Sets the http.agent system property, which URLConnection sends as the User-Agent header. It
     * is built from the app version and the JVM, runtime and OS properties, and main calls it
     * before the first connection.
     */
    public static  void setUserAgentProperty() {
        System.setProperty("http.agent", "Global Javadoc Viewer "+Utils.VERSION + " (" +
                 System.getProperty("java.vm.vendor")+" , "+
                 System.getProperty("java.runtime.name")+" "+System.getProperty("java.vm.version") + " , " +
                 System.getProperty("java.vm.name")+ " ; " +
                 System.getProperty("os.name") + " " + System.getProperty("os.arch")+
                 ")");
    }
    
    /**
     * Fetches the package site's index page and matches package labels against docsets flagged
     * jPackage. An anchor whose href is the prefix followed by an integer arms prevTagFits; the
     * next non-empty text is the label, and the first docset with exactly that name receives the
     * id.
     */
    void handleJPackages() {
        try {
            InputStream is = Utils.openStream(new URL("http://jpackage.org/"), Utils.URL_STREAM_TIMEOUT);
            if (is==null)
                return;
            try {
                InputStreamReader isr = new InputStreamReader(is);
                HTMLEditorKit.ParserCallback pc = new HTMLEditorKit.ParserCallback() {
                    boolean prevTagFits = false;
                    int id;

                    public void handleText(char[] data, int pos) {
                        // Label normalization, traced: "foo-1.2-3jpp" ends with "jpp", so "-3jpp"
                        // is cut to give "foo-1.2"; the part after the last hyphen, "1.2", matches
                        // the digits-and-dots pattern, so it is cut too and "foo" remains.
                        if (prevTagFits && data.length>0) {
                            String s = new String(data);
                            if (s.endsWith("jpp")) {
                                int i = s.lastIndexOf('-');
                                if (i>0)
                                    s = s.substring(0, i);
                            }
                            {
                                int i = s.lastIndexOf('-');
                                if (i>0 && s.substring(i+1).matches("(\\d|\\.)*\\d"))
                                    s = s.substring(0, i);
                            }
                            for (Assembly a: assemblies)
                                if (a.jPackage && a.fullName.equals(s)) {
                                    a.jPackageId = id;
                                    break;
                                }
                            // Only the first text after a matching anchor is used.
                            prevTagFits = false;
                        }
                    }
                    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                        // Any start tag disarms the flag, so text after another element is not
                        // taken as a label.
                        prevTagFits = false;
                        if (t==HTML.Tag.A) {
                            String href = (String)a.getAttribute(HTML.Attribute.HREF);
                            if (href!=null && href.startsWith(JPACKAGE_URL_PREFIX))
                                try {
                                    id = Integer.parseInt(href.substring(JPACKAGE_URL_PREFIX.length()));
                                    prevTagFits = true;
                                } catch (Throwable tr) {
                                }
                        }
                    }
                };
                parser.parse(isr, pc, true);                
            }
            finally {
                is.close();
            }            
        }
        catch (Throwable t) {
            System.err.println(t);
        }
    }
    
    /**
     * Configuration, license record and cache live under Utils.configDirectory.
     */
    static File configFile = new File(Utils.configDirectory, "config.xml");
    static File licFile = new File(Utils.configDirectory, ".lic");
    static File cacheDirectory = Utils.subDirectory(Utils.configDirectory, "cache");
    
    /**
     * Writes the whole configuration document to configFile; errors are ignored.
     */
    public static void saveConfig(org.w3c.dom.Document configuration) {
        try {
            FileOutputStream fos = new FileOutputStream(configFile);
            Utils.writeXML(configuration, fos);  
            fos.close();
        } catch (Throwable t) {            
        }
    }

    /**
     * Loaded by main before the constructor runs. buildGblTree reads it and
     * syncTheConfigurationWithTheTree rewrites its docset list.
     */
    static org.w3c.dom.Document configuration = null;

    /**
     * Replaces every child of the first <source> element with one <docset> per known docset, so
     * the saved file mirrors the assemblies set. A <source> element must already exist.
     */
    void syncTheConfigurationWithTheTree() {
        Element source = (Element)configuration.getElementsByTagName("source").item(0);
        Node n = source.getFirstChild();
        while ( (n=source.getFirstChild())!=null)
            source.removeChild(n);

        for (Assembly a: assemblies) {
            Element docset = configuration.createElement("docset");
            source.appendChild(docset);
            docset.setAttribute("base", a.urlBase);
            // Only docsets not found under /usr/share/javadoc store a home, and the check on
            // jPackage comes first. Since only those docsets ever get a package id, the getHome
            // calls here only read the stored value and never fetch a page.
            if (!a.jPackage && a.getHome()!=null)
                docset.setAttribute("home", a.getHome().toExternalForm());
            docset.setAttribute("project", a.fullName);
            docset.setAttribute("ver", a.version);
            // disable is written only for disabled docsets; buildGblTree treats a missing
            // attribute as enabled.
            if (!a.enabled)
                docset.setAttribute("disable", "yes");
            docset.setAttribute("managed", a.managed ? "yes" : "no");
            docset.setAttribute("j2se", a.isJ2se_docset() ? "yes" : "no");
        }
    }   
    
    /**
     * Merges the bundled configuration (patch) into the user's (conf) in two passes and returns
     * whether anything was or would be added. With doPatch false nothing is modified, which lets
     * loadConfiguration ask the user first.
     */
    static boolean patchTheConfiguration(org.w3c.dom.Document conf,org.w3c.dom.Document patch, boolean doPatch)  {
        boolean anyChanges = false;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Replacement rules: a patch docset holding <replaces><docset base=.../></replaces>
            // supersedes the user's docset with that base.
            NodeList docsets = (NodeList)xpath.evaluate("/root/source/docset/replaces/docset",  
                                           patch,      
                                           XPathConstants.NODESET); 

            Element srcs = (Element)xpath.evaluate("/root/source",  
                                   conf,      
                                   XPathConstants.NODE); 
            
            if (docsets!=null)
                for (int di=0; di<docsets.getLength(); di++) {
                    Element replace_pattern = (Element)docsets.item(di);
                    // The docset that owns the <replaces> element, two levels above the matched
                    // rule.
                    Element rp = (Element)replace_pattern.getParentNode().getParentNode();
                    String rp_base = replace_pattern.getAttribute("base");
                    if (rp_base!=null) {
                        Element toReplace = (Element)xpath.evaluate("/root/source/docset[@base='"+rp_base+"']",  
                                                          conf,      
                                                          XPathConstants.NODE); 
                        if (toReplace!=null) {                                                  
                            String disable = toReplace.getAttribute("disable");
                            String managed = toReplace.getAttribute("managed");
                            // A missing managed attribute counts as managed; only "no" marks a
                            // docset as unmanaged.
                            boolean f_managed = managed==null || !"no".equalsIgnoreCase(managed);
                            boolean f_disable = disable!=null && "yes".equalsIgnoreCase(disable);
                            Element replacement = (Element)xpath.evaluate("/root/source/docset[@ver='"+rp.getAttribute("ver")+"' and @project='"+rp.getAttribute("project")+"']",  
                                                                conf,      
                                                                XPathConstants.NODE); 
                            // The replacement is added only when the user has no docset with its
                            // project and version. The old docset is disabled only if it is
                            // managed and not already disabled.
                            if (replacement==null) {
                                if (doPatch) {
                                    if (f_managed && !f_disable)
                                        toReplace.setAttribute("disable", "yes");
                                    // importNode with deep set to false copies the element and its
                                    // attributes but not its children, so the <replaces> rule is
                                    // not carried into the user's file.
                                    Node repl = conf.importNode(rp, false);
                                    srcs.appendChild(repl);                                            
                                }
                                anyChanges = true;
                            }                    
                        }
                    }            
                }

            // Append pass: any patch docset whose project and version are missing is added.
            // Replacements appended in the first pass already exist now, so they are not appended
            // twice.
            NodeList appends = (NodeList)xpath.evaluate("/root/source/docset",  
                                           patch,      
                                           XPathConstants.NODESET); 
            if (appends!=null)
                for (int di=0; di<appends.getLength(); di++) {
                    Element append = (Element)appends.item(di);
                    String project = append.getAttribute("project");
                    String ver = append.getAttribute("ver");
                    if (project!=null && ver!=null) {                        
                        Element existing = (Element)xpath.evaluate("/root/source/docset[@ver='"+ver+"' and @project='"+project+"']",  
                                                                conf,      
                                                                XPathConstants.NODE);                    
                        if (existing==null) {
                            if (doPatch) {
                                Node ap = conf.importNode(append, false);
                                srcs.appendChild(ap);  
                            }
                            anyChanges = true;
                        }
                    }
                }            
        }
        catch (Throwable t) {
            System.err.println(t);
        }
        return anyChanges;
    }
    
    /**
     * Without a user file the bundled configuration is loaded and saved as the user's. With one,
     * and when doOfferUpdate is set, a dry-run patch checks for news, the user is asked, and only
     * a yes leads to a real patch and a save.
     */
    static org.w3c.dom.Document loadConfiguration(boolean doOfferUpdate) {
        boolean cfe = configFile.exists();
        org.w3c.dom.Document doc = cfe ? Utils.loadXmlFile(configFile) : Utils.loadXmlFile(Utils.getResourceUrl("jalvotra/res/config.xml"));
        if (cfe && doOfferUpdate && patchTheConfiguration(doc, Utils.loadXmlFile(Utils.getResourceUrl("jalvotra/res/config.xml")), false)) {
            // doOfferUpdate is reused to hold the user's answer.
            doOfferUpdate = JOptionPane.showConfirmDialog(null, "Do You Want to Upgrade Your Dataset List?", 
                                "Some Updated/Addition Datasets were Found", 
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION;
        }
        // Short-circuit: a fresh install saves at once without patching, and an existing file is
        // saved only when the user agreed and the real patch changed something.
        if (!cfe || doOfferUpdate && patchTheConfiguration(doc, Utils.loadXmlFile(Utils.getResourceUrl("jalvotra/res/config.xml")), true))
            saveConfig(doc);
        return doc;        
    }

    /**
     * Loads a remote version document with a 2-second limit and compares the text of its first
     * version-id element with Utils.VERSION. Any missing piece or error gives false.
     */
    boolean isUpgradeAvailable() {
        try {
            org.w3c.dom.Document doc = Utils.loadXmlFile(mkUrl("http://viewer.example/version.xml"), 2000);
            if (doc==null)
                return false;
            NodeList nl = doc.getElementsByTagName("version-id");
            if (nl==null || nl.getLength()<=0)
                return false;
            Element el = (Element)nl.item(0);
            if (el==null)
                return false;
            Node n = el.getFirstChild();
            if (n==null)
                return false;
            String ver = n.getNodeValue();
            if (ver==null)
                return false;                
            return Utils.verIsGreater(ver, Utils.VERSION);
        } catch (Throwable t) {
        }    
        return false;
    }

    /**
     * Builds the docset list and the tree at startup. It scans /usr/share/javadoc, applies the
     * configuration, parses every enabled docset, fetches package ids, fills the tree and then
     * deletes unused caches. The configuration must already be loaded.
     */
    void buildGblTree() {
        try {            
            String v = null;        
            File usrShareJavadoc = new File("/usr/share/javadoc");
            if (usrShareJavadoc.exists()) {
                
                for (File f: usrShareJavadoc.listFiles()) {
                    // The canonical path is longer than the absolute one when the directory entry
                    // resolves to a longer path; that extra suffix is used as the version.
                    if (f.isDirectory() && f.getCanonicalPath().length()>f.getAbsolutePath().length()) {
                               Vector<File> allPaths =  findAllClasses(f);
                               if (allPaths.size()!=0) {                           
                                       
                                   // Example: /usr/share/javadoc/foo resolving to
                                   // /usr/share/javadoc/foo-1.2 gives the suffix "-1.2", and the
                                   // leading non-digit is then dropped to leave "1.2".
                                   v = f.getCanonicalPath().substring(f.getAbsolutePath().length());

                                   if (!Character.isDigit(v.charAt(0)))
                                       v = v.substring(1);                               
                                   for(File aPath: allPaths) {
                                       // One docset per index page found, each with the directory
                                       // of that page as its base, so subdirectories holding
                                       // separate index pages become separate bases.
                                       Assembly a = Assembly.add(f.getName(), v, "file:"+aPath.getParent()+'/' );
                                       // Docsets found here are never managed and are flagged for
                                       // package-id matching.
                                       a.setManaged(false);
                                       a.jPackage = true;
                                   }
                       }
                    }
                }
            }

            if (configuration!=null) {                
                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList docsets = (NodeList)xpath.evaluate("/root/source/docset", 
                                                   configuration,      
                                                   XPathConstants.NODESET); 

                if (docsets!=null)
                    for (int di=0; di<docsets.getLength(); di++) {
                        Element docset = (Element)docsets.item(di);
                        String project = docset.getAttribute("project");
                        String base = docset.getAttribute("base");
                        String ver = docset.getAttribute("ver");
                        String home = docset.getAttribute("home");
                        String disable = docset.getAttribute("disable");
                        String managed = docset.getAttribute("managed");
                        String j2se = docset.getAttribute("j2se");
                        boolean fDisable = "yes".equalsIgnoreCase(disable);
                        boolean fJ2se = "yes".equalsIgnoreCase(j2se);
                        boolean fManaged = !"no".equalsIgnoreCase(managed) ;
                        // Entries whose base matches an existing docset only update its flags. New
                        // entries need project, version and base, and a /usr/share/javadoc base
                        // whose directory no longer holds an index page is skipped.
                        if (base!=null) 
                        try {
                            Assembly a = assemblyByURL(new URL(base));
                            if (a==null) {
                                if (!Utils.isSet(project) || !Utils.isSet(ver) || !Utils.isSet(base) || 
                                    (base.startsWith("file:/usr/share/javadoc/") && !isJpackageDir(new File(base.substring(5)))) ) 
                                    continue;
                                a = Assembly.add(project, ver, base, home);                                
                            }

                            // Local docsets are never managed, whatever the configuration says.
                            a.setManaged(! a.isLocal() && fManaged);
                            a.setEnabled(!fDisable);
                            // The configuration can only set the platform-API flag; it never
                            // clears one detected from the base or the class names.
                            if (fJ2se)
                                a.setJ2se_docset(true);
                        } catch (Throwable x) {
                            System.err.println(x);
                        }
                   } 
            }
                
            for (Assembly a: assemblies)
                if (a.isEnabled()) {
                    a.parseClassList();
                }
            // Package ids are fetched only when at least one class was found.
            if (!classes.isEmpty())                
                handleJPackages();
            System.gc();
            addNewClasses(classes);
            removeUnusedIndexCaches();
        }
        catch (Throwable  t) {
            System.err.println(t);
        }
    }
    
    /**
     * A directory counts if it exists and holds either the all-classes frame page or the overview
     * tree page.
     */
    boolean isJpackageDir(File dir) {
        return dir.exists() && dir.isDirectory() && 
               ( new File(dir,"allclasses-frame.html").exists() || new File(dir,"overview-tree.html").exists() );
    }
    
    /**
     * Rebuilds the tree after the docset list changes, on a new thread with its own splash screen.
     * Tree clearing and filling run on the event thread through invokeAndWait, while pruning and
     * parsing run on this thread.
     */
    void adjustTheTree() {
        new Thread() {
            public void run() {
                splashScreen = new SplashScreen();
                Utils.invokeAndWait(new Runnable() {
                   public void run() {
                     splashScreen.setVisible(true);
                     rootNode.removeAllChildren();
                   }
                });             
                // All tree nodes are dropped, so the URL map is cleared too; addNewClasses fills
                // it again through setUserObject and setUrl.
                url2node.clear();
                TreeSet<Assembly.ClassEntry> toRemove = new TreeSet<Assembly.ClassEntry>();
                for (Assembly.ClassEntry cl: classes) {
                    Assembly a = cl.envelope();
                    // contains uses compareTo, so a docset counts as present while one with the
                    // same name and version is in the set.
                    if (!assemblies.contains(a) || !a.isEnabled())                              
                        toRemove.add(cl);
                }
                classes.removeAll(toRemove);
                // Only enabled docsets marked changed are parsed again; the classes of unchanged
                // ones stay in the set and go back into the tree below.
                for (Assembly a: assemblies) 
                    if (a.isEnabled() && a.isChanged())
                      a.parseClassList(); 
                Utils.invokeAndWait(new Runnable() {
                   public void run() {
                       addNewClasses(classes);
                       synchronized(jTree.getTreeLock()) {
                         jTree.updateUI();
                         // The old nodes are gone, so the selection is set again from the page now
                         // shown.
                         syncTreeSelection(jHtmlEditorPane);
                       }
                   }
                });
                frame.rebuildClassesList();
                splashScreen.theProcessingEnd();                
            }
        }.start();        
    }
    
    /**
     * Inserts classes into the tree at their dotted names. The first entry for a name becomes the
     * node's payload. A second docset with the same name adds a DOCSET child whose payload is
     * ASSEMBLIES, holding one child per docset including the first. Callers pass the name-ordered
     * classes set, so an enclosing class is inserted before its nested classes, and those then
     * hang under the class node.
     */
    static void addNewClasses(Collection<Assembly.ClassEntry> classes) {
        for (Assembly.ClassEntry cl: classes) {
            TheMutableTreeNode nodeFor = rootNode.getNodeFor(cl.fullName);                        
            Object payload = nodeFor.getUserObject();
            if (payload!=null) {
                // Second docset for this name and no group yet: the group is created with children
                // for the existing entry and the new one.
                if (payload instanceof Assembly.ClassEntry && nodeFor.findNamedChild(ASSEMBLIES)==null) {
                    Assembly.ClassEntry theClass = (Assembly.ClassEntry)payload;
                    TheMutableTreeNode n = new TheMutableTreeNode(DOCSET);
                    TheMutableTreeNode a = new TheMutableTreeNode(theClass.envelope().getVersionedName());
                    nodeFor.add(n);
                    n.setUserObject(ASSEMBLIES);
                    a.setUserObject(theClass);                        
                    n.add(a);
                    a = new TheMutableTreeNode(cl.envelope().getVersionedName());
                    a.setUserObject(cl);                        
                    n.add(a); 
                }
                else {    
                    // Third and later docsets join the existing group.
                    TheMutableTreeNode n = nodeFor.findNamedChild(ASSEMBLIES);
                    if (n!=null) {
                        TheMutableTreeNode a = new TheMutableTreeNode(cl.envelope().getVersionedName());
                        a.setUserObject(cl);
                        n.add(a); 
                    }
                }
            }
            else
                nodeFor.setUserObject(cl);
            // Only classes whose parent is a package node go on. Nested classes sit under a class
            // node and skip the package URL step.
            TreeNode tn = nodeFor.getParent();
            if (tn instanceof PackageTreeNode)
                try {
                    PackageTreeNode pack = (PackageTreeNode)tn;
                    String asname = cl.envelope().getVersionedName();
                    String purl = cl.getPackageUrl();
                    String oldpurl = pack.getUrl();
                    TheMutableTreeNode n = pack.findNamedChild(ASSEMBLIES);
                    // The package is already grouped: a package node for this docset is added
                    // unless one already has it as payload.
                    if (n!=null) {
                        PackageTreeNode p = (PackageTreeNode)n.findNamedChild(cl.envelope());
                        if (p==null) {
                            p = new PackageTreeNode(asname);
                            p.setUrl(purl);
                            p.setUserObject(cl.envelope());
                            n.add(p);
                        }
                    }
                    else
                        if (oldpurl==null) {
                            pack.setUrl(purl);
                            pack.setUserObject(cl.envelope());
                        }
                        else 
                            if (!purl.equals(oldpurl)) {
                                TheMutableTreeNode asnode = new TheMutableTreeNode(DOCSET);
                                Assembly asm = (Assembly)pack.getUserObject();
                                asnode.setUserObject(ASSEMBLIES);
                                // Inserted at index 0 so the group node comes before the package's
                                // classes.
                                pack.insert(asnode, 0);
                                PackageTreeNode p1 = new PackageTreeNode(asm.getVersionedName());
                                PackageTreeNode p2 = new PackageTreeNode(asname);
                                             
                                p1.setUrl(oldpurl);
                                p1.setUserObject(asm);
                                p2.setUrl(purl);
                                p2.setUserObject(cl.envelope());
                                asnode.add(p1);
                                asnode.add(p2);
                            }
                }
                catch (Throwable t) {
                } 
        }        
    }
        
    
    /**
     * Root URL of the bundled resources; the constructor sets it before any page is shown.
     */
    static String resourcesRoot = null;
    
    /**
     * True for about: URLs and for URLs inside the bundled resources.
     */
    static boolean isResource(URL u) {
        if (u==null)
            return false;
        String s = u.toString();
        return s.startsWith("about:") || s.startsWith(resourcesRoot);
    }
    /**
     * The pane under the mouse, held weakly so a discarded frame pane can be collected. When none
     * is set or it was collected, the current history pane is used, so searches act on the pane
     * last entered.
     */
    class ActivePane {
        WeakReference<JEditorPane> activePane = null;
        public JEditorPane get() {
            synchronized(this) {
                JEditorPane pane;
                if (activePane!=null && (pane=activePane.get()) != null)
                    return pane;
            }
            return history.currentPane();
        }
        public void set(JEditorPane pane) {
            synchronized (this) {
                this.activePane = new WeakReference<JEditorPane>(pane);
            }
        }
    }
    ActivePane activePane = new ActivePane(); 
    
    /**
     * Document property that links an HTML document back to the pane showing it. TheEditorKit sets
     * it, and the style listeners read it.
     */
    static final String THE_PANE = "THE_PANE";

    public static JEditorPane getPane(AbstractDocument doc) {
        return (JEditorPane)doc.getProperty(THE_PANE);
    }

    /**
     * Deep copy: nested attribute sets are copied recursively, and other values are shared.
     */
    SimpleAttributeSet copy(AttributeSet as) {
        SimpleAttributeSet sas = new SimpleAttributeSet();
        Enumeration en = as.getAttributeNames();
        while (en.hasMoreElements()) {
            Object j = en.nextElement();
            Object a = as.getAttribute(j);
            if (a instanceof AttributeSet)
                sas.addAttribute(j, copy((AttributeSet)a));
            else
                sas.addAttribute(j, a);
        }
        return sas;
    }

    /**
     * HTML editor kit for the browser panes. It tags documents with their pane, forwards form
     * submissions and frame events, updates the Frame menu on mouse entry, gives each document its
     * own preprocessing parser and sets base font sizes that the zoom scales from.
     */
    class TheEditorKit extends HTMLEditorKit {

        /**
         * With automatic submission off, forms raise FormSubmitEvent to the hyperlink listeners
         * instead of being submitted by the kit.
         */
        public boolean isAutoFormSubmission() {
            return false;
        }
          
        public void install(final JEditorPane c) {
            c.addHyperlinkListener(new HyperlinkListener() {
                  public void hyperlinkUpdate(HyperlinkEvent evt) {
                      if (evt instanceof FormSubmitEvent)
                          jHtmlEditorPaneHyperlinkSubmit(c, (FormSubmitEvent)evt);
                  }
              });

            // Each new document of this pane gets the pane stored under THE_PANE.
            c.addPropertyChangeListener(new PropertyChangeListener() {
                 public void propertyChange(PropertyChangeEvent evt) {
                    if ("document".equals(evt.getPropertyName())) {
                        if (evt.getNewValue()!=null) {
                            AbstractDocument doc = (AbstractDocument)evt.getNewValue();
                            doc.getDocumentProperties().put(THE_PANE, c);
                        }
                    }
                 }
              });
            
            // Panes other than the main one forward their changes through the frame listener,
            // which passes on only events for the pane or URL last requested.
            if (c!=jHtmlEditorPane)
                c.addPropertyChangeListener(framePropertyChangeListener);

            c.addMouseListener(new MouseAdapter() {
                                   void handleFocus() {
                                       // The pane must sit in a viewport inside a scroll pane,
                                       // otherwise these casts fail.
                                       JViewport  vp = (JViewport)c.getParent();
                                       JScrollPane sp = (JScrollPane)vp.getParent();
                                       sp.grabFocus();
                                   }
                                   public void mouseReleased(MouseEvent e) {
                                       if (c==jHtmlEditorPane)
                                           miFrame.setVisible(false);
                                       // Clearing the weak reference makes ActivePane fall back to
                                       // the current history pane.
                                       activePane.set(null);
                                       handleFocus();
                                   }
                                   public void mouseEntered(MouseEvent e) {
                                       activePane.set(c);
                                       if (c==jHtmlEditorPane)
                                           miFrame.setVisible(false);
                                       else {
                                           URL url = c.getPage();
                                           // Entering a frame pane fills the Frame menu from that
                                           // pane's page URL.
                                           configureLinkMenu(miFrame, url.toString(), false);                                           
                                           if (isSecure(c)) {
                                               JMenuItem mi = new JMenuItem("CipherSuite: "+getCipherSuite(url));
                                               mi.setEnabled(false);
                                               // Index 1 places the cipher line right after the
                                               // disabled URL line that configureLinkMenu adds
                                               // first.
                                               miFrame.insert(mi, 1);
                                           }
                                           miFrame.setVisible(true);
                                       }
                                       handleFocus();
                                   }                                   
                               });
            super.install(c);
        }

        /**
         * Preprocessing parser bound to the most recently created document.
         */
        PagePreprocessorParser mp = null;

        /**
         * Wraps the standard parser in a PagePreprocessorParser using MacroProcessor and creates
         * it only when none exists.
         */
        protected Parser getParser()  {
            if (mp==null)
                mp = new PagePreprocessorParser(super.getParser(), MacroProcessor.class);
            return mp;
        }
        
        /**
         * Clearing mp makes the getParser call inside super.createDefaultDocument create a fresh
         * parser, which is bound to the new document at the end. Synchronized so two documents
         * cannot swap parsers between these steps.
         */
        public synchronized Document createDefaultDocument() {
            mp = null;
            HTMLDocument hdoc = (HTMLDocument)super.createDefaultDocument();
            StyleSheet ss = hdoc.getStyleSheet();
            // Fixed base sizes: 12 for body elements, 8 for small and 16 to 34 for headings;
            // handleAllStyles records them as originals and scales from there.
            ss.addRule("table { font-size:12 }");
            ss.addRule("img { font-size:12 }");
            ss.addRule("code { font-size:12 }");
            ss.addRule("body { font-size:12 }");
            ss.addRule("li { font-size:12 }");
            ss.addRule("b { font-size:12 }");
            ss.addRule("a { font-size:12 }");
            ss.addRule("p { font-size:12 }");
            ss.addRule("div { font-size:12 }");
            ss.addRule("span { font-size:12 }");
            ss.addRule("br { font-size:12 }");
            ss.addRule("center { font-size:12 }");
            ss.addRule("i { font-size:12 }");
            ss.addRule("u { font-size:12 }");
            ss.addRule("td { font-size:12 }");
            ss.addRule("pre { font-size:12 }");
            ss.addRule("code { font-size:12 }");
            ss.addRule("strong { font-size:12 }");
            ss.addRule("abbr { font-size:12 }");
            ss.addRule("tt { font-size:12 }");
            ss.addRule("th { font-size:12 }");
            ss.addRule("strike { font-size:12 }");
            ss.addRule("s { font-size:12 }");
            ss.addRule("blockquote { font-size:12 }");
            ss.addRule("small { font-size:8 }");
            ss.addRule("h1 { font-size:34 }");
            ss.addRule("h2 { font-size:24 }");
            ss.addRule("h3 { font-size:20 }");
            ss.addRule("big { font-size:20 }");
            ss.addRule("h4 { font-size:18 }");
            ss.addRule("h5 { font-size:16 }");
            // Every insertion schedules a non-recursive style pass on the event thread, so content
            // added while a page loads also gets the current zoom.
            hdoc.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    JEditorPane pane = (JEditorPane)hdoc.getProperty(THE_PANE);
                    handleAllStylesLater(pane, false);  
                }
                public void removeUpdate(DocumentEvent e) {
                }
                public void changedUpdate(DocumentEvent e) {
                }
            });
            if (ss!=null)
                ss.addChangeListener(new ChangeListener() {
                                         public void stateChanged(ChangeEvent e) {
                                             JEditorPane pane = (JEditorPane)hdoc.getProperty(THE_PANE);
                                             if (pane!=null)
                                                 handleAllStyles(pane, false, false);
                                         }                                                                          
                                     });
            
            mp.setDocument(hdoc);
            return hdoc;
        }
       
        /**
         * IOExceptions from reading are printed instead of passed to the caller, so a broken
         * stream leaves a partly loaded document.
         */
        public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {

            try {
                super.read(in, doc, pos);
            }
            catch (IOException t) {
                t.printStackTrace();
            }
        }
        
    }
    
    TheEditorKit editorKit = new TheEditorKit();

    /**
     * Kit for image content types: it ignores the incoming bytes and reads a small HTML page whose
     * img element points at the document's own URL.
     */
    TheEditorKit imagesKit = new TheEditorKit() {
        public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
            URL u = (URL)doc.getProperty(Document.StreamDescriptionProperty);
            final ByteArrayInputStream bais = new ByteArrayInputStream(("<html><body><img src=\""+u.toString()+"\"></body></html>").getBytes());
            super.read(new InputStreamReader(bais), doc, pos);
        }

        public String getContentType() {
            return "image";
        }                                         
    };
     
    
    /**
     * Tree node for a class; it caches the interface flag of its entry for the icon.
     */
    static class ClassTreeNode extends TheMutableTreeNode {
       public ClassTreeNode(String _name) {
           super(_name);
       }

       private boolean _isInterface = false;
       public boolean isInterface() {
           return _isInterface;
       }

       /**
        * The flag changes only when a ClassEntry is set, so another payload keeps the old flag.
        */
       public void setUserObject(Object uo) {
           if (uo!=null && uo instanceof Assembly.ClassEntry) {
               _isInterface = ((Assembly.ClassEntry)uo).isInterface();
           }
           super.setUserObject(uo);
       }

       /**
        * Label in the index list: the simple name, or the full dotted path when more than one
        * filtered entry shares that simple name, followed by the docsets in parentheses, e.g.
        * "java.awt.List (jdk-1.6)". It holds the counter lock so a list rebuild cannot change the
        * counts while the label is built.
        */
       public String getUniqName() {
           synchronized(shortNameCounters) {
           String sname = toString();
           Integer cnt = shortNameCounters.get(sname);
           if (cnt!=null && cnt>1)
               sname = getClassPath(); 
           String[] lp = getListOfProjects();
           if (lp!=null) {
               sname = sname+" (";
               for (int i=0; i<lp.length; i++) {
                   sname = sname+lp[i];
                   if (i<lp.length-1)
                       sname = sname+",";
               }
               sname = sname+")";
           }
           return sname;
           }
       }      
    }    

    /**
     * Package segment that has further package segments below it.
     */
    static class PkTreeNode extends TheMutableTreeNode {


       public PkTreeNode(String _name) {
           super(_name);
       }
    }

    /**
     * Last package segment above the classes. Its package summary URL is registered in url2node,
     * so opening that page selects this node.
     */
    static class PackageTreeNode extends PkTreeNode {
       private String url = null;
       public String getUrl() {
           return url;
       }
       /**
        * Moves the node's url2node entry from the old URL to the new one. When several nodes use
        * the same URL, the last one set keeps the mapping.
        */
       public void setUrl(String url) {
           if (this.url!=null && url2node.containsKey(this.url)) 
               url2node.remove(this.url);
           this.url = url;
           if (url!=null)
               url2node.put(url, this);              
       }
       /**
        * Child inside a group: plain name. Grouped package: name followed by its group members,
        * e.g. "lang (jdk-1.5,jdk-1.6)". Package with one owner: name plus that docset's versioned
        * name. No owner: plain name.
        */
       public String toString() {
           Object uo = getUserObject();
           if (uo!=null && uo instanceof Assembly) {
               Assembly a = (Assembly)uo;
               if (ASSEMBLIES.equals(getParentUserObject()))
                   return super.toString();
               else {
                   TheMutableTreeNode tn = findNamedChild(ASSEMBLIES);
                   if (tn!=null) {
                       String s = super.toString()+" (";
                       for (int i=0; i<tn.getChildCount(); i++) {
                           TreeNode n = tn.getChildAt(i);
                           s = s+n.toString();
                           if (i<tn.getChildCount()-1)
                               s = s+",";
                       }
                       return s+")";
                   }
                   else
                       return super.toString()+" ("+a.getVersionedName()+")";
               }
           }
           else
               return super.toString();
       }
       
       public PackageTreeNode(String _name) {
           super(_name);
       }
       
       public String getVersionedName() {
           Object uo = getUserObject();
           if (uo!=null && uo instanceof Assembly) {
               Assembly a = (Assembly)uo;
               return a.getVersionedName();
           }
           else
               return "";
       }
              
    }    

    /**
     * Base tree node holding one name segment. The payload is a ClassEntry, an Assembly or the
     * ASSEMBLIES marker, and setUserObject keeps url2node in step with the ClassEntry payloads.
     */
    static class TheMutableTreeNode extends DefaultMutableTreeNode implements Home {
        
        /**
         * Returns the labels of the group's children, or the owner's versioned name for a single
         * class entry, or null when the node has neither.
         */
        public String[] getListOfProjects() {
            TheMutableTreeNode asn = findNamedChild(ASSEMBLIES);
            if (asn!=null) {                
                int cc = asn.getChildCount();
                if (cc>0) {
                    String rv[] = new String[cc];
                    for(int i=0; i<cc; i++) 
                        rv[i] = asn.getChildAt(i).toString();
                    return rv;
                }
            }
            Object uo = getUserObject();
            if (uo!=null && uo instanceof Assembly.ClassEntry) {
                Assembly a = ((Assembly.ClassEntry)uo).envelope();
                return new String[] {a.getVersionedName()};
            }
            else
                return null;
        }
      
        /**
         * When a different payload replaces a ClassEntry, the old page URL is unmapped; a new
         * ClassEntry payload maps its URL to this node.
         */
        public void setUserObject(Object userObject) {
            Object oldUO = getUserObject();
            if (oldUO!=null && oldUO instanceof Assembly.ClassEntry && !oldUO.equals(userObject)) {
                Assembly.ClassEntry c = (Assembly.ClassEntry)oldUO;
                String oldUrl = c.getUrl();
                if (url2node.containsKey(oldUrl))
                    url2node.remove(oldUrl);
            }
            super.setUserObject(userObject);
            if (userObject!=null && userObject instanceof Assembly.ClassEntry)
                url2node.put(getUrl(), this);
        }
    
        TheMutableTreeNode getGrandParent() {
            if (getParent()!=null) {
                TreeNode tn = getParent().getParent();
                if (tn!=null && tn instanceof TheMutableTreeNode)
                    return (TheMutableTreeNode)tn;
            }
            return null;
        }        
        Object getParentUserObject() {
            if (getParent()!=null) {
                DefaultMutableTreeNode tn = (DefaultMutableTreeNode)getParent();      
                return tn.getUserObject();
            }
            return null;
        }
        /**
         * Group child: the class path of the node two levels up plus its own label in parentheses;
         * otherwise the dotted class path.
         */
        String getTitle() {
            if (ASSEMBLIES.equals(getParentUserObject()))
                 return getGrandParent().getClassPath()+" ("+this.toString()+")";
            else
                 return getClassPath();
        }
            
        /**
         * Joins the names from this node up to, but not including, the unnamed root, e.g.
         * "java.util.List". Every ancestor must be a TheMutableTreeNode.
         */
        String getClassPath() {
            String r = name;
            TreeNode n = this;
            while ( (n=n.getParent())!=null && n!=rootNode  ) {
                TheMutableTreeNode m = (TheMutableTreeNode)n;
                r = m.name+'.'+r;
            }
            return r;
        }

        /**
         * Matches children by payload, not by name: the key is the ASSEMBLIES marker or an
         * Assembly, compared with equals.
         */
        TheMutableTreeNode findNamedChild(Object key) {
            Enumeration<TheMutableTreeNode> en = (Enumeration) children();
            while (en.hasMoreElements()) {
                TheMutableTreeNode n = en.nextElement();
                if (key.equals(n.getUserObject()))
                    return n;
            }
            
            return null;
        } 
                
        private String name = null;
        
        /**
         * Creates new nodes for every segment of path without looking for existing ones, so
         * callers pass only the part that is missing.
         */
        private TheMutableTreeNode allocatePath(String path) {
            return allocatePath(rootNode, path);
        }
        
        /**
         * Node kinds by position: the last segment becomes a ClassTreeNode, the one before it a
         * PackageTreeNode and earlier ones PkTreeNodes. "java.util.List" under the root gives
         * java, then util, then List.
         */
        private TheMutableTreeNode allocatePath(DefaultMutableTreeNode p, String path) {
            TheMutableTreeNode r = null;
            int i = path.indexOf('.');
            if (i<0) {
                p.add(r = new ClassTreeNode(path));
            }
            else {
                String tail = path.substring(i+1);
                if (tail.indexOf('.')>=0)
                    r = new PkTreeNode(path.substring(0, i));
                else
                    r = new PackageTreeNode(path.substring(0, i));
                p.add(r);
                r = allocatePath(r, tail);
            }
            return r;
        }

        /**
         * Finds the existing node matching the longest prefix and creates only the rest. With
         * java.util present and path "java.util.Map", the match is util, its class path
         * "java.util" has length 9, and "Map" (from index 10) is created under it.
         */
        TheMutableTreeNode getNodeFor(String path) {
            TheMutableTreeNode r = findBestChoice(path);
            if (r==null)            
                return allocatePath(path);
            String cp = r.getClassPath();
            int rpl = cp.length();
            if (rpl==path.length())
                return r;
            return allocatePath(r, path.substring(rpl+1));
        }
       
        /**
         * Matches path segments against node names. A node whose name equals the head returns its
         * best matching descendant, or itself when no child matches the tail. Among several
         * matching children the one whose subtree is deepest (getDepth) wins. The unnamed root
         * tries each child with the whole path and returns the first match.
         */
        protected TheMutableTreeNode findBestChoice(String path) {
            int i = path.indexOf('.');
            if (i<0)
                return path.equals(name) ? this : null;
            else {
                String head = path.substring(0, i);
                String tail = path.substring(i+1);
                if (head.equals(name)) {
                    TheMutableTreeNode theBest = null;
                    if (children!=null)
                        for(Object obj: children) {
                            if (obj instanceof TheMutableTreeNode) {
                                TheMutableTreeNode n = (TheMutableTreeNode)obj;
                                TheMutableTreeNode b = n.findBestChoice(tail);
                                if (b!=null) {
                                    if (theBest==null)
                                        theBest = b;
                                    else
                                        if (theBest.getDepth()<b.getDepth())
                                           theBest = b;
                                }
                            }
                        }
                    return theBest==null ? this : theBest;                    
                }
                else 
                    if (this==rootNode && children!=null)
                        for(Object obj: children)
                            if (obj instanceof TheMutableTreeNode) {
                                TheMutableTreeNode n = ((TheMutableTreeNode)obj).findBestChoice(path);
                                if (n!=null)
                                    return n;
                            }
                                
                    return null;
            }
        }        
        
        public String getVersionedName() {
            Object uo = getUserObject();
            if (uo!=null && uo instanceof Assembly.ClassEntry) {
                Assembly.ClassEntry c = (Assembly.ClassEntry)uo;
                return c.envelope().getVersionedName();
            }
            else
                return "";
        }

        /**
         * Text shown by the JTree; the root has no name and shows an empty label.
         */
        public String toString() {
            return name==null ? "" : name;
        }
        
        public TheMutableTreeNode() {};
        
        public TheMutableTreeNode(String _name) {
            name = _name;
        }

        /**
         * Only ClassEntry payloads have a URL here; PackageTreeNode overrides this with its stored
         * URL.
         */
        public String getUrl() {
            Object payload = getUserObject();            
            if (payload!=null && payload instanceof Assembly.ClassEntry)
                try {
                    return ((Assembly.ClassEntry)payload).getUrl();
                }
                catch (Throwable t) {
                }
            return null;
        }               

        /**
         * Payloads that implement Home answer; any other node reports no home.
         */
        public boolean hasHome() {
            Object payload = getUserObject();
            if (payload!=null && payload instanceof Home)
                return ((Home)payload).hasHome();
            else
                return false;
        }        
        
        public URL getHome() {
            Object payload = getUserObject();
            if (payload!=null && payload instanceof Home)
                return ((Home)payload).getHome();
            else
                return null;
        }
        
        public URL jPackageHome() {
            Object payload = getUserObject();
            if (payload!=null && payload instanceof Home)
                return ((Home)payload).jPackageHome();
            else
                return null;
        }
    }

    /**
     * Root shared by the JTree, getNodeFor and getClassPath, which stops at it.
     */
    static TheMutableTreeNode rootNode = new TheMutableTreeNode();
    
        
    /**
     * Document property holding the offset where the last match ended, so each document keeps its
     * own search position.
     */
    static final String GJV_LastSearchEnd = "GJV_LastSearchEnd";
    
    /**
     * Reads and writes the search position of the active pane's document; 0 when none is stored.
     */
    class LastSearchEnd {
        public void set(int pos) {
            JEditorPane pane = activePane.get();
            Document doc = pane.getDocument();
            if (doc!=null)
                doc.putProperty(GJV_LastSearchEnd, new Integer(pos));
        }
        public int get() {
            JEditorPane pane = activePane.get();
            Document doc = pane.getDocument();
            if (doc != null) {
                Integer i = (Integer)doc.getProperty(GJV_LastSearchEnd);
                if (i!=null)
                    return i.intValue();
            } 
            return 0;
        } 
    }

    LastSearchEnd lastSearchEnd = new LastSearchEnd();


    /**
     * Last search text, shared by the Find dialog and Find again.
     */
    String needle = "";

    /**
     * Case-insensitive search of the main pane's whole text; the caret moves to the first match,
     * and nothing happens when there is none.
     */
    void findThenMove(String needle) {
            Document doc = jHtmlEditorPane.getDocument();
            Position start = doc.getStartPosition();
            Position end   = doc.getEndPosition();
            int so = start.getOffset();
            int   eo = end.getOffset();
            if (eo>so) 
            try {
            String txt = doc.getText(so, eo-so).toUpperCase();
            int ix = txt.indexOf(needle.toUpperCase());
            if (ix>=0) 
                jHtmlEditorPane.setCaretPosition(ix);
            }
            catch (Throwable t) {
            }
    }
    
    /**
     * Continues from the stored end offset and wraps to the start when nothing follows. With
     * matches at 10 and 50 and a stored end of 13, it selects 50 and stores 53; the next call
     * finds nothing after 53 and wraps to 10. An empty needle opens the dialog instead.
     */
    void execFindAgain() {
        if (needle.length()==0)
            execFindDialog();
        else {
            JEditorPane jHtmlEditorPane = activePane.get();    
            jHtmlEditorPane.grabFocus();
            Document doc = jHtmlEditorPane.getDocument();            
            Position start = doc.getStartPosition();
            Position end   = doc.getEndPosition();
            int so = start.getOffset();
            int   eo = end.getOffset();
            if (eo>so) 
                try {
                String txt = doc.getText(so, eo-so).toUpperCase();
                String N = needle.toUpperCase();
                int ix = txt.indexOf(N, lastSearchEnd.get());
                if (ix>=0) {
                    lastSearchEnd.set(ix+needle.length());
                    jHtmlEditorPane.select(ix, lastSearchEnd.get());
                }
                else {
                    // Without any match the stored position stays 0, so the next search starts
                    // from the top.
                    lastSearchEnd.set(0);
                    ix = txt.indexOf(N);
                    if (ix>=0) {
                        lastSearchEnd.set(ix+needle.length());
                        jHtmlEditorPane.select(ix, lastSearchEnd.get());
                    } 
                }
                }
                catch (Throwable t) {
                }
        }
    }
    
    /**
     * Modal prompt seeded with the previous needle. Closing, cancelling or blank input leaves the
     * needle unchanged; otherwise the same search as Find again runs on the active pane.
     */
    void execFindDialog() {
           JOptionPane op = new JOptionPane("Find What:", JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
           op.setWantsInput(true);
           op.setInitialSelectionValue(needle);
           JDialog dlg = op.createDialog(MainFrame.this, "Find");
           dlg.setModal(true);
           dlg.setVisible(true);
           // getValue is null when the dialog is closed without pressing a button.
           Integer val = (Integer)op.getValue();
           if (val==null || val!=JOptionPane.OK_OPTION) 
             return;
           String n = (String)op.getInputValue();
           if (n==null)
               return;
           n = n.trim();
           if (n.length()>0) {                           
                          needle = n;
                          JEditorPane jHtmlEditorPane = activePane.get();
                          Document doc = jHtmlEditorPane.getDocument();

                          Position start = doc.getStartPosition();
                          Position   end = doc.getEndPosition();
                          int so = start.getOffset();
                          int   eo = end.getOffset();
                          if (eo>so) 
                          try {
                          jHtmlEditorPane.grabFocus();
                          String txt = doc.getText(so, eo-so).toUpperCase();
                          String N = needle.toUpperCase();
                          int ix = txt.indexOf(N, lastSearchEnd.get());
                          if (ix>=0) {
                              lastSearchEnd.set(ix+needle.length());
                              jHtmlEditorPane.select(ix, lastSearchEnd.get());
                          }
                          else {
                              lastSearchEnd.set(0);
                              ix = txt.indexOf(N);
                              if (ix>=0) {
                                 lastSearchEnd.set(ix+needle.length());
                                 jHtmlEditorPane.select(ix, lastSearchEnd.get());
                              }
                          }
                          } catch (Throwable t) {
                              System.err.println(t);
                          }
                      }        
    }


    Icon icClass = Utils.loadIcon("jalvotra/res/class.gif");  
    Icon icInterface = Utils.loadIcon("jalvotra/res/interface.gif");
    ImageIcon icRa = Utils.loadIcon("jalvotra/res/helpviewer_forward.png");
    /**
     * The arrow marks the current entry in the Navigate menu; the invisible arrow of the same size
     * keeps other entries aligned.
     */
    Icon icRightArrow = scaleIcon(icRa, icRa.getIconWidth(), 12);
    ImageIcon icNul = Utils.loadIcon("jalvotra/res/unvisible_arrow.png");
    Icon icNull = scaleIcon(icNul, icNul.getIconWidth(), 12); 
    ImageIcon icPackage_closed = Utils.loadIcon("jalvotra/res/p_closed.gif");
    ImageIcon icPackage_open = Utils.loadIcon("jalvotra/res/p_open.gif"); 
    ImageIcon icPackages_closed = Utils.loadIcon("jalvotra/res/pks_closed.gif");
    ImageIcon icPackages_open = Utils.loadIcon("jalvotra/res/pks_open.gif"); 
    ImageIcon icCup = Utils.loadIcon("jalvotra/res/cup.gif");     

    /**
     * Draws the icon into a w by h image; ww and hh are half of the size differences. For a
     * 16-pixel-high icon and h 12, hh is 2 and the destination height is 16-1-4 = 11, so the whole
     * icon is squeezed to fit; a width equal to the icon's own gives ww 0.
     */
    static ImageIcon scaleIcon(ImageIcon ic, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        int hh = ( ic.getIconHeight() -  h ) >> 1;        
        int ww = ( ic.getIconWidth() -  w ) >> 1;
        Graphics g = img.getGraphics();
        g.drawImage(ic.getImage(), 0, 0, ic.getIconWidth()-1-ww*2, ic.getIconHeight()-1-hh*2, 0, 0, ic.getIconWidth()-1, ic.getIconHeight()-1, null);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * Same size as the icon, with the picture shifted 2 pixels right and down and its far corner
     * kept, which gives a pushed-in look.
     */
    static ImageIcon pressedIcon(ImageIcon ic) {
        BufferedImage img = new BufferedImage(ic.getIconWidth(), ic.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = img.getGraphics();
        g.drawImage(ic.getImage(), 2, 2, ic.getIconWidth()-1, ic.getIconHeight()-1, 0, 0, ic.getIconWidth()-1, ic.getIconHeight()-1, null);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * The button's icon must be an ImageIcon, otherwise the cast fails.
     */
    static void createPressedIcon(JButton b) {
        b.setPressedIcon(pressedIcon((ImageIcon)b.getIcon()));
    }

    static void createPressedIcon(JButton... bs) {
        for(JButton b: bs)
            createPressedIcon(b);
    }


    TreePath oldPath = null;
    
    /**
     * Context submenus that page and hover events refill; buildMainMenu creates them.
     */
    JMenu miNavigate = null;
    JMenu miLink = null;
    JMenu miPage = null;
    JMenu miFrame = null;
    JMenu miMembers = null;

    /**
     * Current splash window. parseClassList_fromUrlBase writes progress to whichever one is
     * assigned here, and the constructor and adjustTheTree each assign a new one.
     */
    static SplashScreen splashScreen = null;

    /**
     * Undecorated progress window listing status lines. If any line mentioned a failure, it stays
     * open with a Close button when processing ends; otherwise it disappears.
     */
    class SplashScreen extends JFrame {
        private DefaultListModel model = new DefaultListModel();
        private JList list = new JList(model);
        private JScrollPane scrollingList = new JScrollPane(list);
        ImageIcon ic9kb8 = Utils.loadIcon("jalvotra/res/9kb8.gif");
        private JLabel globe = new JLabel(ic9kb8);
        
        SplashScreen() {
            super(TITLE);
            setUndecorated(true);
            setIconImage(icCup.getImage());
            Dimension ssSize = new Dimension(430, 240);
            setPreferredSize(ssSize);
            setSize(ssSize);
            // Centered on the screen, using Utils.screenDimension.
            setLocation((Utils.screenDimension.width-ssSize.width)>>1, (Utils.screenDimension.height-ssSize.height)>>1);
            JLabel lbl = new JLabel(TITLE, JLabel.CENTER);
            lbl.setForeground(Color.BLUE);
            lbl.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 30));
            lbl.setBorder(new EmptyBorder(20,0,0,0));
            getRootPane().setBorder(new BevelBorder(BevelBorder.RAISED));
            getContentPane().add(lbl, BorderLayout.NORTH);
            globe.setBorder(new EmptyBorder(0,0,10,0));            
            getContentPane().add(globe, BorderLayout.CENTER);
            getContentPane().add(scrollingList, BorderLayout.SOUTH);
            scrollingList.setPreferredSize(new Dimension(38,80));
            list.setFont(smallFont);
            getContentPane().setBackground(new Color(224, 240, 255));
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // vs and hs are declared further down, but field initializers run before the
            // constructor body, so they already hold the scroll bars here.
            Dimension d = vs.getPreferredSize();
            d.width = 12;
            vs.setPreferredSize(d);
            d = hs.getPreferredSize();
            d.height = 12;
            hs.setPreferredSize(d);
            list.setBackground(new Color(0, 255, 255));
            list.setCellRenderer(new DefaultListCellRenderer(){
                                      // Lines containing "fail" are drawn in red.
                                      public void setText(String s) {
                                          super.setText(s);
                                          setForeground(s.indexOf("fail")>=0 ? Color.RED : Color.BLACK);
                                      }
                                  });
            pack();
        }
        
        /**
         * On error the globe is removed, the list fills the center and a Close button is added;
         * without errors the window is disposed.
         */
        public void theProcessingEnd() {
            if (anyError)  {
                getContentPane().remove(scrollingList);
                getContentPane().remove(globe);
                getContentPane().add(scrollingList, BorderLayout.CENTER);
                JPanel pan = new JPanel();                
                getContentPane().add(pan, BorderLayout.SOUTH);
                JLabel lbl = new JLabel("Processing of One or More Sources Has Been Failed");
                lbl.setForeground(Color.RED);
                lbl.setFont(smallFont);
                lbl.setHorizontalAlignment(JLabel.CENTER);
                pan.setLayout(new BorderLayout());
                pan.add(lbl, BorderLayout.NORTH);
                JButton btn = new JButton("Close");
                btn.setMnemonic(KeyEvent.VK_C);
                btn.addActionListener(new ActionListener() {
                                          public void actionPerformed(ActionEvent e) { 
                                              dispose();
                                          }
                                      });
                pan.add(btn, BorderLayout.SOUTH);
                pack();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                setAlwaysOnTop(true);
            }                
            else
                dispose();
        }

        JScrollBar vs = scrollingList.getVerticalScrollBar();
        JScrollBar hs = scrollingList.getHorizontalScrollBar();
        boolean anyError = false;
        
        /**
         * Appends on the event thread, waits for it to finish, and scrolls to the newest line.
         * Once a line with "fail" has been seen, anyError stays set.
         */
        public void add(final Object obj) {
            Utils.invokeAndWait(new Runnable() {
                public void run() {
                   if (!anyError)
                       anyError =  obj.toString().indexOf("fail") > 0;
                   model.addElement(obj);
                   vs.setValue(vs.getMaximum());
                }
            });            
        }
    }
    

    /**
     * Panel color reused as the row background of the tree and the index list.
     */
    static final Color panelBackgroundColor = (Color)UIManager.get("Panel.background");
        
    /**
     * Reference to the window for dialogs and for adjustTheTree.
     */
    static MainFrame frame;
    /**
     * Set by main before construction; setupRC and the initial navigation read it.
     */
    static String[] args;

    /**
     * Order matters: remote control first, since a second instance may forward its argument and
     * exit; then the tree is built from the loaded configuration, and only then are the components
     * created around it. Initial navigation comes last, followed by the flag that lets remote
     * requests through.
     */
    public MainFrame() {
        setupRC();
        resourcesRoot = Utils.getResourceUrl("jalvotra").toString();
        frame = this;
        vfyThatBrowsersExist();
        setIconImage(icCup.getImage());
        splashScreen = new SplashScreen();
        Utils.invokeAndWait(new Runnable() {
                                public void run() {
                                    splashScreen.setVisible(true);
                                }
                           });           
        try {
            Thread.sleep(300);
        } catch (Throwable t) {
        }
        buildGblTree();
        Utils.invokeAndWait(new Runnable() {
                                public void run() {
                                    splashScreen.theProcessingEnd();
                                }
                           });
        // jTree is created on rootNode here, after buildGblTree has filled it.
        initComponents();  
        
        Utils.invokeAndWait(new Runnable() {
                                public void run() {
                                    jComboBox__url.setUI(
                                           new MetalComboBoxUI() {
                                           // The URL box editor gets no border and the arrow
                                           // button a 6-pixel icon with a small bottom margin.
                                           protected ComboBoxEditor createEditor() {
                                               MetalComboBoxEditor ed = new MetalComboBoxEditor() {
                                                     public Component getEditorComponent() {
                                                         JComponent c = (JComponent)super.getEditorComponent();                        
                                                         c.setBorder(new EmptyBorder(1,1,1,1));
                                                         FocusGrabber.set(c);
                                                         return c;
                                                     }
                                                };
                                                return ed;
                                            }
                                            protected JButton createArrowButton() {
                                                JButton b = super.createArrowButton();
                                                b.setIcon(new MetalComboBoxIcon() {
                                                             public int getIconWidth() {
                                                                 return 6;
                                                             }
                                                          });
                                                b.setMargin(new Insets(0,0,1,0));
                                                return b;
                                            }
                                       });
                                }
                           });
        // Image content types use imagesKit, which shows the image inside a small generated page.
        jHtmlEditorPane.setEditorKitForContentType("text/html", editorKit);
        jHtmlEditorPane.setEditorKitForContentType("image/jpeg", imagesKit);
        jHtmlEditorPane.setEditorKitForContentType("image/gif", imagesKit);
        jHtmlEditorPane.setEditorKitForContentType("image/png", imagesKit);
        jHtmlEditorPane.setEditorKitForContentType("image/x-xbitmap", imagesKit);
        jHtmlEditorPane.setEditorKitForContentType("image/x-xpixmap", imagesKit);
        createPressedIcon(jButtonNext, jButtonPrev, jButtonUp, jButtonStop, jButtonHome,
                          jButtonJPackage, jButton_ZoomIn, jButton_ZoomOut, jButtonReload,
                          jButton_Docsets, jButton_clearUrl, jButton__capture); 
        // Scroll bars of the main pane, used by History when an item's own pane is gone.
        viewer_hs = jScrollBrowserPane.getHorizontalScrollBar();
        viewer_vs = jScrollBrowserPane.getVerticalScrollBar();               
        Utils.invokeLater(new Runnable() {
                               public void run() {
                                   setExtendedState(MAXIMIZED_BOTH);
                                   jSplitPane1.setDividerLocation(300);
                               }
                           });
        // One renderer serves every node kind: it sets icons for the node type, calls super, then
        // restores its defaults. Row 0 (the root) gets no icon.
        jTree.setCellRenderer(new DefaultTreeCellRenderer() {
                                  public synchronized Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                      boolean expanded, boolean leaf, int row, boolean hasFocus) {  
                                      Icon iclo = getClosedIcon();
                                      Icon iope = getOpenIcon();
                                      Icon icleaf = getLeafIcon();
                                      if (row==0) {
                                          setClosedIcon(null);
                                          setOpenIcon(null);
                                          setLeafIcon(null);
                                      }
                                      else {                                          
                                        if (value instanceof ClassTreeNode) {
                                            ClassTreeNode tn = (ClassTreeNode)value;
                                            if (tn.isInterface()) {
                                                setClosedIcon(icInterface);
                                                setOpenIcon(icInterface);
                                                setLeafIcon(icInterface);
                                            }
                                            else {
                                                setClosedIcon(icClass);
                                                setOpenIcon(icClass);
                                                setLeafIcon(icClass);
                                            }
                                        } 
                                        else
                                            if (value instanceof PackageTreeNode) {
                                                setClosedIcon(icPackage_closed);
                                                setOpenIcon(icPackage_open);
                                                setLeafIcon(icCup);
                                            }
                                            else
                                                if (value instanceof PkTreeNode) {
                                                    setClosedIcon(icPackages_closed);
                                                    setOpenIcon(icPackages_open);
                                                }
                                                else
                                                    setLeafIcon(icCup);
                                      }
                                      DefaultTreeCellRenderer comp = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                                      setClosedIcon(iclo);
                                      setOpenIcon(iope);
                                      setLeafIcon(icleaf);
                                      comp.setBackgroundNonSelectionColor(panelBackgroundColor);
                                      return comp;
                                  }
                              }
        );
         

        EmptyBorder gap = new EmptyBorder(5,5,5,5);
        classesListScroller.setBorder(new CompoundBorder(gap, classesListScroller.getBorder()));
        classesList.setCellRenderer(new DefaultListCellRenderer() {
                        // Class nodes are shown by getUniqName, and false is passed for selection
                        // and focus, so no row is highlighted.
                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                            boolean cellHasFocus) {
                            Object obj = value;
                            if (obj instanceof ClassTreeNode)
                               obj = ((ClassTreeNode)obj).getUniqName();
                            Component comp = super.getListCellRendererComponent(list, obj, index, false, false);
                            comp.setBackground(panelBackgroundColor);
                            return comp;
                        }
                    }
                );
        // The model's constructor starts the first list build.
        classesList.setModel(classListDataModel = new ClassListDataModel());
        searchMaskJPanel1.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                rebuildClassesList();
            }
            public void removeUpdate(DocumentEvent e) {
                rebuildClassesList();
            }
            public void changedUpdate(DocumentEvent e) {
            }
        });

        // Network check at startup; when no upgrade is found, the tips panel shrinks to the tip
        // label.
        boolean ua = isUpgradeAvailable();
        jLabel_Upgrade.setVisible(ua);
        jLabel_Upgrade.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (!ua) {
            jPanel_tips.setPreferredSize(jLabel_tip.getPreferredSize());
        }

        buildMainMenu();
        
        
        // Priority: a URL received from another instance during startup, then the first
        // command-line argument, then the about page.
        if (initialUrl!=null) 
            navigate(initialUrl);
        else
            if (args.length>0)
                navigate(args[0]);
            else
                goAbout();
      // From here on, remote navigation requests go straight to the window instead of being
      // stored.
      initializationCompleted = true;
    }        

    boolean initializationCompleted = false;
    String initialUrl = null;
    
    /**
     * Sets up remote control. If other instances are active and an argument was given, the first
     * argument is sent through the FileRPC proxy and the process exits with status 1; otherwise
     * the handler is registered as a platform MBean under a fixed object name.
     */
    private void setupRC() {
      try {
        final String displayId = Utils.getDisplayID();
          RemoteControl rc = new RemoteControl() {
                                 public String getDisplayId() {
                                   return displayId;
                                 }
          
                                 // Before initialization ends, the URL is only stored, and the
                                 // constructor opens it later; after that it runs on the event
                                 // thread and restores an iconified window.
                                 public void navigate(final String s) {
                                     if (initializationCompleted) {
                                         Utils.invokeAndWait(new Runnable() {                                           
                                           public void run() {
                                               MainFrame.this.navigate(s);
                                               if (MainFrame.this.getState() == Frame.ICONIFIED)
                                                 MainFrame.this.setState(Frame.NORMAL);
                                           }
                                         }
                                         );
                                     } else {
                                         initialUrl = s;
                                     }
                                 }
                             };
                             
        FileRPC rpc = new FileRPC();
        RemoteControlMBean remote = (RemoteControlMBean)rpc.getProxy(RemoteControlMBean.class);
        rpc.addHandler(RemoteControlMBean.class, rc);
        if (!Utils.getActiveAppInstancesIds().isEmpty() && args.length>0) {
            remote.navigate(args[0]);
            System.exit(1);
        }        
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("jalvotra:type=RemoteControl");
        mbs.registerMBean(rc, name);                             
     } 
     catch (Throwable t) {
       t.printStackTrace();
     }   
    }        
    

    public void rebuildClassesList() {
        classListDataModel.rebuildTheList();
    }

    ClassListDataModel classListDataModel = null;
    
    /**
     * Model of the Index tab: class nodes matching the search mask, sorted by simple name, rebuilt
     * through a Refresher.
     */
    class ClassListDataModel extends AbstractListModel {
        ArrayList<ClassTreeNode> filtered = new ArrayList<ClassTreeNode>();
        
        /**
         * Depth-first walk over the whole tree. A null mask part means no limit, and the mask
         * strings are compared with the lower-cased name without being lowered here.
         */
        void walk(TheMutableTreeNode n) {            
            if (n instanceof ClassTreeNode) {
                String sname = n.toString();
                String snameLc = sname.toLowerCase();
                        
                if (
                    (tx==null  || snameLc.indexOf(tx)>=0) && 
                    (txs==null || snameLc.startsWith(txs))  &&
                    (txe==null || snameLc.endsWith(txe))  
                   ) {                
                    filtered.add((ClassTreeNode)n);
                    // Counts matches per simple name, which getUniqName uses to show full paths
                    // for duplicates.
                    Integer cnt = shortNameCounters.get(sname);
                    shortNameCounters.put(sname, cnt==null ? 1 : cnt+1);                    
                }
            }
            for (int i=0; i<n.getChildCount(); i++)
                walk((TheMutableTreeNode)n.getChildAt(i));
        }

        private String tx=null;
        private String txs=null;
        private String txe=null;
        
        /**
         * Rebuilds the list under the list's tree lock, then refreshes its UI.
         */
        private Refresher refresher = new Refresher("classlist_refresher") {
                                          protected void performRefresh() {
                                            synchronized (classesList.getTreeLock()) {
                                                _rebuildTheList();
                                            }
                                            classesList.updateUI();
                                          }
                                      };

        public void rebuildTheList() {
            refresher.refresh();
        }
        
        /**
         * Runs under the counter lock that getElementAt, getSize and getUniqName also take, so
         * they never see a half-built list.
         */
        private void _rebuildTheList() {
            synchronized(shortNameCounters) {
            filtered.clear();
            tx = searchMaskJPanel1.getContains();
            txs = searchMaskJPanel1.getStartsWith();
            txe = searchMaskJPanel1.getEndsWith();
            shortNameCounters.clear();    
            walk(rootNode);
            // Sorts by simple name; Collections.sort is stable, so equal names keep their tree
            // order.
            Collections.sort(filtered, new Comparator<ClassTreeNode>() {
                public int compare(ClassTreeNode o1, ClassTreeNode o2) {
                    return o1.toString().compareTo(o2.toString());
                }
                public boolean equals(Object obj) {
                   return false;
                }
            });

            }
        }
        
        public ClassListDataModel() {
            rebuildTheList();
        }
        public Object getElementAt(int index) {              
            synchronized(shortNameCounters) {
                return filtered.get(index);
            }
        }

        public int getSize() {
            synchronized(shortNameCounters) {
                return filtered.size();
            }
        }        
    }

    /**
     * Platform menu shortcut modifier used by the accelerators below.
     */
    static final int SCT_KeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        
    /**
     * Builds the popup shared by the tree, the list and every pane; the order of the adds is the
     * menu order. Top-level accelerators are then also bound in the main pane's input map for the
     * focused window, so shortcuts work while the popup is closed.
     */
    void buildMainMenu() {
        JMenuItem mi = jPopupMenu1.add("Copy");
        mi.setMnemonic(KeyEvent.VK_C);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, SCT_KeyMask));
        mi.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     // With no selection, Copy copies the whole page.
                                     if (jHtmlEditorPane.getSelectedText()==null)
                                         jHtmlEditorPane.selectAll();
                                     jHtmlEditorPane.copy();
                                 }                                                      
                             });

        mi = jPopupMenu1.add("Find");
        mi.setMnemonic(KeyEvent.VK_F);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, SCT_KeyMask));
        mi.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     execFindDialog();
                                 }                                                      
                             });
                             
        mi = jPopupMenu1.add("Find again");
        mi.setMnemonic(KeyEvent.VK_G);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        mi.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     execFindAgain();
                                 }                                                      
                             });
                                                
        
        miLink = new JMenu("Link");
        jPopupMenu1.add(miLink);
        miLink.setMnemonic(KeyEvent.VK_L);
        // Link, Members and Frame stay hidden until a link is hovered, member links are found or a
        // frame pane is entered.
        miLink.setVisible(false);

        miMembers = new JMenu("Members");
        jPopupMenu1.add(miMembers);
        miMembers.setMnemonic(KeyEvent.VK_M);
        miMembers.setVisible(false);
        
        miFrame = new JMenu("Frame");
        jPopupMenu1.add(miFrame);
        miFrame.setMnemonic(KeyEvent.VK_R);
        miFrame.setVisible(false);
        
        miPage = new JMenu("Page");
        jPopupMenu1.add(miPage);
        miPage.setMnemonic(KeyEvent.VK_P);

        miNavigate = new JMenu("Navigate");
        jPopupMenu1.add(miNavigate);
        miNavigate.setMnemonic(KeyEvent.VK_N);        
        
        JMenu me = new JMenu("Zoom");
        jPopupMenu1.add(me);
        me.setMnemonic(KeyEvent.VK_Z);
        // Sets font_size to 12 * z / 100, e.g. 50% gives 6 and 150% gives 18. The leading space on
        // "50%" pads it to the width of three-digit labels.
        Integer zooms[] = new Integer[] { 50, 100, 150, 200, 250, 300, 350, 400 };
        for (final Integer z: zooms) {
            String title = z.toString()+'%'; 
            if (z<100)
                title = ' '+title;
            mi = me.add(title);
            mi.addActionListener(new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         font_size = DEFAULT_FONT_SIZE * z / 100;
                                         handleAllStyles();
                                     }
                                 }); 
        }
        
        mi = jPopupMenu1.add("Options");
        mi.setMnemonic(KeyEvent.VK_O);
        mi.addActionListener(new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         new Options_Dialog(frame, true)
                                             .setVisible(true);
                                     }
                                 });        
        
        mi = jPopupMenu1.add("Quit");
        mi.setMnemonic(KeyEvent.VK_Q);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, SCT_KeyMask));
        mi.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     System.exit(1);
                                 }                                                      
                             });

        jPopupMenu1.addSeparator();

        mi = jPopupMenu1.add("Help");
        mi.setMnemonic(KeyEvent.VK_H);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        mi.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     navigate("about:help");
                                 }                                                      
                             });
                             
        mi = jPopupMenu1.add("About");
        mi.setMnemonic(KeyEvent.VK_A);
        mi.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     goAbout();
                                 }                                                      
                             });
        
        InputMap am = jHtmlEditorPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Only top-level items carry accelerators (Copy, Find, Find again, Quit, Help); each
        // binding clicks its menu item.
        for (Component c: jPopupMenu1.getComponents())
            if (c instanceof JMenuItem) {
                final JMenuItem mim = (JMenuItem)c;
                KeyStroke ac = mim.getAccelerator();
                if (ac!=null)
                    am.put(ac, new AbstractAction() {
                                   public void actionPerformed(ActionEvent e) {
                                       mim.doClick();
                                   }
                               });
            }                      
        
        // Backspace goes back in history when the Prev button is enabled.
        jHtmlEditorPane.getKeymap()
                       .addActionForKeyStroke(
                           KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), 
                           new AbstractAction() {
                                 public void actionPerformed(ActionEvent e) {
                                     if (jButtonPrev.isEnabled())
                                         jButtonPrev.doClick();
                                 }
                               });
        
    }
    
    /**
     * Probes the portal with a 2-second limit and shows the about: page when it answers, otherwise
     * the bundled about frame page; an error opens nothing.
     */
    void goAbout() {
        try {
            InputStream is = Utils.openStream(new URL("http://viewer.example/portal/"), 2000);
            if (is==null) 
                navigate("about:about_frame.html");
            else {
                is.close();
                navigate("about:");
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * Up is enabled only below level 1; the root is level 0 and top-level packages are level 1.
     */
    void changeUpButtonState() {
        TheMutableTreeNode tn = null;
        TreePath tp = jTree.getSelectionPath();
        if (tp!=null  && (tn=(TheMutableTreeNode)tp.getLastPathComponent())!=null ) 
            jButtonUp.setEnabled(tn.getLevel()>1);
        else
            jButtonUp.setEnabled(false);
    }
    
    static String TITLE = "Jalvotra -- The Viewer";
    static String TITLE_PREFIX = "Global Javadoc View -- ";
    /**
     * DOCSET labels group nodes; ASSEMBLIES is their payload marker, which findNamedChild and the
     * Up logic test for.
     */
    static String DOCSET = "#docset";
    static String ASSEMBLIES = "assemblies";

    /**
     * Display name and executable, either a name searched on PATH or an absolute path. The
     * LinkedHashMap below keeps this order for the menus.
     */
    static final String externalBrowsers[][] = new String[][] {
        { "Safari", "/Applications/Safari.app" },
        { "Firefox", "firefox"   },
        { "Mozilla", "mozilla"   },
        { "Opera", "opera"       },
        { "Konqueror", "konqueror" },
        { "Galeon", "galeon"     },
        { "Kazehakase", "kazehakase" },
        { "Epiphany", "epiphany" }, 
        { "Explorer", "explorer" },
        { "Dillo", "dillo"       },
        { "KAte", "kate"         },
        { "Bluefish", "bluefish" },
        { "Quanta+", "quanta"    },
        { "Vim", "gvim"          },
        { "Gedit", "gedit"       },
        { "KWrite", "kwrite"     },
        { "Open Office Writer", "oowriter"  },
        { "KWord", "kword"       },
        { "KGet", "kget"         },
        { "GWget", "gwget"       },
        { "WebDownload For X", "d4x" },
    };

    static Map<String,String> externalBrowser = new LinkedHashMap<String, String>();

    /**
     * Launches the browser with the URL as its single argument; errors are ignored. The first
     * table entry goes through the system "open -a" command. For one other entry a jar:file: URL
     * is rewritten, e.g. "jar:file:/a/b.jar!/x.html" becomes "zip:/a/b.jar/x.html".
     */
    static void openUrlWith(String browser, String url) {
        String path = externalBrowser.get(browser);                
        try {
            if (browser.equals("Safari"))
                Runtime.getRuntime().exec(new String[] { "open", "-a", "Safari", url });
            else {         
                if (browser.equals("Konqueror") && url.startsWith("jar:file:"))
                    url = url.replaceFirst("jar:file:", "zip:")
                             .replaceFirst(".jar!/", ".jar/")
                             .replaceFirst(".zip!/", ".zip/");

                Runtime.getRuntime().exec(new String[] { path, url });
            }
        }
        catch (Throwable t) {
        }
    }
        
    /**
     * Fills externalBrowser once per name. Absolute paths are checked directly; other names are
     * looked up in each non-empty PATH directory, and on Windows ".exe" is added and
     * Utils.getExternalAppPaths entries ending in that file name are tried. The first hit wins.
     */
    static void vfyThatBrowsersExist() {    
        String path = System.getenv("PATH");
        String paths[] = null;
        if (path!=null)
            paths = path.split(File.pathSeparator);
                 
        Vector<String> appPaths = Utils.getExternalAppPaths();
        nextBrowser:
        for (String[] decl: externalBrowsers) {
            if (!externalBrowser.containsKey(decl[0])) {
                String app = Utils.mswin ? decl[1]+".exe" : decl[1];
                if (app.charAt(0)=='/') {
                    if (new File(app).exists()) 
                        externalBrowser.put(decl[0], app);
                }
                else {
                    if (paths!=null)
                        for (String p: paths) {
                            if (p.length()>0) {
                                if (p.charAt(p.length()-1) != File.separatorChar)
                                    p = p+File.separatorChar;
                                if ( new File(p+app).exists() ) {
                                    externalBrowser.put(decl[0], p+app);
                                    continue nextBrowser;
                                }
                            }
                        }
                    if (Utils.mswin)
                        for (String appPath: appPaths)
                            if (appPath.endsWith("\\"+app) && new File(appPath).exists()) {
                                externalBrowser.put(decl[0], appPath);
                                continue nextBrowser;                                
                            }
                }
            }
        }
    }

    
    /**
     * Maps page URLs to tree nodes; node setters keep it filled, and adjustTheTree clears it.
     */
    static Hashtable<String, TheMutableTreeNode> url2node = new Hashtable<String, TheMutableTreeNode>();
        
    /**
     * Exact lookup first, then a retry with Utils.withoutRef applied to the URL; null input gives
     * null.
     */
    TheMutableTreeNode url2node(String url) {
        TheMutableTreeNode r = url==null ? null : url2node.get(url);
        if (r==null && url!=null)
            r = url2node.get(Utils.withoutRef(url));
        return r;
    }

        
    public History.Item currentPosition() {
        return history.currentPosition();
    }
    
    /**
     * Builds the layout: a split pane with Tree, Index and Bookmarks tabs on the left and the
     * browser scroll pane on the right, plus a toolbar of icon buttons and the URL box on top. The
     * one popup menu is attached to every view.
     */
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jSplitPane1 = new JSplitPane();
        jTabbedPane1 = new JTabbedPane();
        treeScrollPane = new JScrollPane();
        jTree = new JTree(rootNode);
        jPanel2 = new JPanel();
        searchMaskJPanel1 = new SearchMaskJPanel();
        classesListScroller = new JScrollPane();
        classesList = new JList();
        jPanel_Bookmarks1 = new JPanel_Bookmarks();
        jScrollBrowserPane = new JScrollPane();
        jHtmlEditorPane = new JEditorPane();
        jPanel3 = new JPanel();
        jPanel_tips = new JPanel();
        jLabel_Upgrade = new JLabel();
        jLabel_tip = new JLabel();
        jPanel_tools = new JPanel();
        jButtonPrev = new JButton();
        jButtonNext = new JButton();
        jButtonUp = new JButton();
        jButtonStop = new JButton();
        jButtonReload = new JButton();
        jButtonHome = new JButton();
        jButtonJPackage = new JButton();
        jButton_ZoomIn = new JButton();
        jButton_ZoomOut = new JButton();
        jButton_Docsets = new JButton();
        jButton__capture = new JButton();
        jButton_clearUrl = new JButton();
        jComboBox__url = new JComboBox();

        // The main pane is the popup's invoker.
        jPopupMenu1.setInvoker(jHtmlEditorPane);
        jPopupMenu1.setLabel("");

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jSplitPane1.setDividerSize(6);
        jSplitPane1.setMinimumSize(new java.awt.Dimension(750, 550));

        jTabbedPane1.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPane1.setFocusable(false);

        jTree.setBackground(new java.awt.Color(238, 238, 238));
        jTree.setComponentPopupMenu(jPopupMenu1);
        jTree.setLargeModel(true);
        jTree.setOpaque(false);
        jTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                jTreeValueChanged(evt);
            }
        });
        jTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                jTreeMouseEntered(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTreeMousePressed(evt);
            }
        });

        treeScrollPane.setViewportView(jTree);

        jTabbedPane1.addTab("Tree", treeScrollPane);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel2.setComponentPopupMenu(jPopupMenu1);
        jPanel2.add(searchMaskJPanel1, java.awt.BorderLayout.NORTH);

        classesListScroller.setComponentPopupMenu(jPopupMenu1);

        classesList.setBackground(new java.awt.Color(238, 238, 238));
        classesList.setComponentPopupMenu(jPopupMenu1);
        classesList.setFont(new java.awt.Font("Dialog", 0, 12));
        classesList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        classesList.setOpaque(false);
        classesList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                classesListValueChanged(evt);
            }
        });
        classesList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                classesListMouseEntered(evt);
            }
        });

        classesListScroller.setViewportView(classesList);

        jPanel2.add(classesListScroller, java.awt.BorderLayout.CENTER);

        jTabbedPane1.addTab("Index", jPanel2);

        jTabbedPane1.addTab("Bookmarks", jPanel_Bookmarks1);

        // The Tree tab is shown first.
        jTabbedPane1.setSelectedComponent(treeScrollPane);

        jSplitPane1.setLeftComponent(jTabbedPane1);

        jHtmlEditorPane.setComponentPopupMenu(jPopupMenu1);
        jHtmlEditorPane.setEditable(false);
        jHtmlEditorPane.setDragEnabled(true);
        jHtmlEditorPane.setMinimumSize(new java.awt.Dimension(100, 100));
        jHtmlEditorPane.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
            public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
                jHtmlEditorPaneHyperlinkUpdate(evt);
            }
        });
        jHtmlEditorPane.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jHtmlEditorPanePropertyChange(evt);
            }
        });
        jScrollBrowserPane.setViewportView(jHtmlEditorPane);

        jSplitPane1.setRightComponent(jScrollBrowserPane);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel3.setMinimumSize(new java.awt.Dimension(293, 20));
        jPanel3.setPreferredSize(new java.awt.Dimension(293, 20));
        jPanel_tips.setLayout(new java.awt.BorderLayout());

        jPanel_tips.setMinimumSize(new java.awt.Dimension(0, 20));
        jPanel_tips.setPreferredSize(new java.awt.Dimension(260, 20));
        jLabel_Upgrade.setFont(new java.awt.Font("Dialog", 1, 10));
        jLabel_Upgrade.setForeground(new java.awt.Color(0, 204, 51));
        jLabel_Upgrade.setText(" upgrade is available");
        jLabel_Upgrade.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel_UpgradeMouseClicked(evt);
            }
        });

        jPanel_tips.add(jLabel_Upgrade, java.awt.BorderLayout.WEST);

        jLabel_tip.setFont(new java.awt.Font("Dialog", 0, 10));
        jLabel_tip.setText(" tip: use the contextual menu");
        jLabel_tip.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 3));
        jLabel_tip.setMinimumSize(new java.awt.Dimension(0, 13));
        jPanel_tips.add(jLabel_tip, java.awt.BorderLayout.EAST);

        jPanel3.add(jPanel_tips, java.awt.BorderLayout.EAST);

        // Left-aligned flow; jPanel_toolsComponentResized stretches the URL box over the remaining
        // width.
        jPanel_tools.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 1));

        jPanel_tools.setMinimumSize(new java.awt.Dimension(10, 20));
        jPanel_tools.setPreferredSize(new java.awt.Dimension(10, 20));
        jPanel_tools.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jPanel_toolsComponentResized(evt);
            }
        });

        jButtonPrev.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/helpviewer_back.png")));
        jButtonPrev.setBorder(null);
        jButtonPrev.setBorderPainted(false);
        jButtonPrev.setContentAreaFilled(false);
        // Prev, Next, Up, Stop, Home, JPackage and capture start disabled; history and page events
        // enable them.
        jButtonPrev.setEnabled(false);
        jButtonPrev.setFocusPainted(false);
        jButtonPrev.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonPrev.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPrevActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonPrev);

        jButtonNext.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/helpviewer_forward.png")));
        jButtonNext.setBorder(null);
        jButtonNext.setBorderPainted(false);
        jButtonNext.setContentAreaFilled(false);
        jButtonNext.setEnabled(false);
        jButtonNext.setFocusPainted(false);
        jButtonNext.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNextActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonNext);

        jButtonUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/up.png")));
        jButtonUp.setBorder(null);
        jButtonUp.setBorderPainted(false);
        jButtonUp.setContentAreaFilled(false);
        jButtonUp.setEnabled(false);
        jButtonUp.setFocusPainted(false);
        jButtonUp.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUpActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonUp);

        jButtonStop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/globe.gif")));
        jButtonStop.setBorder(null);
        jButtonStop.setBorderPainted(false);
        jButtonStop.setContentAreaFilled(false);
        jButtonStop.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/unvisible_arrow.png")));
        jButtonStop.setEnabled(false);
        jButtonStop.setFocusPainted(false);
        jButtonStop.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonStopActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonStop);

        jButtonReload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/reload.png")));
        jButtonReload.setBorder(null);
        jButtonReload.setBorderPainted(false);
        jButtonReload.setContentAreaFilled(false);
        jButtonReload.setFocusPainted(false);
        jButtonReload.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonReload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonReloadActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonReload);

        jButtonHome.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/home.png")));
        jButtonHome.setBorder(null);
        jButtonHome.setBorderPainted(false);
        jButtonHome.setContentAreaFilled(false);
        jButtonHome.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/globeDisabled.gif")));
        jButtonHome.setEnabled(false);
        jButtonHome.setFocusPainted(false);
        jButtonHome.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonHome.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHomeActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonHome);

        jButtonJPackage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/jpackage.png")));
        jButtonJPackage.setBorder(null);
        jButtonJPackage.setBorderPainted(false);
        jButtonJPackage.setContentAreaFilled(false);
        jButtonJPackage.setEnabled(false);
        jButtonJPackage.setFocusPainted(false);
        jButtonJPackage.setPreferredSize(new java.awt.Dimension(20, 14));
        jButtonJPackage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonJPackageActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButtonJPackage);

        jButton_ZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/zoom_in.png")));
        jButton_ZoomIn.setBorder(null);
        jButton_ZoomIn.setBorderPainted(false);
        jButton_ZoomIn.setContentAreaFilled(false);
        jButton_ZoomIn.setFocusPainted(false);
        jButton_ZoomIn.setPreferredSize(new java.awt.Dimension(20, 14));
        jButton_ZoomIn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_ZoomInActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButton_ZoomIn);

        jButton_ZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/zoom_out.png")));
        jButton_ZoomOut.setBorder(null);
        jButton_ZoomOut.setBorderPainted(false);
        jButton_ZoomOut.setContentAreaFilled(false);
        jButton_ZoomOut.setFocusPainted(false);
        jButton_ZoomOut.setPreferredSize(new java.awt.Dimension(20, 14));
        jButton_ZoomOut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_ZoomOutActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButton_ZoomOut);

        jButton_Docsets.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/books.gif")));
        jButton_Docsets.setToolTipText("Edit The Javadoc Set List");
        jButton_Docsets.setBorder(null);
        jButton_Docsets.setBorderPainted(false);
        jButton_Docsets.setContentAreaFilled(false);
        jButton_Docsets.setFocusPainted(false);
        jButton_Docsets.setPreferredSize(new java.awt.Dimension(20, 14));
        jButton_Docsets.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_DocsetsActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButton_Docsets);

        jButton__capture.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/plus.gif")));
        jButton__capture.setToolTipText("");
        jButton__capture.setBorder(null);
        jButton__capture.setBorderPainted(false);
        jButton__capture.setContentAreaFilled(false);
        jButton__capture.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/unvisible_arrow.png")));
        jButton__capture.setEnabled(false);
        jButton__capture.setFocusPainted(false);
        jButton__capture.setPreferredSize(new java.awt.Dimension(20, 14));
        jButton__capture.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton__captureActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButton__capture);

        jButton_clearUrl.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jalvotra/res/blackcross.png")));
        jButton_clearUrl.setToolTipText("");
        jButton_clearUrl.setBorder(null);
        jButton_clearUrl.setBorderPainted(false);
        jButton_clearUrl.setContentAreaFilled(false);
        jButton_clearUrl.setFocusPainted(false);
        jButton_clearUrl.setPreferredSize(new java.awt.Dimension(20, 14));
        jButton_clearUrl.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_clearUrlActionPerformed(evt);
            }
        });

        jPanel_tools.add(jButton_clearUrl);

        jComboBox__url.setEditable(true);
        jComboBox__url.setFont(new java.awt.Font("Dialog", 0, 12));
        jComboBox__url.setMaximumRowCount(30);
        jComboBox__url.setMinimumSize(new java.awt.Dimension(68, 15));
        jComboBox__url.setPreferredSize(new java.awt.Dimension(68, 15));
        jComboBox__url.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox__urlActionPerformed(evt);
            }
        });

        jPanel_tools.add(jComboBox__url);

        jPanel3.add(jPanel_tools, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel3, java.awt.BorderLayout.NORTH);

        pack();
    }

    /**
     * Hovering gives focus to the view under the mouse.
     */
    private void classesListMouseEntered(java.awt.event.MouseEvent evt){
        classesListScroller.grabFocus();
    }

    private void jTreeMouseEntered(java.awt.event.MouseEvent evt){
        treeScrollPane.grabFocus();
    }

    /**
     * Offers the page's directory as a new docset: the search part is dropped and everything after
     * the last slash is cut, so ".../api/index.html?x" gives ".../api/". If the editor accepts it,
     * other platform-API docsets are disabled when the new one is one, so a single one stays
     * active; then the docset is added, the tree rebuilt in the background and the configuration
     * saved.
     */
    private void jButton__captureActionPerformed(java.awt.event.ActionEvent evt){
        Assembly a = new Assembly();
        String u=Utils.withoutSearch(jHtmlEditorPane.getPage().toString());
        u = u.substring(0, u.lastIndexOf('/')+1);        
        a.setBaseUrl(u);
        if (DocsetListEditorPanel.TheDocsetEditor.doEditing(MainFrame.frame, a)) {
            jButton__capture.setEnabled(false);
            if (a.isJ2se_docset())
                for (Assembly x: assemblies)
                    if (x.isJ2se_docset())
                        x.setEnabled(false);
            assemblies.add(a);
            adjustTheTree();
            syncTheConfigurationWithTheTree();
            saveConfig(configuration);
        }
    }

    private void jButton_clearUrlActionPerformed(java.awt.event.ActionEvent evt){
        jComboBox__url.setSelectedItem("");
    }

    /**
     * Largest x seen for the URL box, which is where it starts after the buttons.
     */
    int initial_ComboBox__url_pos = 0;
    
    /**
     * Stretches the URL box to the panel's right edge but not below its minimum width; with a
     * panel 900 wide and the box at x 260, it becomes 640 wide.
     */
    private void jPanel_toolsComponentResized(java.awt.event.ComponentEvent evt){
        Dimension psz = jPanel_tools.getSize();
        Rectangle r = jComboBox__url.getBounds();
        if (r.x>initial_ComboBox__url_pos)
            initial_ComboBox__url_pos = r.x;
        int right = initial_ComboBox__url_pos+r.width;
        int minwidth = jComboBox__url.getMinimumSize().width;
        if (right != psz.width) {
          r.width = psz.width-initial_ComboBox__url_pos;
          if (r.width<minwidth)
              r.width = minwidth;
          jComboBox__url.setPreferredSize(r.getSize());
          jComboBox__url.setBounds(r);
          jComboBox__url.updateUI();
        }
    }

    private void jComboBox__urlActionPerformed(java.awt.event.ActionEvent evt){
        Object sel = jComboBox__url.getSelectedItem();
        if (sel instanceof History.Item)
            ((History.Item)sel).navigate();
        else {
            String s = sel.toString().trim();
            if (s.length()>0) {
                if (!(s.indexOf(":/")>=0 || s.startsWith("about:")))
                    if (s.indexOf('.')>0 && 
                        s.indexOf(' ')<0 &&
                        Character.isLetter(s.charAt(s.length()-1)) ) 
                        s = "http://"+s;
                    else
                        try {
                            s = "http://search.msn.com/results.aspx?q=\""+URLEncoder.encode(s, "Utf8")+"\"&FORM=QBRE";
                        } catch (Throwable t) {
                        }
                navigate(s);
            }
        }
    }

    /**
     * On confirmation it launches javaws from Utils.java_home with the app's JNLP and exits with
     * status 0.
     */
    private void jLabel_UpgradeMouseClicked(java.awt.event.MouseEvent evt){
        if (JOptionPane.showConfirmDialog(this, "Do You Want to Upgrade The Viewer Now?", "Upgrade", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)  
            try {
                Runtime.getRuntime().exec(new String[]{ Utils.java_home+"/bin/javaws", "http://viewer.example/jalvotra.jnlp" });
                System.exit(0);
            }
            catch (Throwable t) {                
            }
    }

    private void jButton_DocsetsActionPerformed(java.awt.event.ActionEvent evt){
        DocsetListEditorPanel.invokeTheDialog();
    }

    private void jButtonReloadActionPerformed(java.awt.event.ActionEvent evt){
        history.reload();
    }

    /**
     * Each press lowers the size by 4 while it is above MIN_FONT_SIZE, and then restyles all
     * panes.
     */
    private void jButton_ZoomOutActionPerformed(java.awt.event.ActionEvent evt){
        if (font_size>MIN_FONT_SIZE) {
            font_size -= 4;
            handleAllStyles();
        }
    }

    /**
     * Raises the size by 4 with no upper limit.
     */
    private void jButton_ZoomInActionPerformed(java.awt.event.ActionEvent evt){
        font_size += 4;
        handleAllStyles();
    }

    /**
     * Switches to the Tree tab and clears the list selection, so the same entry can be chosen
     * again, then opens the rewritten URL; the tree selection follows the page change.
     */
    private void classesListValueChanged(javax.swing.event.ListSelectionEvent evt){
        int idx = classesList.getSelectedIndex();
        if (idx < 0)
            return;
        Object selected = classesList.getModel().getElementAt(idx);
        jTabbedPane1.setSelectedComponent(treeScrollPane);
        classesList.clearSelection();
        navigate(rewrite(((TheMutableTreeNode)selected).getUrl()));
    }

    /**
     * Set before opening a package page; the next page change clears it and moves to the "RPM
     * Information for" text.
     */
    boolean jPackageRequest = false;

    private void jButtonJPackageActionPerformed(java.awt.event.ActionEvent evt){
        TreePath tp = jTree.getSelectionPath();
        if (tp!=null)
            try {
                TheMutableTreeNode tn = (TheMutableTreeNode)tp.getLastPathComponent();
                URL home = tn.jPackageHome();
                
                if (home!=null) {
                    jPackageRequest = true;
                    navigate(home);
                }
            }
            catch (Throwable t) {
                
            }
    }

    /**
     * Clicking the node that is already selected fires no selection event, so this opens its URL
     * again when the main pane shows another page.
     */
    private void jTreeMousePressed(java.awt.event.MouseEvent evt){
        if (evt.getButton()==MouseEvent.BUTTON1 && jTree.getRowForLocation(evt.getX(), evt.getY())!=-1) {
            TreePath selPath = jTree.getPathForLocation(evt.getX(), evt.getY());
            if (selPath.equals(jTree.getSelectionPath())) {
                Object selected = selPath.getLastPathComponent();
                boolean noUrl = true;
                String u = null;
                if (selected!=null && selected instanceof TheMutableTreeNode) {
                    TheMutableTreeNode n = (TheMutableTreeNode)selected;                
                    try {
                        u = n.getUrl();
                        if (u!=null && u.equals(getPage(jHtmlEditorPane)))
                            noUrl = false;
                    } catch (Throwable t) {
                        System.err.println(t);
                    }
                }
                if (noUrl && u!=null) {
                    navigate(u);
                    changeUpButtonState();
                }                
            }
        }
    }

    /**
     * Opens the selected node's URL unless the current page already maps to this node, which is
     * the case when syncTreeSelection made the selection. Nodes without a URL show the empty page.
     */
    private void jTreeValueChanged(javax.swing.event.TreeSelectionEvent evt){
        oldPath = evt.getOldLeadSelectionPath();
        if (evt.getNewLeadSelectionPath() == null) {
            return;
        }
        Object selected = evt.getPath().getLastPathComponent();
        boolean noUrl = true;
        if (selected!=null && selected instanceof TheMutableTreeNode) {
            TheMutableTreeNode n = (TheMutableTreeNode)selected;                
            try {
                String u = n.getUrl();
                if (u!=null) {
                    if (url2node(getPage(history.currentPane()))!=n)
                        navigate(u);
                    noUrl = false;
                }
            } catch (Throwable t) {
                System.err.println(t);
            }
        }
        if (noUrl)
            navigate(emptyUrl);
        changeUpButtonState();
    }

    /**
     * Opens the selected node's home page, when one is known.
     */
    private void jButtonHomeActionPerformed(java.awt.event.ActionEvent evt){
        TreePath tp = jTree.getSelectionPath();
        if (tp!=null) {
            TheMutableTreeNode tn = (TheMutableTreeNode)tp.getLastPathComponent();
            URL home = tn.getHome();
            if (home!=null)
                navigate(home);
        }
    }

    /**
     * Returns the pane where the last load began to the page it showed before, as recorded when
     * the document was swapped; the main pane is used if that pane is gone.
     */
    private void jButtonStopActionPerformed(java.awt.event.ActionEvent evt){
        if (prevUrl!=null) {
            JEditorPane ed = jHtmlEditorPane;
            if (prevUrlPane!=null) {
                JEditorPane e = prevUrlPane.get();
                if (e!=null)
                    ed = e;
            }
            navigate(prevUrl, ed);
            jButtonStop.setEnabled(false);
            jButtonReload.setEnabled(true);
        }
    }

    /**
     * Collapses the selection and moves it up. From a group node, the node two levels up is
     * selected (only when the group is deeper than level 2). From a child inside a group, the
     * selection skips past the grouped class to its package. Otherwise the parent is selected.
     */
    private void jButtonUpActionPerformed(java.awt.event.ActionEvent evt){
        TheMutableTreeNode tn = null;
        TreePath tp = jTree.getSelectionPath();
        TreePath tp1 = null;
        TreePath tp2 = null;
        if (tp!=null && (tn=(TheMutableTreeNode)tp.getLastPathComponent())!=null &&
            tn.getLevel()>1 ) {
            jTree.collapsePath(tp);            
            tp = tp.getParentPath();
            jTree.collapsePath(tp);
            if (ASSEMBLIES.equals(tn.getUserObject())) {
                tp1 = tp.getParentPath();
                if (tn.getLevel()>2)
                  jTree.setSelectionPath(tp1);
                jTree.collapsePath(tp1);
            }
            else
                if (ASSEMBLIES.equals(tn.getParentUserObject())) {
                    tp1 = tp.getParentPath();
                    tp2 = tp1.getParentPath();
                    jTree.setSelectionPath(tp2);
                    jTree.collapsePath(tp1);
                    jTree.collapsePath(tp2);
                }
                else
                    jTree.setSelectionPath(tp);
        }
    }

    private void jButtonNextActionPerformed(java.awt.event.ActionEvent evt){
        history.forward();
    }

    private void jButtonPrevActionPerformed(java.awt.event.ActionEvent evt){
        history.back();        
    }

    JScrollBar viewer_hs=null;
    JScrollBar viewer_vs=null;
    
    /**
     * Accepts both the single-slash and the triple-slash file URL forms of /usr/share/javadoc.
     */
    public static boolean isJpackageSetUrl(String u) {
        if (u!=null)
            return u.startsWith("file:/usr/share/javadoc/") ||
                   u.startsWith("file:///usr/share/javadoc/");
        return false;
    }
    
    /**
     * file:, jar:file:, res: and about: count as local.
     */
    public static boolean isLocalUrl(String u) {
        if (u!=null)
            return u.startsWith("file:") || u.startsWith("jar:file:") || u.startsWith("res:") || u.startsWith("about:");
        return false;
    }
    
    /**
     * Trims the text first; null gives null.
     */
    public static URL mkUrl(String s) throws MalformedURLException {
        return s==null ? null : new URL(s.trim());
    }
    
    /**
     * Returns its argument unchanged; navigate passes every URL through it, and the page handler
     * uses removeUrlWrapping on the way back.
     */
    public static URL wrapTheUrl(URL u) {
        return u;
    }

    public static URL removeUrlWrapping(URL u) {
        return u;
    }

    public String getPage(JEditorPane jHtmlEditorPane) {
        URL page = jHtmlEditorPane.getPage();
        return page==null ? null : page.toString();
    }
    
    /**
     * All navigate variants save the current history item's scroll position, clear requestedUrl,
     * remember the target pane so the frame listener forwards its events, and then call setPage.
     * Errors are printed and leave the state as it was.
     */
    void navigate(URL u, JEditorPane jHtmlEditorPane) {
        try {
            history.saveThePosition();
            requestedUrl = null;
            requestedUrlPane = new WeakReference<JEditorPane>(jHtmlEditorPane);  
            
            jHtmlEditorPane.setPage(wrapTheUrl(u));
        }
        catch (Throwable t) {
            System.err.println(t);
        }
    }

    void navigate(URL u) {
        try {
            history.saveThePosition();
            requestedUrl = null;
            requestedUrlPane = new WeakReference<JEditorPane>(jHtmlEditorPane);  
            
            jHtmlEditorPane.setPage(wrapTheUrl(u));
        }
        catch (Throwable t) {
            System.err.println(t);
        }
    }
    
    void navigate(String s) {
        try {
            history.saveThePosition();
            requestedUrl = null;
            requestedUrlPane = new WeakReference<JEditorPane>(jHtmlEditorPane);  
            jHtmlEditorPane.setPage(mkUrl(s));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    void navigate(String s, JEditorPane jHtmlEditorPane) {
        try {
            history.saveThePosition();
            requestedUrl = null;
            requestedUrlPane = new WeakReference<JEditorPane>(jHtmlEditorPane);  
            jHtmlEditorPane.setPage(mkUrl(s));
        }
        catch (Throwable t) {
            System.err.println(t);
        }
    }
    
    /**
     * Page shown before the pending load and the pane it was in; the Stop button returns there.
     */
    URL prevUrl = null;
    WeakReference<JEditorPane> prevUrlPane = null;      
    
    /**
     * The pane targeted by the last navigate and the URL of the last frame link activated;
     * FramePropertyChangeListener forwards only matching events.
     */
    WeakReference<JEditorPane> requestedUrlPane = null;       
    String requestedUrl = null;
    
    static final int DEFAULT_FONT_SIZE=12;
    static final int MIN_FONT_SIZE=6;
    
    /**
     * Central page handler for the main pane and forwarded frame panes. A document swap whose new
     * document has a stream description means a load began: the old URL is kept for Stop, Stop is
     * enabled and Reload disabled. A page change updates title, history, menus, buttons and tree
     * selection.
     */
    private void jHtmlEditorPanePropertyChange(java.beans.PropertyChangeEvent evt){
        JEditorPane src = (JEditorPane)evt.getSource();

        if ("document".equals(evt.getPropertyName()) && evt.getNewValue()!=null) { 
            Document olddoc = (Document)evt.getOldValue();
            URL u = removeUrlWrapping((URL)olddoc.getProperty(Document.StreamDescriptionProperty));
            Document newdoc = (Document)evt.getNewValue();

            if (newdoc.getProperty(Document.StreamDescriptionProperty)!=null) {
                prevUrl = u;
                prevUrlPane = new WeakReference<JEditorPane>(src);
                jButtonStop.setEnabled(true);
                jButtonReload.setEnabled(false);
            }
        }

        if ("page".equals(evt.getPropertyName())) {
            URL u = (URL)evt.getNewValue();
            // Pages not in the tree take their title from the document; tree pages use the node's
            // title and enable Home and JPackage when the node has them.
            TheMutableTreeNode tn = u==null ? null : url2node(u.toString());
            if (tn==null) {
                jButtonHome.setEnabled(false);
                jButtonJPackage.setEnabled(false);
                Document doc = src.getDocument();
                String title = (String)doc.getProperty(Document.TitleProperty);
                this.setTitle(TITLE_PREFIX+(title==null ? "" : title));
                history.add(u, title, src);
                processTheFrames();
            }
            else {
                boolean homeIsEnabled = tn.hasHome();
                boolean jpIsEnabled = tn.jPackageHome()!=null;
                jButtonHome.setEnabled(homeIsEnabled);
                if (homeIsEnabled)
                    jButtonHome.setToolTipText(tn.getVersionedName()+" -- none API help pages");
                jButtonJPackage.setEnabled(jpIsEnabled);
                if (jpIsEnabled)
                    jButtonJPackage.setToolTipText(tn.getVersionedName()+" -- JPackage info");
                this.setTitle(TITLE_PREFIX+tn.getTitle());
                history.add(u, tn.getTitle(), src);
                processTheFrames();
                syncTreeSelection(src);
            }
            if (src==jHtmlEditorPane) {                
                // The capture button reflects only the main pane's page.
                boolean f = detectADocset();
                jButton__capture.setEnabled(f);
                jButton__capture.setToolTipText(f ? "Capture This Docset" : null);
            }
            
            handleMembers(src);
        
            if (jPackageRequest) {
                jPackageRequest = false;
                findThenMove("RPM Information for");
            }

            jButtonStop.setEnabled(false);
            jButtonReload.setEnabled(true);
           
        }            
    }

    /**
     * Selects and reveals the node for the pane's page when it is not already selected.
     * jTreeValueChanged then finds that the current page already maps to this node and does not
     * navigate again.
     */
    void syncTreeSelection(JEditorPane ed) {
        String u = getPage(ed);
        if (u!=null) {
            TheMutableTreeNode tn = url2node(u);
            if (tn!=null) {
                TreePath selpath = jTree.getSelectionPath();
                TheMutableTreeNode sel = selpath==null ? null : (TheMutableTreeNode)selpath.getLastPathComponent();
                if (tn!=sel) {
                    TreePath tp = new TreePath(tn.getPath()); 
                    jTree.setSelectionPath(tp);
                    jTree.scrollPathToVisible(tp);
                }
            }
        }                    
    }
    
    /**
     * Current zoom as a font size in points; 12 is 100%.
     */
    int font_size = DEFAULT_FONT_SIZE;
    /**
     * Document property keys for the map of original style sizes and a per-document font size.
     */
    static final String ORIG_STYLE_SHEET_COPY = "orig-style-sheet-copy";
    static final String JALVOTRA_FONT_SIZE = "JALVOTRA_FONT_SIZE";
    
    /**
     * Calls AbstractDocument's protected writeLock and writeUnlock through reflection; writeLock
     * returns false when the call fails. The methods are looked up once, and a failed lookup is
     * tried again on the next call.
     */
    static class DocEx {
        private static Method dhWriteLock = null;
        private static Method dhWriteUnlock = null;

        private static void init() {
           if (dhWriteLock==null)
              try {
                  dhWriteLock = AbstractDocument.class.getDeclaredMethod("writeLock");
                  dhWriteUnlock = AbstractDocument.class.getDeclaredMethod("writeUnlock");
                  dhWriteLock.setAccessible(true);
                  dhWriteUnlock.setAccessible(true);
              }
              catch (Throwable t) {
                  t.printStackTrace();
              }
        }
        
        static boolean writeLock(AbstractDocument doc) {
            try {
                init();
                dhWriteLock.invoke(doc);
                return true;
            }
            catch (InvocationTargetException t) {
                t.getTargetException().printStackTrace();
            }
                        catch (Throwable t) {
                        t.printStackTrace();
                        }
                        return false;
        }
        
        static void writeUnlock(AbstractDocument doc) {
            try {
               init();
               dhWriteUnlock.invoke(doc); 
            } 
            catch (Throwable t) {
               t.printStackTrace();
            }                        
        }
    }
    
    /**
     * Restyles the main pane and, recursively, its frames.
     */
    void handleAllStyles() {
        handleAllStyles(true);        
    }

    void handleAllStyles(boolean recursive) {
        handleAllStyles(jHtmlEditorPane, recursive);        
    }    

    /**
     * Runs the style pass later on the event thread.
     */
    void handleAllStylesLater(final JEditorPane ed, final boolean recursive) {  
        Utils.invokeLater(new Runnable() {
               public void run() {
                  handleAllStyles(ed, recursive); 
               }
           });
    }
    
    void handleAllStyles(JEditorPane ed, boolean recursive) {
        handleAllStyles(ed, recursive, true);
    }
    
    /**
     * For each named style the original size is recorded on first sight; the new size is original
     * * font_size / 12, so at 18 points a 12 becomes 18 and h1's 34 becomes 51. Styles already at
     * their target size are skipped, and when recursive is set each frame pane is restyled too.
     */
    void handleAllStyles(JEditorPane ed, boolean recursive, boolean doScale) {
      // Zoom out stays enabled only above MIN_FONT_SIZE.
      jButton_ZoomOut.setEnabled(font_size>MIN_FONT_SIZE);
      int delta = font_size - DEFAULT_FONT_SIZE;
      Document doc = ed.getDocument();
      if (doc!=null && doc instanceof HTMLDocument) {
          synchronized(ed.getTreeLock()) {                
          
          HTMLDocument hdoc = (HTMLDocument)doc;          
          Integer doc_font_size = (Integer)hdoc.getProperty(JALVOTRA_FONT_SIZE);
                    
          boolean styleChanged = false;                
          // original font sizes of the document's styles, so that zooming always scales from them
          Map origSS = (Map)hdoc.getProperty(ORIG_STYLE_SHEET_COPY);
          if (origSS==null) {
              origSS = Collections.synchronizedMap(new WeakHashMap<String, Integer>());
              hdoc.putProperty(ORIG_STYLE_SHEET_COPY, origSS);
          }
          Enumeration rules = hdoc.getStyleNames();
          while (rules.hasMoreElements())  {
              String name = (String)rules.nextElement();
              Style rule = hdoc.getStyle(name);
              Integer origFS = (Integer)origSS.get(name);
              if (origFS==null) {
                  // StyleConstants.getFontSize returns 12 for a style without a size, so such
                  // styles scale from 12.
                  origFS = StyleConstants.getFontSize(rule);
                  origSS.put(name, origFS);
              }
              if (origFS!=null) {
                   int fs = origFS*font_size / DEFAULT_FONT_SIZE;
                   if (fs==StyleConstants.getFontSize(rule))
                       continue;                      

                  styleChanged = true;
                  StyleConstants.setFontSize(rule, fs);
              }
          }           

          if (recursive) 
              processTheFrames_walker(ed, 
                              new Visitor<JEditorPane>() {
                                     public void visit(JEditorPane ep) {
                                         handleAllStyles(ep, true);
                                     }                
                              });
          if (ed==jHtmlEditorPane) {
              // the views are rebuilt only for new font sizes: a rebuild races a page still loading
              if (styleChanged) {
                  // Removing and reinstalling the UI throws away the views, so layout is computed
                  // again from the changed sizes.
                  ed.setUI(null);
                  ed.setUI((TextUI)BasicEditorPaneUI.createUI(ed));
              }
              // The main pane also gives any new frame panes the shared popup.
              processTheFrames();
          }
          }
          
          

      }
  }

    /**
     * Depth-first walk over components. A scroll pane whose view is an editor pane is visited and
     * not entered, so each frame level is handled by its own visit.
     */
    void processTheFrames_walker(Container cont, Visitor vis) {
        if (cont instanceof JScrollPane) {
            Component com = ((JScrollPane)cont).getViewport().getView();
            if (com instanceof JEditorPane) {
                JEditorPane ep = (JEditorPane)com;                                
                vis.visit(ep);
                return;
            }
        }
        
        Component comps[] = cont.getComponents();
        if (comps!=null)
            for (Component comp: comps) {
                if (comp instanceof Container) {
                    processTheFrames_walker((Container)comp, vis);
                }
            }        
    }    

    /**
     * Gives every frame pane inside the main page the shared popup menu.
     */
    void processTheFrames() {
        Document doc = jHtmlEditorPane.getDocument();
        if (doc instanceof HTMLDocument) { 
           synchronized(jHtmlEditorPane.getTreeLock()) {
                processTheFrames_walker(jHtmlEditorPane,
                  new Visitor<JEditorPane>() {
                      public void visit(JEditorPane ep) {
                             ep.setComponentPopupMenu(jPopupMenu1);
                      }                
                  });
           }
        }
    }
        
    /**
     * Rebuilds the menu: a disabled line with the URL, a separator, Copy URL, "open in the top
     * frame" for links outside the top frame, and one "open with" entry per browser found, except
     * for about: URLs.
     */
    void configureLinkMenu(JMenu miLink, final String u, boolean topframe) {
            miLink.removeAll();
            JMenuItem mi = miLink.add(u);
            mi.setEnabled(false);
            miLink.addSeparator();
            mi = miLink.add("Copy URL");
            mi.setMnemonic(KeyEvent.VK_R);
            mi.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {                                                            
                                             StringSelection ss = new StringSelection(u);
                                             clipboard.setContents(ss, ss);
                                         }                                    
                                     });
             if (!topframe) {
                 mi = miLink.add("open in the top frame");
                 mi.addActionListener(new ActionListener() {
                                          public void actionPerformed(ActionEvent e) {                                                            
                                              navigate(u);
                                          }                                    
                                      });
                 mi.setMnemonic(KeyEvent.VK_F);
             }
             if (!externalBrowser.isEmpty() && !u.startsWith("about:"))
                 for (final String browser: externalBrowser.keySet()) {
                     mi = miLink.add("open with "+browser);
                     mi.addActionListener(new ActionListener() {
                                          public void actionPerformed(ActionEvent e) {
                                              openUrlWith(browser, u);
                                          }                                    
                                      });
                 }
    }

    /**
     * Adds one menu item per member link, labelled by its fragment, with "()" shown as "( )". A
     * link starting with '#' scrolls, a link containing ':' opens rewritten, and a relative link
     * is resolved against the page's directory. If that gives the current path the page only
     * scrolls. Example: on "/api/java/util/List.html" the link "../lang/Object.html#hashCode()"
     * resolves to "/api/java/lang/Object.html" and opens with "#hashCode()".
     */
    void configureMembersMenuItem(JMenu miMembers, final JEditorPane ed, final String href) {
        int i = href.lastIndexOf('#');
        String ref = href.substring(i+1);
        String label = ref.endsWith("()") 
                           ? ref.substring(0, ref.length()-2)+"( )" : ref; 
        miMembers.add(label).addActionListener(
                                new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         int i = href.lastIndexOf('#');
                                         String ref = href.substring(i+1);
                                         if (i==0)
                                            ed.scrollToReference(ref);
                                         else
                                             if (href.indexOf(':')>=0)
                                               navigate(rewrite(href), ed);
                                             else                                    
                                                try {
                                                    URL u = ed.getPage();
                                                    String base = u.getPath();
                                                    String pfx = href.substring(0, i);
                                                    String bs = base.substring(0, base.lastIndexOf('/')+1);
                                                    // A scheme inside the path (as in jar URLs) is cut
                                                    // off before resolving and put back afterwards.
                                                    int j = bs.indexOf(':');
                                                    boolean jar = j>=0;
                                                    String proto=null;
                                                    if (jar){                                                            
                                                       proto = bs.substring(0, j+1); 
                                                       bs = bs.substring(j+1);
                                                    }
                                                    String newpath = pfx.charAt(0)=='/' ? pfx : URI.create(bs).resolve(pfx).toString();
                                                    if (jar)
                                                       newpath = proto+newpath;
                                                    if (newpath.equals(base))
                                                       ed.scrollToReference(ref);
                                                    else   
                                                       navigate(rewrite(new URL(u.getProtocol(), u.getHost(), u.getPort(), newpath+'#'+ref)), ed); 
                                                } catch (Throwable t) {
                                                    System.err.println(t);
                                                }
                                     }
                               });
    }    

    /**
     * Fragment up to its '(': "...#get(int)" gives "get" and "#MAX" gives "MAX"; a '(' at index 0
     * keeps the fragment whole.
     */
    static String refLiteral(String href) {
        int i = href.lastIndexOf('#');
        String ref = href.substring(i+1);
        i = ref.indexOf('(');
        if (i>0)
            return ref.substring(0, i);
        else
            return ref;        
    }
    
    /**
     * Number of distinct member names above which the menu is split into prefix submenus.
     */
    static final int MAX_MENU_ITEMS = 20;

    /**
     * Collects links with fragments whose visible text equals the member name in the fragment,
     * keeping the first of each href and of each fragment. Overloads are grouped by name; with
     * more than 20 names these are grouped again by memberPrefix, and a prefix with one name stays
     * inline. The menu is shown only when it has items.
     */
    void handleMembers(JEditorPane ed) {        
        synchronized(miMembers.getTreeLock()) {
        miMembers.removeAll();

        Document doc = ed.getDocument();
        if (doc!=null && doc instanceof HTMLDocument) {                           
            LinkedHashSet<String> members = new LinkedHashSet<String>();
            HashSet<String> refs = new HashSet<String>();
            ElementIterator it = new ElementIterator(doc);
            for (javax.swing.text.Element el = it.first(); el != null; 
                 el = it.next()){
                AttributeSet aset = el.getAttributes();    
                
                if (aset != null && aset.isDefined(HTML.Tag.A)) {
                    aset = (AttributeSet)aset.getAttribute(HTML.Tag.A);
                    String href = (String)aset.getAttribute(HTML.Attribute.HREF);                
                    if (href != null) {                                                   
                        int i = href.lastIndexOf('#');
                        if (i>=0) {
                            String val = null;
                            try {
                            val = doc.getText(el.getStartOffset(), el.getEndOffset()-el.getStartOffset());
                            } catch (BadLocationException ex) {
                            }                        
                            String ref = href.substring(i+1);
                            // Example: <a href="#add(E)">add</a> counts, since "add" equals the
                            // text; a link whose text is not the member name does not.
                            if (refLiteral(href).equals(val) && !members.contains(href) && !refs.contains(ref)) {
                                members.add(href);
                                refs.add(ref);
                            }                                                               
                        }
                    }
                }
            }
            
            if (!members.isEmpty()) {
                LinkedHashMap<String, Vector<String>> nests = new LinkedHashMap<String, Vector<String>>();
                for (String x: members) {
                    String lit = refLiteral(x);
                    Vector<String> lst = nests.get(lit);
                    if (lst==null) 
                        nests.put(lit, lst = new Vector<String>());
                    lst.add(x);
                }
                if (nests.size()<=MAX_MENU_ITEMS) 
                    configureMembersMenuCluster(miMembers, ed, nests);
                else {
                    LinkedHashMap<String, LinkedHashMap<String, Vector<String>>> firstLevel = new LinkedHashMap<String, LinkedHashMap<String, Vector<String>>>();
                    for (String id : nests.keySet()) {
                        String mp = memberPrefix(id);
                        LinkedHashMap<String, Vector<String>> v = firstLevel.get(mp);
                        if (v==null)
                            firstLevel.put(mp, v = new LinkedHashMap<String, Vector<String>>());
                        v.put(id, nests.get(id));
                    }
                    for (String key: firstLevel.keySet()) { 
                        LinkedHashMap<String, Vector<String>> v = firstLevel.get(key);
                        if (v.size()==1)
                            configureMembersMenuCluster(miMembers, ed, v);
                        else {
                            final JMenu m = new JMenu(key+" ...");
                            miMembers.add(m);
                            configureMembersMenuCluster(m, ed, v);
                        }
                    }
               }
            }
        }
        miMembers.setVisible(miMembers.getItemCount()>0);
        }
    }

    /**
     * Prefix used for grouping; strings too short for a break are returned whole.
     */
    String memberPrefix(String s) {
        int i = findMemberBreak(s); 
        return i > 0 ? s.substring(0, i) : s;
    }
    
    /**
     * Break point for strings longer than 3 characters: the length of the leading run of
     * lower-case (or upper-case) letters, capped at 5. "getValue" gives 3, "isEmpty" 2,
     * "abcdefgHij" 5 and "MAX_VALUE" 3. If the run fills the whole string, as in "remove", or the
     * first character is neither case, the result is 3. Shorter strings give -1.
     */
    int findMemberBreak(String s) {
         int v = -1;
         if (s!=null && s.length()>3) {
            if (Character.isLowerCase(s.charAt(0))) {
               for (int i=0; i<s.length(); i++)
                   if (!Character.isLowerCase(s.charAt(i)))
                       return Math.min(i, 5);
            }
            else
                if (Character.isUpperCase(s.charAt(0))) {
                   for (int i=0; i<s.length(); i++)
                       if (!Character.isUpperCase(s.charAt(i)))
                           return Math.min(i, 5);
                }
            return 3;
         }
         return v;

    }
    
    /**
     * A name with one link becomes a plain item; an overloaded name gets one submenu named after
     * it, holding an item per overload.
     */
    void configureMembersMenuCluster(JMenu miMembers, final JEditorPane ed, LinkedHashMap<String, Vector<String>> nests) {
          final HashMap<String, JMenu> menus = new HashMap<String, JMenu>();
          for (String id : nests.keySet()) {
              Vector<String> lst = nests.get(id);
              if (lst.size()==1)
                  configureMembersMenuItem(miMembers, ed, lst.firstElement());
              else
                  for (String sid: lst) {
                      JMenu m = menus.get(id);
                      if (m==null) {
                          menus.put(id, m = new JMenu(id));
                          miMembers.add(m);
                      }
                      configureMembersMenuItem(m, ed, sid);
                  }
          }
    }
            
    /**
     * True when the main page is a frameset with a frame whose src is allclasses-frame.html and
     * whose directory is not already a docset base. The comparison is exact, so a trailing slash
     * matters.
     */
    boolean detectADocset() {
            Document doc = jHtmlEditorPane.getDocument();
            if (doc!=null && doc instanceof HTMLDocument) {
            ElementIterator it = new ElementIterator(doc);
            for (javax.swing.text.Element el = it.first(); el != null; el = it.next()) {
                AttributeSet aset = el.getAttributes();
                if (aset != null &&
                    (aset.isDefined(HTML.Tag.FRAME) || aset.getAttribute(StyleConstants.NameAttribute)==HTML.Tag.FRAME)) {
                    String src = (String)aset.getAttribute(HTML.Attribute.SRC);
                    
                    if ("allclasses-frame.html".equals(src)) {
                        String s = Utils.withoutSearch(jHtmlEditorPane.getPage().toString());
                        s = s.substring(0, s.lastIndexOf('/')+1);
                        for (Assembly a: assemblies)
                            if (s.equals(a.urlBase))
                                return false;                                
                        return true;
                    }
                }
            }                
            }            
            return false;
    }
    
    /**
     * Attached to frame panes. It passes on events from the pane last targeted by navigate, and
     * document or page events whose URL equals the last requested frame link, so other frame loads
     * do not touch history or the toolbar.
     */
    class FramePropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (requestedUrlPane!=null && requestedUrlPane.get()==evt.getSource()) {
                jHtmlEditorPanePropertyChange(evt);
                return;
            }
            if (requestedUrl!=null) {
                if ("document".equals(evt.getPropertyName()) && evt.getNewValue()!=null) { 
                    Document newdoc = (Document)evt.getNewValue();                        
                    URL u = (URL)newdoc.getProperty(Document.StreamDescriptionProperty);
                    if (u!=null && u.toString().equals(requestedUrl))
                        jHtmlEditorPanePropertyChange(evt);
                }
                else
                    if ("page".equals(evt.getPropertyName())) {
                        URL u = (URL)evt.getNewValue();
                        if (u!=null && u.toString().equals(requestedUrl))
                            jHtmlEditorPanePropertyChange(evt);
                    } 
            }
        }      
    }
    
    FramePropertyChangeListener framePropertyChangeListener = new FramePropertyChangeListener();              
                        
    /**
     * Form submissions arrive here from TheEditorKit's listener, because automatic submission is
     * off; the result loads in the pane that held the form.
     */
    private void jHtmlEditorPaneHyperlinkSubmit(JEditorPane pane, FormSubmitEvent evt){
        // the URL of a GET form already carries its data
        navigate(evt.getURL().toString()+(evt.getMethod()==FormSubmitEvent.MethodType.GET ? "" : "?"+evt.getData()), pane);
    }               
                        
    /**
     * ENTERED fills the Link menu with the rewritten URL, and topframe is true when the link
     * belongs to the main pane's document. EXITED hides the menu. ACTIVATED loads frame-targeted
     * links through the document, after recording the rewritten URL as requestedUrl; other links
     * open in the main pane.
     */
    private void jHtmlEditorPaneHyperlinkUpdate(final javax.swing.event.HyperlinkEvent evt) {
        if (evt instanceof FormSubmitEvent)
            return;  
        
        if (evt.getEventType()==javax.swing.event.HyperlinkEvent.EventType.ENTERED) { 
            synchronized(miLink.getTreeLock()) {
                boolean topframe = false;
                if (evt.getSourceElement() instanceof HTMLDocument.RunElement) { 
                    HTMLDocument.RunElement r = (HTMLDocument.RunElement)evt.getSourceElement();
                    if (r.getDocument()==jHtmlEditorPane.getDocument())
                        topframe = true;
                }
                URL u = evt.getURL();
                if (u!=null) {
                    configureLinkMenu(miLink, rewrite(u.toString()), topframe);
                    miLink.setVisible(true);
                }
            }
        }
        else   
            if (evt.getEventType()==javax.swing.event.HyperlinkEvent.EventType.EXITED) 
                miLink.setVisible(false);
            else
                if (evt.getEventType()==javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) { 
                    JEditorPane pane = (JEditorPane)evt.getSource();
                    if (evt instanceof HTMLFrameHyperlinkEvent) {
                        HTMLFrameHyperlinkEvent ev = (HTMLFrameHyperlinkEvent)evt;
                        URL u = ev.getURL();
                        requestedUrl = u == null ? null : u.toString();
                        if (u!=null)
                            try {
                                if (!(ev instanceof FormSubmitEvent)) {
                                    requestedUrl = rewrite(requestedUrl);
                                    u = mkUrl(requestedUrl);
                                    // A new event carries the rewritten URL; source, type, element
                                    // and target are copied from the original.
                                    ev = new HTMLFrameHyperlinkEvent(ev.getSource(), ev.getEventType(), u, ev.getSourceElement(), ev.getTarget());
                                }
                            } catch (Throwable t) {}
                                     HTMLDocument doc = (HTMLDocument)pane.getDocument();
                                     doc.processHTMLFrameHyperlinkEvent(ev);
                                        
                    }
                    else
                        navigate(rewrite(evt.getURL()));
                }      
    }

    /**
     * System clipboard used by the Copy URL items.
     */
    Clipboard clipboard=getToolkit().getSystemClipboard();
        
    /**
     * Prefix used by rewrite when no platform-API docset is active.
     */
    static final String J2SE1_6_PREFIX = "http://download.java.net/jdk6/";

    static final String DOCS_API = "/docs/api/";
        
    /**
     * First enabled platform-API docset in set order, or null.
     */
    static Assembly getActiveJ2seDocset() {
        for (Assembly a: assemblies)
            if (a.isJ2se_docset() && a.isEnabled())
                return a;
        return null;
    }
    
    /**
     * Base of the active platform-API docset with a trailing "docs/api/" removed and a slash
     * ensured, e.g. "file:/opt/jdk/docs/api/" gives "file:/opt/jdk/". Without one, the default
     * prefix.
     */
    static String getJ2sePrefix() {         
         Assembly a = getActiveJ2seDocset();
         if (a!=null) {
            String ub = a.urlBase;                 
            if (ub.endsWith(DOCS_API))
                ub = ub.substring(0, ub.length()-(DOCS_API.length()-1));
            if ( ub.charAt(ub.length()-1) != '/')
                ub = ub+'/';
            return ub;
        }               
        else
                return J2SE1_6_PREFIX;
    }
    
    /**
     * Match a versioned path segment for versions 1.1 to 1.5 with an optional minor digit, e.g.
     * "/j2se/1.4/" or "/j2se/1.4.2/"; the second needs "api/" to follow.
     */
    static final Pattern J2SE14 = Pattern.compile("/j2se/1\\.(1|2|3|4|5)(\\.\\d){0,1}/");
    
    static final Pattern J2SE14API = Pattern.compile("/j2se/1\\.(1|2|3|4|5)(\\.\\d){0,1}/api/");

    static final String JAVA_LOC_REL = "file:/usr/share/javadoc/java/";

    static String rewrite(URL u) {
        return u==null ? null : rewrite(u.toString());
    }

    /**
     * Redirects links into old platform docs or the local java docs to the active platform-API
     * docset. "file:/usr/share/javadoc/java/java/lang/String.html" becomes prefix +
     * "docs/api/java/lang/String.html", ".../j2se/1.4.2/api/java/util/List.html" becomes prefix +
     * "docs/api/java/util/List.html", and ".../j2se/1.5/guide/x.html" becomes prefix +
     * "guide/x.html". For local URLs a query after ".html" is cut: "file:/d/a.html?x" gives
     * "file:/d/a.html".
     */
    static String rewrite(String s) {
        if (s==null)
            return null;
        try {
            String j2se_prefix = getJ2sePrefix();
            if (s.startsWith(JAVA_LOC_REL))
                return j2se_prefix+"docs/api/"+s.substring(JAVA_LOC_REL.length());
            Matcher m = J2SE14API.matcher(s);            
            if (m.find()) {
                s = j2se_prefix+"docs/api/"+s.substring(m.end());
            }    
            else {
                    m = J2SE14.matcher(s);
                    if (m.find())
                        s = j2se_prefix+s.substring(m.end());
            }                
        }
        catch (Throwable t) {
        }
        if (isLocalUrl(s)) {
            int i = s.lastIndexOf(".html?");
            if (i>0)
                s = s.substring(0,i+5);
        }
        return s;
    }
 
    /**
     * A base counts only if it ends in /docs/api/ (a slash is added first when missing). It is
     * accepted when it starts with the default prefix or matches a version pattern; otherwise, for
     * local bases or when testremote is set, it is accepted only if java/lang/Object.html opens.
     */
    static boolean isJ2seBase(String s, boolean testremote) {
        if (s!=null) {                
            if ( s.charAt(s.length()-1) != '/')
                s = s+'/';                
            if (s.endsWith(DOCS_API)) {
                if (s.startsWith(J2SE1_6_PREFIX))
                    return true;
                Matcher m = J2SE14API.matcher(s);                
                if (m.find())
                    return true;
                m = J2SE14.matcher(s);
                if (m.find())
                    return true;
                if (testremote || isLocalUrl(s)) {
                        try {
                            if (!checkUrl(new URL(s+"java/lang/Object.html")))
                                return false;                        
                            return true;
                        }
                        catch (Throwable t) {
                            return false;
                        }
                }                
            }
        }
        return false;        
    }
    
    /**
     * Blank page for nodes without a URL; history does not keep it.
     */
    URL emptyUrl = Utils.getResourceUrl("jalvotra/res/empty.html");

    static final Font smallFont = new Font("Sans Serif", Font.PLAIN, 10);
    static final Font smallBoldFont = smallFont.deriveFont(Font.BOLD);

    /**
     * SSL sessions mapped to the host they were verified for, held weakly. getCipherSuite looks a
     * session up by port (443 when the URL has none) and host.
     */
    static WeakHashMap<SSLSession, String> sslSessions = new WeakHashMap<SSLSession, String>();
    
    static String getCipherSuite(URL u) {
        if (u!=null) {
            int port = u.getPort();
            if (port < 0)
                port = 443;
            String host = u.getHost();
            synchronized (sslSessions) {
                for (SSLSession ses : sslSessions.keySet())
                    if (ses.getPeerPort() == port && host.equals(sslSessions.get(ses))) 
                        return ses.getCipherSuite();
            }
        }
        return null;
    }
    
    /**
     * The license dialog appears unless a stored accepted version exists and the current version
     * is not greater. Declining exits with status 200; accepting stores the current version, and
     * write errors are ignored.
     */
    static void checkLicense() {
        boolean shouldCheck = true;
        Properties p = new Properties();
        if (licFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(licFile);
                try {
                    p.load(fis);
                    String v = p.getProperty("version");
                    if (!(v==null || Utils.verIsGreater(Utils.VERSION,v)))
                        shouldCheck=false;
                }
                finally {
                    fis.close();
                }
            }
            catch (Throwable t) {
            }
        }
        if (shouldCheck) {        
           LicDialog d = new LicDialog();
           d.setVisible(true);
           if (!d.isAccepted())
               System.exit(200);
           p.setProperty("version", Utils.VERSION);
           try {
                FileOutputStream fos = new FileOutputStream(licFile);
                try {
                    p.store(fos, null);
                }
                finally {
                    fos.close();
                }
           }
           catch (Throwable t) {
           }
        }
    }
    
    /**
     * Startup order matters: the protocol handler property is set before URLs are used, then the
     * license, cookie and SSL hooks, user agent, connection options and UI defaults, then the
     * configuration is loaded. Only after that is the window built, which happens on this thread,
     * with only setVisible posted to the event thread.
     */
    public static void main(final String args[]) {
       System.setProperty("java.protocol.handler.pkgs", "jalvotra.protocols");
       checkLicense();
       Utils.respawnIfCanAndNeed(args);
       CookieHandler.setDefault(new TheCookieHandler());       
       
          final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
          // Wraps the default verifier: it records the session and host, then returns the default
          // decision unchanged.
          HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
              public boolean verify(String hostname, SSLSession session) {
                  synchronized (sslSessions) {
                     if (!sslSessions.containsKey(session))
                        sslSessions.put(session, hostname);
                  }
                  return defaultVerifier.verify(hostname, session);
              }
          });                   
         
          setUserAgentProperty();
          Options_Dialog.setConnectionOptions();          
          
          // Antialiasing and font defaults are set before the first Swing component is created.
          System.setProperty("swing.aatext", "true");
          System.setProperty("apple.awt.textantialiasing", "on");
          System.setProperty("apple.awt.antialiasing", "on");
          
          UIManager.put("TabbedPane.font", smallFont);  
          UIManager.put("TitledBorder.font", smallFont);  
          UIManager.put("Button.font", smallFont);  
          UIManager.put("Label.font", smallFont);  
          URLConnection.setDefaultAllowUserInteraction(true);

          // The install flag also decides whether loadConfiguration offers new docsets.
          boolean doOfferUpdate = Utils.needToInstall();
          if (doOfferUpdate) {
             if (JOptionPane.showConfirmDialog(null, "Do You Want to Integrate Recent Version of The Viewer to the Desktop?", "Installation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                   Utils.installJalvotra();
          }

          configuration = loadConfiguration(doOfferUpdate);
          
        
        
        // args must be set before construction, since setupRC and the initial navigation read it.
        MainFrame.args = args;        
        final JFrame f = new MainFrame();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                 f.setVisible(true);
            }
        });
    }

    
    /**
     * Browsing history: a list of Items, where position counts entries up to and including the
     * current one, so the current item is history[position-1]. Back, forward, reload and
     * Navigate-menu jumps open an existing item and raise toSkip, so the resulting page event is
     * not recorded as a new entry.
     */
    class History {
        /**
         * Scroll position to restore when the next page arrives; add applies it and then clears
         * it.
         */
        Point requestedPos = null;

        /**
         * One visited page with its title, zoom, scroll position and a weak reference to the pane
         * it was shown in.
         */
        public class Item {
            String url;
            String title;
            int font_size = DEFAULT_FONT_SIZE;
            Point pos = new Point(0, 0);
            WeakReference<JEditorPane> pane;

            Item(String u, String t, int fsz, JEditorPane pane) {
                url = u;
                title = t;
                font_size = fsz;
                this.pane = new WeakReference<JEditorPane>(pane);
            }

            public void navigate() {
                System.gc();
                JEditorPane ed = pane.get();
                if (ed==null)
                   MainFrame.this.navigate(url);
                else {
                    // the pane may still show the page (a reload, or a frameset whose frames went elsewhere):
                    // without the stream description setPage loads it again
                    if (url.equals(getPage(ed)))
                        ed.getDocument().putProperty(Document.StreamDescriptionProperty, null);
                    MainFrame.this.navigate(url, ed);
                }
            }

            /**
             * Records the current zoom and the scroll position of the item's pane, or of the main
             * pane when that pane is gone; a hidden scroll bar counts as 0.
             */
            public void saveThePosition() {
        JEditorPane ed = pane.get();
        font_size = MainFrame.this.font_size;
        if (ed!=null) {
            JViewport  vp = (JViewport)ed.getParent();                         
            JScrollPane sp = (JScrollPane)vp.getParent();
            JScrollBar viewer_hs = sp.getHorizontalScrollBar();
            JScrollBar viewer_vs = sp.getVerticalScrollBar();
            pos.x = viewer_hs.isVisible() ? viewer_hs.getValue() : 0;
            pos.y = viewer_vs.isVisible() ? viewer_vs.getValue() : 0;
        }
        else {                
            pos.x = MainFrame.this.viewer_hs.isVisible() ? MainFrame.this.viewer_hs.getValue() : 0;
            pos.y = MainFrame.this.viewer_vs.isVisible() ? MainFrame.this.viewer_vs.getValue() : 0;
        }
    }

            /**
             * Menu text: the title, or the URL when the title is empty.
             */
            public String getTitle() {
                if (title!=null && title.length()>0)
                    return title;
                else
                    return url;
            }

            /**
             * Text in the URL box; the empty page shows as blank.
             */
            public String toString() {                
                if (emptyUrl.toString().equals(url))
                    return "";
                else
                    return url;
            }
        };
                
        /**
         * position is 1-based as described for the class; toSkip counts pending page events that
         * come from history moves.
         */
        private int position = 0;
        private int toSkip = 0;
        private Vector<Item> history = new Vector<Item>();

        /**
         * Needs position > 1. With [A,B,C] and position 3, it becomes 2 and B (index 1) opens with
         * its saved zoom and scroll.
         */
        public void back() {
            synchronized (history) {
                if (position > 1) {
                    saveThePosition();
                    Item it = history.elementAt(--position-1);
                    requestedPos = (Point)it.pos.clone();
                    font_size = it.font_size;
                    it.navigate();
                    toSkip++;
                }
            }
        }

        /**
         * With [A,B,C] and position 2, C (index 2) opens and position becomes 3.
         */
        public void forward() {
            synchronized (history) {                
                if (position < history.size()) {
                    saveThePosition();
                    Item it = history.elementAt(position++);
                    requestedPos = (Point)it.pos.clone();
                    font_size = it.font_size;
                    it.navigate();
                    toSkip++;
                }
            }
        }

        /**
         * Opens the current item again with its saved scroll; history must not be empty.
         */
        public void reload() {
            synchronized (history) {   
                saveThePosition();
                Item it = history.elementAt(position-1);
                requestedPos = (Point)it.pos.clone();                  
                it.navigate();
                toSkip++; 
            }
        }

        public Item currentPosition() {
            return history.elementAt(position-1);            
        }

        /**
         * Pane of the current item, or the main pane when history is empty or that pane is gone.
         */
        public JEditorPane currentPane() {
             synchronized(history) {
                 if (!history.isEmpty()) {
                     JEditorPane rv = history.elementAt(position-1).pane.get();
                     if (rv!=null)
                         return rv;
                 }
             }
             return jHtmlEditorPane;
        }

        public void saveThePosition() {
            synchronized(history) {
            if (!history.isEmpty()) 
                history.elementAt(position-1).saveThePosition();
            }
        }

/**
 * Called for every page change. A pending history move only lowers toSkip. If the next entry has
 * the same URL, position just advances. Otherwise forward entries are dropped, a trailing
 * empty-page entry is removed, and the page is appended: with [A,B,C] at position 1, a new D gives
 * [A,D] at position 2. Then the URL box, colors, scroll, buttons and Page menu are refreshed.
 */
public synchronized void add(final URL url, final String title, final JEditorPane pane) {
                        if (toSkip > 0)
                            toSkip--;
                        else {
            synchronized (history) {
                    
                    if (history.size() > position && url.toString().equals(history.elementAt(position).url))
                        position++;
                    else {
                        if (history.size() > position) 
                            history.setSize(position);
                        // A trailing blank entry is replaced: [A, empty] at position 2 becomes [A,
                        // B] at position 2.
                        if (position>0 && String.valueOf(emptyUrl).equals(history.lastElement().url)) {
                            position--;                                   
                            history.setSize(position);
                        }
                        history.add(new Item(url.toString(), title, font_size, pane));
                        position++;
                    }
            }
            
                        }
            // The URL box lists entries newest first, leaving out blanks, with the current item
            // selected.
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            for (int i=history.size()-1; i>=0; i--) {
                Item ii = history.get(i);
                if (ii.toString().length()!=0 && !ii.url.equals(String.valueOf(emptyUrl)))
                    model.addElement(ii);
            }
            model.setSelectedItem(history.get(position-1));
            jComboBox__url.setModel(model);
            boolean issec = isSecure(pane);
            jComboBox__url.getEditor().getEditorComponent()
                .setBackground(issec ? secureColor :  Color.WHITE);
            // The saved scroll position is restored on the pane that just loaded.
            if (requestedPos!=null) {
                JViewport  vp = (JViewport)pane.getParent();
                JScrollPane sp = (JScrollPane)vp.getParent();
                JScrollBar viewer_hs = sp.getHorizontalScrollBar();        
                JScrollBar viewer_vs = sp.getVerticalScrollBar();                        
                viewer_hs.setValue(requestedPos.x);
                viewer_vs.setValue(requestedPos.y);
                                 
                requestedPos = null;
            }
            changeButtonState();     
            synchronized (miPage.getTreeLock()) {
                // Links in the Page menu count as top-frame only when the page is in the main
                // pane.
                configureLinkMenu(miPage, rewrite(url), jHtmlEditorPane==pane);
                if (issec) {                                                              
                      JMenuItem mi = new JMenuItem("CipherSuite: "+getCipherSuite(url));
                      mi.setEnabled(false);
                      miPage.insert(mi, 1);
                }                       
            }       
        }

        /**
         * Next needs a forward entry that is not the empty page, and Prev needs position > 1. The
         * Navigate menu lists entries newest first, one per distinct Utils.withoutRef URL, and the
         * arrow marks the item whose index equals position.
         */
        private void changeButtonState() {
            synchronized (MainFrame.this.history.history) {
            jButtonNext.setEnabled(position<history.size() && !String.valueOf(emptyUrl).equals(history.elementAt(position).url));
            jButtonPrev.setEnabled(position>1);
            synchronized(miNavigate.getTreeLock()) {
            miNavigate.removeAll();                         
            Set<String> urlset = new HashSet<String>();
            for (int ix =  history.size(); ix > 0; ix--) {
                final Item it = history.elementAt(ix-1);
                final int ixx = ix;
                String wr = Utils.withoutRef(history.elementAt(ix-1).url);                                       
                if (!it.url.equals(String.valueOf(emptyUrl)) && !urlset.contains(wr)) {                    
                    urlset.add(wr);
                    JMenuItem mi = miNavigate.add(it.getTitle());
                    mi.setIcon(ixx==position ? icRightArrow : icNull);
                    mi.addActionListener(new ActionListener() {
                                             // Saves the current position, jumps straight to the
                                             // chosen 1-based index, restores its scroll and
                                             // raises toSkip so the page event is not recorded
                                             // again.
                                             public synchronized void actionPerformed(ActionEvent e) {
                                                 saveThePosition();
                                                 position = ixx;
                                                 requestedPos = (Point)it.pos.clone();
                                                         it.navigate();
                                                         toSkip++;
                                             }                                                                   
                                         });
                }
            }
           
            }
            }
        }
    }

    /**
     * Pale background for the URL box while the page is https.
     */
    static Color secureColor = new Color(255, 255, 220);

    /**
     * True when the pane's page URL starts with "https:".
     */
    static boolean isSecure(JEditorPane pane) {
        if (pane!=null) {
            URL u = pane.getPage();
            if (u!=null) 
                return u.toString().startsWith("https:");
        }
        return false;
    }
    
    /**
     * Created with the frame; ActivePane and the navigate methods depend on it.
     */
    History history = new History();
    
    
    private javax.swing.JList classesList;
    private javax.swing.JScrollPane classesListScroller;
    private javax.swing.JButton jButtonHome;
    private javax.swing.JButton jButtonJPackage;
    private javax.swing.JButton jButtonNext;
    private javax.swing.JButton jButtonPrev;
    private javax.swing.JButton jButtonReload;
    private javax.swing.JButton jButtonStop;
    private javax.swing.JButton jButtonUp;
    private javax.swing.JButton jButton_Docsets;
    private javax.swing.JButton jButton_ZoomIn;
    private javax.swing.JButton jButton_ZoomOut;
    private javax.swing.JButton jButton__capture;
    private javax.swing.JButton jButton_clearUrl;
    private javax.swing.JComboBox jComboBox__url;
    private javax.swing.JEditorPane jHtmlEditorPane;
    private javax.swing.JLabel jLabel_Upgrade;
    private javax.swing.JLabel jLabel_tip;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private jalvotra.JPanel_Bookmarks jPanel_Bookmarks1;
    private javax.swing.JPanel jPanel_tips;
    private javax.swing.JPanel jPanel_tools;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollBrowserPane;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTree jTree;
    private jalvotra.SearchMaskJPanel searchMaskJPanel1;
    private javax.swing.JScrollPane treeScrollPane;

}
