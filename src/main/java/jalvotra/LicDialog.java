/*
 * Shows the license page in a modal dialog and records whether the user accepted it. The
 * constructor loads the bundled HTML, centres the window and watches the vertical scroll bar. The
 * Accept button starts disabled and is enabled once the text has been scrolled to its end. Accept
 * sets accepted and hides the dialog, Dismiss only hides it, and the close box does nothing. The
 * constructor does not show the dialog; because it is modal, a caller's setVisible(true) returns
 * only after a button hides it, and isAccepted can then be read.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class LicDialog extends javax.swing.JDialog {
    
    /** Creates new form LicDialog */
    public LicDialog() {
        initComponents();
        // A failure to load the page is swallowed, leaving the pane empty while Dismiss still
        // works.
        try {
            jTextPane1.setPage(Utils.getResourceUrl("jalvotra/res/license.html"));
        }
        catch(Throwable t) {
        }
    	// Centring relies on pack() in initComponents having already set the size; >> 1 halves the
    	// spare space on each axis.
    	Dimension sz=getSize();
        setLocation(
            (Utils.screenDimension.width - sz.width) >> 1,(Utils.screenDimension.height- sz.height) >> 1);
		jScrollPane1.grabFocus();
    	final JScrollBar sb = jScrollPane1.getVerticalScrollBar();
    	// enable accepting once the license has been scrolled to the end
    	sb.addAdjustmentListener(new AdjustmentListener() {
    		public void	adjustmentValueChanged(AdjustmentEvent e) {
    			// m is roughly the scroll value at which the last screenful is in view, and the
    			// 5-pixel slack lets a value just short of it count; for example, a maximum of
    			// 1200 and a visible height of 300 give m = 900, so any value from 895 upward
    			// enables Accept.
    			int m=sb.getMaximum()-jTextPane1.getVisibleRect().height;
    			if(e.getValue()>=m-5) {
    				// Nothing disables the button again, so scrolling back up keeps it enabled.
    				jButton_accept.setEnabled(true);
    			}
    		}
    	});
    }

  private void initComponents() {//GEN-BEGIN:initComponents
    jScrollPane1 = new javax.swing.JScrollPane();
    jTextPane1 = new javax.swing.JTextPane();
    jButton_accept = new javax.swing.JButton();
    jButton_dismiss = new javax.swing.JButton();
    jLabel1 = new javax.swing.JLabel();
    getContentPane().setLayout(new GridBagLayout());
    // The close box is ignored, so only Accept or Dismiss can end the modal wait.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle("The License Dialog");
    setModal(true);
    setResizable(false);
    jScrollPane1.setViewportView(jTextPane1);
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = 4;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.ipadx = 428;
    gridBagConstraints1.ipady = 298;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.weighty = 1.0;
    gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
    getContentPane().add(jScrollPane1, gridBagConstraints1);
    jButton_accept.setText("I am agree");
    // Starts disabled; only the scroll listener added in the constructor enables it.
    jButton_accept.setEnabled(false);
    jButton_accept.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        jButton_acceptActionPerformed(e);
      }
    }
    );
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(10, 140, 0, 0);
    getContentPane().add(jButton_accept, gridBagConstraints1);
    jButton_dismiss.setText("Dismiss");
    jButton_dismiss.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        jButton_dismissActionPerformed(e);
      }
    }
    );
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(10, 10, 0, 0);
    getContentPane().add(jButton_dismiss, gridBagConstraints1);
    jLabel1.setFont(new java.awt.Font("Dialog", 0, 10));
    jLabel1.setText("(you should read the license till the end to accept it)");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.gridwidth = 3;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(5, 120, 0, 0);
    getContentPane().add(jLabel1, gridBagConstraints1);
    pack();
  }//GEN-END:initComponents

    private void jButton_acceptActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_acceptActionPerformed
        accepted=true;
        setVisible(false);
    }//GEN-LAST:event_jButton_acceptActionPerformed

    private void jButton_dismissActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_dismissActionPerformed
        setVisible(false);
    }//GEN-LAST:event_jButton_dismissActionPerformed
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private boolean accepted=false;
    private javax.swing.JButton jButton_accept;
    private javax.swing.JButton jButton_dismiss;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextPane jTextPane1;
    // End of variables declaration//GEN-END:variables
    
    /**
     * Getter for property accepted.
     * @return Value of property accepted.
     *
     */
    public boolean isAccepted() {
        return this.accepted;
    }
    
}
