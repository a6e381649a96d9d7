package com.norsarix.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * URL (percent) encoding and decoding driven by a bit mask of flags.
 *
 * <P>Letters, digits and "-._~" are kept; every other char is written as %XX with upper case
 * hex. The flags:</p>
 * <UL>
 * <LI>{@link #FORM} (0x01): form encoding, a space is written as '+' and '+' reads as a space
 * (x-www-form-urlencoded bodies, query strings).</LI>
 * <LI>{@link #UTF8} (0x80): text is carried as its UTF-8 bytes. Without it, each char up to
 * U+00FF is one %XX (binary strings), a char above that is written as its UTF-8 bytes, and
 * each %XX reads back as one char.</LI>
 * <LI>{@link #LENIENT} (0x200): with UTF8, escaped bytes that are not valid UTF-8 read as one
 * char each instead of throwing IllegalArgumentException.</LI>
 * </UL>
 * <P>In every mode a '%' not followed by two hex digits is kept as is.</p>
 * <P>0x281 (FORM|UTF8|LENIENT) is QueryStringMap.ENCODING_FLAGS; the forms without flags use
 * {@link #DEFAULT} (UTF8|LENIENT, spaces as %20, suited to URL paths).</p>
 */
public class URLCode {

    /** Space as '+', '+' as space. */
    public static final int FORM = 0x01;
    /** Text as UTF-8 bytes instead of one byte per char. */
    public static final int UTF8 = 0x80;
    /** Decoding keeps bytes that are not valid UTF-8 instead of throwing. */
    public static final int LENIENT = 0x200;
    /** Flags of the forms without flags. */
    public static final int DEFAULT = UTF8 | LENIENT;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String HEX = "0123456789ABCDEF";

    /** Only static methods; no instances. */
    private URLCode() { }

    /** Encodes s with {@link #DEFAULT} flags. Null gives null. */
    public static String encode(String s) {
        return encode(s, DEFAULT, null, null);
    }

    /** Encodes s with the given flags. Null gives null. */
    public static String encode(String s, int flags) {
        return encode(s, flags, null, null);
    }

    /** Encodes s with {@link #DEFAULT} flags, keeping the chars of keepLiteral (e.g. ";/?:@=&amp;") as they are. */
    public static String encode(String s, String keepLiteral) {
        return encode(s, DEFAULT, keepLiteral, null);
    }

    /**
     * Encodes s.
     * @param flags bit mask of {@link #FORM}, {@link #UTF8} (LENIENT has no effect here)
     * @param keepLiteral chars written as they are (may be null)
     * @param alwaysEscape chars always written as %XX, even letters or digits (may be null)
     * @return the encoded string, null for null
     */
    public static String encode(String s, int flags, String keepLiteral, String alwaysEscape) {
        if (s == null)
            return null;
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (alwaysEscape != null && alwaysEscape.indexOf(c) >= 0) {
                appendHex(b, c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~".indexOf(c) >= 0 || (keepLiteral != null && keepLiteral.indexOf(c) >= 0)) {
                b.append(c);
            } else if (c == ' ' && (flags & FORM) != 0) {
                b.append('+');
            } else if (c < 0x80 || (c <= 0xff && (flags & UTF8) == 0)) {
                appendHex(b, c);
            } else {
                // a surrogate pair is encoded together
                int n = Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)) ? 2 : 1;
                byte[] u = s.substring(i, i + n).getBytes(UTF_8);
                for (int j = 0; j < u.length; j++)
                    appendHex(b, u[j] & 0xff);
                i += n - 1;
            }
        }
        return b.toString();
    }

    private static void appendHex(StringBuffer b, int v) {
        b.append('%').append(HEX.charAt(v >> 4)).append(HEX.charAt(v & 15));
    }

    /** Decodes s with {@link #DEFAULT} flags. Null gives null. */
    public static String decode(String s) {
        return decode(s, DEFAULT);
    }

    /**
     * Decodes s; chars that are not escapes are kept.
     * @param flags bit mask of {@link #FORM}, {@link #UTF8}, {@link #LENIENT}
     * @return the decoded string, null for null
     * @throws IllegalArgumentException if UTF8 is set without LENIENT and the bytes are not valid UTF-8
     */
    public static String decode(String s, int flags) {
        if (s == null)
            return null;
        StringBuffer b = new StringBuffer(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = (c == '%') ? hexValue(s, i + 1) : -1;
            if (v >= 0) {
                bytes.write(v);
                i += 2;
                continue;
            }
            flush(b, bytes, flags);
            b.append(c == '+' && (flags & FORM) != 0 ? ' ' : c);
        }
        flush(b, bytes, flags);
        return b.toString();
    }

    /** Value of the two hex digits at s[i], or -1. */
    private static int hexValue(String s, int i) {
        if (i + 2 > s.length())
            return -1;
        int h = HEX.indexOf(Character.toUpperCase(s.charAt(i))), l = HEX.indexOf(Character.toUpperCase(s.charAt(i + 1)));
        return (h < 0 || l < 0) ? -1 : h * 16 + l;
    }

    /** Appends the pending escaped bytes as text and clears them. */
    private static void flush(StringBuffer b, ByteArrayOutputStream bytes, int flags) {
        if (bytes.size() == 0)
            return;
        byte[] a = bytes.toByteArray();
        bytes.reset();
        if ((flags & UTF8) != 0) {
            try {
                b.append(UTF_8.newDecoder().decode(ByteBuffer.wrap(a)));
                return;
            } catch (CharacterCodingException e) {
                if ((flags & LENIENT) == 0)
                    throw new IllegalArgumentException("URL-encoded text is not valid UTF-8");
            }
        }
        b.append(StringConversion.bytesToString(a));
    }
}
