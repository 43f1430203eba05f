/*
 * Evaluates one block of numbered built-in script functions for a formula interpreter.
 * applyFunctionSub7 receives a function ID and a token list whose entries are keys into vartable.
 * It looks up each argument and converts it to a number, string, date or boolean. A switch then
 * sends the call to labor, driver-metadata, data-series, business-cycle, customer,
 * asset-valuation, SEC, HTML-meter or HTTPS request helpers. Arguments are positional: each case
 * checks the token count before reading them and fills later optional arguments with defaults. The
 * AspectDriver and F fields supply the current driver for meter ranges, MainWin receives error log
 * entries, and an unmatched ID or too-short argument list yields null.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import investing.BusinessCycles.BusinessCycles;
import investing.DataSeries.DataSeriesInfo;
import investing.DataSeries.DataSeriesUtility;
import investing.DataSeries.DataSeriesUtilityOriginal;
import investing.DataSeries.Fred;
import investing.DataSeries.TSeriesCorrelation;
import investing.DataSeries.TSeriesValuesColl;
import investing.DataSeries.TSeriesValuesObj;
import investing.SEC.secutil;
import investing.asset_pricing.TAsset;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.misc.BASE64Encoder;
import utility.backoffice.TLaborDetail;
import utility.customers.TCustomer;
import utility.html.THtmlMeter;
import utility.html.THtmlMultiMeter;
import utility.html.THtmlParser;
import utility.notifications.TNotificationServer;

/**
 * Holds only the seventh dispatch block of function IDs, 876 to 948, sharing the class's
 * conversion helpers, getScriptDriver and eval.
 */
public class TFormulaEvaluator
{

/**
 * Fallback source of the current aspect driver, consulted by the meter cases only when
 * AspectDriver is null.
 */
private TDriverInterface F;
/**
 * Driver whose fields define meter ranges in cases 920 and 928; checked before F.
 */
private TAspectDriver AspectDriver;
/**
 * Main window taken from Aspect.MainWin when the evaluator is created; here it only receives
 * appendToLog error entries.
 */
private TMainWin MainWin = Aspect.MainWin;

/**
 * Runs the function numbered funcID. Each entry of tok is a key whose value is fetched from
 * vartable and converted by the class's convertTo helpers. The parameters lastpos, firstpos, e and
 * DestinationField are not read in this block. Most cases store into result and fall through to
 * the common return. Cases 891, 901 and the malformed-host path of 947/948 return directly
 * instead.
 */
public Object applyFunctionSub7(Hashtable vartable, int funcID, ArrayList tok, int lastpos, int firstpos,
                                           StringBuilder e, TDriverStructRecord DestinationField)
  {
    Object result = null;

    // r and i are loop counters shared by several cases; r is also reused to hold the HTTP
    // response code in 947/948.
    int r;
    boolean retb;
    int i;
    // Argument count: every case compares it with the highest index it reads, so n > 2 means at
    // least three arguments.
    int n = tok.size();

    switch(funcID)
      {
        case 876: 
          // Needs eight arguments: two integers, four dates and two numbers, passed in order to
          // TLaborDetail.getHours, with the hours boxed as a Double.
          if (n > 7)
            {
            int intArg1 = (int)convertToNumber(vartable.get(tok.get(0)));
            int intArg2 = (int)convertToNumber(vartable.get(tok.get(1)));
            Date date1 = convertToDate(vartable.get(tok.get(2)));
            Date date2 = convertToDate(vartable.get(tok.get(3)));
            Date date3 = convertToDate(vartable.get(tok.get(4)));
            Date date4 = convertToDate(vartable.get(tok.get(5)));
            double numArg1 = convertToNumber(vartable.get(tok.get(6)));
            double numArg2 = convertToNumber(vartable.get(tok.get(7)));
            result = new Double(TLaborDetail.getHours(intArg1, intArg2, date1, date2, date3, date4, numArg1, numArg2));
            }
          break;
        case 877: 
          // Rewrites field descriptions of a named driver. params is a '&'-separated list of
          // key=value pairs, and every field whose description contains a key gets that key
          // replaced by its value. Once two arguments are given the result is false whether or not
          // the driver was found.
          if (n > 1)
            {
            String driverID = convertToString(vartable.get(tok.get(0))).toUpperCase();
            String params = convertToString(vartable.get(tok.get(1)));
            TAspectDriver D = getScriptDriver(driverID);
            if (D != null)
              {
              TDriverStruct DS = D.getDriverStruct();
              String pairs[] = charutil.getSubStringArray(params, '&', false);
              if (pairs != null)
                {
                for (r = 0; r < pairs.length; r++)
                  {
                  String keyval[] = charutil.getSubStringArray(pairs[r], '=', false);
                  // Only entries that split into exactly two parts are used, and the key must be
                  // longer than one character because its first character is dropped below.
                  if (keyval != null && keyval.length == 2 && keyval[0].length() > 1)
                    {
                    // the first character of the key is skipped
                    String key = keyval[0].substring(1);
                    for (i = 0; i < DS.FieldColl.size(); i++)
                      {
                      TDriverStructRecord SR = (TDriverStructRecord)DS.FieldColl.get(i);
                      // <br> markers become spaces before matching, and it is this flattened text
                      // that is written back when a key matches; unmatched fields keep their
                      // original description.
                      String desc = charutil.replaceAllSubstrings(SR.Description, "<br>", " ");
                      // The containment test ignores case, while the replacement call receives the
                      // key in the case it was written.
                      if (desc.toUpperCase().indexOf(key.toUpperCase()) >= 0)
                        SR.Description = charutil.replaceAllSubstrings(desc, key, keyval[1]);
                      }
                    }
                  }
                }
              }
            else
              {
              System.out.println("driverOverrideFieldDescriptions: cannot locate driver: " + driverID + " Params=" + params);
              }
            result = Boolean.FALSE;
            }
          break;
        case 878: 
          // Takes a date and a day given as text and returns what dateutil.getLastOccurrenceOfDay
          // computes from them.
          if (n > 1)
            result = dateutil.getLastOccurrenceOfDay(convertToDate(vartable.get(tok.get(0))), convertToString(vartable.get(tok.get(1))));
          break;
        case 879: 
          // Rotates the point (x, y) by rotation around the centre (cx, cy), which defaults to the
          // origin. The sixth argument chooses which rotated coordinate to return.
          if (n > 2)
            {
            double x = convertToNumber(vartable.get(tok.get(0)));
            double y = convertToNumber(vartable.get(tok.get(1)));
            double rotation = convertToNumber(vartable.get(tok.get(2)));
            double cx = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 0.0D;
            double cy = n > 4 ? convertToNumber(vartable.get(tok.get(4))) : 0.0D;
            String var = n > 5 ? convertToString(vartable.get(tok.get(5))) : "y";
            double ret[] = statistics.rotate(x, y, rotation, cx, cy);
            // Only the first character is tested, ignoring case, so "x" or "Xpos" select ret[0];
            // the default "y" and any other text select ret[1].
            if (var.toUpperCase().charAt(0) == 'X')
              result = new Double(ret[0]);
            else
              result = new Double(ret[1]);
            }
          break;
        case 880: 
          // Returns the angle from statistics.calcDegreesToRotate for the point (x1, y1) relative
          // to the centre (cx, cy); cy defaults to 0 when only three arguments are present.
          if (n > 2)
            {
            double x1 = convertToNumber(vartable.get(tok.get(0)));
            double y1 = convertToNumber(vartable.get(tok.get(1)));
            double cx = n > 2 ? convertToNumber(vartable.get(tok.get(2))) : 0.0D;
            double cy = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 0.0D;
            result = new Double(statistics.calcDegreesToRotate(x1, y1, cx, cy));
            }
          break;
        case 881: 
          // Adds a field to the named driver with an optional initial value. The result is "ok"
          // even when the driver cannot be found.
          if (n > 1)
            {
            String driverID4 = convertToString(vartable.get(tok.get(0)));
            String fieldName4 = convertToString(vartable.get(tok.get(1)));
            String fieldValue = n > 2 ? convertToString(vartable.get(tok.get(2))) : "";
            // A value that arrives with a leading double quote is unquoted before it is stored, so
            // literal strings and plain values end up alike.
            if (fieldValue.startsWith("\""))
              fieldValue = charutil.removeQuotes(fieldValue);
            TAspectDriver D3 = getScriptDriver(driverID4);
            if (D3 != null)
              {
              D3.addField(fieldName4, fieldValue);
              }
            result = "ok";
            }
          break;
        case 882: 
          // Hands an attribute string for one field to setFieldAttributes on the named driver;
          // "ok" is returned whether or not the driver exists.
          if (n > 2)
            {
            String driverID7 = convertToString(vartable.get(tok.get(0)));
            String fieldName7 = convertToString(vartable.get(tok.get(1)));
            String valstr = convertToString(vartable.get(tok.get(2)));
            TAspectDriver D6 = getScriptDriver(driverID7);
            if (D6 != null)
              {
              D6.setFieldAttributes(fieldName7, valstr);
              }
            result = "ok";
            }
          break;
        case 883: 
          // Resolves the first argument to a driver and lets
          // DataSeriesUtilityOriginal.getValueRatios work on it with the series and compare IDs;
          // the result is "ok" regardless of the lookup.
          if (n > 2)
            {
            String InitialCompareID = convertToString(vartable.get(tok.get(0)));
            String SeriesID = convertToString(vartable.get(tok.get(1)));
            String CompareID = convertToString(vartable.get(tok.get(2)));
            System.out.println("addValueComparison CompareID=" + CompareID + " SeriesID=" + SeriesID);
            TAspectDriver D = getScriptDriver(InitialCompareID);
            if (D != null)
              {
              DataSeriesUtilityOriginal.getValueRatios(D, SeriesID, CompareID);							
              }
            result = "ok";
            }
          break;
        case 884: 
          // n >= 0 always holds, so this case runs with any argument count; the parent category
          // defaults to "0" and the flag to false.
          if (n >= 0)
            {
            Hashtable TH = Fred.getFredCategories( n > 0 ? convertToString(vartable.get(tok.get(0))) : "0", n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false);
            Enumeration E = TH.keys();
            // Categories are joined as ID=name pairs separated by '|', e.g. IDs 1 and 2 named
            // Prices and Rates give "1=Prices|2=Rates". The order follows Hashtable enumeration,
            // which is not sorted.
            StringBuilder SB = new StringBuilder();
            while (E.hasMoreElements())
              {
              String CategoryID = (String)E.nextElement();
              String Category = (String)TH.get(CategoryID);
              if (SB.length() > 0)
                SB.append("|");
              SB.append(CategoryID + "=" + Category);
              }
            result = SB.toString();
            }
          break;
        case 885: 
          if (n > 0)
            {
            // Unlike 884, only the series values are joined with '|'; the keys used to fetch them
            // are not included in the text.
            Hashtable TH = Fred.getFredSeriesInCategory(n > 0 ? convertToString(vartable.get(tok.get(0))) : "0");
            Enumeration E = TH.keys();
            StringBuilder SB = new StringBuilder();
            while (E.hasMoreElements())
              {
              String SeriesID = (String)E.nextElement();
              String Series = (String)TH.get(SeriesID);
              if (SB.length() > 0)
                SB.append("|");
              SB.append(Series);
              }
            result = SB.toString();
            }
          break;
        case 886: 
          if (n > 0)
            {
            // Returns the last date of the named series as text from dateutil.date; series with
            // future dates are excluded unless the second argument is true.
            String lastdate = convertToString(vartable.get(tok.get(0)));
            boolean includeFutureSeries = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            Date d = DataSeriesUtility.getLastDateInSeries(lastdate, includeFutureSeries);
            result = dateutil.date(d);
            }
          break;
        case 887: 
          if (n > 0)
            {
            String seriesid = convertToString(vartable.get(tok.get(0)));
            boolean includeFutureSeries = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            result = DataSeriesInfo.getDataSeriesName(seriesid, includeFutureSeries);
            }
          break;
        case 888: 
          if (n > 0)
            {
            // Argument order is series ID, overwrite flag, skip days, future-only flag, with
            // defaults false, 1 and true; the outcome is returned as a Boolean.
            String seriesid = convertToString(vartable.get(tok.get(0)));
            boolean allowOverWritingExisting = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            boolean futureDatesOnly = n > 3 ? convertToBoolean(vartable.get(tok.get(3))) : true;
            int skipDays = n > 2 ? (int)convertToNumber(vartable.get(tok.get(2))) : 1;
            retb = DataSeriesUtilityOriginal.createSeriesWithAllDates(seriesid, allowOverWritingExisting, skipDays, futureDatesOnly);
            result = new Boolean(retb);
            }
          break;
        case 889: 
          if (n > 0)
            {
            // Returns the first date of the series as text; the second argument limits the search
            // to future dates and defaults to false.
            String seriesid = convertToString(vartable.get(tok.get(0)));
            boolean futureDatesOnly = n > 1 ? convertToBoolean(vartable.get(tok.get(1))) : false;
            Date d = DataSeriesUtility.getFirstDateInSeries(seriesid, futureDatesOnly);
            result = dateutil.date(d);
            }
          break;
        case 890: 
          if (n > 1)
            {
            // Percentage change of the first value relative to the second, (dval / divisor - 1) *
            // 100. For example, 110 over 100 gives 10.0 and 90 over 100 gives -10.0; a zero
            // divisor yields 0 rather than infinity.
            double dval = convertToNumber(vartable.get(tok.get(0)));
            double divisor = convertToNumber(vartable.get(tok.get(1)));
            double div = divisor == 0.0D ? new Double(0.0D) : new Double((dval / divisor - 1.0D) * 100.0D);
            result = new Double(div);
            }
          break;
        case 891: 
          if (n > 1)
            {
            String SourceDriverName = convertToString(vartable.get(tok.get(0)));
            String TargetDriverName = convertToString(vartable.get(tok.get(1)));
            // Both drivers must resolve. Then the target copies the source's structure and "ok" is
            // returned at once; otherwise the result stays null.
            TAspectDriver SourceDriver = getScriptDriver(SourceDriverName);
            TAspectDriver TargetDriver = getScriptDriver(TargetDriverName);
            if (SourceDriver != null && TargetDriver != null)
              {
              TargetDriver.copyDriverStruct(SourceDriver);
              return "ok";
              }
            }
          break;
        case 892: 
          if (n > 2)
            {
            String str0 = convertToString(vartable.get(tok.get(0)));
            String str1 = convertToString(vartable.get(tok.get(1)));
            String str2 = convertToString(vartable.get(tok.get(2)));
            // Single characters on both sides use character replacement; any other lengths use
            // substring replacement. With fewer than three arguments the result is an empty string
            // rather than null.
            if (str1.length() == 1 && str2.length() == 1)
              result = charutil.replaceChar(str0, str1.charAt(0), str2.charAt(0));
            else
              result = charutil.replaceAllSubstrings(str0, str1, str2);
            }
          else
            {
            result = "";
            }
          break;
        case 893: 
          if (n > 0)
            {
            String SeriesID = convertToString(vartable.get(tok.get(0)));
            // Returns the file name under which DataSeriesInfo stores the series.
            result = DataSeriesInfo.getSeriesFilename(SeriesID);
            }
          break;
        case 894: 
          if (n > 0)
            {
            String SeriesID = convertToString(vartable.get(tok.get(0)));
            // The series file's modification time, in epoch milliseconds, is wrapped in a Date.
            long fdate = DataSeriesInfo.getFileModified(SeriesID);
            result = new Date(fdate);
            }
          break;
        case 895: 
          if (n > 0)
            {
            String SeriesID = convertToString(vartable.get(tok.get(0)));
            // Returns the compound annual growth figures for every year of the series, as built by
            // DataSeriesUtilityOriginal.getCAGRforAllYears.
            result = DataSeriesUtilityOriginal.getCAGRforAllYears(SeriesID);
            }
          break;
        case 896: 
          if (n > 1)
            {
            // Reads one day's value by passing the same date as both start and end. Exactly one
            // returned record gives its value, while zero or several give 0.0. The field defaults
            // to adjusted_close.
            String SeriesID = charutil.removeQuotes(convertToString(vartable.get(tok.get(0))));
            Date SeriesDate = convertToDate(vartable.get(tok.get(1)));
            String FieldID = n > 2 ? convertToString(vartable.get(tok.get(2))) : "adjusted_close";
            // Only a field that begins with a double quote is unquoted; the series ID above is
            // always passed through removeQuotes.
            if (FieldID.charAt(0) == '"')
              FieldID = charutil.removeQuotes(FieldID);
            ArrayList SeriesValuesColl = DataSeriesUtility.getSeriesValues(SeriesID, SeriesDate, SeriesDate, "day", FieldID);
            if (SeriesValuesColl.size() == 1)
              {
              TSeriesValuesObj DataObj = (TSeriesValuesObj)SeriesValuesColl.get(0);
              result = new Double(DataObj.DoubleValue());
              }
            else
              {
              result = new Double(0.0D);
              }
            }
          break;
        case 897: 
          if (n > 0)
            {
            // The cycle number is truncated to an int; 897, 898 and 899 return the start, end and
            // peak dates that BusinessCycles holds for that cycle.
            int cycle = (int)convertToNumber(vartable.get(tok.get(0)));
            result = BusinessCycles.getBusinessCycleStartDate(cycle);
            }
          break;
        case 898: 
          if (n > 0)
            {
            int cycle = (int)convertToNumber(vartable.get(tok.get(0)));
            result = BusinessCycles.getBusinessCycleEndDate(cycle);
            }
          break;
        case 899: 
          if (n > 0)
            {
            int cycle = (int)convertToNumber(vartable.get(tok.get(0)));
            result = BusinessCycles.getBusinessCyclePeakDate(cycle);
            }
          break;
        case 900: 
          if (n > 2)
            {
            // Compound growth per period: (amount2 / amount1) raised to 1 / periods, minus 1. For
            // example, 100 growing to 121 over 2 periods gives 1.1 - 1 = 0.1. The period count is
            // truncated to an integer before use.
            double amount1 = convertToNumber(vartable.get(tok.get(0)));
            double amount2 = convertToNumber(vartable.get(tok.get(1)));
            double numberOfPeriods = (int)convertToNumber(vartable.get(tok.get(2)));
            double rate = Math.pow(amount2 / amount1, (1.0D / numberOfPeriods)) - 1.0D;
            // The sign is set from the direction of change rather than taken from the formula, so
            // a decline always reports a negative rate.
            if (amount2 > amount1)
              rate = Math.abs(rate);
            else
              rate = -Math.abs(rate);
            result = new Double(rate);
            }
          break;
        case 901: 
          if (n > 2)
            {
            // Periods needed to grow from amount1 to amount2 at rate r2, ln(amount2 / amount1) /
            // ln(1 + r2). For example, 100 to 121 at 0.1 gives ln 1.21 / ln 1.1 = 2.0.
            double amount1 = convertToNumber(vartable.get(tok.get(0)));
            double amount2 = convertToNumber(vartable.get(tok.get(1)));
            double r2 = convertToNumber(vartable.get(tok.get(2)));
            double periods = 1.0D / Math.log(1.0D + r2) * Math.log(amount2 / amount1);
            return new Double(periods);
            }
          break;
        case 902: 
          if (n > 0)
            {
            // Cases 902 to 915 each take a customer key and return one TCustomer lookup or action;
            // primitive results are boxed as Double or Boolean.
            String customerPK4 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getOrganization(customerPK4);
            }
          break;
        case 903: 
          if (n > 0)
            {
            String customerPK5 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getCompanyID(customerPK5);
            }
          break;
        case 904: 
          if (n > 0)
            {
            String customerPK6 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getAccessExceptionDate(customerPK6);
            }
          break;
        case 905: 
          if (n > 0)
            {
            String customerPK7 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getDateOfLastPayment(customerPK7);
            }
          break;
        case 906: 
          if (n > 0)
            {
            String customerPK8 = convertToString(vartable.get(tok.get(0)));
            result = new Double(TCustomer.getDiskIndex(customerPK8));
            }
          break;
        case 907: 
          // Reports the static TNotificationServer.AllowAllAccess flag and needs no arguments.
          result = new Boolean(TNotificationServer.AllowAllAccess);
          break;
        case 908: 
          if (n > 0)
            {
            // Writes the static flag, so the change is visible to every user of
            // TNotificationServer, then echoes the new value back.
            TNotificationServer.AllowAllAccess = convertToBoolean(vartable.get(tok.get(0)));
            result = new Boolean(TNotificationServer.AllowAllAccess);
            }
          break;
        case 909: 
          if (n > 0)
            {
            String customerPK = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getDateOfInstallation(customerPK);
            }
          break;
        case 910: 
          if (n > 0)
            {
            String customerPK4 = convertToString(vartable.get(tok.get(0)));
            result = new Boolean(TCustomer.getAllowAccess(customerPK4));
            }
          break;
        case 911: 
          if (n > 0)
            {
            String customerPK5 = convertToString(vartable.get(tok.get(0)));
            result = new Boolean(TCustomer.getIsSupport(customerPK5));
            }
          break;
        case 912: 
          if (n > 0)
            {
            String customerPK6 = convertToString(vartable.get(tok.get(0)));
            result = new Double(TCustomer.getAmountOfLastPayment(customerPK6));
            }
          break;
        case 913: 
          if (n > 0)
            {
            String customerPK7 = convertToString(vartable.get(tok.get(0)));
            result = TCustomer.getSocketConnectTime(customerPK7);
            }
          break;
        case 914: 
          if (n > 0)
            {
            String customerPK8 = convertToString(vartable.get(tok.get(0)));
            result = new Boolean(TCustomer.getIsSocketConnected(customerPK8));
            }
          break;
        case 915: 
          if (n > 0)
            {
            String customerPK = convertToString(vartable.get(tok.get(0)));
            // Asks TCustomer to update the customer's record and returns whether that succeeded.
            result = new Boolean(TCustomer.updateRecord(customerPK));
            }
          break;
        case 916: 
          if (n > 2)
            {
            // Cases 916 to 919 share one shape: series, from date, to date and an optional field
            // that is unquoted and defaults to adjusted_close. They pass stat codes 1, 2, 3 and 0
            // to getSeriesStat for the values stored as maxval, minval, stddev and mean.
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            double maxval = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 1);
            result = new Double(maxval);
            }
          break;
        case 917: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            double minval = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 2);
            result = new Double(minval);
            }
          break;
        case 918: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            double stddev = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 3);
            result = new Double(stddev);
            }
          break;
        case 919: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close");
            // Console trace of the field actually used, after unquoting.
            System.out.println("getSeriesMean FieldID=" + FieldID);
            double mean = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 0);
            result = new Double(mean);
            }
          break;
        case 920: 
          if (n > 0)
            {
            // Builds an HTML meter for val. Numeric smin and smax set the range directly.
            // Otherwise smin names a driver field whose statistics give a range, or, if no such
            // field exists, both strings are evaluated as expressions. With no driver, the range
            // stays at -1 to 1 and an error is logged.
            double val = convertToNumber(vartable.get(tok.get(0)));
            String smin = charutil.removeQuotes(convertToString(vartable.get(tok.get(1))));
            String smax = charutil.removeQuotes(convertToString(vartable.get(tok.get(2))));
            double width = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 250.0D;
            double height = n > 4 ? convertToNumber(vartable.get(tok.get(4))) : 20.0D;
            String title7 = n > 5 ? convertToString(vartable.get(tok.get(5))) : "";
            String units = n > 6 ? convertToString(vartable.get(tok.get(6))) : "meter";
            boolean center = n > 7 ? convertToBoolean(vartable.get(tok.get(7))) : false;
            double dmin = -1.0D;
            double dmax = 1.0D;
            // Only smin is tested for being numeric; smax is then parsed by dval as well.
            if (smin.length() > 0 && charutil.isNumber(smin))
              {
              dmin = charutil.dval(smin);
              dmax = charutil.dval(smax);
              }
            else
              {
              TAspectDriver D = AspectDriver;
              if (D == null && F != null)
                D = F.getAspectDriver();
              if (D != null)
                {
                TDriverStructRecord SR9 = D.getDriverStruct().getField(smin);
                if (SR9 != null)
                  {
                  // calcRangeTotals returns an array from which indices 2 to 5 are read into avg2,
                  // std2, min2 and max2.
                  double range[] = D.calcRangeTotals(smin, false, "true", -1, -1);
                  double min2 = range[4];
                  double max2 = range[5];
                  double avg2 = range[2];
                  double std2 = range[3];
                  // A negative minimum or positive maximum is replaced by the mean minus or plus
                  // three standard deviations, clipping outliers. For example, avg 1, std 2, min
                  // -20 and max 30 become -5 and 7.
                  if (min2 < 0.0D)
                    min2 = avg2 - 3.0D * std2;
                  if (max2 > 0.0D)
                    max2 = avg2 + 3.0D * std2;
                  // The range is made symmetric about zero using the larger magnitude. Continuing
                  // the example, mx = max(5, 7) = 7, so the meter spans -7 to 7.
                  double mx = Math.max(Math.abs(min2), max2);
                  dmin = -mx;
                  dmax = mx;
                  }
                else
                  {
                  // eval lets expressions or variable names define the meter bounds when smin is
                  // not a field of the driver.
                  dmin = convertToNumber(eval(smin));
                  dmax = convertToNumber(eval(smax));

                  System.out.println("THtmlMeter eval smin=" + dmin + " smax=" + dmax);
                  }
                }
              else
                {
                MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4, "Error: htmlMeter: no driver defined");
                }
              }
            THtmlMeter G = new THtmlMeter(val, dmin, dmax, width, height, title7, units, false, center);
            result = G.toString();
            }
          break;
        case 921: 
          if (n > 2)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String FieldID = n > 3 ? convertToString(vartable.get(tok.get(3))) : "adjusted_close";
            // Stat code 4 is passed for the value stored as sum. Unlike 916 to 919, the field
            // argument is passed without unquoting.
            double sum = DataSeriesUtility.getSeriesStat(seriesID, FromDate, ToDate, FieldID, 4);
            result = new Double(sum);
            }
          break;
        case 922: 
          if (n > 0)
            {
            String seriesID = convertToString(vartable.get(tok.get(0)));
            // Returns whatever DataSeriesInfo.updateDependentDriver reports for the series.
            result = DataSeriesInfo.updateDependentDriver(seriesID);
            }
          break;
        case 923: 
          if (n > 3)
            {
            // Builds a TAsset over the date range with a known end value and an optional
            // distribution string, then discounts it to a present value at discountRate.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            double discountRate = convertToNumber(vartable.get(tok.get(2)));
            double futureValue = convertToNumber(vartable.get(tok.get(3)));
            TAsset A = new TAsset(startDate, endDate);
            A.setEndValue(futureValue);
            if (n > 4)
              {
              String Distributions = convertToString(vartable.get(tok.get(4)));
              A.setDistributions(Distributions);
              }
            double pv = A.presentValue(discountRate);
            result = new Double(pv);
            }
          break;
        case 924: 
          if (n > 3)
            {
            // Mirror of 923: the asset starts from presentValue and is grown to a future value at
            // growthRate, with the same optional distributions.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            double growthRate = convertToNumber(vartable.get(tok.get(2)));
            double presentValue = convertToNumber(vartable.get(tok.get(3)));
            TAsset A = new TAsset(startDate, endDate);
            A.setStartValue(presentValue);
            if (n > 4)
              {
              String Distributions = convertToString(vartable.get(tok.get(4)));
              A.setDistributions(Distributions);
              }
            double fv = A.futureValue(growthRate);
            result = new Double(fv);
            }
          break;
        case 925: 
          if (n > 3)
            {
            // With both start and end values set on the asset, getCagr returns its growth rate
            // over the dates, taking any distributions into account.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            double presentValue = convertToNumber(vartable.get(tok.get(2)));
            double futureValue = convertToNumber(vartable.get(tok.get(3)));
            TAsset A = new TAsset(startDate, endDate);
            A.setStartValue(presentValue);
            A.setEndValue(futureValue);
            if (n > 4)
              {
              String Distributions = convertToString(vartable.get(tok.get(4)));
              A.setDistributions(Distributions);
              }
            double cagr = A.getCagr();
            result = new Double(cagr);
            }
          break;
        case 926: 
          if (n > 4)
            {
            // Returns the series values over the range, shaped by the reinvestment argument and
            // the unquoted field ID, as text from TSeriesValuesColl.toString. An optional blank
            // first row can be requested.
            String SeriesName = convertToString(vartable.get(tok.get(0))).trim();
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String ReInvestDistributions = convertToString(vartable.get(tok.get(3)));
            String fieldID = charutil.removeQuotes(n > 4 ? convertToString(vartable.get(tok.get(4))) : "adjusted_close");
            boolean prependBlankRow = n > 5 ? convertToBoolean(vartable.get(tok.get(5))) : false;
            ArrayList TaxedReInvestedSeriesValuesColl = DataSeriesUtility.getSeriesValues(SeriesName, FromDate, ToDate, ReInvestDistributions, fieldID, prependBlankRow);
            result = TSeriesValuesColl.toString(TaxedReInvestedSeriesValuesColl);
            }
          break;
        case 927: 
          if (n > 4)
            {
            // Builds a distribution description for the date range from the interval type,
            // qualified-dividend share and dividend rate, in the form the TAsset cases above
            // accept.
            Date startDate = convertToDate(vartable.get(tok.get(0)));
            Date endDate = convertToDate(vartable.get(tok.get(1)));
            int intervalType = (int)convertToNumber(vartable.get(tok.get(2)));
            double pctQualifiedDividends = convertToNumber(vartable.get(tok.get(3)));
            double dividendRate = convertToNumber(vartable.get(tok.get(4)));
            String ret = TAsset.getDistributionString(startDate, endDate, intervalType, pctQualifiedDividends, dividendRate);
            result = ret;
            }
          break;
        case 928: 
          if (n > 0)
            {
            // Draws a multi-bar meter from SeriesName, which holds '|'-separated label,value
            // entries. Numeric smin and smax set the range as given. An empty smin makes the
            // entries themselves define the range. Any other smin names a driver field whose
            // values across all records are collected.
            String SeriesName = convertToString(vartable.get(tok.get(0)));
            String smin = charutil.removeQuotes(convertToString(vartable.get(tok.get(1))));
            String smax = charutil.removeQuotes(convertToString(vartable.get(tok.get(2))));
            double width = n > 3 ? convertToNumber(vartable.get(tok.get(3))) : 250.0D;
            double height = n > 4 ? convertToNumber(vartable.get(tok.get(4))) : 20.0D;
            String title9 = n > 5 ? convertToString(vartable.get(tok.get(5))) : "";
            String units2 = n > 6 ? convertToString(vartable.get(tok.get(6))) : "meter";
            boolean center2 = n > 7 ? convertToBoolean(vartable.get(tok.get(7))) : false;
            double dmin = -1.0D;
            double dmax = 1.0D;
            if (smin.length() > 0 && charutil.isNumber(smin))
              {
              dmin = charutil.dval(smin);
              dmax = charutil.dval(smax);
              }
            else
              {
              if (smin.length() == 0)
                {
                // values are "label,value" entries separated by '|'
                String valueParts[] = charutil.getSubStringArray(SeriesName, '|', true);
                if (valueParts != null)
                  {
                  for (r = 0; r < valueParts.length; r++)
                    {
                    int p = valueParts[r].indexOf(',');
                    // p > 0 requires a non-empty label before the comma; entries without one are
                    // skipped.
                    if (p > 0)
                      {
                      String val = valueParts[r].substring(p + 1);
                      double dval = charutil.dval(val);
                      // The first entry seeds both bounds, so the -1 to 1 defaults do not leak in.
                      // For example, "a,3|b,-2|c,5" gives dmin -2 and dmax 5.
                      if (r == 0)
                        {
                        dmin = dval;
                        dmax = dval;
                        }
                      else
                        {
                        dmin = Math.min(dmin, dval);
                        dmax = Math.max(dmax, dval);
                        }
                      }
                    }
                  }
                }
              else
                {
                TAspectDriver D = AspectDriver;
                if (D == null && F != null)
                  D = F.getAspectDriver();
                if (D != null)
                  {
                  TDriverStructRecord SR9 = D.getDriverStruct().getField(smin);
                  if (SR9 != null)
                    {
                    int recs = D.getRecordCount();
                    ArrayList valuesColl8 = new ArrayList();
                    for (r = 0; r < recs; r++)
                      {
                      Object obj8 = D.getField(SR9, r);
                      // Text values are parsed like SeriesName, contributing one number per
                      // label,value entry. Any other value is converted to a single number, so one
                      // record can add several values.
                      if (obj8 instanceof String)
                        {
                        String parts[] = charutil.getSubStringArray((String)obj8, '|', false);
                        for (i = 0; i < parts.length; i++)
                          {
                          int pos = parts[i].indexOf(",");
                          if (pos > 0)
                            {
                            String val = parts[i].substring(pos + 1);
                            double dval = charutil.dval(val);
                            valuesColl8.add(new Double(dval));
                            }
                          }
                        }
                      else
                        {
                        double dval = objectutil.convertToNumber(obj8);
                        valuesColl8.add(Double.valueOf(dval));
                        }
                      }
                    double vals[] = statistics.toArray(valuesColl8);
                    dmin = statistics.min(vals);
                    dmax = statistics.max(vals);

                    double avg2 = statistics.mean(vals);
                    double std2 = statistics.stddev(vals);
                    // The same three-sigma clipping as in 920 is applied, here over every value
                    // collected from all records.
                    if (dmin < 0.0D)
                      dmin = avg2 - 3.0D * std2;
                    if (dmax > 0.0D)
                      dmax = avg2 + 3.0D * std2;

                    System.out.println("THtmlMultiMeter fieldID: " + smin + " min=" + dmin + " max=" + dmax);
                    }
                  else
                    {
                    MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4, "Error: htmlMultiMeter: Invalid FieldID for min: " + smin);
                    }
                  }
                else
                  {
                  MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4, "Error: htmlMeter: no driver defined");
                  }
                }
              // A range that straddles zero is made symmetric. For example, -2 to 5 becomes -5 to
              // 5; ranges wholly on one side of zero are left as found.
              if (dmin < 0.0D && dmax > 0.0D)
                {
                double mx = Math.max(Math.abs(dmin), dmax);
                dmin = -mx;
                dmax = mx;
                }
              }
            THtmlMultiMeter G2 = new THtmlMultiMeter(SeriesName, dmin, dmax, width, height, "", units2, center2);
            result = G2.toString();
            }
          break;
        case 929:
        case 930:
        case 931:
        case 932:
        case 933:
          if (n > 4)
            {
            // One block serves five IDs, mapping 929 to 933 onto statType 0 to 4 for
            // getIntervalStats. The interval name is the fourth argument, and the result is
            // serialized by TSeriesValuesColl.toString.
            String seriesID = convertToString(vartable.get(tok.get(0))).trim();
            Date FromDate = convertToDate(vartable.get(tok.get(1)));
            Date ToDate = convertToDate(vartable.get(tok.get(2)));
            String interval = convertToString(vartable.get(tok.get(3)));
            String FieldID = charutil.removeQuotes(n > 3 ? convertToString(vartable.get(tok.get(4))) : "adjusted_close");
            int statType = -1;
            ArrayList SeriesValuesColl;
            switch(funcID)
              {
                case 929:
                  statType = 0;
                  break;
                case 930:
                  statType = 1;
                  break;
                case 931:
                  statType = 2;
                  break;
                case 932:
                  statType = 3;
                  break;
                case 933:
                  statType = 4;
                  break;
              }

            SeriesValuesColl = DataSeriesUtility.getIntervalStats(seriesID, FromDate, ToDate, interval, FieldID, statType);
            result = TSeriesValuesColl.toString(SeriesValuesColl);
            }
          break;
        case 934: 
          if (n > 0)
            {
            String SeriesName1 = convertToString(vartable.get(tok.get(0)));
            String SeriesName2 = convertToString(vartable.get(tok.get(1)));
            double correl = DataSeriesUtility.getSeriesValuesCorrel(SeriesName1, SeriesName2);
            result = new Double(correl);
            }
          break;
        case 935: 
          if (n > 5)
            {
            // Cases 935 to 939 share this shape and need six arguments. All four identifiers must
            // be non-empty, or the result stays null. The stat codes passed are 0, 1, 3, 2 and 4
            // for IDs 935 to 939 respectively. An optional seventh string is passed through, empty
            // when absent.
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 0);
              }
            }
          break;
        case 936: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 1);
              }
            }
          break;
        case 937: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 3);
              }
            }
          break;
        case 938: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 2);
              }
            }
          break;
        case 939: 
          if (n > 5)
            {
            String DriverID3 = convertToString(vartable.get(tok.get(0)));
            String FieldID1 = convertToString(vartable.get(tok.get(1)));
            String SeriesName3 = convertToString(vartable.get(tok.get(2)));
            String FieldID2 = convertToString(vartable.get(tok.get(3)));
            if (DriverID3.length() > 0 && SeriesName3.length() > 0 && FieldID1.length() > 0 && FieldID2.length() > 0)
              {
              result = TSeriesCorrelation.getCorrelationStat(DriverID3, SeriesName3, convertToDate(vartable.get(tok.get(4))),
                                                             convertToDate(vartable.get(tok.get(5))),
                                                             n > 6 ? convertToString(vartable.get(tok.get(6))) : "",
                                                             FieldID1, FieldID2, 4);
              }
            }
          break;
        case 940: 
          if (n > 2)
            {
            // Fetches an SEC report of the given type for a ticker over a number of years through
            // secutil.getReport.
            String ReportType = convertToString(vartable.get(tok.get(0)));
            String Ticker = convertToString(vartable.get(tok.get(1)));
            int Years = (int)convertToNumber(vartable.get(tok.get(2)));
            String Results = secutil.getReport(ReportType, Ticker, Years);
            result = Results;
            }
          break;
        case 941: 
          if (n > 4)
            {
            // Parses the supplied HTML and reads one cell of the table with the given ID by row,
            // column and ypos. A missing cell gives an empty string rather than null.
            String html4 = convertToString(vartable.get(tok.get(0)));
            String tableID = convertToString(vartable.get(tok.get(1)));
            int row = (int)convertToNumber(vartable.get(tok.get(2)));
            String col = convertToString(vartable.get(tok.get(3)));
            int ypos = (int)convertToNumber(vartable.get(tok.get(4)));
            boolean show = n > 5 ? convertToBoolean(vartable.get(tok.get(5))) : false;
            THtmlParser P = new THtmlParser();
            P.setContent(html4);
            P.parseDocument();
            String strval = P.getCellValue(tableID, row, col, ypos, show);
            if (strval == null)
              strval = "";
            result = strval;
            }
          break;
        case 942: 
          if (n > 1)
            {
            String Ticker = convertToString(vartable.get(tok.get(0)));
            String FormType = convertToString(vartable.get(tok.get(1)));
            String Form = secutil.getTextForm(Ticker, FormType);
            result = Form;
            }
          break;
        case 943: 
          if (n > 1)
            {
            // The first two arguments are handed to secutil.getForm4Data and its text is returned.
            String Data = secutil.getForm4Data(convertToString(vartable.get(tok.get(0))), convertToString(vartable.get(tok.get(1))));
            result = Data;
            }
          break;
        case 944: 
          if (n > 2)
            {
            String ticker = convertToString(vartable.get(tok.get(0)));
            String sector = convertToString(vartable.get(tok.get(1)));
            String industry = convertToString(vartable.get(tok.get(2)));
            // Values that start with '_' or '#', or are shorter than two characters, count as
            // absent.
            if (sector.startsWith("_") || sector.startsWith("#") || sector.length() < 2)
              sector = "";
            if (industry.startsWith("_") || industry.startsWith("#") || industry.length() < 2)
              industry = "";
            // Both absent gives false. Both present requires both to match ignoring case. When
            // only one is present, only that one is compared against the ticker's stored value.
            if (sector.length() == 0 && industry.length() == 0)
              {
              result = Boolean.FALSE;
              }
            else if (sector.length() > 0 && industry.length() > 0)
              {
              String secResult = DataSeriesInfo.getSector(ticker);
              String indResult = DataSeriesInfo.getIndustry(ticker);
              result = secResult.equalsIgnoreCase(sector) && indResult.equalsIgnoreCase(industry);
              }
            else
              {
              if (sector.length() > 0)
                result = DataSeriesInfo.getSector(ticker).equalsIgnoreCase(sector);
              else if (industry.length() > 0)
                result = DataSeriesInfo.getIndustry(ticker).equalsIgnoreCase(industry);
              }
            }
          break;
        case 945: 
          if (n > 2)
            {
            // Formats the points from statistics.createSeries as comma-separated text. When the
            // locale formatter is a DecimalFormat, each point shows at most four decimals.
            double minval = convertToNumber(vartable.get(tok.get(0)));
            double maxval = convertToNumber(vartable.get(tok.get(1)));
            int numpoints = (int)convertToNumber(vartable.get(tok.get(2)));
            double series[] = statistics.createSeries(minval, maxval, numpoints);
            NumberFormat nf = NumberFormat.getInstance();	
            if (nf instanceof DecimalFormat)
              ((DecimalFormat)nf).applyPattern("#####.####");
            StringBuilder SB = new StringBuilder();
            for (i = 0; i < series.length; i++)
              SB.append("," + nf.format(series[i]));
            // Each value was prefixed with a comma, so dropping the first character leaves a plain
            // comma-separated list.
            result = SB.substring(1);
            }
          break;
        case 946: 
          if (n > 3)
            {
            // Generates a random walk. It returns either the comma-joined points or, when the
            // fifth argument is true, only the last point as a Double (0.0 for an empty walk).
            double startpos = convertToNumber(vartable.get(tok.get(0)));
            double amount = convertToNumber(vartable.get(tok.get(1)));
            int numpoints = (int)convertToNumber(vartable.get(tok.get(2)));
            double jumpPercent = convertToNumber(vartable.get(tok.get(3)));
            boolean returnLastOnly = n > 4 ? convertToBoolean(vartable.get(tok.get(4))) : false;
            double series[] = statistics.createRandomWalk(startpos, amount, numpoints, jumpPercent);
            NumberFormat nf = NumberFormat.getInstance();	
            if (nf instanceof DecimalFormat)
              ((DecimalFormat)nf).applyPattern("#####.####");
            if (returnLastOnly)
              {
              double lastvalue = 0.0D;
              if (series.length > 0)
                lastvalue = series[series.length - 1];
              result = lastvalue;
              }
            else
              {
              StringBuilder SB = new StringBuilder();
              for (i = 0; i < series.length; i++)
                SB.append("," + nf.format(series[i]));
              String valstr = SB.length() == 0 ? "" : SB.substring(1);
              result = valstr;
              }
            }
          break;
        case 947: 
        case 948: 
          if (n > 0)
            {
            // 947 and 948 send an HTTPS request to host, with file as the request URI and arg as
            // form arguments. An optional fourth argument is used as a bearer token. The response
            // body becomes the result.
            String host = convertToString(vartable.get(tok.get(0))).toUpperCase();
            String file = charutil.removeQuotes(convertToString(vartable.get(tok.get(1))));
            String arg = charutil.removeQuotes(convertToString(vartable.get(tok.get(2))));
            String accessToken = n > 3 ? convertToString(vartable.get(tok.get(3))) : "";
            boolean get = funcID == 947;
            boolean encodeArguments = true;
            // encodeArguments is always true, so this block always runs. The arguments are
            // form-encoded, and "%2E" is turned back into "." before the pairs are rebuilt.
            if (encodeArguments)
              {
              arg = charutil.tokenizeForPost(arg, true);
              arg = charutil.replaceAllSubstrings(arg, "%2E", ".");
              String newarg = "";
              String valueParts[] = charutil.getSubStringArray(arg, '&', false);
              for (i = 0; i < valueParts.length; i++)
                {
                String key = "";
                String val = "";
                // Each part is split at its first '=' and any later '=' in the value becomes %3D;
                // for example, "k=x=y" is rebuilt as "k=x%3Dy". Parts with no '=' are dropped.
                int pos = valueParts[i].indexOf('=');
                if (pos >= 0)
                  {
                  key = valueParts[i].substring(0, pos);
                  val = "";
                  if (valueParts[i].length() > pos + 1)
                    val = valueParts[i].substring(pos + 1);
                  val = charutil.replaceAllSubstrings(val, "=", "%3D");
                  if (newarg.length() > 0)
                    newarg += "&";
                  newarg += key + "=" + val;
                  }
                }
              arg = newarg;
              }

            try
              {
              // Sets a JVM-wide system property, so it also affects other HTTPS connections made
              // later in the process.
              System.setProperty("https.protocols", "TLSv1.2");
              // A null from makeURL is treated as a malformed host, and that message is returned
              // directly instead of a response.
              if (dosutil.makeURL(host) != null)
                {
                if (funcID == 947)
                  System.out.println("TFormulaEvaluator TDAGet");
                else
                  System.out.println("TFormulaEvaluator TDAPost");
                System.out.println("Host: " + host);
                System.out.println("Page: " + file);
                System.out.println("Arg: " + arg);

				// default trust managers validate the server certificate chain
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, null, new java.security.SecureRandom());
				// Replaces the default socket factory for every HttpsURLConnection in the JVM, not
				// only for this request.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

				SSLSocketFactory sockfact = sc.getSocketFactory();
				// A plain TCP socket to port 443 is opened first and then wrapped in TLS with
				// autoClose true, so closing the SSL socket also closes it.
				Socket tsock = new Socket(host, 443);
				SSLSocket urlsock = (SSLSocket)sockfact.createSocket(tsock, host, 443, true);
				SSLParameters sslParams = urlsock.getSSLParameters();
				// The HTTPS endpoint identification algorithm makes the handshake check that the
				// server certificate matches host.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				urlsock.setSSLParameters(sslParams);
				
				TScriptSocket DSER = new TScriptSocket(urlsock);
				DSER.setTimeout(60000);
				DSER.setRequestArguments(arg);
				// Request method code 1 is used for 947 and 2 for 948.
				if (funcID == 947)
					DSER.setRequestMethod(1);
				else
					DSER.setRequestMethod(2);
				DSER.setRequestHeaderValue("Host", host);
				DSER.setRequestHttpVersion("HTTP/1.1");
				DSER.setRequestURI(file);
				// A Basic Authorization header is built by Base64-encoding this fixed id:secret
				// string.
				String ReplaceThis = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
				BASE64Encoder encoder = new BASE64Encoder();
				String encstr = encoder.encode(ReplaceThis.getBytes());
				DSER.setRequestHeaderValue("Authorization","Basic " + encstr);
				
				DSER.setRequestHeaderValue("Content-Type", "application/x-www-form-urlencoded");
				
				// With a token, a Bearer value is set afterwards under the same Authorization
				// header name. Without one, only a console notice is printed.
				if (accessToken.length() > 0)
					{
					DSER.setRequestHeaderValue("Authorization", "Bearer " + accessToken);
					System.out.println("Set AccessToken");
					} 
				else 
					{
					System.out.println("Missing accesstoken");
					}

				System.out.println("Submitting request");
				// Request headers come back '|'-separated and arguments '&'-separated; they are
				// split only for the console listing below.
				String header[] = charutil.getSubStringArray(DSER.getRequestHeaders(), '|', false);
				String get_args[] = charutil.getSubStringArray(DSER.getRequestArguments(), '&', false);
				System.out.println("Headers:");
				for (i = 0; i < header.length; i++)
					{
					// authorization values are credentials
					if (header[i].toLowerCase().startsWith("authorization"))
						System.out.println("\tAuthorization: ****");
					else
						System.out.println("\t" + header[i]);
					}
				System.out.println("Args:");
				for (i = 0; i < get_args.length; i++)
					System.out.println("\t" + get_args[i]);
				// sendRequest must come before getResponse. The response code, headers and body
				// are read only after getResponse has run.
				DSER.sendRequest();
				DSER.getResponse();
				r = DSER.getResponseCode();
				System.out.println("response code: " + r);
				header = charutil.getSubStringArray(DSER.getResponseHeaders(), '|', false);
				System.out.println("Response headers:");
				for (i = 0; i < header.length; i++)
					System.out.println("\t" + header[i]);

				// Codes 0, 200 and 300 to 399 pass silently. Any other code is logged with host,
				// page and arguments and the body is printed, but processing continues and the
				// body is still returned.
				if (r != 0 && r != 200 && (r < 300 || r > 399))
					{
					MainWin.appendToLog("TFormulaEvaluator",  "applyFunction", Thread.currentThread(), null, 4,
						"Received http response code " + r + " for host:" + host + " page:" + file + " args:" + arg);
					System.out.println("Response: " + DSER.getResponseContent());
					}		
				String contentEncoding = DSER.getResponseHeaderValue("content-encoding");
				// A gzip content-encoding means the raw bytes are unzipped into text. Any other
				// encoding returns the body as text directly.
				if (contentEncoding.equalsIgnoreCase("gzip"))
					{
					byte binarycontent[] = DSER.getResponseContentBytes();
					String calcresult = ziputil.gunzipString(binarycontent);
					result = calcresult;
					}
				else
					{
					String responsestr = DSER.getResponseContent();
					result = responsestr;
					}
				DSER.dispose();
				}
              else
                {
                return "MalformedURLException: " + host;
                }
              }
            catch (Exception e)
              {
              // Any exception in the request or response handling is printed, and the result stays
              // null.
              System.out.println(e);
              }
            }
          break;
      }
    // Cases that finish without assigning result, including unknown function IDs, return null
    // here.
    return result;
  }

}
