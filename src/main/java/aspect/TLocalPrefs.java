/*
 * Reads and writes this machine's local preferences, which are kept in record 0 of the driver
 * registered as ReadLocalPreferences. Construction opens that driver and creates a default record
 * when the driver is empty. It then syncs a hash ID and an install date with the Java system-root
 * preferences node. After that, getters and setters read or write single fields of record 0, and a
 * few of them return a default when the driver could not be opened or a field is unset.
 */
package aspect;

import drivers.aspect.TAspectDriver;

import java.util.Date;
import java.util.prefs.Preferences;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.dateutil;
import utility.dosutil;

public class TLocalPrefs {
	private TAspectDriver driverLocalPrefs = null;
	
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application = MainWin.Application;	

	public TLocalPrefs()
	{
		TAppDriversObject d = Application.AppDrivers.getAppDriversObject("ReadLocalPreferences");
		
		// Without the driver, driverLocalPrefs stays null; the guarded getters then return empty
		// or zero values.
		if (d == null)
		{
			Aspect.MainWin.appendToLog("TLocalPrefs","init", Thread.currentThread(),null, 4, "Cannot locate driver for local preferences");
		}
			else	
			{
				driverLocalPrefs = new TAspectDriver(Application,d,1,false,"");
				
				if (driverLocalPrefs.getRecordCount()==0)
				{
					initializeLocalPrefs();
				}
			}
		
		// A hash ID already stored in the system-root node overwrites the local one, so local
		// records on the machine take the first ID stored there. If none is stored yet, the local
		// ID is published. Failures, such as lacking rights to write the system node, are ignored.
		Preferences p = Preferences.systemRoot();
		
		try {
			
			String key = "AspectHashId".toUpperCase();				
			String s = p.get(key, "");
			
			if (s.length()>0)
			{
				if (!s.equalsIgnoreCase(getHashID()))
					setHashID(s);
			}
			else
			{
				p.put(key, getHashID());
				s = p.get(key, "");
			}
		} catch(Exception e) {}
		
		try {
			
			// Written only when the key is absent, so the date of the first run is kept.
			String key = "AspectInstallDt".toUpperCase();				
			
			if (p.get(key, "").length()==0)
			{
				p.put(key, dateutil.formatDate(new Date(), "MM-dd-yyyy"));
			}
		} catch(Exception e) {}
		
	}	
	
	public void dispose()
	{
		if (driverLocalPrefs!=null)
			driverLocalPrefs.dispose();
	}
	
	/**
	 * Needs an opened driver; the default home directory is the aspect folder under the user's
	 * home directory, with a trailing slash.
	 */
	public void initializeLocalPrefs()
	{
		System.getProperties();
		
		driverLocalPrefs.initializeNewRecord();
		
		String HomeDirectory = System.getProperty("user.home") + "/aspect/";
		
		setHomeDirectory(HomeDirectory);
		
		driverLocalPrefs.putFieldAbsolute("HomeDirectory",0, HomeDirectory);
	}
	
	/**
	 * The application expands tokens in the stored path before it is trimmed; a missing driver or
	 * field gives an empty string.
	 */
	public String getHomeDirectory()
	{
		if (driverLocalPrefs==null)
			return "";
		
		Object oHomeDirectory = driverLocalPrefs.getFieldAbsolute("HomeDirectory",0);
		if (oHomeDirectory==null)
			return "";
		
		String HomeDirectory = (String)oHomeDirectory;		
		HomeDirectory = Application.parse_tokens(HomeDirectory);
		
		return HomeDirectory.trim();
	}
	
	public void setHomeDirectory(String HomeDirectory)
	{
		if (driverLocalPrefs!=null)
			driverLocalPrefs.putFieldAbsolute("HomeDirectory",0, HomeDirectory);
	}
	
	public boolean getPromptForHomeDirectory()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("PromptForHomeDirectory",0)).booleanValue();
	}
	
	public void setPromptForHomeDirectory(boolean prompt)
	{
		driverLocalPrefs.putFieldAbsolute("PromptForHomeDirectory",0, new Boolean(prompt));
		
	}	
	
	public boolean getAutoUpdatePackageList()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("AutoUpdatePackageList",0)).booleanValue();
	}
	
	public void setAutoUpdatePackageList(boolean auto)
	{
		driverLocalPrefs.putFieldAbsolute("AutoUpdatePackageList",0, new Boolean(auto));
		
	}
	
	public boolean getRunInSystemTray()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("RunInSystemTray",0)).booleanValue();
	}
	
	public boolean getCloseConsoleAfterLoading()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("CloseConsoleAfterLoading",0)).booleanValue();
	}
	
	public boolean getVerboseMode()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("VerboseMode",0)).booleanValue();
	}
	
	public boolean getAllowMultipleInstances()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("AllowMultipleInstances",0)).booleanValue();
	}

	public boolean getStartAutomatically()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("Start_Automatically",0)).booleanValue();
	}

	public boolean getStartMinimized()
	{
		return ((Boolean)driverLocalPrefs.getFieldAbsolute("Start_Minimized",0)).booleanValue();
	}
	
	public boolean getEnableTaskScheduler()
	{
		return true;
	}

	public boolean getStartNameServer()
	{
		// Boolean.TRUE.equals makes a missing or non-Boolean field read as false instead of
		// failing a cast.
		return Boolean.TRUE.equals(driverLocalPrefs.getFieldAbsolute("StartNameServer",0));
	}

	public boolean getStartDriverServer()
	{
		return Boolean.TRUE.equals(driverLocalPrefs.getFieldAbsolute("StartDriverServer",0));
	}

	public int getDriverServerPort()
	{
		Object o = driverLocalPrefs.getFieldAbsolute("DriverServerPort",0);
		// Any value that is not an Integer, including null, gives port 0.
		return (o instanceof Integer) ? ((Integer)o).intValue() : 0;
	}

	public String getComputerName()
	{
		Object o = driverLocalPrefs.getFieldAbsolute("ComputerName",0);
		return (o == null) ? "" : ((String)o).trim();
	}
	
	public String getDefaultTextEditor()
	{
		return (String)driverLocalPrefs.getFieldAbsolute("DefaultTextEditor",0);	
	}
	
	/**
	 * When the stored file does not exist, the method falls back to a fixed editor path and then
	 * to the Windows notepad path; that last path is returned without a check.
	 */
	public String getDefaultHtmlEditor()
	{
		String HtmlEditor = "";
		
		HtmlEditor = (String)driverLocalPrefs.getFieldAbsolute("DefaultHtmlEditor",0);

		if (!dosutil.fileExists(HtmlEditor))
		{
			HtmlEditor = "C:\\Program Files (x86)\\Notepad++\\notepad++.exe";
			
			if (!dosutil.fileExists(HtmlEditor))
			{
				HtmlEditor = "c:\\windows\\notepad.exe";
			}
		}
		
		return HtmlEditor;
	}
	
	public String getDefaultNavigator()
	{
		return (String)driverLocalPrefs.getFieldAbsolute("DefaultNavigator",0);	
	}
	
	public void setDefaultNavigator(String Navigator)
	{
		if (driverLocalPrefs!=null)
			driverLocalPrefs.putFieldAbsolute("DefaultNavigator",0, Navigator);		
	}
	
	/**
	 * Builds a 9-character ID from 36 lowercase letters and digits; floor(random*36) picks an
	 * index from 0 to 35, so a draw of 0.5 gives index 18, the letter s.
	 */
	public static String generateHashID()
	{
		String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
		int STRLEN = 9;
		
	    StringBuilder randStr = new StringBuilder();
	    
		for (int i=0;i<STRLEN;i++)
	    {
	    	 int number = (int) Math.floor(Math.random() * CHARS.length());
	    	 
	    	 char ch = CHARS.charAt(number);
	    	 
	    	 randStr.append(ch);
	    }
		
	    return randStr.toString();
	  }
	
	public String getHashID()
	{
		if (driverLocalPrefs==null)
			return "";
		
		Object o = driverLocalPrefs.getFieldAbsolute("HashID",0);
		
		return (String)o;
	}
	
	public String getOrganizationName()
	{
		if (driverLocalPrefs==null)
			return "";
		
		Object o = driverLocalPrefs.getFieldAbsolute("Organization_Name",0);
		
		return (String)o;
	}
	
	public void setHashID(String HashID)
	{
		if (driverLocalPrefs!=null)
		{
			driverLocalPrefs.putFieldAbsolute("HashID",0,HashID);
			
			String s = (String)driverLocalPrefs.getFieldAbsolute("HashID",0);
		}
	}
	
	/**
	 * The stored field is cast to Integer, so the record must hold a number here once the driver
	 * is open.
	 */
	public int getHashCount()
	{
		if (driverLocalPrefs==null)
			return 0;
		
		Object o = driverLocalPrefs.getFieldAbsolute("HashCount",0);
		
		return ((Integer)o).intValue();
	}
	
	public void setHashCount(int HashID)
	{
		if (driverLocalPrefs!=null)
		{
			driverLocalPrefs.putFieldAbsolute("HashCount",0,new Integer(HashID));
		}
	}
	
	public void incrementHashCount()
	{
		setHashCount(getHashCount()+1);
	}
	
	/**
	 * Prints five freshly generated IDs.
	 */
	public static void main(String[] args) {
		for (int i=0;i<5;i++)
		{
		String s = TLocalPrefs.generateHashID();
		
		System.out.println("HashID = " + s);
		}
	}

}
