/*
 * Gives each distinct text a stable integer ID, compared without regard to case, where the ID is
 * the text's record number in a driver-backed store. The first getID call opens the store and
 * loads every stored value into an in-memory table keyed by its uppercase text. Later calls answer
 * from that table and append a record for any text not yet seen.
 */
package utility;

import drivers.aspect.TAspectDriver;

import java.util.Hashtable;

public class Aspect6IntID {
  private static TAspectDriver drvID = null;
  private static Hashtable hashID = null;

  private static void openDriver() {
    drvID = new TAspectDriver("Aspect6_Integer_ID", 1, true, false, "");
    hashID = new Hashtable();

    // If this is a new file, then write an unused value out in record 0
    if (drvID.getAbsoluteRecordCount() == 0) {
      int iNewRNAbsolute = drvID.initializeNewRecord();
      drvID.putFieldAbsolute("Value", iNewRNAbsolute, "!Unused!");
    }

    // If two records hold the same text in different case, the later record number wins.
    for (int iRN = 0; iRN < drvID.getAbsoluteRecordCount(); iRN++) {
      String sValue = (String)drvID.getFieldAbsolute("Value", iRN);
      hashID.put(sValue.toUpperCase(), new Integer(iRN));
    }
  }

  public static int getID(String ANewValue) {
    if (drvID == null) {
      openDriver();
    }

    Integer I = (Integer)hashID.get(ANewValue.toUpperCase());
    if (I != null) {
      return I.intValue();
    }
    else {
      int iNewRNAbsolute = drvID.initializeNewRecord();
      drvID.putFieldAbsolute("Value", iNewRNAbsolute, ANewValue.toUpperCase());
      drvID.clearWriteBuffer();
      hashID.put(ANewValue.toUpperCase(), new Integer(iNewRNAbsolute));
      return iNewRNAbsolute;
    }
  }
}
