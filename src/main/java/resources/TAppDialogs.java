/*
 * Dialog resource loader: it points TAppBase at the files named by the "AppDialogsFile" tokens and
 * pads each record to 86 fields before building a TAppDialogsObject. Callers then fetch all
 * entries for one dialog ID.
 */
package resources;

import java.util.ArrayList;

import utility.charutil;

public class TAppDialogs extends TAppBase
{
  public TAppDialogs(TApplication app)
  {
    super(app);
  }

  public int required_fields()
  {
    return(86);
  }

  public String getResourceDescription()
  {
    return("Dialogs");
  }

  public String getResourceName()
  {
    return("AppDialogsFile");
  }

  public Object create_resource_object(String pkgID,TApplication app, int fileCntr,int sectionCntr,long resourcecntr, long line, StringBuilder record, String sarr[])
  {
    return(new TAppDialogsObject(pkgID,app, fileCntr,sectionCntr,resourcecntr, line, record, sarr));
  }

  /**
   * Appends at the end rather than at the sorted position, using ResourceColl.size() as the
   * resource index. Whatever the constructor put into DialogID is then replaced by Resource.
   */
  public void addResourceElement(String pkgID, String Dlgid, String Resource)
  {
    TAppDialogsObject tado = new TAppDialogsObject(pkgID,ResourceColl.size(),Dlgid);
    
    tado.DialogID.setLength(0);
    tado.DialogID.append(Resource);
    ResourceColl.add(tado);
  }

  /**
   * Scans every entry linearly and matches DialogID without regard to case, returning matches in
   * collection order. The result is an empty list, not null, when nothing matches.
   */
  public ArrayList getResourceElements(String DialogID)
  {
    ArrayList resourceElements = new ArrayList(100);
    int rCntr = 0;
    int rScan = 0;
    int isDebugging = 0;

    if(isDebugging != 0)
    {
      System.out.println("Loading dialog resource elements for: " + DialogID);
    }

    for(rScan=0;rScan<ResourceColl.size();rScan++)
    {
      TAppDialogsObject Resource = (TAppDialogsObject)ResourceColl.get(rScan);

      if(charutil.strcmpi(Resource.DialogID, DialogID) == 0)
      {
        if(isDebugging != 0)
         {
          System.out.println("Line: " + Resource.LineNumber + " ControlType: " + Resource.ControlType + " ControlID: " + Resource.ControlID);
        }
        resourceElements.add(Resource);
        rCntr++;
      }
    }
    return(resourceElements);
  }
}
