package drarotia;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;

import javax.swing.JComponent;

import resources.TApplication;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.table.TScrollTable;

/**
 * Base class for driver commands. A driver command runs as its own thread and
 * keeps track of the fields and properties it needs, the component that
 * invoked it and the driver interface it works with.
 */
public abstract class TAbstractDraroTia extends Thread
        implements TDraroTiaInterface {

    public TMainWin MainWin = Aspect.MainWin;
    public TApplication Application = MainWin.Application;
    public boolean Debug = MainWin.Application.getTokenValueAsBool(
            "DebugTAbstractDraroTia");

    /**
     * A string containing the names or record fields that this driver command
     * requires before it will execute. Leave empty to indicate there are no
     * required fields.
     */
    public String strRequiredFields = "";

    /**
     * A string containing the names or record fields that this driver command
     * will make use of, but the driver command can run without these fields
     * being present in the structure. Leave empty to indicate there are no
     * optional fields.
     */
    public String strOptionalFields = "";

    /**
     * A string containing the names of properties that this driver command
     * requires before it will execute. Leave empty to indicate there are no
     * required properties. See <code>TDraroTiaProperties</code> for the
     * format of this string.
     */
    public String strRequiredProperties = "";

    /**
     * A string containing the names of properties that this driver command will
     * make use of, but the driver command can run without these properties
     * being present. Leave empty to indicate there are no optional
     * properties. See <code>TDraroTiaProperties</code> for the format of this
     * string.
     */
    public String strOptionalProperties = "";

    /**
     * The required, optional and supplied properties of this driver command
     */
    private TDraroTiaProperties CmdProperties = null;

    /**
     * The required and optional fields of this driver command
     */
    private TDraroTiaFields CmdFields = null;

    /**
     * The parent component that invoked this driver command. This will be
     * used to get initial information about the table being accessed.
     */
    public JComponent ParentComponent = null;

    /**
     * The scroll table used to invoke this driver. This is the
     * ParentComponent, but it cast to the specific object type being used.
     */
    public TScrollTable ScrollTable = null;

    /**
     * The scroll dialog panel used to invoke this driver. This is the
     * ParentComponent, but it cast to the specific object type being used.
     */
    public TScrollDialogPanel ScrollDialogPanel = null;

    /**
     * The AspectDriver that has invoked this driver command. Don't use this
     * field if possible. It is provided to make it easier to vector back to
     * the driver, but the DriverInterface should be used.
     */
    public TAspectDriver AspectDriver = null;

    /**
     * The specific interface to the driver. Usually, this is a subset of the
     * complete driver interface.
     */
    public TDriverInterface DriverInterface = null;

    /**
     * A string containing the parameter string passed to the driver command.
     */
    private String ParamString = "";

    /**
     * The id of this driver command, as passed to the constructor.
     */
    private String DraroTiaID = "";

    /**
     * The current record being viewed. Set by the initialize method.
     * Defaults to -1.
     */
    public int RecordNumber = -1;

    /**
     * This flag is to be set by cancel method to notify worker thread that
     * it has to terminate as soon as possible.
     */
    protected boolean TerminateDraroTia = false;

    /**
     * Default constructor for a driver cmd.
     *
     * @param CmdName the id of the driver command
     * @param strRequiredFields String with name of required fields. No
     * spacing around commas, e.g., "field_name1,field_name2,field_namen"
     * @param strOptionalFields String with name of optional fields. No
     * spacing around commas, e.g., "field_name1,field_name2,field_namen"
     * @param strRequiredProperties String with required properties. No
     * spacing around commas, e.g.,
     * "property_name_1,property_name_2,property_name_n"
     * @param strOptionalProperties String with optional properties. No
     * spacing around commas, e.g.,
     * "property_name_1,property_name_2,property_name_n"
     * @param CmdParameters String containing the parameters passed to the
     * driver command.
     */
    public TAbstractDraroTia(String CmdName, String strRequiredFields,
            String strOptionalFields, String strRequiredProperties,
            String strOptionalProperties,
            String CmdParameters) {
        super();

        // Save the command name for debugging and record keeping

        DraroTiaID = CmdName;

        // Save the key information about this command

        this.strRequiredFields = strRequiredFields;
        this.strOptionalFields = strOptionalFields;

        this.strRequiredProperties = strRequiredProperties;
        this.strOptionalProperties = strOptionalProperties;

        ParamString = CmdParameters;

        CmdProperties = new TDraroTiaProperties(CmdName,
                this.strRequiredProperties, this.strOptionalProperties,
                ParamString);

    } // end constructor

    /**
     * Notifies the driver interface that this driver command is terminating.
     */
    public void dispose() {
        DriverInterface.msgDraroTiaTerminating(this);

    } // end dispose method


    /**
     * The name of the driver command as it will appear in the menu or as a
     * button in the button bar. This needs to be set by the derived class.
     *
     * @return String name of the driver command, e.g., Select Users.
     */
    abstract public String getDriverCommandName();

    /**
     * The id for this driver command, as passed to the constructor.
     *
     * @return String driver command id
     */
    public String getDraroTiaID() {
        return DraroTiaID;
    }

    /**
     * Returns the parameter string passed to the driver command.
     *
     * @return String
     */
    public String getParameters() {
        return ParamString;
    }

    public boolean getDisableUndo() {
        return true;
    }

    /**
     * Returns the name of this driver cmd thread.
     *
     * @return String thread name
     */
    public String getThreadName() {
        return getName();
    }

    /**
     * Tells whether several instances of this driver command may run at the
     * same time. Defaults to false.
     *
     * @return True if multiple instances of this driver command can run at
     * the same time
     */
    public boolean getMultipleInstancesAllowed() {
        return false;
    }

    /**
     * Sets the parent component that invoked this driver command thread. It
     * will be either a parent scrolltable or scrolldialogpanel. This is called
     * by the driver interface when the driver command thread has been
     * instantiated.
     *
     * @param AspectComponent reference to the component that invoked the
     * driver cmd
     */
    public void setParentComponent(JComponent AspectComponent) {
        ParentComponent = AspectComponent;

        // Check for the ScrollTable component

        if (ParentComponent instanceof TScrollTable) {
            ScrollTable = (TScrollTable) AspectComponent;
            AspectDriver = ((TScrollTable) AspectComponent).AspectDriver;
        } else if (ParentComponent instanceof TScrollDialogPanel) {
            ScrollDialogPanel = (TScrollDialogPanel) AspectComponent;
            AspectDriver = ((TScrollDialogPanel) AspectComponent).AspectDriver;
        }

        // If we got an aspect driver from above, setup the interface

        if (AspectDriver != null) {
            DriverInterface = AspectDriver.F;
        }

        // Now that we have set the driver interface, we can initialize the
        // fields for this driver cmd.

        CmdFields = new TDraroTiaFields(DraroTiaID, DriverInterface,
                strRequiredFields, strOptionalFields);

    } // end setParentComponent() method

    public void setAspectDriver(TAspectDriver AspectDriver) {
        this.AspectDriver = AspectDriver;

        // Setup the driver interface

        DriverInterface = AspectDriver.F;

        // Now that we have set the driver interface, we can initialize the
        // fields for this driver cmd.

        CmdFields = new TDraroTiaFields(DraroTiaID, DriverInterface,
                strRequiredFields, strOptionalFields);
    }

    /**
     * Sets the specific driver interface to this particular driver command
     * thread. May not be needed if setAspectDriver is used instead.
     *
     * @param DriverInterface the driver component that this instance of the
     * drive command will interface to.
     */
    public void setDriverInterface(TDriverInterface DriverInterface) {
        this.DriverInterface = DriverInterface;

        // Now that we have set the driver interface, we can initialize the
        // fields for this driver cmd.

        CmdFields = new TDraroTiaFields(DraroTiaID, DriverInterface,
                strRequiredFields, strOptionalFields);

    } //end setDriverInterface method

    /**
     * Returns a string array containing a list of field names required by
     * the driver command. This is generated from the strRequiredFields
     * field.
     *
     * @return String [] names of required field
     */
    public String[] getRequiredFields() {
        return CmdFields.getRequiredFields();
    }

    /**
     * Returns a string array containing a list of field names optional to the
     * driver command. This is generated from the strOptionalFields field.
     *
     * @return String[] names of a optional fields.
     */
    public String[] getOptionalFields() {
        return CmdFields.getOptionalFields();
    }

    /**
     * Returns true if the driver interface contains all the fields required
     * by the driver command. A missing field is logged.
     *
     * @return True if all the required fields are present
     */
    public boolean getHasRequiredFields() {
        return CmdFields.getHasRequiredFields();
    }

    /**
     * Returns a string array containing a list of properties required by
     * the driver command. This is generated from the strRequiredProperties
     * field.
     *
     * @return String [] names of required properties
     */
    public String[] getRequiredProperties() {
        return CmdProperties.getRequiredProperties();
    }

    /**
     * Returns a string array containing a list of properties optional to the
     * the driver command. This is generated from the strOptionalProperties
     * field.
     *
     * @return String[] names of a optional names
     */
    public String[] getOptionalProperties() {
        return CmdProperties.getOptionalProperties();
    }

    /**
     * Returns a string array of values that the property identified by
     * strPropertyName can have, or null if the property name is not legal in
     * the driver cmd.
     *
     * @param strPropertyName the name of the property to check for a list of
     * valid values
     * @return String[] valid values, or null
     */
    public String[] getValidPropertyValues(String strPropertyName) {
        return CmdProperties.getValidPropertyValues(strPropertyName);
    }

    /**
     * Sets the properties for this driver command thread. A property is a
     * name/value tuple that can be used to customize a driver command. The
     * properties are given as a comma separated list of name=value pairs; a
     * name without a value gets an empty value.
     *
     * @param DraroTiaProperties contains parameters that modify the action
     * of the driver command.
     */
    public void setProperties(String DraroTiaProperties) {
        CmdProperties.setProperties(DraroTiaProperties);
    }

    /**
     * Returns the string value of a property, or null if the property has
     * not been set.
     *
     * @param strPropertyName the name of the property
     * @return the property value, or null if the property has not been set
     */
    public String getPropertyValue(String strPropertyName) {
        return CmdProperties.getPropertyValue(strPropertyName);
    }

    /**
     * Checks the properties to make sure that all the required ones have been
     * specified and that they all have valid values.
     *
     * @return True if all the required properties are present and have valid
     * values. A message is logged for each property that does not meet these
     * conditions
     */
    public boolean getHasValidProperties() {
        return CmdProperties.getHasValidProperties();
    }

    /**
     * Second level of initialization for the driver command, next to the
     * constructor. Stores the record number currently selected in the
     * invoking scroll table or scroll dialog panel.
     */
    public void initialize() {
        if (ScrollTable != null) {
            RecordNumber = ScrollTable.getSelectedRow();
        } else if (ScrollDialogPanel != null) {
            RecordNumber = ScrollDialogPanel.getRecordNumber();
        }
    } //end initialize method

    /**
     * Threaded method for executing a driver command. Does nothing here;
     * derived driver commands override it.
     */
    public void run() {
    } // end run() method


    /**
     * Sends a message to the driver command. The default implementation
     * prints it to standard output.
     *
     * @param strMsg notification message
     */
    public void msg(String strMsg) {
        System.out.println(
                "Message received by driver command thread: " + strMsg);
    } //end msg method

    /**
     * Notifies the driver interface, if one is set, that this driver command
     * is terminating.
     *
     * @param strMsg notification message
     */
    public void notifyDraroTiaFinished(String strMsg) {
        if (DriverInterface != null) {
            DriverInterface.msgDraroTiaTerminating(this);
        }
    } //end notifyDraroTiaFinished method

    public abstract boolean cancel();
}
