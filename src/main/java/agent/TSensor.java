/*
 * Holds one sensor's stored record and fetches its value, description, parameter list and return
 * text through the formula evaluator's content cache. Each query builds a request string from
 * Document_ID, Widget_Name, Container_Item_ID and the stored Params. It then adds a flag naming
 * the kind of request and passes the string to getCachedContent with the application's hash ID.
 * The package-private fields are filled and kept current by TSensorList.
 */
package agent;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Date;

import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TSensor 
{
	/**
	 * Both statics are read once when the class loads, so Aspect.MainWin must already be set by
	 * then or the next line throws a NullPointerException during class initialization.
	 */
	private static TMainWin MainWin=Aspect.MainWin;
	private static TApplication Application=MainWin.Application;

	String Group="";
	String Name="";
	String Document_ID="";
	String Widget_Name="";
	String Container_Item_ID="";
	String Params="";
	String Visibility="";
	String DataType="";
	/**
	 * Absolute record index in the Aspect_Agent_Sensor table, or -1 until a record is assigned.
	 */
	int DiskIndex=-1;
	/**
	 * Set to true by TSensorList.updateSensorList when a library still lists this sensor; any
	 * sensor still false at the end of that pass is deleted.
	 */
	boolean Exists=false;


	/**
	 * Caller args go after the stored Params. For example, with Document_ID D1, widget W, item I,
	 * empty Params and args x=1, the request becomes
	 * DocumentID=D1&Widget=W&ContainerItemID=I&x=1&SensorExec=true&ThreadName=Sensor_D1:W:I: with
	 * a trailing colon.
	 */
	public String getValue(String args)
	{
		String params="DocumentID="+Document_ID+"&Widget="+Widget_Name+"&ContainerItemID="+Container_Item_ID;
		if (Params.length()>0)
			params+="&"+Params;
		if (args.length()>0)
			params+="&"+args;
		
		params+="&SensorExec=true";

		String params2 = params + "&ThreadName=Sensor_" + Document_ID + ":" + Widget_Name + ":" + Container_Item_ID + ":" + Params;
		// The same instance ID goes on both the start and completion log entries so they can be
		// paired.
		long instanceID = TExecScript.getNewScriptInstance();
		Aspect.MainWin.appendToLog("TSensor", "getValue", Thread.currentThread(), null, 26,
			"Sensor Start: " + Name, Widget_Name, Name, 2, params2, 0, instanceID);
		long start = new java.util.Date().getTime();
		String sensor_value = (TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), params2, false, "127.0.0.1", ""));
		// The log shows at most the first 64 characters of the trimmed result and the elapsed
		// milliseconds since start; a null result would throw here.
		Aspect.MainWin.appendToLog("TSensor", "getValue", Thread.currentThread(), null, 27,
			"Sensor Complete: " + sensor_value.trim().substring(0, Math.min(sensor_value.trim().length(), 64)),
			Widget_Name, Name, 2, params2, new java.util.Date().getTime() - start, instanceID);

		// Leading and trailing CRLF pairs are removed one pair at a time before the final trim.
		while (sensor_value.startsWith("\r\n"))
			sensor_value=sensor_value.substring(2);
		while (sensor_value.endsWith("\r\n"))
			sensor_value=sensor_value.substring(0,sensor_value.length()-2);

		return(sensor_value.trim());
	}


	/**
	 * Uses the same base request with the SensorDescription flag, but without caller args, thread
	 * name or host.
	 */
	public String getDescription()
	{
		String params="DocumentID="+Document_ID+"&Widget="+Widget_Name+"&ContainerItemID="+Container_Item_ID;
		if (Params.length()>0)
			params+="&"+Params;

		params+="&SensorDescription=true";

		String sensor_value=(TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),params,false,"",""));
		while (sensor_value.startsWith("\r\n"))
			sensor_value=sensor_value.substring(2);
		while (sensor_value.endsWith("\r\n"))
			sensor_value=sensor_value.substring(0,sensor_value.length()-2);

		return(sensor_value.trim());
	}

	public String getParams(boolean as_table)
	{
		boolean first_iteration;
		String sensor_value;

		String params="DocumentID="+Document_ID+"&Widget="+Widget_Name+"&ContainerItemID="+Container_Item_ID;
		if (Params.length()>0)
			params+="&"+Params;

		params+="&SensorParams=true";

		sensor_value=(TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),params,false,"",""));

		first_iteration=true;
		do
		{
			// trim already removes CR and LF at both ends, so the checks below match nothing and
			// the loop leaves on its first pass.
			sensor_value=sensor_value.trim();

			if (sensor_value.startsWith("\r\n"))
			{
				sensor_value=sensor_value.substring(2);
				first_iteration=false;
			}

			if (sensor_value.endsWith("\r\n"))
			{
				sensor_value=sensor_value.substring(0,sensor_value.length()-2);
				first_iteration=false;
			}
		
			//if no change to sensor value then break
			if (first_iteration)
				break;
		} while(true);

		//format each "name - description" line as a row of an HTML table
		if (as_table)
		{
			// A reply of "none", in any letter case, becomes a one-cell table.
			if (sensor_value.trim().equalsIgnoreCase("none"))
				sensor_value="<table><tr><td>None</td></tr></table>";
			else
			{
				// CRLF is normalized to LF so each line splits cleanly. A line such as
				// rows-max-count splits on '-' into rows and max-count; the first piece becomes
				// the name cell and the rest are rejoined with '-' as the description. Lines
				// without a '-' are dropped. If the split returns null, the normalized text is
				// returned without table markup.
				sensor_value=charutil.replaceAllSubstrings(sensor_value,"\r\n","\n");
				String[] ar=charutil.getSubStringArray(sensor_value,'\n',false);

				if (ar!=null)
				{
					sensor_value="<table>";

					for (int icx=0;icx<ar.length;icx++)
					{
						if (ar[icx].trim().length()>0)
						{
							String[] ar2=charutil.getSubStringArray(ar[icx],'-',false);

							if (ar2!=null && ar2.length>1)
							{
								sensor_value=sensor_value+"<tr>";
								sensor_value=sensor_value+"<td>"+ar2[0].trim()+"</td>";
								sensor_value=sensor_value+"<td>";

								for (int icy=1;icy<ar2.length;icy++)
								{
									if (icy>1)
										sensor_value=sensor_value+"-";

									sensor_value=sensor_value+ar2[icy];
								}

								sensor_value=sensor_value+"</td></tr>";
							}
						}
					}

					sensor_value=sensor_value+"</table>";
				}
			}
		}

		return(sensor_value.trim());
	}

	public String getDataType()
	{
		return(DataType);
	}

	/**
	 * Only trimmed, and no caller args or thread name are sent.
	 */
	public String getReturns()
	{
		String params="DocumentID="+Document_ID+"&Widget="+Widget_Name+"&ContainerItemID="+Container_Item_ID;
		if (Params.length()>0)
			params+="&"+Params;

		params+="&SensorReturns=true";

		String sensor_value=(TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),params,false,"",""));
		sensor_value=sensor_value.trim();

		return(sensor_value);
	}

	
	/**
	 * Used in debug output; Group, Visibility and DataType are left out.
	 */
	public String toString()
	{
		return("Name:"+Name+" Doc:"+Document_ID+" Widget:"+Widget_Name+" Item:"+Container_Item_ID+" Params:"+Params+" Exists:"+Exists+" Index:"+DiskIndex);
	}
}
