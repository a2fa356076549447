/*
 * Collects the application's static helpers: Swing thread dispatch, platform detection, Windows
 * registry reads through reflection on the system Preferences class, desktop installation, version
 * comparison, MD5 hashing, XML loading, and a file-based exchange between running instances of the
 * program. Static fields initialize in textual order at class load. That builds the .jalvotra
 * directory under the user's home, a lock directory named by a hash of the display, and this
 * instance's own lock, all before any method runs. Each instance holds an exclusive lock on a file
 * named by its instance id. A shared "ipc" file holds one serialized IPC_Data record, which
 * ipc_send_request, ipc_get_request, ipc_send_response and ipc_get_response move through READY,
 * RQ_SENT, GOT_FOR_PROCESSING and RESPONSE while holding a lock from ipc_Lock. Many helpers catch
 * every Throwable and fall back to null, false or doing nothing.
 */
package jalvotra;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.jnlp.ServiceManager;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Utils
{
    /**
     * Runs task on the Swing event thread and blocks until it finishes. Any exception is printed
     * to standard error instead of propagating, including the InvocationTargetException that wraps
     * one thrown by the task and the Error thrown when this is called from the event thread
     * itself.
     */
    public static void
    invokeAndWait(Runnable task)
    {
        try
        {
            SwingUtilities.invokeAndWait(task);
        }
        catch (Throwable t)
        {
            System.err.println(t);
        }
    }

    /**
     * Queues task without waiting. Only failures at submission are printed here; exceptions thrown
     * later by the task are not seen by this method.
     */
    public static void
    invokeLater(Runnable task)
    {
        try
        {
            SwingUtilities.invokeLater(task);    
        } 
        catch (Throwable t)
        {
            System.err.println(t);
        }
    }
    
    
    /**
     * Read once at class load. mswin compares it case-insensitively, so "Windows XP" and "windows
     * 7" both count.
     */
    public static  String        os_name         = System.getProperty("os.name");
    public static  boolean       mswin           = os_name.toLowerCase().startsWith("windows");
    
    /*
     * Windows registry access through the private methods of the
     * system Preferences implementation, reached by reflection.
     */
    static class
    M$Reg
    {
        /**
         * Passed as both mask arguments of every openKey call in this file.
         */
        public static final int  KEY_READ        = 0x20019;
        /**
         * Reflective handles to private methods of the system Preferences class. Each is looked up
         * once in the constructor and made accessible, and each public wrapper below invokes one
         * of them.
         */
        private Method  mOpenKey=null,mCloseKey=null,
                        mWinRegQueryValue=null,
                        mWinRegEnumValue=null,
                        mWinRegQueryInfo=null,
                        mWinRegFlushKey=null,
                        mWindowsRegEnumKeyEx1 = null,
                        mOpenKey_subKey = null;
    
        /**
         * Lazily created singleton. It stays null off Windows or when any method lookup fails.
         */
        private static M$Reg m$reg = null;
        

        /**
         * Throws if any of the eight methods is absent or cannot be made accessible, so a partly
         * working instance is never produced; getInstance turns that failure into a null result.
         */
        private M$Reg()
            throws Throwable
        {
            mOpenKey = clz.getDeclaredMethod("openKey",
                    new Class[] { byte[].class, int.class, int.class });
            mOpenKey.setAccessible(true);

            mCloseKey = clz.getDeclaredMethod("closeKey",
                    new Class[] { int.class });
            mCloseKey.setAccessible(true);

            mWinRegQueryValue = clz.getDeclaredMethod("WindowsRegQueryValueEx",
                    new Class[] { int.class, byte[].class });
            mWinRegQueryValue.setAccessible(true);

            mWinRegEnumValue = clz.getDeclaredMethod("WindowsRegEnumValue1",
                    new Class[] { int.class, int.class, int.class });
            mWinRegEnumValue.setAccessible(true);

            mWinRegQueryInfo = clz.getDeclaredMethod("WindowsRegQueryInfoKey1",
                    new Class[] { int.class });
            mWinRegQueryInfo.setAccessible(true);

            mWinRegFlushKey = clz.getDeclaredMethod("WindowsRegFlushKey1",
                    new Class[] { int.class });
            mWinRegFlushKey.setAccessible(true);

            mWindowsRegEnumKeyEx1 = clz.getDeclaredMethod("WindowsRegEnumKeyEx1",
                    new Class[] { int.class, int.class, int.class });
            mWindowsRegEnumKeyEx1.setAccessible(true);

            // Overload that takes an already open parent handle, used to open subkeys relative to
            // it.
            mOpenKey_subKey = clz.getDeclaredMethod("openKey",
                            new Class[] { int.class, byte[].class, int.class, int.class });
            mOpenKey_subKey.setAccessible(true);
            
        }
        
    
        /**
         * Returns the name bytes of the subkey at subKeyIndex, or null on any failure or a null
         * reply. getExternalAppPaths stops enumerating at the first null.
         */
        public byte[]
        WindowsRegEnumKeyEx1(int hKey,int subKeyIndex,int maxKeyLength)
        {
            try
            {
                return (byte[]) mWindowsRegEnumKeyEx1.invoke(root,
                        new Object[] {  new Integer(hKey),
                                        new Integer(subKeyIndex),
                                        new Integer(maxKeyLength) });
            }
            catch (Throwable t)
            {
                return null;
            }
        }
    
        public Integer
        WindowsRegFlushKey1(int hKey)
        {
            try
            {
                return (Integer) mWinRegFlushKey.invoke(root,
                        new Object[] { new Integer(hKey) });
            }
            catch (Throwable t)
            {
                return null;
            }
        }
        
        
        /**
         * Opens the key named by the byte path and returns its handle, or null when the reflective
         * call throws or yields null. A handle obtained here is given back through closeKey.
         */
        public Integer
        openKey(byte[] key,int mask1,int mask2)
        {
            try
            {
                return (Integer) mOpenKey.invoke(root,
                            new Object[] {  key,
                                            new Integer(mask1),
                                            new Integer(mask2) });
            }
            catch (Throwable t)
            {
                return null;
            }
        }
        
        
        /**
         * Opens key relative to the open handle masterKey, with the same null-on-failure contract
         * as the other overload.
         */
        public Integer
        openKey(int masterKey,byte[] key,int mask1,int mask2)
        {
            try
            {
                return (Integer) mOpenKey_subKey.invoke(root,
                                    new Object[] {  new Integer(masterKey),
                                                    key,
                                                    new Integer(mask1),
                                                    new Integer(mask2) });
                
            }
            catch (Throwable t)
            {
                return null;
            }
        }
        
        
        /**
         * Failures are ignored, so this can run in finally blocks without hiding an earlier
         * exception.
         */
        public void
        closeKey(int hKey)
        {
            try
            {
                mCloseKey.invoke(root,
                            new Object[] { new Integer(hKey) });
            } catch (Throwable t) { }
        }
        
        
        /**
         * Reads the value named subKey under hKey as raw bytes. getExternalAppPaths passes an
         * empty name here to read each subkey's unnamed value.
         */
        public byte[]
        WindowsRegQueryValueEx(int hKey,byte[] subKey)
        {
            try
            {
                return (byte[]) mWinRegQueryValue.invoke(root,
                        new Object[] { new Integer(hKey), subKey });
            }
            catch (Throwable t)
            {
                return null;
            }
        }
        
        
        public byte[]
        WindowsRegEnumValue1(int hKey,int valueIndex,int maxValueNameLength)
        {
            try
            {
                return (byte[]) mWinRegEnumValue.invoke(root,
                        new Object[] {  new Integer(hKey),
                                        new Integer(valueIndex),
                                        new Integer(maxValueNameLength) });
            }
            catch (Throwable t)
            {
                return null;
            }
        }
        
        
        /**
         * The system root node is the receiver of every reflective call, and its runtime class is
         * where the private methods are looked up.
         */
        private static final Preferences
        root = Preferences.systemRoot();
        
        
        private static final Class
        clz = root.getClass();

        
        /**
         * Synchronized so that concurrent first calls build at most one instance. A failed
         * construction leaves m$reg null and is tried again on the next call. Off Windows it is
         * never tried and null is returned.
         */
        public static synchronized M$Reg
        getInstance()
        {
            if (m$reg == null && mswin) 
                try
                {
                    m$reg = new M$Reg();
                }
                catch (Throwable t) { }

            return m$reg;
        }
    }

    
    /**
     * Instance field, filled only when a Utils object is constructed. The static methods fetch the
     * singleton themselves instead.
     */
    M$Reg m$reg = M$Reg.getInstance();

    
    /**
     * Lists the trimmed unnamed values of the subkeys under the Windows App Paths key, in
     * enumeration order. Returns an empty vector off Windows or when the key cannot be opened.
     */
    public static Vector<String>
    getExternalAppPaths()
    {
        Vector<String> apps = new Vector<String>();

        if (mswin) 
        {
            M$Reg m$reg = M$Reg.getInstance();
            
            // m$reg can be null even on Windows when reflection failed. The handle is then null
            // and the whole block is skipped.
            Integer hKey = m$reg == null ? null : m$reg.openKey("Software\\Microsoft\\Windows\\CurrentVersion\\App Paths".getBytes(),
                                            M$Reg.KEY_READ,M$Reg.KEY_READ);
            if (hKey != null) 
            {
                try
                {
                    byte[] empty = new byte[] {};
                    byte[] buf;
                    
                    // Enumerates subkey names by index, with a name limit of 255, until the
                    // wrapper returns null. buf holds each name and is then reused for the value
                    // read under it.
                    for (int i = 0; (buf = m$reg.WindowsRegEnumKeyEx1(hKey,i,255)) != null; i++)
                    {
                        Integer subkey = m$reg.openKey(hKey,buf,M$Reg.KEY_READ,M$Reg.KEY_READ);
                        if (subkey != null)
                        {
                            try
                            {
                                // trim removes characters up to U+0020 at both ends, which
                                // includes any NUL terminator in the returned bytes.
                                if ((buf = m$reg.WindowsRegQueryValueEx(subkey,empty)) != null)
                                    apps.add(new String(buf).trim());
                            } finally    
                            {
                                // Each subkey handle is closed even if reading its value throws.
                                // The parent handle is closed in the outer finally.
                                m$reg.closeKey(subkey);
                            }

                        }
                    }
                }
                finally
                {
                    m$reg.closeKey(hKey);
                }
            }                
        }

        return apps;
    }
    
    
    private static String[] _imageExts =
    { 
        ".jpg", ".jpe", ".jpeg",
        ".gif",
        ".png",
        ".xbm", ".xpm"
    };
    
    
    public static boolean
    isAnImage(URL u)
    {
        return u==null?false:isAnImage(u.toString());
    }
    
    
    /**
     * Case-insensitive suffix test on the whole string, so "Photo.JPG" matches ".jpg". Null gives
     * false.
     */
    public static boolean
    isAnImage(String s)
    {
        if (s != null)
        {
            s = s.toLowerCase();
            for (String x : _imageExts)
                if (s.endsWith(x))
                    return true;
        }
    
        return false;
    }
    
    
    
    private static Logger   _logger = null;

    
    /**
     * Returns an anonymous logger whose FileHandler appends XML records to logs/log.xml under
     * configDirectory, creating the directory first. If adding the handler fails, the logger is
     * kept without it and later calls do not retry.
     */
    public static Logger
    logger()
    {
        if (_logger == null)
            try
            {
                _logger = Logger.getAnonymousLogger();

                File logdir = new File(configDirectory,"logs");
                if (!logdir.exists())
                    logdir.mkdirs();
                _logger.addHandler(new FileHandler(new File(logdir,"log.xml").getCanonicalPath(),true));
                
            } catch (Throwable t) { }
        return _logger;
    }

    
    public static boolean
    isAValidDir(File f)
    {
        return f != null && f.isDirectory() && f.exists();
    }

    
    public static final String java_home = System.getProperty("java.home");
    
    
    /**
     * Tries java_home/bin/javaw on Windows or java_home/bin/java elsewhere, then the same path
     * with ".exe" appended. Returns null if neither file exists.
     */
    public static String
    javaExecutable()
    {
        String javaPath = java_home+"/bin/"+(mswin?"javaw":"java");
        if (new File(javaPath).exists())
            return javaPath;
        
        javaPath = javaPath+".exe";
        if (new File(javaPath).exists())
            return javaPath;
        
        return null;
    }


    /**
     * When the program runs under JNLP, meaning the service manager reports at least one service,
     * this relaunches it as a plain java -jar process. The new process uses the same jar, a 100 MB
     * heap cap and the same arguments, and this JVM then exits. Any failure, including the JNLP
     * classes being unavailable, is swallowed and the current process simply continues.
     */
    public static void
    respawnIfCanAndNeed(String[] args)
    {
        try
        {
            String[] sns = ServiceManager.getServiceNames();
            if (sns == null || sns.length == 0)
                return;
            
            String      javaPath    = javaExecutable();
            File        jar         = getRunningJarFile();

            if (jar != null)
                logger().info("jar="+jar.getCanonicalPath());

            if ((jar != null && jar.exists()) && javaPath != null)
            {
                Vector<String>  spargs = new Vector<String>();
                spargs.add(javaPath);
                spargs.add("-Dglobaldocs.respawn=yes");
                spargs.add("-jar");
                spargs.add("-Xmx100M");
                spargs.add(jar.getCanonicalPath());
                for (String arg : args)
                    spargs.add(arg);
                
                // The child is started without reading its output or waiting for it, and this JVM
                // exits right after.
                Runtime.getRuntime().exec(spargs.toArray(new String[] {}));

                System.exit(0);
            }
            
            
        } catch (Throwable t) { }
    }


    /**
     * Declared before appLock so that this null initializer runs before createAppLock fills the
     * field. If it were declared later, its initializer would reset the id after the lock file was
     * named.
     */
    private static String                   appInstanceId       = null;

    public  static Toolkit                  defaultToolkit      = Toolkit.getDefaultToolkit();
    public  static Dimension                screenDimension     = defaultToolkit.getScreenSize();

    public  static File                     user_home           = new File(System.getProperty("user.home"));
    /**
     * Static initializers run in this order: configDirectory, then lockDirectory inside it, then
     * appLock, which needs lockDirectory. subDirectory creates each directory if it is missing.
     */
    public  static File                     configDirectory     = subDirectory(user_home,".jalvotra");
    /**
     * Instances on different displays get different lock directories, so they do not see each
     * other as active and do not share an ipc file.
     */
    public  static File                     lockDirectory       = subDirectory(subDirectory(configDirectory,"lock"),getDisplayID());
    
    /**
     * Held for the life of the process; null if locking failed.
     */
    public  static FileLock                 appLock             = createAppLock();
    
    /**
     * Install target for the jar, the copied icon or launcher, and the generated entry files.
     */
    public  static File                     insDirectory        = subDirectory(configDirectory,"ins");

    /**
     * Per-user applications directory for freedesktop menus. isFreedesktopPlatform also tests it.
     */
    private static File                     localApps           = new File(user_home,".local/share/applications");
    
    
    /**
     * Shared installation steps. Subclasses supply the resource name to copy, the section header
     * for entry files, and the installJalvotra sequence that combines these steps.
     */
    abstract static class
    Installer
    {
        public abstract
        void installJalvotra();
        
        abstract 
        String  sectionHeader();
        
        abstract
        String  iconName();
    
        
        /**
         * Writes "[header]" on the first line, then the properties in Properties.store format.
         * That format adds its own comment lines, an empty one and a timestamp, before the
         * key=value pairs. Errors are printed and otherwise ignored.
         */
        void
        saveDesktopEntry(Properties dskEP,File f)
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(f);

                PrintStream ps = new PrintStream(fos);

                ps.println("["+sectionHeader()+"]");
                dskEP.store(ps,"");
                ps.flush();

                fos.close();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        
        /**
         * Copies the class path resource jalvotra/res/<iconName> into insDirectory under the same
         * name. For the Windows installer this file is the run.exe helper that is executed
         * afterwards.
         */
        void
        copyIcon()
            throws IOException
        {
            InputStream is = getResourceUrl("jalvotra/res/"+iconName()).openStream();
            File icf = new File(insDirectory,iconName());
            copy(is,icf);
            is.close();
        }

        
        /**
         * Copies the jar this code runs from to installedJar(). Does nothing when the code is not
         * running from a local jar file.
         */
        void
        copyJar()
            throws IOException
        {
            File jar = Utils.getRunningJarFile();
            if (jar != null)
            {
                FileInputStream is = new FileInputStream(jar);
                copy(is,installedJar());
                is.close();
            }
        }
    }
    
    static class
    FreedesktopInstaller    extends Installer
    {
        @Override
        String iconName()
        {
            return "cup.gif";
        }

        
        @Override
        String
        sectionHeader()
        {
            return "Desktop Entry";
        }

        
        /**
         * File name that desktop-file-install gives the installed entry when run with the vendor
         * option below. It is checked afterwards and written directly if it is missing or empty.
         */
        static final String menuEntry = "ExampleVendor-jalvotra.desktop";
        
        
        /**
         * Builds a desktop entry from the bundled template and points Icon at the copied icon and
         * Exec at the installed jar. It writes the entry to the user's Desktop and to
         * insDirectory, copies the icon and jar, then registers the insDirectory copy with
         * desktop-file-install. IOExceptions from these steps are printed. A failing
         * desktop-file-install is ignored and covered by the fallback at the end.
         */
        @Override
        public void
        installJalvotra()
        {
            try
            {
                URL dskEU = getResourceUrl("jalvotra/res/jalvotra.desktop");

                Properties dskEP = new Properties();
                InputStream dskIS = dskEU.openStream();
                dskEP.load(dskIS);
                dskIS.close();

                dskEP.setProperty("Icon",new File(insDirectory,"cup.gif").toString());
                // Plain "java" is used when the java on the PATH reports the running JVM's
                // version; otherwise this JVM's launcher path is quoted so spaces survive. Example
                // Exec value: java -jar -Xmx100M "/home/u/.jalvotra/ins/jalvotra.jar" %U, where %U
                // is the desktop-entry placeholder for URLs passed at launch.
                String javaCmd = defaultJvmIsUsed()?"java":("\""+Utils.javaExecutable()+"\"");
                dskEP.setProperty("Exec",javaCmd+" -jar -Xmx100M "+"\""+installedJar().toString()+"\" %U");

                File dsk = new File(user_home,"Desktop");
                
                // The Desktop directory is not created here. If it is missing, saveDesktopEntry
                // prints the error and installation continues.
                saveDesktopEntry(dskEP,new File(dsk,"jalvotra.desktop"));

                saveDesktopEntry(dskEP,new File(insDirectory,"jalvotra.desktop"));
                
                copyIcon();

                copyJar();

                if (!localApps.exists())
                    localApps.mkdirs();
                
                try
                {
                    Process pp = Runtime.getRuntime().exec(new String[] 
                            { "desktop-file-install",
                              "--vendor=ExampleVendor",
                              "--dir="+localApps.toString(),
                              new File(insDirectory,"jalvotra.desktop").toString() });
                    BufferedReader es = new BufferedReader(new InputStreamReader(pp.getErrorStream()));
                    BufferedReader os = new BufferedReader(new InputStreamReader(pp.getInputStream()));
                
                    // Gives the tool time to produce output before polling. The loop then logs at
                    // most one line from each stream per 20 ms round, for as long as either stream
                    // has data ready.
                    Thread.sleep(800);
                    
                    do
                    {
                        if (es.ready())
                            logger().info(es.readLine());
                        
                        if (os.ready())
                            logger().info(os.readLine());
                        
                        Thread.sleep(20);
                    }
                    while (es.ready() || os.ready());

                    // Waits for the tool to exit, then 300 ms more before checking the resulting
                    // file.
                    pp.waitFor();
                    
                    Thread.sleep(300);
                }
                catch (Throwable t) { }

                
                File    me = new File(localApps,menuEntry);
                
                // Fallback for when desktop-file-install is absent or failed: the same entry is
                // written straight into the applications directory.
                if (!me.exists() || me.length() == 0)
                    saveDesktopEntry(dskEP,me);

            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    
    static class
    WindowsInstaller    extends Installer
    {
        @Override
        String iconName()
        {
            return "run.exe";
        }
        
        
        @Override
        String sectionHeader()
        {
            return null;
        }

        
        /**
         * Copies the run.exe helper and the jar into insDirectory and records in the ".java" file
         * which Java launcher to use. It then starts "run.exe /install" and sleeps one second
         * without waiting for the helper to exit. IOExceptions are printed.
         */
        @Override
        public void 
        installJalvotra()
        {
            try
            {
                copyIcon();

                copyJar();
                
                BufferedWriter w = new BufferedWriter(new FileWriter(new File(insDirectory,".java")));
                // Writes "javaw" when the PATH java matches the running version. Otherwise it
                // writes this JVM's launcher path with forward slashes turned into backslashes,
                // e.g. C:\jre/bin/javaw.exe becomes C:\jre\bin\javaw.exe.
                w.write(defaultJvmIsUsed()?"javaw":javaExecutable().replace('/','\\'));
                w.close();

                Runtime.getRuntime().exec(new String[] 
                {
                    new File(insDirectory,"run.exe").toString(),"/install"
                });
                
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) { }
            } 
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * The freedesktop test comes first, so any system that passes it takes that path even on
     * Windows. On platforms that pass neither test, nothing happens.
     */
    public static void
    installJalvotra()
    {
        if (isFreedesktopPlatform())
            new FreedesktopInstaller().installJalvotra();
        else if (mswin) 
            new WindowsInstaller().installJalvotra();
    }
    
    
    /**
     * Installation is needed only when the running jar is not the installed one, this build is
     * newer by isNewerThanInstalled, and the platform is supported. When the code is not running
     * from a jar file, getRunningJarFile is null, the equals test fails, and the remaining tests
     * decide.
     */
    public static boolean
    needToInstall()
    {
        if (!installedJar().equals(getRunningJarFile()))
            return isNewerThanInstalled() && (isFreedesktopPlatform()||mswin);
        
        return false;
    }

    
    /**
     * Streams is into the file in 4096-byte chunks until end of stream. The file is created or
     * truncated and always closed; is stays open for the caller to close.
     */
    public static void
    copy(InputStream is,File of)
        throws IOException
    {
        FileOutputStream fos = new FileOutputStream(of);
        
        try
        {
            byte[] buf = new byte[4096]; int cnt;
            while ((cnt=is.read(buf)) >= 0)
                fos.write(buf,0,cnt);
        }
        finally
        {
            fos.close();
        }
    }
    

    public static File
    installedJar()
    {
        return new File(insDirectory,"jalvotra.jar");
    }

    
    /**
     * Opened once by ipc_Lock on the shared ipc file and kept open. All four ipc_ methods read and
     * rewrite the whole file through it while holding the lock.
     */
    private static RandomAccessFile     lockFile = null;
    
    /*
     * State shared between application instances through the "ipc" file
     * of the lock directory.
     */
    public static class
    IPC_Data
    {
        /**
         * Exchange states, in order. READY means the file is free. ipc_send_request sets RQ_SENT,
         * and another instance's ipc_get_request sets GOT_FOR_PROCESSING. ipc_send_response then
         * sets RESPONSE, and the requestor's ipc_get_response sets READY again.
         */
        static final int            ST_READY                    = 0;
        static final int            ST_RQ_SENT                  = 1;
        static final int            ST_GOT_FOR_PROCESSING       = 2;
        static final int            ST_RESPONSE                 = 3;
                     
        
        public static class         Void { }
        
        
        /**
         * Carries either a result object or the exception raised while producing it. Both fields
         * travel through XMLEncoder and XMLDecoder inside the ipc record.
         */
        public static class
        Response
        {
            Object          response = null;
            Throwable       exception = null;

            public Throwable getException()
            {
                return exception;
            }

            public void setException(Throwable exception)
            {
                this.exception = exception;
            }

            public Object   getResponse()
            {
                return response;
            }

            public void     setResponse(Object response)
            {
                this.response = response;
            }
        }

        
        /**
         * In milliseconds, i.e. 70 s. A non-READY record whose ts is older than this counts as
         * abandoned, and ipc_get_response stops polling after this long.
         */
        static final int            TIMEOUT     = 70000;

        
        /**
         * Every field has a getter and setter pair below, so XMLEncoder treats each one as a bean
         * property when writing the ipc file.
         */
        public int                  status      = ST_READY;        
        public Object               request     = null;
        public Response             response    = null;
        public String               requestor_id = null,
                                    responser_id  = null;
        /**
         * ts is the time of the latest state change and is what every timeout test reads.
         * request_ts and response_ts record when the request and the response were written.
         */
        public long                 request_ts = 0,
                                    response_ts = 0,
                                    ts = 0;

        public void
        setResponse_ts(long ti)
        {
            response_ts = ti;
        }
        
        
        public long
        getResponse_ts()
        {
            return response_ts;
        }

        
        public long
        getRequest_ts()
        {
            return request_ts;
        }

        
        public void
        setRequest_ts(long ti)
        {
            request_ts = ti;
        }

        
        public long
        getTs()
        {
            return ts;
        }

        
        public void
        setTs(long t)
        {
            ts = t;
        }

        
        public String       getResponser_id()               { return responser_id;                  }
        public void         setResponser_id(String id)      { responser_id = id;                    }
        public String       getRequestor_id()               { return requestor_id;                  }
        public void         setRequestor_id(String id)      { requestor_id = id;                    }
        public int          getStatus()                     { return status;                        }
        public void         setStatus(int st)               { status = st;                          }
        public void         setRequest(Object rq)           { request = rq;                         }
        public Object       getRequest()                    { return request;                       }
        public void         setResponse(Response rs)        { response = rs;                        }
        public Response     getResponse()                   { return response;                      }
    }

    
    
    /**
     * prev_rs_ts is the last response_ts this instance has seen. ipc_get_response uses it to
     * ignore a response it already handled or one that predates its own request.
     */
    private static long   prev_rs_ts = 0,
                          prev_rq_ts = 0;

    /**
     * Called by the instance that claimed a request. It stores response and moves the record to
     * RESPONSE, but only if the record is still GOT_FOR_PROCESSING, was claimed by this instance,
     * and is younger than TIMEOUT. Otherwise the response is dropped without notice.
     */
    public static void
    ipc_send_response(IPC_Data.Response response)
    {
        FileLock lock = ipc_Lock();
        try
        {
            IPC_Data    ipc_data = null; byte[] buf;

            try
            {
                // An empty or unreadable file leaves ipc_data null, which fails the test below.
                if (lockFile.length() > 0)
                {
                    buf = new byte[(int)lockFile.length()];
                    lockFile.seek(0);
                    lockFile.read(buf);

                    ByteArrayInputStream    bais = new ByteArrayInputStream(buf);
                    XMLDecoder              dec  = new XMLDecoder(bais);

                    Object obj = dec.readObject();
                    if (obj != null && obj instanceof IPC_Data)
                        ipc_data = (IPC_Data) obj;
                }

            }
            catch (Throwable t) { }

            // Example: if the record was claimed at ts 1 000 000 and is answered at 1 050 000, the
            // deadline 1 070 000 is still ahead, so the response is written; at 1 080 000 it is
            // dropped.
            if (ipc_data != null && ipc_data.status == IPC_Data.ST_GOT_FOR_PROCESSING &&
                ipc_data.ts + IPC_Data.TIMEOUT > System.currentTimeMillis() &&
                getAppInstanceId().equals(ipc_data.responser_id))
            {
                ipc_data.status = IPC_Data.ST_RESPONSE;
                ipc_data.response = response;
                // The new response_ts differs from the requestor's prev_rs_ts, which is how
                // ipc_get_response recognises it as fresh.
                ipc_data.ts = ipc_data.response_ts = System.currentTimeMillis();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLEncoder            enc = new XMLEncoder(baos);
                enc.writeObject(ipc_data); enc.close();

                buf = baos.toByteArray();

                try
                {
                    lockFile.seek(0);
                    lockFile.write(buf);
                    // Truncating at the write position removes leftover bytes when the new XML is
                    // shorter than the old contents; the other three ipc_ methods do the same.
                    lockFile.setLength(lockFile.getFilePointer());
                }
                catch (Throwable t) { }
            }
        }
        finally
        {
            try
            {
                if (lock != null)
                    lock.release();
            } catch (IOException ex) { }
        }
    }

    
    /**
     * Polled by instances that can answer. Returns the pending request and claims it for this
     * instance. Returns null when there is no record, the state is not RQ_SENT, the request is
     * older than TIMEOUT, or the request came from this instance itself.
     */
    public static Object 
    ipc_get_request()
    {
        FileLock lock = ipc_Lock();
        
        try
        {
            IPC_Data    ipc_data = null; byte[] buf;

            try
            {
                if (lockFile.length() > 0)
                {
                    buf = new byte[(int)lockFile.length()];
                    lockFile.seek(0);
                    lockFile.read(buf);

                    ByteArrayInputStream    bais = new ByteArrayInputStream(buf);
                    XMLDecoder              dec  = new XMLDecoder(bais);

                    Object obj = dec.readObject();
                    if (obj != null && obj instanceof IPC_Data)
                        ipc_data = (IPC_Data) obj;
                }

            }
            catch (Throwable t) { }

            if (ipc_data == null || ipc_data.status != IPC_Data.ST_RQ_SENT ||
                ipc_data.ts + IPC_Data.TIMEOUT <= System.currentTimeMillis() ||
                getAppInstanceId().equals(ipc_data.requestor_id))
                    return null;

            // The claim is made under the file lock, so only one instance moves the record out of
            // RQ_SENT; the others then see GOT_FOR_PROCESSING and get null.
            ipc_data.status = IPC_Data.ST_GOT_FOR_PROCESSING;
            ipc_data.responser_id = getAppInstanceId();
            ipc_data.ts = System.currentTimeMillis();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XMLEncoder            enc = new XMLEncoder(baos);
            enc.writeObject(ipc_data); enc.close();

            buf = baos.toByteArray();

            try
            {
                lockFile.seek(0);
                lockFile.write(buf);
                lockFile.setLength(lockFile.getFilePointer());
            }
            catch (Throwable t) { }

            // From this claim, ipc_send_response from this instance has to follow within TIMEOUT
            // of the new ts, or the response is discarded.
            return ipc_data.request;
        }
        finally
        {
            try
            {
                if (lock != null)
                    lock.release();
            } catch (IOException ex) { }
        }
    }

    
    /**
     * Called by the requestor after ipc_send_request. Every 200 ms it takes the lock and reads the
     * record. It returns the response once a RESPONSE record with a new response_ts appears, after
     * setting the record back to READY. It returns null after TIMEOUT without such a record, or as
     * soon as a new response turns out to belong to another instance's request.
     */
    public static IPC_Data.Response
    ipc_get_response()
    {
        IPC_Data.Response   response = null;
        
        long                scan_start = System.currentTimeMillis();

        while(scan_start+IPC_Data.TIMEOUT > System.currentTimeMillis())
        {
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException ex) { }
    
            FileLock lock = ipc_Lock();
            
            try
            {
                IPC_Data    ipc_data = null; byte[] buf;
    
                try
                {
                    if (lockFile.length() > 0)
                    {
                        buf = new byte[(int)lockFile.length()];
                        lockFile.seek(0);
                        lockFile.read(buf);
    
                        ByteArrayInputStream    bais = new ByteArrayInputStream(buf);
                        XMLDecoder              dec  = new XMLDecoder(bais);
    
                        Object obj = dec.readObject();
                        if (obj != null && obj instanceof IPC_Data)
                            ipc_data = (IPC_Data) obj;
                    }
    
                }
                catch (Throwable t) { }
    
                // continue still runs the finally block, so the lock is released before the next
                // sleep.
                if (ipc_data == null || ipc_data.response_ts == prev_rs_ts ||
                    ipc_data.status != IPC_Data.ST_RESPONSE)
                    continue;
                
                prev_rs_ts = ipc_data.response_ts;
    
                // A fresh response for another requestor is recorded in prev_rs_ts but left in the
                // file, and this call gives up with null.
                if (!getAppInstanceId().equals(ipc_data.requestor_id))
                    return null;
                
                // READY frees the file for the next ipc_send_request; the response object itself
                // stays in the record.
                ipc_data.status = IPC_Data.ST_READY;
    
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLEncoder            enc = new XMLEncoder(baos);
                enc.writeObject(ipc_data); enc.close();
    
                buf = baos.toByteArray();
    
                try
                {
                    lockFile.seek(0);
                    lockFile.write(buf);
                    lockFile.setLength(lockFile.getFilePointer());
                }
                catch (Throwable t) { }
    
                return ipc_data.response;
            }
            finally
            {
                try
                {
                    if (lock != null)
                        lock.release();
                } catch (IOException ex) { }
            }
        }
        
        // Reached only when the time runs out, with response still null.
        return response;
        
    }

    
    /**
     * Writes rq as a new RQ_SENT record from this instance. While another exchange is not READY
     * and younger than TIMEOUT, this call keeps retrying. A READY or stale record is overwritten.
     */
    public static void
    ipc_send_request(Object rq)
    {
        again:
        while(true)
        {
            FileLock lock = ipc_Lock();
            try
            {
                IPC_Data    ipc_data = null; byte[] buf;
    
                try
                {
                    if (lockFile.length() > 0)
                    {
                        byte[] lbuf = buf = new byte[(int)lockFile.length()];
                        lockFile.seek(0);
                        lockFile.read(lbuf);
    
                        ByteArrayInputStream    bais = new ByteArrayInputStream(lbuf);
                        XMLDecoder              dec  = new XMLDecoder(bais);
    
                        Object obj = dec.readObject();
                        if (obj != null && obj instanceof IPC_Data)
                        {
                            ipc_data = (IPC_Data) obj;
                            // another exchange is still in progress: wait and retry
                            if (ipc_data.status != IPC_Data.ST_READY && 
                                ipc_data.ts + IPC_Data.TIMEOUT > System.currentTimeMillis())
                            {
                                // The lock is released before sleeping so the other instances can
                                // advance their exchange. lock is set to null so the finally block
                                // does not release it a second time.
                                lock.release(); lock = null;
                                
                                Thread.sleep(200);
                                
                                continue again;
                            }
                            
                            // Remembers the current response_ts so the old response still in the
                            // file is not taken as the answer to this request.
                            prev_rs_ts = ipc_data.response_ts;
                            
                        }
                    }
    
                }
                catch (Throwable t) { }
    
                // An empty or unreadable file starts a fresh record. Otherwise the decoded object
                // is reused, so fields not set below, such as responser_id, keep their earlier
                // values.
                if (ipc_data == null) ipc_data = new IPC_Data();
                ipc_data.request = rq;
                ipc_data.requestor_id = getAppInstanceId();
                ipc_data.ts = ipc_data.request_ts = System.currentTimeMillis();
                ipc_data.response = null;
                ipc_data.status = IPC_Data.ST_RQ_SENT;
    
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLEncoder            enc = new XMLEncoder(baos);
                enc.writeObject(ipc_data); enc.close();
    
                buf = baos.toByteArray();
    
                try
                {
                    lockFile.seek(0);
                    lockFile.write(buf);
                    lockFile.setLength(lockFile.getFilePointer());
                }
                catch (Throwable t) { }
            }
            finally
            {
                try
                {
                    if (lock != null)
                        lock.release();
                } catch (IOException ex) { }
            }
            
            break;
        }
    }


    /**
     * On first use, opens the ipc file in the lock directory in "rws" mode, so content and
     * metadata writes are synchronous. Returns an exclusive lock on the whole channel, blocking
     * while another process holds it. When this JVM already holds a lock on the channel, lock()
     * throws OverlappingFileLockException, and the loop retries every 10 ms until that holder
     * releases it. Other errors are printed and give null. Callers release the returned lock
     * themselves.
     */
    public static synchronized FileLock
    ipc_Lock()
    {
        while (true)
        {
            try
            {
                if (lockFile == null)
                    lockFile = new RandomAccessFile(new File(lockDirectory,"ipc"),"rws");

                return lockFile.getChannel().lock();
            }
            catch (OverlappingFileLockException ox)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ex)
                {
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                return null;
            }
        }
    }


    /**
     * Lists the ids of other instances on this display whose lock file is currently locked;
     * tryLock returning null means another process holds it. This instance's own file and the ipc
     * file are skipped. Closing the channel releases any trial lock taken here.
     */
    public static Vector<String>
    getActiveAppInstancesIds()
    {
        Vector<String> rv = new Vector<String>();

        String id = getAppInstanceId();

        for (File f : lockDirectory.listFiles())
            if (!f.getName().equals(id) && !f.getName().equals("ipc"))
                try
                {
                    RandomAccessFile lcs = new RandomAccessFile(f,"rws");
                    FileChannel      lcc = lcs.getChannel();
                    if (lcc.tryLock() == null)
                        rv.add(f.getName());
                    lcc.close();
                }
                catch (Throwable t) { }
        
        return rv;
    }

    
    /**
     * Opening the stream creates or truncates the file named id. A null from tryLock then means
     * another process holds its lock. A file that can be locked, or any exception, gives false.
     */
    public static boolean
    isAppInstanceActive(String id)
    {
        try (FileOutputStream fos = new FileOutputStream(new File(lockDirectory,id)))
        {
            return fos.getChannel().tryLock() == null;
        }
        catch (Throwable t)
        {
            return false;
        }
    }
    
    
    /**
     * Creates and exclusively locks this instance's own file in lockDirectory. It then deletes the
     * files of other ids whose lock can still be taken, since no running process holds them. The
     * lock is returned into appLock and kept for the life of the process; any failure gives null.
     */
    private static FileLock
    createAppLock()
    {
        try
        {
            String id = getAppInstanceId();

            FileOutputStream fos = new FileOutputStream(new File(lockDirectory,id));
            FileChannel fosc = fos.getChannel();
            FileLock lc = fosc.lock();

            for (File f : lockDirectory.listFiles())
                if (!f.getName().equals(id) && !f.getName().equals("ipc"))
                {
                    try
                    {
                        RandomAccessFile lcs = new RandomAccessFile(f,"rws");
                        FileChannel      lcc = lcs.getChannel();
                        // A successful tryLock means the owner is gone. The channel is closed
                        // first, which releases the trial lock before the file is deleted.
                        boolean stale = lcc.tryLock() != null;
                        lcc.close();
                        if (stale) f.delete();
                    }
                    catch (Throwable t) { }
                }
    

            return lc;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    
    public static String
    withoutSearch(String s)
    {
        if (s != null)
        {
            int i = s.lastIndexOf('?');
            
            if (i >= 0)
                s = s.substring(0,i);
        }

        return s;
    }

    
    /**
     * Cuts at the last '#' in the same way, e.g. "page.html#top" becomes "page.html".
     */
    public static String
    withoutRef(String s)
    {
        if (s != null)
        {
            int i = s.lastIndexOf('#');

            if (i >= 0)
                s = s.substring(0,i);
        }

        return s;
    }

    
    /**
     * Gives null instead of throwing for null, "", "1a" or values outside the int range.
     */
    public static Integer
    getInt(String s)
    {
        try
        {
            return new Integer(s);
        } 
        catch (Throwable t)
        {
            return null;
        }
    }

    
    /**
     * Reads the version property from properties.properties inside the installed jar and compares
     * this build's VERSION to it with verIsGreater. Returns true when there is no installed jar,
     * when the jar has no version, or when reading fails, so each of these cases leads to
     * installation.
     */
    public static boolean
    isNewerThanInstalled()
    {
        File ij = installedJar();
        if (ij.exists())
            try
            {
                // Example:
                // jar:file:/home/u/.jalvotra/ins/jalvotra.jar!/jalvotra/res/properties.properties.
                URL pu = new URL("jar:"+ij.toURL().toString()+"!/jalvotra/res/properties.properties");
                Properties pps = new Properties();
                // uncached, so that closing the stream closes the installed jar again
                URLConnection puc = pu.openConnection();
                puc.setUseCaches(false);
                InputStream pis = puc.getInputStream();
                pps.load(pis);
                pis.close();
                
                String v = pps.getProperty("version");
                if (v == null)
                    return true;
                
                return verIsGreater(VERSION,v);
            } catch (Throwable t)
            {
                t.printStackTrace();
                return true;
            }
        
        return true;
    }
    
        
    /**
     * Compares dot-separated versions part by part, as ints when both parts parse and as strings
     * otherwise. Example: "1.10" vs "1.9" compares 10 with 9 and returns true; "1.2" vs "1.10"
     * returns false. Null inputs become "".
     */
    public static boolean 
    verIsGreater(String a,String b)
    {
        a = denullify(a);
        b = denullify(b);
        
        String[] aa = a.split("\\."); String[] bb = b.split("\\.");
        
        for (int i = 0; i < Math.min(aa.length,bb.length); i++)
        {
            Integer x = getInt(aa[i]), y = getInt(bb[i]);
            // One non-numeric side switches this pair to string order: "10" vs "9a" compares '1'
            // with '9' and returns false.
            boolean strcmp  = x==null||y==null;
            Comparable xx   = strcmp?aa[i]:x;
            Comparable yy   = strcmp?bb[i]:y;

            int cmpres = xx.compareTo(yy);
            if (cmpres < 0)
                return false;
            else if (cmpres > 0)
                return true;
        }
        
        // When all shared parts are equal, the longer version wins: "1.2.1" vs "1.2" gives true,
        // while equal versions give false.
        return aa.length > bb.length;
    }

    
    /**
     * Null becomes the empty string; any other value is trimmed.
     */
    public static String denullify(String a)
    {
        return a == null?"":a.trim();
    }
    
    
    /**
     * Trims, and turns blank text into null: "  " gives null and " a " gives "a".
     */
    public static String nullify(String a)
    {
        if (a != null)
        {
            a = a.trim();
            if (a.length() == 0)
                a = null;
        }
        
        return a;
    }
    
    
    /**
     * Returns master/sub, creating it and any missing parents first. The File is returned even if
     * creation failed.
     */
    static File 
    subDirectory(File master,String sub)
    {
        File dir = new File(master,sub);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }
    
    
    /**
     * Resolved through the class loader, so the path has no leading slash. Null when no resource
     * has that name.
     */
    public static URL
    getResourceUrl(String path)
    {
        return Utils.class.getClassLoader().getResource(path);
    }
    
    
    /**
     * Example: for jar:file:/x/app.jar!/jalvotra/Utils.class this returns
     * jar:file:/x/app.jar!/jalvotra/res/.
     */
    public static String
    getResourceBase()
    {
        String s = getResourceUrl("jalvotra/Utils.class").toString();
        return s.substring(0,s.lastIndexOf('/')+1)+"res/";
    }
    
    
    private static long  _nano = System.nanoTime();
    
    
    /**
     * Prefix and suffix of this class's own resource URL when it is loaded from a jar.
     * getRunningJar strips both to get the jar's URL.
     */
    private static final String     JAR_URL_PFX     = "jar:";
    private static final String     JAR_URL_SUFFIX  = "!/jalvotra/Utils.class";
    
    
    /**
     * On first call, hashes the resource base, _nano and a random double, joined by "%", into a
     * 32-character hex id, and caches it for the life of the class. The id names this instance's
     * lock file and tags requests and claims in the ipc file.
     */
    public static String
    getAppInstanceId()
    {
        if (appInstanceId == null)
            appInstanceId = md5digest(getResourceBase(),"%",Long.toString(_nano),"%",Double.toHexString(Math.random()));
        return appInstanceId;
    }
    
    
    /**
     * Example: jar:file:/x/my%20app.jar!/jalvotra/Utils.class gives file:/x/my%20app.jar. Any
     * other form, such as a class loaded from a directory, gives null.
     */
    public static String
    getRunningJar()
    {
        String s = getResourceUrl("jalvotra/Utils.class").toString();
        if (s.startsWith(JAR_URL_PFX) && (s.endsWith(JAR_URL_SUFFIX)))
        {
            return s.substring(JAR_URL_PFX.length(),s.length()-JAR_URL_SUFFIX.length());
        }
        
        return null;
    }

    
    /**
     * Only file: URLs are accepted. The text after the first colon is URL-decoded, so
     * file:/x/my%20app.jar becomes /x/my app.jar.
     */
    public static File
    getRunningJarFile()
    {
        String jar = getRunningJar();

        if (jar != null && jar.startsWith("file:"))
            try
            {
                return new File(URLDecoder.decode(jar.substring(jar.indexOf(':')+1),"Utf8"));
            }
            catch (Throwable t)
            {
                return null;
            }

        return null;
    }

    
    public static ImageIcon
    loadIcon(String path)
    {
        return new ImageIcon(getResourceUrl(path));
    }
    

    /**
     * Serializes the DOM with an identity Transformer and indentation on. Transformer errors are
     * rethrown wrapped in an IOException, and os is left open.
     */
    public static void
    writeXML(Document xml,OutputStream os)
        throws IOException
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(xml);
            StreamResult result = new StreamResult(os);

            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            transformer.transform(source, result);

        }
        catch (TransformerException t)
        {
            throw new IOException(t);
        }
    }
    
    
    /**
     * Digests the UTF-8 bytes of each non-null argument in order, as one joined input, so
     * ("ab","c") and ("a","bc") give the same 16 bytes. Returns null for no arguments, all-null
     * arguments or a digest error.
     */
    public static byte[]
    md5(String... ss)
    {
        if (ss == null || ss.length <= 0)
            return null;
            
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            int cc = 0;
            
            for (String s:ss)
            {
                if (s != null)
                {
                    md.update(s.getBytes("Utf8"));
                    cc++;
                }
            }
            
            if (cc <= 0)
                return null;
                
            return md.digest();
        }
        catch (Throwable t)
        {
            System.err.println(t);
        }
        
        return null;
    }
    

    /*
     * Hex encoding that writes the low nibble of each byte before the high one.
     */
    public static String
    hexencode(byte[] bytes)
    {
        // Example: the byte 0x3A gives lo 10 → 'a' and hi 3 → '3', appended as "a3". A 16-byte
        // digest becomes 32 characters.
        if (bytes == null)
            return null;

        String  rv = ""; char clo,chi;
        
        for (byte b:bytes)
        {
            // Masking after the shift keeps hi within 0..15 even for negative bytes; for instance
            // (byte)0xF0 gives hi 15.
            byte    lo = (byte)(b&0xf),hi = (byte)((b>>4)&0xf);
            
            clo = (char)(lo<10?(lo+'0'):(lo-10+'a'));
            chi = (char)(hi<10?(hi+'0'):(hi-10+'a'));
            
            rv += clo; rv += chi;
        }
        
        return rv;
    }
    
    
    /**
     * Handles its input as md5 does, then returns the digest through hexencode as text, or null in
     * the same cases.
     */
    public static String
    md5digest(String... ss)
    {
        if (ss == null || ss.length <= 0)
            return null;
            
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            int cc = 0;
            
            for (String s:ss)
            {
                if (s != null)
                {
                    md.update(s.getBytes("Utf8"));
                    cc++;
                }
            }
            
            if (cc <= 0)
                return null;
                
            return hexencode(md.digest());
        }
        catch (Throwable t)
        {
            System.err.println(t);
        }
        
        return null;
    }


    /**
     * A whitespace-only string still counts as set.
     */
    public static boolean
    isSet(Object id)
    {
        return id != null && id.toString().length() > 0;
    }

    
    /**
     * Creates an AWT Frame only to reach the id string of its screen device.
     */
    public static String jreDisplayId()
    {
        return new Frame().getGraphicsConfiguration().getDevice().getIDstring();
    }

    
    /**
     * Hashes the JRE's screen device id together with the DISPLAY variable. A two-character value
     * starting with ':' gets ".0" appended, so ":0" and ":0.0" give the same hash. Used at class
     * load to name the lock directory.
     */
    public static String
    getDisplayID()
    {
        String disp = System.getenv("DISPLAY"),
               jdid = jreDisplayId();
        if (disp != null && disp.length()==2 && disp.charAt(0)==':')
            disp += ".0";

        return md5digest(jdid+(disp==null?"":disp));
    }

    
    public static boolean
    isFreedesktopPlatform()
    {
        // True when the per-user applications directory exists as a directory or XDG_CONFIG_DIRS
        // is set.
        return (localApps.exists() && localApps.isDirectory()) ||
                System.getenv("XDG_CONFIG_DIRS") != null;
    }

    
    /**
     * Loaded from the bundled properties.properties by an instance initializer. A missing or
     * unreadable resource leaves it empty and VERSION null.
     */
    static final Properties app_props = new Properties() 
    {
        {
            try
            {
                load(getResourceUrl("jalvotra/res/properties.properties").openStream());
            } catch (Throwable t) { }
        }
    };
    
    
    /**
     * This build's version, which isNewerThanInstalled compares with the installed jar's version.
     */
    static final String VERSION = app_props.getProperty("version");

    static final int URL_STREAM_TIMEOUT = 5500;
    
    
    /**
     * Runs the java on the PATH with -version, waits 800 ms, and reads the first stderr line only
     * if it is already available. Only a line starting with "java version" is accepted. For
     * example, java version "1.6.0_20" yields 1.6.0_20, taken from the last space-separated token
     * with its quotes removed. A missing or differently worded line, or a failed command, gives
     * null.
     */
    public static String
    defaultJavaVersion()
    {
        try
        {
            Process pp = Runtime.getRuntime().exec("java -version");
            BufferedReader es = new BufferedReader(new InputStreamReader(pp.getErrorStream()));

            String  rv = null;

            Thread.sleep(800);

            if (es.ready())
                rv = es.readLine().trim();
            
            es.close();

            if (rv == null || !rv.startsWith("java version"))
                return null;

            rv = rv.substring(rv.lastIndexOf(' ')).replace('"',' ').trim();

            return rv;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    
    public static boolean
    defaultJvmIsUsed()
    {
        String rv = System.getProperty("java.version");
    
        // A null from defaultJavaVersion makes this false.
        return rv.equals(defaultJavaVersion());
    }

    
    /**
     * Parses with external general and parameter entities turned off. Any failure, including a
     * missing file, gives null.
     */
    public static Document  
    loadXmlFile(File src)
    {
        Document doc = null;
        
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            DocumentBuilder builder = factory.newDocumentBuilder();
    
            InputStream is = new FileInputStream(src);
            if (is != null)
                try
                {
                    doc = builder.parse(is);
                }
                finally
                {
                    is.close();
                }
        }
        catch (Throwable t) { }
        
        return doc;
    }

    
    public static Document  
    loadXmlFile(URL src)
    {
        return loadXmlFile(src,URL_STREAM_TIMEOUT);
    }

    
    /**
     * Uses the same parser settings as the File variant. A connect failure, a timeout, a non-2xx
     * HTTP answer or a parse error gives null.
     */
    public static Document  
    loadXmlFile(URL src,long timeout)
    {
        Document doc = null;
        
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            DocumentBuilder builder = factory.newDocumentBuilder();
    
            InputStream is = openStream(src,timeout);
    
            if (is != null)
                try
                {
                    doc = builder.parse(is);
                }
                finally
                {
                    is.close();
                }
        }
        catch (Throwable t) { }
        
        return doc;
    }
    
    
    /**
     * The caller's stream is left open. Failures are printed and give null.
     */
    public static Document  
    loadXmlFile(InputStream is)
    {
        Document doc = null;
        
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            doc = builder.parse(is);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        return doc;
    }

    
    /**
     * Opens u with millis as the connect timeout. For HTTP the status code divided by 100 must
     * equal 2, so 200 or 204 pass while 304 or 404 give null. Every exception becomes null, so
     * callers never see the declared IOException.
     */
    public static InputStream
    openStream(URL u,long millis)
        throws IOException
    {
        try
        {
            URLConnection uc = u.openConnection();
            if (uc == null)
                return null;

            uc.setConnectTimeout((int)millis);
    
            uc.connect();
    
            if (uc instanceof HttpURLConnection)
            {
                HttpURLConnection hc = (HttpURLConnection)uc;
                if (hc.getResponseCode()/100 != 2)
                    return null;
            }
            
            return uc.getInputStream();
        }
        catch (Throwable t)
        {
            return null;
        }
    }
}
