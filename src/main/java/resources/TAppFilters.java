/*
 * Registers filter resources under the name AppFiltersFile and builds a TAppFiltersObject from
 * each record. It reports four required fields, matching the four tokens that object reads.
 */
package resources;

public class TAppFilters extends TAppBase 
{
	public TAppFilters(TApplication app) 
	{
		super(app);
		
	}
	public String getResourceName() {
		return "AppFiltersFile";
	}
	
	public String getResourceDescription() {
		return "Filters";
	}
	
	public int required_fields() { return 4; }
	public Object create_resource_object(String resourceName, TApplication app, int index, int size, long version, long position, StringBuilder buffer, String[] tokens) { 
		
		return new TAppFiltersObject(resourceName, app, index, size, version, position, buffer, tokens); 
	}	



}
