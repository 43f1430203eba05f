/*
 * Presents another driver's records as a pivot table: each source record stays one row, while
 * chosen fields are copied as plain columns and each distinct value of a "name" field becomes its
 * own column holding a "value" field. makeEditableFile builds this layout in DriverStruct by
 * copying field records from the embedded driver's structure and giving them consecutive offsets
 * and indexes, then adds a calculated total column for each name/value pair. getField reads
 * through to the embedded driver row by row, and fills a name column only when that row's name
 * value matches the column. The first constructor wraps an open driver and builds the layout at
 * once; the second opens its source from DriverParams and parses the field lists without building
 * the layout.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TPivotTableDriver extends TAbstractDriver {

	/**
	 * Captured once when the class is initialised; used for logging and, in the first constructor,
	 * for the Application.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	
	private boolean Debug = false;
	
	/**
	 * Set only by the second constructor; when present, dispose releases it instead of drvEmbed.
	 */
	TAspectDriver AspectDriver = null;
	
	/**
	 * Source driver behind every read and write; while null, getRecordCount gives 0, getField null
	 * and putField 0.
	 */
	TDriverInterface drvEmbed = null;
	
	/**
	 * Source FullIDs copied as plain columns first, ahead of the "other" and name columns.
	 */
	String [] arPivotFields = null;
	/**
	 * When null, makeEditableFile fills it with every field of the source structure.
	 */
	String [] arOtherFields = null;
	/**
	 * Each entry is "nameField$valueField"; makeEditableFile reads it without a null check.
	 */
	String [] arNameFields = null;
	
	// Constructor
	public TPivotTableDriver(TDriverInterface drv, String [] astrNameFields) {
		super();

		Application = MainWin.Application;
		
		drvEmbed = drv;
		// Copy name value fields
		arNameFields = new String [astrNameFields.length];
		for (int i = 0; i < astrNameFields.length; i++) {
			arNameFields[i] = astrNameFields[i];
		}

		FileName = drvEmbed.getFileName();
		
		// Layout starts from the "PivotTable" structure and makeEditableFile appends the generated
		// columns to it.
		DriverStruct = new TDriverStruct(MainWin.Application, "PivotTable");
		
		// Read before makeEditableFile appends any columns.
		RecordSize = DriverStruct.RecordSize;
							
		AppDriversObject = drvEmbed.getAppDriversObject();
		
		FormulaEvaluator = new TFormulaEvaluator(Application, DriverStruct, this);
		// The embedded driver's evaluator is registered as the alternate for this one.
		FormulaEvaluator.setAltFormulaEvaluator(drvEmbed.getFormulaEvaluator());			
	
		makeEditableFile();
		
	}
	
	// Constructor
	public TPivotTableDriver(TApplication app, TAppDriversObject aad, int execution_mode, boolean bContinueOnError) {
		super(app, aad, execution_mode, bContinueOnError);
		
		if (Debug) {
			System.out.println("Opening pivot table driver. Params=AppDriversObject.DriverParams");
		}		
		
		// DriverParams is split on '|' so each parameter can be looked up by key.
		String [] args = charutil.getSubStringArray(AppDriversObject.DriverParams, '|', true);		
		String strSource = charutil.getParamValue(args, "DriverID");
		// DriverID wins over SystemDriver; with neither, or a failed open, AspectDriver stays null
		// and so does drvEmbed.
		if (strSource.trim().length() > 0) {
			AspectDriver = new TAspectDriver(strSource, 1, true, true, AppDriversObject.DriverParams.toString());
			if (!AspectDriver.isValid()) {
				MainWin.appendToLog("TPivotTableDriver", "init", Thread.currentThread(), null, 3, "Error opening driver: " + strSource);		
				AspectDriver.dispose();
				AspectDriver = null;
			}
		} else {
			strSource = charutil.getParamValue(args, "SystemDriver");
			if (strSource.trim().length() > 0) {
				AspectDriver = TFormulaEvaluator.getSystemDriver(strSource);
				if (AspectDriver == null) {
					MainWin.appendToLog("TPivotTableDriver", "init", Thread.currentThread(), null, 3, "Invalid SystemDriver: " + strSource);	
				}
			} else {
				MainWin.appendToLog("TPivotTableDriver", "init", Thread.currentThread(), null, 3, "No source (DriverID or SystemDriver) defined");	
			}
		}

		if (AspectDriver!= null) {

			// Get interface
			drvEmbed = AspectDriver.F;
						
			// Identify pivot table characterstics
			String strPivotFields = charutil.getParamValue(AppDriversObject.DriverParams.toString(), "Pivot", '|');
			// An empty Pivot list is only logged; the other lists are still parsed.
			if (strPivotFields.trim().length() == 0) {
				MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "No pivot fields specified in pivot table");
			}
			arPivotFields = charutil.getSubStringArray(strPivotFields, '^', true);
		
			// The leading "|" lets the first parameter match too, and upper-casing makes the key
			// test case-insensitive. Only when Other is absent does arOtherFields stay null,
			// meaning all source fields.
			if (("|" + AppDriversObject.DriverParams.toString()).toUpperCase().indexOf("|OTHER=") >= 0) {
				String strOtherFields = charutil.getParamValue(AppDriversObject.DriverParams.toString(), "Other", '|');
				arOtherFields = charutil.getSubStringArray(strOtherFields, '^', true);
			}
			
			String strNameFields = charutil.getParamValue(AppDriversObject.DriverParams.toString(), "Fields", '|');
			arNameFields = charutil.getSubStringArray(strNameFields, '^', true);			

		}

	}

	/**
	 * Releases AspectDriver when this driver opened it, otherwise the driver handed to the first
	 * constructor, never both.
	 */
	public void dispose() {
		if (AspectDriver != null)
			AspectDriver.dispose();
		else
			if (drvEmbed != null)
				drvEmbed.dispose();
				
		super.dispose();
	}
	
	/**
	 * Keeps ASCII digits, letters and spaces only, so "A-1/b" becomes "A1b".
	 */
	public String makeAlphaNumeric(String s) {
		
		StringBuilder sb = new StringBuilder();
		
		for (int h=0; h < s.length(); h++) {
			char ch = s.charAt(h);
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch == ' ')) {
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}

	/**
	 * Returns 0 without a source driver, otherwise 1 after appending every generated column to
	 * DriverStruct.
	 */
	public int makeEditableFile() {
	
		if (drvEmbed == null)
			return 0;
		
		// AbsoluteIndex counts from 1 and PhysicalIndex from 0; every column advances offset and
		// AbsoluteIndex, but only non-virtual ones advance PhysicalIndex, so the virtual total
		// columns leave a gap between the two.
		int iAbsoluteIndex = 1;
		int iPhysicalIndex = 0;
		int offset = 0;
		
		// Create a list of fields (full id) - to prevent the same field from being added twice.
		ArrayList arFullIDs = new ArrayList();
		
		// Add pivot fields
		if (arPivotFields != null) {
			for (int iIndex = 0; iIndex < arPivotFields.length; iIndex++) {
				TDriverStructRecord rec = drvEmbed.getDriverStruct().getField(arPivotFields[iIndex]);
				if (rec != null) {
					// The upper-cased FullID list is shared with the "other" loop, so a field
					// named in both lists is added once, as a pivot field.
					if (!arFullIDs.contains(rec.FullID.toUpperCase())) {
						TDriverStructRecord n = new TDriverStructRecord(rec);
						n.IsRootNode = true;
						n.IsPivotField = true;
						// getField finds the source field again through PivotTableValueField.
						n.PivotTableValueField = rec.ID;
						n.IsCalculated = false;
						n.IsVirtual = false;
						n.Offset = offset;
						n.AbsoluteIndex = iAbsoluteIndex;
						n.PhysicalIndex = iPhysicalIndex;
						// Columns are packed back to back: a first field with DataSize 10 and
						// ArraySize 1 sits at offset 0, the next at 10.
						offset += (n.DataSize * n.ArraySize);
						iAbsoluteIndex++;
						if (n.IsVirtual == false) {
							iPhysicalIndex++;
						}
						DriverStruct.FieldColl.add(n);
						// Both lookups map to the column's position in FieldColl; descriptions are
						// keyed upper-cased with backslashes turned into spaces.
						DriverStruct.HashFields.put(n.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));
						StringBuilder sb = new StringBuilder();
						sb.setLength(0);
						sb.append(n.Description.toUpperCase());
						utility.charutil.replace_char(sb, sb, '\\', ' ');
						DriverStruct.HashDescriptions.put(sb.toString(), new Integer(DriverStruct.FieldColl.size()-1));						
												
						arFullIDs.add(rec.FullID.toUpperCase());
					}
					
				} else {
					MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "Invalid pivot field1: " + arPivotFields[iIndex]);
				}
			}
		}
		
		// Add pivot field: other	
		if (arOtherFields == null) {
			// Joins every source FullID with '^' so the loop below handles it like an explicit
			// Other list.
			String strOtherFields = "";
			for (int iDriverFields = 0; iDriverFields < drvEmbed.getDriverStruct().FieldColl.size(); iDriverFields++) {
				TDriverStructRecord rec = (TDriverStructRecord)drvEmbed.getDriverStruct().FieldColl.get(iDriverFields);
				if (iDriverFields > 0) {
					strOtherFields = strOtherFields + "^";
				}
				strOtherFields = strOtherFields + rec.FullID;
			}
			arOtherFields = charutil.getSubStringArray(strOtherFields, '^', true);	
		}
		
		if (arOtherFields != null) {
			for (int iIndex = 0; iIndex < arOtherFields.length; iIndex++) {
				TDriverStructRecord rec = drvEmbed.getDriverStruct().getField(arOtherFields[iIndex]);
				if (rec != null) {
					if (!arFullIDs.contains(rec.FullID.toUpperCase())) {
						TDriverStructRecord n = new TDriverStructRecord(rec);
						n.IsRootNode = true;
						n.IsPivotOtherField = true;
						n.PivotTableValueField = rec.ID;
						n.IsCalculated = false;
						n.IsVirtual = false;
						n.Offset = offset;
						n.AbsoluteIndex = iAbsoluteIndex;
						n.PhysicalIndex = iPhysicalIndex;
						offset += (n.DataSize * n.ArraySize);
						iAbsoluteIndex++;
						if (n.IsVirtual == false) {
							iPhysicalIndex++;
						}
						DriverStruct.FieldColl.add(n);
						DriverStruct.HashFields.put(n.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));
						StringBuilder sb = new StringBuilder();
						sb.setLength(0);
						sb.append(n.Description.toUpperCase());
						utility.charutil.replace_char(sb, sb, '\\', ' ');
						DriverStruct.HashDescriptions.put(sb.toString(), new Integer(DriverStruct.FieldColl.size()-1));						
												
						arFullIDs.add(rec.FullID.toUpperCase());
					}
					
				} else {
					MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "Invalid pivot field2: " + arOtherFields[iIndex]);
				}
			}
		}	
		
		
		// Go through the list of fields & name fields
		for (int iIndex = 0; iIndex < arNameFields.length; iIndex++) {
			// An entry must split on '$' into exactly two parts; anything else is logged and
			// skipped.
			String strValues[] = charutil.getSubStringArray(arNameFields[iIndex], '$', true);
			if (strValues != null && strValues.length == 2) {
				TDriverStructRecord TrecNamedField = drvEmbed.getDriverStruct().getField(strValues[0]);
				TDriverStructRecord TrecValueField = drvEmbed.getDriverStruct().getField(strValues[1]);
				if (TrecNamedField == null) {
					MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "Invalid pivot table name field: " + strValues[0]);		
				}
				if (TrecValueField == null) {
					MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "Invalid pivot table name field: " + strValues[1]);		
				}
				if (TrecNamedField != null && TrecValueField != null) {
					
					String strGrandTotal = "";

					// Go through the source driver & find all the values of this field.
					Hashtable hashValues = new Hashtable();
					int iCount = drvEmbed.getRecordCount();
					for (int iRecord = 0; iRecord < iCount; iRecord++) {
						Object oValue = drvEmbed.getField(TrecNamedField, iRecord);
						if (oValue != null) {						
							if (!hashValues.containsKey(oValue)) {
								hashValues.put(oValue, "");
							}
						}						
					}
					
					// Check whether we found anything
					if (hashValues.size() > 0) {
						// Got 'em; Create the headings now
						Enumeration keys = hashValues.keys();
						// Column order follows Hashtable enumeration, not the order values appear
						// in the records.
						while (keys.hasMoreElements()) {
							Object oKey = keys.nextElement();
							// Convert to string
							String strValue = objectutil.convertFieldTypeToString(TrecNamedField.FieldType, oKey);
							if (TrecNamedField.FormatPattern.trim().length() > 0) {
								// Convert to string (applying pattern)
								strValue = objectutil.applyPattern(oKey, TrecNamedField.FormatPattern);
							}							
							TDriverStructRecord n = new TDriverStructRecord(TrecValueField);
							n.Description = TrecValueField.Description + ": " + strValue;
							n.IsPivotNameField = true;
							// Value field "Amount" with name value "New York" gives ID
							// "Amount_New_York". Values that differ only in stripped characters
							// give the same ID, and the later HashFields entry replaces the
							// earlier one.
							n.ID = TrecValueField.ID + "_" + makeAlphaNumeric(charutil.replaceChar(strValue, ' ', '_'));
							n.FullID = n.ID;
							n.SuppressZeros = TrecValueField.SuppressZeros;
							n.FormatPattern = TrecValueField.FormatPattern;
							n.CalcSubtotal = TrecValueField.CalcSubtotal;
							n.IsCalculated = false;
							n.IsVirtual = false;
							n.PivotTableValueField = TrecValueField.ID;
							n.PivotTableNameField = TrecNamedField.ID;
							n.PivotTableName = strValue;
							n.Offset = offset;
							n.AbsoluteIndex = iAbsoluteIndex;
							n.PhysicalIndex = iPhysicalIndex;
							offset += (n.DataSize * n.ArraySize);
							iAbsoluteIndex++;
							if (n.IsVirtual == false) {
								iPhysicalIndex++;
							}
							DriverStruct.FieldColl.add(n);
							DriverStruct.HashFields.put(n.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));
							StringBuilder sb = new StringBuilder();
							sb.setLength(0);
							sb.append(n.Description.toUpperCase());
							utility.charutil.replace_char(sb, sb, '\\', ' ');
							DriverStruct.HashDescriptions.put(sb.toString(), new Integer(DriverStruct.FieldColl.size()-1));
							
							// Only numeric columns join the total formula.
							if (objectutil.isNumberField(n.FieldType)) {
								strGrandTotal = strGrandTotal + "+" + n.ID;
							}
							
						}
						
						// With regions East and West the total is ID "Total_Region_Amount" with
						// formula "+Amount_East+Amount_West"; being calculated and virtual,
						// getField computes it instead of reading the source.
						if (strGrandTotal.length() > 0) {
							TDriverStructRecord nT = new TDriverStructRecord(TrecValueField);
							nT.ID = "Total_" + TrecNamedField.ID + "_" + TrecValueField.ID;
							nT.FullID = nT.ID;
							nT.Description = TrecValueField.Description + ": Total";
							nT.IsCalculated = true;
							nT.IsVirtual = true;
							nT.Formula = strGrandTotal;
							nT.IsPivotTotal = true;	
							nT.Offset = offset;
							nT.AbsoluteIndex = iAbsoluteIndex;
							nT.PhysicalIndex = iPhysicalIndex;
							offset += (nT.DataSize * nT.ArraySize);
							iAbsoluteIndex++;
							if (nT.IsVirtual == false) {
								iPhysicalIndex++;
							}
							DriverStruct.FieldColl.add(nT);
							DriverStruct.HashFields.put(nT.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));
							StringBuilder sb = new StringBuilder();
							sb.setLength(0);
							sb.append(nT.Description.toUpperCase());
							utility.charutil.replace_char(sb, sb, '\\', ' ');
							DriverStruct.HashDescriptions.put(sb.toString(), new Integer(DriverStruct.FieldColl.size()-1));
						}
											
					} else {
						MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "No values for field: " + TrecNamedField.ID);		
					}
				}
				
			} else {
				MainWin.appendToLog("TPivotTableDriver", "makeEditableFile", Thread.currentThread(), null, 3, "Invalid field pair: " + arNameFields[iIndex]);		
			}
		}
		
		// Mode 0 dumps the built layout to a CSV named after the DriverID in the temporary files
		// folder.
		if (Application.ExecutionMode == 0) {

			// Save this driver struct to file
			String strFileName = Application.getTemporaryFiles() + AppDriversObject.DriverID + "_" + "pivot.csv";
			
			System.out.println("Writing pivot table driver struct to " + strFileName);		
						
			DriverStruct.write_to_file(strFileName);
			
		}
		
		return 1;
		
	}
	
	public TAspectDriver getAspectDriver() {
		// Delegates to the embedded driver, not the AspectDriver field.
		return drvEmbed.getAspectDriver();
	}
	
	/**
	 * Returns this driver's own evaluator, while setFormulaEvaluator below changes the embedded
	 * driver's.
	 */
	public TFormulaEvaluator getFormulaEvaluator() {
		return FormulaEvaluator;
	}

	public void setFormulaEvaluator(TFormulaEvaluator drvFormulaEvaluator) {
		drvEmbed.setFormulaEvaluator(drvFormulaEvaluator);
	}
	
	public void clearBuffer() {
		drvEmbed.clearBuffer();
	}
	
	public void clearWriteBuffer() {
		drvEmbed.clearWriteBuffer();
	}
	
	public int getRecordCount() {
		
		if (drvEmbed == null)
			return 0;
		else
			return drvEmbed.getRecordCount();
	}
	
	/**
	 * Tokens come from application token values, calculated columns from calculateField, and other
	 * virtual columns give null. A name column yields the source value only on rows whose
	 * formatted name matches its PivotTableName, compared case-insensitively; on a row whose
	 * region is "East", "Amount_East" gets the amount and "Amount_West" the value type's
	 * conversion of an empty string.
	 */
	public Object getField(TDriverStructRecord rec, int iIndex) {
		
		if (drvEmbed == null)
			return null;
		
		Object oValue = null;

		if (rec.IsToken) {
			String strTokenValue = TMainWin.Application.getTokenValue(rec.ID);
			oValue = objectutil.convertStringToFieldType(rec.FieldType, strTokenValue, 0);
		} else {
			if (rec.IsVirtual || rec.IsCalculated) {
				if (rec.IsCalculated) {
					oValue = calculateField(rec, iIndex);
				}
			} else {
			
				if (rec.PivotTableNameField.length() > 0) {
					TDriverStructRecord recNameField = drvEmbed.getDriverStruct().getField(rec.PivotTableNameField);
					TDriverStructRecord recValueField = drvEmbed.getDriverStruct().getField(rec.PivotTableValueField);				
					Object oNameValue = drvEmbed.getField(recNameField, iIndex);
					String strNameValue = objectutil.convertFieldTypeToString(recNameField.FieldType, oNameValue);
					if (recNameField.FormatPattern.trim().length() > 0) {
						strNameValue = objectutil.applyPattern(oNameValue, recNameField.FormatPattern);
					}
					if (strNameValue.equalsIgnoreCase(rec.PivotTableName)) {
						oValue = drvEmbed.getField(recValueField, iIndex);
					} else {
						oValue = objectutil.convertStringToFieldType(recValueField.FieldType, "", iIndex);
					}
				} else {
					// Regular pivot field
					TDriverStructRecord recPivotTableValueField = drvEmbed.getDriverStruct().getField(rec.PivotTableValueField);
					oValue = drvEmbed.getField(recPivotTableValueField, iIndex);				
				}
			}
		}
		
		return oValue;
	}
	
	public int putField(TDriverStructRecord rec, int iIndex, Object oValue) {
		
		if (drvEmbed == null)
			return 0;
		
		// Columns built by makeEditableFile are all either non-calculated or virtual, so writes to
		// them return 1 without reaching the source.
		if (!rec.IsVirtual && rec.IsCalculated) {
			// Non-virtual calculated fields pass through to the driver
			TDriverStructRecord recPivotTableValueField = drvEmbed.getDriverStruct().getField(rec.PivotTableValueField);				
			return drvEmbed.putField(recPivotTableValueField, iIndex, oValue);
		}
		
		return 1;
	}	

}
