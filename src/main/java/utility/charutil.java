package utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String, number and list toolkit.
 *
 * Positions are zero based. Lists are split on a delimiter that is ignored between double
 * quotes; the removeQuotes flag of the splitters also takes the enclosing quotes off each
 * element. Name=value lists are looked up by name without regard to case. The in-place forms
 * take (dest, src, ...) StringBuilders, and dest may be src.
 */
public class charutil
{
	// the special characters written as //name// tokens by tokenize and the widget code
	private static final String[][] TOKENS = {
		{"\r\n", "//crlf//"}, {"\t", "//tab//"}, {"\"", "//quot//"}, {"+", "//plus//"},
		{",", "//comma//"}, {"'", "//apos//"}, {"&", "//amp//"}, {"^", "//power//"},
		{"#", "//pound//"}, {"%", "//percent//"}, {"|", "//pipe//"}};

	//-------------------------------------------------------------------------
	// Parsing
	//-------------------------------------------------------------------------
	public static double dval(CharSequence s)
	{
		try
		{
			return Double.parseDouble(s.toString().trim());
		}
		catch (Exception e)
		{
			return 0.0;
		}
	}

	public static int ival(CharSequence s)
	{
		return (int) dval(s);
	}

	public static long lval(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return (long) dval(s);
		}
	}

	public static float fval(String s)
	{
		return (float) dval(s);
	}

	public static short shortval(String s)
	{
		return (short) ival(s);
	}

	public static byte byteval(String s)
	{
		return (byte) ival(s);
	}

	public static boolean boolval(CharSequence s)
	{
		if (s == null) return false;
		String v = s.toString().trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on")) return true;
		return isNumber(v) && dval(v) != 0.0;
	}

	public static boolean isNumber(String s)
	{
		try
		{
			Double.parseDouble(s.trim());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isNumeric(char c)
	{
		return c >= '0' && c <= '9';
	}

	public static boolean isAlpha(char c)
	{
		return Character.isLetter(c);
	}

	public static int unsignedByteToInt(byte b)
	{
		return b & 0xff;
	}

	public static int unsignedShortToInt(short s)
	{
		return s & 0xffff;
	}

	public static double divby(double a, double b)
	{
		return b == 0 ? 0.0 : a / b;
	}

	//-------------------------------------------------------------------------
	// C and BASIC style text
	//-------------------------------------------------------------------------
	public static boolean nullstr(CharSequence s)
	{
		return s == null || s.length() == 0;
	}

	public static int strlen(CharSequence s)
	{
		return s.length();
	}

	public static int strcmpi(CharSequence a, CharSequence b)
	{
		return a.toString().compareToIgnoreCase(b.toString());
	}

	public static void strcpy(StringBuilder dest, CharSequence src)
	{
		String s = src.toString();
		dest.setLength(0);
		dest.append(s);
	}

	public static void strcat(StringBuilder dest, CharSequence src)
	{
		dest.append(src);
	}

	public static int pos(CharSequence sub, CharSequence s)
	{
		return s.toString().indexOf(sub.toString());
	}

	public static int pos(char c, CharSequence s)
	{
		return s.toString().indexOf(c);
	}

	public static void left(StringBuilder dest, CharSequence src, int n)
	{
		String s = src.toString();
		strcpy(dest, s.substring(0, Math.max(0, Math.min(n, s.length()))));
	}

	public static void right(StringBuilder dest, CharSequence src, int n)
	{
		String s = src.toString();
		strcpy(dest, s.substring(s.length() - Math.max(0, Math.min(n, s.length()))));
	}

	public static void mid(StringBuilder dest, CharSequence src, int start, int len)
	{
		String s = src.toString();
		int b = Math.max(0, Math.min(start, s.length()));
		strcpy(dest, s.substring(b, Math.max(b, Math.min(s.length(), b + len))));
	}

	public static void trimstr(StringBuilder dest, CharSequence src)
	{
		strcpy(dest, src.toString().trim());
	}

	public static void toupper(StringBuilder dest, CharSequence src)
	{
		strcpy(dest, src.toString().toUpperCase());
	}

	public static String addLength(String s, int len)
	{
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) sb.append(' ');
		return sb.toString();
	}

	public static String trimLeadingChar(String s, char c)
	{
		int i = 0;
		while (i < s.length() && s.charAt(i) == c) i++;
		return s.substring(i);
	}

	//-------------------------------------------------------------------------
	// Replacing and removing
	//-------------------------------------------------------------------------

	// Position of find in s at or after from, matched without regard to case, or -1.
	private static int indexOfIgnoreCase(String s, String find, int from)
	{
		for (int i = from; i + find.length() <= s.length(); i++)
			if (s.regionMatches(true, i, find, 0, find.length())) return i;
		return -1;
	}

	// Replaces find, matched without regard to case, by repl: every occurrence or the first.
	private static String replace(String s, String find, String repl, boolean all)
	{
		if (find.length() == 0) return s;
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int i;
		while ((i = indexOfIgnoreCase(s, find, from)) >= 0)
		{
			sb.append(s, from, i).append(repl);
			from = i + find.length();
			if (!all) break;
		}
		return sb.append(s.substring(from)).toString();
	}

	public static String replaceAllSubstrings(String s, String find, String repl)
	{
		return replace(s, find, repl, true);
	}

	public static void replaceAllSubstrings(StringBuilder dest, CharSequence src, String find, String repl)
	{
		strcpy(dest, replace(src.toString(), find, repl, true));
	}

	public static String replaceSubstring(String s, String find, String repl)
	{
		return replace(s, find, repl, false);
	}

	// Replaces the first occurrence; returns 1 when one was replaced, else 0.
	public static int replace_sub_string(StringBuilder dest, CharSequence src, CharSequence find, CharSequence repl)
	{
		String s = src.toString();
		strcpy(dest, replace(s, find.toString(), repl.toString(), false));
		return find.length() > 0 && indexOfIgnoreCase(s, find.toString(), 0) >= 0 ? 1 : 0;
	}

	public static String replaceChar(String s, char from, char to)
	{
		return s.replace(from, to);
	}

	public static void replace_char(StringBuilder dest, CharSequence src, char from, char to)
	{
		strcpy(dest, src.toString().replace(from, to));
	}

	public static String removeChar(String s, char c)
	{
		return s.replace(String.valueOf(c), "");
	}

	public static void remove_char(StringBuilder dest, CharSequence src, char c)
	{
		strcpy(dest, removeChar(src.toString(), c));
	}

	// Takes one pair of enclosing double quotes off; surrounding blanks go with them.
	public static String removeQuotes(String s)
	{
		String t = s.trim();
		return isQuoted(t) ? t.substring(1, t.length() - 1) : s;
	}

	private static boolean isQuoted(String s)
	{
		return s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
	}

	public static void remove_quotes(StringBuilder dest, CharSequence src)
	{
		strcpy(dest, removeQuotes(src.toString()));
	}

	// Drops a leading braces.charAt(0) and a trailing braces.charAt(1), each where present.
	public static String remove_braces(CharSequence src, String braces)
	{
		String s = src.toString();
		if (s.length() > 0 && s.charAt(0) == braces.charAt(0)) s = s.substring(1);
		if (s.length() > 0 && s.charAt(s.length() - 1) == braces.charAt(1)) s = s.substring(0, s.length() - 1);
		return s;
	}

	public static void remove_braces(StringBuilder dest, CharSequence src, String braces)
	{
		strcpy(dest, remove_braces(src, braces));
	}

	public static String removeControlChars(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) >= ' ' && s.charAt(i) != 127) sb.append(s.charAt(i));
		return sb.toString();
	}

	public static String removeHtmlTags(String s)
	{
		return s.replaceAll("<[^>]*>", "");
	}

	public static String toAscii(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) >= ' ' && s.charAt(i) < 127) sb.append(s.charAt(i));
		return sb.toString();
	}

	//-------------------------------------------------------------------------
	// Lists
	//-------------------------------------------------------------------------

	// Splits s on delim outside double quotes; every field is kept, empty ones too.
	private static ArrayList<String> split(CharSequence s, char delim, boolean removeQuotes)
	{
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i <= s.length(); i++)
		{
			char c = i < s.length() ? s.charAt(i) : delim;
			if (c == '"') inQuotes = !inQuotes;
			if (c == delim && (!inQuotes || i == s.length()))
			{
				String f = field.toString();
				if (removeQuotes && isQuoted(f)) f = f.substring(1, f.length() - 1);
				list.add(f);
				field.setLength(0);
			}
			else
				field.append(c);
		}
		return list;
	}

	// Returns null for a null or empty string.
	public static String[] getSubStringArray(CharSequence s, char delim, boolean removeQuotes)
	{
		if (nullstr(s)) return null;
		return split(s, delim, removeQuotes).toArray(new String[0]);
	}

	public static void getsubstring(StringBuilder dest, StringBuilder src, int index, char delim, boolean consume)
	{
		getsubstring(dest, src, index, delim, consume, true);
	}

	// Puts field number index of src in dest; with consume, src loses everything up to and
	// including the delimiter after that field.
	public static void getsubstring(StringBuilder dest, StringBuilder src, int index, char delim, boolean consume, boolean removeQuotes)
	{
		String s = src.toString();
		int start = 0;
		int end = -1;
		boolean inQuotes = false;
		for (int n = 0; n <= index; n++)
		{
			start = end + 1;
			end = start;
			while (end < s.length() && (s.charAt(end) != delim || inQuotes))
			{
				if (s.charAt(end) == '"') inQuotes = !inQuotes;
				end++;
			}
			if (end >= s.length() && n < index)
			{
				start = end = s.length();
				break;
			}
		}
		String f = s.substring(Math.min(start, s.length()), Math.min(end, s.length()));
		if (removeQuotes && isQuoted(f)) f = f.substring(1, f.length() - 1);
		strcpy(dest, f);
		if (consume) src.delete(0, Math.min(end + 1, src.length()));
	}

	// Finds the next {token} at or after start, the innermost one where they nest: dest gets it
	// with its braces and the position of its '{' is returned, or -1.
	public static int get_token_string(StringBuilder dest, CharSequence src, int start)
	{
		String s = src.toString();
		int open = s.indexOf('{', Math.max(0, start));
		if (open < 0) return -1;
		int close = s.indexOf('}', open);
		if (close < 0) return -1;
		open = s.lastIndexOf('{', close);
		strcpy(dest, s.substring(open, close + 1));
		return open;
	}

	// Position of item among the elements of list, or -1.
	public static int get_substring_index(CharSequence item, String list, char delim)
	{
		ArrayList<String> l = split(list, delim, true);
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).trim().equalsIgnoreCase(item.toString().trim())) return i;
		return -1;
	}

	public static int getElementCount(String list, char delim)
	{
		return list.length() == 0 ? 0 : split(list, delim, false).size();
	}

	public static String getElement(String list, int index, char delim)
	{
		String[] ar = getSubStringArray(list, delim, false);
		return ar == null || index < 0 || index >= ar.length ? "" : ar[index];
	}

	public static String removeElement(String list, String value, char delim)
	{
		StringBuilder sb = new StringBuilder();
		for (String e : split(list, delim, false))
			if (!e.trim().equalsIgnoreCase(value))
				sb.append(sb.length() > 0 ? String.valueOf(delim) : "").append(e);
		return sb.toString();
	}

	// Drops every element named name, "name" or "name=value".
	public static String removeParam(String list, String name, char delim)
	{
		StringBuilder sb = new StringBuilder();
		for (String e : split(list, delim, false))
			if (!paramName(e).equalsIgnoreCase(name.trim()))
				sb.append(sb.length() > 0 ? String.valueOf(delim) : "").append(e);
		return sb.toString();
	}

	private static String paramName(String element)
	{
		int i = element.indexOf('=');
		return (i < 0 ? element : element.substring(0, i)).trim();
	}

	// Value of the name=value element named name, without enclosing quotes; "" when absent.
	public static String getParamValue(String[] params, String name)
	{
		if (params == null) return "";
		for (String e : params)
			if (e != null && e.indexOf('=') > 0 && paramName(e).equalsIgnoreCase(name.trim()))
				return removeQuotes(e.substring(e.indexOf('=') + 1));
		return "";
	}

	public static String getParamValue(String list, String name, char delim)
	{
		return getParamValue(getSubStringArray(list, delim, false), name);
	}

	public static String getElementValue(String list, String name, char delim)
	{
		return getParamValue(list, name, delim);
	}

	// Sets the value of the element named name, adding name=value at the end when absent.
	public static String setElementValue(String list, String name, String value, char delim)
	{
		ArrayList<String> l = list.length() == 0 ? new ArrayList<String>() : split(list, delim, false);
		boolean found = false;
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).indexOf('=') > 0 && paramName(l.get(i)).equalsIgnoreCase(name.trim()))
			{
				l.set(i, l.get(i).substring(0, l.get(i).indexOf('=') + 1) + value);
				found = true;
			}
		if (!found) l.add(name + "=" + value);
		return makeDelimitedString(l.toArray(new String[0]), delim, false);
	}

	public static String makeDelimitedString(String[] ar, char delim, boolean quote)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ar.length; i++)
		{
			if (i > 0) sb.append(delim);
			sb.append(quote ? "\"" + ar[i] + "\"" : ar[i]);
		}
		return sb.toString();
	}

	public static String arrayToString(Object[] ar)
	{
		if (ar == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ar.length; i++) sb.append(i > 0 ? "," : "").append(ar[i]);
		return sb.toString();
	}

	// A copy of the array (of any element type) with the new length.
	public static Object arrayGrow(Object ar, int len)
	{
		Object b = Array.newInstance(ar.getClass().getComponentType(), len);
		System.arraycopy(ar, 0, b, 0, Math.min(len, Array.getLength(ar)));
		return b;
	}

	// True when every item of list1 is found in list2.
	public static boolean inSet(String[] list1, String[] list2)
	{
		for (String a : list1)
		{
			boolean found = false;
			for (String b : list2) found |= a.trim().equalsIgnoreCase(b.trim());
			if (!found) return false;
		}
		return true;
	}

	// True when one keyword of the delimited pattern equals (exactMatch) or occurs in keyword.
	public static boolean keywordMatch(String pattern, String keyword, char delim, boolean exactMatch)
	{
		for (String k : split(pattern, delim, true))
		{
			k = k.trim();
			if (k.length() > 0 && (exactMatch ? keyword.trim().equals(k) : keyword.indexOf(k) >= 0)) return true;
		}
		return false;
	}

	// Next position of c at or after start, skipping text between double quotes when asked.
	public static int getNextOccurrence(String s, char c, int start, boolean skipQuoted)
	{
		boolean inQuotes = false;
		for (int i = Math.max(0, start); i < s.length(); i++)
		{
			if (s.charAt(i) == '"' && skipQuoted) inQuotes = !inQuotes;
			else if (s.charAt(i) == c && !inQuotes) return i;
		}
		return -1;
	}

	// Marks, as "1" in a comma separated list of flags, each value that equals within threshold
	// the sum of the detail values since the previous subtotal; right after a subtotal, a value
	// equal to the sum of all detail values so far is marked as a grand total.
	public static String identifySubtotals(double[] values, double threshold)
	{
		StringBuilder sb = new StringBuilder();
		double section = 0, total = 0;
		int count = 0;
		for (int i = 0; i < values.length; i++)
		{
			boolean sub = count > 0 ? Math.abs(values[i] - section) <= threshold : i > 0 && Math.abs(values[i] - total) <= threshold;
			sb.append(i > 0 ? "," : "").append(sub ? "1" : "0");
			if (sub)
			{
				section = 0;
				count = 0;
			}
			else
			{
				section += values[i];
				total += values[i];
				count++;
			}
		}
		return sb.toString();
	}

	//-------------------------------------------------------------------------
	// Case, formats and encodings
	//-------------------------------------------------------------------------
	public static String toTitleCase(String s)
	{
		StringBuilder sb = new StringBuilder();
		boolean start = true;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	public static String toSentenceCase(String s)
	{
		StringBuilder sb = new StringBuilder();
		boolean start = true;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			if (c == '.' || c == '!' || c == '?') start = true;
			else if (!Character.isWhitespace(c)) start = false;
		}
		return sb.toString();
	}

	public static String formatNumber(double d, String pattern)
	{
		return new DecimalFormat(pattern).format(d);
	}

	public static String wrapAsHtml(String s)
	{
		return "<html>" + replaceAllSubstrings(s, "\n", "<br>") + "</html>";
	}

	public static String base36(int n)
	{
		return Integer.toString(n, 36).toUpperCase();
	}

	public static int getHashCode(String s)
	{
		return getHashCode(s, false);
	}

	public static int getHashCode(String s, boolean ignoreCase)
	{
		return (ignoreCase ? s.toUpperCase() : s).hashCode();
	}

	// CRC32 of the UTF-8 text as 16 hex digits, so the last eight carry the checksum.
	public static String crc(String s)
	{
		CRC32 c = new CRC32();
		c.update(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%016X", c.getValue());
	}

	// Each character as its byte value, separated by spaces.
	public static String binaryToNumbers(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) sb.append(i > 0 ? " " : "").append(s.charAt(i) & 0xff);
		return sb.toString();
	}

	// Printable characters as they are, every other one as '.'.
	public static String binaryToText(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) sb.append(isPrintable(s.charAt(i)) ? s.charAt(i) : '.');
		return sb.toString();
	}

	// Printable characters as they are, every other one as its byte value in brackets.
	public static String binaryToMixed(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			if (isPrintable(s.charAt(i))) sb.append(s.charAt(i));
			else sb.append('[').append(s.charAt(i) & 0xff).append(']');
		}
		return sb.toString();
	}

	private static boolean isPrintable(char c)
	{
		return c >= ' ' && c < 127;
	}

	// URL encoding that leaves the '&' and '=' of a name=value list in place; decode reverses
	// %XX escapes only.
	public static String tokenizeForPost(String s, boolean encode)
	{
		try
		{
			if (encode) return URLEncoder.encode(s, "UTF-8").replace("%26", "&").replace("%3D", "=");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
				{
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				}
				else
					out.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return s;
		}
	}

	// Writes the special characters as //name// tokens, or turns the tokens back.
	public static String tokenize(String s, boolean encode)
	{
		for (int i = 0; i < TOKENS.length; i++)
			s = encode ? s.replace(TOKENS[i][0], TOKENS[i][1]) : replaceAllSubstrings(s, TOKENS[i][1], TOKENS[i][0]);
		return s;
	}

	public static String tokenizeSpecialChars(String s, boolean encode)
	{
		return tokenize(s, encode);
	}

	// Notification data sent with SuppressDisplay=true is not logged.
	public static boolean suppressMsg(String data)
	{
		return boolval(getParamValue(data, "SuppressDisplay", '&'));
	}

	//-------------------------------------------------------------------------
	// Phrasing for speech
	//-------------------------------------------------------------------------
	public static String ttsNumber(double d)
	{
		return formatNumber(d, "#,##0.##");
	}

	public static String ttsCurrency(double d)
	{
		long cents = Math.round(Math.abs(d) * 100);
		return (d < 0 ? "minus " : "") + formatNumber(cents / 100, "#,##0") + " dollars and " + (cents % 100) + " cents";
	}

	// A fraction: 0.25 is "25 percent".
	public static String ttsPercent(double d)
	{
		return ttsNumber(d * 100) + " percent";
	}

	public static String ttsDate(Date d)
	{
		return new SimpleDateFormat("EEEE, MMMM d, yyyy").format(d);
	}

	public static String ttsTime(Date d)
	{
		return new SimpleDateFormat("h:mm a").format(d);
	}

	//-------------------------------------------------------------------------
	// Reversible cipher: AES in counter mode, key and counter taken from the SHA-256 of the key
	// text (an empty key included). The output is Base64, as long as the text plus a third, so
	// it fits fixed-length fields; decrypt ignores the blanks or NULs that pad such a field.
	//-------------------------------------------------------------------------
	private static byte[] aes(byte[] data, String key, int mode)
	{
		try
		{
			byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(mode, new SecretKeySpec(h, 0, 16, "AES"), new IvParameterSpec(h, 16, 16));
			return c.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String text, String key)
	{
		return Base64.getEncoder().encodeToString(aes(text.getBytes(StandardCharsets.UTF_8), key, Cipher.ENCRYPT_MODE));
	}

	public static String decrypt(String text, String key)
	{
		return new String(aes(Base64.getDecoder().decode(text.trim()), key, Cipher.DECRYPT_MODE), StandardCharsets.UTF_8);
	}
}
