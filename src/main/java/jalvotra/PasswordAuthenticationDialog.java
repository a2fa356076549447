/*
 * Asks for a user ID and password for a realm in a modal dialog, titled "Proxy Authentication
 * Required" when fProxy is set. Because the dialog is modal, setVisible(true) returns only after
 * OK or Cancel hides it; the caller then reads isAccepted, getUserID, getPassword and
 * isShouldRemember. OK refuses to close while either field is empty. accepted stays false on
 * Cancel or when the window is closed.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.SwingConstants;

public class PasswordAuthenticationDialog extends javax.swing.JDialog {
    /** Creates new form PasswordAuthenticationDialog */
    public PasswordAuthenticationDialog(JFrame frame, String realm, boolean fProxy) {
        super(frame, true);
        initComponents();
        this.jLabel_realm.setText(realm);
        String s = "Authentication Required";
        if (fProxy) s = "Proxy "+s;
        this.setTitle(s);
        final Dimension sz=this.getSize();
        // Centres the dialog on the screen by halving the free space on each axis, using the size
        // fixed by pack().
        this.setLocation((Utils.screenDimension.width-sz.width)>>1, (Utils.screenDimension.height-sz.height)>>1);
        this.getRootPane().setDefaultButton(jButton_OK);
    }
    
    /**
     * Lays the form out on one GridBagLayout: the realm label on row 0, user label and field on
     * rows 1–2, password label and field on rows 3–4, the keep checkbox on row 5, and OK and
     * Cancel in columns 6 and 7 of row 6.
     */
    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        jTextField_user = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jTextField_password = new javax.swing.JPasswordField();
        jCheckBox_keep = new javax.swing.JCheckBox();
        jLabel_realm = new javax.swing.JLabel();
        jButton_OK = new javax.swing.JButton();
        jButton_Cancel = new javax.swing.JButton();
        
        getContentPane().setLayout(new java.awt.GridBagLayout());
        
        setModal(true);
        setResizable(false);
        jLabel1.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel1.setText("User ID:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 14;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(15, 10, 0, 0);
        getContentPane().add(jLabel1, gridBagConstraints);
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 8;
        // The large ipadx widens the field well past its preferred width, and this sets the
        // dialog's width after pack(); the password field below uses the same value so both line
        // up.
        gridBagConstraints.ipadx = 406;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 11);
        getContentPane().add(jTextField_user, gridBagConstraints);
        
        jLabel2.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel2.setText("Password:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 10, 0, 0);
        getContentPane().add(jLabel2, gridBagConstraints);
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.ipadx = 406;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 11);
        getContentPane().add(jTextField_password, gridBagConstraints);
        
        jCheckBox_keep.setText("keep the authentication info");
        jCheckBox_keep.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jCheckBox_keep.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jCheckBox_keep.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox_keepActionPerformed(evt);
            }
        });
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(21, 10, 0, 0);
        getContentPane().add(jCheckBox_keep, gridBagConstraints);
        
        jLabel_realm.setFont(new Font("Dialog", 0, 12));
        jLabel_realm.setHorizontalAlignment(SwingConstants.CENTER);
        // This is placeholder text; the constructor replaces it with the realm right after
        // initComponents.
        jLabel_realm.setText("the realm");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 120, 0, 0);
        getContentPane().add(jLabel_realm, gridBagConstraints);
        
        jButton_OK.setText("OK");
        jButton_OK.setPreferredSize(new java.awt.Dimension(60, 25));
        jButton_OK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_OKActionPerformed(evt);
            }
        });
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.ipadx = 27;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 7, 20, 0);
        getContentPane().add(jButton_OK, gridBagConstraints);
        
        jButton_Cancel.setText("Cancel");
        jButton_Cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_CancelActionPerformed(evt);
            }
        });
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 20, 11);
        getContentPane().add(jButton_Cancel, gridBagConstraints);
        
        pack();
    }
    
    
    private void jButton_OKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_OKActionPerformed
        // Both values go through Utils.nullify, and the dialog closes only when neither comes back
        // null; otherwise an error is shown and the dialog stays open for correction.
        String user =  Utils.nullify(jTextField_user.getText());
        String password =  Utils.nullify(jTextField_password.getText());
        if ((user == null) || (password == null)) {
            javax.swing.JOptionPane.showMessageDialog(this,"The User ID and Password Should not be Empty", "Alert",javax.swing.JOptionPane.ERROR_MESSAGE );
            return;
        } else {
            // accepted has to be set before hiding, because hiding releases the caller waiting in
            // setVisible, which then reads it.
            accepted = true;
            this.setVisible(false);
        }
    }//GEN-LAST:event_jButton_OKActionPerformed
    
    private boolean accepted =false;
    public boolean isAccepted() { return accepted; }

    /**
     * Changes only through clicks on the keep checkbox, so it stays false unless the user ticks
     * it.
     */
    private boolean shouldRemember = false;
    public boolean isShouldRemember() { return shouldRemember; }
    
    private void jCheckBox_keepActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox_keepActionPerformed
        shouldRemember = jCheckBox_keep.isSelected();
    }//GEN-LAST:event_jCheckBox_keepActionPerformed
    
    private void jButton_CancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_CancelActionPerformed
        // Hides without setting accepted, so the caller sees false from isAccepted.
        this.setVisible(false);
    }//GEN-LAST:event_jButton_CancelActionPerformed
    
    /**
     * Both getters read the fields directly and trim them, so spaces typed around the credentials
     * are not returned; this applies after OK as well as after Cancel.
     */
    public String getUserID() { return jTextField_user.getText().trim(); }
    public String getPassword() { return jTextField_password.getText().trim(); }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton_Cancel;
    private javax.swing.JButton jButton_OK;
    private javax.swing.JCheckBox jCheckBox_keep;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel_realm;
    private javax.swing.JPasswordField jTextField_password;
    private javax.swing.JTextField jTextField_user;
    // End of variables declaration//GEN-END:variables
    
}
