/*
 * Keeps the collection of driver definitions on top of TAppBase. Parsed rows become
 * TAppDriversObject entries through create_resource_object, and objects can also be added
 * directly. Entries are found by DriverID, ignoring case.
 */
package resources;

import utility.charutil;

/**
 * Holds Application driver definition information
 **/
public class TAppDrivers extends TAppBase
{

public TAppDrivers(TApplication openApp)
	{
	super(openApp);
	}

public Object create_resource_object(
		String oname,TApplication openapp, int filecntr,
		int LineNumber,long byteoffset,long filesize,
		StringBuilder buf, String[] values)
	{
	return(
		new TAppDriversObject(
			oname,openapp,filecntr,LineNumber,byteoffset,filesize,buf,values));
	}

public TAppDriversObject addResourceElement(String oname, String oparms)
	{
	// The index passed is the collection size before the add, which is the new object's position.
	TAppDriversObject sodriver = 
		new TAppDriversObject(oname,ResourceColl.size(),oparms);
	ResourceColl.add(sodriver);
	return(sodriver);
	}

public String getResourceDescription()
	{
	return("Drivers");
	}

public String getResourceName()
	{
	return("AppDriversFile");
	}

public TAppDriversObject getAppDriversObject(
	StringBuilder oname)
	{
	// Linear scan that returns the first entry whose DriverID matches ignoring case, or null when
	// none does.
	int max = ResourceColl.size();
	for(int cc=0;cc<max;cc++)
		{
		TAppDriversObject sob = 
			(TAppDriversObject) ResourceColl.get(cc);
		if (charutil.strcmpi(sob.DriverID,oname) == 0)
			{
			return(sob);
			}
		}
	return(null);
	}

public TAppDriversObject getAppDriversObject(String oname)
	{
	return(getAppDriversObject(new StringBuilder(oname)));
	}

public int required_fields()
	{
	// Drivers File requires at least this many fields
	int fld_cnt = 37;
	return(fld_cnt);
	}

public boolean isResourceDefined(String oName)
	{
	int max = this.ResourceColl.size();
	for(int cc=0;cc<max;cc++)
		{
		TAppDriversObject sob = 
			(TAppDriversObject) this.ResourceColl.get(cc);
		if (sob.DriverID.toString().equalsIgnoreCase(oName))
			{
			return(true);
			}
		}
	return(false);
	}

} // TAppDrivers
