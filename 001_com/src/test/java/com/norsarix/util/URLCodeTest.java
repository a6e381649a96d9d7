package com.norsarix.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class URLCodeTest {
	@Test
	public void queryStringsRoundTripUTF8Text() {
		Map m = new HashMap();
		m.put("msg", "Gr\u00fc\u00dfe & \u65e5\u672c = 100% + more");
		String q = QueryStringMap.toQueryString(m);
		assertEquals("msg=Gr%C3%BC%C3%9Fe+%26+%E6%97%A5%E6%9C%AC+%3D+100%25+%2B+more", q);
		assertEquals(m, new QueryStringMap(q));
		assertEquals("a=1&a=2", QueryStringMap.toQueryString(new QueryStringMap("a=1&a=2")));
	}

	@Test
	public void flagZeroCarriesOneByteCharPerEscape() {
		char[] c = new char[256];
		for (int i = 0; i < 256; i++)
			c[i] = (char) i;
		String s = new String(c);
		String e = URLCode.encode(s, 0);
		assertEquals(s, URLCode.decode(e, 0));
		assertTrue(e.endsWith("%FE%FF"));
		// a stray '%' (e.g. in an HTML error line) is kept
		assertEquals("width=100%\">", URLCode.decode("width=100%\">", 0));
	}

	@Test
	public void formFlagEscapesPayloadAndBase64() {
		// GPT payload: '.' forced, '{' as %7B; '+' padding reads back as spaces
		String p = URLCode.encode("{'a':1.5}\r\n", 1, null, ".");
		assertEquals("%7B%27a%27%3A1%2E5%7D%0D%0A", p);
		assertEquals("{'a':1.5}\r\n  ", URLCode.decode(p + "++", QueryStringMap.ENCODING_FLAGS));
		assertEquals("ab%2B%2F%3D", URLCode.encode("ab+/=", 1));
		// href of a localized name: '/' kept, quotes always escaped, UTF-8, space as %20
		assertEquals("d/%C3%A9%20%27x%27.txt", URLCode.encode("d/\u00e9 'x'.txt", 128, "/", "+'\""));
	}

	@Test
	public void invalidUTF8FailsUnlessLenient() {
		assertEquals("\u00ff", URLCode.decode("%FF", 0x281));
		try {
			URLCode.decode("%FF", 128);
			fail();
		} catch (IllegalArgumentException e) {
			// HashMapUtils keeps the raw value
		}
	}
}
