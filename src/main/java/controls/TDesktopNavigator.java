/*
 * Hosts one driver-built desktop panel inside a content panel and swaps it for another on request.
 * addBackgroundPanel looks up the requested driver and runs the "desktop unloaded" scripts for
 * each package and for the outgoing driver. It then runs the driver's on-open methods, any of
 * which can cancel the switch by returning false. Otherwise it disposes the old panel, shows a
 * status panel while the new TScrollDialogPanel is built, runs the "desktop loaded" scripts, and
 * replaces the status panel with the new desktop panel. The navigator listens to that panel: close
 * dispatches the panel's return value, and the record methods step it through the driver's
 * records.
 */
package controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class TDesktopNavigator extends javax.swing.JPanel implements selvelia.dialogpanel.TScrollDialogPanelListenerInterface, java.beans.PropertyChangeListener, java.awt.event.ComponentListener
{

// Objects.
public controls.TFrame Parent;
private resources.TApplication Application;
/**
 * Field initializers run before the constructor body, so aspect.Aspect.MainWin must already be
 * set, with its Application, when an instance is created.
 */
private aspect.TMainWin MainWin = aspect.Aspect.MainWin;
private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTDesktopPane");
/**
 * Stays null until addBackgroundPanel succeeds; close and the record navigation methods
 * dereference it and DesktopDriver, so they rely on a panel having been loaded.
 */
public selvelia.dialogpanel.TScrollDialogPanel DesktopPanel = null;
private drivers.aspect.TAspectDriver DesktopDriver = null;

private javax.swing.JPanel ContentPanel = null;
/**
 * Built lazily by createStatusPanel and reused on every later switch.
 */
private selvelia.dialogpanel.TScrollDialogPanel StatusPanel = null;

/** Constructor. */

public TDesktopNavigator(controls.TFrame parent)
{
	super();

	setLayout(new aspect.AKDockLayout());
	Parent = parent;
	Parent.addPropertyChangeListener(this);
	Parent.addComponentListener(this);
	Application = MainWin.Application;
	
	ContentPanel = new javax.swing.JPanel();
	ContentPanel.setLayout(new aspect.AKDockLayout());

	add(ContentPanel, BorderLayout.CENTER);
}


public selvelia.dialogpanel.TScrollDialogPanel getDesktopPanel()
{
	return DesktopPanel;
}

/**
 * Keeps the inner content panel's preferred size equal to the navigator's, so the docked child
 * fills the same area.
 */
public void setPreferredSize(Dimension preferedSize)
{
	super.setPreferredSize(preferedSize);
	ContentPanel.setPreferredSize(preferedSize);
}

public void propertyChange(java.beans.PropertyChangeEvent event){}

/*
 * ComponentListener.
 */

public void componentHidden(java.awt.event.ComponentEvent componentEvent){}

public void componentMoved(java.awt.event.ComponentEvent componentEvent){}

public void componentResized(java.awt.event.ComponentEvent componentEvent){}

public void componentShown(java.awt.event.ComponentEvent componentEvent){}

public String getDriverID()
{
	// Returns null before any desktop has been loaded.
	if (DesktopDriver == null) return null;
	return DesktopDriver.getDriverID();
}

public void createStatusPanel()
{
	// The guard makes repeated calls cheap; only the first call builds the panel.
	if (StatusPanel != null) return;

	// The status panel comes from a fixed driver resource; transferValues(0, 0) fills it from
	// record 0.
	drivers.aspect.TAspectDriver statusDriver = new drivers.aspect.TAspectDriver("Aspect_Common_Desktop_Navigator_Loading", 1, true, false, "");
	StatusPanel = new selvelia.dialogpanel.TScrollDialogPanel(Application, statusDriver, statusDriver.AppDriverObj.DialogIDStart.toString());
	StatusPanel.createPanel();
	StatusPanel.transferValues(0, 0);
}

/** Adds a background panel to the desktop pane.
 *@param driverID the driver id to use to create the main desktop panel.*/

public void addBackgroundPanel(String driverID)
{
	resources.TAppDriversObject app_drv_obj = null;
	Rectangle rectBounds = this.getBounds();
	StringBuilder sbDriverID = new StringBuilder();

	// The ID "0" is treated as "no driver". A failed lookup is logged at level 4 and the method
	// returns, leaving the current desktop in place.
	if (driverID.length() >= 0 && !driverID.equals("0"))
		app_drv_obj = Application.AppDrivers.getAppDriversObject(driverID);

	if  (app_drv_obj == null)
	{
		MainWin.appendToLog("TDesktopNavigator", "addBackgroundPanel", Thread.currentThread(), null, 4,
			"Cannot locate driver: " + driverID);
		return;
	}

	// The outgoing desktop's driver ID, or "" when none is loaded. Both the unloaded and loaded
	// package scripts receive it.
	String value = getDriverID();
	if (value == null) value = "";
	
	//
	// execute desktop unloaded.
	
	java.util.ArrayList packages = MainWin.getPackageIDs();
	if (packages != null)
	{
		for (int i = 0; i < packages.size(); i++)
		{
			// For a package ID "crm", the script looked up is "crm_desktop_unloaded"; undefined
			// scripts are skipped.
			String scriptID = ((String)packages.get(i)) + "_desktop_unloaded";
			if (MainWin.Application.AppScripts.isResourceDefined(scriptID))
			{
				scripts.TExecScript script = new scripts.TExecScript(scriptID, null, null);
				script.setParameters(value);
				script.start();
			}
		}
	}
	
	// Built from the outgoing driver ID, so a current driver "D1" gives "desktop_unloaded_D1";
	// that script receives the incoming driverID as its parameter.
	String eid = "desktop_unloaded_" + getDriverID();
	if (MainWin.Application.AppScripts.isResourceDefined(eid))
	{
		scripts.TExecScript esid = new scripts.TExecScript(eid, null, null);
		String tmpMethod = driverID;
		esid.setParameters(tmpMethod);
		esid.start();
	}

	// execute class methods. If any return false, then exit.
	
	if (app_drv_obj.ExecuteOnOpenMethod.length() > 0)
	{
		// The on-open string is token-expanded into sbDriverID and split on '|'. The methods run
		// in order: null or non-Boolean results are ignored, and a Boolean false stops the switch
		// before the old panel is touched.
		Application.parse_tokens(sbDriverID, app_drv_obj.ExecuteOnOpenMethod);
		String[] methods = utility.charutil.getSubStringArray(sbDriverID, '|', true);
		if (methods != null)
		{
			for (int i = 0; i < methods.length; i++)
			{
				Object obj = aspect.TMainWin.execClassMethod(methods[i]);
				if (obj != null)
				{
					if (obj instanceof Boolean)
					{
						if (!((Boolean)obj).booleanValue())
						{
							if (Debug) aspect.Aspect.MainWin.appendToLog("TDesktopPane", "addBackgroundPanel", Thread.currentThread(), null, 3, "Execute method before opening driver returns false, so exiting.");
							return;
						}
					}
				}
			}
		}
	}

	// The old driver and panel are disposed and removed before the status panel is shown.
	removeBackgroundPanel();
	createStatusPanel();
	StatusPanel.transferValues(0, 0);

	// Sized from the bounds captured on entry, so the status panel covers the whole navigator
	// while the new panel is built.
	StatusPanel.setBounds(0, 0, rectBounds.width, rectBounds.height);
	StatusPanel.setPreferredSize(this.getSize());
	ContentPanel.setPreferredSize(this.getSize());
	ContentPanel.add(StatusPanel, BorderLayout.CENTER);
	
	// The listener registration lets close and the record callbacks of the new panel reach this
	// object.
	DesktopDriver = new drivers.aspect.TAspectDriver(Application, app_drv_obj, 1, true, "");
	DesktopPanel = new selvelia.dialogpanel.TScrollDialogPanel(Application, DesktopDriver, app_drv_obj.DialogIDStart.toString());
	DesktopPanel.createPanel();

	DesktopPanel.transferValues(0, 0);
	DesktopPanel.addScrollDialogPanelListener(this);
	
	//
	// execute desktop loaded.
	
	if (packages != null)
	{
		for (int i = 0; i < packages.size(); i++)
		{
			String scriptID = ((String)packages.get(i)) + "_desktop_loaded";
			if (MainWin.Application.AppScripts.isResourceDefined(scriptID))
			{
				scripts.TExecScript script = new scripts.TExecScript(scriptID, null, null);
				script.setParameters(value);
				script.start();
			}
		}
	}
	
	// getDriverID now returns the new driver ID. That script gets the old ID, and runs through
	// executeScript, so the status panel is removed only after that call returns.
	eid = "desktop_loaded_" + getDriverID();
	if (MainWin.Application.AppScripts.isResourceDefined(eid))
	{
		scripts.TExecScript esid = new scripts.TExecScript(eid, null, null);
		String tmpMethod = value;
		esid.setParameters(tmpMethod);
		esid.executeScript();
	}

	// The status panel is swapped for the finished desktop panel.
	ContentPanel.remove(StatusPanel);
	ContentPanel.add(DesktopPanel, BorderLayout.CENTER);
}

public void resizeComponents()
{
}

/** Disposes the desktop driver and panel and removes the dialog panels. */

public void removeBackgroundPanel()
{
	// Only disposes; the fields keep pointing at the old objects until addBackgroundPanel replaces
	// them.
	if (DesktopDriver != null) DesktopDriver.dispose();
	if (DesktopPanel != null) DesktopPanel.dispose();

	// Child removal is skipped while the main window is closing. Otherwise every
	// TScrollDialogPanel child is removed, desktop or status, from a snapshot array so removal
	// does not disturb the loop.
	if (!MainWin.IsClosing)
	{
		Component[] components = ContentPanel.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			if (components[i] instanceof selvelia.dialogpanel.TScrollDialogPanel)
				ContentPanel.remove(components[i]);
		}
	}
}

/**
 * Delegates to the desktop panel; returns null when no desktop is loaded.
 */
public selvelia.table.TScrollTablePanel getTablePanelWithDriverID(String driverID)
{
	if (DesktopPanel != null)
		return DesktopPanel.getTablePanelWithDriverID(driverID);

	return null;
}



//
// TScrollDialogPanel
//

/** TScrollDialogPanelListenerInterface listener. */

public void ok() {}

public void cancel() {}

public void close(String value)
{
	// The return value is read at once on the calling thread, and the value argument is not used.
	// The helper thread only queues the dispatch onto the Swing event thread, so it runs after the
	// current event completes.
	final String strFinalReturnValue = DesktopPanel.getReturnValue();

	// handle the return value on a low priority thread.
	Thread thread = new Thread()
	{
	public void run()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
		public void run()
		{
			// if return value starts with ACTION. then call aspect action by its ID.
			if (strFinalReturnValue.toUpperCase().startsWith("ACTION."))
			{
				// The prefix test ignores case but the remainder keeps its case:
				// "action.OpenOrders" gives the action ID "OpenOrders". A missing action is
				// logged, not raised.
				String aspectActionName = strFinalReturnValue.substring(7);
				resources.TAppActionObject ao = Application.AppAction.getAppActionObject(aspectActionName);
				if (ao != null)
				{
					aspect.Aspect.MainWin.executeActionObject(ao.ActionObject, null);
				}
				else
				{
					MainWin.appendToLog("TDesktopPane", "close", Thread.currentThread(), null, 3, 
							"Unable to locate an action with the ID of '" + aspectActionName + "'");
				}
			}
			
			// else if return value starts with SCRIPT. then call executeScript with a
			// following string which should be a aspect script ID.
			else if (strFinalReturnValue.toUpperCase().startsWith("SCRIPT."))
			{
				String aspectScriptName = strFinalReturnValue.substring(7);
				aspect.Aspect.MainWin.executeScript(aspectScriptName);
			}
			
			// else if return value starts with DIALOG. then call executeDialog with a following string
			// which should be a aspect dialog ID; if there is more than one string after the dialog ID,
			// this should be the initial tab number.
			else if (strFinalReturnValue.toUpperCase().startsWith("DIALOG."))
			{
				// "DIALOG.Customer?2" splits on '?' into ["Customer", "2"] and opens that dialog
				// on tab 2; without '?' the tab stays 0.
				String[] tokens = utility.charutil.getSubStringArray(strFinalReturnValue.substring(7), '?', true);
				if (tokens != null && tokens.length > 0)
				{
					String dialogName = tokens[0];
					int initialTab = 0;
					if (tokens.length > 1) initialTab = utility.charutil.ival(tokens[1]);
					aspect.TMainWin.executeDialog(dialogName, initialTab);
				}
			}
			
			else if (strFinalReturnValue.toUpperCase().startsWith("DRAROTIA."))
			{
				// The remainder is split on commas; the first token is the command and the second,
				// when present, its argument. Later tokens are ignored, and a lone token gets "".
				String[] tokens = utility.charutil.getSubStringArray(strFinalReturnValue.substring(10), ',', true);
				if (tokens != null)
				{
					if (tokens.length == 1)
						aspect.Aspect.MainWin.executeDriverCommand(tokens[0], "");
					else
						aspect.Aspect.MainWin.executeDriverCommand(tokens[0], tokens[1]);
				}
			}
		}});
	}};
	thread.setPriority(Thread.MIN_PRIORITY);
	thread.start();
}

public void beginTransferValues(selvelia.dialogpanel.TScrollDialogPanel panel, int recordNumber) {}

public void endTransferValues(selvelia.dialogpanel.TScrollDialogPanel panel, int recordNumber) {}
	

public void scrollDialogPanelEventOccurred(selvelia.dialogpanel.TScrollDialogPanelEvent event) {}

public void nextRecord()
{
	int recordNo = DesktopPanel.getRecordNumber();
	// The last valid index is count - 1: with 5 records, record 4 does not advance.
	if (recordNo >= DesktopDriver.getRecordCount() - 1) return;
	recordNo++;
	DesktopPanel.transferValues(recordNo, 0);
}

public void previousRecord()
{
	int recordNo = DesktopPanel.getRecordNumber();
	// Record 0 is the lower bound; the call does nothing there.
	if (recordNo <= 0) return;
	recordNo--;
	DesktopPanel.transferValues(recordNo, 0);
}

public void firstRecord()
{
	// Reloads record 0 only when the panel is not already on it.
	if (DesktopPanel.getRecordNumber() > 0)
		DesktopPanel.transferValues(0, 0);
}

public void lastRecord()
{
	if (DesktopPanel.getRecordNumber() >= DesktopDriver.getRecordCount() - 1) return;
	// Jumps straight to index count - 1, after the check above returns early if already there.
	int lastRecordNo = DesktopDriver.getRecordCount() - 1;
	DesktopPanel.transferValues(lastRecordNo, 0);
}

public void gotoRecord(int recordNo) {}

}
