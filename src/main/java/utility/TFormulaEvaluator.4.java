/*
 * Implements the built-in functions of the formula language as one large dispatch:
 * applyFunctionSub1 takes a numeric function index, looks up each argument's already computed
 * value in the Evaluated table through the keys listed in vParm, and returns a boxed Double,
 * String, Boolean, Date or null. The functions cover maths, strings, dates, files, networking,
 * drivers, open tables, dialogs and script control. Instance fields carry the current driver,
 * record and script context, a cache of lookup collections, and tables of script-opened drivers
 * and sockets keyed by name. Static fields share system drivers, the socket queue and a
 * thread-count high-water mark across all evaluators. subformula and driveroffset re-enter formula
 * evaluation, the second on a fresh evaluator.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import javax.net.ServerSocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import networking.nameserver.TNameServerRegistrant;
import resources.TApplication;

import scripts.TExecScript;
import selvelia.TSelveLia;
import selvelia.table.TScrollTable;
import utility.email.TSendMail;
import utility.email.TSendMailThread;
import utility.ftp.TFtpClient;
import utility.socketqueue.TSocketQueue;
import utility.taskscheduler.TScheduledTask;

public class TFormulaEvaluator {

/**
 * Highest Thread.activeCount() seen by execScript. It is static, so the mark is shared by every
 * evaluator, and each new high is also published as the MaxThreadsOpened token.
 */
private static int MaxThreadsOpened = 0;

/**
 * Captured from Aspect.MainWin when the evaluator is created; every log entry, dialog parent and
 * scroll-window lookup below goes through this reference.
 */
private TMainWin MainWin = Aspect.MainWin;
/**
 * Supplies token parsing, token storage and the application collections used by lookup;
 * driveroffset passes it, with DriverStruct and F, to the nested evaluator it builds.
 */
private TApplication Application;
/**
 * Structure of the current driver; driveroffset uses it to turn a quoted field description into a
 * field ID, and putfield uses it to find a field's type.
 */
private TDriverStruct DriverStruct;
/**
 * Fallback source of a driver: the range functions and driverGetDiskRecord call
 * F.getAspectDriver() when AspectDriver is null.
 */
private TDriverInterface F;
/**
 * Driver the formula runs against. putfield, driveroffset, the socket read functions and
 * getTaskSchedule act on it, and those that test it for null leave Value null when it is unset.
 */
private TAspectDriver AspectDriver;
/**
 * Day names indexed from zero with Sunday first. formatday reaches an entry either by
 * Calendar.DAY_OF_WEEK minus one or straight from a number 0 to 6.
 */
private static final String [] arDayName = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
/**
 * Created on the first ServerSocketOpen call and kept afterwards, so later calls reuse the
 * listener built with the first call's port and timeout.
 */
private ServerSocketFactory serversocketfactory;
private ServerSocket serverSocket;
/**
 * SSL counterpart of the plain listener: built once by sslServerSocketOpen from the default
 * SSLServerSocketFactory and reused by every later call.
 */
private SSLServerSocketFactory  sslserversocketfactory;
private SSLServerSocket sslserverSocket;
/**
 * Cache of lookup collections, created on first use. The key is the collection ID, driver
 * parameters and system driver name joined with no separator, e.g. "Colors" when the last two are
 * empty.
 */
private Hashtable arComboBoxColl;
/**
 * Identifies the running script; countScripts swaps the word "this" for it and isTerminated asks
 * about it.
 */
private String ScriptID;
private String ScriptIDForLog;
/**
 * Instance number of the running script, passed to the TExecScript suspend, yield, sleep and
 * initialization calls and written into log entries.
 */
private long ScriptInstance;
/**
 * Sockets opened by socketOpen and sslSocketOpen, keyed by the name the script chose; the table is
 * created on the first successful open and socketClose removes entries.
 */
Hashtable hashScriptSockets;
/**
 * Drivers opened by opendriver for this evaluator, keyed by the upper-cased mapped name; created
 * on first use.
 */
Hashtable hashScriptDrivers;
/**
 * Drivers opened with the system flag. The table is static, so entries outlive this evaluator and
 * every instance sees the same map.
 */
private static Hashtable hashSystemDrivers = new Hashtable();
/**
 * When true, if and lookup write trace lines to the log at level 10.
 */
private boolean Debug;
/**
 * Static queue that both server-socket functions hand accepted connections to; each of them
 * restarts it first when isFunctioning() reports false.
 */
public static TSocketQueue SocketQueue = null;

//Apply a function to its parameters =============================================
public Object applyFunctionSub1(Hashtable Evaluated, int FuncIndex, ArrayList vParm,
                          int RecordNo, int DriverFieldOffset, StringBuilder FormulaExpr,
                          TDriverStructRecord Field) {

    // Stays null for an unknown index and for most functions given too few arguments; callers get
    // that null back from the final return.
    Object Value = null;
    // d and d1 are scratch slots for the first and second numeric arguments; each case assigns
    // them before reading, so nothing carries over between calls.
    double d = 0.0;
    double d1 = 0.0;
    boolean b;
    String strField;
    long SecondsSinceEpoch;
    GregorianCalendar cal;
    Date DateValue;
    TAspectDriver RangeDriver;
    double[] arRangeTotals;

    // Each case reads argument i as Evaluated.get(vParm.get(i)), so arguments were computed before
    // this call. Most cases set Value and break; some return straight away, which has the same
    // effect because nothing but return Value follows the switch.
    switch (FuncIndex) {
       // Identity: yields the first argument's value unconverted, or null when there is none.
       case 0:
           if (vParm.size() > 0)
               Value = Evaluated.get(vParm.get(0));
           break;
       // Each single-argument maths function converts only the first argument with convertToNumber
       // and ignores the rest; it needs at least one argument, because vParm.get(0) on an empty
       // list throws IndexOutOfBoundsException.
       case 1: //abs
           d = convertToNumber(Evaluated.get(vParm.get(0)));
           Value = (Math.abs(d));
          break;
        // Math.acos and Math.asin return NaN for inputs outside -1 to 1 rather than throwing, so a
        // bad argument turns into NaN in the formula.
        case 2: //arccos
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.acos(d));
            break;
        case 3: //arcsin
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.asin(d));
            break;
        case 4: //arctan
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.atan(d));
            break;
        // Rounds toward positive infinity: ceiling(-1.5) gives -1.0 and ceiling(1.2) gives 2.0.
        case 5: //ceiling
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.ceil(d));
            break;
        case 6: //cos
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.cos(d));
            break;
        case 7: //exp
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.exp(d));
            break;
        // Rounds toward negative infinity: floor(-1.5) gives -2.0.
        case 8: //floor
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.floor(d));
            break;
        // Natural logarithm; ln(0) gives -Infinity and a negative argument gives NaN.
        case 9: //ln
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.log(d));
            break;
        // Takes no arguments and yields a double from 0.0 inclusive up to 1.0 exclusive.
        case 10: //random
            Value = (Math.random());
            break;
        // Math.rint rounds halves to the even neighbour: round(2.5) gives 2.0 and round(3.5) gives
        // 4.0.
        case 11: //round
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.rint(d));
            break;
        // Math.round rounds halves up, so roundoff(2.5) gives 3.0 and roundoff(-2.5) gives -2.0;
        // the long is cast back to double so every numeric result has the same type.
        case 12: //roundoff
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (double)(Math.round(d));
            break;
        case 13: //sin
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.sin(d));
            break;
        // Squares the argument through Math.pow: sqr(3) gives 9.0.
        case 14: //sqr
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.pow(d, 2.0));
            break;
        case 15: //sqrt
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.sqrt(d));
            break;
        case 16: //tan
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.tan(d));
            break;
        case 17: //degrees
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.toDegrees(d));
            break;
        case 18: //radians
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = (Math.toRadians(d));
            break;
        // The first argument is y and the second x, as in Math.atan2: tan2(1,1) gives PI/4, about
        // 0.785.
        case 19: //tan2
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            d1 = convertToNumber(Evaluated.get(vParm.get(1)));
            Value = (Math.atan2(d, d1));
            break;
        // Floor-based modulo, so the result takes the divisor's sign. mod(-7,3): floor(-2.33) is
        // -3 and -7 - (-9) = 2. mod(7,-3): floor(-2.33) is -3 and 7 - 9 = -2.
        case 20: //mod
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            d1 = convertToNumber(Evaluated.get(vParm.get(1)));
            // A zero on either side yields 0.0 at once, so d / d1 is never a division by zero and
            // mod(0,x) needs no arithmetic.
            if (d==0 || d1==0)
                Value = 0.0;
            else {
                // The quotient is cast to long, so it must fit a long for the remainder to be
                // exact.
                long n = (long)(Math.floor(d / d1));
                Value = (d - n*d1);
                }
            break;
        // With one argument the text is split on commas, each piece is parsed with charutil.dval,
        // and the array goes to statistics.max, so max("3,9,4") works on [3,9,4]. With two
        // arguments the numbers are compared directly; any other count leaves null.
        case 21: //max
            if (vParm.size()==1) {
                String[] ar = charutil.getSubStringArray(
                    convertToString(Evaluated.get(vParm.get(0))),',',true);
                if (ar!=null && ar.length>0) {
                    double[] ar2 = new double[ar.length];
                    for (int x=0; x<ar.length; x++)
                        ar2[x] = charutil.dval(ar[x]);
                    Value = (statistics.max(ar2));
                    }
                }
            else if (vParm.size()==2) {
                d = convertToNumber(Evaluated.get(vParm.get(0)));
                d1 = convertToNumber(Evaluated.get(vParm.get(1)));
                Value = (Math.max(d, d1));
                }
            break;
        // Same two forms as max: a single comma-separated list goes to statistics.min, and two
        // arguments use Math.min.
        case 22: //min
            if (vParm.size()==1) {
                String[] ar = charutil.getSubStringArray(
                    convertToString(Evaluated.get(vParm.get(0))),',',true);
                if (ar!=null && ar.length>0) {
                    double[] ar2 = new double[ar.length];
                    for (int x=0; x<ar.length; x++)
                        ar2[x] = charutil.dval(ar[x]);
                    Value = (statistics.min(ar2));
                    }
                }
            else if (vParm.size()==2) {
                d = convertToNumber(Evaluated.get(vParm.get(0)));
                d1 = convertToNumber(Evaluated.get(vParm.get(1)));
                Value = (Math.min(d, d1));
                }
            break;
        case 23: //power
            d = convertToNumber(Evaluated.get(vParm.get(0)));
            d1 = convertToNumber(Evaluated.get(vParm.get(1)));
            Value = (Math.pow(d, d1));
            break;
        case 24: //PI
            Value = (Math.PI);
            break;
        case 25: //e
            Value = (Math.E);
            break;
        // Joins exactly the first two arguments as text; a third is ignored.
        case 26: { //concat
            String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
            String SrcValue2 = convertToString(Evaluated.get(vParm.get(1)));
            Value = SrcValue + SrcValue2;
            }
            break;
        // The count is clamped into 0..length and truncated by the int cast: left("hello",10)
        // gives "hello", left("hello",-2) gives "", left("hello",2.9) gives "he". With fewer than
        // two arguments Value stays null.
        case 27: //left
            if (vParm.size()>1) {
                String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
                d = convertToNumber(Evaluated.get(vParm.get(1)));
                if (d>SrcValue.length())
                    d=SrcValue.length();
                if (d<0.0)
                    d=0.0;
                Value = SrcValue.substring(0, (int)d);
                }
            break;
        // Hands the text and the count, truncated to int, to charutil.right, which fills SrcValue2
        // with the result.
        case 28: { //right
            String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
            d = convertToNumber(Evaluated.get(vParm.get(1)));
            StringBuilder SrcValue2 = new StringBuilder();
            charutil.right(SrcValue2, SrcValue, (int)d);
            Value = SrcValue2.toString();
            }
            break;
        // The start is a zero-based index. A start at or past the end yields "". Without a length
        // the tail from start is returned: mid("hello",1) gives "ello". With a length,
        // charutil.mid does the cut.
        case 29: //mid
            if (vParm.size()>1) {
                String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
                d = convertToNumber(Evaluated.get(vParm.get(1)));
                if (d<SrcValue.length()) {
                    d1 = 0.0d;
                    if (vParm.size()>2) {
                        d1 = convertToNumber(Evaluated.get(vParm.get(2)));
                        StringBuilder SrcValue2 = new StringBuilder(SrcValue);
                        charutil.mid(SrcValue2, SrcValue, (int)d, (int)d1);
                        Value = SrcValue2.toString();
                        }
                    else
                        Value = SrcValue.substring((int)d);
                    }
                else
                    Value = "";
                }
            break;
        // Numeric conversion; with no argument yields 0.0 rather than null.
        case 30: //value
            d = 0.0d;
            if (vParm.size()>0)
                d = convertToNumber(Evaluated.get(vParm.get(0)));
            Value = d;
            break;
        case 31: //text
            if (vParm.size()>0)
                Value = convertToString(Evaluated.get(vParm.get(0)));
            else
                Value = "";
            break;
        // Returns the zero-based position of Srch inside Text as a double, or -1.0 when absent.
        // Both strings are upper-cased unless the fourth argument is true: instr("lo","HELLO")
        // gives 3.0. Start is truncated to int.
        case 32: /* instr(Srch,Text,Start,CaseSensitive) */
            if (vParm.size()>1) {
                String sSrch = convertToString(Evaluated.get(vParm.get(0)));
                String sText = convertToString(Evaluated.get(vParm.get(1)));
                d = 0.0d;
                if (vParm.size()>2)
                    d = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                boolean CaseSensitive = false;
                if (vParm.size()>3)
                    CaseSensitive = convertToBoolean(Evaluated.get(vParm.get(3)));
                if (!CaseSensitive) {
                    sSrch = sSrch.toUpperCase();
                    sText = sText.toUpperCase();
                    }
                Value = (double)sText.indexOf(sSrch, (int)d);
                }
            break;
        // Strips quotes from the argument, then lets Application.parse_tokens rewrite the same
        // builder in place.
        case 33: { //parsetokens
            StringBuilder SrcValue = new StringBuilder(convertToString(Evaluated.get(vParm.get(0))));
            charutil.remove_quotes(SrcValue, SrcValue);
            Application.parse_tokens(SrcValue, SrcValue);
            Value = SrcValue.toString();
            }
            break;
        case 34: //not
            b = !convertToBoolean(Evaluated.get(vParm.get(0)));
            Value = (b);
            break;
        // Millisecond gap from Date1 to Date2, kept within a day: if Date2 is earlier, whole days
        // are added until it is not. Date1 at 23:00 and Date2 at 01:00 on the same day give 2
        // hours, 7,200,000.
        case 35: { //time
            Date Date1 = convertToDate(Evaluated.get(vParm.get(0)));
            Date Date2 = convertToDate(Evaluated.get(vParm.get(1)));
            long d3 = Date1.getTime();
            long d2 = Date2.getTime();
            while (d2 < d3) d2 += 24 * 60 * 60 * 1000;
            Value = (double)(d2-d3);
            }
            break;
        // Needs at least two arguments. Both branch values are read from Evaluated, so the branch
        // not taken was computed too. The chosen value is returned unconverted, and a false
        // condition with no third argument yields Boolean false.
        case 36: //if
            if (vParm.size()>=2) {
                b = convertToBoolean(Evaluated.get(vParm.get(0)));
                if (b)
                    Value = Evaluated.get(vParm.get(1));
                else {
                    if (vParm.size()>=3)
                        Value = Evaluated.get(vParm.get(2));
                    else
                        Value = Boolean.valueOf(false);
                    }
                // Trace output lists every argument's text and the chosen result, indented with
                // getIndentstr().
                if (Debug) {
                    StringBuilder D = new StringBuilder(getIndentstr() +
                        " If(");
                    for (int i=0; i<vParm.size(); i++) {
                        D.append(convertToString(Evaluated.get(vParm.get(i))));
                        if (i<vParm.size()-1)
                            D.append(",");
                        }
                    D.append(") " + "returns " + convertToString(Value));
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                        Thread.currentThread(), null, 10, D.toString());
                    }
                }
            break;
       // The argument is itself formula text. evaluateFunction computes it into the same Evaluated
       // table and writes the key of its result into SrcValue, which is then used to fetch the
       // value. Blank text yields "" without evaluating.
       case 37: { //subformula
            StringBuilder SrcValue = new StringBuilder();
            String SrcValue2 = convertToString(Evaluated.get(vParm.get(0)));
            if (SrcValue2.trim().length()==0)
                Value = "";
            else {
                evaluateFunction(Evaluated, SrcValue, new StringBuilder(SrcValue2),
                    RecordNo, DriverFieldOffset, null, Field);
                Value = Evaluated.get(SrcValue.toString());
                }
            }
            break;
       // Arguments: collection ID, key, method, driver parameters, system driver,
       // resolveCalculations (default true), criteria and format string. The key and method pass
       // to the collection's getValueOfKey. Fewer than two arguments leave null.
       case 38: //lookup
            if (vParm.size()>=2) {
                String SrcValue = convertToString(Evaluated.get(vParm.get(0)));
                String SrcValue2 = convertToString(Evaluated.get(vParm.get(1)));
                d = 0.0;
                String driverParams = "";
                String systemDriver = "";
                if (vParm.size()>2) {
                    d = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                    if (vParm.size()>3) {
                        driverParams = convertToString(Evaluated.get(vParm.get(3)));
                        if (vParm.size()>4)
                            systemDriver = convertToString(Evaluated.get(vParm.get(4)));
                        }
                    }
                boolean resolveCalculations = true;
                if (vParm.size()>5)
                    resolveCalculations = convertToBoolean(Evaluated.get(vParm.get(5)));

                String criteria = "";
                if (vParm.size()>6)
                    criteria = convertToString(Evaluated.get(vParm.get(6)));
                // A blank collection ID is logged as an error at level 4 and leaves Value null,
                // not "".
                if (SrcValue.trim().length()>0) {
                    if (Debug)
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                           Thread.currentThread(), null, 10, getIndentstr() +
                           "    lookup(" + SrcValue +
                           "," + SrcValue2 + "," + (int)d +
                           "," + driverParams);
                    if (arComboBoxColl == null)
                        arComboBoxColl = new Hashtable();
                    TComboBoxColl c = null;
                    // Three sources are tried in order: the cache; the current driver's own
                    // collection when there are no criteria, driver parameters or system driver;
                    // otherwise Application.AppCollections. The cache is used only when there are
                    // no criteria and resolveCalculations is true, because criteria select
                    // different entries on each call.
                    if (criteria.length()==0 && resolveCalculations
                            && arComboBoxColl.containsKey(SrcValue +
                            driverParams + systemDriver))
                        c = (TComboBoxColl)arComboBoxColl.get(
                            SrcValue + driverParams + systemDriver);
                    else if (criteria.length()==0 && resolveCalculations
                            && driverParams.length()==0
                            && AspectDriver!=null && systemDriver.length()==0)
                        c = AspectDriver.getComboBoxColl(
                            SrcValue, "", this, false, RecordNo);
                    else {
                        // The criteria text is passed as a StringBuilder only when present;
                        // otherwise null goes to getCollection.
                        StringBuilder s = null;
                        if (criteria.length()>0)
                            s = new StringBuilder(criteria);
                        c = Application.AppCollections.getCollection(SrcValue, s,
                            null, false, driverParams, systemDriver);
                        }
                    // Only collections built without criteria and with resolveCalculations are
                    // cached, under the same joined key the first branch checks.
                    if (criteria.length()==0 && resolveCalculations && c!=null)
                        arComboBoxColl.put(
                            SrcValue + driverParams + systemDriver, c);
                    if (c!=null) {
                        // With a method argument present, the method-aware getValueOfKey is used
                        // with the method number, this evaluator and an optional format from the
                        // eighth argument; otherwise the key-only form is used.
                        if (vParm.size()>=3) {
                            String formatString = null;
                            if (vParm.size()>7)
                                formatString = convertToString(Evaluated.get(vParm.get(7)));
                            Value = c.getValueOfKey(SrcValue2, (int)d, this, formatString);
                            }
                        else
                            Value = c.getValueOfKey(SrcValue2);
                        }
                    else
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "Error in function lookup().  " +
                            "CollectionID=" + SrcValue +
                            " Value: " + SrcValue2 +
                            " Method: " + (int)d +
                            " Driver Params=" + driverParams + " SystemDriver: " + systemDriver);
                    if (Debug)
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                           Thread.currentThread(), null, 10, getIndentstr() +
                           "    lookup(" + SrcValue +
                           "," + SrcValue2 + ") returns " +
                           Value);
                    // A missing match comes back as "" so later string functions see text rather
                    // than null.
                    if (Value==null)
                        Value = "";
                    }
                else
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                        Thread.currentThread(), null, 4, "Invalid collection ID in call to " +
                        "lookup(" + SrcValue +
                        "," + SrcValue2 +"." + (int)d +
                        "," + driverParams + ")");
                }
            break;
        // Arguments: record offset, field ID or quoted description, and adjustResults (default
        // false). AspectDriver.offset reads the field at the offset from RecordNo. The value is
        // converted to formula type.
        case 39: //driveroffset
            if (vParm.size()>=2) {
                d = convertToNumber(Evaluated.get(vParm.get(0)));
                strField = convertToString(Evaluated.get(vParm.get(1)));

                //translate a quoted field description to its field id
                if (DriverStruct != null && strField.charAt(0) == '"')
                    strField = DriverStruct.getFieldIDFromDescription(strField);

                boolean adjustResults = false;
                if (vParm.size() > 2)
                    adjustResults = convertToBoolean(Evaluated.get(vParm.get(2)));
                Value = AspectDriver.offset(RecordNo, (int) d, strField, adjustResults, DriverFieldOffset);
                if (Value != null) {
                    Value = convertFieldTypeToFormulaType(Value);
                    // A string that starts with '=' is a stored formula. It is evaluated on a new
                    // evaluator sharing this one's application, structure, F and driver, at record
                    // RecordNo + d. For example, offset -1 read from record 5 evaluates it at
                    // record 4. Its result is returned directly.
                    if (Value instanceof String &&
                        ((String)Value).length()>0 &&
                        ((String)Value).charAt(0)=='=') {
                        TFormulaEvaluator driverOffsetFormulaEvaluator =
                            new TFormulaEvaluator(Application, DriverStruct, F);
                        driverOffsetFormulaEvaluator.setAspectDriver(AspectDriver);
                        int iRecordNo = RecordNo + (int) d;
                        return driverOffsetFormulaEvaluator.getFormulaValue((String)Value,
                            iRecordNo, DriverFieldOffset);
                        }
                    }
                }
            break;
        // The six range functions share one path: arguments are driver name, field ID (quotes
        // removed), active-only flag, filter, range start and range end. Start and end default to
        // -1 when omitted, and everything is passed to calcRangeTotals.
        case 40: //drivercount
        case 41: //driversum
        case 42: //driveraverage
        case 43: //driverstddev
        case 44: //driverMin
        case 45: //driverMax
            if (vParm.size()>0) {
                String DriverName = convertToString(Evaluated.get(vParm.get(0)));
                String FldName = charutil.removeQuotes(
                    convertToString(Evaluated.get(vParm.get(1))));
                boolean blnActiveOnly = false;
                if (vParm.size()>2)
                    blnActiveOnly = convertToBoolean(Evaluated.get(vParm.get(2)));
                String FilterExpr = "";
                if (vParm.size()>3)
                    FilterExpr = convertToString(Evaluated.get(vParm.get(3)));
                int RangeStart = -1;
                if (vParm.size()>4)
                    RangeStart = (int)convertToNumber(Evaluated.get(vParm.get(4)));
                int RangeEnd = -1;
                if (vParm.size()>5)
                    RangeEnd = (int)convertToNumber(Evaluated.get(vParm.get(5)));

                String FName = "";
                switch (FuncIndex) {
                   case 40: FName="driverRangeCount"; break;
                   case 41: FName="driverRangeSum"; break;
                   case 42: FName="driverRangeAverage"; break;
                   case 43: FName="driverRangeStddev"; break;
                   case 44: FName="driverRangeMin"; break;
                   case 45: FName="driverRangeMax"; break;
                   }
                if (blnActiveOnly && RangeStart < 0 && RangeEnd < 0) {
                    String msg = FName + " FieldID=" +
                       FldName + " Filter=" + FilterExpr;
                    }
                // An empty driver name, after quote removal, means the current driver, falling
                // back to F's driver; any other name is looked up among the drivers opened by
                // scripts.
                if (charutil.removeQuotes(DriverName).length()==0) {
                    RangeDriver = AspectDriver;
                    if (RangeDriver==null && F != null)
                        RangeDriver = F.getAspectDriver();
                    }
                else
                    RangeDriver = getScriptDriver(DriverName);
                if (RangeDriver!=null) {
                    arRangeTotals =
                        RangeDriver.calcRangeTotals(FldName, blnActiveOnly,
                            FilterExpr, RangeStart, RangeEnd);

                     // calcRangeTotals returns count, sum, average, standard deviation, min and
                     // max in slots 0 to 5, matching FuncIndex minus 40; driversum, for example,
                     // reads slot 1.
                     switch (FuncIndex) {
                        case 40: Value = (double)arRangeTotals[0]; break;
                        case 41: Value = (double)arRangeTotals[1]; break;
                        case 42: Value = (double)arRangeTotals[2]; break;
                        case 43: Value = (double)arRangeTotals[3]; break;
                        case 44: Value = (double)arRangeTotals[4]; break;
                        case 45: Value = (double)arRangeTotals[5]; break;
                        }
                    }
                else
                    System.out.println("Cannot locate driver in range function [" + DriverName + "]");
                }
           break;
        // The nine file functions share one path. The path argument first goes through
        // Application.parse_tokens. An empty result makes 46 to 49 return "" and 50 to 54 return
        // null.
        case 46: //filedirectory
        case 47: //filename
        case 48: //fileextension
        case 49: //fileType
        case 50: //fileSize
        case 51: //fileModified
        case 52: //fileLocked
        case 53: //fileHidden
        case 54: //fileProtocol
            if (vParm.size()>0) {
                strField = Application.parse_tokens(convertToString(Evaluated.get(vParm.get(0))));
                if (strField == null || strField.length()==0) {
                    if (FuncIndex < 50)
                        return "";
                    return null;
                    }
                else {
                    File file = null;
                    URL url = null;
                    try {file = new File(strField);}
                    catch (Exception e) {/*no message*/}
                    // A URL is built only when the path is not an existing local file, or always
                    // for fileProtocol; a formatting failure is logged and leaves url null.
                    if (file==null || !file.exists() || FuncIndex==54)
                        try {
                            url = new URL(dosutil.formatURL(strField));
                            }
                        catch (Exception e) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), e, 4,
                               "Problem getting file information: " + strField);
                            }
                    switch (FuncIndex) {
                       case 46:
                       case 47:
                       case 48:
                       case 49:
                           // splitPath's slots follow FuncIndex minus 46: directory 0, name 1,
                           // extension 2, type 3. A null slot becomes "".
                           String[] ar = dosutil.splitPath(strField);
                           Value = ar[FuncIndex-46];
                           if (Value==null)
                               Value = "";
                           // With a second argument n, filename instead returns the n-th segment,
                           // counting from 1, of slot 1. Forward slashes become backslashes and
                           // leading backslashes are dropped first, so "/a/b/c" with n=2 yields
                           // "b". An n beyond the segment count leaves null.
                           if (FuncIndex==47  && vParm.size()>1
                                && ar.length>=2) {
                               Value = null;
                               d = convertToNumber(Evaluated.get(vParm.get(1)));
                               StringBuilder SrcValue = new StringBuilder(ar[1]);
                               if (SrcValue.length()>0) {

                                   //convert Unix file separators to backslashes
                                   charutil.replace_char(SrcValue, SrcValue,
                                       '/', '\\');
                                   while (SrcValue.length()>0
                                        && SrcValue.charAt(0)=='\\')
                                       SrcValue.deleteCharAt(0);
                                   String[] ar2 =
                                       charutil.getSubStringArray(SrcValue,
                                          '\\', false);

                                   if (ar2.length>d-1)
                                       Value = ar2[(int)d-1];
                                   }
                               }
                            break;
                       // An existing local file reports File.length(); anything else goes to
                       // dosutil.fileSize with the raw path.
                       case 50: //filesize
                           if (file!=null && file.exists())
                               Value = (double)file.length();
                           else
                               Value = (double)dosutil.fileSize(strField);
                           break;
                       // An existing local file reports its last-modified time. A file: URL that
                       // does not exist gives Date(0), the epoch. Any other URL is opened with
                       // 30-second connect and read timeouts and reports the Last-Modified header,
                       // which URLConnection gives as 0 when absent.
                       case 51: //filemodified
                           if (file!=null && file.exists())
                               Value = new Date(file.lastModified());
                           else if (url.toString().toUpperCase().startsWith("FILE:"))
                               Value = new Date(0L);
                           else if (url!=null) {
                               try {
                                   URLConnection conn = url.openConnection();
                                   conn.setConnectTimeout(30000);
                                   conn.setReadTimeout(30000);
                                   Value = new Date(conn.getLastModified());
                                   }
                               catch (Exception e) {
                                   MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub1",
                                       Thread.currentThread(), null, 4,
                                       "Error in fileModified()[2] - " +
                                       e.toString());}
                               }
                           break;
                       // Locked means File.canWrite() is false; canWrite is also false for a file
                       // that does not exist, so a missing file reports true.
                       case 52:
                           Value = new Boolean(!file.canWrite());
                           break;
                       case 53:
                           Value = new Boolean(file.isHidden());
                           break;
                       // The protocol of the URL that was always built for this index, e.g.
                       // "http"; null if the URL could not be formed.
                       case 54:
                           if(url!=null)
                                Value = url.getProtocol();
                            break;
                        }
                    }
                }
           break;
       // Builds a java.awt.Color, which throws IllegalArgumentException for any channel outside 0
       // to 255. getRGB puts alpha 255 in the top byte, so rgb(255,0,0) gives 0xFFFF0000, that is
       // -65536.0.
       case 55: //rgb
           if (vParm.size()>2) {
               int r = (int)convertToNumber(Evaluated.get(vParm.get(0)));
               int g = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               int b1 = (int)convertToNumber(Evaluated.get(vParm.get(2)));
               Color color = new Color(r, g, b1);
               Value = (double)color.getRGB();
               }
           break;
       case 56: //fileUrl
           if (vParm.size()>0)
               Value = dosutil.formatURL(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Blank input yields "". Otherwise the text goes through dosutil.formatURL and
       // java.net.URL, and the host part is returned; a malformed URL yields null.
       case 57: //extractHostName
           if (vParm.size()>0) {
               String url = convertToString(Evaluated.get(vParm.get(0)));
               if (url.trim().length()==0)
                   Value = "";
               else {
                   try {
                       URL theUrl = new URL(dosutil.formatURL(url));
                       Value = theUrl.getHost();
                       }
                   catch (Exception e) {
                       Value = null;
                       }
                   }
               }
           break;
       case 58: //extractText
           if (vParm.size()>0)
               Value = charutil.removeHtmlTags(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 59: //formatPath
           if (vParm.size()>0)
               Value = dosutil.addTrailingSlash(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // With a second argument the text is parsed against that format; otherwise
       // dateutil.parseDate uses its own default handling.
       case 60: //parsedate
           if (vParm.size()>0) {
              String strDate = convertToString(Evaluated.get(vParm.get(0)));
              if (vParm.size()>1) {
                  String format = convertToString(Evaluated.get(vParm.get(1)));
                  Value = dateutil.parseDate(strDate, format);
                  }
              else
                  Value = dateutil.parseDate(strDate);
              }
          break;
       // Starts from now. A true first argument truncates to local midnight. A true second
       // argument moves the date to 1 January 1970, keeping the time of day, so at 14:30 it yields
       // 1 Jan 1970 14:30 local. With no arguments the current Date is returned unchanged.
       case 61: //dateserial
           if (vParm.size()>0) {
               cal = new GregorianCalendar();
               cal.setTime(new Date());
               b = convertToBoolean(Evaluated.get(vParm.get(0)));
               if (b) {
                   cal.set(Calendar.HOUR_OF_DAY, 0);
                   cal.set(Calendar.MINUTE, 0);
                   cal.set(Calendar.SECOND, 0);
                   cal.set(Calendar.MILLISECOND, 0);
                   }
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       cal.set(Calendar.MONTH, 0);
                       cal.set(Calendar.DATE, 1);
                       cal.set(Calendar.YEAR, 1970);
                       }
                   }
               Value = cal.getTime();
               }
           else
               Value = new Date();
           break;
       // All nine read one field of a GregorianCalendar in the default time zone. MONTH counts
       // from 0, so January gives 0.0, and DAY_OF_WEEK counts from 1 for Sunday.
       case 62: //hour
       case 63: //minute
       case 64: //second
       case 65: //msec
       case 66: //year
       case 67: //month
       case 68: //day
       case 69: //weekday
       case 70: //yearday
           if (vParm.size()>0) {
               cal = new GregorianCalendar();
               DateValue = convertToDate(Evaluated.get(vParm.get(0)));
               cal.setTime(DateValue);
               switch (FuncIndex) {
                   case 62: Value = (double)cal.get(Calendar.HOUR_OF_DAY); break;
                   case 63: Value = (double)cal.get(Calendar.MINUTE); break;
                   case 64: Value = (double)cal.get(Calendar.SECOND); break;
                   case 65: Value = (double)cal.get(Calendar.MILLISECOND); break;
                   case 66: Value = (double)cal.get(Calendar.YEAR); break;
                   case 67: Value = (double)cal.get(Calendar.MONTH); break;
                   case 68: Value = (double)cal.get(Calendar.DATE); break;
                   case 69: Value = (double)cal.get(Calendar.DAY_OF_WEEK); break;
                   case 70: Value = (double)cal.get(Calendar.DAY_OF_YEAR); break;
                   }
               }
           break;
       // A Date argument gives its weekday name. Any other value is taken as a number and must be
       // 0 to 6, with 0 meaning Sunday, so formatday(1) gives "Monday". Out-of-range numbers leave
       // null.
       case 71: //formatday
           if (vParm.size()>0) {
               if (Evaluated.get(vParm.get(0)) instanceof Date) {
                    cal = new GregorianCalendar();
                    cal.setTime(convertToDate(Evaluated.get(vParm.get(0))));
                    int i = cal.get(Calendar.DAY_OF_WEEK);
                    //DAY_OF_WEEK starts at 1 for Sunday
                    Value = arDayName[i - 1];
                    }
               else {
                   d = convertToNumber(Evaluated.get(vParm.get(0)));
                   if (d>=0.0 && d<7)
                       Value = arDayName[(int)d];
                   }
               }
           break;
       // The number is taken as milliseconds since the epoch. The optional second and third flags
       // truncate to local midnight and move to 1 January 1970, exactly as in dateserial.
       case 72: //date
           if (vParm.size()>0) {
               d = convertToNumber(Evaluated.get(vParm.get(0)));
               DateValue = new Date((long)d);
               if (vParm.size()>1) {
                   cal = new GregorianCalendar();
                   cal.setTime(DateValue);
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       cal.set(Calendar.HOUR_OF_DAY, 0);
                       cal.set(Calendar.MINUTE, 0);
                       cal.set(Calendar.SECOND, 0);
                       cal.set(Calendar.MILLISECOND, 0);
                       }
                   if (vParm.size()>2) {
                       b = convertToBoolean(Evaluated.get(vParm.get(2)));
                       if (b) {
                           cal.set(Calendar.MONTH, 0);
                           cal.set(Calendar.DATE, 1);
                           cal.set(Calendar.YEAR, 1970);
                           }
                       }
                   Value = cal.getTime();
                   }
               else
                   Value = DateValue;
               }
           break;
       // Drops any fraction of a millisecond by the long cast, then divides by 86,400,000:
       // 129,600,000 gives 1.5, and with the rounding flag Math.round makes it 2.0.
       case 73: //valuedays
           if (vParm.size()>0) {
               d = (double)(long)convertToNumber(Evaluated.get(vParm.get(0)));
               d1 = (60L * 60L * 24L * 1000L);
               d = d / d1;
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b)
                       d = Math.round(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The value is treated as milliseconds. The second flag strips whole days by repeated
       // subtraction, leaving the time of day; the third floors the result. 90,000,000 gives 25.0,
       // or 1.0 when days are stripped.
       case 74: //valuehours
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000 * 60 * 60 * 24;
                       // Each pass removes one day, so the loop runs once per whole day in the
                       // value; a negative value skips it entirely.
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = (60L * 60L * 1000L);
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The second flag strips whole hours; the third floors the minutes. 5,430,000 ms (1 h 30 m
       // 30 s) with stripping becomes 1,830,000, that is 30.5, floored to 30.0.
       case 75: //valueminutes
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000 * 60 * 60;
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = (60L * 1000L);
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The second flag strips whole minutes before dividing by 1000: 61,500 becomes 1,500 and
       // yields 1.5 seconds.
       case 76: //valueseconds
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000 * 60;
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = 1000;
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       // The second flag strips whole seconds, so 1,234 yields 234.0; the divisor is 1, so the
       // floor flag has no fractional part to remove.
       case 77: //valuemillis
           if (vParm.size()>0) {
               SecondsSinceEpoch = (long)convertToNumber(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                   b = convertToBoolean(Evaluated.get(vParm.get(1)));
                   if (b) {
                       d = 1000;
                       while (SecondsSinceEpoch >= d)
                           SecondsSinceEpoch -= d;
                       }
                   }
               d1 = 1;
               d = SecondsSinceEpoch / d1;
               if (vParm.size()>2) {
                   b = convertToBoolean(Evaluated.get(vParm.get(2)));
                   if (b)
                       d = Math.floor(d);
                   }
               Value = (Double)(d);
               }
           break;
       case 78: //hostname
           if (vParm.size()>0)
               Value = netutil.getHostName(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 79: //canonicalname
           if (vParm.size()>0)
               Value = netutil.getCanonicalHostName(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Arguments come in field-ID and value pairs, each written to the current record RecordNo
       // through putFieldAbsolute after the text is converted to the field's type. Needs
       // AspectDriver and at least one pair, and yields the first value written.
       case 80: //putfield
           if (vParm.size()>=2 && AspectDriver!=null) {
                for (int x=0; x<vParm.size(); x+=2) {
                     String field = convertToString(Evaluated.get(vParm.get(x)));
                     String val = convertToString(Evaluated.get(vParm.get(x+1)));
                     TDriverStructRecord fldStruct =
                         DriverStruct.getField(field);
                     Object oVal = objectutil.convertStringToFieldType(
                        fldStruct.FieldType, val, RecordNo);
                     AspectDriver.putFieldAbsolute(
                          fldStruct, RecordNo, oVal);
                     if (Value==null) Value = val;
                     }
                }
            break;
       // Length in UTF-16 characters of the argument's text; 0.0 with no argument.
       case 81: //length
           if (vParm.size()>0) {
                String value = convertToString(Evaluated.get(vParm.get(0)));
                Value = (double)value.length();
                }
            else
                Value = 0.0;
            break;
       // The three pack functions pass the argument's text to a charutil conversion and return its
       // result; with no argument they leave null.
       case 82: //packtontonums
           if (vParm.size()>0)
               Value = charutil.binaryToNumbers(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 83: //packtotext
           if (vParm.size()>0)
               Value = charutil.binaryToText(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 84: //packtomixed
           if (vParm.size()>0)
               Value = charutil.binaryToMixed(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 85: //extractDnsRequest
           if (vParm.size()>0)
               Value = netutil.extractDnsRequest(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Takes six arguments in the order string, string, int, string, int, int, with the numbers
       // truncated to int, and returns netutil's description.
       case 86: //tcppacketdescription
           if (vParm.size()>=4)
               Value = netutil.getTCPPacketDescription(
                   convertToString(Evaluated.get(vParm.get(0))),
                   convertToString(Evaluated.get(vParm.get(1))),
                   (int)convertToNumber(Evaluated.get(vParm.get(2))),
                   convertToString(Evaluated.get(vParm.get(3))),
                   (int)convertToNumber(Evaluated.get(vParm.get(4))),
                   (int)convertToNumber(Evaluated.get(vParm.get(5))));
           break;
       // From here several network functions return straight from the case; this matches setting
       // Value, since nothing after the switch changes it.
       case 87: //dnspacketdescription
           if (vParm.size()>=3)
               return netutil.getDNSPacketDescription(
                   convertToString(Evaluated.get(vParm.get(0))),
                   convertToString(Evaluated.get(vParm.get(1))),
                   convertToString(Evaluated.get(vParm.get(2))));
           break;
       case 88: //ipnetworkclass
           if (vParm.size()>0) {
               return netutil.getNetworkClass(
                   convertToString(Evaluated.get(vParm.get(0))));
               }
           break;
       case 89: //ipHostdID
           if (vParm.size()>0) {
               return netutil.getNetworkHostID(
                   convertToString(Evaluated.get(vParm.get(0))));
               }
           break;
       case 90: //ipnetworkID
           if (vParm.size()>0)
               return netutil.getNetworkNetworkID(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       case 91: //isdClass
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return Boolean.valueOf(netutil.isMulticastIPAddress(sParam));
               }
           break;
       case 92: //longaddress
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return Double.valueOf(netutil.ipaddrToLong(sParam));
               }
           break;
       case 93: //netranges
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return netutil.getNetRangeStart(sParam);
               }
           break;
       case 94: //netrangeend
           if (vParm.size()>0) {
               String sParam = convertToString(Evaluated.get(vParm.get(0)));
               return netutil.getNetRangeEnd(sParam);
               }
           break;
       case 95: //chr
           if (vParm.size()>0) {
               // Codes 32 to 127 give a one-character string decoded from a single byte with the
               // platform's default charset. Codes 8, 10 and 13 give the words "tab", "lf" and
               // "cr". Every other code gives "".
               d = convertToNumber(Evaluated.get(vParm.get(0)));
               if (d>=32.0 && d<=127.0) {
                   byte[] b1 = new byte[1];
                   b1[0] = (byte)(int)d;
                   return new String(b1);
                   }
               else if (d==8.0)
                   return "tab";
               else if (d==10.0)
                   return "lf";
               else if (d==13.0)
                   return "cr";
               return "";
               }
           break;
       case 96: //trimstring
           if (vParm.size()>0)
               return convertToString(Evaluated.get(vParm.get(0))).trim();
           break;
       // toUpperCase and toLowerCase here use the default locale, so results can differ between
       // machines with different locale settings.
       case 97: //touppercase
           if (vParm.size()>0)
               return convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
           break;
       case 98: //tolowercase
           if (vParm.size()>0)
               return convertToString(Evaluated.get(vParm.get(0))).toLowerCase();
           break;
       case 99: //totitlecase
           if (vParm.size()>0)
               Value = charutil.toTitleCase(
                   convertToString(Evaluated.get(vParm.get(0))));
           break;
       // Logs the text at type 3, or at type 4, the type every error in this method uses, when the
       // second argument is true. Log fields carry ScriptIDForLog and the script instance. The
       // message itself is returned.
       case 100: //logMessage
                if (vParm.size()>0) {
                    String message = convertToString(Evaluated.get(vParm.get(0)));
                    int messageType = 3;
                    if (vParm.size()>1) {
                        boolean error = convertToBoolean(Evaluated.get(vParm.get(1)));
                        if (error)
                            messageType = 4;
                        }

                    int row = MainWin.appendToLog("TFormulaEvaluator",
                         "applyFunction", Thread.currentThread(),
                         null, messageType, message, "", "", 0, false, ScriptIDForLog,
                         (int)ScriptInstance, 0, "", 0);

                    // A non-negative log row is also pushed into the open ActivityLog table: the
                    // row is added to its filter list, selected, and announced with
                    // fireTableRowsInserted so the view shows it.
                    if (row>=0) {
                        String className = "ActivityLog";
                        TScrollTable messageLogTable =
                            getTableFromDriverID(className);
                        if (messageLogTable!=null) {
                            if (row > messageLogTable.AspectDriver.getAbsoluteRecordCount()) {
                                if (TMainWin.DesktopMessageLog != null) {
                                    if (TMainWin.DesktopMessageLog.getDriverID()
                                            .equalsIgnoreCase("Aspect_Common_Navigator_Message_Log")) {}
                                    }
                                }
                            int filterRow = messageLogTable.AspectDriver.addToFilterList(row);
                            messageLogTable.setSelectedRow(filterRow, true);
                            messageLogTable.getTableModel().fireTableRowsInserted(filterRow, filterRow);
                            }
                        }
                    Value = message;
                    }
            break;
       // Arguments: driver ID, mapped name (upper-cased), mode READ or WRITE, system flag,
       // post-modified-records (default true), close-with-workspace (default true). An unknown
       // mode is logged but the open proceeds with openType 0. Value is TRUE only when the driver
       // is stored.
       case 101: //opendriver
                if (vParm.size()>1) {
                    Value = Boolean.FALSE;
                    String driverID = convertToString(Evaluated.get(vParm.get(0)));
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(1))).toUpperCase();
                    int openType = 0;
                    if (vParm.size()>2) {
                        String sMode = convertToString(
                            Evaluated.get(vParm.get(2))).toUpperCase();
                        if (!sMode.equals("READ") && !sMode.equals("WRITE")) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Invalid mode in openDriver(" +
                                driverID + "," + mappedName + "," + sMode);
                            }
                        else if (sMode.equalsIgnoreCase("WRITE"))
                            openType = 1;
                        }
                    boolean systemDriver = false;
                    if (vParm.size()>3)
                        systemDriver = convertToBoolean(Evaluated.get(vParm.get(3)));
                    boolean postModifiedRecords = true;
                    if (vParm.size()>4)
                        postModifiedRecords = convertToBoolean(Evaluated.get(vParm.get(4)));
                    boolean closeWithWorkspace = true;
                    if (vParm.size()>5)
                        closeWithWorkspace = convertToBoolean(Evaluated.get(vParm.get(5)));

                    TAspectDriver newDriver = new TAspectDriver(driverID, openType,
                        postModifiedRecords, true, "");
                    // A valid driver is rejected and disposed when its mapped name is already in
                    // this evaluator's table; the duplicate check looks only at hashScriptDrivers.
                    // Otherwise it goes into the static system table or the per-evaluator table
                    // according to the system flag.
                    if (newDriver.isValid()) {
                        if (hashScriptDrivers==null)
                            hashScriptDrivers = new Hashtable();
                        if (hashScriptDrivers.containsKey(mappedName)) {
                           MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), null, 4, "A driver has already been opened" +
                               " using the name " + mappedName);
                           newDriver.dispose();
                           }
                        else {
                            if (systemDriver)
                                hashSystemDrivers.put(mappedName, newDriver);
                            else
                                hashScriptDrivers.put(mappedName, newDriver);
                            Value = Boolean.TRUE;
                            }
                        newDriver.setDisposeOnClose(closeWithWorkspace);
                        }
                    else {
                        // A driver that fails isValid() is disposed at once so it holds nothing
                        // open, and Value stays FALSE.
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "An error occurred opening the driver " +
                            "with the ID of " + driverID);
                        newDriver.dispose();
                        }
                    }
            break;
       // Finds the driver by upper-cased mapped name, disposes it, then removes it from this
       // evaluator's table or, failing that, the system table. Returns TRUE only when an entry was
       // removed and FALSE in every other case.
       case 102: //closedriver
                if (vParm.size()>0) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                       newDriver.dispose();
                       if (hashScriptDrivers != null &&
                               hashScriptDrivers.containsKey(mappedName)) {
                           hashScriptDrivers.remove(mappedName);
                           return Boolean.TRUE;
                           }
                       else if (hashSystemDrivers != null &&
                               hashSystemDrivers.containsKey(mappedName)) {
                           hashSystemDrivers.remove(mappedName);
                           return Boolean.TRUE;
                           }
                       else
                           MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), null, 4, "An error occurred closing the " +
                               "driver with the ID of " + mappedName);
                       }
                    }
                return Boolean.FALSE;
       // Finds the field by ID, then by description. The record must lie within 0 to
       // getRecordCount() exclusive, which counts records after filtering. Every failure is logged
       // and returns null; success yields the field converted to formula type.
       case 103: //driverGetField(MappedName,FieldID,RecordNo)
                if (vParm.size()>2) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    String fldName = convertToString(Evaluated.get(vParm.get(1)));
                    d = convertToNumber(Evaluated.get(vParm.get(2)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver == null) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "driverGetField: Driver not found: " + mappedName);
                        return null;
                        }
                    else {
                        TDriverStructRecord driverField =
                            newDriver.getDriverStructRecord(fldName);
                        if (driverField==null) {
                            driverField = newDriver.getDriverStructRecordFromDescription(fldName);
                            }
                        if (driverField==null) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Unrecognized field[1] - " +
                                fldName);
                            return null;
                            }
                        if (d<0 || d>=newDriver.getRecordCount()) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "driverGetField: Invalid " +
                                "record number: " + Integer.toString((int)d) +
                                    " in driver " + mappedName);
                            return null;
                            }
                        Value = convertFieldTypeToFormulaType(
                           newDriver.getField(driverField, (int)d));
                        }
                    }
            break;
       // Same field and filtered-range checks as driverGetField. The text value is converted to
       // the field's type before putField, and TRUE is returned. A missing driver leaves null.
       case 104: //drivePutField(MappedName,FieldID,RecordNo,Value)
                if (vParm.size()>3) {
                    String mappedName = convertToString(
                       Evaluated.get(vParm.get(0))).toUpperCase();
                    String fldName = convertToString(Evaluated.get(vParm.get(1)));
                    d = convertToNumber(Evaluated.get(vParm.get(2)));
                    String val = convertToString(Evaluated.get(vParm.get(3)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver != null) {
                        TDriverStructRecord driverField =
                           newDriver.getDriverStructRecord(fldName);
                        if (driverField==null) {
                           driverField = newDriver.getDriverStructRecordFromDescription(fldName);
                        }
                        if (driverField==null) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Unrecognized field[2] - " +
                               fldName);
                            return null;
                            }
                        if (d<0 || d>=newDriver.getRecordCount()) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "driverPutField: Invalid " +
                                "record number: " + Integer.toString((int)d) +
                                    " in driver " + mappedName);
                            return null;
                            }
                        newDriver.putField(driverField, (int)d,
                           objectutil.convertStringToFieldType(driverField.FieldType, val, (int)d));
                        Value = Boolean.TRUE;
                        }
                    }
            break;
       // Sets the driver's active filter, enabled unless the third argument is false. For the name
       // $ActiveDriver, compared ignoring case, the scroll window showing that driver is also
       // redrawn. Yields FALSE when the driver is not found.
       case 105: //driverSetFilter(MappedName, Filter,EnableFilter)
                if (vParm.size()>1) {
                    String mappedName =
                       convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
                    String sFilter = convertToString(Evaluated.get(vParm.get(1)));
                    boolean enableFilter = true;
                    if (vParm.size()>2)
                        enableFilter = convertToBoolean(Evaluated.get(vParm.get(2)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                        newDriver.setActiveFilter(sFilter, enableFilter);
                        if (enableFilter &&
                            mappedName.equalsIgnoreCase("$ActiveDriver")) {
                            TSelveLia SelveLia =
                               MainWin.getSelveLiaWithDriverID(
                               newDriver.getDriverID());
                           if (SelveLia!=null)
                               SelveLia.TablePanel.Table.redrawTable();
                           }
                        Value = Boolean.TRUE;
                        }
                    }
                if (Value == null)
                    Value = Boolean.FALSE;
            break;
       // Arguments: from, to, subject, message, attachment list, async procedure, user name,
       // synchronous flag, password. Attachments split on '|' if one appears, otherwise on commas.
       // Fewer than four arguments leave null.
       case 106: //sendmail
                if (vParm.size()>3) {
                    String emailFrom = convertToString(Evaluated.get(vParm.get(0)));
                    String emailTo = convertToString(Evaluated.get(vParm.get(1)));
                    String emailSubject = convertToString(Evaluated.get(vParm.get(2)));
                    String emailMessage = convertToString(Evaluated.get(vParm.get(3)));
                    String[] aFilePaths = null;
                    if (vParm.size()>4) {
                        String sFileNames = convertToString(Evaluated.get(vParm.get(4)));
                        if (sFileNames.indexOf("|")>=0)
                            aFilePaths = charutil.getSubStringArray(sFileNames,'|',false);
                        else
                            aFilePaths = charutil.getSubStringArray(sFileNames,',',false);
                        }
                    String asyncProc = "";
                    if (vParm.size()>5)
                        asyncProc = convertToString(Evaluated.get(vParm.get(5)));

                    String emailUsername = "";
                    if (vParm.size()>6)
                        emailUsername = convertToString(Evaluated.get(vParm.get(6)));

                    boolean emailSynchronous = false;
                    if (vParm.size()>7)
                        emailSynchronous = convertToBoolean(Evaluated.get(vParm.get(7)));

                    String emailPassword = "";
                    if (vParm.size()>8)
                        emailPassword = convertToString(Evaluated.get(vParm.get(8)));

                    // Synchronous mode returns TSendMail.sendMail's result. Otherwise a
                    // TSendMailThread is started and "ok" comes back at once, before the mail is
                    // sent, so its outcome is never seen here.
                    if (emailSynchronous)
                        Value = TSendMail.sendMail(emailFrom, emailTo,
                            emailSubject, emailMessage, aFilePaths,
                            asyncProc, emailUsername, emailPassword);
                    else {
                        TSendMailThread t = new TSendMailThread(emailFrom,
                            emailTo, emailSubject, emailMessage, aFilePaths,
                            asyncProc, emailUsername, emailPassword);
                        t.start();
                        Value = "ok";
                        }
                    }
            break;
       // Starts at 0.0 so an unknown driver yields zero. The count respects the active filter
       // unless the second argument is true, which switches to getAbsoluteRecordCount.
       case 107: //drivercount
                Value = 0.0;
                if (vParm.size()>0) {
                    String mappedName = convertToString(
                       Evaluated.get(vParm.get(0))).toUpperCase();
                    boolean ignoreFilter = false;
                    if (vParm.size()>1)
                        ignoreFilter = convertToBoolean(Evaluated.get(vParm.get(1)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                        if (ignoreFilter)
                            return new Double(newDriver.getAbsoluteRecordCount());
                        else
                            return new Double(newDriver.getRecordCount());
                        }
                    }
            break;
       // Arguments: host, local files, remote files, direction, requestValidation, user, password,
       // forceValidation. Direction must be "send" or "receive", ignoring case, and is passed to
       // the transfer call as 0 or 1.
       case 108: //ftpTransfer
           if (vParm.size()>3) {
               String src = convertToString(Evaluated.get(vParm.get(0)));
               String localFiles = convertToString(Evaluated.get(vParm.get(1)));
               String targetFile = convertToString(Evaluated.get(vParm.get(2)));
               String direction = convertToString(Evaluated.get(vParm.get(3))).trim();
               boolean requestValidation = false;
               String userName = "";
               String password = "";
               boolean forceValidation = false;
               if (vParm.size()>4) {
                   requestValidation = convertToBoolean(Evaluated.get(vParm.get(4)));
                   }
               if (vParm.size()>5) {
                   userName = convertToString(Evaluated.get(vParm.get(5)));
                   password = convertToString(Evaluated.get(vParm.get(6)));
                   if (vParm.size()>7)
                       forceValidation = convertToBoolean(Evaluated.get(vParm.get(7)));
                   }
               String[] ftpLocalFiles;
               String[] ftpRemoteFiles;
               // When requestValidation is true the local and remote arguments are split on '|'
               // into parallel lists; otherwise each is passed whole as a single entry.
               if (requestValidation) {
                   ftpLocalFiles =
                       charutil.getSubStringArray(localFiles,'|',true);
                   ftpRemoteFiles =
                       charutil.getSubStringArray(targetFile,'|',true);
                   }
               else {
                   ftpLocalFiles = new String[1];
                   ftpLocalFiles[0] = localFiles;
                   ftpRemoteFiles = new String[1];
                   ftpRemoteFiles[0] = targetFile;
                   }
               TFtpClient ftpClient = new TFtpClient();
               if (!direction.equalsIgnoreCase("send") &&
                   !direction.equalsIgnoreCase("receive")) {
                   MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                       Thread.currentThread(), null, 4, "\tFtp transfer direction must " +
                       "be either 'send' or 'receive'");
                   Value = "Invalid direction '" + direction + "'";
                   }
               else {
                   String[] ars = null;
                   if (direction.equalsIgnoreCase("send")) {
                       // An empty user name selects the transferFiles overload without
                       // credentials; otherwise user, password and forceValidation are passed
                       // along.
                       if (userName.length()==0)
                           ars = TFtpClient.transferFiles(
                               src, ftpLocalFiles, ftpRemoteFiles, 0);
                       else
                           ars = TFtpClient.transferFiles(
                               src, userName, password, forceValidation,
                               ftpLocalFiles, ftpRemoteFiles, 0);
                           }
                   else if (direction.equalsIgnoreCase("receive")) {
                       if (userName.length()==0)
                           ars = TFtpClient.transferFiles(
                              src, ftpLocalFiles, ftpRemoteFiles, 1);
                       else
                           ars = TFtpClient.transferFiles(
                              src, userName, password, forceValidation,
                              ftpLocalFiles, ftpRemoteFiles, 1);
                           }
                   // Per-file result strings from transferFiles are joined with '|'; a null result
                   // array yields "".
                   String as = "";
                   if (ars!=null) {
                       for (int x=0; x<ars.length; x++) {
                           if (x>0) as += "|";
                           as += ars[x];
                           }
                       }
                   Value = as;
                   }
               ftpClient.dispose();
               }
           break;
       // Calls f_create on the mapped driver and yields TRUE; an unknown driver leaves null.
       case 109: //AddDriverRecord
            if (vParm.size()>0) {
                String mappedName = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                TAspectDriver newDriver = getScriptDriver(mappedName);
                if (newDriver!=null) {
                    newDriver.f_create();
                    Value = new Boolean(true);
                    }
                }
           break;
       // For $ActiveDriver with a visible table the record is placed relative to the selected row
       // using the driver's InsertMode; otherwise initializeNewRecord() takes no position. In both
       // cases the row is added to the filter list and its number returned.
       case 110: //InitializeNewRecord
            if (vParm.size()>0) {
                String mappedName = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                TAspectDriver newDriver = getScriptDriver(mappedName);
                if (newDriver!=null) {
                    TScrollTable table = null;
                    if (mappedName.equalsIgnoreCase("$ActiveDriver"))
                        table = getTableFromDriverID(mappedName);

                    int row;
                    if (table!=null) {
                       int tableRow = table.getSelectedRow();
                       row = newDriver.initializeNewRecord(
                           newDriver.AppDriverObj.InsertMode, tableRow);
                       newDriver.addToFilterList(row);
                       }
                    else {
                       row = newDriver.initializeNewRecord();
                       newDriver.addToFilterList(row);
                       }
                    Value = new Double(row);
                    }
                }
           break;
       // Arguments: source driver, source record, destination driver, and an optional destination
       // record (-1 when omitted). Either driver missing shows an error naming the source mapped
       // name; otherwise the row copyRecordToDriver reports is returned.
       case 111: //CopyRecordTo
            if (vParm.size()>2) { //SrcDriver,SrcRecordNum,DestDriver,DestRecordNum
                String mappedName1 = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                int srcRecNum = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String mappedName2 = convertToString(
                    Evaluated.get(vParm.get(2))).toUpperCase();
                int destRecNum = -1;
                if (vParm.size()>3)
                    destRecNum = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                TAspectDriver srcDriver = getScriptDriver(mappedName1);
                TAspectDriver newDriver = getScriptDriver(mappedName2);
                if (srcDriver==null || newDriver==null)
                    showDriverNotOpenError(mappedName1);
                else {
                    int row = srcDriver.copyRecordToDriver(
                       srcRecNum, newDriver, destRecNum);
                    Value = new Double(row);
                    }
                }
           break;
       // The field is given by numeric index. A match yields its row; no match yields -1.0; an
       // unknown driver yields null.
       case 112: //driverFindRecord
            if (vParm.size()>2) {
                String mappedName = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                int fieldNum = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String value = convertToString(Evaluated.get(vParm.get(2)));
                TAspectDriver newDriver = getScriptDriver(mappedName);
                if (newDriver!=null) {
                    int row = newDriver.getMatchingRecord(value,fieldNum);
                    if (row >= 0)
                        Value = new Double(row);
                    else
                        return new Double(-1);
                    }
                }
           break;
         // Builds a scheduled task from the current driver's F at RecordNo and returns its next
         // execution time; with no driver Value stays null.
         case 113: //getTaskSchedule
                if (AspectDriver!=null) {
                    TScheduledTask task =
                        new TScheduledTask(AspectDriver.F, RecordNo);
                    Value = task.getNextExecTime();
                    }
            break;
         // Quotes are stripped from the token name and a blank name is ignored. The value is
         // stored as text and also returned.
         case 114: //SetTokenValue
            if (vParm.size()>1) {
                String tokenName = charutil.removeQuotes(
                    convertToString(Evaluated.get(vParm.get(0))));
                if (tokenName.trim().length()>0) {
                    String tokenValue = convertToString(Evaluated.get(vParm.get(1)));
                    Application.setTokenValue(tokenName, tokenValue);
                    Value = tokenValue;
                    }
                }
           break;
       // The name is upper-cased before quotes are removed. By default Application.getTokenValue
       // resolves it; a false second argument reads the raw entry from AppToken instead.
       case 115: //GetTokenValue
                if (vParm.size()>0) {
                    String tokenName = charutil.removeQuotes(
                        convertToString(Evaluated.get(vParm.get(0))).toUpperCase());
                    boolean blnParseTokens = true;
                    if (vParm.size()>1)
                        blnParseTokens = convertToBoolean(Evaluated.get(vParm.get(1)));
                    if (blnParseTokens)
                        Value = Application.getTokenValue(tokenName);
                    else
                        Value = Application.AppToken.getToken(tokenName);
                    }
           break;
       // Divisibility test: TRUE when d/d1 is a whole number. mod2(9,3) gives 3.0, which equals
       // its floor, so TRUE; mod2(10,4) gives 2.5, so FALSE. A zero operand is always FALSE.
       case 116: //mod2
              if (vParm.size()>1) {
                  d = convertToNumber(Evaluated.get(vParm.get(0)));
                  d1 = convertToNumber(Evaluated.get(vParm.get(1)));
                  if (d!=0 && d1!=0 && d/d1 == Math.floor(d/d1))
                      Value = Boolean.TRUE;
                  else
                      Value = Boolean.FALSE;
                  }
            break;
       case 117: //driverMerge
       case 118:
       case 119:
       case 120:
                {
                // All arguments are turned to text first; the first is the insert-mode flag, the
                // last the sync flag, and the next-to-last a log driver ID applied only when
                // non-empty.
                String[] ars = new String[vParm.size()];
                for (int x=0; x<vParm.size(); x++)
                    ars[x] = convertToString(Evaluated.get(vParm.get(x)));
                boolean destInsertMode = charutil.boolval(ars[0]);
                TDriverMerge merge = null;
                // The TDriverMerge constructor is chosen by argument count: 6, 7, 9 or 10. Driver
                // names are resolved with getScriptDriver as given, and any other count leaves
                // Value null.
                if (vParm.size()==6) {
                    //(mode,DestDriver,SrcDriverID,SrcCategoryID,LogFile,sync)
                    merge = new TDriverMerge(
                        destInsertMode, getScriptDriver(ars[1]), getScriptDriver(ars[2]),
                        ars[3], charutil.boolval(ars[5]));
                    if (ars[4].length()>0)
                        merge.setLogDriverID(ars[4]);
                    Value = merge.merge();
                    }
                else if (vParm.size()==7) {
                    //(mode, DestDriverID, SrcDriverID, DestCategoryFieldID, SrcCategoryID, LogFile, sync)
                    merge = new TDriverMerge(
                        destInsertMode, getScriptDriver(ars[1]),
                        getScriptDriver(ars[2]), ars[3], ars[4], charutil.boolval(ars[6]));
                    if (ars[5].length()>0)
                        merge.setLogDriverID(ars[5]);
                    Value = merge.merge();
                    }
                else if (vParm.size()==9) {
                    merge = new TDriverMerge(destInsertMode, getScriptDriver(ars[1]), ars[2],
                        getScriptDriver(ars[3]), ars[4], ars[5], ars[6], charutil.boolval(ars[8]));
                    if (ars[7].length()>0)
                        merge.setLogDriverID(ars[7]);
                    Value = merge.merge();
                    }
                else if (vParm.size()==10) {
                    merge = new TDriverMerge(destInsertMode, getScriptDriver(ars[1]), ars[2], getScriptDriver(ars[3]),
                        ars[4], ars[5], ars[6], ars[7], charutil.boolval(ars[9]));
                    if (ars[8].length()>0)
                        merge.setLogDriverID(ars[8]);
                    Value = merge.merge();
                    }
               }
            break;
       // Counts elements using the first character of the delimiter; a missing or blank delimiter
       // falls back to a comma.
       case 121: //getelementCount
              if (vParm.size()>0) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strDelimiter = ",";
                  if (vParm.size()>1) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(1))));
                      if (strDelimiter.length()==0)
                          strDelimiter = ",";
                     }
                  Value = (double)charutil.getElementCount(sList,
                     strDelimiter.charAt(0));
                  }
           break;
       // Returns the element at the given position, as charutil.getElement numbers it, using the
       // first character of the delimiter, comma by default.
       case 122: //getElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  int element = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                  String strDelimiter = ",";
                  if (vParm.size()>2) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                     }
                  if (strDelimiter.length()==0)
                      strDelimiter = ",";
                  Value = charutil.getElement(sList, element,strDelimiter.charAt(0));
                  }
           break;
       case 123: //addElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strValue = convertToString(Evaluated.get(vParm.get(1)));
                  String strDelimiter = ",";
                  if (vParm.size()>2) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                      if (strDelimiter.length()==0)
                          strDelimiter = ",";
                     }
                  // The delimiter is added only when the list is non-empty, so addElement("","a")
                  // gives "a" and addElement("a","b") gives "a,b".
                  if (sList.length()>0) sList += strDelimiter.charAt(0);
                  Value = sList + strValue;
                  }
           break;
       // Splits the list, copies it into an array of max(count, position) slots, writes the new
       // value at the zero-based position and rejoins: setElement("a,b,c","X",1) gives "a,X,c".
       case 124: //setElement
              if (vParm.size()>2) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strValue = convertToString(Evaluated.get(vParm.get(1)));
                  int position = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                  String strDelimiter = ",";
                  if (vParm.size()>3) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(3))));
                      if (strDelimiter.length()==0) strDelimiter = ",";
                     }
                  String[]arLst = charutil.getSubStringArray(sList,strDelimiter.charAt(0), false);
                  int ct = position;
                  if (arLst!=null) ct = Math.max(arLst.length,ct);
                  String[]arNew = new String[ct];
                  for (int x=0; x<arLst.length; x++)
                      arNew[x] = arLst[x];
                  arNew[position] = strValue;
                  sList = "";
                  for (int x=0; x<arNew.length; x++) {
                    sList += arNew[x];
                    if (x<arNew.length-1) sList += strDelimiter.charAt(0);
                    }
                  Value = sList;
                  }
           break;
       // The value is trimmed before matching. A true fourth argument calls charutil.removeParam,
       // otherwise charutil.removeElement; the delimiter defaults to a comma.
       case 125: //removeElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  String strValue = convertToString(Evaluated.get(vParm.get(1))).trim();
                  String strDelimiter = "";
                  if (vParm.size()>2)
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                  if (strDelimiter.length()==0)
                      strDelimiter = ",";

                  boolean removeFromAllElements = false;
                   if (vParm.size()>3)
                       removeFromAllElements = convertToBoolean(Evaluated.get(vParm.get(3)));
                   if (removeFromAllElements)
                       Value = charutil.removeParam(sList, strValue, strDelimiter.charAt(0));
                   else
                       Value = charutil.removeElement(sList, strValue, strDelimiter.charAt(0));
                   }
              break;
       // Drops the element at a zero-based position and rejoins: deleteElement("a,b,c",1) gives
       // "a,c". Removing the last element first builds "a,b," and the trailing delimiter is then
       // trimmed to "a,b".
       case 126: //deleteElement
              if (vParm.size()>1) {
                  String sList = convertToString(Evaluated.get(vParm.get(0)));
                  int position = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                  String strDelimiter = ",";
                  if (vParm.size()>2) {
                      strDelimiter = charutil.removeQuotes(
                         convertToString(Evaluated.get(vParm.get(2))));
                      if (strDelimiter.length()==0) strDelimiter = ",";
                     }
                  String[]arLst = charutil.getSubStringArray(sList,strDelimiter.charAt(0), false);
                  // A list that cannot be split is returned unchanged; break leaves the whole
                  // switch.
                  if (arLst == null) {
                      Value = sList;
                      break;
                     }
                  String strResult = "";
                  for (int x=0; x<arLst.length; x++) {
                      if (x!=position) {
                        strResult += arLst[x];
                        if (x<arLst.length-1) strResult += strDelimiter.charAt(0);
                       }
                     }
                  if (strResult.endsWith(strDelimiter))
                      strResult = strResult.substring(0,strResult.length()-1);
                  Value = strResult;
                  }
           break;
       // Arguments: script ID, wait flag, then any script parameters with quotes removed. With
       // fewer than two arguments only a message is printed and Value stays null.
       case 127: //execScript
           if (vParm.size()>1) {
                String sParam0 = convertToString(Evaluated.get(vParm.get(0)));
                boolean callWait = convertToBoolean(Evaluated.get(vParm.get(1)));
                String[] Params = null;
                if (vParm.size()>2) {
                   Params = new String[vParm.size()-2];
                   for (int x=2; x<vParm.size(); x++)
                       Params[x-2] = charutil.removeQuotes(
                           convertToString(Evaluated.get(vParm.get(x))));
                   }
                // Records a new high-water thread count in the static field and in the
                // MaxThreadsOpened token before the limit check.
                int CurrThreads = Thread.activeCount();
                if (CurrThreads > MaxThreadsOpened) {
                  MaxThreadsOpened = CurrThreads;
                  Application.setTokenValue("MaxThreadsOpened",
                     Integer.toString(CurrThreads));
                  }

                // With 70 or more live threads the script is refused: every thread name is printed
                // and "Error: outOfMemory" is returned. The array has ten spare slots so threads
                // started during the dump still fit.
                if (Thread.activeCount() >= 70) {
                   System.out.println("Error in scriptExec(" + sParam0 +
                      "): too many threads (" + CurrThreads + " threads open)");
                   Thread[] ar = new Thread[Thread.activeCount() + 10];
                   Thread.enumerate(ar);
                   for (int x=0; x<ar.length; x++) {
                       if (ar[x]!=null)
                           System.out.println(x + " " + ar[x].getName());
                       }
                   return "Error: outOfMemory";
                   }

                // The script receives this evaluator, and waitForThreadCount runs before start()
                // in both modes.
                TExecScript script = new TExecScript(sParam0, null, this);
                if(Params != null)
                    script.setParameters(Params);
                waitForThreadCount();
                // With the wait flag the caller spins, yielding and sleeping 1 ms on about one
                // pass in ten, until the script thread ends or reports finished, printing progress
                // every 3 seconds. Without it the caller waits only until the script reports
                // initialized.
                if (callWait) {
                    script.start();
                    long start = new Date().getTime();
                    long lastReport = new Date().getTime();
                    while(script.isAlive() && !script.isFinished()) {
                       long elapsed = new Date().getTime();
                       if (elapsed - lastReport > 3 * 1000) {
                           System.out.println("scriptExec waiting for " + sParam0 +
                              " Elapsed: " + (elapsed - start));
                           lastReport = elapsed;
                           }
                       Thread.yield();
                       if (Math.random() < 0.100)  {
                           try {Thread.sleep(1);} catch (Exception e) {}
                           }
                       }
                    }
                else {
                    script.start();
                    while(script.isAlive() && !script.isInitialized()) {
                       Thread.yield();
                       if (Math.random() < 0.100)  {
                           try {Thread.sleep(1);} catch (Exception e) {}
                           }
                       }
                    }
                // Returns whatever getScriptResult holds at that moment; in the non-waiting mode
                // that is the state reached at initialization.
                Value = script.getScriptResult();
                }
            else {
                String sParam0 = "";
                if (vParm.size()>0)
                    sParam0 = convertToString(Evaluated.get(vParm.get(0)));

                System.out.println("Missing arguments in scriptExec(" + sParam0 + ")");
                }

            break;
       // Arguments: port, script name or URL, socket name, and accept timeout in milliseconds
       // (default 0). Setting 0 on a ServerSocket means accept waits indefinitely.
       case 128: //sslServerSocketOpen
            if (vParm.size()>2) {
                int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                String ScriptNameOrURL = convertToString(Evaluated.get(vParm.get(1)));
                String SocketName = convertToString(Evaluated.get(vParm.get(2)));
                int SocketTimeout = 0;
                if (vParm.size()>3)
                   SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                try {
                    SSLSocket s;
                    // The listener is built only on the first call and kept in a field, so a later
                    // call with another port or timeout still uses the first listener.
                    if (sslserverSocket == null) {
                       sslserversocketfactory =
                         (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
                       sslserverSocket = (SSLServerSocket)
                           sslserversocketfactory.createServerSocket(PortNumber);
                       sslserverSocket.setSoTimeout(SocketTimeout);
                       }
                    // accept blocks until a client connects or the timeout expires. The accepted
                    // socket goes to the shared SocketQueue with this evaluator and the script to
                    // run, and "Ok" is returned.
                    s = (SSLSocket)sslserverSocket.accept();
                    if (s!=null) {
                        if (!SocketQueue.isFunctioning())
                            restartSocketQueue();
                        SocketQueue.processSocketRequest(
                           s, ScriptNameOrURL, SocketName, this);
                        Value = "Ok";
                        }
                    else {
                        Value = "sslserverSocket returned null socket";
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, (String)Value);
                        }
                    }
                catch (SocketTimeoutException e) {
                    Value = e.toString();
                    }
                catch (Exception e) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                       Thread.currentThread(), e, 4,
                       "Error in SSLServerSocketOpen: " + e.toString());
                    Value = "Error starting SSL socket server: " +
                        e.toString();
                    }
                }
            break;
       // Disposes the named socket and removes it from the table, yielding TRUE; an unknown name
       // leaves null.
       case 129: //socketClose
           if (vParm.size()>0) {
              String SocketName = convertToString(Evaluated.get(vParm.get(0)));
              TScriptSocket s =
                  getScriptSocket(SocketName, false);
              if (s!=null) {
                  s.dispose();
                  Value = Boolean.TRUE;
                  hashScriptSockets.remove(SocketName);
                  }
              }
           break;
       // The number is truncated to int; the result is writeInt's success flag.
       case 130: //socketWriteNumber
            if (vParm.size()>2) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               int Num = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               boolean Flush = convertToBoolean(Evaluated.get(vParm.get(2)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                   Value = new Boolean(s.writeInt(Num, Flush));
               }
           break;
       // Reads an int from the socket into the given field of record 0 of the current driver, then
       // returns the socket's last message. Needs both the socket and AspectDriver.
       case 131: //socketReadNumber
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null && AspectDriver!=null) {
                   AspectDriver.putField(FieldID, 0, new Double(s.readInt()));
                   Value = s.getLastMessage();
                   }
               }
           break;
       // Writes the text, flushing when asked, and returns writeString's success flag.
       case 132: //socketWriteString
            if (vParm.size()>2) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String TheString = convertToString(Evaluated.get(vParm.get(1)));
               boolean Flush = convertToBoolean(Evaluated.get(vParm.get(2)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                   Value = new Boolean(s.writeString(TheString, Flush));
               }
           break;
       // Third argument is the maximum wait in seconds. The text read is stored in the given field
       // of record 0, and the socket's last message is returned.
       case 133: //socketReadString
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               int MaxWaitSeconds = (int)convertToNumber(Evaluated.get(vParm.get(2)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null && AspectDriver!=null) {
                   AspectDriver.putField(FieldID, 0, s.readString(MaxWaitSeconds));
                   Value = s.getLastMessage();
                   }
               }
           break;
       // Arguments: server, port, socket name, and connect timeout in milliseconds (default
       // 120000). Failures come back as readable text instead of exceptions.
       case 134: //socketOpen
            if (vParm.size()>2) {
                String ServerName = convertToString(Evaluated.get(vParm.get(0)));
                int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String SocketName = convertToString(Evaluated.get(vParm.get(2)));
                int SocketTimeout = 120000;
                if (vParm.size()>3)
                   SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                try {
                   //check if socket server is using a friendly name
                   TNameServerRegistrant Registrant = null;
                   // A server name without a dot is first looked up on the name server when
                   // TMainWin.DriverServer exists. A registrant found there is reached through an
                   // SSL socket at its own address and port, so the port argument is not used on
                   // that path.
                   if ((TMainWin.DriverServer != null) &&
                      (ServerName.indexOf(".") < 0))
                      Registrant = TMainWin.DriverServer
                         .getRegistrantFromNameServer(ServerName);

                   Socket s = null;
                   if (Registrant != null) //friendly IP server name
                      s = SSLSocketFactory.getDefault()
                         .createSocket(Registrant.IPAddress,
                             Registrant.ConnectionPort);
                   else {
                      // Any other name is parsed by dosutil.makeURL; null gives a
                      // "MalformedURLException" message. The host is resolved, and a plain Socket
                      // connects with the given timeout.
                      URL url = dosutil.makeURL(ServerName);
                      if (url == null)
                         Value = "MalformedURLException: " + ServerName;
                      else { //assume an Internet address (IP or URL)
                         String hostName = url.getHost().toUpperCase();
                         InetAddress addr = null;
                         if (addr == null)
                            addr = InetAddress.getByName(hostName);
                         if (addr != null) {
                            InetSocketAddress socketAddr =
                                new InetSocketAddress(addr,
                                PortNumber);
                            s = new Socket();
                            s.connect(socketAddr, SocketTimeout);
                            }
                         }
                      }

                   if (s!=null) {
                       if (hashScriptSockets==null)
                           hashScriptSockets = new Hashtable();
                       // A name already in use closes the new socket and returns "Socket already
                       // open"; otherwise it is wrapped in a TScriptSocket and stored under that
                       // name.
                       if (hashScriptSockets.containsKey(SocketName)) {
                           MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                               Thread.currentThread(), null, 4, "A sockets has already been opened " +
                               "using the name " + SocketName);
                           try {s.close();}
                           catch (Exception e) {/*ignore*/}
                           Value = "Socket already open";
                           }
                       else {
                           TScriptSocket ScriptSocket =
                              new TScriptSocket(s);
                           hashScriptSockets.put(SocketName, ScriptSocket);
                           Value = "Ok";
                           }
                       }
                   }
                catch (UnknownHostException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                   }
                catch (NoRouteToHostException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                   }
                catch (ConnectException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                   }
                catch (SocketTimeoutException e) {
                   Value = charutil.replaceSubstring(e.toString(),
                       "java.net.", "");
                    }
                catch (IOException e) {
                   // The catch-all strips a ConnectException prefix and shortens "Connection
                   // refused: connect" to "Connection refused".
                   String msg = charutil.replaceSubstring(
                       charutil.replaceSubstring(e.toString(),
                       "java.net.ConnectException: ", ""),
                       "Connection refused: connect", "Connection refused");
                   Value = "IOException: " + msg;
                   }
                }
            else
                MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                    Thread.currentThread(), null, 4, "Too few arguments in socketOpen");
        break;
       // Arguments match socketOpen, but the socket comes from HttpsURLConnection's default SSL
       // factory. The timeout defaults to -1, meaning it is left unset. startHandshake runs before
       // the socket is stored, so handshake failures arrive here as IOException.
       case 135: //sslSocketOpen
           if (vParm.size()>2) {
               String ServerName = convertToString(Evaluated.get(vParm.get(0)));
               int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               String SocketName = convertToString(Evaluated.get(vParm.get(2)));
               int SocketTimeout = -1;
               if (vParm.size()>3)
                  SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
               try {
                  URL url = dosutil.makeURL(ServerName);
                  // Unlike socketOpen, a malformed URL or an unresolvable host returns its message
                  // straight away.
                  if (url == null)
                     return "MalformedURLException: " + ServerName;
                  InetAddress addr = InetAddress.getByName(
                      url.getHost().toUpperCase());
                  if (addr != null) {
                     SSLSocket s = (SSLSocket)HttpsURLConnection
                         .getDefaultSSLSocketFactory()
                         .createSocket(addr, PortNumber);
                     s.startHandshake();
                     Value = "OK";

                     if (hashScriptSockets == null)
                        hashScriptSockets = new Hashtable();
                     if (hashScriptSockets.containsKey(SocketName)) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, "A sockets has already been opened " +
                            "using the name " + SocketName);
                        try {s.close();}
                        catch (Exception e) {/*ignore*/}
                        }
                     else {
                         TScriptSocket ScriptSocket = new TScriptSocket(s);
                         // Only a non-negative timeout is applied, so the default -1 keeps the
                         // socket's own setting.
                         if (SocketTimeout >= 0)
                             ScriptSocket.setTimeout(SocketTimeout);
                         hashScriptSockets.put(SocketName, ScriptSocket);
                         Value = "Ok";
                         }
                     }
                  else
                     return "Unable to resolve host name: " + ServerName;
                  }
               catch (UnknownHostException e) {
                  MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                      Thread.currentThread(), e, 4, "Error in sslSocketOpen: " + e.toString());
                  Value = "Unknown Host";
               }
               catch (IOException e) {
                  MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                      Thread.currentThread(), e, 4, "Error in sslSsocketOpen: " + e.toString());
                  Value = "IOException: " + e.toString();
                   }
                }
            else
                MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                    Thread.currentThread(), null, 4, "Too few arguments in sslSocketOpen");
           break;
       // Arguments: driver, field ID or description, absolute record number, text, fill type. The
       // record must lie within 0 to the absolute record count exclusive. Failures are logged and
       // return null.
       case 136: //putFieldAbsolute
           if (vParm.size()>3) {
               String AppDriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               d = convertToNumber(Evaluated.get(vParm.get(2)));
               String TextValue = convertToString(Evaluated.get(vParm.get(3)));
               String FillType = "";
               if (vParm.size() > 4)
                   FillType = convertToString(Evaluated.get(vParm.get(4)));
               TAspectDriver Driver = getScriptDriver(AppDriverID);
               if (Driver != null) {
                  TDriverStructRecord FieldRec =
                     Driver.getDriverStructRecord(FieldID);
                  if (FieldRec==null)
                      FieldRec = Driver.getDriverStructRecordFromDescription(FieldID);
                  if (FieldRec==null) {
                      MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                          Thread.currentThread(), null, 4, "Unrecognized field[3] - " + FieldID);
                      return null;
                      }
                  if (d<0 || d>=Driver.getAbsoluteRecordCount()) {
                      MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                          Thread.currentThread(), null, 4, "driverPutFieldAbsolute: Invalid " +
                          "record number: " +
                          Integer.toString((int)d) +
                          " writing field " + FieldID +
                              " in driver " + AppDriverID);
                      return null;
                      }
                  Object Data =
                     objectutil.convertStringToFieldType(FieldRec.FieldType, TextValue, (int)d);
                  // Fill type "AddEquals", ignoring case, prefixes string data with '=', the mark
                  // driveroffset treats as a stored formula to evaluate.
                  if (FillType.equalsIgnoreCase("AddEquals") &&
                      Data instanceof String) Data = "=" + ((String)Data);
                  Driver.putFieldAbsolute(FieldRec, (int)d, Data);
                  Value = Boolean.TRUE;
                  }
               else
                  MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                      Thread.currentThread(), null, 4, "Invalid driver in putFieldAbsolute: " + AppDriverID);
               }
           break;
       // Like driverGetField, but reads with getFieldAbsolute and checks the record against the
       // absolute count, ignoring filters.
       case 137: //driverGetFieldAbsolute(MappedName,FieldID,RecordNo)
                if (vParm.size()>2) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    String fldName = convertToString(Evaluated.get(vParm.get(1)));
                    d = convertToNumber(Evaluated.get(vParm.get(2)));
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null) {
                        TDriverStructRecord driverField =
                            newDriver.getDriverStructRecord(fldName);
                        if (driverField==null) {
                            driverField = newDriver.getDriverStructRecordFromDescription(fldName);
                            }
                        if (driverField==null) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "Unrecognized field in " +
                                "driverGetFieldAbsolute() - " +
                                fldName);
                            return null;
                            }
                        if (d<0 || d>=newDriver.getAbsoluteRecordCount()) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                Thread.currentThread(), null, 4, "driverGetFieldAbsolute: Invalid " +
                                "record number: " + Integer.toString((int)d) +
                                    " in driver " + mappedName);
                            return null;
                            }
                        Value = convertFieldTypeToFormulaType(
                           newDriver.getFieldAbsolute(driverField, (int)d));
                        }
                    }
            break;
        // Reads one line from the socket into the given field of record 0 of the current driver
        // and returns the socket's last message.
        case 138: //socketReadline
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String FieldID = convertToString(Evaluated.get(vParm.get(1)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null && AspectDriver!=null) {
                   AspectDriver.putField(FieldID, 0, s.readLine());
                   Value = s.getLastMessage();
                   }
               }
           break;
        // Appends CR LF to the text before writing; the result is the socket's last message rather
        // than writeString's flag.
        case 139: //socketWriteLine
            if (vParm.size()>2) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               String TheString = convertToString(Evaluated.get(vParm.get(1)));
               boolean Flush = convertToBoolean(Evaluated.get(vParm.get(2)));
               TheString += "\r\n";
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null) {
                   s.writeString(TheString, Flush);
                   Value = s.getLastMessage();
                   }
               }
           break;
        // With an argument the table showing that driver is used; otherwise the active scroll
        // window's table. The buffer is cleared, the table refreshed, and the call spins with
        // Thread.yield until refreshing ends. FALSE when no table is found.
        case 140: { //refreshDriver(mappedName)
            TScrollTable tbl = null;
            if (vParm.size()>0)
                tbl = getTableFromDriverID(convertToString(Evaluated.get(vParm.get(0))));
            else {
                TSelveLia p = MainWin.getActiveSelveLia();
                if (p!=null)
                   tbl = p.TablePanel.Table;
                }
            if (tbl!=null) {
                  //clear the buffer
                  tbl.AspectDriver.clearBuffer();
                  //refresh the page
                  tbl.refreshTable();
                  while(tbl.getIsRefreshing())
                      Thread.yield();
                  Value = Boolean.TRUE;
                  }
              else
                  Value = Boolean.FALSE;
            }
            break;
        // Finds the table as refreshDriver does, but clears the buffer and redraws without
        // waiting.
        case 141: { //redrawTable(mappedName)
            TScrollTable tbl = null;
            if (vParm.size()>0)
                tbl = getTableFromDriverID(convertToString(Evaluated.get(vParm.get(0))));
            else {
                TSelveLia p = MainWin.getActiveSelveLia();
                if (p!=null)
                tbl = p.TablePanel.Table;
                }
            if (tbl!=null) {
                  //clear the buffer
                  tbl.AspectDriver.clearBuffer();
                  //redraw the page
                  tbl.redrawTable();
                  Value = Boolean.TRUE;
                  }
              else
                  Value = Boolean.FALSE;
            }
            break;
        // When both the search and the replacement are one character the cheaper character
        // replacement is used; otherwise every substring occurrence is replaced. Fewer than three
        // arguments yield "".
        case 142: //replaceText(source, ReplaceWhat, ReplaceWith)
            if (vParm.size()>2) {
                String sText = convertToString(Evaluated.get(vParm.get(0)));
                String replaceWhat = convertToString(Evaluated.get(vParm.get(1)));
                String replaceWith = convertToString(Evaluated.get(vParm.get(2)));
                if (replaceWhat.length()==1 && replaceWith.length()==1)
                    Value = charutil.replaceChar(sText,
                       replaceWhat.charAt(0), replaceWith.charAt(0));
                else
                   Value = charutil.replaceAllSubstrings(
                      sText, replaceWhat, replaceWith);
                }
            else
                Value = "";
            break;
        // Both strings are upper-cased first, so startswith and endswith ignore case:
        // startswith("Hello","he") is TRUE.
        case 143: //startswith
            if (vParm.size()>1) {
                String source = convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
                String pattern = convertToString(Evaluated.get(vParm.get(1))).toUpperCase();
                Value = new Boolean(source.startsWith(pattern));
                }
            break;
        case 144: //endswith
             if (vParm.size()>1) {
                String source = convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
                String pattern = convertToString(Evaluated.get(vParm.get(1))).toUpperCase();
                Value = new Boolean(source.endsWith(pattern));
                }
            break;
         // Wraps text in a delimiter, a double quote by default. An opening bracket [, {, ( or <
         // gets its matching closer; any other character is used on both sides: enclose("x","[")
         // gives "[x]".
         case 145: //enclose(ParamToEnclose, enclosureChar)
            if (vParm.size()>0) {
                String sEnclose = convertToString(Evaluated.get(vParm.get(0)));
                char encloser = '\"';
                if (vParm.size()>1)
                    encloser = convertToString(Evaluated.get(vParm.get(1))).charAt(0);
                char closer = encloser;
                if (encloser=='[') closer = ']';
                if (encloser=='{') closer = '}';
                if (encloser=='(') closer = ')';
                if (encloser=='<') closer = '>';
                Value = encloser + sEnclose + closer;
                }
            break;
         // Zero-based start and exclusive end: substring("hello",1,3) gives "el". A start at or
         // past the end gives "". The end is clamped to the length.
         case 146: //substring(string, startPos, endPos)
            if (vParm.size()>1) {
                String sSource = convertToString(Evaluated.get(vParm.get(0)));
                double startPos = convertToNumber(Evaluated.get(vParm.get(1)));
                if (startPos>=sSource.length())
                    Value = "";
                else {
                    if (vParm.size()>2) {
                        double endPos = convertToNumber(Evaluated.get(vParm.get(2)));
                        if (endPos>sSource.length())
                            endPos = sSource.length();
                        try {
                           Value = sSource.substring(
                              (int)startPos, (int)endPos);
                           }
                        catch (Exception e) {
                            System.out.println("Error in substring() Len=" +
                                sSource.length() + " Start=" + startPos +
                                " End=" + endPos);
                            Value = null;
                            }
                        }
                    else
                       Value = sSource.substring((int)startPos);
                    }
                }
            break;
         // Returns the character at a zero-based position as a one-character string; out-of-range
         // positions leave null.
         case 147: //charAt(string,position)
            if (vParm.size()>1) {
                String sSource = convertToString(Evaluated.get(vParm.get(0)));
                double position = convertToNumber(Evaluated.get(vParm.get(1)));
                if (position >= 0 && position < sSource.length()) {
                    StringBuilder sbValue = new StringBuilder();
                    char c = sSource.charAt((int)position);
                    sbValue.append(c);
                    Value = sbValue.toString();
                    }
                }
            break;
         case 148: //chr (Byte)
            if (vParm.size()>0) {
                String sVal = convertToString(Evaluated.get(vParm.get(0)));
                // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "65" and
                // "0x41" both give "A"; text that is not a number throws NumberFormatException.
                // Only 0 to 255 produce a character.
                double d2 = (double)Integer.decode(sVal).intValue();
                if (d2>=0.0 && d2<=255.0) {
                    StringBuilder sbValue = new StringBuilder();
                    char c = (char)(int)d2;
                    sbValue.append(c);
                    Value = sbValue.toString();
                    }
                }
            break;
         // The delimiter argument defaults to a comma and only its first character is passed.
         case 149: //extractUrls(String,extensions,delimiter)
             if (vParm.size()>1) {
                 String strParam = convertToString(Evaluated.get(vParm.get(0)));
                 String extensions = convertToString(Evaluated.get(vParm.get(1)));
                 String delimiter = ",";
                 if (vParm.size()>2)
                     delimiter = convertToString(Evaluated.get(vParm.get(2)));

                 Value = netutil.extractUrls(strParam, extensions, delimiter.charAt(0));
                 }
             break;
        // Searches all records, ignoring filters, for the value in the field at the given index.
        // The returned row comes back as a double. An unknown driver is reported on standard
        // output and leaves null.
        case 150: //driverFindRecordAbsolute(MappedName,FieldIndex,Value)
             if (vParm.size()>2) {
                 String mappedName = convertToString(
                     Evaluated.get(vParm.get(0))).toUpperCase();
                 int fieldNum = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                 String fieldValue = convertToString(Evaluated.get(vParm.get(2)));
                 int maxFind = -1;
                 TAspectDriver newDriver = getScriptDriver(mappedName);
                 if (newDriver!=null) {
                     int row = newDriver.getMatchingRecordAbsolute(fieldValue, fieldNum);
                     Value = new Double(row);
                     }
                 else
                     System.out.println("driverFindRecordAbsolute could not find driver: " + mappedName);
                 }
            break;
        // Returns the named socket's last message without reading anything new.
        case 151: //socketReadAvailable
            if (vParm.size()>0) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                   Value = s.getLastMessage();
               }
           break;
        // Plain-TCP twin of sslServerSocketOpen: same arguments and default timeout of 0, a
        // listener built once and reused, accepted sockets handed to SocketQueue, and a timeout
        // returned as text.
        case 152: //ServerSocketOpen
            if (vParm.size()>2) {
                int PortNumber = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                String ScriptNameOrURL = convertToString(Evaluated.get(vParm.get(1)));
                String SocketName = convertToString(Evaluated.get(vParm.get(2)));
                int SocketTimeout = 0;
                if (vParm.size()>3)
                   SocketTimeout = (int)convertToNumber(Evaluated.get(vParm.get(3)));
                try {
                    if (serverSocket == null) {
                       serversocketfactory =
                           ServerSocketFactory.getDefault();
                       serverSocket =
                           serversocketfactory.createServerSocket(
                           PortNumber);
                       serverSocket.setSoTimeout(SocketTimeout);
                       }
                    Socket s = serverSocket.accept();
                    if (s!=null) {
                        if (!SocketQueue.isFunctioning())
                            restartSocketQueue();
                        SocketQueue.processSocketRequest(
                            s, ScriptNameOrURL, SocketName, this);
                        Value = "Ok";
                        }
                    else {
                        Value = "serverSocket returned null socket";
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4, (String)Value);
                        }
                    }
                catch (SocketTimeoutException e) {
                    Value = e.toString();
                    }
                catch (Exception e) {
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                       Thread.currentThread(), e, 4,
                       "Error in ServerSocketOpen: " + e.toString());
                    Value = "Error starting socket server: " +
                        e.toString();
                    }
                }
            break;
        case 153: //extractPort
             if (vParm.size()>0) {
                 String sURL = convertToString(Evaluated.get(vParm.get(0)));
                 try {
                     URL url = new URL(dosutil.formatURL(sURL));
                     double port = (double)url.getPort();
                     Value = port;
                     }
                 catch (Exception e) {
                     Value = null;
                     }
                 }
            break;
         // Passes the source ID, or null when there is no argument, to TExecScript.terminateScript
         // and returns how many scripts it reports ended.
         case 154: { //terminateScript
                    int killed = 0;
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        killed = TExecScript.terminateScript(SourceID);
                        }
                    else
                        killed = TExecScript.terminateScript(null);
                    Value = new Double(killed);
            }
            break;
         // The word "this" stands for this script's own ScriptID. An optional second argument
         // narrows the count to scripts in that state. No argument passes null.
         case 155: { //countScripts
                    int terminated = 0;
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        if (SourceID.equalsIgnoreCase("this"))
                            SourceID  = ScriptID;
                        if (vParm.size() == 1)
                            terminated =
                               TExecScript.countScripts(SourceID);
                        else {
                            String State = convertToString(Evaluated.get(vParm.get(1)));
                            terminated =
                                TExecScript.countScripts(SourceID, State);
                            }
                        }
                    else
                        terminated = TExecScript.countScripts(null);
                    Value = new Double(terminated);
            }
            break;
         case 156: { //getRunningScripts
                    boolean ActiveOnly = false;
                    if (vParm.size()>0)
                        ActiveOnly = convertToBoolean(Evaluated.get(vParm.get(0)));
                    Value =
                        TExecScript.getRunningScripts(ActiveOnly);
            }
            break;
         // With a script ID: the call loops until it manages to suspend that script on behalf of
         // this instance, tries only while this instance is not itself suspended, yields, then
         // loops again to release it. Without an argument it simply returns scriptYield's flag.
         case 157: //yield
            if (vParm.size()>0) {
                String ScriptID = convertToString(Evaluated.get(vParm.get(0)));
                    while (true) {
                        int status = -1;
                        if (!TExecScript.isSuspended(ScriptInstance))
                            status = TExecScript.suspendScript(ScriptID, true, ScriptInstance);
                        Thread.yield();
                        if (status>=0)
                            break;
                        }
                    TExecScript.scriptYield(ScriptInstance);
                    while (true) {
                        int status = -1;
                        if (!TExecScript.isSuspended(ScriptInstance))
                            status = TExecScript.suspendScript(ScriptID, false, 0L);
                        Thread.yield();
                        if (status>=0)
                            break;
                        }
                }
            else
               Value = new Boolean(TExecScript.scriptYield(ScriptInstance));
            break;
         // Yes/no dialog. The type is matched ignoring case against error, information, warning
         // and question, otherwise -1, which JOptionPane defines as PLAIN_MESSAGE. The icon is
         // loaded only when a fourth argument is given.
         case 158: //msgDialog(Title,Prompt,MessageType,IconPath)
            if (vParm.size()>2) {
                String sTitle  = convertToString(Evaluated.get(vParm.get(0)));
                String sPrompt = convertToString(Evaluated.get(vParm.get(1)));
                String sIcon   = convertToString(Evaluated.get(vParm.get(2)));
                ImageIcon icon = null;
                if (vParm.size()>3) {
                    String iconPath  = convertToString(Evaluated.get(vParm.get(3)));
                    icon = imageutil.getIcon(this.getClass(), iconPath,
                        "icon");
                    }
                int type = -1;
                if (sIcon.equalsIgnoreCase("error"))
                    type = JOptionPane.ERROR_MESSAGE;
                else if (sIcon.equalsIgnoreCase("information"))
                    type = JOptionPane.INFORMATION_MESSAGE;
                else if (sIcon.equalsIgnoreCase("warning"))
                    type = JOptionPane.WARNING_MESSAGE;
                else if (sIcon.equalsIgnoreCase("question"))
                    type = JOptionPane.QUESTION_MESSAGE;
                int answer = -1;
                if (icon==null)
                    answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                        JOptionPane.YES_NO_OPTION, type);
                else
                    answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                        JOptionPane.YES_NO_OPTION, type, icon);
                // Only YES and NO map to text; closing the dialog leaves Value null.
                switch(answer) {
                    case JOptionPane.YES_OPTION:
                        Value = "yes";
                        break;
                    case JOptionPane.NO_OPTION:
                        Value = "no";
                        break;
                    }
                }
            break;
         // Yes/no/cancel dialog. Literal backslash sequences in the prompt become real line
         // breaks; "\r\n" is replaced before "\n" so it is not left with a stray "\r".
         case 159: //msgDialog(Title,Prompt,MessageType,IconPath)
                if (vParm.size()>2) {
                    String sTitle  = convertToString(Evaluated.get(vParm.get(0)));
                    String sPrompt = convertToString(Evaluated.get(vParm.get(1)));
                    String sIcon   = convertToString(Evaluated.get(vParm.get(2)));
                    sPrompt = charutil.replaceAllSubstrings(sPrompt,
                        "\\r\\n", "\r\n");
                    sPrompt = charutil.replaceAllSubstrings(sPrompt,
                        "\\n", "\r\n");
                    ImageIcon icon = null;
                    if (vParm.size()>3) {
                        String iconPath  = convertToString(Evaluated.get(vParm.get(3)));
                        icon = imageutil.getIcon(this.getClass(),
                            iconPath, "icon");
                        }
                    int type = -1;
                    if (sIcon.equalsIgnoreCase("error"))
                        type = JOptionPane.ERROR_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("information"))
                        type = JOptionPane.INFORMATION_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("warning"))
                        type = JOptionPane.WARNING_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("question"))
                        type = JOptionPane.QUESTION_MESSAGE;
                    int answer = -1;
                    if (icon==null)
                        answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                            JOptionPane.YES_NO_CANCEL_OPTION, type);
                    else
                        answer = Aspect.MainWin.showConfirmDialog(MainWin, sPrompt, sTitle,
                            JOptionPane.YES_NO_CANCEL_OPTION, type, icon);
                    switch(answer) {
                        case JOptionPane.YES_OPTION:
                            Value = "yes";
                            break;
                        case JOptionPane.NO_OPTION:
                            Value = "no";
                            break;
                        case JOptionPane.CANCEL_OPTION:
                            Value = "cancel";
                            break;
                        }
                    }
            break;
         // Message box that always yields TRUE. An HTML prompt has its real CR and LF characters
         // removed; any other prompt gets its literal backslash sequences turned into line breaks.
         case 160: //alertDialog(Title,Prompt,MessageType,IconPath)
                if (vParm.size()>2) {
                    String sTitle  = convertToString(Evaluated.get(vParm.get(0)));
                    String sPrompt = convertToString(Evaluated.get(vParm.get(1)));
                    String sIcon   = convertToString(Evaluated.get(vParm.get(2)));
                    if (sPrompt.toUpperCase().startsWith("<HTML>")) {
                        sPrompt = charutil.removeChar(sPrompt, '\r');
                        sPrompt = charutil.removeChar(sPrompt, '\n');
                        }
                    else {
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\r\\n", "\r\n");
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\n", "\r\n");
                        }
                    ImageIcon icon = null;
                    if (vParm.size()>3) {
                        String iconPath  = convertToString(Evaluated.get(vParm.get(3)));
                        icon = imageutil.getIcon(this.getClass(),
                            iconPath, "icon");
                        }
                    int type = -1;
                    if (sIcon.equalsIgnoreCase("error"))
                        type = JOptionPane.ERROR_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("information"))
                        type = JOptionPane.INFORMATION_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("warning"))
                        type = JOptionPane.WARNING_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("question"))
                        type = JOptionPane.QUESTION_MESSAGE;
                    if (icon==null)
                        JOptionPane.showMessageDialog(MainWin, sPrompt, sTitle, type);
                    else
                        JOptionPane.showMessageDialog(MainWin, sPrompt, sTitle, type, icon);
                    Value = Boolean.TRUE;
                    }
            break;
         // Arguments: title, prompt, type, choices separated by '|', default choice and optional
         // icon path. The chosen item is returned, and cancelling gives "".
         case 161: //selectionDialog(Title,Prompt,MessageType,Choices,DefaultValue,IconPath)
                if (vParm.size()>2) {
                    String sTitle   = convertToString(Evaluated.get(vParm.get(0)));
                    String sPrompt  = convertToString(Evaluated.get(vParm.get(1)));
                    String sIcon    = convertToString(Evaluated.get(vParm.get(2)));
                    String sOptions = convertToString(Evaluated.get(vParm.get(3)));
                    String defItem  = convertToString(Evaluated.get(vParm.get(4)));
                    if (sPrompt.toUpperCase().startsWith("<HTML>")) {
                        sPrompt = charutil.removeChar(sPrompt, '\r');
                        sPrompt = charutil.removeChar(sPrompt, '\n');
                        }
                    else {
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\r\\n", "\r\n");
                        sPrompt = charutil.replaceAllSubstrings(sPrompt,
                            "\\n", "\r\n");
                        }
                    ImageIcon icon = null;
                    if (vParm.size()>5) {
                        String iconPath  = convertToString(Evaluated.get(vParm.get(5)));
                        icon = imageutil.getIcon(this.getClass(),
                            iconPath, "icon");
                        }
                    int type = -1;
                    if (sIcon.equalsIgnoreCase("error"))
                        type = JOptionPane.ERROR_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("information"))
                        type = JOptionPane.INFORMATION_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("warning"))
                        type = JOptionPane.WARNING_MESSAGE;
                    else if (sIcon.equalsIgnoreCase("question"))
                        type = JOptionPane.QUESTION_MESSAGE;
                    String[] ar = charutil.getSubStringArray(
                        sOptions,'|',true);
                    String ans = (String)JOptionPane.showInputDialog(
                        MainWin,sPrompt,
                        sTitle,type,icon,ar,defItem);
                    if (ans==null) ans = "";
                    Value = ans;
                    }
            break;
         // Spins until suspendScript succeeds for the given source, or for all sources with no
         // argument, trying only while this instance is not suspended, then yields TRUE.
         case 162: //suspendScripts
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        while (true) {
                            int status = -1;
                            if (!TExecScript.isSuspended(ScriptInstance))
                                status = TExecScript.suspendScript(SourceID, true, ScriptInstance);
                            Thread.yield();
                            if (status >= 0)
                                break;
                            }
                        }
                    else {
                        while (true) {
                            int status = -1;
                            if (!TExecScript.isSuspended(ScriptInstance))
                                status = TExecScript.suspendScript(null, true, ScriptInstance);
                            Thread.yield();
                            if (status >= 0)
                                break;
                            }
                        }
                    Value = Boolean.TRUE;
            break;
         // Same spin as suspendScripts but with the suspend flag false and instance 0, releasing
         // the scripts; yields TRUE.
         case 163: //unsuspend scripts
                    if (vParm.size()>0) {
                        String SourceID = convertToString(Evaluated.get(vParm.get(0)));
                        while (true) {
                          int status = -1;
                          if (!TExecScript.isSuspended(ScriptInstance))
                              status = TExecScript.suspendScript(SourceID, false, 0L);
                          Thread.yield();
                          if (status >= 0)
                              break;
                          }
                        }
                    else {
                        while (true) {
                            int status = -1;
                            if (!TExecScript.isSuspended(ScriptInstance))
                                status = TExecScript.suspendScript(null, false, 0L);
                            Thread.yield();
                            if (status >= 0)
                                break;
                            }
                        }
                    Value = Boolean.TRUE;
            break;
        // Reports whether TExecScript treats this evaluator's own ScriptID as terminated.
        case 164: //isTerminated()
                Value = new Boolean(TExecScript.isTerminated(ScriptID));
           break;
        // Inserts the first character of the padding text at the front until the length reaches
        // size: padLeft("7",3,"0") gives "007". Longer text is unchanged, and an empty padding
        // text leaves null.
        case 165: //padLeft(string,size,character)
            if (vParm.size()>2) {
                String sText = convertToString(Evaluated.get(vParm.get(0)));
                int size = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String paddingChar = convertToString(Evaluated.get(vParm.get(2)));
                if (paddingChar.length()>0) {
                    char padding = (char)paddingChar.charAt(0);
                    StringBuilder sbText = new StringBuilder(sText);
                    while (sbText.length() < size) sbText.insert(0, paddingChar.charAt(0));
                    Value = sbText.toString();
                    }
                }
            break;
        // Appends the padding character until the length reaches size: padRight("ab",4,"*") gives
        // "ab**".
        case 166: //padRight(string,size,character)
            if (vParm.size()>2) {
                String sText = convertToString(Evaluated.get(vParm.get(0)));
                int size = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                String paddingChar = convertToString(Evaluated.get(vParm.get(2)));
                if (paddingChar.length()>0) {
                    char padding = (char)paddingChar.charAt(0);
                    StringBuilder sbText = new StringBuilder(sText);
                    while (sbText.length() < size) sbText.append(padding);
                    Value = sbText.toString();
                    }
                }
            break;
        // The record number is an index into the filtered list and must be below getRecordCount();
        // out of range yields FALSE, and an unknown driver leaves null.
        case 167: //Delete Record
            if (vParm.size()>1) {
               String DriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               d = convertToNumber(Evaluated.get(vParm.get(1)));//index in filter list
               TAspectDriver Driver = getScriptDriver(DriverID);
               if (Driver != null) { //Driver is open
                  if (d < 0 || d >= Driver.getRecordCount())
                     Value = Boolean.FALSE;
                  else {
                     Driver.deleteRecord((int)d);
                     Value = Boolean.TRUE;
                     }
                  }
               }
            break;
        // Same as deleting a record, but the number is an absolute record checked against
        // getAbsoluteRecordCount().
        case 168: //Delete Absolute Record
            if (vParm.size()>1) {
               String DriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               d = convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(DriverID);
               if (Driver != null) { //Driver is open
                  if (d < 0 || d >= Driver.getAbsoluteRecordCount())
                     Value = Boolean.FALSE;
                  else {
                     Driver.deleteRecordAbsolute((int)d);
                     Value = Boolean.TRUE;
                     }
                  }
               }
            break;
        // Undo recording is switched off before the bulk delete. The number of records deleted is
        // returned, and any table showing the driver has its buffer cleared and is refreshed.
        case 169: //Clear Driver
            if (vParm.size()>0) {
               String DriverID = convertToString(
                  Evaluated.get(vParm.get(0))).toUpperCase();
               TAspectDriver Driver = getScriptDriver(DriverID);
               if (Driver != null) { //Driver is open
                    Driver.setUndoRecording(false);
                    int Recs = Driver.deleteActiveRecords();
                    Value = new Double(Recs);
                    TScrollTable Table =
                        getTableFromDriverID(
                           Driver.AppDriverObj.DriverID.toString());
                    if (Table!=null) {
                        Table.AspectDriver.clearBuffer();
                        Table.refreshTable();
                        }
                    }
               }
            break;
        // This form yields TRUE without any other effect; index 198 performs the actual
        // TExecScript.setInitialized call.
        case 170: //setInitialized
            Value = Boolean.TRUE;
            break;
        case 171: //ScriptInstance
            Value = new Double(ScriptInstance);
            break;
        // Applies a new timeout to the named socket and returns setTimeout's flag; an unknown
        // socket yields FALSE.
        case 172: //socketTimeout
            if (vParm.size()>1) {
               String SocketName = convertToString(Evaluated.get(vParm.get(0)));
               int Timeout = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TScriptSocket s = getScriptSocket(SocketName, false);
               if (s!=null)
                    Value = new Boolean(s.setTimeout(Timeout));
               else
                    Value = Boolean.FALSE;
               }
           break;
        // Table chosen as in refreshDriver; rebuilds its filter and subtotal trees.
        case 173: { //refreshFilters(mappedName)
            TScrollTable tbl = null;
            if (vParm.size()>0)
                tbl = getTableFromDriverID(convertToString(Evaluated.get(vParm.get(0))));
            else {
                TSelveLia p = MainWin.getActiveSelveLia();
                if (p!=null)
                    tbl = p.TablePanel.Table;
                }
            if (tbl!=null) {
                  tbl.refreshFilterTree();
                  tbl.refreshSubtotalTree();
                  Value = Boolean.TRUE;
                  }
              else
                  Value = Boolean.FALSE;
            }
            break;
        case 174: //driverGetFilter(MappedName)
                if (vParm.size()>0) {
                    String mappedName = convertToString(
                        Evaluated.get(vParm.get(0))).toUpperCase();
                    TAspectDriver newDriver = getScriptDriver(mappedName);
                    if (newDriver!=null)
                        Value = newDriver.getActiveFilter();
                    }
            break;
        // The dialog ID is upper-cased before TMainWin.executeDialog runs it, and its result is
        // returned.
        case 175: //executeDialog(DialogID)
            if (vParm.size()>0) {
                String DialogID = convertToString(
                    Evaluated.get(vParm.get(0))).toUpperCase();
                Value = TMainWin.executeDialog(DialogID);
                }
            break;
        // An omitted driver ID is passed as "". A selected row can be turned into an absolute disk
        // index with the second argument; -1.0 means no table, and a missing selection passes
        // through without conversion.
        case 176: { //getSelectedRow(MappedName)
            String AppDriverID = "";
            boolean AbsoluteValue = false;
            if (vParm.size()>0) {
               AppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                  AbsoluteValue = convertToBoolean(Evaluated.get(vParm.get(1)));
                  }
               }
            TScrollTable tbl = getTableFromDriverID(AppDriverID);
            if (tbl!=null) {
                int row = tbl.getSelectedRow();
                if (row>=0 && AbsoluteValue)
                    row = tbl.AspectDriver.getAbsoluteDiskIndex(row);
                Value = new Double(row);
                }
              else
                  Value = new Double(-1);
            }
            break;
        // Returns the selected rows as a comma-separated string, optionally converted to absolute
        // disk indexes, reusing sAppDriverID to build it. No selection gives "", and no table
        // gives "-1".
        case 177: { //driverGetSelectedRows
            String sAppDriverID="";
            boolean AbsoluteValue = false;
            if (vParm.size()>0) {
               sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               if (vParm.size()>1) {
                  AbsoluteValue = convertToBoolean(Evaluated.get(vParm.get(1)));
                  }
               }
            TScrollTable tbl = getTableFromDriverID(sAppDriverID);
            if (tbl!=null) {
                int rows[] = tbl.getSelectedRows();
                sAppDriverID = "";
                for (int x=0; x<rows.length; x++) {
                    int row = rows[x];
                    if (AbsoluteValue)
                        row = tbl.AspectDriver.getAbsoluteDiskIndex(row);
                    sAppDriverID += Integer.toString(row);
                    if (x<rows.length-1)
                        sAppDriverID += ",";
                    }
                Value = sAppDriverID;
                }
              else
                  Value = "-1";
            }
            break;
        // Returns the selected column index, or -1.0 when no table is found.
        case 178: { //getSelectedColumn(MappedName)
            String sAppDriverID = "";
            if (vParm.size()>0)
               sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
            TScrollTable tbl = getTableFromDriverID(sAppDriverID);
            if (tbl!=null)
                Value = new Double(tbl.getSelectedColumn());
            else
                Value = new Double(-1);
            }
            break;
        // Selected columns joined with commas; both an empty selection and a missing table give
        // "-1".
        case 179: { //getSelectedColumns(MappedName)
            String sAppDriverID = "";
            if (vParm.size()>0)
               sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
            TScrollTable tbl = getTableFromDriverID(sAppDriverID);
            if (tbl!=null) {
                int columns[] = tbl.getSelectedColumns();
                if (columns.length>0) {
                    sAppDriverID = "";
                    for (int x=0; x<columns.length; x++) {
                        sAppDriverID += Integer.toString(columns[x]);
                        if (x<columns.length-1)
                            sAppDriverID += ",";
                        }
                    }
                else
                    sAppDriverID = "-1";
                Value = sAppDriverID;
                }
            else
                Value = "-1";
            }
            break;
        // Selects one row in the table and redraws; the row counts in the filtered list unless the
        // third argument is false. FALSE when the table is not found.
        case 180: //setSelectedRows
            if (vParm.size()>1) {
               String sAppDriverID="";
               if (vParm.size()>0)
                  sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               TScrollTable tbl = getTableFromDriverID(sAppDriverID);
               if (tbl!=null) {
                    int row = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                    boolean useFilterRow = true;
                    if (vParm.size()>2)
                        useFilterRow = convertToBoolean(Evaluated.get(vParm.get(2)));
                    tbl.setSelectedRow(row, useFilterRow);
                    tbl.redrawTable();
                    Value = Boolean.TRUE;
                    }
                else
                    Value = Boolean.FALSE;
              }
            break;
        // Column counterpart of setSelectedRows, with the same filtered-column default and a
        // redraw afterwards.
        case 181: //setSelectedColumn
            if (vParm.size()>1) {
               String sAppDriverID="";
               if (vParm.size()>0)
                  sAppDriverID = convertToString(Evaluated.get(vParm.get(0)));
               TScrollTable tbl = getTableFromDriverID(sAppDriverID);
               if (tbl!=null) {
                    int col = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                    boolean useFilterColumn = true;
                    if (vParm.size()>2)
                        useFilterColumn = convertToBoolean(Evaluated.get(vParm.get(2)));
                    tbl.setSelectedColumn(col, useFilterColumn);
                    tbl.redrawTable();
                    Value = Boolean.TRUE;
                    }
                else
                    Value = Boolean.FALSE;
              }
            break;
        // Reads the driver's virtual index field at the absolute record and returns it as a
        // double. A driver without that field is logged and leaves null.
        case 182: //driverGetVirtualIndex(driverID,recordNo)
            if (vParm.size()>1) {
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) { //Driver is open
                    TDriverStructRecord virtualField =
                            Driver.getVirtualIndexField();
                    if (virtualField==null)
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                            Thread.currentThread(), null, 4,
                            "A virtual index field is not defined for this driver.");
                    else {
                        Object vIndex = Driver.getFieldAbsolute(virtualField, recordNo);
                        Value = new Double(((Integer)vIndex).intValue());
                        }
                    }
                }
            break;
        // Writes the given virtual index into the field at the absolute record. FALSE until the
        // driver and field are both found.
        case 183: //driverSetVirtualIndex(driverID,recordNo, value)
            if (vParm.size()>2) {
               Value = Boolean.FALSE;
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               int vIndex = (int)convertToNumber(Evaluated.get(vParm.get(2)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) { //Driver is open
                    TDriverStructRecord virtualField =
                            Driver.getVirtualIndexField();
                    if (virtualField != null) {
                        Driver.putFieldAbsolute(virtualField, recordNo,
                            new Integer((int)vIndex));
                        Value = Boolean.TRUE;
                    }
                }
            }
            break;
        case 184: //driverCreateVirtualIndex(driverID,recordNo)
            if (vParm.size()>1) {
               Value = Boolean.FALSE;
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) { //Driver is open
                    Driver.createUnusedVirtualIndex(recordNo);
                    Value = Boolean.TRUE;
                    }
                }
            break;
        // Returns the filtered position for the record number, or -1.0 when the driver is unknown.
        case 185: //driverGetFilteredIndex(driverID,recordNo)
            if (vParm.size()>1) {
               Value = new Double(-1);
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) //Driver is open
                    Value = new Double(Driver.getFilteredIndex(recordNo));
                }
            break;
        // An empty driver ID means the current driver, falling back to F's driver; the result is
        // its absolute disk index, or -1.0 when no driver is found.
        case 186: //driverGetDiskRecord(driverID,recordNo)
            if (vParm.size()>1) {
               Value = new Double(-1);
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               int recordNo = (int)convertToNumber(Evaluated.get(vParm.get(1)));
               TAspectDriver Driver;
               if (driverID.length()==0) {
                   Driver = AspectDriver;
                   if (Driver==null && F!=null)
                        Driver = F.getAspectDriver();
                   }
               else
                   Driver = getScriptDriver(driverID);
               if (Driver!=null)
                   Value = new Double(Driver.getAbsoluteDiskIndex(recordNo));
               }
            break;
        case 187: //driverGetNextVirtualIndex(driverID)
            if (vParm.size()>0) {
               Value = new Double(-1);
               String driverID =
                   convertToString(Evaluated.get(vParm.get(0))).toUpperCase();
               TAspectDriver Driver = getScriptDriver(driverID);
               if (Driver != null) //Driver is open
                   Value = new Double(Driver.getNextVirtualIndex());
                }
            break;
        // Sends the text to the application console with a newline and to standard output; TRUE is
        // returned even without an argument.
        case 188: //writeConsole(text)
            if (vParm.size()>0) {
                String SrcValue5 = convertToString(Evaluated.get(vParm.get(0)));
                MainWin.appendToConsole(SrcValue5 + "\n");
                System.out.println(SrcValue5);
                }
            Value = Boolean.TRUE;
            break;
         // Control ID 17 is handled apart: a TDriverStruct is built for the driver ID in the
         // second argument and its record size returned. Every other ID goes to
         // TAbstractDriver.getFieldSize.
         case 189: //fieldSize
            if (vParm.size()>0) {
                int controlID = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                if (controlID==17) {
                    if (vParm.size()>1) {
                        String driverID =
                            convertToString(Evaluated.get(vParm.get(1)));
                        TDriverStruct struct =
                            new TDriverStruct(Application, driverID);
                        Value = new Double(struct.getRecordSize());
                        }
                     }
                  else
                     Value = new Double(TAbstractDriver.getFieldSize(controlID));
                }
           break;
       // Returns the UTF-16 code of the first character, e.g. "A" gives 65.0; empty text gives
       // -1.0.
       case 190: //ascii
           if (vParm.size()>0) {
                String strValue = convertToString(Evaluated.get(vParm.get(0)));
               if (strValue.length()>0) {
                   Value = new Double ((double)((int)strValue.charAt(0)));
                   }
                else
                   Value = new Double (-1);
                }
           break;
       // Arguments: path, direction, subfolder flag, optional separator. dosutil.listFiles output
       // has '|' replaced by the first character of the fourth argument.
       case 192: //listfiles
             if (vParm.size()>1) {
                 strField = convertToString(Evaluated.get(vParm.get(0)));
                 int direction = (int)convertToNumber(Evaluated.get(vParm.get(1)));
                 boolean subFolders = convertToBoolean(Evaluated.get(vParm.get(2)));
              String sList = dosutil.listFiles(strField, direction, subFolders, false);
              if (vParm.size()>3) {
                  sList = charutil.replaceChar(sList, '|',
                     convertToString(Evaluated.get(vParm.get(3))).charAt(0));
                  }
               Value = sList;
                }
             break;
       // FALSE unless File.isDirectory confirms the path; any exception keeps FALSE.
       case 193: //isDirectory
            if (vParm.size()>0) {
                String SourceFile = convertToString(Evaluated.get(vParm.get(0)));
                Value = Boolean.FALSE;
                try {
                   File dir = new File(SourceFile);
                   if (dir.isDirectory())
                        Value = Boolean.TRUE;
                   }
                catch (Exception e) {/*ignore - value is false*/}
                }
            break;
       case 194: //fileExists
            if (vParm.size()>0) {
                String SourceFile = convertToString(Evaluated.get(vParm.get(0)));
                boolean Exists = dosutil.fileExists(SourceFile);
                Value = new Boolean(Exists);
                }
            break;
       // Arguments: source, destination, mode (0 by default), active-only flag, field-value
       // template, file-name template, MIME type. Omitted templates and MIME type pass as null.
       case 195: //copyFile
                 if (vParm.size()>1) {
                     String SrcFile = convertToString(Evaluated.get(vParm.get(0))); //SrcFilePath
                     String DestFile = convertToString(Evaluated.get(vParm.get(1))); //DestFilePath
                     d = 0.0d;
                     if (vParm.size()>2)
                         d = (int)convertToNumber(Evaluated.get(vParm.get(2)));
                     boolean ActiveOnly = false;
                     if (vParm.size()>3)
                         ActiveOnly = convertToBoolean(Evaluated.get(vParm.get(3)));
                     String FieldValueTemplate = null;
                     if (vParm.size()>4)
                         FieldValueTemplate = convertToString(Evaluated.get(vParm.get(4)));
                     String FilenameTemplate = null;
                     if (vParm.size()>5)
                         FilenameTemplate = convertToString(Evaluated.get(vParm.get(5)));
                     String MimeType = null;
                     if (vParm.size()>6)
                         MimeType = convertToString(Evaluated.get(vParm.get(6)));
                     Value = dosutil.copyFile(SrcFile,DestFile,(int)d,ActiveOnly,
                                FieldValueTemplate,FilenameTemplate,MimeType);
                     }
                 break;
       // A path list containing commas is split on commas first; otherwise on '|'; a single path
       // becomes a one-element array.
       case 196: //addFileToArchive
                  if (vParm.size()>2) {
                      String sArchive = convertToString(Evaluated.get(vParm.get(0)));
                      String sFilePaths = convertToString(Evaluated.get(vParm.get(1)));
                      boolean blnRecurse = convertToBoolean(Evaluated.get(vParm.get(2)));
                      String baseFilePath = "";
                      if (vParm.size()>3)
                         baseFilePath = convertToString(Evaluated.get(vParm.get(3)));
                      String[] ars;
                      if (sFilePaths.indexOf(",")>=0)
                          ars = charutil.getSubStringArray(sFilePaths,',',true);
                      else if (sFilePaths.indexOf("|")>=0)
                          ars = charutil.getSubStringArray(sFilePaths,'|',true);
                      else {
                          ars = new String[1];
                          ars[0] = sFilePaths;
                          }
                      Value = ziputil.addFileToZip(sArchive, ars,blnRecurse,
                         baseFilePath);
                      }
                  break;
        // Arguments: archive, folder, include-subfolders, overwrite-all, optional base path and
        // inclusion spec, both empty by default.
        case 197: //addFolderToArchive
                 if (vParm.size()>3) {
                     String sArchive = convertToString(Evaluated.get(vParm.get(0)));
                     String sFilePath = convertToString(Evaluated.get(vParm.get(1)));
                     boolean includeSubfolders = convertToBoolean(Evaluated.get(vParm.get(2)));
                     boolean overWriteAll = convertToBoolean(Evaluated.get(vParm.get(3)));
                     String baseFilePath = "";
                     if (vParm.size()>4)
                         baseFilePath = convertToString(Evaluated.get(vParm.get(4)));
                     String inclusionSpec = "";
                     if (vParm.size()>5)
                         inclusionSpec = convertToString(Evaluated.get(vParm.get(5)));
                      Value = ziputil.addFilesToArchive(
                         sArchive, sFilePath, includeSubfolders,
                         overWriteAll, baseFilePath, inclusionSpec);
                      }
                 break;
        // Marks this script instance initialized in TExecScript and returns the flag that call
        // reports.
        case 198: //setInitialized
             boolean wasInitialized = TExecScript
                .setInitialized(ScriptInstance);
             Value = new Boolean(wasInitialized);
             break;
        // Sleeps through TExecScript.scriptSleep for this instance, with milliseconds truncated to
        // int, rather than Thread.sleep.
        case 199: //sleep(millis)
             if (vParm.size()>0) {
                int millis = (int)convertToNumber(Evaluated.get(vParm.get(0)));
                TExecScript.scriptSleep(ScriptInstance, millis);
                Value = Boolean.TRUE;
             }
            break;
        // '|' in the pattern becomes ',', so a grouping comma can be written without clashing with
        // the argument separator. In a comma-grouping locale formatNumber(1234.5,"#|##0.00") gives
        // "1,234.50". The pattern is applied only when the default NumberFormat is a
        // DecimalFormat.
        case 200: //formatNumber(number, pattern)
            if (vParm.size()>1) {
                double number = convertToNumber(Evaluated.get(vParm.get(0)));
                String format = charutil.replaceChar(
                    convertToString(Evaluated.get(vParm.get(1))), '|', ',');
                NumberFormat nf = NumberFormat.getInstance();
                if (nf instanceof DecimalFormat)
                   ((DecimalFormat)nf).applyPattern(format);
                Value = nf.format(number);
                }
            else
                System.out.println("****************** Missing param in formatNumber");
            break;
        // Indexes with no case, such as 191, fall through and return null.
        default:
            break;
        }  //end switch

    return Value;
    }

}
