package selvelia;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TButton;
import controls.TDialog;
import controls.TFrame;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TEditDialogsDriver;

import java.util.ArrayList;
import java.util.Stack;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import resources.TAppActionObject;
import resources.TAppDriversObject;
import resources.TApplication;

import scripts.TExecScript;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.dialogpanel.TScrollDialogPanelEvent;
import selvelia.dialogpanel.TScrollDialogPanelListenerInterface;

import utility.charutil;

public class TScrollDialog extends TDialog implements TScrollDialogPanelListenerInterface
   {
   private TMainWin         MainWin           = Aspect.MainWin;
   private TFrame           ParentFrame       = null;
   private TApplication     Application       = null;
   private TAspectDriver    AspectDriver      = null;
   private String           DialogID          = null;
   private TAppDriversObject AppDriversObject = null;
   public TScrollDialogPanel ScrollDialogPanel = null;
   private boolean          IsPreview         = false;
   private boolean          IsExecuting       = false;
   private static Stack     stackCurrentDialog = new Stack();

   public TScrollDialog(TFrame frame, String title, TApplication application, TAspectDriver aspect, String dialogID, TAppDriversObject appDriversObject, int defaultCloseOperation)
      {
      //Create the dialog
      super(frame, title, true);
      JRootPane rootPane = getRootPane();
      rootPane.setOpaque(true);

      //Initialize class variables
      ParentFrame           = frame;
      Application           = application;
      AspectDriver          = aspect;
      DialogID              = dialogID;
      AppDriversObject      = appDriversObject;

      //Set the default close operation
      setDefaultCloseOperation(defaultCloseOperation);

      //Create and initialize the panel
      ScrollDialogPanel = new TScrollDialogPanel(Application, AspectDriver, DialogID);
      }

   public TScrollDialog(TFrame frame, String title, TApplication application, TEditDialogsDriver editor, String dialogID)
      {
      //Create the dialog
      super(frame, title, true);
      JRootPane rootPane = getRootPane();
      rootPane.setOpaque(true);

      //Initialize class variables
      IsPreview             = true;
      ParentFrame           = frame;
      Application           = application;
      AspectDriver          = null;
      DialogID              = dialogID;

      //Set the default close operation
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      //Create and initialize the panel
      ScrollDialogPanel = new TScrollDialogPanel(Application, editor, dialogID);
      }

   public void dispose()
      {
      //Dispose the panel
      ScrollDialogPanel.dispose();

      //Dispose the dialog if the app is not closing
      if(!TMainWin.IsClosing)
         super.dispose();

      //Clean up memory
      System.gc();
      }

   public static TScrollDialog getCurrentDialog()
      {
      //If there are no dialogs in the stack then return null
      if
         (
         stackCurrentDialog.size() == 0
         )
         return (TScrollDialog)null;

      //Return the dialog on top of the stack
      return (TScrollDialog)stackCurrentDialog.peek();
      }

   public int getRecordNumber()
      {
      //Return the record number that the panel represents
      return ScrollDialogPanel.getRecordNumber();
      }

   public void setResourceElements(ArrayList resourceElements)
      {
      //Set the scroll dialog panel resource elements
      ScrollDialogPanel.setResourceElements(resourceElements);
      }

   public void createGui()
      {
      //Create the panel
      ScrollDialogPanel.createPanel();

      //Set the content pane and the dialog title
      setContentPane(ScrollDialogPanel);
      setTitle(ScrollDialogPanel.getTitleStr());

      //Register the scroll dialog panel listener
      this.ScrollDialogPanel.addScrollDialogPanelListener(this);

      //If a dialog listener name was provided then instantiate the listener and tell the scroll dialog panel to use it
      if
         (
         AppDriversObject != null
         &&
         AppDriversObject.DialogListener.length() > 0
         )
         this.ScrollDialogPanel.addScrollDialogPanelListener((String)AppDriversObject.DialogListener.toString());

      //Set the default button if the panel has one
      TButton defaultButton = (TButton)ScrollDialogPanel.getDefaultButton();
      if(defaultButton != null)
         getRootPane().setDefaultButton(defaultButton);

      //Size the dialog and center it on the screen
      pack();
      setLocationRelativeTo((TFrame)null);
      }

   public TScrollDialogPanel getScrollDialogPanel()
      {
      //Return the scroll dialog panel used by the dialog
      return ScrollDialogPanel;
      }

   public String getReturnValue()
      {
      //Return the return value
      return ScrollDialogPanel.getReturnValue();
      }

   public void transferValues(int transferType, int recordNumber)
      {
      //Transfer the values
      ScrollDialogPanel.transferValues(transferType, recordNumber);
      }

   public void setVisible(boolean visible)
      {
      //Make the dialog visible/hidden
      super.setVisible(visible);
      }

   public void execute()
      {
      //Set the executing flag to indicate that the dialog is blocking the current thread
      IsExecuting = true;

      //Add the dialog to the stack in order to be able to determine the latest dialog
      stackCurrentDialog.push(this);

      //Show the dialog as a modal so that it will block the current thread
      super.setVisible(true);

      //When here the dialog has been closed
      stackCurrentDialog.pop();
      }

   public void enterPressed()
      {
      //Trigger an ok to close the dialog
      ScrollDialogPanel.Ok();
      ok();
      }

   public void escPressed()
      {
      //Trigger a cancel to close the dialog
      ScrollDialogPanel.Cancel();
      cancel();
      }

   public void ok()
      {
      //Hide the dialog
      setVisible(false);
      }

   public void cancel()
      {
      //Hide the dialog
      setVisible(false);
      }

   public void close(String strReturnValue)
      {
      //The panel's return value decides what to run next
      final String strFinalReturnValue = ScrollDialogPanel.getReturnValue();

      //If the return value has no prefix then just hide the dialog
      if(strFinalReturnValue.indexOf('.') < 0)
         {
         //Hide the dialog
         setVisible(false);

         //Return
         return;
         }

      //Hide the dialog
      setVisible(false);

      //Create a thread to make the windows calls that will display data
      Thread thread = new Thread()
         {
         public void run()
            {
            //Trigger a new event dispatch so that the dialog is actually closed before any new windows are shown
            SwingUtilities.invokeLater(new Runnable()
               {
               public void run()
                  {
                  //If the next dialog or script is an action then run it
                  if(strFinalReturnValue.toUpperCase().startsWith("ACTION."))
                     {
                     //Strip off the ID of the action
                     String strActionID = strFinalReturnValue.substring(7);

                     //Get a pointer to the action object
                     TAppActionObject appActionObject = Application.AppAction.getAppActionObject(strActionID);
                     if(appActionObject != null)
                        Aspect.MainWin.executeActionObject(appActionObject.ActionObject, null);
                     else
                        MainWin.appendToLog("TDesktopPane", "close", Thread.currentThread(), null, 3, "Unable to locate an action with the ID of '" + strActionID + "'");
                     }
                  else
                  if(strFinalReturnValue.toUpperCase().startsWith("SCRIPT."))
                     {
                     //Get the name of the script to run
                     String strScriptName = strFinalReturnValue.substring(7);

                     //Execute the script
                     Aspect.MainWin.executeScript(strScriptName);
                     }
                  else
                  if(strFinalReturnValue.toUpperCase().startsWith("VIEW."))
                     {
                     //Get the name of the view
                     String strViewName = strFinalReturnValue.substring(5);

                     //Execute the script to process the view
                     TExecScript execScript = new TExecScript("Aspect_Common_selectView", null, null);
                     execScript.setParameters(new String[] {"THtmlViewer", "", "Description=" + strViewName});
                     execScript.start();
                     }
                  else
                  if(strFinalReturnValue.toUpperCase().startsWith("DIALOG."))
                     {
                     int iScrollType = 0;
                     String strSubString = strFinalReturnValue.substring(7);

                     //Break out the dialog name and the optional scroll type
                     String strDialogName;
                     String[] strArray = charutil.getSubStringArray(strSubString, '?', true);
                     if
                        (
                        strArray != null
                        &&
                        strArray.length > 0
                        )
                        {
                        strDialogName = strArray[0];
                        if(strArray.length > 1)
                           iScrollType = charutil.ival(strArray[1]);

                        //Call the method to execute the dialog
                        TMainWin.executeDialog(strDialogName, iScrollType);
                        }
                     }
                  else
                  if(strFinalReturnValue.toUpperCase().startsWith("DRAROTIA."))
                     {
                     //Strip off the prefix
                     String strSubString = strFinalReturnValue.substring(10);

                     //Split into the driver name and the params
                     String[] strArray = charutil.getSubStringArray(strSubString, ',', true);
                     if
                        (
                        strArray != null
                        )
                        {
                        //If there is only one then execute it without a param
                        if(strArray.length == 1)
                           Aspect.MainWin.executeDriverCommand(strArray[0], "");
                        else
                           //At least two were provided so pass them along
                           Aspect.MainWin.executeDriverCommand(strArray[0], strArray[1]);
                        }
                     }
                  }
               });
            }
         };

      //Set the priority to low so that the calling thread will finish first
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
      }

   public void beginTransferValues(TScrollDialogPanel scrollDialogPanel, int transferType) {}
   public void endTransferValues(TScrollDialogPanel scrollDialogPanel, int transferType) {}
   public void scrollDialogPanelEventOccurred(TScrollDialogPanelEvent event) {}
   public void nextRecord() {}
   public void previousRecord() {}
   public void firstRecord() {}
   public void lastRecord() {}
   public void gotoRecord(int recordNumber) {}

   public void addNotify()
      {
      //Call the parent
      super.addNotify();

      //Set the focus to the default field
      if(ScrollDialogPanel.getDefaultFocus() != null)
         ScrollDialogPanel.getDefaultFocus().requestFocus();
      }
   }
