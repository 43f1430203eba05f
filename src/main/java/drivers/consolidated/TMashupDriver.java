/*
 * Builds one combined data driver from the rows of the Aspect_Mashup table whose ID matches this
 * driver's file name, and exposes it through the wrapper's WrappedDriver. The constructor
 * publishes the driver parameters as formula constants and then runs doMashup. doMashup expands
 * each enabled row into a list of parameter strings with getSet, opens one source driver per list
 * element on a background thread, waits for every thread, and then applies the rows in the order
 * they were created. Adding stacks sources into horizontal or vertical consolidated drivers,
 * merging writes records into the current result, and breaking links freezes the result into an
 * in-memory buffer; ConsolidatedDriver and CurrentOrientation carry that result between steps.
 */
package drivers.consolidated;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TAbstractDriverWrapper;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.files.TBinaryBuffer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TDriverMerge;
import utility.charutil;
import utility.dateutil;

public class TMashupDriver extends TAbstractDriverWrapper {
	private static TMainWin MainWin = Aspect.MainWin;
	/**
	 * Read from the application token for each instance; when true, steps are traced to the log
	 * and to standard output.
	 */
	private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTMashupDriver");
	/**
	 * Labels for the debug log, indexed by set type; the order matches the case numbers in getSet.
	 */
	private final static String arSetTypeDescription[] = {"None","Date","Time","Number","Letter","Delimited","Collection"};
	/**
	 * Driver definitions handed to newly built vertical and horizontal consolidated drivers; both
	 * are looked up once in the constructor.
	 */
	private TAppDriversObject AppDriversObjVert = null;
	private TAppDriversObject AppDriversObjHorz = null;
	/**
	 * Running result of the mashup. It is null until the first add, is replaced on an orientation
	 * change or by breakLinks, and becomes WrappedDriver at the end of doMashup.
	 */
	private TDriverInterface ConsolidatedDriver = null;
	/**
	 * -1 means no consolidated driver of a known orientation exists, so the next addDriver always
	 * builds a new one; 0 is horizontal, 1 is vertical.
	 */
	private int CurrentOrientation = -1;
	/**
	 * Init threads in the order they were started; doMashup waits on all of them and then applies
	 * them in this same order.
	 */
	private ArrayList arMashupRecordInit = new ArrayList();
	
	/**
	 * Snapshot of one mashup row for one set element. Every value is copied in the constructor
	 * because doMashup moves the same TMashupRecord to the next row before the thread finishes;
	 * run opens the source driver off the calling thread at minimum priority.
	 */
	private class TMashupRecordInit extends Thread {

		int MashupType;
		String AddDriverID;         
		int Orientation;
		String strKey_Fields;
		String Fields_To_Mash;
		String strAlias_Fields;
		String strFilter;
		String SetParams;
		boolean boolMergeAppend;
		boolean boolMergeNewRecordsOnly;
		String strMergeDestFilter;
		
		/**
		 * Stays null when run skips creation (row types other than 0 and 1, or an unknown driver
		 * ID); addDriver and mergeDriver then return false.
		 */
		TAspectDriver driver;		
		
		TMashupRecordInit(TMashupRecord mashuprec, String SetParams) {
			setPriority(MIN_PRIORITY);
			
			this.MashupType = mashuprec.getMashup_Type();
			this.AddDriverID = mashuprec.getDriver();			
			this.Orientation = mashuprec.getOrientation();
			this.strKey_Fields = mashuprec.getKey_Fields();
			this.Fields_To_Mash = mashuprec.getInclude_Fields();
			this.strAlias_Fields = mashuprec.getAlias_Fields();
			this.strFilter = mashuprec.getSource_Filter();			
			this.SetParams = SetParams;
			this.boolMergeAppend = mashuprec.getMerge_New_Records();
			this.boolMergeNewRecordsOnly = mashuprec.getMerge_New_Records_Only();
			this.strMergeDestFilter = mashuprec.getMerge_Destination_Filter();
			
			// A filter beginning with "=" is a formula, evaluated once here on the constructing
			// thread; the resulting string is then used as the literal filter.
			if (strFilter.startsWith("=")) { //evaluate filter
				Object oFilter = FormulaEvaluator.getFormulaValue(strFilter,-1,-1);
				strFilter = FormulaEvaluator.convertToString(oFilter);
			}
		}
		public void run() {
			// Only add (0) and merge (1) rows need a source driver, so threads for break-links
			// rows (2) do nothing.
			if ((MashupType == 0 || MashupType == 1) && Application.AppDrivers.getAppDriversObject(AddDriverID) != null) {
				driver = new TAspectDriver(AddDriverID,1,false,false,this.SetParams);				
				// A horizontal add with blank key fields is only logged as a warning; the driver
				// is still opened and added.
				if (MashupType == 0 && Orientation == 0 &&
						this.strKey_Fields.trim().length() == 0) {
					MainWin.appendToLog("TMashupDriver","addDriver",Thread.currentThread(),null,3,
							"No key fields defined when adding driver: " + AddDriverID);
				}
			}
		}		
	}
	
	/**
	 * The drivermode argument is not passed on, since super always receives 1. All source drivers
	 * are opened and combined before the constructor returns.
	 */
	public TMashupDriver(TApplication application, TAppDriversObject appdriversobject, int drivermode, boolean findfirst) {
		super(application,appdriversobject,1,findfirst);

		AppDriversObjVert = Application.AppDrivers.getAppDriversObject("ConsDriverVert");
		AppDriversObjHorz = Application.AppDrivers.getAppDriversObject("ConsDriverHorz");
		
		if(Debug) MainWin.appendToLog("TMashupDriver","init",Thread.currentThread(),null,3,"TMashup init" + " DriverParams=" + AppDriversObject.DriverParams);
		// The whole parameter string becomes "Params", and each key=value piece becomes "#key";
		// for example "Region=West|Level=5" sets #Region to West and #Level to 5. Pieces that do
		// not split into exactly two parts are skipped.
		FormulaEvaluator.setConstant("Params",AppDriversObject.DriverParams);
		String[] params = charutil.getSubStringArray(AppDriversObject.DriverParams,'|',false);
		String[] subparams;
		if (params != null) for (int x=0;x<params.length;x++) {
			subparams = charutil.getSubStringArray(params[x],'=',false);
			if (subparams != null && subparams.length == 2) {
				FormulaEvaluator.setConstant("#" + subparams[0],subparams[1]);
				}
			}
		
		doMashup();
	}

	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Returns the list of parameter strings for one row: [""] for type 0, elements of the form
	 * "Name=value", or null when the set is invalid, which makes doMashup skip the row. With a
	 * blank set name the elements are bare values.
	 */
	public ArrayList getSet(TMashupRecord mashuprec) {
		ArrayList set = new ArrayList();
		
		int iSetType = mashuprec.getSet_Type();
		
		if (iSetType == 0) { //if no set defined.  Do it once and return
			set.add("");				
			return set;
		}
		
		String strFilter = mashuprec.getSet_Filter();
		String strSetName = mashuprec.getSet_Name();
		// For example, a set name of "Col" becomes the prefix "Col=".
		if (strSetName.length() > 0) strSetName = strSetName + "=";
		
		String strSetStart = mashuprec.getSet_Start();
		String strSetEnd = mashuprec.getSet_End();
		Object oSetStart = FormulaEvaluator.getFormulaValue(strSetStart,-1,-1);
		Object oSetEnd = FormulaEvaluator.getFormulaValue(strSetEnd,-1,-1);
		if(Debug) MainWin.appendToLog("TMashupDriver","init",Thread.currentThread(),null,3,"TMashup.Creating set collection." + "  Type=" + arSetTypeDescription[iSetType] + " Start=" + oSetStart + " End=" + oSetEnd + " Filter=" + strFilter );
		
		// Types 1 to 5 need a non-null start value; the end value is also needed except for
		// delimited sets (5), which read only the start.
		if (iSetType != 6) { //collection sets do not use start and end values
			if (oSetStart == null) {
				MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid starting value in set:starting value " + strSetStart);
				return null;
			}
			if (oSetEnd == null && iSetType != 5) {
				MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid ending value in set:ending value " + strSetEnd);
				return null;
			}
		}
		
		switch (iSetType) {
			case 1: { 
				if (oSetStart instanceof Date == false) oSetStart = FormulaEvaluator.convertToDate(oSetStart); //if expression not returning date, convert it to date
				if (oSetEnd instanceof Date == false) oSetEnd = FormulaEvaluator.convertToDate(oSetEnd);
				if (oSetStart instanceof Date == false) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid starting date in mashup: " + strSetStart);
					return null;
				}
				if (oSetEnd instanceof Date == false) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid ending date in mashup: " + strSetEnd);
					return null;
				}
				if (Debug) {
					System.out.print("setStart = " + dateutil.formatDate((Date) oSetStart,"MM-dd-yyyy"));
					System.out.println(" setEnd = " + dateutil.formatDate((Date) oSetEnd,"MM-dd-yyyy"));
				}
				if (((Date)oSetStart).getTime() > ((Date)oSetEnd).getTime()) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Starting date is later than ending date." + ((Date)oSetStart).getTime() + ">" + ((Date)oSetEnd).getTime() );
					return null;
				}
				String strSetIncrement = mashuprec.getSet_Increment();
				Object oSetIncrementDays = FormulaEvaluator.getFormulaValue(strSetIncrement,-1,-1);
				int iIncrementDays = (int) FormulaEvaluator.convertToNumber(oSetIncrementDays);
				// Increments below one day are raised to 1 so the loop always advances. The end is
				// inclusive: with an end three days after the start and an increment of 2, the
				// elements are the start day and the start plus two days.
				if (iIncrementDays < 1) iIncrementDays = 1; 
				Date dCurrentDate = (Date) oSetStart;
				Date dEndDate = (Date) oSetEnd;
				String strSetIncrementPattern = mashuprec.getSet_Pattern();
				while (dCurrentDate.getTime() <= dEndDate.getTime()) {					
					set.add(strSetName + dateutil.formatDate(dCurrentDate,strSetIncrementPattern));				
					Calendar calNext = Calendar.getInstance();
					calNext.setTime(dCurrentDate);
					calNext.add(Calendar.DATE, iIncrementDays);
					// Advances by changing the start Date object in place; Calendar adds whole
					// calendar days in the default time zone.
					dCurrentDate.setTime(calNext.getTimeInMillis());
				}
				}
				break;

			case 2: { 
				if (oSetStart instanceof Date == false) oSetStart = FormulaEvaluator.convertToDate(oSetStart); //if expression not returning date, convert it to date
				if (oSetEnd instanceof Date == false) oSetEnd = FormulaEvaluator.convertToDate(oSetEnd);
				if (oSetStart instanceof Date == false) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid starting date in mashup: " + strSetStart);
					return null;
				}
				if (oSetEnd instanceof Date == false) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid ending date in mashup: " + strSetEnd);
					return null;
				}
				if (((Date)oSetStart).getTime() > ((Date)oSetEnd).getTime()) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Starting date is later than ending date." + ((Date)oSetStart).getTime() + ">" + ((Date)oSetEnd).getTime() );
					return null;
				}
				String strSetIncrement = mashuprec.getSet_Increment();
				Object oSetIncrementSeconds = FormulaEvaluator.getFormulaValue(strSetIncrement,-1,-1);
				int iIncrementSeconds = (int) FormulaEvaluator.convertToNumber(oSetIncrementSeconds);
				// The increment here is in seconds, at least 1. With an end ten seconds after the
				// start and an increment of 4, the elements fall at 0, 4 and 8 seconds.
				if (iIncrementSeconds < 1) iIncrementSeconds = 1; 
				Date dCurrentDate = (Date) oSetStart;
				Date dEndDate = (Date) oSetEnd;
				String strSetIncrementPattern = mashuprec.getSet_Pattern();
				while (dCurrentDate.getTime() <= dEndDate.getTime()) {					
					set.add(strSetName + dateutil.formatDate(dCurrentDate,strSetIncrementPattern));				
					dCurrentDate.setTime(dCurrentDate.getTime() + 1000L * iIncrementSeconds);
				}
				}
				break;
				
			case 3: { 				
				// Number sets require the evaluator to return a Double; unlike date sets, no
				// conversion is attempted.
				if (oSetStart instanceof Double == false) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid starting number in mashup: " + strSetStart);
					return null;	
				}
				if (oSetEnd instanceof Double == false) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid ending date in mashup: " + strSetEnd);
					return null;
				}
				
				double setStart = ((Double)oSetStart).doubleValue();
				double setEnd = ((Double)oSetEnd).doubleValue();
				
				if (Debug) {
					System.out.print("setStart = " + setStart);
					System.out.println(" setEnd = " + setEnd);
				}
				
				if (setStart > setEnd) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Starting number is later than ending number." + setStart + ">" + setEnd );
					return null;
				}
	
				String strIncrement = mashuprec.getSet_Increment();
				Object oIncrement = FormulaEvaluator.getFormulaValue(strIncrement,-1,-1);
				double increment = FormulaEvaluator.convertToNumber(oIncrement);
				// A zero or negative step becomes 1 so the loop always ends.
				if (increment <= 0) increment = 1;
								
				String strPattern = mashuprec.getSet_Pattern();
							
				NumberFormat df = NumberFormat.getInstance();
				((DecimalFormat)df).applyPattern(strPattern);
				// The step is added repeatedly to a double, inclusive of the end: 1 to 2 in steps
				// of 0.5 gives 1, 1.5 and 2.
				while (setStart <= setEnd) {					
					set.add(strSetName + df.format(setStart));				
					setStart += increment;
				}
				}
				break;
				
			case 4: {
				if (oSetStart instanceof String == false) oSetStart = FormulaEvaluator.convertToString(oSetStart);
				if (oSetEnd instanceof String == false) oSetEnd = FormulaEvaluator.convertToString(oSetEnd);
				
				if (((String)oSetStart).length() == 0) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid starting character in mashup: " + oSetStart);
					return null;
				}
				if (((String)oSetEnd).length() == 0) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Invalid ending character in mashup: " + oSetStart);
					return null;
				}
				// Only the first character of each bound is used, compared by character code. "A"
				// to "E" with an increment of 2 gives A, C and E.
				int setStart = ((String)oSetStart).charAt(0);
				char setEnd = ((String)oSetEnd).charAt(0);
				if (setStart > setEnd) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Starting character is greater than ending character." + ((String)oSetStart).charAt(0) + ">" + ((String)oSetEnd).charAt(0) );
					return null;
				}
				
				String strSetIncrement = mashuprec.getSet_Increment();
				Object oSetIncrementDays = FormulaEvaluator.getFormulaValue(strSetIncrement,-1,-1);
				int iIncrementDays = (int) FormulaEvaluator.convertToNumber(oSetIncrementDays);
				if (iIncrementDays <= 0) iIncrementDays = 1; 
				while (setStart <= setEnd) {
					set.add(strSetName + String.valueOf((char)setStart));
					setStart += iIncrementDays;	 					
				}
				}
				break;
			
			case 5: {
				if (oSetStart instanceof String == false) oSetStart = FormulaEvaluator.convertToString(oSetStart);
				// The start value is a comma-separated list. With the set name "Col", "x,y" gives
				// "Col=x" and "Col=y".
				String[] delimitedSets = charutil.getSubStringArray((String)oSetStart,',',true);
				if (delimitedSets == null || delimitedSets.length == 0) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Empty delimited string in mashup: " + oSetStart);
					return null;
				}
				for (int x=0;x<delimitedSets.length;x++) {
					set.add(strSetName + delimitedSets[x]);
				}
				}
				break;
				
			case 6: {
				if (oSetStart instanceof String == false) oSetStart = FormulaEvaluator.convertToString(oSetStart);
				
				// The set filter is used only here, to narrow the collection.
				String Collection = mashuprec.getSet_Collection();
				if (Debug) MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Mashup - creating set with" + " Collection=" + Collection + " Filter=" + strFilter);
				TComboBoxColl cocoll = Application.AppCollections.getCollection(Collection,new StringBuilder(strFilter),FormulaEvaluator,false,this.getDriverParams(),"");
				if (cocoll == null || cocoll.size() == 0) {
					MainWin.appendToLog("TMashupDriver","getSet",Thread.currentThread(),null,4,"Mashup Error: Collection contains no elements.  Collection=" + Collection + " Filter=" + strFilter);
					return null;
				}
				// Option 0 takes the collection keys; any other option takes the displayed values.
				ArrayList cocollarray = (mashuprec.getSet_Collection_Option() == 0) ? 
						cocoll.getKeys() : cocoll.getValues();
				for (int x=0;x<cocollarray.size();x++) {
					set.add(strSetName + (String) cocollarray.get(x));
				}
				// Released once its strings have been copied into the set.
				cocoll.dispose();
				}
				break;
			
			}
		
		return set;		
	}

	public int makeEditableFile() {
		return 1;
	}
	
	public boolean isFiltered() {
		// True once any enabled row with a usable set has a non-blank source filter; nothing
		// resets it.
		return IsFiltered;
	}
	
	public void doMashup() {
		String strDriverParams;
		int i;

		// Reads the mashup rows whose ID equals this driver's file name, sorted by Virtual_Index,
		// so rows are applied in that order.
		TAspectDriver mashup = new TAspectDriver("Aspect_Mashup",0,true,false,"");
		mashup.setSortOptions(new String[] {"Virtual_Index"},false);	//sort
		mashup.setActiveFilter("ID=\"" + AppDriversObject.FileName.toString() + "\"",true);
		int iRecCount = mashup.getRecordCount();
		
		if (iRecCount == 0) {
			MainWin.appendToLog("TMashupDriver","doMashup",Thread.currentThread(),null,3,"Cannot locate any mashup commands for " + AppDriversObject.FileName.toString());
			mashup.dispose();
			return;			
		}
		
		// A single record object is repositioned for each row with setRecord.
		TMashupRecord mashuprec = new TMashupRecord(mashup,0); //construct to take initial record
			
		for(i=0;i<iRecCount;i++) {			
			mashuprec.setRecord(i);
			if (mashuprec.getEnabled() == false) continue; //if record not enabled, skip
			
			ArrayList set = getSet(mashuprec);
			if (Debug) {
				if (set == null) System.out.println("No elements returned in set");
				else {
					System.out.println("Elements in set: ");
					for (int x=0;x<set.size();x++) {
						System.out.println("  Element [" + x + "] " + set.get(x).toString());
					}
				}
			}
			
			// An invalid set skips the whole row; getSet has already logged the reason.
			if (set == null) continue;
			
			if (mashuprec.getSource_Filter().length() > 0) IsFiltered = true;
				
			// For example, DriverParams "A=1", element "Col=B" and row params "X=2" give
			// "A=1|Col=B|X=2|SetName=B". For a type 0 row, the element "" with DriverParams "A=1"
			// gives "A=1||SetName=".
			for (int x=0;x<set.size();x++) {						
				String strSetParams = (String)set.get(x);
				strDriverParams = AppDriversObject.DriverParams;
				if (strDriverParams.length() > 0) strDriverParams = strDriverParams + "|" + strSetParams;
				else strDriverParams = strSetParams;
				String strRecDriverParams = mashuprec.getDriver_Params();
				if (strRecDriverParams.length() > 0) strDriverParams = strDriverParams + "|" + strRecDriverParams;
				
				String strTempSet = (String)set.get(x);
				int delim = strTempSet.indexOf('=');
				// The name prefix is stripped only when an '=' is followed by at least one
				// character, so "Col=" is passed through whole.
				if (delim >= 0 && delim < strTempSet.length()-1) strTempSet = strTempSet.substring(delim+1);
				
				strDriverParams = strDriverParams + "|SetName=" + strTempSet;
				
				TMashupRecordInit ainit = new TMashupRecordInit(mashuprec,strDriverParams);				
				arMashupRecordInit.add(ainit);
				// Each thread starts at once, so the source drivers for all rows and elements may
				// open concurrently.
				ainit.start();
				}
							
		}
		
		// wait until every driver init thread has finished
		boolean allDriversReady = false;
		// Polls isAlive once a second with no time limit, so the constructor waits for the slowest
		// thread; interruptions of the sleep are ignored.
		while (!allDriversReady) {
			if(Debug) MainWin.appendToLog("TMashupDriver","doMashup",Thread.currentThread(),null,10,"Waiting for drivers to initialize...");
			allDriversReady = true;
			for (int x=0;allDriversReady && x<arMashupRecordInit.size();x++) {
				if (((TMashupRecordInit)arMashupRecordInit.get(x)).isAlive()) allDriversReady = false;
			}

			if (!allDriversReady) try {
				Thread.sleep(1000);
			}
			catch(Exception e) {
			}
			
		}
		
		// Rows are applied in list order, not in thread completion order, so the result depends on
		// the order of the rows and set elements.
		for (i=0;i<arMashupRecordInit.size();i++) {
			TMashupRecordInit ainit = (TMashupRecordInit)arMashupRecordInit.get(i);

			switch (ainit.MashupType) {
				// A merge first freezes the current result into a buffer, so the merge writes into
				// that copy and not into the linked source drivers.
				case 1:
					breakLinks();					
					mergeDriver(ainit);
					break;
				case 0:
					addDriver(ainit);
					break;
				case 2:
					breakLinks();
					break;
				default:
					break;
			}
		}
		
		// The mashup table is released only after every row has been read; the init threads hold
		// their own copies of its values.
		mashup.dispose();
		
		// If no row was ever added, WrappedDriver keeps whatever the superclass set.
		if (this.ConsolidatedDriver != null) this.WrappedDriver = this.ConsolidatedDriver;
		
	} //end doMashup

	public boolean addDriver(TMashupRecordInit ainit) {
		if (Debug) {
			MainWin.appendToLog("TNashupDriver","addDriver",Thread.currentThread(),null,10,"Mashing driver ID: " + ainit.AddDriverID + " Params: " + ainit.SetParams);
		}
				
		if (ainit.driver == null) return false;
		
		// On an orientation change, a consolidated driver of the requested type is built, and the
		// previous result, if any, becomes its first source with blank aliases, fields and filter.
		// For example, rows H, H, V give a horizontal driver with two sources, which then becomes
		// the first source of a vertical driver.
		if (ainit.Orientation != this.CurrentOrientation) {
			TAbstractDriver newConsolidatedDriver = null;
			if (ainit.Orientation == 0) {
				newConsolidatedDriver = (TAbstractDriver) new TConsolidatedHorzDriver(this.Application,AppDriversObjHorz,1,true);
				this.CurrentOrientation = 0;
				if (this.ConsolidatedDriver != null) ((TConsolidatedHorzDriver)newConsolidatedDriver).addDriver(this.ConsolidatedDriver,"","","","");
			}
			else {
				newConsolidatedDriver = (TAbstractDriver) new TConsolidatedVertDriver(this.Application,AppDriversObjVert,1,true);
				this.CurrentOrientation = 1;
				if (this.ConsolidatedDriver != null) ((TConsolidatedVertDriver)newConsolidatedDriver).addDriver(this.ConsolidatedDriver,"","","");
			}
			this.ConsolidatedDriver = newConsolidatedDriver;
		}
			
		// The new source is added with the row's aliases, fields and filter; key fields apply only
		// to horizontal joins.
		if (ainit.Orientation == 0) {
			((TConsolidatedHorzDriver)ConsolidatedDriver).addDriver(ainit.driver.F,ainit.strAlias_Fields,ainit.Fields_To_Mash,ainit.strFilter,ainit.strKey_Fields); 			
		}
		else {
			((TConsolidatedVertDriver)ConsolidatedDriver).addDriver(ainit.driver.F,ainit.strAlias_Fields,ainit.Fields_To_Mash,ainit.strFilter);
		}
		
		if (Debug) {
			MainWin.appendToLog("TNashupDriver","addDriver",Thread.currentThread(),null,10,"Mashing driver ID: " + ainit.AddDriverID + " Complete");
		}
		
		return true;
		
	}	//end addDriver

	/**
	 * Does nothing when no result exists yet, returning true, so merge rows before the first add
	 * have no effect. Otherwise the result is wrapped in an aspect driver filtered by "true", so
	 * every record is addressed, and TDriverMerge receives the row's append, new-only, filter,
	 * key, field and alias settings; its result string is only logged.
	 */
	private boolean mergeDriver(TMashupRecordInit ainit) {
		if (Debug) {
			MainWin.appendToLog("TNashupDriver","addDriver",Thread.currentThread(),null,10,"Merging driver ID: " + ainit.AddDriverID);
		}
		if (ConsolidatedDriver == null) return true;
		if (ainit.driver == null) return false;
		
		TAspectDriver destaspectdriver = new TAspectDriver(Aspect.MainWin.Application,AppDriversObject,(TAbstractDriver)ConsolidatedDriver,true,false);
		destaspectdriver.setActiveFilter("true",true);
		
		TDriverMerge driverMerge = new TDriverMerge(ainit.boolMergeAppend,
				destaspectdriver,ainit.strMergeDestFilter,ainit.driver,ainit.strFilter,ainit.strKey_Fields,ainit.Fields_To_Mash,ainit.strAlias_Fields,ainit.boolMergeNewRecordsOnly);
		
		String mergeresult = driverMerge.merge();
		
		if (Debug) MainWin.appendToLog("TMashupDriver","doMashup",Thread.currentThread(),null,3,"Merge Result: " + mergeresult);
		
		// Releases the wrapper's filter once the merge is done.
		destaspectdriver.getAspectDriverFilter().dispose();
		
		return true;
		
	}
	
	/**
	 * Copies the result's structure and records into a TBinaryBuffer and disposes the old result,
	 * which drops its links to the source drivers. Resetting the orientation to -1 makes the next
	 * add build a fresh consolidated driver with the buffer as its first source.
	 */
	private boolean breakLinks() {
		if (Debug) {
			MainWin.appendToLog("TNashupDriver","addDriver",Thread.currentThread(),null,10,"Breaking links to source drivers");
		}
		if (ConsolidatedDriver == null) return true;
		
		TBinaryBuffer newdriver = new TBinaryBuffer(Aspect.MainWin.Application,AppDriversObject,1,false);
		newdriver.setDriverStruct(ConsolidatedDriver.getDriverStruct());
		newdriver.copyDriver(ConsolidatedDriver,null,null);
		ConsolidatedDriver.dispose();
		ConsolidatedDriver = newdriver;					
		this.CurrentOrientation = -1;
		return true;
		
	}
}
