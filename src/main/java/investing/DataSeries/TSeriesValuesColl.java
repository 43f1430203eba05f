/*
 * Caches daily values of FRED and Alpha Vantage data series in memory and reads missing days
 * through an Aspect driver. A single static table, shared by every TSeriesValuesColl, maps a
 * series/field key to a TSeriesValuesEntry. Each entry keeps its own
 * Long-millisecond-to-TSeriesValuesObj table. When a request finds gaps, the entry first
 * regenerates the driver's dates-added file if it is stale, then reads a widened date range into
 * that table. Results come back as lists sorted by date, and toString turns such a list into a
 * pipe-separated string.
 */
package investing.DataSeries;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;

public class TSeriesValuesColl
   {
       /**
        * Read from the static Aspect.MainWin when the instance is created, so the constructor can
        * take Application from it.
        */
       private TMainWin MainWin = Aspect.MainWin;
    /**
     * May be null; the entry's path methods then fall back to fixed c:\aspect7 paths instead of
     * token values.
     */
    private TApplication Application;
    /**
     * Static, so one cache of entries is shared by all TSeriesValuesColl instances for the life of
     * the class. Keys come from getID and values are TSeriesValuesEntry.
     */
    private static Hashtable hashSeriesValues = new Hashtable(); 

    public TSeriesValuesColl()
    {
        Application = MainWin.Application;
    }

    /**
     * Concatenates the two IDs with no separator and upper-cases the result, so IDs that differ
     * only in case share one cache entry.
     */
    public String getID(String SeriesID, String FieldID)
        {
            return (SeriesID+FieldID).toUpperCase();
        }
        
      /**
       * Finds or creates the cached entry for the series/field pair and delegates the date-range
       * lookup to it. The returned list is built fresh by the entry on each call.
       */
      public ArrayList getValues(String SeriesID, Date _dateFrom, Date _dateTo, String FieldID)
      {
          // Local switch for tracing; any nonzero value turns on the console output below.
          int debug = 0;
          if (debug != 0) System.out.println("TSeriesValuesColl getValues("+SeriesID+","+dateutil.formatDate(_dateFrom,"MM-dd-yyyy")+","+dateutil.formatDate(_dateTo,"MM-dd-yyyy")+","+FieldID+")");
          String id = getID(SeriesID, FieldID);
          TSeriesValuesEntry seriesValues;
          if (hashSeriesValues.containsKey(id))
          {
              seriesValues = (TSeriesValuesEntry)hashSeriesValues.get(id);  
              if (debug != 0) System.out.println("TSeriesValuesColl found existing entry for "+id);
          }

          else
          {
              if (debug != 0) System.out.println("TSeriesValuesColl creating entry for "+id);
              seriesValues = new TSeriesValuesEntry(SeriesID, FieldID);
              // Eviction runs before the put, when the table already holds more than 175 entries.
              // It removes one entry, so the table never grows beyond 176.
              int max = 175;
              if (hashSeriesValues.size() > max)
              {
                    // Hashtable enumerates keys in bucket order, not insertion order, so the
                    // evicted entry is whichever key comes first, not the oldest one.
                    Enumeration en = hashSeriesValues.keys();
                    Object obj = en.nextElement();
                    hashSeriesValues.remove(obj);
              }
              hashSeriesValues.put(id, seriesValues);
         }


          if (debug != 0) System.out.println("TSeriesValuesColl Filemodified="+dateutil.formatDate(seriesValues.getFileModified(), "MM-dd-yyyy HH:mm:ss"));

                      
          ArrayList r = seriesValues.getValues(_dateFrom,_dateTo);

          if (debug != 0)
          {
              System.out.println("a.size=" + r.size() + " Outputting 20 values:");
              for (int i = 0; i < 20; i++)
              {
                  if (i < r.size())
                  {
                      TSeriesValuesObj obj = (TSeriesValuesObj) r.get(i);
                      System.out.println("a[" + i + "] Date=" + dateutil.formatDate(obj.date) + " value=" + obj.DoubleValue());
                  }
              }
          }

          return r;
      }

  
        
        /**
         * Holds the cached values of one series field, keyed by the day's time in milliseconds. It
         * also records what it learned from the driver: FileModified is the source file time at
         * the last read, and FirstDateInFile and LastDateInFile are filled in by getRecordForDate.
         * All three stay 0 until a read happens, and getValues uses 0 to mean "nothing read yet".
         */
        public class TSeriesValuesEntry
        {
            public String SeriesID;
            /**
             * Exactly one of IsFred and IsAlphaVantage is set by the constructor, or neither for
             * an unrecognized ID. Neither makes getDriverID return null, and getValues then
             * returns an empty list.
             */
            boolean IsFred = false;
            boolean IsAlphaVantage = false;
            long FileModified = 0;
            long FirstDateInFile = 0;
            long LastDateInFile = 0;            
            public String FieldID; 
            /**
             * Maps Long milliseconds of a record date to a TSeriesValuesObj. It is filled only by
             * readDataFromFile and cleared by getValues when the source file changes.
             */
            public Hashtable values;

            TSeriesValuesEntry(String _SeriesID, String _FieldID)
            {
                   values = new Hashtable();
                   SeriesID = _SeriesID;
                   FieldID = _FieldID;
                   
                   if (DataSeriesInfo.isFredDataSeries(SeriesID))
                   {
                       IsFred = true;
                   }
                else if (DataSeriesInfo.isAlphaVantageDataSeries(SeriesID))
                {
                    IsAlphaVantage = true;
                }
                else
                {
                    System.out.println("Error: Unrecognized series ID: " + SeriesID);
                }                   
            }
            
                /**
                 * The returned driver ID selects the dates-added driver used both to regenerate
                 * the file and to open it. Null stops openDriver and getValues.
                 */
                public String getDriverID()
                {
                    if (IsFred)
                        return "Investing_Fred_Time_Series_With_Dates_Added";
                    else if (IsAlphaVantage)
                        return "Investing_Alpha_Vantage_Stock_Quote_With_Dates_Added";
                    else
                        return null;
                }
            
            /**
             * The dates-added output file whose modification time openDriver compares against the
             * source file and the requested end date.
             */
            public String getFilename()
            {
                if (Application == null)
                    return "c:\\aspect7\\temporary_files\\"+SeriesID+"_dates_added.$$$";
                else
                    return Application.getTokenValue("temporary_files")+SeriesID+"_dates_added.$$$";
        }
        
            /**
             * The raw observation file: FRED series use .txt under observations\fred and Alpha
             * Vantage series use .csv under observations\alphavantage.
             */
            public String getSourceFilename()
            {
                if (Application == null)
                {
                    if (IsFred)
                        return "c:\\aspect7\\Investing\\observations\\fred\\"+SeriesID+".txt";
                        else
                            return "c:\\aspect7\\Investing\\observations\\alphavantage\\"+SeriesID+".csv";                    
                }
                else
                {
                    if (IsFred)
                        return Application.getTokenValue("homedir")+"Investing/observations/fred/"+SeriesID+".txt";
                        else
                            return Application.getTokenValue("homedir")+"Investing/observations/alphavantage/"+SeriesID+".csv";
                }
            }

            public boolean fileExists()
            {
                return dosutil.fileExists(getFilename());
            }
            
            public boolean sourceFileExists()
            {
                return dosutil.fileExists(getSourceFilename());
            }
                  
            /**
             * Returns the epoch (Date(0)) when the file is missing, which makes any existing
             * source file look newer and forces a rebuild in openDriver.
             */
            public Date getFileModified()
            {
                String filename = getFilename();
                if (dosutil.fileExists(filename) )
                    return dosutil.fileModified(filename);
                else return new Date(0);
            }
            
            public Date getSourceFileModified()
            {
                String filename = getSourceFilename();
                if (dosutil.fileExists(filename) )
                    return dosutil.fileModified(filename);
                else return new Date(0);
            }

            /**
             * Regenerates the dates-added data when needed, then opens a driver on it. The open
             * parameters carry NoDepend, so the driver open itself does not trigger the dependency
             * update done here.
             */
            public TAspectDriver openDriver(Date _dateTo)
            {  
                   int debug = 0;
                String _Parameters = "SeriesID="+SeriesID+"|NoDepend|DateTo="+dateutil.formatDate(_dateTo, "MM-dd-yyyy");                 
                    long dtSource = getSourceFileModified().getTime();
                    long dtAddedDates = getFileModified().getTime();
                    if (debug != 0) System.out.println("TSeriesValuesColl openDriver dtSource="+dateutil.formatDate(new Date(dtSource), "MM-dd-yyyy"));
                    if (debug != 0) System.out.println("TSeriesValuesColl openDriver dtAddedDates="+dateutil.formatDate(new Date(dtAddedDates), "MM-dd-yyyy"));
                    if (debug != 0) System.out.println("TSeriesValuesColl openDriver _dateTo="+dateutil.formatDate(_dateTo, "MM-dd-yyyy"));
    
                    // The rebuild runs when the source is newer than the dates-added file, or when
                    // the dates-added file was last written before _dateTo. Example: the file was
                    // written yesterday at noon and _dateTo is today at midnight; 12:00 yesterday
                    // is earlier than 00:00 today, so it is rebuilt.
                    if (dtSource > dtAddedDates || dtAddedDates < _dateTo.getTime())
                    {
                        System.out.println("TSeriesValueColl updating driver.  Modified: "+dateutil.formatDate(getFileModified(), "MM-dd-yyyy HH:mm:ss") + " _dateTo: "+dateutil.formatDate(_dateTo, "MM-dd-yyyy HH:mm:ss"));
                        if (getDriverID() == null)
                        {
                            System.out.println("Error: Cannot get driver ID for series: " + SeriesID);
                        }
                        else
                        {
                            // The rebuild goes through the formula evaluator's
                            // updateDependentDriver with the same SeriesID and DateTo. Its result
                            // string is used only for tracing.
                            String s1 = (String) TFormulaEvaluator.eval("updateDependentDriver(\"" + getDriverID() + "\",\"SeriesID=" + SeriesID + "|DateTo=" + dateutil.formatDate(_dateTo, "MM-dd-yyyy") + "\",false)");                            
                            if (debug != 0) System.out.println("TSeriesValuesColl openDriver updated driver: " + s1);
                        }
                    } else {
                        if (debug != 0) System.out.println("TSeriesValuesColl openDriver did not update driver");
                    }
                                            
                        // Checked again after the update step, so an unrecognized series returns
                        // null even when no rebuild was attempted.
                        if (getDriverID() == null)
                            return null;
                    TAspectDriver D = new TAspectDriver(getDriverID(), 0, true, false, _Parameters);                                
                    
                    return D;
            }

            /**
             * Binary-searches the driver's date field for an exact millisecond match and returns
             * that record index, or -1. As a side effect it stores the first and last dates of the
             * file, which getValues later uses to decide whether a gap is real.
             */
            public int getRecordForDate(TAspectDriver D, Date Date)
            {
                TDriverStructRecord DSRecDate = D.getDriverStructRecord("date");
                
                int c = D.F.getRecordCount();
                     
                int i1 = 0;
                int i2 = c;
                int thesameagain = -1;
                    

                    // FRED files are read in ascending date order and Alpha Vantage files in
                    // descending order. So the first date comes from record 1 in one case and from
                    // record c-1 in the other.
                    if (IsFred)
                    {
                        // store the first and last date in the series
                        Object o;
                        o = D.F.getField(DSRecDate,1);
                        if (o != null) FirstDateInFile = ((java.util.Date)o).getTime();
                        o = D.F.getField(DSRecDate,c-1);
                        if (o != null) LastDateInFile = ((java.util.Date)o).getTime();                    
                    }
                    else
                    {
                        // store the first and last date in the series
                        Object o;
                        o = D.F.getField(DSRecDate,c-1);
                        if (o != null) FirstDateInFile = ((java.util.Date)o).getTime();
                        o = D.F.getField(DSRecDate,1);
                        if (o != null) LastDateInFile = ((java.util.Date)o).getTime();
                        
                    }
                    
                while (true)
                {                    
                    // Midpoint of the current window. Math.floor has no effect because the
                    // division is already integer division.
                    int imid = (int)Math.floor(i1 + (i2-i1)/2);             
                    // The loop stops when the window can no longer shrink. Example: i1=5 and i2=6
                    // give imid=5, which equals i1, so the search ends and returns -1.
                    if (imid == thesameagain) 
                        break; // prevent infinite loops
                    thesameagain = imid;
                    
                    if (imid==i1 || imid==i2) 
                        break;
                    
                        Date d = (Date) D.F.getField(DSRecDate, imid);
                            // Only an exact millisecond match counts, so a date whose time of day
                            // differs from the stored record is reported as not found.
                            if (d.getTime() == Date.getTime()) return imid; 
                            
                            if (IsFred)
                            {
                                if (d.getTime() > Date.getTime()) // assumes chronological order
                                {
                                    i2 = imid;
                                } else {
                                    i1 = imid;
                                }
                            }
                            else
                            {        
                                if (d.getTime() < Date.getTime()) // assumes reverse chronological order
                                {
                                    i2 = imid;
                                } else {
                                    i1 = imid;
                                }
                            }
                }

                return -1;
            }
                        
            /**
             * Loads the records between the two dates into values for the index range found by
             * getRecordForDate. When a date is not matched exactly, or lies outside the file, the
             * range is clamped to the file's ends. Dates already present in values are kept, not
             * overwritten.
             */
            public void readDataFromFile(Date _dateFrom,Date _dateTo)
            {
                int debug = 0;
                
                if (debug != 0) System.out.println("readDataFromFile " + SeriesID + "\t" + FieldID + "\t" + dateutil.formatDate(_dateFrom) + " To " + dateutil.formatDate(_dateTo));

        // Taken before reading, so getValues can later tell whether the source changed since this
        // load.
        FileModified = getSourceFileModified().getTime();

        String driverrecID = "date";
        String isadded_driverrecID = "is_added_date";

        TAspectDriver D = openDriver(_dateTo);
        if (D==null)
            return;    

        TDriverStructRecord DSRecDate = D.getDriverStructRecord(driverrecID);
        TDriverStructRecord DSRecIsAddedDate = D.getDriverStructRecord(isadded_driverrecID);
        TDriverStructRecord DsRecField = D.getDriverStructRecord(FieldID);

            int i = 0;
            int i1 = 0;
        int i2 = 0;
                   int c = D.F.getRecordCount();
                   // An empty driver has no first or last record to compare with, so the read ends
                   // here and the driver is released.
                   if (c == 0)
                   {
                    System.out.println("Aborting because there are no records in the driver");
                    D.dispose();
                    return;
                   }
                   
                   if (IsFred)
                   {
                    i1 = getRecordForDate(D, dateutil.date(_dateFrom));
                    i2 = getRecordForDate(D, dateutil.date(_dateTo));
                    
                       // If _dateTo is not an exact record date, reading continues to the last
                       // record.
                       if (i2 < 0) i2 = c-1;
                       
                        Date dtFirst = (Date) D.F.getField(DSRecDate, 1);
                        Date dtLast = (Date) D.F.getField(DSRecDate, c-1);
                            if (debug != 0)
                            {
                                System.out.println("Raw_Date=" + D.F.getField("Raw_Date", c - 1));
                                System.out.println("Filename=" + getFilename());
                                System.out.println("DSRecDate.FullID=" + DSRecDate.FullID);
                                System.out.println("c=" + c + " dtFirst=" + dtFirst + " dtLast=" + dtLast);
                            }
                        // These two checks end the read when the requested range lies entirely
                        // after or entirely before the file's dates, releasing the driver first.
                        if (_dateFrom.getTime() > dtLast.getTime())
                    {
                            System.out.println("Aborting1 because _dateFrom:" + dateutil.formatDate(_dateFrom, "MM-dd-yyyy") + " is beyond the last date in the file: " + dateutil.formatDate(dtLast, "MM-dd-yyyy"));
                        D.dispose();
                        return;
                    }
                if (_dateTo.getTime() < dtFirst.getTime())
                   {
                       System.out.println("Aborting1 because _dateTo:" + dateutil.formatDate(_dateTo, "MM-dd-yyyy") + " is earlier than the first date in the file: " + dateutil.formatDate(dtFirst, "MM-dd-yyyy"));
                    D.dispose();
                        return;
                   }                
                        if (_dateFrom.getTime() < dtFirst.getTime())
                            i1 = 0;   

                        if (_dateTo.getTime() > dtLast.getTime())
                   {
                        i2 = c-1;
                        if (debug != 0) System.out.println("set iEnd to c-1: "+i2);
                   }  
                   
                        // A _dateFrom inside the file that matched no record leaves i1 at -1, so
                        // reading starts from record 0.
                        if (i1 < 0) 
                                {
                                    i1 = 0;
                                    System.out.println("TSeriesValuesColl set iStart=0 for "+SeriesID);
                                    System.out.println("_dateFrom="+_dateFrom+" _dateTo="+_dateTo);
                                }
                            
                   if (debug != 0) System.out.println("Reading records "+i1+" to "+i2);
                   
                   // Ascending loop, because FRED records are in chronological order. Both ends
                   // are inclusive.
                   for (i = i1; i <= i2; i++)
                   {
                        long dt = ((Date)D.F.getField(DSRecDate, i)).getTime();
                        Long dtL = new Long(dt);
                            // Existing keys are skipped, so a cached value changes only after
                            // getValues has cleared the table.
                            if (values.containsKey(dtL)) continue;
                        // The is_added_date field is unboxed to a primitive boolean and stored on
                        // the value object.
                        boolean isadded = (boolean) D.F.getField(DSRecIsAddedDate, i);
                        Object v = D.F.getField(DsRecField, i);
                        values.put(dtL, new TSeriesValuesObj(dt, v, isadded));
                   }
            } 
            else
                {
                // Because the order is reversed, i1 (from _dateFrom) is the higher index and i2
                // (from _dateTo) the lower one.
                i1 = getRecordForDate(D, dateutil.date(_dateFrom));
                    i2 = getRecordForDate(D, dateutil.date(_dateTo)); 
                       if (debug != 0) System.out.println("iEnd="+i2+" _dateTo="+dateutil.formatDate(_dateTo, "MM-dd-yyyy"));

                                if (debug != 0) System.out.println("TSeriesValuesColl c="+c);
                    
                       // records are in reverse chronological order: the earliest date is the last record
                       Date _DateFrom = (Date) D.F.getField(DSRecDate, c - 1);
                       if (_DateFrom == null)
                       {
                               if (debug != 0) System.out.println("Aborting3 because the staring date is null");
                           D.dispose();
                           return;
                    }
                       Date _DateTo = (Date) D.F.getField(DSRecDate, 1);
                    if (_DateTo == null)
                       {
                               if (debug != 0) System.out.println("Aborting3 because the ending date is null");
                           D.dispose();
                           return;
                    }  
                    

                       // The range checks mirror the FRED branch, with the earliest date at record
                       // c-1 and the latest at record 1.
                       if (_dateFrom.getTime() > _DateTo.getTime())
                    {
                            if (debug != 0) System.out.println("Aborting3 because _dateFrom:" + dateutil.formatDate(_dateFrom, "MM-dd-yyyy") + " is beyond the last date in the file: " + dateutil.formatDate(_DateTo, "MM-dd-yyyy"));
                        D.dispose();
                        return;
                    }
                if (_dateTo.getTime() < _DateFrom.getTime())
                   {
                       if (debug != 0)  System.out.println("Aborting3 because _dateTo:" + dateutil.formatDate(_dateTo, "MM-dd-yyyy") + " is earlier than the first date in the file: " + dateutil.formatDate(_DateFrom, "MM-dd-yyyy"));
                    D.dispose();
                    return;
                   }
                
                   // A start before the earliest date begins at the last record, and an end after
                   // the latest date stops at record 1.
                   if (_dateFrom.getTime() < _DateFrom.getTime())
                   {
                    i1 = c - 1;
                   }  
                   if (_dateTo.getTime() > _DateTo.getTime())
                   {
                    i2 = 1;
                   }
                   if (i1 < 0) i1 = c - 1;
                   if (i2 < 0) i2 = 1;
                        if (debug != 0) System.out.println("Reading records "+i1+" to "+i2);
                        
                   for (i = i1; i >= i2; i--) // negative step because of the reverse order
                   {
                       long dt = ((Date)D.F.getField(DSRecDate, i)).getTime();
                        Long dtL = new Long(dt);
                            if (values.containsKey(dtL)) continue;
                        boolean isadded = (boolean)D.F.getField(DSRecIsAddedDate, i);
                            
                        Object v = D.F.getField(DsRecField, i);
                            if (debug != 0) System.out.println("i="+i+" date: "+dateutil.formatDate(new Date(dt), "MM-dd-yyyy HH:mm:ss:SSS")+" o="+v);
                            
                        values.put(dtL, new TSeriesValuesObj(dt, v, isadded));  
                   }
               }    
               // The driver is released on this normal path as well as on every early return
               // above.
               D.dispose();
            }
            
            /**
             * Returns one object per day from DateFrom to DateTo, in date order. It first tries
             * the cache alone. If a day inside the file's known range is missing, or nothing has
             * been read yet, it reads a widened range from the driver and rebuilds the list,
             * filling days that are still missing, up to the file's last date, with zero-valued
             * objects.
             */
            public ArrayList getValues(Date DateFrom, Date DateTo)
            {
                if (getDriverID() == null) 
                {
                    System.out.println("Error: Invalid series ID in TSeriesValuesColl: "+SeriesID);
                    return new ArrayList();
                }
                
                int debug = 0;
                Date dtModified = getSourceFileModified();
                
                // This early exit works only after a previous read has set FirstDateInFile. Before
                // that it is 0 and the check is skipped.
                if (FirstDateInFile > 0 && DateTo.getTime() < FirstDateInFile)
                {
                    if (debug != 0)  System.out.println("getValues returns empty array because dates are earlier than first date: "+dateutil.formatDate(FirstDateInFile));
                    return new ArrayList();
                }
                
                // Also true on the first call, since FileModified starts at 0. Clearing the
                // still-empty table does no harm then.
                if (dtModified.getTime() > FileModified)
                    values.clear();
                    
                // Day keys are compared by exact milliseconds, so these dates must line up with
                // the stored record dates for cache hits to occur.
                Date dt1 = dateutil.date(DateFrom);
                Date dt2 = dateutil.date(DateTo);

                GregorianCalendar dt = new GregorianCalendar();
                dt.setTime(dt1);
                
                ArrayList r;

                    r = new ArrayList();
                
                boolean IsComplete = true;
                
                // Steps one calendar day at a time with GregorianCalendar, so each key is the
                // millisecond value of that calendar day at dt1's time of day.
                for (; dt.getTime().getTime() <= dt2.getTime(); dt.add(GregorianCalendar.DATE, 1)) 
                {
                    Long dtL = new Long(dt.getTime().getTime());

                    if (values.containsKey(dtL)) 
                    {
                            TSeriesValuesObj obj = (TSeriesValuesObj)values.get(dtL);

                                                    // binarySearch returns -(insertion point)-1 when the
                                                    // date is absent, so abs(index2+1) is the insertion
                                                    // point. Example: with 3 earlier items it returns
                                                    // -4, and the object goes to index 3. An equal date
                                                    // is inserted just after its match.
                                                    int index2 = Collections.binarySearch(r, obj);
                                                    r.add(Math.abs(index2+1), obj);
                                    
                            {
                                    if (debug != 0) System.out.println("Adding existing object key"+dtL+" value="+obj.Value+" DoubleValue="+obj.DoubleValue()+" date="+dateutil.formatDate(obj.date));
                            }
                    } 
                    else 
                    {                
                        // Nothing has been read yet, so every missing day marks the result
                        // incomplete, but the loop keeps going.
                        if (FirstDateInFile == 0)
                        {
                            if (debug != 0) System.out.println("cannot find date1: "+dateutil.formatDate(dt.getTime())+" DateFrom="+dateutil.formatDate(DateFrom)+" DateTo="+dateutil.formatDate(DateTo));
                            IsComplete = false;
                        } 
                        else if (dt.getTime().getTime() >= FirstDateInFile)
                        {
                            // Days after the last known file date are treated as not yet published
                            // and do not force a reload.
                            if (LastDateInFile != 0 && dt.getTime().getTime() > LastDateInFile)
                            {
                                if (debug != 0) System.out.println("key not found1: "+dtL+" FirstDateInFile="+FirstDateInFile);
                            }
                            else
                            {
                                // A gap inside the file's known range means the cache lacks data,
                                // so one reload is needed and the scan stops early.
                                IsComplete = false;
                                break;
                            }
                        }
                        else
                        {
                            if (debug != 0) System.out.println("key not found2: "+dtL+" FirstDateInFile="+FirstDateInFile);
                        }
                    }
                }
                
                    if (debug != 0) System.out.println("IsComplete="+IsComplete);
                    
                if (IsComplete) return r;
                else //get everything for better performance
                {
                    GregorianCalendar dt1a = new GregorianCalendar();
                    GregorianCalendar dt2a = new GregorianCalendar();
                    
                    dt1a.setTime(dt1);
                    dt2a.setTime(dt2);
                    // The reload covers three years on each side of the request, so nearby later
                    // requests can be answered from the cache.
                    dt1a.add(GregorianCalendar.YEAR, -3);
                    dt2a.add(GregorianCalendar.YEAR, 3);
                    
                    if (debug != 0) System.out.println("fileExists: "+getSourceFilename()+": "+fileExists());
                    
                    if (sourceFileExists())
                    {
                        // The upper bound is no later than the source file's modification time or
                        // dt2 plus three years, no earlier than dt1, and finally no later than
                        // today's midnight. Example: with source modified 2024-03-01, dt1
                        // 2024-02-01 and dt2 2024-02-10, it becomes 2024-03-01, unless today's
                        // midnight is earlier.
                        long maxtime = Math.min(dtModified.getTime(), dt2a.getTime().getTime());
                        maxtime = Math.max(maxtime, dt1.getTime());//which is higher? that's where the missing data is!
                        
                        GregorianCalendar dtLastClose = new GregorianCalendar();
                        Date dtNow = new Date();
                        dtLastClose.setTime(dtNow);
                        dtLastClose.set(GregorianCalendar.HOUR_OF_DAY, 0);
                        dtLastClose.set(GregorianCalendar.MINUTE, 0);
                        dtLastClose.set(GregorianCalendar.SECOND, 0);
                        dtLastClose.set(GregorianCalendar.MILLISECOND, 0);

                        maxtime = Math.min(maxtime, dtLastClose.getTime().getTime());
                        dt2a = new GregorianCalendar();
                        dt2a.setTime(new Date(maxtime));
                    }
                    
                    Date dtReadFrom = dt1a.getTime();
                    Date dtReadTo = dt2a.getTime();
                    if (debug != 0) System.out.println("Extended date range from "+dateutil.formatDate(dt1)+" to "+dateutil.formatDate(dtReadFrom)+" - "+dateutil.formatDate(dtReadTo));
                    if (debug != 0) System.out.println("calling readDataFromFile dt1a="+utility.dateutil.formatDate(dtReadFrom, "MM-dd-yyyy")+" dt2a="+utility.dateutil.formatDate(dtReadTo, "MM-dd-yyyy"));
                    
                    // Fills values for the widened range; the list is then rebuilt from scratch so
                    // every requested day appears once.
                    readDataFromFile(dtReadFrom, dtReadTo);
                        r.clear();
                    
                    
                     dt = new GregorianCalendar();
                    dt.setTime(dt1);
                    for (; dt.getTime().getTime() <= dt2.getTime(); dt.add(GregorianCalendar.DATE, 1)) {
                        Long dtL = new Long(dt.getTime().getTime());

                        if (values.containsKey(dtL)) {
                            TSeriesValuesObj obj = (TSeriesValuesObj) values.get(dtL);
                            {
                                                    int index2 = Collections.binarySearch(r, obj);
                                                    r.add(Math.abs(index2+1), obj);
                            }
                        } else if (LastDateInFile == 0 || dt.getTime().getTime() <= LastDateInFile) {
                            // A day still missing after the reload gets a placeholder whose value
                            // is the int 0 boxed as Integer, so toString prints it as "0", not in
                            // the 0.000 format. Days after the file's last date are skipped, as
                            // in the cached branch above.
                            TSeriesValuesObj obj = new TSeriesValuesObj(dt.getTime().getTime(), 0);
                                                    int index2 = Collections.binarySearch(r, obj);
                                                    r.add(Math.abs(index2+1), obj);
                            if (debug != 0) System.out.println("cannot find date2: " + dateutil.formatDate(dt.getTime()) + " DateFrom=" + dateutil.formatDate(dt1) + " DateTo=" + dateutil.formatDate(dt2));
                        }
                    }                               
                }                

                return r;
            }     
        }
        
       /**
        * Joins "MM-dd-yyyy,value" pairs with '|'. Double values are formatted as 0.000 and other
        * values with their toString. Example: two items give "01-02-2020,1.500|01-03-2020,0"; an
        * empty list gives "".
        */
       public static String toString(ArrayList values)
    {
        StringBuilder tmpStr = new StringBuilder();
        for (int i=0; i < values.size(); i++)
        {
            TSeriesValuesObj obj = (TSeriesValuesObj)values.get(i);
            tmpStr.append("|");
            tmpStr.append(dateutil.formatDate(new Date(obj.date), "MM-dd-yyyy")+",");
            if (obj.Value instanceof Double)
                tmpStr.append(charutil.formatNumber(obj.DoubleValue(),"0.000"));
            else
                tmpStr.append(obj.Value.toString());
        }
        // Each item is prefixed with '|', so the leading one is removed. This is skipped for an
        // empty list.
        if (tmpStr.length() > 0)
            tmpStr.deleteCharAt(0);    
        return tmpStr.toString();
    }    
    }
