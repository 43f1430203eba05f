/*
 * Runs a Google Analytics reporting query and returns its rows as comma-separated text, one row
 * per line. getAnalytics builds a service client from a service-account key file. getData runs the
 * query for a date range, flattens the rows and saves a copy to a temp file. When ga:pagePath is a
 * dimension, it also rejoins page paths that were split by commas inside them. Errors are printed
 * and leave an empty result rather than being thrown.
 */
package utility.google;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.AnalyticsScopes;
import com.google.api.services.analytics.model.GaData;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

import aspect.TMainWin;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;

public class analytics_2 {
  private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
  /**
   * The key file path and the service root URL both come from system properties, each with a
   * built-in default; the credential is scoped to all Analytics scopes.
   */
  private static Analytics getAnalytics() throws GeneralSecurityException, IOException {
        NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        GoogleCredential credential;
        try (FileInputStream keyStream = new FileInputStream(System.getProperty("aspect.google.analytics.key", "C:\\aspect7\\google_analytics\\My Project-5b6272ccc7a7.json"))) {
          credential = GoogleCredential.fromStream(keyStream)
            .createScoped(AnalyticsScopes.all());
        }
        // Construct the Analytics service object.
        // The service's address: -Daspect.google.analytics.url names another server
        return new Analytics.Builder(httpTransport, JSON_FACTORY, credential)
          .setRootUrl(System.getProperty("aspect.google.analytics.url", Analytics.DEFAULT_ROOT_URL))
          .setApplicationName("Sample Reporting App").build();
        }

  /**
   * Dates are sent as yyyy-MM-dd. sDimensions and sMetrics are comma-separated lists, and an empty
   * sDimensions makes the query without dimensions.
   */
  public static String getData(String profileId,Date dtStart,Date dtEnd, String sDimensions,String sMetrics) {
    String sStart = dateutil.formatDate(dtStart,"yyyy-MM-dd");
    String sEnd = dateutil.formatDate(dtEnd,"yyyy-MM-dd");
    GaData results = null;
    try {
      Analytics analytics = getAnalytics();
      if (sDimensions.length()>0)
        results = analytics.data().ga()
          .get("ga:" + profileId, sStart, sEnd,sMetrics) 
          // Aggregated by the requested dimensions.
          .setDimensions(sDimensions)   
          .execute();
      else
         results = analytics.data().ga()
          .get("ga:" + profileId, sStart, sEnd,sMetrics).execute();
      }
      catch (Exception e) {
        System.out.println("getData: " + e.toString());
        }
    // Each row is a List whose toString gives text such as [a, b, 3]; stripping brackets and
    // quotes below leaves a, b, 3.
    StringBuilder results2 = new StringBuilder();
    if (results != null) {
      if (results.getRows() != null) {
        List<List<String>> lst = results.getRows();
        for (int i=0;i<lst.size();i++) 
          results2.append(lst.get(i) + "\n");
        }
    }
    charutil.remove_char(results2,results2,'[');
    charutil.remove_char(results2,results2,']');
    charutil.remove_char(results2,results2,'"');
    // Removes one known comma inside a dimension value before rows are split on commas.
    charutil.replaceAllSubstrings(results2,results2,"Sales, Labor Control","Sales Labor Control");
    System.out.println("writing gadata to temp flle");
    // The temp file gets the text from before the page-path repair below, and it is written even
    // when the query failed and the text is empty.
    TAsciiOutput.writeContent(TMainWin.Application.getTokenValue("temporary_files") + "gadata.$$$",results2.toString());
    // sometimes the result has an extra comma in it because a "sales, labor control"
    // user had a comma in it.  Find those rows.
    if (results2.length()>0 && sDimensions.toUpperCase().indexOf("PAGEPATH")>=0) {
      // find position of pagepath
      String[] ar = charutil.getSubStringArray(sDimensions,',',true);
      // pos stays 0 when no dimension equals ga:pagepath exactly, for instance when only a longer
      // name containing pagepath passed the check above.
      int pos=0;
      int cDimension = ar.length;
      for (int i=0;i<ar.length;i++) 
        if (ar[i].equalsIgnoreCase("ga:pagepath")) pos=i;
      int cMetric = charutil.getSubStringArray(sMetrics,',',true).length;
      int len = cDimension + cMetric;
      System.out.println("pos=" + pos + " len=" + len + " cDimension=" + cDimension + " cMetric=" + cMetric);
      String[] rows = charutil.getSubStringArray(results2,'\n',true);
      results2.setLength(0);
      for (int row=0;row<rows.length;row++) {
        String[] ar1 = charutil.getSubStringArray(rows[row],',',true);
        if (ar1 != null) {
          String[] ar2 = new String[len];
          // A row with more fields than len has commas inside its page path. Example: dimensions
          // ga:date,ga:pagePath and metric ga:pageviews give len 3 and pos 1. A row that splits
          // into d, /a, b, 5 copies d to slot 0 and 5 from the end to slot 2, and joins /a and b
          // with spaces into slot 1.
          if (ar1.length != len) {
            for (int i=0;i<pos;i++) ar2[i] = ar1[i];
            int i2 = ar1.length-1;
            for (int i=len-1;i>pos;i--) {
              ar2[i] = ar1[i2];
              i2--;
            }
            ar2[pos] = "";
            for (int i=pos;i<pos+(ar1.length-len)+1;i++) 
              ar2[pos] += ar1[i] + " ";
            // now write the array
            for (int i=0;i<len;i++) {
              if (i>0) results2.append(",");
              results2.append(ar2[i]);
            }
            results2.append("\n");
          }
          else
            results2.append(rows[row] + "\n");
        }
        else 
          System.out.println("ar1 is null for row=" + row + " a[row]=" + rows[row]);
      }
      
    }
    System.out.println("getData returns " + results2.length() + " bytes");
    return results2.toString();
  } 
  
  }
