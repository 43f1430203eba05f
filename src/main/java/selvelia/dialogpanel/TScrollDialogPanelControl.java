/*
 * Pairs a Swing component on a dialog panel with the dialog resource record that describes it,
 * along with its position index.
 */
package selvelia.dialogpanel;

import javax.swing.JComponent;

import resources.TAppDialogsObject;

public class TScrollDialogPanelControl
{
	public JComponent ControlObj;
	public String ControlID;
	public int ControlType;
	public int Index;
	public TAppDialogsObject AppDialogsObject;

	public TScrollDialogPanelControl( int anIndex, TAppDialogsObject adObj, JComponent aControlObj )
	{
		Index = anIndex;
		// ID and type are copied once. The two getters below read the record on each call instead.
		ControlID = adObj.ControlID.toString();
		ControlType = adObj.ControlType;
		ControlObj = aControlObj;
		AppDialogsObject = adObj;
	}
	public String getDraroTia()
	{
		return AppDialogsObject.DraroTia;
	}
	public String getDraroTiaParams()
	{
		return AppDialogsObject.DraroTiaParams;
	}
}
