/*
 * Builds a collection definition either from a padded record array of at least sixteen fields or
 * directly from five values. Ordering compares CollectionID without regard to case, which TAppBase
 * uses to keep its list sorted and reject duplicates.
 */
package resources;

import utility.charutil;

public class TAppCollectionsObject extends TAppBaseObject
{
  //collections fields
  public StringBuilder CollectionID = new StringBuilder();
  public String UnparsedID;
  public StringBuilder Description = new StringBuilder();
  public StringBuilder DriverID = new StringBuilder();
  public StringBuilder ValueFieldName = new StringBuilder();
  public StringBuilder IndexFieldName = new StringBuilder();
  public int IndexOffset;
  public int Sort;
  public StringBuilder FilterMask = new StringBuilder();
  public StringBuilder AdditionalElements = new StringBuilder();
  public String Notes;
  public String Host;
  public boolean Secure;
  public String RemoteID;
  public int TTL;
  public String StateExpression;
  public String CacheIDExpression;

  /**
   * In the driver, filter and additional-elements fields, "0" means empty. CollectionID and
   * DriverID are token-expanded, while UnparsedID keeps the raw identifier.
   */
  public TAppCollectionsObject(String packageId, TApplication application, int fileCntr, int sectionCntr, long resourceIndex, long LineNbr, StringBuilder RS, String rec[])
  {
    super(packageId, fileCntr, sectionCntr, resourceIndex, LineNbr);
    this.Description.append(rec[0]);
    this.UnparsedID=rec[1];
    this.CollectionID.append(rec[1]);
    application.parse_tokens(this.CollectionID, this.CollectionID);
    if(!rec[2].equals("0"))
    {
      this.DriverID.append(rec[2]);
      application.parse_tokens(this.DriverID, this.DriverID);
    }

    this.ValueFieldName.append(rec[3]);
    this.IndexFieldName.append(rec[4]);
    
    this.IndexOffset=charutil.ival(rec[5]);
    this.Sort=charutil.ival(rec[6]);
    
    if(!rec[7].equals("0")) this.FilterMask.append(rec[7]);
    
    if(!rec[8].equals("0"))
    {
      this.AdditionalElements.append(rec[8]);
      // Line breaks are stripped so the additional elements form one line.
      charutil.remove_char(this.AdditionalElements, this.AdditionalElements, '\n');
      charutil.remove_char(this.AdditionalElements, this.AdditionalElements, '\r');
    }

    this.Notes=rec[9];
    this.Host=rec[10];
    this.Secure=charutil.boolval(rec[11]);
    this.RemoteID=rec[12];
    this.TTL=charutil.ival(rec[13]);
    this.StateExpression=rec[14];
    this.CacheIDExpression=rec[15];
    
    // Without a driver, StateExpression is forced to "0", whatever rec[14] held.
    if(this.DriverID.length() == 0 || this.DriverID.toString().equalsIgnoreCase("0"))
    {
      this.StateExpression="0";
    }
  }

  public TAppCollectionsObject(String CollectionID, String driver, String IndexField, String KeyField, String filter)
  {
    // No record or application is involved: counters are zero, the package ID is empty, Host is ""
    // and the other String fields keep their default.
    super("", 0, 0, 0, 0);
    this.CollectionID.append(CollectionID);
    this.DriverID.append(driver);
    this.IndexFieldName.append(IndexField);
    this.ValueFieldName.append(KeyField);
    this.FilterMask.append(filter);
    this.Host="";
  }

  public int compareTo(Object AppCollectionObject2)
  {
    // A case-insensitive match means "Orders" and "ORDERS" compare equal, so loading the second is
    // reported as a duplicate.
    return(this.CollectionID.toString().compareToIgnoreCase(((TAppCollectionsObject)AppCollectionObject2).CollectionID.toString()));
  }
}
