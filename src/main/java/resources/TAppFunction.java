/*
 * Registers function resources under AppFunctionFile and builds a TAppFunctionObject from each
 * record of eight fields. Two lookup tables keyed by upper-cased function name are built lazily
 * from ResourceColl on first request: one maps to the function ID and one to the OutsideScope
 * flag. Both are cached after that, so entries added to ResourceColl later do not appear in them.
 */
package resources;

import java.util.Hashtable;

public class TAppFunction extends TAppBase {

	Hashtable hashFunctions =  null;
	Hashtable hashFunctionScope = null;
    
	public TAppFunction(TApplication app) {
		super(app);
	}

	public String getResourceName() {
		return "AppFunctionFile";
	}

	public String getResourceDescription() {
		return "Functions";
	}
	
	public int required_fields() { return 8; }
	public Object create_resource_object(String resourceName, TApplication app, int index, int size, long version, long position, StringBuilder buffer, String[] tokens) {
		return new TAppFunctionObject(resourceName, app, index, size, version, position, buffer, tokens);
	}
	
	public Hashtable getFunctionNames() 
	{
		if(hashFunctions == null)
		{
			// If two functions share an upper-cased name, the later one in ResourceColl replaces
			// the earlier entry; getFunctionScopes behaves the same way.
			hashFunctions = new Hashtable(ResourceColl.size());
			for(int h=0;h<ResourceColl.size();h++)
			{
				TAppFunctionObject f = (TAppFunctionObject)ResourceColl.get(h);
				hashFunctions.put(f.FunctionName.toUpperCase(), new Integer(f.FunctionID));
			}
		}
		return hashFunctions;
	}
	
	/**
	 * 
	 * @return Hashtable Name(Key), Scope(Value).
	 */
	public Hashtable getFunctionScopes() 
	{
		if(hashFunctionScope == null)
		{
			hashFunctionScope = new Hashtable(ResourceColl.size());
			for(int h=0;h<ResourceColl.size();h++)
			{
				TAppFunctionObject f = (TAppFunctionObject)ResourceColl.get(h);
				hashFunctionScope.put(f.FunctionName.toUpperCase(), new Boolean(f.OutsideScope));
			}
		}
		return hashFunctionScope;
	}
	
}
