package drarotia;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;

import javax.swing.JComponent;

/**
 * TDraroTiaInterface is an interface that contains method calls that are
 * meant to be between a driver subcomponent object, called a driver command,
 * and the host driver that is running it. These methods are exposed so that
 * the driver class can easily manipulate the driver command without knowing
 * any more implementation details about it.
 *
 */
public interface TDraroTiaInterface {

    public void dispose();

    public boolean getDisableUndo();


    public String getThreadName();

    public boolean getMultipleInstancesAllowed();

    public String getDriverCommandName();

    public void setParentComponent(JComponent AspectComponent);

    public void setAspectDriver(TAspectDriver AspectDriver);

    public void setDriverInterface(TDriverInterface DriverInterface);





    public void setProperties(String DraroTiaParameters);

    public String [] getRequiredFields();

    public String [] getOptionalFields();

    public boolean getHasRequiredFields();

    public String [] getOptionalProperties();

    public String [] getValidPropertyValues(String strParameterName);

    public boolean getHasValidProperties();

    public void initialize();

    public void run();

    public boolean cancel();

    public void msg(String strMsg);

    public void notifyDraroTiaFinished(String strMsg);
}
