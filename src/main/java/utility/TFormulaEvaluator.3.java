/*
 * Evaluates formula text to an object by repeatedly finding the first parenthesised call and
 * evaluating its comma-separated parameters recursively. It then applies the function by its
 * numeric index and replaces the call text with the ID of a variable holding the result. Once no
 * parentheses remain, evaluateExpression applies the operators to the flat text. Intermediate
 * values live in a Hashtable created for each getFormulaValue call and keyed by IDs from
 * createHashtableEntry. Function tables, system drivers, the profiler and the cache counters are
 * static and shared by every instance.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import java.util.ArrayList;
import java.util.Hashtable;
import resources.TApplication;

/**
 * Do evaluation of aspect field arithmetic expressions,
 * allowing the use of local variables, functions and comparison operators,
 * following operator precedence.
 */
public class TFormulaEvaluator {

  /**
   * Maps upper-cased function names to Integer indexes. It is loaded once, on the first
   * evaluation, from Application.AppFunction and then shared by all instances.
   */
  private static Hashtable HashFunctions = null;
  /**
   * Maps upper-cased function names to Boolean. When the value is true, calling that function
   * appends to the scope request, which keeps the enclosing result out of the cache.
   */
  private static Hashtable HashFunctionScope = null;  // which functions introduce a scope?

  // Precedence order of operators:  Anything in the same group has the same precedence
  private final static String[] strOperators = {
    "~", "&|", "*/", "+-", "<=", ">=", "=", "<>", "<", ">", ")AND(", ")OR(", ")XOR(", ")NOR("
  };
  /**
   * strOperators after replaceComparators, built once on the first evaluation. It keeps the same
   * order, so the array index still gives the precedence group.
   */
  private static String[] arOperators = null;

  /**
   * Checked only at nesting depth zero. A DebugExpression of "*" logs every expression; any other
   * value logs only expressions that contain it.
   */
  public boolean DebugWatch;  //set true and set DebugExpression to enable debugging

  /**
   * Taken from Aspect.MainWin when the instance is created; all logging in this class goes through
   * it.
   */
  private TMainWin MainWin = Aspect.MainWin;
  private TApplication Application;
  /**
   * The fallback for finding a driver: case 928 uses F.getAspectDriver() only when AspectDriver is
   * null.
   */
  private TDriverInterface F;
  private TAspectDriver AspectDriver; // default driver

  /**
   * Nesting depth of getFormulaValue on this instance. The Debug flag is decided only when it is
   * zero, so nested evaluations inherit the outermost decision.
   */
  private int cEntries;
  /**
   * Shared across instances: raised on each entry to getFormulaValue past the cache check and
   * lowered when that call finishes normally.
   */
  private static int GlobalEntryCount = 0;
  /**
   * Keyed by upper-cased name, so adding and removing a driver ignore case.
   */
  private static Hashtable hashSystemDrivers = new Hashtable<>();
  /**
   * Shared by all instances; while it is non-null, applyFunction reports the start and end time of
   * each call with a positive index.
   */
  private static TFunctionProfiler FunctionProfiler = null;
  private boolean Debug;
  private String DebugExpression;
  private String EntryExpression;  // The full expression
  /**
   * Replaced with a new list by every getFieldIDsInExpression call.
   */
  ArrayList arFieldIDsInExpression;
  /**
   * When true, results are stored in hashResult under the upper-cased expression text.
   */
  public static boolean EnableResultCaching = false;
  /**
   * While true, a cache hit does not short-circuit: the expression is evaluated again and
   * compared, and mismatches are counted in cCachedResultsError.
   */
  public static boolean ResultCachingDebug = true;
  public static int cCachedResultsAttempted = 0;
  public static int cCachedResultsRetrieved = 0;
  public static int cCachedResultsError = 0;
  public static int cCachedResultsPut = 0;
  /**
   * Adds the wall-clock milliseconds of every StringBuilder getFormulaValue call that gets past
   * the early returns.
   */
  public static long cEvalFuncMilliseconds = 0;
  Hashtable hashResult;

  /**
   * Enabling when a profiler already exists keeps it, so data gathered so far is not lost.
   * Disabling disposes it and clears the static field, which affects every instance.
   */
  public void enableProfiler(boolean AEnable) {
    if (AEnable) {
      if (FunctionProfiler == null) {
        System.out.println("enabling function profiler");
        FunctionProfiler = new TFunctionProfiler();
      }
    } else {
      System.out.println("disabling function profiler");
      if (FunctionProfiler != null) {
        FunctionProfiler.dispose();
      }
      FunctionProfiler = null;
    }
  }

  /**
   * Upper-cases the name to match addSystemDriver. An unknown name is logged and gives false.
   */
  public static boolean removeSystemDriver(String AName) {
    boolean bresult = false;
    if (hashSystemDrivers.containsKey(AName.toUpperCase())) {
      hashSystemDrivers.remove(AName.toUpperCase());
      bresult = true;
    } else {
      System.out.println("Error removing system driver named " + AName);
    }
    return bresult;
  }

  /**
   * The first registration wins: adding a name that already exists, in any case, returns false and
   * leaves the stored driver unchanged.
   */
  public static boolean addSystemDriver(String AName, TAspectDriver A) {
    boolean bresult = true;
    if (!hashSystemDrivers.containsKey(AName.toUpperCase())) {
      hashSystemDrivers.put(AName.toUpperCase(), A);
    } else {
      bresult = false;
    }
    return bresult;
  }

  /**
   * Runs a full evaluation with record and row 0 only for its side effect on the freshly created
   * list. The array keeps the list order, including any repeated IDs.
   */
  public String[] getFieldIDsInExpression(String AFormula) {
    arFieldIDsInExpression = new ArrayList();
    getFormulaValue(AFormula, 0, 0);
    String str[] = new String[arFieldIDsInExpression.size()];
    for (int i = 0; i < arFieldIDsInExpression.size(); i++) {
      str[i] = (String) arFieldIDsInExpression.get(i);
    }
    return str;
  }

  /**
   * Uses a new evaluator with record and row -1 and no driver structure. Failures come back as
   * null through the String overload.
   */
  static public Object eval(String ACommand) {
    return new TFormulaEvaluator().getFormulaValue(ACommand);
  }

  public Object getFormulaValue(String AExpression) {
    return getFormulaValue(AExpression, -1, -1, null);
  }

  public Object getFormulaValue(String AExpression, int ARecordNumber, int ASelectedRow) {
    return getFormulaValue(AExpression, ARecordNumber, ASelectedRow, null);
  }

  public Object getFormulaValue(StringBuilder AExpression, int ARecordNumber, int ASelectedRow) {
    return getFormulaValue(AExpression, ARecordNumber, ASelectedRow, null);
  }

  /**
   * Any exception escaping evaluation is logged at level 4 and null is returned. Callers cannot
   * tell a failure from a null result.
   */
  public Object getFormulaValue(String AExpression, int ARecordNumber, int ASelectedRow, TDriverStructRecord ADriverStructure) {
    StringBuilder strExpression = new StringBuilder(AExpression);
    Object result = null;
    try {
      result = getFormulaValue(strExpression, ARecordNumber, ASelectedRow, ADriverStructure);
    } catch (Exception e) {
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), e, 4, "Error in getFormulaValue: " + AExpression);
    }
    return result;
  }

  /**
   * Return an evaluated expression.  Use parentheses to force
   * precedence with normal operators.  Predefined precedence (lowest to
   * highest) is -,+, /, *, |, &, ~.  Functions return inner-most precedence.
   */
  public Object getFormulaValue(StringBuilder AExpression, int ARecordNumber, int ASelectedRow, TDriverStructRecord ADriverStructure) {
    java.util.Date dt = new java.util.Date();
    // Any expression starting with "$D:", in any case, returns an empty string straight away,
    // before the cache counters or timing are touched.
    if (AExpression.length() > 0 && AExpression.charAt(0) == '$') {
      if (AExpression.toString().toUpperCase().startsWith("$D:")) {
        return "";
      }
    }
    // Because the key is upper-cased, expressions that differ only in letter case share one cache
    // entry.
    String strHash = AExpression.toString().toUpperCase(); // use this for a hashtable key
    Object oCached = null;
    cCachedResultsAttempted++;
    // With ResultCachingDebug false a hit is returned immediately. Otherwise the cached value is
    // kept to be checked against a fresh evaluation.
    if (EnableResultCaching && hashResult.containsKey(strHash)) {
      oCached = hashResult.get(strHash);
      cCachedResultsRetrieved++;
      if (!ResultCachingDebug) {
        return oCached;
      }
    }
    GlobalEntryCount++;
    Object result = null;
    StringBuilder str1 = new StringBuilder();
    StringBuilder strExpression = new StringBuilder();
    StringBuilder str2 = new StringBuilder();
    // Only the outermost call decides whether to debug; nested calls keep the same Debug value
    // until depth returns to zero.
    if (cEntries == 0) {
      Debug = false;
      if (DebugWatch) {
        if ((DebugExpression.equals("*"))
          || (AExpression.toString().indexOf(DebugExpression) >= 0)) {
          Debug = true;
        }
      }
    }
    if (Debug) {
      str1.setLength(0);
      if (cEntries == 0) {
        str1.append('\n');
      }
      str1.append(getIndentstr() + "Evaluating expression: " + formatExpression(AExpression));
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), null, 10, str1.toString());
    }
    // Raised before evaluating, so the recursive calls made from functions see a depth above zero
    // and do not reset Debug.
    cEntries++;
    EntryExpression = AExpression.toString();
    // A fresh variable table for this evaluation. Parameter values and function results are stored
    // under generated IDs, and str2 receives the ID of the final value.
    Hashtable hashVariableValues = new Hashtable(50, (float) 0.75);
    if (arOperators == null) {
      arOperators = new String[strOperators.length];
      for (int i = 0; i < strOperators.length; i++) {
        str1 = new StringBuilder(strOperators[i]);
        replaceComparators(str1, str1);
        arOperators[i] = str1.toString();
      }
    }
    // Loaded lazily from the application on the first evaluation by any instance, then reused.
    if (HashFunctions == null) {
      HashFunctions = Application.AppFunction.getFunctionNames();
    }
    if (HashFunctionScope == null) {
      HashFunctionScope = Application.AppFunction.getFunctionScopes();
    }
    StringBuilder strFunctionScope = new StringBuilder();
    try {
      // Exceptions are logged and printed, not rethrown. The result is then looked up with
      // whatever ID str2 holds at that point.
      evaluateFunction(hashVariableValues, str2, AExpression, ARecordNumber, ASelectedRow, strFunctionScope, ADriverStructure);
    } catch (Exception e) {
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), e, 4, "Error evaluating expression: " + AExpression);
      System.out.println("Expression: " + AExpression);
      e.printStackTrace();
    }
    // evaluateFunction leaves only an ID in str2; the actual value is fetched from the local
    // variable table.
    Object oResult = hashVariableValues.get(str2.toString());
    // Null results are never cached. A mismatch with the cached value is counted and printed, but
    // the fresh value is returned. A new entry is stored only when nothing was cached and no
    // scope-introducing function ran.
    if (EnableResultCaching && oResult != null) {
      if (oCached != null && !oCached.equals(oResult)) {
        cCachedResultsError++;
        System.out.println("Invalid cache result for " + AExpression + " Cache=" + oCached.toString() + " Obj=" + oResult.toString() + " HashID=" + strHash);
      } else {
        if (strFunctionScope.length() == 0 && oCached == null) {
          hashResult.put(strHash, oResult);
          cCachedResultsPut++;
        }
      }
    }
    java.util.Date dt2 = new java.util.Date();
    cEvalFuncMilliseconds += (dt2.getTime() - dt.getTime());

    if (Debug) {
      str1.setLength(0);
      if (oResult == null) {
        str1.append("null");
      } else {
        str1.append(convertToString(oResult));
      }
      MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), null, 10, getIndentstr() + "Result of " + formatExpression(AExpression) + " = " + str1);
    }
    // Restores the depth so that the next outermost call decides debugging again.
    cEntries--;
    GlobalEntryCount--;
    result = oResult;
    return result;
  }

  /**
   * Evaluate the expression by applying its functions and then its operators.
   * @param AResultVarID - variable used to return results
   * @param AExpression - the full expression
   * @return 1 on success, 0 on failure
   */
  public int evaluateFunction(Hashtable AHashVarID, StringBuilder AResultVarID, StringBuilder AExpression, int ARecordNumber, int ASelectedRow, StringBuilder AScopeRequest, TDriverStructRecord ADriverStructure) {
    StringBuilder strFunction = new StringBuilder();
    StringBuilder strParam = new StringBuilder();
    StringBuilder strTest = new StringBuilder();
    StringBuilder tParam = new StringBuilder();
    int parens;
    int parencount;
    int bentry;
    boolean InQuotes;
    int i;
    boolean evalOK;
    char chr;
    int firstfunctionend;
    int lastfunctionend;
    int p;
    boolean BreakLoop;
    boolean NameEnd;
    boolean ParamEnd;
    boolean OkToParse;  // false if the parameter is passed to the function unevaluated
    String strTooltip;
    if (Debug) {
      MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "Expression: " + formatExpression(AExpression));
      if (Debug && AExpression.toString().equals("false")) {
        parens = 1;
      }
    }
    evalOK = true;
    // Works on a copy with whitespace removed and a leading '=' dropped. Comparators are rewritten
    // by replaceComparators into the same form as arOperators.
    StringBuilder strExpression = new StringBuilder(AExpression.toString());
    removeWhitespace(strExpression, strExpression);
    if (strExpression.length() == 0) {
      AResultVarID.setLength(0);
      evalOK = false;
    } else {
      if (strExpression.length() > 0 && strExpression.charAt(0) == '=') {
        strExpression.deleteCharAt(0);
      }
      replaceComparators(strExpression, strExpression);
      BreakLoop = false;
      // Each pass resolves one parenthesised call and substitutes its result, until no '(' is
      // found or an error sets BreakLoop.
      while (!BreakLoop) {
        parencount = 0;
        bentry = getFirstCharOccurence(strExpression, '(', parencount);
        if (bentry >= 0) {
          parens = 1;
          InQuotes = false;
          firstfunctionend = strExpression.length();
          // Scans forward to the matching ')', ignoring parentheses inside double quotes. The loop
          // ends with i one past the closing paren. Example: "max(a,(b))" has bentry 3 and
          // lastfunctionend 9.
          for (i = bentry + 1; ((parens > 0) && (i < firstfunctionend)); i++) {
            chr = strExpression.charAt(i);
            switch (chr) {
              case '"':
                InQuotes = !InQuotes;
                break;
              case '(':
                if (!InQuotes) {
                  parens++;
                }
                break;
              case ')':
                if (!InQuotes) {
                  parens--;
                }
                break;
            }  // switch
          }  // for
          lastfunctionend = i - 1;
          // If parens is still above zero, the scan ran off the end of the text, which is reported
          // as mismatched parentheses.
          if (parens == 0) {
            strFunction.setLength(0);
            p = 0;
            NameEnd = false;
            // Walks backwards from the '(' to collect the name, stopping at '(', '+', '-', '*',
            // '/' or a control character. p counts the name length, so bentry-p is where the call
            // text begins. Example: "2+abs(x)" gives name "abs", p=3 and start 2.
            for (i = bentry - 1; (!NameEnd && (i >= 0)); i--) {
              switch (strExpression.charAt(i)) {
                case '(':
                case '+':
                case '-':
                case '*':
                case '/':
                  NameEnd = true;
                  break;
                default:
                  if (strExpression.charAt(i) < ' ') {
                    NameEnd = true;
                  } else {
                    strFunction.append((strExpression.charAt(i)));
                    p++;
                  }
              }  // switch
            }  // for
            strFunction.reverse();
            // A parenthesis with no name in front is treated as a call to "equals", so "(1+2)"
            // takes the same path as a named function.
            if (strFunction.length() == 0) {
              strFunction.append("equals");
            }
            int FunctionIndex = -1;
            // The lookup is case-insensitive. An unknown name keeps index -1 and is logged, unless
            // the original expression contains lower-case "$d:".
            Object oFuncIndex = HashFunctions.get(strFunction.toString().toUpperCase());
            if (oFuncIndex != null) {
              FunctionIndex = (int) ((Integer) oFuncIndex).intValue();
              if (AScopeRequest != null
                && ((boolean) ((Boolean) HashFunctionScope.get(strFunction.toString().toUpperCase())).booleanValue())) {
                AScopeRequest.append("1");
              }
            } else {
              if (AExpression.indexOf("$d:") < 0) {
                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Unrecognized function: " + strFunction + " while evaluating expression: " + AExpression);
                new Throwable().printStackTrace();
                System.out.println("AExpression=" + AExpression);
              }
            }
            // The text between the parentheses is split at commas that are outside quotes and
            // nested parentheses, one parameter per pass of the loop below.
            StringBuilder tStr = new StringBuilder(strExpression.substring(bentry + 1, lastfunctionend));
            ArrayList arParams = new ArrayList(5);
            int nParam = 0;
            evalOK = true;
            while (tStr.length() > 0) {
              strParam.setLength(0);
              ParamEnd = false;
              parencount = 0;
              InQuotes = false;
              for (i = 0; ((!ParamEnd) && (i < tStr.length())); i++) {
                chr = tStr.charAt(i);
                switch (chr) {
                  case ',':
                    if (!(InQuotes || (parencount != 0))) {
                      ParamEnd = true;
                    } else {
                      strParam.append(chr);
                    }
                    break;
                  case '"':
                    strParam.append(chr);
                    InQuotes = !InQuotes;
                    break;
                  case '(':
                    parencount++;
                    strParam.append(chr);
                    break;
                  case ')':
                    strParam.append(chr);
                    parencount--;
                    break;
                  default:
                    strParam.append(chr);
                    break;
                }  // switch
              }  // for
              // i is one past the comma, so the delete removes the parameter and its separator.
              // For "a,b" this leaves "b". For "a," i equals the length, so the text is cleared
              // and no empty parameter follows.
              if (i < tStr.length()) {  // if there is some parameter left
                tStr = tStr.delete(0, i);
              } else {
                tStr.setLength(0);
              }
              // some functions take certain parameters unevaluated
              OkToParse = true;
              switch (FunctionIndex) {
                // Parameter 1 is left raw when parameter 0 converts to false, and parameter 2 when
                // it converts to true. Only the branch picked by the first parameter is evaluated.
                case 36:
                  if (nParam == 1 && !convertToBoolean(AHashVarID.get(arParams.get(0)))) {
                    OkToParse = false;
                  }
                  if (nParam == 2 && convertToBoolean(AHashVarID.get(arParams.get(0)))) {
                    OkToParse = false;
                  }
                  break;
                case 39:
                case 131:
                case 133:
                case 138:
                case 364:
                case 920:
                  if (nParam == 1) {
                    OkToParse = false;
                  }
                  break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                  if (nParam == 1) {
                    OkToParse = false;
                  }
                  // In this group, a second parameter that contains '+' is evaluated even though
                  // it would otherwise stay raw.
                  if (strParam.indexOf("+") >= 0) {
                    OkToParse = true;
                  }
                  break;
                case 80:
                  // Even positions (0, 2, 4…) stay raw; odd positions are evaluated.
                  if (nParam % 2 == 0) {
                    OkToParse = false;
                  }
                  break;
                case 461:
                  if (nParam == 3 || nParam == 4) {
                    OkToParse = false;
                  }
                  break;
                case 465:
                case 892:
                  OkToParse = false;
                  break;
                case 749:
                case 750:
                case 896:
                  if (nParam == 2) {
                    OkToParse = false;
                  }
                  break;
                case 803:
                  if (nParam == 1 || nParam == 4) {
                    OkToParse = false;
                  }
                  break;
                case 819:
                case 832:
                case 855:
                case 856:
                case 857:
                case 858:
                case 859:
                case 860:
                case 863:
                case 949:
                case 952:
                  if (nParam == 0) {
                    OkToParse = false;
                  }
                  break;
                case 861:
                  if ((nParam == 2) || (nParam == 3)) {
                    OkToParse = false;
                  }
                  break;
                case 866:
                  if ((nParam == 1) || (nParam == 2)) {
                    OkToParse = false;
                  }
                  break;
                case 916:
                case 917:
                case 918:
                case 919:
                  if (nParam == 3) {
                    OkToParse = false;
                  }
                  break;
                case 926:
                  if (nParam == 4) {
                    OkToParse = false;
                  }
                  break;
                case 928:
                  // The second parameter is left raw only when a driver is found and its structure
                  // has a field with exactly that text.
                  if (nParam == 1) {
                    // a parameter naming a field of the current driver is not evaluated
                    TAspectDriver driver = AspectDriver;
                    if (driver == null && F != null) {
                      driver = F.getAspectDriver();
                    }
                    if (driver != null && driver.getDriverStruct().getField(strParam.toString()) != null) {
                      OkToParse = false;
                    }
                  }
                  break;
                case 985:
                  if (nParam == 5) {
                    OkToParse = false;
                  }
                  break;
              }  // switch
              // Evaluated parameters recurse with the same variable table. A failure is printed
              // and clears evalOK, but the remaining parameters are still parsed and tParam is
              // still added.
              if (OkToParse) {
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "ParseParam: " + strParam.substring(0, Math.min(strParam.length(), 128)));
                }
                if (evaluateFunction(AHashVarID, tParam, strParam, ARecordNumber, ASelectedRow, AScopeRequest, ADriverStructure) == 0) {
                  System.out.println("FEval Error in evaluateFunction: " + strParam);
                  System.out.println("FEVal Error in evaluateFunction: AExpression=" + AExpression);
                  System.out.println("FEval Error in evaluateFunction: ARecordNumber=" + ARecordNumber + " ASelectedRow=" + ASelectedRow);
                  evalOK = false;
                }
                arParams.add(tParam.toString());
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "arParams.add1(" + tParam.toString() + ") Okay=" + evalOK);
                }
              } else {
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "NOT ParseParam: " + strParam.substring(0, Math.min(strParam.length(), 128)));
                }
                // Raw text is stored in the variable table too, so arParams always holds variable
                // IDs whichever path a parameter took.
                strTooltip = createHashtableEntry(AHashVarID, new String(strParam));
                arParams.add(strTooltip);
                if (Debug) {
                  MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 10, getIndentstr() + "arParams.add2(" + strTooltip.substring(0, Math.min(strTooltip.length(), 128)) + ")");
                }
              }
              nParam++;
            }  // while
            // A null function result counts as failure and stops the loop. Otherwise the text from
            // the name start through ')' is replaced with the result's ID, so "2+abs(x)" becomes
            // "2+" followed by that ID for the next pass.
            if (evalOK) {
              Object vFunctionResult = applyFunction(AHashVarID, FunctionIndex, arParams, ARecordNumber, ASelectedRow, AScopeRequest, ADriverStructure);
              if (vFunctionResult == null) {
                if (Debug) {
                  System.out.println("applyFunction FunctionIndex=" + FunctionIndex + "=null");
                }
                evalOK = false;
                BreakLoop = true;
              } else {
                String strVar = createHashtableEntry(AHashVarID, vFunctionResult);
                if (Debug) {
                  System.out.println("applyFunction FunctionIndex=" + FunctionIndex + "=" + vFunctionResult);
                }
                replaceExpression(strExpression, strExpression, strVar, bentry - p, lastfunctionend);
              }

            } else {
              System.out.println("Error in expression: " + formatExpression(AExpression) + " while evaluating " + EntryExpression);
              MainWin.appendToLog("TFormulaEvaluator", "evaluateFunction", Thread.currentThread(), null, 4, "Error in expression: " + formatExpression(AExpression) + " while evaluating " + EntryExpression);
              AResultVarID.setLength(0);
              evalOK = false;
              BreakLoop = true;
            }
          } else {
            System.out.println("Mismatched parentheses in expression " + EntryExpression);
            new Throwable().printStackTrace();
            AResultVarID.setLength(0);
            evalOK = false;
            BreakLoop = true;
          }
        } else {
          BreakLoop = true;
        }
      }
      // With no parentheses left, evaluateExpression applies the operators to the flat text and
      // puts the result ID in strParam, which is then copied to the caller's AResultVarID.
      if (evalOK) {
        int i1 = evaluateExpression(AHashVarID, strParam, strExpression, ARecordNumber, ASelectedRow,
                AScopeRequest, ADriverStructure);
        if (i1 > 0) {
          AResultVarID.setLength(0);
          AResultVarID.append(strParam);
          evalOK = true;
        } else {
          evalOK = false;
          System.out.println("Str1=[" + strParam + "]");
          System.out.println("strExpression=[" + strExpression + "]");
          AResultVarID.setLength(0);

        }
      }
    }
    return (evalOK == true) ? 1 : 0;
  }

  /**
   * Apply a function. This is where all functions are executed
   */
  public Object applyFunction(Hashtable AHashVarID, int AFunctionIndex,
          ArrayList AParams, int ARecordNumber, int ASelectedRow, StringBuilder AScopeRequest, TDriverStructRecord ADriverStructure) {
    // Routes by index range to the sub-methods: up to 200, up to 532, below 669, below 814, below
    // 855, below 876, below 949, below 1008, and everything else. An unknown index of -1 falls
    // into the first range. The ranges must match where each index is implemented.
    java.util.Date dt = new java.util.Date();
    Object result = null;
    if (AFunctionIndex <= 200) {
      result = applyFunctionSub1(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
              ADriverStructure);
    } else {
      if (AFunctionIndex <= 532) {
        result = applyFunctionSub2(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                ADriverStructure);
      } else {
        if (AFunctionIndex < 669) {
          result = applyFunctionSub3(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                  ADriverStructure);
        } else {
          if (AFunctionIndex < 814) {
            result = applyFunctionSub4(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                    ADriverStructure);
          } else {
            if (AFunctionIndex < 855) {
              result = applyFunctionSub5(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                      ADriverStructure);
            } else {
              if (AFunctionIndex < 876) {
                result = applyFunctionSub6(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                        ADriverStructure);
              } else {
                if (AFunctionIndex < 949) {
                  result = applyFunctionSub7(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                          ADriverStructure);
                } else {
                  if (AFunctionIndex < 1008) {
                    result = applyFunctionSub8(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                            ADriverStructure);
                  } else {
                    result = applyFunctionSub9(AHashVarID, AFunctionIndex, AParams, ARecordNumber, ASelectedRow, AScopeRequest,
                            ADriverStructure);
                  }
                }
              }
            }
          }
        }
      }
    }
    if (FunctionProfiler != null && AFunctionIndex > 0) {
      FunctionProfiler.addFunctionCall(AFunctionIndex, dt, new java.util.Date());
    }
    return result;
  }
}
