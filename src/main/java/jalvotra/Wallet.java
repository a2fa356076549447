/*
 * Stores user and password pairs in a properties file under the configuration directory, each
 * encrypted with a key derived from the master password and the entry's key. The file is loaded
 * under a file lock when the class initializes, and every change goes back through saveProps,
 * which rewrites the whole file under the lock. The "master" entry holds the master password's
 * digest. getAuthInfo and storeAuthInfo do nothing unless setMasterPassword or a successful
 * enterMasterPassword has supplied a password that matches that digest.
 */
package jalvotra;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.PasswordAuthentication;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Wallet {

    static File propsFile = new File(Utils.configDirectory, "wallet.properties");
    /**
     * Declared before props, so this null is assigned first and the value set by the props
     * initializer is not overwritten.
     */
    static String masterHash = null;

    private static void saveProps() {
        try {
            FileChannel channel = new RandomAccessFile(propsFile, "rw").getChannel();
            if (channel != null) {
                FileLock lock = channel.lock();
                OutputStream out = Channels.newOutputStream(channel);
                try {
                    // Writes from the start and then truncates at the end of the new content, so
                    // leftovers from a longer earlier file are cut off.
                    channel.position(0);
                    props.store(out, "");
                    out.flush();
                    channel.truncate(channel.position());
                } finally {
                    lock.release();
                    channel.close();
                }
            }
        } catch (Throwable t) {
            System.err.println(t);
        }
    }

    /**
     * The instance initializer runs once, during class initialization. If the file is missing or
     * fails to load, props stays empty and masterHash stays null.
     */
    static Properties props = new Properties() {

        {
            if (propsFile.exists()) {

                try {
                    FileChannel channel = new RandomAccessFile(propsFile, "rw").getChannel();
                    if (channel != null) {
                        FileLock lock = channel.lock();
                        InputStream in = Channels.newInputStream(channel);
                        try {
                            load(in);
                        } finally {
                            lock.release();
                            channel.close();
                        }
                    }
                } catch (Throwable t) {
                    System.err.println(t);
                }
            }
            masterHash = getProperty("master");
        }
    };
    private static String masterPassword = null;

    public static void setMasterPassword(String _masterPassword) {
        masterPassword = _masterPassword;
        masterHash = Utils.md5digest(masterPassword);
        // Clears every stored entry, because entries encrypted under the old master password could
        // not be decrypted with keys derived from the new one.
        props.clear();
        props.setProperty("master", masterHash);
        saveProps();
    }

    public static boolean isMasterPasswordSet() {
        return masterHash != null;
    }

    public static boolean isMasterPasswordEntered() {
        return masterPassword != null;
    }

    public static boolean enterMasterPassword(String passwd) {
        boolean ok = Utils.md5digest(passwd).equals(masterHash);
        if (ok) {
            masterPassword = passwd;
        }
        return ok;
    }

    public static boolean authInfoPresents(String key) {
        return props.containsKey(key);
    }
    /**
     * A fixed IV is shared by both cipher modes, so what storeAuthInfo encrypts can be decrypted
     * with the same master password and key.
     */
    private static IvParameterSpec ivs = new IvParameterSpec(new byte[]{64, 64, 64, 64, 64, 64, 64, 64});

    private static Cipher getCipher(String key, int mode) throws NoSuchAlgorithmException, InvalidKeyException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec skey = new SecretKeySpec(Utils.md5(masterPassword, key), "Blowfish");
        // CFB with no padding acts as a stream cipher, so the ciphertext is exactly as long as the
        // plaintext.
        Cipher cipher = Cipher.getInstance("Blowfish/CFB32/NoPadding");
        cipher.init(mode, skey, ivs);
        return cipher;
    }

    public static PasswordAuthentication getAuthInfo(String key) {
        if (masterPassword != null && Utils.md5digest(masterPassword).equals(masterHash)) {
            String encoded = props.getProperty(key);
            if (encoded != null) {
                try {
                    // Undoes the encoding from storeAuthInfo in reverse order: URL-decode, then
                    // MIME Base64 decode (which skips line separators), then decrypt.
                    byte[] encoded_bytes = Base64.getMimeDecoder().decode(URLDecoder.decode(encoded, "Utf8"));
                    Cipher cipher = getCipher(key, Cipher.DECRYPT_MODE);
                    byte[] decrypted = cipher.doFinal(encoded_bytes);
                    if (decrypted == null) {
                        return null;
                    }
                    String plain = new String(decrypted);
                    // Both halves were URL-encoded before joining, so the first ':' is always the
                    // separator. For example, user "a:b" with password "p" is stored as "a%3Ab:p".
                    // An empty user name gives sep 0 and a null result.
                    int sep = plain.indexOf(':');
                    if (sep <= 0) {
                        return null;
                    }
                    String user = plain.substring(0, sep);
                    String password = plain.substring(sep + 1);
                    user = URLDecoder.decode(user, "Utf8");
                    password = URLDecoder.decode(password, "Utf8");
                    return new PasswordAuthentication(user, password.toCharArray());

                } catch (Throwable t) {
                    System.err.println(t);
                }
            }
        }
        return null;
    }

    public static void storeAuthInfo(String key, String user, String password) {
        if (masterPassword != null && Utils.md5digest(masterPassword).equals(masterHash)) {
            try {
                String pair = URLEncoder.encode(user, "Utf8") + ':' + URLEncoder.encode(password, "Utf8");
                Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE);
                byte[] encrypted = cipher.doFinal(pair.getBytes());
                if (encrypted != null) {
                    props.setProperty(
                            key,
                            URLEncoder.encode(Base64.getMimeEncoder().encodeToString(encrypted), "Utf8"));
                    saveProps();
                }
            } catch (Throwable t) {
            }
        }
    }

    public static boolean anyAuthInfo() {
        // The "master" entry is counted, so more than one entry means at least one stored
        // credential.
        return props.size() > 1;
    }
    
    public static void dropAllAuthInfo() {
        props.clear();
        // Keeps the master digest, so isMasterPasswordSet and enterMasterPassword keep working
        // after the credentials are dropped.
        props.setProperty("master", masterHash);
        saveProps();
    }
}
