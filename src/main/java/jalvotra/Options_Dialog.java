/*
 * Shows a modal Options dialog with a Connection tab for an HTTP proxy and a Wallet tab for the
 * wallet password and stored authentication data. Proxy settings live in the static proxyProps.
 * They are loaded once, at class initialization, from proxy.properties in Utils.configDirectory,
 * and the http.proxyHost and http.proxyPort JVM system properties take precedence over the file.
 * The constructor copies proxyProps into the fields. OK tests the proxy with a socket, writes the
 * fields back into proxyProps, applies them through setConnectionOptions and then saves the file.
 * setConnectionOptions can also be called without a dialog to apply the stored settings to the
 * JVM.
 */
package jalvotra;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Options_Dialog extends javax.swing.JDialog {

    /** Creates new form Options_Dialog */
    public Options_Dialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        this.getRootPane().setDefaultButton(jButton_OK);
        // The wallet buttons start enabled only when the Wallet has something to act on: stored
        // authentication info to drop, or a master password already set.
        jButton_dropAllAuthInfo.setEnabled(Wallet.anyAuthInfo());
        jButton_GiveMasterPassword.setEnabled(Wallet.isMasterPasswordSet());
        // only accept input that keeps the port a number between 1 and 65535
        jTextField_proxyPort.setDocument(new PlainDocument() {
                // Builds the text the field would hold after this insert and lets the insert
                // through only if that text parses as an int in range; otherwise it beeps and
                // leaves the document unchanged. Example: "80" with "8" inserted at offset 2 gives
                // "808", which is accepted, while "7" inserted at offset 0 of "65535" gives
                // "765535", which is rejected. Only insertions pass through this check; removals
                // go straight to the document.
                public void insertString(int offset, String stringToInsert, AttributeSet attributes)
                    throws BadLocationException {
                    try {
                        String s = Utils.denullify(jTextField_proxyPort.getText());
                        String s1 , s2;
                        // At offset 0 the whole current text follows the inserted string.
                        if ( offset <= 0 ) {
                            s1 = "";
                            s2 = s;
                        } else {
                            s1 = s.substring( 0, offset );
                            s2 = s.substring( offset );
                        }
                        final int i = Integer.parseInt(s1+stringToInsert+s2);
                        if ((i<1) || (i>65535)) {
                            Utils.defaultToolkit.beep();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        Utils.defaultToolkit.beep();
                        return;
                    }
                    super.insertString(offset, stringToInsert, attributes);
                }
            });
        // Centres the dialog on the screen by taking half the free space on each axis. For
        // example, a 400-pixel-wide dialog on a 1280-pixel screen lands at x = 440. The size comes
        // from pack() in initComponents, so this must come after it.
        Dimension sz=this.getSize();
        this.setLocation((Utils.screenDimension.width-sz.width)>>1, (Utils.screenDimension.height-sz.height)>>1);

        // Because setText goes through the port document above, a stored port that is not a number
        // from 1 to 65535 is rejected with a beep and the port field stays empty.
        String s = Utils.nullify(proxyProps.getProperty(PROXY_HOST));
        if (s != null) {
            this.jTextField_proxyAddress.setText(s);
        }
        s = Utils.nullify(proxyProps.getProperty(PROXY_PORT));
        if (s != null) {
            this.jTextField_proxyPort.setText(s);
        }
        // Only the exact string "true" counts as enabled; any other stored value, or none, leaves
        // the checkbox clear and both fields disabled.
        boolean checked = "true".equals(proxyProps.getProperty(PROXY_SET));
        checkbox_useTheProxy.setSelected(checked);
        jTextField_proxyAddress.setEnabled(checked);
        jTextField_proxyPort.setEnabled(checked);
    }
    
    /**
     * Must stay declared above proxyProps, since static initializers run in textual order and the
     * proxyProps initializer reads this file.
     */
    static File proxyPropsFile = new File(Utils.configDirectory, "proxy.properties");
    /**
     * Built once at class initialization. The file contents load first, and any read failure is
     * ignored, leaving the set empty. JVM system properties for host and port then override the
     * file values. If the proxy is enabled, the resulting host and port are written back to the
     * system properties.
     */
    static Properties proxyProps = new Properties(){
        {
            if (proxyPropsFile.exists()) {
                try (FileInputStream in = new FileInputStream(proxyPropsFile)) {
                    this.load(in);
                } catch (Throwable t) {
                }
            }
            boolean sysProxyPort = false, sysProxyHost = false;
            String s = System.getProperty(PROXY_HOST);
            if (s != null) {
                this.setProperty(PROXY_HOST, s);
            } else {
                sysProxyHost = true;
            }
            s = System.getProperty(PROXY_PORT);
            if (s != null) {
                this.setProperty(PROXY_PORT, s);
            } else {
                sysProxyPort = true;
            }
            // Only non-null results of Utils.nullify are pushed, so a missing host or port leaves
            // that system property as it was.
            if ( "true".equals( this.getProperty(PROXY_SET) )) {
                s = Utils.nullify(this.getProperty(PROXY_HOST) );
                if ( s != null ) {
                    System.setProperty(PROXY_HOST, s);
                }
                s = Utils.nullify(this.getProperty(PROXY_PORT) );
                if ( s != null ) {
                    System.setProperty(PROXY_PORT, s);
                }
            }
        } 
    };
    
    /**
     * These are compile-time constants, so the proxyProps initializer above can use them even
     * though they are declared after it. The same keys serve in proxy.properties and as JVM system
     * properties.
     */
    final static String PROXY_SET = "http.proxySet";
    final static String PROXY_HOST = "http.proxyHost";
    final static String PROXY_PORT = "http.proxyPort";
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds two tabs above an OK/Cancel row. The Connection tab holds one card with the proxy
        // checkbox, address and port; the Wallet tab stacks the two wallet buttons in a grid.
        jTabbedPane = new javax.swing.JTabbedPane();
        jPanel_Connection = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        checkbox_useTheProxy = new javax.swing.JCheckBox();
        addressPane = new javax.swing.JPanel();
        jLabel_address = new javax.swing.JLabel();
        jTextField_proxyAddress = new javax.swing.JTextField();
        portPane = new javax.swing.JPanel();
        jLabel_port = new javax.swing.JLabel();
        jTextField_proxyPort = new javax.swing.JTextField();
        jPanel_Wallet = new javax.swing.JPanel();
        jButton_GiveMasterPassword = new javax.swing.JButton();
        jButton_dropAllAuthInfo = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jButton_OK = new javax.swing.JButton();
        jButton_Cancel = new javax.swing.JButton();

        // The dialog is modal, so setVisible(true) blocks its caller until OK or Cancel hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Options");
        setModal(true);
        setResizable(false);
        jPanel_Connection.setLayout(new java.awt.CardLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("HTTP Proxy"));
        jPanel1.setMaximumSize(new java.awt.Dimension(212, 180));
        checkbox_useTheProxy.setFont(new java.awt.Font("Dialog", 0, 12));
        checkbox_useTheProxy.setHorizontalAlignment(SwingConstants.LEFT);
        checkbox_useTheProxy.setLabel("Use The Proxy");
        checkbox_useTheProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkbox_useTheProxyActionPerformed(evt);
            }
        });

        jPanel1.add(checkbox_useTheProxy, java.awt.BorderLayout.SOUTH);

        addressPane.setLayout(new java.awt.BorderLayout());

        jLabel_address.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel_address.setText("Address:");
        addressPane.add(jLabel_address, java.awt.BorderLayout.NORTH);

        addressPane.add(jTextField_proxyAddress, java.awt.BorderLayout.SOUTH);

        jPanel1.add(addressPane, java.awt.BorderLayout.NORTH);

        portPane.setLayout(new java.awt.BorderLayout());

        // The large bottom and right empty border keeps the port field confined to the upper-left
        // part of the card's centre area.
        portPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 65, 170));
        portPane.setMaximumSize(new java.awt.Dimension(200, 33));
        jLabel_port.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel_port.setText("Port:");
        portPane.add(jLabel_port, java.awt.BorderLayout.NORTH);

        jTextField_proxyPort.setMaximumSize(new java.awt.Dimension(200, 18));
        jTextField_proxyPort.setMinimumSize(new java.awt.Dimension(200, 18));
        jTextField_proxyPort.setPreferredSize(new java.awt.Dimension(200, 18));
        portPane.add(jTextField_proxyPort, java.awt.BorderLayout.CENTER);

        jPanel1.add(portPane, java.awt.BorderLayout.CENTER);

        jPanel_Connection.add(jPanel1, "card2");

        jTabbedPane.addTab("Connection", jPanel_Connection);

        jPanel_Wallet.setLayout(new java.awt.GridBagLayout());

        jButton_GiveMasterPassword.setFont(new java.awt.Font("Dialog", 0, 12));
        jButton_GiveMasterPassword.setText("Set The Wallet Password");
        jButton_GiveMasterPassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_GiveMasterPasswordActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel_Wallet.add(jButton_GiveMasterPassword, gridBagConstraints);

        jButton_dropAllAuthInfo.setFont(new java.awt.Font("Dialog", 0, 12));
        jButton_dropAllAuthInfo.setText("Drop All Authentication Info");
        jButton_dropAllAuthInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_dropAllAuthInfoActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        jPanel_Wallet.add(jButton_dropAllAuthInfo, gridBagConstraints);

        jTabbedPane.addTab("Wallet", jPanel_Wallet);

        getContentPane().add(jTabbedPane, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        jPanel2.setMinimumSize(new java.awt.Dimension(10, 20));
        jPanel2.setPreferredSize(new java.awt.Dimension(100, 36));
        jButton_OK.setFont(new java.awt.Font("Dialog", 0, 12));
        jButton_OK.setText("OK");
        jButton_OK.setMargin(new java.awt.Insets(2, 24, 2, 24));
        jButton_OK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_OKActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        jPanel2.add(jButton_OK, gridBagConstraints);

        jButton_Cancel.setFont(new java.awt.Font("Dialog", 0, 12));
        jButton_Cancel.setText("Cancel");
        jButton_Cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_CancelActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        jPanel2.add(jButton_Cancel, gridBagConstraints);

        getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void jButton_GiveMasterPasswordActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_GiveMasterPasswordActionPerformed
        // When stored authentication info exists, a confirmation is asked first. Only an explicit
        // No aborts, so closing the confirmation window lets the change go ahead.
        if (    Wallet.anyAuthInfo()
                && (javax.swing.JOptionPane.showConfirmDialog(this,
                "All the wallet data will be lost.\nAre you sure that you want to change the wallet password?" ,
                "Alert", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.ERROR_MESSAGE )
                == javax.swing.JOptionPane.NO_OPTION) 
            )   return;
        SetMasterPassword_Dialog mpdlg = new SetMasterPassword_Dialog(this);
        mpdlg.setVisible(true);
        // After a new master password is set, the drop button is disabled, matching the warning
        // that the wallet data will be lost.
        if (mpdlg.isAccepted()) {
            Wallet.setMasterPassword( mpdlg.getPassword() );
            jButton_dropAllAuthInfo.setEnabled(false);
	}
    }//GEN-LAST:event_jButton_GiveMasterPasswordActionPerformed

    private void jButton_dropAllAuthInfoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_dropAllAuthInfoActionPerformed
        // Only a Yes answer drops the data; No or closing the prompt leaves the wallet untouched.
        if (    javax.swing.JOptionPane.showConfirmDialog(this,
                    "Are you sure that you want to destory all the wallet data?" ,
                    "Alert", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.ERROR_MESSAGE )
                == javax.swing.JOptionPane.YES_OPTION 
        ) {
            Wallet.dropAllAuthInfo();
            jButton_dropAllAuthInfo.setEnabled(false);
        }
    }//GEN-LAST:event_jButton_dropAllAuthInfoActionPerformed

    private void checkbox_useTheProxyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkbox_useTheProxyActionPerformed
        // Only the fields' enabled state follows the checkbox here; proxyProps stays unchanged
        // until OK.
        boolean checked = checkbox_useTheProxy.isSelected();
        jTextField_proxyAddress.setEnabled(checked);
        jTextField_proxyPort.setEnabled(checked);
    }//GEN-LAST:event_checkbox_useTheProxyActionPerformed

    /**
     * Applies proxyProps to the JVM. When the proxy is enabled, it sets host, port, http.proxyType
     * and http.proxySet and installs TheAuthenticator; host and port must then be present in
     * proxyProps, since System.setProperty rejects null values. Otherwise it removes all four keys
     * and uninstalls TheAuthenticator.
     */
    public static void setConnectionOptions() {
        if ("true".equals(proxyProps.getProperty(PROXY_SET))) {
            System.setProperty(Options_Dialog.PROXY_HOST, proxyProps.getProperty(Options_Dialog.PROXY_HOST) );
            System.setProperty(Options_Dialog.PROXY_PORT, proxyProps.getProperty(Options_Dialog.PROXY_PORT) );
            System.setProperty("http.proxyType", "4");
            System.setProperty(PROXY_SET, "true");
            TheAuthenticator.install();
        } else {
            Properties sys = System.getProperties();
            if (sys.containsKey( PROXY_HOST )) sys.remove( PROXY_HOST );
            if (sys.containsKey( PROXY_PORT )) sys.remove( PROXY_PORT );
            if (sys.containsKey( PROXY_SET )) sys.remove( PROXY_SET );
            if (sys.containsKey( "http.proxyType" )) sys.remove( "http.proxyType" );
            TheAuthenticator.uninstall();
        }
    }
    
    /**
     * The settings are applied before the file is written, so they take effect for this run even
     * if saving fails, in which case the dialog stays open with an error.
     */
    private void jButton_OKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_OKActionPerformed
        final boolean checked = checkbox_useTheProxy.isSelected();
         final String addr = Utils.denullify(jTextField_proxyAddress.getText());
        final String port = Utils.denullify(jTextField_proxyPort.getText());
        if ( checked ){
            // make sure the proxy is reachable before accepting it
            try {
                // A plain TCP connect to the entered address and port. An unknown host, a refused
                // connection or an empty port field (NumberFormatException) all land in the catch,
                // and the dialog stays open with nothing stored.
                final Socket sock = new Socket(addr,Integer.parseInt(port));
                if (sock==null || !sock.isConnected())
                    throw new Exception();
                sock.close();
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(this,"The Specified Proxy is not Available", "Alert",JOptionPane.ERROR_MESSAGE );
                return;
            } 
        }
        // Anything other than "true" is read back as disabled by the constructor and by
        // setConnectionOptions.
        proxyProps.setProperty(PROXY_SET, checked? "true" : "fase");
        // Address and port are stored even when the proxy is off, so they reappear the next time
        // the dialog opens.
        proxyProps.setProperty(PROXY_HOST, addr );
        proxyProps.setProperty(PROXY_PORT, port);
        setConnectionOptions();
        try {
            FileOutputStream os=new FileOutputStream(proxyPropsFile);
            proxyProps.store(os,"proxy settings ...");
            os.close();
            // The dialog is hidden only after the file was written.
            setVisible(false);
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(this,"The Settings can not be Saved", "Alert",JOptionPane.ERROR_MESSAGE );
        }
    }//GEN-LAST:event_jButton_OKActionPerformed

    private void jButton_CancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_CancelActionPerformed
        // Hides the dialog without touching proxyProps or the system properties.
        setVisible(false);
    }//GEN-LAST:event_jButton_CancelActionPerformed
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel addressPane;
    private javax.swing.JCheckBox checkbox_useTheProxy;
    private javax.swing.JButton jButton_Cancel;
    private javax.swing.JButton jButton_GiveMasterPassword;
    private javax.swing.JButton jButton_OK;
    private javax.swing.JButton jButton_dropAllAuthInfo;
    private javax.swing.JLabel jLabel_address;
    private javax.swing.JLabel jLabel_port;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel_Connection;
    private javax.swing.JPanel jPanel_Wallet;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JTextField jTextField_proxyAddress;
    private javax.swing.JTextField jTextField_proxyPort;
    private javax.swing.JPanel portPane;
    // End of variables declaration//GEN-END:variables
    
}
