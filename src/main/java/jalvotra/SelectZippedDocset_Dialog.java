/*
 * Modal picker that lists docset URL strings, preselects the first and lets the user confirm one
 * with OK. The caller constructs it with the list, shows it, and reads getSelected after
 * setVisible returns. The window's close button does nothing, so OK, or Enter as the default
 * button, is the way out.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SelectZippedDocset_Dialog extends JDialog {
    /**
     * Centers on the screen: >>1 halves the gap. For example, a screen 1280 wide and a dialog 460
     * wide give x = (1280-460)>>1 = 410.
     */
    public SelectZippedDocset_Dialog(JDialog parent,Vector<String> urls) {
      super(parent,true);
      initComponents();
      jList_docsets.setListData(urls);
      jList_docsets.setSelectedIndex(0);
      getRootPane().setDefaultButton(jButton_OK);
      Dimension sz = getSize();
      setLocation((Utils.screenDimension.width-sz.width)>>1,(Utils.screenDimension.height-sz.height)>>1);
    }
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jList_docsets = new JList<>();
        jButton_OK = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Select One From The Docsets");
        setModal(true);
        setResizable(false);

        jList_docsets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jList_docsets);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // This padding, added to the list's own preferred size, fixes the packed size of the
        // non-resizable dialog.
        gridBagConstraints.ipadx = 428;
        gridBagConstraints.ipady = 158;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 13);
        getContentPane().add(jScrollPane1, gridBagConstraints);
        jButton_OK.setText("OK");
        jButton_OK.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            jButton_OKActionPerformed(evt);
          }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 37;
        gridBagConstraints.insets = new Insets(10, 0, 7, 0);
        getContentPane().add(jButton_OK, gridBagConstraints);

        pack();
    }
  private javax.swing.JButton jButton_OK;
    private javax.swing.JList jList_docsets;
    private javax.swing.JScrollPane jScrollPane1;
 
  /**
   * Only hides the dialog. This lets the caller's modal setVisible(true) return while the list,
   * and its selection, remain readable.
   */
  private void jButton_OKActionPerformed(ActionEvent evt) {
    setVisible(false);
  }

  /**
   * Returns the selected URL string, or null if nothing is selected.
   */
  public String getSelected() {
    return (String) jList_docsets.getSelectedValue();
  }
}
