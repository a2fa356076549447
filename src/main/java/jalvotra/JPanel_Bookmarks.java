/*
 * Shows a bookmark tree of folders and links, loaded from an XML file in the config directory into
 * one static tree shared by every panel, and writes the whole tree back after each edit. Folders
 * and links implement TreeNode directly, so the DefaultTreeModel reads child counts and indexes
 * from them. While the search mask is non-empty each folder reports only its visible children,
 * through a per-folder bitset. Drag and drop moves nodes or turns dropped URLs and files into
 * links. The popup menu's listeners are rebuilt for the current selection whenever the popup is
 * requested.
 */
package jalvotra;

import jalvotra.io.ChannelOutputStream;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JPanel_Bookmarks extends javax.swing.JPanel {
	/**
	 * Opened in "rws" mode by both load and save, which creates the file if it is absent.
	 */
	static File bookmarksFile = new File(Utils.configDirectory, "bookmarks.xml");
	/**
	 * Built on the first successful load and kept afterwards; later loads never rebuild it.
	 */
	static BookmarkFolder bookmarks = null;
	/**
	 * Common base of links and folders; the tree model works only with these nodes, and the
	 * visibility flag matters only while filtering.
	 */
	public abstract class BookmarkBase implements javax.swing.tree.TreeNode {

		/**
		 * Counts this node plus all descendants; a link counts 1 and a folder with two links
		 * counts 3. Because children() follows the filter, only visible descendants are counted
		 * while filtering.
		 */
		public int count() {
			if(isLeaf()) return 1;
			Enumeration<BookmarkBase> en = (Enumeration) children();
			int c = 1;
			while(en.hasMoreElements()) {
				c += en.nextElement().count();
			}
			return c;
		}
		/**
		 * Raw position in the parent's full child list, ignoring the filter, or -1 for the root.
		 */
		public int getIndex() {
			BookmarkFolder parent = getParent();
			if(parent != null)
				return parent._getIndex(this);
			return -1;
		}
		public abstract void walk(Visitor<Bookmark> v);
		/**
		 * Defaults to true; folders override isVisible and compute it from their bitset.
		 */
		boolean visible = true;
		public void setVisible(boolean x) {
			visible = x;
		}
		public boolean isVisible() {
			return visible;
		}

		public abstract void encode(Element root, Document doc);
		private String title = null;
		public String getTitle() {
			return title;
		}
		@Override
		public String toString() {
			return getTitle();
		}


		public void setTitle(String title) {
			this.title = title;
		}
		private BookmarkFolder parent = null;
		public BookmarkFolder getParent() {
			return parent;
		}
		public void setParent(BookmarkFolder parent) {
			this.parent = parent;
		}
	}
	/**
	 * Snapshot of the expanded folders and the selected path, taken when it is constructed; the
	 * field initializers read jTree1 at that moment, so create it before the model is reloaded.
	 */
	private class Context {
		private Set<BookmarkFolder> bmks = getAllExpanded();
		private TreePath sel = jTree1.getSelectionPath();
		public void restore() {
			expandThem(bmks);
			if(sel != null) {
				BookmarkBase b = (BookmarkBase) sel.getLastPathComponent();
				// While filtering, a selection whose node is now hidden is not restored.
				if(!usesVisibility || b.isVisible()) {
					jTree1.setSelectionPath(sel);
					jTree1.scrollPathToVisible(sel);
				}
			}
		}

		/**
		 * Merges expansion changes made while filtering into the snapshot: shown expanded rows are
		 * added and shown collapsed folders removed, while hidden folders keep their earlier
		 * state. Only folders can be expanded, so the cast holds.
		 */
		public void update() {
			for(int i = 0;i < jTree1.getRowCount();i++) {
				BookmarkBase bb = (BookmarkBase) jTree1.getPathForRow(i).getLastPathComponent();
				if(jTree1.isExpanded(i))
					bmks.add((BookmarkFolder)bb);
				else if(bb instanceof BookmarkFolder)
					bmks.remove(bb);
			}
		}

		private Set<BookmarkFolder> getAllExpanded() {
			Set<BookmarkFolder> rv = new HashSet<>();
			for(int i = 0;i < jTree1.getRowCount();i++) {
				if(jTree1.isExpanded(i))
					rv.add((BookmarkFolder) jTree1.getPathForRow(i).getLastPathComponent());
			}
			return rv;
		}

		/**
		 * Hidden folders are skipped while filtering, and a path that can no longer be expanded is
		 * ignored.
		 */
		private void expandThem(Set<BookmarkFolder> s) {
			for(BookmarkFolder bf : s) {
				if(usesVisibility && !bf.isVisible())
					continue;
				try {
					jTree1.expandPath(new TreePath(mod.getPathToRoot(bf)));
				} catch(Throwable t) {}
			}
		}
	}
	/**
	 * Non-null only while the filter is on; it holds the expansion state to bring back when the
	 * filter is switched off.
	 */
	Context savedContext = null;
	private void saveContext() {
		savedContext = new Context();
	}
	private void restoreContext() {
		savedContext.restore();
	}
	private boolean usesVisibility = false;
	/**
	 * Switches the tree between the full and the filtered view. Off to on saves the unfiltered
	 * state, on to on merges the user's changes, and on to off merges, reloads and restores, then
	 * discards the snapshot. A full reload is needed because child counts and indexes change
	 * meaning when the flag flips.
	 */
	private void updateVisibility(boolean v) {
		if(!(v == usesVisibility && !v)) {	// skipped only when usesVisibility == false && v == false
			if(usesVisibility) savedContext.update();
			else saveContext();
			usesVisibility = v;
			mod.reload(bookmarks);
			restoreContext();
			if(!v) savedContext = null;
		}
	}

	/**
	 * A leaf node holding an href; its visibility is set by the search filter.
	 */
	class Bookmark extends BookmarkBase {

		@Override
		public void setVisible(boolean x) {
			// The parent's bitset is updated only on a real change, and that update may propagate
			// up the folder chain; the link must already have a parent.
			boolean old = isVisible();
			if(old != x) {
				super.setVisible(x);
				getParent().recalcVisibility(this);
			}
		}

		@Override
		public void walk(Visitor<Bookmark> v) {
			v.visit(this);
		}

		@Override
		public void encode(Element root, Document doc) {
			// Written as a link element with href and title attributes, the same form the loader
			// reads back.
			Element link = doc.createElement("link");
			link.setAttribute("href", getHref());
			link.setAttribute("title", toString());
			root.appendChild(link);
		}
		private String href = null;
		@Override
		public boolean isLeaf() {
			return true;
		}
		@Override
		public int getChildCount() {
			return 0;
		}
		@Override
		public TreeNode getChildAt(int childIndex) {
			return null;
		}
		@Override
		public int getIndex(TreeNode node) {
			return -1;
		}
		@Override
		public boolean getAllowsChildren() {
			return false;
		}
		/**
		 * Returns null; count() handles leaves before calling children().
		 */
		@Override
		public Enumeration children() {
			return null;
		}

		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
		}
	}
	/**
	 * Bit i of visSet is set exactly when child i of bmks is visible, and the folder itself is
	 * visible when any bit is set, so an empty folder is hidden while filtering.
	 */
	class BookmarkFolder extends BookmarkBase {
		BitSet visSet = new BitSet();
		protected Vector<BookmarkBase> bmks = new Vector<>();

		@Override
		public void walk(Visitor<Bookmark> v) {
			for(BookmarkBase bb : bmks)
				bb.walk(v);
		}

		@Override
		public boolean isVisible() {
			return !visSet.isEmpty();
		}

		private void recalcParentVisibility() {
			BookmarkFolder p = getParent();
			if(p != null)
				p.recalcVisibility(this);
		}

		/**
		 * Updates the single bit for one child, which must already be in bmks. The change
		 * propagates to the parent only when this folder's own visibility flips.
		 */
		public void recalcVisibility(BookmarkBase el) {
			boolean oldvis = isVisible();
			int i = bmks.indexOf(el);
			if(el.isVisible())
				visSet.set(i);
			else
				visSet.clear(i);
			if(oldvis != isVisible())
				recalcParentVisibility();
		}

		@Override
		public void encode(Element root, Document doc) {
			Element folder = doc.createElement("folder");
			folder.setAttribute("title", toString());
			root.appendChild(folder);
			for(BookmarkBase b : bmks) b.encode(folder, doc);
		}
		@Override
		public boolean isLeaf() {
			return false;
		}
		@Override
		public boolean getAllowsChildren() {
			return true;
		}
		@Override
		public int getChildCount() {
			// While filtering, the model sees only the visible children.
			return usesVisibility ? visSet.cardinality() : bmks.size();
		}
		public boolean isEmpty() {
			return usesVisibility ? visSet.isEmpty() : bmks.isEmpty();
		}
		/**
		 * Maps a visible ordinal to a raw index. With bits {1,4,6}, ordinal 2 steps through 1 and
		 * 4 and returns 6. An ordinal at or beyond the count of set bits gives -1.
		 */
		private int translateChildIndex(int childIndex) {
			if(childIndex < visSet.cardinality()) {
				int j = visSet.nextSetBit(0);
				int ix = 0;
				for(;j >= 0;j = visSet.nextSetBit(j+1)) {
					if(ix++ == childIndex)
						return j;
				}
			}
			return -1;
		}
		@Override
		public BookmarkBase getChildAt(int childIndex) {
			return bmks.elementAt(usesVisibility ? translateChildIndex(childIndex) : childIndex);
		}
		/**
		 * Raw index, used where children are inserted into bmks directly rather than reported to
		 * the model.
		 */
		public int _getIndex(TreeNode node) {
			return bmks.indexOf(node);
		}
		/**
		 * Filtered index of a visible child: the number of set bits in [0, ix], minus one. With
		 * bits {1,4,6}, the child at raw index 4 has bits {1,4}, so the result is 1.
		 */
		@Override
		public int getIndex(TreeNode node) {
			int ix = bmks.indexOf(node);
			if(!usesVisibility) return ix;
			if(ix < 0) return -1;
			return visSet.get(0,ix+1).cardinality()-1;
		}
		@Override
		public Enumeration <BookmarkBase> children() {
			// Reads usesVisibility on every call, so it follows the filter state at the time each
			// element is taken.
			return new Enumeration <BookmarkBase>() {
				int idx = 0;
				int prevVis = -1;
				@Override
				public boolean hasMoreElements() {
					return usesVisibility ? idx < visSet.cardinality() : idx < bmks.size();
				}

				@Override
				public BookmarkBase nextElement() {
					if(hasMoreElements()) {
						if(!usesVisibility)
							return bmks.elementAt(idx++);
						idx++;
						// prevVis starts at -1, so the first search begins at bit 0; each later
						// search starts just past the previous hit.
						return bmks.elementAt(prevVis = visSet.nextSetBit(++prevVis));
					}
					return null;
				}
			};
		}
		/**
		 * Appending shifts no index, so only the new bit needs setting.
		 */
		public void add(BookmarkBase bb) {
			bb.setParent(this);
			bmks.add(bb);
			recalcVisibility(bb);
		}
		/**
		 * Insertion shifts every later index, so the whole bitset is rebuilt rather than patched.
		 */
		public void insertElementAt(BookmarkBase bb, int ix) {
			bb.setParent(this);
			bmks.insertElementAt(bb, ix);
			recalcVisibility();
		}

		public void remove(BookmarkBase bb) {
			bmks.remove(bb);
			recalcVisibility();
		}
		/**
		 * Rebuilds every bit from the children and propagates upward only if this folder's
		 * visibility changed.
		 */
		public void recalcVisibility() {
			boolean old = isVisible();
			visSet.clear();
			for(int i = 0;i < bmks.size();i++)
				if(bmks.get(i).isVisible()) visSet.set(i);
			if(old != isVisible())
				recalcParentVisibility();
		}
	}
	/**
	 * The tree is placed under a "root" element; any failure while building it is wrapped as an
	 * IOException.
	 */
	private static Document encodeBookmarkTree() throws IOException {
		Document doc = null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = builder.newDocument();
			Element root = doc.createElement("root");
			doc.appendChild(root);
			bookmarks.encode(root, doc);
		} catch(Throwable t) {
			throw new IOException(t);
		}
		return doc;
	}
	/**
	 * Writes the XML from the start of the file under an exclusive lock. It then truncates at the
	 * write position, so leftover bytes from a longer previous file are cut, and forces the data
	 * to disk. Errors are printed, not thrown.
	 */
	public static void saveBookmarkTree() {
		try (RandomAccessFile raf = new RandomAccessFile(bookmarksFile, "rws")) {
			FileChannel fc = raf.getChannel();
			FileLock fl = fc.lock();
			try {
				Utils.writeXML(encodeBookmarkTree(), new ChannelOutputStream(fc));
				fc.truncate(fc.position());
				fc.force(true);
			} finally {
				fl.release();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	private BookmarkFolder buildBookmarkTree(Document doc) {
		// The root folder writes its children straight into the root element, with no folder
		// wrapper, matching how the loader reads the document element's children.
		BookmarkFolder root = new BookmarkFolder() {
			@Override
			public void encode(Element root, Document doc) {
				for(BookmarkBase b : bmks) b.encode(root, doc);
			}
		};
		buildBookmarkTree(root, doc.getDocumentElement());
		return root;
	}
	/**
	 * Recursively turns folder and link elements into nodes; text nodes and other tags are
	 * skipped, and a missing attribute yields an empty string under standard DOM rules.
	 */
	private void buildBookmarkTree(BookmarkFolder root_folder, Element root_element) {
		NodeList root_nl = root_element.getChildNodes();
		for(int i = 0;i < root_nl.getLength();i++) {
			Node n = root_nl.item(i);
			if(!(n instanceof Element))
				continue;
			Element el = (Element) n;
			String tag = el.getTagName();
			String title = el.getAttribute("title");
			if("folder".equals(tag)) {
				BookmarkFolder f = new BookmarkFolder();
				f.setParent(root_folder);
				f.setTitle(title);
				root_folder.add(f);
				buildBookmarkTree(f, el);
			} else if("link".equals(tag)) {
				Bookmark b = new Bookmark();
				b.setParent(root_folder);
				b.setTitle(title);
				b.setHref(el.getAttribute("href"));
				root_folder.add(b);
			}
		}
	}

	/**
	 * Reads the whole file under a lock and parses it. The bundled default resource is used when
	 * no tree exists yet and the file is empty, or when the parsed document has no root element.
	 * The tree is built only if none exists yet.
	 */
	void loadBookmarks() {
		try (RandomAccessFile raf = new RandomAccessFile(bookmarksFile, "rws")) {
			FileChannel fc = raf.getChannel();
			FileLock fl = fc.lock();
			try {
				boolean changed = false;
				Document bmr = null;
				if(raf.length() > 0) {
					ByteBuffer bb = ByteBuffer.allocate((int) raf.length());
					fc.read(bb);
					ByteArrayInputStream bais = new ByteArrayInputStream(bb.array());
					bmr = Utils.loadXmlFile(bais);
				}
				if(bookmarks == null && bmr == null || bmr != null && bmr.getDocumentElement() == null) {
					bmr = Utils.loadXmlFile(Utils.getResourceUrl("jalvotra/res/bookmarks.xml"));
					changed = true;
				}
				if(bookmarks == null) {
					bookmarks = buildBookmarkTree(bmr);
				}
			} finally {
				fl.release();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	Icon icOpened = Utils.loadIcon("jalvotra/res/win-explorer-opened-folder.gif");
	Icon icClosed = Utils.loadIcon("jalvotra/res/win-explorer-folder.gif");
	/**
	 * Shared by every edit path, and each edit fires its own nodesWereInserted, nodesWereRemoved
	 * or nodeChanged event instead of reloading.
	 */
	DefaultTreeModel mod;
	public JPanel_Bookmarks() {
		// initComponents must run first because it assigns jTree1, and loadBookmarks must fill the
		// static tree before it becomes the model root.
		initComponents();
		loadBookmarks();
		jTree1.setModel(mod = new DefaultTreeModel(bookmarks));
		// Sets the folder icons on every call, shows no leaf icon, and uses the tree background
		// for unselected cells.
		jTree1.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public synchronized Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				DefaultTreeCellRenderer comp = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				setClosedIcon(icClosed);
				setOpenIcon(icOpened);
				setLeafIcon(null);
				comp.setBackgroundNonSelectionColor(jTree1.getBackground());
				return comp;
			}
		});
		searchMaskJPanel1.addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				refreshTheTree();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				refreshTheTree();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				refreshTheTree();
			}
		});
		jTree1.setTransferHandler(new TheTransferHandler());
		searchMaskJPanel1.setTooltips("Bookmarks");
		Utils.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Deferred so the rows exist first; the count includes the hidden root, so small
				// trees of up to 20 nodes open fully.
				if(bookmarks.count() <= 20) theTree.expandAll();
			}
		});
	}

	/**
	 * Returns null when the MIME type cannot be turned into a flavor.
	 */
	private static DataFlavor _df(String mime) {
		try {
			return new DataFlavor(mime);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Nodes are passed by object reference inside the JVM, which is how a drag between tree rows
	 * becomes a move.
	 */
	private static final DataFlavor dfBookmark = new DataFlavor(Bookmark.class, "Bookmark");
	private static final DataFlavor dfBookmarkFolder = new DataFlavor(BookmarkFolder.class, "Bookmark Folder");
	private static final DataFlavor dfUriList = _df("text/uri-list");
	/**
	 * Flavors offered for a dragged link: the node itself, a URI list and its href as text.
	 */
	private static final DataFlavor dfs[] = {dfBookmark, dfUriList, DataFlavor.stringFlavor};
	private static final DataFlavor dfsFolder[] = {dfBookmarkFolder};
	private static final List<DataFlavor> dfList = Arrays.asList(dfs);
	private class TheTransferHandler extends TransferHandler {

		/**
		 * The selected node serves as the drop target, and no selection means the hidden root.
		 */
		@Override
		public boolean importData(JComponent comp, Transferable t) {
			boolean done = false;
			TreePath sp = jTree1.getSelectionPath();
			BookmarkBase target = sp == null ? null : (BookmarkBase) sp.getLastPathComponent();
			try {
				BookmarkBase bb = null;
				if(t.isDataFlavorSupported(dfBookmark)) {
					bb = (BookmarkBase) t.getTransferData(dfBookmark);
				} else if(t.isDataFlavorSupported(dfBookmarkFolder)) {
					bb = (BookmarkBase) t.getTransferData(dfBookmarkFolder);
				}
				// True for a link or a collapsed non-root folder, where the item goes before the
				// target as a sibling; otherwise it goes to the top of the open folder or root.
				boolean targetIsLeafOrClosed = target != null && target != bookmarks && (target instanceof Bookmark || !jTree1.isExpanded(sp));
				if(target == null) target = bookmarks;
				if(bb != null) {
					// A folder never moves into itself or into one of its own sub-folders.
					for(BookmarkBase p = target; p != null; p = p.getParent())
						if(p == bb) return false;
					BookmarkFolder oldParent = bb.getParent();
					int oldIndex = bb.getIndex();
					// the position the tree model sees, which differs from oldIndex while filtering
					int oldModelIndex = oldParent.getIndex(bb);
					// A move into an open folder happens unless that folder is already the parent,
					// except at the root where the item is moved to the top.
					if(!targetIsLeafOrClosed && (!target.equals(oldParent) || target.equals(bookmarks))) {
						BookmarkFolder parent = (BookmarkFolder) target;
						oldParent.remove(bb);
						mod.nodesWereRemoved(oldParent, new int[] {oldModelIndex}, new Object[] {bb});
						parent.insertElementAt(bb, 0);
						mod.nodesWereInserted(parent, new int[] {0});
						done = true;
					} else {
						BookmarkFolder parent = target.getParent();
						// Nothing happens only when the item lands where it is. Dropping onto its
						// own open parent, not the root, moves it out to the grandparent, just
						// before that folder.
						if(!parent.equals(oldParent) || oldIndex != target.getIndex() || target.equals(oldParent)) {
							oldParent.remove(bb);
							mod.nodesWereRemoved(oldParent, new int[] {oldModelIndex}, new Object[] {bb});
							// The target's index is read after the removal, so the item still
							// lands right before it; with [a,bb,c,target], removing bb leaves
							// target at 2 and inserting there gives [a,c,bb,target].
							parent.insertElementAt(bb, target.getIndex());
							mod.nodesWereInserted(parent, new int[] {parent.getIndex(bb)});
							done = true;
						}
					}
				} else {
					String urlStr = null;
					// Text is accepted only if it parses as a URL; otherwise the exception is
					// caught and nothing is added.
					if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						String s = ((String)t.getTransferData(DataFlavor.stringFlavor)).trim();
						new URL(s);	// throws if invalid
						urlStr = s;
					} else if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						// Each file becomes a link titled with its URL; into an open folder every
						// one is inserted at 0, so f1 then f2 ends as [f2,f1]. createBookmark
						// saves on its own, hence the early return.
						List<File> fls = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
						if(fls != null) {
							for(File f : fls) {
								String s = f.toURL().toString();
								theTree.createBookmark(target, !targetIsLeafOrClosed, s, s);
								done = true;
							}
						}
						if(done) return true;
					}
					if(urlStr != null) {
						theTree.createBookmark(target, !targetIsLeafOrClosed, urlStr, urlStr);
						return true;
					}
				}
			} catch(Throwable tr) {
				tr.printStackTrace();
			}
			// Only moves reach this save, since bookmark creation has already saved.
			if(done) saveBookmarkTree();
			return done;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			for(DataFlavor d : transferFlavors)
				if(d.equals(dfBookmarkFolder) || d.equals(DataFlavor.javaFileListFlavor) || dfList.contains(d))
					return true;
			return false;
		}

		/**
		 * A folder offers only the folder flavor; a link also offers its href as text and as a URI
		 * list whose line ends in CRLF.
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			TreePath sp = jTree1.getSelectionPath();
			if(sp != null) {
				final BookmarkBase bb = (BookmarkBase) sp.getLastPathComponent();
				if(bb instanceof BookmarkFolder) {
					final BookmarkFolder bf = (BookmarkFolder) bb;
					return new Transferable() {

						@Override
						public DataFlavor[] getTransferDataFlavors() {
							return dfsFolder;
						}

						@Override
						public boolean isDataFlavorSupported(DataFlavor flavor) {
							return flavor.equals(dfBookmarkFolder);
						}

						@Override
						public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
							if(flavor.equals(dfBookmarkFolder)) {
								return bf;
							}
							throw new UnsupportedFlavorException(flavor);
						}
					};
				} else if (bb instanceof Bookmark) {
					final Bookmark b = (Bookmark) bb;
					return new Transferable() {

						@Override
						public DataFlavor[] getTransferDataFlavors() {
							return dfs;
						}

						@Override
						public boolean isDataFlavorSupported(DataFlavor flavor) {
							return dfList.contains(flavor);
						}

						@Override
						public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
							if(flavor.equals(dfBookmark)) {
								return b;
							} else if(flavor.equals(DataFlavor.stringFlavor)) {
								return b.getHref();
							} else if(flavor.equals(dfUriList)) {
								return new ByteArrayInputStream((b.getHref() + "\r\n").getBytes());
							}
							throw new UnsupportedFlavorException(flavor);
						}
					};
				}
			}
			// Used when nothing is selected.
			return super.createTransferable(c);
		}

		@Override
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}
	}
	private Refresher refresher = new Refresher("bookmark_refresher")
	{
		@Override
		protected void performRefresh()
		{
			_refreshTheTree();
		}
	};
	public void refreshTheTree()
	{
		refresher.refresh();
	}
	/**
	 * An empty mask switches the filter off. Otherwise every link is matched by its lowercased
	 * title, and the flags propagate to folders before the filtered view is shown or updated.
	 */
	private void _refreshTheTree() {
		if(searchMaskJPanel1.isEmpty()) {
			if(usesVisibility) updateVisibility(false);
		} else {
			bookmarks.walk(new Visitor<Bookmark> () {

				@Override
				public void visit(Bookmark b) {
					b.setVisible(searchMaskJPanel1.matches(b.getTitle().toLowerCase()));
				}
			});
			updateVisibility(true);
		}
	}

	/**
	 * Creates the popup items without action listeners; getPopupLocation attaches them per
	 * selection.
	 */
	private void initComponents() {

		jPopupMenu1 = new javax.swing.JPopupMenu();
		jMenuItem_navigate = new javax.swing.JMenuItem();
		jMenuItem_drop = new javax.swing.JMenuItem();
		jMenuItem_addNewBookmark = new javax.swing.JMenuItem();
		jMenuItem_createNewFolder = new javax.swing.JMenuItem();
		jMenuItem_rename = new javax.swing.JMenuItem();
		searchMaskJPanel1 = new jalvotra.SearchMaskJPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		// The tree is the TheTree instance, already built by its field initializer before the
		// constructor body runs.
		jTree1 = theTree;

		jMenuItem_navigate.setMnemonic('N');
		jMenuItem_navigate.setText("Navigate");
		jPopupMenu1.add(jMenuItem_navigate);

		jMenuItem_drop.setMnemonic('D');
		jMenuItem_drop.setText("Drop");
		jPopupMenu1.add(jMenuItem_drop);

		jMenuItem_addNewBookmark.setMnemonic('A');
		jMenuItem_addNewBookmark.setText("Add Bookmark Here");
		jPopupMenu1.add(jMenuItem_addNewBookmark);

		jMenuItem_createNewFolder.setMnemonic('F');
		jMenuItem_createNewFolder.setText("Create Folder Here");
		jPopupMenu1.add(jMenuItem_createNewFolder);

		jMenuItem_rename.setMnemonic('R');
		jMenuItem_rename.setText("Rename");
		jPopupMenu1.add(jMenuItem_rename);

		setLayout(new java.awt.BorderLayout());
		add(searchMaskJPanel1, java.awt.BorderLayout.NORTH);

		jTree1.setBackground(new java.awt.Color(238, 238, 238));
		jTree1.setComponentPopupMenu(jPopupMenu1);
		jTree1.setAutoscrolls(true);
		jTree1.setDragEnabled(true);
		jTree1.setLargeModel(true);
		// The root folder stays hidden, and its children appear as top-level rows with their own
		// handles.
		jTree1.setRootVisible(false);
		jTree1.setShowsRootHandles(true);
		jTree1.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jTree1MouseEntered(evt);
			}
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jTree1MousePressed(evt);
			}
		});
		jScrollPane1.setViewportView(jTree1);

		add(jScrollPane1, java.awt.BorderLayout.CENTER);
	}

	private void jTree1MouseEntered(java.awt.event.MouseEvent evt) {
		jTree1.grabFocus();
	}

	/**
	 * Tree that also owns the popup actions and the edits behind them; each menu item keeps
	 * exactly one action listener, replaced whenever the popup is requested.
	 */
	private class TheTree extends JTree {
		{
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		}
		Map<JMenuItem, ActionListener> listeners = new Hashtable<JMenuItem, ActionListener>();
		public void expandAll() {
			// getRowCount is re-read on each pass, so rows that appear after an expansion are
			// visited too and nested folders open as well.
			for(int i = 0;i < getRowCount();i++) {
				if(isCollapsed(i))
					expandRow(i);
			}
		}
		private void setActionListener(JMenuItem mi, ActionListener al) {
			ActionListener old = listeners.get(mi);
			if(old != null) mi.removeActionListener(old);
			mi.addActionListener(al);
			listeners.put(mi, al);
		}
		/**
		 * Asks for a name in a modal dialog and stops on cancel or a blank name. The folder goes
		 * to the top of an open folder, or before b in its parent otherwise, and the model gets
		 * its filtered index.
		 */
		public void createFolder(final BookmarkBase b, boolean isOpenedFolder) {
			JOptionPane op = new JOptionPane("Folder Name:", JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			op.setWantsInput(true);
			JDialog dlg = op.createDialog(JPanel_Bookmarks.this.getTopLevelAncestor(), "Enter The Folder Name");
			dlg.setModal(true);
			dlg.setVisible(true);
			Integer val = (Integer) op.getValue();
			if(val == null || val != JOptionPane.OK_OPTION) return;
			String iv = (String) op.getInputValue();
			if(iv == null || (iv = iv.trim()).length() == 0) return;
			BookmarkFolder folder = new BookmarkFolder();
			folder.setTitle(iv);
			if(isOpenedFolder) {
				BookmarkFolder bf = (BookmarkFolder) b;
				bf.insertElementAt(folder, 0);
				mod.nodesWereInserted(bf, new int[] {0});
			} else {
				BookmarkFolder parent =  b.getParent();
				int ix = parent._getIndex(b);
				parent.insertElementAt(folder, ix);
				mod.nodesWereInserted(parent, new int[] {parent.getIndex(folder)});
			}
			saveBookmarkTree();
		}
		/**
		 * Bookmarks the main frame's current position, using its string form as the URL and its
		 * title.
		 */
		public void createBookmark(BookmarkBase b, boolean isOpenedFolder) {
			MainFrame.History.Item it = MainFrame.frame.currentPosition();
			createBookmark(b, isOpenedFolder, it.toString(), it.getTitle());
		}
		public void createBookmark(BookmarkBase b, boolean isOpenedFolder, String url, String title) {
			Bookmark bm = new Bookmark();
			bm.setTitle(title);
			bm.setHref(url);
			if(isOpenedFolder) {
				BookmarkFolder bf = (BookmarkFolder) b;
				bf.insertElementAt(bm, 0);
				mod.nodesWereInserted(bf, new int[] {0});
			} else {
				BookmarkFolder parent =  b.getParent();
				int ix = parent._getIndex(b);
				parent.insertElementAt(bm, ix);
				mod.nodesWereInserted(parent, new int[] {parent.getIndex(bm)});
			}
			saveBookmarkTree();
		}
		public void drop(BookmarkBase b) {
			if(JOptionPane.showConfirmDialog(
					JPanel_Bookmarks.this.getTopLevelAncestor(),
					"Do You Really Want to Remove the " + (b instanceof Bookmark ? "Bookmark" : "Folder") + ": \"" + b.getTitle() + "\" ?",
					"Remove", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;
			BookmarkFolder parent = b.getParent();
			// The model index must be read before removal, since the node is gone from the folder
			// afterwards.
			int rmx = parent.getIndex(b);
			parent.remove(b);
			mod.nodesWereRemoved(parent, new int[] {rmx}, new Object[] {b});
			saveBookmarkTree();
		}
		public void rename(BookmarkBase b) {
			// A null result means the rename was cancelled, and nothing changes.
			String s = JDialog_BookmarkRename.invoke(b.getTitle());
			if(s != null) {
				b.setTitle(s);
				mod.nodeChanged(b);
				saveBookmarkTree();
			}
		}
		@Override
		public Point getPopupLocation(MouseEvent evt) {
			TreePath selPath = getSelectionPath();
			// With no selection, only adding a link or folder at the top of the root is offered.
			if(selPath == null) {
				jMenuItem_addNewBookmark.setVisible(true);
				jMenuItem_createNewFolder.setVisible(true);
				jMenuItem_drop.setVisible(false);
				jMenuItem_navigate.setVisible(false);
				jMenuItem_rename.setVisible(false);
				setActionListener(jMenuItem_createNewFolder, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						createFolder(bookmarks, true);
					}
				});
				setActionListener(jMenuItem_addNewBookmark, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						createBookmark(bookmarks, true);
					}
				});
			} else {
				final BookmarkBase bb = (BookmarkBase) selPath.getLastPathComponent();
				setActionListener(jMenuItem_drop, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						drop(bb);
					}
				});
				jMenuItem_rename.setVisible(true);
				setActionListener(jMenuItem_rename, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						rename(bb);
					}
				});
				if(bb instanceof Bookmark) {
					final Bookmark b = (Bookmark) bb;
					jMenuItem_addNewBookmark.setVisible(true);
					jMenuItem_createNewFolder.setVisible(true);
					jMenuItem_drop.setVisible(true);
					jMenuItem_navigate.setVisible(true);
					setActionListener(jMenuItem_createNewFolder, new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							createFolder(b, false);
						}
					});
					setActionListener(jMenuItem_addNewBookmark, new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							createBookmark(b, false);
						}
					});
					setActionListener(jMenuItem_navigate, new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							MainFrame.frame.navigate(b.getHref());
						}
					});
				} else if(bb instanceof BookmarkFolder) {
					jMenuItem_addNewBookmark.setVisible(true);
					jMenuItem_createNewFolder.setVisible(true);
					// A folder can be dropped only when empty, and while filtering that means it
					// has no visible children.
					jMenuItem_drop.setVisible(((BookmarkFolder)bb).isEmpty());
					jMenuItem_navigate.setVisible(false);
					setActionListener(jMenuItem_createNewFolder, new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// Whether the folder is collapsed is read when the item is clicked,
							// not when the popup opened.
							createFolder(bb, !isCollapsed(selPath));
						}
					});
					setActionListener(jMenuItem_addNewBookmark, new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							createBookmark(bb, !isCollapsed(selPath));
						}
					});
				}
			}
			return super.getPopupLocation(evt);
		}
	}
	private void jTree1MousePressed(java.awt.event.MouseEvent evt) {
		// A double click with the left button on an already selected link row navigates to its
		// href.
		if(evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() > 1 && jTree1.getRowForLocation(evt.getX(), evt.getY()) != -1) {
			TreePath selPath = jTree1.getPathForLocation(evt.getX(), evt.getY());
			if(selPath != null && selPath.equals(jTree1.getSelectionPath())) {
				BookmarkBase bb = (BookmarkBase) selPath.getLastPathComponent();
				if(bb instanceof Bookmark) {
					Bookmark b = (Bookmark) bb;
					MainFrame.frame.navigate(b.getHref());
				}
			}
		}
	}

	/**
	 * Initialized before the constructor body, which initComponents relies on when it assigns
	 * jTree1.
	 */
	private TheTree theTree = new TheTree();
	private javax.swing.JMenuItem jMenuItem_addNewBookmark;
	private javax.swing.JMenuItem jMenuItem_createNewFolder;
	private javax.swing.JMenuItem jMenuItem_drop;
	private javax.swing.JMenuItem jMenuItem_navigate;
	private javax.swing.JMenuItem jMenuItem_rename;
	private javax.swing.JPopupMenu jPopupMenu1;
	private javax.swing.JScrollPane jScrollPane1;
	/**
	 * The same object as theTree, typed as a plain JTree.
	 */
	private javax.swing.JTree jTree1;
	private jalvotra.SearchMaskJPanel searchMaskJPanel1;
}
