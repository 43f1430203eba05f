/*
 * Runs a step-by-step data-entry wizard that either edits the selected record or inserts a new
 * one, showing one dialog per field whose WizardFrame is above zero, in frame order. initialize
 * settles the mode (edit, insert before the selected row, or append) from the Record, Mode and
 * Single properties, or by asking the user when Record is absent. run loads and checks the dialog
 * resource, then loops. In each pass, initializeRecord prepares a record, executeWizard walks the
 * frames and returns a request code, and run then commits the record, deletes the temporary
 * insert, or restores saved values. run reads arFieldsInWizard, which only initialize fills.
 * Shared fields such as IsInserting, Placement, SelectedRow and SelectedVirtualIndex are written
 * by earlier steps and read by later ones.
 */
package drarotia.core;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TProgressBar;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.JOptionPane;

import resources.TAppDialogsObject;
import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.TScrollDialog;

import utility.charutil;
import utility.objectutil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TDraroTiaEditRecordWizard extends TAbstractDraroTia implements TDraroTiaInterface
{
   private static TMainWin MainWin = Aspect.MainWin;
   private static TApplication Application = MainWin.Application;

   private boolean Debug = Application.getTokenValueAsBool("DebugTDraroTiaEditRecordWizard");
   // Elements of the "EditRecordWizardDialog" resource. The four DlgObj fields below point into
   // this list and are rewritten for every frame, so the generic dialog is rebuilt from the same
   // shared objects each time.
   ArrayList arAppDialogObj = null;
   // Fields with WizardFrame above zero, sorted by WizardFrame. The position in this list is the
   // frame index iFrame that executeWizard moves through.
   ArrayList arFieldsInWizard = null;
   TDriverStruct DriverStruct = null;
   TDriverStructRecord DSRecVirtualIndex = null;
   TAppDialogsObject DlgObjExplanationObj = null;
   TAppDialogsObject DlgObjFieldName = null;
   TAppDialogsObject DlgObjInput = null;
   TAppDialogsObject DlgObjNextButton = null;
   // Virtual index of the row that was selected when an insert began. finalizeNewRecord gives it,
   // or a fresh one, to the new record.
   Integer SelectedVirtualIndex = null;
   // Snapshot of the edited record, keyed by field FullID, that run writes back when an edit is
   // cancelled.
   Hashtable hashOriginalValues = null;
   boolean IsInserting = false;
   boolean SingleAddOnly = false;
   // 0 appends the new record at the end; 1 places it at SelectedRow.
   int Placement = 0;
   // Stays 0 when there is no ScrollTable. A negative value is treated as no selection throughout.
   int SelectedRow = 0;
   // Set when the options dialog returns an unrecognised reply; run checks it before doing
   // anything else.
   boolean Abort = false;
   
   public TDraroTiaEditRecordWizard(String strExecutionType, String strDDValues)
   {
      // The property list names the Record, Mode and Single properties that initialize reads
      // through getPropertyValue.
      super(strExecutionType, "", "", "", "Record|Selected|New,Mode|Append|Insert,Single|true|false", strDDValues);
   }
   
   public String getDriverCommandName() { return this.getClass().getName(); }
   
   public boolean getMultipleInstancesAllowed()
   {
      return false;
   }
   
   public void initialize()
   {
      // initFieldCollection reads DriverStruct, so it must be assigned first.
      DriverStruct = AspectDriver.getDriverStruct();
      // With no wizard fields, the method stops here and leaves the defaults; run then sees the
      // empty list and finishes.
      if (!initFieldCollection())
         return;
      
      DSRecVirtualIndex = AspectDriver.getVirtualIndexField();
      if (ScrollTable != null)
         SelectedRow = ScrollTable.getSelectedRow();
      
      String strSingle = (String) getPropertyValue("Single");
      // Only a case-insensitive "true" enables single add. Any other value leaves inserts ending
      // on the repeat dialog instead of Finish.
      if ( (strSingle != null) && ( ((String)strSingle).equalsIgnoreCase("true") ) )
         SingleAddOnly = true;
      
      String strRecord = (String) getPropertyValue("Record");
      // With no Record property the user chooses the mode in the EditRecordWizardOptions dialog.
      // The $EditRecordWizardOptions token is set to "edit" when a row is selected and to "insert"
      // otherwise, before that dialog is built.
      if (strRecord == null)
      {
         TAppDriversObject AppDriversObj = MainWin.Application.AppDrivers.getAppDriversObject("EditRecordWizardOptions");
         TAspectDriver asp2Driver = new TAspectDriver(MainWin.Application, AppDriversObj, 1, false, "");
         if ( (ScrollTable != null) && (SelectedRow >= 0) )
            Application.setTokenValue("$EditRecordWizardOptions", "edit");
         else
            Application.setTokenValue("$EditRecordWizardOptions", "insert");
            
         TScrollDialog dlgOptions = new TScrollDialog(MainWin, "Test Dialog", Application, asp2Driver, AppDriversObj.DialogIDStart.toString(), AppDriversObj, 2);
         dlgOptions.createGui();
         dlgOptions.execute();
         String strOptions = dlgOptions.getReturnValue();
         // The reply is matched by case-insensitive prefix: INSERT gives Placement 1 and APPEND
         // gives Placement 0, both inserting; EDIT edits. Anything else, including an empty reply,
         // sets Abort.
         if (strOptions.toUpperCase().startsWith("INSERT"))
         {
            IsInserting = true;
            Placement = 1;
         }
         else if (strOptions.toUpperCase().startsWith("APPEND"))
         {
            IsInserting = true;
            Placement = 0;
         }
         else if (strOptions.toUpperCase().startsWith("EDIT"))
         {
            IsInserting = false;
            // Abort stays false here, so with no selection run goes on, initializeRecord returns
            // the negative SelectedRow, and run finishes with "Record could not be initialized".
            if (SelectedRow < 0)
               JOptionPane.showMessageDialog(null, "There is no record selected in the table.  Select the record you wish to edit and run the wizard again.", "No record selected.", JOptionPane.INFORMATION_MESSAGE);
         }
         else
            Abort = true;
      }
      else
      {
         // "new" in any case means insert; any other Record value, such as "Selected", means edit.
         if ( (strRecord != null) && (((String)strRecord).equalsIgnoreCase("new")) )
            IsInserting = true;
         else
            IsInserting = false;
      
         String strPlacement = (String) getPropertyValue("Mode");
         // Only "append" gives Placement 0. A missing Mode or any other value inserts at the
         // selected row.
         if ( (strPlacement != null) && ( ((String)strPlacement).equalsIgnoreCase("append") ) )
            Placement = 0;
         else
            Placement = 1;
      }
   }

   public boolean getDialogResource()
   {
      // An empty element list means the resource is missing; this is logged at level 4 and false
      // is returned.
      arAppDialogObj = Application.AppDialogs.getResourceElements("EditRecordWizardDialog");
      if (arAppDialogObj.size() == 0)
      {
         MainWin.appendToLog("TDraroTiaEditRecordWizard", "run", Thread.currentThread(), null, 4, "Cannot locate default wizard dialog with ID of 'EditRecordWizardDialog'.");
         return false;
      }
      
      return true;
   }
   
   public boolean initReplaceableFields()
   {
      // Each element is classified by SectionDescription2; a later element with the same role
      // replaces an earlier one.
      for (int iLoop_01=0; iLoop_01 < arAppDialogObj.size(); iLoop_01++)
      {
         TAppDialogsObject AppDialogsObjTmp = (TAppDialogsObject) arAppDialogObj.get(iLoop_01);
         if (AppDialogsObjTmp.SectionDescription2.equalsIgnoreCase("Explanation"))
         {
            DlgObjExplanationObj = AppDialogsObjTmp;
         }
         else if (AppDialogsObjTmp.SectionDescription2.equalsIgnoreCase("FieldName"))
         {
            DlgObjFieldName = AppDialogsObjTmp;
         }
         else if (AppDialogsObjTmp.SectionDescription2.equalsIgnoreCase("Input"))
         {
            DlgObjInput = AppDialogsObjTmp;
         }
         else if (AppDialogsObjTmp.SectionDescription2.equalsIgnoreCase("Next"))
         {
            DlgObjNextButton = AppDialogsObjTmp;
         }
      }
      
      // executeWizard writes into all four objects with no null checks, so every one must be
      // present.
      if ( (DlgObjExplanationObj == null) || (DlgObjFieldName == null) || (DlgObjInput == null) || (DlgObjNextButton == null) )
      {
         MainWin.appendToLog("TDraroTiaEditRecordWizard", "run", Thread.currentThread(), null, 4, "Cannot locate default fields in wizard dialog.");
         return false;
      }
      
      return true;
   }
   
   public boolean initFieldCollection()
   {
      // A new list is built on every call, so earlier contents are dropped.
      arFieldsInWizard = new ArrayList();
      for (int iLoop_01=0; iLoop_01 < DriverStruct.FieldColl.size(); iLoop_01++)
      {
         TDriverStructRecord DSRecTmp = (TDriverStructRecord) DriverStruct.FieldColl.get(iLoop_01);
         // A WizardFrame of 0 or less keeps the field out of the wizard.
         if (DSRecTmp.WizardFrame > 0)
            arFieldsInWizard.add(DSRecTmp);
      }
      
      if (arFieldsInWizard.size() == 0)
      {
         MainWin.appendToLog("TDraroTiaEditRecordWizard", "run", Thread.currentThread(), null, 4, "No fields are marked for inclusion in the wizard.");
         JOptionPane.showMessageDialog(null, "This wizard has not been created.", "Missing Wizard", JOptionPane.INFORMATION_MESSAGE);
         // The empty list is what makes run stop with "No fields defined for wizard".
         arFieldsInWizard.clear();
         if (arAppDialogObj != null)
            arAppDialogObj.clear();
         return false;
      }
      
      // Collections.sort is stable, so fields that share a WizardFrame keep their FieldColl order.
      Collections.sort(arFieldsInWizard, new TDraroTiaEditRecordWizardComparator());
      return true;
   }
   
   public int initializeRecord()
   {
      // In edit mode no record is created: the selected row is the record index, and it may be
      // negative.
      if (!IsInserting)
      {
         if (SelectedRow >= 0)
         {
            hashOriginalValues = new Hashtable();
            for (int iLoop_01=0; iLoop_01 < DriverStruct.FieldColl.size(); iLoop_01++)
            {
               TDriverStructRecord DSRecTmp = (TDriverStructRecord) DriverStruct.FieldColl.get(iLoop_01);
               // Only stored fields are snapshotted; calculated and virtual fields are not
               // restored on cancel.
               if ( (!DSRecTmp.IsCalculated) && (!DSRecTmp.IsVirtual) )
               {
                  Object objValue = AspectDriver.getField(DSRecTmp, SelectedRow);
                  // Hashtable rejects null values, so null fields are skipped and are not written
                  // back on cancel.
                  if (objValue != null)
                  {
                     hashOriginalValues.put(DSRecTmp.FullID, objValue);
            
                  }
               }
            }
         }
         
         return SelectedRow;
      }
      else
      { 
         // MaxRecords of 0 or less means no limit. For example, with MaxRecords 100 and 100
         // records, the message is shown and -1 makes run finish.
         if ( (AspectDriver.AppDriverObj.MaxRecords > 0) && (AspectDriver.getAbsoluteRecordCount() >= AspectDriver.AppDriverObj.MaxRecords) )
         {
            AspectDriver.showMaxRecordsReachedMessage();
            return -1;
         }
      
         // run undoes this with removeLastUndo when the insert is cancelled.
         AspectDriver.beginNewUndoOperation("Insert Record");
         // The virtual index is read from the selected row before the new record is created, for
         // finalizeNewRecord to reuse.
         if ( (DSRecVirtualIndex != null) && (SelectedRow >= 0) )
            SelectedVirtualIndex = (Integer) AspectDriver.getField(DSRecVirtualIndex, SelectedRow);
         
         int newRecordIndex = AspectDriver.initializeNewRecord(AspectDriver.AppDriverObj.InsertMode, SelectedRow);
         // The temporary record is put in the filter list so the wizard dialogs can address it by
         // record index.
         newRecordIndex = AspectDriver.addToFilterList(newRecordIndex, -1);
         
         // The table model keeps this flag until finalizeNewRecord or the cancel path in run
         // clears it.
         if (ScrollTable != null)
            ScrollTable.getTableModel().WizardTempRecordExists = true;
            
         return newRecordIndex;
      }
   }
   
   // Removes the temporary record from the filter list, gives it a virtual index when the driver
   // has one, then adds it back at the end (Placement 0) or at SelectedRow (Placement 1). It
   // returns the record's new filter index.
   public int finalizeNewRecord(int inRecordToFinalize)
   { 
      int insertedRecord = inRecordToFinalize;
      // The absolute index is taken first, because after removal the filter index no longer refers
      // to this record.
      int absoluteIndex = AspectDriver.getAbsoluteDiskIndex(insertedRecord);
      AspectDriver.removeFromFilterList(absoluteIndex);
      if (ScrollTable != null)
         ScrollTable.getTableModel().WizardTempRecordExists = false;
      
      if (DSRecVirtualIndex != null)
      {
         // When appending, the record always gets the next virtual index. When inserting, it takes
         // the selected row's index after createUnusedVirtualIndex is called with that value, and
         // falls back to the next index when nothing was selected.
         if (Placement == 0)
            SelectedVirtualIndex = new Integer(AspectDriver.getNextVirtualIndex());
         else
         {
            if (SelectedVirtualIndex != null)
               AspectDriver.createUnusedVirtualIndex(SelectedVirtualIndex);
            else
               SelectedVirtualIndex = new Integer(AspectDriver.getNextVirtualIndex());
         }
         AspectDriver.putFieldAbsolute(DSRecVirtualIndex, absoluteIndex, SelectedVirtualIndex);
      }
      
      if (Placement == 0)
         insertedRecord = AspectDriver.addToFilterList(absoluteIndex, -1);
      else
         insertedRecord = AspectDriver.addToFilterList(absoluteIndex, SelectedRow);
         
      return insertedRecord;
   }
   
   public void initializeField(int inAbsoluteDiskIndex, int inRecordIndex, TDriverStructRecord inDSRecCurrent)
   {
      // Init formulas run only when inserting and only when WizardInitField is not empty, so edits
      // never overwrite existing values. A null result leaves the field unchanged; otherwise the
      // result goes through a string and is converted to the field's type before storing.
      if ( (IsInserting) && (inDSRecCurrent.WizardInitField.length() > 0) )
      {
         String strScratchFormula = Application.parse_tokens(inDSRecCurrent.WizardInitField);
         Object objValue = AspectDriver.getFormulaEvaluator().getFormulaValue(strScratchFormula, inAbsoluteDiskIndex, inRecordIndex);
         String strResult = objectutil.convertToString(objValue);
         if (objValue != null)
         {
            Object objTypedResult = objectutil.convertStringToFieldType(inDSRecCurrent.FieldType, strResult, inAbsoluteDiskIndex);
            AspectDriver.putFieldAbsolute(inDSRecCurrent, inAbsoluteDiskIndex, objTypedResult);
         }
      }
      
      return;
   }
   
   // Shows one frame per loop pass. iFrame indexes arFieldsInWizard, and iFrame equal to
   // iMaxFrames is the end state after the last field. stackFrames records the frames shown so
   // that Back can return to them. It returns 0 for finish, 1 for cancel and 2 for add another
   // record.
   public int executeWizard(int inNewRecordIndex)
   {
      Object Obj = null;
      StringBuilder sbFieldName = new StringBuilder();
      StringBuilder sbExplanation = new StringBuilder();
      Stack   stackFrames = new Stack();
      double   dTargetFrame = 0;
      int   iFrame = 0;
      int   iMaxFrames = arFieldsInWizard.size();
      int   iLastWizardCancelFrame = 0;
      int   iRequestType = 1;
      // The resource width is kept because the switch below replaces ControlW with fixed widths
      // for some types, and text-like types need the original back.
      int   iControlWidth = DlgObjInput.ControlW;
      boolean bExit = false;
      int   iAbsoluteIndex = AspectDriver.getAbsoluteDiskIndex(inNewRecordIndex);
      TProgressBar pbProgress = new TProgressBar("", iMaxFrames);
      
      do 
      {
         pbProgress.setValue(iFrame + 1);
         
         TScrollDialog scrollDlgCurrent = null;
         TDriverStructRecord DSRecCurrent = null;
         String strUserInput = "";
         if (iFrame < iMaxFrames)
         {
            DSRecCurrent = (TDriverStructRecord) arFieldsInWizard.get(iFrame);
            // This runs every time the frame is shown, including after Back, so an insert
            // re-applies the init value when the user returns to the frame.
            initializeField(iAbsoluteIndex, inNewRecordIndex, DSRecCurrent);
            
            // An empty or "0" WizardAltDialog uses the shared generic dialog; any other value
            // names a separate dialog resource.
            if ( (DSRecCurrent.WizardAltDialog.length() == 0) || (DSRecCurrent.WizardAltDialog.equals("0")) )
            {
               sbFieldName.setLength(0);
               sbFieldName.append(DSRecCurrent.Description);
               // Backslashes in the description become spaces, so "Ship\Date" is shown as "Ship
               // Date".
               charutil.replaceAllSubstrings(sbFieldName, sbFieldName, "\\", " ");
               
               sbExplanation.setLength(0);
               // The text is WizardExplanation, else Tooltip, else the field name. A literal
               // backslash-n becomes a line break, and each ". " is widened with non-breaking
               // spaces.
               sbExplanation.append("<html>");
               if (DSRecCurrent.WizardExplanation.length() > 0)
               {
                  sbExplanation.append(DSRecCurrent.WizardExplanation);
                  charutil.replaceAllSubstrings(sbExplanation, sbExplanation, "\\n", "<br>");
                  charutil.replaceAllSubstrings(sbExplanation, sbExplanation, ". ", ".&nbsp &nbsp ");
               }
               else if (DSRecCurrent.Tooltip.length() > 0)
               {
                  sbExplanation.append(DSRecCurrent.Tooltip);
                  charutil.replaceAllSubstrings(sbExplanation, sbExplanation, "\\n", "<br>");
                  charutil.replaceAllSubstrings(sbExplanation, sbExplanation, ". ", ".&nbsp &nbsp ");
               }
               else
               {
                  sbExplanation.append(sbFieldName);
               }
               sbExplanation.append("</html>");
               
               DlgObjExplanationObj.ControlLabel.setLength(0);
               DlgObjExplanationObj.ControlLabel.append(sbExplanation);
               if (DlgObjExplanationObj.ControlLabel.length() == 0)
                  DlgObjExplanationObj.ControlLabel.append("Enter a value for the field named " + sbFieldName);
               
               DlgObjFieldName.ControlLabel.setLength(0);
               DlgObjFieldName.ControlLabel.append("<html><b>");
               DlgObjFieldName.ControlLabel.append(sbFieldName);
               DlgObjFieldName.ControlLabel.append("</html>");
               
               // choose the input control type and width from the field type
               if (DSRecCurrent.IsLookup)
               {
                  // Lookup fields get this control whatever their FieldType.
                  DlgObjInput.ControlType = 5;
                  DlgObjInput.ControlW = iControlWidth;
               }
               else
               {
                  // Field types not listed fall to default and keep the ControlType and ControlW
                  // left by the previous frame or the resource.
                  switch (DSRecCurrent.FieldType)
                  {
                     case 1:
                     case 19:
                     case 25:
                        DlgObjInput.ControlType = 3;
                        // Only this group also replaces the input control's label with the field
                        // name.
                        DlgObjInput.ControlLabel.setLength(0);
                        DlgObjInput.ControlLabel.append(sbFieldName);
                        DlgObjInput.ControlW = iControlWidth;
                        break;
                         
                     case 2:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                        DlgObjInput.ControlType = 18;
                        DlgObjInput.ControlW = 100;
                        break;

                     case 3:
                     case 11:
                     case 15:
                     case 20:
                     case 24:
                     case 26:
                        DlgObjInput.ControlType = 2;
                        DlgObjInput.ControlW = iControlWidth;
                        break;
                     
                     case 8:
                     case 9:
                     case 12:
                        DlgObjInput.ControlType = 19;
                        DlgObjInput.ControlW = 100;
                        break;

                     case 10:
                     case 21:
                        DlgObjInput.ControlType = 17;
                        DlgObjInput.ControlW = 150;
                        break;
                   
                     case 13:
                        DlgObjInput.ControlType = 25;
                        DlgObjInput.ControlW = 150;
                        break;
                     
                     case 18:
                        DlgObjInput.ControlType = 24;
                        DlgObjInput.ControlW = 150;
                        break;

                     default:
                        break;
                  }
               }
               DlgObjInput.ControlID.setLength(0);
               DlgObjInput.ControlID.append(DSRecCurrent.FullID);
               
               DlgObjNextButton.ControlLabel.setLength(0);
               // Finish is shown on the last frame when editing, or when inserting with single
               // add. Other inserts show Next and reach the repeat dialog. Only the label changes;
               // the reply string decides what happens.
               if (!IsInserting)
               {
                  if (iFrame == (iMaxFrames - 1))
                  {
                     DlgObjNextButton.ControlLabel.append("Finish");
                     DlgObjNextButton.Mnemonic = 'F';
                  }
                  else
                  {
                     DlgObjNextButton.ControlLabel.append("Next");
                     DlgObjNextButton.Mnemonic = 'N';
                  }
               }
               else
               {
                  if ( (SingleAddOnly) && (iFrame == (iMaxFrames - 1)) )
                  {
                     DlgObjNextButton.ControlLabel.append("Finish");
                     DlgObjNextButton.Mnemonic = 'F';
                  }
                  else
                  {
                     DlgObjNextButton.ControlLabel.append("Next");
                     DlgObjNextButton.Mnemonic = 'N';
                  }
               }
                      
               scrollDlgCurrent = new TScrollDialog(MainWin, "Test Dialog", Application, AspectDriver, "", AspectDriver.AppDriverObj, 1);
               // The generic dialog is given the edited element list directly, while the alternate
               // dialog at 456 is looked up by its ID.
               scrollDlgCurrent.setResourceElements(arAppDialogObj);
            }
            else
            {
               scrollDlgCurrent = new TScrollDialog(MainWin, "Test Dialog", Application, AspectDriver, DSRecCurrent.WizardAltDialog, AspectDriver.AppDriverObj, 2);
            }
            
            scrollDlgCurrent.createGui();
            // transferValues is called with 0 before the dialog runs and with 1 after it closes at
            // 484, for the same record.
            scrollDlgCurrent.transferValues( inNewRecordIndex, 0);
            scrollDlgCurrent.execute();
            strUserInput = scrollDlgCurrent.getReturnValue();
         }
         else 
         {
            // The end state needs no field dialog when editing or single-adding. Otherwise the
            // repeat dialog's reply goes through the same checks below; for example, "Add another
            // record" gives request type 2.
            if ( (SingleAddOnly) || (!IsInserting) )
               strUserInput = "finish";
            else
            {
               scrollDlgCurrent = new TScrollDialog(MainWin, "Test Dialog", Application, AspectDriver, "EditRecordWizardDialogRepeat", AspectDriver.AppDriverObj, 2);
               scrollDlgCurrent.createGui();
               scrollDlgCurrent.execute();
               strUserInput = scrollDlgCurrent.getReturnValue();
            }
         }
         
         if (strUserInput == "")
            strUserInput = "cancel";
         
         int iCurrentFrame = iFrame;
         boolean bValidEntry = true;
         // DSRecCurrent is null only in the end state, so values are copied back and validated
         // only on field frames.
         if (DSRecCurrent != null)
         {
            scrollDlgCurrent.transferValues( inNewRecordIndex, 1);
            // Validation is skipped for Back and Cancel. A true result passes and false shows a
            // generic message. A string result is shown as the message and fails, and any other
            // result is logged and also fails.
            if (  (!strUserInput.equalsIgnoreCase("back")) && (!strUserInput.equalsIgnoreCase("cancel")) && (DSRecCurrent.WizardValidateField.length() > 0) )
            {
               bValidEntry = false;
               String strScratchFormula = Application.parse_tokens(DSRecCurrent.WizardValidateField);
               Object objValue = AspectDriver.getFormulaEvaluator().getFormulaValue(strScratchFormula, iAbsoluteIndex, inNewRecordIndex);
               if (objValue  instanceof Boolean)
               {
                  if ( ((Boolean)objValue).booleanValue() )
                     bValidEntry = true;
                  else
                     JOptionPane.showMessageDialog(null, "The value entered is not valid.", "Not a valid entry.", JOptionPane.INFORMATION_MESSAGE);
               }
               else if (objValue instanceof String)
                  JOptionPane.showMessageDialog(null, (String)objValue, "Not a valid entry.", JOptionPane.INFORMATION_MESSAGE);
               else
                  MainWin.appendToLog("TDraroTiaEditRecordWizard", "executeWizard", Thread.currentThread(), null, 4, "The expression used to validate the wizard entry for " + DSRecCurrent.ID + " is not a boolean or string value.");
            }
         }
         
         if (scrollDlgCurrent != null)
            scrollDlgCurrent.dispose();
         
         // On a failed entry nothing below runs and iFrame is unchanged, so the same frame is
         // shown again.
         if ( (bValidEntry) || (strUserInput.equalsIgnoreCase("cancel")) )
         {
            if (strUserInput.equalsIgnoreCase("back"))
            {
               // On the first frame the stack is empty and Back leaves iFrame where it is.
               if (!stackFrames.empty())
               {
                  iFrame = ((Integer)stackFrames.pop()).intValue();
               }
            }
            else if (strUserInput.equalsIgnoreCase("next"))
            {
               DSRecCurrent = (TDriverStructRecord) arFieldsInWizard.get(iFrame);
               // A skip-to formula's number is a WizardFrame value, not a list index. For example,
               // from frame 20 with target 50 and frames 30 and 40 in between, those two get their
               // init values and iFrame moves to the field with frame 50.
               if (DSRecCurrent.WizardSkipToFrame.length() > 0)
               {
                  String strScratchFormula = Application.parse_tokens(DSRecCurrent.WizardSkipToFrame);
                  double dValue = 0;            
                  Object objTmp = AspectDriver.getFormulaEvaluator().getFormulaValue(strScratchFormula, iAbsoluteIndex, inNewRecordIndex);
                  if (objTmp instanceof Double)
                     dValue = ((Double)objTmp).doubleValue();
                  else
                  {
                     // A non-Double result is turned into a number from its string form.
                     dValue = charutil.dval( objectutil.convertToString(objTmp) );
                  }
            
                  if (dValue > 0.0)
                  {
                     for (int iCNT=0; iCNT < arFieldsInWizard.size(); iCNT++)
                     {
                        TDriverStructRecord DSRecSkipTo = (TDriverStructRecord) arFieldsInWizard.get(iCNT);
                        if (DSRecSkipTo.WizardFrame == dValue)
                           iFrame = iCNT;
                        else if ( (iCNT > iCurrentFrame) && (DSRecSkipTo.WizardFrame < dValue) )
                           initializeField(iAbsoluteIndex, inNewRecordIndex, DSRecSkipTo);
                     }
                  }
                  else
                     MainWin.appendToLog("TDraroTiaEditRecordWizard", "executeWizard", Thread.currentThread(), null, 4, "Expression '" + DSRecCurrent.WizardSkipToFrame + "' does not resolve to a number.");
               }
               else
               {
                  // Without a skip-to formula the frame advances by one, never past the end state.
                  if (iFrame < iMaxFrames)
                     iFrame++;
               }
            }
            else if (strUserInput.equalsIgnoreCase("cancel"))
            {
               // These request codes are what run acts on.
               iRequestType = 1;
               bExit = true;
            }
            else if (strUserInput.equalsIgnoreCase("finish"))
            {
               iRequestType = 0;
               bExit = true;
            }
            else if (strUserInput.equalsIgnoreCase("Add another record"))
            {
               iRequestType = 2;
               bExit = true;
            }
         
            //---- Evaluate whether we want to skip to the next field ----------
            if ( (iFrame < iMaxFrames) && (!bExit) && (!strUserInput.equalsIgnoreCase("back")) )
            {
               boolean bSkip = false;
               do
               {
                  bSkip = false;
                  DSRecCurrent = (TDriverStructRecord) arFieldsInWizard.get(iFrame);
                  if (DSRecCurrent.WizardSkipFrame.length() > 0)
                  {
                     String strScratchFormula = Application.parse_tokens(DSRecCurrent.WizardSkipFrame);
                     Object objValue = AspectDriver.getFormulaEvaluator().getFormulaValue(strScratchFormula, iAbsoluteIndex, inNewRecordIndex);
                     if ( (objValue != null) && (objValue  instanceof Boolean) )
                     {
                        if ( ((Boolean)objValue).booleanValue() )
                        {
                           initializeField(iAbsoluteIndex, inNewRecordIndex, DSRecCurrent);
                           iFrame++;
                           if (iFrame < iMaxFrames)
                           {
                              bSkip = true;
                           }
                        }
                     }
                     else
                        MainWin.appendToLog("TDraroTiaEditRecordWizard", "executeWizard", Thread.currentThread(), null, 4, "Expression '" + DSRecCurrent.WizardSkipFrame + "' does not resolve to a true or false value.");
                  }
               } while (bSkip == true);
            }
         
            // Only the frame that was actually shown is pushed; skipped frames never are, so Back
            // returns to a frame the user saw. Back itself pushes nothing, so repeated Back walks
            // further down the stack.
            if (!strUserInput.equalsIgnoreCase("back"))
               stackFrames.push(new Integer(iCurrentFrame));
         }
         
      } while (!bExit);
      
      pbProgress.dispose();
      stackFrames.clear();
         
      return iRequestType;
   }
   
   public void run()
   {
      // The list is empty when initialize found no wizard fields.
      if (arFieldsInWizard.size() == 0)
      {
         notifyDraroTiaFinished("No fields defined for wizard");
         return;
      }
      
      if (Abort)
      {
         notifyDraroTiaFinished( "Cancel was pressed");
         return;
      }
      
      // The resource must be loaded before initReplaceableFields can scan it.
      if (!getDialogResource())
      {
         notifyDraroTiaFinished("Dialog resource was not defined");
         return;
      }
      
      if (!initReplaceableFields())
      {
         notifyDraroTiaFinished("Dialog resources not defined");
         return;
      }
      
      int iTmpRequestType = 0;
      do
      {
         // Each pass handles one record; the loop repeats only for request type 2.
         int iAddedRecordIndex = initializeRecord();
         if (iAddedRecordIndex < 0)   // max records has been reached or error occurred
         {
            notifyDraroTiaFinished("Record could not be initialized");
            return;
         }
            
         // The absolute index is captured before executeWizard because the cancel path removes the
         // record from the filter list by this index after deleting it.
         int iTmpAbsoluteIndex = AspectDriver.getAbsoluteDiskIndex(iAddedRecordIndex);
         iTmpRequestType = executeWizard(iAddedRecordIndex);
         if (IsInserting)   // the record was added to the datatable filterlist
         {
            if (iTmpRequestType == 1)   // "Cancel" was requested during the input sequence
            {
               // A cancelled insert deletes the temporary record, drops the "Insert Record" undo
               // started in initializeRecord, and leaves the filter list. The selection then moves
               // to the last row when appending, or to the row above the old selection when
               // inserting.
               AspectDriver.deleteRecord(iAddedRecordIndex);
               AspectDriver.removeLastUndo();
               AspectDriver.removeFromFilterList(iTmpAbsoluteIndex);
               if (ScrollTable != null)
               {
                  ScrollTable.getTableModel().WizardTempRecordExists = false;
                  
                  if (Placement == 0)
                     ScrollTable.setSelectedRow(ScrollTable.getTableModel().getRowCount()-1, true);
                  else
                  {
                     ScrollTable.setSelectedRow(SelectedRow - 1, true);
                  }
               }
            }
            else
               iAddedRecordIndex = finalizeNewRecord(iAddedRecordIndex);
         }
         else   // restore all original values
         {
            // A cancelled edit writes every snapshotted value back by field name; finish keeps the
            // user's changes.
            if ( (iTmpRequestType == 1) && (hashOriginalValues != null) )
            {
               Enumeration hashEnum = hashOriginalValues.keys();
               while (hashEnum.hasMoreElements())
               {
                  String strName = (String) hashEnum.nextElement();
                  AspectDriver.putField(strName, iAddedRecordIndex, hashOriginalValues.get(strName));
               }
            }
         }
         
         // The snapshot is emptied so a later pass cannot restore stale values.
         if (hashOriginalValues != null) hashOriginalValues.clear();
         
         //---- Do we continue with another wizard after this? ------------------
         if (iTmpRequestType != 1)   // cancel wasn't selected
         {
            if (ScrollTable != null)
            {
               ScrollTable.getTableModel().fireTableRowsInserted(iAddedRecordIndex,iAddedRecordIndex);
               ScrollTable.getTableModel().fireTableDataChanged();
            }
            
            // On finish the saved record becomes the selection and SelectedRow, so a later pass is
            // placed relative to it.
            if (iTmpRequestType != 2)
            {
               if (ScrollTable != null)
                  ScrollTable.setSelectedRow(iAddedRecordIndex, true);
               
               SelectedRow = iAddedRecordIndex;
            }
         }
         
         if (iTmpRequestType == 2)
         {
            // The row after the added record is selected, clamped to the last row. For example, a
            // record added at 4 in a 5-row table gives 5, which is clamped back to 4.
            iAddedRecordIndex = iAddedRecordIndex + 1;
            if (ScrollTable != null)
            {
               int iRowCnt = ScrollTable.getTableModel().getRowCount();
               if (iAddedRecordIndex >= iRowCnt)
                  iAddedRecordIndex = iRowCnt - 1;
               ScrollTable.setSelectedRow(iAddedRecordIndex, true);   
            }
            
            SelectedRow = iAddedRecordIndex;
         }
         
      } while (iTmpRequestType == 2);

      //---- Clean up before exiting ---------------------------------------------------
      arFieldsInWizard.clear();
      arAppDialogObj.clear();  // this doesn't clean up the objects it contains.
      
      notifyDraroTiaFinished( "Ok");
   }
   
   //--- Cancel the driver ----------------------------------
   public boolean  cancel()
   {
      // Sets the inherited TerminateDraroTia flag and always reports success.
      TerminateDraroTia = true;
      return true;
   }
}
