/*
 * Describes one dialog panel event: the panel, the control (null for panel-level events), a type
 * code and the underlying Swing event. Its string form is the event name taken from a fixed table
 * by the type code, which TScriptDialogListener puts into script names.
 */
package selvelia.dialogpanel;

import java.util.EventObject;

public class TScrollDialogPanelEvent
{
	/**
	 * Direction codes for value transfers, passed to listeners; separate from the event type
	 * indices.
	 */
	public static int SETDATA = 0;
	public static int GETDATA = 1;
	/**
	 * The event type indexes this array, 0 to 10; any other value makes toString throw
	 * ArrayIndexOutOfBoundsException. For example, 3 gives "FocusLost".
	 */
	private String[] arEventDescription = {"ActionPerformed",
											"TableChanged",
											"FocusGained",
											"FocusLost",
											"StateChanged",
											"VetoableChange",
											"ValueChanged",
											"ItemStateChanged",
											"Okay",
											"Cancel",
											"HtmlLinkChanged"
											};
	private TScrollDialogPanel ScrollDialogPanel = null;
	private TScrollDialogPanelControl ScrollDialogPanelControl = null;
	private EventObject eventobject = null;
	private int EventType = 0;

	public TScrollDialogPanelEvent( TScrollDialogPanel sdp,
									TScrollDialogPanelControl sdpc,
									int aEventType,
									EventObject altEvtObject )
	{
		ScrollDialogPanel = sdp;
		ScrollDialogPanelControl = sdpc;
		EventType = aEventType;
		eventobject = altEvtObject;
	}
	public String toString()
	{
		return arEventDescription[EventType];
	}
	public TScrollDialogPanel getScrollDialogPanel()
	{
		return ScrollDialogPanel;
	}
	public TScrollDialogPanelControl getScrollDialogPanelControl()
	{
		return ScrollDialogPanelControl;
	}
	public String getDialogID()
	{
		return ScrollDialogPanel.DialogID;
	}
	public String getScrollDialogPanelControlID()
	{
		// Returns an empty string for panel-level events, so a concatenated name gets no "null" in
		// it.
		if ( ScrollDialogPanelControl == null )
		{
			return "";
		}
		else
		{
			return ScrollDialogPanelControl.ControlID;
		}
	}
	public int getEventType()
	{
		return EventType;
	}
}
