/*
 * Splits a time span, minute by minute, into regular, first-overtime and second-overtime hours for
 * each clock hour, skipping minutes inside an excluded range. getHourlyHours does the work and
 * memoises each table in a static cache keyed by its arguments. getHours reads one level and hour
 * from that table.
 */
package utility.backoffice;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class TLaborDetail {
  /**
   * Shared by all callers; the tables it holds are the same objects returned to callers.
   */
  private static Hashtable hResults = new Hashtable();
  /**
   * Index 0 is regular time, 1 the first overtime tier and 2 the second; Level must be 0 to 2.
   */
  private static String LevelName[] = { "Reg","Ot1","Ot2"};
  // This gets regular/overtime hours allocated to each hour that the clock crosses over.
  //  It is accurate to the minute.
  public static double getHours(
          int Hour,int Level,Date dtStart,Date dtEnd,Date dtRangeStart,Date dtRangeEnd,
                                 double lngFirstOvertime,double lngLastOvertime) {
    // Hour is 0 to 23 in the default time zone; a level and hour with no minutes return 0.
    Hashtable h = getHourlyHours(dtStart,dtEnd,dtRangeStart,dtRangeEnd,lngFirstOvertime,lngLastOvertime);
    String key = LevelName[Level] + Integer.toString(Hour);
    if (h.containsKey(key)) {
      return (((Double)h.get(key)).doubleValue());
    }
    else
      return 0;
  }

  /**
   * Returns a table keyed like "Reg8", "Ot116" or "Ot217", with hours as Doubles; keys with no
   * minutes are left out.
   */
  public static Hashtable getHourlyHours(Date dtStart,Date dtEnd,Date dtRangeStart,Date dtRangeEnd,
                                 double lngFirstOvertime,double lngLastOvertime) {
    // return in form RegHR, Ot1HR, or Ot2HR
    long ms1 = dtStart.getTime();
    long ms2 = dtEnd.getTime();
    long ms3 = dtRangeStart.getTime();
    long ms4 = dtRangeEnd.getTime();
    // memoize results
    String key = Long.toString(ms1) + Long.toString(ms2) + Long.toString(ms3) + Long.toString(ms4) + Double.toString(lngFirstOvertime) + Double.toString(lngLastOvertime);
    if (hResults.containsKey(key)) {
      return (Hashtable)hResults.get(key);
    }
    else {
      // if the number of entries in this cache is above 100, junk it
      if (hResults.size() > 100) {
        hResults.clear();
      }
    }
    long minutesTotal = (ms2-ms1) / 1000L / 60L;
    // excluded minutes are not counted below, so they are taken out of the total
    minutesTotal -= Math.max(0L, Math.min(ms2, ms4) - Math.max(ms1, ms3)) / 1000L / 60L;
    // The overtime hour counts are converted to minutes keeping any fraction; 1.5 becomes 90
    // minutes.
    long minutesFirstOvertime = Math.round(lngFirstOvertime * 60.0);
    // regular time ends where the first and last overtime minutes begin
    long minutesRegular = minutesTotal - minutesFirstOvertime - Math.round(lngLastOvertime * 60.0);

    Date dt;
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(dtStart);
    double minutesCumulative = 0;
    boolean timeExcluded = false;
    int level;
    int hour;
    int additive[][] = new int[3][24];
    // increment each minute
    while (gc.getTime().getTime() < ms2) {
      // check for time range
      dt = gc.getTime();
      ms1 = dt.getTime();
      // Minutes in [dtRangeStart, dtRangeEnd) are dropped and do not advance minutesCumulative, so
      // the overtime tiers shift later by the excluded time.
      timeExcluded = (ms1 >= ms3 && ms1 < ms4);
      if (!timeExcluded) {
        // increment regular/ot or other
        level = 0;
        if (minutesCumulative >= minutesRegular) {
          if (minutesCumulative < minutesRegular + minutesFirstOvertime) {
            level = 1;
          }
          else
            level = 2;
        }
        hour = gc.get(Calendar.HOUR_OF_DAY);
        additive[level][hour]++;
        minutesCumulative += 1;
      }
      gc.add(Calendar.MINUTE,1);
    }
    Hashtable htbl = new Hashtable();
    for (int j=0;j<3;j++) {
      for (int hr=0;hr<24;hr++) {
        if (additive[j][hr] != 0) {
          // Minute counts are turned into hours here, so 30 minutes becomes 0.5.
          htbl.put(LevelName[j] + Integer.toString(hr),new Double((double)additive[j][hr] / 60.0));
        }
      }
    }
    hResults.put(key,htbl);
    return htbl;
  }
}
