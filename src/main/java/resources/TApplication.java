/*
 * Keeps one registry object for each of sixteen resource categories, indexed 0 to 15, and routes
 * add, reload, remove, iterate and element queries to the right registry by that index. The three
 * static arrays map the same index to a structure token, a driver ID and a display name. Token
 * lookups check a few built-in IDs first, then the main registry, then the token registry. Setting
 * a token writes it and then notifies the registered listeners, and can also start a script named
 * after the token. parse_tokens replaces each braced token in a string with its value. Registries
 * are created lazily by addResource, so the other per-type calls expect addResource to have run
 * for that type first.
 */
package resources;

import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TDriverStruct;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import scripts.TExecScript;

import utility.charutil;
import utility.dosutil;

public class TApplication
{
	/**
	 * Structure token for each type index. Entries in braces are expanded through parse_tokens by
	 * getResourceStructure; entries without a brace are passed on unchanged.
	 */
	private static final String[] arResourceStructureIDs = new String[] {
			"{Structure_Main}",
			"Aspect_Core_Actions",
			"{Structure_Menu}",
			"Aspect_Core_Tokens",
			"Aspect_Core_Structures",
			"Aspect_Core_Drivers",
			"Aspect_Core_Collections",
			"{Structure_Binary_Displays}",
			"{Structure_Filters}",
			"Aspect_Core_Dialogs",
			"Scripts",
			"Aspect_Core_Toolbars",
			"{Structure_Functions}",
			"Aspect_Core_Tables",
			"Structure_DraroTia",
			"Aspect_Core_Reports"
	};

	/**
	 * Driver ID for each type index, in the same order as the structure array and the switch cases
	 * below.
	 */
	private static final String[] arResourceDriverIDs = new String[] {
			"Driver_Main",
			"Driver_Actions",
			"Driver_Menus",
			"Driver_Tokens",
			"Driver_File_Structures",
			"Driver_Drivers",
			"Driver_Collections",
			"Driver_Displays",
			"Driver_Filters",
			"Driver_Dialogs",
			"Driver_Scripts",
			"Driver_Toolbars",
			"Driver_Functions",
			"Driver_Tables",
			"Driver_DraroTia",
			"Driver_Reports"
	};

	/**
	 * Display name for each type index, in the same order as the two arrays above.
	 */
	private static final String[] arResourceDescriptions = new String[] {
			"Main",
			"Actions",
			"Menu",
			"Tokens",
			"Structures",
			"Drivers",
			"Collections",
			"Displays",
			"Filters",
			"Dialogs",
			"Scripts",
			"Toolbars",
			"Functions",
			"Tables",
			"Driver Commands",
			"Reports"
	};

	/**
	 * Returned as the value of the built-in "execdir" token.
	 */
	public String ExecDirectory = "";
	/**
	 * Returned for the two built-in package URL tokens, with any leading "file:" stripped.
	 */
	public String AspectCoreUrl = "";
	public String HomeDirectory = "";
	/**
	 * Read back through getDevelopmentMode.
	 */
	public int ExecutionMode = 0;
	public String[] CommandLineArgs;
	public TMainWin MainWin = null;
	public TAppMain			AppMain = null;
	public TAppAction		AppAction = null;
	public TAppMenu			AppMenu = null;
	public TAppToken		AppToken = null;
	public TAppDriverStruct	AppDriverStruct = null;
	public TAppDrivers		AppDrivers = null;
	public TAppCollections	AppCollections = null;
	public TAppDialogs		AppDialogs = null;
	public TAppToolbar		AppToolbar = null;
	public TAppFunction		AppFunction = null;
	public TAppDisplays 	AppDisplays = null;
	public TAppFilters		AppFilters = null;
	public TAppTables		AppTables = null;
	public TAppReports		AppReports = null;
	public TAppDraroTia	AppDraroTia = null;
	public TAppScripts		AppScripts = null;
	public boolean			IsValid = true;
	
	/**
	 * Created on the first addListener call, so it stays null until a listener is added.
	 */
	private ArrayList arListeners = null;

	/**
	 * These three caches are static, so every instance shares them; an empty string means the
	 * token has not been looked up yet.
	 */
	public static String tokenAspectHashID = "";
	public static String tokenTemporaryFiles = "";
	public static String tokenHomeDir = "";

	/**
	 * Milliseconds since the epoch, set at construction and refreshed by addResource and
	 * reloadResource.
	 */
	public long ResourcesLastUpdated = new Date().getTime();

	/****************
	 * Constructors *
	 ****************/
	public TApplication(TMainWin mainwin)
	{
		MainWin = mainwin;
		CommandLineArgs = null;
	}

	public TApplication(TMainWin mainwin, String[] args)
	{
		MainWin = mainwin;
		CommandLineArgs = args;
	}

	/**
	 * disposeResources
	 */
	public void disposeResources()
	{
		// Each registry is disposed only if it exists, then nulled, so a later addResource for
		// that type builds a fresh one.
		if (AppMain != null)
			AppMain.dispose();
		AppMain = null;

		// Action
		if (AppAction != null)
			AppAction.dispose();
		AppAction = null;

		// Menus
		if (AppMenu != null)
			AppMenu.dispose();
		AppMenu = null;

		// Tokens
		if (AppToken != null)
			AppToken.dispose();
		AppToken = null;

		// Driver Structures
		if (AppDriverStruct != null)
			AppDriverStruct.dispose();
		AppDriverStruct = null;

		// Declared Drivers
		if (AppDrivers != null)
			AppDrivers.dispose();
		AppDrivers = null;

		// Collections
		if (AppCollections != null)
			AppCollections.dispose();
		AppCollections = null;

		// Dialogs
		if (AppDialogs != null)
			AppDialogs.dispose();
		AppDialogs = null;

		// Scripts
		if (AppScripts != null)
			AppScripts.dispose();
		AppScripts = null;

		// Toolbar
		if (AppToolbar != null)
			AppToolbar.dispose();
		AppToolbar = null;

		// Function
		if (AppFunction != null)
			AppFunction.dispose();
		AppFunction = null;

		// Displays
		if (AppDisplays != null)
			AppDisplays.dispose();
		AppDisplays = null;

		// Filters
		if (AppFilters != null)
			AppFilters.dispose();
		AppFilters = null;

		// Tables
		if (AppTables != null)
			AppTables.dispose();
		AppTables = null;

		// Reports
		if (AppReports != null)
			AppReports.dispose();
		AppReports = null;

		// DraroTia
		if (AppDraroTia != null)
			AppDraroTia.dispose();
		AppDraroTia = null;
	}
	

	/**
	 * getResourceDriverID
	 * @param type
	 */
	public String getResourceDriverID(int type)
	{
		// Indices outside 0..15 return null instead of indexing past the array.
		if (type < 0 || type > 15)
			return null;

		return arResourceDriverIDs[type];
	}

	/**
	 * getResourceStructure
	 * @param type
	 * @return TDriverStruct
	 */
	public TDriverStruct getResourceStructure(int type)
	{
		if (type < 0 || type > 15)
			return null;

		// For example, type 0 gives "{Structure_Main}", which is replaced by that token's value,
		// while type 1 gives "Aspect_Core_Actions", which has no brace and is used as is.
		String struct = parse_tokens(arResourceStructureIDs[type]);

		// Builds a new TDriverStruct on every call.
		return new TDriverStruct(this, struct);
	}

	/**
	 * setHomeDirectory
	 * @param dd
	 */
	public void setHomeDirectory(String dd)
	{
		HomeDirectory = dd;
		// Clears the shared caches so getHomeDir and getTemporaryFiles look their tokens up again;
		// the AspectHashID cache is kept.
		tokenHomeDir = "";
		tokenTemporaryFiles = "";
	}

	/**
	 * getHomeDirectory
	 * @return String
	 */
	public String getHomeDirectory()
	{
		return HomeDirectory;
	}

	/**
	 * setExecutionMode
	 * @param mode
	 */
	public void setExecutionMode(int mode)
	{
		ExecutionMode = mode;
	}

	/**
	 * getDevelopmentMode
	 * @return int
	 */
	public int getDevelopmentMode()
	{
		return ExecutionMode;
	}

	/**
	 * Remove resource
	 * @param packageid
	 * @param type
	 */
	public void removeResource(String packageid, int type)
	{
		ArrayList arColl = null;
		// The loop below needs a non-null collection, so type must be 0 to 15 and that registry
		// must already have been created by addResource.
		switch (type)
		{
		case 0:
			arColl = AppMain.ResourceColl;
			break;

		case 1:
			arColl = AppAction.ResourceColl;
			break;

		case 2:
			arColl = AppMenu.ResourceColl;
			break;

		case 3:
			arColl = AppToken.ResourceColl;
			break;

		case 4:
			arColl = AppDriverStruct.ResourceColl;
			break;

		case 5:
			arColl = AppDrivers.ResourceColl;
			break;

		case 6:
			arColl = AppCollections.ResourceColl;
			break;

		case 7:
			arColl = AppDisplays.ResourceColl;
			break;

		case 8:
			arColl = AppFilters.ResourceColl;
			break;

		case 9:
			arColl = AppDialogs.ResourceColl;
			break;

		case 10:
			arColl = AppScripts.ResourceColl;
			break;

		case 11:
			arColl = AppToolbar.ResourceColl;
			break;

		case 12:
			arColl = AppFunction.ResourceColl;
			break;

		case 13:
			arColl = AppTables.ResourceColl;
			break;

		case 14:
			arColl = AppDraroTia.ResourceColl;
			break;

		case 15:
			arColl = AppReports.ResourceColl;
			break;

		default:
			break;
		}

		// The index advances only when nothing is removed, because remove shifts later items down.
		// For example, [A, A, B] with package A removes at index 0 twice, then keeps B and moves
		// to index 1. The match ignores case.
		for (int i=0; i < arColl.size();)
		{
			TAppBaseObject obj = (TAppBaseObject)arColl.get(i);
			if (obj.PackageID.equalsIgnoreCase(packageid))
				arColl.remove(i);
			else
				i++;
		}
	}

	/**
	 * reloadResource
	 * @param type
	 * @param resourceurl
	 * @return int
	 */
	public int reloadResource(int type, String resourceurl)
	{
		// Remove the package first
		TComboBoxColl cbPackages = AppCollections.getCollection("Package_ID_by_Location", null, null, false, "", "");
		// dir is resourceurl with its trailing file-name-plus-extension part cut off. It serves as
		// the key into the Package_ID_by_Location collection.
		String file = dosutil.getFileName(resourceurl) + dosutil.getFileExt(resourceurl);
		String dir = resourceurl.substring(0, resourceurl.length() - file.length());
		String pkgid = (String)cbPackages.getValueOfKey(dir);
		// An unregistered location is logged at level 4 with a stack trace and returns 0 before
		// anything is removed.
		if (pkgid == null)
		{
			MainWin.appendToLog("TApplication", "reloadResource", Thread.currentThread(), null, 4, "Cannot locate package ID for resource " + resourceurl);
			(new Throwable()).printStackTrace();		// Show what is calling this
			return 0;
		}

		// All entries of this package are dropped before the re-add, so the reloaded file does not
		// leave duplicates behind.
		removeResource(pkgid, type);

		switch (type)
		{
		case 0:
			AppMain.addResource(pkgid, resourceurl);
			break;

		case 1:
			AppAction.addResource(pkgid, resourceurl);
			break;

		case 2:
			AppMenu.addResource(pkgid, resourceurl);
			break;

		case 3:
			{
				// Saves the values of Persist tokens still in the token collection, read through
				// MainWin.Application. After the reload, each one is restored through
				// setTokenValue, which also notifies the listeners.
				Hashtable htPersistTokens = new Hashtable();

				// Save any persist tokens before reloading
				for (int i=0; i < MainWin.Application.AppToken.ResourceColl.size(); i++)
				{
					TAppTokenObject o = (TAppTokenObject)MainWin.Application.AppToken.ResourceColl.get(i);
					if (o.Persist)
						htPersistTokens.put(o.TokenID, o.Value.toString());
				}

				// Reload tokens and restore persist tokens
				AppToken.addResource(pkgid, resourceurl);
				Enumeration e = htPersistTokens.keys();
				while (e.hasMoreElements())
				{
					String tokenid = (String)e.nextElement();
					MainWin.Application.setTokenValue(tokenid, (String) htPersistTokens.get(tokenid));
				}
			}
			break;

		case 4:
			AppDriverStruct.addResource(pkgid, resourceurl);
			
			// Cancel any hashed structures to insure the latest will be parsed on the next use
			TDriverStruct.clearHashedStructures();
			break;

		case 5:
			AppDrivers.addResource(pkgid, resourceurl);
			break;

		case 6:
			AppCollections.addResource(pkgid, resourceurl);
			break;

		case 7:
			AppDisplays.addResource(pkgid, resourceurl);
			break;

		case 8:
			AppFilters.addResource(pkgid, resourceurl);
			break;

		case 9:
			AppDialogs.addResource(pkgid, resourceurl);
			break;

		case 10:
			AppScripts.addResource(pkgid, resourceurl);
			break;

		case 11:
			AppToolbar.addResource(pkgid, resourceurl);
			break;

		case 12:
			AppFunction.addResource(pkgid, resourceurl);
			break;

		case 13:
			AppTables.addResource(pkgid, resourceurl);
			break;

		case 14:
			AppDraroTia.addResource(pkgid, resourceurl);
			break;

		case 15:
			AppReports.addResource(pkgid, resourceurl);
			break;

		default:
			break;
		}

		// Remember when the resources were last updated
		ResourcesLastUpdated = (new Date()).getTime();
		// Returns 1 whenever a package ID was found for the location.
		return 1;
	}

	/**
	 * addResource
	 * @param pkgid
	 * @param type
	 * @param resourceurl
	 * @return int
	 */
	public int addResource(String pkgid, int type, String resourceurl)
	{
		// The registry for the type is created on first use with this object as owner. An unknown
		// type adds nothing, but still updates the timestamp and returns 1.
		switch (type)
		{
		case 0:
			if (AppMain == null)
				AppMain = new TAppMain(this);
			AppMain.addResource(pkgid, resourceurl);
			break;

		case 1:
			if (AppAction == null)
				AppAction = new TAppAction(this);
			AppAction.addResource(pkgid, resourceurl);
			break;

		case 2:
			if (AppMenu == null)
				AppMenu = new TAppMenu(this);
			AppMenu.addResource(pkgid, resourceurl);
			break;

		case 3:
			if (AppToken == null)
				AppToken = new TAppToken(this);
			AppToken.addResource(pkgid, resourceurl);
			break;

		case 4:
			if (AppDriverStruct == null)
				AppDriverStruct = new TAppDriverStruct(this);
			AppDriverStruct.addResource(pkgid, resourceurl);
			break;

		case 5:
			if (AppDrivers == null)
				AppDrivers = new TAppDrivers(this);
			AppDrivers.addResource(pkgid, resourceurl);
			break;

		case 6:
			if (AppCollections == null)
				AppCollections = new TAppCollections(this);
			AppCollections.addResource(pkgid, resourceurl);
			break;

		case 7:
			if (AppDisplays == null)
				AppDisplays = new TAppDisplays(this);
			AppDisplays.addResource(pkgid, resourceurl);
			break;

		case 8:
			if (AppFilters == null)
				AppFilters = new TAppFilters(this);
			AppFilters.addResource(pkgid, resourceurl);
			break;

		case 9:
			if (AppDialogs == null)
				AppDialogs = new TAppDialogs(this);
			AppDialogs.addResource(pkgid, resourceurl);
			break;

		case 10:
			if (AppScripts == null)
				AppScripts = new TAppScripts(this);
			AppScripts.addResource(pkgid, resourceurl);
			break;

		case 11:
			if (AppToolbar == null)
				AppToolbar = new TAppToolbar(this);
			AppToolbar.addResource(pkgid, resourceurl);
			break;

		case 12:
			if (AppFunction == null)
				AppFunction = new TAppFunction(this);
			AppFunction.addResource(pkgid, resourceurl);
			break;

		case 13:
			if (AppTables == null)
				AppTables = new TAppTables(this);
			AppTables.addResource(pkgid, resourceurl);
			break;

		case 14:
			if (AppDraroTia == null)
				AppDraroTia = new TAppDraroTia(this);
			AppDraroTia.addResource(pkgid, resourceurl);
			break;

		case 15:
			if (AppReports == null)
				AppReports = new TAppReports(this);
			AppReports.addResource(pkgid, resourceurl);
			break;

		default:
			break;
		}

		// Remember when the resources were last updated
		ResourcesLastUpdated = (new Date()).getTime();
		return 1;
	}

	/**
	 * isValid
	 * @return boolean
	 */
	public boolean isValid()
	{
		return IsValid;
	}

	/**
	 * addListener
	 * @param tali
	 */
	public void addListener(TApplicationListenerInterface tali)
	{
		if (arListeners == null)
			arListeners = new ArrayList();
		// No duplicate check, so the same listener added twice is notified twice.
		arListeners.add(tali);
	}

	/**
	 * removeListener
	 * @param tali
	 */
	public void removeListener(TApplicationListenerInterface tali)
	{
		if (arListeners != null)
		{
			for (int i=0; i < arListeners.size(); i++)
			{
				// remove(Object) drops the first entry equal to tali.
				if (((TApplicationListenerInterface)arListeners.get(i)).equals(tali))
					arListeners.remove(tali);
			}
		}
	}

	/**
	 * notifyListeners
	 * @param ale
	 */
	public void notifyListeners(TApplicationListenerEvent ale)
	{
		// Listeners are called in the order they were added, and their return values are ignored
		// here.
		if (arListeners != null)
		{
			for (int i=0; i < arListeners.size(); i++)
				((TApplicationListenerInterface)arListeners.get(i)).notifyApplicationEvent(ale);
		}
		
		// Trigger an action script if one is defined for this event
		String script = "TokenChanged_" + ale.getTokenID();
		if (AppScripts != null && AppScripts.isResourceDefined(script))
		{
			TExecScript exe = new TExecScript(script, null, null);
			exe.start();
		}
	}

	/**
	 * setElementText
	 * @param id
	 * @param txt
	 */
	public void setElementText(String id, String txt)
	{
		// Event type 1 carries an element ID and its new text; each listener decides whether the
		// ID concerns it.
		notifyListeners(new TApplicationListenerEvent(1, id, txt));
	}

	/**
	 * getElementText
	 * @param id
	 * @return String
	 */
	public String getElementText(String id)
	{
		Object ret = null;
		// Event type 2 is a query. The first listener that returns non-null answers it; a
		// non-String answer, or no listeners at all, gives null.
		TApplicationListenerEvent ale = new TApplicationListenerEvent(2, id, "");

		if (arListeners != null)
		{
			for (int i=0; i < arListeners.size() && ret == null; i++)
				ret = ((TApplicationListenerInterface)arListeners.get(i)).notifyApplicationEvent(ale);
		}

		if (ret != null && (ret instanceof String))
			return (String)ret;

		return null;
	}

	/**
	 * updateLocalDisplays
	 */
	public void updateLocalDisplays()
	{
		// Does nothing when no display registry exists.
		if (AppDisplays != null)
			AppDisplays.updateLocalDisplays();
	}

	/**
	 * getIterator
	 * @param type
	 * @return Iterator
	 */
	public Iterator getIterator(int type)
	{
		// The chosen registry must already exist. Any index outside 0..15 prints a message and
		// returns null.
		Iterator iter = null;
		switch (type)
		{
		case 0:
			iter = AppMain.ResourceColl.iterator();
			break;

		case 1:
			iter = AppAction.ResourceColl.iterator();
			break;
			
		case 2:
			iter = AppMenu.ResourceColl.iterator();
			break;

		case 3:
			iter = AppToken.ResourceColl.iterator();
			break;

		case 4:
			iter = AppDriverStruct.ResourceColl.iterator();
			break;

		case 5:
			iter = AppDrivers.ResourceColl.iterator();
			break;

		case 6:
			iter = AppCollections.ResourceColl.iterator();
			break;

		case 7:
			iter = AppDisplays.ResourceColl.iterator();
			break;

		case 8:
			iter = AppFilters.ResourceColl.iterator();
			break;

		case 9:
			iter = AppDialogs.ResourceColl.iterator();
			break;

		case 10:
			iter = AppScripts.ResourceColl.iterator();
			break;

		case 11:
			iter = AppToolbar.ResourceColl.iterator();
			break;

		case 12:
			iter = AppFunction.ResourceColl.iterator();
			break;

		case 13:
			iter = AppTables.ResourceColl.iterator();
			break;

		case 14:
			iter = AppDraroTia.ResourceColl.iterator();
			break;

		case 15:
			iter = AppReports.ResourceColl.iterator();
			break;

		default:
			System.out.println("Invalid iterator requested");
			break;
		}

		return iter;
	}

	/**
	 * getResourceElements
	 * @param type
	 * @param root
	 * @return ArrayList
	 */
	public ArrayList getResourceElements(int type, String root)
	{
		// There is no case for type 8, so it returns null, as do indices outside 0..15.
		ArrayList arlist = null;

		switch (type)
		{
		case 0:
			arlist = AppMain.getResourceElements(root);
			break;

		case 1:
			arlist = AppAction.getResourceElements(root);
			break;
			
		case 2:
			arlist = AppMenu.getResourceElements(root);
			break;

		case 3:
			arlist = AppToken.getResourceElements(root);
			break;

		case 4:
			arlist = AppDriverStruct.getResourceElements(root);
			break;

		case 5:
			arlist = AppDrivers.getResourceElements(root);
			break;

		case 6:
			arlist = AppCollections.getResourceElements(root);
			break;

		case 7:
			arlist = AppDisplays.getResourceElements(root);
			break;

		case 9:
			arlist = AppDialogs.getResourceElements(root);
			break;

		case 10:
			arlist = AppScripts.getResourceElements(root);
			break;

		case 11:
			arlist = AppToolbar.getResourceElements(root);
			break;

		case 12:
			arlist = AppFunction.getResourceElements(root);
			break;

		case 13:
			arlist = AppTables.getResourceElements(root);
			break;

		case 14:
			arlist = AppDraroTia.getResourceElements(root);
			break;

		case 15:
			arlist = AppReports.getResourceElements(root);
			break;

		default:
			break;
		}
		
		return arlist;
	}

	/**
	 * getDefinedTokens
	 * @return String
	 */
	public String getDefinedTokens()
	{
		// Builds newline-separated "ID=value" lines, main tokens first, then the token registry,
		// and needs both registries to exist. Newlines inside values are removed and one leading
		// '=' is dropped. For example, a value of "=abc\n" gives "ID=abc".
		StringBuilder sb = new StringBuilder();

		Iterator iter = AppMain.ResourceColl.iterator();
		while (iter.hasNext())
		{
			TAppMainObject obj = (TAppMainObject) iter.next();
			String val = obj.Value.toString();
			val = charutil.removeChar(val, '\n');
			if (val.startsWith("="))
				val = val.substring(1);
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(obj.TokenID + "=" + val);
		}

		iter = AppToken.ResourceColl.iterator();
		while (iter.hasNext())
		{
			TAppTokenObject obj = (TAppTokenObject) iter.next();
			String val = obj.Value.toString();
			val = charutil.removeChar(val, '\n');
			if (val.startsWith("="))
				val = val.substring(1);
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(obj.TokenID + "=" + val);
		}

		return sb.toString();
	}

	/**
	 * getTokenValue
	 * @param sb
	 * @param id
	 * @return int
	 */
	public synchronized int getTokenValue(StringBuilder sb, String id)
	{
		// Returns 1 when found and 0 otherwise. The two package URL IDs (case-insensitive) give
		// AspectCoreUrl with "file:" removed in any letter case, so "file:/opt/core" becomes
		// "/opt/core". "execdir" gives ExecDirectory. Any other ID goes to the main registry and
		// then to the token registry; when AppMain is null, the token registry is never asked.
		int ret = 0;

		// Custom tokens
		if (id.equalsIgnoreCase("PACKAGEURL_ASPECT_SOFTWARE_NET_CORE") || id.equalsIgnoreCase("PACKAGEURL_ASPECT_SOFTWARE_NET_COMMON"))
		{
			String url = AspectCoreUrl;
			if (url.toUpperCase().startsWith("FILE:"))
				url = url.substring(5);
			sb.setLength(0);
			sb.append(url);
			return 1;
		}

		// File system
		else if (id.equalsIgnoreCase("execdir"))
		{
			sb.setLength(0);
			sb.append(ExecDirectory);
			return 1;
		}

		// Predetermined Main Tokens
		if (AppMain != null)
		{
			ret = AppMain.getTokenValue(sb, id);
			if (ret == 0 && AppToken != null)
				ret = AppToken.getTokenValue(sb, id);
		}

		return ret;
	}

	public synchronized int getTokenValue(StringBuilder sbval, StringBuilder sbid)
	{
		return getTokenValue(sbval, sbid.toString());
	}

	public synchronized String getTokenValue(String token)
	{
		StringBuilder sb = new StringBuilder();

		getTokenValue(sb, token);
		return sb.toString();
	}

	// Value of the token, or defaultValue when the token is not given
	public synchronized String getTokenValue(String token, String defaultValue)
	{
		// A blank or unfound value falls back to defaultValue.
		String value = getTokenValue(token).trim();
		return value.length() > 0 ? value : defaultValue;
	}

	public synchronized boolean getTokenValueAsBool(String token)
	{
		StringBuilder sb = new StringBuilder();

		getTokenValue(sb, token);
		// An empty result, as when nothing wrote to sb, gives false rather than being parsed.
		if (sb.length() == 0)
			return false;
		return charutil.boolval(sb);
	}

	public synchronized int getTokenValueAsInt(String token)
	{
		StringBuilder sb = new StringBuilder();

		getTokenValue(sb, token);
		if (sb.length() == 0)
			return 0;
		return charutil.ival(sb);
	}

	/**
	 * setTokenValue
	 * @param id
	 * @param val
	 */
	public synchronized void setTokenValue(StringBuilder id, StringBuilder val)
	{
		setTokenValue(id.toString(), val.toString());
	}

	public synchronized void setTokenValue(String id, String val)
	{
		// The value is trimmed. When it is longer than one character and starts with '{', that
		// brace is removed, along with a trailing '}' if there is one, so "{red}" and "{red" both
		// become "red".
		String tval = val.trim();
		int ret = 0;
		
		if (AppMain != null)
		{
			// Remove surrounding braces
			if (tval.length() > 1 && tval.charAt(0) == '{')
			{
				StringBuilder sb = new StringBuilder(tval);
				sb.deleteCharAt(0);
				if (sb.charAt(sb.length() - 1) == '}')
					sb.setLength(sb.length() - 1);
				tval = sb.toString();
			}
	
			// IDs starting with "$Collection" skip the first main-registry call. If that call
			// returns 0 or is skipped, the token registry is written with true as the third
			// argument; otherwise the main registry is called again with true. Nothing is written
			// when AppMain is null.
			if (! id.startsWith("$Collection"))
				ret = AppMain.setTokenValue(id, tval, false);
			if (ret == 0 && AppToken != null)
				AppToken.setTokenValue(id, tval, true);
			else
				AppMain.setTokenValue(id, tval, true);
		}

		// Event type 0 goes out even when AppMain is null, carrying the trimmed, brace-stripped
		// value.
		notifyListeners(new TApplicationListenerEvent(0, id, tval));
	}

	public synchronized String parse_tokens(StringBuilder sdRet, StringBuilder sdStr)
	{
		// Compile-time false, so the trace prints below never run.
		final boolean debug = false;
		int itemp;
		StringBuilder sdVal = new StringBuilder();

		itemp = sdStr.indexOf("{");
		// Without a '{', the input is copied into sdRet unchanged.
		if (itemp < 0)
		{
			String temp = sdStr.toString();
			sdRet.setLength(0);
			sdRet.append(temp);
			return sdRet.toString();
		}

		if (debug)
			System.out.println("TApplication.parse_tokens: " + sdStr);

		StringBuilder sd = new StringBuilder();
		StringBuilder sdTemp = new StringBuilder(sdStr.toString());

		// Repeatedly takes the next braced token from the working copy, looks up its name without
		// braces, and replaces the token text with the value until no token is found. For example,
		// "{a}/x" with a = "/home" becomes "/home/x".
		while (charutil.get_token_string(sd, sdTemp, 0) >= 0)
		{
			getTokenValue(sdVal, charutil.remove_braces(sd, "{}"));
			charutil.replace_sub_string(sdTemp, sdTemp, sd, sdVal);
			if (debug)
				System.out.println("  = " + sdTemp);
		}
		sdRet.setLength(0);
		sdRet.append(sdTemp);
		return sdRet.toString();
	}

	/**
	 * parse_tokens - Returns a string value based on all tokens in that string replaced with their
	 * values.
	 * @param sdRet
	 * @param str
	 * @return String
	 */
	public synchronized String parse_tokens(StringBuilder sdRet, String str)
	{
		StringBuilder sdStr = new StringBuilder(str);

		return parse_tokens(sdRet, sdStr);
	}

	/**
	 * parse_tokens
	 * @param str
	 * @return String
	 */
	public synchronized String parse_tokens(String str)
	{
        // Validate
        if (str == null)
            return "";
        // null gives an empty string, and text without a brace is returned as the same object
        // without building a copy.
        if (str.indexOf('{') < 0)
            return str;

        // Parse
        StringBuilder sd = new StringBuilder();
        parse_tokens(sd, str);
        return sd.toString();
	}

	/**
	 * preserveUserTokens
	 * @param str
	 * @return String
	 */
	public synchronized String preserveUserTokens(String str)
	{
		// Turns five user path tokens from "{name}" into "@_name}", removing the opening brace so
		// parse_tokens no longer treats them as tokens; "{homedir}/a" becomes "@_homedir}/a".
		StringBuilder sb = new StringBuilder(str);

		// Keep user tokens from being interpreted
		charutil.replace_sub_string(sb, sb, "{execdir}", "@_execdir}");
		charutil.replace_sub_string(sb, sb, "{workingdir}", "@_workingdir}");
		charutil.replace_sub_string(sb, sb, "{homedir}", "@_homedir}");
		charutil.replace_sub_string(sb, sb, "{programdir}", "@_programdir}");
		charutil.replace_sub_string(sb, sb, "{coredir}", "@_coredir}");
		return sb.toString();
	}

	/**
	 * isTokenDefined
	 * @param id
	 * @return boolean
	 */
	public synchronized boolean isTokenDefined(String id)
	{
		// True only if the main or token registry defines the ID; the built-in IDs such as
		// "execdir" are not counted here.
		if (AppMain != null && AppMain.isTokenDefined(id))
			return true;

		if (AppToken != null && AppToken.isTokenDefined(id))
			return true;

		return false;
	}

	/**
	 * getAspectHashID
	 * @return String
	 */
	public String getAspectHashID()
	{
		// Looked up once and shared across instances. An empty result is looked up again on the
		// next call.
		if (tokenAspectHashID.length() == 0)
			tokenAspectHashID = getTokenValue("AspectHashID");
		return tokenAspectHashID;
	}

	public String getTemporaryFiles()
	{
		if (tokenTemporaryFiles.length() == 0)
			tokenTemporaryFiles = getTokenValue("Temporary_Files");
		return tokenTemporaryFiles;
	}

	public String getHomeDir()
	{
		// Re-read on every call while the cached value is empty or contains "DEVELOPMENT" in any
		// letter case.
		if (tokenHomeDir.length() == 0 || tokenHomeDir.toUpperCase().indexOf("DEVELOPMENT") >= 0)
			tokenHomeDir = getTokenValue("HomeDir");
		return tokenHomeDir;
	}
}
