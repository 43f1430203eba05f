package agent;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.security.TPasswordService;

public class TActionList {

	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = TMainWin.Application;
	private static boolean Debug = false;

	private static Hashtable hashActions = new Hashtable();
	private static ArrayList arEditFilenames = new ArrayList();

	private static long LastUpdate = 0;
	private static boolean Updating = false;


	//***************************************************************************
	public static void initializeHashtable() {

		MainWin.appendToLog("TActionList", "getAction", Thread.currentThread(), null, 3, "Initializing action list");

		TAspectDriver Driver = new TAspectDriver("Aspect_Agent_Action", 1, true, false, "");
		int RecordCount = Driver.getAbsoluteRecordCount();
		for (int iRecord = 0; iRecord < RecordCount; iRecord++ ) {
			// Do for all records
			boolean Deleted=((Boolean)Driver.getFieldAbsolute("Deleted", iRecord)).booleanValue();

			if (!Deleted) {
				String ActionName=(String)Driver.getFieldAbsolute("Name", iRecord);

				// Create table for first instance, and delete all others
				if (hashActions.containsKey(ActionName.toUpperCase())) {
					Driver.putFieldAbsolute("Deleted", iRecord, new Boolean(true));
				} else {
					// Create action
					TAction Action = new TAction();
					Action.DiskIndex=iRecord;
					Action.Name =ActionName;
					Action.Document_ID = (String) Driver.getFieldAbsolute("Document_ID", iRecord);
					Action.Widget_Name = (String) Driver.getFieldAbsolute("Widget_Name", iRecord);
					Action.Container_Item_ID = (String) Driver.getFieldAbsolute("Container_Item_ID", iRecord);
					Action.Params = (String) Driver.getFieldAbsolute("Params", iRecord);
					Action.Visibility = (String) Driver.getFieldAbsolute("Visibility", iRecord);

					// Add to hash table
					hashActions.put(Action.Name.toUpperCase(), Action);
					if (Debug) System.out.println("Added action: " + Action.toString());
				}
			}
		}

		// Dispose driver
		Driver.dispose();
	}



	//**************************************************************************
	public static synchronized TAction getAction(String ActionName) {

		if (hashActions.size() == 0) {
			initializeHashtable();
		}

		String key = ActionName.toUpperCase();

		if (hashActions.containsKey(key)) {
			return (TAction) hashActions.get(key);
		} else {
			MainWin.appendToLog("TActionList", "getAction", Thread.currentThread(), null, 4, "Error: Could not locate action: "+ActionName+".  Forcing update of action list.");

			//Purge cache and force update
			TFormulaEvaluator.getCache().purgeExpiredObjects(true);
			updateActionList(true);

			key = ActionName.toUpperCase();
			if (hashActions.containsKey(key)) {
				return (TAction) hashActions.get(key);
			} else {
				return null;
			}
		}
	}

	//***************************************************************************
	public static synchronized boolean updateActionList(boolean ForceUpdate){


		// Abort if the update process is already running
		if (Updating == true) {
			MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 3, "updateActionList aborted because another instance is running");
			return false;
		} 

		Updating = true;


		boolean doUpdate = false;
		if (Debug) System.out.println("Check for update action list");

		// Determine if update is needed
		if (LastUpdate == 0) {
			// Set update if it has never been run
			doUpdate = true;

		}

		// Check if the action list actually exists
		if (doUpdate == false) {
			doUpdate = !dosutil.fileExists(Application.getHomeDir() + "agents/agent_actions1.dta");
			if (Debug && doUpdate) System.out.println("Updating action list because table does not exist");
		}

		// Run update if the widget library metadata has been updated
		if (doUpdate == false) {
			doUpdate = charutil.ival(Application.getTokenValue("Widget_Library_Metadata_Updated")) > LastUpdate;
			if (Debug && doUpdate) System.out.println("Updating action list because metadata has been updated");
		}

		// Check development mode for changes in action list
		if (MainWin.isDevelopmentMode()) {
			if (Debug) System.out.println("Checking for action list in open widgets.  Files to check =" + arEditFilenames.size());

			int FileIndex;
			for (FileIndex = 0; FileIndex < arEditFilenames.size(); FileIndex++) {

				// Check the edit files to determine if they have been modified, indicating that the
				// action list may have changed
				if (arEditFilenames.get(FileIndex) != null) {
					File File = new File((String) arEditFilenames.get(FileIndex));
					if (File.exists()) {
						if (File.lastModified() > LastUpdate) {
							doUpdate = true;
							if (Debug) System.out.println("Updating action list because widget has been modified: " + (String) arEditFilenames.get(FileIndex));
						}
					}
				}
			}
		}


		// Exit if the call did not specifically request an update, and if no
		// files require update
		if ((ForceUpdate == false) && (doUpdate == false)) {
			// No updates required, don't update cache
			if (Debug) System.out.println("Action list is up to date");
			Updating = false;
			return true;
		} 


		MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 3, "updateActionList started.  ForceUpdate=" + ForceUpdate);


		// Open the actions table
		TAspectDriver Driver = new TAspectDriver("Aspect_Agent_Action", 1, true, false, "");

		// Create table of all of the actions in the actions database table
		if (Debug) System.out.println("Creating table of existing actions");
		hashActions.clear();

		int RecordIndex;
		int RecordCount = Driver.getAbsoluteRecordCount();

		for (RecordIndex = 0; RecordIndex < RecordCount; RecordIndex++ ) {
			// Do for all records
			boolean Deleted=((Boolean)Driver.getFieldAbsolute("Deleted", RecordIndex)).booleanValue();

			if (!Deleted) {
				String ActionName=(String)Driver.getFieldAbsolute("Name", RecordIndex);

				// Create table for first instance, and delete all others
				if (hashActions.containsKey(ActionName.toUpperCase())) {
					Driver.putFieldAbsolute("Deleted", RecordIndex, new Boolean(true));
				} else {
					// Create action
					TAction Action = new TAction();
					Action.DiskIndex=RecordIndex;
					Action.Name =ActionName;
					Action.Document_ID = (String) Driver.getFieldAbsolute("Document_ID", RecordIndex);
					Action.Widget_Name = (String) Driver.getFieldAbsolute("Widget_Name", RecordIndex);
					Action.Container_Item_ID = (String) Driver.getFieldAbsolute("Container_Item_ID", RecordIndex);
					Action.Params = (String) Driver.getFieldAbsolute("Params", RecordIndex);
					Action.Visibility = (String) Driver.getFieldAbsolute("Visibility", RecordIndex);

					// Add to hash table
					hashActions.put(Action.Name.toUpperCase(), Action);
					if (Debug) System.out.println("Added action: " + Action.toString());
				}
			}
		}

		if (Debug) System.out.println("Found " + hashActions.size() + " existing actions");

		// Clear edit file list, it will be rebuilt
		arEditFilenames.clear();


		// Open the widget library metadata table
		TAspectDriver FieldsDriver = new TAspectDriver("Widget_Library_Metadata", 0, true, false, "");

		//Loop through all documents, get action list from each
		RecordCount = FieldsDriver.getAbsoluteRecordCount();

		for (RecordIndex = 0; RecordIndex < RecordCount; RecordIndex++ ) {

			// Get document files, if it has actions in it
			boolean ContainsActions = ((Boolean) FieldsDriver.getFieldAbsolute("ContainsAgenTActions", RecordIndex)).booleanValue();
			if (ContainsActions) {

				// Get action list content
				String Library_ID = (String) FieldsDriver.getFieldAbsolute("Library_ID", RecordIndex);
				String WidgetName = (String) FieldsDriver.getFieldAbsolute("Name", RecordIndex);

				String Key = "DocumentID=" + Library_ID + "&Widget=" + WidgetName + "&ContainerItemID=action_list&action_list=true";
				String Content = TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), Key, false, "127.0.0.1", "");

				Content = Content.trim();


				//*********************************
				//Detect invalid recipient bug

				if (Content.toUpperCase().indexOf("INVALID RECIPIENT") >= 0) {
					MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 4, "Invalid content for params: " + Key);
					MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 4, "Content: " + Content);
					MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 4, "Making another attempt");

					//Attempt to fix problem by adding random string to force new results.
					Key += "&RAND=" + TPasswordService.generateSalt(4);
					Content = TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), Key, false, "127.0.0.1", "");

					Content = Content.trim();
					if (Content.toUpperCase().indexOf("INVALID RECIPIENT") >= 0) {
						MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 4, "Content is invalid after retry: " + Content);
					} else {
						MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 4, "Content is valid after retry: " + Content);
					}
				}

				if (MainWin.isDevelopmentMode()) {
					// Add entry to edit filename list
					arEditFilenames.add(Application.getHomeDir() + "cache/WidgetEdit_" + Library_ID + "_" + WidgetName + ".html");
				}

				if (Debug) {
					System.out.println("Found action list in " + Library_ID + "_" + WidgetName);
					System.out.println("Contents");
					System.out.println("-----------------------------");
					System.out.println(Content);
					System.out.println("-----------------------------");
				}

				// Remove return character
				Content = charutil.removeChar(Content, '\r');

				// Get list of actions from content
				String[] Actions = charutil.getSubStringArray(Content, '\n', true);

				// Loop through list of actions, add to action table if not already present
				if ((Actions != null) && (Actions.length > 0)) {

					int ActionsIndex;
					for (ActionsIndex = 0; ActionsIndex < Actions.length; ActionsIndex++) {
						// Add actions
						String[] Action = charutil.getSubStringArray(Actions[ActionsIndex], ',', true);
						if ((Action != null) && (Action.length >= 4)) {
							String Group = Action[0].trim();
							String ActionName = Action[1].toUpperCase().trim();
							String ActionNameOriginal = Action[1].trim();
							String Container_Item_ID = Action[2].trim();
							// The key variable is reused to hold the action params
							Key = Action[3].trim();
							String Visibility = (Action.length > 4) ? Action[4] : "public";

							TAction ActionRecord = null;
							int ActionRecord_Index = -1;

							if (hashActions.containsKey(ActionName)) {
								// Get action record if it already exists
								ActionRecord = (TAction) hashActions.get(ActionName);
								ActionRecord_Index = ActionRecord.DiskIndex;
								if (Debug) System.out.println("Action already exists: " + Action[1]);
							} else { 
								// Create a new action record
								ActionRecord_Index = Driver.initializeNewRecord();
								ActionRecord = new TAction();
								ActionRecord.Name = "";
								ActionRecord.DiskIndex = ActionRecord_Index;
								hashActions.put(ActionName, ActionRecord);
								if (Debug) System.out.println("Adding new action: " + Action[1]);
							}


							// Update action fields
							if (!ActionRecord.Group.equalsIgnoreCase(Group)) {
								ActionRecord.Group = Group;
								Driver.putFieldAbsolute("Group", ActionRecord_Index, Group);
							}

							if (!ActionRecord.Name.equalsIgnoreCase(ActionNameOriginal)) {
								ActionRecord.Name = ActionNameOriginal;
								Driver.putFieldAbsolute("Name", ActionRecord_Index, ActionNameOriginal);
							}

							if (!ActionRecord.Document_ID.equalsIgnoreCase(Library_ID)) {
								ActionRecord.Document_ID = Library_ID;
								Driver.putFieldAbsolute("Document_ID", ActionRecord_Index, Library_ID);
							}

							if (!ActionRecord.Widget_Name.equalsIgnoreCase(WidgetName)) {
								ActionRecord.Widget_Name = WidgetName;
								Driver.putFieldAbsolute("Widget_Name", ActionRecord_Index, WidgetName);
							}

							if (!ActionRecord.Container_Item_ID.equalsIgnoreCase(Container_Item_ID)) {
								ActionRecord.Container_Item_ID = Container_Item_ID;
								Driver.putFieldAbsolute("Container_Item_ID", ActionRecord_Index, Container_Item_ID);
							}

							if (!ActionRecord.Params.equalsIgnoreCase(Key)) {
								ActionRecord.Params = Key;
								Driver.putFieldAbsolute("Params", ActionRecord_Index, Key);
							}

							if (!ActionRecord.Visibility.equalsIgnoreCase(Visibility)) {
								ActionRecord.Visibility = Visibility;
								Driver.putFieldAbsolute("Visibility", ActionRecord_Index, Visibility);
							}

							// Show that the record exists
							ActionRecord.Exists = true;

						} else {
							MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 4, "Invalid action in content: " + Actions[ActionsIndex]);
							MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 3, "Params=" + Key);
						}
					}
				}  else {
					MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 3, "No actions in: " + Key);
				}
			}
		}

		// Remove unneeded actions
		if (Debug) System.out.println("Removing unused actions");

		Enumeration ActionTable_Enum = hashActions.keys();
		while (ActionTable_Enum.hasMoreElements()) {
			String MapKey = (String) ActionTable_Enum.nextElement();
			TAction Action = (TAction) hashActions.get(MapKey);

			if (Debug) System.out.println("Checking action: " + Action.toString());

			if (!Action.Exists) {
				// Delete record
				Driver.putFieldAbsolute("Deleted", Action.DiskIndex, new Boolean(true));
				if (Debug) System.out.println("Removing: " + MapKey);
				MainWin.appendToLog("TActionList", "updateActionList", Thread.currentThread(), null, 3, "Removing action: " + Action.toString());

				// Remove from actions table
				hashActions.remove(MapKey);
			}
		}

		Driver.dispose();
		FieldsDriver.dispose();

		LastUpdate = new Date().getTime();
		Updating = false;

		return true;
	}

}
