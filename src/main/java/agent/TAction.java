/*
 * TAction holds one action's target (document ID, widget, container item and a fixed '&'-joined
 * parameter string) and builds from it a key of the form
 * DocumentID=...&Widget=...&ContainerItemID=...&params, which it passes to TFormulaEvaluator's
 * cache to get the widget's output. execAction adds caller parameters and an ActionExec flag, logs
 * start and completion, and returns the trimmed result. getDescription, getParams and getReturns
 * send the same base key with a different flag to fetch metadata about the action. TActionList in
 * the same package fills the package-private fields, then looks actions up by upper-cased name.
 */
package agent;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Date;

import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;

/*
 * TAction defines a single action, with the associated Widget, the Document ID
 * of the document that the Widget resides in, and a list of parameters
 * (param=value pairs) that are passed to the Widget when it is executed.
 */

public class TAction {

	/**
	 * Both are read once, when the class loads, so later reassignment of Aspect.MainWin or
	 * TMainWin.Application is not seen here.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = TMainWin.Application;

	String Group = "";

	/**
	 * Action name.  This is a unique key.
	 */
	String Name = "";

	/**
	 * Action Document ID.
	 */
	String Document_ID = "";

	/**
	 * Action Widget name.
	 */
	String Widget_Name = "";

	/**
	 * Action Container Item ID
	 */
	String Container_Item_ID = "";

	/**
	 * Action Params (param1=value1&param2=value2...)
	 */
	String Params = "";

	/**
* Action Visibility
*/
	String Visibility = "";

	/**
	 * Disk index when it is declared in a metadata table
	 */
	int DiskIndex = -1;

	/**
	 * true if the action still exists (used in updateActionList())
	 */
	boolean Exists = false;


	//**************************************************************************
	public String execAction(String CallerKey) {
		// CallerKey must be non-null; empty Params or CallerKey are skipped so no empty '&'
		// segment appears. Example: D1, W, C, Params "a=1", CallerKey "b=2" gives
		// DocumentID=D1&Widget=W&ContainerItemID=C&a=1&b=2&ActionExec=true.
		String Key = "DocumentID=" + Document_ID + "&Widget="
		+ Widget_Name + "&ContainerItemID=" + Container_Item_ID;

		if (Params.length() > 0) {
			Key += "&" + Params;
		}

		if (CallerKey.length() > 0) {
			Key += "&" + CallerKey;
		}

		Key += "&ActionExec=true";

		// The extra ThreadName segment is built from the action's own parts, so it is the same for
		// every run of this action whatever the caller passes.
		String CacheKey = Key + "&ThreadName=Action_" + Document_ID + ":" + Widget_Name + ":" + Container_Item_ID + ":" + Params;

		// One script instance number is given to both the start and the completion log entries so
		// they can be matched.
		long LCurrentScript = TExecScript.getNewScriptInstance();
		Aspect.MainWin.appendToLog("TAction", "execAction", Thread.currentThread(), null, 26, "Action Start: " + Name, Widget_Name, Name, 1, CacheKey, 0L, LCurrentScript);

		long LTime = new Date().getTime();
		String Content = TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), CacheKey, false, "127.0.0.1", "");

		// Math.min keeps substring in range when the trimmed content is shorter than 64
		// characters, and the elapsed time is measured from LTime.
		Aspect.MainWin.appendToLog("TAction", "execAction", Thread.currentThread(), null, 27, "Action Complete: " + Content.trim().substring(0, Math.min(Content.trim().length(),64)), Widget_Name, Name, 1, CacheKey, new Date().getTime()-LTime, LCurrentScript);


		//Trim Content
		while (Content.startsWith("\r\n")) {
			Content = Content.substring(2);
		}

		while (Content.endsWith("\r\n")) {
			Content = Content.substring(0, Content.length() - 2);
		}

		return Content.trim();
	}

	//**************************************************************************
	public String getDescription() {

		String Key = "DocumentID=" + Document_ID + "&Widget="
		+ Widget_Name + "&ContainerItemID=" + Container_Item_ID;

		if (Params.length() > 0) {
			Key += "&" + Params;
		}

		Key += "&ActionDescription=true";

		String Description = TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), Key, false, "", "");

		//Trim Output
		while (Description.startsWith("\r\n")) {
			Description = Description.substring(2);
		}

		while (Description.endsWith("\r\n")) {
			Description = Description.substring(0, Description.length() - 2);
		}

		return Description.trim();

	}

	//**************************************************************************
	public String getParams(boolean FormatAsTable) {
		String Key = "DocumentID=" + Document_ID + "&Widget="
		+ Widget_Name + "&ContainerItemID=" + Container_Item_ID;

		if (Params.length() > 0) {
			Key += "&" + Params;
		}

		Key += "&ActionParams=true";

		String Content = TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), Key, false, "", "");

		boolean ReCheck = false;

		// Repeats until a pass neither trims nor strips a CRLF pair.
		do {
			Content = Content.trim();

			ReCheck = false;

			while (Content.startsWith("\r\n")) {
				Content = Content.substring(2);
				ReCheck = true;
			}

			while (Content.endsWith("\r\n")) {
				Content = Content.substring(0, Content.length() - 2);
				ReCheck = true;
			}

		} while (ReCheck);

		if (FormatAsTable) {
			// Line ends are reduced to '\n' so the split below sees one separator per line.
			Content = charutil.replaceAllSubstrings(Content, "\r\n", "\n");
			String[] ParamLines = charutil.getSubStringArray(Content, '\n', false);
			// If no array comes back, Content is returned as plain text, not as a table.
			if (ParamLines != null) {

				String TableContent = "<table>";
				String ParamLine = "";
				String[] ParamValue = null;

				for (int iParamLine = 0; iParamLine < ParamLines.length; iParamLine++) {

					ParamLine = ParamLines[iParamLine].trim();

					if (ParamLine.length() > 0) {

						// The first piece becomes the name cell. The remaining pieces are joined
						// again with '-', so a description that contains dashes stays whole. Lines
						// that give fewer than two pieces add no row.
						ParamValue = charutil.getSubStringArray(ParamLines[iParamLine], '-', false);

						if ((ParamValue != null) && (ParamValue.length > 1)) {
							TableContent += "<tr>" + "<td>" + ParamValue[0].trim() + "</td>" + "<td>";
							for (int iParamValueLine = 1; iParamValueLine < ParamValue.length; iParamValueLine++) {
								TableContent += (iParamValueLine > 1 ? "-" : "") + ParamValue[iParamValueLine];
							}
							TableContent += "</td></tr>";
						}
					}
				}
				Content = TableContent + "</table>";
			}
		}
		return Content.trim();
	}

	//**************************************************************************
	public String getReturns() {
		String Key = "DocumentID=" + Document_ID + "&Widget="
		+ Widget_Name + "&ContainerItemID=" + Container_Item_ID;

		if (Params.length() > 0) {
			Key += "&" + Params;
		}

		// Unlike the other lookups, the result is only trimmed, with no CRLF-stripping loop.
		Key += "&ActionReturns=true";

		String Content = TFormulaEvaluator.getCache().getCachedContent(0, Application.getAspectHashID(), Key, false, "", "");

		return Content.trim();
	}

	//**************************************************************************
	@Override
	public String toString() {
		// Used in the list's debug and removal log messages.
		return "Name:" + Name
		+ " Doc:" + Document_ID + " Widget:" + Widget_Name + " Item:" + Container_Item_ID
		+ " Params:" + Params + " Exists:" + Exists + " Index:" + DiskIndex;
	}
}
