/*
 * Shows a modal dialog that asks for a new name and returns it. invoke builds the dialog. Its
 * constructor lays out the widgets, centres the window and then blocks in setVisible(true) until
 * OK, Cancel or the close box hides it. getResult is read afterwards, and the window is then
 * disposed. The accepted flag is set only by the OK handler, and it decides whether the edited
 * text or null comes back.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

public class JDialog_BookmarkRename extends javax.swing.JDialog {
    /**
     * Longest old name shown whole in the prompt label; a longer name is cut to MAX_NAME_LENGTH -
     * 5 characters plus the five-character " ... ", so the quoted part is again 40 characters
     * long.
     */
    protected final static int MAX_NAME_LENGTH=40;

    /** Creates new form JDialog_BookmarkRename */
    public JDialog_BookmarkRename(Frame parent, String oldValue) {
        super(parent);
        initComponents();
        // Makes Enter in the text field act as a press of OK.
        getRootPane().setDefaultButton(jButton_OK);
        Dimension sz = getSize();
        // Centring works because pack() at the end of initComponents has already set the size; >>
        // 1 halves the spare space, e.g. a 1280-wide screen and a 560-wide dialog give x = 360.
        setLocation(
                (Utils.screenDimension.width - sz.width) >> 1, (Utils.screenDimension.height - sz.height) >> 1);
        // oldValue must not be null, since length() is called on it; for example, a 50-character
        // name is shown as its first 35 characters followed by " ... ".
        String s = oldValue;
        // shorten long names shown in the label
        if(s.length() > MAX_NAME_LENGTH) {
            s = s.substring(0,MAX_NAME_LENGTH - 5) + " ... ";
        }
        jLabel_name.setText(jLabel_name.getText() + "\"" + s + "\"");
        // The field gets the full, uncut old name, so the user edits the real value rather than
        // the shortened label text.
        jTextField_rename.setText(oldValue);
        FocusGrabber.set(jTextField_rename);
        // The dialog is modal, so this call blocks until a button handler or the close box hides
        // it, and the constructor returns only then.
        setVisible(true);
    }

    protected String getResult() {
        // Null means the dialog was cancelled or closed; otherwise the field text is passed
        // through Utils.nullify.
        return accepted?Utils.nullify(jTextField_rename.getText()):null;
    }

    static public String invoke(String oldValue) {
        // The constructor has already blocked until the dialog was hidden, so the result is final
        // here; dispose releases the window only after it has been read.
        JDialog_BookmarkRename dlg = new JDialog_BookmarkRename(MainFrame.frame, oldValue);
        String r = dlg.getResult();
        dlg.dispose();
        return r;
    }

    
  private void initComponents() {//GEN-BEGIN:initComponents
    jButton_OK = new javax.swing.JButton();
    jButton_Cancel = new javax.swing.JButton();
    jLabel_name = new javax.swing.JLabel();
    jTextField_rename = new javax.swing.JTextField();
    clear_jButton = new javax.swing.JButton();
    getContentPane().setLayout(new GridBagLayout());
    setTitle("Rename");
    setModal(true);
    setResizable(false);
    jButton_OK.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_OK.setText("OK");
    jButton_OK.setNextFocusableComponent(jButton_Cancel);
    jButton_OK.setSelected(true);
    jButton_OK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        jButton_OKActionPerformed(e);
      }
    }
    );
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.ipadx = 29;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTHEAST;
    gridBagConstraints1.insets = new Insets(11, 234, 11, 5);
    getContentPane().add(jButton_OK, gridBagConstraints1);
    jButton_Cancel.setFont(new java.awt.Font("Dialog", 0, 12));
    jButton_Cancel.setText("Cancel");
    jButton_Cancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        jButton_CancelActionPerformed(e);
      }
    }
    );
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.ipadx = 8;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTHEAST;
    gridBagConstraints1.insets = new Insets(10, 0, 11, 19);
    getContentPane().add(jButton_Cancel, gridBagConstraints1);
    // With setLabelFor, the mnemonic moves focus to the text field rather than to the label.
    jLabel_name.setDisplayedMnemonic('E');
    jLabel_name.setFont(new java.awt.Font("Dialog", 0, 12));
    jLabel_name.setLabelFor(jTextField_rename);
    jLabel_name.setText("Enter the New Name for ");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = 3;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(10, 3, 0, 0);
    getContentPane().add(jLabel_name, gridBagConstraints1);
    jTextField_rename.setNextFocusableComponent(jButton_OK);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.gridwidth = 3;
    gridBagConstraints1.gridheight = 2;
    gridBagConstraints1.ipadx = 426;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(5, 3, 0, 14);
    getContentPane().add(jTextField_rename, gridBagConstraints1);
    clear_jButton.setIcon(new ImageIcon(getClass().getResource("/jalvotra/res/blackcross.png")));
    clear_jButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    clear_jButton.setBorderPainted(false);
    clear_jButton.setContentAreaFilled(false);
    clear_jButton.setDoubleBuffered(true);
    clear_jButton.setFocusPainted(false);
    // Not focusable, so tabbing goes from the field straight to OK, and clicking it clears the
    // text while focus stays in the field.
    clear_jButton.setFocusable(false);
    clear_jButton.setPreferredSize(new Dimension(17, 17));
    clear_jButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        clear_jButtonActionPerformed(e);
      }
    }
    );
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(4, 10, 0, 0);
    getContentPane().add(clear_jButton, gridBagConstraints1);
    pack();
  }//GEN-END:initComponents

  private void clear_jButtonActionPerformed(ActionEvent e) {//GEN-FIRST:event_clear_jButtonActionPerformed
      jTextField_rename.setText("");
  }//GEN-LAST:event_clear_jButtonActionPerformed

  private void jButton_OKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_OKActionPerformed
      // This is the only place accepted becomes true; Cancel and the close box leave it false, so
      // getResult returns null for them.
      accepted = true;
      setVisible(false);
  }//GEN-LAST:event_jButton_OKActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton clear_jButton;
    private javax.swing.JButton jButton_Cancel;
    private javax.swing.JButton jButton_OK;
    private javax.swing.JLabel jLabel_name;
    private javax.swing.JTextField jTextField_rename;
    // End of variables declaration//GEN-END:variables
    
    /**
     * Holds value of property accepted.
     */
    boolean accepted = false;
    
    /**
     * Getter for property accepted.
     * @return Value of property accepted.
     */
    public boolean isAccepted() {
        return accepted;
    }
    
    private void jButton_CancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_CancelActionPerformed
        setVisible(false);
    }//GEN-LAST:event_jButton_CancelActionPerformed
    
}
