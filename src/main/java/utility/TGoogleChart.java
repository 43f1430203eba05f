/*
 * Turns the rows of an aspect driver into one delimited text block of chart data. The constructor
 * resolves the label and value field ids to driver records, reads the chart settings from
 * name=value pairs, and notes whether the driver holds any subtotal rows. getData then calls
 * createLineChart, which writes a header of field descriptions followed by one entry per charted
 * record. Both steps read the same driver, so its records should not change between construction
 * and getData.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

public class TGoogleChart
{
  private static TMainWin MainWin = Aspect.MainWin;
  private static boolean Debug = TMainWin.Application.getTokenValueAsBool("DebugTChart");
  TDriverStructRecord arDSRecDataLabel[] = null;
  TDriverStructRecord arDSRecDataValue[] = null;
  /**
   * Filter expression checked per record in createLineChart, but only when this array has a
   * non-empty first entry; the constructor leaves it null.
   */
  String[] arFilter = null;
  TAspectDriver AspectDriver = null;
  /**
   * These starting values are overwritten by the constructor; only Width, Height and the title
   * font settings get fallbacks when empty or zero.
   */
  String AChartTitle = "Chart Title";
  String AFilename = "";
  String AChartType = "bar";
  String ACategoryAxisLabel = "Domain Axis Label";
  String AValueAxisLabel = "Value Axis Label";
  int AWidth = 640;
  int AHeight = 480;
  String TitleFontName  = "";
  int    TitleFontSize  = 0;
  String TitleFontStyle = "";
  boolean bContainsSubtotals = false;

  /**************************************************************************
   * Collects aspect driver data so it can be supplied to a chart.
   *
   * Parms:
   *  1. driver
   *  2. list of label field ids, separated by |
   *     (only the first label field is used for the chart data)
   *  3. list of value field ids, separated by |
   *  4. list of field ids, separated by | (not used)
   *  5. chart data
   *     name=value pairs separated by & - names and case as shown below
   *      a. ChartTitle - descriptive text
   *      b. Filename
   *      c. ChartType - bar|column|line|line2|pie|scatter
   *      d. DomainAxisLabel - descriptive text
   *      e. ValueAxisLabel - descriptive text
   *      f. Width, Height
   *      g. TitleFontName, TitleFontSize, TitleFontStyle
   **************************************************************************/
  public TGoogleChart(TAspectDriver driver,
                      String TempsStrFieldNumOrCalcLabels,
                      String TempsStrRealsFieldNumOrCalcValue,
                      String TempsStrFields,
                      String TempsStrChartData)
  {
    String[] arTokenLabelIds = charutil.getSubStringArray(TempsStrFieldNumOrCalcLabels,'|',true);
    String[] arTokenValueIds = charutil.getSubStringArray(TempsStrRealsFieldNumOrCalcValue,'|',true);
    // The field-id list is split but the result is discarded, so this parameter has no effect on
    // the chart.
    charutil.getSubStringArray(TempsStrFields,'|',true);
    String[] arTokenChartData = charutil.getSubStringArray(TempsStrChartData,'&',true);
    AspectDriver = driver;

    AChartTitle = charutil.getParamValue(arTokenChartData, "ChartTitle");
    AFilename   = charutil.getParamValue(arTokenChartData, "Filename");
    AChartType  = charutil.getParamValue(arTokenChartData, "ChartType");
    ACategoryAxisLabel   = charutil.getParamValue(arTokenChartData, "DomainAxisLabel");
    AValueAxisLabel      = charutil.getParamValue(arTokenChartData, "ValueAxisLabel");
    AWidth               = charutil.ival(charutil.getParamValue(arTokenChartData, "Width"));
    AHeight              = charutil.ival(charutil.getParamValue(arTokenChartData, "Height"));
    TitleFontName        = charutil.getParamValue(arTokenChartData, "TitleFontName");
    TitleFontSize        = charutil.ival(charutil.getParamValue(arTokenChartData, "TitleFontSize"));
    TitleFontStyle       = charutil.getParamValue(arTokenChartData, "TitleFontStyle");

    // Fallbacks for missing settings, e.g. Width=0 or no Width pair gives 640, and an empty
    // TitleFontName gives arial.
    if (TitleFontName.length() == 0)   TitleFontName  = "arial";
    if (TitleFontSize == 0)            TitleFontSize  = 12;
    if (TitleFontStyle.length() == 0 ) TitleFontStyle = "bold";
    if (AWidth == 0 )  AWidth  = 640;
    if (AHeight == 0 ) AHeight = 480;

    // One slot per id, kept in id order; an id the driver cannot resolve leaves a null slot and a
    // log entry rather than an exception.
    arDSRecDataLabel = new TDriverStructRecord[arTokenLabelIds.length];
    arDSRecDataValue = new TDriverStructRecord[arTokenValueIds.length];

    for (int i=0;i<arTokenLabelIds.length;i++)
    {
      arDSRecDataLabel[i] = driver.getDriverStructRecord(arTokenLabelIds[i]);
      if (arDSRecDataLabel[i] == null)   MainWin.appendToLog("TChart", "init", Thread.currentThread(), null,4, "TChart cannot locate field with ID of " + arTokenLabelIds[i] );
    }

    for (int i=0;i<arTokenValueIds.length;i++)
    {
      arDSRecDataValue[i] = driver.getDriverStructRecord(arTokenValueIds[i]);
      if (arDSRecDataValue[i] == null)   MainWin.appendToLog("TChart", "init", Thread.currentThread(), null,4, "TChart cannot locate field with ID of " + arTokenValueIds[i] );
    }

    // Stops at the first subtotal row; createLineChart uses this flag to drop detail rows, so a
    // report with subtotals charts only its subtotal rows.
    bContainsSubtotals = false;
    int recordCount = AspectDriver.getRecordCount();
    for (int xx=0;bContainsSubtotals == false && xx<recordCount;xx++)
    {
      bContainsSubtotals = AspectDriver.isSubtotal(xx);
    }

  }


  /**
   * Every ChartType, including unknown ones, ends in createLineChart, so the returned text has the
   * same layout whatever type is set.
   */
  public String getData()
  {
    String strUrl = "";

      if (AChartType.equalsIgnoreCase("bar"))
        strUrl = createLineChart();
      else if (AChartType.equalsIgnoreCase("column"))
        strUrl = createLineChart();
      else if (AChartType.equalsIgnoreCase("line"))
        strUrl = createLineChart();
      else if (AChartType.equalsIgnoreCase("line2"))
        strUrl = createLineChart();
      else if (AChartType.equalsIgnoreCase("pie"))
        strUrl = createLineChart();
      else if (AChartType.equalsIgnoreCase("scatter"))
        strUrl = createLineChart();
      else
        strUrl = createLineChart();

    return strUrl;

  }




  /**
   * Builds the header "LabelDesc^Value1Desc^Value2Desc", then appends "|label^v1^v2" for each
   * charted record. For example, label Region with values Sales and Cost gives a header of
   * Region^Sales^Cost, and East with its two amounts adds |East^…^…. It expects at least one label
   * id.
   */
  public String createLineChart()
  {
    StringBuilder          StrbData = new StringBuilder();
    String strCategoryLabel = "";

    String strData = "";
    strCategoryLabel = "";

    // A missing label record or description yields an empty result instead of a partial chart.
    if (arDSRecDataLabel[0] == null) return "";
    if (arDSRecDataLabel[0].Description == null) return "";

    // Backslashes and <br> tags in descriptions become spaces so each header name stays on one
    // line of text.
    strData = strCategoryLabel + charutil.replaceChar(arDSRecDataLabel[0].Description,'\\',' ');
    strData = charutil.replaceAllSubstrings(strData, "<br>", " ");
    for (int ff=0;ff<arDSRecDataValue.length;ff++)
    {
      // One unresolved value field discards the whole chart and returns an empty string.
      if (arDSRecDataValue[ff] == null) return "";
      if (strData.length() > 0)  strData += "^";
      String strTemp = charutil.replaceAllSubstrings(charutil.replaceChar(arDSRecDataValue[ff].Description,'\\',' '), "<br>", " ");
      strData += strTemp;
    }
    StrbData.append(strData);

    int iRecordCount = AspectDriver.getRecordCount();
    for (int xx=0;xx<iRecordCount;xx++)
    {
      // The grand-total and detail tests use the absolute disk index, while the filter and field
      // reads below use the row position xx.
      int iCurrentRecord = AspectDriver.getAbsoluteDiskIndex(xx);
      // Grand totals are never charted; detail rows are charted only when the driver has no
      // subtotal rows.
      if (AspectDriver.isGrandTotalAbsolute(iCurrentRecord) == false &&
         (AspectDriver.isDetail(iCurrentRecord) == false || bContainsSubtotals == false))
      {
        boolean boolIncludeRecord = true;
        if (arFilter != null && arFilter.length >= 1 && arFilter[0].length() > 0)
          boolIncludeRecord = boolIncludeRecord && AspectDriver.isInFilter(xx,arFilter[0]);
        if (boolIncludeRecord)
        {
          String strFinalLabel = "";
          Object oField = AspectDriver.getFieldForHtml(arDSRecDataLabel[0], xx, true);
          strFinalLabel += objectutil.convertFieldTypeToString(arDSRecDataLabel[0].FieldType, oField);
          String strFinalValue = "";
          String strAmount = "";
          double fAmount = 0;

          for (int ff=0;ff<arDSRecDataValue.length;ff++)
          {
            // Each value is converted to a number and written with pattern #.####, so every value
            // column stays numeric text after its ^ separator.
            fAmount = objectutil.convertToNumber(AspectDriver.getField(arDSRecDataValue[ff], xx));
            strAmount = charutil.formatNumber(fAmount, "#.####");
            strFinalValue = strFinalValue + "^" + strAmount;
          }

          // The leading | separates this record from the header or from the previous record.
          StrbData.append("|" + strFinalLabel + strFinalValue);
        }
      }
    }

    strData = StrbData.toString();

    return strData;

  }

}
