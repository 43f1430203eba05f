/*
 * Resolves widget text from cached widget libraries and builds widget responses for cache entries,
 * either on this server or by asking the owning server through a notification. Raw text comes, in
 * order, from a development edit file, from a metadata record giving an offset and size into the
 * widgetlib file, or from a scan of that file for a WIDGET tag. Escape tokens in that text are
 * expanded by replaceTokens. updateLocal processes content and stores it with a state hash, so an
 * unchanged state skips the work. getContent merges container items into one of four shared
 * templates that initializeWidgetContainer builds under the class lock.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import controls.htmlviewer.THtmlContent;

import drivers.aspect.TDriverDisplay;
import drivers.files.TBinaryFile;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;
import utility.notifications.TNotification;
import utility.security.TPasswordService;
import utility.session.TSessionObj;

/**
 * Each instance wraps one TCacheObj for the update calls. The static methods serve callers that
 * only need widget text or a built container page.
 */
public class TCacheWidget
{
	/**
	 * Both references are read once, when the class loads, so Aspect.MainWin and
	 * TMainWin.Application must already be set by then.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = TMainWin.Application;
	/**
	 * The cache entry that update, updateLocal and updateByNotification read parameters from and
	 * write content, state and timestamps into.
	 */
	TCacheObj CacheObj;
	/**
	 * Shared metadata driver, opened on first use by openWidgetMetadata. Each lookup clears its
	 * buffer before matching a record, because every caller uses this one object.
	 */
	private static TBinaryFile drvWidgetMetadata = null;

	/**
	 * Null until isSupport first evaluates its formula; after that it holds the result for the
	 * life of the class.
	 */
	private static Boolean IsSupport = null;
	/**
	 * Four finished container templates: index 0 desktop, 1 mobile, 2 edit desktop and 3 edit
	 * mobile, matching how getContent selects them from bEditContainer and bIsMobileDoc.
	 */
	private static String[] sContainerWidget = null;
	/**
	 * Index 0 holds the desktop stylesheet and index 1 the mobile one. Either is fetched again
	 * only while it is null or while its edit file exists.
	 */
	public static String[] sStylesheet2012 = null;
	public static String sJavascript2012 = null;
	private static String sCalendarJs = null;
	/**
	 * True after a full build. While it is true, initializeWidgetContainer rebuilds only if one of
	 * the watched edit files is present.
	 */
	private static boolean bContainerInitialized = false;


	/**
	 * Include tags for the bar items, filled lazily. The Support variants are chosen when the
	 * support package is loaded and the deployed-view token is off; the Deployed variants are
	 * chosen otherwise.
	 */
	private static String LeftBarContent_Support = null;
	private static String LeftBarContent_Deployed = null;
	private static String LeftBarContent_Support2015 = null;
	private static String LeftBarContent_Deployed2015 = null;

	private static String TopBarContent_Support = null;
	private static String TopBarContent_Deployed = null;
	private static String TopBarContent_Support_Mobile = null;
	private static String TopBarContent_Deployed_Mobile = null;

	private static String TopBarContent_Support2015 = null;
	private static String TopBarContent_Deployed2015 = null;
	private static String TopBarContent_Support_Mobile2015 = null;
	private static String TopBarContent_Deployed_Mobile2015 = null;

	/**
	 * Diagnostic notification numbering, shared by all instances and guarded by the class lock in
	 * updateByNotification.
	 */
	private static int TrackItCounter = 0;
	private static String TrackItID = "";

//	==========================================================================
	public TCacheWidget(TCacheObj ACacheObj)
	{
		// The reference is stored as given, so content written through it is seen by every other
		// holder of the same TCacheObj.
		CacheObj = ACacheObj;
	}

	/**
	 * Evaluates isPackageLoaded for the support package once and caches the answer. The cast
	 * requires the evaluator to return a Boolean for this formula.
	 */
	private static boolean isSupport()
	{
		if (IsSupport == null)
		{
			TFormulaEvaluator FormulaEval = new TFormulaEvaluator();
			IsSupport = (Boolean)FormulaEval.getFormulaValue("isPackageLoaded(\"Aspect_Support\")");
		}
		return IsSupport;
	}

	/**
	 * Builds the metadata driver over the Widget_Library_Metadata app driver. The field is
	 * assigned before makeEditableFile runs. A failure there is only logged, and only when cache
	 * debugging is on, so the driver object is kept anyway and later null checks do not open it
	 * again.
	 */
	private static void openWidgetMetadata()
	{
		//try to open the driver
		TAppDriversObject DriverObj = Application.AppDrivers.getAppDriversObject("Widget_Library_Metadata");
		drvWidgetMetadata = new TBinaryFile(TMainWin.Application,DriverObj,0,false);

		try
		{
			drvWidgetMetadata.makeEditableFile();
		}
		catch(Exception e)
		{
			if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal error opening widget metadata");
		}
	}

	/**
	 * Public accessor that opens the shared driver the first time it is requested.
	 */
	public static TBinaryFile getWidgetMetadataDriver()
	{
		if (drvWidgetMetadata == null)
			openWidgetMetadata();
		return drvWidgetMetadata;
	}

	/**
	 * Expands escape tokens back into their characters. Each name has a form wrapped in two
	 * backslashes, a form wrapped in two slashes, and the pipe has two more forms. For example,
	 * the text //comma// becomes a comma and \\tab\\ becomes a tab. The passes run in the order
	 * written, so when two tokens overlap, the one whose pass comes first wins.
	 */
	public static String replaceTokens(String Content)
	{
		// Each Java literal here holds two backslashes on each side, so the text matched is
		// \\crlf\\ and not a form with single backslashes.
		Content = charutil.replaceAllSubstrings(Content,"\\\\crlf\\\\","\r\n");
		Content = charutil.replaceAllSubstrings(Content,"\\\\tab\\\\","\t");
		Content = charutil.replaceAllSubstrings(Content,"\\\\quot\\\\","\"");
		Content = charutil.replaceAllSubstrings(Content,"\\\\plus\\\\","+");
		Content = charutil.replaceAllSubstrings(Content,"\\\\comma\\\\",",");
		Content = charutil.replaceAllSubstrings(Content,"\\\\apos\\\\","'");
		Content = charutil.replaceAllSubstrings(Content,"\\\\amp\\\\","&");
		Content = charutil.replaceAllSubstrings(Content,"\\\\power\\\\","^");
		Content = charutil.replaceAllSubstrings(Content,"\\\\pound\\\\","#");
		Content = charutil.replaceAllSubstrings(Content,"\\\\percent\\\\","%");

		// Second family: the same ten names wrapped in double slashes. This is also the form
		// getContent writes when it encodes saved item text.
		Content = charutil.replaceAllSubstrings(Content,"//crlf//","\r\n");
		Content = charutil.replaceAllSubstrings(Content,"//tab//","\t");
		Content = charutil.replaceAllSubstrings(Content,"//quot//","\"");
		Content = charutil.replaceAllSubstrings(Content,"//plus//","+");
		Content = charutil.replaceAllSubstrings(Content,"//comma//",",");
		Content = charutil.replaceAllSubstrings(Content,"//apos//","'");
		Content = charutil.replaceAllSubstrings(Content,"//amp//","&");
		Content = charutil.replaceAllSubstrings(Content,"//power//","^");
		Content = charutil.replaceAllSubstrings(Content,"//pound//","#");
		Content = charutil.replaceAllSubstrings(Content,"//percent//","%");

		// Container item settings are split on a raw |, so a pipe inside stored text has to be
		// written in one of these two forms.
		Content = charutil.replaceAllSubstrings(Content,"{{pipe{{","|");
		Content = charutil.replaceAllSubstrings(Content,"~~pipe~~","|");
		return Content;
	}


	/**
	 * Looks up DocumentID_TargetWidget in the Widget_Target_Device collection; document D and
	 * widget W give the key D_W. A value that starts with mobile, in any case, gives true. A
	 * missing collection or key is logged at level 4 and gives false.
	 */
	public static boolean isMobileWidget(String DocumentID,String TargetWidget)
	{
		TComboBoxColl WidgetColl = Application.AppCollections.getCollection("Widget_Target_Device",null,null,false,"","");
		if (WidgetColl != null)
		{
			Object Value = WidgetColl.getValueOfKey(DocumentID + "_" + TargetWidget);
			if (Value != null)
			{
				System.out.println("isMobileWidget(" + DocumentID + "," + TargetWidget + ") value = " + (String)Value);
				return ((String)Value).toUpperCase().startsWith("MOBILE");
			}
			else
			{
				MainWin.appendToLog("TCacheWidget", "isMobileWidget", Thread.currentThread(), null, 4, "isMobileWidget cannot locate widget DocumentID=" + DocumentID + " Widget=" + TargetWidget);
			}
		}
		else
		{
			MainWin.appendToLog("TCacheWidget", "isMobileWidget", Thread.currentThread(), null, 4, "isMobileWidget cannot get collection: Widget_Target_Device");
		}
		return false;
	}

//	==========================================================================
	public static String getText(String aDocumentID,String aWidgetName,boolean bUseMetadataKey,String aMetadataSuffix,String aMetadataNameSuffix,boolean bProcessContent,String aProcessState)
	{
		//check if a development version exists
		String EditFilename = Application.getHomeDir() + "cache/" + "widgetEdit_" + aDocumentID + "_" + aWidgetName + ".html";
		if (new File(EditFilename).exists())
		{
			String Content = TAsciiInput.getEntireFile(EditFilename);
			// Edit-file text is returned as stored unless processing is requested. Only in that
			// case are escape tokens expanded before processing.
			if (bProcessContent)
			{
				THtmlContent HtmlContent = new THtmlContent(replaceTokens(Content),false);
				Content = HtmlContent.getProcessedContent(aProcessState,false).trim();
			}
			if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getText: Returning " + Content.length() + " bytes for " + aWidgetName);
			return Content;
		}

		// The metadata lookups below need the shared driver, which may not be open yet.
		if (drvWidgetMetadata == null)
			openWidgetMetadata();

		// The default filter matches the library by document ID and the record by widget name.
		String Filter = "((Library_ID=\"" + aDocumentID + "\") and (Name=\"" + aWidgetName + "\"))";
		if (bUseMetadataKey)
		{
			// With a metadata key, the record is found by its MetaData field instead. Document D,
			// widget W, suffix _m and name suffix X give MetaData D_W_m and Name D_W_mX.
			String MetadataValue = aDocumentID + "_" + aWidgetName + aMetadataSuffix;
			Filter = "(MetaData=\"" + MetadataValue + "\") and (Name=\"" + MetadataValue + aMetadataNameSuffix + "\")";
		}

		//attempt to get content from indexed file
		drvWidgetMetadata.clearBuffer();
		// The shared driver's buffer was just cleared, so this match starts fresh from record 0. A
		// negative result means no record matched.
		int Rec = drvWidgetMetadata.getMatchingRecord(Filter,0);
		if (Rec >= 0)
		{
			// The record locates the widget inside the widgetlib file. Offset 100 with size 50
			// selects characters 100 to 149. That needs a file of at least 150 characters; a
			// shorter file makes the slice empty.
			int Offset = ((Integer)drvWidgetMetadata.getField("offset",Rec)).intValue();
			int Size = ((Integer)drvWidgetMetadata.getField("size",Rec)).intValue();
			// A zero-size record does not end the search; control falls through to the scan of the
			// widgetlib file.
			if (Size > 0)
			{
				String WidgetLibFilename = Application.getHomeDir() + "cache/" + "widgetlib_" + aDocumentID;
				String CacheContent = TAsciiInput.getEntireFile(WidgetLibFilename);
				String sContent = CacheContent.length() >= Offset + Size ? CacheContent.substring(Offset,Offset + Size) : "";
				sContent = replaceTokens(sContent);
				if (bProcessContent)
				{
					THtmlContent HtmlContent = new THtmlContent(sContent,false);
					sContent = HtmlContent.getProcessedContent(aProcessState,false).trim();
				}
				if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getText: Found widget in metadata.  Returning " + sContent.length() + " bytes for " + aWidgetName);
				return sContent;
			}
		}

		//attempt to get content from iframe cache
		String WidgetLibFilename = Application.getHomeDir() + "cache/" + "widgetlib_" + aDocumentID;
		// Fallback scan: finds the WIDGET tag whose NAME begins with the requested name, comparing
		// in upper case. It keeps the text from just after that tag's first > up to the next
		// </WIDGET found after the tag.
		if (new File(WidgetLibFilename).exists())
		{
			String CacheContent = TAsciiInput.getEntireFile(WidgetLibFilename);
			int idx = CacheContent.toUpperCase().indexOf("<WIDGET NAME=\"" + aWidgetName.toUpperCase());
			if (idx >= 0)
			{
				int idx2 = CacheContent.toUpperCase().indexOf("</WIDGET",idx);
				String sContent = CacheContent.substring(idx,idx2);
				sContent = sContent.substring(sContent.indexOf(">") + 1);
				sContent = replaceTokens(sContent);
				if (bProcessContent)
				{
					THtmlContent HtmlContent = new THtmlContent(sContent,false);
					sContent = HtmlContent.getProcessedContent(aProcessState,false).trim();
				}
				if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWidget", "getText", Thread.currentThread(), null, 10, "TCacheWidget.getText got widget from cache. Returning " + sContent.length() + " bytes for " + aWidgetName);
				return sContent;
			}
			else
			{
				MainWin.appendToLog("TCacheWidget", "getText", Thread.currentThread(), null, 10, "TCacheWidget.getText cannot locate text in cache for widget named " + aWidgetName + " in document " + aDocumentID);
			}
		}
		// This is logged both when the file is missing and when the tag is not in it, and the
		// caller gets an empty string.
		MainWin.appendToLog("TCacheWidget", "getText", Thread.currentThread(), null, 10, "TCacheWidget.getText cannot locate cache file for widget named " + aWidgetName + " in document " + aDocumentID);
		return "";
	}

	/**
	 * Runs the same three-source lookup as getText, without the processing step. Edit-file text
	 * and metadata-slice text come back exactly as stored. Only text found by the scan has its
	 * escape tokens expanded.
	 */
	public static String getText2(String aDocumentID,String aWidgetName)
	{
		//check if a development version exists
		String EditFilename = Application.getHomeDir() + "cache/" + "widgetEdit_" + aDocumentID + "_" + aWidgetName + ".html";
		if (new File(EditFilename).exists())
			return TAsciiInput.getEntireFile(EditFilename);

		if (drvWidgetMetadata == null)
			openWidgetMetadata();
		String Filter = "((Library_ID=\"" + aDocumentID + "\") and (Name=\"" + aWidgetName + "\"))";

		//attempt to get content from indexed file
		drvWidgetMetadata.clearBuffer();
		int Rec = drvWidgetMetadata.getMatchingRecord(Filter,0);
		if (Rec >= 0)
		{
			int Offset = ((Integer)drvWidgetMetadata.getField("offset",Rec)).intValue();
			int Size = ((Integer)drvWidgetMetadata.getField("size",Rec)).intValue();
			if (Size > 0)
			{
				String WidgetLibFilename = Application.getHomeDir() + "cache/" + "widgetlib_" + aDocumentID;
				String CacheContent = TAsciiInput.getEntireFile(WidgetLibFilename);
				return CacheContent.length() >= Offset + Size ? CacheContent.substring(Offset,Offset + Size) : "";
			}
		}

		//attempt to get content from iframe cache
		String WidgetLibFilename = Application.getHomeDir() + "cache/" + "widgetlib_" + aDocumentID;
		if (new File(WidgetLibFilename).exists())
		{
			String CacheContent = TAsciiInput.getEntireFile(WidgetLibFilename);
			int idx = CacheContent.toUpperCase().indexOf("<WIDGET NAME=\"" + aWidgetName.toUpperCase());
			if (idx >= 0)
			{
				int idx2 = CacheContent.toUpperCase().indexOf("</WIDGET",idx);
				String sContent = CacheContent.substring(idx,idx2);
				sContent = sContent.substring(sContent.indexOf(">") + 1);
				return replaceTokens(sContent);
			}
			else
			{
				MainWin.appendToLog("TCacheWidget", "getText", Thread.currentThread(), null, 10, "TCacheWidget.getText cannot locate text in cache for widget named " + aWidgetName + " in document " + aDocumentID);
			}
		}
		MainWin.appendToLog("TCacheWidget", "getText", Thread.currentThread(), null, 10, "TCacheWidget.getText cannot locate cache file for widget named " + aWidgetName + " in document " + aDocumentID);
		return "";
	}

	/**
	 * Drops every cached container fragment and clears the initialized flag. The next
	 * initializeWidgetContainer call then fetches the stylesheets and scripts again and rebuilds
	 * all four templates. It uses the same class monitor as the initializer.
	 */
	public static synchronized void resetContainer()
	{
		System.out.println("Re-initilalized widget containers");

		sContainerWidget = null;
		sStylesheet2012 = null;
		sJavascript2012 = null;
		sCalendarJs = null;
		bContainerInitialized = false;
	}

	/**
	 * Builds the four container templates from the Widget Container 2 widget. Before each
	 * template's <!--insert head elements--> marker it inserts a stylesheet, the main script and
	 * the calendar script. Each insert lands at the marker's current position, so earlier inserts
	 * stay ahead of later ones, and the final head order is style, script, calendar script,
	 * marker. The processed template must contain the marker, because StringBuilder.insert rejects
	 * the -1 that indexOf returns when the marker is absent.
	 */
	public static synchronized void initializeWidgetContainer()
	{

		// Parallel arrays: entry i of the ID array belongs with entry i of the name array, and
		// sWidgetFiles[i] is the edit-file path for that pair.
		String[] sWidgetIDs = new String[] {"K4Ui6j3Y1rwlvukPkOqn25Em","77NaWu0FhKDKXL7C70JpnKmy","77NaWu0FhKDKXL7C70JpnKmy"};
		String[] sWidgetNames = new String[] {"Widget Container 2","javascript 2012","calendar-js"};
		String[] sWidgetFiles = new String[sWidgetNames.length];
		String EditNameBase = Application.getHomeDir() + "cache/" + "widgetEdit_";
		for (int idx=0; idx<sWidgetNames.length; idx++)
		{
			sWidgetFiles[idx] = EditNameBase + sWidgetIDs[idx] + "_" + sWidgetNames[idx] + ".html";
		}

		// A rebuild happens when nothing has been built yet or when any watched edit file is
		// present. Editing one of these widgets in development is therefore picked up on the next
		// call.
		boolean bUpdateContainers = !bContainerInitialized;
		if (!bUpdateContainers)
		{
			for (int idx=0; idx<sWidgetFiles.length; idx++)
			{
				if (new File(sWidgetFiles[idx]).exists())
				{
					bUpdateContainers = true;
				}
			}
			if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_stylesheet 2015.html").exists())
			{
				bUpdateContainers = true;
			}
			if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_Javascript 2015.html").exists())
			{
				bUpdateContainers = true;
			}
			if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_javascript1.html").exists())
			{
				bUpdateContainers = true;
			}
			if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_stylesheet.html").exists())
			{
				bUpdateContainers = true;
			}
		}
		// Already built and no edit files present: the cached templates stay as they are.
		if (!bUpdateContainers)
		{
			if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.initializeWidgetContainer: Widget container is up to date.");
			return;
		}

		// The arrays are reused across rebuilds and are only allocated when first use or
		// resetContainer left them null.
		if (sContainerWidget == null)
			sContainerWidget = new String[4];
		if (sStylesheet2012 == null)
			sStylesheet2012 = new String[2];

		if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.initializeWidgetContainer: Getting content for widget container");
		StringBuilder sContent = new StringBuilder();
		// The template text is fetched raw, with no token expansion or processing. Each variant
		// below processes it separately.
		sContent.append(getText(sWidgetIDs[0],sWidgetNames[0],false,"","",false,""));

		//base content
		String sTemplateBase = sContent.toString();
		StringBuilder[] ContainerBuilders = new StringBuilder[4];
		// The variants differ only in the parameters passed to processing. Slot 0 gets
		// EditContainer=false, and slot 1 also gets mobilecontainer=true.
		ContainerBuilders[0] = new StringBuilder(new THtmlContent(sTemplateBase,false).getProcessedContent("EditContainer=false",false).trim());
		ContainerBuilders[1] = new StringBuilder(new THtmlContent(sTemplateBase,false).getProcessedContent("mobilecontainer=true&EditContainer=false",false).trim());

		// The edit slots get EditContainer=true only when the Packages_Function_Groups_By_Filename
		// resource is defined. Otherwise slots 2 and 3 are built exactly like slots 0 and 1.
		if (Application.AppCollections.isResourceDefined("Packages_Function_Groups_By_Filename"))
		{
			ContainerBuilders[2] = new StringBuilder(new THtmlContent(sTemplateBase,false).getProcessedContent("EditContainer=true",false).trim());
			ContainerBuilders[3] = new StringBuilder(new THtmlContent(sTemplateBase,false).getProcessedContent("mobilecontainer=true&EditContainer=true",false).trim());
		}
		else
		{
			ContainerBuilders[2] = new StringBuilder(new THtmlContent(sTemplateBase,false).getProcessedContent("EditContainer=false",false).trim());
			ContainerBuilders[3] = new StringBuilder(new THtmlContent(sTemplateBase,false).getProcessedContent("mobilecontainer=true&EditContainer=false",false).trim());
		}

		//add stylesheet if it exists
		if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_stylesheet 2015.html").exists() ||
				sStylesheet2012[0] == null)
		{
			// The desktop stylesheet is fetched through the formula cache with a local session. It
			// is fetched again only while null or while its edit file exists.
			String sDocument = "DocumentID=77NaWu0FhKDKXL7C70JpnKmy&Widget=Stylesheet 2015&ContainerItemID=804309";
			sStylesheet2012[0] = TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),sDocument,
				false,"127.0.0.1","Aspect", TFormulaEvaluator.getSessionManager().getLocalSession(""),"","",null);
		}
		// The desktop stylesheet goes into the desktop slots, 0 and 2.
		int idx = ContainerBuilders[0].indexOf("<!--insert head elements-->");
		String NewVal = "\n<style>\n" + sStylesheet2012[0] + "\n</style>\n";
		ContainerBuilders[0].insert(idx,NewVal);
		idx = ContainerBuilders[2].indexOf("<!--insert head elements-->");
		ContainerBuilders[2].insert(idx,NewVal);

		//add mobile stylesheet
		if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_stylesheet mobile 2012.html").exists() ||
				sStylesheet2012[1] == null)
		{
			// The mobile stylesheet is read with getText and processed with an empty state, then
			// placed in the mobile slots, 1 and 3.
			sStylesheet2012[1] = getText("77NaWu0FhKDKXL7C70JpnKmy","stylesheet mobile 2012",false,"","",true,"");
		}
		idx = ContainerBuilders[1].indexOf("<!--insert head elements-->");
		NewVal = "\n<style>\n" + sStylesheet2012[1] + "\n</style>\n";
		ContainerBuilders[1].insert(idx,NewVal);
		idx = ContainerBuilders[3].indexOf("<!--insert head elements-->");
		ContainerBuilders[3].insert(idx,NewVal);

		//get single javascript file
		if (new File(EditNameBase + "77NaWu0FhKDKXL7C70JpnKmy" + "_javascript 2015.html").exists() ||
				sJavascript2012 == null)
		{
			// The main script is fetched through the formula cache, like the desktop stylesheet,
			// and kept unless its edit file exists.
			String sDocument = "DocumentID=77NaWu0FhKDKXL7C70JpnKmy&Widget=Javascript 2015&ContainerItemID=370976";
			sJavascript2012 = TFormulaEvaluator.getCache().getCachedContent(0,Application.getAspectHashID(),sDocument,
				false,"127.0.0.1","Aspect", TFormulaEvaluator.getSessionManager().getLocalSession(""),"","",null);
		}
		// All four slots get the script, but the mobile slots 1 and 3 get a copy with
		// bIsMobileDevice=false changed to true. The marker is looked up again for each slot,
		// because every insert moves it.
		for (idx=0; idx<4; idx++)
		{
			int idx2 = ContainerBuilders[idx].indexOf("<!--insert head elements-->");
			String sBaseJavascript = sJavascript2012;
			if (idx == 1 || idx == 3)
			{
				sBaseJavascript = charutil.replaceSubstring(sBaseJavascript,"bIsMobileDevice=false","bIsMobileDevice=true");
			}
			NewVal = "\n<script language='javascript'>\n" + sBaseJavascript + "\n</script>\n";
			ContainerBuilders[idx].insert(idx2,NewVal);
		}

		//get calendar js
		if (new File(sWidgetFiles[2]).exists() ||
				sCalendarJs == null)
		{
			// The calendar script comes from the third ID and name pair, through getText with
			// processing on.
			sCalendarJs = getText(sWidgetIDs[2],sWidgetNames[2],false,"","",true,"");
		}
		for (idx=0; idx<4; idx++)
		{
			int idx2 = ContainerBuilders[idx].indexOf("<!--insert head elements-->");
			NewVal = "\n<script language='javascript'>\n" + sCalendarJs + "\n</script>\n";
			ContainerBuilders[idx].insert(idx2,NewVal);
		}

		// Templates are copied into the shared array only after all four are complete; the flag is
		// set last.
		for (idx=0; idx<4; idx++)
			sContainerWidget[idx] = ContainerBuilders[idx].toString();

		bContainerInitialized = true;
	}

	/**
	 * Reads the LeftBarComputer value from the &-separated request parameters.
	 */
	private static String getLeftBarComputer(String Params)
	{
		return charutil.getParamValue(Params,"LeftBarComputer",'&');
	}

	/**
	 * Reads the Aspect_Support_Show_Deployed_View token. When it is true, even a support install
	 * gets the deployed bar includes.
	 */
	private static boolean deployedViewEnabled()
	{
		String Value = Application.getTokenValue("Aspect_Support_Show_Deployed_View");
		return charutil.boolval(Value);
	}

	/**
	 * Returns a fixed left-bar include tag, chosen by isSupport and deployedViewEnabled. Each
	 * string is built once and kept in its static field.
	 */
	private static String getLeftBarContent(String LeftBarComputer)
	{
		// The support string is built only when the package is loaded. The return below picks it
		// only under that same condition, so it is set whenever it is returned.
		if (isSupport() && LeftBarContent_Support == null)
		{
			LeftBarContent_Support = "<!include type:widget; server:{aspecthashid}; secure:false; documentID:M2HDPGX49Sct3l6etItu5n1J; widget:Support Home; containerItemID:\"left_bar\"; params:\"package={@\"__package__\"}|menu=__menu__|LeftBarCompany=__LeftBarCompany__&LeftBarComputer=__LeftBarComputer__&updateCompanyList=__updateCompanyList__\";>";
		}
		if (LeftBarContent_Deployed == null)
		{
			LeftBarContent_Deployed = "<!include type:widget; server:{aspecthashid}; secure:false; documentID:h0BE4ziTlLytqKxtWLMy5CVY; widget:Backoffice Home; containerItemID:\"left_bar\"; params:\"package={@\"__package__\"}|menu=__menu__|LeftBarCompany=__LeftBarCompany__&LeftBarComputer=__LeftBarComputer__&updateCompanyList=__updateCompanyList__\";>";
		}
		if (isSupport() && !deployedViewEnabled())
		{
			return LeftBarContent_Support;
		}
		else
		{
			return LeftBarContent_Deployed;
		}
	}

	/**
	 * Chooses among four top-bar include tags, first by the mobile flag and then by the support
	 * and deployed-view settings. Each tag is assigned again when it is null or when the matching
	 * edit file exists in the cache directory.
	 */
	private static String getTopBarContent(String LeftBarComputer,boolean bIsMobileDoc)
	{
		if (bIsMobileDoc)
		{
			if (isSupport() && !deployedViewEnabled())
			{
				if (TopBarContent_Support_Mobile == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Support Home - Mobile.html"))
					TopBarContent_Support_Mobile = "<include type:widget; server:{aspecthashid}; secure:false; documentID:M2HDPGX49Sct3l6etItu5n1J; widget:Support Home - Mobile; containerItemID:\"401890\"; params:\"\";>";
				return TopBarContent_Support_Mobile;

			}
			else
			{
				if (TopBarContent_Deployed_Mobile == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Backoffice Home - Mobile.html"))
					TopBarContent_Deployed_Mobile = "<include type:widget; server:{aspecthashid}; secure:false; documentID:h0BE4ziTlLytqKxtWLMy5CVY; widget:Backoffice Home - Mobile; containerItemID:\"85097\"; params:\"\";>";
				return TopBarContent_Deployed_Mobile;
			}
		}
		else
		{
			if (isSupport() && !deployedViewEnabled())
			{
				if (TopBarContent_Support == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Support Home.html"))
					TopBarContent_Support = "<include type:widget; server:{aspecthashid}; secure:false; documentID:M2HDPGX49Sct3l6etItu5n1J; widget:Support Home; containerItemID:\"top_bar\"; params:\"\";>";
				return TopBarContent_Support;
			}
			else
			{
				if (TopBarContent_Deployed == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Backoffice Home.html"))
					TopBarContent_Deployed = "<include type:widget; server:{aspecthashid}; secure:false; documentID:h0BE4ziTlLytqKxtWLMy5CVY; widget:Backoffice Home; containerItemID:\"top_bar\"; params:\"\";>";
				return TopBarContent_Deployed;
			}
		}
	}
	
	/**
	 * The 2015 left bar: the same support-versus-deployed choice, with left_bar2015 as the
	 * container item.
	 */
	private static String getLeftBarContent2015(String LeftBarComputer)
	{
		if (isSupport() && !deployedViewEnabled())
		{
			
			if (LeftBarContent_Support2015 == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Support Home 2015.html"))
				LeftBarContent_Support2015 = "<!include type:widget; server:{aspecthashid}; secure:false; documentID:M2HDPGX49Sct3l6etItu5n1J; widget:Support Home 2015; containerItemID:\"left_bar2015\"; params:\"package={@\"__package__\"}|menu=__menu__|LeftBarCompany=__LeftBarCompany__&LeftBarComputer=__LeftBarComputer__&updateCompanyList=__updateCompanyList__\";>";			
			return LeftBarContent_Support2015;
			
		}
		else
		{
			if (LeftBarContent_Deployed2015 == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Backoffice Home 2015.html"))
				LeftBarContent_Deployed2015 = "<!include type:widget; server:{aspecthashid}; secure:false; documentID:h0BE4ziTlLytqKxtWLMy5CVY; widget:Backoffice Home 2015; containerItemID:\"left_bar2015\"; params:\"package={@\"__package__\"}|menu=__menu__|LeftBarCompany=__LeftBarCompany__&LeftBarComputer=__LeftBarComputer__&updateCompanyList=__updateCompanyList__\";>";		
			
			return LeftBarContent_Deployed2015;
		}
	}
	


	/**
	 * The 2015 top bar, chosen the same way as getTopBarContent, with top_bar2015 as the item.
	 */
	private static String getTopBarContent2015(String LeftBarComputer,boolean bIsMobileDoc)
	{
		if (bIsMobileDoc)
		{
			if (isSupport() && !deployedViewEnabled())
			{
				if (TopBarContent_Support_Mobile2015 == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Support Home - Mobile 2015.html"))
					TopBarContent_Support_Mobile2015 = "<include type:widget; server:{aspecthashid}; secure:false; documentID:M2HDPGX49Sct3l6etItu5n1J; widget:Support Home - Mobile 2015; containerItemID:\"top_bar2015\"; params:\"\";>";
				return TopBarContent_Support_Mobile2015;
				
			}
			else
			{
				if (TopBarContent_Deployed_Mobile2015 == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Backoffice Home - Mobile 2015.html"))
					TopBarContent_Deployed_Mobile2015 = "<include type:widget; server:{aspecthashid}; secure:false; documentID:h0BE4ziTlLytqKxtWLMy5CVY; widget:Backoffice Home - Mobile 2015; containerItemID:\"top_bar2015\"; params:\"\";>";
				return TopBarContent_Deployed_Mobile2015;
			}
		}
		else	
		{
			if (isSupport() && !deployedViewEnabled())
			{
				if (TopBarContent_Support2015 == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Support Home 2015.html"))
					TopBarContent_Support2015 = "<include type:widget; server:{aspecthashid}; secure:false; documentID:M2HDPGX49Sct3l6etItu5n1J; widget:Support Home 2015; containerItemID:\"top_bar2015\"; params:\"\";>";
				return TopBarContent_Support2015;
			}
			else
			{
				if (TopBarContent_Deployed2015 == null || dosutil.fileExists(Application.getHomeDir() + "cache/" + "WidgetEdit_M2HDPGX49Sct3l6etItu5n1J_Backoffice Home 2015.html"))
					TopBarContent_Deployed2015 = "<include type:widget; server:{aspecthashid}; secure:false; documentID:h0BE4ziTlLytqKxtWLMy5CVY; widget:Backoffice Home 2015; containerItemID:\"top_bar2015\"; params:\"\";>";
				return TopBarContent_Deployed2015;
			}
		}
	}
	
//	==========================================================================
	public static String getContent(TCacheObj aCacheObj,TSessionObj Session,String aRemoteIP,String aUserAgent,boolean bUseDriver)
	{
		// getContent returns the response text for a cached widget request. Non-container widgets
		// and single container items get the stored content with tokens expanded, and Text=true
		// returns it raw. For a whole container, the stored content is split into items on ^ and
		// each item's settings on |. The items are then merged into one of the four shared
		// templates.
		String WidgetType = "";
		String DocumentID = "";
		String Widget = "";
		String TitleExtra = "";

		String DisplayName = "";
		String Metadata = "";

		String ContainerItemID = "";
		boolean bEditContainer = false;
		boolean bTextOnly = false;
		boolean bIsProxyRequest = false;
		boolean bIsMobileDoc = false;

		// Request flags: EditContainer picks the edit templates, Text returns raw content,
		// isProxyRequest suppresses the __RequestServer__ substitution, and Title overrides the
		// container title.
		String[] Args = charutil.getSubStringArray(aCacheObj.Params,'&',true);
		DocumentID = charutil.getParamValue(Args,"DocumentID");
		Widget = charutil.getParamValue(Args,"Widget");
		bEditContainer = charutil.boolval(charutil.getParamValue(Args,"EditContainer"));
		bTextOnly = charutil.boolval(charutil.getParamValue(Args,"Text"));
		bIsProxyRequest = charutil.boolval(charutil.getParamValue(Args,"isProxyRequest"));
		TitleExtra = charutil.getParamValue(Args,"Title");

		if (drvWidgetMetadata == null)
			openWidgetMetadata();

		// This filter finds the record by library and name. With bUseDriver, it is replaced by a
		// lookup on Name alone.
		String Filter = "((Library_ID=\"" + DocumentID + "\") and (Name=\"" + Widget + "\"))";

		ContainerItemID = charutil.getParamValue(Args,"ContainerItemID");
		if (bUseDriver)
		{
			// Driver display requests name the record as Metadata followed by DisplayName. When no
			// Metadata argument is given, TDriverDisplay derives it from the driver, document,
			// widget, item and mobile flag.
			String DriverID = charutil.getParamValue(Args,"DriverID");
			DisplayName = charutil.getParamValue(Args,"DisplayName");
			boolean Mobile = charutil.boolval(charutil.getParamValue(Args,"Mobile"));
			Metadata = charutil.getParamValue(Args,"Metadata").trim();
			if (Metadata.length() == 0)
			{
				Metadata = TDriverDisplay.getMetadata(DriverID,DocumentID,Widget,ContainerItemID,Mobile);
			}
			Filter = "Name=\"" + Metadata + DisplayName + "\"";
		}

		//check if the widget definition exists in the metadata
		if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] Filter=" + Filter);
		drvWidgetMetadata.clearBuffer();
		int Rec = drvWidgetMetadata.getMatchingRecord(Filter, 0);
		// A matching record supplies the widget type and the mobile flag. If no Title argument was
		// given, it also supplies a title: PublicName first, then the widget name when PublicName
		// is blank.
		if (Rec >= 0)
		{
			WidgetType = (String)drvWidgetMetadata.getField("type",Rec);
			if (TitleExtra.trim().length() == 0)
				TitleExtra = (String)drvWidgetMetadata.getField("PublicName",Rec);
			if (TitleExtra.trim().length() == 0)
				TitleExtra = Widget;
			bIsMobileDoc = ((Boolean)drvWidgetMetadata.getField("mobile",Rec)).booleanValue();
		}
		else //use iframe widget cache as a backup and use it ONLY to determine if widget is container widget
		{
			//get the include and strip the widget name
			String WidgetLibFilename = Application.getHomeDir() + "cache/" + "widgetlib_" + DocumentID;
			if (new File(WidgetLibFilename).exists())
			{
				String CacheContent = TAsciiInput.getEntireFile(WidgetLibFilename);
				int idx1 = CacheContent.toUpperCase().indexOf("<WIDGET NAME=\"" + Widget.toUpperCase());
				if (idx1 >= 0)
				{
					// Without a record, only the type is recovered. The first 8 characters of the
					// tag (<WIDGET and a space) are skipped, and type is read from the
					// space-separated pairs up to the first >. bIsMobileDoc stays false on this
					// path.
					int idx2 = CacheContent.indexOf(">",idx1);
					String sContent = CacheContent.substring(idx1 + 8,idx2);
					WidgetType = charutil.getParamValue(sContent,"type",' ');
				}
			}
		}
		// Any type other than container takes a plain path below. That includes an empty type,
		// when neither lookup found the widget.
		boolean IsContainer = WidgetType.equalsIgnoreCase("container");

		if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] WidgetType=" + WidgetType + " Params: " + aCacheObj.Params + " bEditContainer=" + bEditContainer);
		if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] user-agent=" + aUserAgent);

		String Content = aCacheObj.getContent();

		// A container request with an item ID returns the stored content. Binary entries come back
		// untouched; text entries get escape tokens and both backslash forms expanded.
		if (IsContainer && ContainerItemID.length() > 0)
		{
			if (!aCacheObj.isBinary())
			{
				Content = replaceTokens(Content);
				Content = charutil.replaceAllSubstrings(Content,"{{backslash{{","\\");
				Content = charutil.replaceAllSubstrings(Content,"~~backslash~~","\\");
			}
			if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] returning container item " + ContainerItemID + " from " + WidgetType + " widget (" + Content.length() + " bytes) Binary=" + aCacheObj.isBinary());
			return Content;
		}

		// Non-container widget: text content only needs its escape tokens expanded.
		if (!IsContainer)
		{
			if (!aCacheObj.isBinary())
			{
				Content = replaceTokens(Content);
			}
			if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] returning " + WidgetType + " widget (" + Content.length() + " bytes) Binary=" + aCacheObj.isBinary());
			return Content;
		}

		//check if only widget content should be returned
		if (bTextOnly)
		{
			if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] returning " + WidgetType + " widget (" + Content.length() + " bytes) as text");
			return Content;
		}

		// The upper-case copy is taken before any replacement, so the presence test for each
		// __name__ checks the original content.
		String sContentUC = Content.toUpperCase();

		StringBuilder ContainerWidget = null;

		//replace __name__ tokens with the parameter values
		for (String Arg : Args)
		{
			// Each name=value argument fills a __name__ placeholder. With the args color=red and
			// flag=, the text __color__ becomes red and __flag__ becomes empty. Arguments without
			// = are ignored.
			int idx = Arg.indexOf('=');
			if (idx >= 0)
			{
				String Name = "__" + Arg.substring(0,idx) + "__";
				String Value = idx < Arg.length() - 1 ? Arg.substring(idx + 1) : "";
				if (sContentUC.indexOf(Name.toUpperCase()) >= 0)
				{
					Content = charutil.replaceAllSubstrings(Content,Name,Value);
				}
			}
		}

		// Content whose head carries containerprocessedby is treated as already assembled and
		// returned unchanged. The match only counts when it starts after position 0.
		if (Content.toUpperCase().indexOf("HEAD CONTAINERPROCESSEDBY") > 0)
		{
			//return the content as is.  it is processed content
			if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget.getContent[" + aCacheObj.ID + "] returning processed container content (" + Content.length() + " bytes)");
			return Content;
		}
		else
		{
			String[] Containers;
			// The initializer and the array read share the class monitor. resetContainer therefore
			// cannot null sContainerWidget between the build and the capture of its reference.
			synchronized (TCacheWidget.class)
			{
				initializeWidgetContainer();
				Containers = sContainerWidget;
			}
			ContainerWidget = new StringBuilder();


			// Template choice: edit mobile is 3, edit desktop 2, mobile 1 and desktop 0.
			if (bEditContainer)
			{
				if (bIsMobileDoc)
					ContainerWidget.append(Containers[3]);
				else
					ContainerWidget.append(Containers[2]);
			}
			else
			{
				if (bIsMobileDoc)
					ContainerWidget.append(Containers[1]);
				else
					ContainerWidget.append(Containers[0]);
			}
		}

		// Container parses the whole content for replaceIncludes, and ParamsHash supplies the
		// request parameters to those includes.
		TWidgetContainer Container = new TWidgetContainer(Content);
		Hashtable ParamsHash = aCacheObj.getParameters();

		//process each container item
		String[] ItemList = charutil.getSubStringArray(Content,'^',true);
		// sSaved collects the raw text of the items that stay in the client-side item list, each
		// prefixed with ^.
		StringBuilder sSaved = new StringBuilder();
		for (int idx1=0; ItemList != null && idx1 < ItemList.length; idx1++)
		{
			//parse the name and value pairs
			String sItem = ItemList[idx1];
			// A leading CR LF left after a ^ separator is dropped before the settings are split.
			if (sItem.startsWith("\r\n"))
				sItem = sItem.substring(2);

			// Settings are |-separated name=value pairs. content_type, ProcessContent, Source,
			// Content and ID drive the handling below.
			String[] Settings = charutil.getSubStringArray(sItem,'|',true);
			String content_type = charutil.getParamValue(Settings,"content_type");
			boolean ProcessContent = charutil.boolval(charutil.getParamValue(Settings,"ProcessContent"));
			String Source = charutil.getParamValue(Settings,"Source").trim();
			String Content2 = charutil.getParamValue(Settings,"Content");
			String ID = charutil.getParamValue(Settings,"ID");

			if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] handling container item: " + ID + " item " + (idx1 + 1) + " of " + ItemList.length);

			// Bar items are swapped for the shared support or deployed include tags, except inside
			// widgets whose names start with Support Home or Backoffice Home, which keep their own
			// bar text. Left bars are replaced only for desktop documents; top bars for both
			// desktop and mobile.
			if (ID.equalsIgnoreCase("left_bar") && !bIsMobileDoc &&
					!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
					!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
			{
				Content2 = getLeftBarContent(getLeftBarComputer(aCacheObj.Params));
			}
			if (ID.equalsIgnoreCase("top_bar") &&
					!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
					!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
			{
				Content2 = getTopBarContent(getLeftBarComputer(aCacheObj.Params),bIsMobileDoc);
			}
			if (ID.equalsIgnoreCase("left_bar2015") && !bIsMobileDoc &&
					!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
					!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
			{
				Content2 = getLeftBarContent2015(getLeftBarComputer(aCacheObj.Params));
			}
			if (ID.equalsIgnoreCase("top_bar2015") &&
					!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
					!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
			{
				Content2 = getTopBarContent2015(getLeftBarComputer(aCacheObj.Params),bIsMobileDoc);
			}
			// A null item content becomes a visible error text, so the replacements below always
			// work on a string.
			if (Content2 == null)
			{
				System.out.println("Content=null for ID:" + ID);
				Content2 = "Error getting content2";
			}
			// Includes are resolved first and escape tokens expanded after. Then the placeholders
			// are filled: __d__ and __parentd__ get the document, __w__ and __parentw__ the
			// widget, __i__ this item's own ID, __containertitle__ the title and __containerargs__
			// the request parameter string.
			Content2 = replaceTokens(Container.replaceIncludes(Content2,ParamsHash));
			Content2 = charutil.replaceAllSubstrings(Content2, "//quote//", "\"");
			Content2 = charutil.replaceAllSubstrings(Content2, "\\\\quote\\\\", "\"");
			Content2 = charutil.replaceAllSubstrings(Content2,"__d__",DocumentID);
			Content2 = charutil.replaceAllSubstrings(Content2,"__w__",Widget);
			Content2 = charutil.replaceAllSubstrings(Content2,"__i__",ID);
			Content2 = charutil.replaceAllSubstrings(Content2,"__containertitle__",TitleExtra);
			Content2 = charutil.replaceAllSubstrings(Content2,"__containerargs__",aCacheObj.getParamString('&'));
			Content2 = charutil.replaceAllSubstrings(Content2,"__parentd__",DocumentID);
			Content2 = charutil.replaceAllSubstrings(Content2,"__parentw__",Widget);

			//process the item here if requested and the container item source is empty or this server
			if (ProcessContent && (Source.length() == 0 || Source.equalsIgnoreCase(Application.getAspectHashID())))
			{
				// An item is processed here only if it is marked ProcessContent and its Source is
				// empty or this server's hash ID. Each such item has its own cache entry of kind
				// 6, keyed by ProcessedItemID plus the request params. Item left_bar under params
				// DocumentID=D gives ProcessedItemID=left_bar&DocumentID=D.
				TCacheObj ItemCacheObj = TFormulaEvaluator.getCache().getCacheObj(6,aCacheObj.HashID,"ProcessedItemID=" + ID + "&" + aCacheObj.Params);
				if (ItemCacheObj == null)
				{
					ItemCacheObj = TFormulaEvaluator.getCache().addCacheObj(6,aCacheObj.HashID,"ProcessedItemID=" + ID + "&" + aCacheObj.Params);
				}
				boolean GotCached = false;

				String sState = "Undefined";
				String StateValue ="";
				// An item with a <state>...</state> block can reuse its cached output. The block
				// is processed with the request params and with LastState set to the entry's
				// stored state; control characters are removed and the result is hashed. If the
				// raw text or the hash equals the stored state, and content exists, the cached
				// text is used.
				int idx = Content2.toUpperCase().indexOf("<STATE>");
				if (idx >= 0)
				{
					int jdx = Content2.toUpperCase().indexOf("</STATE>");
					if (jdx > idx)
					{
						if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] evaluating state tag");
						sState = Content2.substring(idx + "<STATE>".length(),jdx);
						String sContentState = new THtmlContent(sState,false).
								getProcessedContent(aCacheObj.Params + "&LastState=" + ItemCacheObj.State,true).trim();
						sContentState = charutil.removeControlChars(sContentState);
						StateValue = Integer.toString(charutil.getHashCode(sContentState,false));

						boolean bDebugState=false;
						// A state block that contains debug=true, in any case, prints the state
						// evaluation to standard output.
						if (sState.toUpperCase().indexOf("DEBUG=TRUE") >= 0)
						{
							bDebugState = true;
							System.out.println("State: Params=" + aCacheObj.Params);
							System.out.println("State: State=" + sState);
							System.out.println("State: StateContent=" + sContentState);
							System.out.println("State: StateValue=" + StateValue);

							if (StateValue.equalsIgnoreCase(ItemCacheObj.State))
								System.out.println("State: state has not changed");
							else
								System.out.println("State: state has changed");
						}

						if ((sContentState.equalsIgnoreCase(ItemCacheObj.State) ||
								 StateValue.equalsIgnoreCase(ItemCacheObj.State)) && ItemCacheObj.contentExists())
						{
							//return the content from the cache
							if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] state has not changed");
							Content2 = ItemCacheObj.getContent();
							GotCached = true;
							if (bDebugState) System.out.println("State: got content from cache");
						}
						else
						{
							if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] Previous state3: " + ItemCacheObj.State);
							if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "ProcessedItem", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] Current state3: " + StateValue);
							if (bDebugState) System.out.println("State: Did not get content from cache");
						}
					}
					else
					{
						if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] invalid state tag");
					}
				}
				else
				{
					if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] no state tag found[1]");
				}

				// A cache hit only refreshes the access stats. A miss processes the item with the
				// request parameters plus IsMobileDoc and stores it under the new state hash. In
				// both cases the entry is written to TCache.drvCache.
				if (GotCached)
				{
					ItemCacheObj.Last_Access = new Date();
					ItemCacheObj.Access_Count++;
					ItemCacheObj.writeToDriver(TCache.drvCache,true);
				}
				else
				{
					Date StartTime = new Date();
					//retrieve widget content and process
					if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] processing content");
					Content2 = new THtmlContent(Content2,false).getProcessedContent(aCacheObj.getParamString('&') + "&IsMobileDoc=" + bIsMobileDoc,false);

					ItemCacheObj.setContent(Content2,StateValue);

					ItemCacheObj.Updated = new Date();
					ItemCacheObj.Last_Access = new Date();
					ItemCacheObj.Access_Count++;

					// Elapsed milliseconds are added to the running total: a start and end 250 ms
					// apart add 250.0 to Processing_Time.
					Date EndTime = new Date();
					long lProcessTime = EndTime.getTime() - StartTime.getTime();
					ItemCacheObj.Processing_Time += (double)lProcessTime;
					ItemCacheObj.Update_Count++;
					ItemCacheObj.Update_Called_Count++;
					ItemCacheObj.writeToDriver(TCache.drvCache,true);
					if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] processing content complete");
				}
			}


			//check if the element is a javascript or CSS
			if (content_type.equalsIgnoreCase("javascript") ||
					content_type.equalsIgnoreCase("css"))
			{
				//if it is javascript or css, then put it in the head of the container
				if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] adding head elements to container");
				// Script and style items go into the head, before the marker, with ~~backslash~~
				// turned back into a backslash. They stay in the saved item list only for edit
				// containers.
				String NewContent = charutil.replaceAllSubstrings(Content2,"~~backslash~~","\\");
				if (content_type.equalsIgnoreCase("javascript"))
				{
					NewContent = "\n<script language='javascript'>\n" + NewContent + "</script>\n";
				}
				else if (content_type.equalsIgnoreCase("css"))
				{
					NewContent = "\n<style>\n" + NewContent + "</style>\n";
				}
				// The marker must exist in the chosen template, because insert rejects the -1 from
				// a failed indexOf.
				int idx = ContainerWidget.indexOf("<!--insert head elements-->");
				ContainerWidget.insert(idx,NewContent);
				if (bEditContainer)
					sSaved.append("^" + ItemList[idx1]);
			}
			else
			{
				//if it is not javascript or css, then add it to saved
				sSaved.append("^" + ItemList[idx1]);

				//if the item was processed here, add it to the pre-processed block
				if (ProcessContent && (Source.length() == 0 || Source.equalsIgnoreCase(Application.getAspectHashID())))
				{
					// Locally processed items also get a hidden copy of their output, inserted
					// before <!--insert processed elements--> when the template has that marker.
					// The ID is read from the raw item text between the first ID= and the next |.
					// For example, ID=left_bar|content_type=html yields a div with ID
					// __processedleft_bar.
					if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] adding pre-processed divs to container");
					String sTag = "<!--insert processed elements-->";
					if (ContainerWidget.indexOf(sTag) >= 0)
					{
						// search for ^ID=left_bar|
						int idx = ItemList[idx1].toUpperCase().indexOf("ID=");
						if (idx >= 0)
						{
							int jdx = ItemList[idx1].indexOf('|',idx);
							if (jdx >= 0)
							{
								String sID = ItemList[idx1].substring(idx + 3,jdx);

								String NewContent = "<div ID=\"__processed" + sID + "\" style='display:none'>" + Content2 + "</div>\r\n";
								int kdx = ContainerWidget.indexOf(sTag);
								if (kdx >= 0)
									ContainerWidget.insert(kdx,NewContent);
							}
						}
					}
				}
			}
		}

		// Removes the leading ^ of the first saved item, leaving the items joined by ^.
		if (sSaved.length() > 0)
			sSaved.deleteCharAt(0);

		//replace some characters
		String sSavedText = sSaved.toString();
		// The saved list is encoded to sit inside a double-quoted script string. Line feeds become
		// $$lf$$ and carriage returns are dropped. Quotes become //quot// and later $$wcquot$$, so
		// no raw quote or line break remains.
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\n","$$lf$$");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\r","");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\"","//quot//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\quot\\\\","//quot//");

		// Backslash token forms are rewritten to slash forms before the pass that turns every
		// remaining backslash into ~~backslash~~. In the reverse order, these tokens would end up
		// as ~~backslash~~ runs instead.
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\crlf\\\\","//crlf//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\tab\\\\","//tab//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\quot\\\\","//quot//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\plus\\\\","//plus//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\comma\\\\","//comma//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\apos\\\\","//apos//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\amp\\\\","//amp//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\power\\\\","//power//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\pound\\\\","//pound//");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\\\percent\\\\","//percent//");

		sSavedText = charutil.replaceAllSubstrings(sSavedText,"\\","~~backslash~~");
		// Angle brackets are encoded, so saved markup such as a closing script tag cannot end the
		// script block the list is written into.
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"<","$$lt$$");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,">","$$gt$$");
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"//crlf//","$$wclf$$");    //\r\n can be used as part of onclick values
		sSavedText = charutil.replaceAllSubstrings(sSavedText,"//quot//","$$wcquot$$");    //re-insert quote chars later



		//replace __d__ and __i__ in container with proper values
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__d__",DocumentID);
		// Container-level placeholders. Unlike in the items, __i__ here gets the requested
		// ContainerItemID, which may be empty. ContainerWidget is passed as both the source and
		// the target of each replacement.
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__w__",Widget);
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__i__",ContainerItemID);
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__containertitle__",TitleExtra);
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__containerargs__",aCacheObj.getParamString('&'));
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__parentd__",DocumentID);
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__parentw__",Widget);

		//add RequestServer
		if (!bIsProxyRequest && aRemoteIP.trim().length() > 0)
		{
			// __RequestServer__ is filled from the remote IP only for direct requests with a
			// non-blank address; otherwise the placeholder stays in the text.
			TCacheServerInfo Server = new TCacheServerInfo(aRemoteIP);
			charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__RequestServer__",Server.getServer());
			System.out.println("TCacheWidget replacing RequestServer with " + Server.getServer() + " bIsProxyRequest=" + bIsProxyRequest + " ARemoteIP=" + aRemoteIP);
		}

		//add session if not null
		if (Session != null)
			charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__Session__",Session.getID());
		// __Session__ stays unreplaced when there is no session, while __ProcessItemHashID__ is
		// always set to the cache object's hash ID.
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"__ProcessItemHashID__",aCacheObj.HashID);

		//do lines separately
		StringBuilder sNewLines = new StringBuilder();
		int LineLen = 1024;
		for (int idx=0; idx<sSavedText.length(); idx += LineLen)
		{
			int jdx = Math.min(idx + LineLen,sSavedText.length());
			sNewLines.append("sContainerText+=\"" + sSavedText.substring(idx,jdx) + "\";\r\n");
		}
		charutil.replaceAllSubstrings(ContainerWidget,ContainerWidget,"/*__ContainerText__*/",sNewLines.toString());

		if (aCacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "getContent", Thread.currentThread(), null, 10, "TCacheWidget:getContent[" + aCacheObj.ID + "] returns " + ContainerWidget.length() + " bytes");
		return ContainerWidget.toString();
	}

//***************************************************************************
	public boolean update(TSessionObj Session,String aRemoteIP,String aUserAgent,boolean bDisplay)
	{

// update returns true when new content was stored or a reply arrived. Display requests, and
// entries whose HashID is this server's hash ID, are built here by updateLocal. All others are
// forwarded to the owning server by updateByNotification.
if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget: update RemoteIP=" + aRemoteIP + " User-Agent=" + aUserAgent + " Params=" + CacheObj.Params);
		//check if the ID matches my multiplayer ID
		if (bDisplay || (CacheObj.HashID.equalsIgnoreCase(Application.getAspectHashID())))
		{
			if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget: Updating locally");
			return updateLocal(aRemoteIP,aUserAgent,bDisplay);
		}

		return updateByNotification(Session,aRemoteIP,aUserAgent);
	}

	/**
	 * Sends the request to the server named by CacheObj.HashID as a proxy-widget notification,
	 * with the params plus user-agent and remoteIP as its data. It then polls once a second until
	 * CacheObj.Updated changes. It returns true when Updated changed, and false after
	 * TCache.CacheTimeoutSeconds polls or an interrupt; with a timeout of 30, the wait is about 30
	 * seconds at most.
	 */
	private boolean updateByNotification(TSessionObj Session,String aRemoteIP,String aUserAgent)
	{
		String NotificationID = TPasswordService.generateSalt(16);
		String Data = CacheObj.Params;
		Data += "&user-agent=" + aUserAgent;
		Data += "&remoteIP=" + aRemoteIP;

		// Notification IDs are random, except for requests whose data mentions GET_RUNNING_SCRIPTS
		// in any case. Those get sequential diagnostic IDs such as DIAG_<id>_3 on the third such
		// call, built under the class lock because the counter is shared.
		if (Data.toUpperCase().indexOf("GET_RUNNING_SCRIPTS") >= 0)
		{
			synchronized (TCacheWidget.class)
			{
				if (TrackItID.length() == 0)
					TrackItID = TPasswordService.generateSalt(4);
				TrackItCounter++;
				NotificationID = "DIAG_" + TrackItID + "_" + Integer.toString(TrackItCounter);
			}
		}

if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","updateByNotification",Thread.currentThread(),null,10,"TCacheWidget:updateByNotification Updating by notification Data=" + Data);
		TNotification Notification = new TNotification(	NotificationID,
																Application.getAspectHashID(),
																CacheObj.HashID,
																TNotification.NOTIFICATION_PROXY_WIDGET,
																Data,
																-1,
																"",
																"",
																new Date(),
																TNotification.encryptPassword(),5);
		// A non-blank AttachedFilename parameter is attached to the notification.
		String AttachedFilename = charutil.getParamValue(Data,"AttachedFilename",'&');
		if (AttachedFilename.trim().length() > 0)
			Notification.setAttachedFilename(AttachedFilename);

		// The request is queued with the notification client together with CacheObj and the remote
		// IP. The loop below watches CacheObj.Updated for the reply.
		TFormulaEvaluator.getNotificationClient().addProxyRequest(CacheObj,Notification,aRemoteIP);

if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget: Waiting for response");
		// Updated is compared by its millisecond value with the value captured before sending. A
		// change is the only signal this loop uses to detect the reply.
		Date LastUpdate = CacheObj.Updated;
		boolean bTimedOut = false;
		int WaitTime = 0;
		while (WaitTime < TCache.CacheTimeoutSeconds && !bTimedOut)
		{
			if (CacheObj.Updated.getTime() == LastUpdate.getTime())
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					// An interrupt restores the thread's interrupted flag and stops the wait; the
					// method then returns false.
					Thread.currentThread().interrupt();
					break;
				}
				WaitTime++;
			}
			else
			{
				// Set here, bTimedOut means the reply came in. It ends the loop and becomes the
				// return value.
				bTimedOut = true;
			}
		}

if (CacheObj.debugCache())
{
	if (bTimedOut)
		MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:update got response");
	else
		MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:update timed out");
}

		return bTimedOut;
	}

	/**
	 * Builds this entry's content on this server and stores it in CacheObj. It returns false when
	 * a state block shows nothing changed and content exists, or when a requested container item
	 * cannot be found. Otherwise it stores content and returns true, including an error text when
	 * the widget itself is missing. After the fetch, one of three paths runs: a single container
	 * item, a processed plain widget, or raw text for display, text-only and whole-container
	 * requests.
	 */
	public boolean updateLocal(String aRemoteIP,String aUserAgent,boolean bDisplay)
	{

		String DriverID = "";
		String DocumentID = "";
		String Widget = "";
		String ContainerItemID = "";
		String Metadata = "";
		boolean bTextOnly = false;	//if true, then containers, includes, etc. are not processed.  only content within <WIDGET>..</WIDGET> tags is returned

		// NewParams collects the request parameters passed to processing. DocumentID, Widget,
		// ContainerItemID, DriverID, Text and Metadata are held back, and some of them are added
		// again later.
		StringBuilder NewParams = new StringBuilder();			//this will get built up over time

if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal started RemoteIP=" + aRemoteIP + " UserAgent=" + aUserAgent);
if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal CacheObj params: " + CacheObj.Params);

		if (drvWidgetMetadata == null)
			openWidgetMetadata();

		// A request with ViewID but no DocumentID gets the view's stored parameters from
		// Greenlight_UI_View_Params_by_ID placed in front of its own. The merged string is written
		// back into CacheObj.Params.
		if (CacheObj.Params.toUpperCase().indexOf("DOCUMENTID") < 0 &&
			 CacheObj.Params.toUpperCase().indexOf("VIEWID") >= 0)
		{
			String ViewID = charutil.getElementValue(CacheObj.Params,"ViewID",'&');
			TComboBoxColl Coll = Application.AppCollections.getCollection("Greenlight_UI_View_Params_by_ID");
			String GreenLightParams = (String)Coll.getValueOfKey(ViewID);
			if (GreenLightParams == null)
			{
				MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal found ViewID=" + ViewID);
				MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal could not find document");
			}
			if (GreenLightParams != null)
				CacheObj.Params = GreenLightParams + "&" + CacheObj.Params;
		}

		String[] Args = charutil.getSubStringArray(CacheObj.Params,'&',true);
		// A null split result becomes an empty array, so the loop below runs zero times.
		if (Args == null)
			Args = new String[0];

		for (int idx=0; idx<Args.length; idx++)
		{
			int jdx = Args[idx].indexOf("=");
			if (jdx >= 0)
			{
				// Names are upper-cased, so passthrough parameters reach NewParams in upper case:
				// color=red becomes &COLOR=red.
				String Param = Args[idx].substring(0,jdx).toUpperCase();
				// A name with an empty value, as in Title=, yields an empty string.
				String Value = jdx < Args[idx].length() - 1 ? Args[idx].substring(jdx + 1) : "";
				if (Param.equalsIgnoreCase("DriverID"))
				{
					DriverID = Value;
				}
				else if (Param.equalsIgnoreCase("DocumentID"))
				{
					// Identifiers lose CR and LF, have / turned into \ and are trimmed, so a/b
					// becomes a\b.
					DocumentID = charutil.replaceChar(charutil.removeChar(charutil.removeChar(Value,'\r'),'\n'),'/','\\').trim();
				}
				else if (Param.equalsIgnoreCase("Widget"))
				{
					Widget = charutil.replaceChar(charutil.removeChar(charutil.removeChar(Value,'\r'),'\n'),'/','\\').trim();
				}
				else if (Param.equalsIgnoreCase("ContainerItemID"))
				{
					ContainerItemID = charutil.replaceChar(charutil.removeChar(charutil.removeChar(Value,'\r'),'\n'),'/','\\').trim();
				}
				else if (Param.equalsIgnoreCase("Text"))
				{
					bTextOnly = charutil.boolval(Value);
				}
				else if (Param.equalsIgnoreCase("Metadata"))
				{
					Metadata = Value;
				}
				else if (Param.equalsIgnoreCase("Params"))
				{
					// A Params value carries nested parameters joined by |: Params=a=1|b=2 adds
					// &a=1&b=2.
					NewParams.append("&" + charutil.replaceChar(Value,'|','&'));
				}
				else
				{
					NewParams.append("&" + Param + "=" + Value);
				}
			}
		}

		if (aUserAgent.trim().length() == 0 && !MainWin.isRunningOnServer())
		{
		}
		//remove leading '&'
		if (NewParams.length() > 0)
			NewParams.deleteCharAt(0);

		// Default lookup filter. Display requests replace it with a Name match on Metadata plus
		// DisplayName, deriving Metadata from the driver when it was not passed.
		String Filter = "((Library_ID=\"" + DocumentID + "\") and (Name=\"" + Widget + "\"))";

		if (bDisplay)
		{
			//get params
			String WidgetDisplayName = charutil.getParamValue(Args,"DisplayName");
			boolean Mobile = charutil.boolval(charutil.getParamValue(Args,"Mobile"));

			//metadata is not always set, so get it dynamically if it is empty
			if (Metadata.trim().length() == 0)
			{
				Metadata = TDriverDisplay.getMetadata(DriverID,DocumentID,Widget,ContainerItemID,Mobile);
			}

			Filter = "Name=\"" + Metadata + WidgetDisplayName + "\"";
		}

		// A null result means the widget was found in no source. The entry gets an error text, and
		// true is still returned because content was stored.
		TRawWidgetGetterObj WidgetObj = TRawWidgetGetter.getUnprocessedContent(DocumentID,Widget,Filter,bDisplay);
		if (WidgetObj == null)
		{
			MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,4,"TCacheWidget:updateLocal could not locate widget.  Document=" + DocumentID + " Name=" + Widget + " Item=" + ContainerItemID + " Display=" + bDisplay);
			MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,4,"TCacheWidget:updateLocal Filter=" + Filter);
			MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,4,"TCacheWidget:updateLocal Params=" + CacheObj.Params);

			CacheObj.setContent("Cache Content not found: Document=" + DocumentID + " Name=" + Widget + " Item=" + ContainerItemID);
			return true;
		}

		//********************************************************************

		//get the widget content
		String Content = WidgetObj.getContent();
		boolean bIsContainer = WidgetObj.bIsContainer;
		boolean bIsMobileDoc = WidgetObj.bIsMobileDoc;

		String sContent = Content;
		// Stored widget text encodes backslashes as ~~backslash~~, and they are restored before
		// the container is parsed.
		sContent = charutil.replaceAllSubstrings(sContent,"~~backslash~~","\\");

		//if the widget is a container widget, get the requested container item
		if (bIsContainer && ContainerItemID.length() > 0)
		{
			if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal looking for container item: " + ContainerItemID);
			TWidgetContainer Container = new TWidgetContainer(sContent);
			// If the item is missing, TRawWidgetGetter's cache is cleared and the widget is
			// fetched once more. The level-3 message is logged whether or not the reload found the
			// item.
			int ItemIdx = Container.containsItem(ContainerItemID);
			if (ItemIdx < 0)
			{
				TRawWidgetGetter.clearCache();
				WidgetObj = TRawWidgetGetter.getUnprocessedContent(DocumentID,Widget,Filter,bDisplay);
				if (WidgetObj != null)
				{
					Content = WidgetObj.getContent();
					bIsContainer = WidgetObj.bIsContainer;
					bIsMobileDoc = WidgetObj.bIsMobileDoc;
					sContent = Content;
					sContent = charutil.replaceAllSubstrings(sContent,"~~backslash~~","\\");
					Container = new TWidgetContainer(sContent);
					ItemIdx = Container.containsItem(ContainerItemID);
				}
				MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,3,"TCacheWidget:updateLocal cleared cache because item not found");
			}

			if (ItemIdx >= 0)
			{
				if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal found container item: " + ContainerItemID);
				Hashtable ParamsHash = CacheObj.getParameters();
				// The item's text is taken with the request parameters, and its escape tokens are
				// expanded. Bar items are then swapped for the shared include tags, under the same
				// rules as in getContent.
				Content = replaceTokens(Container.getContent(ContainerItemID,ParamsHash));

				String StateValue = "";

				if (ContainerItemID.equalsIgnoreCase("left_bar") && !bIsMobileDoc &&
						!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
						!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
				{
					Content = getLeftBarContent(getLeftBarComputer(CacheObj.Params));
				}
				if (ContainerItemID.equalsIgnoreCase("top_bar") &&
						!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
						!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
				{
					Content = getTopBarContent(getLeftBarComputer(CacheObj.Params),bIsMobileDoc);
				}
				if (ContainerItemID.equalsIgnoreCase("left_bar2015") && !bIsMobileDoc &&
						!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
						!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
				{
					Content = getLeftBarContent2015(getLeftBarComputer(CacheObj.Params));
				}
				if (ContainerItemID.equalsIgnoreCase("top_bar2015") &&
						!Widget.toUpperCase().startsWith("SUPPORT HOME") &&
						!Widget.toUpperCase().startsWith("BACKOFFICE HOME"))
				{
					Content = getTopBarContent2015(getLeftBarComputer(CacheObj.Params),bIsMobileDoc);
				}
				if (Content == null)
				{
					System.out.println("Content=null for ID:" + ContainerItemID);
					Content = "Error getting content1";
				}


				// Text=true skips state checks and processing, and stores the item text as
				// fetched.
				if (!bTextOnly)
				{
					String sState = "Undefined";
					int idx = Content.toUpperCase().indexOf("<STATE>");
					//if there is an AspectWindow cmd with a greenlight view, then add a new state tag
					String GlStateTag = "";
					// For a request carrying ViewID whose view has caching enabled, a state
					// expression is read from the view's state expression collection. When the
					// item has no state block and that collection has no expression, the cache
					// state expression collection is tried, and 1 is used if it has none either. A
					// non-empty expression with no state block puts an empty <state></state> in
					// front, so the expression alone decides the state.
					if (CacheObj.Params.toUpperCase().indexOf("VIEWID=") >= 0)
					{
						String ViewID = charutil.getElementValue(CacheObj.Params,"ViewID",'&');
						boolean IsCahcheEnabled = false;
						TComboBoxColl CacheEnabledColl = Application.AppCollections.getCollection("Greenlight_UI_View_Enable_Caching_by_ID");
						if (CacheEnabledColl != null)
						{
							String Enabled = (String)CacheEnabledColl.getValueOfKey(ViewID.toUpperCase());
							IsCahcheEnabled = Enabled == null ? false : charutil.boolval(Enabled);
						}
						if (IsCahcheEnabled)
						{
							TComboBoxColl StateExpressionColl = Application.AppCollections.getCollection("Greenlight_UI_View_State_Expression_by_ID");
							if (StateExpressionColl != null)
							{
								GlStateTag = (String)StateExpressionColl.getValueOfKey(ViewID.toUpperCase());
								if (idx < 0 && GlStateTag == null)
								{
									//we can use the cache state formula if caching is enabled, but no embedded state formula in present
									StateExpressionColl = Application.AppCollections.getCollection("Greenlight_UI_View_Cache_State_Expression_by_ID");
									GlStateTag = StateExpressionColl == null ? null : (String)StateExpressionColl.getValueOfKey(ViewID.toUpperCase());
									if (GlStateTag == null)
										GlStateTag = "1";
								}
								if (GlStateTag != null)
								{
									GlStateTag = GlStateTag.trim();
									if (GlStateTag.length() > 0 && idx < 0)
									{
										Content = "<state>" + "</state>" + Content;
										idx = 0;
									}
								}
							}
						}
					}


					if (idx >= 0)
					{
						int jdx = Content.toUpperCase().indexOf("</STATE>");
						if (jdx > idx)
						{
							if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,10,"TCacheWidget.updateLocal evaluating state tag");
							// sState is the text between the tags. The lower-case tag used for the
							// offset has the same length as the upper-case one searched for.
							sState = Content.substring(idx + "<state>".length(),jdx);

							//if the state tag was obtained from view, then append an expression include tag
							if (GlStateTag != null)
							{
								// The view expression is appended as an include after a line
								// break: expression 1 adds <include type:expression;
								// expression:1>.
								sState = sState + "\r\n";
								if (GlStateTag != null)
										sState = sState + "<include type:expression; expression:" + GlStateTag + ">";
							}

							boolean bDebugState = false;
							if (sState.toUpperCase().indexOf("DEBUG=TRUE") >= 0)
								bDebugState = true;

							// The state is processed with NewParams, the user agent, and LastState
							// set to the stored state. Control characters are then stripped before
							// hashing, so line breaks do not change the hash.
							String sContentState = new THtmlContent(sState,false).
								getProcessedContent(NewParams.toString() + "&user-agent=" + aUserAgent + "&LastState=" + CacheObj.State,true).trim();
							sContentState = charutil.removeControlChars(sContentState);
							StateValue = Integer.toString(charutil.getHashCode(sContentState,false));
							if (bDebugState || CacheObj.debugCache())
							{
								MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,3,"TCacheWidget.updateLocal state tag: " + sState);
								MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,3,"TCacheWidget.updateLocal params: " + NewParams.toString() + "&user-agent=" + aUserAgent + "&LastState=" + CacheObj.State);
								MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,3,"TCacheWidget.updateLocal state content: " + sContentState);
								MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,3,"TCacheWidget.updateLocal Previous state1: " + CacheObj.State);
								MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,3,"TCacheWidget.updateLocal Current state1: " + StateValue);
							}
							// Without stored content the state is still computed, and its hash is
							// stored with the content below, but it cannot cause an early return.
							if (CacheObj.contentExists())
							{
								if (sContentState.equalsIgnoreCase(CacheObj.State) ||
									 StateValue.equalsIgnoreCase(CacheObj.State))
								{
									if (bDebugState || CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,10,"TCacheWidget.updateLocal state has not changed");
									// false tells the caller that nothing was stored.
									return false;
								}
								else
								{
									if (bDebugState || CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,10,"TCacheWidget.updateLocal state has changed");
								}
							}
							else
							{
								if (bDebugState || CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,10,"TCacheWidget.updateLocal Skipping state tag because content does not exist: " + CacheObj.getContentFilename());
							}
						}
						else
						{
							if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal: invalid state tag");
						}
					}
					else
					{
						if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget.updateLocal: no state tag found[2]");
					}


					//doc id, widget and item id are only used for display processing
					//need to use CacheObj.getParamString() for widget replacements
					Content = Container.replaceIncludes(Content,ParamsHash);
					// After includes are resolved, placeholders are filled. __i__ gets the
					// requested item ID, while __parentd__, __parentw__ and __containertitle__
					// come from the ParentD, ParentW and Title arguments, not from this document.
					Content = charutil.replaceAllSubstrings(Content,"__d__",DocumentID);
					Content = charutil.replaceAllSubstrings(Content,"__w__",Widget);
					Content = charutil.replaceAllSubstrings(Content,"__i__",ContainerItemID);
					Content = charutil.replaceAllSubstrings(Content,"__parentd__",charutil.getParamValue(Args, "ParentD"));
					Content = charutil.replaceAllSubstrings(Content,"__parentw__",charutil.getParamValue(Args, "ParentW"));
					Content = charutil.replaceAllSubstrings(Content,"__containertitle__",charutil.getParamValue(Args, "Title"));
					Content = charutil.replaceAllSubstrings(Content,"__containerargs__",CacheObj.getParamString('&'));  //get it exactly as it comes in
					THtmlContent HtmlContent = new THtmlContent(Content,false);

					// The held-back identifiers and the client details are added only now, after
					// state evaluation, so they feed processing but not the state hash.
					NewParams.append("&user-agent=" + aUserAgent);
					NewParams.append("&remoteIP=" + aRemoteIP);
					NewParams.append("&DocumentID=" + DocumentID);
					NewParams.append("&Widget=" + Widget);
					NewParams.append("&ContainerItemID=" + ContainerItemID);
					if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal processing container item");
					Content = HtmlContent.getProcessedContent(NewParams.toString() + "&IsMobileDoc=" + bIsMobileDoc,false);
				}
				else
				{
					if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal returning container item as text");
				}

				// Stores the processed item with its state hash. The hash stays empty when there
				// was no usable state block.
				CacheObj.setContent(Content,StateValue);

				if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal returning container item: " + ContainerItemID + " (" + sContent.length() + " bytes)");
				return true;
			}
			else
			{
				MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,4,"Error: Could not locate container item with ID=" + ContainerItemID);
				// The item was not found even after the reload. The error text is stored, but
				// false is returned.
				CacheObj.setContent("Error: Cannot locate container item with ID=" + ContainerItemID);
				return false;
			}
		}

		// Plain widgets are processed here unless the request is Text=true, a display request, or
		// a container. Those fall through and store the raw text, including containers requested
		// without an item ID.
		if (!bTextOnly && !bDisplay && !bIsContainer)
		{

 			String sState = "Undefined";
			String StateValue ="";
			// Same state logic as the item path: view expressions can add an empty state block,
			// and a matching state with existing content returns false before processing. Here the
			// state is evaluated without the user agent.
			int idx = sContent.toUpperCase().indexOf("<STATE>");
			//if there is an AspectWindow cmd with a greenlight view, then add a new state tag
			String GlStateTag = "";
			if (CacheObj.Params.toUpperCase().indexOf("VIEWID=") >= 0)
			{
				String ViewID = charutil.getElementValue(CacheObj.Params,"ViewID",'&');
				boolean IsCahcheEnabled = false;
				TComboBoxColl CacheEnabledColl = Application.AppCollections.getCollection("Greenlight_UI_View_Enable_Caching_by_ID");
				if (CacheEnabledColl != null)
				{
					String Enabled = (String)CacheEnabledColl.getValueOfKey(ViewID.toUpperCase());
					IsCahcheEnabled = Enabled == null ? false : charutil.boolval(Enabled);
				}
				if (IsCahcheEnabled)
				{
					TComboBoxColl StateExpressionColl = Application.AppCollections.getCollection("Greenlight_UI_View_State_Expression_by_ID");
					if (StateExpressionColl != null)
					{
						GlStateTag = (String)StateExpressionColl.getValueOfKey(ViewID.toUpperCase());
						if (idx < 0 && GlStateTag == null)
						{
							//we can use the cache state formula if caching is enabled, but no embedded state formula in present
							StateExpressionColl = Application.AppCollections.getCollection("Greenlight_UI_View_Cache_State_Expression_by_ID");
							GlStateTag = StateExpressionColl == null ? null : (String)StateExpressionColl.getValueOfKey(ViewID.toUpperCase());
							if (GlStateTag == null)
								GlStateTag = "1";
						}
						if (GlStateTag != null)
						{
							GlStateTag = GlStateTag.trim();
							if (GlStateTag.length() > 0 && idx < 0)
							{
								sContent = "<state>" + "</state>" + sContent;
								idx = 0;
							}
						}
					}
				}
			}

			if (idx >= 0)
			{
				int jdx = sContent.toUpperCase().indexOf("</STATE>");
				if (jdx > idx)
				{
					if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal evaluating state tag");
					sState = sContent.substring(idx + "<state>".length(),jdx);

					//if the state tag was obtained from view, then append an expression include tag
					if (GlStateTag != null)
					{
						sState = sState + "\r\n";
						if (GlStateTag != null)
							sState = sState + "<include type:expression; expression:" + GlStateTag + ">";
					}

					String sContentState = new THtmlContent(sState,false).
							getProcessedContent(NewParams.toString() + "&LastState=" + CacheObj.State,true).trim();
					sContentState = charutil.removeControlChars(sContentState);
					StateValue = Integer.toString(charutil.getHashCode(sContentState,false));
					if (sState.toUpperCase().indexOf("DEBUG=TRUE") >= 0)
					{
						System.out.println("Params=" + NewParams.toString());
						System.out.println("State=" + sState);
						System.out.println("sStateContent=" + sContentState);
						System.out.println("StateValue=" + StateValue);
					}
					if (sContentState.equalsIgnoreCase(CacheObj.State) ||
							 StateValue.equalsIgnoreCase(CacheObj.State))
					{
						if (CacheObj.contentExists())
						{
							if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal state has not changed");
							return false;
						}
					}
					if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal Previous state2: " + CacheObj.State);
					if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal Current state2: " + StateValue);
				}
				else
				{
					if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "update", Thread.currentThread(), null, 10, "TCacheWidget:updateLocal invalid state tag");
				}
			}
			else
			{
				if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget", "update", Thread.currentThread(), null, 10, "TCacheWidget:updateLocal no state tag found[3]");
			}

			//add RequestServer tag
			if (aRemoteIP.trim().length() > 0)
			{
				// RequestServer and the client details join the parameters only after the state
				// check.
				TCacheServerInfo Server = new TCacheServerInfo(aRemoteIP);
				NewParams.append("&RequestServer=" + Server.getServer());
			}
			NewParams.append("&user-agent=" + aUserAgent);
			NewParams.append("&remoteIP=" + aRemoteIP);


			//retrieve widget content and process
			if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal processing content Params=" + NewParams);
			THtmlContent HtmlContent = new THtmlContent(sContent,false);
			// The final argument is true here, unlike on the item path, and the response is then
			// trimmed.
			String Response = HtmlContent.getProcessedContent(NewParams.toString() + "&IsMobileDoc=" + bIsMobileDoc,true);

				Response = Response.trim();

			// A __WidgetID__ placeholder first gets a wrapping div. Then every occurrence,
			// including the new div's ID, is replaced with one value: w followed by
			// generateSalt(24). The div and any references to it therefore match.
			if (Response.toUpperCase().indexOf("__WIDGETID__") >= 0)
			{
				Response = "<div ID='__WidgetID__'>" + Response + "</div>";
				Response = charutil.replaceAllSubstrings(Response,"__WidgetID__","w" + TPasswordService.generateSalt(24));
			}
			//unless this is a proxy request, read the content out of a file if requested
			boolean bIsProxyRequest = charutil.boolval(charutil.getParamValue(Args,"isProxyRequest"));
			// Processing may answer with a file reference. For direct requests, a response
			// containing OK: getFileContent=C:\x.txt loads the entry from the path after the first
			// =, if that file exists. A missing file, or an ERROR: getFileContent= response,
			// leaves the content empty. Proxy requests keep the response text as it is.
			if (!bIsProxyRequest)
			{
				if (Response.toUpperCase().indexOf("OK: GETFILECONTENT=") >= 0)
				{
					int jdx = Response.indexOf("=");
					if (jdx >= 0)
					{
						Response = Response.substring(jdx + 1);
						if (dosutil.fileExists(Response))
						{
							// This path stores the file's content without any state value.
							CacheObj.setContentFromFile(Response);
							return true;
						}
						else
						{
							MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,4,"TCacheWidget:cannot find file: " + Response);
							Response = "";
						}
					}
					else
					{
						MainWin.appendToLog("TCacheWidget","updateLocal",Thread.currentThread(),null,4,"TCacheWidget:Bad content in request go getFileContent");
						Response = "";
					}
				}
				else if (Response.toUpperCase().indexOf("ERROR: GETFILECONTENT=") >= 0)
				{
					Response = "";
				}
			}

			// Stores the processed response with its state hash and returns true.
			CacheObj.setContent(Response,StateValue);
			return true;
		}

		if (CacheObj.debugCache()) MainWin.appendToLog("TCacheWidget","update",Thread.currentThread(),null,10,"TCacheWidget:updateLocal returning widget as text");
		// Display, text-only and whole-container requests store the widget text with backslashes
		// restored, with no processing and no state.
		CacheObj.setContent(sContent);
		return true;
	}

}
