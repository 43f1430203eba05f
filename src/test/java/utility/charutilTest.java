package utility;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class charutilTest
{
	@Test
	void aspRecordIsReadAsTAppBaseReadsIt()
	{
		StringBuilder record = new StringBuilder("10,,,,0,Hello,\"k,v,k2,v2\",writeConsole(\"a, b\"),");
		StringBuilder field = new StringBuilder();
		charutil.getsubstring(field, record, 0, ',', true, false);
		assertEquals(10, charutil.ival(field));
		for (int i = 0; i < 3; i++) charutil.getsubstring(field, record, 0, ',', true, false);
		charutil.getsubstring(field, record, 0, ',', true, false);
		assertFalse(charutil.boolval(field));
		assertArrayEquals(new String[] {"Hello", "k,v,k2,v2", "writeConsole(\"a, b\")", ""},
			charutil.getSubStringArray(record, ',', true));
	}

	@Test
	void splittingKeepsQuotedDelimitersAndOnlyStripsWhenAsked()
	{
		assertArrayEquals(new String[] {"\"a,b\"", " 2"}, charutil.getSubStringArray("\"a,b\", 2", ',', false));
		assertArrayEquals(new String[] {"width=1", "style=\"a b\""}, charutil.getSubStringArray("width=1 style=\"a b\"", ' ', true));
		assertNull(charutil.getSubStringArray("", ',', true));
		assertEquals(1, charutil.get_substring_index("PID", "\"Image Name\",\"PID\",\"CPU Time\"", ','));
		assertEquals(1, charutil.get_substring_index(new StringBuilder("mdi"), "None|MDI|Dialog", '|'));
		assertEquals(-1, charutil.get_substring_index("x", "None|MDI", '|'));
	}

	@Test
	void getsubstringConsumesOnlyWhenAsked()
	{
		StringBuilder in = new StringBuilder("<=,>=,=");
		StringBuilder out = new StringBuilder();
		charutil.getsubstring(out, in, 2, ',', false);
		assertEquals("=", out.toString());
		assertEquals("<=,>=,=", in.toString());
		charutil.getsubstring(out, in, 7, ',', false);
		assertEquals("", out.toString());

		StringBuilder token = new StringBuilder("args[3]");
		charutil.getsubstring(out, token, 0, '[', true);
		charutil.left(token, token, token.length() - 1);
		assertEquals("args", out.toString());
		assertEquals(3, charutil.ival(token));

		StringBuilder path = new StringBuilder("a,\"b,c");   // an open quote still ends the loop
		int n = 0;
		while (!charutil.nullstr(path) && n < 5) { charutil.getsubstring(out, path, 0, ',', true); n++; }
		assertEquals(2, n);
	}

	@Test
	void numbersAndBooleansFallBackOnBadInput()
	{
		assertEquals(3, charutil.ival("3.9"));
		assertEquals(12, charutil.ival(" 12 "));
		assertEquals(0, charutil.ival("12abc"));
		assertEquals(0.0, charutil.dval(""));
		assertEquals(1420070400000L, charutil.lval("1420070400000"));
		assertEquals(200, charutil.unsignedByteToInt(charutil.byteval("200")));
		assertEquals(65535, charutil.unsignedShortToInt(charutil.shortval("-1")));
		assertTrue(charutil.boolval(" TRUE "));
		assertTrue(charutil.boolval("1"));
		assertFalse(charutil.boolval("0"));
		assertFalse(charutil.boolval("maybe"));
		assertFalse(charutil.isNumber("1e"));
		assertEquals(0.0, charutil.divby(4, 0));
	}

	@Test
	void replacingIgnoresCase()
	{
		assertEquals("<div ID='w1'>x w1</div>", charutil.replaceAllSubstrings("<div ID='__WidgetID__'>x __WIDGETID__</div>", "__WidgetID__", "w1"));
		assertEquals("Acknowledge ack", charutil.replaceSubstring("knowledge ack", "KNOWLEDGE", "Acknowledge"));
		assertEquals("abc", charutil.replaceAllSubstrings("abc", "", "x"));
		StringBuilder sb = new StringBuilder("a\\nb\\nc");
		int loops = 0;
		while (charutil.replace_sub_string(sb, sb, "\\n", "\n") > 0) loops++;
		assertEquals("a\nb\nc", sb.toString());
		assertEquals(2, loops);
		assertEquals("x y", charutil.removeQuotes(" \"x y\""));
		assertEquals(" ", charutil.removeQuotes(" "));
		assertEquals("a,b", charutil.remove_braces(new StringBuilder("a,b)"), "()"));
	}

	@Test
	void tokensAreExpandedInnermostFirst()
	{
		StringBuilder text = new StringBuilder("{a{b}}-{b}");
		StringBuilder token = new StringBuilder();
		assertEquals(2, charutil.get_token_string(token, text, 0));
		assertEquals("{b}", token.toString());
		assertEquals("b", charutil.remove_braces(token, "{}"));
		while (charutil.get_token_string(token, text, 0) >= 0)
			charutil.replace_sub_string(text, text, token, charutil.remove_braces(token, "{}").toUpperCase());
		assertEquals("AB-B", text.toString());
	}

	@Test
	void paramListsAreLookedUpByName()
	{
		assertEquals("30", charutil.getParamValue("Widget=W&CacheTtl=30", "cachettl", '&'));
		assertEquals("", charutil.getParamValue("Widget=W", "CacheTtl", '&'));
		assertEquals("container", charutil.getParamValue("name=\"My Widget\" type=\"container\"", "type", ' '));
		assertEquals("abc", charutil.getParamValue(charutil.getSubStringArray("x=1; session=abc", ';', false), "session"));
		assertEquals("ExportHeader=true^A=1", charutil.getElementValue("DimDriverParams=ExportHeader=true^A=1", "DimDriverParams", '|'));
		assertEquals("DRIVER=x;PWD=[hidden]", charutil.setElementValue("DRIVER=x;PWD=secret", "PWD", "[hidden]", ';'));
		assertEquals("a=1,b=2", charutil.setElementValue("a=1", "b", "2", ','));
		assertEquals("a=1,c", charutil.removeParam("a=1,b=2,c,B", "b", ','));
		assertEquals("a,c", charutil.removeElement("a,b,c", "b", ','));
		assertEquals("c", charutil.getElement("a^b^c", 2, '^'));
		assertEquals("", charutil.getElement("a^b^c", 3, '^'));
		assertEquals(0, charutil.getElementCount("", ','));
		assertTrue(charutil.suppressMsg("Text=x&SuppressDisplay=true"));
		assertFalse(charutil.suppressMsg("Text=x"));
	}

	@Test
	void encryptIsReversibleAndFitsFixedFields()
	{
		String enc = charutil.encrypt("Secret text", "");
		assertNotEquals("Secret text", enc);
		assertEquals(16, enc.length());
		assertEquals("Secret text", charutil.decrypt(enc + "\u0000\u0000   ", ""));
		assertEquals("ünï", charutil.decrypt(charutil.encrypt("ünï", "k"), "k"));
		assertNotEquals(enc, charutil.encrypt("Secret text", "other"));
		assertThrows(IllegalArgumentException.class, () -> charutil.decrypt("not base64!", ""));
	}

	@Test
	void encodingsRoundTripAndChecksumsAreStable()
	{
		String s = "a&b=c, \"d\"|e\r\n%";
		assertEquals(s, charutil.tokenize(charutil.tokenize(s, true), false));
		assertFalse(charutil.tokenize(s, true).contains("&"));
		assertEquals("a=1+2&b=%2F", charutil.tokenizeForPost("a=1 2&b=/", true));
		assertEquals("b=/+x", charutil.tokenizeForPost("b=%2F+x", false));
		assertEquals(charutil.crc("abc"), charutil.crc("abc"));
		assertEquals("00000000352441C2", charutil.crc("abc"));
		assertEquals("0,0,1,0,0,1,1", charutil.identifySubtotals(new double[] {2, 3, 5, 1, 6, 7, 12}, 0.001));
	}
}
