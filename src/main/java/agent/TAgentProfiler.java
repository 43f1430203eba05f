/*
 * Counts how often each agent node runs and how long it takes before its child node runs. It keeps
 * one TAgentProfilerObj per agent name and node ID in a table that is saved to a text file for
 * each day. nodeExecuted, called from the agent run thread, loads the table from that file on
 * first use and updates or creates the node's record. When a terminate node is reached, it walks
 * the parent links back to the start to number the steps of the path. A Swing timer calls
 * actionPerformed every five seconds; it writes the table only when something changed and empties
 * it when the date changes. Every method that touches the table synchronizes on the instance, so
 * the run thread and the timer thread cannot interleave on it.
 */
package agent;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Timer;

import utility.TFile;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;

public class TAgentProfiler implements ActionListener {

    private TMainWin      MainWin    = Aspect.MainWin;
    
    /**
     * MMddyyyy stamp of the day being profiled; it is part of the file name, so changing it
     * switches which file is read and written.
     */
    private String        WorkingDate  = dateutil.formatDate( new Date(), "MMddyyyy" );
    /**
     * Key is the upper-cased agent name, '_' and the upper-cased node ID; null until the first
     * nodeExecuted loads the file, and writeToFile treats null as nothing to save.
     */
    private Hashtable     hNodes       = null;
    /**
     * Set by every nodeExecuted and cleared after the timer writes, so idle periods cause no disk
     * writes.
     */
    private boolean       Modified     = false;
    
    private Timer         CallbackTimer = null;
    
    //================================================
    //
    
    public TAgentProfiler() {
       // Fires on the Swing event thread every 5000 ms and repeats; it starts at construction, so
       // saving begins as soon as the profiler exists.
       CallbackTimer = new Timer( 5000, (ActionListener)this );
       CallbackTimer.start();
    }
    
    //================================================
    // Called From TAgentRun Thread
    
    public synchronized TAgentProfilerObj nodeExecuted( String sNodeInfo , TAgentProfilerObj Parent ) {
    	
    	// Lazy load, so this run's updates are added to the day's saved counts rather than
    	// replacing them.
    	if ( hNodes == null ) readFromFile();
    	
    	long		         lCurTime;
    	TAgentProfilerObj    ProfileObj = null;
    	
    	// sNodeInfo must split into exactly six comma fields: index 0 is not read, then agent
    	// name, node type, node ID, termination type and comment. For example
    	// "x,Agent1,AgentTerminate,N7,2,done" gives key AGENT1_N7 and TermType 2. Any other field
    	// count logs a message and returns null, so callers must handle null.
    	String[]  saLine = charutil.getSubStringArray( sNodeInfo , ',' , false );
    	if ( saLine == null || saLine.length != 6 ) {
    		System.out.println( "Error initializing agent profile: " + sNodeInfo );
    		return null;
    	}
    	
    	String       sKey = saLine[1].toUpperCase() + "_" + saLine[3].toUpperCase();
    	// Single quotes become double quotes, and the //comma// marker is turned back into a comma
    	// after the split so it cannot add fields.
    	String       sNodeComment = charutil.replaceAllSubstrings( saLine[5] , "'" , "\"" );
    	    	                     sNodeComment = charutil.replaceAllSubstrings( sNodeComment , "//comma//" , "," );
    	int          iTermtype    = charutil.ival( saLine[4] );
    	     	 
    	// does object exist?
    	
    	if ( hNodes.containsKey( sKey ) ) {
    		ProfileObj = (TAgentProfilerObj)( hNodes.get( sKey ) );
    		ProfileObj.NodeType = saLine[2];
    		ProfileObj.TermType = iTermtype;
    		ProfileObj.Comment  = sNodeComment;
    	} else {
    		// create
    	    ProfileObj = new TAgentProfilerObj( saLine[1] , saLine[2] ,
    		      		        				saLine[3] , iTermtype , sNodeComment );
    	    hNodes.put( sKey , ProfileObj );
    	}
    	
        lCurTime = new Date().getTime();
    	ProfileObj.Count      += 1;
    	ProfileObj.LastUpdate  = lCurTime;
    	
    	// The gap between the parent's last run and this node's run is added to the parent, so
    	// ElapsedTime measures time spent in a node before control moved on; a parent whose
    	// LastUpdate is 0 adds nothing.
    	if ( Parent != null ) {
    		ProfileObj.ParentNode = Parent.ID;
    		if ( Parent.LastUpdate > 0 ) Parent.ElapsedTime += ( lCurTime - Parent.LastUpdate );
    	}
    	
    	// Path numbering runs for terminate nodes until PathRecorded is set, which happens only if
    	// the walk reaches an AgentStart node; otherwise it is tried again on later runs.
    	if ( ! ProfileObj.PathRecorded && ProfileObj.NodeType.equalsIgnoreCase( "AgentTerminate" ) ) {
    		
    		// Caps the walk at 500 ancestors, so a cycle in the parent links cannot loop forever.
    		int    iSafety = 500;
    		
    		ArrayList   alNodes = new ArrayList();
    		String      sNode   = ProfileObj.ParentNode.trim();
    		
    		while( alNodes.size() < iSafety && sNode.length() > 0 ) {
				// Parents are looked up under this terminate node's agent name, so a path stays
				// within one agent; a missing parent or an empty ParentNode ends the walk.
				TAgentProfilerObj   aPObj = (TAgentProfilerObj)hNodes.get( ProfileObj.Name.toUpperCase() + "_" + sNode.toUpperCase() );
				if ( aPObj != null ) {
					if ( aPObj.NodeType.equalsIgnoreCase( "AgentStart" ) ) {
						// we are back to start of path
						ProfileObj.PathRecorded = true;
					}
					alNodes.add( aPObj );
					sNode = aPObj.ParentNode.trim();
				} else {
					sNode = "";
				}
    		}
    		
			if ( alNodes.size() < iSafety ) {
				int  iStep = 0;
				// alNodes holds ancestors nearest first, so walking it backwards numbers the
				// farthest one 0. For Start <- A <- Terminate, Start gets step 0, A step 1 and the
				// terminate node step 2, all with the terminate node's ID as Path.
				for( int i = ( alNodes.size() -1 ); i >= 0; i-- ) {
					TAgentProfilerObj    aPObj = (TAgentProfilerObj)alNodes.get( i );
					aPObj.Step = iStep;
					aPObj.Path = ProfileObj.ID;
					iStep++;
				}
				// set self steps
		   	    	ProfileObj.Step = alNodes.size();
		   	    	ProfileObj.Path = ProfileObj.ID;
			} else {
				System.out.println( "An error has occurred calculating the path for " +
						            ProfileObj.Name + "_" + ProfileObj.ID );
			}
    	}
    	
    	// change has been made
    	Modified = true;
    	
    	return ProfileObj;
    }
    
    //================================================================
    // 
    
    private synchronized String getProfileFilename() {
    	// Home directory plus agents/Agent_Profile_, the WorkingDate stamp and .txt, so each day
    	// has its own file.
    	return ( new StringBuilder().append( TMainWin.Application.getHomeDir() )
    					     .append( "agents/Agent_Profile_" )
					         .append( WorkingDate )
					         .append( ".txt" ) ).toString(); 
    }
    
    //================================================================
    // 
    
    private synchronized void readFromFile() {
        
        String       sFilename;
        String[]     saNodes,  saFields;

        // Either way the table starts empty; if no file exists yet it stays empty and the day's
        // counts start at zero.
        if ( hNodes != null ) {
        	hNodes.clear();
        } else {
        	hNodes = new Hashtable();
        }
        
        sFilename = getProfileFilename();
        
        File Disk = new File( sFilename );
        if ( !Disk.exists() ) return;
        
        try {
        	
       	    RandomAccessFile F = new RandomAccessFile( sFilename , "r" );
       	        	
       	    F.seek( 0 );
       	    // The whole file is read in one call into a buffer sized to its length; carriage
       	    // returns are then removed and the text is split into lines on newline.
       	    byte[]   bytes = new byte[ (int)Disk.length() ];
       	    F.read( bytes );
       	    F.close();
       	    
       	    saNodes = charutil.getSubStringArray( 
       	    		      charutil.removeChar( new String( bytes ).trim() , '\r' ), '\n' , false );
       	    
        	if ( saNodes == null ) return;
        	
        	for ( int i = 0; i < saNodes.length; i++ ) {
        		
        	    saFields = charutil.getSubStringArray( saNodes[i] , ',' , true );
        	    
        	    boolean   bErr = false;
        	    if ( saFields == null ) {
        	    	bErr = true;
        	    } else {
        	    	// A valid line has twelve fields: the eleven values writeToFile writes plus
        	    	// its trailing EOL marker. The third field must also be a positive number or
        	    	// the text AgentStart.
        	    	bErr = ( saFields.length != 12 );
        	    	if ( ! bErr ) {
        	    		bErr = ! ( ( charutil.ival( saFields[2] ) > 0 ) ||
        	    				   ( saFields[2].equalsIgnoreCase( "AgentStart" ) ) );
        	    	}
        	    }
        	    if ( bErr ) {
        	    	System.out.println( "Error parsing agent profile record: " + i );
        	    	// One bad line discards everything loaded so far, so the table holds either
        	    	// the whole file or nothing; the next save then replaces the file with only
        	    	// new data.
        	    	hNodes.clear();
        	    	return;
        	    
        	    } else {
        	    	
        	    	// name, type, id, count, time, comment, term type, parent, path, step, path recorded
        	        TAgentProfilerObj   aObj = new TAgentProfilerObj( saFields[0] , saFields[1] , saFields[2] ,
        	        		                                          charutil.ival( saFields[6] ) ,
        	        		                                          saFields[5] );
        	        aObj.Count        = charutil.ival( saFields[3] );
        	        aObj.ElapsedTime  = charutil.ival( saFields[4] );
        	        aObj.ParentNode   = saFields[7];
        	        aObj.Path         = saFields[8];
        	        aObj.Step         = charutil.ival( saFields[9] );
        	        aObj.PathRecorded = charutil.boolval( saFields[10] );
        	        
        	        // Uses the same key format that nodeExecuted builds, so loaded records are
        	        // found and updated rather than duplicated.
        	        hNodes.put( aObj.Name.toUpperCase() + "_" + aObj.ID.toUpperCase() , aObj );
        	    }
        	}
       	        	    
        } catch( Exception e ) {
        	System.out.println( "Error reading agent profile stats: " + e.toString() );
		}
    }

  //================================================
    //
    
    public synchronized void actionPerformed( ActionEvent Event ) {
    	
    	// called by timer, every five seconds
    	
    	if ( ! Modified ) return;
    	
    	// Writes before the date check, so the day's last changes go into that day's file before
    	// WorkingDate moves on.
    	writeToFile();
    	Modified = false;
    	
    	// has day changed?
    	String  sCurrentDate = dateutil.formatDate( new Date() , "MMddyyyy" );
    	if ( ! sCurrentDate.equals( WorkingDate ) ) {
    		// reinitialize for next day
    		WorkingDate = sCurrentDate;
    		// Clearing rather than nulling the table means the next nodeExecuted does not reload,
    		// and the new day's counts start at zero.
    		hNodes.clear();
    	}
    }

    //================================================================
    // 
    
    public synchronized void writeToFile() {
        
        String                  sFilename, sCur;
    	TAgentProfilerObj       aObj;
        StringBuilder           sb;
        
        // Nothing has been loaded or executed yet, so there is nothing to save.
        if ( hNodes == null ) return;
        
        sb = new StringBuilder();
        
        Enumeration  eH = hNodes.keys();
        while( eH.hasMoreElements() ) {
        	sCur = (String)eH.nextElement();
        	// Each record becomes one line in the field order readFromFile expects. Double quotes
        	// are stripped from the name and comment, single quotes from the name and line breaks
        	// from the comment. Each line then ends with EOL and CRLF.
        	aObj = (TAgentProfilerObj)hNodes.get( sCur );
        	// name, type, id, count, time, comment, term type, parent, path, step, path recorded
        	sCur = "\"" + charutil.removeChar( charutil.removeChar( aObj.Name , '"' ), '\'' )        + "\"," +
        		   aObj.NodeType                                                   + "," +
        		   aObj.ID                                                         + "," +		    		   
        		   Long.toString( aObj.Count )                                     + "," +
        		   Long.toString( aObj.ElapsedTime )                               + "," +
        		   "\"" + charutil.removeChar( charutil.removeChar( charutil.removeChar( aObj.Comment , '"' ) , '\n' ) , '\r' ) + "\"," +
        		   aObj.TermType                                                   + "," +
        		   aObj.ParentNode                                                 + "," +
        		   aObj.Path                                                       + "," +
        		   Integer.toString( aObj.Step )                                   + "," +
        		   Boolean.toString( aObj.PathRecorded )                           + "," + "EOL\r\n";

        	sb.append( sCur );
        }
        	
        try {

        	sFilename = getProfileFilename();
        	
        	TFile F = new TFile( sFilename );
        	F.validatePathToFile( true );
        	// The old file is deleted and a new one written; if the file still exists after
        	// deletion, the write is skipped and the old contents stay.
        	dosutil.deleteFile( F );
        	if ( ! F.exists() ) {
        	    	// Mode rwd requires each write of the file content to reach the storage device
        	    	// synchronously.
        	    	RandomAccessFile   Pro = new RandomAccessFile( sFilename , "rwd" );
            		Pro.write( sb.toString().getBytes() );
            		Pro.close();
        	} else {
        		System.out.println( "Unable to overwrite agent profiler records" );
        	}
        	
        } catch( Exception e ) {
        	System.out.println( "Error writing agent profile stats: " + e.toString() );
		}
    }

}
