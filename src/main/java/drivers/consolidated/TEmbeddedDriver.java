/*
 * Wraps one embedded driver for the consolidated driver, translating field IDs between
 * consolidated and embedded names and deciding which embedded fields are merged. The constructor
 * stores the alias, field-list and filter strings, and initialize parses them into two mirror
 * lookup tables and the list of included fields. Record calls pass straight to the wrapped driver,
 * except isInFilter, which also applies this wrapper's extra filter. updateKeyCollection fills a
 * TKeyCollection with the key values of every record that passes that filter.
 */
package drivers.consolidated;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;

import java.util.Hashtable;

import resources.TAppDriversObject;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TEmbeddedDriver
{
  private static TMainWin MainWin = Aspect.MainWin;
  private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTConsolidatedEmbeddedDriver");

  TAbstractDriver driver = null;
  TKeyCollection KeyCollection = null;
  
  /**
   * Taken from the driver's AppDriversObject description when present, otherwise left empty;
   * returned by the consolidated DriverName pseudo-field.
   */
  String DriverName = "";
  private String AliasFields = "";         // Alias field names
  private String FieldList = "";  
  private String strFilter = "";

  int DriverNumber = 0;
  /**
   * Maps the upper-cased consolidated ID to the embedded ID, and hashConsolidatedIDLookup maps the
   * other way; both stay null when AliasFields is empty, and the lookups then return IDs
   * unchanged.
   */
  Hashtable hashEmbeddedIDLookup=null;
  Hashtable hashConsolidatedIDLookup=null;
  String[] arIncludedFields = null;
  /**
   * Becomes false when any FieldList entry starts with '-', and then applies to the whole list.
   */
  boolean InclusiveMode     = true;

  TEmbeddedDriver(int embeddedDrvNum, TDriverInterface drv, String strAliasFields, String strFieldList, String strFilter)
  {
    DriverNumber = embeddedDrvNum;
    if (((TAbstractDriver)drv).AppDriversObject!=null)
       DriverName = ((TAbstractDriver)drv).AppDriversObject.Description.toString();

    AliasFields = strAliasFields;
    FieldList = strFieldList;
    driver = (TAbstractDriver)drv;
    this.strFilter = strFilter;
    initialize();
  }

  public void dispose()
  {
     driver.dispose();
     if (KeyCollection!=null)
         KeyCollection.dispose ();
  }
  
  
  private void initialize()
  {
      if (AliasFields!=null && AliasFields.length() > 0)
      {
         hashEmbeddedIDLookup = new Hashtable();
         hashConsolidatedIDLookup = new Hashtable();
         // AliasFields has the form 'Amount=Amt|Qty=Quantity', with the consolidated ID on the
         // left and the embedded ID on the right; entries without a second part are ignored, and a
         // repeated key keeps the last pair.
         String[] arAliasFields = charutil.getSubStringArray (AliasFields, '|', true);

         if (arAliasFields!=null && arAliasFields.length> 0)
         {
           for (int ii=0; ii < arAliasFields.length; ii++)
           {
             String[] arPair = charutil.getSubStringArray (arAliasFields[ii], '=', true);
             if (arPair!=null && arPair.length > 1)
             {
                hashEmbeddedIDLookup.put(arPair[0].toUpperCase(), arPair[1]);
                hashConsolidatedIDLookup.put(arPair[1].toUpperCase(), arPair[0]);
             }
           }
         }
      }

      if (FieldList!=null && FieldList.length() > 0)
      {
        arIncludedFields = charutil.getSubStringArray (FieldList, '|', true);
        if (arIncludedFields!=null )
        {
          for (int ii=0; ii < arIncludedFields.length; ii++)
             if (arIncludedFields[ii].startsWith ("-"))
             {
                arIncludedFields[ii] = arIncludedFields[ii].substring(1);
                InclusiveMode = false;
             }
        }
      }
  }

  public boolean isIncludedField(String FieldID)
  {
     // With no list every field is included; otherwise names match ignoring case, so 'A|B'
     // includes a and b, while '-A' includes everything except A.
     if (arIncludedFields==null || arIncludedFields.length==0)
        return true;
     else
     {
        boolean found = false;
        for (int ii=0; ii < arIncludedFields.length; ii++)
            if (arIncludedFields[ii].equalsIgnoreCase(FieldID))
                found = true;

        if (InclusiveMode && found)
          return true;
        else if (!InclusiveMode && !found)
           return true;
        else
           return (false);
     }
  }

  public String getEmbeddedFieldID(String ConsolidatedFieldID)
  {
     // IDs without an alias map to themselves, so Qty with no Qty alias returns Qty; the same
     // holds for getConsolidatedFieldID.
     if (hashEmbeddedIDLookup == null)
        return (ConsolidatedFieldID);

     Object obj = hashEmbeddedIDLookup.get(ConsolidatedFieldID.toUpperCase());
     if (obj==null)
        return (ConsolidatedFieldID);
     else
        return ((String)obj);
  }

  public String getConsolidatedFieldID(String EmbeddedFieldID)
  {
     if (hashConsolidatedIDLookup == null)
        return (EmbeddedFieldID);

     Object obj = hashConsolidatedIDLookup.get(EmbeddedFieldID.toUpperCase());
     if (obj==null)
        return (EmbeddedFieldID);
     else
        return ((String)obj);
  }

  public TKeyCollection getKeyCollection()
  {
     return (KeyCollection);
  }

  public void updateKeyCollection(String[] arKeyFields)
  {
     // A later call clears the existing collection but keeps the key field names from the first
     // call; arKeyFields is then used only to size the arrays and find the fields.
     if (KeyCollection == null)
        KeyCollection = new TKeyCollection (arKeyFields);
     else
        KeyCollection.clear();

     TDriverStructRecord[] arFields = new TDriverStructRecord[arKeyFields.length];
     Object[]  arFieldKeys = new Object[arKeyFields.length];
     for (int ii=0; ii < arKeyFields.length; ii++)
     {
        arFields[ii] = driver.DriverStruct.getField(arKeyFields[ii]);
        // A missing key field is logged and left null in arFields, and the loop goes on.
        if (arFields[ii]==null)
           MainWin.appendToLog ("TEmbeddedDriver", "updateKeyCollection", Thread.currentThread(), null, 4,
                  "Cannot locate field in structure for key: " + arKeyFields[ii]);
     }

     StringBuilder recStatus = new StringBuilder ("true");
     // Only records that pass both filters are keyed, each under its own record index; arFieldKeys
     // can be reused because each new combination copies the values into its own arrays, and a
     // repeated key keeps the lowest record index.
     for (int recidx=0; recidx < getRecordCount(); recidx++)
         if (isInFilter (recidx, recStatus))
         {
             for (int kk=0; kk < arKeyFields.length; kk++)
                 arFieldKeys[kk] = driver.getField(arFields[kk], recidx);

             KeyCollection.addKey(arFieldKeys, recidx);
         }
  }

  public TFormulaEvaluator getFormulaEvaluator()
  {
      return (driver.getFormulaEvaluator());
  }

  public String getDriverParams()
  {
     return (driver.getDriverParams());
  }

  public String getDriverDescription()
  {
     String desc = charutil.getParamValue(getDriverParams(), "Description", '|');
     String setName = charutil.getParamValue(getDriverParams(), "SetName", '|');

     // Params 'Description=Sales|SetName=East' give 'Sales\East'.
     if (setName.length() > 0)
     {
        if (desc.length() > 0) desc = desc + "\\";
        desc = desc + setName;
     }
     // The fallbacks apply only when the params have no Description entry at all: first the app
     // driver description, then 'Driver N' with the wrapper number; an empty Description= entry
     // with no SetName returns an empty string.
     if (getDriverParams().toUpperCase().indexOf("DESCRIPTION=") < 0)
     {
       if (desc.length()==0)
       {
          TAppDriversObject appDrv = driver.getAppDriversObject();
          if (appDrv!=null) desc = appDrv.Description.toString();
       }
       if (desc.length()==0)
          desc = "Driver " + Integer.toString(DriverNumber);
     }
     return (desc);
  }

  public int getDriverNumber()
  {
      return (DriverNumber);
  }

  public int getRecordCount()
  {
      return (driver.getRecordCount());
  }

  public boolean isInFilter(int recIndex, StringBuilder RecStatus)
  {
      // The driver's own filter runs first; when strFilter is non-empty, the record must pass it
      // as well.
      if (driver.isInFilter(recIndex, RecStatus))
      {
          if (strFilter.length () > 0)
              return (driver.isInFilter(recIndex, strFilter));
          else
              return (true);
      }
      else
          return (false);
  }

  public boolean isDeleted(int recIndex, StringBuilder RecStatus)
  {
      // A null driver gives false here, null from getField and the combo-box methods, and 0 from
      // putField.
      if (driver==null) return (false);
      return (driver.isDeleted(recIndex, RecStatus));
  }

  public Object getField(TDriverStructRecord field, int recIndex)
  {
      if (driver==null) return (null);
      return (driver.getField(field, recIndex));
  }

  public int putField(TDriverStructRecord field, int recIndex, Object value)
  {
      if (driver==null) return (0);
      return (driver.putField(field, recIndex, value));
  }

  public TComboBoxColl getComboBoxColl (String KeyFieldID, StringBuilder RecStatus, TFormulaEvaluator eval, boolean methodVal, boolean Sort, int recIndex)
  {
      if (driver==null) return (null);
      return (driver.getComboBoxColl (KeyFieldID, RecStatus, eval, methodVal, Sort, recIndex));
  }

  public TComboBoxColl getComboBoxColl (String KeyFieldID, String DataFieldID, TFormulaEvaluator eval, boolean methodVal, int recIndex)
  {
      if (driver==null) return (null);
      return (driver.getComboBoxColl (KeyFieldID, DataFieldID, eval, methodVal, recIndex));
  }
}
