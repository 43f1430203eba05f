package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.external_data.TExternalData;

import extensions.SwingWorker;
import extensions.TClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JComponent;

import performance.TPerformanceFileMark;

import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.netutil;
import utility.objectutil;
import utility.whois.TWhoIs;

/**
 * Abstract base class for Aspect data drivers.
 * It holds the driver structure, the formula evaluator, the listeners, the combo box collections
 * and the running driver commands that are shared by all drivers.
 */
public abstract class TAbstractDriver implements TDriverInterface
{
  private static TMainWin MainWin=Aspect.MainWin;
  private boolean Debug=MainWin.Application.getTokenValueAsBool("DebugTAbstractDriver");

  public TApplication Application;
  public TAppDriversObject AppDriversObject;
  public int Mode;                   // driver open mode, 1 = edit mode
  public TAspectDriver AspectDriver; // the Aspect table that currently is attached to this driver.
  public TDriverStruct DriverStruct; // the structure information for this driver, including number and format of fields
  public TFormulaEvaluator FormulaEvaluator;
  public TUndoManager undoManager;
  public ArrayList arDriverListeners;   // objects implementing TDriverListenerInterface.
  public String FileName;            // the name of the file the driver is read from.  This has to be the full file name, including its directory.
  public int RecordSize;             // number of bytes in each record.
  public int MaxRecords;
  public int intNewRecordSeed;       // record number to check first when looking for a deleted record.
  public boolean IsLocal;            // true if the data is on the local disk
  public boolean IsWriteable;        // if true, then put operations are allowed.
  public boolean Modified;           // set to true if record data has been modified
  public boolean BufferOn;           // set to true to enable read and write buffering
  public boolean AIsWrappedDriver;
  private boolean HasHeader;           // indicates there is a header
  public int HeaderSize;             // size of header, in bytes.  The records start at this offset in the file.
  public boolean IsFiltered;         // if this table is filtered, set to true.
  public Hashtable arComboBoxColl;    // collections used by this driver.
  public double rand;                // used for debugging, gives driver a unique id
  public Date dtOpened;              // date the driver was opened
  private String KeyExpression;      // used for getting keys
  public TPerformanceFileMark PerformanceMark;
  public Hashtable hProfileFieldReadCount;
  public Hashtable hProfileFieldReadMs;

  private ArrayList arDraroTiaThreads;  // threads that are currently executing. Need to hold thread objects in case we need to msg a thread
  boolean DisplayedNullEvaluationMessage;

  public TAbstractDriver()
  {
    Application=null;
    AppDriversObject=null;
    Mode=0;
    AspectDriver=null;
    DriverStruct=null;
    FormulaEvaluator=null;
    undoManager=null;
    arDriverListeners=null;
    FileName="";
    RecordSize=0;
    MaxRecords=0;
    intNewRecordSeed=0;
    IsLocal=false;
    IsWriteable=true;
    Modified=false;
    BufferOn=true;
    AIsWrappedDriver=false;               // this flag is set if this driver was wrapped up in another TAbstractDriver
    HasHeader=false;
    HeaderSize=0;
    IsFiltered=false;
    arComboBoxColl=null;
    rand=Math.random();
    dtOpened=new Date();
    KeyExpression=null;
    PerformanceMark=null;
    hProfileFieldReadCount=null;
    hProfileFieldReadMs=null;
    arDraroTiaThreads=new ArrayList();
    DisplayedNullEvaluationMessage=false;
  }

  /**
   *  Create an instance of the driver for the given application driver definition.
   * @param AApplication the application
   * @param AAppDriversObject the driver definition
   * @param AMode the driver open mode
   * @param ADebug not used
   */
  public TAbstractDriver(TApplication AApplication,TAppDriversObject AAppDriversObject,int AMode,boolean ADebug)
  {
    this();
    Application=AApplication;
    AppDriversObject=AAppDriversObject;
    Mode=AMode;

    if (AppDriversObject != null)
    {
      FileName=AApplication.parse_tokens(AAppDriversObject.FileName.toString());

      String cname = this.getClass().getName();

      if ((cname.indexOf("TExecScriptDriver") >= 0) ||
          (cname.indexOf("TConsolidatedHorzDriver") >= 0) ||
          (cname.indexOf("TConsolidatedVertDriver") >= 0) ||
          (cname.indexOf("TPivotTableDriver") >= 0) ||
          (AppDriversObject.ExternalDriverstruct.trim().length() > 0) ||
          ((AppDriversObject.DriverParams.toUpperCase().indexOf("TRANSPOSE=TRUE") >= 0)))
            DriverStruct=new TDriverStruct(Application,AppDriversObject.StructureIndex.toString(),AppDriversObject.DriverParams);
          else
            DriverStruct=TDriverStruct.getDriverStruct(AAppDriversObject,AppDriversObject.StructureIndex.toString(),AppDriversObject.DriverParams,true);

      RecordSize=DriverStruct.RecordSize;
      if (RecordSize==0) {
        MainWin.appendToLog("TAbstractDriver","init",Thread.currentThread(),null,4,"Record size is 0 in driver: "+AppDriversObject.DriverID);
      }
      FormulaEvaluator=new TFormulaEvaluator(Application,DriverStruct,this);
    }
  }

  public void dispose()
  {
    if ((isModified()) && (Mode==1))
    {
      updateSourceFile();
    }

    if (arDriverListeners!=null)
    {
      arDriverListeners.clear();
    }

    arDraroTiaThreads.clear();

    clearBuffer();

    if (arComboBoxColl!=null)
    {
      arComboBoxColl.clear();
    }

    if (FormulaEvaluator!=null)
      FormulaEvaluator.dispose();

    TExternalData.getInstance().removeRequestor(this);

    if (undoManager!=null)
    {
      undoManager.dispose();
    }

    if (PerformanceMark!=null)
    {
      PerformanceMark.destroy();
    }
  }

  /**
   *  Returns the physical record size, in bytes.
   * @return the physical record size
   */
  public int getPhysicalRecordSize() { return RecordSize; }

  /**
   * Make this driver maintain a hashtable of field id's and their counts for the number of fields read.
   */
  public void enableFieldProfile()
  {
    if (hProfileFieldReadCount==null)
    {
      hProfileFieldReadCount=new Hashtable();
      hProfileFieldReadMs=new Hashtable();
    }
    else
    {
      hProfileFieldReadCount.clear();
      hProfileFieldReadMs.clear();
    }
  }

  public void writeFieldProfile()
  {
    if (hProfileFieldReadCount!=null)
    {
      String s=Application.getTokenValue("temporary_files")+AppDriversObject.DriverID+"_"+dateutil.formatDate(new Date(),"MMddyyyyHHmm")+".profile";
      String s1=Application.getTokenValue("temporary_files")+AppDriversObject.DriverID+".profile";
      System.out.println("TAbstractDriver writeFieldProfile to:"+s);

      String content="Count\tMS\tFieldID\r\n";
      String k;
      for (Enumeration<String> e=hProfileFieldReadCount.keys();e.hasMoreElements();)
      {
        k=e.nextElement();
        content+=((Integer)hProfileFieldReadCount.get(k)).toString()+"\t"+((Integer)hProfileFieldReadMs.get(k)).toString()+"\t"+k+"\r\n";
      }

      System.out.println("write to file.  s len="+content.length());
      TAsciiOutput.writeContent(s,content);    // time-stamped profile file
      TAsciiOutput.writeContent(s1,content);   // latest profile file for the driver
    }
    else
      System.out.println("TAbstractDriver hProfileFieldReadCount=null");
  }

  /**
   * Returns the structure that describes the format of this driver.
   *
   * @return DriverStruct the structure describing the driver
   */
  public TDriverStruct getDriverStruct() { return DriverStruct; }
  public void setDriverStruct(TDriverStruct ADriverStruct)
  {
    DriverStruct=ADriverStruct;
    RecordSize=DriverStruct.RecordSize;
    FormulaEvaluator=new TFormulaEvaluator(Application,DriverStruct,this);
  }

  /**
   * Updates the disk version of this driver, usually called after data has changed.
   * @return 0=success
   */
  public int updateSourceFile() { return 0; }

  public void createUndoManager()
  {
    if (undoManager==null)
    {
      undoManager=new TUndoManager(this);
    }
  }

  /**
   * @return the filename the driver is reading its data from, if any
   */
  public String getFileName() { return FileName; }

  public Date getTimeOpened() { return dtOpened; }

  public Date getFileModified()
  {
    File f=new File(FileName);
    if (f.exists())
      return new Date(f.lastModified());
    else
      return new Date(0);
  }

  /**
   *
   * @return the DriverParams associated with this driver.
   */
  @Override
  public String getDriverParams()
  {
    if (AppDriversObject==null) return "";
    return AppDriversObject.DriverParams;
  }

  public void setDriverParams(String ADriverParams)
  {
    if (AppDriversObject != null)
      AppDriversObject.DriverParams=ADriverParams;
  }

  /**
   * Returns the open mode for this driver.
   * @return the driver mode
   */
  public int getMode() { return Mode; }

  /**
   * Returns the formula to use for retrieving the primary key for this driver.
   * @return the primary key for this driver
   */
  public String getKeyExpression()
  {
    if (KeyExpression!=null) return KeyExpression;

    KeyExpression=charutil.getParamValue(getDriverParams(),"KeyExpression",'|');
    if (KeyExpression.length()==0)
    {
      if (DriverStruct.getField("ID")!=null)
      {
        KeyExpression="ID";
        String s=getDriverParams(); if (s.length()>0) s+="|"; s+="KeyExpression="+KeyExpression;
      }
      else
        MainWin.appendToLog("TAbstractDriver","getKeyExpression",Thread.currentThread(),null,4,"No Key Expression defined for driver: "+AppDriversObject.DriverID);
    }
    return KeyExpression;
  }

  /**
   *
   * @return the AppDriversObject record that defined this driver.
   */
  public TAppDriversObject getAppDriversObject() { return AppDriversObject; }

  /**
   * Returns a collection of commands that are valid for the current driver.
   * A command can either be a class file path of a driver command or
   * one of the native commands.
   *
   * @return a collection of supported driver commands.
   */
  public ArrayList getSupportedDriverCommands()
  {
    ArrayList c=new ArrayList();
    if ((isLocal())&&(isWriteable()))
    {
      c.add("AppendRecord");
      c.add("CutRecords");
      c.add("Delete");
      c.add("DuplicateRecords");
      c.add("Edit");
      c.add("InsertCopiedRecords");
      c.add("MoveUp");
      c.add("MoveDown");
      c.add("InsertRecord");
      c.add("CutCells");
      c.add("DeleteCells");
      c.add("PasteCells");
      c.add("PasteRecords");
      c.add("Replace");
      c.add("/drarotia/core/TDraroTiaSelect.class");
      c.add("/drarotia/core/TDraroTiaAddFiles.class");
      c.add("/drarotia/core/TDraroTiaEditRecordWizard.class");
      c.add("/drarotia/common/TDraroTiaEmailReceive.class");
      c.add("/drarotia/common/TDraroTiaEmailSend.class");
      c.add("DriverWhoIsForRecord");
    }
    c.add("CopyRecords");   // available for read-only drivers too
    c.add("CopyCells");
    c.add("Note");
    c.add("Display");
    c.add("Search");
    c.add("RefreshTable");
    c.add("LoadDisplay");
    c.add("LoadAsSpreadsheet");
    c.add("ExportToAscii");
    c.add("AddToViews");
    c.add("/drarotia/core/TDraroTiaPrintPreview.class");
    c.add("/drarotia/common/TDraroTiaDriverInformation.class");
    c.add("/drarotia/common/TDraroTiaFtpTransfer.class");
    c.add("/drarotia/common/TDraroTiaGoogleMap.class");
    c.add("/drarotia/common/TDraroTiaMapQuestMap.class");
    c.add("/drarotia/common/TDraroTiaMtCadastralMap.class");
    c.add("/drarotia/common/TDraroTiaMtDNRC.class");

    if (getUndoManager()!=null)
    {
      c.add("Undo");
      c.add("Redo");
    }

    return c;
  }

  public int getMaxRecords() { return MaxRecords; }
  public void setMaxRecords(int ANumRecords) { MaxRecords=ANumRecords; }

  /**
   * Sets the TAspectDriver that points to this TAbstractDriver.
   * A value of null is allowed when no AspectDriver is assigned.
   *
   * @param AAspectDriver
   */
  public void setAspectDriver(TAspectDriver AAspectDriver)
  {
    AspectDriver=AAspectDriver;
    if (FormulaEvaluator!=null) FormulaEvaluator.setAspectDriver(AAspectDriver);
  }

  /**
   * @return the TAspectDriver attached to this driver
   */
  public TAspectDriver getAspectDriver()
  {
    return AspectDriver;
  }

  /**
   * @param ADriverListenerInterface - object that will be notified this driver is changed.
   */
  public void addDriverListener(TDriverListenerInterface ADriverListenerInterface)
  {
    if (arDriverListeners==null) arDriverListeners=new ArrayList();
    arDriverListeners.add(ADriverListenerInterface);
  }

  public void notifyListeners(int AEventType,String ARecordID,Object AOldValue,Object ANewValue)
  {
    if (arDriverListeners==null) return;

    TDriverListenerEvent evt=new TDriverListenerEvent(this,AEventType,ARecordID,AOldValue,ANewValue);
    for (int i=0;i<arDriverListeners.size();i++)
      ((TDriverListenerInterface)arDriverListeners.get(i)).dataChanged(evt);
  }

  public boolean isValid()
  {
    return true;
  }

  /**
   * @return true if the current driver is modified.
   */
  public boolean isModified() { return Modified; }
  public void setModified(boolean AModified) { Modified=AModified; }

  /**
   *  This is a procedure that is used when the system needs to create an empty, well-formed table.
   */
  public void f_create() {  }

  /**
   * This is a procedure that is used when the system needs to make the file editable.
   */
  public int makeEditableFile() throws IOException
  {
    return 0;
  }

  /**
   * Called when the timer of the table elapses.
   */
  public int executeTimerEvent(TScrollTable ATable)
  {
    return 0;
  }

  /**
   * When a driver is closing, Aspect calls this method to allow the driver to prompt the user to save changes.
   * This method should return true to ok to close, or false to cancel the close operation.
   * @return true if its ok to close
   */
  public boolean verifySaveChanges()
  {
    return true;
  }

  public TFormulaEvaluator getFormulaEvaluator()
  {
    return FormulaEvaluator;
  }

  public void setFormulaEvaluator(TFormulaEvaluator AFormulaEvaluator)
  {
    FormulaEvaluator=AFormulaEvaluator;
  }

  /**
   *
   * @param ID field id
   * @return the TDriverStructRecord object that is the description of the field.
   */
  public TDriverStructRecord getDriverStructRecord(String ID)
  {
    return DriverStruct.getField(ID);
  }
  public TDriverStructRecord getDriverStructRecord(int FieldNumber)
  {
    if ((FieldNumber<0)||(FieldNumber>=DriverStruct.FieldColl.size())) return null;
    TDriverStructRecord DSRec=(TDriverStructRecord)DriverStruct.FieldColl.get(FieldNumber);
    return DSRec;
  }

  /**
   * If AppDriversObject.VirtualIndexField is defined for this driver, this method returns the DSRec
   * of the field that contains the virtual index.
   * @return the DSRec of the field that contains the virtual index
   */
  public TDriverStructRecord getVirtualIndexField()
  {
    TDriverStructRecord DSRec=null;

    if (AppDriversObject==null) return null;

    if (charutil.nullstr(AppDriversObject.VirtualIndexField)) return null;

    String VirtualIndexField=AppDriversObject.VirtualIndexField;
    DSRec=DriverStruct.getField(VirtualIndexField);
    if (DSRec==null) return null;
    if (DSRec.FieldType!=7)
    {
      MainWin.appendToLog("TAbstractDriver","getVirtualIndexField",Thread.currentThread(),null,4,"Virtual index field '"+VirtualIndexField+"' must be a long data type in driver: "+AppDriversObject.DriverID);
      return null;
    }

    return DSRec;
  }

  /**
   * Returns next available virtual index value.
   * @return next available virtual index value.
   */
  public int getNextVirtualIndex()
  {
    int MaxVirtualIndex=-1;
    TDriverStructRecord DSRec=getVirtualIndexField();
    if (DSRec==null) return -1;

    Integer intVirtualIndex=null;
    for (int i=0;i<getRecordCount();i++)
    {
      intVirtualIndex=(Integer)getField(DSRec,i);
      MaxVirtualIndex=Math.max(MaxVirtualIndex,intVirtualIndex.intValue());
      if (AppDriversObject.DriverID.toString().equalsIgnoreCase("Greenlight_UI_Embedded_View"))
          System.out.println("getNextVirtualIndex "+i+"\t"+intVirtualIndex.toString());
    }
    if (AppDriversObject.DriverID.toString().equalsIgnoreCase("Greenlight_UI_Embedded_View"))
    System.out.println("getNextVirtualIndex returns "+(MaxVirtualIndex+1));
    return MaxVirtualIndex+1;
  }

  public int getRecordCount()
  {
    return 0;
  }

  public int getFieldCount()
  {
    return DriverStruct.FieldColl.size();
  }

  public void setHasHeader(boolean AHasHeader) { HasHeader=AHasHeader; }
  public void setHeaderSize(int AHeaderSize) { HeaderSize=AHeaderSize; }

  public void getFileHeader() {  }

  public static boolean isString(int AFieldType)
  {
    switch (AFieldType)
    {
      case 3:        return true;

      case 11:       return true;

      case 15:       return true;

      case 20:       return true;

      case 22:       return true;

      case 24:       return true;

      case 26:       return true;

    }

    return false;
  }

  /**
   *
   * @return true if the data is on the local disk
   */
  public boolean isLocal() { return IsLocal; }

  public boolean isWriteable() { return IsWriteable; }

  /**
   * Determines if the record at ARecordNumber matches the delete expression.
   *
   * @param ARecordNumber the record number
   * @param ASearchExpression the expression to evaluate
   * @return true if ASearchExpression is not empty and matches at ARecordNumber
   */
  public boolean isDeleted(int ARecordNumber,StringBuilder ASearchExpression)
  {
    if (ASearchExpression==null) return false;
    if (charutil.nullstr(ASearchExpression)) return false;

    // evaluate the search expression.
    if (isInFilter(ARecordNumber,ASearchExpression)) return true;
    return false;
  }

  public boolean isDeleted(int ARecordNumber,String ASearchExpression)
  {
    return isDeleted(ARecordNumber,new StringBuilder(ASearchExpression));
  }
  /**
   *  Returns true if the record is deleted, false if it is active.
   * @param ARecordNumber the record number to evaluate
   * @return true if the record is deleted, else false
   */
  public boolean isDeleted(int ARecordNumber)
  {

    return isDeleted(ARecordNumber,AppDriversObject.DeleteMask);
  }

  /**
   *
   * @param ARecordNumber
   * @return the value of the key expression for the record at ARecordNumber
   */
  public String getKeyValue(int ARecordNumber)
  {
    return TFormulaEvaluator.convertToString(FormulaEvaluator.getFormulaValue(getKeyExpression(),ARecordNumber,0));
  }

  public String getKeyValue(String AKeyExpression,int ARecordNumber)
  {
    return TFormulaEvaluator.convertToString(FormulaEvaluator.getFormulaValue(AKeyExpression,ARecordNumber,0));
  }

  /**
   * Computes a checksum off the contents of the fields of a record, excluding the virtual fields
   * and the calculated fields.
   *
   * @param ARecordNumber
   * @return checksum for the record
   */
  public int getCheckSum(int ARecordNumber)
  {
    StringBuilder sb=new StringBuilder();
    for (int i=0;i<DriverStruct.FieldColl.size();i++)
    {
      TDriverStructRecord DSRec=(TDriverStructRecord)DriverStruct.FieldColl.get(i);
      if ((DSRec.IsCalculated) || (DSRec.IsVirtual)) continue; // ignore all calculated and virtual fields for checksum generation

      Object o=getField(DSRec,ARecordNumber);
      if (o!=null)
      {
        sb.append(objectutil.convertFieldTypeToString(DSRec.FieldType,o));
      }
    }
    return charutil.getHashCode(sb.toString());
  }

  public int getCheckSum(int ARecordNumber,String[] AFieldName)
  {
    StringBuilder sb=new StringBuilder();

    TDriverStructRecord DSRec=null;
    for (int i=0;i<AFieldName.length;i++)
    {
      DSRec=DriverStruct.getField(AFieldName[i]);
      if (DSRec==null)
      {
        MainWin.appendToLog("TAbstractDriver","getCheckSum",Thread.currentThread(),null,4,"Invalid field in getCheckSum: "+AFieldName[i]);
        continue;
      }

      Object o=getField(DSRec,ARecordNumber);
      if (o!=null) sb.append(objectutil.convertFieldTypeToString(DSRec.FieldType,o));
    }
    return charutil.getHashCode(sb.toString());
  }

  public boolean isFiltered() { return IsFiltered; }

  /**
   * Evaluates a filter expression using the Aspect formula syntax for a record.
   *
   * @param ARecordNumber the record number to evaluate
   * @param AExpression the expression using Aspect formula syntax
   * @return true if AExpression is empty or true for the current record.
   */
  public boolean isInFilter(int ARecordNumber,StringBuilder AExpression)
  {
    if (AExpression.length()==0) return true;
    Object o=FormulaEvaluator.getFormulaValue(AExpression,ARecordNumber,0);
    if ((o instanceof Boolean) && ((Boolean)o).booleanValue()) return true;
    return false;
  }

  public boolean isInFilter(int ARecordNumber,String AExpression)
  {
    return isInFilter(ARecordNumber,new StringBuilder(AExpression));
  }

  /**
   * Given an AExpression that evaluates to a boolean,
   * returns an array of all the record numbers that match
   *
   * @param AExpression An Aspect expression.
   * @return an array of record numbers that match AExpression
   */
  public int[] getMatchingRecords(String AExpression)
  {
    ArrayList c=new ArrayList();
    int[] iMatches;
    int i;
    StringBuilder sbExpression=new StringBuilder(AExpression);

    for (i=0;i<getRecordCount();i++)
    {
      if (!isDeleted(i))
        if (isInFilter(i,sbExpression))
          c.add(i);
    } // forloop

    iMatches = new int[c.size()];
    for (i=0;i<c.size();i++)
      iMatches[i]=((Integer)c.get(i)).intValue();
    return iMatches;

  }

  /**
   *  Looks for a record that matches an AExpression, starting at AStartingRecord.
   *
   * @param AExpression The Aspect expression to evaluate
   * @param AStartingRecord The first line to examine.  If less than 0, starts at line 0.
   * @return the first record that matches AExpression
   */
  public synchronized int getMatchingRecord(String AExpression,int AStartingRecord)
  {
    StringBuilder sbExpression=new StringBuilder(AExpression);
    int StartingRecord=AStartingRecord;
    int TotalRecords=getRecordCount();

    if (StartingRecord<0) StartingRecord=0;
    for (int iLine=StartingRecord;iLine<TotalRecords;iLine++)
    {
      if (!isDeleted(iLine))
        if (isInFilter(iLine,sbExpression)) return iLine;
    } // forloop
    return -1;
  }

  /**
   *  Enables the driver to modify the way the description is displayed.
   * @param  ARecordNumber the index of the current record
   * @param  AValue the current value of the description
   * @return the new description for the field
   */
  public String getFieldDescription(int ARecordNumber,String AValue)
  {
    return AValue;
  }

  public String getFieldTooltip(int ARecordNumber,String AValue)
  {
    return AValue;
  }

  /**
   *
   * @param ACol
   * @param AShiftPressed
   * @param ADriverStruct
   * @return 0
   */
  public int mouseClickedOnTableHeader(int ACol,boolean AShiftPressed,TDriverStruct ADriverStruct)
  {
    return 0;
  }

  /**
   *  Get the minimum value for the field.
   * @param ADSRec the field description
   * @param ARecordNumber which record of the field
   * @return the minimum value
   */
  public Integer getMinValue(TDriverStructRecord ADSRec,int ARecordNumber) {  return null;  }
  public Integer getMaxValue(TDriverStructRecord ADSRec,int ARecordNumber) {  return null;  }

  /**
   * Each external data field can have a unique file name, given by a formula in the field
   * declaration.  If not, a default filename will be used.
   *
   * @param ADSRec the structure record for this external data field
   * @param ARecordNumber the record number the field is on.
   * @return the filename to use for getting external data
   */
  public String getExternalDataFilename(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    if (ADSRec.External_Data_Filename.trim().length()==0)
    {
      if (FileName.length()==0) return "";
      return FileName+".adn";
    }
    else
    {
      Object o=FormulaEvaluator.getFormulaValue(ADSRec.External_Data_Filename,ARecordNumber,0);
      if (o!=null) o=TFormulaEvaluator.convertToString(o).trim();
      return (String)o;
    }
  }

  /**
   * The key for each external data element is the value of the ADSRec.External_Data_Key formula.
   * @param ADSRec the structure record for this external data field
   * @param ARecordNumber the record number the field is on.
   * @return a unique key that describes the unique ID of the external data
   */
  public String getExternalDataKey(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    Object o=FormulaEvaluator.getFormulaValue(ADSRec.External_Data_Key,ARecordNumber,0);
    if (o!=null) o=TFormulaEvaluator.convertToString(o).trim();
    return (String)o;
  }

  /**
   * Retrieves the external data for the record.
   * @param ADSRec the external data
   * @param ARecordNumber
   * @return an object of the desired Java type.
   */
  public Object getExternalData(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    String ExternalDataFilename=getExternalDataFilename(ADSRec,ARecordNumber);
    if (ExternalDataFilename.length()==0)
    {
      MainWin.appendToLog("TAbstractDriver","getExternalData",Thread.currentThread(),null,4,"Missing filename for external data field: "+ADSRec.FullID);
      return null;
    }

    String ExternalDataKey=getExternalDataKey(ADSRec,ARecordNumber);
    if (ExternalDataKey.length()==0)
    {
      MainWin.appendToLog("TAbstractDriver","getExternalData",Thread.currentThread(),null,4,"Missing key for external data field: "+ADSRec.FullID);
      return null;
    }

    String s=TExternalData.getInstance().getField(this,ExternalDataFilename,"",ADSRec.FullID,ExternalDataKey);
    Object o=null;

    // convert the stored string to the type of the field
    switch (ADSRec.FieldType)
    {
      case 1: case 16: case 19: case 25:
        if (charutil.strcmpi(s,"true")==0) o=new Boolean(true); else { o=new Boolean(false); }  break;
      case 2:                  o=new Integer(charutil.unsignedByteToInt(charutil.byteval(s)));       break;
      case 3: case 11: case 15: case 20: case 22: case 24: case 26:
                               o=s;  break;
      case 4:                  o=new Integer(charutil.shortval(s));         break;
      case 5:                  o=new Integer(charutil.unsignedShortToInt(charutil.shortval(s)));  break;
      case 6: case 7:          o=new Integer(charutil.ival(s));      break;
      case 8:                  o=new Float(charutil.fval(s));                           break;
      case 9: case 12:         o=new Double(charutil.dval(s));    break;
      case 10: case 13: case 18: case 21:
                               o=dateutil.parseDate(s);  break;
    }
    return o;
  }


  public boolean putExternalData(TDriverStructRecord ADSRec,int ARecordNumber,Object AValue)
  {
    String ExternalDataFilename=getExternalDataFilename(ADSRec,ARecordNumber);
    if (ExternalDataFilename.length()==0)
    {
      MainWin.appendToLog("TAbstractDriver","getExternalData",Thread.currentThread(),null,4,"Missing filename for external data field: "+ADSRec.FullID);
      return false;
    }

    String ExternalDataKey=getExternalDataKey(ADSRec,ARecordNumber);
    if (ExternalDataKey.length()==0)
    {
      MainWin.appendToLog("TAbstractDriver","getExternalData",Thread.currentThread(),null,4,"Missing key for external data field: "+ADSRec.FullID);
      return false;
    }

    String s=TFormulaEvaluator.convertToString(AValue);

    System.out.println("TAbstractDriver putExternalData ExternalDataFilename="+ExternalDataFilename+" DSRec.FullID="+ADSRec.FullID+" ExternalDataKey="+ExternalDataKey+" s="+s);

    TExternalData.getInstance().putField(this,ExternalDataFilename,"",ADSRec.FullID,ExternalDataKey,s);
    return true; // always indicate success for now.
  }

  public boolean deleteExternalData(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    System.out.println("TAbstractDriver deleteExternalData: "+ADSRec.FullID);
    String ExternalDataFilename=getExternalDataFilename(ADSRec,ARecordNumber);
    if (ExternalDataFilename.length()==0)
    {
      MainWin.appendToLog("TAbstractDriver","getExternalData",Thread.currentThread(),null,4,"Missing filename for external data field: "+ADSRec.FullID);
      return false;
    }

    String ExternalDataKey=getExternalDataKey(ADSRec,ARecordNumber);
    if (ExternalDataKey.length()==0)
    {
      MainWin.appendToLog("TAbstractDriver","getExternalData",Thread.currentThread(),null,4,"Missing key for external data field: "+ADSRec.FullID);
      return false;
    }

    System.out.println("TAbstractDriver deleteExternalData calling TExternalData.deleteField");
    return TExternalData.getInstance().deleteField(this,ExternalDataFilename,"",ADSRec.FullID,ExternalDataKey);
  }

  /**
   *  Calculates a field based on its formula and converts the result to the type of the field.
   * null is returned if the record cannot be evaluated.
   *
   * @param ADSRec the structure description of the field
   * @param ARecordNumber the current record
   * @return the calculated value
   */
  public Object calculateField(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    int VarType;
    Object CalcValue;
    Object result=null;

    CalcValue=FormulaEvaluator.getFormulaValue(ADSRec.Formula,ARecordNumber,0,ADSRec);
    if (CalcValue!=null)
    {
      VarType=TFormulaEvaluator.getVariableType(CalcValue);

      // string result
      if (VarType==2)
      {
        String S=(String)CalcValue;
        switch (ADSRec.FieldType)
        {
          case 1: case 16: case 19: case 25:
            if (charutil.strcmpi(S,"true")==0) result=new Boolean(true); else { result=new Boolean(false); }  break;
          case 2:                  result=new Integer(charutil.unsignedByteToInt(charutil.byteval(S)));       break;
          case 3: case 11: case 15: case 20: case 22: case 24: case 26:
                                   result=S;      break;
          case 4:                  result=new Integer(charutil.shortval(S));         break;
          case 5:                  result=new Integer(charutil.unsignedShortToInt(charutil.shortval(S)));  break;
          case 6: case 7:          result=new Integer(charutil.ival(S));      break;
          case 8:                  result=new Float(charutil.fval(S));                           break;
          case 9: case 12:         result=new Double(charutil.dval(S));    break;
          case 10: case 13: case 18: case 21:
                                   result=dateutil.parseDate(S);  break;
        }
      }

      // boolean result
      if (VarType==3)
      {
        String S=CalcValue.toString();
        int I=((Boolean)CalcValue).booleanValue()?1:0;
        switch (ADSRec.FieldType)
        {
          case 1: case 19: case 25:  result=(Boolean)CalcValue;   break;
          case 2:                    result=new Integer(charutil.unsignedByteToInt((byte)I)); break;
          case 3: case 11: case 15: case 20: case 22: case 24: case 26:
                                     result=S;  break;
          case 4: case 5:            result=new Integer((short)I); break;
          case 6: case 7:            result=new Integer(I);  break;
          case 8:                    result=new Float(I); break;
          case 9: case 12:           result=new Double(I); break;
          case 10: case 13: case 18: case 21: result=null; break;
          case 16:                   result=new Byte((byte)I); break;
        }
      }

      // numeric result
      if (VarType==0)
      {
        double d=((Double)CalcValue).doubleValue();
        switch (ADSRec.FieldType)
        {
          case 1: case 16: case 19: case 25: result=new Boolean(d!=0.0);     break;
          case 2:                    result=new Integer(charutil.unsignedByteToInt((byte)(int)d)); break;
          case 3: case 11: case 15: case 20: case 22: case 24: case 26:
                                     result=Double.toString(d);  break;
          case 4:                    result=new Integer((short)(int)d); break;
          case 5:                    result=new Integer(charutil.unsignedShortToInt((short)(int)d)); break;
          case 6: case 7:            result=new Integer((int)d);  break;
          case 8:                    result=new Float((float)d); break;
          case 9: case 12:           result=new Double(d); break;
          case 10: case 13: case 18: case 21: result=new Date(); break;
        }
      }

      // date result
      if (VarType==1)
      {
        Date DT=(Date)CalcValue;
        long L=DT.getTime();

        switch (ADSRec.FieldType)
        {
          case 1: case 16: case 19: case 25: result=new Boolean(L!=0);     break;
          case 2:                    result=new Integer(0); break;
          case 3: case 11: case 15: case 20: case 22: case 24: case 26:
                                     result=new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format((java.util.Date)CalcValue); break;
          case 4: case 5:            result=new Integer(0); break;
          case 6: case 7:            result=new Integer(0);  break;
          case 8:                    result=new Float(0.0F); break;
          case 9: case 12:           result=new Double(L); break;
          case 10: case 13: case 18: case 21: result=CalcValue; break;
        }
      }

    }
    else
    {
      if (!DisplayedNullEvaluationMessage)
      {
        if (ADSRec.Formula.trim().length()>0)
        {
          String S="calculateField returns null for "+ADSRec.ID;
          S+=" R="+ARecordNumber;

          if (AppDriversObject == null)
            S+=" AppDriversObject=null";
          else
            S+=" Driver="+AppDriversObject.DriverID.toString();
          S+=" Driver Params: "+this.getDriverParams();
          S+=" Formula="+ADSRec.Formula;
          System.out.println(S);
          MainWin.appendToLog("TAbstractDriver","calculateField",Thread.currentThread(),null,4,S);
          DisplayedNullEvaluationMessage=true;
        }
      }

    }

    return result;
  }

  /**
   *  Returns an object representing the field AFieldID of a record.
   *
   * @param AFieldID the id of the field
   * @param ARecordNumber the current record
   * @return The object representing the current field, suitable for displaying in a table
   * @see TDriverStruct
   */
  public synchronized Object getField(String AFieldID,int ARecordNumber)
  {
    TDriverStructRecord DSRec=DriverStruct.getField(AFieldID);
    if (DSRec==null)
    {
      System.out.println("TAbstractDriver getField DSRec is null for ID: "+AFieldID);
      return null;
    }
    return getField(DSRec,ARecordNumber);
  }

  public synchronized Object getField(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    return null;
  }

  /**
   * Returns the field data for use in tables.
   * @param ADSRec structure describing the field
   * @param ARecordNumber
   * @return the field data, suitable for tables.
   */
  public synchronized Object getFieldForTable(TDriverStructRecord ADSRec,int ARecordNumber)
  {
    return getField(ADSRec,ARecordNumber);
  }


  /**
   * Enables or disables buffering of record data.
   * @param ABufferOn true to enable caching, false to bypass it.
   */
  public void setBufferOn(boolean ABufferOn) { BufferOn=ABufferOn; }

  /**
   *  Empties the read buffer for the data.
   */
  public void clearBuffer() {}

  /**
   *  Writes the contents of the current buffer to disk if needed.
   */
  public void clearWriteBuffer() { }

  public void notifyRecordDelete() { this.intNewRecordSeed=0; }

  /**
   * Initializes a new record, reusing a deleted record if the insert mode allows it,
   * and fills its fields with their default values.
   * @return the record number of the new record
   */
  @Override
  public synchronized int initializeNewRecord(boolean AGenerateSeedValues)
  {
    TDriverStructRecord DSRec;
    Object obj;
    StringBuilder sb=new StringBuilder();
    boolean RecordDeleted=false;  // set to true if a deleted record was found for reuse.
    int RecordNum=0;

    // recycle a deleted record if one can be found
    if ((AppDriversObject!=null) && (AppDriversObject.InsertMode==0))
    {
      for (int i=intNewRecordSeed,m=getRecordCount();(RecordDeleted==false) && (i<m);i++)
      {
        if (isDeleted(i))
        {
          RecordNum=i;
          RecordDeleted=true;
        }
      }
      clearBuffer();
    }
    if (RecordDeleted==false)
      RecordNum=getRecordCount();
    intNewRecordSeed=RecordNum;

    for (int i=0;i<DriverStruct.FieldColl.size();i++)
    {
      DSRec=(TDriverStructRecord)DriverStruct.FieldColl.get(i);
      if (DSRec.IsVirtual) continue;  // ignore all virtual fields

      sb.setLength(0);
      if (AGenerateSeedValues)
      {
        if ((FormulaEvaluator!=null) && (DSRec.DefaultOnInsert.length()>0) )
        {
          Object o=FormulaEvaluator.getFormulaValue(DSRec.DefaultOnInsert,RecordNum,0);

          if (o!=null)
            sb.append(TFormulaEvaluator.convertToString(o));
        }
      }

      obj=objectutil.convertStringToFieldType(DSRec.FieldType,sb.toString(),RecordNum);
      if (obj==null) System.out.println("Error converting "+DSRec.FullID);
      putField(DSRec,RecordNum,obj);
    }

    return RecordNum;
  }

  public boolean isFieldDefined(String ID)
  {
    TDriverStructRecord DSRec=DriverStruct.getField(ID);

    if (DSRec==null) return false; else return true;

  }

  /**
   * Puts a value into the field AID of a record.
   * @param AID the id of the field
   * @param ARecordNumber record selector
   * @param ANewValue new value to put in the record
   */
  public synchronized int putField(String AID,int ARecordNumber,Object ANewValue)
  {
    return putField(DriverStruct.getField(AID),ARecordNumber,ANewValue);
  }

  /**
   *
   * @param ADSRec structure describing the field in the struct that will be written to the buffer
   * @param ARecordNumber record selector
   * @param ANewValue new value to put in the record
   * @return the line the data was actually written to.
   */
  public synchronized int putField(TDriverStructRecord ADSRec,int ARecordNumber,Object ANewValue)
  {
    return 0;
  }

  /**
   * Enables swapping of two records.
   *
   * @param ARecordNumber1
   * @param ARecordNumber2
   */
  public void swapRecords(int ARecordNumber1,int ARecordNumber2) {  }

  /**
   * Returns the bytes of the line
   * @param ARecordNumber
   * @return byte array of the line.
   */
  public synchronized byte[] getRecord(int ARecordNumber)
  {
    return null;
  }

  /**
   * Puts an array of bytes directly on to the line
   * @param ARecordNumber
   * @param ABytes
   */
  public synchronized void putRecord(int ARecordNumber,byte[] ABytes) {  }

  /**
   *  This method is used to copy the data from another driver.  It allows source files to change formats.
   *
   * @param ASrc the source of the records
   * @param AFieldCopyList a list of the fields to copy from the source (null=use all compatible fields)
   * @param AFieldCopyAlias a list of field=sourcefield renames for the copied fields.  Can be null
   * @return "ok" if the operation was successful, else an error message string
   */
  public String copyDriver(TDriverInterface ASrc,String[] AFieldCopyList,String[] AFieldCopyAlias)
  {
    TDriverStructRecord DSRec,SrcDSRec;

    // hash list that contains the fields that will be copied, and the source names for each of these fields
    Hashtable h=null;

    if (AFieldCopyList!=null)
    {
      h=new Hashtable();
      // create the list of fields that will be copied
      for (int i=0;i<AFieldCopyList.length;i++)
      {
        h.put(AFieldCopyList[i].toUpperCase(),AFieldCopyList[i].toUpperCase());
      } // for_i

      // load the rename list if it exists.
      if (AFieldCopyAlias!=null)
      {
        String[] a;
        for (int i=0;i<AFieldCopyAlias.length;i++)
        {
          a=charutil.getSubStringArray(AFieldCopyAlias[i],'=',true);
          if ((a!=null) && (a.length==2))
          {
            if (h.containsKey(a[0].toUpperCase()))
            {
              h.put(a[0].toUpperCase(),a[1]);
            }
          }
          else
          {
            System.out.println("Error in copyDriver.  Invalid alias field: "+AFieldCopyAlias[i]);
          }
        } // for_i
      }
    }

    f_create(); // initialize the file

    ArrayList acDestRec=new ArrayList();
    ArrayList acSrcRec=new ArrayList();

    // put the fields into the collections that will be copied
    for (int i=0;i<DriverStruct.FieldColl.size();i++)
    {
      DSRec=(TDriverStructRecord)DriverStruct.FieldColl.get(i);
      if (DSRec.IsVirtual) continue;    // ignore all virtual fields
      if (DSRec.IsCalculated) continue; // ignore all calculated fields
      if ((DSRec.IsToken)) continue;    // ignore all token fields

      if ((AFieldCopyList!=null) && (!h.containsKey(DSRec.FullID.toUpperCase()))) continue; // ignore all fields not contained in the copy list

      String SrcFieldName=DSRec.ID;
      if (h!=null)
        SrcFieldName=(String)h.get(DSRec.FullID.toUpperCase());

      SrcDSRec=ASrc.getDriverStructRecord(SrcFieldName);
      if (SrcDSRec==null) continue;   // also ignore destination fields that are not present in the source driver.

      acDestRec.add(DSRec);
      acSrcRec.add(SrcDSRec);
    } // forloop_i

    for (int i=0;i<ASrc.getRecordCount();i++)
    {
      Object o;

      if ((i+1)>=getRecordCount()) initializeNewRecord(true);

      for (int j=0;j<acDestRec.size();j++)
      {
        DSRec=(TDriverStructRecord)acDestRec.get(j);
        SrcDSRec=(TDriverStructRecord)acSrcRec.get(j);
        o=ASrc.getField(SrcDSRec,i);

        if (DSRec.FieldType!=SrcDSRec.FieldType)
          o=objectutil.convertStringToFieldType(DSRec.FieldType,objectutil.convertFieldTypeToString(SrcDSRec.FieldType,o),i);

        putField(DSRec,i,o);
      } // for j
    } // for i

    updateSourceFile();

    return "ok";
  }


  /**
   * Groups the records of the driver; does nothing by default.
   * @param ARecordGroupSetting the grouping setting
   */
  public void packRecords(StringBuilder ARecordGroupSetting)
  {
  }

  public TUndoManager getUndoManager() { return undoManager; }

  public void setUndoRecording(boolean AUndoRecording)
  {
    if (undoManager!=null)
      undoManager.setUndoRecording(AUndoRecording);
  }

  public boolean getUndoRecording()
  {
    if (undoManager!=null)
      return undoManager.getUndoRecording();
    else
      return false;
  }

  public void removeLastUndo()
  {
    if (undoManager!=null)
      undoManager.removeLastUndo();
  }

  /**
   * Will typically get called during the execution of a driver command.
   * @param ALabel display description of the undo operation
   */
  public void beginNewUndoOperation(String ALabel)
  {
    if (undoManager!=null)
      undoManager.beginNewUndoOperation(ALabel);
  }

  public void recordUndoEvent(TDriverStructRecord ADSRec,int ARecord,Object AOldValue,Object ANewValue)
  {
    if (ADSRec.ID.startsWith("Aspect_Displays")) return;

    if ((undoManager!=null) && (undoManager.isRecording()))
    {
      undoManager.addUndoEvent(ADSRec.FullID,ARecord,AOldValue,ANewValue);
    }
  }

  public void undo()
  {
    if (undoManager!=null) undoManager.undo();
  }

  public void redo()
  {
    if (undoManager!=null) undoManager.redo();
  }

  /**
   * Performs a WhoIs operation for the record that is currently selected in ASharedTable
   * If no row is selected, nothing happens.
   *
   * @param ASharedTable table or dialog panel that is selected
   */
  public void getWhoIsForRecord(JComponent ASharedTable)
  {
    int row=-1;
    TAspectDriver AspectDriver=null;

    if (ASharedTable instanceof TScrollTable)
    {
      row=((TScrollTable)ASharedTable).getSelectedRow();
      AspectDriver=((TScrollTable)ASharedTable).AspectDriver;
    }
    else if (ASharedTable instanceof TScrollDialogPanel)
    {
      row=((TScrollDialogPanel)ASharedTable).getRecordNumber();
      AspectDriver=((TScrollDialogPanel)ASharedTable).AspectDriver;
    }

    if ((row<0) || (AspectDriver==null)) return;

    getWhoIsForRecord(AspectDriver.getAbsoluteDiskIndex(row));
  }

  /**
   * Looks up the WhoIs information for the name in the WhoIsLookupName field of a record and
   * stores each returned property in the field with the same id.
   *
   * @param ARecordNumber the record to look up
   */
  public void getWhoIsForRecord(int ARecordNumber)
  {
    TDriverStructRecord DSRec=DriverStruct.getField("WhoIsLookupName");
    if (DSRec==null)
    {
      MainWin.appendToLog("TAbstractDriver","getWhoIsForRecord",Thread.currentThread(),null,4,"Cannot locate field <WhoIsLookupName> in structure.");
      return;
    }

    String LookupName=(String)getField(DSRec,ARecordNumber);
    if ((LookupName.length()>1) && (!netutil.isValidIPAddress(LookupName)))
      LookupName=netutil.getIPAddress(LookupName);

    // only use the part before a '-'
    int p=LookupName.indexOf('-');
    if (p>=0) LookupName=LookupName.substring(0,p);

    if (Debug) MainWin.appendToLog("TAbstractDriver","getWhoIsForRecord",Thread.currentThread(),null,3,"Looking up WhoIs for "+LookupName);

    Properties props=TWhoIs.getWhoIs(LookupName);
    if (props==null)
    {
      if (Debug) MainWin.appendToLog("TAbstractDriver","getWhoIsForRecord",Thread.currentThread(),null,3,"Lookup returns null");
      TDriverStructRecord OrgDSRec=DriverStruct.getField("WhoIsOrgName");
      if (OrgDSRec!=null) putField(OrgDSRec,ARecordNumber,"Unknown");
    }
    else
    {
      for (Enumeration e=props.propertyNames();e.hasMoreElements();)
      {
        String key=(String)e.nextElement();
        String value=props.getProperty(key).trim();   // whois answers pad their values
        TDriverStructRecord PropDSRec=DriverStruct.getField(key);
        if (PropDSRec!=null)
        {
          putField(PropDSRec,ARecordNumber,value);
          if (Debug) MainWin.appendToLog("TAbstractDriver","getWhoIsForRecord",Thread.currentThread(),null,3,"Recording property: "+key+" = "+value);
          continue;
        }
        if (Debug) MainWin.appendToLog("TAbstractDriver","getWhoIsForRecord",Thread.currentThread(),null,3,"Cannot locate field for "+key);
      }
    }
  }

  /** Execute a driver command.
   *
   * @param AParent
   * @param ADraroTia fully qualified class name of the command, or one of the special built-in commands.
   * @param ADraroTiaParams Parameters passed to the command.
   */
  public String executeDriverCommand(final JComponent AParent,final String ADraroTia,String ADraroTiaParams)
  {
    TAbstractDraroTia dc=null;
    String s="ok";

    if ((AParent!=null) && (AParent instanceof TScrollTable))
        ((TScrollTable)AParent).stopEditing();

    if (Debug) MainWin.appendToLog("TAbstractDriver","executeDriverCommand",Thread.currentThread(),null,10,"Driver command = "+ADraroTia+" Params = "+ADraroTiaParams);

    if (ADraroTia.equalsIgnoreCase("DriverWhoIsForRecord"))
    {
      new SwingWorker()
      {
        public Object construct()
        {
          getWhoIsForRecord(AParent);
          return null;
        }
        public void finished()
        {
        }
      }.start();
    }
    else
    {
      try
      {
        TClassLoader l=new TClassLoader();
        System.out.println("executeDriverCommand loadClass:"+ADraroTia);
        Class cl=null;
        if (!ADraroTia.equals("InitStructFromFile"))
            cl=l.loadClass(ADraroTia);  // InitStructFromFile is not loaded as a class here
        if (cl!=null)
        {
          Object o;
          Class[] cArg = new Class[2];
          cArg[0] = String.class;
          cArg[1] = String.class;

          Constructor cd = cl.getConstructor(cArg);

          if (cd!=null)
          {
            o=cd.newInstance(new Object[]{ ADraroTia, ADraroTiaParams });

            if (o!=null)
            {
              dc=(TAbstractDraroTia)o;
              if (AParent!=null)
                dc.setParentComponent(AParent);
              else
                if (AspectDriver!=null) dc.setAspectDriver(AspectDriver);

              if (dc.getHasRequiredFields() && dc.getHasValidProperties())
              {
                  if ((undoManager!=null) && (dc.getDisableUndo()))
                  {
                    undoManager.disableForThread(dc.getThreadName(),true);
                    undoManager.clear();
                  }
                  dc.initialize();
                  synchronized (arDraroTiaThreads) { arDraroTiaThreads.add(dc); }
                  dc.start();
              }

            }
            else
            {
              s="Error initializing driver command object for driver command: "+ADraroTia;
              MainWin.appendToLog("TAbstractDriver","executeDriverCommand",Thread.currentThread(),null,4,s);
            }
          }
          else
          {
              s="Error locating constructor for driver command: "+ADraroTia;
              MainWin.appendToLog("TAbstractDriver","executeDriverCommand",Thread.currentThread(),null,4,s);
          }
        }
        else
        {
          s="Unable to load class for driver command: "+ADraroTia;
          MainWin.appendToLog("TAbstractDriver","executeDriverCommand",Thread.currentThread(),null,4,s);
        }

      }
      catch (Exception e)
      {
        s="Error executing driver command: "+ADraroTia;
        MainWin.appendToLog("TAbstractDriver","executeDriverCommand",Thread.currentThread(),e,3,s);
      }
    }
    return s;
  }

  /**
   * If a command is identified as one that is currently running, this method sends the message
   * to the thread for the command.
   *
   * @param ADraroTia
   * @param AMessage
   */
  public void sendDraroTiaMsg(String ADraroTia,String AMessage)
  {
    StringBuilder driver=new StringBuilder();
    String ADraroTiaClassName="";
    TDraroTiaInterface di;

    String[] sa=dosutil.splitPath(ADraroTia);
    driver.setLength(0); driver.append(sa[1]+sa[2]);
    charutil.replace_char(driver,driver,'/','.');
    charutil.replace_char(driver,driver,'\\','.');
    if (driver.charAt(0)=='.') driver.deleteCharAt(0);
    ADraroTiaClassName=driver.toString();

    for (int i=0;i<arDraroTiaThreads.size();i++)
    {
      di=(TDraroTiaInterface)(arDraroTiaThreads.get(i));
      String DraroTiaID=di.getDriverCommandName();
      System.out.println("TAbstractDriver.sendDraroTiaMsg: DraroTiaID="+DraroTiaID+" ADraroTia="+ADraroTiaClassName);
      if (DraroTiaID.equalsIgnoreCase(ADraroTiaClassName))
      {
        di.msg(AMessage);
      }
    }
  }

  /**
   * A driver cmd thread will invoke this code when it terminates.  This enables the driver to
   * keep a list of commands that are currently executing.
   * @param ADraroTia
   */
  public void msgDraroTiaTerminating(TDraroTiaInterface ADraroTia)
  {
    synchronized (arDraroTiaThreads)
    {
    for (int i=0;i<arDraroTiaThreads.size();i++)
      if (((TDraroTiaInterface)arDraroTiaThreads.get(i)).equals(ADraroTia))
        arDraroTiaThreads.remove(i);
    }
  }

  /**
   * Check if a command is currently running.
   * @param ADraroTia class name of the driver
   * @return true if the command is running.
   */
  public boolean isDraroTiaRunning(String ADraroTia)
  {
    StringBuilder driver=new StringBuilder();
    String ADraroTiaClassName="";
    String[] sa=dosutil.splitPath(ADraroTia);
    driver.setLength(0); driver.append(sa[1]+sa[2]);
    charutil.replace_char(driver,driver,'/','.');
    charutil.replace_char(driver,driver,'\\','.');
    if (driver.charAt(0)=='.') driver.deleteCharAt(0);
    ADraroTiaClassName=driver.toString();

    synchronized (arDraroTiaThreads)
    {
    for (int i=0;i<arDraroTiaThreads.size();i++)
    {
      String DraroTiaID=((TDraroTiaInterface)(arDraroTiaThreads.get(i))).getDriverCommandName();
      if (DraroTiaID.equalsIgnoreCase(ADraroTiaClassName))
      {
        return true;
      }
    }
    }
    return false;
  }


  /**
   * Returns the size in bytes of a field type.
   *
   * @param AFieldType the field type
   * @return the size of the field type, or -1 if the type is unknown
   */
  public static int getFieldSize(int AFieldType)
  {
    int FieldSize;

    switch (AFieldType)
    {
      case 1:     FieldSize=2;     break;
      case 2:     FieldSize=1;     break;
      case 3:     FieldSize=1;     break;
      case 4:     FieldSize=2;     break;
      case 5:     FieldSize=2;     break;
      case 6:     FieldSize=4;     break;
      case 7:     FieldSize=4;     break;
      case 8:     FieldSize=4;     break;
      case 9:     FieldSize=8;     break;
      case 10:    FieldSize=12;    break;
      case 11:    FieldSize=1;     break;
      case 12:    FieldSize=6;     break;
      case 13:    FieldSize=12;    break;
      case 15:    FieldSize=1;     break;
      case 16:    FieldSize=1;     break;
      case 17:    FieldSize=41;    break;
      case 18:    FieldSize=12;    break;
      case 19:    FieldSize=1;     break;
      case 20:    FieldSize=1;     break;
      case 21:    FieldSize=8;     break;
      case 22:    FieldSize=1;     break;
      case 24:    FieldSize=1;     break;
      case 25:    FieldSize=1;     break;
      case 26:    FieldSize=1;     break;
      default:    FieldSize=-1;

    }

    return FieldSize;
  }

  public static String getFieldTypeName(int AFieldType)
  {
    String Result="Unknown";
    switch (AFieldType)
    {
      case 1:     Result="bool";       break;
      case 2:     Result="byte";       break;
      case 3:     Result="char";       break;
      case 4:     Result="int";        break;
      case 5:     Result="word";       break;
      case 6:     Result="dword";      break;
      case 7:     Result="long";       break;
      case 8:     Result="float";      break;
      case 9:     Result="double";     break;
      case 10:    Result="date";       break;
      case 11:    Result="string";     break;
      case 12:    Result="real";       break;
      case 13:    Result="datetime";   break;
      case 15:    Result="note";       break;
      case 16:    Result="bitmap";     break;
      case 17:    Result="structure";  break;
      case 18:    Result="time";       break;
      case 19:    Result="boolean";    break;
      case 20:    Result="filename";   break;
      case 21:    Result="longdate";   break;
      case 22:    Result="binary";     break;
      case 24:    Result="char (null term)";   break;
      case 25:    Result="boolyn";     break;
      case 26:    Result="char (encrypted)";   break;
    }
    return Result;

  }

  public static int getMaxFieldValue(int AFieldType)
  {
    int IValue=0;

    switch (AFieldType)
    {
      case 2:     IValue=(int)Math.pow(2,8)-1;     break;
      case 4:     IValue=(int)Math.pow(2,16)-0;    break;
      case 5:     IValue=(int)Math.pow(2,16)-1;    break;
      case 6:     IValue=(int)Math.pow(2,32)-1;    break;
      case 7:     IValue=(int)Math.pow(2,32)-1;    break;
      case 8:     IValue=(int)Float.MAX_VALUE;     break;
      case 9:     IValue=(int)Float.MAX_VALUE;     break;
      case 12:    IValue=(int)Float.MAX_VALUE;     break;
    }

    return IValue;
  }


  /**
   * Returns the hash table of combo box collections used by the driver.
   */
  public Hashtable getHashComboBoxColl() { return arComboBoxColl; }
  public void setHashComboBoxColl(Hashtable AHashComboBoxColl)
  {
    if (arComboBoxColl!=null) arComboBoxColl.clear();
    arComboBoxColl=AHashComboBoxColl;
  }

  /**
   *  Used for a driver that loads its collections; does nothing by default.
   */
  public void initCollections() { }

  /**
   * Returns the collection for the field ACollectionID.  The field may define an alternate collection
   * by formula.  A filter expression can be given to restrict the data set of the collection.
   *
   * @param ACollectionID ID of the field whose collection is used
   * @param AAlternateWhereExpression if this option is not empty, then a new version of the collection is created instead of using the cached value.
   * @param AFormulaEvaluator evaluates the alternate collection and the filter expression
   * @param ADynamicReloadTrigger passed along to getCollection
   * @param ANoCache if true, the cached collection is not used
   * @param ACollectionOption collection option flag
   * @return the collection, or null
   */
  public TComboBoxColl getComboBoxColl(String ACollectionID,StringBuilder AAlternateWhereExpression,
                            TFormulaEvaluator AFormulaEvaluator,boolean ADynamicReloadTrigger,boolean ANoCache,
                            int ACollectionOption)
  {
    TComboBoxColl Coll=null;
    String cfield="";
    boolean ExistsAlternateWhereExpression=false;

    if (arComboBoxColl==null) arComboBoxColl=new Hashtable();

    // this is to support alternate collections.
    TDriverStructRecord DSRec=(TDriverStructRecord)DriverStruct.getField(ACollectionID);
    if (DSRec!=null)
    {
      cfield=DSRec.CollectionID;

      if ((AFormulaEvaluator!=null) && (DSRec.AlternateCollection.length()>0))
      {
        Object o=AFormulaEvaluator.getFormulaValue(DSRec.AlternateCollection,AFormulaEvaluator.getAltRecordNumber(),0);

        if (o instanceof String) cfield=(String)o;

        if (cfield.length()==0)
        {
          return new TComboBoxColl(false,0);
        }
      }

      if ((AAlternateWhereExpression!=null) && (!charutil.nullstr(AAlternateWhereExpression)))
      { ExistsAlternateWhereExpression=true; }

      if ((!ANoCache) && (!ExistsAlternateWhereExpression))
        Coll=(TComboBoxColl)arComboBoxColl.get(cfield);

      if (Coll==null)
      {
        Coll=Aspect.MainWin.Application.AppCollections.getCollection(cfield,AAlternateWhereExpression,AFormulaEvaluator,ADynamicReloadTrigger,getDriverParams(),"");
        if ((!ANoCache) && (!ExistsAlternateWhereExpression) && (Coll!=null)) arComboBoxColl.put(cfield,Coll);

      }
    }
    else
      System.out.println("ERROR: TDriverStruct.getComboBoxColl - could not find structure field for "+ACollectionID);

    if (Coll==null) System.out.println("TDriverStruct.getComboBoxColl("+ACollectionID+") returns null");

    return Coll;
  }

  /**
   * Fetch a collection object by name that is specific to the driver.  It'll automatically create the collection if it doesn't already exist.
   *
   * @param ACollectionID
   * @param ASelectedValue
   * @param AFormulaEvaluator
   * @param AForceReload
   * @param ACollOpenOptions
   * @return the collection, or null
   */
  public TComboBoxColl getComboBoxColl(String ACollectionID,String ASelectedValue,TFormulaEvaluator AFormulaEvaluator,boolean AForceReload,int ACollOpenOptions)
  {
    TComboBoxColl Coll=null;
    boolean NoCache=false;

    if (arComboBoxColl==null) arComboBoxColl=new Hashtable();

    if ((ASelectedValue!=null) && (!charutil.nullstr(ASelectedValue)))
      NoCache=true;

    if ((!AForceReload) && !NoCache)
        Coll=(TComboBoxColl)arComboBoxColl.get(ACollectionID);

    if (Coll==null)
    {
      Coll=Aspect.MainWin.Application.AppCollections.getCollection(ACollectionID,(ASelectedValue==null)?null:new StringBuilder(ASelectedValue),AFormulaEvaluator,false,getDriverParams(),"");
      if ((!AForceReload) && !NoCache && (Coll!=null)) arComboBoxColl.put(ACollectionID,Coll);
      if (Coll==null)
        MainWin.appendToLog("TAbstractDriver","getComboBoxColl",Thread.currentThread(),null,4,"Error creating collection "+ACollectionID+" in driver "+AppDriversObject.DriverID);
    }

    return Coll;
  }
}
