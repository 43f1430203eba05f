/*
 * Runs application scripts in response to dialog panel events. Each script is looked up by a name
 * made from the dialog ID and a suffix. A script starts only when the application's script
 * resources define that name. Control events are also skipped while the main window is reloading.
 * Scripts for the start and end of a transfer get one parameter, "GET" or "SET", giving the
 * direction.
 */
package selvelia.dialogpanel;

import aspect.Aspect;
import aspect.TMainWin;

import scripts.TExecScript;

public class TScriptDialogListener extends TScrollDialogPanelAbstractListener
{
	/**
	 * Read once, when the listener is created, from the static Aspect.MainWin.
	 */
	private TMainWin MainWin = Aspect.MainWin;

	@Override
	public void scrollDialogPanelEventOccurred( TScrollDialogPanelEvent evt )
	{
		String DialogID = evt.getDialogID();
		String ControlID = evt.getScrollDialogPanelControlID();
		String EventDescription = evt.toString();
		// Dialog "Cust", control "Save" and event type 0 give "Cust_Save_ActionPerformed". With no
		// control the middle part is empty, giving e.g. "Cust__Okay".
		String ScriptName = DialogID + "_" + ControlID + "_" + EventDescription;
		evt.getEventType();
		if ( !MainWin.isReloading() )
		{
			if ( MainWin.Application.AppScripts.isResourceDefined( ScriptName ) )
			{
				TExecScript script = new TExecScript( ScriptName, null, null );
				script.start();
			}
		}
	}
	@Override
	public void beginTransferValues( TScrollDialogPanel sdp, int transferDirection )
	{
		String ScriptName = sdp.DialogID + "_BeginTransfer";
		if ( MainWin.Application.AppScripts.isResourceDefined( ScriptName ) )
		{
			TExecScript script = new TExecScript( ScriptName, null, null );
			String[] params = new String[1];
			// Any direction other than GETDATA, SETDATA included, passes "SET".
			if ( transferDirection == TScrollDialogPanelEvent.GETDATA )
			{
				params[0] = "GET";
			}
			else
			{
				params[0] = "SET";
			}
			script.setParameters( params );
			script.start();
		}
	}
	@Override
	public void endTransferValues( TScrollDialogPanel sdp, int transferDirection )
	{
		// Same lookup and parameter as beginTransferValues, but the name ends in "_EndTransfer".
		String ScriptName = sdp.DialogID + "_EndTransfer";
		if ( MainWin.Application.AppScripts.isResourceDefined( ScriptName ) )
		{
			TExecScript script = new TExecScript( ScriptName, null, null );
			String[] params = new String[1];
			if ( transferDirection == TScrollDialogPanelEvent.GETDATA )
			{
				params[0] = "GET";
			}
			else
			{
				params[0] = "SET";
			}
			script.setParameters( params );
			script.start();
		}
	}
}
