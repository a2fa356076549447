/*
 * Defines data transfer flavors for bookmarks, bookmark folders, URI lists and plain strings,
 * grouped into arrays and a list.
 */
package jalvotra;

import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.List;

public class DataFlavors {

  private static DataFlavor _df(String mime) {
    try {
      return new DataFlavor(mime);
    }
    catch (ClassNotFoundException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public final static DataFlavor dfBookmark = new DataFlavor(JPanel_Bookmarks.Bookmark.class, "Bookmark");
  public final static DataFlavor dfBookmarkFolder = new DataFlavor(JPanel_Bookmarks.BookmarkFolder.class, "Bookmark Folder");
  /**
   * Declared before dfs because static fields initialize in textual order; if the MIME class
   * lookup fails, _df yields null here.
   */
  public final static DataFlavor dfUriList = _df("text/uri-list");

  public final static DataFlavor[] dfs = new DataFlavor[]
          {
                  dfBookmark, dfUriList, DataFlavor.stringFlavor
          };
  public final static DataFlavor[] dfsFolder = new DataFlavor[]
          {
                  dfBookmarkFolder
          };
  /**
   * Fixed-size view backed by dfs.
   */
  public final static List<DataFlavor> dfList = Arrays.asList(dfs);
}
