package com.norsarix.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Static string helpers: byte/char mapping, hex, escaping for HTML, JavaScript, XML and Java,
 * Base64, splitting and joining. A "binary string" holds one char (U+0000..U+00FF) per byte.
 * HTMLEscape, JSEscape, XMLEscape and encodeBase64 are also looked up by reflection as
 * template filters (EncodedTemplateMap), so they keep the form <code>public static String x(String)</code>.
 */
public class StringConversion {

    /** Only static methods; no instances. */
    private StringConversion() { }

    /** Maps each char to one byte (its low 8 bits, ISO-8859-1 for U+0000..U+00FF). Null gives null. */
    public static byte[] stringToBytes(String s) {
        if (s == null)
            return null;
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) s.charAt(i);
        return b;
    }

    /** Encodes s in the named charset; a null charset maps one char per byte. Null gives null. */
    public static byte[] stringToBytes(String s, String charset) {
        return (s == null) ? null : stringToBytes(s, 0, s.length(), charset);
    }

    /** Encodes the chars [start,end) of s in the named charset (null: one char per byte). */
    public static byte[] stringToBytes(String s, int start, int end, String charset) {
        s = s.substring(start, end);
        return (charset == null) ? stringToBytes(s) : s.getBytes(Charset.forName(charset));
    }

    /** Maps each byte to one char U+0000..U+00FF; the inverse of {@link #stringToBytes(String)}. */
    public static String bytesToString(byte[] b) {
        if (b == null)
            return null;
        char[] c = new char[b.length];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) (b[i] & 0xff);
        return new String(c);
    }

    /** Decodes b in the named charset; a null charset maps one byte per char. Null gives null. */
    public static String bytesToString(byte[] b, String charset) {
        return (b == null) ? null : bytesToString(b, 0, b.length, charset);
    }

    /** Decodes the bytes [start,end) of b; an end past the array is clamped to its length. */
    public static String bytesToString(byte[] b, int start, int end, String charset) {
        end = Math.min(end, b.length);
        if (charset != null)
            return new String(b, start, end - start, Charset.forName(charset));
        byte[] part = new byte[end - start];
        System.arraycopy(b, start, part, 0, part.length);
        return bytesToString(part);
    }

    /** Two hex digits (upper case) per byte. */
    public static String bytesToHexString(byte[] b) {
        return Hex.encodeHexString(b, false);
    }

    /** Inverse of {@link #bytesToHexString}; either case. Throws IllegalArgumentException on bad input. */
    public static byte[] hexStringToBytes(String s) {
        try {
            return Hex.decodeHex(s);
        } catch (DecoderException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** The char whose value is given by the hex digits s[start,end), e.g. the XXXX of "\\uXXXX". */
    public static char hexStringToChar(String s, int start, int end) {
        return (char) Integer.parseInt(s.substring(start, end), 16);
    }

    /** True if s is non-null and not blank. */
    public static boolean hasContents(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** True if s is null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for "1", "true" or "yes" in any case, with blanks around; null and anything else give false. */
    public static boolean isTrue(String s) {
        if (s == null)
            return false;
        s = s.trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
    }

    /** Escapes &amp; &lt; &gt; " ' and chars above U+007E for HTML text and quoted attributes. Null gives null. */
    public static String HTMLEscape(String s) {
        return HTMLEscape(s, true);
    }

    /**
     * Escapes &amp; &lt; &gt; " ' for HTML text and attributes quoted with either quote.
     * @param nonAscii also write chars above U+007E as numeric references, so the result is ASCII
     */
    public static String HTMLEscape(String s, boolean nonAscii) {
        return escapeMarkup(s, "&#39;", nonAscii);
    }

    /** The markup escape behind HTMLEscape and XMLEscape, which differ in the apostrophe. */
    private static String escapeMarkup(String s, String apos, boolean nonAscii) {
        if (s == null)
            return null;
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append(apos); break;
            default:
                if (nonAscii && c > '~') {
                    int cp = s.codePointAt(i);
                    b.append("&#").append(cp).append(';');
                    i += Character.charCount(cp) - 1;
                } else
                    b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Replaces the entities amp, lt, gt, quot, apos, nbsp and numeric references (&amp;#N; &amp;#xH;)
     * by their chars; anything else is kept as is. Null gives null.
     */
    public static String HTMLUnescape(String s) {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            String e = (semi > i + 1 && semi - i <= 10) ? s.substring(i + 1, semi) : "";
            int v = -1;
            if (e.equals("amp")) v = '&';
            else if (e.equals("lt")) v = '<';
            else if (e.equals("gt")) v = '>';
            else if (e.equals("quot")) v = '"';
            else if (e.equals("apos")) v = '\'';
            else if (e.equals("nbsp")) v = 0xa0;
            else if (e.startsWith("#")) {
                try {
                    v = (e.startsWith("#x") || e.startsWith("#X")) ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                } catch (NumberFormatException ex) {
                    v = -1;
                }
            }
            if (v < 0 || v > Character.MAX_CODE_POINT) {
                b.append(c);
            } else {
                b.append(Character.toChars(v));
                i = semi;
            }
        }
        return b.toString();
    }

    /**
     * Escapes s for use inside a JavaScript string literal of either quote, without adding quotes.
     * Control chars, chars above U+007E and &lt; &gt; &amp; become \\uXXXX, so the text is also safe
     * inside an HTML script element. Null gives null.
     */
    public static String JSEscape(String s) {
        return (s == null) ? null : escape(s, false);
    }

    /** Escapes &amp; &lt; &gt; " ' as XML entities. Null gives null. */
    public static String XMLEscape(String s) {
        return escapeMarkup(s, "&apos;", false);
    }

    /**
     * Writes s as the text of a Java string literal (for logs and disassembly).
     * @param quote wrap the result in double quotes
     * @return "null" for null, never null
     */
    public static String javaEncode(String s, boolean quote) {
        if (s == null)
            return "null";
        s = escape(s, true);
        return quote ? '"' + s + '"' : s;
    }

    /** Backslash escaping shared by JSEscape (java false) and javaEncode (java true). */
    private static String escape(String s, boolean java) {
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': b.append("\\\\"); break;
            case '"': b.append("\\\""); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            case '\b': b.append("\\b"); break;
            case '\f': b.append("\\f"); break;
            case '\'':
                b.append(java ? "'" : "\\'");
                break;
            default:
                if (c < ' ' || c > '~' || (!java && (c == '<' || c == '>' || c == '&'))) {
                    String h = Integer.toHexString(c);
                    b.append("\\u0000", 0, 6 - h.length()).append(h);
                } else {
                    b.append(c);
                }
            }
        }
        return b.toString();
    }

    /** Base64 (standard alphabet, padded) of the string's bytes, one byte per char. Null gives null. */
    public static String encodeBase64(String s) {
        return (s == null) ? null : Base64.encodeBase64String(stringToBytes(s));
    }

    /** URL-safe Base64 ('-' and '_', no padding) of the UTF-8 bytes of s. */
    public static String URLSafeEncodeBase64(String s) {
        return URLSafeEncodeBase64(s.getBytes(Charset.forName("UTF-8")));
    }

    /** URL-safe Base64 ('-' and '_', no padding) of b. */
    public static String URLSafeEncodeBase64(byte[] b) {
        return Base64.encodeBase64URLSafeString(b);
    }

    /** Inverse of {@link #URLSafeEncodeBase64(String)}. */
    public static String URLSafeDecodeBase64(String s) {
        return new String(URLSafeDecodeBase64ToBytes(s), Charset.forName("UTF-8"));
    }

    /** Decodes URL-safe (or standard) Base64, with or without padding. */
    public static byte[] URLSafeDecodeBase64ToBytes(String s) {
        return Base64.decodeBase64(s);
    }

    /**
     * Shortens s to at most maxLen chars by replacing its middle with marker. s is returned as is
     * if it fits; if marker itself does not fit, the start of s is cut to maxLen (nothing if
     * maxLen &lt;= 0).
     */
    public static String pleatString(String s, int maxLen, String marker) {
        if (s == null || s.length() <= maxLen)
            return s;
        if (maxLen <= marker.length())
            return s.substring(0, Math.max(maxLen, 0));
        int keep = maxLen - marker.length(), head = (keep + 1) / 2;
        return s.substring(0, head) + marker + s.substring(s.length() - (keep - head));
    }

    /**
     * Splits s at each occurrence of the literal (not regex) delimiter. Empty fields are kept;
     * s without the delimiter gives {s}. For example, "a|b||c" split at "|" gives {"a","b","","c"}.
     */
    public static String[] split(String s, String delim) {
        List l = new ArrayList();
        int from = 0, at;
        while ((at = s.indexOf(delim, from)) >= 0 && delim.length() > 0) {
            l.add(s.substring(from, at));
            from = at + delim.length();
        }
        l.add(s.substring(from));
        return (String[]) l.toArray(new String[l.size()]);
    }

    /** Joins all elements with sep between them. */
    public static String join(String[] a, String sep) {
        return join(a, 0, a.length, sep);
    }

    /** Joins the elements [start,end) with sep between them. */
    public static String join(String[] a, int start, int end, String sep) {
        StringBuffer b = new StringBuffer();
        for (int i = start; i < end; i++)
            b.append(i > start ? sep : "").append(a[i]);
        return b.toString();
    }

    /** Joins the elements (by toString) with sep between them. */
    public static String join(List l, String sep) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l.size(); i++)
            b.append(i > 0 ? sep : "").append(l.get(i));
        return b.toString();
    }

    /** "ll", "ll_CC" or "ll_CC_variant" to a Locale. Null gives null. */
    public static Locale stringToLocale(String s) {
        if (s == null)
            return null;
        String[] p = s.trim().split("_", 3);
        return new Locale(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "");
    }
}
