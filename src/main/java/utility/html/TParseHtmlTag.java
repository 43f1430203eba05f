/*
 * Parses one raw markup tag string into a tag type, a set of flags and a Properties table, and
 * also holds the node's place in a tag list (indent, parent, membership, error flags), which the
 * setters change. The three-argument constructor runs parseTag. parseTag tidies spacing around "="
 * and "/>", handles comments and CDATA early, splits the rest into properties, and copies known
 * property names into the prop* fields. The getters and formatting methods read the same
 * properties table back to rebuild the tag as markup, as HTML spans for display, or as a one-line
 * debug dump.
 */
package utility.html;

import java.util.Enumeration;
import java.util.Properties;

import utility.charutil;

public class TParseHtmlTag {
	@SuppressWarnings("rawtypes")

	public String RawTag = "";
	public String TagType = "";
	public String Text = "";	// innerText
	public String AspectPrefix = "";	// Leading "!" characters stripped from the tag type.
	public boolean IsClosingTag = false;
	public boolean HasMembers = false;
	public boolean IsAspectTag = false;
	public Properties properties = null;
	public boolean IsSimpleTag = false;
	public boolean IsClosed = false;
	public boolean IsComment = false;
	public boolean IsBlockStart = false;
	public boolean IsTableElement = false;
	public boolean IsHeadElement = false;
	public boolean IsBodyElement = false;
	public boolean IsScriptElement = false;
	public boolean IsText = false;	// True if this "tag" is original HTML text.
	
	/**
	 * Nesting depth; toString writes one tab for each level.
	 */
	public int cIndent = 0;
	public boolean ErrNoOpeningTag = false;		// True if there is no opening tag for this closing tag.
	public boolean ErrWrongIndent = false;
	public boolean ErrNotClosed = false;
	
	/**
	 * Indexes of enclosing tags joined by "|", built by addMemberOf and searched by isMemberOf.
	 */
	public StringBuilder MemberOf = new StringBuilder();
	
	public int ParentTag = -1;
	public int LineNumber = 0;
	public int Index = -1;
	
	// ASPECT Properties
	public String propExpressionExpression = "";
	
	/**
	 * Filled by parseTag from property names matched without regard to case; one name can fill
	 * several fields, e.g. Name sets the driver, constant and widget names.
	 */
	public String propDriverDriver = "";
	public String propDriverParams = "";
	public String propDriverDebug = "";
	public String propDriverSystemDriver = "";
	public String propDriverDisplay = "";
	public String propDriverFields = "";
	public String propDriverSort = "";
	public String propDriverFilter = "";
	public String propDriverSubtotal1 = "";
	public String propDriverSubtotal2 = "";
	public String propDriverSubtotal3 = "";
	public String propDriverSubtotal4 = "";
	public String propDriverSubtotal5 = "";
	public String propDriverSubtotal6 = "";
	public String propDriverDetails = "";
	public String propDriverName = "";
	public String propDriverMaxRecords = "";
	public String propDriverStartRecord = "";
	public String propDriverPaging = "";
	public String propDriverPageArgs = "";
	public String propDriverUrl = "";
	public String propDriverCellFormatting = "";
	public String propDriverClass = "";
	public String propDriverTableID = "";
	public String propDriverTableStyle = "";
	public String propDriverTableBorder = "";
	public String propDriverTableHeader = "";
	
	public String propScriptCommands = "";
	
	public String propWidgetServer = "";
	public String propWidgetLibrary = "";
	public String propWidgetName = "";
	public String propWidgetDocumentID = "";
	public String propWidgetWidget = "";
	public String propWidgetParams = "";
	public String propWidgetSecure = "";
	public String propWidgetDebug = "";
	
	public String propConstantName = "";
	public String propConstantValue = "";
	
	/**
	 * Pipe-wrapped lists searched as "|NAME|" with the upper-cased type, so only whole names
	 * match; e.g. "RECORD" matches but "RECORDS" does not.
	 */
	private static String strAspectTags = "|INCLUDE|CONSTANT|CONDITIONAL|RECORD|";
	/**
	 * A type found here is marked both simple and closed by parseTag, so it never waits for a
	 * matching end tag.
	 */
	private static String strSimpleTags = "|BR|HR|IMG|META|DOCTYPE|!--|LINK|CONSTANT|INPUT|INCLUDE|?XML|";
	private static String strSimpleProps = "|HTML|PUBLIC|";	// Properties without a value.

	private int StartIndex = -1;
	private int EndIndex = -1;
	
	/**
	 * Builds a tag from a type name alone, without parsing; properties stays null until
	 * setProperty creates it. Only constant, conditional and include, in any case, are flagged as
	 * aspect tags here.
	 */
	public TParseHtmlTag(String tag_type) {
		TagType = charutil.removeQuotes(tag_type);
		if (TagType.equalsIgnoreCase("constant") || TagType.equalsIgnoreCase("conditional") || TagType.equalsIgnoreCase("include"))
			IsAspectTag = true;
	}
	
	/**
	 * Copies the raw tag and both positions, then parses at once, so every field is set when the
	 * constructor returns.
	 */
	public TParseHtmlTag(String tag, int line_number, int start_tag) {
		RawTag = tag;
		StartIndex = line_number;
		EndIndex = start_tag;
		parseTag();
	}
	
	/**
	 * Builds a text node: the string is kept verbatim as both RawTag and Text and is not parsed.
	 */
	public TParseHtmlTag(String string, int line_number, int start_string, boolean isText) {
		RawTag = string;
		Text = string;
		StartIndex = line_number;
		EndIndex = start_string;
		IsText = true;
	}
	
	public void parseTag() {
		// Spaces next to "=" are removed first because properties are later split on spaces; e.g.
		// `a = "b"` becomes `a="b"` and stays one piece.
		RawTag = charutil.replaceAllSubstrings(RawTag, " =", "=");
		RawTag = charutil.replaceAllSubstrings(RawTag, "= " ,"=");
		RawTag = charutil.replaceAllSubstrings(RawTag, "/ >", "/>");
		// A trailing "/>" is turned into ">" so later steps see one form; e.g. `<img src="x"/>`
		// becomes `<img src="x">` with IsClosed set.
		if (RawTag.endsWith("/>")) {
			RawTag = RawTag.substring(0, RawTag.length() -2) + ">";
			IsClosed = true;
		}
		if (RawTag.startsWith("<!--")) {
			IsComment = true;
			// Only the last two characters are replaced, so "<!-- hi -->" becomes "<!-- hi ->",
			// which the substring below depends on.
			if (RawTag.endsWith("-->")){
				RawTag = RawTag.substring(0, RawTag.length() -2) + ">";
				IsClosed = true;
			}
		}
		if (IsComment) {
			TagType = "comment";
			properties = new Properties();
			// Skips "<!--" and the final "->"; e.g. "<!-- hi ->" (length 10) gives substring(4, 8)
			// = " hi ".
			String cmt = RawTag.substring(4, RawTag.length()-2);
			if (cmt.endsWith("-->"))
				cmt = cmt.substring(0,cmt.length()-3);
			properties.setProperty("comment", cmt);
			return;
		}
		// CDATA is kept as text: the last character is dropped, control characters are removed,
		// and the "<![CDATA[" and "]]" markers are cut, so "<![CDATA[x]]>" yields "x".
		if (RawTag.toUpperCase().startsWith("<![CDATA")) {
			TagType = "CDATA";
			Text = RawTag.substring(0, RawTag.length() - (int) 1);
			Text = charutil.replaceAllSubstrings(charutil.removeControlChars(Text), "<![CDATA[", "");
			Text = charutil.replaceAllSubstrings(Text, "]]", "");
			IsText = true;
			IsClosed = true;
			return;
		}
		
		// The first space separates the type from the properties; with no space the whole tag is
		// the type (else branch below).
		int j = RawTag.indexOf(" ");
		if (j >= 0) {
			TagType = RawTag.substring(1, j); 
			// Leading "!" marks are moved into AspectPrefix so the type can be matched; e.g.
			// "!include" gives type "include" and prefix "!", and getFormattedOutput puts the
			// prefix back.
			while (TagType.startsWith("!")) {
				TagType = TagType.substring(1);
				AspectPrefix = AspectPrefix + "!";
			}
			// Handles a slash written right after the name, e.g. "<br/ class=x>", where the
			// earlier "/>" check does not apply.
			if (TagType.endsWith("/")) {
				TagType = TagType.substring(0, TagType.length() - 1);
				IsClosed = true;
			}
			String[] prop;
			// From the first space up to but not including the final ">".
			String prop_text = RawTag.substring(j, RawTag.length() - 1);
			char cPropertySeparator = (char) 32;
			// Aspect tags separate properties with ";" (char 59) instead of a space (char 32).
			if (strAspectTags.indexOf("|" + TagType.toUpperCase() + "|") >= 0) {
				IsAspectTag = true;
				cPropertySeparator = (char) 59;
			}
			String[] props = charutil.getSubStringArray(prop_text, cPropertySeparator, false);
			if (props != null && props.length > 0) {
				properties = new Properties();
				for (int k = 0; k < props.length; k++) {
					// Names and values are split on "=" (char 61), or on ":" (char 58) for aspect
					// tags.
					char cValueSeparator = (char) 61;
					if (IsAspectTag)
						cValueSeparator = (char) 58;
					prop = charutil.getSubStringArray(props[k], cValueSeparator, false);
					if (prop != null && prop.length > 0) {
						prop[0] = charutil.removeControlChars(prop[0]);
						// A piece with no separator is a bare name stored with an empty value,
						// except a lone "/", which only marks the tag closed.
						if (prop.length == 1) {
							if (prop[0].equals("/"))
								IsClosed = true;
							else
								properties.put(prop[0], "");
						} else {
							// Values that contain the separator were split apart; e.g. "Url:a:b"
							// splits to Url, a, b and is rejoined here as "a:b".
							for (int x = 2; x < prop.length; x++)
								prop[1] = prop[1] + cValueSeparator + prop[x];	// Put the original separators back.
							prop[1] = charutil.removeQuotes(prop[1]);
							properties.setProperty(prop[0], prop[1]);
							
							if (prop[0].equalsIgnoreCase("Expression"))
								propExpressionExpression = prop[1];
							else if (prop[0].equalsIgnoreCase("Driver"))
								propDriverDriver = prop[1];
							else if (prop[0].equalsIgnoreCase("Params")) {
								propDriverParams = prop[1];
								propWidgetParams = prop[1];
							} else if (prop[0].equalsIgnoreCase("Debug")) {
								propDriverDebug = prop[1];
								propWidgetDebug = prop[1];
							} else if (prop[0].equalsIgnoreCase("SystemDriver"))
								propDriverSystemDriver = prop[1];
							else if (prop[0].equalsIgnoreCase("Display"))
								propDriverDisplay = prop[1];
							else if (prop[0].equalsIgnoreCase("Fields"))
								propDriverFields = prop[1];
							else if (prop[0].equalsIgnoreCase("Sort"))
								propDriverSort = prop[1];
							else if (prop[0].equalsIgnoreCase("Filter"))
								propDriverFilter = prop[1];
							else if (prop[0].equalsIgnoreCase("Subtotal1"))
								propDriverSubtotal1 = prop[1];
							else if (prop[0].equalsIgnoreCase("Subtotal2"))
								propDriverSubtotal2 = prop[1];
							else if (prop[0].equalsIgnoreCase("Subtotal3"))
								propDriverSubtotal3 = prop[1];
							else if (prop[0].equalsIgnoreCase("Subtotal4"))
								propDriverSubtotal4 = prop[1];
							else if (prop[0].equalsIgnoreCase("Subtotal5"))
								propDriverSubtotal5 = prop[1];
							else if (prop[0].equalsIgnoreCase("Subtotal6"))
								propDriverSubtotal6 = prop[1];
							else if (prop[0].equalsIgnoreCase("Details"))
								propDriverDetails = prop[1];
							else if (prop[0].equalsIgnoreCase("Name")) {
								propDriverName = prop[1];
								propConstantName = prop[1];
								propWidgetName = prop[1];
							} else if (prop[0].equalsIgnoreCase("MaxRecords"))
								propDriverMaxRecords = prop[1];
							else if (prop[0].equalsIgnoreCase("StartRecord"))
								propDriverStartRecord = prop[1];
							else if (prop[0].equalsIgnoreCase("Paging"))
								propDriverPaging = prop[1];
							else if (prop[0].equalsIgnoreCase("PageArgs"))
								propDriverPageArgs = prop[1];
							else if (prop[0].equalsIgnoreCase("Url"))
								propDriverUrl = prop[1];
							else if (prop[0].equalsIgnoreCase("CellFormatting"))
								propDriverCellFormatting= prop[1];
							else if (prop[0].equalsIgnoreCase("Class"))
								propDriverClass = prop[1];
							else if (prop[0].equalsIgnoreCase("TableID"))
								propDriverTableID = prop[1];
							else if (prop[0].equalsIgnoreCase("TableStyle"))
								propDriverTableStyle = prop[1];
							else if (prop[0].equalsIgnoreCase("TableBorder"))
								propDriverTableBorder = prop[1];
							else if (prop[0].equalsIgnoreCase("TableHeader"))
								propDriverTableHeader = prop[1];
							else if (prop[0].equalsIgnoreCase("Commands"))
								propScriptCommands = prop[1];
							else if (prop[0].equalsIgnoreCase("Server"))
								propWidgetServer = prop[1];
							else if (prop[0].equalsIgnoreCase("Library"))
								propWidgetLibrary = prop[1];
							else if (prop[0].equalsIgnoreCase("Name"))
								propWidgetName = prop[1];
							else if (prop[0].equalsIgnoreCase("DocumentID"))
								propWidgetDocumentID = prop[1];
							else if (prop[0].equalsIgnoreCase("Widget"))
								propWidgetWidget  = prop[1];
							else if (prop[0].equalsIgnoreCase("Params"))
								propWidgetParams  = prop[1];
							else if (prop[0].equalsIgnoreCase("Secure"))
								propWidgetSecure  = prop[1];
							else if (prop[0].equalsIgnoreCase("Debug"))
								propWidgetDebug  = prop[1];
							else if (prop[0].equalsIgnoreCase("Value"))
								propConstantValue  = prop[1];
						}
					} 
				}
			}
		} else {
			// No properties; e.g. "</div>" gives "/div", whose slash is handled by the closing-tag
			// check below.
			TagType = RawTag.substring(1, RawTag.length() - 1);
			while (TagType.startsWith("!")) {
				TagType = TagType.substring(1);
				AspectPrefix = AspectPrefix + "!";
			}
		}
		// The exact raw text "<link>" is left out; "<link ...>" with properties still counts as
		// simple. This runs before the "/" is stripped, so "</br>" (type "/br") is not marked
		// simple.
		if (!RawTag.equalsIgnoreCase("<link>") && strSimpleTags.indexOf("|" + TagType.toUpperCase() + "|") >= 0) {
			IsSimpleTag = true;
			IsClosed = true;
		}
		// The closing-tag slash is removed last, so the stored type is the bare name; e.g. "/div"
		// becomes "div" with IsClosingTag set.
		if (TagType.startsWith("/")) {
			TagType = TagType.substring(1);
			IsClosingTag = true;
		}
	}
	
	public String getText() {
		return Text;
	}
	
	public int getIndent() {
		return cIndent;
	}
	
	public void setIndent(int indent) {
		cIndent = indent;
	}
	
	public String getTagType() {
		// Text nodes always report "Text", whatever TagType holds.
		if (IsText)
			return "Text";
		return TagType;
	}
	
	public boolean isClosingTag() {
		return IsClosingTag;
	}
	
	public boolean isSimpleTag() {
		return IsSimpleTag;
	}
	
	public boolean isAspectTag() {
		return IsAspectTag;
	}
	
	public boolean isText() {
		return IsText;
	}
	
	public void setIsClosed(boolean is_closed) {
		IsClosed = is_closed;
	}

	/**
	 * Appends with a "|" separator only after the first entry; e.g. adding 1, then 2, then 10
	 * gives "1|2|10".
	 */
	public void addMemberOf(int tag_index) {
		if (MemberOf.length() > 0)
			MemberOf.append("|");
		MemberOf.append(Integer.toString(tag_index));
	}
	public String getMemberOf() {
		return MemberOf.toString();
	}
	public void setErrNoOpeningTag(boolean error) {
		ErrNoOpeningTag = error;
	}
	public boolean getErrNoOpeningTag() {
		return ErrNoOpeningTag;
	}
	public void setIsTableElement(boolean is_true) {
		IsTableElement = is_true;
	}
	public boolean getIsTableElement() {
		return IsTableElement;
	}
	public void setIsHeadElement(boolean is_true) {
		IsHeadElement = is_true;
	}
	public boolean getIsHeadElement() {
		return IsHeadElement;
	}
	public void setIsBodyElement(boolean is_true) {
		IsBodyElement = is_true;
	}
	public boolean getIsBodyElement() {
		return IsBodyElement;
	}
	public void setIsScriptElement(boolean is_true) {
		IsScriptElement = is_true;
	}
	public boolean getIsScriptElement() {
		return IsScriptElement;
	}
	
	public boolean isClosed() {
		return IsClosed;
	}
	
	/**
	 * Finds the key without regard to case by scanning every name; returns "" when properties is
	 * null or no key matches.
	 */
	public String getProperty(String name) {
		String value = "";
		if (properties != null) {
			for (Enumeration propEnum = properties.propertyNames(); propEnum.hasMoreElements();) {
				String key = (String) propEnum.nextElement();
				if (key.equalsIgnoreCase(name)) {
					value = (String) properties.get(key);
					break;
				}
			}
		}
		return value;
	}
	
	/**
	 * An existing key that matches without regard to case is overwritten and keeps its stored
	 * spelling; otherwise a new key is added as given. Values for "comment" have quotes removed
	 * first.
	 */
	public void setProperty(String name, String value) {
		String tmp_value = value;
		if (name.equalsIgnoreCase("comment"))
			tmp_value = charutil.removeQuotes(value);
		if (properties == null)
			properties = new Properties();
		for (Enumeration propEnum = properties.propertyNames(); propEnum.hasMoreElements();) {
			String key = (String) propEnum.nextElement();
			if (key.equalsIgnoreCase(name)) {
				properties.setProperty(key, tmp_value);
				return;
			}
		}
		properties.setProperty(name, tmp_value);
	}

	/**
	 * Checks in the order file, expression, driver, script, widget, using the "type" property;
	 * non-aspect tags and other types return "".
	 */
	public String getIncludeType() {
		if (!IsAspectTag)
			return "";
		if (isFileInclude())
			return "file";
		else if (isExpressionInclude())
			return "expression";
		else if (isDriverInclude())
			return "driver";
		else if (isScriptInclude())
			return "script";
		else if (isWidgetInclude())
			return "widget";
		else
			return "";
	}
	
	/**
	 * Each is*Include test compares the "type" property without regard to case; a missing property
	 * reads as "" and returns false.
	 */
	public boolean isDriverInclude() {
		if (getProperty("type").equalsIgnoreCase("driver"))
			return true;
		return false;
	}
	
	public boolean isExpressionInclude() {
		if (getProperty("type").equalsIgnoreCase("expression"))
			return true;
		return false;
	}
	
	public boolean isFileInclude() {
		if (getProperty("type").equalsIgnoreCase("file"))
			return true;
		return false;
	}
	
	public boolean isScriptInclude() {
		if (getProperty("type").equalsIgnoreCase("script"))
			return true;
		return false;
	}
	
	public boolean isWidgetInclude() {
		if (getProperty("type").equalsIgnoreCase("widget"))
			return true;
		return false;
	}

	public boolean isConstantInclude() {
		if (getProperty("type").equalsIgnoreCase("constant"))
			return true;
		return false;
	}
	
	/**
	 * Rebuilds markup: text nodes return Text, comments are re-wrapped in "<!--" and "-->", and
	 * other tags get "<", the prefix, the type, the properties and ">".
	 */
	public String getFormattedOutput() {
		if (TagType.equalsIgnoreCase("text"))
			return Text;
		if (IsComment)
			return "<!--" + getProperty("comment") + "-->";
		String out = "<" + AspectPrefix + TagType;
		if (properties != null)
			out = out + " " + getProperties("");
		return out + ">";
	}
	
	/**
	 * Quotes a value for output. A double quote after the first character selects single quotes,
	 * e.g. a"b becomes 'a"b'. Otherwise double quotes are added unless the value is already
	 * wrapped, e.g. abc becomes "abc" and "abc" is unchanged. An empty value stays empty.
	 */
	public String formatValue(String value) {
		String formatted = value;
		if (formatted.length() > 0) {
			if (formatted.indexOf("\"") > 0) {
				if (!(formatted.startsWith("'") && formatted.endsWith("'")))
					formatted = "'" + formatted + "'";
			} else {
				if (!(formatted.startsWith("'") && formatted.endsWith("'")) &&
					!(formatted.startsWith("\"") && formatted.endsWith("\"")))
					formatted = "\"" + formatted + "\"";
			}
		}
		return formatted;
	}

	/**
	 * exclude holds names joined by "|", e.g. "type|name", matched upper-cased. Aspect tags use ";
	 * " and ":" as in the source. A blank value gives a bare name. The order follows the
	 * Properties enumeration, which need not match the order in the tag.
	 */
	public String getProperties(String exclude) {
		if (properties == null)
			return "";
		String excluding = exclude.toUpperCase() + "|";
		String delimiter = " ";
		String value_marker = "=";
		if (IsAspectTag) {
			delimiter = "; ";
			value_marker = ":";
		}
		StringBuilder sb = new StringBuilder();
		for (Enumeration<?> propEnm = properties.propertyNames(); propEnm.hasMoreElements();) {
			String key = (String) propEnm.nextElement();
			if (excluding.indexOf(key.toUpperCase() + "|") >= 0)
				continue;
			String value = properties.getProperty(key);
			if (sb.length() > 0)
				sb.append(delimiter);
			// For driver includes each property also starts on a new line.
			if (isDriverInclude())
				sb.append("\r\n");
			sb.append(key);
			if (value.trim().length() > 0) {
				String buffered = formatValue(value);
				sb.append(value_marker + buffered);
			}
		}
		return sb.toString();
	}

	/**
	 * Renders properties as HTML spans whose class is the type, the include type and "propname" or
	 * "propvalue", with "<" and ">" escaped. Driver and script includes put one property per line.
	 */
	public String getPropertiesHtml() {
		String delimiter = " ";
		if (isDriverInclude() || isScriptInclude())
			delimiter = "\r\n";
		if (properties == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Enumeration<?> propEnm = properties.propertyNames(); propEnm.hasMoreElements();) {
			String key = (String) propEnm.nextElement();
			String value = properties.getProperty(key);
			String buffered = value;
			key = charutil.removeControlChars(key);
			
			if (sb.length() > 0)
				sb.append(delimiter);
			// Comments show only the value, with tabs removed, and a blank value adds nothing.
			if (IsComment) {
				value = charutil.removeChar(value, (char) 9);
				if (value.trim().length() > 0) {
					value = charutil.replaceAllSubstrings(value, "<", "&lt;");
					value = charutil.replaceAllSubstrings(value, ">", "&gt;");
					value = "<span class='" + TagType + getIncludeType() + "propvalue'>" + value + "</span>";
					sb.append(value);
				}
			} else {
				buffered = formatValue(buffered);
				key = charutil.replaceAllSubstrings(key, "<", "&lt;");
				key = charutil.replaceAllSubstrings(key, ">", "&gt;");
				sb.append("<span class='" + TagType + getIncludeType() + "propname'>" + key + "</span>");
				if (buffered.trim().length() > 0) {
					buffered = charutil.replaceAllSubstrings(buffered, "<", "&lt;");
					buffered = charutil.replaceAllSubstrings(buffered, ">", "&gt;");
					sb.append(" = <span class='" + TagType + "propvalue'>" + buffered + "</span>");
				}
			}
		}
		return sb.toString();
	}
	
	public int getStartIndex() { return StartIndex; }
	public int getEndIndex() { return EndIndex; }
	
	/*
	 * Note: MemberOf holds tag indexes separated by "|", like 1|2|10
	 */
	public boolean isMemberOf(int iOpenIndex) {
		// Wrapping both sides in "|" makes only whole entries match; e.g. in "|1|2|10|", 1 matches
		// "|1|" but 0 finds no "|0|".
		return ("|" + MemberOf + "|").indexOf("|" + Integer.toString(iOpenIndex) + "|") >= 0;
	}
	
	/**
	 * Debug line: both positions as five digits, a five-character flag box (T text, s simple, a
	 * aspect, / closing, X closed), indent tabs, type, properties, text and MemberOf.
	 */
	@Override
	public String toString(){
		String out = charutil.formatNumber(StartIndex, "00000") + " " + charutil.formatNumber(EndIndex, "00000") + " ["; 

		if (IsText)
			out += "T";
		else
			out +=" ";
		if (IsSimpleTag)
			out += "s";
		else
			out +=" ";
		if (IsAspectTag)
			out += "a";
		else
			out +=" ";
		if (IsClosingTag)
			out += "/";
		else
			out +=" ";
		if (IsClosed)
			out += "X";
		else
			out +=" ";
		out = out + "] ";
		for (int i = 0; i < cIndent; i++)
			out = out + "	";
		if (IsClosingTag)
			out = out + "/";
		out = out + TagType;
		if (properties != null) {
			out = out + " Properties:";
			for (Enumeration<?> propEnm = properties.propertyNames(); propEnm.hasMoreElements();) {
				String key = (String) propEnm.nextElement();
				String value = properties.getProperty(key);
				out = out + " " + charutil.removeControlChars(key);
				value = charutil.removeControlChars(value);
				if (value.length() > 0)
					out = out + "=" + value;
			}
		}
		// A text node whose text is empty after removing control characters returns "" so that
		// blank text lines are not shown.
		String text_value = charutil.removeControlChars(Text).trim();
		if (text_value.length() > 0)
			out = out + text_value;
		else if (IsText)
			return "";	// don't show empty lines of text.
		out = out + " MemberOf: " + MemberOf;
		return out;
	}
	
	/**
	 * Names that may appear without a value, matched whole and without regard to case.
	 */
	public static boolean isSimpleProperty(String property_name) {
		if (strSimpleProps.indexOf("|" + property_name.toUpperCase() + "|") >= 0)
			return true;
		return false;
	}
}
