package investing.BusinessCycles;

import java.util.Date;

import utility.dateutil;

/****************************************************************************
*   Business Cycle start (trough) and peak dates
*****************************************************************************/
public class BusinessCycles {
   public static String[] arCycleStart = new String[] {"05/01/1961","01/01/1971","05/01/1975","12/31/1982","06/01/1992","06/01/2003","10/01/2009","12/05/2021"};
   public static String[] arCyclePeak = new String[] {"12/01/1969","11/01/1973","05/01/1979","03/01/1989","04/01/2000","02/01/2007","09/01/2019","01/01/1969"};

/****************************************************************************
*   Returns the start (or trough) date for the BusinessCycle passed in
*****************************************************************************/
public static Date getBusinessCycleStartDate(int nCycle) {   

   if(nCycle > 7)
      return new Date(0);

   return dateutil.parseDate(arCycleStart[nCycle-1],"MM/dd/yyyy");
}

/****************************************************************************
*   Returns the end (or trough) date for the BusinessCycle passed in
*****************************************************************************/
public static Date getBusinessCycleEndDate(int nCycle) {  

   if(nCycle > 7)
      return new Date(0);

   return dateutil.parseDate(arCycleStart[nCycle],"MM/dd/yyyy");
}

/****************************************************************************
*   Returns the peak date for the BusinessCycle passed in
*****************************************************************************/
public static Date getBusinessCyclePeakDate(int nCycle) {

   if(nCycle > 7)
      return new Date(0);

   return dateutil.parseDate(arCyclePeak[nCycle-1],"MM/dd/yyyy");
}

}    //end class BusinessCycles
