/*
 * Holds script command rows, each tagged with a script ID, and serves them by ID. Rows loaded from
 * file pass through create_resource_object, which records the upper-cased ID in hashScriptIDs for
 * isResourceDefined and stamps a token with the load time. addScript and removeScript change
 * ResourceColl at run time under the object's lock, as getResourceElements reads it.
 */
package resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import utility.security.TPasswordService;

public class TAppScripts
	extends TAppBase {

	/**
	 * Upper-cased script IDs of loaded rows, stored as both key and value, which allows lookups
	 * that ignore case.
	 */
	Hashtable hashScriptIDs = null;

	public TAppScripts(TApplication app){
		super(app);
		hashScriptIDs = new Hashtable();
	}

	public Object create_resource_object(String filename, TApplication master_app, int section_counter,int line_number,long file_position,long data_length, StringBuilder table_id, String[] field_parts)
	{

		// Set for every row loaded, so the token ends up holding the time, in milliseconds, of the
		// last row parsed.
		master_app.setTokenValue("TAppScripts_Updated",Long.toString(new Date().getTime()));

		TAppScriptsObject new_obj = new TAppScriptsObject(filename,master_app,section_counter,line_number,file_position,data_length,table_id,field_parts);

		if (this.hashScriptIDs.containsKey(new_obj.ScriptID) == false)
			this.hashScriptIDs.put(new_obj.ScriptID.toUpperCase(),new_obj.ScriptID.toUpperCase());

		return new_obj;
	}

	public String getResourceDescription() {
		return "Scripts";
	}

	public String getResourceName() {
		return "AppScriptsFile";
	}

	public int required_fields() {
		return 3;
	}

	public boolean isResourceDefined(String script_id)
	{
		if (this.hashScriptIDs.containsKey(script_id.toUpperCase()))
			return true;

		else
			return false;

	}

	/**
	 * Returns one script's rows in ResourceColl order, matched ignoring case. Commands that start
	 * with "//", or with "<HTML>" ignoring case, are left out, and an unknown name gives an empty
	 * list.
	 */
	public synchronized ArrayList getResourceElements(String script_name)
	{
		final int DEFAULT_LIST_SIZE = 100;

		ArrayList objects = new ArrayList(DEFAULT_LIST_SIZE);

		for (int i = 0; i<this.ResourceColl.size(); i++)
		{
			TAppScriptsObject obj = (TAppScriptsObject) this.ResourceColl.get(i);

			if (obj.ScriptID.equalsIgnoreCase(script_name) && !obj.Command.startsWith("//") && ! obj.Command.toUpperCase().startsWith("<HTML>"))
				objects.add(obj);

		}

		return objects;

	}

	public synchronized String addScript(String[] cmds, String unique_suffix)
	{
		// The name is '%' followed by four characters from TPasswordService.generateSalt, then "_"
		// and the suffix when one is given. The name is not added to hashScriptIDs, so
		// isResourceDefined does not report it.
		String script_name = "%" + TPasswordService.generateSalt(4);

		if (unique_suffix.length()>0)
			script_name += "_" + unique_suffix;

		// Each command becomes one row, in array order, and its index is passed as the row
		// constructor's section_counter.
		for (int i=0;i<cmds.length; i++)
			this.ResourceColl.add(new TAppScriptsObject(script_name,i,cmds[i]));

		return script_name;
	}

	public synchronized boolean removeScript(String script_name)
	{
		boolean removed_object = false;

		// The index advances only when nothing was removed, because remove shifts the next row
		// into position i.
		for (int i=0; i<this.ResourceColl.size();)
		{
			TAppScriptsObject del_obj = (TAppScriptsObject) this.ResourceColl.get(i);

			if (del_obj.ScriptID.equalsIgnoreCase(script_name))
			{
				this.ResourceColl.remove(i);
				removed_object = true;
			}

			else
				i++;

		}

		return removed_object;
	}

}
