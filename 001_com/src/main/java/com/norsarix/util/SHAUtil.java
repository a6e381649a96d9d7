/*
 * Computes SHA-1 digests of strings through the CryptoUtils digest factory and returns raw bytes
 * or a Base64 string. A command-line entry point prints the Base64 form of one argument.
 */
package com.norsarix.util;

import com.norsarix.sec.CryptoUtils;
import com.sun.mail.util.BASE64EncoderStream;

import java.security.MessageDigest;

/**
 * Simple app that takes one argument and returns the "SHA1" checksum
 * of the argument.
 */
public class SHAUtil {
  public static final String Ident = "$Id: SHAUtil.java,v 1.3 2008-07-09 21:20:25 asmith Exp $";

  /**
   * Any failure is swallowed and yields null. The digest bytes are turned into a String and
   * converted back to bytes inside base64Encode before encoding.
   */
  public static String SHA1(String data) {
    byte[] result = null;
    String encodeString = null;
    try {
      String retString = null;
      byte[] b = StringConversion.stringToBytes(data);
      MessageDigest sha1 = CryptoUtils.getMessageDigestInstance("sha1");
      sha1.update(b);
      result = sha1.digest();
      retString = StringConversion.bytesToString(result);
      encodeString = base64Encode(retString);
    } catch (Exception ex) {
    }
    return encodeString;
  }

  /**
   * Returns null instead of throwing if the digest cannot be made.
   */
  public static byte[] SHA(String data) {
    byte[] result = null;
    try {
      byte[] b = StringConversion.stringToBytes(data);
      MessageDigest sha1 = CryptoUtils.getMessageDigestInstance("sha1");
      sha1.update(b);
      result = sha1.digest();
    }
    catch (Exception ex) {
    }
    return result;
  }

  private static String base64Encode(String data) {
    return StringConversion.bytesToString(BASE64EncoderStream.encode(StringConversion.stringToBytes(data)));
  }

  /**
   * Hashes with PostXUtil.SHA1, whose result is already a String, then Base64-encodes it. A wrong
   * argument count prints usage and exits with status 1.
   */
  public static void main(String[] argv) {
    if (1 != argv.length) {
      System.out.println("Usage: java com.norsarix.util.SHAUtil String");
      System.exit(1);
    }
    String encString = base64Encode(PostXUtil.SHA1(argv[0]));
    System.out.println(encString);
  }

}
