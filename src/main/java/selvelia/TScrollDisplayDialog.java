package selvelia;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TCheckBox;
import controls.TComboBox;
import controls.TTextField;

import drivers.aspect.TDisplaysFile;

import selvelia.dialogpanel.TDialogTablePanel;
import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.dialogpanel.TScrollDialogPanelAbstractListener;
import selvelia.dialogpanel.TScrollDialogPanelControl;
import selvelia.dialogpanel.TScrollDialogPanelEvent;
import selvelia.dialogpanel.TScrollDialogPanelListenerInterface;
import selvelia.table.TScrollTablePanel;

public class TScrollDisplayDialog extends TScrollDialogPanelAbstractListener implements TScrollDialogPanelListenerInterface
   {
   private TMainWin MainWin = Aspect.MainWin;
   private boolean  Debug = MainWin.Application.getTokenValueAsBool("DebugTScrollDisplayDialog");
   private boolean  InItemStateChange = false;
   private StringBuilder  LastDisplayName = new StringBuilder();
   private boolean  ProcessingEvent = false;

   public TScrollDisplayDialog() {};

   public static String getDisplayNameSelection(TScrollDialogPanel scrollDialogPanel)
      {
      //Get the control that has the display names
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("$SelveLiaDisplayName");
      if(scrollDialogPanelControl != null)
         return(String)((TComboBox)scrollDialogPanelControl.ControlObj).getSelectedItem();

      //If here then return null
      return null;
      }

   public void repaintTables(TScrollDialogPanel scrollDialogPanel)
      {
      //The objects that will be used to process the display
      TScrollTablePanel tablePanel;

      if(Debug) MainWin.appendToLog("TScrollDisplayDialog", "repaintTables", Thread.currentThread(), null, 10, "repaint tables");

      //Get the list box with the columns
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxColumns");
      if(scrollDialogPanelControl != null)
         {
         //Update the display
         tablePanel = ((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel;
         tablePanel.AspectDriver.clearBuffer();
         tablePanel.AspectDriver.initializeFilteredList();
         tablePanel.Table.revalidate();
         tablePanel.Table.repaint();
         }

      //Get the list box with the rows
      scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxRows");
      if(scrollDialogPanelControl != null)
         {
         //Update the display
         tablePanel = ((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel;
         tablePanel.AspectDriver.clearBuffer();
         tablePanel.AspectDriver.initializeFilteredList();
         tablePanel.Table.revalidate();
         tablePanel.Table.repaint();
         }

      //Get the list box with the sub-totals
      scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxSubtotals");
      if(scrollDialogPanelControl != null)
         {
         //Update the display
         tablePanel = ((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel;
         tablePanel.AspectDriver.clearBuffer();
         tablePanel.AspectDriver.initializeFilteredList();
         tablePanel.Table.revalidate();
         tablePanel.Table.repaint();
         }
      }

   public static TDisplaysFile getDisplaysFile(TScrollDialogPanel scrollDialogPanel)
      {
      //Local objects
      TDisplaysFile displaysFile = null;

      //Get the list box with the columns
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxColumns");
      if(scrollDialogPanelControl != null)
         {
         //Get the displays file from the table's driver
         displaysFile = (TDisplaysFile)((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel.AspectDriver.F;
         }

      //Return the file
      return displaysFile;
      }

   public void loadDisplay(TScrollDialogPanel scrollDialogPanel)
      {
      //The display that was selected
      String strDisplayName = null;

      //The objects that will be used to process the display
      TDisplaysFile   displaysFile  = null;
      TScrollTablePanel   tablePanel = null;

      //Get the selected display name
      strDisplayName = getDisplayNameSelection(scrollDialogPanel);

      //Load the specified display
      if(Debug) MainWin.appendToLog("TScrollDisplayDialog", "loadDisplay", Thread.currentThread(), null, 10, "TScrollDisplayDialog:loadDisplay: " + strDisplayName);
      if(strDisplayName != null)
         {
         //Get the list box with the columns
         TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxColumns");
         if(scrollDialogPanelControl != null)
            {
            //Load the data into the temp file
            displaysFile = (TDisplaysFile)((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel.AspectDriver.F;
            displaysFile.updateTempFileFromBinary(strDisplayName, false);

            //Rebuild the structure of the sub-totals table
            scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxSubtotals");
            tablePanel = ((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel;
            tablePanel.Table.getTableModel().fireTableStructureChanged();
            tablePanel.Table.InitializeEditors = true;
            repaintTables(scrollDialogPanel);
            }
         }
      }

   public void setAutoResizeSelected(TScrollDialogPanel scrollDialogPanel, boolean blnAutoResizeSelected)
      {
      //Get the check box
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("$SelveLiaDisplayAutoResize");
      if(scrollDialogPanelControl != null)
         //Set the selected state
         ((TCheckBox)scrollDialogPanelControl.ControlObj).setSelected(blnAutoResizeSelected);
      }

   public boolean isAutoResizeSelected(TScrollDialogPanel scrollDialogPanel)
      {
      boolean blnAutoResizeSelected = true;

      //Get the check box
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("$SelveLiaDisplayAutoResize");
      if(scrollDialogPanelControl != null)
         //Get the selected state
         blnAutoResizeSelected = ((TCheckBox)scrollDialogPanelControl.ControlObj).isChecked();

      //Return the state
      return blnAutoResizeSelected;
      }

   public void setAdvancedFilter(TScrollDialogPanel scrollDialogPanel, String advancedFilter)
      {
      //Get the text field
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("$SelveLiaDisplayAdvancedFilter");
      if(scrollDialogPanelControl != null)
         //Set the text
         ((TTextField)scrollDialogPanelControl.ControlObj).setText(advancedFilter);
      }

   public String getAdvancedFilter(TScrollDialogPanel scrollDialogPanel)
      {
      String advancedFilter = "";

      //Get the text field
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("$SelveLiaDisplayAdvancedFilter");
      if(scrollDialogPanelControl != null)
         //Get the text
         advancedFilter = ((TTextField)scrollDialogPanelControl.ControlObj).getText();

      //Return the advanced filter
      return advancedFilter.trim();
      }

   public void saveDisplayAs(TScrollDialogPanel scrollDialogPanel)
      {
      //The value returned by the save as dialog
      StringBuilder sbReturnValue = new StringBuilder();

      //The selected display
      String selectedDisplay = getDisplayNameSelection(scrollDialogPanel);

      //The display file
      TDisplaysFile displaysFile;

      //Setup to ask the user for the new display name
      MainWin.Application.setTokenValue("$SaveDisplayAs", selectedDisplay);

      //Open the dialog.
      MainWin.Application.getTokenValue(sbReturnValue, "Driver_Displays_SaveAs");
      MainWin.executeDialog(sbReturnValue.toString());

      //See what the user entered
      MainWin.Application.getTokenValue(sbReturnValue, "$SaveDisplayAs");
      if(sbReturnValue.length() > 0)
         {
         String newDisplay = sbReturnValue.toString();
         boolean autoResize = isAutoResizeSelected(scrollDialogPanel);
         String advancedFilter = getAdvancedFilter(scrollDialogPanel);

         //If the user is saving to the same name then just ignore it
         if(!newDisplay.equalsIgnoreCase(selectedDisplay))
            {
            int insertIndex;
            int controlIndex;
            //Save the current display under the new name
            displaysFile = getDisplaysFile(scrollDialogPanel);
            displaysFile.recordTempFileToBinary(newDisplay, false, autoResize, advancedFilter);

            //See if the combo box contains the name already
            insertIndex = ((TComboBox)scrollDialogPanel.getControlWithId("$SelveLiaDisplayName").ControlObj).ComboBoxColl.getArrayIndexOfKey(newDisplay);

            //Add or select the new name in the combo boxes
            controlIndex = 0;
            TComboBox comboBox = null;
            while(controlIndex >= 0)
               {
               //Find the next display name control
               controlIndex = scrollDialogPanel.getControlWithId("$SelveLiaDisplayName", controlIndex);
               if(controlIndex >= 0)
                  {
                  TScrollDialogPanelControl scrollDialogPanelControl = (TScrollDialogPanelControl)scrollDialogPanel.arControls.get(controlIndex);
                  comboBox = ((TComboBox)scrollDialogPanelControl.ControlObj);

                  //Add the new name if it is not in the combo box yet
                  if(insertIndex < 0)
                     {
                     comboBox.addItem(newDisplay);
                     comboBox.ComboBoxColl.add(newDisplay, newDisplay);
                     }

                  //Select the new display
                  comboBox.setSelectedItem(newDisplay);
                  controlIndex ++;
                  }
               }

            //Reload the data for the display selected
            loadDisplay(scrollDialogPanel);
            }
         }
      }

   public void saveDisplay(TScrollDialogPanel scrollDialogPanel)
      {
      //The display file
      TDisplaysFile displaysFile;

      //The name of the display
      String displayName = getDisplayNameSelection(scrollDialogPanel);

      //Get the auto resize value
      boolean autoResize = isAutoResizeSelected(scrollDialogPanel);

      //Get the advanced filter
      String advancedFilter = getAdvancedFilter(scrollDialogPanel);

      //Save the data
      //Get the columns list box
      TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxColumns");
      if(scrollDialogPanelControl != null && displayName != null)
         {
         displaysFile = (TDisplaysFile)((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel.AspectDriver.F;

         //Copy the temp data to the binary record of the displays file
         displaysFile.recordTempFileToBinary(displayName.toString(), true, autoResize, advancedFilter);
         }
      }

   public void deleteDisplay(TScrollDialogPanel scrollDialogPanel)
      {
      //The display file
      TDisplaysFile displaysFile;

      //Ask them if they really want to delete
      if(Aspect.MainWin.showConfirmDialog(null, "Delete this display?", "Confirm...", 0) != 0)
         //Return
         return;

      //Get the name of the currently selected display
      String displayToDelete = getDisplayNameSelection(scrollDialogPanel);

      //Delete the display
      if(displayToDelete != null)
         {
         //Get the list box with the columns
         TScrollDialogPanelControl scrollDialogPanelControl = scrollDialogPanel.getControlWithId("Displays_ListBoxColumns");
         if(scrollDialogPanelControl != null)
            {
            //Get the displays file from the table's driver
            displaysFile = (TDisplaysFile)((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel.AspectDriver.F;

            //Try to delete the record from the displays file
            if(displaysFile.deleteDisplay(displayToDelete) == true)
               {
               //The data was deleted from the displays file
               int controlIndex = scrollDialogPanel.getControlWithId("$SelveLiaDisplayName", 0);
               if(controlIndex >= 0)
                  {
                  //The display to show after the deletion
                  String nextDisplay = "";

                  //Get the first display name control
                  TScrollDialogPanelControl displayNameControl = (TScrollDialogPanelControl)scrollDialogPanel.arControls.get(controlIndex);

                  //Find the deleted display in the combo box so that we can update the selected index
                  int deletedIndex = ((TComboBox)displayNameControl.ControlObj).ComboBoxColl.getArrayIndexOfKey(displayToDelete);
                  int selectedIndex = deletedIndex != 0 ? deletedIndex - 1 : (((TComboBox)displayNameControl.ControlObj).getItemCount() > 1 ? 0 : -1);

                  //Delete the item from the combo boxes
                  if(deletedIndex >= 0)
                     {
                     //Remove the item from every display name control
                     controlIndex = 0;
                     while(controlIndex >= 0)
                        {
                        //Find the next display name control
                        controlIndex = scrollDialogPanel.getControlWithId("$SelveLiaDisplayName", controlIndex);
                        if(controlIndex >= 0)
                           {
                           //Get the control
                           TScrollDialogPanelControl scrollDialogPanelControl2 = (TScrollDialogPanelControl)scrollDialogPanel.arControls.get(controlIndex);

                           ((TComboBox)scrollDialogPanelControl2.ControlObj).removeItemAt(deletedIndex);
                           ((TComboBox)scrollDialogPanelControl2.ControlObj).ComboBoxColl.remove(deletedIndex);

                           //Select the new display
                           if(selectedIndex >= 0)
                              {
                              ((TComboBox)scrollDialogPanelControl2.ControlObj).setSelectedIndex(selectedIndex);
                              nextDisplay = (String)((TComboBox)scrollDialogPanelControl2.ControlObj).getSelectedItem();
                              }
                           else
                              {
                              //Add the Default Display back to the box
                              nextDisplay = "Default Display";
                              ((TComboBox)scrollDialogPanelControl2.ControlObj).addItem(nextDisplay);
                              ((TComboBox)scrollDialogPanelControl2.ControlObj).ComboBoxColl.add(nextDisplay, nextDisplay);
                              }

                           //Increment the control index to move past the one that was just processed
                           controlIndex ++;
                           }
                        }
                     }

                  //Initialize everything to the next available name. If no name is available then use the default display name
                  displaysFile.updateTempFileFromBinary(nextDisplay, false);

                  //Save the data immediately if no previous display could be selected
                  if(selectedIndex < 0)
                     displaysFile.recordTempFileToBinary(nextDisplay, true, isAutoResizeSelected(scrollDialogPanel), getAdvancedFilter(scrollDialogPanel));

                  //Reload and repaint the tables
                  loadDisplay(scrollDialogPanel);
                  }
               }
            }
         }
      }

   public void ok(TScrollDialogPanel scrollDialogPanel)
      {
      //Save the last display
      saveDisplay(scrollDialogPanel);
      }

   public void updateTokenValues(TScrollDialogPanel scrollDialogPanel)
      {
      //Declare local objects
      TDisplaysFile displaysFile = getDisplaysFile(scrollDialogPanel);

      //Initialize the tokens
      setAdvancedFilter(scrollDialogPanel, displaysFile.getAdvancedFilter());
      setAutoResizeSelected(scrollDialogPanel, displaysFile.getAutoResize());
      }

   public void beginTransferValues(TScrollDialogPanel scrollDialogPanel, int transferType) {}
   public void endTransferValues(TScrollDialogPanel scrollDialogPanel, int transferType)
      {
      if(transferType == 0)
         updateTokenValues(scrollDialogPanel);
      }
   public void scrollDialogPanelEventOccurred(TScrollDialogPanelEvent event)
      {
      boolean WasProcessingEvent = ProcessingEvent;
      ProcessingEvent = true;

      //Set when a button was clicked
      boolean blnIsButonClick = false;

      //The display file
      TDisplaysFile displaysFile;

      //Get the current displays file
      displaysFile = getDisplaysFile(event.getScrollDialogPanel());

      //Get the control that generated the event
      TScrollDialogPanelControl scrollDialogPanelControl = event.getScrollDialogPanelControl();

      //Get the control id
      String controlId = event.getScrollDialogPanelControlID();

      //Get the selected display name
      String displayNameSelection = getDisplayNameSelection(event.getScrollDialogPanel());

      //Repaint the tables for this event type unless an event is being processed
      if(event.getEventType() == 1)
         {
         if(WasProcessingEvent)
            return;

         repaintTables(event.getScrollDialogPanel());
         }

      //Set a flag if a button was clicked
      if(event.getEventType() == 0)
         {
         blnIsButonClick = true;

         //End the edit of a cell still being edited, so that its value is saved
         for(String listBoxId : new String[] {"Displays_ListBoxColumns", "Displays_ListBoxSubtotals"})
            if(event.getScrollDialogPanel().getControlWithId(listBoxId) != null)
               ((TDialogTablePanel)event.getScrollDialogPanel().getControlWithId(listBoxId).ControlObj).TablePanel.Table.stopEditing();
         }

      //See if the OK button was clicked
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("IDOK")
         )
         saveDisplay(event.getScrollDialogPanel());
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_Save")
         )
         saveDisplay(event.getScrollDialogPanel());
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_SaveAs")
         )
         saveDisplayAs(event.getScrollDialogPanel());
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_Restore")
         )
         {
         if(displayNameSelection != null)
            {
            //Restore the display from the display file
            displaysFile.updateTempFileFromBinary(displayNameSelection, true);

            //Repaint the tables
            repaintTables(event.getScrollDialogPanel());
            }
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_Delete")
         )
         {
         //Make sure that a display is selected
         if(getDisplayNameSelection(event.getScrollDialogPanel()) != null)
            deleteDisplay(event.getScrollDialogPanel());
         }
      else
      if(controlId.equalsIgnoreCase("$SelveLiaDisplayName"))
         {
         //Load the display only if the selection has changed
         if(displayNameSelection != null
            &&
            !displayNameSelection.equalsIgnoreCase(LastDisplayName.toString()))
            {
            loadDisplay(event.getScrollDialogPanel());

            //Update the tokens
            updateTokenValues(event.getScrollDialogPanel());

            //Remember the loaded display
            LastDisplayName.setLength(0);
            LastDisplayName.append(displayNameSelection);
            }
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_ResetFilters")
         )
         {
         //Reset all of the filters
         displaysFile.resetFilters();

         //Repaint the tables
         repaintTables(event.getScrollDialogPanel());
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_ResetSubtotals")
         )
         {
         //Reset the sub-totals
         displaysFile.resetSubtotals();

         //Repaint the tables
         repaintTables(event.getScrollDialogPanel());
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_SelectAll")
         )
         {
         //Select all the records
         displaysFile.selectAll(true);

         //Repaint the tables
         repaintTables(event.getScrollDialogPanel());
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_SelectNone")
         )
         {
         //Deselect all the records
         displaysFile.selectAll(false);

         //Repaint the tables
         repaintTables(event.getScrollDialogPanel());
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_MoveUp")
         )
         {
         //Get the list box with the columns
         scrollDialogPanelControl = event.getScrollDialogPanel().getControlWithId("Displays_ListBoxColumns");
         if(scrollDialogPanelControl != null)
            {
            //Move the selection up
            ((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel.Table.moveSelectionUp();

            //Repaint the tables
            repaintTables(event.getScrollDialogPanel());
            }
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_MoveDown")
         )
         {
         //Get the list box with the columns
         scrollDialogPanelControl = event.getScrollDialogPanel().getControlWithId("Displays_ListBoxColumns");
         if(scrollDialogPanelControl != null)
            {
            //Move the selection down
            ((TDialogTablePanel)scrollDialogPanelControl.ControlObj).TablePanel.Table.moveSelectionDown();

            //Repaint the tables
            repaintTables(event.getScrollDialogPanel());
            }
         }
      else
      if
         (
         blnIsButonClick == true
         &&
         controlId.equalsIgnoreCase("Displays_MoveVisibleToTop")
         )
         {
         //Call the function to move the selected records to the top
         displaysFile.moveSelectedToTop();

         //Repaint the tables
         repaintTables(event.getScrollDialogPanel());
         }

      ProcessingEvent = false;
      }

   public static Object canClose(TScrollDialogPanel scrollDialogPanel, TScrollDialogPanelControl scrollDialogPanelControl)
      {
      //Return a true value to indicate that the dialog can be closed
      return(new Boolean(true));
      }
   }
