/*
 * Presents dialog definitions stored in another driver's records and generates default dialog
 * layouts from them. The constructor opens the wrapped driver and takes its field structure, so
 * every field lookup here uses the wrapped driver's layout. getResourceElements groups the records
 * that share one dialog ID into sorted resource objects. previewDialog shows the dialog for the
 * selected table row. createDefaultDialog appends a run of records to the wrapped driver in which
 * opening and closing panel records encode the nesting. executeDriverCommand dispatches the two
 * commands that getSupportedDriverCommands adds.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import resources.TAppDialogsObject;
import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.TScrollDialog;
import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TEditDialogsDriver extends TAbstractDriverWrapper
{
  /**
   * Read once when the class loads, so it holds whatever Aspect.MainWin referenced at that moment.
   */
  private static TMainWin MainWin = Aspect.MainWin;
  private boolean Debug;
  /**
   * Descriptor of the driver this wrapper delegates to; the driver opened from it supplies
   * DriverStruct and receives every record written by createDefaultDialog.
   */
  public TAppDriversObject WrappedDriverObj;

  public TEditDialogsDriver(TApplication AApplication, TAppDriversObject AAppDriversObj, int runMode, boolean ABuildOnlyDriverInfo)
  {
    super(AApplication, AAppDriversObj, runMode, ABuildOnlyDriverInfo);
    Debug =  MainWin.Application.getTokenValueAsBool("TEditDialogsDriver");

    // The wrapped driver's ID may contain tokens, so it is expanded before being looked up among
    // the application's drivers.
    String SpecDriverID = Application.parse_tokens(AppDriversObject.WrapsDriverID1);
    WrappedDriverObj = Application.AppDrivers.getAppDriversObject(SpecDriverID);
    WrappedDriver = TAspectDriver.openDriver(AApplication, WrappedDriverObj, runMode, true);
    DriverStruct = WrappedDriver.getDriverStruct();

    // Only a wrapper that is not itself wrapped builds a formula evaluator and hands it to the
    // wrapped driver, so calculated fields there are evaluated with this driver as context.
    if (!IsWrappedDriver)
    {
      FormulaEvaluator = new TFormulaEvaluator(AApplication, DriverStruct, this);
      WrappedDriver.setFormulaEvaluator(FormulaEvaluator);
    }
  }
  /**
   * The two names added here must match the spellings tested, ignoring case, in
   * executeDriverCommand.
   */
  public ArrayList getSupportedDriverCommands()
  {
    ArrayList arrtemp = super.getSupportedDriverCommands();
    arrtemp.add("DialogPreview");
    arrtemp.add("DialogCreateDefault");
    return arrtemp;
  }
  /**
   * Scans every record and turns each one whose dialog ID equals ActiveResource, ignoring case,
   * into a resource object. The result is kept sorted and holds no two objects that compare equal.
   */
  public ArrayList getResourceElements(String ActiveResource)
  {
    ArrayList arRet = new ArrayList();
    StringBuilder TokenStr = new StringBuilder();
    int VirtualIndex;

    TDriverStructRecord VirtualIndexField = getVirtualIndexField();
    TDriverStructRecord ResourceKeyField = DriverStruct.getField("Aspect_Dialogs_ID");
    // Without a virtual index field or a dialog ID field no record can be keyed, so the empty list
    // is returned.
    if ((VirtualIndexField == null) || (ResourceKeyField == null)) return arRet;

    // the first five fields are skipped
    TDriverStructRecord[] TempDriverStructRecords = new TDriverStructRecord[DriverStruct.FieldColl.size()-5];
    Object DataItem;
    // Field i lands in slot i-5, so slot 0 holds field 5; with fewer than five fields the array
    // size above is negative and NegativeArraySizeException is thrown.
    for(int i=5; i<DriverStruct.FieldColl.size(); i++)
    {
      TempDriverStructRecords[i-5] = DriverStruct.getDriverStructRecord(i);
    }

    for(int i=0; i<getRecordCount();i++)
    {
      DataItem = getField(ResourceKeyField, i);
      // The cast requires the ID field to hold a String.
      if (((String)DataItem).equalsIgnoreCase(ActiveResource))
      {
        VirtualIndex = ((Integer)getField(VirtualIndexField, i)).intValue();

        TokenStr.setLength(0);
        for(int j=0; j<TempDriverStructRecords.length; j++)
        {
          // Calculated and virtual fields are left out, so the token string holds only stored
          // values, each wrapped in double quotes: values A and 12 give "A","12".
          if (!(TempDriverStructRecords[j].IsCalculated || TempDriverStructRecords[j].IsVirtual))
          {
            TokenStr.append('"' + objectutil.convertToString(getField(TempDriverStructRecords[j], i)) + '"');
            if (j < TempDriverStructRecords.length-1) TokenStr.append(",");
          }
        }
        String[] Elements =  charutil.getSubStringArray(TokenStr, ',',true);

        // Each matching record becomes one resource object carrying its virtual index, the raw
        // token string and the split elements.
        TAppDialogsObject Tmp = (TAppDialogsObject)Application.AppDialogs.create_resource_object(
                  "", Application, -1, -1, -1, VirtualIndex, TokenStr, Elements);

        // keep the list sorted
        int insertpoint = Collections.binarySearch(arRet,Tmp);
        // binarySearch returns minus the insertion point minus one when no equal object exists, so
        // a result of -3 inserts at index 2. A result of zero or more means an equal object is
        // already present, and the new one is dropped. This works only while arRet stays sorted by
        // the objects' natural ordering.
        if (insertpoint < 0) arRet.add(Math.abs(insertpoint + 1), Tmp);
      }
    }
    return arRet;
  }
  /**
   * Does nothing when no row is selected or the dialog ID field is missing.
   */
  public void previewDialog(TScrollTable ATable)
  {
    int ActiveRow = ATable.getSelectedRow();
    if (ActiveRow < 0) return;
    // The selected row is a view position, so it is mapped through the table's own driver to the
    // record index that getField expects.
    int RecIndex = ATable.AspectDriver.getAbsoluteDiskIndex(ActiveRow);
    TDriverStructRecord ID_Field = DriverStruct.getField("Aspect_Dialogs_ID");
    if (ID_Field == null) return;
    String DialogID = (String)getField(ID_Field, RecIndex);
   // The preview dialog is built for that dialog ID with this driver as its data source, then
   // executed and disposed.
   TScrollDialog ASD = new TScrollDialog(TMainWin.Desktop.Parent, "Preview", Application, this, DialogID);
    ASD.createGui();
    ASD.execute();
    ASD.dispose();
    System.gc();
  }
  /**
   * Returns -1 if the user does not confirm with "ok". Otherwise it builds from the structure
   * named by the $CreateDefaultDialogStructure token, refreshes the table so the new records
   * appear, and returns 1 even when the builder refused.
   */
  public int createDefaultDialog(TScrollTable ATable)
  {
    String Cmd = MainWin.executeDialog("Create_Default_Dialog", 0);
    if (!Cmd.equalsIgnoreCase("ok")) return -1;

    createDefaultDialog(MainWin.Application.getTokenValue("$CreateDefaultDialogStructure"));
    ATable.refreshTable();
    return 1;
  }
  /**
   * Appends one record with the given control type and panel alignment and returns its index.
   * Every record gets the structure ID as its dialog ID, which is how getResourceElements later
   * gathers them into one dialog, and it takes the driver's next virtual index.
   */
  private int addDefaultDialogRecord(TDriverInterface ADriver, String AStructureID,
                                     int ControlType, int PanelAlignment)
  {
    int RecIndex = ADriver.initializeNewRecord(true);
    int VI = ADriver.getNextVirtualIndex();
    ADriver.putField("Aspect_Dialogs_VirtualIndex", RecIndex, new Integer(VI));
    // For example, "Customer_Details" gives the description "Customer Details".
    String Description = charutil.replaceChar(AStructureID,'_',' ');
    ADriver.putField("Aspect_Dialogs_Description", RecIndex, Description);
    ADriver.putField("Aspect_Dialogs_ID", RecIndex, AStructureID);
    ADriver.putField("Aspect_Dialogs_ControlType", RecIndex, new Integer(ControlType));
    ADriver.putField("Aspect_Dialogs_PanelAlignment", RecIndex, new Integer(PanelAlignment));
    return RecIndex;
  }
  /**
   * Returns -1 without writing anything if the ID is already used or the structure defines no
   * tabs; otherwise it returns 1.
   */
  public int createDefaultDialog(String StructureID)
  {
    int RecIndex;
    TDriverStruct AStructure = null;
    TDriverStructRecord ARec;
    ArrayList Tabs = new ArrayList();
    ArrayList Blocks = null;

    System.out.println("createDefaultDialog");

    // A second run of records with the same ID would be gathered into the same dialog by
    // getResourceElements, so an existing ID stops the build.
    if (WrappedDriver.getMatchingRecord("Aspect_Dialogs_ID="+StructureID, 0) >= 0)
    {
      JOptionPane.showMessageDialog(null, "A dialog with the ID '"+StructureID+"' already exists.", "Information", JOptionPane.INFORMATION_MESSAGE);
      return -1;
    }

    // The layout comes entirely from this structure's fields: their DialogTab picks the tab and
    // their DialogGroup picks the block within it.
    AStructure = new TDriverStruct(MainWin.Application, StructureID);

    for(int i=0; i<AStructure.FieldColl.size(); i++)
    {
      ARec = (TDriverStructRecord)AStructure.FieldColl.get(i);
      if (ARec.DialogTab.length() > 0)
      {
        // Tabs keep the order in which they first appear. A field with an empty DialogTab matches
        // no tab, so no control is generated for it.
        if (!Tabs.contains(ARec.DialogTab)) Tabs.add(ARec.DialogTab);
      }
    }
    if (Tabs.size() == 0)
    {
      JOptionPane.showMessageDialog(null, "There are no tabs defined in the structure with the ID: " + StructureID, "Information", JOptionPane.INFORMATION_MESSAGE);
      return -1;
    }

    // make the dialog panel
    RecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 29, 7);
    // dialog size and secondary border
    WrappedDriver.putField("Aspect_Dialogs_Width", RecIndex, new Integer(640));
    WrappedDriver.putField("Aspect_Dialogs_Height", RecIndex, new Integer(640));
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderType", RecIndex, new Integer(2));
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderTopWidth", RecIndex, new Integer(10));
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderLeftWidth", RecIndex, new Integer(10));
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderBottomWidth", RecIndex, new Integer(10));
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderRightWidth", RecIndex, new Integer(10));

    // create the tab panel
    addDefaultDialogRecord(WrappedDriver, StructureID, 35, 0);

    // the tabs
    for(int i=0; i<Tabs.size(); i++)
    {
      System.out.println("Adding tab: "+(String)Tabs.get(i));
      // create a tab record
      int TabRIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 44, 0);
      WrappedDriver.putField("Aspect_Dialogs_BorderTitleLabel", TabRIndex, Tabs.get(i));
      // create the group panel to hold the controls
      addDefaultDialogRecord(WrappedDriver, StructureID, 29, 7);
      // now for each block in this tab
      if (Blocks == null) Blocks = new ArrayList();
      // Blocks is reused for every tab and cleared first, so it holds only the current tab's
      // groups, in order of first appearance.
      Blocks.clear();
      for(int j=0; j<AStructure.FieldColl.size(); j++)
      {
        ARec = (TDriverStructRecord)AStructure.FieldColl.get(j);
        if (ARec.DialogTab.equalsIgnoreCase((String)Tabs.get(i)))
        {
          if (!Blocks.contains(ARec.DialogGroup)) Blocks.add(ARec.DialogGroup);
        }
      }
      for(int k=0; k<Blocks.size(); k++)
      {
        // make a group panel for each block
        int BlockRecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 29, 7);
        WrappedDriver.putField("Aspect_Dialogs_BorderType", BlockRecIndex, new Integer(4));
        WrappedDriver.putField("Aspect_Dialogs_BorderTopWidth", BlockRecIndex, new Integer(1));
        WrappedDriver.putField("Aspect_Dialogs_BorderLeftWidth", BlockRecIndex, new Integer(1));
        WrappedDriver.putField("Aspect_Dialogs_BorderBottomWidth", BlockRecIndex, new Integer(1));
        WrappedDriver.putField("Aspect_Dialogs_BorderRightWidth", BlockRecIndex, new Integer(1));
        WrappedDriver.putField("Aspect_Dialogs_BorderTitleLabel", BlockRecIndex, Blocks.get(k)); // the Title is the name of the block
        WrappedDriver.putField("Aspect_Dialogs_BorderHighlight", BlockRecIndex, new Integer(0xFFCCCCCC)); // very Light Grey
        // and now all the elements in this block
        for(int l=0; l<AStructure.FieldColl.size(); l++)
        {
          ARec = (TDriverStructRecord)AStructure.FieldColl.get(l);
          // Tab and group are matched ignoring case, so each field is placed under the block its
          // names select.
          if ((ARec.DialogTab.equalsIgnoreCase((String)Tabs.get(i))) &&
              (ARec.DialogGroup.equalsIgnoreCase((String)Blocks.get(k))))
          {
            // pick the control type from the field type
            int SpecialType = -1;
            // A lookup field gets type 5 whatever its FieldType. A FieldType the switch does not
            // list leaves SpecialType at -1, and the control record is still written with that
            // value.
            if (ARec.IsLookup) SpecialType = 5;
            else
            switch(ARec.FieldType)
            {
              case 1:
              case 19:
              case 25:
                SpecialType = 3;
              break;
              case 2:
              case 4:
              case 5:
              case 6:
              case 7:
                SpecialType = 18;
              break;
              case 3:
              case 11:
              case 15:
              case 20:
              case 24:
              case 26:
                SpecialType = 2;
              break;
              case 8:
              case 9:
              case 12:
                SpecialType = 19;
              break;
              case 10:
              case 21:
                SpecialType = 17;
              break;
              case 13:
                SpecialType = 25;
              break;
              case 18:
                SpecialType = 24;
              break;
            }
            // group panel for this individual control
            int DialogRecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 29, 6);
            WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderType", DialogRecIndex, new Integer(2));
            WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderTopWidth", DialogRecIndex, new Integer(5));
            WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderLeftWidth", DialogRecIndex, new Integer(10));
            if (SpecialType == 3)
            {
              // a single control object that carries its own label
              RecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, SpecialType, 0);
              WrappedDriver.putField("Aspect_Dialogs_Label", RecIndex, ARec.Description);
              WrappedDriver.putField("Aspect_Associated_Structure", RecIndex, StructureID);
              WrappedDriver.putField("Aspect_Dialogs_ControlID", RecIndex, ARec.FullID);
            } else
            { // all other controls consist of a LABEL and the main control object
              int LabelRecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 1, 0);
              WrappedDriver.putField("Aspect_Dialogs_Width", LabelRecIndex, new Integer(100));
              WrappedDriver.putField("Aspect_Dialogs_Height", LabelRecIndex, new Integer(25));
              WrappedDriver.putField("Aspect_Dialogs_Label", LabelRecIndex, ARec.Description);
              // now the specific control
              RecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, SpecialType, 0);
              WrappedDriver.putField("Aspect_Associated_Structure", RecIndex, StructureID);
              WrappedDriver.putField("Aspect_Dialogs_ControlID", RecIndex, ARec.FullID);
            }
            // RecIndex names the control record in both branches, so the control is sized 300 by
            // 25, while the separate label is 100 by 25.
            WrappedDriver.putField("Aspect_Dialogs_Width", RecIndex, new Integer(300));
            WrappedDriver.putField("Aspect_Dialogs_Height", RecIndex, new Integer(25));

            // close off the group panel for this individual control
            addDefaultDialogRecord(WrappedDriver, StructureID, 33, 0);
            // This 31 closes the per-control panel. The later 31s close the block, the tab group
            // panel, the bottom panel and finally the outer dialog panel, so every 29 written has
            // a matching 31 and the order of these calls must be kept.
            addDefaultDialogRecord(WrappedDriver, StructureID, 31, 0);
          }
        }  // load up all the elements in this individual block
        // close off the group panel for each block
        addDefaultDialogRecord(WrappedDriver, StructureID, 31, 0);
      }  // load up all the blocks in this tab
      // close off the group panel for each tab
      addDefaultDialogRecord(WrappedDriver, StructureID, 31, 0);
    }  //  load up each tab in turn

    // now onto the bottom panel with the ok cancel buttons
    addDefaultDialogRecord(WrappedDriver, StructureID, 43, 0);
    // creates the bottom panel
    RecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 29, 6);
    // spacing above the bottom panel
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderType", RecIndex, new Integer(2));
    WrappedDriver.putField("Aspect_Dialogs_SecondaryBorderTopWidth", RecIndex, new Integer(10));
    addDefaultDialogRecord(WrappedDriver, StructureID, 33, 0);
    // ok button
    RecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 20, 0);
    WrappedDriver.putField("Aspect_Dialogs_Label", RecIndex, "Ok");
    WrappedDriver.putField("Aspect_Dialogs_Width", RecIndex, new Integer(80));
    WrappedDriver.putField("Aspect_Dialogs_Height", RecIndex, new Integer(25));
    // cancel button
    RecIndex = addDefaultDialogRecord(WrappedDriver, StructureID, 21, 0);
    WrappedDriver.putField("Aspect_Dialogs_Label", RecIndex, "Cancel");
    WrappedDriver.putField("Aspect_Dialogs_Width", RecIndex, new Integer(80));
    WrappedDriver.putField("Aspect_Dialogs_Height", RecIndex, new Integer(25));
    // close off special panel for bottom
    addDefaultDialogRecord(WrappedDriver, StructureID, 31, 0);

    // close off the remaining open panel
    addDefaultDialogRecord(WrappedDriver, StructureID, 31, 0);

    return 1;
  }
  /**
   * Anything not handled here goes to the base wrapper; the result is "ok" for both commands
   * handled here.
   */
  public String executeDriverCommand(JComponent AParent, final String Command, String Params)
  {
    String Ret = "ok";

    if (Command.equalsIgnoreCase("DialogPreview"))
    {
      if (AParent instanceof TScrollTable)
      {
        previewDialog((TScrollTable)AParent);
      }
    } else
    if (Command.equalsIgnoreCase("DialogCreateDefault"))
    {
      if (AParent instanceof TScrollTable)
      {
        // Creation is deferred with invokeLater, so this returns "ok" before any record exists.
        // Preview, by contrast, finishes before the method returns.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
             createDefaultDialog((TScrollTable)AParent);
          }
        });
      }
    } else
    {
      Ret = super.executeDriverCommand(AParent, Command, Params);
    }

    return Ret;
  }
}
