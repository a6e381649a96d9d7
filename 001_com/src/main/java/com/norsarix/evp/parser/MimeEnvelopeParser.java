package com.norsarix.evp.parser;

import com.norsarix.evp.builder.TOC;
import com.norsarix.util.FileUtils;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;
import org.ccil.cowan.tagsoup.jaxp.SAXParserImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An EnvelopeParser based on a JavaMail MimeMessage.
 */
public class MimeEnvelopeParser extends EnvelopeParser {

  public static final String PARAM_PREFIX_POSTX = "X-PostX-";
  public static final String PARAM_PREFIX_IRONPORT = "X-IronPort-";
  /**
   * The default prefix is the PostX one, yet getParams still reads the IronPort-prefixed header
   * first.
   */
  public static final String PARAM_PREFIX = PARAM_PREFIX_POSTX;

  public static final String ENVELOPE_FILE_ENCODING = "EnvelopeFileEncoding";
  public static final String MESSAGE_TEXT_CHARSET = "MessageTextCharset";

  public static final String Ident =
    "$Id: MimeEnvelopeParser.java,v 1.24 2015-03-26 07:30:45 devuser Exp $";

  private static final Logger log = Logger.getLogger(MimeEnvelopeParser.class);

  private MimeMessage src;
  /**
   * Charset of the first body part.
   */
  private String emailBodyCharset = null;

  ///// Overridable parameters and properties of envelopes.

  public static final String ADD_MESSAGE_BAR = "Add-Message-Bar";
  public static final String NO_MESSAGE_BAR = "No-Message-Bar";
  public static final String DATE_FORMAT = "Date-Format";
  public static final String USE_BROWSER = "Use-Browser";
  public static final String SKIP_RULES = "SkipRules";
  public static final String CRYPT_COMPRESSION = "Crypt-Compression";
  public static final String TIME_FORMAT = "Time-Format";
  public static final String OPEN_IN_SAME_WINDOW = "Open-In-Same-Window";
  public static final String PLAIN_COMPRESSION = "Plain-Compression";
  public static final String SEND_RETURN_RECEIPT = "Send-Return-Receipt";
  public static final String SHOW_RECIPIENT_MENU = "Show-Recipient-Menu";
  public static final String MESSAGE_SENSITIVITY = "Message-Sensitivity";
  public static final String MAX_BAD_PASSWORDS = "Max-Bad-Passwords";
  public static final String ATTACHMENT_NAME = "AttachmentName";
  public static final String SUPPRESS_APPLET_FOR_OPEN = "Suppress-Applet-For-Open";
  public static final String EMBED_KEY_IN_ENVELOPE = "EmbedKeyInEnvelope";
  public static final String ENVELOPE_SIGNED = "Envelope-Signed";
  public static final String GPT_BASE_URL = "GPT-Base-URL";
  public static final String LOCALE = "Locale";
  public static final String FORCED_LOCALE = "Forced-Locale";
  public static final String REPLY_ENABLED = "Reply-Enabled";
  public static final String REPLY_ALL_ENABLED = "Reply-All-Enabled";
  public static final String FORWARD_ENABLED = "Forward-Enabled";
  public static final String ENCRYPT_CACHED_SESSION_KEY = "Encrypt-Cached-Session-Key";
  public static final String CACHE_SESSION_KEY = "Cache-Session-Key";
  public static final String USER_KEY_NAME = "User-Key-Name";
  public static final String MOBILE_ADDRESS = "Mobile-Address";
  public static final String PREFIX = "Prefix";
  public static final String READNOTIFICATION_DATE = "ReadNotificationDate";
  public static final String EXPIRATION_DATE = "ExpirationDate";
  public static final String ENVELOPE_PROFILE_NAME = "Envelope-Profile-Name";
  public static final String IMAGE_PROFILE_NAME = "Image-Profile-Name";
  public static final String LOCALITY = "locality";
  public static final String PAYLOAD_NAME = "Name";
  public static final String KEY_SIZE = "Key-Size";
  public static final String USE_SCRIPT = "Use-Script";
  public static final String SSO = "SSO";
  public static final String USE_GET_FOR_GPT = "Use-Get-For-GPT";
  public static final String OPEN_OFFLINE_CHECKBOX = "Open-Offline-Checkbox";
  public static final String REMEMBER_USER_KEY_CHECKBOX = "Remember-User-Key-Checkbox";
  public static final String REMEMBER_ENVELOPE_KEY_CHECKBOX = "Remember-Envelope-Key-Checkbox";
  public static final String REMEMBER_ME_CHECKBOX = "Remember-Me-Checkbox";
  public static final String ENABLE_PSP_CHECKBOX = "Enable-PSP-Checkbox";
  public static final String AUTO_OPEN_CHECKBOX = "Auto-Open-Checkbox";
  public static final String KEY = "Key";
  public static final String SHAED_KEY = "SHAed-Key";
  public static final String SHAED_KEY_DEPRECIATED = "SHAedKey";
  public static final String SESSION_KEY = "SessionKey";
  public static final String PRNG = "PRNG";
  public static final String ALGORITHM = "algorithm";

  /**
   * Creates a new envelope parser from an input stream.
   *
   * @param stream the input stream.
   * @exception MessagingException on error.
   */
  public MimeEnvelopeParser(InputStream stream) throws MessagingException {
    this(stream, null);
  }

  /**
   * Creates a new envelope parser from an input stream.
   *
   * @param stream    the input stream.
   * @param inherited an envelope parser from which to retrieve unspecified
   *                  values.
   * @exception MessagingException on error.
   */
  public MimeEnvelopeParser(InputStream stream, EnvelopeParser inherited)
  throws MessagingException {
    super(inherited);
    Properties props = System.getProperties();
    // Session.getDefaultInstance returns one session shared across the JVM, so the system
    // properties in effect when it was first created apply to every later parser.
    Session session = Session.getDefaultInstance(props, null);
    src = new MimeMessage(session, stream);
  }

  /**
   * Creates a new envelope parser from a MimeMessage.
   *
   * @param src the source message.
   */
  public MimeEnvelopeParser(MimeMessage src) {
    this(src, null);
  }

  /**
   * Creates a new envelope parser from a MimeMessage.
   *
   * @param src       the source message.
   * @param inherited an envelope parser from which to retrieve unspecified
   *                  values.
   */
  public MimeEnvelopeParser(MimeMessage src, EnvelopeParser inherited) {
    super(inherited);
    this.src = src;
  }

  /**
   * Determines whether to add a standard PostX message bar header. If not
   * explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getAddMessageBar(boolean deflt) {
    // Add-Message-Bar wins over No-Message-Bar when both are present. No-Message-Bar is inverted,
    // so "true" there yields false.
    String s = getParam(ADD_MESSAGE_BAR);
    if (s != null)
      return parseBoolean(s);
    if ((s = getParam(NO_MESSAGE_BAR)) != null)
      return !parseBoolean(s);
    return super.getAddMessageBar(deflt);
  }

  /**
   * Specifies a date format. If not explicitly set, inherits from the
   * enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the date format in the original envelope, otherwise the default
   *         value.
   */
  public String getDateFormat(String deflt) {
    String s = getParam(DATE_FORMAT);
    return (s != null) ? s : super.getDateFormat(deflt);
  }

  /**
   * Determines to use a web browser or a Swing GUI to display the message.
   * If not explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getUseBrowser(boolean deflt) {
    String s = getParam(USE_BROWSER);
    return (s != null) ? parseBoolean(s) : super.getUseBrowser(deflt);
  }

  /**
   * Determines if the rule engine is to be skipped when the user is opening
   * the message.
   *
   * @param deflt a default value to return if not specified.
   * @return the value of the parameter if present, otherwise the default
   *         value.
   */
  public boolean getSkipRules(boolean deflt) {
    String s = getParam(SKIP_RULES);
    return (s != null) ? parseBoolean(s) : super.getSkipRules(deflt);
  }

  /**
   * Controls the level of compression used on the payload of the envelope.
   * If not explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the value of the parameter if present, otherwise the default
   *         value.
   */
  public int getCryptCompression(int deflt) {
    String s = getParam(CRYPT_COMPRESSION);
    return (s != null) ? parseCompression(s) : super.getCryptCompression(deflt);
  }

  /**
   * Specifies a time format. If not explicitly set, inherits from the
   * enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the time format in the original envelope, otherwise the default
   *         value.
   */
  public String getTimeFormat(String deflt) {
    String s = getParam(TIME_FORMAT);
    return (s != null) ? s : super.getTimeFormat(deflt);
  }

  /**
   *
   * Determines whether to use the same browser window to display the opened
   * message. If not explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getOpenInSameWindow(boolean deflt) {
    String s = getParam(OPEN_IN_SAME_WINDOW);
    return (s != null) ? parseBoolean(s) : super.getOpenInSameWindow(deflt);
  }

  /**
   * Controls the level of compression used in the submission file.  If not
   * explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the value of the parameter if present, otherwise the default
   *         value.
   */
  public int getPlainCompression(int deflt) {
    String s = getParam(PLAIN_COMPRESSION);
    return (s != null) ? parseCompression(s) : super.getPlainCompression(deflt);
  }

  /**
   * Determines whether a return receipt notification is sent when the
   * intended parties open the envelope. If not explicitly set, inherits from
   * the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getSendReturnReceipt(boolean deflt) {
    String s = getParam(SEND_RETURN_RECEIPT);
    return (s != null) ? parseBoolean(s) : super.getSendReturnReceipt(deflt);
  }

  /**
   * Determines whether a recipient menu (in addition to tabs) should be
   * shown.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public boolean getShowRecipientMenu(boolean deflt) {
    String s = getParam(SHOW_RECIPIENT_MENU);
    return (s != null) ? parseBoolean(s) : super.getShowRecipientMenu(deflt);
  }

  ///// Decryption and other security-related parameters.

  /**
   * Returns the message sensitivity level. If not explicitly set, inherits
   * from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the value if present or the default value if not.
   * @exception IllegalArgumentException if the value is present but is not
   *                                     a non-negative integer.
   */
  public int getMessageSensitivity(int deflt) {
    String s = getParam(MESSAGE_SENSITIVITY);
    if (s == null)
      return super.getMessageSensitivity(deflt);
    try {
      // Only a non-negative decimal integer is accepted. A value such as "-1" or "high" throws
      // IllegalArgumentException with the raw value instead of falling back to the default.
      int k = Integer.parseInt(s);
      if (k >= 0) return k;
    } catch (NumberFormatException exc) {
    }
    throw new IllegalArgumentException(s);
  }

  /**
   * Returns the maximum number of bad passwords that can be entered before
   * alerting the sender. If not explicitly set, inherits from the enclosing
   * envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the value if present or the default value if not.
   * @exception IllegalArgumentException if the value is present but is not
   *                                     a non-negative integer.
   */
  public int getMaxBadPasswords(int deflt) {
    String s = getParam(MAX_BAD_PASSWORDS);
    if (s == null)
      return super.getMaxBadPasswords(deflt);
    try {
      // Same rule as the sensitivity: a negative or non-numeric value throws instead of being
      // defaulted.
      int k = Integer.parseInt(s);
      if (k >= 0) return k;
    } catch (NumberFormatException exc) {
    }
    throw new IllegalArgumentException(s);
  }

  /**
   * Returns the name of the attachment that contains the encrypted part of
   * an envelope. If not explicitly set, inherits from the enclosing
   * envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return the value if present or the default value if not.
   */
  public String getAttachmentName(String deflt) {
    String s = getParam(ATTACHMENT_NAME);
    return (s != null) ? s : super.getAttachmentName(deflt);
  }

  /**
   * Returns whether to suppress the applet when opening the envelope. If not
   * explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getSuppressAppletForOpen(boolean deflt) {
    String s = getParam(SUPPRESS_APPLET_FOR_OPEN);
    return (s != null)
      ? parseBoolean(s) : super.getSuppressAppletForOpen(deflt);
  }

  /**
   * Returns whether to embed the key in the envelope to use with no further
   * user input in the viewer. If not explicitly set, inherits from the
   * enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getEmbedKeyInEnvelope(boolean deflt) {
    String s = getParam(EMBED_KEY_IN_ENVELOPE);
    return (s != null)
      ? parseBoolean(s) : super.getEmbedKeyInEnvelope(deflt);
  }

  /**
   * Determines whether the envelope is signed. If not explicitly set,
   * inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getEnvelopeSigned(boolean deflt) {
    String s = getParam(ENVELOPE_SIGNED);
    return (s != null) ? parseBoolean(s) : super.getEnvelopeSigned(deflt);
  }

  ///// Viewer applet-related parameters and properties of envelopes.

  /**
   * Returns the value of the GPT-Base-URL parameter, which is the base GPT
   * server URL for the profile server.
   *
   * @param deflt a default value to return if none is specified.
   * @return the specified value or the default if none is given.
   */
  public String getGPTBaseURL(String deflt) {
    String s = getParam(GPT_BASE_URL);
    return (s != null) ? s : super.getGPTBaseURL(deflt);
  }

  /**
   * Returns the preferred locale. If not explicitly set, inherits from the
   * enclosing envelope.
   *
   * @param deflt the value to return if not specified.
   * @return the value if present, otherwise the specified default value.
   */
  public Locale getLocale(Locale deflt) {
    String s = getParam(LOCALE);
    return (s != null) ? parseLocaleStr(s) : super.getLocale(deflt);
  }

  /**
   * Returns the forced locale.
   *
   * @param deflt the value to return if not specified.
   * @return the value if present, otherwise the specified default value.
   */
  public Locale getForcedLocale(Locale deflt) {
    String s = getParam(FORCED_LOCALE);
    return (s != null) ? parseLocaleStr(s) : super.getForcedLocale(deflt);
  }

  /**
   * Determines whether reply is enabled.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public boolean getReplyEnabled(boolean deflt) {
    String s = getParam(REPLY_ENABLED);
    return (s != null) ? parseBoolean(s) : super.getReplyEnabled(deflt);
  }

  /**
   * Determines whether reply-all is enabled.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public boolean getReplyAllEnabled(boolean deflt) {
    String s = getParam(REPLY_ALL_ENABLED);
    return (s != null)
      ? parseBoolean(s) : super.getReplyAllEnabled(deflt);
  }

  /**
   * Determines whether forward is enabled.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public boolean getForwardEnabled(boolean deflt) {
    String s = getParam(FORWARD_ENABLED);
    return (s != null) ? parseBoolean(s) : super.getForwardEnabled(deflt);
  }

  /**
   * Determines whether the cached session key is encrypted.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public boolean getEncryptCachedSessionKey(boolean deflt) {
    String s = getParam(ENCRYPT_CACHED_SESSION_KEY);
    return (s != null) ? parseBoolean(s) : super.getEncryptCachedSessionKey(deflt);
  }

  /**
   * Determines whether the session key is cached.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public boolean getCacheSessionKey(boolean deflt) {
    String s = getParam(CACHE_SESSION_KEY);
    return (s != null) ? parseBoolean(s) : super.getCacheSessionKey(deflt);
  }

  /**
   * Gets the user key name.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getUserKeyName(String deflt) {
    String s = getParam(USER_KEY_NAME);
    return (s != null) ? s : super.getUserKeyName(deflt);
  }

  /**
   * Gets the mobile address.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getMobileAddress(String deflt) {
    String s = getParam(MOBILE_ADDRESS);
    return (s != null) ? s : super.getMobileAddress(deflt);
  }

  public String getPrefix(String deflt) {
    String s = getParam(PREFIX);
    return (s != null) ? s : super.getPrefix(deflt);
  }

  /**
   * Returns the read notification date.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getReadNotificationDate(String deflt) {
    String s = getParam(READNOTIFICATION_DATE);
    return (s != null) ? s : super.getReadNotificationDate(deflt);
  }

  /**
   * Returns the expiration date.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getExpirationDate(String deflt) {
    String s = getParam(EXPIRATION_DATE);
    return (s != null) ? s : super.getExpirationDate(deflt);
  }

  /**
   * Returns the envelope profile name.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getEnvelopeProfileName(String deflt) {
    String s = getParam(ENVELOPE_PROFILE_NAME);
    return (s != null) ? s : super.getEnvelopeProfileName(deflt);
  }

  /**
   * Returns the image profile name.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getImageProfileName(String deflt) {
    String s = getParam(IMAGE_PROFILE_NAME);
    return (s != null) ? s : super.getImageProfileName(deflt);
  }

  /**
   * Returns the parsed locality.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public String getLocality(String deflt) {
    String s = getParam(LOCALITY);
    return (s != null) ? parseLocality(s) : super.getLocality(deflt);
  }

  /**
   * Returns the payload name.
   *
   * @param deflt a default value to return if not specified.
   * @return the value if present, otherwise the default value.
   */
  public String getName(String deflt) {
    String s = getParam(PAYLOAD_NAME);
    return (s != null) ? s : super.getName(deflt);
  }

  /**
   * Returns the length of the session key.
   *
   * @param deflt a default value to return if not specified.
   * @return the value if present, otherwise the specified default value.
   * @exception IllegalArgumentException if something other than a
   *                                     non-negative integer is present.
   */
  public int getKeySize(int deflt) {
    String s = getParam(KEY_SIZE);
    // The older name KeySize is read when Key-Size is absent. Both go through the same
    // non-negative check below.
    if (s == null) s = getParam("KeySize");
    if (s == null) {
      s = getParam("ShortKey");
      // Any ShortKey parameter yields a key size of 0.
      if (s != null) return 0;
      return super.getKeySize(deflt);
    }
    try {
      int k = Integer.parseInt(s);
      if (k >= 0) return k;
    } catch (NumberFormatException exc) {
    }
    throw new IllegalArgumentException(s);
  }

  /**
   * Determines whether to use a scriptable viewer inside the viewer applet.
   * If not explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getUseScript(boolean deflt) {
    String s = getParam(USE_SCRIPT);
    return (s != null) ? parseBoolean(s) : super.getUseScript(deflt);
  }

  /**
   * Determines whether single sign-on is used. If not explicitly set,
   * inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getUseSSO(boolean deflt) {
    String s = getParam(SSO);
    return (s != null) ? parseBoolean(s) : super.getUseSSO(deflt);
  }

  /**
   * Determines whether we use a GET request when communicating with the GPT
   * server. If not explicitly set, inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getUseGetForGPT(boolean deflt) {
    String s = getParam(USE_GET_FOR_GPT);
    return (s != null) ? parseBoolean(s) : super.getUseGetForGPT(deflt);
  }

  /**
   * Returns whether the Open Offline checkbox should be checked by default
   * when opening a message in the viewer. If not explicitly set, inherits
   * from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getOpenOfflineCheckbox(boolean deflt) {
    String s = getParam(OPEN_OFFLINE_CHECKBOX);
    return (s != null)
      ? parseBoolean(s) : super.getOpenOfflineCheckbox(deflt);
  }

  /**
   * Returns whether the Remember User Key checkbox should be checked by
   * default when opening the message in the viewer. If not explicitly set,
   * inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getRememberUserKeyCheckbox(boolean deflt) {
    String s = getParam(REMEMBER_USER_KEY_CHECKBOX);
    return (s != null)
      ? parseBoolean(s) : super.getRememberUserKeyCheckbox(deflt);
  }

  /**
   * Returns whether the Remember Envelope Key checkbox should be checked by
   * default when opening the message in the viewer. If not explicitly set,
   * inherits from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getRememberEnvelopeKeyCheckbox(boolean deflt) {
    String s = getParam(REMEMBER_ENVELOPE_KEY_CHECKBOX);
    return (s != null)
      ? parseBoolean(s) : super.getRememberEnvelopeKeyCheckbox(deflt);
  }

  /**
   * Determines whether the Remember Me checkbox should be checked by default
   * when opening the message in the viewer. If not explicitly set, inherits
   * from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getRememberMeCheckbox(boolean deflt) {
    String s = getParam(REMEMBER_ME_CHECKBOX);
    return (s != null)
      ? parseBoolean(s) : super.getRememberMeCheckbox(deflt);
  }

  /**
   * Determines whether the Enable PSP checkbox should be checked by default
   * when opening the message in the viewer. If not explicitly set, inherits
   * from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getEnablePSPCheckbox(boolean deflt) {
    String s = getParam(ENABLE_PSP_CHECKBOX);
    return (s != null)
      ? parseBoolean(s) : super.getEnablePSPCheckbox(deflt);
  }

  /**
   * Determines whether the Auto Open checkbox should be checked by default
   * when opening the message in the viewer. If not explicitly set, inherits
   * from the enclosing envelope.
   *
   * @param deflt a default value to return if not specified.
   * @return true if present in the original envelope, otherwise the default
   *         value.
   */
  public boolean getAutoOpenCheckbox(boolean deflt) {
    String s = getParam(AUTO_OPEN_CHECKBOX);
    return (s != null)
      ? parseBoolean(s) : super.getAutoOpenCheckbox(deflt);
  }

  ///// JCE-related parameters.
  ///// Note that these methods can return null if the default is null.

  /**
   * Returns the encryption keys.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   */
  public byte[][] getKeys(byte[][] deflt) {
    // Every Key header is converted, in header order. An IronPort-prefixed set replaces the PostX
    // set rather than joining it.
    String[] s = getParams(KEY);
    if (s == null)
      return super.getKeys(deflt);
    int l = s.length;
    byte[][] b = new byte[l][];
    for (int i = 0; i < l; ++i) {
      b[i] = StringConversion.stringToBytes(s[i]);
    }
    return b;
  }

  /**
   * Returns the hashed encryption keys.
   *
   * @param deflt the value to return if not explicitly specified.
   * @return the value if present or the default value if not.
   * @exception IllegalArgumentException if a present value does not decode.
   */
  public byte[][] getSHAedKeys(byte[][] deflt) {
    String[] s = getParams(SHAED_KEY);
    // SHAed-Key takes precedence. SHAedKey is read only when no SHAed-Key header exists.
    if (s == null) s = getParams(SHAED_KEY_DEPRECIATED);
    if (s == null) return super.getSHAedKeys(deflt);
    int l = s.length;
    byte[][] b = new byte[l][];
    for (int i = 0; i < l; ++i) {
      // One value that does not decode aborts the whole array with an IllegalArgumentException
      // naming that value.
      try { b[i] = PostXUtil.decode(s[i]);
      } catch (Exception exc) {
        throw new IllegalArgumentException(s[i]);
      }
    }
    return b;
  }

  /**
   * Returns the session key.
   *
   * @param deflt the byte array to return if not specified.
   * @return the decoded session key from the source envelope, or the default
   *         byte array.
   * @exception IllegalArgumentException if the present value does not decode.
   */
  public byte[] getSessionKey(byte[] deflt) {
    String s = getParam(SESSION_KEY);
    if (s == null)
      return super.getSessionKey(deflt);
    try {
      return PostXUtil.decode(s);
    } catch (Exception exc) {
      throw new IllegalArgumentException(s);
    }
  }

  /**
   * Returns the specified algorithm for the PRNG param or the default if not
   * present.
   *
   * @param deflt the value to return if not specified.
   * @return the value if present or the default value if not.
   */
  public String getPRNGAlgorithm(String deflt) {
    // Once havePRNG is set, the stored algorithm is returned without reading the header again.
    // Otherwise a present PRNG header is parsed and its result returned.
    if (!havePRNG) {
      String s = getParam(PRNG);
      if (s != null) {
        parsePRNG(s);
      } else {
        return super.getPRNGAlgorithm(deflt);
      }
    }
    return PRNGAlgorithm;
  }

  /**
   * Returns the specified size in bytes for the PRNG param or the default if
   * not present.
   *
   * @param deflt the value to return if not specified.
   * @return the value if present or the default value if not.
   */
  public int getPRNGSize(int deflt) {
    if (!havePRNG) {
      String s = getParam(PRNG);
      if (s != null) {
        parsePRNG(s);
      } else {
        return super.getPRNGSize(deflt);
      }
    }
    return PRNGSize;
  }

  /**
   * Parses the specified algorithm fields.
   *
   * @param deflt the value to return if not specified.
   * @return the value if present or the default value if not. Note that if
   *         present, the returned array will always be two-dimensional.
   */
  public String[][] getAlgorithms(String[][] deflt) {
    String[] h = getFields(ALGORITHM);
    return (h != null) ? parseAlgorithms(h) : super.getAlgorithms(deflt);
  }

  ///// JavaMail message accessors.

  /**
   * Gets the addresses for the given recipient type.
   *
   * @param type the type of recipient to return.
   * @param deflt a default value to return if the specified type is not
   *              present. If no default is specified, a
   *              javax.mail.internet.AddressException is thrown.
   * @exception AddressException on error.
   */
  public Address[] getRecipients(Message.RecipientType type, Address[] deflt)
  throws AddressException {
    try {
      // JavaMail returns null for an absent recipient header instead of throwing, so only a header
      // that cannot be read reaches the default. With a null default, that failure becomes an
      // AddressException naming the recipient type.
      return src.getRecipients(type);
    } catch (MessagingException exc) {
      if (deflt == null)
        throw new AddressException(exc.getMessage() + " for " + type.toString());
      return super.getRecipients(type, deflt);
    }
  }

  /**
   * Gets the from addresses.
   *
   * @param deflt a default value to return if From is not present. If no
   *              default is specified, a
   *              javax.mail.internet.AddressException is thrown.
   * @exception AddressException on error.
   */
  public Address[] getFrom(Address[] deflt) throws AddressException {
    try {
      // As with getRecipients, an absent From yields null from JavaMail. Only a read error reaches
      // the default or the AddressException.
      return src.getFrom();
    } catch (MessagingException exc) {
      if (deflt == null)
        throw new AddressException(exc.getMessage() + " for From");
      return super.getFrom(deflt);
    }
  }


  /**
   * Gets the Subject: header.
   *
   * @param deflt a default value to return if not specified.
   * @return the subject line of the message, or the inherited value if it
   *         cannot be read.
   */
  public String getSubject(String deflt) {
    try {
      // A subject that cannot be read falls back to the inherited value.
      return src.getSubject();
    } catch(MessagingException exc) {
      return super.getSubject(deflt);
    }
  }


  /**
   * Gets the charset of the first body part, parsing the parts if needed.
   *
   * @param deflt a default value to return if not specified.
   * @return the charset of the first body part, or the default value if none
   *         could be determined.
   */
  public String getEmailBodyCharset(String deflt) {
    if (toc == null) {
      try {
        // Any parse failure is swallowed and toc stays null, so the next call retries.
        // emailBodyCharset may already be set from parts read before the failure.
        toc = parseParts(src);
      } catch (Exception exc) {}
    }
    return (emailBodyCharset != null)
      ? emailBodyCharset : super.getEmailBodyCharset(deflt);
  }


  ///// Generic field acessors.  For lowercase accessors the capitalized
  ///// versions are acceptable.

  public String[] getFields(String field, boolean local, String[] deflt) {
    // field must be non-empty: an empty name throws StringIndexOutOfBoundsException, which is not
    // caught here. Only the first character is uppercased, so "algorithm" is looked up as
    // "Algorithm".
    try {
      // Capitalize the first character.
      field  = field.substring(0, 1).toUpperCase() + field.substring(1);
      String origField = field;
      String[] values;
      // Local lookups try the X-IronPort- name first and then the X-PostX- name. Non-local lookups
      // use the bare name.
      if (local) field = PARAM_PREFIX_IRONPORT + field;
      values = src.getHeader(field);
      if (local) {
        if (values == null) {
          // Fall back to the PostX header
          field = PARAM_PREFIX_POSTX + origField;
          values = src.getHeader(field);
        }
      }
      if (values == null) return null;
      // Each value is decoded from RFC 2047 encoded words in place. A value in a charset Java does
      // not support stays encoded.
      for (int i = 0; i < values.length; ++i) {
        try {
          values[i] = MimeUtility.decodeText(values[i]);
        } catch (UnsupportedEncodingException exc) {}
      }
      return values;
    } catch(MessagingException exc) {
      // A header read error falls back to the inherited fields.
      return super.getFields(field, local, deflt);
    }
  }

  ///// Parse all the parts to create the list of files in the envelope.  This
  ///// includes the message text after MIME decoding.

  public Vector getTableOfContents(Vector deflt) throws Exception {
    // Unlike getEmailBodyCharset, parse errors propagate here. A successful result is cached in
    // toc for later calls.
    if (toc == null) toc = parseParts(src);
    return (toc != null) ? toc : super.getTableOfContents(deflt);
  }

  private Vector parseParts(Part part) throws Exception {
    // idx is a one-element array shared as a counter through the whole recursion. Leaf parts are
    // numbered from 1 in document order. The part numbered 1 supplies the email body charset.
    Vector toc =
      parsePart(part, new Vector(5), null, new int[] { 1 });
    if (log.isDebugEnabled()) log.debug("Parse result:\n" + toc);
    return toc;
  }

  private Vector parsePart(Part part, Vector toc, String contentLocation,
			   int[] idx) throws Exception {
    boolean debugging = log.isDebugEnabled();
    ContentType contentType = new ContentType(part.getContentType());
    String localContentLocation =
      getLastHeader(part, "Content-Location");
    String resolvedContentLocation = null;
    if (localContentLocation == null) {
      // A part with no Content-Location of its own takes the enclosing value unchanged and has no
      // resolved location.
      localContentLocation = contentLocation;
    } else if (contentLocation != null) {
      // Resolve a relative Content-Location against the enclosing one.
      boolean absolute;
      int i = localContentLocation.indexOf(':') + 1;
      if (i >= localContentLocation.length()) {
	absolute = true;
      } else {
	absolute = (localContentLocation.charAt(i) == '/');
      }
      if (!absolute) {
	int j = contentLocation.lastIndexOf('/');
	if (j == -1) j = contentLocation.length();
	resolvedContentLocation =
	  contentLocation.substring(0, j) + "/" +
	  localContentLocation.substring(i);
      }
    }
    if (contentType.match("multipart/*")) {
      // Children resolve their own locations against this part's resolved location when it has
      // one. Otherwise they use its own or the inherited value.
      return parseMultipart((Multipart)part.getContent(), toc,
			    (resolvedContentLocation != null)
			    ? resolvedContentLocation : localContentLocation,
			    idx, contentType);
    }
    if (debugging)
      log.debug("Parsing " + contentType + " part at index " + idx[0]);
    // HTML-Description comes only from the part's prefixed parameter headers. The text description
    // prefers the Content-Description header and falls back to the Text-Description parameter.
    // Both default to "".
    String HTMLDesc = getParam(part, "HTML-Description");
    String textDesc = getLastHeader(part, "Content-Description");
    if (HTMLDesc == null)
      HTMLDesc = "";
    if (textDesc == null)
      textDesc = getParam(part, "Text-Description");
    if (textDesc == null)
      textDesc = "";
    String f = getParam(part, "Flags");
    int flags = -1;
    // A Flags value that is not an integer throws NumberFormatException out of the parse. -1 means
    // the flag was not given.
    if (f != null) flags = Integer.parseInt(f);
    TOC t;
    if (part.isMimeType("message/external-body"))
      t = parseExternalBody(part, idx[0], contentType, HTMLDesc, textDesc, flags);
    else
      t = parseInternalBody(part, idx[0],  contentType, HTMLDesc, textDesc, flags);
    // The disposition is compared case-insensitively. An inline or missing disposition means the
    // part is not an attachment.
    t.setAttachment("attachment".equalsIgnoreCase(part.getDisposition()));
    t.setContentLocation(localContentLocation);
    t.setResolvedContentLocation(resolvedContentLocation);
    if (debugging) log.debug("Adding TOC " + t);
    toc.add(t);
    // The counter moves only for leaf parts, so multipart containers never take an index.
    ++idx[0];
    if (debugging) log.debug("Updating next index to " + idx[0]);
    return toc;
  }

  private Vector parseMultipart(Multipart part,
				Vector toc,
				String contentLocation,
				int[] idx,
				ContentType contentType)
    throws Exception {
    boolean debugging = log.isDebugEnabled();
    int count = part.getCount();
    int curIdx = idx[0];
    if (debugging) log.debug("Parsing " + contentType + " part at index "
			     + curIdx
			     + " with " + count + " subpart"
			     + ((count == 1) ? "" : "s"));
    if (contentType.match(
        "multipart/alternative")) {
      // Because alternatives reuse the same starting index, several entries can share one index.
      // When curIdx is 1, each alternative's first part records the email body charset in turn, so
      // the last alternative parsed wins.
      int maxIdx = curIdx;
      // Every alternative starts at the same index; the highest index reached
      // by any of them becomes the next index.
      for (int i = 0; i < count; ++i) {
        idx[0] = curIdx;
        toc = parsePart(part.getBodyPart(i), toc, contentLocation, idx);
        if (idx[0] > maxIdx) maxIdx = idx[0];
      }
      idx[0] = maxIdx;
      return toc;
    }
    String rootCID = null;
    if (contentType.match(
        "multipart/related")) {
      // The start parameter must be a bracketed Content-ID such as "<a1>". A value that is present
      // but unbracketed or empty, including "<>", fails the whole parse.
      String possibleRootCID = contentType.getParameter("start");
      rootCID = getContentId(possibleRootCID);
      if (possibleRootCID != null && rootCID == null)
	throw new MessagingException("empty or malformed `start' parameter `" +
				     possibleRootCID +
				     "' on multipart/related Content-Type");
    }
    for (int i = 0; i < count; ++i)
      toc = parsePart(part.getBodyPart(i), toc, contentLocation, idx);
    // Parents are assigned only after all children are parsed. A nested multipart/related has
    // therefore already given its children their parent, and those are kept.
    if (contentType.match("multipart/related"))
      setParents(toc, curIdx, contentType, rootCID);
    return toc;
  }

  private TOC parseExternalBody(Part part, int index,
				ContentType contentType,
				String HTMLDesc,
				String textDesc,
				int flags) throws Exception {
    String accessType = contentType.getParameter("access-type");
    if (accessType == null)
      throw new ParseException("required access-type parameter missing");
    // The body of a message/external-body part holds the external entity's own headers. The
    // Content-ID read from them is required and must be bracketed.
    InternetHeaders embeddedHeaders =
      new InternetHeaders(part.getInputStream());
    String contentId =
      getContentId(getLastHeader(embeddedHeaders, "Content-ID"));
    if (contentId == null)
      throw new ParseException("required Content-ID header missing or " +
			       "malformed in external content");
    String embeddedContentType = getLastHeader(embeddedHeaders, "Content-Type");
    TOC.ContentType tct = null;
    String charset = null;
    // 1 = HTML, 2 = associated file, 3 = plain text
    int type = TOC.TYPE_BINARY;
    TOC t = null;
    // Without an embedded Content-Type, the entry stays an associated file with no charset and no
    // TOC content type. In that case the email body charset is not touched.
    if (embeddedContentType != null) {
      ContentType c = new ContentType(embeddedContentType);
      if (c.match("text/plain")) {
        type = TOC.TYPE_TEXT;
      } else if (c.match("text/html")) {
        type = TOC.TYPE_HTML;
      }
      charset = fixCharset(c.getParameter("charset"), index);
      tct = createContentType(c);
    }
    // Only the URL access type is accepted. local-file and every other value throw a
    // ParseException, and this happens after the embedded headers have been read.
    if (accessType.equalsIgnoreCase("local-file")) {
      throw new ParseException("local-file access-type not allowed for " +
			       "security");
    } else if (accessType.equalsIgnoreCase("URL")) {
      String s = contentType.getParameter("URL");
      if (s == null)
	throw new ParseException("required URL access-type parameter `" +
				 "URL" + "' missing");
      // Remove white space.
      int l = s.length();
      // Only space, tab, CR and LF are removed, which rejoins a URL parameter that was folded
      // across lines.
      StringBuffer b = new StringBuffer(l);
      for (int i = 0; i < l; ++i) {
	char c = s.charAt(i);
	if (c != ' ' && c != '\t' && c != '\r' && c != '\n') b.append(c);
      }
      // Only the exact, case-sensitive value "read-write" of the permission parameter sets the
      // idem flag.
      boolean idem =
	"read-write".equals(contentType.getParameter("permission"));
      // The URL is decoded and then re-encoded with ";/?:@=&" kept literal, so escaped and
      // unescaped input end up encoded the same way. A result that is not a valid URL throws
      // MalformedURLException and fails the parse.
      URL u = new URL(URLCode.encode(URLCode.decode(b.toString()), ";/?:@=&"));
      String protocol = u.getProtocol();
      if ("file".equalsIgnoreCase(protocol) || "jar".equalsIgnoreCase(protocol))
	throw new ParseException("local file URL not allowed for security");
      // The entry name is the decoded path plus any query of the URL. For example, "/d/a%20b.txt"
      // becomes "/d/a b.txt".
      t = new TOC(URLCode.decode(u.getFile()), type, HTMLDesc, textDesc, flags, u, idem,
		  charset, index);
      t.setContentType(tct);
      t.setContentId(contentId);
      t.setEncoding(charset);
      return t;
    } else {
      throw new ParseException("unsupported or unrecognized access-type " +
			       "parameter `" + accessType + "'");
    }
  }

  private TOC parseInternalBody(Part part, int index,
				ContentType contentType,
				String HTMLDesc,
				String textDesc,
				int flags) throws Exception {
    // Besides returning the charset, this call records it as the email body charset when this is
    // part number 1.
    String charset = fixCharset(contentType.getParameter("charset"), index);
    String contentId = getContentId(getLastHeader(part, "Content-ID"));
    String file = part.getFileName();
    // The file name is decoded from RFC 2047 encoded words and is null when the part has none.
    if (file != null) file = MimeUtility.decodeText(file);
    // 1 = HTML, 2 = associated file, 3 = plain text
    int type;
    if (part.isMimeType("text/plain")) {
      type = TOC.TYPE_TEXT;
    } else if (part.isMimeType("text/html")) {
      type = TOC.TYPE_HTML;
    } else {
      type = TOC.TYPE_BINARY;
    }
    TOC.ContentType tct = createContentType(contentType);
    // The whole part is read into memory before the TOC entry is built.
    byte[] data = FileUtils.getBytesFromStream(part.getInputStream(), part.getSize());
    TOC t = new TOC(file, type, HTMLDesc, textDesc, flags, data, index, tct);
    // Only HTML parts with no charset parameter are scanned. The charset found goes through
    // fixCharset a second time, which for part 1 replaces the recorded email body charset. A
    // SAXException leaves the charset null. I/O errors from the parser are not caught and fail the
    // parse.
    if (charset == null && type == TOC.TYPE_HTML) {
      // Look for the charset in the HTML's meta tags.
      try {
        HTMLBodySAXHandler handler = new HTMLBodySAXHandler();
        // TagSoup's parser is used so that HTML which is not well-formed XML can still be scanned.
        SAXParserImpl.newInstance(null).parse(new ByteArrayInputStream(data), handler);
        charset = fixCharset(handler.getCharset(), index);
      } catch (SAXException e) {
        // Fall back to the default encoding.
        log.debug("Error parsing HTML.  Continue with default encoding", e);
      }
    }
    t.setEncoding(charset);
    t.setContentId(contentId);
    return t;
  }

  private void setParents(Vector toc, int idx,
			  ContentType contentType, String rootCID) {
    boolean debugging = log.isDebugEnabled();
    int count = toc.size();
    if (debugging) log.debug("Setting parent on TOC[" + idx + ":" + count + "]");
    // idx is the counter value when this related part started, and its entries are read from
    // vector position idx - 1. If nothing was added at or past that position, there is no root to
    // pick and the method returns.
    if (idx > count) return;
    TOC root = null;
    if (rootCID != null) {
      // The root is the first entry from position idx - 1 onward whose Content-ID equals the start
      // parameter. If none matches, the first entry there becomes the root.
      for (int i = idx - 1; i < count; ++i) {
	TOC curToc = (TOC)toc.elementAt(i);
	if (rootCID.equals(curToc.getContentId())) {
	  root = curToc;
	  break;
	}
      }
    }
    if (debugging)
      log.debug("Found a " +
		((root == null) ? "defalut " : "") + "root of " +
		((root == null) ? toc.elementAt(idx - 1) : root));
    // No root: the first part in a multipart/related entity is the default
    // root.
    if (root == null) root = (TOC)toc.elementAt(idx - 1);
    for (int i = idx - 1; i < count; ++i) {
      TOC curToc = (TOC)toc.elementAt(i);
      // The root never gets a parent. Entries that already have one, from a nested related part,
      // keep it.
      if (curToc != root && curToc.getParent() == null)
	curToc.setParent(root);
    }
  }

  /**
   * Only the last occurrence of a repeated header counts, and it is decoded from RFC 2047 encoded
   * words.
   */
  private static String getLastHeader(InternetHeaders headers, String headerName)
    throws MessagingException, UnsupportedEncodingException {
    String[] h = headers.getHeader(headerName);
    return (h == null || h.length == 0)
      ? null
      : MimeUtility.decodeText(h[h.length - 1]);
  }

  private static String getLastHeader(Part part, String headerName)
    throws MessagingException, UnsupportedEncodingException {
    String[] h = part.getHeader(headerName);
    return (h == null || h.length == 0)
      ? null
      : MimeUtility.decodeText(h[h.length - 1]);
  }

  /**
   * Strips the angle brackets, so "<a1>" gives "a1". Null, anything shorter than 3 characters, or
   * an unbracketed value gives null.
   */
  private static String getContentId(String value) {
    return (value == null || value.length() < 3 ||
	    !(value.startsWith("<") && value.endsWith(">")))
      ? null
      : value.substring(1, value.length() - 1);
  }

  /**
   * Copies every parameter into a new map paired with the base type. For example, "text/html;
   * charset=UTF-8" gives "text/html" with {charset=UTF-8}.
   */
  private TOC.ContentType createContentType(ContentType contentType) {
    HashMap parameters = new HashMap();
    ParameterList list = contentType.getParameterList();
    if (list != null) {
      Enumeration names = list.getNames();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        String param = list.get(name);
        parameters.put(name, param);
      }

    }
    return new TOC.ContentType(contentType.getBaseType(), parameters);
  }

  private String fixCharset(String charset, int index) {

    // A null charset passes through unchanged. A name Java cannot parse or does not support is
    // returned as given rather than rejected. The test uses the canonical name, so any name Java
    // resolves to GB2312 is replaced.
    if (charset!=null){
      try{
        // Replace GB2312 with its superset GB18030.
        Charset cs = Charset.forName(charset);

        if (cs.name().equals("GB2312")){
          charset = "GB18030";
          if (log.isDebugEnabled()) log.debug("Changing part's charset from " + cs + " to "+ charset);

        }

      } catch (IllegalCharsetNameException e){
      } catch (UnsupportedCharsetException e){
      }

    }

    // Side effect: the charset of the part numbered 1 becomes emailBodyCharset, even when it is
    // null.
    if (index == 1) emailBodyCharset = charset;

    return charset;
  }

  private String getParam(String param) {
    return getParam(src, param);
  }

  private String getParam(Part part, String param) {
    // The last value of the parameter wins.
    String[] s = getParams(part, param);
    return (s == null || s.length == 0) ? null : s[s.length - 1];
  }

  private String[] getParams(String param) {
    return getParams(src, param);
  }

  private String[] getParams(Part part, String param) {
    try {
      // Try the IronPort prefix first, then the PostX prefix.
      String[] values = part.getHeader(PARAM_PREFIX_IRONPORT + param);
      // The PostX header is read only when no IronPort header of that name exists at all; the two
      // sets are never merged. A header read error is treated as absence, so callers inherit
      // instead.
      if (values == null)
        values = part.getHeader("X-PostX-" + param);
      return values;
    } catch (MessagingException exc) {}
    return null;
  }

  /**
   * Collects the charset declared in meta tags. Each later meta tag that declares one replaces the
   * earlier value, so the last wins. On a single tag, a charset attribute takes precedence over an
   * http-equiv Content-Type. The element name must equal "meta" exactly.
   */
  private class HTMLBodySAXHandler extends DefaultHandler {

    private String charset = null;

    public HTMLBodySAXHandler() {
      super();
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
      if (qName.equals("meta")) {
        String metaCharset = attributes.getValue("charset");
        if (metaCharset != null) {
          charset = metaCharset;
        } else {
          String httpEquiv = attributes.getValue("http-equiv");
          if (httpEquiv != null && httpEquiv.equalsIgnoreCase("Content-Type")) {
            String content = attributes.getValue("content");
            if (content != null) {
              try {
                ContentType contentType = new ContentType(content);
                // A Content-Type with no charset parameter sets the charset back to null,
                // discarding one found earlier.
                charset = contentType.getParameter("charset");
              } catch (ParseException e) {
                // Throwing ends the scan. parseInternalBody catches this and keeps a null charset,
                // so anything found before is lost.
                throw new SAXException("Malformed content type \"" + content + "\"", e);
              }
            }
          }
        }
      }
    }

    public String getCharset() {
      return charset;
    }

  }

}
