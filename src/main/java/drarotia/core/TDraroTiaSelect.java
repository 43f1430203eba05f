package drarotia.core;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TDriverStructRecord;

public class TDraroTiaSelect extends TAbstractDraroTia implements TDraroTiaInterface {
	// Driver Struct Record
		private TDriverStructRecord DSRecSelect = null;
	/*------------
	TDraroTiaSelect()
		Constructor for the class.
	------------*/
	public TDraroTiaSelect(String objName, String objProperties) {
		super(objName, "", "", "FieldID|*,Select|all|none|toggle", "", objProperties);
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
	selectAll()
		Sets the select field of every record to the given value.
	------------*/
	public void selectAll(boolean select) {
		int recCount = AspectDriver.getRecordCount();
		Boolean b = new Boolean(select);
		for (int i = 0; !TerminateDraroTia && i < recCount; i++)
			AspectDriver.putField(DSRecSelect, i, b);
	}
	/*------------
	initialize()
		Initializes the driver command.

		Inherits:
			DraroTia.initialize()

		Parameters:
			None.
			
		Returns:
			None.
	------------*/
	public void initialize() {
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
		String selOption = getPropertyValue("Select");
		DSRecSelect = DriverInterface.getDriverStructRecord(getPropertyValue("FieldID"));
		if (DSRecSelect == null) {
			MainWin.appendToLog("TDraroTiaSelect", "run", Thread.currentThread(), null, 4, "Invalid field ID for select method.");
			return;
		}
		if (selOption.equalsIgnoreCase("all")) {
			// Select all records.
			selectAll(true);
		} else if (selOption.equalsIgnoreCase("none")) {
			// Deselect all records.
			selectAll(false);
		} else if (selOption.equalsIgnoreCase("toggle")) {
			// Select all if any record is unselected, otherwise deselect all.
			int recCount = AspectDriver.getRecordCount();
			boolean unchecked = false;
			for (int i = 0; !TerminateDraroTia && !unchecked && i < recCount; i++) {
				boolean selected = ((Boolean) AspectDriver.getField(DSRecSelect, i)).booleanValue();
				if (!selected) {
					unchecked = true;
					selectAll(true);
				}
			}
			if (!unchecked) {
				selectAll(false);
			}
		}
		if (ScrollTable != null)
			ScrollTable.getTableModel().fireTableDataChanged();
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
