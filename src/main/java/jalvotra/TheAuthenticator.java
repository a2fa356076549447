/*
 * Supplies credentials for network authentication challenges once install() makes it the JVM-wide
 * default Authenticator. For each challenge it digests the host, port, protocol, prompt and
 * requestor type into a key. If the Wallet holds credentials for that key and the wallet password
 * is available, it returns them. Otherwise it asks the user and can store the answer in the
 * Wallet, first creating a wallet password if none is set.
 */
package jalvotra;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class TheAuthenticator extends Authenticator {
  public static void install() {
    Authenticator.setDefault(new TheAuthenticator());
  }

  public static void uninstall() {
    Authenticator.setDefault(null);
  }

  /**
   * Includes the prompt and the proxy/server type, so the same host gets separate entries per
   * realm and role.
   */
  String authStoreKey() {
    return Utils.md5digest(getRequestingHost(),Integer.toString(getRequestingPort()),
                           getRequestingProtocol(),getRequestingPrompt(),rqType());
  }

  String rqType() {
    return getRequestorType()==Authenticator.RequestorType.PROXY? "proxy" : "server";
  }

  /**
   * Returns at once if the Wallet already has the password entered. Otherwise it re-prompts until
   * the Wallet accepts the entry (true) or the user cancels (false). An empty or wrong entry shows
   * an alert and loops.
   */
  protected boolean acceptMasterPassword(JFrame parent) {
    if(Wallet.isMasterPasswordEntered()) {
      return true;
    }
    JPasswordField passwordField = new JPasswordField(20);
    while (true) {
      if (JOptionPane.showConfirmDialog(parent, passwordField, "Enter The Wallet Password", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) break;
      char[] cMaster = passwordField.getPassword();
      String master = cMaster==null ? null : Utils.nullify(new String(cMaster));
      if (master == null) {
        JOptionPane.showMessageDialog(parent, "The Password Should not be Empty", "Alert", JOptionPane.ERROR_MESSAGE);
        continue;
      }
      else if (!Wallet.enterMasterPassword(master)) {
        JOptionPane.showMessageDialog(parent, "The Entered Password Is not Right", "Alert", JOptionPane.ERROR_MESSAGE);
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Time of the last stored-credential answer per key. Access is synchronized on the table itself.
   */
  Hashtable<String,Long> lastRequestTime = new Hashtable<String,Long>();
  /**
   * Stored credentials are returned at most once per key in any 1.5 s. For example, a hit at t=0
   * followed by a challenge for the same key at t=1000 ms falls through to the dialog.
   */
  protected PasswordAuthentication getPasswordAuthentication() {
    String key = authStoreKey();
    // Dialogs attach to the main frame when it is visible, otherwise to the splash screen.
    JFrame parent = MainFrame.frame.isVisible()? MainFrame.frame : MainFrame.splashScreen;
    if(Wallet.authInfoPresents(key)&&acceptMasterPassword(parent)) {
      synchronized (lastRequestTime) {
        Long lrt = lastRequestTime.get(key);
        long ct = System.currentTimeMillis();
        // a repeated request for the same key within a short time means the stored credentials were rejected
        if (lrt == null || ct - lrt > 1500) {
          lastRequestTime.put(key, ct);

          return Wallet.getAuthInfo(key);
         }
      }
    }

    // Returns null if the user cancels, so the request gets no credentials.
    PasswordAuthenticationDialog dlg = new PasswordAuthenticationDialog(parent,getRequestingPrompt(),
                                                                        getRequestorType()==Authenticator.RequestorType.PROXY);
    dlg.setVisible(true);
    if(dlg.isAccepted()) {
      String uid = dlg.getUserID();
      String pass = dlg.getPassword();
      PasswordAuthentication pa = new PasswordAuthentication(uid,pass.toCharArray());
      // The credentials are returned even when storing them fails because the wallet password is
      // declined or not set.
      if(dlg.isShouldRemember()) {
        if(Wallet.isMasterPasswordSet()) {
          if (acceptMasterPassword(parent)) {
            Wallet.storeAuthInfo(key, uid, pass);
          }
        }
        else {
          SetMasterPassword_Dialog mpdlg = new SetMasterPassword_Dialog(parent);
          mpdlg.setVisible(true);
          if (mpdlg.isAccepted()) {
            Wallet.setMasterPassword(mpdlg.getPassword());
            Wallet.storeAuthInfo(key, uid, pass);
          }
        }
      }
      return pa;
    }
    return null;
  }
}
