/*
 * Wraps another driver, named by the WrapsDriverID1 token, and reuses its structure to show socket
 * test results. On opening it resets HostMessage values left as Testing to Unknown. Each timer
 * event starts a TSocketPoll unless one is already running, and dispose asks polling to stop. The
 * TSocketPoll static flags IsPolling and StopPolling are the state shared with the poller.
 */
package drivers.other;

import drivers.aspect.TAbstractDriverWrapper;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.IOException;

import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;

public class TSocketConnectionTest extends TAbstractDriverWrapper {
	
	public TAppDriversObject WrappedDriverObj;	// substitute for AppDriversObject of Parent (base) class
	static boolean IsTesting = false;

	public TSocketConnectionTest(TApplication NTApplication, TAppDriversObject NTAppDeiversObj, int runMode, boolean IsWrappedDriver) throws IOException {
		super(NTApplication, NTAppDeiversObj, runMode, IsWrappedDriver);
		 
		// The wrapped driver is opened in wrapped mode (true), and this driver takes over its
		// structure.
		String WrapDriverIDstr = Application.parse_tokens(AppDriversObject.WrapsDriverID1);
		WrappedDriverObj = Application.AppDrivers.getAppDriversObject(WrapDriverIDstr);
		WrappedDriver = TAspectDriver.openDriver(NTApplication, WrappedDriverObj, runMode, true);

		DriverStruct = WrappedDriver.getDriverStruct();
		
			// Only a top-level instance builds a formula evaluator, and it passes that evaluator
			// to the wrapped driver so both use the same instance.
			if (!IsWrappedDriver) {
				FormulaEvaluator = new TFormulaEvaluator(NTApplication, DriverStruct, this);
				WrappedDriver.setFormulaEvaluator(FormulaEvaluator);
			}
			
	}
	
	public int makeEditableFile() throws IOException {
		int err = super.makeEditableFile();
		
		TDriverStructRecord TmpField = DriverStruct.getField("HostMessage");
		
		if (TmpField != null) {
			// Every record is scanned, and a status beginning with Testing, such as Testing host,
			// becomes Unknown.
			for (int Record = 0; Record < getRecordCount(); Record++) {
				
				if (TmpField != null) {
					String Status = (String) getField(TmpField, Record);
					if (Status.startsWith("Testing")) {
						putField(TmpField, Record, "Unknown");
					}
				}
			}
		}
		
		return(err);
	}
	
	public void dispose()
	{
		// Sets the shared stop flag read by TSocketPoll, then releases the base driver.
		TSocketPoll.StopPolling = true;
		
		super.dispose();
	}

	public int executeTimerEvent(TScrollTable scrolltable) {
		
		if (TSocketPoll.IsPolling) {
			return 0;
		}
		
		// The flag is set before start, so timer ticks that arrive in the meantime return at once
		// instead of starting a second poller.
		TSocketPoll.IsPolling = true;

		TSocketPoll SocketPoll = new TSocketPoll(this, scrolltable);

		SocketPoll.start();
		return 0;
	}

}
