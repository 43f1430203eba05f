/*
 * Orders field records by ascending WizardFrame and returns 0 for equal frames, so the wizard's
 * fields can be sorted into frame order.
 */
package drarotia.core;

import drivers.aspect.TDriverStructRecord;

import java.util.Comparator;

public class TDraroTiaEditRecordWizardComparator implements Comparator
{
   public int compare(Object objRecA, Object objRecB)
   {
      int I_RecA = ((TDriverStructRecord) objRecA).WizardFrame;
      int I_RecB = ((TDriverStructRecord) objRecB).WizardFrame;
      if (I_RecA < I_RecB)
         return -1;
      else if (I_RecA > I_RecB)
         return 1;
      else   
         return 0;
   }
}
