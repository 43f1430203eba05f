/*
 * Evaluates a block of numbered formula functions, tokens 814 through 854, covering cache views
 * and widgets, named-set combinations, file ages, range trends, calendar boundaries, currency
 * arithmetic, normal-distribution statistics and a few system actions. applyFunctionSub5 receives
 * a token value and a list of parameter keys, looks each argument up in the Variables table,
 * converts it with the convert helpers and returns a Double, String, Boolean, Date or the marker
 * "ok". Functions that need report data resolve a TAspectDriver from the AspectDriver field, from
 * the driver interface F, or by name through getScriptDriver. The static Cache and
 * TCache.hashCachedViewState are shared by every evaluator, so values written by one call are seen
 * by later calls from any instance. The two private escape helpers prepare text that is embedded
 * in the generated inspect-window link.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;
import cache.TCacheObj;
import cache.TCacheWidget;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import drivers.aspect.TSubtotalsDriver;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.math3.distribution.NormalDistribution;
import resources.TApplication;
import utility.backoffice.invutil;
import utility.sockets.httpsrequest;
import utility.transport.TTransport;

/** Wrapper class for Formula evaluations but
    necessary utilties to evaluate Aspect formula
    expressions and modes that need report drivers
    useed in those formula such as sum({FY}=2014) and
    functions that need to reference driver fields
    like drilldown */

public class TFormulaEvaluator
    {
    /**
     * Static, so one cache reference is shared by every evaluator; cases 815 and 816 call
     * getCache() before they touch cache state, while case 814 uses this field as it stands.
     */
    private static TCache Cache = null;

    /**
     * Taken from Aspect.MainWin when the evaluator is created and used for log entries and for the
     * list of defined tokens.
     */
    private TMainWin MainWin = Aspect.MainWin;
    /**
     * Supplies the hash ID that case 814 passes to the cache request.
     */
    private TApplication Application;
    /**
     * Driver interface of the current evaluation; when it is a TSubtotalsDriver, the trend
     * function switches to the subtotal calculation, and it is the fallback source of an aspect
     * driver when AspectDriver is null.
     */
    private TDriverInterface F;
    /**
     * Default driver for the range functions 819 and 832 when no driver name is passed to them.
     */
    private TAspectDriver AspectDriver;

    /**
     * Every entry of Params is a key into Variables, so each argument is read as
     * Variables.get(Params.get(i)) and then converted to the type the function needs. pos is the
     * current record position, and level and AbsoluteField are only passed on to getVariableValue;
     * record is not read in this block. Each case checks a minimum parameter count and fills
     * optional arguments with defaults, and o stays null when the token is not one of these cases
     * or the count check fails, so callers receive null in both situations.
     */
    public Object applyFunctionSub5(Hashtable Variables, int tokenValue, ArrayList Params,
                                    int pos, int level, StringBuilder AbsoluteField, TDriverStructRecord record)
        {
        Object o = null;
        String paramString;
        int paramCount = Params.size();
        // Only the file-age function 818 fills this, from its optional second argument.
        String timestamp = "";

        switch (tokenValue)
            {
            //cache view widget
            case 814:
                // The first argument holds driver parameters in key=value&key=value form and is
                // sent twice: once as given and once as a single DimDriverParams value.
                if (paramCount > 0)
                    {
                    paramString = convertToString(Variables.get(Params.get(0)));
                    String wdgtParams = convertToString(Variables.get(Params.get(1)));
                    // Replacing & by ^ keeps the embedded copy as one value, so "A=1&B=2" becomes
                    // "A=1&B=2&DimDriverParams=A=1^B=2".
                    String offsetString = "DimDriverParams=" + charutil.replaceChar(paramString, '&', '^');
                    paramString += "&" + offsetString;
                    // The widget parameters are appended only when non-empty, which avoids an
                    // empty "&" pair in the request.
                    if (wdgtParams.length() > 0) paramString += "&" + wdgtParams;
                    // IsSupport is decided by evaluating a formula through eval and converting its
                    // result to a boolean.
                    paramString += "&UserProfileID=0&DeployedViewsOnly=false&IsSupport=" +
                                   convertToBoolean(eval("isPackageLoaded(\"Aspect_Support\")"));
                    paramString += "&NETWORK=GREENLIGHT&ID=GETWIDGET&ISPROXYREQUEST=TRUE";
                    paramString += "&DebugCacheView=true";
                    // The returned content is not kept: the call is made for its effect on the
                    // cache, and the function reports "ok".
                    Cache.getCachedContent(0, Application.getAspectHashID(), paramString, false, "", "");

                    o = "ok";
                    }
                break;

            //save the state of the cache view selection
            case 815:
                if (paramCount > 1)
                    {
                    // Keys are upper-cased on both save and lookup, so "viewA" and "VIEWA" address
                    // the same slot; a second save under the same key replaces the earlier value.
                    String key = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    String value = convertToString(Variables.get(Params.get(1)));
                    getCache();
                    // The state table is static on TCache, so the saved value outlives this
                    // evaluator and is visible to every later evaluation.
                    TCache.hashCachedViewState.put(key, value);
                    o = "ok";
                    }
                break;

            //get the state of the cache view selection
            case 816:
                if (paramCount > 0)
                    {
                    String key = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    getCache();
                    // A key never saved reads as an empty string rather than null, so the formula
                    // always receives text.
                    o = TCache.hashCachedViewState.get(key);
                    if (o == null) //no state saved
                        {
                        o = "";
                        }
                    else
                        {
                        o = (String) o;
                        }
                    }
                break;

            //create all combinations of the values of the named sets
            case 817:
                if (paramCount > 0)
                    {
                    // The single argument is passed to getHashArray, and each entry it returns is
                    // treated as one comma-separated value list.
                    paramString = convertToString(Variables.get(Params.get(0)));
                    ArrayList namedSetResults = getHashArray(paramString, false);
                    // When getHashArray returns null, o stays null and the function yields
                    // nothing.
                    if (namedSetResults != null)
                        {
                        if (namedSetResults.size() == 0) //no sets
                            {
                            o = "";
                            }
                        else //compute combinations
                            {
                            String namedSetResultsStrings[] = new String[namedSetResults.size()];
                            for (int rindex = 0; rindex < namedSetResults.size(); rindex++)
                                {
                                namedSetResultsStrings[rindex] = (String) namedSetResults.get(rindex);
                                }
                            // A null result from getSubStringArray is treated as an empty set.
                            String tempSet[] = charutil.getSubStringArray(namedSetResultsStrings[0], ',', true);
                            if (tempSet == null) //first set is empty
                                {
                                o = "";
                                }
                            else //initialize final comb array
                                {
                                // comb holds the combinations built so far; it starts with the
                                // values of the first set and grows by one set per pass.
                                ArrayList comb = new ArrayList();
                                for (int y = 0; y < tempSet.length; y++) comb.add(tempSet[y]);
                                // Each pass appends every value of the next set to every
                                // combination so far, keeping the order of both lists: sets "A,B"
                                // and "1,2" give "A1,A2,B1,B2", and a third set "x" then gives
                                // "A1x,A2x,B1x,B2x".
                                for (int x = 1; x < namedSetResultsStrings.length; x++) //compute successive combinations
                                    {
                                    tempSet = charutil.getSubStringArray(namedSetResultsStrings[x], ',', true);
                                    // An empty later set is logged with a stack trace and skipped,
                                    // so comb keeps the combinations from the sets before it.
                                    if (tempSet == null)
                                        {
                                        paramString = "Empty set(n) in getSetFor1";
                                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction",
                                                            Thread.currentThread(), null, 3, paramString);
                                        Throwable t = new Throwable();
                                        t.printStackTrace();
                                        }
                                    else
                                        {
                                        ArrayList currComb = new ArrayList();
                                        for (int i = 0; i < comb.size(); i++)
                                            {
                                            for (int y = 0; y < tempSet.length; y++)
                                                {
                                                currComb.add((String) comb.get(i) + tempSet[y]);
                                                }
                                            }
                                        comb = currComb;
                                        }
                                    }

                                // create return value of all combinations
                                StringBuilder valueSetSB = new StringBuilder();
                                for (int x = 0; x < comb.size(); x++)
                                    {
                                    valueSetSB.append("," + (String) comb.get(x));
                                    }
                                // Each value was written with a leading comma, so only the first
                                // character is removed to leave a plain comma-separated list; an
                                // empty comb gives "".
                                if (valueSetSB.length() > 0) valueSetSB.deleteCharAt(0);
                                o = valueSetSB.toString();
                                }
                            }
                        }
                    }
                break;

            //seconds since the most recent modification of the matching files
            case 818:
                if (paramCount > 0)
                    {
                    // The file pattern is normalised before listing: "*.*" becomes "*", and commas
                    // and pipes become semicolons, so "c:\a\*.*,c:\b\*.txt" becomes
                    // "c:\a\*;c:\b\*.txt".
                    paramString = charutil.replaceChar(charutil.replaceChar(charutil.replaceAllSubstrings
                                                                            (convertToString(Variables.get(Params.get(0))), "*.*", "*"), ',', ';'), '|', ';');
                    // The optional arguments are a timestamp, a recursive flag (default false) and
                    // a maximum file count (default 0), all passed straight to listMatchingFiles.
                    timestamp = paramCount > 1 ? convertToString(Variables.get(Params.get(1))) : "";
                    boolean recursive = paramCount > 2 ? convertToBoolean(Variables.get(Params.get(2))) : false;
                    int maxFiles = paramCount > 3 ? (int) convertToNumber(Variables.get(Params.get(3))) : 0;
                    String listedFiles;
                    if (timestamp.length() > 0)
                        listedFiles = dosutil.listMatchingFiles(paramString, 1, recursive, false, maxFiles, timestamp);
                    else
                        listedFiles = dosutil.listMatchingFiles(paramString, 1, recursive, false, maxFiles, "");

                    // The listing comes back as one pipe-separated string of file names.
                    String filenames[] = charutil.getSubStringArray(listedFiles, '|', false);

                    // No matching file gives -1, which cannot be mistaken for an age of zero
                    // seconds.
                    if (filenames == null || filenames.length == 0)
                        o = new Double(-1);
                    else
                        {
                        // Despite its name, this keeps the largest lastModified time, that is the
                        // newest file; File.lastModified gives 0 for a file that cannot be read.
                        long oldest = 0;
                        for (int f = 0; f < filenames.length; f++)
                            {
                            oldest = Math.max(oldest, (new File(filenames[f])).lastModified());
                            }

                        // The millisecond difference is a long, so dividing by 1000 truncates
                        // before the Double is made: a newest file changed 90,500 ms ago gives 90.
                        o = new Double((new java.util.Date().getTime() - oldest) / 1000);
                        }
                    }
                break;

            //linear trend of an expression over a range
            case 819:
                if (paramCount > 0)
                    {
                    // Arguments are the expression, an optional driver name, a grand-total flag as
                    // text (quotes removed, default "true"), a dimension index, a measure letter
                    // (first character upper-cased, default 'X') and a start and end column
                    // (default -1).
                    String exp = convertToString(Variables.get(Params.get(0)));
                    String offsetString = paramCount > 1 ? convertToString(Variables.get(Params.get(1))).trim() : "";
                    String showGrandTotal = paramCount > 2 ? charutil.removeQuotes(convertToString(Variables.get(Params.get(2)))) : "true";
                    int dimValueNumber = paramCount > 3 ? (int) convertToNumber(Variables.get(Params.get(3))) : -1;
                    char measure = paramCount > 4 ? convertToString(Variables.get(Params.get(4))).trim().toUpperCase().charAt(0) : 'X';
                    int colStart = paramCount > 5 ? (int) convertToNumber(Variables.get(Params.get(5))) : -1;
                    int colEnd = paramCount > 6 ? (int) convertToNumber(Variables.get(Params.get(6))) : -1;
                    TAspectDriver driverToUse = null;
                    // Without a driver name the current AspectDriver is used, falling back to the
                    // driver F exposes; with a name the driver is looked up through
                    // getScriptDriver.
                    if (offsetString.length() == 0)
                        {
                        driverToUse = AspectDriver;
                        if (driverToUse == null && F != null) driverToUse = F.getAspectDriver();
                        }
                    else
                        driverToUse = getScriptDriver(offsetString);
                    if (driverToUse != null)
                        {
                        // On a subtotal row the trend is computed for that row's subtotal level by
                        // the driver itself, and the dimension index and measure are passed
                        // through as position and measure letter.
                        if (F instanceof TSubtotalsDriver)
                            {
                            int targetLevel = ((TSubtotalsDriver) F).getSubtotalLevel(pos);
                            o = new Double(driverToUse.calculateLinearTrendForSubtotal(exp, targetLevel, pos, measure));
                            }
                        else
                            {
                            // A negative dimension argument means "use the filtered index of the
                            // current position"; a negative index from that lookup gives 0.
                            int dimIndex = dimValueNumber < 0 ? AspectDriver.getFilteredIndex(pos) : dimValueNumber;
                            if (dimIndex >= 0)
                                {
                                // The trend comes from elements 8 and 9 of the range totals, used
                                // as slope and intercept of a straight line.
                                double subtotals[] = driverToUse.calcRangeTotals
                                                     (exp, false, showGrandTotal, colStart, colEnd);
                                double tmp = convertToNumber(getVariableValue(Variables, new StringBuilder(exp), false, pos, level, AbsoluteField));
                                // The x value is the one-based dimension index: with slope 2,
                                // intercept 5 and dimIndex 3 the result is 2 * 4 + 5 = 13; measure
                                // 'M' returns the slope alone and 'B' the intercept alone.
                                double ret = subtotals[8] * (dimIndex + 1) + subtotals[9];
                                if (measure == 'M') ret = subtotals[8];
                                else if (measure == 'B') ret = subtotals[9];
                                o = new Double(ret);
                                }
                            else
                                o = new Double(0);
                            }
                        }
                    else
                        System.out.println("Cannot locate driver in range function [" + offsetString + "]");
                    }
                break;

            //content of a cache object
            case 820:
                if (paramCount > 0)
                    {
                    // Arguments are the cache object ID, an HTML-encode flag (default false) and a
                    // content type (default -1); content types 4 and 5 take precedence over the
                    // flag.
                    paramString = convertToString(Variables.get(Params.get(0)));
                    boolean encodeHTML = paramCount > 1 ? convertToBoolean(Variables.get(Params.get(1))) : false;
                    int contentType = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) : -1;
                    // The -1 passed with the ID is a TCacheObj constructor argument whose meaning
                    // is not shown here.
                    TCacheObj co = new TCacheObj(paramString, -1);
                    if (co.contentExists())
                        {
                        paramString = co.getContent();
                        // Types 4 and 5 escape angle brackets and braces to character references
                        // and turn each '|' into a line break, so pipe-separated content shows one
                        // item per line.
                        if (contentType == 4)
                            {
                            paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                            paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                            paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
                            paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                            paramString = charutil.replaceAllSubstrings(paramString, "|", "<br>");
                            }
                        else if (contentType == 5)
                            {
                            paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                            paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                            paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
                            paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                            paramString = charutil.replaceAllSubstrings(paramString, "|", "<br>");
                            }
                        else if (encodeHTML)
                            {
                            paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                            paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                            paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
                            paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                            paramString = charutil.replaceAllSubstrings(paramString, "\r\n", "<br>");
                            paramString = charutil.replaceAllSubstrings(paramString, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                            }
                        o = paramString;
                        }
                    else
                        o = "Error: Content not found for cache object with ID: " + paramString;
                    }
                break;

            //text of a cache widget, optionally of a single widget ID
            case 821:
                // All three arguments are required, but an empty widget ID means the whole widget
                // text is used.
                if (paramCount > 2)
                    {
                    String dsDriverParams = convertToString(Variables.get(Params.get(0)));
                    String widgetDef = convertToString(Variables.get(Params.get(1)));
                    String widgetID = convertToString(Variables.get(Params.get(2)));
                    // getText2 builds the combined text of all widgets for the given driver
                    // parameters and definition.
                    paramString = TCacheWidget.getText2(dsDriverParams, widgetDef);
                    if (widgetID.length() > 0) //widget ID is optional
                        {
                        String targetID = widgetID;
                        //widget definitions enclosed in ^ chars
                        String[] widgetHash = charutil.getSubStringArray(paramString, '^', true);
                        if (widgetHash != null)
                            {
                            for (int hi = 0; hi < widgetHash.length; hi++)
                                {
                                String widget = widgetHash[hi];
                                // A definition after the first may start with a line break; it is
                                // stripped so the first component parses cleanly.
                                if (widget.startsWith("\r\n")) widget = widget.substring(2);
                                String[] widgetComponents = charutil.getSubStringArray(widget, '|', true);
                                widgetID = charutil.getParamValue(widgetComponents, "ID");
                                // The loop does not stop at a match, so if several widgets share
                                // the ID the content of the last one wins; when none matches, the
                                // full widget text is kept.
                                if (widgetID.equalsIgnoreCase(targetID))
                                    {
                                    paramString = charutil.getParamValue(widgetComponents, "Content");
                                    }
                                }
                            }
                        }
                    // Tokens are replaced before escaping, so any markup the tokens produce is
                    // escaped as well.
                    paramString = TCacheWidget.replaceTokens(paramString);
					paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
					paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
					paramString = charutil.replaceAllSubstrings(paramString, "{", "&#123;");
					paramString = charutil.replaceAllSubstrings(paramString, "}", "&#125;");

                    // CRLF becomes a line break and each tab becomes five non-breaking spaces, the
                    // same layout as the HTML-encoded cache content.
                    paramString = charutil.replaceAllSubstrings(paramString, "\r\n", "<br>");
                    paramString = charutil.replaceAllSubstrings(paramString, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    o = paramString;
                    }
                break;

            //list of the defined tokens
            case 822:
                // A list size is never negative, so this guard always passes and the function
                // takes no arguments.
                if (paramCount >= 0)
                    {
                    paramString = MainWin.Application.getDefinedTokens();
                    // Only angle brackets are escaped here; braces in the token list are left as
                    // they are.
                    paramString = charutil.replaceAllSubstrings(paramString, "<", "&lt;");
                    paramString = charutil.replaceAllSubstrings(paramString, ">", "&gt;");
                    o = paramString;
                    }
                break;

            //week end
            case 823:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in weeks (default 0), a base date (default now) and
                    // a first day of the week.
                    int weekOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    // Only the default "now" loses its time of day; a supplied date is passed on
                    // with whatever time it carries.
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    // The day argument is shifted from zero-based to one-based, so 0 becomes 1 and
                    // 6 becomes 7; without it the value is 1.
                    int weekStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getWeekEnd(weekOffset, baseDate, weekStartDay);
                    }
                break;

            //week start
            case 824:
                if (paramCount >= 0)
                    {
                    // Same argument handling as the week-end function, but the result is the first
                    // day of the offset week.
                    int weekOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    int weekStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getWeekStart(weekOffset, baseDate, weekStartDay);
                    }
                break;

            //month end
            case 825:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in months (default 0) and a base date (default now);
                    // only the default "now" is cut to midnight.
                    int monthOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    // This value is computed from a third argument but is not passed to
                    // getMonthEnd.
                    int monthStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getMonthEnd(monthOffset, baseDate);
                    }
                break;

            //month start
            case 826:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in months (default 0) and a base date (default now).
                    int monthOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    java.util.GregorianCalendar cal =
                            paramCount > 1 ? new java.util.GregorianCalendar() : new java.util.GregorianCalendar();
                    // Unlike the week and month-end functions, both branches clear the time of
                    // day, so a supplied date is also moved to midnight before getMonthStart is
                    // called.
                    if (paramCount > 1) //convert to greg cal and reset time
                        {
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    else
                        {
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    int monthStartDay = paramCount > 2 ? (int) convertToNumber(Variables.get(Params.get(2))) + 1 : 1;
                    o = dateutil.getMonthStart(monthOffset, baseDate);
                    }
                break;

            case 827:
                if (paramCount >= 0)
                    {
                    // Clears the static field profile table held by TAspectDriver, so the effect
                    // reaches every driver, not only this evaluator's; returns "ok".
                    TAspectDriver.clearFieldProfileHashtable();
                    o = "ok";
                    }
                break;

            case 828:
                // With no arguments the inventory metrics are cleared; otherwise the first
                // argument names a metric and the second gives its retail cost.
                if (paramCount == 0) //reset the inventory metrics
                    {
                    invutil.clearInventoryMetrics();
                    o = "ok";
                    }
                else
                    {
                    paramString = convertToString(Variables.get(Params.get(0)));
                    double retailCost = convertToNumber(Variables.get(Params.get(1)));
                    // The value returned by setInventoryMetric is passed back to the formula
                    // unchanged.
                    o = invutil.setInventoryMetric(paramString, retailCost);
                    }
                break;

            case 829:
                if (paramCount >= 0)
                    {
                    // The queue length is returned as a Double so it can be used in numeric
                    // formula expressions.
                    o = new Double(TTransport.countQueuedTransports());
                    }
                break;

            case 830:
                if (paramCount >= 0)
                    {
                    // Signals invutil that invoice details changed and returns "ok"; the function
                    // takes no arguments.
                    invutil.invoiceDetailsModified();
                    o = "ok";
                    }
                break;

            //cache debugging options
            case 831:
                if (paramCount > 1)
                    {
                    // The three values are written to static fields of TCacheObj, so they govern
                    // every cache object created afterwards until they are set again.
                    int cacheType = (int) convertToNumber(Variables.get(Params.get(0)));
                    String cacheName = convertToString(Variables.get(Params.get(1)));
                    boolean useDebuggingCache = convertToBoolean(Variables.get(Params.get(2)));
                    TCacheObj.DebugCacheType = cacheType;
                    TCacheObj.DebugCacheName = cacheName;
                    TCacheObj.DebugCache = useDebuggingCache;
                    o = "ok";
                    }
                break;

            //position of a value within the range of an expression
            case 832:
                if (paramCount > 0)
                    {
                    // Arguments are the expression, an absolute-value flag (default true), a
                    // grand-total flag (default false), an optional driver name and a dimension
                    // index.
                    String exp = convertToString(Variables.get(Params.get(0)));
                    boolean showAbsValue = paramCount > 1 ? convertToBoolean(Variables.get(Params.get(1))) : true;
                    boolean showGrandTotal = paramCount > 2 ? convertToBoolean(Variables.get(Params.get(2))) : false;
                    String offsetString = paramCount > 3 ? convertToString(Variables.get(Params.get(3))).trim() : "";
                    int dimValueNumber = paramCount > 4 ? (int) convertToNumber(Variables.get(Params.get(4))) : -1;
                    TAspectDriver driverToUse = null;
                    if (offsetString.length() == 0)
                        {
                        driverToUse = AspectDriver;
                        if (driverToUse == null && F != null) driverToUse = F.getAspectDriver();
                        }
                    else
                        driverToUse = getScriptDriver(offsetString);
                    if (driverToUse != null)
                        {
                        // A negative dimension argument means "use the current position pos".
                        int dimIndex = dimValueNumber < 0 ? pos : dimValueNumber;
                        if (dimIndex >= 0)
                            {
                            // The range totals are requested with a condition built from the
                            // expression: for "Sales" it is "(not(Sales=0))".
                            double subtotals[] = driverToUse.calcRangeTotals
                                                 (exp, showGrandTotal, "(not(" + exp + "=0))", -1, -1);
                            // The expression is evaluated at the chosen index to get the value to
                            // place within the range.
                            double tmp = convertToNumber(getVariableValue(Variables, new StringBuilder(exp), false, dimIndex, level, AbsoluteField));
                            double ret = 0;
                            // Elements 4 and 5 of the range totals act as the two ends of the
                            // scale.
                            double meanChange = subtotals[4];
                            double sdev = subtotals[5];
                            double range = sdev - meanChange;
                            if (range != 0)
                                {
                                // The value is scaled by its distance from element 4 relative to
                                // the gap between the two elements: with element 4 = 10, element 5
                                // = 30 and value 25 the result is 15 / 20 = 0.75, and the
                                // absolute-value flag multiplies that by |30 / 10| = 3 to give
                                // 2.25.
                                ret = (tmp - meanChange) / range;
                                if (showAbsValue)
                                    {
                                    if (meanChange != 0) ret *= Math.abs(sdev / meanChange);
                                    }
                                }
                            // Negative results are raised to 0, and a zero gap between the two
                            // elements gives 0.
                            o = new Double(Math.max(0, ret));
                            }
                        else
                            o = new Double(0);
                        }
                    else
                        System.out.println("Cannot locate driver in range function [" + offsetString + "]");
                    }
                break;

            //keyword match
            case 833:
                if (paramCount > 1)
                    {
                    // Pattern and keyword are both upper-cased, so the match ignores case.
                    String linePattern = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    String keyword = convertToString(Variables.get(Params.get(1))).toUpperCase();
                    char delimiter = ',';
                    // Only the first character of the third argument is used as delimiter; an
                    // empty string keeps the comma.
                    if (paramCount > 2)
                        {
                        String delim = convertToString(Variables.get(Params.get(2)));
                        if (delim.length() > 0) delimiter = delim.charAt(0);
                        }
                    // Single quotes in the pattern are turned into double quotes before matching,
                    // so either quote style can be used in it.
                    linePattern = charutil.replaceChar(linePattern, '\'', '"');
                    boolean exactMatch = paramCount > 3 ? convertToBoolean(Variables.get(Params.get(3))) : false;
                    boolean removeQuotes = paramCount > 4 ? convertToBoolean(Variables.get(Params.get(4))) : false;
                    // A pattern that begins with the delimiter gives false without calling
                    // keywordMatch.
                    if ((!removeQuotes && linePattern.length() == 0) ||
                        linePattern.charAt(0) == delimiter)
                        {
                        o = Boolean.FALSE;
                        }
                    else
                        o = new Boolean(charutil.keywordMatch(linePattern, keyword, delimiter, exactMatch));
                    }
                break;

            //compound growth rate
            case 834:
                if (paramCount > 2)
                    {
                    // Arguments are the start value, the end value and the number of periods.
                    double value0 = convertToNumber(Variables.get(Params.get(0)));
                    double value1 = convertToNumber(Variables.get(Params.get(1)));
                    double count = convertToNumber(Variables.get(Params.get(2)));

                    // A zero start value returns 0 instead of dividing by it.
                    if (value0 == 0) //to prevent divide by 0
                        {
                        o = new Double(0);
                        }
                    else
                        {
                        // Compound rate per period: from 100 to 121 over 2 periods gives
                        // sqrt(1.21) - 1 = 0.1.
                        double growth = Math.pow(value1 / value0, 1.0 / count) - 1;
                        // The sign is set by comparing the two values: growth is positive when the
                        // end value is larger and negative otherwise, so 121 to 100 over 2 periods
                        // gives about -0.0909.
                        if (value1 > value0)
                            growth = Math.abs(growth);
                        else
                            growth = Math.abs(growth) * -1;
                        o = new Double(growth);
                        }
                    }
                break;

            //fx gain
            case 835:
                if (paramCount > 3)
                    {
                    // Arguments are the currency pair, entry price, exit price and units, plus an
                    // optional return currency that defaults to the first code of the pair.
                    String currencyPairSymbol = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    double entryPrice = convertToNumber(Variables.get(Params.get(1)));
                    double exitPrice = convertToNumber(Variables.get(Params.get(2)));
                    double units = convertToNumber(Variables.get(Params.get(3)));
                    // Slashes and dashes are removed, so "EUR/USD" and "EUR-USD" both become
                    // "EURUSD" and must leave exactly six letters.
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "/", "");
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "-", "");
                    if (currencyPairSymbol.length() != 6)
                        {
                        System.out.println("Error: fxGain: Invalid currency pair: " + currencyPairSymbol);
                        }
                    else
                        {
                        // The first three letters and the last three letters are the two currency
                        // codes of the pair.
                        String currCPU = currencyPairSymbol.substring(0, 3);
                        String currCPC = currencyPairSymbol.substring(3);
                        String returnCurrency = paramCount > 4 ? convertToString(Variables.get(Params.get(4))).toUpperCase() : currCPU;
                        // A return currency that is neither code prints an error and leaves o
                        // null.
                        if (returnCurrency.equals(currCPU) || returnCurrency.equals(currCPC))
                            {
                            double gain = entryPrice * units - entryPrice * exitPrice;
                            double unitGain = gain / units; //1 unit gain/loss
                            // The first code returns gain divided by units; the second code
                            // returns the total gain as computed above.
                            if (returnCurrency.equals(currCPU))
                                o = new Double(unitGain);
                            else
                                o = new Double(gain);
                            }
                        else
                            System.out.println("Error: fxGain: Invalid return value: " + returnCurrency);
                        }
                    }
                break;

            //fx pip value
            case 836:
                if (paramCount > 2)
                    {
                    // Arguments are the currency pair, the trade amount, the price and an optional
                    // return currency that defaults to the first code of the pair.
                    String currencyPairSymbol = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    double price = convertToNumber(Variables.get(Params.get(2)));
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "/", "");
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "-", "");
                    if (currencyPairSymbol.length() != 6)
                        {
                        System.out.println("Error: fxPipValue: Invalid currency pair: " + currencyPairSymbol);
                        }
                    else
                        {
                        String currCPU = currencyPairSymbol.substring(0, 3);
                        String currCPC = currencyPairSymbol.substring(3);
                        String returnCurrency = paramCount > 3 ? convertToString(Variables.get(Params.get(3))).toUpperCase() : currCPU;
                        if (returnCurrency.equals(currCPU) || returnCurrency.equals(currCPC))
                            {
                            // Any pair containing "JPY" uses a pip of 0.01; all other pairs use
                            // 0.0001.
                            double pips = currencyPairSymbol.indexOf("JPY") >= 0 ? .01 : .0001;
                            // Pip value in the second currency is pip size times amount, and in
                            // the first currency that figure divided by the price: EURUSD, 100,000
                            // units at 1.25 gives 10 in USD and 8 in EUR.
                            double pipValueInCPU = 1 / price * pips * amount;
                            double pipValueInCPC = pips * amount;
                            if (returnCurrency.equals(currCPU))
                                o = new Double(pipValueInCPU);
                            else
                                o = new Double(pipValueInCPC);
                            }
                        else
                            System.out.println("Error: fxPipValue: Invalid return value: " + returnCurrency);
                        }
                    }
                break;

            //fx currency conversion
            case 837:
                if (paramCount > 2)
                    {
                    // Arguments are the currency pair, the amount, the price and an optional
                    // target currency that defaults to the first code of the pair.
                    String currencyPairSymbol = convertToString(Variables.get(Params.get(0))).toUpperCase();
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    double price = convertToNumber(Variables.get(Params.get(2)));
                    String targetCurrency = null;
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "/", "");
                    currencyPairSymbol = charutil.replaceAllSubstrings(currencyPairSymbol, "-", "");
                    if (currencyPairSymbol.length() != 6)
                        {
                        System.out.println("Error: fxConvert: Invalid currency pair: " + currencyPairSymbol);
                        }
                    else
                        {
                        String currCPU = currencyPairSymbol.substring(0, 3);
                        String currCPC = currencyPairSymbol.substring(3);
                        targetCurrency = paramCount > 3 ? convertToString(Variables.get(Params.get(3))).toUpperCase() : currCPU;
                        // The first code returns price times amount; the second returns price
                        // divided by amount; any other code prints an error and leaves o null.
                        if (targetCurrency.equals(currCPU) || targetCurrency.equals(currCPC))
                            {
                            if (targetCurrency.equals(currCPU))
                                o = new Double(price * amount);
                            else
                                o = new Double(price / amount);
                            }
                        else
                            {
                            System.out.println("Error: fxConvert: Invalid currency amount: " + targetCurrency);
                            }
                        }
                    }
                break;

            //present value
            case 838:
                if (paramCount > 2)
                    {
                    // The term count is truncated to an int before financial.pv is called, so 3.9
                    // terms is treated as 3; the next case does the same for financial.fv.
                    double rate = convertToNumber(Variables.get(Params.get(0)));
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    int terms = (int) convertToNumber(Variables.get(Params.get(2)));
                    o = new Double(financial.pv(rate, amount, terms));
                    }
                break;

            //future value
            case 839:
                if (paramCount > 2)
                    {
                    double rate = convertToNumber(Variables.get(Params.get(0)));
                    double amount = convertToNumber(Variables.get(Params.get(1)));
                    int terms = (int) convertToNumber(Variables.get(Params.get(2)));
                    o = new Double(financial.fv(rate, amount, terms));
                    }
                break;

            //normal cumulative probability
            case 840:
            case 846:
                // Tokens 840 and 846 share this code, so both give the same cumulative
                // probability.
                if (paramCount > 2)
                    {
                    double x = convertToNumber(Variables.get(Params.get(0)));
                    double mean = convertToNumber(Variables.get(Params.get(1)));
                    double sd = convertToNumber(Variables.get(Params.get(2)));
                    // A zero standard deviation returns -1 as a marker instead of building the
                    // distribution.
                    if (sd == 0)
                        {
                        o = new Double(-1); //div by 0
                        }
                    else
                        {
                        try
                            {
                            // A negative standard deviation makes NormalDistribution throw; that
                            // is caught, printed, and the result becomes 0. With x equal to the
                            // mean the result is 0.5.
                            NormalDistribution nd = new NormalDistribution(mean, sd);
                            o = new Double(nd.cumulativeProbability(x));
                            }
                        catch (Exception e)
                            {
                            System.out.println(e.toString());
                            System.out.println("Error normDist mean=" + mean + " stdev=" + sd);
                            o = new Double(0);
                            }
                        }
                    }
                break;

            //normal density
            case 841:
                if (paramCount > 2)
                    {
                    double x = convertToNumber(Variables.get(Params.get(0)));
                    double mean = convertToNumber(Variables.get(Params.get(1)));
                    double sd = convertToNumber(Variables.get(Params.get(2)));
                    // No guard here: a standard deviation of zero or less makes NormalDistribution
                    // throw, and the exception leaves this method.
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.density(x));
                    }
                break;

            //inverse normal cumulative probability
            case 842:
            // Tokens 842 and 845 share this code; the probability must lie between 0 and 1, and
            // mean 0 with sd 1 and probability 0.975 gives about 1.96.
            case 845:
                if (paramCount > 2)
                    {
                    double prob = convertToNumber(Variables.get(Params.get(0)));
                    double mean = convertToNumber(Variables.get(Params.get(1)));
                    double sd = convertToNumber(Variables.get(Params.get(2)));
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.inverseCumulativeProbability(prob));
                    }
                break;

            //normal probability between two values
            case 843:
                if (paramCount > 3)
                    {
                    double x1 = convertToNumber(Variables.get(Params.get(0)));
                    double x2 = convertToNumber(Variables.get(Params.get(1)));
                    double mean = convertToNumber(Variables.get(Params.get(2)));
                    double sd = convertToNumber(Variables.get(Params.get(3)));
                    // probability(x1, x2) gives the chance of a value above x1 and up to x2: mean
                    // 0, sd 1 from -1 to 1 gives about 0.6827; x1 greater than x2 makes the
                    // library throw.
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.probability(x1, x2));
                    }
                break;

            //random normal number
            case 844:
                if (paramCount > 1)
                    {
                    double mean = convertToNumber(Variables.get(Params.get(0)));
                    double sd = convertToNumber(Variables.get(Params.get(1)));
                    // Each call draws a new sample, so the result changes between evaluations.
                    NormalDistribution nd = new NormalDistribution(mean, sd);
                    o = new Double(nd.sample());
                    }
                break;

            //distribution analysis of summed normal draws
            case 847:
                if (paramCount > 3)
                    {
                    // Arguments are mean, standard deviation, draws per result and number of
                    // results, plus an optional result driver name and a factor (default 1.0)
                    // applied to each result.
                    double mean = convertToNumber(Variables.get(Params.get(0)));
                    double sd = convertToNumber(Variables.get(Params.get(1)));
                    int draws = (int) convertToNumber(Variables.get(Params.get(2)));
                    int count = (int) convertToNumber(Variables.get(Params.get(3)));
                    TAspectDriver resdrv = null;
                    String resultFieldName = paramCount > 4 ? convertToString(Variables.get(Params.get(4))) : "";
                    if (resultFieldName.length() > 0) resdrv = getScriptDriver(resultFieldName);
                    double resultFactor = paramCount > 5 ? convertToNumber(Variables.get(Params.get(5))) : 1.0;
                    NormalDistribution nd = null;
                    // With a zero standard deviation no distribution is built and every result
                    // stays 0 before the factor is applied.
                    if (sd != 0) nd = new NormalDistribution(mean, sd);
                    double result[] = new double[count];
                    double resultMin = 0, resultMax = 0;
                    double resultMean, resultSD, resultStep;
                    // Each of the count results is the sum of draws samples, scaled by the factor,
                    // while the running minimum and maximum are tracked.
                    for (int c = 0; c < count; c++)
                        {
                        result[c] = 0;
                        if (sd != 0)
                            {
                            for (int d = 0; d < draws; d++)
                                {
                                if (Math.random() < .5)
                                    result[c] += nd.sample();
                                else
                                    result[c] += nd.sample();
                                }
                            }
                        result[c] *= resultFactor;
                        if (c == 0)
                            resultMin = resultMax = result[c];
                        else
                            {
                            resultMin = Math.min(resultMin, result[c]);
                            resultMax = Math.max(resultMax, result[c]);
                            }
                        if (resdrv != null) //write back result
                            {
                            // When a result driver was found, each result is appended as a new
                            // record in its "Result" field, in the same order as the result array.
                            resdrv.putFieldAbsolute("Result", resdrv.initializeNewRecord(), new Double(result[c]));
                            }
                        }
                    resultMean = statistics.mean(result);
                    resultSD = statistics.stddev(result);
                    // The span from minimum to maximum is cut into 25 equal steps; the count comes
                    // out as 26 so the maximum, which sits exactly on the 26th start, still falls
                    // in a bucket under the half-open test below. From 0 to 50 the step is 2 and
                    // the buckets run 0-2 up to 50-52.
                    resultStep = (resultMax - resultMin) / 25;
                    // If every result is equal the step is 0, the division gives NaN, the int cast
                    // turns it into 0 and one empty-width range is built, which no value matches.
                    int rangeCount = (int) Math.floor((resultMax - resultMin) / resultStep) + 1;
                    int resultSD_2_Counts[] = new int[4];
                    int resultSD_2_NegCounts[] = new int[4];
                    String rangeString[] = new String[rangeCount];
                    double rangeStart[] = new double[rangeCount];
                    double rangeEnd[] = new double[rangeCount];
                    double start, end;
                    start = resultMin;
                    for (int r = 0; r < rangeCount; r++)
                        {
                        end = start + resultStep;
                        // Labels read like "03: 4.00 to 6.00", with negative bounds formatted by
                        // the parenthesised pattern.
                        rangeString[r] = charutil.formatNumber(r, "00") + ": ";
                        if (start < 0)
                            rangeString[r] += charutil.formatNumber(start, "(#.00)");
                        else
                            rangeString[r] += charutil.formatNumber(start, "#.00");
                        rangeString[r] += (" to ");
                        if (end < 0)
                            rangeString[r] += charutil.formatNumber(end, "(#.00)");
                        else
                            rangeString[r] += charutil.formatNumber(end, "#.00");
                        rangeStart[r] = start;
                        rangeEnd[r] = end;
                        start += resultStep;
                        }
                    // Each record c gets the summary figures, and its "Result" value is read back
                    // and matched to the bucket whose start it reaches and whose end it stays
                    // below.
                    if (resdrv != null) //write back results
                        {
                        for (int c = 0; c < count; c++)
                            {
                            resdrv.putFieldAbsolute("Result_Mean", c, new Double(resultMean));
                            resdrv.putFieldAbsolute("Result_Stdev", c, new Double(resultSD));
                            resdrv.putFieldAbsolute("Result_Min", c, new Double(resultMin));
                            resdrv.putFieldAbsolute("Result_Max", c, new Double(resultMax));
                            double value = ((Double) resdrv.getFieldAbsolute("Result", c)).doubleValue();
                            boolean matchFound = false;
                            for (int r = 0; !matchFound && r < rangeCount; r++)
                                {
                                if (value >= rangeStart[r] && value < rangeEnd[r])
                                    {
                                    resdrv.putFieldAbsolute("Range_Number", c, new Integer(r));
                                    resdrv.putFieldAbsolute("Range_Start", c, new Double(rangeStart[r]));
                                    resdrv.putFieldAbsolute("Range_End", c, new Double(rangeEnd[r]));
                                    resdrv.putFieldAbsolute("Range_Name", c, rangeString[r]);
                                    resdrv.putFieldAbsolute("Range_Step", c, new Double(resultStep));
                                    matchFound = true;
                                    }
                                }
                            }
                        }
                    // Results are bucketed by how many whole standard deviations their absolute
                    // value spans, capped at 3, and counted separately for negative and
                    // non-negative values: with standard deviation 2, -5 gives floor(2.5) = 2 and
                    // is counted in the negative bucket 2.
                    for (int c = 0; c < count; c++)
                        {
                        int index = (int) Math.floor(Math.abs(result[c]) / resultSD);
                        if (index > 3) index = 3;
                        if (result[c] < 0)
                            resultSD_2_NegCounts[index]++;
                        else
                            resultSD_2_Counts[index]++;
                        }
                    // The text has five lines: mean and standard deviation; minimum, maximum and
                    // count; negative bucket counts from 3 down to 0; non-negative bucket counts
                    // from 0 up to 3; and the same counts as percentages of count in that order.
                    StringBuilder sb = new StringBuilder();
                    sb.append(charutil.formatNumber(resultMean, "0.0000") + "," + charutil.formatNumber(resultSD, "0.0000"));
                    sb.append("\n" + charutil.formatNumber(resultMin, "0.0000") + "," +
                              charutil.formatNumber(resultMax, "0.0000") + "," +
                              Integer.toString(count));
                    sb.append("\n" + Integer.toString(resultSD_2_NegCounts[3]));
                    sb.append("," + Integer.toString(resultSD_2_NegCounts[2]));
                    sb.append("," + Integer.toString(resultSD_2_NegCounts[1]));
                    sb.append("," + Integer.toString(resultSD_2_NegCounts[0]));
                    sb.append("\n" + Integer.toString(resultSD_2_Counts[0]));
                    sb.append("," + Integer.toString(resultSD_2_Counts[1]));
                    sb.append("," + Integer.toString(resultSD_2_Counts[2]));
                    sb.append("," + Integer.toString(resultSD_2_Counts[3]));
                    sb.append("\n" + charutil.formatNumber((double) resultSD_2_NegCounts[3] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_NegCounts[2] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_NegCounts[1] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_NegCounts[0] / count, "0.00%"));
                    sb.append("\n" + charutil.formatNumber((double) resultSD_2_Counts[0] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_Counts[1] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_Counts[2] / count, "0.00%"));
                    sb.append("," + charutil.formatNumber((double) resultSD_2_Counts[3] / count, "0.00%"));
                    o = sb.toString();
                    }
                break;

            //hyperlink that opens an inspect window
            case 848:
                if (paramCount > 3)
                    {
                    // Arguments are the topic, the usage, the detail ID and the link text.
                    String topTopic = convertToString(Variables.get(Params.get(0)));
                    String usageID = convertToString(Variables.get(Params.get(1)));
                    String detailID = convertToString(Variables.get(Params.get(2)));
                    String linkText = convertToString(Variables.get(Params.get(3)));
                    String viewID = "";
                    // Topic and usage choose one of four fixed view IDs: "Support" or any other
                    // topic, crossed with "faq" or any other usage, all compared ignoring case.
                    if (topTopic.equalsIgnoreCase("Support"))
                        {
                        if (usageID.equalsIgnoreCase("faq"))
                            viewID = "0cVuWKjO";
                        else
                            viewID = "9nUXGTqk";
                        }
                    else
                        {
                        if (usageID.equalsIgnoreCase("faq"))
                            viewID = "Q22G5riA";
                        else
                            viewID = "W0P46QjQ";
                        }
                    String s = "";
                    s += "<span class='hyperlink'\r\n";
                    // Text placed in the onClick handler is escaped for JavaScript first and for
                    // HTML second, because it sits in a JavaScript string inside an HTML
                    // attribute: O'Neil becomes O\'Neil and then O\&#39;Neil, which the attribute
                    // decodes back to O\'Neil for the script.
                    s += ("onClick=\"openInspectWindow('" + escapeHtmlText(escapeJsString(linkText)) + "','ViewID=" + viewID +
                          "&TaskID=" + escapeHtmlText(escapeJsString(detailID)) + "')\">\r\n");
                    // The visible link text is only HTML-escaped, since it is element content and
                    // not script.
                    s += (escapeHtmlText(linkText) + "\r\n");
                    s += ("</span>");
                    o = s;
                    }
                break;

            //content of an https request
            case 849:
                if (paramCount > 0)
                    {
                    // Any exception from the request, including one from the argument conversion,
                    // gives an empty string and a level 4 log entry.
                    try
                        {
                        paramString = convertToString(Variables.get(Params.get(0)));
                        o = httpsrequest.getContent(paramString);
                        }
                    catch (Exception e)
                        {
                        o = "";
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3",
                                            Thread.currentThread(), e, 4, "Error in getHttpsContent");
                        }
                    }
                break;

            //week in year
            case 850:
                if (paramCount > 0)
                    {
                    // WEEK_OF_YEAR follows the default locale's calendar rules for the first day
                    // of the week and the minimal days in the first week.
                    java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                    gc.setTime(convertToDate(Variables.get(Params.get(0))));
                    o = new Double(gc.get(java.util.GregorianCalendar.WEEK_OF_YEAR));
                    }
                break;

            //crc of the concatenated parameters
            case 851:
                if (paramCount > 0)
                    {
                    String s = "";
                    // All arguments are joined without separators, skipping empty values and the
                    // value "0".
                    for (int funcParamIndex = 0; funcParamIndex < Params.size(); funcParamIndex++)
                        {
                        String tmp = convertToString(Variables.get(Params.get(funcParamIndex)));
                        if (tmp.length() > 0 && !tmp.equals("0"))
                            {
                            // A value of at least ten characters with dashes at positions 4 and 7
                            // is taken as a yyyy-MM-dd date and rewritten in MM-dd-yyyy order
                            // before it is appended.
                            if (tmp.length() >= 10 && tmp.charAt(4) == '-' && tmp.charAt(7) == '-')
                                //looks like a date
                                {
                                Date d = dateutil.parseDate(tmp, "yyyy-MM-dd");
                                tmp = dateutil.formatDate(d, "MM-dd-yyyy");
                                }
                            s += tmp;
                            }
                        }
                    System.out.println("getCrcFilename(" + s + ")=" + charutil.crc(s.toUpperCase()));
                    MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression",
                                        Thread.currentThread(), null, 3, "getCrcFilename s=" + s.toUpperCase());
                    // The joined text is upper-cased before the CRC, so values that differ only in
                    // case give the same result.
                    o = charutil.crc(s.toUpperCase());
                    }
                break;

            //quarter in year
            case 852:
                if (paramCount > 0)
                    {
                    java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                    gc.setTime(convertToDate(Variables.get(Params.get(0))));
                    // Calendar months are zero-based, so month / 3 floored plus 1 gives the
                    // quarter: May is month 4, 4 / 3.0 = 1.33, floored to 1, quarter 2.
                    int month = gc.get(java.util.GregorianCalendar.MONTH);
                    double q = (month / 3.0);
                    o = new Double(1 + Math.floor(q));
                    }
                break;

            //quarter start
            case 853:
                if (paramCount >= 0)
                    {
                    // Arguments are an offset in quarters (default 0) and a base date (default
                    // now); only the default "now" is cut to midnight.
                    int quarterOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    o = dateutil.getQuarterStart(quarterOffset, baseDate);
                    }
                break;

            //quarter end
            case 854:
                if (paramCount >= 0)
                    {
                    // Same argument handling as the quarter-start function, but the result is the
                    // end of the offset quarter.
                    int quarterOffset = paramCount > 0 ? (int) convertToNumber(Variables.get(Params.get(0))) : 0;
                    java.util.Date baseDate = paramCount > 1 ? convertToDate(Variables.get(Params.get(1))) :
                                              new java.util.Date();
                    if (paramCount <= 1) //today without the time
                        {
                        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
                        cal.setTime(baseDate);
                        cal.set(java.util.GregorianCalendar.HOUR_OF_DAY, 0);
                        cal.set(java.util.GregorianCalendar.MINUTE, 0);
                        cal.set(java.util.GregorianCalendar.SECOND, 0);
                        cal.set(java.util.GregorianCalendar.MILLISECOND, 0);
                        baseDate = cal.getTime();
                        }
                    o = dateutil.getQuarterEnd(quarterOffset, baseDate);
                    }
                break;
            }

        return o;
        }

    /**
     * Replaces the five characters that are special in HTML text and attributes with entities;
     * because it works one character at a time, entities it writes are never escaped again, so
     * "a&b" becomes "a&amp;b" in one step.
     */
    private static String escapeHtmlText(String value)
        {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
            {
            char c = value.charAt(i);
            switch (c)
                {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
                }
            }
        return sb.toString();
        }

    private static String escapeJsString(String value)
        {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
            {
            char c = value.charAt(i);
            switch (c)
                {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default: sb.append(c);
                }
            }
        return sb.toString();
        }
    }
