/*
 * Wraps the packages driver store. The constructor expands the tokens in the inherited driver
 * object's WrapsDriverID1, looks up and opens that driver, and shares its structure. Unless this
 * wrapper is itself wrapped, a formula evaluator built on that structure is attached to both.
 */
package drivers.aspect;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;

/**
*******************************************************************************************************************************************
Driver wrapper for the packages driver store.
*******************************************************************************************************************************************
*/
public class TPackageDriver extends TAbstractDriverWrapper
{
public TAppDriversObject WrappedDriverObj = null;
//=========================================================================================================================================
public TPackageDriver(TApplication application, TAppDriversObject driverobj, int runMode, boolean construct_evaluator)
{
// The superclass receives run mode 1, while the wrapped driver is opened with the caller's
// runMode.
super(application, driverobj, 1, construct_evaluator);
String WrapsDriverID = Application.parse_tokens(AppDriversObject.WrapsDriverID1);
WrappedDriverObj     = Application.AppDrivers.getAppDriversObject(WrapsDriverID);
WrappedDriver        = TAspectDriver.openDriver(application, WrappedDriverObj, runMode, true);
DriverStruct         = WrappedDriver.getDriverStruct();

if (!IsWrappedDriver)
	{
	FormulaEvaluator = new TFormulaEvaluator(application,DriverStruct,this);
	WrappedDriver.setFormulaEvaluator(FormulaEvaluator);
	}
}

}
