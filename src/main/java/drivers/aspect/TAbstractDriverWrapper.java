/*
 * Forwards nearly every driver operation to a second driver held in WrappedDriver, so a subclass
 * can sit in front of an existing driver and override only the calls it needs to change.
 * WrappedDriver must be set before any forwarding method runs, because most calls use it without a
 * null check; only setAspectDriver and the two getComboBoxColl overloads allow it to be null. The
 * undo manager and the aspect driver are pushed down to the wrapped driver, so both objects share
 * them.
 */
package drivers.aspect;

import collections.TComboBoxColl;

import java.io.IOException;
import java.util.ArrayList;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;

public abstract class TAbstractDriverWrapper extends TAbstractDriver {
	/**
	 * Target of every forwarded call; the constructor never assigns it, so it starts null and must
	 * be set from outside.
	 */
	public TDriverInterface WrappedDriver = null;
	public boolean IsWrappedDriver = false;
	/**
	 * Always passes true as the superclass's last argument, whatever the caller supplies, and
	 * stores the isDriverActive argument in IsWrappedDriver.
	 */
	public TAbstractDriverWrapper(TApplication objApplication, TAppDriversObject objAppDriversObject, int driverOpenMode, boolean isDriverActive) {
		super(objApplication, objAppDriversObject, driverOpenMode, true);
		IsWrappedDriver = isDriverActive;
	}
	// Undo
	public void createUndoManager() {
		// One TUndoManager is created for the wrapper, and the same instance is given to the
		// wrapped driver, so edits made through either object go into one undo history; the cast
		// requires the wrapped driver to extend TAbstractDriver.
		undoManager = new TUndoManager(this);
		((TAbstractDriver) WrappedDriver).undoManager = undoManager;
	}
	// File Maintenance Methods
	public void dispose() {
		WrappedDriver.dispose();
	}
	public String getFileName() {
		return WrappedDriver.getFileName();
	}
	public void setAspectDriver(TAspectDriver ad) {
		// Kept on the wrapper as well as forwarded, and the null check lets this run before
		// WrappedDriver is assigned.
		AspectDriver = ad;
		if (WrappedDriver != null)
			WrappedDriver.setAspectDriver(ad);
	}
	
	public boolean isValid() {
		return WrappedDriver.isValid();
	}
	public boolean isModified() {
		return WrappedDriver.isModified();
	}
	public void setModified(boolean m) {
		WrappedDriver.setModified(m);
	}
	// Driver Routines
	public void f_create() {
		WrappedDriver.f_create();
	}
	public int makeEditableFile() throws IOException {
		return WrappedDriver.makeEditableFile();
	}
	/**
	 * Saving is left entirely to the wrapped driver, so its source file and modified flag are the
	 * ones that change.
	 */
	public int updateSourceFile() {
		return WrappedDriver.updateSourceFile();
	}
	public boolean verifySaveChanges() {
		return WrappedDriver.verifySaveChanges();
	}
	public TDriverStruct getDriverStruct() {
		return WrappedDriver.getDriverStruct();
	}
	public TDriverStructRecord getDriverStructRecord(String fieldID) {
		return WrappedDriver.getDriverStructRecord(fieldID);
	}
	public TFormulaEvaluator getFormulaEvaluator() {
		return WrappedDriver.getFormulaEvaluator();
	}
	public void setFormulaEvaluator(TFormulaEvaluator fe) {
		WrappedDriver.setFormulaEvaluator(fe);
	}
	public TDriverStructRecord getVirtualIndexField() {
		return WrappedDriver.getVirtualIndexField();
	}
	public int getRecordCount() {
		return WrappedDriver.getRecordCount();
	}
	// Static Routines
		// isString(): true for the field type codes that hold string values
		public static boolean isString(int type) {
			// Only these seven type codes count as string types; any other value, including a
			// negative one, gives false.
			if (type == 3 || type == 11 || type == 15 || type == 20 || type == 22 || type == 24 || type == 26)
				return true;
			else
				return false;
		}
	// Properties
	public boolean isLocal() {
		return WrappedDriver.isLocal();
	}
	public boolean isWriteable() {
		return WrappedDriver.isWriteable();
	}
	// Record Methods
	public boolean isDeleted(int recNo, StringBuilder deleteString) {
		return WrappedDriver.isDeleted(recNo, deleteString);
	}
	public boolean isDeleted(int recNo) {
		return WrappedDriver.isDeleted(recNo);
	}
	public String getKeyValue(String fieldID, int recNo) {
		return WrappedDriver.getKeyValue(fieldID, recNo);
	}
	public int getCheckSum(int recNo) {
		return WrappedDriver.getCheckSum(recNo);
	}
	public boolean isFiltered() {
		return WrappedDriver.isFiltered();
	}
	public boolean isInFilter(int recNo, StringBuilder errorString) {
		return WrappedDriver.isInFilter(recNo, errorString);
	}
	// Field Attribute Methods
	public String getFieldDescription(int recNo, String fieldID) {
		return WrappedDriver.getFieldDescription(recNo, fieldID);
	}
	public Integer getMinValue(TDriverStructRecord DSRec, int recNo) {
		return WrappedDriver.getMinValue(DSRec, recNo);
	}
	public Integer getMaxValue(TDriverStructRecord DSRec, int recNo) {
		return WrappedDriver.getMaxValue(DSRec, recNo);
	}
	// Field Record Methods
	public Object getField(String fieldID, int recNo) {
		return WrappedDriver.getField(fieldID, recNo);
	}
	public Object getField(TDriverStructRecord DSRec, int recNo) {
		return WrappedDriver.getField(DSRec, recNo);
	}
	/**
	 * Synchronized on the wrapper, so table reads that pass through it are serialized here, in
	 * addition to any locking the wrapped driver does.
	 */
	public synchronized Object getFieldForTable(TDriverStructRecord DSRec, int recNo) {
		return WrappedDriver.getFieldForTable(DSRec, recNo);
	}
	public void clearBuffer() {
		WrappedDriver.clearBuffer();
	}
	public int initializeNewRecord(boolean putOnStack) {
		return WrappedDriver.initializeNewRecord(putOnStack);
	}
	public int putField(String fieldID, int recNo, Object newFieldValue) {
		return WrappedDriver.putField(fieldID, recNo, newFieldValue);
	}
	public int putField(TDriverStructRecord DSRec, int recNo, Object newFieldValue) {
		return WrappedDriver.putField(DSRec, recNo, newFieldValue);
	}
	public void swapRecords(int recNo1, int recNo2) {
		WrappedDriver.swapRecords(recNo1, recNo2);
	}
	public String copyDriver(TDriverInterface newDriverInterface, String[] exceptionFieldIDs, String[] fieldIDs) {
		return WrappedDriver.copyDriver(newDriverInterface, exceptionFieldIDs, fieldIDs);
	}
	// Misc
	public void packRecords(StringBuilder resultString) {
		WrappedDriver.packRecords(resultString);
	}
	// Driver Command Methods
	public ArrayList getSupportedDriverCommands() {
		return WrappedDriver.getSupportedDriverCommands();
	}
	// Combo Box Handling
	public TComboBoxColl getComboBoxColl(String columnID, StringBuilder errorString, TFormulaEvaluator fe, boolean addEmptyValue, boolean reloadFromSource, int attemptCount) {
		// Unlike most forwarding methods, both combo box lookups return null instead of failing
		// when no driver is wrapped yet.
		if (WrappedDriver == null) return null;
		return WrappedDriver.getComboBoxColl(columnID, errorString, fe, addEmptyValue, reloadFromSource, attemptCount);
	}
	public TComboBoxColl getComboBoxColl(String driverName, String layoutName, TFormulaEvaluator fe, boolean reloadFromSource, int position) {
		if (WrappedDriver == null) return null;
		return WrappedDriver.getComboBoxColl(driverName, layoutName, fe, reloadFromSource, position);
	}
}
