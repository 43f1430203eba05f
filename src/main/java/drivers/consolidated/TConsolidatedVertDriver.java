/*
 * Presents several embedded drivers as one vertical driver whose records are those of each
 * embedded driver, one after another, in the order the drivers were added. addDriver wraps each
 * source in a TEmbeddedDriver, appends it to arEmbeddedDrivers, merges its included fields
 * (renamed through its aliases) into the shared DriverStruct, and then renumbers that structure.
 * Every record-level call first maps the consolidated record index to the owning wrapper and to
 * the record index inside it. It then forwards the call, with the field translated back to its
 * embedded ID. Fields whose IDs start with __ConsolidatedVertDriver__ are answered from the
 * wrapper itself. Both the field set and the index mapping come from arEmbeddedDrivers, so records
 * are reachable only after addDriver has been called.
 */
package drivers.consolidated;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TConsolidatedVertDriver extends TAbstractDriver
{
    private static TMainWin MainWin = Aspect.MainWin;
    private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTConsolidatedVertDriver");

    /**
     * Embedded wrappers in the order added; a wrapper's position here equals its DriverNumber and
     * fixes where its records fall in the consolidated index range.
     */
    private ArrayList arEmbeddedDrivers;

    public TConsolidatedVertDriver(TApplication App, TAppDriversObject AppDriversObj, int Mode, boolean OpenForEdit)
    {
        // Passes 1 to the superclass whatever Mode is given.
        super(App, AppDriversObj, 1, OpenForEdit);
        arEmbeddedDrivers = new ArrayList ();
    }

    public void dispose()
    {
         // Disposes each wrapper, which disposes its embedded driver and key collection, before
         // the superclass releases its own resources.
         for (int ii=0; ii < arEmbeddedDrivers.size(); ii++)
             ((TEmbeddedDriver)arEmbeddedDrivers.get(ii)).dispose();
         arEmbeddedDrivers.clear();
         super.dispose();
    }

    //************************************************************
    //**                   EMBEDDDING UTILITIES                 **
    //************************************************************

    public int makeEditableFile()
    {
        return (1);
    }

    //************************************************************
    //**                     EMBEDDED DRIVERS                      **
    //************************************************************
    public void addDriver (String shortDriverName, String strAliasFields, String strFieldList, String strFilter)
    {
       // Resolves the short name among system drivers and passes that driver's F member to the
       // overload below; when the name does not resolve, nothing is embedded and two log lines are
       // written.
       TAspectDriver driver = TFormulaEvaluator.getSystemDriver(shortDriverName);

       if (driver != null)
            addDriver (driver.F, strAliasFields, strFieldList, strFilter);
       else
       {
          MainWin.appendToLog ("TConsolidatedVertDriver", "addDriver", Thread.currentThread(), null, 4,
              "Invalid driver in addDriver.  Name = " + shortDriverName);
          MainWin.appendToLog ("TConsolidatedVertDriver", "addDriver", Thread.currentThread(), null, 4,
              "Make sure the driver is opened as a system driver");
       }
    }

    //****************************************************************************************
    //** addDriver - adds the embedded driver's fields into the outer driver.  Field ids   **
    //**             are mapped through the alias fields.
    //****************************************************************************************
    public void addDriver (TDriverInterface drv, String strAliasFields, String strFieldList, String strFilter)
    {
        if (Debug)
            MainWin.appendToLog ("TConsolidatedVertDriver", "addDriver", Thread.currentThread(), null, 3,
                                 "Embedding vertical driver");

        // The wrapper number is the list size before adding, so the first embedded driver gets 0,
        // the second 1, and so on.
        TEmbeddedDriver embedDrv= new TEmbeddedDriver (arEmbeddedDrivers.size(), drv, strAliasFields, strFieldList, strFilter);
        arEmbeddedDrivers.add(embedDrv);
        if (embedDrv.driver == null)
            return;

        // Read from the embedded driver's '|'-separated params; an empty value leaves the field's
        // own ControllablesDriverID as it came.
        String catDriverID = charutil.getParamValue(drv.getDriverParams(), "ControllablesDriverID", '|');

        TDriverStruct eDriverStruct = embedDrv.driver.getDriverStruct();
        StringBuilder strBuf = new StringBuilder ();
        int cnt = 0;

        for (int ii=0; ii < eDriverStruct.FieldColl.size(); ii++)
        {
            TDriverStructRecord embededField = (TDriverStructRecord)eDriverStruct.FieldColl.get(ii);
            // strID is kept because consolidatedField.FullID may be replaced by its alias below.
            String strID = embededField.FullID;
            TDriverStructRecord consolidatedField = new TDriverStructRecord(embededField);
            // Inclusion is tested against the embedded ID before aliasing, so FieldList names
            // embedded fields, not consolidated ones.
            if (embedDrv.isIncludedField(consolidatedField.FullID))
            {
                // With the alias 'Amount=Amt', the embedded field Amt is stored here as Amount.
                consolidatedField.FullID = embedDrv.getConsolidatedFieldID(consolidatedField.FullID);
                // Lookup is by upper-cased ID, so IDs match ignoring case; when two drivers supply
                // the same consolidated ID, only the first driver's definition is added and later
                // ones are skipped.
                if (!DriverStruct.HashFields.containsKey(consolidatedField.FullID.toUpperCase()))
                {
                    if (consolidatedField.IsRootNode) DriverStruct.HasTreeNodes = true;
                    if (consolidatedField.CalcSubtotal) DriverStruct.HasSubtotals = true;

                    // Take the controllables driver ID from the embedded driver's params
                    if (strID.equalsIgnoreCase ("controllables_amount"))
                    {
                        // Applies only to the field whose embedded ID is controllables_amount,
                        // whatever alias it is given.
                        if (catDriverID.length() > 0)
                            consolidatedField.ControllablesDriverID = catDriverID;
                    }
                    DriverStruct.FieldColl.add(consolidatedField);
                    // The new field's index is its position at the end of FieldColl, keyed by its
                    // upper-case ID.
                    DriverStruct.HashFields.put(consolidatedField.FullID.toUpperCase(), new Integer (DriverStruct.FieldColl.size()-1));
                    strBuf.setLength(0);
                    // Descriptions are indexed upper-cased with backslashes turned into spaces, so
                    // 'Sales\Total' is stored as 'SALES TOTAL'.
                    strBuf.append (consolidatedField.Description.toUpperCase());
                    charutil.replace_char(strBuf, strBuf, '\\', ' ');
                    DriverStruct.HashDescriptions.put(strBuf.toString(), new Integer (DriverStruct.FieldColl.size()-1));
                    cnt++;
                }
            }
        }

        // Recompute field indexes and record size if fields were added
        if (cnt > 0)
        {
            // Renumbers every field, not just the new ones: AbsoluteIndex runs 0, 1, 2, ... over
            // all fields, while PhysicalIndex counts only non-virtual fields, so fields [real,
            // virtual, real] get physical 0 and 1 and the virtual one keeps its previous value.
            int absIdx = 0;
            int physIdx = 0;
            DriverStruct.RecordSize = 0;
            for (int ii=0; ii < DriverStruct.FieldColl.size(); ii++)
            {
               TDriverStructRecord fieldDef = (TDriverStructRecord)DriverStruct.FieldColl.get(ii);
               fieldDef.AbsoluteIndex = absIdx++;
               if (!fieldDef.IsVirtual)
                  fieldDef.PhysicalIndex = physIdx++;
               // Fields of type 16 add 1 to RecordSize; others add DataSize*ArraySize, e.g.
               // DataSize 8 with ArraySize 3 adds 24.
               if (fieldDef.FieldType == 16)
                  DriverStruct.RecordSize = DriverStruct.RecordSize + 1;
               else
                 DriverStruct.RecordSize = DriverStruct.RecordSize + fieldDef.DataSize * fieldDef.ArraySize;
            }
        }
        if (Debug)
            MainWin.appendToLog ("TConsolidatedVertDriver", "addDriver", Thread.currentThread(), null, 3,
                                 "Embedding vertical driver complete");
    }


    public TEmbeddedDriver geTEmbeddedDriver (int recIdx)
    {
        // Starts at -1 so totalRecords is the last consolidated index covered so far: with record
        // counts 3 and 5, indexes 0-2 return the first wrapper, 3-7 the second, and 8 or more
        // return null, while wrappers with 0 records are passed over.
        int totalRecords = -1;
        for (int ii=0; ii < arEmbeddedDrivers.size(); ii++)
        {
            TEmbeddedDriver drv = (TEmbeddedDriver)arEmbeddedDrivers.get(ii);
            totalRecords = totalRecords + drv.getRecordCount();
            // A negative recIdx still matches a wrapper here, which is why callers also test the
            // index from geTEmbeddedDriverRecord.
            if (totalRecords >= recIdx)
                return drv;
        }
        return null;
    }

    public int geTEmbeddedDriverRecord (int recIdx)
    {
        // before counts the records of earlier wrappers: with counts 3 and 5, recIdx 4 gives 4-3 =
        // 1 in the second wrapper, recIdx 8 or more gives -1, and a negative recIdx comes back
        // unchanged.
        int before = 0;
        for (int ii=0; ii < arEmbeddedDrivers.size(); ii++)
        {
            TEmbeddedDriver drv = (TEmbeddedDriver)arEmbeddedDrivers.get(ii);
            int drvRecordCount = drv.getRecordCount();

            if (before + drvRecordCount<=recIdx)
                before = before + drvRecordCount;
            else
                return recIdx - before;
        }
        return -1;
    }

    public TFormulaEvaluator getFormulaEvaluator(int recIndex)
    {
        // Returns the owning wrapper's evaluator, or null past the last record.
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        if (drv!=null)
            return drv.getFormulaEvaluator();
        else
            return null;
    }

    public String getDriverParams(int recIndex)
    {
        // Uses the same record-to-wrapper routing as getFormulaEvaluator, returning that embedded
        // driver's params.
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        if (drv!=null)
            return drv.getDriverParams();
        else
            return null;
    }

    public TDriverStructRecord getVirtualIndexField ()
    {
        // Returns null when no virtual index field is configured, when it is absent from the
        // consolidated structure, or when its type is not 7; only the last case is logged.
        if (AspectDriver == null) return (null);
        if (AspectDriver.AppDriverObj == null) return (null);
        if (charutil.nullstr(AspectDriver.AppDriverObj.VirtualIndexField)) return (null);

        String virtualIndexField = AspectDriver.AppDriverObj.VirtualIndexField;
        // Looked up in the consolidated structure, so the configured name must be the consolidated
        // (aliased) ID.
        TDriverStructRecord field = DriverStruct.getField(virtualIndexField);

        if (field == null) return null;

        // Field type must be long
        if (field.FieldType != 7)
        {
            MainWin.appendToLog ("TAbstractDriver", "getVirtualIndexField", Thread.currentThread(), null, 4,
                   "Virtual index field '" + virtualIndexField + "' must be a long data type in driver: " +  AppDriversObject.DriverID);
            return null;
        }
        return (field);
    }

    public int getRecordCount()
    {
        // The sum of all wrappers' counts; valid consolidated indexes run from 0 to cnt-1.
        int cnt = 0;
        for (int ii=0; ii < arEmbeddedDrivers.size(); ii++)
        {
            TEmbeddedDriver drv = (TEmbeddedDriver)arEmbeddedDrivers.get(ii);
            cnt = cnt + drv.getRecordCount();
        }
        return (cnt);
    }


    public boolean isWriteable()
    {
        // True when there are no drivers; the non-short-circuit & calls isWriteable on every
        // embedded driver, and one read-only driver makes the result false.
        boolean retVal = true;
        for (int ii=0; ii < arEmbeddedDrivers.size(); ii++)
        {
            TEmbeddedDriver drv = (TEmbeddedDriver)arEmbeddedDrivers.get(ii);
            if (drv.driver != null)
                retVal = retVal & drv.driver.isWriteable();
        }
        return (retVal);
    }

    public boolean isInFilter(int recIndex, StringBuilder RecStatus)
    {
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        int drvRecIndex = geTEmbeddedDriverRecord(recIndex);
        // Both checks are needed, because a negative recIndex still yields a wrapper but also a
        // negative embedded index.
        if (drv==null || drvRecIndex < 0)
            return (false);

        // Deleted records are excluded before any filter runs; the embedded driver's DeleteMask is
        // passed as the status argument.
        if (drv.isDeleted(drvRecIndex, drv.driver.AppDriversObject.DeleteMask))
           return (false);
        else
           return (drv.isInFilter(drvRecIndex, RecStatus));
    }

    public boolean isDeleted(int recIndex, StringBuilder RecStatus)
    {
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        int drvRecIndex = geTEmbeddedDriverRecord(recIndex);
        if (drv==null || drvRecIndex < 0)
            return (false);
        return (drv.isDeleted(drvRecIndex, drv.driver.AppDriversObject.DeleteMask));
    }

    public Object getField(TDriverStructRecord field, int recIndex)
    {
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        int drvRecIndex = geTEmbeddedDriverRecord(recIndex);

        // Pseudo-fields under this prefix, matched ignoring case, describe where the record comes
        // from instead of reading embedded data; an unrecognised name with the prefix falls
        // through to the normal lookup below.
        if (field.FullID.toUpperCase().startsWith ("__CONSOLIDATEDVERTDRIVER__"))
        {
            if (field.FullID.equalsIgnoreCase("__ConsolidatedVertDriver__DriverName"))
            {
                if (drv!=null)
                    return drv.DriverName;
                else
                    return ("Error");
            }
            else if (field.FullID.equalsIgnoreCase("__ConsolidatedVertDriver__Embedded_Record"))
            {
                // Past the last record this is -1, taken from geTEmbeddedDriverRecord.
                return (new Integer (drvRecIndex));
            }
            else if (field.FullID.equalsIgnoreCase("__ConsolidatedVertDriver__Embedded_Filename"))
            {
                if (drv!=null)
                    return (drv.driver.getFileName());
                else
                    return ("Error");
            }
            else if (field.FullID.equalsIgnoreCase("__ConsolidatedVertDriver__Embedded_Driver_Number"))
            {
                // Out-of-range records give -1 here and for the params field below, but 'Error'
                // for the name and file name fields.
                if (drv!=null)
                    return (drv.getDriverNumber());
                else
                    return (new Integer (-1));
            }
            else if (field.FullID.equalsIgnoreCase("__ConsolidatedVertDriver__Embedded_Driver_Params"))
            {
                if (drv!=null)
                    return (drv.getDriverParams());
                else
                    return (new Integer (-1));
            }
        }

        if (drv==null || drvRecIndex < 0)
            return (null);
        Object retVal = null;
        // Translates the consolidated ID back through the wrapper's aliases, e.g. Amount to Amt;
        // if that driver has no such field the result is null, so its records read as null for
        // that field.
        String embededFieldID = drv.getEmbeddedFieldID(field.FullID);

        TDriverStructRecord embededField = drv.driver.DriverStruct.getField(embededFieldID);

        if (embededField!=null)
            retVal = drv.getField(embededField, drvRecIndex);
        return (retVal);
    }

    public int putField(TDriverStructRecord field, int recIndex, Object value)
    {
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        int drvRecIndex = geTEmbeddedDriverRecord(recIndex);
        // Returns 0 when the record is out of range or the embedded driver has no matching field;
        // otherwise returns the embedded driver's putField result.
        if (drv==null || drvRecIndex < 0)
            return (0);

        String embededFieldID = drv.getEmbeddedFieldID(field.FullID);

        TDriverStructRecord embededField = drv.driver.DriverStruct.getField(embededFieldID);

        if (embededField!=null)
        {
            return (drv.putField(embededField, drvRecIndex, value));
        }
        return (0);
    }

    public TComboBoxColl getComboBoxColl (String fieldID, StringBuilder RecStatus, TFormulaEvaluator eval, boolean methodVal, boolean Sort, int recIndex)
    {
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        int drvRecIndex = geTEmbeddedDriverRecord(recIndex);
        // Only a missing wrapper is handled here, giving a new TComboBoxColl(false, 100) instead
        // of null; a negative embedded index is forwarded as it is, and the overload below does
        // the same.
        if (drv == null)
            return (new TComboBoxColl(false, 100));
        return (drv.getComboBoxColl (fieldID, RecStatus, eval, methodVal, Sort, drvRecIndex));
    }

    public TComboBoxColl getComboBoxColl (String KeyFieldID, String DataFieldID, TFormulaEvaluator eval, boolean methodVal, int recIndex)
    {
        TEmbeddedDriver drv = geTEmbeddedDriver(recIndex);
        int drvRecIndex = geTEmbeddedDriverRecord(recIndex);
        if (drv == null)
            return (new TComboBoxColl(false, 100));
        return (drv.getComboBoxColl (KeyFieldID, DataFieldID, eval, methodVal, drvRecIndex));
    }
}
