/*
 * Prints timing lines with the milliseconds since the previous mark and since construction, each
 * padded to five digits, followed by the profiler name and a note.
 */
package utility;

import java.util.Date;

public class TProfiler
{
  String Name = "";
  Date tmInitialized = new Date();
  Date tmLastMark = tmInitialized;

  public TProfiler(String acName)
  {
      Name = acName;
  }


  public void addMark(String acInfo)
  {
    Date currentTime = new Date();
    long tm_MarkDiff = currentTime.getTime() - tmLastMark.getTime();
    long tm_TotalDiff = currentTime.getTime() - tmInitialized.getTime();
    System.out.println(objectutil.applyPattern(new Long(tm_MarkDiff), "00000")
                       + "\t" + objectutil.applyPattern(new Long(tm_TotalDiff), "00000")
                       + "\t" + "\t[" + Name + "]\t" + acInfo);
    // Resets the interval base so the next mark measures only from here.
    tmLastMark = currentTime;
  }


}
