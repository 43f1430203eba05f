/*
 * Registers report rows under the resource name AppReportsFile, builds each from 18 fields into a
 * TAppReportsObject, and finds a loaded report by its ID.
 */
package resources;

/**
 *   Reports reside in AppReports and are accessed by report ID.
 */


public class TAppReports
		extends TAppBase {

	public TAppReports(TApplication app){
		super(app);
	}

	@Override
	public Object create_resource_object(String filename, TApplication master_app, int section_counter,int line_number,long file_position,long data_length, StringBuilder table_id, String[] field_parts)
	{
		return new TAppReportsObject(filename,master_app,section_counter,line_number,file_position,data_length,table_id,field_parts);
	}

	@Override
	public String getResourceDescription() {
		return "Reports";
	}

	@Override
	public String getResourceName() {
		return "AppReportsFile";
	}

	@Override
	public int required_fields() {
		return 18;
	}

	/**
	 * Returns the first row whose ReportID equals rpt_name ignoring case, or null when none does.
	 */
	public TAppReportsObject getAppReportsObject(String rpt_name)
	{
		int number_of_entries = this.ResourceColl.size();
		int i = 0;

		while (i < number_of_entries)
		{
			TAppReportsObject obj2rtn = (TAppReportsObject) this.ResourceColl.get(i);

			if (obj2rtn.ReportID.equalsIgnoreCase(rpt_name))
				return obj2rtn;

			i++;
		}

		return null;
	}

}
