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

	
}
