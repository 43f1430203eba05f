/*
 * Builds grouped and overall subtotal rows over the records of an owning TAspectDriver and serves
 * them back as records of their own, so each row index is one subtotal. Subtotal groups, the three
 * defaults plus key-field groups added by addSubtotalTemplate or updateSubtotalTemplates, each
 * expand into templates. createConsolidatedTemplates merges those templates into one sorted list
 * with duplicates dropped. calculateSubtotals then walks every source record and accumulates sums,
 * minimums, maximums and counts into a sorted list of TSubtotal rows keyed by template and key
 * values. getField, getKeyValue and the level and description helpers read those rows by index, so
 * templates must be consolidated before calculating, and row indexes hold only until the next
 * calculation clears the list.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Collections;

import resources.TAppDisplaysObject;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TSubtotalsDriver extends TAbstractDriver implements TDriverInterface {

	private aspect.TMainWin MainWin;
	/**
	 * Read once in the constructor from the DebugTSubtotalsDriver token; when set, initialization
	 * and each calculation are written to the log.
	 */
	private boolean Debug;

	//=============================================================================================================
	// The names of the scalar functions and the constants that correspond to the values.
	//=============================================================================================================

	public static final String[] arSubtotalFunctionNames = {
			"Sum",
			"Count",
			"Minimum",
			"Maximum",
			"Average",
			"Standard Deviation"
			};
	
	//=============================================================================================================
	// Properties
	//=============================================================================================================
	
	private ArrayList arSubtotalGroups = null;
	/**
	 * Templates from every group merged in TSubtotalTemplate order with duplicates dropped;
	 * calculateSubtotals iterates this list, not the groups, so a template produced by two groups
	 * is totalled once.
	 */
	private ArrayList arConsolidatedTemplates = null;
	/**
	 * One row per distinct template and key-value combination, kept sorted by TSubtotal.compareTo
	 * so binarySearch can find the row to accumulate into; a position in this list is the record
	 * index used by getField, getKeyValue and the other index-based methods.
	 */
	public ArrayList arSubtotals = null;
	/**
	 * Number of leading entries of arSubtotalFields in use; it also sizes every TSubtotal value
	 * array, and zero makes updateSubtotalTemplates and calculateSubtotals return at once.
	 */
	private int cSubtotalFields;
	/**
	 * Maps a value slot to a field's absolute index in FieldColl: slot i of each TSubtotal value
	 * array holds the total for field arSubtotalFields[i].
	 */
	private int[] arSubtotalFields;

	//=============================================================================================================
	// Contructor - all initialization takes place up front.
	//=============================================================================================================

	public TSubtotalsDriver(TAspectDriver aFormulaDriver) {
		this.MainWin = Aspect.MainWin;
		Debug = MainWin.Application.getTokenValueAsBool("DebugTSubtotalsDriver");
		this.arSubtotalGroups = new ArrayList();
		this.arConsolidatedTemplates = new ArrayList();
		this.arSubtotals = new ArrayList();
		this.AspectDriver = aFormulaDriver;		
		// Constants below are set on this driver's own evaluator; the owning driver's evaluator at
		// AspectDriver.F is only read for Params and DriverParams.
		this.FormulaEvaluator = new TFormulaEvaluator(MainWin.Application, this.AspectDriver.DriverStruct, this);
		this.FormulaEvaluator.setAspectDriver(AspectDriver);
		// Parameters are joined with '|' in the order driver, application Params, then
		// DriverParams, so a later pair with the same key overwrites an earlier one in the loop
		// below.
		String strDriverParams = AspectDriver.strDriverParams.toString();
		String strAppDriverParams = (String)(this.AspectDriver.F.getFormulaEvaluator().getConstant("Params"));
		if (strAppDriverParams != null) {
			strDriverParams = strDriverParams + "|" + strAppDriverParams;
		}
		String strInnerDriverParams = (String)(this.AspectDriver.F.getFormulaEvaluator().getConstant("DriverParams"));
		if (strInnerDriverParams != null) {
			strDriverParams = strDriverParams + "|" + strInnerDriverParams;
		}
		//-------------------------------------------------------
		if (strDriverParams.length()>0) {
			this.FormulaEvaluator.setConstant("Params", strDriverParams);
			//-------------------------------------------------------
			String[] arParams = charutil.getSubStringArray(strDriverParams, '|', false);
			if (arParams != null) {
				for (int i=0;i<arParams.length;i++) {
					String[] arTokens = charutil.getSubStringArray(arParams[i],'=',false);
					// An entry that does not split into at least two tokens is ignored.
					if ((arTokens != null) && (arTokens.length >= 2)) {
						// Rejoining the tail keeps values that contain '=': "Filter=A=B" gives
						// tokens Filter, A and B, and #Filter is stored as "A=B".
						for (int j=2; j<arTokens.length; j++) {
							arTokens[1] += "=" + arTokens[j];
						}
						this.FormulaEvaluator.setConstant("#"+arTokens[0],arTokens[1]);
						// Any entry starting with DimDriverParams, in any case, also carries
						// nested '^'-separated pairs; "DimDriverParams=Mode=A^Unit=kg" stores
						// #DimDriverParams as "Mode=A^Unit=kg" and then #Mode as A and #Unit as
						// kg.
						if (arParams[i].toUpperCase().startsWith("DIMDRIVERPARAMS")) {
							int iEqual = arParams[i].indexOf('=');
							if (iEqual>=0) {
								String[] arDimDriverParams = charutil.getSubStringArray(arParams[i].substring(iEqual+1),'^',false);
								if (arDimDriverParams != null) {
									for (int dp=0; dp<arDimDriverParams.length; dp++) {
										iEqual = arDimDriverParams[dp].indexOf('=');
										if (iEqual >= 0) {
											String sKey = arDimDriverParams[dp].substring(0, iEqual);
											String sValue = arDimDriverParams[dp].substring(iEqual+1);
											// Nested pairs only fill gaps: a # constant already
											// set by an earlier parameter is kept, though a later
											// plain parameter with the same key still overwrites
											// it.
											if (this.FormulaEvaluator.getConstant("#"+sKey) == null) {
												this.FormulaEvaluator.setConstant("#"+sKey,sValue);
											}
										} 
									}
								}
							}
						}
					}
				}
			}
		}
		//---------------------------------------------------------------------------------------------------------
		if (Debug) {
			MainWin.appendToLog("TSubtotalsDriver", "<init>", Thread.currentThread(), null, 10, "Initializing subtotals for " + this.AspectDriver.AppDriverObj.Description);
		}
		if (this.AspectDriver == null) {
			System.out.println("AspectDriver is null");
		}
		if (this.AspectDriver.DriverStruct == null) {
			System.out.println("DriverStruct is null");
		}
		//---------------------------------------------------------------------------------------------------------
		// Allocate and initialize an array for the fields that can be totalled, and identify them.
		//---------------------------------------------------------------------------------------------------------
		this.arSubtotalFields = new int[this.AspectDriver.DriverStruct.FieldColl.size()];
		this.cSubtotalFields = 0;
		boolean bAnySubtotal = false;
		for (int i=0; i<this.AspectDriver.DriverStruct.FieldColl.size(); i++) {
			TDriverStructRecord TheField = (TDriverStructRecord)(this.AspectDriver.DriverStruct.FieldColl.get(i));
			// Include any field that can be subtotalled.
			if (TheField.CalcSubtotal) {
				bAnySubtotal = true;
			}
			if (TheField.CalcSubtotal) {
				// With CalcSubtotal on fields 1 and 3 of five, this yields arSubtotalFields [1, 3,
				// 0, 0, 0] and cSubtotalFields 2.
				arSubtotalFields[this.cSubtotalFields] = i;
				this.cSubtotalFields++;
			}
		}
		if (!bAnySubtotal) {
			this.cSubtotalFields = 0;
		}
	}
	
	@Override
	public int getRecordCount() {
		if (this.arSubtotals == null) {
			return 0;
		}
		// Counts subtotal rows, not source records; the count changes only when calculateSubtotals
		// rebuilds the list.
		return this.arSubtotals.size();
	}
	
	/**
	 * Counts the entries of arSubtotalGroups, which after clearSubtotalTemplates or
	 * updateSubtotalTemplates start with the three default groups.
	 */
	public int getGroupCount() {
		return this.arSubtotalGroups.size();
	}
	
	/**
	 * Any row without key fields counts here, which covers the templates of both the grand-total
	 * and the displayed-total groups.
	 */
	public boolean isGrandTotal(int index) {
		if (((TSubtotal)this.arSubtotals.get(index)).arKeyFields.length == 0) {
			return true;
		}
		return false;
	}

	public int getSubtotalLevel(int index) {
		//---------------------------------------------------------------------------------------------------------
		// Returns the indent level for the subtotal at the position given.
		//---------------------------------------------------------------------------------------------------------
		int iMaxLevel = 0;
		// The deepest level is the largest key count among consolidated templates, recomputed on
		// each call; with templates of up to two keys, a two-key row gets level 0, a one-key row 1
		// and a keyless total 2.
		for (int i=0; i<this.arConsolidatedTemplates.size(); i++) {
			iMaxLevel = Math.max(iMaxLevel,((TSubtotalTemplate)this.arConsolidatedTemplates.get(i)).arKeyFields.length);
		}
		return iMaxLevel - ((TSubtotal)this.arSubtotals.get(index)).arKeyFields.length;
	}
	
	@Override
	public String getKeyValue(int index) {
		//---------------------------------------------------------------------------------------------------------
		// Returns a unique identifier for the subtotal record in the key position.
		//---------------------------------------------------------------------------------------------------------
		TSubtotal ThisSubtotal = this.getSubtotal(index);
		if (ThisSubtotal == null) {
			return "error";
		}
		// The key mixes scalar type, filtered flag and each key field index with its value, so
		// rows differing in any of them hash apart; a Sum row grouped on field 3 with value East
		// builds "0|false|3=East|".
		String strReturn = ThisSubtotal.SubtotalType + "|" + ThisSubtotal.IsFilteredTotal + "|";
		for (int i=0; i<ThisSubtotal.arKeyValues.length; i++) {
			strReturn += ThisSubtotal.arKeyFields[i] + "=" + ThisSubtotal.arKeyValues[i].toString() + "|";
		}
		// Keyless rows get a GrandTotal suffix, giving "0|false|GrandTotal" for the grand Sum and
		// "0|true|GrandTotal" for the displayed Sum before hashing.
		if (this.isGrandTotal(index)) {
			strReturn += "GrandTotal";
		}
		return charutil.crc(strReturn);
	}
	
	public void clearSubtotalTemplates() {
		//---------------------------------------------------------------------------------------------------------
		// Clear all subtotal templates, and then set up the default templates for details, grandtotal and displayed
		// totals.
		//---------------------------------------------------------------------------------------------------------
		this.arSubtotalGroups.clear();
		// Only the groups are reset; arConsolidatedTemplates keeps its previous contents until
		// createConsolidatedTemplates runs, and calculateSubtotals reads only that list.
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_DETAILS, 0, 0, null, 0));
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_GRANDTOTAL, 0, 0, null, 0));
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_DISPLAYTOTAL, 0, 0, null, 0));
	}
	
	public void addSubtotalTemplate(int iType, int iScalarFunction, String[] arKeyFields) {
		//---------------------------------------------------------------------------------------------------------
		// Adds a subtotal scalar function template to the collection.
		//---------------------------------------------------------------------------------------------------------
		int[] arAbsoluteKeyFields = new int[arKeyFields.length];
		for (int i=0; i<arKeyFields.length; i++) {
			// Key field names become absolute indexes here; calculateSubtotals writes an empty key
			// value for any negative index.
			arAbsoluteKeyFields[i] = this.AspectDriver.DriverStruct.getFieldIndex(arKeyFields[i]);
		}
		// iType becomes the group number and iScalarFunction the scalar type of every template the
		// group generates; the consolidated list is rebuilt at once so the next calculation sees
		// the new combinations.
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_SUBTOTALTEMPLATE, iType, iScalarFunction, arAbsoluteKeyFields, arAbsoluteKeyFields.length));
		this.createConsolidatedTemplates();
	}
	
	public void updateSubtotalTemplates(ArrayList Columns) {
		//---------------------------------------------------------------------------------------------------------
		// Generate all subtotal templates for simple key fields, based on what's being displayed on
		// the screen.
		//---------------------------------------------------------------------------------------------------------
		int iScalarFunction = 0;
		// Without subtotalled fields nothing is rebuilt, so existing groups and templates stay as
		// they were.
		if (this.cSubtotalFields == 0) {
			return;
		}
		//---------------------------------------------------------------------------------------------------------
		this.arSubtotalGroups.clear();
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_DETAILS, 0, iScalarFunction, null, 0));
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_GRANDTOTAL, 0, iScalarFunction, null, 0));
		this.arSubtotalGroups.add(new TSubtotalGroup(TSubtotalGroup.STG_DISPLAYTOTAL, 0, iScalarFunction, null, 0));
		// One key buffer is reused for every function; each template copies the keys it is given,
		// so no group keeps a reference to it.
		int[] arAbsoluteKeyFields = new int[Columns.size()];
		// Each function index of arSubtotalFunctionNames forms at most one group, built from the
		// columns that ask for that function, in column order.
		for (int iFunction=0; iFunction<this.arSubtotalFunctionNames.length; iFunction++) {
			int iKeyPosition = 0;
			for (int iField=0; iField<Columns.size(); iField++) {
				TAppDisplaysObject TheField = (TAppDisplaysObject)Columns.get(iField);
				if (iField == 0) {
					// The scalar function for the whole group is read from the first column only.
					iScalarFunction = TheField.SubtotalType[iFunction];
				}
				if (TheField.Subtotal[iFunction]) {
					// For columns Region and Product both flagged for function 0, the keys become
					// their two absolute indexes and the group expands to Region, Product, and
					// Region with Product.
					arAbsoluteKeyFields[iKeyPosition] = TheField.AbsoluteFieldIndex;
					iKeyPosition++;
				}
			}
			// Functions no column asks for add no group.
			if (iKeyPosition > 0) {
				this.arSubtotalGroups.add(
					new TSubtotalGroup(TSubtotalGroup.STG_SUBTOTALTEMPLATE, iFunction, iScalarFunction, arAbsoluteKeyFields, iKeyPosition)
					);
			}
		}
		this.createConsolidatedTemplates();
	}

	public void createConsolidatedTemplates() {
		//---------------------------------------------------------------------------------------------------------
		// Sorted ArrayList to append subtotal templates
		//---------------------------------------------------------------------------------------------------------
		this.arConsolidatedTemplates.clear();
		for (int iGroup=0; iGroup<this.arSubtotalGroups.size(); iGroup++) {
			TSubtotalGroup ThisGroup = (TSubtotalGroup)this.arSubtotalGroups.get(iGroup);
			for (int iTemplate=0; iTemplate<ThisGroup.arTemplates.size(); iTemplate++) {
				TSubtotalTemplate TheTemplate = (TSubtotalTemplate)ThisGroup.arTemplates.get(iTemplate);
				// The list is kept sorted by TSubtotalTemplate.compareTo, so binarySearch either
				// finds an equal template, which is skipped, or returns a negative insertion
				// point.
				int iIndex = Collections.binarySearch(this.arConsolidatedTemplates, TheTemplate);
				if (iIndex < 0) {
					// Math.abs(iIndex+1) equals -(iIndex+1), the insertion point; a search result
					// of -3 inserts at position 2.
					this.arConsolidatedTemplates.add(Math.abs(iIndex+1),TheTemplate);
				}
			}
		}
	}

	public void calculateSubtotals() {
		//---------------------------------------------------------------------------------------------------------
		// Compute all totals for all fields using the previously identified subtotal templates.
		//---------------------------------------------------------------------------------------------------------
		if (this.cSubtotalFields == 0) {
			return;
		}
		//---------------------------------------------------------------------------------------------------------
		String[] arKeyValues = new String[this.AspectDriver.DriverStruct.FieldColl.size()];
		double[] arTheseValues = new double[this.cSubtotalFields];
		// Rows from the previous run are dropped, so indexes handed out before this call no longer
		// apply.
		this.arSubtotals.clear();
		if (Debug) {
			MainWin.appendToLog("TSubtotalsDriver", "calculateSubtotals", Thread.currentThread(), null, 10, "\tCalculating displayed totals for " + this.AspectDriver.AppDriverObj.Description);
		}
		//---------------------------------------------------------------------------------------------------------
		for (int iRecord=0; iRecord<this.AspectDriver.getRecordCount(); iRecord++) {
			for (int iField=0; iField<this.cSubtotalFields; iField++) {
				TDriverStructRecord TheField = (TDriverStructRecord)this.AspectDriver.DriverStruct.FieldColl.get(arSubtotalFields[iField]);
				// Each record's subtotalled fields are converted to numbers once, then fed to
				// every template.
				arTheseValues[iField] = objectutil.convertToNumber(this.AspectDriver.getField(TheField, iRecord));
			}
			// Every consolidated template sees every record, so each record contributes to one row
			// per template.
			for (int iTemplate=0; iTemplate<this.arConsolidatedTemplates.size(); iTemplate++) {
				TSubtotalTemplate TheTemplate = (TSubtotalTemplate)this.arConsolidatedTemplates.get(iTemplate);
				// Filtered totals have no key fields, so one row per scalar function accumulates
				// every record visited.
				if (TheTemplate.IsFilteredTotal) {
					TSubtotal NewSubtotal = new TSubtotal(TheTemplate, null, arTheseValues);
					// Insert a new row at the insertion point to keep arSubtotals sorted, or fold
					// this record into the existing row with the same template.
					int iIndex = Collections.binarySearch(this.arSubtotals, NewSubtotal);
					if (iIndex < 0) {
						this.arSubtotals.add(Math.abs(iIndex+1),NewSubtotal);
					} else {
						((TSubtotal)this.arSubtotals.get(iIndex)).addValues(NewSubtotal);
					}
				} else {
					//-----------------------------------------------------------------------------------------
					// Build the key fields.
					//-----------------------------------------------------------------------------------------
					for (int iKeyField=0; iKeyField<TheTemplate.arKeyFields.length; iKeyField++) {
						if (TheTemplate.arKeyFields[iKeyField] >= 0) {
							TDriverStructRecord KeyField = (TDriverStructRecord)this.AspectDriver.DriverStruct.FieldColl.get(TheTemplate.arKeyFields[iKeyField]);
							Object oField = this.AspectDriver.getField(KeyField, iRecord);
							// Key values are stored as strings, so TSubtotal.compareTo groups them
							// as text, ignoring case.
							arKeyValues[iKeyField] = objectutil.convertFieldTypeToString(KeyField.FieldType, oField);
						} else {
							// We can have templates with calculated values.
							arKeyValues[iKeyField] = "";
						}
					}
					//-----------------------------------------------------------------------------------------
					TSubtotal NewSubtotal = new TSubtotal(TheTemplate, arKeyValues, arTheseValues);
					// Insert a new row to keep arSubtotals sorted, or fold this record into the
					// row with the same template and key values.
					int iIndex = Collections.binarySearch(this.arSubtotals, NewSubtotal);
					if (iIndex < 0) {
						this.arSubtotals.add(Math.abs(iIndex+1),NewSubtotal);
					} else {
						((TSubtotal)this.arSubtotals.get(iIndex)).addValues(NewSubtotal);
					}
				}
			}
		}
	}

	public TSubtotalGroup getSubtotalGroup(int iIndex) {
		//---------------------------------------------------------------------------------------------------------
		// Returns the TSubtotalGroup object for a subtotal group in the collection.
		//---------------------------------------------------------------------------------------------------------
		return (TSubtotalGroup)this.arSubtotalGroups.get(iIndex);
	}
	
	public TSubtotal getSubtotal(int iIndex) {
		return (TSubtotal) this.arSubtotals.get(iIndex);
	}

	public String formatDisplayString(int index, String strField) {
		//---------------------------------------------------------------------------------------------------------
		// Given a calculated field, appends the scalar formula.
		//---------------------------------------------------------------------------------------------------------
		TSubtotal ThisSubtotal = (TSubtotal) this.arSubtotals.get(index);
		// The row's scalar type indexes the names array, giving "Average of Price" for an Average
		// row and the field text Price.
		return this.arSubtotalFunctionNames[ThisSubtotal.SubtotalType] + " of " + strField;
	}
	
	@Override
	public boolean isInFilter(int iRecord, String strExpression) {
		return super.isInFilter(iRecord, strExpression);
	}

	@Override
	public boolean isInFilter(int iRecord, StringBuilder sbExpression) {
		return super.isInFilter(iRecord, sbExpression);
	}

	public boolean isSubtotalKeyDefined(TDriverStructRecord TheField, int index) {
		//---------------------------------------------------------------------------------------------------------
		// Return true if a field was used to create the subtotal group for this record.
		//---------------------------------------------------------------------------------------------------------
		TSubtotal ThisSubtotal = (TSubtotal) this.arSubtotals.get(index);
		for (int i=0; i<ThisSubtotal.arKeyFields.length; i++) {
			if (ThisSubtotal.arKeyFields[i] == TheField.AbsoluteIndex) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object calculateField(TDriverStructRecord TheField, int iRecord) {
		return super.calculateField(TheField, iRecord);
	}

	@Override
	public Object getField(TDriverStructRecord TheField, int index) {
		//---------------------------------------------------------------------------------------------------------
		// Return a display field or subtotal, given the driver Structure field and the subtotal index.
		//---------------------------------------------------------------------------------------------------------
		if ((index < 0) || (index >= this.arSubtotals.size())) {
			return null;
		}
		Object oResult = null;
		int iRecord = index;
		TSubtotal ThisSubtotal = (TSubtotal) this.arSubtotals.get(index);
		// A key field returns the row's stored key value converted back to the field's type, so
		// grouping columns show the group's value.
		for (int iField=0; iField<ThisSubtotal.arKeyFields.length; iField++) {
			if (ThisSubtotal.arKeyFields[iField] == TheField.AbsoluteIndex) {
				String strField = objectutil.convertFieldTypeToString(TheField.FieldType, ThisSubtotal.arKeyValues[iField]);
				return objectutil.convertStringToFieldType(TheField.FieldType, strField, 0);
			}
		}
		//---------------------------------------------------------------------------------------------------------
		// If the subtotal is defined as a formula, calculate the formula.
		//---------------------------------------------------------------------------------------------------------
		if (TheField.SubtotalAsFormula) {
			// Formula subtotals go through calculateField with the subtotal row index passed as
			// the record number.
			return this.calculateField(TheField, index);
		}
		//---------------------------------------------------------------------------------------------------------
		// A calculated number field with the subtotal as a formula is calculated as well.
		//---------------------------------------------------------------------------------------------------------
		if (TheField.SubtotalAsFormula && TheField.IsCalculated && objectutil.isNumberField(TheField.FieldType)) {
			return this.calculateField(TheField, index);
		}
		//---------------------------------------------------------------------------------------------------------
		// If it's one of our known subtotals, return it.
		//---------------------------------------------------------------------------------------------------------
		for (int iSubtotal=0; iSubtotal<this.cSubtotalFields; iSubtotal++) {
			if (this.arSubtotalFields[iSubtotal] == TheField.AbsoluteIndex) {
				String strValue = Double.toString(ThisSubtotal.getValue(iSubtotal));
				return objectutil.convertStringToFieldType(TheField.FieldType, strValue, 0);
			}
		}
		// Fields that are neither keys, formula subtotals nor subtotalled fields yield null.
		return oResult;
	}

	/**
	 * One result row: a copy of its template plus the key values that define its group, and a
	 * running sum, minimum, maximum and record count for each subtotalled field.
	 */
	public class TSubtotal extends TSubtotalTemplate implements Comparable {

		//=========================================================================================================
		// Properties
		//=========================================================================================================
		
		Object[] arKeyValues = null;
		double[] arValues;
		double[] arMinValue;
		double[] arMaxValue;
		int Count = 0;
		
		//=========================================================================================================
		// Constructors
		//=========================================================================================================
		
		public TSubtotal(TSubtotalTemplate ParentTemplate, Object[] arSetKeyValues, double[] arSetValues) {
			// Copies the template's type, filtered flag and key field indexes into this row.
			super(ParentTemplate);
			if (arSetValues != null) {
				// Key values are copied into a fresh array sized to the template's key count,
				// because the caller reuses its buffer; filtered totals pass null keys but have
				// zero key fields, so nothing is read from it.
				this.arKeyValues = new Object[this.arKeyFields.length];
				for (int iKeyField=0; iKeyField<this.arKeyFields.length; iKeyField++) {
					this.arKeyValues[iKeyField] = arSetKeyValues[iKeyField];
				}
			}
			this.arValues = new double[TSubtotalsDriver.this.cSubtotalFields];
			this.arMinValue = new double[TSubtotalsDriver.this.cSubtotalFields];
			this.arMaxValue = new double[TSubtotalsDriver.this.cSubtotalFields];
			// A new row starts as exactly one record: sum, minimum and maximum all equal that
			// record's value and Count is 1.
			for (int iField=0; iField<TSubtotalsDriver.this.cSubtotalFields; iField++) {
				this.arValues[iField] = arSetValues[iField];
				this.arMinValue[iField] = arSetValues[iField];
				this.arMaxValue[iField] = arSetValues[iField];
			}
			this.Count = 1;
		}

		//=========================================================================================================
		// Methods
		//=========================================================================================================
		
		public void addValues(TSubtotal NewSubtotal) {
			// Expects NewSubtotal to hold a single record, as calculateSubtotals passes; its
			// arValues serve as the value to add and as the candidate minimum and maximum. Values
			// 5, then 3, then 8 give sum 16, minimum 3, maximum 8 and Count 3.
			for (int iField=0; iField<TSubtotalsDriver.this.cSubtotalFields; iField++) {
				this.arValues[iField] += NewSubtotal.arValues[iField];
				this.arMinValue[iField] = Math.min(this.arMinValue[iField],NewSubtotal.arValues[iField]);
				this.arMaxValue[iField] = Math.max(this.arMaxValue[iField],NewSubtotal.arValues[iField]);
			}
			this.Count++;
		}
		
		public double getValue(int index) {
			//---------------------------------------------------------------------------------------------------------
			// Returns the generated scalar function value.
			//---------------------------------------------------------------------------------------------------------
			double dReturn = 0.0d;
			
			// The row's scalar type picks which accumulator is reported; COUNT ignores the field
			// slot, and AVERAGE divides the running sum by Count through charutil.divby, so the
			// rows above give 16 / 3.
			switch (this.SubtotalType) {
				case TSubtotalTemplate.SCALAR_SUM:
					dReturn = this.arValues[index];
					break;
				case TSubtotalTemplate.SCALAR_COUNT:
					dReturn = this.Count;
					break;
				case TSubtotalTemplate.SCALAR_MIN:
					dReturn = this.arMinValue[index];
					break;
				case TSubtotalTemplate.SCALAR_MAX:
					dReturn = this.arMaxValue[index];
					break;
				case TSubtotalTemplate.SCALAR_AVERAGE:
					dReturn = charutil.divby(this.arValues[index], this.Count);
					break;
				case TSubtotalTemplate.SCALAR_STDDEV:
					dReturn = 0.0d;
					break;
			}
			return dReturn;
		}

		@Override
		public int compareTo(Object o) {
			TSubtotal ThisSubtotal = (TSubtotal)o;
			// Rows order first by template, then by key values in order; Strings compare ignoring
			// case, so East and east fall into the same row, and other values use their natural
			// order.
			int iReturn = super.compareTo(o);
			if ((iReturn == 0) && (this.arKeyValues != null)) {
				int iCompare = iReturn;
				for (int i=0; (iCompare==0) && (i<this.arKeyValues.length); i++) {
					if (arKeyValues[i] instanceof String) {
						iCompare = ((String)this.arKeyValues[i]).compareToIgnoreCase((String)ThisSubtotal.arKeyValues[i]);
					} else {
						iCompare = ((Comparable)this.arKeyValues[i]).compareTo((Comparable)ThisSubtotal.arKeyValues[i]);
					}
				}
				iReturn = iCompare;
			}
			return iReturn;
		}

	}
	
	/**
	 * Describes one kind of row to build: the scalar function, whether it is a filtered total, and
	 * the absolute indexes of the key fields to group by.
	 */
	public class TSubtotalTemplate implements Comparable {

		//=========================================================================================================
		// Constants
		//=========================================================================================================

		public static final int SCALAR_SUM = 0;
		/**
		 * The SCALAR_ values run from 0 to 5 in the same order as arSubtotalFunctionNames, so a
		 * type can index that array directly.
		 */
		public static final int SCALAR_COUNT = SCALAR_SUM + 1;
		public static final int SCALAR_MIN = SCALAR_COUNT + 1;
		public static final int SCALAR_MAX = SCALAR_MIN + 1;
		public static final int SCALAR_AVERAGE = SCALAR_MAX + 1;
		public static final int SCALAR_STDDEV = SCALAR_AVERAGE + 1;

		//=========================================================================================================
		// Properties
		//=========================================================================================================

		public int SubtotalType;
		public int[] arKeyFields;
		public boolean IsFilteredTotal;

		//=========================================================================================================
		// Constructors
		//=========================================================================================================

		public TSubtotalTemplate(int iSetSubtotalType, boolean bIsFilteredTotal, int[] arSetKeyFields, int cSetKeyFields) {
			this.SubtotalType = iSetSubtotalType;
			this.IsFilteredTotal = bIsFilteredTotal;
			// Only the first cSetKeyFields entries are copied, so callers can pass an oversized
			// buffer, or null with a count of 0.
			this.arKeyFields = new int[cSetKeyFields];
			for (int i=0; i<cSetKeyFields; i++) {
				this.arKeyFields[i] = arSetKeyFields[i];
			}
		}

		public TSubtotalTemplate(TSubtotalTemplate TemplateToCopy) {
			this.SubtotalType = TemplateToCopy.SubtotalType;
			this.IsFilteredTotal = TemplateToCopy.IsFilteredTotal;
			// The key array is copied rather than shared, so a row's keys stay fixed if its
			// template changes.
			this.arKeyFields = new int[TemplateToCopy.arKeyFields.length];
			for (int i=0; i<TemplateToCopy.arKeyFields.length; i++) {
				this.arKeyFields[i] = TemplateToCopy.arKeyFields[i];
			}
		}

		//=========================================================================================================
		// Methods
		//=========================================================================================================

		@Override
		public int compareTo(Object o) {
			// Orders filtered totals first, then by scalar type, then by fewer key fields, then by
			// key indexes in order; a Sum on [2] sorts before a Sum on [1, 3] because it has fewer
			// keys. An equal result makes createConsolidatedTemplates keep only the first
			// template.
			TSubtotalTemplate ThisTemplate = (TSubtotalTemplate) o;
			if (this.IsFilteredTotal && !ThisTemplate.IsFilteredTotal) {
				return -1;
			} else if (!this.IsFilteredTotal && ThisTemplate.IsFilteredTotal) {
				return 1;
			} else if (this.SubtotalType < ThisTemplate.SubtotalType) {
				return -1;
			} else if (this.SubtotalType > ThisTemplate.SubtotalType) {
				return 1;
			} else if (this.arKeyFields.length < ThisTemplate.arKeyFields.length) {
				return -1;
			} else if (this.arKeyFields.length > ThisTemplate.arKeyFields.length) {
				return 1;
			} else {
				for (int i=0; i<this.arKeyFields.length; i++) {
					if (this.arKeyFields[i] < ThisTemplate.arKeyFields[i]) {
						return -1;
					} else if (this.arKeyFields[i] > ThisTemplate.arKeyFields[i]) {
						return 1;
					}
				}
				return 0;
			}
		}

	}

	/**
	 * A set of templates: one of the defaults (details, grand totals, displayed totals) or one
	 * selection of key fields expanded into all its combinations.
	 */
	public class TSubtotalGroup {

		//=========================================================================================================
		// Constants
		//=========================================================================================================

		public final static int STG_DETAILS =						0;
		public final static int STG_GRANDTOTAL =					STG_DETAILS + 1;
		public final static int STG_DISPLAYTOTAL =					STG_GRANDTOTAL + 1;
		public final static int STG_SUBTOTALTEMPLATE =				STG_DISPLAYTOTAL + 1;

		//=========================================================================================================
		// Properties
		//=========================================================================================================

		public int GroupNumber;
		public int GroupType;
		public int SubtotalType;
		public ArrayList arTemplates = null;

		//=========================================================================================================
		// Constructors
		//=========================================================================================================

		public TSubtotalGroup(int iType, int iNumber, int iSubtotalType, int[] arSetKeyFields, int cSetKeyFields) {
			// Scratch key buffer for the combinations below; each template copies only the part it
			// uses.
			int[] arTheseKeyFields = new int[cSetKeyFields];
			this.GroupType = iType;
			this.GroupNumber = iNumber;
			this.SubtotalType = iSubtotalType;
			this.arTemplates = new ArrayList();
			switch (this.GroupType) {
				// Details adds no templates.
				case STG_DETAILS:
					break;
				case STG_GRANDTOTAL:
					// One unfiltered, keyless template per function name, six in all.
					for (int iScalarFunction=0; iScalarFunction<arSubtotalFunctionNames.length; iScalarFunction++) {
						this.arTemplates.add(new TSubtotalTemplate(iScalarFunction, false, null, 0));
					}
					break;
				case STG_DISPLAYTOTAL:
					// The same six, flagged as filtered totals so they sort apart from the grand
					// totals.
					for (int iScalarFunction=0; iScalarFunction<arSubtotalFunctionNames.length; iScalarFunction++) {
						this.arTemplates.add(new TSubtotalTemplate(iScalarFunction, true, null, 0));
					}
					break;
				case STG_SUBTOTALTEMPLATE:
					//-------------------------------------------------------------------------------------------------------------
					// Generate a subtotal template for every combination of the incoming key fields.  Subtotal type is a scalar
					// function.
					//-------------------------------------------------------------------------------------------------------------
					for (int iRecord=1; iRecord<Math.pow(2d,(double)cSetKeyFields); iRecord++) {
						int iTemplateKeyFields = 0;
						int iMask = 1;
						for (int iField=0; iField<cSetKeyFields; iField++) {
							if ((iRecord & iMask) > 0) {
								arTheseKeyFields[iTemplateKeyFields] = arSetKeyFields[iField];
								iTemplateKeyFields++;
							}
							iMask *= 2;
						}
						// Every combination uses the group's own scalar type.
						this.arTemplates.add(new TSubtotalTemplate(this.SubtotalType, false, arTheseKeyFields, iTemplateKeyFields));
					}
					break;
			}
		}

		//=========================================================================================================
		// Methods
		//=========================================================================================================

		public String getDescription() {
			String strReturn = "";
			switch (this.GroupType) {
				case STG_DETAILS:
					strReturn = "Show details";
					break;
				case STG_GRANDTOTAL:
					strReturn = "Grand totals" ;
					break;
				case STG_DISPLAYTOTAL:
					strReturn = "Displayed totals";
					break;
				case STG_SUBTOTALTEMPLATE:
					// The last template comes from the mask with every bit set, so it holds all
					// key fields; a Sum group over Region and Product reads "Sum of Region /
					// Product".
					TSubtotalTemplate UserTemplate = (TSubtotalTemplate)this.arTemplates.get(this.arTemplates.size() - 1);
					StringBuilder strTemp = new StringBuilder();
					for (int i=0; i<UserTemplate.arKeyFields.length; i++) {
						if (i > 0) {
							strTemp.append(" / ");
						}
						strTemp.append(AspectDriver.DriverStruct.getFieldDescription(UserTemplate.arKeyFields[i]));
					}
					strReturn = arSubtotalFunctionNames[this.SubtotalType] + " of " + strTemp.toString();
					break;
			}
			return strReturn;
		}
		
		public String getTemplateDescription(int index) {
			StringBuilder strTemp = new StringBuilder();
			// Joins the descriptions of one template's key fields with " / "; a keyless template
			// gives an empty string.
			TSubtotalTemplate ThisTemplate = (TSubtotalTemplate)this.arTemplates.get(index);
			strTemp.setLength(0);
			for (int i=0; i<ThisTemplate.arKeyFields.length; i++) {
				if (i > 0) {
					strTemp.append(" / ");
				}
				strTemp.append(AspectDriver.DriverStruct.getFieldDescription(ThisTemplate.arKeyFields[i]));
			}
			return strTemp.toString();
		}
		
		public TSubtotalTemplate getTemplate(int index) {
			return (TSubtotalTemplate)this.arTemplates.get(index);
		}

	}

}
