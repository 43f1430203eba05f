/*
 * Turns stored time-series observations into spreadsheet-ready lists, summary statistics and key
 * dates. Every observation list comes from one shared TSeriesValuesColl. getIntervalStats and
 * getSeriesValues walk that list along a calendar grid of days, weeks, months, quarters,
 * half-years or years. getSeriesStats and getSeriesStat reduce it with the statistics helpers. The
 * date lookups read the raw FRED or Alpha Vantage files directly and cache each result per
 * upper-cased series id, reusing it only while the file checksum still matches; when asked, they
 * first request an update through TFormulaEvaluator.
 */
package investing.DataSeries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;
import utility.statistics;

public class DataSeriesUtility {
	private static aspect.TMainWin MainWin = aspect.Aspect.MainWin; 	
	/**
	 * One collection shared by every method here; each observation list for a series, date range
	 * and field is obtained through its getValues.
	 */
	private static TSeriesValuesColl SeriesValuesColl = new TSeriesValuesColl();
	
	//for the various hashtables below,
	//key = seriesid
	//value = object for the key
	//hashes are excellent for caching information
	//they are very fast 
	//but they can use a lot of memory
	//only use them with something that you expect will be used over and over
	
	private static Hashtable hashSeriesCRC = new Hashtable();
	/**
	 * hashSeriesCRC, declared just above, holds the first-date lookup's checksum per series; the
	 * last-date and ex-dividend lookups keep theirs in hashLastDateCRC and hashExDividendCRC. A
	 * cached value is returned only while the checksum its own lookup stored equals the file's
	 * current one.
	 */
	private static Hashtable hashFirstDateInSeries = new Hashtable();
	private static Hashtable hashExDividendDate = new Hashtable();
	private static Hashtable hashLastDateInSeries = new Hashtable();
	private static Hashtable hashLastDateCRC = new Hashtable();
	private static Hashtable hashExDividendCRC = new Hashtable();
	
	/**
	 * Passes a moving-average window of 0; with that window the moving-average memory is emptied
	 * right after each value it receives.
	 */
	public static ArrayList getIntervalStats(String _seriesId, Date _startDate, Date _endDate, String _interval, String _fieldId, int _statsNum) {
		return getIntervalStats(_seriesId,_startDate,_endDate,_interval,_fieldId,_statsNum,0);
	}
	
	/**
	 * 
	 * @param _seriesId -DataSeriesID
	 * @param _startDate -starting date for the values
	 * @param _endDate
	 * @param _interval "day", "week", "month", "quarter", "semiannual", "year"
	 * @param _fieldId -field set in DataSeriesDefinitions
	 * @param _statsNum StdDev=0, Mean=1, Max=2, Min=3, Sum=4, ReturnFirst=5, ReturnLast=6, movavg=7
	 * @param _window -number of values in the moving average
	 * @return ArrayList with one TSeriesValuesObj for each interval
	 */
	public static ArrayList getIntervalStats(String _seriesId, Date _startDate, Date _endDate, String _interval, String _fieldId, int _statsNum, int _window) {
		ArrayList ar = new ArrayList();
		// Stays -1 for an unrecognised interval name, which the switch below turns into a single
		// window ending one day after _endDate, so the whole range yields one result dated
		// _endDate.
		int dayInterval = -1;
		// Holds the most recent _window values across interval boundaries, unlike arCurrentValues,
		// which is cleared for every interval; statsNum 7 averages it.
		ArrayList arMemory = new ArrayList();
		String h = "";
		//convert the text _interval to the numeric dayInterval
		if (_interval.equalsIgnoreCase("day")) 
			dayInterval=0;
		else if (_interval.equalsIgnoreCase("week"))
			dayInterval=1;
		else if (_interval.equalsIgnoreCase("month")) 
			dayInterval=2;
		else if (_interval.equalsIgnoreCase("quarter")) 
			dayInterval=3;
		else if (_interval.equalsIgnoreCase("semiannual")) 
			dayInterval=4;
		else if (_interval.equalsIgnoreCase("year"))  
			dayInterval=5;
		
		//get the full list of values
		ArrayList arSeriesValues = SeriesValuesColl.getValues(_seriesId, _startDate, _endDate, _fieldId);

		//iterate through the dates, which should be interval days apart
		GregorianCalendar cal1 = new GregorianCalendar();
		cal1.setTime(_startDate);
		// i is the index where the next interval's scan starts, so earlier rows are not revisited
		// from 0 each time.
		int i=0;
		int j=0;
		ArrayList arCurrentValues = new ArrayList();
		// Result of the latest non-empty interval; an interval with no values repeats it, and
		// intervals before the first non-empty one report 0.
		double dCurrentValue=0;
		// Windows are half-open [cal1, cal2) and chained end to start. Example: monthly from the
		// first of a month to mid-way through the third month gives three windows, the last
		// running past _endDate, with entries dated the last day of each month.
		while (cal1.getTime().getTime() < _endDate.getTime()) {
			GregorianCalendar cal2 = new GregorianCalendar();
			cal2.setTime(cal1.getTime()); //set cal2 to the first date to process
			//separate out all of the values for the current interval
			//this involves adding dayInterval days to cal2 and then getting statistics
			//on all of the values from cal1 to cal2, with cal1 inclusive
			//and cal2 exclusive
			switch (dayInterval) {
				// Calendar.MONTH and YEAR adds clamp to the target month's length, so a start on
				// the 31st moves to the 28th or 29th after February and continues from there.
				case 0 : cal2.add(Calendar.DATE,1);
							break;
				case 1 : cal2.add(Calendar.DATE,7);
							break;
				case 2 : cal2.add(Calendar.MONTH,1);
							break;
				case 3 : cal2.add(Calendar.MONTH,3);
							break;
				case 4 : cal2.add(Calendar.MONTH,6);
							break;
				case 5 : cal2.add(Calendar.YEAR,1);
							break;
				default : cal2.setTime(_endDate);
							cal2.add(Calendar.DATE,1);
			}
			
			//get the array of the data for the period cal2-cal1
			arCurrentValues.clear();
			for (j=i; j < arSeriesValues.size(); j++) {
				TSeriesValuesObj o = (TSeriesValuesObj)arSeriesValues.get(j);
				// Rows flagged IsAddedDate are ignored here: they neither end a window nor enter
				// either value list.
				if (!o.IsAddedDate)
					if (o.date >= cal1.getTime().getTime()) {
						// The first value at or past cal2 belongs to the next window, so its index
						// is kept for the next pass. If the list runs out first, i keeps its old
						// value and the cal1 test above skips the rows already used.
						if (o.date >= cal2.getTime().getTime()) {
							i=j;
							break;
						} else {
							arCurrentValues.add(new Double(o.DoubleValue()));
							arMemory.add(new Double(o.DoubleValue()));
							// Trims arMemory to at most _window entries by dropping the oldest,
							// making it a sliding window over individual observations rather than
							// over intervals.
							if (arMemory.size() > _window) {
								arMemory.remove(0);
							}
							
							
						}
					}
			}
			
			//add one day back to cal2 so that our running totals 
			//are correct for the dates above;
			//the date added to the array should be a day prev to cal2
			//which is cal(current start) plus dayInterval days
			GregorianCalendar cal3 = new GregorianCalendar();
			cal3.setTime(cal2.getTime());
			// The entry is stamped with the last day inside the window, one day before the
			// exclusive end cal2; a daily window is stamped with its own day.
			cal3.add(Calendar.DATE,-1);
			if (arCurrentValues.size() > 0) {
				double[] nums = statistics.toArray(arCurrentValues);
				double val=0;
				switch (_statsNum) {
					case 0 :
						val = statistics.stddev(nums);
						break;
					case 1 : 
						val = statistics.mean(nums);
						break;
					case 2 : 
						val = statistics.max(nums);
						break;
					case 3 : 
						val = statistics.min(nums);
						break;
					case 4 : 
						val = statistics.sum(nums);
						break;
					case 5 : 
						// ReturnFirst and ReturnLast depend on arSeriesValues being in ascending
						// date order, the same order the break logic in the scan above relies on.
						val = nums[0];
						break;
					case 6 : 
						val = nums[nums.length-1];
						break;
					case 7 : 
						// The moving average is produced only once _window values have been seen,
						// counted across all earlier intervals. Before that the interval reports
						// 0, and that 0 also becomes the carried value for later empty intervals.
						if (arMemory.size() == _window) {
							double[] dbls = statistics.toArray(arMemory);
							val = statistics.mean(dbls);
						} else {
							val = 0;
						}
						break;
				}
				dCurrentValue=val;
				ar.add(new TSeriesValuesObj(cal3.getTime().getTime(), new Double(val)));
			} else {			
				ar.add(new TSeriesValuesObj(cal3.getTime().getTime(), new Double(dCurrentValue)));
			}
			// The next window begins exactly where this one ended, so no value falls between
			// windows or is counted twice.
			cal1.setTime(cal2.getTime()); //set cal1 to the next date to process
		}
		
		return ar;
	}
	
	
	/**  given a set of TSeriesValueObj objects in the ArrayList _arSeries,
	 *   return a new set of observations, which are the first derivative 
	 *   for the original set
	 *   this is the change from one value to the next 
	 * 
	 * @param _arSeries
	 * @return
	 */
	public static ArrayList getDerivative(ArrayList _arSeries) {
		ArrayList ar = new ArrayList();
		System.out.println("getDerivative");
		// Starts at 1 because each element is paired with its predecessor; n inputs give n-1
		// outputs, and fewer than two inputs give an empty list.
		for (int i = 1; i < _arSeries.size(); i++) {
			TSeriesValuesObj o1 = (TSeriesValuesObj)_arSeries.get(i-1);
			TSeriesValuesObj o2= (TSeriesValuesObj)_arSeries.get(i);
			double d1=o1.DoubleValue();
			double d2=o2.DoubleValue();
			double d = d2-d1;
			System.out.println("i="+i+" d2="+d2+" d1="+d1+" d="+d);
			// Each difference is dated at the later observation. Example: values 10, 12, 9 give +2
			// at the second date and -3 at the third.
			ar.add(new TSeriesValuesObj(o2.date,Double.valueOf(d)));
		}
		return ar;
	}
	
	/** version of getSeriesValues that updates the series first
	 *    when _updateFirst is set and the series file was modified before _endDate
	 *  note that this is done regardless of the interval
	 */
	public static ArrayList getSeriesValues(String _seriesId, Date _startDate, Date _endDate, String _interval, String _fieldId, boolean _updateFirst) {
		if (_updateFirst) {
			// Only series whose file was last modified before the requested end date are
			// refreshed; the interval and start date play no part. Ids that are neither FRED nor
			// Alpha Vantage are never updated, and the evaluation results are not used.
			if (DataSeriesInfo.getFileModified(_seriesId) < _endDate.getTime()) {
				if (DataSeriesInfo.isFredDataSeries(_seriesId)) {
					Object o = TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Fred_Time_Series\",\"SeriesID="+_seriesId+"\",false)");
				} else if (DataSeriesInfo.isAlphaVantageDataSeries(_seriesId)) {
					Object o = TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Alpha_Vantage_Stock_Quote\",\"SeriesID="+_seriesId+"\",false)");
				}
			}
		}
		return getSeriesValues(_seriesId,_startDate,_endDate,_interval,_fieldId);
	}
	
	/** returns an array list containing TSeriesValuesObj objects for each date in the date range
	 *   if the date is not a valid observation, it returns the last valid value present for the observations
	 *   this is the best way to get data for a spreadsheet, where you want one value for each week, one value for each day, 
	 *   no matter if the observation exists or not
	 *   and you want the observation to be the last observation
	 * @param _seriesId
	 * @param _startDate
	 * @param _endDate
	 * @param _interval
	 * @param _fieldId
	 * @return ArrayList containing an entry for each date in the date range
	 */
	public static ArrayList getSeriesValues(String _seriesId, Date _startDate, Date _endDate, String _interval, String _fieldId) {
		ArrayList ret = new ArrayList();
		boolean debug=false;
		if (debug) {
			String s1="getSeriesValues\t";
			s1=s1+_seriesId+"\t";
			s1=s1+dateutil.formatDate(_startDate)+"\t";
			s1=s1+dateutil.formatDate(_endDate)+"\tInterval="+_interval+"\tFieldID="+_fieldId;
			System.out.println(s1);
		}

		//get the full list of values
		ArrayList arSeriesValues = SeriesValuesColl.getValues(_seriesId, _startDate, _endDate, _fieldId);
		if (debug)
			System.out.println("DataSeriesUtility.getSeriesValues arSeriesValues.size()="+arSeriesValues.size());

		//if it is an extended series for dividend_amount
		//the number of days extended will be today
		//inclusive to _endDate
		//where if today is >364 days from the last dividend
		//and the last dividend is within 364 days of _endDate
		//get the value from 364 days ago, otherwise it is zero
		//todo - dividends every 6 months
		
		boolean isDividendAmount = _fieldId.equalsIgnoreCase("Dividend_Amount");
		// Extends a Dividend_Amount list with one entry per calendar day, from the day after its
		// last observation through _endDate, so later grid dates have entries to land on. Each new
		// entry is 0 unless a value is copied from an earlier position, and it is appended to the
		// very list getValues returned.
		if (isDividendAmount && (arSeriesValues.size() > 0)) {
			TSeriesValuesObj olastValue = (TSeriesValuesObj)arSeriesValues.get(arSeriesValues.size()-1);
			GregorianCalendar cal = new GregorianCalendar();
			GregorianCalendar calss = new GregorianCalendar();
			// dateutil.date drops the time of day, so the comparisons below work on whole days.
			Date dtToday = dateutil.date(new Date()); //get today's date zeroed out
			cal.setTime(new Date(olastValue.date)); //the last date we currently have data for
			while (cal.getTime().getTime() < dateutil.date(_endDate).getTime()) {
				cal.add(Calendar.DATE,1);//cal will be the date to add the new TSeriesValuesObj for
				TSeriesValuesObj o = new TSeriesValuesObj(cal.getTime().getTime(), 0);
				calss.setTime(cal.getTime());
				//get a date for calculating 364 days before cal as of the start
				int daysBackFrom2 = 0;
				// Steps calss back in 364-day jumps until it is before today, and daysBackFrom2
				// counts the days stepped. Example: a new date on or after today but less than 364
				// days ahead needs one jump, giving 364.
				while (calss.getTime().getTime() >= dtToday.getTime()) {
					calss.add(Calendar.DATE,-364);
					daysBackFrom2 += 364;
				} 
				//if we have the data at the daysBackFrom2, it will be one yr prior
				int nn = arSeriesValues.size() - daysBackFrom2;
				if ((nn > 0) && (daysBackFrom2 > 0)) {
					 TSeriesValuesObj ox = (TSeriesValuesObj)arSeriesValues.get(nn);
					 o.Value=ox.Value;
				}
				arSeriesValues.add(o);
			}
		}
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dateutil.date(_startDate));
		// Unlike getIntervalStats, an unrecognised interval name falls back to 0 here, so the grid
		// is stepped daily.
		int dayInterval = 0;
		if (_interval.equalsIgnoreCase("day")) 
			dayInterval=0; //no change
		else if (_interval.equalsIgnoreCase("week"))
			dayInterval=1;
		else if (_interval.equalsIgnoreCase("month")) 
			dayInterval=2;
		else if (_interval.equalsIgnoreCase("quarter")) 
			dayInterval=3;
		else if (_interval.equalsIgnoreCase("semiannual")) 
			dayInterval=4;
		else if (_interval.equalsIgnoreCase("year"))  
			dayInterval=5;
	
		//iterate through the dates, which should be "dayInterval" days apart
		//when stepping up the date, add the last known value
		String lastKnownValue = "";
		
		// lastI only moves forward, so the list is walked once across all grid dates; rs is taken
		// after the dividend extension so that appended entries are included.
		int lastI = 0;
		int rs=arSeriesValues.size();
		// Both ends are inclusive. Each grid date takes the first observation dated on or after
		// it, and the entry carries that observation's date, not the grid date. Example:
		// observations on days 2, 6 and 9 with weekly steps from day 3 give (day 6, its value);
		// for day 10 the list runs out and the entry is (day 9, 0).
		while (cal.getTime().getTime() <= _endDate.getTime()) {
			// Stays at epoch 0 with value 0 when every observation was consumed before this grid
			// date.
			Date dtt= new Date(0);
			double dbl = 0;
			if (lastI < rs) {
				TSeriesValuesObj o = (TSeriesValuesObj)arSeriesValues.get(lastI);
				dtt.setTime(o.date);
				dbl = o.DoubleValue();
				if (debug) {
					System.out.println("dt="+dateutil.formatDate(dtt, "MM-dd-yyyy")+"\tDbl="+dbl);
				}
				while (dtt.getTime() < cal.getTime().getTime()) {
					if (lastI < rs) {
						lastI += 1;
						if (lastI < rs) {
							TSeriesValuesObj o2 = (TSeriesValuesObj)arSeriesValues.get(lastI);
							dtt.setTime(o2.date);
							dbl = o2.DoubleValue();
						} else {
							// Past the end of the list the value becomes 0 while dtt keeps the
							// last observation's date.
							dbl = 0;
						}
					} else {
						break;
					}
				}
			}
			// For Dividend_Amount, zero-valued points are dropped, so the result can be shorter
			// than the grid; other fields always get one entry per grid date.
			if ((dbl != 0) || (isDividendAmount == false)) { //if it is dividend amounts and the value is 0, we don't need an obj
				ret.add(new TSeriesValuesObj(dtt.getTime(), new Double(dbl)));
			}
			switch (dayInterval) {
				case 0 : cal.add(Calendar.DATE,1);
							break;
				case 1 : cal.add(Calendar.DATE,7);
							break;
				case 2 : cal.add(Calendar.MONTH,1);
							break;
				case 3 : cal.add(Calendar.MONTH,3);
							break;
				case 4 : cal.add(Calendar.MONTH,6);
							break;
				case 5 : cal.add(Calendar.YEAR,1);
							break;
				default : break;
			}
			if (debug)
				System.out.println("new cal="+dateutil.formatDate(cal.getTime()));
		}
		if (debug)
			System.out.println("getSeriesValues\t"+_seriesId+" complete");
		return ret;
	}

	/** returns minimum, maximum, mean and standard deviation string for the _seriesId,startDate,endDate
	 * 
	 * 
	 * @param _seriesId
	 * @param _startDate
	 * @param _endDate
	 * @param _fieldId
	 * @return "Min=149.50&MinDate=12-12-2012&Max=9952.23&MaxDate=11-12-2013&Mean=5699.35&Stddev=0.00"
	 */
	public static String getSeriesStats(String _seriesId, Date _startDate, Date _endDate, String _fieldId) {
		// Both dates default to the current moment and both extremes to 0, which is what the
		// output shows when no usable observation exists.
		Date dtMax = new Date();
		Date dtMin = new Date();
		double mx=0;
		double mn=0;
		ArrayList ar = SeriesValuesColl.getValues(_seriesId, _startDate, _endDate, _fieldId);
		// nums is sized for every row, but only the first c slots are filled, so each statistics
		// call is passed c as the count.
		double[] nums = new double[ar.size()];
		int c=0;
		for (int i = 0; i < ar.size(); i++) {
			TSeriesValuesObj o = (TSeriesValuesObj)ar.get(i);
			if (!o.IsAddedDate) {
				nums[c]  = o.DoubleValue();
				// c == 0 seeds both extremes with the first kept value. The strict comparisons
				// keep the earliest date on ties: for values 5, 7, 7 the max date is that of the
				// second row.
				if ((c == 0) || (nums[c] > mx)) {
					dtMax.setTime(o.date);
					mx = nums[c];
				}
				if ((c == 0) || (nums[c] < mn)) {
					dtMin.setTime(o.date);
					mn = nums[c];
				}
				c++;
			}
		}
		double stdDev = statistics.stddev(nums,c);
		double mean = statistics.mean(nums,c);
		StringBuilder sb = new StringBuilder();
		sb.append("Min="+charutil.formatNumber(mn, "0.00"));
		sb.append("&MinDate="+dateutil.formatDate(dtMin,"MM-dd-yyyy"));
		sb.append("&Max="+charutil.formatNumber(mx, "0.00"));
		sb.append("&MaxDate="+dateutil.formatDate(dtMax,"MM-dd-yyyy"));
		sb.append("&Mean="+charutil.formatNumber(mean,"0.00"));
		sb.append("&Stddev="+charutil.formatNumber(stdDev,"0.00"));
		return sb.toString();
	}
	
	/** correl for two series returned by getSeriesValues
	 * @param _series1 value from getSeriesValues for a series or supporting function
	 * @param _series2 value from getSeriesValues for a series or supporting function
	 * @return the correlation as a double
	 */
	public static double getSeriesValuesCorrel(String _series1, String _series2) {
		// Each input is a '|'-separated string whose elements hold a 10-character date, one
		// separator character, and the number from position 11 on; every element must be at least
		// 11 characters long.
		String[] ar1 = charutil.getSubStringArray(_series1, '|', false);
		String[] ar2 = charutil.getSubStringArray(_series2, '|', false);
		if (ar1 == null) {
			System.out.println("Error: getSeriesValuesCorrel _series1 is null");
			return 0.0;
		}
		if (ar2 == null) {
			System.out.println("Error: getSeriesValuesCorrel _series2 is null");
			return 0.0;
		}
		// Unequal element counts, like a null input, are logged and return 0.0.
		if (ar1.length != ar2.length) {
			System.out.println("Error: getSeriesValuesCorrel _series1 and _series2 size is different");
			return 0.0;
		}
		int len = ar1.length;
		double[] dbl1 = new double[len];
		double[] dbl2 = new double[len];
		for (int i = 0; i < len; i++) {
			String date1 = ar1[i].substring(0,10);
			double val1 = charutil.dval(ar1[i].substring(11));
			String date2 = ar2[i].substring(0,10);
			double val2 = charutil.dval(ar2[i].substring(11));
			// Dates are paired by position; a mismatch is only logged, and the pair still enters
			// the correlation.
			if (!date1.equals(date2)) {
				System.out.println("Error: getSeriesValuesCorrel mismatched dates");
			}
			dbl1[i]=val1;
			dbl2[i]=val2;
		}
		return statistics.correlation(dbl1, dbl2);
	}
	
	/** return the statistic for _fieldId by the names of statistics passed
	 *    
	 * 
	 * @param _seriesId
	 * @param _startDate
	 * @param _endDate
	 * @param _fieldId
	 * @param _statsNum - Mean=0, Max=1, Min=2, StdDev=3, Sum=4
	 * @return
	 */
	public static double getSeriesStat(String _seriesId, Date _startDate, Date _endDate, String _fieldId, int _statsNum) {
		
		//get the full list of values
		ArrayList ar = SeriesValuesColl.getValues(_seriesId, _startDate, _endDate, _fieldId);
		// Rows flagged IsAddedDate are skipped and c counts the rest, as in getSeriesStats; values
		// are read through objectutil.convertToNumber on the raw Value rather than through
		// DoubleValue.
		double[] nums = new double[ar.size()];
		int c=0;
		for (int i = 0; i < ar.size(); i++) {
			TSeriesValuesObj o = (TSeriesValuesObj)ar.get(i);
			if (!o.IsAddedDate) {
				nums[c]  = objectutil.convertToNumber(o.Value);
				c++;
			}
		}
		double ret=0;
		// This numbering differs from getIntervalStats, where 0 is StdDev and 1 is Mean; an
		// unknown number returns 0.
		switch (_statsNum) {
			case 0 :
				ret = statistics.mean(nums,c);
				break;
			case 1 : 
				ret = statistics.max(nums,c);
				break;
			case 2 : 
				ret = statistics.min(nums,c);
				break;
			case 3 : 
				ret = statistics.stddev(nums,c);
				break;
			case 4 : 
				ret = statistics.sum(nums,c);
				break;
		}
		return ret;
	}

	
	/**
	 * given a date series _seriesID (Investing_Fred_Series_Definition)
	 * return the most recent date in the series
	 * note that a lot of time is spent reading these files,
	 * so the result is cached until the file changes
	 * @param _seriesId - series to return the last date
	 * @param _updateFirst - change this to false if the data is already updated
	 * @return Date last date in the series
	 */
	public static Date getLastDateInSeries(String _seriesId, boolean _updateFirst) {
		// FRED and Alpha Vantage files are parsed differently; any other id returns epoch 0
		// without touching a file.
		if (DataSeriesInfo.isFredDataSeries(_seriesId)) {
			if (_updateFirst) {
				Object o = TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Fred_Time_Series\",\"SeriesID="+_seriesId+"\",false)");
			}
			// A missing file returns epoch 0 and caches nothing, so the next call checks again.
			String fn = DataSeriesInfo.getFredFilename(_seriesId);
			if (!dosutil.fileExists(fn)) {
				return new Date(0);
			}
			// determine if we have already checked this series and if so
			// if the file has changed since that time
	
			// if the file has not changed since that time,
			// return the previous calculated lastDateInSeries
	
			String key = _seriesId.toUpperCase();
			// The checksum is computed on every call, even when a cached date exists, because it
			// decides whether that date is still valid.
			Long crc = new Long(dosutil.getChecksum(fn));
			if (hashLastDateInSeries.containsKey(key)) {
				if (hashLastDateCRC.containsKey(key)) {
					if (crc.equals((Long) hashLastDateCRC.get(key))) {
						return (Date) hashLastDateInSeries.get(key);
					}
				}
			}
			
			// read the file into a memo
			String cntnt = TAsciiInput.getEntireFile(fn);
			// With a trailing CRLF guaranteed, position length-3 is the last character of the
			// final data line when the file ends in CRLF or in no line break, so the backward scan
			// starts inside that line.
			if (!cntnt.endsWith("\r\n")) {
				cntnt += "\r\n";
			}
			// go to the last record
			// parse out the date
			// and convert it to a date variable
			int k = cntnt.length() - 3;
			while (k > 0) {
				if (cntnt.charAt(k) != '\n') {
					k--;
				} else {
					break;
				}
			}
			// Fewer than 10 characters after the break means no full date, so epoch 0 is returned
			// and nothing is cached.
			if (cntnt.length() < k + 11) {
				return new Date(0);
			}
			Date dt = dateutil.parseDate(cntnt.substring(k + 1, k + 11));
			// A series whose looked-up frequency is "Quarterly, End of Period" (case ignored) has
			// its parsed date passed through dateutil.getQuarterEnd(0, dt) before caching.
			if (((String)TFormulaEvaluator.eval("lookup(Investing_Fred_Series_Definition_Frequency_by_Series_ID,\""+_seriesId+"\")")).equalsIgnoreCase("Quarterly, End of Period")) { 				dt = dateutil.getQuarterEnd(0,dt);
			}
			// set the hashtables to store the values
			// located here so that they will be calculate
			// the very first time
			hashLastDateCRC.put(key, crc);
			// Checksum and date are stored only after a successful parse, so the early returns
			// above leave any earlier cache entries unchanged.
			hashLastDateInSeries.put(key, dt);
			
			return dt;
		} else if (DataSeriesInfo.isAlphaVantageDataSeries(_seriesId)) {
			if (_updateFirst) {
				Object o = TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Alpha_Vantage_Stock_Quote\",\"SeriesID="+_seriesId+"\",false)");
			}
			String fn = DataSeriesInfo.getAlphaVantageFilename(_seriesId);
			if (!dosutil.fileExists(fn)) {
				return new Date(0);
			}
			// determine if we have already checked this series and if so
			// if the file has changed since that time
	
			// if the file has not changed since that time,
			// return the previous calculated lastDateInSeries
	
			String key = _seriesId.toUpperCase();
			Long crc = new Long(dosutil.getChecksum(fn));
			if (hashLastDateInSeries.containsKey(key)) {
				if (hashLastDateCRC.containsKey(key)) {
					if (crc.equals((Long) hashLastDateCRC.get(key))) {
						return (Date) hashLastDateInSeries.get(key);
					}
				}
			}
			
			// read the file into a memo
			String cntnt = TAsciiInput.getEntireFile(fn);
			if (!cntnt.endsWith("\r\n")) {
				cntnt += "\r\n";
			}
			// the newest record follows the header
			// parse out the date
			// and convert it to a date variable
			int k = cntnt.indexOf('\n');
			if (cntnt.length() < k + 11) {
				return new Date(0);
			}
			String sDate = cntnt.substring(k + 1, k + 11);
			// only a yyyy-MM-dd value is a date
			if (sDate.charAt(4) != '-') {
				return new Date(0);
			}
			Date dt = dateutil.parseDate(sDate);
			
			// set the hashtables to store the values
			// located here so that they will be calculate
			// the very first time
			hashLastDateCRC.put(key, crc);
			hashLastDateInSeries.put(key, dt);
			
			return dt;
		}

		return new Date(0);
	}

	/**
	 * given a date series _seriesID (Investing_Fred_Series_Definitions)
	 * return the first date in the series
	 * note that a lot of time is spent reading these files,
	 * so the result is cached until the file changes
	 * @param _seriesId - series to return the First date
	 * @param _updateFirst - change this to false if the data is already updated
	 * @return Date first date in the series
	 */
	public static Date getFirstDateInSeries(String _seriesId, boolean _updateFirst) {
		if (DataSeriesInfo.isFredDataSeries(_seriesId)) {
			if (_updateFirst) {
				Object o = TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Fred_Time_Series\",\"SeriesID="+_seriesId+"\",false)");
			}
			String fn = DataSeriesInfo.getFredFilename(_seriesId);
			if (!dosutil.fileExists(fn)) {
				return new Date(0);
			}
		
			// determine if we have already checked this series and if so
			// if the file has changed since that time
		
			// if the file has not changed since that time,
			// return the previous calculated firstDateInSeries
		
			String key = _seriesId.toUpperCase();
			Long crc = new Long(dosutil.getChecksum(fn));
			if (hashFirstDateInSeries.containsKey(key)) {
				if (hashSeriesCRC.containsKey(key)) {
					if (crc.equals((Long) hashSeriesCRC.get(key))) {
						return (Date) hashFirstDateInSeries.get(key);
					}
				}
			}
			
			// read the file into a memo
			String cntnt = TAsciiInput.getEntireFile(fn);
			if (!cntnt.endsWith("\r\n")) {
				cntnt += "\r\n";
			}
			// go to the second record
			// parse out the date
			// and convert it to a date variable
			int k=cntnt.indexOf('\n');
			if (cntnt.length() < k+11) {
				return new Date(0);
			}
			Date dt = dateutil.parseDate(cntnt.substring(k+1,k+11));
			
			// set the hashtables to store the values
			// located here so that they will be calculate
			// the very first time
			hashSeriesCRC.put(key, crc);
			hashFirstDateInSeries.put(key, dt);
			
			return dt;
		} else if (DataSeriesInfo.isAlphaVantageDataSeries(_seriesId)) {
			if (_updateFirst) {
				Object o = TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Alpha_Vantage_Stock_Quote\",\"SeriesID="+_seriesId+"\",false)");
			}
			String fn = DataSeriesInfo.getAlphaVantageFilename(_seriesId);
			if (!dosutil.fileExists(fn)) {
				return new Date(0);
			}
		
			// determine if we have already checked this series and if so
			// if the file has changed since that time
		
			// if the file has not changed since that time,
			// return the previous calculated firstDateInSeries
		
			String key = _seriesId.toUpperCase();
			Long crc = new Long(dosutil.getChecksum(fn));
			if (hashFirstDateInSeries.containsKey(key)) {
				if (hashSeriesCRC.containsKey(key)) {
					if (crc.equals((Long) hashSeriesCRC.get(key))) {
						return (Date) hashFirstDateInSeries.get(key);
					}
				}
			}
			
			// read the file into a memo
			String cntnt = TAsciiInput.getEntireFile(fn);
			if (!cntnt.endsWith("\r\n")) {
				cntnt += "\r\n";
			}
			// go to the last record
			// parse out the date
			// and convert it to a date variable
			int k = cntnt.length() - 3;
			while (k > 0) {
				if (cntnt.charAt(k) != '\n') {
					k--;
				} else {
					break;
				}
			}
			if (cntnt.length() < k + 11) {
				return new Date(0);
			}
			Date dt = dateutil.parseDate(cntnt.substring(k + 1, k + 11));

			// set the hashtables to store the values
			// located here so that they will be calculate
			// the very first time
			hashSeriesCRC.put(key, crc);
			hashFirstDateInSeries.put(key, dt);
			
			return dt;
		}

		return new Date(0);
	}

	/**
	 * given a AlphaVantage series _seriesID
	 *   begin from the latest price 
	 *   and estimate the next ex-dividend date from the two most recent dividends
	 * note that a lot of time is spent reading these files
	 * and it is nice that a hash is used
	 * @param _seriesId - series to return the ex-dividend date for
	 * @param _updateIfFileDoesNotExist - change this to false if the data is already updated
	 * @return Date ex-dividend date, or date(0) if it can not be determined
	 */
	public static Date getExDividendDate(String _seriesId, boolean _updateIfFileDoesNotExist) {
		System.out.println("getExDividendDate _SeriesID="+_seriesId+" _UpdateDependentDriver="+_updateIfFileDoesNotExist);
		// When the flag is true, the update runs whether or not the file already exists; its
		// result is not used.
		if (_updateIfFileDoesNotExist)
			TFormulaEvaluator.eval("updateDependentDriver(\"Investing_Alpha_Vantage_Stock_Quote\",\"SeriesID="+_seriesId+"\",false)");
		String fn = DataSeriesInfo.getAlphaVantageFilename(_seriesId);
		System.out.println("getExDividendDate Filename="+fn);
		if (!dosutil.fileExists(fn)) {
			System.out.println("getExDividendDate file does not exist");
			return new Date(0);
		}

		// determine if we have already checked this series and if so
		// if the file has changed since that time

		// if the file has not changed since that time,
		// return the previous calculated ex-dividend date

		String key = _seriesId.toUpperCase();
		// A checksum match returns the cached estimate, including a cached epoch 0.
		Long crc = new Long(dosutil.getChecksum(fn));
		if (hashExDividendDate.containsKey(key)) {
			if (hashExDividendCRC.containsKey(key)) {
				if (crc.equals((Long) hashExDividendCRC.get(key))) {
					System.out.println("getExDividendDate returning hash value: "+(Date) hashExDividendDate.get(key));
					return (Date) hashExDividendDate.get(key);
				}
			}
		}
		
		// read the file into a memo
		String cntnt = TAsciiInput.getEntireFile(fn);
		if (!cntnt.endsWith("\r\n")) {
			cntnt += "\r\n";
		}
		
		
		//the newest record follows the header
		//in this example the headers are
		//timestamp,open,high,low,close,adjusted_close,volume,dividend_amount
		//2016-11-14,30.99,31.34,30.79,30.79,30.79,4018425,0.0000
		//2016-11-11,30.67,30.86,30.66,30.82,30.82,2559707,0.0000
		//2016-11-10,31.04,31.11,30.92,30.98,30.98,2890646,0.0000
	
		//go backwards in time checking for a dividend
		//when the second one is found,
		//take the difference between the two dividend dates
		//and add that to the date of the newest dividend
		//which will be the ex-dividend date
		//-and return
		
		
		Date dt0 = new Date(0);
		Date dtEx=new Date(0);
		// Lines are walked in file order, newest first per the layout shown above; the header line
		// goes through the same parsing as data lines.
		String[] ar = charutil.getSubStringArray(cntnt,'\n',false);
		if (ar == null) {
			;
		} else {
			System.out.println("ar len="+ar.length);
			for (int i = 0; i < ar.length; i++) {
				String s = ar[i];
				String[] ar1 = charutil.getSubStringArray(s,',',false);
				if (ar1 != null) {
					if (ar1.length > 0) {
						// Column 7 is the dividend field in the layout shown above, so each line
						// needs at least eight comma-separated fields.
						double d = charutil.dval(ar1[7]);
						if (d>0) {
							System.out.println("d="+d);
							// dt0 doubles as a found flag: epoch 0 means no dividend has been seen
							// yet.
							if (dt0.getTime() != 0) {
								//found the previous dividend
								Date dt1 = dateutil.parseDate(ar1[0],"yyyy-MM-dd");
								// diff is the gap between the two newest dividends, projected
								// forward once from the newest. Example: dividends 91 days apart
								// give an estimate 91 days after the newest one, which may already
								// be in the past.
								long diff = dt0.getTime()-dt1.getTime();
								Date dt = new Date();
								dt.setTime(dt0.getTime()+diff);
								hashExDividendCRC.put(key, crc);
								hashExDividendDate.put(key, dt);
								return dt;
							} else {
								//found the newest dividend
								//put it in dt0
								dt0 = dateutil.parseDate(ar1[0],"yyyy-MM-dd");
								System.out.println("ar1[0]="+ar1[0]);
							}
						}
					}
				}
			}
		}
		
		// With fewer than two dividends, epoch 0 is cached as well, so the file is not rescanned
		// until its checksum changes.
		hashExDividendCRC.put(key, crc);
		hashExDividendDate.put(key, new Date(0));
		System.out.println("getExDividendDate returning date(0)");
		return new Date(0);
	}

	/**
	 * @param _fromDate
	 * @param _toDate
	 * @return the number of weekdays between the dates, which are inclusive
	 */
	public static int countTradingDays(Date _fromDate, Date _toDate) {
		
		// Counts Monday to Friday only, with no holiday calendar. Dates are compared to the
		// millisecond, so the last day counts only if the stepped time of day does not pass
		// _toDate: Friday noon to Monday midnight counts just Friday, while Friday to Monday at
		// the same time gives 2. A _fromDate after _toDate gives 0.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(_fromDate);
		int k=0;
		while (cal.getTime().getTime() <= _toDate.getTime()) {
			int dow=cal.get(Calendar.DAY_OF_WEEK);
			if ((dow>=Calendar.MONDAY) && (dow <= Calendar.FRIDAY)) {
				++k;
			}
			cal.add(Calendar.DATE,1);
		}
		return k;
	}
}
