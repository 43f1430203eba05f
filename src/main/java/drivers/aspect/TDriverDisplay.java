/*
 * Builds the settings of a data display (up to four sort fields with their order, subtotals, grand
 * totals, a filter, selected fields, three pivot pairs and a chart type) and renders the HTML
 * dialog that edits them. The first constructor tries, in order, a saved display named by
 * DISPLAYID, one named by DISPLAY, the remembered default and the first used record for this
 * metadata. If none is found, it copies include-tag arguments into hashDisplayOptions instead.
 * Saved displays live in the widget metadata file, with each record's Name made of the metadata
 * string followed by the display name. The getters prefer an XDISPLAY* include option over the
 * stored display option, and toHtmlDialog fills placeholders in an HTML template cached in static
 * fields shared by every instance.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCacheWidget;

import collections.TComboBoxColl;

import drivers.files.TBinaryFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.netutil;
import utility.objectutil;

public class TDriverDisplay 
{
	/**
	 * Both statics are read once, when the class is initialized, so Aspect.MainWin must already be
	 * set before this class is first used.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = MainWin.Application;
	/**
	 * Every log and console dump in this class is guarded by this flag.
	 */
	private boolean Debug = false;
	String sDriverID;
	String sParentDocumentID;
	String sParentWidget;
	String sContainerItemID;
	String sUserAgent = null;
	/**
	 * When non-empty, this string is used as the metadata key in place of the one built from the
	 * driver, document, widget and container item IDs.
	 */
	public String sMetadata = "";
	/**
	 * Holds the display name without its metadata prefix; "New Display" is the placeholder when no
	 * saved display applies, and the value "none" (any case) turns off every saved-display lookup.
	 */
	String sDisplayName = "New Display";
	boolean bDialogHeader = false;
	
	/**
	 * Keys are upper case and values are strings; it is filled from a loaded display or from
	 * include-tag arguments, plus the SUBTOTALFIELDSn entries derived by setSubtotalArguments.
	 */
	public Hashtable hashDisplayOptions = new Hashtable();
	/**
	 * Include-tag arguments keyed by upper-case names; the dialog constructor leaves this null,
	 * which is why every getter checks for null before reading an XDISPLAY* override.
	 */
	private Hashtable hashDriverIncludeOptions = null;
	/**
	 * The templates are shared by all instances and filled lazily by initializeHtmlTemplate.
	 */
	private static String sHtmlTemplateDesktop = null;
	private static String sHtmlTemplateMobile = null;
	Hashtable hashLibraryServers = null;
	Hashtable hashLibraryDocumentID = null;
	
	
	/**
	 * Both hashPassedOptions and Metadata must be non-null, because containsKey and trim are
	 * called on them directly.
	 */
	public TDriverDisplay(String DriverID, String DocumentID, String Widget, String ContainerItemID, String UserAgent, Hashtable hashPassedOptions, String Metadata)
	{
		sDriverID = DriverID;
		sParentDocumentID = DocumentID;
		sParentWidget = Widget;
		sContainerItemID = ContainerItemID;
		sUserAgent = UserAgent;
		hashDriverIncludeOptions = hashPassedOptions;
		sMetadata = Metadata.trim();
		
		if (hashDriverIncludeOptions.containsKey("DIALOGHEADER"))
			bDialogHeader = charutil.boolval(charutil.removeQuotes((String)hashDriverIncludeOptions.get("DIALOGHEADER")));
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
					"TDriverDisplay init with DriverID="+sDriverID+" DocumentID="+sParentDocumentID+" Widget="+sParentWidget+" ContainerItemID="+sContainerItemID);
		if (Debug)
			outputToConsole("hashDriverIncludeOptions", hashDriverIncludeOptions);

		int i;
		String sDisplayID;
		boolean bInitDisplay = false;
		// Starts from an empty option set so that only the chosen source (a saved display or the
		// include arguments) fills it.
		hashDisplayOptions = new Hashtable();
		//
		//	See if we have a named display to load
		//
		if (hashDriverIncludeOptions.containsKey("DISPLAY"))
			sDisplayName = charutil.removeQuotes((String)hashDriverIncludeOptions.get("DISPLAY"));

		// A DISPLAYID lookup is skipped when DISPLAY is "none", which makes the include-tag
		// arguments the only source.
		if (hashDriverIncludeOptions.containsKey("DISPLAYID") && (sDisplayName.equalsIgnoreCase("none") == false))
		{
			sDisplayID = charutil.removeQuotes((String)hashDriverIncludeOptions.get("DISPLAYID"));
			// The container item ID is filled before displayExists and loadDisplay run, because
			// getMetadata builds the lookup key from it when no explicit metadata was passed.
			if ((sContainerItemID.length() == 0) && hashDriverIncludeOptions.containsKey("CONTAINERITEMID"))
				sContainerItemID = charutil.removeQuotes((String)hashDriverIncludeOptions.get("CONTAINERITEMID"));
			// getDisplayName returns "" for an unknown ID, so displayExists then looks for a
			// record whose Name equals the bare metadata string.
			sDisplayName = getDisplayName(sDisplayID);
			if (displayExists(sDisplayName))
			{
				if (Debug)
					MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
						"TDriverDisplay init with DisplayID="+sDisplayID+" Found display named "+sDisplayName);
				loadDisplay(sDisplayName);
				bInitDisplay = true;
			}
			else if (Debug)
				MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
					"TDriverDisplay init with Display="+sDisplayName+" (Display does not exist)");
		}
		else if (Debug)
			MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
					"TDriverDisplay init No display ID was specified for driver "+sDriverID);
		// Fallback chain: a named display comes first, then the remembered or first-used default,
		// and the include arguments come last.
		if (bInitDisplay == false)
		{
			if (hashDriverIncludeOptions.containsKey("DISPLAY"))
			{
				// DISPLAY is read again because the DISPLAYID branch above may have replaced
				// sDisplayName with a looked-up name.
				sDisplayName = charutil.removeQuotes((String)hashDriverIncludeOptions.get("DISPLAY"));
				if (sDisplayName.equalsIgnoreCase("none") == false)
				{
					if (displayExists(sDisplayName))
					{
						if (Debug)
							MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
								"TDriverDisplay init with Display="+sDisplayName+" (Display exists)");
						loadDisplay(sDisplayName);
						bInitDisplay = true;
					}
					else if (Debug)
						MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
							"TDriverDisplay init with Display="+sDisplayName+" (Display does not exist)");
				}
			}
			// "none" also suppresses the default lookup, so the include arguments below are used.
			if ((bInitDisplay == false) && (sDisplayName.equalsIgnoreCase("none") == false))
			{
				sDisplayName = getDefaultDisplay();
				if (sDisplayName.length() > 0)
				{
					if (Debug)
						MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
							"TDriverDisplay init using default display: "+sDisplayName);
					loadDisplay(sDisplayName);
					bInitDisplay = true;
				}
				else
				{
					if (Debug)
						MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
							"TDriverDisplay init could not find default display");
					// Keeps the placeholder name, so the dialog's display list and getMetadataID
					// see no match.
					sDisplayName = "New Display";
				}
			}
		}

		//
		//	If we have not been be able to initialize from a display then initialize from include tag arguments
		//
		if (bInitDisplay == false) 
		{
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
					"TDriverDisplay init initializing from include tag arguments");
			//
			//	Process SORT tag arguments
			//
			String sArg;
			// Four sort slots, each defaulting to field "0" (none) in ascending order "0".
			String sSortValues[] = new String[4];
			String sSortDescending[] = new String[4];
			for (i=0; i<sSortValues.length; i++)
			{
				sSortValues[i] = "0";
				sSortDescending[i] = "0";
			}
			if (hashDriverIncludeOptions.containsKey("SORT"))
			{
				sArg = charutil.removeQuotes((String)hashDriverIncludeOptions.get("SORT"));
				// Example: SORT="Store,-Date" gives SORT1=Store, SORTORDER1=0, SORT2=Date,
				// SORTORDER2=1, and slots 3 and 4 stay "0"; any fifth or later entry is ignored.
				String[] sSort = charutil.getSubStringArray(sArg, ',', true);
				if (sSort != null)
				{
					for (i=0; i<sSort.length; i++)
					{
						if (sSort[i].startsWith("-"))
						{
							if (i < sSortDescending.length)
								sSortDescending[i] = "1";
							sSort[i] = sSort[i].substring(1);
						}
						if (i < sSortValues.length)
							sSortValues[i] = sSort[i];
					}
				}
			}
			for (i=0; i<sSortValues.length; i++)
			{
				hashDisplayOptions.put("SORT"+Integer.toString(i+1), sSortValues[i]);
				hashDisplayOptions.put("SORTORDER"+Integer.toString(i+1), sSortDescending[i]);
			}
			//
			//	FIELDS
			//
			if (hashDriverIncludeOptions.containsKey("FIELDS"))
				hashDisplayOptions.put("SELECTEDFIELDS", charutil.removeQuotes((String)hashDriverIncludeOptions.get("FIELDS")));

			//
			//	DETAILS
			//
			if (hashDriverIncludeOptions.containsKey("DETAILS"))
			{
				boolean bSubtotalsOnly = charutil.boolval(charutil.removeQuotes((String)hashDriverIncludeOptions.get("DETAILS")));
				// DETAILS is inverted, so DETAILS=true stores SUBTOTALSONLY=false and
				// DETAILS=false stores true.
				bSubtotalsOnly = !bSubtotalsOnly;
				hashDisplayOptions.put("SUBTOTALSONLY", Boolean.toString(bSubtotalsOnly));
			}
			
			//
			//	GRAND TOTALS
			//
			if (hashDriverIncludeOptions.containsKey("GRANDTOTALS"))
				hashDisplayOptions.put("GRANDTOTALS", charutil.removeQuotes((String)hashDriverIncludeOptions.get("GRANDTOTALS")));

			//
			//	SUBTOTAL
			//
			String[] sSubtotal = new String[4];
			// Subtotal flags default to "false", and any value past the fourth in SUBTOTAL is
			// ignored.
			for (i=0; i<sSubtotal.length; i++)
				sSubtotal[i] = "false";
			if (hashDriverIncludeOptions.containsKey("SUBTOTAL"))
			{
				sArg = charutil.removeQuotes((String)hashDriverIncludeOptions.get("SUBTOTAL"));
				String[] sSub = charutil.getSubStringArray(sArg, ',', true);
				if (sSub != null)
				{
					for (i=0; (i<sSub.length) && (i<sSubtotal.length); i++)
						sSubtotal[i] = sSub[i];
				}
			}
			for (i=0; i<sSubtotal.length; i++)
				hashDisplayOptions.put("SUBTOTAL"+Integer.toString(i+1), sSubtotal[i]);
			// This must run after the SORT, SUBTOTAL and GRANDTOTALS entries are stored, because
			// it reads them back through getSubtotalFields and showGrandTotals.
			setSubtotalArguments();

			//
			//	FILTER
			//
			if (hashDriverIncludeOptions.containsKey("FILTER"))
				hashDisplayOptions.put("FILTER", charutil.removeQuotes((String)hashDriverIncludeOptions.get("FILTER")));
			
			//
			//	Chart parameters
			//
			if (hashDriverIncludeOptions.containsKey("CHARTTYPE"))
				hashDisplayOptions.put("CHARTTYPE", charutil.removeQuotes((String)hashDriverIncludeOptions.get("CHARTTYPE")));
			if (hashDriverIncludeOptions.containsKey("CHARTWIDTH"))
				hashDisplayOptions.put("CHARTWIDTH", charutil.removeQuotes((String)hashDriverIncludeOptions.get("CHARTWIDTH")));
			if (hashDriverIncludeOptions.containsKey("CHARTHEIGHT"))
				hashDisplayOptions.put("CHARTHEIGHT", charutil.removeQuotes((String)hashDriverIncludeOptions.get("CHARTHEIGHT")));
			if (hashDriverIncludeOptions.containsKey("CHARTLABELS"))
				hashDisplayOptions.put("CHARTLABELS", charutil.removeQuotes((String)hashDriverIncludeOptions.get("CHARTLABELS")));
			if (hashDriverIncludeOptions.containsKey("CHARTTITLE"))
				hashDisplayOptions.put("CHARTTITLE", charutil.removeQuotes((String)hashDriverIncludeOptions.get("CHARTTITLE")));
			if (hashDriverIncludeOptions.containsKey("CHARTSERIES"))
				hashDisplayOptions.put("CHARTSERIES", charutil.removeQuotes((String)hashDriverIncludeOptions.get("CHARTSERIES")));
			
		}
		if (Debug)
			outputToConsole("hashDisplayOptions", hashDisplayOptions);
	}

	/**
	 * Used for the display dialog: the display is found by widget record ID, and
	 * hashDriverIncludeOptions stays null, so every getter reads only the loaded display options.
	 */
	public TDriverDisplay(String DriverID, String DocumentID, String Widget, String ContainerItemID, String WidgetID, String UserAgent, String Metadata, boolean bDialogHeader)
	{
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
				"TDriverDisplay init for getDisplayDialog() with DocumentID="+DocumentID+" Widget="+Widget+" Item="+ContainerItemID+" WidgetID="+WidgetID+" Metadata="+Metadata);
		sDriverID = DriverID;
		sParentDocumentID = DocumentID;
		sParentWidget = Widget;
		sContainerItemID = ContainerItemID;
		sUserAgent = UserAgent;
		sMetadata = Metadata.trim();
		this.bDialogHeader = bDialogHeader;
		TBinaryFile fl = TCacheWidget.getWidgetMetadataDriver();
		String sWhere = "(ID=\""+WidgetID+"\")";
		// A miss is retried once after clearing the file buffer, so the display counts as not
		// found only if both attempts fail.
		int idx = fl.getMatchingRecord(sWhere, 0);
		if (idx < 0)
		{
			fl.clearBuffer();
			idx = fl.getMatchingRecord(sWhere, 0);
		}
		if (idx >= 0)
		{
			// Strips this instance's metadata prefix from the stored Name, giving the bare display
			// name that loadDisplay expects.
			sDisplayName = charutil.replaceAllSubstrings((String)fl.getField("Name", idx), getMetadata(), "");
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
					"TDriverDisplay init for getDisplayDialog() found display named: "+sDisplayName);
		}
		else
		{
			// With no record for WidgetID, the remembered default or the first used display for
			// this metadata is loaded; "" is passed on when neither exists.
			sDisplayName = getDefaultDisplay();
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "init", Thread.currentThread(), null, 10, 
					"TDriverDisplay init for getDisplayDialog() using default display: "+sDisplayName);
		}
		loadDisplay(sDisplayName);
	}
	
	/**
	 * Prints one numbered "key = value" line per entry in Hashtable enumeration order; every key
	 * must be a String because of the cast.
	 */
	public void outputToConsole(String sTitle, Hashtable hash)
	{
		String sKey;
		int idx = 0;
		System.out.println("--------------------------------");
		System.out.println("Dump hashtable: "+sTitle);
		System.out.println("--------------------------------");
		Enumeration enum1 = hash.keys();
		while (enum1.hasMoreElements())
		{
			sKey = (String)enum1.nextElement();
			System.out.println("\t "+idx+"\t"+sKey+" = "+hash.get(sKey));
			idx++;
		}
	}
	
	/**
	 * Returns false when no user agent was given; otherwise the result of netutil.isMobileDevice.
	 */
	public boolean isMobileDevice()
	{
		if (sUserAgent == null)
		{
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "isMobileDevice", Thread.currentThread(), null, 10, 
						"TDriverDisplay isMobileDevice returns false because no user agent specified");
			return false;
		}
		boolean bMobile = netutil.isMobileDevice(sUserAgent);
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "isMobileDevice", Thread.currentThread(), null, 10, 
					"TDriverDisplay isMobileDevice returns "+bMobile+" for user-agent="+sUserAgent);
		return bMobile;
	}
	
	/**
	 * Joins the IDs with '|' and a fixed "Mobile_false" suffix whatever bMobile is, so desktop and
	 * mobile share one key; for example, ("D1","Doc","W","7") gives "D1|Doc|W|7|Mobile_false".
	 */
	public static String getMetadata(String DriverID, String DocumentID, String Widget, String ContainerItemID, boolean bMobile)
	{
		return DriverID+"|"+DocumentID+"|"+Widget+"|"+ContainerItemID+"|Mobile_false";
	}
	
	/**
	 * An explicit metadata string from the constructor takes priority over the key computed from
	 * the IDs.
	 */
	public String getMetadata()
	{
		String sMetadata = "";
		if (this.sMetadata.length() > 0)
		{
			sMetadata = this.sMetadata;
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "getDisplayName", Thread.currentThread(), null, 10, 
						"TDriverDisplay getMetadata using Metadata string: "+sMetadata);
		}
		else
		{
			sMetadata = getMetadata(sDriverID, sParentDocumentID, sParentWidget, sContainerItemID, isMobileDevice());
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "getDisplayName", Thread.currentThread(), null, 10, 
						"TDriverDisplay getMetadata calculating metadata = "+sMetadata);
		}
		return sMetadata;
	}
	
	/**
	 * Returns "" when no record has this ID; the name is the record's Name minus that record's own
	 * Metadata field, so a Name of "D1|Doc|W|7|Mobile_falseSales" with that metadata gives
	 * "Sales".
	 */
	public String getDisplayName(String sWidgetID)
	{
		String sName = "";
		TBinaryFile fl = TCacheWidget.getWidgetMetadataDriver();
		String sWhere = "(ID=\""+sWidgetID+"\")";
		int idx = fl.getMatchingRecord(sWhere, 0);
		if (idx < 0)
		{
			fl.clearBuffer();
			idx = fl.getMatchingRecord(sWhere, 0);
		}
		if (idx >= 0)
		{
			String sMetadata = (String)fl.getField("Metadata", idx);
			sName = charutil.replaceSubstring((String)fl.getField("Name", idx), sMetadata, "");
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "getDisplayName", Thread.currentThread(), null, 10, 
						"TDriverDisplay getDisplayName returns name="+sName+" for the display with ID="+sWidgetID);
		}
		else 
		{
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "getDisplayName", Thread.currentThread(), null, 10, 
						"TDriverDisplay getDisplayName could not find name for the display with ID="+sWidgetID);
		}
		return sName;
	}
	
	/**
	 * The default is first looked up under the key "DefaultDisplay_" plus the metadata, which
	 * loadDisplay writes; otherwise the first record marked Used with matching metadata is taken,
	 * and "" means none exists.
	 */
	public String getDefaultDisplay()
	{
		TFormulaEvaluator fv = new TFormulaEvaluator();
		fv.eval("getDefault(\"DefaultDisplay_"+sMetadata+"\",\"\")");
		fv = new TFormulaEvaluator();
		String sDefaultDisplay = (String)fv.eval("getDefault(\"DefaultDisplay_"+getMetadata()+"\",\"\")");
		// A stored default wins even if no display record with that name still exists.
		if (sDefaultDisplay.length() > 0)
			return sDefaultDisplay;
		TBinaryFile fl = TCacheWidget.getWidgetMetadataDriver();
		String sWhere = "(Used) and (Metadata=\""+getMetadata()+"\")";
		int idx = fl.getMatchingRecord(sWhere, 0);
		if (idx < 0)
		{
			if (Debug)
				MainWin.appendToLog("TDriverDisplay", "getDefaultDisplay", Thread.currentThread(), null, 10, 
						"TDriverDisplay getDefaultDisplay could not find a display with Metadata="+getMetadata());
			return "";
		}
		String sName = (String)fl.getField("Name", idx);
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "getDefaultDisplay", Thread.currentThread(), null, 10, 
					"TDriverDisplay getDefaultDisplay returns "+sName);
		return charutil.replaceSubstring(sName, getMetadata(), "");
	}
	
	/**
	 * Matches the full stored Name (metadata followed by the display name) exactly, and unlike
	 * getDefaultDisplay it does not require the Used flag.
	 */
	public boolean displayExists(String Name)
	{
		TBinaryFile fl = TCacheWidget.getWidgetMetadataDriver();
		String sWhere = "Name=\""+getMetadata()+Name+"\"";
		int idx = fl.getMatchingRecord(sWhere, 0);
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "displayExists", Thread.currentThread(), null, 10, 
					"TDriverDisplay displayExists returns "+(idx>=0)+" for "+Name+" Metadata="+getMetadata());
		if (idx >= 0)
			return true;
		return false;
	}
	
	/**
	 * Fetches the saved display as text through the content cache (content type 4), parses it into
	 * hashDisplayOptions, remembers it as this metadata's default, and then rebuilds the subtotal
	 * arguments.
	 */
	public void loadDisplay(String sDisplayName)
	{
		String sArgs = "DriverID="+sDriverID+"&DocumentID="+sParentDocumentID+"&Widget="+sParentWidget;
		String sParams = sArgs+"&DisplayName="+sDisplayName+"&ContainerItemID="+sContainerItemID+"&Mobile="+Boolean.toString(isMobileDevice())+"&Text=true";
		sParams += "&metadata="+sMetadata;
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "loadDisplay", Thread.currentThread(), null, 10, 
					"TDriverDisplay loadDisplay loading "+sDisplayName+" Params="+sParams);
		// The cached text must be non-null, since its length is taken just below; it holds
		// '|'-separated key=value entries.
		String sTextArg = TFormulaEvaluator.getCache().getCachedContent(4, Application.getAspectHashID(), sParams, true,  "", sUserAgent);
		if (Debug)
			MainWin.appendToLog("TDriverDisplay", "loadDisplay", Thread.currentThread(), null, 10, 
					"TDriverDisplay loadDisplay got "+sTextArg.length()+" bytes");
		int iPos;
		int iPos2;
		String[] sArgs2 = charutil.getSubStringArray(sTextArg, '|', true);
		// Options are cleared even when nothing parses, so a failed load leaves only what
		// setSubtotalArguments derives.
		hashDisplayOptions.clear();
		if (sArgs2 != null)
		{
			for (int i=0; i<sArgs2.length; i++)
			{
				iPos = sArgs2[i].indexOf("=");
				// Entries with no '=' or with '=' as their first character are skipped.
				if (iPos > 0)
				{
					// Every "field_" in the key is removed and the key is upper-cased below, so
					// "field_Sort1=Store" is stored as SORT1=Store.
					String sKey = charutil.replaceAllSubstrings(sArgs2[i].substring(0, iPos), "field_", "");
					String sValue = sArgs2[i].substring(iPos+1);
					//
					//	see if we need to add a list of selected fields
					//	The "FieldsSelected" field value is in the format "StatusCode^Status Code,StoreDescr^Store Description,..." separated by commas
					//	from this we need to extract the field IDs and pass them as the "SELECTEDFIELDS" 
					//
					if (sKey.equalsIgnoreCase("FieldsSelected"))
					{
						StringBuilder sb = new StringBuilder();
						String[] fields = charutil.getSubStringArray(sValue, ',', true);
						if (fields != null)
						{
							for (int j=0; j<fields.length; j++)
							{
								iPos2 = fields[j].indexOf("^");
								// Descriptions are dropped and entries without a '^' (or starting
								// with one) are skipped, so "StatusCode^Status
								// Code,StoreDescr^Store Description" becomes
								// "StatusCode,StoreDescr".
								if (iPos2 > 0)
									sb.append(","+fields[j].substring(0, iPos2));
							}
							// Removes the leading comma that was added before the first field ID.
							if (sb.length() > 0)
								sb.deleteCharAt(0);
							hashDisplayOptions.put("SELECTEDFIELDS", sb.toString());
							if (Debug)
								MainWin.appendToLog("TDriverDisplay", "loadDisplay", Thread.currentThread(), null, 10, 
										"TDriverDisplay loadDisplay fields selected = "+sb);
						}
					}
					else
						hashDisplayOptions.put(sKey.toUpperCase(), sValue.trim());
				}
			}

			TFormulaEvaluator fv = new TFormulaEvaluator();
			// The display is remembered as the default only when its text parsed, so the next
			// getDefaultDisplay call returns it first.
			fv.eval("putDefault(\"DefaultDisplay_"+getMetadata()+"\",\""+sDisplayName+"\")");
		}
		
		// Recomputed here because SORT, SUBTOTAL and GRANDTOTALS may have changed with the loaded
		// display.
		setSubtotalArguments();
	}
	
	/**
	 * "0" is returned when no chart type is set; it matches the "-- None --" entry in the dialog's
	 * chart list.
	 */
	public String getChartType()
	{
		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYCHARTTYPE"))
			return charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYCHARTTYPE"));
		else if (hashDisplayOptions.containsKey("CHARTTYPE"))
			return charutil.removeQuotes((String)hashDisplayOptions.get("CHARTTYPE"));
		else 
			return "0";
	}
	
	/**
	 * Returns null when no list is set or it splits to nothing; the override list also has a '^'
	 * suffix removed from each entry, so "Qty^Quantity" becomes "Qty".
	 */
	public String[] getSelectedFields()
	{
		String[] sFieldsSelected;
		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYFIELDSSELECTED"))
		{
			sFieldsSelected = charutil.getSubStringArray(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYFIELDSSELECTED")), ',', true);
			if (sFieldsSelected == null)
				return null;
			int iPos;
			for (int i=0; i<sFieldsSelected.length; i++)
			{
				iPos = sFieldsSelected[i].indexOf("^");
				if (iPos >= 0)
					sFieldsSelected[i] = sFieldsSelected[i].substring(0, iPos);
			}
			return sFieldsSelected;
		}
		else if (hashDisplayOptions.containsKey("SELECTEDFIELDS"))
			return charutil.getSubStringArray(charutil.removeQuotes((String)hashDisplayOptions.get("SELECTEDFIELDS")), ',', true);
		else 
			return null;
	}
	
	//
	//	Get the fields used for pivots
	//	sPart can have one of three values:
	//		name: return only the field names
	//		value: return only the field values
	//		both: return both field name and field value separated by a $ sign
	//
	public String[] getPivotFields(String sPart)
	{
		ArrayList arrFieldNames = new ArrayList();
		ArrayList arrFieldValues = new ArrayList();
		ArrayList arrBoth = new ArrayList();
		String[] sPivotFields;
		// Slots 1 to 3 are checked one by one, and an include override replaces only its own slot;
		// a pair whose name or value is "0" is left out, so the arrays are compacted.
		for (int i=1; i<4; i++)
		{
			if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYPIVOTNAME"+Integer.toString(i)))
			{
				String sPivotName = charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYPIVOTNAME"+Integer.toString(i)));
				String sPivotValue = charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYPIVOTVALUE"+Integer.toString(i)));
				if (!sPivotName.equalsIgnoreCase("0") && !sPivotValue.equalsIgnoreCase("0"))
				{
					arrFieldNames.add(sPivotName);
					arrFieldValues.add(sPivotValue);
					arrBoth.add(sPivotName+"$"+sPivotValue);
				}
			}
			else if (hashDisplayOptions.containsKey("PIVOTNAME"+Integer.toString(i)))
			{
				String sPivotName = charutil.removeQuotes((String)hashDisplayOptions.get("PIVOTNAME"+Integer.toString(i)));
				String sPivotValue = charutil.removeQuotes((String)hashDisplayOptions.get("PIVOTVALUE"+Integer.toString(i)));
				if (!sPivotName.equalsIgnoreCase("0") && !sPivotValue.equalsIgnoreCase("0"))
				{
					arrFieldNames.add(sPivotName);
					arrFieldValues.add(sPivotValue);
					arrBoth.add(sPivotName+"$"+sPivotValue);
				}
			}
		}
		sPivotFields = new String[arrFieldNames.size()];
		String[] sPivotValues = new String[arrFieldValues.size()];
		String[] sBoth = new String[arrBoth.size()];
		// Example: PIVOTNAME1=Region, PIVOTVALUE1=Sales and PIVOTNAME2=0 give ["Region"],
		// ["Sales"] or ["Region$Sales"]; any sPart other than name or value returns the joined
		// form.
		for (int i=0; i<arrBoth.size(); i++)
		{
			sPivotFields[i] = (String)arrFieldNames.get(i);
			sPivotValues[i] = (String)arrFieldValues.get(i);
			sBoth[i] = (String)arrBoth.get(i);
		}
		if (sPart.equalsIgnoreCase("name"))
			return sPivotFields;
		else if (sPart.equalsIgnoreCase("value"))
			return sPivotValues;
		else
			return sBoth;
	}
	
	/**
	 * Always returns four entries, each a field ID with "-" in front when that slot's order is
	 * "1", or "0" for an empty slot.
	 */
	public String[] getSortOptions()
	{
		StringBuilder sb = new StringBuilder();
		String[] sSorts;
		// Each slot takes its include override if present and the stored option otherwise; for
		// example, XDISPLAYSORT1=Store with XDISPLAYSORTORDER1=1 plus SORT2=Date builds
		// "-Store,Date", which gives ["-Store","Date","0","0"].
		for (int i=1; i<5; i++)
		{
			if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYSORT"+Integer.toString(i)))
			{
				sb.append(",");
				if (hashDriverIncludeOptions.containsKey("XDISPLAYSORTORDER"+Integer.toString(i)) 
					&& charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYSORTORDER"+Integer.toString(i))).equalsIgnoreCase("1"))
					sb.append("-");
				sb.append(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYSORT"+Integer.toString(i))));
			}
			else if (hashDisplayOptions.containsKey("SORT"+Integer.toString(i)))
			{
				sb.append(",");
				if (hashDisplayOptions.containsKey("SORTORDER"+Integer.toString(i))
					&& charutil.removeQuotes((String)hashDisplayOptions.get("SORTORDER"+Integer.toString(i))).equalsIgnoreCase("1"))
					sb.append("-");
				sb.append(charutil.removeQuotes((String)hashDisplayOptions.get("SORT"+Integer.toString(i))));
			}
		}
		if (sb.toString().startsWith(","))
			sb.deleteCharAt(0);				
		//
		//	The special sort value "__sort__" means the sort order is dynamic, so none of the
		//	field names collected above are used and all elements of the returned array are "0"
		//
		if (sb.toString().equalsIgnoreCase("__sort__"))
			sb.setLength(0);
		sSorts = charutil.getSubStringArray(sb.toString(), ',', true);
		String[] sReturn = new String[4];
		for (int i=0; i<4; i++)
			sReturn[i] = (sSorts!=null) && (i<sSorts.length)? sSorts[i] : "0";
		return sReturn;
	}
	
	/**
	 * Slots with no order option stay 0 (ascending); any other value from charutil.ival marks that
	 * slot as descending in the dialog.
	 */
	public int[] getSortOrder()
	{
		int[] sReturn = new int[4];
		for (int i=1; i<5; i++)
		{
			if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYSORTORDER"+Integer.toString(i)))
				sReturn[i-1] = charutil.ival(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYSORTORDER"+Integer.toString(i))));
			else if (hashDisplayOptions.containsKey("SORTORDER"+Integer.toString(i)))
				sReturn[i-1] = charutil.ival(charutil.removeQuotes((String)hashDisplayOptions.get("SORTORDER"+Integer.toString(i))));
		}
		return sReturn;
	}	

	/**
	 * Builds a boolean expression in brackets, such as "(Region=\"North\")", defaulting to
	 * "(true)", and then appends each XDISPLAYXFILTER* clause with its operator.
	 */
	public String getFilter()
	{
		StringBuilder sb = new StringBuilder();
		String sFilter;

		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYFILTER"))
		{
			sFilter = charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYFILTER"));
			// A blank XDISPLAYFILTER falls back to the stored FILTER, while a non-blank one has
			// its single quotes turned into double quotes.
			if (sFilter.trim().length() > 0)
			{
				sFilter = charutil.replaceChar(sFilter, '\'', '"');
				sb.append("("+sFilter+")");
			}
			else if (hashDisplayOptions.containsKey("FILTER"))
			{
				sFilter = charutil.removeQuotes((String)hashDisplayOptions.get("FILTER"));
				if (sFilter.length() > 0)
					sb.append("("+sFilter+")");
			}
		}
		else if (hashDisplayOptions.containsKey("FILTER"))
		{
			sFilter = charutil.removeQuotes((String)hashDisplayOptions.get("FILTER"));
			if (sFilter.length() > 0)
				sb.append("("+sFilter+")");
		}
		if (sb.length() == 0)
			sb.append("(true)");
		
		//
		//	We can have any number of XFilter clauses. Each filter definition has the format expression^value^formula^op,
		//	where $value$ in the expression and the formula is replaced by the value.
		//	The formula and op parts are optional.
		//
		String sField;
		String sFormula;
		String sOp;
		boolean bProceed;
		// Clauses are appended in Hashtable enumeration order, not in the order of any number in
		// their keys.
		Enumeration e = (hashDriverIncludeOptions != null)? hashDriverIncludeOptions.keys() : null;
		while ((e != null) && e.hasMoreElements())
		{
			sField = (String)e.nextElement();
			if (sField.toUpperCase().startsWith("XDISPLAYXFILTER"))
			{
				sFilter = charutil.removeQuotes((String)hashDriverIncludeOptions.get(sField));
				String[] sFilterArgs = charutil.getSubStringArray(sFilter, '^', true);
				//
				//	Filters without at least an expression and a value are not loaded
				//
				if ((sFilterArgs != null) && (sFilterArgs.length >= 2))
				{
					//
					//	If the filter contains a formula then evaluate it - if true then continue, else ignore the filter
					//
					bProceed = true;
					// Example: "Qty>$value$^10^$value$>0^or" evaluates the formula "10>0", and
					// when it is true appends " or (Qty>10)"; with only "Qty>$value$^10", " and
					// (Qty>10)" is appended.
					if (sFilterArgs.length >= 3)
					{
						sFormula = charutil.replaceAllSubstrings(sFilterArgs[2], "$value$", sFilterArgs[1]);
						sFormula = charutil.replaceAllSubstrings(sFormula, "'", "\"");
						TFormulaEvaluator fv = new TFormulaEvaluator();
						Object oResult = fv.getFormulaValue(sFormula);
						// A null formula result keeps the clause.
						if (oResult != null)
							bProceed = charutil.boolval(objectutil.convertToString(oResult));
					}
					sOp = sFilterArgs.length == 4? sFilterArgs[3] : "and";
					if (bProceed)
					{
						sb.append(" "+sOp+" ");
						sb.append("("+charutil.replaceAllSubstrings(sFilterArgs[0], "$value$", sFilterArgs[1])+")");
					}
				}
				else
				{
					// Logged whether or not Debug is on.
					MainWin.appendToLog("TDriverDisplay", "getFilter", Thread.currentThread(), null, 10, 
							"Invalid filter argument: "+sField+"="+sFilter);
				}
			}
		}
				
		// All remaining single quotes become double quotes before the result is passed through
		// charutil.tokenizeSpecialChars.
		charutil.replaceAllSubstrings(sb, sb, "'", "\"");
		return charutil.tokenizeSpecialChars(sb.toString(), false);
	}

	/**
	 * The include override wins, then the stored option, and false is the default.
	 */
	public boolean subtotalsOnly()
	{
		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYSUBTOTALSONLY"))
			return charutil.boolval(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYSUBTOTALSONLY")));
		else if (hashDisplayOptions.containsKey("SUBTOTALSONLY"))
			return charutil.boolval(charutil.removeQuotes((String)hashDisplayOptions.get("SUBTOTALSONLY")));
		else 
			return false;
	}

	public boolean showGrandTotals()
	{
		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYGRANDTOTALS"))
			return charutil.boolval(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYGRANDTOTALS")));
		else if (hashDisplayOptions.containsKey("GRANDTOTALS"))
			return charutil.boolval(charutil.removeQuotes((String)hashDisplayOptions.get("GRANDTOTALS")));
		else 
			return false;
	}
	
	/**
	 * iIndex is the 1-based sort slot whose subtotal checkbox is read; the lookup order is
	 * override, stored option, then false.
	 */
	public boolean isSubtotalEnabled(int iIndex)
	{
		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYSUBTOTAL"+Integer.toString(iIndex)))
			return charutil.boolval(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYSUBTOTAL"+Integer.toString(iIndex))));
		else if (hashDisplayOptions.containsKey("SUBTOTAL"+Integer.toString(iIndex)))
			return charutil.boolval(charutil.removeQuotes((String)hashDisplayOptions.get("SUBTOTAL"+Integer.toString(iIndex))));
		else 
			return false;
	}
	
	/**
	 * Collects the sort fields that have subtotals, in slot order; normally the first slot without
	 * one ends the list, but in subtotals-only mode such slots are skipped instead.
	 */
	public String[] getSubtotalFields()
	{
		ArrayList arrFields = new ArrayList();
		String sFieldName;
		boolean bDone = false;
		int i;
		boolean bSubtotalsOnly = subtotalsOnly();
		for (i=1; (bDone == false) && (i<5); i++)
		{
			sFieldName = "";
			if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYSORT"+Integer.toString(i)))
				sFieldName = charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYSORT"+Integer.toString(i)));
			else if (hashDisplayOptions.containsKey("SORT"+Integer.toString(i)))
				sFieldName = charutil.removeQuotes((String)hashDisplayOptions.get("SORT"+Integer.toString(i)));
			// Example: Region with subtotal, Store without, Date with subtotal gives ["Region"]
			// normally and ["Region","Date"] in subtotals-only mode.
			if (!sFieldName.equals("0") && isSubtotalEnabled(i))
				arrFields.add(sFieldName);
			else if (! bSubtotalsOnly)
				bDone = true;
		}
		String[] sReturn = new String[arrFields.size()];
		for (i=0; i<arrFields.size(); i++)
			sReturn[i] = (String)arrFields.get(i);
		return sReturn;
	}
	
	/**
	 * Stores nested grouping lists from the widest to the narrowest as SUBTOTALFIELDS0 and up,
	 * with a bare "Sum" for grand totals placed after them.
	 */
	public void setSubtotalArguments()
	{
		int i;
		String[] sArgs = new String[5];
		String[] sSubtotalFields = getSubtotalFields();

		// Example: two fields Region and Store give "Sum,Region,Store" and "Sum,Region", and grand
		// totals add "Sum" at index 2; at most four fields exist, so index 4 still fits in sArgs.
		switch (sSubtotalFields.length)
		{
			case 0 :
				break;
			case 1 :
				sArgs[0] = "Sum,"+sSubtotalFields[0];
				break;
			case 2 :
				sArgs[0] = "Sum,"+sSubtotalFields[0]+","+sSubtotalFields[1];
				sArgs[1] = "Sum,"+sSubtotalFields[0];
				break;
			case 3 :
				sArgs[0] = "Sum,"+sSubtotalFields[0]+","+sSubtotalFields[1]+","+sSubtotalFields[2];
				sArgs[1] = "Sum,"+sSubtotalFields[0]+","+sSubtotalFields[1];
				sArgs[2] = "Sum,"+sSubtotalFields[0];
				break;
			case 4 :
				sArgs[0] = "Sum,"+sSubtotalFields[0]+","+sSubtotalFields[1]+","+sSubtotalFields[2]+","+sSubtotalFields[3];
				sArgs[1] = "Sum,"+sSubtotalFields[0]+","+sSubtotalFields[1]+","+sSubtotalFields[2];
				sArgs[2] = "Sum,"+sSubtotalFields[0]+","+sSubtotalFields[1];
				sArgs[3] = "Sum,"+sSubtotalFields[0];
				break;
		}
		if (showGrandTotals())
			sArgs[sSubtotalFields.length] = "Sum";
		for (i=0; i<5; i++)
			if ((sArgs[i] != null) && (sArgs[i].length() > 0))
				hashDisplayOptions.put("SUBTOTALFIELDS"+Integer.toString(i), sArgs[i]);
	}
	
	/**
	 * Lists every used display for this metadata as an option labelled by NameForReportFilters,
	 * selecting the one whose stripped name matches sDisplayName; it selects "0" when none
	 * matches.
	 */
	public String toHtmlSelect()
	{
		TBinaryFile fl = TCacheWidget.getWidgetMetadataDriver();
		String sWhere = "(Used) and (Metadata=\""+getMetadata()+"\")";
		int[] iRecs = fl.getMatchingRecords(sWhere);
		String sSelectedID = "0";
		TComboBoxColl coll = new TComboBoxColl(true, iRecs.length);
		for (int i=0; i<iRecs.length; i++)
		{
			String sWidgetID = (String)fl.getField("ID", iRecs[i]);
			String sWidgetName = (String)fl.getField("NameForReportFilters", iRecs[i]);
			String sName = charutil.replaceAllSubstrings((String)fl.getField("Name", iRecs[i]), (String)fl.getField("Metadata", iRecs[i]), "");
			if (sName.equalsIgnoreCase(sDisplayName))
				sSelectedID = sWidgetID;
			coll.add(sWidgetID, sWidgetName);
		}
		// A lone "New Display" option with value "0" is shown when no display has been saved yet.
		if (coll.size() == 0)
			coll.add("0", "New Display");
		return coll.toHtmlSelect(sSelectedID);
	}
	
	/**
	 * Each template is fetched from the content cache the first time, and again on every call
	 * while its named cache file exists under the home directory's cache folder.
	 */
	private void initializeHtmlTemplate()
	{
		if ((sHtmlTemplateDesktop == null) || (new File(Application.getHomeDir()+"cache/"+"widgetEdit_77NaWu0FhKDKXL7C70JpnKmy_Displays Dialog 2012.html").exists() == true))
		{
			sHtmlTemplateDesktop = TFormulaEvaluator.getCache().getCachedContent(
					0, 
					Application.getAspectHashID(), 
					"DocumentID=77NaWu0FhKDKXL7C70JpnKmy&Widget=Displays Dialog 2012", 
					true, 
					"127.0.0.1",
					"desktop");
		}
		if ((sHtmlTemplateMobile == null) || (new File(Application.getHomeDir()+"cache/"+"widgetEdit_77NaWu0FhKDKXL7C70JpnKmy_Displays Dialog Mobile 2012.html").exists() == true))
		{
			sHtmlTemplateMobile = TFormulaEvaluator.getCache().getCachedContent(
					0, 
					Application.getAspectHashID(), 
					"DocumentID=77NaWu0FhKDKXL7C70JpnKmy&Widget=Displays Dialog Mobile 2012", 
					true, 
					"127.0.0.1",
					"mobile");
		}
	}
	
	//
	//	Encodes plain text for insertion into HTML content or a quoted attribute value
	//
	public static String encodeHtmlText(String sText)
	{
		// Null gives ""; for example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
		if (sText == null)
			return "";
		StringBuilder sbOut = new StringBuilder(sText.length());
		for (int i=0; i<sText.length(); i++)
		{
			char c = sText.charAt(i);
			switch (c)
			{
				case '&' : sbOut.append("&amp;"); break;
				case '<' : sbOut.append("&lt;"); break;
				case '>' : sbOut.append("&gt;"); break;
				case '"' : sbOut.append("&quot;"); break;
				case '\'' : sbOut.append("&#39;"); break;
				default : sbOut.append(c);
			}
		}
		return sbOut.toString();
	}
	
	//
	//	Gets the widget metadata ID record for the named widget
	//
	public String getMetadataID(String sName)
	{
		TBinaryFile fl = TCacheWidget.getWidgetMetadataDriver();
		String sWhere = "(used) and (Name=\""+getMetadata()+sName+"\")";
		int idx = fl.getMatchingRecord(sWhere, 0);
		if (idx < 0)
		{
			fl.clearBuffer();
			idx = fl.getMatchingRecord(sWhere, 0);
		}
		if (idx >= 0)
			return (String)fl.getField("ID", idx);
		else 
		{
			return "0";
		}
	}
	
	/**
	 * FieldNames holds "Description^FieldID" pairs, Excludes holds field IDs left out of the pivot
	 * name lists, and FieldValues holds field IDs offered as pivot values; the result is the
	 * template with every placeholder filled.
	 */
	public String toHtmlDialog(String sTableID, String[] FieldNames, String[] Excludes, String[] FieldValues)
	{
		// Must run first so the static template chosen below is not null.
		initializeHtmlTemplate();
		StringBuilder sb = new StringBuilder();
		sb.append(isMobileDevice()? sHtmlTemplateMobile : sHtmlTemplateDesktop);
		//
		//	Delete the dialog header if instructed to
		//		Dialog headers can be added on demand using an attribute in the include tag
		//
		if (bDialogHeader == false)
		{
			String sTag = "<!--dialog header-->";
			String sEndTag = "<!--end dialog header-->";
			// Only the first header block is removed, and only when its end tag follows it.
			int iPosition = sb.indexOf(sTag);
			if (iPosition >= 0)
			{
				int iPositionEnd = sb.indexOf(sEndTag, iPosition);
				//	also removes the character following the end tag
				if (iPositionEnd > 0)
					sb.delete(iPosition, iPositionEnd+sEndTag.length()+1);
			}
		}
				
		// Each $...$ placeholder is replaced in place throughout the builder.
		charutil.replaceAllSubstrings(sb, sb, "$SelectDisplay$", toHtmlSelect());
		int i;
		int j;
		int iPos;
		if (FieldNames == null)
			FieldNames = new String[0];
		// Sorts the caller's array in place by the whole "Description^ID" string, which orders the
		// lists by description.
		Arrays.sort(FieldNames);
		String[] sFields = new String[FieldNames.length];
		Hashtable hash = new Hashtable();
		for (i=0; i<FieldNames.length; i++)
		{
			iPos = FieldNames[i].indexOf("^");
			if (iPos < 0)
				System.out.println("Error parsing fields from "+FieldNames[i]);
			else
			{
				sFields[i] = FieldNames[i].substring(iPos+1);
				// The map goes from upper-case field ID to description, and it supplies every
				// option label below.
				hash.put(sFields[i].toUpperCase(), FieldNames[i].substring(0, iPos));
			}
		}
		//
		//	Select dropdowns for sort arguments
		//
		String[] sSorts = getSortOptions();

		StringBuilder sSelected = new StringBuilder();
		String sSort;
		// Builds one select per sort slot, with a "-" descending marker stripped and a blank value
		// treated as "0" so that "-- Select --" is chosen.
		for (int ii=1; ii<5; ii++)
		{
			sSelected.setLength(0);
			sSort = sSorts[ii-1];
			if (sSort.startsWith("-"))
				sSort = sSort.substring(1);
			if (sSort.trim().length() == 0)
				sSort = "0";
			if (sSort.equalsIgnoreCase("0"))
				sSelected.append("<option value=\"0\" selected=\"selected\">-- Select --</option>");
			else 
				sSelected.append("<option value=\"0\">-- Select --</option>");
			//
			//	field names may be repeated in the name^value pairs
			//	So ensure we show each one only once
			//
			ArrayList arrLoaded = new ArrayList();
			int i2;
			for (i2=0; i2<FieldNames.length; i2++)
			{
				if (arrLoaded.contains(sFields[i2].toUpperCase()) == false)
				{
					if (sSort.equalsIgnoreCase(sFields[i2]))
						sSelected.append("<option selected=\"selected\" ");
					else 
						sSelected.append("<option ");
					String sText = (String)hash.get(sFields[i2].toUpperCase());
					sText = charutil.replaceAllSubstrings(sText, "<br>", " ");
					sSelected.append("value=\""+sFields[i2]+"\">"+sText+"</option>");
					arrLoaded.add(sFields[i2].toUpperCase());
				}
			}
			charutil.replaceAllSubstrings(sb, sb, "$SelectSort"+Integer.toString(ii)+"$", sSelected.toString());
		}
			
		//
		//	Sort order icons and labels
		//
		int[] iSortOrders = getSortOrder();
		// Order 0 shows the ascending icon, class and label, and any other value shows the
		// descending ones; mobile uses the larger white icons.
		for (int ii=1; ii<5; ii++)
		{
			String sOrderIcon = "";
			if (isMobileDevice())
				sOrderIcon = iSortOrders[ii-1] == 0? "arrowUp32x32white.png" : "arrowDown32x32white.png";
			else
				sOrderIcon = iSortOrders[ii-1] == 0? "arrowUp12x12.png" : "arrowDown12x12.png";
			charutil.replaceAllSubstrings(sb, sb, "$sortorderimg"+Integer.toString(ii)+"$", sOrderIcon);
			String sClass = iSortOrders[ii-1] == 0? "DisplayDialogSortAscendingIcon" : "DisplayDialogSortDescendingIcon";
			String sLabel = iSortOrders[ii-1] == 0? "Ascending" : "Descending";
			charutil.replaceAllSubstrings(sb, sb, "$sortorderclass"+Integer.toString(ii)+"$", sClass);
			charutil.replaceAllSubstrings(sb, sb, "$sortordervalue"+Integer.toString(ii)+"$", sLabel);
		}
		
		//
		//	Checkboxes for subtotals
		//
		for (int ii=1; ii<5; ii++)
		{
			String sCheckbox = isSubtotalEnabled(ii)? "checked" : "";
			charutil.replaceAllSubstrings(sb, sb, "$subtotal"+Integer.toString(ii)+"$", sCheckbox);
		}

		charutil.replaceAllSubstrings(sb, sb, "$subtotalsonly$", (subtotalsOnly()? "checked" : ""));
		charutil.replaceAllSubstrings(sb, sb, "$grandtotals$", (showGrandTotals()? "checked" : ""));

		// Same precedence as getFilter, but a blank override is shown as is and the stored FILTER
		// is not used; the text is HTML-encoded for the text box.
		String sFilter = "";
		if ((hashDriverIncludeOptions != null) && hashDriverIncludeOptions.containsKey("XDISPLAYFILTER"))
			sFilter = charutil.replaceChar(charutil.removeQuotes((String)hashDriverIncludeOptions.get("XDISPLAYFILTER")), '\'', '"');
		else if (hashDisplayOptions.containsKey("FILTER"))
			sFilter = charutil.removeQuotes((String)hashDisplayOptions.get("FILTER"));
		charutil.replaceAllSubstrings(sb, sb, "$filter$", encodeHtmlText(sFilter));
			
		//
		//	Chart type
		//
		String sChartType = getChartType();
		// The values and labels are parallel arrays that must keep the same length and order; "0"
		// is the no-chart entry.
		String[] sTypeValues = {"0", "Bar", "Column", "Line", "Line2", "Pie", "Scatter", "AspectLine", "AspectLineIndex", "AspectLine2", "AspectColumn", "AspectColumn2", "AspectScatter", "AspectScatter2"};
		String[] sTypeLabels = {"-- None --", "Bar", "Column", "Line", "Line (2-Axis)", "Pie", "Scatter", "Aspect Line", "Aspect Line (Indexed)", "Aspect Line (2-Axis)", "Aspect Column", "Aspect Column (2-Axis)", "Aspect Scatter", "Aspect Scatter (2-Axis)"};
		sSelected.setLength(0);
		for (i=0; i<sTypeValues.length; i++)
		{
			sSelected.append("<option value=\""+sTypeValues[i]+"\"");
			if (sChartType.equalsIgnoreCase(sTypeValues[i]))
				sSelected.append(" selected=\"selected\" ");
			sSelected.append(">"+sTypeLabels[i]+"</option>");
		}
		charutil.replaceAllSubstrings(sb, sb, "$SelectChartType$", sSelected.toString());
			
		//
		//	List all the fields and check the ones we have selected
		//	FieldNames contains field descriptions and field IDs separated by '^'
		//
		sSelected.setLength(0);
		ArrayList arrExcludeFields = new ArrayList();
		// Selected fields come first, checked, in their saved order; IDs missing from FieldNames
		// are skipped, and arrExcludeFields keeps them out of the unchecked list that follows.
		String[] sSelectedFields = getSelectedFields();
		//
		//	Create selected fields list
		//
		if (sSelectedFields != null)
		{
			for (i=0; i<sSelectedFields.length; i++)
			{
				String sText = (String)hash.get(sSelectedFields[i].toUpperCase());
				if (sText != null)
				{
					sText = charutil.replaceAllSubstrings(sText, "<br>", " ");
					sSelected.append("<tr onClick=\"tableRowSelected(this)\"><td class=\"DisplayDialogFieldsTableCheckbox\" AspectFieldID=\""+sSelectedFields[i]+"\" valign='center'><input type='checkbox' ID=\"check"+sSelectedFields[i]+"\" checked></td><td class=\"DisplayDialogFieldsTableDescription\" onClick='tableCellSelected(this)' valign='center'>"+sText+"</td><td>&nbsp;</td></tr>\n");
					arrExcludeFields.add(sSelectedFields[i].toUpperCase());
				}
			}
		}
		//
		//	Create remaining fields list
		//
		String sText;
		// The remaining fields follow unchecked in sorted order, each ID at most once.
		for (i=0; i<FieldNames.length; i++)
		{
			if (arrExcludeFields.contains(sFields[i].toUpperCase()) == false)
			{
				sText = (String)hash.get(sFields[i].toUpperCase());
				sText = charutil.replaceAllSubstrings(sText, "<br>", " ");
				sSelected.append("<tr onClick=\"tableRowSelected(this)\"><td style='margin:0px;padding:0px' AspectFieldID=\""+sFields[i]+"\" valign='center'><input type='checkbox' ID=\"check"+sFields[i]+"\"></td><td style='margin:0px;padding:0px 0px 0px 5px; width:200px; vertical-align:middle' onClick='tableCellSelected(this)' valign='center'>"+sText+"</td><td>&nbsp;</td></tr>");
				arrExcludeFields.add(sFields[i].toUpperCase());
			}
		}

		charutil.replaceAllSubstrings(sb, sb, "$SelectedFields$", charutil.replaceAllSubstrings(sSelected.toString(), "<br>", ""));
			
		//
		//	Generate pivot fields name selects and pivot values selects
		//
		StringBuilder[] sbNames = new StringBuilder[3];
		StringBuilder[] sbValues = new StringBuilder[3];
		String[] sPivotNames = new String[3];
		String[] sPivotValues = new String[3];
		// Splits each "name$value" pair at the first '$' into the three pivot slots, leaving "0"
		// where no pair exists.
		String[] sPivotFields = getPivotFields("both");
		for (i=0; i<3; i++)
		{
			sPivotNames[i] = "0";
			sPivotValues[i] = "0";
			if (i < sPivotFields.length)
			{
				iPos = sPivotFields[i].indexOf("$");
				if (iPos > 0)
				{
					sPivotNames[i] = sPivotFields[i].substring(0, iPos);
					sPivotValues[i] = sPivotFields[i].substring(iPos+1);
				}
			}
		}
		for (i=0; i<3; i++)
		{
			sbNames[i] = new StringBuilder();
			sbValues[i] = new StringBuilder();
			sbNames[i].append("<option value=\"0\">-- Select --</option>");
			sbValues[i].append("<option value=\"0\">-- Select --</option>");
		}
		//
		//	load pivot names
		//
		ArrayList arrExclusions = new ArrayList();
		if (Excludes != null)
		{
			for (i=0; i<Excludes.length; i++)
				arrExclusions.add(Excludes[i].toUpperCase());
		}
		// The list is reused as a seen-set so that each field ID is offered once in every pivot
		// name select.
		arrExcludeFields.clear();
		for (i=0; i<FieldNames.length; i++)
		{
			if (arrExcludeFields.contains(sFields[i].toUpperCase()) == false)
			{
				if (arrExclusions.contains(sFields[i].toUpperCase()) == false)
				{
					for (j=0; j<3; j++)
					{
						if (sPivotNames[j].equalsIgnoreCase(sFields[i]))
							sbNames[j].append("<option selected=\"selected\" ");
						else 
							sbNames[j].append("<option ");
						sbNames[j].append("value=\""+sFields[i]+"\">"+(String)hash.get(sFields[i].toUpperCase())+"</option>");
					}
				}
				arrExcludeFields.add(sFields[i].toUpperCase());
			}
		}
		//
		//	load pivot values
		//
		arrExcludeFields.clear();
		// Value IDs are de-duplicated the same way, and their labels come from the FieldNames map.
		if (FieldValues != null)
		{
			for (i=0; i<FieldValues.length; i++)
			{
				if (arrExcludeFields.contains(FieldValues[i].toUpperCase()) == false)
				{
					for (j=0; j<3; j++)
					{
						if (sPivotValues[j].equalsIgnoreCase(FieldValues[i]))
							sbValues[j].append("<option selected=\"selected\" ");
						else 
							sbValues[j].append("<option ");
						sbValues[j].append("value=\""+FieldValues[i]+"\">"+(String)hash.get(FieldValues[i].toUpperCase())+"</option>");
					}
					arrExcludeFields.add(FieldValues[i].toUpperCase());
				}
			}
		}
		for (i=0; i<3; i++)
		{
			charutil.replaceAllSubstrings(sb, sb, "$pivotvalue"+Integer.toString(i+1)+"$", sbValues[i].toString());
			charutil.replaceAllSubstrings(sb, sb, "$pivotname"+Integer.toString(i+1)+"$", sbNames[i].toString());
		}

		charutil.replaceAllSubstrings(sb, sb, "$tableid$", sTableID);
		charutil.replaceAllSubstrings(sb, sb, "$DriverID$", sDriverID);
		charutil.replaceAllSubstrings(sb, sb, "$DocumentID$", sParentDocumentID);
		charutil.replaceAllSubstrings(sb, sb, "$Widget$", sParentWidget);
		charutil.replaceAllSubstrings(sb, sb, "$ContainerItemID$", sContainerItemID);
		// The library location placeholder also receives the container item ID.
		charutil.replaceAllSubstrings(sb, sb, "$library_location$", sContainerItemID);
		// This gives "0" when the current display has no saved record, as with the "New Display"
		// placeholder.
		charutil.replaceAllSubstrings(sb, sb, "$WidgetMetadataID$", getMetadataID(sDisplayName));
		return sb.toString();
	}
}
