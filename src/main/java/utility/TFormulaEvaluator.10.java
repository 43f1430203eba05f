/*
 * Evaluates one group of built-in formula functions. A numeric function code picks a branch, and
 * each argument is a key whose value is fetched from a variable table and converted to the type
 * the branch needs. The branch then computes a value or calls helpers for data series, quote
 * actions, payroll web APIs, remote file listing and download, trigonometry, date arithmetic and
 * option statistics. The evaluator keeps some state between calls: the current driver (or an
 * interface F that can supply one), a log window for missing drivers or fields, and a cache of
 * option trade statistics keyed by argument text. A few branches build expression strings and pass
 * them back through eval. Most branches leave the result null when too few arguments arrive.
 */
package utility;

import agent.TAction;
import agent.TActionList;

import aspect.Aspect;
import aspect.TMainWin;

import backoffice.payroll_interfaces.TimeWorks;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import investing.DataSeries.DataSeriesInfo;
import investing.DataSeries.DataSeriesUtility;
import investing.DataSeries.TSeriesValuesColl;
import investing.Position_Monitor.Position_Monitor;
import investing.options.option_calculations;

import io.jsonwebtoken.Claims;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import utility.ftp.jsch;

/**
 * Instances keep the driver context and the trade-statistics cache between calls, so one evaluator
 * reused across formulas shares cached option results.
 */
public class TFormulaEvaluator {
	/**
	 * Captured from the static Aspect.MainWin when the evaluator is constructed; the driver-values
	 * function uses it to log a missing driver or field at level 4 before returning null.
	 */
	private TMainWin MainWin = Aspect.MainWin;
	/**
	 * Fallback source of a driver: when AspectDriver is null, the series, field-description and
	 * sale-price functions ask F for its driver instead.
	 */
	private TDriverInterface F;
	/**
	 * Preferred driver for functions that work on the active record set; when it is null, F's
	 * driver is used.
	 */
	private TAspectDriver AspectDriver;
	/**
	 * Cache used only by code 1007. It maps the concatenated argument text to a computed result
	 * and is emptied all at once after it exceeds 1000 entries.
	 */
	Hashtable hashcalculateTradeStats;

	/**
	 * Dispatches on the function code ui. Every entry of arguments is a key into varhash, and its
	 * value is converted before use. currentDriverIndex is the record position used by the series
	 * functions, which may replace it with the filtered index. Unknown codes and short argument
	 * lists fall through with null. Codes 961 and 962 return their date at once, and the
	 * driver-values branch returns null early after logging.
	 */
	public Object applyFunctionSub8(Hashtable varhash,int		ui,	ArrayList	arguments,int	currentDriverIndex,int formtype, StringBuilder sbResult, TDriverStructRecord dsr) {
		// Stays null unless a branch assigns it, which is what callers get for unknown codes or
		// short argument lists.
		Object result=null; 
                                    //	*applyFunctionSub() - Applies a function to a set of incoming arguments. 
		int i=0;
		
		int icount=arguments.size ();					//{Number of arguments}
		
		// Each case guards on icount before reading arguments, so optional trailing arguments keep
		// defaults such as false, 0, 1 or an empty string.
		switch (ui) 
                        {
// Standard deviation of a series over iPeriod records ending at the current driver position; a
// true third argument reads unfiltered records.
case 949:	if ( icount > 1 ) {
	String sSeriesID=convertToString(varhash.get (arguments.get (0)));
	int iPeriod=(int)convertToNumber (varhash.get (arguments.get (1)));
	boolean bNoFiltered=false;
	if (icount > 2)
            bNoFiltered=convertToBoolean(varhash.get (arguments.get (2)));  //bNoFiltered";

		// Seeded with the incoming index, so when neither driver can be found the caller receives
		// the position instead of null.
		result=new Double(currentDriverIndex );		
	
		// Prefers the evaluator's own driver and falls back to the one held by F; either may be
		// unset.
		TAspectDriver sd=AspectDriver;
		if (sd == null && F != null)
			sd = F.getAspectDriver();
		if (sd != null) {
			    // With filtering on, the raw record index is first mapped to its position in the
			    // filtered set. getStd then gets the same flag, so index and numbering agree.
			    if (!bNoFiltered)
						 currentDriverIndex = sd.getFilteredIndex(currentDriverIndex);
			
				result=new Double(sd.getStd( sSeriesID,  currentDriverIndex, iPeriod,  bNoFiltered));			
				}
		}
			break;
	// Fetches quote data through the action registered as TDAGetQuotes. For symbol XYZ, field bid
	// and values-only true, the parameters become Symbol=XYZ&Field=bid&ValuesOnly=true.
	case 950:	if ( icount > 0 ) {
			String sSymbol=convertToString(varhash.get (arguments.get (0)));
			String sField;
			if (icount > 1 )
				sField=convertToString(varhash.get (arguments.get (1)));  //Field";
			    else
				sField = "";
			boolean bValuesOnly;

			if (icount > 2 )
				  bValuesOnly=convertToBoolean(varhash.get (arguments.get (2)));  //ValuesOnly";
			else
				bValuesOnly=false;

			TAction one_action;
			// The action is looked up by name on every call rather than held in a field.
			one_action = TActionList.getAction("TDAGetQuotes");
			String sParms = "Symbol=" + sSymbol;
			// An empty field name leaves out the Field pair entirely instead of sending an empty
			// value.
			if (sField.length() > 0)
			    sParms =sParms + "&Field=" + sField;
			if (	bValuesOnly)
			    sParms =sParms + "&ValuesOnly=true";
			// The action's text output is trimmed before it becomes the result.
			result = one_action.execAction(sParms).trim();
			}
			break;
	// Replaces one character of the first argument with the first character of the third; ("abcd",
	// 1, "X") gives "aXcd".
	case 951:	if ( icount > 2 ) {
			StringBuilder sb=new StringBuilder(convertToString(varhash.get (arguments.get (0)))); 
			i=(int)convertToNumber (varhash.get (arguments.get (1)));		//Index";
			String tempStr=convertToString(varhash.get (arguments.get (2))); // Char";
			char c=tempStr.charAt(0);
			// An index at or past the end leaves the text unchanged, so ("abc", 5, "X") returns
			// "abc".
			if ( i < sb.length())
				sb.setCharAt(i, c);
			result=sb.toString();
			}
			
			break;
	// RSI of a series over iPeriod records, with the same driver fallback, index seeding and
	// filtered-index mapping as the standard-deviation branch.
	case 952:	if ( icount > 1 ) {
	String sSeriesID=convertToString(varhash.get (arguments.get (0)));	
	int iPeriod=(int)convertToNumber (varhash.get (arguments.get (1)));
	boolean bNoFiltered=false;

	if (icount > 2)
			   bNoFiltered=convertToBoolean(varhash.get (arguments.get (2)));  //bNoFiltered";

	result=new Double(currentDriverIndex );

		TAspectDriver sd=AspectDriver;
		if (sd == null && F != null)
			sd = F.getAspectDriver();
		if (sd != null) {														   
			   if (!bNoFiltered)
							currentDriverIndex = sd.getFilteredIndex(currentDriverIndex);
			   					
			   // getRSI receives the flag as well, so it reads the index in the same numbering
			   // that was chosen above.
			   result=new Double(sd.getRSI( sSeriesID,  currentDriverIndex, iPeriod,  bNoFiltered));
			}
		}
			break;
	// Only the first character of the second argument is handed to charutil.removeChar together
	// with the first argument.
	case 953:	if ( icount > 1 ) {
		  result=charutil.removeChar(convertToString(varhash.get (arguments.get (0))),
						 convertToString(varhash.get (arguments.get (1))).charAt(0));
			}

			
			break;
	// Series statistics between two dates. The series ID is trimmed, and the optional fourth
	// argument picks the comparison type, which defaults to close and has surrounding quotes
	// stripped.
	case 954:	if ( icount > 2 ) 
			    {
			    String sCompareTypes = charutil.removeQuotes( icount > 3 ? convertToString(varhash.get (arguments.get (3))) : "close");
			    result=DataSeriesUtility.getSeriesStats(convertToString(varhash.get (arguments.get (0))).trim(),
			                                               convertToDate( varhash.get(arguments.get(1)) ),
			                                               convertToDate( varhash.get(arguments.get(2)) ),
			                                               sCompareTypes);
			    }

			break;
	case 955:	if ( icount > 1 ) { 
		  result=charutil.trimLeadingChar(convertToString(varhash.get (arguments.get (0))),
							convertToString(varhash.get (arguments.get (0))).charAt(0));
			}

			break;
	// Codes 956 to 960 turn one value into text through the matching charutil tts helper: number,
	// currency, percent, date and time.
	case 956:	if ( icount > 0 ) {
                result =charutil.ttsNumber (convertToNumber(varhash.get (arguments.get (0))));
			    }
			break;
	case 957:	if ( icount > 0 )
				result=charutil.ttsCurrency(convertToNumber(varhash.get (arguments.get (0))));

			break;
	case 958:	if ( icount > 0 )
                result=charutil.ttsPercent(convertToNumber(varhash.get (arguments.get (0))));

			break;
	case 959:	if ( icount > 0 ) {
			result=charutil.ttsDate(convertToDate(varhash.get (arguments.get (0))));
			}
			break;
	case 960:	if ( icount > 0 ) {
			result=charutil.ttsTime(convertToDate(varhash.get (arguments.get (0))));
			}
			break;
	// Start of a year relative to a reference date. The offset defaults to 0, the date defaults to
	// today at midnight, and both week arguments default to 1.
	case 961:	if ( icount >= 0 )
			    {
			    int nOffset = 0;
			    if ( icount > 0 ) {
				nOffset = ( int ) convertToNumber( varhash.get( arguments.get( 0 ) ) );
				}
			    
			    Date dt;
			    if ( icount > 1 ) {
				dt =  convertToDate( varhash.get( arguments.get( 1 ) ) );
				}
			    else {
				// Time fields are zeroed so the default reference date is today's midnight in the
				// default time zone, not the current instant.
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime( new java.util.Date() );
				gc.set( Calendar.HOUR_OF_DAY, 0 );
				gc.set( Calendar.MINUTE, 0 );
				gc.set( Calendar.SECOND, 0 );
				gc.set( Calendar.MILLISECOND, 0 );
				dt = gc.getTime();
				}
			    
			    int nStartWeek = 1;
			    if ( icount > 2 ) {
				// The caller's start-week value is raised by one before dateutil sees it, so an
				// argument of 0 arrives as 1 and 6 as 7.
				nStartWeek = ( int ) convertToNumber( varhash.get( arguments.get( 2 ) ) ) + 1;
				}

			    int nWeekInYear = 1;
			    if ( icount > 3 )
				nWeekInYear = ( int ) convertToNumber( varhash.get( arguments.get( 3 ) ) );

			    // Returns directly rather than through result, bypassing the shared return at the
			    // end.
			    return dateutil.getYearStart( nOffset, dt, nStartWeek, nWeekInYear );
			    }
			break;
	// Same argument handling and defaults as the year-start branch, but asks dateutil for the end
	// of the year.
	case 962:	if ( icount >= 0 )
			    {
			    int nOffset = 0;
			    if ( icount > 0 ) {
				nOffset = ( int ) convertToNumber( varhash.get( arguments.get( 0 ) ) );
				}
			    
			    Date dt;
			    if ( icount > 1 ) {
				dt =  convertToDate( varhash.get( arguments.get( 1 ) ) );
				}
			    else {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime( new java.util.Date() );
				gc.set( Calendar.HOUR_OF_DAY, 0 );
				gc.set( Calendar.MINUTE, 0 );
				gc.set( Calendar.SECOND, 0 );
				gc.set( Calendar.MILLISECOND, 0 );
				dt = gc.getTime();
				}
			    
			    int nStartWeek = 1;
			    if ( icount > 2 ) {
				nStartWeek = ( int ) convertToNumber( varhash.get( arguments.get( 2 ) ) ) + 1;
				}

			    int nWeekInYear = 1;
			    if ( icount > 3 )
				nWeekInYear = ( int ) convertToNumber( varhash.get( arguments.get( 3 ) ) );

			    return dateutil.getYearEnd( nOffset, dt, nStartWeek, nWeekInYear );
			    }
			
			break;
	// Creates a signed token in one of two forms. A single argument is a claim string of
	// &-separated name=value pairs, with issuer and subject fixed. Five or more arguments give
	// every part explicitly. Two to four arguments produce nothing.
	case 963:	if (icount == 1) {
                String sJWTClaime=convertToString(varhash.get (arguments.get (0)));

                // The client element serves as both audience and client: for client=abc&key=k1
                // both become abc and the signing key is k1.
                String sAudience=charutil.getElementValue(sJWTClaime,"client",'&');
                String sIssuer="twpclient";
                String sSubject="client";
                String sClient=charutil.getElementValue(sJWTClaime,"client",'&');
                String sSecretKey=charutil.getElementValue(sJWTClaime,"key",'&');
                String sToken = TimeWorks.createJWT(sAudience,sIssuer,sSubject, sClient,sSecretKey);
                // The new token is decoded with the same key and its claims are printed to
                // standard output before the web token is derived.
                Claims claims=TimeWorks.decodeJWT(sToken, sSecretKey);
                System.out.println("JWT claims="+claims.toString());
                
		 result=TimeWorks.getWebToken(sToken, sSecretKey);
   
	  	}	else if (icount > 4)
	  	    {
			String sJWTClaime = convertToString(varhash.get(arguments.get(0)));
			String sAudience = convertToString(varhash.get(arguments.get(1)));
			String sIssuer = convertToString(varhash.get(arguments.get(2)));
			String sSubject = convertToString(varhash.get(arguments.get(3)));
			String sSecretKey = convertToString(varhash.get(arguments.get(4)));
			String sToken = TimeWorks.createJWT(sJWTClaime, sAudience, sIssuer, sSubject, sSecretKey);
			Claims claims = TimeWorks.decodeJWT(sToken, sSecretKey);
			System.out.println("JWT claims=" + claims.toString());
			result = TimeWorks.getWebToken(sToken, sSecretKey);
			}
	    
			break;
	// Converts an existing token and its key into the same web-token form the branch above
	// returns.
	case 964:	if (icount > 0)
            result=TimeWorks.getWebToken(convertToString(varhash.get (arguments.get (0))),
                    convertToString(varhash.get (arguments.get (1))));
			
			break;
	// Interval statistics for a series between two dates. It needs series ID, start, stop, period,
	// comparison type and day interval, plus an optional look-back selector.
	case 965:	if (icount > 5)
            {
			String sSeriesID = convertToString(varhash.get(arguments.get(0))).trim();
			Date dtStart = convertToDate(varhash.get(arguments.get(1)));
			Date dtStop = convertToDate(varhash.get(arguments.get(2)));
			String sPeriod = convertToString(varhash.get(arguments.get(3)));
			String sCompareType = charutil.removeQuotes(icount > 3 ? convertToString(varhash.get(arguments.get(4)) ): "adjusted_close");
			int iDayInterval = (int) convertToNumber(varhash.get(arguments.get(5)));  //DayInterval";
                    int iLookBackDays = 0;
                    // A day interval of zero or less only prints a message and leaves result null.
                    if (iDayInterval > 0)
                        {
                        if (icount > 6)
                            iLookBackDays = (int) convertToNumber(varhash.get(arguments.get(6)));  //LookBackDays";
					
                        ArrayList al;
                        al = DataSeriesUtility.getIntervalStats(sSeriesID, dtStart, dtStop, sPeriod, sCompareType, 7, iDayInterval);
                        
                        // The look-back value sets how many times the interval list is
                        // differentiated before it becomes text. 0 keeps it raw, 1 applies
                        // getDerivative once and 2 twice; any other value leaves result null.
                        switch (iLookBackDays ) 
                            {
                            case 0:
                            		result=TSeriesValuesColl.toString(al);
                            		break;
                            case 1:
                        		result=TSeriesValuesColl.toString(DataSeriesUtility.getDerivative(al));
                            		break;
                            case 2:
                            	result=TSeriesValuesColl.toString(DataSeriesUtility.getDerivative(DataSeriesUtility.getDerivative(al)));
                        		break;
                            }
                        }
                     else
                        System.out.println("Error: Period is 0 in getSeriesValuesSMA");
                    }
                break;
			
			
                // Samples a sine wave over iPeriodCount points and returns the samples as text.
                // Slope, output scale, max and min default to 0.0.
                case 966:	if (icount > 2)
                                {
                				int iPeriodCount = (int)convertToNumber(varhash.get(arguments.get(0)));
                				double dblCycleOffset = convertToNumber(varhash.get(arguments.get(1)));
                				double dblCycleFrequency=convertToNumber(varhash.get(arguments.get(2)));
                				double dblSlope = 0.0;
                				if (icount > 3)
                                    dblSlope = convertToNumber(varhash.get(arguments.get(3)));
                				double dblOutputScale = 0.0;
                				if (	icount > 4)
                                    dblOutputScale = convertToNumber(varhash.get(arguments.get(4)));
                				double dblMax = 0.0;
                				if (	icount > 5)
                                    dblMax = convertToNumber(varhash.get(arguments.get(5)));
                				double dblMin = 0.0;
                				if (	icount > 6)
                                    dblMin = convertToNumber(varhash.get(arguments.get(6)));
                				// Arguments arrive as offset then frequency but reach sampleSin as
                				// frequency then offset.
                				double[] d = statistics.sampleSin( iPeriodCount, dblCycleFrequency, dblCycleOffset, dblSlope,dblOutputScale, dblMax, dblMin);
                				 result = statistics.arrayToString(d);                            	
                        	}
                			break;
                // Prints the current call stack to standard error; the result stays null.
                case 967:	(new Throwable()).printStackTrace();
		            
                			break;
                // Arc sine of opposite over hypotenuse, in radians unless the third argument is
                // true. Inputs 1 and 2 give asin(0.5), about 0.5236 radians or 30 degrees.
                case 968:	if (icount > 1)
                                {
                				double dblOpposite = convertToNumber(varhash.get(arguments.get(0)));
                				double dblHypotenuse = convertToNumber(varhash.get(arguments.get(1)));
                				boolean bDegrees = false;
                				if (	icount > 2)
							bDegrees = convertToBoolean(varhash.get(arguments.get(2)));
						double d = java.lang.Math.asin( dblOpposite / dblHypotenuse );
						if (bDegrees)
                                {
                            result = new Double(java.lang.Math.toDegrees(d));
                         }
						else
                            result = new Double(d);
		            }

                			break;
                // Arc cosine of adjacent over hypotenuse; inputs 1 and 2 give about 1.0472
                // radians, or 60 degrees when degrees are requested.
                case 969:	if (icount > 1)
                                {
                				double dblAdjacent = convertToNumber(varhash.get(arguments.get(0)));
                				double dblHypotenuse = convertToNumber(varhash.get(arguments.get(1)));
                				boolean bDegrees = false;
                				if ( icount > 2)
                                    bDegrees = convertToBoolean(varhash.get(arguments.get(2)));
                				double d = java.lang.Math.acos(dblAdjacent / dblHypotenuse);
						if (bDegrees)
                            result = new Double(java.lang.Math.toDegrees(d));
						else
                            result = new Double(d);
                        }
                			break;
                // Arc tangent of opposite over adjacent; 1 and 1 give 45 degrees. The one-argument
                // Math.atan keeps results between -90 and 90 degrees whatever the signs of the two
                // inputs.
                case 970:	if (icount > 1)
                                {
				double dblOpposite = convertToNumber(varhash.get(arguments.get(0)));
				double dblAdjacent = convertToNumber(varhash.get(arguments.get(1)));
				boolean bDegrees = false;
				if (icount > 2)
					bDegrees = convertToBoolean(varhash.get(arguments.get(2)));
				double d = java.lang.Math.atan( dblOpposite / dblAdjacent );
				if (bDegrees)
                            result = new Double(java.lang.Math.toDegrees(d));
				else
                            result = new Double(d);
				}
                                	break;
                // Value from statistics.getSin. Period count, cycle offset, frequency and slope
                // are optional and default to 0.0. getSin receives the value before the standard
                // deviation, the reverse of the argument order.
                case 971:	if (icount > 2)
                                {
				double dblMean = convertToNumber(varhash.get(arguments.get(0)));
				double dblStdDev = convertToNumber(varhash.get(arguments.get(1)));
				double dblValue = convertToNumber(varhash.get(arguments.get(2)));
				double dblPeriodCount = 0.0;
                                if (	icount > 3)
					dblPeriodCount = convertToNumber(varhash.get(arguments.get(3)));
                                double dblCycleOffset = 0.0;
                                if (icount > 4)
					dblCycleOffset = convertToNumber(varhash.get(arguments.get(4)));
                        	double dblCycleFrequency=0.0;
                                if (	icount > 5)
					dblCycleFrequency = convertToNumber(varhash.get(arguments.get(5)));
                        	double dblSlope = 0.0;
                                if (	icount > 6)
					dblSlope = convertToNumber(varhash.get(arguments.get(6)));
                        	result = new Double(statistics.getSin(dblMean, dblValue,dblStdDev,dblPeriodCount,dblCycleOffset,  dblCycleFrequency,dblSlope));                            	
                    	}
                        	break;
                // Looks up the SIC code for the given text through DataSeriesInfo.
                case 972:	if (icount > 0)
                                {
                             String s2=convertToString(varhash.get(arguments.get(0)));
                             result=DataSeriesInfo.getSICCode(s2);
                    }
                        	break;
                // Logarithm to any base by change of base: x = 8 and base = 2 give log10(8) /
                // log10(2) = 3.
                case 973:	if (icount > 1)
                                {
                        double dblX = convertToNumber(varhash.get(arguments.get(0)));
                        double dblBase = convertToNumber(varhash.get(arguments.get(1)));
                        double d3 = java.lang.Math.log10(dblX) / java.lang.Math.log10(dblBase);
			result = new Double(d3);
                        }
                       	break;
		// Joins one field's values across a driver's records into delimited text. Arguments are
		// the driver key, field, starting record, maximum count (-1 for all), absolute flag
		// (default true), delimiter (default comma) and optional format pattern.
		case 974:	if ( icount>1) {
				    i=0;
				    // The key is upper-cased before lookup, so driver keys are matched in upper
				    // case.
				    String sKey=convertToString(varhash.get(arguments.get(0))).toUpperCase();
				    String sField=convertToString(varhash.get(arguments.get(1)));
				    int iStartingRecord=0;
		 			
				    if (icount > 2)
                        iStartingRecord=(int)convertToNumber(varhash.get( arguments.get(2) ) ); //"iStartingRecord";

				    int iMaxRecords = -1;
				    if (icount > 3)
                        iMaxRecords=(int)convertToNumber(varhash.get(arguments.get(3))); //"iMaxRecords";

				    boolean bAbsolute = true;
				    if (icount > 4)
					bAbsolute=convertToBoolean(varhash.get(arguments.get(4)));

				    char cCharDelim=',';
				    if (icount > 5)
					cCharDelim=(convertToString(varhash.get(arguments.get(5)))).charAt(0);//"cCharDelim";


				    String sFormat="";
				    if (icount > 6)
					sFormat=convertToString(varhash.get(arguments.get(6)));//"sFormat";

				    // getScriptDriver resolves the key; a null driver leads to the logging branch
				    // at the end of this case.
				    TAspectDriver sDriver = getScriptDriver(sKey); //driver key for script driver
				    if (sDriver != null) {
					// The field may be named by its identifier or, failing that, by its
					// description.
					TDriverStructRecord dsr2=sDriver.getDriverStructRecord(sField);
					if (dsr2 == null)
					    dsr2=sDriver.getDriverStructRecordFromDescription(sField);

					if (dsr2 == null) {
					    MainWin.appendToLog("TFormulaEvaluator","applyFunction",Thread.currentThread(),null,4,"driverGetValues: Unrecognized field[1] - " + sField);
					    return null;
					    }
					
					int iRecordCount = 0;
					// A negative maximum takes every record. Otherwise the smaller of the maximum
					// and the available count is used, so a maximum of 50 on a driver with 20
					// records gives 20.
					if (iMaxRecords < 0) {//All records
					    if (bAbsolute)
						iRecordCount=sDriver.getAbsoluteRecordCount();
					    else
						iRecordCount=sDriver.getRecordCount();	
					}
					else {
					    if (bAbsolute)
						iRecordCount=Math.min(iMaxRecords, sDriver.getAbsoluteRecordCount());
					    else 
						iRecordCount=Math.min(iMaxRecords , sDriver.getRecordCount()); //Get lowest count					    
					    }
					StringBuilder sb2=new StringBuilder();
					// The bound is a record count, not a count past the start. Start 2 with
					// maximum 3 reads only record 2, and a start at or beyond the bound gives an
					// empty string.
					for (i=iStartingRecord; i < iRecordCount; i++) {
					    // The delimiter goes before every value after the first, so three values
					    // give a,b,c with no trailing delimiter.
					    if (i>iStartingRecord)
						sb2.append(cCharDelim);
					    
					    Object o;
					    // Absolute mode pairs getFieldAbsolute with the absolute count, otherwise
					    // getField with getRecordCount, so index and bound use the same numbering.
					    if (bAbsolute)
						o=sDriver.getFieldAbsolute(dsr2,i);
					    else
						o=sDriver.getField(dsr2,i);
					    
					    // A non-empty format is applied to the raw value by
					    // objectutil.applyPattern; otherwise the value is converted to text
					    // unchanged.
					    if (sFormat.length() > 0)
						sb2.append(objectutil.applyPattern(o,sFormat));  
					    else
						sb2.append(objectutil.convertToString (o));
					    }
					result=sb2.toString();
					}
				    else {
					// Logs and returns null from the whole method rather than letting result fall
					// through.
					MainWin.appendToLog("TFormulaEvaluator","applyFunction",Thread.currentThread(),null,4,"driverGetValues: Driver not found: " + sKey);
					return null;
					}
                                            
                                        }

                        break;
		case 975:	//////////////////////////////////////////Time WOrks Custom Code Begins////////////////////////////////////////////////////////    
                    // Requests a timecard summary from a payroll web API. Company, server and
                    // payroll date are required, and the date is sent as periodDate in yyyy-MM-dd
                    // form.
                    if ( icount > 2)
                        {
                        String sCompany=convertToString(varhash.get(arguments.get(0)));
                        String sServerName=convertToString(varhash.get(arguments.get(1)));
                        Date dtPayrollDate=convertToDate(varhash.get(arguments.get(2)));
                        // The company is embedded in the path, so company acme gives
                        // /api/acme/timecards/summary.
                        String sEndPoint="/api/"+sCompany+"/timecards/summary";
                        String sParms="periodDate="+dateutil.formatDate(dtPayrollDate,"yyyy-MM-dd");

                        // Optional arguments add onlyActive, then ids with idType, then pageSize
                        // with page; each group is appended only when the count reaches it.
                        if (icount > 3)
                            {
                            String sOnlyActive=convertToString(varhash.get(arguments.get(3)));
                            sParms=sParms+"&onlyActive="+sOnlyActive;
                            }
                        if (icount > 4)
                            {
                            String sIDS=convertToString(varhash.get(arguments.get(4)));
                            String sIDType=convertToString(varhash.get(arguments.get(5)));
                            sParms=sParms+"&ids="+sIDS+"&idType="+sIDType;
                            }
                        if (icount > 6)
                            {
                            String sPageSize=convertToString(varhash.get(arguments.get(6)));
                            String sPage=convertToString(varhash.get(arguments.get(7)));
                            sParms=sParms+"&pageSize="+sPageSize+"&page="+sPage;
                            }
                       
			// Mode 1 is the same value code 984 passes for get requests.
			result=TimeWorks.execAPI(sServerName, sEndPoint,  sParms,1);
                    }
    		break;
		case 976:	//////////////////////////////////////////Time WOrks Custom Code Begins////////////////////////////////////////////////////////    
               // Fetches full timecards rather than the summary. Optional ids with idType, then
               // includeAccrualBalances, then includeMobilePunches are appended as query pairs.
               if ( icount > 2)
               {
               String sCompany=convertToString(varhash.get(arguments.get(0)));
                String sServerName=convertToString(varhash.get(arguments.get(1)));
                Date dtPayrollDate=convertToDate(varhash.get(arguments.get(2)));
                String sEndPoint="/api/"+sCompany+"/timecards";
                String sParms="periodDate="+dateutil.formatDate(dtPayrollDate,"yyyy-MM-dd");

                if (icount > 3)
                    {
                    String sIDS=convertToString(varhash.get(arguments.get(3)));
                    String sIDType=convertToString(varhash.get(arguments.get(4)));
                    sParms=sParms+"&ids="+sIDS+"&idType="+sIDType;
                    }
                if (icount > 5)
                    {
                    String sIncludeAccrualBalances=convertToString(varhash.get(arguments.get(5)));
                    sParms=sParms+"&includeAccrualBalances="+sIncludeAccrualBalances;
                    }
                if (icount > 6)
                    {
                    String sIncludeMobilePunches=convertToString(varhash.get(arguments.get(6)));
                    sParms=sParms+"&includeMobilePunches="+sIncludeMobilePunches;
                    }
                result=TimeWorks.execAPI(sServerName, sEndPoint,  sParms,1);
               }
    		break;
			// Adds a punch. The first argument is the company and goes in addPunch's second
			// position, while the second argument goes first. Hours and rate default to 0.0.
			case 981: if (icount > 5)
            {
			String sCompany = convertToString(varhash.get(arguments.get(0)));
			result = TimeWorks.addPunch(convertToString(varhash.get(arguments.get(1))), sCompany, convertToString(varhash.get(arguments.get(2))), convertToString(varhash.get(arguments.get(3))), convertToDate(varhash.get(arguments.get(4))), convertToDate(varhash.get(arguments.get(5))), (icount > 6 ? convertToNumber(varhash.get(arguments.get(6))) : 0.0), (icount > 7 ? convertToNumber(varhash.get(arguments.get(7))) : 0.0));
			}
			break;
                // Lists a company's employees from the given server, with no query parameters.
                case 982:	if ( icount > 1)
                            {
                            String sCompany=convertToString(varhash.get(arguments.get(0)));
                            String sServerName=convertToString(varhash.get(arguments.get(1)));
                            String sEndPoint="/api/"+sCompany+"/employees";
                            String sParms="";

                            result=TimeWorks.execAPI(sServerName, sEndPoint,  sParms,1);
                            }
			break;	

                		// Formats a punch record from company, employee, date and time, with hours
                		// and hourly rate defaulting to 0.0.
                		case 983:	if (icount > 3)
                                    {
					String sCompanyName = convertToString(varhash.get(arguments.get(0)));
					String sEmployeeName = convertToString(varhash.get(arguments.get(1)));
					Date dDate = convertToDate(varhash.get(arguments.get(2)));
					Date dTime = convertToDate(varhash.get(arguments.get(3)));
					double dblHours = icount > 4 ? convertToNumber(varhash.get(arguments.get(4))) : 0.0;
					double dblhourlyrate = icount > 5 ? convertToNumber(varhash.get(arguments.get(5))) : 0.0;
                    	result=TimeWorks.formatPunch(sCompanyName, sEmployeeName,   dDate,  dTime, dblHours, dblhourlyrate);
                    }

                        		break;
			// Generic payroll API call. The fourth argument selects mode 1 when it equals get in
			// any letter case, and mode 2 for anything else, such as post.
			case 984:	if ( icount>3) {
                           String sCompanyName  = convertToString(varhash.get(arguments.get(0)));
                           String sServerName  = convertToString(varhash.get(arguments.get(1)));
                           String sEndPoint  = convertToString(varhash.get(arguments.get(2)));
                           String sGetPost  = convertToString(varhash.get(arguments.get(3)));
                           if  (sGetPost.equalsIgnoreCase("get"))
                      result=TimeWorks.execAPI(sCompanyName, sServerName,  sEndPoint,1);
                           else
                      result=TimeWorks.execAPI(sCompanyName, sServerName,  sEndPoint,2);
                            }
                                break;
			//end Time Works Code/////////////////////////////////////////////////////////////////////////////////////////////////////////    

			case 985:
			    // Builds a lookup expression string and evaluates it through eval, then converts
			    // the returned text to a number with charutil.dval.
			    if (icount > 5)
				{
				String sCompanyIdentifier = convertToString(varhash.get(arguments.get(0)));
				String sLoginName = convertToString(varhash.get(arguments.get(1)));
				String sPassword = convertToString(varhash.get(arguments.get(2)));
				Date dtLookbackDate = convertToDate(varhash.get(arguments.get(3)));
				Date dtLookbackDate2 = convertToDate(varhash.get(arguments.get(4)));
				String sReqString = convertToString(varhash.get(arguments.get(5)));
				// Parameters are joined with | and both dates are formatted MM-dd-yyyy. The second
				// argument is sent as RecordType and the sixth as Selection.
				String sParms = "coll=SalesExportValue|CustomerID=" + sCompanyIdentifier + "|RecordType=" + sLoginName + "|DateFrom=" + dateutil.formatDate(dtLookbackDate, "MM-dd-yyyy") + "|DateTo=" + dateutil.formatDate(dtLookbackDate2, "MM-dd-yyyy") + "|Selection=" + sReqString;
				// The third argument becomes the lookup's second parameter, enclosed in double
				// quotes inside the expression.
				String sCmd = "lookup(\"POS_Generic_Lookup_Sales_Export_Value\",\"" + sPassword + "\",0,\"" + sParms + "\",\"\")";
				String sSupplyAmount = convertToString(eval(sCmd));
				result = charutil.dval(sSupplyAmount);                
	  			}    		
	  			break;	
			// Maps a SIC code to an industry CRC value through DataSeriesInfo.
			case 986:	if ( icount>0)
			    {
                        String sSIC=convertToString(varhash.get(arguments.get(0)));
                        result=DataSeriesInfo.getIndustryCRC(sSIC);
                        
                    }
                        		break;	
			// Returns a series' last-modified time as a Date. Series IDs given as a parameter
			// string are resolved first, then a sensor value is evaluated and read as
			// milliseconds.
			case 987:	if ( icount >0)
				{
				String sSeriesIDs = convertToString(varhash.get(arguments.get(0)));
				// Text containing = is treated as name=value parameters: & separators become |,
				// and a getCollection expression resolves them to series IDs.
				if (sSeriesIDs.indexOf("=") >= 0)
				{
				String sExpression1 = "getCollection(Investing_Series_To_Update_From_Series_Params,true,\"coll=getSelectedSeriesIDs|" + charutil.replaceChar(sSeriesIDs, '&', '|') + "\"," + "\"\",char(0x2C),keys)";
				// The built expression is echoed to standard output before evaluation.
				System.out.println("sExpression1=" + sExpression1);
				sSeriesIDs = convertToString(eval(sExpression1));
				}

				String sExpression = "getSensorValue(seriesLastModified,\"SeriesID=" + sSeriesIDs + "\")";
				// The sensor value is cast to String, then trimmed and parsed by charutil.lval as
				// epoch milliseconds.
				String sTime = (String) eval(sExpression);
				sTime=sTime.trim();
				result = new Date(charutil.lval(sTime));
			}
			    break;	
	

	// True on weekdays. DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so values 2 to 6 (Monday
	// to Friday) give true. With no argument the current moment is tested.
	case 988:	{		
			int i3;
			if ( icount >= 0 )
				{
				Date dt;
				if ( icount == 0 )
					dt = new java.util.Date();
				else
					dt = convertToDate(varhash.get(arguments.get(0)));
				
				GregorianCalendar gc =  new GregorianCalendar();
				gc.setTime( dt );
				i3 = gc.get( Calendar.DAY_OF_WEEK );
				
				if ( i3 > 1 && i3 < 7 )
					result=Boolean.TRUE;
				else
					result=Boolean.FALSE;
	                	}

                	}
			break;

	// Complement of the weekday test: true only for Saturday or Sunday, judged in the default
	// calendar's time zone.
	case 989:	                	{
			int i3;
			
			if ( icount >= 0 )
				{
				Date dt;
				if ( icount == 0 )
					dt = new java.util.Date();
				else
					dt = convertToDate(varhash.get(arguments.get(0)));
				
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime( dt );
				i3 = gc.get( Calendar.DAY_OF_WEEK );
				
				if ( i3 == Calendar.SATURDAY || i3 == Calendar.SUNDAY )
					result=Boolean.TRUE;
				else
					result=Boolean.FALSE;
				}
			}
			break;
                // Returns the field name without quotes unless it starts with __ or #, when the
                // default is returned instead. #Total with default 0 yields 0, while Amount yields
                // Amount.
                case 990:	if ( icount >1)
			    {
                	        		String sFieldname=charutil.removeQuotes (convertToString(varhash.get(arguments.get(0))));
                                    String sDefaultValue = convertToString(varhash.get(arguments.get(1)));
                                    if (sFieldname.startsWith("__") || sFieldname.startsWith("#"))
                                        result = sDefaultValue;
                                    else
                                        result = sFieldname;
                	                	}
			break;
			case 991:	/* Returns the value of the difference between two dates */
			    // Computes date2 minus date1, so the result is positive when the second date is
			    // later.
			    if ( icount > 1)
				{
				Date date1=convertToDate(varhash.get(arguments.get(0)));
				Date date2=convertToDate(varhash.get(arguments.get(1)));
				int iDateUnit = 0;
				if (icount > 2)
					iDateUnit = (int)convertToNumber(varhash.get(arguments.get(2))); //DateUnit||
				
				// Earlier divisions are whole-number divisions on long; only the last is floating.
				// 90061000 ms gives 90061 seconds, 1501.0167 minutes, 25.0167 hours (from 1501 /
				// 60.0) and 1.0417 days (from 25 / 24.0).
				long milliSec = date2.getTime() - date1.getTime();
				switch (iDateUnit) 
					{
					case 0:	/* milliseconds */
						result = new Double(milliSec);
						break;
					case 1:	/* seconds */
						result = new Double(milliSec / 1000);
						break;
					case 2: /* minutes */
						result = new Double(milliSec / 1000 / 60.0);
						break;
					case 3: /* hours */
						result = new Double(milliSec / 1000 / 60 / 60.0);
						break;
					case 4: /* days */
						result = new Double(milliSec / 1000 / 60 / 60 / 24.0);
						break;
					case 5: /* weeks */
						result = new Double(milliSec / 1000 / 60 / 60 / 24 / 7.0);
						break;
					// Any unit code outside 0 to 5 falls back to milliseconds.
					default: /* milliseconds */
						result = new Double(milliSec);
						break;
					}
				}
				break;
                				
			
                				// Passes the two text arguments to ziputil.unzip and returns what
                				// it reports.
                				case 992:	if ( icount >1)
			    {
                    				String s2=convertToString(varhash.get(arguments.get(0)));
                    				String s3=convertToString(varhash.get(arguments.get(1)));
                    				result=ziputil.unzip(s2,s3);
                				}

                  
                    			break;
                    			// Asks objectutil for the type of the named field.
                    			case 993:	if ( icount > 0)
						{
						String sFieldname = convertToString(varhash.get(arguments.get(0)));
						result = objectutil.getFieldType(sFieldname);
						}
					break;
			    // Description of a driver field. An empty key, after quotes are removed, means the
			    // current driver with F's driver as fallback; otherwise the key selects a script
			    // driver.
			    case 994:	{
				  if (icount > 1) {
					  String sKey = convertToString(varhash.get(arguments.get(0)));
					  String sFieldname = convertToString(varhash.get(arguments.get(1)));
					  TAspectDriver db = null;
					  String sName = charutil.removeQuotes(sKey);
					  if (sName.length() == 0) {//Use current driver by default
						db = AspectDriver;
						if (db == null && F != null)
						    db = F.getAspectDriver();
					  }
					  else {//Driver key given
						db = getScriptDriver(sKey);//driver key for script driver
					  }

					  TDriverStructRecord dsr2=db.getDriverStructRecord( sFieldname );

					// An unknown field yields the text Error: followed by the field name instead
					// of null.
					if (dsr2 == null)
					    result="Error: " + sFieldname;
					else
					    result=dsr2.Description;
	}
                    				}
				break;
                				// Splits the text on commas, trims and parses each item with
                				// charutil.dval, and lets charutil.identifySubtotals mark
                				// subtotals against the threshold. If splitting returns null,
                				// result stays null.
                				case 995:	       	
					  		if (icount > 1) {
							String sValues = convertToString(varhash.get(arguments.get(0)));
 							double dblThreshold = convertToNumber(varhash.get(arguments.get(1)));
							//Parse String array
							String[] as=charutil.getSubStringArray(sValues,',',false);
							if (as != null) {
							    double adbl[]=new double[as.length];
							    for (int i2=0; i2 < as.length;i2++)
								adbl[i2]=charutil.dval(as[i2].trim());

						    	result = charutil.identifySubtotals(adbl, dblThreshold);  
							}
                					}
                    				break;
                				// Reciprocal by default: 4 gives 0.25, and 0 gives 0 instead of
                				// infinity. With the second argument false the number is returned
                				// unchanged.
                				case 996:	if ( icount > 0)
                				{
                					double nparam1=convertToNumber(varhash.get(arguments.get(0)));
                					boolean bExponent=true;
							if (icount > 1)
							    bExponent=convertToBoolean(varhash.get(arguments.get(1)));

                					// Without braces, the first else pairs with the zero test and
                					// the second with bExponent, which yields the three outcomes
                					// above.
                					if (bExponent)
								if (nparam1==0.0)
								result =  new Double(0);
							    else
							    result =  new Double(1.0/nparam1);
							    else
							    result =  nparam1;
						}
                                                    		
                                                    		break;
                				case 997:	
                					// Strike-probability table as text. The default probability is
                					// truncated to int before it is passed to
                					// calcStrikeProbabilitiesText.
                					if (icount > 4) {
		                                    double dblStrike = convertToNumber(varhash.get(arguments.get(0)));
 		                                    double dblUnderlyingPrice = convertToNumber(varhash.get(arguments.get(1)));
 		                                    double dblDefaultProbability = convertToNumber(varhash.get(arguments.get(2)));
							int iMaxTrials = (int)convertToNumber(varhash.get(arguments.get(3)));
							boolean bStrike = convertToBoolean(varhash.get(arguments.get(4)));
							boolean bReturnTXTValues = convertToBoolean(varhash.get(arguments.get(5)));
					    	        	 double dblProbability = convertToNumber(varhash.get(arguments.get(6)));
							  result = statistics.calcStrikeProbabilitiesText(dblStrike, dblUnderlyingPrice, (int)dblDefaultProbability, iMaxTrials, bStrike, bReturnTXTValues, dblProbability);
			                        }
                                                    		break;
                				// Probability of reaching the strike between two days-out bounds,
                				// with 10000 trials unless a seventh argument is given.
                				case 998:	if ( icount > 5)
                				{
                					double dblStrike = convertToNumber(varhash.get(arguments.get(0)));
					               	double dblUnderlyingPrice = convertToNumber(varhash.get(arguments.get(1)));
							double dblDefaultProbability = convertToNumber(varhash.get(arguments.get(2)));
							double dblFactor = convertToNumber(varhash.get(arguments.get(3)));
							 int iStartDaysOut = (int)convertToNumber(varhash.get(arguments.get(4)));
                					int iEndDaysOut = (int)convertToNumber(varhash.get(arguments.get(5)));
							int iMaxTrials = (icount > 6 ? (int)convertToNumber(varhash.get(arguments.get(6))) : 10000);
							// A non-positive underlying price short-circuits to 0, autoboxed here
							// as an Integer rather than a Double.
							if (dblUnderlyingPrice <= 0)
								result =0;
							else {
								result = statistics.calcStrikeProbability(dblStrike, dblUnderlyingPrice, dblDefaultProbability, dblFactor, iStartDaysOut, iEndDaysOut, iMaxTrials);
								}
		
                				}

			                    break;
                				// Lists file names in a remote folder through jsch.listfiles and
                				// joins them with semicolons, for example a.txt;b.txt.
                				case 999:	if ( icount > 3)
                				{
                					/*
                					 * Gets list of files in a remote folder
				                  	 */
                					String sHost=convertToString(varhash.get(arguments.get(0)));
                					String sLoginName=convertToString(varhash.get(arguments.get(1) ));
                					String sPassword=convertToString(varhash.get(arguments.get(2)));
                					String sFolderPath=convertToString(varhash.get(arguments.get(3)));
                					String as[] = jsch.listfiles(sHost, sLoginName, sPassword, sFolderPath);
					                StringBuilder sbuf=new StringBuilder();
                					for (int j1 = 0; j1 < as.length; j1++){
                						// The separator is added before each name once the buffer
                						// is non-empty; an empty listing gives an empty string.
                						if (sbuf.length() > 0 )
                							sbuf.append(";");
                						sbuf.append(as[j1]);
                						}
                					
                					result=sbuf.toString();
			                	}
                                    	
                    				break;
                				case 1000:	
                				/*
                				 * Downloads a file from a remote host
                				 */
							if (icount > 3)
							  {
							  String sHost = convertToString(varhash.get(arguments.get(0)));
							  String sLoginName = convertToString(varhash.get(arguments.get(1)));
							  String sPassword = convertToString(varhash.get(arguments.get(2)));
							  String sFolderPath = convertToString(varhash.get(arguments.get(3)));
							  String sFileName = convertToString(varhash.get(arguments.get(4)));
							  String sOutputPath = convertToString(varhash.get(arguments.get(5)));
							  result = jsch.downloadFile(sHost, sLoginName, sPassword, sFolderPath, sFileName, sOutputPath);
							  }
							break;
                // Estimated equity sale price from Position_Monitor for a field of a driver chosen
                // as in the field-description branch: empty key means the current driver,
                // otherwise a script driver.
                case 1002:
		                    if (icount > 0) {
				    String sKey=convertToString( varhash.get(arguments.get(0)));

			            String sFieldName = convertToString(varhash.get(arguments.get(1)));
				    TAspectDriver db = null;
				    String sName = charutil.removeQuotes(sKey);
				    if (sName.length() == 0) {//Use current driver by default
					db = AspectDriver;
					if (db == null && F != null)
					    db = F.getAspectDriver();
					}
				    else {//Driver key given
					db = getScriptDriver(sKey);//driver key for script driver
					}                	                    		    		
			            result =new Double( Position_Monitor.calcEquitySalePrice(db,sFieldName));
                                    }
		    break;					
		
		// Ex-dividend date of a series; the optional get-all flag is passed to DataSeriesUtility
		// as a boxed Boolean.
		case 1003: //getExDividendDate
			if (icount > 0)
				{
				String sSeriesID = convertToString( varhash.get( arguments.get( 0 ) ) );
				boolean bGetAll = false;
				if (icount > 1 )
					bGetAll = convertToBoolean( varhash.get( arguments.get( 1 ) ) );
				
				result=DataSeriesUtility.getExDividendDate( sSeriesID, Boolean.valueOf( bGetAll ) );
				}
			break;
		
		// The split factor divided by the second ratio, minus the factor's complement divided by
		// the first. Factor 0.5 with ratios 2 and 4 gives 0.5/4 - 0.5/2 = -0.125. A zero in either
		// ratio returns 0 instead of dividing.
		case 1004:
			if (	icount > 2)
				{
				double dblSplitFactor= convertToNumber (varhash.get(arguments.get(0))); //SplitFactor||
				double dblRatio1 = convertToNumber (varhash.get(arguments.get(1)));  								
				double dblRatio2 = convertToNumber (varhash.get(arguments.get(2)));
				double d = 1 - dblSplitFactor;
				if (dblRatio2 == 0 || dblRatio1 == 0)
					result = new Double(0);
				else
					result = new Double( dblSplitFactor / dblRatio2 - d / dblRatio1 );

				}
			break;

		// Gain or loss of an option trade. Up to three optional rate windows follow the seven
		// required arguments, with dates defaulting to empty strings and rates to 0.0. Only the
		// first element of the returned array is kept.
		case 1005: /* Returns option trade gain/loss */
		    if (icount > 6)
			{
                			int iDaysOfGain = (int)convertToNumber(varhash.get(arguments.get(0)));
                			double dblMarketPrice = convertToNumber(varhash.get(arguments.get(1)));  //FutureMktPrice||"
	                    	double dblralstrikeprice = convertToNumber(varhash.get(arguments.get(2)));
                			String sCallorPut = convertToString(varhash.get(arguments.get(3))); //Type||"
                			String sAmerOrEur = convertToString(varhash.get(arguments.get(4)));  //AmerOrEur||";
                			double dblANNUALINTEREST_Free = convertToNumber(varhash.get(arguments.get(5)));	 
                			double dblDividend = convertToNumber(varhash.get(arguments.get(6))); //Dividend||"
					String sRatStart = "";
					if (icount > 7)
						sRatStart =convertToString(varhash.get(arguments.get(7))); //ratStartDate||";
					String sRatStop = "";
					if (icount > 8)
						sRatStop=convertToString(varhash.get(arguments.get(8))); //ratStopDate||";
					double dblratstartrate = 0.0;
					if (icount > 9)
                    		dblratstartrate = convertToNumber(varhash.get(arguments.get(9))); //ratStartRate||";
					double dblratstoprate = 0.0;
					if (icount > 10)
                    		dblratstoprate = convertToNumber(varhash.get(arguments.get(10))); //ratStopRate||";
					String sRat2Start = "";
					if (icount > 11)
                    	sRat2Start = convertToString(varhash.get(arguments.get(11))); //rat2StartDate||";
					String sRat2Stop = "";
					if (icount > 12)
                    	sRat2Stop = convertToString(varhash.get(arguments.get(12))); //rat2StopDate||";
					double dblrat2startrate = 0.0;
					if (icount > 13)
                    	dblrat2startrate =convertToNumber(varhash.get(arguments.get(13))); //rat2StartRate||";
					double dblrat2StopRate = 0.0;
					if (icount > 14)
                    	dblrat2StopRate = convertToNumber(varhash.get(arguments.get(14))); //rat2StopRate||";
                    String sRat3Start = "";
					if (icount > 15)
                    	sRat3Start = convertToString(varhash.get(arguments.get(15))); //rat3StartDate||";
                    String sRat3Stop = "";
					if (icount > 16)
                    	sRat3Stop = convertToString(varhash.get(arguments.get(16))); //rat3StopDate||";
                    double dblrat3startrate = 0.0;
					if (icount > 17)
                    	dblrat3startrate = convertToNumber(varhash.get(arguments.get(17))); //rat3StartRate||";
                    double dblrat3stoprate = 0.0;
	    				if (icount > 18)
                    		dblrat3stoprate = convertToNumber(varhash.get(arguments.get(18)));  //rat3StopRate||";
                    	double[] ad = option_calculations.calculateTradeGain(iDaysOfGain, dblMarketPrice, dblralstrikeprice, sCallorPut, sAmerOrEur, dblANNUALINTEREST_Free, dblDividend, dblDividend,1, sRatStart, sRatStop, dblratstartrate, dblratstoprate,dblratstoprate,1,sRatStart,sRatStop,dblratstartrate,dblrat2StopRate,dblrat2StopRate,1,sRatStart,sRatStop,dblratstartrate,dblrat3stoprate,dblrat3stoprate,1,false,null);                             
                        result=new Double(ad[0]);
			}
			
			break;
			
					
		// Trade statistics for up to four option legs, memoized per distinct argument text in
		// hashcalculateTradeStats.
		case 1007:	
			if (icount > 9)
			{
				// Once more than 1000 entries accumulate, the whole cache is dropped rather than
				// old entries evicted, bounding memory at the cost of recomputation.
				if ( hashcalculateTradeStats.size() > 1000 )
					hashcalculateTradeStats.clear();		
				// Cache key built from all argument values
				StringBuilder sb = new StringBuilder();
				// Every argument value's toString is appended with no separator, so each argument
				// key must have a value in varhash.
				for ( int i2 = 0; i2 < icount; i2++ )
					sb.append( varhash.get( arguments.get( i2 ) ).toString() );
								
				
				// A hit returns the stored object without converting arguments or recomputing.
				if ( hashcalculateTradeStats.containsKey( sb.toString() ) )
					{
					result=hashcalculateTradeStats.get( sb.toString() );
					}
				else
				{
				// First leg: spot, strike, gain and loss day counts, days to expiry, rate, call or
				// put, American or European, volatility, dividend and slippage.
				double dblSPOT = convertToNumber(varhash.get(arguments.get(0))); //MarketPrice||"
				double dblStrike = convertToNumber(varhash.get(arguments.get(1))); //StrikePrice||";
				int iGainDays = (int)convertToNumber(varhash.get(arguments.get(2))); //DaysInView||";
				int iLossDays = (int)convertToNumber(varhash.get(arguments.get(3))); //FishTerm||";
				int iDaysToExp = (int)convertToNumber(varhash.get(arguments.get(4))); //DaysToExp||";
				double dblInterestRate = convertToNumber(varhash.get(arguments.get(5))); //AnnualInterest||";
				String sCallorPut = convertToString(varhash.get(arguments.get(6))); //CallorPut||";
				String sAmerOrEur = convertToString(varhash.get(arguments.get(7))); //AmerOrEuro||";
				double dblVolatility = convertToNumber(varhash.get(arguments.get(8))); //OptionVolatility||";
				double dblDividend = convertToNumber(varhash.get(arguments.get(9))); //CostOfCarry||";
				double dblSlippagePercentage = convertToNumber(varhash.get(arguments.get(10)));

				// The iteration count defaults to 1 for the first leg and for each later leg.
				int iIterationCount = 1;
				if (icount > 11 )
					iIterationCount = (int)convertToNumber(varhash.get(arguments.get(11))); //"IterationCount";
				
				// Second leg
				String sOper2CallorPut = "";
				String sOper2AmerOrEur = "";
				double dblOper2Volatility = 0.0;
				double dblOper2Dividend = 0.0;
				double dblOper2Slippage = 0.0;
				int iOper2IterationCount=1;

				// Each later leg takes six positions: type, style, volatility, dividend, slippage
				// and iteration count. Leg 2 uses 12 to 17, leg 3 uses 18 to 23 and leg 4 uses 24
				// to 29; defaults are empty strings, 0.0 and 1.
				if (icount > 12)
					sOper2CallorPut = convertToString(varhash.get(arguments.get(12)));
				if (icount > 13)
					sOper2AmerOrEur = convertToString(varhash.get(arguments.get(13)));
				if (icount > 14)
					dblOper2Volatility = convertToNumber(varhash.get(arguments.get(14)));
				if (icount > 15)
					dblOper2Dividend = convertToNumber(varhash.get(arguments.get(15)));
				if (icount > 16)
					dblOper2Slippage = convertToNumber(varhash.get(arguments.get(16)));
				
				if (icount > 17)
					iOper2IterationCount = (int)convertToNumber(varhash.get(arguments.get(17)));
				
  
				// Third leg
				String sOper3CallorPut = "";
				String sOper3AmerOrEur = "";
				double dblOper3Volatility = 0.0;
				double dblOper3Dividend = 0.0;
				double dblOper3Slippage = 0.0;
				int iOper3IterationCount=1;

				if (icount > 18)
					sOper3CallorPut = convertToString(varhash.get(arguments.get(18)));
				if (icount > 19)
					sOper3AmerOrEur = convertToString(varhash.get(arguments.get(19)));
				if (icount > 20)
					dblOper3Volatility = convertToNumber(varhash.get(arguments.get(20)));
				if (icount > 21)
					dblOper3Dividend = convertToNumber(varhash.get(arguments.get(21)));
				if (icount > 22)
					dblOper3Slippage = convertToNumber(varhash.get(arguments.get(22)));
				
				if (icount > 23)
					iOper3IterationCount = (int)convertToNumber(varhash.get(arguments.get(23)));

				// Fourth leg
				String sOper4CallorPut = "";
				String sOper4AmerOrEur = "";
				double dblOper4Volatility = 0.0;
				double dblOper4Dividend = 0.0;
				double dblOper4Slippage = 0.0;
				int iOper4IterationCount=1;

				if (icount > 24)
					sOper4CallorPut = convertToString(varhash.get(arguments.get(24)));
				if (icount > 25)
					sOper4AmerOrEur = convertToString(varhash.get(arguments.get(25)));
				if (icount > 26)
					dblOper4Volatility = convertToNumber(varhash.get(arguments.get(26)));
				if (icount > 27)
					dblOper4Dividend = convertToNumber(varhash.get(arguments.get(27)));
				if (icount > 28)
					dblOper4Slippage = convertToNumber(varhash.get(arguments.get(28)));
				
				if (icount > 29)
					iOper4IterationCount = (int)convertToNumber(varhash.get(arguments.get(29)));

				result = option_calculations.calculateTradeStats(dblSPOT, dblStrike, iGainDays, iLossDays, iDaysToExp, dblInterestRate, sCallorPut, sAmerOrEur, dblVolatility, dblDividend, dblSlippagePercentage, iIterationCount,sOper2CallorPut,sOper2AmerOrEur,dblOper2Volatility,dblOper2Dividend,dblOper2Slippage,iOper2IterationCount,sCallorPut,sOper3AmerOrEur,dblVolatility,dblOper3Dividend, dblOper3Slippage, iOper3IterationCount,sCallorPut,sOper4AmerOrEur,dblVolatility,dblOper4Dividend,dblOper4Slippage,iOper4IterationCount);	    

				// Stored under the same concatenated key, so a later call with identical argument
				// text is served from the cache.
				hashcalculateTradeStats.put(  sb.toString(), result );
				}
			}
			
			break;

                        }   //end case
		// Single exit for every branch except those that return early.
		return result;
	}
}
