/*
 * Turns an envelope payload, given as JSON or as markup, into an EnvelopePayload, decrypts its
 * contents and can write the parts to disk. parsePayload picks the format and hands markup to a
 * TagSoup SAX parser with EnvelopeSAXHandler. decryptPayload splits the encoded data array into
 * key blocks, encrypted data and clear data, and may ask a key server for a session key. It then
 * uses decryptData and checkHash to recover and verify the bytes, builds one TOC entry per element
 * of the payload's "toc" field and localizes message bar text on the way. savePayload writes those
 * entries to a directory, optionally encrypting each file, then builds a frame set or embeds the
 * main message in the message bar by byte-level placeholder substitution; the key server helpers
 * build a KeyServerClient request and reduce its response map to a key, a secure name and a logout
 * URL.
 */
package com.norsarix.evp.opener;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.evp.EnvelopeTextCache;
import com.norsarix.evp.builder.TOC;
import com.norsarix.mail.util.Base64Encoder;
import com.norsarix.sdk.envelope.KeystoreStatusCodes;
import com.norsarix.sec.CryptoUtils;
import com.norsarix.sec.algorithms.AES;
import com.norsarix.sec.algorithms.ARC4;
import com.norsarix.util.FileUtils;
import com.norsarix.util.InvalidCRCException;
import com.norsarix.util.InvalidPasswordException;
import com.norsarix.util.JavaScript;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.RegisteredEnvelopeException;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;
import com.norsarix.util.UUID;
import com.norsarix.util.ZlibUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;
import org.ccil.cowan.tagsoup.jaxp.SAXParserImpl;
import org.xml.sax.SAXException;

/**
 * Provides utility methods for parsing and decrypting EnvelopePayload objects
 * or retrieving a TOC.
 * @see EnvelopePayload
 */
public class EnvelopeOpener
{
  public static final String Ident = "$Id: EnvelopeOpener.java,v 1.48 2015-03-31 15:55:28 devuser Exp $"; //$NON-NLS-1$

  private static final Logger log = Logger.getLogger(EnvelopeOpener.class);
  /**
   * Three alternatives, tried in order. First: an id attribute naming messageBar plus a capital
   * letter, through '>' and the text up to the next '<'; group 2 is the attribute through '>',
   * group 5 the id name, group 6 the '<'. Second: value= or name= holding ReplyAll, Reply or
   * Forward; group 8 is the attribute with '=', group 11 the word. Third: an altImg id followed by
   * alt= and a value; group 12 runs through alt=, group 14 is the id name. Back references make
   * each closing quote match its opening one; DOTALL lets the alt value span lines.
   */
  private static final Pattern messageBarTextPattern = Pattern.compile( // @formatter:off
    "((id=(([\"']?)(messageBar[A-Z][A-z]*)(?:\\4)[^>]*)>)[^<]*(<))" + //$NON-NLS-1$
    "|" + //$NON-NLS-1$
    "(((value|name)=)([\"']?)(ReplyAll|Reply|Forward)(?:\\10))" + //$NON-NLS-1$
    "|" + //$NON-NLS-1$
    "(id=([\"']?)(altImg[A-Z][a-z]*)(?:\\13)\\s+alt=)([\"']?)(.*?)(?:\\15)", //$NON-NLS-1$
    Pattern.DOTALL
  ); // @formatter:on
  /**
   * Prepended to the matched Reply, ReplyAll or Forward word to form the message text key, so
   * name='Reply' looks up messageBarReply.
   */
  private static final String MESSAGE_BAR_PREFIX = "messageBar";
  /**
   * A matched id element whose text contains this is a password-expiry warning element, filled
   * only while the warning is active.
   */
  private static final String PSWD_EXP_WARN_PREFIX = "PswdExpWarnMsgHead";
  /**
   * Within a warning element, this substring selects the element whose text becomes the number of
   * days.
   */
  private static final String PSWD_EXP_WARN_DAYS = "HeadB";
  /**
   * Within a warning element, this substring selects the element that also gets the expiry link as
   * an href.
   */
  private static final String PSWD_EXP_WARN_LINK = "HeadD";

  /**
   * Only static methods are offered, so no instances are created.
   */
  private EnvelopeOpener()
  {
  }

  /**
   * Returns null when the text cannot be parsed. With decrypt set, decryption runs with no
   * password, so encrypted data is only opened when the payload names a key server that supplies a
   * session key.
   */
  public static EnvelopePayload parsePayload(String s, boolean decrypt)
  {
    EnvelopePayload ep = parsePayload(s);
    if (ep == null)
      return null;

    if (decrypt)
      return decryptPayload(ep);
    else
      return ep;
  }

  /**
   * Returns null when the text cannot be parsed; exceptions from decryption, such as a bad
   * password, reach the caller.
   */
  public static EnvelopePayload parsePayload(String s, String password)
  {
    EnvelopePayload ep = parsePayload(s);
    if (ep == null)
      return null;
    return decryptPayload(ep, password);
  }

  /**
   * The locale preference is settled before decryption because decryptPayload reads it to decide
   * whether message bar text is localized; a value from the envelope wins over the "lp" parameter.
   */
  public static EnvelopePayload parsePayload(String s, String password, Map params, boolean sessionkey, boolean decrypt, String keyServerURL, Proxy proxy)
  {
    EnvelopePayload ep = parsePayload(s);
    if (ep == null)
      return null;

    String localePreference = ep.getLocalePreference();
    if (localePreference == null && params != null)
    {
      // Only a non-empty "lp" value is stored; an empty one leaves the preference null and the
      // message bar text as it is.
      localePreference = (String) params.get("lp");
      if (!StringConversion.isEmpty(localePreference))
      {
        ep.setLocalePreference(localePreference);
      }
    }

    if (decrypt)
      return decryptPayload(ep, password, sessionkey, params, keyServerURL, proxy);
    else
      return ep;
  }

  /**
   * Derives the envelope password from a master key base. Despite its name, envelopeFile is parsed
   * as payload text, not opened as a path. The SHA-1 of masterKeyBase keys an ARC4 cipher that
   * encrypts rid followed by msgID; the SHA-1 of that output, base64-encoded, is the password
   * given to decryptPayload. Without a rid field the password stays null and decryptPayload runs
   * without one. Returns null when the text cannot be parsed.
   */
  public static EnvelopePayload decryptWithMasterKeyBase(String envelopeFile, String masterKeyBase)
  {
    EnvelopePayload ep = parsePayload(envelopeFile);
    if (ep == null)
      return null;

    String msgID = ep.getMsgID();
    String rid = ep.getFieldValue("rid");
    String key = null;
    if (rid != null)
    {
      String mk = rid + msgID;
      ARC4 a = new ARC4(StringConversion.stringToBytes(PostXUtil.SHA1(masterKeyBase)), 0, true);
      byte[] k = a.arraycrypt(StringConversion.stringToBytes(mk));
      a.wipe();
      key = new String(Base64Encoder.encode(PostXUtil.SHA1(k)));
    }
    return decryptPayload(ep, key);
  }

  // Removes every occurrence of c from s, unless c does not occur within the
  //  first n + 1 characters, in which case s is returned unchanged.
  public static String removeCharIfInN(String s, char c, int n)
  {
    StringBuffer r = new StringBuffer();
    boolean found = false;
    int l = s.length();
    for (int i = 0; i < l; i++)
    {
      if (s.charAt(i) != c)
      {
        r.append(s.charAt(i));
      }
      else
        found = true;
      // The test runs after character i is handled, so with n = 100 a match at index 101 still
      // counts and the first early return can only happen at index n + 1. Strings of n + 1 or
      // fewer characters are always filtered, which leaves them unchanged when c is absent.
      if ((i > n) && (!found))
        return s;
    }
    return r.toString();
  }

  /**
   * Returns null when either parser rejects the text; a null payload throws NullPointerException.
   * A leading "%7B" is the percent-encoded '{', so URL-encoded JSON is decoded first so that it
   * can take the JSON branch; any other text is parsed as markup.
   */
  public static EnvelopePayload parsePayload(String payload)
  {
    if (payload.startsWith("%7B")) // Starts with a percent encoded curly brace
      payload = URLCode.decode(payload, 1);

    EnvelopePayload ep;
    if (payload.startsWith("{"))
    {
      ep = parseJSON(payload);
    }
    else
    {
      ep = parseEnvelope(new EncodedInputSource(payload));
    }
    return ep;
  }

  /**
   * The JSON text must describe an object, which is converted to a Map and wrapped. A
   * ParseException is logged and turned into null, while a top-level value that is not a Map fails
   * the cast with ClassCastException.
   */
  private static EnvelopePayload parseJSON(String json)
  {
    try
    {
      Map payloadMap = (Map) JavaScript.javaScriptToObject(json);
      return new EnvelopePayload(payloadMap);
    }
    catch (ParseException e)
    {
      log.warn("Error while parsing JSON payload: ", e);
      return null;
    }
  }

  /**
   * Failures to open the file throw IOException to the caller, and the stream is closed in finally
   * even when parsing fails; parse errors themselves come back as null from
   * parseEnvelope(EncodedInputSource).
   */
  public static EnvelopePayload parseEnvelope(File envelope, String encoding) throws IOException
  {
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(new FileInputStream(envelope));
      return parseEnvelope(in, encoding);
    }
    finally
    {
      if (in != null)
        in.close();
    }
  }

  /**
   * Parses a byte array into an EnvelopePayload object.
   * @param envelope A byte array containing the envelope to parse
   * @param encoding The encoding of the text in the byte array
   * @return An EnvelopePayload containing the parsed envelope
   */
  public static EnvelopePayload parseEnvelope(byte[] envelope, String encoding)
  {
    InputStream in = null;
    try
    {
      in = new ByteArrayInputStream(envelope);
      return parseEnvelope(in, encoding);
    }
    catch (IOException e)
    {
      // A ByteArrayInputStream performs no real I/O, so this path only logs and returns null; an
      // error on close is ignored.
      log.fatal("IOException from a ByteArrayInputStream.  This should not happen.", e);
      return null;
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Parses an InputStream into an EnvelopePayload object.
   * @param in An InputStream containing the envelope to parse
   * @param encoding The encoding of the text in the stream, ISO-8859-1 if null
   * @return An EnvelopePayload containing the parsed envelope
   */
  public static EnvelopePayload parseEnvelope(InputStream in, String encoding) throws IOException
  {
    if (encoding == null)
      encoding = "ISO-8859-1";
    return parseEnvelope(new EncodedInputSource(in, encoding));
  }

  /**
   * TagSoup's JAXP parser accepts loosely formed markup, so the events still reach
   * EnvelopeSAXHandler, which collects the fields that getEnvelopePayload returns. SAX and read
   * errors are logged and yield null; the source is closed only when parsing succeeds.
   */
  public static EnvelopePayload parseEnvelope(EncodedInputSource in)
  {
    try
    {
      EnvelopeSAXHandler envelopeHandler = new EnvelopeSAXHandler();
      SAXParserImpl.newInstance(null).parse(in, envelopeHandler);
      in.close();

      return envelopeHandler.getEnvelopePayload();
    }
    catch (SAXException e)
    {
      log.error("Error parsing envelope", e);
    }
    catch (IOException e)
    {
      log.error("Error reading envelope", e);
    }
    return null;
  }

  /**
   * These overloads all end in the nine-argument decryptPayload, filling in no session key, no
   * parameters, no key server URL, no HTTP configuration and an empty opener key server host. An
   * empty host has no contents, so the host comparison there is skipped.
   */
  public static EnvelopePayload decryptPayload(EnvelopePayload ep)
  {
    return decryptPayload(ep, null, false, null, null, "", null);
  }

  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password)
  {
    return decryptPayload(ep, password, false, null, null, "", null);
  }

  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean sessionKey)
  {
    return decryptPayload(ep, password, sessionKey, null, null, "", null);
  }

  /**
   * Same defaults as above, but the caller's parameters, key server URL and proxy are passed on.
   */
  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean sessionKey, Map params, String keyServerURL, Proxy proxy)
  {
    return decryptPayload(ep, password, sessionKey, params, keyServerURL, "", proxy);
  }

  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean sessionKey, Map params, String keyServerURL, Proxy proxy, Map httpParams)
  {
    return decryptPayload(ep, password, sessionKey, params, keyServerURL, "", proxy, httpParams);
  }

  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean sessionKey, Map params, String keyServerURL, Proxy proxy, File httpConnectionConfig)
  {
    return decryptPayload(ep, password, sessionKey, params, keyServerURL, "", proxy, httpConnectionConfig);
  }

  /**
   * Adds the opener's own key server host, which is compared with the envelope's host to pick the
   * configured URL or the envelope's own.
   */
  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean sessionKey, Map params, String keyServerURL, String openerKeyserverHost, Proxy proxy)
  {
    return decryptPayload(ep, password, sessionKey, params, keyServerURL, openerKeyserverHost, proxy, null, null);
  }

  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean hasSessionKey, Map params, String keyServerURL, String openerKeyserverHost, Proxy proxy, Map httpParams)
  {
    return decryptPayload(ep, password, hasSessionKey, params, keyServerURL, openerKeyserverHost, proxy, null, httpParams);
  }

  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean hasSessionKey, Map params, String keyServerURL, String openerKeyserverHost, Proxy proxy,
    File httpConnectionConfig)
  {
    return decryptPayload(ep, password, hasSessionKey, params, keyServerURL, openerKeyserverHost, proxy, httpConnectionConfig, null);
  }

  /**
   * Returns the HTML-escaped message text for key, escaping each source text once per cache.
   * Misses are not cached, so a missing key is looked up in source every time and yields null,
   * which callers take as "keep the matched text".
   */
  private static String getCachedMessage(String key, Map cache, Map source)
  {
    String value = (String) cache.get(key);
    if (value == null)
    {
      String str = (String) source.get(key);
      if (str != null)
      {
        value = StringConversion.HTMLEscape(str);
        cache.put(key, value);
      }
    }
    return value;
  }

  /**
   * Splits ep's encoded data, obtains the password or session key, decrypts and verifies the data
   * and rebuilds ep's TOC entries; ep is changed in place and returned. Throws
   * InvalidPasswordException when no key opens the envelope and InvalidCRCException when a digest
   * does not verify. RegisteredEnvelopeException from the key server is passed on with ep
   * attached. With a null password and no key server lookup, only clear data is recovered.
   */
  public static EnvelopePayload decryptPayload(EnvelopePayload ep, String password, boolean hasSessionKey, Map params, String keyServerURL, String openerKeyserverHost, Proxy proxy,
    File httpConnectionConfig, Map httpParams)
  {
    String[] d = ep.getData();
    // Without a segments field, d[0] is the only key block, d[1] the encrypted data and d[2] the
    // clear data. Segments of {2, 1, 3} give seg_keys = 2, enc_end = 3 and clr_end = 6: d[0] and
    // d[1] are key blocks, d[2] is encrypted data and d[3] to d[5] are clear data.
    int seg_keys = 1;
    int enc_end = 2;
    int clr_end = 3;

    ep.getName();
    String msgID = ep.getMsgID();
    String[] sessionKey = null;

    int[] segments;
    if ((segments = ep.getSegments()) != null)
    {
      seg_keys = segments[0];
      enc_end = seg_keys + segments[1];
      clr_end = enc_end + segments[2];
    }

    // Elements of d past clr_end are ignored, and slots that d does not reach stay null.
    String[] passwords = new String[seg_keys];
    String[] enc_data = new String[enc_end - seg_keys];
    String[] clr_data = new String[clr_end - enc_end];

    boolean passwordExpWarnActive = false;
    String passwordExpWarnDays = "-1";
    String pswdExpLink = null;

    // loop through the data elements
    try
    {
      // Each element is stripped of spaces, decoded with PostXUtil.decode and held as a String,
      // which later steps turn back into bytes with StringConversion.stringToBytes. A decoding
      // failure ends the loop and is only logged, so the remaining slots stay null.
      for (int i = 0; i < d.length; i++)
      {
        String s = d[i];
        // remove spaces if one occurs within the first 100 characters
        s = removeCharIfInN(s, (char) 0x20, 100);

        s = StringConversion.bytesToString(PostXUtil.decode(s));
        if (i < seg_keys)
        {
          passwords[i] = s;
        }
        else if (i < enc_end)
        {
          enc_data[i - seg_keys] = s;
        }
        else if (i < clr_end)
        {
          clr_data[i - enc_end] = s;
        }
      }
    }
    catch (Exception e)
    {
      log.warn("Unable to decode data: " + e.getMessage());
    }

    // Bit 0x1 marks compressed encrypted data, undone in decryptData, and bit 0x2 marks compressed
    // clear data, undone after the clear blocks are joined. The "cryptCompressed" and
    // "plainCompressed" fields can set these bits on top of the payload's own flags.
    long flags = ep.getFlags();
    if (ep.fieldValueEquals("plainCompressed", "1")) flags |= 0x2L;
    if (ep.fieldValueEquals("cryptCompressed", "1")) flags |= 0x1L;

    // The key server is consulted only when the caller has no session key and the envelope names a
    // key server host. With an opener host configured, the host names are compared without ports
    // and ignoring case: a match sends the request to keyServerURL, otherwise to the envelope's
    // own scheme and host. For example an opener host "ks:8443" and an envelope host "KS" match.
    // Without an opener host, a configured keyServerURL is used, else the envelope's host.
    if (!hasSessionKey && ep.hasField("keyserverhost"))
    {
      String evpKeyserverHost = ep.getKeyServerHost();
      String keyserverhost = null;

      String externalKeyserverHost = ep.getScheme() + "://" + evpKeyserverHost;

      if (log.isDebugEnabled())
      {
        log.debug("Trying to determine which keyserver URL to use...");
        log.debug("Configured keyserver URL: " + keyServerURL);
        log.debug("Configured keyserver host: " + openerKeyserverHost);
      }

      if (log.isInfoEnabled())
        log.info("Keyserver host from envelope: " + evpKeyserverHost);

      if (StringConversion.hasContents(openerKeyserverHost))
      {
        int openerPort = openerKeyserverHost.indexOf(':');
        int evpPort = evpKeyserverHost.indexOf(':');
        String openerHostNoPort = (openerPort == -1) ? openerKeyserverHost : openerKeyserverHost.substring(0, openerPort);
        String evpHostNoPort = (evpPort == -1) ? evpKeyserverHost : evpKeyserverHost.substring(0, evpPort);
        if (openerHostNoPort.equalsIgnoreCase(evpHostNoPort))
          keyserverhost = keyServerURL;
        else
          keyserverhost = externalKeyserverHost;
      }
      else if (StringConversion.hasContents(keyServerURL))
      {
        keyserverhost = keyServerURL;
      }
      else
      {
        keyserverhost = externalKeyserverHost;
      }

      if (log.isDebugEnabled())
      {
        log.debug("Using internal key server host " + keyserverhost);
        log.debug("Using external key server host " + externalKeyserverHost);
      }

      try
      {
        // processKeyServerRequest also stores the response and its session ID in ep. The warning
        // is enabled only by the exact text "true", and the days value stays "-1" unless the
        // response supplies one. getSessionKey reduces the response to {key, secure name, logout
        // URL}, building the logout URL from the envelope's host even when the request went to the
        // configured URL.
        Map keyServerResponse = processKeyServerRequest(keyserverhost, msgID, password, params, proxy, httpConnectionConfig, httpParams, ep);

        String credentialsExpiredWarning = (String) keyServerResponse.get("credentialsExpiredWarning");
        if (StringConversion.hasContents(credentialsExpiredWarning) && credentialsExpiredWarning.equals("true"))
          passwordExpWarnActive = true;
        String credentialsExpiredDays = (String) keyServerResponse.get("credentialsExpiredDays");
        if (StringConversion.hasContents(credentialsExpiredDays))
          passwordExpWarnDays = credentialsExpiredDays;

        pswdExpLink = (String) keyServerResponse.get("pswdExpLink");
        sessionKey = getSessionKey(keyServerResponse, externalKeyserverHost);
      }
      catch (RegisteredEnvelopeException e)
      {
        // ep is attached so the caller can still reach the parsed payload along with the key
        // server's status.
        e.setPayload(ep);
        // Don't re-wrap these!
        throw e;
      }
      // The session key replaces the password, and hasSessionKey makes decryptData use it directly
      // instead of unwrapping a key block. A response that was not an error but carried no usable
      // key yields all nulls and ends here as InvalidPasswordException.
      if ((sessionKey == null) || (password = sessionKey[0]) == null)
        throw new InvalidPasswordException("Bad Password");
      hasSessionKey = true;
    }

    byte[] decryptedData = null;
    // Without a password decryptedData stays null, and TOC entries flagged 0x1 then receive null
    // data.
    if (password != null)
    {
      try
      {
        // Decrypt encrypted data
        decryptedData = decryptData(ep, passwords, enc_data, flags, password, hasSessionKey);
      }
      catch (InvalidCRCException e)
      {
        // On a digest failure the length of every raw element and every split segment is logged
        // before the exception is rethrown unchanged.
        StringBuffer b = new StringBuffer();
        b.append('[');
        int i;
        for (i = 0; i < d.length; i++)
        {
          if (i != 0)
            b.append(", ");
          b.append(d[i].length());
        }
        b.append(']');

        log.warn("Hash check failed for data: " + b);

        for (i = 0; i < passwords.length; i++)
          log.warn("  passwords[" + i + "]: " + passwords[i].length() + " long");
        for (i = 0; i < enc_data.length; i++)
          log.warn("  enc_data[" + i + "]: " + enc_data[i].length() + " long");
        for (i = 0; i < clr_data.length; i++)
          log.warn("  clr_data[" + i + "]: " + clr_data[i].length() + " long");

        throw e;
      }
    }

    // Concatenate all the plaintext data together
    byte[] p = new byte[0];
    // Every clear block starts with a digest of the rest; checkHash strips and verifies it, and
    // the verified parts are joined in order. Clear data is checked even when nothing was
    // decrypted, and a failing block is logged with at most its first 16 bytes in hex before
    // InvalidCRCException is thrown.
    for (int i = 0; i < clr_data.length; i++)
    {
      byte[] o = checkHash(ep.getDataVerificationAlgorithmName(), StringConversion.stringToBytes(clr_data[i]));
      if (o == null)
      {
        log.warn("Hash check of plaintext data[" + i + "] failed");
        log.warn("  Verification alg: " + ep.getDataVerificationAlgorithmName());
        int len = clr_data[i].length();
        log.warn("  clr_data[" + i + "].length: " + len);
        if (len > 0)
        {
          if (len > 16)
            len = 16;
          log.warn("  clr_data[" + i + "][:" + len + "]: " + StringConversion.bytesToHexString(StringConversion.stringToBytes(clr_data[i].substring(0, len))));
        }

        throw new InvalidCRCException("Bad plaintext hash");
      }
      p = byteAppend(p, o);
    }

    // Decompression runs once on the joined result, so one compressed stream may span several
    // clear blocks.
    if ((flags & 0x2L) != 0)
      p = ZlibUtils.decompress(p);

    // Each toc element is an array of name, type, HTML description, text description, flags,
    // {offset, length} and optionally the original file name and the encoding. Each entry receives
    // the whole decrypted or clear buffer together with its offset and length.
    Object[] tocArray = (Object[]) ep.getFieldMap().get("toc");
    boolean isAttachment = false;
    TOC t = null;
    Vector toc = new Vector();
    for (int i = 0; i < tocArray.length; i++)
    {
      Object[] tocElem = (Object[]) tocArray[i];
      String tocName = (String) tocElem[0];
      int tocType = ((Number) tocElem[1]).intValue();
      String tocHTMLDesc = (String) tocElem[2];
      String tocTextDesc = (String) tocElem[3];
      int tocFlags = ((Number) tocElem[4]).intValue();
      Object[] tocLengths = (Object[]) tocElem[5];
      int tocOffset = ((Number) tocLengths[0]).intValue();
      int tocLength = ((Number) tocLengths[1]).intValue();
      String tocOrigName = (tocElem.length > 6) ? (String) tocElem[6] : null;
      String tocEncoding = (tocElem.length > 7) ? ((String) tocElem[7]) : null;

      // type 4 is the message bar; flags 0x2, 0x8 and 0x10 mark non-attachments
      isAttachment = ((tocType != 4) && ((tocFlags & 0x1a) == 0x0));

      // flag 0x1 marks data taken from the encrypted part
      byte[] tocData;
      if ((tocFlags & 1) != 0)
        tocData = decryptedData;
      else
        tocData = p;

      // A nameless entry gets a fresh UUID name, with ".html" for type 1, ".txt" for type 3 and no
      // extension otherwise.
      if (tocName == null)
      {
        String extension = "";
        if (tocType == 1)
          extension = ".html";
        else if (tocType == 3)
          extension = ".txt";
        tocName = UUID.getUUID() + extension;
      }

      t = new TOC(tocName, tocType, tocHTMLDesc, tocTextDesc, tocFlags, tocData, i, tocOffset, tocLength);

      // Message bar text is localized only when both a locale preference and a message text map
      // exist. Each regex match is rebuilt from its groups and the localized text, and
      // appendReplacement copies the text between matches unchanged.
      if (tocType == 4)
      {
        String locale = ep.getLocalePreference();
        Map messageBarText = ep.getMessageBarText();
        if (locale != null && messageBarText != null)
        {
          Map cache = new HashMap();
          StringBuffer buf = new StringBuffer();
          String tocText = t.getDataAsString();
          Matcher m = messageBarTextPattern.matcher(tocText);

          // Parameters override the key server here: a "credentialsExpiredWarning" of "true" turns
          // the warning on with the days from "credentialsExpiredDays", any other value turns it
          // off, and an absent one keeps what the key server said.
          if (params != null && params.get("credentialsExpiredWarning") != null)
          {
            if ("true".equals(params.get("credentialsExpiredWarning")))
            {
              passwordExpWarnActive = true;
              passwordExpWarnDays = (String) params.get("credentialsExpiredDays");
            }
            else
              passwordExpWarnActive = false;
          }

          while (m.find())
          {
            String message;
            String replacement = m.group(0);
            // The match starts at "id=", so the tag name before it is kept and only the text
            // between '>' and '<' changes: id=messageBarReply>Reply< becomes id=messageBarReply>
            // plus the escaped text for messageBarReply plus '<'. Warning elements are emptied
            // while the warning is off; while it is on, the days element shows the day count, the
            // link element also gets an href, and the rest get their localized text.
            if (m.group(1) != null)
            {
              if (replacement.contains(PSWD_EXP_WARN_PREFIX))
              {
                if (passwordExpWarnActive)
                {
                  if (replacement.contains(PSWD_EXP_WARN_DAYS))
                    replacement = m.group(2) + passwordExpWarnDays + m.group(6);
                  else if (replacement.contains(PSWD_EXP_WARN_LINK))
                  {
                    message = getCachedMessage(m.group(5), cache, messageBarText);
                    // The href is inserted before id= inside the same tag and carries the
                    // pswdExpLink value from the key server response.
                    if (message != null)
                      replacement = "href=\"" + pswdExpLink + "\" " + m.group(2) + message + m.group(6);
                  }
                  else
                  {
                    message = getCachedMessage(m.group(5), cache, messageBarText);
                    if (message != null)
                      replacement = m.group(2) + message + m.group(6);
                  }
                }
                else
                  replacement = m.group(2) + m.group(6);
              }
              else
              {
                message = getCachedMessage(m.group(5), cache, messageBarText);
                if (message != null)
                  replacement = m.group(2) + message + m.group(6);
              }
            }
            else if (m.group(7) != null)
            {
              // regexp matched value= or name= with ReplyAll, Reply or Forward
              message = getCachedMessage(MESSAGE_BAR_PREFIX + m.group(11), cache, messageBarText);
              // Example: name='ReplyAll' looks up messageBarReplyAll, and the old quoted word is
              // replaced by the escaped text in double quotes; without a text the match is kept.
              if (message != null)
                replacement = m.group(8) + "\"" + message + "\"";
            }
            else if (m.group(12) != null)
            {
              // regexp matched alt='<text>' (the altImg tag's quoted alt value)
              message = getCachedMessage(m.group(14), cache, messageBarText);
              // The alt text is looked up by the altImg id name; the old alt value and its quotes
              // give way to the escaped text in double quotes.
              if (message != null)
                replacement = m.group(12) + "\"" + message + "\"";
            }
            // quoteReplacement keeps any '$' and '\' in the text literal instead of letting them
            // be read as group references.
            m.appendReplacement(buf, Matcher.quoteReplacement(replacement));
          }
          m.appendTail(buf);
          // The rebuilt text is stored with the entry's current encoding, since the payload's own
          // encoding for this entry is applied only afterwards.
          t.setData(buf.toString(), t.getEncoding());
        }
      }
      if (tocOrigName != null)
      {
        t.setOrigFileName(tocOrigName);
      }

      try
      {
        // An unsupported encoding is logged and not applied.
        if (tocEncoding != null)
          t.setEncoding(tocEncoding);
      }
      catch (UnsupportedEncodingException e)
      {
        log.warn("Unsupported encoding read from payload: " + tocEncoding);
      }

      t.setAttachment(isAttachment);
      toc.add(t);
    }
    ep.setToc(toc);

    // The secure name and logout URL come only from a key server lookup in this call; either may
    // be null.
    if (sessionKey != null)
    {
      ep.setSecureName(sessionKey[1]);
      ep.setLogoutURL(sessionKey[2]);
    }

    return ep;
  }

  /**
   * Saves the data for an EnvelopePayload in a directory and returns the name
   * of the file that will be launched or displayed at initialization.
   * <p/>
   * If extractMessageBar is false, the message bar (TOC type 4) is skipped.
   * Otherwise it is saved as well, and if its &quot;&lt;!-- frame-height:
   * height&quot; comment gives &quot;none&quot;, the main message is embedded
   * in the message bar and saved as a new top-level file; else, if
   * buildFrameSet is true, a new top-level html message consisting of a frame
   * set composed of the message bar and the main message is created and saved.
   * Attachments are saved in an &quot;attachments&quot; subdirectory. All
   * files are encrypted with the given algorithm, key and iv if
   * encryptAttachments is true.
   *
   * @param ep                the EnvelopePayload for which data will be saved
   * @param path              the path to the directory in which the data will
   *                          be saved
   * @param extractMessageBar a boolean flag - true = extract and save the
   *                          MessageBar, false = do not extract or save the
   *                          MessageBar
   * @param buildFrameSet     a boolean flag used to determine whether a new
   *                          frame set should be created containing the
   *                          message bar and the main message
   * @param userAgent         the user agent string of the client making the
   *                          request
   * @return the name of the file that will be launched or displayed on
   *         initializaton
   * @throws IOException if a file cannot be written or the cipher cannot be
   *         created
   */
  public static String savePayload(EnvelopePayload ep, String path, boolean extractMessageBar, boolean buildFrameSet, String userAgent, boolean encryptAttachments,
    String encryptionAlgorithm, Key encryptionKey, IvParameterSpec iv) throws IOException
  {
    // The payload's message bar fields become the replacement strings for the $[n] placeholders
    // used when the main message is embedded in the message bar.
    return savePayload(ep, path, extractMessageBar, buildFrameSet, ep.getMessageBarFields(), userAgent, encryptAttachments, encryptionAlgorithm, encryptionKey, iv);
  }

  /**
   * Writes each TOC entry to its own file, builds a new top-level file when needed and returns the
   * name to launch. The launched name comes from the last entry flagged 0x2 or 0x8, so a later
   * flagged entry overrides an earlier one. The message bar's name, bytes, encoding and frame
   * height, which defaults to "20%", are kept for the second step. Every file written here uses a
   * fresh cipher with the same key and IV when encryption is requested.
   */
  private static String savePayload(EnvelopePayload ep, String path, boolean extractMessageBar, boolean buildFrameSet, String[] replaceStrings, String userAgent,
    boolean encryptAttachments, String encryptionAlgorithm, Key encryptionKey, IvParameterSpec iv) throws IOException
  {
    Vector tocs = ep.getToc();
    String launch = null;
    String mbar_name = null;
    String frameHeight = "20%";
    String mbar_encoding = null;
    byte[] mbar_data = null;
    Map sanitizedToLocalized = new HashMap(tocs.size());

    int l = tocs.size();
    int i;
    for (i = 0; i < l; i++)
    {
      TOC t = (TOC) tocs.get(i);
      boolean messageBar;
      // type 4 is the message bar
      if (messageBar = t.getType() == TOC.TYPE_MESSAGE_BAR)
      {
        // A bar that is not extracted is neither saved nor considered as the launched element.
        if (!extractMessageBar)
          continue;
        mbar_name = t.getFileName();
        mbar_data = t.getData();
        mbar_encoding = t.getEncoding();
        // The height comes from a "<!-- frame-height: value" comment in the bar's text; the
        // default is kept when there is none.
        frameHeight = getFrameHeight(t.getDataAsString(), frameHeight);
      }

      String name = FileUtils.baseName(t.getFileName());

      // flags 0x2 and 0x8 mark the initially launched element
      if (((t.getFlags()) & 0xa) != 0)
        launch = name;

      File f;
      // Attachments go into an "attachments" subdirectory, created together with path by mkdirs
      // below; other entries go straight into path.
      if (t.getAttachment())
        f = new File(path + System.getProperty("file.separator") + "attachments", name);
      else
        f = new File(path, name);
      f.getParentFile().mkdirs();

      OutputStream os = null;
      try
      {
        os = new FileOutputStream(f);

        if (encryptAttachments)
        {
          try
          {
            Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, iv);

            os = new CipherOutputStream(os, cipher);
          }
          catch (GeneralSecurityException ex)
          {
            throw new IOException("Failed to create encrypt attachments: " + ex.getMessage());
          }
        }

        // Closing the CipherOutputStream writes the cipher's final block, so the close in finally
        // is what completes an encrypted file; errors on close are ignored.
        os.write(t.getData());
      }
      finally
      {
        try
        {
          if (os != null)
            os.close();
        }
        catch (Exception e)
        {
        }
      }

      // Maps each saved file name to the entry's original file name, with characters replaced for
      // the user agent, so handleAnchor can point links in the message bar at the localized names.
      if (!messageBar)
        sanitizedToLocalized.put(name, localizeFileName(t.getOrigFileName(), userAgent));
    }

    // A new top-level file is made only when the bar was saved and either a frame set is wanted or
    // the bar asks for height "none". It is named "message" plus the bar's extension, so a bar
    // named "bar.html" gives "message.html" and one without a dot gives "message".
    if ((mbar_name != null) && ((buildFrameSet) || (frameHeight.equals("none"))))
    {
      String name = "message";
      if ((i = mbar_name.lastIndexOf('.')) != -1)
        name += mbar_name.substring(i);
      String s = localizeFileName(name, userAgent);

      if (frameHeight.equals("none"))
      {
        // The saved main file named by launch is read back and placed inside a copy of the message
        // bar.
        embedMainInMessageBar(mbar_data, path, launch, s, replaceStrings, sanitizedToLocalized, mbar_encoding, ep.getLocalizedCreateDate(), encryptAttachments, encryptionAlgorithm,
          encryptionKey, iv);
      }
      else
      {
        // With the default height this gives rows='20%,*', the message bar in the top frame and
        // the launched main file below it.
        String ts_data = "<html><head></head>\n<frameset rows='" + frameHeight + ",*'>\n<frame src='" + mbar_name + "'>\n<frame src='" + launch + "'>\n</frameset>\n</html>\n";
        File f = new File(path, s);
        f.getParentFile().mkdirs();

        OutputStream os = null;
        try
        {
          os = new FileOutputStream(f);

          if (encryptAttachments)
          {
            try
            {
              Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
              cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, iv);

              os = new CipherOutputStream(os, cipher);
            }
            catch (GeneralSecurityException ex)
            {
              throw new IOException("Failed to create encrypt attachments: " + ex.getMessage());
            }
          }

          os.write(StringConversion.stringToBytes(ts_data));
        }
        finally
        {
          try
          {
            if (os != null)
              os.close();
          }
          catch (Exception e)
          {
          }
        }
      }

      // In both branches the new top-level file replaces the main message as the file to launch.
      launch = s;
    }
    return launch;
  }

  /**
   * Replaces each character found in badChars with the character at the same index in repChars.
   * '\' and '/' always become '-'; for a user agent containing "msie" the characters : * ? " < > |
   * also become '_'. For example "a/b:c.txt" gives "a-b_c.txt" for such a user agent and
   * "a-b:c.txt" otherwise.
   */
  private static String localizeFileName(String name, String userAgent)
  {
    String badChars = "\\/";
    String repChars = "--";
    if ((userAgent != null) && (userAgent.toLowerCase().indexOf("msie") != -1))
    {
      badChars += ":*?\"<>|";
      repChars += "________";
    }

    char[] nameChars = name.toCharArray();
    int l = nameChars.length;
    for (int i = 0; i < l; i++)
    {
      int j;
      if ((j = badChars.indexOf(nameChars[i])) != -1)
        nameChars[i] = repChars.charAt(j);
    }

    return new String(nameChars);
  }

  private final static String commentStart = "<!--";
  /**
   * The marker looked for after a comment start; savePayload's local variable of the same name
   * holds the height value instead.
   */
  private final static String frameHeight = "frame-height:";

  /**
   * Returns the value of the first "frame-height:" that follows a comment start, apart from
   * whitespace, or def if there is none. The value runs to the next whitespace, so "<!--
   * frame-height: 30% -->" yields "30%" while "<!--frame-height:none-->" yields "none-->". A
   * marker with an empty value is passed over and the search goes on.
   */
  private static String getFrameHeight(String data, String def)
  {
    int i = 0;
    int cl = commentStart.length();
    int fl = frameHeight.length();

    while ((i = data.indexOf(commentStart, i)) != -1)
    {
      i = skipWhitespace(data, i + cl);
      if (data.regionMatches(i, frameHeight, 0, fl))
      {
        i = skipWhitespace(data, i + fl);
        int j = skipNonWhitespace(data, i);
        if (j > i)
          return data.substring(i, j);
      }
    }
    return def;
  }

  /**
   * Returns the index of the first non-whitespace character at or after offset, or the length of s
   * if there is none.
   */
  private static int skipWhitespace(String s, int offset)
  {
    int l = s.length();
    int i;
    for (i = offset; i < l && Character.isWhitespace(s.charAt(i)); i++)
      ;
    return i;
  }

  /**
   * Returns the index of the first whitespace character at or after offset, or the length of s if
   * there is none.
   */
  private static int skipNonWhitespace(String s, int offset)
  {
    int l = s.length();
    int i;
    for (i = offset; i < l && !Character.isWhitespace(s.charAt(i)); i++)
      ;
    return i;
  }

  /**
   * Every "<a" is a candidate anchor; handleAnchor leaves the tag unchanged unless whitespace and
   * href= follow.
   */
  private final static String INTERPOLATE_ANCHOR = "<a";
  /**
   * The createDate span as written with newlines between its parts; it has to match byte for byte.
   */
  private final static String INTERPOLATE_OFFLINE_DATE_BEGIN = "<span\nclass=inputText\nid=createDate>";
  /**
   * The same span written with single spaces, also matched byte for byte.
   */
  private final static String INTERPOLATE_ONLINE_DATE_BEGIN = "<span class=inputText id=createDate>";
  /**
   * Marks the end of the date text that handleDateSection replaces.
   */
  private final static String INTERPOLATE_DATE_END = "</span>";

  /**
   * One search string for embedMainInMessageBar with the bytes written in its place; found records
   * whether it matched at least once. The no-argument constructor leaves search null, and such
   * holders are skipped during matching.
   */
  private static class InterpolateHolder
  {
    byte[] search;
    ByteArrayOutputStream replace;
    boolean found = false;

    InterpolateHolder()
    {
      this.replace = new ByteArrayOutputStream();
    }

    InterpolateHolder(byte[] search)
    {
      this();
      this.search = search;
    }
  }

  /**
   * Writes newMain as a copy of the message bar with placeholders and links replaced, reading
   * oldMain back from path as the main message. $[0] becomes the main file's bytes, $[3] a history
   * marker followed by the main text split into hidden "chunk" inputs, and $[1], $[2], $[4] and so
   * on the replaceStrings entries. createDate span contents become creationDate, and anchors are
   * rewritten through sanitizedToLocalized. Matching works on raw bytes, so every search string is
   * first encoded in the bar's encoding.
   */
  private static void embedMainInMessageBar(byte[] mbarData, String path, String oldMain, String newMain, String[] replaceStrings, Map sanitizedToLocalized, String encoding,
    String creationDate, boolean encryptAttachments, String encryptionAlgorithm, Key encryptionKey, IvParameterSpec iv) throws IOException
  {
    int len = mbarData.length;
    boolean debugEnabled = log.isDebugEnabled();

    InputStream in = new FileInputStream(new File(path, oldMain));
    OutputStream out;
    try
    {
      out = new BufferedOutputStream(new FileOutputStream(new File(path, newMain)));
    }
    catch (IOException e)
    {
      in.close();
      throw e;
    }

    // Both ciphers use the same algorithm, key and IV as savePayload, so the saved main file is
    // decrypted while reading and the new file is encrypted the same way while writing.
    if (encryptAttachments)
    {
      try
      {
        // the saved main file is encrypted, so it is decrypted while reading,
        // and the new file is encrypted while writing
        Cipher decryptMainCipher = Cipher.getInstance(encryptionAlgorithm);
        decryptMainCipher.init(Cipher.DECRYPT_MODE, encryptionKey, iv);

        in = new CipherInputStream(in, decryptMainCipher);

        Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, iv);

        out = new CipherOutputStream(out, cipher);
      }
      catch (GeneralSecurityException ex)
      {
        throw new IOException("Failed to encrypt envelope data to temp file: " + ex.getMessage());
      }
    }
    InterpolateHolder element = null;
    ArrayList replacementHolderList = new ArrayList();

    if (debugEnabled)
      log.debug("Entering embedMainInMessageBar");

    // manually add any additional search strings to the replacementHolderList here
    if ("UTF-16".equalsIgnoreCase(encoding))
    {
      encoding = "UTF-16BE"; // encode the search strings without a byte order mark
      // Java's "UTF-16" encoder puts a byte order mark in front of its output, which would break
      // byte matching of every search string. In this case any "ISO-8859-1" in the bar is also
      // replaced by "UTF-8".
      element = new InterpolateHolder(("ISO-8859-1").getBytes(encoding));
      byte[] temp = "UTF-8".getBytes(encoding);
      element.replace.write(temp, 0, temp.length);
      replacementHolderList.add(element);
    }

    // search strings in the message bar
    // $[0] -> the data in the main file
    // $[3] -> the data in the main file as chunked hidden inputs
    // $[1], $[2], $[4], ... -> the entries of replaceStrings in order

    int searchIndex = 1;
    // Example: four entries map to $[1], $[2], $[4] and $[5]; a null entry still uses up its
    // number but adds no holder, so its placeholder stays in the output.
    int counter = 0;
    // create a  search string element for each replacementString
    while (counter < replaceStrings.length)
    {
      // $[3] is reserved for the chunked main data
      if (searchIndex == 3)
        searchIndex += 1;

      // null entries get no search string element
      if (replaceStrings[counter] != null)
      {
        // If encoding is not a supported charset name, getBytes throws
        // UnsupportedEncodingException to the caller.
        element = new InterpolateHolder(("$[" + searchIndex + "]").getBytes(encoding));
        byte[] temp = replaceStrings[counter].getBytes(encoding);
        element.replace.write(temp, 0, temp.length);
        replacementHolderList.add(element);
      }
      counter++;
      searchIndex++;
    }

    // manually add the $[0] and $[3] elements for easy reference later
    InterpolateHolder zerothElement = null;
    InterpolateHolder thirdElement = null;

    // main data
    zerothElement = new InterpolateHolder(("$[0]").getBytes(encoding));
    // chunked main data
    thirdElement = new InterpolateHolder(("$[3]").getBytes(encoding));

    // The main file is read in 1024-byte blocks. Whenever the encoding is now UTF-16BE, including
    // when UTF-16 was given, its first two bytes are taken as a byte order mark and dropped, so
    // they end up in neither $[0] nor $[3].
    byte[] mainData = new byte[1024];
    int read;

    ///////////////////////////////////////////////////////////////////////////////////
    //
    //  fill the $[0] and $[3] replacements with the main data
    //
    ///////////////////////////////////////////////////////////////////////////////////

    // read the main file from in
    if (encoding.equals("UTF-16BE"))
    {
      // Pre-read and ignore BOM
      in.read();
      in.read();
    }
    // Each read block becomes one hidden input named chunk; these byte strings are encoded once
    // and reused for every block.
    byte[] inputStart = "<input type=hidden name=chunk value=\"".getBytes(encoding);
    byte[] inputEnd = "\">\n".getBytes(encoding);
    byte[] historyMarker = ("<div id=msg_history></div>").getBytes(encoding);

    // Add history marker just before the chunking data
    thirdElement.replace.write(historyMarker, 0, historyMarker.length);

    boolean firstPass = true;
    // The decoder replaces bad input instead of failing. Because decode is told more input may
    // follow, the bytes of a character split across two reads stay in chunkIn after compact and
    // are decoded with the next read, for example two bytes of a three-byte UTF-8 character at the
    // end of a 1024-byte block. chunkIn holds twice the read size so such leftovers fit.
    CharsetDecoder chunkDecoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    ByteBuffer chunkIn = ByteBuffer.allocate(mainData.length * 2);
    CharBuffer chunkOut = CharBuffer.allocate(mainData.length * 2);
    // $[0] receives the raw bytes of each read unchanged, while $[3] receives the decoded text,
    // URL-encoded, between inputStart and inputEnd.
    while ((read = in.read(mainData, 0, mainData.length)) != -1)
    {
      // Save off the data
      zerothElement.replace.write(mainData, 0, read);

      // Save off the chunk start
      thirdElement.replace.write(inputStart, 0, inputStart.length);

      // Pull out a bit of the data for processing
      chunkIn.put(mainData, 0, read);
      chunkIn.flip();
      chunkOut.clear();
      chunkDecoder.decode(chunkIn, chunkOut, false);
      chunkIn.compact();
      chunkOut.flip();
      String chunkData = chunkOut.toString();
      // Only the first decoded block is searched for the body div, ignoring case; if the div
      // begins in a later block, nothing is skipped.
      if (firstPass)
      {
        // Skip the data before the first div that is the body
        int divIndex = chunkData.toLowerCase().indexOf("<div id=bodycontent>");
        if (divIndex != -1)
          chunkData = chunkData.substring(divIndex);
        firstPass = false;
      }

      // Encode it so it's not breaking, then turn it into bytes
      chunkData = URLCode.encode(chunkData, 128);
      byte[] temp = chunkData.getBytes(encoding);

      // Save the data
      thirdElement.replace.write(temp, 0, temp.length);

      // Save off the chunk end
      thirdElement.replace.write(inputEnd, 0, inputEnd.length);
    }

    byte[] dateDiv, obfuscateDateDiv;
    //******************
    // construct create date string
    //******************

    // when a creation date is given, the date in either createDate span is replaced with it

    dateDiv = null;
    obfuscateDateDiv = null;
    // The date holders carry only search bytes, since handleDateSection writes their replacement;
    // without a creation date the spans are copied unchanged.
    if (creationDate != null)
    {
      obfuscateDateDiv = (INTERPOLATE_OFFLINE_DATE_BEGIN).getBytes(encoding);
      dateDiv = (INTERPOLATE_ONLINE_DATE_BEGIN).getBytes(encoding);

      replacementHolderList.add(new InterpolateHolder(obfuscateDateDiv));
      replacementHolderList.add(new InterpolateHolder(dateDiv));
    }

    in.close();
    in = null;

    // these two data[] substitutions are always present
    replacementHolderList.add(zerothElement);
    replacementHolderList.add(thirdElement);

    // Holders are tried in list order at each byte and the first match wins, so the charset holder
    // and the $[n] holders come before the date spans, then $[0], $[3] and finally the anchor.
    byte[] anchor = INTERPOLATE_ANCHOR.getBytes(encoding);
    replacementHolderList.add(new InterpolateHolder(anchor));

    if (debugEnabled)
    {
      log.debug(" Starting matching, search array:");
      for (int i = 0; i < replacementHolderList.size(); i++)
      {
        log.debug("  " + i + ": " + (((InterpolateHolder) replacementHolderList.get(i)).search == null ? "null" : StringConversion.bytesToString(((InterpolateHolder) replacementHolderList.get(i)).search, encoding)));
      }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // replace the search strings, the createDate contents and the anchors in the message bar
    //
    /////////////////////////////////////////////////////////////////////////////////////////////

    int lastWritten = 0;
    // Scans the bar byte by byte. On a match, the bytes since lastWritten are copied first, then
    // the replacement, and scanning resumes at k. For example in "ab$[0]cd" a match at 2 writes
    // "ab" and the main data and resumes at 6; the trailing "cd" is copied after the loop.
    for (int curPos = 0; curPos < len; curPos++)
    {
      for (int j = 0; j < replacementHolderList.size(); j++)
      {
        byte[] search = ((InterpolateHolder) replacementHolderList.get(j)).search;
        if (search == null)
          continue;
        if (mbarData[curPos] == search[0])
        {
          int k;
          // k stops at the end of the data or at the first differing byte, so a search string cut
          // off by the end of the bar does not match.
          for (k = curPos + 1; (k < len) && (k - curPos < search.length) && (mbarData[k] == search[k - curPos]); k++) ;
          if (k - curPos >= search.length)
          { // we have a match
            if (debugEnabled)
              log.debug(" Matched search[" + j + "] (" + StringConversion.bytesToString(search, encoding) + ") at " + curPos);

            ((InterpolateHolder) replacementHolderList.get(j)).found = true;
            if (curPos > lastWritten)
              // Save off data before the current point
              out.write(mbarData, lastWritten, curPos - lastWritten);

            // Holders are told apart by array identity. The anchor and date handlers get the
            // matched bytes written first and return where copying resumes; when handleAnchor
            // changes nothing it returns k itself, and the rest of the tag is copied verbatim.
            if (search == anchor)
            {
              out.write(mbarData, curPos, k - curPos);
              k = handleAnchor(mbarData, encoding, k, sanitizedToLocalized, out);
            }
            else if ((search == dateDiv) || (search == obfuscateDateDiv))
            {
              out.write(mbarData, curPos, k - curPos);
              k = handleDateSection(mbarData, encoding, k, out, creationDate);
            }
            else if (((InterpolateHolder) replacementHolderList.get(j)).replace != null)
              ((InterpolateHolder) replacementHolderList.get(j)).replace.writeTo(out);

            // Update the markers
            if (debugEnabled)
              log.debug(" Updating lastWritten from " + lastWritten + " to " + k + " and curPos from " + curPos + " to " + k);
            lastWritten = k;
            // One less than k because the loop's increment brings curPos to k.
            curPos = k - 1;
            break;
          }
        }
      }
    }

    if (lastWritten < len)
    {
      out.write(mbarData, lastWritten, len - lastWritten);
    }

    // append the main data if $[0] was not found in the message bar
    int index = replacementHolderList.indexOf(zerothElement);
    // If the bar contains no $[0], the main data is appended after the bar's content.
    if ((!((InterpolateHolder) replacementHolderList.get(index)).found) && (((InterpolateHolder) replacementHolderList.get(index)).replace != null))
      ((InterpolateHolder) replacementHolderList.get(index)).replace.writeTo(out);

    // Closing also writes the final cipher block when the output is encrypted; the input was
    // closed after reading.
    out.close();
  }

  /**
   * This routine is used to extract the &lt;a ... href=&quot;...&quot;&gt; tag
   * and look up the attachment name to see if it was renamed to match the OS
   * filesystem restrictions.
   *
   * @param data
   *           the byte array to search
   * @param encoding
   *           the byte array encoding
   * @param startPos
   *           the index of the byte array to begin searching
   * @param sanitizedToLocalized
   *           the Map to look up the sanitized name in to find the
   *           locallized/renamed name
   * @param out
   *           the OutputStream to write the modified tag to
   * @return Return the end index for the data that has been written to out
   */
  private static int handleAnchor(byte[] data, String encoding, int startPos, Map sanitizedToLocalized, OutputStream out) throws IOException
  {
    // Reads characters from startPos, just after "<a", and needs at least one whitespace and then
    // exactly "href=" before the value. A quoted value runs to its closing quote, an unquoted one
    // to '>' or whitespace. Returns startPos, writing nothing, when the tag does not fit, the
    // value holds '/' or '\', the data ends or does not decode, or the name is not in
    // sanitizedToLocalized. Otherwise writes the tag up to the value, the URL-encoded localized
    // name, "?sn=" with the base64 form of the looked-up name, and the terminator, returning the
    // position after it.
    boolean debugEnabled = log.isDebugEnabled();
    int len = data.length;

    if (debugEnabled)
      log.debug(" Entering handleAnchor, position = " + startPos + ", next 32 bytes as chars = \"" + StringConversion.bytesToString(data, startPos, startPos + 32, encoding) + "\"");

    CharsetDecoder d;
    try
    {
      d = Charset.forName(encoding).newDecoder();
    }
    catch (Exception e)
    {
      log.warn("Couldn't get decoder for " + encoding, e);
      return startPos;
    }
    ByteBuffer bb = ByteBuffer.wrap(data, startPos, len - startPos);
    // A one-character buffer makes each nextChar call decode a single character, so bb.position
    // marks the byte just past the last character read.
    CharBuffer cb = CharBuffer.allocate(1);

    if (debugEnabled)
      log.debug("  Before skipping whitespace, position = " + bb.position());

    boolean sawWS = false;
    int c;
    while ((c = nextChar(d, bb, cb)) != -1 && Character.isWhitespace(c))
      sawWS = true;

    if (debugEnabled)
      log.debug("  After skipping whitespace, sawWS = " + sawWS + ", c = " + displayChar(c) + ", position = " + bb.position());

    if (c == -1 || !sawWS)
      return startPos;

    if (debugEnabled)
      log.debug("  Before reading \"href=\", position = " + bb.position());

    String href = "href=";
    int l = href.length();
    int i;
    // Each letter of "href=" is compared with c, and the next character is read after each match,
    // so on success c already holds the character after '=' and i equals 5.
    for (i = 0; (i < l) && (c == href.charAt(i)) && ((c = nextChar(d, bb, cb)) != -1); i++)
      ;

    if (debugEnabled)
      log.debug("  After reading \"href=\", c = " + displayChar(c) + ", position = " + bb.position() + " + " + i);

    if (i < l)
      return startPos;

    // prefixLen covers the bytes from startPos through the character after '='. For a quoted value
    // that is the opening quote, which is kept; for an unquoted value that character belongs to
    // the name, so its encoded length is taken off again.
    int prefixLen = bb.position() - startPos;
    if (debugEnabled)
      log.debug("  prefixLen = " + prefixLen + " (" + bb.position() + " - " + startPos + ")");

    StringBuffer sanitizedNameBuf = new StringBuffer();
    int quote = -1;
    if (c == '\'' || c == '"')
      quote = c;
    else
    {
      sanitizedNameBuf.append((char) c);
      prefixLen -= StringConversion.stringToBytes(String.valueOf((char) c), encoding).length;
    }

    if (debugEnabled)
    {
      if (quote == -1)
        log.debug("  Value not quoted");
      else
        log.debug("  Value quoted with " + ((char) quote));
    }

    if (debugEnabled)
      log.debug("  Before reading value, position = " + bb.position());

    boolean URLDecode = false;
    // A '%' is kept in the name and only marks it for URL decoding; inside quotes, whitespace and
    // '>' are part of the value.
    while ((c = nextChar(d, bb, cb)) != -1)
    {
      if (c == '/' || c == '\\')
      {
        if (debugEnabled)
          log.debug("   Found " + displayChar(c) + ", value not a relative path to a file in the current directory, leaving unchanged");
        return startPos;
      }

      if (c == '%')
      {
        if (debugEnabled && !URLDecode)
          log.debug("   Found a %, have to URL decode");
        URLDecode = true;
      }
      else if (quote != -1)
      {
        if (quote == c)
        {
          if (debugEnabled)
            log.debug("   Found a closing " + ((char) quote) + ", finished reading quoted value");
          break;
        }
      }
      else if (c == '>' || Character.isWhitespace(c))
      {
        if (debugEnabled)
          log.debug("   Found " + displayChar(c) + ", finished reading unquoted value");
        break;
      }
      sanitizedNameBuf.append((char) c);
    }

    if (debugEnabled)
      log.debug("  After reading value \"" + sanitizedNameBuf + "\", c = " + displayChar(c) + ", position = " + bb.position());

    // A value cut off by the end of the data or by a decoding error leaves the tag unchanged.
    if (c == -1)
      return startPos;

    String sanitizedName = sanitizedNameBuf.toString();
    // Example: href="my%20file.pdf" looks up "my file.pdf"; if that maps to "My File.pdf", the tag
    // is written with the encoded localized name followed by "?sn=" and the base64 form of "my
    // file.pdf".
    if (URLDecode)
      sanitizedName = URLCode.decode(sanitizedName);

    if (!sanitizedToLocalized.containsKey(sanitizedName))
    {
      if (debugEnabled)
        log.debug("  Value not found, returning " + startPos);
      return startPos;
    }
    String localizedName = (String) sanitizedToLocalized.get(sanitizedName);

    if (debugEnabled)
      log.debug("  Writing data[" + startPos + ".." + (startPos + prefixLen - 1) + "]");
    out.write(data, startPos, prefixLen);

    String s = URLCode.encode(localizedName, 128, "/", "+'\"");
    if (debugEnabled)
      log.debug("  Writing new href value of \"" + s + "\"");
    out.write(StringConversion.stringToBytes(s, encoding));

    s = "?sn=" + StringConversion.URLSafeEncodeBase64(sanitizedName);
    if (debugEnabled)
      log.debug("  Writing query string \"" + s + "\"");
    out.write(StringConversion.stringToBytes(s, encoding));

    if (debugEnabled)
      log.debug("  Writing value terminator " + displayChar(c));
    // The terminator is the closing quote, the '>' or the whitespace that ended the value, written
    // back so the tag stays intact.
    out.write(StringConversion.stringToBytes(String.valueOf((char) c), encoding));

    if (debugEnabled)
      log.debug("  Returning, telling caller to update position from " + startPos + " to " + bb.position());
    return bb.position();
  }

  /**
   * This routine writes the given date in place of the date text that follows
   * startPos up to the closing &lt;/span&gt;.
   *
   * @param data
   *            the byte array to search
   * @param encoding
   *            the byte array encoding
   * @param startPos
   *            the index of the byte array to begin searching
   * @param out
   *            the OutputStream to write the date to
   * @param dateToBePlaced
   *            the date to write
   * @return Return the index at which the replaced date text ends
   */
  private static int handleDateSection(byte[] data, String encoding, int startPos, OutputStream out, String dateToBePlaced) throws IOException
  {
    // Reads characters from startPos up to the first '<', takes the text before "</span>" as the
    // old date, writes dateToBePlaced instead and returns startPos plus the old text's byte
    // length, so copying resumes at "</span>". For example old text of two ISO-8859-1 bytes gives
    // startPos + 2.
    String dateDivEnd = INTERPOLATE_DATE_END;
    String dateDivData = "";
    String dateDivStr = "";
    byte[] dateDiv;

    CharsetDecoder d = null;
    try
    {
      d = Charset.forName(encoding).newDecoder();
    }
    catch (Exception e)
    {
      log.warn("Couldn't get decoder for " + encoding, e);
    }
    if (d != null)
    {
      ByteBuffer bb = ByteBuffer.wrap(data, startPos, data.length - startPos);
      CharBuffer cb = CharBuffer.allocate(1);
      while (nextChar(d, bb, cb) != '<')
        ; // skipping till we hit <
      // The slice ends past the '<' by the byte length of "</span>", enough to hold that whole tag
      // so indexOf can locate it.
      dateDivStr = new String(data, startPos, bb.position() - startPos + (dateDivEnd.getBytes(encoding)).length, encoding); // found </span>
    }
    else
    { // error while getting the decorder..
      dateDivStr = new String(data, startPos, data.length, encoding);
    }
    dateDivData = dateDivStr.substring(0, dateDivStr.indexOf(dateDivEnd));

    // place the date div in the byte holder
    dateDiv = dateToBePlaced.getBytes(encoding);
    out.write(dateDiv, 0, dateDiv.length);

    dateDiv = dateDivData.getBytes(encoding);
    // Re-encoding the decoded old text gives its byte length, which matches the original bytes
    // when they decode and encode back unchanged.
    return (startPos + dateDiv.length);
  }

  /**
   * This routine is used to decode the next char from the passed in
   * ByteBuffer.
   *
   * @param d
   *            CHarset decoder
   * @param b
   *            byte buffer to decode from
   * @param c
   *            Char buffer that receives the decoded character
   * @return Return the decoded char, or -1 on a decoding error
   */
  private static int nextChar(CharsetDecoder d, ByteBuffer b, CharBuffer c)
  {
    // rewind puts each decoded character in slot 0. Only malformed or unmappable input gives -1;
    // otherwise the character in slot 0 is returned.
    c.rewind();
    CoderResult r = d.decode(b, c, false);
    return r.isError() ? -1 : (int) c.get(0);
  }

  /**
   * Generate a formatted String
   *
   * @param c
   *            the int value to format
   * @return Return the formated String
   */
  private static String displayChar(int c)
  {
    // Example: 'A' gives "A (0x41)"; characters above 0xFF get four hex digits.
    if (c == -1)
      return "-1";
    String s = "0000" + Integer.toHexString(c);
    s = s.substring(s.length() - (c > 0xFF ? 4 : 2));
    return ((char) c) + " (0x" + s + ")";
  }

  private static byte[] checkHash(String alg, byte[] data)
  {
    return checkHash(alg, data, data.length);
  }

  /**
   * Expects the digest first and the protected bytes after it, within the first dataLen bytes. The
   * digest is recomputed over the bytes after the prefix and compared byte by byte; the part after
   * the digest is returned on a match, null on a mismatch, on input shorter than the digest or on
   * an unknown algorithm. For example a SHA-1 check of 100 bytes compares the first 20 with the
   * digest of the other 80 and returns those 80.
   */
  private static byte[] checkHash(String algorithm, byte[] data, int dataLen)
  {
    try
    {
      MessageDigest md = CryptoUtils.getMessageDigestInstance(algorithm);

      int hashLen = md.getDigestLength();
      if (dataLen < hashLen)
      {
        log.error("Insufficient bytes for hash: Alg = " + algorithm + ", size = " + dataLen);
        return null;
      }
      byte[] ret = new byte[dataLen - hashLen];
      System.arraycopy(data, hashLen, ret, 0, ret.length);

      md.update(ret);
      byte[] hash = md.digest();
      for (int i = 0; i < hashLen; i++)
      {
        if (hash[i] != data[i])
          return null;
      }

      return ret;
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public static KeyServerClient createKeyServerClient(String keyserverhost, String messageId, String password, Map params, Proxy proxy) throws RegisteredEnvelopeException
  {
    return createKeyServerClient(keyserverhost, messageId, password, params, proxy, null, null);
  }

  public static KeyServerClient createKeyServerClient(String keyserverhost, String messageId, String password, Map params, Proxy proxy, File httpConnectionFile)
    throws RegisteredEnvelopeException
  {
    return createKeyServerClient(keyserverhost, messageId, password, params, proxy, httpConnectionFile, null);
  }

  public static KeyServerClient createKeyServerClient(String keyserverhost, String messageId, String password, Map params, Proxy proxy, Map httpParams) throws RegisteredEnvelopeException
  {
    return createKeyServerClient(keyserverhost, messageId, password, params, proxy, null, httpParams);
  }

  /**
   * Builds, without sending, a request with the path "/keyserver/keyserver" on keyserverhost, with
   * m as the message ID, f as 1 and s as the envelope state, 2 unless params has "s". params is
   * changed: "recipient", "cookieHeader" and "requestCookies" are removed, and every remaining
   * entry is added as a request parameter via toString. Any failure other than
   * RegisteredEnvelopeException is wrapped in one with code -1.
   */
  public static KeyServerClient createKeyServerClient(String keyserverhost, String messageId, String password, Map params, Proxy proxy, File httpConnectionFile, Map httpParams)
    throws RegisteredEnvelopeException
  {
    try
    {
      URL authURL = new URL(keyserverhost);
      KeyServerClient req = new KeyServerClient(authURL, proxy, httpConnectionFile, httpParams, "/keyserver/keyserver");
      req.addParameter("m", messageId);

      req.addParameter("f", Integer.toString(1));

      String envelopeState = Integer.toString(2);
      if ((params != null) && (params.containsKey("s")))
        envelopeState = (String) params.get("s");

      req.addParameter("s", envelopeState);

      String prefix = ",";
      // The password goes in k: an empty one as "plain,", any other base64-encoded after
      // "base64,". When it has characters that do not survive ISO-8859-1, its UTF-8 bytes are
      // taken as ISO-8859-1 characters first and the prefix becomes "base64:utf8,". A null
      // password sends no k.
      if (password != null)
      {
        if (password.length() > 0)
        {
          try
          {
            // Example: "café" survives the round trip unchanged; a string with CJK characters does
            // not.
            if (!password.equals(new String(password.getBytes("ISO-8859-1"), "ISO-8859-1")))
            {
              password = new String(password.getBytes("UTF-8"), "ISO-8859-1");
              prefix = ":utf8,";
            }
          }
          catch (Exception e)
          {
          }
          req.addParameter("k", "base64" + prefix + Base64Encoder.encodeAsString(password));
        }
        else
          req.addParameter("k", "plain,");
      }

      if (params != null)
      {
        // A recipient adds v=2 and action=open; the value "undefined" is sent without su.
        String recipient = (String) params.remove("recipient");
        if (StringConversion.hasContents(recipient))
        {
          req.addParameter("v", "2");
          if (!recipient.equals("undefined"))
            req.addParameter("su", recipient);
          req.addParameter("action", "open");
        }

        String cookieHeader = (String) params.remove("cookieHeader");
        String[][] cookies = (String[][]) params.remove("requestCookies");
        if (cookies != null)
        {
          StringBuffer buf = new StringBuffer("Adding original cookies to online opener request: ");
          for (int i = 0; i < cookies.length; i++)
          {
            if (i != 0)
              buf.append(", ");
            buf.append(cookies[i][0]);
            req.addCookie(cookies[i][0], cookies[i][1]);
          }
          log.debug(buf.toString());
        }
        else if (StringConversion.hasContents(cookieHeader))
        {
          boolean first = true;
          StringBuffer buf = new StringBuffer("Adding cookies from header to online opener request: ");

          // Example: "a=1, b=2" yields cookies a=1 and b=2, and parsing stops when no '=' remains.
          // Cookies given as name/value pairs in "requestCookies" take precedence, and the header
          // is then ignored.
          while (true)
          {
            // the header holds name=value pairs separated by commas

            cookieHeader = cookieHeader.trim();
            int eqIndex = cookieHeader.indexOf('=');
            if (eqIndex == -1) break;
            if (first)
              first = false;
            else
              buf.append(", ");
            String name = cookieHeader.substring(0, eqIndex);
            buf.append(name);
            int sepIndex = cookieHeader.indexOf(',');
            String value;
            if (sepIndex == -1)
            {
              value = cookieHeader.substring(eqIndex + 1);
              cookieHeader = "";
            }
            else
            {
              value = cookieHeader.substring(eqIndex + 1, sepIndex);
              cookieHeader = cookieHeader.substring(sepIndex + 1);
            }
            req.addCookie(name, value);
          }
          log.debug(buf.toString());
        }
        Iterator it = params.keySet().iterator();
        while (it.hasNext())
        {
          String mapKey = (String) it.next();
          req.addParameter(mapKey, params.get(mapKey).toString());
        }
      }

      return req;
    }
    catch (RegisteredEnvelopeException re)
    {
      // Don't re-wrap these!
      throw re;
    }
    catch (Exception e)
    {
      RegisteredEnvelopeException re = new RegisteredEnvelopeException("Error while connecting to keyserver", -1);
      re.initCause(e);
      log.error("Error while connecting to keyserver", e);
      throw re;
    }
  }

  /**
   * A missing entry gives defval; a non-numeric one throws NumberFormatException out of
   * processKeyServerResponse.
   */
  private static int getInt(Map map, String name, int defval)
  {
    String val = (String) map.get(name);
    if (val == null)
      return defval;
    else
      return Integer.parseInt(val);
  }

  public static String[] processKeyServerResponse(Map req, String keyserverhost) throws MalformedURLException
  {
    String key = null;
    String[] response = new String[3];

    response[0] = null;
    response[1] = null;
    response[2] = null;

    // Process the response

    String message = null;
    int status = -1;
    int state = -1;

    message = (String) req.get("message");
    status = getInt(req, "status", -1);
    state = getInt(req, "state", -1);
    key = (String) req.get("key");

    String statusMsg = (String) req.get("statusMsg");
    if (StringConversion.hasContents(statusMsg))
      message = statusMsg;

    // statuses 11, 27 and 37, and any status other than 1 in state 2, are errors
    if ((status == KeystoreStatusCodes.NOT_REGISTERED) || (status == KeystoreStatusCodes.PASSWORD_EXPIRED) || (status == KeystoreStatusCodes.SSO_LOGIN) || ((status != KeystoreStatusCodes.VALID) && (state == 2)))
    {
      throw new RegisteredEnvelopeException(req);
    }

    if ((status == KeystoreStatusCodes.VALID) && (state == 2) && (key != null))
    {

      URL authURL = new URL(keyserverhost);

      response[0] = key;

      String secureName = (String) req.get("secureName");
      if (StringConversion.hasContents(secureName))
      {
        response[1] = secureName;
      }

      if (StringConversion.hasContents((String) req.get("offerLogout")))
      {
        response[2] = new URL(authURL, "/keyserver/Logout").toString();
      }
    }
    return response;
  }

  /**
   * Uses the same host for the request and for the logout URL.
   */
  public static String[] getSessionKey(String keyserverhost, String messageId, String password, Map params, Proxy proxy)
  {
    return getSessionKey(keyserverhost, keyserverhost, messageId, password, params, proxy);
  }

  public static String[] getSessionKey(String externalKeyServerHost, String internalKeyServerHost, String messageId, String password, Map params, Proxy proxy)
    throws RegisteredEnvelopeException
  {
    return getSessionKey(externalKeyServerHost, internalKeyServerHost, messageId, password, params, proxy, null);
  }

  /**
   * The public forms pass no payload, so the response and session ID are returned but not stored.
   */
  public static Map processKeyServerRequest(String keyServerHost, String messageId, String password, Map params, Proxy proxy, File httpConnectionConfig) throws RegisteredEnvelopeException
  {
    return processKeyServerRequest(keyServerHost, messageId, password, params, proxy, httpConnectionConfig, null);
  }

  public static Map processKeyServerRequest(String keyServerHost, String messageId, String password, Map params, Proxy proxy, File httpConnectionConfig, Map httpParams)
    throws RegisteredEnvelopeException
  {
    return processKeyServerRequest(keyServerHost, messageId, password, params, proxy, httpConnectionConfig, httpParams, null);
  }

  /**
   * Sends the request and returns the response map. A "SessionId" parameter becomes the request's
   * session ID, and createKeyServerClient has also added it as an ordinary parameter. With ep
   * given, the response and the session ID held after the request are stored in it for later
   * steps. I/O failures become RegisteredEnvelopeException with code -1.
   */
  private static Map processKeyServerRequest(String keyServerHost, String messageId, String password, Map params, Proxy proxy, File httpConnectionConfig, Map httpParams, EnvelopePayload ep)
    throws RegisteredEnvelopeException
  {
    try
    {
      KeyServerClient req = createKeyServerClient(keyServerHost, messageId, password, params, proxy, httpConnectionConfig, httpParams);

      if (params != null)
      {
        String sessionId = (String) params.get("SessionId");
        if (sessionId != null)
          req.setSessionID(sessionId);
      }
      req.addParameter("ltv", EnvelopeTextCache.getTextVersion(keyServerHost, 1L));
      Map response = req.sendRequest();
      if (ep != null)
      {
        // store the keyserver's response in the payload
        ep.setKeyServerResponse(response);

        // store the response's SessionId in the payload
        ep.setSessionID(req.getSessionID());
      }
      return response;
    }
    catch (IOException e)
    {
      RegisteredEnvelopeException re = new RegisteredEnvelopeException("Error while connecting to keyserver", -1);
      re.initCause(e);
      log.error("Error while connecting to keyserver", e);
      throw re;
    }
  }

  /**
   * Turns a malformed host into RegisteredEnvelopeException with code -1; error statuses pass
   * through from processKeyServerResponse.
   */
  public static String[] getSessionKey(Map response, String externalKeyServerHost) throws RegisteredEnvelopeException
  {
    try
    {
      return processKeyServerResponse(response, externalKeyServerHost);
    }
    catch (MalformedURLException e)
    {
      RegisteredEnvelopeException re = new RegisteredEnvelopeException("Error while connecting to keyserver", -1);
      re.initCause(e);
      log.error("Error while connecting to keyserver", e);
      throw re;
    }
  }

  /**
   * The request goes to the internal host, while the returned logout URL is built from the
   * external one.
   */
  public static String[] getSessionKey(String externalKeyServerHost, String internalKeyServerHost, String messageId, String password, Map params, Proxy proxy, File httpConnectionConfig)
    throws RegisteredEnvelopeException
  {
    try
    {
      Map response = processKeyServerRequest(internalKeyServerHost, messageId, password, params, proxy, httpConnectionConfig);
      return getSessionKey(response, externalKeyServerHost);
    }
    catch (RegisteredEnvelopeException e)
    {
      // Don't re-wrap these!
      throw e;
    }
    catch (Exception e)
    {
      RegisteredEnvelopeException re = new RegisteredEnvelopeException("Error while connecting to keyserver", -1);
      re.initCause(e);
      log.error("Error while connecting to keyserver", e);
      throw re;
    }
  }

  /**
   * Without a session key, each key block is decrypted with digest(keyHashAlg, SHA-1(password) +
   * salt) and the first that passes its verification digest gives the envelope key; if none does,
   * InvalidPasswordException follows. With a session key, the password's bytes are that key. The
   * data key is then digest(keyHashAlg, digest(keyHashAlg, key) + salt), and the decrypted data
   * must pass its own digest check or InvalidCRCException is thrown. Flag 0x1 then decompresses
   * the result.
   */
  private static byte[] decryptData(EnvelopePayload payload, String[] rkey, String[] datax, long flags, String password, boolean sessionkey)
    throws InvalidCRCException, InvalidPasswordException
  {
    String keyHashAlg = payload.getKeyHashAlgorithmName();
    byte[] salt = null;
    byte[] b = null;
    int keySize = payload.getKeySize();

    try
    {
      salt = PostXUtil.decode(payload.getSalt());
    }
    catch (Exception e)
    {
      log.warn("Unable to decode salt: " + e.getMessage());
    }

    if (!sessionkey)
    {
      String encAlg = payload.getKeyEncryptionAlgorithmName();
      String verAlg = payload.getKeyVerificationAlgorithmName();
      int prerun = payload.getKeyEncryptionPrerun();
      byte[] iv = payload.getKeyEncryptionIV();

      byte[] k = PostXUtil.digest(keyHashAlg, byteAppend(PostXUtil.SHA1(StringConversion.stringToBytes(password)), salt));
      for (int i = 0; i < rkey.length; i++)
      {
        b = StringConversion.stringToBytes(rkey[i]);
        // An unknown algorithm or a failing AES call leaves the block undecrypted, and the digest
        // check then decides.
        if (encAlg.equals("ARC4"))
          b = rc4(b, k, keySize, prerun);
        else if (encAlg.equals("AES"))
        {
          try
          {
            b = AES.decrypt(k, 2, iv, 3, b, null);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          log.warn("unknown algorithm " + encAlg + " for key");
        }
        b = checkHash(verAlg, b);
        if (b != null)
          break;
      }
      if (b == null)
        throw new InvalidPasswordException("Bad Password");
    }
    else
      b = StringConversion.stringToBytes(password);

    b = PostXUtil.digest(keyHashAlg, byteAppend(PostXUtil.digest(payload.getKeyHashAlgorithmName(), b), salt));

    // now figure out what kind of encrytion algorithm we are using
    // first, we decrypt the encrypted message
    byte[] data = StringConversion.stringToBytes(datax[0]);

    // Only datax[0], the first encrypted segment, is decrypted with these settings.
    String encAlg = payload.getDataEncryptionAlgorithmName();
    String verAlg = payload.getDataVerificationAlgorithmName();
    byte[] iv = payload.getDataEncryptionIV();
    int prerun = payload.getDataEncryptionPrerun();

    if (encAlg.equals("ARC4"))
      b = rc4(data, b, keySize, prerun);
    else if (encAlg.equals("AES"))
    {
      try
      {
        b = AES.decrypt(b, 2, iv, 3, data, null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
      log.warn("unknown algorithm " + encAlg + " for data");

    b = checkHash(verAlg, b);

    if (b == null)
    {
      log.warn("Hash check failed: dataAlg = " + encAlg + ", verAlg = " + verAlg + ", data size = " + data.length + ", datax length = " + datax.length + ", msgId = " + payload
        .getMsgID());
      throw new InvalidCRCException("Bad crypttext hash");
    }

    if ((flags & 0x1L) != 0)
      b = ZlibUtils.decompress(b);

    return b;
  }

  /**
   * Returns the index of the first entry flagged 0x2 or 0x8, or 0 when there is none; savePayload
   * instead keeps the last such entry.
   */
  public static int findLaunchOrDisplay(EnvelopePayload ep)
  {
    Vector tocs = ep.getToc();
    for (int i = 0; i < tocs.size(); i++)
    {
      TOC t = (TOC) tocs.get(i);
      // flags 0x2 and 0x8 mark the initially launched element
      if (((t.getFlags() & 2) != 0) || ((t.getFlags() & 8) != 0))
        return i;
    }
    return 0;
  }

  /**
   * A fresh ARC4 instance is made for each call from key, keySize and preRun, and wiped once the
   * data is processed.
   */
  private static byte[] rc4(byte[] data, byte[] key, int keySize, int preRun)
  {
    ARC4 a = new ARC4(key, keySize, preRun);
    data = a.arraycrypt(data);
    a.wipe();
    return data;
  }

  /**
   * Returns a new array with a's bytes followed by b's; neither input is changed.
   */
  private static byte[] byteAppend(byte[] a, byte[] b)
  {
    byte[] ret = new byte[a.length + b.length];
    System.arraycopy(a, 0, ret, 0, a.length);
    System.arraycopy(b, 0, ret, a.length, b.length);
    return ret;
  }

  // test main: prints the fields of the envelope file args[0], opened with the password args[1] if given
  public static void main(String[] args) throws IOException
  {
    // A null encoding means ISO-8859-1; with a second argument the payload is decrypted using it
    // as the password.
    EnvelopePayload ep = parseEnvelope(new File(args[0]), null);
    if (args.length > 1)
      ep = decryptPayload(ep, args[1]);
    System.out.println("Name : " + ep.getFieldValue("name"));
    System.out.println("msgID : " + ep.getMsgID());
    System.out.println("keysize : " + ep.getFieldMap().get("keysize")); // numbers, not Strings
    System.out.println("flags : " + ep.getFieldMap().get("flags"));
    System.out.println("rid : " + ep.getFieldValue("rid"));
    System.out.println("salt : " + ep.getSalt());
    // Prints the first TOC entry's data as text, or null when no TOC was built.
    System.out.println("toc[0].data : " + (ep.getToc() == null ? null : StringConversion.bytesToString(((TOC) ep.getToc().elementAt(0)).getData())));
    System.out.println("data[0] : " + ep.getData()[0]);
  }
}
