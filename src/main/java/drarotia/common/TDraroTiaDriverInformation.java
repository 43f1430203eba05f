/*
 * Opens DriverInformationDialog after copying the application driver's information text and
 * description into the $DriverInformation and $DriverInformationTitle tokens; all the work happens
 * in initialize, and run does nothing.
 */
package drarotia.common;

import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

/**
 * Driver command that runs the driver information dialog
 *
 */
public class TDraroTiaDriverInformation extends TAbstractDraroTia implements TDraroTiaInterface{

	public TDraroTiaDriverInformation(String CmdName, String Application)
	{	super(CmdName,"","","","",Application);
	}
	
	@Override
	public String getDriverCommandName() {	return getClass().getName();}
	@Override
	public boolean getMultipleInstancesAllowed() {return false;}
	@Override
	public void initialize()				
	{	Application.setTokenValue("$DriverInformation",AspectDriver.AppDriverObj.DriverInformation);	
		Application.setTokenValue("$DriverInformationTitle",AspectDriver.AppDriverObj.Description.toString());
		// Both tokens are set first so their values are already in place when the dialog opens.
		MainWin.executeDialog("DriverInformationDialog");
	}
	@Override
	public void run()					
	{
	}
	@Override
	public boolean cancel() 
	{	TerminateDraroTia=true;
		return true;
	}
}
