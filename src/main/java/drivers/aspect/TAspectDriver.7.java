package drivers.aspect;

import aspect.Aspect;
import aspect.TExecDialog;
import aspect.TMainWin;

import cache.TDataCollection;

import collections.TComboBoxColl;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import resources.TAppDriversObject;
import resources.TApplication;
import utility.TFormulaEvaluator;
import utility.THtmlTag;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;

/**
 * Aspect specific driver wrapper for raw drivers
 */
public class TAspectDriver {

	public TAppDriversObject AppDriverObj;
	public TDriverInterface F;
	public TDriverStruct DriverStruct;
	private static TMainWin MainWin = Aspect.MainWin;
	public TApplication Application;
	public TAspectDriverFilter AspectDriverFilter;

	// Aspect specific support routines
	public synchronized boolean addToViews()
	{

		boolean okClicked = false;
		TAspectDriver views = new TAspectDriver("Aspect_Common_Views", 1,
				true, false, "");// Add new views to this collection
									// when defining a new aspect view
		String newRecDescr = F.getAppDriversObject().Description.toString() + " - "
							+ this.AspectDriverFilter.DisplayName.toString();
		String viewExpr = new StringBuilder("(").append("View_Type").append("=")
				.append("3").append(")").append(" and (")
				.append("Target").append("=\"").append(F.getAppDriversObject().DriverID)
				.append("\")").append(" and (").append("Display_Name").append("=\"")
				.append(this.AspectDriverFilter.DisplayName.toString()).append("\")").toString();
		int AbsIdx = views.getMatchingRecordAbsolute(viewExpr, 0);
		boolean createdNew = false;
		if (AbsIdx < 0)
		{
			AbsIdx = views.initializeNewRecord();
			createdNew = true;
			views.putFieldAbsolute("View_Type", AbsIdx, "3");
			views.putFieldAbsolute("Target", AbsIdx,
					F.getAppDriversObject().DriverID.toString());
			views.putFieldAbsolute("Display_Name", AbsIdx,
					this.AspectDriverFilter.DisplayName.toString());
			views.putFieldAbsolute("Description", AbsIdx, newRecDescr);
		}
		views.addToFilterList(AbsIdx, 0);
		TExecDialog view = new TExecDialog(views, AbsIdx);
		String rc = view.executeDialog();
		if (rc.equalsIgnoreCase("ok"))
		{
			okClicked = true;
			MainWin.refreshViewTree();
		}
		else
		{
			if (createdNew == true)
			{
				views.deleteRecordAbsolute(AbsIdx);
			}
		}
		views.dispose();
		return okClicked;
	}

	/**
	 * Get HTML includes for DHTML components to be included in aspect HTML files
	 * @param _driverID
	 *            replaces $DriverID$ in the include (upper case)
	 * @param fieldsEditable
	 *            selects the editable driver include template
	 * @return the include content
	 */
	public static String getDriverIncludeTag(String _driverID, boolean fieldsEditable)
	{
		String src = "";
		String containerItemID = "driver_include";
		if (fieldsEditable == true)
		{
			containerItemID = "driver_include_editable";
		}

		String urlParms = "DocumentID=77NaWu0FhKDKXL7C70JpnKmy"
				+ "&Widget=Templates&Text=true&ContainerItemID=" + containerItemID;
		src = TFormulaEvaluator.getCache()
				.getCachedContent(0, MainWin.Application.getAspectHashID(), urlParms, false,
						"", "");
		src = charutil.replaceAllSubstrings(src, "$DriverID$", _driverID.toUpperCase());
		return src;
	}

	public static String getDefaultDialog(TAspectDriver F)
	{
		System.out.println("TAspectDriver getDefaultDialog");
		String htmlFile = "DocumentID=77NaWu0FhKDKXL7C70JpnKmy"
				+ "&Widget=Templates&ContainerItemID=driver_include_dialog&Text=true";
		String tmp = TFormulaEvaluator.getCache()
				.getCachedContent(0, MainWin.Application.getAspectHashID(), htmlFile, false,
						"", "");
		String result = tmp.toString();
		result = charutil.replaceAllSubstrings(result, "$DriverID$",
				F.AppDriverObj.DriverID.toString().toUpperCase());

		String dialogTabTemplate = "\t\t\t\t\t<td><span onClick=\"showTab(this,'__salt__$TabID$')\">$TabDescription$</span></td>";
		String tabTemplate = "\t\t<!-- $TabDescription$ -->\r\n\t\t<div ID=\"__salt__$TabID$\" class=\"DialogTabContent\">\r\n$tabcontent$\r\n\t\t</div>";

		String tabs = "";
		String tabsContent = "";

		// get an array list of all of the tabs to be populated
		ArrayList dialogTabs = new ArrayList();
		for (int j = 0; j < F.DriverStruct.FieldColl.size(); j++)
		{
			String tabName = ((TDriverStructRecord) F.DriverStruct.FieldColl.get(j)).DialogTab
					.trim();
			if ((tabName.length() > 0) && (!dialogTabs.contains(tabName)))
			{
				dialogTabs.add(tabName);
			}
		}

		// for each tab name, create a table with tr, td, etc and tabRows.
		for (int j = 0; j < dialogTabs.size(); j++)
		{
			String thisTab = (String) dialogTabs.get(j);
			String tabID = charutil.replaceAllSubstrings(thisTab, " ", "_");
			String tabStr = dialogTabTemplate;
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabID$", tabID);
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabDescription$", thisTab);
			tabs = new StringBuilder(tabs).append(tabStr).toString();
			if (j < (dialogTabs.size() - 1))
			{
				tabs = new StringBuilder(tabs).append("\r\n").toString();
			}

			THtmlTag table = new THtmlTag("table");
			table.setProperty("style", "width:100%");

			// loop through and get all rows
			for (int k = 0; k < F.DriverStruct.FieldColl.size(); k++)
			{
				TDriverStructRecord record = (TDriverStructRecord) F.DriverStruct.FieldColl
						.get(k);
				String recordTabName = record.DialogTab.trim();
				if (recordTabName.equalsIgnoreCase(thisTab))
				{
					THtmlTag tr = new THtmlTag("tr");
					THtmlTag td1 = new THtmlTag("td");
					td1.setProperty("content", record.Description);
					THtmlTag td2 = new THtmlTag("td");
					if ((record.IsCalculated == true) || (record.IsEditable == false))
					{
						THtmlTag span = new THtmlTag("span");
						span.setProperty("name", record.FullID);
						td2.addContent(span);
					}
					else
					{
						if (record.IsLookup)
						{
							String includeString = "<!include type:expression; expression:htmlSelect(\"$CollectionID$\",\"$FieldID$\",\"\",\"style=\"+quote(\"width:100%;max-width:__TextFieldWidth__\")+\" onChange=\"+quote(\"submitDialogCell(this)\"))>";
							includeString = (charutil.replaceAllSubstrings(
									charutil.replaceAllSubstrings(includeString,
											"$CollectionID$", record.CollectionID),
									"$FieldID$", record.FullID));
							td2.addContent(includeString);
						}
						else
						{
							THtmlTag input = F.formatHtmlValue(record,
									F.getFieldForHtml(record, 0), 0, k, -1, -1, true);
							input.setProperty("onChange", "submitDialogCell(this)");
							input.setProperty("name", record.FullID);

							if (!objectutil.isBooleanField(record.FieldType))
							{
								if (objectutil.isNumberField(record.FieldType))
								{
									input.setProperty("style",
											"width:100%;max-width:__NumberFieldWidth__");
								}
								else
								{
									input.setProperty("style",
											"width:100%;max-width:__TextFieldWidth__");
								}
							}
							td2.addContent(input);
						}
					}
					// For boolean fields place input next to description and eliminate second <td> tag
					if (!objectutil.isBooleanField(record.FieldType))
					{
						tr.addContent(td1.toString());
						tr.addContent(td2.toString());
					}
					else
					{
						td2.addContent(" " + td1.getContent());
						td2.setProperty("colspan", "2");
						tr.addContent("\t\t\t\t\t" + td2.toString());
					}
					table.addContent(tr.toString());
				}
			}
			tabStr = tabTemplate;
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabDescription$", thisTab);
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabID$", tabID);
			String content = table.toString();

			// Fix indenting along with line feed/carriage return
			String rep = "%^%";
			content = charutil.replaceAllSubstrings(content,
					"<table style=\"width:100%\">", rep);
			content = charutil.replaceAllSubstrings(content, rep,
					"\t\t\t<table style=\"width:100%\">\r\n");
			content = charutil.replaceAllSubstrings(content, "</table>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t</table>");
			content = charutil.replaceAllSubstrings(content, "<tr>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t\t<tr>\r\n");
			content = charutil.replaceAllSubstrings(content, "</tr>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t\t</tr>\r\n");
			content = charutil.replaceAllSubstrings(content, "<td>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t\t\t<td>");
			content = charutil.replaceAllSubstrings(content, "</td>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "</td>\r\n");

			tabStr = charutil.replaceAllSubstrings(tabStr, "$tabcontent$", content);

			// now add the content for this tab to the tabsContent
			tabsContent = new StringBuilder(tabsContent).append(tabStr).append("\r\n").toString();
			if (j < (dialogTabs.size() - 1))
			{
				tabsContent = new StringBuilder(tabsContent).append("\r\n").toString();
			}
		}

		// now substitute the tabs and the tabsContent into the template file
		result = charutil.replaceAllSubstrings(result, "$Tabs$", tabs);
		result = charutil.replaceAllSubstrings(result, "$TabsContent$", tabsContent);
		return result;
	}

	public THtmlTag formatHtmlValue(TDriverStructRecord record, Object V, int AbsoluteIndex,
			int ArrayIndex, int MAXWIDTH, int MAXLENGTH, boolean permitEditing)
	{
		String pattern = record.FormatPattern;
		if (pattern.length() == 0)
		{
			pattern = objectutil.getDefaultPattern(record.FieldType);
		}

		String tmp = objectutil.applyPattern(V, pattern);
		String[] styleArray = null;
		String[] attributeName = null;
		String[] attributeValue = null;
		boolean widthSpecified = false;
		boolean textAlignSpecified = false;
		boolean styleSpecified = false;

		if (record.HtmlEditAttributes.length() > 0)
		{
			String styleString = record.HtmlEditAttributes;
			if (styleString.startsWith("="))
			{
				String styleFormula = charutil.replaceAllSubstrings(styleString,
						"{FieldID}", record.FullID);
				styleString = objectutil.convertToString(
						F.getFormulaEvaluator().getFormulaValue(styleFormula,
								getAbsoluteDiskIndex(AbsoluteIndex), -1));
			}
			String[] attrib = charutil.getSubStringArray(styleString, ' ',
					true);
			if ((attrib != null) && (attrib.length > 0))
			{
				attributeName = new String[attrib.length];
				attributeValue = new String[attrib.length];
				for (int i = 0; i < attrib.length; i++)
				{
					int pos = attrib[i].indexOf('=');
					if (pos > 0)
					{
						attributeName[i] = attrib[i].substring(0, pos);
						attributeValue[i] = charutil.removeQuotes(attrib[i].substring(pos + 1));
						if ((attributeName[i].equalsIgnoreCase("width"))
								|| (attributeValue[i].toUpperCase().indexOf("WIDTH") >= 0))
							widthSpecified = true;
						if (attributeValue[i].toUpperCase().indexOf("TEXT-ALIGN") >= 0)
							textAlignSpecified = true;
						if (attributeName[i].equalsIgnoreCase("style"))
							styleSpecified = true;
					}
				}

			}
		}

		if (permitEditing == false)
		{
			if (objectutil.isNumberField(record.FieldType)
					&& objectutil.isZero(V)
					&& (record.SuppressZeros == true))
			{
				tmp = "&nbsp;";
			}
			if (tmp.length() == 0)
			{
				tmp = "&nbsp;";
			}
			if ((tmp.toUpperCase().indexOf("<INPUT") < 0)
					&& (tmp.toUpperCase().indexOf("<TEXTAREA") < 0))
			{
				THtmlTag tag = new THtmlTag("text");
				tag.addContent(tmp);
				if (attributeName != null)
				{
					for (int i = 0; i < attributeName.length; i++)
					{
						tag.setProperty(attributeName[i], attributeValue[i]);
					}
				}
				return tag;
			}
			else
			{
				THtmlTag tag = new THtmlTag("text");
				tag.addContent(tmp);
				if (attributeName != null)
				{
					for (int i = 0; i < attributeName.length; i++)
					{
						tag.setProperty(attributeName[i], attributeValue[i]);
					}
				}
				return tag;
			}
		}

		if (objectutil.isBooleanField(record.FieldType))
		{
			THtmlTag tag = new THtmlTag("input");
			tag.setProperty("name", record.FullID);
			tag.setProperty("type", "checkbox");
			tag.setProperty("value", tmp);
			if (attributeName != null)
			{
				for (int i = 0; i < attributeName.length; i++)
				{
					tag.setProperty(attributeName[i], attributeValue[i]);
				}
			}
			boolean checked = false;
			if (V instanceof Boolean)
			{
				checked = ((Boolean) V).booleanValue();
			}
			else
			{
				checked = charutil.boolval(objectutil.convertToString(V));
			}
			if (checked == true)
			{
				tag.setProperty("checked", "checked");
			}
			return tag;
		}

		// Lookups rendered as a pull down list
		if (record.IsLookup == true)
		{
			THtmlTag tag = new THtmlTag("select");
			tag.setProperty("name", record.FullID);
			if (attributeName != null)
			{
				for (int i = 0; i < attributeName.length; i++)
				{
					tag.setProperty(attributeName[i], attributeValue[i]);
				}
			}
			String collectionID = record.FullID;
			TComboBoxColl collection = this.getComboBoxColl(collectionID, 
					new StringBuilder(record.Formula), this.getFormulaEvaluator(), false, false, AbsoluteIndex);
			if (collection != null)
			{
				String option = collection.toHtmlSelect(tmp);
				tag.setProperty("content", option);
			}
			return tag;
		}

		// long text fields rendered as a text area
		if (record.ArraySize > 128)
		{
			THtmlTag tag = new THtmlTag("textarea");
			if (attributeName != null)
			{
				for (int i = 0; i < attributeName.length; i++)
				{
					tag.setProperty(attributeName[i], attributeValue[i]);
				}
			}
			tag.addContent(tmp);
			return tag;
		}

		// Default render as a text input
		THtmlTag tag = new THtmlTag("input");
		tag.setProperty("name", record.FullID);
		if (record.FieldType == 26)
		{
			tag.setProperty("type", "password");
		}
		else if (objectutil.isNumberField(record.FieldType))
		{
			tag.setProperty("type", "number");

			tag.setProperty("ID", TPasswordService.generateSalt(4).toString());
		}
		else if (objectutil.isDateField(record.FieldType))
		{
			// Don't display zero date use default for date field
			if (record.FormatPattern.equalsIgnoreCase("MM-dd-yyyy HH:mm"))
			{
				tag.setProperty("type", "text");
			}
			else
			{
				tag.setProperty("type", "text");
			}
			if (V instanceof Date)
			{
				Date x = (Date) V;
				if (x.getTime() == 0)
					tmp = "";
			}
			else if (V instanceof String)
			{
				String x = V.toString();
				if (x.endsWith("1969"))
					tmp = "";
			}
		}
		else
		{
			tag.setProperty("type", "text");
		}

		tag.setProperty("onkeydown", "return keyDown(event,this);");
		if (attributeName != null)
		{
			for (int i = 0; i < attributeName.length; i++)
			{
				tag.setProperty(attributeName[i], attributeValue[i]);
			}
		}

		if (objectutil.isNumberField(record.FieldType))
		{
			tag.setProperty("class", "DefaultNumberInput");
			if (charutil.dval(tmp) == 0)
				tmp = "";
			tmp = charutil.removeChar(tmp, ',');
		}
		else if (objectutil.isDateField(record.FieldType))
		{
			if (widthSpecified == false)
			{
				if (record.FormatPattern.equalsIgnoreCase("MM-dd-yyyy"))
				{
					tag.setProperty("class", "DefaultDateInput");
				}
				else if (record.FormatPattern.equalsIgnoreCase("HH:mm:ss"))
				{
					tag.setProperty("class", "DefaultTimeInput");
				}
				else
				{
					tag.setProperty("class", "DefaultDateTimeInput");
				}
			}
		}
		else
		{
			String style = (tag.getProperty("style") == null) ? "width:150px" : tag
					.getProperty("style") + ";" + "width:150px";
			if (widthSpecified == false)
			{
				tag.setProperty("style", style);
			}
		}
		if ((objectutil.isNumberField(record.FieldType) == false)
				&& (objectutil.isDateField(record.FieldType) == false))
		{
			if (MAXLENGTH > 0)
			{
				tag.setProperty("maxlength", MAXLENGTH);
			}
		}
		tag.setProperty("value", tmp);
		return tag;
	}// end formatHtml

	public String getEmbeddedFieldInfo(int AbsoluteIndex, int action, String[] fields,
			Hashtable overRideValue)
	{
		if (fields == null)
			return "";
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			TDriverStructRecord record = (TDriverStructRecord) this.DriverStruct
					.getField(fields[i]);
			if (record == null)
				continue;
			switch (action)
			{
			case 0: // FULLID
				buff.append(","
						+ charutil.replaceAllSubstrings(record.FullID, ",", "//comma//"));
				break;
			case 1: // FIELDTYPE
				buff.append("," + Integer.toString(record.FieldType));
				break;
			case 2: // SAVEVALUE
			case 4: // SAVEHTMLVALUE
			case 5: // INITVALUE
				Object v = null;
				String out = "";

				if (action == 2)
				{
					if (overRideValue != null)
					{
						v = overRideValue.get(record.FullID);
						if (v == null)
							v = "";
					}
					else
						v = this.getField(record, AbsoluteIndex);

					out = objectutil
							.convertFieldTypeToString(record.FieldType, v);

				}
				else if (action == 4)
				{
					v = this.getFieldForHtml(record, AbsoluteIndex);
					out = objectutil
							.convertFieldTypeToString(record.FieldType, v);
				}
				else
				{ // action = 5
					if ((this.getSubtotalLevel(AbsoluteIndex) >= 0)
							|| (record.Html_Permit_Editing == false)
							|| (record.IsLookup == false))
					{
						v = this.getFieldForHtml(record, AbsoluteIndex);
					}
					else
					{
						v = this.getField(record, AbsoluteIndex);
					}
					boolean editFields = record.Html_Permit_Editing;
					THtmlTag tag = formatHtmlValue(record, v, AbsoluteIndex,
							record.AbsoluteIndex, 0, record.ArraySize, editFields);
					if (editFields == true)
					{
						tag.setProperty("onChange", "submitTableCell(this)");
					}
					out = tag.toString();
				}

				out = charutil.replaceAllSubstrings(out, ",", "%%comma%%");
				out = charutil.replaceAllSubstrings(out, "\r\n", "%%crlf%%");
				out = charutil.replaceAllSubstrings(out, "\r", "%%crlf%%");
				out = charutil.replaceAllSubstrings(out, "\n", "%%crlf%%");
				out = charutil.replaceAllSubstrings(out, "\"", "%%quot%%");
				out = charutil.replaceAllSubstrings(out, "'", "%%apos%%");
				out = charutil.replaceAllSubstrings(out, "<", "%%lt%%");
				out = charutil.replaceAllSubstrings(out, ">", "%%gt%%");
				out = charutil.replaceAllSubstrings(out, "{", "%%leftbrace%%");
				out = charutil.replaceAllSubstrings(out, "}", "%%rightbrace%%");
				buff.append("," + out);

				break;
			case 3: // FORMATPATTERN
				if ((record.FormatPattern.startsWith("=")))
				{
					buff.append(",");
				}
				else
				{
					String pattern = charutil
							.replaceAllSubstrings(record.FormatPattern.trim(), ",", "|");
					pattern = charutil.replaceAllSubstrings(pattern, "#", "9");
					buff.append("," + pattern);
				}
				break;
			}
		}
		if (buff.length() > 0)
			buff.deleteCharAt(0);
		return buff.toString();
	}

	/**
	 * Fills overRideValue with the default values of a new record.
	 * 
	 * @param fields
	 * @param overRideValue
	 * @return the encoded key value, then "|", then the embedded field info of
	 *         the given fields
	 */
	public String getNewRecordDefaults(String[] fields, Hashtable overRideValue)
	{
		TFormulaEvaluator formulaEval = new TFormulaEvaluator();
		for (int i = 0; i < F.getDriverStruct().FieldColl.size(); i++)
		{
			TDriverStructRecord record = (TDriverStructRecord) F.getDriverStruct().FieldColl
					.get(i);
			if ((record.IsCalculated == true) || (record.IsVirtual == true)
					|| (record.DefaultOnInsert.trim().length() <= 0))
			{
				Object V = objectutil.getErrorValue(record.FieldType);
				overRideValue.put(record.FullID, V);
				continue;
			}

			String formula = record.DefaultOnInsert;
			String formattedValue = objectutil.convertToString(F.getFormulaEvaluator().getFormulaValue(formula, F.getRecordCount(), -1));
			Object V = objectutil.convertStringToFieldType(record.FieldType, formattedValue, -1);
			formulaEval.setConstant(record.FullID, V);
			overRideValue.put(record.FullID, V);
		}

		String key = TFormulaEvaluator.convertToString(formulaEval.getFormulaValue(this.getKeyExpression(),
				F.getRecordCount(), -1));
		if ("|DISKINDEX|ID_RESERVED_DISKINDEX|ID_RESERVED_EMBEDDED_DISKINDEX|"
				.indexOf(("|" + this.getKeyExpression().toUpperCase() + "|")) >= 0)
		{
			key = "DISKINDEX^" + this.AppDriverObj.DriverID.toString() + "^"
					+ TPasswordService.generateSalt(6);
		}
		key = charutil.replaceAllSubstrings(key, "|", "//pipe//");
		String embdFldInfo = getEmbeddedFieldInfo(-1, 2, fields, overRideValue);
		return key + "|" + embdFldInfo.toString();
	}

	// get a rowindex of a value
	public int getAbsoluteRecordFromKeyvalue(String keyvalue)
	{
		int absoluteRecord = -1;
		if (keyvalue.toUpperCase().startsWith("DISKINDEX^"))
		{
			absoluteRecord = TDataCollection.getDiskIndex(keyvalue);
			if (absoluteRecord < 0)
			{
				MainWin.appendToLog("TAspectDriver", "getAbsoluteRecordFromKeyvalue", Thread
						.currentThread(), null, 4, "Cannot locate record with keyvalue="
						+ keyvalue);
			}
		}
		else
		{
			String expr = new StringBuilder("(").append(this.getKeyExpression()).append(")")
					.append("=").append("\"").append(keyvalue).append("\"").toString();
			absoluteRecord = this.getMatchingRecordAbsolute(expr, 0);
			if (absoluteRecord < 0)
			{
				MainWin.appendToLog("TAspectDriver", "getAbsoluteRecordFromKeyvalue", Thread
						.currentThread(), null, 4, "Cannot locate record with keyvalue="
						+ keyvalue + " Filter=" + expr);
			}
		}
		return absoluteRecord;
	}
}
