/*
 * Gives a cursor-style view of one record held by a TAspectDriver. Each getter asks the driver for
 * one named column at the current RecordNumber and casts the result to the expected type.
 * setRecord moves the cursor, so one instance can step through many records without being rebuilt.
 */
package drivers.consolidated;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

public class TMashupRecord {

	/**
	 * Read once when the class loads, so Aspect.MainWin must already be set before this class is
	 * first touched, or loading it fails.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	/**
	 * The token is read only at class initialization, so later changes to it are not seen here.
	 */
	private static boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTTransportRecord");
	TAspectDriver driver;
	int RecordNumber;

	public TMashupRecord(TAspectDriver driver, int record) {
		this.driver = driver;
		RecordNumber = record;
	}

	/**
	 * No range check is done here, and the index is passed to the driver as is.
	 */
	public void setRecord(int curRecord) {
		RecordNumber = curRecord;
	}

	/**
	 * Boolean and Integer getters unbox the driver's value, so a null field throws
	 * NullPointerException and a value of another type throws ClassCastException.
	 */
	public boolean getEnabled() {
		return ((Boolean)driver.getField("Enabled",RecordNumber)).booleanValue();
	}

	public int getMashup_Type() {
		return ((Integer)driver.getField("Mashup_Type",RecordNumber)).intValue();
	}

	public String getDriver() {
		return (String)driver.getField("Driver",RecordNumber);
	}

	public String getDriver_Params() {
		return (String)driver.getField("Driver_Params",RecordNumber);
	}

	public int getOrientation() {
		return ((Integer)driver.getField("Orientation",RecordNumber)).intValue();
	}

	public String getKey_Fields() {
		return (String)driver.getField("Key_Fields",RecordNumber);
	}

	public String getInclude_Fields() {
		return (String)driver.getField("Include_Fields",RecordNumber);
	}

	public String getAlias_Fields() {
		return (String)driver.getField("Alias_Fields",RecordNumber);
	}

	public String getSource_Filter() {
		return (String)driver.getField("Source_Filter",RecordNumber);
	}

	public boolean getMerge_New_Records() {
		return ((Boolean)driver.getField("Merge_New_Records",RecordNumber)).booleanValue();
	}

	public boolean getMerge_New_Records_Only() {
		return ((Boolean)driver.getField("Merge_New_Records_Only",RecordNumber)).booleanValue();
	}

	public String getMerge_Destination_Filter() {
		return (String)driver.getField("Merge_Destination_Filter",RecordNumber);
	}

	public int getSet_Type() {
		return ((Integer)driver.getField("Set_Type",RecordNumber)).intValue();
	}

	public String getSet_Name() {
		return (String)driver.getField("Set_Name",RecordNumber);
	}

	public String getSet_Start() {
		return (String)driver.getField("Set_Start",RecordNumber);
	}

	public String getSet_End() {
		return (String)driver.getField("Set_End",RecordNumber);
	}

	public String getSet_Increment() {
		return (String)driver.getField("Set_Increment",RecordNumber);
	}

	public String getSet_Pattern() {
		return (String)driver.getField("Set_Pattern",RecordNumber);
	}

	public String getSet_Collection() {
		return (String)driver.getField("Set_Collection",RecordNumber);
	}

	public int getSet_Collection_Option() {
		return ((Integer)driver.getField("Set_Collection_Option",RecordNumber)).intValue();
	}

	/**
	 * String getters pass null through unchanged.
	 */
	public String getSet_Filter() {
		return (String)driver.getField("Set_Filter",RecordNumber);
	}

}
