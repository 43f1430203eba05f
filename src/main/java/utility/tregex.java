/*
 * Holds one compiled regular expression, built from a DOS wildcard pattern (type 1) or used as
 * given, and tests upper-cased strings against it. setPattern must run before isMatch or getMatch,
 * since both use the compiled pattern.
 */
package utility;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class tregex {
	Pattern pattern = null;
	String strOriginalPattern = "";
	String strJavaPattern = "";
	
	public void setPattern(String strPattern, int regex_type) {
		strOriginalPattern = strPattern;
		switch(regex_type) {
			// DOS
			case 1:
				strJavaPattern = convertFromDosRegex(strPattern);
				break;
			default:
				strJavaPattern = strPattern;
				break;
		}
		this.pattern = Pattern.compile(strJavaPattern);
	}
	
	public boolean isMatch(String strCompare) {
		// Input is upper-cased, so letters in the pattern must be upper case to match; find()
		// matches anywhere unless the pattern is anchored.
		Matcher matcher = pattern.matcher(strCompare.toUpperCase());
		if(matcher.find()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String[] getMatch(String[] arrStr) {
		// Null or empty input gives null; otherwise matches are kept in input order.
		if(arrStr==null || arrStr.length==0) { return null; }
		ArrayList al = new ArrayList();
		for(int i=0; i<arrStr.length; i++) {
			if(isMatch(arrStr[i])) {
				al.add(arrStr[i]);
			}
		}
		return (String[])al.toArray(new String[0]);
	}
	
	public static String convertFromDosRegex(String strDosPattern) {
		StringBuilder sb = new StringBuilder(strDosPattern);
		// escape literal dots, using | as a placeholder
		charutil.replaceAllSubstrings(sb, sb, ".", "\\|");
		charutil.replace_char(sb, sb, '|', '.');
		charutil.replaceAllSubstrings(sb, sb, "?", ".");
		charutil.replaceAllSubstrings(sb, sb, "*", ".|?");
		charutil.replace_char(sb, sb, '|', '*');
		// Anchoring with \A and \z makes a DOS pattern match the whole string.
		sb.insert(0, "\\A");
		sb.append("\\z");
		return sb.toString();
	}
}
