package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TTransposeDriver extends TAbstractDriver {
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug = false;
	TDriverInterface drvEmbed = null;
	
	String IDField = "";
	String NameField = "";
	Hashtable hashEmbeddedFieldID = new Hashtable();
	Hashtable hashEmbeddedRecordNumber = new Hashtable();
	ArrayList arFieldsToTranspose = new ArrayList();
	
	
	public TTransposeDriver(TDriverInterface drvEmbeddedDriver, String sIDField, String sNameField, String sFieldList) {
		IDField = sIDField;
		NameField = sNameField;
		if (NameField.trim().length() == 0) //default to the ID field if name field not set
			NameField = sIDField;
		
		String sarFieldList[] = null;
		if (sFieldList.trim().length() > 0) {
			sarFieldList = charutil.getSubStringArray(sFieldList.toUpperCase(), '^', false);			
		} //if
		
		TDriverStruct dsEmbeddedDriver = drvEmbeddedDriver.getDriverStruct();
		
		//Add field IDs from field list to arFieldsToTranspose
		if (sarFieldList != null && sarFieldList.length > 0) {
			//add to field list
			for (int i=0; i<sarFieldList.length; i++) {
				if (sarFieldList[i].length() > 0 && sarFieldList[i].charAt(0) != '-') {
					TDriverStructRecord dsr = dsEmbeddedDriver.getField(sarFieldList[i]);
					if (dsr != null)
						arFieldsToTranspose.add(dsr.FullID.toUpperCase());
				}
			} //for
		} //if
		
		//Add all field IDs from embedded driver if no field IDs specified 
		if (arFieldsToTranspose.size() == 0) 
			for (int i=0; i<dsEmbeddedDriver.FieldColl.size(); i++) {
				TDriverStructRecord dsr = (TDriverStructRecord) dsEmbeddedDriver.FieldColl.get(i);
				arFieldsToTranspose.add(dsr.FullID.toUpperCase());
			} //for
		
		//Remove fields prefixed with '-' in the field list
		if (sarFieldList != null && sarFieldList.length > 0) {
			for (int i=0; i<sarFieldList.length; i++) {
				if (sarFieldList[i].length() > 0 && sarFieldList[i].charAt(0) == '-') {
					String sFieldToExclude = new StringBuilder(sarFieldList[i]).substring(1).toUpperCase();
					arFieldsToTranspose.remove(sFieldToExclude);
				}
			} //for
		} //if

		for (int i=0; i< arFieldsToTranspose.size(); i++) {
		} //for
		
		Application = MainWin.Application;
		
		drvEmbed = drvEmbeddedDriver; //die with embedded
		FileName = drvEmbed.getFileName();
		DriverStruct = new TDriverStruct(MainWin.Application, ""); //define new structure
		RecordSize = DriverStruct.RecordSize;
		
		//Use the same drivers in the embedded driver
		AppDriversObject = drvEmbed.getAppDriversObject();
		
		//make editable
		makeEditableFile();
		
		FormulaEvaluator = new TFormulaEvaluator(Application, DriverStruct, this);
		
		//fall back to the embedded driver's formula evaluator
		FormulaEvaluator.setAltFormulaEvaluator(drvEmbed.getFormulaEvaluator());
		
	} //contructor
	
	public void dispose() {
		if (drvEmbed != null)
			drvEmbed.dispose();
		
		super.dispose();
	} //dispose
	
	public int makeEditableFile() {
		/*
		 * Builds the transposed structure: each field of the embedded driver becomes
		 * a record, and each record of the embedded driver becomes a field.
		 */
		
		if (drvEmbed == null) return 0;
		
		//Go through the embedded field list and determine if all fields are the same 
		boolean bAllFieldsSame = true;
		boolean bAllCalcSubtotalSame = true;
		boolean bAllSupressZerosSame = true;
		boolean bAllPatternsSame = true;
		int iFieldSize = -1;
		String sFieldPattern = null; 
		
		TDriverStruct embeddedDS = drvEmbed.getDriverStruct();
		int iCount = 0;
		for (int i=0; i<embeddedDS.getFieldCount(); i++) {
			String ID = embeddedDS.getFieldID(i);
			if ((ID.equals(IDField) || ID.equals(NameField)) && !arFieldsToTranspose.contains(ID.toUpperCase()))
				continue; //skip record names and IDs unless they are defined in the field list
			
			if (arFieldsToTranspose.size() == 0 || arFieldsToTranspose.contains(ID.toUpperCase())) {
				TDriverStructRecord dsr = drvEmbed.getDriverStructRecord(ID);
				int iType = objectutil.convertToCommonType(dsr.FieldType);
				
				if (iFieldSize == -1) iFieldSize = iType;
				if (sFieldPattern == null) sFieldPattern = dsr.FormatPattern;
				if (!dsr.CalcSubtotal) bAllCalcSubtotalSame = false;
				if (!dsr.SuppressZeros) bAllSupressZerosSame = false;
				if (iFieldSize != iType) bAllFieldsSame = false;
				if (!sFieldPattern.trim().equals(dsr.FormatPattern.trim())) bAllPatternsSame = false;
				
				hashEmbeddedFieldID.put(Integer.toString(iCount), ID); //map field# to field ID
				iCount += 1;
			} //if
		} //for
		
		//Transpose_ID field always visible, holds the embedded field descriptions
		TDriverStructRecord dsr = new TDriverStructRecord();
		dsr.ID = "Transpose_ID";
		dsr.FullID = "Transpose_ID";
		dsr.Description = "Description";
		dsr.Visible = true;
		dsr.FieldType = 3;
		dsr.ArraySize = 128;
		dsr.IsCalculated = false;
		dsr.IsVirtual = false;
		dsr.DataSize = TAbstractDriver.getFieldSize(dsr.FieldType);
		DriverStruct.FieldColl.add(dsr);
		DriverStruct.HashFields.put(dsr.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1)); //put index is FieldColl in hash table
		
		StringBuilder sbDescription = new StringBuilder();
		sbDescription.setLength(0);	sbDescription.append(dsr.Description.toUpperCase()); charutil.replace_char(sbDescription, sbDescription, '\\', ' ');
		DriverStruct.HashDescriptions.put(sbDescription.toString(), new Integer(DriverStruct.FieldColl.size()-1));
		
		int iRecordCount = drvEmbed.getRecordCount();
		for (int i=0; i<iRecordCount; i++) {
			//Name and ID of record
			String sRecordID = objectutil.convertToString(drvEmbed.getField(IDField, i));
			String sRecordDescription = "";
			dsr = drvEmbed.getDriverStructRecord(NameField);
			if (dsr != null) {
				Object obj = drvEmbed.getField(dsr, i);
				if (dsr.FormatPattern.length() > 0)
					sRecordDescription = objectutil.applyPattern(obj, dsr.FormatPattern); //converts number, datetime, time to string based on pattern					
				else
					sRecordDescription = objectutil.convertFieldTypeToString(dsr.FieldType, obj);				
			} //if
			
			if (sRecordID.trim().length() > 0) {
				hashEmbeddedRecordNumber.put(sRecordID, Integer.toString(i));
			
				//add record structure for data
				dsr = new TDriverStructRecord();
				dsr.ID = sRecordID;
				dsr.FullID = sRecordID;
				dsr.Description = sRecordDescription;
				dsr.Visible = true;
				dsr.IsCalculated = false;
				dsr.IsVirtual = false;
				if (bAllFieldsSame) {
					dsr.FieldType = iFieldSize;
					if (objectutil.isCharField(iFieldSize)) {
						dsr.ArraySize = 128;
					}
					else {
						dsr.ArraySize = 1;
					}
				}
				else {
					dsr.FieldType = 3;
					dsr.ArraySize = 128;
				}
				if (bAllPatternsSame) dsr.FormatPattern = sFieldPattern; else dsr.FormatPattern = "";
				dsr.CalcSubtotal = true;
				dsr.SuppressZeros = true;
				dsr.DataSize = TAbstractDriver.getFieldSize(dsr.FieldType);
				DriverStruct.FieldColl.add(dsr);
				DriverStruct.HashFields.put(dsr.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1)); //put index is FieldColl in hash table
				
				StringBuilder sbDescription2 = new StringBuilder();
				sbDescription2.setLength(0);	sbDescription2.append(dsr.Description.toUpperCase()); charutil.replace_char(sbDescription2, sbDescription2, '\\', ' ');
				DriverStruct.HashDescriptions.put(sbDescription2.toString(), new Integer(DriverStruct.FieldColl.size()-1));
			} //if			
		} //for
		
		RecordSize = DriverStruct.updateFieldIndices();

		return 1; //successful
	} //makeEditableFile
	
	public TFormulaEvaluator getFormulaEvaluator() {
		return FormulaEvaluator;
	} //getFormulaEvaluator
	
	public void setFormulaEvaluator(TFormulaEvaluator FormulaEvaluator) {
		drvEmbed.setFormulaEvaluator(FormulaEvaluator);
	} //setFormulaEvaluator
	
	public void clearBuffer() {
		//clear embedded driver recbuf
		drvEmbed.clearBuffer();
	} //clearBuffer
	
	public void clearWriteBuffer() {
		//clear embedded driver writebuf
		drvEmbed.clearWriteBuffer();
	} //clearWriteBuffer
	
	public int getRecordCount() {
		return hashEmbeddedFieldID.size();
	} //getRecordCount
	
	public boolean isDeleted(int iRecord, StringBuilder sbFilter) {
		return false;
	} //isDeleted

	public boolean isInFilter(int iRecord, StringBuilder sbFilter) {
		
		//always pass if no filter
		//filter thru formulaevaluator
		if (sbFilter.length() == 0 ) return true;
		
		Object obj = FormulaEvaluator.getFormulaValue(sbFilter, iRecord, 0);
		
		if (obj instanceof Boolean) {
			if (((Boolean)obj).booleanValue()) 
				return true;
		} //if
		else {
			if (objectutil.convertToString(obj).equalsIgnoreCase("true=true")) 
				return true;
		} //else
		
		return false;
	} //isInFilter

	public boolean isInFilter(int iRecord, String sFilter) {
		return isInFilter(iRecord, new StringBuilder(sFilter));
	} //isInFilter
	
	public String getPattern(int iField) {
		String sFieldID = (String) hashEmbeddedFieldID.get(Integer.toString(iField));
		if (sFieldID == null) return "";
		
		TDriverStructRecord dsr = drvEmbed.getDriverStructRecord(sFieldID);
		if (dsr == null) return "";
		
		return dsr.FormatPattern;
	} //getPattern
	
	public Object getField(TDriverStructRecord dsr, int iRecord) {
		//takes the value in a column and returns row values
		if (drvEmbed == null) return null;
		Object ret = null;
		String sRecordNumber;
		String sFieldID;
		
		if (dsr.ID.equalsIgnoreCase("Transpose_ID")) {
			//return the field name of the specified field pos - for column display
			sFieldID = (String) hashEmbeddedFieldID.get(Integer.toString(iRecord));
			ret = drvEmbed.getDriverStructRecord(sFieldID).Description;
		} //if
		else if (dsr.IsToken) {
			String sTokenValue = MainWin.Application.getTokenValue(dsr.ID);
			ret = objectutil.convertStringToFieldType(dsr.FieldType, sTokenValue, 0);
		} //else if
		else if (dsr.IsCalculated) {
			ret = calculateField(dsr, iRecord);
		} //else if
		else {
			//return the value of the specified record number - for row display			
			sRecordNumber = (String) hashEmbeddedRecordNumber.get(dsr.ID);
			sFieldID = (String) hashEmbeddedFieldID.get(Integer.toString(iRecord));
			if (sRecordNumber != null && sFieldID != null)
				ret = drvEmbed.getField(sFieldID, charutil.ival(sRecordNumber));
			else
				ret = null;
		} //else
		
		return ret;		
	} //getField
	
	@Override
	public int putField(TDriverStructRecord dsr, int iRecord, Object Value) {
		if (drvEmbed == null) return 0;
		
		int ret = 1; //success
		
		if (dsr.ID.equalsIgnoreCase("Transpose_ID")) {
			//cannot change IDs, descriptions
			ret = 1;
		} //if
		else {
			//put in field ID and record value pair
			if (!dsr.IsVirtual && !dsr.IsCalculated) {
				String sRecordNumber = (String) hashEmbeddedRecordNumber.get(dsr.ID);
				String sFieldID = (String) hashEmbeddedFieldID.get(Integer.toString(iRecord));
				if (sRecordNumber != null && sFieldID != null) {
					TDriverStruct dsEmbeddedDriver = drvEmbed.getDriverStruct();
					TDriverStructRecord dsrEmbeddedDriverField = dsEmbeddedDriver.getField(dsr.PivotTableValueField); 
					ret = drvEmbed.putField(sFieldID, charutil.ival(sRecordNumber), Value);
				}					
			} //if
		} //else
		
		return ret;
	} //putField
	
}
