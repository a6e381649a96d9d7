package com.norsarix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * These routines are provided for manipulating MIME mail.
 *
 */
public class MimeUtils {

    /**
     * Strips a MIME message body down, deleting "." dot-stuffing (RFC 2821 4.5.2).
     *
     * Given a stream of characters representing a MIME message body
     * per RFC 2821 4.5.2, duplicate periods are filtered down to a single period
     * to remove "." dot-stuffing.
     *
     * Copies <code>length</code> characters from stream
     * <code>in</code> to <code>out</code> stream, and does dotStripping on
     * those characters at the same time.
     *
     * RFC2821 says that <CRLF>..<CRLF> should become <CRLF>.<CRLF>, but NOT that
     * <CRLF>..foo should become <CRLF>.foo. BUT, we do that anyway.
     *
     * @param in the stream of characters containing the filtered data.
     * @param length the number of characters to process.
     * @param out the stream receiving the stripped data.
     */

    public static void dotStrip(InputStream in, int length, OutputStream out) throws IOException {
        int ch;
        // state 0 is mid-line, 1 is just after CR or LF, and 2 is after a line break and one dot.
        int state = 0;

        for (int i = 0; i < length; i++) {
            try {
                // length must not exceed the bytes available; end of stream (-1) is not checked
                // for.
                ch = in.read();

                switch (ch) {
                case '\r':
                case '\n':
                    // CR and LF each count as a line break, so CRLF, LFCR and bare CR or LF all
                    // arm the dot check.
                    state = 1;
                    out.write(ch);
                    break;
                case '.':
                    switch (state) {
                    case 0:
                        // A dot mid-line is written and leaves state at 0. This is why "..\n..."
                        // keeps its first two dots.
                        break;
                    case 1:
                        state = 2; // saw newline - dot
                        break;
                    case 2:
                        // Only the second dot after a break is dropped. A third is written, so
                        // "\n..." becomes "\n..".
                        state = 0;  // saw newline - dot dot - drop the second dot
                        continue;
                    default:
                        continue;
                    }
                    // state 0 or 1: write the dot

                    out.write(ch);
                    break;
                default:
                    state = 0;
                    out.write(ch);
                    break;
                }
            } catch (OutOfMemoryError e) {
                // Let the caller know how many bytes were read before
                // running out of memory.
                throw new BytesReadOutOfMemoryError(e, i+1);
            }
        }
    }

    /**
     * Decodes an incoming file name that is MIME encoded.
     * If it isn't encoded or the encoding isn't supported,
     * returns the text passed in.
     * @param text the text to decodeFileName
     * @return the decoded text if possible, or the input text if not
     */
    public static String decodeFileName(String text) {

        try {
            // decodeWord needs a whole encoded word. Plain names raise ParseException and come
            // back unchanged.
            return MimeUtility.decodeWord(text);

        } catch (UnsupportedEncodingException e) {;
        } catch (ParseException e) {;
        }

        // Not decodable.... just return the string

        return text;

    } // decodeFileName


    /**
     * Encodes an outgoing file name for use in Content-Disposition
     * attachment headers such as Content-Disposition: attachment; filename="filename.txt"
     *
     * In short, this encodes = and any characters that aren't between
     * space (exclusive) and ~ (inclusive) or are reserved as defined in RFC 2822 3.2.1.
     * It then does a comparison test to the original filename and if it isn't
     * equal, adds "=?iso-8859-1?q?" to the front of it and "?=" to the end of it.
     *
     * @param text the text to encodeFileName
     * @return the encoded text
     */
    public static String encodeFileName(String text) {

        // iterate over text translating each character to
        // a = sign followed by the hex value of the character,
        // except for characters that are safely ASCII.

        StringBuffer encoded = new StringBuffer();
        char[] bytes = text.toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Each character is encoded with an '=' leader followed by
            // its hex value. THIS IS NOT CORRECT FOR MULTIBYTE CHARACTERS!

            // Basically, does it need to be encoded:
            if( (bytes[i] <= ' ') ||     // Blank and control;
                (bytes[i] >= 127) ||     // 127(DEL) and >
                ("=() <>@,;:\"/[]?".indexOf(bytes[i]) >= 0)) // forbidden chars
            {
                // Hex is lowercase and unpadded. A space becomes "=20" and '<' becomes "=3c".
                encoded.append("=").append(Integer.toHexString(bytes[i]));
            }
            else
            {
                encoded.append(bytes[i]);
            }
        }

        // If anything was encoded:

        if( !text.equals(encoded.toString()) )
        {
            StringBuffer buffer = new StringBuffer("=?iso-8859-1?q?");
            buffer.append(encoded.toString().replace("_", "=5f"));
            buffer.append("?=");

            encoded = buffer;
        }

        return encoded.toString();

    } // encodeFileName

    private static void testDotStrip(String src, String des) throws Exception {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
	    
	    ByteArrayInputStream in  = new ByteArrayInputStream(src.getBytes());
    	// The test strings are ASCII, so their character count equals the byte count.
    	dotStrip(in, src.length(), out);
    	
    	String result = new String(out.toByteArray());
    	
    	if(!des.equals(result)) {
    		System.err.println("Got \"" + result + 
    				"\" expected \"" + des +"\"");
    		Thread.currentThread().dumpStack();
    		System.exit(1);	
    	}
    	
    	return;
    }
    
    private static void testEncodeDecode(String src) throws Exception {
	    String encoded = encodeFileName(src);
	    // A name that encodes to itself has nothing to decode.
	    if(encoded.equals(src)) return;
	    String result = decodeFileName(encoded);
	    
	    if(!src.equals(result)) {
	    	System.err.println("Decoding \"" + encoded + 
	    			"\" resulted in \"" + result +"\"");
    		Thread.currentThread().dumpStack();
    		System.exit(1);	    	
	    }
    }
    
    /* Test the filename encoder/decoder */
    public static void main(String []args) throws Exception
    {
	    /* Test encode/decode of some filenames that should work */
	    testEncodeDecode("filename.txt");
	    testEncodeDecode("file name.txt");
	    testEncodeDecode("file_name 1.txt");
	    testEncodeDecode("file name.txt");
	    testEncodeDecode("file\"name.txt");
	    
	    /* Tests that dotStrip is working */
	    /* Trivial strip, these should all work. */
    	testDotStrip("\n..",        "\n.");
    	testDotStrip("\r\n..",      "\r\n.");
    	testDotStrip("\n\r..",      "\n\r.");
    	testDotStrip("\r..",        "\r.");
    	// These labels only group cases; nothing breaks to them.
    	testDotStripTwo:
    	{
    	    testDotStrip("\n..\n..",    "\n.\n.");
	    testDotStrip("\r\n..\r\n..","\r\n.\r\n.");
	    testDotStrip("\n\r..\n\r..","\n\r.\n\r.");
	    testDotStrip("\r..\r..",    "\r.\r.");
	   }
    	testStrip:
	    {
    	    testDotStrip("foo\n..bar",      "foo\n.bar");
    	    testDotStrip("foo\r\n..bar",    "foo\r\n.bar");
    	    testDotStrip("foo\n\r..bar",    "foo\n\r.bar");
    	    testDotStrip("foo\r..bar",      "foo\r.bar");
    	}
    	/* Do-no-harms */
    	testTrivial:
    	{
    	    testDotStrip("\n...",        "\n..");
    	    testDotStrip("\r\n...",      "\r\n..");
    	    testDotStrip("\n\r...",      "\n\r..");
    	    testDotStrip("\r...",        "\r..");
    	    testDotStrip(".",            ".");
    	    testDotStrip("..",            "..");
    	    testDotStrip("..\n...",      "..\n..");
    	}
    	testAgain:
    	{
    	    testDotStrip("foo\n..bar\n..foo",      "foo\n.bar\n.foo");
    	    testDotStrip("foo\r\n..bar\n..foo",    "foo\r\n.bar\n.foo");
    	    testDotStrip("foo\n\r..bar\n..foo",    "foo\n\r.bar\n.foo");
    	    testDotStrip("foo\r..bar\n..foo",      "foo\r.bar\n.foo");
    	}
    	/* If we've gotten this far, we didn't exit, so all tests passed */                

        System.out.println("All tests successful");
    }

}
