/*
 * Collects timeline entries for notifications as they pass through send, receive, receipt and
 * error stages, grouping them by parent ID, and appends finished groups to daily comma-separated
 * log files. addTrace files each event as an item under a history kept in a hashtable. A Swing
 * timer started by the constructor calls writeToFile every minute, which moves histories idle for
 * over five minutes out of the table into one summary line plus one detail line per item, while
 * writeToFile with an ID flushes matching histories at once. addTrace and both writeToFile methods
 * are synchronized on this object, so they take turns on the shared table, and dispose stops the
 * timer and drops unwritten histories.
 */
package utility.notifications;

import aspect.Aspect;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Timer;

import utility.charutil;
import utility.security.TPasswordService;

//======================================
// traces notifications for diagnostics
//======================================
public class TNotificationTrace implements ActionListener
{
	/**
	 * Codes passed to addTrace and written as the second field of each log line. Client codes up
	 * to 112 are the server codes plus 100, so SENDERROR is 7 and 107, while 113 and 114 have no
	 * server counterpart.
	 */
	public static int  TRACETYPE_SERVER_RECV			= 0;
	public static int  TRACETYPE_SERVER_RECVATTACHSTART	= 1;
	public static int  TRACETYPE_SERVER_RECVATTACHEND	= 2;
	public static int  TRACETYPE_SERVER_RECVERROR		= 3;
	public static int  TRACETYPE_SERVER_SENDSTART		= 4;
	public static int  TRACETYPE_SERVER_SENDEND			= 5;
	public static int  TRACETYPE_SERVER_EXPIRED			= 6;
	public static int  TRACETYPE_SERVER_SENDERROR		= 7;
	public static int  TRACETYPE_SERVER_PING			= 8;
	public static int  TRACETYPE_SERVER_SENDRECEIPT		= 9;
	public static int  TRACETYPE_SERVER_RECVRECEIPT		= 10;
	public static int  TRACETYPE_SERVER_SIZEEXCEEDED	= 11;
	public static int  TRACETYPE_SERVER_NODATA			= 12;
	public static int  TRACETYPE_CLIENT_RECV			= 100;
	public static int  TRACETYPE_CLIENT_RECVATTACHSTART = 101;
	public static int  TRACETYPE_CLIENT_RECVATTACHEND	= 102;
	public static int  TRACETYPE_CLIENT_RECVERROR		= 103;
	public static int  TRACETYPE_CLIENT_SENDSTART		= 104;
	public static int  TRACETYPE_CLIENT_SENDEND			= 105;
	public static int  TRACETYPE_CLIENT_EXPIRED			= 106;
	public static int  TRACETYPE_CLIENT_SENDERROR		= 107;
	public static int  TRACETYPE_CLIENT_PING			= 108;
	public static int  TRACETYPE_CLIENT_SENDRECEIPT		= 109;
	public static int  TRACETYPE_CLIENT_RECVRECEIPT		= 110;
	public static int  TRACETYPE_CLIENT_SIZEEXCEEDED	= 111;
	public static int  TRACETYPE_CLIENT_NODATA			= 112;
	public static int  TRACETYPE_CLIENT_PROCESSSTART	= 113;
	public static int  TRACETYPE_CLIENT_PROCESSEND		= 114;
	
	
	/**
	 * Maps an upper-cased parent ID, or a notification's own ID, to its history; entries leave
	 * only through writeToFile or dispose.
	 */
	private Hashtable  hashTrace = new Hashtable();
	/**
	 * Timestamp format for log fields, with the milliseconds set off from the seconds by a colon.
	 */
	DateFormat df1 = DateFormat.getInstance();
	/**
	 * Day stamp that names the log files, so each day's lines go to their own summary and detail
	 * files.
	 */
	DateFormat df2 = DateFormat.getInstance();
	private Timer CallbackTimer = null;
	
	//============
	// Constructor
	//============
	public TNotificationTrace()
	{
		((SimpleDateFormat)df1).applyPattern("MM-dd-yyyy HH:mm:ss:SSS");
		((SimpleDateFormat)df2).applyPattern("yyyyMMdd");
		// Fires every 60000 ms on the Swing event thread and calls actionPerformed, which runs
		// writeToFile with an empty ID.
		CallbackTimer = new Timer(60000,this); 
		CallbackTimer.start();
	}
	
	//===================
	// dispose of memory
	//===================
	public boolean dispose()
	{
		// Histories still in the table are discarded, not written to the logs.
		if (CallbackTimer != null) CallbackTimer.stop();
		hashTrace.clear();
		return true;
	}
	
	public void actionPerformed (ActionEvent ae)
	{
		//timer fired
		writeToFile();
	}
	
	//===================
	// add trace
	//===================
	public synchronized void addTrace(int intTraceTypeParm, TNotification notificationParm)
	{
		// A blank ParentID falls back to the notification's own ID, so a notification with no
		// parent groups under itself.
		String strParentID = notificationParm.ParentID.toUpperCase();
		if (strParentID.trim().length() == 0) strParentID = notificationParm.ID.toUpperCase();
		
		TNotificationHistory history = null;
		
		//===replace commas and remove line feeds from data for the log file
		String strDataForLog = notificationParm.Data;
		int intMaxDataSize = 384;
		
		// Data is cut to 384 characters before commas become '&#44; ', so the logged field can
		// exceed 384; 'a,b' becomes 'a&#44; b', which keeps the comma-separated columns aligned.
		// Line feeds, carriage returns and double quotes are removed for the same reason.
		strDataForLog    = strDataForLog.substring(0,Math.min(intMaxDataSize,strDataForLog.length()));
		strDataForLog    = charutil.replaceAllSubstrings(strDataForLog, ",", "&#44; ");
		strDataForLog = charutil.removeChar(strDataForLog,(char)10);   //line feed
		strDataForLog = charutil.removeChar(strDataForLog,(char)13);   //carriage return
		strDataForLog = charutil.removeChar(strDataForLog,(char) 34); //quotes
		
		//===Update the hash table of traces
		//if an object is already in with this parentid, then we look there
		history = (TNotificationHistory) hashTrace.get(strParentID);
		
		// Lookup is first by parent ID, then by the notification's own ID. A hit by own ID records
		// the item with that ID as its parent, and a miss on both starts a new history keyed by
		// the parent ID.
		if (history == null)
			//If there is no trace with parent id, then look by ID
		{
			history = (TNotificationHistory) hashTrace.get(notificationParm.ID.toUpperCase());
			if (history == null)
			{
				history = new TNotificationHistory(intTraceTypeParm, notificationParm, strParentID,strDataForLog);
				hashTrace.put(strParentID,history);
			}
			else
			{
				strParentID = notificationParm.ID.toUpperCase();
			}
		}
		
		
		// Runs for new histories too, so even the first event becomes a detail item and moves the
		// history's end time forward.
		history.addHistoryItem(intTraceTypeParm, notificationParm, strParentID,strDataForLog);	
	}
	
	private String getSummaryTextForLog(TNotificationHistory history,Date dParm)
	{
		//Create text form of trace summary
		StringBuilder sb = new StringBuilder();
		
		// Each line starts with a value from generateSalt(6), followed by trace type, parent,
		// type, from, to, start, end, time to live, data and the write time, all comma-separated.
		sb.append(TPasswordService.generateSalt(6) + ",");
		sb.append(Integer.toString(history.TraceType)+ ",");
		sb.append(history.ParentID + ",");
		sb.append(Integer.toString(history.Type) + ",");
		sb.append(history.From + ",");
		sb.append(history.To + ",");
		sb.append(df1.format(history.tStart)+",");
		sb.append(df1.format(history.tEnd)+",");
		sb.append(Integer.toString(history.Ttl) + ",");
		sb.append(history.Data + ",");
		sb.append(df1.format(dParm) + "\r\n");
		
		return sb.toString();
		
	}
	private String getDetailTextForLog(TNotificationHistory history, Date dParm)
	{
		StringBuilder sb = new StringBuilder();
		TNotificationHistoryItem historyItem;
		Date tOld = null;
		int intTotal = 0;
		
		for (int intCount = 0; intCount < history.arHistoryItem.size(); intCount++)
		{
			historyItem = (TNotificationHistoryItem) history.arHistoryItem.get(intCount);
			
			sb.append(TPasswordService.generateSalt(6) + ",");
			sb.append(Integer.toString(historyItem.TraceType)+ ",");
			sb.append(historyItem.ParentID + ",");
			sb.append(historyItem.ID + ",");
			sb.append(historyItem.Type + ",");
			sb.append(df1.format(historyItem.t) +",");
			sb.append(historyItem.From + ",");
			sb.append(historyItem.To + ",");
			sb.append(history.Ttl + ",");
			sb.append(historyItem.Data + ",");
			
			// Holds the elapsed ms since the previous item, alongside a running total; items at
			// 1000, 1250 and 1900 ms give 0, 250 and 650, with totals 0, 250 and 900.
			long li = 0;
			
			if (tOld != null) 
			{
				li = historyItem.t.getTime() - tOld.getTime();
				intTotal += li;
			}
			tOld     = historyItem.t;
			sb.append(li + ",");  //lapsed time since last item
			sb.append(intTotal + ",");
			sb.append(df1.format(dParm) + "\r\n");  //current time
		}
		
		return sb.toString();
		
	}
	//================================
	//Periodically write trace info to file
	//=================================
	
	public synchronized void writeToFile()
	{
		writeToFile("");
	}
	
	public synchronized void writeToFile(String strParentIDParm)
	{
		StringBuilder sb      = new StringBuilder();  //summary
		StringBuilder sbItems = new StringBuilder();  //detail
		TNotificationHistory history;
		TNotificationHistoryItem historyItem;
		boolean bRemoveFromHash;
		
		Object oParentID;
		
		Date  dNow = new Date();
		Enumeration eParentID = hashTrace.keys();
		
		while (eParentID.hasMoreElements())
		{
			oParentID = eParentID.nextElement();
			
			history = (TNotificationHistory) hashTrace.get((String) oParentID);
			
			// With an ID, a history matches by its parent ID or, through the loop below, when any
			// item's ID or parent ID equals it, ignoring case. Without an ID, a history is taken
			// once its last event is more than 5 * 60 * 1000 = 300000 ms old.
			if (strParentIDParm.length() > 0)
			{
				bRemoveFromHash = history.ParentID.equalsIgnoreCase(strParentIDParm);
			}
			else
			{
				bRemoveFromHash = dNow.getTime() -  history.tEnd.getTime() > 5 *60 * 1000;
			}
			if ( (strParentIDParm.length() > 0) && (! bRemoveFromHash) )
			{
				//see if the object id's for all the items in the history matches what we're looking for
				for (int intCount = 0; intCount < history.arHistoryItem.size(); intCount++ )
				{
					historyItem = (TNotificationHistoryItem) history.arHistoryItem.get(intCount);
					bRemoveFromHash |= historyItem.ID.equalsIgnoreCase(strParentIDParm);
					bRemoveFromHash |= historyItem.ParentID.equalsIgnoreCase(strParentIDParm);
				}
			}
			
			// Each taken history adds one summary line and one detail line per item, and is then
			// removed so it is written only once.
			if (bRemoveFromHash)
			{
				//===write to summary log
				sb.append(getSummaryTextForLog(history,dNow));
				
				//===write to detail log
				sbItems.append(getDetailTextForLog(history,dNow));
				
				//Remove from hash table
				hashTrace.remove((String) oParentID);
			}
		}
		
		// Nothing is written when no history was taken, and the detail file is written only
		// together with the summary.
		if (sb.length() > 0)
		{
			String strFileName = "";
			
			///////////////////////////////////////
			//Write summary to the summary log
			///////////////////////////////////
			strFileName = Aspect.MainWin.Application.getHomeDir() + "Greenlight/Notifications/archive/" + df2.format(new Date()) + "_notification_summary.txt";
			
			//write string to a file
			try
			{
				// Mode 'rwd' creates the file if it is absent, and seeking to its length appends.
				// If the directory under the home dir is missing, the error is printed to standard
				// output and these lines are not retried.
				RandomAccessFile f =  new RandomAccessFile(strFileName,"rwd");
				f.seek(f.length());
				f.writeBytes(sb.toString());
				f.close();
			}
			catch (Exception e )
			{
				System.out.println("Error writing notification summary log: " + e.toString());
			}
			
			///////////////////////////////////////
			//Write detail to the detail log
			///////////////////////////////////
			strFileName = Aspect.MainWin.Application.getHomeDir() + "Greenlight/Notifications/archive/" + df2.format(new Date()) + "_notification_detail.txt";
			
			//write string to a file
			try
			{
				RandomAccessFile f =  new RandomAccessFile(strFileName,"rwd");
				f.seek(f.length());
				f.writeBytes(sbItems.toString());
				f.close();
			}
			catch (Exception e )
			{
				System.out.println("Error writing notification summary log: " + e.toString());
			}
		}
	}
	
	/**
	 * One group of events sharing a parent ID; apart from tEnd and the item list, its fields keep
	 * the values of the event that created it.
	 */
	private class TNotificationHistory
	{
		int  TraceType; 
		String ParentID;
		String From;
		String To;
		int Type;
		String Data;
		
		Date tStart;
		Date tEnd;
		int  Ttl;
		ArrayList arHistoryItem;
		
		private TNotificationHistory(int intTraceTypeParm, TNotification notificationParm, String strParentIDParm, String strDataParm)
		{
			this.TraceType = intTraceTypeParm;
			this.ParentID  = strParentIDParm;
			this.tStart    = new Date();
			this.tEnd      = new Date();
			this.Type      = notificationParm.Type;
			this.From      = notificationParm.From;
			this.To        = notificationParm.To;
			this.Data      = strDataParm;
			this.Ttl       = notificationParm.TimeToLive;
			this.arHistoryItem = new ArrayList();
		}
		
		private void addHistoryItem(int intTraceTypeParm, TNotification notificationParm, String strParentIDParm,String strDataParm)
		{
			// Every added event moves tEnd forward, and tEnd is what the five-minute idle check in
			// writeToFile measures.
			this.tEnd = new Date();
			
			TNotificationHistoryItem historyItem = new TNotificationHistoryItem(intTraceTypeParm,notificationParm,strParentIDParm, strDataParm);
			//insert the history item in order using a binary search
			
			int intIndex = 0;
			
			try
			{
				// compareTo never returns 0, so the search never finds a match and returns
				// -(insertion point) - 1, which Math.abs(intIndex + 1) turns back into the point.
				// For items at 10, 20 and 30 ms, a new one at 25 gives -3 and is inserted at 2.
				intIndex = Collections.binarySearch(arHistoryItem,historyItem);
				arHistoryItem.add(Math.abs(intIndex +1),historyItem);
			}
			catch (Exception e)
			{
				//If error, then just add history item to array - not in order
				System.out.println("TNotificationTrace: error adding history item.");
				arHistoryItem.add(historyItem);
			}
		}
	}   //end TNotificationHistory
	
	private class TNotificationHistoryItem implements Comparable
	{
		
		int TraceType;
		String ParentID;
		String ID;
		Date   t;
		int    Type;
		String From;
		String To;
		String Data;
		int    Ttl;
		
		private TNotificationHistoryItem(int intTraceTypeParm,  TNotification notificationParm, String strParentIDParm, String strDataParm)
		{
			this.TraceType = intTraceTypeParm;
			this.ParentID  = strParentIDParm;
			this.ID        = notificationParm.ID;
			this.t         = new Date();
			this.Type      = notificationParm.Type;
			this.From      = notificationParm.From;
			this.To        = notificationParm.To;
			this.Data      = strDataParm;
			this.Ttl       = notificationParm.TimeToLive;
		}
		
		/**
		 * Treats equal times as less, so during the ordered insert a new item with the same
		 * millisecond goes after the existing ones.
		 */
		public int compareTo(Object o)
		{
			
			if (this.t.getTime() > ((TNotificationHistoryItem) o).t.getTime()  ) 
			{
				return 1;
			}
			return -1;
		}
	}  //end TNotificationHistoryItem
	
}  //end TNotificationTrace
