/*
 * Holds the evaluation context of one formula evaluator (driver structure, file interface, script
 * drivers, sockets and per-script collections) next to a large set of static services and counters
 * shared by every evaluator in the process. The constructors start the shared services the first
 * time an evaluator is built: each static field is checked for null, so only the first
 * construction that reaches a check creates and starts that service. dispose() releases what one
 * instance owns and leaves the static services running. getSupportTaskInfo() evaluates formulas
 * once on a throwaway evaluator and keeps the parsed result in static fields for later lookups.
 */
package utility;
import agent.TAgentProfiler;
import agent.TAgentStatus;

import analytics.TAnalytics;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;

import collections.TComboBoxColl;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import metrics.TMetricMeasurementQueue;
import metrics.TStaticPageQueue;

import performance.TPerformance;
import resources.TApplication;

import scripts.TExecScript;
import scripts.TExecScriptDriver;
import scripts.TScriptQueue;
import selvelia.table.TScrollTableModel;
import utility.notifications.TNotificationClient;
import utility.notifications.TNotificationServer;
import utility.notifications.TNotificationTrace;
import utility.paypal.TPaypalManager;
import utility.session.TSession;
import utility.socketqueue.TSocketQueue;
import utility.taskscheduler.TTaskScheduler;
import java.net.Socket;
import utility.counters.TEventCounter;
import utility.notifications.TNotification_ClientSide;
import drivers.aspect.TAbstractDriver;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import networking.nameserver.TNameServerRegistrant;
import selvelia.TSelveLia;
import selvelia.table.TScrollTable;
import utility.email.TSendMail;
import utility.email.TSendMailThread;
import utility.ftp.TFtpClient;
import utility.taskscheduler.TScheduledTask;
import agent.TAction;
import agent.TActionList;
import agent.TSensor;
import agent.TSensorList;
import aspect.TLocalPrefs;
import cache.TCacheWidget;
import com.amazonaws.services.s3.model.S3Object;
import drivers.files.TAspectFile;
import java.io.RandomAccessFile;
import org.apache.commons.net.ftp.FTPFile;
import org.w3c.dom.Document;
import pub.exec;
import resources.TAppDriversObject;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.aws.s3;
import utility.backoffice.invutil;
import utility.counters.TCounterEvent;
import utility.notifications.TNotification;
import utility.security.TPasswordService;
import utility.sql.TSqlDatabase;
import utility.sql.TSqlField;
import drivers.aspect.TPackage;
import drivers.external_data.TExternalData;
import drivers.files.TBinaryBuffer;
import drivers.files.TBinaryFileBuffer;
import java.lang.management.ManagementFactory;
import metrics.TMetricMeasurement;
import networking.dnsserver.TDnsServerSocket;
import utility.google.analytics_2;
import utility.session.TSessionObj;
import cache.TCacheObj;
import drivers.aspect.TSubtotalsDriver;
import org.apache.commons.math3.distribution.NormalDistribution;
import utility.transport.TTransport;
import drivers.aspect.TDimensionalDriver;
import investing.DataSeries.DataSeriesInfo;
import investing.DataSeries.DataSeriesUtilityOriginal;
import investing.DataSeries.TCorrelationResult;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.util.Base64;
import utility.html.THtmlParser;
import utility.http.THttpRequest;
import utility.http.THttpResponse;
import investing.BusinessCycles.BusinessCycles;
import investing.DataSeries.DataSeriesUtility;
import investing.DataSeries.Fred;
import investing.DataSeries.TSeriesCorrelation;
import investing.DataSeries.TSeriesValuesColl;
import investing.DataSeries.TSeriesValuesObj;
import investing.SEC.secutil;
import investing.asset_pricing.TAsset;
import javax.net.ssl.SSLParameters;
import utility.backoffice.TLaborDetail;
import utility.customers.TCustomer;
import utility.html.THtmlMeter;
import utility.html.THtmlMultiMeter;
import backoffice.payroll_interfaces.TimeWorks;
import investing.Position_Monitor.Position_Monitor;
import investing.options.option_calculations;
import io.jsonwebtoken.Claims;
import utility.ftp.jsch;
import investing.options.option_spread;
import java.text.SimpleDateFormat;
import java.security.GeneralSecurityException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Static fields are shared across all instances and threads; instance fields hold the context of
 * one evaluation. Code that swaps or resets a static service affects every evaluator at once.
 */
public class TFormulaEvaluator {

	private static int MaxThreadsOpened = 0;



	private static final String[] arDayName = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};

	private static Hashtable HashFunctions = null;
	private static Hashtable HashFunctionScope = null;



	/**
	 * Each of the ten entries here also appears, in the same order, as the last ten entries of
	 * strOperators. The logical operators are stored with their surrounding parentheses, as in
	 * ")AND(".
	 */
	private static final String[] arComparators = {"<=",">=","=","<>","<",">",")AND(",")OR(",")XOR(",")NOR("};
	private static final String[] strOperators = {"~", "&|", "*/", "+-", "<=",">=","=","<>","<",">",")AND(",")OR(",")XOR(",")NOR("};
	private static String[] arOperators = null;

	private TScrollTableModel ScrollTableModel = null;

	/**
	 * Field initializers run before any constructor body, so Aspect.MainWin must already be set
	 * when an evaluator is created, because MainWin.Application is read on the next line.
	 * Constructors that take an application or copy another evaluator then overwrite Application.
	 */
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application = MainWin.Application;
	private TDriverStruct DriverStruct = null;
	private TDriverInterface F = null;
	private TAspectDriver AspectDriver = null;
	private TFormulaEvaluator AltFormulaEvaluator = null;

	private ServerSocketFactory serversocketfactory = null;
	private ServerSocket serverSocket = null;
	private SSLServerSocketFactory sslserversocketfactory = null;
	private SSLServerSocket sslserverSocket = null;



	private int AltRecordNumber = 0;


	private Hashtable arComboBoxColl = null;

	private int cEntries = 0;

	private static int GlobalEntryCount = 0;

	
	private static StringBuilder strLoginPassword = new StringBuilder();

	public static Date DtMemPeak = new Date(0);
	public static long MemPeak = 0;



	private String ScriptID = null;
	private String ScriptIDForLog = "";

	private long ScriptInstance = 0;

	/**
	 * A value of -1 means the day of year has not been computed yet. Every constructor fills it
	 * only while it is negative, so after the first evaluator exists the value stays fixed until
	 * updateSystemDayOfYear() is called again.
	 */
	public static int SystemDayOfYear = -1;

	public String TaskSchedulerID = null;
	public String TaskSchedulerTaskName = null;

	private static TCache Cache = null;
	private static TSession SessionManager = null;
	public static TPerformance Performance = new TPerformance();
	private static String DirectSocketSupportPass = "";

	Hashtable hashScriptSockets = null;
	Hashtable hashScriptDrivers = null;
	public TExecScriptDriver ExecScriptDriver = null;
	Hashtable hashAdditionalScriptDrivers = null;
	private static Hashtable hashSystemDrivers = new Hashtable();
	private Hashtable hashFtpClient = null;
	ArrayList arTaskState = null;
	private static Hashtable hashTaskSchedulers = new Hashtable();
	private static TTaskScheduler DefaultTaskScheduler = null;

	private static TScriptQueue ScriptQueue = TScriptQueue.getScriptQueue();

	private static TMetricMeasurementQueue MetricMeasurementQueue = new TMetricMeasurementQueue();

	private static TStaticPageQueue StaticPageQueue = new TStaticPageQueue();

	private Hashtable hashConstants = null;
	private Hashtable hashArrays = null;
	private Hashtable hashHashtables = null;
	public static Hashtable hashCounter = new Hashtable();
	private Hashtable hashXMLDocument = null;
	private static Hashtable hashState = new Hashtable();
	private static Hashtable hashCachedDocument = new Hashtable();

	private static TFunctionProfiler FunctionProfiler = null;
	private static TAgentProfiler AgentProfiler = null;
	private static TAgentStatus AgentStatus = null;
	private static TAnalytics Analytics = null;
	private static TPaypalManager PaypalManager = null;

	public boolean DebugWatch = false;
	private boolean Debug = false;
	private String DebugExpression = "";
	private String EntryExpression = "";

	private String LastGetElementArg = "";
	private String LastGetElementDelimiter = "";
	private String[] LastGetElementArray = null;
	

	private static String VideoHyperlinkTemplate = null;
	private static String VideoLiTemplate1 = null;
	private static String VideoLiTemplate2 = null;
	private static String VideoLiNewViewTemplate = null;
	private static String VideoOptionTemplate = null;
	private static String[] arVideoTitle = null;

	private static String[] SupportTaskInfo = null;
	private static String SupportTaskContainer = null;
	private static String SupportTaskLI = null;
	
	public static TSocketQueue SocketQueue = null;
	public static int intSocketRequests = 0;
	public static int intSocketProcessed = 0;
	public static int intSocketIgnored = 0;
	public static long intSocketQueueTime = 0;
	public static long countprocessSocketRequest = 0;
	
	public static TNotificationServer NotificationServer = null;
	private static TNotificationClient NotificationClient = null;
	public static TNotificationTrace NotificationTrace = null;
	private static Date tmNotificationServerSentErrMsg = new Date(0);
	private static Date tmNotificationClientSentErrMsg = new Date(0);
	private static boolean EnableNotificationServer = true;
	private static int CountNotificationClientRestart = 0;
	
	ArrayList arFieldIDsInExpression = null;
	
	public static boolean EnableResultCaching = false;
	public static boolean ResultCachingDebug = true;
	public static int cCachedResultsAttempted = 0;
	public static int cCachedResultsRetrieved = 0;
	public static int cCachedResultsError = 0;
	public static int cCachedResultsPut = 0;
	public static long cEvalFuncMilliseconds = 0;

	Hashtable hashResult = new Hashtable();

	TExecScript AssociatedScript = null;
	
	private static TBinaryFile drvDataMsg = null;
	private static int DataMsgDayOfYear = -1;
	private static TDriverStructRecord DSRecDataMsgHashID = null;
	private static TDriverStructRecord DSRecDataMsgIPAddress = null;
	private static TDriverStructRecord DSRecDataMsgOrganization = null;
	private static TDriverStructRecord DSRecDataMsgDataType = null;
	private static TDriverStructRecord DSRecDataMsgData = null;
	private static Hashtable HashStoreID = null;

	private static String lastTagIsSubOfCollectionID = "";
	private static long lastTagIsSubOfCallTime = 0;
	private static TComboBoxColl lastsubTagIsSubOfColl = null;
	private static String lastTagChainCollectionID = "";
	private static String lastTagChainDriverParams = "";
	private static long lastTagChainCallTime = 0;
	private static TComboBoxColl lastTagChainColl = null;
	private static String lastTagChainValuesCollectionID = "";
	private static String lastTagChainValuesDriverParams = "";
	private static long lastTagChainValuesCallTime = 0;
	private static TComboBoxColl lastTagChainValuesColl = null;

	private static Hashtable hashGetDailySalesValue = new Hashtable();
	private static long lastGetDailySalesValue = 0;
	
	private static Hashtable hgetSalesExportPeriodTotal = new Hashtable<String, Object[]>();
	private static long dtLastSalesExportHashRead = 0;
	private static Hashtable hHashIDbyStoreIndex = new Hashtable<String, Object[]>();
	private static long dtHashIDbyStoreIndex = 0;

	Hashtable hashcalculateTradeStats3 = new Hashtable();
	Hashtable hashcalculateTradeStats2 = new Hashtable();
	Hashtable hashcalculateTradeStats = new Hashtable();
	Hashtable hashSimulateTrade = new Hashtable();

	private static DecimalFormat nformat = null;

	boolean bb = false;

	public static boolean bOpeningDirectSocket = false;

	public static long cwaitForThreadCountCalled = 0;
	public static long cwaitForThreadCountDelay = 0;
	public static long cwaitForThreadCountTimeout = 0;
	

	/**
	 * Default constructor, which also starts shared services. The socket queue and notification
	 * client start once per process. The notification server starts when running on a server, or
	 * in "-local" mode only when the application's AspectHashID token matches a fixed value. The
	 * cache and session manager start only if their resources are defined in AppDrivers, so with
	 * no such resource they remain null and are checked again by the next evaluator built.
	 */
	public TFormulaEvaluator() {
		super();
		this.setDebugStatus();
		if (SocketQueue == null) this.startSocketQueue();
		if (EnableNotificationServer && NotificationServer == null) {
			if (MainWin.isRunningOnServer()) {
				NotificationTrace = new TNotificationTrace();
				NotificationServer = new TNotificationServer();
				NotificationServer.start();
			} else if (Aspect.getArg("-local") != null) {
				// equalsIgnoreCase means a token that differs from the fixed value only in letter
				// case still enables the server.
				if (MainWin.Application.getTokenValue("AspectHashID").equalsIgnoreCase("4idczse67")) {
					NotificationTrace = new TNotificationTrace();
					NotificationServer = new TNotificationServer();
					NotificationServer.start();
				}
			}
		}
		if (NotificationClient == null) {
			NotificationClient = new TNotificationClient();
			NotificationClient.start();
		}

		if (Cache == null) {
			if (Application.AppDrivers.isResourceDefined("GreenLight_Cache")) {
				Cache = new TCache();
				Cache.start();
			}
		}

		if (SessionManager == null) {
			if (Application.AppDrivers.isResourceDefined("Aspect_Session")) {
				SessionManager = new TSession();
				SessionManager.openSessionDriver();
			}
		}
		if (SystemDayOfYear < 0) this.updateSystemDayOfYear();
	}
	
	/**
	 * Uses the supplied application instead of MainWin.Application. Compared with the default
	 * constructor it has no "-local" branch and never starts the cache or session manager, so
	 * those stay null unless another constructor path creates them.
	 */
	public TFormulaEvaluator(TApplication App) {
		super();
		this.Application = App;
		this.setDebugStatus();
		if (SocketQueue == null) this.startSocketQueue();
		if (EnableNotificationServer && NotificationServer == null) {
			if (MainWin.isRunningOnServer()) {
				NotificationTrace = new TNotificationTrace();
				NotificationServer = new TNotificationServer();
				NotificationServer.start();
			}
		}
		if (NotificationClient == null) {
			NotificationClient = new TNotificationClient();
			NotificationClient.start();
		}
		if (SystemDayOfYear < 0) this.updateSystemDayOfYear();
	}
	
	
	/**
	 * Copies references to the source evaluator's table model, driver structure, interface, driver
	 * and alternate evaluator, so both evaluators work on the same objects. Script drivers,
	 * sockets and per-script hashtables are not copied and start out null or fresh. No shared
	 * services are started here.
	 */
	public TFormulaEvaluator(TFormulaEvaluator FormulaEvaluator) {
		super();
		ScrollTableModel = FormulaEvaluator.ScrollTableModel;
		Application = FormulaEvaluator.Application;
		DriverStruct = FormulaEvaluator.DriverStruct;
		F = FormulaEvaluator.F;
		AspectDriver = FormulaEvaluator.AspectDriver;
		AltFormulaEvaluator = FormulaEvaluator.AltFormulaEvaluator;
		AltRecordNumber = FormulaEvaluator.AltRecordNumber;
		this.setDebugStatus();
		if (SystemDayOfYear < 0) this.updateSystemDayOfYear();
	}
	
	
	/**
	 * Binds an evaluator directly to a driver structure and file interface. It starts no shared
	 * services, which relies on them already running or not being needed.
	 */
	public TFormulaEvaluator(TApplication App, TDriverStruct DrvStruct, TDriverInterface FileInterface) {
		super();
		this.Application = App;
		this.DriverStruct = DrvStruct;
		this.F = FileInterface;
		this.setDebugStatus();
		if (SystemDayOfYear < 0) this.updateSystemDayOfYear();
	}
	
	
	/**
	 * Releases what this instance owns. Additional script drivers are only removed from their
	 * table, not disposed. Each script driver is disposed unless it equals the object stored under
	 * "$ACTIVEDRIVER". That entry is itself an element of the table and is skipped, so the active
	 * driver survives for whoever still holds it. Every value in hashScriptDrivers must be a
	 * TAspectDriver, or the cast fails.
	 */
	public void dispose() {
		if (this.hashAdditionalScriptDrivers != null) this.hashAdditionalScriptDrivers.clear();
		if (this.hashScriptDrivers != null) {
			Object objActiveDriver = this.hashScriptDrivers.get("$ACTIVEDRIVER");
			Enumeration enumeration = this.hashScriptDrivers.elements();
			while (enumeration.hasMoreElements()) {
				TAspectDriver AspectDriver = (TAspectDriver)enumeration.nextElement();
				if (objActiveDriver == null) AspectDriver.dispose();
				else if (!AspectDriver.equals(objActiveDriver)) AspectDriver.dispose();
			}
			if (this.hashScriptDrivers != null) this.hashScriptDrivers.clear();
		}
		if (this.hashArrays != null) this.hashArrays.clear();
		if (this.hashHashtables != null) this.hashHashtables.clear();
		if (this.hashXMLDocument != null) this.hashXMLDocument.clear();
	
		// Close failures are swallowed so that the remaining cleanup still runs.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
		}
	
		if (sslserverSocket != null) {
			try {
				sslserverSocket.close();
			} catch (Exception e) {
			}
		}
	
		// Script sockets marked DisposeOnClose are disposed and the rest are only forgotten.
		// Either way the table is cleared, so this evaluator no longer reaches any of them.
		if (this.hashScriptSockets != null) {
			Enumeration enumeration = this.hashScriptSockets.elements();
			while (enumeration.hasMoreElements()) {
				TScriptSocket ScriptSocket = (TScriptSocket)enumeration.nextElement();
				if (ScriptSocket.DisposeOnClose) ScriptSocket.dispose();
			}
			this.hashScriptSockets.clear();
		}
	}
	
		
	/**
	 * Uses the default time zone and locale calendar, so the value ranges from 1 to 366. For
	 * example, February 1 yields 32. The result is both stored in the static field and returned.
	 */
	private int updateSystemDayOfYear() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		SystemDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		return SystemDayOfYear;
	}

	/**
	 * Replaces the static queue and starts it. Callers invoke this only while SocketQueue is null,
	 * which keeps a single running queue.
	 */
	private void startSocketQueue() {
		SocketQueue = new TSocketQueue();
		SocketQueue.start();
	}
	
	/**
	 * On first use this builds a new evaluator, which may itself start shared services. It then
	 * reads a '|' separated parameter list through a getSensorValue formula. If the list is empty
	 * it returns "" without caching, so the next call tries again. Otherwise the parsed array and
	 * the two widget templates are stored, and every later call only looks up InfoName in the
	 * cached array.
	 */
	public static String getSupportTaskInfo(String InfoName) {
		if (SupportTaskInfo == null) {
			TFormulaEvaluator FormulaEvaluator = new TFormulaEvaluator();
			// The formula result is cast to String and trimmed, so the evaluation must return a
			// non-null String here.
			String strParamList = ((String)FormulaEvaluator.getFormulaValue("getSensorValue(\"getSupportTaskInfo\")")).trim();
			if (strParamList.length() == 0) return "";
			SupportTaskInfo = charutil.getSubStringArray(strParamList, '|', true);
			// The container and list-item templates are fetched in the same first call as the
			// parameter list. They are never refreshed afterwards, because SupportTaskInfo is
			// already non-null.
			SupportTaskContainer = ((String)FormulaEvaluator.getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=SupportTaskContainer\")")).trim();
			SupportTaskLI = ((String)FormulaEvaluator.getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=SupportTaskLI\")")).trim();
		}

		return charutil.getParamValue(SupportTaskInfo, InfoName);
	}


/*
 * Keeps process-wide registries for task schedulers, named event counters, cached documents and a
 * socket queue, and lazily starts shared services (cache, notification server and client, agent
 * profiler and status). All of these sit in static fields, so every instance and every caller sees
 * the same objects. Each instance also holds its own evaluation state: script identity, named
 * constants, script sockets, and an alternate evaluator with its record number. The two watchdog
 * methods compare heartbeat timestamps with the clock, and when a notification thread stalls they
 * terminate and replace it, recording client restarts through the counter methods. getVideoTitle
 * evaluates widget formulas once on a temporary instance and caches the title list and the HTML
 * templates in statics.
 */
/**
 * Most shared state in this class is static, so a change made through one instance or static call
 * is seen by all. Counter and scheduler names are upper-cased before every lookup, which makes
 * them case-insensitive.
 */

/*============================================================================
                   Get a video title
 ============================================================================*/
public static String
getVideoTitle(String pMediaID)
{
 // arVideoTitle doubles as the loaded flag, so the formula calls run only until the first
 // non-empty title list is cached.
 if (arVideoTitle == null)
    { TFormulaEvaluator fe = new TFormulaEvaluator();
      // Only the title request adds this source parameter; the four template requests below leave
      // it out.
      String AspectID     = TMainWin.Application.getTokenValue("AspectServerHashID");
      String tAspectID    = "K4Ui6j3Y1rwlvukPkOqn25Em";     // Videos on the support tasks page
      String tWidget      = "Support Tasks";
      String tContainerID = "65076";
      // The argument is a single quoted string of ampersand-joined key=value pairs; getContent
      // picks which part of the widget comes back, here the title list.
      String VideoTitle = (String)fe.getFormulaValue("getWidget" +
                                                     "(" +
                                                     "\"DocumentID=" + tAspectID + "&" +
                                                     "Widget=" + tWidget + "&" +
                                                     "ContainerItemID=" + tContainerID + "&" +
                                                     "getContent=VideoTitle&" +
                                                     "source=" + AspectID + "\")");
      // Returning before arVideoTitle is set leaves the cache empty, so the next call retries
      // every request. The cast result must not be null, or length() throws.
      if (VideoTitle.length() == 0) return("");
      VideoTitle = VideoTitle.trim();
      // Splits the trimmed result on '|' into the array that getParamValue searches below. The
      // meaning of the boolean flag belongs to charutil.
      arVideoTitle = charutil.getSubStringArray(VideoTitle,'|',true);

      // The templates are stored but never read in this method; they are loaded here only so that
      // all five statics are filled in one pass.
      VideoHyperlinkTemplate = (String)fe.getFormulaValue("getWidget" +
                                                          "(" +
                                                          "\"DocumentID=" + tAspectID + "&" +
                                                          "Widget=" + tWidget + "&" +
                                                          "ContainerItemID=" + tContainerID + "&" +
                                                          "getContent=VideoContainer\")");
      VideoHyperlinkTemplate = VideoHyperlinkTemplate.trim();

      VideoLiTemplate1    = (String)fe.getFormulaValue("getWidget" +
                                                       "(" +
                                                       "\"DocumentID=" + tAspectID + "&" +
                                                       "Widget=" + tWidget + "&" +
                                                       "ContainerItemID=" + tContainerID + "&" +
                                                       "getContent=li\")");
      VideoLiTemplate1 = VideoLiTemplate1.trim();

      VideoLiTemplate2    = (String)fe.getFormulaValue("getWidget" +
                                                       "(" +
                                                       "\"DocumentID=" + tAspectID + "&" +
                                                       "Widget=" + tWidget + "&" +
                                                       "ContainerItemID=" + tContainerID + "&" +
                                                       "getContent=liNewView\")");
      VideoLiTemplate2 = VideoLiTemplate2.trim();

      VideoOptionTemplate = (String)fe.getFormulaValue("getWidget" +
                                                       "(" +
                                                       "\"DocumentID=" + tAspectID + "&" +
                                                       "Widget=" + tWidget + "&" +
                                                       "ContainerItemID=" + tContainerID + "&" +
                                                       "getContent=option\")");
      VideoOptionTemplate = VideoOptionTemplate.trim();
     }
   // Looks up pMediaID in the cached array; what comes back for an unknown ID depends on
   // charutil.getParamValue.
   String rc = charutil.getParamValue(arVideoTitle, pMediaID);
   return(rc);
  }
/*************************************************************************
* TSession getSessionManager
* return the session manager.
*************************************************************************/
public static TSession getSessionManager()
 {return(SessionManager); }
/**************************************************************************
                      Enable the task scheduler
 **************************************************************************/
public static TTaskScheduler enableTaskScheduler(String name, boolean log)
 {Object o = hashTaskSchedulers.get(name.toUpperCase());
  // An existing scheduler with the same upper-cased name is disposed first, so each name holds one
  // live scheduler and calling again gives a new one.
  if (o != null) { ((TTaskScheduler)o).dispose(); hashTaskSchedulers.remove(o);}
  // The second argument is always true here, and log is passed through unchanged.
  TTaskScheduler ts = new TTaskScheduler(name, true, log);
  hashTaskSchedulers.put(name.toUpperCase(), ts);
  return(ts);
 }
/**************************************************************************
                      Get the task scheduler
 **************************************************************************/
public static TTaskScheduler getTaskScheduler(String name)
 {return((TTaskScheduler)hashTaskSchedulers.get(name.toUpperCase())); }
/******************************************************************************
* getTaskSchedulers()
* @return hashtable with all the task schedulers                               *
******************************************************************************/
public static Hashtable getTaskSchedulers()
 {return(hashTaskSchedulers); }
/******************************************************************************
* getHashedDocumentCount()
* @return the count of hashed documents
******************************************************************************/
public static int getHashedDocumentCount()
 {return(hashCachedDocument.size()); }
/******************************************************************************
* getQueuedSocketCount()
* @return the count of queued sockets
******************************************************************************/
public static int getQueuedSocketCount()
 {if (SocketQueue == null) return(-1);
  // -1 marks that no socket queue exists yet, which keeps it apart from an empty queue that
  // reports 0.
  return(SocketQueue.getQueueCount());
 }
/******************************************************************************
* getCounters()
* @return a list of all counters
******************************************************************************/
public static Hashtable getCounters()
 {return(hashCounter); }
/******************************************************************************
* counterCreate(name, ttl)
* Create a new counter
* @param - name is the name of the counter
* @param - ttl is the time to live for the counter
* @return "Ok", also when the counter already exists
******************************************************************************/
public static String counterCreate(String name, long ttl)
 {if (hashCounter.containsKey(name.toUpperCase())) return("Ok: Counter already exists");
  // The counter keeps the name as given, while the table key is upper-cased.
  hashCounter.put(name.toUpperCase(), new TEventCounter(name, ttl));
  return("Ok");
 }
/******************************************************************************
* counterGetTtl(name)
* Get the TTL from a counter
* @param - name is the name of the counter
* @return ttl or -1 if invalid counter name
******************************************************************************/
public static long counterGetTtl(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getTtl());
  // Severity 4 is used for every unknown counter name in this group; the counter's TTL is never a
  // negative value passed back here, so -1 marks the miss.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterGetTtl", Thread.currentThread(), null, 4,
                      "Invalid counter in counterGetTtl: " + name);
  return( -1);
 }
/******************************************************************************
* counterSetTtl(name, ttl)
* Adjust the max TTL for the overall counter
* @param - name is the name of the counter
* @param - ttl is the time to live for the counter
* @return "ok" or an error message
******************************************************************************/
public static String counterSetTtl(String name, long ttl)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).setTtl(ttl); return("ok"); }
  // The log names counterAddEvent as the method, while the message text names counterSetTtl.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterSetTtl: " + name);
  return("Error: Invalid counter name");
 }
/******************************************************************************
* counterClearEvents(name)
* Clear all the events from a counter
* @param - name is the name of the counter
* @return "ok" or an error message
******************************************************************************/
public static String counterClearEvents(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).clearEvents(); return("ok"); }
  // A missing counter is logged and reported as an error string rather than by exception, so
  // callers have to check the returned text.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterClearEvents: " + name);
  return("Error: Invalid counter name");
 }
/******************************************************************************
* counterClearEvent(name, event_name)
* Clear an event from a counter
* @param - name is the name of the counter
* @param - event_name is the event name
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterClearEvent(String name, String event_name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).clearEvent(event_name));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterClearEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterAddEvent(name, event)
* Add an event to a counter
* @param - name is the name of the counter
* @param - event is the event name
* @return boolean to indicate rc
******************************************************************************/
public static boolean counterAddEvent(String name, String event_name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).addEvent(event_name); return(true); }
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterAddEvent: " + name);
  return(false);
 }
/******************************************************************************
* counterAddEvent(name, event, data)
* Add an event to a counter
* @param - name is the name of the counter
* @param - event is the event name
* @param - data that will be saved with the event
* @return boolean to indicate rc
******************************************************************************/
public static boolean counterAddEvent(String name, String event_name, String data)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).addEvent(event_name, data); return(true); }
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterAddEvent: " + name);
  return(false);
 }
/******************************************************************************
* counterCountEvents(name)
* Return the count of events in a counter
* @param - name is the name of the counter
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount());
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, event)
* Return the count of events in a counter
* @param - name is the name of the counter
* @param - event is the event name
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, String event)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(event));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, event, start)
* Return the count of events in a counter after a given date
* @param - name is the name of the counter
* @param - event is the event name
* @param - start is the time where the counting starts
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, String event, long start)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(event, start));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, event, start, end)
* Return the count of events in a counter after a given date and before a given date
* @param - name is the name of the counter
* @param - event is the event name
* @param - start is the time where the counting starts
* @param - end is the time where the counting ends
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, String event, long start, long end)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(event, start, end));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, since)
* Return the count of events in a counter after a given date
* @param - name is the name of the counter
* @param - since is the time where the counting starts
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, long since)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(since));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, start, end)
* Return the count of events in a counter between two given dates
* @param - name is the name of the counter
* @param - start is the time where the counting starts
* @param - end is the time where the counting ends
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, long start, long end)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(start, end));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterDispose(name)
* Dispose a counter
* @param - name is the name of the counter
* @return true or false if bad counter name
******************************************************************************/
public static boolean counterDispose(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).dispose(); 
    hashCounter.remove(name.toUpperCase());
    return(true); 
   }
  // The log names applyFunctionSub3 as the method, so searches for counterDispose failures must
  // use the message text.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null, 4,
                      "Invalid counter in counterDispose: " + name);
  return(false);
 }
/******************************************************************************
* counterExists(c)
* Determine if a counter exists
* @param - c is the name of the counter
******************************************************************************/
public static boolean counterExists(String c)
 {if (hashCounter.containsKey(c.toUpperCase())) return(Boolean.TRUE);
  return(Boolean.FALSE);
 }
/******************************************************************************
* getNotificationServer()
* @return the Notification Server object
******************************************************************************/
public static TNotificationServer getNotificationServer()
 {if ( EnableNotificationServer
    && NotificationServer == null 
    && Aspect.MainWin.isRunningOnServer())
      { NotificationServer = new TNotificationServer();
        // Started immediately, so every caller receives a running thread on first use.
        NotificationServer.start();
       }
  return(NotificationServer);
 }
/******************************************************************************
* getNotificationClient()
* @return the Notification Client object
******************************************************************************/
public static TNotificationClient getNotificationClient()
 {if (NotificationClient == null) 
    { NotificationClient = new TNotificationClient();
      NotificationClient.start();
     }
  return(NotificationClient);
 }
/******************************************************************************
* isConnected()
* @return boolean value to indicate if connected, false if there is no client
******************************************************************************/
public static boolean isConnected()
 {if (NotificationClient == null) return(false);
  return(NotificationClient.isConnected());
 }
/******************************************************************************
* @return error string if notification server failed
******************************************************************************/
public String testNotificationServer()
 {String msg;
  Date now = new Date();
  // 60*5000 is 300000 ms, five minutes, so no check runs while the program is still starting up.
  if (now.getTime() - MainWin.ProgramStartTime.getTime() < 60*5000)
    return("ok - up less than 5 minutes");
  if (! EnableNotificationServer) return("Ok - EnableNotificationServer=false");
  if (! MainWin.isRunningOnServer())
    return("Ok - not running on server");
  // tmNotificationServerLastLoop is the server's heartbeat; fewer than 60000 ms since the last
  // loop counts as healthy.
  long elapsed_ms = now.getTime() - TNotificationServer.tmNotificationServerLastLoop.getTime();
  if (elapsed_ms < 60*1000) return("Ok: " + Long.toString(elapsed_ms) + "ms since execute");
  // When the service is running and responsive, the stall is reported but the thread is not
  // touched.
  if (TService.isServiceRunningAspect() && TService.isServiceResponsive())
   {return("Error: Notification server not responding.  Waiting for service to restart"); }
  msg = "";
  if (NotificationServer != null)
    { msg = NotificationServer.toString();
      NotificationServer.terminate();
      int RetryCount=0;
      // Waits at most about five seconds, one second per try, for the old thread to exit before
      // deciding whether to replace it.
      while (RetryCount < 5 && NotificationServer.isAlive())
       {RetryCount++;
        try {Thread.sleep(1*1000);}catch (Exception e){}
       }
     }

  // A new server is created only if the old one is gone. If it is still alive after the wait, no
  // second instance starts and the last return reports the failure.
  if (NotificationServer == null || ! NotificationServer.isAlive())
    { NotificationServer = new TNotificationServer();
      NotificationServer.start();
      MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
                           4, "Restarted Notification Server: " + msg);
      MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
                          3, "Notification Server name is " + 
                          NotificationServer.getName() + 
                          " Alive: " + NotificationServer.isAlive());
      // Notifications are sent at most once every 600000 ms, ten minutes. Local logging still
      // happens on every restart.
      if ((now.getTime()-tmNotificationServerSentErrMsg.getTime()) > 600000L)
       {tmNotificationServerSentErrMsg = new Date();
        TNotification_ClientSide.sendNotification("4cdjwsw7d", 4,
           "Restarted notification server.  Count=" + TNotificationServer.cThreadCount, 15);
       }
      return("Error: Restarted notification server");
     }
  return("Error: Could not restart notification server");
 }
/******************************************************************************
* @return error string if notification client failed
******************************************************************************/
public String testNotificationClient()
 {Date now = new Date();
  // Same five-minute startup grace as the server check: 60*5000 is 300000 ms.
  if (now.getTime() - MainWin.ProgramStartTime.getTime() < 60*5000)
   {return("ok - up less than 5 minutes"); }
  long elapsed_ms = now.getTime() - TNotificationClient.tmNotificationClientLastLoop.getTime();
  // Example: if the heartbeat is 200000 ms old, this branch is taken; at 100000 ms the method goes
  // straight to the final Ok.
  if (elapsed_ms > 180*1000)
   {if (TService.isServiceRunningAspect() && TService.isServiceResponsive())
     {return("Error: Notification client not responding.  Waiting for service to restart"); }
    boolean SuspectTransmission = false;
    // bInSendFile is checked first, so bInWriteToFile is only looked at when no send is in
    // progress. Either flag suppresses the restart.
    if (TNotificationClient.DirectSocket != null)
      {SuspectTransmission = TNotificationClient.DirectSocket.bInSendFile;
       if (SuspectTransmission)
        {MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
              3,
              "Notification Client is sending data. " +
              Long.toString(elapsed_ms) + "ms since execute");
         }
       else
        {SuspectTransmission = TNotificationClient.DirectSocket.bInWriteToFile;
         if (SuspectTransmission)
          {MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
              3,
              "Notification Client is receiving data: " +
              TNotificationClient.DirectSocket.WriteToFileName + " " + 
              TNotificationClient.DirectSocket.WriteToFileLen + " bytes of " +
              TNotificationClient.DirectSocket.WriteToFileBytesReceived + " " +
              Long.toString(elapsed_ms) + "ms since execute");
           }
         }
      }

    // Only a stall with no transfer in progress leads to a restart, and every restart is recorded
    // in the shared counter below.
    if (! SuspectTransmission)
     { MainWin.dumpState("TFormulaEvaluator", "Notification client not responding");
       // Counter names are case-insensitive, so any other code using this name shares the same
       // restart history.
       final String NOTIFICATION_RESTART = "Notification Restart";
       // Created on first use with TTL 1440000L; the existence check avoids the already-exists
       // message on later restarts.
       if (! counterExists(NOTIFICATION_RESTART)) counterCreate(NOTIFICATION_RESTART, 1440000L);
       counterAddEvent(NOTIFICATION_RESTART, "Elapsed time: " + elapsed_ms);
       CountNotificationClientRestart++;

       // When more than five restart events are counted with since=3600000L, the count is logged,
       // and on a non-server host outside Development mode a restart script is launched.
       if (counterCountEvents(NOTIFICATION_RESTART, 3600000L) > 5)
        {MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
                             3,
                             "Notification client restart count=" + counterCountEvents(NOTIFICATION_RESTART, 3600000L));
         // Application must be set and must return a non-null ExecMode here, or this line throws
         // before the client is restarted.
         if (! MainWin.isRunningOnServer() &&
             ! Application.getTokenValue("ExecMode").equalsIgnoreCase("Development"))
           {TExecScript s = new TExecScript("Aspect_BackOffice_restart", null, this);
            s.setParameters("NotificationReplyTo=4idczse67;cksbssqh9&" +
                            "ParentID=");
            s.start();
           }
         }

       // The message records the old client's state before termination so the log shows why the
       // restart happened.
       String msg = "Restarting notification client: ";
       if (NotificationClient == null)  msg = msg + "Notification client is null";
       else
         {msg = msg            + "Alive: " + NotificationClient.isAlive() +
                " Status: "    + TNotificationClient.Status;
          if (TNotificationClient.DirectSocket == null) msg = msg + " Direct socket=null";
          else  msg = msg + " Sending: "   + TNotificationClient.DirectSocket.bInSendFile +
                            " Receiving: " + TNotificationClient.DirectSocket.bInWriteToFile;
        }
      MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
                          4, msg);
      // The old client is terminated without waiting for it to exit, and a new one replaces it at
      // once. The static reference always points to the newest client.
      if (NotificationClient != null) NotificationClient.terminate();
      NotificationClient = new TNotificationClient();
      NotificationClient.start();
      MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
                          4,
                          "Restarted Notification Client. " + Long.toString(elapsed_ms) + "ms since execute");
      return("Error: Restarted notification client");
     }
   else
   {
     // A stall that turns out to be an active transfer resets the restart tally, and the method
     // then reports Ok with the elapsed time.
     CountNotificationClientRestart = 0;
   }
  }
 return("Ok: " + Long.toString(elapsed_ms) + "ms since execute");
}
/*************************************************************************
* TCache getCache
* return the cache.  If this is the first time the
*        cache is called it will be instantiated.
*************************************************************************/
public static TCache getCache()
 {if (Cache == null) 
    { Cache = new TCache();
      Cache.start();
     }
  return( Cache);
}
/*************************************************************************
* TAgentProfiler getAgentProfiler()
* @return the agent profiler
*************************************************************************/
public static TAgentProfiler getAgentProfiler()
 {if (AgentProfiler == null) AgentProfiler = new TAgentProfiler();
  return( AgentProfiler);
}
/*************************************************************************
* TAgentStatus getAgentStatus()
* @return the agent status
*************************************************************************/
public static TAgentStatus getAgentStatus()
 {if (AgentStatus == null) AgentStatus = new TAgentStatus();
  return( AgentStatus);
}
/*************************************************************************
* void setAspectDriver
* set the current aspect driver
*************************************************************************/
public void setAspectDriver(TAspectDriver AspectDriver)
 {this.AspectDriver = AspectDriver; }
/*************************************************************************
* void setAltRecordNumber
* set the default record number for the alternate formula
*        evaluator.
*************************************************************************/
public void setAltRecordNumber(int RecNum)
 {
  // This record number is stored only and not checked against any range.
  AltRecordNumber = RecNum;
 }
/************************************************************************
* @return the alternate record number
************************************************************************/
public int getAltRecordNumber()
 {return(AltRecordNumber); }
/*************************************************************************
* void setAltFormulaEvaluator
* Set an alternate formula evaluator.
*************************************************************************/
public void setAltFormulaEvaluator(TFormulaEvaluator AltFormulaEvaluator)
 {this.AltFormulaEvaluator = AltFormulaEvaluator; }

/*************************************************************************
* void setTableModel
* save a scroll table model
*************************************************************************/
public void setTableModel(TScrollTableModel model)
 {ScrollTableModel = model; }
/*
 ************************************************************************
 * set the debug status for this object
 ***********************************************************************/
public void setDebugStatus()
 {if (MainWin.Application.getTokenValueAsBool("DebugTFormulaEvaluator"))
    {DebugWatch = true;
     DebugExpression = MainWin.Application.getTokenValue("DebugTFormulaEvaluatorExpression");
    }
 }
/*
 ************************************************************************
 * @param script ID
 ***********************************************************************/
public void setScriptID(String ScriptID, long ScriptInstance)
 {this.ScriptID       = ScriptID;
  this.ScriptInstance = ScriptInstance;
  ScriptIDForLog      = this.ScriptID;
  // Example: "Task1_Backup" has '_' at index 5 and length over six, so the log ID becomes
  // "Backup".
  if (ScriptIDForLog.length() > 6 && ScriptIDForLog.charAt(5) == '_') ScriptIDForLog = ScriptID.substring(6);
  // The space case repeats the prefix strip from the original ScriptID, so an ID such as "Task1
  // Backup" also becomes "Backup".
  if (ScriptIDForLog.length() > 6 && ScriptIDForLog.charAt(5) == ' ') ScriptIDForLog = ScriptID.substring(6);
 }
public String getScriptIDForLog()
 {return(ScriptIDForLog); }
/*
 ************************************************************************
 * @param constant name
 * @param value is the value of the constant
 ***********************************************************************/
public void setConstant(String name, Object value)
 {if (value == null)
   {MainWin.appendToLog("TFormulaEvaluator",
                        "setConstant",
                        Thread.currentThread(),
                        null,
                        4,
                        "Attempt to set constant to a null value: " + name);
    return;
   }
   Object obj = value;
   // Integer values are stored as Double, so getConstant returns a Double for them, for example 5
   // becomes 5.0.
   if (obj instanceof Integer) obj = new Double(((Integer)obj).intValue());
   // Types other than String, Double, Date and Boolean are reported at severity 4; only this log
   // line reacts to the check.
   if (! (obj instanceof String)  &&
       ! (obj instanceof Double)  &&
       ! (obj instanceof Date)    &&
       ! (obj instanceof Boolean)
      )
     {MainWin.appendToLog("TFormulaEvaluator",
                          "setConstant",
                          Thread.currentThread(),
                          null,
                          4,
                          "Invalid constant type: " + obj.getClass().getName() +
                          " for " + name + ".  Must be String, Double, Date or Boolean.");
     }
  
  if (hashConstants == null) hashConstants = new Hashtable();
  // Keys are upper-cased, so setting "Rate" and then "RATE" leaves a single entry holding the last
  // value.
  hashConstants.put(name.toUpperCase(), obj);
 }
/*
 ************************************************************************
 Get a constant value by name
 ***********************************************************************/
public Object getConstant(String name)
 {if (hashConstants != null && hashConstants.containsKey(name.toUpperCase()))
    return(hashConstants.get(name.toUpperCase()));
  return(null);
 }
/**
 ************************************************************************
 * Add a socket to the list
 ***********************************************************************/
public boolean addSocket(Socket s, String SockName)
 {if (hashScriptSockets == null) hashScriptSockets = new Hashtable();
  // A duplicate name closes the new socket and keeps the one already registered. The caller gets
  // false and must not use the closed socket.
  if (hashScriptSockets.containsKey(SockName))
     {MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
                          4, "A socket has already been opened using the name " + SockName);
      // Errors from close are ignored, so the method returns false even if closing fails.
      try {s.close();}catch (Exception e){}
      return(false);
     }
   // Sockets are stored wrapped in TScriptSocket, so code reading hashScriptSockets gets wrappers
   // and not raw Socket objects.
   TScriptSocket ss = new TScriptSocket(s);
   hashScriptSockets.put(SockName, ss);
   return(true);
 }


/*
 * Evaluates formula text to an object by repeatedly finding the first parenthesised call and
 * evaluating its comma-separated parameters recursively. It then applies the function by its
 * numeric index and replaces the call text with the ID of a variable holding the result. Once no
 * parentheses remain, evaluateExpression applies the operators to the flat text. Intermediate
 * values live in a Hashtable created for each getFormulaValue call and keyed by IDs from
 * createHashtableEntry. Function tables, system drivers, the profiler and the cache counters are
 * static and shared by every instance.
 */
/**
 * Do evaluation of aspect field arithmetic expressions,
 * allowing the use of local variables, functions and comparison operators,
 * following operator precedence.
 */


  /**
   * Enabling when a profiler already exists keeps it, so data gathered so far is not lost.
   * Disabling disposes it and clears the static field, which affects every instance.
   */
  public void enableProfiler(boolean AEnable) {
    if (AEnable) {
      if (FunctionProfiler == null) {
        System.out.println("enabling function profiler");
        FunctionProfiler = new TFunctionProfiler();
      }
    } else {
      System.out.println("disabling function profiler");
      if (FunctionProfiler != null) {
        FunctionProfiler.dispose();
      }
      FunctionProfiler = null;
    }
  }

  /**
   * Upper-cases the name to match addSystemDriver. An unknown name is logged and gives false.
   */
  public static boolean removeSystemDriver(String AName) {
    boolean bresult = false;
    if (hashSystemDrivers.containsKey(AName.toUpperCase())) {
      hashSystemDrivers.remove(AName.toUpperCase());
      bresult = true;
    } else {
      System.out.println("Error removing system driver named " + AName);
    }
    return bresult;
  }

  /**
   * The first registration wins: adding a name that already exists, in any case, returns false and
   * leaves the stored driver unchanged.
   */
  public static boolean addSystemDriver(String AName, TAspectDriver A) {
    boolean bresult = true;
    if (!hashSystemDrivers.containsKey(AName.toUpperCase())) {
      hashSystemDrivers.put(AName.toUpperCase(), A);
    } else {
      bresult = false;
    }
    return bresult;
  }

  /**
   * Runs a full evaluation with record and row 0 only for its side effect on the freshly created
   * list. The array keeps the list order, including any repeated IDs.
   */
  public String[] getFieldIDsInExpression(String AFormula) {
    arFieldIDsInExpression = new ArrayList();
    getFormulaValue(AFormula, 0, 0);
    String str[] = new String[arFieldIDsInExpression.size()];
    for (int i = 0; i < arFieldIDsInExpression.size(); i++) {
      str[i] = (String) arFieldIDsInExpression.get(i);
    }
    return str;
  }

  /**
   * Uses a new evaluator with record and row -1 and no driver structure. Failures come back as
   * null through the String overload.
   */
  static public Object eval(String ACommand) {
    return new TFormulaEvaluator().getFormulaValue(ACommand);
  }

  public Object getFormulaValue(String AExpression) {
    return getFormulaValue(AExpression, -1, -1, null);
  }

  public Object getFormulaValue(String AExpression, int ARecordNumber, int ASelectedRow) {
    return getFormulaValue(AExpression, ARecordNumber, ASelectedRow, null);
  }

  public Object getFormulaValue(StringBuilder AExpression, int ARecordNumber, int ASelectedRow) {
    return getFormulaValue(AExpression, ARecordNumber, ASelectedRow, null);
  }

  /**
   * Any exception escaping evaluation is logged at level 4 and null is returned. Callers cannot
   * tell a failure from a null result.
   */
  public Object getFormulaValue(String AExpression, int ARecordNumber, int ASelectedRow, TDriverStructRecord ADriverStructure) {
    StringBuilder strExpression = new StringBuilder(AExpression);
    Object result = null;
    try {
      result = getFormulaValue(strExpression, ARecordNumber, ASelectedRow, ADriverStructure);
    } catch (Exception e) {
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), e, 4, "Error in getFormulaValue: " + AExpression);
    }
    return result;
  }

  /**
   * Return an evaluated expression.  Use parentheses to force
   * precedence with normal operators.  Predefined precedence (lowest to
   * highest) is -,+, /, *, |, &, ~.  Functions return inner-most precedence.
   */
  public Object getFormulaValue(StringBuilder AExpression, int ARecordNumber, int ASelectedRow, TDriverStructRecord ADriverStructure) {
    java.util.Date dt = new java.util.Date();
    // Any expression starting with "$D:", in any case, returns an empty string straight away,
    // before the cache counters or timing are touched.
    if (AExpression.length() > 0 && AExpression.charAt(0) == '$') {
      if (AExpression.toString().toUpperCase().startsWith("$D:")) {
        return "";
      }
    }
    // Because the key is upper-cased, expressions that differ only in letter case share one cache
    // entry.
    String strHash = AExpression.toString().toUpperCase(); // use this for a hashtable key
    Object oCached = null;
    cCachedResultsAttempted++;
    // With ResultCachingDebug false a hit is returned immediately. Otherwise the cached value is
    // kept to be checked against a fresh evaluation.
    if (EnableResultCaching && hashResult.containsKey(strHash)) {
      oCached = hashResult.get(strHash);
      cCachedResultsRetrieved++;
      if (!ResultCachingDebug) {
        return oCached;
      }
    }
    GlobalEntryCount++;
    Object result = null;
    StringBuilder str1 = new StringBuilder();
    StringBuilder strExpression = new StringBuilder();
    StringBuilder str2 = new StringBuilder();
    // Only the outermost call decides whether to debug; nested calls keep the same Debug value
    // until depth returns to zero.
    if (cEntries == 0) {
      Debug = false;
      if (DebugWatch) {
        if ((DebugExpression.equals("*"))
          || (AExpression.toString().indexOf(DebugExpression) >= 0)) {
          Debug = true;
        }
      }
    }
    if (Debug) {
      str1.setLength(0);
      if (cEntries == 0) {
        str1.append('\n');
      }
      str1.append(getIndentstr() + "Evaluating expression: " + formatExpression(AExpression));
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), null, 10, str1.toString());
    }
    // Raised before evaluating, so the recursive calls made from functions see a depth above zero
    // and do not reset Debug.
    cEntries++;
    EntryExpression = AExpression.toString();
    // A fresh variable table for this evaluation. Parameter values and function results are stored
    // under generated IDs, and str2 receives the ID of the final value.
    Hashtable hashVariableValues = new Hashtable(50, (float) 0.75);
    if (arOperators == null) {
      arOperators = new String[strOperators.length];
      for (int i = 0; i < strOperators.length; i++) {
        str1 = new StringBuilder(strOperators[i]);
        replaceComparators(str1, str1);
        arOperators[i] = str1.toString();
      }
    }
    // Loaded lazily from the application on the first evaluation by any instance, then reused.
    if (HashFunctions == null) {
      HashFunctions = Application.AppFunction.getFunctionNames();
    }
    if (HashFunctionScope == null) {
      HashFunctionScope = Application.AppFunction.getFunctionScopes();
    }
    StringBuilder strFunctionScope = new StringBuilder();
    try {
      // Exceptions are logged and printed, not rethrown. The result is then looked up with
      // whatever ID str2 holds at that point.
      evaluateFunction(hashVariableValues, str2, AExpression, ARecordNumber, ASelectedRow, strFunctionScope, ADriverStructure);
    } catch (Exception e) {
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), e, 4, "Error evaluating expression: " + AExpression);
      System.out.println("Expression: " + AExpression);
      e.printStackTrace();
    }
    // evaluateFunction leaves only an ID in str2; the actual value is fetched from the local
    // variable table.
    Object oResult = hashVariableValues.get(str2.toString());
    // Null results are never cached. A mismatch with the cached value is counted and printed, but
    // the fresh value is returned. A new entry is stored only when nothing was cached and no
    // scope-introducing function ran.
    if (EnableResultCaching && oResult != null) {
      if (oCached != null && !oCached.equals(oResult)) {
        cCachedResultsError++;
        System.out.println("Invalid cache result for " + AExpression + " Cache=" + oCached.toString() + " Obj=" + oResult.toString() + " HashID=" + strHash);
      } else {
        if (strFunctionScope.length() == 0 && oCached == null) {
          hashResult.put(strHash, oResult);
          cCachedResultsPut++;
        }
      }
    }
    java.util.Date dt2 = new java.util.Date();
    cEvalFuncMilliseconds += (dt2.getTime() - dt.getTime());

    if (Debug) {
      str1.setLength(0);
      if (oResult == null) {
        str1.append("null");
      } else {
        str1.append(convertToString(oResult));
      }
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), null, 10, getIndentstr() + "Result of " + formatExpression(AExpression) + " = " + str1);
    }
    // Restores the depth so that the next outermost call decides debugging again.
    cEntries--;
    GlobalEntryCount--;
    result = oResult;
    return result;
  }

  /**
   * Evaluate the expression by applying its functions and then its operators.
   * @param AResultVarID - variable used to return results
   * @param AExpression - the full expression
   * @return 1 on success, 0 on failure
   */
  public int evaluateFunction(Hashtable AHashVarID, StringBuilder AResultVarID, StringBuilder AExpression, int ARecordNumber, int ASelectedRow, StringBuilder AScopeRequest, TDriverStructRecord ADriverStructure) {
    StringBuilder strFunction = new StringBuilder();
    StringBuilder strParam = new StringBuilder();
    StringBuilder strTest = new StringBuilder();
    StringBuilder tParam = new StringBuilder();
    int parens;
    int parencount;
    int bentry;
    boolean InQuotes;
    int i;
    boolean evalOK;
    char chr;
    int firstfunctionend;
    int lastfunctionend;
    int p;
    boolean BreakLoop;
    boolean NameEnd;
    boolean ParamEnd;
    boolean OkToParse;  // false if the parameter is passed to the function unevaluated
    String strTooltip;
    if (Debug) {
      MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "Expression: " + formatExpression(AExpression));
      if (Debug && AExpression.toString().equals("false")) {
        parens = 1;
      }
    }
    evalOK = true;
    // Works on a copy with whitespace removed and a leading '=' dropped. Comparators are rewritten
    // by replaceComparators into the same form as arOperators.
    StringBuilder strExpression = new StringBuilder(AExpression.toString());
    removeWhitespace(strExpression, strExpression);
    if (strExpression.length() == 0) {
      AResultVarID.setLength(0);
      evalOK = false;
    } else {
      if (strExpression.length() > 0 && strExpression.charAt(0) == '=') {
        strExpression.deleteCharAt(0);
      }
      replaceComparators(strExpression, strExpression);
      BreakLoop = false;
      // Each pass resolves one parenthesised call and substitutes its result, until no '(' is
      // found or an error sets BreakLoop.
      while (!BreakLoop) {
        parencount = 0;
        bentry = getFirstCharOccurence(strExpression, '(', parencount);
        if (bentry >= 0) {
          parens = 1;
          InQuotes = false;
          firstfunctionend = strExpression.length();
          // Scans forward to the matching ')', ignoring parentheses inside double quotes. The loop
          // ends with i one past the closing paren. Example: "max(a,(b))" has bentry 3 and
          // lastfunctionend 9.
          for (i = bentry + 1; ((parens > 0) && (i < firstfunctionend)); i++) {
            chr = strExpression.charAt(i);
            switch (chr) {
              case '"':
                InQuotes = !InQuotes;
                break;
              case '(':
                if (!InQuotes) {
                  parens++;
                }
                break;
              case ')':
                if (!InQuotes) {
                  parens--;
                }
                break;
            }  // switch
          }  // for
          lastfunctionend = i - 1;
          // If parens is still above zero, the scan ran off the end of the text, which is reported
          // as mismatched parentheses.
          if (parens == 0) {
            strFunction.setLength(0);
            p = 0;
            NameEnd = false;
            // Walks backwards from the '(' to collect the name, stopping at '(', '+', '-', '*',
            // '/' or a control character. p counts the name length, so bentry-p is where the call
            // text begins. Example: "2+abs(x)" gives name "abs", p=3 and start 2.
            for (i = bentry - 1; (!NameEnd && (i >= 0)); i--) {
              switch (strExpression.charAt(i)) {
                case '(':
                case '+':
                case '-':
                case '*':
                case '/':
                  NameEnd = true;
                  break;
                default:
                  if (strExpression.charAt(i) < ' ') {
                    NameEnd = true;
                  } else {
                    strFunction.append((strExpression.charAt(i)));
                    p++;
                  }
              }  // switch
            }  // for
            strFunction.reverse();
            // A parenthesis with no name in front is treated as a call to "equals", so "(1+2)"
            // takes the same path as a named function.
            if (strFunction.length() == 0) {
              strFunction.append("equals");
            }
            int FunctionIndex = -1;
            // The lookup is case-insensitive. An unknown name keeps index -1 and is logged, unless
            // the original expression contains lower-case "$d:".
            Object oFuncIndex = HashFunctions.get(strFunction.toString().toUpperCase());
            if (oFuncIndex != null) {
              FunctionIndex = (int) ((Integer) oFuncIndex).intValue();
              if (AScopeRequest != null
                && ((boolean) ((Boolean) HashFunctionScope.get(strFunction.toString().toUpperCase())).booleanValue())) {
                AScopeRequest.append("1");
              }
            } else {
              if (AExpression.indexOf("$d:") < 0) {
                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Unrecognized function: " + strFunction + " while evaluating expression: " + AExpression);
                new Throwable().printStackTrace();
                System.out.println("AExpression=" + AExpression);
              }
            }
            // The text between the parentheses is split at commas that are outside quotes and
            // nested parentheses, one parameter per pass of the loop below.
            StringBuilder tStr = new StringBuilder(strExpression.substring(bentry + 1, lastfunctionend));
            ArrayList arParams = new ArrayList(5);
            int nParam = 0;
            evalOK = true;
            while (tStr.length() > 0) {
              strParam.setLength(0);
              ParamEnd = false;
              parencount = 0;
              InQuotes = false;
              for (i = 0; ((!ParamEnd) && (i < tStr.length())); i++) {
                chr = tStr.charAt(i);
                switch (chr) {
                  case ',':
                    if (!(InQuotes || (parencount != 0))) {
                      ParamEnd = true;
                    } else {
                      strParam.append(chr);
                    }
                    break;
                  case '"':
                    strParam.append(chr);
                    InQuotes = !InQuotes;
                    break;
                  case '(':
                    parencount++;
                    strParam.append(chr);
                    break;
                  case ')':
                    strParam.append(chr);
                    parencount--;
                    break;
                  default:
                    strParam.append(chr);
                    break;
                }  // switch
              }  // for
              // i is one past the comma, so the delete removes the parameter and its separator.
              // For "a,b" this leaves "b". For "a," i equals the length, so the text is cleared
              // and no empty parameter follows.
              if (i < tStr.length()) {  // if there is some parameter left
                tStr = tStr.delete(0, i);
              } else {
                tStr.setLength(0);
              }
              // some functions take certain parameters unevaluated
              OkToParse = true;
              switch (FunctionIndex) {
                // Parameter 1 is left raw when parameter 0 converts to false, and parameter 2 when
                // it converts to true. Only the branch picked by the first parameter is evaluated.
                case 36:
                  if (nParam == 1 && !convertToBoolean(AHashVarID.get(arParams.get(0)))) {
                    OkToParse = false;
                  }
                  if (nParam == 2 && convertToBoolean(AHashVarID.get(arParams.get(0)))) {
                    OkToParse = false;
                  }
                  break;
                case 39:
                case 131:
                case 133:
                case 138:
                case 364:
                case 920:
                  if (nParam == 1) {
                    OkToParse = false;
                  }
                  break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                  if (nParam == 1) {
                    OkToParse = false;
                  }
                  // In this group, a second parameter that contains '+' is evaluated even though
                  // it would otherwise stay raw.
                  if (strParam.indexOf("+") >= 0) {
                    OkToParse = true;
                  }
                  break;
                case 80:
                  // Even positions (0, 2, 4…) stay raw; odd positions are evaluated.
                  if (nParam % 2 == 0) {
                    OkToParse = false;
                  }
                  break;
                case 461:
                  if (nParam == 3 || nParam == 4) {
                    OkToParse = false;
                  }
                  break;
                case 465:
                case 892:
                  OkToParse = false;
                  break;
                case 749:
                case 750:
                case 896:
                  if (nParam == 2) {
                    OkToParse = false;
                  }
                  break;
                case 803:
                  if (nParam == 1 || nParam == 4) {
                    OkToParse = false;
                  }
                  break;
                case 819:
                case 832:
                case 855:
                case 856:
                case 857:
                case 858:
                case 859:
                case 860:
                case 863:
                case 949:
                case 952:
                  if (nParam == 0) {
                    OkToParse = false;
                  }
                  break;
                case 861:
                  if ((nParam == 2) || (nParam == 3)) {
                    OkToParse = false;
                  }
                  break;
                case 866:
                  if ((nParam == 1) || (nParam == 2)) {
                    OkToParse = false;
                  }
                  break;
                case 916:
                case 917:
                case 918:
                case 919:
                  if (nParam == 3) {
                    OkToParse = false;
                  }
                  break;
                case 926:
                  if (nParam == 4) {
                    OkToParse = false;
                  }
                  break;
                case 928:
                  // The second parameter is left raw only when a driver is found and its structure
                  // has a field with exactly that text.
                  if (nParam == 1) {
                    // a parameter naming a field of the current driver is not evaluated
                    TAspectDriver driver = AspectDriver;
                    if (driver == null && F != null) {
                      driver = F.getAspectDriver();
                    }
                    if (driver != null && driver.getDriverStruct().getField(strParam.toString()) != null) {
                      OkToParse = false;
                    }
                  }
                  break;
                case 985:
                  if (nParam == 5) {
                    OkToParse = false;
                  }
                  break;
              }  // switch
              // Evaluated parameters recurse with the same variable table. A failure is printed
              // and clears evalOK, but the remaining parameters are still parsed and tParam is
              // still added.
              if (OkToParse) {
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "ParseParam: " + strParam.substring(0, Math.min(strParam.length(), 128)));
                }
                if (evaluateFunction(AHashVarID, tParam, strParam, ARecordNumber, ASelectedRow, AScopeRequest, ADriverStructure) == 0) {
                  System.out.println("FEval Error in evaluateFunction: " + strParam);
                  System.out.println("FEVal Error in evaluateFunction: AExpression=" + AExpression);
                  System.out.println("FEval Error in evaluateFunction: ARecordNumber=" + ARecordNumber + " ASelectedRow=" + ASelectedRow);
                  evalOK = false;
                }
                arParams.add(tParam.toString());
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "arParams.add1(" + tParam.toString() + ") Okay=" + evalOK);
                }
              } else {
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "NOT ParseParam: " + strParam.substring(0, Math.min(strParam.length(), 128)));
                }
                // Raw text is stored in the variable table too, so arParams always holds variable
                // IDs whichever path a parameter took.
                strTooltip = createHashtableEntry(AHashVarID, new String(strParam));
                arParams.add(strTooltip);
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "arParams.add2(" + strTooltip.substring(0, Math.min(strTooltip.length(), 128)) + ")");
                }
              }
              nParam++;
            }  // while
            // A null function result counts as failure and stops the loop. Otherwise the text from
            // the name start through ')' is replaced with the result's ID, so "2+abs(x)" becomes
            // "2+" followed by that ID for the next pass.
            if (evalOK) {
              Object vFunctionResult = applyFunction(AHashVarID, FunctionIndex, arParams, ARecordNumber, ASelectedRow, AScopeRequest, ADriverStructure);
              if (vFunctionResult == null) {
                if (Debug) {
                  System.out.println("applyFunction FunctionIndex=" + FunctionIndex + "=null");
                }
                evalOK = false;
                BreakLoop = true;
              } else {
                String strVar = createHashtableEntry(AHashVarID, vFunctionResult);
                if (Debug) {
                  System.out.println("applyFunction FunctionIndex=" + FunctionIndex + "=" + vFunctionResult);
                }
                replaceExpression(strExpression, strExpression, strVar, bentry - p, lastfunctionend);
              }

            } else {
              System.out.println("Error in expression: " + formatExpression(AExpression) + " while evaluating " + EntryExpression);
              MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 4, "Error in expression: " + formatExpression(AExpression) + " while evaluating " + EntryExpression);
              AResultVarID.setLength(0);
              evalOK = false;
              BreakLoop = true;
            }
          } else {
            System.out.println("Mismatched parentheses in expression " + EntryExpression);
            new Throwable().printStackTrace();
            AResultVarID.setLength(0);
            evalOK = false;
            BreakLoop = true;
          }
        } else {
          BreakLoop = true;
        }
      }
      // With no parentheses left, evaluateExpression applies the operators to the flat text and
      // puts the result ID in strParam, which is then copied to the caller's AResultVarID.
      if (evalOK) {
        int i1 = evaluateExpression(AHashVarID, strParam, strExpression, ARecordNumber, ASelectedRow,
                AScopeRequest, ADriverStructure);
        if (i1 > 0) {
          AResultVarID.setLength(0);
          AResultVarID.append(strParam);
          evalOK = true;
        } else {
          evalOK = false;
          System.out.println("Str1=[" + strParam + "]");
          System.out.println("strExpression=[" + strExpression + "]");
          AResultVarID.setLength(0);

        }
      }
    }
    return (evalOK == true) ? 1 : 0;
  }

  /**
   * Apply a function. This is where all functions are executed
   */
  public Object applyFunction(Hashtable AHashVarID, int AFunctionIndex,
          ArrayList AParams, int ARecordNumber, int ASelectedRow, StringBuilder AScopeRequest, TDriverStructRecord ADriverStructure) {
    // Routes by index range to the sub-methods: up to 200, up to 532, below 669, below 814, below
    // 855, below 876, below 949, below 1008, and everything else. An unknown index of -1 falls
    // into the first range. The ranges must match where each index is implemented.
    java.util.Date dt = new java.util.Date();
    Object result = null;
    if (AFunctionIndex <= 200) {
      result = applyFunctionSub1(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
              ADriverStructure);
    } else {
      if (AFunctionIndex <= 532) {
        result = applyFunctionSub2(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                ADriverStructure);
      } else {
        if (AFunctionIndex < 669) {
          result = applyFunctionSub3(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                  ADriverStructure);
        } else {
          if (AFunctionIndex < 814) {
            result = applyFunctionSub4(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                    ADriverStructure);
          } else {
            if (AFunctionIndex < 855) {
              result = applyFunctionSub5(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                      ADriverStructure);
            } else {
              if (AFunctionIndex < 876) {
                result = applyFunctionSub6(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                        ADriverStructure);
              } else {
                if (AFunctionIndex < 949) {
                  result = applyFunctionSub7(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                          ADriverStructure);
                } else {
                  if (AFunctionIndex < 1008) {
                    result = applyFunctionSub8(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                            ADriverStructure);
                  } else {
                    result = applyFunctionSub9(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                            ADriverStructure);
                  }
                }
              }
            }
          }
        }
      }
    }
    if (FunctionProfiler != null && AFunctionIndex > 0) {
      FunctionProfiler.addFunctionCall(AFunctionIndex, dt, new java.util.Date());
    }
    return result;
  }


/*
 * Implements the built-in functions of the formula language as one large dispatch:
 * applyFunctionSub1 takes a numeric function index, looks up each argument's already computed
 * value in the Evaluated table through the keys listed in vParm, and returns a boxed Double,
 * String, Boolean, Date or null. The functions cover maths, strings, dates, files, networking,
 * drivers, open tables, dialogs and script control. Instance fields carry the current driver,
 * record and script context, a cache of lookup collections, and tables of script-opened drivers
 * and sockets keyed by name. Static fields share system drivers, the socket queue and a
 * thread-count high-water mark across all evaluators. subformula and driveroffset re-enter formula
 * evaluation, the second on a fresh evaluator.
 */


//Apply a function to its parameters =============================================
public Object applyFunctionSub1(Hashtable Evaluated, int FuncIndex, ArrayList vParm,
                          int RecordNo, int DriverFieldOffset, StringBuilder FormulaExpr,
                          TDriverStructRecord Field) {

    // Stays null for an unknown index and for most functions given too few arguments; callers get
    // that null back from the final return.
    Object Value = null;
    // d and d1 are scratch slots for the first and second numeric arguments; each case assigns
    // them before reading, so nothing carries over between calls.
    double d = 0.0;
    double d1 = 0.0;
    boolean b;
    String strField;
    long SecondsSinceEpoch;
    GregorianCalendar cal;
    Date DateValue;
    TAspectDriver RangeDriver;
    double[] arRangeTotals;

    // Each case reads argument i as Evaluated.get(vParm.get(i)), so arguments were computed before
    // this call. Most cases set Value and break; some return straight away, which has the same
    // effect because nothing but return Value follows the switch.
    switch (FuncIndex) {
       // Identity: yields the first argument's value unconverted, or null when there is none.
       case 0:
           if (vParm.size() > 0)
               Value = Evaluated.get(vParm.get(0));
           break;
       // Each single-argument maths function converts only the first argument with convertToNumber
       // and ignores the rest; it needs at least one argument, because vParm.get(0) on an empty
       // list throws IndexOutOfBoundsException.
       case 1: //abs
           d = convertToNumber(Evaluated.get(vParm.get(0)));
           Value = (Math.abs(d));
          break;
        // Math.acos and Math.asin return NaN for inputs outside -1 to 1 rather than throwing, so a
        // bad argument turns into NaN in the formula.
        case 2: //arccos
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.acos(d));
            break;
        case 3: //arcsin
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.asin(d));
            break;
        case 4: //arctan
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.atan(d));
            break;
        // Rounds toward positive infinity: ceiling(-1.5) gives -1.0 and ceiling(1.2) gives 2.0.
        case 5: //ceiling
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.ceil(d));
            break;
        case 6: //cos
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.cos(d));
            break;
        case 7: //exp
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.exp(d));
            break;
        // Rounds toward negative infinity: floor(-1.5) gives -2.0.
        case 8: //floor
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.floor(d));
            break;
        // Natural logarithm; ln(0) gives -Infinity and a negative argument gives NaN.
        case 9: //ln
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.log(d));
            break;
        // Takes no arguments and yields a double from 0.0 inclusive up to 1.0 exclusive.
        case 10: //random
            Value = (Math.random());
            break;
        // Math.rint rounds halves to the even neighbour: round(2.5) gives 2.0 and round(3.5) gives
        // 4.0.
        case 11: //round
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.rint(d));
            break;
        // Math.round rounds halves up, so roundoff(2.5) gives 3.0 and roundoff(-2.5) gives -2.0;
        // the long is cast back to double so every numeric result has the same type.
        case 12: //roundoff
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (double)(Math.round(d));
            break;
        case 13: //sin
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.sin(d));
            break;
        // Squares the argument through Math.pow: sqr(3) gives 9.0.
        case 14: //sqr
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.pow(d, 2.0));
            break;
        case 15: //sqrt
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.sqrt(d));
            break;
        case 16: //tan
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.tan(d));
            break;
        case 17: //degrees
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.toDegrees(d));
            break;
        case 18: //radians
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.toRadians(d));
            break;
        // The first argument is y and the second x, as in Math.atan2: tan2(1,1) gives PI/4, about
        // 0.785.
        case 19: //tan2
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            d1 = convertToNumber(Evaluated.get(vParm.get(1)));
            Value = (Math.atan2(d, d1));
            break;
        // Floor-based modulo, so the result takes the divisor's sign. mod(-7,3): floor(-2.33) is
        // -3 and -7 - (-9) = 2. mod(7,-3): floor(-2.33) is -3 and 7 - 9 = -2.
        case 20: //mod
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            d1 = convertToNumber(Evaluated.get(vParm.get(1)));
            // A zero on either side yields 0.0 at once, so d / d1 is never a division by zero and
            // mod(0,x) needs no arithmetic.
            if (d==0 || d1==0)
                Value = 0.0;
            else {
                // The quotient is cast to long, so it must fit a long for the remainder to be
                // exact.
                long n = (long)(Math.floor(d / d1));
                Value = (d - n*d1);
                }
            break;
        // With one argument the text is split on commas, each piece is parsed with charutil.dval,
        // and the array goes to statistics.max, so max("3,9,4") works on [3,9,4]. With two
        // arguments the numbers are compared directly; any other count leaves null.
        case 21: //max
            if (vParm.size()==1) {
                String[] ar = charutil.getSubStringArray(
                    convertToString(Evaluated.get(vParm.get(0))),',',true);
                if (ar!=null && ar.length>0) {
                    double[] ar2 = new double[ar.length];
                    for (int x=0; x<ar.length; x++)
                        ar2[x] = charutil.dval(ar[x]);
                    Value = (statistics.max(ar2));
                    }
                }
            else if (vParm.size()==2) {
                d = convertToNumber(Evaluated.get(vParm.get(0)));
                d1 = convertToNumber(Evaluated.get(vParm.get(1)));
                Value = (Math.max(d, d1));
                }
            break;
        // Same two forms as max: a single comma-separated list goes to statistics.min, and two
        // arguments use Math.min.
        case 22: //min
            if (vParm.size()==1) {
                String[] ar = charutil.getSubStringArray(
                    convertToString(Evaluated.get(vParm.get(0))),',',true);
                if (ar!=null && ar.length>0) {
                    double[] ar2 = new double[ar.length];
                    for (int x=0; x<ar.length; x++)
                        ar2[x] = charutil.dval(ar[x]);
                    Value = (statistics.min(ar2));
                    }
                }
            else if (vParm.size()==2) {
                d = convertToNumber(Evaluated.get(vParm.get(0)));
                d1 = convertToNumber(Evaluated.get(vParm.get(1)));
                Value = (Math.min(d, d1));
                }
            break;
        case 23: //power
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            d1 = convertToNumber(Evaluated.get(vParm.get(1)));
            Value = (Math.pow(d, d1));
            break;
        case 24: //PI
            Value = (Math.PI);
            break;
        case 25: //e
            Value = (Math.E);
            break;
        // Joins exactly the first two arguments as text; a third is ignored.
        case 26: { //concat
            String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
            String SrcValue2 = convertToString(Evaluated.get(vParm.get(1)));
            Value = SrcValue + SrcValue2;
            }
            break;
        // The count is clamped into 0..length and truncated by the int cast: left("hello",10)
        // gives "hello", left("hello",-2) gives "", left("hello",2.9) gives "he". With fewer than
        // two arguments Value stays null.
        case 27: //left
            if (vParm.size()>1) {
                String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
                d = convertToNumber(Evaluated.get(vParm.get(1)));
                if (d>SrcValue.length())
                    d=SrcValue.length();
                if (d<0.0)
                    d=0.0;
                Value = SrcValue.substring(0, (int)d);
                }
            break;
        // Hands the text and the count, truncated to int, to charutil.right, which fills SrcValue2
        // with the result.
        case 28: { //right
            String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
            d = convertToNumber(Evaluated.get(vParm.get(1)));
            StringBuilder SrcValue2 = new StringBuilder();
            charutil.right(SrcValue2, SrcValue, (int)d);
            Value = SrcValue2.toString();
            }
            break;
        // The start is a zero-based index. A start at or past the end yields "". Without a length
        // the tail from start is returned: mid("hello",1) gives "ello". With a length,
        // charutil.mid does the cut.
        case 29: //mid
            if (vParm.size()>1) {
                String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
                d = convertToNumber(Evaluated.get(vParm.get(1)));
                if (d<SrcValue.length()) {
                    d1 = 0.0d;
                    if (vParm.size()>2) {
                        d1 = convertToNumber(Evaluated.get(vParm.get(2)));
                        StringBuilder SrcValue2 = new StringBuilder(SrcValue);
                        charutil.mid(SrcValue2, SrcValue, (int)d, (int)d1);
                        Value = SrcValue2.toString();
                        }
                    else
                        Value = SrcValue.substring((int)d);
                    }
                else
                    Value = "";
                }
            break;
        // Numeric conversion; with no argument yields 0.0 rather than null.
        case 30: //value
            d = 0.0d;
            if (vParm.size()>0)
                d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = d;
            break;
        case 31: //text
            if (vParm.size()>0)
                Value = convertToString(Evaluated.get(vParm.get(0)));
            else
                Value = "";
            break;
        // Returns the zero-based position of Srch inside Text as a double, or -1.0 when absent.
        // Both strings are upper-cased unless the fourth argument is true: instr("lo","HELLO")
        // gives 3.0. Start is truncated to int.
        case 32: /* instr(Srch,Text,Start,CaseSensitive) */
            if (vParm.size()>1) {
                String sSrch = convertToString(Evaluated.get(vParm.get(0)));
                String sText = convertToString(Evaluated.get(vParm.get(1)));
                d = 0.0d;
                if (vParm.size()>2)
                    d = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                boolean CaseSensitive = false;
                if (vParm.size()>3)
                    CaseSensitive = convertToBoolean(Evaluated.get(vParm.get(3)));
                if (!CaseSensitive) {
                    sSrch = sSrch.toUpperCase();
                    sText = sText.toUpperCase();
                    }
                Value = (double)sText.indexOf(sSrch, (int)d);
                }
            break;
        // Strips quotes from the argument, then lets Application.parse_tokens rewrite the same
        // builder in place.
        case 33: { //parsetokens
            StringBuilder SrcValue = new StringBuilder(convertToString(Evaluated.get(vParm.get(0))));
            charutil.remove_quotes(SrcValue, SrcValue);
            Application.parse_tokens(SrcValue, SrcValue);
            Value = SrcValue.toString();
            }
            break;
        case 34: //not
            b = !convertToBoolean(Evaluated.get(vParm.get(0)));
            Value = (b);
            break;
        // Millisecond gap from Date1 to Date2, kept within a day: if Date2 is earlier, whole days
        // are added until it is not. Date1 at 23:00 and Date2 at 01:00 on the same day give 2
        // hours, 7,200,000.
        case 35: { //time
            Date Date1 = convertToDate(Evaluated.get(vParm.get(0)));
            Date Date2 = convertToDate(Evaluated.get(vParm.get(1)));
            long d3 = Date1.getTime();
            long d2 = Date2.getTime();
            while (d2 < d3) d2 += 24 * 60 * 60 * 1000;
            Value = (double)(d2-d3);
            }
            break;
        // Needs at least two arguments. Both branch values are read from Evaluated, so the branch
        // not taken was computed too. The chosen value is returned unconverted, and a false
        // condition with no third argument yields Boolean false.
        case 36: //if
            if (vParm.size()>=2) {
                b = convertToBoolean(Evaluated.get(vParm.get(0)));
                if (b)
                    Value = Evaluated.get(vParm.get(1));
                else {
                    if (vParm.size()>=3)
                        Value = Evaluated.get(vParm.get(2));
                    else
                        Value = Boolean.valueOf(false);
                    }
                // Trace output lists every argument's text and the chosen result, indented with
                // getIndentstr().
                if (Debug) {
                    StringBuilder D = new StringBuilder(getIndentstr() +
                        " If(");
                    for (int i=0; i<vParm.size(); i++) {
                        D.append(convertToString(Evaluated.get(vParm.get(i))));
                        if (i<vParm.size()-1)
                            D.append(",");
                        }
                    D.append(") " + "returns " + convertToString(Value));
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                        Thread.currentThread(), null, 10, D.toString());
                    }
                }
            break;
       // The argument is itself formula text. evaluateFunction computes it into the same Evaluated
       // table and writes the key of its result into SrcValue, which is then used to fetch the
       // value. Blank text yields "" without evaluating.
       case 37: { //subformula
            StringBuilder SrcValue = new StringBuilder();
            String SrcValue2 = convertToString(Evaluated.get(vParm.get(0)));
            if (SrcValue2.trim().length()==0)
                Value = "";
            else {
                evaluateFunction(Evaluated, SrcValue, new StringBuilder(SrcValue2),
                    RecordNo, DriverFieldOffset, null, Field);
                Value = Evaluated.get(SrcValue.toString());
                }
            }
            break;
       // Arguments: collection ID, key, method, driver parameters, system driver,
       // resolveCalculations (default true), criteria and format string. The key and method pass
       // to the collection's getValueOfKey. Fewer than two arguments leave null.
       case 38: //lookup
            if (vParm.size()>=2) {
                String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
                String SrcValue2 = convertToString(Evaluated.get(vParm.get(1)));
                d = 0.0;
                String driverParams = "";
                String systemDriver = "";
                if (vParm.size()>2) {
                    d = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                    if (vParm.size()>3) {
                        driverParams = convertToString(Evaluated.get(vParm.get(3)));
                        if (vParm.size()>4)
                            systemDriver = convertToString(Evaluated.get(vParm.get(4)));
                        }
                    }
                boolean resolveCalculations = true;
                if (vParm.size()>5)
                    resolveCalculations = convertToBoolean(Evaluated.get(vParm.get(5)));

                String criteria = "";
                if (vParm.size()>6)
                    criteria = convertToString(Evaluated.get(vParm.get(6)));
                // A blank collection ID is logged as an error at level 4 and leaves Value null,
                // not "".
                if (SrcValue.trim().length()>0) {
                    if (Debug)
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                           Thread.currentThread(), null, 10, getIndentstr() +
                           "    lookup(" + SrcValue +
                           "," + SrcValue2 + "," + (int)d +
                           "," + driverParams);
                    if (arComboBoxColl == null)
                        arComboBoxColl = new Hashtable();
                    TComboBoxColl c = null;
                    // Three sources are tried in order: the cache; the current driver's own
                    // collection when there are no criteria, driver parameters or system driver;
                    // otherwise Application.AppCollections. The cache is used only when there are
                    // no criteria and resolveCalculations is true, because criteria select
                    // different entries on each call.
                    if (criteria.length()==0 && resolveCalculations
                            && arComboBoxColl.containsKey(SrcValue +
                            driverParams + systemDriver))
                        c = (TComboBoxColl)arComboBoxColl.get(
                            SrcValue + driverParams + systemDriver);
                    else if (criteria.length()==0 && resolveCalculations
                            && driverParams.length()==0
                            && AspectDriver!=null && systemDriver.length()==0)
                        c = AspectDriver.getComboBoxColl(
                            SrcValue, "", this, false, RecordNo);
                    else {
                        // The criteria text is passed as a StringBuilder only when present;
                        // otherwise null goes to getCollection.
                        StringBuilder s = null;
                        if (criteria.length()>0)
                            s = new StringBuilder(criteria);
                        c = Application.AppCollections.getCollection(SrcValue, s,
                            null, false, driverParams, systemDriver);
                        }
                    // Only collections built without criteria and with resolveCalculations are
                    // cached, under the same joined key the first branch checks.
                    if (criteria.length()==0 && resolveCalculations && c!=null)
                        arComboBoxColl.put(
                            SrcValue + driverParams + systemDriver, c);
                    if (c!=null) {
                        // With a method argument present, the method-aware getValueOfKey is used
                        // with the method number, this evaluator and an optional format from the
                        // eighth argument; otherwise the key-only form is used.
                        if (vParm.size()>=3) {
                            String formatString = null;
                            if (vParm.size()>7)
                                formatString = convertToString(Evaluated.get(vParm.get(7)));
                            Value = c.getValueOfKey(SrcValue2, (int)d, this, formatString);
                            }
                        else
                            Value = c.getValueOfKey(SrcValue2);
                        }
                    else
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "Error in function lookup().  " +
                            "CollectionID=" + SrcValue +
                            " Value: " + SrcValue2 +
                            " Method: " + (int)d +
                            " Driver Params=" + driverParams + " SystemDriver: " + systemDriver);
                    if (Debug)
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                           Thread.currentThread(), null, 10, getIndentstr() +
                           "    lookup(" + SrcValue +
                           "," + SrcValue2 + ") returns " +
                           Value);
                    // A missing match comes back as "" so later string functions see text rather
                    // than null.
                    if (Value==null)
                        Value = "";
                    }
                else
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                        Thread.currentThread(), null, 4, "Invalid collection ID in call to " +
                        "lookup(" + SrcValue +
                        "," + SrcValue2 +"." + (int)d +
                        "," + driverParams + ")");
                }
            break;
        // Arguments: record offset, field ID or quoted description, and adjustResults (default
        // false). AspectDriver.offset reads the field at the offset from RecordNo. The value is
        // converted to formula type.
        case 39: //driveroffset
            if (vParm.size()>=2) {
                d = convertToNumber(Evaluated.get(vParm.get(0)));
                strField = convertToString(Evaluated.get(vParm.get(1)));

                //translate a quoted field description to its field id
                if (DriverStruct != null && strField.charAt(0) == '"')
                    strField = DriverStruct.getFieldIDFromDescription(strField);

                boolean adjustResults = false;
                if (vParm.size() > 2)
                    adjustResults = convertToBoolean(Evaluated.get(vParm.get(2)));
                Value = AspectDriver.offset(RecordNo, (int) d, strField, adjustResults, DriverFieldOffset);
                if (Value != null) {
                    Value = convertFieldTypeToFormulaType(Value);
                    // A string that starts with '=' is a stored formula. It is evaluated on a new
                    // evaluator sharing this one's application, structure, F and driver, at record
                    // RecordNo + d. For example, offset -1 read from record 5 evaluates it at
                    // record 4. Its result is returned directly.
                    if (Value instanceof String &&
                        ((String)Value).length()>0 &&
                        ((String)Value).charAt(0)=='=') {
                        TFormulaEvaluator driverOffsetFormulaEvaluator =
                            new TFormulaEvaluator(Application, DriverStruct, F);
                        driverOffsetFormulaEvaluator.setAspectDriver(AspectDriver);
                        int iRecordNo = RecordNo + (int) d;
                        return driverOffsetFormulaEvaluator.getFormulaValue((String)Value,
                            iRecordNo, DriverFieldOffset);
                        }
                    }
                }
            break;
        // The six range functions share one path: arguments are driver name, field ID (quotes
        // removed), active-only flag, filter, range start and range end. Start and end default to
        // -1 when omitted, and everything is passed to calcRangeTotals.
        case 40: //drivercount
        case 41: //driversum
        case 42: //driveraverage
        case 43: //driverstddev
        case 44: //driverMin
        case 45: //driverMax
            if (vParm.size()>0) {
                String DriverName = convertToString(Evaluated.get(vParm.get(0)));
                String FldName = charutil.removeQuotes(
                    convertToString(Evaluated.get(vParm.get(1))));
                boolean blnActiveOnly = false;
                if (vParm.size()>2)
                    blnActiveOnly = convertToBoolean(Evaluated.get(vParm.get(2)));
                String FilterExpr = "";
                if (vParm.size()>3)
                    FilterExpr = convertToString(Evaluated.get(vParm.get(3)));
                int RangeStart = -1;
                if (vParm.size()>4)
                    RangeStart = (int)convertToNumber(Evaluated.get(vParm.get(4)));
                int RangeEnd = -1;
                if (vParm.size()>5)
                    RangeEnd = (int)convertToNumber(Evaluated.get(vParm.get(5)));

                String FName = "";
                switch (FuncIndex) {
                   case 40: FName="driverRangeCount"; break;
                   case 41: FName="driverRangeSum"; break;
                   case 42: FName="driverRangeAverage"; break;
                   case 43: FName="driverRangeStddev"; break;
                   case 44: FName="driverRangeMin"; break;
                   case 45: FName="driverRangeMax"; break;
                   }
                if (blnActiveOnly && RangeStart < 0 && RangeEnd < 0) {
                    String msg = FName + " FieldID=" +
                       FldName + " Filter=" + FilterExpr;
                    }
                // An empty driver name, after quote removal, means the current driver, falling
                // back to F's driver; any other name is looked up among the drivers opened by
                // scripts.
                if (charutil.removeQuotes(DriverName).length()==0) {
                    RangeDriver = AspectDriver;
                    if (RangeDriver==null && F != null)
                        RangeDriver = F.getAspectDriver();
                    }
                else
                    RangeDriver = getScriptDriver(DriverName);
                if (RangeDriver!=null) {
                    arRangeTotals =
                        RangeDriver.calcRangeTotals(FldName, blnActiveOnly,
                            FilterExpr, RangeStart, RangeEnd);

                     // calcRangeTotals returns count, sum, average, standard deviation, min and
                     // max in slots 0 to 5, matching FuncIndex minus 40; driversum, for example,
                     // reads slot 1.
                     switch (FuncIndex) {
                        case 40: Value = (double)arRangeTotals[0]; break;
                        case 41: Value = (double)arRangeTotals[1]; break;
                        case 42: Value = (double)arRangeTotals[2]; break;
                        case 43: Value = (double)arRangeTotals[3]; break;
                        case 44: Value = (double)arRangeTotals[4]; break;
                        case 45: Value = (double)arRangeTotals[5]; break;
                        }
                    }
                else
                    System.out.println("Cannot locate driver in range function [" + DriverName + "]");
                }
           break;
        // The nine file functions share one path. The path argument first goes through
        // Application.parse_tokens. An empty result makes 46 to 49 return "" and 50 to 54 return
        // null.
        case 46: //fileDrive
        case 47: //filedirectory
        case 48: //filename
        case 49: //fileextension
        case 50: //fileSize
        case 51: //fileModified
        case 52: //fileLocked
        case 53: //fileHidden
        case 54: //fileProtocol
            if (vParm.size()>0) {
                strField = Application.parse_tokens(convertToString(Evaluated.get(vParm.get(0))));
                if (strField == null || strField.length()==0) {
                    if (FuncIndex < 50)
                        return "";
                    return null;
                    }
                else {
                    File file = null;
                    URL url = null;
                    try {file = new File(strField);}
                    catch (Exception e) {/*no message*/}
                    // A URL is built only when the path is not an existing local file, or always
                    // for fileProtocol; a formatting failure is logged and leaves url null.
                    if (file==null || !file.exists() || FuncIndex==54)
                        try {
                            url = new URL(dosutil.formatURL(strField));
                            }
                        catch (Exception e) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), e, 4,
                               "Problem getting file information: " + strField);
                            }
                    switch (FuncIndex) {
                       case 46:
                       case 47:
                       case 48:
                       case 49:
                           // splitPath's slots follow FuncIndex minus 46: drive 0, folder 1,
                           // name 2, extension 3. A null slot becomes "".
                           String[] ar = dosutil.splitPath(strField);
                           Value = ar[FuncIndex-46];
                           if (Value==null)
                               Value = "";
                           // the folder keeps the separator the path had
                           else if (FuncIndex==47 && strField.indexOf('\\')<0)
                               Value = ((String)Value).replace('\\', '/');
                           // With a second argument n, filedirectory instead returns the n-th segment,
                           // counting from 1, of slot 1. Forward slashes become backslashes and
                           // leading backslashes are dropped first, so "/a/b/c" with n=2 yields
                           // "b". An n beyond the segment count leaves null.
                           if (FuncIndex==47  && vParm.size()>1
                                && ar.length>=2) {
                               Value = null;
                               d = convertToNumber(Evaluated.get(vParm.get(1)));
                               StringBuilder SrcValue = new StringBuilder(ar[1]);
                               if (SrcValue.length()>0) {

                                   //convert Unix file separators to backslashes
                                   charutil.replace_char(SrcValue, SrcValue,
                                       '/', '\\');
                                   while (SrcValue.length()>0
                                        && SrcValue.charAt(0)=='\\')
                                       SrcValue.deleteCharAt(0);
                                   String[] ar2 =
                                       charutil.getSubStringArray(SrcValue,
                                          '\\', false);

                                   if (ar2.length>d-1)
                                       Value = ar2[(int)d-1];
                                   }
                               }
                            break;
                       // An existing local file reports File.length(); anything else goes to
                       // dosutil.fileSize with the raw path.
                       case 50: //filesize
                           if (file!=null && file.exists())
                               Value = (double)file.length();
                           else
                               Value = (double)dosutil.fileSize(strField);
                           break;
                       // An existing local file reports its last-modified time. A file: URL that
                       // does not exist gives Date(0), the epoch. Any other URL is opened with
                       // 30-second connect and read timeouts and reports the Last-Modified header,
                       // which URLConnection gives as 0 when absent.
                       case 51: //filemodified
                           if (file!=null && file.exists())
                               Value = new Date(file.lastModified());
                           else if (url.toString().toUpperCase().startsWith("FILE:"))
                               Value = new Date(0L);
                           else if (url!=null) {
                               try {
                                   URLConnection conn = url.openConnection();
                                   conn.setConnectTimeout(30000);
                                   conn.setReadTimeout(30000);
                                   Value = new Date(conn.getLastModified());
                                   }
                               catch (Exception e) {
                                   MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub1",
                                       Thread.currentThread(), null, 4,
                                       "Error in fileModified()[2] - " +
                                       e.toString());}
                               }
                           break;
                       // Locked means File.canWrite() is false; canWrite is also false for a file
                       // that does not exist, so a missing file reports true.
                       case 52:
                           Value = new Boolean(!file.canWrite());
                           break;
                       case 53:
                           Value = new Boolean(file.isHidden());
                           break;
                       // The protocol of the URL that was always built for this index, e.g.
                       // "http"; null if the URL could not be formed.
                       case 54:
                           if(url!=null)
                                Value = url.getProtocol();
                            break;
                        }
                    }
                }
           break;
       // Builds a java.awt.Color, which throws IllegalArgumentException for any channel outside 0
       // to 255. getRGB puts alpha 255 in the top byte, so rgb(255,0,0) gives 0xFFFF0000, that is
       // -65536.0.
       case 55: //rgb
           if (vParm.size()>2) {
               int r = (int)convertToNumber(Evaluated.get(vParm.get(0)));
               int g = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               int b1 = (int)convertToNumber(Evaluated.get(vParm.get(2)));
               Color color = new Color(r, g, b1);
               Value = (double)color.getRGB();
               }
           break;
       case 56: //fileUrl
           if (vParm.size()>0)
               Value = dosutil.formatURL(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Blank input yields "". Otherwise the text goes through dosutil.formatURL and
       // java.net.URL, and the host part is returned; a malformed URL yields null.
       case 57: //extractHostName
           if (vParm.size()>0) {
               String url = convertToString(Evaluated.get(vParm.get(0)));
               if (url.trim().length()==0)
                   Value = "";
               else {
                   try {
                       URL theUrl = new URL(dosutil.formatURL(url));
                       Value = theUrl.getHost();
                       }
                   catch (Exception e) {
                       Value = null;
                       }
                   }
               }
           break;
       case 58: //extractText
           if (vParm.size()>0)
               Value = charutil.removeHtmlTags(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 59: //formatPath
           if (vParm.size()>0)
               Value = dosutil.addTrailingSlash(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // With a second argument the text is parsed against that format; otherwise
       // dateutil.parseDate uses its own default handling.
       case 60: //parsedate
           if (vParm.size()>0) {
              String strDate = convertToString(Evaluated.get(vParm.get(0)));
              if (vParm.size()>1) {
                  String format = convertToString(Evaluated.get(vParm.get(1)));
                  Value = dateutil.parseDate(strDate, format);
                  }
              else
                  Value = dateutil.parseDate(strDate);
              }
          break;
       // Starts from now. A true first argument truncates to local midnight. A true second
       // argument moves the date to 1 January 1970, keeping the time of day, so at 14:30 it yields
       // 1 Jan 1970 14:30 local. With no arguments the current Date is returned unchanged.
       case 61: //dateserial
           if (vParm.size()>0) {
               cal = new GregorianCalendar();
               cal.setTime(new Date());
               b = convertToBoolean(Evaluated.get(vParm.get(0)));
               if (b) {
                   cal.set(Calendar.HOUR_OF_DAY, 0);
                   cal.set(Calendar.MINUTE, 0);
                   cal.set(Calendar.SECOND, 0);
                   cal.set(Calendar.MILLISECOND, 0);
                   }
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       cal.set(Calendar.MONTH, 0);
                       cal.set(Calendar.DATE, 1);
                       cal.set(Calendar.YEAR, 1970);
                       }
                   }
               Value = cal.getTime();
               }
           else
               Value = new Date();
           break;
       // All nine read one field of a GregorianCalendar in the default time zone. MONTH counts
       // from 0, so January gives 0.0, and DAY_OF_WEEK counts from 1 for Sunday.
       case 62: //hour
       case 63: //minute
       case 64: //second
       case 65: //msec
       case 66: //year
       case 67: //month
       case 68: //day
       case 69: //weekday
       case 70: //yearday
           if (vParm.size()>0) {
               cal = new GregorianCalendar();
               DateValue = convertToDate(Evaluated.get(vParm.get(0)));
               cal.setTime(DateValue);
               switch (FuncIndex) {
                   case 62: Value = (double)cal.get(Calendar.HOUR_OF_DAY); break;
                   case 63: Value = (double)cal.get(Calendar.MINUTE); break;
                   case 64: Value = (double)cal.get(Calendar.SECOND); break;
                   case 65: Value = (double)cal.get(Calendar.MILLISECOND); break;
                   case 66: Value = (double)cal.get(Calendar.YEAR); break;
                   case 67: Value = (double)cal.get(Calendar.MONTH); break;
                   case 68: Value = (double)cal.get(Calendar.DATE); break;
                   case 69: Value = (double)cal.get(Calendar.DAY_OF_WEEK); break;
                   case 70: Value = (double)cal.get(Calendar.DAY_OF_YEAR); break;
                   }
               }
           break;
       // A Date argument gives its weekday name. Any other value is taken as a number and must be
       // 0 to 6, with 0 meaning Sunday, so formatday(1) gives "Monday". Out-of-range numbers leave
       // null.
       case 71: //formatday
           if (vParm.size()>0) {
               if (Evaluated.get(vParm.get(0)) instanceof Date) {
                    cal = new GregorianCalendar();
                    cal.setTime(convertToDate(Evaluated.get(vParm.get(0))));
                    int i = cal.get(Calendar.DAY_OF_WEEK);
                    //DAY_OF_WEEK starts at 1 for Sunday
                    Value = arDayName[i - 1];
                    }
               else {
                   d = convertToNumber(Evaluated.get(vParm.get(0)));
                   if (d>=0.0 && d<7)
                       Value = arDayName[(int)d];
                   }
               }
           break;
       // The number is taken as milliseconds since the epoch. The optional second and third flags
       // truncate to local midnight and move to 1 January 1970, exactly as in dateserial.
       case 72: //date
           if (vParm.size()>0) {
               d = convertToNumber(Evaluated.get(vParm.get(0)));
               DateValue = new Date((long)d);
               if (vParm.size()>1) {
                   cal = new GregorianCalendar();
                   cal.setTime(DateValue);
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       cal.set(Calendar.HOUR_OF_DAY, 0);
                       cal.set(Calendar.MINUTE, 0);
                       cal.set(Calendar.SECOND, 0);
                       cal.set(Calendar.MILLISECOND, 0);
                       }
                   if (vParm.size()>2) {
                       b = convertToBoolean(Evaluated.get(vParm.get(2)));
                       if (b) {
                           cal.set(Calendar.MONTH, 0);
                           cal.set(Calendar.DATE, 1);
                           cal.set(Calendar.YEAR, 1970);
                           }
                       }
                   Value = cal.getTime();
                   }
               else
                   Value = DateValue;
               }
           break;
       // Drops any fraction of a millisecond by the long cast, then divides by 86,400,000:
       // 129,600,000 gives 1.5, and with the rounding flag Math.round makes it 2.0.
       case 73: //valuedays
           if (vParm.size()>0) {
               d = (double)(long)convertToNumber(Evaluated.get(vParm.get(0)));
               d1 = (60L * 60L * 24L * 1000L);
               d = d / d1;
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b)
                       d = Math.round(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The value is treated as milliseconds. The second flag strips whole days by repeated
       // subtraction, leaving the time of day; the third floors the result. 90,000,000 gives 25.0,
       // or 1.0 when days are stripped.
       case 74: //valuehours
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000 * 60 * 60 * 24;
                       // Each pass removes one day, so the loop runs once per whole day in the
                       // value; a negative value skips it entirely.
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = (60L * 60L * 1000L);
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The second flag strips whole hours; the third floors the minutes. 5,430,000 ms (1 h 30 m
       // 30 s) with stripping becomes 1,830,000, that is 30.5, floored to 30.0.
       case 75: //valueminutes
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000 * 60 * 60;
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = (60L * 1000L);
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The second flag strips whole minutes before dividing by 1000: 61,500 becomes 1,500 and
       // yields 1.5 seconds.
       case 76: //valueseconds
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000 * 60;
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = 1000;
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The second flag strips whole seconds, so 1,234 yields 234.0; the divisor is 1, so the
       // floor flag has no fractional part to remove.
       case 77: //valuemillis
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000;
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = 1;
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       case 78: //hostname
           if (vParm.size()>0)
               Value = netutil.getHostName(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 79: //canonicalname
           if (vParm.size()>0)
               Value = netutil.getCanonicalHostName(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Arguments come in field-ID and value pairs, each written to the current record RecordNo
       // through putFieldAbsolute after the text is converted to the field's type. Needs
       // AspectDriver and at least one pair, and yields the first value written.
       case 80: //putfield
           if (vParm.size()>=2 && AspectDriver!=null) {
                for (int x=0; x<vParm.size(); x+=2) {
                     String field = convertToString(Evaluated.get(vParm.get(x)));
                     String val = convertToString(Evaluated.get(vParm.get(x+1)));
                     TDriverStructRecord fldStruct =
                         DriverStruct.getField(field);
                     Object oVal = objectutil.convertStringToFieldType(
                        fldStruct.FieldType, val, RecordNo);
                     AspectDriver.putFieldAbsolute(
                          fldStruct, RecordNo, oVal);
                     if (Value==null) Value = val;
                     }
                }
            break;
       // Length in UTF-16 characters of the argument's text; 0.0 with no argument.
       case 81: //length
           if (vParm.size()>0) {
                String value = convertToString(Evaluated.get(vParm.get(0)));
                Value = (double)value.length();
                }
            else
                Value = 0.0;
            break;
       // The three pack functions pass the argument's text to a charutil conversion and return its
       // result; with no argument they leave null.
       case 82: //packtontonums
           if (vParm.size()>0)
               Value = charutil.binaryToNumbers(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 83: //packtotext
           if (vParm.size()>0)
               Value = charutil.binaryToText(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 84: //packtomixed
           if (vParm.size()>0)
               Value = charutil.binaryToMixed(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 85: //extractDnsRequest
           if (vParm.size()>0)
               Value = netutil.extractDnsRequest(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Takes six arguments in the order string, string, int, string, int, int, with the numbers
       // truncated to int, and returns netutil's description.
       case 86: //tcppacketdescription
           if (vParm.size()>=4)
               Value = netutil.getTCPPacketDescription(
                   convertToString(Evaluated.get(vParm.get(0))),
                   convertToString(Evaluated.get(vParm.get(1))),
                   (int)convertToNumber(Evaluated.get(vParm.get(2))),
                   convertToString(Evaluated.get(vParm.get(3))),
                   (int)convertToNumber(Evaluated.get(vParm.get(4))),
                   (int)convertToNumber(Evaluated.get(vParm.get(5))));
           break;
       // From here several network functions return straight from the case; this matches setting
       // Value, since nothing after the switch changes it.
       case 87: //dnspacketdescription
           if (vParm.size()>=3)
               return netutil.getDNSPacketDescription(
                   convertToString(Evaluated.get(vParm.get(0))),
                   convertToString(Evaluated.get(vParm.get(1))),
                   convertToString(Evaluated.get(vParm.get(2))));
           break;
       case 88: //ipnetworkclass
           if (vParm.size()>0) {
               return netutil.getNetworkClass(
                   convertToString(Evaluated.get(vParm.get(0))));
               }
           break;
       case 89: //ipHostdID
           if (vParm.size()>0) {
               return netutil.getNetworkHostID(
                   convertToString(Evaluated.get(vParm.get(0))));
               }
           break;
       case 90: //ipnetworkID
           if (vParm.size()>0)
               return netutil.getNetworkNetworkID(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 91: //isdClass
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return Boolean.valueOf(netutil.isMulticastIPAddress(sParam));
               }
           break;
       case 92: //longaddress
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return Double.valueOf(netutil.ipaddrToLong(sParam));
               }
           break;
       case 93: //netranges
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return netutil.getNetRangeStart(sParam);
               }
           break;
       case 94: //netrangeend
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return netutil.getNetRangeEnd(sParam);
               }
           break;
       case 95: //chr
           if (vParm.size()>0) {
               // Codes 32 to 127 give a one-character string decoded from a single byte with the
               // platform's default charset. Codes 8, 10 and 13 give the words "tab", "lf" and
               // "cr". Every other code gives "".
               d = convertToNumber(Evaluated.get(vParm.get(0)));
               if (d>=32.0 && d<=127.0) {
                   byte[] b1 = new byte[1];
                   b1[0] = (byte)(int)d;
                   return new String(b1);
                   }
               else if (d==8.0)
                   return "tab";
               else if (d==10.0)
                   return "lf";
               else if (d==13.0)
                   return "cr";
               return "";
               }
           break;
       case 96: //trimstring
           if (vParm.size()>0)
               return convertToString(Evaluated.get(vParm.get(0))).trim();
           break;
       // toUpperCase and toLowerCase here use the default locale, so results can differ between
       // machines with different locale settings.
       case 97: //touppercase
           if (vParm.size()>0)
               return convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
           break;
       case 98: //tolowercase
           if (vParm.size()>0)
               return convertToString(Evaluated.get(vParm.get(0))).toLowerCase();
           break;
       case 99: //totitlecase
           if (vParm.size()>0)
               Value = charutil.toTitleCase(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Logs the text at type 3, or at type 4, the type every error in this method uses, when the
       // second argument is true. Log fields carry ScriptIDForLog and the script instance. The
       // message itself is returned.
       case 100: //logMessage
                if (vParm.size()>0) {
                    String message = convertToString(Evaluated.get(vParm.get(0)));
                    int messageType = 3;
                    if (vParm.size()>1) {
                        boolean error = convertToBoolean(Evaluated.get(vParm.get(1)));
                        if (error)
                            messageType = 4;
                        }

                    int row = MainWin.appendToLog("TFormulaEvaluator",
                         "applyFunction", Thread.currentThread(),
                         null, messageType, message, "", "", 0, false, ScriptIDForLog,
                         (int)ScriptInstance, 0, "", 0);

                    // A non-negative log row is also pushed into the open ActivityLog table: the
                    // row is added to its filter list, selected, and announced with
                    // fireTableRowsInserted so the view shows it.
                    if (row>=0) {
                        String className = "ActivityLog";
                        TScrollTable messageLogTable =
                            getTableFromDriverID(className);
                        if (messageLogTable!=null) {
                            if (row > messageLogTable.AspectDriver.getAbsoluteRecordCount()) {
                                if (TMainWin.DesktopMessageLog != null) {
                                    if (TMainWin.DesktopMessageLog.getDriverID()
                                            .equalsIgnoreCase("Aspect_Common_Navigator_Message_Log")) {}
                                    }
                                }
                            int filterRow = messageLogTable.AspectDriver.addToFilterList(row);
                            messageLogTable.setSelectedRow(filterRow, true);
                            messageLogTable.getTableModel().fireTableRowsInserted(filterRow, filterRow);
                            }
                        }
                    Value = message;
                    }
            break;
       // Arguments: driver ID, mapped name (upper-cased), mode READ or WRITE, system flag,
       // post-modified-records (default true), close-with-workspace (default true). An unknown
       // mode is logged but the open proceeds with openType 0. Value is TRUE only when the driver
       // is stored.
       case 101: //opendriver
                if (vParm.size()>1) {
                    Value = Boolean.FALSE;
                    String driverID = convertToString(Evaluated.get(vParm.get(0)));
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(1))).toUpperCase();
                    int openType = 0;
                    if (vParm.size()>2) {
                        String sMode = convertToString(
                            Evaluated.get(vParm.get(2))).toUpperCase();
                        if (!sMode.equals("READ") && !sMode.equals("WRITE")) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Invalid mode in openDriver(" +
                                driverID + "," + mappedName + "," + sMode);
                            }
                        else if (sMode.equalsIgnoreCase("WRITE"))
                            openType = 1;
                        }
                    boolean systemDriver = false;
                    if (vParm.size()>3)
                        systemDriver = convertToBoolean(Evaluated.get(vParm.get(3)));
                    boolean postModifiedRecords = true;
                    if (vParm.size()>4)
                        postModifiedRecords = convertToBoolean(Evaluated.get(vParm.get(4)));
                    boolean closeWithWorkspace = true;
                    if (vParm.size()>5)
                        closeWithWorkspace = convertToBoolean(Evaluated.get(vParm.get(5)));

                    TAspectDriver newDriver = new TAspectDriver(driverID, openType,
                        postModifiedRecords, true, "");
                    // A valid driver is rejected and disposed when its mapped name is already in
                    // this evaluator's table; the duplicate check looks only at hashScriptDrivers.
                    // Otherwise it goes into the static system table or the per-evaluator table
                    // according to the system flag.
                    if (newDriver.isValid()) {
                        if (hashScriptDrivers==null)
                            hashScriptDrivers = new Hashtable();
                        if (hashScriptDrivers.containsKey(mappedName)) {
                           MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), null, 4, "A driver has already been opened" +
                               " using the name " + mappedName);
                           newDriver.dispose();
                           }
                        else {
                            if (systemDriver)
                                hashSystemDrivers.put(mappedName, newDriver);
                            else
                                hashScriptDrivers.put(mappedName, newDriver);
                            Value = Boolean.TRUE;
                            }
                        newDriver.setDisposeOnClose(closeWithWorkspace);
                        }
                    else {
                        // A driver that fails isValid() is disposed at once so it holds nothing
                        // open, and Value stays FALSE.
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "An error occurred opening the driver " +
                            "with the ID of " + driverID);
                        newDriver.dispose();
                        }
                    }
            break;
       // Finds the driver by upper-cased mapped name, disposes it, then removes it from this
       // evaluator's table or, failing that, the system table. Returns TRUE only when an entry was
       // removed and FALSE in every other case.
       case 102: //closedriver
                if (vParm.size()>0) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                       newDriver.dispose();
                       if (hashScriptDrivers != null &&
                               hashScriptDrivers.containsKey(mappedName)) {
                           hashScriptDrivers.remove(mappedName);
                           return Boolean.TRUE;
                           }
                       else if (hashSystemDrivers != null &&
                               hashSystemDrivers.containsKey(mappedName)) {
                           hashSystemDrivers.remove(mappedName);
                           return Boolean.TRUE;
                           }
                       else
                           MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), null, 4, "An error occurred closing the " +
                               "driver with the ID of " + mappedName);
                       }
                    }
                return Boolean.FALSE;
       // Finds the field by ID, then by description. The record must lie within 0 to
       // getRecordCount() exclusive, which counts records after filtering. Every failure is logged
       // and returns null; success yields the field converted to formula type.
       case 103: //driverGetField(MappedName,FieldID,RecordNo)
                if (vParm.size()>2) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    String fldName = convertToString(Evaluated.get(vParm.get(1)));
                    d = convertToNumber(Evaluated.get(vParm.get(2)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver == null) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "driverGetField: Driver not found: " + mappedName);
                        return null;
                        }
                    else {
                        TDriverStructRecord driverField =
                            newDriver.getDriverStructRecord(fldName);
                        if (driverField==null) {
                            driverField = newDriver.getDriverStructRecordFromDescription(fldName);
                            }
                        if (driverField==null) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Unrecognized field[1] - " +
                                fldName);
                            return null;
                            }
                        if (d<0 || d>=newDriver.getRecordCount()) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "driverGetField: Invalid " +
                                "record number: " + Integer.toString((int)d) +
                                    " in driver " + mappedName);
                            return null;
                            }
                        Value = convertFieldTypeToFormulaType(
                           newDriver.getField(driverField, (int)d));
                        }
                    }
            break;
       // Same field and filtered-range checks as driverGetField. The text value is converted to
       // the field's type before putField, and TRUE is returned. A missing driver leaves null.
       case 104: //drivePutField(MappedName,FieldID,RecordNo,Value)
                if (vParm.size()>3) {
                    String mappedName = convertToString(
                       Evaluated.get(vParm.get(0))).toUpperCase();
                    String fldName = convertToString(Evaluated.get(vParm.get(1)));
                    d = convertToNumber(Evaluated.get(vParm.get(2)));
                    String val = convertToString(Evaluated.get(vParm.get(3)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver != null) {
                        TDriverStructRecord driverField =
                           newDriver.getDriverStructRecord(fldName);
                        if (driverField==null) {
                           driverField = newDriver.getDriverStructRecordFromDescription(fldName);
                        }
                        if (driverField==null) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Unrecognized field[2] - " +
                               fldName);
                            return null;
                            }
                        if (d<0 || d>=newDriver.getRecordCount()) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "driverPutField: Invalid " +
                                "record number: " + Integer.toString((int)d) +
                                    " in driver " + mappedName);
                            return null;
                            }
                        newDriver.putField(driverField, (int)d,
                           objectutil.convertStringToFieldType(driverField.FieldType, val, (int)d));
                        Value = Boolean.TRUE;
                        }
                    }
            break;
       // Sets the driver's active filter, enabled unless the third argument is false. For the name
       // $ActiveDriver, compared ignoring case, the scroll window showing that driver is also
       // redrawn. Yields FALSE when the driver is not found.
       case 105: //driverSetFilter(MappedName, Filter,EnableFilter)
                if (vParm.size()>1) {
                    String mappedName =
                       convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
                    String sFilter = convertToString(Evaluated.get(vParm.get(1)));
                    boolean enableFilter = true;
                    if (vParm.size()>2)
                        enableFilter = convertToBoolean(Evaluated.get(vParm.get(2)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                        newDriver.setActiveFilter(sFilter, enableFilter);
                        if (enableFilter &&
                            mappedName.equalsIgnoreCase("$ActiveDriver")) {
                            TSelveLia SelveLia =
                               MainWin.getSelveLiaWithDriverID(
                               newDriver.getDriverID());
                           if (SelveLia!=null)
                               SelveLia.TablePanel.Table.redrawTable();
                           }
                        Value = Boolean.TRUE;
                        }
                    }
                if (Value == null)
                    Value = Boolean.FALSE;
            break;
       // Arguments: from, to, subject, message, attachment list, async procedure, user name,
       // synchronous flag, password. Attachments split on '|' if one appears, otherwise on commas.
       // Fewer than four arguments leave null.
       case 106: //sendmail
                if (vParm.size()>3) {
                    String emailFrom = convertToString(Evaluated.get(vParm.get(0)));
                    String emailTo = convertToString(Evaluated.get(vParm.get(1)));
                    String emailSubject = convertToString(Evaluated.get(vParm.get(2)));
                    String emailMessage = convertToString(Evaluated.get(vParm.get(3)));
                    String[] aFilePaths = null;
                    if (vParm.size()>4) {
                        String sFileNames = convertToString(Evaluated.get(vParm.get(4)));
                        if (sFileNames.indexOf("|")>=0)
                            aFilePaths = charutil.getSubStringArray(sFileNames,'|',false);
                        else
                            aFilePaths = charutil.getSubStringArray(sFileNames,',',false);
                        }
                    String asyncProc = "";
                    if (vParm.size()>5)
                        asyncProc = convertToString(Evaluated.get(vParm.get(5)));

                    String emailUsername = "";
                    if (vParm.size()>6)
                        emailUsername = convertToString(Evaluated.get(vParm.get(6)));

                    boolean emailSynchronous = false;
                    if (vParm.size()>7)
                        emailSynchronous = convertToBoolean(Evaluated.get(vParm.get(7)));

                    String emailPassword = "";
                    if (vParm.size()>8)
                        emailPassword = convertToString(Evaluated.get(vParm.get(8)));

                    // Synchronous mode returns TSendMail.sendMail's result. Otherwise a
                    // TSendMailThread is started and "ok" comes back at once, before the mail is
                    // sent, so its outcome is never seen here.
                    if (emailSynchronous)
                        Value = TSendMail.sendMail(emailFrom, emailTo,
                            emailSubject, emailMessage, aFilePaths,
                            asyncProc, emailUsername, emailPassword);
                    else {
                        TSendMailThread t = new TSendMailThread(emailFrom,
                            emailTo, emailSubject, emailMessage, aFilePaths,
                            asyncProc, emailUsername, emailPassword);
                        t.start();
                        Value = "ok";
                        }
                    }
            break;
       // Starts at 0.0 so an unknown driver yields zero. The count respects the active filter
       // unless the second argument is true, which switches to getAbsoluteRecordCount.
       case 107: //drivercount
                Value = 0.0;
                if (vParm.size()>0) {
                    String mappedName = convertToString(
                       Evaluated.get(vParm.get(0))).toUpperCase();
                    boolean ignoreFilter = false;
                    if (vParm.size()>1)
                        ignoreFilter = convertToBoolean(Evaluated.get(vParm.get(1)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                        if (ignoreFilter)
                            return new Double(newDriver.getAbsoluteRecordCount());
                        else
                            return new Double(newDriver.getRecordCount());
                        }
                    }
            break;
       // Arguments: host, local files, remote files, direction, requestValidation, user, password,
       // forceValidation. Direction must be "send" or "receive", ignoring case, and is passed to
       // the transfer call as 0 or 1.
       case 108: //ftpTransfer
           if (vParm.size()>3) {
               String src = convertToString(Evaluated.get(vParm.get(0)));
               String localFiles = convertToString(Evaluated.get(vParm.get(1)));
               String targetFile = convertToString(Evaluated.get(vParm.get(2)));
               String direction = convertToString(Evaluated.get(vParm.get(3))).trim();
               boolean requestValidation = false;
               String userName = "";
               String password = "";
               boolean forceValidation = false;
               if (vParm.size()>4) {
                   requestValidation = convertToBoolean(Evaluated.get(vParm.get(4)));
                   }
               if (vParm.size()>5) {
                   userName = convertToString(Evaluated.get(vParm.get(5)));
                   password = convertToString(Evaluated.get(vParm.get(6)));
                   if (vParm.size()>7)
                       forceValidation = convertToBoolean(Evaluated.get(vParm.get(7)));
                   }
               String[] ftpLocalFiles;
               String[] ftpRemoteFiles;
               // When requestValidation is true the local and remote arguments are split on '|'
               // into parallel lists; otherwise each is passed whole as a single entry.
               if (requestValidation) {
                   ftpLocalFiles =
                       charutil.getSubStringArray(localFiles,'|',true);
                   ftpRemoteFiles =
                       charutil.getSubStringArray(targetFile,'|',true);
                   }
               else {
                   ftpLocalFiles = new String[1];
                   ftpLocalFiles[0] = localFiles;
                   ftpRemoteFiles = new String[1];
                   ftpRemoteFiles[0] = targetFile;
                   }
               TFtpClient ftpClient = new TFtpClient();
               if (!direction.equalsIgnoreCase("send") &&
                   !direction.equalsIgnoreCase("receive")) {
                   MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                       Thread.currentThread(), null, 4, "\tFtp transfer direction must " +
                       "be either 'send' or 'receive'");
                   Value = "Invalid direction '" + direction + "'";
                   }
               else {
                   String[] ars = null;
                   if (direction.equalsIgnoreCase("send")) {
                       // An empty user name selects the transferFiles overload without
                       // credentials; otherwise user, password and forceValidation are passed
                       // along.
                       if (userName.length()==0)
                           ars = TFtpClient.transferFiles(
                               src, ftpLocalFiles, ftpRemoteFiles, 0);
                       else
                           ars = TFtpClient.transferFiles(
                               src, userName, password, forceValidation,
                               ftpLocalFiles, ftpRemoteFiles, 0);
                           }
                   else if (direction.equalsIgnoreCase("receive")) {
                       if (userName.length()==0)
                           ars = TFtpClient.transferFiles(
                              src, ftpLocalFiles, ftpRemoteFiles, 1);
                       else
                           ars = TFtpClient.transferFiles(
                              src, userName, password, forceValidation,
                              ftpLocalFiles, ftpRemoteFiles, 1);
                           }
                   // Per-file result strings from transferFiles are joined with '|'; a null result
                   // array yields "".
                   String as = "";
                   if (ars!=null) {
                       for (int x=0; x<ars.length; x++) {
                           if (x>0) as += "|";
                           as += ars[x];
                           }
                       }
                   Value = as;
                   }
               ftpClient.dispose();
               }
           break;
       // Appends a new record to the mapped driver and its filtered list, as the table window
       // does, and yields TRUE; an unknown driver leaves null.
       case 109: //AddDriverRecord
            if (vParm.size()>0) {
                String mappedName = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                TAspectDriver newDriver = getScriptDriver(mappedName);
                if (newDriver!=null) {
                    newDriver.addToFilterList(newDriver.initializeNewRecord(), -1);
                    Value = new Boolean(true);
                    }
                }
           break;
       // For $ActiveDriver with a visible table the record is placed relative to the selected row
       // using the driver's InsertMode; otherwise initializeNewRecord() takes no position. In both
       // cases the row is added to the filter list and its number returned.
       case 110: //InitializeNewRecord
            if (vParm.size()>0) {
                String mappedName = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                TAspectDriver newDriver = getScriptDriver(mappedName);
                if (newDriver!=null) {
                    TScrollTable table = null;
                    if (mappedName.equalsIgnoreCase("$ActiveDriver"))
                        table = getTableFromDriverID(mappedName);

                    int row;
                    if (table!=null) {
                       int tableRow = table.getSelectedRow();
                       row = newDriver.initializeNewRecord(
                           newDriver.AppDriverObj.InsertMode, tableRow);
                       newDriver.addToFilterList(row);
                       }
                    else {
                       row = newDriver.initializeNewRecord();
                       newDriver.addToFilterList(row);
                       }
                    Value = new Double(row);
                    }
                }
           break;
       // Arguments: source driver, source record, destination driver, and an optional destination
       // record (-1 when omitted). Either driver missing shows an error naming the source mapped
       // name; otherwise the row copyRecordToDriver reports is returned.
       case 111: //CopyRecordTo
            if (vParm.size()>2) { //SrcDriver,SrcRecordNum,DestDriver,DestRecordNum
                String mappedName1 = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                int srcRecNum = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String mappedName2 = convertToString(
                    Evaluated.get(vParm.get(2))).toUpperCase();
                int destRecNum = -1;
                if (vParm.size()>3)
                    destRecNum = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                TAspectDriver srcDriver = getScriptDriver(mappedName1);
                TAspectDriver newDriver = getScriptDriver(mappedName2);
                if (srcDriver==null || newDriver==null)
                    showDriverNotOpenError(mappedName1);
                else {
                    int row = srcDriver.copyRecordToDriver(
                       srcRecNum, newDriver, destRecNum);
                    Value = new Double(row);
                    }
                }
           break;
       // The first row from StartRow on that passes the filter formula. A match yields its row; no
       // match yields -1.0; an unknown driver yields null.
       case 112: //driverFindRecord(MappedName,StartRow,Filter)
            if (vParm.size()>2) {
                String mappedName = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                int fieldNum = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String value = convertToString(Evaluated.get(vParm.get(2)));
                TAspectDriver newDriver = getScriptDriver(mappedName);
                if (newDriver!=null) {
                    int row = newDriver.getMatchingRecord(value,fieldNum);
                    if (row >= 0)
                        Value = new Double(row);
                    else
                        return new Double(-1);
                    }
                }
           break;
         // Builds a scheduled task from the current driver's F at RecordNo and returns its next
         // execution time; with no driver Value stays null.
         case 113: //getTaskSchedule
                if (AspectDriver!=null) {
                    TScheduledTask task =
                        new TScheduledTask(AspectDriver.F, RecordNo);
                    Value = task.getNextExecTime();
                    }
            break;
         // Quotes are stripped from the token name and a blank name is ignored. The value is
         // stored as text and also returned.
         case 114: //SetTokenValue
            if (vParm.size()>1) {
                String tokenName = charutil.removeQuotes(
                    convertToString(Evaluated.get(vParm.get(0))));
                if (tokenName.trim().length()>0) {
                    String tokenValue = convertToString(Evaluated.get(vParm.get(1)));
                    Application.setTokenValue(tokenName, tokenValue);
                    Value = tokenValue;
                    }
                }
           break;
       // The name is upper-cased before quotes are removed. By default Application.getTokenValue
       // resolves it; a false second argument reads the raw entry from AppToken instead.
       case 115: //GetTokenValue
                if (vParm.size()>0) {
                    String tokenName = charutil.removeQuotes(
                        convertToString(Evaluated.get(vParm.get(0))).toUpperCase());
                    boolean blnParseTokens = true;
                    if (vParm.size()>1)
                        blnParseTokens = convertToBoolean(Evaluated.get(vParm.get(1)));
                    if (blnParseTokens)
                        Value = Application.getTokenValue(tokenName);
                    else
                        Value = Application.AppToken.getToken(tokenName);
                    }
           break;
       // Divisibility test: TRUE when d/d1 is a whole number. mod2(9,3) gives 3.0, which equals
       // its floor, so TRUE; mod2(10,4) gives 2.5, so FALSE. A zero operand is always FALSE.
       case 116: //mod2
              if (vParm.size()>1) {
                  d = convertToNumber(Evaluated.get(vParm.get(0)));
                  d1 = convertToNumber(Evaluated.get(vParm.get(1)));
                  if (d!=0 && d1!=0 && d/d1 == Math.floor(d/d1))
                      Value = Boolean.TRUE;
                  else
                      Value = Boolean.FALSE;
                  }
            break;
       case 117: //driverMerge
       case 118:
       case 119:
       case 120:
                {
                // All arguments are turned to text first; the first is the insert-mode flag, the
                // last the sync flag, and the next-to-last a log driver ID applied only when
                // non-empty.
                String[] ars = new String[vParm.size()];
                for (int x=0; x<vParm.size(); x++)
                    ars[x] = convertToString(Evaluated.get(vParm.get(x)));
                boolean destInsertMode = charutil.boolval(ars[0]);
                TDriverMerge merge = null;
                // The TDriverMerge constructor is chosen by argument count: 6, 7, 9 or 10. Driver
                // names are resolved with getScriptDriver as given, and any other count leaves
                // Value null.
                if (vParm.size()==6) {
                    //(mode,DestDriver,SrcDriverID,SrcCategoryID,LogFile,sync)
                    merge = new TDriverMerge(
                        destInsertMode, getScriptDriver(ars[1]), getScriptDriver(ars[2]),
                        ars[3], charutil.boolval(ars[5]));
                    if (ars[4].length()>0)
                        merge.setLogDriverID(ars[4]);
                    Value = merge.merge();
                    }
                else if (vParm.size()==7) {
                    //(mode, DestDriverID, SrcDriverID, DestCategoryFieldID, SrcCategoryID, LogFile, sync)
                    merge = new TDriverMerge(
                        destInsertMode, getScriptDriver(ars[1]),
                        getScriptDriver(ars[2]), ars[3], ars[4], charutil.boolval(ars[6]));
                    if (ars[5].length()>0)
                        merge.setLogDriverID(ars[5]);
                    Value = merge.merge();
                    }
                else if (vParm.size()==9) {
                    merge = new TDriverMerge(destInsertMode, getScriptDriver(ars[1]), ars[2],
                        getScriptDriver(ars[3]), ars[4], ars[5], ars[6], charutil.boolval(ars[8]));
                    if (ars[7].length()>0)
                        merge.setLogDriverID(ars[7]);
                    Value = merge.merge();
                    }
                else if (vParm.size()==10) {
                    merge = new TDriverMerge(destInsertMode, getScriptDriver(ars[1]), ars[2], getScriptDriver(ars[3]),
                        ars[4], ars[5], ars[6], ars[7], charutil.boolval(ars[9]));
                    if (ars[8].length()>0)
                        merge.setLogDriverID(ars[8]);
                    Value = merge.merge();
                    }
               }
            break;
       // Counts elements using the first character of the delimiter; a missing or blank delimiter
       // falls back to a comma.
       case 121: //getelementCount
              if (vParm.size()>0) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strDelimiter = ",";
                  if (vParm.size()>1) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(1))));
                      if (strDelimiter.length()==0)
                          strDelimiter = ",";
                     }
                  Value = (double)charutil.getElementCount(sList,
                     strDelimiter.charAt(0));
                  }
           break;
       // Returns the element at the given position, as charutil.getElement numbers it, using the
       // first character of the delimiter, comma by default.
       case 122: //getElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  int element = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                  String strDelimiter = ",";
                  if (vParm.size()>2) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                     }
                  if (strDelimiter.length()==0)
                      strDelimiter = ",";
                  Value = charutil.getElement(sList, element,strDelimiter.charAt(0));
                  }
           break;
       case 123: //addElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strValue = convertToString(Evaluated.get(vParm.get(1)));
                  String strDelimiter = ",";
                  if (vParm.size()>2) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                      if (strDelimiter.length()==0)
                          strDelimiter = ",";
                     }
                  // The delimiter is added only when the list is non-empty, so addElement("","a")
                  // gives "a" and addElement("a","b") gives "a,b".
                  if (sList.length()>0) sList += strDelimiter.charAt(0);
                  Value = sList + strValue;
                  }
           break;
       // Splits the list, copies it into an array of max(count, position+1) empty slots, writes the
       // new value at the zero-based position and rejoins: setElement("a,b,c","X",1) gives "a,X,c".
       case 124: //setElement
              if (vParm.size()>2) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strValue = convertToString(Evaluated.get(vParm.get(1)));
                  int position = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                  String strDelimiter = ",";
                  if (vParm.size()>3) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(3))));
                      if (strDelimiter.length()==0) strDelimiter = ",";
                     }
                  String[]arLst = charutil.getSubStringArray(sList,strDelimiter.charAt(0), false);
                  int ct = position+1;
                  if (arLst!=null) ct = Math.max(arLst.length,ct);
                  String[]arNew = new String[ct];
                  java.util.Arrays.fill(arNew, "");
                  for (int x=0; arLst!=null && x<arLst.length; x++)
                      arNew[x] = arLst[x];
                  arNew[position] = strValue;
                  sList = "";
                  for (int x=0; x<arNew.length; x++) {
                    sList += arNew[x];
                    if (x<arNew.length-1) sList += strDelimiter.charAt(0);
                    }
                  Value = sList;
                  }
           break;
       // The value is trimmed before matching. A true fourth argument calls charutil.removeParam,
       // otherwise charutil.removeElement; the delimiter defaults to a comma.
       case 125: //removeElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strValue = convertToString(Evaluated.get(vParm.get(1))).trim();
                  String strDelimiter = "";
                  if (vParm.size()>2)
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                  if (strDelimiter.length()==0)
                      strDelimiter = ",";

                  boolean removeFromAllElements = false;
                   if (vParm.size()>3)
                       removeFromAllElements = convertToBoolean(Evaluated.get(vParm.get(3)));
                   if (removeFromAllElements)
                       Value = charutil.removeParam(sList, strValue, strDelimiter.charAt(0));
                   else
                       Value = charutil.removeElement(sList, strValue, strDelimiter.charAt(0));
                   }
              break;
       // Drops the element at a zero-based position and rejoins: deleteElement("a,b,c",1) gives
       // "a,c". Removing the last element first builds "a,b," and the trailing delimiter is then
       // trimmed to "a,b".
       case 126: //deleteElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  int position = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                  String strDelimiter = ",";
                  if (vParm.size()>2) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                      if (strDelimiter.length()==0) strDelimiter = ",";
                     }
                  String[]arLst = charutil.getSubStringArray(sList,strDelimiter.charAt(0), false);
                  // A list that cannot be split is returned unchanged; break leaves the whole
                  // switch.
                  if (arLst == null) {
                      Value = sList;
                      break;
                     }
                  String strResult = "";
                  for (int x=0; x<arLst.length; x++) {
                      if (x!=position) {
                        strResult += arLst[x];
                        if (x<arLst.length-1) strResult += strDelimiter.charAt(0);
                       }
                     }
                  if (strResult.endsWith(strDelimiter))
                      strResult = strResult.substring(0,strResult.length()-1);
                  Value = strResult;
                  }
           break;
       // Arguments: script ID, wait flag, then any script parameters with quotes removed. With
       // fewer than two arguments only a message is printed and Value stays null.
       case 127: //execScript
           if (vParm.size()>1) {
                String sParam0 = convertToString(Evaluated.get(vParm.get(0)));
                boolean callWait = convertToBoolean(Evaluated.get(vParm.get(1)));
                String[] Params = null;
                if (vParm.size()>2) {
                   Params = new String[vParm.size()-2];
                   for (int x=2; x<vParm.size(); x++)
                       Params[x-2] = charutil.removeQuotes(
                           convertToString(Evaluated.get(vParm.get(x))));
                   }
                // Records a new high-water thread count in the static field and in the
                // MaxThreadsOpened token before the limit check.
                int CurrThreads = Thread.activeCount();
                if (CurrThreads > MaxThreadsOpened) {
                  MaxThreadsOpened = CurrThreads;
                  Application.setTokenValue("MaxThreadsOpened",
                     Integer.toString(CurrThreads));
                  }

                // With 70 or more live threads the script is refused: every thread name is printed
                // and "Error: outOfMemory" is returned. The array has ten spare slots so threads
                // started during the dump still fit.
                if (Thread.activeCount() >= 70) {
                   System.out.println("Error in scriptExec(" + sParam0 +
                      "): too many threads (" + CurrThreads + " threads open)");
                   Thread[] ar = new Thread[Thread.activeCount() + 10];
                   Thread.enumerate(ar);
                   for (int x=0; x<ar.length; x++) {
                       if (ar[x]!=null)
                           System.out.println(x + " " + ar[x].getName());
                       }
                   return "Error: outOfMemory";
                   }

                // The script receives this evaluator, and waitForThreadCount runs before start()
                // in both modes.
                TExecScript script = new TExecScript(sParam0, null, this);
                if(Params != null)
                    script.setParameters(Params);
                waitForThreadCount();
                // With the wait flag the caller spins, yielding and sleeping 1 ms on about one
                // pass in ten, until the script thread ends or reports finished, printing progress
                // every 3 seconds. Without it the caller waits only until the script reports
                // initialized.
                if (callWait) {
                    script.start();
                    long start = new Date().getTime();
                    long lastReport = new Date().getTime();
                    while(script.isAlive() && !script.isFinished()) {
                       long elapsed = new Date().getTime();
                       if (elapsed - lastReport > 3 * 1000) {
                           System.out.println("scriptExec waiting for " + sParam0 +
                              " Elapsed: " + (elapsed - start));
                           lastReport = elapsed;
                           }
                       Thread.yield();
                       if (Math.random() < 0.100)  {
                           try {Thread.sleep(1);} catch (Exception e) {}
                           }
                       }
                    }
                else {
                    script.start();
                    while(script.isAlive() && !script.isInitialized()) {
                       Thread.yield();
                       if (Math.random() < 0.100)  {
                           try {Thread.sleep(1);} catch (Exception e) {}
                           }
                       }
                    }
                // Returns whatever getScriptResult holds at that moment; in the non-waiting mode
                // that is the state reached at initialization.
                Value = script.getScriptResult();
                }
            else {
                String sParam0 = "";
                if (vParm.size()>0)
                    sParam0 = convertToString(Evaluated.get(vParm.get(0)));

                System.out.println("Missing arguments in scriptExec(" + sParam0 + ")");
                }

            break;
       // Arguments: port, script name or URL, socket name, and accept timeout in milliseconds
       // (default 0). Setting 0 on a ServerSocket means accept waits indefinitely.
       case 128: //sslServerSocketOpen
            if (vParm.size()>2) {
                int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                String ScriptNameOrURL = convertToString(Evaluated.get(vParm.get(1)));
                String SocketName = convertToString(Evaluated.get(vParm.get(2)));
                int SocketTimeout = 0;
                if (vParm.size()>3)
                   SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                try {
                    SSLSocket s;
                    // The listener is built only on the first call and kept in a field, so a later
                    // call with another port or timeout still uses the first listener.
                    if (sslserverSocket == null) {
                       sslserversocketfactory =
                         (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
                       sslserverSocket = (SSLServerSocket)
                           sslserversocketfactory.createServerSocket(PortNumber);
                       sslserverSocket.setSoTimeout(SocketTimeout);
                       }
                    // accept blocks until a client connects or the timeout expires. The accepted
                    // socket goes to the shared SocketQueue with this evaluator and the script to
                    // run, and "Ok" is returned.
                    s = (SSLSocket)sslserverSocket.accept();
                    if (s!=null) {
                        if (!SocketQueue.isFunctioning())
                            restartSocketQueue();
                        SocketQueue.processSocketRequest(
                           s, ScriptNameOrURL, SocketName, this);
                        Value = "Ok";
                        }
                    else {
                        Value = "sslserverSocket returned null socket";
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, (String)Value);
                        }
                    }
                catch (SocketTimeoutException e) {
                    Value = e.toString();
                    }
                catch (Exception e) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                       Thread.currentThread(), e, 4,
                       "Error in SSLServerSocketOpen: " + e.toString());
                    Value = "Error starting SSL socket server: " +
                        e.toString();
                    }
                }
            break;
       // Disposes the named socket and removes it from the table, yielding TRUE; an unknown name
       // leaves null.
       case 129: //socketClose
           if (vParm.size()>0) {
              String SocketName = convertToString(Evaluated.get(vParm.get(0)));
              TScriptSocket s =
                  getScriptSocket(SocketName, false);
              if (s!=null) {
                  s.dispose();
                  Value = Boolean.TRUE;
                  hashScriptSockets.remove(SocketName);
                  }
              }
           break;
       // The number is truncated to int; the result is writeInt's success flag.
       case 130: //socketWriteNumber
            if (vParm.size()>2) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               int Num = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               boolean Flush = convertToBoolean(Evaluated.get(vParm.get(2)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                   Value = new Boolean(s.writeInt(Num, Flush));
               }
           break;
       // Reads an int from the socket into the given field of record 0 of the current driver, then
       // returns the socket's last message. Needs both the socket and AspectDriver.
       case 131: //socketReadNumber
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null && AspectDriver!=null) {
                   AspectDriver.putField(FieldID, 0, new Double(s.readInt()));
                   Value = s.getLastMessage();
                   }
               }
           break;
       // Writes the text, flushing when asked, and returns writeString's success flag.
       case 132: //socketWriteString
            if (vParm.size()>2) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String TheString = convertToString(Evaluated.get(vParm.get(1)));
               boolean Flush = convertToBoolean(Evaluated.get(vParm.get(2)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                   Value = new Boolean(s.writeString(TheString, Flush));
               }
           break;
       // Third argument is the maximum wait in seconds. The text read is stored in the given field
       // of record 0, and the socket's last message is returned.
       case 133: //socketReadString
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               int MaxWaitSeconds = (int)convertToNumber(Evaluated.get(vParm.get(2)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null && AspectDriver!=null) {
                   AspectDriver.putField(FieldID, 0, s.readString(MaxWaitSeconds));
                   Value = s.getLastMessage();
                   }
               }
           break;
       // Arguments: server, port, socket name, and connect timeout in milliseconds (default
       // 120000). Failures come back as readable text instead of exceptions.
       case 134: //socketOpen
            if (vParm.size()>2) {
                String ServerName = convertToString(Evaluated.get(vParm.get(0)));
                int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String SocketName = convertToString(Evaluated.get(vParm.get(2)));
                int SocketTimeout = 120000;
                if (vParm.size()>3)
                   SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                try {
                   //check if socket server is using a friendly name
                   TNameServerRegistrant Registrant = null;
                   // A server name without a dot is first looked up on the name server when
                   // TMainWin.DriverServer exists. A registrant found there is reached through an
                   // SSL socket at its own address and port, so the port argument is not used on
                   // that path.
                   if ((TMainWin.DriverServer != null) &&
                      (ServerName.indexOf(".") < 0))
                      Registrant = TMainWin.DriverServer
                         .getRegistrantFromNameServer(ServerName);

                   Socket s = null;
                   if (Registrant != null) //friendly IP server name
                      s = SSLSocketFactory.getDefault()
                         .createSocket(Registrant.IPAddress,
                             Registrant.ConnectionPort);
                   else {
                      // Any other name is parsed by dosutil.makeURL; null gives a
                      // "MalformedURLException" message. The host is resolved, and a plain Socket
                      // connects with the given timeout.
                      URL url = dosutil.makeURL(ServerName);
                      if (url == null)
                         Value = "MalformedURLException: " + ServerName;
                      else { //assume an Internet address (IP or URL)
                         String hostName = url.getHost().toUpperCase();
                         InetAddress addr = null;
                         if (addr == null)
                            addr = InetAddress.getByName(hostName);
                         if (addr != null) {
                            InetSocketAddress socketAddr =
                                new InetSocketAddress(addr,
                                PortNumber);
                            s = new Socket();
                            s.connect(socketAddr, SocketTimeout);
                            }
                         }
                      }

                   if (s!=null) {
                       if (hashScriptSockets==null)
                           hashScriptSockets = new Hashtable();
                       // A name already in use closes the new socket and returns "Socket already
                       // open"; otherwise it is wrapped in a TScriptSocket and stored under that
                       // name.
                       if (hashScriptSockets.containsKey(SocketName)) {
                           MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), null, 4, "A sockets has already been opened " +
                               "using the name " + SocketName);
                           try {s.close();}
                           catch (Exception e) {/*ignore*/}
                           Value = "Socket already open";
                           }
                       else {
                           TScriptSocket ScriptSocket =
                              new TScriptSocket(s);
                           hashScriptSockets.put(SocketName, ScriptSocket);
                           Value = "Ok";
                           }
                       }
                   }
                catch (UnknownHostException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                   }
                catch (NoRouteToHostException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                   }
                catch (ConnectException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                   }
                catch (SocketTimeoutException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                    }
                catch (IOException e) {
                   // The catch-all strips a ConnectException prefix and shortens "Connection
                   // refused: connect" to "Connection refused".
                   String msg = charutil.replaceSubstring(
                       charutil.replaceSubstring(e.toString(),
                       "java.net.ConnectException: ", ""),
                       "Connection refused: connect", "Connection refused");
                   Value = "IOException: " + msg;
                   }
                }
            else
                MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                    Thread.currentThread(), null, 4, "Too few arguments in socketOpen");
        break;
       // Arguments match socketOpen, but the socket comes from HttpsURLConnection's default SSL
       // factory. The timeout defaults to -1, meaning it is left unset. startHandshake runs before
       // the socket is stored, so handshake failures arrive here as IOException.
       case 135: //sslSocketOpen
           if (vParm.size()>2) {
               String ServerName = convertToString(Evaluated.get(vParm.get(0)));
               int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               String SocketName = convertToString(Evaluated.get(vParm.get(2)));
               int SocketTimeout = -1;
               if (vParm.size()>3)
                  SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
               try {
                  URL url = dosutil.makeURL(ServerName);
                  // Unlike socketOpen, a malformed URL or an unresolvable host returns its message
                  // straight away.
                  if (url == null)
                     return "MalformedURLException: " + ServerName;
                  InetAddress addr = InetAddress.getByName(
                      url.getHost().toUpperCase());
                  if (addr != null) {
                     SSLSocket s = (SSLSocket)HttpsURLConnection
                         .getDefaultSSLSocketFactory()
                         .createSocket(addr, PortNumber);
                     s.startHandshake();
                     Value = "OK";

                     if (hashScriptSockets == null)
                        hashScriptSockets = new Hashtable();
                     if (hashScriptSockets.containsKey(SocketName)) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "A sockets has already been opened " +
                            "using the name " + SocketName);
                        try {s.close();}
                        catch (Exception e) {/*ignore*/}
                        }
                     else {
                         TScriptSocket ScriptSocket = new TScriptSocket(s);
                         // Only a non-negative timeout is applied, so the default -1 keeps the
                         // socket's own setting.
                         if (SocketTimeout >= 0)
                             ScriptSocket.setTimeout(SocketTimeout);
                         hashScriptSockets.put(SocketName, ScriptSocket);
                         Value = "Ok";
                         }
                     }
                  else
                     return "Unable to resolve host name: " + ServerName;
                  }
               catch (UnknownHostException e) {
                  MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                      Thread.currentThread(), e, 4, "Error in sslSocketOpen: " + e.toString());
                  Value = "Unknown Host";
               }
               catch (IOException e) {
                  MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                      Thread.currentThread(), e, 4, "Error in sslSsocketOpen: " + e.toString());
                  Value = "IOException: " + e.toString();
                   }
                }
            else
                MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                    Thread.currentThread(), null, 4, "Too few arguments in sslSocketOpen");
           break;
       // Arguments: driver, field ID or description, absolute record number, text, fill type. The
       // record must lie within 0 to the absolute record count exclusive. Failures are logged and
       // return null.
       case 136: //putFieldAbsolute
           if (vParm.size()>3) {
               String AppDriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               d = convertToNumber(Evaluated.get(vParm.get(2)));
               String TextValue = convertToString(Evaluated.get(vParm.get(3)));
               String FillType = "";
               if (vParm.size() > 4)
                   FillType = convertToString(Evaluated.get(vParm.get(4)));
               TAspectDriver Driver = getScriptDriver(AppDriverID);
               if (Driver != null) {
                  TDriverStructRecord FieldRec =
                     Driver.getDriverStructRecord(FieldID);
                  if (FieldRec==null)
                      FieldRec = Driver.getDriverStructRecordFromDescription(FieldID);
                  if (FieldRec==null) {
                      MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                          Thread.currentThread(), null, 4, "Unrecognized field[3] - " + FieldID);
                      return null;
                      }
                  if (d<0 || d>=Driver.getAbsoluteRecordCount()) {
                      MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                          Thread.currentThread(), null, 4, "driverPutFieldAbsolute: Invalid " +
                          "record number: " +
                          Integer.toString((int)d) +
                          " writing field " + FieldID +
                              " in driver " + AppDriverID);
                      return null;
                      }
                  Object Data =
                     objectutil.convertStringToFieldType(FieldRec.FieldType, TextValue, (int)d);
                  // Fill type "AddEquals", ignoring case, prefixes string data with '=', the mark
                  // driveroffset treats as a stored formula to evaluate.
                  if (FillType.equalsIgnoreCase("AddEquals") &&
                      Data instanceof String) Data = "=" + ((String)Data);
                  Driver.putFieldAbsolute(FieldRec, (int)d, Data);
                  Value = Boolean.TRUE;
                  }
               else
                  MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                      Thread.currentThread(), null, 4, "Invalid driver in putFieldAbsolute: " + AppDriverID);
               }
           break;
       // Like driverGetField, but reads with getFieldAbsolute and checks the record against the
       // absolute count, ignoring filters.
       case 137: //driverGetFieldAbsolute(MappedName,FieldID,RecordNo)
                if (vParm.size()>2) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    String fldName = convertToString(Evaluated.get(vParm.get(1)));
                    d = convertToNumber(Evaluated.get(vParm.get(2)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                        TDriverStructRecord driverField =
                            newDriver.getDriverStructRecord(fldName);
                        if (driverField==null) {
                            driverField = newDriver.getDriverStructRecordFromDescription(fldName);
                            }
                        if (driverField==null) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Unrecognized field in " +
                                "driverGetFieldAbsolute() - " +
                                fldName);
                            return null;
                            }
                        if (d<0 || d>=newDriver.getAbsoluteRecordCount()) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "driverGetFieldAbsolute: Invalid " +
                                "record number: " + Integer.toString((int)d) +
                                    " in driver " + mappedName);
                            return null;
                            }
                        Value = convertFieldTypeToFormulaType(
                           newDriver.getFieldAbsolute(driverField, (int)d));
                        }
                    }
            break;
        // Reads one line from the socket into the given field of record 0 of the current driver
        // and returns the socket's last message.
        case 138: //socketReadline
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null && AspectDriver!=null) {
                   AspectDriver.putField(FieldID, 0, s.readLine());
                   Value = s.getLastMessage();
                   }
               }
           break;
        // Appends CR LF to the text before writing; the result is the socket's last message rather
        // than writeString's flag.
        case 139: //socketWriteLine
            if (vParm.size()>2) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String TheString = convertToString(Evaluated.get(vParm.get(1)));
               boolean Flush = convertToBoolean(Evaluated.get(vParm.get(2)));
               TheString += "\r\n";
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null) {
                   s.writeString(TheString, Flush);
                   Value = s.getLastMessage();
                   }
               }
           break;
        // With an argument the table showing that driver is used; otherwise the active scroll
        // window's table. The buffer is cleared, the table refreshed, and the call spins with
        // Thread.yield until refreshing ends. FALSE when no table is found.
        case 140: { //refreshDriver(mappedName)
            TScrollTable tbl = null;
            if (vParm.size()>0)
                tbl = getTableFromDriverID(convertToString(Evaluated.get(vParm.get(0))));
            else {
                TSelveLia p = MainWin.getActiveSelveLia();
                if (p!=null)
                   tbl = p.TablePanel.Table;
                }
            if (tbl!=null) {
                  //clear the buffer
                  tbl.AspectDriver.clearBuffer();
                  //refresh the page
                  tbl.refreshTable();
                  while(tbl.getIsRefreshing())
                      Thread.yield();
                  Value = Boolean.TRUE;
                  }
              else
                  Value = Boolean.FALSE;
            }
            break;
        // Finds the table as refreshDriver does, but clears the buffer and redraws without
        // waiting.
        case 141: { //redrawTable(mappedName)
            TScrollTable tbl = null;
            if (vParm.size()>0)
                tbl = getTableFromDriverID(convertToString(Evaluated.get(vParm.get(0))));
            else {
                TSelveLia p = MainWin.getActiveSelveLia();
                if (p!=null)
                tbl = p.TablePanel.Table;
                }
            if (tbl!=null) {
                  //clear the buffer
                  tbl.AspectDriver.clearBuffer();
                  //redraw the page
                  tbl.redrawTable();
                  Value = Boolean.TRUE;
                  }
              else
                  Value = Boolean.FALSE;
            }
            break;
        // When both the search and the replacement are one character the cheaper character
        // replacement is used; otherwise every substring occurrence is replaced. Fewer than three
        // arguments yield "".
        case 142: //replaceText(source, ReplaceWhat, ReplaceWith)
            if (vParm.size()>2) {
                String sText = convertToString(Evaluated.get(vParm.get(0)));
                String replaceWhat = convertToString(Evaluated.get(vParm.get(1)));
                String replaceWith = convertToString(Evaluated.get(vParm.get(2)));
                if (replaceWhat.length()==1 && replaceWith.length()==1)
                    Value = charutil.replaceChar(sText,
                       replaceWhat.charAt(0), replaceWith.charAt(0));
                else
                   Value = charutil.replaceAllSubstrings(
                      sText, replaceWhat, replaceWith);
                }
            else
                Value = "";
            break;
        // Both strings are upper-cased first, so startswith and endswith ignore case:
        // startswith("Hello","he") is TRUE.
        case 143: //startswith
            if (vParm.size()>1) {
                String source = convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
                String pattern = convertToString(Evaluated.get(vParm.get(1))).toUpperCase();
                Value = new Boolean(source.startsWith(pattern));
                }
            break;
        case 144: //endswith
             if (vParm.size()>1) {
                String source = convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
                String pattern = convertToString(Evaluated.get(vParm.get(1))).toUpperCase();
                Value = new Boolean(source.endsWith(pattern));
                }
            break;
         // Wraps text in a delimiter, a double quote by default. An opening bracket [, {, ( or <
         // gets its matching closer; any other character is used on both sides: enclose("x","[")
         // gives "[x]".
         case 145: //enclose(ParamToEnclose, enclosureChar)
            if (vParm.size()>0) {
                String sEnclose = convertToString(Evaluated.get(vParm.get(0)));
                char encloser = '\"';
                if (vParm.size()>1)
                    encloser = convertToString(Evaluated.get(vParm.get(1))).charAt(0);
                char closer = encloser;
                if (encloser=='[') closer = ']';
                if (encloser=='{') closer = '}';
                if (encloser=='(') closer = ')';
                if (encloser=='<') closer = '>';
                Value = encloser + sEnclose + closer;
                }
            break;
         // Zero-based start and exclusive end: substring("hello",1,3) gives "el". A start at or
         // past the end gives "". The end is clamped to the length.
         case 146: //substring(string, startPos, endPos)
            if (vParm.size()>1) {
                String sSource = convertToString(Evaluated.get(vParm.get(0)));
                double startPos = convertToNumber(Evaluated.get(vParm.get(1)));
                if (startPos>=sSource.length())
                    Value = "";
                else {
                    if (vParm.size()>2) {
                        double endPos = convertToNumber(Evaluated.get(vParm.get(2)));
                        if (endPos>sSource.length())
                            endPos = sSource.length();
                        try {
                           Value = sSource.substring(
                              (int)startPos, (int)endPos);
                           }
                        catch (Exception e) {
                            System.out.println("Error in substring() Len=" +
                                sSource.length() + " Start=" + startPos +
                                " End=" + endPos);
                            Value = null;
                            }
                        }
                    else
                       Value = sSource.substring((int)startPos);
                    }
                }
            break;
         // Returns the character at a zero-based position as a one-character string; out-of-range
         // positions leave null.
         case 147: //charAt(string,position)
            if (vParm.size()>1) {
                String sSource = convertToString(Evaluated.get(vParm.get(0)));
                double position = convertToNumber(Evaluated.get(vParm.get(1)));
                if (position >= 0 && position < sSource.length()) {
                    StringBuilder sbValue = new StringBuilder();
                    char c = sSource.charAt((int)position);
                    sbValue.append(c);
                    Value = sbValue.toString();
                    }
                }
            break;
         case 148: //chr (Byte)
            if (vParm.size()>0) {
                String sVal = convertToString(Evaluated.get(vParm.get(0)));
                // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "65" and
                // "0x41" both give "A"; text that is not a number throws NumberFormatException.
                // Only 0 to 255 produce a character.
                double d2 = (double)Integer.decode(sVal).intValue();
                if (d2>=0.0 && d2<=255.0) {
                    StringBuilder sbValue = new StringBuilder();
                    char c = (char)(int)d2;
                    sbValue.append(c);
                    Value = sbValue.toString();
                    }
                }
            break;
         // The delimiter argument defaults to a comma and only its first character is passed.
         case 149: //extractUrls(String,extensions,delimiter)
             if (vParm.size()>1) {
                 String strParam = convertToString(Evaluated.get(vParm.get(0)));
                 String extensions = convertToString(Evaluated.get(vParm.get(1)));
                 String delimiter = ",";
                 if (vParm.size()>2)
                     delimiter = convertToString(Evaluated.get(vParm.get(2)));

                 Value = netutil.extractUrls(strParam, extensions, delimiter.charAt(0));
                 }
             break;
        // Searches all records from StartRow on, ignoring the driver's filters, for the first that
        // passes the filter formula. The returned row comes back as a double. An unknown driver is
        // reported on standard output and leaves null.
        case 150: //driverFindRecordAbsolute(MappedName,StartRow,Filter)
             if (vParm.size()>2) {
                 String mappedName = convertToString(
                     Evaluated.get(vParm.get(0))).toUpperCase();
                 int fieldNum = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                 String fieldValue = convertToString(Evaluated.get(vParm.get(2)));
                 int maxFind = -1;
                 TAspectDriver newDriver = getScriptDriver(mappedName);
                 if (newDriver!=null) {
                     int row = newDriver.getMatchingRecordAbsolute(fieldValue, fieldNum);
                     Value = new Double(row);
                     }
                 else
                     System.out.println("driverFindRecordAbsolute could not find driver: " + mappedName);
                 }
            break;
        // Returns the named socket's last message without reading anything new.
        case 151: //socketReadAvailable
            if (vParm.size()>0) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                   Value = s.getLastMessage();
               }
           break;
        // Plain-TCP twin of sslServerSocketOpen: same arguments and default timeout of 0, a
        // listener built once and reused, accepted sockets handed to SocketQueue, and a timeout
        // returned as text.
        case 152: //ServerSocketOpen
            if (vParm.size()>2) {
                int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                String ScriptNameOrURL = convertToString(Evaluated.get(vParm.get(1)));
                String SocketName = convertToString(Evaluated.get(vParm.get(2)));
                int SocketTimeout = 0;
                if (vParm.size()>3)
                   SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                try {
                    if (serverSocket == null) {
                       serversocketfactory =
                           ServerSocketFactory.getDefault();
                       serverSocket =
                           serversocketfactory.createServerSocket(
                           PortNumber);
                       serverSocket.setSoTimeout(SocketTimeout);
                       }
                    Socket s = serverSocket.accept();
                    if (s!=null) {
                        if (!SocketQueue.isFunctioning())
                            restartSocketQueue();
                        SocketQueue.processSocketRequest(
                            s, ScriptNameOrURL, SocketName, this);
                        Value = "Ok";
                        }
                    else {
                        Value = "serverSocket returned null socket";
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, (String)Value);
                        }
                    }
                catch (SocketTimeoutException e) {
                    Value = e.toString();
                    }
                catch (Exception e) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                       Thread.currentThread(), e, 4,
                       "Error in ServerSocketOpen: " + e.toString());
                    Value = "Error starting socket server: " +
                        e.toString();
                    }
                }
            break;
        case 153: //extractPort
             if (vParm.size()>0) {
                 String sURL = convertToString(Evaluated.get(vParm.get(0)));
                 try {
                     URL url = new URL(dosutil.formatURL(sURL));
                     double port = (double)url.getPort();
                     Value = port;
                     }
                 catch (Exception e) {
                     Value = null;
                     }
                 }
            break;
         // Passes the source ID, or null when there is no argument, to TExecScript.terminateScript
         // and returns how many scripts it reports ended.
         case 154: { //terminateScript
                    int killed = 0;
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        killed = TExecScript.terminateScript(SourceID);
                        }
                    else
                        killed = TExecScript.terminateScript(null);
                    Value = new Double(killed);
            }
            break;
         // The word "this" stands for this script's own ScriptID. An optional second argument
         // narrows the count to scripts in that state. No argument passes null.
         case 155: { //countScripts
                    int terminated = 0;
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        if (SourceID.equalsIgnoreCase("this"))
                            SourceID  = ScriptID;
                        if (vParm.size() == 1)
                            terminated =
                               TExecScript.countScripts(SourceID);
                        else {
                            String State = convertToString(Evaluated.get(vParm.get(1)));
                            terminated =
                                TExecScript.countScripts(SourceID, State);
                            }
                        }
                    else
                        terminated = TExecScript.countScripts(null);
                    Value = new Double(terminated);
            }
            break;
         case 156: { //getRunningScripts
                    boolean ActiveOnly = false;
                    if (vParm.size()>0)
                        ActiveOnly = convertToBoolean(Evaluated.get(vParm.get(0)));
                    Value =
                        TExecScript.getRunningScripts(ActiveOnly);
            }
            break;
         // With a script ID: the call loops until it manages to suspend that script on behalf of
         // this instance, tries only while this instance is not itself suspended, yields, then
         // loops again to release it. Without an argument it simply returns scriptYield's flag.
         case 157: //yield
            if (vParm.size()>0) {
                String ScriptID = convertToString(Evaluated.get(vParm.get(0)));
                    while (true) {
                        int status = -1;
                        if (!TExecScript.isSuspended(ScriptInstance))
                            status = TExecScript.suspendScript(ScriptID, true, ScriptInstance);
                        Thread.yield();
                        if (status>=0)
                            break;
                        }
                    TExecScript.scriptYield(ScriptInstance);
                    while (true) {
                        int status = -1;
                        if (!TExecScript.isSuspended(ScriptInstance))
                            status = TExecScript.suspendScript(ScriptID, false, 0L);
                        Thread.yield();
                        if (status>=0)
                            break;
                        }
                }
            else
               Value = new Boolean(TExecScript.scriptYield(ScriptInstance));
            break;
         // Yes/no dialog. The type is matched ignoring case against error, information, warning
         // and question, otherwise -1, which JOptionPane defines as PLAIN_MESSAGE. The icon is
         // loaded only when a fourth argument is given.
         case 158: //msgDialog(Title,Prompt,MessageType,IconPath)
            if (vParm.size()>2) {
                String sTitle  = convertToString(Evaluated.get(vParm.get(0)));
                String sPrompt = convertToString(Evaluated.get(vParm.get(1)));
                String sIcon   = convertToString(Evaluated.get(vParm.get(2)));
                ImageIcon icon = null;
                if (vParm.size()>3) {
                    String iconPath  = convertToString(Evaluated.get(vParm.get(3)));
                    icon = imageutil.getIcon(this.getClass(), iconPath,
                        "icon");
                    }
                int type = -1;
                if (sIcon.equalsIgnoreCase("error"))
                    type = JOptionPane.ERROR_MESSAGE;
                else if (sIcon.equalsIgnoreCase("information"))
                    type = JOptionPane.INFORMATION_MESSAGE;
                else if (sIcon.equalsIgnoreCase("warning"))
                    type = JOptionPane.WARNING_MESSAGE;
                else if (sIcon.equalsIgnoreCase("question"))
                    type = JOptionPane.QUESTION_MESSAGE;
                int answer = -1;
                if (icon==null)
                    answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                        JOptionPane.YES_NO_OPTION, type);
                else
                    answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                        JOptionPane.YES_NO_OPTION, type, icon);
                // Only YES and NO map to text; closing the dialog leaves Value null.
                switch(answer) {
                    case JOptionPane.YES_OPTION:
                        Value = "yes";
                        break;
                    case JOptionPane.NO_OPTION:
                        Value = "no";
                        break;
                    }
                }
            break;
         // Yes/no/cancel dialog. Literal backslash sequences in the prompt become real line
         // breaks; "\r\n" is replaced before "\n" so it is not left with a stray "\r".
         case 159: //msgDialog(Title,Prompt,MessageType,IconPath)
                if (vParm.size()>2) {
                    String sTitle  = convertToString(Evaluated.get(vParm.get(0)));
                    String sPrompt = convertToString(Evaluated.get(vParm.get(1)));
                    String sIcon   = convertToString(Evaluated.get(vParm.get(2)));
                    sPrompt = charutil.replaceAllSubstrings(sPrompt,
                        "\\r\\n", "\r\n");
                    sPrompt = charutil.replaceAllSubstrings(sPrompt,
                        "\\n", "\r\n");
                    ImageIcon icon = null;
                    if (vParm.size()>3) {
                        String iconPath  = convertToString(Evaluated.get(vParm.get(3)));
                        icon = imageutil.getIcon(this.getClass(),
                            iconPath, "icon");
                        }
                    int type = -1;
                    if (sIcon.equalsIgnoreCase("error"))
                        type = JOptionPane.ERROR_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("information"))
                        type = JOptionPane.INFORMATION_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("warning"))
                        type = JOptionPane.WARNING_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("question"))
                        type = JOptionPane.QUESTION_MESSAGE;
                    int answer = -1;
                    if (icon==null)
                        answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                            JOptionPane.YES_NO_CANCEL_OPTION, type);
                    else
                        answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                            JOptionPane.YES_NO_CANCEL_OPTION, type, icon);
                    switch(answer) {
                        case JOptionPane.YES_OPTION:
                            Value = "yes";
                            break;
                        case JOptionPane.NO_OPTION:
                            Value = "no";
                            break;
                        case JOptionPane.CANCEL_OPTION:
                            Value = "cancel";
                            break;
                        }
                    }
            break;
         // Message box that always yields TRUE. An HTML prompt has its real CR and LF characters
         // removed; any other prompt gets its literal backslash sequences turned into line breaks.
         case 160: //alertDialog(Title,Prompt,MessageType,IconPath)
                if (vParm.size()>2) {
                    String sTitle  = convertToString(Evaluated.get(vParm.get(0)));
                    String sPrompt = convertToString(Evaluated.get(vParm.get(1)));
                    String sIcon   = convertToString(Evaluated.get(vParm.get(2)));
                    if (sPrompt.toUpperCase().startsWith("<HTML>")) {
                        sPrompt = charutil.removeChar(sPrompt, '\r');
                        sPrompt = charutil.removeChar(sPrompt, '\n');
                        }
                    else {
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\r\\n", "\r\n");
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\n", "\r\n");
                        }
                    ImageIcon icon = null;
                    if (vParm.size()>3) {
                        String iconPath  = convertToString(Evaluated.get(vParm.get(3)));
                        icon = imageutil.getIcon(this.getClass(),
                            iconPath, "icon");
                        }
                    int type = -1;
                    if (sIcon.equalsIgnoreCase("error"))
                        type = JOptionPane.ERROR_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("information"))
                        type = JOptionPane.INFORMATION_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("warning"))
                        type = JOptionPane.WARNING_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("question"))
                        type = JOptionPane.QUESTION_MESSAGE;
                    if (icon==null)
                        JOptionPane.showMessageDialog(MainWin, sPrompt, sTitle, type);
                    else
                        JOptionPane.showMessageDialog(MainWin, sPrompt, sTitle, type, icon);
                    Value = Boolean.TRUE;
                    }
            break;
         // Arguments: title, prompt, type, choices separated by '|', default choice and optional
         // icon path. The chosen item is returned, and cancelling gives "".
         case 161: //selectionDialog(Title,Prompt,MessageType,Choices,DefaultValue,IconPath)
                if (vParm.size()>2) {
                    String sTitle   = convertToString(Evaluated.get(vParm.get(0)));
                    String sPrompt  = convertToString(Evaluated.get(vParm.get(1)));
                    String sIcon    = convertToString(Evaluated.get(vParm.get(2)));
                    String sOptions = convertToString(Evaluated.get(vParm.get(3)));
                    String defItem  = convertToString(Evaluated.get(vParm.get(4)));
                    if (sPrompt.toUpperCase().startsWith("<HTML>")) {
                        sPrompt = charutil.removeChar(sPrompt, '\r');
                        sPrompt = charutil.removeChar(sPrompt, '\n');
                        }
                    else {
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\r\\n", "\r\n");
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\n", "\r\n");
                        }
                    ImageIcon icon = null;
                    if (vParm.size()>5) {
                        String iconPath  = convertToString(Evaluated.get(vParm.get(5)));
                        icon = imageutil.getIcon(this.getClass(),
                            iconPath, "icon");
                        }
                    int type = -1;
                    if (sIcon.equalsIgnoreCase("error"))
                        type = JOptionPane.ERROR_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("information"))
                        type = JOptionPane.INFORMATION_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("warning"))
                        type = JOptionPane.WARNING_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("question"))
                        type = JOptionPane.QUESTION_MESSAGE;
                    String[] ar = charutil.getSubStringArray(
                        sOptions,'|',true);
                    String ans = (String)JOptionPane.showInputDialog(
                        MainWin,sPrompt,
                        sTitle,type,icon,ar,defItem);
                    if (ans==null) ans = "";
                    Value = ans;
                    }
            break;
         // Spins until suspendScript succeeds for the given source, or for all sources with no
         // argument, trying only while this instance is not suspended, then yields TRUE.
         case 162: //suspendScripts
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        while (true) {
                            int status = -1;
                            if (!TExecScript.isSuspended(ScriptInstance))
                                status = TExecScript.suspendScript(SourceID, true, ScriptInstance);
                            Thread.yield();
                            if (status >= 0)
                                break;
                            }
                        }
                    else {
                        while (true) {
                            int status = -1;
                            if (!TExecScript.isSuspended(ScriptInstance))
                                status = TExecScript.suspendScript(null, true, ScriptInstance);
                            Thread.yield();
                            if (status >= 0)
                                break;
                            }
                        }
                    Value = Boolean.TRUE;
            break;
         // Same spin as suspendScripts but with the suspend flag false and instance 0, releasing
         // the scripts; yields TRUE.
         case 163: //unsuspend scripts
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        while (true) {
                          int status = -1;
                          if (!TExecScript.isSuspended(ScriptInstance))
                              status = TExecScript.suspendScript(SourceID, false, 0L);
                          Thread.yield();
                          if (status >= 0)
                              break;
                          }
                        }
                    else {
                        while (true) {
                            int status = -1;
                            if (!TExecScript.isSuspended(ScriptInstance))
                                status = TExecScript.suspendScript(null, false, 0L);
                            Thread.yield();
                            if (status >= 0)
                                break;
                            }
                        }
                    Value = Boolean.TRUE;
            break;
        // Reports whether TExecScript treats this evaluator's own ScriptID as terminated.
        case 164: //isTerminated()
                Value = new Boolean(TExecScript.isTerminated(ScriptID));
           break;
        // Inserts the first character of the padding text at the front until the length reaches
        // size: padLeft("7",3,"0") gives "007". Longer text is unchanged, and an empty padding
        // text leaves null.
        case 165: //padLeft(string,size,character)
            if (vParm.size()>2) {
                String sText = convertToString(Evaluated.get(vParm.get(0)));
                int size = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String paddingChar = convertToString(Evaluated.get(vParm.get(2)));
                if (paddingChar.length()>0) {
                    char padding = (char)paddingChar.charAt(0);
                    StringBuilder sbText = new StringBuilder(sText);
                    while (sbText.length() < size) sbText.insert(0, paddingChar.charAt(0));
                    Value = sbText.toString();
                    }
                }
            break;
        // Appends the padding character until the length reaches size: padRight("ab",4,"*") gives
        // "ab**".
        case 166: //padRight(string,size,character)
            if (vParm.size()>2) {
                String sText = convertToString(Evaluated.get(vParm.get(0)));
                int size = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String paddingChar = convertToString(Evaluated.get(vParm.get(2)));
                if (paddingChar.length()>0) {
                    char padding = (char)paddingChar.charAt(0);
                    StringBuilder sbText = new StringBuilder(sText);
                    while (sbText.length() < size) sbText.append(padding);
                    Value = sbText.toString();
                    }
                }
            break;
        // The record number is an index into the filtered list and must be below getRecordCount();
        // out of range yields FALSE, and an unknown driver leaves null.
        case 167: //Delete Record
            if (vParm.size()>1) {
               String DriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               d = convertToNumber(Evaluated.get(vParm.get(1)));//index in filter list
               TAspectDriver Driver = getScriptDriver(DriverID);
               if (Driver != null) { //Driver is open
                  if (d < 0 || d >= Driver.getRecordCount())
                     Value = Boolean.FALSE;
                  else {
                     Driver.deleteRecord((int)d);
                     Value = Boolean.TRUE;
                     }
                  }
               }
            break;
        // Same as deleting a record, but the number is an absolute record checked against
        // getAbsoluteRecordCount().
        case 168: //Delete Absolute Record
            if (vParm.size()>1) {
               String DriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               d = convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(DriverID);
               if (Driver != null) { //Driver is open
                  if (d < 0 || d >= Driver.getAbsoluteRecordCount())
                     Value = Boolean.FALSE;
                  else {
                     Driver.deleteRecordAbsolute((int)d);
                     Value = Boolean.TRUE;
                     }
                  }
               }
            break;
        // Undo recording is switched off before the bulk delete. The number of records deleted is
        // returned, and any table showing the driver has its buffer cleared and is refreshed.
        case 169: //Clear Driver
            if (vParm.size()>0) {
               String DriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               TAspectDriver Driver = getScriptDriver(DriverID);
               if (Driver != null) { //Driver is open
                    Driver.setUndoRecording(false);
                    int Recs = Driver.deleteActiveRecords();
                    Value = new Double(Recs);
                    TScrollTable Table =
                        getTableFromDriverID(
                           Driver.AppDriverObj.DriverID.toString());
                    if (Table!=null) {
                        Table.AspectDriver.clearBuffer();
                        Table.refreshTable();
                        }
                    }
               }
            break;
        // This form yields TRUE without any other effect; index 198 performs the actual
        // TExecScript.setInitialized call.
        case 170: //setInitialized
            Value = Boolean.TRUE;
            break;
        case 171: //ScriptInstance
            Value = new Double(ScriptInstance);
            break;
        // Applies a new timeout to the named socket and returns setTimeout's flag; an unknown
        // socket yields FALSE.
        case 172: //socketTimeout
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               int Timeout = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                    Value = new Boolean(s.setTimeout(Timeout));
               else
                    Value = Boolean.FALSE;
               }
           break;
        // Table chosen as in refreshDriver; rebuilds its filter and subtotal trees.
        case 173: { //refreshFilters(mappedName)
            TScrollTable tbl = null;
            if (vParm.size()>0)
                tbl = getTableFromDriverID(convertToString(Evaluated.get(vParm.get(0))));
            else {
                TSelveLia p = MainWin.getActiveSelveLia();
                if (p!=null)
                    tbl = p.TablePanel.Table;
                }
            if (tbl!=null) {
                  tbl.refreshFilterTree();
                  tbl.refreshSubtotalTree();
                  Value = Boolean.TRUE;
                  }
              else
                  Value = Boolean.FALSE;
            }
            break;
        case 174: //driverGetFilter(MappedName)
                if (vParm.size()>0) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null)
                        Value = newDriver.getActiveFilter();
                    }
            break;
        // The dialog ID is upper-cased before TMainWin.executeDialog runs it, and its result is
        // returned.
        case 175: //executeDialog(DialogID)
            if (vParm.size()>0) {
                String DialogID = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                Value = TMainWin.executeDialog(DialogID);
                }
            break;
        // An omitted driver ID is passed as "". A selected row can be turned into an absolute disk
        // index with the second argument; -1.0 means no table, and a missing selection passes
        // through without conversion.
        case 176: { //getSelectedRow(MappedName)
            String AppDriverID = "";
            boolean AbsoluteValue = false;
            if (vParm.size()>0) {
               AppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                  AbsoluteValue = convertToBoolean(Evaluated.get(vParm.get(1)));
                  }
               }
            TScrollTable tbl = getTableFromDriverID(AppDriverID);
            if (tbl!=null) {
                int row = tbl.getSelectedRow();
                if (row>=0 && AbsoluteValue)
                    row = tbl.AspectDriver.getAbsoluteDiskIndex(row);
                Value = new Double(row);
                }
              else
                  Value = new Double(-1);
            }
            break;
        // Returns the selected rows as a comma-separated string, optionally converted to absolute
        // disk indexes, reusing sAppDriverID to build it. No selection gives "", and no table
        // gives "-1".
        case 177: { //driverGetSelectedRows
            String sAppDriverID="";
            boolean AbsoluteValue = false;
            if (vParm.size()>0) {
               sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                  AbsoluteValue = convertToBoolean(Evaluated.get(vParm.get(1)));
                  }
               }
            TScrollTable tbl = getTableFromDriverID(sAppDriverID);
            if (tbl!=null) {
                int rows[] = tbl.getSelectedRows();
                sAppDriverID = "";
                for (int x=0; x<rows.length; x++) {
                    int row = rows[x];
                    if (AbsoluteValue)
                        row = tbl.AspectDriver.getAbsoluteDiskIndex(row);
                    sAppDriverID += Integer.toString(row);
                    if (x<rows.length-1)
                        sAppDriverID += ",";
                    }
                Value = sAppDriverID;
                }
              else
                  Value = "-1";
            }
            break;
        // Returns the selected column index, or -1.0 when no table is found.
        case 178: { //getSelectedColumn(MappedName)
            String sAppDriverID = "";
            if (vParm.size()>0)
               sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
            TScrollTable tbl = getTableFromDriverID(sAppDriverID);
            if (tbl!=null)
                Value = new Double(tbl.getSelectedColumn());
            else
                Value = new Double(-1);
            }
            break;
        // Selected columns joined with commas; both an empty selection and a missing table give
        // "-1".
        case 179: { //getSelectedColumns(MappedName)
            String sAppDriverID = "";
            if (vParm.size()>0)
               sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
            TScrollTable tbl = getTableFromDriverID(sAppDriverID);
            if (tbl!=null) {
                int columns[] = tbl.getSelectedColumns();
                if (columns.length>0) {
                    sAppDriverID = "";
                    for (int x=0; x<columns.length; x++) {
                        sAppDriverID += Integer.toString(columns[x]);
                        if (x<columns.length-1)
                            sAppDriverID += ",";
                        }
                    }
                else
                    sAppDriverID = "-1";
                Value = sAppDriverID;
                }
            else
                Value = "-1";
            }
            break;
        // Selects one row in the table and redraws; the row counts in the filtered list unless the
        // third argument is false. FALSE when the table is not found.
        case 180: //setSelectedRows
            if (vParm.size()>1) {
               String sAppDriverID="";
               if (vParm.size()>0)
                  sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               TScrollTable tbl = getTableFromDriverID(sAppDriverID);
               if (tbl!=null) {
                    int row = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                    boolean useFilterRow = true;
                    if (vParm.size()>2)
                        useFilterRow = convertToBoolean(Evaluated.get(vParm.get(2)));
                    tbl.setSelectedRow(row, useFilterRow);
                    tbl.redrawTable();
                    Value = Boolean.TRUE;
                    }
                else
                    Value = Boolean.FALSE;
              }
            break;
        // Column counterpart of setSelectedRows, with the same filtered-column default and a
        // redraw afterwards.
        case 181: //setSelectedColumn
            if (vParm.size()>1) {
               String sAppDriverID="";
               if (vParm.size()>0)
                  sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               TScrollTable tbl = getTableFromDriverID(sAppDriverID);
               if (tbl!=null) {
                    int col = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                    boolean useFilterColumn = true;
                    if (vParm.size()>2)
                        useFilterColumn = convertToBoolean(Evaluated.get(vParm.get(2)));
                    tbl.setSelectedColumn(col, useFilterColumn);
                    tbl.redrawTable();
                    Value = Boolean.TRUE;
                    }
                else
                    Value = Boolean.FALSE;
              }
            break;
        // Reads the driver's virtual index field at the absolute record and returns it as a
        // double. A driver without that field is logged and leaves null.
        case 182: //driverGetVirtualIndex(driverID,recordNo)
            if (vParm.size()>1) {
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) { //Driver is open
                    TDriverStructRecord virtualField =
                            Driver.getVirtualIndexField();
                    if (virtualField==null)
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4,
                            "A virtual index field is not defined for this driver.");
                    else {
                        Object vIndex = Driver.getFieldAbsolute(virtualField, recordNo);
                        Value = new Double(((Integer)vIndex).intValue());
                        }
                    }
                }
            break;
        // Writes the given virtual index into the field at the absolute record. FALSE until the
        // driver and field are both found.
        case 183: //driverSetVirtualIndex(driverID,recordNo, value)
            if (vParm.size()>2) {
               Value = Boolean.FALSE;
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               int vIndex = (int)convertToNumber(Evaluated.get(vParm.get(2)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) { //Driver is open
                    TDriverStructRecord virtualField =
                            Driver.getVirtualIndexField();
                    if (virtualField != null) {
                        Driver.putFieldAbsolute(virtualField, recordNo,
                            new Integer((int)vIndex));
                        Value = Boolean.TRUE;
                    }
                }
            }
            break;
        case 184: //driverCreateVirtualIndex(driverID,recordNo)
            if (vParm.size()>1) {
               Value = Boolean.FALSE;
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) { //Driver is open
                    Driver.createUnusedVirtualIndex(recordNo);
                    Value = Boolean.TRUE;
                    }
                }
            break;
        // Returns the filtered position for the record number, or -1.0 when the driver is unknown.
        case 185: //driverGetFilteredIndex(driverID,recordNo)
            if (vParm.size()>1) {
               Value = new Double(-1);
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) //Driver is open
                    Value = new Double(Driver.getFilteredIndex(recordNo));
                }
            break;
        // An empty driver ID means the current driver, falling back to F's driver; the result is
        // its absolute disk index, or -1.0 when no driver is found.
        case 186: //driverGetDiskRecord(driverID,recordNo)
            if (vParm.size()>1) {
               Value = new Double(-1);
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver;
               if (driverID.length()==0) {
                   Driver = AspectDriver;
                   if (Driver==null && F!=null)
                        Driver = F.getAspectDriver();
                   }
               else
                   Driver = getScriptDriver(driverID);
               if (Driver!=null)
                   Value = new Double(Driver.getAbsoluteDiskIndex(recordNo));
               }
            break;
        case 187: //driverGetNextVirtualIndex(driverID)
            if (vParm.size()>0) {
               Value = new Double(-1);
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) //Driver is open
                   Value = new Double(Driver.getNextVirtualIndex());
                }
            break;
        // Sends the text to the application console with a newline and to standard output; TRUE is
        // returned even without an argument.
        case 188: //writeConsole(text)
            if (vParm.size()>0) {
                String SrcValue5 = convertToString(Evaluated.get(vParm.get(0)));
                MainWin.appendToConsole(SrcValue5 + "\n");
                System.out.println(SrcValue5);
                }
            Value = Boolean.TRUE;
            break;
         // Control ID 17 is handled apart: a TDriverStruct is built for the driver ID in the
         // second argument and its record size returned. Every other ID goes to
         // TAbstractDriver.getFieldSize.
         case 189: //fieldSize
            if (vParm.size()>0) {
                int controlID = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                if (controlID==17) {
                    if (vParm.size()>1) {
                        String driverID =
                            convertToString(Evaluated.get(vParm.get(1)));
                        TDriverStruct struct =
                            new TDriverStruct(Application, driverID);
                        Value = new Double(struct.getRecordSize());
                        }
                     }
                  else
                     Value = new Double(TAbstractDriver.getFieldSize(controlID));
                }
           break;
       // Returns the UTF-16 code of the first character, e.g. "A" gives 65.0; empty text gives
       // -1.0.
       case 190: //ascii
           if (vParm.size()>0) {
                String strValue = convertToString(Evaluated.get(vParm.get(0)));
               if (strValue.length()>0) {
                   Value = new Double ((double)((int)strValue.charAt(0)));
                   }
                else
                   Value = new Double (-1);
                }
           break;
       // Arguments: path, direction, subfolder flag, optional separator. dosutil.listFiles output
       // has '|' replaced by the first character of the fourth argument.
       case 192: //listfiles
             if (vParm.size()>1) {
                 strField = convertToString(Evaluated.get(vParm.get(0)));
                 int direction = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                 boolean subFolders = convertToBoolean(Evaluated.get(vParm.get(2)));
              String sList = dosutil.listFiles(strField, direction, subFolders, false);
              if (vParm.size()>3) {
                  sList = charutil.replaceChar(sList, '|',
                     convertToString(Evaluated.get(vParm.get(3))).charAt(0));
                  }
               Value = sList;
                }
             break;
       // FALSE unless File.isDirectory confirms the path; any exception keeps FALSE.
       case 193: //isDirectory
            if (vParm.size()>0) {
                String SourceFile = convertToString(Evaluated.get(vParm.get(0)));
                Value = Boolean.FALSE;
                try {
                   File dir = new File(SourceFile);
                   if (dir.isDirectory())
                        Value = Boolean.TRUE;
                   }
                catch (Exception e) {/*ignore - value is false*/}
                }
            break;
       case 194: //fileExists
            if (vParm.size()>0) {
                String SourceFile = convertToString(Evaluated.get(vParm.get(0)));
                boolean Exists = dosutil.fileExists(SourceFile);
                Value = new Boolean(Exists);
                }
            break;
       // Arguments: source, destination, mode (0 by default), active-only flag, field-value
       // template, file-name template, MIME type. Omitted templates and MIME type pass as null.
       case 195: //copyFile
                 if (vParm.size()>1) {
                     String SrcFile = convertToString(Evaluated.get(vParm.get(0))); //SrcFilePath
                     String DestFile = convertToString(Evaluated.get(vParm.get(1))); //DestFilePath
                     d = 0.0d;
                     if (vParm.size()>2)
                         d = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                     boolean ActiveOnly = false;
                     if (vParm.size()>3)
                         ActiveOnly = convertToBoolean(Evaluated.get(vParm.get(3)));
                     String FieldValueTemplate = null;
                     if (vParm.size()>4)
                         FieldValueTemplate = convertToString(Evaluated.get(vParm.get(4)));
                     String FilenameTemplate = null;
                     if (vParm.size()>5)
                         FilenameTemplate = convertToString(Evaluated.get(vParm.get(5)));
                     String MimeType = null;
                     if (vParm.size()>6)
                         MimeType = convertToString(Evaluated.get(vParm.get(6)));
                     Value = dosutil.copyFile(SrcFile,DestFile,(int)d,ActiveOnly,
                                FieldValueTemplate,FilenameTemplate,MimeType);
                     }
                 break;
       // A path list containing commas is split on commas first; otherwise on '|'; a single path
       // becomes a one-element array.
       case 196: //addFileToArchive
                  if (vParm.size()>2) {
                      String sArchive = convertToString(Evaluated.get(vParm.get(0)));
                      String sFilePaths = convertToString(Evaluated.get(vParm.get(1)));
                      boolean blnRecurse = convertToBoolean(Evaluated.get(vParm.get(2)));
                      String baseFilePath = "";
                      if (vParm.size()>3)
                         baseFilePath = convertToString(Evaluated.get(vParm.get(3)));
                      String[] ars;
                      if (sFilePaths.indexOf(",")>=0)
                          ars = charutil.getSubStringArray(sFilePaths,',',true);
                      else if (sFilePaths.indexOf("|")>=0)
                          ars = charutil.getSubStringArray(sFilePaths,'|',true);
                      else {
                          ars = new String[1];
                          ars[0] = sFilePaths;
                          }
                      Value = ziputil.addFileToZip(sArchive, ars,blnRecurse,
                         baseFilePath);
                      }
                  break;
        // Arguments: archive, folder, include-subfolders, overwrite-all, optional base path and
        // inclusion spec, both empty by default.
        case 197: //addFolderToArchive
                 if (vParm.size()>3) {
                     String sArchive = convertToString(Evaluated.get(vParm.get(0)));
                     String sFilePath = convertToString(Evaluated.get(vParm.get(1)));
                     boolean includeSubfolders = convertToBoolean(Evaluated.get(vParm.get(2)));
                     boolean overWriteAll = convertToBoolean(Evaluated.get(vParm.get(3)));
                     String baseFilePath = "";
                     if (vParm.size()>4)
                         baseFilePath = convertToString(Evaluated.get(vParm.get(4)));
                     String inclusionSpec = "";
                     if (vParm.size()>5)
                         inclusionSpec = convertToString(Evaluated.get(vParm.get(5)));
                      Value = ziputil.addFilesToArchive(
                         sArchive, sFilePath, includeSubfolders,
                         overWriteAll, baseFilePath, inclusionSpec);
                      }
                 break;
        // Marks this script instance initialized in TExecScript and returns the flag that call
        // reports.
        case 198: //setInitialized
             boolean wasInitialized = TExecScript
                .setInitialized(ScriptInstance);
             Value = new Boolean(wasInitialized);
             break;
        // Sleeps through TExecScript.scriptSleep for this instance, with milliseconds truncated to
        // int, rather than Thread.sleep.
        case 199: //sleep(millis)
             if (vParm.size()>0) {
                int millis = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                TExecScript.scriptSleep(ScriptInstance, millis);
                Value = Boolean.TRUE;
             }
            break;
        // '|' in the pattern becomes ',', so a grouping comma can be written without clashing with
        // the argument separator. In a comma-grouping locale formatNumber(1234.5,"#|##0.00") gives
        // "1,234.50". The pattern is applied only when the default NumberFormat is a
        // DecimalFormat.
        case 200: //formatNumber(number, pattern)
            if (vParm.size()>1) {
                double number = convertToNumber(Evaluated.get(vParm.get(0)));
                String format = charutil.replaceChar(
                    convertToString(Evaluated.get(vParm.get(1))), '|', ',');
                NumberFormat nf = NumberFormat.getInstance();
                if (nf instanceof DecimalFormat)
                   ((DecimalFormat)nf).applyPattern(format);
                Value = nf.format(number);
                }
            else
                System.out.println("****************** Missing param in formatNumber");
            break;
        // Indexes with no case, such as 191, fall through and return null.
        default:
            break;
        }  //end switch

    return Value;
    }

/*
 * Functions 201 to 532: the functions that the program's own code writes into formula text
 * (script results, package, task scheduler, collection, widget and instance-check requests) and
 * the two that evaluateFunction hands their arguments unevaluated (364 and 465). Arguments are
 * read as in applyFunctionSub1; an unknown index or too few arguments leave null.
 */
//Apply a function to its parameters =============================================
public Object applyFunctionSub2(Hashtable Evaluated, int FuncIndex, ArrayList vParm,
                          int RecordNo, int DriverFieldOffset, StringBuilder FormulaExpr,
                          TDriverStructRecord Field) {

    Object Value = null;
    GregorianCalendar cal;

    switch (FuncIndex) {
       // A script's return(value) line runs as scriptSetResult(value) followed by exit. The value
       // is kept by the running TExecScript of this evaluator, where execScript, script drivers
       // and the task scheduler read it back, and is also the function's result.
       case 201: //scriptSetResult(value)
           if (vParm.size()>0) {
               Value = Evaluated.get(vParm.get(0));
               TExecScript.setScriptResult(ScriptInstance, Value);
               }
           break;
       // TRUE when a package of that ID, compared ignoring case, has been loaded.
       case 202: //isPackageLoaded(PackageID)
           if (vParm.size()>0) {
               String sPackageID = convertToString(Evaluated.get(vParm.get(0)));
               Value = Boolean.FALSE;
               ArrayList arPackages = MainWin.getPackageIDs();
               for (int i=0; i<arPackages.size(); i++)
                   if (((String)arPackages.get(i)).equalsIgnoreCase(sPackageID))
                       Value = Boolean.TRUE;
               }
           break;
       // Asks the task scheduler of that driver to reload its tasks after the driver changed; where
       // no scheduler has that name the main one reloads. FALSE when neither is running.
       case 203: //updateTaskScheduler(DriverID)
           if (vParm.size()>0) {
               TTaskScheduler ts = getTaskScheduler(convertToString(Evaluated.get(vParm.get(0))));
               if (ts != null)
                   ts.loadTasks();
               else
                   MainWin.updateTaskScheduler();
               Value = new Boolean(ts != null || TMainWin.TaskScheduler != null);
               }
           break;
       // Joins the keys of a collection, or its values when the sixth argument does not start
       // with "key", with the delimiter (comma by default), sorted when the second argument is
       // true. Driver parameters and criteria are passed on as lookup passes them.
       case 204: //getCollection(CollectionID,Sort,DriverParams,Criteria,Delimiter,Keys)
           if (vParm.size()>0) {
               String sCollectionID = convertToString(Evaluated.get(vParm.get(0)));
               boolean bSort = vParm.size()>1 && convertToBoolean(Evaluated.get(vParm.get(1)));
               String sDriverParams = vParm.size()>2 ? convertToString(Evaluated.get(vParm.get(2))) : "";
               String sCriteria = vParm.size()>3 ? convertToString(Evaluated.get(vParm.get(3))) : "";
               String sDelim = vParm.size()>4 ? convertToString(Evaluated.get(vParm.get(4))) : ",";
               boolean bKeys = vParm.size()<6
                   || convertToString(Evaluated.get(vParm.get(5))).toUpperCase().startsWith("KEY");
               TComboBoxColl c = Application.AppCollections.getCollection(sCollectionID,
                   sCriteria.length()>0 ? new StringBuilder(sCriteria) : null, null, false, sDriverParams, "");
               if (c != null) {
                   ArrayList arItems = bKeys ? c.getKeys() : c.getValues();
                   if (bSort)
                       java.util.Collections.sort(arItems);
                   StringBuilder sb = new StringBuilder();
                   for (int i=0; i<arItems.size(); i++) {
                       if (i>0)
                           sb.append(sDelim);
                       sb.append(arItems.get(i));
                       }
                   Value = sb.toString();
                   }
               }
           break;
       // Sets Name=Value inside a delimited list of name=value pairs ('&' by default), adding the
       // pair when the name is absent: setElementValue("A=1;PWD=x","PWD","*",";") gives
       // "A=1;PWD=*".
       case 205: //setElementValue(List,Name,Value,Delimiter)
           if (vParm.size()>2) {
               String sDelim = vParm.size()>3 ? convertToString(Evaluated.get(vParm.get(3))) : "&";
               Value = charutil.setElementValue(convertToString(Evaluated.get(vParm.get(0))),
                   convertToString(Evaluated.get(vParm.get(1))), convertToString(Evaluated.get(vParm.get(2))),
                   sDelim.length()>0 ? sDelim.charAt(0) : '&');
               }
           break;
       // The whole content of a local file or of an http, https or ftp URL as text.
       case 206: //fileGetContent(Filespec)
           if (vParm.size()>0)
               Value = TAsciiInput.getEntireFile(convertToString(Evaluated.get(vParm.get(0))));
           break;
       // The content of a widget through the cache. The argument holds DocumentID=..&Widget=..
       // and further parameters; a Source=<hash ID> parameter asks that agent instead of this
       // one. gw() builds the same request from separate arguments.
       case 207: //getWidget(Params)
           if (vParm.size()>0) {
               String sParams = convertToString(Evaluated.get(vParm.get(0)));
               String sSource = charutil.getParamValue(sParams, "Source", '&').trim();
               if (sSource.length()==0)
                   sSource = Application.getAspectHashID();
               Value = getCache().getCachedContent(0, sSource, sParams, false, "", "");
               }
           break;
       // Answers another instance on this machine: the port of this instance's instance check
       // when its main task scheduler is enabled and, where the asker names its home directory,
       // runs the tasks of that home; -1 otherwise.
       case 208: //isTaskSchedulerEnabled(HomeDir)
           Value = Integer.toString(vParm.size()>0 && !convertToString(Evaluated.get(vParm.get(0))).equals(Application.getHomeDir())
               ? -1 : MainWin.isTaskSchedulerEnabled());
           break;
       // Sent by a second instance that is not allowed to run: shows this instance's main
       // window.
       case 209: //setVisible()
           MainWin.setState(java.awt.Frame.NORMAL);
           MainWin.setVisible(true);
           MainWin.toFront();
           Value = Boolean.TRUE;
           break;
       // A script line profile(flag) switches on command profiling for its script when the flag
       // is true; the line itself yields the flag. profile(true) also starts the function
       // profiler; profile(false) writes its statistics (driver Aspect_Function_Profiler) and
       // stops it.
       case 210: //profile(Enabled)
           Value = new Boolean(vParm.size()>0 && convertToBoolean(Evaluated.get(vParm.get(0))));
           if (!((Boolean)Value) && FunctionProfiler != null)
               FunctionProfiler.writeProfilerStats();
           enableProfiler((Boolean)Value);
           break;
       // Whole days from 1 January 1970 to the local calendar date: dateNumber of 2 January 1970
       // at any hour gives 1.0.
       case 211: //dateNumber(Date)
           if (vParm.size()>0) {
               cal = new GregorianCalendar();
               cal.setTime(convertToDate(Evaluated.get(vParm.get(0))));
               Value = new Double(Math.floor((cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET)
                   + cal.get(Calendar.DST_OFFSET)) / 86400000.0));
               }
           break;
       // Opens the driver in a table window showing the display named, as a window action does.
       case 494: //openWindow(DriverID,DisplayName)
           if (vParm.size()>0) {
               final TAspectDriver newDriver = new TAspectDriver(convertToString(Evaluated.get(vParm.get(0))), 1, true, false, "");
               Value = Boolean.valueOf(newDriver.isValid());
               if (newDriver.isValid()) {
                   if (vParm.size()>1)
                       newDriver.loadDisplay(convertToString(Evaluated.get(vParm.get(1))));
                   newDriver.initCollections();
                   newDriver.createUndoManager();
                   javax.swing.SwingUtilities.invokeLater(() -> MainWin.showSelveLia(newDriver));
                   }
               }
           break;
       // An html select list of a collection's entries with Selected marked. evaluateFunction
       // leaves the field ID (second argument) unevaluated, so a field name is not replaced by
       // the field's value.
       case 364: //htmlSelect(CollectionID,FieldID,Selected,HtmlParams)
           if (vParm.size()>1) {
               TComboBoxColl c = Application.AppCollections.getCollection(
                   convertToString(Evaluated.get(vParm.get(0))));
               Value = "<select " + (vParm.size()>3 ? convertToString(Evaluated.get(vParm.get(3))) : "")
                   + " ID=\"" + charutil.removeQuotes(convertToString(Evaluated.get(vParm.get(1)))) + "\">"
                   + c.toHtmlSelect(vParm.size()>2 ? convertToString(Evaluated.get(vParm.get(2))) : "")
                   + "</select>";
               }
           break;
       // evaluateFunction hands this function its argument unevaluated: the text as written is
       // returned enclosed in double quotes, quote(abc) and quote("abc") both giving "abc".
       case 465: //quote(Text)
           if (vParm.size()>0)
               Value = "\"" + charutil.removeQuotes(convertToString(Evaluated.get(vParm.get(0)))) + "\"";
           break;
       default:
           break;
       }  //end switch

    return Value;
    }


		

		private class TExecAgentThread extends Thread 
		{
			private String Cmd = "";
			private Object result;
			public TExecAgentThread(String cmd) 
			{
				super("TExecAgentThread");
				Cmd = cmd;
			}

			public void run() 
			{
				result = new TFormulaEvaluator().getFormulaValue(Cmd);
			}
			
			public Object getResult()
			{
				if (result instanceof String)
					return ((String)result).trim();
				return result;
			}

		}
		
		
	    public Object applyFunctionSub3(Hashtable VarTable, int FunctionID, ArrayList arParams, int index, int substringIndex, StringBuilder Formula, TDriverStructRecord DriverStructRecord)
	    {
	        Object ReturnValue = null;

	        int ParamCount = arParams.size();
	  
	      switch (FunctionID)
	      {
	      
			//ftpgetFileNames
			case 533:
			{
				ReturnValue = null;
				if (ParamCount > 4)
				{
					String Session = convertToString(VarTable.get(arParams.get(0)));
					String Delim = convertToString(VarTable.get(arParams.get(1)));
					String Dir = convertToString(VarTable.get(arParams.get(2)));
					String Pattern = convertToString(VarTable.get(arParams.get(3)));
					boolean IncludeHidden = convertToBoolean(VarTable.get(arParams.get(4)));
					ReturnValue = TFtpClient.getFileNames(Session, Dir, Pattern, IncludeHidden, Delim);
				}
				break;
			}
	      	

			//ftpconnect(<Session>,<Server>,<Username>,<Password>,<Passive>,<Timeout>)
	        case 534:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0))).toUpperCase();
		            String Server = convertToString(VarTable.get(arParams.get(1)));
		            String Username = convertToString(VarTable.get(arParams.get(2)));
		            String Password = convertToString(VarTable.get(arParams.get(3)));
		            boolean Passive = true;
		            if (ParamCount > 4)
		            	Passive = convertToBoolean(VarTable.get(arParams.get(4)));
		            int Timeout = -1;
		            if (ParamCount > 5)
		            	Timeout = (int)convertToNumber(VarTable.get(arParams.get(5)));

		            
		            if (getFtpClient(Session) != null)
		            {
	            		ReturnValue = "Error: Ftp client is already open: " + Session;
		            	break;
		            }
		            
		            TFtpClient ftpClient = new TFtpClient(Server, Username, Password, Passive, 0);
		            if (ftpClient.isConnected())
		            {
		            	if (Timeout > 0)
		            		ftpClient.setDataTimeout(Timeout);
		            	if (hashFtpClient == null)
		            		hashFtpClient = new Hashtable();
		            	hashFtpClient.put(Session, ftpClient);		            	
		            	ReturnValue = "Ok";
		            }
		            else
		            {
		            	ftpClient.dispose();
	            		ReturnValue = "Error: Could not open ftp connection to " + Server;
		            }
	            }
	            break;
	        }

			//ftpdisconnect(<Session>)
	        case 535:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpDisconnect cannot find ftp client: " + Session;
		            	break;
		            }
		            hashFtpClient.values().remove(ftpClient);
		            ftpClient.dispose();
	            }
	            break;
	        }

			//ftpChangeDir(<Session>,<Dirname>)
	        case 536:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String Directory = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpChangeDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	if (Directory.equalsIgnoreCase(".."))
		            		ReturnValue = ftpClient.changeToParentDirectory() ? "Ok" : "Error";
		            	else
		            		ReturnValue = ftpClient.changeWorkingDirectory(Directory) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpListFiles(<Session>)
	        case 537:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpListFiles cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	FTPFile[] ftpFiles = ftpClient.listFiles();
		            	StringBuilder strDirList = new StringBuilder();
		            	for (int i = 0; i < ftpFiles.length; i++)
		            	{
		            		if (ftpFiles[i].isFile())
		            		{
		            			if (strDirList.length() > 0)
		            				strDirList.append("\n");
		            			strDirList.append(ftpFiles[i].getName() +
		            				"\t" + ftpFiles[i].getSize() +
		            				"\t" + ftpFiles[i].getTimestamp().getTime().getTime());
		            		}
		            	}
	            		ReturnValue = strDirList.toString();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpStoreFile(<Session>,<Source file>,<Remote file>)
	        case 538:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFile = convertToString(VarTable.get(arParams.get(1)));
		            String RemoteFile = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpStoreFile cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.uploadFile(SourceFile, RemoteFile) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpRetrieveFile(<Session>,<Source file>,<Remote file>)
	        case 539:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFile = convertToString(VarTable.get(arParams.get(1)));
		            String RemoteFile = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpRetrieveFile cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	TFile f = new TFile(SourceFile);
		            	f.validatePathToFile(true);
		            	ReturnValue = ftpClient.downloadFile(RemoteFile, SourceFile) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpDeleteFile(<Session>,<File>)
	        case 540:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFile = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpDeleteFile cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.deleteFile(SourceFile) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpMkDir(<Session>,<Dir>)
	        case 541:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String Dir = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpMkDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.makeDirectory(Dir) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpListDir(<Session>)
	        case 542:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpListDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.listSubdirNamesString();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			
			//ftpRmDir(<Session>,<SubDir>)
	        case 543:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SubDir = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpRmDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.removeDirectory(SubDir) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			
			//ftpRename(<Session>,<SourceName>,<TargetName>)
	        case 544:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceName = convertToString(VarTable.get(arParams.get(1)));
		            String TargetName = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpRename cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.rename(SourceName, TargetName) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpGetWorkingDir(<Session>)
	        case 545:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpGetWorkingDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.printWorkingDirectory();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpGetReplyCode(<Session>,<ReturnString>)
	        case 546:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            boolean ReturnString = false;
		            if (ParamCount > 1)
		            	ReturnString = convertToBoolean(VarTable.get(arParams.get(1)));

		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpGetReplyCode cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	if (ReturnString)
		            		ReturnValue = ftpClient.getReplyString();
		            	else
		            		ReturnValue = new Double(ftpClient.getReplyCode());
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpCommand(<Session>,<DoCommand>,<CommandArgs>)
	        case 547:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String DoCommand = convertToString(VarTable.get(arParams.get(1)));
		            String CommandArgs = null;
		            if (ParamCount > 2)
		            	CommandArgs = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpCommand cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	String[] s = ftpClient.doCommandAsStrings(DoCommand, CommandArgs);
		            	StringBuilder strReturn = new StringBuilder();
		            	if (s != null)
		            		for (int i = 0; i < s.length; i++)
		            			strReturn.append(s[i] + "\n");
		            	else
		            		strReturn.append(ftpClient.getReplyString());
		            	ReturnValue = strReturn.toString();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//fileMove(<SourceFile>,<DestFile>,<ReplaceIfExists>)
	        case 548:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String SourceFile = convertToString(VarTable.get(arParams.get(0)));
		            String TargetFile = convertToString(VarTable.get(arParams.get(1)));
		            boolean ReplaceIfExists = false;
		            if (ParamCount > 2)
		            	ReplaceIfExists = convertToBoolean(VarTable.get(arParams.get(2)));

		            File fSrc = new File(SourceFile);
		            File fTarget = new File(TargetFile);
		            if (fTarget.isDirectory())
		            {
		            	//Copy file to target directory
		            	String[] strPath = dosutil.splitPath(SourceFile);
		            	TargetFile = dosutil.addTrailingSlash(TargetFile) + strPath[2] + strPath[3];
		            	fTarget = new File(TargetFile);
		            }

		            if (!fSrc.exists())
		            {
		            	ReturnValue = "Error in fileMove.  " + SourceFile + " does not exist";
		            	break;
		            }

		            if (fSrc.isDirectory())
		            {
		            	ReturnValue = "Error in fileMove.  " + SourceFile + " is a directory";
		            	break;
		            }
		            
		            if (ReplaceIfExists == false && fTarget.exists())
		            {
		            	ReturnValue = "Error in fileMove.  " + TargetFile + " already exists";
		            	break;
		            }

		            dosutil.copyFile(SourceFile, TargetFile, 0, false, "", "", "");
		            if (fTarget.exists() && fTarget.length() == fSrc.length())
		            {
		            	//Copy is ok
		            	dosutil.deleteFile(SourceFile);
		            	ReturnValue = "ok";
		            }
		            else
		            {
		            	ReturnValue = "Error in fileMove.  Could not delete " + SourceFile;
		            }
	            }
	            break;
	        }

			
			
			//clearHashArray(<ArrayName>)
	        case 549:
	        {
	        	ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String ArrayName = convertToString(VarTable.get(arParams.get(0)));
		            ArrayList hashArray = getHashArray(ArrayName, false);
		            if (hashArray != null)
		            {
		            	hashArray.clear();
		            	ReturnValue = Boolean.TRUE;
		            }
		            else
		            	ReturnValue = Boolean.FALSE;
	        	}
	            break;
	        }

			//clearHashTable(<TableName>)
	        case 550:
	        {
	        	ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String TableName = convertToString(VarTable.get(arParams.get(0)));
		            Hashtable ht = getHashHashtable(TableName, true);
		            if (ht != null)
		            {
		            	ht.clear();
		            	ReturnValue = Boolean.TRUE;
		            }
		            else
		            	ReturnValue = Boolean.FALSE;
	            }
	            break;
	        }


			//refresh()
	        case 551:
	        {
	        	if (ParamCount == 0)
	            	ReturnValue = Boolean.TRUE;
	        	else
		            ReturnValue = convertToBoolean(VarTable.get(arParams.get(0)));
	            break;
	        }


			//fileConcat(<TargetFile>,<SourceFiles>,<SkipBytes>)
	        case 552:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String TargetFile = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFiles = convertToString(VarTable.get(arParams.get(1)));
		            int SkipBytes = 0;
		            if (ParamCount > 2)
		            	SkipBytes = (int)convertToNumber(VarTable.get(arParams.get(2)));
		            int FileCount = 0;
		            try
		            {
		            	RandomAccessFile fTarget = new RandomAccessFile(TargetFile, "rwd");
		            	fTarget.setLength(0L);
		            	String[] arSourceFiles = charutil.getSubStringArray(SourceFiles, '|', true);
		            	if (arSourceFiles != null)
		            	{
		            		for (int i = 0; i < arSourceFiles.length; i++)
		            		{
		            			File fSrc = new File(arSourceFiles[i]);
		            			if (fSrc.exists() && !fSrc.isDirectory() && fSrc.length() > SkipBytes)
		            			{
		            				RandomAccessFile fSource = new RandomAccessFile(arSourceFiles[i], "r");
		            				fSource.seek(SkipBytes);
		            				byte[] bytes = new byte[(int)fSource.length() - SkipBytes];
		            				fSource.read(bytes);
		            				fSource.close();
		            				fTarget.write(bytes);
		            				FileCount++;
		            			}
		            		}
		            	}
		            	fTarget.close();
		            }
		            catch (Exception e)
		            {
		            	MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), e, 4,
		            			"Error in fileConcat: " + e.toString());
		            }
		            ReturnValue = new Double(FileCount);
	            }
	            break;
	        }


			//Writes the driver structure of a script driver to a file
	        case 553:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String DriverID = convertToString(VarTable.get(arParams.get(0))).toUpperCase();
		            String FileName = convertToString(VarTable.get(arParams.get(1)));
		            TAspectDriver scriptDriver = getScriptDriver(DriverID);
		            if (scriptDriver != null)
		            {
		            	scriptDriver.DriverStruct.write_to_file(FileName);
		            	ReturnValue = "ok";
		            }
	            }
	            break;
	        }


			//getCompanyInfo(<Params>)
	        case 554:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Params = convertToString(VarTable.get(arParams.get(0)));
		            String strCompanyID = charutil.getParamValue(Params, "CompanyID", '&');
		            String strPollPass = charutil.getParamValue(Params, "PollPass", '&');
		            if (NotificationServer == null)
		            	ReturnValue = "";
		            else
		            	ReturnValue = TNotificationServer.Notification_ServerSide.getCompanyInfo(strCompanyID, strPollPass);
	            }
	            break;
	        }


			//Counts the occurrences of a substring, case insensitive
	        case 555:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Source = convertToString(VarTable.get(arParams.get(0))).toUpperCase();
		            String Search = convertToString(VarTable.get(arParams.get(1))).toUpperCase();
		            int Count = 0;
		            for (int i = Source.indexOf(Search, 0); i >= 0; i = i < Source.length() - 1 ? Source.indexOf(Search, i + 1) : -1)
		            	Count++;
		            ReturnValue = (double)Count;
	            }
	            break;
	        }


			//taskLastExecuted(<ID>,taskName)
	        case 556:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskLastExecuted();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }


			//taskLastResultMessage(<ID>,taskName)
	        case 557:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskLastResultMessage();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }
	      

			//taskNextExecTime(<ID>,taskName)
	        case 558:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? new Date(0) : task.getNextExecTime();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }

			//taskConditionalExpression(<ID>,taskName)
	        case 559:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskConditionalExpression();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }

			//taskStateFunction(<ID>,taskName)
	        case 560:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskState_Function();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }

			//taskDescription(<ID>,taskName)
	        case 561:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskDescription();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }
	      
			//taskGetField(<ID>,taskName,Field)
	        case 562:
	        {
            	ReturnValue = null;

	            if (ParamCount > 2)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	String Field = convertToString(VarTable.get(arParams.get(2)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = convertFieldTypeToFormulaType(task.getField(Field));
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }


			//setSocketParams(<ParamString>)
	        case 563:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Params = convertToString(VarTable.get(arParams.get(0)));
	                TExecScript.setSocketParams(ScriptInstance, Params);
	            }
	            break;
	        }


			//getTaskTooltip(<ID>,taskName)
	        case 564:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		String strToolTip = ((TTaskScheduler)TaskScheduler).getTaskTooltip(TaskName);
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "\n", "<br>");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "\r", "");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "&#33;", "||quot||");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "\"", "||quot||");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "&#39;", "||apos||");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip,  "'", "||apos||");
	            		ReturnValue = "onMouseOver=\"javascript:showTooltip(event,\'" + strToolTip + "\',10,10);\"" +
	            				" onMouseOut=\"javascript:showTooltip(event,\'\',0,0);\"";
	            	}
	            }
	            break;
	        }
	

			//escapeForXML(<String>)
	        case 565:
	        {
            	ReturnValue = null;

	            if (ParamCount > 0)
	            {
	            	StringBuilder SourceString = new StringBuilder(convertToString(VarTable.get(arParams.get(0))));
	            	
	            	StringBuilder TargetString = new StringBuilder();
	            	int i = 0;
	            	while (i < SourceString.length())
	            	{
	            		char c  = SourceString.charAt(i);
	            		switch (c)
	            		{
		            		case '&':
		            			if ((i + 3 >= SourceString.length() || SourceString.charAt(i+3) != ';') && (i + 4 >= SourceString.length() || SourceString.charAt(i+4) != ';'))
		            			{
		            				TargetString.append(SourceString.charAt(i) + " ");
		            			}
		            			else
		            			{
		            				//leave the ampersand of an entity
		                			TargetString.append(SourceString.charAt(i));
		            			}
		            			break;
		            			
		            		case ',':
		            		case ';':
		            		case '|':
		            		case '_':
		            		case '~':
		            		case '\\':
		            		case '(':
		            		case ')':
		            		case '[':
		            		case ']':
		            		case '*':
		            		case '/':
		            		case '+':
		            		case '-':
		            		case '=':
		            		case '^':
	            				TargetString.append(SourceString.charAt(i) + " ");
		            			break;

		            		case '<':
	            				TargetString.append("&lt;");
		            			break;
		            			
		            		case '>':
	            				TargetString.append("&gt;");
		            			break;
		            			
		            		default:
		                		TargetString.append(SourceString.charAt(i));
	            		}
	            		i++;
	            	}

	            	ReturnValue = TargetString.toString();
	            }

	            break;
	        }


			//setHomeDirectory(<Directory>)
	        case 566:
	        {
            	ReturnValue = null;

	            if (ParamCount > 0)
	            {
	            	String Directory = convertToString(VarTable.get(arParams.get(0)));
	            	Directory = dosutil.addTrailingSlash(Directory);
	            	Application.HomeDirectory = Directory;
	            	TLocalPrefs prefs = new TLocalPrefs();
	            	prefs.setHomeDirectory(Directory);
	            	prefs.dispose();
	            	
	            	if (MainWin.getLogDriver() != null)
	            		MainWin.getLogDriver().dispose();
	            	MainWin.openLogDriver();

	            	//Reload the task scheduler tasks
				    Enumeration en = hashTaskSchedulers.keys();
				    while (en.hasMoreElements())
				    {
				    	Object key = en.nextElement();
				    	TTaskScheduler taskScheduler = (TTaskScheduler)hashTaskSchedulers.get(key);
				    	taskScheduler.loadTasks();
				    }
				    
				    ReturnValue = "ok";
	            }
	            break;
	        }
	      

			//getHotSpots(<Document>)
	        case 567:
	        {
            	ReturnValue = null;

	            if (ParamCount > 0)
	            {
	            	String Document = convertToString(VarTable.get(arParams.get(0)));
	            	Document = Document.toUpperCase();
	            	
	            	StringBuilder sbHS = new StringBuilder();
	            	int i0 = 0;
	            	int i1 = -1;
	            	i1 = Document.indexOf("<WIDGET NAME=");
	            	int i = i1;
	            	while (i >= 0)
	            	{
	            		int i2 = Document.indexOf("NAME=", i);
	            		int i3 = Document.indexOf(">", i);
		            	int i4 = Document.indexOf("</WIDGET", i);
	            		if (sbHS.length() > 0) 
	            			sbHS.append("\n");
	            		sbHS.append(Integer.toString(i2) + "," + Integer.toString(i3) + "," + Integer.toString(i4));
	            		
	            		i0 = i + 1;
	            		i = Document.indexOf("<WIDGET NAME=", Math.max(i0, i4));
	            	}
				    
				    ReturnValue = sbHS.toString();
	            }
	            break;
	        }


			//LogDataMessage(<DataMessage>)
	        case 568:
	        {
            	ReturnValue = null;

            	if (ParamCount > 0) {
            		String DataMessage = convertToString(VarTable.get(arParams.get(0)));
	            	updateSystemDayOfYear();
            		//Pass to datamsg driver
            		if (drvDataMsg == null || DataMsgDayOfYear != SystemDayOfYear) {
            			MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),null,3,"initializing data message driver");
            			if (drvDataMsg != null)
            				drvDataMsg.dispose();
            			TAppDriversObject appDrvObj = Application.AppDrivers.getAppDriversObject("Aspect_Support_DataMsg");
            			TAppDriversObject appDrvObjTemp = new TAppDriversObject(appDrvObj);
            			appDrvObjTemp.FileName = new StringBuilder((String)getFormulaValue(appDrvObjTemp.FileName.toString()));
            			drvDataMsg = new TBinaryFile(Application, appDrvObjTemp, 1, false);
            			
            			try {
	      	               drvDataMsg.makeEditableFile();	
	      	               DSRecDataMsgHashID = drvDataMsg.DriverStruct.getField("Hash_ID");
	      	               DSRecDataMsgIPAddress = drvDataMsg.DriverStruct.getField("IP_Address");
	      	               DSRecDataMsgOrganization = drvDataMsg.DriverStruct.getField("Organization");
	      	               DSRecDataMsgDataType = drvDataMsg.DriverStruct.getField("DataType");
	      	               DSRecDataMsgData = drvDataMsg.DriverStruct.getField("Data");
            			} catch (Exception e) {
            				MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),null,4,
	      "Error initializing data message driver: " + e.toString());
            			}
            			
            			DataMsgDayOfYear = SystemDayOfYear;
            		}
            		
            		if (drvDataMsg != null && drvDataMsg.isValid()) {
            			String[] DataMsgParams = charutil.getSubStringArray(DataMessage, '&', true);
            			
            			int MsgRecno = drvDataMsg.initializeNewRecord(true);
            			drvDataMsg.putField(DSRecDataMsgHashID, MsgRecno, charutil.getParamValue(DataMsgParams, "HashID"));
            			drvDataMsg.putField(DSRecDataMsgIPAddress, MsgRecno, charutil.getParamValue(DataMsgParams, "RemoteIP"));
            			drvDataMsg.putField(DSRecDataMsgOrganization, MsgRecno, charutil.getParamValue(DataMsgParams, "Organization"));
            			drvDataMsg.putField(DSRecDataMsgDataType, MsgRecno, new Integer(charutil.ival(charutil.getParamValue(DataMsgParams, "DataType"))));
            			drvDataMsg.putField(DSRecDataMsgData, MsgRecno, charutil.getParamValue(DataMsgParams, "Data"));
            			drvDataMsg.clearWriteBuffer();
            		}
            		else
            			MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),null,4,
	      "Cannot record data message.  Driver is null or invalid");
            			
        			ReturnValue = "ok";
            	}
	            break;
	        }
	      
			//initChangeLog()
	        case 569:{
            	updateSystemDayOfYear();
    	        ReturnValue = "ok";
	            break;
	        }


			//isComputerConnected(<HashIDs>)
	        case 570:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String HashIDs = convertToString(VarTable.get(arParams.get(0)));
		            String[] arHashIDs = charutil.getSubStringArray(HashIDs, '|', true);
		            if (arHashIDs != null && arHashIDs.length != 0)
		            {
		            	StringBuilder sbResult = new StringBuilder();
		            	for (int i = 0; i < arHashIDs.length; i++)
		            		sbResult.append("|false");
		            	sbResult.deleteCharAt(0);
		            	if (MainWin.isRunningOnServer())
		            	{
		            		if (TNotificationServer.hashDirectSocket != null)
		            		{
		            			sbResult.setLength(0);
		            			for (int i = 0; i < arHashIDs.length; i++)
		            			{
		            				if (TNotificationServer.hashDirectSocket.containsKey(arHashIDs[i]))
		            					sbResult.append("|true");
		            				else
		            					sbResult.append("|false");
		            			}
		            			sbResult.deleteCharAt(0);
		            		}
		            	}
		            	else
		            	{
		            		//Ask the server
		            		String Server = "https://" + Application.getTokenValue("AspectServerIP1");
		            		String Url = Server + "/?Network=Aspect_Support&ID=isComputerConnected&HashID=" + HashIDs;
		            		sbResult.setLength(0);
		            		sbResult.append(getFormulaValue("fileGetContent(\"" + Url + "\")"));
		            	}
		            	ReturnValue = sbResult.toString();
		            }
		            else
		            	ReturnValue = false;
	            }
	            break;
	        }


			//Exports the driver structure of a script driver
	        case 571:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String DriverID = convertToString(VarTable.get(arParams.get(0)));
		            String FileName = convertToString(VarTable.get(arParams.get(1)));
		            TAspectDriver scriptDriver = getScriptDriver(DriverID);
		            if (scriptDriver != null)
		            {
		            	scriptDriver.exportDriverStruct(FileName);
		            	ReturnValue = "ok";
		            }
	            }
	            break;
	        }


			//Rewrites a file through a temporary copy
	        case 572:
	        {
	            if (ParamCount > 1)
	            {
		            String FileName = convertToString(VarTable.get(arParams.get(0)));
		            int CopyMode = (int)convertToNumber(VarTable.get(arParams.get(1)));
		            String TempFile = Application.getTemporaryFiles() + TPasswordService.generateSalt(8) + ".$$$";
		            if (dosutil.copyFile(FileName, TempFile, CopyMode) == 1)
		            {
		            	dosutil.copyFile(TempFile, FileName, false);
		            	dosutil.deleteFile(TempFile);
		            }
		            else
		            	ReturnValue = "error";
	            }
	            //falls through
	        }

			//Returns true unless the name starts with "__"
	        case 573:
	        {
	            if (ParamCount > 0)
	            {
		            String Name = convertToString(VarTable.get(arParams.get(0)));
		            ReturnValue = new Boolean(!Name.startsWith("__"));
	            }
	            break;
	        }


			//Seconds since program start
	        case 574:
	        {
	        	long Now = new Date().getTime();
	        	ReturnValue = new Double((Now - TMainWin.ProgramStartTime.getTime()) / 1000L);
	            break;
	        }


			//CPU time of this process in seconds
	        case 575:
	        {
	        	String[] arLines = charutil.getSubStringArray(charutil.replaceAllSubstrings(dosutil.listProcesses(), "\r", ""), '\n', false);
	        	int Seconds = 0;
	        	if (arLines != null && arLines.length > 0)
	        	{
	        		String Header = arLines[0].trim();
	        		if (Header.length() == 0 && arLines.length > 1)
	        			Header = arLines[1].trim();
	        		int CpuTimeCol = charutil.get_substring_index("CPU Time", Header, ',');
	        		int PidCol = charutil.get_substring_index("PID", Header, ',');
	        		int winPID = dosutil.getWinPID();
	        		if (CpuTimeCol >= 0 && PidCol >= 0)
	        		{
	        			for (int i = 0; Seconds == 0 && i < arLines.length; i++)
	        			{
	        				String[] arCols = charutil.getSubStringArray(arLines[i], ',', true);
	        				if (arCols != null && arCols.length > CpuTimeCol && arCols.length > PidCol
	        						&& charutil.ival(arCols[PidCol]) == winPID)
	        				{
	        					String[] arTime = charutil.getSubStringArray(arCols[CpuTimeCol], ':', true);
	        					if (arTime != null && arTime.length > 2)
	        						Seconds = charutil.ival(arTime[0]) * 3600 + charutil.ival(arTime[1]) * 60 + charutil.ival(arTime[2]);
	        				}
	        			}
	        		}
	        	}
	        	ReturnValue = new Double(Seconds);
	            break;
	        }


			//Terminates NTVDM processes unless Aspect6 is running (or Force is set)
	        case 576:
	        {
	        	boolean Force = ParamCount > 0 ? convertToBoolean(VarTable.get(arParams.get(0))) : false;
	        	String[] arLines = charutil.getSubStringArray(charutil.replaceAllSubstrings(dosutil.listProcesses(), "\r", ""), '\n', false);
	        	if (arLines != null && arLines.length > 0)
	        	{
	        		String Header = arLines[0].trim();
	        		if (Header.length() == 0 && arLines.length > 1)
	        			Header = arLines[1].trim();
	        		int ImageCol = charutil.get_substring_index("Image Name", Header, ',');
	        		int TitleCol = charutil.get_substring_index("Window Title", Header, ',');
	        		int PidCol = charutil.get_substring_index("PID", Header, ',');
	        		if (ImageCol >= 0 && TitleCol >= 0 && PidCol >= 0)
	        		{
	        			boolean Aspect6Running = false;
	        			for (int i = 0; !Aspect6Running && i < arLines.length; i++)
	        			{
	        				String[] arCols = charutil.getSubStringArray(arLines[i], ',', true);
	        				if (arCols != null && arCols.length > ImageCol
	        						&& arCols[ImageCol].toUpperCase().startsWith("NTVDM")
	        						&& arCols.length > TitleCol
	        						&& arCols[TitleCol].toUpperCase().indexOf("ASPECT") >= 0)
	        					Aspect6Running = true;
	        			}
	        			if (Aspect6Running && !Force)
	        			{
	        				ReturnValue = "Aspect6 is running";
	        				break;
	        			}
	        			StringBuilder sbResult = new StringBuilder();
	        			int Terminated = 0;
	        			for (int i = 0; i < arLines.length; i++)
	        			{
	        				String[] arCols = charutil.getSubStringArray(arLines[i], ',', true);
	        				if (arCols != null && arCols.length > ImageCol
	        						&& arCols.length > TitleCol
	        						&& arCols.length > PidCol
	        						&& arCols[ImageCol].toUpperCase().startsWith("NTVDM")
	        						&& arCols[TitleCol].toUpperCase().indexOf("RCS") < 0)
	        				{
	        					int pid = charutil.ival(arCols[PidCol]);
	        					if (pid > 0)
	        					{
	        						String TaskKill = charutil.replaceChar(dosutil.addTrailingSlash(System.getenv("windir")), '/', '\\') + "system32\\taskkill.exe";
	        						String Args = "/T /F /PID " + pid;
	        						String Command = TaskKill + " " + Args + "," + dosutil.addTrailingSlash(System.getenv("windir")) + ",30";
	        						String Msg = "Terminate process: " + arCols[ImageCol] + ":" + pid + " Result: " + exec.launchApplication(Command);
	        						MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null, 3, Msg);
	        						sbResult.append("\n" + Msg);
	        						Terminated++;
	        					}
	        				}
	        			}
	        			sbResult.append("\nTerminated " + Integer.toString(Terminated) + " processes");
	        			if (sbResult.length() > 0)
	        				sbResult.deleteCharAt(0);
	        			ReturnValue = sbResult.toString();
	        		}
	        	}
	        	else
	        		ReturnValue = "Could not list processes.";
	            break;
	        }


			//Time of memory peak
	        case 577:
	        {
	        	ReturnValue = DtMemPeak;
	            break;
	        }

			//Memory peak in thousands of bytes
	        case 578:
	        {
	        	ReturnValue = new Double((int)(MemPeak / 1000L));
	            break;
	        }

			//clearActivityLog()
	        case 579:{
	        	boolean result = MainWin.clearActivityLog();
            	ReturnValue = new Boolean(result);
	            break;
	        }


	      
			//enumProperties()
	        case 580:{
            	ReturnValue = null;

            	Enumeration en = System.getProperties().propertyNames();
            	StringBuilder strProps = new StringBuilder();
            	while (en.hasMoreElements())
            		strProps.append("," + (String)en.nextElement());
            	
            	if (strProps.length() > 0)
            	{
            		strProps.deleteCharAt(0);
            	}
            	ReturnValue = strProps.toString();
	            break;
	        }
	      

			//getProperty(<PropName>)
	        case 581:{
            	ReturnValue = null;

	            if (ParamCount > 0) {
	            	String PropName = convertToString(VarTable.get(arParams.get(0)));
	            	String PropValue = System.getProperty(PropName);
	            	ReturnValue = PropValue;
	            }
	            break;
	        }
	      
			//NotificationServerConnected()
	        case 582:{
            	ReturnValue = null;

	            if (NotificationClient == null)
		        	ReturnValue = Boolean.FALSE;
	      	    else
			        ReturnValue = new Boolean(NotificationClient.isConnected());

	            break;
	        }
	      

			//aesDecrypt(<String>,<Key>)
	        case 583:{
            	ReturnValue = null;

	            if (ParamCount > 0) {
	            	String encBytes = convertToString(VarTable.get(arParams.get(0)));
	            	String Key = "";

	            	if (ParamCount > 1)
	            		Key = convertToString(VarTable.get(arParams.get(1)));

	            	try
	            	{
	            		ReturnValue = charutil.decrypt(encBytes, Key);
	            	}
	            	catch (Exception e)
	            	{
	    				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), e, 4,
	    						"Error in decrypt()");
	            	}
	            }
	            break;
	        }
	      

			//aesEncrypt(<String>,<Key>)
	        case 584:{
            	ReturnValue = null;

	            if (ParamCount > 0) {
	            	String cleartxt = convertToString(VarTable.get(arParams.get(0)));
	            	String Key = "";

	            	if (ParamCount > 1)
	            		Key = convertToString(VarTable.get(arParams.get(1)));

	            	try
	            	{
	            		ReturnValue = charutil.encrypt(cleartxt, Key);
	            	}
	            	catch (Exception e)
	            	{
	    				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), e, 4,
	    						"Error in encrypt()");
	            	}
	            }
	            break;
	        }
	      

			//sqlGetFields(<DriverType>,<Credentials>,<TableName>) or sqlGetFields(<Server>,<DriverType>,<Param>,<Param>,<TableName>)
	        case 585:{
            	ReturnValue = null;

	            String TableName = "";
	            TSqlDatabase sqlDatabase = null;
	            if (ParamCount == 3)
	            {
	            	int driverType = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String Credentials = convertToString(VarTable.get(arParams.get(1)));
	            	TableName = convertToString(VarTable.get(arParams.get(2)));
	            	
	            	sqlDatabase = new TSqlDatabase(driverType, "Cred=" + Credentials);
	            }
	            else if (ParamCount == 5)
	            {
	            	String serverName = convertToString(VarTable.get(arParams.get(0)));
	            	int driverType = (int)convertToNumber(VarTable.get(arParams.get(1)));
	            	String databaseName = convertToString(VarTable.get(arParams.get(2)));
	            	String credentials = convertToString(VarTable.get(arParams.get(3)));
	            	TableName = convertToString(VarTable.get(arParams.get(4)));
	            	
	            	sqlDatabase = new TSqlDatabase(serverName, driverType, databaseName, credentials);
	            }
	            
	            if (sqlDatabase != null)
	            {
	            	if (sqlDatabase.isValid())
	            	{
		            	TSqlField[] sqlFields = sqlDatabase.getFields(TableName);
		            	StringBuilder sbLine = new StringBuilder();
		            	for (int i = 0; i < sqlFields.length; i++)
		            	{
		            		sbLine.append(sqlFields[i].toString() + "\n");
		            	}
		            	ReturnValue = sbLine.toString();
	            	}
	            }            

	            break;
	        }


			//Runs script lines once for each parameter set
	        case 586:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String ParamSets = convertToString(VarTable.get(arParams.get(0)));
		            String ScriptLines = convertToString(VarTable.get(arParams.get(1)));
		            String ParamSetDelimiter = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : ",";
		            String ScriptDelimiter = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))) : ",";
		            String[] arParamSets = charutil.getSubStringArray(ParamSets, ParamSetDelimiter.charAt(0), true);
		            if (arParamSets != null && arParamSets.length > 0)
		            {
		            	String[] arScript = charutil.getSubStringArray(ScriptLines, '|', true);
		            	if (arScript != null && arScript.length > 0)
		            	{
		            		for (int i = 0; i < arScript.length; i++)
		            			arScript[i] = charutil.replaceChar(arScript[i], '\'', '"');
		            		Hashtable htDriverValues = ExecScriptDriver == null ? null : ExecScriptDriver.getScriptDriverValues();
		            		for (int i = 0; i < arParamSets.length; i++)
		            		{
		            			String ScriptID = TMainWin.Application.AppScripts.addScript(arScript, ScriptDelimiter);
		            			TExecScript script = new TExecScript(ScriptID, null, this);
		            			script.setParameters(arParamSets[i]);
		            			script.setScriptDriverValues(htDriverValues);
		            			script.start();
		            			while (script.isAlive() && !script.isFinished())
		            			{
		            				Thread.yield();
		            				if (Math.random() < .1)
		            				{
		            					try
		            					{
		            						Thread.sleep(1L);
		            					}
		            					catch (Exception e)
		            					{
		            					}
		            				}
		            			}
		            			htDriverValues = script.getScriptDriverValues();
		            			Enumeration en = htDriverValues.keys();
		            			while (en.hasMoreElements())
		            				htDriverValues.get((String)en.nextElement());
		            			ReturnValue = script.getScriptResult();
		            			TMainWin.Application.AppScripts.removeScript(ScriptID);
		            		}
		            	}
		            }
	            }
	            break;
	        }


			//Defines a script variable with a default value if it does not exist
	        case 587:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String VarName = convertToString(VarTable.get(arParams.get(0)));
		            if (getVariableValue(VarTable, new StringBuilder(VarName), false, 0, 0, Formula) == null)
		            {
		            	String DefaultValue = convertToString(VarTable.get(arParams.get(1)));
		            	String VarType = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : "text";
		            	int FieldType = 3;
		            	if (VarType.equalsIgnoreCase("bool"))
		            		FieldType = 1;
		            	else if (VarType.equalsIgnoreCase("number"))
		            		FieldType = 9;
		            	else if (VarType.equalsIgnoreCase("time"))
		            		FieldType = 21;
		            	Object FieldValue = objectutil.convertStringToFieldType(FieldType, DefaultValue, 0);
		            	ExecScriptDriver.putField(VarName, 0, FieldValue);
		            }
		            ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }


			//getCurrentBusinessDay(<RolloverTime>)
	        case 588:
	        {
	        	String RolloverTime;
	        	if (ParamCount > 0)
	        		RolloverTime = convertToString(VarTable.get(arParams.get(0)));
	        	else
	        	{
	        		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	        		if (RolloverTime.trim().length() == 0)
	        			RolloverTime = "00:00";
	        	}
	        	ReturnValue = dateutil.getCurrentBusinessDay(RolloverTime);
	            break;
	        }


			//getLastBusinessDay(<RolloverTime>)
	        case 589:
	        {
	        	String RolloverTime;
	        	if (ParamCount > 0)
	        		RolloverTime = convertToString(VarTable.get(arParams.get(0)));
	        	else
	        	{
	        		try
	        		{
	        			RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	        			if (RolloverTime.trim().length() == 0)
	        				RolloverTime = "00:00";
	        		}
	        		catch (Exception e)
	        		{
	        			RolloverTime = "00:00";
	        		}
	        	}
	        	ReturnValue = dateutil.getLastBusinessDay(RolloverTime);
	            break;
	        }


			//getCurrentWeekStart(<WeekStartDay>,<RolloverTime>)
	        case 590:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getCurrentWeekStart(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//getLastWeekStart(<WeekStartDay>,<RolloverTime>)
	        case 591:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getLastWeekStart(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//getCurrentWeekEnd(<WeekStartDay>,<RolloverTime>)
	        case 592:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getCurrentWeekEnd(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//getLastWeekEnd(<WeekStartDay>,<RolloverTime>)
	        case 593:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getLastWeekEnd(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//Flushes the log driver
	        case 594:
	        {
	        	MainWin.getLogDriver().flushBuffer();
	        	ReturnValue = "ok";
	            break;
	        }


			//Returns the connect message of a sql database
	        case 595:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	int driverType = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String ConnectParams = convertToString(VarTable.get(arParams.get(1)));
	            	TSqlDatabase sqlDatabase = new TSqlDatabase(driverType, ConnectParams);
	            	ReturnValue = sqlDatabase.getConnectMsg();
	            	sqlDatabase.dispose();
	            }
	            break;
	        }


			//dumpState(<Params>)
	        case 596:
	        {
	        	String Params = convertToString(VarTable.get(arParams.get(0)));
	        	ReturnValue = MainWin.dumpState("TFormulaEvaluator", Params);
	            break;
	        }


			//Writes to the notification trace
	        case 597:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0 && NotificationTrace != null)
	            {
	            	String Text = convertToString(VarTable.get(arParams.get(0)));
	            	NotificationTrace.writeToFile(Text);
	            	ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }

			
			//getCustomerField(<CompanyID>,<FieldName>)
	        case 598:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
            		String strReturn;
	            	String hashID = convertToString(VarTable.get(arParams.get(0)));
	            	String FieldName = convertToString(VarTable.get(arParams.get(1)));
	            	if (NotificationServer == null)
	            		strReturn = "NotificationServer not started";
	            	else
	            		strReturn = NotificationServer.getCustomerField(hashID,FieldName);
	            	if (strReturn == null)
	            		strReturn = "Error.  Record not found";
	            	ReturnValue = strReturn;
	            }
	            break;
	        }		      

			//ftpSetMode(<ID>,<Mode>)
	        case 599:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
	            	String Session = convertToString(VarTable.get(arParams.get(0)));
	            	String Mode = convertToString(VarTable.get(arParams.get(1)));
        			TFtpClient ftpClient = getFtpClient(Session);
        			if (ftpClient == null)
        			{
		            	ReturnValue = "Error: ftpSetMode cannot find ftp client: " + Session;
	            		break;
	            	}
	            	
	            	try
	            	{
	            		if (Mode.equalsIgnoreCase("ascii"))
	            			ReturnValue = new Boolean(ftpClient.ascii());
	            		else if (Mode.equalsIgnoreCase("binary"))
	            			ReturnValue = new Boolean(ftpClient.binary());
	    	            else
	    	            {
		            		ReturnValue = "Error.  Invalid mode: " + Mode;
		    				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null, 4,
		    						(String)ReturnValue);
	    	            }
	            	}
	            	catch (Exception e)
	            	{
	            		ReturnValue = "Error: " + e.toString();
	            	}
	            }
	            break;
	        }		      
			
	        	
			//arrayToHTML(<Array>,<ElemDelimiter>,<RowDelimiter>,<ColHeader>,<Class>,<ColFormat>,<RowFormat>)
	        case 600:{
            	ReturnValue = null;

	            if (ParamCount > 2) 
	            {
	            	String strArray = convertToString(VarTable.get(arParams.get(0)));
	            	String ElemDelim = "";
	            	String RowDelim = "";
	            	char cElemDelim = '|';
	            	char cRowDelim = '=';
	            	
	            	if (ParamCount > 1)
	            	{
		            	ElemDelim = convertToString(VarTable.get(arParams.get(1)));
	            		if (ElemDelim.length() > 0)
	            			cElemDelim = ElemDelim.charAt(0);
	            	}
	            	if (ParamCount > 2)
	            	{
	            		RowDelim = convertToString(VarTable.get(arParams.get(2)));
	            		if (RowDelim.length() > 0)
	            			cRowDelim = RowDelim.charAt(0);
	            	}
	            	
	            	StringBuilder sbHTML = new StringBuilder();
	            	sbHTML.append("<table");

		            if (ParamCount > 4)
		            	sbHTML.append(" class=\"" + convertToString(VarTable.get(arParams.get(4))) + "\"");

		            sbHTML.append(">");
	            	
	            	String ColFormat = "";
	            	String RowFormat = "";
	            	
	            	if (ParamCount > 5)
	            		ColFormat = convertToString(VarTable.get(arParams.get(5)));
	            	if (ParamCount > 6)
	            		RowFormat = convertToString(VarTable.get(arParams.get(6)));
	            	
            		String[] RowJust = charutil.getSubStringArray(ColFormat, cRowDelim, false);
            		if (RowJust == null) RowJust = new String[0];
	            	
	            	String[] ColJust = charutil.getSubStringArray(RowFormat, cRowDelim, false);
	            	if (ColJust == null) ColJust = new String[0];
	            	
	            	if (ParamCount > 3)
	            	{
	            		String ColHdr = convertToString(VarTable.get(arParams.get(3)));
	            		String[] strHdr = charutil.getSubStringArray(ColHdr, cRowDelim, true);
	            		if (strHdr != null)
	            		{
	            			sbHTML.append("<tr>");
	            			for (int i = 0; i < strHdr.length; i++)
	            			{
	            				sbHTML.append("<th ");
	            				if (RowJust.length > i)
	            					sbHTML.append(" align=" + RowJust[i]);
	            				else
	            					sbHTML.append(" align='left' ");
	            				sbHTML.append(" valign='bottom'>" + strHdr[i] + "</th>");	            				
	            			}
	            			sbHTML.append("</tr>");
	            		}
	            	}	            
	            		            	
	            	String[] arr = charutil.getSubStringArray(strArray, cElemDelim, true);
	            	if (arr != null)
	            	{
		            	for (int i = 0; i < arr.length; i++)
		            	{
		            		String[] rowArr = charutil.getSubStringArray(arr[i], cRowDelim, true);
		            		if (rowArr != null)
		            		{
		            			sbHTML.append("<tr>");
		            			for (int j = 0; j < rowArr.length; j++)
		            			{
		            				sbHTML.append("<td");
		            				
		            				if (ColJust.length > j)
		            					sbHTML.append(" align=" + ColJust[j]);
		            				sbHTML.append(">" + rowArr[j] + "</td>");
		            			}
		            			sbHTML.append("</tr>");
		            		}
	            		}	            			
	            	}
	            		
            		sbHTML.append("</table>");

	            	ReturnValue = sbHTML.toString();
            		
	            }
	            break;
	        }		      

			//prefixString(<String>,<Prefix>,<Suffix>)
	        case 601:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
	            	String strArray = convertToString(VarTable.get(arParams.get(0)));
	            	String Prefix = "";
	            	String Suffix = "";
	            	
	            	if (ParamCount > 1)
	            		Prefix = convertToString(VarTable.get(arParams.get(1)));
	            	if (ParamCount > 2)
	            		Suffix = convertToString(VarTable.get(arParams.get(2)));
	        		char cElemDelim = ',';
	            	
	            	StringBuilder sbPrefix = new StringBuilder();
		            String[] arr = charutil.getSubStringArray(strArray, cElemDelim, false);
		            if (arr != null)
		            {
	            		for (int i = 0; i < arr.length; i++)
	            		{
            				sbPrefix.append("," + Prefix + arr[i] + Suffix);
	            		}
	            		if (sbPrefix.length() > 0)
	            			sbPrefix.deleteCharAt(0);
		            }
		            ReturnValue = sbPrefix.toString();
	            }
	            break;
	        }		      
				            	
	            	
			//decodeAllNotifications()
	        case 602:{
                ReturnValue = TNotification.toHtmlTable();

                break;
	        }		      
						            	
	            	
			//initializeContainers()
	        case 603:{
    	        System.out.println("TFormulaEvaluator:initializeContainers()");
    	        TCacheWidget.resetContainer();

    	        ReturnValue = "Ok";

                break;
	        }		      
						            	
	            	
			//getWidget(<DocumentID>,<WidgetName>,<ContainerItemID>,<Params>,<Source>)
	        case 604:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
            		StringBuilder sbOutput = new StringBuilder();				            		
	            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
					String DocID = convertToString(VarTable.get(arParams.get(0)));
					sbFormula.append("DocumentID=" + DocID);

					String Widget = convertToString(VarTable.get(arParams.get(1)));
					sbFormula.append("&Widget=" + Widget);
					
					if (ParamCount > 2)
					{
						String ID = convertToString(VarTable.get(arParams.get(2))).trim();
						if (ID.length() > 0)
							sbFormula.append("&ContainerItemID=" + ID);
					}
					
					if (ParamCount > 3)
					{
						String strParams = convertToString(VarTable.get(arParams.get(3))).trim();
						sbFormula.append("&" + strParams);
					}

					if (ParamCount > 4)
					{
						String Source = convertToString(VarTable.get(arParams.get(4))).trim();
						sbFormula.append("&Source=" + Source);
					}
					
					sbFormula.append("\")");

					//Compile/exec the result and append it to out buffer
					evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);

					ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
	            }
	            break;
	        }		      
						            	
	            	
			//getDictionary()
	        case 605:{
            	ReturnValue = TDriverStruct.writeProfileSummary();

	            break;
	        }		      
						            	
	            	
			//getDictionaryRecord(<FileName>)
	        case 606:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
	            	String fileName = convertToString(VarTable.get(arParams.get(0)));
	            	ReturnValue = TDriverStruct.writeProfileDetail(fileName);
	            }
	            break;
	        }		      
	            	
	            	
			//getSensorValue(<Name>,<Params>,<Source>)
	        case 607:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String strReturn;
            		String SensorName = convertToString(VarTable.get(arParams.get(0)));
            		String Params = "";
            		if (ParamCount > 1)
            			Params = convertToString(VarTable.get(arParams.get(1)));
					if (Params.length() > 0)
						Params = charutil.replaceAllSubstrings(Params, "\r\n", "");
            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 2)
            			sSource = convertToString(VarTable.get(arParams.get(2))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TSensor sensor = TSensorList.getSensor(SensorName);
            			if (sensor != null)
            			{
            				waitForThreadCount();
            				strReturn = sensor.getValue(Params);
            			}
            			else
            			{
            				strReturn = "Error: Invalid sensor in getSensorValue: " + SensorName;
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4,
            						strReturn);
            			}
            			ReturnValue = strReturn;
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "getAgentSensorValue");
						sbFormula.append("&SensorName=" + SensorName);
						sbFormula.append("&SensorParams=" + charutil.replaceAllSubstrings(Params, "&", "^"));
						sbFormula.append("&Source=" + sSource);
						
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);

						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
		            
	            }
	            break;
	        }		      
						            	
	            	
			//getSensorDescription(<Name>,<Section>,<Html>,<Source>)
	        case 608:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String strReturn;
            		String SensorName = convertToString(VarTable.get(arParams.get(0)));
            		String sSection = "";
            		if (ParamCount > 1)
            			sSection = convertToString(VarTable.get(arParams.get(1)));
            		boolean bHtml = false;
            		if (ParamCount > 2)
            			bHtml = convertToBoolean(VarTable.get(arParams.get(2)));

            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 3)
            			sSource = convertToString(VarTable.get(arParams.get(3))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TSensor sensor = TSensorList.getSensor(SensorName);
            			if (sensor != null)
            			{
            				if (sSection.equalsIgnoreCase("Description"))
            				{
                				strReturn = sensor.getDescription().trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Params"))
            				{
                				strReturn = sensor.getParams(bHtml);
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Returns"))
            				{
                				strReturn = sensor.getReturns();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("All"))
            				{
            					//No html option
                				strReturn = "<b>Description</b><br><br>" + sensor.getDescription().trim();
                				strReturn = strReturn + "<br><br><b>Params</b><br><br>" + sensor.getParams(bHtml).trim();
                				strReturn = strReturn + "<br><br><b>Returns</b><br><br>" + sensor.getReturns().trim();
		            			ReturnValue = charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            			}
            			else
            			{
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3,
            						"Invalid sensor in getSensorDescription: " + SensorName);
            			}
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "getAgentSensorDescription");
						sbFormula.append("&Name=" + SensorName);
						sbFormula.append("&Section=" + sSection);
						sbFormula.append("&html=" + Boolean.toString(bHtml));
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();				            		
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);
						
						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
	            }

	            break;
	        }		      

			//execAgentAction(<Name>,<Params>,<Source>)
	        case 609:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String ActionName = convertToString(VarTable.get(arParams.get(0)));
            		String Params = "";
            		if (ParamCount > 1)
            			Params = convertToString(VarTable.get(arParams.get(1)));
					if (Params.length() > 0)
						Params = charutil.replaceAllSubstrings(Params, "\r\n", "");
            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 2)
            			sSource = convertToString(VarTable.get(arParams.get(2))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TAction a = TActionList.getAction(ActionName);
            			
            			if (a != null)
            			{
            				ReturnValue = a.execAction(Params).trim();
            			}
            			else
            			{
            				ReturnValue = "Error: Invalid action in execAgentAction: " + ActionName;
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4,
            						(String)ReturnValue);
            				Throwable e = new Throwable();
            				e.printStackTrace();
            			}
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "execAgentAction");
						sbFormula.append("&ActionName=" + ActionName);
						sbFormula.append("&ActionParams=" + charutil.replaceAllSubstrings(Params, "&", "^"));
						sbFormula.append("&Source=" + sSource);
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();				            		
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);

						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
		            
	            }

	            break;
	        }		      
						            	
	            	
			//getAgentActionDescription(<Name>,<Section>,<Html>,<Source>)
	        case 610:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String ActionName = convertToString(VarTable.get(arParams.get(0)));
            		String sSection = "";
            		if (ParamCount > 1)
            			sSection = convertToString(VarTable.get(arParams.get(1)));
            		boolean bHtml = false;
            		if (ParamCount > 2)
            			bHtml = convertToBoolean(VarTable.get(arParams.get(2)));

            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 3)
            			sSource = convertToString(VarTable.get(arParams.get(3))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TAction a = TActionList.getAction(ActionName);
            			String strReturn;
            			if (a != null)
            			{
            				if (sSection.equalsIgnoreCase("Description"))
            				{
                				strReturn = a.getDescription().trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Params"))
            				{
                				strReturn = a.getParams(bHtml).trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Returns"))
            				{
                				strReturn = a.getReturns().trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("All"))
            				{
                				strReturn = "<b>Description</b><br><br>" + a.getDescription().trim();
                				strReturn = strReturn + "<br><br><b>Params</b><br><br>" + a.getParams(bHtml).trim();
                				strReturn = strReturn + "<br><br><b>Returns</b><br><br>" + a.getReturns().trim();
	            				ReturnValue = charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            			}
            			else
            			{
            				strReturn = "Invalid action in getAgentActionDescription: " + ActionName;
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3, strReturn);
            			}
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "getAgentActionDescription");
						sbFormula.append("&Name=" + ActionName);
						sbFormula.append("&Section=" + sSection);
						sbFormula.append("&html=" + Boolean.toString(bHtml));
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();				            		
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);
						
						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
	            }

	            break;
	        }		      
						            	
	            	
			//fileSetReadOnly(<Filename>,<Set>)
	        case 611:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
            		String fullFile = convertToString(VarTable.get(arParams.get(0)));
            		boolean bReadOnly = convertToBoolean(VarTable.get(arParams.get(1)));

            		File f = new File(fullFile);
            		if (f.exists() && !f.isDirectory())
            		{
            			if (bReadOnly)
            			{
            				f.setReadOnly();
            				ReturnValue = Boolean.TRUE;
            			}
            			else if (!f.canWrite())
            			{
            				//Need to copy then delete and rename
            				String sDrive = dosutil.getFileDrive(fullFile);
            				String sPath = dosutil.getFileDir(fullFile);
            				String tempName = sDrive + sPath + TPasswordService.generateSalt(4) + ".$$$";
            				String result = dosutil.copyFile(fullFile, tempName, 0, false, "", "", "");
            				if (result.equalsIgnoreCase("ok"))
            				{
            					if (dosutil.deleteFile(fullFile))
            					{
            				        File fTemp = new File(tempName);
            						fTemp.renameTo(f);
            						ReturnValue = Boolean.TRUE;
            					}
            					else
            					{
            						String errMsg = "Error in fileSetReadOnly: Unable to delete " + fullFile;
            						MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3, errMsg);
            						ReturnValue = Boolean.FALSE;

            					}
            				}
            				else
            				{
        						String errMsg = "Error in fileSetReadOnly: " + result;
        						MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3, errMsg);
        						ReturnValue = Boolean.FALSE;
            				}
            			}
            			else
            			{
            				//file is already writeable
            				ReturnValue = Boolean.TRUE;
            			}
            		}
            		else
            			ReturnValue = Boolean.FALSE;
		            
	            }

	            break;
	        }		      
						            	
	            	
			//Records the status of an agent
	        case 612:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String strClient = convertToString(VarTable.get(arParams.get(0)));

            		getAgentStatus().recordAgentStatus(strClient);
	            	
        			ReturnValue = "ok";
	            }

	            break;
	        }		      
						            	
	            	
			//Reports the status of an agent
	        case 613:{
            	ReturnValue = null;

	            if (ParamCount > 5) 
	            {
            		String Port = convertToString(VarTable.get(arParams.get(0)));
            		String CanonicalName = convertToString(VarTable.get(arParams.get(1)));
                	int Status = (int)convertToNumber(VarTable.get(arParams.get(2)));
            		String KioskName = convertToString(VarTable.get(arParams.get(3)));
            		String OwnerID = convertToString(VarTable.get(arParams.get(4)));
            		String AgentVersion = convertToString(VarTable.get(arParams.get(5)));
            		boolean HasChanges = false;
            		if (ParamCount > 6)
            			HasChanges = convertToBoolean(VarTable.get(arParams.get(6)));
                	int MinsUntilNextPoll = 0;
                	if (ParamCount > 7)
                		MinsUntilNextPoll = (int)convertToNumber(VarTable.get(arParams.get(7)));
            		String RequestParams = "";
            		if (ParamCount > 8)
            			RequestParams = convertToString(VarTable.get(arParams.get(8)));

            		//Keep only the script parameters, joined with '~'
            		String AgentScripts = "";
            		if (RequestParams.length() > 0)
            		{
            			String[] arRequestParams = charutil.getSubStringArray(RequestParams, '&', true);
            			if (arRequestParams != null && arRequestParams.length > 0)
            			{
            				for (int i = 0; i < arRequestParams.length; i++)
            				{
            					int j = arRequestParams[i].indexOf("=");
            					if (j >= 0)
            					{
            						String strName = arRequestParams[i].substring(0, j);
            						if ("EXECAGENTSCRIPT|USER-AGENT|REMOTEIP|DOCUMENTID|WIDGET|CONTAINERITEMID|ISMOBILEDOC"
            								.indexOf(strName.toUpperCase()) < 0)
            						{
            							String strValue = arRequestParams[i].length() > j + 1 ? arRequestParams[i].substring(j + 1) : "";
            							if (AgentScripts.length() > 0)
            								AgentScripts = AgentScripts + "~";
            							AgentScripts = AgentScripts + strName + "=" + strValue;
            						}
            					}
            				}
            			}
            		}
            		
            		getAgentStatus().reportAgentStatus(Port, CanonicalName, Status, KioskName, OwnerID, AgentVersion, HasChanges, MinsUntilNextPoll, AgentScripts);
			        	
        			ReturnValue = "ok";
	            }

	            break;
	        }		      
						            	
	            	
			//execAgentScript(<DocumentID>,<Widget>,<Params>,<Source>,<Wait>)
	        case 614:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
	            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
	            	boolean Wait = true;
					if (ParamCount == 1)
					{
						String strCommands = convertToString(VarTable.get(arParams.get(0)));
						String[] arCommands = charutil.getSubStringArray(strCommands, '&', false);
						if (arCommands == null)
						{
							ReturnValue = null;
							break;
						}
						for (int i = 0; i < arCommands.length; i++)
						{
							int j = arCommands[i].indexOf('=');
							if (j > 0)
							{
								String strName = arCommands[i].substring(0,j);
								String strValue = j + 1 < arCommands[i].length() ? arCommands[i].substring(j+1) : "";	
							    if (!strName.equalsIgnoreCase("network") && !strName.equalsIgnoreCase("ID") &&
							    	!strName.equalsIgnoreCase("user-agent") && !strName.equalsIgnoreCase("cookie"))
								{
									if (strName.equalsIgnoreCase("wait"))
										Wait = charutil.boolval(strValue);
									else
										sbFormula.append("&" + arCommands[i]);
								}
							}
						}
						sbFormula.append("&ContainerItemID=AgentScript&ExecAgentScript=true");
					}
					else
					{
						String DocID = convertToString(VarTable.get(arParams.get(0)));
						sbFormula.append("DocumentID=" + DocID);

						String Widget = convertToString(VarTable.get(arParams.get(1)));
						sbFormula.append("&Widget=" + Widget);
						
						sbFormula.append("&ContainerItemID=AgentScript&ExecAgentScript=true");
						
						if (ParamCount > 2)
						{
							String strParams = convertToString(VarTable.get(arParams.get(2))).trim();
							sbFormula.append("&" + strParams);
						}

						if (ParamCount > 3)
						{
							String Source = convertToString(VarTable.get(arParams.get(3))).trim();
							sbFormula.append("&Source=" + Source);
						}

						Wait = ParamCount > 4 ? convertToBoolean(VarTable.get(arParams.get(4))) : true;
					}
					
					sbFormula.append("\")");

					boolean Connected = NotificationClient == null ? false : NotificationClient.isConnected();
					String strSource = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))).trim()
							: Application.getTokenValue("AspectHashID");
					if (strSource.trim().length() == 0)
						strSource = Application.getTokenValue("AspectHashID");
					if (!Connected && !strSource.equalsIgnoreCase(Application.getTokenValue("AspectHashID")))
					{
						ReturnValue = "Error: Cannot exec remote agent because not connected to server";
						break;
					}

					if (Wait)
					{
						TExecAgentThread thread = new TExecAgentThread(sbFormula.toString());
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
						while (thread.isAlive())
						{
							Thread.yield();
							if (Math.random() < .1)
							{
								try
								{
									Thread.sleep(1L);
								}
								catch (Exception e)
								{
									
								}
							}
						}
						ReturnValue = thread.getResult();
					}
					else
					{
						String formula = sbFormula.toString();
						Thread BackThread = new Thread()
						{
							public void run() 
							{
								new TFormulaEvaluator().getFormulaValue(formula);
							}
						};
						BackThread.setPriority(Thread.MIN_PRIORITY);
						BackThread.start();
						ReturnValue = "ok";
					}
		            
	            }

	            break;
	        }		      
						            	
	            	
			//dirCreate(<Directory>,<ForceCreate>)
	        case 615:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String DirName = convertToString(VarTable.get(arParams.get(0)));
            		boolean ForceCreate = false;
            		if (ParamCount > 1)
                		ForceCreate = convertToBoolean(VarTable.get(arParams.get(1)));
		            
            		File dir = new File(DirName);
            		if (!dir.exists())
            		{
            			if (ForceCreate)
            			{
            				if (dir.mkdirs())
            					ReturnValue = Boolean.TRUE;
            				else
            					ReturnValue = Boolean.FALSE;
            			}
            			else
            				ReturnValue = Boolean.FALSE;
            		}
            		else
            		{
            			if (dir.isDirectory())
                       		ReturnValue = Boolean.TRUE;
            			else
                    		ReturnValue = Boolean.FALSE;
            		}
            		            		
	            }

	            break;
	        }

			//refreshAspectAgentObjects()
	        case 616: {
            	TActionList.updateActionList(true);

        	break;
	    }      

			//refreshAspectAgentSensors()
	        case 617:{
            	TSensorList.updateSensorList(true);
	            break;
	        }		      

			//distanceBetweenNumericCoords(<X1>,<X2>)
	        case 618: {
            	ReturnValue = null;
	            if (ParamCount > 1) 
	            {
	            double point1 = Double.valueOf(convertToNumber(VarTable.get(arParams.get(0))));
	            double point2 = Double.valueOf(convertToNumber(VarTable.get(arParams.get(1))));
     		   ReturnValue = 69.172 * Math.abs(point1 - point2);
	            }
            	break;
        	}	        	
            
			//distanceBetweenGeoCoords(<X1>,<X2>,<Latitude>)
	     case 619: {
            	ReturnValue = null;
	            if (ParamCount > 2) 
	            {
	            double point1 = convertToNumber(VarTable.get(arParams.get(0)));
	            double point2 = convertToNumber(VarTable.get(arParams.get(1)));
     		    double point3 = convertToNumber(VarTable.get(arParams.get(2)));
     		   ReturnValue = Math.acos(Math.toRadians(point3))*69.172*Math.abs(point1-point2);
	            }
            	break;
	        }


			//Image tag for an image on the image host
	        case 620:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String ImageName = convertToString(VarTable.get(arParams.get(0)));
	            	String Attributes = ParamCount > 1 ? convertToString(VarTable.get(arParams.get(1))) : "";
	            	ReturnValue = "<img src=\"" + Application.getTokenValue("ImageHostUrl") + ImageName + "\" " + Attributes + ">";
	            }
	            break;
	        }


			//Loads an XML document
	        case 621:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	getXmlDocument(convertToString(VarTable.get(arParams.get(0))),
	            			convertToString(VarTable.get(arParams.get(1))));
	            	ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }


			//Returns matching elements of a loaded XML document, delimited by '|'
	        case 622:
	        {
	            ReturnValue = null;
	            if (ParamCount > 3)
	            {
	            	String XmlID = convertToString(VarTable.get(arParams.get(0)));
	            	String ElementName = convertToString(VarTable.get(arParams.get(1)));
	            	String KeyName = convertToString(VarTable.get(arParams.get(2)));
	            	String KeyValue = convertToString(VarTable.get(arParams.get(3)));
	            	Document xmlDocument = getXmlDocument(XmlID, null);
	            	if (xmlDocument != null)
	            	{
	            		String[] elements = xmlutil.getElements(xmlDocument, ElementName, KeyName, KeyValue);
	            		if (elements == null)
	            		{
	            			ReturnValue = "";
	            			break;
	            		}
	            		StringBuilder sbElements = new StringBuilder();
	            		for (int i = 0; i < elements.length; i++)
	            			sbElements.append('|' + elements[i]);
	            		if (sbElements.length() > 0)
	            			sbElements.deleteCharAt(0);
	            		ReturnValue = sbElements.toString();
	            	}
	            	else
	            		Aspect.MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null,
	            				4, "Cannot open XML file: " + XmlID);
	            }
	            break;
	        }


			//Adds to the package list
	        case 623:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String PackageName = convertToString(VarTable.get(arParams.get(0)));
	            	MainWin.addToPackageList(PackageName);
	            }
	            break;
	        }


			//Tests whether the items of one list are in another
	        case 624:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String List1 = convertToString(VarTable.get(arParams.get(0)));
	            	String List2 = convertToString(VarTable.get(arParams.get(1)));
	            	char cDelim1 = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))).charAt(0) : ',';
	            	char cDelim2 = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))).charAt(0) : ',';
	            	String[] arList1 = charutil.getSubStringArray(List1, cDelim1, true);
	            	String[] arList2 = charutil.getSubStringArray(List2, cDelim2, true);
	            	if (arList1 != null && arList2 != null)
	            		ReturnValue = new Boolean(charutil.inSet(arList1, arList2));
	            	else
	            		ReturnValue = Boolean.FALSE;
	            }
	            break;
	        }


			//Township/range/section of a coordinate
	        case 625:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	ReturnValue = geocode.getTRS(convertToNumber(VarTable.get(arParams.get(0))),
	            			convertToNumber(VarTable.get(arParams.get(1))),
	            			ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : "NAD83");
	            }
	            break;
	        }


			//Tests whether a script driver is valid
	        case 626:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	TAspectDriver scriptDriver = getScriptDriver(convertToString(VarTable.get(arParams.get(0))));
	            	if (scriptDriver != null)
	            		ReturnValue = scriptDriver.isValid();
	            	else
	            		ReturnValue = false;
	            }
	            break;
	        }


			//Most recent modification time of the matching files
	        case 627:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String FileSpec = charutil.replaceAllSubstrings(convertToString(VarTable.get(arParams.get(0))), "*.*", "*");
	            	boolean bRecurse = ParamCount > 1 ? convertToBoolean(VarTable.get(arParams.get(1))) : false;
	            	boolean bOption = ParamCount > 2 ? convertToBoolean(VarTable.get(arParams.get(2))) : false;
	            	int Option = ParamCount > 3 ? (int)convertToNumber(VarTable.get(arParams.get(3))) : 0;
	            	String Filter = ParamCount > 4 ? convertToString(VarTable.get(arParams.get(4))) : "";
	            	String[] arFiles;
	            	if (ParamCount > 4)
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(FileSpec, 1, bRecurse, bOption, Option, Filter), '|', false);
	            	else
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(0, FileSpec, 1, bRecurse, bOption, Option), '|', false);
	            	if (arFiles != null)
	            	{
	            		if (arFiles.length == 0)
	            		{
	            			ReturnValue = new Date(0L);
	            			break;
	            		}
	            		long LastModified = 0L;
	            		for (int i = 0; i < arFiles.length; i++)
	            			LastModified = Math.max(LastModified, new File(arFiles[i]).lastModified());
	            		ReturnValue = new Date(LastModified);
	            	}
	            	else
	            		ReturnValue = new Date(0L);
	            }
	            break;
	        }


			//Seconds since the most recent modification of the matching files
	        case 628:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String FileSpec = charutil.replaceAllSubstrings(convertToString(VarTable.get(arParams.get(0))), "*.*", "*");
	            	boolean bRecurse = ParamCount > 1 ? convertToBoolean(VarTable.get(arParams.get(1))) : false;
	            	boolean bOption = ParamCount > 2 ? convertToBoolean(VarTable.get(arParams.get(2))) : false;
	            	int Option = ParamCount > 3 ? (int)convertToNumber(VarTable.get(arParams.get(3))) : 0;
	            	String Filter = ParamCount > 4 ? convertToString(VarTable.get(arParams.get(4))) : "";
	            	String[] arFiles;
	            	if (ParamCount > 4)
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(FileSpec, 1, bRecurse, bOption, Option, Filter), '|', false);
	            	else
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(0, FileSpec, 1, bRecurse, bOption, Option), '|', false);
	            	if (arFiles != null)
	            	{
	            		if (arFiles.length == 0)
	            		{
	            			ReturnValue = new Double(-1.0);
	            			break;
	            		}
	            		long LastModified = 0L;
	            		for (int i = 0; i < arFiles.length; i++)
	            			LastModified = Math.max(LastModified, new File(arFiles[i]).lastModified());
	            		ReturnValue = new Double((new Date().getTime() - LastModified) / 1000L);
	            	}
	            	else
	            		ReturnValue = new Double(-1.0);
	            }
	            break;
	        }


			//True if the name starts with "__" or "#"
	        case 629:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Name = convertToString(VarTable.get(arParams.get(0)));
	            	ReturnValue = !Name.startsWith("__") && !Name.startsWith("#") ? Boolean.FALSE : Boolean.TRUE;
	            }
	            break;
	        }


			//True unless the name starts with "__" or "#"
	        case 630:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Name = convertToString(VarTable.get(arParams.get(0)));
	            	ReturnValue = !Name.startsWith("__") && !Name.startsWith("#") ? Boolean.TRUE : Boolean.FALSE;
	            }
	            break;
	        }


			//Reads a value from Aspect_Preferences
	        case 631:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String PrefName = convertToString(VarTable.get(arParams.get(0)));
	            	String DefaultValue = ParamCount > 1 ? convertToString(VarTable.get(arParams.get(1))) : "";
	            	TAspectDriver aspDriver = new TAspectDriver("Aspect_Preferences", 1, true, false, "");
	            	int RecNum = aspDriver.getMatchingRecordAbsolute("(Name=\"" + PrefName + "\")", 0);
	            	if (RecNum >= 0)
	            		ReturnValue = convertToString(aspDriver.getFieldAbsolute("Value", RecNum));
	            	else
	            		ReturnValue = DefaultValue;
	            	aspDriver.dispose();
	            }
	            break;
	        }


			//Writes a value to Aspect_Preferences
	        case 632:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String PrefName = convertToString(VarTable.get(arParams.get(0)));
	            	String PrefValue = convertToString(VarTable.get(arParams.get(1)));
	            	TAspectDriver aspDriver = new TAspectDriver("Aspect_Preferences", 1, true, false, "");
	            	int RecNum = aspDriver.getMatchingRecordAbsolute("(Name=\"" + PrefName + "\")", 0);
	            	if (RecNum < 0)
	            	{
	            		RecNum = aspDriver.initializeNewRecord();
	            		aspDriver.putFieldAbsolute("Name", RecNum, PrefName);
	            	}
	            	aspDriver.putFieldAbsolute("Value", RecNum, PrefValue);
	            	ReturnValue = PrefValue;
	            	aspDriver.dispose();
	            }
	            break;
	        }


			//Map tile column of a longitude at a zoom level
	        case 633:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	convertToNumber(VarTable.get(arParams.get(0)));
	            	double Longitude = convertToNumber(VarTable.get(arParams.get(1)));
	            	int Zoom = (int)convertToNumber(VarTable.get(arParams.get(2)));
	            	int TileX = (int)Math.floor((256.0 * Math.pow(2.0, Zoom - 1)
	            			+ Longitude * (256.0 * Math.pow(2.0, Zoom) / 360.0)) / 256.0);
	            	ReturnValue = new Double(TileX);
	            }
	            break;
	        }


			//Map tile row of a latitude at a zoom level
	        case 634:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	double Latitude = convertToNumber(VarTable.get(arParams.get(0)));
	            	convertToNumber(VarTable.get(arParams.get(1)));
	            	double Zoom = (int)convertToNumber(VarTable.get(arParams.get(2)));
	            	double SinLat = Math.min(Math.max(Math.sin(Latitude * 3.141592653589793 / 180.0), -0.9999), 0.9999);
	            	int TileY = (int)Math.floor((256.0 * Math.pow(2.0, Zoom - 1.0) + 0.5
	            			* Math.log((1.0 + SinLat) / (1.0 - SinLat)) * (-256.0 * Math.pow(2.0, Zoom) / 6.283185307179586))
	            			/ 256.0);
	            	ReturnValue = new Double(TileY);
	            }
	            break;
	        }


			//Validates the header of a data file
	        case 635:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String FileName = convertToString(VarTable.get(arParams.get(0)));
	            	String StructName = convertToString(VarTable.get(arParams.get(1)));
	            	boolean bOption = ParamCount > 2 ? convertToBoolean(VarTable.get(arParams.get(2))) : false;
	            	TDriverStruct driverStruct = TDriverStruct.getDriverStruct(StructName);
	            	ReturnValue = new Double(TAspectFile.validateFileHeader(FileName, driverStruct.getRecordSize(), bOption));
	            }
	            break;
	        }


			//Full path of a store data file
	        case 636:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String FileName = convertToString(VarTable.get(arParams.get(0)));
	            	String StoreID = convertToString(VarTable.get(arParams.get(1)));
	            	String Suffix = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : "";
	            	String DefaultFile = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))) : "";
	            	if (StoreID.length() != 0 && !StoreID.startsWith("#"))
	            	{
	            		String StoreDir = convertToString(getFormulaValue("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\""
	            				+ StoreID + "\",0)"));
	            		if (StoreDir.length() == 0)
	            		{
	            			ReturnValue = "";
	            			break;
	            		}
	            		StoreDir = dosutil.addTrailingSlash(StoreDir);
	            		String FullFile;
	            		if (Suffix.length() > 0 && !Suffix.startsWith("#"))
	            			FullFile = StoreDir + FileName + "." + Suffix + ".bin";
	            		else
	            		{
	            			FullFile = StoreDir + FileName;
	            			if (FullFile.toUpperCase().indexOf(".BIN") < 0)
	            				FullFile = FullFile + ".bin";
	            		}
	            		ReturnValue = FullFile;
	            	}
	            	else
	            		ReturnValue = DefaultFile.startsWith("#") ? "" : dosutil.getFileDrive(DefaultFile) + dosutil.getFileDir(DefaultFile) + FileName;
	            }
	            break;
	        }


			//Formats a size as text or as an html table
	        case 637:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	String Quantity = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String QtyFormat = ParamCount > 4 ? charutil.replaceChar(convertToString(VarTable.get(arParams.get(1))), '|', ',')
	            			: "0.00";
	            	double Prefix = convertToNumber(VarTable.get(arParams.get(2)));
	            	String PrefixFormat = charutil.replaceChar(convertToString(VarTable.get(arParams.get(3))), '|', ',');
	            	String Description = convertToString(VarTable.get(arParams.get(4)));
	            	boolean PlainText = ParamCount > 5 ? convertToBoolean(VarTable.get(arParams.get(5))) : false;
	            	NumberFormat nf = NumberFormat.getInstance();
	            	String strHtml = "<table class='format_size'><tr>";
	            	String strText = "";
	            	if (Quantity.length() > 0)
	            	{
	            		((DecimalFormat)nf).applyPattern(QtyFormat);
	            		if (PlainText)
	            			strText = strText + nf.format(charutil.dval(Quantity)) + " ";
	            		else
	            		{
	            			int Width = 0;
	            			for (int i = 0; i < QtyFormat.length(); i++)
	            				if (QtyFormat.charAt(i) == '#' || QtyFormat.charAt(i) == '0')
	            					Width += 6;
	            			strHtml = strHtml + "<td style='width:" + Integer.toString(Width)
	            					+ "px; border:none;margin 0px;padding:0px' class='format_size_quantity'>"
	            					+ nf.format(charutil.dval(Quantity)) + "</td>";
	            			strHtml = strHtml + "<td style='width:10px;margin:0px;padding:0px;border:none'>&nbsp;</td>";
	            		}
	            	}
	            	if (Prefix != 1.0 || !PrefixFormat.equalsIgnoreCase("#.##"))
	            	{
	            		((DecimalFormat)nf).applyPattern(PrefixFormat);
	            		if (PlainText)
	            			strText = strText + nf.format(Prefix) + "-";
	            		else
	            		{
	            			int Width = 0;
	            			for (int i = 0; i < PrefixFormat.length(); i++)
	            				if (PrefixFormat.charAt(i) == '#' || PrefixFormat.charAt(i) == '0')
	            					Width += 6;
	            			strHtml = strHtml + "<td style='width:" + Integer.toString(Width)
	            					+ "px; border:none;margin 0px;padding:0px' class='format_size_prefix'>"
	            					+ nf.format(Prefix) + "-</td>";
	            		}
	            	}
	            	if (PlainText)
	            		ReturnValue = strText + Description;
	            	else
	            		ReturnValue = strHtml + "<td style='border:none;margin:0px;padding:0px' class='format_size_description'>"
	            				+ Description + "</td>" + "</tr></table>";
	            }
	            break;
	        }


			//convertSize(<ItemID>,<Param>,<Qty>,<FromPrefix>,<FromSizeID>,<ToPrefix>,<ToSizeID>)
	        case 638:
	        {
	            ReturnValue = null;
	            if (ParamCount > 6)
	            {
	            	String ItemID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String ItemParam = convertToString(VarTable.get(arParams.get(1))).trim();
	            	double Qty = convertToNumber(VarTable.get(arParams.get(2)));
	            	if (Double.isNaN(Qty))
	            	{
	            		System.out.println("Invalid FromAmount: " + VarTable.get(arParams.get(2)));
	            		Qty = 0.0;
	            	}
	            	if (Qty == 0.0)
	            		Qty = 1.0;
	            	double FromPrefix = convertToNumber(VarTable.get(arParams.get(3)));
	            	String FromSizeID = convertToString(VarTable.get(arParams.get(4))).trim();
	            	double ToPrefix = convertToNumber(VarTable.get(arParams.get(5)));
	            	String ToSizeID = convertToString(VarTable.get(arParams.get(6))).trim();
	            	Double dResult = invutil.convertSize(ItemID, ItemParam, Qty, FromPrefix, FromSizeID, ToPrefix, ToSizeID);
	            	if (Double.isNaN(dResult.doubleValue()))
	            	{
	            		invutil.recordErrorInConvertSize(ItemID,
	            				"Error in convertSize (nan): ItemID=" + ItemID + "Qty=" + Qty + " FromPrefix="
	            				+ FromPrefix + " FromSizeID=" + FromSizeID + " ToPrefix=" + ToPrefix
	            				+ " ToSizeID=" + ToSizeID);
	            		ReturnValue = new Double(0.0);
	            		break;
	            	}
	            	ReturnValue = dResult;
	            }
	            break;
	        }


			//calcLegitimateUsage(<MenuItemID>,<Param>,<Qty>,<Param>,<Param>,<Driver>)
	        case 639:
	        {
	            ReturnValue = null;
	            if (ParamCount > 5)
	            {
	            	String MenuItemID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String ItemParam = convertToString(VarTable.get(arParams.get(1))).trim();
	            	double Qty = convertToNumber(VarTable.get(arParams.get(2)));
	            	if (Double.isNaN(Qty))
	            	{
	            		MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4,
	            				"Error in calcLegitimateUsage: Qty is NAN. MenuItemID=" + MenuItemID);
	            	}
	            	ReturnValue = invutil.calcLegitimateUsage(MenuItemID, ItemParam, Qty,
	            			convertToNumber(VarTable.get(arParams.get(3))),
	            			convertToString(VarTable.get(arParams.get(4))).trim(),
	            			getScriptDriver(convertToString(VarTable.get(arParams.get(5))).trim()), null, null);
	            }
	            break;
	        }


			//calcPrice
	        case 640:
	        {
	            ReturnValue = null;
	            if (ParamCount > 5)
	            {
	            	ReturnValue = invutil.calcPrice(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			convertToString(VarTable.get(arParams.get(1))).trim(),
	            			convertToDate(VarTable.get(arParams.get(2))), convertToNumber(VarTable.get(arParams.get(3))),
	            			convertToNumber(VarTable.get(arParams.get(4))),
	            			convertToString(VarTable.get(arParams.get(5))).trim(),
	            			ParamCount > 6 ? getScriptDriver(convertToString(VarTable.get(arParams.get(6))).trim()) : null);
	            }
	            break;
	        }


			//crc(<String>)
	        case 641:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            	ReturnValue = charutil.crc(convertToString(VarTable.get(arParams.get(0))));
	            break;
	        }


			//Keeps only the digits of a string
	        case 642:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Source = convertToString(VarTable.get(arParams.get(0)));
	            	StringBuilder sbDigits = new StringBuilder();
	            	for (int i = 0; i < Source.length(); i++)
	            	{
	            		char c = Source.charAt(i);
	            		if (c >= '0' && c <= '9')
	            			sbDigits.append(c);
	            	}
	            	ReturnValue = sbDigits.toString();
	            }
	            break;
	        }


			//dumpPendingNotifications()
	        case 643:
	        {
	        	if (NotificationServer == null)
	        		ReturnValue = "Cannot dump pending notifications because notification server is not initialized";
	        	else
	        		ReturnValue = TNotificationServer.Notification_ServerSide.dumpPendingNotifications();
	            break;
	        }


			//Lists the S3 buckets
	        case 644:
	        {
	        	String[] arBuckets = s3.listBuckets();
	        	if (arBuckets == null)
	        	{
	        		ReturnValue = "";
	        		break;
	        	}
	        	StringBuilder sbBuckets = new StringBuilder();
	        	for (int i = 0; i < arBuckets.length; i++)
	        	{
	        		if (sbBuckets.length() > 0)
	        			sbBuckets.append(",");
	        		sbBuckets.append(arBuckets[i]);
	        	}
	        	ReturnValue = sbBuckets.toString();
	            break;
	        }


			//Lists the keys of an S3 bucket
	        case 645:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Bucket = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String[] arKeys;
	            	if (ParamCount > 1)
	            		arKeys = s3.listKeys(Bucket, convertToString(VarTable.get(arParams.get(1))).trim());
	            	else
	            		arKeys = s3.listKeys(Bucket);
	            	if (arKeys == null)
	            	{
	            		ReturnValue = "";
	            		break;
	            	}
	            	StringBuilder sbKeys = new StringBuilder();
	            	for (int i = 0; i < arKeys.length; i++)
	            	{
	            		if (sbKeys.length() > 0)
	            			sbKeys.append(",");
	            		sbKeys.append(arKeys[i]);
	            	}
	            	ReturnValue = sbKeys.toString();
	            }
	            break;
	        }


			//Writes the AWS credentials file, keeping a backup of the old one
	        case 646:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String AccessKeyID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String SecretKey = convertToString(VarTable.get(arParams.get(1))).trim();
	            	String HomeDir = dosutil.addTrailingSlash(System.getProperty("user.home"));
	            	String CredFile = HomeDir + ".aws/credentials";
	            	String BackupFile = HomeDir + ".aws/credentials_" + dateutil.formatDate(new Date(), "MMddyyyy_HHmmss");
	            	String Content = "";
	            	String NewContent = "";
	            	if (dosutil.fileExists(CredFile))
	            	{
	            		dosutil.copyFile(CredFile, BackupFile, false);
	            		Content = charutil.replaceAllSubstrings(TAsciiInput.getEntireFile(CredFile), "\r\n", "\n");
	            	}
	            	String[] arLines = charutil.getSubStringArray(Content.trim(), '\n', false);
	            	if (arLines == null)
	            	{
	            		String Header = "[default]\r\n" + "aws_access_key_id = " + AccessKeyID + "\r\n";
	            		TAsciiOutput.writeContent(CredFile, Header + "aws_secret_access_key = " + SecretKey + "\r\n");
	            		ReturnValue = Boolean.TRUE;
	            		break;
	            	}
	            	boolean KeyIDWritten = false;
	            	boolean SecretWritten = false;
	            	for (int i = 0; i < arLines.length; i++)
	            	{
	            		String[] arPair = charutil.getSubStringArray(arLines[i], '=', true);
	            		if (arPair != null && arPair.length > 1)
	            		{
	            			if (!KeyIDWritten && arPair[0].trim().equalsIgnoreCase("aws_access_key_id"))
	            			{
	            				NewContent = NewContent + "aws_access_key_id = " + AccessKeyID + "\r\n";
	            				KeyIDWritten = true;
	            			}
	            			else if (!SecretWritten && arPair[0].trim().equalsIgnoreCase("aws_secret_access_key"))
	            			{
	            				NewContent = NewContent + "aws_secret_access_key = " + SecretKey + "\r\n";
	            				SecretWritten = true;
	            			}
	            			else
	            				NewContent = NewContent + arLines[i] + "\r\n";
	            		}
	            		else
	            			NewContent = NewContent + arLines[i] + "\r\n";
	            	}
	            	if (!KeyIDWritten)
	            		NewContent = NewContent + "aws_access_key_id = " + AccessKeyID + "\r\n";
	            	if (!SecretWritten)
	            		NewContent = NewContent + "aws_secret_access_key = " + SecretKey + "\r\n";
	            	TAsciiOutput.writeContent(CredFile, NewContent);
	            	ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }


			//Reads the AWS credentials file
	        case 647:
	        {
	        	String HomeDir = dosutil.addTrailingSlash(System.getProperty("user.home"));
	        	String Content = charutil.replaceAllSubstrings(TAsciiInput.getEntireFile(HomeDir + ".aws/credentials"),
	        			"\r\n", "\n");
	        	String AccessKeyID = "";
	        	String SecretKey = "";
	        	String[] arLines = charutil.getSubStringArray(Content, '\n', true);
	        	if (arLines != null)
	        	{
	        		for (int i = 0; i < arLines.length; i++)
	        		{
	        			String[] arPair = charutil.getSubStringArray(arLines[i], '=', true);
	        			if (arPair != null && arPair.length > 1)
	        			{
	        				if (arPair[0].trim().equalsIgnoreCase("aws_access_key_id"))
	        					AccessKeyID = arPair[1].trim();
	        				if (arPair[0].trim().equalsIgnoreCase("aws_secret_access_key"))
	        					SecretKey = arPair[1].trim();
	        			}
	        		}
	        	}
	        	ReturnValue = AccessKeyID + "," + SecretKey;
	            break;
	        }


			//Downloads an S3 object
	        case 648:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	String Bucket = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String Key = convertToString(VarTable.get(arParams.get(1))).trim();
	            	String TargetFile = convertToString(VarTable.get(arParams.get(2))).trim();
	            	S3Object s3Object = s3.getObject(Bucket, Key);
	            	ReturnValue = s3Object == null ? Boolean.FALSE : new Boolean(s3.downloadObject(s3Object, TargetFile));
	            }
	            break;
	        }


			//Last modification time of an S3 object
	        case 649:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	S3Object s3Object = s3.getObject(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			convertToString(VarTable.get(arParams.get(1))).trim());
	            	ReturnValue = s3Object == null ? new Date(0L) : s3.getLastModified(s3Object);
	            }
	            break;
	        }


			//Length of an S3 object
	        case 650:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	S3Object s3Object = s3.getObject(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			convertToString(VarTable.get(arParams.get(1))).trim());
	            	ReturnValue = s3Object == null ? 0.0 : (double)s3.getLength(s3Object);
	            }
	            break;
	        }


			//Aspect6 integer ID of a string
	        case 651:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String ID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	ReturnValue = new Double(Aspect6IntID.getID(ID));
	            }
	            break;
	        }


			//counterCreate(<CounterName>,<Ttl>)
	        case 652:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	ReturnValue = counterCreate(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			(long)convertToNumber(VarTable.get(arParams.get(1))));
	            }
	            break;
	        }


			//counterAddEvent(<CounterName>,<Description>,<Metadata>)
	        case 653:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String Description = ParamCount > 1 ? convertToString(VarTable.get(arParams.get(1))).trim() : "";
	            	String Metadata = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))).trim() : "";
	            	ReturnValue = new Boolean(counterAddEvent(CounterName, Description, Metadata));
	            }
	            break;
	        }


			//counterCountEvents(<CounterName>,<From>,<To>)
	        case 654:
	        case 655:
	        case 656:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	if (ParamCount == 1)
	            		ReturnValue = new Double(counterCountEvents(CounterName));
	            	else if (ParamCount == 2)
	            	{
	            		double From = convertToNumber(VarTable.get(arParams.get(1)));
	            		ReturnValue = new Double(counterCountEvents(CounterName, (long)From));
	            	}
	            	else if (ParamCount == 3)
	            	{
	            		double From = convertToNumber(VarTable.get(arParams.get(1)));
	            		double To = convertToNumber(VarTable.get(arParams.get(2)));
	            		ReturnValue = new Double(counterCountEvents(CounterName, (long)From, (long)To));
	            	}
	            }
	            break;
	        }


			//counterDispose(<CounterName>)
	        case 657:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	ReturnValue = new Boolean(counterDispose(CounterName));
	            }
	            break;
	        }


			//getCounterInfo(<CounterName>,<OutputFile>)
	        case 658:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String OutputFile = convertToString(VarTable.get(arParams.get(1))).trim();
	            	System.out.println("getCounterInfo String1=" + CounterName + " String2=" + OutputFile);
	            	StringBuilder sbInfo = new StringBuilder();
	            	Enumeration en = hashCounter.keys();
	            	while (en.hasMoreElements())
	            	{
	            		String Key = (String)en.nextElement();
	            		if (CounterName.length() != 0 && !CounterName.equalsIgnoreCase(Key))
	            			continue;
	            		TEventCounter counter = (TEventCounter)hashCounter.get(Key);
	            		counter.removeExpiredEvents();
	            		for (int i = 0; i < counter.arEvents.size(); i++)
	            		{
	            			TCounterEvent event = (TCounterEvent)counter.arEvents.get(i);
	            			sbInfo.append(TPasswordService.generateSalt(4) + "\t");
	            			sbInfo.append(counter.getCounterName() + "\t");
	            			sbInfo.append(Long.toString(counter.getTtl()) + "\t");
	            			sbInfo.append(dateutil.formatDate(new Date(event.getTime()), "MM-dd-yyyy HH:mm:ss:SSS") + "\t");
	            			String Description = charutil.removeChar(charutil.removeChar(charutil.removeChar(event.getDescription(),
	            					'\r'), '\t'), '\n');
	            			sbInfo.append(Description + "\t");
	            			sbInfo.append(event.getMetadata() + "\t\r\n");
	            		}
	            	}
	            	dosutil.deleteFile(OutputFile);
	            	TAsciiOutput output = new TAsciiOutput(OutputFile, '\0', false);
	            	output.writeData(sbInfo.toString());
	            	output.dispose();
	            	ReturnValue = "ok";
	            }
	            break;
	        }


			//counterExists(<CounterName>)
	        case 659:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	ReturnValue = new Boolean(counterExists(CounterName));
	            }
	            break;
	        }


			//getExternalIP()
	        case 660:
	        {
	        	ReturnValue = netutil.getExternalIP();
	            break;
	        }

			//getLocalIP()
	        case 661:
	        {
	        	ReturnValue = netutil.getLocalIP();
	            break;
	        }

			//getLocalHostName()
	        case 662:
	        {
	        	ReturnValue = netutil.getLocalHostName();
	            break;
	        }


			//Status of the notification server loop
	        case 663:
	        {
	        	if (!EnableNotificationServer)
	        	{
	        		ReturnValue = "Error: EnableNotificationServer=false";
	        		break;
	        	}
	        	if (!MainWin.isRunningOnServer())
	        	{
	        		ReturnValue = "Error: Not running on server";
	        		break;
	        	}
	        	long Elapsed = new Date().getTime() - TNotificationServer.tmNotificationServerLastLoop.getTime();
	        	if (Elapsed < 60000L)
	        		ReturnValue = "Ok: " + Long.toString(Elapsed) + "ms since execute";
	        	else
	        		ReturnValue = "Error: " + Long.toString(Elapsed) + "ms since execute";
	            break;
	        }


			//Status of the notification client loop
	        case 664:
	        {
	        	long Now = new Date().getTime();
	        	long Elapsed = Now - TNotificationClient.tmNotificationClientLastLoop.getTime();
	        	if (Elapsed < 60000L)
	        		ReturnValue = "Ok: " + Long.toString(Elapsed) + "ms since execute";
	        	else
	        		ReturnValue = "Error: " + Long.toString(Elapsed) + "ms since execute";
	            break;
	        }


			//Milliseconds since program start
	        case 665:
	        {
	        	long Now = new Date().getTime();
	        	ReturnValue = Now - TMainWin.ProgramStartTime.getTime();
	            break;
	        }


			//Replaces single quotes with double quotes (\' stays a single quote) and %1..%n with the parameters
	        case 666:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Source = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String Marker = TPasswordService.generateSalt(8);
	            	String Result = charutil.replaceAllSubstrings(charutil.replaceChar(charutil.replaceAllSubstrings(Source,
	            			"\\'", Marker), '\'', '"'), Marker, "'");
	            	for (int i = 1; i < ParamCount; i++)
	            	{
	            		String Value = convertToString(VarTable.get(arParams.get(i))).trim();
	            		Result = charutil.replaceAllSubstrings(Result, "%" + i, Value);
	            	}
	            	ReturnValue = Result;
	            }
	            break;
	        }


			//getHomePage(<Params>)
	        case 667:
	        {
	        	String Params = ParamCount > 0 ? convertToString(VarTable.get(arParams.get(0))).trim() : "";
	        	String strCompanyID = charutil.getParamValue(Params, "CompanyID", '&');
	        	String strUserAgent = charutil.getParamValue(Params, "user-agent", '&');
	        	String strRemoteIP = charutil.getParamValue(Params, "RemoteIP", '&');
	        	boolean IsMobile = charutil.boolval(charutil.getParamValue(Params, "Mobile", '&'));
	        	MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3,
	        			"getHomePage: CompanyID=" + strCompanyID + " RemoteIP=" + strRemoteIP + " IsMobile=" + IsMobile
	        			+ " User-agent=" + strUserAgent);
	        	if (MainWin.isRunningOnServer())
	        		ReturnValue = "Network=Greenlight&ID=getWidget&DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Computers In Company&CompanyID="
	        				+ strCompanyID + "&RemoteIP=" + strRemoteIP + "&user-agent=" + strUserAgent;
	        	else if (MainWin.isSupport())
	        		ReturnValue = "Network=Greenlight&ID=getWidget&DocumentID=M2HDPGX49Sct3l6etItu5n1J&Widget=Support Home 2015&RemoteIP="
	        				+ strRemoteIP + "&user-agent=" + strUserAgent;
	        	else
	        		ReturnValue = "Network=Greenlight&ID=getWidget&DocumentID=h0BE4ziTlLytqKxtWLMy5CVY&Widget=BackOffice Home 2015&RemoteIP="
	        				+ strRemoteIP + "&user-agent=" + strUserAgent;
	            break;
	        }


			//tokenize(<String>,<Option>)
	        case 668:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	ReturnValue = charutil.tokenize(convertToString(VarTable.get(arParams.get(0))),
	            			Boolean.valueOf(convertToBoolean(VarTable.get(arParams.get(1)))));
	            }
	            break;
	        }

	        default:break;

	      }
	      return ReturnValue;
	    }



    /**
     * Evaluates the built-in formula functions numbered 669 to 813.
     */
    public Object applyFunctionSub4(Hashtable hashtable, int FunctionID, ArrayList FormulaElements, int ArgIndex, int ArgCount, StringBuilder StringArg, TDriverStructRecord StructRecord) {
        Object Result = null;
        int i = FormulaElements.size();
        String[] subParams;
        String sArgs;
        switch (FunctionID) {
            case 669: //getWidgetByProxy
                Application.setTokenValue("getWidgetByProxy", Long.toString(new Date().getTime()));
                if (i > 3) {
                    String sServerIPAddress = convertToString(hashtable.get(FormulaElements.get(0)));
                    TScriptSocket Socket = getScriptSocket(sServerIPAddress, false);
                    if (Socket != null) {
                        hashScriptSockets.remove(sServerIPAddress);
                        String sRemoteIP = convertToString(hashtable.get(FormulaElements.get(1)));
                        String sUserAgent = convertToString(hashtable.get(FormulaElements.get(2)));
                        String sCookie = convertToString(hashtable.get(FormulaElements.get(3)));
                        sArgs = Socket.getRequestArguments();
                        if (!(("&" + sArgs).toUpperCase()).contains("&DOCUMENTID=") && sArgs.toUpperCase().contains("VIEWID")) {
                            String sSource = charutil.getElementValue(sArgs,"Source",'&');
                            if (!sSource.equalsIgnoreCase(TMainWin.Application.getAspectHashID())) {
                                String sViewID = charutil.getElementValue(sArgs,"ViewID",'&');
                                TComboBoxColl Coll = Application.AppCollections.getCollection("Greenlight_UI_View_Params_by_ID");
                                String sParams = (String) Coll.getValueOfKey(sViewID);
                                if (sParams != null) {
                                    sArgs = sParams + "&" + sArgs;
                                }
                            }
                        }
                        if (sArgs.toUpperCase().contains("GET_RUNNING_SCRIPTS")) {
                            MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client+: getWidgetByProxy " + sArgs);
                        }
                        String sDocumentID = "", sWidget = "", sContainerItemID = "", sViewID = "", sAction = "", sCompanyID = "", sPassword = "", sTargetPage = "";
                        String sSessionID = "", sWebID = "";
                        boolean bDevicePoll = false;
                        subParams = charutil.getSubStringArray(sArgs, '&', false);
                        sDocumentID = charutil.getParamValue(subParams, "DocumentID").trim();
                        sWidget = charutil.replaceChar(charutil.getParamValue(subParams, "Widget").trim(), '+', ' ');
                        sContainerItemID = charutil.getParamValue(subParams, "ContainerItemID").trim();
                        sViewID = charutil.getParamValue(subParams, "ViewID").trim();
                        sAction = charutil.getParamValue(subParams, "Action").trim();
                        sCompanyID = charutil.getParamValue(subParams, "c").trim();
                        sPassword = charutil.getParamValue(subParams, "p").trim();
                        if (sCookie.trim().length() == 0) {
                            sCookie = charutil.getParamValue(subParams, "cookie").trim();
                        }
                        bDevicePoll = (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Login")) || (sWidget.equalsIgnoreCase("Login - Mobile"));
                        boolean bIsMobile = charutil.boolval(charutil.getParamValue(subParams, "EditContainer").trim());
                        String sCloseSession = charutil.getParamValue(subParams, "CloseSession").trim();
                        boolean bCloseSession = sCloseSession.length() > 0;
                        if (bCloseSession) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Closing session: " + sCloseSession);
                            SessionManager.closeSession(sCloseSession, TSession.CLOSED_REASON_LOGGEDOFF);
                        }
                        TSessionObj SessionObj = null;
                        boolean bLocalSession = false;
                        if (sCookie.length() == 0 && (sRemoteIP.trim().equals("127.0.0.1") || sRemoteIP.trim().equals(netutil.getLocalIP()))) {
                            SessionObj = TSession.getLocalSession(sUserAgent);
                            bLocalSession = true;
                        } else {
                            boolean bRobotAccess = false;
                            if (Application.getTokenValue("Aspect_BackOffice_PollPasswd").trim().length() == 0) {
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            } else if (bRobotAccess && sRemoteIP.equals("127.0.0.1")) {
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            } else if (sCookie.length() > 0) {
                                String sCookieParams[] = charutil.getSubStringArray(sCookie, ';', false);
                                sSessionID = charutil.getParamValue(sCookieParams, "session").trim();
                                if (sSessionID.equalsIgnoreCase("local")) {
                                    sSessionID = "";
                                }
                                sWebID = charutil.getParamValue(sCookieParams, "WebID").trim();
                                SessionObj = SessionManager.getSession(sSessionID);
                            } else if (!charutil.suppressMsg(sArgs)) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Error: No session cookie");
                            }
                        }
                        boolean bRegPage = sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2012");
                        boolean bSubmitLoginException2 = TNotification.isLoginException(sDocumentID, sWidget, sContainerItemID, sViewID, subParams);
                        if (SessionObj == null || !SessionManager.isSessionValid(SessionObj, sRemoteIP)) {
                            if (bRegPage) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Processing registration page");
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            }
                            if (bSubmitLoginException2) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Using local session for exception");
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            }
                        }
                        boolean bSrsRegPage = false;
                        if (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2017")
                                && (sContainerItemID.equalsIgnoreCase("510954") || sContainerItemID.equalsIgnoreCase("760502") || sContainerItemID.equalsIgnoreCase("498428"))) {
                            bSrsRegPage = true;
                            if (SessionObj == null) {
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            }
                        }

                        if (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2017") && sAction.equalsIgnoreCase("getSessionID")) {
                            TSessionObj NewSessionObj = SessionManager.addSession(Application.getAspectHashID(), "", sUserAgent, sRemoteIP, sWebID);
                            TSessionObj sessionObj = SessionManager.processLogin(NewSessionObj.getID(), sCompanyID, sPassword);
                            if (sessionObj == null) {
                                NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Invalid Session");
                            } else {
                                NotificationClient.getProxyHandler().sendResponse(Socket, sessionObj.getID());
                            }
                            Result = true;
                            break;
                        }
                        if (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2017") && sAction.equalsIgnoreCase("closesession")) {
                            if (SessionObj != null) {
                                if (!SessionObj.getID().equalsIgnoreCase("local")) {
                                    if (SessionManager.closeSession(SessionObj.getID(), TSession.CLOSED_REASON_LOGGEDOFF)) {
                                        NotificationClient.getProxyHandler().sendResponse(Socket, "Ok: Closed session: " + SessionObj.getID());
                                    } else {
                                        NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Unable to close session: " + SessionObj.getID());
                                    }
                                } else {
                                    NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Not closing local session");
                                }
                            } else {
                                NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Can't close invalid session");
                            }
                            Result = true;
                            break;
                        }
                        if (bDevicePoll && sContainerItemID.length() == 0 && !bIsMobile) {
                            sCompanyID = charutil.getParamValue(subParams, "CompanyID").trim();
                            sPassword = charutil.getParamValue(subParams, "Password").trim();
                            if (MainWin.isRunningOnServer()) {
                                this.getNotificationServer();
                                sCompanyID = TNotificationServer.Notification_ServerSide.getFullCompanyID(sCompanyID);
                            }
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Processing login.  Company=" + sCompanyID);
                            SessionObj = SessionManager.processLogin(sSessionID, sCompanyID, sPassword);
                            if (SessionObj != null) {
                                sTargetPage = charutil.getParamValue(subParams, "TargetPage").trim();
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Login successful");
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Original Target Page: " + sTargetPage);
                                if (sTargetPage.length() > 0) {
                                    sTargetPage = charutil.tokenize(sTargetPage, false) + "&RemoteIP=" + sRemoteIP + "&user-agent=" + sUserAgent;
                                } else {
                                    sArgs = "CompanyID=" + sCompanyID + "&RemoteIP=" + sRemoteIP + "&user-agent=" + sUserAgent + "&Mobile=" + TCacheWidget.isMobileWidget(sDocumentID, sWidget);
                                    sTargetPage = (String) new TFormulaEvaluator().getFormulaValue("getHomePage(\"" + sArgs + "\")");
                                }
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "New Target Page: " + sTargetPage);
                                NotificationClient.addSocketWidgetRequest(Socket, sTargetPage, SessionObj);
                                Result = true;
                                break;
                            } else {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Login unsuccessful");
                            }
                        }
                        if (!bSubmitLoginException2 && !bRegPage && !bLocalSession && !bSrsRegPage
                                && (SessionObj == null || !SessionManager.isSessionValid(SessionObj, sRemoteIP))) {
                            if (sContainerItemID.length() == 0 && sViewID.length() == 0) {
                                //No valid session: send the login page
                                TSessionObj NewSessionObj = SessionManager.addSession(Application.getAspectHashID(), "", sUserAgent, sRemoteIP, sWebID);
                                String sLoginArgs = "Network=Greenlight&ID=getWidget&DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em" + "&Widget=" + "LogIn";
                                sLoginArgs += "&Session1=" + NewSessionObj.getID();
                                sLoginArgs += "&RemoteIP=" + sRemoteIP;
                                if (bCloseSession) {
                                    sLoginArgs += "&TargetPage=";
                                } else if (sArgs.trim().length() > 0) {
                                    sLoginArgs += "&TargetPage=" + charutil.tokenize(sArgs, true);
                                } else {
                                    sLoginArgs += "&TargetPage=";
                                }
                                if (netutil.isLocalNetworkIPAddress(sRemoteIP)) {
                                    String sPollingID = Application.getTokenValue("Aspect_BackOffice_Pref_CompanyPollingID");
                                    if (sPollingID.length() >= 8) {
                                        sPollingID = sPollingID.substring(0, 8);
                                    }
                                    sLoginArgs += "&CompanyID=" + sPollingID;
                                }
                                NotificationClient.addSocketWidgetRequest(Socket, sLoginArgs, NewSessionObj);
                            } else {
                                if (SessionObj == null) {
                                    System.out.println("sRemoteIP=" + sRemoteIP);
                                    System.out.println("sUserAgent=" + sUserAgent);
                                    System.out.println("sCookie=" + (sCookie.length() > 0 ? "(set)" : ""));
                                    System.out.println("Args=" + sArgs);
                                } else {
                                    System.out.println("sRemoteIP=" + sRemoteIP);
                                    System.out.println("sUserAgent=" + sUserAgent);
                                    System.out.println("sCookie=" + (sCookie.length() > 0 ? "(set)" : ""));
                                    System.out.println("Args=" + sArgs);
                                }
                                NotificationClient.getProxyHandler().sendResponse(Socket, "Invalid session");
                            }
                            Result = true;
                            break;
                        }
                        String sAbsoluteURL = sArgs;
                        if (sDocumentID.trim().length() == 0 && sViewID.length() == 0) {
                            netutil.isMobileDevice(sUserAgent);
                            boolean bRequestDesktop = charutil.boolval(charutil.getParamValue(subParams, "RequestDesktop").trim());
                            boolean bRequestMobile = charutil.boolval(charutil.getParamValue(subParams, "RequestMobile").trim());
                            if (bRequestDesktop) {
                                bRequestMobile = false;
                            }
                            String sHomeArgs = "RemoteIP=" + sRemoteIP + "&user-agent=" + sUserAgent + "&Mobile=" + Boolean.toString(false);
                            sAbsoluteURL = (String) new TFormulaEvaluator().getFormulaValue("getHomePage(\"" + sHomeArgs + "\")");
                        } else {
                            if (sAbsoluteURL.toUpperCase().indexOf("REMOTEIP") < 0) {
                                sAbsoluteURL += "&RemoteIP=" + sRemoteIP;
                            }
                            if (sAbsoluteURL.toUpperCase().indexOf("USER-AGENT") < 0) {
                                sAbsoluteURL += "&user-agent=" + sUserAgent;
                            }
                        }
                        String sComputerID = charutil.getParamValue(subParams, "ComputerID").trim();
                        if (sComputerID.length() > 0) {
                            sAbsoluteURL += "&ComputerID=" + sComputerID;
                        }
                        sArgs = charutil.replaceChar(sAbsoluteURL, '+', ' ');
                        sArgs += "&Session1=" + SessionObj.getID() + "&Browser1=" + SessionObj.getBrowserID();
                        NotificationClient.addSocketWidgetRequest(Socket, sArgs, SessionObj);
                        Result = true;
                        break;
                    } else { //Socket == null
                        Result = false;
                        break;
                    }
                }
                break;
            case 670: //serviceExec
                if (i > 1) {
                    String sServiceName = charutil.removeChar(convertToString(hashtable.get(FormulaElements.get(0))).trim(), ' ');
                    if (sServiceName.length() > 0) {
                        String sCommand = convertToString(hashtable.get(FormulaElements.get(1))).trim().toUpperCase();
                        if ("TEST|INSTALL|DELETE|START|STOP".indexOf(sCommand) >= 0) {
                            sArgs = "DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Notification Queries&query=prepareService&ServiceName=" + sServiceName;
                            if (getCache().getCachedContent(0, Application.getAspectHashID(), sArgs, false, "", "").startsWith("ok")) {
                                try {
                                    String sServiceBatFilePath = Application.getHomeDir() + "bin\\service\\";
                                    boolean bIs64bit = System.getenv("ProgramFiles(X86)").trim().length() > 0;
                                    String sElevatedExe = bIs64bit ? "elevate64.exe" : "elevate32.exe";
                                    ProcessBuilder b = new ProcessBuilder(sServiceBatFilePath + sElevatedExe, sServiceBatFilePath + "service.bat", sCommand);
                                    b.directory(new File(sServiceBatFilePath));
                                    System.out.println("command=" + b.command().toString());
                                    b.start();
                                    Result = "ok";
                                } catch (Exception e) {
                                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), e, 4, "Error in serviceExec: " + e.toString());
                                    Result = "Error: " + e.toString();
                                }
                            }
                        } else {
                            Result = "Invalid or missing command";
                        }
                    } else {
                        Result = "Missing service name";
                    }
                }
                break;
            case 671: //process ID of this JVM
                if (i >= 0) {
                    String sProcessName = ManagementFactory.getRuntimeMXBean().getName();
                    int nTokenPos = sProcessName.indexOf("@");
                    if (nTokenPos >= 0) {
                        String sProcessID = sProcessName.substring(0, nTokenPos);
                        int nProcessID = Integer.parseInt(sProcessID);
                        Result = (nProcessID > 0) ? new Double(nProcessID) : new Double(-1);
                    } else {
                        Result = new Double(-1);
                    }
                }
                break;
            case 672: //listServices
                if (i >= 0) {
                    String sOutput = dosutil.listServices();
                    sOutput = charutil.removeChar(sOutput, (char) 13); //carriage-return
                    //Convert LF delimited to comma-delimited
                    String[] subArgs = charutil.getSubStringArray(sOutput, '\n', false);
                    StringBuilder sb = new StringBuilder();
                    if (subArgs != null && subArgs.length > 0) {
                        for (int j = 0; j < subArgs.length; j++) {
                            sb.append(subArgs[j] + ",");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                    }
                    Result = sb.toString();
                }
                break;
            case 673: //whether a service is listed
                if (i >= 0) {
                    String sServiceName = "AspectService";
                    if (i > 0) {
                        sServiceName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    }
                    String sOutput = dosutil.listServices();
                    sOutput = charutil.removeChar(sOutput, (char) 13); //carriage-return
                    String[] subArgs = charutil.getSubStringArray(sOutput, '\n', false);
                    Result = Boolean.FALSE;
                    if (subArgs != null && subArgs.length > 0) {
                        for (int j = 0; j < subArgs.length && !(Boolean) Result; j++) {
                            if (subArgs[j].equalsIgnoreCase(sServiceName)) {
                                Result = Boolean.TRUE;
                            }
                        }
                    }
                }
                break;
            case 674: //getJavaPIDs
                if (i >= 0) {
                    ArrayList vJavaIDs = dosutil.getJavaPIDs();
                    if (vJavaIDs == null) {
                        Result = "";
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < vJavaIDs.size(); j++) {
                            sb.append(((Integer) vJavaIDs.get(j)).toString() + ",");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        Result = sb.toString();
                    }
                }
                break;
            case 675: //serviceInstall
                if (i >= 0) {
                    Result = new Boolean(dosutil.execServiceCommand("install"));
                }
                break;
            case 676: //serviceStart
                if (i >= 0) {
                    Result = new Boolean(dosutil.execServiceCommand("start"));
                }
                break;
            case 677: //serviceStop
                if (i >= 0) {
                    TAsciiInput.getEntireFile("http://127.0.0.1:6604/Stop");
                    Result = new Boolean(dosutil.execServiceCommand("stop"));
                }
                break;
            case 678: //serviceDelete
                if (i >= 0) {
                    TAsciiInput.getEntireFile("http://127.0.0.1:6604/Stop");
                    Result = new Boolean(dosutil.execServiceCommand("delete"));
                }
                break;
            case 679: //serviceRestart
                if (i >= 0) {
                    String sServiceName = i > 0 ? convertToString(hashtable.get(FormulaElements.get(0))).trim() : "";
                    Result = new Boolean(TService.restart(sServiceName));
                }
                break;
            case 680: //downloadAspectServiceMethodsUpdate
                if (i >= 0) {
                    return new Boolean(TService.downloadAspectServiceMethodsUpdate());
                }
                break;
            case 681: //downloadAspectServiceUpdate
                if (i >= 0) {
                    return new Boolean(TService.downloadAspectServiceUpdate());
                }
                break;
            case 682:
                if (i >= 0) {
                    return new Boolean(TService.downloadAspect7Update());
                }
                break;
            case 683: //serviceLocalRestart
                if (i >= 0) {
                    TAsciiInput.getEntireFile("http://127.0.0.1:6604/Stop");
                    Result = new Boolean(dosutil.execServiceCommand("restart"));
                }
                break;
            case 684: //mapDrive
                if (i > 1) {
                    String sLetter = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sPath = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sUser = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))).trim() : "";
                    String sPasswd = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))).trim() : "";
                    Result = dosutil.mapDrive(sLetter, sPath, sUser, sPasswd);
                }
                break;
            case 685: //unMapDrive
                if (i > 0) {
                    String sLetter = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    Result = dosutil.unMapDrive(sLetter);
                }
                break;
            case 686: //countEvents
            case 687: //getAverageOccurrences
            case 688: //getTotalOccurrences
                if (i > 0) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sEventName = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    if (i == 2) {
                        Result = new Double(counterCountEvents(sCounterName, sEventName));
                    } else if (i == 3) {
                        double interval = convertToNumber(hashtable.get(FormulaElements.get(2)));
                        Result = new Double(counterCountEvents(sCounterName, sEventName, (long) interval));
                    } else if (i == 4) {
                        double interval = convertToNumber(hashtable.get(FormulaElements.get(2)));
                        double ncount = convertToNumber(hashtable.get(FormulaElements.get(3)));
                        Result = new Double(counterCountEvents(sCounterName, sEventName, (long) interval, (long) ncount));
                    }
                }
                break;
            case 689: //getHashIDFromIPAddress
                if (i > 0) {
                    if (NotificationServer != null) {
                        String sIPAddress = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                        Result = NotificationServer.getHashIDFromIPAddress(sIPAddress);
                    } else {
                        Result = "Error: Notificaiton server not initialized";
                    }
                }
                break;
            case 690: //counterGetTtl
                if (i > 0) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    Result = new Double(counterGetTtl(sCounterName));
                }
                break;
            case 691: //counterSetTtl
                if (i > 1) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    long nIntervalTtl = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = counterSetTtl(sCounterName, Long.valueOf(nIntervalTtl));
                }
                break;
            case 692: //terminate_Process
                if (i > 0) {
                    String sPID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sExe = charutil.replaceChar(dosutil.addTrailingSlash(System.getenv("windir")), '/', '\\') + "system32\\taskkill.exe";
                    String sCommand = "/T /F /PID " + sPID;
                    sCommand = sExe + " " + sCommand + "," + dosutil.addTrailingSlash(System.getenv("windir")) + ",30";
                    Result = "Terminate process: " + sPID + " Result: " + exec.launchApplication(sCommand);
                }
                break;
            case 693: //getFilespecSize
                if (i > 0) {
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    boolean bRecursive = i > 1 ? convertToBoolean(hashtable.get(FormulaElements.get(1))) : false;
                    Result = new Double(dosutil.getFilespecSize(sFilespec, bRecursive));
                }
                break;
            case 694: //getFileModified
                if (i > 0) {
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    boolean bRecursive = i > 1 ? convertToBoolean(hashtable.get(FormulaElements.get(1))) : false;
                    Result = dosutil.getFilespecModified(sFilespec, bRecursive);
                }
                break;
            case 695: //counterClearEvents
                if (i > 0) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sEventName = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    if (sEventName.length() == 0) {
                        Result = counterClearEvents(sCounterName);
                    } else {
                        int rc = counterClearEvent(sCounterName, sEventName);
                        if (rc >= 0) {
                            Result = "Ok: Removed " + rc + " events for " + sEventName;
                        } else {
                            Result = "Error: Unable to remove events for " + sEventName;
                        }
                    }
                }
                break;
            case 696: //isAspectServiceInstalled
                Result = new Boolean(TService.isAspect7Installed());
                break;
            case 697: //isServiceResponsive
                Result = new Boolean(TService.isServiceResponsive());
                break;
            case 698: //isServiceRunningAspect
                Result = new Boolean(TService.isServiceRunningAspect());
                break;
            case 699: //recordEvent
                if (i > 0) {
                    if (Analytics == null && (MainWin.isRunningOnServer() || MainWin.isDevelopmentMode())) {
                        Analytics = new TAnalytics();
                    }
                    if (Analytics != null) {
                        String sEventName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                        Analytics.recordEvent(sEventName);
                        Result = Boolean.TRUE;
                    } else {
                        Result = Boolean.FALSE;
                    }
                }
                break;
            case 700: //getIncludeTag
                if (i > 0) {
                    String sType = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sResult = "";
                    if (sType.equalsIgnoreCase("ExternalDriverFilter")) {
                        sArgs = "\t<!include type:ExternalDriverFilter;\r\n";
                        sArgs += "\t\tComment: \"InputType is Text, Number, Select, Checkbox, Date, Time, DateTime or Hidden\";\r\n";
                        sArgs += "\t\tComment: \"Use single quotes in condition and expression\";\r\n";
                        sArgs += "\t\tComment: \"Double quotes can be used in all fields.  E.g. onBlur=\"alert('test')\"\";\r\n";
                        sArgs += "\t\tComment: \"Driver params are pipe-delimited and do not contain quotes\";\r\n";
                        sArgs += "\t\tInputType:\"\";\r\n";
                        sArgs += "\t\tID:\"\";\r\n";
                        sArgs += "\t\tCondition:\"not(len(trim('$value$'))=0)\";\r\n";
                        sArgs += "\t\tExpression:\"\";\r\n";
                        sArgs += "\t\tTooltip:\"\";\r\n";
                        sArgs += "\t\tHtmlParams:\"\";\r\n";
                        sArgs += "\t\tCollectionID:\"\";\r\n";
                        sArgs += "\t\tDatalist:\"\";\r\n";
                        sArgs += "\t\tSelected:\"\";\r\n";
                        sArgs += "\t\tDriverParams:\"\";\r\n";
                        sArgs += "\t\tFilter:\"\";\r\n";
                        sArgs += "\t\tSystemDriverName:\"\";\r\n";
                        sArgs += "\t>\r\n";
                        sResult = sArgs;
                    } else if (sType.equalsIgnoreCase("ExternalDriverParam")) {
                        sArgs = "\t<!include type:ExternalDriverParam;\r\n";
                        sArgs += "\t\tComment: \"InputType is Text, Number, Select, Checkbox, Date, Time or Hidden\";\r\n";
                        sArgs += "\t\tComment: \"Use single quotes in condition and expression\";\r\n";
                        sArgs += "\t\tComment: \"Double quotes can be used in htmlparams.  E.g. onBlur=\"alert('test')\"\";\r\n";
                        sArgs += "\t\tComment: \"Driver params are pipe-delimited and do not contain quotes\";\r\n";
                        sArgs += "\t\tComment: \"Use ~0x3B~ for semicolon in htmlparams to separate multiple javascript commands\";\r\n";
                        sArgs += "\t\tInputType:\"\";\r\n";
                        sArgs += "\t\tID:\"\";\r\n";
                        sArgs += "\t\tParam:\"\";\r\n";
                        sArgs += "\t\tTooltip:\"\";\r\n";
                        sArgs += "\t\tHtmlParams:\"\";\r\n";
                        sArgs += "\t\tCollectionID:\"\";\r\n";
                        sArgs += "\t\tDatalist:\"\";\r\n";
                        sArgs += "\t\tSelected:\"\";\r\n";
                        sArgs += "\t\tDriverParams:\"\";\r\n";
                        sArgs += "\t\tFilter:\"\";\r\n";
                        sArgs += "\t\tSystemDriverName:\"\";\r\n";
                        sArgs += "\t>\r\n";
                        sResult = sArgs;
                    } else if (sType.equalsIgnoreCase("Collection")) {
                        sArgs = "\t<!include type:Collection;\r\n";
                        sArgs += "\t\tComment: \"Use ~0x3B~ for semicolon in htmlparams to separate multiple javascript commands\";\r\n";
                        sArgs += "\t\tComment: \"Single or double quotes are ok in filter.  If the filter is modified using javascript,\";\r\n";
                        sArgs += "\t\tComment: \"use single quotes in the javascript.  The getHtmlSelectOptions query in the notificaiton container\";\r\n";
                        sArgs += "\t\tComment: \"converts single quotes to double quotes before calling getCollection.\";\r\n";
                        sArgs += "\t\tID:\"\";\r\n";
                        sArgs += "\t\tName:\"\";\r\n";
                        sArgs += "\t\tCollectionID:\"\";\r\n";
                        sArgs += "\t\tDataList:\"true\";\r\n";
                        sArgs += "\t\tSubmitDialogCell:\"true\";\r\n";
                        sArgs += "\t\tSelected:\"\";\r\n";
                        sArgs += "\t\tHtmlParams:\"\";\r\n";
                        sArgs += "\t\tDriverParams:\"\";\r\n";
                        sArgs += "\t\tFilter:\"\";\r\n";
                        sArgs += "\t\tSystemDriverName:\"\";\r\n";
                        sArgs += "\t\tHideSingleSelection:\"\";\r\n";
                        sArgs += "\t>\r\n";
                        sResult = sArgs;
                    } else if (sType.equalsIgnoreCase("UIParam")) {
                        System.out.println("getIncludeTag: UIParam");
                        sArgs = "DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=User Interface Params&ContainerItemID=614979&Text=true";
                        sResult = Cache.getCachedContent(0, Application.getAspectHashID(), sArgs, false, "", "", TSession.getLocalSession(""), "", "", null);
                    } else if (sType.equalsIgnoreCase("Section")) {
                        System.out.println("getIncludeTag: Section");
                        sArgs = "<!include type:widget; server:{AspectHashID}; secure:true; documentID:\"K4Ui6j3Y1rwlvukPkOqn25Em\"; widget:\"Notification Container\"; containerItemID:\"601689\"; params:\"action=getheader&Chapter=__salt__&Section=Section Name\";>\r\n";
                        sArgs += "<!-- Add content here. Set the chapter and section in the include tag above -->\r\n";
                        sArgs += "<!include type:widget; server:{AspectHashID}; secure:true; documentID:\"K4Ui6j3Y1rwlvukPkOqn25Em\"; widget:\"Notification Container\"; containerItemID:\"601689\"; params:\"action=getfooter\";>\r\n";
                        sResult = sArgs;
                    } else {
                        sResult = "Error: unrecognized type: " + sType;
                    }
                    Result = sResult;
                }
                break;
            case 701: //startDnsServer
                if (i > 0) {
                    boolean bEnable = convertToBoolean(hashtable.get(FormulaElements.get(0)));
                    if (bEnable) {
                        TDnsServerSocket.startDNSServer();
                        Result = "Ok: DNS server started";
                    } else {
                        TDnsServerSocket.stopDNSServer();
                        Result = "Ok: DNS server stopped";
                    }
                }
                break;
            case 702: //getDependencySourceState
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();

                    Result = TDriverDependency.getCurrentDependencySourceState(sArg1, sArg2);
                }
                break;
            case 703: //checkDependencyDriver
                if (i > 0) {
                    String sDependencyDriverID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDependencyKey = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    boolean bForceExecute = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;

                    String GUID = TDriverDependency.getDependencyID(sDependencyDriverID, sDependencyKey);
                    String sLastStates = TDriverDependency.getLastDependencyState(GUID);
                    String sLastSrcStates = TDriverDependency.getLastDependencySourceState(GUID);
                    String sCurrentStates = TDriverDependency.getCurrentDependencyState(sDependencyDriverID, sDependencyKey);
                    String sCurrentSrcStates = TDriverDependency.getCurrentDependencySourceState(sDependencyDriverID, sDependencyKey);
                    boolean bExecuteUpdate = bForceExecute || !sLastStates.equals(sCurrentStates) || !sLastSrcStates.equals(sCurrentSrcStates);
                    if (!bExecuteUpdate) {
                        Result = "Ok: Driver is already up to date";
                    } else {
                        TDriverDependencyQueue Queue = TAspectDriver.getDependencyQueue();
                        String Identifier = Queue.addToQueue(GUID);
                        boolean bWaitedForPriorCalls = false;
                        while (Queue.countPriorRunningUpdates(Identifier) > 0) {
                            Thread.yield();
                            if (Math.random() < 0.1) {
                                try {
                                    Thread.sleep(1);
                                } catch (Exception e) {
                                }
                            }
                            bWaitedForPriorCalls = true;
                        }
                        if (bWaitedForPriorCalls) {
                            sLastStates = TDriverDependency.getLastDependencyState(GUID);
                            sLastSrcStates = TDriverDependency.getLastDependencySourceState(GUID);
                            sCurrentStates = TDriverDependency.getCurrentDependencyState(sDependencyDriverID, sDependencyKey);
                            //Skip the update if the source state did not change while waiting
                            bExecuteUpdate = !sCurrentSrcStates.equals(TDriverDependency.getCurrentDependencySourceState(sDependencyDriverID, sDependencyKey));
                            System.out.println("Waited for prior call.  ExecuteUpdate=" + bExecuteUpdate);
                        }
                        if (bExecuteUpdate) {
                            long nTimeExecStart = new Date().getTime();
                            String sError = TDriverDependency.updateDriver(sDependencyDriverID, sDependencyKey).trim();
                            TDriverDependency.recordDependencyStates(sDependencyDriverID, sDependencyKey, sError, new Date().getTime() - nTimeExecStart);

                            if (sError.length() > 0) {
                                Result = sError;
                            } else {
                                Result = "Ok: Updated driver: " + sDependencyDriverID;
                            }
                        }
                        Queue.removeFromQueue(Identifier);
                    }
                }
                break;
            case 704: //setConstant
                if (i > 1) {
                    String sConstant = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sValue = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    setConstant(sConstant, sValue);
                    Result = "";
                }
                break;
            case 705: //getDependencyStates
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();

                    Result = TDriverDependency.getCurrentDependencyState(sArg1, sArg2);
                }
                break;
            case 706: //dependencyChanged
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();

                    String GUID = TDriverDependency.getDependencyID(sArg1, sArg2);
                    String sLastStates = TDriverDependency.getLastDependencyState(GUID);
                    String sLastSrcStates = TDriverDependency.getLastDependencySourceState(GUID);
                    String sCurrentStates = TDriverDependency.getCurrentDependencyState(sArg1, sArg2);
                    String sCurrentSrcStates = TDriverDependency.getCurrentDependencySourceState(sArg1, sArg2);
                    boolean bChanged = !sLastStates.equals(sCurrentStates) || !sLastSrcStates.equals(sCurrentSrcStates);
                    if (bChanged) {
                        Result = Boolean.TRUE;
                    } else {
                        Result = Boolean.FALSE;
                    }
                }
                break;
            case 707: // | bit or
                if (i > 1) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = new Double(nArg1 | nArg2);
                }
                break;
            case 708: // ^ bit xor
                if (i > 1) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = new Double(nArg1 ^ nArg2);
                }
                break;
            case 709: //& bit and
                if (i > 1) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = new Double(nArg1 & nArg2);
                }
                break;
            case 710: //>> shift right arithmetic
                if (i > 0) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = i > 1 ? (long) convertToNumber(hashtable.get(FormulaElements.get(1))) : 1L;
                    Result = new Double(nArg1 >> (int) nArg2.longValue());
                }
                break;
            case 711: //<< shift left arithmetic
                if (i > 0) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = i > 1 ? (long) convertToNumber(hashtable.get(FormulaElements.get(1))) : 1L;
                    Result = new Double(nArg1 << (int) nArg2.longValue());
                }
                break;
            case 712: //getStoreID
                if (i > 0) {
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(0))).trim().toUpperCase();
                    if (HashStoreID == null) {
                        HashStoreID = new Hashtable();
                    }
                    Result = null;
                    if (HashStoreID.containsKey(sFilespec)) {
                        Result = HashStoreID.get(sFilespec);
                        if (Result != null && ((String) Result).trim().length() == 0) {
                            Result = null;
                        }
                    }
                    if (Result == null) {
                        String sDrive = objectutil.convertToString(dosutil.getFileDrive(sFilespec));
                        String sPath = dosutil.getFileDir(sFilespec);
                        String sDir = sDrive + sPath;
                        sDir = dosutil.addTrailingSlash(sDir);
                        sDir = charutil.replaceChar(sDir, '\\', '/');
                        Result = getFormulaValue("lookup(\"Aspect_BackOffice_Store_ID_By_Directory\",\"" + sDir + "\")");
                        if (((String) Result).length() == 0) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "getStoreID lookup [" + sDir + "]=" + Result);
                        }
                        if (((String) Result).length() > 0) {
                            HashStoreID.put(sFilespec, (String) Result);
                        }
                    }
                }
                break;
            case 713: //getLastDependencyState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getLastDependencyState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 714: //getLastDependencySourceState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getLastDependencySourceState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 715: //getPreviousDependencyState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getPreviousDependencyState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 716: //getPreviousSourceDependencyState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getPreviousDependencySourceState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 717: //getScriptElapsed
                TExecScript script = TExecScript.getScript(this.ScriptInstance);
                if (script == null) {
                    Result = new Double(-1);
                } else {
                    long lExecInterval = new Date().getTime() - script.getTimeStart().getTime();
                    Result = new Double(lExecInterval);
                }
                break;
            case 718://getPrevious
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    int nDayOfWeek = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 1;
                    for (int nDaysRemaining = 0; nDaysRemaining < 10; nDaysRemaining++) {
                        if (dtGregorian.get(Calendar.DAY_OF_WEEK) == nDayOfWeek) {
                            break;
                        }
                        dtGregorian.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    Result = dtGregorian.getTime();
                }
                break;
            case 719: //getNext
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    int nDayOfWeek = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 7;
                    for (int nDaysRemaining = 0; nDaysRemaining < 10; nDaysRemaining++) {
                        if (dtGregorian.get(Calendar.DAY_OF_WEEK) == nDayOfWeek) {
                            break;
                        }
                        dtGregorian.add(Calendar.DAY_OF_MONTH, +1);
                    }
                    Result = dtGregorian.getTime();
                }
                break;
            case 720: //firstDayOfMonth
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), dtGregorian.get(Calendar.MONTH), 1);
                    Result = dtGregorian.getTime();
                }
                break;
            case 721: //lastDayOfMonth
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    int nAdd = 1;
                    int iMonth = dtGregorian.get(Calendar.MONTH) + nAdd;
                    if (iMonth > 12) {
                        iMonth = 1;
                    }
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), iMonth, 1);
                    dtGregorian.add(Calendar.DAY_OF_MONTH, -1);
                    Result = dtGregorian.getTime();
                }
                break;
            case 722: //firstDayOfYear
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), 0, 1);
                    Result = dtGregorian.getTime();
                }
                break;
            case 723: //lastDayOfYear
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), 11, 31);
                    Result = dtGregorian.getTime();
                }
                break;
            case 724://getDriverStates
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    boolean bDiagnosticCommandLineMatches = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    if (bDiagnosticCommandLineMatches) {
                        System.out.println("getDependencyStates(" + sArg1 + "," + sArg2 + ")");
                    }
                    String sTemp = TDriverDependency.getCurrentDependencyState(sArg1, sArg2, bDiagnosticCommandLineMatches) + TDriverDependency.getCurrentDependencySourceState(sArg1, sArg2, bDiagnosticCommandLineMatches);
                    sTemp = charutil.crc(sTemp);
                    Result = sTemp;
                }
                break;
            case 725://convertPrice
                if (i > 6) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    double nPrice = convertToNumber(hashtable.get(FormulaElements.get(2)));
                    double nSize = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    String sFromSize = convertToString(hashtable.get(FormulaElements.get(4))).trim();
                    double nVolPriceFactor = convertToNumber(hashtable.get(FormulaElements.get(5)));
                    String sToSize = convertToString(hashtable.get(FormulaElements.get(6))).trim();
                    Result = invutil.convertPrice(sItemID, sStoreID, nPrice, nSize, sFromSize, nVolPriceFactor, sToSize);
                }
                break;
            case 726: //setDependencyStates
                if (i > 1) {
                    String sDependencyDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDependencyKey = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sDependencyStates = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))) : "";
                    if (sDependencyStates.trim().length() == 0) {
                        sDependencyStates = TDriverDependency.getCurrentDependencyState(sDependencyDriverID, sDependencyKey);
                    }
                    String sDependencySrcStates = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    if (sDependencySrcStates.trim().length() == 0) {
                        sDependencySrcStates = TDriverDependency.getCurrentDependencySourceState(sDependencyDriverID, sDependencyKey);
                    }
                    TDriverDependency.recordDependencyState(sDependencyDriverID, sDependencyKey, sDependencyStates, sDependencySrcStates, i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : "setDependencyStates()", 0L);
                    Result = "ok";
                }
                break;
            case 727: //updateCollectionState
                if (i > 0) {
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sBatchMode = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    String sUserMsg = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))) : "";
                    String sUserMsgID = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    Result = getCache().updateCollectionState(sCollectionID, sBatchMode, sUserMsg, sUserMsgID);
                }
                break;
            case 728: //checksum of the matching files
                if (i > 0) {
                    //Normalize the filespec list: "*.*" becomes "*" and all delimiters become ';'
                    String sJSON = charutil.replaceChar(charutil.replaceChar(charutil.replaceAllSubstrings(convertToString(hashtable.get(FormulaElements.get(0))), "*.*", "*"), ',', ';'), '|', ';');
                    String sFilespecs = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    boolean bRecursive = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    int nType = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 0;
                    String sFiles = sFilespecs.length() > 0 ? dosutil.listMatchingFiles(sJSON, 1, bRecursive, false, nType, sFilespecs) : dosutil.listMatchingFiles(sJSON, 1, bRecursive, false, nType, "");
                    String sarFilespecs[] = charutil.getSubStringArray(sFiles, '|', false);
                    if (sarFilespecs == null || sarFilespecs.length == 0) {
                        boolean bInternalHash = i > 4 ? convertToBoolean(hashtable.get(FormulaElements.get(4))) : false;
                        if (bInternalHash) {
                            Result = TPasswordService.generateSalt(4);
                        } else {
                            Result = "";
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < sarFilespecs.length; j++) {
                            long nChecksum = (long) dosutil.getChecksum(sarFilespecs[j]);
                            sb.append(Long.toString(nChecksum));
                        }
                        sFiles = sb.toString();
                        sFiles = TPasswordService.encrypt(sFiles, "123", 11).substring(0, 24);
                        Result = sFiles;
                    }
                }
                break;
            case 729://updatePerpetual
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Result = invutil.updatePerpetual(sStoreID, dtDate);
                }
                break;
            case 730://inventory_dataExists
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Result = invutil.inventoryDataExists(sStoreID, dtDate);
                }
                break;
            case 731://ifZero
                if (i > 1) {
                    Double nValue = convertToNumber(hashtable.get(FormulaElements.get(0)));
                    if (nValue == 0) {
                        Result = Boolean.FALSE;
                    } else {
                        String sStr = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                        Result = (sStr.equals("0") || sStr.length() == 0) ? false : true;
                    }
                }
                break;
            case 732: //calcPrice
                if (i > 6) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDriverParams = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    Date dtPriceDate = convertToDate(hashtable.get(FormulaElements.get(2)));
                    double nQty = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    double nPrice = convertToNumber(hashtable.get(FormulaElements.get(4)));
                    double nCount = convertToNumber(hashtable.get(FormulaElements.get(5)));
                    String sSize = convertToString(hashtable.get(FormulaElements.get(6))).trim();
                    TAspectDriver Driver = i > 7 ? getScriptDriver(convertToString(hashtable.get(FormulaElements.get(7))).trim()) : null;
                    Result = invutil.calcPrice(sDriverID, sDriverParams, dtPriceDate, nQty, nPrice, nCount, sSize, Driver);
                }
                break;
            case 733: //getInventoryQtyUOM
                if (i > 2) {
                    double nQuantity = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(0))));
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sCollID = "Aspect_BackOffice_Sizes_With_Select";
                    String sFilter = "StoreID=" + sStoreID;
                    String sTest = "lookup(\"" + sCollID + "\",\"" + sItemID + "\",0,\"" + sFilter + "\")";
                    String sOut = convertToString(getFormulaValue(sTest));
                    String sResult;
                    if (nQuantity == 1) {
                        sResult = "";
                    } else {
                        sResult = charutil.formatNumber(nQuantity, "0.##");
                    }
                    sResult += " ";
                    sResult += sOut.length() > 0 ? sOut : "Error";
                    Result = sResult;
                }
                break;
            case 734: // collectionStateChanged
                if (i > 0) {
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sTestDocumentID = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    String sTestWidget = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))) : "";
                    String sTestContainerItemID = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    Result = getCache().collectionStateChanged(sCollectionID, sTestDocumentID, sTestWidget, sTestContainerItemID);
                }
                break;
            case 735: //sizesModified
                if (i > 0) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0)));
                    invutil.sizesModified(sItemID);
                    Result = "ok";
                }
                break;
            case 736: //conversionsModified
                if (i > 0) {
                    String sItemType = convertToString(hashtable.get(FormulaElements.get(0)));
                    invutil.conversionsModified(sItemType);
                    Result = "ok";
                }
                break;
            case 737: //itemConversionsModified
                if (i > 0) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0)));
                    invutil.itemConversionsModified(sItemID);
                    Result = "ok";
                }
                break;
            case 738: //getPackagesUIViewsStateChecksum
            case 739: //getPackagesUIViewsParamsStateChecksum
            case 740: //getPackagesUIViewsParamsDefinitionsStateChecksum
            case 743: //getPackagesUIViewsCategoryChecksum
                if (i >= 0) {
                    TComboBoxColl coll = null;
                    switch (FunctionID) {
                        case 738:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_State_Filename_by_ID");
                            break;
                        case 739:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_Params_State_Filename_by_ID");
                            break;
                        case 740:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_Params_Definitions_State_Filename_by_ID");
                            break;
                        case 743:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_Category_Filename_by_ID");
                            break;
                    }
                    ArrayList keys = null;
                    if (i > 0) {
                        String sKey = convertToString(hashtable.get(FormulaElements.get(0)));
                        keys = new ArrayList();
                        keys.add(sKey);
                    } else {
                        keys = coll.getKeys();
                    }
                    String sFilespec, sFilespecs[], sFiles = "";
                    for (int j = 0; j < keys.size(); j++) {
                        String sKey = (String) keys.get(j);
                        String sFilenames = (String) coll.getValueOfKey(sKey);
                        sFilespecs = charutil.getSubStringArray(sFilenames, ';', false);
                        if (sFilespecs != null) {
                            for (int i2 = 0; i2 < sFilespecs.length; i2++) {
                                sFilespec = sFilespecs[i2];
                                sFilespec = charutil.replaceChar(sFilespec, '\\', '/');
                                if (sKey.toUpperCase().startsWith("ASPECT_SOFTWARE_NET")) {
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "common/", "");
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "core/", "");
                                }
                                if (sFilespec.length() > 0) {
                                    int nPos = sFilespec.toUpperCase().indexOf(".ZIP");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    nPos = sFilespec.toUpperCase().indexOf(".JAR");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    if (dosutil.fileExists(sFilespec)) {
                                        long nChecksum = (long) dosutil.getChecksum(sFilespec);
                                        sFiles += Long.toString(nChecksum);
                                    }
                                }
                            }
                        }
                    }
                    sFiles = charutil.crc(sFiles);
                    Result = sFiles;
                }
                break;
            case 741: //setDefaultValue
                if (i == 1) {
                    String sRequestString = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (sRequestString.length() > 0) {
                        subParams = charutil.getSubStringArray(sRequestString, '&', false);
                        String sValue = charutil.getParamValue(subParams, "Value").trim();
                        String sDefaultKeys[] = {charutil.getParamValue(subParams, "Key").trim(),
                            charutil.getParamValue(subParams, "AltKey1").trim(),
                            charutil.getParamValue(subParams, "AltKey2").trim()};
                        TAspectDriver Driver = new TAspectDriver("Aspect_Default_Values", 1, true, false, "");
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (sDefaultKeys[i2].length() > 0) {
                                int nRow = Driver.getMatchingRecordAbsolute("key=\"" + sDefaultKeys[i2] + "\"", 0);
                                if (nRow < 0) {
                                    nRow = Driver.initializeNewRecord();
                                }
                                Driver.putFieldAbsolute("key", nRow, sDefaultKeys[i2]);
                                Driver.putFieldAbsolute("value", nRow, sValue);
                            }
                        }
                        Driver.dispose();
                        Result = "ok";
                    }
                } else if (i > 1) {
                    String sKey = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (sKey.length() > 0) {
                        String sValue = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                        TAspectDriver Driver = new TAspectDriver("Aspect_Default_Values", 1, true, false, "");
                        int nRow = Driver.getMatchingRecordAbsolute("key=\"" + sKey + "\"", 0);
                        if (nRow < 0) {
                            nRow = Driver.initializeNewRecord();
                        }
                        Driver.putFieldAbsolute("key", nRow, sKey);
                        Driver.putFieldAbsolute("value", nRow, sValue);
                        if (i > 2) {
                            sKey = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                            if (sKey.length() > 0) {
                                nRow = Driver.getMatchingRecordAbsolute("key=\"" + sKey + "\"", 0);
                                if (nRow < 0) {
                                    nRow = Driver.initializeNewRecord();
                                }
                                Driver.putFieldAbsolute("key", nRow, sKey);
                                Driver.putFieldAbsolute("value", nRow, sValue);
                            }
                        }
                        Driver.dispose();
                        Result = "ok";
                    }
                }
                break;
            case 742: //getDefaultValue
                if (i > 0) {
                    String sKey = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDefaultValue = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    TComboBoxColl Coll = Application.AppCollections.getCollection("Aspect_Default_Values_by_Key");
                    Result = (String) Coll.getValueOfKey(sKey);
                    if (Result == null) {
                        Result = sDefaultValue;
                    }
                }
                break;
            case 744: //clearSessions
                Result = getSessionManager().clearSessions() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 745: //expandStoreID
                if (i > 0) {
                    String sStores = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    char sInCommaReplace = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).charAt(0) : ',';
                    char sOutCommaReplace = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))).charAt(0) : ',';
                    TComboBoxColl collStoreID = Application.AppCollections.getCollection("Aspect_BackOffice_Store_ID_By_ID");
                    TComboBoxColl collGroup = Application.AppCollections.getCollection("Aspect_BackOffice_Store_Group_Assignment_by_Store_ID");

                    //Process all stores.
                    String[] sarStores = charutil.getSubStringArray(sStores, sInCommaReplace, false);
                    if (sarStores != null) {
                        ArrayList<String> vStores = new ArrayList();
                        for (int n = 0; n < sarStores.length; n++) {
                            if (collStoreID.getArrayIndexOfKey(sarStores[n]) >= 0) {
                                if (!vStores.contains(sarStores[n])) {
                                    vStores.add(sarStores[n]);
                                }
                            } else { //Store group
                                for (int j = 0; j < collGroup.size(); j++) {
                                    TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) collGroup.get(j);
                                    if (obj.Value.indexOf(sarStores[n]) >= 0) {
                                        if (!vStores.contains(obj.KeyValue)) {
                                            vStores.add(obj.KeyValue);
                                        }
                                    }
                                }
                            }
                        }
                        String sResult = "";
                        for (int n = 0; n < vStores.size(); n++) {
                            if (sResult.length() > 0) {
                                sResult += sOutCommaReplace;
                            }
                            sResult += vStores.get(n);
                        }
                        Result = sResult;
                    }
                }
                break;
            case 746: //setScriptDriverParams
                if (i > 1) {
                    String sScript = convertToString(hashtable.get(FormulaElements.get(0))).toUpperCase();
                    String sParams = convertToString(hashtable.get(FormulaElements.get(1)));
                    TAspectDriver Driver = getScriptDriver(sScript);
                    if (Driver != null) {
                        Driver.setDriverParams(sParams);
                    }
                }
                break;
            case 747: //getDistance
                if (i > 3) {
                    double latitude1 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(0))));
                    double longitude1 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(1))));
                    double latitude2 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(2))));
                    double longitude2 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(3))));
                    double nMinutes1 = 69.172 * Math.abs(latitude1 - latitude2);
                    double nDegreesLat = (latitude1 + latitude2) / 2.0;
                    nDegreesLat = Math.acos(Math.toRadians(nDegreesLat));
                    double nMinutes2 = nDegreesLat * 69.172 * Math.abs(longitude1 - longitude2);
                    double nMiles = Math.pow(nMinutes1 * nMinutes1 + nMinutes2 * nMinutes2, .5);
                    Result = new Double(nMiles);
                }
                break;
            case 748: //getMapTile
                if (i > 0) {
                    double nLatitude = 0, nLongitude = 0;
                    int nZoom = 0, nOffsetY = 0, nOffsetX = 0;
                    String sType = "Map_Server_Google_Satellite";
                    if (i == 1) {
                        sArgs = convertToString(hashtable.get(FormulaElements.get(0)));
                        subParams = charutil.getSubStringArray(sArgs, '&', false);
                        nLatitude = charutil.dval(charutil.getParamValue(subParams, "Latitude"));
                        nLongitude = charutil.dval(charutil.getParamValue(subParams, "Longitude"));
                        nZoom = charutil.ival(charutil.getParamValue(subParams, "Zoom"));
                        nOffsetY = charutil.ival(charutil.getParamValue(subParams, "OffsetY"));
                        nOffsetX = charutil.ival(charutil.getParamValue(subParams, "OffsetX"));
                        sType = charutil.getParamValue(subParams, "MapServer");
                    } else {
                        nLatitude = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        nLongitude = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        nZoom = (int) convertToNumber(hashtable.get(FormulaElements.get(2)));
                        nOffsetY = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 0;
                        nOffsetX = i > 4 ? (int) convertToNumber(hashtable.get(FormulaElements.get(4))) : 0;
                        sType = i > 5 ? convertToString(hashtable.get(FormulaElements.get(5))) : "";
                    }
                    if (sType.length() == 0) {
                        sType = "Map_Server_Google_Satellite";
                    }
                    if ((nLatitude * nLongitude) == 0) {
                        System.out.println("Invalid Latitude/Longifude in getMapTile");
                        return null;
                    }
                    //Tile coordinates in the Web Mercator projection
                    int xc = (int) Math.floor((256 * Math.pow(2, nZoom - 1) + nLongitude * (256 * Math.pow(2, nZoom) / 360)) / 256);

                    double siny = Math.pow(Math.min(Math.max(Math.sin(nLatitude * Math.PI / 180), -0.9999), 0.9999), 1);
                    int yc = (int) Math.floor((256 * Math.pow(2, nZoom - 1) + 0.5 * Math.log((1 + siny) / (1 - siny)) * (-256 * Math.pow(2, nZoom) / (2 * Math.PI))) / 256);

                    xc += nOffsetX;
                    yc += nOffsetY;

                    String sFilename = Application.getHomeDir() + "MapCache\\" + sType + "_" + xc + "_" + yc + "_" + nZoom;
                    if (dosutil.fileExists(sFilename)) {
                        sArgs = TAsciiInput.getEntireFile(sFilename);
                        Result = sArgs;
                        break;
                    }

                    String sPage = Application.getTokenValue(sType);
                    sPage = charutil.replaceAllSubstrings(sPage, "__x__", Integer.toString(xc));
                    sPage = charutil.replaceAllSubstrings(sPage, "__y__", Integer.toString(yc));
                    sPage = charutil.replaceAllSubstrings(sPage, "__z__", Integer.toString(nZoom));
                    String sResult = TAsciiInput.getContentUsingHttp(sPage);
                    String sTest = sResult.toUpperCase();
                    if (sResult.length() > 0 && sTest.indexOf("ERROR") < 0 && sTest.indexOf("HOST") < 0) {
                        try {
                            byte[] byArray = new byte[sResult.length()];
                            for (int i2 = 0; i2 < sResult.length(); i2++) {
                                byArray[i2] = (byte) sResult.charAt(i2);
                            }
                            TFile aFile = new TFile(sFilename);
                            aFile.validatePathToFile(true);
                            if (aFile.exists()) {
                                aFile.delete();
                            }
                            RandomAccessFile raf = new RandomAccessFile(sFilename, "rwd");
                            raf.write(byArray);
                            raf.close();
                        } catch (Exception e) {
                            System.out.println("getMapTile: " + e.toString());
                        }
                        Result = sResult;
                    }
                }
                break;
            case 749: //putExternalData
                if (i > 4) {
                    String sFilename = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCustomerID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sFieldID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sData = convertToString(hashtable.get(FormulaElements.get(4)));
                    String sAspectHashID = i > 5 ? convertToString(hashtable.get(FormulaElements.get(5))) : Application.getAspectHashID();
                    String sFilteredID = charutil.removeQuotes(sFieldID);
                    if (sAspectHashID.equalsIgnoreCase(Application.getAspectHashID())) {
                        Result = TExternalData.getInstance().putField(null, sFilename, sCustomerID, sFilteredID, sKey, sData);
                    } else { //request is sent to the other host
                        sArgs = "Action=putExternalData&Filename=" + sFilename + "&CustomerID=" + sCustomerID + "&FieldID=" + sFilteredID + "&Key=" + sKey + "&Data=" + sData;
                        String sCommand = "gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"143397\",\"" + sArgs + "\",\"" + sAspectHashID + "\")";
                        System.out.println("putExternalData eval: " + sCommand);
                        Result = getFormulaValue(sCommand);
                    }
                }
                break;
            case 750: //getExternalData
                if (i > 3) {
                    String sFilename = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCustomerID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sFieldID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sAspectHashID = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : Application.getAspectHashID();
                    String sFilteredID = charutil.removeQuotes(sFieldID);
                    if (sAspectHashID.equalsIgnoreCase(Application.getAspectHashID())) {
                        Result = TExternalData.getInstance().getField(null, sFilename, sCustomerID, sFilteredID, sKey);
                    } else { //request is sent to the other host
                        sArgs = "Action=getExternalData&Filename=" + sFilename + "&CustomerID=" + sCustomerID + "&FieldID=" + sFilteredID + "&Key=" + sKey;
                        String sCommand = "gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"143397\",\"" + sArgs + "\",\"" + sAspectHashID + "\")";
                        System.out.println("getExternalData eval: " + sCommand);
                        Result = getFormulaValue(sCommand);
                    }
                }
                break;
            case 751: //deleteExternalData
                if (i > 3) {
                    String sFilename = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCustomerID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sFieldID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sAspectHashID = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : Application.getAspectHashID();
                    if (sAspectHashID.equalsIgnoreCase(Application.getAspectHashID())) {
                        Result = TExternalData.getInstance().deleteField(null, sFilename, sCustomerID, sFieldID, sKey);
                    } else { //request is sent to the other host
                        sArgs = "Action=deleteExternalData&Filename=" + sFilename + "&CustomerID=" + sCustomerID + "&FieldID=" + sFieldID + "&Key=" + sKey;
                        String sCommand = "gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"143397\",\"" + sArgs + "\",\"" + sAspectHashID + "\")";
                        System.out.println("deleteExternalData eval: " + sCommand);
                        Result = getFormulaValue(sCommand);
                    }
                }
                break;
            case 752: //getAverage
                if (i > 0) {
                    String sValues = convertToString(hashtable.get(FormulaElements.get(0)));
                    int nIndex1 = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 0;
                    if (getHashArray(sValues, false) != null) {
                        ArrayList vArray = getHashArray(sValues, false);
                        double[] array = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : vArray.size() - 1) - nIndex1 + 1];
                        for (int j = 0; j < array.length; j++) {
                            array[j] = (double) (Double) vArray.get(nIndex1 + j);
                        }
                        Result = new Double(statistics.mean(array));
                    } else {
                        String args[] = charutil.getSubStringArray(sValues, ',', true);
                        if (args != null && args.length > 0) {
                            double array[] = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : args.length - 1) - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(args[nIndex1 + j]);
                            }
                            Result = new Double(statistics.mean(array));
                        } else {
                            Result = new Double(0);
                        }
                    }
                }
                break;
            case 753: //getMedian
                if (i > 0) {
                    String sValues = convertToString(hashtable.get(FormulaElements.get(0)));
                    int nIndex1 = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 0;
                    if (getHashArray(sValues, false) != null) {
                        ArrayList vArray = getHashArray(sValues, false);
                        double[] array = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : vArray.size() - 1) - nIndex1 + 1];
                        for (int j = 0; j < array.length; j++) {
                            array[j] = (double) (Double) vArray.get(nIndex1 + j);
                        }
                        Result = new Double(statistics.median(array));
                    } else {
                        String args[] = charutil.getSubStringArray(sValues, ',', true);
                        if (args != null && args.length > 0) {
                            double array[] = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : args.length - 1) - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(args[nIndex1 + j]);
                            }
                            Result = new Double(statistics.median(array));
                        } else {
                            Result = new Double(0);
                        }
                    }
                }
                break;
            case 754: //getSTDdev
                if (i > 0) {
                    String sValues = convertToString(hashtable.get(FormulaElements.get(0)));
                    int nIndex1 = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 0;
                    if (getHashArray(sValues, false, true) != null) {
                        ArrayList vArray = getHashArray(sValues, false);
                        int nIndex2 = i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : vArray.size() - 1;
                        if (nIndex2 - nIndex1 + 1 < 2) {
                            Result = new Double(0);
                        } else {
                            double array[] = new double[nIndex2 - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = (double) (Double) vArray.get(nIndex1 + j);
                            }
                            Result = new Double(statistics.stddev(array));
                        }
                    } else {
                        String args[] = charutil.getSubStringArray(sValues, ',', true);
                        if (args != null && args.length > 0) {
                            double array[] = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : args.length - 1) - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(args[nIndex1 + j]);
                            }
                            Result = new Double(statistics.stddev(array));
                        } else {
                            Result = new Double(0);
                        }
                    }
                }
                break;
            case 755: //getCorrelation
                if (i > 1) {
                    String sValues1 = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sValues2 = convertToString(hashtable.get(FormulaElements.get(1)));
                    int nIndex1 = i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : 0;
                    if (getHashArray(sValues1, false) != null) {
                        ArrayList vArray = getHashArray(sValues1, false);
                        ArrayList vArray2 = getHashArray(sValues2, false);
                        if (vArray2 != null) {
                            int nIndex2 = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : vArray.size() - 1;
                            double array[] = new double[nIndex2 - nIndex1 + 1], array2[] = new double[nIndex2 - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = (Double) vArray.get(nIndex1 + j);
                                array2[j] = (Double) vArray2.get(nIndex1 + j);
                            }
                            Result = new Double(statistics.correlation(array, array2));
                        }
                    } else {
                        String sArgs1[] = charutil.getSubStringArray(sValues1, ',', true);
                        String sArgs2[] = charutil.getSubStringArray(sValues2, ',', true);
                        if (sArgs1 != null && sArgs2 != null && sArgs1.length > 0
                                && sArgs2.length > 0 && sArgs1.length == sArgs2.length) {
                            int nIndex2 = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : sArgs1.length - 1;
                            double array[] = new double[nIndex2 - nIndex1 + 1], array2[] = new double[nIndex2 - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(sArgs1[nIndex1 + j]);
                                array2[j] = charutil.dval(sArgs2[nIndex1 + j]);
                            }
                            Result = new Double(statistics.correlation(array, array2));
                        }
                    }
                }
                break;
            case 756: //compound()
                if (i > 2) {
                    double nValue = convertToNumber(hashtable.get(FormulaElements.get(0)));
                    double nInterest = convertToNumber(hashtable.get(FormulaElements.get(1)));
                    double nYears = convertToNumber(hashtable.get(FormulaElements.get(2)));
                    int nPaymentsPerYear = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 1;
                    Result = new Double(financial.compound(nValue, nInterest, nYears, nPaymentsPerYear));
                }
                break;
            case 757: //getSetFor
                if (i > 1) {
                    String sDelim = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSets[] = new String[i - 1];
                    for (int j = 1; j < i; j++) {
                        sSets[j - 1] = convertToString(hashtable.get(FormulaElements.get(j)));
                    }
                    String[] sarElem = charutil.getSubStringArray(sSets[0], ',', true);
                    if (sarElem == null) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Empty set(0) in getSetFor");
                        new Throwable().printStackTrace();
                        Result = "";
                        break;
                    } else {
                        ArrayList vResult = new ArrayList();
                        for (int j = 0; j < sarElem.length; j++) {
                            vResult.add(sarElem[j]);
                        }
                        for (int j = 1; j < sSets.length; j++) {
                            sarElem = charutil.getSubStringArray(sSets[j], ',', true);
                            if (sarElem == null) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Empty set(n) in getSetFor3");
                                new Throwable().printStackTrace();
                            } else {
                                ArrayList vNew = new ArrayList();
                                for (int j1 = 0; j1 < vResult.size(); j1++) {
                                    for (int i4 = 0; i4 < sarElem.length; i4++) {
                                        vNew.add((String) vResult.get(j1) + sDelim + sarElem[i4]);
                                    }
                                }
                                vResult = vNew;
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < vResult.size(); j++) {
                            sb.append("," + (String) vResult.get(j));
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(0);
                        }
                        Result = sb.toString();
                    }
                }
                break;
            case 758: //addExternalDriverStruct
                if (i > 1) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sExternalDriverID = convertToString(hashtable.get(FormulaElements.get(1)));
                    TAspectDriver Driver = getScriptDriver(sDriverID);
                    if (Driver != null) {
                        TAspectDriver ExternalDriver = getScriptDriver(sExternalDriverID);
                        if (ExternalDriver != null) {
                            Driver.addExternalDriverStruct(ExternalDriver);
                        }
                    }
                }
                break;
            case 759: //isSubOf(TagID,MatchID,CollectionID,DriverParams)
                if (i > 2) {
                    String sTagID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sMatchID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sDriverParams = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    final long cacheInterval = 60000;
                    boolean bIsSubOf = false;
                    String sCurrentTagID = "";
                    TComboBoxColl subTags;
                    if (lastTagIsSubOfCollectionID.equalsIgnoreCase(sCollectionID)
                            && new Date().getTime() - lastTagIsSubOfCallTime < cacheInterval) {
                        subTags = lastsubTagIsSubOfColl;
                    } else {
                        subTags = Application.AppCollections.getCollection(sCollectionID, "", sDriverParams);
                        lastTagIsSubOfCollectionID = sCollectionID;
                        lastTagIsSubOfCallTime = new Date().getTime();
                        lastsubTagIsSubOfColl = subTags;
                    }
                    if (sTagID.equalsIgnoreCase(sMatchID)) {
                        Result = Boolean.TRUE;
                        break;
                    }
                    Result = Boolean.FALSE;
                    boolean bDone = false;
                    if (subTags != null) {
                        sCurrentTagID = sTagID;
                        //Follow the parent chain in a single pass over the collection
                        for (int j = 0; j < subTags.size() && !bDone; j++) {
                            TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) subTags.get(j);
                            if (obj.KeyValue.equalsIgnoreCase(sCurrentTagID)) {
                                if (obj.Value.equalsIgnoreCase(sMatchID)) {
                                    bIsSubOf = true;
                                    bDone = true;
                                } else {
                                    sCurrentTagID = obj.Value;
                                    if (sCurrentTagID.length() == 0 || sCurrentTagID.equals("0")) {
                                        bDone = true;
                                    }
                                }
                            }
                        }
                    }
                    if (bIsSubOf) {
                        Result = Boolean.TRUE;
                    } else {
                        Result = Boolean.FALSE;
                    }
                }
                break;
            case 760: //isGreaterThan
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 > nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() > d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) > 0);
                    }
                }
                break;
            case 761: //isLessThan
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 < nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() < d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) < 0);
                    }
                }
                break;
            case 762: //isGreaterThanOrEqual
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 >= nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() >= d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) >= 0);
                    }
                }
                break;
            case 763: //isLessThanOrEqual
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 <= nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() <= d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) <= 0);
                    }
                }
                break;
            case 764: //getSKUListForDateRange
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sList = convertToString(hashtable.get(FormulaElements.get(1))).toUpperCase();
                    Date dtFrom = i > 2 ? convertToDate(hashtable.get(FormulaElements.get(2))) : null;
                    Date dtTo = i > 3 ? convertToDate(hashtable.get(FormulaElements.get(3))) : null;
                    String sDelim = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : ",";
                    if (sDelim.length() == 0) {
                        sDelim = ",";
                    }
                    if (sStoreID.trim().length() == 0) {
                        sStoreID = convertToString(eval("getCollection(\"Aspect_BackOffice_Store_ID_By_ID\",\"\",\"\",\"\",\",\",\"Key\")"));
                    }
                    sStoreID = convertToString(eval("expandStoreID(\"" + sStoreID + "\")"));
                    String arCategories[] = charutil.getSubStringArray(sList, '|', true);
                    if (arCategories != null) {
                        String arStoreID[] = charutil.getSubStringArray(sStoreID, ',', true);
                        if (arStoreID != null) {
                            String sFiles = "";
                            String sDirectory = "";
                            for (int j = 0; j < arCategories.length; j++) {
                                for (int i2 = 0; i2 < arStoreID.length; i2++) {
                                    if (!arStoreID[i2].equals("0")) { //0 stands for none
                                        sDirectory = convertToString(eval("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\"" + arStoreID[i2] + "\")"));
                                        if (sDirectory.length() > 0) {
                                            sDirectory = convertToString(eval("addDirSlash(\"" + sDirectory + "\")"));
                                            String sNewFiles = dosutil.listMatchingFiles(sDirectory + arCategories[j], 1, false, false, 0, "");
                                            if (sNewFiles.length() > 0) {
                                                sNewFiles = charutil.replaceAllSubstrings(sNewFiles, "|", ",");
                                                if (sFiles.length() > 0) {
                                                    sFiles += ",";
                                                }
                                                sFiles += sNewFiles;
                                            }
                                        }
                                    }
                                }
                            }
                            if (dtFrom == null || dtTo == null) {
                                //do nothing
                            } else {
                                String sarFiles[] = charutil.getSubStringArray(sFiles, ',', true);
                                if (sarFiles != null) {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i2 = 0; i2 < sarFiles.length; i2++) {
                                        int nToken1 = sarFiles[i2].indexOf('.');
                                        if (nToken1 > 0) {
                                            int nToken2 = sarFiles[i2].indexOf('.', nToken1 + 1);
                                            if (nToken2 > 0) {
                                                String sTest = sarFiles[i2].substring(nToken1 + 1, nToken2);
                                                if (sTest.length() == 10) {
                                                    if (sTest.charAt(2) == '-' && sTest.charAt(5) == '-') {
                                                        Date dFile = dateutil.parseDate(sTest, "MM-dd-yyyy");
                                                        if (dFile.getTime() >= dtFrom.getTime() && dFile.getTime() <= dtTo.getTime()) {
                                                            sb.append("," + sarFiles[i2]);
                                                        }
                                                    }
                                                } else { //include filenames like Menu.7, Menu 12 and Menu.15 which are not dated.
                                                    sb.append("," + sarFiles[i2]);
                                                }
                                            } else { //include Menu.txt and similar
                                                sb.append("," + sarFiles[i2]);
                                            }
                                        } else { //include Menu and similar
                                            sb.append("," + sarFiles[i2]);
                                        }
                                    }
                                    if (sb.length() > 0) {
                                        sb.deleteCharAt(0);
                                    }
                                    sFiles = sb.toString();
                                }
                            }
                            if (sDelim.charAt(0) == ',') {
                                Result = sFiles;
                            } else {
                                sFiles = charutil.replaceAllSubstrings(sFiles, ",", sDelim.substring(0, 1));
                                Result = sFiles;
                            }
                        } else {
                            Result = "";
                        }
                    } else {
                        Result = "";
                    }
                }
                break;
            case 765: //getPayPeriod
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sPayID = convertToString(hashtable.get(FormulaElements.get(1)));
                    Long weekStart = Math.round(convertToNumber(eval("lookup(Aspect_BackOffice_Pay_Period_Start_Day_by_Store_ID,\"" + sStoreID + "\")")));
                    weekStart++;
                    Result = (Date) eval("firstDayOfWeek(\"" + sPayID + "\"," + Long.toString(weekStart) + ")");
                }
                break;
            case 766: //getSectionHeader
                if (i > 0) {
                    String sChapter = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (Aspect.MainWin.isDevelopmentMode()) {
                        sArgs = "<div class='sectionheader' style='clear:both;margin:5px 0px;padding:2px 0px 0px 0px;border:1px solid black;background-color:black;border-radius:8px;height:auto;min-height:23px;'><span class='sectionname' style='color:white;font-weight:bold;margin-left:5px'>" + sChapter + "</span></div>";
                    } else {
                        sArgs = "<div class='sectionheader' style='clear:both;margin:5px 0px;padding:2px 0px 0px 0px;border:1px solid black;background-color:#ebebeb;background:linear-gradient(to bottom left,#7bf6a1,#1e8c45);border-radius:8px;height:auto;min-height:23px;'><span class='sectionname' style='color:white;font-weight:bold;margin-left:5px'>" + sChapter + "</span></div>";
                    }
                    Result = sArgs;
                }
                break;
            case 767: //getReadMoreText()
                if (i > 0) {
                    String sStr = convertToString(hashtable.get(FormulaElements.get(0)));
                    boolean bCutMarker = false;
                    if (sStr.length() > 0) {
                        int nCutPos = i > 1 ? (int) Math.floor(convertToNumber(hashtable.get(FormulaElements.get(1)))) : 0;
                        if (nCutPos >= sStr.length()) {
                            Result = sStr;
                            break;
                        }
                        nCutPos = Math.min(nCutPos, sStr.length() - 1);
                        String sMoreText = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "More";
                        bCutMarker = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                        if (nCutPos > 0) {
                            if (bCutMarker) {
                                while (nCutPos > 0 && sStr.charAt(nCutPos) != '.') {
                                    nCutPos--;
                                }
                            } else {
                                while (nCutPos > 0 && sStr.charAt(nCutPos) != ' ') {
                                    nCutPos--;
                                }
                            }
                        }
                        String sHashID1 = TPasswordService.generateSalt(4);
                        String sHashID2 = "_" + sHashID1;

                        String sFirst = "";
                        if (nCutPos > 0) {
                            sFirst = sStr.substring(0, nCutPos + 1);
                        }
                        String sSecond = "";
                        if (sFirst.length() > 0) {
                            sSecond = sStr.substring(sFirst.length());
                        } else {
                            sSecond = sStr;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(sFirst);
                        sb.append("<span class=\"more\" ID=\"" + sHashID1 + "\" onClick=\"setVisible('" + sHashID1 + "',false);setVisible('" + sHashID2 + "',true)\">" + sMoreText + "</span>");

                        sb.append("<span ID=\"" + sHashID2 + "\" style=\"display:none\" onClick=\"setVisible('" + sHashID2 + "',false);setVisible('" + sHashID1 + "',true)\">" + sSecond + "</span>");
                        Result = sb.toString();
                    } else {
                        Result = "";
                    }
                }
                break;
            case 768: //getStorePath
                if (i > 0) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Result = eval("lookup(Aspect_BackOffice_Store_Directory_By_ID,\"" + sStoreID + "\")");
                }
                break;
            case 769: //indexOfValue()
                if (i > 1) {
                    ArrayList vArray = getHashArray(convertToString(hashtable.get(FormulaElements.get(0))), true);
                    if (vArray != null) {
                        long nPos = vArray.indexOf(hashtable.get(FormulaElements.get(1)));
                        Result = new Double(nPos);
                    }
                }
                break;
            case 770: //removeHashArrayValue()
                if (i > 1) {
                    ArrayList vArray = getHashArray(convertToString(hashtable.get(FormulaElements.get(0))), true);
                    if (vArray != null) {
                        int nIndex = (int) convertToNumber(hashtable.get(FormulaElements.get(1)));
                        if (nIndex < vArray.size()) {
                            vArray.remove(nIndex);
                            Result = Boolean.TRUE;
                        }
                    }
                }
                break;
            case 771: //removeHashTableKey()
                if (i > 1) {
                    String sHash = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(1)));
                    Hashtable hashHash = getHashHashtable(sHash, false);
                    if (hashHash != null) {
                        if (hashHash.containsKey(sKey.toUpperCase())) {
                            hashHash.remove(sKey.toUpperCase());
                            Result = Boolean.TRUE;
                        } else {
                            Result = Boolean.FALSE;
                        }
                    }
                }
                break;
            case 772: //getStructureFieldIDs
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sType = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).toUpperCase() : "";
                    boolean bFullID = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    char cDelim = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))).charAt(0) : ',';
                    boolean bDescription = i > 4 ? convertToBoolean(hashtable.get(FormulaElements.get(4))) : false;
                    String sFieldIDs = "";
                    TAspectDriver Driver = getScriptDriver(sDriverID);
                    if (Driver != null) {
                        TDriverStruct DriverStruct = Driver.getDriverStruct();
                        for (int i2 = 0; i2 < DriverStruct.FieldColl.size(); i2++) {
                            TDriverStructRecord FieldRec = (TDriverStructRecord) DriverStruct.FieldColl.get(i2);
                            boolean bValid = true;
                            if (FieldRec.FieldType == 23) {
                                bValid = false;
                            } else if (sType.length() > 0) {
                                if (sType.indexOf("VISIBLE") >= 0) {
                                    if (sType.indexOf("-VISIBLE") >= 0) {
                                        if (FieldRec.Visible) {
                                            bValid = false;
                                        }
                                    } else {
                                        if (!FieldRec.Visible) {
                                            bValid = false;
                                        }
                                    }
                                }
                                if (sType.indexOf("CALCULATED") >= 0) {
                                    if (sType.indexOf("-CALCULATED") >= 0) {
                                        if (FieldRec.IsCalculated) {
                                            bValid = false;
                                        }
                                    } else {
                                        if (!FieldRec.IsCalculated) {
                                            bValid = false;
                                        }
                                    }
                                }
                                if (sType.indexOf("SUBTOTAL") >= 0) {
                                    if (sType.indexOf("-SUBTOTAL") >= 0) {
                                        if (FieldRec.CalcSubtotal) {
                                            bValid = false;
                                        }
                                    } else {
                                        if (!FieldRec.CalcSubtotal) {
                                            bValid = false;
                                        }
                                    }
                                }
                            }
                            if (bValid) {
                                if (bDescription) {
                                    sFieldIDs += FieldRec.Description + cDelim;
                                } else if (bFullID) {
                                    sFieldIDs += FieldRec.FullID + cDelim;
                                } else {
                                    sFieldIDs += FieldRec.ID + cDelim;
                                }
                            }
                        }
                        if (sFieldIDs.length() > 0 && sFieldIDs.charAt(sFieldIDs.length() - 1) == cDelim) {
                            sFieldIDs = sFieldIDs.substring(0, sFieldIDs.length() - 1);
                        }
                        Result = sFieldIDs;
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Invalid driver in getStructureFieldIDs: " + sDriverID);
                    }
                }
                break;
            case 773: //getStoreName
                if (i > 0) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Result = eval("lookup(Aspect_BackOffice_Store_Name_By_ID,\"" + sStoreID + "\")");
                }
                break;
            case 774: //loadLocalPackage()
                MainWin.loadLocalPackage();
                Result = "ok";
                break;
            case 775: //calcPrepCost
                if (i > 5) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDriverParams = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    Date dtPriceDate = convertToDate(hashtable.get(FormulaElements.get(2)));
                    double nQty = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    double nVolumePriceFactor = convertToNumber(hashtable.get(FormulaElements.get(4)));
                    String sSize = convertToString(hashtable.get(FormulaElements.get(5))).trim();
                    TAspectDriver Driver = i > 6 ? getScriptDriver(convertToString(hashtable.get(FormulaElements.get(6))).trim()) : null;
                    Result = invutil.calcPrepCost(sDriverID, sDriverParams, dtPriceDate, nQty, nVolumePriceFactor, sSize, Driver);
                }
                break;
            case 776: //openDimensionalView
                if (i > 0) {
                    String sDimensionalViewID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDimDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    sArgs = "DimensionalViewID=" + sDimensionalViewID;
                    sArgs += "&DimDriverParams=" + charutil.replaceChar(sDimDriverParams, '|', '^');
                    Result = (String) getFormulaValue("gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Dimensional Views\",\"630543\",\"" + sArgs + "\")");
                }
                break;
            case 777://getDependencyID
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    Result = TDriverDependency.getDependencyID(sArg1, sArg2);
                }
                break;
            case 778://getTagChain
                if (i > 2) {
                    String sTagID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sDriverParams = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sDelim = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : ",";
                    if (sDelim.length() == 0) {
                        sDelim = ",";
                    }
                    boolean bExcludeFirstTag = i > 4 ? convertToBoolean(hashtable.get(FormulaElements.get(4))) : false;
                    String sValueCollectionID = i > 5 ? convertToString(hashtable.get(FormulaElements.get(5))) : "";
                    String sValueDriverParams = i > 6 ? convertToString(hashtable.get(FormulaElements.get(6))) : "";

                    TComboBoxColl SubTags;
                    final long cacheInterval = 60000;
                    if (lastTagChainCollectionID.equalsIgnoreCase(sCollectionID) && sDriverParams.equalsIgnoreCase(lastTagChainDriverParams)
                            && new Date().getTime() - lastTagChainCallTime < cacheInterval) {
                        SubTags = lastTagChainColl;
                    } else {
                        SubTags = Application.AppCollections.getCollection(sCollectionID, "", sDriverParams);
                        lastTagChainCollectionID = sCollectionID;
                        lastTagChainDriverParams = sDriverParams;
                        lastTagChainCallTime = new Date().getTime();
                        lastTagChainColl = SubTags;
                    }

                    boolean bUseValueCollection = sValueCollectionID.length() > 0;
                    TComboBoxColl ValCollection = null;

                    if (bUseValueCollection) {
                        if (lastTagChainValuesCollectionID.equalsIgnoreCase(sValueCollectionID) && sValueDriverParams.equalsIgnoreCase(lastTagChainValuesDriverParams)
                                && new Date().getTime() - lastTagChainValuesCallTime < cacheInterval) {
                            ValCollection = lastTagChainValuesColl;
                        } else {
                            ValCollection = Application.AppCollections.getCollection(sValueCollectionID, "", sValueDriverParams);
                            lastTagChainValuesCollectionID = sValueCollectionID;
                            lastTagChainValuesDriverParams = sValueDriverParams;
                            lastTagChainValuesCallTime = new Date().getTime();
                            lastTagChainValuesColl = ValCollection;
                        }
                    }

                    //Follow the chain of parent tags
                    String sCurrentTagID = sTagID;
                    ArrayList vTags = new ArrayList();
                    boolean bFoundCircularRef = false;
                    while (!bFoundCircularRef && sCurrentTagID.length() > 0) {
                        if (!vTags.contains(sCurrentTagID)) {
                            vTags.add(sCurrentTagID);
                            boolean bFoundTag = false;
                            boolean bNextTag = false;
                            for (int i2 = 0; !bFoundTag && !bNextTag && i2 < SubTags.size(); i2++) {
                                TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) SubTags.get(i2);
                                if (obj.KeyValue.equalsIgnoreCase(sCurrentTagID)) {
                                    bFoundTag = true;
                                    if (!obj.Value.equalsIgnoreCase(sCurrentTagID)) {
                                        sCurrentTagID = obj.Value;
                                        bNextTag = true;
                                    }
                                }
                            }
                            if (!bNextTag) {
                                sCurrentTagID = "";
                            }
                        } else {
                            bFoundCircularRef = true;
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4, "Error: getTagChain: Circular reference: TagID=" + sTagID + " CollectionID=" + sCollectionID);
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    int nTagCount = vTags.size();
                    int nStartIndex = 0;
                    if (bExcludeFirstTag) {
                        nStartIndex = 1; //Omit the first tag in the chain (the entered tag)
                    }

                    for (int i2 = nTagCount - 1; i2 >= nStartIndex; i2--) {
                        String sTagID2 = (String) vTags.get(i2);
                        String sValue = sTagID2;
                        if (bUseValueCollection) {
                            sValue = objectutil.convertToString(ValCollection.getValueOfKey(sTagID2));
                        }
                        sb.append(sDelim + sValue);
                    }
                    //Remove empty token at start of string
                    while (sb.toString().startsWith(sDelim)) {
                        for (int i2 = 0; i2 < sDelim.length(); i2++) {
                            sb.deleteCharAt(0);
                        }
                    }
                    Result = sb.toString();
                }
                break;
            case 779: //getDefaultPurchasePrice(sFormula,sSKU,sSize,nVolFactor,sFromSize)
                if (i > 4) {
                    String sFormula = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSKU = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sSize = convertToString(hashtable.get(FormulaElements.get(2)));
                    double nVolFactor = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    String sFromSize = convertToString(hashtable.get(FormulaElements.get(4)));
                    Result = new Double(invutil.getDefaultPurchasePrice(sFormula, sSKU, sSize, nVolFactor, sFromSize));
                }
                break;
            case 780: //getDefaultPurchaseSize(sItemID,sStoreID,sPurchaseUnit)
                if (i > 2) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sPurchaseUnitID = convertToString(hashtable.get(FormulaElements.get(2)));
                    Result = invutil.getDefaultPurchaseSize(sItemID, sStoreID, sPurchaseUnitID);
                }
                break;
            case 781: //getContainersLastModified(sArgs)
                if (i > 0) {
                    sArgs = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    subParams = charutil.getSubStringArray(sArgs, '&', true);
                    String sContainerDocID = charutil.getParamValue(subParams, "ContainerDocID");
                    String sContainerName = charutil.getParamValue(subParams, "ContainerName");
                    String arItemIDs[] = charutil.getSubStringArray(charutil.getParamValue(subParams, "ItemID"), ',', true);
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < arItemIDs.length; j++) {
                        String sFilename = Application.getHomeDir();
                        sFilename += "cache/containers/";
                        sFilename += "WidgetEdit_";
                        sFilename += sContainerDocID + "_";
                        sFilename += sContainerName + "_";
                        sFilename += arItemIDs[j];
                        sFilename += ".html";
                        long nTime = 0;
                        if (dosutil.fileExists(sFilename)) {
                            nTime = dosutil.fileModified(sFilename).getTime();
                        }
                        sb.append("|" + arItemIDs[j] + "=" + Long.toString(nTime));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(0);
                    }
                    Result = sb.toString();
                }
                break;
            case 782: //getPackagesBusinessProcessStepChecksum
            case 783: //getPackagesBusinessProcessCategoryChecksum
            case 784: //getPackagesBusinessProcessChecksum
            case 785: //getPackagesTargetMetricCategoryChecksum
            case 786: //getPackagesTargetMetricChecksum
                if (i >= 0) {
                    TComboBoxColl coll = null;
                    switch (FunctionID) {
                        case 782:
                            coll = Application.AppCollections.getCollection("Packages_Business_Process_Step_Filename_by_ID");
                            break;
                        case 783:
                            coll = Application.AppCollections.getCollection("Packages_Business_Process_Category_Filename_by_ID");
                            break;
                        case 784:
                            coll = Application.AppCollections.getCollection("Packages_Business_Process_Filename_by_ID");
                            break;
                        case 785:
                            coll = Application.AppCollections.getCollection("Packages_Metric_Category_Filename_by_ID");
                            break;
                        case 786:
                            coll = Application.AppCollections.getCollection("Packages_Metric_Definition_Filename_by_ID");
                            break;
                    }
                    ArrayList keys = null;
                    if (i > 0) {
                        String sKey = convertToString(hashtable.get(FormulaElements.get(0)));
                        keys = new ArrayList();
                        keys.add(sKey);
                    } else {
                        keys = coll.getKeys();
                    }
                    String sFilespec, sFilespecs[], sFiles = "";
                    for (int j = 0; j < keys.size(); j++) {
                        String sKey = (String) keys.get(j);
                        String sFilenames = (String) coll.getValueOfKey(sKey);
                        sFilespecs = charutil.getSubStringArray(sFilenames, ';', false);
                        if (sFilespecs != null) {
                            for (int i2 = 0; i2 < sFilespecs.length; i2++) {
                                sFilespec = sFilespecs[i2];
                                sFilespec = charutil.replaceChar(sFilespec, '\\', '/');
                                if (sKey.toUpperCase().startsWith("ASPECT_SOFTWARE_NET")) {
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "common/", "");
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "core/", "");
                                }
                                if (sFilespec.length() > 0) {
                                    int nPos = sFilespec.toUpperCase().indexOf(".ZIP");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    nPos = sFilespec.toUpperCase().indexOf(".JAR");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    if (dosutil.fileExists(sFilespec)) {
                                        long nChecksum = (long) dosutil.getChecksum(sFilespec);
                                        sFiles += Long.toString(nChecksum);
                                    }
                                }
                            }
                        }
                    }
                    sFiles = charutil.crc(sFiles);
                    Result = sFiles;
                }
                break;
            case 787: //recordMetric(aMetricsID,sSensorID,"Value")
                if (i > 2) {
                    String sMetricsID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSensorName = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sValue = convertToString(hashtable.get(FormulaElements.get(2)));
                    TSensor sensor = TSensorList.getSensor(sSensorName);
                    if (sensor != null) {
                        sArgs = sensor.getValue(sValue);
                        TMetricMeasurement metric = new TMetricMeasurement(sMetricsID, new Date(), sensor.getDataType(), objectutil.convertToString(sArgs));
                        MetricMeasurementQueue.recordMetricMeasurement(metric);
                        Result = "ok";
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4, "Error: recordMetric: Invalid sensor: " + sSensorName);
                        Result = "Error: Invalid sensor in recordMetric: " + sSensorName;
                    }
                }
                break;
            case 788: //setMetricValue(aMetricsID,sSensorID,dtCaptured,sValue)
                if (i > 3) {
                    String sMetricsID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSensorName = convertToString(hashtable.get(FormulaElements.get(1)));
                    Date dtCaptured = dateutil.parseDate(convertToString(hashtable.get(FormulaElements.get(2))), "MM-dd-yyyy HH:mm:ss");
                    String sValue = convertToString(hashtable.get(FormulaElements.get(3)));
                    TSensor sensor = TSensorList.getSensor(sSensorName);
                    if (sensor != null) {
                        TMetricMeasurement metric = new TMetricMeasurement(sMetricsID, dtCaptured, sensor.getDataType(), sValue);
                        MetricMeasurementQueue.recordMetricMeasurement(metric);
                        Result = "ok";
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4, "Error: setMetricValue: Invalid sensor: " + sSensorName);
                        Result = "Error: Invalid sensor in setMetricValue: " + sSensorName;
                    }
                }
                break;
            case 789: //getSessionID(C,p,u,r,B)
                if (i > 4) {
                    String sCompanyID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sPasswd = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sUserAgent = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sRemoteIP = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sBrowser = convertToString(hashtable.get(FormulaElements.get(4)));
                    System.out.println("getSessionID C=" + sCompanyID + " p=" + (sPasswd.length() > 0 ? "***" : "") + " u=" + sUserAgent + " r=" + sRemoteIP + " B=" + sBrowser);
                }
                break;
            case 790: //recordPaypalTransaction
                if (i > 0) {
                    String sPaypalPostData = convertToString(hashtable.get(FormulaElements.get(0)));
                    if (PaypalManager == null) {
                        PaypalManager = new TPaypalManager();
                    }
                    Result = new Boolean(PaypalManager.recordTransaction(sPaypalPostData));
                }
                break;
            case 791: //incrementMonth()
                if (i > 1) {
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(0)));
                    int nIncrement = (int) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = dateutil.incrementMonth(dtDate, nIncrement);
                }
                break;
            case 792: //isSessionValid(SessionID,RemoteIP)
                if (i > 1) {
                    String sSessionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sRemoteIP = convertToString(hashtable.get(FormulaElements.get(1)));
                    TSessionObj sessionObj = SessionManager.getSession(sSessionID);
                    Result = SessionManager.isSessionValid(sessionObj, sRemoteIP);
                    MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 3, "isSessionValid SessionID=" + sSessionID + " RemoteIP=" + sRemoteIP + " result=" + Result);
                } else {
                    Result = Boolean.FALSE;
                }
                break;
            case 793: //recordStaticPageView
                if (i > 4) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sArg3 = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sArg4 = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sArg5 = convertToString(hashtable.get(FormulaElements.get(4)));
                    StaticPageQueue.recordStaticPageView(sArg1, sArg2, sArg3, sArg4, sArg5);
                    Result = "ok";
                }
                break;
            case 794: //getVideoInclude()
                if (i > 2) {
                    String sVideoIDList = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (sVideoIDList.length() == 0) {
                        Result = "";
                        break;
                    }
                    String sStyle = convertToString(hashtable.get(FormulaElements.get(1)));
                    boolean bAutoPlay = convertToBoolean(hashtable.get(FormulaElements.get(2)));
                    boolean bShowInNewView = i > 3 ? convertToBoolean(hashtable.get(FormulaElements.get(3))) : false;
                    String sWidth = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : "100%";
                    if (arVideoTitle == null) {
                        String sVideoTitle = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=VideoTitle&source=" + Application.getTokenValue("AspectServerHashID") + "\")");
                        if (sVideoTitle.length() == 0) {
                            Result = "";
                            break;
                        }
                        arVideoTitle = charutil.getSubStringArray(sVideoTitle.trim(), '|', true);

                        VideoHyperlinkTemplate = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=VideoContainer\")");
                        VideoHyperlinkTemplate = VideoHyperlinkTemplate.trim();
                        VideoLiTemplate1 = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=li\")");
                        VideoLiTemplate1 = VideoLiTemplate1.trim();
                        VideoLiTemplate2 = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=liNewView\")");
                        VideoLiTemplate2 = VideoLiTemplate2.trim();
                        VideoOptionTemplate = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=option\")");
                        VideoOptionTemplate = VideoOptionTemplate.trim();
                    }
                    String sHashID = TPasswordService.generateSalt(4);
                    String[] sVideoID;
                    if (sVideoIDList.indexOf('|') > 0) {
                        sVideoID = charutil.getSubStringArray(sVideoIDList, '|', true);
                    } else {
                        sVideoID = charutil.getSubStringArray(sVideoIDList, ',', true);
                    }
                    String sOptions = "";
                    if (!bAutoPlay) {
                        sOptions += "<option value='0'>-- Select --</option>\r\n";
                    }
                    String sLi = "";
                    String sURL = "http://media.example/videos/" + sVideoID[0] + ".mp4";
                    for (int j = 0; j < sVideoID.length; j++) {
                        String sTitle = charutil.getParamValue(arVideoTitle, sVideoID[j]);
                        String sTemp = VideoOptionTemplate;
                        sTemp = charutil.replaceAllSubstrings(sTemp, "$salt$", sHashID);
                        sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoID$", sVideoID[j]);
                        sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoTitle$", sTitle);
                        sOptions += sTemp;
                        sOptions += "\r\n";
                        if (!bShowInNewView) {
                            sTemp = VideoLiTemplate1;
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$salt$", sHashID);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoID$", sVideoID[j]);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoTitle$", sTitle);
                            sLi += sTemp;
                            sLi += "\r\n";
                        } else {
                            sTemp = VideoLiTemplate2;
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$salt$", sHashID);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoID$", sVideoID[j]);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoTitle$", sTitle);
                            sLi += sTemp;
                            sLi += "\r\n";
                        }
                    }
                    sArgs = VideoHyperlinkTemplate;
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$salt$", sHashID);
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$width$", sWidth);
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$Options$", sOptions);
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$li$", sLi);

                    if (sStyle.equalsIgnoreCase("select")) {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowSelect$", "block");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowUL$", "none");
                    } else {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowSelect$", "none");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowUL$", "block");
                    }

                    if (bAutoPlay) {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$showPlayer$", "block");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$VideoSource$", sURL);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowCloseIcon$", "none");
                    } else {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$showPlayer$", "none");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$VideoSource$", "");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowCloseIcon$", "block");
                    }

                    Result = sArgs;
                }
                break;
            case 795: //support task list
                if (i > 2) {
                    String sID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sIDList = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sListType = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                    if (sIDList.length() == 0) {
                        Result = "";
                        break;
                    }
                    if (SupportTaskInfo == null) {
                        sArgs = (String) getFormulaValue("getSensorValue(\"getSupportTaskInfo\",\"\",\"" + Application.getTokenValue("AspectServerHashID") + "\")");
                        sArgs = sArgs.trim();
                        if (sArgs.length() == 0) {
                            Result = "";
                            break;
                        }
                        SupportTaskInfo = charutil.getSubStringArray(sArgs, '|', true);

                        SupportTaskContainer = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=SupportTaskContainer\")");
                        SupportTaskContainer = SupportTaskContainer.trim();
                        SupportTaskLI = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=SupportTaskLI\")");
                        SupportTaskLI = SupportTaskLI.trim();
                    }
                    String sDir = Application.getHomeDir() + sID + "/";
                    String sName = sListType;
                    String sSource = Application.getAspectHashID();
                    if (sID.equalsIgnoreCase("Aspect_Support") || sID.equalsIgnoreCase("Aspect_BackOffice")) {
                        sSource = Application.getTokenValue("AspectServerHashID");
                    }
                    String[] sTaskID;
                    if (sIDList.indexOf('|') > 0) {
                        sTaskID = charutil.getSubStringArray(sIDList, '|', true);
                    } else {
                        sTaskID = charutil.getSubStringArray(sIDList, ',', true);
                    }
                    String sLi = "";
                    for (int j = 0; j < sTaskID.length; j++) {
                        String sTaskInfo = charutil.getParamValue(SupportTaskInfo, sTaskID[j]);
                        String sTaskName = charutil.getElement(sTaskInfo, 2, '^');
                        sArgs = SupportTaskLI;
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$TaskName$", sTaskName);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$Dir$", sDir);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$Name$", sName);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ListType$", sListType);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$TaskID$", sTaskID[j]);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$Source$", sSource);
                        if (sListType.equalsIgnoreCase("Procedure")) {
                            sArgs = charutil.replaceAllSubstrings(sArgs, "$iconclass$", "subject");
                        } else if (sListType.equalsIgnoreCase("FAQ")) {
                            sArgs = charutil.replaceAllSubstrings(sArgs, "$iconclass$", "help_outline");
                        }
                        sLi += sArgs;
                    }
                    sArgs = SupportTaskContainer;
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$li$", sLi);
                    Result = sArgs;
                }
                break;
            case 796: //getSalesChecksum(sStoreID,dtDateFrom,dtDateTo)
                if (i > 2) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    Date dtFrom = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Date dtTo = convertToDate(hashtable.get(FormulaElements.get(2)));

                    TComboBoxColl coll = Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Invoice_Date_Entered_By_Date", "true", "StoreID=" + sStoreID);
                    String sDir = (String) eval("lookup(Aspect_BackOffice_Store_Directory_By_ID,\"" + sStoreID + "\")");
                    StringBuilder sbFilenames = new StringBuilder();
                    StringBuilder sbChecksum = new StringBuilder();
                    for (int j = 0; j < coll.size(); j++) {
                        TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) coll.get(j);
                        Date dtFile = dateutil.parseDate(obj.KeyValue, "MM-dd-yyyy");
                        dateutil.parseDate(obj.Value, "MM-dd-yyyy");
                        if (dtFile.getTime() >= dtFrom.getTime() && dtFile.getTime() <= dtTo.getTime()) {
                            if (sbFilenames.indexOf(obj.Value) < 0) {
                                sbFilenames.append(obj.Value);
                                long nCRC = dosutil.getChecksum(sDir + "invoice_detail." + obj.Value + ".bin");
                                sbChecksum.append(Long.toString(nCRC));
                            }
                        }
                    }
                    String sCheck = sbChecksum.toString();
                    sCheck = TPasswordService.encrypt(sCheck, "123", 11).substring(0, 24);
                    Result = sCheck;
                }
                break;
            case 797://gaEvent(Category,Action,Label,Value)
                if (i > 2) {
                    String sCategory = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sAction = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sLabel = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                    int nValue = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 0;
                    String sPayload = "v=1&tid=UA-00000000-0&cid=555&t=event";
                    sPayload += "&ec=" + sCategory;
                    sPayload += "&ea=" + sAction;
                    sPayload += "&el=" + sLabel;
                    sPayload += "&ev=" + Integer.toString(nValue);
                    sPayload = charutil.replaceAllSubstrings(sPayload, ",", " ");
                    String sFormula2 = "httpPost(\"www.google-analytics.com\",\"/collect\",\"" + sPayload + "\")";
                    System.out.println("gaEvt eval: " + sFormula2);
                    if (convertToString(eval(sFormula2)).length() > 0) {
                        Result = "ok";
                    } else {
                        Result = "error";
                    }
                }
                break;
            case 798: //convertUsdaDatabase(sType,sNdbIn,sDbDest)
                if (i > 2) {
                    String sType = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sNdbIn = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sDbDest = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                    if (sType.equalsIgnoreCase("USDA_Fd_Group")) {
                        TUsdaUtility.convertUsdaFd_Group(sNdbIn, sDbDest);
                        Result = "ok";
                    } else if (sType.equalsIgnoreCase("USDA_Food_Des")) {
                        TUsdaUtility.convertUsdaFood_Des(sNdbIn, sDbDest);
                        Result = "ok";
                    } else if (sType.equalsIgnoreCase("USDA_Nut_Data")) {
                        TUsdaUtility.convertUsdaNut_Data(sNdbIn, sDbDest);
                        Result = "ok";
                    } else if (sType.equalsIgnoreCase("USDA_Abbrev")) {
                        TUsdaUtility.convertUsdaAbbrev(sNdbIn, sDbDest);
                        Result = "ok";
                    }
                }
                break;
            case 799: //driverWriteBufferToFile(Driver,sFilespec)
                if (i > 1) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(1)));
                    boolean bDiagnostic = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    TAspectDriver Driver = getScriptDriver(sDriverID);
                    if (Driver != null) {
                        if (!(Driver.F instanceof TBinaryBuffer) && !(Driver.F instanceof TBinaryFileBuffer)) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Error: Driver is not a TBinaryBuffer or TBinaryFileBuffer in driverWriteBufferToFile()");
                        } else {
                            ((TBinaryBuffer) Driver.F).writeBufferToFile(sFilespec, bDiagnostic);
                            Result = "ok";
                        }
                    }
                }
                break;
            case 800: //toBase36()
                if (i > 0) {
                    int nInput = (int) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    sArgs = charutil.base36(nInput);
                    Result = sArgs;
                }
                break;
            case 801: //getInventoryMetricsDriverID()
                if (i >= 0) {
                    TAspectDriver Driver = invutil.getInventoryMetricsDriver();
                    String sDriverID = TPasswordService.generateSalt(4).toUpperCase();
                    hashSystemDrivers.put(sDriverID, Driver);
                    Result = sDriverID;
                }
                break;
            case 802: //insertMetricValues(Driver)
                if (i > 0) {
                    String sDest = convertToString(hashtable.get(FormulaElements.get(0)));
                    TAspectDriver DestDriver = getScriptDriver(sDest);
                    if (DestDriver != null) {
                        Enumeration keys = hashSystemDrivers.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            TAspectDriver SrcDriver = (TAspectDriver) hashSystemDrivers.get(key);
                            int nRow = DestDriver.initializeNewRecord();
                            DestDriver.putFieldAbsolute("Driver_ID", nRow, SrcDriver.getDriverID());
                            DestDriver.putFieldAbsolute("Time_Opened", nRow, SrcDriver.getTimeOpened());
                            DestDriver.putFieldAbsolute("Driver_Params", nRow, SrcDriver.getDriverParams());
                        }
                        Result = "ok.  System driver count=" + hashSystemDrivers.size();
                    } else {
                        Result = "Error: Driver not open: " + sDest;
                    }
                }
                break;
            case 803: //getDailySalesValue
                if (i > 2) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    if (sStoreID.length() == 0) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "getDailySalesValue missing StoreID");
                        Result = new Double(0);
                        break;
                    }
                    String sFieldID = charutil.removeQuotes(convertToString(hashtable.get(FormulaElements.get(1))));
                    Date dtFrom = convertToDate(hashtable.get(FormulaElements.get(2)));
                    Date dtTo = i > 3 ? convertToDate(hashtable.get(FormulaElements.get(3))) : dtFrom;
                    String sSelection = i > 4 ? charutil.removeQuotes(convertToString(hashtable.get(FormulaElements.get(4)))) : "Amount";

                    long now = new Date().getTime();
                    //Clear hash after 60 seconds
                    if (now - lastGetDailySalesValue > 60000) {
                        hashGetDailySalesValue.clear();
                    }
                    //Cache lookup values to avoid excess calls to collection
                    String sHashKey = sStoreID + "|" + sFieldID + Long.toString(dtFrom.getTime()) + Long.toString(dtTo.getTime()) + sSelection;
                    if (hashGetDailySalesValue.containsKey(sHashKey)) {
                        Double dValue = (Double) hashGetDailySalesValue.get(sHashKey);
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue got value from collection: " + dValue);
                        return dValue; //dValue is a Double - no conversion necessary
                    }

                    StringBuilder sbFilter = new StringBuilder("true");
                    String sDriverParams = "StoreID=" + sStoreID + "|DateFrom=" + dateutil.formatDate(dtFrom, "MM-dd-yyyy")
                            + "|DateTo=" + dateutil.formatDate(dtTo, "MM-dd-yyyy") + "|Selection=" + sSelection;
                    String sParams = "";
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue FieldID=" + sFieldID + " DateFrom=" + dateutil.formatDate(dtFrom, "MM-dd-yyyy") + " DateTo=" + dateutil.formatDate(dtTo, "MM-dd-yyyy"));
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue DriverParams=" + sDriverParams);
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue Filter=" + sbFilter);
                    TComboBoxColl coll = Application.AppCollections.getCollection("POS_Generic_Daily_Sales_Field_Amount_by_ID", sbFilter, this, false, sDriverParams, sParams);
                    Object oValue = coll.getValueOfKey(sFieldID);
                    if (oValue == null) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "getDailySalesValue could not locate field: " + sFieldID);
                        Result = new Double(0);
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue got value: " + oValue);
                        Result = new Double(charutil.dval((String) oValue));
                    }
                    hashGetDailySalesValue.put(sHashKey, Result);
                    lastGetDailySalesValue = now;
                }
                break;
            case 804: //TimeInterval(nPortionID,nLength,dtDate,nOffset,Position)
                if (i > 4) {
                    int nPortionID = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(0)))).intValue();
                    int nLength = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(1)))).intValue();
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(2)));
                    int nOffset = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(3)))).intValue();
                    String sPosition = convertToString(hashtable.get(FormulaElements.get(4)));
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(dtDate);
                    if (nPortionID >= 3000) {
                        nPortionID -= 3000;
                        cal.add(Calendar.YEAR, -1);
                    } else if (nPortionID >= 2000) {
                        nPortionID -= 2000;
                        cal.add(Calendar.MONTH, -1);
                    } else if (nPortionID >= 1000) {
                        nPortionID -= 1000;
                        cal.add(Calendar.DAY_OF_MONTH, -7);
                    }
                    for (int i2 = nOffset - 1; i2 > nPortionID; i2--) {
                        switch (nLength) {
                            case 1:
                                cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
                                break;
                            case 2:
                                cal.add(GregorianCalendar.DAY_OF_MONTH, -7);
                                break;
                            case 3:
                                cal.add(GregorianCalendar.MONTH, -1);
                                break;
                        }
                    }
                    if (sPosition.equalsIgnoreCase("end") || sPosition.equals("1")) {
                        //do nothing
                    } else {
                        switch (nLength) {
                            case 2:
                                //Start of the week
                                cal.add(Calendar.DAY_OF_MONTH, -6);
                                break;
                            case 3:
                                //Start of the month
                                cal.add(Calendar.MONTH, -1);
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                break;
                        }
                    }
                    Result = cal.getTime();
                }
                break;
            case 805: //safe_divide()
                if (i > 1) {
                    double n1 = convertToNumber(hashtable.get((String) FormulaElements.get(0)));
                    double n2 = convertToNumber(hashtable.get((String) FormulaElements.get(1)));
                    if (n2 == 0) {
                        Result = new Double(0);
                    } else {
                        Result = new Double(n1 / n2);
                    }
                }
                break;
            case 806: //writeGetFieldProfile()
                TAspectDriver.writeGetFieldProfile();
                break;
            case 807: //cancelSocketRequest()
                if (i > 0) {
                    String sHashID = convertToString(hashtable.get(FormulaElements.get(0)));
                    TScriptSocket Socket = (TScriptSocket) TNotificationServer.hashDirectSocket.get(sHashID);
                    if (Socket == null) {
                        Result = "Error: Socket not open for " + sHashID;
                    } else {
                        Socket.bServicing = false;
                        Socket.dispose();
                        TNotificationServer.hashDirectSocket.remove(sHashID);
                        Result = "Ok: Removed socket for " + sHashID;
                    }
                }
                break;
            case 808: //checkSocketRequest()
                boolean bVerbose = i > 0 ? convertToBoolean(hashtable.get(FormulaElements.get(0))) : false;
                if (TNotificationServer.hashDirectSocket == null) {
                    Result = "";
                } else {
                    Enumeration e = TNotificationServer.hashDirectSocket.keys();
                    StringBuilder sb = new StringBuilder();
                    if (bVerbose) {
                        while (e.hasMoreElements()) {
                            String sHashID = (String) e.nextElement();
                            TScriptSocket Socket = (TScriptSocket) TNotificationServer.hashDirectSocket.get(sHashID);
                            if (sb.length() > 0) {
                                sb.append("\r\n");
                            }
                            sb.append(sHashID);
                            sb.append("," + Socket.tmLastWrite);
                            sb.append("," + Socket.tmLastRead);
                            sb.append("," + Socket.tmOpened);
                            sb.append("," + Socket.cGetResponse);
                            sb.append("," + Socket.cSendResponse);
                            sb.append("," + Socket.cSendRequest);
                        }
                        Result = sb.toString();
                    } else {
                        while (e.hasMoreElements()) {
                            String sHashID = (String) e.nextElement();
                            sb.append("," + sHashID);
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(0);
                        }
                        Result = sb.toString();
                    }
                }
                break;
            case 809: //openDirectSocket()
                boolean bForce = i > 0 ? convertToBoolean(hashtable.get(FormulaElements.get(0))) : false;
                if (bForce) {
                    openDirectSocket();
                    Result = "Ok: Closed and opened direct socket";
                } else {
                    if (TNotificationClient.DirectSocket != null) {
                        TNotificationClient.DirectSocket.dispose();
                        TNotificationClient.DirectSocket = null;
                        Result = "Ok: Closed socket";
                    }
                }
                break;
            case 810://verifyPackage(sPackageID)
                String sPackageID = convertToString(hashtable.get(FormulaElements.get(0)));
                Result = new Boolean(TPackage.verifyPackage(sPackageID));
                break;
            case 811://isDirectSocketConnected
                String sCustomerID = i > 0 ? convertToString(hashtable.get(FormulaElements.get(0))) : Application.getAspectHashID();
                sArgs = TAsciiInput.getEntireFile("http://" + Application.getTokenValue("AspectServerIP2") + "/?Network=Aspect_Support&ID=isDirectSocketConnected3&CustomerID=" + sCustomerID);
                if (sArgs.length() == 0) {
                    sArgs = "-1,-1,-1,-1";
                }
                Result = sArgs;
                break;
            case 812: //getData()
                if (i > 4) {
                    String sProfileID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Date dtFrom = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Date dtTo = convertToDate(hashtable.get(FormulaElements.get(2)));
                    String sDimensions = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sMetrics = convertToString(hashtable.get(FormulaElements.get(4)));

                    String sResult = analytics_2.getData(sProfileID, dtFrom, dtTo, sDimensions, sMetrics);
                    if (sResult == null) {
                        sResult = "Error: ProfileID=" + sProfileID + " dtFrom=" + dateutil.formatDate(dtFrom, "MM-dd-yyyy") + " dtTo=" + dateutil.formatDate(dtTo, "MM-dd-yyyy") + " Dimensions=" + sDimensions + " Metrics=" + sMetrics;
                        Result = sResult;
                    } else {
                        Result = sResult;
                    }
                }
                break;
            case 813: //sessionGetInfo(SessionID)
                if (i > 0) {
                    String sSessionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Result = SessionManager.getSessionInfo(sSessionID);
                }
                break;
        }
        return Result;
    }


/*
 * Evaluates a block of numbered formula functions, tokens 814 through 854, covering cache views
 * and widgets, named-set combinations, file ages, range trends, calendar boundaries, currency
 * arithmetic, normal-distribution statistics and a few system actions. applyFunctionSub5 receives
 * a token value and a list of parameter keys, looks each argument up in the Variables table,
 * converts it with the convert helpers and returns a Double, String, Boolean, Date or the marker
 * "ok". Functions that need report data resolve a TAspectDriver from the AspectDriver field, from
 * the driver interface F, or by name through getScriptDriver. The static Cache and
 * TCache.hashCachedViewState are shared by every evaluator, so values written by one call are seen
 * by later calls from any instance. The two private escape helpers prepare text that is embedded
 * in the generated inspect-window link.
 */
/** Wrapper class for Formula evaluations but
    necessary utilties to evaluate Aspect formula
    expressions and modes that need report drivers
    useed in those formula such as sum({FY}=2014) and
    functions that need to reference driver fields
    like drilldown */


    /**
     * Every entry of Params is a key into Variables, so each argument is read as
     * Variables.get(Params.get(i)) and then converted to the type the function needs. pos is the
     * current record position, and level and AbsoluteField are only passed on to getVariableValue;
     * record is not read in this block. Each case checks a minimum parameter count and fills
     * optional arguments with defaults, and o stays null when the token is not one of these cases
     * or the count check fails, so callers receive null in both situations.
     */
    public Object applyFunctionSub5(Hashtable Variables, int tokenValue, ArrayList Params,
                                    int pos, int level, StringBuilder AbsoluteField, TDriverStructRecord record)
        {
        Object o = null;
        String paramString;
        int paramCount = Params.size();
        // Only the file-age function 818 fills this, from its optional second argument.
        String timestamp = "";

        switch (tokenValue)
            {
            //cache view widget
            case 814:
                // The first argument holds driver parameters in key=value&key=value form and is
                // sent twice: once as given and once as a single DimDriverParams value.
                if (paramCount > 0)
                    {
                    paramString = convertToString(Variables.get(Params.get(0)));
                    String wdgtParams = convertToString(Variables.get(Params.get(1)));
                    // Replacing & by ^ keeps the embedded copy as one value, so "A=1&B=2" becomes
                    // "A=1&B=2&DimDriverParams=A=1^B=2".
                    String offsetString = "DimDriverParams=" + charutil.replaceChar(paramString, '&', '^');
                    paramString += "&" + offsetString;
                    // The widget parameters are appended only when non-empty, which avoids an
                    // empty "&" pair in the request.
                    if (wdgtParams.length() > 0) paramString += "&" + wdgtParams;
                    // IsSupport is decided by evaluating a formula through eval and converting its
                    // result to a boolean.
                    paramString += "&UserProfileID=0&DeployedViewsOnly=false&IsSupport=" +
                                   convertToBoolean(eval("isPackageLoaded(\"Aspect_Support\")"));
                    paramString += "&NETWORK=GREENLIGHT&ID=GETWIDGET&ISPROXYREQUEST=TRUE";
                    paramString += "&DebugCacheView=true";
                    // The returned content is not kept: the call is made for its effect on the
                    // cache, and the function reports "ok".
                    Cache.getCachedContent(0, Application.getAspectHashID(), paramString, false, "", "");

                    o = "ok";
                    }
                break;

            //save the state of the cache view selection
            case 815:
                if (paramCount > 1)
                    {
                    // Keys are upper-cased on both save and lookup, so "viewA" and "VIEWA" address
                    // the same slot; a second save under the same key replaces the earlier value.
                    String key = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    String value = convertToString(Variables.get(Params.get(1)));
                    getCache();
                    // The state table is static on TCache, so the saved value outlives this
                    // evaluator and is visible to every later evaluation.
                    TCache.hashCachedViewState.put(key, value);
                    o = "ok";
                    }
                break;

            //get the state of the cache view selection
            case 816:
                if (paramCount > 0)
                    {
                    String key = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    getCache();
                    // A key never saved reads as an empty string rather than null, so the formula
                    // always receives text.
                    o = TCache.hashCachedViewState.get(key);
                    if (o == null) //no state saved
                        {
                        o = "";
                        }
                    else
                        {
                        o = (String) o;
                        }
                    }
                break;

            //create all combinations of the values of the named sets
            case 817:
                if (paramCount > 0)
                    {
                    // The single argument is passed to getHashArray, and each entry it returns is
                    // treated as one comma-separated value list.
                    paramString = convertToString(Variables.get(Params.get(0)));
                    ArrayList namedSetResults = getHashArray(paramString, false);
                    // When getHashArray returns null, o stays null and the function yields
                    // nothing.
                    if (namedSetResults != null)
                        {
                        if (namedSetResults.size() == 0) //no sets
                            {
                            o = "";
                            }
                        else //compute combinations
                            {
                            String namedSetResultsStrings[] = new String[namedSetResults.size()];
                            for (int rindex = 0; rindex < namedSetResults.size(); rindex++)
                                {
                                namedSetResultsStrings[rindex] = (String) namedSetResults.get(rindex);
                                }
                            // A null result from getSubStringArray is treated as an empty set.
                            String tempSet[] = charutil.getSubStringArray(namedSetResultsStrings[0], ',', true);
                            if (tempSet == null) //first set is empty
                                {
                                o = "";
                                }
                            else //initialize final comb array
                                {
                                // comb holds the combinations built so far; it starts with the
                                // values of the first set and grows by one set per pass.
                                ArrayList comb = new ArrayList();
                                for (int y = 0; y < tempSet.length; y++) comb.add(tempSet[y]);
                                // Each pass appends every value of the next set to every
                                // combination so far, keeping the order of both lists: sets "A,B"
                                // and "1,2" give "A1,A2,B1,B2", and a third set "x" then gives
                                // "A1x,A2x,B1x,B2x".
                                for (int x = 1; x < namedSetResultsStrings.length; x++) //compute successive combinations
                                    {
                                    tempSet = charutil.getSubStringArray(namedSetResultsStrings[x], ',', true);
                                    // An empty later set is logged with a stack trace and skipped,
                                    // so comb keeps the combinations from the sets before it.
                                    if (tempSet == null)
                                        {
                                        paramString = "Empty set(n) in getSetFor1";
                                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                                            Thread.currentThread(), null, 3, paramString);
                                        Throwable t = new Throwable();
                                        t.printStackTrace();
                                        }
                                    else
                                        {
                                        ArrayList currComb = new ArrayList();
                                        for (int i = 0; i < comb.size(); i++)
                                            {
                                            for (int y = 0; y < tempSet.length; y++)
                                                {
                                                currComb.add((String) comb.get(i) + tempSet[y]);
                                                }
                                            }
                                        comb = currComb;
                                        }
                                    }

                                // create return value of all combinations
                                StringBuilder valueSetSB = new StringBuilder();
                                for (int x = 0; x < comb.size(); x++)
                                    {
                                    valueSetSB.append("," + (String) comb.get(x));
                                    }
                                // Each value was written with a leading comma, so only the first
                                // character is removed to leave a plain comma-separated list; an
                                // empty comb gives "".
                                if (valueSetSB.length() > 0) valueSetSB.deleteCharAt(0);
                                o = valueSetSB.toString();
                                }
                            }
                        }
                    }
                break;

            //seconds since the most recent modification of the matching files
            case 818:
                if (paramCount > 0)
                    {
                    // The file pattern is normalised before listing: "*.*" becomes "*", and commas
                    // and pipes become semicolons, so "c:\a\*.*,c:\b\*.txt" becomes
                    // "c:\a\*;c:\b\*.txt".
                    paramString = charutil.replaceChar(charutil.replaceChar(charutil.replaceAllSubstrings
                                                                            (convertToString(Variables.get(Params.get(0))), "*.*", "*"), ',', ';'), '|', ';');
                    // The optional arguments are a timestamp, a recursive flag (default false) and
                    // a maximum file count (default 0), all passed straight to listMatchingFiles.
                    timestamp = paramCount > 1 ? convertToString(Variables.get(Params.get(1))) : "";
                    boolean recursive = paramCount > 2 ? convertToBoolean(Variables.get(Params.get(2))) : false;
                    int maxFiles = paramCount > 3 ? (int) convertToNumber(Variables.get(Params.get(3))) : 0;
                    String listedFiles;
                    if (timestamp.length() > 0)
                        listedFiles = dosutil.listMatchingFiles(paramString, 1, recursive, false, maxFiles, timestamp);
                    else
                        listedFiles = dosutil.listMatchingFiles(paramString, 1, recursive, false, maxFiles, "");

                    // The listing comes back as one pipe-separated string of file names.
                    String filenames[] = charutil.getSubStringArray(listedFiles, '|', false);

                    // No matching file gives -1, which cannot be mistaken for an age of zero
                    // seconds.
                    if (filenames == null || filenames.length == 0)
                        o = new Double(-1);
                    else
                        {
                        // Despite its name, this keeps the largest lastModified time, that is the
                        // newest file; File.lastModified gives 0 for a file that cannot be read.
                        long oldest = 0;
                        for (int f = 0; f < filenames.length; f++)
                            {
                            oldest = Math.max(oldest, (new File(filenames[f])).lastModified());
                            }

                        // The millisecond difference is a long, so dividing by 1000 truncates
                        // before the Double is made: a newest file changed 90,500 ms ago gives 90.
                        o = new Double((new java.util.Date().getTime() - oldest) / 1000);
                        }
                    }
                break;

            //linear trend of an expression over a range
            case 819:
                if (paramCount > 0)
                    {
                    // Arguments are the expression, an optional driver name, a grand-total flag as
                    // text (quotes removed, default "true"), a dimension index, a measure letter
                    // (first character upper-cased, default 'X') and a start and end column
                    // (default -1).
                    String exp = convertToString(Variables.get(Params.get(0)));
                    String offsetString = paramCount > 1 ? convertToString(Variables.get(Params.get(1))).trim() : "";
                    String showGrandTotal = paramCount > 2 ? charutil.removeQuotes(convertToString(Variables.get(Params.get(2)))) : "true";
                    int dimValueNumber = paramCount > 3 ? (int) convertToNumber(Variables.get(Params.get(3))) : -1;
                    char measure = paramCount > 4 ? convertToString(Variables.get(Params.get(4))).trim().toUpperCase().charAt(0) : 'X';
                    int colStart = paramCount > 5 ? (int) convertToNumber(Variables.get(Params.get(5))) : -1;
                    int colEnd = paramCount > 6 ? (int) convertToNumber(Variables.get(Params.get(6))) : -1;
                    TAspectDriver driverToUse = null;
                    // Without a driver name the current AspectDriver is used, falling back to the
                    // driver F exposes; with a name the driver is looked up through
                    // getScriptDriver.
                    if (offsetString.length() == 0)
                        {
                        driverToUse = AspectDriver;
                        if (driverToUse == null && F != null) driverToUse = F.getAspectDriver();
                        }
                    else
                        driverToUse = getScriptDriver(offsetString);
                    if (driverToUse != null)
                        {
                        // On a subtotal row the trend is computed for that row's subtotal level by
                        // the driver itself, and the dimension index and measure are passed
                        // through as position and measure letter.
                        if (F instanceof TSubtotalsDriver)
                            {
                            int targetLevel = ((TSubtotalsDriver) F).getSubtotalLevel(pos);
                            o = new Double(driverToUse.calculateLinearTrendForSubtotal(exp, targetLevel, pos, measure));
                            }
                        else
                            {
                            // A negative dimension argument means "use the filtered index of the
                            // current position"; a negative index from that lookup gives 0.
                            int dimIndex = dimValueNumber < 0 ? AspectDriver.getFilteredIndex(pos) : dimValueNumber;
                            if (dimIndex >= 0)
                                {
                                // The trend comes from elements 8 and 9 of the range totals, used
                                // as slope and intercept of a straight line.
                                double subtotals[] = driverToUse.calcRangeTotals
                                                     (exp, false, showGrandTotal, colStart, colEnd);
                                double tmp = convertToNumber(getVariableValue(Variables, new StringBuilder(exp), false, pos, level, AbsoluteField));
                                // The x value is the one-based dimension index: with slope 2,
                                // intercept 5 and dimIndex 3 the result is 2 * 4 + 5 = 13; measure
                                // 'M' returns the slope alone and 'B' the intercept alone.
                                double ret = subtotals[8] * (dimIndex + 1) + subtotals[9];
                                if (measure == 'M') ret = subtotals[8];
                                else if (measure == 'B') ret = subtotals[9];
                                o = new Double(ret);
                                }
                            else
                                o = new Double(0);
                            }
                        }
                    else
                        System.out.println("Cannot locate driver in range function [" + offsetString + "]");
                    }
                break;

            //content of a cache object
            case 820:
                if (paramCount > 0)
                    {
                    // Arguments are the cache object ID, an HTML-encode flag (default false) and a
                    // content type (default -1); content types 4 and 5 take precedence over the
                    // flag.
                    paramString = convertToString(Variables.get(Params.get(0)));
                    boolean encodeHTML = paramCount > 1 ? convertToBoolean(Variables.get(Params.get(1))) : false;
                    int contentType = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) : -1;
                    // The -1 passed with the ID is a TCacheObj constructor argument whose meaning
                    // is not shown here.
                    TCacheObj co = new TCacheObj(paramString, -1);
                    if (co.contentExists())
                        {
                        paramString = co.getContent();
                        // Types 4 and 5 escape angle brackets and braces to character references
                        // and turn each '|' into a line break, so pipe-separated content shows one
                        // item per line.
                        if (contentType == 4)
                            {
                            paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                            paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                            paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
                            paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                            paramString = charutil.replaceAllSubstrings(paramString, "|", "<br>");
                            }
                        else if (contentType == 5)
                            {
                            paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                            paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                            paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
                            paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                            paramString = charutil.replaceAllSubstrings(paramString, "|", "<br>");
                            }
                        else if (encodeHTML)
                            {
                            paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                            paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                            paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
                            paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                            paramString = charutil.replaceAllSubstrings(paramString, "\r\n", "<br>");
                            paramString = charutil.replaceAllSubstrings(paramString, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                            }
                        o = paramString;
                        }
                    else
                        o = "Error: Content not found for cache object with ID: " + paramString;
                    }
                break;

            //text of a cache widget, optionally of a single widget ID
            case 821:
                // All three arguments are required, but an empty widget ID means the whole widget
                // text is used.
                if (paramCount > 2)
                    {
                    String dsDriverParams = convertToString(Variables.get(Params.get(0)));
                    String widgetDef = convertToString(Variables.get(Params.get(1)));
                    String widgetID = convertToString(Variables.get(Params.get(2)));
                    // getText2 builds the combined text of all widgets for the given driver
                    // parameters and definition.
                    paramString = TCacheWidget.getText2(dsDriverParams, widgetDef);
                    if (widgetID.length() > 0) //widget ID is optional
                        {
                        String targetID = widgetID;
                        //widget definitions enclosed in ^ chars
                        String[] widgetHash = charutil.getSubStringArray(paramString, '^', true);
                        if (widgetHash != null)
                            {
                            for (int hi = 0; hi < widgetHash.length; hi++)
                                {
                                String widget = widgetHash[hi];
                                // A definition after the first may start with a line break; it is
                                // stripped so the first component parses cleanly.
                                if (widget.startsWith("\r\n")) widget = widget.substring(2);
                                String[] widgetComponents = charutil.getSubStringArray(widget, '|', true);
                                widgetID = charutil.getParamValue(widgetComponents, "ID");
                                // The loop does not stop at a match, so if several widgets share
                                // the ID the content of the last one wins; when none matches, the
                                // full widget text is kept.
                                if (widgetID.equalsIgnoreCase(targetID))
                                    {
                                    paramString = charutil.getParamValue(widgetComponents, "Content");
                                    }
                                }
                            }
                        }
                    // Tokens are replaced before escaping, so any markup the tokens produce is
                    // escaped as well.
                    paramString = TCacheWidget.replaceTokens(paramString);
					paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
					paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
					paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
					paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                    // CRLF becomes a line break and each tab becomes five non-breaking spaces, the
                    // same layout as the HTML-encoded cache content.
                    paramString = charutil.replaceAllSubstrings(paramString, "\r\n", "<br>");
                    paramString = charutil.replaceAllSubstrings(paramString, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    o = paramString;
                    }
                break;

            //list of the defined tokens
            case 822:
                // A list size is never negative, so this guard always passes and the function
                // takes no arguments.
                if (paramCount >= 0)
                    {
                    paramString = MainWin.Application.getDefinedTokens();
                    // Only angle brackets are escaped here; braces in the token list are left as
                    // they are.
                    paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                    paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                    o = paramString;
                    }
                break;

            //week end
            case 823:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in weeks (default 0), a base date (default now) and
                    // a first day of the week.
                    int weekOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    // Only the default "now" loses its time of day; a supplied date is passed on
                    // with whatever time it carries.
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    // The day argument is shifted from zero-based to one-based, so 0 becomes 1 and
                    // 6 becomes 7; without it the value is 1.
                    int weekStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getWeekEnd(weekOffset, baseDate, weekStartDay);
                    }
                break;

            //week start
            case 824:
                if (paramCount >= 0)
                    {
                    // Same argument handling as the week-end function, but the result is the first
                    // day of the offset week.
                    int weekOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    int weekStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getWeekStart(weekOffset, baseDate, weekStartDay);
                    }
                break;

            //month end
            case 825:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in months (default 0) and a base date (default now);
                    // only the default "now" is cut to midnight.
                    int monthOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    // This value is computed from a third argument but is not passed to
                    // getMonthEnd.
                    int monthStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getMonthEnd(monthOffset, baseDate);
                    }
                break;

            //month start
            case 826:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in months (default 0) and a base date (default now).
                    int monthOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    java.util.GregorianCalendar cal =
                            paramCount > 1 ? new java.util.GregorianCalendar() : new java.util.GregorianCalendar();
                    // Unlike the week and month-end functions, both branches clear the time of
                    // day, so a supplied date is also moved to midnight before getMonthStart is
                    // called.
                    if (paramCount > 1) //convert to greg cal and reset time
                        {
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    else
                        {
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    int monthStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getMonthStart(monthOffset, baseDate);
                    }
                break;

            case 827:
                if (paramCount >= 0)
                    {
                    // Clears the static field profile table held by TAspectDriver, so the effect
                    // reaches every driver, not only this evaluator's; returns "ok".
                    TAspectDriver.clearFieldProfileHashtable();
                    o = "ok";
                    }
                break;

            case 828:
                // With no arguments the inventory metrics are cleared; otherwise the first
                // argument names a metric and the second gives its retail cost.
                if (paramCount == 0) //reset the inventory metrics
                    {
                    invutil.clearInventoryMetrics();
                    o = "ok";
                    }
                else
                    {
                    paramString = convertToString(Variables.get(Params.get(0)));
                    double retailCost = convertToNumber(Variables.get(Params.get(1)));
                    // The value returned by setInventoryMetric is passed back to the formula
                    // unchanged.
                    o = invutil.setInventoryMetric(paramString, retailCost);
                    }
                break;

            case 829:
                if (paramCount >= 0)
                    {
                    // The queue length is returned as a Double so it can be used in numeric
                    // formula expressions.
                    o = new Double(TTransport.countQueuedTransports());
                    }
                break;

            case 830:
                if (paramCount >= 0)
                    {
                    // Signals invutil that invoice details changed and returns "ok"; the function
                    // takes no arguments.
                    invutil.invoiceDetailsModified();
                    o = "ok";
                    }
                break;

            //cache debugging options
            case 831:
                if (paramCount > 1)
                    {
                    // The three values are written to static fields of TCacheObj, so they govern
                    // every cache object created afterwards until they are set again.
                    int cacheType = (int) convertToNumber(Variables.get(Params.get(0)));
                    String cacheName = convertToString(Variables.get(Params.get(1)));
                    boolean useDebuggingCache = convertToBoolean(Variables.get(Params.get(2)));
                    TCacheObj.DebugCacheType = cacheType;
                    TCacheObj.DebugCacheName = cacheName;
                    TCacheObj.DebugCache = useDebuggingCache;
                    o = "ok";
                    }
                break;

            //position of a value within the range of an expression
            case 832:
                if (paramCount > 0)
                    {
                    // Arguments are the expression, an absolute-value flag (default true), a
                    // grand-total flag (default false), an optional driver name and a dimension
                    // index.
                    String exp = convertToString(Variables.get(Params.get(0)));
                    boolean showAbsValue = paramCount > 1 ? convertToBoolean(Variables.get(Params.get(1))) : true;
                    boolean showGrandTotal = paramCount > 2 ? convertToBoolean(Variables.get(Params.get(2))) : false;
                    String offsetString = paramCount > 3 ? convertToString(Variables.get(Params.get(3))).trim() : "";
                    int dimValueNumber = paramCount > 4 ? (int) convertToNumber(Variables.get(Params.get(4))) : -1;
                    TAspectDriver driverToUse = null;
                    if (offsetString.length() == 0)
                        {
                        driverToUse = AspectDriver;
                        if (driverToUse == null && F != null) driverToUse = F.getAspectDriver();
                        }
                    else
                        driverToUse = getScriptDriver(offsetString);
                    if (driverToUse != null)
                        {
                        // A negative dimension argument means "use the current position pos".
                        int dimIndex = dimValueNumber < 0 ? pos : dimValueNumber;
                        if (dimIndex >= 0)
                            {
                            // The range totals are requested with a condition built from the
                            // expression: for "Sales" it is "(not(Sales=0))".
                            double subtotals[] = driverToUse.calcRangeTotals
                                                 (exp, showGrandTotal, "(not(" + exp + "=0))", -1, -1);
                            // The expression is evaluated at the chosen index to get the value to
                            // place within the range.
                            double tmp = convertToNumber(getVariableValue(Variables, new StringBuilder(exp), false, dimIndex, level, AbsoluteField));
                            double ret = 0;
                            // Elements 4 and 5 of the range totals act as the two ends of the
                            // scale.
                            double meanChange = subtotals[4];
                            double sdev = subtotals[5];
                            double range = sdev - meanChange;
                            if (range != 0)
                                {
                                // The value is scaled by its distance from element 4 relative to
                                // the gap between the two elements: with element 4 = 10, element 5
                                // = 30 and value 25 the result is 15 / 20 = 0.75, and the
                                // absolute-value flag multiplies that by |30 / 10| = 3 to give
                                // 2.25.
                                ret = (tmp - meanChange) / range;
                                if (showAbsValue)
                                    {
                                    if (meanChange != 0) ret *= Math.abs(sdev / meanChange);
                                    }
                                }
                            // Negative results are raised to 0, and a zero gap between the two
                            // elements gives 0.
                            o = new Double(Math.max(0, ret));
                            }
                        else
                            o = new Double(0);
                        }
                    else
                        System.out.println("Cannot locate driver in range function [" + offsetString + "]");
                    }
                break;

            //keyword match
            case 833:
                if (paramCount > 1)
                    {
                    // Pattern and keyword are both upper-cased, so the match ignores case.
                    String linePattern = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    String keyword = convertToString(Variables.get(Params.get(1))).toUpperCase();
                    char delimiter = ',';
                    // Only the first character of the third argument is used as delimiter; an
                    // empty string keeps the comma.
                    if (paramCount > 2)
                        {
                        String delim = convertToString(Variables.get(Params.get(2)));
                        if (delim.length() > 0) delimiter = delim.charAt(0);
                        }
                    // Single quotes in the pattern are turned into double quotes before matching,
                    // so either quote style can be used in it.
                    linePattern = charutil.replaceChar(linePattern, '\'', '"');
                    boolean exactMatch = paramCount > 3 ? convertToBoolean(Variables.get(Params.get(3))) : false;
                    boolean removeQuotes = paramCount > 4 ? convertToBoolean(Variables.get(Params.get(4))) : false;
                    // A pattern that begins with the delimiter gives false without calling
                    // keywordMatch.
                    if ((!removeQuotes && linePattern.length() == 0) ||
                        linePattern.charAt(0) == delimiter)
                        {
                        o = Boolean.FALSE;
                        }
                    else
                        o = new Boolean(charutil.keywordMatch(linePattern, keyword, delimiter, exactMatch));
                    }
                break;

            //compound growth rate
            case 834:
                if (paramCount > 2)
                    {
                    // Arguments are the start value, the end value and the number of periods.
                    double value0 = convertToNumber(Variables.get(Params.get(0)));
                    double value1 = convertToNumber(Variables.get(Params.get(1)));
                    double count = convertToNumber(Variables.get(Params.get(2)));

                    // A zero start value returns 0 instead of dividing by it.
                    if (value0 == 0) //to prevent divide by 0
                        {
                        o = new Double(0);
                        }
                    else
                        {
                        // Compound rate per period: from 100 to 121 over 2 periods gives
                        // sqrt(1.21) - 1 = 0.1.
                        double growth = Math.pow(value1 / value0, 1.0 / count) - 1;
                        // The sign is set by comparing the two values: growth is positive when the
                        // end value is larger and negative otherwise, so 121 to 100 over 2 periods
                        // gives about -0.0909.
                        if (value1 > value0)
                            growth = Math.abs(growth);
                        else
                            growth = Math.abs(growth) * -1;
                        o = new Double(growth);
                        }
                    }
                break;

            //fx gain
            case 835:
                if (paramCount > 3)
                    {
                    // Arguments are the currency pair, entry price, exit price and units, plus an
                    // optional return currency that defaults to the first code of the pair.
                    String currencyPairSymbol = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    double entryPrice = convertToNumber(Variables.get(Params.get(1)));
                    double exitPrice = convertToNumber(Variables.get(Params.get(2)));
                    double units = convertToNumber(Variables.get(Params.get(3)));
                    // Slashes and dashes are removed, so "EUR/USD" and "EUR-USD" both become
                    // "EURUSD" and must leave exactly six letters.
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "/", "");
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "-", "");
                    if (currencyPairSymbol.length() != 6)
                        {
                        System.out.println("Error: fxGain: Invalid currency pair: " + currencyPairSymbol);
                        }
                    else
                        {
                        // The first three letters and the last three letters are the two currency
                        // codes of the pair.
                        String currCPU = currencyPairSymbol.substring(0, 3);
                        String currCPC = currencyPairSymbol.substring(3);
                        String returnCurrency = paramCount > 4 ? convertToString(Variables.get(Params.get(4))).toUpperCase() : currCPU;
                        // A return currency that is neither code prints an error and leaves o
                        // null.
                        if (returnCurrency.equals(currCPU) || returnCurrency.equals(currCPC))
                            {
                            double gain = (exitPrice - entryPrice) * units;
                            double unitGain = gain / units; //1 unit gain/loss
                            // The first code returns gain divided by units; the second code
                            // returns the total gain as computed above.
                            if (returnCurrency.equals(currCPU))
                                o = new Double(unitGain);
                            else
                                o = new Double(gain);
                            }
                        else
                            System.out.println("Error: fxGain: Invalid return value: " + returnCurrency);
                        }
                    }
                break;

            //fx pip value
            case 836:
                if (paramCount > 2)
                    {
                    // Arguments are the currency pair, the trade amount, the price and an optional
                    // return currency that defaults to the first code of the pair.
                    String currencyPairSymbol = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    double price = convertToNumber(Variables.get(Params.get(2)));
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "/", "");
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "-", "");
                    if (currencyPairSymbol.length() != 6)
                        {
                        System.out.println("Error: fxPipValue: Invalid currency pair: " + currencyPairSymbol);
                        }
                    else
                        {
                        String currCPU = currencyPairSymbol.substring(0, 3);
                        String currCPC = currencyPairSymbol.substring(3);
                        String returnCurrency = paramCount > 3 ? convertToString(Variables.get(Params.get(3))).toUpperCase() : currCPU;
                        if (returnCurrency.equals(currCPU) || returnCurrency.equals(currCPC))
                            {
                            // Any pair containing "JPY" uses a pip of 0.01; all other pairs use
                            // 0.0001.
                            double pips = currencyPairSymbol.indexOf("JPY") >= 0 ? .01 : .0001;
                            // Pip value in the second currency is pip size times amount, and in
                            // the first currency that figure divided by the price: EURUSD, 100,000
                            // units at 1.25 gives 10 in USD and 8 in EUR.
                            double pipValueInCPU = 1 / price * pips * amount;
                            double pipValueInCPC = pips * amount;
                            if (returnCurrency.equals(currCPU))
                                o = new Double(pipValueInCPU);
                            else
                                o = new Double(pipValueInCPC);
                            }
                        else
                            System.out.println("Error: fxPipValue: Invalid return value: " + returnCurrency);
                        }
                    }
                break;

            //fx currency conversion
            case 837:
                if (paramCount > 2)
                    {
                    // Arguments are the currency pair, the amount, the price and an optional
                    // target currency that defaults to the first code of the pair.
                    String currencyPairSymbol = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    double price = convertToNumber(Variables.get(Params.get(2)));
                    String targetCurrency = null;
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "/", "");
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "-", "");
                    if (currencyPairSymbol.length() != 6)
                        {
                        System.out.println("Error: fxConvert: Invalid currency pair: " + currencyPairSymbol);
                        }
                    else
                        {
                        String currCPU = currencyPairSymbol.substring(0, 3);
                        String currCPC = currencyPairSymbol.substring(3);
                        targetCurrency = paramCount > 3 ? convertToString(Variables.get(Params.get(3))).toUpperCase() : currCPU;
                        // The first code returns price times amount; the second returns price
                        // divided by amount; any other code prints an error and leaves o null.
                        if (targetCurrency.equals(currCPU) || targetCurrency.equals(currCPC))
                            {
                            if (targetCurrency.equals(currCPU))
                                o = new Double(price * amount);
                            else
                                o = new Double(price / amount);
                            }
                        else
                            {
                            System.out.println("Error: fxConvert: Invalid currency amount: " + targetCurrency);
                            }
                        }
                    }
                break;

            //present value
            case 838:
                if (paramCount > 2)
                    {
                    // The term count is truncated to an int before financial.pv is called, so 3.9
                    // terms is treated as 3; the next case does the same for financial.fv.
                    double rate = convertToNumber(Variables.get(Params.get(0)));
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    int terms = (int) convertToNumber(Variables.get(Params.get(2)));
                    o = new Double(financial.pv(rate, amount, terms));
                    }
                break;

            //future value
            case 839:
                if (paramCount > 2)
                    {
                    double rate = convertToNumber(Variables.get(Params.get(0)));
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    int terms = (int) convertToNumber(Variables.get(Params.get(2)));
                    o = new Double(financial.fv(rate, amount, terms));
                    }
                break;

            //normal cumulative probability
            case 840:
            case 846:
                // Tokens 840 and 846 share this code, so both give the same cumulative
                // probability.
                if (paramCount > 2)
                    {
                    double x = convertToNumber(Variables.get(Params.get(0)));
                    double mean = convertToNumber(Variables.get(Params.get(1)));
                    double sd = convertToNumber(Variables.get(Params.get(2)));
                    // A zero standard deviation returns -1 as a marker instead of building the
                    // distribution.
                    if (sd == 0)
                        {
                        o = new Double(-1); //div by 0
                        }
                    else
                        {
                        try
                            {
                            // A negative standard deviation makes NormalDistribution throw; that
                            // is caught, printed, and the result becomes 0. With x equal to the
                            // mean the result is 0.5.
                            NormalDistribution nd = new NormalDistribution(mean, sd);
                            o = new Double(nd.cumulativeProbability(x));
                            }
                        catch (Exception e)
                            {
                            System.out.println(e.toString());
                            System.out.println("Error normDist mean=" + mean + " stdev=" + sd);
                            o = new Double(0);
                            }
                        }
                    }
                break;

            //normal density
            case 841:
                if (paramCount > 2)
                    {
                    double x = convertToNumber(Variables.get(Params.get(0)));
                    double mean = convertToNumber(Variables.get(Params.get(1)));
                    double sd = convertToNumber(Variables.get(Params.get(2)));
                    // No guard here: a standard deviation of zero or less makes NormalDistribution
                    // throw, and the exception leaves this method.
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.density(x));
                    }
                break;

            //inverse normal cumulative probability
            case 842:
            // Tokens 842 and 845 share this code; the probability must lie between 0 and 1, and
            // mean 0 with sd 1 and probability 0.975 gives about 1.96.
            case 845:
                if (paramCount > 2)
                    {
                    double prob = convertToNumber(Variables.get(Params.get(0)));
                    double mean = convertToNumber(Variables.get(Params.get(1)));
                    double sd = convertToNumber(Variables.get(Params.get(2)));
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.inverseCumulativeProbability(prob));
                    }
                break;

            //normal probability between two values
            case 843:
                if (paramCount > 3)
                    {
                    double x1 = convertToNumber(Variables.get(Params.get(0)));
                    double x2 = convertToNumber(Variables.get(Params.get(1)));
                    double mean = convertToNumber(Variables.get(Params.get(2)));
                    double sd = convertToNumber(Variables.get(Params.get(3)));
                    // probability(x1, x2) gives the chance of a value above x1 and up to x2: mean
                    // 0, sd 1 from -1 to 1 gives about 0.6827; x1 greater than x2 makes the
                    // library throw.
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.probability(x1, x2));
                    }
                break;

            //random normal number
            case 844:
                if (paramCount > 1)
                    {
                    double mean = convertToNumber(Variables.get(Params.get(0)));
                    double sd = convertToNumber(Variables.get(Params.get(1)));
                    // Each call draws a new sample, so the result changes between evaluations.
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.sample());
                    }
                break;

            //distribution analysis of summed normal draws
            case 847:
                if (paramCount > 3)
                    {
                    // Arguments are mean, standard deviation, draws per result and number of
                    // results, plus an optional result driver name and a factor (default 1.0)
                    // applied to each result.
                    double mean = convertToNumber(Variables.get(Params.get(0)));
                    double sd = convertToNumber(Variables.get(Params.get(1)));
                    int draws = (int) convertToNumber(Variables.get(Params.get(2)));
                    int count = (int) convertToNumber(Variables.get(Params.get(3)));
                    TAspectDriver resdrv = null;
                    String resultFieldName = paramCount > 4 ? convertToString(Variables.get(Params.get(4))) : "";
                    if (resultFieldName.length() > 0) resdrv = getScriptDriver(resultFieldName);
                    double resultFactor = paramCount > 5 ? convertToNumber(Variables.get(Params.get(5))) : 1.0;
                    NormalDistribution nd = null;
                    // With a zero standard deviation no distribution is built and every result
                    // stays 0 before the factor is applied.
                    if (sd != 0) nd = new NormalDistribution(mean, sd);
                    double result[] = new double[count];
                    double resultMin = 0, resultMax = 0;
                    double resultMean, resultSD, resultStep;
                    // Each of the count results is the sum of draws samples, scaled by the factor,
                    // while the running minimum and maximum are tracked.
                    for (int c = 0; c < count; c++)
                        {
                        result[c] = 0;
                        if (sd != 0)
                            {
                            for (int d = 0; d < draws; d++)
                                {
                                if (Math.random() < .5)
                                    result[c] += nd.sample();
                                else
                                    result[c] += nd.sample();
                                }
                            }
                        result[c] *= resultFactor;
                        if (c == 0)
                            resultMin = resultMax = result[c];
                        else
                            {
                            resultMin = Math.min(resultMin, result[c]);
                            resultMax = Math.max(resultMax, result[c]);
                            }
                        if (resdrv != null) //write back result
                            {
                            // When a result driver was found, each result is appended as a new
                            // record in its "Result" field, in the same order as the result array.
                            resdrv.putFieldAbsolute("Result", resdrv.initializeNewRecord(), new Double(result[c]));
                            }
                        }
                    resultMean = statistics.mean(result);
                    resultSD = statistics.stddev(result);
                    // The span from minimum to maximum is cut into 25 equal steps; the count comes
                    // out as 26 so the maximum, which sits exactly on the 26th start, still falls
                    // in a bucket under the half-open test below. From 0 to 50 the step is 2 and
                    // the buckets run 0-2 up to 50-52.
                    resultStep = (resultMax - resultMin) / 25;
                    // If every result is equal the step is 0, the division gives NaN, the int cast
                    // turns it into 0 and one empty-width range is built, which no value matches.
                    int rangeCount = (int) Math.floor((resultMax - resultMin) / resultStep) + 1;
                    int resultSD_2_Counts[] = new int[4];
                    int resultSD_2_NegCounts[] = new int[4];
                    String rangeString[] = new String[rangeCount];
                    double rangeStart[] = new double[rangeCount];
                    double rangeEnd[] = new double[rangeCount];
                    double start, end;
                    start = resultMin;
                    for (int r = 0; r < rangeCount; r++)
                        {
                        end = start + resultStep;
                        // Labels read like "03: 4.00 to 6.00", with negative bounds formatted by
                        // the parenthesised pattern.
                        rangeString[r] = charutil.formatNumber(r, "00") + ": ";
                        if (start < 0)
                            rangeString[r] += charutil.formatNumber(start, "(#.00)");
                        else
                            rangeString[r] += charutil.formatNumber(start, "#.00");
                        rangeString[r] += (" to ");
                        if (end < 0)
                            rangeString[r] += charutil.formatNumber(end, "(#.00)");
                        else
                            rangeString[r] += charutil.formatNumber(end, "#.00");
                        rangeStart[r] = start;
                        rangeEnd[r] = end;
                        start += resultStep;
                        }
                    // Each record c gets the summary figures, and its "Result" value is read back
                    // and matched to the bucket whose start it reaches and whose end it stays
                    // below.
                    if (resdrv != null) //write back results
                        {
                        for (int c = 0; c < count; c++)
                            {
                            resdrv.putFieldAbsolute("Result_Mean", c, new Double(resultMean));
                            resdrv.putFieldAbsolute("Result_Stdev", c, new Double(resultSD));
                            resdrv.putFieldAbsolute("Result_Min", c, new Double(resultMin));
                            resdrv.putFieldAbsolute("Result_Max", c, new Double(resultMax));
                            double value = ((Double) resdrv.getFieldAbsolute("Result", c)).doubleValue();
                            boolean matchFound = false;
                            for (int r = 0; !matchFound && r < rangeCount; r++)
                                {
                                if (value >= rangeStart[r] && value < rangeEnd[r])
                                    {
                                    resdrv.putFieldAbsolute("Range_Number", c, new Integer(r));
                                    resdrv.putFieldAbsolute("Range_Start", c, new Double(rangeStart[r]));
                                    resdrv.putFieldAbsolute("Range_End", c, new Double(rangeEnd[r]));
                                    resdrv.putFieldAbsolute("Range_Name", c, rangeString[r]);
                                    resdrv.putFieldAbsolute("Range_Step", c, new Double(resultStep));
                                    matchFound = true;
                                    }
                                }
                            }
                        }
                    // Results are bucketed by how many whole standard deviations their absolute
                    // value spans, capped at 3, and counted separately for negative and
                    // non-negative values: with standard deviation 2, -5 gives floor(2.5) = 2 and
                    // is counted in the negative bucket 2.
                    for (int c = 0; c < count; c++)
                        {
                        int index = (int) Math.floor(Math.abs(result[c]) / resultSD);
                        if (index > 3) index = 3;
                        if (result[c] < 0)
                            resultSD_2_NegCounts[index]++;
                        else
                            resultSD_2_Counts[index]++;
                        }
                    // The text has five lines: mean and standard deviation; minimum, maximum and
                    // count; negative bucket counts from 3 down to 0; non-negative bucket counts
                    // from 0 up to 3; and the same counts as percentages of count in that order.
                    StringBuilder sb = new StringBuilder();
                    sb.append(charutil.formatNumber(resultMean, "0.0000") + "," + charutil.formatNumber(resultSD, "0.0000"));
                    sb.append("\n" + charutil.formatNumber(resultMin, "0.0000") + "," +
                              charutil.formatNumber(resultMax, "0.0000") + "," +
                              Integer.toString(count));
                    sb.append("\n" + Integer.toString(resultSD_2_NegCounts[3]));
                    sb.append("," + Integer.toString(resultSD_2_NegCounts[2]));
                    sb.append("," + Integer.toString(resultSD_2_NegCounts[1]));
                    sb.append("," + Integer.toString(resultSD_2_NegCounts[0]));
                    sb.append("\n" + Integer.toString(resultSD_2_Counts[0]));
                    sb.append("," + Integer.toString(resultSD_2_Counts[1]));
                    sb.append("," + Integer.toString(resultSD_2_Counts[2]));
                    sb.append("," + Integer.toString(resultSD_2_Counts[3]));
                    sb.append("\n" + charutil.formatNumber((double) resultSD_2_NegCounts[3] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_NegCounts[2] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_NegCounts[1] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_NegCounts[0] / count, "0.00%"));
                    sb.append("\n" + charutil.formatNumber((double) resultSD_2_Counts[0] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_Counts[1] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_Counts[2] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_Counts[3] / count, "0.00%"));
                    o = sb.toString();
                    }
                break;

            //hyperlink that opens an inspect window
            case 848:
                if (paramCount > 3)
                    {
                    // Arguments are the topic, the usage, the detail ID and the link text.
                    String topTopic = convertToString(Variables.get(Params.get(0)));
                    String usageID = convertToString(Variables.get(Params.get(1)));
                    String detailID = convertToString(Variables.get(Params.get(2)));
                    String linkText = convertToString(Variables.get(Params.get(3)));
                    String viewID = "";
                    // Topic and usage choose one of four fixed view IDs: "Support" or any other
                    // topic, crossed with "faq" or any other usage, all compared ignoring case.
                    if (topTopic.equalsIgnoreCase("Support"))
                        {
                        if (usageID.equalsIgnoreCase("faq"))
                            viewID = "0cVuWKjO";
                        else
                            viewID = "9nUXGTqk";
                        }
                    else
                        {
                        if (usageID.equalsIgnoreCase("faq"))
                            viewID = "Q22G5riA";
                        else
                            viewID = "W0P46QjQ";
                        }
                    String s = "";
                    s += "<span class='hyperlink'\r\n";
                    // Text placed in the onClick handler is escaped for JavaScript first and for
                    // HTML second, because it sits in a JavaScript string inside an HTML
                    // attribute: O'Neil becomes O\'Neil and then O\&#39;Neil, which the attribute
                    // decodes back to O\'Neil for the script.
                    s += ("onClick=\"openInspectWindow('" + escapeHtmlText(escapeJsString(linkText)) + "','ViewID=" + viewID +
                          "&TaskID=" + escapeHtmlText(escapeJsString(detailID)) + "')\">\r\n");
                    // The visible link text is only HTML-escaped, since it is element content and
                    // not script.
                    s += (escapeHtmlText(linkText) + "\r\n");
                    s += ("</span>");
                    o = s;
                    }
                break;

            //content of an https request
            case 849:
                if (paramCount > 0)
                    {
                    // Any exception from the request, including one from the argument conversion,
                    // gives an empty string and a level 4 log entry.
                    try
                        {
                        paramString = convertToString(Variables.get(Params.get(0)));
                        o = TAsciiInput.getContent(paramString);
                        }
                    catch (Exception e)
                        {
                        o = "";
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3",
                                            Thread.currentThread(), e, 4, "Error in getHttpsContent");
                        }
                    }
                break;

            //week in year
            case 850:
                if (paramCount > 0)
                    {
                    // WEEK_OF_YEAR follows the default locale's calendar rules for the first day
                    // of the week and the minimal days in the first week.
                    java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                    gc.setTime(convertToDate(Variables.get(Params.get(0))));
                    o = new Double(gc.get(java.util.GregorianCalendar.WEEK_OF_YEAR));
                    }
                break;

            //crc of the concatenated parameters
            case 851:
                if (paramCount > 0)
                    {
                    String s = "";
                    // All arguments are joined without separators, skipping empty values and the
                    // value "0".
                    for (int funcParamIndex = 0; funcParamIndex < Params.size(); funcParamIndex++)
                        {
                        String tmp = convertToString(Variables.get(Params.get(funcParamIndex)));
                        if (tmp.length() > 0 && !tmp.equals("0"))
                            {
                            // A value of at least ten characters with dashes at positions 4 and 7
                            // is taken as a yyyy-MM-dd date and rewritten in MM-dd-yyyy order
                            // before it is appended.
                            if (tmp.length() >= 10 && tmp.charAt(4) == '-' && tmp.charAt(7) == '-')
                                //looks like a date
                                {
                                Date d = dateutil.parseDate(tmp, "yyyy-MM-dd");
                                tmp = dateutil.formatDate(d, "MM-dd-yyyy");
                                }
                            s += tmp;
                            }
                        }
                    System.out.println("getCrcFilename(" + s + ")=" + charutil.crc(s.toUpperCase()));
                    MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression",
                                        Thread.currentThread(), null, 3, "getCrcFilename s=" + s.toUpperCase());
                    // The joined text is upper-cased before the CRC, so values that differ only in
                    // case give the same result.
                    o = charutil.crc(s.toUpperCase());
                    }
                break;

            //quarter in year
            case 852:
                if (paramCount > 0)
                    {
                    java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                    gc.setTime(convertToDate(Variables.get(Params.get(0))));
                    // Calendar months are zero-based, so month / 3 floored plus 1 gives the
                    // quarter: May is month 4, 4 / 3.0 = 1.33, floored to 1, quarter 2.
                    int month = gc.get(java.util.GregorianCalendar.MONTH);
                    double q = (month / 3.0);
                    o = new Double(1 + Math.floor(q));
                    }
                break;

            //quarter start
            case 853:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in quarters (default 0) and a base date (default
                    // now); only the default "now" is cut to midnight.
                    int quarterOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    o = dateutil.getQuarterStart(quarterOffset, baseDate);
                    }
                break;

            //quarter end
            case 854:
                if (paramCount >= 0)
                    {
                    // Same argument handling as the quarter-start function, but the result is the
                    // end of the offset quarter.
                    int quarterOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    o = dateutil.getQuarterEnd(quarterOffset, baseDate);
                    }
                break;
            }

        return o;
        }

    /**
     * Replaces the five characters that are special in HTML text and attributes with entities;
     * because it works one character at a time, entities it writes are never escaped again, so
     * "a&b" becomes "a&amp;b" in one step.
     */
    private static String escapeHtmlText(String value)
        {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
            {
            char c = value.charAt(i);
            switch (c)
                {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
                }
            }
        return sb.toString();
        }

    private static String escapeJsString(String value)
        {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
            {
            char c = value.charAt(i);
            switch (c)
                {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default: sb.append(c);
                }
            }
        return sb.toString();
        }


/*
 * Evaluates one numbered block of formula functions, codes 855 to 875, for a formula engine.
 * applyFunctionSub6 receives a function code, a list of argument names that it resolves through
 * hFormulaVars, and the current record position, and returns a Double, String or Boolean, or null
 * when the code is unknown or too few arguments were given. Indicator and correlation codes
 * delegate to a TAspectDriver, taken from the AspectDriver field or else from the driver interface
 * F. The period-total and dimension codes read the record's dimension values and fields of that
 * driver, and share static caches that are flushed after about a minute. Other codes perform an
 * HTTP GET, build e-mail HTML, assemble correlation data sets, or report data series metadata.
 */


	/**
	 * Passes every certificate decision to the first X509TrustManager of the platform's default
	 * TrustManagerFactory. Code 864 installs it for its TLS 1.2 connections.
	 */
	public class MyTrustManager implements X509TrustManager
	{
		// certificate checks are handed to the platform's default trust store
		private X509TrustManager getDefaultTrustManager() throws CertificateException
		{
			// The default manager is looked up again on every call and never kept, so each
			// handshake check creates a new factory. Any factory failure is rethrown as a
			// CertificateException.
			try
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory fall back to the runtime's default trust
				// material.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
				{
					if (manager instanceof X509TrustManager)
					{
						return (X509TrustManager) manager;
					}
				}
			}
			catch (Exception e)
			{
				throw new CertificateException(e);
			}
			// Reached only when the factory yields no X509TrustManager at all.
			throw new CertificateException("No default X509TrustManager available");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			// getAcceptedIssuers cannot throw a checked exception, so a lookup failure becomes an
			// empty array instead.
			try
			{
				return getDefaultTrustManager().getAcceptedIssuers();
			}
			catch (CertificateException e)
			{
				return new X509Certificate[0];
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String s) throws CertificateException
		{
			// Throws when the server chain is not trusted by the default store, which aborts the
			// TLS handshake.
			getDefaultTrustManager().checkServerTrusted(certificates, s);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String s) throws CertificateException
		{
			getDefaultTrustManager().checkClientTrusted(certificates, s);
		}
	}

	/**
	 * Every argument is read as hFormulaVars.get(params.get(n)), so params holds the names of
	 * already evaluated values, not the values themselves. iAbsoluteIndex is the record position
	 * being computed and dsrec is that record's structure entry. The method returns null when the
	 * code is not handled or when too few arguments were passed.
	 */
	public Object applyFunctionSub6(Hashtable hFormulaVars, int function,
			ArrayList params, int iAbsoluteIndex, int iAspectIndex,
			StringBuilder sbErrorMessage, TDriverStructRecord dsrec) {
		Object returnValue = null;
		String s, s2, s3;

		// Optional arguments are positional. A later one, such as the timeout of code 864, cannot
		// be given without supplying every argument before it.
		int nParams = params.size();

		switch (function) {
		case 855: // simple moving average
			// Arguments are (series, N, fromCalc). N is truncated by the int cast, so 5.9 becomes
			// 5.
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N = (int) convertToNumber(hFormulaVars.get(params
						.get(1)));
				boolean bFromCalc = false;
				if (nParams > 2) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(2)));
				}

				// Without any driver the result is the absolute index itself as a Double, not an
				// average.
				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				// Falls back to the driver interface's aspect driver when this evaluator has none
				// of its own.
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					// Unless the value comes from calculated data, the absolute index is first
					// mapped to the driver's filtered index. With fromCalc true, the absolute
					// index is passed on unchanged.
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getSma(s, i,
							int_N, bFromCalc));
				}
			}
			break;
		case 856: // exponential moving average
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N = (int) convertToNumber(hFormulaVars.get(params
						.get(1)));
				boolean bFromCalc = false;
				if (nParams > 2) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(2)));
				}

				// Same argument handling and index mapping as the moving average above, but the
				// value comes from getEma.
				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getEma(s, i,
							int_N, bFromCalc));
				}
			}
			break;
		case 857: // McClellan oscillator
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N1 = 19;
				if (nParams > 1) {
					int_N1 = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				// The second period falls back to 39 when only series and first period are given.
				int int_N2 = 39;
				if (nParams > 2) {
					int_N2 = (int) convertToNumber(hFormulaVars.get(params
							.get(2)));
				}
				boolean bFromCalc = false;
				if (nParams > 3) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getMcClellan(s,
							i, int_N1, int_N2, bFromCalc));
				}
			}
			break;
		case 858: // MACD
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N1 = 12;
				if (nParams > 1) {
					int_N1 = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				// The slow period falls back to 26 when the third argument is missing.
				int int_N2 = 26;
				if (nParams > 2) {
					int_N2 = (int) convertToNumber(hFormulaVars.get(params
							.get(2)));
				}
				boolean bFromCalc = false;
				if (nParams > 3) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getMacd(s, i,
							int_N1, int_N2, bFromCalc));
				}
			}
			break;
		case 859: // Monte Carlo simulation, returns "value1,value2"
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_Number = 14;
				if (nParams > 1) {
					int_Number = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				// Simulation length falls back to 7 when the third argument is missing.
				int int_Days = 7;
				if (nParams > 2) {
					int_Days = (int) convertToNumber(hFormulaVars.get(params
							.get(2)));
				}
				boolean bFromCalc = false;
				if (nParams > 3) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					// The driver returns a list whose first two entries are Doubles, joined as
					// text. For example, 1.5 and 2.25 give "1.5,2.25", and a null list gives
					// "0,0".
					ArrayList simulation = ad
							.getMonteCarlo(s, i, int_Number, int_Days, bFromCalc);
					if (simulation == null) {
						returnValue = "0,0";
					} else {
						returnValue = ((Double) simulation.get(0)).doubleValue() + ","
								+ ((Double) simulation.get(1)).doubleValue();
					}
				}
			}
			break;
		case 860: // rana
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N = 12;
				if (nParams > 1) {
					int_N = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				boolean bFromCalc = false;
				if (nParams > 2) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(2)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					// Same pattern with a single period argument, passed to getRana.
					returnValue = new Double(ad.getRana(s, i,
							int_N, bFromCalc));
				}
			}
			break;
		
		case 861: // getSalesExportPeriodTotal
			// (RecordType,POSID,Selection,SQLfilter)
			if (nParams > 2)
			{
				// Needs at least three arguments: record type, POS id and selection, with an
				// optional SQL-like filter as the fourth.
				String sRecordType = convertToString(hFormulaVars.get(params.get(0)));
				String sPOSID = convertToString(hFormulaVars.get(params.get(1)));
				String sSelection = charutil.removeQuotes(nParams > 2 ? convertToString(hFormulaVars.get(params.get(2))) : "amount");
				// A missing filter defaults to the literal text "true", which also becomes part of
				// the cache key.
				String sFilter = nParams > 3 ? convertToString(hFormulaVars.get(params.get(3))) : "true";

				String sCalcStoreID = "";
				String sHashID = "";
				String sDateFrom = "";
				String sDateTo = "";

				// with defined dimension values
				TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec.DimensionValues;
				for (int i = 0; i < vbcc.Descriptions.size(); i++)
				{
					s = (String) vbcc.DimensionFieldIDs.get(i);
					if (s.equalsIgnoreCase("CalcStoreID"))
					{
						sCalcStoreID = (String) vbcc.Values.get(i);
					}
					else
						if (s.equalsIgnoreCase("Store_Index"))
						{
							// A store index is turned into a HashID through a lookup formula, and
							// the answer is kept in the shared map to avoid repeating the eval.
							int store_Index = charutil.ival((String) vbcc.Values.get(i));
							Integer key = new Integer(store_Index);
							long dtNow = new java.util.Date().getTime();
							// Clears the map when the last clear is more than 60000 ms old, so a
							// cached HashID lives at most about a minute.
							if (dtHashIDbyStoreIndex < dtNow - (1000 * 60))
							{
								hHashIDbyStoreIndex.clear();
								dtHashIDbyStoreIndex = new java.util.Date().getTime();
							}
							if (hHashIDbyStoreIndex.containsKey(key))
							{
								sHashID = (String) hHashIDbyStoreIndex.get(key);
							}
							else
							{
								// The evaluated lookup result is cached even when it converts to
								// an empty string.
								Object o = eval("lookup(POS_Generic_Available_Consolidated_HashID_by_Store_Index," + store_Index + ",0,\"coll=HashIDbyStoreIndex\")");
								sHashID = convertToString(o);
								hHashIDbyStoreIndex.put(key, sHashID);
							}
						}
						else
							if (s.equalsIgnoreCase("Date"))
							{
								// A single-day dimension uses the first ten characters of its
								// value description as both the start and the end date.
								sDateFrom = ((String) vbcc.ValuesDescriptions.get(i)).substring(0, 10);
								sDateTo = sDateFrom;
							}
							else
								if (s.equalsIgnoreCase("Day_Index"))
								{
									sDateFrom = ((String) vbcc.ValuesDescriptions.get(i)).substring(0, 10);
									sDateTo = sDateFrom;
								}
								else
									if (s.equalsIgnoreCase("Week_Index") || s.equalsIgnoreCase("Month_Index")
										|| s.equalsIgnoreCase("Quarter_Index") || s.equalsIgnoreCase("Year_Index"))
									{
										// Period descriptions hold the start date in characters 0
										// to 9 and the end date from character 13 onward. For
										// example, "AAAAAAAAAA - BBBBBBBBBB" gives the start
										// "AAAAAAAAAA" and the end "BBBBBBBBBB".
										s2 = (String) vbcc.ValuesDescriptions.get(i);
										sDateFrom = s2.substring(0, 10);
										sDateTo = s2.substring(13);
									}
				}

				// First fallback: when neither a store id nor a HashID came from the dimensions,
				// read the CalcStoreID field of the current record. The loop stops as soon as a
				// non-empty value is found.
				if (sCalcStoreID.length() == 0 && sHashID.length() == 0)
				{
					for (int i = 0; sCalcStoreID.length() == 0 && i < this.AspectDriver.DriverStruct.FieldColl.size(); i++)
					{
						TDriverStructRecord dsrec2 = (TDriverStructRecord) this.AspectDriver.DriverStruct.FieldColl.get(i);
						if (dsrec2.FullID.equalsIgnoreCase("CalcStoreID"))
						{
							sCalcStoreID = objectutil.convertToString(this.AspectDriver.getFieldAbsolute(dsrec2, iAbsoluteIndex));
						}
					}
				}
				// Second fallback for dates: a Date field is formatted as MM-dd-yyyy, or a period
				// description field is split as above.
				if (sDateFrom.length() == 0)
				{
					for (int i = 0; sDateFrom.length() == 0 && i < this.AspectDriver.DriverStruct.FieldColl.size(); i++)
					{
						TDriverStructRecord dsrec2 = (TDriverStructRecord) this.AspectDriver.DriverStruct.FieldColl.get(i);
						if (dsrec2.FullID.equalsIgnoreCase("Date"))
						{
							sDateFrom = dateutil.formatDate((java.util.Date) this.AspectDriver.getFieldAbsolute(dsrec2, iAbsoluteIndex), "MM-dd-yyyy");
							sDateTo = sDateFrom;
						}
						else
							if (dsrec2.FullID.equalsIgnoreCase("week_description") || dsrec2.FullID.equalsIgnoreCase("month_description")
								|| dsrec2.FullID.equalsIgnoreCase("quarter_description") || dsrec2.FullID.equalsIgnoreCase("year_description"))
							{
								s2 = objectutil.convertToString(this.AspectDriver.getFieldAbsolute(dsrec2, iAbsoluteIndex));
								// An empty description is skipped so that the loop can keep
								// searching later fields.
								if (s2.length() > 0)
								{
									sDateFrom = s2.substring(0, 10);
									sDateTo = s2.substring(13);
								}
							}
					}
				}

				// no dates found so far: use dates from driver parameters
				if (sDateFrom.length() == 0 && this.AspectDriver != null)
				{
					s = this.AspectDriver.getDriverParams(iAbsoluteIndex);
					s = charutil.getParamValue(s, "DimDriverParams", '|');
					sDateFrom = charutil.getParamValue(s, "DateFrom", '^');
					sDateTo = charutil.getParamValue(s, "DateTo", '^');
				}

				long dtNow = new java.util.Date().getTime();
				// This expiry depends on reads, not on age. Each call refreshes the timestamp, so
				// reads at 0 s, 50 s and 100 s never clear the cache, while reads at 0 s and 61 s
				// do.
				if (dtNow - dtLastSalesExportHashRead > 1000 * 60)
				{
					// drop cached totals after a minute without reads
					hgetSalesExportPeriodTotal.clear();
				}
				dtLastSalesExportHashRead = dtNow;

				// The key joins all inputs with '_' and is upper-cased, so requests that differ
				// only in letter case share one cached total.
				s = (sHashID + "_" + sCalcStoreID + "_" + sRecordType + "_" + sPOSID + "_" + sSelection + "_" + sDateFrom + "_" + sDateTo).toUpperCase();
				s += "_" + sFilter.toUpperCase();
				if (hgetSalesExportPeriodTotal.containsKey(s))
				{
					returnValue = (Double) hgetSalesExportPeriodTotal.get(s);
				}
				else
				{
					// Totals are fetched from a registered sensor. When the sensor is missing, the
					// result is 0.0 and nothing is cached, so the next call tries again.
					TSensor sensor = TSensorList.getSensor("getPeriodTotalForRecord");
					if (sensor != null)
					{
						String sQuery = "HashID=" + sHashID
								+ "&StoreID=" + sCalcStoreID
								+ "&DateFrom=" + sDateFrom
								+ "&DateTo=" + sDateTo
								+ "&RecordType=" + sRecordType + "&POSID=" + sPOSID 
								+ "&Selection=" + sSelection;
						// After restoreComparators, the characters ", <, > and = in the filter are
						// replaced by #22, #3C, #3E and #3D so that they travel as part of a query
						// value. None of the replacements reintroduces a replaced character, so
						// their order does not matter.
						sQuery += "&Filter=" + charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(restoreComparators(sFilter), "\"","#22"),"<","#3C"),">","#3E"),"=","#3D");
						s3 = sensor.getValue(sQuery);

						// A reply starting with ERROR in any letter case is logged and counts as
						// 0.0. Any other reply is parsed as a number with dval.
						if (s3.toUpperCase().startsWith("ERROR"))
						{
							MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getSalesExportPeriodTotal: " + s3);
							returnValue = new Double(0.0);
						}
						else
						{
							returnValue = new Double(charutil.dval(s3));
						}
						if (hgetSalesExportPeriodTotal == null)
						{
							hgetSalesExportPeriodTotal = new Hashtable();
						}
						// Error results are cached too, so a failed total is not asked for again
						// until the cache is cleared.
						hgetSalesExportPeriodTotal.put(s, returnValue);
					}
					else
					{
						MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getSalesExportPeriodTotal cannot locate sensor: getPeriodTotalForRecord");
						returnValue = new Double(0.0);
					}
				}
			}
			break;

		case 862: // getDimFieldID

			// (DimensionFullName)
			if (nParams > 0)
			{
				// Builds a field id from the record's combination field id, an underscore and the
				// given dimension name, then keeps only ASCII letters and digits. For example,
				// "Sales" and "Store Index" give "Sales_Store Index", which becomes
				// "SalesStoreIndex"; the underscore is dropped as well.
				String sDim = convertToString(hFormulaVars.get(params.get(0)));
				TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec.DimensionValues;
				s = vbcc.getFieldID() + "_" + sDim;
				StringBuilder FieldIDbuf = new StringBuilder();
				// keep letters and digits only
				for (int i = 0; i < s.length(); i++)
				{
					char c = s.charAt(i);
					if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
					{
						FieldIDbuf.append(c);
					}
				}
				String sFullID = FieldIDbuf.toString();
				// The id is returned even when no such field exists; a missing field is only
				// logged.
				if (this.AspectDriver.getDriverStructRecord(sFullID) == null)
				{
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getDimFieldID cannot locate field: " + sFullID);
				}
				System.out.println("getDimFieldID returns " + sFullID);
				returnValue = sFullID;
			}
			break;

		case 863: // getDimValue

			// (MeasurementFieldID, XDim1, XDimValue1a, XDimValue1b, XDim2, XDimValue2a, XDimValue2b)
			if (nParams > 0)
			{
				// a single argument with dimension values on the record reads the dimension field directly
				boolean bInAspectDriver = nParams == 1;
				// A missing record or missing dimension values forces the summing branch even when
				// only one argument was given.
				if (dsrec == null)
				{
					bInAspectDriver = false;
				}
				else
					if (dsrec.DimensionValues == null)
					{
						bInAspectDriver = false;
					}
				if (bInAspectDriver)
				{
					// (Dim)
					String sDim = convertToString(hFormulaVars.get(params.get(0)));
					TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec.DimensionValues;
					s = vbcc.getFieldID() + "_" + sDim;
					StringBuilder FieldIDbuf = new StringBuilder();
					for (int i = 0; i < s.length(); i++)
					{
						char c = s.charAt(i);
						if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
						{
							FieldIDbuf.append(c);
						}
					}
					String sFullID = FieldIDbuf.toString();
					if (this.AspectDriver.getDriverStructRecord(sFullID) == null)
					{
						MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getDimFieldID cannot locate field: " + sFullID);
					}
					else
					{
						s = "indirect(" + sFullID + ")";
						// Reads the sibling field at the same absolute index. A field that cannot
						// be found leaves the result null.
						returnValue = getFormulaValue(sFullID, iAbsoluteIndex, iAspectIndex, dsrec);
					}
				}
				else
				{
					boolean bDebug = false;

					// An empty measurement id matches every field that has dimension values.
					String sSetFieldID = convertToString(hFormulaVars.get(params.get(0))).trim();

					// each further argument is XDim or XDim=value1|value2|...
					ArrayList lsAllowedXDimIDs = new ArrayList();
					ArrayList lasValueListAllowed = new ArrayList();
					for (int i = 1; i < nParams; i++)
					{
						String sVal = convertToString(hFormulaVars.get(params.get(i)));
						if (sVal.length() > 0)
						{
							// Requires ix > 0, so an argument that starts with '=' is taken whole
							// as a dimension name with no value list.
							int ix = sVal.indexOf('=');
							if (ix > 0)
							{
								String s1 = sVal.substring(0, ix);
								// "Region=East|West" becomes dimension "Region" with allowed
								// values East and West. A null split is treated as an empty list,
								// which means any value is allowed.
								String[] a = charutil.getSubStringArray(sVal.substring(ix + 1), '|', false);
								if (a == null)
								{
									a = new String[0];
								}
								lsAllowedXDimIDs.add(s1);
								lasValueListAllowed.add(a);
							}
							else
							{
								// any value of this dimension is allowed
								lsAllowedXDimIDs.add(sVal);
								lasValueListAllowed.add(new String[0]);
							}
						}
					}

					// bDebug is a local constant set to false, so this tracing runs only if that
					// line is edited.
					if (bDebug)
					{
						System.out.println("getDimValue");
						for (int i = 0; i < lsAllowedXDimIDs.size(); i++)
						{
							System.out.print("\t" + i + "\tXDim=" + lsAllowedXDimIDs.get(i) + "\tXDimValue=".toString());
							String[] a = (String[]) lasValueListAllowed.get(i);
							for (int j = 0; j < a.length; j++)
							{
								System.out.print(a[j] + "\t");
							}
							System.out.println();
						}
					}

					double dResult = 0d;
					// sum the fields whose dimension values match all requested dimensions
					TDriverStruct djAspect = this.AspectDriver.getDriverStruct();
					for (int ix = 0; ix < djAspect.FieldColl.size(); ix++)
					{
						TDriverStructRecord dsrec2d = (TDriverStructRecord) djAspect.FieldColl.get(ix);
						if (dsrec2d.DimensionValues != null)
						{
							if (bDebug)
							{
								System.out.println("Testing field: " + dsrec2d.FullID + " MeasurementFieldID=[" + sSetFieldID + "]");
							}
							if (sSetFieldID.length() == 0 || dsrec2d.Measurement.equals(sSetFieldID))
							{
								if (bDebug)
								{
									System.out.println("Found matching measurement in field: " + dsrec2d.FullID);
								}
								TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec2d.DimensionValues;
								boolean bMatch = true;
								// Every requested dimension must exist on the field with an
								// allowed value. The loop stops at the first failure, so a field
								// lacking a requested dimension is excluded. For example, the
								// filters Region=East and Year keep a field with Region=east and
								// any Year, but drop a field that has no Year.
								for (int i = 0; bMatch && i < lsAllowedXDimIDs.size(); i++)
								{
									bMatch = false; // all vars must find matching value
									String sXDim = (String) lsAllowedXDimIDs.get(i);
									String[] a = (String[]) lasValueListAllowed.get(i);

									if (bDebug)
									{
										System.out.print("Looking for XDim=" + sXDim + " and a=");
										for (int j = 0; j < a.length; j++)
										{
											System.out.print(a[j] + "\t");
										}
										System.out.println();
									}

									for (int j = 0; j < vbcc.DimensionFieldIDs.size(); j++)
									{
										if (bDebug)
										{
											System.out.println("\tField ID in DSRec=" + vbcc.DimensionFieldIDs.get(j));
										}

										if (sXDim.equalsIgnoreCase((String) vbcc.DimensionFieldIDs.get(j)))
										{

											if (a.length == 0)
											{
												bMatch = true;
											}
											else
											{
												if (bDebug)
												{
													System.out.println("looking for values " + a.toString() + " in XDim value="
															+ vbcc.Values.get(j));
												}

												for (int k = 0; k < a.length; k++)
												{
													// Values are compared as strings, ignoring case.
													if (a[k].equalsIgnoreCase(objectutil.convertToString(vbcc.Values.get(j))))
													{
														bMatch = true;
													}
												}
											}
										}
									}
									if (bDebug)
									{
										System.out.println("bMatch=" + bMatch);
									}
								}
								if (bMatch)
								{
									// Each matching field is evaluated at the same absolute index
									// and added as a number. If no field matches, the result is
									// 0.0.
									dResult +=
											objectutil.convertToNumber(getFormulaValue(dsrec2d.FullID, iAbsoluteIndex, iAspectIndex, dsrec));
									if (bDebug)
									{
										System.out.println("dResult=" + dResult);
									}
								}
							}
						}
					}
					returnValue = new Double(dResult);
				}
			}
			break;
		case 864: // HTTP GET request
			// (host, page, arguments, port, timeout, wait, https, auth key)
			if (nParams > 0)
			{
				String sWebAddress = convertToString(hFormulaVars.get(params.get(0)));
				// optional arguments
				String sPage = "/";
				String sArguments = "";
				int int_Port = -1;
				int int_Timeout = 2 * 60000;
				boolean bWait = true;
				boolean bHTTPS = false;
				String sAuthKey = "";

				// required
				if (sWebAddress.length() == 0)
				{
					// An empty host returns an empty string at once, before any connection is
					// made.
					return "";
				}

				if (nParams > 1)
				{
					sPage = convertToString(hFormulaVars.get(params.get(1)));
					sPage = charutil.removeQuotes(sPage);
					if (nParams > 2)
					{
						sArguments = convertToString(hFormulaVars.get(params.get(2)));
						sArguments = charutil.removeQuotes(sArguments);
						// Quotes are removed from the arguments, which are then passed through
						// tokenizeForPost before they are placed on the request.
						sArguments = charutil.tokenizeForPost(sArguments,true);
						if (nParams > 3)
						{
							int_Port = (int) convertToNumber(hFormulaVars.get(params.get(3)));
							if (nParams > 4)
							{
								int_Timeout = (int) convertToNumber(hFormulaVars.get(params.get(4)));
								if (nParams > 5)
								{
									bWait = (convertToBoolean(hFormulaVars.get(params.get(5))));

									if (nParams > 6)
									{
										bHTTPS = (convertToBoolean(hFormulaVars.get(params.get(6))));
										if (nParams > 7)
										{
											sAuthKey = convertToString(hFormulaVars.get(params.get(7)));
										}
									}
								}
							}
						}
					}
				}
				// port may be given after the host name
				if (int_Port < 0)
				{
					// Without a port argument, "name:8080" is split into the host "name" and port
					// 8080. When no port is found, 80 is used.
					if (sWebAddress.indexOf(':') > 0)
					{
						String[] a = charutil.getSubStringArray(sWebAddress, ':',true);
						sWebAddress = a[0];
						int_Port = charutil.ival(a[1]);
					}

					if (int_Port < 0)
					{
						int_Port = 80;
					}
				}

				String sHostName = "";
				try
				{
					boolean bCreatedSocketWrapper = false;
					// A wrapper returned for this address is reused as it stands. Connection
					// setup, the timeout and the Host header are applied only when a new wrapper
					// is created here.
					TScriptSocket ts = getScriptSocket(sWebAddress, true);
					if (ts == null)
					{
						URL miURL = dosutil.makeURL(sWebAddress);
						if (miURL != null)
						{
							// The upper-cased host name feeds the Host header. It stays empty for
							// a reused wrapper, so no Host header is set in that case.
							sHostName = miURL.getHost().toUpperCase();
						}
						else
						{
							return "MalformedURLException: " + sWebAddress;
						}

						// Name resolution failures surface as exceptions and reach the catch block
						// below, which returns the exception text.
						InetAddress ia = InetAddress.getByName(sHostName);
						if (ia == null)
						{
							return "Unable to resolve host name: " + sWebAddress;
						}
						
						if (bHTTPS)
						{
							// TLS 1.2 is layered over an already connected plain socket. The
							// autoClose flag set to true ties the plain socket's lifetime to the
							// SSL socket. The plain Socket constructor connects without the
							// connect timeout; int_Timeout applies only afterwards through
							// setTimeout.
							TrustManager[] trustManagers = new TrustManager[1];
							trustManagers[0] = new MyTrustManager();
							SSLContext sc = null;
							try {
								sc = SSLContext.getInstance("TLSv1.2");
						        sc.init(null, trustManagers, new SecureRandom());
							} catch (Exception e){
								System.out.println(e.toString());
							}
					        SSLSocketFactory ssf = sc.getSocketFactory();
					        Socket plainSocket = new Socket(sWebAddress,int_Port);
							SSLSocket sslSocket = (SSLSocket) ssf.createSocket(plainSocket, sWebAddress,int_Port,true);
							// the handshake checks that the server certificate names the host
							SSLParameters sslParams = sslSocket.getSSLParameters();
							sslParams.setEndpointIdentificationAlgorithm("HTTPS");
							sslSocket.setSSLParameters(sslParams);
				            ts = new TScriptSocket(sslSocket);
						}
						else
						{
							// The plain connection uses int_Timeout as its connect timeout.
							Socket socket = new Socket();
	        				InetSocketAddress sa = new InetSocketAddress(ia, int_Port);
						    socket.connect(sa, int_Timeout);
						    System.out.println("httpGetAzure connecting to " + ia + " getInetAddress=" + socket.getInetAddress() + " getRemoteSocketAddress=" + socket.getRemoteSocketAddress());
							ts = new TScriptSocket(socket);
						}
						// Applies the same timeout to the wrapper. bCreatedSocketWrapper marks
						// that this call owns the wrapper and must dispose of it.
						ts.setTimeout(int_Timeout);
						bCreatedSocketWrapper = true;
					}

					ts.setRequestArguments(sArguments);
					ts.setRequestMethod(1);
					ts.setRequestURI(sPage);
					ts.setRequestHttpVersion("HTTP/1.1");

					if (sHostName.length() > 0)
					{
						ts.setRequestHeaderValue("Host", sHostName);
					}
					ts.setRequestHeaderValue("accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					ts.setRequestHeaderValue("accept-encoding", "gzip");
					ts.setRequestHeaderValue("ACCEPT-LANGUAGE", "en-us,en;q=0.5");
					ts.setRequestHeaderValue("ACCEPT-CHARSET", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

					// The auth key is Base64-encoded from the platform's default charset bytes and
					// sent as a Bearer token.
					if (sAuthKey.length() > 0)
					{
						Base64.Encoder bs64e = Base64.getMimeEncoder();
						String encode = bs64e.encodeToString(sAuthKey.getBytes());
						ts.setRequestHeaderValue("Authorization", "Bearer " + encode);
					}
					ts.sendRequest();
					// With wait false, no response is read and the function returns an empty
					// string.
					if (bWait)
					{
						ts.getResponse();
						int int_Code = ts.getResponseCode();
						System.out.println("response code: "+int_Code);
						// Codes 0, 200 and 300 to 399 pass silently. Any other code is logged, but
						// the response body is still returned.
						if(int_Code==0
								|| int_Code==200
								|| (int_Code>=300 && int_Code<=399))
						{
							// so far so good
						}
						else
						{
							String message2u = "Received http response code " + int_Code + " for host:" + sWebAddress + " page:" + sPage + " args:" + sArguments;
							MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, message2u);
						}

						System.out.println("content-encoding="+ts.getResponseHeaderValue("content-encoding"));
						// gzip was requested in the headers, so a gzip content-encoding is decoded
						// before the content is returned.
						if(ts.getResponseHeaderValue("content-encoding").equalsIgnoreCase("gzip"))
						{
							byte[] gzippedBytes = ts.getResponseContentBytes();
							returnValue = ziputil.gunzipString(gzippedBytes);										
						}
						else
						{
							returnValue = ts.getResponseContent();
						}
						System.out.println("result="+returnValue);

						// follow one redirect
						if(ts.getResponseCode() == 301 || ts.getResponseCode() == 302)
						{
							String sLocation = ts.getResponseHeaderValue("location");
							if(sLocation.length()>0){
								System.out.println("redirected to: " + sLocation);
								int_Port = -1;
								URL miURL = dosutil.makeURL(sLocation);
								if (miURL != null)
								{
									sHostName = miURL.getHost().toUpperCase();
									int_Port = miURL.getPort();
								}
								else
								{
									return "MalformedURLException: " + sLocation;
								}
								
								if (int_Port < 0)
								{
									int_Port = 80;
								}
								InetAddress ia = InetAddress.getByName(sHostName);
								if (ia == null)
								{
									MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
											4, "Unable to resolve host name: " + sLocation);
									return "Unable to resolve host name: " + sLocation;
								}
								Socket socket;
						    	if(sLocation.toUpperCase().startsWith("HTTPS")){
									SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
									socket = (SSLSocket) factory.createSocket(ia,int_Port);
						    	}
						    	else
						    	{
						    		socket = new Socket();
	        						InetSocketAddress sa = new InetSocketAddress(ia, int_Port);
								    socket.connect(sa, int_Timeout);
						    	}
								THttpRequest request = new THttpRequest(socket);

								request.setMethod(1);

								String RequestURI = miURL.getPath();
								request.setURI(RequestURI);
								String Query = miURL.getQuery();
								if( Query != null )
								{
									request.setArguments(Query);
								}
			        			
								request.setHttpVersion("HTTP/1.1");

								if (sHostName.length() > 0)
								{
									request.setHeaderValue("Host", sHostName);
								}

								request.setHeaderValue("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");

								request.setHeaderValue("accept", "text/html,application/xhtml+xml,application/xml");

								request.setHeaderValue("accept-encoding", "gzip");

								// Any set-cookie value from the first response is forwarded as
								// Cookie on the redirected request.
								String sCookie = ts.getResponseHeaderValue("set-cookie");
								if (sCookie.length() > 0)
								{
									request.setHeaderValue("Cookie", sCookie);
								}

								if (sAuthKey.length() > 0)
								{
									Base64.Encoder bs64e = Base64.getMimeEncoder();
									String encode = bs64e.encodeToString("USERNAME:PASSWORD".getBytes());
									request.setHeaderValue("Authorization", "Basic " + encode);
								}

								request.send();

								THttpResponse response = new THttpResponse(socket);
								response.receive();
								int int_Code2 = response.getResponseCode();
								// A failing code on the redirected request is logged, and the
								// result keeps the first response's body. A success reads the new
								// body. A further 301 or 302 gives an empty result.
								if(int_Code2!=0
										&& int_Code2!=200
										&& (int_Code2<300 || int_Code2>399))
								{
									MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4,
											"Received http response code " + int_Code2 + " for host:" + sHostName + " page:" + RequestURI + " args:" + Query);
								}
								else
								if(int_Code2!=301 && int_Code2!=302)
								{
									if(response.getHeaderValue("content-encoding").equalsIgnoreCase("gzip")){
										byte[] gzippedBytes = response.getContent();
										
										returnValue = ziputil.gunzipString(gzippedBytes);
									}
									else
									{
										byte[] gaHTMLBytes = response.getContent();
										if( gaHTMLBytes==null )
										{
											return "";
										}
										StringBuilder sbResult = new StringBuilder();
										// Each byte becomes one char with the same value, a
										// Latin-1 style mapping, so multi-byte UTF-8 text appears
										// as several characters.
										for (int i = 0; i < gaHTMLBytes.length; i++)
										{
											sbResult.append((char) gaHTMLBytes[i]);
										}
					
										returnValue = sbResult.toString();
									}
								}
								else
								{
									// a second redirect is not followed
									MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Redirected again and giving up,");
									returnValue = "";
								}
							}
						}
					}
					else
					{
						returnValue = "";
					}

					// Only a wrapper created in this call is disposed of; a wrapper reused from
					// getScriptSocket is left open.
					if (bCreatedSocketWrapper)
					{
						ts.dispose();
					}
				}
				catch (Exception ex)
				{
					// Any failure becomes the function's value as exception text, so callers
					// receive a string rather than an error.
					returnValue = ex.toString();
				}
			}
			break;

		case 865: // concatenate text

			// (text so far, more text, separator)
			if (nParams > 1)
			{
				// Arguments are (text so far, more text, separator), with CRLF as the default
				// separator. The separator is added only after non-empty text: ("", "a") gives
				// "a", and ("a", "b", ", ") gives "a, b".
				String sResultSoFar = convertToString(hFormulaVars.get(params.get(0)));
				String sMoreText = convertToString(hFormulaVars.get(params.get(1)));
				String sConcat = nParams > 2 ? convertToString(hFormulaVars.get(params.get(2))) : "\r\n";
				
				if(sResultSoFar.length()>0){
					sResultSoFar += sConcat;
				}
				returnValue = sResultSoFar+sMoreText;
			}
			break;

		case 866: // correlation of two series

			// (Driver Full ID, XSeries, YSeries, CalcVar, Start_Date, freq, Time_Lag, Correlation_Window)
			if (nParams > 2)
			{
				String sDriver = convertToString(hFormulaVars.get(params.get(0)));
				String sXSeries = charutil.removeQuotes(convertToString(hFormulaVars.get(params.get(1))));
				String sYSeries = charutil.removeQuotes(convertToString(hFormulaVars.get(params.get(2))));
				boolean bFromCalc = false;
				if (nParams > 3)
				{
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				String sStartDate = nParams > 4 ? convertToString(hFormulaVars.get(params.get(4))) : "";

				// The frequency and time lag stay -1 when they are not given, and are passed to
				// the driver as -1.
				int int_Freq = -1;
				if (nParams > 5)
				{
					int_Freq = (int) convertToNumber(hFormulaVars.get(params.get(5)));
				}
				int int_TimeLag = -1;
				if (nParams > 6)
				{
					int_TimeLag = (int) convertToNumber(hFormulaVars.get(params.get(6)));
				}

				int int_CorrelationWindow = 0;
				if (nParams > 7)
				{
					int_CorrelationWindow = (int) convertToNumber(hFormulaVars.get(params.get(7)));
				}

				TAspectDriver ad = null;
				// An empty driver name, after quotes are removed, means this evaluator's own
				// driver or the fallback from F. Any other name is resolved through
				// getScriptDriver.
				if (charutil.removeQuotes(sDriver).length() == 0)
				{
					ad = this.AspectDriver;
					if (ad == null && this.F != null)
					{
						ad = this.F.getAspectDriver();
					}
				}
				else
				{
					// another open aspect driver
					ad = getScriptDriver(sDriver);
				}

				if (ad != null)
				{
					double dResult = ad.calcCorrelaiton(sXSeries, sYSeries, bFromCalc, sStartDate, int_Freq, int_TimeLag,
							int_CorrelationWindow);
					returnValue = new Double(dResult);
				}
				else
				{
					// When no driver is found, the message is only printed and the result stays
					// null.
					System.out.println("Cannot locate driver in range function [" + sDriver + "]");
				}
			}
			break;

		case 867: // HTML to e-mail HTML

			if (nParams > 0)
			{
				// Wraps an HTML fragment in a full document. The stylesheet and script bodies are
				// fetched by evaluating getWidget formulas against a fixed document id, and then
				// elements meant only for the screen are removed.
				s = convertToString(hFormulaVars.get(params.get(0)));

				String sDocumentID = "77NaWu0FhKDKXL7C70JpnKmy";
				String sStylesheet = convertToString(eval("getWidget(\"DocumentID="+sDocumentID+"&Widget=Stylesheet 2015&ContainerItemID=801478\")"));
				sStylesheet = "<style>\r\n"+sStylesheet+"</style>\r\n";
								
				String sScript = "<script type=\"text/javascript\" src=\"http://www.gstatic.com/charts/loader.js\"></script>\r\n"
	+ "<script>google.charts.load('current', {packages: ['corechart']});</script>\r\n";

				String sWidgetScript = convertToString(eval("getWidget(\"DocumentID="+sDocumentID+"&Widget=Javascript 2015&ContainerItemID=249315\")"));
				sScript += "<script>\r\n"+sWidgetScript+"</script>\r\n";

				s = "<html>\r\n<head>\r\n"+sStylesheet+"\r\n"+sScript+"\r\n</head>\r\n<body>\r\n"+s+"\r\n<script>initializeEmailCharts();</script>";
				s += "</body>\r\n"
					+ "</html>";
				
				int ix;
				// Searches an upper-cased copy so the match ignores case, then cuts from the
				// opening tag through the end of its closing tag. getClosingIndex is taken as the
				// start of the closing tag. Each pass searches again from the start, and the break
				// prevents an endless loop when no closing tag is found.
				while ((ix=s.toUpperCase().indexOf("<DIV ID=\"DISPLAYDIALOGWRAPPER")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "div", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</div>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				// clean up thead with print = false
				while ((ix=s.toUpperCase().indexOf("<THEAD PRINT=\"FALSE\"")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "thead", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</thead>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				// clean up no print=true
				// <DIV noprint="">
				// <SPAN NOPRINT="">
				while ((ix=s.toUpperCase().indexOf("<DIV NOPRINT")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "div", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</div>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				while ((ix=s.toUpperCase().indexOf("<SPAN NOPRINT")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "span", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</span>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				
				// These replacements are case-sensitive and match only this exact attribute order.
				// Right-aligned cells get class "tdr", which is expected to be defined in the
				// fetched stylesheet.
				s = charutil.replaceAllSubstrings(s, "TD STYLE=\"text-align:left;\" ALIGN=\"left\"","TD");
				s = charutil.replaceAllSubstrings(s, "TD STYLE=\"text-align:right;\" ALIGN=\"right\"","TD class=\"tdr\"");

				// Removes the <text> tags but keeps the text between them.
				s = charutil.replaceAllSubstrings(s, "<text>", "");
				s = charutil.replaceAllSubstrings(s, "</text>", "");
				
				returnValue = s;
			}
			break;

		case 868: // correlation data set

			// (PercentChangeSeries, IncludeSeries, ExcludeSeries, Start_Date, End_Date, freq, Time_Lag, Sector, Industry, Tags,
			// SeriesIDKeyword, IncludeSeasonal, MarketAdjMonths, AutoAddThreshold, ParentCategory, nFredRecords)
			// IncludeSeries "0" = Fred and Alpha Vantage, "1" = Fred, "2" = Alpha Vantage

			if (nParams > 3)
			{
				// Requires at least four arguments, yet the end date is always read from position
				// 4.
				String sPercentChangeSeries = convertToString(hFormulaVars.get(params.get(0)));
				String sIncludeSeries = convertToString(hFormulaVars.get(params.get(1)));
				String sExcludeSeries = convertToString(hFormulaVars.get(params.get(2)));
				java.util.Date dtStartDate = convertToDate(hFormulaVars.get(params.get(3)));
				java.util.Date dtEndDate = convertToDate(hFormulaVars.get(params.get(4)));
				int int_Freq = nParams > 5 ? (int) convertToNumber(hFormulaVars.get(params.get(5))) : 0;
				// A frequency of 2 is passed on as -1.
				if( int_Freq==2 )
				{
					int_Freq = -1;
				}
				int int_TimeLag = nParams > 6 ? (int) convertToNumber(hFormulaVars.get(params.get(6))) : 0;
				String sSector = nParams > 7 ? convertToString(hFormulaVars.get(params.get(7))) : "";
				String sIndustry = nParams > 8 ? convertToString(hFormulaVars.get(params.get(8))) : "";
				String sTags = nParams > 9 ? convertToString(hFormulaVars.get(params.get(9))) : "";
				String sProviderID = nParams > 10 ? convertToString(hFormulaVars.get(params.get(10))) : "";
								
				boolean bIncludeSeasonal = nParams > 11 ? convertToBoolean(hFormulaVars.get(params.get(11))) : false;

				// Negative month counts and thresholds are treated as their absolute values.
				int int_MarketAdjMonths = nParams > 12 ? Math.abs((int) convertToNumber(hFormulaVars.get(params.get(12)))) : 0;
				double dAutoAddThreshold = nParams > 13 ? Math.abs(convertToNumber(hFormulaVars.get(params.get(13)))) : 0.0;

				String sParentCategory = nParams > 14 ? convertToString(hFormulaVars.get(params.get(14))) : "";
				int nFredRecords = nParams > 15 ? (int)convertToNumber(hFormulaVars.get(params.get(15))) : 0;

				// The criteria are formula expressions given to getCollection. The second
				// provider's list always excludes entries where IS_ETF is set.
				String sAlphaCriteria = "(not(IS_ETF))";
				String sFredCriteria = "(true)";
				
				// A provider id restricts both lists to a keyword match on Series_ID, forces the
				// time lag to -1, and ignores sector, industry, tags and parent category.
				if (sProviderID.length() > 0)
				{
					sAlphaCriteria += " and (keywordMatch(Series_ID,\""+sProviderID+"\"))";					
					sFredCriteria += " and (keywordMatch(Series_ID,\""+sProviderID+"\"))";
					int_TimeLag = -1;
				}
				else
				{
					// A value counts as a real selection only when it is longer than one character
					// and does not start with "__". Spaces are turned into underscores to match
					// the lookup fields.
					if (sSector.length() > 1 && !sSector.startsWith("__"))
					{
						sAlphaCriteria += " and (Sector_For_Lookup=" + charutil.replaceAllSubstrings(sSector, " ","_") + ")";
					}
					if (sIndustry.length() > 1 && !sIndustry.startsWith("__"))
					{
						sAlphaCriteria += " and (Industry_For_Lookup=" + charutil.replaceAllSubstrings(sIndustry, " ","_") + ")";
					}

					if (sTags.length() > 1 && !sTags.startsWith("__"))
					{
						sAlphaCriteria += " and (keywordMatch(" + sTags + ",Consolidated_Tags))";
						sFredCriteria += " and (keywordMatch(" + sTags + ",Consolidated_Tags))";
					}

					if (sParentCategory.length() > 1)
					{
						sFredCriteria += " and (Full_Parent_Category_Name_For_Lookup=\"" + sParentCategory +"\")";
					}
				}

				// "0", "1" and "2" are replaced by comma-separated key lists from the two
				// providers. Any other value is used as it stands as the comma-separated series
				// list.
				if (sIncludeSeries.equals("0"))
				{
					sIncludeSeries = (String) eval("getCollection(Investing_Fred_Time_Series_Observation_ID_No_Select,\"" + sFredCriteria + "\",\"\",\"\",\",\",\"key\")");
					sIncludeSeries += "," + (String) eval("getCollection(Investing_Alpha_Vantage_Time_Series_Observation_ID_No_Select,\"" + sAlphaCriteria + "\",\"\",\"\",\",\",\"key\")");
				}
				else
				{
					if (sIncludeSeries.equals("1"))
					{
						sIncludeSeries = (String) eval("getCollection(Investing_Fred_Time_Series_Observation_ID_No_Select,\"" + sFredCriteria + "\",\"\",\"\",\",\",\"key\")");
					}
					else
					{
						if (sIncludeSeries.equals("2"))
						{
							sIncludeSeries = (String) eval("getCollection(Investing_Alpha_Vantage_Time_Series_Observation_ID_No_Select,\"" + sAlphaCriteria + "\",\"\",\"\",\",\",\"key\")");
						}
					}
				}

				if (sIncludeSeries.length() > 0)
				{
					ArrayList alResult =
							DataSeriesUtilityOriginal.getCorrelations(sPercentChangeSeries, charutil.getSubStringArray(sIncludeSeries, ',', false),
									sExcludeSeries, dtStartDate, dtEndDate, int_Freq, int_TimeLag, bIncludeSeasonal, int_MarketAdjMonths,
									dAutoAddThreshold, nFredRecords);
					
					// SeriesID,Count,Correlation,FirstDate separated by |
					s = "";
					for (int i = 0; i < alResult.size(); i++)
					{
						TCorrelationResult cr = (TCorrelationResult) alResult.get(i);
						if (i > 0)
						{
							s += "|";
						}
						s += cr.SeriesID + "," + cr.Count + "," + cr.Correlation + "," + cr.FirstDate;
					}

					returnValue = s;
				}
				else
				{
					returnValue = "";
				}
			}
			break;
		case 869: // Monte Carlo series
			if (nParams > 3)
			{
				// Takes two numbers and two integer counts, with the counts truncated by the int
				// cast. The first two entries of the result are returned as "x,y", each with four
				// decimals, so 12.5 becomes "12.5000".
				double[] result = statistics.montecarlo(convertToNumber(hFormulaVars.get(params.get(0))), 
					convertToNumber(hFormulaVars.get(params.get(1))), 
					(int)convertToNumber(hFormulaVars.get(params.get(2))), 
					(int)convertToNumber(hFormulaVars.get(params.get(3))));
				returnValue = charutil.formatNumber(result[0], "0.0000") + "," + charutil.formatNumber(result[1], "0.0000");
			}
			break;
		case 870: // log10
			{
				// Math.log10 gives -Infinity for 0 and NaN for negative input, and those values
				// are returned as they are.
				double dval = convertToNumber(hFormulaVars.get((String) params.get(0)));
				returnValue = new Double(Math.log10(dval));
			}
			break;
		case 871: // isFredDataSeries
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				returnValue = new Boolean(DataSeriesInfo.isFredDataSeries(seriesId));
			}
			break;
		case 872: // isAlphaVantageDataSeries
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				returnValue = new Boolean(DataSeriesInfo.isAlphaVantageDataSeries(seriesId));
			}
			break;
		case 873: // data series provider
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				// The first provider is checked first, so an id accepted by both checks reports
				// that provider. An id matching neither returns the text "error".
				if (DataSeriesInfo.isFredDataSeries(seriesId))
				{
					returnValue = "Fred";
				}
				else if (DataSeriesInfo.isAlphaVantageDataSeries(seriesId))
				{
					returnValue = "AlphaVantage";
				}
				else
				{
					returnValue = "error";
				}
			}
			break;
		case 874: // sector
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				// Returns whatever DataSeriesInfo reports for the id, without any conversion.
				returnValue = DataSeriesInfo.getSector(seriesId);
			}
			break;
		case 875: // industry
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				returnValue = DataSeriesInfo.getIndustry(seriesId);
			}
			break;
		// Codes outside 855 to 875 fall through and leave the result null.
		default:
			break;
		}

		return returnValue;
	}


/*
 * Evaluates one block of numbered built-in script functions for a formula interpreter.
 * applyFunctionSub7 receives a function ID and a token list whose entries are keys into vartable.
 * It looks up each argument and converts it to a number, string, date or boolean. A switch then
 * sends the call to labor, driver-metadata, data-series, business-cycle, customer,
 * asset-valuation, SEC, HTML-meter or HTTPS request helpers. Arguments are positional: each case
 * checks the token count before reading them and fills later optional arguments with defaults. The
 * AspectDriver and F fields supply the current driver for meter ranges, MainWin receives error log
 * entries, and an unmatched ID or too-short argument list yields null.
 */
/**
 * Holds only the seventh dispatch block of function IDs, 876 to 948, sharing the class's
 * conversion helpers, getScriptDriver and eval.
 */


/**
 * Runs the function numbered funcID. Each entry of tok is a key whose value is fetched from
 * vartable and converted by the class's convertTo helpers. The parameters lastpos, firstpos, e and
 * DestinationField are not read in this block. Most cases store into result and fall through to
 * the common return. Cases 891, 901 and the malformed-host path of 947/948 return directly
 * instead.
 */
public Object applyFunctionSub7(Hashtable vartable, int funcID, ArrayList tok, int lastpos, int firstpos,
                                           StringBuilder e, TDriverStructRecord DestinationField)
  {
    Object result = null;

    // r and i are loop counters shared by several cases; r is also reused to hold the HTTP
    // response code in 947/948.
    int r;
    boolean retb;
    int i;
    // Argument count: every case compares it with the highest index it reads, so n > 2 means at
    // least three arguments.
    int n = tok.size();

    switch(funcID)
      {
        case 876: 
          // Needs eight arguments: two integers, four dates and two numbers, passed in order to
          // TLaborDetail.getHours, with the hours boxed as a Double.
          if (n > 7)
            {
            int intArg1 = (int)convertToNumber(vartable.get(tok.get(0)));
            int intArg2 = (int)convertToNumber(vartable.get(tok.get(1)));
            Date date1 = convertToDate(vartable.get(tok.get(2)));
            Date date2 = convertToDate(vartable.get(tok.get(3)));
            Date date3 = convertToDate(vartable.get(tok.get(4)));
            Date date4 = convertToDate(vartable.get(tok.get(5)));
            double numArg1 = convertToNumber(vartable.get(tok.get(6)));
            double numArg2 = convertToNumber(vartable.get(tok.get(7)));
            result = new Double(TLaborDetail.getHours(intArg1, intArg2, date1, date2, date3, date4, numArg1, numArg2));
            }
          break;
        case 877: 
          // Rewrites field descriptions of a named driver. params is a '&'-separated list of
          // key=value pairs, and every field whose description contains a key gets that key
          // replaced by its value. Once two arguments are given the result is false whether or not
          // the driver was found.
          if (n > 1)
            {
            String driverID = convertToString(vartable.get(tok.get(0))).toUpperCase();
            String params = convertToString(vartable.get(tok.get(1)));
            TAspectDriver D = getScriptDriver(driverID);
            if (D != null)
              {
              TDriverStruct DS = D.getDriverStruct();
              String pairs[] = charutil.getSubStringArray(params, '&', false);
              if (pairs != null)
                {
                for (r = 0; r < pairs.length; r++)
                  {
                  String keyval[] = charutil.getSubStringArray(pairs[r], '=', false);
                  // Only entries that split into exactly two parts are used, and the key must be
                  // longer than one character because its first character is dropped below.
                  if (keyval != null && keyval.length == 2 && keyval[0].length() > 1)
                    {
                    // the first character of the key is skipped
                    String key = keyval[0].substring(1);
                    for (i = 0; i < DS.FieldColl.size(); i++)
                      {
                      TDriverStructRecord SR = (TDriverStructRecord)DS.FieldColl.get(i);
                      // <br> markers become spaces before matching, and it is this flattened text
                      // that is written back when a key matches; unmatched fields keep their
                      // original description.
                      String desc = charutil.replaceAllSubstrings(SR.Description, "<br>", " ");
                      // The containment test ignores case, while the replacement call receives the
                      // key in the case it was written.
                      if (desc.toUpperCase().indexOf(key.toUpperCase()) >= 0)
                        SR.Description = charutil.replaceAllSubstrings(desc, key, keyval[1]);
                      }
                    }
                  }
                }
              }
            else
              {
              System.out.println("driverOverrideFieldDescriptions: cannot locate driver: " + driverID + " Params=" + params);
              }
            result = Boolean.FALSE;
            }
          break;
        case 878: 
          // Takes a date and a day given as text and returns what dateutil.getLastOccurrenceOfDay
          // computes from them.
          if (n > 1)
            result = dateutil.getLastOccurrenceOfDay(convertToDate(vartable.get(tok.get(0))), convertToString(vartable.get(tok.get(1))));
          break;
        case 879: 
          // Rotates the point (x, y) by rotation around the centre (cx, cy), which defaults to the
          // origin. The sixth argument chooses which rotated coordinate to return.
          if (n > 2)
            {
            double x = convertToNumber(vartable.get(tok.get(0)));
            double y = convertToNumber(vartable.get(tok.get(1)));
            double rotation = convertToNumber(vartable.get(tok.get(2)));
            double cx = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 0.0D;
            double cy = n > 4 ? convertToNumber(vartable.get(tok.get(4))) : 0.0D;
            String var = n > 5 ? convertToString(vartable.get(tok.get(5))) : "y";
            double ret[] = statistics.rotate(x, y, rotation, cx, cy);
            // Only the first character is tested, ignoring case, so "x" or "Xpos" select ret[0];
            // the default "y" and any other text select ret[1].
            if (var.toUpperCase().charAt(0) == 'X')
              result = new Double(ret[0]);
            else
              result = new Double(ret[1]);
            }
          break;
        case 880: 
          // Returns the angle from statistics.calcDegreesToRotate for the point (x1, y1) relative
          // to the centre (cx, cy); cy defaults to 0 when only three arguments are present.
          if (n > 2)
            {
            double x1 = convertToNumber(vartable.get(tok.get(0)));
            double y1 = convertToNumber(vartable.get(tok.get(1)));
            double cx = n > 2 ? convertToNumber(vartable.get(tok.get(2))) : 0.0D;
            double cy = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 0.0D;
            result = new Double(statistics.calcDegreesToRotate(x1, y1, cx, cy));
            }
          break;
        case 881: 
          // Adds a field to the named driver with an optional initial value. The result is "ok"
          // even when the driver cannot be found.
          if (n > 1)
            {
            String driverID4 = convertToString(vartable.get(tok.get(0)));
            String fieldName4 = convertToString(vartable.get(tok.get(1)));
            String fieldValue = n > 2 ? convertToString(vartable.get(tok.get(2))) : "";
            // A value that arrives with a leading double quote is unquoted before it is stored, so
            // literal strings and plain values end up alike.
            if (fieldValue.startsWith("\""))
              fieldValue = charutil.removeQuotes(fieldValue);
            TAspectDriver D3 = getScriptDriver(driverID4);
            if (D3 != null)
              {
              D3.addField(fieldName4, fieldValue);
              }
            result = "ok";
            }
          break;
        case 882: 
          // Hands an attribute string for one field to setFieldAttributes on the named driver;
          // "ok" is returned whether or not the driver exists.
          if (n > 2)
            {
            String driverID7 = convertToString(vartable.get(tok.get(0)));
            String fieldName7 = convertToString(vartable.get(tok.get(1)));
            String valstr = convertToString(vartable.get(tok.get(2)));
            TAspectDriver D6 = getScriptDriver(driverID7);
            if (D6 != null)
              {
              D6.setFieldAttributes(fieldName7, valstr);
              }
            result = "ok";
            }
          break;
        case 883: 
          // Resolves the first argument to a driver and lets
          // DataSeriesUtilityOriginal.getValueRatios work on it with the series and compare IDs;
          // the result is "ok" regardless of the lookup.
          if (n > 2)
            {
            String InitialCompareID = convertToString(vartable.get(tok.get(0)));
            String SeriesID = convertToString(vartable.get(tok.get(1)));
            String CompareID = convertToString(vartable.get(tok.get(2)));
            System.out.println("addValueComparison CompareID=" + CompareID + " SeriesID=" + SeriesID);
            TAspectDriver D = getScriptDriver(InitialCompareID);
            if (D != null)
              {
              DataSeriesUtilityOriginal.getValueRatios(D, SeriesID, CompareID);							
              }
            result = "ok";
            }
          break;
        case 884: 
          // n >= 0 always holds, so this case runs with any argument count; the parent category
          // defaults to "0" and the flag to false.
          if (n >= 0)
            {
            Hashtable TH = Fred.getFredCategories( n > 0 ? convertToString(vartable.get(tok.get(0))) : "0", n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false);
            Enumeration E = TH.keys();
            // Categories are joined as ID=name pairs separated by '|', e.g. IDs 1 and 2 named
            // Prices and Rates give "1=Prices|2=Rates". The order follows Hashtable enumeration,
            // which is not sorted.
            StringBuilder SB = new StringBuilder();
            while (E.hasMoreElements())
              {
              String CategoryID = (String)E.nextElement();
              String Category = (String)TH.get(CategoryID);
              if (SB.length() > 0)
                SB.append("|");
              SB.append(CategoryID + "=" + Category);
              }
            result = SB.toString();
            }
          break;
        case 885: 
          if (n > 0)
            {
            // Unlike 884, only the series values are joined with '|'; the keys used to fetch them
            // are not included in the text.
            Hashtable TH = Fred.getFredSeriesInCategory(n > 0 ? convertToString(vartable.get(tok.get(0))) : "0");
            Enumeration E = TH.keys();
            StringBuilder SB = new StringBuilder();
            while (E.hasMoreElements())
              {
              String SeriesID = (String)E.nextElement();
              String Series = (String)TH.get(SeriesID);
              if (SB.length() > 0)
                SB.append("|");
              SB.append(Series);
              }
            result = SB.toString();
            }
          break;
        case 886: 
          if (n > 0)
            {
            // Returns the last date of the named series as text from dateutil.date; series with
            // future dates are excluded unless the second argument is true.
            String lastdate = convertToString(vartable.get(tok.get(0)));
            boolean includeFutureSeries = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            Date d = DataSeriesUtility.getLastDateInSeries(lastdate, includeFutureSeries);
            result = dateutil.date(d);
            }
          break;
        case 887: 
          if (n > 0)
            {
            String seriesid = convertToString(vartable.get(tok.get(0)));
            boolean includeFutureSeries = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            result = DataSeriesInfo.getDataSeriesName(seriesid, includeFutureSeries);
            }
          break;
        case 888: 
          if (n > 0)
            {
            // Argument order is series ID, overwrite flag, skip days, future-only flag, with
            // defaults false, 1 and true; the outcome is returned as a Boolean.
            String seriesid = convertToString(vartable.get(tok.get(0)));
            boolean allowOverWritingExisting = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            boolean futureDatesOnly = n > 3 ? convertToBoolean(vartable.get(tok.get(3))) : true;
            int skipDays = n > 2 ? (int)convertToNumber(vartable.get(tok.get(2))) : 1;
            retb = DataSeriesUtilityOriginal.createSeriesWithAllDates(seriesid, allowOverWritingExisting, skipDays, futureDatesOnly);
            result = new Boolean(retb);
            }
          break;
        case 889: 
          if (n > 0)
            {
            // Returns the first date of the series as text; the second argument limits the search
            // to future dates and defaults to false.
            String seriesid = convertToString(vartable.get(tok.get(0)));
            boolean futureDatesOnly = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            Date d = DataSeriesUtility.getFirstDateInSeries(seriesid, futureDatesOnly);
            result = dateutil.date(d);
            }
          break;
        case 890: 
          if (n > 1)
            {
            // Percentage change of the first value relative to the second, (dval / divisor - 1) *
            // 100. For example, 110 over 100 gives 10.0 and 90 over 100 gives -10.0; a zero
            // divisor yields 0 rather than infinity.
            double dval = convertToNumber(vartable.get(tok.get(0)));
            double divisor = convertToNumber(vartable.get(tok.get(1)));
            double div = divisor == 0.0D ? new Double(0.0D) : new Double((dval / divisor - 1.0D) * 100.0D);
            result = new Double(div);
            }
          break;
        case 891: 
          if (n > 1)
            {
            String SourceDriverName = convertToString(vartable.get(tok.get(0)));
            String TargetDriverName = convertToString(vartable.get(tok.get(1)));
            // Both drivers must resolve. Then the target copies the source's structure and "ok" is
            // returned at once; otherwise the result stays null.
            TAspectDriver SourceDriver = getScriptDriver(SourceDriverName);
            TAspectDriver TargetDriver = getScriptDriver(TargetDriverName);
            if (SourceDriver != null && TargetDriver != null)
              {
              TargetDriver.copyDriverStruct(SourceDriver);
              return "ok";
              }
            }
          break;
        case 892: 
          if (n > 2)
            {
            String str0 = convertToString(vartable.get(tok.get(0)));
            String str1 = convertToString(vartable.get(tok.get(1)));
            String str2 = convertToString(vartable.get(tok.get(2)));
            // Single characters on both sides use character replacement; any other lengths use
            // substring replacement. With fewer than three arguments the result is an empty string
            // rather than null.
            if (str1.length() == 1 && str2.length() == 1)
              result = charutil.replaceChar(str0, str1.charAt(0), str2.charAt(0));
            else
              result = charutil.replaceAllSubstrings(str0, str1, str2);
            }
          else
            {
            result = "";
            }
          break;
        case 893: 
          if (n > 0)
            {
            String SeriesID = convertToString(vartable.get(tok.get(0)));
            // Returns the file name under which DataSeriesInfo stores the series.
            result = DataSeriesInfo.getSeriesFilename(SeriesID);
            }
          break;
        case 894: 
          if (n > 0)
            {
            String SeriesID = convertToString(vartable.get(tok.get(0)));
            // The series file's modification time, in epoch milliseconds, is wrapped in a Date.
            long fdate = DataSeriesInfo.getFileModified(SeriesID);
            result = new Date(fdate);
            }
          break;
        case 895: 
          if (n > 0)
            {
            String SeriesID = convertToString(vartable.get(tok.get(0)));
            // Returns the compound annual growth figures for every year of the series, as built by
            // DataSeriesUtilityOriginal.getCAGRforAllYears.
            result = DataSeriesUtilityOriginal.getCAGRforAllYears(SeriesID);
            }
          break;
        case 896: 
          if (n > 1)
            {
            // Reads one day's value by passing the same date as both start and end. Exactly one
            // returned record gives its value, while zero or several give 0.0. The field defaults
            // to adjusted_close.
            String SeriesID = charutil.removeQuotes(convertToString(vartable.get(tok.get(0))));
            Date SeriesDate = convertToDate(vartable.get(tok.get(1)));
            String FieldID = n > 2 ? convertToString(vartable.get(tok.get(2))) : "adjusted_close";
            // Only a field that begins with a double quote is unquoted; the series ID above is
            // always passed through removeQuotes.
            if (FieldID.charAt(0) == '"')
              FieldID = charutil.removeQuotes(FieldID);
            ArrayList SeriesValuesColl = DataSeriesUtility.getSeriesValues(SeriesID, SeriesDate, SeriesDate, "day", FieldID);
            if (SeriesValuesColl.size() == 1)
              {
              TSeriesValuesObj DataObj = (TSeriesValuesObj)SeriesValuesColl.get(0);
              result = new Double(DataObj.DoubleValue());
              }
            else
              {
              result = new Double(0.0D);
              }
            }
          break;
        case 897: 
          if (n > 0)
            {
            // The cycle number is truncated to an int; 897, 898 and 899 return the start, end and
            // peak dates that BusinessCycles holds for that cycle.
            int cycle = (int)convertToNumber(vartable.get(tok.get(0)));
            result = BusinessCycles.getBusinessCycleStartDate(cycle);
            }
          break;
        case 898: 
          if (n > 0)
            {
            int cycle = (int)convertToNumber(vartable.get(tok.get(0)));
            result = BusinessCycles.getBusinessCycleEndDate(cycle);
            }
          break;
        case 899: 
          if (n > 0)
            {
            int cycle = (int)convertToNumber(vartable.get(tok.get(0)));
            result = BusinessCycles.getBusinessCyclePeakDate(cycle);
            }
          break;
        case 900: 
          if (n > 2)
            {
            // Compound growth per period: (amount2 / amount1) raised to 1 / periods, minus 1. For
            // example, 100 growing to 121 over 2 periods gives 1.1 - 1 = 0.1. The period count is
            // truncated to an integer before use.
            double amount1 = convertToNumber(vartable.get(tok.get(0)));
            double amount2 = convertToNumber(vartable.get(tok.get(1)));
            double numberOfPeriods = (int)convertToNumber(vartable.get(tok.get(2)));
            double rate = Math.pow(amount2 / amount1, (1.0D / numberOfPeriods)) - 1.0D;
            // The sign is set from the direction of change rather than taken from the formula, so
            // a decline always reports a negative rate.
            if (amount2 > amount1)
              rate = Math.abs(rate);
            else
              rate = -Math.abs(rate);
            result = new Double(rate);
            }
          break;
        case 901: 
          if (n > 2)
            {
            // Periods needed to grow from amount1 to amount2 at rate r2, ln(amount2 / amount1) /
            // ln(1 + r2). For example, 100 to 121 at 0.1 gives ln 1.21 / ln 1.1 = 2.0.
            double amount1 = convertToNumber(vartable.get(tok.get(0)));
            double amount2 = convertToNumber(vartable.get(tok.get(1)));
            double r2 = convertToNumber(vartable.get(tok.get(2)));
            double periods = 1.0D / Math.log(1.0D + r2) * Math.log(amount2 / amount1);
            return new Double(periods);
            }
          break;
        case 902: 
          if (n > 0)
            {
            // Cases 902 to 915 each take a customer key and return one TCustomer lookup or action;
            // primitive results are boxed as Double or Boolean.
            String customerPK4 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getOrganization(customerPK4);
            }
          break;
        case 903: 
          if (n > 0)
            {
            String customerPK5 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getCompanyID(customerPK5);
            }
          break;
        case 904: 
          if (n > 0)
            {
            String customerPK6 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getAccessExceptionDate(customerPK6);
            }
          break;
        case 905: 
          if (n > 0)
            {
            String customerPK7 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getDateOfLastPayment(customerPK7);
            }
          break;
        case 906: 
          if (n > 0)
            {
            String customerPK8 = convertToString(vartable.get(tok.get(0)));
            result = new Double(TCustomer.getDiskIndex(customerPK8));
            }
          break;
        case 907: 
          // Reports the static TNotificationServer.AllowAllAccess flag and needs no arguments.
          result = new Boolean(TNotificationServer.AllowAllAccess);
          break;
        case 908: 
          if (n > 0)
            {
            // Writes the static flag, so the change is visible to every user of
            // TNotificationServer, then echoes the new value back.
            TNotificationServer.AllowAllAccess = convertToBoolean(vartable.get(tok.get(0)));
            result = new Boolean(TNotificationServer.AllowAllAccess);
            }
          break;
        case 909: 
          if (n > 0)
            {
            String customerPK = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getDateOfInstallation(customerPK);
            }
          break;
        case 910: 
          if (n > 0)
            {
            String customerPK4 = convertToString(vartable.get(tok.get(0)));
            result = new Boolean(TCustomer.getAllowAccess(customerPK4));
            }
          break;
        case 911: 
          if (n > 0)
            {
            String customerPK5 = convertToString(vartable.get(tok.get(0)));
            result = new Boolean(TCustomer.getIsSupport(customerPK5));
            }
          break;
        case 912: 
          if (n > 0)
            {
            String customerPK6 = convertToString(vartable.get(tok.get(0)));
            result = new Double(TCustomer.getAmountOfLastPayment(customerPK6));
            }
          break;
        case 913: 
          if (n > 0)
            {
            String customerPK7 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getSocketConnectTime(customerPK7);
            }
          break;
        case 914: 
          if (n > 0)
            {
            String customerPK8 = convertToString(vartable.get(tok.get(0)));
            result = new Boolean(TCustomer.getIsSocketConnected(customerPK8));
            }
          break;
        case 915: 
          if (n > 0)
            {
            String customerPK = convertToString(vartable.get(tok.get(0)));
            // Asks TCustomer to update the customer's record and returns whether that succeeded.
            result = new Boolean(TCustomer.updateRecord(customerPK));
            }
          break;
        case 916: 
          if (n > 2)
            {
            // Cases 916 to 919 share one shape: series, from date, to date and an optional field
            // that is unquoted and defaults to adjusted_close. They pass stat codes 1, 2, 3 and 0
            // to getSeriesStat for the values stored as maxval, minval, stddev and mean.
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            double maxval = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 1);
            result = new Double(maxval);
            }
          break;
        case 917: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            double minval = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 2);
            result = new Double(minval);
            }
          break;
        case 918: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            double stddev = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 3);
            result = new Double(stddev);
            }
          break;
        case 919: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            // Console trace of the field actually used, after unquoting.
            System.out.println("getSeriesMean FieldID=" + FieldID);
            double mean = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 0);
            result = new Double(mean);
            }
          break;
        case 920: 
          if (n > 0)
            {
            // Builds an HTML meter for val. Numeric smin and smax set the range directly.
            // Otherwise smin names a driver field whose statistics give a range, or, if no such
            // field exists, both strings are evaluated as expressions. With no driver, the range
            // stays at -1 to 1 and an error is logged.
            double val = convertToNumber(vartable.get(tok.get(0)));
            String smin = charutil.removeQuotes(convertToString(vartable.get(tok.get(1))));
            String smax = charutil.removeQuotes(convertToString(vartable.get(tok.get(2))));
            double width = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 250.0D;
            double height = n > 4 ? convertToNumber(vartable.get(tok.get(4))) : 20.0D;
            String title7 = n > 5 ? convertToString(vartable.get(tok.get(5))) : "";
            String units = n > 6 ? convertToString(vartable.get(tok.get(6))) : "meter";
            boolean center = n > 7 ? convertToBoolean(vartable.get(tok.get(7))) : false;
            double dmin = -1.0D;
            double dmax = 1.0D;
            // Only smin is tested for being numeric; smax is then parsed by dval as well.
            if (smin.length() > 0 && charutil.isNumber(smin))
              {
              dmin = charutil.dval(smin);
              dmax = charutil.dval(smax);
              }
            else
              {
              TAspectDriver D = AspectDriver;
              if (D == null && F != null)
                D = F.getAspectDriver();
              if (D != null)
                {
                TDriverStructRecord SR9 = D.getDriverStruct().getField(smin);
                if (SR9 != null)
                  {
                  // calcRangeTotals returns an array from which indices 2 to 5 are read into avg2,
                  // std2, min2 and max2.
                  double range[] = D.calcRangeTotals(smin, false, "true", -1, -1);
                  double min2 = range[4];
                  double max2 = range[5];
                  double avg2 = range[2];
                  double std2 = range[3];
                  // A negative minimum or positive maximum is replaced by the mean minus or plus
                  // three standard deviations, clipping outliers. For example, avg 1, std 2, min
                  // -20 and max 30 become -5 and 7.
                  if (min2 < 0.0D)
                    min2 = avg2 - 3.0D * std2;
                  if (max2 > 0.0D)
                    max2 = avg2 + 3.0D * std2;
                  // The range is made symmetric about zero using the larger magnitude. Continuing
                  // the example, mx = max(5, 7) = 7, so the meter spans -7 to 7.
                  double mx = Math.max(Math.abs(min2), max2);
                  dmin = -mx;
                  dmax = mx;
                  }
                else
                  {
                  // eval lets expressions or variable names define the meter bounds when smin is
                  // not a field of the driver.
                  dmin = convertToNumber(eval(smin));
                  dmax = convertToNumber(eval(smax));

                  System.out.println("THtmlMeter eval smin=" + dmin + " smax=" + dmax);
                  }
                }
              else
                {
                MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4, "Error: htmlMeter: no driver defined");
                }
              }
            THtmlMeter G = new THtmlMeter(val, dmin, dmax, width, height, title7, units, false, center);
            result = G.toString();
            }
          break;
        case 921: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close";
            // Stat code 4 is passed for the value stored as sum. Unlike 916 to 919, the field
            // argument is passed without unquoting.
            double sum = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 4);
            result = new Double(sum);
            }
          break;
        case 922: 
          if (n > 0)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            // Returns whatever DataSeriesInfo.updateDependentDriver reports for the series.
            result = DataSeriesInfo.updateDependentDriver(seriesID);
            }
          break;
        case 923: 
          if (n > 3)
            {
            // Builds a TAsset over the date range with a known end value and an optional
            // distribution string, then discounts it to a present value at discountRate.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            double discountRate = convertToNumber(vartable.get(tok.get(2)));
            double futureValue = convertToNumber(vartable.get(tok.get(3)));
            TAsset A = new TAsset(startDate, endDate);
            A.setEndValue(futureValue);
            if (n > 4)
              {
              String Distributions = convertToString(vartable.get(tok.get(4)));
              A.setDistributions(Distributions);
              }
            double pv = A.presentValue(discountRate);
            result = new Double(pv);
            }
          break;
        case 924: 
          if (n > 3)
            {
            // Mirror of 923: the asset starts from presentValue and is grown to a future value at
            // growthRate, with the same optional distributions.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            double growthRate = convertToNumber(vartable.get(tok.get(2)));
            double presentValue = convertToNumber(vartable.get(tok.get(3)));
            TAsset A = new TAsset(startDate, endDate);
            A.setStartValue(presentValue);
            if (n > 4)
              {
              String Distributions = convertToString(vartable.get(tok.get(4)));
              A.setDistributions(Distributions);
              }
            double fv = A.futureValue(growthRate);
            result = new Double(fv);
            }
          break;
        case 925: 
          if (n > 3)
            {
            // With both start and end values set on the asset, getCagr returns its growth rate
            // over the dates, taking any distributions into account.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            double presentValue = convertToNumber(vartable.get(tok.get(2)));
            double futureValue = convertToNumber(vartable.get(tok.get(3)));
            TAsset A = new TAsset(startDate, endDate);
            A.setStartValue(presentValue);
            A.setEndValue(futureValue);
            if (n > 4)
              {
              String Distributions = convertToString(vartable.get(tok.get(4)));
              A.setDistributions(Distributions);
              }
            double cagr = A.getCagr();
            result = new Double(cagr);
            }
          break;
        case 926: 
          if (n > 4)
            {
            // Returns the series values over the range, shaped by the reinvestment argument and
            // the unquoted field ID, as text from TSeriesValuesColl.toString. An optional blank
            // first row can be requested.
            String SeriesName = convertToString(vartable.get(tok.get(0))).trim();
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String ReInvestDistributions = convertToString(vartable.get(tok.get(3)));
            String fieldID = charutil.removeQuotes(n > 4 ? convertToString(vartable.get(tok.get(4))) : "adjusted_close");
            boolean prependBlankRow = n > 5 ? convertToBoolean(vartable.get(tok.get(5))) : false;
            ArrayList TaxedReInvestedSeriesValuesColl = DataSeriesUtility.getSeriesValues(SeriesName, FromDate, ToDate, ReInvestDistributions, fieldID, prependBlankRow);
            result = TSeriesValuesColl.toString(TaxedReInvestedSeriesValuesColl);
            }
          break;
        case 927: 
          if (n > 4)
            {
            // Builds a distribution description for the date range from the interval type,
            // qualified-dividend share and dividend rate, in the form the TAsset cases above
            // accept.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            int intervalType = (int)convertToNumber(vartable.get(tok.get(2)));
            double pctQualifiedDividends = convertToNumber(vartable.get(tok.get(3)));
            double dividendRate = convertToNumber(vartable.get(tok.get(4)));
            String ret = TAsset.getDistributionString(startDate, endDate, intervalType, pctQualifiedDividends, dividendRate);
            result = ret;
            }
          break;
        case 928: 
          if (n > 0)
            {
            // Draws a multi-bar meter from SeriesName, which holds '|'-separated label,value
            // entries. Numeric smin and smax set the range as given. An empty smin makes the
            // entries themselves define the range. Any other smin names a driver field whose
            // values across all records are collected.
            String SeriesName = convertToString(vartable.get(tok.get(0)));
            String smin = charutil.removeQuotes(convertToString(vartable.get(tok.get(1))));
            String smax = charutil.removeQuotes(convertToString(vartable.get(tok.get(2))));
            double width = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 250.0D;
            double height = n > 4 ? convertToNumber(vartable.get(tok.get(4))) : 20.0D;
            String title9 = n > 5 ? convertToString(vartable.get(tok.get(5))) : "";
            String units2 = n > 6 ? convertToString(vartable.get(tok.get(6))) : "meter";
            boolean center2 = n > 7 ? convertToBoolean(vartable.get(tok.get(7))) : false;
            double dmin = -1.0D;
            double dmax = 1.0D;
            if (smin.length() > 0 && charutil.isNumber(smin))
              {
              dmin = charutil.dval(smin);
              dmax = charutil.dval(smax);
              }
            else
              {
              if (smin.length() == 0)
                {
                // values are "label,value" entries separated by '|'
                String valueParts[] = charutil.getSubStringArray(SeriesName, '|', true);
                if (valueParts != null)
                  {
                  for (r = 0; r < valueParts.length; r++)
                    {
                    int p = valueParts[r].indexOf(',');
                    // p > 0 requires a non-empty label before the comma; entries without one are
                    // skipped.
                    if (p > 0)
                      {
                      String val = valueParts[r].substring(p + 1);
                      double dval = charutil.dval(val);
                      // The first entry seeds both bounds, so the -1 to 1 defaults do not leak in.
                      // For example, "a,3|b,-2|c,5" gives dmin -2 and dmax 5.
                      if (r == 0)
                        {
                        dmin = dval;
                        dmax = dval;
                        }
                      else
                        {
                        dmin = Math.min(dmin, dval);
                        dmax = Math.max(dmax, dval);
                        }
                      }
                    }
                  }
                }
              else
                {
                TAspectDriver D = AspectDriver;
                if (D == null && F != null)
                  D = F.getAspectDriver();
                if (D != null)
                  {
                  TDriverStructRecord SR9 = D.getDriverStruct().getField(smin);
                  if (SR9 != null)
                    {
                    int recs = D.getRecordCount();
                    ArrayList valuesColl8 = new ArrayList();
                    for (r = 0; r < recs; r++)
                      {
                      Object obj8 = D.getField(SR9, r);
                      // Text values are parsed like SeriesName, contributing one number per
                      // label,value entry. Any other value is converted to a single number, so one
                      // record can add several values.
                      if (obj8 instanceof String)
                        {
                        String parts[] = charutil.getSubStringArray((String)obj8, '|', false);
                        for (i = 0; i < parts.length; i++)
                          {
                          int pos = parts[i].indexOf(",");
                          if (pos > 0)
                            {
                            String val = parts[i].substring(pos + 1);
                            double dval = charutil.dval(val);
                            valuesColl8.add(new Double(dval));
                            }
                          }
                        }
                      else
                        {
                        double dval = objectutil.convertToNumber(obj8);
                        valuesColl8.add(Double.valueOf(dval));
                        }
                      }
                    double vals[] = statistics.toArray(valuesColl8);
                    dmin = statistics.min(vals);
                    dmax = statistics.max(vals);

                    double avg2 = statistics.mean(vals);
                    double std2 = statistics.stddev(vals);
                    // The same three-sigma clipping as in 920 is applied, here over every value
                    // collected from all records.
                    if (dmin < 0.0D)
                      dmin = avg2 - 3.0D * std2;
                    if (dmax > 0.0D)
                      dmax = avg2 + 3.0D * std2;

                    System.out.println("THtmlMultiMeter fieldID: " + smin + " min=" + dmin + " max=" + dmax);
                    }
                  else
                    {
                    MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4, "Error: htmlMultiMeter: Invalid FieldID for min: " + smin);
                    }
                  }
                else
                  {
                  MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4, "Error: htmlMeter: no driver defined");
                  }
                }
              // A range that straddles zero is made symmetric. For example, -2 to 5 becomes -5 to
              // 5; ranges wholly on one side of zero are left as found.
              if (dmin < 0.0D && dmax > 0.0D)
                {
                double mx = Math.max(Math.abs(dmin), dmax);
                dmin = -mx;
                dmax = mx;
                }
              }
            THtmlMultiMeter G2 = new THtmlMultiMeter(SeriesName, dmin, dmax, width, height, "", units2, center2);
            result = G2.toString();
            }
          break;
        case 929:
        case 930:
        case 931:
        case 932:
        case 933:
          if (n > 4)
            {
            // One block serves five IDs, mapping 929 to 933 onto statType 0 to 4 for
            // getIntervalStats. The interval name is the fourth argument, and the result is
            // serialized by TSeriesValuesColl.toString.
            String seriesID = convertToString(vartable.get(tok.get(0))).trim();
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String interval = convertToString(vartable.get(tok.get(3)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(4))) : "adjusted_close");
            int statType = -1;
            ArrayList SeriesValuesColl;
            switch(funcID)
              {
                case 929:
                  statType = 0;
                  break;
                case 930:
                  statType = 1;
                  break;
                case 931:
                  statType = 2;
                  break;
                case 932:
                  statType = 3;
                  break;
                case 933:
                  statType = 4;
                  break;
              }

            SeriesValuesColl = DataSeriesUtility.getIntervalStats(seriesID, FromDate, ToDate, interval, FieldID, statType);
            result = TSeriesValuesColl.toString(SeriesValuesColl);
            }
          break;
        case 934: 
          if (n > 0)
            {
            String SeriesName1 = convertToString(vartable.get(tok.get(0)));
            String SeriesName2 = convertToString(vartable.get(tok.get(1)));
            double correl = DataSeriesUtility.getSeriesValuesCorrel(SeriesName1, SeriesName2);
            result = new Double(correl);
            }
          break;
        case 935: 
          if (n > 5)
            {
            // Cases 935 to 939 share this shape and need six arguments. All four identifiers must
            // be non-empty, or the result stays null. The stat codes passed are 0, 1, 3, 2 and 4
            // for IDs 935 to 939 respectively. An optional seventh string is passed through, empty
            // when absent.
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 0);
              }
            }
          break;
        case 936: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 1);
              }
            }
          break;
        case 937: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 3);
              }
            }
          break;
        case 938: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 2);
              }
            }
          break;
        case 939: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 4);
              }
            }
          break;
        case 940: 
          if (n > 2)
            {
            // Fetches the report page R<ReportNumber> of the filing (CIK, accession number) through
            // secutil.getReport.
            String CIK = convertToString(vartable.get(tok.get(0)));
            String Accession = convertToString(vartable.get(tok.get(1)));
            int ReportNumber = (int)convertToNumber(vartable.get(tok.get(2)));
            String Results = secutil.getReport(CIK, Accession, ReportNumber);
            result = Results;
            }
          break;
        case 941: 
          if (n > 4)
            {
            // Parses the supplied HTML and reads one cell of the table with the given ID by row,
            // column and ypos. A missing cell gives an empty string rather than null.
            String html4 = convertToString(vartable.get(tok.get(0)));
            String tableID = convertToString(vartable.get(tok.get(1)));
            int row = (int)convertToNumber(vartable.get(tok.get(2)));
            String col = convertToString(vartable.get(tok.get(3)));
            int ypos = (int)convertToNumber(vartable.get(tok.get(4)));
            boolean show = n > 5 ? convertToBoolean(vartable.get(tok.get(5))) : false;
            THtmlParser P = new THtmlParser();
            P.setContent(html4);
            P.parseDocument();
            String strval = P.getCellValue(tableID, row, col, ypos, show);
            if (strval == null)
              strval = "";
            result = strval;
            }
          break;
        case 942: 
          if (n > 1)
            {
            String CIK = convertToString(vartable.get(tok.get(0)));
            String Accession = convertToString(vartable.get(tok.get(1)));
            String Form = secutil.getTextForm(CIK, Accession);
            result = Form;
            }
          break;
        case 943: 
          if (n > 1)
            {
            // The first two arguments are handed to secutil.getForm4Data and its text is returned.
            String Data = secutil.getForm4Data(convertToString(vartable.get(tok.get(0))), convertToString(vartable.get(tok.get(1))));
            result = Data;
            }
          break;
        case 944: 
          if (n > 2)
            {
            String ticker = convertToString(vartable.get(tok.get(0)));
            String sector = convertToString(vartable.get(tok.get(1)));
            String industry = convertToString(vartable.get(tok.get(2)));
            // Values that start with '_' or '#', or are shorter than two characters, count as
            // absent.
            if (sector.startsWith("_") || sector.startsWith("#") || sector.length() < 2)
              sector = "";
            if (industry.startsWith("_") || industry.startsWith("#") || industry.length() < 2)
              industry = "";
            // Both absent gives false. Both present requires both to match ignoring case. When
            // only one is present, only that one is compared against the ticker's stored value.
            if (sector.length() == 0 && industry.length() == 0)
              {
              result = Boolean.FALSE;
              }
            else if (sector.length() > 0 && industry.length() > 0)
              {
              String secResult = DataSeriesInfo.getSector(ticker);
              String indResult = DataSeriesInfo.getIndustry(ticker);
              result = secResult.equalsIgnoreCase(sector) && indResult.equalsIgnoreCase(industry);
              }
            else
              {
              if (sector.length() > 0)
                result = DataSeriesInfo.getSector(ticker).equalsIgnoreCase(sector);
              else if (industry.length() > 0)
                result = DataSeriesInfo.getIndustry(ticker).equalsIgnoreCase(industry);
              }
            }
          break;
        case 945: 
          if (n > 2)
            {
            // Formats the points from statistics.createSeries as comma-separated text. When the
            // locale formatter is a DecimalFormat, each point shows at most four decimals.
            double minval = convertToNumber(vartable.get(tok.get(0)));
            double maxval = convertToNumber(vartable.get(tok.get(1)));
            int numpoints = (int)convertToNumber(vartable.get(tok.get(2)));
            double series[] = statistics.createSeries(minval, maxval, numpoints);
            NumberFormat nf = NumberFormat.getInstance();	
            if (nf instanceof DecimalFormat)
              ((DecimalFormat)nf).applyPattern("#####.####");
            StringBuilder SB = new StringBuilder();
            for (i = 0; i < series.length; i++)
              SB.append("," + nf.format(series[i]));
            // Each value was prefixed with a comma, so dropping the first character leaves a plain
            // comma-separated list.
            result = SB.substring(1);
            }
          break;
        case 946: 
          if (n > 3)
            {
            // Generates a random walk. It returns either the comma-joined points or, when the
            // fifth argument is true, only the last point as a Double (0.0 for an empty walk).
            double startpos = convertToNumber(vartable.get(tok.get(0)));
            double amount = convertToNumber(vartable.get(tok.get(1)));
            int numpoints = (int)convertToNumber(vartable.get(tok.get(2)));
            double jumpPercent = convertToNumber(vartable.get(tok.get(3)));
            boolean returnLastOnly = n > 4 ? convertToBoolean(vartable.get(tok.get(4))) : false;
            double series[] = statistics.createRandomWalk(startpos, amount, numpoints, jumpPercent);
            NumberFormat nf = NumberFormat.getInstance();	
            if (nf instanceof DecimalFormat)
              ((DecimalFormat)nf).applyPattern("#####.####");
            if (returnLastOnly)
              {
              double lastvalue = 0.0D;
              if (series.length > 0)
                lastvalue = series[series.length - 1];
              result = lastvalue;
              }
            else
              {
              StringBuilder SB = new StringBuilder();
              for (i = 0; i < series.length; i++)
                SB.append("," + nf.format(series[i]));
              String valstr = SB.length() == 0 ? "" : SB.substring(1);
              result = valstr;
              }
            }
          break;
        case 947: 
        case 948: 
          if (n > 0)
            {
            // 947 and 948 send an HTTPS request to host, with file as the request URI and arg as
            // form arguments. An optional fourth argument is used as a bearer token. The response
            // body becomes the result.
            String host = convertToString(vartable.get(tok.get(0))).toUpperCase();
            String file = charutil.removeQuotes(convertToString(vartable.get(tok.get(1))));
            String arg = charutil.removeQuotes(convertToString(vartable.get(tok.get(2))));
            String accessToken = n > 3 ? convertToString(vartable.get(tok.get(3))) : "";
            boolean get = funcID == 947;
            boolean encodeArguments = true;
            // encodeArguments is always true, so this block always runs. The arguments are
            // form-encoded, and "%2E" is turned back into "." before the pairs are rebuilt.
            if (encodeArguments)
              {
              arg = charutil.tokenizeForPost(arg, true);
              arg = charutil.replaceAllSubstrings(arg, "%2E", ".");
              String newarg = "";
              String valueParts[] = charutil.getSubStringArray(arg, '&', false);
              for (i = 0; i < valueParts.length; i++)
                {
                String key = "";
                String val = "";
                // Each part is split at its first '=' and any later '=' in the value becomes %3D;
                // for example, "k=x=y" is rebuilt as "k=x%3Dy". Parts with no '=' are dropped.
                int pos = valueParts[i].indexOf('=');
                if (pos >= 0)
                  {
                  key = valueParts[i].substring(0, pos);
                  val = "";
                  if (valueParts[i].length() > pos + 1)
                    val = valueParts[i].substring(pos + 1);
                  val = charutil.replaceAllSubstrings(val, "=", "%3D");
                  if (newarg.length() > 0)
                    newarg += "&";
                  newarg += key + "=" + val;
                  }
                }
              arg = newarg;
              }

            try
              {
              // Sets a JVM-wide system property, so it also affects other HTTPS connections made
              // later in the process.
              System.setProperty("https.protocols", "TLSv1.2");
              // A null from makeURL is treated as a malformed host, and that message is returned
              // directly instead of a response.
              if (dosutil.makeURL(host) != null)
                {
                if (funcID == 947)
                  System.out.println("TFormulaEvaluator TDAGet");
                else
                  System.out.println("TFormulaEvaluator TDAPost");
                System.out.println("Host: " + host);
                System.out.println("Page: " + file);
                System.out.println("Arg: " + arg);

				// default trust managers validate the server certificate chain
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, null, new java.security.SecureRandom());
				// Replaces the default socket factory for every HttpsURLConnection in the JVM, not
				// only for this request.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

				SSLSocketFactory sockfact = sc.getSocketFactory();
				// A plain TCP socket to port 443 is opened first and then wrapped in TLS with
				// autoClose true, so closing the SSL socket also closes it.
				Socket tsock = new Socket(host, 443);
				SSLSocket urlsock = (SSLSocket)sockfact.createSocket(tsock, host, 443, true);
				SSLParameters sslParams = urlsock.getSSLParameters();
				// The HTTPS endpoint identification algorithm makes the handshake check that the
				// server certificate matches host.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				urlsock.setSSLParameters(sslParams);
				
				TScriptSocket DSER = new TScriptSocket(urlsock);
				DSER.setTimeout(60000);
				DSER.setRequestArguments(arg);
				// Request method code 1 is used for 947 and 2 for 948.
				if (funcID == 947)
					DSER.setRequestMethod(1);
				else
					DSER.setRequestMethod(2);
				DSER.setRequestHeaderValue("Host", host);
				DSER.setRequestHttpVersion("HTTP/1.1");
				DSER.setRequestURI(file);
				// A Basic Authorization header is built by Base64-encoding this fixed id:secret
				// string.
				String ReplaceThis = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
				Base64.Encoder encoder = Base64.getMimeEncoder();
				String encstr = encoder.encodeToString(ReplaceThis.getBytes());
				DSER.setRequestHeaderValue("Authorization","Basic " + encstr);
				
				DSER.setRequestHeaderValue("Content-Type", "application/x-www-form-urlencoded");
				
				// With a token, a Bearer value is set afterwards under the same Authorization
				// header name. Without one, only a console notice is printed.
				if (accessToken.length() > 0)
					{
					DSER.setRequestHeaderValue("Authorization", "Bearer " + accessToken);
					System.out.println("Set AccessToken");
					} 
				else 
					{
					System.out.println("Missing accesstoken");
					}

				System.out.println("Submitting request");
				// Request headers come back '|'-separated and arguments '&'-separated; they are
				// split only for the console listing below.
				String header[] = charutil.getSubStringArray(DSER.getRequestHeaders(), '|', false);
				String get_args[] = charutil.getSubStringArray(DSER.getRequestArguments(), '&', false);
				System.out.println("Headers:");
				for (i = 0; i < header.length; i++)
					{
					// authorization values are credentials
					if (header[i].toLowerCase().startsWith("authorization"))
						System.out.println("\tAuthorization: ****");
					else
						System.out.println("\t" + header[i]);
					}
				System.out.println("Args:");
				for (i = 0; i < get_args.length; i++)
					System.out.println("\t" + get_args[i]);
				// sendRequest must come before getResponse. The response code, headers and body
				// are read only after getResponse has run.
				DSER.sendRequest();
				DSER.getResponse();
				r = DSER.getResponseCode();
				System.out.println("response code: " + r);
				header = charutil.getSubStringArray(DSER.getResponseHeaders(), '|', false);
				System.out.println("Response headers:");
				for (i = 0; i < header.length; i++)
					System.out.println("\t" + header[i]);

				// Codes 0, 200 and 300 to 399 pass silently. Any other code is logged with host,
				// page and arguments and the body is printed, but processing continues and the
				// body is still returned.
				if (r != 0 && r != 200 && (r < 300 || r > 399))
					{
					MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4,
						"Received http response code " + r + " for host:" + host + " page:" + file + " args:" + arg);
					System.out.println("Response: " + DSER.getResponseContent());
					}		
				String contentEncoding = DSER.getResponseHeaderValue("content-encoding");
				// A gzip content-encoding means the raw bytes are unzipped into text. Any other
				// encoding returns the body as text directly.
				if (contentEncoding.equalsIgnoreCase("gzip"))
					{
					byte binarycontent[] = DSER.getResponseContentBytes();
					String calcresult = ziputil.gunzipString(binarycontent);
					result = calcresult;
					}
				else
					{
					String responsestr = DSER.getResponseContent();
					result = responsestr;
					}
				DSER.dispose();
				}
              else
                {
                return "MalformedURLException: " + host;
                }
              }
            catch (Exception ex)
              {
              // Any exception in the request or response handling is printed, and the result stays
              // null.
              System.out.println(ex);
              }
            }
          break;
      }
    // Cases that finish without assigning result, including unknown function IDs, return null
    // here.
    return result;
  }


/*
 * Evaluates one group of built-in formula functions. A numeric function code picks a branch, and
 * each argument is a key whose value is fetched from a variable table and converted to the type
 * the branch needs. The branch then computes a value or calls helpers for data series, quote
 * actions, payroll web APIs, remote file listing and download, trigonometry, date arithmetic and
 * option statistics. The evaluator keeps some state between calls: the current driver (or an
 * interface F that can supply one), a log window for missing drivers or fields, and a cache of
 * option trade statistics keyed by argument text. A few branches build expression strings and pass
 * them back through eval. Most branches leave the result null when too few arguments arrive.
 */
/**
 * Instances keep the driver context and the trade-statistics cache between calls, so one evaluator
 * reused across formulas shares cached option results.
 */


	/**
	 * Dispatches on the function code ui. Every entry of arguments is a key into varhash, and its
	 * value is converted before use. currentDriverIndex is the record position used by the series
	 * functions, which may replace it with the filtered index. Unknown codes and short argument
	 * lists fall through with null. Codes 961 and 962 return their date at once, and the
	 * driver-values branch returns null early after logging.
	 */
	public Object applyFunctionSub8(Hashtable varhash,int		ui,	ArrayList	arguments,int	currentDriverIndex,int formtype, StringBuilder sbResult, TDriverStructRecord dsr) {
		// Stays null unless a branch assigns it, which is what callers get for unknown codes or
		// short argument lists.
		Object result=null; 
                                    //	*applyFunctionSub() - Applies a function to a set of incoming arguments. 
		int i=0;
		
		int icount=arguments.size ();					//{Number of arguments}
		
		// Each case guards on icount before reading arguments, so optional trailing arguments keep
		// defaults such as false, 0, 1 or an empty string.
		switch (ui) 
                        {
// Standard deviation of a series over iPeriod records ending at the current driver position; a
// true third argument reads unfiltered records.
case 949:	if ( icount > 1 ) {
	String sSeriesID=convertToString(varhash.get (arguments.get (0)));
	int iPeriod=(int)convertToNumber (varhash.get (arguments.get (1)));
	boolean bNoFiltered=false;
	if (icount > 2)
            bNoFiltered=convertToBoolean(varhash.get (arguments.get (2)));  //bNoFiltered";

		// Seeded with the incoming index, so when neither driver can be found the caller receives
		// the position instead of null.
		result=new Double(currentDriverIndex );		
	
		// Prefers the evaluator's own driver and falls back to the one held by F; either may be
		// unset.
		TAspectDriver sd=AspectDriver;
		if (sd == null && F != null)
			sd = F.getAspectDriver();
		if (sd != null) {
			    // With filtering on, the raw record index is first mapped to its position in the
			    // filtered set. getStd then gets the same flag, so index and numbering agree.
			    if (!bNoFiltered)
						 currentDriverIndex = sd.getFilteredIndex(currentDriverIndex);
			
				result=new Double(sd.getStd( sSeriesID,  currentDriverIndex, iPeriod,  bNoFiltered));			
				}
		}
			break;
	// Fetches quote data through the action registered as TDAGetQuotes. For symbol XYZ, field bid
	// and values-only true, the parameters become Symbol=XYZ&Field=bid&ValuesOnly=true.
	case 950:	if ( icount > 0 ) {
			String sSymbol=convertToString(varhash.get (arguments.get (0)));
			String sField;
			if (icount > 1 )
				sField=convertToString(varhash.get (arguments.get (1)));  //Field";
			    else
				sField = "";
			boolean bValuesOnly;

			if (icount > 2 )
				  bValuesOnly=convertToBoolean(varhash.get (arguments.get (2)));  //ValuesOnly";
			else
				bValuesOnly=false;

			TAction one_action;
			// The action is looked up by name on every call rather than held in a field.
			one_action = TActionList.getAction("TDAGetQuotes");
			String sParms = "Symbol=" + sSymbol;
			// An empty field name leaves out the Field pair entirely instead of sending an empty
			// value.
			if (sField.length() > 0)
			    sParms =sParms + "&Field=" + sField;
			if (	bValuesOnly)
			    sParms =sParms + "&ValuesOnly=true";
			// The action's text output is trimmed before it becomes the result.
			result = one_action.execAction(sParms).trim();
			}
			break;
	// Replaces one character of the first argument with the first character of the third; ("abcd",
	// 1, "X") gives "aXcd".
	case 951:	if ( icount > 2 ) {
			StringBuilder sb=new StringBuilder(convertToString(varhash.get (arguments.get (0)))); 
			i=(int)convertToNumber (varhash.get (arguments.get (1)));		//Index";
			String tempStr=convertToString(varhash.get (arguments.get (2))); // Char";
			char c=tempStr.charAt(0);
			// An index at or past the end leaves the text unchanged, so ("abc", 5, "X") returns
			// "abc".
			if ( i < sb.length())
				sb.setCharAt(i, c);
			result=sb.toString();
			}
			
			break;
	// RSI of a series over iPeriod records, with the same driver fallback, index seeding and
	// filtered-index mapping as the standard-deviation branch.
	case 952:	if ( icount > 1 ) {
	String sSeriesID=convertToString(varhash.get (arguments.get (0)));	
	int iPeriod=(int)convertToNumber (varhash.get (arguments.get (1)));
	boolean bNoFiltered=false;

	if (icount > 2)
			   bNoFiltered=convertToBoolean(varhash.get (arguments.get (2)));  //bNoFiltered";

	result=new Double(currentDriverIndex );

		TAspectDriver sd=AspectDriver;
		if (sd == null && F != null)
			sd = F.getAspectDriver();
		if (sd != null) {														   
			   if (!bNoFiltered)
							currentDriverIndex = sd.getFilteredIndex(currentDriverIndex);
			   					
			   // getRSI receives the flag as well, so it reads the index in the same numbering
			   // that was chosen above.
			   result=new Double(sd.getRSI( sSeriesID,  currentDriverIndex, iPeriod,  bNoFiltered));
			}
		}
			break;
	// Only the first character of the second argument is handed to charutil.removeChar together
	// with the first argument.
	case 953:	if ( icount > 1 ) {
		  result=charutil.removeChar(convertToString(varhash.get (arguments.get (0))),
						 convertToString(varhash.get (arguments.get (1))).charAt(0));
			}

			
			break;
	// Series statistics between two dates. The series ID is trimmed, and the optional fourth
	// argument picks the comparison type, which defaults to close and has surrounding quotes
	// stripped.
	case 954:	if ( icount > 2 ) 
			    {
			    String sCompareTypes = charutil.removeQuotes( icount > 3 ? convertToString(varhash.get (arguments.get (3))) : "close");
			    result=DataSeriesUtility.getSeriesStats(convertToString(varhash.get (arguments.get (0))).trim(),
			                                               convertToDate( varhash.get(arguments.get(1)) ),
			                                               convertToDate( varhash.get(arguments.get(2)) ),
			                                               sCompareTypes);
			    }

			break;
	case 955:	if ( icount > 1 ) { 
		  result=charutil.trimLeadingChar(convertToString(varhash.get (arguments.get (0))),
							convertToString(varhash.get (arguments.get (1))).charAt(0));
			}

			break;
	// Codes 956 to 960 turn one value into text through the matching charutil tts helper: number,
	// currency, percent, date and time.
	case 956:	if ( icount > 0 ) {
                result =charutil.ttsNumber (convertToNumber(varhash.get (arguments.get (0))));
			    }
			break;
	case 957:	if ( icount > 0 )
				result=charutil.ttsCurrency(convertToNumber(varhash.get (arguments.get (0))));

			break;
	case 958:	if ( icount > 0 )
                result=charutil.ttsPercent(convertToNumber(varhash.get (arguments.get (0))));

			break;
	case 959:	if ( icount > 0 ) {
			result=charutil.ttsDate(convertToDate(varhash.get (arguments.get (0))));
			}
			break;
	case 960:	if ( icount > 0 ) {
			result=charutil.ttsTime(convertToDate(varhash.get (arguments.get (0))));
			}
			break;
	// Start of a year relative to a reference date. The offset defaults to 0, the date defaults to
	// today at midnight, and both week arguments default to 1.
	case 961:	if ( icount >= 0 )
			    {
			    int nOffset = 0;
			    if ( icount > 0 ) {
				nOffset = ( int ) convertToNumber( varhash.get( arguments.get( 0 ) ) );
				}
			    
			    Date dt;
			    if ( icount > 1 ) {
				dt =  convertToDate( varhash.get( arguments.get( 1 ) ) );
				}
			    else {
				// Time fields are zeroed so the default reference date is today's midnight in the
				// default time zone, not the current instant.
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime( new java.util.Date() );
				gc.set( Calendar.HOUR_OF_DAY, 0 );
				gc.set( Calendar.MINUTE, 0 );
				gc.set( Calendar.SECOND, 0 );
				gc.set( Calendar.MILLISECOND, 0 );
				dt = gc.getTime();
				}
			    
			    int nStartWeek = 1;
			    if ( icount > 2 ) {
				// The caller's start-week value is raised by one before dateutil sees it, so an
				// argument of 0 arrives as 1 and 6 as 7.
				nStartWeek = ( int ) convertToNumber( varhash.get( arguments.get( 2 ) ) ) + 1;
				}

			    int nWeekInYear = 1;
			    if ( icount > 3 )
				nWeekInYear = ( int ) convertToNumber( varhash.get( arguments.get( 3 ) ) );

			    // Returns directly rather than through result, bypassing the shared return at the
			    // end.
			    return dateutil.getYearStart( nOffset, dt, nStartWeek, nWeekInYear );
			    }
			break;
	// Same argument handling and defaults as the year-start branch, but asks dateutil for the end
	// of the year.
	case 962:	if ( icount >= 0 )
			    {
			    int nOffset = 0;
			    if ( icount > 0 ) {
				nOffset = ( int ) convertToNumber( varhash.get( arguments.get( 0 ) ) );
				}
			    
			    Date dt;
			    if ( icount > 1 ) {
				dt =  convertToDate( varhash.get( arguments.get( 1 ) ) );
				}
			    else {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime( new java.util.Date() );
				gc.set( Calendar.HOUR_OF_DAY, 0 );
				gc.set( Calendar.MINUTE, 0 );
				gc.set( Calendar.SECOND, 0 );
				gc.set( Calendar.MILLISECOND, 0 );
				dt = gc.getTime();
				}
			    
			    int nStartWeek = 1;
			    if ( icount > 2 ) {
				nStartWeek = ( int ) convertToNumber( varhash.get( arguments.get( 2 ) ) ) + 1;
				}

			    int nWeekInYear = 1;
			    if ( icount > 3 )
				nWeekInYear = ( int ) convertToNumber( varhash.get( arguments.get( 3 ) ) );

			    return dateutil.getYearEnd( nOffset, dt, nStartWeek, nWeekInYear );
			    }
			
			break;
	// Creates a signed token in one of two forms. A single argument is a claim string of
	// &-separated name=value pairs, with issuer and subject fixed. Five or more arguments give
	// every part explicitly. Two to four arguments produce nothing.
	case 963:	if (icount == 1) {
                String sJWTClaime=convertToString(varhash.get (arguments.get (0)));

                // The client element serves as both audience and client: for client=abc&key=k1
                // both become abc and the signing key is k1.
                String sAudience=charutil.getElementValue(sJWTClaime,"client",'&');
                String sIssuer="twpclient";
                String sSubject="client";
                String sClient=charutil.getElementValue(sJWTClaime,"client",'&');
                String sSecretKey=charutil.getElementValue(sJWTClaime,"key",'&');
                String sToken = TimeWorks.createJWT(sAudience,sIssuer,sSubject, sClient,sSecretKey);
                // The new token is decoded with the same key and its claims are printed to
                // standard output before the web token is derived.
                Claims claims=TimeWorks.decodeJWT(sToken, sSecretKey);
                System.out.println("JWT claims="+claims.toString());
                
		 result=TimeWorks.getWebToken(sToken, sSecretKey);
   
	  	}	else if (icount > 4)
	  	    {
			String sJWTClaime = convertToString(varhash.get(arguments.get(0)));
			String sAudience = convertToString(varhash.get(arguments.get(1)));
			String sIssuer = convertToString(varhash.get(arguments.get(2)));
			String sSubject = convertToString(varhash.get(arguments.get(3)));
			String sSecretKey = convertToString(varhash.get(arguments.get(4)));
			String sToken = TimeWorks.createJWT(sJWTClaime, sAudience, sIssuer, sSubject, sSecretKey);
			Claims claims = TimeWorks.decodeJWT(sToken, sSecretKey);
			System.out.println("JWT claims=" + claims.toString());
			result = TimeWorks.getWebToken(sToken, sSecretKey);
			}
	    
			break;
	// Converts an existing token and its key into the same web-token form the branch above
	// returns.
	case 964:	if (icount > 0)
            result=TimeWorks.getWebToken(convertToString(varhash.get (arguments.get (0))),
                    convertToString(varhash.get (arguments.get (1))));
			
			break;
	// Interval statistics for a series between two dates. It needs series ID, start, stop, period,
	// comparison type and day interval, plus an optional look-back selector.
	case 965:	if (icount > 5)
            {
			String sSeriesID = convertToString(varhash.get(arguments.get(0))).trim();
			Date dtStart = convertToDate(varhash.get(arguments.get(1)));
			Date dtStop = convertToDate(varhash.get(arguments.get(2)));
			String sPeriod = convertToString(varhash.get(arguments.get(3)));
			String sCompareType = charutil.removeQuotes(icount > 3 ? convertToString(varhash.get(arguments.get(4)) ): "adjusted_close");
			int iDayInterval = (int) convertToNumber(varhash.get(arguments.get(5)));  //DayInterval";
                    int iLookBackDays = 0;
                    // A day interval of zero or less only prints a message and leaves result null.
                    if (iDayInterval > 0)
                        {
                        if (icount > 6)
                            iLookBackDays = (int) convertToNumber(varhash.get(arguments.get(6)));  //LookBackDays";
					
                        ArrayList al;
                        al = DataSeriesUtility.getIntervalStats(sSeriesID, dtStart, dtStop, sPeriod, sCompareType, 7, iDayInterval);
                        
                        // The look-back value sets how many times the interval list is
                        // differentiated before it becomes text. 0 keeps it raw, 1 applies
                        // getDerivative once and 2 twice; any other value leaves result null.
                        switch (iLookBackDays ) 
                            {
                            case 0:
                            		result=TSeriesValuesColl.toString(al);
                            		break;
                            case 1:
                        		result=TSeriesValuesColl.toString(DataSeriesUtility.getDerivative(al));
                            		break;
                            case 2:
                            	result=TSeriesValuesColl.toString(DataSeriesUtility.getDerivative(DataSeriesUtility.getDerivative(al)));
                        		break;
                            }
                        }
                     else
                        System.out.println("Error: Period is 0 in getSeriesValuesSMA");
                    }
                break;
			
			
                // Samples a sine wave over iPeriodCount points and returns the samples as text.
                // Slope, output scale, max and min default to 0.0.
                case 966:	if (icount > 2)
                                {
                				int iPeriodCount = (int)convertToNumber(varhash.get(arguments.get(0)));
                				double dblCycleOffset = convertToNumber(varhash.get(arguments.get(1)));
                				double dblCycleFrequency=convertToNumber(varhash.get(arguments.get(2)));
                				double dblSlope = 0.0;
                				if (icount > 3)
                                    dblSlope = convertToNumber(varhash.get(arguments.get(3)));
                				double dblOutputScale = 0.0;
                				if (	icount > 4)
                                    dblOutputScale = convertToNumber(varhash.get(arguments.get(4)));
                				double dblMax = 0.0;
                				if (	icount > 5)
                                    dblMax = convertToNumber(varhash.get(arguments.get(5)));
                				double dblMin = 0.0;
                				if (	icount > 6)
                                    dblMin = convertToNumber(varhash.get(arguments.get(6)));
                				// Arguments arrive as offset then frequency but reach sampleSin as
                				// frequency then offset.
                				double[] d = statistics.sampleSin( iPeriodCount, dblCycleFrequency, dblCycleOffset, dblSlope,dblOutputScale, dblMax, dblMin);
                				 result = statistics.arrayToString(d);                            	
                        	}
                			break;
                // Prints the current call stack to standard error; the result stays null.
                case 967:	(new Throwable()).printStackTrace();
		            
                			break;
                // Arc sine of opposite over hypotenuse, in radians unless the third argument is
                // true. Inputs 1 and 2 give asin(0.5), about 0.5236 radians or 30 degrees.
                case 968:	if (icount > 1)
                                {
                				double dblOpposite = convertToNumber(varhash.get(arguments.get(0)));
                				double dblHypotenuse = convertToNumber(varhash.get(arguments.get(1)));
                				boolean bDegrees = false;
                				if (	icount > 2)
							bDegrees = convertToBoolean(varhash.get(arguments.get(2)));
						double d = java.lang.Math.asin( dblOpposite / dblHypotenuse );
						if (bDegrees)
                                {
                            result = new Double(java.lang.Math.toDegrees(d));
                         }
						else
                            result = new Double(d);
		            }

                			break;
                // Arc cosine of adjacent over hypotenuse; inputs 1 and 2 give about 1.0472
                // radians, or 60 degrees when degrees are requested.
                case 969:	if (icount > 1)
                                {
                				double dblAdjacent = convertToNumber(varhash.get(arguments.get(0)));
                				double dblHypotenuse = convertToNumber(varhash.get(arguments.get(1)));
                				boolean bDegrees = false;
                				if ( icount > 2)
                                    bDegrees = convertToBoolean(varhash.get(arguments.get(2)));
                				double d = java.lang.Math.acos(dblAdjacent / dblHypotenuse);
						if (bDegrees)
                            result = new Double(java.lang.Math.toDegrees(d));
						else
                            result = new Double(d);
                        }
                			break;
                // Arc tangent of opposite over adjacent; 1 and 1 give 45 degrees. The one-argument
                // Math.atan keeps results between -90 and 90 degrees whatever the signs of the two
                // inputs.
                case 970:	if (icount > 1)
                                {
				double dblOpposite = convertToNumber(varhash.get(arguments.get(0)));
				double dblAdjacent = convertToNumber(varhash.get(arguments.get(1)));
				boolean bDegrees = false;
				if (icount > 2)
					bDegrees = convertToBoolean(varhash.get(arguments.get(2)));
				double d = java.lang.Math.atan( dblOpposite / dblAdjacent );
				if (bDegrees)
                            result = new Double(java.lang.Math.toDegrees(d));
				else
                            result = new Double(d);
				}
                                	break;
                // Value from statistics.getSin. Period count, cycle offset, frequency and slope
                // are optional and default to 0.0. getSin receives the value before the standard
                // deviation, the reverse of the argument order.
                case 971:	if (icount > 2)
                                {
				double dblMean = convertToNumber(varhash.get(arguments.get(0)));
				double dblStdDev = convertToNumber(varhash.get(arguments.get(1)));
				double dblValue = convertToNumber(varhash.get(arguments.get(2)));
				double dblPeriodCount = 0.0;
                                if (	icount > 3)
					dblPeriodCount = convertToNumber(varhash.get(arguments.get(3)));
                                double dblCycleOffset = 0.0;
                                if (icount > 4)
					dblCycleOffset = convertToNumber(varhash.get(arguments.get(4)));
                        	double dblCycleFrequency=0.0;
                                if (	icount > 5)
					dblCycleFrequency = convertToNumber(varhash.get(arguments.get(5)));
                        	double dblSlope = 0.0;
                                if (	icount > 6)
					dblSlope = convertToNumber(varhash.get(arguments.get(6)));
                        	result = new Double(statistics.getSin(dblMean, dblValue,dblStdDev,dblPeriodCount,dblCycleOffset,  dblCycleFrequency,dblSlope));                            	
                    	}
                        	break;
                // Looks up the SIC code for the given text through DataSeriesInfo.
                case 972:	if (icount > 0)
                                {
                             String s2=convertToString(varhash.get(arguments.get(0)));
                             result=DataSeriesInfo.getSICCode(s2);
                    }
                        	break;
                // Logarithm to any base by change of base: x = 8 and base = 2 give log10(8) /
                // log10(2) = 3.
                case 973:	if (icount > 1)
                                {
                        double dblX = convertToNumber(varhash.get(arguments.get(0)));
                        double dblBase = convertToNumber(varhash.get(arguments.get(1)));
                        double d3 = java.lang.Math.log10(dblX) / java.lang.Math.log10(dblBase);
			result = new Double(d3);
                        }
                       	break;
		// Joins one field's values across a driver's records into delimited text. Arguments are
		// the driver key, field, starting record, maximum count (-1 for all), absolute flag
		// (default true), delimiter (default comma) and optional format pattern.
		case 974:	if ( icount>1) {
				    i=0;
				    // The key is upper-cased before lookup, so driver keys are matched in upper
				    // case.
				    String sKey=convertToString(varhash.get(arguments.get(0))).toUpperCase();
				    String sField=convertToString(varhash.get(arguments.get(1)));
				    int iStartingRecord=0;
		 			
				    if (icount > 2)
                        iStartingRecord=(int)convertToNumber(varhash.get( arguments.get(2) ) ); //"iStartingRecord";

				    int iMaxRecords = -1;
				    if (icount > 3)
                        iMaxRecords=(int)convertToNumber(varhash.get(arguments.get(3))); //"iMaxRecords";

				    boolean bAbsolute = true;
				    if (icount > 4)
					bAbsolute=convertToBoolean(varhash.get(arguments.get(4)));

				    char cCharDelim=',';
				    if (icount > 5)
					cCharDelim=(convertToString(varhash.get(arguments.get(5)))).charAt(0);//"cCharDelim";


				    String sFormat="";
				    if (icount > 6)
					sFormat=convertToString(varhash.get(arguments.get(6)));//"sFormat";

				    // getScriptDriver resolves the key; a null driver leads to the logging branch
				    // at the end of this case.
				    TAspectDriver sDriver = getScriptDriver(sKey); //driver key for script driver
				    if (sDriver != null) {
					// The field may be named by its identifier or, failing that, by its
					// description.
					TDriverStructRecord dsr2=sDriver.getDriverStructRecord(sField);
					if (dsr2 == null)
					    dsr2=sDriver.getDriverStructRecordFromDescription(sField);

					if (dsr2 == null) {
					    MainWin.appendToLog("TFormulaEvaluator","applyFunction",Thread.currentThread(),null,4,"driverGetValues: Unrecognized field[1] - " + sField);
					    return null;
					    }
					
					int iRecordCount = 0;
					// A negative maximum takes every record. Otherwise the smaller of the maximum
					// and the available count is used, so a maximum of 50 on a driver with 20
					// records gives 20.
					if (iMaxRecords < 0) {//All records
					    if (bAbsolute)
						iRecordCount=sDriver.getAbsoluteRecordCount();
					    else
						iRecordCount=sDriver.getRecordCount();	
					}
					else {
					    if (bAbsolute)
						iRecordCount=Math.min(iMaxRecords, sDriver.getAbsoluteRecordCount());
					    else 
						iRecordCount=Math.min(iMaxRecords , sDriver.getRecordCount()); //Get lowest count					    
					    }
					StringBuilder sb2=new StringBuilder();
					// The bound is a record count, not a count past the start. Start 2 with
					// maximum 3 reads only record 2, and a start at or beyond the bound gives an
					// empty string.
					for (i=iStartingRecord; i < iRecordCount; i++) {
					    // The delimiter goes before every value after the first, so three values
					    // give a,b,c with no trailing delimiter.
					    if (i>iStartingRecord)
						sb2.append(cCharDelim);
					    
					    Object o;
					    // Absolute mode pairs getFieldAbsolute with the absolute count, otherwise
					    // getField with getRecordCount, so index and bound use the same numbering.
					    if (bAbsolute)
						o=sDriver.getFieldAbsolute(dsr2,i);
					    else
						o=sDriver.getField(dsr2,i);
					    
					    // A non-empty format is applied to the raw value by
					    // objectutil.applyPattern; otherwise the value is converted to text
					    // unchanged.
					    if (sFormat.length() > 0)
						sb2.append(objectutil.applyPattern(o,sFormat));  
					    else
						sb2.append(objectutil.convertToString (o));
					    }
					result=sb2.toString();
					}
				    else {
					// Logs and returns null from the whole method rather than letting result fall
					// through.
					MainWin.appendToLog("TFormulaEvaluator","applyFunction",Thread.currentThread(),null,4,"driverGetValues: Driver not found: " + sKey);
					return null;
					}
                                            
                                        }

                        break;
		case 975:	//////////////////////////////////////////Time WOrks Custom Code Begins////////////////////////////////////////////////////////    
                    // Requests a timecard summary from a payroll web API. Company, server and
                    // payroll date are required, and the date is sent as periodDate in yyyy-MM-dd
                    // form.
                    if ( icount > 2)
                        {
                        String sCompany=convertToString(varhash.get(arguments.get(0)));
                        String sServerName=convertToString(varhash.get(arguments.get(1)));
                        Date dtPayrollDate=convertToDate(varhash.get(arguments.get(2)));
                        // The company is embedded in the path, so company acme gives
                        // /api/acme/timecards/summary.
                        String sEndPoint="/api/"+sCompany+"/timecards/summary";
                        String sParms="periodDate="+dateutil.formatDate(dtPayrollDate,"yyyy-MM-dd");

                        // Optional arguments add onlyActive, then ids with idType, then pageSize
                        // with page; each group is appended only when the count reaches it.
                        if (icount > 3)
                            {
                            String sOnlyActive=convertToString(varhash.get(arguments.get(3)));
                            sParms=sParms+"&onlyActive="+sOnlyActive;
                            }
                        if (icount > 4)
                            {
                            String sIDS=convertToString(varhash.get(arguments.get(4)));
                            String sIDType=convertToString(varhash.get(arguments.get(5)));
                            sParms=sParms+"&ids="+sIDS+"&idType="+sIDType;
                            }
                        if (icount > 6)
                            {
                            String sPageSize=convertToString(varhash.get(arguments.get(6)));
                            String sPage=convertToString(varhash.get(arguments.get(7)));
                            sParms=sParms+"&pageSize="+sPageSize+"&page="+sPage;
                            }
                       
			// Mode 1 is the same value code 984 passes for get requests.
			result=TimeWorks.execAPI(sServerName, sEndPoint,  sParms,1);
                    }
    		break;
		case 976:	//////////////////////////////////////////Time WOrks Custom Code Begins////////////////////////////////////////////////////////    
               // Fetches full timecards rather than the summary. Optional ids with idType, then
               // includeAccrualBalances, then includeMobilePunches are appended as query pairs.
               if ( icount > 2)
               {
               String sCompany=convertToString(varhash.get(arguments.get(0)));
                String sServerName=convertToString(varhash.get(arguments.get(1)));
                Date dtPayrollDate=convertToDate(varhash.get(arguments.get(2)));
                String sEndPoint="/api/"+sCompany+"/timecards";
                String sParms="periodDate="+dateutil.formatDate(dtPayrollDate,"yyyy-MM-dd");

                if (icount > 3)
                    {
                    String sIDS=convertToString(varhash.get(arguments.get(3)));
                    String sIDType=convertToString(varhash.get(arguments.get(4)));
                    sParms=sParms+"&ids="+sIDS+"&idType="+sIDType;
                    }
                if (icount > 5)
                    {
                    String sIncludeAccrualBalances=convertToString(varhash.get(arguments.get(5)));
                    sParms=sParms+"&includeAccrualBalances="+sIncludeAccrualBalances;
                    }
                if (icount > 6)
                    {
                    String sIncludeMobilePunches=convertToString(varhash.get(arguments.get(6)));
                    sParms=sParms+"&includeMobilePunches="+sIncludeMobilePunches;
                    }
                result=TimeWorks.execAPI(sServerName, sEndPoint,  sParms,1);
               }
    		break;
			// Adds a punch. The first argument is the company and goes in addPunch's second
			// position, while the second argument goes first. Hours and rate default to 0.0.
			case 981: if (icount > 5)
            {
			String sCompany = convertToString(varhash.get(arguments.get(0)));
			result = TimeWorks.addPunch(convertToString(varhash.get(arguments.get(1))), sCompany, convertToString(varhash.get(arguments.get(2))), convertToString(varhash.get(arguments.get(3))), convertToDate(varhash.get(arguments.get(4))), convertToDate(varhash.get(arguments.get(5))), (icount > 6 ? convertToNumber(varhash.get(arguments.get(6))) : 0.0), (icount > 7 ? convertToNumber(varhash.get(arguments.get(7))) : 0.0));
			}
			break;
                // Lists a company's employees from the given server, with no query parameters.
                case 982:	if ( icount > 1)
                            {
                            String sCompany=convertToString(varhash.get(arguments.get(0)));
                            String sServerName=convertToString(varhash.get(arguments.get(1)));
                            String sEndPoint="/api/"+sCompany+"/employees";
                            String sParms="";

                            result=TimeWorks.execAPI(sServerName, sEndPoint,  sParms,1);
                            }
			break;	

                		// Formats a punch record from company, employee, date and time, with hours
                		// and hourly rate defaulting to 0.0.
                		case 983:	if (icount > 3)
                                    {
					String sCompanyName = convertToString(varhash.get(arguments.get(0)));
					String sEmployeeName = convertToString(varhash.get(arguments.get(1)));
					Date dDate = convertToDate(varhash.get(arguments.get(2)));
					Date dTime = convertToDate(varhash.get(arguments.get(3)));
					double dblHours = icount > 4 ? convertToNumber(varhash.get(arguments.get(4))) : 0.0;
					double dblhourlyrate = icount > 5 ? convertToNumber(varhash.get(arguments.get(5))) : 0.0;
                    	result=TimeWorks.formatPunch(sCompanyName, sEmployeeName,   dDate,  dTime, dblHours, dblhourlyrate);
                    }

                        		break;
			// Generic payroll API call. The fourth argument selects mode 1 when it equals get in
			// any letter case, and mode 2 for anything else, such as post.
			case 984:	if ( icount>3) {
                           String sCompanyName  = convertToString(varhash.get(arguments.get(0)));
                           String sServerName  = convertToString(varhash.get(arguments.get(1)));
                           String sEndPoint  = convertToString(varhash.get(arguments.get(2)));
                           String sGetPost  = convertToString(varhash.get(arguments.get(3)));
                           if  (sGetPost.equalsIgnoreCase("get"))
                      result=TimeWorks.execAPI(sServerName, sEndPoint,  "",1);
                           else
                      result=TimeWorks.execAPI(sServerName, sEndPoint,  "",2);
                            }
                                break;
			//end Time Works Code/////////////////////////////////////////////////////////////////////////////////////////////////////////    

			case 985:
			    // Builds a lookup expression string and evaluates it through eval, then converts
			    // the returned text to a number with charutil.dval.
			    if (icount > 5)
				{
				String sCompanyIdentifier = convertToString(varhash.get(arguments.get(0)));
				String sLoginName = convertToString(varhash.get(arguments.get(1)));
				String sPassword = convertToString(varhash.get(arguments.get(2)));
				Date dtLookbackDate = convertToDate(varhash.get(arguments.get(3)));
				Date dtLookbackDate2 = convertToDate(varhash.get(arguments.get(4)));
				String sReqString = convertToString(varhash.get(arguments.get(5)));
				// Parameters are joined with | and both dates are formatted MM-dd-yyyy. The second
				// argument is sent as RecordType and the sixth as Selection.
				String sParms = "coll=SalesExportValue|CustomerID=" + sCompanyIdentifier + "|RecordType=" + sLoginName + "|DateFrom=" + dateutil.formatDate(dtLookbackDate, "MM-dd-yyyy") + "|DateTo=" + dateutil.formatDate(dtLookbackDate2, "MM-dd-yyyy") + "|Selection=" + sReqString;
				// The third argument becomes the lookup's second parameter, enclosed in double
				// quotes inside the expression.
				String sCmd = "lookup(\"POS_Generic_Lookup_Sales_Export_Value\",\"" + sPassword + "\",0,\"" + sParms + "\",\"\")";
				String sSupplyAmount = convertToString(eval(sCmd));
				result = charutil.dval(sSupplyAmount);                
	  			}    		
	  			break;	
			// Maps a SIC code to an industry CRC value through DataSeriesInfo.
			case 986:	if ( icount>0)
			    {
                        String sSIC=convertToString(varhash.get(arguments.get(0)));
                        result=DataSeriesInfo.getIndustryCRC(sSIC);
                        
                    }
                        		break;	
			// Returns a series' last-modified time as a Date. Series IDs given as a parameter
			// string are resolved first, then a sensor value is evaluated and read as
			// milliseconds.
			case 987:	if ( icount >0)
				{
				String sSeriesIDs = convertToString(varhash.get(arguments.get(0)));
				// Text containing = is treated as name=value parameters: & separators become |,
				// and a getCollection expression resolves them to series IDs.
				if (sSeriesIDs.indexOf("=") >= 0)
				{
				String sExpression1 = "getCollection(Investing_Series_To_Update_From_Series_Params,true,\"coll=getSelectedSeriesIDs|" + charutil.replaceChar(sSeriesIDs, '&', '|') + "\"," + "\"\",char(0x2C),keys)";
				// The built expression is echoed to standard output before evaluation.
				System.out.println("sExpression1=" + sExpression1);
				sSeriesIDs = convertToString(eval(sExpression1));
				}

				String sExpression = "getSensorValue(seriesLastModified,\"SeriesID=" + sSeriesIDs + "\")";
				// The sensor value is cast to String, then trimmed and parsed by charutil.lval as
				// epoch milliseconds.
				String sTime = (String) eval(sExpression);
				sTime=sTime.trim();
				result = new Date(charutil.lval(sTime));
			}
			    break;	
	

	// True on weekdays. DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so values 2 to 6 (Monday
	// to Friday) give true. With no argument the current moment is tested.
	case 988:	{		
			int i3;
			if ( icount >= 0 )
				{
				Date dt;
				if ( icount == 0 )
					dt = new java.util.Date();
				else
					dt = convertToDate(varhash.get(arguments.get(0)));
				
				GregorianCalendar gc =  new GregorianCalendar();
				gc.setTime( dt );
				i3 = gc.get( Calendar.DAY_OF_WEEK );
				
				if ( i3 > 1 && i3 < 7 )
					result=Boolean.TRUE;
				else
					result=Boolean.FALSE;
	                	}

                	}
			break;

	// Complement of the weekday test: true only for Saturday or Sunday, judged in the default
	// calendar's time zone.
	case 989:	                	{
			int i3;
			
			if ( icount >= 0 )
				{
				Date dt;
				if ( icount == 0 )
					dt = new java.util.Date();
				else
					dt = convertToDate(varhash.get(arguments.get(0)));
				
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime( dt );
				i3 = gc.get( Calendar.DAY_OF_WEEK );
				
				if ( i3 == Calendar.SATURDAY || i3 == Calendar.SUNDAY )
					result=Boolean.TRUE;
				else
					result=Boolean.FALSE;
				}
			}
			break;
                // Returns the field name without quotes unless it starts with __ or #, when the
                // default is returned instead. #Total with default 0 yields 0, while Amount yields
                // Amount.
                case 990:	if ( icount >1)
			    {
                	        		String sFieldname=charutil.removeQuotes (convertToString(varhash.get(arguments.get(0))));
                                    String sDefaultValue = convertToString(varhash.get(arguments.get(1)));
                                    if (sFieldname.startsWith("__") || sFieldname.startsWith("#"))
                                        result = sDefaultValue;
                                    else
                                        result = sFieldname;
                	                	}
			break;
			case 991:	/* Returns the value of the difference between two dates */
			    // Computes date2 minus date1, so the result is positive when the second date is
			    // later.
			    if ( icount > 1)
				{
				Date date1=convertToDate(varhash.get(arguments.get(0)));
				Date date2=convertToDate(varhash.get(arguments.get(1)));
				int iDateUnit = 0;
				if (icount > 2)
					iDateUnit = (int)convertToNumber(varhash.get(arguments.get(2))); //DateUnit||
				
				// Earlier divisions are whole-number divisions on long; only the last is floating.
				// 90061000 ms gives 90061 seconds, 1501.0167 minutes, 25.0167 hours (from 1501 /
				// 60.0) and 1.0417 days (from 25 / 24.0).
				long milliSec = date2.getTime() - date1.getTime();
				switch (iDateUnit) 
					{
					case 0:	/* milliseconds */
						result = new Double(milliSec);
						break;
					case 1:	/* seconds */
						result = new Double(milliSec / 1000);
						break;
					case 2: /* minutes */
						result = new Double(milliSec / 1000 / 60.0);
						break;
					case 3: /* hours */
						result = new Double(milliSec / 1000 / 60 / 60.0);
						break;
					case 4: /* days */
						result = new Double(milliSec / 1000 / 60 / 60 / 24.0);
						break;
					case 5: /* weeks */
						result = new Double(milliSec / 1000 / 60 / 60 / 24 / 7.0);
						break;
					// Any unit code outside 0 to 5 falls back to milliseconds.
					default: /* milliseconds */
						result = new Double(milliSec);
						break;
					}
				}
				break;
                				
			
                				// Passes the two text arguments to ziputil.unzip and returns what
                				// it reports.
                				case 992:	if ( icount >1)
			    {
                    				String s2=convertToString(varhash.get(arguments.get(0)));
                    				String s3=convertToString(varhash.get(arguments.get(1)));
                    				result=ziputil.unzip(s2,s3);
                				}

                  
                    			break;
                    			// Asks objectutil for the type of the named field.
                    			case 993:	if ( icount > 0)
						{
						String sFieldname = convertToString(varhash.get(arguments.get(0)));
						result = objectutil.getFieldType(sFieldname);
						}
					break;
			    // Description of a driver field. An empty key, after quotes are removed, means the
			    // current driver with F's driver as fallback; otherwise the key selects a script
			    // driver.
			    case 994:	{
				  if (icount > 1) {
					  String sKey = convertToString(varhash.get(arguments.get(0)));
					  String sFieldname = convertToString(varhash.get(arguments.get(1)));
					  TAspectDriver db = null;
					  String sName = charutil.removeQuotes(sKey);
					  if (sName.length() == 0) {//Use current driver by default
						db = AspectDriver;
						if (db == null && F != null)
						    db = F.getAspectDriver();
					  }
					  else {//Driver key given
						db = getScriptDriver(sKey);//driver key for script driver
					  }

					  TDriverStructRecord dsr2=db.getDriverStructRecord( sFieldname );

					// An unknown field yields the text Error: followed by the field name instead
					// of null.
					if (dsr2 == null)
					    result="Error: " + sFieldname;
					else
					    result=dsr2.Description;
	}
                    				}
				break;
                				// Splits the text on commas, trims and parses each item with
                				// charutil.dval, and lets charutil.identifySubtotals mark
                				// subtotals against the threshold. If splitting returns null,
                				// result stays null.
                				case 995:	       	
					  		if (icount > 1) {
							String sValues = convertToString(varhash.get(arguments.get(0)));
 							double dblThreshold = convertToNumber(varhash.get(arguments.get(1)));
							//Parse String array
							String[] as=charutil.getSubStringArray(sValues,',',false);
							if (as != null) {
							    double adbl[]=new double[as.length];
							    for (int i2=0; i2 < as.length;i2++)
								adbl[i2]=charutil.dval(as[i2].trim());

						    	result = charutil.identifySubtotals(adbl, dblThreshold);  
							}
                					}
                    				break;
                				// Reciprocal by default: 4 gives 0.25, and 0 gives 0 instead of
                				// infinity. With the second argument false the number is returned
                				// unchanged.
                				case 996:	if ( icount > 0)
                				{
                					double nparam1=convertToNumber(varhash.get(arguments.get(0)));
                					boolean bExponent=true;
							if (icount > 1)
							    bExponent=convertToBoolean(varhash.get(arguments.get(1)));

                					// Without braces, the first else pairs with the zero test and
                					// the second with bExponent, which yields the three outcomes
                					// above.
                					if (bExponent)
								if (nparam1==0.0)
								result =  new Double(0);
							    else
							    result =  new Double(1.0/nparam1);
							    else
							    result =  nparam1;
						}
                                                    		
                                                    		break;
                				case 997:	
                					// Strike-probability table as text. The default probability is
                					// truncated to int before it is passed to
                					// calcStrikeProbabilitiesText.
                					if (icount > 4) {
		                                    double dblStrike = convertToNumber(varhash.get(arguments.get(0)));
 		                                    double dblUnderlyingPrice = convertToNumber(varhash.get(arguments.get(1)));
 		                                    double dblDefaultProbability = convertToNumber(varhash.get(arguments.get(2)));
							int iMaxTrials = (int)convertToNumber(varhash.get(arguments.get(3)));
							boolean bStrike = convertToBoolean(varhash.get(arguments.get(4)));
							boolean bReturnTXTValues = convertToBoolean(varhash.get(arguments.get(5)));
					    	        	 double dblProbability = convertToNumber(varhash.get(arguments.get(6)));
							  result = statistics.calcStrikeProbabilitiesText(dblStrike, dblUnderlyingPrice, (int)dblDefaultProbability, iMaxTrials, bStrike, bReturnTXTValues, dblProbability);
			                        }
                                                    		break;
                				// Probability of reaching the strike between two days-out bounds,
                				// with 10000 trials unless a seventh argument is given.
                				case 998:	if ( icount > 5)
                				{
                					double dblStrike = convertToNumber(varhash.get(arguments.get(0)));
					               	double dblUnderlyingPrice = convertToNumber(varhash.get(arguments.get(1)));
							double dblDefaultProbability = convertToNumber(varhash.get(arguments.get(2)));
							double dblFactor = convertToNumber(varhash.get(arguments.get(3)));
							 int iStartDaysOut = (int)convertToNumber(varhash.get(arguments.get(4)));
                					int iEndDaysOut = (int)convertToNumber(varhash.get(arguments.get(5)));
							int iMaxTrials = (icount > 6 ? (int)convertToNumber(varhash.get(arguments.get(6))) : 10000);
							// A non-positive underlying price short-circuits to 0, autoboxed here
							// as an Integer rather than a Double.
							if (dblUnderlyingPrice <= 0)
								result =0;
							else {
								result = statistics.calcStrikeProbability(dblStrike, dblUnderlyingPrice, dblDefaultProbability, dblFactor, iStartDaysOut, iEndDaysOut, iMaxTrials);
								}
		
                				}

			                    break;
                				// Lists file names in a remote folder through jsch.listfiles and
                				// joins them with semicolons, for example a.txt;b.txt.
                				case 999:	if ( icount > 3)
                				{
                					/*
                					 * Gets list of files in a remote folder
				                  	 */
                					String sHost=convertToString(varhash.get(arguments.get(0)));
                					String sLoginName=convertToString(varhash.get(arguments.get(1) ));
                					String sPassword=convertToString(varhash.get(arguments.get(2)));
                					String sFolderPath=convertToString(varhash.get(arguments.get(3)));
                					String as[] = jsch.listfiles(sHost, sLoginName, sPassword, sFolderPath);
					                StringBuilder sbuf=new StringBuilder();
                					for (int j1 = 0; j1 < as.length; j1++){
                						// The separator is added before each name once the buffer
                						// is non-empty; an empty listing gives an empty string.
                						if (sbuf.length() > 0 )
                							sbuf.append(";");
                						sbuf.append(as[j1]);
                						}
                					
                					result=sbuf.toString();
			                	}
                                    	
                    				break;
                				case 1000:	
                				/*
                				 * Downloads a file from a remote host
                				 */
							if (icount > 3)
							  {
							  String sHost = convertToString(varhash.get(arguments.get(0)));
							  String sLoginName = convertToString(varhash.get(arguments.get(1)));
							  String sPassword = convertToString(varhash.get(arguments.get(2)));
							  String sFolderPath = convertToString(varhash.get(arguments.get(3)));
							  String sFileName = convertToString(varhash.get(arguments.get(4)));
							  String sOutputPath = convertToString(varhash.get(arguments.get(5)));
							  result = jsch.downloadFile(sHost, sLoginName, sPassword, sFolderPath, sFileName, sOutputPath);
							  }
							break;
                // Estimated equity sale price from Position_Monitor for a field of a driver chosen
                // as in the field-description branch: empty key means the current driver,
                // otherwise a script driver.
                case 1002:
		                    if (icount > 0) {
				    String sKey=convertToString( varhash.get(arguments.get(0)));

			            String sFieldName = convertToString(varhash.get(arguments.get(1)));
				    TAspectDriver db = null;
				    String sName = charutil.removeQuotes(sKey);
				    if (sName.length() == 0) {//Use current driver by default
					db = AspectDriver;
					if (db == null && F != null)
					    db = F.getAspectDriver();
					}
				    else {//Driver key given
					db = getScriptDriver(sKey);//driver key for script driver
					}                	                    		    		
			            result =new Double( Position_Monitor.calcEquitySalePrice(db,sFieldName));
                                    }
		    break;					
		
		// Ex-dividend date of a series; the optional get-all flag is passed to DataSeriesUtility
		// as a boxed Boolean.
		case 1003: //getExDividendDate
			if (icount > 0)
				{
				String sSeriesID = convertToString( varhash.get( arguments.get( 0 ) ) );
				boolean bGetAll = false;
				if (icount > 1 )
					bGetAll = convertToBoolean( varhash.get( arguments.get( 1 ) ) );
				
				result=DataSeriesUtility.getExDividendDate( sSeriesID, Boolean.valueOf( bGetAll ) );
				}
			break;
		
		// The split factor divided by the second ratio, minus the factor's complement divided by
		// the first. Factor 0.5 with ratios 2 and 4 gives 0.5/4 - 0.5/2 = -0.125. A zero in either
		// ratio returns 0 instead of dividing.
		case 1004:
			if (	icount > 2)
				{
				double dblSplitFactor= convertToNumber (varhash.get(arguments.get(0))); //SplitFactor||
				double dblRatio1 = convertToNumber (varhash.get(arguments.get(1)));  								
				double dblRatio2 = convertToNumber (varhash.get(arguments.get(2)));
				double d = 1 - dblSplitFactor;
				if (dblRatio2 == 0 || dblRatio1 == 0)
					result = new Double(0);
				else
					result = new Double( dblSplitFactor / dblRatio2 - d / dblRatio1 );

				}
			break;

		// Gain or loss of an option trade. Up to three optional rate windows follow the seven
		// required arguments, with dates defaulting to empty strings and rates to 0.0. Only the
		// first element of the returned array is kept.
		case 1005: /* Returns option trade gain/loss */
		    if (icount > 6)
			{
                			int iDaysOfGain = (int)convertToNumber(varhash.get(arguments.get(0)));
                			double dblMarketPrice = convertToNumber(varhash.get(arguments.get(1)));  //FutureMktPrice||"
	                    	double dblralstrikeprice = convertToNumber(varhash.get(arguments.get(2)));
                			String sCallorPut = convertToString(varhash.get(arguments.get(3))); //Type||"
                			String sAmerOrEur = convertToString(varhash.get(arguments.get(4)));  //AmerOrEur||";
                			double dblANNUALINTEREST_Free = convertToNumber(varhash.get(arguments.get(5)));	 
                			double dblDividend = convertToNumber(varhash.get(arguments.get(6))); //Dividend||"
					String sRatStart = "";
					if (icount > 7)
						sRatStart =convertToString(varhash.get(arguments.get(7))); //ratStartDate||";
					String sRatStop = "";
					if (icount > 8)
						sRatStop=convertToString(varhash.get(arguments.get(8))); //ratStopDate||";
					double dblratstartrate = 0.0;
					if (icount > 9)
                    		dblratstartrate = convertToNumber(varhash.get(arguments.get(9))); //ratStartRate||";
					double dblratstoprate = 0.0;
					if (icount > 10)
                    		dblratstoprate = convertToNumber(varhash.get(arguments.get(10))); //ratStopRate||";
					String sRat2Start = "";
					if (icount > 11)
                    	sRat2Start = convertToString(varhash.get(arguments.get(11))); //rat2StartDate||";
					String sRat2Stop = "";
					if (icount > 12)
                    	sRat2Stop = convertToString(varhash.get(arguments.get(12))); //rat2StopDate||";
					double dblrat2startrate = 0.0;
					if (icount > 13)
                    	dblrat2startrate =convertToNumber(varhash.get(arguments.get(13))); //rat2StartRate||";
					double dblrat2StopRate = 0.0;
					if (icount > 14)
                    	dblrat2StopRate = convertToNumber(varhash.get(arguments.get(14))); //rat2StopRate||";
                    String sRat3Start = "";
					if (icount > 15)
                    	sRat3Start = convertToString(varhash.get(arguments.get(15))); //rat3StartDate||";
                    String sRat3Stop = "";
					if (icount > 16)
                    	sRat3Stop = convertToString(varhash.get(arguments.get(16))); //rat3StopDate||";
                    double dblrat3startrate = 0.0;
					if (icount > 17)
                    	dblrat3startrate = convertToNumber(varhash.get(arguments.get(17))); //rat3StartRate||";
                    double dblrat3stoprate = 0.0;
	    				if (icount > 18)
                    		dblrat3stoprate = convertToNumber(varhash.get(arguments.get(18)));  //rat3StopRate||";
                    	double[] ad = option_calculations.calculateTradeGain(iDaysOfGain, dblMarketPrice, dblralstrikeprice, sCallorPut, sAmerOrEur, dblANNUALINTEREST_Free, dblDividend, dblDividend,1, sRatStart, sRatStop, dblratstartrate, dblratstoprate,dblratstoprate,1,sRat2Start,sRat2Stop,dblrat2startrate,dblrat2StopRate,dblrat2StopRate,1,sRat3Start,sRat3Stop,dblrat3startrate,dblrat3stoprate,dblrat3stoprate,1,false,null);                             
                        result=new Double(ad[0]);
			}
			
			break;
			
					
		// Trade statistics for up to four option legs, memoized per distinct argument text in
		// hashcalculateTradeStats.
		case 1007:	
			if (icount > 9)
			{
				// Once more than 1000 entries accumulate, the whole cache is dropped rather than
				// old entries evicted, bounding memory at the cost of recomputation.
				if ( hashcalculateTradeStats.size() > 1000 )
					hashcalculateTradeStats.clear();		
				// Cache key built from all argument values
				StringBuilder sb = new StringBuilder();
				// Every argument value's toString is appended with no separator, so each argument
				// key must have a value in varhash.
				for ( int i2 = 0; i2 < icount; i2++ )
					sb.append( varhash.get( arguments.get( i2 ) ).toString() );
								
				
				// A hit returns the stored object without converting arguments or recomputing.
				if ( hashcalculateTradeStats.containsKey( sb.toString() ) )
					{
					result=hashcalculateTradeStats.get( sb.toString() );
					}
				else
				{
				// First leg: spot, strike, gain and loss day counts, days to expiry, rate, call or
				// put, American or European, volatility, dividend and slippage.
				double dblSPOT = convertToNumber(varhash.get(arguments.get(0))); //MarketPrice||"
				double dblStrike = convertToNumber(varhash.get(arguments.get(1))); //StrikePrice||";
				int iGainDays = (int)convertToNumber(varhash.get(arguments.get(2))); //DaysInView||";
				int iLossDays = (int)convertToNumber(varhash.get(arguments.get(3))); //FishTerm||";
				int iDaysToExp = (int)convertToNumber(varhash.get(arguments.get(4))); //DaysToExp||";
				double dblInterestRate = convertToNumber(varhash.get(arguments.get(5))); //AnnualInterest||";
				String sCallorPut = convertToString(varhash.get(arguments.get(6))); //CallorPut||";
				String sAmerOrEur = convertToString(varhash.get(arguments.get(7))); //AmerOrEuro||";
				double dblVolatility = convertToNumber(varhash.get(arguments.get(8))); //OptionVolatility||";
				double dblDividend = convertToNumber(varhash.get(arguments.get(9))); //CostOfCarry||";
				double dblSlippagePercentage = convertToNumber(varhash.get(arguments.get(10)));

				// The iteration count defaults to 1 for the first leg and for each later leg.
				int iIterationCount = 1;
				if (icount > 11 )
					iIterationCount = (int)convertToNumber(varhash.get(arguments.get(11))); //"IterationCount";
				
				// Second leg
				String sOper2CallorPut = "";
				String sOper2AmerOrEur = "";
				double dblOper2Volatility = 0.0;
				double dblOper2Dividend = 0.0;
				double dblOper2Slippage = 0.0;
				int iOper2IterationCount=1;

				// Each later leg takes six positions: type, style, volatility, dividend, slippage
				// and iteration count. Leg 2 uses 12 to 17, leg 3 uses 18 to 23 and leg 4 uses 24
				// to 29; defaults are empty strings, 0.0 and 1.
				if (icount > 12)
					sOper2CallorPut = convertToString(varhash.get(arguments.get(12)));
				if (icount > 13)
					sOper2AmerOrEur = convertToString(varhash.get(arguments.get(13)));
				if (icount > 14)
					dblOper2Volatility = convertToNumber(varhash.get(arguments.get(14)));
				if (icount > 15)
					dblOper2Dividend = convertToNumber(varhash.get(arguments.get(15)));
				if (icount > 16)
					dblOper2Slippage = convertToNumber(varhash.get(arguments.get(16)));
				
				if (icount > 17)
					iOper2IterationCount = (int)convertToNumber(varhash.get(arguments.get(17)));
				
  
				// Third leg
				String sOper3CallorPut = "";
				String sOper3AmerOrEur = "";
				double dblOper3Volatility = 0.0;
				double dblOper3Dividend = 0.0;
				double dblOper3Slippage = 0.0;
				int iOper3IterationCount=1;

				if (icount > 18)
					sOper3CallorPut = convertToString(varhash.get(arguments.get(18)));
				if (icount > 19)
					sOper3AmerOrEur = convertToString(varhash.get(arguments.get(19)));
				if (icount > 20)
					dblOper3Volatility = convertToNumber(varhash.get(arguments.get(20)));
				if (icount > 21)
					dblOper3Dividend = convertToNumber(varhash.get(arguments.get(21)));
				if (icount > 22)
					dblOper3Slippage = convertToNumber(varhash.get(arguments.get(22)));
				
				if (icount > 23)
					iOper3IterationCount = (int)convertToNumber(varhash.get(arguments.get(23)));

				// Fourth leg
				String sOper4CallorPut = "";
				String sOper4AmerOrEur = "";
				double dblOper4Volatility = 0.0;
				double dblOper4Dividend = 0.0;
				double dblOper4Slippage = 0.0;
				int iOper4IterationCount=1;

				if (icount > 24)
					sOper4CallorPut = convertToString(varhash.get(arguments.get(24)));
				if (icount > 25)
					sOper4AmerOrEur = convertToString(varhash.get(arguments.get(25)));
				if (icount > 26)
					dblOper4Volatility = convertToNumber(varhash.get(arguments.get(26)));
				if (icount > 27)
					dblOper4Dividend = convertToNumber(varhash.get(arguments.get(27)));
				if (icount > 28)
					dblOper4Slippage = convertToNumber(varhash.get(arguments.get(28)));
				
				if (icount > 29)
					iOper4IterationCount = (int)convertToNumber(varhash.get(arguments.get(29)));

				result = option_calculations.calculateTradeStats(dblSPOT, dblStrike, iGainDays, iLossDays, iDaysToExp, dblInterestRate, sCallorPut, sAmerOrEur, dblVolatility, dblDividend, dblSlippagePercentage, iIterationCount,sOper2CallorPut,sOper2AmerOrEur,dblOper2Volatility,dblOper2Dividend,dblOper2Slippage,iOper2IterationCount,sOper3CallorPut,sOper3AmerOrEur,dblOper3Volatility,dblOper3Dividend, dblOper3Slippage, iOper3IterationCount,sOper4CallorPut,sOper4AmerOrEur,dblOper4Volatility,dblOper4Dividend,dblOper4Slippage,iOper4IterationCount);	    

				// Stored under the same concatenated key, so a later call with identical argument
				// text is served from the cache.
				hashcalculateTradeStats.put(  sb.toString(), result );
				}
			}
			
			break;

                        }   //end case
		// Single exit for every branch except those that return early.
		return result;
	}


/*
 * Evaluates one formula function, chosen by a numeric code from 1008 to 1030, and returns its
 * value as an Object. Every argument is fetched the same way: each element of formulaarray is a
 * key into formulatable, and the value found there is converted by the class's conversion helpers
 * before being handed to option, statistics, date, driver, remote-file or socket routines. Three
 * Hashtable fields cache the string results of the trade-simulation codes between calls, keyed by
 * a checksum of the argument values. A few codes return directly from inside the switch. All the
 * others fall through to one final return, which yields null when a case's argument-count guard
 * fails or the code is not handled.
 */
/**
 * Instances carry the state that must survive from one formula evaluation to the next: the result
 * caches, the driver references used by the protective-put code, and the log window used by the
 * HTTPS code.
 */


    // evaluates the formula functions 1008 to 1030; arguments are looked up in formulatable by the keys in formulaarray
    public Object applyFunctionSub9(Hashtable formulatable, int formulatype, ArrayList formulaarray,  int fieldin, int recordin, StringBuilder CharsOut,TDriverStructRecord instruct){
         
         // Stays null unless a case assigns it. That happens when a case's size guard fails or the
         // formula type has no case, so callers have to handle a null return.
         Object result = null;
         // Each case checks size against its own minimum. Optional trailing arguments take the
         // defaults written in the ternaries whenever size does not reach their index.
         int size = formulaarray.size();
                          
         // Codes 1014 and 1015, the malformed-host path of 1008 and the error path of 1018 return
         // from inside the switch. All other paths leave through the single return at the end.
         switch(formulatype){
             case 1008: //### HTTPS POST request
                 if (size > 0) {
                     // The host is upper-cased before it is validated, used for the socket
                     // connection, and sent in the Host header. The same upper-cased text
                     // therefore goes to all three.
                     String host = convertToString(formulatable.get(formulaarray.get(0))).toUpperCase();
                     // Surrounding quotes are removed from the page path and the argument string,
                     // so formula string literals can be passed as they are written.
                     String page = charutil.removeQuotes(convertToString(formulatable.get(formulaarray.get(1))));
                     String arguments = charutil.removeQuotes(convertToString(formulatable.get(formulaarray.get(2))));
                     String xapikey = "";
                     // The fourth argument is optional. Without it, an X-Api-Key header with an
                     // empty value is still sent.
                     if (size > 3)   xapikey = convertToString(formulatable.get(formulaarray.get(3)));
                     boolean tokenized=true;
                     // tokenized is set to true just above, so this encoding block runs on every
                     // request.
                     if (tokenized) {
                           // url-encode the arguments, keeping dots and escaping '=' inside values
                           arguments = charutil.tokenizeForPost(arguments,true);
                           // Encoded dots are turned back into literal '.' characters after
                           // tokenizing. For example, "%2E" in "v=1%2E5" becomes "v=1.5", so
                           // decimal values and dotted names reach the server unescaped.
                           arguments = charutil.replaceAllSubstrings(arguments,"%2E",".");
                           // The encoded string is split into name=value pieces on '&' so that
                           // each pair can be rebuilt on its own below.
                           String[] argsarr = charutil.getSubStringArray(arguments, '&', false);
                           String fulltoken = "";
                           for (int i=0;i<argsarr.length;i++){
                               // Only the first '=' separates the name from the value. A piece
                               // with no '=' at all is dropped from the rebuilt string.
                               int spl = argsarr[i].indexOf('=');
                               if (spl>=0){
                                   String token = argsarr[i].substring(0,spl);
                                   String value = "";
                                   // A trailing '=' gives an empty value. For example, "k=" is
                                   // rebuilt as "k=" and the pair is kept.
                                   if (argsarr[i].length() > spl + 1)   value = argsarr[i].substring(spl + 1);
                                   // Any further '=' inside the value is escaped. If this loop
                                   // receives "a=b=c&flag", it produces "a=b%3Dc": the second '='
                                   // becomes %3D, and "flag" is dropped because it has no '='.
                                   value = charutil.replaceAllSubstrings(value,"=","%3D");
                                   // A '&' is added only between kept pairs, so the rebuilt string
                                   // never starts with a separator even when early pieces were
                                   // dropped.
                                   if (fulltoken.length()>0) fulltoken =fulltoken+ "&";
                                   fulltoken=fulltoken+token+"="+value;
                               }
                           }
                           arguments=fulltoken;
                     }
                    try {
                        // This sets a JVM-wide system property, so the protocol choice also
                        // affects every other HTTPS connection made through the default mechanisms
                        // in the process.
                        System.setProperty("https.protocols", "TLSv1.2");
                        
                        // A null from dosutil.makeURL(host) is treated as a bad host. The method
                        // then returns the "MalformedURLException: " text plus the host right
                        // away, before any network activity.
                        if (dosutil.makeURL(host)!=null) {
                            System.out.println("Host: " + host);
                            System.out.println("Page: " + page);
                            System.out.println("Arg: " + arguments);

                            SSLContext sc = SSLContext.getInstance("TLSv1.2");
                            // Passing null key and trust managers to init makes the context use
                            // the JVM's default managers and trust store.
                            sc.init(null, null, new SecureRandom());
                            // Replaces the process-wide default socket factory for
                            // HttpsURLConnection as a side effect. This request does not need it,
                            // because it builds its own socket below.
                            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                            // A plain TCP socket is opened to port 443 first and TLS is then
                            // layered over it. With autoClose set to true, closing the SSL socket
                            // also closes the underlying one.
                            SSLSocket sslsocket = (SSLSocket) sc.getSocketFactory().createSocket(new Socket(host, 443), host, 443, true);
                            // check that the server certificate matches the host
                            SSLParameters sslparams = sslsocket.getSSLParameters();
                            // Setting the HTTPS algorithm makes the TLS handshake reject a
                            // certificate whose name does not match the host. This has to be in
                            // place before the socket's first I/O, because the handshake starts
                            // then.
                            sslparams.setEndpointIdentificationAlgorithm("HTTPS");
                            sslsocket.setSSLParameters(sslparams);
                            // All later request setup, sending and response parsing happen through
                            // this wrapper around the prepared TLS socket.
                            TScriptSocket datasocket = new TScriptSocket(sslsocket);
                            datasocket.setTimeout(60000);
                            // The rebuilt, encoded argument string becomes the request payload.
                            // The form-urlencoded Content-Type set below describes it.
                            datasocket.setRequestArguments(arguments);
                            datasocket.setRequestMethod(1);
                            datasocket.setRequestHeaderValue("Host", host);
                            datasocket.setRequestHttpVersion("HTTP/1.1");
                            datasocket.setRequestURI(page);
                            datasocket.setRequestHeaderValue("user-agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");
                            datasocket.setRequestHeaderValue("accept", "application/json");
                            datasocket.setRequestHeaderValue("Authentication", "YOUR_AUTHENTICATION_KEY");
                            datasocket.setRequestHeaderValue("X-Api-Key", xapikey);
                            datasocket.setRequestHeaderValue("Content-Type", "application/x-www-form-urlencoded");
                            // Because gzip is requested here, the response may arrive compressed,
                            // which is why the content-encoding header is checked after the
                            // response is read.
                            datasocket.setRequestHeaderValue("accept-encoding", "gzip");
                            datasocket.setRequestHeaderValue("CONNECTION", "keep-alive");
                            datasocket.setRequestHeaderValue("ACCEPT-LANGUAGE", "en-us");
                            // sendRequest must come before getResponse, and getResponse must come
                            // before any response code, header or content is read. The accessors
                            // below depend on what these two calls fill in.
                            datasocket.sendRequest();
                            datasocket.getResponse();
                            int responseCode = datasocket.getResponseCode();

                            System.out.println("response code: " + responseCode);
                            // Codes 0, 200 and 300 to 399 pass silently. Any other code, such as
                            // 404, is logged at level 4 along with host, page and arguments, and
                            // its body is printed. Execution then continues, so the body of a
                            // failed request is still returned as the result.
                            if (responseCode != 0 && responseCode != 200 && !(responseCode >= 300 && responseCode <= 399)) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Received http response code " + responseCode + " for host:" + host + " page:" + page + " args:" + arguments);
                                System.out.println("Response: " + datasocket.getResponseContent());
                            }
        
                            // the response may be gzip-compressed
                            String contentencoding = datasocket.getResponseHeaderValue("content-encoding");
                            // When the server says the body is gzip, the raw bytes are
                            // decompressed into a string. Otherwise the content is returned as the
                            // socket already decoded it.
                            if (contentencoding.equalsIgnoreCase("gzip")) {
                                result = ziputil.gunzipString(datasocket.getResponseContentBytes());
                            } else {
                                result = datasocket.getResponseContent();
                            }
                            // The socket is released only after its content has been copied into
                            // result.
                            datasocket.dispose();
                        }
                        else return "MalformedURLException: " + host;
                    } catch( Exception ee) {
                        // Any failure is printed and swallowed here. The method then returns
                        // whatever result held at that point, which is null if no response content
                        // was read.
                        System.out.println(ee);
                    }
                 }
                 break;

             // Results for identical argument values come from the cache, so the option
             // calculation runs once for each distinct set of arguments.
             case 1009: //### calculateTradeStats2, results cached by argument checksum
                 if (size > 9) {
                      // Caps memory by dropping every cached entry at once when the table passes
                      // 300000 entries. The entries are not evicted one by one.
                      if (hashcalculateTradeStats2.size() > 300000) hashcalculateTradeStats2.clear();
                      String hashstr="";
                      // Every argument value supplied, including the optional ones, goes into the
                      // key. Two calls differing only in a trailing optional argument are
                      // therefore cached separately.
                      for (int i=0;i<size;i++){
                          hashstr=hashstr+formulatable.get(formulaarray.get(i)).toString();
                      }
                      String hash = charutil.crc(hashstr.toString());
                      // On a hit the stored string is returned as is, without converting any
                      // arguments.
                      if (hashcalculateTradeStats2.containsKey(hash.toString())){
                          result = hashcalculateTradeStats2.get(hash.toString());
                      }
                      else{    
                        // The first ten positions are required: capital, trade capital, days,
                        // steps, shares, start price, symbol, positions, volatility and premium.
                        // Positions 10 onward are read below with their own size checks or
                        // defaults.
                        double Capital=convertToNumber(formulatable.get(formulaarray.get(0)));
                        double TradeCapital=convertToNumber(formulatable.get(formulaarray.get(1)));
                        int NumberOfInvestmentDays = (int) convertToNumber(formulatable.get(formulaarray.get(2))) ;
                        int NumberOfSteps = (int) convertToNumber(formulatable.get(formulaarray.get(3))) ;
                        int UnderlyingShares = (int) convertToNumber(formulatable.get(formulaarray.get(4))) ;
                        double UnderlyingStartPrice = convertToNumber(formulatable.get(formulaarray.get(5))) ;
                        String OptionSymbol = convertToString(formulatable.get(formulaarray.get(6))) ; 
                        String Positions = convertToString(formulatable.get(formulaarray.get(7))) ; 
                        double Volatility = convertToNumber(formulatable.get(formulaarray.get(8))) ;
                        double Premium = convertToNumber(formulatable.get(formulaarray.get(9))) ;
                        double OptionFees = convertToNumber(formulatable.get(formulaarray.get(10))) ;                      
                        // Contracts defaults to 1 rather than 0 when it is not supplied. Every
                        // other optional argument defaults to 0, an empty string or false.
                        int Contracts = size > 11 ? (int) convertToNumber(formulatable.get(formulaarray.get(11))) : 1;
                        String StartDate = size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "";
                        String EndDate = size > 13 ? convertToString(formulatable.get(formulaarray.get(13))) : "";
                        double ProfitLimit = size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0;
                        double LossLimit = size > 15 ? convertToNumber(formulatable.get(formulaarray.get(15))) : 0;
                        double LossAllocationLimit = size > 16 ? convertToNumber(formulatable.get(formulaarray.get(16))) : 0;                          
                        int ExpirationDate = size > 17 ? (int) convertToNumber(formulatable.get(formulaarray.get(17))) : 0;
                        String OptionSymbol2 = size > 18 ? convertToString(formulatable.get(formulaarray.get(18))) : "";
                        String Positions2 = size > 19 ? convertToString(formulatable.get(formulaarray.get(19))) : "";
                        double Volatility2 = size > 20 ? convertToNumber(formulatable.get(formulaarray.get(20))) : 0;
                        double Premium2 = size > 21 ? convertToNumber(formulatable.get(formulaarray.get(21))) : 0;
                        double OptionFees2 = size > 22 ? convertToNumber(formulatable.get(formulaarray.get(22))) : 0;                         
                        int ExpirationDate2 = size > 23 ? (int) convertToNumber(formulatable.get(formulaarray.get(23))) : 0;
                        String OptionSymbol3 = size > 24 ? convertToString(formulatable.get(formulaarray.get(24))) : "";
                        String Positions3 = size > 25 ? convertToString(formulatable.get(formulaarray.get(25))) : "";
                        double Volatility3 = size > 26 ? convertToNumber(formulatable.get(formulaarray.get(26))) : 0;
                        double Premium3 = size > 27 ? convertToNumber(formulatable.get(formulaarray.get(27))) : 0;
                        double OptionFees3 = size > 28 ? convertToNumber(formulatable.get(formulaarray.get(28))) : 0;                          
                        int ExpirationDate3 = size > 29 ? (int) convertToNumber(formulatable.get(formulaarray.get(29))) : 0;
                        String OptionSymbol4 = size > 30 ? convertToString(formulatable.get(formulaarray.get(30))) : "";
                        boolean CashRequired = size > 31 ? convertToBoolean(formulatable.get(formulaarray.get(31))) : false;
                        double ContractsAllocation = size > 32 ? convertToNumber(formulatable.get(formulaarray.get(32))) : 0;                        
                        // special case that forces CashRequired on
                        if (Volatility == 31.5 && NumberOfInvestmentDays == 4 && Positions.toUpperCase().startsWith("P")) {
                            CashRequired = true;
                        }
                        // A non-positive TradeCapital yields the bare string "Error", and the
                        // message labels the value as Stdev. Because this branch never calls put,
                        // the same arguments are re-evaluated on every call.
                        if (TradeCapital <= 0.0) {
                            result = "Error";
                            System.out.println("Error: Stdev=" + TradeCapital + " in calculateTradeStats2");
                        }
                        else {
                            // This is the same calculateTradeStats3 call that code 1021 makes.
                            // Here there is no try block, so an exception from the calculation
                            // propagates to the caller instead of becoming an error string.
                            double[] result2 = investing.options.option_calculations.calculateTradeStats3(
                                Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,
                                UnderlyingShares, UnderlyingStartPrice, OptionSymbol,Positions,  
                                Volatility, Premium, OptionFees, Contracts, StartDate, EndDate, ProfitLimit, LossLimit, LossAllocationLimit,
                                ExpirationDate, OptionSymbol2, Positions2, Volatility2, Premium2, OptionFees2,
                                ExpirationDate2, OptionSymbol3, Positions3, Volatility3, Premium3, OptionFees3,
                                ExpirationDate3, OptionSymbol4, CashRequired, ContractsAllocation
                                );
                            // The output starts with every element of the returned array,
                            // comma-separated and formatted with the pattern "0.0000". If result2
                            // is null, nothing is written here and the string begins with the
                            // comma appended next.
                            StringBuilder percentstr = new StringBuilder();
                            if (result2!=null){
                                for (int p=0;p<result2.length;p++){
                                    if (p>0) percentstr.append(","); 
                                    percentstr.append(charutil.formatNumber(result2[p],"0.0000"));
                                }
                            }
                            // Five numeric echo fields follow, each formatted with the pattern
                            // "0.00". For example, a three-element result2 produces 3 + 5 + 4 = 12
                            // comma-separated fields once the four pipe groups below are added.
                            percentstr.append(","+charutil.formatNumber(Capital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(TradeCapital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfInvestmentDays,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfSteps,"0.00"));
                            percentstr.append(","+charutil.formatNumber(UnderlyingShares,"0.00"));
                            // Each group joins its values with '|' so that it counts as a single
                            // comma field. Doubles are appended in Java's default form, so a
                            // volatility of 31.5 appears as "31.5" rather than formatted.
                            percentstr.append(","+OptionSymbol+"|"+Positions+"|"+Volatility+"|"+Premium+"|"+OptionFees+"|"+Contracts);
                            percentstr.append(","+StartDate+"|"+EndDate+"|"+ProfitLimit+"|"+LossLimit+"|"+LossAllocationLimit+"|"+ExpirationDate);
                            percentstr.append(","+OptionSymbol2+"|"+Positions2+"|"+Volatility2+"|"+Premium2+"|"+OptionFees2+"|"+ExpirationDate2);
                            percentstr.append(","+OptionSymbol3+"|"+Positions3+"|"+Volatility3+"|"+Premium3+"|"+OptionFees3+"|"+ExpirationDate3);
                            result=percentstr.toString();
                            // Only this successful path stores into the cache, under the checksum
                            // computed from the arguments.
                            hashcalculateTradeStats2.put(hash.toString(),result);
                        }
                      } //hash not found
                 } //valid args
                 break;

             // Returns -1.0 both when no name is given and when getScriptDriver finds no driver.
             // The name is upper-cased before the lookup.
             case 1010: //### physical record size of a script driver
                 if (size > 0) {
                    TAspectDriver sd = getScriptDriver(convertToString(formulatable.get(formulaarray.get(0))).toUpperCase());
                    if (sd != null) {
                        result = new Double(sd.getPhysicalRecordSize());
                    }
                    else {
                        result = new Double(-1.0);
                    }
                 }
                 else {
                    result = new Double(-1.0);
                 }
                 break;

             // Needs five arguments: host, user, password, remote directory and file name. The
             // Boolean from jsch.deleteFile is rewrapped. With fewer arguments the result stays
             // null.
             case 1011: //### delete a remote file
                 if (size > 4) {
                    String host = convertToString(formulatable.get(formulaarray.get(0)));
                    String user = convertToString(formulatable.get(formulaarray.get(1)));
                    String password = convertToString(formulatable.get(formulaarray.get(2)));
                    String remotedir = convertToString(formulatable.get(formulaarray.get(3)));
                    String filename = convertToString(formulatable.get(formulaarray.get(4)));
                    result = new Boolean(jsch.deleteFile(host, user, password, remotedir, filename).booleanValue());
                 }
                 break;
                         
             // Both arguments are converted to Dates, and the count from
             // DataSeriesUtility.countTradingDays is returned boxed as a Double.
             case 1012: //### GetDaysBetween  
              
                 if (size > 1) {
                    Date start = convertToDate(formulatable.get(formulaarray.get(0)));
                    Date end = convertToDate(formulatable.get(formulaarray.get(1)));
                    result = new Double(DataSeriesUtility.countTradingDays(start,end));
                 }          
                 break;  
                      
             // The share count comes from the first argument. The column passed to
             // getProtectivePut is the caller's fieldin, not an argument.
             case 1013: //### GetProtectivePut
                 if (size > 0) {
                    double shares = convertToNumber(formulatable.get(formulaarray.get(0)));       
                    TAspectDriver md = AspectDriver;
                    // Falls back to the driver that F supplies only when no driver was set on this
                    // evaluator.
                    if (md == null && F!=null){
                       md = F.getAspectDriver();
                    }
                    if (md != null) {
                        result = investing.options.option_calculations.getProtectivePut(md,fieldin,shares);
                    }
                    else {
                        // With no driver available, the result is the string "-1" rather than a
                        // number, so callers may get either type from this code.
                        result = "-1";
                    }
                 }
                 break;              

             case 1014: //### dateutil.InDaylightSavings
                 if (size > 0) {
                    Date dt = convertToDate(formulatable.get(formulaarray.get(0)));
                    // Returns straight away with the boxed value from dateutil.InDaylightSavings,
                    // skipping the shared result variable.
                    return(dateutil.InDaylightSavings(dt));
                 }
                 break;  
                 
             case 1015: //### dateutil.getGMTOffset
                     if (size > 0) {
                        Date dt = convertToDate(formulatable.get(formulaarray.get(0)));
                        // Returns straight away, wrapping the offset from dateutil.getGMTOffset in
                        // a Double.
                        return(new Double(dateutil.getGMTOffset(dt)));
                     }
                     break;       
                    
             case 1016: //### STANDARDIZESPREAD
 
                 // Arguments come as four legs of nine, each leg being string, string, string,
                 // number, number, int, number, number, number. Leg k starts at index 9*(k-1), so
                 // leg 3 occupies indices 18 to 26, and all 36 positions are read.
                 if (size>0)  result=option_spread.standardizeSpread(
                            convertToString(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))),
                            convertToNumber(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(5))),
                            convertToNumber(formulatable.get(formulaarray.get(6))), 
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(9))),
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToNumber(formulatable.get(formulaarray.get(12))),
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(14))), 
                            convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))),
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(18))), 
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToNumber(formulatable.get(formulaarray.get(21))),
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(23))),
                            convertToNumber(formulatable.get(formulaarray.get(24))), 
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(27))), 
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToNumber(formulatable.get(formulaarray.get(30))),
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(32))),
                            convertToNumber(formulatable.get(formulaarray.get(33))), 
                            convertToNumber(formulatable.get(formulaarray.get(34))),
                            convertToNumber(formulatable.get(formulaarray.get(35)))
                             ) ;
                 break;
                                                       
             case 1017: //### DESCRIBESPREAD
                 if (size>0){ 
                    // Uses the same 36-argument, four-leg layout as code 1016 and returns the
                    // description produced from it.
                    result=option_spread.getSpreadDescription(
                            convertToString(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))),
                            convertToNumber(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(5))),
                            convertToNumber(formulatable.get(formulaarray.get(6))), 
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(9))),
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToNumber(formulatable.get(formulaarray.get(12))),
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(14))), 
                            convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))),
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(18))), 
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToNumber(formulatable.get(formulaarray.get(21))),
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(23))),
                            convertToNumber(formulatable.get(formulaarray.get(24))), 
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(27))), 
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToNumber(formulatable.get(formulaarray.get(30))),
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(32))),
                            convertToNumber(formulatable.get(formulaarray.get(33))), 
                            convertToNumber(formulatable.get(formulaarray.get(34))),
                            convertToNumber(formulatable.get(formulaarray.get(35)))
                             );    
                }
                break;
                
             case 1018: //### LINEARREGRESSION
                 if (size>0) {
                    // The first argument holds either the data values themselves or the name of a
                    // stored array.
                    String jsonvarlist = convertToString(formulatable.get(formulaarray.get(0)));
                    double[] xv=null;
                    // a comma separated list of values, or else the name of a stored array
                    if (jsonvarlist.indexOf(',')>=0 || jsonvarlist.length()<=0) {
                        String[] ticks = charutil.getSubStringArray(jsonvarlist,',',true);
                        // A parse that yields no pieces leaves xv null, which produces the "Error"
                        // return below.
                        if (ticks!=null && ticks.length>0){
                            xv = new double[ticks.length];
                            for (int i=0;i<ticks.length;i++){
                                xv[i] = charutil.dval(ticks[i]);
                            }
                        }
                        else
                            xv=null;
                    }         
                    else{
                         // The stored array must hold Double elements, because each element is
                         // cast to Double. Any other element type throws a ClassCastException.
                         if (getHashArray(jsonvarlist, false) != null){
                             ArrayList a = getHashArray(jsonvarlist, false);
                             xv = new double[a.size()];
                             for (int i=0;i<a.size();i++)
                                 xv[i] = ((Double)a.get(i)).doubleValue();
                         }
                         else
                             xv=null;
                    }
                    // Returns "Error" directly when neither a list nor a stored array could be
                    // found.
                    if (xv==null) return "Error";
                    else{
                        // The optional second and third arguments select the index range and
                        // default to the whole series. For example, "1,2,3" with no range gives xv
                        // = {1,2,3}, start 0 and end 2.
                        result = statistics.linearRegression(xv,size > 1 ? (int) convertToNumber(formulatable.get(formulaarray.get(1))) : 0,size > 2 ? (int) convertToNumber(formulatable.get(formulaarray.get(2))) : xv.length-1);
                    }
                 }
                 break;
                        
             // Cached like code 1009, but the argument layout is different. There is no OptionFees
             // or LossAllocationLimit, so every optional position shifts down.
             case 1019: //### SimulateTrade, results cached by argument checksum
                 if (size > 9) {
                      // Uses the same wholesale clear above 300000 entries as the other caches.
                      if (hashSimulateTrade.size() > 300000) hashSimulateTrade.clear();
                      String hashstr="";
                      for (int i=0;i<size;i++){
                          hashstr=hashstr+formulatable.get(formulaarray.get(i)).toString();
                      }                      
                      String hash = charutil.crc(hashstr.toString());
                      if (hashSimulateTrade.containsKey(hash.toString())){
                          result = hashSimulateTrade.get(hash.toString());
                      }
                      else{    
                        double Capital=convertToNumber(formulatable.get(formulaarray.get(0)));
                        double TradeCapital=convertToNumber(formulatable.get(formulaarray.get(1)));
                        int NumberOfInvestmentDays = (int) convertToNumber(formulatable.get(formulaarray.get(2))) ;
                        int NumberOfSteps = (int) convertToNumber(formulatable.get(formulaarray.get(3))) ;
                        int UnderlyingShares = (int) convertToNumber(formulatable.get(formulaarray.get(4))) ;
                        double UnderlyingStartPrice = convertToNumber(formulatable.get(formulaarray.get(5))) ;
                        String OptionSymbol = convertToString(formulatable.get(formulaarray.get(6))) ; 
                        String Positions = convertToString(formulatable.get(formulaarray.get(7))) ; 
                        double Volatility = convertToNumber(formulatable.get(formulaarray.get(8))) ;
                        double Premium = convertToNumber(formulatable.get(formulaarray.get(9))) ;
                        // Contracts sits at position 10 here, not 11 as in code 1009, because this
                        // code has no fee argument.
                        int Contracts = size > 10 ? (int) convertToNumber(formulatable.get(formulaarray.get(10))) : 1;
                        String StartDate = size > 11 ? convertToString(formulatable.get(formulaarray.get(11))) : "";
                        String EndDate = size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "";
                        double ProfitLimit = size > 13 ? convertToNumber(formulatable.get(formulaarray.get(13))) : 0;
                        double LossLimit = size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0;
                        int ExpirationDate = size > 15 ? (int) convertToNumber(formulatable.get(formulaarray.get(15))) : 0;
                        String OptionSymbol2 = size > 16 ? convertToString(formulatable.get(formulaarray.get(16))) : "";
                        String Positions2 = size > 17 ? convertToString(formulatable.get(formulaarray.get(17))) : "";
                        double Volatility2 = size > 18 ? convertToNumber(formulatable.get(formulaarray.get(18))) : 0;
                        double Premium2 = size > 19 ? convertToNumber(formulatable.get(formulaarray.get(19))) : 0;
                        int ExpirationDate2 = size > 20 ? (int) convertToNumber(formulatable.get(formulaarray.get(20))) : 0;
                        String OptionSymbol3 = size > 21 ? convertToString(formulatable.get(formulaarray.get(21))) : "";
                        String Positions3 = size > 22 ? convertToString(formulatable.get(formulaarray.get(22))) : "";
                        double Volatility3 = size > 23 ? convertToNumber(formulatable.get(formulaarray.get(23))) : 0;
                        double Premium3 = size > 24 ? convertToNumber(formulatable.get(formulaarray.get(24))) : 0;
                        int ExpirationDate3 = size > 25 ? (int) convertToNumber(formulatable.get(formulaarray.get(25))) : 0;
                        String OptionSymbol4 = size > 26 ? convertToString(formulatable.get(formulaarray.get(26))) : "";
                        boolean ATMIV = size > 27 ? convertToBoolean(formulatable.get(formulaarray.get(27))) : false;
                        double ATMIV_INCREASE = size > 28 ? convertToNumber(formulatable.get(formulaarray.get(28))) : 0;
                        // The dividend arguments default to "Absolute", 1 and 5 rather than to
                        // zeros, so omitting them still simulates a dividend.
                        String DivDiscrete = size > 29 ? convertToString(formulatable.get(formulaarray.get(29))) : "Absolute";
                        double DividendAmt = size > 30 ? convertToNumber(formulatable.get(formulaarray.get(30))) : 1;
                        int DivPerYear = size > 31 ? (int) convertToNumber(formulatable.get(formulaarray.get(31))) : 5;
                        boolean DividendAmtisPercentage = size > 32 ? convertToBoolean(formulatable.get(formulaarray.get(32))) : false;
                        // This path has no TradeCapital check and no try block, so bad inputs
                        // reach simulateTrade, and any exception it throws propagates to the
                        // caller.
                        double[] result2 = investing.options.option_calculations.simulateTrade(
                            Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,
                            UnderlyingShares,UnderlyingStartPrice,OptionSymbol,Positions,
                            Volatility,Premium,Contracts,StartDate,EndDate,ProfitLimit,LossLimit,ExpirationDate,
                            OptionSymbol2,Positions2,Volatility2,Premium2,ExpirationDate2,
                            OptionSymbol3,Positions3,Volatility3,Premium3,ExpirationDate3,
                            OptionSymbol4,ATMIV,ATMIV_INCREASE,DivDiscrete,
                             DividendAmt,DivPerYear,DividendAmtisPercentage
                                );
                            StringBuilder percentstr = new StringBuilder();
                            if (result2!=null){
                                for (int p=0;p<result2.length;p++){
                                    if (p>0) percentstr.append(","); 
                                    percentstr.append(charutil.formatNumber(result2[p],"0.0000"));
                                }
                            }
                            percentstr.append(","+charutil.formatNumber(Capital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(TradeCapital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfInvestmentDays,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfSteps,"0.00"));
                            percentstr.append(","+charutil.formatNumber(UnderlyingShares,"0.00"));
                            // Only the first option group and the date and limit group are echoed.
                            // A three-element result2 therefore gives 3 + 5 + 2 = 10 comma fields.
                            percentstr.append(","+OptionSymbol+"|"+Positions+"|"+Volatility+"|"+Premium+"|"+Contracts);
                            percentstr.append(","+StartDate+"|"+EndDate+"|"+ProfitLimit+"|"+LossLimit+"|"+ExpirationDate);
                            result=percentstr.toString();
                            // Every completed simulation is cached, including one where result2
                            // was null and the string starts with a comma.
                            hashSimulateTrade.put(hash.toString(),result);
                      } //hash not found
                 } //valid args
                 break;
                 
             case 1020: //### statistics.getWalkEndpoint
                 // Needs four arguments, taken in the order of getWalkEndpoint's parameters, and
                 // the step count is truncated to an int.
                 if (size > 3) { 
                    double Var = convertToNumber(formulatable.get(formulaarray.get(0)));
                    double Vol = convertToNumber(formulatable.get(formulaarray.get(1)));
                    int NumSteps = (int)convertToNumber(formulatable.get(formulaarray.get(2)));
                    double DividendYield = convertToNumber(formulatable.get(formulaarray.get(3)));
                    result = statistics.getWalkEndpoint(Var,Vol,NumSteps,DividendYield) ;
                 }
                 break;
                 
             // Uses the same layout and output format as code 1009, without the forced
             // CashRequired rule, and catches failures instead of letting them propagate.
             case 1021: //### calculateTradeStats3, results cached by argument checksum
                       if (size > 9) {
                      if (hashcalculateTradeStats3.size() > 300000) hashcalculateTradeStats3.clear();
                      String hashstr="";
                      for (int i=0;i<size;i++){
                          hashstr=hashstr+formulatable.get(formulaarray.get(i)).toString();
                      }
                      String hash = charutil.crc(hashstr.toString());
                      if (hashcalculateTradeStats3.containsKey(hash.toString())){
                          result = hashcalculateTradeStats3.get(hash.toString());
                      }
                      else{    
                        double Capital=convertToNumber(formulatable.get(formulaarray.get(0)));
                        double TradeCapital=convertToNumber(formulatable.get(formulaarray.get(1)));
                        int NumberOfInvestmentDays = (int) convertToNumber(formulatable.get(formulaarray.get(2))) ;
                        int NumberOfSteps = (int) convertToNumber(formulatable.get(formulaarray.get(3))) ;
                        int UnderlyingShares = (int) convertToNumber(formulatable.get(formulaarray.get(4))) ;
                        double UnderlyingStartPrice = convertToNumber(formulatable.get(formulaarray.get(5))) ;
                        String OptionSymbol = convertToString(formulatable.get(formulaarray.get(6))) ; 
                        String Positions = convertToString(formulatable.get(formulaarray.get(7))) ; 
                        double Volatility = convertToNumber(formulatable.get(formulaarray.get(8))) ;
                        double Premium = convertToNumber(formulatable.get(formulaarray.get(9))) ;
                        double OptionFees = convertToNumber(formulatable.get(formulaarray.get(10))) ;                      
                        int Contracts = size > 11 ? (int) convertToNumber(formulatable.get(formulaarray.get(11))) : 1;
                        String StartDate = size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "";
                        String EndDate = size > 13 ? convertToString(formulatable.get(formulaarray.get(13))) : "";
                        double ProfitLimit = size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0;
                        double LossLimit = size > 15 ? convertToNumber(formulatable.get(formulaarray.get(15))) : 0;
                        double LossAllocationLimit = size > 16 ? convertToNumber(formulatable.get(formulaarray.get(16))) : 0;                          
                        int ExpirationDate = size > 17 ? (int) convertToNumber(formulatable.get(formulaarray.get(17))) : 0;
                        String OptionSymbol2 = size > 18 ? convertToString(formulatable.get(formulaarray.get(18))) : "";
                        String Positions2 = size > 19 ? convertToString(formulatable.get(formulaarray.get(19))) : "";
                        double Volatility2 = size > 20 ? convertToNumber(formulatable.get(formulaarray.get(20))) : 0;
                        double Premium2 = size > 21 ? convertToNumber(formulatable.get(formulaarray.get(21))) : 0;
                        double OptionFees2 = size > 22 ? convertToNumber(formulatable.get(formulaarray.get(22))) : 0;                         
                        int ExpirationDate2 = size > 23 ? (int) convertToNumber(formulatable.get(formulaarray.get(23))) : 0;
                        String OptionSymbol3 = size > 24 ? convertToString(formulatable.get(formulaarray.get(24))) : "";
                        String Positions3 = size > 25 ? convertToString(formulatable.get(formulaarray.get(25))) : "";
                        double Volatility3 = size > 26 ? convertToNumber(formulatable.get(formulaarray.get(26))) : 0;
                        double Premium3 = size > 27 ? convertToNumber(formulatable.get(formulaarray.get(27))) : 0;
                        double OptionFees3 = size > 28 ? convertToNumber(formulatable.get(formulaarray.get(28))) : 0;                          
                        int ExpirationDate3 = size > 29 ? (int) convertToNumber(formulatable.get(formulaarray.get(29))) : 0;
                        String OptionSymbol4 = size > 30 ? convertToString(formulatable.get(formulaarray.get(30))) : "";
                        boolean CashRequired = size > 31 ? convertToBoolean(formulatable.get(formulaarray.get(31))) : false;
                        double ContractsAllocation = size > 32 ? convertToNumber(formulatable.get(formulaarray.get(32))) : 0;                        
                        // A non-positive TradeCapital skips the calculation. For example, 0 gives
                        // "Error.  Stdev=0.0", and that string is not cached.
                        if (TradeCapital > 0.0) {
                            // An exception from the calculation is printed with its key inputs and
                            // turned into the same error string, and the cache is left unchanged.
                            try {
                                double[] result2 = investing.options.option_calculations.calculateTradeStats3(
                                    Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,
                                    UnderlyingShares, UnderlyingStartPrice, OptionSymbol,Positions,  
                                    Volatility, Premium, OptionFees, Contracts, StartDate, EndDate, ProfitLimit, LossLimit, LossAllocationLimit,
                                    ExpirationDate, OptionSymbol2, Positions2, Volatility2, Premium2, OptionFees2,
                                    ExpirationDate2, OptionSymbol3, Positions3, Volatility3, Premium3, OptionFees3,
                                    ExpirationDate3, OptionSymbol4, CashRequired, ContractsAllocation
                                    );
                                StringBuilder percentstr = new StringBuilder();
                                if (result2!=null){
                                    for (int p=0;p<result2.length;p++){
                                        if (p>0) percentstr.append(","); 
                                        percentstr.append(charutil.formatNumber(result2[p],"0.0000"));
                                    }
                                }
                                percentstr.append(","+charutil.formatNumber(Capital,"0.00"));
                                percentstr.append(","+charutil.formatNumber(TradeCapital,"0.00"));
                                percentstr.append(","+charutil.formatNumber(NumberOfInvestmentDays,"0.00"));
                                percentstr.append(","+charutil.formatNumber(NumberOfSteps,"0.00"));
                                percentstr.append(","+charutil.formatNumber(UnderlyingShares,"0.00"));
                                percentstr.append(","+OptionSymbol+"|"+Positions+"|"+Volatility+"|"+Premium+"|"+OptionFees+"|"+Contracts);
                                percentstr.append(","+StartDate+"|"+EndDate+"|"+ProfitLimit+"|"+LossLimit+"|"+LossAllocationLimit+"|"+ExpirationDate);
                                percentstr.append(","+OptionSymbol2+"|"+Positions2+"|"+Volatility2+"|"+Premium2+"|"+OptionFees2+"|"+ExpirationDate2);
                                percentstr.append(","+OptionSymbol3+"|"+Positions3+"|"+Volatility3+"|"+Premium3+"|"+OptionFees3+"|"+ExpirationDate3);
                                result=percentstr.toString();
                                // Only successful results are stored, so failing argument sets are
                                // recomputed on every call.
                                hashcalculateTradeStats3.put(hash.toString(),result);
                            } catch(Exception e){
                                System.out.println("Error calculateTradeStats3 stdev=" + TradeCapital + "\tDays: " + NumberOfInvestmentDays
                                        + "\ttrials: " + NumberOfSteps + "\tUnderlyingShares: " + UnderlyingShares + "\tUnderlyingStartPrice: "
                                        + UnderlyingStartPrice);
                                result="Error.  Stdev="+TradeCapital;
                                System.out.println(e.toString());
                            }
                        }
                        else {
                            result="Error.  Stdev="+TradeCapital;
                        }
                      } //hash not found
                 } //valid args              
                 break;                  
                        
             case 1022: //### calculateNetPremium
                 // Four legs of four values (string, number, number, int), with leg k starting at
                 // index 4*(k-1). With size 8, legs 1 and 2 come from the arguments and legs 3 and
                 // 4 default to "", 0, 0 and 0.
                 if (size>4)  result = option_calculations.calculateNetPremium(
                           convertToString(formulatable.get(formulaarray.get(0))),
                           convertToNumber(formulatable.get(formulaarray.get(1))),                    
                           convertToNumber(formulatable.get(formulaarray.get(2))),
                           (int) convertToNumber(formulatable.get(formulaarray.get(3))),
                           size > 4 ? convertToString(formulatable.get(formulaarray.get(4))) : "",
                           size > 5 ? convertToNumber(formulatable.get(formulaarray.get(5))) : 0,
                           size > 6 ? convertToNumber(formulatable.get(formulaarray.get(6))) : 0,
                           size > 7 ? (int) convertToNumber(formulatable.get(formulaarray.get(7))) : 0,
                           size > 8 ? convertToString(formulatable.get(formulaarray.get(8))) : "",
                           size > 9 ? convertToNumber(formulatable.get(formulaarray.get(9))) : 0,
                           size > 10 ? convertToNumber(formulatable.get(formulaarray.get(10))) : 0,
                           size > 11 ? (int) convertToNumber(formulatable.get(formulaarray.get(11))) : 0,
                           size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "",
                           size > 13 ? convertToNumber(formulatable.get(formulaarray.get(13))) : 0,
                           size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0,
                           size > 15 ? (int) convertToNumber(formulatable.get(formulaarray.get(15))) : 0
                         );
                 break;
                 
             // Uses the same 36-argument, four-leg layout as codes 1016 and 1017.
             case 1023: //### cashRequired
                 if (size>0)  {
                    result = option_spread.cashRequired(
                            convertToString(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))),
                            convertToNumber(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(5))),
                            convertToNumber(formulatable.get(formulaarray.get(6))), 
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(9))),
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToNumber(formulatable.get(formulaarray.get(12))),
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(14))), 
                            convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))),
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(18))), 
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToNumber(formulatable.get(formulaarray.get(21))),
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(23))),
                            convertToNumber(formulatable.get(formulaarray.get(24))), 
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(27))), 
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToNumber(formulatable.get(formulaarray.get(30))),
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(32))),
                            convertToNumber(formulatable.get(formulaarray.get(33))), 
                            convertToNumber(formulatable.get(formulaarray.get(34))),
                            convertToNumber(formulatable.get(formulaarray.get(35)))
                             ) ;
                 }
                 break;
                                  
             case 1024: //### moves a date by a number of weekdays, skipping weekends
                 if (size > 0) {
                    Date dt = convertToDate(formulatable.get(formulaarray.get(0)));
                    dt.getTime();
                    // The second argument is a signed count. Positive values move forward,
                    // negative values move backward, and 0 returns the same instant.
                    int days = (int) convertToNumber(formulatable.get(formulaarray.get(1)));
                    
                    // The calendar uses the JVM's default time zone, so the time of day carries
                    // through unchanged and only the date moves.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(dt);
                    // Each iteration moves exactly one weekday. For example, Friday +1 lands on
                    // Saturday, is pushed 2 more days, and ends on Monday. Saturday +1 lands on
                    // Sunday, is pushed 1 more day, and also ends on Monday.
                    for (int ii = 0; ii < Math.abs(days); ii++) {
                        if (days > 0) {
                            cal.add(GregorianCalendar.DATE, 1);
                            switch (cal.get(GregorianCalendar.DAY_OF_WEEK)) {
                                case GregorianCalendar.SATURDAY:
                                    cal.add(GregorianCalendar.DATE, 2);
                                    break;
                                case GregorianCalendar.SUNDAY:
                                    cal.add(GregorianCalendar.DATE, 1);
                                    break;
                                default:
                                    ;
                            }
                            
                        } else {
                            // Backward steps mirror the forward ones. Monday -1 lands on Sunday,
                            // which is pushed back 2 days to Friday, and Sunday -1 lands on
                            // Saturday, which is pushed back 1 day to Friday.
                            cal.add(GregorianCalendar.DATE, -1);
                            switch (cal.get(GregorianCalendar.DAY_OF_WEEK)) {
                                case GregorianCalendar.SATURDAY:
                                    cal.add(GregorianCalendar.DATE, -1);
                                    break;
                                case GregorianCalendar.SUNDAY:
                                    cal.add(GregorianCalendar.DATE, -2);
                                    break;
                                default:
                                    ;
                            }
                        }
                    }
                    // A new Date is returned from the calendar, so the converted input Date is not
                    // modified.
                    result = cal.getTime();
                }
                break;
                
             case 1025: //### breakeven
                 // A leading number is followed by four legs in the nine-value layout of code
                 // 1016, each shifted up by one. Leg k therefore starts at 1+9*(k-1), and leg 4
                 // ends at index 36, which makes 37 arguments in all.
                 if (size>0)  result = option_spread.breakeven(
                            convertToNumber(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))), 
                            convertToString(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            convertToNumber(formulatable.get(formulaarray.get(5))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(6))),
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))), 
                            convertToNumber(formulatable.get(formulaarray.get(9))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToString(formulatable.get(formulaarray.get(12))), 
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            convertToNumber(formulatable.get(formulaarray.get(14))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))), 
                            convertToNumber(formulatable.get(formulaarray.get(18))), 
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToString(formulatable.get(formulaarray.get(21))), 
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            convertToNumber(formulatable.get(formulaarray.get(23))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(24))),
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                            convertToNumber(formulatable.get(formulaarray.get(27))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToString(formulatable.get(formulaarray.get(30))), 
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            convertToNumber(formulatable.get(formulaarray.get(32))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(33))),
                            convertToNumber(formulatable.get(formulaarray.get(34))), 
                            convertToNumber(formulatable.get(formulaarray.get(35))),
                            convertToNumber(formulatable.get(formulaarray.get(36)))
                             ) ;
                 break;

             case 1026: //### TAsset.calculateBondDuration
                 // Three arguments: an int, then two numbers, passed in order to
                 // TAsset.calculateBondDuration.
                 if (size>2)  result = TAsset.calculateBondDuration((int) convertToNumber(formulatable.get(formulaarray.get(0))),
                                                                   convertToNumber(formulatable.get(formulaarray.get(1))),
                                                                   convertToNumber(formulatable.get(formulaarray.get(2))));
                 break;

             case 1027: //### calculateOptionPrice1
                 // Seven arguments are required, in this order: spot, type, expiration, rate,
                 // volatility, strike and the American value. An eighth, NumberOfSteps, is read
                 // when present, and otherwise takes Expiration as its value.
                 if (size > 6)  {
                    double Spot=convertToNumber(formulatable.get(formulaarray.get(0)));
                    String Type=convertToString(formulatable.get(formulaarray.get(1)));
                    int Expiration = (int) convertToNumber(formulatable.get(formulaarray.get(2)));
                    double Rate=convertToNumber(formulatable.get(formulaarray.get(3)));
                    double Vol=convertToNumber(formulatable.get(formulaarray.get(4)));
                    double Strike=convertToNumber(formulatable.get(formulaarray.get(5)));
                    double AmericanVal = convertToNumber(formulatable.get(formulaarray.get(6)));
                    
                    int NumberOfSteps = size>7?(int) convertToNumber(formulatable.get(formulaarray.get(7))):Expiration;
                    result = option_calculations.calculateOptionPrice1( Spot,Type,Expiration,Rate,Vol,Strike,AmericanVal);
                }
                break;
                
             case 1028: //### ProbabilityOfOccurrence
                 // Six arguments are passed in order to ProbabilityOfOccurrence. The iteration
                 // count is truncated to an int, and CurrentDate is read as a plain number.
                 if (size > 5)  {  
                     double Days = convertToNumber(formulatable.get(formulaarray.get(0)));
                     double Recovery = convertToNumber(formulatable.get(formulaarray.get(1)));
                     double Probability = convertToNumber(formulatable.get(formulaarray.get(2)));
                     int Iterations = (int) convertToNumber(formulatable.get(formulaarray.get(3)));
                     double Current = convertToNumber(formulatable.get(formulaarray.get(4)));
                     double CurrentDate = convertToNumber(formulatable.get(formulaarray.get(5)));
                     result = option_calculations.ProbabilityOfOccurrence(Days,Recovery,Probability,Iterations,Current,CurrentDate) ;
                 }
                 break;

             case 1029: //### weighted gain over (probability, gain) argument pairs
                 // The arguments are the wager and an outcome count, followed by (probability,
                 // gain) pairs.
                 if (size > 2)  {  
                     double Wager = convertToNumber(formulatable.get(formulaarray.get(0)));
                     int NumberOfOutcomes = (int) convertToNumber(formulatable.get(formulaarray.get(1)));
                     // Only complete pairs are used. For example, size 7 gives (7-2)/2 = 2 pairs,
                     // and the leftover value at index 6 is ignored.
                     int NumberOfOutcomeArgs = (int)Math.floor((size-2)/2);
                     double[] Probability = new double[NumberOfOutcomeArgs];
                     // The arrays are sized from the pairs actually supplied, not from
                     // NumberOfOutcomes, which is passed to calcWeightedGain separately.
                     double[] Gain = new double[NumberOfOutcomeArgs];

                     System.out.println("Wager: " + Wager + " Days: " + NumberOfOutcomes);
                     for (int i=2;i<2+NumberOfOutcomeArgs;i++){
                         // Pair i-2 starts at index 2+(i-2)*2. With i = 2 the pair is at indices 2
                         // and 3, and with i = 3 it is at indices 4 and 5.
                         int stride = 2 + (i-2)*2;
                         Probability[i-2] = convertToNumber(formulatable.get(formulaarray.get(stride)));
                         Gain[i-2] = convertToNumber(formulatable.get(formulaarray.get(stride+1)));
                         System.out.println("Probability["+(i-2)+"]=" + Probability[i-2]); 
                         System.out.println("Gain["+(i-2)+"]="+Gain[i-2]);
                     }
                     System.out.println("");                     
                     result = statistics.calcWeightedGain(Wager, NumberOfOutcomes, Probability, Gain);
                    }
                break;
            
            case 1030: //### open, last write, last read and idle times of notification sockets
                 if (size > 0) {
                     // When the notification server has no socket table, the result is the text
                     // "Not connected", whatever names were asked for.
                     if (TNotificationServer.hashDirectSocket == null) 
                        result = "Not connected";
                     else {
                         String socketnames = convertToString(formulatable.get(formulaarray.get(0)));  // contains socket names delimitted with commas
                         // The argument is a comma-separated list of socket names, and each name
                         // gets one "name=opened,lastWrite,lastRead,idle" entry.
                         String[] socketnamearray = charutil.getSubStringArray(socketnames,',',true);
                         String data = "";
                         for (int i=0;i<socketnamearray.length;i++){
                             // Entries are joined with '|'. For example, "a,b" where only a is
                             // open gives "a=...|b=0,0,0,0".
                             if (i>0) data=data+"|";
                             if (TNotificationServer.hashDirectSocket.containsKey(socketnamearray[i])){
                                TScriptSocket socket = (TScriptSocket) TNotificationServer.hashDirectSocket.get(socketnamearray[i]);
                                // Idle time is the current Date.getTime() minus the socket's
                                // tmLastRead, computed at the moment of this call.
                                long idle = new Date().getTime() - socket.tmLastRead;
                                data = data + socketnamearray[i] + "=" +Long.toString(socket.tmOpened)+
                                        ","+Long.toString(socket.tmLastWrite)+
                                        ","+Long.toString(socket.tmLastRead)+
                                        ","+Long.toString(idle);
                             }
                             else
                                 data = data + socketnamearray[i] + "=" +"0,0,0,0";
                         }
                         result = data;
                     }
                 }
                break;

            case 1031: //### loads a package's resources into the running program (script Aspect_Core_reloadPackage)
                 if (size > 0)
                     result = MainWin.reloadPackage(convertToString(formulatable.get(formulaarray.get(0))));
                break;
                
                         
            // Unhandled codes leave result null.
            default:
                break;
         }
         // The result may be a String, Double, Boolean, Date or whatever the helper returned, and
         // it is null when no case assigned it.
         return result;
    }


/*
 * Evaluates a textual formula by repeatedly finding the highest-precedence operator, applying it
 * to the operand text on either side, and splicing the result back into the formula. Each
 * intermediate value is stored in the caller's variable table under a generated "$TempVarN" name,
 * and that name replaces the operator and operands in the text, so the expression shrinks until no
 * operator is left. evaluateExpression drives the loop. getFirstOperator locates the operator,
 * get_variables cuts out the operands, applyOperator computes the value by operand type, and
 * replaceExpression with createHashtableEntry writes it back.
 */
//##########################################################################
//##########################################################################

    
    //######################################################################
    //######################################################################
    private TFtpClient getFtpClient(String sName) {
	    // The name is upper-cased before lookup, so a match is found only for clients stored under
	    // upper-case keys.
	    if (hashFtpClient == null) return null;    	
	    if (hashFtpClient.containsKey(sName.toUpperCase())) {
	    	return ((TFtpClient)hashFtpClient.get(sName.toUpperCase()));
	    }	    
	    return null;
    }
    
    //######################################################################
    //######################################################################
    // strStruct = hashtable of variables to use in formula
    // strResult = result of formula
    // strFormula = formula to evaluate
    // return 1 if success, 0 on error
    public int evaluateExpression(
		    	Hashtable strStruct,
		    	StringBuilder strResult,
		    	StringBuilder strFormula,
		    	int lDrvrCnfg,
		    	int lAsptNode,
		    	StringBuilder strDebug,
		    	TDriverStructRecord drvrCnfg) {

	    StringBuilder strNewExpr = new StringBuilder();
	    StringBuilder strLeft = new StringBuilder();
	    StringBuilder strRight = new StringBuilder();
	    int[] lLocation = new int[2];
	    int I = 0;
	    int bExitLoop = 0;
	    Object oValue1 = null;
	    Object oValue2 = null;
	    Object oResult = null;
	    char Op;

	    // Work on a copy so strFormula keeps the original text for the error message if an
	    // operator fails.
	    StringBuilder strExpr = new StringBuilder(strFormula.toString());

		while (containsOperators(strExpr) && (bExitLoop == 0)) {
			// With level "+-" and expression "x-3*4", this returns 1, the position of '-'.
			int nPos = getFirstOperator(arOperators[I], strExpr);
			if (nPos >= 0) {
				Op = strExpr.charAt(nPos);
				// Fills strLeft and strRight with the operand text and sets lLocation to the first
				// and last character of the span "left operator right", which is the part that
				// will be replaced.
				get_variables(strLeft, strRight, nPos, lLocation, strExpr);
				// Empty operands are considered to be 0
				if (strLeft.length() == 0) strLeft.append('0');

				if (Debug) MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
						getIndentstr() + "    Applying operator to: " + strLeft + " and " + strRight + " in expression: " + strExpr);
				
				// An empty left operand has already become "0", so a leading '-' or '~' is
				// evaluated as 0 minus or 0 NOT the right side.
				oValue1 = getVariableValue(strStruct,strLeft,true,lDrvrCnfg,lAsptNode,strDebug);
				oValue2 = getVariableValue(strStruct,strRight,true,lDrvrCnfg,lAsptNode,strDebug);
				
				// Op is the raw character found in the expression, which is the value
				// applyOperator switches on.
				oResult = applyOperator(oValue1, oValue2, Op);
				
				if (Debug) {
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
							getIndentstr() + "      " + strLeft + " = " + convertToString(oValue1));
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
							getIndentstr() + "      " + strRight + " = " + convertToString(oValue2));
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
							getIndentstr() + "    returns " + convertToString(oResult));
				}

				// Aborting here returns 0 without touching strResult, but the temporary variables
				// created so far stay in strStruct.
				if (oResult == null) {
					// Invalid operation in expression
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4,
						 "Error while applying operator in expression: "+strFormula);
					return 0; // Exit loop imediately if an error occurred
				}

				strNewExpr.setLength(0);
				// The result goes into strStruct under a new name, and that name replaces the
				// span. With strStruct holding three entries, "a+b*c" becomes "a+$TempVar3".
				replaceExpression(strNewExpr,strExpr,createHashtableEntry(strStruct,oResult),lLocation[0],lLocation[1]);
				strExpr.setLength(0);
				strExpr.append(strNewExpr);
			} else if (I < (strOperators.length-1)) {
				I++;
			} else {
				// Every level has been tried without a match. This ends the loop even if
				// containsOperators still reports a character that no level string contains.
				bExitLoop = 1;
			}
		}

		// Ok, now we've done all the processing, either we have one more
		// variable or the expression is in strExpr
		if (strStruct.get(strExpr.toString()) == null) {
			// Reached when the remaining text is not already a table key, such as a plain literal
			// or a formula with no operators. A non-null value is wrapped in a temporary variable
			// so the caller always gets back a key; otherwise the text is returned as it stands.
			oValue1 = getVariableValue(strStruct,strExpr,true,lDrvrCnfg,lAsptNode,strDebug);
			if (Debug) MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
					getIndentstr() + "    " + strExpr + " = "
	                + convertToString(oValue1));
			if (oValue1 != null) {
				String sHashIndex = createHashtableEntry(strStruct,oValue1);
		    	strExpr.setLength(0);
		    	strExpr.append(sHashIndex);
			} 
		}
				
		// strResult receives a variable name or leftover text, not the value itself. The caller
		// looks the value up in strStruct.
		strResult.setLength(0);
		strResult.append(strExpr);
		return 1;		
    }
    
    //######################################################################
    //######################################################################
    public boolean containsOperators(StringBuilder strExpr) {
	    char mychar;
	    boolean bFound = false;
	    int I;
	    boolean bInQuote = false;
	    
	    int lLength = strExpr.length();
    	// Stops at the first operator character found outside double quotes; quoted text such as
    	// "\"a+b\"" reports false.
    	for (I = 0; !bFound && I < lLength; I++) {
	        mychar = strExpr.charAt(I);
	        // Each double quote toggles quote mode, so operators inside a quoted literal are
	        // ignored until the closing quote.
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        } else if (!bInQuote) {
	            // if this is an operator, than strExpr contains an operator
	            if ((mychar < 0x20) || (mychar == '~') || (mychar == '&') || (mychar == '|')
	                    || (mychar == '+') || (mychar == '-') || (mychar == '*') || (mychar == '/')
	                    || (mychar == '<') || (mychar == '>') || (mychar == '=')) {
	                bFound = true;
	            }
	            // Codes 0 to 15 are already covered by the test above. applyOperator uses control
	            // codes such as 0 to 7, 14 and 15 as comparison and logical operators, which is
	            // why control characters count as operators here.
	            if (mychar >= 0 && mychar <= 15) {
	                bFound = true;
	            }
	        }
	    }

	    return bFound;
    }
    
    //######################################################################
    //######################################################################
    private static int getFirstOperator(String strOperator, StringBuilder strExpr) {
	    int I;
	    // A '\0' second character marks a one-character level such as "~", so only pOperator1 is
	    // searched.
	    char[] pOperator1 = {'\0'};
	    char[] pOperator2 = {'\0'};
	    int  nOperator1 = -1;
	    int  nOperator2 = -1;
	    boolean bInQuote = false;

	    pOperator1[0] = strOperator.charAt(0);
	    if (strOperator.length() > 1) pOperator2[0] = strOperator.charAt(1);
	    
	    int lLength = strExpr.length();
    	// Records the first unquoted position of each level character independently.
    	for (I = 0; I < lLength; I++) {
	        char mychar = strExpr.charAt(I);
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        } else if (!bInQuote) {
	            if ((nOperator1 < 0) && (mychar == pOperator1[0])) {
	                nOperator1 = I;
	            }
	            if (!(nOperator2 >= 0 || pOperator2[0] == '\0')) {
	                if (mychar == pOperator2[0]) nOperator2 = I;
	            }
	            // Stops as soon as each character that needs finding has been found once; later
	            // occurrences cannot be earlier.
	            if (nOperator1 >= 0 && (pOperator2[0] == '\0' || nOperator2 >= 0))	break;
	        }
    	}

	    // If the first character never appears, the second one's position, or -1, is used.
	    if (nOperator1 < 0) nOperator1 = nOperator2;

	    if ((nOperator2 >= 0) && (nOperator2 < nOperator1)) nOperator1 = nOperator2;

	    // nOperator1 now contains the location of first operation for this level
	    return nOperator1;    	
    }
    
    /** Apply an operation to 2 operands and return the result. */
    //######################################################################
    //######################################################################
    public Object applyOperator(Object oOperand1, Object oOperand2, char Operator) {
	    int nRet1;
	    int nRet2;
	    double dLong1 = 0.0;
	    double dLong2 = 0;
	    Object oReturnValue = null;

	    // make sure the operands are of compatiable types
	    nRet1 = getVariableType(oOperand1);
	    nRet2 = getVariableType(oOperand2);
	    // Types differ, so one operand is coerced toward the other. A number and a string become
	    // two numbers if the string parses, otherwise two strings. A Date pulls its partner to a
	    // number. Boolean and unknown first operands are left as they are.
	    if (nRet1 != nRet2) {
	        // try converting the string to a number
	        // if not, try to convert the other type to a string
	        switch (nRet1) {
	            // "5" with 2.0 becomes 5.0; "abc" fails the parse and the number is turned into a
	            // string instead.
	            case 0:                               // Variable 1 is a double
	                if (nRet2 == 2) {               // Variable 2 is a string
	                    try {
							double dLong = Double.parseDouble((String)oOperand2);
	                        oOperand2 = new Double(dLong); // convert string to double
	                    } catch (Exception e) {
	                        oOperand1 = convertToString(oOperand1);
	                    }
	                }
	                break;
	            // Whatever the second operand is, it becomes a Double through convertToNumber, so
	            // Date arithmetic below can apply.
	            case 1:
	                oOperand2 = new Double(convertToNumber(oOperand2));
	                nRet2 = 0;
	                break;
	            // A string first operand turns a Date or Boolean partner into text. An unknown
	            // partner of type -1 is left unchanged.
	            case 2:
	                if (nRet2 == 0)  {
	                    try {
							double dLong = Double.parseDouble((String)oOperand1);
	                        oOperand1 = new Double(dLong); // convert string to double
	                    } catch (Exception e) {
	                        // nRet1 is set to 0 here, but both types are recomputed after the
	                        // switch, so only the converted objects matter.
	                        nRet1 = 0;
	                        oOperand2 = convertToString(oOperand2);
	                        nRet2 = 2;
	                    }
	                } else if (nRet2 == 1) {
	                    oOperand2 = convertToString(oOperand2);
	                    nRet2 = 2;
	                } else if (nRet2 == 3) {
	                    oOperand2 = convertToString(oOperand2);
	                    nRet2 = 2;
	                }
	                break;
	            // No coercion for a Boolean; a mixed pair then falls through to the text join at
	            // the end.
	            case 3:  // Boolean
	                break;
	        }
	        // my string conversions could have caused nRet2 to be wrong
	        nRet1 = getVariableType(oOperand1);
	        // Conversions may have changed either operand's class, so both type codes are taken
	        // from the objects again.
	        nRet2 = getVariableType(oOperand2);
	    }

	    // Comparisons give a Boolean and arithmetic gives a Double. Division follows double rules,
	    // so dividing by 0 yields an infinity or NaN rather than an error.
	    if (nRet1 == 0 && nRet2 == 0) {  // compare 2 numbers
	        dLong1 = ((Double)oOperand1).doubleValue();
	        dLong2 = ((Double)oOperand2).doubleValue();
	        switch (Operator) {
	            case 1: //  >=
	                if (dLong1 >= dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 0: //  <=
	                if (dLong1 <= dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 3: //  <>
	                if (dLong1 != dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 2: //  =
	                if (dLong1 == dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 5: //  >
	                if (dLong1 > dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 4: //  <
	                if (dLong1 < dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            // Both operands are truncated to int first: 7.9 & 3 gives 3.0.
	            case '&': // &
	                oReturnValue = new Double((int)dLong1 & (int)dLong2);
	                break;
	            case '|': // |
	                oReturnValue = new Double((int)dLong1 | (int)dLong2);
	                break;
	            case '+': // +
	                oReturnValue = new Double(dLong1 + dLong2);
	                break;
	            case '-': // -
	                oReturnValue = new Double(dLong1 - dLong2);
	                break;
	            case '*': // *
	                oReturnValue = new Double(dLong1 * dLong2);
	                break;
	            case '/': // /
	                oReturnValue = new Double(dLong1 / dLong2);
	                break;
	            // Only the right operand is used; the left is normally the "0" substituted for an
	            // empty operand. ~5 gives -6.0.
	            case '~': // bitwise NOT of the second operand
	                oReturnValue = new Double(~ (long)dLong2);
	                break;
	        }
	        // An operator with no numeric meaning, such as AND on two numbers, leaves the value
	        // null and drops through to the text join.
	        if (oReturnValue != null) return oReturnValue;
	    }
	    
	    // if 2 string parameters passed, do a string comparision
	    if (nRet1 == 2 && nRet2 == 2)   {
		    // Comparisons use the sign returned by charutil.strcmpi. '+' concatenates, and '-',
		    // '*' and '/' return the two strings joined by that symbol.
		    String s1 = (String)oOperand1;
		    String s2 = (String)oOperand2;
	        switch (Operator) {
	            case 1: //  >=
	                if (charutil.strcmpi(s1,s2) >= 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 0: //  <=
	                if (charutil.strcmpi(s1,s2) <= 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 3: //  <>
	                if (charutil.strcmpi(s1,s2) != 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 2: //  =
	                if (charutil.strcmpi(s1,s2) == 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 5: //  >
	                if (charutil.strcmpi(s1,s2) > 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 4: //  <
	                if (charutil.strcmpi(s1,s2) < 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case '+': // +
	                oReturnValue = new String(s1 + s2);
	                break;
	            case '-': // -
	                oReturnValue = new String(s1 + "-" + s2);
	                break;
	            case '*': // *
	                oReturnValue = new String(s1 + "*" + s2);
	                break;
	            case '/': // /
	                oReturnValue = new String(s1 + "/" + s2);
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // if the 1st parameter is a Date and the 2nd parameter is a number, do some math
	    if (nRet1 == 1 && nRet2 == 0)   {
	        // Date plus or minus a number works on the millisecond value from getTime and returns
	        // a Double, not a Date.
	        long ldDate = ((Date)oOperand1).getTime();
	        long ldDate2 = ((Double)oOperand2).longValue();
	        switch (Operator) {
	            case '+':
	                oReturnValue = new Double(ldDate + ldDate2);
	                break;
	            case '-':
	                oReturnValue = new Double(ldDate - ldDate2);
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // if 2 Date parameters are passed, do a Date comparison
	    if (nRet1 == 1 && nRet2 == 1)   {
	        // Dates compare by millisecond value; '-' gives the difference in milliseconds as a
	        // Double.
	        long ldDate = ((Date)oOperand1).getTime();
	        long ldDate2 = ((Date)oOperand2).getTime();
	        switch (Operator) {
	            case 1: //  >=
	                if (ldDate >= ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 0: //  <=
	                if (ldDate <= ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 3: //  <>
	                if (ldDate != ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 2: //  =
	                if (ldDate == ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 5: //  >
	                if (ldDate > ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 4: //  <
	                if (ldDate < ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case '-': // -
	                oReturnValue = new Double(ldDate - ldDate2);
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // if 2 Boolean parameters are passed, do a Boolean comparison
	    if (nRet1 == 3 && nRet2 == 3) {
		    // Only comparison and the logical codes are defined; arithmetic on two Booleans falls
		    // through to the text join.
		    boolean b1 = (Boolean)oOperand1;
		    boolean b2 = (Boolean)oOperand2;
	        switch (Operator) {
	            case 2: // =
	                oReturnValue = new Boolean(b1 == b2);
	                break;
	            case 3: // <>
	                oReturnValue = new Boolean(b1 != b2);
	                break;
	            case 6: // AND
	                oReturnValue = new Boolean(b1 && b2);
	                break;
	            case 7: // OR
	                oReturnValue = new Boolean(b1 || b2);
	                break;
	            case 14: // XOR
	                // True when exactly one operand is true: true XOR false gives true, true XOR
	                // true gives false.
	                if ((b1 && !b2) || (!b1 && b2)) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 15: // NOR
	                if (!b1 && !b2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // Variable types are mixed, so convert both to string and join them with the operator
	    String ss;
	    // Reached when no typed rule produced a value. The operator is rendered as text, and '~'
	    // maps to an empty string.
	    String strOperator = "";
	    switch (Operator) {
	        case 1: //  >=
	            strOperator = ">=";
	            break;
	        case 0: //  <=
	            strOperator = "<=";
	            break;
	        case 3: //  <>
	            strOperator = "<>";
	            break;
	        case 2: //  =
	            strOperator = "=";
	            break;
	        case 5: //  >
	            strOperator = ">";
	            break;
	        case 4: //  <
	            strOperator = "<";
	            break;
	        case 6: // AND
	            strOperator = "and";
	            break;
	        case 7: // OR
	            strOperator = "or";
	            break;
	        case 14: // XOR
	            strOperator = "xor";
	            break;
	        case 15: // NOR
	            strOperator = "nor";
	            break;
	        case '+': //  +
	            strOperator = "+";
	            break;
	        case '-': //  -
	            strOperator = "-";
	            break;
	        case '*': //  *
	            strOperator = "*";
	            break;
	        case '/': //  /
	            strOperator = "/";
	            break;
	        case '~':
	            // undefined operation
	    }

	    String s1 = convertToString(oOperand1);
	    String s2 = convertToString(oOperand2);

	    // A type of -1 (unknown class or null) is left out of the result, so only the other side
	    // and the operator remain.
	    if (nRet1 == (-1)) { // operator
	        ss = strOperator + s2;
	    } else if (nRet2 == (-1)) { // operator
	        // This branch appends the raw operator character, not strOperator, so a control-code
	        // operator keeps its control character.
	        ss = s1 + Operator;
	    } else {
	        ss = s1 + strOperator + s2;
	    }
	    return ss;
    }
    
    private static void get_variables(
    		StringBuilder strLeft,
    		StringBuilder strRight,
    		int nOperator,
    		int[] lLocation,
    		StringBuilder strExpr) 	
    {
	    // Only these four characters and control codes end an operand, so comparison characters
	    // become part of the operand text.
	    String strOperand = "+-/*";
	    char mychar;
	    int I;

	    // Both ends start on the operator itself, so an empty operand leaves that end of the span
	    // at the operator.
	    lLocation[0] = nOperator;
	    lLocation[1] = nOperator;
	    strLeft.setLength(0);

	    boolean bDone = false;
	    boolean bInQuote = false;
    	// Scans leftward from just before the operator, collecting characters in reverse until a
    	// stop character is met.
    	for(I = nOperator-1; !bDone && I >= 0; I--) {
	        mychar = strExpr.charAt(I);
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        }
	        // Control characters other than 0x08, 0x0A and 0x0D always stop, even inside quotes,
	        // and the quote characters themselves are kept in the operand. In "x-3*4" with the
	        // operator at 3, the scan takes '3' and stops at '-', so lLocation[0] is 2.
	        if ((mychar < 0x20 && mychar != 0x08 && mychar != 0x0A && mychar != 0x0D) || (!bInQuote && strOperand.indexOf(mychar) >= 0)) {
	            bDone = true;
	        } else {
	            strLeft.append(mychar);
	            lLocation[0] = I;
	        }
	    }

	    // at this point, strLeft contains the 1st parameter (reverse order
	    // of the original expression), so we fix it, then store it back in strLeft
	    strLeft.reverse();

	    strRight.setLength(0);

	    bDone = false;
	    bInQuote = false;
	    int lLength = strExpr.length();
    	// The same rules run rightward, so for "x-3*4" strRight is "4" and lLocation[1] is 4.
    	for (I = nOperator + 1; !bDone && I < lLength; I++) {
	        mychar = strExpr.charAt(I);
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        }
	        if ((mychar < 0x20 && mychar != 0x08 && mychar != 0x0A && mychar != 0x0D) || (!bInQuote && strOperand.indexOf(mychar) >= 0)) {
	            bDone = true;
	        } else {
	            strRight.append(mychar);
	            lLocation[1] = I;
	        }
	    }
    }
    
    //######################################################################
    //######################################################################
    public static int getVariableType(Object oVariable) {
	    // The codes drive applyOperator's branches; null and any other class give -1.
	    if (oVariable instanceof Double) return 0;
	    if (oVariable instanceof Date) return 1;
	    if (oVariable instanceof String) return 2;
	    if (oVariable instanceof Boolean) return 3;
	    return -1;
    }
    
    //######################################################################
    //######################################################################
    public static void replaceExpression(StringBuilder strNewExpr, StringBuilder strExpr, String strReplacement, int lFirstChar, int lLastChar) {
        // Keeps text before lFirstChar and after lLastChar. With "a+b*c", 2 and 4, the result is
        // "a+" followed by the replacement. The suffix start works out to lLastChar + 1.
        StringBuilder sbBuffer = new StringBuilder(strExpr.substring(0, lFirstChar));
        sbBuffer.append(strReplacement);
        int lLength = strExpr.length()-lLastChar-1; 
        sbBuffer.append(strExpr.substring(strExpr.length()-lLength));

     	strNewExpr.setLength(0);
     	strNewExpr.append(sbBuffer);
    }

    //######################################################################
    //######################################################################
    public String createHashtableEntry(Hashtable hashFormula, Object oVariable) {
    	// The name comes from the table's current size, so each new entry grows the size and gives
    	// the next call a different suffix.
    	String strIndex = "$TempVar" + new Integer(hashFormula.size()).toString();
    	hashFormula.put(strIndex,oVariable);
    	// Calls toString on the value, so a null value here throws when Debug is on.
    	if (Debug) System.out.println("createHashtableEntry " + strIndex + " Value=" + oVariable.toString());
    	return strIndex;
    }


/*
 * Resolves the variable names found in formula text into values, and converts those values between
 * the evaluator's number, string, date and boolean forms. getVariableValue tries a fixed order of
 * sources: temporary variables, numeric and boolean literals, constants, quoted text (which may
 * name a task or a field), driver fields for a record number, control variables in braces, and
 * finally the chained AltFormulaEvaluator. replaceComparators encodes each comparator outside
 * quotes as one control character equal to its index in arComparators, and restoreComparators and
 * formatExpression turn those codes back into text. The static task scheduler table and its cached
 * default are shared by every instance, while constants, arrays and the alternate chain belong to
 * each instance.
 */
//************************************************************************************
//************************************************************************************


	//************************************************************************************
	//************************************************************************************
	// Use passed variable name to find and return a copy of the actual referenced
	// object within the supplied recordset
	//************************************************************************************
	public Object getVariableValue(Hashtable hashTempVars, StringBuilder VariableName
		, boolean bReturnUnmatchedVariables, int RecNo,int iArPos, StringBuilder usedPath)
	{
		// Resolution stops at the first source that yields a value, so a constant hides a field of
		// the same name, and a quoted name is never looked up as a control variable. The digits
		// appended to usedPath record which branch answered: 2 a quoted field, 3 the alternate
		// evaluator via a quoted name, 4 an unquoted field, 5 the brace branch, 6 the final
		// alternate lookup.
		Object objTempVar = null;
		StringBuilder strTempVar = new StringBuilder();
		String sVar = VariableName.toString();
		// Always false as written; when set, each return prints a numbered trace line and the
		// quoted-field path also dumps the driver's field list.
		boolean logreturns = false;

		// Check special case of invalid usage, i.e. empty input
		if (VariableName.length() == 0) return null;
		// Safe to read because an empty name has already returned null.
		char firstChar = VariableName.charAt(0);
		
		//********************************************************************************
		//********************************************************************************
		// 0. check if input is temporary variable
		//********************************************************************************
		if (firstChar == '$' && VariableName.indexOf("$TempVar") == 0
			&& hashTempVars != null)
		{
			// Only names starting with "$TempVar" are looked up; a missing key falls through to
			// the later checks, so the name may still resolve as a field or constant.
			objTempVar = hashTempVars.get(sVar);
			if (objTempVar != null) return objTempVar;
		}

		//********************************************************************************
		//********************************************************************************
		// 1a. check for numeric and boolean literals and constants
		//********************************************************************************
		if (firstChar >= '0' && firstChar <= '9')
		{
			try
			{
				// Only attempted when the first character is a digit, so "-3" or ".5" are not
				// parsed here; "12ab" throws, the exception is ignored, and the name continues
				// down the chain.
				double dval = Double.parseDouble(sVar);
				return new Double(dval);
			}
			catch (Exception ex) { }
		}
		if (sVar.equalsIgnoreCase("true")) return new Boolean(true);
		if (sVar.equalsIgnoreCase("false")) return new Boolean(false);

		// The key is compared in upper case, so "pi" and "PI" find the same constant.
		if (hashConstants != null && hashConstants.containsKey(sVar.toUpperCase()))
		{
			if (logreturns) System.out.println("FEval return1");
			return hashConstants.get(sVar.toUpperCase());
		}

		//********************************************************************************
		// if a quoted item, then check if scheduler tag exists, else return string as is
		//********************************************************************************
		if (firstChar == '\"')
		{
			// remove trailing newline, carriage return and tab characters
			strTempVar.setLength(0);
			strTempVar.append(VariableName);
			// Trailing newline, carriage return and tab characters are stripped before the quotes
			// are removed, because they may follow the closing quote and would stop it being
			// recognised.
			while (strTempVar.length() > 0 &&
				(strTempVar.charAt(strTempVar.length() - 1) == '\n'
				|| strTempVar.charAt(strTempVar.length() - 1) == '\r'
				|| strTempVar.charAt(strTempVar.length() - 1) == '\t'))
				strTempVar.setLength(strTempVar.length() - 1);

			charutil.remove_quotes(strTempVar, strTempVar);

			//********************************************************************************
			// if anything remains after removing the quotes
			//********************************************************************************
			if (strTempVar.length() > 0)
			{
				//********************************************************************************
				// 1. if literal, remove the leading literal indicator
				//********************************************************************************
				if (strTempVar.charAt(0) == '\'')
					strTempVar.deleteCharAt(0); // remove literal indicator

				//********************************************************************************
				// 2. if task tag, fetch result via task scheduler
				//********************************************************************************
				// if length > 1 then check if data is a task tag
				else if (strTempVar.length() > 1 && strTempVar.charAt(0) == '!')
					{
					// Looked up only while the cache is empty, so a scheduler registered later
					// under the same key is picked up, but once cached it is not replaced.
					if (DefaultTaskScheduler == null)
						DefaultTaskScheduler = (TTaskScheduler)hashTaskSchedulers.get("TASKSCHEDULER");

					// if a default scheduler instance exists...
					if (DefaultTaskScheduler != null)
					{
						// remove tag, '!'
						strTempVar.deleteCharAt(0);

						// if task is defined...
						if (DefaultTaskScheduler.isTaskDefined(strTempVar.toString()))
						{
							// A defined task returns its content string directly; an undefined one
							// is only logged and falls through to return the tag text without its
							// '!'.
							String taskContent = DefaultTaskScheduler.getTaskContent(strTempVar.toString());
							if (logreturns) System.out.println("FEval return2");
							return taskContent;
						}
						else
							System.out.println("TFormulaEvaluator task is not defined: " +
								strTempVar.toString());
					}
					} // task
				
				//********************************************************************************
				// 3. check if the tag corresponds to a data field
				//    but only if there is a DriverStruct instance tied to this evaluator
				//********************************************************************************
				else if (this.DriverStruct != null)
					{
					// Backslashes become spaces before the field is looked up by its description;
					// if nothing matches, the unaltered text is tried as a field ID.
					StringBuilder str = new StringBuilder();
					charutil.replace_char(str, strTempVar, '\\', ' ');
					TDriverStructRecord DSRec = DriverStruct.getFieldFromDescription(str.toString());
					if (DSRec == null) DSRec = DriverStruct.getField(strTempVar.toString());
					if (DSRec != null)
					{
						// External fields always use getExternalData; otherwise record numbers
						// below getRecordCount read through F, and higher numbers use the aspect
						// driver's absolute access.
						if (DSRec.External_Data_Is_External)
							objTempVar = F.getExternalData(DSRec, RecNo);
						else if (RecNo < F.getRecordCount())
							objTempVar = F.getField(DSRec, RecNo);
						else
							objTempVar = F.getAspectDriver().getFieldAbsolute(DSRec, RecNo);

						// if an object was returned then wrap it in appropriate formula type
						objTempVar = convertFieldTypeToFormulaType(objTempVar);

						// if we succeeded in getting a variable object value...
						if (objTempVar != null)
						{
							if (this.Debug) this.MainWin.appendToLog("TFormulaEvaluator", "getVariableValue"
								, Thread.currentThread(), null, 10, getIndentstr()
								+ "    geVariableValue " + VariableName + " returns " + convertToString(objTempVar));
							if (usedPath != null) usedPath.append("2");
							if (logreturns)
							{
								System.out.println("FEval return3");
								if (AspectDriver != null)
								{
									if (AspectDriver.AppDriverObj != null)
									{
										if (AspectDriver.AppDriverObj.DriverID != null)
											System.out.println("DriverID=" + AspectDriver.AppDriverObj.DriverID.toString());
										else
											System.out.println("DriverID is null");
									}
									else
										System.out.println("AppDriverObj is null");
								}
								else
									System.out.println("AspectDriver is null");
								for (int i=0; i < DriverStruct.FieldColl.size(); i++)
								{
									TDriverStructRecord DSRec2 = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
									System.out.println("DSRec[" + i + "] " + DSRec2.FullID);
								}
							} //logreturns
							return objTempVar;
						}
					} // DSRec is given
					else if (this.AltFormulaEvaluator != null)
					{
						 // Passes false for unmatched names so the alternate returns null rather
						 // than echoing the name, which lets this branch fall back to returning
						 // the quoted text itself.
						 objTempVar = this.AltFormulaEvaluator.getVariableValue(hashTempVars, VariableName,
							 false, this.AltRecordNumber, 0, usedPath);
						 if (objTempVar != null)
						 {
							if (usedPath != null) usedPath.append("3");
							if (logreturns) System.out.println("FEval return4");
							return objTempVar;
						 }
					}
				} // DriverStruct != null
			} // if strTempVar has characters

			// at this point no object copy exists, so just return the temp string
			if (Debug) this.MainWin.appendToLog("TFormulaEvaluator", "getVariableValue"
				, Thread.currentThread(), null, 10, getIndentstr()
				+ "    geVariableValue " + VariableName + " returns " + strTempVar);
			if (logreturns) System.out.println("FEval return5");
			// Returned when no task or field matched. For example "\"'abc\"" returns abc, and
			// "\"!T\"" with a scheduler present but T undefined returns T.
			return strTempVar.toString();
		} // if quoted text

		//********************************************************************************
		//********************************************************************************
		// 2a. check if driverstruct has corresponding field and if so, return it's value
		//********************************************************************************
		if (this.DriverStruct != null)
		{
			// Unquoted names are matched only by field ID, never by description.
			TDriverStructRecord DSRec = DriverStruct.getField(sVar);
			if (DSRec != null)
			{
				if (DSRec.External_Data_Is_External)
					objTempVar = F.getExternalData(DSRec, RecNo);
				else if (RecNo < F.getRecordCount())
					objTempVar = F.getField(DSRec, RecNo);
				else if (F.getAspectDriver() == null)
				{
					// With no aspect driver, an out-of-range record yields null, which then falls
					// through to the later checks for non-text field types.
					System.out.println("FEval:getVariableValue F.getAspectDriver()=null F claas=" + F.getClass().getName());
					objTempVar = null;
				}
				else
					objTempVar = F.getAspectDriver().getFieldAbsolute(DSRec, RecNo); //use absolute

 				// if an object was returned then wrap it in appropriate formula type
				objTempVar = convertFieldTypeToFormulaType(objTempVar);
				if (usedPath != null) usedPath.append("4");
				
				// Added before the value is tested, so IDs are collected even when the field's
				// value is null.
				if ( this.arFieldIDsInExpression != null ) {
					 this.arFieldIDsInExpression.add(DSRec.ID);
				}

				// if a text field holds a formula, evaluate it
				if (DSRec != null && (DSRec.FieldType == 3
					|| DSRec.FieldType == 24 || DSRec.FieldType == 26)
					&& (objTempVar != null && objTempVar instanceof String)
					&& ((String)objTempVar).length() > 0 && ((String)objTempVar).charAt(0) == '=') {
					Object formulaValue = this.getFormulaValue(((String)objTempVar), RecNo, iArPos);
					if (formulaValue != null) {
						if (logreturns) System.out.println("FEval return6");
						return formulaValue;
					} else {
						if (logreturns) System.out.println("FEval return7");
						return objTempVar;
					}
				} else if (objTempVar != null) {
					if (logreturns) System.out.println("FEval return8");
					return objTempVar;
				} else if (DSRec != null && (DSRec.FieldType == 3
					|| DSRec.FieldType == 24 || DSRec.FieldType == 26)) {
					if (logreturns) System.out.println("FEval return9");
					return "";
				}
			} // if (DSRec != null)
		} // if (this.DriverStuct != null)

		//********************************************************************************
		//********************************************************************************
		// 2b. check if control variable
		//********************************************************************************
		if (Application != null && firstChar == '{')
		{
			// Appended as soon as the brace branch is entered, even when no control name matches
			// and the token parse below yields nothing.
			if (usedPath != null) usedPath.append("5");
			
			if (sVar.equalsIgnoreCase("{diskindex}"))
			{
				// The caller's record number is returned unchanged as a Double.
				objTempVar = new Double(RecNo);
				if (logreturns) System.out.println("FEval return10");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{checksum}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getCheckSum(RecNo));
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return11");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{IsDetail}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Boolean(!this.AspectDriver.isSubtotal(RecNo));
				else
					objTempVar = Boolean.FALSE;
				if (logreturns) System.out.println("FEval return12");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{IsSubtotal}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Boolean(this.AspectDriver.isSubtotal(RecNo));
				else
					objTempVar = Boolean.FALSE;
				if (logreturns) System.out.println("FEval return13");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{SubtotalLevel}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getSubtotalLevel(RecNo));
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return14");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{recordcount}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getRecordCount());
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return15");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{absoluterecordcount}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getAbsoluteRecordCount());
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return16");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{row}"))
			{
				// Maps the record number to its position among the filtered records, as given by
				// the aspect driver.
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getFilteredIndex(RecNo));
				else objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return17");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{Params}"))
			{
				// This and the next three names return only when an aspect driver exists;
				// otherwise they fall through to the token parse below.
				if (this.AspectDriver != null)
				{
					String paramslist = this.AspectDriver.getDriverParams(RecNo);
					if (logreturns) System.out.println("FEval return18");
					return paramslist;
				}
			}
			else if (sVar.equalsIgnoreCase("{Sort}"))
			{
				if (this.AspectDriver != null)
				{
					String sort = this.AspectDriver.getSortOptions();
					if (logreturns) System.out.println("FEval return19");
					return sort;
				}
			}
			else if (sVar.equalsIgnoreCase("{filename}"))
			{
				if (this.AspectDriver != null)
				{
					String fname = this.AspectDriver.F.getFileName();
					if (logreturns) System.out.println("FEval return20");
					return fname;
				}
			}
			else if (sVar.equalsIgnoreCase("{DriverID}"))
			{
				if (this.AspectDriver != null)
				{
					String driverID = this.AspectDriver.AppDriverObj.DriverID.toString();
					if (logreturns) System.out.println("FEval return21");
					return driverID;
				}
			}
			
			//****************************************************************************
			// check if Application property which was embedded in string
 			//****************************************************************************
			strTempVar.setLength(0);
			strTempVar.append(VariableName);
			// parse_tokens rewrites the text in place; a non-empty result is resolved again with
			// unmatched names returned as text, so the parsed result comes back even when it names
			// nothing.
			Application.parse_tokens(strTempVar, strTempVar);
			if (strTempVar.length() > 0)
			{
				objTempVar = getVariableValue(hashTempVars, strTempVar, true, RecNo, iArPos, usedPath);
				if (logreturns) System.out.println("FEval return22");
				return objTempVar;
			}
		}// check Application

		if (this.AltFormulaEvaluator != null)
		{
			// Last lookup source; like the quoted branch it asks for null on no match, then uses
			// the alternate's record number with the caller's array position.
			objTempVar = this.AltFormulaEvaluator.getVariableValue(hashTempVars, VariableName,
				false, this.AltRecordNumber, iArPos, usedPath);
			if (objTempVar != null)
			{					
				if (usedPath != null) usedPath.append("6");
				if (logreturns) System.out.println("FEval return23");
				return objTempVar;
			}
		}

		// Returns the name itself when the caller asked for unmatched names, otherwise null.
		if ( bReturnUnmatchedVariables ) {
			if (logreturns) System.out.println("FEval return24");
			return sVar;
		} else {
			if (logreturns) System.out.println("FEval return25");
			return null;
		}
	} //getVariableValue

	//************************************************************************************
	//************************************************************************************
	// Convert supplied object to a formulaic variable type format
	//************************************************************************************
	public static Object convertFieldTypeToFormulaType(Object objIn)
	{
		// Byte, Short, Integer and Float become Double, so Integer 7 becomes 7.0; Boolean, Date,
		// String and Double pass through, and any other type, such as Long, yields null.
		Object objOut = null;
		if (objIn == null) return objOut;

//*************************************************
//data types currently supported in recordset
//*************************************************

		if (objIn instanceof Boolean) objOut = (objIn);
		if (objIn instanceof Byte) objOut = new Double(((Byte)objIn).doubleValue());
		if (objIn instanceof Short) objOut = new Double(((Short)objIn).doubleValue());
		if (objIn instanceof Integer) objOut = new Double(((Integer)objIn).doubleValue());
		if (objIn instanceof Float) objOut = new Double(((Float)objIn).doubleValue());
		if (objIn instanceof Date) objOut = (objIn);
		if (objIn instanceof String) objOut = (objIn);
		if (objIn instanceof Double) objOut = (objIn);
		return objOut;
	} //convertFieldTypeToFormulaType

	//************************************************************************************
	//************************************************************************************
	public static double convertToNumber(Object value)
	{
		double responseValue = 0;
		// Strings go through charutil.dval, dates become milliseconds since the epoch, and any
		// other type code gives 0.
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			case 0: // number
				responseValue = ((Double)value).doubleValue();
				break;

			case 2: // string
				responseValue = charutil.dval((String)value);
				break;

			case 1: // date
				if (value instanceof Calendar)
					responseValue = ((Calendar)value).getTimeInMillis();
				else if (value instanceof Date)
					responseValue = ((Date)value).getTime();
				break;
		}
		return responseValue;
	} //convertToNumber
	public static String convertToString(Object value)
	{
		String responseValue = "";
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			case 0: // number
				// Built once and shared by every call; the pattern prints at most eight decimals
				// and no grouping, so 2.0 gives "2" and 3.14159265358 gives "3.14159265", with the
				// decimal separator from the default locale.
				if (nformat == null)
				{
					nformat = (DecimalFormat)NumberFormat.getInstance();
					nformat.applyPattern("#.########");
				}
				responseValue = nformat.format(((Double)value));
				break;

			case 3: // boolean
				if (((Boolean)value).booleanValue()) responseValue = "true";
				else responseValue = "false";
				break;

			case 2: // string
				responseValue = (String)value;
				break;

			case 1: // date
				// A date such as noon on the 5th of March prints with month first and milliseconds
				// after a colon, as in 03-05-2024 12:00:00:000.
				SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
				responseValue = df.format(((Date)value));
				break;
		}
		return responseValue;
	} //convertToString

	//************************************************************************************
	//************************************************************************************
	public static Date convertToDate(Object value)
	{
		// Starts as the current time, which is what a value of any other type returns.
		Date responseValue = new Date();
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			// A number is taken as milliseconds since the epoch, matching what convertToNumber
			// produces from a date.
			case 0: // number
				responseValue = new Date(((Double)value).longValue());
				break;

			case 1: // date
				responseValue = (Date)value;
				break;

			case 2: // string
				responseValue = dateutil.parseDate((String)value);
				break;
		}
		return responseValue;
	} //convertToDate

	//************************************************************************************
	//************************************************************************************
	public static boolean convertToBoolean(Object value)
	{
		boolean responseValue = false;
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			case 3: // boolean
				if (((Boolean)value).booleanValue()) responseValue = true;
				else responseValue = false;
				break;

			case 2: // string
				// Only the text "true", in any case, gives true; every other string gives false.
				if (((String)value).equalsIgnoreCase("true")) responseValue = true;
				break;

			case 0: // number
				if (((Double)value).longValue() != 0) responseValue = true;
				else responseValue = false;
				break;
		}
		return responseValue;
	}

	//************************************************************************************
	//************************************************************************************
	// Replace single-char comparator codes with their comparator text
	//************************************************************************************
	public String restoreComparators(String exp)
	{
		// Every character whose code is below the table size is replaced by that comparator's
		// text, so code 0 becomes "<=" and code 6 becomes ")AND("; all other characters are copied
		// unchanged.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < exp.length(); i++)
		{
			char ech = exp.charAt(i);
			if (ech < arComparators.length)
				sb.append(this.arComparators[ech]);
			else sb.append(ech);
		}
		return sb.toString();
	}

	//************************************************************************************
	//************************************************************************************
	// Replace each comparator outside quotes with a single char holding its index
	//************************************************************************************
	public void replaceComparators(StringBuilder escexp,StringBuilder source)
	{
		StringBuilder collparsechars = new StringBuilder("<=,>=,=,<>,<,>,)AND(,)OR(,)XOR(,)NOR(");
		StringBuilder stringts = new StringBuilder();
		StringBuilder scheckstr = new StringBuilder();
		StringBuilder strFunEquiv = new StringBuilder();
		StringBuilder expression = new StringBuilder(source.toString());
		// An upper-cased copy used only to find text operators in any case; positions match the
		// builder because the operators have the same length in either case.
		String pexp = expression.toString().toUpperCase();
		int ipos, lpos, ichr, comparatorlength;
		int ch = 0;
		String sreplacestr;
		boolean qtflag;

		//********************************************************************************
		//********************************************************************************
		// convert text comparators to upper case
		//********************************************************************************
		for (int i = 6; i < arComparators.length; i++)
		{
			// Only entries from index 6 on, the word operators, are searched here; each match in
			// the expression is overwritten with upper-case text so the exact-case search below
			// finds it, whether or not it sits inside quotes.
			sreplacestr = arComparators[i];
			lpos = -1;
			do
			{
				// Searching from one past the last match keeps the loop moving until no further
				// match is found.
				ipos = pexp.indexOf(sreplacestr, lpos+1);
				if (ipos >= 0)
				{
					lpos = ipos;
					for (ichr = ipos; ichr < ipos + sreplacestr.length(); ichr++)
						expression.setCharAt(ichr, sreplacestr.charAt(ichr-ipos));
				}
			}
			while (ipos >= 0);
		}

		// Scans follow the table order, so "<=" and ">=" are encoded before the single "=", "<"
		// and ">" scans run, and the code written is the table index held in ch.
		for (int i=0; i < arComparators.length; i++)
		{
			sreplacestr = arComparators[i];

			//*********************************************
			// replace all instances of sreplacestr
			//*********************************************

			lpos = 0;
			do
			{
				ipos = expression.indexOf(sreplacestr,lpos);

				if (ipos >= 0)
				{
					// Counts the quotes before the match; an odd count means the match is inside a
					// string literal, so it is skipped by advancing lpos one character and
					// searching again.
					qtflag = false;
					for (int ich = 0; ich < ipos; ich++)
						if (expression.charAt(ich) == '\"') qtflag = !qtflag;

					if (!qtflag)
					{
						comparatorlength = sreplacestr.length();
						// For word operators the surrounding parentheses are kept: the start moves
						// past ')' and the length shrinks by two, so "(A)AND(B)" becomes "(A)",
						// code 6, "(B)".
						if (sreplacestr.charAt(0) == ')')
						{
							ipos += 1;
							comparatorlength -= 2;
						}
						expression.delete(ipos + 1, ipos + comparatorlength);
						// The first character of the comparator is replaced by the code and the
						// rest was deleted above, so each comparator ends up as a single
						// character.
						expression.setCharAt(ipos,(char)ch);
						lpos = ipos + 1;
					}
					else lpos += 1;
				}
			}
			while (ipos >= 0);
			// Advances once per table entry even when nothing matched, keeping each code equal to
			// its comparator's index.
			ch += 1;
		} //for i=0 until arcomparators.length

		// Written at the end, so escexp and source may be the same builder.
		escexp.setLength(0);
		escexp.append(expression);
	} //replaceComparators

	//********************************************************************************
	// return string containing a tab character for each level of recursion for
	// this formula evaluator.  Include in debug statements for easier interpretation
	//********************************************************************************
	public String getIndentstr()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < this.cEntries; i++) sb.append('\t');
		return sb.toString();
	}

	//********************************************************************************
	//********************************************************************************
	// Convert escape characters to literal string for debugging purposes
	//********************************************************************************
	public String formatExpression(StringBuilder exp)
	{
		StringBuilder collparsechars = new StringBuilder("<=,>=,=,<>,<,>,)AND(,)OR(,)XOR(,)NOR(");
		char ch;
		StringBuilder sb = new StringBuilder();
		StringBuilder stringts = new StringBuilder();
		StringBuilder hexstr = new StringBuilder();
		for (int i = 0; i < exp.length(); i++)
		{
			ch = exp.charAt(i);
			// Printable characters are copied; a code below 32 is passed as an index to
			// charutil.getsubstring over the comma-separated comparator list, giving its
			// comparator text for logging.
			if (ch >= 32) sb.append(ch);
			else
			{
				charutil.getsubstring(stringts,collparsechars,ch,',',false);
				sb.append(stringts);
			}

			hexstr.append(Byte.toString((byte)ch));
			if (i < exp.length() - 1) hexstr.append(", ");
		}
		return sb.toString();
	} //formatExpression

	//********************************************************************************
	//********************************************************************************
	// Remove whitespace from input string Source, put results in Target
	//********************************************************************************
	public void removeWhitespace(StringBuilder target, StringBuilder source)
	{
		// Spaces are kept only inside quotes and tabs are always dropped, so a = "x y" becomes
		// a="x y"; other characters, newlines included, are kept.
		StringBuilder ts = new StringBuilder();
		boolean fquotechars = false;
		int i2 = source.length();

		for (int i=0; i < i2; i++)
		{
			char ch = source.charAt(i);
			switch (ch)
			{
				case ' ':
					if (fquotechars) ts.append(ch);
					break;

				// Tabs are removed even inside quoted text, unlike spaces.
				case '\t':
					break;

				case '\"':
					fquotechars = !fquotechars;
					ts.append(ch);
					break;

				default:
					ts.append(ch);
					break;
			}
		}
		target.setLength(0);
		target.append(ts);
	}

	//********************************************************************************
	//********************************************************************************
	// Return first position in string Source at which passed character Ch rests,
	// and which is equal to or greater than the start position Pos.
	//********************************************************************************
	public int getFirstCharOccurence(StringBuilder source, char ch, int Pos)
	{
		int i2 = source.length();
		boolean fquotechars = false;

		// Scans from the start rather than from Pos so that the quote state is right by the time
		// Pos is reached; for the text "a,b",c with ',' and Pos 0 the result is 5.
		for (int i=0; i < i2; i++)
		{
			char cch = source.charAt(i);
			// A quote character only toggles the state and is never returned, even when it is the
			// character searched for.
			if (cch == '\"') fquotechars = !fquotechars;
			else if (!fquotechars && i >= Pos && cch == ch) return i;
		}
		return -1;
	}

	//************************************************************************************
	//************************************************************************************
	public ArrayList getHashArray(String ArrayName, boolean fCreate)
	{
		// Keeps error printing on when no array is found and create is false.
		return this.getHashArray(ArrayName,fCreate,false);
	}
	public ArrayList getHashArray(String arrayName, boolean create, boolean noError)
	{
		ArrayList ar;
		// Names are upper case, so "List" and "LIST" name the same array.
		String sCheckName = arrayName.toUpperCase();

		if (this.hashArrays == null) this.hashArrays = new Hashtable();
		if (this.hashArrays.containsKey(sCheckName))
		{
			ar = (ArrayList)this.hashArrays.get(sCheckName);
			return ar;
		}

		// Check if this formula evaluator has another formula as parent
		// who might contain the array
		if (this.AltFormulaEvaluator != null)
		{
			// Asks the alternate chain with the same create flag, so with create true a missing
			// array is created in the last evaluator of the chain, not in this one.
			ar = AltFormulaEvaluator.getHashArray(sCheckName,create);
			if (ar != null) return ar;
		}

		if (!create)
		{
			// Returns null without creating anything; the message is printed unless noError is
			// set.
			if (!noError) System.out.println("Cannot locate array named: " + arrayName);
			return null;
		}
		else
		{
			ar = new ArrayList();
			this.hashArrays.put(sCheckName,ar);
			return ar;
		}
	}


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
/**
 * The lookup tables are created lazily, so each one stays null until its first use; every reader
 * checks for null before touching it.
 */

    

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
// END CLASS DEFINITION TFormulaEvaluator
