/*
 * Finds and replaces identifier text across the resource files of every package. On its first
 * event the listener looks up the dialog's results table, its two text boxes and its two check
 * boxes by control id and keeps them in fields. The find button clears the results and scans the
 * comma-separated .asp files of each package, adding one results row for each matching field. The
 * replace button uses the selected rows from that search (package id, resource type, field id and
 * line number) to rewrite fields through each resource's own driver, so a search must run before a
 * replace can change anything.
 */
package dialogs;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TCheckBox;
import controls.TTextField;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;
import drivers.aspect.TPackage;

import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import selvelia.dialogpanel.TDialogTablePanel;
import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.dialogpanel.TScrollDialogPanelAbstractListener;
import selvelia.dialogpanel.TScrollDialogPanelControl;
import selvelia.dialogpanel.TScrollDialogPanelEvent;
import selvelia.table.TScrollTable;

import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;

public class TResourceIdentifiersDialogListener extends TScrollDialogPanelAbstractListener {

    private  TMainWin MainWin = Aspect.MainWin;
    private  TAspectDriver ResultsDriver = null;
    private  TScrollTable  ResultsTable = null;

    private  TTextField SearchInputBox = null;
    private  TTextField ReplaceInputBox = null;
    private  TCheckBox  CkWholeWordsOnly = null;
    private  TCheckBox  CkCaseSensitive = null;

    /**
     * Guards the one-time control lookup, so the lookups in scrollDialogPanelEventOccurred run
     * only for the first event received.
     */
    private boolean IsInitialized = false;


    public TResourceIdentifiersDialogListener() {
    } // END OF TResourceIdentifiersDialogListener CONSTRUCTOR


    //----------------------------
    public void scrollDialogPanelEventOccurred(TScrollDialogPanelEvent event) {
        //--------------------------------------------------------------------
        if (!IsInitialized) {
            TScrollDialogPanel panel = event.getScrollDialogPanel();
            if (panel != null) {
                TScrollDialogPanelControl control;

                // Each lookup can return null when the dialog has no control with that id; the
                // field then stays null and handleActionPerformedEvent ignores every button press.
                control = (TScrollDialogPanelControl)panel.getControlWithId("ResultsTable");
                if (control != null) {
                    ResultsTable   = ((TDialogTablePanel)control.ControlObj).TablePanel.Table;
                    ResultsDriver = ((TDialogTablePanel)control.ControlObj).AspectDriver;
                }

                control = (TScrollDialogPanelControl)panel.getControlWithId("$Identifier");
                if (control != null)
                    SearchInputBox = (TTextField)control.ControlObj;

                control = (TScrollDialogPanelControl)panel.getControlWithId("$Replacement");
                if (control != null)
                    ReplaceInputBox = (TTextField)control.ControlObj;

                control = (TScrollDialogPanelControl)panel.getControlWithId("$WholeWordsOnly");
                if (control != null)
                    CkWholeWordsOnly = (TCheckBox)control.ControlObj;

                control = (TScrollDialogPanelControl)panel.getControlWithId("$CaseSensitive");
                if (control != null)
                    CkCaseSensitive = (TCheckBox)control.ControlObj;

            } // end if panel is valid
            // Set even when the panel was null, so a failed lookup is not retried on later events.
            IsInitialized = true;
        } // end do initialization!

        // Only type 0 (action performed) is handled; all other event types are ignored.
        switch (event.getEventType()) {
            case 0: // action performed
                handleActionPerformedEvent(event);
                break;

            default:
                break;
        } // end switch on the type of event
    } // END OF scrollDialogPanelEventOccurred(TScrollDialogPanelEvent)


    /**
     * Reads the current search text, replacement text and both check boxes at the moment of the
     * click and passes them on, so a replace uses whatever is typed now, not what was typed for
     * the last search.
     */
    public void handleActionPerformedEvent(TScrollDialogPanelEvent event) {
        //------------------------------------------------------------------
        if (ResultsDriver == null    || SearchInputBox == null || ReplaceInputBox == null ||
            CkWholeWordsOnly == null || CkCaseSensitive == null) {
            return;
        }

        String  ControlID     = event.getScrollDialogPanelControlID();
        String  FindText      = SearchInputBox.getText();
        String  ReplaceText   = ReplaceInputBox.getText();
        boolean bWholeWdOnly  = CkWholeWordsOnly.isChecked();
        boolean bCaseSentive  = CkCaseSensitive.isChecked();


        // The control id is matched without regard to case.
        if (ControlID.equalsIgnoreCase("FINDBUTTON")) {
           if (event.getEventType() == 0)
               findIdentifierInPackages(FindText, bWholeWdOnly, bCaseSentive);
        } else if (ControlID.equalsIgnoreCase("REPLACEBUTTON")) {
           if (event.getEventType() == 0)
               replaceIdentifier(FindText, ReplaceText, bWholeWdOnly, bCaseSentive);
        }

    } // END OF handleActionPerformedEvent(TScrollDialogPanelEvent)


    /**
     * Searches every package returned by the "PackageWrapper" driver, one package per record. The
     * results driver's f_create is called and the table refreshed before any rows are added.
     */
    private void findIdentifierInPackages(String findText, boolean bWholeWdsOnly, boolean bCaseSensitive) {
        //-------------------------------------------------------------------------------------------
        ResultsDriver.f_create();
        ResultsTable.refreshTable();

        TAspectDriver driver = new TAspectDriver("PackageWrapper", 1, false, true, "");
        if (driver == null) return;

        TPackage tpkg;
        int      record;
        String   pkg_location;


        for (record=0 ; record < driver.getRecordCount() ; record++) {
            tpkg = new TPackage(driver, record);

           pkg_location = tpkg.getLocalLocation();
           tpkg.getPackageName();
           /**
            * A package with a blank local location is skipped entirely.
            */
           if (pkg_location.trim().length() > 0) {
              // The trailing slash is added before backslashes become forward slashes, so any
              // slash it adds also ends up as '/'. For example "C:\pkgs\demo" becomes
              // "C:/pkgs/demo/", and the file names are appended to that.
              pkg_location = dosutil.addTrailingSlash(pkg_location);
              pkg_location = charutil.replaceChar(pkg_location, '\\', '/');

              // the second argument is the resource type of each file
              findIdentifierInFile(tpkg, 0, pkg_location+"main.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 3, pkg_location+"tokens.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 1, pkg_location+"actions.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 2, pkg_location+"menu.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 4, pkg_location+"struct.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 5, pkg_location+"drivers.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 6, pkg_location+"collctn.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 7, pkg_location+"displays.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 8, pkg_location+"filters.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 9, pkg_location+"dialogs.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 13, pkg_location+"tables.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 15, pkg_location+"reports.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 10, pkg_location+"scripts.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 11, pkg_location+"toolbar.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              findIdentifierInFile(tpkg, 12, pkg_location+"function.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);

              // Together these calls use each resource type from 0 to 15 exactly once, which is
              // the range replaceIdentifier loops over when it matches rows back to resources.
              findIdentifierInFile(tpkg, 14, pkg_location+"drarotia.asp",
                                   findText, bWholeWdsOnly, bCaseSensitive);
           } // end if location is defined
        } // end loop through packages
        driver.dispose();
    } // END OF findIdentifierInPackages(String, boolean, boolean)


    /**
     * Reads one .asp file line by line, splits each line on commas, and records a results row for
     * each field whose text contains findText. Field ids and descriptions come from the structure
     * registered for resource_type.
     */
    private void findIdentifierInFile(TPackage tpkg, int resource_type, String filename,
                                      String findText, boolean bWholeWdsOnly, boolean bCaseSensitive) {
        //------------------------------------------------------------------------------------------
        StringBuilder   line;
        String[] linedata;
        int      charpos;
        int index;
        int record;
        int cur_line_no = 0;

        line     = new StringBuilder();
        TAsciiInput asp = new TAsciiInput(filename, ',', true);
        // A file that cannot be opened is skipped without a message, so a package missing some
        // resource files is still searched in the rest.
        if (!asp.isValid()) {
            asp.dispose();
            return;
        }

        TDriverStruct struct = TMainWin.Application.getResourceStructure(resource_type);

        while (asp.get_string(line) > 0) {
            linedata = charutil.getSubStringArray(line, ',', true);

            for (index = 0 ; index < linedata.length ; index++) {
                // Only the first occurrence in a field is located. Without case sensitivity, both
                // strings are upper-cased before the search.
                if (bCaseSensitive)
                    charpos = linedata[index].indexOf(findText);
                else
                    charpos = linedata[index].toUpperCase().indexOf(findText.toUpperCase());


                if (charpos >= 0) {
                    // check for a whole words only
                    boolean bIsOK = true;
                    // A match counts as a whole word when the characters on both sides fall
                    // outside 'A'..'z' and '0'..'9'. That range also contains '_', '[', ']', '^'
                    // and '`'. For example, "ID" is rejected in "MY_ID", because the '_' before it
                    // is in range, but accepted in "MY ID".
                    if (bWholeWdsOnly) {
                        if (charpos > 0) {
                            char prev = linedata[index].charAt(charpos-1);
                            if (prev >= 'A' && prev <= 'z') bIsOK = false;
                            if (prev >= '0' && prev <= '9') bIsOK = false;
                        }
                        // The end test is skipped when the match ends exactly at the end of the
                        // field.
                        if (bIsOK && charpos+findText.length() < linedata[index].length()) {
                            char next = linedata[index].charAt(charpos+findText.length());
                            if (next >= 'A' && next <= 'z') bIsOK = false;
                            if (next >= '0' && next <= '9') bIsOK = false;
                        }
                    } // end if whole words only

                    if (bIsOK) {
                        // save the data to the table
                        record = ResultsDriver.initializeNewRecord();
                        // Selected starts as false; replaceIdentifier acts only on rows the user
                        // has ticked.
                        ResultsDriver.putField("Selected",            record, Boolean.FALSE);
                        ResultsDriver.putField("Package_Name",        record, tpkg.getPackageName());
                        ResultsDriver.putField("Package_ID",          record, tpkg.getPackageID());
                        ResultsDriver.putField("Package_Location",    record, tpkg.getLocalLocation());
                        ResultsDriver.putField("ReadOnlyPackage",     record, new Boolean(tpkg.isReadOnly()));
                        ResultsDriver.putField("Resource_Type",       record, new Integer(resource_type));
                        ResultsDriver.putField("Filename",            record, filename);
                        // Stored 1-based for display; replaceIdentifier subtracts 1 to get the
                        // driver record index.
                        ResultsDriver.putField("Line_Number",         record, new Integer(cur_line_no+1));
                        ResultsDriver.putField("Field_Index",         record, new Integer(index));
                        ResultsDriver.putField("Field_ID",            record, struct.getFieldID(index, false));
                        ResultsDriver.putField("Field_Description",   record, struct.getFieldDescription(index, false));
                        ResultsDriver.putField("Field_Contents",      record, linedata[index]);
                        ResultsDriver.addToFilterList(record);
                        ResultsTable.getTableModel().fireTableDataChanged();
                    }
                } // end if item found
            } // end loop through the elements
            // Incremented for every line read, matching or not, so Line_Number stays aligned with
            // the file's lines.
            cur_line_no++;
        } // end loop through ASP data


        asp.dispose();
    } // END OF findIdentifierInFile(TPackage, int, String, String, boolean, boolean)



    /**
     * For each package and each resource type 0 to 15, gathers the selected result rows. It opens
     * that resource's driver with $PackageLocation pointed at the package and rewrites each row's
     * field in the driver. It then writes the new text back to the results row.
     */
    private void replaceIdentifier(String findText, String replaceText, boolean bWholeWdsOnly, boolean bCaseSensitive) {
        //-------------------------------------------------------------------------------------
        int index;
        int record;
        int fileLine;
        int lineno;
        boolean everSelected = false;
        ArrayList recordList = new ArrayList();


        // first have look to see if there are any records selected
        for (index=0 ; !everSelected && index < ResultsDriver.getRecordCount() ; index++) {
            if (((Boolean)ResultsDriver.getField("Selected", index)).booleanValue())
                everSelected = true;
        }
        // Execution continues after the message; with no ticked rows the lists stay empty, so
        // nothing is written, and the token restore and table refresh still run.
        if (!everSelected) {
           JOptionPane.showMessageDialog(null, "No records are selected for replacement.", "Nothing to do.",
                                         JOptionPane.INFORMATION_MESSAGE);
        }



        TPackage tpkg;
        String     newValue;
        // Saved so it can be restored at the end, because the loop below overwrites this token for
        // each package.
        String     curPackageLocation = (String)TMainWin.Application.getTokenValue("$PackageLocation");


        TAspectDriver driver = new TAspectDriver("PackageWrapper", 1, false, true, "");
        if (driver == null) return;
        TAspectDriver resource_driver;
        TDriverStructRecord resource_struct;
        String driverID;
        String curFieldID;
        Object curFieldObject;
        String parsedPackageLocation;


        for (index=0 ; index < driver.getRecordCount() ; index++) {
            tpkg = new TPackage(driver, index);

            // loop through each resource type
            for (int resource=0 ; resource < 16 ; resource++) {
                // find any records to include in this resource, package and
                // resource_type
                recordList.clear();
                for (lineno=0 ; lineno < ResultsDriver.getRecordCount() ; lineno++) {
                    if (((Boolean)ResultsDriver.getField("Selected", lineno)).booleanValue()) {
                        // Rows are matched to packages by id without regard to case, and then by
                        // resource type.
                        if (((String)ResultsDriver.getField("Package_ID", lineno)).equalsIgnoreCase(tpkg.getPackageID())) {
                            if (((Integer)ResultsDriver.getField("Resource_Type", lineno)).intValue() == resource) {
                                recordList.add(new Integer(lineno));
                            }
                        }
                    }
                } // end loop through records in the search results

                // only update the resource if there are records
                // selected for the package
                if (recordList.size() > 0) {
                    parsedPackageLocation = dosutil.addTrailingSlash(tpkg.getLocalLocation());
                    parsedPackageLocation = charutil.replaceChar(parsedPackageLocation, '\\', '/');
                    // Must be set before parse_tokens below, which resolves this package's driver
                    // id for the resource from the token.
                    TMainWin.Application.setTokenValue("$PackageLocation", parsedPackageLocation);


                    driverID = TMainWin.Application.parse_tokens(TMainWin.Application.getResourceDriverID(resource));
                    // A resource with no driver id is skipped, leaving its selected rows
                    // unchanged.
                    if (driverID != null) {
                        resource_driver = new TAspectDriver(driverID, 1, false, true, "");

                        for (lineno=0 ; lineno < recordList.size() ; lineno++) {
                            record = ((Integer)recordList.get(lineno)).intValue();
                            curFieldID      = (String)ResultsDriver.getField("Field_ID", record);
                            // The field is found by the id stored during the search, not by its
                            // column index.
                            resource_struct = resource_driver.DriverStruct.getField(curFieldID);
                            fileLine = ((Integer)ResultsDriver.getField("Line_Number", record)).intValue()-1;
                            // Reads the current value from the resource driver rather than reusing
                            // the Field_Contents stored in the results row.
                            curFieldObject = resource_driver.getField(resource_struct, fileLine);

                            // now convert the field to a string
                            newValue = objectutil.convertFieldTypeToString(resource_struct.FieldType,
                                                                  curFieldObject);


                            // All matches become this placeholder first. The placeholder has no
                            // '$' or '\', so replaceAll inserts it literally. Text such as "$1" in
                            // the replacement never passes through replaceAll and is not read as a
                            // group reference.
                            String tmpStringToken = "__%__^";
                            // With empty find text no pattern is applied, and the value is written
                            // back unchanged unless it already contains the placeholder.
                            if (findText.length() > 0) {
                                // change the string to a token; with whole words only, the characters
                                // that the search checks ('A' to 'z', '0' to '9') may not stand around it
                                String findPattern = Pattern.quote(findText);
                                // Uses the same 'A'..'z' and '0'..'9' boundary set as the search,
                                // through lookbehind and lookahead, so the text rewritten here
                                // matches the text the search reported. Unlike the search, every
                                // occurrence in the field is replaced.
                                if (bWholeWdsOnly)
                                    findPattern = "(?<![A-z0-9])" + findPattern + "(?![A-z0-9])";
                                newValue = Pattern.compile(findPattern,
                                                           bCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                                                  .matcher(newValue).replaceAll(tmpStringToken);
                            }
                            // Repeats until no placeholder remains, so every match is replaced.
                            while (newValue.indexOf(tmpStringToken) >= 0) {
                                // change the token to the replacement text
                                newValue = charutil.replaceSubstring(newValue, tmpStringToken, replaceText);
                            }


                            // put the new line in the table
                            resource_driver.putField(resource_struct, fileLine,
                                                     objectutil.convertStringToFieldType(resource_struct.FieldType, newValue, fileLine));
                            // Updates the displayed contents so the table shows the rewritten
                            // value after the refresh.
                            ResultsDriver.putField("Field_Contents",  record, newValue);
                        }
                        resource_driver.dispose();
                    }
                }
            }
        } // end loop through packages
        driver.dispose();
        // Restores the value saved before the loop.
        TMainWin.Application.setTokenValue("$PackageLocation", curPackageLocation);
        ResultsTable.refreshTable(); // refresh the screen
    } // END OF replaceIdentifier(String, String, boolean, boolean)
}
