/*
 * Shows a modal dialog that edits MainFrame.assemblies, the list of Javadoc docsets, as a table
 * with Enabled, Managed and Dataset columns. TheTableModel keeps the Assembly objects themselves
 * as rows. Checkbox changes and the TheDocsetEditor dialog change those objects in place after
 * doBackup has snapshotted them, while additions and removals are only collected in the added and
 * removed sets. OK applies those sets to assemblies, rebuilds the tree and saves the
 * configuration; Cancel or closing the window calls doRestore to swap the snapshots back. Turning
 * on a J2SE docset turns off the other enabled ones, and turning one off or removing it turns on
 * the next disabled one.
 */
package jalvotra;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Collection;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DocsetListEditorPanel extends javax.swing.JPanel {
  
  /**
   * The model installed by the constructor; the selection listener, TheTable and the button
   * handlers all read it.
   */
  TheTableModel dataModel;
  
  /**
   * Creates new form DocsetListEditorPanel
   */
  public DocsetListEditorPanel() {
    // Must run first: TheTableModel's constructor copies its column names from the placeholder
    // model that initComponents puts on jTable_sources.
    initComponents();
    // The assignment is evaluated as the argument, so dataModel is already set when setModel fires
    // and TheTable's renderer and isCellEditable read it.
    jTable_sources.setModel(dataModel = 
        new TheTableModel(MainFrame.assemblies));
    ListSelectionModel sm = jTable_sources.getSelectionModel();
    sm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Edit and Remove are enabled only for a selected row that is not a jPackage; a J2SE docset
    // can be removed only while another J2SE row exists, e.g. with two J2SE rows the count is 2 >
    // 1, so Remove is enabled.
    sm.addListSelectionListener(new ListSelectionListener() { 
      @Override public void valueChanged(ListSelectionEvent e) {
        int row = jTable_sources.getSelectedRow();
        boolean f = row >= 0;
        if (f)
          f = !dataModel.getSelection().jPackage;
        if (f) {
          if (dataModel.getSelection().isJ2se_docset()) {
            jButton_remove.setEnabled(dataModel.j2seDocsetCount() > 1);
          }
          else
            jButton_remove.setEnabled(true);
        }
        else
          jButton_remove.setEnabled(false);
        jButton_edit.setEnabled(f);
      } 
    });
    
    TableColumnModel tcm = jTable_sources.getColumnModel();
    // Header renderer with the small bold font, shared by all three columns.
    DefaultTableCellRenderer tcr = new DefaultTableCellRenderer() {
      @Override 
      public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(jTable_sources, value, isSelected, hasFocus, row, column);
        c.setFont(MainFrame.smallBoldFont);
        return c;
      }
    };
    JTableHeader th = jTable_sources.getTableHeader();
    th.setReorderingAllowed(false);
    th.setResizingAllowed(false);
    // Copies the default header colours so the custom renderer still looks like a header.
    tcr.setBackground(th.getBackground());
    tcr.setForeground(th.getForeground());
    tcm.getColumn(0).setHeaderRenderer(tcr);
    tcm.getColumn(0).sizeWidthToFit();
    tcm.getColumn(1).setHeaderRenderer(tcr);
    tcm.getColumn(1).sizeWidthToFit();
    tcm.getColumn(2).setHeaderRenderer(tcr);
    // The Dataset column rejects every edit, so names and versions change only through the Edit
    // dialog.
    tcm.getColumn(2).setCellEditor(new DefaultCellEditor(new JTextField()) {
      @Override public boolean isCellEditable(EventObject anEvent) { return false; }
    });
    // Clear Caches starts enabled only when MainFrame.anyIndexCache reports a cache.
    jButton_dropCaches.setEnabled(MainFrame.anyIndexCache());
  }

  /**
   * Rows are the MainFrame.Assembly objects themselves, not Vectors of cell values. That is why
   * getValueAt, setValueAt and setDataVector are all overridden. Edits change those objects in
   * place, and doBackup records the first state of each one so that Cancel can undo them.
   */
  public class TheTableModel extends DefaultTableModel {
    
    /**
     * Counts every row flagged as a J2SE docset, enabled or not; used to guard Remove, the Enabled
     * checkbox and the editor's last-J2SE check.
     */
    public int j2seDocsetCount() {
      int cnt = 0;
      for (Object obj: dataVector)
        if (((MainFrame.Assembly) obj).isJ2se_docset())
          cnt++;
      
      return cnt;
    }
    
    /**
     * Returns null when nothing is selected; Edit is enabled only with a selection, so its handler
     * does not pass null here.
     */
    public MainFrame.Assembly getSelection() {
      int row = jTable_sources.getSelectedRow();
      return row >= 0 ? (MainFrame.Assembly) ((Vector) dataVector).elementAt(row) : null;
    }
    
    
    
    @Override 
    public String getColumnName(int column) {
      // super.getColumnName reads the identifiers copied into colIDs, so headers show the
      // placeholder names followed by two spaces.
      String cn = super.getColumnName(column); 
      return cn + "  ";
    }
    
    /**
     * Column identifiers taken from the placeholder model in the constructor.
     */
    Vector colIDs = new Vector();
    /**
     * Must be built while the placeholder model is still on jTable_sources. The collection is
     * copied into a new Vector, so row additions and removals do not touch MainFrame.assemblies
     * until OK.
     */
    public TheTableModel(Collection<MainFrame.Assembly> coll) {
      DefaultTableModel initialTM = (DefaultTableModel) jTable_sources.getModel();
      for (int i = 0; i < initialTM.getColumnCount(); i++)
        colIDs.add(initialTM.getColumnName(i));
        
      setDataVector(new Vector(coll), colIDs);
    }
  
    /**
     * Both sets order and de-duplicate by Assembly.compareTo. They only take effect when OK is pressed,
     * so Cancel drops them without touching assemblies.
     */
    TreeSet<MainFrame.Assembly> removed = new TreeSet(), added = new TreeSet();
    /**
     * Maps each edited original to its clone taken before its first change in this session.
     */
    Hashtable<MainFrame.Assembly, MainFrame.Assembly> backup = new Hashtable(); 
    /**
     * Only the first snapshot of an object is kept, so later edits cannot overwrite the state
     * Cancel must restore. Rows in added are matched by identity and skipped.
     */
    void doBackup(MainFrame.Assembly orig) {
      if (!backup.containsKey(orig) && added.stream().noneMatch(a -> a == orig)) 
        backup.put(orig, orig.clone());
    }   
    
    /**
     * Swaps each edited original in assemblies for its snapshot. Rows added in this session are
     * never backed up; they are only dropped because added is not applied.
     * The snapshots are marked changed and the originals' classes are dropped: the tree's classes
     * belong to the originals, so the tree is rebuilt from the snapshots' own.
     */
    public void doRestore() {
      // With an empty backup, none of these steps change anything and the tree is not rebuilt;
      // removed and added need no undo because they were never applied.
      MainFrame.assemblies.removeIf(backup::containsKey);
      MainFrame.classes.removeIf(c -> backup.containsKey(c.envelope()));
      backup.values().forEach(a -> a.setChanged(true));
      MainFrame.assemblies.addAll(backup.values());
      if (!backup.isEmpty())
        MainFrame.frame.adjustTheTree();
    }
    
    /**
     * Removing an enabled J2SE docset first enables the first other disabled J2SE docset. The row
     * is recorded in removed and dropped from added by identity before the model row goes.
     */
    @Override public void removeRow(int row) {
      MainFrame.Assembly a = (MainFrame.Assembly) ((Vector) dataVector).elementAt(row);
      if (a.isJ2se_docset() && a.isEnabled())
        updateJ2se_docsets(row, false);
      removed.add(a);
      added.removeIf(x -> x == a);
      super.removeRow(row);
    }
   
    /**
     * Matches when compareTo reports equality, not by identity. The editor calls it with a needle
     * carrying only a version and project ID.
     */
    public boolean contains(MainFrame.Assembly needle) {
      for (MainFrame.Assembly a: (Vector<MainFrame.Assembly>) (Vector) dataVector) 
        if (needle.compareTo(a) == 0)
          return true;
      
      return false;
    }
    
    /**
     * Same as contains but skips sel by identity, so an edited docset does not match its own row.
     */
    public boolean containsMore(MainFrame.Assembly needle, MainFrame.Assembly sel) {
      for (MainFrame.Assembly a: (Vector<MainFrame.Assembly>) (Vector) dataVector) 
        if (a != sel && needle.compareTo(a) == 0)
          return true;
      
      return false;
    }
    
    /**
     * New docsets start unmanaged. The rows are rebuilt as a sorted TreeSet plus a, then a's new
     * position is found by identity so the insert can be fired, selected and scrolled to. If a row
     * comparing equal already exists, the TreeSet keeps that row, no position is found and no
     * event fires; onOK's duplicate check runs before this.
     */
    public void addNew(MainFrame.Assembly a) {
      TreeSet<MainFrame.Assembly> aset = new TreeSet(dataVector);
      a.setManaged(false);
      aset.add(a); 
      added.add(a);
      
      dataVector = new Vector(aset); 
      int row = -1;
      for (int i=0; i<dataVector.size(); i++) {
        if (a == ((Vector) dataVector).get(i)) {
          row = i;
          break;
        }
      }
      if (row >= 0) {
        fireTableRowsInserted(row, row);
        jTable_sources.getSelectionModel().setSelectionInterval(row, row); 
        jTable_sources.scrollRectToVisible((jTable_sources.getCellRect(row, 0, true)));
      }
    }
    
    /**
     * Returns null outside 0..size-1 or with no data, so TheTable.isCellEditable can call it
     * during any render.
     */
    public MainFrame.Assembly getRow(int row) {
      if (dataVector != null && (row >= 0 && row < dataVector.size()))
        return (MainFrame.Assembly) ((Vector) dataVector).elementAt(row);
      else
        return null;
    }
    
    /**
     * Column 0 is enabled, 1 is managed and 2 is the versioned name; any other column yields null.
     */
    @Override public Object getValueAt(int row, int column) {
      MainFrame.Assembly a = (MainFrame.Assembly) ((Vector) dataVector).elementAt(row);
      switch(column) {
      case 0:
        return a.isEnabled();
      case 1:
        return a.isManaged();
      case 2:
        return a.getVersionedName();
      }
      return null; 
    }
    
    /**
     * Finds the row with indexOf, which uses equals; if the docset is not a row, nothing changes.
     */
    public void updateJ2se_docsets(MainFrame.Assembly a, boolean v) {
      int row = dataVector.indexOf(a);
      if (row >= 0)
        updateJ2se_docsets(row, v);
    }
    
    /**
     * With v true, every other enabled J2SE docset is backed up and disabled. With v false, only
     * the first disabled one is enabled. Example: J2SE rows 1 (enabled) and 3 (disabled);
     * unchecking row 1 gives row=1, v=false, and k=3 is enabled before the loop stops.
     */
    public void updateJ2se_docsets(int row, boolean v) {
      for (int k=0; k<dataVector.size(); k++) {
        if (k != row) {
          MainFrame.Assembly x = (MainFrame.Assembly) ((Vector) dataVector).elementAt(k);
          if (x.isJ2se_docset()) {
            if (v && x.isEnabled()) {
              doBackup(x);
              x.setEnabled(false);
              fireTableCellUpdated(k, 0);
            }
            else if (!v && !x.isEnabled()) {
              doBackup(x);
              x.setEnabled(true);
              fireTableCellUpdated(k, 0);
              // Stops after one replacement so only one other J2SE docset is turned on.
              break;
            }
          }
        }
      } 
    }
    
    /**
     * Column 2 cannot be edited, so only Boolean checkbox values arrive here.
     */
    @Override public void setValueAt(Object aValue, int row, int column) {
      MainFrame.Assembly a = (MainFrame.Assembly) ((Vector) dataVector).elementAt(row);
      boolean v = ((Boolean)aValue).booleanValue();
      switch (column) {
      case 0: 
        boolean oldEnabled = a.isEnabled();
        // Only a real change is backed up and passed on to the other J2SE docsets.
        if (oldEnabled != v) {
          doBackup(a);
          a.setEnabled(v);
          if (a.isJ2se_docset()) 
            updateJ2se_docsets(row, v);
        }
        break;
      case 1:
        // A backup is made only when the flag differs, but the value is written either way.
        if (a.isManaged() !=  v)
          doBackup(a);
        a.setManaged(v);
        break;
      }
    }
    
    /**
     * Overridden because the base implementation pads every row as a Vector, which fails on rows
     * that are MainFrame.Assembly objects. Here the vectors are only stored and a structure change is
     * fired.
     */
    @Override public  void  setDataVector(Vector dataVector, Vector columnIdentifiers) {
      this.dataVector = dataVector;
      this.columnIdentifiers = columnIdentifiers;
      fireTableStructureChanged();
    }
    
    /**
     * Boolean makes JTable use checkbox renderers and editors for columns 0 and 1.
     */
    @Override public Class getColumnClass(int columnIndex) {
      return columnIndex == 2 ? String.class : Boolean.class;
    }

  }
  
  
  /**
   * Holds the open list dialog so editDocsetDescription can use it as the owner of the editor
   * dialog.
   */
  static JDialog dlg = null;
  
  /**
   * The dialog is modal, so setVisible blocks until OK or Cancel hide it or the window closes, and
   * then it is disposed. Cancel is the default button, so Enter cancels.
   */
  static void invokeTheDialog() {
    dlg = new JDialog(MainFrame.frame,
      "The Javadoc Sources", true);
    
    dlg.setResizable(false);
    DocsetListEditorPanel dlep = new DocsetListEditorPanel();
    dlg.setContentPane(dlep);
    dlg.getRootPane().setDefaultButton(dlep.jButton_cancel);
    dlg.pack();   
    Dimension sz = dlg.getSize();
    // Centres the dialog: on a 1920-pixel screen a 600-pixel dialog gets x = (1920 - 600) >> 1 =
    // 660.
    dlg.setLocation((Utils.screenDimension.width - sz.width)>>1, (Utils.screenDimension.height - sz.height)>>1);    
    // Closing the window undoes the changes as Cancel does.
    dlg.addWindowListener(new java.awt.event.WindowAdapter() {
      @Override public void windowClosing(java.awt.event.WindowEvent e) {
        // JDialog hides on close by default, so after the restore setVisible returns in
        // invokeTheDialog.
        dlep.dataModel.doRestore();
      }
    });
    dlg.setVisible(true);
    dlg.dispose();
  }
  
  
  /**
   * Builds the layout. The table spans grid rows 0-3 of column 0, Add, Edit, Clear Caches and
   * Remove fill column 1, and OK and Cancel share row 4.
   */
  private void initComponents() {
    jScrollPane1 = new javax.swing.JScrollPane();
    jTable_sources = new TheTable();
    jButton_OK = new javax.swing.JButton();
    jButton_add = new javax.swing.JButton();
    jButton_edit = new javax.swing.JButton();
    jButton_remove = new javax.swing.JButton();
    jButton_cancel = new javax.swing.JButton();
    jButton_dropCaches = new javax.swing.JButton();

    setLayout(new java.awt.GridBagLayout());
    setMinimumSize(new java.awt.Dimension(590, 320));
    setPreferredSize(new java.awt.Dimension(600, 310));
    jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
    jScrollPane1.setViewportBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, new java.awt.Color(122, 138, 153)));
    jTable_sources.setBackground(new java.awt.Color(238, 238, 238));
    // Placeholder model: the constructor replaces it, but TheTableModel first reads its three
    // column names.
    jTable_sources.setModel(new javax.swing.table.DefaultTableModel(
      new Object [][] {
        
      },
      new String [] {
        "Enabled", "Managed", "Dataset"
      }
    ) {
      Class[] types = new Class [] {
        java.lang.Boolean.class, java.lang.Boolean.class, java.lang.String.class
      };

      public Class getColumnClass(int columnIndex) {
        return types [columnIndex];
      }
    });
    jTable_sources.setFocusable(false);
    jTable_sources.setIntercellSpacing(new java.awt.Dimension(2, 1));
    jTable_sources.setOpaque(false);
    jTable_sources.setShowHorizontalLines(false);
    jTable_sources.setShowVerticalLines(false);
    jScrollPane1.setViewportView(jTable_sources);

    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 407;
    gridBagConstraints.ipady = 252;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 0);
    add(jScrollPane1, gridBagConstraints);

    jButton_OK.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_OK.setText("OK");
    jButton_OK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton_OKActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.ipadx = 37;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 350, 6, 0);
    add(jButton_OK, gridBagConstraints);

    jButton_add.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_add.setText("Add Docset ...");
    jButton_add.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton_addActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 11;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 9);
    add(jButton_add, gridBagConstraints);

    jButton_edit.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_edit.setText("Edit ..");
    jButton_edit.setEnabled(false);
    jButton_edit.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton_editActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 62;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 9);
    add(jButton_edit, gridBagConstraints);

    jButton_remove.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_remove.setText("Remove");
    jButton_remove.setEnabled(false);
    jButton_remove.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton_removeActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 47;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 9);
    add(jButton_remove, gridBagConstraints);

    jButton_cancel.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_cancel.setText("Cancel");
    jButton_cancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton_cancelActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.ipadx = 55;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 6, 9);
    add(jButton_cancel, gridBagConstraints);

    jButton_dropCaches.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_dropCaches.setText("Clear Caches");
    jButton_dropCaches.setMaximumSize(new java.awt.Dimension(130, 25));
    jButton_dropCaches.setMinimumSize(new java.awt.Dimension(130, 25));
    jButton_dropCaches.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton_dropCachesActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    add(jButton_dropCaches, gridBagConstraints);

  }

  /**
   * Clears every index cache and then disables itself, since nothing is left to clear.
   */
  private void jButton_dropCachesActionPerformed(java.awt.event.ActionEvent evt) {
    MainFrame.removeAllIndexCaches();
    jButton_dropCaches.setEnabled(false);
  }

  /**
   * Passing null makes doEditing create a fresh Assembly and treat it as new.
   */
  private void jButton_addActionPerformed(java.awt.event.ActionEvent evt) {
    editDocsetDescription(null, dataModel); 
  }

  /**
   * Validates and applies the editor dialog's fields to one Assembly. With a table model it works
   * inside the list dialog; without one it checks duplicates against MainFrame.assemblies.
   */
  static class TheDocsetEditor extends DocsetEditor_Dialog {
    MainFrame.Assembly sel;
    
    /**
     * Centres using the size available right after the superclass constructor.
     */
    private void adjustLocation() {
      Dimension sz = getSize();
      setLocation((Utils.screenDimension.width - sz.width)>>1, (Utils.screenDimension.height - sz.height)>>1);    
    }
    TheTableModel dataModel = null;
    public void setDataModel(TheTableModel dataModel) {this.dataModel = dataModel;}
    /**
     * old_j2se records the J2SE flag at construction so onOK can tell whether it changed.
     */
    boolean selIsNew, old_j2se;
    
    public TheDocsetEditor(JDialog dlg, MainFrame.Assembly sel, boolean selIsNew) {
      super(dlg, true);
      adjustLocation();
      this.sel = sel;
      this.selIsNew = selIsNew;
      old_j2se = sel.isJ2se_docset();
    }

    public TheDocsetEditor(JFrame frm, MainFrame.Assembly sel, boolean selIsNew) {
      super(frm, true);
      adjustLocation();
      this.sel = sel;
      this.selIsNew = selIsNew;
      old_j2se = sel.isJ2se_docset();
    }
    
    /**
     * Returns false and leaves sel unchanged when a field is empty, the last J2SE base is invalid,
     * a duplicate exists or the user declines a warning. Otherwise it writes the fields into sel
     * and sets accepted.
     */
    @Override protected boolean onOK(ActionEvent evt) {
      // Fields that Utils.nullify turns into null count as missing.
      String baseUrl = Utils.nullify(getBaseUrl()), version = Utils.nullify(getVersion()),
              projectID = Utils.nullify(getProjectID());
      boolean baseUrl_isnull = baseUrl == null, 
              version_isnull = version == null, 
              projectID_isnull = projectID == null;

      if (!(baseUrl_isnull || version_isnull || projectID_isnull)) {
        // Ensures a trailing slash, e.g. "docs/api" becomes "docs/api/".
        if (!baseUrl.endsWith("/"))
          baseUrl += "/";
        // When sel is the table's only J2SE docset, its base must pass both checkDocsetBase and
        // isJ2seBase, with no override.
        boolean fLastJ2se = dataModel != null && dataModel.j2seDocsetCount() == 1 && sel.isJ2se_docset();
        boolean f = MainFrame.checkDocsetBase(baseUrl);
        if (fLastJ2se && (!f || !MainFrame.isJ2seBase(baseUrl, true))) {
          JOptionPane.showMessageDialog(this, 
                            "Can Not Open The Javadoc Set Base.\nThe Last J2SE Docset Must Be Valid.", 
                            "Alert", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // For any other docset, an unreachable base can still be kept if the user answers Yes.
        if (!f) 
            f = JOptionPane.showConfirmDialog(this, 
                            "Can Not Open The Javadoc Set Base.\nAre you sure that you want to leave it so?", 
                            "Alert", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
            
        if (f) {
            URL u = null;
            // A home URL that mkUrl cannot parse is ignored: u stays null, the check is skipped
            // and the home URL is later set to null.
            try { u = MainFrame.mkUrl(getHomeUrl());} catch (Throwable t) {}
            if (u != null)
                f = MainFrame.checkUrl(u);
           
            if (!f) {
                f = JOptionPane.showConfirmDialog(this, 
                                  "Can Not Open The Project Documentation Home URL.\nAre you sure that you want to leave it so?",
                                  "Alert", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
            }
            if (f) {
              MainFrame.Assembly needle = new MainFrame.Assembly();
              needle.setVersion(getVersion());
              needle.setProjectID(getProjectID());
              // Without a model the duplicate check runs against assemblies. A new docset is
              // checked against every row. An edited one is checked against every row except
              // itself.
              f = (dataModel != null || !MainFrame.assemblies.contains(needle)) &&
                  (dataModel == null || !(selIsNew && dataModel.contains(needle)));
              // An edited docset is rejected if another row has the same ID and version.
              if (f && dataModel != null && !selIsNew && dataModel.containsMore(needle, sel)) 
                f = false;
              
              if (!f) {
                JOptionPane.showMessageDialog(this, 
                                    "A Docset With Such ID and Version Already Exists", 
                                    "Alert",  JOptionPane.ERROR_MESSAGE);
                return false;
              }
              
              // The snapshot must be taken before any setter changes sel.
              if (!selIsNew && dataModel != null)
                dataModel.doBackup(sel);
              
              // A listed docset leaves the ordered assemblies while its name and version change.
              boolean listed = !selIsNew && MainFrame.assemblies.removeIf(a -> a == sel);
              sel.setVersion(getVersion());
              sel.setProjectID(getProjectID());
              // Re-adding places the docset according to its new ID and version.
              if (listed)
                MainFrame.assemblies.add(sel);
              sel.setBaseUrl(baseUrl);
              sel.setHomeUrl(u);
              if (selIsNew && dataModel != null) 
                dataModel.addNew(sel);
            }
        }
              
        // The last J2SE docset keeps its flag; here it already passed isJ2seBase, so the flag is
        // still true.
        if (f && (selIsNew || !fLastJ2se))
          sel.setJ2se_docset(MainFrame.isJ2seBase(baseUrl, true));
        
        // A change of the J2SE flag updates the other J2SE rows: gaining the flag disables them,
        // losing it enables one.
        if (f && old_j2se != sel.isJ2se_docset() && dataModel != null)
          dataModel.updateJ2se_docsets(sel, sel.isJ2se_docset());
                
        accepted = f;
        return f;
      }
      
      else {
        // Builds one message with a line for each empty field; e.g. an empty version and project
        // ID give two lines.
        String msg = "";
        if (baseUrl_isnull)
          msg += "Javadoc Set Base Should not be Empty\n";
        if (version_isnull)
          msg += "The Version Should not be Empty\n";
        if (projectID_isnull)
          msg += "The Project ID Should not be Empty\n";
        JOptionPane.showMessageDialog(this, 
                            msg,
                            "Alert",  JOptionPane.ERROR_MESSAGE);
      }

      return false;
    }
    
    boolean accepted = false;
    public boolean isAccepted() {return accepted;}
    
    /**
     * A null _sel means a new docset: a fresh Assembly is edited and selIsNew is true.
     */
    public static boolean doEditing(JDialog dlg, MainFrame.Assembly _sel, TheTableModel dataModel) {
      MainFrame.Assembly sel = _sel == null ? new MainFrame.Assembly() : _sel; 
      return doEditing(new TheDocsetEditor(dlg, sel, _sel == null), _sel, sel, dataModel, false);
    }
    /**
     * Always a new docset with no table model, so the duplicate check goes against
     * MainFrame.assemblies.
     */
    public static boolean doEditing(JFrame frm, MainFrame.Assembly sel) {
      return doEditing(new TheDocsetEditor(frm, sel, true), null, sel, null, true);
    }

    private static boolean doEditing(TheDocsetEditor editDlg, 
          MainFrame.Assembly _sel, MainFrame.Assembly sel, TheTableModel dataModel, boolean doCapture) {
      // Fills the dialog from sel. The dialog is modal, so setVisible blocks until it closes, and
      // then isAccepted reports whether onOK accepted it.
      editDlg.setDataModel(dataModel);
      editDlg.setVersion(sel.version);
      editDlg.setBaseUrl(sel.urlBase);
      URL home = sel.getHome();
      editDlg.setHomeUrl(home == null ? "" : home.toString());
      editDlg.setProjectID(sel.fullName);
      if (doCapture)
        editDlg.captureDocsetNameVersion();
      editDlg.setVisible(true);
      return editDlg.isAccepted();
    }
  }
  
  /**
   * Uses the static dlg as the owner, so it is meant to run while invokeTheDialog's dialog is
   * open.
   */
  private boolean editDocsetDescription(final MainFrame.Assembly _sel, final TheTableModel dataModel) {
    return TheDocsetEditor.doEditing(dlg, _sel, dataModel);
  }

  
  /**
   * Wraps each default renderer so a checkbox that cannot be edited is drawn disabled.
   */
  public class TheTable extends JTable {
    @Override
    public TableCellRenderer getCellRenderer(final int row, final int column) {
      final TableCellRenderer delegated = super.getCellRenderer(row, column);
      return new TableCellRenderer() {
        @Override public Component getTableCellRendererComponent(JTable table,
                   Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          Component c = delegated.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          if (column < 2)
            c.setEnabled(isCellEditable(row,column));
          
          return c;
        }
      };
    }
    
    /**
     * Managed is locked for local docsets. Enabled is locked on an enabled J2SE docset when it is
     * the only J2SE row, e.g. a count of 1 keeps the user from unchecking it.
     */
    @Override public boolean isCellEditable(int row, int column) {
      boolean f = super.isCellEditable(row, column);
      if (f) {
        MainFrame.Assembly a = DocsetListEditorPanel.this.dataModel.getRow(row);
        if (a != null) {
          if (a.isLocal() && column == 1)
            return false;
          if (column == 0 && a.isJ2se_docset() && a.isEnabled() && DocsetListEditorPanel.this.dataModel.j2seDocsetCount() == 1)
            return false;
        }
      }
      return f;
    }
  }
  
  private void jButton_editActionPerformed(java.awt.event.ActionEvent evt) {
    // Edit is enabled only with a selected row, so getSelection returns a row here.
    editDocsetDescription(dataModel.getSelection(), dataModel);
  }

  private void jButton_removeActionPerformed(java.awt.event.ActionEvent evt) {
    // Remove is disabled without a selection, but the index is still checked before removing.
    int srow = jTable_sources.getSelectedRow();
    if (srow >= 0)
      dataModel.removeRow(srow);
  }

  private void jButton_OKActionPerformed(java.awt.event.ActionEvent evt) {
    // Edits to existing docsets were already made in place. Only removals and additions still have
    // to be applied to assemblies before the tree is rebuilt and the configuration saved.
    getTopLevelAncestor().setVisible(false);
    // removed is applied before added; a docset added and then removed this session was already
    // dropped from added.
    MainFrame.assemblies.removeAll(dataModel.removed);
    MainFrame.assemblies.addAll(dataModel.added);
    // The tree is rebuilt first, then the configuration is synced from the tree, and only then
    // saved.
    MainFrame.frame.adjustTheTree();
    MainFrame.frame.syncTheConfigurationWithTheTree();
    MainFrame.saveConfig(MainFrame.configuration);
  }

  private void jButton_cancelActionPerformed(java.awt.event.ActionEvent evt) {
    // Restores the snapshots before hiding; hiding lets invokeTheDialog return and dispose the
    // dialog.
    dataModel.doRestore();
    getTopLevelAncestor().setVisible(false);
  }

  
  // Variables declaration - do not modify                     
  private javax.swing.JButton jButton_OK;
  private javax.swing.JButton jButton_add;
  private javax.swing.JButton jButton_cancel;
  private javax.swing.JButton jButton_dropCaches;
  private javax.swing.JButton jButton_edit;
  private javax.swing.JButton jButton_remove;
  private javax.swing.JScrollPane jScrollPane1;
  /**
   * Created as a TheTable in initComponents, so the editable checks and renderers above apply.
   */
  private javax.swing.JTable jTable_sources;
  // End of variables declaration                   
  
}
