/*
 * Converts values between text, boxed numbers, booleans and dates according to integer field-type
 * codes, and builds Swing fonts. convertStringToFieldType parses text into the boxed type a code
 * calls for, convertFieldTypeToString renders such values back, and getErrorValue gives a fallback
 * of the matching type. The is*Field predicates and convertToCommonType group codes into boolean,
 * number, date and char families. Date text is tried against a chain of SimpleDateFormat patterns,
 * then dateutil, and a final failure is logged through the shared MainWin. applyPattern formats a
 * value with a number, date, case-name or "=" formula pattern.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.Font;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class objectutil {
    /**
     * Captured from Aspect.MainWin once, when this class is initialized, so a later reassignment
     * of Aspect.MainWin is not seen here; used only to log failed date parses.
     */
    private static TMainWin MainWin = Aspect.MainWin;

    /**
     * Null gives "". A Double gets up to twelve fraction digits, with no grouping and no trailing
     * zeros, so 2.50 gives "2.5" and 1234567.0 gives "1234567". Other objects use toString.
     */
    public static String convertToString(Object value)
    {
        if(value == null) return "";
        if(value instanceof Double) {
            NumberFormat nf = NumberFormat.getInstance();
            // The pattern is applied only when the locale's instance is a DecimalFormat; otherwise
            // that instance's own defaults format the number.
            if (nf instanceof DecimalFormat) {
                DecimalFormat df = (DecimalFormat) nf;
                df.applyPattern("#.############");
            }
            return nf.format((double) value);
        }
        return value.toString();
    }

    /**
     * Null and any type not listed, such as Character, give 0.0. true gives 1.0 and false 0.0,
     * Strings are parsed by charutil.dval, and every other listed number type is widened to
     * double.
     */
    public static double convertToNumber(Object value)
    {
        if(value == null) return 0.0;
        if(value instanceof Boolean)
        {
            if((boolean)value)
                return 1.0;
            else
                return 0.0;
        }
        else if(value instanceof Byte)
            return (double) ((byte) value);
        else if(value instanceof String)
            return charutil.dval((String)value);
        else if(value instanceof Short)
            return (double) ((short) value);
        else if(value instanceof Integer)
            return (double) ((int) value);
        else if(value instanceof Long)
            return (double) ((long) value);
        else if(value instanceof  Float)
            return (double) ((float) value);
        else if(value instanceof Double)
            return (double) value;
        else if(value instanceof java.util.Date)
        {
            java.util.Date date = (java.util.Date) value;
            // A Date becomes its milliseconds since the epoch, so new Date(1000) gives 1000.0.
            return date.getTime();
        }
        return 0.0;
    }

    /**
     * Returns a boxed value whose type depends on the code, or null for a code no case lists.
     * strvalue is dereferenced for number, string and date codes, so null there raises
     * NullPointerException.
     */
    public static Object convertStringToFieldType(int fieldtype, String strvalue, int diskindex)
    {
        Object value = null;
        SimpleDateFormat dateformat = null;
        String s = strvalue;
        // '$' is removed only for codes isNumberField accepts, so "$12.50" under code 9 becomes
        // "12.50". Codes 5 and 16 are not in that set and keep the '$'.
        if(isNumberField(fieldtype) && strvalue.indexOf('$') >= 0)
            s = charutil.removeChar(strvalue,'$');

        switch (fieldtype)
        {
            case 1:
            case 19:
            case 25:
                value = (boolean) charutil.boolval(s);
                break;

            case 9:
            case 12:
                value = (double) charutil.dval(s);
                break;

            // The text is parsed to a byte, passed through charutil.unsignedByteToInt and boxed as
            // an Integer.
            case 2:
            case 16:
                value = (byte) charutil.byteval(s);
                value = (int) charutil.unsignedByteToInt((byte)value);
                value = new Integer((int)value);
                break;

            case 4:
            case 5:
                int i16 = 0;
                // When charutil.strcmpi returns 0 against the placeholder "{diskindex}", the
                // caller's diskindex is used instead of parsing the text.
                if(charutil.strcmpi(s, "{diskindex}") == 0)
                    i16 = diskindex;
                else
                    i16 = charutil.shortval(s);
                // Code 5 goes through charutil.unsignedShortToInt. Code 4 narrows to short, so
                // out-of-range values wrap: a diskindex of 40000 becomes -25536.
                if(fieldtype == 5)
                    value = (int) charutil.unsignedShortToInt((short) i16);
                else
                    value = new Integer((short) i16);
                break;

            case 6:
            case 7:
                value = new Integer((int) charutil.ival(s));
                break;

            case 8:
                value = new Float((float)charutil.fval(s));
                break;

            // String codes keep the text unchanged. '$' is not stripped because none of these
            // codes are number codes.
            case 3:
            case 11:
            case 15:
            case 20:
            case 22:
            case 24:
            case 26:
                value = new String(s);
                break;

        case 10:
        case 13:
        case 18:
        case 21:

            // Empty text for a date code yields the current time, not an error.
            if(s.length() == 0)
            {
                value = new java.util.Date();
                break;
            }

            try
            {
                // Code 21 tries its patterns in order, each in its own try, so a failure leaves
                // value null and the next pattern is tried. SimpleDateFormat.parse accepts a
                // matching prefix and ignores the rest, so longer patterns must come first;
                // otherwise text carrying a time would match a date-only pattern and lose its
                // time.
                if(fieldtype == 21)
                {
                    // The year-first patterns are tried only when index 4 holds '-'. An uppercase
                    // 'T' between date and time is turned into a space so these patterns can
                    // match.
                    if(s.length() > 4 && s.charAt(4) == '-')
                    {
                        if(s.toUpperCase().indexOf('T') > 0)
                            s = charutil.replaceChar(s, 'T', ' ');

                        if(value == null)
                        {
                            try
                            {
                                dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                value = dateformat.parse(s);
                            } catch(Exception e) {value = null;}
                        }

                        if(value == null)
                        {
                            try
                            {
                                dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                value = dateformat.parse(s);
                            } catch(Exception e) {value = null;}
                        }

                        if(value == null)
                        {
                            try
                            {
                                dateformat = new SimpleDateFormat("yyyy-MM-dd");
                                value = dateformat.parse(s);
                            } catch(Exception e) {value = null;}
                        }
                    }

                    if(value == null)
                    {
                        try
                        {
                            // Covers the weekday name, month name, time, zone, year layout.
                            dateformat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            dateformat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            dateformat = new SimpleDateFormat("MM-dd-yyyy HH:mm Z");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            // This is the layout convertFieldTypeToString writes for codes 13 and
                            // 21. It must precede "MM-dd-yyyy HH:mm:ss", which would otherwise
                            // accept the prefix and drop the milliseconds.
                            dateformat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            // 12-hour clock followed directly by an AM/PM marker, as in
                            // "…07:15PM".
                            dateformat = new SimpleDateFormat("MM-dd-yyyy hh:mma");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            dateformat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            dateformat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    // The date-only pattern is allowed only for text exactly 10 characters long,
                    // so longer text is not truncated to its date part.
                    if(value == null && s.length() == 10)
                    {
                        try
                        {
                            dateformat = new SimpleDateFormat("MM-dd-yyyy");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        //try time-only formats
                        try
                        {
                            // Time-only text parses to that time on the epoch day.
                            dateformat = new SimpleDateFormat("HH:mm:ss");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }

                    if(value == null)
                    {
                        try
                        {
                            dateformat = new SimpleDateFormat("HH:mm");
                            value = dateformat.parse(s);
                        } catch(Exception e) {value = null;}
                    }
                }
                else if(fieldtype == 13)
                {
                    // Year-first text is split into its first 10 characters and everything after
                    // index 10, joined by a space, so whatever separator stands at index 10 ('T'
                    // or a space) is replaced. Text shorter than 11 characters throws and falls to
                    // the dateutil fallback below. Other text must match the layout
                    // convertFieldTypeToString writes for code 13.
                    if (s.charAt(4) == '-')
                        value = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.substring(0, 10) + " " + s.substring(11));
                    else
                        value = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS").parse(s);
                }
                else if(fieldtype == 18)
                {
                    // An 'A' or 'P' after the first character selects 12-hour parsing. "M" is
                    // appended if missing, so "9:30P" becomes "9:30PM". The colon count then
                    // chooses the pattern: two colons give "hh:mm:ssa", none give "hha", and any
                    // other count gives "hh:mma". Other text uses the 24-hour layout with
                    // milliseconds that convertFieldTypeToString writes for code 18.
                    if (s.toUpperCase().indexOf("A") > 0 || s.toUpperCase().indexOf("P") > 0)
                    {
                        if(s.toUpperCase().charAt(s.length()-1) != 'M')
                            s = s + "M";

                        int v = 0;
                        for(int i=0; i < s.length(); i++)
                            if(s.charAt(i) == ':')
                                v++;

                        if (v == 2)
                            dateformat = new SimpleDateFormat("hh:mm:ssa");
                        else if(v == 0)
                            dateformat = new SimpleDateFormat("hha");
                        else
                            dateformat = new SimpleDateFormat("hh:mma");
                    }
                    else
                        dateformat = new SimpleDateFormat("HH:mm:ss:SSS");
                    value = dateformat.parse(s);
                }
                else
                {
                    try
                    {
                        // Code 10 uses the default locale's SHORT date style, then MEDIUM. If both
                        // fail, the exception goes to the fallback below.
                        value = DateFormat.getDateInstance(DateFormat.SHORT).parse(s);
                    }
                    catch(Exception e3)
                    {
                        value = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(s);
                    }
                }
            } catch(Exception e2)
            {
                // Only exceptions from codes 13, 18 and 10 arrive here. Code 21 catches every
                // failure itself, so when all of its patterns fail, null is returned without this
                // fallback. Codes 13, 18 and 21 use dateutil.parseDateTime and code 10 uses
                // dateutil.parseDate.
                if(fieldtype == 21)
                    value = dateutil.parseDateTime(s);
                else if(fieldtype == 13)
                    value = dateutil.parseDateTime(s);
                else if(fieldtype == 18)
                    value = dateutil.parseDateTime(s);
                else
                    value = dateutil.parseDate(s);

                // If dateutil also yields null, the failure is logged and the current time is
                // substituted, so the caller gets a Date rather than null.
                if(value == null) {
                    MainWin.appendToLog("objectutil", "convertStringToFieldType", Thread.currentThread(), e2, 4, "Error parsing date3: " + s);
                    value = new java.util.Date();
                }
            }
            break;
        }
        return value;
    }

    /**
     * Null gives "" and any String is returned trimmed, whatever the code. Other values are cast
     * to the type the code implies, so a mismatched type for a boolean, date or 4/5 code raises
     * ClassCastException. Unlisted codes give "".
     */
    public static String convertFieldTypeToString(int fieldtype, Object value)
    {
        String s = "";
        if(value == null) return "";
        if(value instanceof String) return ((String) value).trim();

        switch (fieldtype)
        {
            case 1:
            case 19:
                s = ((Boolean)value).toString();
                break;

            // Code 25 is rendered as "Y" or "N" rather than "true" or "false".
            case 25:
                if((Boolean)value)
                    s = "Y";
                else
                    s = "N";
                break;

            case 3:
            case 11:
            case 15:
            case 20:
            case 22:
            case 24:
            case 26:
                // A non-String value under a string code renders only if it is an Integer or a
                // Double, the latter as in convertToString. Any other type gives "".
                if(value instanceof Integer)
                    s = ((Integer)value).toString();
                else if(value instanceof Double)
                {
                    NumberFormat nf = NumberFormat.getInstance();
                    if (nf instanceof DecimalFormat) {
                        DecimalFormat df = (DecimalFormat) nf;
                        df.applyPattern("#.############");
                    }
                    s = nf.format((double) value);
                }
                break;
            case 10:
                SimpleDateFormat df2 = new SimpleDateFormat("MM-dd-yyyy");
                s = df2.format((java.util.Date) value);
                break;
            case 13:
            case 21:
                // This matches the first layout convertStringToFieldType tries for non-year-first
                // code 13 text, and one in the code 21 chain, so these values survive a round trip
                // with milliseconds.
                SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
                s = df.format((java.util.Date) value);
                break;
            case 18:
                // This matches the 24-hour layout convertStringToFieldType parses for code 18.
                SimpleDateFormat df5 = new SimpleDateFormat("HH:mm:ss:SSS");
                s = df5.format((java.util.Date) value);
                break;

            case 2:
            case 16:
                s = value.toString();
                break;

            case 4:
            case 5:
                s = ((Integer)value).toString();
                break;

            // Code 6 truncates non-Integer numbers through intValue, so 3.9 gives "3". Code 8 uses
            // toString, so a Float 2.5 gives "2.5".
            case 6:
            case 8:
                if(value instanceof Integer)
                    s = ((Integer)value).toString();
                else if(fieldtype == 6)
                    s = Integer.toString(((Number)value).intValue());
                else
                    s = value.toString();
                break;

            case 7:
            case 9:
            case 12:
                // Doubles use the same twelve-digit pattern as convertToString. Long, Integer and
                // Byte use toString, and other types such as Float give "".
                if(value instanceof Double)
                {
                    NumberFormat nf = NumberFormat.getInstance();
                    if (nf instanceof DecimalFormat) {
                        DecimalFormat df3 = (DecimalFormat) nf;
                        df3.applyPattern("#.############");
                    }
                    s = nf.format((double) value);
                } else if(value instanceof Long)
                    s = ((Long)value).toString();
                else if(value instanceof Integer)
                    s = ((Integer)value).toString();
                else if(value instanceof Byte)
                    s = ((Byte)value).toString();
                break;
            default:
                s = "";
                break;
        }
        return s.trim();
    }

    /**
     * Gives a zero-like value of the type convertStringToFieldType produces for the same code:
     * Integer 0, "", false, Double or Float 0, or the epoch Date. Unlisted codes give the String
     * "error".
     */
    public static Object getErrorValue(int fieldType)
    {
        Object errvalue = null;
        switch (fieldType)
        {
            case 2:
            case 16:
                errvalue = (int) 0;
                break;
            case 3:
            case 11:
            case 15:
            case 20:
            case 22:
            case 24:
            case 26:
                errvalue = "";
                break;
            case 4:
            case 5:
                errvalue = (int) 0;
                break;

            case 6:
            case 7:
                errvalue = new Integer(0);
                break;

            case 1:
            case 19:
            case 25:
                errvalue = (boolean) false;
                break;
            case 9:
            case 12:
                errvalue = (double) 0.00;
                break;
            case 8:
                errvalue = (float) 0.00;
                break;
            case 10:
            case 13:
            case 18:
            case 21:
                errvalue = new Date(0);
                break;
            default:
                errvalue = "error";
        }
        return errvalue;
    }

    /**
     * Starts from a new JLabel's font, the look-and-feel default. "default" with size 0 and style
     * 0 returns it unchanged. For "default", a nonzero size is applied first and then style 1, 2
     * or 3 (bold, italic, both); any other nonzero style is ignored. fontname must not be null.
     */
    public static Font makeFont(String fontname, int fontstyle, int fontsize)
    {
        JLabel jlbl = new JLabel();
        Font cf = jlbl.getFont();

        if(fontname.equalsIgnoreCase("default") && fontsize == 0 && fontstyle == 0)
            return cf;

        if(fontname.equalsIgnoreCase("default"))
        {
            if(fontsize != 0)
                cf = cf.deriveFont((float)fontsize);

            if(fontstyle != 0)
            {
                switch (fontstyle)
                {
                    case 1:
                        cf = cf.deriveFont(Font.BOLD);
                        break;
                    case 2:
                        cf = cf.deriveFont(Font.ITALIC);
                        break;
                    case 3:
                        cf = cf.deriveFont(Font.BOLD|Font.ITALIC);
                        break;
                }
            }
        }
        else
        {
            // For a named font, a zero size or style is taken from the default font, so ("Serif",
            // 0, 14) gives Serif at the default style and size 14. The style goes straight to
            // Font, where 1 and 2 equal Font.BOLD and Font.ITALIC.
            if (fontsize== 0)
                fontsize= cf.getSize();
            if (fontstyle == 0)
                fontstyle= cf.getStyle();

            Font f = new Font(fontname, fontstyle, fontsize);
            return f;
        }
        return cf;
    }

    /**
     * This takes size before style, while makeFont takes style before size; the arguments are
     * swapped in the call.
     */
    public static void setFont(JComponent jComp, String fontname, int fontsize, int fontstyle)
    {
        jComp.setFont(makeFont(fontname, fontstyle, fontsize));
    }

    public static boolean isBooleanField(int fieldtype)
    {
        if(fieldtype == 1 || fieldtype == 25 || fieldtype == 19)
            return true;
        return false;
    }

    /**
     * Codes 5 and 16, which convertStringToFieldType parses as numbers, are not in this set, so
     * convertToCommonType returns them unchanged.
     */
    public static boolean isNumberField(int fieldtype)
    {
        if(fieldtype == 2 || fieldtype == 9 || fieldtype == 6 || fieldtype == 8 || fieldtype == 4 || fieldtype == 7 || fieldtype == 12)
            return true;
        return false;
    }

    public static boolean isDateField(int fieldtype)
    {
        if(fieldtype == 10 || fieldtype == 13 || fieldtype == 18 || fieldtype == 21)
            return true;
        return false;
    }

    /**
     * Code 22 is absent here, although the conversion methods treat it like the other string
     * codes, so convertToCommonType returns 22 unchanged.
     */
    public static boolean isCharField(int fieldtype)
    {
        if(fieldtype == 3 || fieldtype == 11 || fieldtype == 15 || fieldtype == 20 || fieldtype == 24 || fieldtype == 26)
            return true;
        return false;
    }

    /**
     * Families are checked in the order boolean, number, date, char. Codes in none are returned as
     * given, so 25 gives 19, 12 gives 9 and 22 gives 22.
     */
    public static int convertToCommonType(int fieldtype)
    {
        /* convert types to canonical form */
        if(isBooleanField(fieldtype)) fieldtype = 19;
        else if(isNumberField(fieldtype)) fieldtype = 9;
        else if(isDateField(fieldtype)) fieldtype = 21;
        else if(isCharField(fieldtype)) fieldtype = 3;
        return fieldtype;
    }

    /**
     * Any boxed numeric zero is true, including -0.0, since -0.0 == 0.0. Strings match only the
     * listed spellings, ignoring case, so "0.00000" and " 0" are false. Null and other types are
     * false.
     */
    public static boolean isZero(Object value)
    {
        if(value instanceof Double && (double)value == 0.0)
            return true;
        else if(value instanceof Float && ((Float)value).doubleValue() == 0.0)
            return true;
        else if(value instanceof Byte && (byte)value == 0)
            return true;
        else if(value instanceof Short && (short)value == 0)
            return true;
        else if(value instanceof Integer && (int)value == 0)
            return true;
        else if(value instanceof Long && (long)value == 0L)
            return true;
        else if(value instanceof String)
        {
            if(((String)value).equalsIgnoreCase("0.0000"))
                return true;
            else if(((String)value).equalsIgnoreCase("0.000"))
                return true;
            else if(((String)value).equalsIgnoreCase("0.00"))
                return true;
            else if(((String)value).equalsIgnoreCase("0.0"))
                return true;
            else if(((String)value).equalsIgnoreCase("0"))
                return true;
            else if(((String)value).equalsIgnoreCase("0.00%"))
                return true;
            else if(((String)value).equalsIgnoreCase("0.0%"))
                return true;
            else if(((String)value).equalsIgnoreCase("0%"))
                return true;
        }
        return false;
    }

    /**
     * '|' in the pattern is turned into ',' so grouping can be written with '|'. With an English
     * locale, 1234.5 under "#|##0.00" gives "1,234.50".
     */
    public static String applyPattern(Object value, String pattern)
    {
        String newvalue = objectutil.convertToString(value);
        String javapattern = charutil.replaceChar(pattern,'|',',');
        NumberFormat nf = NumberFormat.getInstance();

        // A case name such as "uppercase" applied to a number returns the plain string, so 5 gives
        // "5".
        if(!(value instanceof String) && javapattern.toUpperCase().indexOf("CASE")>=0)
        {
            //case-changing patterns don't apply to non-string values
            return newvalue;
        }

        if(javapattern.length() == 0)
          return newvalue;
        else
        {
            // The formula is evaluated from the unmodified pattern, so any '|' in it is kept, and
            // the value is bound as the constant "#value".
            if(pattern.startsWith("="))
            {
                // A value whose string form starts with "test" prints a stack trace to standard
                // error; the result is unchanged.
                if(objectutil.convertToString(value).startsWith("test"))
                    new Throwable().printStackTrace();
                TFormulaEvaluator fe = new TFormulaEvaluator();
                fe.setConstant("#value", value);
                Object newvalue2 = fe.getFormulaValue(pattern);
                return objectutil.convertToString(newvalue2);
            }
            else
            {
                // Dates are excluded because a date pattern such as "MM-dd-yyyy" would be handed
                // to DecimalFormat.applyPattern.
                if(nf instanceof DecimalFormat && !(value instanceof java.util.Date))
                    ((DecimalFormat) nf).applyPattern(javapattern);

                if(value instanceof java.util.Date)
                {
                    SimpleDateFormat dc = new SimpleDateFormat(javapattern);
                    newvalue = dc.format((java.util.Date) value);
                }
                else
                {
                    // Every numeric type is widened to double before formatting. A String whose
                    // pattern is not a case name, and types such as Boolean, return the
                    // convertToString result unchanged.
                    if(value instanceof Double)
                        newvalue = nf.format((double) value);
                    else if(value instanceof Float)
                        newvalue = nf.format((double)((float)value));
                    else if(value instanceof Long)
                        newvalue = nf.format((double)((long)value));
                    else if(value instanceof Integer)
                        newvalue = nf.format((double)((int)value));
                    else if(value instanceof Short)
                        newvalue = nf.format((double)((short)value));
                    else if(value instanceof Byte)
                        newvalue = nf.format((double)((byte)value));
                        //case
                    else if (value instanceof String)
                    {
                        if (javapattern.equalsIgnoreCase("lowercase")) newvalue = ((String) value).toLowerCase();
                        else if (javapattern.equalsIgnoreCase("uppercase")) newvalue = ((String) value).toUpperCase();
                        else if (javapattern.equalsIgnoreCase("titlecase")) newvalue = charutil.toTitleCase((String)value);
                        else if (javapattern.equalsIgnoreCase("sentencecase")) newvalue = charutil.toSentenceCase((String)value);
                    }
                }
                return newvalue;
            }
        }
    }

    /**
     * Date codes get SimpleDateFormat patterns and numeric codes get DecimalFormat patterns for
     * applyPattern. Codes 8, 9 and 12 show two decimals, so 1234.5 gives "1,234.50", while integer
     * codes get grouping without decimals. Other codes, 16 among them, get "", which applyPattern
     * treats as no formatting.
     */
    public static String getDefaultPattern(int slotfieldtype)
    {
        String s;
        switch (slotfieldtype)
        {
            case 10:
                s = "MM-dd-yyyy";
                break;

            case 13:
            case 21:
                s = "MM-dd-yyyy HH:mm:ss";
                break;

            case 18:
                s = "HH:mm:ss";
                break;

            case 8:
            case 9:
            case 12:
                s = "###,###,###,##0.00";
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                s = "###,###,###,###";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Guesses a type name from text. Empty text gives "char", and "true" or "false" in any case
     * gives "boolean". value must not be null.
     */
    public static String getFieldType(String value)
    {
        if(value.length() == 0)
            return "char";

        int DotCnt = 0;
        int SlashCnt = 0;
        int ColonCnt = 0;
        int DashCnt = 0;

        value = value.toUpperCase();

        if(value.equals("TRUE") || value.equals("FALSE"))
            return "boolean";

        boolean IsNumber = true;
        boolean IsDate = true;

        for(int idx = 0; idx < value.length(); idx++)
        {
            char chr = value.charAt(idx);
            boolean digit = chr >= '0' && chr <= '9';

            if(chr == '-')
                DashCnt++;
            if(chr == '/')
                SlashCnt++;
            if(chr == ':')
                ColonCnt++;
            if(chr == '.')
                DotCnt++;

            //not a number
            if(IsNumber && !digit)
            {
                // Any character other than a digit, '.', ',', '$' or '-' rules out a number.
                if(!(chr == '.' || chr == ',' || chr == '$' || chr == '-'))
                    IsNumber = IsNumber && digit;
                // '$' and '-' are allowed only at index 0, so "-3.5" and "$5" stay numbers but
                // "1-2" does not.
                if((chr == '-' || chr == '$') && idx > 0) IsNumber = false;
            }

            if(IsDate && !digit && chr != '/' && chr != '-' && chr != ':' && chr != ' ')
                IsDate = IsDate && digit;
        }

        // Any dot gives "Double", so "1.2.3" does too. No digit is required, so "." gives "Double"
        // and "-" gives "int". "1,000" gives "int".
        if(IsNumber)
        {
            if(DotCnt > 0)
                return "Double";
            else if(SlashCnt == 0 && DashCnt <= 1)
                return "int";
        }
        // Date text may hold only digits, '/', '-', ':' and spaces.
        if(IsDate)
        {
            // Exactly one colon and length 5, as in "12:30", gives "time". One colon with two
            // slashes or two dashes gives "datetime". With two colons, two slashes or dashes give
            // "date" below, and without them "12:30:45" falls through to "char".
            if(ColonCnt == 1)
            {
                if(value.length() == 5)
                    return "time";
                else if(SlashCnt == 2 || DashCnt == 2)
                    return "datetime";
            }
            // A 7-character year-month form, with '-' or '/' at index 4, gives "date".
            if (value.length() == 7 && (value.charAt(4) == '-' || value.charAt(4) == '/'))
                return "date";

            if (SlashCnt == 2 || DashCnt == 2)
                return "date";
        }
        return "char";
    }
}
