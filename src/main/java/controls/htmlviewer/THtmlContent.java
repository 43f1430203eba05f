package controls.htmlviewer;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import utility.charutil;
import utility.asciifiles.TAsciiInput;

/**
 * An HTML page read from a URL or a file, or given as text.  getProcessedContent expands the page's
 * &lt;include ...&gt; and &lt;constant ...&gt; tags through THtmlInclude and puts the value of each
 * constant in place of its name; removeCharset and removeScripts leave a page JEditorPane can show.
 */
public class THtmlContent {
private static final Pattern META_CHARSET=Pattern.compile("<meta[^>]*charset[^>]*>",Pattern.CASE_INSENSITIVE);
private static final Pattern SCRIPT=Pattern.compile("<script[^>]*>.*?</script\\s*>",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
private String strContent;
private String strProcessedContent;
private String strSourceUrl;
private boolean bIsMobileDoc;
private ArrayList arConstants=new ArrayList();

public THtmlContent(String strURLorContent) {
	this(strURLorContent,false);
}
public THtmlContent(String strURLorContent,boolean bIsMobileDoc) {
	this(strURLorContent,bIsMobileDoc,"");
}
public THtmlContent(String strURLorContent,boolean bIsMobileDoc,String sourceUrl) {
	this.bIsMobileDoc=bIsMobileDoc;
	strSourceUrl=sourceUrl;
	strContent=strURLorContent;
	if (isLocation(strURLorContent)) {
		if (strSourceUrl.length()==0)
			strSourceUrl=strURLorContent;
		strContent=read(strURLorContent.trim());
	}
	strProcessedContent=strContent;
}
/** a single line without markup that names a URL or an existing file */
private static boolean isLocation(String s) {
	String strUpper=s.trim().toUpperCase();
	if (strUpper.length()==0 || strUpper.indexOf('<')>=0 || strUpper.indexOf('\n')>=0)
		return false;
	return strUpper.startsWith("HTTP:") || strUpper.startsWith("HTTPS:") || strUpper.startsWith("FILE:") || new File(s.trim()).isFile();
}
private String read(String strLocation) {
	String strRead=TAsciiInput.getContent(strLocation);
	return strRead==null ? "" : strRead;
}
public String getProcessedContent() {
	return getProcessedContent("",true);
}
/**
 * Expands the include tags with the page arguments (name=value&amp;...).  When bResolveConstants is
 * false the constant tags are left in the text for a later pass over the page that holds it.
 */
public String getProcessedContent(String strArgs,boolean bResolveConstants) {
	StringBuilder sb=new StringBuilder(strContent);
	arConstants.clear();
	int iStart=findTag(sb,0,bResolveConstants);
	while (iStart>=0) {
		int iEnd=findTagEnd(sb,iStart);
		if (iEnd<0)
			break;
		THtmlInclude include=new THtmlInclude(sb.substring(iStart,iEnd+1),arConstants,strSourceUrl,
			charutil.getParamValue(strArgs,"DocumentID",'&'),charutil.getParamValue(strArgs,"Widget",'&'),
			charutil.getParamValue(strArgs,"ContainerItemID",'&'),charutil.getParamValue(strArgs,"user-agent",'&'),
			bIsMobileDoc || charutil.boolval(charutil.getParamValue(strArgs,"IsMobileDoc",'&')),
			Thread.currentThread().getName(),charutil.getParamValue(strArgs,"remoteIP",'&'),strArgs);
		sb.replace(iStart,iEnd+1,include.getText());
		//the included text may hold tags too
		iStart=findTag(sb,iStart,bResolveConstants);
	}
	String s=sb.toString();
	if (bResolveConstants) {
		for (int i=0;i<arConstants.size();++i) {
			THtmlConstant constant=(THtmlConstant)arConstants.get(i);
			if (constant.Name.length()>0)
				s=charutil.replaceAllSubstrings(s,constant.Name,constant.Value);
		}
	}
	strProcessedContent=s;
	return strProcessedContent;
}
private static int findTag(StringBuilder sb,int iFrom,boolean bConstants) {
	String s=sb.toString();
	for (int i=s.indexOf('<',iFrom);i>=0;i=s.indexOf('<',i+1)) {
		if (s.regionMatches(true,i,"<include",0,8) || (bConstants && s.regionMatches(true,i,"<constant",0,9)))
			return i;
	}
	return -1;
}
/** the closing '>' of the tag, outside double quotes and not escaped by a backslash */
private static int findTagEnd(StringBuilder sb,int iStart) {
	boolean bQuoted=false;
	for (int i=iStart+1;i<sb.length();++i) {
		char c=sb.charAt(i);
		if (c=='\\')
			++i;
		else if (c=='"')
			bQuoted=!bQuoted;
		else if (c=='>' && !bQuoted)
			return i;
	}
	return -1;
}
public String removeCharset() {
	strProcessedContent=META_CHARSET.matcher(strProcessedContent).replaceAll("");
	return strProcessedContent;
}
public String removeScripts() {
	strProcessedContent=SCRIPT.matcher(strProcessedContent).replaceAll("");
	return strProcessedContent;
}
}
