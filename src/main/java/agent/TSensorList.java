/*
 * Keeps a static map of sensors loaded from the Aspect_Agent_Sensor table, keyed by upper-cased
 * name, and keeps that table in step with the sensor lists that widget libraries publish.
 * getSensor loads the map lazily on first use; on a miss it purges expired cache objects, forces
 * updateSensorList and looks again. updateSensorList decides whether a rebuild is due, reloads the
 * map from the table and asks each library flagged ContainsAgentSensors for its list. It then
 * creates or updates one record per listed line and marks deleted every record that no library
 * listed. The map, the watched edit-file list, LastUpdate and the Updating flag are shared static
 * state.
 */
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

public class TSensorList 
{
	private static TMainWin MainWin=Aspect.MainWin;
	private static TApplication Application=MainWin.Application;

	private static boolean Debug=false;

	/**
	 * Upper-cased sensor name to TSensor, so lookups ignore letter case.
	 */
	private static Hashtable hashSensors=new Hashtable();
	/**
	 * Paths of widget edit cache files, filled only in development mode, whose modification times
	 * can trigger the next rebuild.
	 */
	private static ArrayList arEditFilenames=new ArrayList();
	/**
	 * Time in milliseconds of the last completed rebuild; 0 means no rebuild has run, which forces
	 * one.
	 */
	private static long LastUpdate=0;
	/**
	 * True while an update runs; a call that finds it set returns false and does nothing.
	 */
	private static boolean Updating=false;


	/**
	 * Loads every non-deleted record into the map without clearing it first; getSensor calls it
	 * only when the map is empty.
	 */
	public static void initializeHashtable()
	{
		String tablename;
		TAspectDriver TD;
		int index,icx;
		TSensor S;
		String name;

		MainWin.appendToLog("TSensorList","initializeHashtable",Thread.currentThread(),null,3,"Initializing sensor list");

		tablename="Aspect_Agent_Sensor";
		TD=new TAspectDriver(tablename,1,true,false,"");
		index=TD.getAbsoluteRecordCount();
		for (icx=0;icx<index;icx++)
			if ((Boolean) TD.getFieldAbsolute("Deleted",icx)==false)
			{
				name=(String) TD.getFieldAbsolute("Name",icx);

				// A later record with a name already loaded is marked Deleted in the table. For
				// example, with Temp at record 3 and TEMP at record 7, record 7 is deleted and the
				// map keeps record 3.
				if (hashSensors.containsKey(name.toUpperCase()))
					TD.putFieldAbsolute("Deleted",icx,new Boolean(true));
				else
				{
					S=new TSensor();
					S.DiskIndex=icx;
					S.Name=name;
					S.Document_ID=(String) TD.getFieldAbsolute("Document_ID",icx);
					S.Widget_Name=(String) TD.getFieldAbsolute("Widget_Name",icx);
					S.Container_Item_ID=(String) TD.getFieldAbsolute("Container_Item_ID",icx);
					S.Params=(String) TD.getFieldAbsolute("Params",icx);
					S.Visibility=(String) TD.getFieldAbsolute("Visibility",icx);
					S.DataType=(String) TD.getFieldAbsolute("DataType",icx);

					hashSensors.put(S.Name.toUpperCase(),S);

					if (Debug)
						System.out.println("Added sensor: "+S.toString());
				}
			}

		TD.dispose();
	}


	/**
	 * name must not be null. Returns null if the sensor is still missing after the forced update.
	 */
	public static synchronized TSensor getSensor(String name)
	{
		TSensor S;
		String key;

		if (hashSensors.size()==0)
			initializeHashtable();

		key=name.toUpperCase();

		if (hashSensors.containsKey(key))
			S=(TSensor) hashSensors.get(key);
		else
		{
			MainWin.appendToLog("TSensorList","getSensor",Thread.currentThread(),null,4,"Error: Could not locate sensor: "+name+".  Forcing update of sensor list.");

			// Purge expired cache objects before forcing the update
			TFormulaEvaluator.getCache().purgeExpiredObjects(true);

			updateSensorList(true);

			key=name.toUpperCase();

			if (hashSensors.containsKey(key))
				S=(TSensor) hashSensors.get(key);
			else
				S=null;
		}

		return(S);
	}




	/**
	 * Returns false only when an update is already running; otherwise it returns true, whether or
	 * not a rebuild took place.
	 */
	public static synchronized boolean updateSensorList(boolean force_update)
	{
		int icx,icy,index;
		int sensor_disk_index;
		String document_id,widget_name;
		boolean update_needed;

		if (Updating)
		{
			MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,3,"updateSensorList aborted because another instance is running");
			return(false);
		}

		Updating=true;

		update_needed=false;

		// Checks for a rebuild run in this order: no earlier rebuild, a missing
		// agents/agent_sensors1.dta file, then a newer library metadata token.
		if (LastUpdate==0)
			update_needed=true;

		//if file does not exist then update
		if (!update_needed)
		{
			update_needed=false;
			if (!dosutil.fileExists(Application.getHomeDir()+"agents/agent_sensors1.dta"))
			{
				update_needed=true;
				if (Debug && update_needed)
					System.out.println("Updating sensor list because table does not exist");
			}
		}

		//if widget library metadata has been updated then update
		if (!update_needed)
		{
			update_needed=false;
			// The token is converted with charutil.ival and compared with LastUpdate in
			// milliseconds.
			if (charutil.ival(Application.getTokenValue("Widget_Library_Metadata_Updated"))>LastUpdate)
			{
				update_needed=true;
				if (Debug && update_needed)
					System.out.println("Updating sensor list because metadata has been updated");
			}
		}

		//For development work if a widget has been changed since the last update then update
		if (MainWin.isDevelopmentMode())
		{
			if (Debug)
				System.out.println("Checking for sensor list in open widgets.  Files to check ="+arEditFilenames.size());
			// The watched files come from the previous rebuild; this check runs even when an
			// update is already known to be needed.
			for (icx=0;icx<arEditFilenames.size();icx++)
			{
				if (arEditFilenames.get(icx)!=null)
				{
					File F=new File((String) arEditFilenames.get(icx));
					if (F.exists())
						if (F.lastModified()>LastUpdate)
						{
							update_needed=true;
							if (Debug && update_needed)
								System.out.println("Updating sensor list because widget has been modified: "+(String) arEditFilenames.get(icx));
						}
				}
			}
		}

		// Always update when forced
		if (force_update)
			update_needed=true;

		if (!update_needed)
		{
			if (Debug)
				System.out.println("Sensor list is up to date");
			Updating=false;
			return(true);
		}


		//Open sensor table
		TAspectDriver TD=new TAspectDriver("Aspect_Agent_Sensor",1,true,false,"");


		//rebuild list of existing sensors from the table
		if (Debug)
			System.out.println("Creating table of existing sensors");
		// Clearing the map drops the old TSensor objects, so every reloaded sensor starts with
		// Exists false; the removal sweep at the end depends on this.
		hashSensors.clear();

		index=TD.getAbsoluteRecordCount();
		for (icx=0;icx<index;icx++)
			if ((Boolean) TD.getFieldAbsolute("Deleted",icx)==false)
			{
				String sensor_name=(String) TD.getFieldAbsolute("Name",icx);

				// Duplicate names are handled as in initializeHashtable: later records are marked
				// Deleted.
				if (hashSensors.containsKey(sensor_name.toUpperCase()))
					TD.putFieldAbsolute("Deleted",icx,new Boolean(true));
				else
				{
					TSensor S=new TSensor();
					S.DiskIndex=icx;
					S.Name=sensor_name;
					S.Document_ID=(String) TD.getFieldAbsolute("Document_ID",icx);
					S.Widget_Name=(String) TD.getFieldAbsolute("Widget_Name",icx);
					S.Container_Item_ID=(String) TD.getFieldAbsolute("Container_Item_ID",icx);
					S.Params=(String) TD.getFieldAbsolute("Params",icx);
					S.Visibility=(String) TD.getFieldAbsolute("Visibility",icx);
					S.DataType=(String) TD.getFieldAbsolute("DataType",icx);

					hashSensors.put(S.Name.toUpperCase(),S);

					if (Debug)
						System.out.println("Added sensor: "+S.toString());
				}
			}


		if (Debug)
			System.out.println("Found "+hashSensors.size()+" existing sensors");

		//loop through all libraries that contain agent sensors
		arEditFilenames.clear();

		// Cleared just before, so only libraries seen in this pass are watched next time.
		TAspectDriver libTD=new TAspectDriver("Widget_Library_Metadata",0,true,false,"");

		index=libTD.getAbsoluteRecordCount();
		for (icx=0;icx<index;icx++)
			if ((Boolean) libTD.getFieldAbsolute("ContainsAgentSensors",icx)==true)
			{
				document_id=(String) libTD.getFieldAbsolute("Library_ID",icx);
				widget_name=(String) libTD.getFieldAbsolute("Name",icx);

				// For Library_ID L1 and Name W, the request is
				// DocumentID=L1&Widget=W&ContainerItemID=sensor_list&sensor_list=true.
				String params="DocumentID="+document_id+"&Widget="+widget_name+"&ContainerItemID=sensor_list&sensor_list=true";
				String content=TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),params,false,"127.0.0.1","").trim();

				//Test for problem getting content
				if (content.toUpperCase().indexOf("INVALID RECIPIENT")>=0){
					MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,4,"Invalid content for params: "+params);
					MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,4,"Content: "+content);
					MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,4,"Making another attempt");

					// A random RAND value makes the retry's request string differ from the first
					// attempt. The content is processed whether or not the retry succeeds.
					params=params+"&RAND="+TPasswordService.generateSalt(4);
					content=TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),params,false,"127.0.0.1","").trim();
					if (content.toUpperCase().indexOf("INVALID RECIPIENT")>=0)
						MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,4,"Content is invalid after retry: "+content);
					else
						MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,4,"Content is valid after retry: "+content);
				}

				if (MainWin.isDevelopmentMode())
					arEditFilenames.add(Application.getHomeDir()+"cache/WidgetEdit_"+document_id+"_"+widget_name+".html");

				String[] ar;
				String[] ar2;

				if (Debug)
				{
					System.out.println("Found sensor list in "+document_id+"_"+widget_name);
					System.out.println("Contents");
					System.out.println("-----------------------------");
					System.out.println(content);
					System.out.println("-----------------------------");
				}

				//remove all carriage return characters
				content=charutil.removeChar(content,'\r');

				// Each line has comma-separated fields: group, name, container item ID, params,
				// optional visibility and optional data type. For example, Stats,Temp,item7,unit=C
				// gives key TEMP, container item7, params unit=C, visibility public and type text.
				ar=charutil.getSubStringArray(content,'\n',true);

				if (ar==null || ar.length<=0)
					MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,3,"No sensors in: "+params);
				else
				{
					//for each sensor find its location in agent_sensor table and update record
					for (icy=0;icy<ar.length;icy++)
					{
						ar2=charutil.getSubStringArray(ar[icy],',',true);

						// Lines with fewer than four fields are logged and skipped.
						if (ar2!=null && ar2.length>=4)
						{
							String group,key,name,container_item_id,visibility,data_type;
							TSensor S;

							group=ar2[0].trim();
							key=ar2[1].toUpperCase().trim();
							name=ar2[1].trim();
							container_item_id=ar2[2].trim();
							params=ar2[3].trim();

							// Visibility and data type are not trimmed, unlike the first four
							// fields.
							if (ar2.length>4)
								visibility=ar2[4];
							else
								visibility="public";

							if (ar2.length>5)
								data_type=ar2[5];
							else
								data_type="text";

							//find existing record with the same name if exists
							S=null;
							sensor_disk_index=-1;
							// An existing sensor keeps its DiskIndex, so its record is updated in
							// place.
							if (hashSensors.containsKey(key))
							{
								S=(TSensor) hashSensors.get(key);
								sensor_disk_index=S.DiskIndex;
								if (Debug)
									System.out.println("Sensor already exists: "+ar2[1]+" Visibility="+visibility);
							}
							

							//If new sensor
							if (S==null)
							{
								// Create a new sensor
								sensor_disk_index=TD.initializeNewRecord();
								S=new TSensor();
								// The empty name makes the name comparison below always differ, so
								// the new record gets its name written; the other fields start
								// empty and are written in the same way.
								S.Name="";
								S.DiskIndex=sensor_disk_index;
								hashSensors.put(ar2[1].toUpperCase(),S);
								if (Debug)
									System.out.println("Adding new sensor: "+ar2[1]+" Visibility="+visibility);
							}
							
								
							//Update fields which have changed from existing sensor
							if (!S.Group.equalsIgnoreCase(group))
							{
								S.Group=group;
								TD.putFieldAbsolute("Group",sensor_disk_index,group);
							}

							if (!S.Name.equalsIgnoreCase(name))
							{
								S.Name=name;
								TD.putFieldAbsolute("Name",sensor_disk_index,name);
							}

							if (!S.Document_ID.equalsIgnoreCase(document_id))
							{
								S.Document_ID=document_id;
								TD.putFieldAbsolute("Document_ID",sensor_disk_index,document_id);
							}

							if (!S.Widget_Name.equalsIgnoreCase(widget_name))
							{
								S.Widget_Name=widget_name;
								TD.putFieldAbsolute("Widget_Name",sensor_disk_index,widget_name);
							}

							if (!S.Container_Item_ID.equalsIgnoreCase(container_item_id))
							{
								S.Container_Item_ID=container_item_id;
								TD.putFieldAbsolute("Container_Item_ID",sensor_disk_index,container_item_id);
							}

							if (!S.Params.equalsIgnoreCase(params))
							{
								S.Params=params;
								TD.putFieldAbsolute("Params",sensor_disk_index,params);
							}

							if (!S.Visibility.equalsIgnoreCase(visibility))
							{
								S.Visibility=visibility;
								TD.putFieldAbsolute("Visibility",sensor_disk_index,visibility);
							}
							
							if (!S.DataType.equalsIgnoreCase(data_type))
							{
								S.DataType=data_type;
								TD.putFieldAbsolute("DataType",sensor_disk_index,data_type);
							}

							// Marks the sensor as still listed. If a later library lists the same
							// name, it overwrites this same record.
							S.Exists=true;
						}
						else
						{
							MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,4,"Invalid sensor in content: "+ar[icy]);
							MainWin.appendToLog("TSensorList","updateSensorList",Thread.currentThread(),null,3,"Params="+params);
						}
					}
				}
			}

		//Remove any sensors that were not found in the sensor lists
		if (Debug)
			System.out.println("Removing unused sensors");
		Enumeration en;

		// Every sensor that no library listed in this pass is marked Deleted in the table and
		// removed from the map.
		for (en=hashSensors.keys();en.hasMoreElements();)
		{
			String key=(String) en.nextElement();
			TSensor S=(TSensor) hashSensors.get(key);

			if (Debug)
				System.out.println("Checking sensor: "+S.toString());

			if (!S.Exists)
			{
				TD.putFieldAbsolute("Deleted",S.DiskIndex,new Boolean(true));

				if (Debug)
					System.out.println("Removing: "+key);
				hashSensors.remove(key);
			}
		}

		//free table
		TD.dispose();

		//free library table
		libTD.dispose();

		// Set only after a full rebuild; edit files modified after this time trigger the next
		// update.
		LastUpdate=new java.util.Date().getTime();

		Updating=false;

		return(true);
	}
}
