/*
 * Reports five live system readings as a fixed table: hour, minute, second, a folded millisecond
 * value and free JVM memory. Field PhysicalIndex 0 gives each record's label, and 1 samples its
 * current value on every read. getMinValue and getMaxValue give each record's bounds. Writes are
 * accepted and ignored.
 */
package drivers.other;

import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.util.Date;
import java.util.GregorianCalendar;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;

////////////////////////////////////////////////////////////////////////////////
//
// TLiveData  -  Data Driver for the Aspect project
//
// This driver retrieves data from the system.
//
/////////////////////////////////////////////////////////////////////////////////

public class TLiveData extends TAbstractDriver {


	Runtime runtime = Runtime.getRuntime();
	/**
	 * Memory is counted in units of 100 bytes so the maximum heap fits an int, with a cap at
	 * Integer.MAX_VALUE. Free memory in getField uses the same unit, and this value is computed
	 * once, when the driver is created.
	 */
	int TotalMemory = (int) Math.min(runtime.maxMemory() / 100L, Integer.MAX_VALUE);
	
	
	/**
	 * There is no explicit super call, so the base class's no-argument constructor runs; the
	 * structure comes from the driver object's StructureIndex.
	 */
	public TLiveData(TApplication Application, TAppDriversObject AppDriversObj, int runMode, boolean IsWrappedDriver) {
		

		DriverStruct = new TDriverStruct(Application, AppDriversObj.StructureIndex.toString());
		
		FormulaEvaluator = new TFormulaEvaluator(
				TMainWin.Application,
				DriverStruct,
				this);
		}	
		
	public void dispose() 
	{	
	}

	/**
	 * Fixed at five, matching record cases 0 to 4 in getField and getMaxValue.
	 */
	public int getRecordCount() {
		return 5;
	}

	/**
	 * Records are never deleted or filtered out, so all five are always listed.
	 */
	public boolean isDeleted(int Record, StringBuilder IndexBackRef) {
		return false;
	}

	public boolean isInFilter(int Record, StringBuilder IndexBackRef) {
		return true;
	}

	public Integer getMinValue(TDriverStructRecord rec, int Record) {
		return new Integer(0);
	}

	/**
	 * Upper bounds per record: 23 for the hour, 60 for minute and second, 500 to match the folded
	 * millisecond value, and the heap maximum for memory. Any other record gets null.
	 */
	public Integer getMaxValue(TDriverStructRecord rec, int Record) {
		Integer MaxValue = null;
		
		switch (Record) {
		  case 0:
			  MaxValue = new Integer(23);
			  break;
		  case 1:
			  MaxValue = new Integer(60);
			  break;			  
		  case 2:
			  MaxValue = new Integer(60);
			  break;	
		  case 3:
			  MaxValue = new Integer(500);
			  break;	
		  case 4:
			  MaxValue = new Integer(TotalMemory);
			  break;	
		  default:
			  break;
		}
		return MaxValue;
	}
	
    public Object getField(String ID, int Record) {
    	
    	Object PhObj = null;
    	
        PhObj = getField(DriverStruct.getField(ID), Record);
    	    
    	return PhObj;
    }
	
    public Object getField(TDriverStructRecord rec, int Record) {

        if (rec == null) {
            return null;
        }
        
        Object obj = null;

        switch (rec.PhysicalIndex) {

        case 0:
			switch (Record) {
			  case 0:
				  obj = new String("Hour");
				  break;
			  case 1:
				  obj = new String("Minute");
				  break;	
			  case 2:
				  obj = new String("Second");
				  break;		
			  case 3:
				  obj = new String("Millisecond");
				  break;		
			  case 4:
				  obj = new String("JVM Memory");
				  break;
			  default:
				  break;
			}
			break;
			
        case 1:
		
        	// A fresh calendar is read on each call, so successive reads of the same record can
        	// differ; record 0 uses the 24-hour HOUR_OF_DAY.
        	GregorianCalendar Calendar = new GregorianCalendar();
	            Date date = new Date();
	            Calendar.setTime(date);

			  switch (Record) {
			  case 0:
				  obj = new Integer(Calendar.get(Calendar.HOUR_OF_DAY));
				  break;
			  case 1:
				  obj = new Integer(Calendar.get(Calendar.MINUTE));
				  break;		  
			  case 2:
				  obj = new Integer(Calendar.get(Calendar.SECOND));
				  break;
			  case 3:
				  int MSecs = Calendar.get(Calendar.MILLISECOND);
				  // Folds milliseconds into 0 to 500 and back down: 700 becomes 300 and 999
				  // becomes 1, so the value rises and then falls within each second.
				  if (MSecs > 500) {
					  MSecs = 500 - (MSecs - 500);
				  }
				  obj = new Integer(MSecs);
				  break;
			  case 4:
				  	// Free heap in units of 100 bytes, the same scale as TotalMemory.
				  	obj = new Integer((int) (runtime.freeMemory() / 100L));
				  break;
			  default:
				  break;
			}
			break;

        default:
            break;
        }
        
        // A calculated field replaces whatever the switch produced, even for PhysicalIndex 0 or 1.
        if (rec.IsCalculated) {
            obj = calculateField(rec, Record);
        }

        return obj;
    }

    public synchronized Object getFieldForTable(TDriverStructRecord rec, int Record) {
        return getField(rec, Record);
    }

    /**
     * Resolves the ID and hands off to the record form, which stores nothing and always returns 0.
     */
    public int putField(String ID, int Record, Object obj) {
    	return putField(DriverStruct.getField(ID),Record,obj);
    }
   
    
    public int putField(TDriverStructRecord rec, int Record, Object obj) {
        return 0;
    }
	
	
    
}
