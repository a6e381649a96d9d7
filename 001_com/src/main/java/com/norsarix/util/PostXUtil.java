package com.norsarix.util;

import com.norsarix.sec.CryptoUtils;
import com.sun.mail.util.BASE64EncoderStream;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

// Class that contains some miscellaneous utilities.
//   Mostly for hashing.
public class PostXUtil {
    public static final String Ident = "$Id: PostXUtil.java,v 1.8 2015-02-16 23:08:03 jdoe Exp $";

    /**
     * Get the SHA-1 digest of some data.
     */
    public static String SHA1(/*@ non_null @*/ String in) {
        return SHA1(in,0,in.length());
    } //@ nowarn Post;

    /**
     * Get the SHA-1 digest of a substring of some data.
     */
    public static String SHA1(/*@ non_null @*/ String in, int start, int end) {
        return SHA1(in, start, end, "UTF-8");
    } //@ nowarn Post;

    public static String SHA1(/*@ non_null @*/ String in, String encoding) {
        return SHA1(in,0,in.length(),encoding);
    } //@ nowarn Post;

    /**
     * Converts only the characters from start up to end with the given encoding, hashes them, and
     * turns the digest bytes back into a String with StringConversion.bytesToString. Any failure,
     * such as an unknown encoding, prints the stack trace and returns null.
     */
    public static String SHA1(/*@ non_null @*/ String in, int start, int end, String encoding) {       
        try {
            return StringConversion.bytesToString(SHA1(StringConversion.stringToBytes(in, start, end, encoding)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    } //@ nowarn Post;

    /**
     * This uses the same lookup as the other digests, so it returns null if "CRC-32" raises
     * NoSuchAlgorithmException.
     */
    public static byte[] crc32(/*@non_null*/ byte[] in) {
        return digest("CRC-32", in);
    }

    /**
     * Get the SHA-1 digest of some data.
     */
    public static /*@ non_null  */ byte[] SHA1(/*@ non_null @*/ byte[] in) {
        return SHA1(in,0,in.length);
    } //@ nowarn Post;
    
    /**
     * Get the SHA-1 digest of some data.
     */
    public static/*@ non_null @*/ byte[] SHA1(/*@ non_null @*/ byte[] in, int start, int end) {
        return digest("SHA-1", in, start, end);
    } //@ nowarn Post;
    
    /**
     * Get the SHA-256 digest of some data.
     */
    public static /*@ non_null  */ byte[] SHA256(/*@ non_null @*/ byte[] in) {
        return SHA256(in,0,in.length);
    } //@ nowarn Post;
    
    /**
     * Get the SHA-256 digest of some data.
     */
    public static/*@ non_null @*/ byte[] SHA256(/*@ non_null @*/ byte[] in, int start, int end) {
        return digest("SHA-256", in, start, end);
    } //@ nowarn Post;
    
    public static/*@ non_null @*/ byte[] digest(/*@ non_null @*/ String algorithm, /*@ non_null @*/ byte[] in) {
        return digest(algorithm, in, 0,in.length);
    } //@ nowarn Post;
    
    /**
     * A negative start or end counts back from the end of the array, and end is exclusive. For
     * example, with a length of 10, a start of -4 and an end of -1 hash bytes 6 to 8.
     */
    public static/*@ non_null @*/ byte[] digest(/*@ non_null @*/ String algorithm, /*@ non_null @*/ byte[] in, int start, int end) {
        if (start < 0) {
            start += in.length;
        }
        if (end < 0) {
            end += in.length;
        }
        // The range is checked after the negative values are adjusted. A value that is still
        // negative, or an end past the array, throws here instead of inside MessageDigest.
        if (start < 0 || end < start || in.length < end) {
            throw new IndexOutOfBoundsException();
        }
        try {
            /*@ non_null @*/MessageDigest md = CryptoUtils.getMessageDigestInstance(algorithm);
            md.update(in,start,end-start);
    		return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The non_null annotation notwithstanding, an unavailable algorithm yields null.
            return null;
        }
    } //@ nowarn Post;

    public static String base64Encode(String data) {
        return StringConversion.bytesToString(BASE64EncoderStream.encode(StringConversion.stringToBytes(data)));
    }
    
	public static byte /*@nullable*/ [] getBytes(/*@nullable*/ byte[] data) {
		if (data == null) {
			return null;
		}
		return getBytes(data,0, data.length);
	}
	
	/**
	 * The third argument is a byte count, not an end index. System.arraycopy throws if startPos
	 * plus offset runs past data.
	 */
	public static byte /*@nullable*/ [] getBytes(/*@nullable*/ byte[] data, int startPos, int offset) {
		if (data == null) {
			return null;
		}
    	byte[] ret=new byte[offset];
    	System.arraycopy(data, startPos, ret, 0, offset);
		return ret;
	}

    /**
     * Base64 text is ASCII, so the default charset used by getBytes() does not change the decoded
     * bytes.
     */
    public static byte[] decode(String data) throws Exception {
        Base64 b64 = new Base64();
        return b64.decode(data.getBytes());
    }
    
    public static String decodeAsString(String data) throws Exception {
        Base64 b64 = new Base64();
        byte[] b = b64.decode(data.getBytes());
        return StringConversion.bytesToString(b);
        
    }

    /**
     * Any port whose value modulo 1000 is 80 gives "http". For example, "h:80" and "h:8080" give
     * "http", while "h:443", "h" and a non-numeric port give "https".
     */
    public static String getScheme(String hostAndPort) {
        String scheme = "https";
        int i = hostAndPort.lastIndexOf(':');
        if (i != -1) {
            try {
                i = Integer.parseInt(hostAndPort.substring(i + 1));
                if ((i % 1000) == 80) {
                    scheme = "http";
                }
            } catch (NumberFormatException ex) {
            }
        }
        return scheme;
    }
    
    
  	/**
  	 * Compare two byte arrays for equality.
  	 * 
  	 * @param a byte array
  	 * @param b byte array
  	 * @return true if arrays are equal; false otherwise
  	 */
  	public static /*pure*/ boolean isEqual(/*@nullable*/ byte[] a, /*@ nullable*/byte[] b) {
  			// Two null arrays compare equal, and a null array never equals a non-null one.
  			return Arrays.equals(a, b);
  	}
    
  	/**
  	 * Compare ranges of two byte arrays for equality.
  	 * 
  	 * @param a byte array
  	 * @param b byte array
  	 * @return true if the ranges are equal; false otherwise
  	 */
  	public static /*pure*/ boolean isEqual(/*@nullable*/ byte[] a, int aStart, /*@nullable*/ byte[] b, int bStart, int length) {
  		// A negative start counts back from the end, as in digest(). An out-of-range range returns
  		// false instead of throwing, and a length of 0 is always true once the starts are valid.
  		if (aStart < 0) {
  		    aStart += a.length;
  		}
  		if (bStart < 0) {
  		    bStart += b.length;
  		}
  		if (aStart < 0 || a.length<aStart+length || bStart < 0 || b.length<bStart+length) {
  		    return false;
  		}
		for (int i = 0; i < length; i++) {
			if (a[i+aStart] != b[i+bStart]) {
				return false;
			}
		}
		return true;
  }

  	/**
  	 * Compare two arrays of chars
  	 * 
  	 * @param a char array
  	 * @param b char array
  	 * @return true if arrays are equal; false otherwise
  	 */
  	public static /*pure*/ boolean isEqual(/*@nullable*/ char[] a, /*@nullable*/ char[] b) {
  			return Arrays.equals(a, b);
  	}
    
  	/**
  	 * Compare ranges of two arrays of chars
  	 * 
  	 * @param a char array
  	 * @param b char array
  	 * @return true if the ranges are equal; false otherwise
  	 */
  	public static /*pure*/ boolean isEqual(/*@nullable*/ char[] a, int aStart, /*@nullable*/ char[] b, int bStart, int length) {
  		// Same rules as the byte version: negative starts count from the end, and out-of-range
  		// input returns false.
  		if (aStart < 0) {
  		    aStart += a.length;
  		}
  		if (bStart < 0) {
  		    bStart += b.length;
  		}
  		if (aStart < 0 || a.length<aStart+length || bStart < 0 || b.length<bStart+length) {
  		    return false;
  		}
		for (int i = 0; i < length; i++) {
			if (a[i+aStart] != b[i+bStart]) {
				return false;
			}
		}
		return true;
  }
  		
  	/**
  	 * Mark byte array as null, and zero the elements of the array first.
  	 */
    public static /*@ nullable */ byte[] zero(/*@ nullable */byte[] a) {
    	if (a != null) {
    		Arrays.fill(a, (byte) 0);
    	}
    	return null;
    }
    
}
