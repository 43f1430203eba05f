package utility;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

//----------------------------------------------------------------------------
// Date helpers. The program's own text forms are month first: a date is
// "MM-dd-yyyy", a time "HH:mm:ss:SSS" and a date-time "MM-dd-yyyy HH:mm:ss:SSS"
// (see objectutil.convertFieldTypeToString); parsing also takes the
// "yyyy-MM-dd" forms that web pages and data feeds send.
// Week days are Calendar values, 1 = Sunday ... 7 = Saturday.
//----------------------------------------------------------------------------
public class dateutil
{
    public static final String DEFAULT_DATE_PATTERN = "MM-dd-yyyy";

    // tried in order; the first that takes the whole text wins
    private static final String[] DATE_PATTERNS = {
        "MM-dd-yyyy HH:mm:ss:SSS", "MM-dd-yyyy HH:mm:ss", "MM-dd-yyyy HH:mm", "MM-dd-yyyy hh:mma", "MM-dd-yyyy",
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss:SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "EEE MMM dd HH:mm:ss zzz yyyy" };
    private static final String[] TIME_PATTERNS = {
        "HH:mm:ss:SSS", "HH:mm:ss", "HH:mm", "hh:mm:ssa", "hh:mma", "hha" };

    //----------------------------------------------------------------------------
    // formatting
    //----------------------------------------------------------------------------
    public static String formatDate(Date d)
    {
        return formatDate(d, DEFAULT_DATE_PATTERN);
    }

    public static String formatDate(long d)
    {
        return formatDate(new Date(d), DEFAULT_DATE_PATTERN);
    }

    public static String formatDate(Calendar c, String pattern)
    {
        return formatDate(c == null ? null : c.getTime(), pattern);
    }

    // A null date gives "", an empty pattern the default date form.
    public static String formatDate(Date d, String pattern)
    {
        if (d == null)
            return "";
        if (pattern == null || pattern.length() == 0)
            pattern = DEFAULT_DATE_PATTERN;
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    // 0 = date, 1 = time, 2 = date and time (the spinner editors' forms)
    public static SimpleDateFormat getDateTimeFormat(int kind)
    {
        switch (kind)
        {
            case 0:  return new SimpleDateFormat(DEFAULT_DATE_PATTERN);
            case 1:  return new SimpleDateFormat("HH:mm:ss");
            default: return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        }
    }

    // the program's own date text, as set in "$" tokens
    public static String makeAspectDate(Date d)
    {
        return formatDate(d, DEFAULT_DATE_PATTERN);
    }

    //----------------------------------------------------------------------------
    // parsing: null when the text is no date (parseDateTime gives epoch 0)
    //----------------------------------------------------------------------------
    public static Date parseDate(String s, String pattern)
    {
        if (pattern == null || pattern.length() == 0)
            return parseDate(s);
        return parseDate(s, new SimpleDateFormat(pattern));
    }

    public static Date parseDate(String s, DateFormat format)
    {
        if (s == null || format == null)
            return null;
        try
        {
            return format.parse(s.trim());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Takes any of the date and date-time forms above; '/' may stand for '-'
    // and 'T' may join a date to its time.
    public static Date parseDate(String s)
    {
        if (s == null)
            return null;
        s = s.trim().replace('/', '-');
        if (s.length() > 10 && s.charAt(10) == 'T')
            s = s.substring(0, 10) + " " + s.substring(11);
        return parseWhole(s, DATE_PATTERNS);
    }

    public static Date parseDateTime(String s)
    {
        Date d = parseDate(s);
        if (d == null)
            d = parseTime(s);
        return d == null ? new Date(0) : d;
    }

    public static Date parseTime(String s)
    {
        if (s == null)
            return null;
        return parseWhole(s.trim().replace(" ", "").toUpperCase(), TIME_PATTERNS);
    }

    private static Date parseWhole(String s, String[] patterns)
    {
        if (s.length() == 0)
            return null;
        for (int i = 0; i < patterns.length; i++)
        {
            SimpleDateFormat f = new SimpleDateFormat(patterns[i], Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        return null;
    }

    //----------------------------------------------------------------------------
    // days
    //----------------------------------------------------------------------------
    // the date at midnight
    public static Date date(Date d)
    {
        if (d == null)
            return null;
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    // compares the days only: <0, 0 or >0
    public static int compDate(Date d1, Date d2)
    {
        return date(d1).compareTo(date(d2));
    }

    public static Date incrementMonth(Date d, int months)
    {
        Calendar cal = calendar(d);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    // the latest date on or before d that falls on the named week day ("Mon",
    // "monday", ...); null when the name is no day
    public static Date getLastOccurrenceOfDay(Date d, String dayName)
    {
        String name = dayName == null ? "" : dayName.trim().toLowerCase(Locale.US);
        String[] days = new DateFormatSymbols(Locale.US).getWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY && name.length() > 0; day++)
            if (days[day].toLowerCase(Locale.US).startsWith(name))
                return getWeekStart(0, date(d), day);
        return null;
    }

    //----------------------------------------------------------------------------
    // periods: the start or end day of the period holding the base date, moved
    // by offset periods; the base date's time of day is kept.
    //----------------------------------------------------------------------------
    public static Date getWeekStart(int offset, Date base, int weekStartDay)
    {
        Calendar cal = calendar(base);
        int first = ((weekStartDay - 1) % 7 + 7) % 7 + 1;
        int back = (cal.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        cal.add(Calendar.DATE, 7 * offset - back);
        return cal.getTime();
    }

    public static Date getWeekEnd(int offset, Date base, int weekStartDay)
    {
        return addDays(getWeekStart(offset, base, weekStartDay), 6);
    }

    public static Date getMonthStart(int offset, Date base)
    {
        Calendar cal = calendar(base);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        return cal.getTime();
    }

    public static Date getMonthEnd(int offset, Date base)
    {
        return addDays(getMonthStart(offset + 1, base), -1);
    }

    public static Date getQuarterStart(int offset, Date base)
    {
        Calendar cal = calendar(base);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        cal.add(Calendar.MONTH, 3 * offset);
        return cal.getTime();
    }

    public static Date getQuarterEnd(int offset, Date base)
    {
        return addDays(getQuarterStart(offset + 1, base), -1);
    }

    // A year of whole weeks: it starts on the week-start day of its week
    // number weekInYear, week 1 being the week that holds 1 January.
    public static Date getYearStart(int offset, Date base, int weekStartDay, int weekInYear)
    {
        Calendar cal = calendar(base);
        int year = cal.get(Calendar.YEAR);
        if (base.before(yearStart(base, year, weekStartDay, weekInYear)))
            year--;
        else if (!base.before(yearStart(base, year + 1, weekStartDay, weekInYear)))
            year++;
        return yearStart(base, year + offset, weekStartDay, weekInYear);
    }

    public static Date getYearEnd(int offset, Date base, int weekStartDay, int weekInYear)
    {
        return addDays(getYearStart(offset + 1, base, weekStartDay, weekInYear), -1);
    }

    private static Date yearStart(Date base, int year, int weekStartDay, int weekInYear)
    {
        Calendar cal = calendar(base);
        cal.set(year, Calendar.JANUARY, 1);
        return getWeekStart(weekInYear - 1, cal.getTime(), weekStartDay);
    }

    //----------------------------------------------------------------------------
    // business days: a day runs from the rollover time ("HH:mm") to the next
    // day's rollover, and is named by the date it starts on (at midnight).
    //----------------------------------------------------------------------------
    public static Date getCurrentBusinessDay(String rolloverTime)
    {
        Date now = new Date();
        Date today = date(now);
        Date rollover = parseTime(rolloverTime);
        if (rollover != null)
        {
            Calendar r = calendar(rollover);
            long since = now.getTime() - today.getTime();
            if (since < (r.get(Calendar.HOUR_OF_DAY) * 60L + r.get(Calendar.MINUTE)) * 60000L)
                return date(addDays(today, -1));
        }
        return today;
    }

    public static Date getLastBusinessDay(String rolloverTime)
    {
        return date(addDays(getCurrentBusinessDay(rolloverTime), -1));
    }

    public static Date getCurrentWeekStart(String rolloverTime, int weekStartDay)
    {
        return getWeekStart(0, getCurrentBusinessDay(rolloverTime), weekStartDay);
    }

    public static Date getCurrentWeekEnd(String rolloverTime, int weekStartDay)
    {
        return getWeekEnd(0, getCurrentBusinessDay(rolloverTime), weekStartDay);
    }

    public static Date getLastWeekStart(String rolloverTime, int weekStartDay)
    {
        return getWeekStart(-1, getCurrentBusinessDay(rolloverTime), weekStartDay);
    }

    public static Date getLastWeekEnd(String rolloverTime, int weekStartDay)
    {
        return getWeekEnd(-1, getCurrentBusinessDay(rolloverTime), weekStartDay);
    }

    //----------------------------------------------------------------------------
    // time zone of this machine
    //----------------------------------------------------------------------------
    // hours from GMT on the given date, daylight saving included
    public static double getGMTOffset(Date d)
    {
        return TimeZone.getDefault().getOffset(d.getTime()) / 3600000.0;
    }

    public static boolean InDaylightSavings(Date d)
    {
        return TimeZone.getDefault().inDaylightTime(d);
    }

    //----------------------------------------------------------------------------
    private static Calendar calendar(Date d)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        return cal;
    }

    private static Date addDays(Date d, int days)
    {
        Calendar cal = calendar(d);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }
}
