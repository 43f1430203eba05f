/*
 * Toolbar that hosts token-bound controls, keeps them in step with application token changes, and
 * turns control actions into token writes, actions, scripts, dialogs or driver commands. Each
 * non-separator child enters through add and must implement TScrollToolbarControlInterface.
 * notifyApplicationEvent receives token changes and updates the children that match. An optional
 * Swing timer periodically calls refresh on label, color and icon controls. The listener objects,
 * the callback counter and the re-entry guard are static, so all toolbar instances share them.
 */
package selvelia.toolbar;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TToolBar;

import extensions.SwingWorker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import resources.TAppActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;
import resources.TApplicationListenerEvent;
import resources.TApplicationListenerInterface;

import scripts.TExecScript;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.dialogpanel.TScrollDialogPanelAbstractListener;
import selvelia.dialogpanel.TScrollDialogPanelEvent;

import utility.charutil;

public class TScrollToolbar extends TToolBar implements TApplicationListenerInterface {

  private TMainWin MainWin = Aspect.MainWin;
  private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTScrollToolbar");
  /**
   * Static and created lazily by getToolbarListener, so one listener instance serves the controls
   * of every toolbar.
   */
  private static TToolbarListener ToolbarListener = null;
  private static TToolbarScrollDialogPanelListener ScrollDialogPanelListener = null;
  /**
   * Counts timer refreshes still pending across all toolbars; while it is above zero, further
   * timer ticks are dropped.
   */
  private static int cCallbacks = 0;
  /**
   * Static re-entry guard: while a display selection control runs its update, events reaching any
   * toolbar are ignored.
   */
  private static boolean IgnoreApplicationEvent = false;

  private Timer ToolbarCallbackTimer = null;

  private Component Parent = null;
  private TApplication Application = null;
  public String ID = "";
  /**
   * Cache of getComponents for notifyApplicationEvent; add resets it to null so it is rebuilt
   * after the child list changes.
   */
  private Component[] arComponents = null;
  /**
   * Set once any added control reports itself as a token control, and never cleared here.
   */
  private boolean ContainsTokenControls = false;
  private boolean CheckForTokens = true;

  public TScrollToolbar(Component oParent, TApplication oApp, String strID, String strName, int iBoxCount) {
    super(strName, iBoxCount);
    Application = oApp;
    Parent = oParent;
    ID = strID;
  }

  public void dispose() {
    // Nothing is released while the main window is closing, so listeners and children stay in
    // place.
    if (MainWin.IsClosing) {
      return;
    }

    // The timer exists only after installAndStartTimer was called with a positive delay.
    if (ToolbarCallbackTimer != null) {
      ToolbarCallbackTimer.stop();
    }

    Application.removeListener(this);
    Component[] arComponents = getComponents();
    for (int i = 0; i < arComponents.length; i++) {
      // A dialog panel's aspect driver is disposed before the panel itself.
      if (arComponents[i] instanceof TScrollDialogPanel) {
        ((TScrollDialogPanel)arComponents[i]).getAspectDriver().dispose();
        ((TScrollDialogPanel)arComponents[i]).dispose();
      }
      // Every child is removed, separators included, which leaves the toolbar empty.
      this.remove(arComponents[i]);
    }
  }

  public Component add(Component o) {
    arComponents = null;
    // Every component other than a separator is cast to the control interface, so adding any other
    // component type throws ClassCastException.
    if (!(o instanceof JSeparator)) {
      if (((TScrollToolbarControlInterface)o).isTokenControl()) {
        ContainsTokenControls = true;
      }
      if (o instanceof JComponent) {
      }
    }
    return super.add(o);
  }

  public Object notifyApplicationEvent(TApplicationListenerEvent oEvent) {
    // The guard is set only while a display selection control updates, so token changes it causes
    // do not re-enter the toolbar.
    if (IgnoreApplicationEvent) {
      return null;
    }

    Object oReturn = null;
    String strTokenValue = oEvent.getTokenValue();
    String strTokenID = oEvent.getTokenID();

    if (arComponents == null) {
      arComponents = getComponents();
    }

    // Only event type 0 is handled; other types leave the controls untouched, and the method
    // returns null in every case.
    if (oEvent.getEventType() == 0) {
      if (arComponents != null) {
        for (int i = 0; i < arComponents.length; i++) {
          if (!(arComponents[i] instanceof JSeparator)) {
            if (arComponents[i] instanceof TScrollToolbarDisplaySelection) { // display selection button
              // A display selection control reacts to any token whose ID starts with "$SelveLia"
              // in any letter case. The ID must be non-empty, because charAt(0) is read first.
              if ((strTokenID.charAt(0) == '$') && strTokenID.toUpperCase().startsWith("$SELVELIA")) {
                if (strTokenID.equalsIgnoreCase("$SelveLiaDisplayAdvancedFilter") || strTokenID.equalsIgnoreCase("$SelveLiaDisplayAutoResize")) {
                  // special tokens which if changed should not refresh the display selection button
                  continue;
                }
                else {
                  IgnoreApplicationEvent = true;
                  ((TScrollToolbarControlInterface)arComponents[i]).update(strTokenID, strTokenValue);
                  IgnoreApplicationEvent = false;
                }
              }
            }
            else if (((TScrollToolbarControlInterface)arComponents[i]).getTokenID().equalsIgnoreCase(strTokenID)) { // token identifies changed property
              ((TScrollToolbarControlInterface)arComponents[i]).update(strTokenID, strTokenValue);
            }
          }
        }
      }
    }
    return oReturn;
  }

  public TToolbarListener getToolbarListener() {
    if (ToolbarListener == null) {
      ToolbarListener = new TToolbarListener();
    }
    return ToolbarListener;
  }

  public TToolbarScrollDialogPanelListener getScrollDialogPanelListener() {
    if (ScrollDialogPanelListener == null) {
      ScrollDialogPanelListener = new TToolbarScrollDialogPanelListener();
    }
    return ScrollDialogPanelListener;
  }

  /**
   * A delay of zero or less does nothing; a second call reuses the existing timer with the new
   * delay and restarts it.
   */
  public void installAndStartTimer(int iDelayInMilliseconds) {
    if (iDelayInMilliseconds > 0) {
      if (ToolbarCallbackTimer == null) {
        ToolbarCallbackTimer = new Timer(iDelayInMilliseconds, new TScrollToolbarTimerListener());
      } else {
        ToolbarCallbackTimer.setDelay(iDelayInMilliseconds);
      }
      ToolbarCallbackTimer.start();
    }
  }

  /**
   * Only token label, color and icon controls are refreshed. The method is synchronized on this
   * toolbar, so overlapping calls run one at a time.
   */
  public synchronized void refresh() {
    Component[] arComponents = getComponents();
    for (int i = 0; i < arComponents.length; i++) {
      if (arComponents[i] instanceof TScrollToolbarTokenLabel) {
        ((TScrollToolbarTokenLabel)arComponents[i]).update();
      }
      else if (arComponents[i] instanceof TScrollToolbarTokenColor) {
        ((TScrollToolbarTokenColor)arComponents[i]).update();
      }
      else if (arComponents[i] instanceof TScrollToolbarTokenIcon) {
        ((TScrollToolbarTokenIcon)arComponents[i]).update();
      }
    }
  }

  public void executeTimerCallback() {
    refresh();
  }

  class TScrollToolbarTimerListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The counter is static, so a pending refresh in one toolbar also drops ticks in every other
      // toolbar.
      if (cCallbacks > 0) {
        return; // the last callback has not finished yet, don't add onto the queue
      }

      cCallbacks++;
      SwingWorker oWorker = new SwingWorker() {
        // construct does no work; the worker exists only to run finished, which refreshes the
        // toolbar and then decrements the counter.
        public Object construct() {
          return null;
        }
        public void finished() {
          executeTimerCallback();
          cCallbacks--;
        }
      };
      oWorker.start();
    }
  }

  public class TToolbarScrollDialogPanelListener extends TScrollDialogPanelAbstractListener {
    public void scrollDialogPanelEventOccurred(TScrollDialogPanelEvent oEvent) {
      // Event type 3 copies the panel's values with transferValues(0, 1); all other event types
      // are ignored.
      if (oEvent.getEventType() == 3) {
        oEvent.getScrollDialogPanel().transferValues(0, 1);
      }
    }

    /**
     * Dispatches on the return value's prefix, ignoring case; unknown prefixes do nothing. A
     * minimum-priority thread queues the work onto the Swing event thread, so close returns before
     * any of it runs.
     */
    public void close(final String strFinalReturnValue) {
      Thread oThread = new Thread() {
        public void run() {
          javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {

              // For example, "ACTION.Save" looks up the action with ID "Save"; an unknown ID is
              // logged at level 3 instead of run.
              if (strFinalReturnValue.toUpperCase().startsWith("ACTION.")) {
                String strParams = strFinalReturnValue.substring(7); // strip "ACTION." prefix
                String strID = strParams;

                TAppActionObject oAppActionObject = Application.AppAction.getAppActionObject(strID);
                if (oAppActionObject != null) {
                  Aspect.MainWin.executeActionObject(oAppActionObject.ActionObject, null);
                } else {
                  String strMessage = "Unable to locate an action with the ID of '" + strID + "'";
                  MainWin.appendToLog("TDesktopPane", "close", Thread.currentThread(), null, 3, strMessage);

                }
              }
              else if (strFinalReturnValue.toUpperCase().startsWith("SCRIPT.")) { // run the script - the Script ID, default parameters
                String strParams = strFinalReturnValue.substring(7); // strip "SCRIPT." prefix

                // Everything after the prefix is passed whole as the script ID.
                Aspect.MainWin.executeScript(strParams);
              }
              else if (strFinalReturnValue.toUpperCase().startsWith("VIEW.")) {
                String strDescription = strFinalReturnValue.substring(5);

                System.out.println("TDesktopPane.close() Description=" + strDescription);

                // The text after "VIEW." becomes a "Description=" parameter for the selectView
                // script, together with "THtmlViewer".
                TExecScript ExecScript = new TExecScript("Aspect_Common_selectView", null, null);
                ExecScript.setParameters(new String[] {"THtmlViewer", "", "Description=" + strDescription});
                ExecScript.start();
              }
              else if (strFinalReturnValue.toUpperCase().startsWith("DIALOG.")) {
                String strParams = strFinalReturnValue.substring(7);
                // For example, "DIALOG.Options?2" splits into "Options" and "2" and opens dialog
                // Options with parameter 2; without a "?" part the parameter is 0.
                String[] pieces = charutil.getSubStringArray(strParams, '?', true);
                if ((pieces != null) && (pieces.length > 0)) {
                  String strDialogName = pieces[0];
                  int iParam = 0;
                  if (pieces.length > 1)
                    iParam = charutil.ival(pieces[1]);

                  TMainWin.executeDialog(strDialogName, iParam);
                }

              }
              else if (strFinalReturnValue.toUpperCase().startsWith("DRAROTIA.")) {

                String strParams = strFinalReturnValue.substring(10);
                // The remainder is split on commas. The first piece is the driver command and the
                // second its parameters, or an empty string when there is only one piece; any
                // further pieces are ignored.
                String[] pieces = charutil.getSubStringArray(strParams, ',', true);

                if (pieces != null) {
                  if (pieces.length == 1)
                    Aspect.MainWin.executeDriverCommand(pieces[0], "");
                  else
                    Aspect.MainWin.executeDriverCommand(pieces[0], pieces[1]);
                }
              }

            }
          });
        }
      };
      oThread.setPriority(Thread.MIN_PRIORITY);
      oThread.start();
    }
  }

  /**
   * Shared handler for the item, action and focus events of the toolbar controls.
   */
  public class TToolbarListener implements ItemListener, ActionListener, FocusListener {
    public void itemStateChanged(ItemEvent e) {
      if ((e.getSource() instanceof TScrollToolbarComboBox) && (e.getStateChange() == ItemEvent.SELECTED)) {
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!(e.getSource() instanceof TScrollToolbarControlInterface))
        return;

      // Driver and script buttons act on their toolbar object settings and do not touch tokens.
      if (e.getSource() instanceof TScrollToolbarDraroTiaButton) { // driver command button
        TAppToolbarObject oAppToolbarObject = ((TScrollToolbarControlInterface)e.getSource()).getAppToolbarObject();
        MainWin.executeDriverCommand(oAppToolbarObject.DraroTia, oAppToolbarObject.DraroTiaParams);
        return;
      }
      else if (e.getSource() instanceof TScrollToolbarScriptButton) { // script button
        TAppToolbarObject oAppToolbarObject = ((TScrollToolbarControlInterface)e.getSource()).getAppToolbarObject();
        MainWin.executeScript(oAppToolbarObject.ScriptID);
        return;
      }

      String strTokenID = ((TScrollToolbarControlInterface)e.getSource()).getTokenID();
      // A control with no associated token does nothing further.
      if (strTokenID.length() > 0) {
        String strTokenValue = Application.getTokenValue(strTokenID);
        if (e.getSource() instanceof TScrollToolbarTokenButton) {
          // A token button runs the action whose ID is the token's current value, not a value held
          // by the button.
          TAppActionObject oAppActionObject = Application.AppAction.getAppActionObject(strTokenValue);
          if (oAppActionObject != null) {
            Application.MainWin.executeActionObject(oAppActionObject.ActionObject, null);
          }
        }
        else {
          String strValue = ((TScrollToolbarControlInterface)e.getSource()).getControlValue();
          // Writes only when the value differs from the token, ignoring case. For example, a
          // checked box gives "true", and a token already holding "TRUE" is not rewritten; null
          // values are skipped.
          if ((strValue != null) && (!strTokenValue.equalsIgnoreCase(strValue))) {
            Application.setTokenValue(strTokenID, strValue);
          }
        }
      }
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
      // Text boxes commit on focus loss and write the value even when it is unchanged.
      if (e.getSource() instanceof TScrollToolbarTextBox) {
        String strValue = ((TScrollToolbarControlInterface)e.getSource()).getControlValue();
        String strTokenID = ((TScrollToolbarControlInterface)e.getSource()).getTokenID();

        if (strTokenID.length() > 0)
          Application.setTokenValue(strTokenID, strValue);
      }
    }
  }
}
