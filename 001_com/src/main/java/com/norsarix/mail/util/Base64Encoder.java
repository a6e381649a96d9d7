package com.norsarix.mail.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

/**
 * Utility class to encode data in base64 format.
 */
public class Base64Encoder {
    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------

    /**
     * Version id.
     */
    private static final String Ident =
            "$Id: Base64Encoder.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";

    /**
     * Base64 encoding lookup table.
     */
    private static final byte[] table = {(byte) 'A', (byte) 'B', (byte) 'C',
            (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
            (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M',
            (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
            (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W',
            (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
            (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
            (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q',
            (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
            (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0',
            (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
            (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
            (byte) '/'};
    
    /**
     * Character encoding to use for data translations. ISO-8859-1 supports
     * a single byte character encoding.
     */
    public final static String LATIN_1 = "ISO-8859-1";

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    /**
     * Prevental java from creating a default public constructor.
     */
    private Base64Encoder() {
    }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    /**
     * Encodes a String as Base64 data.
     * 
     * @param inString  String to encode.
     * 
     * @return String with Base64 encoded data, or null if the string could
     *     not be encoded.
     */
    public static String encodeAsString(String inString) {
        try {
            // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte, so such strings are
            // encoded exactly. Higher chars become the charset's replacement byte before encoding.
            return new String(encode(inString.getBytes(LATIN_1)), LATIN_1);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this null is not expected in
            // practice.
            return null;
        }
    }

    /**
     * Encodes byte data as Base64 data.
     * 
     * @param inBytes  Byte array to encode.
     * 
     * @return String with Base64 encoded data, or null if the data could
     *     not be encoded.
     */
    public static String encodeAsString(byte[] inBytes) {
        try {
            return new String(encode(inBytes), LATIN_1);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Encodes a String as Base64 data.
     * 
     * @param inString  String to encode.
     * @param charset   Character encoding set to use.
     * 
     * @return String with Base64 encoded data.
     * @throws UnsupportedEncodingException if the charset is unsupported.
     */
    public static String encodeAsString(String inString, String charset)
            throws UnsupportedEncodingException
    {
        // The same charset turns inString into the bytes to encode and turns the ASCII output back
        // into text. The result therefore reads as Base64 only when charset decodes ASCII bytes to
        // the same characters.
        return new String(encode(inString.getBytes(charset)), charset);
    }

    /**
     * Encodes byte data as Base64 data.
     * 
     * @param inBytes  Byte array to encode.
     * @param charset  Character encoding set to use.
     * 
     * @return String with Base64 encoded data.
     * @throws UnsupportedEncodingException if the charset is unsupported.
     */
    public static String encodeAsString(byte[] inBytes, String charset)
            throws UnsupportedEncodingException
    {
        // inBytes are encoded as given; charset is used only to decode the ASCII output.
        return new String(encode(inBytes), charset);
    }
    
    /**
     * Encodes byte data as Base64 data.
     * 
     * @param inBytes  Byte array to encode.
     * 
     * @return Byte array with Base64 encoded data.
     */
    public static byte[] encode(byte[] inBytes) {
        int     i, j;
        // A null array throws here, before any output is allocated.
        int     length = Array.getLength(inBytes);
        // Rounds up to whole 4-character groups. 5 input bytes give (5 + 2) / 3 * 4 = 8
        // characters, and 0 bytes give an empty array.
        int     outLength = (inBytes.length + 2) / 3 * 4;
        int     pads;
        byte[]  outBytes = new byte[outLength];
        
        // Takes only complete 3-byte groups (i + 2 < length). With fewer than 3 bytes the loop is
        // skipped and i stays 0 for the tail below.
        for (i = 0, j = 0; i < length - 2; i += 3) {
            // Each group's 24 bits split into four 6-bit table indexes. The masks drop the sign
            // extension of the byte values, so every index stays in 0..63.
            outBytes[j++] = table[(inBytes[i] & 0xfc) >> 2];
            outBytes[j++] = table[(inBytes[i] & 0x3) << 4 | 
                                  (inBytes[i + 1] & 0xf0) >> 4];
            outBytes[j++] = table[(inBytes[i + 1] & 0xf) << 2 |
                                  (inBytes[i + 2] & 0xc0) >> 6];
            outBytes[j++] = table[inBytes[i + 2] & 0x3f];
        }
        // Remainder 0 gives 3 (no tail), remainder 2 gives 1 pad, and remainder 1 gives 2 pads.
        // For 5 bytes, 5 % 3 = 2, so pads = 1.
        pads = 3 - (length % 3);
        if (pads != 3) {
            outBytes[j++] = table[(inBytes[i] & 0xfc) >> 2];
            // Two leftover bytes: their 16 bits fill three characters, the last with two zero low
            // bits, then one '='.
            if (pads == 1) {
                outBytes[j++] = table[(inBytes[i] & 0x3) << 4 | 
                                      (inBytes[i + 1] & 0xf0) >> 4];
                outBytes[j++] = table[(inBytes[i + 1] & 0xf) << 2];
                outBytes[j] = '=';
            }
            else {
                // One leftover byte: its 8 bits fill two characters, the second with four zero low
                // bits, then '=='.
                outBytes[j++] = table[(inBytes[i] & 0x3) << 4];
                outBytes[j++] = '=';
                outBytes[j] = '=';
            }
            // j is left on the last output index, not past it, so this walks back only over the
            // pad positions already set to '='.
            for (int i2 = 0; i2 < pads; i2++) {
                outBytes[j - i2] = '=';
            }
        }
        return outBytes;
    }
    
    /**
     * Encodes a String as formatted Base64 data.
     * 
     * @param inString  String to encode.
     * @param lineLen   Maximum number of characters per line.
     * @param eolString String to send at the end of a line.
     * @param prefix    String to send before the Base64 data.
     * @param suffix    String to send after the Base64 data.
     * 
     * @return String with formatted Base64 encoded data, or null if the
     *     string could not be encoded.
     */
    public static String encodeFormattedString(String inString,
                                               int lineLen,
                                               String eolString,
                                               String prefix,
                                               String suffix)
    {
        try {
            return new String(encodeFormatted(inString.getBytes(LATIN_1),
                                              lineLen,
                                              eolString,
                                              prefix,
                                              suffix),
                              LATIN_1);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Encodes byte data as formatted Base64 data.
     * 
     * @param inBytes   Byte array to encode.
     * @param lineLen   Maximum number of characters per line.
     * @param eolString String to send at the end of a line.
     * @param prefix    String to send before the Base64 data.
     * @param suffix    String to send after the Base64 data.
     * 
     * @return String with formatted Base64 encoded data, or null if the byte
     *     data could not be encoded.
     */
    public static String encodeFormattedString(byte[] inBytes,
                                               int lineLen,
                                               String eolString,
                                               String prefix,
                                               String suffix)
    {
        try {
            return new String(encodeFormatted(inBytes,
                                              lineLen,
                                              eolString,
                                              prefix,
                                              suffix),
                              LATIN_1);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Encodes a String as formatted Base64 data.
     * 
     * @param inString  String to encode.
     * @param lineLen   Maximum number of characters per line.
     * @param eolString String to send at the end of a line.
     * @param prefix    String to send before the Base64 data.
     * @param suffix    String to send after the Base64 data.
     * @param charset   Character encoding set to use.
     * 
     * @return String with formatted Base64 encoded data.
     * @throws UnsupportedEncodingException if the charset is unsupported.
     */
    public static String encodeFormattedString(String inString,
                                               int lineLen,
                                               String eolString,
                                               String prefix,
                                               String suffix,
                                               String charset)
            throws UnsupportedEncodingException
    {
        return new String(encodeFormatted(inString.getBytes(charset),
                                          lineLen,
                                          eolString,
                                          prefix,
                                          suffix),
                          charset);
    }
    
    /**
     * Encodes byte data as formatted Base64 data.
     * 
     * @param inBytes   Byte array to encode.
     * @param lineLen   Maximum number of characters per line.
     * @param eolString String to send at the end of a line.
     * @param prefix    String to send before the Base64 data.
     * @param suffix    String to send after the Base64 data.
     * @param charset   Character encoding set to use.
     * 
     * @return String with formatted Base64 encoded data.
     * @throws UnsupportedEncodingException if the charset is unsupported.
     */
    public static String encodeFormattedString(byte[] inBytes,
                                               int lineLen,
                                               String eolString,
                                               String prefix,
                                               String suffix,
                                               String charset)
            throws UnsupportedEncodingException
    {
        return new String(encodeFormatted(inBytes,
                                          lineLen,
                                          eolString,
                                          prefix,
                                          suffix),
                          charset);
    }

    /**
     * Encodes byte data as formatted Base64 data.
     * 
     * @param inBytes   Byte array to encode.
     * @param lineLen   Maximum number of characters per line.
     * @param eolString String to send at the end of a line.
     * @param prefix    String to send before the Base64 data.
     * @param suffix    String to send after the Base64 data.
     * 
     * @return Byte array with formatted Base64 encoded data.
     */
    public static byte[] encodeFormatted(byte[] inBytes,
                                         int lineLen,
                                         String eolString,
                                         String prefix,
                                         String suffix)
    {
        byte    continuationChar = '\\';
        // Uses the platform default charset, and eolLength is the byte count of that result.
        byte[]  eol = eolString.getBytes();
        int     eolLength = eol.length;
        int     i, j, k;
        int     length = Array.getLength(inBytes);
        int     outLength = (inBytes.length + 2) / 3 * 4;
        // lineLen must be positive; zero throws ArithmeticException here.
        int     lineCount = outLength / lineLen;
        int     pads;
        byte    a, b, c;
        byte[]  outBytes;
        int     bCount;
        
        // Rounds up to whole lines, and counts at least one line so that empty input still gets
        // its closing eol.
        if (lineCount == 0 || outLength % lineLen != 0) {
            lineCount++;
        }
        // Every line ends in eol, and every line except the last also gets one continuation byte,
        // hence the trailing - 1. Example: 5 input bytes give 8 characters. With lineLen 6 and a
        // two-byte eol, lineCount is 2 and the size is 8 + 2 * 3 - 1 = 13: six characters, '\\',
        // eol, two characters, eol.
        outLength += (lineCount * (eolLength + 1)) + prefix.length() +
                     suffix.length() - 1;
        // One spare byte holds a final break that is written and then backed
        // out when the data ends exactly at a line end.
        outBytes = new byte[outLength + 1];
        
        j = 0;
        bCount = 0;
        for (i = 0, j = 0; i < prefix.length(); i++) {
            // The cast keeps only the low 8 bits of each char. This matches outLength, which
            // counted prefix.length() as one byte per char; the suffix below follows the same
            // rule.
            outBytes[j++] = (byte) prefix.charAt(i);
        }
        // i advances inside the body, so after the loop it points at the first leftover byte.
        for (i = 0; i < length - 2;) {
            a = inBytes[i++];
            b = inBytes[i++];
            c = inBytes[i++];
            outBytes[j++] = table[(a & 0xfc) >> 2];
            bCount++;
            // A break is written as soon as the current line holds lineLen characters, so it can
            // fall inside a 4-character group. bCount counts only the characters on the current
            // line, and every block of this form below follows the same rule.
            if (bCount >= lineLen) {
                outBytes[j++] = continuationChar;
                for (k = 0; k < eolLength; k++) {
                    outBytes[j++] = eol[k];
                }
                bCount = 0;
            }
            outBytes[j++] = table[(a & 0x3) << 4 | (b & 0xf0) >> 4];
            bCount++;
            if (bCount >= lineLen) {
                outBytes[j++] = continuationChar;
                for (k = 0; k < eolLength; k++) {
                    outBytes[j++] = eol[k];
                }
                bCount = 0;
            }
            outBytes[j++] = table[(b & 0xf) << 2 | (c & 0xc0) >> 6];
            bCount++;
            if (bCount >= lineLen) {
                outBytes[j++] = continuationChar;
                for (k = 0; k < eolLength; k++) {
                    outBytes[j++] = eol[k];
                }
                bCount = 0;
            }
            outBytes[j++] = table[c & 0x3f];
            bCount++;
            if (bCount >= lineLen) {
                outBytes[j++] = continuationChar;
                for (k = 0; k < eolLength; k++) {
                    outBytes[j++] = eol[k];
                }
                bCount = 0;
            }
        }
        // Remainder-to-pad mapping is the same as in encode().
        pads = 3 - (length % 3);
        if (pads != 3) {
            outBytes[j++] = table[(inBytes[i] & 0xfc) >> 2];
            bCount++;
            if (bCount >= lineLen) {
                outBytes[j++] = continuationChar;
                for (k = 0; k < eolLength; k++) {
                    outBytes[j++] = eol[k];
                }
                bCount = 0;
            }
            if (pads == 1) {
                outBytes[j++] = table[(inBytes[i] & 0x3) << 4 | 
                                      (inBytes[i + 1] & 0xf0) >> 4];
                bCount++;
                if (bCount >= lineLen) {
                    outBytes[j++] = continuationChar;
                    for (k = 0; k < eolLength; k++) {
                        outBytes[j++] = eol[k];
                    }
                    bCount = 0;
                }
                outBytes[j++] = table[(inBytes[i + 1] & 0xf) << 2];
                bCount++;
                if (bCount >= lineLen) {
                    outBytes[j++] = continuationChar;
                    for (k = 0; k < eolLength; k++) {
                        outBytes[j++] = eol[k];
                    }
                    bCount = 0;
                }
                outBytes[j++] = '=';
                bCount++;
                if (bCount >= lineLen) {
                    outBytes[j++] = continuationChar;
                    for (k = 0; k < eolLength; k++) {
                        outBytes[j++] = eol[k];
                    }
                    bCount = 0;
                }
            }
            else {
                outBytes[j++] = table[(inBytes[i] & 0x3) << 4];
                bCount++;
                if (bCount >= lineLen) {
                    outBytes[j++] = continuationChar;
                    for (k = 0; k < eolLength; k++) {
                        outBytes[j++] = eol[k];
                    }
                    bCount = 0;
                }
                outBytes[j++] = '=';
                bCount++;
                if (bCount >= lineLen) {
                    outBytes[j++] = continuationChar;
                    for (k = 0; k < eolLength; k++) {
                        outBytes[j++] = eol[k];
                    }
                    bCount = 0;
                }
                outBytes[j++] = '=';
                bCount++;
            }
        }
        // The length check stops empty input, which writes no data and no break, from backing up
        // into the prefix.
        if (bCount == 0 && j > prefix.length()) {
            // There is no additional data between the last continuation
            // charaacter.  Remove it so the last line isn't a dangling
            // continuation character.
            j -= eolLength + 1;
        }
        for (i = 0; i < suffix.length(); i++) {
            outBytes[j++] = (byte) suffix.charAt(i);
        }
        // The closing eol is written after the suffix even when there is no data.
        for (i = 0; i < eolLength; i++) {
            outBytes[j++] = eol[i];
        }
        byte[] result = new byte[outLength];
        System.arraycopy(outBytes, 0, result, 0, outLength);
        return result;
    }
}
