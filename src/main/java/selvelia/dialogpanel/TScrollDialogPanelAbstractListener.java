/*
 * Implements every listener callback as a no-op, so a subclass overrides only the callbacks it
 * handles, as TScriptDialogListener does with the event and transfer callbacks.
 */
package selvelia.dialogpanel;

public class TScrollDialogPanelAbstractListener implements TScrollDialogPanelListenerInterface
{
	public void ok()
	{
	}
	public void cancel()
	{
	}
	public void close( String sqlErrorMessage )
	{
	}
	public void nextRecord()
	{
	}
	public void previousRecord()
	{
	}
	public void firstRecord()
	{
	}
	public void lastRecord()
	{
	}
	public void gotoRecord( int point )
	{
	}
	public void beginTransferValues( TScrollDialogPanel sdp, int transferDirection )
	{
	}
	public void endTransferValues( TScrollDialogPanel sdp, int transferDirection )
	{
	}
	public void scrollDialogPanelEventOccurred( TScrollDialogPanelEvent evt )
	{
	}
}
