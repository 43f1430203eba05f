package resources;

import java.util.ArrayList;

import utility.charutil;

/**
 * Tables resource; entries are grouped by TableID.
 */

public class TAppTables
	extends TAppBase {



	public TAppTables(TApplication app){
		super(app);
	}

	public Object create_resource_object(String filename, TApplication master_app, int section_counter,int line_number,long file_position,long data_length, StringBuilder table_id, String[] field_parts)
	{
		return new TAppTablesObject(filename,master_app,section_counter,line_number,file_position,data_length,table_id,field_parts);
	}

	public void addResourceElement(String filename, String vals, String table_id)
	{
		TAppTablesObject obj = new TAppTablesObject(filename,this.ResourceColl.size(),vals);
		obj.TableID = table_id;

		this.ResourceColl.add(obj);
	}

	public String getResourceDescription() {
		return "Tables";
	}

	public String getResourceName() {
		return "AppTablesFile";
	}

	public int required_fields() {
		return 58;
	}

	public boolean isResourceDefined(String tblName)
	{

		for (int i=0; i<this.ResourceColl.size(); i++)
		{
			TAppTablesObject obj = (TAppTablesObject) this.ResourceColl.get(i);

			if (obj.TableID.equalsIgnoreCase(tblName))
				return true;
		}

		return false;

	}

	/**
	 * Returns the first contiguous run of entries for the table; the scan
	 * stops as soon as that run ends. If no entry matches, a single empty
	 * entry for the table is returned.
	 */

	public ArrayList getResourceElements(String tblName)
	{

		int foundTableName = 0;
		ArrayList objects = new ArrayList();

		for (TAppTablesObject obj : (ArrayList<TAppTablesObject>) this.ResourceColl)
		{

			if (charutil.strcmpi(obj.TableID,tblName) == 0)
			{
				objects.add(obj);
				foundTableName++;
			}

			else
			{
				if (foundTableName > 0)
					break;

			}

		}

		if (objects.size() == 0)
			objects.add(new TAppTablesObject(tblName));

		return objects;

	}

}
