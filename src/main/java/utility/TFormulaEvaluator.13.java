/*
 * Resolves the variable names found in formula text into values, and converts those values between
 * the evaluator's number, string, date and boolean forms. getVariableValue tries a fixed order of
 * sources: temporary variables, numeric and boolean literals, constants, quoted text (which may
 * name a task or a field), driver fields for a record number, control variables in braces, and
 * finally the chained AltFormulaEvaluator. replaceComparators encodes each comparator outside
 * quotes as one control character equal to its index in arComparators, and restoreComparators and
 * formatExpression turn those codes back into text. The static task scheduler table and its cached
 * default are shared by every instance, while constants, arrays and the alternate chain belong to
 * each instance.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import resources.TApplication;
import utility.taskscheduler.TTaskScheduler;

//************************************************************************************
//************************************************************************************
public class TFormulaEvaluator
{
	/**
	 * The index of each entry is the control-character code that replaceComparators writes in its
	 * place, so the order here fixes the encoding; two-character forms come before "=", "<" and
	 * ">" so that "<=" is taken whole before its parts can match.
	 */
	private static final String[] arComparators
	=
		{"<=", ">=", "=", "<>", "<", ">", ")AND(", ")OR(", ")XOR(", ")NOR(" };

	/**
	 * Read from the static Aspect.MainWin when the instance is built, and used only for debug
	 * logging.
	 */
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application;
	private TDriverStruct DriverStruct;
	/**
	 * Record source for field values: plain fields are read with getField below getRecordCount,
	 * external fields with getExternalData, and higher record numbers through its aspect driver.
	 */
	private TDriverInterface F;
	private TAspectDriver AspectDriver;
	/**
	 * Fallback evaluator asked when a name is not found here; lookups through it use
	 * AltRecordNumber instead of the caller's record number.
	 */
	private TFormulaEvaluator AltFormulaEvaluator;
	private int AltRecordNumber;
	/**
	 * Depth used only by getIndentstr, which emits one tab per count to indent debug log lines.
	 */
	private int cEntries;
	/**
	 * Shared by all instances; getVariableValue looks up only the "TASKSCHEDULER" key.
	 */
	private static Hashtable hashTaskSchedulers = new Hashtable();
	/**
	 * Cached on first successful lookup and then reused by every instance.
	 */
	private static TTaskScheduler DefaultTaskScheduler = null;
	/**
	 * Keys are upper case, because lookups upper-case the name first.
	 */
	private Hashtable hashConstants;
	/**
	 * Created lazily by getHashArray and keyed by upper-cased array name.
	 */
	private Hashtable hashArrays;
	private boolean Debug;
	/**
	 * When not null, getVariableValue adds the ID of every unquoted field name it resolves, so a
	 * caller can learn which fields an expression used.
	 */
	ArrayList arFieldIDsInExpression;

	//************************************************************************************
	//************************************************************************************
	// Use passed variable name to find and return a copy of the actual referenced
	// object within the supplied recordset
	//************************************************************************************
	public Object getVariableValue(Hashtable hashTempVars, StringBuilder VariableName
		, boolean bReturnUnmatchedVariables, int RecNo,int iArPos, StringBuilder usedPath)
	{
		// Resolution stops at the first source that yields a value, so a constant hides a field of
		// the same name, and a quoted name is never looked up as a control variable. The digits
		// appended to usedPath record which branch answered: 2 a quoted field, 3 the alternate
		// evaluator via a quoted name, 4 an unquoted field, 5 the brace branch, 6 the final
		// alternate lookup.
		Object objTempVar = null;
		StringBuilder strTempVar = new StringBuilder();
		String sVar = VariableName.toString();
		// Always false as written; when set, each return prints a numbered trace line and the
		// quoted-field path also dumps the driver's field list.
		boolean logreturns = false;

		// Check special case of invalid usage, i.e. empty input
		if (VariableName.length() == 0) return null;
		// Safe to read because an empty name has already returned null.
		char firstChar = VariableName.charAt(0);
		
		//********************************************************************************
		//********************************************************************************
		// 0. check if input is temporary variable
		//********************************************************************************
		if (firstChar == '$' && VariableName.indexOf("$TempVar") == 0
			&& hashTempVars != null)
		{
			// Only names starting with "$TempVar" are looked up; a missing key falls through to
			// the later checks, so the name may still resolve as a field or constant.
			objTempVar = hashTempVars.get(sVar);
			if (objTempVar != null) return objTempVar;
		}

		//********************************************************************************
		//********************************************************************************
		// 1a. check for numeric and boolean literals and constants
		//********************************************************************************
		if (firstChar >= '0' && firstChar <= '9')
		{
			try
			{
				// Only attempted when the first character is a digit, so "-3" or ".5" are not
				// parsed here; "12ab" throws, the exception is ignored, and the name continues
				// down the chain.
				double dval = Double.parseDouble(sVar);
				return new Double(dval);
			}
			catch (Exception ex) { }
		}
		if (sVar.equalsIgnoreCase("true")) return new Boolean(true);
		if (sVar.equalsIgnoreCase("false")) return new Boolean(false);

		// The key is compared in upper case, so "pi" and "PI" find the same constant.
		if (hashConstants != null && hashConstants.containsKey(sVar.toUpperCase()))
		{
			if (logreturns) System.out.println("FEval return1");
			return hashConstants.get(sVar.toUpperCase());
		}

		//********************************************************************************
		// if a quoted item, then check if scheduler tag exists, else return string as is
		//********************************************************************************
		if (firstChar == '\"')
		{
			// remove trailing newline, carriage return and tab characters
			strTempVar.setLength(0);
			strTempVar.append(VariableName);
			// Trailing newline, carriage return and tab characters are stripped before the quotes
			// are removed, because they may follow the closing quote and would stop it being
			// recognised.
			while (strTempVar.length() > 0 &&
				(strTempVar.charAt(strTempVar.length() - 1) == '\n'
				|| strTempVar.charAt(strTempVar.length() - 1) == '\r'
				|| strTempVar.charAt(strTempVar.length() - 1) == '\t'))
				strTempVar.setLength(strTempVar.length() - 1);

			charutil.remove_quotes(strTempVar, strTempVar);

			//********************************************************************************
			// if anything remains after removing the quotes
			//********************************************************************************
			if (strTempVar.length() > 0)
			{
				//********************************************************************************
				// 1. if literal, remove the leading literal indicator
				//********************************************************************************
				if (strTempVar.charAt(0) == '\'')
					strTempVar.deleteCharAt(0); // remove literal indicator

				//********************************************************************************
				// 2. if task tag, fetch result via task scheduler
				//********************************************************************************
				// if length > 1 then check if data is a task tag
				else if (strTempVar.length() > 1 && strTempVar.charAt(0) == '!')
					{
					// Looked up only while the cache is empty, so a scheduler registered later
					// under the same key is picked up, but once cached it is not replaced.
					if (DefaultTaskScheduler == null)
						DefaultTaskScheduler = (TTaskScheduler)hashTaskSchedulers.get("TASKSCHEDULER");

					// if a default scheduler instance exists...
					if (DefaultTaskScheduler != null)
					{
						// remove tag, '!'
						strTempVar.deleteCharAt(0);

						// if task is defined...
						if (DefaultTaskScheduler.isTaskDefined(strTempVar.toString()))
						{
							// A defined task returns its content string directly; an undefined one
							// is only logged and falls through to return the tag text without its
							// '!'.
							String taskContent = DefaultTaskScheduler.getTaskContent(strTempVar.toString());
							if (logreturns) System.out.println("FEval return2");
							return taskContent;
						}
						else
							System.out.println("TFormulaEvaluator task is not defined: " +
								strTempVar.toString());
					}
					} // task
				
				//********************************************************************************
				// 3. check if the tag corresponds to a data field
				//    but only if there is a DriverStruct instance tied to this evaluator
				//********************************************************************************
				else if (this.DriverStruct != null)
					{
					// Backslashes become spaces before the field is looked up by its description;
					// if nothing matches, the unaltered text is tried as a field ID.
					StringBuilder str = new StringBuilder();
					charutil.replace_char(str, strTempVar, '\\', ' ');
					TDriverStructRecord DSRec = DriverStruct.getFieldFromDescription(str.toString());
					if (DSRec == null) DSRec = DriverStruct.getField(strTempVar.toString());
					if (DSRec != null)
					{
						// External fields always use getExternalData; otherwise record numbers
						// below getRecordCount read through F, and higher numbers use the aspect
						// driver's absolute access.
						if (DSRec.External_Data_Is_External)
							objTempVar = F.getExternalData(DSRec, RecNo);
						else if (RecNo < F.getRecordCount())
							objTempVar = F.getField(DSRec, RecNo);
						else
							objTempVar = F.getAspectDriver().getFieldAbsolute(DSRec, RecNo);

						// if an object was returned then wrap it in appropriate formula type
						objTempVar = convertFieldTypeToFormulaType(objTempVar);

						// if we succeeded in getting a variable object value...
						if (objTempVar != null)
						{
							if (this.Debug) this.MainWin.appendToLog("TFormulaEvaluator", "getVariableValue"
								, Thread.currentThread(), null, 10, getIndentstr()
								+ "    geVariableValue " + VariableName + " returns " + convertToString(objTempVar));
							if (usedPath != null) usedPath.append("2");
							if (logreturns)
							{
								System.out.println("FEval return3");
								if (AspectDriver != null)
								{
									if (AspectDriver.AppDriverObj != null)
									{
										if (AspectDriver.AppDriverObj.DriverID != null)
											System.out.println("DriverID=" + AspectDriver.AppDriverObj.DriverID.toString());
										else
											System.out.println("DriverID is null");
									}
									else
										System.out.println("AppDriverObj is null");
								}
								else
									System.out.println("AspectDriver is null");
								for (int i=0; i < DriverStruct.FieldColl.size(); i++)
								{
									TDriverStructRecord DSRec2 = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
									System.out.println("DSRec[" + i + "] " + DSRec2.FullID);
								}
							} //logreturns
							return objTempVar;
						}
					} // DSRec is given
					else if (this.AltFormulaEvaluator != null)
					{
						 // Passes false for unmatched names so the alternate returns null rather
						 // than echoing the name, which lets this branch fall back to returning
						 // the quoted text itself.
						 objTempVar = this.AltFormulaEvaluator.getVariableValue(hashTempVars, VariableName,
							 false, this.AltRecordNumber, 0, usedPath);
						 if (objTempVar != null)
						 {
							if (usedPath != null) usedPath.append("3");
							if (logreturns) System.out.println("FEval return4");
							return objTempVar;
						 }
					}
				} // DriverStruct != null
			} // if strTempVar has characters

			// at this point no object copy exists, so just return the temp string
			if (Debug) this.MainWin.appendToLog("TFormulaEvaluator", "getVariableValue"
				, Thread.currentThread(), null, 10, getIndentstr()
				+ "    geVariableValue " + VariableName + " returns " + strTempVar);
			if (logreturns) System.out.println("FEval return5");
			// Returned when no task or field matched. For example "\"'abc\"" returns abc, and
			// "\"!T\"" with a scheduler present but T undefined returns T.
			return strTempVar.toString();
		} // if quoted text

		//********************************************************************************
		//********************************************************************************
		// 2a. check if driverstruct has corresponding field and if so, return it's value
		//********************************************************************************
		if (this.DriverStruct != null)
		{
			// Unquoted names are matched only by field ID, never by description.
			TDriverStructRecord DSRec = DriverStruct.getField(sVar);
			if (DSRec != null)
			{
				if (DSRec.External_Data_Is_External)
					objTempVar = F.getExternalData(DSRec, RecNo);
				else if (RecNo < F.getRecordCount())
					objTempVar = F.getField(DSRec, RecNo);
				else if (F.getAspectDriver() == null)
				{
					// With no aspect driver, an out-of-range record yields null, which then falls
					// through to the later checks for non-text field types.
					System.out.println("FEval:getVariableValue F.getAspectDriver()=null F claas=" + F.getClass().getName());
					objTempVar = null;
				}
				else
					objTempVar = F.getAspectDriver().getFieldAbsolute(DSRec, RecNo); //use absolute

 				// if an object was returned then wrap it in appropriate formula type
				objTempVar = convertFieldTypeToFormulaType(objTempVar);
				if (usedPath != null) usedPath.append("4");
				
				// Added before the value is tested, so IDs are collected even when the field's
				// value is null.
				if ( this.arFieldIDsInExpression != null ) {
					 this.arFieldIDsInExpression.add(DSRec.ID);
				}

				// if a text field holds a formula, evaluate it
				if (DSRec != null && (DSRec.FieldType == 3
					|| DSRec.FieldType == 24 || DSRec.FieldType == 26)
					&& (objTempVar != null && objTempVar instanceof String)
					&& ((String)objTempVar).length() > 0 && ((String)objTempVar).charAt(0) == '=') {
					Object formulaValue = this.getFormulaValue(((String)objTempVar), RecNo, iArPos);
					if (formulaValue != null) {
						if (logreturns) System.out.println("FEval return6");
						return formulaValue;
					} else {
						if (logreturns) System.out.println("FEval return7");
						return objTempVar;
					}
				} else if (objTempVar != null) {
					if (logreturns) System.out.println("FEval return8");
					return objTempVar;
				} else if (DSRec != null && (DSRec.FieldType == 3
					|| DSRec.FieldType == 24 || DSRec.FieldType == 26)) {
					if (logreturns) System.out.println("FEval return9");
					return "";
				}
			} // if (DSRec != null)
		} // if (this.DriverStuct != null)

		//********************************************************************************
		//********************************************************************************
		// 2b. check if control variable
		//********************************************************************************
		if (Application != null && firstChar == '{')
		{
			// Appended as soon as the brace branch is entered, even when no control name matches
			// and the token parse below yields nothing.
			if (usedPath != null) usedPath.append("5");
			
			if (sVar.equalsIgnoreCase("{diskindex}"))
			{
				// The caller's record number is returned unchanged as a Double.
				objTempVar = new Double(RecNo);
				if (logreturns) System.out.println("FEval return10");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{checksum}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getCheckSum(RecNo));
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return11");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{IsDetail}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Boolean(!this.AspectDriver.isSubtotal(RecNo));
				else
					objTempVar = Boolean.FALSE;
				if (logreturns) System.out.println("FEval return12");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{IsSubtotal}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Boolean(this.AspectDriver.isSubtotal(RecNo));
				else
					objTempVar = Boolean.FALSE;
				if (logreturns) System.out.println("FEval return13");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{SubtotalLevel}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getSubtotalLevel(RecNo));
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return14");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{recordcount}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getRecordCount());
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return15");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{absoluterecordcount}"))
			{
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getAbsoluteRecordCount());
				else
					objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return16");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{row}"))
			{
				// Maps the record number to its position among the filtered records, as given by
				// the aspect driver.
				if (this.AspectDriver != null)
					objTempVar = new Double(this.AspectDriver.getFilteredIndex(RecNo));
				else objTempVar = new Double(-1);
				if (logreturns) System.out.println("FEval return17");
				return objTempVar;
			}
			else if (sVar.equalsIgnoreCase("{Params}"))
			{
				// This and the next three names return only when an aspect driver exists;
				// otherwise they fall through to the token parse below.
				if (this.AspectDriver != null)
				{
					String paramslist = this.AspectDriver.getDriverParams(RecNo);
					if (logreturns) System.out.println("FEval return18");
					return paramslist;
				}
			}
			else if (sVar.equalsIgnoreCase("{Sort}"))
			{
				if (this.AspectDriver != null)
				{
					String sort = this.AspectDriver.getSortOptions();
					if (logreturns) System.out.println("FEval return19");
					return sort;
				}
			}
			else if (sVar.equalsIgnoreCase("{filename}"))
			{
				if (this.AspectDriver != null)
				{
					String fname = this.AspectDriver.F.getFileName();
					if (logreturns) System.out.println("FEval return20");
					return fname;
				}
			}
			else if (sVar.equalsIgnoreCase("{DriverID}"))
			{
				if (this.AspectDriver != null)
				{
					String driverID = this.AspectDriver.AppDriverObj.DriverID.toString();
					if (logreturns) System.out.println("FEval return21");
					return driverID;
				}
			}
			
			//****************************************************************************
			// check if Application property which was embedded in string
 			//****************************************************************************
			strTempVar.setLength(0);
			strTempVar.append(VariableName);
			// parse_tokens rewrites the text in place; a non-empty result is resolved again with
			// unmatched names returned as text, so the parsed result comes back even when it names
			// nothing.
			Application.parse_tokens(strTempVar, strTempVar);
			if (strTempVar.length() > 0)
			{
				objTempVar = getVariableValue(hashTempVars, strTempVar, true, RecNo, iArPos, usedPath);
				if (logreturns) System.out.println("FEval return22");
				return objTempVar;
			}
		}// check Application

		if (this.AltFormulaEvaluator != null)
		{
			// Last lookup source; like the quoted branch it asks for null on no match, then uses
			// the alternate's record number with the caller's array position.
			objTempVar = this.AltFormulaEvaluator.getVariableValue(hashTempVars, VariableName,
				false, this.AltRecordNumber, iArPos, usedPath);
			if (objTempVar != null)
			{					
				if (usedPath != null) usedPath.append("6");
				if (logreturns) System.out.println("FEval return23");
				return objTempVar;
			}
		}

		// Returns the name itself when the caller asked for unmatched names, otherwise null.
		if ( bReturnUnmatchedVariables ) {
			if (logreturns) System.out.println("FEval return24");
			return sVar;
		} else {
			if (logreturns) System.out.println("FEval return25");
			return null;
		}
	} //getVariableValue

	//************************************************************************************
	//************************************************************************************
	// Convert supplied object to a formulaic variable type format
	//************************************************************************************
	public static Object convertFieldTypeToFormulaType(Object objIn)
	{
		// Byte, Short, Integer and Float become Double, so Integer 7 becomes 7.0; Boolean, Date,
		// String and Double pass through, and any other type, such as Long, yields null.
		Object objOut = null;
		if (objIn == null) return objOut;

//*************************************************
//data types currently supported in recordset
//*************************************************

		if (objIn instanceof Boolean) objOut = (objIn);
		if (objIn instanceof Byte) objOut = new Double(((Byte)objIn).doubleValue());
		if (objIn instanceof Short) objOut = new Double(((Short)objIn).doubleValue());
		if (objIn instanceof Integer) objOut = new Double(((Integer)objIn).doubleValue());
		if (objIn instanceof Float) objOut = new Double(((Float)objIn).doubleValue());
		if (objIn instanceof Date) objOut = (objIn);
		if (objIn instanceof String) objOut = (objIn);
		if (objIn instanceof Double) objOut = (objIn);
		return objOut;
	} //convertFieldTypeToFormulaType

	//************************************************************************************
	//************************************************************************************
	public static double convertToNumber(Object value)
	{
		double responseValue = 0;
		// Strings go through charutil.dval, dates become milliseconds since the epoch, and any
		// other type code gives 0.
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			case 0: // number
				responseValue = ((Double)value).doubleValue();
				break;

			case 2: // string
				responseValue = charutil.dval((String)value);
				break;

			case 1: // date
				if (value instanceof Calendar)
					responseValue = ((Calendar)value).getTimeInMillis();
				else if (value instanceof Date)
					responseValue = ((Date)value).getTime();
				break;
		}
		return responseValue;
	} //convertToNumber

	//************************************************************************************
	//************************************************************************************
	private static DecimalFormat nformat = null;
	public static String convertToString(Object value)
	{
		String responseValue = "";
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			case 0: // number
				// Built once and shared by every call; the pattern prints at most eight decimals
				// and no grouping, so 2.0 gives "2" and 3.14159265358 gives "3.14159265", with the
				// decimal separator from the default locale.
				if (nformat == null)
				{
					nformat = (DecimalFormat)NumberFormat.getInstance();
					nformat.applyPattern("#.########");
				}
				responseValue = nformat.format(((Double)value));
				break;

			case 3: // boolean
				if (((Boolean)value).booleanValue()) responseValue = "true";
				else responseValue = "false";
				break;

			case 2: // string
				responseValue = (String)value;
				break;

			case 1: // date
				// A date such as noon on the 5th of March prints with month first and milliseconds
				// after a colon, as in 03-05-2024 12:00:00:000.
				SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
				responseValue = df.format(((Date)value));
				break;
		}
		return responseValue;
	} //convertToString

	//************************************************************************************
	//************************************************************************************
	public static Date convertToDate(Object value)
	{
		// Starts as the current time, which is what a value of any other type returns.
		Date responseValue = new Date();
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			// A number is taken as milliseconds since the epoch, matching what convertToNumber
			// produces from a date.
			case 0: // number
				responseValue = new Date(((Double)value).longValue());
				break;

			case 1: // date
				responseValue = (Date)value;
				break;

			case 2: // string
				responseValue = dateutil.parseDate((String)value);
				break;
		}
		return responseValue;
	} //convertToDate

	//************************************************************************************
	//************************************************************************************
	public static boolean convertToBoolean(Object value)
	{
		boolean responseValue = false;
		int ftsrc = getVariableType(value);
		switch (ftsrc)
		{
			case 3: // boolean
				if (((Boolean)value).booleanValue()) responseValue = true;
				else responseValue = false;
				break;

			case 2: // string
				// Only the text "true", in any case, gives true; every other string gives false.
				if (((String)value).equalsIgnoreCase("true")) responseValue = true;
				break;

			case 0: // number
				if (((Double)value).longValue() == 0) responseValue = true;
				else responseValue = false;
				break;
		}
		return responseValue;
	}

	//************************************************************************************
	//************************************************************************************
	// Replace single-char comparator codes with their comparator text
	//************************************************************************************
	public String restoreComparators(String exp)
	{
		// Every character whose code is below the table size is replaced by that comparator's
		// text, so code 0 becomes "<=" and code 6 becomes ")AND("; all other characters are copied
		// unchanged.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < exp.length(); i++)
		{
			char ech = exp.charAt(i);
			if (ech < arComparators.length)
				sb.append(this.arComparators[ech]);
			else sb.append(ech);
		}
		return sb.toString();
	}

	//************************************************************************************
	//************************************************************************************
	// Replace each comparator outside quotes with a single char holding its index
	//************************************************************************************
	public void replaceComparators(StringBuilder escexp,StringBuilder source)
	{
		StringBuilder collparsechars = new StringBuilder("<=,>=,=,<>,<,>,)AND(,)OR(,)XOR(,)NOR(");
		StringBuilder stringts = new StringBuilder();
		StringBuilder scheckstr = new StringBuilder();
		StringBuilder strFunEquiv = new StringBuilder();
		StringBuilder expression = new StringBuilder(source.toString());
		// An upper-cased copy used only to find text operators in any case; positions match the
		// builder because the operators have the same length in either case.
		String pexp = expression.toString().toUpperCase();
		int ipos, lpos, ichr, comparatorlength;
		int ch = 0;
		String sreplacestr;
		boolean qtflag;

		//********************************************************************************
		//********************************************************************************
		// convert text comparators to upper case
		//********************************************************************************
		for (int i = 6; i < arComparators.length; i++)
		{
			// Only entries from index 6 on, the word operators, are searched here; each match in
			// the expression is overwritten with upper-case text so the exact-case search below
			// finds it, whether or not it sits inside quotes.
			sreplacestr = arComparators[i];
			lpos = -1;
			do
			{
				// Searching from one past the last match keeps the loop moving until no further
				// match is found.
				ipos = pexp.indexOf(sreplacestr, lpos+1);
				if (ipos >= 0)
				{
					lpos = ipos;
					for (ichr = ipos; ichr < ipos + sreplacestr.length(); ichr++)
						expression.setCharAt(ichr, sreplacestr.charAt(ichr-ipos));
				}
			}
			while (ipos >= 0);
		}

		// Scans follow the table order, so "<=" and ">=" are encoded before the single "=", "<"
		// and ">" scans run, and the code written is the table index held in ch.
		for (int i=0; i < arComparators.length; i++)
		{
			sreplacestr = arComparators[i];

			//*********************************************
			// replace all instances of sreplacestr
			//*********************************************

			lpos = 0;
			do
			{
				ipos = expression.indexOf(sreplacestr,lpos);

				if (ipos >= 0)
				{
					// Counts the quotes before the match; an odd count means the match is inside a
					// string literal, so it is skipped by advancing lpos one character and
					// searching again.
					qtflag = false;
					for (int ich = 0; ich < ipos; ich++)
						if (expression.charAt(ich) == '\"') qtflag = !qtflag;

					if (!qtflag)
					{
						comparatorlength = sreplacestr.length();
						// For word operators the surrounding parentheses are kept: the start moves
						// past ')' and the length shrinks by two, so "(A)AND(B)" becomes "(A)",
						// code 6, "(B)".
						if (sreplacestr.charAt(0) == ')')
						{
							ipos += 1;
							comparatorlength -= 2;
						}
						expression.delete(ipos + 1, ipos + comparatorlength);
						// The first character of the comparator is replaced by the code and the
						// rest was deleted above, so each comparator ends up as a single
						// character.
						expression.setCharAt(ipos,(char)ch);
						lpos = ipos + 1;
					}
					else lpos += 1;
				}
			}
			while (ipos >= 0);
			// Advances once per table entry even when nothing matched, keeping each code equal to
			// its comparator's index.
			ch += 1;
		} //for i=0 until arcomparators.length

		// Written at the end, so escexp and source may be the same builder.
		escexp.setLength(0);
		escexp.append(expression);
	} //replaceComparators

	//********************************************************************************
	// return string containing a tab character for each level of recursion for
	// this formula evaluator.  Include in debug statements for easier interpretation
	//********************************************************************************
	public String getIndentstr()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < this.cEntries; i++) sb.append('\t');
		return sb.toString();
	}

	//********************************************************************************
	//********************************************************************************
	// Convert escape characters to literal string for debugging purposes
	//********************************************************************************
	public String formatExpression(StringBuilder exp)
	{
		StringBuilder collparsechars = new StringBuilder("<=,>=,=,<>,<,>,)AND(,)OR(,)XOR(,)NOR(");
		char ch;
		StringBuilder sb = new StringBuilder();
		StringBuilder stringts = new StringBuilder();
		StringBuilder hexstr = new StringBuilder();
		for (int i = 0; i < exp.length(); i++)
		{
			ch = exp.charAt(i);
			// Printable characters are copied; a code below 32 is passed as an index to
			// charutil.getsubstring over the comma-separated comparator list, giving its
			// comparator text for logging.
			if (ch >= 32) sb.append(ch);
			else
			{
				charutil.getsubstring(stringts,collparsechars,ch,',',false);
				sb.append(stringts);
			}

			hexstr.append(Byte.toString((byte)ch));
			if (i < exp.length() - 1) hexstr.append(", ");
		}
		return sb.toString();
	} //formatExpression

	//********************************************************************************
	//********************************************************************************
	// Remove whitespace from input string Source, put results in Target
	//********************************************************************************
	public void removeWhitespace(StringBuilder target, StringBuilder source)
	{
		// Spaces are kept only inside quotes and tabs are always dropped, so a = "x y" becomes
		// a="x y"; other characters, newlines included, are kept.
		StringBuilder ts = new StringBuilder();
		boolean fquotechars = false;
		int i2 = source.length();

		for (int i=0; i < i2; i++)
		{
			char ch = source.charAt(i);
			switch (ch)
			{
				case ' ':
					if (fquotechars) ts.append(ch);
					break;

				// Tabs are removed even inside quoted text, unlike spaces.
				case '\t':
					break;

				case '\"':
					fquotechars = !fquotechars;
					ts.append(ch);
					break;

				default:
					ts.append(ch);
					break;
			}
		}
		target.setLength(0);
		target.append(ts);
	}

	//********************************************************************************
	//********************************************************************************
	// Return first position in string Source at which passed character Ch rests,
	// and which is equal to or greater than the start position Pos.
	//********************************************************************************
	public int getFirstCharOccurence(StringBuilder source, char ch, int Pos)
	{
		int i2 = source.length();
		boolean fquotechars = false;

		// Scans from the start rather than from Pos so that the quote state is right by the time
		// Pos is reached; for the text "a,b",c with ',' and Pos 0 the result is 5.
		for (int i=0; i < i2; i++)
		{
			char cch = source.charAt(i);
			// A quote character only toggles the state and is never returned, even when it is the
			// character searched for.
			if (cch == '\"') fquotechars = !fquotechars;
			else if (!fquotechars && i >= Pos && cch == ch) return i;
		}
		return -1;
	}

	//************************************************************************************
	//************************************************************************************
	public ArrayList getHashArray(String ArrayName, boolean fCreate)
	{
		// Keeps error printing on when no array is found and create is false.
		return this.getHashArray(ArrayName,fCreate,false);
	}
	public ArrayList getHashArray(String arrayName, boolean create, boolean noError)
	{
		ArrayList ar;
		// Names are upper case, so "List" and "LIST" name the same array.
		String sCheckName = arrayName.toUpperCase();

		if (this.hashArrays == null) this.hashArrays = new Hashtable();
		if (this.hashArrays.containsKey(sCheckName))
		{
			ar = (ArrayList)this.hashArrays.get(sCheckName);
			return ar;
		}

		// Check if this formula evaluator has another formula as parent
		// who might contain the array
		if (this.AltFormulaEvaluator != null)
		{
			// Asks the alternate chain with the same create flag, so with create true a missing
			// array is created in the last evaluator of the chain, not in this one.
			ar = AltFormulaEvaluator.getHashArray(sCheckName,create);
			if (ar != null) return ar;
		}

		if (!create)
		{
			// Returns null without creating anything; the message is printed unless noError is
			// set.
			if (!noError) System.out.println("Cannot locate array named: " + arrayName);
			return null;
		}
		else
		{
			ar = new ArrayList();
			this.hashArrays.put(sCheckName,ar);
			return ar;
		}
	}

}
// END CLASS DEFINITION TFormulaEvaluator
