package drarotia;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;

import java.util.ArrayList;

import resources.TApplication;

import utility.charutil;

/**
 * The TDraroTiaFields class is used to manage the required and optional
 * fields defined for an instance of a driver command. It provides methods for
 * interrogating those fields and for checking that the required fields are
 * present in the driver interface.
 */
public class TDraroTiaFields {

    private TMainWin MainWin = Aspect.MainWin;
    private TApplication Application = MainWin.Application;
    private boolean Debug = MainWin.Application.getTokenValueAsBool(
            "DebugTDraroTiaFields");

    /**
     * The name of the driver command that owns these fields
     */
    private String DraroTia = "unnamed driver command";

    /**
     * The driver interface that discriminates what fields are available and
     * the data contained in those fields
     */
    private TDriverInterface DriverInterface;

    /**
     * A string containing the names or record fields that this driver command
     * requires before it will execute. Leave empty to indicate there are no
     * required fields.
     */
    private String strRequiredFields = "";

    /**
     * A string containing the names or record fields that this driver command
     * will make use of, but the driver command can run without these fields
     * being present in the structure. Leave empty to indicate there are no
     * optional fields.
     */
    private String strOptionalFields = "";

    /**
     * An ArrayList containing the names of the record fields that this driver
     * command requires before it will execute.
     */
    private ArrayList arRequiredFields = new ArrayList();

    /**
     * An ArrayList containing the names of the record fields that this driver
     * command can make use of.
     */
    private ArrayList arOptionalFields = new ArrayList();


    /**
     * Loads the supplied fields (required and optional) for a driver command.
     *
     * @param DraroTia the name of the driver command that owns these
     * fields
     * @param DriverInterface the driver interface which is used to look up
     * the fields
     * @param strRequiredFields field names that must be present
     * @param strOptionalFields field names that can be present
     */
    public TDraroTiaFields(String DraroTia, TDriverInterface DriverInterface,
                            String strRequiredFields, String strOptionalFields) {
        // Save the driver command name for diagnostics

        this.DraroTia = DraroTia;

        // Simply assign the object containing the fields

        this.DriverInterface = DriverInterface;

        setRequiredFields(strRequiredFields);
        setOptionalFields(strOptionalFields);
    }


    /**
     * Returns a String array containing the name of each field that must be
     * present in the list of fields supplied to the driver command.
     *
     * @return String [] containing names of required fields
     */
    public String [] getRequiredFields() {
        return (String [])arRequiredFields.toArray(new String[0]);
    }

    /**
     * Returns a String array containing the name of each field that the
     * driver command can accept on the list of fields supplied to the driver
     * command.
     *
     * @return String [] containing names of optional fields
     */
    public String [] getOptionalFields() {
        return (String [])arOptionalFields.toArray(new String[0]);
    }

    /**
     * Sets the list of fields required by the driver command. This
     * method does not affect any field loaded in the driver interface.
     *
     * @param strRequiredFields parameter string with no spaces between the
     * comma delimiter.
     */
    public void setRequiredFields(String strRequiredFields) {
        this.strRequiredFields = strRequiredFields;
        arRequiredFields.clear();

        String strToken [] = charutil.getSubStringArray(strRequiredFields, ',',
                true);
        if (strToken != null) {
            for (int i=0; i<strToken.length; i++) {
                arRequiredFields.add(strToken[i]);
            }
        }
    }


    /**
     * Sets the list of optional fields of the driver command. This
     * method does not affect any field loaded in the driver interface.
     *
     * @param strOptionalFields parameter string with no spaces between the
     * comma delimiter.
     */
    public void setOptionalFields(String strOptionalFields) {
        this.strOptionalFields = strOptionalFields;
        arOptionalFields.clear();

        String strToken [] = charutil.getSubStringArray(strOptionalFields, ',',
                true);
        if (strToken != null) {
            for (int i=0; i<strToken.length; i++) {
                arOptionalFields.add(strToken[i]);
            }
        }
    }


    /**
     * Checks the driver interface for each of the required fields.
     * Returns true if all the field names required by the driver command are
     * present. If a required field is missing, then the command can not be
     * run and this method will log the missing field.
     *
     * @return True if all the required fields are present.
     */
    public boolean getHasRequiredFields() {
        // Process the required fields first

        if (arRequiredFields.size() == 0) {
            return true;
        }

        for (int i=0; i<arRequiredFields.size(); i++) {

            // Can be sure this is a string because we added it in
            // setRequiredFields method

            if (DriverInterface.getDriverStructRecord((String) arRequiredFields.
                    get(i)) == null) {
                // Field was not found, log error on console

                MainWin.appendToLog("TDraroTiaFields", "getHasRequiredFields",
                        Thread.currentThread(), null,
                        4,
                        "Cannot locate required field: " +
                        (String) arRequiredFields.get(i));

                return false;
            }
        } // end iteration through array

        // If we get this far, it means all the required fields are present
        // and the driver cmd can continue with its task.

        return true;

    } // end getHasRequiredFields method


} //end TDraroTiaFields class
