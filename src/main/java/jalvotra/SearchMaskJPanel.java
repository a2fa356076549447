/*
 * Provides a three-field name filter (begins with, contains, ends with) with a clear button, and
 * reshapes the fields as the user types. Every edit fires the internal listener dl, which runs
 * doResizeIfNeed to give non-empty side fields a third of the shared width. Panel resizes go
 * through formComponentResized instead. The clear button restores the bounds captured by the first
 * doLayout, so layout must have happened before it is pressed. Callers read the trimmed,
 * lowercased criteria through the getters or test a string with matches, and can attach their own
 * listener to react to edits.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SearchMaskJPanel extends javax.swing.JPanel {
  /**
   * The internal resize listener is registered here, before any caller listener added through
   * addDocumentListener.
   */
  public SearchMaskJPanel() {
    initComponents ();
    MainFrame.createPressedIcon(clear_jButton);
    startsWithArea.getDocument().addDocumentListener(dl);
    endsWithArea.getDocument().addDocumentListener(dl);
    containsArea.getDocument().addDocumentListener(dl);
    FocusGrabber.set(containsArea,startsWithArea,endsWithArea);
  }

  public void setTooltips(String entitiesName) {
    startsWithArea.setToolTipText("Show Only "+entitiesName+" Those Begin With ...");
    containsArea.setToolTipText("Show Only "+entitiesName+" Those Contain  ...");
    endsWithArea.setToolTipText("Show Only "+entitiesName+" Those End With ...");
  }

  /**
   * Records the initial field bounds only on the first layout. Only the height of initial_contains
   * is used later, by the clear button.
   */
  public void doLayout() {
    super.doLayout();
    if(initial_contains==null) {
      Rectangle rc = getBounds();
      rc.width-=100;
      initial_contains=rc;
      initial_starts = startsWithArea.getBounds();
      initial_ends = endsWithArea.getBounds();
    }
  }

  /**
   * Measures the pixel width of the whole text: the right edge of the caret rectangle after the
   * last character, plus the scroll offset. It returns 0 for an empty field, or if the view cannot
   * be computed and the call throws.
   */
  static int getTextWidth(JTextField tc) {
    try {
      int sz = tc.getDocument().getLength();
      if(sz<=0) return 0;
      Rectangle rc = tc.modelToView(sz);
      return (int)(rc.getWidth()+rc.getX())+tc.getScrollOffset();
    }
    catch(Throwable t) {
      return 0;
    }
  }

  /**
   * Keeps the three fields' combined width fixed and redistributes it. A side field with text gets
   * a third, an empty one its initial width, and contains gets the rest. Example: widths 20/200/20
   * give a total of 240 and a third of 80. With text only in starts, starts becomes 80, ends 20
   * and contains 240-80-20=140. Revalidation happens only if some width changed.
   */
  private void doResizeIfNeed() {
    int sz_contains = getTextWidth(containsArea);
    int ws_contains = containsArea.getWidth();
    
    int sz_starts = getTextWidth(startsWithArea);
    int ws_starts = startsWithArea.getWidth();

    int sz_ends = getTextWidth(endsWithArea);
    int ws_ends = endsWithArea.getWidth();

    int ws_all = ws_starts+ws_contains+ws_ends;
    int w3 = ws_all/3; 

    int pp_starts = sz_starts==0 ? (int)initial_starts.getWidth(): w3;
    int pp_ends = sz_ends==0 ? (int)initial_ends.getWidth(): w3;
    int pp_contains = ws_all-pp_starts-pp_ends;


    boolean rev = false;

    boolean fc = pp_contains!=ws_contains;
    boolean fs = pp_starts!=ws_starts;
    boolean fe = pp_ends!=ws_ends;

    int delta_s = pp_starts-ws_starts;

    if(fc) {
      rev = true;
      int delta = pp_contains-ws_contains;
      Dimension r=containsArea.getSize();
      r.width+=delta;
      containsArea.setPreferredSize(r.getSize());
    }

    if(fe) {
      rev = true;
      int delta = pp_ends-ws_ends;
      Dimension r=endsWithArea.getSize();
      r.width+=delta;
      endsWithArea.setPreferredSize(r.getSize());
    }

    if(fs) {
      rev = true;
      Dimension r=startsWithArea.getSize();
      r.width+=delta_s;
      startsWithArea.setPreferredSize(r.getSize());
    }

    if(rev) revalidate();
  }

  /**
   * Shared by all three fields, so any insert, removal or attribute change re-evaluates the
   * widths.
   */
  DocumentListener dl  = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        doResizeIfNeed();
      }
      public void removeUpdate(DocumentEvent e) {
        doResizeIfNeed();
      }
      public void changedUpdate(DocumentEvent e) {
        doResizeIfNeed();
      }
  };

  /**
   * Captured once in doLayout. They stay null until then.
   */
  Rectangle initial_contains,initial_starts,initial_ends;

    private JButton clear_jButton;
    private JTextField containsArea;
    private JTextField endsWithArea;
    private JTextField startsWithArea;
  public String getContains() {
    return get(containsArea);
  }
  public String getStartsWith() {
    return get(startsWithArea);
  }
  public String getEndsWith() {
    return get(endsWithArea);
  }

  /**
   * Blank text becomes null, so callers can test for an absent criterion with a single null check.
   */
  private String get(JTextField f) {
    String tx = f.getText();
    if(tx!=null)tx=tx.trim().toLowerCase();
    if(tx.length()==0)tx=null;
    return tx;
  }

  /**
   * Adds an extra listener to all three fields, so callers are notified of any filter edit.
   */
  public void addDocumentListener(DocumentListener dl) {
    containsArea.getDocument().addDocumentListener(dl);
    startsWithArea.getDocument().addDocumentListener(dl);
    endsWithArea.getDocument().addDocumentListener(dl);
  }

  private void initComponents() {
    clear_jButton = new JButton();
    startsWithArea = new JTextField();
    containsArea = new JTextField();
    endsWithArea = new JTextField();


    setMinimumSize(new Dimension(140, 29));
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent evt) {
        formComponentResized(evt);
      }
    });

    clear_jButton.setIcon(new ImageIcon(getClass().getResource("/jalvotra/res/blackcross.png"))); // NOI18N
    clear_jButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    clear_jButton.setBorderPainted(false);
    clear_jButton.setContentAreaFilled(false);
    clear_jButton.setDoubleBuffered(true);
    clear_jButton.setPreferredSize(new Dimension(17, 17));
    clear_jButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        clear_jButtonActionPerformed(evt);
      }
    });
    add(clear_jButton);

    startsWithArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
    startsWithArea.setToolTipText("Show Only Classes Those Begin With ...");
    startsWithArea.setBorder(BorderFactory.createBevelBorder(1));
    startsWithArea.setPreferredSize(new Dimension(20, 19));
    add(startsWithArea);

    containsArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
    containsArea.setToolTipText("Show Only Classes Those Contain  ...");
    containsArea.setBorder(BorderFactory.createBevelBorder(1));
    containsArea.setPreferredSize(new Dimension(200, 19));
    add(containsArea);

    endsWithArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
    endsWithArea.setToolTipText("Show Only Classes Those End With ...");
    endsWithArea.setBorder(BorderFactory.createBevelBorder(1));
    endsWithArea.setPreferredSize(new Dimension(20, 19));
    add(endsWithArea);

  }

  /**
   * Divides the panel width minus 80 pixels (w): a side field holding text gets w/3, an empty one
   * 20. Example: a panel 380 wide gives w=300; with text only in starts, starts is 100, ends 20
   * and contains 300-100-20=180.
   */
  private void formComponentResized(ComponentEvent evt) {
    Rectangle rc = getBounds();
    int w = rc.width-80;
    boolean sta = Utils.isSet(startsWithArea.getText());
    boolean ena = Utils.isSet(endsWithArea.getText());

    rc = containsArea.getBounds();
    rc.width = w;
    if(sta)
      rc.width-=w/3;
    else
      rc.width-=20;

    if(ena)
      rc.width-=w/3;
    else
      rc.width-=20;

    containsArea.setPreferredSize(rc.getSize());


    rc = endsWithArea.getBounds();
    rc.width= ena? w/3 : 20;
    endsWithArea.setPreferredSize(rc.getSize());

    rc = startsWithArea.getBounds();
    rc.width= sta? w/3 : 20;
    startsWithArea.setPreferredSize(rc.getSize());

    revalidate();
  }

    /**
     * Clearing the texts fires dl for each field. The bounds are then set directly and
     * revalidated, under the tree lock so the text and bounds change together relative to layout.
     */
    private void clear_jButtonActionPerformed(ActionEvent evt) {
      synchronized(getTreeLock()) {
        containsArea.setText("");
        startsWithArea.setText("");
        endsWithArea.setText("");

        Rectangle rc = getBounds();
        rc.width-=80;
        rc.height=initial_contains.height;
        containsArea.setBounds(rc);
        startsWithArea.setBounds(initial_starts);
        endsWithArea.setBounds(initial_ends);
        revalidate();
      }
    }

  /**
   * True only when all three criteria are blank.
   */
  public boolean isEmpty() {
      String contains = Utils.nullify(getContains());
      String starts = Utils.nullify(getStartsWith());
      String ends = Utils.nullify(getEndsWith());
      return contains==null&&starts==null&&ends==null;
  }

  /**
   * Each blank criterion is skipped. The criteria are lowercase but s is used as given, so pass a
   * lowercased s for a case-insensitive match.
   */
  public boolean matches(String s) {
      String contains = Utils.nullify(getContains());
      String starts = Utils.nullify(getStartsWith());
      String ends = Utils.nullify(getEndsWith());
      return  (starts == null || s.startsWith(starts))
            && (contains == null || s.indexOf(contains)>=0)
            && (ends == null || s.endsWith(ends));
  }

}
