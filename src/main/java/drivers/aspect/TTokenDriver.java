package drivers.aspect;

import aspect.TMainWin;

import java.util.Date;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.dateutil;
import utility.objectutil;

/**
 * The TokenDriver provides access to a collection of token values.
 */

public class TTokenDriver extends TAbstractDriver {
	
	//=========================================================================================================
	// Constructor / Destructor Procedures
	//=========================================================================================================

	public TTokenDriver(TApplication aApp, TAppDriversObject TheDriver, int runMode, boolean bAppendToDriver) {
		super();
		// Build the driver Structure from the driver's structure index.
		this.DriverStruct = new TDriverStruct(aApp, TheDriver.StructureIndex.toString());
		this.FormulaEvaluator = new TFormulaEvaluator(aApp, this.DriverStruct, this);
	}

	@Override
	public void dispose() {
		// Do nothing
	}

	//-----------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------

	@Override
	public int getRecordCount() {
		return 1;
	}
	
	@Override
	public boolean isDeleted(int index, StringBuilder filterIndex) {
		return false;
	}
	
	@Override
	public boolean isInFilter(int index, StringBuilder filterIndex) {
		return true;
	}

	//    =======================================================
	//    getField - returns the specified field, in a format
	//    compatible with one defined via isDisplay, isEdit,
	//    isRequired, isVisible, getFieldType etc. (the Object
	//    returned from getField should treat objects of the
	//    Object type from these methods as the same type).
	//    =======================================================
	
	@Override
	public Object getField(String strField, int Record) {
		return this.getField(this.DriverStruct.getField(strField),Record);
	}
	
	@Override
	public Object getField(TDriverStructRecord TheField, int Record) {
		boolean bDebug = false;
		if (TheField == null) {
			return null;
		}
		Object objField = null;
		StringBuilder oRet = new StringBuilder();
		if (TheField.IsToken) {
			TMainWin.Application.getTokenValue(oRet,TheField.ID);
			if (bDebug)
				System.out.println("Getting token: " + TheField.ID + " = " + oRet.toString());
			objField = objectutil.convertStringToFieldType(TheField.FieldType, oRet.toString(), 0);
		} else if (TheField.IsCalculated) {
			objField = this.calculateField(TheField,Record);
		}
		return objField;
	}
	
	//    =======================================================
	//    putField - places the specified object into the desired
	//    field.  It should act the same as putting a field
	//    into the Driver Structure.
	//    =======================================================
	
	@Override
	public int putField(String strField, int Record, Object oField) {
		return this.putField(this.DriverStruct.getField(strField), Record, oField);
	}
	

	@Override
	public int putField(TDriverStructRecord TheField, int Record, Object oField) {
		boolean bDebug = false;
		if (TheField.IsToken) {
			String strTemp = objectutil.convertFieldTypeToString(TheField.FieldType, oField);
			TMainWin.Application.setTokenValue(TheField.ID, strTemp);
			if (bDebug)
				System.out.println("Setting token: " + TheField.ID + " = " + strTemp);
			//-------------------------------------------------------------------------------------------------------------
			// Some token values are dates in two forms - set the aspect format one, too.
			//-------------------------------------------------------------------------------------------------------------
			if (oField instanceof Date) {
				strTemp = dateutil.makeAspectDate((Date)oField);
				TMainWin.Application.setTokenValue("$"+TheField.ID,strTemp);
			}
			return 1;
		}
		return 0;
	}


}
