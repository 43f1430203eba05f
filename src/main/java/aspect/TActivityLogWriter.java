/*
 * Keeps a per-day activity log on disk as comma-separated records. appendToLog cleans and formats
 * one record per call, may echo it to the console, and queues it in an in-memory buffer;
 * flushBuffer appends that buffer to the open RandomAccessFile once it passes 16384 chars or 10
 * seconds have gone by since the last flush. Readers flush first, then scan the file byte by byte,
 * treating each '\n' as the end of a record. Known strings can be stored as "~NNNN" codes from a
 * stringtable collection and turned back by convertToken when the log is viewed. dumpState
 * separately writes an HTML snapshot of server state.
 */
package aspect;

import cache.TCacheWidget;

import collections.TComboBoxColl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import resources.TApplication;

import scripts.TExecScript;

import utility.TFile;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dateutil;
import utility.security.TPasswordService;

/**
 * Instances capture Aspect.MainWin and TMainWin.Application when constructed, and appendToLog
 * calls MainWin methods, so Aspect.MainWin must be set before any record is appended. Methods that
 * read or write the log file are synchronized on the instance, except dispose, which closes the
 * file after a synchronized flush.
 */
public class TActivityLogWriter 
	{
	private TMainWin			MainWin = Aspect.MainWin;
	private TApplication 		Application = TMainWin.Application;
	private String				LogFilename = "";
	/**
	 * Null when the constructor could not open the file; appendToLog then returns at once, and the
	 * other file methods catch the resulting exception and print it.
	 */
	private RandomAccessFile	F = null;
	/**
	 * Message of the previous appendToLog call of any type, compared against INFO, ERROR and
	 * DEBUGGING messages to drop immediate repeats.
	 */
	private String 				LastMsg = "";
	/**
	 * Records formatted but not yet on disk, each ending in \r\n; emptied by flushBuffer.
	 */
	private StringBuilder		LogBuffer = new StringBuilder();
	/**
	 * Record count at construction plus one; getActivityLogContents subtracts one to find where
	 * this session's records begin when no start is given.
	 */
	private int					ActivityLogStartIndex = 0;
	/**
	 * Upper-cased stringtable Value mapped to its KeyValue, used by getStringForLog to encode
	 * text.
	 */
	private Hashtable			hStringTable = null;
	/**
	 * KeyValue mapped back to Value, used by convertToken to decode.
	 */
	private Hashtable			hLookupStringTable = null;
	DateFormat 					dateFormat1 = DateFormat.getInstance();
	/**
	 * Per-dump timestamp for state file names when the Aspect_Support package is loaded.
	 */
	DateFormat 					dateFormat2 = DateFormat.getInstance();
	/**
	 * Day-only stamp for state file names otherwise.
	 */
	DateFormat 					dateFormat3 = DateFormat.getInstance();
	/**
	 * Epoch ms of the last flushBuffer call, set even when nothing was pending; appendToLog
	 * flushes when more than 10000 ms have passed since then.
	 */
	long						TimeLastFlush = 0;
	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes; outside server and development mode, appendToLog drops
	 * records once the file is longer than this.
	 */
	private static int			iMaxLogSize = 1024 * 1024 * 20;	
 
	/**
	 * Shared by every instance and loaded on first use by getConsoleSettings; appendToLog consults
	 * it only once it exists.
	 */
	private static TConsoleSettings			ConsoleSettings = null;
	
	/**
	 * Set while dumpState builds and writes a snapshot; volatile because it is cleared outside the
	 * synchronized block.
	 */
	volatile boolean			bDumpingStats = false;
	long						tmLastDump = 0;
	
	/**
	 * Created on first use by getStringForLog with pattern "0000".
	 */
	NumberFormat				numberFormat = null;

	/**
	 * Separate settings used only to filter getActivityLogContents output by filter ID, so viewing
	 * never changes the console filter.
	 */
	TConsoleSettings			ConsoleSettingsForView = null;
	long						ConsoleSettingsForViewLastRead = 0;

	
	/**
	 * Type codes stored as field 8 of each record; the viewer decorates SCRIPTSTART, SCRIPTEND,
	 * TASKSTART and TASKEND, and appendToLog keeps STACKTRACE records off the console.
	 */
	public final static int BLANK=0;
	public final static int PROGRAM_START=1;	
	public final static int PROGRAM_TERMINATE=2;
	public final static int INFO=3;
	public final static int ERROR=4;
	public final static int SELVELIA_OPEN=5;
	public final static int SELVELIA_CLOSE=6;
	public final static int LOADING_PACKAGE=7;
	public final static int LOADING_RESOURCE=8;
	public final static int SOCKET_INFO=9;
	public final static int DEBUGGING=10;
	public final static int STACKTRACE=11;
	public final static int ACTION=12;
	public final static int TASKSTART=13;
	public final static int TASKEND=14;
	public final static int SCRIPTSTART=15;
	public final static int SCRIPTEND=16;
	public final static int SERVERNOTIFICATIONSENT=17;
	public final static int SERVERNOTIFICATIONRECEIVED=18;
	public final static int NOTIFICATIONSENT=19;
	public final static int NOTIFICATIONRECEIVED=20;
	public final static int PROCESSNOTIFICATIONSTART=21;
	public final static int PROCESSNOTIFICATIONEND=22;
	public final static int NOTIFICATIONEXPIRED=23;
	public final static int UPDATEDEPENDENTDRIVERSTARTED=24;
	public final static int UPDATEDEPENDENTDRIVERCOMPLETE=25;
	public final static int EXECUTEAGENTMETHODSTARTED=26;
	public final static int EXECUTEAGENTMETHODCOMPLETE=27;
	
	
	/** Constructor */
	public TActivityLogWriter(Date TodayDate) 
		{
		// The SimpleDateFormat casts here and below rely on DateFormat.getInstance() returning
		// that subclass.
		DateFormat 		dateFormat = DateFormat.getInstance();	

		// Format the log date
		((SimpleDateFormat)dateFormat).applyPattern("yyyyMMdd");
		// The date formatted as yyyyMMdd goes into the file name, so each calendar day gets its
		// own log file.
		String s2 = dateFormat.format(TodayDate);	
		
		// Compute location of log file in the home directory
		if (Application == null)
			{	
			// Without an application a fixed fallback path is used, and the stringtable below is
			// skipped, so getStringForLog passes all text through unchanged.
			LogFilename = "C:\\Aspect7\\AspectLogs\\log_20130227.txt";	
			} 
		else 
			{	
			LogFilename = Application.getHomeDir() + "aspectlogs/log_" + s2 + ".txt";							
			}
		
		// Open log file
		try
			{
			TFile testLog = new TFile(LogFilename);
			testLog.validatePathToFile(true);
			// Mode "rwd" writes every change to the file content synchronously to the storage
			// device; any exception from this or the path check leaves F null.
			F = new RandomAccessFile(LogFilename, "rwd");
			}
		catch (Exception e)
			{	
			System.out.println("Error opening log file: " + LogFilename);
			System.out.println(e.toString());	
			}
	
		// Activity log formats
		((SimpleDateFormat)dateFormat1).applyPattern("MM-dd-yyyy HH:mm:ss:SSS");		
		((SimpleDateFormat)dateFormat2).applyPattern("MMddyyyy_HHmmssSSS");
		((SimpleDateFormat)dateFormat3).applyPattern("MM-dd-yyyy");
		
		// Get start of this session	
		ActivityLogStartIndex = this.getRecordCount() + 1;
		hStringTable = new Hashtable();
		hLookupStringTable = new Hashtable();		
		
		// Read stringtable
		TComboBoxColl tCol = Application == null ? null : Application.AppCollections.getCollection("Stringtable_For_Activity_Log", new StringBuilder(), new TFormulaEvaluator(), false,"","");
		for (int i=0;tCol != null && i<tCol.size();i++)
			{
			TComboBoxColl.TComboBoxCollObj tObj = (TComboBoxColl.TComboBoxCollObj)tCol.get(i);
			// Values are keyed upper-case so lookups in getStringForLog ignore case; a later entry
			// whose upper-cased Value equals an earlier one replaces its code.
			hStringTable.put(tObj.Value.toUpperCase(), tObj.KeyValue);
			hLookupStringTable.put(tObj.KeyValue, tObj.Value);
			}
			
		// Get console settings
		TActivityLogWriter.getConsoleSettings();
		}


	/** Dispose */
	public void dispose()
		{
		// Pending records are written before the file is closed; F is not reset afterwards, so a
		// later flush fails and prints an error.
		this.flushBuffer();		
		try 
			{			
			F.close();
			} 
		catch (Exception e) 
			{
			System.out.println("Error closing log file: " + e.toString());	
			}
		}
	
	
	/** Static getConsoleSettings */
	public static TConsoleSettings getConsoleSettings()
		{
		// Loaded once on first call; later calls return the same object, which readConsoleSettings
		// refreshes in place.
		if (TActivityLogWriter.ConsoleSettings == null)
			{
			TActivityLogWriter.ConsoleSettings = new TConsoleSettings();
			TActivityLogWriter.ConsoleSettings.readFromFile();
			}
		
		return ConsoleSettings;
		}
	
	
	/** Re-read console settings if already loaded */
	public static void readConsoleSettings()
		{
		// Does nothing until getConsoleSettings has created the shared settings.
		if (TActivityLogWriter.ConsoleSettings != null)
			{
			TActivityLogWriter.ConsoleSettings.readFromFile();	
			}		
		}
	

	/** dumpState */
	public String dumpState(String sContext, String sError)
		{
		// The busy check, the throttle check and setting the flag happen under the instance lock
		// so two callers cannot both start a dump; the slow work that follows runs outside it.
		synchronized (this)
			{
			if (bDumpingStats)
				{
				return("");	
				}
			
			Date tmNow = new Date();
			// Dumps closer than 15000 ms apart are refused; e.g. a second call 10 s after the
			// first returns an empty string and writes nothing.
			if (tmNow.getTime() - tmLastDump < 15000)
				{
				return("");	
				}
			
			tmLastDump = tmNow.getTime();
			bDumpingStats = true;
			}
		
		StringBuilder	html = new StringBuilder();
		TFormulaEvaluator	Eval = new TFormulaEvaluator();		
		// the server stats, style and scripts come from the widget cache, which is skipped when its driver is not defined
		// or the widget library holding the container is not in the cache
		boolean bCache = Application.AppDrivers.isResourceDefined("GreenLight_Cache") && new File(Application.getHomeDir() + "cache/widgetlib_K4Ui6j3Y1rwlvukPkOqn25Em").exists();
		// Without the cache the page body holds only the heading with sError.
		String s = bCache ? (String)Eval.getFormulaValue("gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"154388\",\"action=getServerStats\")") : "";		
		if (bCache) TCacheWidget.initializeWidgetContainer(); 
		
		html.append("<!--!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"-->");
		html.append("<html>");
		html.append("<head>");
		html.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge;chrome=1\" >");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		html.append("<meta name=\"viewport\" content=\"user-scalable=yes,width=device-width,height=device-height,initial-scale=1.0,maximum-scale=6.0,minimum-scale=1.0\"/>");		
		html.append("<style>");
		// The cached stylesheet and script are copied into the page itself.
		if (bCache) html.append(TCacheWidget.sStylesheet2012[0]);
		html.append("</style>");
		html.append("<script>");
		if (bCache) html.append(TCacheWidget.sJavascript2012);
		html.append("</script>");
		html.append("</head>");
		
		html.append("<body>");
		html.append("<h1>State: " + sError + "</h1>");
		html.append(s);
		html.append("</body>");
		html.append("</html>");
		
		// Get name to this state file
		String sStateDir = Application.getHomeDir() + "aspectlogs/state/";
		File f = new File(sStateDir);
		// Creates the state directory and any missing parents before the file is opened.
		f.mkdirs();
		String sFilename = sStateDir + "state_" + dateFormat2.format(new Date()) + ".html";
		if (((Boolean)new TFormulaEvaluator().getFormulaValue("isPackageLoaded(\"Aspect_Support\")")).booleanValue() == false)
			{
			// Without Aspect_Support the name carries only the day, so each dump that day
			// overwrites one file; with it, each dump gets a millisecond-stamped name.
			sFilename = sStateDir + "state_" + dateFormat3.format(new Date()) + ".html";	
			}
		
		// Write file
		try	
			{
			RandomAccessFile	F2 = new RandomAccessFile(sFilename, "rwd");
			// Truncates first so a shorter page does not leave the tail of an earlier one in the
			// file.
			F2.setLength(0);
			F2.writeBytes(html.toString());
			F2.close();
			}
		catch (Exception e)
			{	
			System.out.println("Error writing activity log state: " + e.toString());	
			}
		
		// Cleared here so the next dump can run once the 15 s window has passed; the file name is
		// returned even if the write failed.
		bDumpingStats = false;
		
		// Return file name of what was written
		return(sFilename);	
		}
	
	
	/** Get record count */
	public synchronized int getRecordCount()
		{
		int iCount = 0;
		// Flushing first makes buffered records count.
		flushBuffer();
		
		try
			{
			// The count is the number of '\n' bytes, so a final line without a newline is not
			// counted; e.g. "a\r\nb\r\n" gives 2.
			F.seek(0);
		
			int iRead = 0;
			int iPos = 0;
			int iTotal = 0;
			byte buf[] = new byte[8192];
			
			do
				{
				iRead = F.read(buf, 0, buf.length);
				for (int i=0;i<iRead;i++)
					{
					if (buf[i] == '\n') iCount ++;
					}
				
				iTotal += iRead;			
				} while (iRead > 0);
			} 
		catch (Exception e)
			{	
			System.out.println("Error in log getRecordCount: " + e.toString());	
			}
		
		return(iCount);	
		}
	
	
	/** Get location of record */
	public synchronized long getRecordIndex(int iIndex)
		{		
		// Index 0 is the start of the file. For n > 0 the result is the byte just after the n-th
		// '\n', where record n counting from 0 begins; e.g. for "ab\r\ncd\r\n" index 1 gives 4 and
		// index 2 gives 8. Fewer newlines than n, or an error, also gives 0.
		if (iIndex == 0) return(0);
		
		int iTotal = 0;
		flushBuffer();
		
		try 
			{
			F.seek(0);
		
			int iRead = 0;
			int iPos = 0;
			byte buf[] = new byte[8192];
			int iComma = 0;
			
			int iTotalPos = 0;
			
			do 
				{
				iRead = F.read(buf, 0, buf.length);
				
				for (int i=0;i<iRead;i++)
					{
					if (buf[i] == '\n')
						{
						iComma ++;
						}
					
					if (iComma == iIndex)
						{
						return(iTotalPos + i + 1);
						}
					
					}			
				
				iTotal += iRead;
				// Offset of the next buffer's first byte in the file, added to i to turn a buffer
				// position into a file offset.
				iTotalPos += iRead;
					
				} while ((iRead > 0));			
			} 
		catch (Exception e)
			{	
			System.out.println("Error in getRecordIndex: " + e.toString());	
			}							
		
		return(0);
		}
		
	
	/** straight store to file. */
	public synchronized void flushBuffer()
		{
		// Set before the empty check, so even an empty flush restarts appendToLog's 10 s timer.
		TimeLastFlush = new Date().getTime();
		
		if (LogBuffer.length() == 0) return;
		
		// Collapse empty quoted fields in log
		String s = charutil.replaceAllSubstrings(LogBuffer.toString(), ",\"\",", ",,");
		
		// Save to end of file
		try 
			{			
			// Seeks to the end each time because the readers move the shared file pointer with
			// seek(0) and reads.
			F.seek(F.length());
			// writeBytes keeps only the low eight bits of each char.
			F.writeBytes(s);
			} 
		catch (Exception e)
			{
			System.out.println("Error writing to log file: " + e.toString());
			}
		
		// The buffer is emptied whether or not the write succeeded.
		LogBuffer.setLength(0);
		}
	
	
	/** clearFile */
	public synchronized boolean clear()
		{
		// Write out pending records first
		flushBuffer();
		
		try 
			{			
			F.setLength(0);
			return(true);
			} 
		catch (Exception e)
			{
			System.out.println(e);
			return(false);	
			}
		}
		

	// get a potential stringtable lookup, or passthrough
	public synchronized String getStringForLog(String sText)
		{
		if (sText == null) return("");
		// Whitespace-only text is returned trimmed and is never looked up.
		if (sText.trim().length() == 0) return(sText.trim());
		
		if (numberFormat == null)
			{
			numberFormat = NumberFormat.getInstance();
			if (numberFormat instanceof DecimalFormat) 
				{
				((DecimalFormat)numberFormat).applyPattern("0000");			   
				}
			}
	
		if (hStringTable.containsKey(sText.toUpperCase()))
			{
			// Yes, found so replace it
			int iNumber = charutil.ival((String)hStringTable.get(sText.toUpperCase()));
			// e.g. a KeyValue of "7" is written as "~0007"; convertToken strips the '~' and the
			// zeros to get "7" back.
			return("~" + numberFormat.format(iNumber));
			} 
			else
			{			
			return(sText);
			}		
		}
	
	
	/** the main structure : all data for a single record. You call this externally
	 * and internally recursively for stack traces. */
	public synchronized void appendToLog(	String sClassName, 
									String sMethodName, 
									Thread t, 
									Throwable e, 
									int iType, 
									String sMessage, 
									String sXSLTemplate, 
									String sTask, 
									int iTask, 
									boolean bNoSQL, 
									String sScriptID, 
									int iAllocatedMemoryMB, 
									int iTotalMemoryMB, 
									String sExtra, 
									int iSQLEntryObjectNumber, 
									String sCurrentSocketUrl, 
									String sCurrentSocketType, 
									int iRxBytes, 
									int iTxBytes, 
									String sXML, 
									String sSQL, 
									String xCustom1, 
									int xCustom2,
									String xCustom3,
									String xCustom4,
									String xCustom5,
									String xCustom6,
									int xCustom7,
									String xCustom8,
									String xCustom9,
									String xCustom10,
									String xCustom11)
		{
		// Log file could not be opened
		if (F == null) return;
		
		// Don't log these too much
		if (iType == TActivityLogWriter.INFO ||
			iType == TActivityLogWriter.ERROR ||
			iType == TActivityLogWriter.DEBUGGING)
			{
			// Only the immediately previous message counts, since LastMsg changes on every call:
			// INFO "a", ACTION "b", INFO "a" logs all three, while two INFO "a" in a row log once.
			// sMessage must not be null here.
			if (sMessage.equals(LastMsg)) 
				{
				// Ignore dup error logging
				return;
				}
			}
	
		// Updated before the size check, so a record dropped for size still counts as the last
		// message.
		LastMsg = sMessage;
		
		// Server and development mode skip the size cap; elsewhere a file over iMaxLogSize drops
		// every record until clear() truncates it.
		if (MainWin.isRunningOnServer() || MainWin.isDevelopmentMode()) {}
		else
			{
			try
				{
				if (F.length() > TActivityLogWriter.iMaxLogSize)
					{
					System.out.println("Aborting write to activity log because size has exceeded " + TActivityLogWriter.iMaxLogSize);
					return;	
					}
				} catch (Exception e2) {}
			}				
			
		Runtime 		runtime = Runtime.getRuntime();
		// sMessage, sExtra and xCustom1 must be non-null because StringBuilder(String) throws on
		// null; xCustom3 and xCustom8 to xCustom11 are likewise dereferenced below.
		StringBuilder 	sm = new StringBuilder(sMessage);
		StringBuilder 	se = new StringBuilder(sExtra);
		StringBuilder 	menu = new StringBuilder("");
		StringBuilder 	sErrorDescription = new StringBuilder(xCustom1);
		
		// Handle exceptions
		if (e != null)	{ menu.append(e.toString()); } 
		
		// Compress
		charutil.remove_char(sm, sm, '\r');
		charutil.remove_char(se, se, '\r');
		charutil.remove_char(menu, menu, '\r');
		charutil.remove_char(sErrorDescription, sErrorDescription, '\r');

		charutil.remove_char(sm, sm, '\n');
		charutil.remove_char(se, se, '\n');
		charutil.remove_char(menu, menu, '\n');
		charutil.remove_char(sErrorDescription, sErrorDescription, '\n');

		// Get rid of all internal quotes
		charutil.replaceAllSubstrings(sm, sm, "\"", "'");
		charutil.replaceAllSubstrings(se, se, "\"", "'");
		charutil.replaceAllSubstrings(menu, menu, "\"", "'");
		charutil.replaceAllSubstrings(sErrorDescription, sErrorDescription, "\"", "'");
		
		// Get rid of any odd and ends	
		for (int i=0;i<sErrorDescription.length();)
			{
			char ch = sErrorDescription.charAt(i);
			// Keeps only printable ASCII, codes 32 to 126, in the error description.
			if ((ch < 32) || (ch > 126))
				{
				sErrorDescription.deleteCharAt(i);	
				} else
				{
				i ++;	
				}
			}
		
				// Limit sizes
		if (sm.length() > 4096)
			{
			// The message and extra text are capped at 4096 chars and the error description at
			// 512.
			sm.delete(4096, sm.length());
			}
		if (se.length() > 4096)
			{
			se.delete(4096, se.length());
			}
		if (sErrorDescription.length() > 512)
			{
			sErrorDescription.delete(512, sErrorDescription.length());
			}
		
		// Clean up CSV
		charutil.replaceAllSubstrings(se, se, "(", "&#40;");
		charutil.replaceAllSubstrings(se, se, ")", "&#41;");			
		charutil.replaceAllSubstrings(sErrorDescription, sErrorDescription, ")", "&#41;");
				
		
		// Write to console
		boolean bShowInConsole = true;
		 	
		// Should we show in the console?
		if (TActivityLogWriter.ConsoleSettings != null)
			{
			// With no settings loaded, every record is shown.
			bShowInConsole = TActivityLogWriter.ConsoleSettings.shouldShow(sClassName, sMethodName, t, e, iType, sMessage, sTask);			
			}
		
		// Remove any stray front-ending LF's
		while (sm.length() > 0)
			{
			if (sm.charAt(0) == '\n')
				{
				sm.deleteCharAt(0);	
				} else
				{
				break;	
				}
			}	
		
		// Put message to console
		if (!TMainWin.IsClosing)
			{
			// STACKTRACE records never reach the console.
			if (iType != TActivityLogWriter.STACKTRACE)
				{
				StringBuilder sBuf = new StringBuilder();
				
				if (e != null)
					{
					sBuf.append(" [Exception: " + e.toString() + "] ");					
					}
				
				if (iType == TActivityLogWriter.SCRIPTSTART) 	sBuf.append("[start] ");
				if (iType == TActivityLogWriter.SCRIPTEND) 		sBuf.append("[end] ");
				if (iType == TActivityLogWriter.TASKSTART) 		sBuf.append("[start] ");
				if (iType == TActivityLogWriter.TASKEND) 		sBuf.append("[end] ");
				sBuf.append(sm);			
				
				// Script runs that belong to a task stay off the console even when the settings
				// would show them.
				if (sClassName.equalsIgnoreCase("TExecScript") && sMethodName.equalsIgnoreCase("run") && sTask.length() > 0)	{ bShowInConsole = false; }
				if (bShowInConsole)
					{
					String sObject = "";
					String s7 = "";
					
					// The label names the thread if there is one, else the task if not blank, else
					// the script ID.
					if (t != null)		{ s7 = "Thread: " + t.getName(); } 
					else if (sTask.length() > 0) 	{ s7 = "Task: " + sTask; } else { s7 = "Script: " + sScriptID; }
					
					while (s7.length() < 70) s7 += " ";	
					
					// Padded above and cut here to exactly 70 chars so the message column lines
					// up; e.g. "Thread: main" becomes those 12 chars plus 58 spaces.
					s7 = s7.substring(0, 70);
					
					if (sBuf.length() > 128)
						{
						// Console text is cut to 128 chars; the file keeps up to 4096.
						sBuf.setLength(128);	
						}
					
					System.out.println("[" + dateutil.formatDate(new Date(), "HH:mm:ss") + "] " + "[" + Thread.activeCount() + "]\t" + s7 + "\t" + sBuf.toString());									
					}					
				}
			}
						
		// Remove any front-ending tabs
		while (sm.length() > 0)
			{
			// Leading tabs are removed only after the console copy was taken, so the console keeps
			// them and the file does not.
			if (sm.charAt(0) == '\t')
				{
				sm.deleteCharAt(0);	
				} else
				{
				break;	
				}
			}	
				
		// Add record to buffer		
		LogBuffer.append(TPasswordService.generateSalt(8) + ",");		
		// Field 1 is the epoch time in ms and fields 2 and 3 are total and free heap in units of
		// 1000 bytes; the viewer reads field 1 as the timestamp and shows field 3.
		LogBuffer.append((new Date().getTime()) + ",");
		LogBuffer.append((int)(runtime.totalMemory() /1000) + ",");
		LogBuffer.append((int)(runtime.freeMemory() / 1000) + ",");		
		
		if (t != null)
			{
			StringBuilder s6 = new StringBuilder(t.getName());
			
			// Cut thread name at the first '&'
			int iAmp = s6.indexOf("&", 0);
			// Cut only when '&' is past position 0; e.g. "Pool1_worker&a=1" becomes
			// "Pool1_worker", then the prefix rule below makes it "worker".
			if (iAmp > 0)
				{
				s6.delete(iAmp, s6.length());
				}				
			
			// Remove a leading five-character prefix followed by '_'
			if (s6.length() > 6)
				{
				// Needs more than six chars with '_' at index 5, so "Pool1_" alone is kept.
				if (s6.charAt(5) == '_')
					{
					s6.delete(0, 6);	
					}					
				}
			
			// Get rid of all internal quotes
			charutil.replaceAllSubstrings(s6, s6, "\"", "'");
			
			// Field 4; may be stored as a "~NNNN" code.
			LogBuffer.append("\"" + getStringForLog(s6.toString()) + "\",");
			} 
		else LogBuffer.append(",");
		// Fields 5 to 9 are class, method, exception text, type code and message;
		// getActivityLogContents reads 5, 6, 8 and 9 by position, so any change to the field order
		// here must be matched there.
		LogBuffer.append("\"" + getStringForLog(sClassName) + "\",");
		LogBuffer.append("\"" + getStringForLog(sMethodName) + "\",");
		LogBuffer.append("\"" + getStringForLog(menu.toString()) + "\",");
		LogBuffer.append(iType + ",");
		LogBuffer.append("\"" + getStringForLog(sm.toString()) + "\",");
		// Fields 10 to 12: max heap in units of 1000 bytes, active thread count, which the viewer
		// shows, and running script count.
		LogBuffer.append((int)(runtime.maxMemory() / 1000) + ",");
		LogBuffer.append(Thread.activeCount() + ",");
		LogBuffer.append(TExecScript.countScripts() + ",");
		LogBuffer.append("\"" + getStringForLog(sTask) + "\",");
		LogBuffer.append(iTask + ",");
		LogBuffer.append("\"" + getStringForLog(sXSLTemplate) + "\",");
		// Field 16 is 't' or 'f'.
		LogBuffer.append( Boolean.toString(bNoSQL).charAt(0) + ",");
		
		// Field 17 is the socket queue length, or 0 when there is no queue.
		if (TFormulaEvaluator.SocketQueue != null)	{ LogBuffer.append(TFormulaEvaluator.SocketQueue.getQueueCount() + ","); } else { LogBuffer.append("0,"); }		
		
		// Field 18; the viewer reads this position as elapsed milliseconds for SCRIPTEND records.
		LogBuffer.append(iTotalMemoryMB + ",");
		// Field 19, shown by the viewer as calling parameters after the message.
		LogBuffer.append("\"" + getStringForLog(se.toString()) + "\",");
		
		// Quotes need to go
		LogBuffer.append("\"" + getStringForLog(charutil.removeQuotes(sScriptID)) + "\",");	
		LogBuffer.append(iAllocatedMemoryMB + ",");
		LogBuffer.append(iSQLEntryObjectNumber + ",");
		LogBuffer.append("\"" + getStringForLog(sCurrentSocketUrl) + "\",");
		LogBuffer.append("\"" + getStringForLog(sCurrentSocketType) + "\",");		
		LogBuffer.append(iRxBytes + ",");
		LogBuffer.append(iTxBytes + ",");
		LogBuffer.append("\"" + getStringForLog(sXML) + "\","); 
		LogBuffer.append("\"" + getStringForLog(sSQL) + "\","); 
		LogBuffer.append("\"" + getStringForLog(sErrorDescription.toString()) + "\","); 		
		LogBuffer.append(xCustom2 + ",");
		
		// Read size of the file named in xCustom3
		int iSize = 0;
		// xCustom3 is taken as a file path; its length goes in field 32, or 0 when it is empty or
		// the file does not exist.
		if (xCustom3.length() > 0)
			{
			File fXML = new File(xCustom3);
			if (fXML.exists())
				{
				iSize = (int)fXML.length();	
				}	
			}
		
		LogBuffer.append("\"" + getStringForLog(xCustom3) + "\","); 			
		LogBuffer.append(iSize + ",");
		
		LogBuffer.append("\"" + getStringForLog(xCustom4) + "\","); 
		LogBuffer.append("\"" + getStringForLog(xCustom5) + "\","); 
		LogBuffer.append("\"" + getStringForLog(xCustom6) + "\","); 
		LogBuffer.append(xCustom7 + ",");
		
		// Fields 37 to 40 keep at most the first four chars of xCustom8 to xCustom11 and are not
		// run through getStringForLog; the last has no trailing comma.
		LogBuffer.append("\"" + xCustom8.substring(0, Math.min(xCustom8.length(), 4)) + "\","); 
		LogBuffer.append("\"" + xCustom9.substring(0, Math.min(xCustom9.length(), 4)) + "\","); 		
		
		LogBuffer.append("\"" + xCustom10.substring(0, Math.min(xCustom10.length(), 4)) + "\","); 
		LogBuffer.append("\"" + xCustom11.substring(0, Math.min(xCustom11.length(), 4)) + "\""); 
		
		// Readers split on '\n', leaving the '\r' on the last field.
		LogBuffer.append("\r\n"); 
		
		// Write stack trace
		if (e != null)
			{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Autoflush makes each println inside printStackTrace push its text into out; without
			// it the buffered text could be missing when out is read.
			e.printStackTrace(new PrintWriter(out, true));

			// Clean up
			StringBuilder s2 = new StringBuilder();
			s2.append(out.toString());
			charutil.remove_char(s2, s2, '\t');
			charutil.remove_char(s2, s2, '\r');
			
			// Each trace line becomes a record of its own.
			String ar[] = charutil.getSubStringArray(s2, '\n', false);
			if (ar != null)
				{
				for (int i=0;i<ar.length;i++) 
					{
					String msg = ar[i];
					
						// Tabs were removed, so frames begin with "at "; AWT event-dispatch frames
						// are skipped.
						if ((ar[i].startsWith("at java.awt.EventDispatchThread"))) {}	else
						if ((ar[i].startsWith("at java.awt.EventQueue"))) {}
					else
						if ((ar[i].startsWith("at java.awt.event.InvocationEvent"))) {}					
					else
						{	
						// Passing a null exception stops the recursion after one level; the type
						// is kept, so a trace line equal to the previous INFO, ERROR or DEBUGGING
						// message is dropped as a repeat.
						appendToLog(sClassName, sMethodName, t, null, iType, msg, sXSLTemplate, sTask, iTask, bNoSQL, sScriptID, iAllocatedMemoryMB, iTotalMemoryMB, sExtra, 0, sCurrentSocketUrl, sCurrentSocketType, iRxBytes, iTxBytes, sXML, sSQL, xCustom1, xCustom2, xCustom3, xCustom4, xCustom5, xCustom6, xCustom7, "", "", "", ""); 
						}
					}
				}
			}
			
		
		// Flush very long buffers
		if (LogBuffer.length() > 16384)
			{
			// Buffers over 16384 chars are written at once.
			flushBuffer();
			}
		else
			{
			Date now = new Date();
			// The time check runs only on append, so the last records of a quiet period wait for
			// the next append, a read or dispose.
			if (now.getTime() > this.TimeLastFlush + 10000)
				{
				flushBuffer();	
				}					
			}		
		}
	
	
	/** convertToken */
	public synchronized String convertToken(String s)
		{
		String sKey = s;
		// e.g. "~0012" is stripped to "12" and looked up; an unknown code returns s unchanged, '~'
		// included.
		if (sKey.startsWith("~"))
			{
			sKey = sKey.substring(1);	
			}
		
		// Strip leading 0's to match the stringtable keys
		while (sKey.startsWith("0"))
			{
			sKey = sKey.substring(1);
			}
		
		// Lookups use the code without leading zeros, so stringtable keys must be stored that way
		// to match.
		Object o1 = this.hLookupStringTable.get(sKey);
		if (o1 != null)
			{
			return((String)o1);	
			} 
		else
			{
			return(s);	
			}
		}
	
	
	/** Returns the last record index followed by the formatted records of the log file */
	public synchronized String getActivityLogContents(int iStartRecord, String sFilterID)
		{		
		// Counts and offsets come from the file, so buffered records must be on disk first.
		flushBuffer();		// necessary
		
		//  Get ready
		DateFormat			dateFormat = DateFormat.getInstance();
		((SimpleDateFormat)dateFormat).applyPattern("HH:mm:ss:SSS");			
		StringBuilder s = new StringBuilder();
	
		// Default is to start at last session
		int iStart = iStartRecord;
		// A negative start means the first record written since this instance opened the file.
		if (iStart < 0) iStart = this.ActivityLogStartIndex - 1;	
		
		// Get bottom boundary (at most the last 250 entries)
		int iMax = this.getRecordCount();
		// e.g. with 1000 records a start of 10 becomes 750, while 990 stays 990.
		iStart = Math.max(iStart, iMax - 250);
		
		if (iStart < 0) iStart = 0;
		
		long lngStart = this.getRecordIndex(iStart);
		
		// Convert from whatever to a big string
		try
			{
			// Reads from the start offset to the end in one call; each byte becomes one char,
			// mirroring writeBytes.
			byte ar[] = new byte[(int)(F.length() - lngStart)];
			F.seek(lngStart);
			int iRead = F.read(ar, 0, ar.length);
			
			for (int i=0;i<iRead;i++)
				{
				s.append((char)ar[i]);
				}
			} catch (Exception e) 
			{
			System.out.println("Error in getActivityLogContents: " + e.toString());	
			}
		
		// For each item in loaded buffer..
		StringBuilder sReturn = new StringBuilder();
		String ar1[] = charutil.getSubStringArray(s, '\n', false);
		
		
		if (ar1 != null)
			{
			for (int i=0;i<ar1.length;i++)
				{
				// Positions up to 20 are read below, so each line must hold a full record.
				String ar2[] = charutil.getSubStringArray(ar1[i], ',', true);
				if (ar2 != null)
					{
					Date dateStamp = new Date(charutil.lval(ar2[1]));
										
					// Get the data out
					String sUserMessage 	= ar2[9];
					if (sUserMessage.startsWith("~")) 	{ sUserMessage = this.convertToken(sUserMessage); }						
					if (sUserMessage == null) 			{ sUserMessage = ""; }

					int iType 				= charutil.ival(ar2[8]);	
					int iElapsedMilliseconds= charutil.ival(ar2[18]);	
					
					String sCallingParameters = ar2[19];	

					if (sCallingParameters.startsWith("~")) { sCallingParameters = this.convertToken(sCallingParameters); }
					if (sCallingParameters == null) sCallingParameters = "";
					// Non-empty calling parameters are appended to the message after ": ".
					if (sCallingParameters.length() > 0) sUserMessage += ": " + sCallingParameters;
									
					// Strip the user agent from the calling parameters
					int iStartUserAgent = sCallingParameters.toUpperCase().indexOf("&USER-AGENT");
					if (iStartUserAgent >= 0)
						{
						int iEndUserAgent = sCallingParameters.indexOf("&", iStartUserAgent + 1);
						if (iEndUserAgent >= 0)
							{
							sCallingParameters = sCallingParameters.substring(0, iStartUserAgent) + "" + sCallingParameters.substring(iEndUserAgent);	
							}
						}
					
					if (iType == TActivityLogWriter.SCRIPTSTART)
						{
						sUserMessage = "[start] " + sUserMessage;
						}
					if (iType == TActivityLogWriter.SCRIPTEND)
						{
						// e.g. a SCRIPTEND with 250 in field 18 reads "[end 250ms] ...".
						sUserMessage = "[end " + iElapsedMilliseconds + "ms] " + sUserMessage;
						}
					if (iType == TActivityLogWriter.TASKSTART)
						{
						sUserMessage = "[start] " + sUserMessage;
						}
					if (iType == TActivityLogWriter.TASKEND)
						{
						sUserMessage = "[end] " + sUserMessage;
						}					
					
					// Fields 4, 5, 6, 13 and 20 are thread, class, method, task and script ID.
					String sThreadName = ar2[4];
					String sClassName = ar2[5];
					String sMethodName = ar2[6];
					String sTaskName = ar2[13];
					String sScriptID = ar2[20];
					
					if (sThreadName.startsWith("~")) 		{ sThreadName = this.convertToken(sThreadName); }
					if (sClassName.startsWith("~")) 		{ sClassName = this.convertToken(sClassName); }
					if (sMethodName.startsWith("~")) 		{ sMethodName = this.convertToken(sMethodName); }
					if (sTaskName.startsWith("~")) 			{ sTaskName = this.convertToken(sTaskName); }
					if (sScriptID.startsWith("~")) 			{ sScriptID = this.convertToken(sScriptID); }					
					
					if (sThreadName == null) sThreadName = "";
					if (sClassName == null) sClassName = "";
					if (sMethodName == null) sMethodName = "";
					if (sTaskName == null) sTaskName = "";
					if (sScriptID == null) sScriptID = "";
					
					// Describe where the record came from
					String sObject = "";
					
					if (sThreadName.length() > 0) 			{ sObject = "Thread: " + sThreadName; } else
					if (sTaskName.length() > 0) 			{ sObject = "Task: " + sTaskName; } else
					if (sScriptID.length() > 0) 			{ sObject = "Script: " + sScriptID; }
					
					// Build string
					charutil.replaceChar(sThreadName, '%', ' ');			
					// '%' in thread names is shown as a space.
					String s1b = charutil.replaceChar(sThreadName, '%', ' ');
					// A record with a blank thread name is also printed raw to standard output.
					if (s1b.trim().length() == 0)
						{
						// Report records with a blank thread name
						System.out.println("sThreadName=" + sThreadName + " sTaskName=" + sTaskName + " sScriptID=" + sScriptID + " s1=" + s1b);
						System.out.println("arRecords[i]=" + ar1[i]);
						}
					
					// Filter ID "0" shows every record.
					if (sFilterID.equals("0"))
						{
						sUserMessage = charutil.replaceChar(sUserMessage, (char)9, (char)32);
						sUserMessage = charutil.replaceChar(sUserMessage, (char)10, (char)32);					
						// Each output line is time, free memory, active thread count, thread name
						// and message, separated by tabs; tabs and LFs in the message became
						// spaces so the columns and lines hold.
						sReturn.append(dateFormat.format(dateStamp) + (char)9 + ar2[3] + (char)9 + ar2[11] + (char)9 + s1b + (char)9 + sUserMessage + (char)10);
						} 
						else
						{
						// Copy filter if needed
						if (this.ConsoleSettingsForView == null)	{ this.ConsoleSettingsForView = new TConsoleSettings(); }
						
						// If filter id changed, then read filter in again
						if (!ConsoleSettingsForView.LastFilterIDRead.equalsIgnoreCase(sFilterID) || 
							(new Date().getTime() - this.ConsoleSettingsForViewLastRead) > 120000)
							{
							// The view filter is read again when the filter ID changes or when
							// more than 120000 ms (2 minutes) have passed since the last read.
							ConsoleSettingsForView.readFromFile(sFilterID);
							ConsoleSettingsForViewLastRead = new Date().getTime();
							}							
						
						// Compare started by user id
						if (ConsoleSettingsForView.shouldShow(sClassName, sMethodName, sThreadName, null, iType, sUserMessage, sTaskName))
							{
							sUserMessage = charutil.replaceChar(sUserMessage, (char)9, (char)32);
							sUserMessage = charutil.replaceChar(sUserMessage, (char)10, (char)32);					
							sReturn.append(dateFormat.format(dateStamp) + (char)9 + ar2[3] + (char)9 + ar2[11] + (char)9 + s1b + (char)9 + sUserMessage + (char)10);
							}							
						}
					}
				}
			}
		
		// No matching lines gives an empty result with no index prefix.
		if (sReturn.length() == 0)
			{
			return("");	
			} 
			else
			{			
			// e.g. 300 records give "299," followed by the lines; iMax - 1 is the index of the
			// last complete record.
			return(Integer.toString(iMax - 1) + "," + sReturn.toString());
			}
		}
	
	
	/** For testing */
	public static void main(String ar[])
		{
		// Opens today's log, prints the record count, the offset of record 1 and the records from
		// five before the end, viewed with an empty filter ID, which takes the filtered branch,
		// then closes it.
		System.out.println("open driver");
		TActivityLogWriter tLog = new TActivityLogWriter(new Date());
		
		System.out.println("Records=" + tLog.getRecordCount());
		System.out.println("Record1 offset=" + tLog.getRecordIndex(1));
		System.out.println("getcontent=");		
		System.out.println(tLog.getActivityLogContents(tLog.getRecordCount() - 5, ""));
		
		System.out.println("dispose driver");
		tLog.dispose();
		}
	}
