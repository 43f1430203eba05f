/*
 * Acts as a one-record data driver whose fields are script variables, with the values held in a
 * hashtable keyed by field ID. Writing an unknown name through putField(String, ...) first adds a
 * field to the driver structure, built from an initializer field chosen by the value's class, and
 * then stores the value. The constructor links the driver to its formula evaluator, and
 * getScriptDriverValues takes a snapshot of every variable that has a value.
 */
package scripts;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

public class TExecScriptDriver extends TAbstractDriver {
    private static TMainWin MainWin = Aspect.MainWin;
    private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTExecScriptDriver");    
    private Hashtable hashVariables;
    /**
     * Counts stored values that actually changed; writing an equal value does not raise it.
     */
    int ModifiedCount = 0;
    
    public TExecScriptDriver(TApplication Application, TAppDriversObject DriversObject, int iDriverStructVersion, boolean DriverStructNeedsUpdate) {
        super(Application, DriversObject, iDriverStructVersion, DriverStructNeedsUpdate);
        
        hashVariables = new Hashtable();
        // Registers this driver with its formula evaluator, so that expressions evaluated there
        // can reach the variables held here.
        this.getFormulaEvaluator().ExecScriptDriver = this;
    }
    
    @Override
    public void dispose() {
        hashVariables.clear();
        super.dispose();
    }

    /**
     * There is one logical record, so record numbers are ignored throughout this driver.
     */
    @Override
    public int getRecordCount() {
        return 1;
    }
    
    @Override
    public boolean isDeleted(int tRecNum, StringBuilder errors) {
        return false;
    }

    @Override
    public boolean isInFilter(int tRecNum, StringBuilder errors) {
        return true;
    }
    
    /**
     * Returns the value stored under the record's ID, or null when the variable was never assigned
     * or DSRec is null.
     */
    @Override
    public Object getField(TDriverStructRecord DSRec, int tRecNum) {
        if (DSRec == null)
            return null;

        return hashVariables.get(DSRec.ID);
    }
        
    //Adds DSRec to driverstruct, and returns record. Also adds to hashtable of fieldids.
    public TDriverStructRecord addDSRec(String id, Object oValue) {
        TDriverStructRecord DSRec=null;
        
        // The template field depends on the value's class: Double, Date, String or Boolean. Any
        // other class, such as Integer, is logged, no field is created, and null is returned.
        if (oValue instanceof Double) {
            DSRec = DriverStruct.getField("InitializeDouble");            
        } else if (oValue instanceof Date) {
            DSRec = DriverStruct.getField("InitializeDate");            
        } else if (oValue instanceof String) {
            DSRec = DriverStruct.getField("InitializeString");            
        } else if (oValue instanceof Boolean) {
            DSRec = DriverStruct.getField("InitializeBool");            
        } else {
            if (MainWin != null)
                MainWin.appendToLog("TExecScriptDriver","addDSRec",Thread.currentThread(),null, 4, "Invalid type (" + oValue.getClass().getName() + ") for variable " + id + " in execute script");
            else
                System.out.println("Invalid type (" + oValue.getClass().getName() + ") for variable " + id + " in execute script");
        }
               
        if (DSRec != null) {
            // A new record built from the template gets the upper-cased name as its ID, full ID
            // and description. Its index, the new last position in FieldColl, goes into both
            // lookup tables; "total" added as the fifth field becomes "TOTAL" at index 4.
            DSRec = new TDriverStructRecord(DSRec);
            DSRec.ID = id.toUpperCase();
            DSRec.FullID = id.toUpperCase();
            DSRec.Description = id.toUpperCase();
            DriverStruct.FieldColl.add(DSRec);
            DriverStruct.HashFields.put(DSRec.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
            DriverStruct.HashDescriptions.put(DSRec.FullID,new Integer(DriverStruct.FieldColl.size()-1));
            if (this.Debug) {
                MainWin.appendToLog("TExecScriptDriver","addDSRec",Thread.currentThread(),null,10,"Defined fields in script driver:");
                for (int i=0; i<DriverStruct.FieldColl.size(); i++) {
                    DSRec = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
                    MainWin.appendToLog("TExecScriptDriver","addDSRec",Thread.currentThread(),null,10, "DSRec["+i+"] = " + DSRec.FullID);
                }
                MainWin.appendToLog("TExecScriptDriver","addDSRec",Thread.currentThread(),null,10,"Defined fields in hash collection:");
                Enumeration e = DriverStruct.HashFields.keys();
                int ivalue = 0;
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    ivalue = ((Integer) DriverStruct.HashFields.get(key)).intValue();
                    MainWin.appendToLog("TExecScriptDriver","addDSRec",Thread.currentThread(),null,10,"Key: " + key + " Value: " + ivalue);                    
                }
            }
        }
        else {
            MainWin.appendToLog("TExecScriptDriver","addDSRec",Thread.currentThread(),null,4,"Unable to find initialization field for variable named " + id + " in execute script.");
        }
        
        return DSRec;        
    }
    
    /**
     * Synchronized so the name lookup and any field creation run as one step on this driver.
     */
    @Override
    public synchronized int putField(String strField, int iNew, Object oValue) {
        TDriverStructRecord DSRec = DriverStruct.getField(strField);        
        if (DSRec == null) {
            DSRec = addDSRec(strField, oValue);
        }
                
        return putField(DSRec,iNew,oValue);
    }
    
    @Override
    public int putField(TDriverStructRecord DSRec, int iNew, Object oValue) {
        // A null record, for instance from an unsupported value type, stores nothing and returns
        // 0; otherwise the result is 1. iNew is not used.
        if (DSRec == null)
            return 0;

        // An equal value, compared with equals, is kept without counting a change. Writing 5.0
        // twice therefore raises ModifiedCount once.
        if (hashVariables.containsKey(DSRec.ID)) {
            if (oValue.equals(hashVariables.get(DSRec.ID)))
                return 1;
            else
                hashVariables.remove(DSRec.ID);
        }

        hashVariables.put(DSRec.ID,oValue);
        ModifiedCount++;

        return 1;
    }

    /**
     * Hashtable rejects null values, so variables without a value are left out of the snapshot.
     */
    public Hashtable getScriptDriverValues()
    {
      Hashtable tblVars;
      String id;
      Object oValue;

      tblVars = new Hashtable();
      TDriverStruct DriverStruct = this.getDriverStruct();

      for (int i=0; i<DriverStruct.getFieldCount(); i++)
      {
        id = DriverStruct.getFieldID(i);
        oValue = this.getField(id,0);
        if (oValue != null)
        {
          tblVars.put(id,oValue);  
        }
      }

      return tblVars;
    }
  
}
