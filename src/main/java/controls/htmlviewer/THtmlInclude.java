/*
 * Expands one include or constant tag from HTML source into generated HTML. The constructor parses
 * the tag into hashArguments, a table of upper-cased argument names to string values. processTag
 * then picks one handler by the TYPE argument, and that handler appends its output to
 * strProcessedHtml, which the caller reads through getText. Handlers cover files, formula
 * expressions, scripts, data drivers drawn as tables with charts and paging, remote or cached
 * widgets, form inputs bound to collections, and cached views. Constant tags render nothing; they
 * add a THtmlConstant to the caller's arConstants list. setIncludeTag must run before processTag,
 * and both clear the output buffer.
 */
package controls.htmlviewer;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverDisplay;
import drivers.aspect.TDriverStructRecord;
import drivers.aspect.TPivotTableDriver;
import drivers.consolidated.TConsolidatedHorzDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppActionObject;
import resources.TAppCollectionsObject;
import resources.TAppDriversObject;

import scripts.TExecScript;

import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.subtotaltree.TScrollSubtotalTreeNode;

import utility.TFormulaEvaluator;
import utility.TGoogleChart;
import utility.THtmlTag;
import utility.TProfiler;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.notifications.TNotification;
import utility.objectutil;
import utility.security.TPasswordService;

/**
 * Handle all includes in the HTML Source.  Includes will be marked by the following: &lt;include name:value;arguments;arguments&gt;
 */
public class THtmlInclude {
/**
 * Application window taken from Aspect.MainWin; every log entry, token lookup, script, driver,
 * action and collection in this class is reached through it.
 */
private TMainWin MainWin=Aspect.MainWin;
/**
 * Debug output is on only when the application token DebugTHtmlInclude is true. It is read once,
 * when the object is built, and it only adds log and console messages.
 */
private boolean Debug=false||Boolean.FALSE||(MainWin.Application.getTokenValueAsBool("DebugTHtmlInclude")==true);
/**
 * Arguments of the current tag, keyed by the trimmed, upper-cased text before the first colon.
 * Values are trimmed strings that may still carry quotes, so each handler strips them with
 * removeQuotes. processDriver also writes HASHID and ISMOBILEDOC defaults back into this table
 * before passing it to the display and export code.
 */
private Hashtable hashArguments=new Hashtable();
/**
 * Output of the tag: cleared by setIncludeTag and processTag, filled by the handlers, returned by
 * getText.
 */
private StringBuilder strProcessedHtml=new StringBuilder();
/**
 * List owned by the caller; processConstant adds THtmlConstant entries to it, and when it is null,
 * constant tags have no effect.
 */
private ArrayList arConstants;
/**
 * Source handed on to THtmlContent when an included file is processed.
 */
private String strOriginalSource="";
private String strOriginalTag="";
/**
 * The document, widget and container item IDs place the tag on its page. processScript joins them
 * into a default script name, and processDriver passes them to TDriverDisplay and the export
 * calls.
 */
private String sDocumentID="";
private String sWidget="";
private String sContainerItemID="";
/**
 * User agent sent along with the content-cache requests for widgets and views.
 */
private String sUserAgent="";
private String sRemoteIP="";
private boolean bIsMobileDoc=false;
/**
 * Page arguments of the request; they are passed to exportToHtml and scanned for PREPAREEMAIL=TRUE
 * to set IsEmail.
 */
private String PageArgs="";
/**
 * When true, widgets and views are requested with PrepareEmail=true, and the EXTERNALDRIVERFILTER
 * and EXTERNALDRIVERPARAM types produce nothing.
 */
private boolean IsEmail=false;
/**
 * A non-empty thread name replaces any other name under which processScript registers its
 * commands.
 */
private String ThreadName="";
/**
 * Builds the object and processes the tag in full, so getText is ready once the constructor
 * returns. pageArgs must not be null because it is upper-cased. arConstants is stored before
 * setIncludeTag runs, and the other context fields are stored before processTag, which reads them.
 */
public THtmlInclude(String strOriginalTag,ArrayList arConstants,String strOriginalSource,String sDocumentID,String sWidget,String sContainerItemID,String sUserAgent,boolean bIsMobileDoc,String threadName,String sRemoteIP,String pageArgs) {
	if (Debug==true)
		MainWin.appendToLog( "THtmlInclude","init", Thread.currentThread(),null,3,"Initializing include tag: '"+strOriginalTag+"'");	
	this.arConstants=arConstants;
	setIncludeTag(strOriginalTag);
	this.strOriginalTag=strOriginalTag;
	this.strOriginalSource=strOriginalSource;
	this.sDocumentID=sDocumentID;
	this.sWidget=sWidget;
	this.sContainerItemID=sContainerItemID;
	this.sUserAgent=sUserAgent;
	this.sRemoteIP=sRemoteIP;
	this.bIsMobileDoc=bIsMobileDoc;
	this.ThreadName=threadName;
	this.PageArgs=pageArgs;
	// The test is a case-insensitive substring search, so page arguments such as
	// 'a=1&PrepareEmail=true' set the flag.
	this.IsEmail=(pageArgs.toUpperCase().indexOf("PREPAREEMAIL=TRUE")>=0);
	processTag();
}
/**
 * Parses a tag such as <include type:file;name:a.html> into hashArguments. A tag starting with
 * INCLUDE, in any case, loses those seven characters. Any other tag is treated as a constant tag:
 * it loses its first eight characters and gets TYPE=CONSTANT. The rest is split on ';' and each
 * 'name:value' part is stored, so the example yields TYPE=file and NAME=a.html.
 */
public void setIncludeTag(String strTag) {
	boolean bConstant=false;
	hashArguments.clear();
	strProcessedHtml.setLength(0);
	// substring(1, length-1) drops the first and last characters, which are the angle brackets
	// around the tag.
	String strArgs=strTag.substring(1,strTag.length()-1);
	String strLower=strArgs.toUpperCase();
	String strTemp;
	if (strLower.startsWith("INCLUDE"))
		strTemp=strArgs.substring(7);
	else {
		strTemp=strArgs.substring(8);
		hashArguments.put("TYPE","CONSTANT");
		bConstant=true;
	}
	StringBuilder sb=new StringBuilder(strTemp);
	//remove cr, tabs and (except for scripts) lf
	charutil.remove_char(sb,sb,'\r');
	charutil.remove_char(sb,sb,'\t');
	// Line feeds are kept only when the text begins with TYPE:SCRIPT, because processScript splits
	// COMMANDS on them. A script tag whose TYPE is not its first argument loses its line feeds
	// like any other tag.
	if (strTemp.toUpperCase().trim().startsWith("TYPE:SCRIPT")==false)
		charutil.remove_char(sb,sb,'\n');
	strTemp=sb.toString();
	//process tokens 
	strTemp=MainWin.Application.parse_tokens(strTemp);
	// A trailing ';' is dropped so the split does not end with an empty part.
	if (strTemp.endsWith(";"))
		strTemp=strTemp.substring(0,strTemp.length()-1);
	String[] arExpressions=charutil.getSubStringArray(strTemp,';',false);
	// At least two parts are needed. A tag with a single argument leaves the table empty, or
	// holding only TYPE for a constant, and processTag then writes nothing.
	if ((arExpressions!=null) && (arExpressions.length>1)) {
		for (int i=0;i<arExpressions.length;++i) {
			if (arExpressions[i].trim().length()>0) {
				// n>0 requires a non-empty name before the first colon. Any later colons stay in
				// the value, so 'time:10:30' stores TIME=10:30; a part without a name is logged
				// and skipped.
				int n=arExpressions[i].indexOf(':');
				if (n>0) {
					String strName=arExpressions[i].substring(0,n);
					String strValue=arExpressions[i].substring(n+1);
					//remove the quotes
					if (bConstant==true) {
						strName=charutil.removeQuotes(strName);
						strValue=charutil.removeQuotes(strValue);
					}
					if (bConstant==true) {
						//stop processing the tag when the constant name is empty
						if (strName.trim().equalsIgnoreCase("name")) {
							if (strValue.trim().length()>0)
								hashArguments.put(strName.toUpperCase().trim(),strValue.trim());
							else
								break;
						}
						else
							hashArguments.put(strName.toUpperCase().trim(),strValue.trim());
					}
					else {
						// Include values may carry the escape ~0x3B~. It is turned back into ';'
						// only after the split, so it cannot divide the tag. Constant values are
						// not unescaped this way.
						String value=charutil.replaceAllSubstrings(strValue,"~0x3B~",";");
						hashArguments.put(strName.toUpperCase().trim(),value.trim());
					}
				}
				else
					MainWin.appendToLog( "THtmlInclude","setIncludeTag", Thread.currentThread(),null,4,"Error in include tag expression "+arExpressions[i]+" in include tag: "+strTag);
			}
		}
	}
}
/**
 * Registers a constant from NAME and VALUE. A table holding only the TYPE set by setIncludeTag is
 * skipped silently; otherwise both keys must be present, or an error is logged and nothing is
 * added.
 */
public void processConstant() {
	if (hashArguments.size()==1)
		return;
	else if (hashArguments.containsKey("NAME")==true && hashArguments.containsKey("VALUE")==true) {
		String sName=(String) hashArguments.get("NAME");
		// Quotes were already stripped in setIncludeTag, and removeQuotes is applied to the value
		// once more here.
		String strValue=charutil.removeQuotes((String) hashArguments.get("VALUE"));
		if (arConstants!=null)
			arConstants.add(new THtmlConstant(sName,strValue));
	}
	else {
		MainWin.appendToLog( "THtmlInclude","processTypeFile", Thread.currentThread(), null, 3,"Missing name or value in constant tag.  Use 'NAME:name Value:value'");
		System.out.println("strOriginalTag="+strOriginalTag);
	}
}
/**
 * Runs the newline-separated COMMANDS as a temporary application script and appends its result.
 * The commands are registered under a name, a TExecScript thread is started and polled until it
 * finishes or dies, and the script is then removed so the name can be used again.
 */
public void processScript() {
	if (hashArguments.containsKey("COMMANDS")==true) {
		String sCommands=charutil.removeQuotes((String) hashArguments.get("COMMANDS"));
		//command can be one or more script scommands with '\n' line separators
		String[] arCommands=charutil.getSubStringArray(sCommands,'\n',false);
		if (arCommands!=null) {
			if (Debug==true) {
				System.out.println("script include tag commands:");
				for (int i=0;i<arCommands.length;++i) {
					System.out.println("\t"+arCommands[i]);
				}
			}
			//Add the scripts to the application's table in aspectscripts using a well-known name.
			//They are removed from aspectscripts at the end of this method.
			//Use the document ID, Widget and container item ID to generate a well known name
			String sScriptID="";
			// Choice of name: NAME with each '/' turned into '\'; if that is blank,
			// documentID_widget_containerItemID, such as 'd1_w2_c3'; and a non-empty ThreadName
			// overrides both.
			if (hashArguments.containsKey("NAME")==true)
				sScriptID=charutil.replaceAllSubstrings((String)this.hashArguments.get("NAME"),"/","\\");
			if (sScriptID.trim().length()==0)
				sScriptID=this.sDocumentID+"_"+this.sWidget+"_"+this.sContainerItemID;
			if (this.ThreadName.length()>0)
				sScriptID=this.ThreadName;
			// The ID returned by addScript, not sScriptID, is the one used to run and later remove
			// the script.
			String scriptID=MainWin.Application.AppScripts.addScript(arCommands,sScriptID);
			TExecScript script=new TExecScript(scriptID,null,null);
			long lTime=(new Date()).getTime();
			script.start();
			// The loop ends when the thread dies or reports itself finished. Each pass sleeps 10
			// ms and a log entry is written at most once a minute while waiting; there is no
			// overall limit, so the wait lasts as long as the script runs.
			while ((script.isAlive()==true) && (script.isFinished()==false)) {
				try {
					long lNow=(new Date()).getTime();
					if ((lNow-lTime)>60000) {
						MainWin.appendToLog("THtmlInclude", "processScript", Thread.currentThread(), null, 3, "THtmlInclude waiting on script: "+scriptID);
						lTime=lNow;
					}
					Thread.yield();
					Thread.sleep(10);
				}
				catch(Exception e) {}
			}
			// The result is appended before the script is removed from the application's table.
			String sResult=objectutil.convertToString(script.getScriptResult());
			this.strProcessedHtml.append(sResult);
			MainWin.Application.AppScripts.removeScript(scriptID);
		}
	}
	else
		MainWin.appendToLog( "THtmlInclude","processTypeFile", Thread.currentThread(), null, 3,"No commands specified for script include tag.  Use 'COMMANDS:[list of commands separated by pipes]");
}
/**
 * Reads the file named by NAME, or by the formula in EVALNAME when NAME is absent. The content is
 * passed through THtmlContent together with the original source, and its processed content is
 * appended. A NAME starting with '=' is also evaluated as a formula. A file that fails isValid, or
 * that returns no bytes, adds nothing.
 */
public void processFile() {
	if (Debug==true)
		MainWin.appendToLog( "THtmlInclude","processTypeFile", Thread.currentThread(),null,3,"Processing include tag.  Type = file.");
	String strFilename=null;
	if ((hashArguments.containsKey("NAME")==false) && (hashArguments.containsKey("EVALNAME")==false)) 
		MainWin.appendToLog( "THtmlInclude","processTypeFile", Thread.currentThread(), null, 3,"No file name specified.  Use 'NAME:FILENAME' or 'EVALNAME:FILENAME'");
	else {
		Object oReturn=null;
		if (hashArguments.containsKey("NAME")==true) {
			strFilename=(String)hashArguments.get("NAME");
			strFilename=charutil.removeQuotes(strFilename);
			//if we have a formula, evaluate that now
			if (strFilename.startsWith("="))
				strFilename=objectutil.convertToString((new TFormulaEvaluator()).getFormulaValue(strFilename,0,0));
		}
		else {
			TFormulaEvaluator evaluator=new TFormulaEvaluator();
			String s=(String)hashArguments.get("EVALNAME");
			oReturn=evaluator.getFormulaValue(s,0,0);
			strFilename=objectutil.convertToString(oReturn);
		}
		if (Debug==true)
			MainWin.appendToLog( "THtmlInclude","processTypeFile", Thread.currentThread(), null, 3,"Reading include file: "+strFilename);
		TAsciiInput f=new TAsciiInput(strFilename,(char)0,true);
		if (f.isValid()==true) {
			byte[] b=f.get_entire_file();
			if (b!=null) {
				// new String(b) decodes the file with the platform's default charset.
				String s=new String(b);
				THtmlContent content=new THtmlContent(s,false,this.strOriginalSource);
				this.strProcessedHtml.append(content.getProcessedContent());
			}
		}
		// dispose runs whether or not the file could be read.
		f.dispose();
	}
}
/**
 * Evaluates EXPRESSION and appends the result as text. Single quotes let the tag carry string
 * literals. Escaped \' become a placeholder, the other single quotes become double quotes, and the
 * placeholder turns back into ' in the result. For example, 'it\'s' is evaluated as
 * "it$#singlequote#$s" and the output reads it's. Escaped \< and \> in the result are also
 * unescaped.
 */
private void processExpression() {
	if (Debug==true)
		MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3, "Processing include tag.  Type = expression ");
	String strFilename = null;
	if (hashArguments.containsKey("EXPRESSION") == false)
		MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3,
				"No expression specified.  Use 'EXPRESSION:expression'");
	else {
		//replace escaped single quotes with substitution character
		String sExpression = (String) hashArguments.get("EXPRESSION");
		sExpression = charutil.removeQuotes(sExpression);
		sExpression=charutil.replaceAllSubstrings(sExpression,"\\'","$#singlequote#$");
		//replace single quotes with double
		sExpression = charutil.replaceChar(sExpression, '\'', '"');
		if (Debug == true) {
			MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3, "Evaluating expression: "+sExpression);
		}
		Object oReturn;
		TFormulaEvaluator evaluator = new TFormulaEvaluator();
		oReturn = evaluator.getFormulaValue(sExpression, 0, 0);
		strFilename = objectutil.convertToString(oReturn);
		strFilename=charutil.replaceAllSubstrings(strFilename,"$#singlequote#$","'");
		strFilename = charutil.replaceAllSubstrings(strFilename,"\\>",">");
		strFilename = charutil.replaceAllSubstrings(strFilename,"\\<","<");
		if (Debug == true) {
			MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3, "Result of expression: "+strFilename);
		}
		strProcessedHtml.append(strFilename);
	}
}
/**
 * Runs a driver's on-open hooks in order: class methods, then actions, then a script. The method
 * and action lists are token-expanded and split on '|'. A method returning Boolean false, or an
 * action whose execution returns false, stops everything after it, the script included. Null or
 * non-Boolean method results do not block, and unknown action IDs are skipped.
 */
private void executeDriverPreActions(TAppDriversObject appDriver) {
	StringBuilder sb=new StringBuilder();
	boolean bMethodBlocked=false;
	if (appDriver.ExecuteOnOpenMethod.length()>0) {
		MainWin.Application.parse_tokens(sb,appDriver.ExecuteOnOpenMethod);
		String[] arMethods=charutil.getSubStringArray(sb,'|',true);
		if (arMethods!=null) {
			for (int i=0;(bMethodBlocked==false && i<arMethods.length);++i) {
				Object o=MainWin.execClassMethod(arMethods[i]);
				if ((o!=null) && (o instanceof Boolean) && (((Boolean)o).booleanValue()==false))
					bMethodBlocked=true;
			}
		}
	}
	if (bMethodBlocked==false) {
		if (appDriver.ExecuteOnOpenAction.length()>0) {
			//multiple actions allowed.  They will be delineated with a pipe character, so we have to get each action and execute it
			MainWin.Application.parse_tokens(sb,appDriver.ExecuteOnOpenAction);
			String[] arActionIDs=charutil.getSubStringArray(sb,'|',true);
			if (arActionIDs!=null) {
				for (int i=0;(bMethodBlocked==false && i<arActionIDs.length);++i) {
					TAppActionObject actionobj=MainWin.Application.AppAction.getAppActionObject(arActionIDs[i]);
					if (actionobj!=null) {
						//If any one of the actions returns false, then block this action 
						if (MainWin.executeActionObject(actionobj.ActionObject,null)==false)
							bMethodBlocked=true;
					}
				}
			}
		}
	}
	if (bMethodBlocked==false) {
		if (appDriver.ExecuteOnOpenScript.length()>0) {
			//execute the external script
			TExecScript script=new TExecScript(appDriver.ExecuteOnOpenScript,null,null);
			script.start();
			// With WaitForScript, the caller spins on isAlive, yielding on each pass and sleeping
			// 1 ms on roughly one pass in ten, when Math.random() is below 0.1. Without it, the
			// script runs alongside the rest of processDriver.
			if (appDriver.WaitForScript==true) {
				while (script.isAlive()==true) {
					Thread.yield();
					double d=Math.random();
					if (d<0.1) {
						try {
							Thread.sleep(1);
						}
						catch(Exception e) {}
					}
				}
			}
		}
	}
}
/**
 * Runs a driver's on-close hooks: methods, then actions, then a script that is started but not
 * waited for. Unlike the on-open hooks, return values are ignored here, so every hook runs.
 */
private void executeDriverPostActions(TAppDriversObject appDriver) {
	StringBuilder sb=new StringBuilder();
	if (appDriver.ExecuteOnCloseMethod.length()>0) {
		MainWin.Application.parse_tokens(sb,appDriver.ExecuteOnCloseMethod);
		String[] methods=charutil.getSubStringArray(sb,'|',true);
		if (methods!=null) {
			for (int i=0;i<methods.length;++i) {
				MainWin.execClassMethod(methods[i]);
			}
		}
	}
	if (appDriver.ExecuteOnCloseAction.length()>0) {
		//multiple actions allowed.  They will be delineated with a pipe character, so we have to get each action and execute it
		MainWin.Application.parse_tokens(sb,appDriver.ExecuteOnCloseAction);
		String[] arActionIDs=charutil.getSubStringArray(sb,'|',true);
		if (arActionIDs!=null) {
			for (int i=0;i<arActionIDs.length;++i) {
				TAppActionObject actionobj=MainWin.Application.AppAction.getAppActionObject(arActionIDs[i]);
				if (actionobj!=null)
					MainWin.executeActionObject(actionobj.ActionObject,null);
			}
		}
	}
	if (appDriver.ExecuteOnCloseScript.length()>0) {
		//execute the external script
		TExecScript script=new TExecScript(appDriver.ExecuteOnCloseScript,null,null);
		script.start();
	}
}
/**
 * Renders a data driver as an HTML table, or as exported data when EXPORTTABLE is true, with
 * optional chart, paging and widget markup. It resolves the driver ID and parameters and opens the
 * driver from the cache, directly or as a system driver. It then applies fields, pivots, sort,
 * filter and subtotals, works out the page window and builds the chart. Finally it exports through
 * a temporary file, emits page constants, releases the driver and runs the on-close hooks. A
 * missing or failed driver is logged and the method returns with nothing appended.
 */
private void processDriver() {
	Date tstart=new Date();
	TAspectDriver driver=null;
	boolean CellFormatting = false;
	boolean bIsSystemDriver=false;
	boolean bExport=false;
	String sExportFormat="";
	ArrayList arDebug=null;
	// Export mode suppresses the chart, the page constants and the paging template, and the output
	// is read back from the temporary file instead of taken from a returned table string.
	if ((hashArguments.containsKey("EXPORTTABLE")==true) && (charutil.removeQuotes((String)hashArguments.get("EXPORTTABLE")).equalsIgnoreCase("true")==true)) {
		bExport=true;
		sExportFormat=charutil.removeQuotes((String)hashArguments.get("EXPORTFORMAT"));
	}
	if (Debug==true)
		MainWin.appendToLog("THtmlInclude", "processTypeDriver", Thread.currentThread(), null, 3, "Processing include tag.  Type = driver");
	if (hashArguments.containsKey("DRIVER")==false)
		MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3, "No driver ID specified.  Use 'driver:driver ID'");
	else {
		String sDriverID = (String) hashArguments.get("DRIVER");
		sDriverID = charutil.tokenizeSpecialChars(sDriverID, false);
		sDriverID = charutil.removeQuotes(sDriverID);
		
		//Replace //hash// with #
		String sKey;
		String sValue;
		// Any argument value containing //HASH//, in any case, has it replaced by '#', so
		// '//hash//FF0000' becomes '#FF0000'. The changed value is written back under the same
		// key.
		for (Enumeration<String> e=hashArguments.keys();e.hasMoreElements();) {
			sKey=e.nextElement();
			sValue=(String)hashArguments.get(sKey);
			if (sValue.toUpperCase().indexOf("//HASH//")>=0) {
				sValue=sValue.replaceAll("(?i)//HASH//","#");
				this.hashArguments.put(sKey, sValue);
			} 
		}
		String sParam = "";
		if (hashArguments.containsKey("PARAMS") == true)
			sParam = charutil.removeQuotes((String) hashArguments.get("PARAMS"));
		// metadata is read from PARAMS, so 'metadata=abc|Year=1' yields 'abc'; an external param
		// named metadata overrides it below.
		String sMetaData=charutil.getParamValue(sParam, "metadata", '|');
		//Process external params.  hashArguments can hold keys XEXTERNALPARAM0,XEXTERNALPARAM1 etc.
		String sXParam;
		Hashtable table=null;
		// Each XEXTERNALPARAMn value has the form 'template^value'. $value$ in the template is
		// replaced by the value, and the result is split on '='. For 'Region=$value$^West', the
		// table gets REGION=West. A value that does not split into exactly two parts on '^' is
		// logged; a template that does not split into two on '=' is skipped silently.
		for (Enumeration<String> e=hashArguments.keys();e.hasMoreElements();) {
			sKey=e.nextElement();
			if (sKey.toUpperCase().startsWith("XEXTERNALPARAM")) {
				if (table==null)
					table=new Hashtable();
				sXParam=(String)hashArguments.get(sKey);	//s="param^value"
				sXParam=charutil.removeQuotes(sXParam);
				//Convert default param name/value from the template to actual value
				String asXParam[]=charutil.getSubStringArray(sXParam,'^',true);
				String asNameValue[];
				if ((asXParam!=null) && (asXParam.length==2)) {
					asXParam[0]=charutil.replaceAllSubstrings(asXParam[0],"$value$",asXParam[1]);
					asNameValue=charutil.getSubStringArray(asXParam[0],'=',true);
					if ((asNameValue!=null) && (asNameValue.length==2)) {
						table.put(asNameValue[0].toUpperCase(),asNameValue[1]);
						if (asNameValue[0].equalsIgnoreCase("metadata")==true)
							sMetaData=asNameValue[1];
					}
				}
				else {
					MainWin.appendToLog("tHtmlInclude","processDriver",Thread.currentThread(),null,10,"Invalid external driver param: "+sKey+"="+sXParam);
				}
			}
		}
		//If external parameters have been defined, we have to replace any default parameters with the external versions of the parameters.
		if (table!=null) {
			String delim="|";
			StringBuilder sb=new StringBuilder();
			String arDefaultParams[]=charutil.getSubStringArray(sParam,'|',false);
			if ((arDefaultParams!=null) && (arDefaultParams.length>0)) {
				for (int i=0;i<arDefaultParams.length;++i) {
					String arParam[]=null;
					int n=arDefaultParams[i].indexOf('=');
					if (n>0) {
						arParam=new String[2];
						arParam[0]=arDefaultParams[i].substring(0,n);
						if (arDefaultParams[i].length()>n)
							arParam[1]=arDefaultParams[i].substring(n+1);
					}
					//See if the param exists with the table.  If it does, replace the existing param based on the key in table,
					//else, copy the existing param
					if (arParam==null)
						sb.append(delim+arDefaultParams[i]);
					else if  (table.containsKey(arParam[0].toUpperCase())==true) {
						sb.append(delim+arParam[0]+"="+table.get(arParam[0].toUpperCase()));
						table.remove(arParam[0].toUpperCase());
					}
					else if (arParam[0].equalsIgnoreCase("DimDriverParams")) {
						String arDimDriverParams[]=charutil.getSubStringArray(arParam[1],'^',false);	//Split into name/value pairs
						StringBuilder c=new StringBuilder();
						if (arDimDriverParams!=null) {
							String b[];
							for (int x=0;x<arDimDriverParams.length;++x) {
								b=charutil.getSubStringArray(arDimDriverParams[x],'=',false);
								if ((b!=null) && (b.length==2)) {
									if (table.containsKey(b[0].toUpperCase())==true) {
										c.append("^"+b[0]+"="+table.get(b[0].toUpperCase()));
									}
									else
										c.append("^"+arDimDriverParams[x]);
								}
								else if (b==null)
									System.out.println("b=null");
							}
						}
						else
							System.out.println("arDimDriverParams=null");
						if (c.length()>0) c.deleteCharAt(0);
						sb.append("|DimDriverParams="+c.toString());
					}
					else {
						sb.append("|"+arDefaultParams[i]);
					}
				}
			}
			//If we have any item left in table, we have to add them.  That way we do not miss a parameter
			if (table.size()>0) {
				for (Enumeration<String> e=table.keys();e.hasMoreElements();) {
					String s=e.nextElement();
					sb.append(delim+s+"="+table.get(s));
				}
			}
			// Every part was written with a leading '|', so the first character is removed.
			if (sb.length()>0) sb.deleteCharAt(0);
			if (arDebug!=null) 
				arDebug.add("Updated Params:\t"+sb.toString());			
			sParam=sb.toString();
		}
		// DEBUG:true logs the final parameters and starts arDebug, which gathers steps, counts and
		// timings; these are written to the log one entry per line at the end.
		if ((hashArguments.containsKey("DEBUG") == true) && (charutil.removeQuotes((String) hashArguments.get("DEBUG")).equalsIgnoreCase("true") == true)) {
			MainWin.appendToLog("THtmlInclude", "processDriver", Thread.currentThread(), null, 3,
					"DriverInclude: Debug include tag for driver: " + sDriverID);
			MainWin.appendToLog("THtmlInclude", "processDriver", Thread.currentThread(), null, 3,
					"DriverInclude: Params: " + sParam);
			arDebug=new ArrayList();
		}
		if (arDebug!=null)
			arDebug.add("Time Start: "+dateutil.formatDate(new Date(),"HH:mm:ss"));
		if (hashArguments.containsKey("SYSTEMDRIVER")) {
			String str = (String) hashArguments.get("SYSTEMDRIVER");
			str = charutil.removeQuotes(str);
			bIsSystemDriver = charutil.boolval(str);
			if (arDebug!=null)
				arDebug.add("SystemDriver: "+bIsSystemDriver);
		}
		if (arDebug!=null) {
			if (hashArguments.containsKey("EMBEDVALUES")) {
				String s=(String)hashArguments.get("EMBEDVALUES");
				s = charutil.removeQuotes(s);
				arDebug.add("EmbedValues: "+s);
			}
			else
				arDebug.add("EmbedValues: Not specified");
		}
		// When HASHID is missing or blank, the application's hash ID is used and written back into
		// hashArguments, which later goes to TDriverDisplay and the export calls. ISMOBILEDOC is
		// filled the same way from the constructor flag, as 'true' or 'false'.
		String sHashID = "";
		if (hashArguments.containsKey("HASHID") == true)
			sHashID = charutil.removeQuotes((String) hashArguments.get("HASHID"));
		if (sHashID.trim().length() == 0) {
			sHashID = MainWin.Application.getAspectHashID();
			this.hashArguments.put("HASHID", sHashID);
		}
		//bIsMobileDoc
		if (this.hashArguments.containsKey("ISMOBILEDOC")==false)
			this.hashArguments.put("ISMOBILEDOC", new Boolean(bIsMobileDoc).toString());
		if (arDebug!=null) {
			arDebug.add("Include Driver:\t"+sDriverID);
			arDebug.add("Driver Params:\t"+sParam);
		}
		TAppDriversObject appDrivers=null;
		// check to see if this is a System Driver
		if (bIsSystemDriver==false) {
			//see if the driver can be opened from the cache
			appDrivers=MainWin.Application.AppDrivers.getAppDriversObject(sDriverID);
			if (appDrivers==null) {
				MainWin.appendToLog("THtmlInclude","processDriver", Thread.currentThread(), null, 3,"The driver ID '"+sDriverID+"' is not recognized.");
				return;
			}
			// A non-empty hash ID opens the driver through the shared cache. Only the direct-open
			// branch runs the on-open hooks first.
			if (sHashID.trim().length()>0) {
				if (arDebug!=null)
					arDebug.add("TCacheDriver.  Params="+sParam);
				driver=TFormulaEvaluator.getCache().openCacheDriver(sHashID,sDriverID,1,sParam);
			}
			else {
				executeDriverPreActions(appDrivers);
				if (arDebug!=null)
					arDebug.add("Open Driver.  Params="+sParam);
				driver=new TAspectDriver(sDriverID,1,true,false,sParam);
			}
			if (driver==null) {
				MainWin.appendToLog("THtmlInclude", "processDriver", Thread.currentThread(), null, 3, "Error opening driver with ID=" + sDriverID);
				return;
			}
		} 
		else {
			// System drivers come from TFormulaEvaluator.getSystemDriver and skip hook handling
			// entirely; they are released after use only when DISPOSE is true.
			driver=TFormulaEvaluator.getSystemDriver(sDriverID,false);
			if (arDebug!=null)
				arDebug.add("System Driver name="+sDriverID);
			if (driver==null) {
				MainWin.appendToLog("THtmlInclude", "processDriver", Thread.currentThread(), null, 3, "Error opening system driver with ID=" + sDriverID);
				return;
			}
		}
		if (driver.isValid()==true) {
			if (arDebug!=null) {
				// Field profiling is switched on only in debug mode, while writeFieldProfile is
				// called near the end in every case.
				driver.F.enableFieldProfile();
				arDebug.add("DeleteMask="+driver.F.getAppDriversObject().DeleteMask.toString());
			}
		}
		if (arDebug!=null) {
			arDebug.add("DriverID:\t"+driver.AppDriverObj.DriverID.toString());
			arDebug.add("Struct:\t"+driver.AppDriverObj.StructureIndex.toString());
			arDebug.add("Driver Params:\t"+sParam);
		}
		
		TProfiler profiler=null;
		// A profiler that records timing marks is created for one specific driver ID only; for
		// every other driver, the profiler calls below are skipped.
		if (driver.AppDriverObj.DriverID.toString().equalsIgnoreCase("Investing_TD_Ameritrade_Option_Contract"))
			profiler=new TProfiler("THtmlInclude");
		// An invalid driver ends processing here with nothing appended.
		if (driver.isValid()==false) {
			if (profiler!=null)
				profiler.addMark("complete");
			return;
		}
		if (arDebug!=null) {
			arDebug.add("Filename:\t" + driver.F.getFileName());
		}
		String sAspectDriverID=driver.F.getAppDriversObject().DriverID.toString();			
		// TDriverDisplay pulls the display choices out of the tag arguments and metadata; the code
		// below reads its selected fields, pivot fields, sort options, filter, chart type,
		// subtotal options and subtotals-only flag.
		TDriverDisplay displayparams=new TDriverDisplay(sAspectDriverID,sDocumentID,sWidget,sContainerItemID,sUserAgent,hashArguments,sMetaData);	//pulls needed parameters out of the include tag
		String[] fields=displayparams.getSelectedFields();
		// A consolidated horizontal driver expands the selected field list through expandFieldList
		// before the list is used for columns and charts.
		if (driver.F instanceof TConsolidatedHorzDriver) {
			fields=((TConsolidatedHorzDriver)driver.F).expandFieldList(fields);
			if (arDebug!=null) {
				String z="Horz Fields: ";
				for (int q=0;q<fields.length;++q)
					z+=fields[q]+" ";
				arDebug.add(z);
			}
		}
		// Pivot fields on either side replace the driver's source with a TPivotTableDriver built
		// over it, so the driver.F checks below then see the pivot driver.
		String[] sPivotFields=displayparams.getPivotFields("both");
		if (sPivotFields.length>0) {
			if (arDebug!=null) {
				String z="";
				for (int q=0;q<sPivotFields.length;++q) {
					z+=sPivotFields[q];
					if (q<(sPivotFields.length-1)) z+=",";
				}
				arDebug.add("Pivot Fields: "+z);
			}
			driver.setDriver(new TPivotTableDriver(driver.F,sPivotFields));
		}
		// A pivot driver with no chosen fields shows all pivot fields, then the pivot name fields,
		// then the pivot totals, each group in structure order, giving a list such as
		// 'Region,Name,Total'.
		if ((driver.F instanceof TPivotTableDriver) && ((fields==null) || (fields.length==0))) {
			//we have a pivot driver with no selected fields.  Get all the pivot fields and set it as the field list
			StringBuilder sb=new StringBuilder();
			for (int i=0;i<((TPivotTableDriver)driver.F).DriverStruct.FieldColl.size();++i) {
				TDriverStructRecord rec=(TDriverStructRecord) ((TPivotTableDriver)driver.F).DriverStruct.FieldColl.get(i);
				if (rec.IsPivotField==true) {
					if (sb.length()>0) sb.append(",");
					sb.append(rec.ID);
				}
			}
			for (int i=0;i<((TPivotTableDriver)driver.F).DriverStruct.FieldColl.size();++i) {
				TDriverStructRecord rec=(TDriverStructRecord) ((TPivotTableDriver)driver.F).DriverStruct.FieldColl.get(i);
				if (rec.IsPivotNameField==true) {
					if (sb.length()>0) sb.append(",");
					sb.append(rec.ID);
				}
			}
			for (int i=0;i<((TPivotTableDriver)driver.F).DriverStruct.FieldColl.size();++i) {
				TDriverStructRecord rec=(TDriverStructRecord)((TPivotTableDriver)driver.F).DriverStruct.FieldColl.get(i);
				if (rec.IsPivotTotal==true) {
					if (sb.length()>0) sb.append(",");
					sb.append(rec.ID);
				}
			}
			fields=charutil.getSubStringArray(sb,',',true);
		}
		// An empty or null field list leaves the driver's own columns in place.
		if ((fields!=null) && (fields.length>0))
			driver.setDisplayColumns(fields);
		String[] arSortFields = displayparams.getSortOptions();
		//if we have no sort fields and this is a pivot driver, use the pivot sort options from PARAMS key pivot
		if ((driver.F instanceof TPivotTableDriver) && ((arSortFields==null) || (arSortFields.length==0)) && (this.hashArguments.containsKey("PARAMS")==true)) {
			String sPivotSortOptions="";
			sPivotSortOptions=charutil.removeQuotes((String)this.hashArguments.get("PARAMS"));
			sPivotSortOptions=charutil.getParamValue(sPivotSortOptions,"pivot",'|');
			arSortFields=charutil.getSubStringArray(sPivotSortOptions,'^',true);
		}
		if ((arSortFields != null) && (arSortFields.length > 0)) {
			driver.setSortOptions(arSortFields,false);
		}
		//set the filter from the display params
		if (arDebug!=null) {
			arDebug.add("Filter="+displayparams.getFilter());
			arDebug.add("BaseFilter="+driver.AppDriverObj.BaseFilter+" (defined in driver)");
		}
		// BASEFILTER is combined with the user's filter after its single quotes become double
		// quotes. Filter 'Qty>5' with base Status='Open' gives '(Qty>5) and (Status="Open")'.
		String filter=displayparams.getFilter().trim();
		//If the include tag has a base filter defined, apply this to the filter option that the user selected
		if (this.hashArguments.containsKey("BASEFILTER")) {
			String sBaseFilter=(String)hashArguments.get("BASEFILTER");
			sBaseFilter=charutil.removeQuotes(sBaseFilter);
			if (sBaseFilter.length()>0) {
				sBaseFilter=charutil.replaceChar(sBaseFilter, '\'', '"');
				String sCurrentFilter=filter;
				if (sCurrentFilter.length()>0)
					sCurrentFilter="("+sCurrentFilter+")";
				filter=sCurrentFilter+" and ("+sBaseFilter+")";
			}
		}
		// Sort options, filter and subtotals are all set first; applySortAndFilter further down
		// runs once over all of them.
		driver.setActiveFilter(filter,false);
		boolean bApplyRequired=true;
		if (bApplyRequired==true) {
			//Set subtotals if they exist
			if (profiler!=null)
				profiler.addMark("set subtotals");
			// Up to six display options, SUBTOTALFIELDS0 to SUBTOTALFIELDS5, define subtotal
			// levels. The first one found switches subtotals on, installs a new subtotal tree with
			// a root node and clears old templates. Each value 'type,field,...' adds a template at
			// the next level, so 'sum,PurchasePrice' becomes type 0 with fields [PurchasePrice].
			// Empty values, and values still containing __SUBTOTALARGS, are skipped and take no
			// level.
			int iSubtotalCount=0;
			String strTag;
			for (int x=0;x<6;++x) {
				strTag="SUBTOTALFIELDS"+Integer.toString(x);
				if (displayparams.hashDisplayOptions.containsKey(strTag)==true) {
					if (iSubtotalCount==0) {
						//enable subtotals.
						driver.enableSubtotals();
						//Create a new, root tree node for the subtotal tree
						TScrollSubtotalTreeNode root=new TScrollSubtotalTreeNode(-1,"",-1,false,null,true);
						if (root!=null) {
							driver.setScrollSubtotalTree(new TScrollSubtotalTree(root,null,driver));
						}
						driver.SubtotalsDriver.clearSubtotalTemplates();
					}
					String sT=(String)displayparams.hashDisplayOptions.get(strTag);
					sT=charutil.removeQuotes(sT);
					//s=sum,PurchasePrice
					if ((sT.length()>0) && (sT.toUpperCase().indexOf("__SUBTOTALARGS")<0)) {
						if (arDebug!=null)
							arDebug.add(strTag+"="+sT);
						String arS[]=charutil.getSubStringArray(sT,',',true);
						if (arS!=null) {
							//first param = subtotaltype
							int subtotalType=0;
							if (arS[0].equalsIgnoreCase("sum"))
								subtotalType=0;
							else if (arS[0].equalsIgnoreCase("min"))
								subtotalType=2;
							else if (arS[0].equalsIgnoreCase("max"))
								subtotalType=3;
							else if (arS[0].equalsIgnoreCase("count"))
								subtotalType=1;
							else if (arS[0].equalsIgnoreCase("average"))
								subtotalType=4;
							else if (arS[0].equalsIgnoreCase("stddev"))
								subtotalType=5;
							//other params = fields to total
							if (arS.length>1) {
								//the fields to total will be stored in index 0 of this array, not 1.  
								String ar[]=new String[arS.length-1];	
								for (int ii=1;ii<arS.length;++ii) {
									ar[ii-1]=arS[ii];
								}
								driver.SubtotalsDriver.addSubtotalTemplate(iSubtotalCount,subtotalType,ar);
							}
							// A type with no fields still takes a level number, though no template
							// is added for it.
							++iSubtotalCount;
						}
					}
				}
			}
			if (profiler!=null)
				profiler.addMark("init subtotal tree");
			// Once any level exists, the tree is initialized and subtotals are calculated. A
			// second pass over the same options then enables each one on the tree, passing 3 with
			// its field list, or 2 with null when only a type was given.
			if (iSubtotalCount>0) {
				driver.AspectDriverFilter.SubtotalTree.initializeTree();
				driver.SubtotalsDriver.calculateSubtotals();
				for (int x=0;x<6;++x) {
					strTag="SUBTOTALFIELDS"+Integer.toString(x);
					if (displayparams.hashDisplayOptions.containsKey(strTag)==true) {
						String sT=(String)displayparams.hashDisplayOptions.get(strTag);
						sT=charutil.removeQuotes(sT);
						String arS[]=charutil.getSubStringArray(sT,',',true);
						if (arS!=null) {
							//first param = subtotaltype
							int subtotalType=0;
							if (arS[0].equalsIgnoreCase("sum"))
								subtotalType=0;
							else if (arS[0].equalsIgnoreCase("min"))
								subtotalType=2;
							else if (arS[0].equalsIgnoreCase("max"))
								subtotalType=3;
							else if (arS[0].equalsIgnoreCase("count"))
								subtotalType=1;
							else if (arS[0].equalsIgnoreCase("average"))
								subtotalType=4;
							else if (arS[0].equalsIgnoreCase("stddev"))
								subtotalType=5;
							//other params = fields to total.  The fields to total will be stored in index 0 of this array, not 1.  	
							if (arS.length>1) {
								String ar[] = new String[arS.length-1];
								for (int ii=1;ii<arS.length;++ii)
									ar[ii-1] = arS[ii];
								driver.AspectDriverFilter.SubtotalTree.enableSubtotal(3,subtotalType,ar);
							}
							else
								driver.AspectDriverFilter.SubtotalTree.enableSubtotal(2,subtotalType,null);
								
						}
					}
				}
			}
		}
		//show subtotals only or subtotals and details
		if (driver.AspectDriverFilter.SubtotalTree!=null)
			driver.AspectDriverFilter.SubtotalTree.enableDetails(!displayparams.subtotalsOnly());
		boolean bApplyDriver=true;
		if (profiler!=null)
			profiler.addMark("applySortAndFilter");
		if (bApplyDriver==true) {
			// The sort, filter and subtotals set above take effect here. The record counts used
			// for paging and page constants below are read after this call.
			driver.applySortAndFilter();
			if (arDebug!=null)
				arDebug.add("Record count: "+driver.getRecordCount()+" ("+driver.getAbsoluteRecordCount()+" absolute)");
			if (profiler!=null)
				profiler.addMark("applySortAndFilter");
		}
		if (profiler!=null)
			profiler.addMark("applySortAndFilter complete ");
		String strName = "";
		if (hashArguments.containsKey("NAME") == true)
			strName = charutil.removeQuotes((String) hashArguments.get("NAME"));
		// MAXRECORDS defaults to -1; an explicit 0 is logged and replaced by 25.
		int iMaxRecords = -1;
		if (hashArguments.containsKey("MAXRECORDS") == true)
			iMaxRecords = charutil.ival(charutil.removeQuotes((String) hashArguments.get("MAXRECORDS")));
		if (sDriverID.equalsIgnoreCase("Greenlight_Dimensional_System_Driver")==true) {
			Date tnow=new Date();
			System.out.println(dateutil.formatDate(tnow,"HH:mm:ss")+" THtmlInclude processDriver A:  "+sDriverID);
		}			
		if (iMaxRecords == 0) {
			MainWin.appendToLog("THtmlInclude", "processDriver", Thread.currentThread(), null, 4, "Invalid MaxRecords value for driver " + sDriverID + " value="
					+ charutil.removeQuotes((String) hashArguments.get("MAXRECORDS")));
			iMaxRecords = 25;
		}
		//see if a specific start record was specified
		int iStartRecord = 0;
		// STARTRECORD 'last' jumps to the first record of the final page. With 53 records and 25
		// per page, (53-1)/25 is 2 in integer division, so the start is 50. A number at or beyond
		// the record count moves to that same place, and negative values become 0.
		if (hashArguments.containsKey("STARTRECORD") == true) {
			String sStartRecord = (String) hashArguments.get("STARTRECORD");
			sStartRecord = charutil.removeQuotes(sStartRecord);
			//a start record was specified
			if (sStartRecord.equalsIgnoreCase("last") == true) {
				//go to the page that will display the last set of recods
				iStartRecord = new Double(Math.floor((driver.getRecordCount() - 1) / iMaxRecords) * iMaxRecords).intValue();
			} else {
				iStartRecord = charutil.ival(sStartRecord);
				if (iStartRecord >= driver.getRecordCount())
					iStartRecord = new Double(Math.floor((driver.getRecordCount() - 1) / iMaxRecords) * iMaxRecords).intValue();
			}
		}
		if (iStartRecord < 0)
			iStartRecord = 0;
		boolean bPaging = false;
		String sPagingUrl = "";
		// Paging is considered only when PAGING is given and VER is not. It needs both PAGEARGS
		// and URL, and if either is missing it is turned off.
		if ((hashArguments.containsKey("PAGING") == true) && (hashArguments.containsKey("VER") == false)) {
			//see if paging has been turned on
			String sPaging = (String) hashArguments.get("PAGING");
			sPaging = charutil.removeQuotes(sPaging);
			bPaging = charutil.boolval(sPaging);
			if (hashArguments.containsKey("PAGEARGS") == true) {
				//if this is true, then a paging link was just selected
				String sPageArgs = charutil.removeQuotes((String) hashArguments.get("PAGEARGS"));
				// PAGEARGS flags are prefixed with the table NAME, as in 'ordersnextpage=true' for
				// NAME orders. Next moves one page forward but not past the last page start: start
				// 25, 25 per page and 53 records give min(50, 50) = 50. Prev steps back to no
				// lower than 0, first goes to 0, and last goes to the final page start.
				if (charutil.getParamValue(sPageArgs, strName + "nextpage", '&').equalsIgnoreCase("true") == true) {
					//this was an including Next record link. Set start record
					iStartRecord = Math.min(iStartRecord + iMaxRecords, Math.max(0, new Double(Math.floor((driver.getRecordCount() - 1) / iMaxRecords) * iMaxRecords).intValue()));
				} else if (charutil.getParamValue(sPageArgs, strName + "prevpage", '&').equalsIgnoreCase("true") == true) {
					//this was an including Previous record link. Set start record
					iStartRecord = Math.max(0, iStartRecord - iMaxRecords);
				} else if (charutil.getParamValue(sPageArgs, strName + "firstpage", '&').equalsIgnoreCase("true") == true) {
					//this was an including First record link. Set start record
					iStartRecord = 0;
				} else if (charutil.getParamValue(sPageArgs, strName + "lastpage", '&').equalsIgnoreCase("true") == true) {
					//this was an including last record link. Set start record
					iStartRecord = Math.max(0, new Double(Math.floor((driver.getRecordCount() - 1) / iMaxRecords) * iMaxRecords).intValue());
				}
			} else {
				if (bPaging == true)
					System.out.println("Missing 'pageargs' in driver include tag for driver: " + sDriverID);
				bPaging = false;
			}
			if (hashArguments.containsKey("URL") == true) {
				String sUrl = (String) hashArguments.get("URL");
				sUrl = charutil.removeQuotes(sUrl);
				// A JAVASCRIPT URL gets the start record inserted before its last two characters,
				// so javascript:page('a=1') becomes javascript:page('a=1&ordersstartRecord=50').
				// Other URLs get it appended. A %paging% token in the URL becomes
				// '|ordersstartRecord=50'.
				if (sUrl.toUpperCase().indexOf("JAVASCRIPT") >= 0) {
					//url was specified using Javascript:utility_displaypage();   record start record
					sPagingUrl = sUrl.substring(0, sUrl.length() - 2) + "&" + strName + "startRecord=" + iStartRecord + sUrl.substring(sUrl.length() - 2);
				} else
					sPagingUrl = sUrl + "&" + strName + "startRecord=" + iStartRecord;
				sPagingUrl = charutil.replaceAllSubstrings(sPagingUrl, "%paging%", "|" + strName + "startRecord=" + iStartRecord);
			} else {
				if (bPaging == true)
					System.out.println("Missing 'url' in driver include tag for driver: " + sDriverID);
				bPaging = false;
			}
		}
		if (hashArguments.containsKey("CELLFORMATTING") == true) {
			String sFormatting = (String) hashArguments.get("CELLFORMATTING");
			sFormatting = charutil.removeQuotes(sFormatting);
			CellFormatting = charutil.boolval(sFormatting);
		}
		// CSS class defaults to the driver ID.
		String sClass = sDriverID;
		if (hashArguments.containsKey("CLASS") == true)
			sClass = charutil.removeQuotes((String) hashArguments.get("CLASS"));
		// The table ID defaults to the driver ID plus six random salt characters; an ID that is
		// given but blank becomes 'i' plus eight. The lower-cased ID also names the chart and
		// script divs.
		String sTableID = sDriverID+TPasswordService.generateSalt(6);
		if (hashArguments.containsKey("ID") == true)
			sTableID = charutil.removeQuotes((String) hashArguments.get("ID"));
		if (hashArguments.containsKey("ID") == true) {
			sTableID = (String) hashArguments.get("ID");
			sTableID=charutil.removeQuotes(sTableID);
			//if a blank id is specified then we will use a generated id 
			if (sTableID.trim().length()==0)
				sTableID="i"+TPasswordService.generateSalt(8);
		}
		String strTableStyle = "";
		if (hashArguments.containsKey("TABLESTYLE") == true)
			strTableStyle = charutil.removeQuotes((String) hashArguments.get("TABLESTYLE"));
		boolean bTableBorder = false;
		if (hashArguments.containsKey("TABLEBORDER") == true)
			bTableBorder = charutil.boolval(charutil.removeQuotes((String) hashArguments.get("TABLEBORDER")));
		// A header row is shown unless TABLEHEADER is false.
		boolean bHeader = true;
		if (hashArguments.containsKey("TABLEHEADER") == true)
			bHeader = charutil.boolval(charutil.removeQuotes((String) hashArguments.get("TABLEHEADER")));
		String sChartType = displayparams.getChartType();
		boolean bChart = false;
		if (arDebug!=null) {
			arDebug.add("sChartType="+sChartType);
			if ((sChartType.equals("0")==false) && (sChartType.equalsIgnoreCase("none")==false)) {
				if (arSortFields==null)
					arDebug.add("Sort=null");
				else {
					String strTemp="Sort=";
					for (int i=0;i<arSortFields.length;++i)
						strTemp+=arSortFields[i]+",";
					arDebug.add(strTemp);
				}
				if (fields==null)
					arDebug.add("Fields=null");
				else {
					String strTemp="Fields=";
					for (int i=0;i<fields.length;++i)
						strTemp+=fields[i]+",";
					arDebug.add(strTemp);
				}
			}
		}
		if (profiler!=null)
			profiler.addMark("create chart");
		// Only the listed chart types, compared without regard to case, produce a chart; '0',
		// 'none' or any other value do not.
		if ((sChartType.equalsIgnoreCase("line")==true) || (sChartType.equalsIgnoreCase("bar")==true) || (sChartType.equalsIgnoreCase("column")==true) || 
				(sChartType.equalsIgnoreCase("line2")==true) || (sChartType.equalsIgnoreCase("scatter")==true) || (sChartType.equalsIgnoreCase("pie")==true) || 
				(sChartType.equalsIgnoreCase("AspectLine")==true) || (sChartType.equalsIgnoreCase("AspectLineIndex")==true) || (sChartType.equalsIgnoreCase("AspectLine2")==true) || (sChartType.equalsIgnoreCase("AspectColumn")==true) || (sChartType.equalsIgnoreCase("AspectColumn2")==true) ||
				(sChartType.equalsIgnoreCase("AspectScatter")==true) || (sChartType.equalsIgnoreCase("AspectScatter2")==true)) {
			bChart = true;
		}
		if ((!bExport) && (bChart==true)) {
			// A chart needs at least one sort field and one display field. The first sort field,
			// without a leading '-', supplies the data labels.
			if ((arSortFields!=null) && (arSortFields.length>0) && (fields!=null) && (fields.length>0)) {
				if (arDebug!=null) {
					arDebug.add("Preparing chart");
				}
				//only chart numeric fields
				String sSortFields="";
				String sFields="";
				String strIsAscending="";
				String strOtherName="";			//if chart type = scatter chart this will be populated with the sort field  description
				String strNumberName="";		//description of the charted numeric field when only one field is charted
				String sSortID=arSortFields[0];
				if (sSortID.startsWith("-")==true)
					sSortID=sSortID.substring(1);
				TDriverStructRecord rec=null;	
				boolean bIncludeAllFields=true;
				String sSeries="COMPARISON";	//Default.  Options are 'comparison' or 'totals'
				if (this.hashArguments.containsKey("CHARTSERIES")==true) {
					sSeries=(String)this.hashArguments.get("CHARTSERIES");
					sSeries=charutil.removeQuotes(sSeries).toUpperCase();
					if (sSeries.trim().length()==0)
						sSeries="COMPARISON";
				}
				// For each display field: in a 'scatter' chart the sort field only supplies the
				// domain axis label; otherwise numeric fields are charted. On a consolidated
				// horizontal driver only its generated fields qualify, with the COMPARISON series
				// dropping total fields and TOTALS dropping per-field columns. Each charted field
				// appends the sort ID, its full field ID and 'true' to three pipe-separated lists.
				// The value axis label is kept only while exactly one field is charted.
				for (int i=0;i<fields.length;++i) {
					rec=driver.DriverStruct.getField(fields[i]);
					if (rec!=null) {
						if ((rec.FullID.equalsIgnoreCase(sSortID)==true) && (sChartType.equalsIgnoreCase("scatter")==true))
							strOtherName=rec.Description;
						else if (objectutil.isNumberField(rec.FieldType)==true) {
							bIncludeAllFields=true;
							//For a consolidated horz driver only chart its fields that match the selected series
							if (driver.F instanceof TConsolidatedHorzDriver) {
								if ((rec.FullID.toUpperCase().indexOf("CONSOLIDATEDHORZDRIVERTOTAL")>=0) && (sSeries.equals("COMPARISON")==true))
									bIncludeAllFields=false;
								if ((rec.FullID.toUpperCase().indexOf("CONSOLIDATEDHORZDRIVERFIELD")>=0) && (sSeries.equals("TOTALS")==true))
									bIncludeAllFields=false;
								if (rec.FullID.toUpperCase().indexOf("CONSOLIDATEDHORZDRIVER")<0)
									bIncludeAllFields=false;
							}
							if (bIncludeAllFields==true) {
								if (sFields.length()==0)
									strNumberName=rec.Description;
								else
									strNumberName="";	//more than one field will be charted. 
								sSortFields=sSortFields+sSortID+"|";			
								sFields=sFields+fields[i]+"|";					//fields[i] will return full id
								strIsAscending=strIsAscending+"true|";					
							}
						}
					}
				}
				if (sFields.length()>0) {
					String strTitle="";
					String strLabels="Down_45";			//Use 45, 90, +45 or +90
					String strVisible="false";
					boolean bCanClose=true;
					// Chart size defaults to 640 by 480 unless CHARTWIDTH or CHARTHEIGHT is given.
					int iWidth=640;
					int iHeight=480;
					if (this.hashArguments.containsKey("CHARTTITLE")==true)
						strTitle=charutil.removeQuotes((String)this.hashArguments.get("CHARTTITLE"));
					if (this.hashArguments.containsKey("CHARTWIDTH")==true) {
						String s=(String)this.hashArguments.get("CHARTWIDTH");
						s=charutil.removeQuotes(s);
						iWidth=charutil.ival(s);
					}
					if (this.hashArguments.containsKey("CHARTHEIGHT")==true) {
						String s=(String)this.hashArguments.get("CHARTHEIGHT");
						s=charutil.removeQuotes(s);
						iHeight=charutil.ival(s);
					}
					if (this.hashArguments.containsKey("CHARTLABELS")==true) {
						strLabels=(String)this.hashArguments.get("CHARTLABELS");
						strLabels=charutil.removeQuotes(strLabels);
					}
					if (this.hashArguments.containsKey("CHARTVISIBLE")==true) {
						strVisible=(String)this.hashArguments.get("CHARTVISIBLE");
						strVisible=charutil.removeQuotes(strVisible);
					}
					if (this.hashArguments.containsKey("CHARTCANCLOSE")==true) {
						String s=(String)this.hashArguments.get("CHARTCANCLOSE");
						s=charutil.removeQuotes(s);
						bCanClose=charutil.boolval(s);
					}
					// Short label forms map to orientations: 45 becomes Down_45, 90 becomes
					// Down_90, +45 becomes Up_45 and +90 becomes Up_90. 'none' hides the domain
					// labels further down.
					if (strLabels.equals("45")==true) strLabels="Down_45";
					if (strLabels.equals("90")==true) strLabels="Down_90";
					if (strLabels.equals("+45")==true) strLabels="Up_45";
					if (strLabels.equals("+90")==true) strLabels="Up_90";
					System.out.println("sChartVisible="+strVisible);
					//strip off the last pipe on the string
					sSortFields=sSortFields.substring(0,sSortFields.length()-1);
					sFields=sFields.substring(0,sFields.length()-1);
					strIsAscending=strIsAscending.substring(0,strIsAscending.length()-1);
					// The chart parameters form a query string that includes a random .png path
					// under temporary_files in the home directory, along with size, title, axis
					// labels, gradients and white backgrounds.
					String file=MainWin.Application.getHomeDir()+"temporary_files/"+TPasswordService.generateSalt(8)+".png";
					String strURL="ChartType="+sChartType+"&ChartTitle="+strTitle+"&Width="+iWidth+"&height="+iHeight+"&ChartVisible="+strVisible+"&filename="+file;
					strURL+="&DomainAxisLabel="+strOtherName+"&ValueAxisLabel="+strNumberName;
					if (strLabels.equalsIgnoreCase("none")==true)
						strURL+="&DomainAxisDataLabelsVisible=false";
					else
						strURL+="&DomainAxisDataLabelOrientation="+strLabels;
					strURL+="&Gradient1=0000FF|00003F&Gradient2=00FF00|003F00&Gradient3=FF0000|3F0000";
					//backgrounds
					strURL+="&ChartBackground="+"FFFFFF"+"&PlotBackground=FFFFFF";
					if (arDebug!=null) {
						arDebug.add("Chart DataLabels="+sSortFields);
						arDebug.add("Chart Values="+sFields);
						arDebug.add("Chart Filter="+strIsAscending);
						arDebug.add("Chart Params="+strURL);
					}
					// Chart data goes into a hidden div whose ID is its prefix plus the
					// lower-cased table ID. A second hidden wrapper, carrying showchart, holds an
					// optional close button and an output div of the chosen width and height.
					THtmlTag divTag=new THtmlTag("div");
					divTag.setProperty("ID","googlechartdata"+sTableID.toLowerCase());
					divTag.setProperty("class","googlechartdata");
					divTag.setProperty("style","display:none");
					if (sSortFields.equals("0")==true) {
						divTag.addContent("Error: No sort option selected");
						this.strProcessedHtml.append(divTag.toString());
					}
					else {
						TGoogleChart chart=new TGoogleChart(driver, sSortFields, sFields, strIsAscending, strURL);
						divTag.addContent(chart.getData());
						THtmlTag divWrapper=new THtmlTag("div");
						divWrapper.setProperty("ID","googlechartoutputwrapper"+sTableID.toLowerCase());
						divWrapper.setProperty("class","googlechartoutputwrapper");
						divWrapper.setProperty("style","display:none");
						divWrapper.setProperty("showchart",strVisible);
						if (bCanClose==true) {
							//add a close button
							THtmlTag closebutton=new THtmlTag("div");
							closebutton.setProperty("class","table_chart_close");
							// The close button calls setVisible to hide the wrapper and the
							// element '<tableid>Chart'.
							closebutton.setProperty("onClick", "setVisible('googlechartoutputwrapper"+sTableID.toLowerCase()+"',false);setVisible('"+sTableID.toLowerCase()+"Chart',false)");
							divWrapper.append(closebutton);
						}
						THtmlTag div2=new THtmlTag("div");
						div2.setProperty("ID","googlechartoutput"+sTableID.toLowerCase());
						div2.setProperty("class","googlechartoutput");
						div2.setProperty("width",iWidth);
						div2.setProperty("height",iHeight);
						divWrapper.append(div2);
						this.strProcessedHtml.append(divTag.toString());
						this.strProcessedHtml.append(divWrapper.toString());
					}
				}
			}
		}
		if (profiler!=null)
			profiler.addMark("create chart complete");
		//generate the html table using a temporary file
		File tempfile=null;
		String sTable="";
		// The temporary file is the export target in both modes. In HTML mode the table comes back
		// as a string, and the file is deleted unread near the end.
		tempfile=dosutil.createTempFile("$$$");
		if (profiler!=null)
			profiler.addMark("prior to export");
		if (bExport==true) {
			driver.exportHtmlToCsv(tempfile.getPath(), CellFormatting,sClass,
				strTableStyle, bHeader, bTableBorder, strName, iStartRecord,iMaxRecords,sTableID,hashArguments,sDocumentID,sWidget,sContainerItemID,displayparams);
		}
		else {
			if (profiler!=null)
				profiler.addMark("exportToHtml");
			sTable=driver.exportToHtml(tempfile.getPath(), CellFormatting, sClass, strTableStyle,
					bHeader, bTableBorder, strName, iStartRecord,iMaxRecords,sTableID,hashArguments,sDocumentID,sWidget,sContainerItemID,displayparams,this.PageArgs);			
			if (profiler!=null)
				profiler.addMark("exportToHtml complete");
			if (strName.length()==0)
				strName=sDriverID;
			// After the table come constant tags in the form setIncludeTag parses. With NAME
			// orders, 53 records, 25 per page and start 50: RecordCount 53, LastPrev 53/25*25-25 =
			// 25, PageCount 52/25+1 = 3, Page 50/25+1 = 3, CalcStartRecord 50. Without NAME, the
			// driver ID is the prefix, and the four page constants are written only when a page
			// size is set.
			this.strProcessedHtml.append("<constant name:__"+strName+"_RecordCount__; value:"+driver.getRecordCount()+">\r\n");
			if (iMaxRecords>0)
				this.strProcessedHtml.append("<constant name:__"+strName+"_LastPrev__; Value:"+Math.max(0,new Double(Math.floor(driver.getRecordCount()/iMaxRecords)*iMaxRecords-iMaxRecords).intValue())+";>\r\n");
			if (iMaxRecords>0)
				this.strProcessedHtml.append("<constant name:__"+strName+"_PageCount__; Value:"+((driver.getRecordCount()-1)/iMaxRecords+1)+";>\r\n");
			if (iMaxRecords>0)
				this.strProcessedHtml.append("<constant name:__"+strName+"_Page__; Value:"+(iStartRecord/iMaxRecords+1)+";>\r\n");
			//add the current start record so we can insert the driver later in the page and correctly jump to the next calculated page
			if (iMaxRecords>0)
				this.strProcessedHtml.append("<constant name:__"+strName+"_CalcStartRecord__; Value:" + iStartRecord + ";>\r\n");
			// Paging markup comes from a template file located through a package URL token. Its
			// %drivername%, %url%, %maxrecords% and %startrecord% placeholders are filled. Four
			// navigation URLs are then built from the paging URL by adding <name>FirstPage,
			// LastPage, PrevPage or NextPage=true, inserted before the last two characters for
			// JAVASCRIPT URLs as above.
			if (bPaging == true) {
				//see if paging has been turned on.  
				String sFilename=MainWin.Application.getTokenValue("packageurl_aspect_software_net_core") + "common/doc/template_for_driver_paging.html";
				//open the paging template and replace the token values
				TAsciiInput f = new TAsciiInput(sFilename, (char) 0);
				StringBuilder sb = new StringBuilder(new String(f.get_entire_file()));
				//name, maxrecords, url, startrecord
				charutil.replaceAllSubstrings(sb, sb, "%drivername%", strName);
				charutil.replaceAllSubstrings(sb, sb, "%url%", sPagingUrl);
				charutil.replaceAllSubstrings(sb, sb, "%maxrecords%", Integer.toString(iMaxRecords));
				charutil.replaceAllSubstrings(sb, sb, "%startrecord%", Integer.toString(iStartRecord));
	
				String sURL1=sPagingUrl;
				String sURL2=sPagingUrl;
				String sURL3=sPagingUrl;
				String sURL4=sPagingUrl;
				if (sPagingUrl.toUpperCase().indexOf("JAVASCRIPT") >= 0) {
					//url was specified using Javascript:utility_displaypage();   record start record
					sURL1=sURL1.substring(0, sURL1.length() - 2) + "&" + strName + "FirstPage=true" + sURL1.substring(sURL1.length() - 2);
					sURL2=sURL2.substring(0, sURL2.length() - 2) + "&" + strName + "LastPage=true" + sURL2.substring(sURL2.length() - 2);
					sURL3=sURL3.substring(0, sURL3.length() - 2) + "&" + strName + "PrevPage=true" + sURL3.substring(sURL3.length() - 2);
					sURL4=sURL4.substring(0, sURL4.length() - 2) + "&" + strName + "NextPage=true" + sURL4.substring(sURL4.length() - 2);
				} 
				else {
					sURL1 = sURL1 + "&" + strName + "FirstPage=true";
					sURL2 = sURL2 + "&" + strName + "LastPage=true";
					sURL3 = sURL3 + "&" + strName + "PrevPage=true";
					sURL4 = sURL4 + "&" + strName + "NextPage=true";
				}
				charutil.replaceAllSubstrings(sb,sb,"%firstpage%",sURL1);
				charutil.replaceAllSubstrings(sb,sb,"%lastpage%",sURL2);
				charutil.replaceAllSubstrings(sb,sb,"%prevpage%",sURL3);
				charutil.replaceAllSubstrings(sb,sb,"%nextpage%",sURL4);
				//add the code to the included html source
				this.strProcessedHtml.append(sb);
				f.dispose();
			}
		}
		// A JAVASCRIPT value 'doc|widget|item|args' loads that widget through the cache, with this
		// tag's hash ID as source. It is placed in a hidden div '_js<tableid>' whose _url
		// attribute holds the matching getWidget request. A value still starting with DOCUMENTID
		// is ignored, and one with fewer than three parts is logged.
		if (hashArguments.containsKey("JAVASCRIPT") == true) {
			//The javascript argument should contain documentid|widget|containeritemid|argument list.  We have to get the requested widget and add it in a hidden div.  The 
			//argument list should be listed like any other and will be processed as if this were a url.
			String sJavascript=(String)this.hashArguments.get("JAVASCRIPT");
			sJavascript=charutil.removeQuotes(sJavascript).trim();
			if ((sJavascript.length()>0) && (sJavascript.trim().toUpperCase().startsWith("DOCUMENTID")==false)) {
				String arJSParams[]=charutil.getSubStringArray(sJavascript,'|',true);
				if ((arJSParams!=null) && (arJSParams.length>=3)) {
					String strJSParms = "";
					if (arJSParams.length > 3)
						strJSParms = arJSParams[3];
					String url = "DocumentID=" + arJSParams[0] + "&Widget=" + arJSParams[1] + "&ContainerItemID=" + arJSParams[2] + "&" + strJSParms;
					TCache cache = TFormulaEvaluator.getCache();
					String widget = cache.getCachedContent(0, sHashID, url, false, "", "");
					String url2 = "__RequestServer__/?Network=Greenlight&ID=getWidget&" + url + "&Source=" + sHashID;
					String sJS = "<div style=\"display:none\" ID=\"_js" + sTableID.toLowerCase() + "\" _url=\"" + url2 + "\">\r\n";
					sJS += widget + "\r\n";
					sJS += "</div>";
					this.strProcessedHtml.append(sJS);
				} else
					MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3, "Invalid javascript argument in driver include: " + sJavascript);
			}
		}
		System.out.println("THtmlInclude calling writeFieldProfile");
		// writeFieldProfile runs for every rendered driver before the driver is released.
		driver.F.writeFieldProfile();
		//release the driver.  A system driver is only released when DISPOSE is set
		if (bIsSystemDriver==true) {
			if ((hashArguments.containsKey("DISPOSE")==true) && (charutil.removeQuotes((String)hashArguments.get("DISPOSE")).equalsIgnoreCase("true"))) {
				// DISPOSE:true also removes the system driver from the evaluator's registry before
				// disposing it.
				TFormulaEvaluator.removeSystemDriver(sDriverID);
				driver.dispose();
			}
		}
		else
			driver.dispose();
		// Exported output is read back from the temporary file, which is then deleted.
		if (bExport==true) {
			TAsciiInput f = new TAsciiInput(tempfile.getPath(),(char)0);
			byte a[]=f.get_entire_file();
			f.dispose();
			tempfile.delete();
			strProcessedHtml.append(new String(a));
		}
		else
			strProcessedHtml.append(sTable);
		//write the debug entries to the log
		if (arDebug!=null) {
			// Debug entries end with the milliseconds elapsed since the method began.
			Date t=new Date();
			arDebug.add("Elapsed time: "+(t.getTime()-tstart.getTime()));
			String file=MainWin.Application.getTokenValue("ExecMode");
			if (file.equalsIgnoreCase("Development")==true) {
				file=MainWin.Application.getTemporaryFiles()+sDriverID+".html";
			}
			for (int i=0;i<arDebug.size();++i) {
				MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3, "DriverInclude: "+(String)arDebug.get(i));
			}
		}
		//replace the token %calcstartrecord% in the buffer
		charutil.replaceAllSubstrings(strProcessedHtml,strProcessedHtml,"%calcstartrecord%",strName+"StartRecord="+iStartRecord);
		if (bExport==false)
			tempfile.delete();
		// On-close hooks run only for non-system drivers, using the descriptor found earlier, and
		// only after all output has been built.
		if (bIsSystemDriver==false)
			executeDriverPostActions(appDrivers);
		if (profiler!=null)
			profiler.addMark("complete");
		if (sDriverID.equalsIgnoreCase("Greenlight_Dimensional_System_Driver")==true) {
			Date tnow=new Date();
			System.out.println(dateutil.formatDate(tnow,"HH:mm:ss")+" THtmlInclude processDriver complete for "+sDriverID);
		}			
	}
}
/**
 * Fetches a widget and appends it. A request string beginning 'Network=Library&ID=getWidget'
 * collects SERVER, LIBRARY, NAME, DOCUMENTID, WIDGET, PARAMS, CONTAINERITEMID, SECURE, DEBUG, TEXT
 * and the email flag. SERVER decides the source: 'cache' runs a named script with the request, a
 * value with ':' after its first character is fetched over HTTP, and anything else is read from
 * the content cache with SERVER as the source key.
 */
private void processWidget() {
	//A widget may be retrieved from 'cache', from a host:port location, or from the content cache of a server.
	String strWidget="";
	String strLibrary="";
	String strID="Network=Library&ID=getWidget";
	String strSecure="false";
	String sPortArg="";
	TNotification.encryptPassword();
	String sIP=MainWin.Application.getTokenValue("ExternalIPAddress");
	//If a server was not specified, we will not download it
	String sServer="";
	// SERVER is required; without it a log entry is written and nothing is appended.
	if (hashArguments.containsKey("SERVER") == false) {
		MainWin.appendToLog("THtmlInclude", "processTypeExpression", Thread.currentThread(), null, 3,
				"No server specified for widget in include tag: "+strOriginalTag+" Use 'server:address'");
		return;
	}
	sServer=(String)hashArguments.get("SERVER");
	sServer=charutil.removeQuotes(sServer);
	strID+="&libraryserver="+sServer;
	if (this.hashArguments.containsKey("LIBRARY")==true) {
		strLibrary=(String)hashArguments.get("LIBRARY");
		strLibrary=charutil.removeQuotes(strLibrary);
		strID+="&library="+strLibrary;
	}
	if (this.hashArguments.containsKey("NAME")==true) {
		strWidget=(String)hashArguments.get("NAME");
		strWidget=charutil.removeQuotes(strWidget);
		strID+="&Name="+strWidget;
	}
	if (this.hashArguments.containsKey("DOCUMENTID")==true) {
		String s = (String) hashArguments.get("DOCUMENTID");
		s = charutil.removeQuotes(s);
		strID += "&DocumentID=" + s;
	}
	if (this.hashArguments.containsKey("WIDGET")==true) {
		String s = (String) hashArguments.get("WIDGET");
		s = charutil.removeQuotes(s);
		strID += "&Widget=" + s;
	}
	if (this.hashArguments.containsKey("PARAMS")==true) {
		String s = (String) hashArguments.get("PARAMS");
		s = charutil.removeQuotes(s);
		strID += "&Params=" + s;
	}
	if (this.hashArguments.containsKey("CONTAINERITEMID")==true) {
		String s = (String) hashArguments.get("CONTAINERITEMID");
		s = charutil.removeQuotes(s);
		strID += "&ContainerItemID=" + s;
	}
	if (this.hashArguments.containsKey("SECURE")==true) {
		strSecure=(String)hashArguments.get("SECURE");
		strSecure=charutil.removeQuotes(strSecure);
		strID+="&Secure="+strSecure;
	}
	if (this.hashArguments.containsKey("DEBUG")==true) {
		String s = (String) hashArguments.get("DEBUG");
		s = charutil.removeQuotes(s);
		strID += "&Debug=" + s;
	}
	if (this.hashArguments.containsKey("P")==true) {
		String s = (String) hashArguments.get("P");
		s = charutil.removeQuotes(s);
		sPortArg=s;
	}
	boolean bText=false;
	if (this.hashArguments.containsKey("TEXT")==true) {
		String s = (String) hashArguments.get("TEXT");
		s = charutil.removeQuotes(s);
		strID += "&Text=" + s;
		if (charutil.boolval(s)==true)
			bText=true;
	}
	if (IsEmail==true) {
		strID += "&PrepareEmail=true";
	}
	String sDocument=null;
	if (sServer.equalsIgnoreCase("cache")==true) {
		TExecScript execscript=new TExecScript("Aspect_Common_getCachedWidget",null,new TFormulaEvaluator());
		String params[]=new String[1];
		params[0]=strID;
		execscript.setParameters(params);
		execscript.executeScript();
		if (execscript.getScriptResult()!=null)
			sDocument=(String)execscript.getScriptResult();
	}
	else if (sServer.indexOf(":")>0) {
		String sHost = "";
		sHost = sServer;
		String[] params = new String[6];
		//split off port number if specified
		String sPort = "-1";
		// 'host:8080' splits into host 'host' and port '8080'; without a port part the port stays
		// -1. The fetch is an httpGet formula with path '/', the request string as query, a 60000
		// ms timeout and SECURE as its last argument.
		String[] parts=charutil.getSubStringArray(sServer, ':', true);
		if (parts!=null) {
			sHost=parts[0];
			if (parts.length>1) 
				sPort = parts[1];
		}
		params[0] = sHost;
		params[1] = "/";
		params[2] = strID;
		params[3] = sPort;
		params[4] = "60000";	//timeout of 1 minute
		params[5] = strSecure;
		String formula="httpGet("+"\""+params[0]+"\",\""+params[1]+"\",\""+params[2]+"\","+params[3]+","+params[4]+",true,"+params[5]+")";
		TFormulaEvaluator formulaevaluator=new TFormulaEvaluator();
		sDocument= (String) formulaevaluator.getFormulaValue(formula,-1,-1);
	}
	else {
		//retrieve it from the cache
		sDocument=TFormulaEvaluator.getCache().getCachedContent(0, sServer, strID,true,sIP,sUserAgent);
	}
	// A null result appends a fixed message in place of the widget.
	if (sDocument==null) {
		this.strProcessedHtml.append("Could not retrieve widget");
	}
	else {
		// Unless TEXT is true, a document mentioning __WIDGETID__ in any case is wrapped in a div
		// with that ID. Each occurrence is replaced by 'w' plus 24 random characters, so two
		// copies of one widget on a page get distinct element IDs.
		if (bText==false) {
			if (sDocument.toUpperCase().indexOf("__WIDGETID__")>=0) {
				//Add a unique ID to the document.  Multiple values in the document may use this ID for div names
				sDocument="<div ID='__WidgetID__'>"+sDocument+"</div>";
				String sFormID="w"+TPasswordService.generateSalt(24);
				sDocument=charutil.replaceAllSubstrings(sDocument,"__WidgetID__",sFormID);
			}
		}
		this.strProcessedHtml.append(sDocument);
	}
}
/**
 * Emits an input bound to a driver filter. INPUTTYPE, ID, CONDITION and EXPRESSION are required,
 * and a missing one appends an error text in place of the input. SELECT builds a select from the
 * collection COLLECTIONID, or with DATALIST true a text box plus datalist; other types build a
 * single input. The Condition and Expression attributes carry the filter definition on the
 * element.
 */
private void processExternalDriverFilter() {
	//InputType: TEXT, NUMBER, CHECKBOX, DATE, TIME, DATETIME, HIDDEN, SELECT
	//Condition="contains"
	//Expression=
	//HTMLParams="size=55"
	//Selected=
	//CollectionID=
	//DriverParams=
	//Filter=
	//If collection ID is specified the collection ID should be recognized.  Use the infomration to generate the HTML tag
	String[] arRequredInputValues={"INPUTTYPE","ID","CONDITION","EXPRESSION"};
	for (Enumeration<String> e=hashArguments.keys();e.hasMoreElements();) {
		String key=e.nextElement();
	}
	//See if all the required values were specified
	String s;
	for (int i=0;i<arRequredInputValues.length;++i) {
		s=arRequredInputValues[i];
		if (this.hashArguments.containsKey(s)==false) {
			s="Error: Missing value in include tag: "+arRequredInputValues[i];
			System.out.println(s);
			this.strProcessedHtml.append(s);
			return;
		}
	}
	//Get common arguments
	String sInputType=(String)this.hashArguments.get("INPUTTYPE");
	sInputType=charutil.removeQuotes(sInputType);
	String ID=(String)this.hashArguments.get("ID");
	// ID, CONDITION and EXPRESSION are escaped for use inside double-quoted attributes, while
	// HTMLPARAMS is inserted as attribute text without escaping.
	ID=escapeAttribute(charutil.removeQuotes(ID));
	String sCondition=(String)this.hashArguments.get("CONDITION");
	sCondition=escapeAttribute(charutil.removeQuotes(sCondition));
	String sExpression=(String)this.hashArguments.get("EXPRESSION");
	sExpression=escapeAttribute(charutil.removeQuotes(sExpression));
	String sHTMLParams="";
	if (this.hashArguments.containsKey("HTMLPARAMS")==true) {
		sHTMLParams=(String)this.hashArguments.get("HTMLPARAMS");
		sHTMLParams=charutil.removeQuotes(sHTMLParams);
	}
	if (sInputType.equalsIgnoreCase("SELECT")==true) {
		if (this.hashArguments.containsKey("COLLECTIONID")==false) {
			s="Error: Missing value in include tag: COLLECTIONID";
			System.out.println(s);
			this.strProcessedHtml.append(s);
			return;
		}
		String sSelected="";
		String sCollectionID="";
		String sDriverParams="";
		String sDriverFilter="";
		String sSysDriverName="";
		boolean bDataList=false;
		sCollectionID=(String)this.hashArguments.get("COLLECTIONID");
		sCollectionID=charutil.removeQuotes(sCollectionID);
		if (this.hashArguments.containsKey("SELECTED")==true) {
			sSelected=(String)this.hashArguments.get("SELECTED");
			sSelected=charutil.removeQuotes(sSelected);
		}
		if (this.hashArguments.containsKey("DRIVERPARAMS")==true) {
			sDriverParams=(String)this.hashArguments.get("DRIVERPARAMS");
			sDriverParams=charutil.removeQuotes(sDriverParams);
		}
		if (this.hashArguments.containsKey("FILTER")==true) {
			sDriverFilter=(String)this.hashArguments.get("FILTER");
			sDriverFilter=charutil.removeQuotes(sDriverFilter);
		}
		if (this.hashArguments.containsKey("SYSTEMDRIVERNAME")==true) {
			sSysDriverName=(String)this.hashArguments.get("SYSTEMDRIVERNAME");
			sSysDriverName=charutil.removeQuotes(sSysDriverName);
		}
		if (this.hashArguments.containsKey("DATALIST")==true) {
			String t=(String)this.hashArguments.get("DATALIST");
			t=charutil.removeQuotes(t);
			bDataList=charutil.boolval(t);
		}
		// The collection is loaded with the tag's FILTER, DRIVERPARAMS and SYSTEMDRIVERNAME.
		TComboBoxColl collection=MainWin.Application.AppCollections.getCollection(sCollectionID,new StringBuilder(sDriverFilter),new TFormulaEvaluator(),false,sDriverParams,sSysDriverName);
		// The datalist form has three parts: a visible input '<id>_input' linked to the datalist
		// '<id>', a hidden '<id>_input_submit', and the datalist holding the options. A blank ID
		// is replaced by six random characters so the three elements still link.
		if (bDataList==true) {
			if (ID.trim().length()==0)
				ID=TPasswordService.generateSalt(6);
			//if user selects textbox and hits enter, invoke keyDown(event,this)
			this.strProcessedHtml.append("<input type=\"text\"");
			this.strProcessedHtml.append(" ID=\""+ID+"_input\"");
			this.strProcessedHtml.append(" List=\""+ID+"\"");
			this.strProcessedHtml.append("onkeydown=\"return keyDown(event,this);\"");
			// dataListInputChanged is added unless HTMLPARAMS already sets onchange; an override
			// that lacks that call is logged.
			this.strProcessedHtml.append(" "+sHTMLParams);
			//if html params has onchange, then we leave it, else, add our function to it.  If the user specified
			//onchange, dataListInputChanged(this) should be called. 
			if (sHTMLParams.toUpperCase().indexOf("ONCHANGE")<0)
				this.strProcessedHtml.append(" onChange=\"dataListInputChanged(this)\"");
			else if (sHTMLParams.toUpperCase().indexOf("DATALISTINPUTCHANGED")<0)
				MainWin.appendToLog("THtmlInclude","processExternalDriverFilter",Thread.currentThread(),null,3,"Error: : dataListInputChanged(this) required in onChange override for datalist");
			this.strProcessedHtml.append("></input>");
			this.strProcessedHtml.append("<input type=\"hidden\" List=\""+ID+"\" ID=\""+ID+"_input_submit"+"\" style='display:none'></input>");
			this.strProcessedHtml.append("<datalist ");
			this.strProcessedHtml.append(" ID=\""+ID+"\"");
			this.strProcessedHtml.append(" Condition=\""+sCondition+"\"");
			this.strProcessedHtml.append(" Expression=\""+sExpression+"\"");
			this.strProcessedHtml.append(" CollectionID=\""+sCollectionID+"\"");
			//get driver id from the app collection id
			TAppCollectionsObject appcollobj=MainWin.Application.AppCollections.getAppCollectionsObject(sCollectionID);
			// DriverID comes from the collection's descriptor and is omitted for an unknown
			// collection; Source is the application's hash ID.
			if (appcollobj!=null) {
				this.strProcessedHtml.append(" DriverID=\""+appcollobj.DriverID.toString()+"\"");
			}
			//add the document id that this input was edited from
			this.strProcessedHtml.append(" Source=\""+MainWin.Application.getAspectHashID()+"\"");
			// In the datalist form, double quotes in the filter become single quotes so the
			// attribute stays intact; the select form escapes them instead.
			this.strProcessedHtml.append(" Filter=\""+charutil.replaceChar(sDriverFilter,'"','\'')+"\"");
			this.strProcessedHtml.append(" Params=\""+sDriverParams+"\"");
			this.strProcessedHtml.append(" SysDriverName=\""+sSysDriverName+"\"");
			this.strProcessedHtml.append(">");
			this.strProcessedHtml.append(collection.toHtmlDataList(sSelected));
			this.strProcessedHtml.append("</datalist>");
		}
		else {
			this.strProcessedHtml.append("<select ");
			this.strProcessedHtml.append(sHTMLParams);
			this.strProcessedHtml.append(" ID=\""+ID+"\"");
			this.strProcessedHtml.append(" Condition=\""+sCondition+"\"");
			this.strProcessedHtml.append(" Expression=\""+sExpression+"\"");
			this.strProcessedHtml.append(" CollectionID=\""+sCollectionID+"\"");
			//get driver id from the app collection id
			TAppCollectionsObject appcollobj=MainWin.Application.AppCollections.getAppCollectionsObject(sCollectionID);
			if (appcollobj!=null) {
				this.strProcessedHtml.append(" DriverID=\""+appcollobj.DriverID.toString()+"\"");
			}
			//add the document id that this input was edited from
			this.strProcessedHtml.append(" Source=\""+MainWin.Application.getAspectHashID()+"\"");
			this.strProcessedHtml.append(" Filter=\""+escapeAttribute(sDriverFilter)+"\"");
			this.strProcessedHtml.append(" Params=\""+sDriverParams+"\"");
			this.strProcessedHtml.append(" SysDriverName=\""+sSysDriverName+"\"");
			this.strProcessedHtml.append(">");
			this.strProcessedHtml.append(collection.toHtmlSelect(sSelected));
			this.strProcessedHtml.append("</select>");
		}
	}
	else {
		// SELECTED gives the initial value for the non-select types.
		String s2="";
		if (this.hashArguments.containsKey("SELECTED")==true) {
			s2=(String)this.hashArguments.get("SELECTED");
			s2=charutil.removeQuotes(s2);
		}
		if (sInputType.equalsIgnoreCase("TEXT")==true) {
			this.strProcessedHtml.append("<input type=\"text\" ");
			if (s2.trim().length()>0)
				this.strProcessedHtml.append("value=\""+escapeAttribute(s2)+"\" ");
		}
		else if (sInputType.equalsIgnoreCase("NUMBER")==true) {
			this.strProcessedHtml.append("<input type=\"number\" ");
			if (s2.trim().length()>0)
				this.strProcessedHtml.append("value=\""+escapeAttribute(s2)+"\" ");
		}
		else if (sInputType.equalsIgnoreCase("CHECKBOX")==true) {
			this.strProcessedHtml.append("<input type=\"checkbox\" ");
			if (charutil.boolval(s2)==true)
				this.strProcessedHtml.append("Checked=\"checked\" ");
		}
		else if (sInputType.equalsIgnoreCase("DATE")==true) {
			// DATE parses SELECTED and writes it back as yyyy-MM-dd, the value format of a date
			// input; a random four-character name is added.
			this.strProcessedHtml.append("<input type=\"date\" class='date' pattern=\"yyyy-MM-dd\" datatype=\"time\" name=\""+TPasswordService.generateSalt(4)+"\" ");
			if (s2.trim().length()>0) {
				Date t=dateutil.parseDate(s2);
				this.strProcessedHtml.append("value=\""+dateutil.formatDate(t,"yyyy-MM-dd")+"\" ");
			}
		}
		else if (sInputType.equalsIgnoreCase("TIME")==true) {
			// TIME uses a text input with an HH:mm pattern, and gets a 100px width only when
			// HTMLPARAMS is empty.
			if (sHTMLParams.length()==0)
				sHTMLParams="style=\"width:100px\"";
			this.strProcessedHtml.append("<input type=\"text\" pattern=\"HH:mm\" datatype=\"time\" control=\"time\" ");
			if (s2.trim().length()>0)
				this.strProcessedHtml.append("value=\""+escapeAttribute(s2)+"\" ");
		}
		else if (sInputType.equalsIgnoreCase("DATETIME")==true) {
			this.strProcessedHtml.append("<input type=\"datetime-local\" pattern=\"yyyy-MM-ddTHH:mm\" name=\""+TPasswordService.generateSalt(4)+"\" ");
			if (s2.trim().length()>0) {
				Date t=dateutil.parseDateTime(s2);
				System.out.println("sSelected="+s2+" t="+t);
				// A datetime-local value needs 'T' between date and time, so the space in the
				// formatted 'yyyy-MM-dd HH:mm' value is replaced by 'T'.
				this.strProcessedHtml.append("value=\""+charutil.replaceChar(dateutil.formatDate(t,"yyyy-MM-dd HH:mm"),' ','T')+"\" ");
			}
		}
		else if (sInputType.equalsIgnoreCase("HIDDEN")==true) {
			this.strProcessedHtml.append("<input type=\"hidden\" ");
			if (s2.trim().length()>0)
				this.strProcessedHtml.append("value=\""+escapeAttribute(s2)+"\" ");
		}
		else {
			// An unknown type appends an error text and no input.
			s2="Error: Unrecognized input type: "+sInputType;
			this.strProcessedHtml.append(s2);
			return;
		}
		this.strProcessedHtml.append(sHTMLParams);
		this.strProcessedHtml.append(" ID=\""+ID+"\"");
		this.strProcessedHtml.append(" Condition=\""+sCondition+"\"");
		this.strProcessedHtml.append(" Expression=\""+sExpression+"\"");
		// PARAM is optional here and is added escaped.
		if (this.hashArguments.containsKey("PARAM")==true) {
			String sParam=(String)this.hashArguments.get("PARAM");
			sParam=charutil.removeQuotes(sParam);
			this.strProcessedHtml.append(" Param=\""+escapeAttribute(sParam)+"\"");
		}
		this.strProcessedHtml.append(">");
	}
}
/**
 * Emits an input that edits a named driver parameter. INPUTTYPE, ID and PARAM are required, and
 * SELECTED is the current value. The structure follows processExternalDriverFilter, but the
 * elements carry Param instead of Condition and Expression; those two are added to plain inputs
 * only when both are given.
 */
private void processExternalDriverParam() {
	//This is used to edit a parameter on the page.  InputType=select, text, number, hidden etc.
	//InputType
	//ID=
	//htmlparams
	//param=the param that will be edited
	//CollectionID=
	//DriverParams=
	//Filter=
	//Selected=
	//If collection ID is specified the collection ID should be recognized.  Use the infomration to generate the HTML tag
	String[] arRequredInputValues={"INPUTTYPE","ID","PARAM"};
	for (Enumeration<String> e=hashArguments.keys();e.hasMoreElements();) {
		String key=(String)e.nextElement();
	}
	//See if all the required values were specified
	String s;
	for (int i=0;i<arRequredInputValues.length;++i) {
		s=arRequredInputValues[i];
		if (this.hashArguments.containsKey(s)==false) {
			s="Error: Missing value in include tag: "+arRequredInputValues[i];
			System.out.println(s);
			this.strProcessedHtml.append(s);
			return;
		}
	}
	//Get common arguments
	String sInputType=(String)this.hashArguments.get("INPUTTYPE");
	sInputType=charutil.removeQuotes(sInputType);
	String ID=(String)this.hashArguments.get("ID");
	ID=escapeAttribute(charutil.removeQuotes(ID));
	String sParam=(String)this.hashArguments.get("PARAM");
	sParam=escapeAttribute(charutil.removeQuotes(sParam));
	String sHTMLParams="";
	if (this.hashArguments.containsKey("HTMLPARAMS")==true) {
		sHTMLParams=(String)this.hashArguments.get("HTMLPARAMS");
		sHTMLParams=charutil.removeQuotes(sHTMLParams);
	}
	//If this is a select type then value is the selected. Add the selected flag to the option with the specified value
	String sValue="";
	if (this.hashArguments.containsKey("SELECTED")==true) {
		sValue=(String)this.hashArguments.get("SELECTED");
		sValue=charutil.removeQuotes(sValue);
	}
	if (sInputType.equalsIgnoreCase("SELECT")==true) {
		if (this.hashArguments.containsKey("COLLECTIONID")==false) {
			s="Error: Missing value in include tag: COLLECTIONID";
			System.out.println(s);
			this.strProcessedHtml.append(s);
			return;
		}
		String sCollectionID="";
		String sDriverParams="";
		String sDriverFilter="";
		String sSysDriverName="";
		boolean bDataList=false;
		sCollectionID=(String)this.hashArguments.get("COLLECTIONID");
		sCollectionID=charutil.removeQuotes(sCollectionID);
		if (this.hashArguments.containsKey("DRIVERPARAMS")==true) {
			sDriverParams=(String)this.hashArguments.get("DRIVERPARAMS");
			sDriverParams=charutil.removeQuotes(sDriverParams);
		}
		if (this.hashArguments.containsKey("FILTER")==true) {
			sDriverFilter=(String)this.hashArguments.get("FILTER");
			sDriverFilter=charutil.removeQuotes(sDriverFilter);
		}
		if (this.hashArguments.containsKey("SYSTEMDRIVERNAME")==true) {
			sSysDriverName=(String)this.hashArguments.get("SYSTEMDRIVERNAME");
			sSysDriverName=charutil.removeQuotes(sSysDriverName);
		}
		if (this.hashArguments.containsKey("DATALIST")==true) {
			String t=(String)this.hashArguments.get("DATALIST");
			t=charutil.removeQuotes(t);
			bDataList=charutil.boolval(t);
		}
		TComboBoxColl collection=MainWin.Application.AppCollections.getCollection(sCollectionID,new StringBuilder(sDriverFilter),new TFormulaEvaluator(),false,sDriverParams,sSysDriverName);
		if (bDataList==true) {
			if (ID.trim().length()==0)
				ID=TPasswordService.generateSalt(6);
			this.strProcessedHtml.append("<input type=\"text\"");
			this.strProcessedHtml.append(" ID=\""+ID+"_input\"");
			this.strProcessedHtml.append(" List=\""+ID+"\"");
			//get the current selected value for the collection and load it into the textbox.  Now it will have the value shown
			Object oValue=collection.getValueOfKey(sValue);
			// The visible box shows the collection's display value for the selected key, while the
			// hidden submit input holds the key itself.
			if (oValue!=null)
				this.strProcessedHtml.append(" Value=\""+escapeAttribute(objectutil.convertToString(oValue))+"\"");
			this.strProcessedHtml.append("onkeydown=\"return keyDown(event,this);\"");
			this.strProcessedHtml.append(" "+sHTMLParams);
			if (sHTMLParams.toUpperCase().indexOf("ONCHANGE")<0)
				this.strProcessedHtml.append(" onChange=\"dataListInputChanged(this)\"");				
			this.strProcessedHtml.append("></input>");
			this.strProcessedHtml.append("<input type=\"hidden\" List=\""+ID+"\" ID=\""+ID+"_input_submit"+"\" style='display:none' value=\""+escapeAttribute(sValue)+"\"></input>");
			this.strProcessedHtml.append("<datalist ");
			this.strProcessedHtml.append(" ID=\""+ID+"\"");
			this.strProcessedHtml.append(" Param=\""+sParam+"\"");
			this.strProcessedHtml.append(" CollectionID=\""+sCollectionID+"\"");
			//get driver id from the app collection id
			TAppCollectionsObject appcollobj=MainWin.Application.AppCollections.getAppCollectionsObject(sCollectionID);
			if (appcollobj!=null) {
				this.strProcessedHtml.append(" DriverID=\""+appcollobj.DriverID.toString()+"\"");
			}
			//add the document id that this input was edited from
			this.strProcessedHtml.append(" Source=\""+MainWin.Application.getAspectHashID()+"\"");
			this.strProcessedHtml.append(" Filter=\""+charutil.replaceChar(sDriverFilter,'"','\'')+"\"");
			this.strProcessedHtml.append(" Params=\""+sDriverParams+"\"");
			this.strProcessedHtml.append(" SysDriverName=\""+sSysDriverName+"\"");
			this.strProcessedHtml.append(">");
			this.strProcessedHtml.append(collection.toHtmlDataList(sValue));
			this.strProcessedHtml.append("</datalist>");
		}
		else {
			this.strProcessedHtml.append("<select ");
			this.strProcessedHtml.append(sHTMLParams);
			this.strProcessedHtml.append(" ID=\""+ID+"\"");
			this.strProcessedHtml.append(" Param=\""+sParam+"\"");
			this.strProcessedHtml.append(" CollectionID=\""+sCollectionID+"\"");
			//get driver id from the app collection id
			TAppCollectionsObject appcollobj=MainWin.Application.AppCollections.getAppCollectionsObject(sCollectionID);
			if (appcollobj!=null) {
				this.strProcessedHtml.append(" DriverID=\""+appcollobj.DriverID.toString()+"\"");
			}
			//add the document id that this input was edited from
			this.strProcessedHtml.append(" Source=\""+MainWin.Application.getAspectHashID()+"\"");
			this.strProcessedHtml.append(" Filter=\""+escapeAttribute(sDriverFilter)+"\"");
			this.strProcessedHtml.append(" Params=\""+sDriverParams+"\"");
			this.strProcessedHtml.append(" SysDriverName=\""+sSysDriverName+"\"");
			this.strProcessedHtml.append(">");
			this.strProcessedHtml.append(collection.toHtmlSelect(sValue));
			this.strProcessedHtml.append("</select>");
		}
	}
	else {
		if (sInputType.equalsIgnoreCase("TEXT")==true)
			this.strProcessedHtml.append("<input type=\"text\" ");
		else if (sInputType.equalsIgnoreCase("NUMBER")==true)
			this.strProcessedHtml.append("<input type=\"number\" ");
		else if (sInputType.equalsIgnoreCase("CHECKBOX")==true)
			this.strProcessedHtml.append("<input type=\"checkbox\" ");
		else if (sInputType.equalsIgnoreCase("DATE")==true) {
			this.strProcessedHtml.append("<input type=\"date\" pattern=\"yyyy-MM-dd\"");
			if (sValue.trim().length()>0) {
				Date t=dateutil.parseDate(sValue);
				this.strProcessedHtml.append("value=\""+dateutil.formatDate(t,"yyyy-MM-dd")+"\" ");
			}
		}
		else if (sInputType.equalsIgnoreCase("DATETIME")==true)
			this.strProcessedHtml.append("<input type=\"datetime-local\" pattern=\"yyyy-MM-dd HH:mm\"");
		else if (sInputType.equalsIgnoreCase("TIME")==true) {
			if (sHTMLParams.length()==0)
				sHTMLParams="style=\"width:100px\"";
			this.strProcessedHtml.append("<input type=\"text\" pattern=\"HH:mm\" datatype=\"time\" control=\"time\" ");
		}
		else if (sInputType.equalsIgnoreCase("HIDDEN")==true)
			this.strProcessedHtml.append("<input type=\"hidden\" ");
		else {
			s="Error: Unrecognized input type: "+sInputType;
			this.strProcessedHtml.append(s);
			return;
		}
		this.strProcessedHtml.append(sHTMLParams);
		this.strProcessedHtml.append(" ID=\""+ID+"\"");
		this.strProcessedHtml.append(" Param=\""+sParam+"\"");
		//type, Value
		if (sInputType.equalsIgnoreCase("CHECKBOX")==true) {
			// Checkboxes get Checked when SELECTED is true; every other type gets the escaped
			// value in a Value attribute.
			if (charutil.boolval(sValue)==true)
				this.strProcessedHtml.append(" Checked=\"Checked\"");
		}
		else
			this.strProcessedHtml.append(" Value=\""+escapeAttribute(sValue)+"\"");
		// Condition and Expression are written only as a pair, each escaped.
		if ((this.hashArguments.containsKey("CONDITION")==true) && (this.hashArguments.containsKey("EXPRESSION")==true)) {
			String sCondition=(String)this.hashArguments.get("CONDITION");
			sCondition=charutil.removeQuotes(sCondition);
			String sExpression=(String)this.hashArguments.get("EXPRESSION");
			sExpression=charutil.removeQuotes(sExpression);
			this.strProcessedHtml.append(" Condition=\""+escapeAttribute(sCondition)+"\"");
			this.strProcessedHtml.append(" Expression=\""+escapeAttribute(sExpression)+"\"");
		}
		this.strProcessedHtml.append(">");
	}
}
/**
 * Emits a select or datalist for the collection COLLECTIONID, the only required argument, with ID
 * and NAME naming the elements. HIDESINGLESELECTION hides a one-entry list, and SUBMITDIALOGCELL,
 * true by default, wires up a change handler. DEBUG logs the filter and the opening select tag.
 */
private void processCollection() {
	String[] arRequredCollectionValues={"COLLECTIONID"};
	for (Enumeration<String> e=hashArguments.keys();e.hasMoreElements();) {
		String key=(String)e.nextElement();
	}
	//See if all the required values were specified
	String s;
	for (int i=0;i<arRequredCollectionValues.length;++i) {
		s=arRequredCollectionValues[i];
		if (this.hashArguments.containsKey(s)==false) {
			s="Error: Missing value in include tag: "+arRequredCollectionValues[i];
			System.out.println(s);
			this.strProcessedHtml.append(s);
			return;
		}
	}
	String sCollectionID="";
	String sName="";
	String sID="";
	String sSelected="";
	String sDriverParams="";
	String sDriverFilter="";
 	String sSysDriverName="";
	boolean bHideSingleSelection=false;
	boolean bDebug=false;
	boolean bDataList=false;
	boolean bSubmitDialogCell=true;
	if (this.hashArguments.containsKey("ID")==true)
		sID=escapeAttribute(charutil.removeQuotes((String)this.hashArguments.get("ID")));
	if (this.hashArguments.containsKey("NAME")==true)
		sName=escapeAttribute(charutil.removeQuotes((String)this.hashArguments.get("NAME")));
	sCollectionID=(String)this.hashArguments.get("COLLECTIONID");
	sCollectionID=charutil.removeQuotes(sCollectionID);
	if (this.hashArguments.containsKey("SELECTED")==true) {
		sSelected=(String)this.hashArguments.get("SELECTED");
		sSelected=charutil.removeQuotes(sSelected);
	}
	if (this.hashArguments.containsKey("DRIVERPARAMS")==true) {
		sDriverParams=(String)this.hashArguments.get("DRIVERPARAMS");
		sDriverParams=charutil.removeQuotes(sDriverParams);
	}
	if (this.hashArguments.containsKey("FILTER")==true) {
		sDriverFilter=(String)this.hashArguments.get("FILTER");
		sDriverFilter=charutil.removeQuotes(sDriverFilter);
	}
	//Single quotes in the filter are replaced with double quotes and escaped double quotes are unescaped
	sDriverFilter=charutil.replaceChar(sDriverFilter, '\'', '"');
	// Together with the swap above, both Type='A' and Type=\"A\" become Type="A" for loading the
	// collection; the attributes later turn double quotes back into single ones.
	sDriverFilter=charutil.replaceAllSubstrings(sDriverFilter, "\\\"","\"");
	if (this.hashArguments.containsKey("SYSTEMDRIVERNAME")==true) {
		sSysDriverName=(String)this.hashArguments.get("SYSTEMDRIVERNAME");
		sSysDriverName=charutil.removeQuotes(sSysDriverName);
	}
	String sHtmlParams="";
	if (this.hashArguments.containsKey("HTMLPARAMS")==true) {
		sHtmlParams=(String)this.hashArguments.get("HTMLPARAMS");
		sHtmlParams=charutil.removeQuotes(sHtmlParams);
	}
	if (this.hashArguments.containsKey("HIDESINGLESELECTION")==true) {
		String t=(String)this.hashArguments.get("HIDESINGLESELECTION");
		t=charutil.removeQuotes(t);
		bHideSingleSelection=charutil.boolval(t);
	}
	if (this.hashArguments.containsKey("DEBUG")==true) {
		String t=(String)this.hashArguments.get("DEBUG");
		t=charutil.removeQuotes(t);
		bDebug=charutil.boolval(t);
	}
	if (this.hashArguments.containsKey("DATALIST")==true) {
		String t=(String)this.hashArguments.get("DATALIST");
		t=charutil.removeQuotes(t);
		bDataList=charutil.boolval(t);
	}
	if (this.hashArguments.containsKey("SUBMITDIALOGCELL")==true) {
		String t=(String)this.hashArguments.get("SUBMITDIALOGCELL");
		t=charutil.removeQuotes(t);
		bSubmitDialogCell=charutil.boolval(t);
	}	
	if (bDebug==true) {
		this.MainWin.appendToLog("THtmlInclude","processCollection",Thread.currentThread(),null,3,"processCollection: Collection="+sCollectionID+" Filter="+sDriverFilter);
		System.out.println("processCollection: Collection="+sCollectionID+" Filter="+sDriverFilter);
	}
	TComboBoxColl collection=MainWin.Application.AppCollections.getCollection(sCollectionID,new StringBuilder(sDriverFilter),new TFormulaEvaluator(),false,sDriverParams,sSysDriverName);
	// With HIDESINGLESELECTION and exactly one entry, the datalist form gives way to a select.
	if ((bHideSingleSelection==true) && (collection.size()==1))
		bDataList=false;
	if (bDataList==true) {
		if (sID.trim().length()==0)
			sID=TPasswordService.generateSalt(6);
		this.strProcessedHtml.append("<input type=\"text\"");
		//to show the value that is displayed rather than the key, get the value of the datalist.  
		this.strProcessedHtml.append(" ID=\""+sID+"_input\"");
		this.strProcessedHtml.append(" List=\""+sID+"\"");
		//get the current selected value for the collection and load it into the textbox.  Now it will have the value shown
		Object oValue=collection.getValueOfKey(sSelected);
		if (oValue!=null)
			this.strProcessedHtml.append(" Value=\""+escapeAttribute(objectutil.convertToString(oValue))+"\"");
		this.strProcessedHtml.append("onkeydown=\"return keyDown(event,this);\"");
		this.strProcessedHtml.append(" "+sHtmlParams);
		if (sHtmlParams.toUpperCase().indexOf("ONCHANGE")<0)
			this.strProcessedHtml.append(" onChange=\"dataListInputChanged(this)\"");			
		// The datalist input records SubmitDialogCell as an attribute; the select form instead
		// adds onChange submitDialogCell(this) unless HTMLPARAMS sets onchange.
		this.strProcessedHtml.append(" SubmitDialogCell=\""+bSubmitDialogCell+"\"");		
		this.strProcessedHtml.append("></input>");
		// The hidden submit input carries NAME, so a form posts the selected key under that name.
		this.strProcessedHtml.append("<input type=\"hidden\" List=\""+sID+"\" ID=\""+sID+"_input_submit"+"\" style='display:none' name=\""+sName+"\"></input>");
		this.strProcessedHtml.append("<datalist ");	
		this.strProcessedHtml.append(" ID=\""+sID+"\"");
		this.strProcessedHtml.append(" Name=\""+sName+"\"");
		this.strProcessedHtml.append(" CollectionID=\""+sCollectionID+"\"");
		//get driver id from the app collection id
		TAppCollectionsObject appcollobj=MainWin.Application.AppCollections.getAppCollectionsObject(sCollectionID);
		if (appcollobj!=null) {
			this.strProcessedHtml.append(" DriverID=\""+appcollobj.DriverID.toString()+"\"");
		}
		//add the document id that this input was edited from
		this.strProcessedHtml.append(" Source=\""+MainWin.Application.getAspectHashID()+"\"");
		this.strProcessedHtml.append(" Filter=\""+charutil.replaceChar(sDriverFilter,'"','\'')+"\"");
		this.strProcessedHtml.append(" Params=\""+sDriverParams+"\"");
		this.strProcessedHtml.append(" SysDriverName=\""+sSysDriverName+"\"");
		this.strProcessedHtml.append(" "+sHtmlParams);
		this.strProcessedHtml.append(">");
		this.strProcessedHtml.append(collection.toHtmlDataList(sSelected));
		this.strProcessedHtml.append("</datalist>");
	}
	else {
		this.strProcessedHtml.append("<select ");
		if ((bHideSingleSelection==true) && (collection.size()==1)) {
			//get the single value that should be shown.  set the select field value to it
			sSelected=collection.getValueOfIndex(0);
			// That select is hidden and preselected with the value of its only entry.
			this.strProcessedHtml.append("style='display:none' ");
		}
		this.strProcessedHtml.append(sHtmlParams);
		if ((bSubmitDialogCell==true) && (sHtmlParams.toUpperCase().indexOf("ONCHANGE")<0))
			this.strProcessedHtml.append(" onChange=\"submitDialogCell(this)\"");
		this.strProcessedHtml.append(" ID=\""+sID+"\"");
		this.strProcessedHtml.append(" Name=\""+sName+"\"");
		this.strProcessedHtml.append(" CollectionID=\""+sCollectionID+"\"");
		//get driver id from the app collection id
		TAppCollectionsObject appcollobj=MainWin.Application.AppCollections.getAppCollectionsObject(sCollectionID);
		if (appcollobj!=null) {
			this.strProcessedHtml.append(" DriverID=\""+appcollobj.DriverID.toString()+"\"");
		}
		//add the document id that this input was edited from
		this.strProcessedHtml.append(" Source=\""+MainWin.Application.getAspectHashID()+"\"");
		this.strProcessedHtml.append(" Filter=\""+charutil.replaceChar(sDriverFilter,'"','\'')+"\"");
		this.strProcessedHtml.append(" Params=\""+sDriverParams+"\"");
		this.strProcessedHtml.append(" SysDriverName=\""+sSysDriverName+"\"");
		this.strProcessedHtml.append(">");
		if (bDebug==true) {
			this.MainWin.appendToLog("THtmlInclude","processCollection",Thread.currentThread(),null,3,"processCollection: tag="+this.strProcessedHtml.toString());
			System.out.println("processCollection: tag="+this.strProcessedHtml.toString());
		}
		this.strProcessedHtml.append(collection.toHtmlSelect(sSelected));
		this.strProcessedHtml.append("</select>");
	}
}
/**
 * Fetches a view from the content cache and appends it; if VIEWID is missing, an error text is
 * appended instead. SOURCE and PARAMS are added to a 'ViewID=...' request, which is sent with the
 * application's hash ID, external IP and user agent.
 */
private void processView() {
	if (this.hashArguments.containsKey("VIEWID")==false)
		this.strProcessedHtml.append("Error: Missing View ID");
	else {
		String viewid=(String)this.hashArguments.get("VIEWID");
		viewid=charutil.removeQuotes(viewid);
		String id="ViewID="+viewid;
		if (this.hashArguments.containsKey("SOURCE")==true) {
			String source=(String)this.hashArguments.get("SOURCE");
			source=charutil.removeQuotes(source);
			if (source.trim().length()>0)
				id+="&Source="+source;
		}
		if (this.hashArguments.containsKey("PARAMS")==true) {
			String params=(String)this.hashArguments.get("PARAMS");
			params=charutil.removeQuotes(params);
			if (params.trim().length()>0) {
				//For a dimensional view the parameters are also passed as DimDriverParams with the & replaced by ^
				String strFormula="lookup(\"Greenlight_UI_Lookup_IsDimensionalView_by_View_ID\",\""+viewid+"\")";
				TFormulaEvaluator formulaevaluator=new TFormulaEvaluator();
				Object oReturn=formulaevaluator.getFormulaValue(strFormula);
				if ((oReturn!=null) && (charutil.boolval(objectutil.convertToString(oReturn))==true)) {
					id+="&DimDriverParams="+charutil.replaceChar(params,'&','^');
					id+="&"+params;			//Add the parameters as before
				}
				else
					id+="&"+params;			//Add the parameters as before
			}
		}
		if (this.IsEmail==true)
			id += "&PrepareEmail=true";			
		//generate the url and get the view from the cache
		TCache cache=TFormulaEvaluator.getCache();
		String ip=MainWin.Application.getTokenValue("ExternalIPAddress");
		String view=cache.getCachedContent(0,MainWin.Application.getAspectHashID(),id,true,ip,this.sUserAgent);
		this.strProcessedHtml.append(view);
	}
}
/**
 * Dispatches on TYPE once any SCRIPT has run. An empty argument table or a missing TYPE leaves the
 * output empty, and an unknown TYPE appends nothing. TYPE is compared in upper case, so 'file' and
 * 'FILE' both match.
 */
public void processTag() {
	if (hashArguments.size()==0) return;
	strProcessedHtml.setLength(0);
	if (hashArguments.containsKey("TYPE")==false)
		return;
	String sType=((String)hashArguments.get("TYPE")).toUpperCase();
	sType=charutil.removeQuotes(sType);
	if (Debug==true)
		System.out.println("processTag started.  Type="+sType);
	//execute any script that is included in the tag
	String strResult="";
	// SCRIPT names a script that runs to completion before the handler, and an empty or '0' value
	// abandons the whole tag. Its result is used only by a SCRIPT type without COMMANDS; for every
	// other type it runs only for its effects.
	if (hashArguments.containsKey("SCRIPT")==true) {
		//s=script_id
		String s=(String)hashArguments.get("SCRIPT");
		if ((s.length()==0) || (s.equals("0")))
			return;
		TExecScript script = new TExecScript(s, null, new TFormulaEvaluator());
		script.executeScript();
		strResult=objectutil.convertToString(script.getScriptResult());
	}
	//call the corresponding function based on the type
	if (sType.equals("FILE")==true)
		processFile();
	else if (sType.equals("EXPRESSION")==true)
		processExpression();
	else if (sType.equals("DRIVER")==true)
		processDriver();
	else if (sType.equals("CONSTANT")==true)
		processConstant();
	else if (sType.equals("SCRIPT")==true) {
		if (hashArguments.containsKey("COMMANDS")==true) {
			if (Debug==true)
				System.out.println("Calling process script");
			processScript();	
			if (Debug==true)
				System.out.println("Calling process script complete");
		}
		else
			//use the result of the script that was run earlier
			this.strProcessedHtml.append(strResult);
	}
	else if (sType.equals("WIDGET"))
		processWidget();
	else if (sType.equals("EXTERNALDRIVERFILTER")==true) {
		// The inputs for external filters and params are left out of email output.
		if (this.IsEmail==false)
			processExternalDriverFilter();
	}
	else if (sType.equals("EXTERNALDRIVERPARAM")==true) {
		if (this.IsEmail==false)
			processExternalDriverParam();
	}
	else if (sType.equals("COLLECTION")==true) {
		processCollection();
	}
	else if (sType.equals("VIEW")==true) {
		processView();
	}
}
/**
 * Returns the accumulated output, which is empty when processing stopped early.
 */
public String getText() {
	if (Debug==true)
		System.out.println("getText() = "+strProcessedHtml.toString());
	return strProcessedHtml.toString();
}
/**
 * Escapes the five HTML-special characters one at a time, so existing entities are escaped again:
 * a"b<c&amp; becomes a&quot;b&lt;c&amp;amp;. Null passes through as null.
 */
private static String escapeAttribute(String s) {
	if (s==null)
		return null;
	StringBuilder sb=new StringBuilder(s.length());
	for (int i=0;i<s.length();++i) {
		char c=s.charAt(i);
		switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
		}
	}
	return sb.toString();
}
}
