package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.JOptionPane;

import resources.TAppActionObject;
import resources.TAppDisplaysObject;
import resources.TAppDriversObject;

import scripts.TExecScript;
import utility.THtmlTag;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.statistics;

public class TAspectDriver{
  private static TMainWin MainWin=Aspect.MainWin;

  public TDriverStruct DriverStruct;
  public TAspectDriverFilter AspectDriverFilter;
  public TAppDriversObject AppDriverObj;
  public TDriverInterface F;

  //hashIndicators caches the calculated indicator series (sma, rsi, std, ema, macd),
  //keyed by indicator name, field, periods and the absolute flag, so that all callers
  //share the same calculated values.
  Hashtable hashIndicators;

  public static int RSSITEM_TITLE=0;
  public static int RSSITEM_DESCRIPTION=1;
  public static int RSSITEM_LINK=2;
  public static int RSSITEM_MODIFIED=3;

  @SuppressWarnings("unchecked")
	public class TVirtualIndexSortObj implements Comparable{
    int DiskIndex;  //ThisRecord Disk record number
    int VirtualIndex; //This index value in the virtual index field
    public TVirtualIndexSortObj(int DiskIndex, int VirtualIndex){
      this.DiskIndex=DiskIndex;
      this.VirtualIndex=VirtualIndex;
    }
    public int compareTo(Object o){
      if (VirtualIndex==((TVirtualIndexSortObj)o).VirtualIndex){
        if (DiskIndex<((TVirtualIndexSortObj)o).DiskIndex){
          return -1;
        }else{
          return 1;
        }
      }else{
        if (VirtualIndex<((TVirtualIndexSortObj)o).VirtualIndex){
          return -1;
        }else{
          return 1;
        }
      }
    }
  }

  //-----------------------------------------------------------------
  //exports to CSV data that exists in a driver DriverTable
  public synchronized String exportHtmlToCsv(String OutputFileName, boolean ExportDetail,
      String GroupName, String AGroupID,
      boolean Sort, boolean SortAscend, String SortField, int NumPerPage,
      int CurrentPage, String WhereClause, Hashtable POSTHashTable,
      String SessionID, String AppPath, String AppName, TDriverDisplay DriverDisplay){

    int ArraySize=getRecordCount();
    int AbsLow=ArraySize;
    int afieldCount=AspectDriverFilter.ColumnList.size();
    int recNo=0;
    Object FieldObj;
    new Date();
    TDriverStructRecord[] DSRecords=new TDriverStructRecord[AspectDriverFilter.ColumnList.size()];
    //Init the AspectFields
    for (int i=0; i<afieldCount;i++){
      TAppDisplaysObject DisplayObj=(TAppDisplaysObject)AspectDriverFilter.ColumnList.get(i);
      DSRecords[i]=DriverStruct.getField(DisplayObj.StructureFieldID);
    }

    //CreateFile
    TAsciiOutput out=new TAsciiOutput(OutputFileName, ',', false);
    boolean should_write_header=true;

    Enumeration e1=POSTHashTable.keys();
    while (e1.hasMoreElements()){
      String s=(String)e1.nextElement();
      if (s.equalsIgnoreCase("Params")){
        String params_str=charutil.removeQuotes((String)POSTHashTable.get(s));
        //The derived/subclassed TDriverTable sets the params for DimDriverParams
        params_str=charutil.getElementValue(params_str, "DimDriverParams", '|');
        if (params_str.length()>0){
          String tmp_str=charutil.getElementValue(params_str, "ExportHeader",'^');
          if (tmp_str.length()>0){
           should_write_header=charutil.boolval(tmp_str);
          }
        }
      }
    }
if (should_write_header){
    //Write Headers
    for (int i=0; i<afieldCount;i++){
      System.out.println("field="+i+" DSRec.ID="+DSRecords[i].FullID+" Description="+DSRecords[i].Description);
      out.writeString(charutil.replaceAllSubstrings(DSRecords[i].Description, "\\", " "), true);
    }
  out.write_crlf();
}

    NumberFormat FormatNumDouble=NumberFormat.getInstance();

    //Rows/Records
    for (int recNo2=0; recNo2<ArraySize; recNo2++){
      int THIS_SUBTOTAL_LEVEL=getSubtotalLevel(recNo2);
      for (int fieldNo=0; fieldNo<afieldCount;fieldNo++){
        FieldObj=null;
        if (THIS_SUBTOTAL_LEVEL<0){
          if ((DSRecords[fieldNo].Html_Permit_Editing)
            && (DSRecords[fieldNo].IsLookup==true)){
            FieldObj=getField(DSRecords[fieldNo], recNo2);
          }else{
            FieldObj=getField(DSRecords[fieldNo], recNo2);
          }
        }else{
          FieldObj=getField(DSRecords[fieldNo], recNo2);
        }
        String pattern=DSRecords[fieldNo].FormatPattern;
        if (pattern.length()==0){
          pattern=objectutil.getDefaultPattern(DSRecords[fieldNo].FieldType);
        }
        String str=objectutil.applyPattern(FieldObj, pattern);

        //",|" marks a comma to keep; it is swapped for a temporary token while the other commas are removed
        String unique_temp_string_for_commas=TPasswordService.generateSalt(4);

        str=charutil.replaceAllSubstrings(str, ",|", unique_temp_string_for_commas);
        str=charutil.removeHtmlTags(str);
        str=charutil.removeChar(str, '"');
        str=charutil.removeChar(str, ',');
        boolean force_double_quoting=false;
        if (objectutil.isCharField(DSRecords[fieldNo].FieldType)){
          if (str.indexOf(',')>0){
            force_double_quoting=true;
          }
        }
        str=charutil.replaceAllSubstrings(str, unique_temp_string_for_commas, ",");
        if (str.endsWith("\r\n")){
          out.writeString(str.substring(0, str.length()-2), force_double_quoting);
          out.write_crlf();
        }else{
          out.writeString(str, force_double_quoting);
        }
      }
      out.write_crlf();
    }
    out.dispose();
    System.out.println("exportHtmlToCsv complete");
    return "ok";
  }

  //-----------------------------------------------------------------
  //The rss item fields we want should be named:
  //RSSTitle, RSSDescription, RSSLink, RSSModified
  public synchronized String getRSSFeed(String paramstring){
    TDriverStructRecord[] dsrec_ary=new TDriverStructRecord[4];
    dsrec_ary[TAspectDriver.RSSITEM_TITLE]=this.getDriverStructRecord("RSSTitle");
    dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION]=this.getDriverStructRecord("RSSDescription");
    dsrec_ary[TAspectDriver.RSSITEM_LINK]=this.getDriverStructRecord("RSSLink");
    dsrec_ary[TAspectDriver.RSSITEM_MODIFIED]=this.getDriverStructRecord("RSSModified");

    if ((dsrec_ary[TAspectDriver.RSSITEM_TITLE]==null)
      ||(dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION]==null)
      ||(dsrec_ary[TAspectDriver.RSSITEM_LINK]==null)
      ||(dsrec_ary[TAspectDriver.RSSITEM_MODIFIED]==null)){
      return "Error: Cannot locate RSS fields.  Required fields are: RSSTitle, RSSDescription, RSSLink and RSSModified";
    }

    String rss_template_fullpath=MainWin.Application.getTokenValue("packageurl_aspect_software_net_core")+"core/doc/rss_template.txt";

    String rss_buf=TAsciiInput.getContent(rss_template_fullpath);
    String[] paramstring_ary=charutil.getSubStringArray(paramstring, '&', true);
    String ch_title=toCData(charutil.getParamValue(paramstring_ary, "title"));
    String ch_description=toCData(charutil.getParamValue(paramstring_ary, "description"));
    String ch_link=toCData(charutil.getParamValue(paramstring_ary, "link"));
    String ch_image_url=toCData(charutil.getParamValue(paramstring_ary, "imagelink"));
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_title$", ch_title);
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_description$", ch_description);
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_link$", ch_link);
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_image_url$", ch_image_url);

    StringBuilder rss_int_data=new StringBuilder();
    int recordcount=getRecordCount();
    for (int rowidx=0; rowidx<recordcount; rowidx++){
      THtmlTag item_htmltag=new THtmlTag("item");
      THtmlTag title_htmltag=new THtmlTag("title");
      title_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_TITLE].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_TITLE], rowidx))));

      THtmlTag desc_htmltag=new THtmlTag("description");
      desc_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION], rowidx))));

      THtmlTag link_htmltag=new THtmlTag("link");
      link_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_LINK].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_LINK], rowidx))));

      THtmlTag modified_htmltag=new THtmlTag("pubDate");
      modified_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_MODIFIED].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_MODIFIED], rowidx))));

      item_htmltag.addContent("\r\n"+title_htmltag.toString());
      item_htmltag.addContent("\r\n"+desc_htmltag.toString());
      item_htmltag.addContent("\r\n"+link_htmltag.toString());
      item_htmltag.addContent("\r\n"+modified_htmltag.toString()+"\r\n");
      rss_int_data.append(item_htmltag.toString()+"\r\n\r\n");
    }

    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$rss_items$", rss_int_data.toString());
    return rss_buf;

  }

  //wraps text in a CDATA section, splitting any "]]>" it contains across two sections
  private static String toCData(String text){
    return "<![CDATA["+String.valueOf((Object)text).replace("]]>", "]]]]><![CDATA[>")+"]]>";
  }



  //-----------------------------------------------------------------
  public void export_to_binary(StringBuilder outputbuf, String encryption_key){

  }

  //-----------------------------------------------------------------
  public synchronized TDriverStructRecord getVirtualIndexField(){
    return F.getVirtualIndexField();
  }

  public int getNextVirtualIndex(){
    return F.getNextVirtualIndex();
  }

  public synchronized void createUnusedVirtualIndex(int virtualIndexValue){
    TDriverStructRecord dsrec=getVirtualIndexField();
    if (dsrec==null){
      return;
    }else{
      for (int i=0; i<F.getRecordCount(); i++){
        Integer val=(Integer)F.getField(dsrec, i);
        if (val.intValue()>=virtualIndexValue){
          F.putField(dsrec, i, new Integer(val.intValue()+1));
        }
      }
    }
    return;
  }

  /**
   * When records are deleted, VirtualIndex field values may no longer be sequential
   * Method attempts to set all VirtualIndex values so they remain sequentially valid
   * NOTE: this requires ReadWrite only
   */
  @SuppressWarnings("unchecked")
	public synchronized void validateVirtualIndices(){
    if (!isWriteable()){
      return;
    }
    TDriverStructRecord dsrec=getVirtualIndexField();
    if (dsrec==null){
      return;
    }
    //debug display info
    if (this.AppDriverObj.DriverID.toString().toUpperCase().indexOf("GREENLIGHT")>=0){
      MainWin.appendToLog("TAspectDriver", "validateVirtualIndices", Thread.currentThread(), null, 3,
        "validateVirtualIndices for "+AppDriverObj.DriverID.toString()+" Virtual Index:"+dsrec.FullID+" Params: "+getDriverParams());
    }

    //need speed processing - turn undo recording off
    boolean undo_recording_is_on=F.getUndoRecording();
    F.setUndoRecording(false);

    //create sort array
    ArrayList vindex_ary=new ArrayList(F.getRecordCount());

    for (int i=0; i<F.getRecordCount();i++){
      Integer idox_val=(Integer)F.getField(dsrec, i);
      TVirtualIndexSortObj vindex_obj=new TVirtualIndexSortObj(i, idox_val.intValue());
      int idx=Collections.binarySearch(vindex_ary, vindex_obj);
      int insertion_point_idx=Math.abs(idx+1);
      vindex_ary.add(insertion_point_idx, vindex_obj);
    }
    //Write sorted index backinto FieldID
    //Array record 2  in disk record 8 .. get virtual index field for that disk record #8 .. set value as 2
    int virtual_index=0;
    for (int i=0; i<vindex_ary.size(); i++){
      TVirtualIndexSortObj vindex_obj=(TVirtualIndexSortObj)vindex_ary.get(i);
      F.putField(dsrec, vindex_obj.DiskIndex, new Integer(virtual_index));
      virtual_index++;
    }
    //restore the previous undo recording state
    F.setUndoRecording(undo_recording_is_on);
  }

  public void showMaxRecordsReachedMessage(){
    JOptionPane.showMessageDialog(null,
         "The maximum number of records allowed is "+ F.getMaxRecords()+".",
         "Information...", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Runs the driver's ExecuteOnOpenMethod, ExecuteOnOpenAction and ExecuteOnOpenScript in turn,
   * stopping when a method returns false or an action fails
   */
  public static void executeDriverPreActions(TAppDriversObject appDriverObj){
    StringBuilder calc_buf=new StringBuilder(); //used to build strings and then passed by reference into the helper methods
    boolean abort_activation=false;
    int i;
    //Run ExecuteOnOpenMethod
    if (appDriverObj.ExecuteOnOpenMethod.length()>0){
      MainWin.Application.parse_tokens(calc_buf, appDriverObj.ExecuteOnOpenMethod);
      String[] method_str_ary=charutil.getSubStringArray(calc_buf, '|', true);
      if (method_str_ary!=null){
        for (i=0; (!abort_activation)&&(i<method_str_ary.length); i++){
          Object retval=MainWin.execClassMethod(method_str_ary[i]);
          if ((retval!=null)&&(retval instanceof Boolean)){
            boolean bval=((Boolean)retval).booleanValue();
            if (!bval){
              abort_activation=true;
            }
          }
        }
      }
    }

    //Run ExecuteOnOpenAction
    if ((!abort_activation)&&(appDriverObj.ExecuteOnOpenAction.length()>0)){
      MainWin.Application.parse_tokens(calc_buf, appDriverObj.ExecuteOnOpenAction);
      String[] action_ary=charutil.getSubStringArray(calc_buf, '|', true);
      if (action_ary!=null){
        for (i=0; (!abort_activation)&&(i<action_ary.length); i++){
          TAppActionObject appActionObject=MainWin.Application.AppAction.getAppActionObject(action_ary[i]);
          if ((appActionObject!=null)&&(!MainWin.executeActionObject(appActionObject.ActionObject, null))){
            abort_activation=true;
          }
        }
      }
    }

    //Run ExecuteOnOpenScript
    if ((!abort_activation)&&(appDriverObj.ExecuteOnOpenScript.length()>0)){
      TExecScript o=new scripts.TExecScript(appDriverObj.ExecuteOnOpenScript, null, null);
      o.start();
      if (appDriverObj.WaitForScript){
        while(o.isAlive()){
          Thread.yield();
          if (Math.random()<.1){
            try { Thread.sleep(1); }catch (Exception ez){}
          }
        }
      }
    }
    return;
  }

  //--------------------------------------------------------------------------
  //Simple Moving average on any existing numeric dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getSma(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    //see if already calculated
    String sma_token=("sma"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(sma_token)){
        ArrayList sma_ary=(ArrayList)hashIndicators.get(sma_token);
        if (recno<sma_ary.size()){
          return ((Double)sma_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList sma_ary=calculateSimpleMovingAverage(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(sma_token, sma_ary);
    if (recno<sma_ary.size()){
      return ((Double)sma_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //Simple moving average helper method
  public ArrayList calculateSimpleMovingAverage(String fieldID, int periods, boolean use_filter_presort_direction_only){
    int i,j;
    double[] sma_vals=new double[periods];
    ArrayList sma_ary=new ArrayList();
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    double sum_val, average_val;
    for (i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        sma_vals[j]=sma_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      sma_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        actual_periods_calculated++;
      }
      sum_val=0;
      for (j=0; j<actual_periods_calculated; j++){
        sum_val=sum_val+sma_vals[(periods-1)-j];
      }
      average_val=sum_val/actual_periods_calculated;
      sma_ary.add(new Double(average_val));
    }
    return sma_ary;
  }

  //-----------------------------------------------------------------
  //rsi on any dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getRSI(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    //see if already calculated
    String rsi_token=("rsi"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(rsi_token)){
        ArrayList rsi_ary=(ArrayList)hashIndicators.get(rsi_token);
        if (recno<rsi_ary.size()){
          return ((Double)rsi_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList rsi_ary=calculateRelativeStrengthIndex(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(rsi_token, rsi_ary);
    if (recno<rsi_ary.size()){
      return ((Double)rsi_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //rsi helper method
  public ArrayList calculateRelativeStrengthIndex(String fieldID, int periods, boolean use_filter_presort_direction_only){
    int i,j;
    double[] rsi_vals=new double[periods];
    ArrayList rsi_ary=new ArrayList();
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    for (i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        rsi_vals[j]=rsi_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      rsi_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        actual_periods_calculated++;
      }
      //calculate rsi
      double numerator=0;
      int numerator_num_items=0;
      double denominator=0;
      int denominator_num_items=0;
      double period_gain=0;
      //rsi=100-[100/(1+RS)]
      //RS=AvUI/AvDI
      //AvUI=avg relative gain over the periods
      //AvDI=avg relative loss over the periods
      for (j=0; j<actual_periods_calculated-1; j++){
        double period_val=rsi_vals[(periods-1)-j];
        double prior_period_val=rsi_vals[(periods-1)-(j+1)];
        if (prior_period_val!=0){
          double period_gain_precalc=(period_val-prior_period_val)/prior_period_val;
          if (period_gain_precalc>0){
            numerator_num_items++;
            numerator+=period_gain_precalc;
          }else if (period_gain_precalc<0){
            denominator_num_items++;
            denominator+=Math.abs(period_gain_precalc);
          }
        }
      }
      numerator=(numerator_num_items==0)?0:numerator/numerator_num_items;
      denominator=(denominator_num_items==0)?0:denominator/denominator_num_items;
      double RS=(denominator==0)?0:numerator/denominator;
      double rsi_val=100-(100/(1+RS));
      rsi_ary.add(new Double(rsi_val));
    }
    return rsi_ary;
  }

  //-----------------------------------------------------------------
  //std on any dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getStd(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    //see if already calculated
    String std_token=("std"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(std_token)){
        ArrayList std_ary=(ArrayList)hashIndicators.get(std_token);
        if (recno<std_ary.size()){
          return ((Double)std_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList std_ary=calculateStandardDeviation(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(std_token, std_ary);
    if (recno<std_ary.size()){
      return ((Double)std_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //std helper method
  public ArrayList calculateStandardDeviation(String fieldID, int periods, boolean use_filter_presort_direction_only){
    int i,j;
    double[] std_vals=new double[periods];
    double[] vals_ary=new double[periods];
    ArrayList std_ary=new ArrayList();
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    for (i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        std_vals[j]=std_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      std_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        actual_periods_calculated++;
      }
      //calc std deviation
      for (j=0; j<actual_periods_calculated; j++){
        vals_ary[j]=std_vals[(periods-1)-j];
      }
      double stdval=statistics.stddev(vals_ary, actual_periods_calculated);
      std_ary.add(new Double(stdval));
    }
    return std_ary;
  }


  //-----------------------------------------------------------------
  //Exponential moving average on any existing numeric dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getEma(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    if (recno<0){
      System.out.println("getEma FieldID="+fieldID+" Record="+recno+" Periods="+periods+" Absolute="+use_filter_presort_direction_only);
      return -1;
    }
    //see if already calculated
    String ema_token=("ema"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(ema_token)){
        ArrayList ema_ary=(ArrayList)hashIndicators.get(ema_token);
        if (recno<ema_ary.size()){
          return ((Double)ema_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList ema_ary=calculateExponentialMovingAverage(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(ema_token, ema_ary);
    if (recno<ema_ary.size()){
      return ((Double)ema_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //Exponential moving average helper method
  public ArrayList calculateExponentialMovingAverage(String fieldID, int periods, boolean use_filter_presort_direction_only){
    int j;
    double[] ema_vals=new double[periods];
    ArrayList ema_ary=new ArrayList();
    double k_constant=2/(double)(periods+1);
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    double sum_val, average_val;
    for (int i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        ema_vals[j]=ema_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      ema_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        //until the window is full, use the simple average
        actual_periods_calculated++;
        sum_val=0;
        for (j=0; j<actual_periods_calculated; j++){
          sum_val=sum_val+ema_vals[(periods-1)-j];
        }
        average_val=sum_val/actual_periods_calculated;
        ema_ary.add(new Double(average_val));
      }else{
        double yesterday_ema_val=((Double)ema_ary.get(ema_ary.size()-1)).doubleValue();
        average_val=((ema_vals[periods-1]-yesterday_ema_val)*k_constant)+yesterday_ema_val;
        ema_ary.add(new Double(average_val));
      }
    }
    return ema_ary;
  }

  //-----------------------------------------------------------------
  //MACD on any existing numeric dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getMacd(String fieldID, int recno, int periods1, int periods2, boolean use_filter_presort_direction_only){
    //MACD = periods1 MA minus periods2 MA

    //see if already calculated
    String macd_token=("macd"+fieldID+Integer.toString(periods1)+Integer.toString(periods2)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(macd_token)){
        ArrayList macd_ary=(ArrayList)hashIndicators.get(macd_token);
        if (recno<macd_ary.size()){
          return ((Double)macd_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList macd_ary=calculateMacd(fieldID, periods1, periods2, use_filter_presort_direction_only);
    hashIndicators.put(macd_token, macd_ary);
    if (recno<macd_ary.size()){
      return ((Double)macd_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //-----------------------------------------------------------------
  //MACD helper method
  public ArrayList calculateMacd(String fieldID, int periods1, int periods2, boolean use_filter_presort_direction_only){
    ArrayList ma_ary1=calculateSimpleMovingAverage(fieldID, periods1, use_filter_presort_direction_only);
    ArrayList ma_ary2=calculateSimpleMovingAverage(fieldID, periods2, use_filter_presort_direction_only);
    ArrayList macd_ary=new ArrayList();
    for (int i=0; i<ma_ary1.size(); i++){
      double ma1=((Double)ma_ary1.get(i)).doubleValue();
      double ma2=((Double)ma_ary2.get(i)).doubleValue();
      macd_ary.add(new Double(ma1-ma2));
    }
    return macd_ary;
  }

}
