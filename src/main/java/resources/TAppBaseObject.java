/*
 * Base for loaded resource records: it holds the package ID and the loading counters captured at
 * creation. Subclasses must override compareTo, since the base throws InternalError and sorted
 * loading depends on it.
 */
package resources;

public class TAppBaseObject implements Comparable
{
  public String PackageID;
  public long ResourceIndex;
  public long LineNumber;
  public int FileCntr;
  public int SectionCntr;

  public TAppBaseObject(String pkgID, int fileCntr, int sectionCntr, long resourceIndex, long LineNbr)
  {
    this.PackageID=pkgID;
    this.ResourceIndex=resourceIndex;
    this.LineNumber=LineNbr;
    this.FileCntr=fileCntr;
    this.SectionCntr=sectionCntr;
  }

  public int compareTo(Object other)
  {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }
}
