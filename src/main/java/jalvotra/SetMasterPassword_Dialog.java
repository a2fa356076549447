/*
 * Modal dialog that asks for a new wallet password twice and accepts it only if it has at least
 * six characters and both entries match. The caller shows it, then checks isAccepted before
 * reading getPassword. Cancel or closing the window leaves accepted false, and validation errors
 * keep the dialog open with an alert.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class SetMasterPassword_Dialog extends JDialog {
    /**
     * Builds and packs the components first, so getSize returns the real dialog size used for
     * centering.
     */
    private void init() {
        initComponents();
        Dimension sz = getSize();
        setLocation((Utils.screenDimension.width-sz.width)>>1,(Utils.screenDimension.height-sz.height)>>1);
        getRootPane().setDefaultButton(jButton_OK);
    }
    /**
     * Both constructors make the dialog modal, so setVisible(true) blocks the caller until the
     * dialog hides.
     */
    public SetMasterPassword_Dialog(JFrame parent) {
      super(parent,true);
      init();
    }
    public SetMasterPassword_Dialog(JDialog parent) {
      super(parent,true);
      init();
    }

    /**
     * Grid rows run top to bottom: password label, password field, confirm label, confirm field,
     * then OK and Cancel side by side. The fields' ipadx of 276 sets their width.
     */
    private void initComponents() {
        jButton_OK = new JButton();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jPasswordField_master = new JPasswordField();
        jPasswordField_confirm = new JPasswordField();

        getContentPane().setLayout(new GridBagLayout());

        setTitle("Enter Your New  Wallet Password");
        setResizable(false);

        jButton_OK.setFont(new Font("Dialog", 0, 12));
        jButton_OK.setText("OK");
        jButton_OK.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            jButton_OKActionPerformed(evt);
          }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 49;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 50, 13, 0);
        getContentPane().add(jButton_OK, gridBagConstraints);
      
        jButton1.setFont(new Font("Dialog", 0, 12));
        jButton1.setText("Cancel");
        jButton1.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            jButton1ActionPerformed(evt);
          }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.ipadx = 28;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 10, 13, 0);
        getContentPane().add(jButton1, gridBagConstraints);
        jLabel1.setFont(new Font("Dialog", 0, 12));
        jLabel1.setText("Wallet Password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        getContentPane().add(jLabel1, gridBagConstraints);

        jLabel2.setFont(new Font("Dialog", 0, 12));
        jLabel2.setText("Confirm The Password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(11, 20, 0, 0);
        getContentPane().add(jLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.ipadx = 276;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 20, 0, 19);
        getContentPane().add(jPasswordField_master, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.ipadx = 276;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 20, 0, 19);
        getContentPane().add(jPasswordField_confirm, gridBagConstraints);

        pack();
    }

    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton_OK;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
  /**
   * Hides without setting accepted, so the caller sees the dialog as declined.
   */
  private void jButton1ActionPerformed(ActionEvent evt) {
    setVisible(false);
  }

  
    private JPasswordField jPasswordField_confirm;
    private JPasswordField jPasswordField_master;
 
  /**
   * Both entries pass through Utils.nullify before the checks. Example: "abc12" (5 characters) is
   * rejected as too short, and "secret1" with the confirmation "secret2" is rejected as
   * unconfirmed. Only when both checks pass is accepted set and the dialog hidden.
   */
  private void jButton_OKActionPerformed(ActionEvent evt) {
    String master = Utils.nullify(jPasswordField_master.getText());
    String confirm = Utils.nullify(jPasswordField_confirm.getText());
    if(master==null||master.length()<6) {
      JOptionPane.showMessageDialog(this, "The Password Should Contain 6 or More Characters", "Alert", JOptionPane.ERROR_MESSAGE);
      return;
    }
    else if (!master.equals(confirm)) {
      JOptionPane.showMessageDialog(this, "You Have Not Confirmed The Password", "Alert", JOptionPane.ERROR_MESSAGE);
      return;
    }
    accepted = true;
    setVisible(false);
  }

  /**
   * Reads the master field again and trims it; meaningful only after isAccepted returns true.
   */
  public String getPassword() {
    return jPasswordField_master.getText().trim();
  }

  /**
   * Becomes true only in the OK handler after validation succeeds.
   */
  private boolean accepted = false;
  public boolean isAccepted() {
    return accepted;
  }
}
