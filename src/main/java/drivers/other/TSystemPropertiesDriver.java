/*
 * Presents a read-only table of PropertyDescription and PropertyValue rows. The first fourteen
 * rows are computed on each read: time, memory figures, local and external addresses, and
 * application directories. The remaining rows are the Java system properties. makeEditableFile
 * starts a background thread that looks up the addresses. A Swing timer, after five seconds and
 * then every second, announces the computed rows' current values to listeners. putField stores
 * nothing and only notifies.
 */
package drivers.other;

import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStructRecord;

import extensions.SwingWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.Timer;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.netutil;
import utility.objectutil;

public class TSystemPropertiesDriver extends TAbstractDriver {
	Properties SystemProperties = null;
	TDriverStructRecord DSRecPropertyValue = null;
	/**
	 * Number of computed rows; it must match cases 0 to 13 in both switches of getField.
	 */
	int cOtherProperties = 14;
	/**
	 * The four address fields stay null, and so read as null, until the background lookup thread
	 * fills them in.
	 */
	String LocalIPAddress = null;
	String LocalHostName = null;
	String ExternalIPAddress = null;
	String ExternalHostName = null;
	/**
	 * Count of refreshes in progress, used to skip a timer tick while an earlier refresh is still
	 * running.
	 */
	int cCallbacks = 0;
	Timer timer = null;



public TSystemPropertiesDriver(TApplication cApplication, TAppDriversObject cTableObject, int runMode, boolean CreateNulls) {
	super(cApplication, cTableObject, 1, CreateNulls);


	DSRecPropertyValue = DriverStruct.getField("PropertyValue");
	SystemProperties = System.getProperties();

	timer = new Timer(1000, new TimerListener());
	timer.setInitialDelay(5000);
	timer.start();
	}


public void dispose() {
	// Stopping the timer first keeps its listener from calling into the driver after disposal.
	timer.stop();
	super.dispose();
	}

	

public int makeEditableFile() {
	// Look up the network addresses in the background
	//
	new TSystemPropertiesDriverThread(this).start();
	return 1;
	}



public int getRecordCount() {
	if (SystemProperties==null) return cOtherProperties;
	return (cOtherProperties + SystemProperties.size());
	}




public boolean isDeleted(int RecordNo, StringBuilder UserObject) {
	return false;
	}




/**
 * Token and calculated fields are answered before the record number is considered; rows below
 * cOtherProperties are computed afresh on every call.
 */
public Object getField(TDriverStructRecord DSRecord, int RecordNo) {
	int cc;
	String Prop = "";


	// Sanity
	//
	if (DSRecord==null) return null;


	// Token handling
	//
	if (DSRecord.IsToken) {
		String TokenValue = TMainWin.Application.getTokenValue(DSRecord.ID);
		return objectutil.convertStringToFieldType(DSRecord.FieldType, TokenValue, 0);
		}


	// Calculated fields
	//
	if (DSRecord.IsCalculated) return calculateField(DSRecord, RecordNo);


	if (RecordNo < cOtherProperties) {
		if (DSRecord.FullID.equalsIgnoreCase("PropertyDescription")) {
			switch(RecordNo) {
				case 0: Prop = "Date/Time"; break;
				case 1: Prop = "Memory - Maximum allowable (kilobytes)"; break;
				case 2: Prop = "Memory - Currently allocated for use (kilobytes)"; break;
				case 3: Prop = "Memory - Unused (kilobytes)"; break;
				case 4: Prop = "Memory - In use (kilobytes)"; break;
				case 5: Prop = "Local IP Address"; break;
				case 6: Prop = "Local Host Name"; break;
				case 7: Prop = "External IP Address"; break;
				case 8: Prop = "External Host Name"; break;
				case 9: Prop = "Aspect Startup Directory"; break;
				case 10: Prop = "Aspect Home Directory"; break;
				case 11: Prop = "Aspect Core Package Location"; break;
				case 12: Prop = "Aspect Exec Directory"; break;
				case 13: Prop = "Aspect Execution Mode"; break;
				default: Prop = null; break;
				}
			return Prop;
			}
		else {
			String PropValue = null;
			Runtime rt = Runtime.getRuntime();
			switch(RecordNo) {
				case 0: Date d = new Date(System.currentTimeMillis());
						PropValue = (new SimpleDateFormat("MM-dd-yyyy HH:mm:ss")).format(d); break;
				// Bytes are divided by 1000, not 1024, so 2,048,000 bytes shows as "2048".
				case 1: PropValue = Long.toString(rt.maxMemory()/1000); break;
				case 2: PropValue = Long.toString(rt.totalMemory()/1000); break;
				case 3: PropValue = Long.toString(rt.freeMemory()/1000); break;
				case 4: PropValue = Long.toString((rt.totalMemory() - rt.freeMemory())/1000); break;
				case 5: PropValue = LocalIPAddress; break;
				case 6: PropValue = LocalHostName; break;
				case 7: PropValue = ExternalIPAddress; break;
				case 8: PropValue = ExternalHostName; break;
				case 9: PropValue = Application.parse_tokens("{workingdir}"); break;
				case 10: PropValue = Application.parse_tokens("{homedir}"); break;
				case 11: PropValue = Application.parse_tokens("{coredir}"); break;
				case 12: PropValue = Application.parse_tokens("{execdir}"); break;
				case 13: PropValue = Application.parse_tokens("{execmode}"); break;
				}
			return PropValue;
			}
		}
	else {
		// Java System properties
		//
		if (SystemProperties==null) return null;
		// Returns null for any row past the last system property.
		if (SystemProperties.size() <= (RecordNo - cOtherProperties)) return null;

		// Key order is whatever the property table's enumeration gives; it is walked from the
		// start on every call, so the rows keep their order only while the property set is
		// unchanged.
		Enumeration Enum = SystemProperties.keys();
		cc = 0;
		// Takes RecordNo minus cOtherProperties plus one steps: for row 16 the loop runs three
		// times and stops on the third key.
		while(cc <= (RecordNo - cOtherProperties)) {
			if (Enum.hasMoreElements()) Prop = (String)Enum.nextElement();
			cc++;
			}


		if (DSRecord.FullID.equalsIgnoreCase("PropertyDescription")) return Prop;
		if (DSRecord.FullID.equalsIgnoreCase("PropertyValue")) return (String)SystemProperties.get(Prop);
		}

	return null;
	}




public synchronized Object getFieldForTable(TDriverStructRecord DSRecord, int RecordNo) {
	return getField(DSRecord, RecordNo);
	}




public int putField(TDriverStructRecord DSRecord, int RecordNo, Object Value) {
	// The current value goes out as the old value and Value as the new one; nothing is stored, and
	// 0 is always returned.
	notifyListeners(RecordNo, DSRecord.FullID, getField(DSRecord, RecordNo), Value);
	return 0;
	}




public void updateOtherProperties () {
	int i;

	// Passes each computed row's current value as the new value, so listeners see fresh time and
	// memory readings.
	for(i=0; i < cOtherProperties; i++) putField(DSRecPropertyValue, i, getField(DSRecPropertyValue, i));
	}




class TimerListener implements ActionListener {
public void actionPerformed(ActionEvent e) {
	// Returns at once while a previous refresh is pending; finished below decrements the count
	// when that refresh completes.
	if (cCallbacks > 0) return;
	cCallbacks++;


	new SwingWorker() {
		// No background work is needed; finished performs the refresh.
		public Object construct() { return null; }
		public void finished () { updateOtherProperties(); cCallbacks--; }
		}.start();
	}
}




/**
 * Fills the driver's address fields; the external host name is looked up from the external IP, so
 * that lookup must come after it.
 */
public class TSystemPropertiesDriverThread extends Thread {
TSystemPropertiesDriver SystemPropertiesDriver;
public TSystemPropertiesDriverThread(TSystemPropertiesDriver cSystemPropertiesDriver) {
	super("TSystemPropertiesDriverThread");
	SystemPropertiesDriver = cSystemPropertiesDriver;
	}


public void run() {
	SystemPropertiesDriver.LocalIPAddress = netutil.getLocalIP();
	SystemPropertiesDriver.LocalHostName = netutil.getLocalHostName();
	SystemPropertiesDriver.ExternalIPAddress = netutil.getExternalIP();
	SystemPropertiesDriver.ExternalHostName = netutil.getHostName(SystemPropertiesDriver.ExternalIPAddress);
	}
}

}
