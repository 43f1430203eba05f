/*
 * Records each agent status report in two drivers: a log with one row per report, and a summary
 * with one row per customer, document and widget. Selected reports are also forwarded to a support
 * server. reportAgentStatus builds an ampersand-separated argument string and compares the report
 * with the last one kept for the agent to decide whether it changed and whether the server must
 * hear of it. It then hands the string to recordAgentStatusLocally. recordAgentStatus only queues
 * raw strings. A five-second Swing timer starts a helper thread that reopens the log on a new
 * date, records the queue, retries unsent server reports through reportToServer and flushes both
 * drivers when Modified is set.
 */
package agent;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.Timer;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.objectutil;

public class TAgentStatus implements ActionListener {

	private TMainWin MainWin = Aspect.MainWin;
	
    /**
     * FSummary keeps one row per agent with its latest success, failure and other outcomes; FLog
     * gets a new row for each report and is reopened when the business date changes.
     */
    private TAspectDriver  FSummary , FLog;
    private String         BusinessDate;
    private Timer          CallbackTimer  = null;
    private boolean        Modified       = false;
    /**
     * Starts true, so the first timer tick scans the log for rows still to send; set again
     * whenever a row is marked for the server or a send fails.
     */
    private boolean        bReportToServer = true;
    
    /**
     * Raw argument strings from recordAgentStatus, drained in arrival order by the helper thread.
     */
    ArrayList     arQueuedStatusReports = new ArrayList();
    
	/**
	 * Maps a summary key to its FSummary record index, so repeat reports update one row instead of
	 * adding rows.
	 */
	private Hashtable hashSummary = new Hashtable();
	/**
	 * Last node, path and data reported for each upper-cased agent name, used to tell whether a
	 * report changed.
	 */
	private Hashtable hSentNotifications = new Hashtable();
	
	/**
	 * Static, so across all instances only one helper thread runs at a time.
	 */
	private static boolean bInActionPerformed = false;
	
    public TAgentStatus() {
    	BusinessDate = dateutil.formatDate( new Date() , "MMddyyyy" );
    	FLog         = new TAspectDriver( "Aspect_Agent_Status_Log" , 1 , true , false , "" );
    	FSummary     = new TAspectDriver( "Aspect_Agent_Status" , 1 , true , false , "" );
    	// Only rows not marked Deleted are indexed, keyed by their upper-cased ID field.
    	int  iCount = FSummary.getAbsoluteRecordCount();
    	for ( int i = 0; i < iCount; i++ ) {
    		if ( (Boolean)FSummary.getFieldAbsolute( "Deleted" , i ) == false ) {
    			hashSummary.put( ((String)FSummary.getFieldAbsolute( "ID" , i )).toUpperCase() , new Integer( i ) );
    		}
    	}
    	
        CallbackTimer = new Timer( 5000, (ActionListener)this );
        CallbackTimer.start();        
    }
    
    public boolean reportAgentStatus( String sAgentName, String sCurNode, int iTermType, String sCurPath,
    				   		          String sCurStepComment, String sCurData, boolean bForce,
    				   		          int iAgentElapsedTime, String sPageArgs ) {
    	
    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
				    				"reportAgentStatus AgentName=" + sAgentName +
				    				" FoceReport=" + bForce );

    	// is this a new status, only send if data changed
    	
    	// agent name is document id and widget name joined by '_'
    	int      iNotifyAt = sAgentName.indexOf( '_' );
    	// The name must contain '_' and is split at the first one, so "Doc1_My_Widget" gives
    	// document Doc1 and agent My_Widget; without one, indexOf returns -1 and substring(0, -1)
    	// throws StringIndexOutOfBoundsException.
    	String   sDocID    = sAgentName.substring( 0, iNotifyAt );
    	String   sAgent    = sAgentName.substring( iNotifyAt + 1 );
    	
		// Builds the name=value&name=value form that recordAgentStatusLocally parses, with
		// free-text values passed through tokenize with true.
		String   sHash = "CustomerID=" + TMainWin.Application.getAspectHashID();
				 sHash = sHash + "&AgentDocID=" + sDocID;
				 sHash = sHash + "&AgentName=" + charutil.tokenize( sAgent , true );
				 sHash = sHash + "&NodeID=" + sCurNode;
				 sHash = sHash + "&TermType=" + iTermType;
				 sHash = sHash + "&Comment=" + charutil.tokenize( sCurStepComment , true );
				 sHash = sHash + "&ElapsedTime=" + iAgentElapsedTime;
				 sHash = sHash + "&PArgs=" + charutil.tokenize( sPageArgs , true );
				 sHash = sHash + "&NodeData=" + charutil.tokenize( sCurData , true );
				 
		boolean  bChanged = true;
		TNotificationSent    NS = null;
		if ( hSentNotifications.containsKey( sAgentName.toUpperCase() ) ) {
			// we have sent a notification for this agent
			NS = (TNotificationSent)hSentNotifications.get( sAgentName.toUpperCase() );
			// A report counts as changed when the path, node or data differs from the last one,
			// ignoring case; the first report for an agent always counts as changed.
			bChanged = ! NS.To.equalsIgnoreCase( sCurPath ) ||
					   ! NS.NodeID.equalsIgnoreCase( sCurNode ) ||
					   ! NS.Data.equalsIgnoreCase( sCurData );
			if ( bChanged ) {
		    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
						    				"reportAgentStatus AgentName=" + sAgentName +
						    				" To: " + NS.To + " : " + sCurPath );
		    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
					    				   "reportAgentStatus AgentName=" + sAgentName +
					    				   " NodeID: " + NS.NodeID + " : " + sCurNode );
		    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
						                   "reportAgentStatus AgentName=" + sAgentName +
						                   " Data: " + NS.Data + " : " + sCurData );
			} else {
		    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
						                    "reportAgentStatus AgentName=" + sAgentName +
						                    " Status has not changed: " + sCurData );
			}
			// The stored values are replaced even when nothing changed, so the next comparison is
			// always against the latest report.
			NS.NodeID = sCurNode;
			NS.To     = sCurPath;
			NS.Data   = sCurData;
		} else {
			NS = new TNotificationSent( sCurNode, sCurPath, sCurData );
			hSentNotifications.put( sAgentName.toUpperCase(), NS );				
	    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
                                        "reportAgentStatus AgentName=" + sAgentName +
                                        " Previous status not found" );
		}
		
		// a forced report is always sent
		
		if ( bForce ) {
			bChanged = true;
		}

    	boolean bReport = false;
    	// Only a changed or forced report is flagged for the server, and only when sCurPath
    	// contains the AspectServerHashID token, compared without regard to case.
    	if ( bChanged ) {
			// forward to the server log when the server is among the recipients
    		bReport = sCurPath.toUpperCase().indexOf( TMainWin.Application.getTokenValue( "AspectServerHashID" ).toUpperCase() ) >= 0;
    	}
    	if ( bReport ) {
	    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportAgentStatus" , Thread.currentThread() , null , 3 ,
	    			   					"reportAgentStatus AgentName=" + sAgentName +
	    			   					" bSend=" + bChanged +
	    			   					" bReportToServer=" + bReport );
    	}
    	// Every report is recorded locally, changed or not; the return value only tells the caller
    	// whether it changed.
    	recordAgentStatusLocally( sHash, bReport );
    	
    	return bChanged;
    }
    
    public synchronized void recordAgentStatus( String sArg ) {
    	arQueuedStatusReports.add( sArg );
    }

    public synchronized void recordAgentStatusLocally( String sArgs, boolean bAlsoReportToServer ) {
    	
    	// Splits on '&' and reads the values by name; text values go through tokenize with false,
    	// where reportAgentStatus used true.
    	String[]      saArgs    = charutil.getSubStringArray( sArgs , '&' , true );
    	
    	String        CustomerID = charutil.getParamValue( saArgs , "CustomerID" );
    	String        AgentDocID = charutil.getParamValue( saArgs , "AgentDocId" );
    	String        AgentName  = charutil.tokenize( charutil.getParamValue( saArgs , "AgentName" ) , false );
    	String        NodeID     = charutil.getParamValue( saArgs , "NodeID" );
    	int           TermType   = charutil.ival( charutil.getParamValue( saArgs , "TermType" ) );
    	String        Comment    = charutil.tokenize( charutil.getParamValue( saArgs , "Comment" ) , false );
    	int           ElapsedTime= charutil.ival( charutil.getParamValue( saArgs , "ElapsedTime" ) );
    	// Tildes in the page arguments are turned into '&' before tokenize is applied.
    	String        PageArgs   = charutil.tokenize( 
    							        charutil.replaceChar( charutil.getParamValue( saArgs , "PArgs" ) , '~' , '&' ) , 
    							        false );
    	String        NodeData   = charutil.tokenize( charutil.getParamValue( saArgs , "NodeData" ) , false );
    	
    	// rename custom agent names
    	String        Widget     = AgentName;
    	// Names that start with '%' and are longer than four characters lose their first four
    	// characters; then a leading KNOWLEDGE or CKUP is replaced with Acknowledge or Backup, so
    	// "%abcCKUP_Daily" becomes "Backup_Daily".
    	if ( Widget.startsWith( "%" ) && Widget.length() > 4 ) {
    		Widget = Widget.substring( 4 );
    		if ( Widget.toUpperCase().startsWith( "KNOWLEDGE" ) ) {
    			Widget = charutil.replaceSubstring( Widget , "KNOWLEDGE" , "Acknowledge" );
    		}
    		if ( Widget.toUpperCase().startsWith( "CKUP" ) ) {
    			Widget = charutil.replaceSubstring( Widget , "CKUP" , "Backup" );
    		}
    	}
    	
    	Date          curDate = new Date();
    	// Each call adds a new log row; only the summary row is reused.
    	int           Index   = FLog.initializeNewRecord();

    	FLog.putFieldAbsolute( "HashID" , Index , CustomerID );
    	FLog.putFieldAbsolute( "DocumentID" , Index , AgentDocID );
    	FLog.putFieldAbsolute( "Widget" , Index , Widget );
    	FLog.putFieldAbsolute( "Time" , Index , curDate );
    	FLog.putFieldAbsolute( "NodeID" , Index , NodeID );
    	FLog.putFieldAbsolute( "Terminate_Type" , Index , new Integer( TermType ) );
    	FLog.putFieldAbsolute( "Node_Comment" , Index , Comment );
    	FLog.putFieldAbsolute( "Node_Data" , Index , NodeData );
    	FLog.putFieldAbsolute( "ElapsedTime" , Index , new Integer( ElapsedTime ) );
    	FLog.putFieldAbsolute( "PageArgs" , Index , PageArgs );
    	// When running on the server nothing is flagged; elsewhere the row is marked for upload,
    	// and bReportToServer makes the next tick run the retry loop.
    	if ( bAlsoReportToServer && ! MainWin.isRunningOnServer() ) {
    		FLog.putFieldAbsolute( "Report_To_Server" , Index , Boolean.TRUE );
    		// now will need to attempt to send status to server
    		bReportToServer = true;
    	}
    	
    	// Upper-cased customer ID, document ID and widget joined with no separator.
    	String   summaryKey = CustomerID.toUpperCase() + AgentDocID.toUpperCase() + Widget.toUpperCase();

    	int      iSummaryIndex = -1;
    	if ( hashSummary.containsKey( summaryKey ) ) {
    		iSummaryIndex = ((Integer)hashSummary.get( summaryKey )).intValue();
    	} else {
    		iSummaryIndex = FSummary.initializeNewRecord();
    		hashSummary.put( summaryKey, new Integer( iSummaryIndex ) );
        	FSummary.putFieldAbsolute( "HashID" , iSummaryIndex , CustomerID );
        	FSummary.putFieldAbsolute( "DocumentID" , iSummaryIndex , AgentDocID );
        	FSummary.putFieldAbsolute( "Widget" , iSummaryIndex , Widget );
    	}
    	FSummary.putFieldAbsolute( "ElapsedTime" , iSummaryIndex , new Integer( ElapsedTime ) );
    	FSummary.putFieldAbsolute( "PageArgs" , iSummaryIndex , PageArgs );
    	// TermType 0 fills the success columns, 1 the fail columns and any other value the other
    	// columns, so the row keeps the latest outcome of each kind side by side.
    	if ( TermType == 0 ) {
        	FSummary.putFieldAbsolute( "Success_Node_ID" , iSummaryIndex , NodeID );
        	FSummary.putFieldAbsolute( "Success_Node_Comment" , iSummaryIndex , Comment );
        	FSummary.putFieldAbsolute( "Success_Node_Time" , iSummaryIndex , curDate );
        	FSummary.putFieldAbsolute( "Success_Node_Data" , iSummaryIndex , NodeData );
    	} else if ( TermType == 1 ) {
        	FSummary.putFieldAbsolute( "Fail_Node_ID" , iSummaryIndex , NodeID );
        	FSummary.putFieldAbsolute( "Fail_Node_Comment" , iSummaryIndex , Comment );
        	FSummary.putFieldAbsolute( "Fail_Node_Time" , iSummaryIndex , curDate );
        	FSummary.putFieldAbsolute( "Fail_Node_Data" , iSummaryIndex , NodeData );    		
    	} else {
        	FSummary.putFieldAbsolute( "Other_Node_ID" , iSummaryIndex , NodeID );
        	FSummary.putFieldAbsolute( "Other_Node_Comment" , iSummaryIndex , Comment );
        	FSummary.putFieldAbsolute( "Other_Node_Time" , iSummaryIndex , curDate );
        	FSummary.putFieldAbsolute( "Other_Node_Data" , iSummaryIndex , NodeData );     		
    	}
    	
    	// Tells the helper thread to flush both drivers.
    	Modified = true;
    }
    
    public static boolean reportToServer( String sArgs ) {
    	
    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportToServer" , Thread.currentThread() , null , 3 ,
				   "reportToServer s=" + sArgs );

    	String    sQuery = "/?Network=Aspect_Support_Server&ID=recordAgentStatus&" + sArgs;
    	
		// Change spaces to %20 and periods to %2E
		sQuery = charutil.replaceAllSubstrings( sQuery, " ", "%20" );
		sQuery = charutil.replaceAllSubstrings( sQuery, ".", "%2E" );

    	boolean   bStatus = false;
    	
    	// Tries plain http to AspectServerIP2 first, then https to AspectServerIP1; a response
    	// counts as success only when it begins with OK, ignoring case.
    	String    URL = "http://" + TMainWin.Application.getTokenValue( "AspectServerIP2"  ) + sQuery;
    	String    sResult = TAsciiInput.getContent( URL );

    	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportToServer" , Thread.currentThread() , null , 3 ,
   			                        "reportToServer http result=" + sResult );
    	
    	// OK sent message to server
    	if ( sResult.toUpperCase().startsWith( "OK" ) ) {
    		bStatus = true;
    	} else {

	    	// Error send to backup server
    		URL = "https://" + TMainWin.Application.getTokenValue( "AspectServerIP1" ) + sQuery;
    		sResult = TAsciiInput.getContent( URL );
    		
        	Aspect.MainWin.appendToLog( "TAgentStatus" , "reportToServer" , Thread.currentThread() , null , 3 ,
                                        "reportToServer https result=" + sResult );    		
  	    	
    		if ( sResult.toUpperCase().startsWith( "OK" ) ) {
    			bStatus = true;
    		}
    	}
    	
    	if ( ! bStatus ) {
    		
    		// As a last resort, and only when connected, the status is sent through a getWidget
    		// formula with extra source, document, widget and query arguments; success needs a
    		// result equal to ok, ignoring case.
    		if ( TFormulaEvaluator.isConnected() ) {
	    		// Error try and send through the notification queries widget
    
		    	sArgs += "&Source=" + TMainWin.Application.getTokenValue( "AspectServerHashID" );
		    	sArgs += "&DocumentID=" + "K4Ui6j3Y1rwlvukPkOqn25Em";
		    	sArgs += "&Widget=" + "Notification Queries";
		    	sArgs += "&query=" + "recordAgentStatus";
		    	sArgs += "&suppressdisplay=true";
		    	
	    		String    sFormula;
	    		sFormula = "getWidget(\"" + sArgs + "\")";
	    		sResult = objectutil.convertToString( new TFormulaEvaluator().getFormulaValue( sFormula ) );
	    		System.out.println( "reportToServer notification result=" + sResult );
	    		if ( sResult != null && sResult.equalsIgnoreCase( "ok" ) ) {
	    			bStatus = true;
	    		}
    		}
    	}
    	
    	// False means no route accepted the report, so the retry loop leaves the row to be tried
    	// again.
    	return bStatus;
    }
    
    public synchronized void actionPerformed( ActionEvent Event ) {
    	
    	// A tick that arrives while a helper thread is still running is dropped, not queued.
    	if ( bInActionPerformed ) {
    		// already performing action
    		return;
    	}
    	bInActionPerformed = true;
    	
        Thread  Helper = new Thread() {
        	public void run() {
        		try {
        		int   iRecords;
        		
		    	String  sCurrentDate = dateutil.formatDate( new Date() , "MMddyyyy" );
		    	// Locks the instance, so recordAgentStatus and recordAgentStatusLocally cannot
		    	// touch the queue or drivers while the log is replaced and the queue drained.
		    	synchronized ( TAgentStatus.this ) {
		    	if ( ! sCurrentDate.equalsIgnoreCase( BusinessDate ) ) {
		  		  	BusinessDate = sCurrentDate;
		  		  	// On a new date the log driver is disposed and opened again before any queued
		  		  	// report is recorded.
		  		  	FLog.dispose();
		  		  	FLog = new TAspectDriver( "Aspect_Agent_Status_Log" , 1 , true , false , "" );
		    	}
		    	
				while( arQueuedStatusReports.size() > 0 ) {
					// Queued strings are recorded with the server flag off, so they are never
					// marked for upload.
					recordAgentStatusLocally( (String)arQueuedStatusReports.get( 0 ) , false );
					arQueuedStatusReports.remove( 0 );
				}
		    	}
		    	
		    	// if connected to the internet, attempt to send any remaining
		    	// agent status messages up that have failed to get transmitted successfully
		    	if ( TFormulaEvaluator.isConnected() && bReportToServer && ! MainWin.isRunningOnServer() ) {
		    		// reset flag
		    		bReportToServer = false;
		    		// The flag is cleared before the scan; the loop stops at the first failed
		    		// send, which sets the flag again so the next tick tries once more.
		    		FLog.setActiveFilter( "Do_Report_To_Server",  true );
		    		iRecords = FLog.getRecordCount(); 
		    		if ( iRecords > 0 ) {
		    			String    sURL;
		    			for ( int i = 0; ( i < iRecords ) && ! bReportToServer; i++ ) {
		    				sURL = (String)FLog.getField( "Data_for_Report_To_Server" , i );
		    				int iTries = (Integer)FLog.getField( "Report_To_Server_Attempts" , i );
		    				// The attempt count is raised before sending, so failed tries are
		    				// counted too.
		    				FLog.putField( "Report_To_Server_Attempts" , i, new Integer( iTries + 1 ) );
		    				if ( reportToServer( sURL ) ) {
		    					FLog.putField( "Time_Reported_To_Server" , i, new Date() );
		    				} else {
		    					// still not sent
		    					bReportToServer = true;
		    				}
		        			// Every attempt changes the row, so both drivers are flushed below.
		        			Modified = true;
		    			}
		    		}
		    	}
		    	
		    	if ( Modified ) {
		    		FSummary.F.updateSourceFile();
		    		FLog.F.updateSourceFile();
		    		Modified = false;
		    	}
		    	
        		} finally {
		    	// Released in finally, so an exception in the helper cannot block every later
		    	// tick.
		    	bInActionPerformed = false;
        		}
        	}
        };
    	
        TFormulaEvaluator.waitForThreadCount();
        // Runs the helper at the lowest thread priority.
        Helper.setPriority( Thread.MIN_PRIORITY );
        Helper.start();    	
    }

    /**
     * Last node, path and data reported for one agent; reportAgentStatus compares against these
     * and then overwrites them.
     */
    private class TNotificationSent {
    	
    	String   NodeID = "", To = "", Data = "";
    	long     LastSend = 0L;
    	
    	public TNotificationSent( String sCurNode, String sCurPath, String sCurData ) {
    		NodeID = sCurNode;
    		To     = sCurPath;
    		Data   = sCurData;
    	}
    }
}
