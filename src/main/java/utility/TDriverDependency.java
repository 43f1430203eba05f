/*
 * Keeps the last and previous state of each driver dependency in a binary driver file and mirrors
 * it into a cached keyed collection whose values are caret-delimited strings of nine fields. The
 * two record methods build the key with getDependencyID, find or create the file record through
 * getDependencyDiskIndex, move the old last states into the previous fields, write the new ones,
 * then copy the result into the collection with updateCollection. The getters read only the
 * collection, split the value and return one field or a sentinel string. DependencyColl and
 * dDependency are static caches filled on first use, and UpdateCollection is set after writes and
 * cleared whenever the collection is fetched.
 */
package utility;

import aspect.Aspect;

import collections.TComboBoxColl;

import drivers.files.TBinaryFile;

import java.util.Date;

import resources.TAppDriversObject;

public class TDriverDependency
{
    /**
     * Positions of the fields inside a collection value, in the order updateCollection writes
     * them; the getters below use the same positions as literals (2, 3, 7, 8, 0 and 6), so any
     * change here must be made there too.
     */
    private static int RECORD = 0;
    private static int DEPENDENCYID = 1;
    private static int LASTSTATE = 2;
    private static int LASTSOURCESTATE = 3;
    private static int LASTUPDATED = 4;
    private static int LASTMESSAGE = 5;
    private static int USED = 6;
    private static int PREVIOUSSTATE = 7;
    private static int PREVIOUSSOURCESTATE = 8;
    /**
     * Filled only by getDependenciesCollection; updateCollection uses it without fetching, so the
     * collection must already have been loaded, which both record methods ensure through their
     * earlier lookups.
     */
    private static TComboBoxColl DependencyColl = null;
    private static TBinaryFile dDependency = null;
    private static boolean UpdateCollection = false;
    /**
     * Number of fields a complete value holds; shorter values are padded to this size when written
     * and rejected by the getters.
     */
    private static int FieldsInColl = 9;
    
    /**
     * Writes one dependency's state into the cached collection: finds the value by key or adds a
     * fresh one, splits it on '^', overwrites the state, time, message and previous fields, and
     * joins the nine fields back in index order. Null last-state arguments keep the stored state,
     * while the message and previous fields are always replaced.
     */
    public static void updateCollection(String dependencyID, int diskIndex, 
                                        String lastDependencyState, String lastDependencySourceState, Date dateUpdated, 
                                        String lastMessage, String previousDependencyState, String previousDependencySourceState)
    {
        TComboBoxColl.TComboBoxCollObj collObj = null;
                
        // A negative index means the key is not yet in the collection, so a complete value is
        // built below and added under that key.
        int recno = DependencyColl.getArrayIndexOfKey(dependencyID);
        if (recno >= 0)
        {
            collObj = (TComboBoxColl.TComboBoxCollObj)DependencyColl.get(recno);
        } else
        {
            // The new value follows the index constants: disk record number, key, states, update
            // time in milliseconds, message, the used flag set to "true", then the two previous
            // states.
            String newRecord = Integer.toString(diskIndex); //0
            newRecord += "^" + dependencyID; //1
            newRecord += "^" + (lastDependencyState != null ? lastDependencyState : ""); //2
            newRecord += "^" + (lastDependencySourceState != null ? lastDependencySourceState : "");
            newRecord += "^" + Long.toString(dateUpdated.getTime()); //4
            newRecord += "^" + lastMessage;
            newRecord += "^" + "true" ; //used
            newRecord += "^" + previousDependencyState ; 
            newRecord += "^" + previousDependencySourceState ; 
            collObj = (TComboBoxColl.TComboBoxCollObj) DependencyColl.add(dependencyID, newRecord);
        }     
        
        String oldValue = collObj.Value;
        // Fields are read back from the stored value so that the record number, key and used flag,
        // which this method never receives as replacements, carry over unchanged.
        String[] arrayElements = charutil.getSubStringArray(collObj.Value, '^', false);
        
        // Grows the array if it is too small
        // New fields get added to the end of the table
        if (arrayElements.length < FieldsInColl)
        {
            // Pads a value saved with fewer fields so the assignments below at indexes up to 8
            // stay within the array.
            arrayElements = (String[]) charutil.arrayGrow(arrayElements, FieldsInColl);
        }   
        
        if (lastDependencyState != null)
        {
            arrayElements[LASTSTATE] = lastDependencyState;
        }
        if (lastDependencySourceState != null)
        {
            arrayElements[LASTSOURCESTATE] = lastDependencySourceState;
        }
        arrayElements[LASTUPDATED] = Long.toString(dateUpdated.getTime());
        arrayElements[LASTMESSAGE] = lastMessage;
        arrayElements[PREVIOUSSTATE] = previousDependencyState;
        arrayElements[PREVIOUSSOURCESTATE] = previousDependencySourceState;
        
        // Rebuilt in fixed order; for record 12, key "DriverID=ORD|42", states "A1" and "B2", time
        // 5000, message "ok" and previous "A0" and "B1", the value becomes
        // "12^DriverID=ORD|42^A1^B2^5000^ok^true^A0^B1".
        collObj.Value = arrayElements[RECORD] + "^";
        collObj.Value += arrayElements[DEPENDENCYID] + "^";
        collObj.Value += arrayElements[LASTSTATE] + "^";
        collObj.Value += arrayElements[LASTSOURCESTATE] + "^";
        collObj.Value += arrayElements[LASTUPDATED] + "^";
        collObj.Value += arrayElements[LASTMESSAGE] + "^";
        collObj.Value += arrayElements[USED] + "^";
        collObj.Value += arrayElements[PREVIOUSSTATE] + "^";
        collObj.Value += arrayElements[PREVIOUSSOURCESTATE] ;
       
        boolean entireRecordCheck = false;
        if (entireRecordCheck)
        {
            TBinaryFile bfData = openDriverDependencies();
            int rec = charutil.ival(arrayElements[0]);
            String recordData = (String) bfData.getField("Value_For_Collection", rec);
            if (recordData.equals(collObj.Value))
            {
                System.out.println("TDriverDependency records match r=" + rec);
                System.out.println("\tDriver: " + recordData);
                System.out.println("\tColl  : " + collObj.Value);
            } else
            {
                System.out.println("TDriverDependency  Error: Records do not match: " + rec);  
                System.out.println("\tDriver: " + recordData);
                System.out.println("\tColl  : " + collObj.Value); 
                System.out.println("\tOrig  : " + oldValue);
                new Throwable().printStackTrace();
            }
        }
    }
    
    /**
     * Returns the shared dependency collection, loading it from the application's collections on
     * the first call and returning the same object afterwards; each call also clears
     * UpdateCollection.
     */
    public static TComboBoxColl getDependenciesCollection()
    {
        boolean useIndexedList = true;       
        
        if (useIndexedList)
        {
            if (DependencyColl == null) 
            {
                // The collection is keyed by dependency ID, which is why getValueOfKey and
                // getArrayIndexOfKey can be called with the keys built by getDependencyID.
                DependencyColl = Aspect.MainWin.Application.AppCollections.getCollection("Aspect_Driver_Dependency_by_Dependency_ID", null,
                     new TFormulaEvaluator(), false, "", "");            
            }
            UpdateCollection = false;
            return DependencyColl;
        }
            
        if (DependencyColl == null || UpdateCollection)
        {      
            TComboBoxColl origDependencyColl = new TComboBoxColl(false, 100);
            if (DependencyColl != null)
            {
                for (int i = 0; i < DependencyColl.size(); i++)
                {
                    origDependencyColl.add(DependencyColl.get(i));
                }
            }
            
            DependencyColl = Aspect.MainWin.Application.AppCollections.getCollection("Aspect_Driver_Dependency_by_Dependency_ID", null,
                 new TFormulaEvaluator(), false, "", "");  
            UpdateCollection = false;
            
            if (origDependencyColl.size() > 0)
            {
                if (origDependencyColl.size() == DependencyColl.size())
                {
                    System.out.println("TDriverDependency: Arrays sizes match.  Len1=" + origDependencyColl.size() + " Len2=" + DependencyColl.size());
                    int miss = 0;
                    for (int j = 0; j < origDependencyColl.size(); j++)
                    {
                        String key = ((TComboBoxColl.TComboBoxCollObj)DependencyColl.get(j)).KeyValue;
                        String str1 = (String) origDependencyColl.getValueOfKey(key); 
                        if (str1 == null)
                        {
                            System.out.println("TDriverDependency: Error: Cannot locate key: " + key);
                        } else
                        {
                            String str2 = (String) DependencyColl.getValueOfKey(key);
                            if (!str1.equals(str2))
                            {
                                System.out.println("TDriverDependency: Error: Elements are different");
                                System.out.println("\tDriver: " + str2);
                                System.out.println("\tColl  : " + str1);
                                miss++;                            
                            } 
                        }
                    }
                    if (miss == 0)
                    {
                        System.out.println("TDriverDependency collections compare ok");
                    }
                } else
                {
                    System.out.println("TDriverDependency: Error: Arrays are different sizes.  Len1=" + origDependencyColl.size() + " Len2=" + DependencyColl.size());   
                }
            }
        }    
        return DependencyColl;
    }
    
    /**
     * Opens the dependency driver file once and keeps it in dDependency. The object is cached only
     * after makeEditableFile succeeds, so after an exception the error is logged, null is returned
     * and the next call tries again.
     */
    private static TBinaryFile openDriverDependencies()
    {
        if (dDependency != null)
        {
            return dDependency;
        }
        TAppDriversObject appDrivers = Aspect.MainWin.Application.AppDrivers.getAppDriversObject("Aspect_Driver_Dependency");
        TBinaryFile bfData = new TBinaryFile(Aspect.MainWin.Application, appDrivers, 1, false);
        try
        {
            bfData.makeEditableFile();
            dDependency = bfData;
            return bfData;
        } catch (Exception e)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "openDriverDependencies", 
                Thread.currentThread(), e, 4, "Error opening driver: Aspect_Driver_Dependency");
            return null;
        }  
    }
    
    /**
     * Gives the disk record number stored in field 0 for a dependency, or -1 when the key is
     * unknown, its value has fewer than nine fields, or the file cannot be opened; callers treat
     * any negative result as a new dependency.
     */
    private static int getDependencyDiskIndex(String dependencyID)
    {
        TComboBoxColl listDependencies = getDependenciesCollection();
        String value = (String) listDependencies.getValueOfKey(dependencyID);
        
        if (value == null)
        {
            return -1;
        }
        String[] valueParts = charutil.getSubStringArray(value, '^', false);
        if (valueParts == null || valueParts.length < FieldsInColl)
        {
            if (valueParts == null)
            {
                System.out.println("getDependencyDiskIndex got null value for " + dependencyID);
            } else
            {
                System.out.println("getDependencyDiskIndex found only " + valueParts.length + " elements in value");
            }
            return -1;
        }
        
        int diskFile = charutil.ival(valueParts[0]);
        // Field 6 is the used flag; when it is false the flag is set on the file record and
        // UpdateCollection is raised, while the collection value itself keeps the old flag.
        if (!charutil.boolval(valueParts[6]))
        {
            TBinaryFile bfData = openDriverDependencies();
            if (bfData == null)
            {
                return -1;
            }
            bfData.putField("used", diskFile, Boolean.TRUE);
            UpdateCollection = true;
        }
        
        return diskFile;
    }

    /**
     * Evaluates the driver's current state and source state itself and records them
     * unconditionally, even when they match what is stored. Returns false only when the dependency
     * file cannot be opened.
     */
    public static boolean recordDependencyStates(String driverID, String strRecordID, String message, long elapsedTime)
    {        
        String dependencyID = getDependencyID(driverID, strRecordID);
        TBinaryFile bfDependency = openDriverDependencies();
        if (bfDependency == null)
        {
            return false;
        }
        // Resolving the record goes through getDependenciesCollection, which also loads the
        // collection that updateCollection later needs.
        int record = getDependencyDiskIndex(dependencyID);
        
        if (record < 0)
        {
            // A new record gets only its Dependency_ID here; its other fields are whatever
            // initializeNewRecord leaves in them.
            record = bfDependency.initializeNewRecord(true);
            bfDependency.putField("Dependency_ID", record, dependencyID);
        }
        
        // The stored last states are read before they are overwritten, so they can be shifted into
        // the previous fields; reading after the writes below would copy the new values instead.
        String previousState = (String) bfDependency.getField("Last_State", record);
        String previousSourceState = (String) bfDependency.getField("Last_Source_State", record);
        
        String lastState = getCurrentDependencyState(driverID, strRecordID);
        String lastSourceState = getCurrentDependencySourceState(driverID, strRecordID);
        
        Date dtNow = new Date();
        
        bfDependency.putField("Previous_State", record, previousState);
        bfDependency.putField("Previous_Source_State", record, previousSourceState);
        bfDependency.putField("Last_State", record, lastState);
        bfDependency.putField("Last_Source_State", record, lastSourceState);
        bfDependency.putField("Last_Updated", record, dtNow);
        bfDependency.putField("Last_Message", record, message);
        // The elapsed time is narrowed to int, added to the running total and the count is raised
        // by one; with a total of 300, elapsed 45 and count 2, the record ends with 345 and 3.
        bfDependency.putField("Elapsed_Time", record, new Integer((int)elapsedTime));
        int ttle = ((Integer)bfDependency.getField("Ttl_Elapsed_Time", record)).intValue();
        bfDependency.putField("Ttl_Elapsed_Time", record, new Integer(ttle + (int)elapsedTime));
        int cnt = ((Integer)bfDependency.getField("Count", record)).intValue();
        bfDependency.putField("Count", record, new Integer(cnt + 1));

        // The same dtNow and state values go to the collection, so the cached value matches what
        // was just written to the file.
        updateCollection(dependencyID, record, lastState, lastSourceState, dtNow, message, previousState, previousSourceState);
        UpdateCollection = true;

        return true;
    }
    
    /**
     * Records caller-supplied states, but skips all writes and returns true when both equal the
     * cached last states. lastState and lastSourceState must be non-null because equals is called
     * on them.
     */
    public static boolean recordDependencyState(String driverID, String strRecordID, String lastState, String lastSourceState, String message, long elapsedTime)
    {      
        String dependencyID = getDependencyID(driverID, strRecordID);
        // For an unknown key these return "Not Initialized", so a new dependency is recorded
        // unless the caller passes that exact text as its state.
        String prior = getLastDependencyState(dependencyID);
        String priorSource = getLastDependencySourceState(dependencyID);
        if (lastState.equals(prior) && lastSourceState.equals(priorSource))
        {
            return true;
        }
        
        TBinaryFile bfDependency = openDriverDependencies();
        if (bfDependency == null)
        {
            return false;
        }
        
        int record = getDependencyDiskIndex(dependencyID);
        
        // New Dependency
        if (record < 0)
        {
            record = bfDependency.initializeNewRecord(true);
            bfDependency.putField("Dependency_ID", record, dependencyID);
        }
        
        String previousState = (String) bfDependency.getField("Last_State", record);
        String previousSourceState = (String) bfDependency.getField("Last_Source_State", record);
                
        Date dtNow = new Date();
        
        bfDependency.putField("Previous_State", record, previousState);
        bfDependency.putField("Previous_Source_State", record, previousSourceState);
        bfDependency.putField("Last_State", record, lastState);
        bfDependency.putField("Last_Source_State", record, lastSourceState);
        bfDependency.putField("Last_Updated", record, dtNow);
        bfDependency.putField("Last_Message", record, message);
        bfDependency.putField("Elapsed_Time", record, new Integer((int)elapsedTime));
        int ttle = ((Integer)bfDependency.getField("Ttl_Elapsed_Time", record)).intValue();
        bfDependency.putField("Ttl_Elapsed_Time", record, new Integer(ttle + (int)elapsedTime));
        int cnt = ((Integer)bfDependency.getField("Count", record)).intValue();
        bfDependency.putField("Count", record, new Integer(cnt + 1));

        updateCollection(dependencyID, record, lastState, lastSourceState, dtNow, message, previousState, previousSourceState);
        UpdateCollection = true;

        return true;
    }
    
    /**
     * Returns field 2 of the cached value, "Not Initialized" when the key is absent, or "error02"
     * when the value has fewer than nine fields.
     */
    public static String getLastDependencyState(String dependencyID)
    {
        TComboBoxColl listDependencies = getDependenciesCollection();
        String value = (String) listDependencies.getValueOfKey(dependencyID);
        if (value == null)
        {
            return "Not Initialized";
        }
        String[] valueParts = charutil.getSubStringArray(value, '^', false);               
        if (valueParts == null || valueParts.length < FieldsInColl)
        {
            return "error02";
        }
        return valueParts[2];
    }
    
    /**
     * Same lookup as getLastDependencyState, returning field 3 with "Not Initialized" or
     * "error04".
     */
    public static String getLastDependencySourceState(String dependencyID)
    {
        TComboBoxColl listDependencies = getDependenciesCollection();
        String value = (String) listDependencies.getValueOfKey(dependencyID);
        if (value == null)
        {
            return "Not Initialized";
        }
        String[] valueParts = charutil.getSubStringArray(value, '^', false);             
        if (valueParts == null || valueParts.length < FieldsInColl)
        {
            return "error04";
        } 
        return valueParts[3];
    }
    
    /**
     * Returns field 7; unlike the last-state getters, an absent key yields "error05" rather than
     * "Not Initialized".
     */
    public static String getPreviousDependencyState(String dependencyID)
    {
        TComboBoxColl listDependencies = getDependenciesCollection();
        String value = (String) listDependencies.getValueOfKey(dependencyID);
        if (value == null)
        {
            return "error05";
        }
        String[] valueParts = charutil.getSubStringArray(value, '^', false);               
        if (valueParts == null || valueParts.length < FieldsInColl)
        {
            return "error06";
        }
        return valueParts[7];
    }
    
    /**
     * Returns field 8, with "error07" for an absent key and "error08" for a short value.
     */
    public static String getPreviousDependencySourceState(String dependencyID)
    {
        TComboBoxColl listDependencies = getDependenciesCollection();
        String value = (String) listDependencies.getValueOfKey(dependencyID);
        if (value == null)
        {
            return "error07";
        }
        String[] valueParts = charutil.getSubStringArray(value, '^', false);  
        if (valueParts == null || valueParts.length < FieldsInColl)
        {
            return "error08";
        }
        return valueParts[8];
    }
    
    /**
     * Builds the dependency key for a driver record. A driver with a blank Dependency_ID
     * expression gets the key "DriverID=<driver>", shared by all its records. Otherwise each
     * "name=value" part of strRecordID, separated by '|', becomes a constant "#name" for the
     * expression, and a result of 42 for driver ORD gives "DriverID=ORD|42".
     */
    public static String getDependencyID(String driverID, String strRecordID)
    {
        TFormulaEvaluator fnEvaluate;
        
        TAppDriversObject appDrivers = Aspect.MainWin.Application.AppDrivers.getAppDriversObject(driverID);
        if (appDrivers == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "getDependencyID", 
                Thread.currentThread(), null, 4, "Error: Invalid driver ID in getDependencyID: " + driverID);       
            return "Error: getDependencyID:Invalid driver ID: " + driverID;
        }
        
        // If no dependency associated with driver, trick dependency queue into depending on driver instead
        if (appDrivers.Dependency_ID.trim().length() == 0)
        {
            return "DriverID=" + appDrivers.DriverID;
        }
        
        fnEvaluate = new TFormulaEvaluator();
        
        // Parts without a value after '=' are skipped, so only complete name=value pairs become
        // constants.
        String[] parms = charutil.getSubStringArray(strRecordID, '|', false);
        if (parms != null)
        {
            for (int i = 0; i < parms.length; i++)
            {
                String[] fieldValue = charutil.getSubStringArray(parms[i], '=', false);
                if (fieldValue != null && fieldValue.length > 1)
                {
                    fnEvaluate.setConstant("#" + fieldValue[0], fieldValue[1]);
                }
            }
        }
        
        // A null result is logged with the expression and parameters, and a descriptive error text
        // is returned instead of a key.
        Object value = fnEvaluate.getFormulaValue(appDrivers.Dependency_ID);
        if (value == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "getDependencyID", Thread.currentThread(), null, 4, 
                        "Error evaluating dependency ID for driver: " + driverID + " Expression=" + appDrivers.Dependency_ID + 
                        " Params=" + strRecordID);
            return "Error: Null value returned for expression: " + appDrivers.Dependency_ID;
        } 

        String result = objectutil.convertToString(value);
        return "DriverID=" + appDrivers.DriverID + "|" + result;
    }

    
    /**
     * Same as the three-argument form with debug output turned off.
     */
    public static String getCurrentDependencyState(String driverID, String strRecordID)
    {
        return getCurrentDependencyState(driverID, strRecordID, false);
    }
    
    /**
     * Evaluates the driver's State_Expression with the record's name=value pairs as "#name"
     * constants and returns the result passed through charutil.crc. An empty result gives
     * "Undefined", a missing driver "error09" and a null result "error10"; debug prints each
     * constant, the expression and the result.
     */
    public static String getCurrentDependencyState(String driverID, String strRecordID, boolean debug)
    {
        TFormulaEvaluator fnEvaluate;
        
        TAppDriversObject appDrivers = Aspect.MainWin.Application.AppDrivers.getAppDriversObject(driverID);
        if (appDrivers == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "getCurrentDependencyState", 
                Thread.currentThread(), null, 4, "Error: Invalid driver ID in getCurrentDependencyState: " + driverID);       
            return "error09";
        }
        
        fnEvaluate = new TFormulaEvaluator();
        
        String[] parms = charutil.getSubStringArray(strRecordID, '|', false);
        if (parms != null)
        {
            for (int i = 0; i < parms.length; i++)
            {
                String[] fieldValue = charutil.getSubStringArray(parms[i], '=', false);
                if (fieldValue != null && fieldValue.length > 1)
                {
                    fnEvaluate.setConstant("#" + fieldValue[0], fieldValue[1]);
                    if (debug)
                    {
                        System.out.println("\tgetCurrentDependencyState set constant #" + fieldValue[0] + "=" + fieldValue[1]);
                    }
                }
            }
        }
        
        if (debug)
        {
            System.out.println("\tgetCurrentDependencyState expression: " + appDrivers.State_Expression);
        }
        
        // Characters 13 and 10 are stripped so an expression written over several lines reaches
        // the evaluator as one line.
        String formula = charutil.removeChar(appDrivers.State_Expression, (char)13);
        formula = charutil.removeChar(formula, (char) 10);
        Object value = fnEvaluate.getFormulaValue(formula);
        if (value == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "getCurrentDependencyState", Thread.currentThread(), null, 4, 
                "Error evaluating state expression for driver: " + driverID + " Expression=" + appDrivers.State_Expression + 
                " Params=" + strRecordID);
            return "error10";
        } 

        if (debug)
        {
            System.out.println("\tgetCurrentDependencyState result=" + charutil.crc(objectutil.convertToString(value)));
        }
        
        String result = objectutil.convertToString(value);
        if (result.length() == 0)
        {
            return "Undefined";
        }
        return charutil.crc(result);
    }
    
     /**
      * Same as the three-argument form with debug output turned off.
      */
     public static String getCurrentDependencySourceState(String driverID, String strRecordID)
    {
        return getCurrentDependencySourceState(driverID, strRecordID, false);
    }
    
    /**
     * Works like getCurrentDependencyState but on Source_State_Expression, returning "error11" for
     * a missing driver and "error12" for a null result.
     */
    public static String getCurrentDependencySourceState(String driverID, String strRecordID, boolean debug)
    {
        TFormulaEvaluator fnEvaluate;
        
        TAppDriversObject appDrivers = Aspect.MainWin.Application.AppDrivers.getAppDriversObject(driverID);
        if (appDrivers == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "getCurrentDependencySourceState", 
                Thread.currentThread(), null, 4, "Error: Invalid driver ID in getCurrentDependencySourceState: " + driverID);       
            return "error11";
        }
        
        fnEvaluate = new TFormulaEvaluator();
        
        String[] parms = charutil.getSubStringArray(strRecordID, '|', false);
        if (parms != null)
        {
            for (int i = 0; i < parms.length; i++)
            {
                String[] fieldValue = charutil.getSubStringArray(parms[i], '=', false);
                if (fieldValue != null && fieldValue.length > 1)
                {
                    fnEvaluate.setConstant("#" + fieldValue[0], fieldValue[1]);
                    if (debug)
                    {
                        System.out.println("\tgetCurrentDependencySourceState set constant #" + fieldValue[0] + "=" + fieldValue[1]);
                    }
                }
            }
        }
        
        if (debug)
        {
            System.out.println("\tgetCurrentDependencySourceState expression: " + appDrivers.Source_State_Expression);
        }
       
        String formula = charutil.removeChar(appDrivers.Source_State_Expression, (char)13);
        formula = charutil.removeChar(formula, (char) 10);
        
        Object value = fnEvaluate.getFormulaValue(formula);
        if (value == null)
        {
            // A null result is logged only when there is an expression, so a driver with no source
            // expression gets "error12" without a log entry.
            if (formula.length() > 0)
            {
                Aspect.MainWin.appendToLog("TDriverDependency", "getCurrentDependencyState", Thread.currentThread(), null, 4, 
                    "Error evaluating source state expression for driver: " + driverID + " Expression=" + appDrivers.Source_State_Expression + 
                    " Params=" + strRecordID);
            }
            return "error12";
        } 

        if (debug)
        {
            System.out.println("\tgetCurrentDependencySourceState result=" + charutil.crc(objectutil.convertToString(value)));
        }
        
        String result = objectutil.convertToString(value);
        if (result.length() == 0)
        {
            return "Undefined";
        }
        return charutil.crc(result);
    }
    
    /**
     * Evaluates the driver's Update_Expression with the record's parameters and returns the result
     * as text, or "error13" for a missing driver and "error14" for a null result.
     */
    public static String updateDriver(String driverID, String strRecordID)
    {
        TFormulaEvaluator fnEvaluate;
        
        TAppDriversObject appDrivers = Aspect.MainWin.Application.AppDrivers.getAppDriversObject(driverID);
        if (appDrivers == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "updateDriver", 
                Thread.currentThread(), null, 4, "Error: Invalid driver ID in updateDriver: " + driverID);       
            return "error13";
        }
        
        fnEvaluate = new TFormulaEvaluator();
        
        String[] parms = charutil.getSubStringArray(strRecordID, '|', false);
        if (parms != null)
        {
            for (int i = 0; i < parms.length; i++)
            {
                // Splits only at the first '=', so a value may itself contain '='; a part that
                // starts with '=' is skipped because its name would be empty.
                int pos = parms[i].indexOf('=');
                if (pos > 0)
                {
                    String fieldName = parms[i].substring(0, pos);
                    String fieldValue = parms[i].substring(pos + 1);
                    fnEvaluate.setConstant("#" + fieldName, fieldValue);
                }
            }
        }
       
        String formula = charutil.removeChar(appDrivers.Update_Expression, (char)13);
        formula = charutil.removeChar(formula, (char) 10);
        Object value = fnEvaluate.getFormulaValue(formula);
        if (value == null)
        {
            Aspect.MainWin.appendToLog("TDriverDependency", "updateDriver", Thread.currentThread(), null, 4, 
                "Error evaluating update expression for driver: " + driverID);
            return "error14";
        } 
        
        return objectutil.convertToString(value);
    }
}
