/*
 * Evaluates one numbered block of formula functions, codes 855 to 875, for a formula engine.
 * applyFunctionSub6 receives a function code, a list of argument names that it resolves through
 * hFormulaVars, and the current record position, and returns a Double, String or Boolean, or null
 * when the code is unknown or too few arguments were given. Indicator and correlation codes
 * delegate to a TAspectDriver, taken from the AspectDriver field or else from the driver interface
 * F. The period-total and dimension codes read the record's dimension values and fields of that
 * driver, and share static caches that are flushed after about a minute. Other codes perform an
 * HTTP GET, build e-mail HTML, assemble correlation data sets, or report data series metadata.
 */
package utility;
import agent.TSensor;
import agent.TSensorList;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDimensionalDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;
import investing.DataSeries.DataSeriesInfo;
import investing.DataSeries.DataSeriesUtilityOriginal;
import investing.DataSeries.TCorrelationResult;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.misc.BASE64Encoder;
import utility.html.THtmlParser;
import utility.http.THttpRequest;
import utility.http.THttpResponse;

public class TFormulaEvaluator
{
	/**
	 * Captured from Aspect.MainWin when the evaluator is constructed; the shown code uses it only
	 * to write warnings with appendToLog at level 4.
	 */
	private TMainWin MainWin = Aspect.MainWin;

	// optional driver interface
	private TDriverInterface F;

	/**
	 * Primary driver. Codes 861, 862 and 863 dereference it without a null check, so those
	 * functions need it set before they are called.
	 */
	private TAspectDriver AspectDriver;

	/**
	 * Static, so every evaluator instance and thread shares it. Keys are the upper-cased composite
	 * keys built in code 861, and values are Double totals, including 0.0 results from error
	 * replies.
	 */
	private static Hashtable hgetSalesExportPeriodTotal = new Hashtable();
	/**
	 * Time in milliseconds of the last read of the period-total cache. A gap of more than 60000 ms
	 * before the next read clears the whole cache.
	 */
	private static long dtLastSalesExportHashRead = 0L;
	/**
	 * Maps an Integer store index to the HashID string returned by the lookup formula in code 861.
	 * Shared across instances like the cache above.
	 */
	private static Hashtable hHashIDbyStoreIndex = new Hashtable();
	/**
	 * Time of the last clear of the HashID map. Unlike the period-total cache, this map is cleared
	 * a minute after the previous clear whether or not it is in use.
	 */
	private static long dtHashIDbyStoreIndex = 0L;

	/**
	 * Passes every certificate decision to the first X509TrustManager of the platform's default
	 * TrustManagerFactory. Code 864 installs it for its TLS 1.2 connections.
	 */
	public class MyTrustManager implements X509TrustManager
	{
		// certificate checks are handed to the platform's default trust store
		private X509TrustManager getDefaultTrustManager() throws CertificateException
		{
			// The default manager is looked up again on every call and never kept, so each
			// handshake check creates a new factory. Any factory failure is rethrown as a
			// CertificateException.
			try
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory fall back to the runtime's default trust
				// material.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
				{
					if (manager instanceof X509TrustManager)
					{
						return (X509TrustManager) manager;
					}
				}
			}
			catch (Exception e)
			{
				throw new CertificateException(e);
			}
			// Reached only when the factory yields no X509TrustManager at all.
			throw new CertificateException("No default X509TrustManager available");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			// getAcceptedIssuers cannot throw a checked exception, so a lookup failure becomes an
			// empty array instead.
			try
			{
				return getDefaultTrustManager().getAcceptedIssuers();
			}
			catch (CertificateException e)
			{
				return new X509Certificate[0];
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String s) throws CertificateException
		{
			// Throws when the server chain is not trusted by the default store, which aborts the
			// TLS handshake.
			getDefaultTrustManager().checkServerTrusted(certificates, s);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String s) throws CertificateException
		{
			getDefaultTrustManager().checkClientTrusted(certificates, s);
		}
	}

	/**
	 * Every argument is read as hFormulaVars.get(params.get(n)), so params holds the names of
	 * already evaluated values, not the values themselves. iAbsoluteIndex is the record position
	 * being computed and dsrec is that record's structure entry. The method returns null when the
	 * code is not handled or when too few arguments were passed.
	 */
	public Object applyFunctionSub6(Hashtable hFormulaVars, int function,
			ArrayList params, int iAbsoluteIndex, int iAspectIndex,
			StringBuilder sbErrorMessage, TDriverStructRecord dsrec) {
		Object returnValue = null;
		String s, s2, s3;

		// Optional arguments are positional. A later one, such as the timeout of code 864, cannot
		// be given without supplying every argument before it.
		int nParams = params.size();

		switch (function) {
		case 855: // simple moving average
			// Arguments are (series, N, fromCalc). N is truncated by the int cast, so 5.9 becomes
			// 5.
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N = (int) convertToNumber(hFormulaVars.get(params
						.get(1)));
				boolean bFromCalc = false;
				if (nParams > 2) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(2)));
				}

				// Without any driver the result is the absolute index itself as a Double, not an
				// average.
				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				// Falls back to the driver interface's aspect driver when this evaluator has none
				// of its own.
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					// Unless the value comes from calculated data, the absolute index is first
					// mapped to the driver's filtered index. With fromCalc true, the absolute
					// index is passed on unchanged.
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getSma(s, i,
							int_N, bFromCalc));
				}
			}
			break;
		case 856: // exponential moving average
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N = (int) convertToNumber(hFormulaVars.get(params
						.get(1)));
				boolean bFromCalc = false;
				if (nParams > 2) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(2)));
				}

				// Same argument handling and index mapping as the moving average above, but the
				// value comes from getEma.
				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getEma(s, i,
							int_N, bFromCalc));
				}
			}
			break;
		case 857: // McClellan oscillator
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N1 = 19;
				if (nParams > 1) {
					int_N1 = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				// The second period falls back to 39 when only series and first period are given.
				int int_N2 = 39;
				if (nParams > 2) {
					int_N2 = (int) convertToNumber(hFormulaVars.get(params
							.get(2)));
				}
				boolean bFromCalc = false;
				if (nParams > 3) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getMcClellan(s,
							i, int_N1, int_N2, bFromCalc));
				}
			}
			break;
		case 858: // MACD
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N1 = 12;
				if (nParams > 1) {
					int_N1 = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				// The slow period falls back to 26 when the third argument is missing.
				int int_N2 = 26;
				if (nParams > 2) {
					int_N2 = (int) convertToNumber(hFormulaVars.get(params
							.get(2)));
				}
				boolean bFromCalc = false;
				if (nParams > 3) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					returnValue = new Double(ad.getMacd(s, i,
							int_N1, int_N2, bFromCalc));
				}
			}
			break;
		case 859: // Monte Carlo simulation, returns "value1,value2"
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_Number = 14;
				if (nParams > 1) {
					int_Number = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				// Simulation length falls back to 7 when the third argument is missing.
				int int_Days = 7;
				if (nParams > 2) {
					int_Days = (int) convertToNumber(hFormulaVars.get(params
							.get(2)));
				}
				boolean bFromCalc = false;
				if (nParams > 3) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					// The driver returns a list whose first two entries are Doubles, joined as
					// text. For example, 1.5 and 2.25 give "1.5,2.25", and a null list gives
					// "0,0".
					ArrayList simulation = ad
							.getMonteCarlo(s, i, int_Number, int_Days, bFromCalc);
					if (simulation == null) {
						returnValue = "0,0";
					} else {
						returnValue = ((Double) simulation.get(0)).doubleValue() + ","
								+ ((Double) simulation.get(1)).doubleValue();
					}
				}
			}
			break;
		case 860: // rana
			if (nParams > 1) {
				s = convertToString(hFormulaVars.get(params.get(0)));
				int int_N = 12;
				if (nParams > 1) {
					int_N = (int) convertToNumber(hFormulaVars.get(params
							.get(1)));
				}
				boolean bFromCalc = false;
				if (nParams > 2) {
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(2)));
				}

				returnValue = new Double(iAbsoluteIndex);
				TAspectDriver ad = this.AspectDriver;
				if (ad == null && this.F != null) {
					ad = this.F.getAspectDriver();
				}
				if (ad != null) {
					int i = iAbsoluteIndex;
					if (!bFromCalc) {
						i = ad.getFilteredIndex(i);
					}
					// Same pattern with a single period argument, passed to getRana.
					returnValue = new Double(ad.getRana(s, i,
							int_N, bFromCalc));
				}
			}
			break;
		
		case 861: // getSalesExportPeriodTotal
			// (RecordType,POSID,Selection,SQLfilter)
			if (nParams > 2)
			{
				// Needs at least three arguments: record type, POS id and selection, with an
				// optional SQL-like filter as the fourth.
				String sRecordType = convertToString(hFormulaVars.get(params.get(0)));
				String sPOSID = convertToString(hFormulaVars.get(params.get(1)));
				String sSelection = charutil.removeQuotes(nParams > 2 ? convertToString(hFormulaVars.get(params.get(2))) : "amount");
				// A missing filter defaults to the literal text "true", which also becomes part of
				// the cache key.
				String sFilter = nParams > 3 ? convertToString(hFormulaVars.get(params.get(3))) : "true";

				String sCalcStoreID = "";
				String sHashID = "";
				String sDateFrom = "";
				String sDateTo = "";

				// with defined dimension values
				TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec.DimensionValues;
				for (int i = 0; i < vbcc.Descriptions.size(); i++)
				{
					s = (String) vbcc.DimensionFieldIDs.get(i);
					if (s.equalsIgnoreCase("CalcStoreID"))
					{
						sCalcStoreID = (String) vbcc.Values.get(i);
					}
					else
						if (s.equalsIgnoreCase("Store_Index"))
						{
							// A store index is turned into a HashID through a lookup formula, and
							// the answer is kept in the shared map to avoid repeating the eval.
							int store_Index = charutil.ival((String) vbcc.Values.get(i));
							Integer key = new Integer(store_Index);
							long dtNow = new java.util.Date().getTime();
							// Clears the map when the last clear is more than 60000 ms old, so a
							// cached HashID lives at most about a minute.
							if (dtHashIDbyStoreIndex < dtNow - (1000 * 60))
							{
								hHashIDbyStoreIndex.clear();
								dtHashIDbyStoreIndex = new java.util.Date().getTime();
							}
							if (hHashIDbyStoreIndex.containsKey(key))
							{
								sHashID = (String) hHashIDbyStoreIndex.get(key);
							}
							else
							{
								// The evaluated lookup result is cached even when it converts to
								// an empty string.
								Object o = eval("lookup(POS_Generic_Available_Consolidated_HashID_by_Store_Index," + store_Index + ",0,\"coll=HashIDbyStoreIndex\")");
								sHashID = convertToString(o);
								hHashIDbyStoreIndex.put(key, sHashID);
							}
						}
						else
							if (s.equalsIgnoreCase("Date"))
							{
								// A single-day dimension uses the first ten characters of its
								// value description as both the start and the end date.
								sDateFrom = ((String) vbcc.ValuesDescriptions.get(i)).substring(0, 10);
								sDateTo = sDateFrom;
							}
							else
								if (s.equalsIgnoreCase("Day_Index"))
								{
									sDateFrom = ((String) vbcc.ValuesDescriptions.get(i)).substring(0, 10);
									sDateTo = sDateFrom;
								}
								else
									if (s.equalsIgnoreCase("Week_Index") || s.equalsIgnoreCase("Month_Index")
										|| s.equalsIgnoreCase("Quarter_Index") || s.equalsIgnoreCase("Year_Index"))
									{
										// Period descriptions hold the start date in characters 0
										// to 9 and the end date from character 13 onward. For
										// example, "AAAAAAAAAA - BBBBBBBBBB" gives the start
										// "AAAAAAAAAA" and the end "BBBBBBBBBB".
										s2 = (String) vbcc.ValuesDescriptions.get(i);
										sDateFrom = s2.substring(0, 10);
										sDateTo = s2.substring(13);
									}
				}

				// First fallback: when neither a store id nor a HashID came from the dimensions,
				// read the CalcStoreID field of the current record. The loop stops as soon as a
				// non-empty value is found.
				if (sCalcStoreID.length() == 0 && sHashID.length() == 0)
				{
					for (int i = 0; sCalcStoreID.length() == 0 && i < this.AspectDriver.DriverStruct.FieldColl.size(); i++)
					{
						TDriverStructRecord dsrec2 = (TDriverStructRecord) this.AspectDriver.DriverStruct.FieldColl.get(i);
						if (dsrec2.FullID.equalsIgnoreCase("CalcStoreID"))
						{
							sCalcStoreID = objectutil.convertToString(this.AspectDriver.getFieldAbsolute(dsrec2, iAbsoluteIndex));
						}
					}
				}
				// Second fallback for dates: a Date field is formatted as MM-dd-yyyy, or a period
				// description field is split as above.
				if (sDateFrom.length() == 0)
				{
					for (int i = 0; sDateFrom.length() == 0 && i < this.AspectDriver.DriverStruct.FieldColl.size(); i++)
					{
						TDriverStructRecord dsrec2 = (TDriverStructRecord) this.AspectDriver.DriverStruct.FieldColl.get(i);
						if (dsrec2.FullID.equalsIgnoreCase("Date"))
						{
							sDateFrom = dateutil.formatDate((java.util.Date) this.AspectDriver.getFieldAbsolute(dsrec2, iAbsoluteIndex), "MM-dd-yyyy");
							sDateTo = sDateFrom;
						}
						else
							if (dsrec2.FullID.equalsIgnoreCase("week_description") || dsrec2.FullID.equalsIgnoreCase("month_description")
								|| dsrec2.FullID.equalsIgnoreCase("quarter_description") || dsrec2.FullID.equalsIgnoreCase("year_description"))
							{
								s2 = objectutil.convertToString(this.AspectDriver.getFieldAbsolute(dsrec2, iAbsoluteIndex));
								// An empty description is skipped so that the loop can keep
								// searching later fields.
								if (s2.length() > 0)
								{
									sDateFrom = s2.substring(0, 10);
									sDateTo = s2.substring(13);
								}
							}
					}
				}

				// no dates found so far: use dates from driver parameters
				if (sDateFrom.length() == 0 && this.AspectDriver != null)
				{
					s = this.AspectDriver.getDriverParams(iAbsoluteIndex);
					s = charutil.getParamValue(s, "DimDriverParams", '|');
					sDateFrom = charutil.getParamValue(s, "DateFrom", '^');
					sDateTo = charutil.getParamValue(s, "DateTo", '^');
				}

				long dtNow = new java.util.Date().getTime();
				// This expiry depends on reads, not on age. Each call refreshes the timestamp, so
				// reads at 0 s, 50 s and 100 s never clear the cache, while reads at 0 s and 61 s
				// do.
				if (dtNow - dtLastSalesExportHashRead > 1000 * 60)
				{
					// drop cached totals after a minute without reads
					hgetSalesExportPeriodTotal.clear();
				}
				dtLastSalesExportHashRead = dtNow;

				// The key joins all inputs with '_' and is upper-cased, so requests that differ
				// only in letter case share one cached total.
				s = (sHashID + "_" + sCalcStoreID + "_" + sRecordType + "_" + sPOSID + "_" + sSelection + "_" + sDateFrom + "_" + sDateTo).toUpperCase();
				s += "_" + sFilter.toUpperCase();
				if (hgetSalesExportPeriodTotal.containsKey(s))
				{
					returnValue = (Double) hgetSalesExportPeriodTotal.get(s);
				}
				else
				{
					// Totals are fetched from a registered sensor. When the sensor is missing, the
					// result is 0.0 and nothing is cached, so the next call tries again.
					TSensor sensor = TSensorList.getSensor("getPeriodTotalForRecord");
					if (sensor != null)
					{
						String sQuery = "HashID=" + sHashID
								+ "&StoreID=" + sCalcStoreID
								+ "&DateFrom=" + sDateFrom
								+ "&DateTo=" + sDateTo
								+ "&RecordType=" + sRecordType + "&POSID=" + sPOSID 
								+ "&Selection=" + sSelection;
						// After restoreComparators, the characters ", <, > and = in the filter are
						// replaced by #22, #3C, #3E and #3D so that they travel as part of a query
						// value. None of the replacements reintroduces a replaced character, so
						// their order does not matter.
						sQuery += "&Filter=" + charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(restoreComparators(sFilter), "\"","#22"),"<","#3C"),">","#3E"),"=","#3D");
						s3 = sensor.getValue(sQuery);

						// A reply starting with ERROR in any letter case is logged and counts as
						// 0.0. Any other reply is parsed as a number with dval.
						if (s3.toUpperCase().startsWith("ERROR"))
						{
							MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getSalesExportPeriodTotal: " + s3);
							returnValue = new Double(0.0);
						}
						else
						{
							returnValue = new Double(charutil.dval(s3));
						}
						if (hgetSalesExportPeriodTotal == null)
						{
							hgetSalesExportPeriodTotal = new Hashtable();
						}
						// Error results are cached too, so a failed total is not asked for again
						// until the cache is cleared.
						hgetSalesExportPeriodTotal.put(s, returnValue);
					}
					else
					{
						MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getSalesExportPeriodTotal cannot locate sensor: getPeriodTotalForRecord");
						returnValue = new Double(0.0);
					}
				}
			}
			break;

		case 862: // getDimFieldID

			// (DimensionFullName)
			if (nParams > 0)
			{
				// Builds a field id from the record's combination field id, an underscore and the
				// given dimension name, then keeps only ASCII letters and digits. For example,
				// "Sales" and "Store Index" give "Sales_Store Index", which becomes
				// "SalesStoreIndex"; the underscore is dropped as well.
				String sDim = convertToString(hFormulaVars.get(params.get(0)));
				TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec.DimensionValues;
				s = vbcc.getFieldID() + "_" + sDim;
				StringBuilder FieldIDbuf = new StringBuilder();
				// keep letters and digits only
				for (int i = 0; i < s.length(); i++)
				{
					char c = s.charAt(i);
					if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
					{
						FieldIDbuf.append(c);
					}
				}
				String sFullID = FieldIDbuf.toString();
				// The id is returned even when no such field exists; a missing field is only
				// logged.
				if (this.AspectDriver.getDriverStructRecord(sFullID) == null)
				{
					MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getDimFieldID cannot locate field: " + sFullID);
				}
				System.out.println("getDimFieldID returns " + sFullID);
				returnValue = sFullID;
			}
			break;

		case 863: // getDimValue

			// (MeasurementFieldID, XDim1, XDimValue1a, XDimValue1b, XDim2, XDimValue2a, XDimValue2b)
			if (nParams > 0)
			{
				// a single argument with dimension values on the record reads the dimension field directly
				boolean bInAspectDriver = nParams == 1;
				// A missing record or missing dimension values forces the summing branch even when
				// only one argument was given.
				if (dsrec == null)
				{
					bInAspectDriver = false;
				}
				else
					if (dsrec.DimensionValues == null)
					{
						bInAspectDriver = false;
					}
				if (bInAspectDriver)
				{
					// (Dim)
					String sDim = convertToString(hFormulaVars.get(params.get(0)));
					TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec.DimensionValues;
					s = vbcc.getFieldID() + "_" + sDim;
					StringBuilder FieldIDbuf = new StringBuilder();
					for (int i = 0; i < s.length(); i++)
					{
						char c = s.charAt(i);
						if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
						{
							FieldIDbuf.append(c);
						}
					}
					String sFullID = FieldIDbuf.toString();
					if (this.AspectDriver.getDriverStructRecord(sFullID) == null)
					{
						MainWin.appendToLog("TFormulaEvaluator", "evaluateExpression", Thread.currentThread(), null, 4, "getDimFieldID cannot locate field: " + sFullID);
					}
					else
					{
						s = "indirect(" + sFullID + ")";
						// Reads the sibling field at the same absolute index. A field that cannot
						// be found leaves the result null.
						returnValue = getFormulaValue(sFullID, iAbsoluteIndex, iAspectIndex, dsrec);
					}
				}
				else
				{
					boolean bDebug = false;

					// An empty measurement id matches every field that has dimension values.
					String sSetFieldID = convertToString(hFormulaVars.get(params.get(0))).trim();

					// each further argument is XDim or XDim=value1|value2|...
					ArrayList lsAllowedXDimIDs = new ArrayList();
					ArrayList lasValueListAllowed = new ArrayList();
					for (int i = 1; i < nParams; i++)
					{
						String sVal = convertToString(hFormulaVars.get(params.get(i)));
						if (sVal.length() > 0)
						{
							// Requires ix > 0, so an argument that starts with '=' is taken whole
							// as a dimension name with no value list.
							int ix = sVal.indexOf('=');
							if (ix > 0)
							{
								String s1 = sVal.substring(0, ix);
								// "Region=East|West" becomes dimension "Region" with allowed
								// values East and West. A null split is treated as an empty list,
								// which means any value is allowed.
								String[] a = charutil.getSubStringArray(sVal.substring(ix + 1), '|', false);
								if (a == null)
								{
									a = new String[0];
								}
								lsAllowedXDimIDs.add(s1);
								lasValueListAllowed.add(a);
							}
							else
							{
								// any value of this dimension is allowed
								lsAllowedXDimIDs.add(sVal);
								lasValueListAllowed.add(new String[0]);
							}
						}
					}

					// bDebug is a local constant set to false, so this tracing runs only if that
					// line is edited.
					if (bDebug)
					{
						System.out.println("getDimValue");
						for (int i = 0; i < lsAllowedXDimIDs.size(); i++)
						{
							System.out.print("\t" + i + "\tXDim=" + lsAllowedXDimIDs.get(i) + "\tXDimValue=".toString());
							String[] a = (String[]) lasValueListAllowed.get(i);
							for (int j = 0; j < a.length; j++)
							{
								System.out.print(a[j] + "\t");
							}
							System.out.println();
						}
					}

					double dResult = 0d;
					// sum the fields whose dimension values match all requested dimensions
					TDriverStruct djAspect = this.AspectDriver.getDriverStruct();
					for (int ix = 0; ix < djAspect.FieldColl.size(); ix++)
					{
						TDriverStructRecord dsrec2d = (TDriverStructRecord) djAspect.FieldColl.get(ix);
						if (dsrec2d.DimensionValues != null)
						{
							if (bDebug)
							{
								System.out.println("Testing field: " + dsrec2d.FullID + " MeasurementFieldID=[" + sSetFieldID + "]");
							}
							if (sSetFieldID.length() == 0 || dsrec2d.Measurement.equals(sSetFieldID))
							{
								if (bDebug)
								{
									System.out.println("Found matching measurement in field: " + dsrec2d.FullID);
								}
								TDimensionalDriver.TValueCombination vbcc = (TDimensionalDriver.TValueCombination) dsrec2d.DimensionValues;
								boolean bMatch = true;
								// Every requested dimension must exist on the field with an
								// allowed value. The loop stops at the first failure, so a field
								// lacking a requested dimension is excluded. For example, the
								// filters Region=East and Year keep a field with Region=east and
								// any Year, but drop a field that has no Year.
								for (int i = 0; bMatch && i < lsAllowedXDimIDs.size(); i++)
								{
									bMatch = false; // all vars must find matching value
									String sXDim = (String) lsAllowedXDimIDs.get(i);
									String[] a = (String[]) lasValueListAllowed.get(i);

									if (bDebug)
									{
										System.out.print("Looking for XDim=" + sXDim + " and a=");
										for (int j = 0; j < a.length; j++)
										{
											System.out.print(a[j] + "\t");
										}
										System.out.println();
									}

									for (int j = 0; j < vbcc.DimensionFieldIDs.size(); j++)
									{
										if (bDebug)
										{
											System.out.println("\tField ID in DSRec=" + vbcc.DimensionFieldIDs.get(j));
										}

										if (sXDim.equalsIgnoreCase((String) vbcc.DimensionFieldIDs.get(j)))
										{

											if (a.length == 0)
											{
												bMatch = true;
											}
											else
											{
												if (bDebug)
												{
													System.out.println("looking for values " + a.toString() + " in XDim value="
															+ vbcc.Values.get(j));
												}

												for (int k = 0; k < a.length; k++)
												{
													// Values are compared as strings, ignoring case.
													if (a[k].equalsIgnoreCase(objectutil.convertToString(vbcc.Values.get(j))))
													{
														bMatch = true;
													}
												}
											}
										}
									}
									if (bDebug)
									{
										System.out.println("bMatch=" + bMatch);
									}
								}
								if (bMatch)
								{
									// Each matching field is evaluated at the same absolute index
									// and added as a number. If no field matches, the result is
									// 0.0.
									dResult +=
											objectutil.convertToNumber(getFormulaValue(dsrec2d.FullID, iAbsoluteIndex, iAspectIndex, dsrec));
									if (bDebug)
									{
										System.out.println("dResult=" + dResult);
									}
								}
							}
						}
					}
					returnValue = new Double(dResult);
				}
			}
			break;
		case 864: // HTTP GET request
			// (host, page, arguments, port, timeout, wait, https, auth key)
			if (nParams > 0)
			{
				String sWebAddress = convertToString(hFormulaVars.get(params.get(0)));
				// optional arguments
				String sPage = "/";
				String sArguments = "";
				int int_Port = -1;
				int int_Timeout = 2 * 60000;
				boolean bWait = true;
				boolean bHTTPS = false;
				String sAuthKey = "";

				// required
				if (sWebAddress.length() == 0)
				{
					// An empty host returns an empty string at once, before any connection is
					// made.
					return "";
				}

				if (nParams > 1)
				{
					sPage = convertToString(hFormulaVars.get(params.get(1)));
					sPage = charutil.removeQuotes(sPage);
					if (nParams > 2)
					{
						sArguments = convertToString(hFormulaVars.get(params.get(2)));
						sArguments = charutil.removeQuotes(sArguments);
						// Quotes are removed from the arguments, which are then passed through
						// tokenizeForPost before they are placed on the request.
						sArguments = charutil.tokenizeForPost(sArguments,true);
						if (nParams > 3)
						{
							int_Port = (int) convertToNumber(hFormulaVars.get(params.get(3)));
							if (nParams > 4)
							{
								int_Timeout = (int) convertToNumber(hFormulaVars.get(params.get(4)));
								if (nParams > 5)
								{
									bWait = (convertToBoolean(hFormulaVars.get(params.get(5))));

									if (nParams > 6)
									{
										bHTTPS = (convertToBoolean(hFormulaVars.get(params.get(6))));
										if (nParams > 7)
										{
											sAuthKey = convertToString(hFormulaVars.get(params.get(7)));
										}
									}
								}
							}
						}
					}
				}
				// port may be given after the host name
				if (int_Port < 0)
				{
					// Without a port argument, "name:8080" is split into the host "name" and port
					// 8080. When no port is found, 80 is used.
					if (sWebAddress.indexOf(':') > 0)
					{
						String[] a = charutil.getSubStringArray(sWebAddress, ':',true);
						sWebAddress = a[0];
						int_Port = charutil.ival(a[1]);
					}

					if (int_Port < 0)
					{
						int_Port = 80;
					}
				}

				String sHostName = "";
				try
				{
					boolean bCreatedSocketWrapper = false;
					// A wrapper returned for this address is reused as it stands. Connection
					// setup, the timeout and the Host header are applied only when a new wrapper
					// is created here.
					TScriptSocket ts = getScriptSocket(sWebAddress, true);
					if (ts == null)
					{
						URL miURL = dosutil.makeURL(sWebAddress);
						if (miURL != null)
						{
							// The upper-cased host name feeds the Host header. It stays empty for
							// a reused wrapper, so no Host header is set in that case.
							sHostName = miURL.getHost().toUpperCase();
						}
						else
						{
							return "MalformedURLException: " + sWebAddress;
						}

						// Name resolution failures surface as exceptions and reach the catch block
						// below, which returns the exception text.
						InetAddress ia = InetAddress.getByName(sHostName);
						if (ia == null)
						{
							return "Unable to resolve host name: " + sWebAddress;
						}
						
						if (bHTTPS)
						{
							// TLS 1.2 is layered over an already connected plain socket. The
							// autoClose flag set to true ties the plain socket's lifetime to the
							// SSL socket. The plain Socket constructor connects without the
							// connect timeout; int_Timeout applies only afterwards through
							// setTimeout.
							TrustManager[] trustManagers = new TrustManager[1];
							trustManagers[0] = new MyTrustManager();
							SSLContext sc = null;
							try {
								sc = SSLContext.getInstance("TLSv1.2");
						        sc.init(null, trustManagers, new SecureRandom());
							} catch (Exception e){
								System.out.println(e.toString());
							}
					        SSLSocketFactory ssf = sc.getSocketFactory();
					        Socket plainSocket = new Socket(sWebAddress,int_Port);
							SSLSocket sslSocket = (SSLSocket) ssf.createSocket(plainSocket, sWebAddress,int_Port,true);
				            ts = new TScriptSocket(sslSocket);
						}
						else
						{
							// The plain connection uses int_Timeout as its connect timeout.
							Socket socket = new Socket();
	        				InetSocketAddress sa = new InetSocketAddress(ia, int_Port);
						    socket.connect(sa, int_Timeout);
						    System.out.println("httpGetAzure connecting to " + ia + " getInetAddress=" + socket.getInetAddress() + " getRemoteSocketAddress=" + socket.getRemoteSocketAddress());
							ts = new TScriptSocket(socket);
						}
						// Applies the same timeout to the wrapper. bCreatedSocketWrapper marks
						// that this call owns the wrapper and must dispose of it.
						ts.setTimeout(int_Timeout);
						bCreatedSocketWrapper = true;
					}

					ts.setRequestArguments(sArguments);
					ts.setRequestMethod(1);
					ts.setRequestURI(sPage);
					ts.setRequestHttpVersion("HTTP/1.1");

					if (sHostName.length() > 0)
					{
						ts.setRequestHeaderValue("Host", sHostName);
					}
					ts.setRequestHeaderValue("accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					ts.setRequestHeaderValue("accept-encoding", "gzip");
					ts.setRequestHeaderValue("ACCEPT-LANGUAGE", "en-us,en;q=0.5");
					ts.setRequestHeaderValue("ACCEPT-CHARSET", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

					// The auth key is Base64-encoded from the platform's default charset bytes and
					// sent as a Bearer token.
					if (sAuthKey.length() > 0)
					{
						BASE64Encoder bs64e = new BASE64Encoder();
						String encode = bs64e.encode(sAuthKey.getBytes());
						ts.setRequestHeaderValue("Authorization", "Bearer " + encode);
					}
					System.out.println("disabled sendRequest1");
					// With wait false, no response is read and the function returns an empty
					// string.
					if (bWait)
					{
						System.out.println("disabled getResponse1");
						int int_Code = ts.getResponseCode();
						System.out.println("response code: "+int_Code);
						// Codes 0, 200 and 300 to 399 pass silently. Any other code is logged, but
						// the response body is still returned.
						if(int_Code==0
								|| int_Code==200
								|| (int_Code>=300 && int_Code<=399))
						{
							// so far so good
						}
						else
						{
							String message2u = "Received http response code " + int_Code + " for host:" + sWebAddress + " page:" + sPage + " args:" + sArguments;
							MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, message2u);
						}

						System.out.println("content-encoding="+ts.getResponseHeaderValue("content-encoding"));
						// gzip was requested in the headers, so a gzip content-encoding is decoded
						// before the content is returned.
						if(ts.getResponseHeaderValue("content-encoding").equalsIgnoreCase("gzip"))
						{
							byte[] gzippedBytes = ts.getResponseContentBytes();
							returnValue = ziputil.gunzipString(gzippedBytes);										
						}
						else
						{
							returnValue = ts.getResponseContent();
						}
						System.out.println("result="+returnValue);

						// follow one redirect
						if(ts.getResponseCode() == 301 || ts.getResponseCode() == 302)
						{
							String sLocation = ts.getResponseHeaderValue("location");
							if(sLocation.length()>0){
								System.out.println("redirected to: " + sLocation);
								int_Port = -1;
								URL miURL = dosutil.makeURL(sLocation);
								if (miURL != null)
								{
									sHostName = miURL.getHost().toUpperCase();
									int_Port = miURL.getPort();
								}
								else
								{
									return "MalformedURLException: " + sLocation;
								}
								
								if (int_Port < 0)
								{
									int_Port = 80;
								}
								InetAddress ia = InetAddress.getByName(sHostName);
								if (ia == null)
								{
									MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
											4, "Unable to resolve host name: " + sLocation);
									return "Unable to resolve host name: " + sLocation;
								}
								Socket socket;
						    	if(sLocation.toUpperCase().startsWith("HTTPS")){
									SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
									socket = (SSLSocket) factory.createSocket(ia,int_Port);
						    	}
						    	else
						    	{
						    		socket = new Socket();
	        						InetSocketAddress sa = new InetSocketAddress(ia, int_Port);
								    socket.connect(sa, int_Timeout);
						    	}
								THttpRequest request = new THttpRequest(socket);

								request.setMethod(1);

								String RequestURI = miURL.getPath();
								request.setURI(RequestURI);
								String Query = miURL.getQuery();
								if( Query != null )
								{
									request.setArguments(Query);
								}
			        			
								request.setHttpVersion("HTTP/1.1");

								if (sHostName.length() > 0)
								{
									ts.setRequestHeaderValue("Host", sHostName);
								}

								request.setHeaderValue("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");

								request.setHeaderValue("accept", "text/html,application/xhtml+xml,application/xml");

								request.setHeaderValue("accept-encoding", "gzip");

								// Any set-cookie value from the first response is forwarded as
								// Cookie on the redirected request.
								String sCookie = ts.getResponseHeaderValue("set-cookie");
								if (sCookie.length() > 0)
								{
									request.setHeaderValue("Cookie", sCookie);
								}

								if (sAuthKey.length() > 0)
								{
									BASE64Encoder bs64e = new BASE64Encoder();
									String encode = bs64e.encode("USERNAME:PASSWORD".getBytes());
									request.setHeaderValue("Authorization", "Basic " + encode);
								}

								request.send();

								THttpResponse response = new THttpResponse(socket);
								response.receive();
								int int_Code2 = response.getResponseCode();
								// A failing code on the redirected request is logged, and the
								// result keeps the first response's body. A success reads the new
								// body. A further 301 or 302 gives an empty result.
								if(int_Code2!=0
										&& int_Code2!=200
										&& (int_Code2<300 || int_Code2>399))
								{
									MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4,
											"Received http response code " + int_Code2 + " for host:" + sHostName + " page:" + RequestURI + " args:" + Query);
								}
								else
								if(int_Code2!=301 && int_Code2!=302)
								{
									if(response.getHeaderValue("content-encoding").equalsIgnoreCase("gzip")){
										byte[] gzippedBytes = response.getContent();
										
										returnValue = ziputil.gunzipString(gzippedBytes);
									}
									else
									{
										byte[] gaHTMLBytes = response.getContent();
										if( gaHTMLBytes==null )
										{
											return "";
										}
										StringBuilder sbResult = new StringBuilder();
										// Each byte becomes one char with the same value, a
										// Latin-1 style mapping, so multi-byte UTF-8 text appears
										// as several characters.
										for (int i = 0; i < gaHTMLBytes.length; i++)
										{
											sbResult.append((char) gaHTMLBytes[i]);
										}
					
										returnValue = sbResult.toString();
									}
								}
								else
								{
									// a second redirect is not followed
									MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Redirected again and giving up,");
									returnValue = "";
								}
							}
						}
					}
					else
					{
						returnValue = "";
					}

					// Only a wrapper created in this call is disposed of; a wrapper reused from
					// getScriptSocket is left open.
					if (bCreatedSocketWrapper)
					{
						ts.dispose();
					}
				}
				catch (Exception ex)
				{
					// Any failure becomes the function's value as exception text, so callers
					// receive a string rather than an error.
					returnValue = ex.toString();
				}
			}
			break;

		case 865: // concatenate text

			// (text so far, more text, separator)
			if (nParams > 1)
			{
				// Arguments are (text so far, more text, separator), with CRLF as the default
				// separator. The separator is added only after non-empty text: ("", "a") gives
				// "a", and ("a", "b", ", ") gives "a, b".
				String sResultSoFar = convertToString(hFormulaVars.get(params.get(0)));
				String sMoreText = convertToString(hFormulaVars.get(params.get(1)));
				String sConcat = nParams > 2 ? convertToString(hFormulaVars.get(params.get(2))) : "\r\n";
				
				if(sResultSoFar.length()>0){
					sResultSoFar += sConcat;
				}
				returnValue = sResultSoFar+sMoreText;
			}
			break;

		case 866: // correlation of two series

			// (Driver Full ID, XSeries, YSeries, CalcVar, Start_Date, freq, Time_Lag, Correlation_Window)
			if (nParams > 2)
			{
				String sDriver = convertToString(hFormulaVars.get(params.get(0)));
				String sXSeries = charutil.removeQuotes(convertToString(hFormulaVars.get(params.get(1))));
				String sYSeries = charutil.removeQuotes(convertToString(hFormulaVars.get(params.get(2))));
				boolean bFromCalc = false;
				if (nParams > 3)
				{
					bFromCalc = convertToBoolean(hFormulaVars.get(params.get(3)));
				}

				String sStartDate = nParams > 4 ? convertToString(hFormulaVars.get(params.get(4))) : "";

				// The frequency and time lag stay -1 when they are not given, and are passed to
				// the driver as -1.
				int int_Freq = -1;
				if (nParams > 5)
				{
					int_Freq = (int) convertToNumber(hFormulaVars.get(params.get(5)));
				}
				int int_TimeLag = -1;
				if (nParams > 6)
				{
					int_TimeLag = (int) convertToNumber(hFormulaVars.get(params.get(6)));
				}

				int int_CorrelationWindow = 0;
				if (nParams > 7)
				{
					int_CorrelationWindow = (int) convertToNumber(hFormulaVars.get(params.get(7)));
				}

				TAspectDriver ad = null;
				// An empty driver name, after quotes are removed, means this evaluator's own
				// driver or the fallback from F. Any other name is resolved through
				// getScriptDriver.
				if (charutil.removeQuotes(sDriver).length() == 0)
				{
					ad = this.AspectDriver;
					if (ad == null && this.F != null)
					{
						ad = this.F.getAspectDriver();
					}
				}
				else
				{
					// another open aspect driver
					ad = getScriptDriver(sDriver);
				}

				if (ad != null)
				{
					double dResult = ad.calcCorrelaiton(sXSeries, sYSeries, bFromCalc, sStartDate, int_Freq, int_TimeLag,
							int_CorrelationWindow);
					returnValue = new Double(dResult);
				}
				else
				{
					// When no driver is found, the message is only printed and the result stays
					// null.
					System.out.println("Cannot locate driver in range function [" + sDriver + "]");
				}
			}
			break;

		case 867: // HTML to e-mail HTML

			if (nParams > 0)
			{
				// Wraps an HTML fragment in a full document. The stylesheet and script bodies are
				// fetched by evaluating getWidget formulas against a fixed document id, and then
				// elements meant only for the screen are removed.
				s = convertToString(hFormulaVars.get(params.get(0)));

				String sDocumentID = "77NaWu0FhKDKXL7C70JpnKmy";
				String sStylesheet = convertToString(eval("getWidget(\"DocumentID="+sDocumentID+"&Widget=Stylesheet 2015&ContainerItemID=801478\")"));
				sStylesheet = "<style>\r\n"+sStylesheet+"</style>\r\n";
								
				String sScript = "<script type=\"text/javascript\" src=\"http://www.gstatic.com/charts/loader.js\"></script>\r\n"
	+ "<script>google.charts.load('current', {packages: ['corechart']});</script>\r\n";

				String sWidgetScript = convertToString(eval("getWidget(\"DocumentID="+sDocumentID+"&Widget=Javascript 2015&ContainerItemID=249315\")"));
				sScript += "<script>\r\n"+sWidgetScript+"</script>\r\n";

				s = "<html>\r\n<head>\r\n"+sStylesheet+"\r\n"+sScript+"\r\n</head>\r\n<body>\r\n"+s+"\r\n<script>initializeEmailCharts();</script>";
				s += "</body>\r\n"
					+ "</html>";
				
				int ix;
				// Searches an upper-cased copy so the match ignores case, then cuts from the
				// opening tag through the end of its closing tag. getClosingIndex is taken as the
				// start of the closing tag. Each pass searches again from the start, and the break
				// prevents an endless loop when no closing tag is found.
				while ((ix=s.toUpperCase().indexOf("<DIV ID=\"DISPLAYDIALOGWRAPPER")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "div", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</div>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				// clean up thead with print = false
				while ((ix=s.toUpperCase().indexOf("<THEAD PRINT=\"FALSE\"")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "thead", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</thead>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				// clean up no print=true
				// <DIV noprint="">
				// <SPAN NOPRINT="">
				while ((ix=s.toUpperCase().indexOf("<DIV NOPRINT")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "div", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</div>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				while ((ix=s.toUpperCase().indexOf("<SPAN NOPRINT")) >= 0)
			    {
					int ixDivEnd = THtmlParser.getClosingIndex(s, "span", ix);
			        if (ixDivEnd > ix)
			        {
			        	s = s.substring(0,ix) + s.substring(ixDivEnd + "</span>".length());
			        }
			        else
			        {
			        	break;
			        }
			    }
				
				// These replacements are case-sensitive and match only this exact attribute order.
				// Right-aligned cells get class "tdr", which is expected to be defined in the
				// fetched stylesheet.
				s = charutil.replaceAllSubstrings(s, "TD STYLE=\"text-align:left;\" ALIGN=\"left\"","TD");
				s = charutil.replaceAllSubstrings(s, "TD STYLE=\"text-align:right;\" ALIGN=\"right\"","TD class=\"tdr\"");

				// Removes the <text> tags but keeps the text between them.
				s = charutil.replaceAllSubstrings(s, "<text>", "");
				s = charutil.replaceAllSubstrings(s, "</text>", "");
				
				returnValue = s;
			}
			break;

		case 868: // correlation data set

			// (PercentChangeSeries, IncludeSeries, ExcludeSeries, Start_Date, End_Date, freq, Time_Lag, Sector, Industry, Tags,
			// SeriesIDKeyword, IncludeSeasonal, MarketAdjMonths, AutoAddThreshold, ParentCategory, nFredRecords)
			// IncludeSeries "0" = Fred and Alpha Vantage, "1" = Fred, "2" = Alpha Vantage

			if (nParams > 3)
			{
				// Requires at least four arguments, yet the end date is always read from position
				// 4.
				String sPercentChangeSeries = convertToString(hFormulaVars.get(params.get(0)));
				String sIncludeSeries = convertToString(hFormulaVars.get(params.get(1)));
				String sExcludeSeries = convertToString(hFormulaVars.get(params.get(2)));
				java.util.Date dtStartDate = convertToDate(hFormulaVars.get(params.get(3)));
				java.util.Date dtEndDate = convertToDate(hFormulaVars.get(params.get(4)));
				int int_Freq = nParams > 5 ? (int) convertToNumber(hFormulaVars.get(params.get(5))) : 0;
				// A frequency of 2 is passed on as -1.
				if( int_Freq==2 )
				{
					int_Freq = -1;
				}
				int int_TimeLag = nParams > 6 ? (int) convertToNumber(hFormulaVars.get(params.get(6))) : 0;
				String sSector = nParams > 7 ? convertToString(hFormulaVars.get(params.get(7))) : "";
				String sIndustry = nParams > 8 ? convertToString(hFormulaVars.get(params.get(8))) : "";
				String sTags = nParams > 9 ? convertToString(hFormulaVars.get(params.get(9))) : "";
				String sProviderID = nParams > 10 ? convertToString(hFormulaVars.get(params.get(10))) : "";
								
				boolean bIncludeSeasonal = nParams > 11 ? convertToBoolean(hFormulaVars.get(params.get(11))) : false;

				// Negative month counts and thresholds are treated as their absolute values.
				int int_MarketAdjMonths = nParams > 12 ? Math.abs((int) convertToNumber(hFormulaVars.get(params.get(12)))) : 0;
				double dAutoAddThreshold = nParams > 13 ? Math.abs(convertToNumber(hFormulaVars.get(params.get(13)))) : 0.0;

				String sParentCategory = nParams > 14 ? convertToString(hFormulaVars.get(params.get(14))) : "";
				int nFredRecords = nParams > 15 ? (int)convertToNumber(hFormulaVars.get(params.get(15))) : 0;

				// The criteria are formula expressions given to getCollection. The second
				// provider's list always excludes entries where IS_ETF is set.
				String sAlphaCriteria = "(not(IS_ETF))";
				String sFredCriteria = "(true)";
				
				// A provider id restricts both lists to a keyword match on Series_ID, forces the
				// time lag to -1, and ignores sector, industry, tags and parent category.
				if (sProviderID.length() > 0)
				{
					sAlphaCriteria += " and (keywordMatch(Series_ID,\""+sProviderID+"\"))";					
					sFredCriteria += " and (keywordMatch(Series_ID,\""+sProviderID+"\"))";
					int_TimeLag = -1;
				}
				else
				{
					// A value counts as a real selection only when it is longer than one character
					// and does not start with "__". Spaces are turned into underscores to match
					// the lookup fields.
					if (sSector.length() > 1 && !sSector.startsWith("__"))
					{
						sAlphaCriteria += " and (Sector_For_Lookup=" + charutil.replaceAllSubstrings(sSector, " ","_") + ")";
					}
					if (sIndustry.length() > 1 && !sIndustry.startsWith("__"))
					{
						sAlphaCriteria += " and (Industry_For_Lookup=" + charutil.replaceAllSubstrings(sIndustry, " ","_") + ")";
					}

					if (sTags.length() > 1 && !sTags.startsWith("__"))
					{
						sAlphaCriteria += " and (keywordMatch(" + sTags + ",Consolidated_Tags))";
						sFredCriteria += " and (keywordMatch(" + sTags + ",Consolidated_Tags))";
					}

					if (sParentCategory.length() > 1)
					{
						sFredCriteria += " and (Full_Parent_Category_Name_For_Lookup=\"" + sParentCategory +"\")";
					}
				}

				// "0", "1" and "2" are replaced by comma-separated key lists from the two
				// providers. Any other value is used as it stands as the comma-separated series
				// list.
				if (sIncludeSeries.equals("0"))
				{
					sIncludeSeries = (String) eval("getCollection(Investing_Fred_Time_Series_Observation_ID_No_Select,\"" + sFredCriteria + "\",\"\",\"\",\",\",\"key\")");
					sIncludeSeries += "," + (String) eval("getCollection(Investing_Alpha_Vantage_Time_Series_Observation_ID_No_Select,\"" + sAlphaCriteria + "\",\"\",\"\",\",\",\"key\")");
				}
				else
				{
					if (sIncludeSeries.equals("1"))
					{
						sIncludeSeries = (String) eval("getCollection(Investing_Fred_Time_Series_Observation_ID_No_Select,\"" + sFredCriteria + "\",\"\",\"\",\",\",\"key\")");
					}
					else
					{
						if (sIncludeSeries.equals("2"))
						{
							sIncludeSeries = (String) eval("getCollection(Investing_Alpha_Vantage_Time_Series_Observation_ID_No_Select,\"" + sAlphaCriteria + "\",\"\",\"\",\",\",\"key\")");
						}
					}
				}

				if (sIncludeSeries.length() > 0)
				{
					ArrayList alResult =
							DataSeriesUtilityOriginal.getCorrelations(sPercentChangeSeries, charutil.getSubStringArray(sIncludeSeries, ',', false),
									sExcludeSeries, dtStartDate, dtEndDate, int_Freq, int_TimeLag, bIncludeSeasonal, int_MarketAdjMonths,
									dAutoAddThreshold, nFredRecords);
					
					// SeriesID,Count,Correlation,FirstDate separated by |
					s = "";
					for (int i = 0; i < alResult.size(); i++)
					{
						TCorrelationResult cr = (TCorrelationResult) alResult.get(i);
						if (i > 0)
						{
							s += "|";
						}
						s += cr.SeriesID + "," + cr.Count + "," + cr.Correlation + "," + cr.FirstDate;
					}

					returnValue = s;
				}
				else
				{
					returnValue = "";
				}
			}
			break;
		case 869: // Monte Carlo series
			if (nParams > 3)
			{
				// Takes two numbers and two integer counts, with the counts truncated by the int
				// cast. The first two entries of the result are returned as "x,y", each with four
				// decimals, so 12.5 becomes "12.5000".
				double[] result = statistics.montecarlo(convertToNumber(hFormulaVars.get(params.get(0))), 
					convertToNumber(hFormulaVars.get(params.get(1))), 
					(int)convertToNumber(hFormulaVars.get(params.get(2))), 
					(int)convertToNumber(hFormulaVars.get(params.get(3))));
				returnValue = charutil.formatNumber(result[0], "0.0000") + "," + charutil.formatNumber(result[1], "0.0000");
			}
			break;
		case 870: // log10
			{
				// Math.log10 gives -Infinity for 0 and NaN for negative input, and those values
				// are returned as they are.
				double dval = convertToNumber(hFormulaVars.get((String) params.get(0)));
				returnValue = new Double(Math.log10(dval));
			}
			break;
		case 871: // isFredDataSeries
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				returnValue = new Boolean(DataSeriesInfo.isFredDataSeries(seriesId));
			}
			break;
		case 872: // isAlphaVantageDataSeries
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				returnValue = new Boolean(DataSeriesInfo.isAlphaVantageDataSeries(seriesId));
			}
			break;
		case 873: // data series provider
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				// The first provider is checked first, so an id accepted by both checks reports
				// that provider. An id matching neither returns the text "error".
				if (DataSeriesInfo.isFredDataSeries(seriesId))
				{
					returnValue = "Fred";
				}
				else if (DataSeriesInfo.isAlphaVantageDataSeries(seriesId))
				{
					returnValue = "AlphaVantage";
				}
				else
				{
					returnValue = "error";
				}
			}
			break;
		case 874: // sector
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				// Returns whatever DataSeriesInfo reports for the id, without any conversion.
				returnValue = DataSeriesInfo.getSector(seriesId);
			}
			break;
		case 875: // industry
			if (nParams > 0)
			{
				String seriesId = convertToString(hFormulaVars.get(params.get(0)));
				returnValue = DataSeriesInfo.getIndustry(seriesId);
			}
			break;
		// Codes outside 855 to 875 fall through and leave the result null.
		default:
			break;
		}

		return returnValue;
	}

}
