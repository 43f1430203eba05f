package drarotia.core;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

public class TDraroTiaSaveChangesNow extends TAbstractDraroTia implements TDraroTiaInterface {
	/*------------
	TDraroTiaSaveChangesNow()
		Constructor for the class.
	------------*/
	public TDraroTiaSaveChangesNow(String objName, String objProperties) {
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
		Initializes the driver command by writing pending changes to the source file.

		Inherits:
			DraroTia.initialize()

		Parameters:
			None.
			
		Returns:
			None.
	------------*/
	public void initialize() {
		AspectDriver.updateSourceFile();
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
