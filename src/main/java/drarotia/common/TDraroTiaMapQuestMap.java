/*
 * Opens a map for the address held in the scroll table's selected row. initialize records the
 * selected row index. run later reads that row's MapServerURL field and turns its pipe separators
 * into query parameters. It appends the result to the MapQuestUrl token, swaps spaces for plus
 * signs and hands the URL to the external viewer. run uses whatever SelectedRow holds, so
 * initialize has to be called first.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TDriverStructRecord;

import utility.charutil;

public class TDraroTiaMapQuestMap extends TAbstractDraroTia implements TDraroTiaInterface
{
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;
	/**
	 * Row index captured by initialize; a negative value makes run return without opening
	 * anything.
	 */
	private int SelectedRow;

	public TDraroTiaMapQuestMap(String controlName, String abbrParameters)
	{
		super(controlName,"MapServerUrl","","","",abbrParameters);
		Debug = MainWin.Application.getTokenValueAsBool("DebugTDraroTiaMapQuestMap");
	}

	public String getDriverCommandName()
	{
		return this.getClass().getName();
	}

	public boolean getMultipleInstancesAllowed()
	{
		return true;
	}

	public void initialize()
	{
		SelectedRow = ScrollTable.getSelectedRow();
	}

	public void run()
	{
		TDriverStructRecord DSRecField;

		if (SelectedRow < 0)
			return;

		DSRecField = DriverInterface.getDriverStructRecord("MapServerURL");

		StringBuilder Url = new StringBuilder(Application.getTokenValue("MapQuestUrl"));
		StringBuilder Address = new StringBuilder((String)AspectDriver.getField(DSRecField,SelectedRow));
		// The address field is "street|city|state|zip"; turn the separators into query parameters
		int index;
		// Each search replaces only the first remaining pipe, so "1 Main St|Helena|MT|59601"
		// becomes "1 Main St&city=Helena&state=MT&zipcode=59601", and a fourth pipe would be left
		// as is.
		index = Address.indexOf("|");
		if (index >= 0)
			Address.replace(index,index+1,"&city=");
		index = Address.indexOf("|");
		if (index >= 0)
			Address.replace(index,index+1,"&state=");
		index = Address.indexOf("|");
		if (index >= 0)
			Address.replace(index,index+1,"&zipcode=");
		Url.append(Address);
		// Works on the whole URL, including the token prefix, so the example above ends up with
		// "1+Main+St".
		charutil.replace_char(Url,Url,' ','+');

		if (Debug)
			MainWin.appendToLog("TAbstractDriver","openMapQuestMap",Thread.currentThread(),null,10,"Mapquest URL = "+Url);

		pub.exec.launchViewer(Url.toString());
	}

	public boolean cancel()
	{
		TerminateDraroTia = true;
		return true;
	}

}
