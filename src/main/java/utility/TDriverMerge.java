/*
 * Copies field values from a source record driver into a destination driver, matching records on
 * one or more key fields and, if asked, appending source records that have no match. merge drives
 * the run. It checks the drivers, then builds a destination-to-source field-name map with
 * getSrcFields, validates key fields with getKeyFields and value fields with getFieldsToMerge, and
 * returns an error string if any of these yields null. It then loads the key values of each
 * filtered destination record into a list kept sorted by TKeyValues.compareTo. It binary-searches
 * that list for each filtered source record, updating every equal-keyed destination record unless
 * NewRecordsOnly is set, or appending a new one. When a log driver ID is set, TMergeLog writes one
 * log record per field handled, and a completed run adds an event to a shared hourly counter.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * One instance holds the settings for one merge; the constructors and setLogDriverID only store
 * values, and the work happens when merge is called.
 */
public class TDriverMerge {

    /**
     * Read from Aspect.MainWin when the class loads, so the main window must already exist by
     * then; every log line and token lookup goes through it.
     */
    private static TMainWin MainWin = Aspect.MainWin;

    /**
     * Evaluated once per instance at construction, so changing the DebugTDriverMerge token later
     * does not affect an existing merger.
     */
    private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTDriverMerge");

    /**
     * Creates a new instance of tdrivermerge
     * @param boolean AppendNew - If true, will append all src records to dest.  If false, only records that exist in both will be merged
     * @param TAspectDriver DestDriver - the driver that is being merged to
     * @param String DestFilter - filter that restricts the dest records against the merge
     * @param TAspectDriver SrcDriver - the driver that is being merged from
     * @param String SrcFilter = filter that restricts the src records to the merge
     * @param String strKeyFields - list of the fields that identify each record |-delimited. (Dest Fieldname)
     * @param String strFieldsToMerge - list of the fields that will be copied to the dest |-delimited.  (If left blank, the nonkey field names will be used)
     * @param String strAliasFields - List of Alias fields to merge (overrides matches on strings) Format: <dest.field=src.field>
     * @param boolean NewRecordsOnly - if true, src records that match an existing dest record are not merged into it
     */
    public TDriverMerge(boolean AppendNew,
                        TAspectDriver DestDriver,
                        String DestFilter,
                        TAspectDriver SrcDriver,
                        String SrcFilter,
                        String strKeyFields,
                        String strFieldsToMerge,
                        String strAliasFields,
                        boolean NewRecordsOnly) {
        this.AppendNewRecords = AppendNew;
        this.DestDriver = DestDriver;
        // Both filters are trimmed here, so DestFilter and SrcFilter must be non-null; a filter of
        // spaces becomes "" and later admits every record.
        this.DestFilter = DestFilter.trim();
        this.SrcDriver = SrcDriver;
        this.SrcFilter = SrcFilter.trim();
        this.strKeyFields = strKeyFields;
        this.strFieldsToMerge = strFieldsToMerge;
        this.strAliasFields = strAliasFields;
        this.NewRecordsOnly = NewRecordsOnly;
    }

    /**
     * Same as the full constructor but leaves strAliasFields at its "" default, so only fields
     * whose names match between the drivers are mapped.
     */
    public TDriverMerge(boolean AppendNew,
                        TAspectDriver DestDriver,
                        String DestFilter,
                        TAspectDriver SrcDriver,
                        String SrcFilter,
                        String strKeyFields,
                        String strFieldsToMerge,
                        boolean NewRecordsOnly) {
        this.AppendNewRecords = AppendNew;
        this.DestDriver = DestDriver;
        this.DestFilter = DestFilter.trim();
        this.SrcDriver = SrcDriver;
        this.SrcFilter = SrcFilter.trim();
        this.strKeyFields = strKeyFields;
        this.strFieldsToMerge = strFieldsToMerge;
        this.NewRecordsOnly = NewRecordsOnly;
    }

    /**
     * Leaves both filters at "", so every record of each driver takes part, and leaves the alias
     * and merge-field lists at their "" defaults.
     */
    public TDriverMerge(boolean AppendNew,
                        TAspectDriver DestDriver,
                        TAspectDriver SrcDriver,
                        String strKeyFields,
                        String strFieldsToMerge,
                        boolean NewRecordsOnly) {
        this.AppendNewRecords = AppendNew;
        this.DestDriver = DestDriver;
        this.SrcDriver = SrcDriver;
        this.strKeyFields = strKeyFields;
        this.strFieldsToMerge = strFieldsToMerge;
        this.NewRecordsOnly = NewRecordsOnly;
    }

    /**
     * Sets only the key fields; the fields to merge stay at "", which getFieldsToMerge handles
     * through its branch for a null split result.
     */
    public TDriverMerge(boolean AppendNew,
                        TAspectDriver DestDriver,
                        TAspectDriver SrcDriver,
                        String strKeyFields,
                        boolean NewRecordsOnly) {
        this.AppendNewRecords = AppendNew;
        this.DestDriver = DestDriver;
        this.SrcDriver = SrcDriver;
        this.strKeyFields = strKeyFields;
        this.NewRecordsOnly = NewRecordsOnly;
    }

    /**
     * When true, a filtered source record whose key has no destination match is written as a new
     * destination record.
     */
    boolean AppendNewRecords = false;

    TAspectDriver DestDriver = null;

    /**
     * Filter expression passed to DestDriver.isInFilter per record; an empty string skips the
     * check and admits every destination record.
     */
    String DestFilter = "";

    TAspectDriver SrcDriver = null;

    /**
     * Filter expression passed to SrcDriver.isInFilter per record; an empty string admits every
     * source record.
     */
    String SrcFilter = "";

    /**
     * '|'-delimited destination field names; each must exist in the destination structure and as a
     * key of the map built by getSrcFields.
     */
    String strKeyFields = "";

    /**
     * '|'-delimited destination field names to copy; key fields listed here are dropped by
     * getFieldsToMerge.
     */
    String strFieldsToMerge = "";

    /**
     * '|'-delimited items of the form dest=src, each naming the source field that feeds a
     * destination field whose name differs.
     */
    String strAliasFields = "";

    /**
     * When true, a source record that finds a key match is skipped entirely, so only appends (if
     * AppendNewRecords is set) change the destination.
     */
    boolean NewRecordsOnly = false;

    /**
     * Log driver spec, optionally "ID^param"; while it stays empty, merge creates no TMergeLog and
     * writes no log records.
     */
    String strLogDriverID = "";

    /**
     * Null until the first counterAddEvent call, which creates the counter once and then reuses
     * this name for all later events.
     */
    private static String CounterName = null;

    /**
     * Shared across all instances because the counter name is static; the first call creates the
     * counter before adding the event, so callers need no setup.
     */
    public static void counterAddEvent(String ID, String eventParams) {
        if (CounterName == null) {
            CounterName = "DRIVERMERGE";
            //one-hour counter period
            TFormulaEvaluator.counterCreate(CounterName, 3600000L);

        }
        TFormulaEvaluator.counterAddEvent(CounterName, ID, eventParams);

    }

    /**
     * Must be called before merge for logging to take effect, since merge reads strLogDriverID
     * only once, when it decides whether to build a TMergeLog.
     */
    public void setLogDriverID(String strLogDriverID) {
        this.strLogDriverID = strLogDriverID;
    }

    /**
     * Checks in order: destination defined, destination writeable, source defined; the first
     * failure is logged at level 4 and returns false, so later checks are not run.
     */
    public boolean verifyDrivers() {
        if (DestDriver == null) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Destination driver is not defined.");
            return false;
        }
        if (DestDriver.isWriteable() == false) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Unable to write to destination driver.");
            return false;
        }

        if (SrcDriver == null) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Source driver is not defined.");
            return false;
        }
        return true;
    }

    /**
     * Returns a map keyed by destination field name with the source field name as value. For
     * example, "CustNo=CustomerID|Name=FullName" gives CustNo→CustomerID and Name→FullName, and
     * then every source structure field not already a key is added mapped to itself.
     */
    public Hashtable getSrcFields() {
        Hashtable hashSrcFields = new Hashtable();
        boolean HasErrors = false;
        String[] arrStr;

        // Get the explicit alias fields, if they exist
        arrStr = charutil.getSubStringArray(strAliasFields, '|', true);
        // An empty alias list is expected to split to null, in which case the map holds only
        // same-name entries.
        if (arrStr != null) {
            for (int i = 0; i < arrStr.length; i++) {
                // Each item must split into exactly two parts on '='; something like "A=B=C" or
                // "A" is logged as invalid.
                String[] subStr = charutil.getSubStringArray(arrStr[i], '=', true);
                if (subStr != null) {
                    if (subStr.length == 2) {
                        // Later aliases for the same destination field overwrite earlier ones,
                        // since put replaces the value.
                        hashSrcFields.put(subStr[0], subStr[1]);
                    } else {
                        MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Invalid alias field definition in '" + arrStr[i] + "'");
                        HasErrors = true;
                    }
                }
            }
        }

        // Any bad alias fails the whole map rather than merging with a partial mapping; merge then
        // returns "No source fields defined".
        if (HasErrors) {
            hashSrcFields.clear();
            return null;
        }

        // Fill anything that isn't already defined with matching fields
        for (int i = 0; i < SrcDriver.DriverStruct.FieldColl.size(); i++) {
            TDriverStructRecord dsrec = (TDriverStructRecord) SrcDriver.DriverStruct.FieldColl.get(i);
            // The presence check uses the record's ID while the stored key and value use its
            // FullID, so an alias keyed by ID blocks the same-name entry for that field.
            if (!hashSrcFields.containsKey(dsrec.ID)) {
                hashSrcFields.put(dsrec.FullID, dsrec.FullID);
            }
        }
        return hashSrcFields;
    }

    /**
     * Returns the key field names in the order given in strKeyFields, or null after logging every
     * key that is missing from the destination structure or from the source map.
     */
    public ArrayList getKeyFields(Hashtable hashSrcFields) {
        String[] KeyFields = charutil.getSubStringArray(strKeyFields, '|', true);
        boolean HasErrors = false;
        if (KeyFields == null) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: No key fields specified.");
            return null;
        }

        ArrayList arrlstKeyFields = new ArrayList();
        // All keys are checked even after an error so that each problem is logged in one run.
        for (int i = 0; i < KeyFields.length; i++) {
            if (DestDriver.getDriverStructRecord(KeyFields[i]) == null) {
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Key field named '" + KeyFields[i] + "' is not defined in the destination driver");
                HasErrors = true;
            }
            if (hashSrcFields.containsKey(KeyFields[i]) == false) {
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Key field named '" + KeyFields[i] + "' is not defined in the source driver");
                HasErrors = true;
            }
            // Once HasErrors is set it stays set, so later keys are not added; the list is
            // discarded anyway below.
            if (HasErrors == false) {
                arrlstKeyFields.add(KeyFields[i]);
            }
        }

        if (HasErrors) {
            arrlstKeyFields.clear();
            return null;
        }
        return arrlstKeyFields;
    }

    /**
     * Returns the destination field names whose values will be copied, excluding every key field,
     * or null if any of them is missing from either side.
     */
    public ArrayList getFieldsToMerge(ArrayList arrlstKeyFields, Hashtable hashSrcFields) {
        String[] arrstrNonKeyFields = charutil.getSubStringArray(strFieldsToMerge, '|', true);
        ArrayList arrlstNonKeyFields = new ArrayList();
        boolean HasErrors = false;

        // No explicit list: every destination name in the source map that is not a key is merged,
        // in the map's enumeration order.
        if (arrstrNonKeyFields == null) {
            //create a list of every field not in KeyFields
            for (Enumeration enumSrcFields = hashSrcFields.keys(); enumSrcFields.hasMoreElements();) {
                String str = (String) enumSrcFields.nextElement();
                if (arrlstKeyFields.contains(str) == false) {
                    arrlstNonKeyFields.add(str);
                }
            }
        } else {
            //only put in arrlstNonKeyFields if not a keyfield
            for (int i = 0; i < arrstrNonKeyFields.length; i++) {
                // Key fields in an explicit list are silently dropped rather than treated as
                // errors, because keys are what identify records and are never overwritten.
                if (arrlstKeyFields.contains(arrstrNonKeyFields[i]) == false) {
                    arrlstNonKeyFields.add(arrstrNonKeyFields[i]);
                }
            }
        }

        //verify that all fields to merge exist in the source and the dest
        for (int i = 0; i < arrlstNonKeyFields.size(); i++) {
            // Each field is checked against the destination structure and against the alias map,
            // and every failure is logged before null is returned.
            String strFieldName = (String) arrlstNonKeyFields.get(i);
            if (DestDriver.getDriverStructRecord(strFieldName) == null) {
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Merge field named '" + strFieldName + "' is not defined in destination driver with Driver ID=" + DestDriver.AppDriverObj.DriverID);
                HasErrors = true;
            }
            // On a missing source mapping, the whole destination-to-source map is also printed to
            // standard output to help find the right name.
            if (hashSrcFields.containsKey(strFieldName) == false) {
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Error merging drivers: Merge field named '" + strFieldName + "' is not defined in source driver with Driver ID=" + SrcDriver.AppDriverObj.DriverID);
                System.out.println("Fields include:");
                for (Enumeration enumFields = hashSrcFields.keys(); enumFields.hasMoreElements();) {
                    Object objKey = enumFields.nextElement();
                    System.out.println(objKey.toString() + "\t" + hashSrcFields.get(objKey));
                }
                HasErrors = true;
            }
        }

        if (HasErrors) {
            arrlstNonKeyFields.clear();
            return null;
        }
        return arrlstNonKeyFields;
    }

    /**
     * Runs the whole merge and returns a status string: one of the error texts if validation
     * fails, otherwise a count summary such as "Ok. Merged: 5 records.  Added: 2 records of 20".
     */
    public String merge() {
        //TODO:  SHOULD USE STRBUFFER?
        NumberFormat nf = NumberFormat.getInstance();
        int NumRecordsMerged = 0;
        int NumRecordsAdded = 0;
        int srcRecordCount = 0;
        int destRecordCount = 0;
        int LastProgressBarVal = 0;
        int NewProgressBarVal;
        
        // Start time in milliseconds for the ElapsedTime value sent with the counter event at the
        // end.
        long counterStartTime = new Date().getTime();

        // Debug output only logs the settings; it runs before verifyDrivers, so it reads the
        // drivers before their presence has been checked.
        if (Debug) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Merge drivers:");
            if (DestDriver.AppDriverObj != null) {
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Dest driver:" + DestDriver.AppDriverObj.DriverID);
            } else {
                //if no driver loaded
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Dest driver:" + "No Driver ID available");
            }
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Source driver:" + SrcDriver.AppDriverObj.DriverID);
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Append = " + AppendNewRecords);
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "DestFilter = '" + DestFilter + "'");
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "SrcFilter = '" + SrcFilter + "'");

            String[] arrstrTmp = charutil.getSubStringArray(strKeyFields, '|', false);
            if (arrstrTmp != null) {
                String str = "";
                for (int i = 0; i < arrstrTmp.length; i++) {
                    str += arrstrTmp[i];
                    if (i < arrstrTmp.length - 1) {
                        str += ", ";
                    }
                }
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "KeyFields = '" + str + "'");
            }
            arrstrTmp = charutil.getSubStringArray(strFieldsToMerge, '|', false);
            if (arrstrTmp != null) {
                String str = "";
                for (int i = 0; i < arrstrTmp.length; i++) {
                    str += arrstrTmp[i];
                    if (i < arrstrTmp.length - 1) {
                        str += ", ";
                    }
                }
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "FieldsToMerge = '" + str + "'");
            }
            arrstrTmp = charutil.getSubStringArray(strAliasFields, '|', false);
            if (arrstrTmp != null) {
                String str = "";
                for (int i = 0; i < arrstrTmp.length; i++) {
                    str += arrstrTmp[i];
                    if (i < arrstrTmp.length - 1) {
                        str += ", ";
                    }
                }
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "AliasFields = '" + str + "'");
            }
        }

        // Validation happens before any destination change, so an invalid setup returns without
        // touching data.
        if (!verifyDrivers()) {
            return "Error merging drivers: Drivers are invalid or cannot write to destination";
        }

        // Turn off undo recording
        DestDriver.setUndoRecording(false);

        // Map of dest field names to source field names
        // First the alias array is populated with explicit fields and aliases
        // then all fields that directly match by name are also included
        Hashtable hashSrcFields = getSrcFields();
        // The three lookups below depend on each other in this order: key and merge-field checks
        // need the source map, and merge-field filtering needs the key list.
        if (hashSrcFields == null) {
            return "No source fields defined";
        }
        
        // The key fields determine which records are the same
        // between the source and dest
        ArrayList arrlstKeyFields = getKeyFields(hashSrcFields);
        if (arrlstKeyFields == null) {
            return "No keyfields defined";
        }
        
        ArrayList arrlstNonKeyFields = getFieldsToMerge(arrlstKeyFields, hashSrcFields);
        if (arrlstNonKeyFields == null) {
            return "No fields to merge defined";
        }
        
        // Field struct records are resolved once per field here so the per-record loops only index
        // arrays. The destination side is looked up by the destination name and the source side
        // through the alias map, so an alias CustNo=CustomerID reads CustomerID from the source.
        TDriverStructRecord[] DSRecKeysSrc = new TDriverStructRecord[arrlstKeyFields.size()];
        TDriverStructRecord[] DSRecKeysDest = new TDriverStructRecord[arrlstKeyFields.size()];
        for (int i = 0; i < arrlstKeyFields.size(); i++) {
            String str = (String) arrlstKeyFields.get(i);
            DSRecKeysDest[i] = DestDriver.getDriverStructRecord(str);
            String str1 = (String) hashSrcFields.get(str);
            DSRecKeysSrc[i] = SrcDriver.getDriverStructRecord(str1);
        }
        
        // A source entry can come back null if the mapped name has no struct record; the update
        // and append loops below check for that per field.
        TDriverStructRecord[] DSRecNonKeysDest = new TDriverStructRecord[arrlstNonKeyFields.size()];
        TDriverStructRecord[] DSRecNonKeysSrc = new TDriverStructRecord[arrlstNonKeyFields.size()];
        for (int i = 0; i < arrlstNonKeyFields.size(); i++) {
            String str = (String) arrlstNonKeyFields.get(i);
            DSRecNonKeysDest[i] = DestDriver.getDriverStructRecord(str);
            String str1 = (String) hashSrcFields.get(str);
            DSRecNonKeysSrc[i] = SrcDriver.getDriverStructRecord(str1);
        }

        // Sorted list of destination key sets; equal keys sit next to each other, which the
        // match-walking loops in the source pass rely on.
        ArrayList arrKeyValueList = new ArrayList();

        // Read all records in the dest and put them into an indexed arraylist
        destRecordCount = DestDriver.getRecordCount();

        if (Debug) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Destination record count = " + destRecordCount);
        }

        // Destination records are addressed by their position from 0 to getRecordCount()-1, and
        // that position is what TKeyValues stores as RecordNumber.
        for (int recordCounter = 0; recordCounter < destRecordCount; recordCounter++) {            
            // If there is a dest filter, make sure the record is in the filter
            if ((DestFilter.length() == 0) || DestDriver.isInFilter(recordCounter, DestFilter)) {                
                ////TODO:  INEFFICIENT -- IS AN AUXKEY POSSIBLE?
                // The keys must be looked up and put in a hashtable so that they can be compared
                TKeyValues KVObj = new TKeyValues(recordCounter);
                // Key values are converted to strings by field type and trimmed by addKeyValue, so
                // comparisons are on trimmed text and stay case-sensitive.
                for (int i = 0; i < arrlstKeyFields.size(); i++) {
                    String str = (String) arrlstKeyFields.get(i);

                    Object objValue = DestDriver.getField(DSRecKeysDest[i], recordCounter);
                    String strValue = objectutil.convertFieldTypeToString(DSRecKeysDest[i].FieldType, objValue);
                    KVObj.addKeyValue(str, strValue);
                }

                // Insertion keeps the list sorted. With keys [A, C], searching for B returns -2,
                // and Math.abs(-2 + 1) = 1 inserts it between them.
                int Idx = Collections.binarySearch(arrKeyValueList, KVObj);
                // A found index (Idx >= 0) means an equal key already exists; inserting at that
                // index places the new entry just before it, keeping duplicates together.
                if (Idx < 0) {
                    arrKeyValueList.add(Math.abs(Idx + 1), KVObj);
                } else {
                    arrKeyValueList.add(Idx, KVObj);
                }
            } // if filter passed
        } // for all dest records
        
        // Logs only when the filtered destination is empty and appending is off, since such a
        // merge can change nothing.
        if (Debug) {
            if ((arrKeyValueList.size() == 0) && (AppendNewRecords == false)) {
                MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "No records in the destination driver match the filter: [" + DestFilter + "]");
            }
        }
        
        // Both file names are passed through the application's token parser before they are
        // written into each log record.
        TMergeLog MergeLogObj = null;
        if (this.strLogDriverID.length() > 0) {
            MergeLogObj = new TMergeLog(strLogDriverID, SrcDriver.getDriverID(), MainWin.Application.parse_tokens(SrcDriver.FileName.toString()), DestDriver.getDriverID(), MainWin.Application.parse_tokens(DestDriver.FileName.toString()));
        }
        
        // The source count is read once; records added to the destination during the loop do not
        // affect it because they go to the other driver.
        srcRecordCount = SrcDriver.getRecordCount();
        int NumberOfRecordsToProcess;

        if (Debug) {
            MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, "Source record count = " + srcRecordCount);
        }
        NumberOfRecordsToProcess = srcRecordCount;
        
        // Time of the last progress log line, used to limit those lines to one every five seconds.
        java.util.Date dtLastCheckTime = new java.util.Date();
        for (int SrcRecordCounter = 0; SrcRecordCounter < srcRecordCount; SrcRecordCounter++) {
            //if any src filter passes, process
            if ((SrcFilter.length() == 0) || SrcDriver.isInFilter(SrcRecordCounter, SrcFilter)) {
                // The source key set is built with the destination key names as map keys, so it
                // compares directly against the destination entries in arrKeyValueList.
                TKeyValues KVSrcObj = new TKeyValues(SrcRecordCounter);
                for (int i = 0; i < arrlstKeyFields.size(); i++) {
                    String str = (String) arrlstKeyFields.get(i);

                    Object objValue = SrcDriver.getField(DSRecKeysSrc[i], SrcRecordCounter);
                    String strValue = objectutil.convertFieldTypeToString(DSRecKeysSrc[i].FieldType, objValue);
                    KVSrcObj.addKeyValue(str, strValue);
                }

                // binarySearch may land on any one of several equal entries, so the walk below
                // first moves back to the start of the equal run.
                int idxFound = Collections.binarySearch(arrKeyValueList, KVSrcObj);
                if (idxFound >= 0) {
                    //if not setting to only merge new
                    if (NewRecordsOnly == false) {
                        //backup to the beginning of the recordset of matches
                        //if i-- > -1 && key still matches -- i--
                        boolean StopLooping = false;
                        // Steps back until the entry before the run or index -1; afterwards
                        // idxFound sits one place before the first match. For matches at 3, 4 and
                        // 5 with a hit at 4, the walk stops at 2.
                        while (StopLooping == false) {
                            //if index moves to previous record and is still within arlistKV
                            if ((--idxFound > -1) && !StopLooping) {
                                //get the match object on the list
                                //if the key doesnt match the idx goes one too far
                                TKeyValues mostRecentMatch = (TKeyValues) arrKeyValueList.get(idxFound);
                                if (mostRecentMatch.compareTo(KVSrcObj) != 0) {
                                    //first key that doesn't match found
                                    StopLooping = true;
                                }
                            } else {
                                //BOF reached
                                StopLooping = true;
                            }
                        }
                        
                        //walk forward over every matching dest record and merge into each
                        StopLooping = false;
                        // Pre-increments from the position before the run, so each equal entry is
                        // visited once and the loop stops at the first different key or the end of
                        // the list.
                        while (StopLooping == false) {
                            //if we havent hit end of list and still need to move to and loop on the next matching record
                            if (++idxFound < arrKeyValueList.size()) {
                                TKeyValues mostRecentMatch = (TKeyValues) arrKeyValueList.get(idxFound);
                                if (mostRecentMatch.compareTo(KVSrcObj) == 0) {
                                    //same key, keep looping
                                    //and update destination NonKeyFields with the src nonkeyfield
                                    int fldCnt;
                                    // Every non-key field is written into every matching
                                    // destination record; NumRecordsMerged therefore counts
                                    // destination records, so one source record matching three
                                    // gets 3.
                                    for (fldCnt = 0; fldCnt < arrlstNonKeyFields.size(); fldCnt++) {
                                        //ignore calculation fields and fields the source lacks
                                        if (!DSRecNonKeysDest[fldCnt].IsCalculated && DSRecNonKeysSrc[fldCnt] != null) {
                                            Object othObj = SrcDriver.getField(DSRecNonKeysSrc[fldCnt], SrcRecordCounter);
                                            String othSrcStr = objectutil.convertFieldTypeToString(DSRecNonKeysSrc[fldCnt].FieldType, othObj);
                                            // The converted value is prepared before the
                                            // difference check even when it is not written;
                                            // conversion gets the destination's absolute disk
                                            // index of the record.
                                            Object convertObj = objectutil.convertStringToFieldType(DSRecNonKeysDest[fldCnt].FieldType, othSrcStr, DestDriver.getAbsoluteDiskIndex(mostRecentMatch.RecordNumber));
                                            
                                            //if the dest field doesnt match the update it -- else ignore and skip it
                                            //if the dest is a token, always update regardless
                                            boolean bUpdateField = false;
                                            // Token fields are always written; other fields are
                                            // written only when the string forms differ ignoring
                                            // case, so "abc" over "ABC" counts as no difference.
                                            if (DSRecNonKeysDest[fldCnt].IsToken) {
                                                //if is a token then the value always needs to be set
                                                bUpdateField = true;
                                            } else {
                                                //check for differences
                                                Object othDestObj = DestDriver.getField(DSRecNonKeysDest[fldCnt], mostRecentMatch.RecordNumber);
                                                String othDestStr = objectutil.convertFieldTypeToString(DSRecNonKeysDest[fldCnt].FieldType, othDestObj);
                                                if (!othSrcStr.equalsIgnoreCase(othDestStr)) {
                                                    //not equal
                                                    bUpdateField = true;
                                                }
                                            }
                                            
                                            if (bUpdateField) {
                                                // After the write, the value read back from the
                                                // destination and the source string are logged, so
                                                // the log shows the stored form after conversion.
                                                DestDriver.putField(DSRecNonKeysDest[fldCnt], mostRecentMatch.RecordNumber, convertObj);
                                                
                                                if (MergeLogObj != null) {
                                                    //get a new copy of the Dest field for the new value
                                                    Object othDestObj = DestDriver.getField(DSRecNonKeysDest[fldCnt], mostRecentMatch.RecordNumber);
                                                    String othDestStr = objectutil.convertFieldTypeToString(DSRecNonKeysDest[fldCnt].FieldType, othDestObj);
                                                    
                                                    MergeLogObj.writeToLog("Merge", mostRecentMatch, DSRecNonKeysDest[fldCnt].ID, othDestStr, othSrcStr, DestDriver.getAbsoluteDiskIndex(mostRecentMatch.RecordNumber));
                                                }
                                            } else {
                                                if (MergeLogObj != null) {
                                                    Object othDestObj = DestDriver.getField(DSRecNonKeysDest[fldCnt], mostRecentMatch.RecordNumber);
                                                    String othDestStr = objectutil.convertFieldTypeToString(DSRecNonKeysDest[fldCnt].FieldType, othDestObj);
                                                    
                                                    //log record exists and is already in sync
                                                    MergeLogObj.writeToLog("Merge (No Difference)", mostRecentMatch, DSRecNonKeysDest[fldCnt].ID, othDestStr, othSrcStr, DestDriver.getAbsoluteDiskIndex(mostRecentMatch.RecordNumber));
                                                }
                                            }
                                        }
                                    }

                                    // Counted even when no field actually changed, since each
                                    // matching record is counted once after the field loop.
                                    NumRecordsMerged++;
                                } else {
                                    StopLooping = true;
                                    //Do Nothing, ran out of matching records
                                }
                            } else {
                                //end of list reached
                                StopLooping = true;
                            }
                        }
                    }
                } else {
                    //no match found
                    if (AppendNewRecords) {
                        //add new record to dest
                        int intRecordNumber = DestDriver.initializeNewRecord();
                        //add filter to get up to date recordset
                        int dsIndex = DestDriver.addToFilterList(intRecordNumber);
                        // The new record is addressed by the index returned from addToFilterList,
                        // not by the raw number from initializeNewRecord, so later field writes
                        // and lookups use the filtered position.
                        TKeyValues mostRecentMatch = new TKeyValues(dsIndex);
                        
                        //add key fields
                        int fldCnt;
                        // Key values are copied first, and the new entry's key set is filled from
                        // the same source strings used in the search, so it compares equal to
                        // KVSrcObj.
                        for (fldCnt = 0; fldCnt < arrlstKeyFields.size(); fldCnt++) {
                            String othFldName = (String) arrlstKeyFields.get(fldCnt);
                            
                            Object othObj = SrcDriver.getField(DSRecKeysSrc[fldCnt], SrcRecordCounter);
                            String othSrcStr = objectutil.convertFieldTypeToString(DSRecKeysSrc[fldCnt].FieldType, othObj);
                            // Conversion here gets the filtered record index rather than the
                            // absolute disk index used when updating existing records.
                            Object convertObj = objectutil.convertStringToFieldType(DSRecKeysDest[fldCnt].FieldType, othSrcStr, mostRecentMatch.RecordNumber);
                            DestDriver.putField(DSRecKeysDest[fldCnt], mostRecentMatch.RecordNumber, convertObj);
                            
                            //update kv with new key name and value
                            mostRecentMatch.addKeyValue(othFldName, othSrcStr);
                            if (MergeLogObj != null) {
                                MergeLogObj.writeToLog("Append", mostRecentMatch, DSRecKeysDest[fldCnt].ID, "", objectutil.convertToString(convertObj), DestDriver.getAbsoluteDiskIndex(mostRecentMatch.RecordNumber));
                            }
                        }
                        
                        //binary search has already gone to an index and gotten a negative number
                        arrKeyValueList.add(Math.abs(idxFound + 1), mostRecentMatch);
                        
                        //add nonkey fields
                        for (fldCnt = 0; fldCnt < arrlstNonKeyFields.size(); fldCnt++) {
                            //ignore calculation fields
                            if (!DSRecNonKeysDest[fldCnt].IsCalculated) {
                                //report a missing source driver field
                                if (DSRecNonKeysSrc[fldCnt] == null) {
                                    // A missing source struct record is logged per field and that
                                    // field is skipped, while the other fields of the appended
                                    // record are still written.
                                    MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 4, "Source field is undefined while merging to fieldID: " + DSRecNonKeysDest[fldCnt].ID);
                                    continue;
                                }
                                
                                // Unlike the update path, appended fields are written without
                                // comparing, since the new record has no earlier values; the log
                                // shows an empty original value.
                                Object othObj = SrcDriver.getField(DSRecNonKeysSrc[fldCnt], SrcRecordCounter);
                                String othSrcStr = objectutil.convertFieldTypeToString(DSRecNonKeysSrc[fldCnt].FieldType, othObj);
                                Object convertObj = objectutil.convertStringToFieldType(DSRecNonKeysDest[fldCnt].FieldType, othSrcStr, mostRecentMatch.RecordNumber);
                                DestDriver.putField(DSRecNonKeysDest[fldCnt], mostRecentMatch.RecordNumber, convertObj);
                                
                                if (MergeLogObj != null) {
                                    MergeLogObj.writeToLog("Append", mostRecentMatch, DSRecNonKeysDest[fldCnt].ID, "", objectutil.convertToString(convertObj), DestDriver.getAbsoluteDiskIndex(mostRecentMatch.RecordNumber));
                                }
                            }
                        }
                        
                        // The new entry was already inserted into arrKeyValueList at the search's
                        // insertion point, so a later source record with the same key merges into
                        // it instead of appending again.
                        NumRecordsAdded++;
                    }
                }
            }
            
            //total num records processed
            if (Debug) {
                System.out.println("Merging " + SrcRecordCounter + " of " + NumberOfRecordsToProcess);
            }
            
            // Progress lines appear only for sources over 1000 records, and at most once every
            // 5000 ms.
            if (NumberOfRecordsToProcess > 1000) {
                //if it has been 5 seconds
                java.util.Date dtTime = new Date();
                long Diff = dtTime.getTime() - dtLastCheckTime.getTime();
                if (Diff > 5000) {
                    String strMsg = "Merging " + SrcDriver.AppDriverObj.DriverID.toString() +
                            " to " + DestDriver.AppDriverObj.DriverID.toString() +
                            " Record " + SrcRecordCounter +
                            " of " + NumberOfRecordsToProcess;
                    MainWin.appendToLog("TDriverMerge", "merge", Thread.currentThread(), null, 10, strMsg);
                    dtLastCheckTime = new Date();
                }
            }
            
            // Percentage of source records processed, rounded down: record 250 of 1000 gives 25;
            // only the highest value reached is kept.
            NewProgressBarVal = (int) Math.floor((double) SrcRecordCounter / NumberOfRecordsToProcess * 100.0);
            if (NewProgressBarVal > LastProgressBarVal) {
                LastProgressBarVal = NewProgressBarVal;
            }
            // Gives other threads a chance to run on each source record during long merges.
            Thread.yield();
        }//each src record
        
        // Releases the log driver once all log records are written.
        if (MergeLogObj != null) {
            MergeLogObj.dispose();
        }

        // Clean up comparison lists
        hashSrcFields.clear();
        // The lists are emptied explicitly at the end of the run.
        arrKeyValueList.clear();
        arrlstKeyFields.clear();
        arrlstNonKeyFields.clear();
        
        //clear the last activity log write token
        final Runnable doNext = new Runnable() {
            // Runs later on the Swing event thread, so the token is cleared after merge has
            // returned rather than at this point.
            @Override
            public void run() {
                MainWin.Application.setTokenValue("$ActivityLogLastWrite", "");
            }
        };
        SwingUtilities.invokeLater(doNext);
        
        // The counter event records driver IDs, driver parameters, source record count, merged and
        // added counts and elapsed milliseconds as an &-joined parameter string.
        long counterEndTime = new Date().getTime();
        counterAddEvent("Merge", "SourceDriver=" + this.SrcDriver.AppDriverObj.DriverID +
                "&SourceDriverParams=" + this.SrcDriver.strDriverParams +
                "&DestDriver=" + this.DestDriver.AppDriverObj.DriverID +
                "&DestDriverParams=" + this.DestDriver.strDriverParams +
                "&Records=" + srcRecordCount +
                "&Merged=" + NumRecordsMerged +
                "&Added=" + NumRecordsAdded +
                "&ElapsedTime=" + (counterEndTime - counterStartTime));
        return "Ok. Merged: " + NumRecordsMerged + " records." + "  Added: " + NumRecordsAdded + " records of " + srcRecordCount;
    }

    /**
     * Writes one record per merged or appended field to a separate log driver; if that driver
     * cannot be opened, every write is a no-op.
     */
    class TMergeLog {

        /**
         * Null when no valid log driver was opened; writeToLog tests this before touching the
         * driver.
         */
        TAspectDriver LogDriver = null;
        /**
         * Struct records of the log fields, looked up once in the constructor so each write only
         * calls putField.
         */
        TDriverStructRecord DSRecLogSrcDriverID = null;
        TDriverStructRecord DSRecLogDestDriverID = null;
        TDriverStructRecord DSRecLogSrcFilename = null;
        TDriverStructRecord DSRecLogDestFilename = null;
        TDriverStructRecord DSRecLogAction = null;
        TDriverStructRecord DSRecLogKeyFields = null;
        TDriverStructRecord DSRecLogFieldID = null;
        TDriverStructRecord DSRecLogOrigValue = null;
        TDriverStructRecord DSRecLogNewValue = null;
        TDriverStructRecord DSRecLogDestRecord = null;
        /**
         * Run-wide values copied into every log record.
         */
        String SrcDriverID = "";
        String DestDriverID = "";
        String SrcFilename = "";
        String DestFilename = "";

        public TMergeLog(String strlogDriverID, String SrcDID, String SrcFile, String DestDID, String DestFile) {
            SrcDriverID = SrcDID;
            DestDriverID = DestDID;
            SrcFilename = SrcFile;
            DestFilename = DestFile;

            // The spec is split on '^' into a driver ID and an optional parameter string, for
            // example "MergeLog^params"; without '^' the parameter is "".
            if (strlogDriverID.length() > 0) {
                String[] stra = charutil.getSubStringArray(strLogDriverID, '^', true);
                if (stra != null) {
                    //Verify that the LogDriver is valid
                    String strDriverParam = "";
                    if (stra.length > 1) {
                        strDriverParam = stra[1];
                    }
                    // A new driver is opened for the log; it is owned by this object and released
                    // in dispose.
                    LogDriver = new TAspectDriver(stra[0], 1, false, true, strDriverParam);
                    // The ten log field names are fixed, so the log driver's structure must define
                    // them under these IDs.
                    if (LogDriver.isValid()) {
                        // Get the record references for the log structure to save time later
                        DSRecLogSrcDriverID = LogDriver.getDriverStructRecord("SourceDriverID");
                        DSRecLogDestDriverID = LogDriver.getDriverStructRecord("DestDriverID");
                        DSRecLogSrcFilename = LogDriver.getDriverStructRecord("SourceFilename");
                        DSRecLogDestFilename = LogDriver.getDriverStructRecord("DestFilename");
                        DSRecLogAction = LogDriver.getDriverStructRecord("Action");
                        DSRecLogKeyFields = LogDriver.getDriverStructRecord("KeyFields");
                        DSRecLogFieldID = LogDriver.getDriverStructRecord("FieldID");
                        DSRecLogOrigValue = LogDriver.getDriverStructRecord("OriginalValue");
                        DSRecLogNewValue = LogDriver.getDriverStructRecord("NewValue");
                        DSRecLogDestRecord = LogDriver.getDriverStructRecord("DestRecord");
                    } else {
                        //Log Driver is not valid
                        MainWin.appendToLog("TDriverMerge", "TMergeLog.init", Thread.currentThread(), null, 4, "The log driver for the merge is invalid.  ID=" + stra[0] + " Param=" + strDriverParam);

                        // An invalid driver is released at once and the reference cleared so that
                        // writeToLog skips all later writes.
                        LogDriver.dispose();
                        LogDriver = null;
                    }
                } else {
                    //Invalid log driver name
                    MainWin.appendToLog("TDriverMerge", "TMergeLog.init", Thread.currentThread(), null, 4, "The log driver for the merge is invalid.  ID=" + strlogDriverID);
                }
            }
        }

        /**
         * Must be called once the merge finishes so the log driver's resources are released.
         */
        public void dispose() {
            if (LogDriver != null) {
                LogDriver.dispose();
            }
        }

        /**
         * Appends a new record to the log driver holding the run-wide IDs and file names plus the
         * action, key set, field ID, both values and the destination record number.
         */
        public void writeToLog(String Action, TKeyValues KVObj, String FieldID, String OriginalValue, String NewValue, int DestRecord) {
            if (LogDriver == null) {
                return;
            }
            //TODO: SUPPORT BINARY FIELDS:  GET THE CALCULATED FIELD INSTEAD OF PERFORMING THE COMPARE BEFORE THE CALL HERE AND TAKING A STRING
            int intRecordNumber = LogDriver.initializeNewRecord();
            // Fields are written by their cached struct records, so each must have been resolved
            // when the driver was opened.
            LogDriver.putField(DSRecLogSrcDriverID, intRecordNumber, SrcDriverID);
            LogDriver.putField(DSRecLogDestDriverID, intRecordNumber, DestDriverID);
            LogDriver.putField(DSRecLogSrcFilename, intRecordNumber, SrcFilename);
            LogDriver.putField(DSRecLogDestFilename, intRecordNumber, DestFilename);
            LogDriver.putField(DSRecLogAction, intRecordNumber, Action);
            // The key set is stored in TKeyValues.toString form, for example "CustNo=42 /
            // Region=N".
            LogDriver.putField(DSRecLogKeyFields, intRecordNumber, KVObj.toString());
            LogDriver.putField(DSRecLogFieldID, intRecordNumber, FieldID);
            LogDriver.putField(DSRecLogOrigValue, intRecordNumber, OriginalValue);
            LogDriver.putField(DSRecLogNewValue, intRecordNumber, NewValue);
            // The record number is stored as an int, not a string like the other fields.
            LogDriver.putField(DSRecLogDestRecord, intRecordNumber, DestRecord);
        }
    } // End TMergeLog

    /**
     * One destination or source record's key values keyed by destination field name, plus the
     * record number it came from; its ordering is what keeps arrKeyValueList sorted.
     */
    class TKeyValues implements Comparable {

        /**
         * Values are stored trimmed, so leading or trailing spaces never affect matching.
         */
        Hashtable hashValues = new Hashtable();
        /**
         * Destination record index for entries built from the destination or appended; source
         * record index for search probes.
         */
        int RecordNumber = -1;

        public TKeyValues(int intRecordNumber) {
            RecordNumber = intRecordNumber;
        }

        /**
         * KeyValue must be non-null since it is trimmed; adding the same KeyName again replaces
         * the earlier value.
         */
        public void addKeyValue(String KeyName, String KeyValue) {
            hashValues.put(KeyName, KeyValue.trim());
        }

        @Override
        public String toString() {
            // Pairs are joined with " / " in the Hashtable's enumeration order, not in
            // strKeyFields order.
            Enumeration hashEnum = hashValues.keys();
            StringBuilder sb = new StringBuilder();
            while (hashEnum.hasMoreElements()) {
                String key = (String) hashEnum.nextElement();
                sb.append(key + "=" + (String) hashValues.get(key));
                if (hashEnum.hasMoreElements()) {
                    sb.append(" / ");
                }
            }
            return sb.toString();                
        }

        /**
         * Compares the two key sets field by field in this object's key enumeration order,
         * returning the first non-zero case-sensitive string comparison, or 0 if all are equal.
         */
        @Override
        public int compareTo(Object obj1) {
            // Only this object's keys are visited, which works because every TKeyValues in a merge
            // is built from the same key field list.
            Enumeration hashEnum = hashValues.keys();
            TKeyValues tkvobj = (TKeyValues) obj1;

            while (hashEnum.hasMoreElements()) {
                String key = (String) hashEnum.nextElement();
                String str = (String) hashValues.get(key);
                String otherStr = (String) tkvobj.hashValues.get(key);
                // A Hashtable never holds null values, so a null here would only arise if the key
                // set were changed during the walk.
                if (str == null) {
                    return -1;
                }
                // A key missing from the other object sorts it before this one.
                if (otherStr == null) {
                    return 1;
                }
                // Ordering is case-sensitive, so "abc" and "ABC" are different keys even though
                // non-key fields are compared ignoring case.
                int i = str.compareTo(otherStr);
                if (i != 0) {
                    return i;
                }
            }
            return 0;
        }
    }
    
}
