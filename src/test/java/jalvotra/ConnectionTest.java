/*
 * Drives the Options dialog, the proxy authentication prompt and the wallet through the shared
 * frame, and checks proxy.properties, wallet.properties and the system properties they lead to.
 * The three tests run in name order and build on each other: the first switches to the proxy that
 * wants credentials, the second stores those credentials in a new wallet, and the third clears and
 * re-keys that wallet.
 */
package jalvotra;

import static jalvotra.BrowsingTest.menu;
import static jalvotra.DocsetIndexTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 and 10: the options, the proxy authentication and the wallet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @AfterClass
    public static void backToTheOpenProxy() {
        // Other test classes in the same JVM need the proxy without credentials, so its port is
        // put back and the connection options are applied again.
        Options_Dialog.proxyProps.setProperty(Options_Dialog.PROXY_PORT, Integer.toString(App.proxyPort));
        Options_Dialog.setConnectionOptions();
    }

    static Properties load(String name) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(App.CONF, name))) {
            p.load(in);
        }
        return p;
    }

    static Window options() {
        UI.click(UI.item(menu(), "Options"));
        return UI.window("Options");
    }

    static void passwords(Window w, String password, String confirm) {
        UI.type(w, 0, password);
        UI.type(w, 1, confirm);
        UI.click(w, "OK");
    }

    @Test
    public void a_theProxyIsCheckedSavedAndApplied() throws Exception {
        Window w = options();
        UI.edt(() -> {
            // doClick toggles, so it is pressed only when the box is off.
            if (!UI.button(w, "Use The Proxy").isSelected())
                UI.button(w, "Use The Proxy").doClick();
        });
        // Field 0 is the host and field 1 the port.
        JTextField port = UI.edt(() -> UI.all(w, JTextField.class).get(1));
        UI.type(port, "70000");
        String refused = UI.edt(() -> port.getText());
        // 70000 is above the highest port, 65535, so the field ends up empty.
        assertEquals("", refused);
        UI.type(port, "8123");
        // A digit inserted in front is checked against the whole value: 18123 is still a valid
        // port and is kept.
        UI.edt(() -> { port.getDocument().insertString(0, "1", null); return null; });
        assertEquals("a digit typed in front", "18123", UI.edt(() -> port.getText()));
        UI.type(w, 0, "127.0.0.1");
        // A port that was just found free has no proxy on it, so OK is refused with an alert and
        // the dialog stays open.
        UI.type(port, Integer.toString(App.freePort()));
        UI.click(w, "OK");
        assertEquals("The Specified Proxy is not Available", DocsetListTest.alert());
        UI.type(port, Integer.toString(App.authProxyPort));
        UI.click(w, "OK");
        UI.gone("Options");
        Properties saved = load("proxy.properties");
        assertEquals("true", saved.getProperty("http.proxySet"));
        assertEquals(Integer.toString(App.authProxyPort), saved.getProperty("http.proxyPort"));
        assertEquals(Integer.toString(App.authProxyPort), System.getProperty("http.proxyPort"));
    }

    @Test
    public void b_proxyCredentialsAreAskedForKeptInTheWalletAndReused() throws Exception {
        String portal = "http://viewer.example/portal/";
        // Queued and not waited on, because the load brings up a dialog that this thread must
        // answer.
        SwingUtilities.invokeLater(() -> App.frame.navigate(portal));
        Window d = UI.window("Proxy Authentication Required");
        UI.click(d, "OK");
        assertEquals("The User ID and Password Should not be Empty", DocsetListTest.alert());
        UI.type(d, 0, App.PROXY_USER);
        UI.type(d, 1, App.PROXY_PASSWORD);
        UI.click(d, "keep the authentication info");
        UI.click(d, "OK");
        Window m = UI.window("Enter Your New  Wallet Password");
        // "abc" is under six characters and the second pair does not match, each giving its alert
        // before the third pair is taken.
        passwords(m, "abc", "abc");
        assertEquals("The Password Should Contain 6 or More Characters", DocsetListTest.alert());
        passwords(m, "walletpw1", "walletpw2");
        assertEquals("You Have Not Confirmed The Password", DocsetListTest.alert());
        passwords(m, "walletpw1", "walletpw1");
        waitPage(portal);
        Properties wallet = load("wallet.properties");
        assertEquals(Utils.md5digest("walletpw1"), wallet.getProperty("master"));
        // Two entries: the master digest and the one stored login.
        assertEquals(2, wallet.size());

        Thread.sleep(1600);
        // Asked for directly, with no dialog answered, the authenticator must give back the stored
        // user and password.
        PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("127.0.0.1", InetAddress.getLoopbackAddress(),
            App.authProxyPort, "http", "site proxy", "basic", new URL(portal), Authenticator.RequestorType.PROXY);
        assertEquals(App.PROXY_USER, pa.getUserName());
        assertEquals(App.PROXY_PASSWORD, new String(pa.getPassword()));
    }

    @Test
    public void c_theWalletTabDropsTheAuthenticationInfoAndSetsANewPassword() throws Exception {
        Window w = options();
        // Tab 1 is the wallet tab.
        UI.edt(() -> UI.find(w, JTabbedPane.class).setSelectedIndex(1));
        UI.click(w, "Drop All Authentication Info");
        UI.click(UI.window("Alert"), "Yes");
        UI.waitFor("the dropped info", () -> !UI.button(w, "Drop All Authentication Info").isEnabled());
        // Only the master entry is left.
        assertEquals(1, load("wallet.properties").size());
        UI.click(w, "Set The Wallet Password");
        passwords(UI.window("Enter Your New  Wallet Password"), "newpass12", "newpass12");
        UI.gone("Enter Your New  Wallet Password");
        UI.click(w, "Cancel");
        assertEquals(Utils.md5digest("newpass12"), load("wallet.properties").getProperty("master"));

        // The master password is now newpass12, and the old one is refused.
        assertFalse(Wallet.enterMasterPassword("walletpw1"));
        assertTrue(Wallet.enterMasterPassword("newpass12"));
        // 60 characters give 80 of Base64, more than the 76 a MIME line holds; the round trip
        // checks that such a value comes back whole.
        String longPassword = "a long password that needs more than one line of base64 text";
        Wallet.storeAuthInfo("key", "someone", longPassword);
        assertEquals(longPassword, new String(Wallet.getAuthInfo("key").getPassword()));
    }
}
