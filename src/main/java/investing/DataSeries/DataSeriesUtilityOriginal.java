/*
 * Loads daily series from locally stored FRED-style tab files and Alpha Vantage-style CSV files
 * and returns them as lists of TDataSeriesObj, optionally asking a formula-driven driver to
 * refresh a file first. getDataSeriesValues routes a series ID to the matching reader, and each
 * reader keeps a one-entry static cache keyed by ID and date range. addMissingDates and
 * addDatesToCurrent turn a list into one record per calendar day. The index arithmetic in getCAGR,
 * the yearly windows in getValueRatios and the date-filtered exports all depend on that daily
 * spacing. On top of the readers sit correlation ranking across many series, rolling price-ratio
 * statistics written to CSV files and driver fields, interval-filtered exports, and a table of
 * start and end prices for every pair of years.
 */
package investing.DataSeries;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.statistics;

public class DataSeriesUtilityOriginal
{
     /**
      * Main window handle, used for logging and for resolving the Temporary_Files token in output
      * paths.
      */
     private static TMainWin MainWin = Aspect.MainWin;
     /**
      * Single-entry cache of the last FRED read. The list itself is handed back to callers, and
      * addMissingDates inserts into that same list, so a later cache hit returns it with those
      * insertions already made.
      */
     private static ArrayList LastFredSeriesValues = null;
     /**
      * Cache key parts: the ID is compared case-insensitively, and both range bounds must match to
      * the millisecond.
      */
     private static String LastFredSeriesID = "";
     private static long LastFredSeriesDt1 = 0;
     private static long LastFredSeriesDt2 = 0;
     /**
      * Same single-entry cache for Alpha Vantage reads, with the same sharing of the returned list
      * object.
      */
     private static ArrayList LastAlphaVantageSeriesValues = null;
     private static String LastAlphaVantageSeriesID = "";
     private static long LastAlphaVantageSeriesDt1 = 0;
     private static long LastAlphaVantageSeriesDt2 = 0;

     /**
      * Reads the whole history, from the epoch to now, with auto-update enabled. Because the end
      * bound is the current time in milliseconds, consecutive calls rarely produce the same cache
      * key.
      */
     static public ArrayList getDataSeriesValues(String SeriesID)
     {
          return getDataSeriesValues(SeriesID, new Date(0), new Date(), true);
     }

     /**
      * Range read that never triggers a refresh, so a missing file yields an empty list.
      */
     static public ArrayList getDataSeriesValues(String SeriesID, Date Date1, Date Date2)
     {
          return getDataSeriesValues(SeriesID, Date1, Date2, false);
     }

     /**
      * Asks DataSeriesInfo which source owns the ID and delegates to that reader, with a second
      * classification attempt before giving up. Returns null, not an empty list, when neither
      * source recognizes the ID, so callers that pass the result straight to addMissingDates need
      * a recognized ID.
      */
     static public ArrayList getDataSeriesValues(String SeriesID, Date Date1, Date Date2, boolean AutoUpdate)
     {
          if (DataSeriesInfo.isFredDataSeries(SeriesID))
          {
               return getFredDataSeriesValues(SeriesID, Date1, Date2, AutoUpdate);
          }
          else if (DataSeriesInfo.isAlphaVantageDataSeries(SeriesID))
          {
               return getAlphaVantageDataSeriesValues(SeriesID, Date1, Date2, AutoUpdate);
          }
          else
          {
               // The second attempt runs with both shared ID fields in DataSeriesInfo cleared and
               // uses the two-argument FRED check.
               DataSeriesInfo.FredSeriesID = "";
               DataSeriesInfo.AlphaVantageSeriesID = "";
               if (DataSeriesInfo.isFredDataSeries(SeriesID, true))
               {
                    return getFredDataSeriesValues(SeriesID, Date1, Date2, AutoUpdate);
               }
               else if (DataSeriesInfo.isAlphaVantageDataSeries(SeriesID))
               {
                    return getAlphaVantageDataSeriesValues(SeriesID, Date1, Date2, AutoUpdate);
               }
               else
               {
                    // Reached only when both classification passes fail.
                    System.out.println("Series is neither Fred or AlphaVantage: [" + SeriesID + "]");
               }
          }
          return null;
     }

     /**
      * Fills calendar-day gaps in place and returns the same list. For each adjacent pair it takes
      * the earlier record's day at midnight plus one day. If that is not the later record's day,
      * it inserts a copy of the earlier prices, dated that day, with the last three constructor
      * values set to zero and IsAddedDate set. The insert lands at index i, so the next pass
      * compares the new record with the same later record and fills the gap one day at a time.
      * Example: Fri then Mon becomes Fri, Sat, Sun, Mon.
      */
     static public ArrayList addMissingDates(ArrayList arSeries)
     {
          GregorianCalendar Cal1 = new GregorianCalendar();
          GregorianCalendar Cal2 = new GregorianCalendar();
          Date Date1 = new Date();
          Date Date2 = new Date();
          TDataSeriesObj Series1;

          // Expects ascending records with no two on the same calendar day. The size is re-read on
          // every pass because insertions grow the list.
          for (int i = 1; i < arSeries.size(); i++)
          {
               long         Date00;
               long         Date11;
               TDataSeriesObj Series0;

               Date00 = ((TDataSeriesObj)arSeries.get(i - 1)).Date;
               Date11 = ((TDataSeriesObj)arSeries.get(i)).Date;
               Date1.setTime(Date00);
               Date2.setTime(Date11);
               Cal1.setTime(Date1);
               // Time-of-day is cleared on both calendars, so records stamped at different hours
               // of the same day compare as equal.
               Cal1.set(Cal1.HOUR_OF_DAY, 0);
               Cal1.set(Cal1.MINUTE, 0);
               Cal1.set(Cal1.SECOND, 0);
               Cal1.set(Cal1.MILLISECOND, 0);
               Cal1.add(Cal1.DAY_OF_MONTH, 1);
               Cal2.setTime(Date2);
               Cal2.set(Cal2.HOUR_OF_DAY, 0);
               Cal2.set(Cal2.MINUTE, 0);
               Cal2.set(Cal2.SECOND, 0);
               Cal2.set(Cal2.MILLISECOND, 0);
               if (Cal1.getTime().getTime() != Cal2.getTime().getTime())
               {
                    Series0 = (TDataSeriesObj)arSeries.get(i - 1);
                    // Inserted records carry the previous prices forward, so later ratios and
                    // growth rates see a flat price across weekends and holidays.
                    Series1 = new TDataSeriesObj(Cal1.getTime(), Series0.Open, Series0.High, Series0.Low, Series0.Close, Series0.Adjusted_Close, 0, 0, 0);
                    arSeries.add(i, Series1);
                    Series1.IsAddedDate = true;
               }
          }
          return arSeries;
     }

     /**
      * Appends one record per day after the last record, up to and including yesterday. Each new
      * record is built from the last record with the new date, and the same list is returned.
      * Example: a last record on Wednesday with today being Saturday adds Thursday and Friday. An
      * empty list is returned unchanged.
      */
     static public ArrayList addDatesToCurrent(ArrayList arSeries)
     {
          GregorianCalendar CalToday = new GregorianCalendar();
          TDataSeriesObj SeriesEnd, SeriesAdd;
          long lastDate;
          GregorianCalendar CalEnd = new GregorianCalendar();

          CalToday.setTime(new Date());
          CalToday.set(CalToday.HOUR_OF_DAY, 0);
          CalToday.set(CalToday.MINUTE, 0);
          CalToday.set(CalToday.SECOND, 0);
          CalToday.set(CalToday.MILLISECOND, 0);
          // Stepping back one day keeps today itself out of the appended range.
          CalToday.add(CalToday.DAY_OF_MONTH, -1);

          if (arSeries.size() == 0)
          {
               return arSeries;
          }

          SeriesEnd = (TDataSeriesObj)arSeries.get(arSeries.size() - 1);
          lastDate = SeriesEnd.Date;
          CalEnd.setTime(new Date(lastDate));
          CalEnd.set(CalEnd.HOUR_OF_DAY, 0);
          CalEnd.set(CalEnd.MINUTE, 0);
          CalEnd.set(CalEnd.SECOND, 0);
          CalEnd.set(CalEnd.MILLISECOND, 0);
         
          // The end date is also normalized to midnight, so the comparison is purely by day.
          // Nothing is added when the last record is already yesterday or later.
          while (CalEnd.getTime().getTime() < CalToday.getTime().getTime())
          {
               CalEnd.add(CalEnd.DATE, 1);
               SeriesAdd = new TDataSeriesObj(CalEnd.getTime(), SeriesEnd);
               arSeries.add(SeriesAdd);
          }
          
          return arSeries;
     }

     /**
      * Reads a FRED-style file in which each line after the first holds a yyyy-MM-dd date, a tab,
      * the value and a further tab. Returns, in file order, the records dated within Date1..Date2
      * inclusive. With AutoUpdate, a missing or stale file is refreshed through the formula
      * evaluator first. Without it, a missing file yields an empty list that is not cached.
      */
     static public ArrayList getFredDataSeriesValues(String SeriesID, Date Date1, Date Date2, boolean AutoUpdate)
     {
          boolean EndLoop;
          int i = 0, i2 = 0, LineNum;
          double Value = 0, LastValue = 0;
          Date DateTemp;
          ArrayList arSeries = new ArrayList();
          int iPos1, iPos2;
          int i2Pos1, i2Pos2;
          String Fname;
          String DateText;
          String ValueText;
          String Contents;
          String Line;

          // A cache hit returns the identical list object from the previous read with the same ID
          // and bounds.
          if (LastFredSeriesID.equalsIgnoreCase(SeriesID)
               && (Date1.getTime() == LastFredSeriesDt1)
               && (Date2.getTime() == LastFredSeriesDt2))
          {
               return LastFredSeriesValues;
          }

          Fname = DataSeriesInfo.getFredFilename(SeriesID);
          if (dosutil.fileExists(Fname) == false)
          {
               if (AutoUpdate)
               {
                    // The driver refresh is requested through the formula evaluator before the
                    // file is read below.
                    TFormulaEvaluator.eval("updateDependentDriver(Investing_Fred_Time_Series,\"SeriesID=" + SeriesID + "\",false)");
                    System.out.println("getFredDataSeriesValues updated1 series: " + SeriesID);
               }
               else
               {
                    // Empty result for a missing file without auto-update; the cache is left
                    // untouched.
                    return arSeries;
               }
          }
          else if (AutoUpdate)
          {
               // An existing file counts as stale when its modification time, passed through
               // dateutil.date, is earlier than the requested end passed through the same call.
               if (dateutil.date(dosutil.fileModified(Fname)).getTime() < dateutil.date(Date2).getTime())
               {
                    TFormulaEvaluator.eval("updateDependentDriver(Investing_Fred_Time_Series,\"SeriesID=" + SeriesID + "\",false)");
                    System.out.println("getFredDataSeriesValues updated1 series: " + SeriesID);
                    System.out.println("Modified1=" + dateutil.formatDate(dosutil.fileModified(Fname), "MM-dd-yyyy HH:mm:ss" ) + " Modified2=" + dateutil.formatDate(Date2, "MM-dd-yyyy HH:mm:ss" ));
               }
          }
          Contents = TAsciiInput.getEntireFile(Fname);
          // Guarantees the final line has a terminator, so the newline search below also finds it.
          if (Contents.endsWith("\r\n") == false)
          {
              Contents = Contents + "\r\n";
          }

          // Starts after the first newline, so the header line is never parsed.
          i = Contents.indexOf('\n') + 1;

          i2 = Contents.indexOf('\n', i);
          EndLoop = false;
          Line = "";
          LineNum = 0;
          // indexOf returns -1 once no newline remains, which ends the loop. EndLoop ends it early
          // once a date beyond Date2 is seen.
          while ((EndLoop == false) && (i2 > 0))
          {
               // The extracted line excludes the carriage return and the one character before it.
               Line = Contents.substring(i, i2 - 2);

               iPos1 = Line.indexOf('\t');

               if (iPos1 >= 0)
               {
                    i2Pos1 = iPos1;
                    iPos2 = Line.indexOf('\t', iPos1 + 1);
                    i2Pos2 = iPos2;
                    // A line needs a second tab after the value; lines with only one tab are
                    // skipped.
                    if (iPos2 > 0)
                    {
                         DateText = Line.substring(0, iPos1);

                         // Only a ten-character first column is parsed as a date, so any other
                         // first column is ignored.
                         if (DateText.length() == 10) //yyyy-MM-dd e.g. 1940-01-01
                         {
                              DateTemp = dateutil.parseDate(DateText, "yyyy-MM-dd");
                              if ((DateTemp.getTime() >= Date1.getTime())
                                   && (DateTemp.getTime() <= Date2.getTime()))
                              {
                                   // A value that fails to parse drops only that line, because the
                                   // exception is swallowed.
                                   try
                                   {
                                        ValueText = Line.substring(i2Pos1 + 1, i2Pos2).trim();
                                        // A blank or "." value repeats the last parsed value,
                                        // which starts at 0, so gaps before the first real value
                                        // become 0. Example: 1.5, ".", 2.0 yields 1.5, 1.5, 2.0.
                                        Value = LastValue;
                                        if ((ValueText.length() > 0) && (ValueText.equals(".") == false))
                                        {
                                             Value = Double.parseDouble(ValueText);
                                             LastValue = Value;
                                        }
                                        arSeries.add(new TDataSeriesObj(DateTemp, Value));
                                   }
                                   catch (Exception e)
                                   {
                                   }
                              }
                              else if (DateTemp.getTime() > Date2.getTime())
                              {
                                   // Stopping at the first date past Date2 relies on the file
                                   // being in ascending date order.
                                   EndLoop = true;
                              }
                         }
                    }
                    LineNum = LineNum + 1;
               }
               i = i2 + 1;
               i2 = Contents.indexOf('\n', i2 + 1);
          }

          // The cache is refreshed only on this full-read path.
          LastFredSeriesValues = arSeries;
          LastFredSeriesID = SeriesID;
          LastFredSeriesDt1 = Date1.getTime();
          LastFredSeriesDt2 = Date2.getTime();
          return arSeries;

     }


     /**
      * Reads an Alpha Vantage-style CSV whose data lines hold a date followed by open, high, low,
      * close, adjusted close, volume and dividend, each followed by a comma. Returns the records
      * dated within Date1..Date2 inclusive. Refresh and missing-file handling mirror the FRED
      * reader.
      */
     static public ArrayList getAlphaVantageDataSeriesValues(String SeriesID, Date Date1, Date Date2, boolean AutoUpdate)
     {
          boolean EndLoop;
          int i = 0, i2 = 0, LineNum;
          Date DateTemp;
          double vOpen, vHigh, vLow, vClose, vAdjClose, vDividend;
          long vVolume;
          ArrayList arSeries = new ArrayList();
          // Positions of successive commas; each field is cut out between two of them.
          int iPos[] = new int[8];
          String Fname;
          String DateText;
          String Contents;
          String Line;

          if (LastAlphaVantageSeriesID.equalsIgnoreCase(SeriesID)
               && (Date1.getTime() == LastAlphaVantageSeriesDt1)
               && (Date2.getTime() == LastAlphaVantageSeriesDt2))
          {
               return LastAlphaVantageSeriesValues;
          }

          // A missing file without auto-update returns an empty list below and leaves the cache
          // untouched.
          Fname = DataSeriesInfo.getAlphaVantageFilename(SeriesID);
          if (dosutil.fileExists(Fname) == false)
          {
               if (AutoUpdate)
               {
                    TFormulaEvaluator.eval("updateDependentDriver(Investing_Alpha_Vantage_Stock_Quote,\"SeriesID=" + SeriesID + "\",false)");
                    System.out.println("getAlphaVantageDataSeriesValues updated series: " + SeriesID);
               }
               else
               {
                    return arSeries;
               }
          }
          else if (AutoUpdate)
          {
               // Same staleness rule as the FRED reader: refreshed when the file's modification
               // date is earlier than Date2.
               if (dateutil.date(dosutil.fileModified(Fname)).getTime() < dateutil.date(Date2).getTime())
               {
                    TFormulaEvaluator.eval("updateDependentDriver(Investing_Alpha_Vantage_Stock_Quote,\"SeriesID=" + SeriesID + "\",false)");
                    System.out.println("getAlphaVantageDataSeriesValues updated series: " + SeriesID);
               }
          }
          Contents = TAsciiInput.getEntireFile(Fname);
          if (Contents.endsWith("\r\n") == false)
          {
              Contents = Contents + "\r\n";
          }

          i = Contents.indexOf('\n') + 1;

          i2 = Contents.indexOf('\n', i);
          EndLoop = false;
          Line = "";
          LineNum = 0;
          while ((EndLoop == false) && (i2 > 0))
          {
               Line = Contents.substring(i, i2 - 2);

               iPos[0] = Line.indexOf(',');
               for (int x = 1; x < 8; x++)
               {
                     iPos[x] = Line.indexOf(',', iPos[x - 1] + 1);
               }
               // Rows whose eighth comma position is not positive are skipped.
               if (iPos[7] > 0)
               {
                    //Skip the first line
                    DateText = Line.substring(0, iPos[0]);
                    // A hyphen at index 4 marks a yyyy-MM-dd date, which keeps the header and
                    // other non-data lines out.
                    if (DateText.charAt(4) == '-')
                    {
                         DateTemp = dateutil.parseDate(Line.substring(0, iPos[0]), "yyyy-MM-dd");
                         // Unlike the FRED reader, there is no early exit past Date2, so every
                         // line is scanned.
                         if ((DateTemp.getTime() >= Date1.getTime())
                              && (DateTemp.getTime() <= Date2.getTime()))
                         {
                              // Number format errors here are not caught and leave the method, so
                              // the cache is not updated for that call.
                              vOpen = Double.parseDouble(Line.substring(iPos[0] +1, iPos[1]));
                              vHigh = Double.parseDouble(Line.substring(iPos[1] +1, iPos[2]));
                              vLow = Double.parseDouble(Line.substring(iPos[2] +1, iPos[3]));
                              vClose = Double.parseDouble(Line.substring(iPos[3] +1, iPos[4]));
                              vAdjClose = Double.parseDouble(Line.substring(iPos[4] +1, iPos[5]));
                              // Volume is parsed as a whole number, so a decimal volume throws.
                              vVolume = Long.parseLong(Line.substring(iPos[5] +1, iPos[6]));
                              vDividend = Double.parseDouble(Line.substring(iPos[6] +1, iPos[7]));
                              // Inserting at index 0 reverses file order: a newest-first file
                              // gives an oldest-first list.
                              arSeries.add(0, new TDataSeriesObj(DateTemp, vOpen, vHigh, vLow, vClose, vAdjClose, vVolume, vDividend, 0));
                         }
                    }
                    LineNum = LineNum + 1;
               }
               i = i2 + 1;
               i2 = Contents.indexOf('\n', i2 + 1);
          }
          LastAlphaVantageSeriesValues = arSeries;
          LastAlphaVantageSeriesID = SeriesID;
          LastAlphaVantageSeriesDt1 = Date1.getTime();
          LastAlphaVantageSeriesDt2 = Date2.getTime();

          return arSeries;

     }

     /**
      * Correlates one series against each ID in arCompareTo and keeps results whose absolute
      * correlation is at least MinCorrelation. Values are raw closes, or closes divided by the
      * same day's index close when Index is non-blank. When CAGR_Years is non-zero, they are
      * CAGR_Years-year growth rates of either. Lag pairs each primary date with the compare record
      * Lag positions earlier. Side above 0 keeps positives, below 0 negatives, 0 both.
      */
     static public ArrayList getCorrelations(String strSeries, String[] arCompareTo, String Index, Date dSeriesStart, Date dSeriesEnd, int Side, int maxResults, boolean Sample, int Lag, double MinCorrelation, int CAGR_Years)
     {
          ArrayList arSeries;
          ArrayList arCompare;
          ArrayList arResult = new ArrayList();
          ArrayList arNewResult = new ArrayList();
          Hashtable hashIndex = null;
          ArrayList arIndexSeries;
          long lDateKey;

          arSeries = getDataSeriesValues(strSeries, dSeriesStart, dSeriesEnd);
          // CAGR reaches back Years*365 list positions, so the primary series must first have one
          // record per day.
          if (CAGR_Years != 0)
          {
               arSeries = addMissingDates(arSeries);
          }
          // A blank or one-character index name disables normalization.
          if (Index.trim().length() > 1)
          {
               // The index series runs to now rather than dSeriesEnd, so its dates cover every
               // primary date up to today.
               arIndexSeries = getDataSeriesValues(Index, dSeriesStart, new Date());
               if (arIndexSeries != null)
               {
                    arIndexSeries = addMissingDates(arIndexSeries);
                    System.out.println("getCorrelations got index series for " + Index + " Count=" + arIndexSeries.size());
                    // Keyed by the exact millisecond timestamp, so lookups below hit only when the
                    // primary record carries the identical timestamp.
                    hashIndex = new Hashtable();
                    for (int i2 = 0; i2 < arIndexSeries.size(); i2++)
                    {
                         TDataSeriesObj Rec;

                         Rec = (TDataSeriesObj)arIndexSeries.get(i2);
                         lDateKey = Rec.Date;
                         hashIndex.put(new Long(lDateKey), Rec);
                    }
               }
               else
               {
                    System.out.println("getCorrelations: Unable to get series for index: " + Index);
               }
          }
          GregorianCalendar Cal1 = new GregorianCalendar();
          GregorianCalendar Cal2 = new GregorianCalendar();
          Date Date1 = new Date();
          Date Date2 = new Date();

          long lSeriesEnd = 0;
          for (int i = 0; i < arCompareTo.length; i++)
          {
               // Progress is printed every 100 IDs, and only for lists longer than 100.
               if ((arCompareTo.length > 100)
                    && (((i + 1) % 100) == 0))
               {
                    System.out.println("getCorrelations " + (i + 1) + " of " + arCompareTo.length + " result count=" + arResult.size());
               }

               // The primary series itself and blank entries are skipped.
               if (strSeries.equals(arCompareTo[i]) == false &&
                   arCompareTo[i].trim().length() > 0)
               {
                    // Each compare series is read over the same range as the primary; a null
                    // result is logged below and skipped.
                    arCompare = getDataSeriesValues(arCompareTo[i], dSeriesStart, dSeriesEnd);
                    if (arCompare != null && arCompare.size() > 0)
                    {
                         TDataSeriesObj FirstSeries;

                         FirstSeries = (TDataSeriesObj)arCompare.get(0);
                         lSeriesEnd = FirstSeries.Date;
                    }
                    if (arCompare != null)
                    {
                         double y[];
                         double x[];
                         int memcount;
                         int j, k;
                         long lDate = 0;

                         // Filling compare gaps makes j - Lag a shift of Lag calendar days rather
                         // than Lag trading records.
                         arCompare = addMissingDates(arCompare);

                         // Both arrays are sized to the primary series, and memcount never exceeds
                         // k, so they cannot overflow.
                         y = new double[arSeries.size()];
                         x = new double[arSeries.size()];
                         memcount = 0;
                         j = 0;
                         // A two-pointer merge: k walks the primary series and j the compare
                         // series, and the loop ends when either list runs out.
                         for (k = 0; (k < arSeries.size()) && (j < arCompare.size()); k++)
                         {
                              TDataSeriesObj CorrelateTo;
                              TDataSeriesObj Compare;

                              CorrelateTo = (TDataSeriesObj)arSeries.get(k);
                              Compare = (TDataSeriesObj)arCompare.get(j);
                              // Dates within four hours of each other are treated as the same day
                              if (Math.abs(CorrelateTo.Date - Compare.Date) <= (1000 * 60 * 60 * 4))
                              {
                                   int jth;

                                   // Example: with Lag 3 and a date match at j = 10, the compare
                                   // value comes from index 7. While j is below Lag, the match
                                   // contributes nothing.
                                   jth = j - Lag;
                                   if (jth >= 0)
                                   {
                                        if (hashIndex == null)
                                        {
                                             if (CAGR_Years == 0)
                                             {
                                                  //Create simple aligned values
                                                  y[memcount] = CorrelateTo.Close;
                                                  Compare = (TDataSeriesObj)arCompare.get(jth);
                                                  x[memcount] = Compare.Close;
                                                  // lDate keeps the first primary date that
                                                  // contributed a pair and is stored with the result.
                                                  if (lDate == 0)
                                                  {
                                                       lDate = CorrelateTo.Date;
                                                  }

                                                  memcount = memcount + 1;
                                             }
                                             else
                                             {
                                                  Double dCAGR1;
                                                  // A pair is formed only once both series have
                                                  // Years*365 earlier records behind the current
                                                  // positions.
                                                  dCAGR1 = getCAGR(arSeries, k, CAGR_Years);
                                                  if (dCAGR1 != null)
                                                  {
                                                       Double dCAGR2;

                                                       dCAGR2 = getCAGR(arCompare, jth, CAGR_Years);
                                                       if (dCAGR2 != null)
                                                       {
                                                            y[memcount] = dCAGR1;
                                                            x[memcount] = dCAGR2;
                                                            if (lDate == 0)
                                                            {
                                                                 lDate = CorrelateTo.Date;
                                                            }
                                                            memcount += 1;
                                                       }
                                                  }
                                             }
                                        }
                                        else
                                        {
                                             // The index divisor is looked up by the primary
                                             // record's date, and a zero index close drops the
                                             // pair.
                                             Long lKey = new Long(CorrelateTo.Date);
                                             if (hashIndex.containsKey(lKey))
                                             {
                                                  TDataSeriesObj IndexObj;
                                                  double IndexClose;

                                                  IndexObj = (TDataSeriesObj)hashIndex.get(lKey);
                                                  IndexClose = IndexObj.Close;
                                                  if (IndexClose != 0)
                                                  {
                                                       if (CAGR_Years == 0)
                                                       {
                                                            // Dividing both sides by the same index close
                                                            // expresses each as a multiple of the index on that
                                                            // day.
                                                            y[memcount] = CorrelateTo.Close / IndexClose;
                                                            Compare = (TDataSeriesObj)arCompare.get(jth);
                                                            x[memcount] = Compare.Close / IndexClose;
                                                            if (lDate == 0)
                                                            {
                                                                 lDate = CorrelateTo.Date;
                                                            }
                                                            memcount = memcount + 1;
                                                       }
                                                       else
                                                       {
                                                            Double dCAGR1;
                                                            dCAGR1 = getCAGR(arSeries, k, CAGR_Years, hashIndex);
                                                            if (dCAGR1 != null)
                                                            {
                                                                 Double dCAGR2;

                                                                 dCAGR2 = getCAGR(arCompare, jth, CAGR_Years, hashIndex);
                                                                 if (dCAGR2 != null)
                                                                 {
                                                                      y[memcount] = dCAGR1;
                                                                      x[memcount] = dCAGR2;
                                                                      if (lDate == 0)
                                                                      {
                                                                           lDate = CorrelateTo.Date;
                                                                      }
                                                                      memcount += 1;
                                                                 }
                                                            }
                                                       }
                                                  }
                                             }
                                             else
                                             {
                                                  System.out.println("getCorrelations hashIndex does not contain key: arCompare=" + arCompareTo[i] + " " + CorrelateTo.Date + " " + new Date(CorrelateTo.Date));
                                             }
                                        }
                                   }
                              }
                              else if (CorrelateTo.Date > lSeriesEnd)
                              {
                              }

                              // Advances j until the compare record is no earlier than the next
                              // primary date, so the next comparison lines up with the next
                              // primary day. On the last primary record, j is left as is.
                              if (k < arSeries.size() - 1)
                              {
                                   TDataSeriesObj Next2Comp;

                                   Next2Comp = (TDataSeriesObj)arSeries.get(k + 1);
                                   while ((Compare.Date < Next2Comp.Date)
                                        && (j < arCompare.size()))
                                   {
                                        j = j + 1;
                                        if (j < arCompare.size())
                                        {
                                             Compare = (TDataSeriesObj)arCompare.get(j);
                                        }
                                   }
                              }
                         }

                         double r;

                         r = 0;
                         // Fewer than ten pairs is reported but still correlated.
                         if (memcount < 10)
                         {
                              System.out.println("Count=" + memcount + " _CompareTo[i]=" + arCompareTo[i] + " arSeries,size=" + arSeries.size());
                         }
                         if (memcount > 0)
                         {
                              // The Sample flag is passed through to statistics.correlation. A NaN
                              // result, for example from a series that never changes, counts as
                              // zero correlation.
                              r = statistics.correlation(y, x, memcount, Sample);
                              if (Double.isNaN(r))
                              {
                                   r = 0.0;
                              }
                              if (Math.abs(r) >= MinCorrelation)
                              {
                                   TCorrelationResult Result;

                                   Result = new TCorrelationResult(arCompareTo[i], r, memcount, lDate);
                                   arCompareTo[i].toUpperCase();
                                   // binarySearch returns -(insertion point)-1 when no equal
                                   // element exists, so adding 1 and taking the absolute value
                                   // gives the insertion point. Example: -3 becomes 2. When an
                                   // equal element is found at n, the new result goes to n+1. This
                                   // keeps arResult in the order defined by TCorrelationResult's
                                   // comparison.
                                   arResult.add(Math.abs(Collections.binarySearch(arResult, Result) + 1), Result);
                              }
                         }
                    }
                    else
                    {
                         System.out.println("getCorrelations arCompare is null for " + arCompareTo[i]);
                    }
               }
               else
               {
                    System.out.println("getCorrelations arCompare is length is 0 for i=" + i);
               }
          }

          // With no positive limit, the full sorted list is returned and Side is ignored.
          if (maxResults <= 0)
          {
               return arResult;
          }

          int iCount = 0;
          // Takes results from the front while they are positive, up to maxResults; the first
          // non-positive one ends this pass.
          if (Side >= 0)
          {
               int i = 0;

               while ((i < arResult.size())
                   && (iCount < maxResults || maxResults < 0))
               {
                    TCorrelationResult Result;

                    Result = (TCorrelationResult)arResult.get(i);
                    if (Result.Correlation > 0)
                    {
                         arNewResult.add(Result);
                         iCount = iCount + 1;
                    }
                    else
                    {
                         break;
                    }
                    i = i + 1;
               }
          }
          int iCount2;

          iCount2 = 0;
          // Takes results from the last maxResults positions while they are negative; the first
          // non-negative one in that window ends the pass. Example: [0.9, 0.7, -0.2, -0.8] with
          // maxResults 2 and Side 0 returns 0.9, 0.7, -0.2, -0.8.
          if (Side <= 0)
          {
               int iMaxIndex = 0;

               iMaxIndex = Math.max(0, arResult.size() - maxResults);

               for (int i = iMaxIndex; (i < arResult.size()) && (iCount2 < maxResults || maxResults < 0); i++)
               {
                    TCorrelationResult Result;

                    Result = (TCorrelationResult)arResult.get(i);
                    if (Result.Correlation < 0)
                    {
                         arNewResult.add(Result);
                         iCount2 = iCount2 + 1;
                    }
                    else
                    {
                         break;
                    }
               }
          }

          return arNewResult;
     }

     /**
      * Covers the primary series and each ID in a value-comparison collection. For each, it
      * computes the daily ratio of adjusted closes and its rolling mean and standard deviation
      * over windows of 1, 2, 3 or more years. It writes one CSV per window and adds driver fields
      * whose formulas look those files up by date. It ends by writing the driver structure to a
      * debug file.
      */
     static public void getValueRatios(TAspectDriver Driver, String SeriesID, String CompareID)
     {
          String SeriesIDs;
          Date dSeriesStart, dSeriesEnd;
          ArrayList arSeries;
          ArrayList arCompare;
          boolean IsCompareIDDifferent;
          String Fname;
          Date Date_Text;
          StringBuilder sb[];

          System.out.println("getValueRatios SeriesID=" + SeriesID + " CompareID=" + CompareID);
          // The formula returns the collection keys joined by commas.
          SeriesIDs = (String)TFormulaEvaluator.eval("getCollection(Investing_Value_Comparison_Selected_Series_IDs_by_ID,true,\"coll=getValueComparisonSeriesIDs|CompareID=" + CompareID + "\",\"\",\",\",keys)");
          System.out.println("SeriesIDs=" + SeriesIDs);
          // The check is a case-insensitive substring match, so an ID that appears inside a longer
          // ID counts as present and is not prepended.
          if (SeriesIDs.toUpperCase().indexOf(SeriesID.toUpperCase()) < 0)
          {
               SeriesIDs = SeriesID + "," + SeriesIDs;
          }
          // Index 0 receives the Primary and Dollar labels below; when the primary ID was
          // prepended, it is that entry.
          String[] SeriesIDList = charutil.getSubStringArray(SeriesIDs, ',', true);
          if (SeriesIDList == null)
          {
               MainWin.appendToLog("DataSeriesUtility", "getValueRatios", Thread.currentThread(), null, 4, "Error: getValueRatios: No Series ID's to compare");
               return;
          }

          dSeriesStart = dateutil.parseDate("01-01-1901", "MM-dd-yyyy");
          dSeriesEnd = new Date();

          arSeries = getDataSeriesValues(SeriesID, dSeriesStart, dSeriesEnd);
          arSeries = addMissingDates(arSeries);
          for (int i = 0; i < SeriesIDList.length; i++)
          {
               IsCompareIDDifferent = false;
               long lDate;
               // When the first ratio file for this pair is newer than the compare series' data,
               // IsCompareIDDifferent becomes true. The CSV text is then neither rebuilt nor
               // rewritten, but the driver fields are still added.
               lDate = DataSeriesInfo.getFileModified(SeriesIDList[i]);
               if (lDate > 0)
               {
                    Fname = MainWin.Application.getTokenValue("Temporary_Files") + "ratio_" + SeriesID + "_" + SeriesIDList[i] + "_0.csv";
                    if (dosutil.fileExists(Fname)
                         && dosutil.fileModified(Fname).getTime() > lDate)
                    {
                         IsCompareIDDifferent = true;
                    }
               }
               arCompare = getDataSeriesValues(SeriesIDList[i], dSeriesStart, dSeriesEnd);
               arCompare = addMissingDates(arCompare);
               if (arCompare.size() == 0)
               {
                    continue;
               }

               long StartDate;

               // Starts at the latest of the two series' first dates and 1990-01-01.
               StartDate = Math.max(((TDataSeriesObj)arSeries.get(0)).Date, ((TDataSeriesObj)arCompare.get(0)).Date);
               StartDate = Math.max(StartDate, dateutil.parseDate("01-01-1990", "MM-dd-yyyy").getTime());
               // Skip records before the common start date
               int i2;
               for (i2 = 0; (i2 < arSeries.size())
                    && (((TDataSeriesObj)arSeries.get(i2)).Date < StartDate); i2++)
               {
               }
               int i3;
               for (i3 = 0; (i3 < arCompare.size())
                    && (((TDataSeriesObj)arCompare.get(i3)).Date < StartDate); i3++)
               {
               }
               // The loop below pairs records by position, which relies on both lists holding one
               // record per day from the same start.
               int Count = arSeries.size() - i2;
               int Count2 = arCompare.size() - i3;
               // Ratio entries stay 0 on days where the divisor is zero; RatioTemp is scratch
               // space for the window being averaged.
               double Ratio[] = new double[Count];
               double RatioTemp[] = new double[Count];
               // At most 100 yearly windows get CSV text.
               sb = new StringBuilder[100];
               for (int i4 = 0; i4 < sb.length; i4++)
               {
                    sb[i4] = new StringBuilder();
               }
               double Price1 = 0, Price2 = 0;
               // Comparing the series with itself uses a divisor of 1, so its ratio is its own
               // adjusted close.
               boolean IsPointsSeries = SeriesIDList[i].equalsIgnoreCase(SeriesID);
               int ValueRatioYears = 0;

               Date_Text = new Date();
               for (int i4 = 0; i4 < Count; i4++)
               {
                    TDataSeriesObj Obj;

                    Obj = (TDataSeriesObj)arSeries.get(i2);
                    Price1 = Obj.Adjusted_Close;
                    if (IsPointsSeries)
                    {
                         Price2 = 1;
                    }
                    else if (i3 < arCompare.size())
                    {
                         Price2 = ((TDataSeriesObj)arCompare.get(i3)).Adjusted_Close;
                    }
                    if (Price2 != 0)
                    {
                         Ratio[i4] = Price1 / Price2;
                    }
                    // The first day gets no CSV line.
                    if (i4 > 0)
                    {
                         int end;

                         // The window count grows by one every 365 days of data. Example: at i4 =
                         // 400, end is 2. Window 0 spans indices 35..400 (366 values), and window
                         // 1 is clamped to 0..400 (401 values).
                         end = (int)Math.floor(i4 / 365.0) + 1;
                         ValueRatioYears = Math.max(ValueRatioYears, end);
                         if (IsCompareIDDifferent == false)
                         {
                              for (int i5 = 0; i5 < end; i5++)
                              {
                                   int start;
                                   int len;

                                   start = Math.max(i4 - (i5 + 1) * 365, 0);
                                   len = i4 - start + 1;
                                   System.arraycopy(Ratio, start, RatioTemp, 0, len);
                                   double RatioAverage;
                                   double RatioStdDev;
                                   RatioAverage = statistics.mean(RatioTemp, len);
                                   RatioStdDev = statistics.stddev(RatioTemp, len);
                                   if (i5 < sb.length)
                                   {
                                        Date_Text.setTime(Obj.Date);
                                        // Each line holds the date, the ratio, the window mean and
                                        // the window standard deviation.
                                        sb[i5].append(dateutil.formatDate(Date_Text, "MM-dd-yyyy"));
                                        sb[i5].append(",");
                                        sb[i5].append(Double.toString(Ratio[i4]));
                                        sb[i5].append(",");
                                        sb[i5].append(Double.toString(RatioAverage));
                                        sb[i5].append(",");
                                        sb[i5].append(Double.toString(RatioStdDev));
                                        sb[i5].append("\r\n");
                                   }
                              }
                         }
                    }
                    i2++;
                    i3++;
                    // Progress is printed every 1000 days while computing.
                    if ((IsCompareIDDifferent == false)
                         && ((i4 % 1000) == 0))
                    {
                         System.out.println("Calculating ratio to " + SeriesIDList[i] + " " + i4 + " of " + Count);
                    }
               }
               String Name;
               String FieldName;
               String FieldDescription;
               String FieldAttributes;

               if (i == 0)
               {
                    Name = "Primary";
               }
               else
               {
                    Name = SeriesIDList[i];
               }
               FieldName = "Compare_Adjusted_Close_" + SeriesIDList[i];
               FieldDescription = "Compare Adjusted Close " + Name;
               // Each compare ID gets an adjusted-close lookup field plus a copy normalized and
               // multiplied by 4, both computed by driver formulas.
               Driver.addField(FieldName, "Description=" + FieldDescription + ",FieldType=Number,FormatPattern=###.00");
               String Formula = "lookup(Investing_Consolidated_Adjusted_Close_by_Date_Number,dateNumber(Date),0,\"coll=ConsolidatedDataSeriesFieldValue|FieldID=Adjusted_Close|SeriesID=" + SeriesIDList[i] + "\")";
               FieldAttributes = "\"Formula=" + Formula + "\"";
               Driver.setFieldAttributes(FieldName, FieldAttributes);
               
               FieldName = "Compare_Adjusted_Close_" + SeriesIDList[i] + "NormalizedX4";
               FieldDescription = "Compare Adjusted Close " + Name + " (Normalized*4)";
               Driver.addField(FieldName, "Description=" + FieldDescription + ",FieldType=Number,FormatPattern=###.00");
               Formula = "normalize(Compare_Adjusted_Close_" + SeriesIDList[i] + ",false)*4";
               FieldAttributes = "\"Formula=" + Formula + "\"";
               Driver.setFieldAttributes(FieldName, FieldAttributes);
               
               if (i == 0)
               {
                    Name = "Dollar";
               }
               else
               {
                    Name = SeriesIDList[i];
               }
               // One file and four fields per yearly window. ValueRatioYears is the largest window
               // count reached, and file and field names carry the compare position i and window
               // i5.
               for (int i5 = 0; i5 < ValueRatioYears; i5++)
               {
                    String Fname2;

                    Fname2 = MainWin.Application.getTokenValue("Temporary_Files") + "ratio_" + SeriesID + "_" + SeriesIDList[i] + "_" + i5 + ".csv";
                    if (IsCompareIDDifferent == false)
                    {
                         // The file is written only when recomputed above; otherwise the existing
                         // file with the same name is referenced.
                         TAsciiOutput.writeContent(Fname2, sb[i5].toString());
                    }

                    FieldName = "Compare_" + i + "_" + i5 + "_Ratio";
                    FieldDescription = "Compare " + Name + " " + (i5 + 1) + " Ratio";
                    Driver.addField(FieldName, "Description=" + FieldDescription + ",FieldType=Number,FormatPattern=###.000000000");
                    Formula = "lookup(Investing_Value_Comparison_Results_Ratio,Date_Text,0,\"Filename=" + Fname2 + "\")";
                    FieldAttributes = "\"Formula=" + Formula + "\"";
                    Driver.setFieldAttributes(FieldName, FieldAttributes);

                    FieldName = "Compare_" + i + "_" + i5 + "_Ratio_Average";
                    FieldDescription = "Compare " + Name + " " + (i5 + 1) + " Ratio Average";
                    Driver.addField(FieldName, "Description=" + FieldDescription + ",FieldType=Number,FormatPattern=###.000000000");
                    Formula = "lookup(Investing_Value_Comparison_Results_Ratio_Average,Date_Text,0,\"Filename=" + Fname2 + "\")";
                    FieldAttributes = "\"Formula=" + Formula + "\"";
                    Driver.setFieldAttributes(FieldName, FieldAttributes);

                    FieldName = "Compare_" + i + "_" + i5 + "_Ratio_StdDev";
                    FieldDescription = "Compare " + Name + " " + (i5 + 1) + " Ratio StdDev";
                    Driver.addField(FieldName, "Description=" + FieldDescription + ",FieldType=Number,FormatPattern=###.000000000");
                    Formula = "lookup(Investing_Value_Comparison_Results_Ratio_StdDev,Date_Text,0,\"Filename=" + Fname2 + "\")";
                    FieldAttributes = "\"Formula=" + Formula + "\"";
                    Driver.setFieldAttributes(FieldName, FieldAttributes);

                    //Calculate the number of standard deviations above the mean
                    FieldName = "Compare_" + i + "_" + i5 + "_Ratio_Number_StdDev";
                    // This field is filled by its lookup collection from the same file; no column
                    // for it is written here.
                    FieldDescription = "Compare " + Name + " " + (i5 + 1) + " Ratio Number StdDev";
                    Driver.addField(FieldName, "Description=" + FieldDescription + ",FieldType=Number,FormatPattern=###.000000000");
                    Formula = "lookup(Investing_Value_Comparison_Results_Number_of_StdDev_From_Mean,Date_Text,0,\"Filename=" + Fname2 + "\")";
                    FieldAttributes = "\"Formula=" + Formula + "\"";
                    Driver.setFieldAttributes(FieldName, FieldAttributes);
               }
          }
          // The whole driver structure, with all fields added above, is dumped next to the ratio
          // files.
          Fname = MainWin.Application.getTokenValue("Temporary_Files") + "ratio_debug_" + SeriesID + ".csv";
          Driver.DriverStruct.write_to_file(Fname);
     }

     /**
      * Writes a series as one record per day, with gaps filled and optionally extended to
      * yesterday. It then keeps only the dates matching DateInterval: 0 every day, 1 Mondays, 2
      * the first of each month, 3 the first of January, April, July and October, 4 January 1.
      * Returns false without writing when the ID is neither FRED nor Alpha Vantage.
      */
     static public boolean createSeriesWithAllDates(String SeriesID, boolean Refresh, int DateInterval, boolean AddCurrentDates)
     {
          ArrayList arSeries;
          TDataSeriesObj Rec;
          StringBuilder sb = new StringBuilder();
          String Header;
          int iRecordCount = 0;
          GregorianCalendar cal = new GregorianCalendar();
          boolean isFredSeries, isAlphaVantageSeries;

          isFredSeries = DataSeriesInfo.isFredDataSeries(SeriesID);
          isAlphaVantageSeries = DataSeriesInfo.isAlphaVantageDataSeries(SeriesID);

          if (isFredSeries == false
               && isAlphaVantageSeries == false)
          {
               System.out.println("createSeriesWithAllDates: Error: Series is neither Fred or AlphaVantage: " + SeriesID);
               return false;
          }

          // Refresh forces the matching driver update before reading, regardless of file age.
          if (Refresh)
          {
               if (isFredSeries)
               {
                    System.out.println("DataSeriesUtility updating dependent Fred driver: " + SeriesID);
                    TFormulaEvaluator.eval("updateDependentDriver(Investing_Fred_Time_Series,\"SeriesID=" + SeriesID + "\",false)");
               }
               else
               {
                    System.out.println("DataSeriesUtility updating dependent AlphaVantage driver: " + SeriesID);
                    TFormulaEvaluator.eval("updateDependentDriver(Investing_Alpha_Vantage_Stock_Quote,\"SeriesID=" + SeriesID + "\",false)");
               }
          }
          // Auto-update is off here, so without Refresh a missing file gives an empty list and
          // only a header is written.
          arSeries = getDataSeriesValues(SeriesID, new Date(0), new Date());

          arSeries = addMissingDates(arSeries);
          if (AddCurrentDates)
          {
               arSeries = addDatesToCurrent(arSeries);
          }
          // FRED output is oldest first, and the newest record is always written, so the file
          // reaches the latest date.
          if (isFredSeries)
          {
               Header = TDataSeriesObj.getFredHeader();
               sb.append(Header + "\r\n");
               for (int i2 = 0; i2 < arSeries.size(); i2++)
               {
                    Rec = (TDataSeriesObj)arSeries.get(i2);

                    // The last record is always written
                    boolean IncludeThis = false;
                    switch (DateInterval)
                    {
                    case 0:
                         IncludeThis = true;
                         break;

                    case 1:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                         {
                              IncludeThis = true;
                         }
                         break;
                    case 2:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.DATE) == 1)
                         {
                              IncludeThis = true;
                         }
                         break;
                    case 3:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.DATE) == 1)
                         {
                              if (cal.get(Calendar.MONTH) == Calendar.JANUARY
                                   || cal.get(Calendar.MONTH) == Calendar.APRIL
                                   || cal.get(Calendar.MONTH) == Calendar.JULY
                                   || cal.get(Calendar.MONTH) == Calendar.OCTOBER)
                              {
                                   IncludeThis = true;
                              }
                         }
                         break;
                    case 4:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.MONTH) == Calendar.JANUARY
                              && cal.get(Calendar.DATE) == 1)
                         {
                              IncludeThis = true;
                         }
                         break;
                    }
                    if (IncludeThis
                         || (i2 == arSeries.size() - 1))

                    {
                         sb.append(Rec.toFredString() + "\r\n");
                         iRecordCount = iRecordCount + 1;
                    }
               }
          }
          else
          {
               Header = TDataSeriesObj.getAlphaVantageHeader();
               sb.append(Header + "\r\n");
               // Alpha Vantage output is written newest first by walking the list backwards, and
               // the oldest record, at index 0, is always written.
               for (int i2 = arSeries.size() - 1; i2 >= 0; i2--)
               {
                    Rec = (TDataSeriesObj)arSeries.get(i2);
                    // The first record is always written
                    boolean IncludeThis = false;
                    switch (DateInterval)
                    {
                    case 0:
                         IncludeThis = true;
                         break;
                    case 1:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                         {
                              IncludeThis = true;
                         }
                         break;
                    case 2:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.DATE) == 1)
                         {
                              IncludeThis = true;
                         }
                         break;
                    case 3:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.DATE) == 1)
                         {
                              if (cal.get(Calendar.MONTH) == Calendar.JANUARY
                                   || cal.get(Calendar.MONTH) == Calendar.APRIL
                                   || cal.get(Calendar.MONTH) == Calendar.JULY
                                   || cal.get(Calendar.MONTH) == Calendar.OCTOBER)
                              {
                                   IncludeThis = true;
                              }
                         }
                         break;
                    case 4:
                         cal.setTime(new Date(Rec.Date));
                         if (cal.get(Calendar.MONTH) == Calendar.JANUARY
                              && cal.get(Calendar.DATE) == 1)
                         {
                              IncludeThis = true;
                         }
                         break;
                    }
                    if (IncludeThis
                         || (i2 == 0))

                    {
                         sb.append(Rec.toAlphaVantageString() + "\r\n");
                         iRecordCount = iRecordCount + 1;
                    }
               }
          }
          // DateInterval must be 0 to 4, since it indexes this suffix table.
          String Intervals[] = {"", "w", "m", "q", "y" };
          // Output goes to the temporary-files directory, named by series ID plus the interval
          // suffix.
          String Fname = MainWin.Application.getTokenValue("temporary_files") + SeriesID + "_dates_added" + Intervals[DateInterval] + ".$$$";
          System.out.println("createSeriesWithAllDates write " + iRecordCount + " records to " + Fname);
          TAsciiOutput.writeContent(Fname, sb.toString());

          return true;
     }


     /**
      * Annualized growth from the close Years*365 records back to the close at SeriesIndex, so
      * Years means calendar years only on a one-record-per-day list. Returns null when the index
      * does not reach back that far, and 0 when the earlier close is 0. Example: close 150 now and
      * 100 at 730 records back, with Years 2, gives 1.5^(1/2) - 1 ≈ 0.2247.
      */
     static public Double getCAGR(ArrayList arSeries, int SeriesIndex, int Years)
     {
          double dCAGR = 0;
          int DaysDiff = Years * 365;
          double Price1 = 0;
          double Price2 = 0;
          TDataSeriesObj Rec;

          if (SeriesIndex - DaysDiff < 0)
          {
               return null;
          }
          Rec = (TDataSeriesObj)arSeries.get(SeriesIndex);
          Price1 = Rec.Close;
          Rec = (TDataSeriesObj)arSeries.get(SeriesIndex - DaysDiff);
          Price2 = Rec.Close;

          if (Price2 == 0)
          {
               return new Double(0);
          }

          // The double cast keeps 1/Years out of integer division, which would give 0 for Years
          // above 1.
          dCAGR = Math.pow((Price1 / Price2), (1 / (double)Years)) - 1;
          return new Double(dCAGR);
     }

     /**
      * Index-relative variant called by getCorrelations, with the same reach-back, null and zero
      * rules: each close is divided by the index close of its own date, and null is returned when
      * the index holds no non-zero close for either date.
      */
     static public Double getCAGR(ArrayList arSeries, int SeriesIndex, int Years, Hashtable hashIndex)
     {
          double dCAGR = 0;
          int DaysDiff = Years * 365;
          double Price1 = 0;
          double Price2 = 0;
          TDataSeriesObj Rec;

          if (SeriesIndex - DaysDiff < 0)
          {
               return null;
          }
          Rec = (TDataSeriesObj)arSeries.get(SeriesIndex);
          Price1 = Rec.Close;
          TDataSeriesObj Index1 = (TDataSeriesObj)hashIndex.get(new Long(Rec.Date));
          Rec = (TDataSeriesObj)arSeries.get(SeriesIndex - DaysDiff);
          Price2 = Rec.Close;
          TDataSeriesObj Index2 = (TDataSeriesObj)hashIndex.get(new Long(Rec.Date));
          if (Index1 == null || Index2 == null || Index1.Close == 0 || Index2.Close == 0)
          {
               return null;
          }

          if (Price2 == 0)
          {
               return new Double(0);
          }

          dCAGR = Math.pow((Price1 / Index1.Close) / (Price2 / Index2.Close), 1/(double)Years) - 1;
          return new Double(dCAGR);
     }
     
     /**
      * Builds, or reuses, a CSV of January 1 adjusted closes for every pair of years in the
      * series, and from each year to the latest record. Returns the file's path, or "" when no
      * data file exists even after an update. Rows are SeriesID, start date, end date, start price
      * and end price; no rates are computed here.
      */
     static public String getCAGRforAllYears(String SeriesID)
     {
          ArrayList arSeries;
          Date Date2;
          Double Price1, Price2;
          String Fname;
          String FnameCache;
          Hashtable hashPrices;
          StringBuilder sb = new StringBuilder();
          int i1 = 0, i2 = 0;

          Fname = DataSeriesInfo.getSeriesFilename(SeriesID);
          FnameCache = MainWin.Application.getTokenValue("temporary_files") + "cagr_all_years_" + SeriesID + ".csv";

          if (dosutil.fileExists(Fname) == false)
          {
               DataSeriesInfo.updateDependentDriver(SeriesID);
               if (dosutil.fileExists(Fname) == false)
               {
                    System.out.println("Error: getCAGRforAllYears: Unrecognized SeriesID: " + SeriesID);
                    return "";
               }
          }
          // The cache file is reused while it is newer than the data file.
          if (dosutil.fileExists(FnameCache)
               && dosutil.fileModified(FnameCache).getTime() > dosutil.fileModified(Fname).getTime())
          {
               return FnameCache;
          }

          arSeries = getDataSeriesValues(SeriesID);
          arSeries = addMissingDates(arSeries);
          TDataSeriesObj Rec = (TDataSeriesObj)arSeries.get(0);
          Date2 = new Date(Rec.Date);

          hashPrices = new Hashtable();
          GregorianCalendar cal = new GregorianCalendar();
          boolean EndLoop = false;
          int j = 0;

          // Skip leading records without a price
          while ((EndLoop == false) && (j < arSeries.size() - 1))
          {
               // Stops at the first non-zero adjusted close and never moves past the last record.
               if (((TDataSeriesObj)arSeries.get(j)).Adjusted_Close != 0)
               {
                    EndLoop = true;
               }
               else
               {
                    j = j + 1;
               }
          }
          // Only exact January 1 records are kept, and gap filling makes one exist for every year
          // boundary inside the series. i2 ends as the first such year and i1 as the last.
          for (int i = j; i < arSeries.size(); i++)
          {
               Rec = (TDataSeriesObj)arSeries.get(i);
               cal.setTime(new Date(Rec.Date));
               if (cal.get(Calendar.MONTH) == Calendar.JANUARY
                    && cal.get(Calendar.DATE) == 1)
               {
                    i1 = cal.get(Calendar.YEAR);
                    if (i2 == 0)
                    {
                         i2 = i1;
                    }
                    hashPrices.put(new Integer(i1), new Double(Rec.Adjusted_Close));
               }
          }
          //Add last price
          Rec = (TDataSeriesObj)arSeries.get(arSeries.size() - 1);
          Date2 = new Date(Rec.Date);
          Price2 = new Double(Rec.Adjusted_Close);
          System.out.println("iYear1=" + i2 + " iYear2=" + i1);
          // Example: January 1 prices in 2019, 2020 and 2021 produce rows 2019-2020, 2019-2021 and
          // 2020-2021, plus one row from each of the three years to the latest record.
          for (int y1 = i2; (i2 > 0) && (y1 <= i1); y1++)
          {
               for (int y2 = y1 + 1; y2 <= i1; y2++)
               {
                    Date date1 = dateutil.parseDate("01-01-" + Integer.toString(y1));
                    Date date2 = dateutil.parseDate("01-01-" + Integer.toString(y2));
                    Double PriceYear2;
                    Price1 = (Double)hashPrices.get(new Integer(y1));
                    PriceYear2 = (Double)hashPrices.get(new Integer(y2));
                    System.out.println("y1=" + y1 + " y2=" + y2 + " dt1=" + dateutil.formatDate(date1, "MM-dd-yyyy") + " dt2=" + dateutil.formatDate(date2, "MM-dd-yyyy"));
                    sb.append(SeriesID + "," + dateutil.formatDate(date1, "MM-dd-yyyy") + "," + dateutil.formatDate(date2, "MM-dd-yyyy") + "," + Price1.toString() + "," + PriceYear2.toString() + "\r\n");
               }
               //Use last price
               Date date1 = dateutil.parseDate("01-01-" + Integer.toString(y1));
               Date2 = new Date(Rec.Date);
               Price1 = (Double)hashPrices.get(new Integer(y1));
               sb.append(SeriesID + "," + dateutil.formatDate(date1, "MM-dd-yyyy") + "," + dateutil.formatDate(Date2, "MM-dd-yyyy") + "," + Price1.toString() + "," + Price2.toString() + "\r\n");
          }
          // The cache file is written and returned as the result even when the table is empty.
          TAsciiOutput.writeContent(FnameCache, sb.toString());

          return FnameCache;
     }
}
