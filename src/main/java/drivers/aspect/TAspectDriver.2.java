package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.files.TBinaryFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;

public class TAspectDriver
{
  private static TMainWin MainWin = Aspect.MainWin;

  public TDriverInterface F = null;

  public Date getTimeOpened()
  {
    return F.getTimeOpened();
  }

  public int getPhysicalRecordSize()
  {
    TAbstractDriver abs = (TAbstractDriver)F;
    return abs.getPhysicalRecordSize();
  }

  public TDriverStruct DriverStruct = null;

  public void replaceTokensInFieldDescriptions()
  {
//    {Grid_Order} {Invoice_Number}<br/><Invoice Information/>
//    {Sales_Tax}<br/>State: <u>{Ship_To_State}</u>
//    <br/>Tax Rate: <input type="text" name="salesTax" value="{ZIP|UTAH}" size="6"/>

    Hashtable H = new Hashtable();
    TDriverStruct DS = DriverStruct;
    if ( DS == null )
      DS = F.getDriverStruct();
    if ( DS != null )
    {
      //-- first, load the Hashtable with all of the descriptions without
      //-- any { in them (tokens).
      for ( int i = 0; i < DS.FieldColl.size(); i++ )
      {
        TDriverStructRecord DSR = (TDriverStructRecord)DS.FieldColl.get(i);
        if ( DSR.Description.indexOf('{') < 0 )
          H.put(DSR.FullID.toUpperCase(), DSR.Description);
      }

      for ( int I = 0; I < DS.FieldColl.size(); I++ )
      {
        TDriverStructRecord DSR = (TDriverStructRecord)DS.FieldColl.get(I);
        if ( DSR.Description.indexOf("{") < 0 )
          continue;

        Enumeration E = H.keys();
        while ( E.hasMoreElements() )
        {
          String key = (String)E.nextElement();
          if ( DSR.Description.toUpperCase().indexOf("{"+key+"}") >= 0 )
          {
            String replacement = (String)H.get(key);
            DSR.Description = charutil.replaceAllSubstrings(DSR.Description, "{"+key+"}", replacement);
          }
        }

      }
    }
  }

  private void addExternalDriverStruct(String fileName, String driverParams)
  {
    String s1 = charutil.replaceAllSubstrings(driverParams, "nodepend", "");
    s1 = charutil.replaceAllSubstrings(s1, "Transpose=true", "");
    if ( s1.toUpperCase().indexOf("FILENAME=") >= 0 )
    {
      MainWin.appendToLog("TAspectDriver", "addExternalDriverStruct", Thread.currentThread(), null, 4,"Warning: Passing Filename parameter to external structure driver.");
    }

    TAspectDriver externalDriver = new TAspectDriver(fileName, 1, true, false, s1);

    int fieldCount = externalDriver.getAbsoluteRecordCount();
    for ( int i = 0; i < fieldCount; i++ )
    {
      if ( (Boolean)externalDriver.getFieldAbsolute("Used", i) == true )
      {
        String id           = (String)externalDriver.getFieldAbsolute("FieldID", i);
        int    fieldType    = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("FieldType", i));
//-- skip fields without an ID and fields of type 23.
if ( (id.trim().length() <= 0) || (fieldType == 23) )
  continue;

        TDriverStructRecord DSR = new TDriverStructRecord();
        DSR.ID          = id;
        DSR.FullID      = id;
        String desc     = (String)externalDriver.getFieldAbsolute("Description", i);
        if ( desc.startsWith("=") == true )
          desc = objectutil.convertToString(TFormulaEvaluator.eval(desc));
        DSR.Description = desc;
        DSR.Visible     = (Boolean)externalDriver.getFieldAbsolute("Visible", i);
        DSR.IsCalculated= (Boolean)externalDriver.getFieldAbsolute("IsCalculated", i);
        DSR.IsVirtual   = (Boolean)externalDriver.getFieldAbsolute("IsVirtual", i);

        DSR.FieldType   = fieldType;
        DSR.ArraySize   = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("ArraySize", i));
if ( externalDriver.getDriverStruct().getField("Is_External") != null )
{
        DSR.External_Data_Is_External= (Boolean)externalDriver.getFieldAbsolute("Is_External", i);
        DSR.External_Data_Filename   = (String)externalDriver.getFieldAbsolute("External_Data_Filename", i);
        DSR.External_Data_Key        = (String)externalDriver.getFieldAbsolute("External_Data_Key", i);
}
if ( externalDriver.getDriverStruct().getField("Fixed_Width_Length") != null )
{
       DSR.Fixed_Width_Length            = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Length", i));
       DSR.Fixed_Width_Padding_Direction = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Direction", i));
       DSR.Fixed_Width_Padding_Character = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Character", i));
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_IsFormula") != null )
{
        DSR.Formula = (String)externalDriver.getFieldAbsolute("Aspect_Structures_IsFormula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Section_Header") != null )
{
          DSR.HtmlSectionStart = (String)externalDriver.getFieldAbsolute("Aspect_Structures_Html_Section_Header", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Allow_Editing") != null )
{
          DSR.Html_Permit_Editing = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_Html_Allow_Editing", i);
}
if ( externalDriver.getDriverStruct().getField("Enable_Html_Section_Breaks") != null )
{
          DSR.Html_Enable_Sections = (Boolean)externalDriver.getFieldAbsolute("Enable_Html_Section_Breaks", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_CalcSubtotal") != null )
{
          DSR.CalcSubtotal = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_CalcSubtotal", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Subtotal_As_Formula") != null )
{
          DSR.SubtotalAsFormula = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_Subtotal_As_Formula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Pattern") != null )
{
          DSR.FormatPattern = (String)externalDriver.getFieldAbsolute("Aspect_Structures_Pattern", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Suppress_Zeros") != null )
{
          DSR.SuppressZeros = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_Suppress_Zeros", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_DefaultValueOnInsert") != null )
{
          DSR.DefaultOnInsert = (String)externalDriver.getFieldAbsolute("Aspect_Structures_DefaultValueOnInsert", i);
}
if ( externalDriver.getDriverStruct().getField("Html") != null )
      DSR.Html = (String)externalDriver.getFieldAbsolute("html", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_HtmlEdit_Attributes") != null )
      DSR.HtmlEditAttributes = (String)externalDriver.getFieldAbsolute("Aspect_Structures_HtmlEdit_Attributes", i);
if ( externalDriver.getDriverStruct().getField("TD_Class") != null )
      DSR.TDClass = (String)externalDriver.getFieldAbsolute("TD_Class", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Tooltip") != null )
      DSR.Tooltip = (String)externalDriver.getFieldAbsolute("Aspect_Structures_Tooltip", i);

        DSR.DataSize    = TAbstractDriver.getFieldSize(DSR.FieldType);
        DSR.IsExternalStructField = true;

        DriverStruct.FieldColl.add(DSR);
        DriverStruct.HashFields.put(DSR.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));

        StringBuilder dsrDesc = new StringBuilder();
        dsrDesc.setLength(0);
        dsrDesc.append(DSR.Description.toUpperCase());
        charutil.replace_char(dsrDesc,dsrDesc,'\\',' ');
        DriverStruct.HashDescriptions.put(dsrDesc.toString(), new Integer(DriverStruct.FieldColl.size()-1));
      }
    }
    externalDriver.dispose();
    TAbstractDriver abs = (TAbstractDriver)F;
    abs.RecordSize = DriverStruct.updateFieldIndices();
  }
  

  public void addExternalDriverStruct(TAspectDriver externalDriver)
  {
    int fieldCount = externalDriver.getRecordCount();
    TFormulaEvaluator FE = null;
    for ( int i = 0; i < fieldCount; i++ )
    {
      if ( (Boolean)externalDriver.getField("Used", i) == true )
      {
        String id       = (String)externalDriver.getField("FieldID", i);
        int fieldType   = (int)objectutil.convertToNumber(externalDriver.getField("FieldType", i));
        if ( id.trim().length() <= 0 )
          continue;

        TDriverStructRecord DSR = new TDriverStructRecord();
        DSR.ID          = id;
        DSR.FullID      = id;
        String desc     = (String)externalDriver.getField("Description", i);
        if ( desc.startsWith("=") == true )
        {
          if ( FE == null )
          {
            FE = new TFormulaEvaluator();
            FE.setAspectDriver(this);
          }
          desc = objectutil.convertToString(FE.getFormulaValue(desc));
        }
        DSR.Description = desc;
        DSR.Visible     = (Boolean)externalDriver.getField("Visible", i);
        DSR.IsCalculated= (Boolean)externalDriver.getField("IsCalculated", i);
        DSR.IsVirtual   = (Boolean)externalDriver.getField("IsVirtual", i);

        DSR.FieldType   = fieldType;
        DSR.ArraySize   = (int)objectutil.convertToNumber(externalDriver.getField("ArraySize", i));
if ( externalDriver.getDriverStruct().getField("Is_External") != null )
{
        DSR.External_Data_Is_External= (Boolean)externalDriver.getField("Is_External", i);
        DSR.External_Data_Filename   = (String)externalDriver.getField("External_Data_Filename", i);
        DSR.External_Data_Key        = (String)externalDriver.getField("External_Data_Key", i);
}
if ( externalDriver.getDriverStruct().getField("Fixed_Width_Length") != null )
{
       DSR.Fixed_Width_Length            = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Length", i));
       DSR.Fixed_Width_Padding_Direction = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Direction", i));
       DSR.Fixed_Width_Padding_Character = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Character", i));
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_IsFormula") != null )
{
        DSR.Formula = (String)externalDriver.getField("Aspect_Structures_IsFormula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Section_Header") != null )
{
          DSR.HtmlSectionStart = (String)externalDriver.getField("Aspect_Structures_Html_Section_Header", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Allow_Editing") != null )
{
          DSR.Html_Permit_Editing = (Boolean)externalDriver.getField("Aspect_Structures_Html_Allow_Editing", i);
}
if ( externalDriver.getDriverStruct().getField("Enable_Html_Section_Breaks") != null )
{
          DSR.Html_Enable_Sections = (Boolean)externalDriver.getField("Enable_Html_Section_Breaks", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_CalcSubtotal") != null )
{
          DSR.CalcSubtotal = (Boolean)externalDriver.getField("Aspect_Structures_CalcSubtotal", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Subtotal_As_Formula") != null )
{
          DSR.SubtotalAsFormula = (Boolean)externalDriver.getField("Aspect_Structures_Subtotal_As_Formula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Pattern") != null )
{
          DSR.FormatPattern = (String)externalDriver.getField("Aspect_Structures_Pattern", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Suppress_Zeros") != null )
{
          DSR.SuppressZeros = (Boolean)externalDriver.getField("Aspect_Structures_Suppress_Zeros", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_DefaultValueOnInsert") != null )
{
          DSR.DefaultOnInsert = (String)externalDriver.getField("Aspect_Structures_DefaultValueOnInsert", i);
}
if ( externalDriver.getDriverStruct().getField("Html") != null )
      DSR.Html = (String)externalDriver.getField("html", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_HtmlEdit_Attributes") != null )
      DSR.HtmlEditAttributes = (String)externalDriver.getField("Aspect_Structures_HtmlEdit_Attributes", i);
if ( externalDriver.getDriverStruct().getField("TD_Class") != null )
      DSR.TDClass = (String)externalDriver.getField("TD_Class", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Tooltip") != null )
      DSR.Tooltip = (String)externalDriver.getField("Aspect_Structures_Tooltip", i);

        DSR.DataSize    = TAbstractDriver.getFieldSize(DSR.FieldType);
        DSR.IsExternalStructField = true;

        DriverStruct.FieldColl.add(DSR);
        DriverStruct.HashFields.put(DSR.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));

        StringBuilder dsrDesc = new StringBuilder();
        dsrDesc.setLength(0);
        dsrDesc.append(DSR.Description.toUpperCase());
        charutil.replace_char(dsrDesc,dsrDesc,'\\',' ');
        DriverStruct.HashDescriptions.put(dsrDesc.toString(), new Integer(DriverStruct.FieldColl.size()-1));
      }
    }
    TAbstractDriver abs = (TAbstractDriver)F;
    abs.RecordSize = DriverStruct.updateFieldIndices();
  }

  public void addField(String fieldID, String attrs)
  {
    TDriverStructRecord DSR = new TDriverStructRecord();
    DSR.ID          = fieldID;
    DSR.FullID      = fieldID;
    DSR.DataSize    = TAbstractDriver.getFieldSize(DSR.FieldType);
    DSR.IsExternalStructField = true;

    DSR.DataSize      = TAbstractDriver.getFieldSize(DSR.FieldType);
    DSR.AbsoluteIndex = DriverStruct.FieldColl.size();
    DSR.Description   = fieldID;
    DSR.Visible       = true;
    DSR.IsCalculated  = true;
    DSR.IsVirtual     = true;
    DSR.FieldType   = 3;
    DSR.ArraySize   = 1;

    DriverStruct.FieldColl.add(DSR);
    DriverStruct.HashFields.put(DSR.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));

    StringBuilder dsrDesc = new StringBuilder();
    dsrDesc.setLength(0);
    dsrDesc.append(DSR.Description.toUpperCase());
    charutil.replace_char(dsrDesc,dsrDesc,'\\',' ');
    DriverStruct.HashDescriptions.put(dsrDesc.toString(), new Integer(DriverStruct.FieldColl.size()-1));

    setFieldAttributes(fieldID, attrs);

    //-- a physical field is placed after all preceding physical fields.
    TDriverStructRecord DSRAux = getDriverStructRecord(fieldID);
    if ( DSRAux.IsVirtual == false )
    {
      int offset = 0;
      int index = 0;
      for ( int i = 0; i < DriverStruct.FieldColl.size()-1; i++ )
      {
        TDriverStructRecord prior = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
        if ( prior.IsVirtual == false )
        {
          offset += prior.DataSize*prior.ArraySize;
          index ++;
        }
      }
      DSRAux.Offset = offset;
      DSRAux.PhysicalIndex = index;
      DriverStruct.RecordSize += DSRAux.DataSize*DSRAux.ArraySize;
      TAbstractDriver abs = (TAbstractDriver)F;
      abs.RecordSize = DriverStruct.RecordSize;
      if ( F instanceof TBinaryFile )
      {
        TBinaryFile tbf = (TBinaryFile)F;
        tbf.initializeBuffer();
      }
    }
  }

  public void setFieldAttributes(String fieldID, String _Attr)
  {
    TDriverStructRecord DSR = getDriverStructRecord(fieldID);
    if ( DSR != null )
    {
      String guid = TPasswordService.generateSalt(4);
      String tempStringToSplit = charutil.replaceAllSubstrings(_Attr, "\\,", guid);//-- temporarily escape escaped commas
      String strAry[] = charutil.getSubStringArray(tempStringToSplit, ',', true);
      if ( strAry != null )
      {
        for ( int i = 0; i < strAry.length; i++ )
        {
          strAry[i] = charutil.replaceAllSubstrings(strAry[i], guid, ",");
          int idx = strAry[i].indexOf('=');
          if ( idx < 0 )
          {
            System.out.println("Error: setFieldAttributes FieldID="+fieldID);
            System.out.println(" _Attr="+_Attr);
            continue;
          }
          String property   = strAry[i].substring(0, idx);
          String strValue = "";
          if ( idx < strAry[i].length() )
            strValue = strAry[i].substring(idx+1);
          String value = strValue;
          if ( value.startsWith("\"") && value.endsWith("\"") )
            value = charutil.removeQuotes(value);
          if ( property.equalsIgnoreCase("Description") )
            DSR.Description = value;
          else
          if ( property.equalsIgnoreCase("Visible") )
            DSR.Visible = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("IsCalculated") )
            DSR.IsCalculated = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("IsVirtual") )
            DSR.IsVirtual = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("FieldType") )
          {
             if ( value.equalsIgnoreCase("number") || value.equalsIgnoreCase("double") )
              DSR.FieldType = 9;
            else
            if ( value.equalsIgnoreCase("int") )
              DSR.FieldType = 7;
            else
            if ( value.equalsIgnoreCase("date") || value.equalsIgnoreCase("datetime") || value.equalsIgnoreCase("time") )
              DSR.FieldType = 21;
            else
            if ( value.equalsIgnoreCase("boolean") )
              DSR.FieldType = 19;
            else
            if ( value.equalsIgnoreCase("char") )
              DSR.FieldType = 3;
            else
            {
              MainWin.appendToLog("TAspectDriver", "setFieldAttributes", Thread.currentThread(), null, 4,"Error: setFieldAttributes: Invalid FieldType: "+strAry[i]);
            }
            DSR.DataSize = TAbstractDriver.getFieldSize(DSR.FieldType);
          }
          else
          if ( property.equalsIgnoreCase("ArraySize") )
            DSR.ArraySize = charutil.ival(value);
          else
          if ( property.equalsIgnoreCase("Formula") )
            DSR.Formula = "="+value;
          else
          if ( property.equalsIgnoreCase("CalcSubtotal") )
            DSR.CalcSubtotal = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("SubtotalAsFormula") )
            DSR.SubtotalAsFormula = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("FormatPattern") )
            DSR.FormatPattern = value;
          else
          if ( property.equalsIgnoreCase("SuppressZeros") )
            DSR.SuppressZeros = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("TDClass") )
            DSR.TDClass = value;
          else
          {
            MainWin.appendToLog("TAspectDriver", "setFieldAttributes", Thread.currentThread(), null, 4,"Error: setFieldAttributes: Invalid attribute: "+strAry[i]);
          }
        }
      }
    }
    else
    {
      MainWin.appendToLog("TAspectDriver", "setFieldAttributes", Thread.currentThread(), null, 4,"Error: setFieldAttributes: FieldID does not exist: "+fieldID);
    }
  }
  
}
