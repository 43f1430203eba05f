/*
 * Resolves named resources for a script evaluator from its own lookup tables: named hashtables,
 * parsed XML documents, drivers and sockets. When a name is missing locally, each lookup asks
 * AltFormulaEvaluator, so evaluators linked this way form a chain searched from the innermost
 * outward. Names for hashtables, XML documents and drivers are upper-cased before use, which makes
 * them case-insensitive; socket names are used exactly as given. Static fields hold state shared
 * by every evaluator in the process: the system driver table, the socket queue, the notification
 * server and client, and a re-entry flag for opening the direct socket. Failed lookups write the
 * names that are currently open to the main window log.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import resources.TApplication;
import selvelia.TSelveLia;
import selvelia.table.TScrollTable;
import utility.notifications.TNotificationClient;
import utility.notifications.TNotificationServer;
import utility.socketqueue.TSocketQueue;

/**
 * The lookup tables are created lazily, so each one stays null until its first use; every reader
 * checks for null before touching it.
 */
public class TFormulaEvaluator {

    /**
     * Captured when the evaluator is constructed, so it holds whatever Aspect.MainWin was at that
     * moment; the static methods read Aspect.MainWin directly instead.
     */
    private TMainWin MainWin = Aspect.MainWin;

    // @Globals
    private TApplication Application;
    private TDriverInterface F;
    /**
     * Returned by getScriptDriver for an empty name; when it is null, F.getAspectDriver() is tried
     * next.
     */
    private TAspectDriver AspectDriver;  // Used when no driver name is given.

    Hashtable hashScriptSockets;  // Hashtable of currently open sockets
    Hashtable hashScriptDrivers;  // Hashtable of currently open drivers
    Hashtable hashAdditionalScriptDrivers;  // Hashtable of additional drivers NOT open by the script, but linked to this particular script.
    /**
     * Static, so a driver placed here can be found by name from every evaluator; getSystemDriver
     * may remove it again on retrieval.
     */
    private static Hashtable hashSystemDrivers = new Hashtable();  // Hashtable of drivers kept in memory for multiple users.
    private Hashtable hashHashtables;  // Object to store named hastables
    private Hashtable hashXMLDocument;

    public static TSocketQueue SocketQueue = null;
    public static TNotificationServer NotificationServer = null;
    private static TNotificationClient NotificationClient = null;
    
    // @Connection 
    private TFormulaEvaluator AltFormulaEvaluator;  // Evaluator that lookups fall back to
    /**
     * Static re-entry guard for openDirectSocket; it is shared across all evaluators, so one open
     * in progress blocks every other caller until it finishes.
     */
    public static boolean bOpeningDirectSocket = false;
    

    /**
     * Lookup order is this evaluator's table, then the fallback chain, then creation. The chain is
     * always asked with beGreedy false, so an outer evaluator never creates a table on our behalf.
     * A greedy miss creates the table here, in the innermost evaluator. For example, "Rates"
     * becomes key "RATES"; if no evaluator in the chain has it, a non-greedy call returns null and
     * a greedy call stores and returns a new empty table.
     */
    public Hashtable getHashHashtable(String sName, boolean beGreedy) {
        String sHashTableName = sName.toUpperCase();

        if (hashHashtables == null) {
            hashHashtables = new Hashtable();
        }

        if (hashHashtables.containsKey(sHashTableName)) {
            return (Hashtable) hashHashtables.get(sHashTableName);
        }

        // Greedy operation passes the call up the connection parameter
        // if there is one.
        if (AltFormulaEvaluator != null) {
            // The name is already upper-cased; upper-casing it again in the outer evaluator leaves
            // it unchanged.
            Hashtable hHashtable = AltFormulaEvaluator.getHashHashtable(sHashTableName, false);
            if (hHashtable != null) {
                return hHashtable;
            }
        }

        if (!beGreedy) {
            return null;
        }
        Hashtable hNewHashtable = new Hashtable();
        hashHashtables.put(sHashTableName, hNewHashtable);
        return hNewHashtable;
    }

    /**
     * Returns a cached document if one exists, then asks the fallback chain, and otherwise parses
     * sFilename. Only a successful parse is cached, so after a failure the next call with the same
     * name tries the file again.
     */
    public Document getXmlDocument(String sName, String sFilename) {
        Document doc = null;

        String sKey = sName.toUpperCase();

        if (hashXMLDocument == null) {
            hashXMLDocument = new Hashtable();
        }

        if (hashXMLDocument.containsKey(sKey)) {
            return (Document) hashXMLDocument.get(sKey);
        }

        // Greedy operation passes the call up the connection parameter
        // if there is one.
        if (AltFormulaEvaluator != null) {
            // A null filename makes outer evaluators return only documents they have already
            // cached; they never load the file themselves.
            doc = AltFormulaEvaluator.getXmlDocument(sKey, null);
            if (doc != null) {
                return doc;
            }
        }

        if (sFilename != null) {
            File file = new File(sFilename);
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbFactory.setXIncludeAware(false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

                doc = dBuilder.parse(file);

                // Merges adjacent text nodes and removes empty ones, so the cached tree has a
                // single text node wherever the file split text across several.
                doc.getDocumentElement().normalize();

                hashXMLDocument.put(sKey, doc);
                return doc;
            } catch (Exception ex) {
                System.out.println(ex.toString());
                // On any parse or I/O error the log entry is written and null is returned; no
                // entry is stored under sKey.
                Aspect.MainWin.appendToLog("TFormulaEvaluator", "getXmlDocument", Thread.currentThread(), ex, 4, "Cannot open KML file: " + sFilename);
                return null;
            }
        }
        return null;
    }

    /* **
     Args: DriverID
     Retrieve the Table associated with the named DriverID.

     Returns: TScrollTable object
     ** */
    public TScrollTable getTableFromDriverID(String Args) {
        // An empty ID, and "$ActiveDriver" when no active driver is found, both fall back to the
        // active scroll window. A named ID looks up the window showing that driver. The final
        // return covers drivers that are open but not displayed in any window.
        String DriverID = Args;
        TAspectDriver Driver = null;
        TSelveLia ActiveSelveLia = null;

        // If no driver given, then use the active scrollable windows
        if (DriverID.length() > 0) {
            if (DriverID.equalsIgnoreCase("$ActiveDriver")) {
                // With "$ActiveDriver", getScriptDriver returns the driver of the active window's
                // table panel. When that is null it also logs a driver-not-open message before
                // this method falls back.
                Driver = getScriptDriver(DriverID);
                if (Driver != null) {
                    String sDriverID = Driver.getDriverID();
                    ActiveSelveLia = MainWin.getSelveLiaWithDriverID(sDriverID);
                } else {
                    ActiveSelveLia = MainWin.getActiveSelveLia();
                }
            } else {
                ActiveSelveLia = MainWin.getSelveLiaWithDriverID(DriverID);
            }
        } else {
            ActiveSelveLia = MainWin.getActiveSelveLia();
        }
        if (ActiveSelveLia != null) {
            return ActiveSelveLia.TablePanel.Table;
        }
        // The created driver is not being displayed 
        return MainWin.getTablePanelWithDriverID(Args);
    }

    /**
     * Upper-cases the name and replaces any earlier driver registered under it, so at most one
     * driver exists per name.
     */
    public void addAdditionalScriptDriver(String Args, TAspectDriver InputDriver) {
        String DriverName = Args.toUpperCase();

        if (hashAdditionalScriptDrivers == null) {
            hashAdditionalScriptDrivers = new Hashtable();
        } else if (hashAdditionalScriptDrivers.containsKey(DriverName)) {
            hashAdditionalScriptDrivers.remove(DriverName);
        }
        hashAdditionalScriptDrivers.put(DriverName, InputDriver);
    }

    /* **
     Retrieve the Driver associated with the named Script of Panel Driver.

     Returns: TAspectDriver object
     ** */
    public TAspectDriver getScriptDriver(String Args) {
        // An empty name returns AspectDriver, or else F's driver, without logging even when both
        // are null. Any other name is searched in script drivers, then additional drivers, then
        // system drivers, then the fallback chain; the first hit wins. Every evaluator in the
        // chain that misses logs its own error and driver list, so one failed lookup can produce
        // several log entries.
        TAspectDriver Driver = null;
        String DriverName = Args.toUpperCase();

        // If no driver given, then use the global AspectDriver.  If there is no
        // global AspectDriver, then use the outer scopes
        if (DriverName.length() == 0) {
            Driver = AspectDriver;
            if (Driver == null && F != null) {
                Driver = F.getAspectDriver();
            }
            return Driver;
        }

        // Both sides are already upper case, so the ignore-case comparison matches "$activedriver"
        // as well.
        if (DriverName.equalsIgnoreCase("$ActiveDriver")) {
            TSelveLia ActiveSelveLia = MainWin.getActiveSelveLia();
            if (ActiveSelveLia != null) {
                Driver = ActiveSelveLia.TablePanel.AspectDriver;
            }
        } else {
            if (hashScriptDrivers != null && hashScriptDrivers.containsKey(DriverName)) {
                Driver = (TAspectDriver) hashScriptDrivers.get(DriverName);
            } else if (hashAdditionalScriptDrivers != null && hashAdditionalScriptDrivers.containsKey(DriverName)) {
                Driver = (TAspectDriver) hashAdditionalScriptDrivers.get(DriverName);
            } else if (hashSystemDrivers.containsKey(DriverName)) {
                Driver = (TAspectDriver) hashSystemDrivers.get(DriverName);
            }
            // Greedy operation passes the call up the connection parameter
            // if there is one.
            if (Driver == null && AltFormulaEvaluator != null) {
                // The original Args is passed on; the outer evaluator upper-cases it itself.
                Driver = AltFormulaEvaluator.getScriptDriver(Args);
            }
        }

        if (Driver == null) {
            showDriverNotOpenError(DriverName);
        }

        return Driver;
    }

    /**
     * Same as the two-argument form with bRemove true, so a dispose-on-close driver is taken out
     * of the shared table when it is fetched.
     */
    public static TAspectDriver getSystemDriver(String Args) {
        return getSystemDriver(Args, true);
    }

    /**
     * A driver whose getDisposeOnClose() is true and that is fetched with bRemove set is removed,
     * so a second lookup by the same name returns null. Other drivers stay in place and can be
     * fetched any number of times.
     */
    public static TAspectDriver getSystemDriver(String Args, boolean bRemove) {
        TAspectDriver oSystemDriver = null;
        String sDriverName = Args.toUpperCase();

        if ((hashSystemDrivers != null) && hashSystemDrivers.containsKey(sDriverName)) {
            oSystemDriver = (TAspectDriver) hashSystemDrivers.get(sDriverName);
            if (oSystemDriver == null) {
                Aspect.MainWin.appendToLog("TFormulaEvaluator", "getSystemDriver", Thread.currentThread(), null, 4, "Cannot locate a system driver named " + Args);
            } else if (oSystemDriver.getDisposeOnClose() && bRemove) {
                hashSystemDrivers.remove(sDriverName);
            }
        }

        return oSystemDriver;
    }

    /**
     * Lists only the names held in this evaluator's script and additional tables; system drivers
     * and drivers held by fallback evaluators are not listed.
     */
    public void showDriverNotOpenError(String DriverName) {
        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "TFormulaEvaluator: The driver named " + DriverName + " is not open.");


        if ((hashScriptDrivers != null) || (hashAdditionalScriptDrivers != null)) {
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Currently opened drivers are:");
            if (hashScriptDrivers != null) {
                Enumeration e = hashScriptDrivers.keys();
                while (e.hasMoreElements()) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "\t" + ((String) e.nextElement()));
                }
            }
            if (hashAdditionalScriptDrivers != null) {
                Enumeration e = hashAdditionalScriptDrivers.keys();
                while (e.hasMoreElements()) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "\t" + ((String) e.nextElement()));
                }
            }
        }
    }

    /* **
     Retrieve the Socket associated with the named Script.
     The error is logged only when bQuiet is false.

     Returns: TScriptSocket object
     ** */
    public TScriptSocket getScriptSocket(String sSocketName, boolean bQuiet) {
        // The key is not upper-cased, so "Feed" and "FEED" are different sockets here. bQuiet is
        // passed down the chain, so a quiet lookup stays silent in every evaluator.
        TScriptSocket oScriptSocket = null;

        // Look in the current hash
        if (hashScriptSockets != null && hashScriptSockets.containsKey(sSocketName)) {
            oScriptSocket = (TScriptSocket) hashScriptSockets.get(sSocketName);
        }
        // Greedy operation passes the call up the connection parameter
        // if there is one.
        if (oScriptSocket == null && AltFormulaEvaluator != null) {
            oScriptSocket = AltFormulaEvaluator.getScriptSocket(sSocketName, bQuiet);
        }

        if (oScriptSocket == null && !bQuiet) {
            showSocketNotOpenError(sSocketName);
        }
        return oScriptSocket;
    }

    /**
     * Only this evaluator's sockets are listed, not those of fallback evaluators.
     */
    public void showSocketNotOpenError(String sSocketName) {

        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "The socket named " + sSocketName + " is not open.");

        if (hashScriptSockets != null) {
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Currently opened sockets are:");
            if (hashScriptSockets != null) {
                Enumeration e = hashScriptSockets.keys();
                while (e.hasMoreElements()) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "\t" + ((String) e.nextElement()));
                }
            }
        }
    }

    /**
     * Disposes any previous direct socket before creating a new one. If openDirectSocket() returns
     * null, the new socket is disposed and the field is cleared, so afterwards the field is either
     * a socket that opened or null.
     */
    public void openDirectSocket() {
        if (bOpeningDirectSocket) {
            return;
        }
        bOpeningDirectSocket = true;
        if (NotificationClient.DirectSocket != null) {
            NotificationClient.DirectSocket.dispose();
        }

        NotificationClient.DirectSocket = new TScriptSocket();
        if (NotificationClient.DirectSocket.openDirectSocket() == null) {
            if (NotificationClient.DirectSocket != null) {
                NotificationClient.DirectSocket.dispose();
                NotificationClient.DirectSocket = null;
            }
        }

        bOpeningDirectSocket = false;
    }

    /**
     * The new queue takes over the old pending queue before the old one is disposed, so queued
     * work carries over to the new thread. The alive flag and last loop time are read first
     * because they describe the old thread. If the last loop ran at t and the restart happens at
     * t+4500, the log shows "Time since process: 4500".
     */
    private static void restartSocketQueue() {
        // Replace the socket queue thread with a new one that keeps the pending queue.
        boolean alive = SocketQueue.isAlive();
        long lastLoopTime = SocketQueue.getLastLoopTime().getTime();
        TSocketQueue oldSocketQueue = SocketQueue;

        SocketQueue = new TSocketQueue();
        SocketQueue.setQueue(oldSocketQueue.getQueue());
        oldSocketQueue.dispose();
        SocketQueue.start();
        String msg = "Restarted Socket Queue";
        msg += " Alive: " + Boolean.toString(alive);
        msg += " Time since process: " + Long.toString(new Date().getTime() - lastLoopTime);
        Aspect.MainWin.appendToLog("TFormulaEvaluator", "restartSocketQueue", Thread.currentThread(), null, 3, msg);

    }

    /* **
     See if the named Direct Socket is currently open.

     Returns: true if socket is open  or false if not.
     ** */
    public static boolean isDirectSocketOpen(String sSocketName) {
        // An exact key match is tried first; only on a miss are all keys scanned, so "feed1" still
        // finds a socket stored as "Feed1".
        if (NotificationServer.hashDirectSocket == null) {
            return false;
        }
        if (NotificationServer.hashDirectSocket.containsKey(sSocketName)) {
            return true;
        }
        // Let's try case-insensitive
        Enumeration en = NotificationServer.hashDirectSocket.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (key.equalsIgnoreCase(sSocketName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean waitForThreadCount() {
        // Default limits: at most 22 active threads and a wait of at most 10000 ms.
        return waitForThreadCount(22, 10000);
    }

    public static long cwaitForThreadCountCalled = 0;
    public static long cwaitForThreadCountDelay = 0;
    public static long cwaitForThreadCountTimeout = 0;

    /**
     * Polls Thread.activeCount() every 100 ms until it drops to MaxThreadCount or Timeout
     * milliseconds pass. If the count is already within the limit, it returns true at once without
     * sleeping. With 25 threads that never finish and the defaults, it sleeps about 100 times,
     * logs a timeout, and returns false. The static counters record calls, sleeps and timeouts
     * across all callers.
     */
    public static boolean waitForThreadCount(int MaxThreadCount, int Timeout) {
        // Make sure there are not too many threads running before 
        // another one is started
        cwaitForThreadCountCalled++;
        int i = Thread.activeCount();
        long start = new Date().getTime();
        long end = 0;
        while ((i > MaxThreadCount) && (end < Timeout)) {
            try {
                cwaitForThreadCountDelay++;
                Thread.sleep(100);  // Zzzzzz...
                i = Thread.activeCount();
                end = new Date().getTime() - start;
            } catch (Exception e) {
            }
        }
        if (i > MaxThreadCount) {
            cwaitForThreadCountTimeout++;
            Aspect.MainWin.appendToLog("TFormulaEvaluator", "waitForThreadCount", Thread.currentThread(), null, 4, "Error: waitForThreadCount time out.  Timeout=" + Timeout + " Threads=" + i + " Max=" + MaxThreadCount);
        }
        return i <= MaxThreadCount;

    }

    /**
     * Delegates every check to the platform's default X509 trust manager, so certificates are
     * accepted or rejected exactly as the JVM's default trust store decides.
     */
    public class MyTrustManager implements X509TrustManager {

        private X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the JVM's default trust store; a new
                // factory is built on every call.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException ex) {
                throw new CertificateException(ex);
            }
            throw new CertificateException("No X509TrustManager available");
        }

        /**
         * Returns an empty array instead of throwing when no platform trust manager can be
         * obtained, because this interface method declares no checked exception.
         */
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException ex) {
                return new X509Certificate[0];
            }
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            platformTrustManager().checkServerTrusted(certs, authType);
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(certs, authType);
        }
    }

    /**
     * Thread that evaluates a command with its own TFormulaEvaluator.
     */
    private class TExecAgentThread extends Thread {

        private String Cmd = "";
        private Object result;

        /**
         * The command is evaluated later by run() on a fresh TFormulaEvaluator, so none of this
         * evaluator's drivers, sockets or fallback chain are visible to it.
         */
        public TExecAgentThread(String Args) {
            super("TExecAgentThread");
            Cmd = Args;
        }

        @Override
        public void run() {

            TFormulaEvaluator fe = new TFormulaEvaluator();
            result = fe.getFormulaValue(Cmd);
        }

        /**
         * Returns null until run() has finished; a caller should join the thread first. The join
         * also makes the written result visible to the calling thread. String results have leading
         * and trailing whitespace trimmed.
         */
        public Object getResult() {

            if (result instanceof String) {
                return ((String) result).trim();
            } else {
                return result;
            }
        }
    }

    private class TFunctionProfilerObj {

        /**
         * Count starts at 1 because an object is created on the first recorded call.
         */
        int FunctionIndex;
        int Count = 1;
        int Duration;

        TFunctionProfilerObj(int inFunctionIndex, Date inDateBefore, Date inDateAfter) {
            this.FunctionIndex = inFunctionIndex;
            // Elapsed milliseconds between the two dates, narrowed to int.
            this.Duration = (int) (inDateAfter.getTime() - inDateBefore.getTime());
        }
    }

    private class TFunctionProfiler {

        Hashtable hashFunctions = new Hashtable();

        TFunctionProfiler() {
        }

        public void dispose() {
            hashFunctions.clear();
        }

        public void reset() {
            hashFunctions.clear();
        }

        /**
         * Keys are the index as a decimal string. A repeat call adds one to Count and adds its
         * duration; for example, calls of 5 ms and 7 ms for index 12 leave Count 2 and Duration
         * 12.
         */
        public void addFunctionCall(int FunctionIndex, Date dateBefore, Date dateAfter) {
            String key = Integer.toString(FunctionIndex);
            if (hashFunctions.containsKey(key)) {
                TFunctionProfilerObj obj = (TFunctionProfilerObj) hashFunctions.get(key);
                obj.Count++;
                obj.Duration += (int) (dateAfter.getTime() - dateBefore.getTime());
            } else {
                hashFunctions.put(key, new TFunctionProfilerObj(FunctionIndex, dateBefore, dateAfter));
            }
        }

        /**
         * Deletes homedir plus "function_profiler.dta", creates the profiler driver, and writes
         * one record per function index with its index, call count and total duration. The driver
         * is then disposed. The file sizes are printed before and after creation.
         */
        public void writeProfilerStats() {
            System.out.println("TFunctionProfiler writeProfileStates hash size=" + hashFunctions.size());
            String filename = Application.getTokenValue("homedir") + "function_profiler.dta";
            dosutil.deleteFile(filename);
            System.out.println("writeProfilerStats filesize1=" + dosutil.fileSize(filename));
            TAspectDriver driver = new TAspectDriver("Aspect_Function_Profiler", 1, true, false, "");
            driver.f_create();
            System.out.println("writeProfilerStats filesize2=" + dosutil.fileSize(filename));
            Enumeration e = hashFunctions.keys();
            while (e.hasMoreElements()) {
                int r;
                String key = (String) e.nextElement();
                TFunctionProfilerObj obj = (TFunctionProfilerObj) hashFunctions.get(key);

                r = driver.initializeNewRecord();
                driver.putFieldAbsolute("Function_Index", r, new Integer(obj.FunctionIndex));
                driver.putFieldAbsolute("Count", r, new Integer(obj.Count));
                driver.putFieldAbsolute("Duration", r, new Integer(obj.Duration));
                System.out.println("write record r=" + r + " FunctionIndex=" + obj.FunctionIndex);
            }
            driver.dispose();
        }
    }

    private class TCachedDocumentObj {

        String sKey = "";
        String sFilename = "";
        String sName = "";
        Date LastAccess = new Date();
        int AccessCount = 1;

        /**
         * LastAccess is the construction time and AccessCount starts at 1.
         */
        TCachedDocumentObj(String i_sKey, String i_sName, String i_sFile) {
            this.sKey = i_sKey;
            this.sName = i_sName;
            this.sFilename = i_sFile;
        }

        /**
         * Appends one new record to d with this entry's key, name, filename, access count and last
         * access time.
         */
        public void getInfo(TAspectDriver d) {
            int r = d.initializeNewRecord();
            d.putFieldAbsolute("key", r, this.sKey);
            d.putFieldAbsolute("name", r, this.sName);
            d.putFieldAbsolute("filename", r, this.sFilename);
            d.putFieldAbsolute("Access_Count", r, AccessCount);
            d.putFieldAbsolute("Last_Access", r, LastAccess);
        }
    }
}
