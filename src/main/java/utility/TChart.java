/*
 * Builds a JFreeChart pie, bar, line or scatter chart from a driver's records and returns it as
 * PNG bytes packed one per char into a String. When a filename is given, it also saves the chart
 * as a JPEG or PNG file. The constructor splits an '&'-separated parameter string into title,
 * size, font, colour, gradient and label settings, turns field IDs into struct records and notes
 * whether any row is a subtotal. createChart then picks a builder by chart type. Each builder
 * fills a dataset, styles the chart and stores it in the shared chart field, then calls
 * writeChartToFile and encodeChart, which both read that field.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.File;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TChart {
  private static TMainWin MainWin = Aspect.MainWin;
  private static boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTChart");

  /**
   * Filled by the constructor in the order of the given field IDs. In bar and line charts, label
   * entry i pairs with value entry i and with filter entry i.
   */
  TDriverStructRecord[] arDSRecDataLabel = null;
  TDriverStructRecord[] arDSRecDataValue = null;

  /**
   * Indexed like the value fields in the bar, line and scatter builders, so it needs at least as
   * many entries as there are value fields.
   */
  String[] arFilter = null;
  /**
   * Null until a create method runs; writeChartToFile and encodeChart both render whatever was
   * stored here last.
   */
  JFreeChart chart = null;
  TAspectDriver AspectDriver = null;
  /**
   * The constructor replaces these initial values. Only chart type, width, height, title font and
   * label orientation fall back to a default when their parameter comes back empty or zero; title,
   * filename and axis labels are taken as given.
   */
  String AChartTitle = "Chart Title";
  String AFilename = "";
  String AChartType = "bar";
  String ACategoryAxisLabel = "Domain Axis Label";
  String AValueAxisLabel = "Value Axis Label";
  int AWidth = 640;
  int AHeight = 480;
  String TitleFontName = "";
  int TitleFontSize = 0;
  String TitleFontStyle = "";
  String DomainAxisDataLabelOrientation = "standard";
  boolean DomainAxisDataLabelsVisible = true;
  /**
   * Twenty slots, where slot i paints series i; a null slot leaves the renderer's own colour.
   */
  GradientPaint[] arGradientPaint;
  /**
   * Null leaves the library's default background.
   */
  Paint ChartBackground = null;
  Paint PlotBackground = null;
  /**
   * When true, every builder skips detail rows, so only subtotal and other non-detail rows are
   * plotted.
   */
  boolean bContainsSubtotals = false;

  public TChart(TAspectDriver adApp, String[] arFieldID_DataLabels, String[] arFieldID_DataValues, String[] AArFilter, String AParams) {
    // Each setting below is fetched by name from the pieces of AParams split on '&'.
    String[] arParams = charutil.getSubStringArray(AParams, '&', true);

    AspectDriver = adApp;
    arFilter = AArFilter;
    AChartTitle = charutil.getParamValue(arParams, "ChartTitle");
    AFilename = charutil.getParamValue(arParams, "Filename");
    AChartType = charutil.getParamValue(arParams, "ChartType");
    if (AChartType.length() == 0) {
      AChartType = "bar";
    }
    ACategoryAxisLabel = charutil.getParamValue(arParams, "DomainAxisLabel");
    AValueAxisLabel = charutil.getParamValue(arParams, "ValueAxisLabel");
    // A zero width or height is replaced by 640 by 480 further down.
    AWidth = charutil.ival(charutil.getParamValue(arParams, "Width"));
    AHeight = charutil.ival(charutil.getParamValue(arParams, "Height"));
    TitleFontName = charutil.getParamValue(arParams, "TitleFontName");
    TitleFontSize = charutil.ival(charutil.getParamValue(arParams, "TitleFontSize"));
    TitleFontStyle = charutil.getParamValue(arParams, "TitleFontStyle");

    if (TitleFontName.length() == 0) {
      TitleFontName = "arial";
    }
    if (TitleFontSize == 0) {
      TitleFontSize = 12;
    }
    if (TitleFontStyle.length() == 0) {
      TitleFontStyle = "bold";
    }

    String sBackground = charutil.getParamValue(arParams, "ChartBackground");
    // Colours are six hex digits RRGGBB, so "FF8000" gives red 255, green 128, blue 0. Any other
    // length, or a parse failure, leaves the background null.
    if (sBackground.length() == 6) {
      try {
        ChartBackground = new Color(Integer.parseInt(sBackground.substring(0, 2), 16), Integer.parseInt(sBackground.substring(2, 4), 16), Integer.parseInt(sBackground.substring(4, 6), 16));
      }
      catch (Exception E) {}
    }

    sBackground = charutil.getParamValue(arParams, "PlotBackground");
    if (sBackground.length() == 6) {
      try {
        PlotBackground = new Color(Integer.parseInt(sBackground.substring(0, 2), 16), Integer.parseInt(sBackground.substring(2, 4), 16), Integer.parseInt(sBackground.substring(4, 6), 16));
      }
      catch (Exception E) {}
    }

    // Gradient1 to Gradient20 fill slots 0 to 19. Each value is one or two six-digit colours split
    // by '|', and a single colour is used for both ends.
    arGradientPaint = new GradientPaint[20];
    for (int iLoop = 0; iLoop < 20; iLoop++) {
      arGradientPaint[iLoop] = null;
      sBackground = charutil.getParamValue(arParams, "Gradient" + Integer.toString(iLoop + 1));
      if (sBackground.length() > 0) {
        String[] arSubColors = charutil.getSubStringArray(sBackground, '|', true);
        String s1 = arSubColors[0];
        String s2 = arSubColors[0];
        if (arSubColors.length > 1) {
          s2 = arSubColors[1];
        }
        // If either colour is not six characters, or a colour fails to parse, the slot stays null.
        if ((s1.length() == 6) && (s2.length() == 6)) {
          try {
            Color c1 = new Color(Integer.parseInt(s1.substring(0, 2), 16), Integer.parseInt(s1.substring(2, 4), 16), Integer.parseInt(s1.substring(4, 6), 16));
            Color c2 = new Color(Integer.parseInt(s2.substring(0, 2), 16), Integer.parseInt(s2.substring(2, 4), 16), Integer.parseInt(s2.substring(4, 6), 16));
            arGradientPaint[iLoop] = new GradientPaint(0, 0, c1, 0, 0, c2);
          }
          catch (Exception E) {}
        }
      }
    }

    if (AWidth == 0) {
      AWidth = 640;
    }
    if (AHeight == 0) {
      AHeight = 480;
    }

    DomainAxisDataLabelOrientation = charutil.getParamValue(arParams, "DomainAxisDataLabelOrientation");
    if (DomainAxisDataLabelOrientation.length() == 0) {
      DomainAxisDataLabelOrientation = "standard";
    }

    String s = charutil.getParamValue(arParams, "DomainAxisDataLabelsVisible");
    // The default true is changed only when the parameter is present.
    if (s.length() > 0) {
      DomainAxisDataLabelsVisible = charutil.boolval(s);
    }

    // An ID that cannot be found leaves a null entry and a log line; createChart later checks only
    // the value entries.
    arDSRecDataLabel = new TDriverStructRecord[arFieldID_DataLabels.length];
    arDSRecDataValue = new TDriverStructRecord[arFieldID_DataValues.length];

    for (int iLoop = 0; iLoop < arFieldID_DataLabels.length; iLoop++) {
      arDSRecDataLabel[iLoop] = adApp.getDriverStructRecord(arFieldID_DataLabels[iLoop]);
      if (arDSRecDataLabel[iLoop] == null) {
        MainWin.appendToLog("TChart", "init", Thread.currentThread(), null, 4, "TChart cannot locate field with ID of " + arFieldID_DataLabels[iLoop]);
      }
    }

    for (int iLoop = 0; iLoop < arFieldID_DataValues.length; iLoop++) {
      arDSRecDataValue[iLoop] = adApp.getDriverStructRecord(arFieldID_DataValues[iLoop]);
      if (arDSRecDataValue[iLoop] == null) {
        MainWin.appendToLog("TChart", "init", Thread.currentThread(), null, 4, "TChart cannot locate field with ID of " + arFieldID_DataValues[iLoop]);
      }
    }

    // Scans the visible records and stops at the first subtotal.
    bContainsSubtotals = false;
    int iRecordCount = AspectDriver.getRecordCount();
    for (int iRN = 0; !bContainsSubtotals && iRN < iRecordCount; iRN++) {
      bContainsSubtotals = AspectDriver.isSubtotal(iRN);
    }
  }

  public String createChart() {
    String sResult = "ok";

    // A single unresolved value field yields an empty result, and no chart is built.
    for (int iLoop = 0; iLoop < arDSRecDataValue.length; iLoop++) {
      if (arDSRecDataValue[iLoop] == null) return "";
    }
    // The chart type is matched ignoring case.
    if (AChartType.equalsIgnoreCase("pie")) {
      sResult = createPieChart();
    }
    else if (AChartType.equalsIgnoreCase("bar")) {
      sResult = createBarChart();
    }
    else if (AChartType.equalsIgnoreCase("line")) {
      sResult = createLineChart();
    }
    else if (AChartType.equalsIgnoreCase("scatter")) {
      sResult = createScatterChart();
    }

    // the encoded image, or "ok" for an unknown chart type
    return sResult;
  }

  /**
   * Uses only the first label field and the first value field, and ignores arFilter. Rows that
   * share a label overwrite each other in the pie dataset, so the last such row wins.
   */
  public String createPieChart() {
    String sResult = "ok";

    int iRecordCount = AspectDriver.getRecordCount();
    DefaultPieDataset dataset = new DefaultPieDataset();

    for (int iRN = 0; iRN < iRecordCount; iRN++) {
      // iRN is the visible position. It is mapped to the absolute index for the grand total and
      // detail tests, while fields are read by iRN.
      int iRNAbsolute = AspectDriver.getAbsoluteDiskIndex(iRN);
      if (!AspectDriver.isGrandTotalAbsolute(iRNAbsolute)) {
        // Keeps a row when it is not detail, or when the data holds no subtotals at all. With
        // subtotals present, a detail row is dropped and a subtotal row is kept.
        if (!AspectDriver.isDetail(iRNAbsolute) || !bContainsSubtotals) {
          Object oValue = AspectDriver.getFieldForHtml(arDSRecDataLabel[0], iRN);
          String sLabel = objectutil.convertFieldTypeToString(arDSRecDataLabel[0].FieldType, oValue);
          double fValue = objectutil.convertToNumber(AspectDriver.getField(arDSRecDataValue[0], iRN));
          dataset.setValue(sLabel, new Double(fValue));
        }
      }
    }

    // Creates the pie with no legend, with tooltips and without URLs.
    chart = ChartFactory.createPieChart(AChartTitle, dataset, false, true, false);
    TextTitle tt = chart.getTitle();
    Font fTemp = tt.getFont();
    // Any style other than "italic" or "plain" gives bold.
    int iFontStyle = Font.BOLD;
    if (TitleFontStyle.equalsIgnoreCase("italic")) {
      iFontStyle = Font.ITALIC;
    }
    else if (TitleFontStyle.equalsIgnoreCase("plain")) {
      iFontStyle = Font.PLAIN;
    }
    tt.setFont(new Font(TitleFontName, iFontStyle, TitleFontSize));

    if (ChartBackground != null) {
      chart.setBackgroundPaint(ChartBackground);
    }

    // The file is saved first when a filename is set, then the encoded image is returned.
    writeChartToFile();
    return encodeChart();
  }

  /**
   * Adds one series per value field, named by the field's description with backslashes turned into
   * spaces; the categories are the label strings. A repeated series and category pair keeps only
   * the latest value.
   */
  public String createBarChart() {
    String sResult = "ok";
    double fAxisRangeMin = 0;
    double fAxisRangeMax = 0;

    int iRecordCount = AspectDriver.getRecordCount();
    // The reset flags make the first row that passes the filter seed both bounds. For example,
    // values 20, 5 and 35 give min 5 and max 35.
    boolean bIsMinStatusReset = true;
    boolean bIsMaxStatusReset = true;
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();

    for (int iLoop = 0; iLoop < arDSRecDataValue.length; iLoop++) {
      for (int iRN = 0; iRN < iRecordCount; iRN++) {
        int iRNAbsolute = AspectDriver.getAbsoluteDiskIndex(iRN);
        if (!AspectDriver.isGrandTotalAbsolute(iRNAbsolute)) {
          if (!AspectDriver.isDetail(iRNAbsolute) || !bContainsSubtotals) {
            if (AspectDriver.isInFilter(iRN, arFilter[iLoop])) {
              Object oValue = AspectDriver.getFieldForHtml(arDSRecDataLabel[iLoop], iRN);
              String sLabel = objectutil.convertFieldTypeToString(arDSRecDataLabel[iLoop].FieldType, oValue);
              double fValue = objectutil.convertToNumber(AspectDriver.getField(arDSRecDataValue[iLoop], iRN));
              String sSeries = charutil.replaceChar(arDSRecDataValue[iLoop].Description, '\\', ' ');
              dataset.addValue(new Double(fValue), sSeries, sLabel);

              if (bIsMinStatusReset || fValue < fAxisRangeMin) {
                fAxisRangeMin = fValue;
              }
              if (bIsMaxStatusReset || fValue > fAxisRangeMax) {
                fAxisRangeMax = fValue;
              }
              bIsMinStatusReset = false;
              bIsMaxStatusReset = false;
            }
          }
        }
      }
    }

    // create the chart...
    chart = ChartFactory.createBarChart(AChartTitle, // chart title
        ACategoryAxisLabel, // domain axis label
        AValueAxisLabel, // range axis label
        dataset, // data
        PlotOrientation.VERTICAL, // orientation
        true, // include legend
        false, // tooltips?
        false // URLs?
        );

    TextTitle tt = chart.getTitle();
    Font fTemp = tt.getFont();
    int iFontStyle = Font.BOLD;
    if (TitleFontStyle.equalsIgnoreCase("italic")) {
      iFontStyle = Font.ITALIC;
    }
    else if (TitleFontStyle.equalsIgnoreCase("plain")) {
      iFontStyle = Font.PLAIN;
    }
    tt.setFont(new Font(TitleFontName, iFontStyle, TitleFontSize));

    // Set a little whitespace above the highest bar so it does not touch the top
    CategoryPlot plot = chart.getCategoryPlot();
    NumberAxis na = (NumberAxis)plot.getRangeAxis();
    // Pads the range by 10% at both ends: min 5 and max 35 span 30, so the axis runs from 2 to 38.
    // If no row passes, or all values are equal, both bounds become the same value.
    na.setLowerBound(fAxisRangeMin - ((fAxisRangeMax - fAxisRangeMin) * .1));
    na.setUpperBound(fAxisRangeMax + ((fAxisRangeMax - fAxisRangeMin) * .1));

    // Set the orientation of the domain axis label data
    CategoryAxis axis = plot.getDomainAxis();
    // Recognised keywords are down_45, down_90, up_45 and up_90; any other value keeps the default
    // label positions.
    if (!DomainAxisDataLabelOrientation.equalsIgnoreCase("standard")) {
      if (DomainAxisDataLabelOrientation.equalsIgnoreCase("down_45")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
      }
      else if (DomainAxisDataLabelOrientation.equalsIgnoreCase("down_90")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
      }
      else if (DomainAxisDataLabelOrientation.equalsIgnoreCase("up_45")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      }
      else if (DomainAxisDataLabelOrientation.equalsIgnoreCase("up_90")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
      }
    }
    axis.setTickLabelsVisible(DomainAxisDataLabelsVisible);

    if (PlotBackground != null) {
      plot.setBackgroundPaint(PlotBackground);
    }
    if (ChartBackground != null) {
      chart.setBackgroundPaint(ChartBackground);
    }

    // Slot i colours series i, which is value field i. Slots left null keep the renderer's colour.
    BarRenderer renderer = (BarRenderer)plot.getRenderer();
    for (int iLoop = 0; iLoop < 20; iLoop++) {
      if (arGradientPaint[iLoop] != null) {
        renderer.setSeriesPaint(iLoop, arGradientPaint[iLoop]);
      }
    }

    writeChartToFile();
    return encodeChart();
  }

  /**
   * Gathers data and sets the value axis the same way createBarChart does, but draws lines and can
   * hide crowded category labels.
   */
  public String createLineChart() {
    String sResult = "ok";
    double fAxisRangeMin = 0;
    double fAxisRangeMax = 0;

    int iRecordCount = AspectDriver.getRecordCount();
    boolean bIsMinStatusReset = true;
    boolean bIsMaxStatusReset = true;
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    int iMaxDataPoints = 0;

    for (int iLoop = 0; iLoop < arDSRecDataValue.length; iLoop++) {
      // Counts all visible records, before filters and the total or detail tests are applied.
      iMaxDataPoints = Math.max(iMaxDataPoints, iRecordCount);
      for (int iRN = 0; iRN < iRecordCount; iRN++) {
        int iRNAbsolute = AspectDriver.getAbsoluteDiskIndex(iRN);
        if (!AspectDriver.isGrandTotalAbsolute(iRNAbsolute)) {
          if (!AspectDriver.isDetail(iRNAbsolute) || !bContainsSubtotals) {
            if (AspectDriver.isInFilter(iRN, arFilter[iLoop])) {
              Object oValue = AspectDriver.getFieldForHtml(arDSRecDataLabel[iLoop], iRN);
              String sLabel = objectutil.convertFieldTypeToString(arDSRecDataLabel[iLoop].FieldType, oValue);
              double fValue = objectutil.convertToNumber(AspectDriver.getField(arDSRecDataValue[iLoop], iRN));
              String sSeries = charutil.replaceChar(arDSRecDataValue[iLoop].Description, '\\', ' ');
              dataset.addValue(new Double(fValue), sSeries, sLabel);

              if (bIsMinStatusReset || fValue < fAxisRangeMin) {
                fAxisRangeMin = fValue;
              }

              if (bIsMaxStatusReset || fValue > fAxisRangeMax) {
                fAxisRangeMax = fValue;
              }

              bIsMinStatusReset = false;
              bIsMaxStatusReset = false;
            }
          }
        }
      }
    }

    // create the chart...
    chart = ChartFactory.createLineChart(AChartTitle, // chart title
        ACategoryAxisLabel, // domain axis label
        AValueAxisLabel, // range axis label
        dataset, // data
        PlotOrientation.VERTICAL, // orientation
        true, // include legend
        false, // tooltips?
        false // URLs?
        );

    TextTitle tt = chart.getTitle();
    Font fTemp = tt.getFont();
    int iFontStyle = Font.BOLD;
    if (TitleFontStyle.equalsIgnoreCase("italic")) {
      iFontStyle = Font.ITALIC;
    }
    else if (TitleFontStyle.equalsIgnoreCase("plain")) {
      iFontStyle = Font.PLAIN;
    }
    tt.setFont(new Font(TitleFontName, iFontStyle, TitleFontSize));

    // Set a little whitespace above the highest point so it does not touch the top
    CategoryPlot plot = chart.getCategoryPlot();
    NumberAxis na = (NumberAxis)plot.getRangeAxis();
    na.setLowerBound(fAxisRangeMin - ((fAxisRangeMax - fAxisRangeMin) * .1));
    na.setUpperBound(fAxisRangeMax + ((fAxisRangeMax - fAxisRangeMin) * .1));

    CategoryAxis axis = plot.getDomainAxis();
    if (!DomainAxisDataLabelOrientation.equalsIgnoreCase("standard")) {
      if (DomainAxisDataLabelOrientation.equalsIgnoreCase("down_45")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
      }
      else if (DomainAxisDataLabelOrientation.equalsIgnoreCase("down_90")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
      }
      else if (DomainAxisDataLabelOrientation.equalsIgnoreCase("up_45")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      }
      else if (DomainAxisDataLabelOrientation.equalsIgnoreCase("up_90")) {
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
      }
    }
    axis.setTickLabelsVisible(DomainAxisDataLabelsVisible);
    // More than 50 visible records hide the category labels whatever DomainAxisDataLabelsVisible
    // says. For example, 60 records with a filter keeping 10 still hide them.
    if (iMaxDataPoints > 50) {
      axis.setTickLabelsVisible(false);
    }

    if (PlotBackground != null) {
      plot.setBackgroundPaint(PlotBackground);
    }
    if (ChartBackground != null) {
      chart.setBackgroundPaint(ChartBackground);
    }

    LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
    for (int iLoop = 0; iLoop < 20; iLoop++) {
      if (arGradientPaint[iLoop] != null) {
        renderer.setSeriesPaint(iLoop, arGradientPaint[iLoop]);
      }
    }

    writeChartToFile();
    return encodeChart();
  }

  /**
   * Value field 0 gives the X of every point. Each further value field i becomes its own series of
   * (x, y) pairs, filtered by arFilter[i]. With a single value field, the chart has no series, and
   * label fields are not used.
   */
  public String createScatterChart() {
    String sResult = "ok";

    int iRecordCount = AspectDriver.getRecordCount();
    // The X axis takes its title from field 0's description instead of the domain axis label
    // parameter.
    String sXValueLabel = charutil.replaceChar(arDSRecDataValue[0].Description, '\\', ' ');
    XYSeriesCollection dataset = new XYSeriesCollection();

    for (int iLoop = 1; iLoop < arDSRecDataValue.length; iLoop++) {
      String sSeries = charutil.replaceChar(arDSRecDataValue[iLoop].Description, '\\', ' ');
      XYSeries series = new XYSeries(sSeries);
      for (int iRN = 0; iRN < iRecordCount; iRN++) {
        int iRNAbsolute = AspectDriver.getAbsoluteDiskIndex(iRN);
        if (!AspectDriver.isGrandTotalAbsolute(iRNAbsolute)) {
          if (!AspectDriver.isDetail(iRNAbsolute) || !bContainsSubtotals) {
            if (AspectDriver.isInFilter(iRN, arFilter[iLoop])) {
              double fValueX = objectutil.convertToNumber(AspectDriver.getField(arDSRecDataValue[0], iRN));
              double fValueY = objectutil.convertToNumber(AspectDriver.getField(arDSRecDataValue[iLoop], iRN));
              series.add(fValueX, fValueY);
            }
          }
        }
      }
      dataset.addSeries(series);
    }

    // create the chart...
    chart = ChartFactory.createScatterPlot(AChartTitle, // chart title
        sXValueLabel, // domain axis label
        AValueAxisLabel, // range axis label
        dataset, // data
        PlotOrientation.VERTICAL, // orientation
        true, // include legend
        false, // tooltips?
        false // URLs?
        );

    TextTitle tt = chart.getTitle();
    Font fTemp = tt.getFont();
    int iFontStyle = Font.BOLD;
    if (TitleFontStyle.equalsIgnoreCase("italic")) {
      iFontStyle = Font.ITALIC;
    }
    else if (TitleFontStyle.equalsIgnoreCase("plain")) {
      iFontStyle = Font.PLAIN;
    }
    tt.setFont(new Font(TitleFontName, iFontStyle, TitleFontSize));

    XYPlot plot = chart.getXYPlot();
    if (PlotBackground != null) {
      plot.setBackgroundPaint(PlotBackground);
    }
    if (ChartBackground != null) {
      chart.setBackgroundPaint(ChartBackground);
    }

    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
    // Each of the first 20 series is drawn with a 3 by 3 rectangle as its marker, and slots with a
    // gradient also set that series' colour.
    for (int iLoop = 0; iLoop < 20; iLoop++) {
      if (arGradientPaint[iLoop] != null) {
        renderer.setSeriesPaint(iLoop, arGradientPaint[iLoop]);
      }
      renderer.setSeriesShape(iLoop, new Rectangle(3, 3));
    }

    writeChartToFile();
    return encodeChart();
  }

  /**
   * Does nothing without a filename. The format comes from ".JPG" or ".PNG" appearing anywhere in
   * the name, ignoring case, and JPG is checked first, so "a.jpg.png" is written as JPEG. Other
   * names write nothing, and save errors are logged, not thrown.
   */
  public void writeChartToFile() {
    if (AFilename.length() == 0) {
      return;
    }

    try {
      if (AFilename.toUpperCase().indexOf(".JPG") >= 0) {
        ChartUtilities.saveChartAsJPEG(new File(AFilename), chart, AWidth, AHeight);
      }
      else if (AFilename.toUpperCase().indexOf(".PNG") >= 0) {
        ChartUtilities.saveChartAsPNG(new File(AFilename), chart, AWidth, AHeight);
      }
    }
    catch (Exception e) {
      MainWin.appendToLog("TChart", "encodeChart", Thread.currentThread(), e, 4, "Error saving chart image");
    }
  }

  /**
   * Renders the chart at AWidth by AHeight, encodes it as PNG and stores each byte as one char.
   * The cast sign-extends, so byte 0x80 becomes char 0xFF80, and a reader must mask each char with
   * 0xFF to recover the bytes.
   */
  public String encodeChart() {
    try {
      // encode the chart for the end result
      byte[] bytes = ChartUtilities.encodeAsPNG(chart.createBufferedImage(AWidth, AHeight));
      StringBuilder sb = new StringBuilder();
      for (int iLoop = 0; iLoop < bytes.length; iLoop++) {
        sb.append((char)bytes[iLoop]);
      }
      return sb.toString();
    }
    catch (Exception e) {
      MainWin.appendToLog("TChart", "encodeChart", Thread.currentThread(), e, 4, "Error encoding chart");
      // Any failure, including a null chart, is logged and returns an empty string.
      return "";
    }
  }
}
