package aspect;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TConsoleSettings {
	String sFilterID = "";
	String sClass = "";
	String sThread = "";
	String sType = "";
	String sTask = "";
	String sMessage = "";
	boolean AlwaysShowErrors = true;
	
	String[] arMessage = null;               // message filter terms split on '|'
	String[] arThread = null;                // thread filter terms split on '|'
	
	TComboBoxColl LogTypeColl;
	
	public TConsoleSettings()
	{
		TMainWin MainWin = Aspect.MainWin;
		LogTypeColl = MainWin.Application.AppCollections.getCollection("Activity_Log_Message_Type", new StringBuilder(), new TFormulaEvaluator(), false, "", "");

	}
	
	public boolean showClass(String c)
	{
		if (sClass.trim().length()==0)                       // check if filter contains no class
			return false;
		
		if (c.trim().length()==0)                            // check if class passed to routine is blank
			return false;
		
		if (("|"+sClass+"|").indexOf("|"+c.toUpperCase()+"|")>=0)    // check if filter contains class passed in
			return true;
		
		return false;
		
	}
	
	public boolean showThread(String t)
	{
		if (arThread==null)
			return false;
		
		if (arThread.length==0)                              // no thread filter terms
			return false;
		
		t = t.toUpperCase();
		
		for (int i=0; i < arThread.length; i++)             // loops through array of threads to display message for
			if (arThread[i].trim().length() > 0)
				if (t.indexOf(arThread[i]) >= 0)
					return true;
		
		return false;

	}
	
	public boolean showType(int t)
	{
		Object oType = LogTypeColl.getValueOfKey(new Integer(t),0);
		
		if (oType==null)
		{
			System.out.println("LogTypeColl .getValueOfKey returns null for " + t);
			return true;
		}
		
		String sType = (String)oType;
		
		if (this.sType.indexOf(sType.toUpperCase())>=0)
			return true;
		
		return false;
	}
	
	public boolean showTask(String ta)
	{
		if (ta.trim().length()==0)
			return false;
		
		if (ta.trim().length()>0)
			if (sTask.indexOf(ta.toUpperCase())>=0)
				return true;
		
		return false;
	}
	
	public boolean showMessage(String msg)
	{
		if (arMessage==null)
			return false;
		
		if (arMessage.length==0)                              // no message filter terms
			return false;
		
		msg = msg.toUpperCase();
		
		for (int i=0; i < arMessage.length; i++)             // loops through array of messages to display message for
			if (arMessage[i].trim().length() > 0)
				if (msg.indexOf(arMessage[i]) >= 0)
					return true;
		
		return false;

	}
	
	public boolean shouldShow(String Class, String Method, Thread Thread, Throwable Exception, int EventType, String EventMsg, String TaskName)
	{
		return shouldShow(Class, Method, Thread.getName(), Exception, EventType, EventMsg, TaskName);
	}
	
	public boolean shouldShow(String Class, String Method, String Thread, Throwable Exception, int EventType, String EventMsg, String TaskName)
	{
		if  (sFilterID.equals("0"))                         // if no filter is being used default to show it
			return true;
		
		if  (EventMsg.equalsIgnoreCase("Aspect Initialized"))           // always show Aspect Initialized
			return true;
		
		if (AlwaysShowErrors)
		{
			if (EventType==4)
				return true;
		}
		
		if ((showClass(Class)) || (showThread(Thread)) || (showType(EventType)) || (showTask(TaskName)) || (showMessage(EventMsg)))
			return true;
		else return false;
	}
	
	public void readFromFile()
	{
		TAspectDriver driver = new TAspectDriver("Aspect_Console_Preferences", 1, true , true, "");

		if (driver.getAbsoluteRecordCount()==0)
			driver.initializeNewRecord();                // if no records are present in Aspect_Console_Preferences
		                                                 //   create new record setting fields to their defaults
		                                                 
		sFilterID = (String)driver.getField("FilterID", 0);
		if (sFilterID==null)
			sFilterID = "0";
		
		AlwaysShowErrors = ((Boolean)driver.getField("Always_Show_Errors", 0)).booleanValue();
		
		arMessage = null;
		arThread = null;
		sClass = "";
		sThread = "";
		sType = "";
		sTask = "";
		sMessage = "";
		
		if  (!sFilterID.equals("0"))                        // filter id does not equal 0
		{
			TAspectDriver filterdriver = new TAspectDriver("Aspect_Console_Filter", 1, true , true, "");
			
			int x = filterdriver.getMatchingRecordAbsolute("ID=\"" + sFilterID + "\"", 0);
			
			if (x>=0)
			{
				sClass = charutil.removeChar(((String)filterdriver.getField("Class",x)).toUpperCase(),' ');
				sThread = charutil.removeChar(((String)filterdriver.getField("Thread",x)).toUpperCase(),' ');
				sType = charutil.removeChar(((String)filterdriver.getField("Type",x)).toUpperCase(),' ');
				sTask = charutil.removeChar(((String)filterdriver.getField("Task",x)).toUpperCase(),' ');
				sMessage = ((String)filterdriver.getField("Message",x)).toUpperCase();
				arMessage = charutil.getSubStringArray(sMessage,'|',true);        // parse message into array of strings
				arThread = charutil.getSubStringArray(sThread, '|', true);        // parse thread into array of strings
			}
			
			filterdriver.dispose();
		}

		LastFilterIDRead = sFilterID;
		driver.dispose();
	}
	
	String LastFilterIDRead = "";
	
	public void readFromFile(String ID)
	{
		sFilterID = ID;
		arMessage = null;
		arThread = null;
		sClass = "";
		sThread = "";
		sType = "";
		sTask = "";
		sMessage = "";
		
		if  (!ID.equals("0"))
		{
			TAspectDriver filterdriver = new TAspectDriver("Aspect_Console_Filter", 1, true , true, "");
			
			int x = filterdriver.getMatchingRecordAbsolute("ID=\"" + ID + "\"", 0);
			
			if (x>=0)
			{
				sClass = charutil.removeChar(((String)filterdriver.getField("Class",x)).toUpperCase(),' ');
				sThread = charutil.removeChar(((String)filterdriver.getField("Thread",x)).toUpperCase(),' ');
				sType = charutil.removeChar(((String)filterdriver.getField("Type",x)).toUpperCase(),' ');
				sTask = charutil.removeChar(((String)filterdriver.getField("Task",x)).toUpperCase(),' ');
				sMessage = ((String)filterdriver.getField("Message",x)).toUpperCase();
				arMessage = charutil.getSubStringArray(sMessage,'|',true);        // parse message into array of strings
				arThread = charutil.getSubStringArray(sThread, '|', true);        // parse thread into array of strings
			}
			
			filterdriver.dispose();
		}
		
		LastFilterIDRead = ID;                                                    // set this variable to ID passed in
		                                                         
	}
}
