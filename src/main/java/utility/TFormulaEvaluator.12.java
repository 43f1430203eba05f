/*
 * Evaluates a textual formula by repeatedly finding the highest-precedence operator, applying it
 * to the operand text on either side, and splicing the result back into the formula. Each
 * intermediate value is stored in the caller's variable table under a generated "$TempVarN" name,
 * and that name replaces the operator and operands in the text, so the expression shrinks until no
 * operator is left. evaluateExpression drives the loop. getFirstOperator locates the operator,
 * get_variables cuts out the operands, applyOperator computes the value by operand type, and
 * replaceExpression with createHashtableEntry writes it back.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TDriverStructRecord;
import java.util.Date;
import java.util.Hashtable;
import utility.ftp.TFtpClient;

//##########################################################################
//##########################################################################
public class TFormulaEvaluator {
    private static final String[] strOperators = {
		    	"~","&|","*/","+-","<=",">=","=","<>","<",">",
    			")AND(",")OR(",")XOR(",")NOR("};
    /**
     * Level strings that evaluateExpression scans with, indexed by the same counter that
     * strOperators.length bounds, so it must hold at least that many entries before evaluation
     * runs.
     */
    private static String[] arOperators = null;
    
    /**
     * Log sink taken from Aspect.MainWin when the evaluator is created; evaluation errors go to it
     * at level 4 whether or not Debug is set.
     */
    private TMainWin MainWin = Aspect.MainWin;
    /**
     * FTP clients keyed by upper-case name; getFtpClient treats a missing table like a missing
     * key.
     */
    private Hashtable hashFtpClient;
    /**
     * When set, each operator application and each temporary variable is traced at log level 10
     * and on standard output.
     */
    private boolean Debug;
    
    //######################################################################
    //######################################################################
    private TFtpClient getFtpClient(String sName) {
	    // The name is upper-cased before lookup, so a match is found only for clients stored under
	    // upper-case keys.
	    if (hashFtpClient == null) return null;    	
	    if (hashFtpClient.containsKey(sName.toUpperCase())) {
	    	return ((TFtpClient)hashFtpClient.get(sName.toUpperCase()));
	    }	    
	    return null;
    }
    
    //######################################################################
    //######################################################################
    // strStruct = hashtable of variables to use in formula
    // strResult = result of formula
    // strFormula = formula to evaluate
    // return 1 if success, 0 on error
    public int evaluateExpression(
		    	Hashtable strStruct,
		    	StringBuilder strResult,
		    	StringBuilder strFormula,
		    	int lDrvrCnfg,
		    	int lAsptNode,
		    	StringBuilder strDebug,
		    	TDriverStructRecord drvrCnfg) {

	    StringBuilder strNewExpr = new StringBuilder();
	    StringBuilder strLeft = new StringBuilder();
	    StringBuilder strRight = new StringBuilder();
	    int[] lLocation = new int[2];
	    int I = 0;
	    int bExitLoop = 0;
	    Object oValue1 = null;
	    Object oValue2 = null;
	    Object oResult = null;
	    char Op;

	    // Work on a copy so strFormula keeps the original text for the error message if an
	    // operator fails.
	    StringBuilder strExpr = new StringBuilder(strFormula.toString());

		while (containsOperators(strExpr) && (bExitLoop == 0)) {
			// With level "+-" and expression "x-3*4", this returns 1, the position of '-'.
			int nPos = getFirstOperator(arOperators[I], strExpr);
			if (nPos >= 0) {
				Op = strExpr.charAt(nPos);
				// Fills strLeft and strRight with the operand text and sets lLocation to the first
				// and last character of the span "left operator right", which is the part that
				// will be replaced.
				get_variables(strLeft, strRight, nPos, lLocation, strExpr);
				// Empty operands are considered to be 0
				if (strLeft.length() == 0) strLeft.append('0');

				if (Debug) MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
						getIndentstr() + "    Applying operator to: " + strLeft + " and " + strRight + " in expression: " + strExpr);
				
				// An empty left operand has already become "0", so a leading '-' or '~' is
				// evaluated as 0 minus or 0 NOT the right side.
				oValue1 = getVariableValue(strStruct,strLeft,true,lDrvrCnfg,lAsptNode,strDebug);
				oValue2 = getVariableValue(strStruct,strRight,true,lDrvrCnfg,lAsptNode,strDebug);
				
				// Op is the raw character found in the expression, which is the value
				// applyOperator switches on.
				oResult = applyOperator(oValue1, oValue2, Op);
				
				if (Debug) {
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
							getIndentstr() + "      " + strLeft + " = " + convertToString(oValue1));
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
							getIndentstr() + "      " + strRight + " = " + convertToString(oValue2));
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
							getIndentstr() + "    returns " + convertToString(oResult));
				}

				// Aborting here returns 0 without touching strResult, but the temporary variables
				// created so far stay in strStruct.
				if (oResult == null) {
					// Invalid operation in expression
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4,
						 "Error while applying operator in expression: "+strFormula);
					return 0; // Exit loop imediately if an error occurred
				}

				strNewExpr.setLength(0);
				// The result goes into strStruct under a new name, and that name replaces the
				// span. With strStruct holding three entries, "a+b*c" becomes "a+$TempVar3".
				replaceExpression(strNewExpr,strExpr,createHashtableEntry(strStruct,oResult),lLocation[0],lLocation[1]);
				strExpr.setLength(0);
				strExpr.append(strNewExpr);
			} else if (I < (strOperators.length-1)) {
				I++;
			} else {
				// Every level has been tried without a match. This ends the loop even if
				// containsOperators still reports a character that no level string contains.
				bExitLoop = 1;
			}
		}

		// Ok, now we've done all the processing, either we have one more
		// variable or the expression is in strExpr
		if (strStruct.get(strExpr.toString()) == null) {
			// Reached when the remaining text is not already a table key, such as a plain literal
			// or a formula with no operators. A non-null value is wrapped in a temporary variable
			// so the caller always gets back a key; otherwise the text is returned as it stands.
			oValue1 = getVariableValue(strStruct,strExpr,true,lDrvrCnfg,lAsptNode,strDebug);
			if (Debug) MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 10,
					getIndentstr() + "    " + strExpr + " = "
	                + convertToString(oValue1));
			if (oValue1 != null) {
				String sHashIndex = createHashtableEntry(strStruct,oValue1);
		    	strExpr.setLength(0);
		    	strExpr.append(sHashIndex);
			} 
		}
				
		// strResult receives a variable name or leftover text, not the value itself. The caller
		// looks the value up in strStruct.
		strResult.setLength(0);
		strResult.append(strExpr);
		return 1;		
    }
    
    //######################################################################
    //######################################################################
    public boolean containsOperators(StringBuilder strExpr) {
	    char mychar;
	    boolean bFound = false;
	    int I;
	    boolean bInQuote = false;
	    
	    int lLength = strExpr.length();
    	// Stops at the first operator character found outside double quotes; quoted text such as
    	// "\"a+b\"" reports false.
    	for (I = 0; !bFound && I < lLength; I++) {
	        mychar = strExpr.charAt(I);
	        // Each double quote toggles quote mode, so operators inside a quoted literal are
	        // ignored until the closing quote.
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        } else if (!bInQuote) {
	            // if this is an operator, than strExpr contains an operator
	            if ((mychar < 0x20) || (mychar == '~') || (mychar == '&') || (mychar == '|')
	                    || (mychar == '+') || (mychar == '-') || (mychar == '*') || (mychar == '/')
	                    || (mychar == '<') || (mychar == '>') || (mychar == '=')) {
	                bFound = true;
	            }
	            // Codes 0 to 15 are already covered by the test above. applyOperator uses control
	            // codes such as 0 to 7, 14 and 15 as comparison and logical operators, which is
	            // why control characters count as operators here.
	            if (mychar >= 0 && mychar <= 15) {
	                bFound = true;
	            }
	        }
	    }

	    return bFound;
    }
    
    //######################################################################
    //######################################################################
    private static int getFirstOperator(String strOperator, StringBuilder strExpr) {
	    int I;
	    // A '\0' second character marks a one-character level such as "~", so only pOperator1 is
	    // searched.
	    char[] pOperator1 = {'\0'};
	    char[] pOperator2 = {'\0'};
	    int  nOperator1 = -1;
	    int  nOperator2 = -1;
	    boolean bInQuote = false;

	    pOperator1[0] = strOperator.charAt(0);
	    if (strOperator.length() > 1) pOperator2[0] = strOperator.charAt(1);
	    
	    int lLength = strExpr.length();
    	// Records the first unquoted position of each level character independently.
    	for (I = 0; I < lLength; I++) {
	        char mychar = strExpr.charAt(I);
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        } else if (!bInQuote) {
	            if ((nOperator1 < 0) && (mychar == pOperator1[0])) {
	                nOperator1 = I;
	            }
	            if (!(nOperator2 >= 0 || pOperator2[0] == '\0')) {
	                if (mychar == pOperator2[0]) nOperator2 = I;
	            }
	            // Stops as soon as each character that needs finding has been found once; later
	            // occurrences cannot be earlier.
	            if (nOperator1 >= 0 && (pOperator2[0] == '\0' || nOperator2 >= 0))	break;
	        }
    	}

	    // If the first character never appears, the second one's position, or -1, is used.
	    if (nOperator1 < 0) nOperator1 = nOperator2;

	    if ((nOperator2 >= 0) && (nOperator2 < nOperator1)) nOperator1 = nOperator2;

	    // nOperator1 now contains the location of first operation for this level
	    return nOperator1;    	
    }
    
    /** Apply an operation to 2 operands and return the result. */
    //######################################################################
    //######################################################################
    public Object applyOperator(Object oOperand1, Object oOperand2, char Operator) {
	    int nRet1;
	    int nRet2;
	    double dLong1 = 0.0;
	    double dLong2 = 0;
	    Object oReturnValue = null;

	    // make sure the operands are of compatiable types
	    nRet1 = getVariableType(oOperand1);
	    nRet2 = getVariableType(oOperand2);
	    // Types differ, so one operand is coerced toward the other. A number and a string become
	    // two numbers if the string parses, otherwise two strings. A Date pulls its partner to a
	    // number. Boolean and unknown first operands are left as they are.
	    if (nRet1 != nRet2) {
	        // try converting the string to a number
	        // if not, try to convert the other type to a string
	        switch (nRet1) {
	            // "5" with 2.0 becomes 5.0; "abc" fails the parse and the number is turned into a
	            // string instead.
	            case 0:                               // Variable 1 is a double
	                if (nRet2 == 2) {               // Variable 2 is a string
	                    try {
							double dLong = Double.parseDouble((String)oOperand2);
	                        oOperand2 = new Double(dLong); // convert string to double
	                    } catch (Exception e) {
	                        oOperand1 = convertToString(oOperand1);
	                    }
	                }
	                break;
	            // Whatever the second operand is, it becomes a Double through convertToNumber, so
	            // Date arithmetic below can apply.
	            case 1:
	                oOperand2 = new Double(convertToNumber(oOperand2));
	                nRet2 = 0;
	                break;
	            // A string first operand turns a Date or Boolean partner into text. An unknown
	            // partner of type -1 is left unchanged.
	            case 2:
	                if (nRet2 == 0)  {
	                    try {
							double dLong = Double.parseDouble((String)oOperand1);
	                        oOperand1 = new Double(dLong); // convert string to double
	                    } catch (Exception e) {
	                        // nRet1 is set to 0 here, but both types are recomputed after the
	                        // switch, so only the converted objects matter.
	                        nRet1 = 0;
	                        oOperand2 = convertToString(oOperand2);
	                        nRet2 = 2;
	                    }
	                } else if (nRet2 == 1) {
	                    oOperand2 = convertToString(oOperand2);
	                    nRet2 = 2;
	                } else if (nRet2 == 3) {
	                    oOperand2 = convertToString(oOperand2);
	                    nRet2 = 2;
	                }
	                break;
	            // No coercion for a Boolean; a mixed pair then falls through to the text join at
	            // the end.
	            case 3:  // Boolean
	                break;
	        }
	        // my string conversions could have caused nRet2 to be wrong
	        nRet1 = getVariableType(oOperand1);
	        // Conversions may have changed either operand's class, so both type codes are taken
	        // from the objects again.
	        nRet2 = getVariableType(oOperand2);
	    }

	    // Comparisons give a Boolean and arithmetic gives a Double. Division follows double rules,
	    // so dividing by 0 yields an infinity or NaN rather than an error.
	    if (nRet1 == 0 && nRet2 == 0) {  // compare 2 numbers
	        dLong1 = ((Double)oOperand1).doubleValue();
	        dLong2 = ((Double)oOperand2).doubleValue();
	        switch (Operator) {
	            case 1: //  >=
	                if (dLong1 >= dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 0: //  <=
	                if (dLong1 <= dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 3: //  <>
	                if (dLong1 != dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 2: //  =
	                if (dLong1 == dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 5: //  >
	                if (dLong1 > dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 4: //  <
	                if (dLong1 < dLong2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            // Both operands are truncated to int first: 7.9 & 3 gives 3.0.
	            case '&': // &
	                oReturnValue = new Double((int)dLong1 & (int)dLong2);
	                break;
	            case '|': // |
	                oReturnValue = new Double((int)dLong1 | (int)dLong2);
	                break;
	            case '+': // +
	                oReturnValue = new Double(dLong1 + dLong2);
	                break;
	            case '-': // -
	                oReturnValue = new Double(dLong1 - dLong2);
	                break;
	            case '*': // *
	                oReturnValue = new Double(dLong1 * dLong2);
	                break;
	            case '/': // /
	                oReturnValue = new Double(dLong1 / dLong2);
	                break;
	            // Only the right operand is used; the left is normally the "0" substituted for an
	            // empty operand. ~5 gives -6.0.
	            case '~': // bitwise NOT of the second operand
	                oReturnValue = new Double(~ (long)dLong2);
	                break;
	        }
	        // An operator with no numeric meaning, such as AND on two numbers, leaves the value
	        // null and drops through to the text join.
	        if (oReturnValue != null) return oReturnValue;
	    }
	    
	    // if 2 string parameters passed, do a string comparision
	    if (nRet1 == 2 && nRet2 == 2)   {
		    // Comparisons use the sign returned by charutil.strcmpi. '+' concatenates, and '-',
		    // '*' and '/' return the two strings joined by that symbol.
		    String s1 = (String)oOperand1;
		    String s2 = (String)oOperand2;
	        switch (Operator) {
	            case 1: //  >=
	                if (charutil.strcmpi(s1,s2) >= 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 0: //  <=
	                if (charutil.strcmpi(s1,s2) <= 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 3: //  <>
	                if (charutil.strcmpi(s1,s2) != 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 2: //  =
	                if (charutil.strcmpi(s1,s2) == 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 5: //  >
	                if (charutil.strcmpi(s1,s2) > 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 4: //  <
	                if (charutil.strcmpi(s1,s2) < 0) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case '+': // +
	                oReturnValue = new String(s1 + s2);
	                break;
	            case '-': // -
	                oReturnValue = new String(s1 + "-" + s2);
	                break;
	            case '*': // *
	                oReturnValue = new String(s1 + "*" + s2);
	                break;
	            case '/': // /
	                oReturnValue = new String(s1 + "/" + s2);
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // if the 1st parameter is a Date and the 2nd parameter is a number, do some math
	    if (nRet1 == 1 && nRet2 == 0)   {
	        // Date plus or minus a number works on the millisecond value from getTime and returns
	        // a Double, not a Date.
	        long ldDate = ((Date)oOperand1).getTime();
	        long ldDate2 = ((Double)oOperand2).longValue();
	        switch (Operator) {
	            case '+':
	                oReturnValue = new Double(ldDate + ldDate2);
	                break;
	            case '-':
	                oReturnValue = new Double(ldDate - ldDate2);
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // if 2 Date parameters are passed, do a Date comparison
	    if (nRet1 == 1 && nRet2 == 1)   {
	        // Dates compare by millisecond value; '-' gives the difference in milliseconds as a
	        // Double.
	        long ldDate = ((Date)oOperand1).getTime();
	        long ldDate2 = ((Date)oOperand2).getTime();
	        switch (Operator) {
	            case 1: //  >=
	                if (ldDate >= ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 0: //  <=
	                if (ldDate <= ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 3: //  <>
	                if (ldDate != ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 2: //  =
	                if (ldDate == ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 5: //  >
	                if (ldDate > ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 4: //  <
	                if (ldDate < ldDate2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case '-': // -
	                oReturnValue = new Double(ldDate - ldDate2);
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // if 2 Boolean parameters are passed, do a Boolean comparison
	    if (nRet1 == 3 && nRet2 == 3) {
		    // Only comparison and the logical codes are defined; arithmetic on two Booleans falls
		    // through to the text join.
		    boolean b1 = (Boolean)oOperand1;
		    boolean b2 = (Boolean)oOperand2;
	        switch (Operator) {
	            case 2: // =
	                oReturnValue = new Boolean(b1 == b2);
	                break;
	            case 3: // <>
	                oReturnValue = new Boolean(b1 != b2);
	                break;
	            case 6: // AND
	                oReturnValue = new Boolean(b1 && b2);
	                break;
	            case 7: // OR
	                oReturnValue = new Boolean(b1 || b2);
	                break;
	            case 14: // XOR
	                // True when exactly one operand is true: true XOR false gives true, true XOR
	                // true gives false.
	                if ((b1 && !b2) || (!b1 && b2)) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	            case 15: // NOR
	                if (!b1 && !b2) {
	                    oReturnValue = new Boolean(true);
	                } else {
	                    oReturnValue = new Boolean(false);
	                }
	                break;
	        }
	        if (oReturnValue != null) return oReturnValue;
	    }

	    // Variable types are mixed, so convert both to string and join them with the operator
	    String ss;
	    // Reached when no typed rule produced a value. The operator is rendered as text, and '~'
	    // maps to an empty string.
	    String strOperator = "";
	    switch (Operator) {
	        case 1: //  >=
	            strOperator = ">=";
	            break;
	        case 0: //  <=
	            strOperator = "<=";
	            break;
	        case 3: //  <>
	            strOperator = "<>";
	            break;
	        case 2: //  =
	            strOperator = "=";
	            break;
	        case 5: //  >
	            strOperator = ">";
	            break;
	        case 4: //  <
	            strOperator = "<";
	            break;
	        case 6: // AND
	            strOperator = "and";
	            break;
	        case 7: // OR
	            strOperator = "or";
	            break;
	        case 14: // XOR
	            strOperator = "xor";
	            break;
	        case 15: // NOR
	            strOperator = "nor";
	            break;
	        case '+': //  +
	            strOperator = "+";
	            break;
	        case '-': //  -
	            strOperator = "-";
	            break;
	        case '*': //  *
	            strOperator = "*";
	            break;
	        case '/': //  /
	            strOperator = "/";
	            break;
	        case '~':
	            // undefined operation
	    }

	    String s1 = convertToString(oOperand1);
	    String s2 = convertToString(oOperand2);

	    // A type of -1 (unknown class or null) is left out of the result, so only the other side
	    // and the operator remain.
	    if (nRet1 == (-1)) { // operator
	        ss = strOperator + s2;
	    } else if (nRet2 == (-1)) { // operator
	        // This branch appends the raw operator character, not strOperator, so a control-code
	        // operator keeps its control character.
	        ss = s1 + Operator;
	    } else {
	        ss = s1 + strOperator + s2;
	    }
	    return ss;
    }
    
    private static void get_variables(
    		StringBuilder strLeft,
    		StringBuilder strRight,
    		int nOperator,
    		int[] lLocation,
    		StringBuilder strExpr) 	
    {
	    // Only these four characters and control codes end an operand, so comparison characters
	    // become part of the operand text.
	    String strOperand = "+-/*";
	    char mychar;
	    int I;

	    // Both ends start on the operator itself, so an empty operand leaves that end of the span
	    // at the operator.
	    lLocation[0] = nOperator;
	    lLocation[1] = nOperator;
	    strLeft.setLength(0);

	    boolean bDone = false;
	    boolean bInQuote = false;
    	// Scans leftward from just before the operator, collecting characters in reverse until a
    	// stop character is met.
    	for(I = nOperator-1; !bDone && I >= 0; I--) {
	        mychar = strExpr.charAt(I);
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        }
	        // Control characters other than 0x08, 0x0A and 0x0D always stop, even inside quotes,
	        // and the quote characters themselves are kept in the operand. In "x-3*4" with the
	        // operator at 3, the scan takes '3' and stops at '-', so lLocation[0] is 2.
	        if ((mychar < 0x20 && mychar != 0x08 && mychar != 0x0A && mychar != 0x0D) || (!bInQuote && strOperand.indexOf(mychar) >= 0)) {
	            bDone = true;
	        } else {
	            strLeft.append(mychar);
	            lLocation[0] = I;
	        }
	    }

	    // at this point, strLeft contains the 1st parameter (reverse order
	    // of the original expression), so we fix it, then store it back in strLeft
	    strLeft.reverse();

	    strRight.setLength(0);

	    bDone = false;
	    bInQuote = false;
	    int lLength = strExpr.length();
    	// The same rules run rightward, so for "x-3*4" strRight is "4" and lLocation[1] is 4.
    	for (I = nOperator + 1; !bDone && I < lLength; I++) {
	        mychar = strExpr.charAt(I);
	        if (mychar == 0x22) { // Quotes
	            bInQuote = (!bInQuote);
	        }
	        if ((mychar < 0x20 && mychar != 0x08 && mychar != 0x0A && mychar != 0x0D) || (!bInQuote && strOperand.indexOf(mychar) >= 0)) {
	            bDone = true;
	        } else {
	            strRight.append(mychar);
	            lLocation[1] = I;
	        }
	    }
    }
    
    //######################################################################
    //######################################################################
    public static int getVariableType(Object oVariable) {
	    // The codes drive applyOperator's branches; null and any other class give -1.
	    if (oVariable instanceof Double) return 0;
	    if (oVariable instanceof Date) return 1;
	    if (oVariable instanceof String) return 2;
	    if (oVariable instanceof Boolean) return 3;
	    return -1;
    }
    
    //######################################################################
    //######################################################################
    public static void replaceExpression(StringBuilder strNewExpr, StringBuilder strExpr, String strReplacement, int lFirstChar, int lLastChar) {
        // Keeps text before lFirstChar and after lLastChar. With "a+b*c", 2 and 4, the result is
        // "a+" followed by the replacement. The suffix start works out to lLastChar + 1.
        StringBuilder sbBuffer = new StringBuilder(strExpr.substring(0, lFirstChar));
        sbBuffer.append(strReplacement);
        int lLength = strExpr.length()-lLastChar-1; 
        sbBuffer.append(strExpr.substring(strExpr.length()-lLength));

     	strNewExpr.setLength(0);
     	strNewExpr.append(sbBuffer);
    }

    //######################################################################
    //######################################################################
    public String createHashtableEntry(Hashtable hashFormula, Object oVariable) {
    	// The name comes from the table's current size, so each new entry grows the size and gives
    	// the next call a different suffix.
    	String strIndex = "$TempVar" + new Integer(hashFormula.size()).toString();
    	hashFormula.put(strIndex,oVariable);
    	// Calls toString on the value, so a null value here throws when Debug is on.
    	if (Debug) System.out.println("createHashtableEntry " + strIndex + " Value=" + oVariable.toString());
    	return strIndex;
    }

}
