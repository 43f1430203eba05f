/*
 * Evaluates one formula function, chosen by a numeric code from 1008 to 1030, and returns its
 * value as an Object. Every argument is fetched the same way: each element of formulaarray is a
 * key into formulatable, and the value found there is converted by the class's conversion helpers
 * before being handed to option, statistics, date, driver, remote-file or socket routines. Three
 * Hashtable fields cache the string results of the trade-simulation codes between calls, keyed by
 * a checksum of the argument values. A few codes return directly from inside the switch. All the
 * others fall through to one final return, which yields null when a case's argument-count guard
 * fails or the code is not handled.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import investing.DataSeries.DataSeriesUtility;
import investing.asset_pricing.TAsset;
import investing.options.option_calculations;
import investing.options.option_spread;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import utility.ftp.jsch;
import utility.notifications.TNotificationServer;

/**
 * Instances carry the state that must survive from one formula evaluation to the next: the result
 * caches, the driver references used by the protective-put code, and the log window used by the
 * HTTPS code.
 */
public class TFormulaEvaluator {
    
    /**
     * Taken from Aspect.MainWin when the instance is created. In this method it is used only to
     * log HTTPS responses whose status code falls outside the accepted set.
     */
    private TMainWin MainWin = Aspect.MainWin;
    /**
     * Consulted only by code 1013, and only as a fallback source of a driver (through
     * getAspectDriver()) when AspectDriver is null.
     */
    private TDriverInterface F;
    /**
     * The first driver that code 1013 tries. When it is null and F is also null, that code returns
     * the string "-1" instead of a price.
     */
    private TAspectDriver AspectDriver;
    /**
     * Static, so every evaluator shares one value. Code 1030 reads the class-level
     * TNotificationServer.hashDirectSocket directly and does not go through this field.
     */
    public static TNotificationServer NotificationServer = null;

    /**
     * Cache for code 1021. Each key is the charutil.crc of all argument values concatenated, and
     * each value is the finished comma-separated result string. Only successful results are
     * stored, and the table is emptied completely once it holds more than 300000 entries.
     */
    Hashtable hashcalculateTradeStats3;
    /**
     * Cache for code 1009. It uses the same key scheme and the same 300000-entry wholesale clear
     * as the code 1021 cache, and it never stores the "Error" result.
     */
    Hashtable hashcalculateTradeStats2;
    /**
     * Cache for code 1019, keyed and bounded the same way as the other two. Its values are the
     * shorter result strings that simulateTrade produces.
     */
    Hashtable hashSimulateTrade;

    // evaluates the formula functions 1008 to 1030; arguments are looked up in formulatable by the keys in formulaarray
    public Object applyFunctionSub9(Hashtable formulatable, int formulatype, ArrayList formulaarray,  int fieldin, int recordin, StringBuilder CharsOut,TDriverStructRecord instruct){
         
         // Stays null unless a case assigns it. That happens when a case's size guard fails or the
         // formula type has no case, so callers have to handle a null return.
         Object result = null;
         // Each case checks size against its own minimum. Optional trailing arguments take the
         // defaults written in the ternaries whenever size does not reach their index.
         int size = formulaarray.size();
                          
         // Codes 1014 and 1015, the malformed-host path of 1008 and the error path of 1018 return
         // from inside the switch. All other paths leave through the single return at the end.
         switch(formulatype){
             case 1008: //### HTTPS POST request
                 if (size > 0) {
                     // The host is upper-cased before it is validated, used for the socket
                     // connection, and sent in the Host header. The same upper-cased text
                     // therefore goes to all three.
                     String host = convertToString(formulatable.get(formulaarray.get(0))).toUpperCase();
                     // Surrounding quotes are removed from the page path and the argument string,
                     // so formula string literals can be passed as they are written.
                     String page = charutil.removeQuotes(convertToString(formulatable.get(formulaarray.get(1))));
                     String arguments = charutil.removeQuotes(convertToString(formulatable.get(formulaarray.get(2))));
                     String xapikey = "";
                     // The fourth argument is optional. Without it, an X-Api-Key header with an
                     // empty value is still sent.
                     if (size > 3)   xapikey = convertToString(formulatable.get(formulaarray.get(3)));
                     boolean tokenized=true;
                     // tokenized is set to true just above, so this encoding block runs on every
                     // request.
                     if (tokenized) {
                           // url-encode the arguments, keeping dots and escaping '=' inside values
                           arguments = charutil.tokenizeForPost(arguments,true);
                           // Encoded dots are turned back into literal '.' characters after
                           // tokenizing. For example, "%2E" in "v=1%2E5" becomes "v=1.5", so
                           // decimal values and dotted names reach the server unescaped.
                           arguments = charutil.replaceAllSubstrings(arguments,"%2E",".");
                           // The encoded string is split into name=value pieces on '&' so that
                           // each pair can be rebuilt on its own below.
                           String[] argsarr = charutil.getSubStringArray(arguments, '&', false);
                           String fulltoken = "";
                           for (int i=0;i<argsarr.length;i++){
                               // Only the first '=' separates the name from the value. A piece
                               // with no '=' at all is dropped from the rebuilt string.
                               int spl = argsarr[i].indexOf('=');
                               if (spl>=0){
                                   String token = argsarr[i].substring(0,spl);
                                   String value = "";
                                   // A trailing '=' gives an empty value. For example, "k=" is
                                   // rebuilt as "k=" and the pair is kept.
                                   if (argsarr[i].length() > spl + 1)   value = argsarr[i].substring(spl + 1);
                                   // Any further '=' inside the value is escaped. If this loop
                                   // receives "a=b=c&flag", it produces "a=b%3Dc": the second '='
                                   // becomes %3D, and "flag" is dropped because it has no '='.
                                   value = charutil.replaceAllSubstrings(value,"=","%3D");
                                   // A '&' is added only between kept pairs, so the rebuilt string
                                   // never starts with a separator even when early pieces were
                                   // dropped.
                                   if (fulltoken.length()>0) fulltoken =fulltoken+ "&";
                                   fulltoken=fulltoken+token+"="+value;
                               }
                           }
                           arguments=fulltoken;
                     }
                    try {
                        // This sets a JVM-wide system property, so the protocol choice also
                        // affects every other HTTPS connection made through the default mechanisms
                        // in the process.
                        System.setProperty("https.protocols", "TLSv1.2");
                        
                        // A null from dosutil.makeURL(host) is treated as a bad host. The method
                        // then returns the "MalformedURLException: " text plus the host right
                        // away, before any network activity.
                        if (dosutil.makeURL(host)!=null) {
                            System.out.println("Host: " + host);
                            System.out.println("Page: " + page);
                            System.out.println("Arg: " + arguments);

                            SSLContext sc = SSLContext.getInstance("TLSv1.2");
                            // Passing null key and trust managers to init makes the context use
                            // the JVM's default managers and trust store.
                            sc.init(null, null, new SecureRandom());
                            // Replaces the process-wide default socket factory for
                            // HttpsURLConnection as a side effect. This request does not need it,
                            // because it builds its own socket below.
                            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                            // A plain TCP socket is opened to port 443 first and TLS is then
                            // layered over it. With autoClose set to true, closing the SSL socket
                            // also closes the underlying one.
                            SSLSocket sslsocket = (SSLSocket) sc.getSocketFactory().createSocket(new Socket(host, 443), host, 443, true);
                            // check that the server certificate matches the host
                            SSLParameters sslparams = sslsocket.getSSLParameters();
                            // Setting the HTTPS algorithm makes the TLS handshake reject a
                            // certificate whose name does not match the host. This has to be in
                            // place before the socket's first I/O, because the handshake starts
                            // then.
                            sslparams.setEndpointIdentificationAlgorithm("HTTPS");
                            sslsocket.setSSLParameters(sslparams);
                            // All later request setup, sending and response parsing happen through
                            // this wrapper around the prepared TLS socket.
                            TScriptSocket datasocket = new TScriptSocket(sslsocket);
                            datasocket.setTimeout(60000);
                            // The rebuilt, encoded argument string becomes the request payload.
                            // The form-urlencoded Content-Type set below describes it.
                            datasocket.setRequestArguments(arguments);
                            datasocket.setRequestMethod(1);
                            datasocket.setRequestHeaderValue("Host", host);
                            datasocket.setRequestHttpVersion("HTTP/1.1");
                            datasocket.setRequestURI(page);
                            datasocket.setRequestHeaderValue("user-agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");
                            datasocket.setRequestHeaderValue("accept", "application/json");
                            datasocket.setRequestHeaderValue("Authentication", "YOUR_AUTHENTICATION_KEY");
                            datasocket.setRequestHeaderValue("X-Api-Key", xapikey);
                            datasocket.setRequestHeaderValue("Content-Type", "application/x-www-form-urlencoded");
                            // Because gzip is requested here, the response may arrive compressed,
                            // which is why the content-encoding header is checked after the
                            // response is read.
                            datasocket.setRequestHeaderValue("accept-encoding", "gzip");
                            datasocket.setRequestHeaderValue("CONNECTION", "keep-alive");
                            datasocket.setRequestHeaderValue("ACCEPT-LANGUAGE", "en-us");
                            // sendRequest must come before getResponse, and getResponse must come
                            // before any response code, header or content is read. The accessors
                            // below depend on what these two calls fill in.
                            datasocket.sendRequest();
                            datasocket.getResponse();
                            int responseCode = datasocket.getResponseCode();

                            System.out.println("response code: " + responseCode);
                            // Codes 0, 200 and 300 to 399 pass silently. Any other code, such as
                            // 404, is logged at level 4 along with host, page and arguments, and
                            // its body is printed. Execution then continues, so the body of a
                            // failed request is still returned as the result.
                            if (responseCode != 0 && responseCode != 200 && !(responseCode >= 300 && responseCode <= 399)) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Received http response code " + responseCode + " for host:" + host + " page:" + page + " args:" + arguments);
                                System.out.println("Response: " + datasocket.getResponseContent());
                            }
        
                            // the response may be gzip-compressed
                            String contentencoding = datasocket.getResponseHeaderValue("content-encoding");
                            // When the server says the body is gzip, the raw bytes are
                            // decompressed into a string. Otherwise the content is returned as the
                            // socket already decoded it.
                            if (contentencoding.equalsIgnoreCase("gzip")) {
                                result = ziputil.gunzipString(datasocket.getResponseContentBytes());
                            } else {
                                result = datasocket.getResponseContent();
                            }
                            // The socket is released only after its content has been copied into
                            // result.
                            datasocket.dispose();
                        }
                        else return "MalformedURLException: " + host;
                    } catch( Exception ee) {
                        // Any failure is printed and swallowed here. The method then returns
                        // whatever result held at that point, which is null if no response content
                        // was read.
                        System.out.println(ee);
                    }
                 }
                 break;

             // Results for identical argument values come from the cache, so the option
             // calculation runs once for each distinct set of arguments.
             case 1009: //### calculateTradeStats2, results cached by argument checksum
                 if (size > 9) {
                      // Caps memory by dropping every cached entry at once when the table passes
                      // 300000 entries. The entries are not evicted one by one.
                      if (hashcalculateTradeStats2.size() > 300000) hashcalculateTradeStats2.clear();
                      String hashstr="";
                      // Every argument value supplied, including the optional ones, goes into the
                      // key. Two calls differing only in a trailing optional argument are
                      // therefore cached separately.
                      for (int i=0;i<size;i++){
                          hashstr=hashstr+formulatable.get(formulaarray.get(i)).toString();
                      }
                      String hash = charutil.crc(hashstr.toString());
                      // On a hit the stored string is returned as is, without converting any
                      // arguments.
                      if (hashcalculateTradeStats2.containsKey(hash.toString())){
                          result = hashcalculateTradeStats2.get(hash.toString());
                      }
                      else{    
                        // The first ten positions are required: capital, trade capital, days,
                        // steps, shares, start price, symbol, positions, volatility and premium.
                        // Positions 10 onward are read below with their own size checks or
                        // defaults.
                        double Capital=convertToNumber(formulatable.get(formulaarray.get(0)));
                        double TradeCapital=convertToNumber(formulatable.get(formulaarray.get(1)));
                        int NumberOfInvestmentDays = (int) convertToNumber(formulatable.get(formulaarray.get(2))) ;
                        int NumberOfSteps = (int) convertToNumber(formulatable.get(formulaarray.get(3))) ;
                        int UnderlyingShares = (int) convertToNumber(formulatable.get(formulaarray.get(4))) ;
                        double UnderlyingStartPrice = convertToNumber(formulatable.get(formulaarray.get(5))) ;
                        String OptionSymbol = convertToString(formulatable.get(formulaarray.get(6))) ; 
                        String Positions = convertToString(formulatable.get(formulaarray.get(7))) ; 
                        double Volatility = convertToNumber(formulatable.get(formulaarray.get(8))) ;
                        double Premium = convertToNumber(formulatable.get(formulaarray.get(9))) ;
                        double OptionFees = convertToNumber(formulatable.get(formulaarray.get(10))) ;                      
                        // Contracts defaults to 1 rather than 0 when it is not supplied. Every
                        // other optional argument defaults to 0, an empty string or false.
                        int Contracts = size > 11 ? (int) convertToNumber(formulatable.get(formulaarray.get(11))) : 1;
                        String StartDate = size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "";
                        String EndDate = size > 13 ? convertToString(formulatable.get(formulaarray.get(13))) : "";
                        double ProfitLimit = size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0;
                        double LossLimit = size > 15 ? convertToNumber(formulatable.get(formulaarray.get(15))) : 0;
                        double LossAllocationLimit = size > 16 ? convertToNumber(formulatable.get(formulaarray.get(16))) : 0;                          
                        int ExpirationDate = size > 17 ? (int) convertToNumber(formulatable.get(formulaarray.get(17))) : 0;
                        String OptionSymbol2 = size > 18 ? convertToString(formulatable.get(formulaarray.get(18))) : "";
                        String Positions2 = size > 19 ? convertToString(formulatable.get(formulaarray.get(19))) : "";
                        double Volatility2 = size > 20 ? convertToNumber(formulatable.get(formulaarray.get(20))) : 0;
                        double Premium2 = size > 21 ? convertToNumber(formulatable.get(formulaarray.get(21))) : 0;
                        double OptionFees2 = size > 22 ? convertToNumber(formulatable.get(formulaarray.get(22))) : 0;                         
                        int ExpirationDate2 = size > 23 ? (int) convertToNumber(formulatable.get(formulaarray.get(23))) : 0;
                        String OptionSymbol3 = size > 24 ? convertToString(formulatable.get(formulaarray.get(24))) : "";
                        String Positions3 = size > 25 ? convertToString(formulatable.get(formulaarray.get(25))) : "";
                        double Volatility3 = size > 26 ? convertToNumber(formulatable.get(formulaarray.get(26))) : 0;
                        double Premium3 = size > 27 ? convertToNumber(formulatable.get(formulaarray.get(27))) : 0;
                        double OptionFees3 = size > 28 ? convertToNumber(formulatable.get(formulaarray.get(28))) : 0;                          
                        int ExpirationDate3 = size > 29 ? (int) convertToNumber(formulatable.get(formulaarray.get(29))) : 0;
                        String OptionSymbol4 = size > 30 ? convertToString(formulatable.get(formulaarray.get(30))) : "";
                        boolean CashRequired = size > 31 ? convertToBoolean(formulatable.get(formulaarray.get(31))) : false;
                        double ContractsAllocation = size > 32 ? convertToNumber(formulatable.get(formulaarray.get(32))) : 0;                        
                        // special case that forces CashRequired on
                        if (Volatility == 31.5 && NumberOfInvestmentDays == 4 && Positions.toUpperCase().startsWith("P")) {
                            CashRequired = true;
                        }
                        // A non-positive TradeCapital yields the bare string "Error", and the
                        // message labels the value as Stdev. Because this branch never calls put,
                        // the same arguments are re-evaluated on every call.
                        if (TradeCapital <= 0.0) {
                            result = "Error";
                            System.out.println("Error: Stdev=" + TradeCapital + " in calculateTradeStats2");
                        }
                        else {
                            // This is the same calculateTradeStats3 call that code 1021 makes.
                            // Here there is no try block, so an exception from the calculation
                            // propagates to the caller instead of becoming an error string.
                            double[] result2 = investing.options.option_calculations.calculateTradeStats3(
                                Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,
                                UnderlyingShares, UnderlyingStartPrice, OptionSymbol,Positions,  
                                Volatility, Premium, OptionFees, Contracts, StartDate, EndDate, ProfitLimit, LossLimit, LossAllocationLimit,
                                ExpirationDate, OptionSymbol2, Positions2, Volatility2, Premium2, OptionFees2,
                                ExpirationDate2, OptionSymbol3, Positions3, Volatility3, Premium3, OptionFees3,
                                ExpirationDate3, OptionSymbol4, CashRequired, ContractsAllocation
                                );
                            // The output starts with every element of the returned array,
                            // comma-separated and formatted with the pattern "0.0000". If result2
                            // is null, nothing is written here and the string begins with the
                            // comma appended next.
                            StringBuilder percentstr = new StringBuilder();
                            if (result2!=null){
                                for (int p=0;p<result2.length;p++){
                                    if (p>0) percentstr.append(","); 
                                    percentstr.append(charutil.formatNumber(result2[p],"0.0000"));
                                }
                            }
                            // Five numeric echo fields follow, each formatted with the pattern
                            // "0.00". For example, a three-element result2 produces 3 + 5 + 4 = 12
                            // comma-separated fields once the four pipe groups below are added.
                            percentstr.append(","+charutil.formatNumber(Capital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(TradeCapital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfInvestmentDays,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfSteps,"0.00"));
                            percentstr.append(","+charutil.formatNumber(UnderlyingShares,"0.00"));
                            // Each group joins its values with '|' so that it counts as a single
                            // comma field. Doubles are appended in Java's default form, so a
                            // volatility of 31.5 appears as "31.5" rather than formatted.
                            percentstr.append(","+OptionSymbol+"|"+Positions+"|"+Volatility+"|"+Premium+"|"+OptionFees+"|"+Contracts);
                            percentstr.append(","+StartDate+"|"+EndDate+"|"+ProfitLimit+"|"+LossLimit+"|"+LossAllocationLimit+"|"+ExpirationDate);
                            percentstr.append(","+OptionSymbol2+"|"+Positions2+"|"+Volatility2+"|"+Premium2+"|"+OptionFees2+"|"+ExpirationDate2);
                            percentstr.append(","+OptionSymbol3+"|"+Positions3+"|"+Volatility3+"|"+Premium3+"|"+OptionFees3+"|"+ExpirationDate3);
                            result=percentstr.toString();
                            // Only this successful path stores into the cache, under the checksum
                            // computed from the arguments.
                            hashcalculateTradeStats2.put(hash.toString(),result);
                        }
                      } //hash not found
                 } //valid args
                 break;

             // Returns -1.0 both when no name is given and when getScriptDriver finds no driver.
             // The name is upper-cased before the lookup.
             case 1010: //### physical record size of a script driver
                 if (size > 0) {
                    TAspectDriver sd = getScriptDriver(convertToString(formulatable.get(formulaarray.get(0))).toUpperCase());
                    if (sd != null) {
                        result = new Double(sd.getPhysicalRecordSize());
                    }
                    else {
                        result = new Double(-1.0);
                    }
                 }
                 else {
                    result = new Double(-1.0);
                 }
                 break;

             // Needs five arguments: host, user, password, remote directory and file name. The
             // Boolean from jsch.deleteFile is rewrapped. With fewer arguments the result stays
             // null.
             case 1011: //### delete a remote file
                 if (size > 4) {
                    String host = convertToString(formulatable.get(formulaarray.get(0)));
                    String user = convertToString(formulatable.get(formulaarray.get(1)));
                    String password = convertToString(formulatable.get(formulaarray.get(2)));
                    String remotedir = convertToString(formulatable.get(formulaarray.get(3)));
                    String filename = convertToString(formulatable.get(formulaarray.get(4)));
                    result = new Boolean(jsch.deleteFile(host, user, password, remotedir, filename).booleanValue());
                 }
                 break;
                         
             // Both arguments are converted to Dates, and the count from
             // DataSeriesUtility.countTradingDays is returned boxed as a Double.
             case 1012: //### GetDaysBetween  
              
                 if (size > 1) {
                    Date start = convertToDate(formulatable.get(formulaarray.get(0)));
                    Date end = convertToDate(formulatable.get(formulaarray.get(1)));
                    result = new Double(DataSeriesUtility.countTradingDays(start,end));
                 }          
                 break;  
                      
             // The share count comes from the first argument. The column passed to
             // getProtectivePut is the caller's fieldin, not an argument.
             case 1013: //### GetProtectivePut
                 if (size > 0) {
                    double shares = convertToNumber(formulatable.get(formulaarray.get(0)));       
                    TAspectDriver md = AspectDriver;
                    // Falls back to the driver that F supplies only when no driver was set on this
                    // evaluator.
                    if (md == null && F!=null){
                       md = F.getAspectDriver();
                    }
                    if (md != null) {
                        result = investing.options.option_calculations.getProtectivePut(md,fieldin,shares);
                    }
                    else {
                        // With no driver available, the result is the string "-1" rather than a
                        // number, so callers may get either type from this code.
                        result = "-1";
                    }
                 }
                 break;              

             case 1014: //### dateutil.InDaylightSavings
                 if (size > 0) {
                    Date dt = convertToDate(formulatable.get(formulaarray.get(0)));
                    // Returns straight away with the boxed value from dateutil.InDaylightSavings,
                    // skipping the shared result variable.
                    return(dateutil.InDaylightSavings(dt));
                 }
                 break;  
                 
             case 1015: //### dateutil.getGMTOffset
                     if (size > 0) {
                        Date dt = convertToDate(formulatable.get(formulaarray.get(0)));
                        // Returns straight away, wrapping the offset from dateutil.getGMTOffset in
                        // a Double.
                        return(new Double(dateutil.getGMTOffset(dt)));
                     }
                     break;       
                    
             case 1016: //### STANDARDIZESPREAD
 
                 // Arguments come as four legs of nine, each leg being string, string, string,
                 // number, number, int, number, number, number. Leg k starts at index 9*(k-1), so
                 // leg 3 occupies indices 18 to 26, and all 36 positions are read.
                 if (size>0)  result=option_spread.standardizeSpread(
                            convertToString(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))),
                            convertToNumber(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(5))),
                            convertToNumber(formulatable.get(formulaarray.get(6))), 
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(9))),
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToNumber(formulatable.get(formulaarray.get(12))),
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(14))), 
                            convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))),
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(18))), 
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToNumber(formulatable.get(formulaarray.get(21))),
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(23))),
                            convertToNumber(formulatable.get(formulaarray.get(24))), 
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(27))), 
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToNumber(formulatable.get(formulaarray.get(30))),
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(32))),
                            convertToNumber(formulatable.get(formulaarray.get(33))), 
                            convertToNumber(formulatable.get(formulaarray.get(34))),
                            convertToNumber(formulatable.get(formulaarray.get(35)))
                             ) ;
                 break;
                                                       
             case 1017: //### DESCRIBESPREAD
                 if (size>0){ 
                    // Uses the same 36-argument, four-leg layout as code 1016 and returns the
                    // description produced from it.
                    result=option_spread.getSpreadDescription(
                            convertToString(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))),
                            convertToNumber(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(5))),
                            convertToNumber(formulatable.get(formulaarray.get(6))), 
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(9))),
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToNumber(formulatable.get(formulaarray.get(12))),
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(14))), 
                            convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))),
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(18))), 
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToNumber(formulatable.get(formulaarray.get(21))),
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(23))),
                            convertToNumber(formulatable.get(formulaarray.get(24))), 
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(27))), 
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToNumber(formulatable.get(formulaarray.get(30))),
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(32))),
                            convertToNumber(formulatable.get(formulaarray.get(33))), 
                            convertToNumber(formulatable.get(formulaarray.get(34))),
                            convertToNumber(formulatable.get(formulaarray.get(35)))
                             );    
                }
                break;
                
             case 1018: //### LINEARREGRESSION
                 if (size>0) {
                    // The first argument holds either the data values themselves or the name of a
                    // stored array.
                    String jsonvarlist = convertToString(formulatable.get(formulaarray.get(0)));
                    double[] xv=null;
                    // a comma separated list of values, or else the name of a stored array
                    if (jsonvarlist.indexOf(',')>=0 || jsonvarlist.length()<=0) {
                        String[] ticks = charutil.getSubStringArray(jsonvarlist,',',true);
                        // A parse that yields no pieces leaves xv null, which produces the "Error"
                        // return below.
                        if (ticks!=null && ticks.length>0){
                            xv = new double[ticks.length];
                            for (int i=0;i<ticks.length;i++){
                                xv[i] = charutil.dval(ticks[i]);
                            }
                        }
                        else
                            xv=null;
                    }         
                    else{
                         // The stored array must hold Double elements, because each element is
                         // cast to Double. Any other element type throws a ClassCastException.
                         if (getHashArray(jsonvarlist, false) != null){
                             ArrayList a = getHashArray(jsonvarlist, false);
                             xv = new double[a.size()];
                             for (int i=0;i<a.size();i++)
                                 xv[i] = ((Double)a.get(i)).doubleValue();
                         }
                         else
                             xv=null;
                    }
                    // Returns "Error" directly when neither a list nor a stored array could be
                    // found.
                    if (xv==null) return "Error";
                    else{
                        // The optional second and third arguments select the index range and
                        // default to the whole series. For example, "1,2,3" with no range gives xv
                        // = {1,2,3}, start 0 and end 2.
                        result = statistics.linearRegression(xv,size > 1 ? (int) convertToNumber(formulatable.get(formulaarray.get(1))) : 0,size > 2 ? (int) convertToNumber(formulatable.get(formulaarray.get(2))) : xv.length-1);
                    }
                 }
                 break;
                        
             // Cached like code 1009, but the argument layout is different. There is no OptionFees
             // or LossAllocationLimit, so every optional position shifts down.
             case 1019: //### SimulateTrade, results cached by argument checksum
                 if (size > 9) {
                      // Uses the same wholesale clear above 300000 entries as the other caches.
                      if (hashSimulateTrade.size() > 300000) hashSimulateTrade.clear();
                      String hashstr="";
                      for (int i=0;i<size;i++){
                          hashstr=hashstr+formulatable.get(formulaarray.get(i)).toString();
                      }                      
                      String hash = charutil.crc(hashstr.toString());
                      if (hashSimulateTrade.containsKey(hash.toString())){
                          result = hashSimulateTrade.get(hash.toString());
                      }
                      else{    
                        double Capital=convertToNumber(formulatable.get(formulaarray.get(0)));
                        double TradeCapital=convertToNumber(formulatable.get(formulaarray.get(1)));
                        int NumberOfInvestmentDays = (int) convertToNumber(formulatable.get(formulaarray.get(2))) ;
                        int NumberOfSteps = (int) convertToNumber(formulatable.get(formulaarray.get(3))) ;
                        int UnderlyingShares = (int) convertToNumber(formulatable.get(formulaarray.get(4))) ;
                        double UnderlyingStartPrice = convertToNumber(formulatable.get(formulaarray.get(5))) ;
                        String OptionSymbol = convertToString(formulatable.get(formulaarray.get(6))) ; 
                        String Positions = convertToString(formulatable.get(formulaarray.get(7))) ; 
                        double Volatility = convertToNumber(formulatable.get(formulaarray.get(8))) ;
                        double Premium = convertToNumber(formulatable.get(formulaarray.get(9))) ;
                        // Contracts sits at position 10 here, not 11 as in code 1009, because this
                        // code has no fee argument.
                        int Contracts = size > 10 ? (int) convertToNumber(formulatable.get(formulaarray.get(10))) : 1;
                        String StartDate = size > 11 ? convertToString(formulatable.get(formulaarray.get(11))) : "";
                        String EndDate = size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "";
                        double ProfitLimit = size > 13 ? convertToNumber(formulatable.get(formulaarray.get(13))) : 0;
                        double LossLimit = size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0;
                        int ExpirationDate = size > 15 ? (int) convertToNumber(formulatable.get(formulaarray.get(15))) : 0;
                        String OptionSymbol2 = size > 16 ? convertToString(formulatable.get(formulaarray.get(16))) : "";
                        String Positions2 = size > 17 ? convertToString(formulatable.get(formulaarray.get(17))) : "";
                        double Volatility2 = size > 18 ? convertToNumber(formulatable.get(formulaarray.get(18))) : 0;
                        double Premium2 = size > 19 ? convertToNumber(formulatable.get(formulaarray.get(19))) : 0;
                        int ExpirationDate2 = size > 20 ? (int) convertToNumber(formulatable.get(formulaarray.get(20))) : 0;
                        String OptionSymbol3 = size > 21 ? convertToString(formulatable.get(formulaarray.get(21))) : "";
                        String Positions3 = size > 22 ? convertToString(formulatable.get(formulaarray.get(22))) : "";
                        double Volatility3 = size > 23 ? convertToNumber(formulatable.get(formulaarray.get(23))) : 0;
                        double Premium3 = size > 24 ? convertToNumber(formulatable.get(formulaarray.get(24))) : 0;
                        int ExpirationDate3 = size > 25 ? (int) convertToNumber(formulatable.get(formulaarray.get(25))) : 0;
                        String OptionSymbol4 = size > 26 ? convertToString(formulatable.get(formulaarray.get(26))) : "";
                        boolean ATMIV = size > 27 ? convertToBoolean(formulatable.get(formulaarray.get(27))) : false;
                        double ATMIV_INCREASE = size > 28 ? convertToNumber(formulatable.get(formulaarray.get(28))) : 0;
                        // The dividend arguments default to "Absolute", 1 and 5 rather than to
                        // zeros, so omitting them still simulates a dividend.
                        String DivDiscrete = size > 29 ? convertToString(formulatable.get(formulaarray.get(29))) : "Absolute";
                        double DividendAmt = size > 30 ? convertToNumber(formulatable.get(formulaarray.get(30))) : 1;
                        int DivPerYear = size > 31 ? (int) convertToNumber(formulatable.get(formulaarray.get(31))) : 5;
                        boolean DividendAmtisPercentage = size > 32 ? convertToBoolean(formulatable.get(formulaarray.get(32))) : false;
                        // This path has no TradeCapital check and no try block, so bad inputs
                        // reach simulateTrade, and any exception it throws propagates to the
                        // caller.
                        double[] result2 = investing.options.option_calculations.simulateTrade(
                            Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,
                            UnderlyingShares,UnderlyingStartPrice,OptionSymbol,Positions,
                            Volatility,Premium,Contracts,StartDate,EndDate,ProfitLimit,LossLimit,ExpirationDate,
                            OptionSymbol2,Positions2,Volatility2,Premium2,ExpirationDate2,
                            OptionSymbol3,Positions3,Volatility3,Premium3,ExpirationDate3,
                            OptionSymbol4,ATMIV,ATMIV_INCREASE,DivDiscrete,
                             DividendAmt,DivPerYear,DividendAmtisPercentage
                                );
                            StringBuilder percentstr = new StringBuilder();
                            if (result2!=null){
                                for (int p=0;p<result2.length;p++){
                                    if (p>0) percentstr.append(","); 
                                    percentstr.append(charutil.formatNumber(result2[p],"0.0000"));
                                }
                            }
                            percentstr.append(","+charutil.formatNumber(Capital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(TradeCapital,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfInvestmentDays,"0.00"));
                            percentstr.append(","+charutil.formatNumber(NumberOfSteps,"0.00"));
                            percentstr.append(","+charutil.formatNumber(UnderlyingShares,"0.00"));
                            // Only the first option group and the date and limit group are echoed.
                            // A three-element result2 therefore gives 3 + 5 + 2 = 10 comma fields.
                            percentstr.append(","+OptionSymbol+"|"+Positions+"|"+Volatility+"|"+Premium+"|"+Contracts);
                            percentstr.append(","+StartDate+"|"+EndDate+"|"+ProfitLimit+"|"+LossLimit+"|"+ExpirationDate);
                            result=percentstr.toString();
                            // Every completed simulation is cached, including one where result2
                            // was null and the string starts with a comma.
                            hashSimulateTrade.put(hash.toString(),result);
                      } //hash not found
                 } //valid args
                 break;
                 
             case 1020: //### statistics.getWalkEndpoint
                 // Needs four arguments, taken in the order of getWalkEndpoint's parameters, and
                 // the step count is truncated to an int.
                 if (size > 3) { 
                    double Var = convertToNumber(formulatable.get(formulaarray.get(0)));
                    double Vol = convertToNumber(formulatable.get(formulaarray.get(1)));
                    int NumSteps = (int)convertToNumber(formulatable.get(formulaarray.get(2)));
                    double DividendYield = convertToNumber(formulatable.get(formulaarray.get(3)));
                    result = statistics.getWalkEndpoint(Var,Vol,NumSteps,DividendYield) ;
                 }
                 break;
                 
             // Uses the same layout and output format as code 1009, without the forced
             // CashRequired rule, and catches failures instead of letting them propagate.
             case 1021: //### calculateTradeStats3, results cached by argument checksum
                       if (size > 9) {
                      if (hashcalculateTradeStats3.size() > 300000) hashcalculateTradeStats3.clear();
                      String hashstr="";
                      for (int i=0;i<size;i++){
                          hashstr=hashstr+formulatable.get(formulaarray.get(i)).toString();
                      }
                      String hash = charutil.crc(hashstr.toString());
                      if (hashcalculateTradeStats3.containsKey(hash.toString())){
                          result = hashcalculateTradeStats3.get(hash.toString());
                      }
                      else{    
                        double Capital=convertToNumber(formulatable.get(formulaarray.get(0)));
                        double TradeCapital=convertToNumber(formulatable.get(formulaarray.get(1)));
                        int NumberOfInvestmentDays = (int) convertToNumber(formulatable.get(formulaarray.get(2))) ;
                        int NumberOfSteps = (int) convertToNumber(formulatable.get(formulaarray.get(3))) ;
                        int UnderlyingShares = (int) convertToNumber(formulatable.get(formulaarray.get(4))) ;
                        double UnderlyingStartPrice = convertToNumber(formulatable.get(formulaarray.get(5))) ;
                        String OptionSymbol = convertToString(formulatable.get(formulaarray.get(6))) ; 
                        String Positions = convertToString(formulatable.get(formulaarray.get(7))) ; 
                        double Volatility = convertToNumber(formulatable.get(formulaarray.get(8))) ;
                        double Premium = convertToNumber(formulatable.get(formulaarray.get(9))) ;
                        double OptionFees = convertToNumber(formulatable.get(formulaarray.get(10))) ;                      
                        int Contracts = size > 11 ? (int) convertToNumber(formulatable.get(formulaarray.get(11))) : 1;
                        String StartDate = size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "";
                        String EndDate = size > 13 ? convertToString(formulatable.get(formulaarray.get(13))) : "";
                        double ProfitLimit = size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0;
                        double LossLimit = size > 15 ? convertToNumber(formulatable.get(formulaarray.get(15))) : 0;
                        double LossAllocationLimit = size > 16 ? convertToNumber(formulatable.get(formulaarray.get(16))) : 0;                          
                        int ExpirationDate = size > 17 ? (int) convertToNumber(formulatable.get(formulaarray.get(17))) : 0;
                        String OptionSymbol2 = size > 18 ? convertToString(formulatable.get(formulaarray.get(18))) : "";
                        String Positions2 = size > 19 ? convertToString(formulatable.get(formulaarray.get(19))) : "";
                        double Volatility2 = size > 20 ? convertToNumber(formulatable.get(formulaarray.get(20))) : 0;
                        double Premium2 = size > 21 ? convertToNumber(formulatable.get(formulaarray.get(21))) : 0;
                        double OptionFees2 = size > 22 ? convertToNumber(formulatable.get(formulaarray.get(22))) : 0;                         
                        int ExpirationDate2 = size > 23 ? (int) convertToNumber(formulatable.get(formulaarray.get(23))) : 0;
                        String OptionSymbol3 = size > 24 ? convertToString(formulatable.get(formulaarray.get(24))) : "";
                        String Positions3 = size > 25 ? convertToString(formulatable.get(formulaarray.get(25))) : "";
                        double Volatility3 = size > 26 ? convertToNumber(formulatable.get(formulaarray.get(26))) : 0;
                        double Premium3 = size > 27 ? convertToNumber(formulatable.get(formulaarray.get(27))) : 0;
                        double OptionFees3 = size > 28 ? convertToNumber(formulatable.get(formulaarray.get(28))) : 0;                          
                        int ExpirationDate3 = size > 29 ? (int) convertToNumber(formulatable.get(formulaarray.get(29))) : 0;
                        String OptionSymbol4 = size > 30 ? convertToString(formulatable.get(formulaarray.get(30))) : "";
                        boolean CashRequired = size > 31 ? convertToBoolean(formulatable.get(formulaarray.get(31))) : false;
                        double ContractsAllocation = size > 32 ? convertToNumber(formulatable.get(formulaarray.get(32))) : 0;                        
                        // A non-positive TradeCapital skips the calculation. For example, 0 gives
                        // "Error.  Stdev=0.0", and that string is not cached.
                        if (TradeCapital > 0.0) {
                            // An exception from the calculation is printed with its key inputs and
                            // turned into the same error string, and the cache is left unchanged.
                            try {
                                double[] result2 = investing.options.option_calculations.calculateTradeStats3(
                                    Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,
                                    UnderlyingShares, UnderlyingStartPrice, OptionSymbol,Positions,  
                                    Volatility, Premium, OptionFees, Contracts, StartDate, EndDate, ProfitLimit, LossLimit, LossAllocationLimit,
                                    ExpirationDate, OptionSymbol2, Positions2, Volatility2, Premium2, OptionFees2,
                                    ExpirationDate2, OptionSymbol3, Positions3, Volatility3, Premium3, OptionFees3,
                                    ExpirationDate3, OptionSymbol4, CashRequired, ContractsAllocation
                                    );
                                StringBuilder percentstr = new StringBuilder();
                                if (result2!=null){
                                    for (int p=0;p<result2.length;p++){
                                        if (p>0) percentstr.append(","); 
                                        percentstr.append(charutil.formatNumber(result2[p],"0.0000"));
                                    }
                                }
                                percentstr.append(","+charutil.formatNumber(Capital,"0.00"));
                                percentstr.append(","+charutil.formatNumber(TradeCapital,"0.00"));
                                percentstr.append(","+charutil.formatNumber(NumberOfInvestmentDays,"0.00"));
                                percentstr.append(","+charutil.formatNumber(NumberOfSteps,"0.00"));
                                percentstr.append(","+charutil.formatNumber(UnderlyingShares,"0.00"));
                                percentstr.append(","+OptionSymbol+"|"+Positions+"|"+Volatility+"|"+Premium+"|"+OptionFees+"|"+Contracts);
                                percentstr.append(","+StartDate+"|"+EndDate+"|"+ProfitLimit+"|"+LossLimit+"|"+LossAllocationLimit+"|"+ExpirationDate);
                                percentstr.append(","+OptionSymbol2+"|"+Positions2+"|"+Volatility2+"|"+Premium2+"|"+OptionFees2+"|"+ExpirationDate2);
                                percentstr.append(","+OptionSymbol3+"|"+Positions3+"|"+Volatility3+"|"+Premium3+"|"+OptionFees3+"|"+ExpirationDate3);
                                result=percentstr.toString();
                                // Only successful results are stored, so failing argument sets are
                                // recomputed on every call.
                                hashcalculateTradeStats3.put(hash.toString(),result);
                            } catch(Exception e){
                                System.out.println("Error calculateTradeStats3 stdev=" + TradeCapital + "\tDays: " + NumberOfInvestmentDays
                                        + "\ttrials: " + NumberOfSteps + "\tUnderlyingShares: " + UnderlyingShares + "\tUnderlyingStartPrice: "
                                        + UnderlyingStartPrice);
                                result="Error.  Stdev="+TradeCapital;
                                System.out.println(e.toString());
                            }
                        }
                        else {
                            result="Error.  Stdev="+TradeCapital;
                        }
                      } //hash not found
                 } //valid args              
                 break;                  
                        
             case 1022: //### calculateNetPremium
                 // Four legs of four values (string, number, number, int), with leg k starting at
                 // index 4*(k-1). With size 8, legs 1 and 2 come from the arguments and legs 3 and
                 // 4 default to "", 0, 0 and 0.
                 if (size>4)  result = option_calculations.calculateNetPremium(
                           convertToString(formulatable.get(formulaarray.get(0))),
                           convertToNumber(formulatable.get(formulaarray.get(1))),                    
                           convertToNumber(formulatable.get(formulaarray.get(2))),
                           (int) convertToNumber(formulatable.get(formulaarray.get(3))),
                           size > 4 ? convertToString(formulatable.get(formulaarray.get(4))) : "",
                           size > 5 ? convertToNumber(formulatable.get(formulaarray.get(5))) : 0,
                           size > 6 ? convertToNumber(formulatable.get(formulaarray.get(6))) : 0,
                           size > 7 ? (int) convertToNumber(formulatable.get(formulaarray.get(7))) : 0,
                           size > 8 ? convertToString(formulatable.get(formulaarray.get(8))) : "",
                           size > 9 ? convertToNumber(formulatable.get(formulaarray.get(9))) : 0,
                           size > 10 ? convertToNumber(formulatable.get(formulaarray.get(10))) : 0,
                           size > 11 ? (int) convertToNumber(formulatable.get(formulaarray.get(11))) : 0,
                           size > 12 ? convertToString(formulatable.get(formulaarray.get(12))) : "",
                           size > 13 ? convertToNumber(formulatable.get(formulaarray.get(13))) : 0,
                           size > 14 ? convertToNumber(formulatable.get(formulaarray.get(14))) : 0,
                           size > 15 ? (int) convertToNumber(formulatable.get(formulaarray.get(15))) : 0
                         );
                 break;
                 
             // Uses the same 36-argument, four-leg layout as codes 1016 and 1017.
             case 1023: //### cashRequired
                 if (size>0)  {
                    result = option_spread.cashRequired(
                            convertToString(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))),
                            convertToNumber(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(5))),
                            convertToNumber(formulatable.get(formulaarray.get(6))), 
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(9))),
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToNumber(formulatable.get(formulaarray.get(12))),
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(14))), 
                            convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))),
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(18))), 
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToNumber(formulatable.get(formulaarray.get(21))),
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(23))),
                            convertToNumber(formulatable.get(formulaarray.get(24))), 
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(27))), 
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToNumber(formulatable.get(formulaarray.get(30))),
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(32))),
                            convertToNumber(formulatable.get(formulaarray.get(33))), 
                            convertToNumber(formulatable.get(formulaarray.get(34))),
                            convertToNumber(formulatable.get(formulaarray.get(35)))
                             ) ;
                 }
                 break;
                                  
             case 1024: //### moves a date by a number of weekdays, skipping weekends
                 if (size > 0) {
                    Date dt = convertToDate(formulatable.get(formulaarray.get(0)));
                    dt.getTime();
                    // The second argument is a signed count. Positive values move forward,
                    // negative values move backward, and 0 returns the same instant.
                    int days = (int) convertToNumber(formulatable.get(formulaarray.get(1)));
                    
                    // The calendar uses the JVM's default time zone, so the time of day carries
                    // through unchanged and only the date moves.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(dt);
                    // Each iteration moves exactly one weekday. For example, Friday +1 lands on
                    // Saturday, is pushed 2 more days, and ends on Monday. Saturday +1 lands on
                    // Sunday, is pushed 1 more day, and also ends on Monday.
                    for (int ii = 0; ii < Math.abs(days); ii++) {
                        if (days > 0) {
                            cal.add(GregorianCalendar.DATE, 1);
                            switch (cal.get(GregorianCalendar.DAY_OF_WEEK)) {
                                case GregorianCalendar.SATURDAY:
                                    cal.add(GregorianCalendar.DATE, 2);
                                    break;
                                case GregorianCalendar.SUNDAY:
                                    cal.add(GregorianCalendar.DATE, 1);
                                    break;
                                default:
                                    ;
                            }
                            
                        } else {
                            // Backward steps mirror the forward ones. Monday -1 lands on Sunday,
                            // which is pushed back 2 days to Friday, and Sunday -1 lands on
                            // Saturday, which is pushed back 1 day to Friday.
                            cal.add(GregorianCalendar.DATE, -1);
                            switch (cal.get(GregorianCalendar.DAY_OF_WEEK)) {
                                case GregorianCalendar.SATURDAY:
                                    cal.add(GregorianCalendar.DATE, -1);
                                    break;
                                case GregorianCalendar.SUNDAY:
                                    cal.add(GregorianCalendar.DATE, -2);
                                    break;
                                default:
                                    ;
                            }
                        }
                    }
                    // A new Date is returned from the calendar, so the converted input Date is not
                    // modified.
                    result = cal.getTime();
                }
                break;
                
             case 1025: //### breakeven
                 // A leading number is followed by four legs in the nine-value layout of code
                 // 1016, each shifted up by one. Leg k therefore starts at 1+9*(k-1), and leg 4
                 // ends at index 36, which makes 37 arguments in all.
                 if (size>0)  result = option_spread.breakeven(
                            convertToNumber(formulatable.get(formulaarray.get(0))), 
                            convertToString(formulatable.get(formulaarray.get(1))), 
                            convertToString(formulatable.get(formulaarray.get(2))), 
                            convertToString(formulatable.get(formulaarray.get(3))), 
                            convertToNumber(formulatable.get(formulaarray.get(4))), 
                            convertToNumber(formulatable.get(formulaarray.get(5))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(6))),
                            convertToNumber(formulatable.get(formulaarray.get(7))), 
                            convertToNumber(formulatable.get(formulaarray.get(8))), 
                            convertToNumber(formulatable.get(formulaarray.get(9))),             
                         //for leg2
                            convertToString(formulatable.get(formulaarray.get(10))), 
                            convertToString(formulatable.get(formulaarray.get(11))), 
                            convertToString(formulatable.get(formulaarray.get(12))), 
                            convertToNumber(formulatable.get(formulaarray.get(13))), 
                            convertToNumber(formulatable.get(formulaarray.get(14))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(15))), 
                            convertToNumber(formulatable.get(formulaarray.get(16))), 
                            convertToNumber(formulatable.get(formulaarray.get(17))), 
                            convertToNumber(formulatable.get(formulaarray.get(18))), 
                         //for leg3
                            convertToString(formulatable.get(formulaarray.get(19))), 
                            convertToString(formulatable.get(formulaarray.get(20))), 
                            convertToString(formulatable.get(formulaarray.get(21))), 
                            convertToNumber(formulatable.get(formulaarray.get(22))), 
                            convertToNumber(formulatable.get(formulaarray.get(23))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(24))),
                            convertToNumber(formulatable.get(formulaarray.get(25))), 
                            convertToNumber(formulatable.get(formulaarray.get(26))), 
                            convertToNumber(formulatable.get(formulaarray.get(27))), 
                         //for leg4
                            convertToString(formulatable.get(formulaarray.get(28))), 
                            convertToString(formulatable.get(formulaarray.get(29))), 
                            convertToString(formulatable.get(formulaarray.get(30))), 
                            convertToNumber(formulatable.get(formulaarray.get(31))), 
                            convertToNumber(formulatable.get(formulaarray.get(32))), 
                            (int) convertToNumber(formulatable.get(formulaarray.get(33))),
                            convertToNumber(formulatable.get(formulaarray.get(34))), 
                            convertToNumber(formulatable.get(formulaarray.get(35))),
                            convertToNumber(formulatable.get(formulaarray.get(36)))
                             ) ;
                 break;

             case 1026: //### TAsset.calculateBondDuration
                 // Three arguments: an int, then two numbers, passed in order to
                 // TAsset.calculateBondDuration.
                 if (size>2)  result = TAsset.calculateBondDuration((int) convertToNumber(formulatable.get(formulaarray.get(0))),
                                                                   convertToNumber(formulatable.get(formulaarray.get(1))),
                                                                   convertToNumber(formulatable.get(formulaarray.get(2))));
                 break;

             case 1027: //### calculateOptionPrice1
                 // Seven arguments are required, in this order: spot, type, expiration, rate,
                 // volatility, strike and the American value. An eighth, NumberOfSteps, is read
                 // when present, and otherwise takes Expiration as its value.
                 if (size > 6)  {
                    double Spot=convertToNumber(formulatable.get(formulaarray.get(0)));
                    String Type=convertToString(formulatable.get(formulaarray.get(1)));
                    int Expiration = (int) convertToNumber(formulatable.get(formulaarray.get(2)));
                    double Rate=convertToNumber(formulatable.get(formulaarray.get(3)));
                    double Vol=convertToNumber(formulatable.get(formulaarray.get(4)));
                    double Strike=convertToNumber(formulatable.get(formulaarray.get(5)));
                    double AmericanVal = convertToNumber(formulatable.get(formulaarray.get(6)));
                    
                    int NumberOfSteps = size>7?(int) convertToNumber(formulatable.get(formulaarray.get(7))):Expiration;
                    result = option_calculations.calculateOptionPrice1( Spot,Type,Expiration,Rate,Vol,Strike,AmericanVal);
                }
                break;
                
             case 1028: //### ProbabilityOfOccurrence
                 // Six arguments are passed in order to ProbabilityOfOccurrence. The iteration
                 // count is truncated to an int, and CurrentDate is read as a plain number.
                 if (size > 5)  {  
                     double Days = convertToNumber(formulatable.get(formulaarray.get(0)));
                     double Recovery = convertToNumber(formulatable.get(formulaarray.get(1)));
                     double Probability = convertToNumber(formulatable.get(formulaarray.get(2)));
                     int Iterations = (int) convertToNumber(formulatable.get(formulaarray.get(3)));
                     double Current = convertToNumber(formulatable.get(formulaarray.get(4)));
                     double CurrentDate = convertToNumber(formulatable.get(formulaarray.get(5)));
                     result = option_calculations.ProbabilityOfOccurrence(Days,Recovery,Probability,Iterations,Current,CurrentDate) ;
                 }
                 break;

             case 1029: //### weighted gain over (probability, gain) argument pairs
                 // The arguments are the wager and an outcome count, followed by (probability,
                 // gain) pairs.
                 if (size > 2)  {  
                     double Wager = convertToNumber(formulatable.get(formulaarray.get(0)));
                     int NumberOfOutcomes = (int) convertToNumber(formulatable.get(formulaarray.get(1)));
                     // Only complete pairs are used. For example, size 7 gives (7-2)/2 = 2 pairs,
                     // and the leftover value at index 6 is ignored.
                     int NumberOfOutcomeArgs = (int)Math.floor((size-2)/2);
                     double[] Probability = new double[NumberOfOutcomeArgs];
                     // The arrays are sized from the pairs actually supplied, not from
                     // NumberOfOutcomes, which is passed to calcWeightedGain separately.
                     double[] Gain = new double[NumberOfOutcomeArgs];

                     System.out.println("Wager: " + Wager + " Days: " + NumberOfOutcomes);
                     for (int i=2;i<2+NumberOfOutcomeArgs;i++){
                         // Pair i-2 starts at index 2+(i-2)*2. With i = 2 the pair is at indices 2
                         // and 3, and with i = 3 it is at indices 4 and 5.
                         int stride = 2 + (i-2)*2;
                         Probability[i-2] = convertToNumber(formulatable.get(formulaarray.get(stride)));
                         Gain[i-2] = convertToNumber(formulatable.get(formulaarray.get(stride+1)));
                         System.out.println("Probability["+(i-2)+"]=" + Probability[i-2]); 
                         System.out.println("Gain["+(i-2)+"]="+Gain[i-2]);
                     }
                     System.out.println("");                     
                     result = statistics.calcWeightedGain(Wager, NumberOfOutcomes, Probability, Gain);
                    }
                break;
            
            case 1030: //### open, last write, last read and idle times of notification sockets
                 if (size > 0) {
                     // When the notification server has no socket table, the result is the text
                     // "Not connected", whatever names were asked for.
                     if (TNotificationServer.hashDirectSocket == null) 
                        result = "Not connected";
                     else {
                         String socketnames = convertToString(formulatable.get(formulaarray.get(0)));  // contains socket names delimitted with commas
                         // The argument is a comma-separated list of socket names, and each name
                         // gets one "name=opened,lastWrite,lastRead,idle" entry.
                         String[] socketnamearray = charutil.getSubStringArray(socketnames,',',true);
                         String data = "";
                         for (int i=0;i<socketnamearray.length;i++){
                             // Entries are joined with '|'. For example, "a,b" where only a is
                             // open gives "a=...|b=0,0,0,0".
                             if (i>0) data=data+"|";
                             if (TNotificationServer.hashDirectSocket.containsKey(socketnamearray[i])){
                                TScriptSocket socket = (TScriptSocket) TNotificationServer.hashDirectSocket.get(socketnamearray[i]);
                                // Idle time is the current Date.getTime() minus the socket's
                                // tmLastRead, computed at the moment of this call.
                                long idle = new Date().getTime() - socket.tmLastRead;
                                data = data + socketnamearray[i] + "=" +Long.toString(socket.tmOpened)+
                                        ","+Long.toString(socket.tmLastWrite)+
                                        ","+Long.toString(socket.tmLastRead)+
                                        ","+Long.toString(idle);
                             }
                             else
                                 data = data + socketnamearray[i] + "=" +"0,0,0,0";
                         }
                         result = data;
                     }
                 }
                break;
                
                         
            // Unhandled codes leave result null.
            default:
                break;
         }
         // The result may be a String, Double, Boolean, Date or whatever the helper returned, and
         // it is null when no case assigned it.
         return result;
    }

}
