/*
 * Keeps an editable temporary table of display settings for the table panel held in
 * ActiveTabelPanel, with one record per client field carrying visibility, sort, filter and
 * subtotal options. updateTempFileFromBinary fills the table from a stored display, drops fields
 * the client structure lacks, and appends the client's other visible fields as hidden rows. Users
 * then change the table through the reset, select and move methods, and recordTempFileToBinary
 * writes the kept rows back under a display name. Subtotal types live in arSubtotalType, which is
 * loaded from and saved to the first record, cycled by header clicks on columns 25 to 30 and shown
 * by getFieldDescription.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.files.TBinaryBuffer;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import resources.TAppDisplaysObject;
import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.table.TScrollTablePanel;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TDisplaysFile extends TBinaryBuffer
{
  /**
   * Indexed by subtotal type number; used only to spell out the types in the debug log.
   */
  private static String[] arSubtotalTypeDescription={"sum","count","minimum","maximum","average","stddev" };
  private TMainWin MainWin = Aspect.MainWin;
  /**
   * Field initializers run after the superclass constructor, so Application is already usable
   * here; this flag turns on the appendToLog tracing below.
   */
  private boolean Debug=MainWin.Application.getTokenValueAsBool("DebugTDisplaysFile");
  /**
   * Structure of the client driver whose fields the display records describe; it is taken from
   * ActiveTabelPanel in the constructor.
   */
  public TDriverStruct ClientDriverStruct;
  public TAspectDriver ClientDriver;
  /**
   * Driver-list entry found through the "$SelveLiaFileID" token; its UnparsedID keys every stored
   * display that is read, written or deleted here.
   */
  private TAppDriversObject FileListObj=null;
  /**
   * One subtotal type per subtotal column 25..30 (index = column - 25); each value is a key into
   * SubtotalTypeColl.
   */
  private int[] arSubtotalType;
  private TComboBoxColl SubtotalTypeColl;
  /**
   * Must point at the panel being configured before an instance is built, because the constructor
   * reads its AspectDriver.
   */
  public static TScrollTablePanel ActiveTabelPanel;


  public TDisplaysFile(TApplication parentApp, TAppDriversObject appfile, 
    int runMode, boolean readonly) throws IOException
  {
    super(parentApp, appfile, runMode, readonly);
  
    StringBuilder value = new StringBuilder();
    setUndoRecording(false);

    // All six subtotal columns start at type 0 until updateTempFileFromBinary copies the types
    // from a stored header record.
    arSubtotalType=new int[6];
    for (int i=0;i<6;i++)
      arSubtotalType[i]=0;
    
    //initialize SubtotalTypeColl
    Application.getTokenValue(value, "Collection_Display_Subtotal_Types");
    SubtotalTypeColl = Application.AppCollections.getCollection(value.toString(),
      null,null,false,"","");
    
    Application.getTokenValue(value, "$SelveLiaFileID");
    FileListObj = Application.AppDrivers.
      getAppDriversObject(value);

    ClientDriver=ActiveTabelPanel.AspectDriver;
    ClientDriverStruct = ActiveTabelPanel.AspectDriver.getDriverStruct();
    if (ClientDriverStruct == null)
      System.out.println("TDisplaysFile.init: ClientDriverStruct=null");
  }



  public void dispose()
  {
  }

  /**
   * Returns 1 and does nothing else.
   */
  public int makeEditableFile() throws IOException
  {
    return 1;
  }


  /**
   * Table cell value: for the three field-ID columns the stored ID is replaced by that client
   * field's Description, so an ID naming a field described "Customer" shows "Customer"; an ID the
   * client structure does not know is shown as stored.
   */
  public synchronized Object getFieldForTable(TDriverStructRecord sfs, 
    int RecordNumber)
  {
    Object result = super.getField(sfs, RecordNumber);
   
    //show the description of the referenced client field instead of its ID
    if (sfs.FullID.equalsIgnoreCase("Aspect_Displays_Columns_Structure_FieldID")
      || sfs.FullID.equalsIgnoreCase("Aspect_Displays_Rows_Structure_FieldID")
      || sfs.FullID.equalsIgnoreCase("Aspect_Displays_Subtotals_Structure_FieldID"))
    {
      TDriverStructRecord tempRec = ClientDriverStruct.getField((String)result);
      if (tempRec != null)
      {
        result=tempRec.Description;
      }  
    }    
  
    return result;    
  }
  
  //========================================================================
  //clear the display filters of all records
  public void resetFilters()
  {
    TAppDisplaysObject recObj;
    
    // Each record is read into an object, changed and written back to the same index, so record
    // order and other settings are kept.
    for (int i=0;i<getRecordCount();i++)
    {
      recObj = new TAppDisplaysObject(this,i);
      recObj.FilterOperator[0]=0;
      recObj.FilterOperator[1]=0;
      recObj.FilterValue[0]="";
      recObj.FilterValue[1]="";
      recObj.FilterComparator=0;
      
      recObj.writeToFile(this,i);
    }  
  }
  
  //========================================================================
  //clear the display subtotals of all records
  public void resetSubtotals()
  {
    TAppDisplaysObject recObj;
    
    for (int i=0;i<getRecordCount();i++)
    {
      recObj = new TAppDisplaysObject(this,i);
      // Six subtotal flags and types per record, matching the six subtotal columns; arSubtotalType
      // itself is left unchanged.
      for (int j=0;j<6;j++)
      {
        recObj.Subtotal[j]=false;
        recObj.SubtotalType[j]=0;
      }  
      
      recObj.writeToFile(this,i);
    }  
  }
  
  //========================================================================
  public void selectAll(boolean selected)
  {
    TAppDisplaysObject recObj;
    
    for (int i=0;i<getRecordCount();i++)
    {
      recObj = new TAppDisplaysObject(this,i);
      recObj.IsVisible=selected;
      
      recObj.writeToFile(this,i);
    } 
  }
  

  /**
   * Moves visible records ahead of hidden ones and keeps the relative order inside each group.
   * Each pass stops at its first swap and starts again from record 0. Example: visibility F,T,T
   * becomes T,F,T, then T,T,F, and a pass with no swap ends the loop.
   */
  public void moveSelectedToTop()
  {  
    TAppDisplaysObject recObj;
    TAppDisplaysObject recObjNext;
    boolean sorted;

    do
    {
      sorted = true;
      for (int i=0; sorted && i < getRecordCount()-1; i++)
      { 
        recObj = new TAppDisplaysObject(this,i);
        recObjNext = new TAppDisplaysObject(this,i+1);
        if (recObjNext.IsVisible && !recObj.IsVisible)
        {
          swapRecords(i,i+1);
          sorted = false; 
        }
      }
    }while(!sorted);  
  }

  public boolean deleteDisplay(String displayName)
  {
    // Deletes the stored display of this name for the FileListObj driver and returns the
    // AppDisplays result.
    return Application.AppDisplays.deleteDisplay(displayName, 
      FileListObj.UnparsedID);
  }


  //--------------------------------------------------------
  public void updateTempFileFromBinary(String displayName, boolean adminReadOnly)
  {
    StringBuilder output = new StringBuilder();
    String relation="";
    TDriverStructRecord sfr;
    boolean found;
    TAppDisplaysObject af;
    ArrayList fileRecords;
    TAppDisplaysObject fileRecObj;
    
    if (Debug)
    {  
      String displayNameText;
      if (displayName == null)
        displayNameText = "null";
      else
        displayNameText = displayName;
    
      MainWin.appendToLog("TDisplaysFile", "updateTempFileFromBinary", 
        Thread.currentThread(), null, 10, "Initializing temp display file with: " + displayNameText);
    }
      
    // The dialog only informs the user; loading carries on either way.
    if (adminReadOnly
      && !Application.AppDisplays.isPredefineDisplay(displayName, 
        FileListObj.UnparsedID.toString()))
    {  
      JOptionPane.showMessageDialog(null, "There is a custom display that has no default.",
        "Information...", JOptionPane.INFORMATION_MESSAGE);
    }
      
    //--initiate file list and write new display info
    f_create();
    //retrieve file records from desktop file
    if (Debug)
      MainWin.appendToLog("TScrollDisplayDialog", "scrollDialogPanelEventOccurred",
          Thread.currentThread(), null, 10, "Getting display records for display: " + 
          displayName + " ID: " + FileListObj.UnparsedID);
      
    fileRecords = Application.AppDisplays.getDisplayRecords (output, displayName,
      FileListObj.UnparsedID, adminReadOnly);

    //remove records whose field is not in the client structure
    if (fileRecords!=null)
    {
      // After each removal the scan starts again from index 0, because remove shifts later
      // elements down; the loop ends when a full pass removes nothing.
      do
      {
        found=true;
        for (int i=0;found && i<fileRecords.size(); i++)
        {
          fileRecObj=(TAppDisplaysObject)fileRecords.get(i);

          sfr = ClientDriverStruct.getField(fileRecObj.StructureFieldID);

  
          if (sfr == null)
          {
            found=false;
            fileRecords.remove(i);
          }  
        }
      }while(!found);  //repeat if we removed a node    
    }  
    
    if (Debug)
      MainWin.appendToLog("TDisplaysFile", "updateTempFileFromBinary",
          Thread.currentThread(), null, 10, "Writing record to temp file");

    if (fileRecords!=null)
    for (int i=0; i<fileRecords.size(); i++)
    {
      af=(TAppDisplaysObject)fileRecords.get(i);
      // Stored records keep their list order, so index 0 holds the display's header record.
      af.writeToFile(this,i);
      
      // Only the header record's SubtotalType values count; recordTempFileToBinary saves them back
      // into whichever record ends up first.
      if (i==0)  //first record in display just created
      {  
        //initialize subtotal types
        for (int i2=0;i2<6;i2++)
          arSubtotalType[i2]=af.SubtotalType[i2];
        
        if (Debug)
        {  
          String subtotalTypes="Subtotal Types: ";
          for (int i2=0;i2<6;i2++)
            subtotalTypes+=arSubtotalTypeDescription[arSubtotalType[i2]]+" ";
          MainWin.appendToLog("TDisplaysFile", "updateTempFileFromBinary",
            Thread.currentThread(), null, 10, subtotalTypes);
        }  
      }  
    }  
      
    //add all fields that are in the list and are not in the file
    if (Debug)
      MainWin.appendToLog("TDisplaysFile", "updateTempFileFromBinary",
          Thread.currentThread(), null, 10, "Adding records not included in the display");

    // Each visible client field with no stored record is appended after the stored ones as a
    // hidden row tagged with this display name and driver, so the user can still switch it on.
    for (int i=0; i<ClientDriverStruct.FieldColl.size(); i++)
    {
      sfr=(TDriverStructRecord)ClientDriverStruct.FieldColl.get(i);

      if (sfr.Visible)
      {  
        //search for it in record from file
        found=false;

        if (fileRecords!=null)
        for (int i2=0;(!found)&&i2<fileRecords.size();i2++)
        {
          // Matching is a case-insensitive comparison of the record's StructureFieldID with the
          // field's FullID.
          if (charutil.strcmpi(((TAppDisplaysObject)fileRecords.get(i2)).
            StructureFieldID,sfr.FullID)==0)
            found=true;
        }
        else
          if (Debug)
            System.out.println(" - not a visible field.");

        if (!found)  //then add it as not visible
        {
          af = new TAppDisplaysObject(sfr);
          af.Description.append(displayName);
          af.IsVisible=false;
          af.DriverID.append(FileListObj.UnparsedID);
          if (fileRecords==null)  //no stored display: columns should auto size
            af.AutoResize = true;
          // Written at getRecordCount(), so each new row follows the stored records and the rows
          // added earlier in this loop.
          af.writeToFile(this,getRecordCount());
        }      
      }
    }
    // Runs last so the driver's filtered list reflects all records written above.
    AspectDriver.initializeFilteredList();
  }

  //========================================================================
  public void recordTempFileToBinary(String fileName, boolean overwrite, boolean autoResize,
    String advancedFilter)
  {
    ArrayList filesToWrite=new ArrayList();
    TAppDisplaysObject af;
    StringBuilder DriverID=new StringBuilder();
    int subIndex;
    
    // A record is saved if it is visible, is used in any of the four sort slots, or has a
    // non-empty filter value; hidden rows that only list available fields are dropped.
    for (int i=0;i<getRecordCount();i++)
    {
      af = new TAppDisplaysObject(this,i);
      
      boolean fInclude=false;
      if (af.IsVisible)
        fInclude=true;
      
      //--if this record is used for sorting, include it regardless of visibility
      if (!fInclude)
      {
        for (subIndex=0;subIndex<4;subIndex++)
          if (af.Sort[subIndex])
            fInclude=true;
      }
      
      if (!fInclude)
      {  
        if (!charutil.nullstr(af.FilterValue[0])
          || !charutil.nullstr(af.FilterValue[1]))
          fInclude=true;
      } 
      
      if (fInclude)
        filesToWrite.add(af);
    }
    // With nothing selected, record 0 is still saved so the display keeps a header record for the
    // settings below.
    if (filesToWrite.size()==0)
    {
      //add first header col
      af = new TAppDisplaysObject(this,0);
      filesToWrite.add(af);
    }
    // The first saved record acts as the header: it carries autoResize, the advanced filter and
    // the six subtotal types, which getAutoResize, getAdvancedFilter and updateTempFileFromBinary
    // read from record 0 after the next load.
    af = (TAppDisplaysObject)filesToWrite.get(0);
    af.AutoResize = autoResize;
    af.AdvancedFilter = advancedFilter;
    //--store subtotal types in header record of selected fields for this display
    for (int i=0;i<6;i++)
      af.SubtotalType[i]=arSubtotalType[i];
      
    if (Debug)
    {
      MainWin.appendToLog("TDisplaysFile", "recordTempFileToBinary",
          Thread.currentThread(), null, 3, 
          "recordTempFileToBinary(" + fileName + "," + overwrite + "," + 
            autoResize + "," + advancedFilter + ")");
    }  
    
    //Store binary file records to desktop file
    Application.
      AppDisplays.writeDisplayRecords (fileName, FileListObj.UnparsedID, 
        filesToWrite, overwrite);
  }
  
  //========================================================================
  public String getAdvancedFilter()
  {
    TAppDisplaysObject af = new TAppDisplaysObject(this, 0);
    return af.AdvancedFilter;
  }  

  //========================================================================
  public boolean getAutoResize()
  {
    TAppDisplaysObject af = new TAppDisplaysObject(this, 0);
    return af.AutoResize;
  }  

  //========================================================================
  //subtotal columns 25..30 show their current subtotal type below the header
  public String getFieldDescription(int iColumn, String valueIn)
  {
    String valueOut = valueIn;
    
    // Example: column 27 uses arSubtotalType[2]; if that value is 3, the header text gets a new
    // line with the SubtotalTypeColl value for key "3".
    if (iColumn >= 25 
      && iColumn <= 30)
    {  
      String subtotalType = (String)SubtotalTypeColl.
        getValueOfKey(Integer.toString(arSubtotalType[iColumn-25]));
      
      valueOut += '\n' + subtotalType;
    }  
    
    return valueOut;
  }


  //========================================================================
  public TComboBoxColl getComboBoxColl(String arg0_CollectionName,
    StringBuilder ParentKey, TFormulaEvaluator cm, boolean mandatory, 
    boolean isDisplayHash, int Record)
  {
    String CollectionName=arg0_CollectionName;
    
    //rows use the collections of the columns fields
    if (CollectionName.startsWith("Aspect_Displays_Rows"))
      CollectionName="Aspect_Displays_Columns"+CollectionName.substring(20);
      
    return super.getComboBoxColl(CollectionName, ParentKey, cm, mandatory,
      isDisplayHash, Record);
  }  
  
  //========================================================================
  public int mouseClickedOnTableHeader(int mouseButtonModifier, 
    boolean isFiltered, TDriverStruct ShowHiddenFields)
  {
    // if subtotal column headers are clicked, then rotate the subtotal type
    if (mouseButtonModifier >= 25 
      && mouseButtonModifier <= 30)
    {
      // mouseButtonModifier values 25..30 are treated as subtotal columns. Each click moves that
      // column's type up by one and wraps to 0 after the last collection entry, so with six
      // entries type 5 goes to 0. The method returns 1 in every case.
      int subtotalIndex=mouseButtonModifier-25;
        
      arSubtotalType[subtotalIndex]++;
      if (arSubtotalType[subtotalIndex] > SubtotalTypeColl.size()-1)
        arSubtotalType[subtotalIndex] = 0;
    }  
    
    return 1;
  }  

  
}
