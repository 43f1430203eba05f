package drarotia.core;

import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import selvelia.TSelveLia;

import utility.print.TPrintPreview;

public class TDraroTiaPrintPreview extends TAbstractDraroTia implements TDraroTiaInterface {
	/*------------
	TDraroTiaPrintPreview()
		Constructor for the class.
	------------*/
	public TDraroTiaPrintPreview(String objName, String objProperties) {
		super(objName, "", "", "", "", objProperties);
	}
	/*------------
	getDriverCommandName()
		This method returns the driver command name of the derived driver command class.
		
		Inherits:
			String DriverCommandName = getDriverCommandName();
		
		Parameters:
			None.
			
		Returns:
			The class name of this driver command.
	------------*/
	public String getDriverCommandName() {
		return this.getClass().getName();
	}
	/*------------
	getMultipleInstancesAllowed()
		This method returns true if multiple instances of this driver command can be run simultaneously.

		Inherits:
			if (TDraroTiaInterface.getMultipleInstancesAllowed())
		
		Parameters:
			None.
			
		Returns:
			true or false specifying whether multiple instances of this driver command can be run simultaneously.
	------------*/
	public boolean getMultipleInstancesAllowed() {
		return false;
	}
	/*------------
	initialize()
		Initializes the driver command by opening a print preview window for the current scroll table.

		Inherits:
			DraroTia.initialize()

		Parameters:
			None.
			
		Returns:
			None.
	------------*/
	public void initialize() {
		if (ScrollTable == null) return;
		
		TSelveLia selveLia = (TSelveLia) ScrollTable.getScrollTablePanel().Parent;
		
		String pWinTitle = selveLia.getTitle() + " (Print Preview)";
		pWinTitle = MainWin.makeUniqueWindowName(pWinTitle);
		
		TPrintPreview pp = new TPrintPreview(TMainWin.Desktop, selveLia, pWinTitle, MainWin.getNextWindowID());
		pp.createAndShowGui();
	}
	/*------------
	run()
		Runs the driver command for this driver command class.

		Inherits:
			DraroTia.run()

		Parameters:
			None.
			
		Returns:
			None.
	------------*/
	public void run() {
	}
	/*------------
	cancel()
		Cancels the processing of a driver command.

		Inherits:
			DraroTia.cancel()

		Parameters:
			None.
			
		Returns:
			Always true.
	------------*/
	public boolean cancel() {
		TerminateDraroTia = true;
		return true;
	}
}
