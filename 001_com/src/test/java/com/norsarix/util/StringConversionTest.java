/*
 * Checks StringConversion's byte and hex round trips, its range forms with exclusive ends,
 * pleating, literal splitting and joining, and HTML, JavaScript and XML escaping.
 */
package com.norsarix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringConversionTest {
	@Test
	public void bytesAndStringsConvertLosslessly() {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		// Each byte becomes one char from U+0000 to U+00FF, so 256 bytes give 256 chars and byte
		// 255 gives U+00FF.
		String s = StringConversion.bytesToString(all);
		assertEquals(256, s.length());
		assertEquals('\u00ff', s.charAt(255));
		assertArrayEquals(all, StringConversion.stringToBytes(s));
		assertArrayEquals(all, StringConversion.hexStringToBytes(StringConversion.bytesToHexString(all)));
		// range forms: end is exclusive (a UTF-8 BOM skipped as CryptoManager does)
		byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, (byte) 0xc3, (byte) 0xa9, 'x' };
		assertEquals("\u00e9", StringConversion.bytesToString(bom, 3, 5, "UTF-8"));
		// Only index 1, the é, is encoded, giving its two UTF-8 bytes.
		assertArrayEquals(new byte[] { (byte) 0xc3, (byte) 0xa9 }, StringConversion.stringToBytes("a\u00e9b", 1, 2, "UTF-8"));
		// Indexes 2 to 6 of the backslash-u text are the four digits 00E9.
		assertEquals('\u00e9', StringConversion.hexStringToChar("\\u00E9", 2, 6));
	}

	@Test
	public void pleatedStringNeverExceedsItsLimit() {
		String s = StringConversion.javaEncode("line one\nline \"two\" \u20ac", true);
		assertEquals("\"line one\\nline \\\"two\\\" \\u20ac\"", s);
		// At exactly its own length the string comes back as the same instance.
		assertSame(s, StringConversion.pleatString(s, s.length(), "[...]"));
		for (int max = -3; max < s.length(); max++)
			assertTrue(StringConversion.pleatString(s, max, "[...]").length() <= Math.max(max, 0));
		// Thirteen chars: four from the start, the five-char marker and four from the end.
		assertEquals("\"lin[...]0ac\"", StringConversion.pleatString(s, 13, "[...]"));
		assertEquals("null", StringConversion.javaEncode(null, true));
	}

	@Test
	public void splitTakesTheDelimiterLiterally() {
		assertArrayEquals(new String[] { "x", "xml" }, StringConversion.split("x|xml", "|"));
		assertArrayEquals(new String[] { "a", "", "b" }, StringConversion.split("a||b", "|"));
		assertArrayEquals(new String[] { "a.b" }, StringConversion.split("a.b", "|"));
		// Indexes 0 to 2, end exclusive, join only a and b; c is left out.
		assertEquals("a', `b", StringConversion.join(new String[] { "a", "b", "c" }, 0, 2, "', `"));
	}

	@Test
	public void escapesAreUndoneByHTMLUnescape() {
		String s = "<a href='x'>\"Tom & J\u00e9r\u00f4me\"</a>";
		String h = StringConversion.HTMLEscape(s);
		assertEquals("&lt;a href=&#39;x&#39;&gt;&quot;Tom &amp; J&#233;r&#244;me&quot;&lt;/a&gt;", h);
		assertEquals(s, StringConversion.HTMLUnescape(h));
		// With false, non-ASCII letters stay as they are instead of becoming numeric references.
		assertEquals("J\u00e9", StringConversion.HTMLEscape("J\u00e9", false));
		assertEquals("it\\'s \\\"x\\\"\\u003c/script\\u003e", StringConversion.JSEscape("it's \"x\"</script>"));
		assertEquals("&lt;a b=&quot;&apos;&quot;&gt;", StringConversion.XMLEscape("<a b=\"'\">"));
		assertNull(StringConversion.HTMLEscape(null));
		// a character outside the BMP is one reference, not one per surrogate
		assertEquals("smile &#128512;", StringConversion.HTMLEscape("smile \ud83d\ude00"));
	}
}
