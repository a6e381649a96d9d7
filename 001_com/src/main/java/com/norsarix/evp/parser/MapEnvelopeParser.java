package com.norsarix.evp.parser;

import com.norsarix.evp.builder.TOC;
import com.norsarix.util.StringConversion;

import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

/**
 * Encapsulates the getting of data to be passed to the PostX library
 * from a Map. Each getter looks up its property key in the Map and
 * falls back to the previous parser when the key is absent. Subclasses
 * can override getProperty and containsKey to read from other sources.
 */
public class MapEnvelopeParser extends EnvelopeParser {

    /** CVS version identifier. */
    public static final String Ident = "$Id: MapEnvelopeParser.java,v 1.9 2015-03-26 07:30:45 jdoe Exp $";
    private static final Logger log = Logger.getLogger(MapEnvelopeParser.class);

    /**
     * May be null when a subclass overrides both getProperty and containsKey, since only those two
     * methods read it.
     */
    private Map delegate = null;

    /** Property key for the locale */
    public static final String LOCALE = "locale";
    /** Property key for the forced locale */
    public static final String FORCED_LOCALE = "forcedlocale";
    /** Property key for enabling sending of return receipts */
    public static final String SEND_RETURN_RECEIPT = "sendreturnreceipt";
    /** Property key for the date format */
    public static final String DATE_FORMAT = "date.format";
    /** Property key for enabling opening in same window */
    public static final String OPEN_IN_SAME_WINDOW = "openinsamewindow";
    /** Property key for adding the message bar */
    public static final String ADD_MESSAGEBAR = "addmessagebar";
    /** Property key for enabling embedding the envelope key in the envelope */
    public static final String EMBED_KEY_IN_ENVELOPE = "embedkeyinenvelope";
    /** Property key for having the envelope signed */
    public static final String ENVELOPE_SIGNED = "envelopesigned";
    /** Property key for setting GPT base URL for non-local envelopes */
    public static final String GPT_BASE_URL = "gpt.baseurl";
    /** Property key for enabling reply on the message bar */
    public static final String MESSAGEBAR_REPLY_ENABLED = "messagebar.replyenabled";
    /** Property key for enabling reply to all on the message bar */
    public static final String MESSAGEBAR_REPLY_ALL_ENABLED = "messagebar.replyallenabled";
    /** Property key for enabling forward on the message bar */
    public static final String MESSAGEBAR_FORWARD_ENABLED = "messagebar.forwardenabled";
    /** Property key for enable encrypted cached session keys */
    public static final String ENCRYPT_CACHED_SESSION_KEY = "sessionkey.cache.encrypt";
    /** Property key for enable cached session keys */
    public static final String CACHE_SESSION_KEY = "sessionkey.cache";
    /** Property key for the user key name */
    public static final String USER_KEY_NAME = "userkeyname";
    /** Property key for the mobile address */
    public static final String MOBILE_ADDRESS = "address.mobile";
    /** Property key for suppressing launching Java applet for content */
    public static final String SUPPRESS_APPLET_FOR_OPEN = "suppressappletforopen";
    /** Property key for the time format */
    public static final String TIME_FORMAT = "time.format";
    /** Property key for using the browser */
    public static final String USE_BROWSER = "usebrowser";
    /** Property key for the compression used on encrypted sections */
    public static final String CRYPT_COMPRESSION = "compression.crypt";
    /** Property key for the compression used on unencrypted sections */
    public static final String PLAIN_COMPRESSION = "compression.plain";
    /** Property key for the default behavior for the show recipients menu */
    public static final String SHOW_RECIPIENT_MENU = "show.recipient.menu";
    /** Property key for the message sensitivity level */
    public static final String MESSAGE_SENSITIVITY = "message.sensitivity";
    /** Property key for the maximum bad password before a timeout will occur */
    public static final String MAX_BAD_PASSWORDS = "maxbadpasswords";
    /** Property key for the attachment file name */
    public static final String ATTACHMENT_NAME = "attachmentname";
    /** Property key for the prefix to environment properties */
    public static final String PREFIX = "prefix";
    /** Property key for the envelope properties profile name */
    public static final String ENVELOPE_PROFILE_NAME = "envelopeprofilename";
    /** Property key for the image properties profile name */
    public static final String IMAGE_PROFILE_NAME = "imageProfileName";
    /** Property key for the locality of the envelope */
    public static final String LOCALITY = "locality";
    /** Property key for the payload file name */
    public static final String PAYLOAD_NAME = "name";
    /** Property key for the size of the encryption key */
    public static final String KEY_SIZE = "key.size";
    /** Property key for whether or not scripts must be used */
    public static final String USE_SCRIPT = "usescript";
    /** Property key for whether or not SSO will be used for decryption. */
    public static final String SSO = "sso";
    /** Property key for whether GET or POST is used when passing the envelope to the GPT service */
    public static final String USE_GET_FOR_GPT = "usegetforgpt";

    /** Property key for whether or not the envelope should be opened offline by default */
    public static final String OPEN_OFFLINE_CHECKBOX = "checkbox.openoffline";
    /** Property key for whether or not the user key should be remembered by default */
    public static final String REMEMBER_USER_KEY_CHECKBOX = "checkbox.rememberkey";
    /** Property key for whether or not the user key should be remembered by default, obsolete */
    public static final String REMEMBER_USER_KEY_CHECKBOX_DEPRECATED = "checkbox.rememberkeycheckbox";
    /** Property key for whether or not the envelope key should be remembered by default */
    public static final String REMEMBER_ENVELOPE_KEY_CHECKBOX = "checkbox.rememberenvelopekey";
    /** Property key for whether or not the user key and envelope key should be remembered by default */
    public static final String REMEMBER_ME_CHECKBOX = "checkbox.rememberme";
    /** Property key for whether or not the PSP should be enabled by default */
    public static final String ENABLE_PSP_CHECKBOX = "checkbox.enablepsp";
    /** Property key for whether or not the envelope should be opened automatically if all keys were retrieved */
    public static final String AUTO_OPEN_CHECKBOX = "checkbox.autoopen";

    /** The key type of one or more plaintext keys */
    public static final String KEY_TYPE_PLAIN = "plain";
    /** The key type of one or more SHA'd keys */
    public static final String KEY_TYPE_SHAED = "shaed";
    /** Property key for the session key */
    public static final String KEY_SESSION = "key.session";

    /** Property key for whether to send read notifications and who they will go to */
    public static final String READ_NOTIFICATION_DATE = "date.readby";
    /** Property key for the date the envelope will expire */
    public static final String EXPIRATION_DATE = "date.expiration";

    /** Property key for the PRNG algorithm */
    public static final String PRNG_ALGORITHM = "prng.algorithm";
    /** Property key for the PRNG source size */
    public static final String PRNG_SIZE = "prng.size";

    /** Property key for the algorithms used to protect the envelope */
    public static final String ALGORITHMS = "algorithms";

    /** Property key for the from: address of the envelope */
    public static final String FROM = "from";
    /** Property key for the subject: of the envelope */
    public static final String SUBJECT = "subject";

    /** Property key for the email body charset of the envelope */
    public static final String EMAIL_BODY_CHARSET = "charset";

    /** Property key prefix used by variable number of keys. */
    public static final String KEYS_PREFIX = "keys.";
    /** Property key for the number of keys. */
    public static final String KEYS_COUNT = "count";

    /** Property key prefix used by proxy information. */
    public static final String PROXY_PREFIX = "proxy";
    /** Property key for the name of a proxy. */
    public static final String PROXY_NAME = "name";

    /**
     * Require a Map from which to read property information.
     * The "delegate" Map contains all the information that will
     * be obtained from this class's implementations of the
     * specific "get" methods.
     */
    public MapEnvelopeParser(EnvelopeParser prev, Map map) {
        // The previous parser handles every key this map does not supply.
        super(prev);
        delegate = map;
    }

    protected String getProperty(String prop) {
        // Values are cast to String, so a non-String value throws ClassCastException. A missing
        // key and a key mapped to null both return null and both fall back to the previous parser.
        return (String)delegate.get(prop);
    }

    protected boolean containsKey(String prop) {
        return delegate.containsKey(prop);
    }

    @Override
    public Locale getLocale(Locale dflt) {
        String s;
        // A value present at this layer always wins. A parse failure propagates rather than
        // falling back to the previous parser; the other getters follow the same rule.
        return (s = getProperty(LOCALE)) != null ? parseLocaleStr(s) : super.getLocale(dflt);
    }

    @Override
    public Locale getForcedLocale(Locale dflt) {
        String s;
        return (s = getProperty(FORCED_LOCALE)) != null ? parseLocaleStr(s) : super.getForcedLocale(dflt);
    }

    @Override
    public boolean getSendReturnReceipt(boolean dflt) {
        String s;
        return (s = getProperty(SEND_RETURN_RECEIPT)) != null ? parseBoolean(s) : super.getSendReturnReceipt(dflt);
    }

    @Override
    public String getDateFormat(String dflt) {
        String s;
        return (s = getProperty(DATE_FORMAT)) != null ? s : super.getDateFormat(dflt);
    }

    @Override
    public boolean getOpenInSameWindow(boolean dflt) {
        String s;
        return (s = getProperty(OPEN_IN_SAME_WINDOW)) != null ? parseBoolean(s) : super.getOpenInSameWindow(dflt);
    }

    @Override
    public boolean getAddMessageBar(boolean dflt) {
        String s;
        return (s = getProperty(ADD_MESSAGEBAR)) != null ? parseBoolean(s) : super.getAddMessageBar(dflt);
    }

    @Override
    public boolean getEmbedKeyInEnvelope(boolean dflt) {
        String s;
        return (s = getProperty(EMBED_KEY_IN_ENVELOPE)) != null ? parseBoolean(s) : super.getEmbedKeyInEnvelope(dflt);
    }

    @Override
    public boolean getEnvelopeSigned(boolean dflt) {
        String s;
        return (s = getProperty(ENVELOPE_SIGNED)) != null ? parseBoolean(s) : super.getEnvelopeSigned(dflt);
    }

    @Override
    public String getGPTBaseURL(String dflt) {
        String s;
        return (s = getProperty(GPT_BASE_URL)) != null ? s : super.getGPTBaseURL(dflt);
    }

    @Override
    public boolean getReplyEnabled(boolean dflt) {
        String s;
        return (s = getProperty(MESSAGEBAR_REPLY_ENABLED)) != null ? parseBoolean(s) : super.getReplyEnabled(dflt);
    }

    @Override
    public boolean getReplyAllEnabled(boolean dflt) {
        String s;
        return (s = getProperty(MESSAGEBAR_REPLY_ALL_ENABLED)) != null ? parseBoolean(s) : super.getReplyAllEnabled(dflt);
    }

    @Override
    public boolean getForwardEnabled(boolean dflt) {
        String s;
        return (s = getProperty(MESSAGEBAR_FORWARD_ENABLED)) != null ? parseBoolean(s) : super.getForwardEnabled(dflt);
    }

    @Override
    public boolean getEncryptCachedSessionKey(boolean dflt) {
        // Same lookup as the other getters, written with a separate assignment.
        String s = getProperty(ENCRYPT_CACHED_SESSION_KEY);
        return s != null ? parseBoolean(s) : super.getEncryptCachedSessionKey(dflt);
    }

    @Override
    public boolean getCacheSessionKey(boolean dflt) {
        String s = getProperty(CACHE_SESSION_KEY);
        return s != null ? parseBoolean(s) : super.getCacheSessionKey(dflt);
    }

    @Override
    public String getUserKeyName(String dflt) {
        String s;
        return (s = getProperty(USER_KEY_NAME)) != null ? s : super.getUserKeyName(dflt);
    }

    @Override
    public String getMobileAddress(String dflt) {
        String s;
        return (s = getProperty(MOBILE_ADDRESS)) != null ? s : super.getMobileAddress(dflt);
    }

    @Override
    public boolean getSuppressAppletForOpen(boolean dflt) {
        String s;
        return (s = getProperty(SUPPRESS_APPLET_FOR_OPEN)) != null ? parseBoolean(s) : super.getSuppressAppletForOpen(dflt);
    }

    @Override
    public String getTimeFormat(String dflt) {
        String s;
        return (s = getProperty(TIME_FORMAT)) != null ? s : super.getTimeFormat(dflt);
    }

    @Override
    public boolean getUseBrowser(boolean dflt) {
        String s;
        return (s = getProperty(USE_BROWSER)) != null ? parseBoolean(s) : super.getUseBrowser(dflt);
    }

    @Override
    public int getCryptCompression(int dflt) {
        String s;
        return (s = getProperty(CRYPT_COMPRESSION)) != null ? parseCompression(s) : super.getCryptCompression(dflt);
    }

    @Override
    public int getPlainCompression(int dflt) {
        String s;
        return (s = getProperty(PLAIN_COMPRESSION)) != null ? parseCompression(s) : super.getPlainCompression(dflt);
    }

    @Override
    public boolean getShowRecipientMenu(boolean dflt) {
        String s;
        return (s = getProperty(SHOW_RECIPIENT_MENU)) != null ? parseBoolean(s) : super.getShowRecipientMenu(dflt);
    }

    @Override
    public int getMessageSensitivity(int dflt) {
        String s;
        // Only a non-negative decimal integer is accepted: "0" and "12" pass, while "-1", "abc" or
        // "3000000000" (beyond int range) throw IllegalArgumentException carrying the raw text.
        if ((s = getProperty(MESSAGE_SENSITIVITY)) == null)
            return super.getMessageSensitivity(dflt);
        try {
            int k = Integer.parseInt(s);
            if (k >= 0)
                return k;
        }
        catch (NumberFormatException ignore) {}
        throw new IllegalArgumentException(s);
    }

    @Override
    public int getMaxBadPasswords(int dflt) {
        String s;
        // Same non-negative integer rule as the message sensitivity setting.
        if ((s = getProperty(MAX_BAD_PASSWORDS)) == null)
            return super.getMaxBadPasswords(dflt);
        try {
            int k = Integer.parseInt(s);
            if (k >= 0)
                return k;
        }
        catch (NumberFormatException ignore) {}
        throw new IllegalArgumentException(s);
    }

    @Override
    public String getAttachmentName(String dflt) {
        String s;
        return (s = getProperty(ATTACHMENT_NAME)) != null ? s : super.getAttachmentName(dflt);
    }

    @Override
    public String getPrefix(String dflt) {
        String s;
        return (s = getProperty(PREFIX)) != null ? s : super.getPrefix(dflt);
    }

    @Override
    public String getEnvelopeProfileName(String dflt) {
        String s;
        return (s = getProperty(ENVELOPE_PROFILE_NAME)) != null ? s : super.getEnvelopeProfileName(dflt);
    }

    @Override
    public String getImageProfileName(String dflt) {
        String s;
        return (s = getProperty(IMAGE_PROFILE_NAME)) != null ? s : super.getImageProfileName(dflt);
    }

    @Override
    public String getLocality(String dflt) {
        String s;
        return (s = getProperty(LOCALITY)) != null ? parseLocality(s) : super.getLocality(dflt);
    }

    @Override
    public String getName(String dflt) {
        String s;
        if ((s = getProperty(PAYLOAD_NAME)) != null)
            return s;
        // If not given explicitly, make up a name from first part name
        try {
            Vector t = getTableOfContents();
            TOC toc = (TOC)t.firstElement();
            return toc.getFileName();
        }
        catch (Exception exc) {
            return super.getName(dflt);
        }
    }

    @Override
    public int getKeySize(int dflt) {
        String s;
        // Same non-negative integer rule; a key size of 0 is accepted here.
        if ((s = getProperty(KEY_SIZE)) == null)
            return super.getKeySize(dflt);
        try {
            int k = Integer.parseInt(s);
            if (k >= 0)
                return k;
        }
        catch (NumberFormatException ignore) {}
        throw new IllegalArgumentException(s);
    }

    @Override
    public boolean getUseScript(boolean dflt) {
        String s;
        return (s = getProperty(USE_SCRIPT)) != null ? parseBoolean(s) : super.getUseScript(dflt);
    }

    @Override
    public boolean getUseSSO(boolean dflt) {
        String s;
        return (s = getProperty(SSO)) != null ? parseBoolean(s) : super.getUseSSO(dflt);
    }

    @Override
    public boolean getUseGetForGPT(boolean dflt) {
        String s;
        return (s = getProperty(USE_GET_FOR_GPT)) != null ? parseBoolean(s) : super.getUseGetForGPT(dflt);
    }

    @Override
    public boolean getOpenOfflineCheckbox(boolean dflt) {
        String s;
        return (s = getProperty(OPEN_OFFLINE_CHECKBOX)) != null ? parseBoolean(s) : super.getOpenOfflineCheckbox(dflt);
    }

    @Override
    public boolean getRememberUserKeyCheckbox(boolean dflt) {
        String s;
        // The current key takes precedence. The deprecated key is read only when the current one
        // is absent.
        if ((s = getProperty(REMEMBER_USER_KEY_CHECKBOX)) == null)
            s = getProperty(REMEMBER_USER_KEY_CHECKBOX_DEPRECATED);
        return s != null ? parseBoolean(s) : super.getRememberUserKeyCheckbox(dflt);
    }

    @Override
    public boolean getRememberEnvelopeKeyCheckbox(boolean dflt) {
        String s;
        return (s = getProperty(REMEMBER_ENVELOPE_KEY_CHECKBOX)) != null ? parseBoolean(s) : super.getRememberEnvelopeKeyCheckbox(dflt);
    }

    @Override
    public boolean getRememberMeCheckbox(boolean dflt) {
        String s;
        return (s = getProperty(REMEMBER_ME_CHECKBOX)) != null ? parseBoolean(s) : super.getRememberMeCheckbox(dflt);
    }

    @Override
    public boolean getEnablePSPCheckbox(boolean dflt) {
        String s;
        return (s = getProperty(ENABLE_PSP_CHECKBOX)) != null ? parseBoolean(s) : super.getEnablePSPCheckbox(dflt);
    }

    @Override
    public boolean getAutoOpenCheckbox(boolean dflt) {
        String s;
        return (s = getProperty(AUTO_OPEN_CHECKBOX)) != null ? parseBoolean(s) : super.getAutoOpenCheckbox(dflt);
    }

    @Override
    public byte[][] getKeys(byte[][] dflt) {
        // Plain keys come from keys.plain.* or from the single key.value property.
        byte[][] b = collectKeys(KEY_TYPE_PLAIN, "value");
        return b != null ? b : super.getKeys(dflt);
    }

    @Override
    public byte[][] getSHAedKeys(byte[][] dflt) {
        // SHAed keys come from keys.shaed.* or from the single key.shaed property.
        byte[][] b = collectKeys(KEY_TYPE_SHAED, KEY_TYPE_SHAED);
        return b != null ? b : super.getSHAedKeys(dflt);
    }

    @Override
    public byte[] getSessionKey(byte[] dflt) {
        String s;
        return (s = getProperty(KEY_SESSION)) != null ? StringConversion.stringToBytes(s) : super.getSessionKey(dflt);
    }

    @Override
    public String getReadNotificationDate(String dflt) {
        String s;
        return (s = getProperty(READ_NOTIFICATION_DATE)) != null ? s : super.getReadNotificationDate(dflt);
    }

    @Override
    public String getExpirationDate(String dflt) {
        String s;
        return (s = getProperty(EXPIRATION_DATE)) != null ? s : super.getExpirationDate(dflt);
    }

    @Override
    public String getPRNGAlgorithm(String dflt) {
        String s;
        return (s = getProperty(PRNG_ALGORITHM)) != null ? s : super.getPRNGAlgorithm(dflt);
    }

    @Override
    public int getPRNGSize(int dflt) {
        String s;
        // Same non-negative integer rule as the other numeric settings; only the branch order
        // differs.
        if ((s = getProperty(PRNG_SIZE)) != null) {
            try {
                int k = Integer.parseInt(s);
                if (k >= 0)
                    return k;
            }
            catch (NumberFormatException ignore) {}
            throw new IllegalArgumentException(s);
        }
        return super.getPRNGSize(dflt);
    }

    @Override
    public String[][] getAlgorithms(String[][] dflt) {
        String[] h = getFields(ALGORITHMS);
        return h != null ? parseAlgorithms(h) : super.getAlgorithms(dflt);
    }

    @Override
    public Address[] getRecipients(Message.RecipientType type, Address[] dflt) throws AddressException {
        String propName;
        // Any type other than CC or BCC, including TO, reads the "to" property.
        if (type == Message.RecipientType.CC)
            propName = "cc";
        else if (type == Message.RecipientType.BCC)
            propName = "bcc";
        else
            propName = "to";
        String[] h = getFields(propName);
        // A property value is passed to parseAddresses as one string. Nothing is split here.
        return h != null ? parseAddresses(h) : super.getRecipients(type, dflt);
    }

    @Override
    public Address[] getFrom(Address[] dflt) throws AddressException {
        String s;
        return (s = getProperty(FROM)) != null ? parseAddresses(s) : super.getFrom(dflt);
    }

    @Override
    public String getSubject(String dflt) {
        String s;
        return (s = getProperty(SUBJECT)) != null ? s : super.getSubject(dflt);
    }

    @Override
    public String getEmailBodyCharset(String dflt) {
        String s;
        return (s = getProperty(EMAIL_BODY_CHARSET)) != null ? s : super.getEmailBodyCharset(dflt);
    }

    // Returns the property value as a single-element array, or falls back to the previous parser.
    @Override
    public String[] getFields(String field, boolean local, String[] dflt) {
        // A property at this layer is returned as a one-element array, with no splitting. The
        // local flag only matters when falling back to the previous parser.
        String s = getProperty(field);
        if (s == null)
            return super.getFields(field, local, dflt);
        String f[] = { s };
        return f;
    }

    // Returns the TOC entries parsed from the "parts." properties, cached after the first call.
    @Override
    public Vector getTableOfContents(Vector dflt) throws Exception {
        // A null result is not cached, so with no parts the properties are re-read on every call.
        // Parse exceptions propagate to the caller.
        if (toc == null)
            toc = parseParts();
        return toc != null ? toc : super.getTableOfContents(dflt);
    }

    // Builds TOC entries from parts.count and the parts.<i>.* properties;
    // returns null if there are no parts.
    protected Vector parseParts() throws NoSuchElementException {
        String s;
        // Without parts.count, or with a count of 0, there is no table of contents here and the
        // caller falls back.
        if ((s = getProperty("parts.count")) == null)
            return null;
        // A non-numeric count throws NumberFormatException. A negative count makes the Vector
        // constructor throw IllegalArgumentException.
        int count = Integer.parseInt(s);
        if (count == 0)
            return null;
        Vector t = new Vector(count);
        for (int i = 0; i < count; i++) {
            // Property indices are zero-based (parts.0., parts.1., ...), while the sequence number
            // given to TOC is i + 1, so it starts at 1.
            String part = "parts." + i + ".";
            String file;
            // All six properties are required for every part. The first missing one throws
            // NoSuchElementException naming the full key, for example "parts.1.desc.html".
            if ((file = getProperty(part + "file")) == null)
                throw new NoSuchElementException(part + "file");
            if ((s = getProperty(part + "type")) == null)
                throw new NoSuchElementException(part + "type");
            int type = parseType(s);
            String text;
            if ((text = getProperty(part + "desc.text")) == null)
                throw new NoSuchElementException(part + "desc.text");
            String html;
            if ((html = getProperty(part + "desc.html")) == null)
                throw new NoSuchElementException(part + "desc.html");
            if ((s = getProperty(part + "flags")) == null)
                throw new NoSuchElementException(part + "flags");
            // flags are always numeric
            int flags = Integer.parseInt(s);
            String data;
            if ((data = getProperty(part + "data")) == null)
                throw new NoSuchElementException(part + "data");
            // TOC takes the HTML description before the text description, the reverse of the order
            // they are read above.
            t.add(new TOC(file, type, html, text, flags, data, i + 1));
        }
        return t;
    }

    // Accepts a type name or its numeric code: 1 = html, 2 = binary, 3 = text.
    protected int parseType(String s) {
        // Names match case-insensitively, so "HTML" is accepted.
        if (s.equalsIgnoreCase("binary"))
            return 2;
        else if (s.equalsIgnoreCase("html"))
            return 1;
        else if (s.equalsIgnoreCase("text"))
            return 3;
        try {
            // Numeric codes outside 1 to 3, and any other text, throw IllegalArgumentException.
            int c = Integer.parseInt(s);
            if (c == 2 || c == 1 || c == 3)
                return c;
        }
        catch (NumberFormatException ignore) {}
        throw new IllegalArgumentException(s);
    }

    // Collects the keys from a keys.<multiType>.count=<N> property with keys.<multiType>.<i> entries,
    // or from a single key.<singleType> property. If missing, null is returned.
    protected byte[][] collectKeys(String multiType, String singleType) {
        // For multiType "plain" the keys read are keys.plain.count, then keys.plain.0 up to
        // keys.plain.<count-1>. Each value is converted with StringConversion.stringToBytes.
        String base = KEYS_PREFIX + multiType + "." ;
        byte[][] b = null;
        String s;
        if ((s = getProperty(base + KEYS_COUNT)) != null) {
            // A count of 0 throws below. A negative count throws NegativeArraySizeException when
            // the array is created, and non-numeric text throws NumberFormatException.
            int count = Integer.parseInt(s);
            if (count == 0)
                throw new IllegalArgumentException("count must be positive");
            b = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Every index below count must be present; a gap throws rather than producing a
                // shorter array.
                if ((s = getProperty(base + i)) == null)
                    throw new IllegalArgumentException("can't find " + base + i);
                b[i] = StringConversion.stringToBytes(s);
            }
        } else if ((s = getProperty("key." + singleType)) != null) {
            b = new byte[1][];
            b[0] = StringConversion.stringToBytes(s);
        }
        // Null only when neither form is present, which lets the caller fall back to the previous
        // parser.
        return b;
    }
}
