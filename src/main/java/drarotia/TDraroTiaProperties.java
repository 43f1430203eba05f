package drarotia;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import resources.TApplication;

import utility.charutil;

/**
 * The TDraroTiaProperties class is used to manage the properties associated
 * with an instance of a driver command. It provides methods for
 * interrogating those properties. The properties are not validated
 * when they are set. That allows users the flexibility of setting up an
 * instance of the driver command and then checking the properties with
 * getHasValidProperties. Also note that a missing property is not the same
 * as a property with an empty value.
 *
 */
public class TDraroTiaProperties {

    private TMainWin MainWin = Aspect.MainWin;
    private TApplication Application = MainWin.Application;
    private boolean Debug = MainWin.Application.getTokenValueAsBool(
            "DebugTDraroTiaProperties");

    /**
     * The name of the driver command that owns these properties
     */
    private String DraroTia = "unnamed driver command";

    /**
     * A string containing the properties supplied to the driver command
     */
    private String strProperties = "";

    /**
     * A string containing the names of properties that this driver command
     * requires before it will execute. Leave empty to indicate there are no
     * required properties.
     */
    private String strRequiredProperties = "";

    /**
     * A string containing the names of properties that this driver command
     * will make use of, but the driver command can run without these
     * properties being present. Leave empty to indicate there are no
     * optional properties.
     */
    private String strOptionalProperties = "";

    /**
     * A properties table containing all the loaded properties, keyed by
     * upper case name. Can be used to interrogate if a property has been set.
     */
    private Properties hashProperties = new Properties();

    /**
     * Maps the upper case name of each required property to the list of its
     * valid values.
     */
    private Hashtable hashRequiredProperties = new Hashtable();

    /**
     * Maps the upper case name of each optional property to the list of its
     * valid values.
     */
    private Hashtable hashOptionalProperties = new Hashtable();


    /**
     * Sets the name of the driver command that owns these properties and
     * loads the required, optional and supplied properties.
     *
     * @param DraroTia the name of the driver command that owns these
     * properties, used for identification on error messages
     * @param strRequiredProperties property names that must be present
     * @param strOptionalProperties property names that can be present
     * @param strProperties String with the supplied properties
     */
    public TDraroTiaProperties(String DraroTia,
                                String strRequiredProperties,
                                String strOptionalProperties,
                                String strProperties) {
        // Save the driver command name for diagnostics

        this.DraroTia = DraroTia;
        setRequiredProperties(strRequiredProperties);
        setOptionalProperties(strOptionalProperties);
        setProperties(strProperties);

    }

    /**
     * Returns a String array containing the name of each property that the
     * driver command expects for the driver command to run.
     *
     * @return String [] containing names of properties
     */
    public String [] getRequiredProperties() {
        ArrayList alist = new ArrayList();

        // List the property names in the hash table and store them in
        // the list

        Enumeration e = hashRequiredProperties.keys();
        while (e.hasMoreElements()) {
            alist.add((String) e.nextElement());
        } // end enumeration loop

        // Return the array list as a string array

        return (String [])alist.toArray(new String[0]);
    }

    /**
     * Returns a String array containing the name of each property that the
     * driver command will accept as an optional property.
     *
     * @return String [] containing names of optional properties
     */
    public String [] getOptionalProperties() {
        ArrayList alist = new ArrayList();

        // List the property names in the hash table and store them in
        // the list

        Enumeration e = hashOptionalProperties.keys();
        while (e.hasMoreElements()) {
            alist.add((String) e.nextElement());
        } // end enumeration loop

        // Return the array list as a string array

        return (String [])alist.toArray(new String[0]);
    }

    /**
     * Sets the property values. Any properties set before are cleared. Each
     * property is given as name=value or as a name alone, which gets an
     * empty value.
     *
     * @param strProperties parameter string with no spaces between the
     * comma delimiter.
     */
    public void setProperties(String strProperties) {
        this.strProperties = strProperties;
        hashProperties.clear();

        String strToken [] = charutil.getSubStringArray(strProperties, ',',
                true);
        if (strToken != null) {
            for (int i = 0; i < strToken.length; i++) {
                String strSubToken[] = charutil.getSubStringArray(strToken[i], '=',
                        true);
                if (strSubToken != null) {
                    if (strSubToken.length == 1) {
                        hashProperties.put(strSubToken[0].toUpperCase(), "");
                    } else if (strSubToken.length == 2) {
                        hashProperties.put(strSubToken[0].toUpperCase(), strSubToken[1]);
                    } else {

                        MainWin.appendToLog("TDraroTiaProperties",
                                "setProperties",
                                Thread.currentThread(),
                                null, 4,
                                "Error parsing properties for driver command: " +
                                strToken[i]);

                    } // end if strSubToken.length>2
                } // end if strSubToken != null

            }


        } // end if strToken != null

        // Write the properties back to the log

        if (Debug) {
            if (hashProperties.size() == 0) {
                MainWin.appendToLog("TDraroTiaProperties",
                                    "setProperties",
                                    Thread.currentThread(),
                                    null,
                                    10,
                                    "No properties are defined for driver command " +
                                    DraroTia);
            } else {
                MainWin.appendToLog("TDraroTiaProperties",
                                    "setProperties",
                                    Thread.currentThread(),
                                    null,
                                    10,
                                    "Properties for driver command " + DraroTia +
                                    ":");

                // List the property names in the hash table

                Enumeration e = hashProperties.propertyNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = hashProperties.getProperty(key);

                    MainWin.appendToLog("TDraroTiaProperties",
                                        "setProperties",
                                        Thread.currentThread(),
                                        null,
                                        10,
                                        key + " = " + value);

                } // end enumeration loop
            }
        } // end if Debug



    } // end setProperties method


    /**
     * Sets the list of properties required by the driver command.
     *
     * @param strRequiredProperties parameter string with no spaces between the
     * comma delimiter.
     */
    public void setRequiredProperties(String strRequiredProperties) {
        this.strRequiredProperties = strRequiredProperties;
        hashRequiredProperties.clear();

        String strToken[] = charutil.getSubStringArray(strRequiredProperties, ',',
                true);
        if (strToken == null) return;

        // Each array element contains a string list delimited by pipe
        // characters, like this:
        //   PC|Camera|Server
        // The first element in the list is the property name. All the
        // elements are stored as valid values; a name alone allows any value.

        for (int i = 0; i < strToken.length; i++) {
            String strSubToken[] = charutil.getSubStringArray(strToken[i], '|', true);
            if (strSubToken != null) {
                // Get the name of the property

                String PropertyName = strSubToken[0];

                // Set up the array the valid values for this property

                ArrayList ValidValues = new ArrayList();
                if (strSubToken.length > 1) {
                    for (int iValue = 0; iValue < strSubToken.length; iValue++) {
                        ValidValues.add(strSubToken[iValue]);
                    }
                } else {
                    ValidValues.add("*");
                }

                // Put the property name and list of valid values into the
                // hash table

                hashRequiredProperties.put(PropertyName.toUpperCase(), ValidValues);

            } // end if strSubToken != null

        } // end iteration through the strToken array.

    } // end setRequiredProperties method


    /**
     * Sets the list of optional properties of the driver command.
     *
     * @param strOptionalProperties parameter string with no spaces between the
     * comma delimiter.
     */
    public void setOptionalProperties(String strOptionalProperties) {
        this.strOptionalProperties = strOptionalProperties;
        hashOptionalProperties.clear();

        String strToken[] = charutil.getSubStringArray(strOptionalProperties, ',',
                true);
        if (strToken == null) return;

        // Each array element contains a string list delimited by pipe
        // characters, like this:
        //   PC|Camera|Server
        // The first element in the list is the property name. All the
        // elements are stored as valid values; a name alone allows any value.

        for (int i = 0; i < strToken.length; i++) {
            String strSubToken[] = charutil.getSubStringArray(strToken[i], '|', true);
            if (strSubToken != null) {
                // Get the name of the property

                String PropertyName = strSubToken[0];

                // Set up the array the valid values for this property

                ArrayList ValidValues = new ArrayList();
                if (strSubToken.length > 1) {
                    for (int iValue = 0; iValue < strSubToken.length; iValue++) {
                        ValidValues.add(strSubToken[iValue]);
                    }
                } else {
                    ValidValues.add("*");
                }

                // Put the property name and list of valid values into the
                // hash table

                hashOptionalProperties.put(PropertyName.toUpperCase(), ValidValues);

            } // end if strSubToken != null

        } // end iteration through the strToken array.


    } // end setOptionalProperties method

    /**
     * Returns the valid values of a required or optional property. If the
     * property is not a legal property for this driver command, a null is
     * returned.
     *
     * @param strPropertyName the name of the property
     * @return the valid values of the property or null if it is not defined
     */
    public String[] getValidPropertyValues(String strPropertyName) {
        // See if the property name is a valid required property name for
        // this driver cmd

        if (hashRequiredProperties.containsKey(strPropertyName.toUpperCase())) {
           // See if it has any valid values

           return (String[])
           ((ArrayList) hashRequiredProperties.get(strPropertyName.toUpperCase())).
           toArray(new String[0]);
        }

       // If we get this far, then see if the property name is a valid
       // optional property name.

       if (hashOptionalProperties.containsKey(strPropertyName.toUpperCase())) {
           // See if it has any valid values

           return (String[])
           ((ArrayList) hashOptionalProperties.get(strPropertyName.toUpperCase())).
           toArray(new String[0]);
        }


        return null;

    } //end getValidPropertyValues method


    /**
     * Checks that all the required properties are present and that each
     * property with a list of valid values has one of them. A value of '*'
     * in the list matches any value.
     *
     * @return True if all the required properties are present and all the
     * property values are valid. Each problem found is logged.
     */
    public boolean getHasValidProperties() {
        StringBuilder strBuffer = new StringBuilder();
        boolean bNoErrorsFound = true;

        // Process the REQUIRED properties first

        Enumeration e = hashRequiredProperties.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();

            if (!hashProperties.containsKey(key)) {
                bNoErrorsFound = false;

                MainWin.appendToLog("TDraroTiaProperties",
                                    "getHasValidProperties",
                                    Thread.currentThread(),
                                    null,
                                    4,
                                    "Missing required property \'" + key +
                                    "\' " +
                                    "in driver command " + DraroTia);
            }
        }


        // Now process each property and check it for valid value. The valid
        // values could have been defined in the required or optional categories.

        e = hashProperties.propertyNames();
        while (e.hasMoreElements()) {
            boolean bValidValue = false;  //Initialize flag for string value validation process

            String key = (String) e.nextElement();
            String value = hashProperties.getProperty(key);


            ArrayList AllowedValues = (ArrayList) hashRequiredProperties.get(key);
            if (AllowedValues == null) {

                AllowedValues = (ArrayList) hashOptionalProperties.get(key);

            }

            if (AllowedValues != null) {
                // Iterate through the array until we either find a match, or
                // we run out of elements.

                for (int i = 0; !bValidValue && i < AllowedValues.size(); i++) {
                    String validvalue = (String) AllowedValues.get(i);

                    // Determine if we have a match

                    if (validvalue.equals("*") ||
                            value.equalsIgnoreCase(validvalue)) {
                        bValidValue = true;
                    }

                } //end iteration through values for current field

                // If no match was found, log the valid values

                if (!bValidValue) {
                    bNoErrorsFound = false;
                    strBuffer.setLength(0);
                    strBuffer.append("Invalid property value for '" + key +
                                     "'.  Valid values are: ");
                    for (int i = 0; i < AllowedValues.size(); i++) {
                        strBuffer.append((String) AllowedValues.get(i));
                        if (i < AllowedValues.size() - 1) strBuffer.append(", ");
                    }

                    MainWin.appendToLog("getHasValidProperties",
                                        "getHasValidProperties",
                                        Thread.currentThread(),
                                        null,
                                        4,
                                        strBuffer.toString());
                }

            } //end if AllowedValues != null

        } // end iteration through all the properties

        return bNoErrorsFound;

    } // end getHasValidProperties method


    /**
     * Returns the string value of a property, or null if the property has
     * not been set.
     *
     * @param strPropertyName the name of the property
     * @return the property value, or null if the property has not been set
     */
    public String getPropertyValue(String strPropertyName) {
        return (String) hashProperties.get(strPropertyName.toUpperCase());
    }






} //end TDraroTiaProperties class
