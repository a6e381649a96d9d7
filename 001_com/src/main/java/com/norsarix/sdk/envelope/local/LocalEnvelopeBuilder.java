/*
 * Builds a secure envelope from a MIME message and a set of envelope configuration properties, and
 * returns it as an Envelope. A caller calls start() to reset per-envelope state, supplies
 * addresses, offline passwords and the MIME message, then calls build(). build() creates an
 * SDKEnvelopeBuilder once through createImpl(). createImpl() writes client addresses into the
 * message and the configuration, parses both, applies mapped configuration keys, resolves tokens,
 * optionally adds a message bar, and sets registered or offline mode. Registered mode holds only
 * while no offline password of either kind is present. The static propertiesMap and variableMap
 * are shared by all instances.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.evp.SecureDocument;
import com.norsarix.evp.builder.EnvelopeContentBuilder;
import com.norsarix.evp.builder.TOC;
import com.norsarix.evp.parser.EnvelopeParser;
import com.norsarix.evp.parser.MimeEnvelopeParser;
import com.norsarix.evp.parser.PropertyEnvelopeParser;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.ConfigurationException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.common.local.LocalLoginSessionRequest;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.EnvelopeBuilder;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.envelope.EnvelopeStatusCodes;
import com.norsarix.sdk.envelope.KeystoreStatusCodes;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sec.CryptoManager;
import com.norsarix.sec.token.DatabaseToken;
import com.norsarix.sec.token.Token;
import com.norsarix.sec.token.TokenFactory;
import com.norsarix.templateengine.util.TemplateParameters;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.FileUtils;
import com.norsarix.util.MimeUtils;
import com.norsarix.util.NotificationBranding;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.QueryStringMap;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;
import com.norsarix.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Builds envelopes locally from a MIME message and the envelope
 * configuration properties.
 */
public class LocalEnvelopeBuilder extends LocalLoginSessionRequest
		implements EnvelopeBuilder {
	public static final String Ident = "$Id: LocalEnvelopeBuilder.java,v 1.115 2016-03-22 14:54:06 jdoe Exp $"; 
    
    /**
     * Field looked up by getKeyServerToken to override the default token alias it builds from the
     * token's name and id.
     */
    private static final String KEYSERVER_TOKENALIAS_NAME = "keyserver.tokenaliasname";
    
    /**
     * A configuration key that starts with this prefix and has no code in propertiesMap is copied
     * into fieldMap with the prefix stripped, so "application.x" arrives as "x" in
     * buildSecureDocument(s).
     */
    private static final String APPLICATION_PREFIX = "application.";
    
    /**
     * Precomputed so setAdvanceProperties can strip the prefix with a single substring call.
     */
    private static final int APPLICATION_PREFIX_LENGTH = APPLICATION_PREFIX.length();
	private static final Logger log = Logger
			.getLogger(LocalEnvelopeBuilder.class);

	/**
	 * The codes below identify the known configuration keys, and setAdvanceProperties switches on
	 * them. Each must be unique and stay below CODE_ALGORITHM_PREFIX; otherwise an "algorithm."
	 * key would land in a named case instead of the default branch.
	 */
	private static final int CODE_ADD_MESSAGEBAR = 1;

	private static final int CODE_MESSAGEBAR_FILENAME = 2;

	private static final int CODE_MESSAGEBAR_MIMETYPE = 3;

	private static final int CODE_MESSAGEBAR_TEMPLATEENGINE = 4;

	private static final int CODE_MESSAGEBAR_FILEENCODING = 5;

	private static final int CODE_MESSAGEBAR_HELPHOST = 6;

	private static final int CODE_MESSAGEBAR_LOGO_URL = 7;

	private static final int CODE_MESSAGEBAR_LOGO_HREF = 8;

	private static final int CODE_MESSAGEBAR_REPLY_ENABLED = 9;

	private static final int CODE_MESSAGEBAR_REPLY_ALL_ENABLED = 10;

	private static final int CODE_MESSAGEBAR_FORWARD_ENABLED = 11;

	private static final int CODE_MESSAGEBAR_SECURE_REPLY_URL = 12;

	private static final int CODE_BODYTEMPLATE_TEXT_FILENAME = 13;

	private static final int CODE_BODYTEMPLATE_TEXT_MIMETYPE = 14;

	private static final int CODE_BODYTEMPLATE_TEXT_TEMPLATEENGINE = 15;

	private static final int CODE_BODYTEMPLATE_TEXT_FILEENCODING = 16;

	private static final int CODE_BODYTEMPLATE_HTML_FILENAME = 17;

	private static final int CODE_BODYTEMPLATE_HTML_MIMETYPE = 18;

	private static final int CODE_BODYTEMPLATE_HTML_TEMPLATEENGINE = 19;

	private static final int CODE_BODYTEMPLATE_HTML_FILEENCODING = 20;

	private static final int CODE_EXTERNAL_SECURE_URL = 21;

	private static final int CODE_EXTERNAL_UNSECURE_URL = 22;

	private static final int CODE_INTERNAL_URL = 23;

	private static final int CODE_OPEN_IN_SAME_WINDOW = 24;

	private static final int CODE_PASSWORD_EXPIRED_URL = 25;

	private static final int CODE_KEYSERVER_TOKEN = 26;

	private static final int CODE_KEYSERVER_EXTERNAL_URL = 28;

	private static final int CODE_KEYSERVER_PROXY = 29;

	private static final int CODE_KEYSERVER_INTERNAL_URL = 30;

	private static final int CODE_EMBED_KEY_IN_ENVELOPE = 31;

	private static final int CODE_ENROLLMENT_URL = 32;

	private static final int CODE_GPT_BASEURL = 33;

	private static final int CODE_GPT_TOKEN = 34;

	private static final int CODE_GPT_TOKENALIAS = 35;

	private static final int CODE_MESSAGE_SENSITIVITY = 36;

	private static final int CODE_ENVELOPE_PROFILE_NAME = 37;

	private static final int CODE_ACCOUNT_ID = 38;

	private static final int CODE_AUTHENTICATION_PROVIDER = 39;

	private static final int CODE_CACHE_SESSION_KEY = 40;

	private static final int CODE_CRYPT_COMPRESSION = 41;

	private static final int CODE_DATE_FORMAT = 42;

    private static final int CODE_ENCRYPT_CACHED_SESSION_KEY = 44;

	private static final int CODE_EXPIRATION_DATE = 45;

	private static final int CODE_GET_PAYLOAD_TRANSPORT = 46;

	private static final int CODE_IDENTITY = 47;

	private static final int CODE_INLINE_HTML = 48;

	private static final int CODE_ENVELOPE_SIGNED = 49;

	private static final int CODE_KEY_SIZE = 50;

	private static final int CODE_JCE_PROVIDER = 51;

	private static final int CODE_LOCALE = 52;

	private static final int CODE_LOOKUP_NAME = 53;

	private static final int CODE_MASTER_KEY_BASE = 54;

	private static final int CODE_MAX_BAD_PASSWORDS = 55;

	private static final int CODE_OPENER_URL = 56;

	private static final int CODE_PAYLOAD_NAME = 57;

	private static final int CODE_PLAIN_COMPRESSION = 58;

	private static final int CODE_PREFIX = 59;

	private static final int CODE_READ_NOTIFICATION_DATE = 60;

	private static final int CODE_REGISTRATION_URL = 61;

	private static final int CODE_RID = 62;

	private static final int CODE_SECURE_REPLY_URL = 63;

	private static final int CODE_SEND_RETURN_RECEIPT = 64;

	private static final int CODE_SIGNER_INFO_PRIVATE_KEY = 65;

    private static final int CODE_SUPPRESS_APPLET_FOR_OPEN = 67;

	private static final int CODE_TIME_FORMAT = 68;

	private static final int CODE_USER_KEY_NAME = 69;

	private static final int CODE_SECURE_REPLY_TOKEN = 70;

	private static final int CODE_AUTH_FRAME_URL = 71;

	private static final int CODE_USE_SCRIPT = 72;

    private static final int CODE_OPEN_OFFLINE_CHECKBOX = 73;

	private static final int CODE_REMEMBER_USER_KEY_CHECKBOX = 74;

	private static final int CODE_REMEMBER_ENVELOPE_KEY_CHECKBOX = 75;

	private static final int CODE_REMEMBER_ME_CHECKBOX = 76;

	private static final int CODE_AUTO_OPEN_CHECKBOX = 77;

	private static final int CODE_USE_GET_FOR_GPT = 78;
	
	private static final int CODE_IMAGE_PROFILE_NAME = 79;

	/**
	 * Base for codes given to "algorithm.<operation>" keys: the row at index i of the algorithm
	 * table gets 100 + i, so the third row gets 102. These codes match no named case, so they
	 * reach the default branch of the switch.
	 */
	private static final int CODE_ALGORITHM_PREFIX = 100;

	/**
	 * Maps exact configuration key strings to codes; lookup is case sensitive, so
	 * "imageProfileName" must appear in that mixed case. Filled once by the static initializer and
	 * only read afterwards.
	 */
	private static final Map propertiesMap = new HashMap();
	static {
		propertiesMap.put("addmessagebar", new Integer(
				CODE_ADD_MESSAGEBAR));
		propertiesMap.put("messagebar.filename",
				new Integer(CODE_MESSAGEBAR_FILENAME));
		propertiesMap.put("messagebar.mimetype",
				new Integer(CODE_MESSAGEBAR_MIMETYPE));
		propertiesMap.put(
				"messagebar.templateengine", new Integer(
						CODE_MESSAGEBAR_TEMPLATEENGINE));
		propertiesMap.put("messagebar.fileencoding",
				new Integer(CODE_MESSAGEBAR_FILEENCODING));
		propertiesMap.put("messagebar.helphost",
				new Integer(CODE_MESSAGEBAR_HELPHOST));
		propertiesMap.put("messagebar.logourl",
				new Integer(CODE_MESSAGEBAR_LOGO_URL));
		propertiesMap.put("messagebar.logohref",
				new Integer(CODE_MESSAGEBAR_LOGO_HREF));
		propertiesMap.put("messagebar.replyenabled",
				new Integer(CODE_MESSAGEBAR_REPLY_ENABLED));
		propertiesMap.put(
				"messagebar.replyallenabled", new Integer(
						CODE_MESSAGEBAR_REPLY_ALL_ENABLED));
		propertiesMap.put(
				"messagebar.forwardenabled", new Integer(
						CODE_MESSAGEBAR_FORWARD_ENABLED));
		propertiesMap.put("messagebar.securereplyurl",
				new Integer(CODE_MESSAGEBAR_SECURE_REPLY_URL));
		propertiesMap.put(
				"bodytemplate.text.filename", new Integer(
						CODE_BODYTEMPLATE_TEXT_FILENAME));
		propertiesMap.put(
				"bodytemplate.text.mimetype", new Integer(
						CODE_BODYTEMPLATE_TEXT_MIMETYPE));
		propertiesMap.put(
				"bodytemplate.text.templateengine",
				new Integer(CODE_BODYTEMPLATE_TEXT_TEMPLATEENGINE));
		propertiesMap.put(
				"bodytemplate.text.fileencoding",
				new Integer(CODE_BODYTEMPLATE_TEXT_FILEENCODING));
		propertiesMap.put(
				"bodytemplate.html.filename", new Integer(
						CODE_BODYTEMPLATE_HTML_FILENAME));
		propertiesMap.put(
				"bodytemplate.html.mimetype", new Integer(
						CODE_BODYTEMPLATE_HTML_MIMETYPE));
		propertiesMap.put(
				"bodytemplate.html.templateengine",
				new Integer(CODE_BODYTEMPLATE_HTML_TEMPLATEENGINE));
		propertiesMap.put(
				"bodytemplate.html.fileencoding",
				new Integer(CODE_BODYTEMPLATE_HTML_FILEENCODING));
		propertiesMap.put("external.secure.url",
				new Integer(CODE_EXTERNAL_SECURE_URL));
		propertiesMap.put("external.unsecure.url",
				new Integer(CODE_EXTERNAL_UNSECURE_URL));
		propertiesMap.put("internal.url", new Integer(
				CODE_INTERNAL_URL));
		propertiesMap.put(
				"openinsamewindow", new Integer(
						CODE_OPEN_IN_SAME_WINDOW));
		propertiesMap.put(
				"passwordexpired.url", new Integer(
						CODE_PASSWORD_EXPIRED_URL));
		propertiesMap.put("keyserver.token", new Integer(
				CODE_KEYSERVER_TOKEN));
		propertiesMap.put(
				"keyserver.externalurl", new Integer(
						CODE_KEYSERVER_EXTERNAL_URL));
		propertiesMap.put(
				"keyserver.proxy", new Integer(
						CODE_KEYSERVER_PROXY));
		propertiesMap.put(
				"keyserver.internalurl", new Integer(
						CODE_KEYSERVER_INTERNAL_URL));
		propertiesMap.put(
				"embedkeyinenvelope", new Integer(
						CODE_EMBED_KEY_IN_ENVELOPE));
		propertiesMap.put(
				"enrollment.url", new Integer(
						CODE_ENROLLMENT_URL));
		propertiesMap.put(
				"gpt.baseurl", new Integer(
						CODE_GPT_BASEURL));
		propertiesMap.put("gpt.token", new Integer(
				CODE_GPT_TOKEN));
		propertiesMap.put(
				"gpt.tokenalias", new Integer(
						CODE_GPT_TOKENALIAS));
		propertiesMap.put(
				"message.sensitivity", new Integer(
						CODE_MESSAGE_SENSITIVITY));
		propertiesMap.put(
				"envelopeprofilename", new Integer(
						CODE_ENVELOPE_PROFILE_NAME));
		propertiesMap.put("accountid", new Integer(
				CODE_ACCOUNT_ID));
		propertiesMap.put(
				"authentication.provider", new Integer(
						CODE_AUTHENTICATION_PROVIDER));
		propertiesMap.put(
				"sessionkey.cache", new Integer(
						CODE_CACHE_SESSION_KEY));
		propertiesMap.put(
				"compression.crypt", new Integer(
						CODE_CRYPT_COMPRESSION));
		propertiesMap.put(
				"date.format", new Integer(
						CODE_DATE_FORMAT));
		propertiesMap.put(
				"sessionkey.cache.encrypt", new Integer(
						CODE_ENCRYPT_CACHED_SESSION_KEY));
		propertiesMap.put(
				"date.expiration", new Integer(
						CODE_EXPIRATION_DATE));
		propertiesMap.put(
				"gpt.enable", new Integer(
						CODE_GET_PAYLOAD_TRANSPORT));
		propertiesMap.put("identity",
				new Integer(CODE_IDENTITY));
		propertiesMap.put(
				"inlinehtml", new Integer(
						CODE_INLINE_HTML));
		propertiesMap.put(
				"envelopesigned", new Integer(
						CODE_ENVELOPE_SIGNED));
		propertiesMap.put(
				"key.size", new Integer(CODE_KEY_SIZE));
		propertiesMap.put(
				"jceprovider", new Integer(
						CODE_JCE_PROVIDER));
		propertiesMap.put("locale", new Integer(
				CODE_LOCALE));
		propertiesMap.put("lookupname", new Integer(
				CODE_LOOKUP_NAME));
		propertiesMap.put(
				"masterkeybase", new Integer(
						CODE_MASTER_KEY_BASE));
		propertiesMap.put(
				"maxbadpasswords", new Integer(
						CODE_MAX_BAD_PASSWORDS));
		propertiesMap.put(
				"openerurl", new Integer(
						CODE_OPENER_URL));
		propertiesMap.put(
				"name", new Integer(
						CODE_PAYLOAD_NAME));
		propertiesMap.put(
				"compression.plain", new Integer(
						CODE_PLAIN_COMPRESSION));
		propertiesMap
				.put("prefix", new Integer(CODE_PREFIX));
		propertiesMap.put(
				"date.readby", new Integer(
						CODE_READ_NOTIFICATION_DATE));
		propertiesMap.put(
				"registration.url", new Integer(
						CODE_REGISTRATION_URL));
		propertiesMap.put("rid",
				new Integer(CODE_RID));
		propertiesMap.put(
				"securereplyurl", new Integer(
						CODE_SECURE_REPLY_URL));
		propertiesMap.put(
				"sendreturnreceipt", new Integer(
						CODE_SEND_RETURN_RECEIPT));
		propertiesMap.put(
				"signerinfo.privatekey", new Integer(
						CODE_SIGNER_INFO_PRIVATE_KEY));
		propertiesMap.put(
				"suppressappletforopen", new Integer(
                        CODE_SUPPRESS_APPLET_FOR_OPEN));
		propertiesMap.put(
				"time.format", new Integer(
						CODE_TIME_FORMAT));
		propertiesMap.put(
				"userkeyname", new Integer(
						CODE_USER_KEY_NAME));
		propertiesMap.put(
				"securereply.token", new Integer(
						CODE_SECURE_REPLY_TOKEN));
		propertiesMap.put("authframe.url", new Integer(
				CODE_AUTH_FRAME_URL));
		propertiesMap.put(
				"usescript", new Integer(
						CODE_USE_SCRIPT));
		propertiesMap.put(
				"usegetforgpt", new Integer(
                        CODE_USE_GET_FOR_GPT));
		propertiesMap.put(
				"checkbox.openoffline", new Integer(
						CODE_OPEN_OFFLINE_CHECKBOX));		
        propertiesMap.put(
				"checkbox.rememberkey", new Integer(
						CODE_REMEMBER_USER_KEY_CHECKBOX));		
        propertiesMap.put(
        		"checkbox.rememberenvelopekey", new Integer(
						CODE_REMEMBER_ENVELOPE_KEY_CHECKBOX));
        propertiesMap.put(
				"checkbox.rememberme", new Integer(
						CODE_REMEMBER_ME_CHECKBOX));		
        propertiesMap.put(
				"checkbox.autoopen", new Integer(
						CODE_AUTO_OPEN_CHECKBOX));
        propertiesMap.put(
                "imageProfileName", new Integer(
                        CODE_IMAGE_PROFILE_NAME));
		
		// A throwaway base EnvelopeBuilder supplies the algorithm table. Column 0 of each row is
		// the operation name, and each row gets an "algorithm.<name>" key.
		String[][] algorithms = (new com.norsarix.evp.builder.EnvelopeBuilder())
				.getAlgorithms();
		for (int i = 0; i < algorithms.length; i++) {
			String operationName = algorithms[i][0];
			propertiesMap.put("algorithm."
					+ operationName, new Integer(CODE_ALGORITHM_PREFIX + i));
		}		
	}

	/**
	 * Inverse of variablemap.properties: each value in that file maps back to its key.
	 * addTemplateVariable looks up logical names such as "Message.Subject" here to get the
	 * template variable name. It stays null until the first constructor loads it, and every
	 * instance shares it.
	 */
	private static Properties variableMap = null;

	/**
	 * SMTP recipients from addSMTPRecipient. When non-null they replace the header-derived
	 * recipient list in createImpl, even when the vector is empty.
	 */
	private Vector rcpts = null;

	/**
	 * Client-supplied To addresses. Null leaves the message's To header as it is; a non-null
	 * vector, even an empty one, replaces the header in createImpl.
	 */
	private Vector toArgs = null;

	private Vector ccArgs = null;

	private Vector bccArgs = null;

	/**
	 * Null means the message's From is kept, "" asks createImpl to blank the From, and any other
	 * value replaces it.
	 */
	private String fromArg = null;

	/**
	 * Values handed to buildSecureDocument(s): the stripped "application." keys plus "graphicURL".
	 */
	private Map fieldMap = new HashMap();

	/**
	 * The parsed message. createImpl changes its recipient and From headers in place.
	 */
	private MimeMessage mimeMessage = null;

	/**
	 * UTF-8 bytes of offline passwords. Any entry makes isRegistered() false. createImpl also
	 * appends keys returned by parseEnvelope, and they stay here until start().
	 */
	private Vector offlinePasswords = new Vector();

	/**
	 * Password hashes supplied by the caller, plus hashed keys that parseEnvelope returns. They
	 * count towards offline mode just as the plain passwords do.
	 */
	private Vector offlineSHAedPasswords = new Vector();

	/**
	 * Bit value 1 turns on dot stripping in setMimeMessage(byte[]); no other bit is read here.
	 */
	private int flags = 0;

	private boolean localize = false;
	
	/**
	 * The built SDKEnvelopeBuilder. build() creates it once and reuses it until start() clears it,
	 * so a second build() call doesn't parse again.
	 */
	private SDKEnvelopeBuilder impl = null;
	
	/**
	 * Set by createImpl from the parser's attachment name with ${date} and ${time} filled in.
	 * Passed to every LocalEnvelope that build() returns.
	 */
	private String attachmentName = null;

	/**
	 * Loads the inverted variable map from variablemap.properties in the configuration directory
	 * on first construction. A read failure becomes a ConfigurationException and leaves
	 * variableMap null, so the next construction tries again.
	 */
	public LocalEnvelopeBuilder() throws EnvelopeException,
			ConfigurationException {
		String home = LocalConfig.getConfigPath();

		// Initialize the inverted variable map
		if (variableMap == null) {
			try {
				Properties forwardVM = FileUtils.readPropertiesFile(home + File.separator
						+ "variablemap.properties");

				Properties inverseVM = new Properties();
				// When two keys share a value, the key enumerated later wins, and Properties does
				// not define that order.
				Enumeration names = forwardVM.propertyNames();
				while (names.hasMoreElements()) {
					String n = (String) names.nextElement();
					String v = forwardVM.getProperty(n);
					inverseVM.setProperty(v, n);
				}
				// Assigned only after the full inversion, so no instance ever sees a half-built
				// map.
				variableMap = inverseVM;
			} catch (IOException e) {
				throw new ConfigurationException(e);
			}
		}		
	}

	/**
	 * Affects only later setMimeMessage(byte[]) calls; a message set earlier is not parsed again.
	 */
	public void setFlags(int flags) throws Exception {
		this.flags = flags;
        log.debug("Setting flags to " + this.flags);
	}
	
	/**
	 * Resets every per-envelope field so the same builder can make another envelope. Clearing impl
	 * forces createImpl on the next build(). Flags and the static maps are kept.
	 */
	public void start() {
		super.start();

		rcpts = null;
		fromArg = null;
		toArgs = null;
		ccArgs = null;
		bccArgs = null;
		mimeMessage = null;

		offlinePasswords.clear();
		offlineSHAedPasswords.clear();
		fieldMap.clear();
		
		impl = null;
		attachmentName = null;
		localize = false;
	}

	/**
	 * A null or blank recipient is skipped, but the vector is still created. An all-blank list
	 * therefore leaves rcpts empty rather than null, and createImpl then fails with NO_RECIPIENTS.
	 */
	public void addSMTPRecipient(String rcpt) throws Exception {
		rcpts = addEmail(rcpts, rcpt);
	}

	/**
	 * Null and empty input both store "", which createImpl treats as a request to blank the From.
	 * Only a builder that never called setFrom since start() keeps the message's own From.
	 */
	public void setFrom(String email) throws Exception {
		if (email == null || email.length() == 0)
			this.fromArg = "";
		else
			this.fromArg = email;
	}

	/**
	 * Creates the vector on first use even when the address is rejected. Whitespace-only input is
	 * skipped, and kept addresses are stored untrimmed.
	 */
	private Vector addEmail(Vector args, String email) {
		if (args == null)
			args = new Vector();
		if (email != null && email.trim().length() > 0)
			args.add(email);
		return args;
	}

	public void addTo(String email) throws Exception {
		this.toArgs = addEmail(this.toArgs, email);
	}

	public void addCC(String email) throws Exception {
		this.ccArgs = addEmail(this.ccArgs, email);
	}

	public void addBCC(String email) throws Exception {
		this.bccArgs = addEmail(this.bccArgs, email);
	}

	/**
	 * Delegates to the inherited configuration loader; getEnvelopeConfig() later returns the
	 * loaded properties.
	 */
	public void setEnvelopePropertyFile(String filename) throws Exception {
		setEnvelopeConfigFile(filename);
	}

	/**
	 * Null is ignored. Adding any password switches the envelope to offline mode.
	 */
	public void addOfflineEnvelopePassword(String password) {
		if (password != null)
			this.offlinePasswords.add(StringConversion.stringToBytes(password, "UTF-8"));
	}

	/**
	 * The array is stored as given and is expected to already be a hash; it gets no further
	 * hashing here.
	 */
	public void addOfflineEnvelopeSHAedPassword(byte[] password)
			throws Exception {
		if (password != null)
			this.offlineSHAedPasswords.add(password);
	}

	/**
	 * Replaces every "${date}" with yyyyMMdd and every "${time}" with HHmmss, using the default
	 * time zone. For example, a time of 14:05:09 turns "doc_${time}.html" into "doc_140509.html".
	 * A null name throws NullPointerException.
	 */
	public static String appendCurrentDateTime(String attachmentName, Date now) {
		if (attachmentName.indexOf("${date}") >= 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			attachmentName = attachmentName.replaceAll("\\$\\{date\\}", sdf.format(now));
		}
		if (attachmentName.indexOf("${time}") >= 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			attachmentName = attachmentName.replaceAll("\\$\\{time\\}", sdf.format(now));
		}
		return attachmentName;
	}
	
	/**
	 * Null content skips parsing and falls through to the MimeMessage overload, which rejects null
	 * with BAD_MIMEMESSAGE.
	 */
	public void setMimeMessage(byte[] mimeContent) throws Exception {
		log.debug("Setting mime message using flags = " + flags);
		MimeMessage mimeMessage = null;
		if (mimeContent != null) {
			// Perform dot stripping in memory
			if ((flags & 1) != 0) {
                log.debug("Performing dot-stripping of mime message");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ByteArrayInputStream in = new ByteArrayInputStream(mimeContent);
				try {
					MimeUtils.dotStrip(in, mimeContent.length, out);
					mimeContent = out.toByteArray();
					out.close();
					in.close();
				} catch (IOException e) {
					// Should never happen
                    log.error("IO Exception from a byte array?  This should not happen", e);
				}
			}

			try {
				ByteArrayInputStream in = new ByteArrayInputStream(mimeContent);
				// Parsed with no mail Session. OutOfMemoryError is rethrown as is so it isn't
				// hidden inside an envelope status; any other failure becomes BAD_MIMEMESSAGE.
				mimeMessage = new MimeMessage(null, in);
				in.close();
			} catch (OutOfMemoryError e) {
				log.error("Out of memory parsing mime message", e);
				throw e;
			} catch (Exception e) {
				throw new EnvelopeException(EnvelopeStatusCodes.BAD_MIMEMESSAGE, e);
			}
		}
		setMimeMessage(mimeMessage);
	}

	/**
	 * Keeps a reference to the caller's message, not a copy. createImpl later rewrites its
	 * recipient and From headers.
	 */
	public void setMimeMessage(MimeMessage mimeMessage) throws Exception {
		if (mimeMessage == null)
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_MIMEMESSAGE, "A Mime Message can not be null");
		this.mimeMessage = mimeMessage;
	}

	/**
	 * Turns client address strings into InternetAddress objects and records their formatted list
	 * in prop under the lower-cased type ("to", "cc" or "bcc"), so the property parser sees the
	 * override. Null args returns null, and the caller then leaves the header alone.
	 */
	private Collection toInternetAddresses(Properties prop,
			Collection args, short code, String type) throws EnvelopeException {
		try {
			Vector addrs = null;
			if (args != null) {
				addrs = new Vector();
				Iterator iter = args.iterator();
				while (iter.hasNext()) {
					String email = (String) iter.next();
                    // Commas are removed first, so a display name that contains a comma parses as
                    // one address instead of failing or splitting.
                    email = email.replaceAll(",", "");
					addrs.add(new InternetAddress(email));
				}
			}
			if (addrs == null) {
                log.debug("From client: " + type.toUpperCase() + " not specified");
			} else {
				String addresses = formatAddresses(addrs);
                log.debug("From client: " + type.toUpperCase() + " = " + addresses);
				// Properties can't hold a null value, so an unformattable list is stored as "".
				if(addresses == null)
					prop.setProperty(type.toLowerCase(), "");
				else
					prop.setProperty(type.toLowerCase(),addresses);
			}

			return addrs;
		} catch (OutOfMemoryError e) {
			log.error("Out of memory in LocalEnvelopeBuilder.toInternetAddresses()", e);
			throw e;
		} catch (Exception e) {
			throw new EnvelopeException(code, e);
		}
	}

	/**
	 * Walks every property name in the configuration. A name with a code takes its value from
	 * parser.getField rather than from props directly, and that value is applied to eb. An
	 * unmapped name with the "application." prefix goes to fieldMap with its raw props value. Any
	 * other name is ignored silently.
	 */
	private void setAdvanceProperties(Properties props, EnvelopeParser parser,
			com.norsarix.evp.builder.EnvelopeBuilder eb) throws EnvelopeException {

		// Computed once before the loop. Offline passwords don't change while these properties are
		// applied.
		boolean isRegistered = isRegistered();

		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Integer code = (Integer) propertiesMap.get(name);
			if (code != null) {
				String value = parser.getField(name);
				switch (code.intValue()) {
            	// The following are handled elsewhere or ignored here
        	    case CODE_EMBED_KEY_IN_ENVELOPE:
        	    case CODE_GPT_BASEURL:
        	    case CODE_GPT_TOKEN:
        	    case CODE_GPT_TOKENALIAS:
        	    case CODE_MESSAGE_SENSITIVITY:
        	    case CODE_PAYLOAD_NAME:
        	    case CODE_READ_NOTIFICATION_DATE:
        	    case CODE_SEND_RETURN_RECEIPT:
        	    case CODE_SUPPRESS_APPLET_FOR_OPEN:
        	    case CODE_CACHE_SESSION_KEY:
        	    case CODE_CRYPT_COMPRESSION:
        	    case CODE_DATE_FORMAT:
        	    case CODE_EXPIRATION_DATE:
        	    case CODE_ENVELOPE_SIGNED:
        	    case CODE_KEY_SIZE:
        	    case CODE_LOCALE:
        	    case CODE_MAX_BAD_PASSWORDS:
        	    case CODE_PLAIN_COMPRESSION:
        	    case CODE_PREFIX:
        	    case CODE_TIME_FORMAT:
        	    case CODE_USER_KEY_NAME:
        	    case CODE_SECURE_REPLY_TOKEN:
        	    case CODE_USE_GET_FOR_GPT:
            	case CODE_ADD_MESSAGEBAR:
            	case CODE_MESSAGEBAR_FILENAME:
            	case CODE_MESSAGEBAR_MIMETYPE:
            	case CODE_MESSAGEBAR_TEMPLATEENGINE:
            	case CODE_MESSAGEBAR_FILEENCODING:
            	case CODE_MESSAGEBAR_HELPHOST:
            	case CODE_MESSAGEBAR_LOGO_URL:
            	case CODE_MESSAGEBAR_LOGO_HREF:
            	case CODE_MESSAGEBAR_REPLY_ENABLED:
            	case CODE_MESSAGEBAR_REPLY_ALL_ENABLED:
            	case CODE_MESSAGEBAR_FORWARD_ENABLED:
            	case CODE_MESSAGEBAR_SECURE_REPLY_URL:
            	case CODE_BODYTEMPLATE_TEXT_FILENAME:
            	case CODE_BODYTEMPLATE_TEXT_MIMETYPE:
            	case CODE_BODYTEMPLATE_TEXT_TEMPLATEENGINE:
            	case CODE_BODYTEMPLATE_TEXT_FILEENCODING:
            	case CODE_BODYTEMPLATE_HTML_FILENAME:
            	case CODE_BODYTEMPLATE_HTML_MIMETYPE:
            	case CODE_BODYTEMPLATE_HTML_TEMPLATEENGINE:
            	case CODE_BODYTEMPLATE_HTML_FILEENCODING:
            	case CODE_EXTERNAL_SECURE_URL:
            	case CODE_EXTERNAL_UNSECURE_URL:
            	case CODE_INTERNAL_URL:
            	case CODE_OPEN_IN_SAME_WINDOW:
            	case CODE_KEYSERVER_TOKEN:
            	case CODE_ENVELOPE_PROFILE_NAME:
            	case CODE_USE_SCRIPT:
            	case CODE_OPEN_OFFLINE_CHECKBOX:
            	case CODE_REMEMBER_USER_KEY_CHECKBOX:          
            	case CODE_REMEMBER_ENVELOPE_KEY_CHECKBOX:            
            	case CODE_REMEMBER_ME_CHECKBOX:         
            	case CODE_AUTO_OPEN_CHECKBOX:         
            	case CODE_IMAGE_PROFILE_NAME:         
            	    break;
				case CODE_KEYSERVER_EXTERNAL_URL:
					// Key server settings apply to registered envelopes only
					if (isRegistered)
						eb.setKeyServerHost(SDKPropertiesCache.getHostPort(value));
					break;
				case CODE_KEYSERVER_PROXY:
					if (isRegistered)
						eb.setKeyServerProxy(value);
					break;				
				case CODE_KEYSERVER_INTERNAL_URL:
					if (isRegistered)
						eb.setInternalKeyServerURL(value);
					break;					
				case CODE_PASSWORD_EXPIRED_URL:
					eb.setPasswordExpiredURL(value);
					break;
				// Recognised but does nothing here; it has its own case so it doesn't reach the
				// unknown-property warning.
				case CODE_ENCRYPT_CACHED_SESSION_KEY:
					break;
				case CODE_ENROLLMENT_URL:
					eb.setEnrollmentURL(value);
					break;
				case CODE_ACCOUNT_ID:
					eb.setAccountId(value);
					break;
				case CODE_AUTHENTICATION_PROVIDER:
					eb.setAuthenticationProviderName(value);
					break;
				case CODE_GET_PAYLOAD_TRANSPORT:
					// Boolean.valueOf gives true only for "true" in any case. Any other value,
					// null included, turns the feature off.
					eb.setGETPayloadTransport(Boolean.valueOf(value));
					break;
				case CODE_IDENTITY:
					eb.setIdentity(value);
					break;
				case CODE_INLINE_HTML:
					eb.setInlineHTML(Boolean.valueOf(value));
					break;
				case CODE_JCE_PROVIDER:
					eb.setJCEProvider(value);
					break;
				case CODE_LOOKUP_NAME:
					eb.setLookupName(value);
					break;
				case CODE_MASTER_KEY_BASE:
					eb.setMasterKeyBase(value);
					break;
				case CODE_OPENER_URL:
					eb.setOpenerHost(SDKPropertiesCache.getHostPort(value));
					break;
				case CODE_REGISTRATION_URL:
					eb.setRegistrationURL(value);
					break;
				case CODE_RID:
					eb.setRID(value);
					break;
				case CODE_SECURE_REPLY_URL:
					eb.setSecureReplyHost(SDKPropertiesCache.getHostPort(value));
					break;
				// The value is a URL whose bytes must be an unencrypted PKCS#8 RSA private key. A
				// failure to fetch, decode or generate the key becomes an EnvelopeException.
				case CODE_SIGNER_INFO_PRIVATE_KEY:
					try {
						byte[] keyBytes = FileUtils.getBytesFromURL(value);
						PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
								keyBytes);
						KeyFactory keyFactory = KeyFactory.getInstance("RSA");
						PrivateKey privateKey = keyFactory
								.generatePrivate(privateKeySpec);
						eb.setSignerInfo(privateKey);
					} catch (Exception e) {
						throw new EnvelopeException((short) 119, e);
					}
					break;
				case CODE_AUTH_FRAME_URL:
					eb.setAuthFrameURL(value);
					break;
				// Reached by the algorithm codes (100 + i) and by any code with no case. The text
				// after "algorithm." is mapped through getOperation; a name it doesn't know gives
				// UNKNOWN_ALGORITHM.
				default:
					if (name
							.startsWith("algorithm.")) {
						try {
							String algorithm = name
									.substring("algorithm."
											.length());
							eb.setAlgorithm(com.norsarix.evp.builder.EnvelopeBuilder
									.getOperation(algorithm), value);
						} catch (NoSuchAlgorithmException e) {
							throw new EnvelopeException(
									EnvelopeStatusCodes.UNKNOWN_ALGORITHM,
									e);
						}
					} else {
						// Only a mapped code without a case gets here, so this warning marks a gap
						// between propertiesMap and the switch.
						log.warn("Unknown property \"" + name + "=" + value
								+ "\"");
					}
					break;
				}
			} else if (name.startsWith(APPLICATION_PREFIX)) {
				fieldMap.put(name.substring(APPLICATION_PREFIX_LENGTH), props.getProperty(name));
			}
		}
	}

	/**
	 * Registered means no offline password of either kind. Because createImpl appends keys from
	 * parseEnvelope, the result can change from true to false during createImpl.
	 */
	private boolean isRegistered() {
		return offlinePasswords.size() == 0 && offlineSHAedPasswords.size() == 0;
	}

	/**
	 * Chooses, in build(), between one envelope for all recipients and one per secure document.
	 */
	public void setLocalizeEnvelopes(boolean localize) throws Exception {
		this.localize = localize;
	}

	/**
	 * Builds and fully configures the SDKEnvelopeBuilder. The order matters. Client addresses go
	 * into the message and the configuration before the parser is made, so it sees them.
	 * parseEnvelope runs before any isRegistered() check because it can add offline keys.
	 * Properties are applied before the tokens are resolved. Plain keys are set before hashed
	 * keys.
	 */
	private SDKEnvelopeBuilder createImpl() throws EnvelopeException {
		// The inherited memory guard runs before anything is allocated, so a refused build leaves
		// no partial state.
		if (maxMemoryReached()) {
			throw new EnvelopeException(EnvelopeStatusCodes.MAX_MEMORY_REACHED, "Maximum memory reached");
		}
		SDKEnvelopeBuilder eb;
		try {
			eb = new SDKEnvelopeBuilder();
		} catch (OutOfMemoryError e) {
			log.error("Out of memory creating EnvelopeBuilder", e);
			throw e;
		} catch (Exception e) {
			log.error("Unable to create EnvelopeBuilder", e);
			throw new EnvelopeException((short) 119, e);
		}
		
		// The configuration object is shared with the rest of this instance, so the to/cc/bcc/from
		// values written below stay for later lookups.
		Properties prop = getEnvelopeConfig();
		// An alias of the caller's message, so the header changes below are made on that message.
		MimeMessage msg = mimeMessage;

		try {
			Collection addrs = toInternetAddresses(prop, toArgs, EnvelopeStatusCodes.BAD_TO, "to");
			if (addrs != null)
				msg.setRecipients(MimeMessage.RecipientType.TO,
						(InternetAddress[]) addrs
								.toArray(new InternetAddress[addrs.size()]));
		} catch (MessagingException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_TO, e);
		} 

		try {
			Collection addrs = toInternetAddresses(prop, ccArgs, EnvelopeStatusCodes.BAD_CC, "cc");
			if (addrs != null)
				msg.setRecipients(MimeMessage.RecipientType.CC,
						(InternetAddress[]) addrs
								.toArray(new InternetAddress[addrs.size()]));
		} catch (MessagingException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_CC, e);
		}

		try {
			Collection addrs = toInternetAddresses(prop, bccArgs, EnvelopeStatusCodes.BAD_BCC, "bcc");
			if (addrs != null)
				msg.setRecipients(MimeMessage.RecipientType.BCC,
						(InternetAddress[]) addrs
								.toArray(new InternetAddress[addrs.size()]));
		} catch (MessagingException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_BCC, e);
		}

		try {
			if (fromArg == null) {
	            log.debug("From client: FROM not specified");
			} else if (fromArg.length() == 0) {
	            // An empty InternetAddress is written both to the configuration and to the message
	            // so that both parsers see a blank sender.
	            log.debug("From client: FROM deleted requested");
				InternetAddress from = new InternetAddress();
				prop.setProperty("from", formatAddress(from, false));
				msg.setFrom(from);
			} else {
	            log.debug("From client: FROM = " + fromArg);
				// Commas are removed here for the same reason as in toInternetAddresses.
				InternetAddress from = new InternetAddress(fromArg.replace(",", ""));
				prop.setProperty("from", formatAddress(from, false));
				msg.setFrom(from);
			}
		} catch (OutOfMemoryError e) {
			log.error("Out of memory in LocalEnvelopeBuilder.build() setting FROM address", e);
			throw e;
		} catch (Exception e) {
			log.error("Unable to set From address", e);
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_FROM, e);
		}

		// The MIME parser is given the property parser, so fields come from both the message and
		// the configuration.
		EnvelopeParser parser = new MimeEnvelopeParser(msg, new PropertyEnvelopeParser(prop));
		String messageId = UUID.getMessageID(parser.getLocality());
		try {
			// Stored for getSender(), which build() compares with the login session user.
			eb.sender = parser.getFrom();
		} catch (AddressException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_FROM, e);
		}
		eb.setMessageID(messageId);
		try {
			// parseEnvelope can return offline keys from the configuration. Adding them to the
			// instance lists switches the envelope to offline mode before the checks below.
			eb.parseEnvelope(parser);

			byte[][] offlineKeys = eb.getKeys();
			if (offlineKeys != null) {
				for (int i = 0; i < offlineKeys.length; i++) {
					offlinePasswords.add(offlineKeys[i]);
				}
			}

			byte[][] offlineSHAedKeys = eb.getSHAedKeys();
			if (offlineSHAedKeys != null) {
				for (int i = 0; i < offlineSHAedKeys.length; i++) {
					offlineSHAedPasswords.add(offlineSHAedKeys[i]);
				}
			}
		} catch (OutOfMemoryError e) {
			log.error("Out of memory parsing mime message", e);
			throw e;
		} catch (Exception e) {
			log.error("Unable to parse MIME message", e);
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_MIMEMESSAGE, e);
		}

		eb.setMessageSensitivity(parser.getMessageSensitivity());
		
		// "securedoc.html" is the default when no attachment name is configured; the placeholders
		// are filled from the builder's own date.
		attachmentName = appendCurrentDateTime(parser.getAttachmentName("securedoc.html"), eb.getDate());

		try {
			setAdvanceProperties(prop, parser, eb);
		} catch (NumberFormatException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_ENVELOPE_CONFIG_FILE, e, messageId);
		}
		
		// A missing key server token is tolerated here and only logged. The account id comes from
		// the token only when the configuration has no "accountid" key, so an explicit value wins.
		Token keyServerToken = null;
		try {
			keyServerToken = getKeyServerToken(parser);
			if (keyServerToken != null) {
				if(!prop.containsKey("accountid"))
					eb.setAccountId(Long.toString(keyServerToken.getAccount()));
			}
		} catch (EnvelopeException e) {
            log.debug("Key Server Token not specified.");
		}
		log.debug("Account ID: " + eb.getAccountId());

		// The reply token comes from "securereply.token". If that alias is malformed, the key
		// server token is used instead, which may be null. With a token its value becomes the
		// secure reply key; with none, or with no alias at all, a fresh key is created.
		Token replyToken = null;
		try {
			String replyTokenAlias = prop.getProperty("securereply.token");
			if (replyTokenAlias != null) {
				try {
					replyToken = TokenFactory.getToken(replyTokenAlias);
				} catch (IllegalArgumentException e) {
					log.info("Invalid token format for securereply.token. Using keyserver.token");
					replyToken = keyServerToken;
				}
				if (replyToken != null)
					eb.setSecureReplyURLKey(replyToken.getValue());
				else
					eb.createSecureReplyURLKey();
			} else {
				eb.createSecureReplyURLKey();
			}
		} catch (NoSuchAlgorithmException e) {
			throw new EnvelopeException((short) 106, e, messageId);
		}

		Collection to = null;
		try {
			// These are read back through the parser, after the overrides, so they reflect the
			// final headers.
			to = getParserAddresses(parser, Message.RecipientType.TO, "TO");
		} catch (AddressException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_TO, e, messageId);
		}
	
		Collection cc = null;
		try {
			cc = getParserAddresses(parser, Message.RecipientType.CC, "CC");
		} catch (AddressException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_CC, e, messageId);
		}

		Collection bcc = null;
		try {
			 bcc = getParserAddresses(parser, Message.RecipientType.BCC, "BCC");
		} catch (AddressException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_BCC, e, messageId);
		}

		InternetAddress from = null;
		try {
			// Only the first From address is used for the message bar.
			Address[] froms = parser.getFrom();
			if (froms != null && froms.length > 0) {
				from = (InternetAddress) froms[0];
			}
            log.debug("Parser Address FROM: " + formatAddress(from));
		} catch (AddressException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_FROM, e, messageId);
		}

		InternetAddress replyTo = null;
		try {
			// Reply-To is read from the message itself, not through the parser.
			Address[] replyTos = msg.getReplyTo();
			if (replyTos != null && replyTos.length > 0) {
				replyTo = (InternetAddress) replyTos[0];
			}
            log.debug("Parser Address REPLY-TO: " + formatAddress(replyTo));
		} catch (AddressException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_REPLYTO, e, messageId);
		} catch (MessagingException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_REPLYTO, e, messageId);
		}

		// Only To and Cc are visible; Bcc goes into allRecipients but not into this list.
		Vector allVisibleRecipients = new Vector();
		allVisibleRecipients.addAll(to);
		allVisibleRecipients.addAll(cc);

		Vector allRecipients = null;
		// Explicit SMTP recipients replace the header addresses completely. In that case
		// setAllRecipients is not called here for offline envelopes.
		if (rcpts != null) {
			allRecipients = new Vector();
			try {
				Iterator iter = rcpts.iterator();
				while (iter.hasNext()) {
					allRecipients.add(new InternetAddress((String)iter.next()));
				}						
			} catch (AddressException e) {
				throw new EnvelopeException(EnvelopeStatusCodes.BAD_RCPT, e, messageId);
			}
		} else {
			allRecipients = new Vector();
			allRecipients.addAll(allVisibleRecipients);
			allRecipients.addAll(bcc);
			// Offline envelopes get their recipient list here; registered ones get it in
			// setRegistered.
			if (!isRegistered()) {
				eb.setAllRecipients((InternetAddress[])allRecipients.toArray(new InternetAddress[allRecipients.size()]));
			}
		}
		// An empty but non-null rcpts also fails here, even when the headers contain addresses.
		if (allRecipients.size() == 0){
			throw new EnvelopeException(EnvelopeStatusCodes.NO_RECIPIENTS, "No message recipients provided", messageId);
		}

        log.debug("allRecipients: " + formatAddresses(allRecipients));
        log.debug("allVisibleRecipients: " + formatAddresses(allVisibleRecipients));
		try {
			// Failures while adding the message bar, except OutOfMemoryError, become one
			// EnvelopeException tagged with the message id.
			if (parser.getAddMessageBar()) {
				addMessageBar(eb, parser, to, replyTo, from, cc, replyToken, msg);
			}
		} catch (OutOfMemoryError e) {
			log.error("Out of memory in LocalEnvelopeBuilder.build() when adding message bar", e);
			throw e;
		} catch (Exception e) {
			throw new EnvelopeException((short) 114, e, messageId);
		}

		try {
			// With neither gpt.token nor a key server token the envelope is still built, only
			// without online opening.
			Token gptToken = getGPTToken(parser);
			eb.setGPTToken(gptToken);
		} catch (EnvelopeException ee) {
			log.info("Creating envelope without online opener functionality");
		}

		if (offlinePasswords.size() > 0) {
            log.debug("Creating offline envelope");
			// Every offline key, whether passed in or returned by parseEnvelope, goes in as raw
			// bytes.
			eb.setKeys((byte[][])offlinePasswords.toArray(new byte[offlinePasswords.size()][]));
		}
		if (offlineSHAedPasswords.size() > 0) {
            log.debug("Creating offline envelope");
			// Starts from the caller's hashes and adds SHA-1 of each plain password. Two plain
			// passwords and one supplied hash give three hashes.
			Vector shaedKeys = new Vector(offlineSHAedPasswords);
			for (int i = 0; i < offlinePasswords.size(); i++) // setSHAedKeys drops the keys set above
				shaedKeys.add(PostXUtil.SHA1((byte[]) offlinePasswords.get(i)));
			eb.setSHAedKeys((byte[][])shaedKeys.toArray(new byte[shaedKeys.size()][]));		
		}

		if (isRegistered()) {
			try {
                log.debug("Creating Registered Envelope");
				// OutOfMemoryError and EnvelopeException are rethrown unchanged, so token and
				// client-type errors keep their codes; anything else becomes BAD_REGISTER.
				setRegistered(eb, parser, allRecipients);
			} catch (OutOfMemoryError e) {
				log.error("Out of memory in LocalEnvelopeBuilder.build() setting registered recipients", e);
				throw e;
			} catch (EnvelopeException e) {
				throw e;
			} catch (Exception e) {
				log.error("Unable to set registered envelope recipients", e);
				throw new EnvelopeException(EnvelopeStatusCodes.BAD_REGISTER, e);
			}
		}

		// The value may be null when "graphic.url" is absent; HashMap accepts a null value.
		fieldMap.put("graphicURL", prop.getProperty("graphic.url"));
		
		return eb;
	}
	
	/**
	 * Failures inside the try come back as a LocalEnvelope carrying a status, not as exceptions.
	 * The builder comes from impl, so repeated calls reuse one parse. With a login session, a bad
	 * login status or a sender that isn't the session user returns an error envelope before any
	 * document is built.
	 */
	public Envelope build() throws Exception {
		String msgId = null;
		try {
			if (impl == null) {
				impl = createImpl();
			}

			msgId = impl.getMessageID();
            log.debug("Message ID = " + msgId);	
            
            if (hasLoginSession()) {
            	short status = getLoginStatus();
            	if (status != 0) {
            		return new LocalEnvelope(this, msgId, status, attachmentName, getLoginStatusMessage());	
            	}
            	
            	if (!isSessionUser(impl.getSender())) {
            		return new LocalEnvelope(this, msgId, KeystoreStatusCodes.INVALID_FROM, attachmentName, 
            				KeystoreStatusCodes.messages[KeystoreStatusCodes.INVALID_FROM]);
            	}
            }
            
			// Variables available to the message body templates
            Map messageBodyVariables = new HashMap();
            messageBodyVariables.put("AttachmentName", attachmentName);
            messageBodyVariables.put("MOBILE_EMAIL", impl.getMobileAddress());
            // Taken straight from the configuration, so it is null when "keyserver.externalurl" is
            // unset.
            messageBodyVariables.put("HTTPS_URL", getEnvelopeConfig().getProperty("keyserver.externalurl"));
            messageBodyVariables.put("FULL_SERVICE_NAME", NotificationBranding.getServiceName());
			if (localize) {
				// Localized mode gives one envelope per secure document, each with that document's
				// own recipients and locale.
				SecureDocument[] secureDocs = impl.buildSecureDocuments(fieldMap);
				LocalizedEnvelope[] envelopes = new LocalizedEnvelope[secureDocs.length];
				for (int i = 0; i < secureDocs.length; i++) {
					envelopes[i] = new LocalLocalizedEnvelope(secureDocs[i]
							.getLocale(), secureDocs[i].getRecipients(), secureDocs[i].getEnvelope().getBytes("UTF-8"), 
							secureDocs[i].getContentType(), secureDocs[i]
							.getMessageBodyHTMLTemplate().build(messageBodyVariables),
							secureDocs[i].getMessageBodyTextTemplate().build(
									messageBodyVariables),
							messageBodyVariablesToNotificationVariables(messageBodyVariables));
				}

				return new LocalEnvelope(this, msgId, envelopes, attachmentName);
			}
			
			SecureDocument secureDoc = impl.buildSecureDocument(fieldMap);
			LocalizedEnvelope envelope = new LocalLocalizedEnvelope(
					secureDoc.getLocale(), EmailAddressUtils.toStringArray(EmailAddressUtils.removeDuplicates(impl.getAllRecipients(), null),false), 
					secureDoc.getEnvelope().getBytes("UTF-8"),
					secureDoc.getContentType(), secureDoc
							.getMessageBodyHTMLTemplate().build(
									messageBodyVariables),
					secureDoc.getMessageBodyTextTemplate().build(
							messageBodyVariables),
					messageBodyVariablesToNotificationVariables(messageBodyVariables));

			return new LocalEnvelope(this, msgId, envelope, attachmentName);
		} catch (KeyServerException e) {
			// A negative error code with an HttpConnectionException cause becomes a
			// connection-error envelope. Any other negative code is changed to BUILD_FAILURE,
			// while a non-negative code is kept.
			short errorCode = (short) e.getErrorCode();
			if (errorCode < 0) {
                Throwable root = e.getCause();
				if (root instanceof HttpConnectionException) {
					return new LocalEnvelope(this, (HttpConnectionException)root);
				}
				errorCode = EnvelopeStatusCodes.BUILD_FAILURE;
			}
			log.error("Keyserver Exception - " + errorCode, e);
			return new LocalEnvelope(this, e, errorCode, msgId);
		} catch (OutOfMemoryError e) {
			// Unlike the other methods, this one turns OutOfMemoryError into an OUT_OF_MEMORY
			// envelope instead of rethrowing it.
			log.error("Out of memory in LocalEnvelopeBuilder.build() building envelope", e);
			return new LocalEnvelope(this, e, EnvelopeStatusCodes.OUT_OF_MEMORY, msgId);
		} catch (EnvelopeException e) {
			// An EnvelopeException already carries its code and message id, so it is wrapped as it
			// is.
			return new LocalEnvelope(this, e);
		} catch (Throwable e) {
			log.error("Unable to build envelope", e);
			return new LocalEnvelope(this, e, EnvelopeStatusCodes.BUILD_FAILURE, msgId);
		}		
	}
	
	/**
	 * Turns each entry into "key=value", in the map's unspecified iteration order. A null value
	 * becomes the text "null", as String.valueOf gives.
	 */
	private String[] messageBodyVariablesToNotificationVariables(Map messageBodyVariables) {
		String[] notificationVariables = new String[messageBodyVariables.size()];
        List keyList = new ArrayList(messageBodyVariables.keySet());
        Iterator iter = keyList.iterator();
        int index = 0;
        while (iter.hasNext()) {
        	Object key = iter.next();
        	notificationVariables[index] = String.valueOf(key) + "=" + String.valueOf(messageBodyVariables.get(key));	
        	index++;
        }
        return notificationVariables;
	}
	
	/**
	 * Reads the token alias from "keyserver.token". Without one, it returns null inside an SDK
	 * session (configuration holds "SessionId") and throws BAD_TOKEN otherwise. The alias defaults
	 * to "db@" + name + ":" + id, so a token named t1 with id 7 gets "db@t1:7" unless
	 * "keyserver.tokenaliasname" is set.
	 */
	private Token getKeyServerToken(EnvelopeParser parser) throws EnvelopeException {
		String alias = parser.getField("keyserver.token");
		if (alias == null) {
			if (getEnvelopeConfig().containsKey("SessionId")) {
				// we are in a sdk session so use session id.
				return null;
			} else {
				throw new EnvelopeException(EnvelopeStatusCodes.BAD_TOKEN,
						"keyserver.token not specified");
			}
		}
		Token token = TokenFactory.getToken(alias);

		String defaultTokenAlias = "db@" + token.getName() + ":"
				+ token.getId();
		alias = parser.getField(KEYSERVER_TOKENALIAS_NAME, defaultTokenAlias);
		token.setTokenAlias(alias);
		return token;
	}

	/**
	 * Uses "gpt.token" and "gpt.tokenalias" when given, and otherwise falls back to the key server
	 * token with its rules for null and errors.
	 */
	private Token getGPTToken(EnvelopeParser parser)
			throws EnvelopeException {
		String alias = parser.getField("gpt.token");
		Token token;
		if (alias == null) {
			token = getKeyServerToken(parser);
		} else {
			token = TokenFactory.getToken(alias);
			String defaultTokenAlias = "db@" + token.getName() + ":"
					+ token.getId();
			alias = parser.getField("gpt.tokenalias",
					defaultTokenAlias);
			token.setTokenAlias(alias);
		}
		return token;
	}

	/**
	 * Returns an empty vector rather than null when the parser finds no address of that type.
	 */
	private Collection getParserAddresses(EnvelopeParser parser,
			Message.RecipientType type, String name) throws AddressException {
		Address[] addrs = parser.getRecipients(type);
		Vector defAddrs = new Vector();
		if (addrs != null) {
			for(int i = 0; i< addrs.length; i++) {
				defAddrs.add(addrs[i]);
			}
		}
        log.debug("Parser Addresses " + name.toUpperCase() + ": " + formatAddresses(defAddrs));

		return defAddrs;
	}

	/**
	 * Shortcut for the expanded form, used in debug logs and encrypted reply fields.
	 */
	private static String formatAddress(InternetAddress addr) {
		return formatAddress(addr, true);
	}

	private static String formatAddresses(Collection vec) {
		return formatAddresses(vec, true);
	}

	/**
	 * A null address gives null. Otherwise one-element array formatting keeps single and list
	 * output the same.
	 */
	private static String formatAddress(InternetAddress addr, boolean expanded) {
		if (addr == null) {
			return null;
		} else {
			return formatAddresses(new InternetAddress[]{addr}, expanded);
		}
	}

	private static String formatAddresses(InternetAddress[] addrs, boolean expanded) {
		return EmailAddressUtils.toString(addrs, expanded);	
	}

	/**
	 * A null collection gives null; every element must be an InternetAddress or toArray throws
	 * ArrayStoreException.
	 */
	private static String formatAddresses(Collection vec, boolean expanded) {
		if (vec == null)
			return null;
		InternetAddress[] addrs = (InternetAddress[]) vec
				.toArray(new InternetAddress[vec.size()]);
		return formatAddresses(addrs, expanded);
	}

	/**
	 * Stores value under the template name mapped from key. A null value, or a key missing from
	 * variablemap.properties, is skipped silently. variableMap must already be loaded by a
	 * constructor.
	 */
	private void addTemplateVariable(Map map, String key, Object value) {
		if (value != null) {
			Object mappedKey = variableMap.getProperty(key);
			if (mappedKey != null) {
				map.put(mappedKey, value);
			}
		}
	}

	/**
	 * Collects the reply settings the message bar encrypts into a query string. Flags are "1" or
	 * "0": reply on, reply-all off and forward on give "1", "0", "1". Key-Size is added only when
	 * non-zero, and each composed algorithm is put under "algorithm".
	 */
	public static QueryStringMap createReplyOptionsMap(boolean reply,
			boolean replyAll, boolean forward,
			com.norsarix.evp.builder.EnvelopeBuilder builder) {
		QueryStringMap replyOptions = new QueryStringMap();
		replyOptions.put("Reply-Enabled", reply ? "1" : "0");
		replyOptions.put("Reply-All-Enabled", replyAll ? "1" : "0");
		replyOptions.put("Forward-Enabled", forward ? "1" : "0");
		replyOptions.put("Message-Sensitivity", Integer.toString(builder
				.getMessageSensitivity()));
		String[][] algorithms = builder.getAlgorithms();
		if (algorithms != null) {
			String[] alg = EnvelopeParser.composeAlgorithms(algorithms);
			for (int i = 0; i < alg.length; i++) {
				replyOptions.put("algorithm", alg[i]);
			}
		}
		int keySize = builder.getKeySize();
		if (keySize != 0) {
			replyOptions.put("Key-Size", new Integer(keySize));
		}
		replyOptions.put("SSO", Boolean.toString(builder.getUseSSO()));

		return replyOptions;
	}

	/**
	 * Sets up the message bar. It builds the template helpers, personalizes the body, and gathers
	 * display variables. When any response option is on, it also gathers encrypted reply fields:
	 * registered envelopes encrypt with the secure reply key, offline envelopes with the reply
	 * token.
	 */
	private void addMessageBar(SDKEnvelopeBuilder eb, EnvelopeParser parser,
			Collection to, InternetAddress replyTo, InternetAddress from, Collection cc,
			Token replyToken, MimeMessage mimeMessage) throws EnvelopeException {

		boolean isRegistered = isRegistered();
		
		boolean reply = parser.getReplyEnabled();
		boolean replyAll = parser.getReplyAllEnabled();
		boolean forward = parser.getForwardEnabled();
        log.debug("addMessageBar is TRUE: reply " + reply + " replyAll " + replyAll
				+ " forward " + forward);

		// Secure reply variables are built only when at least one response option is enabled.
		boolean secureReply = reply || replyAll || forward;

		// "messagebar.filename" must be set; new File(null) throws NullPointerException. Relative
		// names are resolved against the working directory.
		File temp = new File(parser.getField("messagebar.filename"));
		TemplateParameters messageBarParameters = new TemplateParameters(temp
				.getAbsolutePath(), parser
				.getField("messagebar.mimetype"), parser
				.getField("messagebar.templateengine"),
				parser
						.getField("messagebar.fileencoding"));

		EnvelopeContentBuilder ecb = null;

		try {
			ecb = new EnvelopeContentBuilder(null, null, getBodyTextParameters(parser),
					getBodyHTMLParameters(parser), messageBarParameters, Locale.US);
		} catch (OutOfMemoryError e) {
			log.error("Unable to create envelope content builder", e);
			throw e;
		} catch (Exception e) {
			throw new EnvelopeException((short) 114,
					"Unable to create Envelope Content Builder", eb.getMessageID());
		}

		// A failure to personalize the body is logged and ignored, so the message bar is still
		// added.
		try {
			applyBodyTemplate(eb, ecb, parser);
		} catch (OutOfMemoryError e) {
			log.error("Unable to apply body template", e);
			throw e;
		} catch (Exception e) {
				log.warn("An exception occurred during the personalization of the message body.");
				log.debug("Exception was: ", e);
		}

		eb.setMessageBarTemplateHelper(ecb.getMessageBarTemplateHelper());
		eb.setMessageBarTemplateParameters(ecb.getMessageBarTemplateParameters());

		String subject = parser.getSubject();
		if (subject == null)
			subject = "";
	
		String messageFormat = parser.getField("messageFormat");
		if(messageFormat != null) {
			eb.setMessageFormat(messageFormat);	
		}

		Map variables = new HashMap();
		// Looked up directly because this entry is stored with variables.put, not
		// addTemplateVariable, so an empty value is kept.
		String secureReplyToProperty = variableMap
				.getProperty("Secure.Reply-To");

		addTemplateVariable(variables, "Response.ReplyEnabled",
				Boolean.toString(reply));
		addTemplateVariable(variables, "Response.ReplyAllEnabled",
				Boolean.toString(replyAll));
		addTemplateVariable(variables, "Response.ForwardEnabled",
				Boolean.toString(forward));
		addTemplateVariable(variables, "Message.Header.Date",
				eb.getDate());
		addTemplateVariable(variables, "Message.To",
				formatAddresses(to));
		addTemplateVariable(variables, "Message.Cc",
				formatAddresses(cc));
		if(from!=null) {
			addTemplateVariable(variables, "Message.From",
					formatAddress(from, false));
			addTemplateVariable(variables, "Message.From.Personal",
					from.getPersonal());	
		}

		if(replyTo != null) {
			addTemplateVariable(variables, "Message.Reply-To",
							formatAddress(replyTo, false));
			addTemplateVariable(variables, "Message.Reply-To.Personal",
					replyTo.getPersonal());	
		}
		
		addTemplateVariable(variables, "Message.Subject",
				subject);
		Date sentDate = null;
		// Only a malformed Date header fails; a missing one is replaced by the builder's date
		// below.
		try {
			sentDate = mimeMessage.getSentDate();
		} catch (MessagingException e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_MIMEMESSAGE,
					"Bad send date format in MIME message", eb.getMessageID());
		}
        log.debug("Sent Date = " + sentDate);
		if (sentDate == null) {
            log.debug("Sent date does not exist in MIME message.  Assume now");
			sentDate = eb.getDate();
		}
		// Both values come from one sent date, formatted with the builder's date format and time
		// format.
		addTemplateVariable(variables,
				"Envelope.LocalDate", eb.createDateTimeFormat(false)
						.format(sentDate));
		addTemplateVariable(variables,
				"Envelope.LocalTime", eb.createDateTimeFormat(true)
						.format(sentDate));
		try {
			// With skipBody true the main body parts are left out, and parts with no flags get
			// default flags set on the TOC entries themselves.
			Vector attachments = getMessageAttachments(eb.getCorrectedToc(),
					true);
			addTemplateVariable(variables, "Envelope.Attachments",
					attachments);
		} catch (OutOfMemoryError e) {
			log.error("Out of memory when retrieving attachments from MIME message", e);
			throw e;
		} catch (Exception e) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_ATTACHMENTS, e, eb
					.getMessageID());
		}

		addTemplateVariable(variables, "Help.helpHostURL", parser
				.getField("messagebar.helphost"));

		if (secureReply) {
			QueryStringMap replyOptions = createReplyOptionsMap(reply,
					replyAll, forward, eb);
			// The configured account id wins. Otherwise it comes from the key server token, and
			// inside a session with no token this fails with BAD_TOKEN.
			String accountId = parser.getField("accountid");
			if (accountId == null) {
				Token accountToken = getKeyServerToken(parser);
				if (accountToken == null) {
					throw new EnvelopeException(EnvelopeStatusCodes.BAD_TOKEN, 
					"No token specified.");
				}
				accountId = Long.toString(accountToken.getAccount());
			} 
			addTemplateVariable(variables,
					"Secure.AccountId", accountId);
			addTemplateVariable(variables, "Response.URL", parser
					.getField("messagebar.securereplyurl"));
			if (isRegistered) {
				try {
					// The key type is chosen before any fallback: "t" only when a reply token was
					// resolved in createImpl. A later fallback to the key server token still
					// reports "k" but adds the encrypt token.
					addTemplateVariable(variables,
							"Secure.KeyType",
							replyToken != null ? "t" : "k");
					if (replyToken == null) {
						replyToken = getKeyServerToken(parser);
					}
					if (replyToken != null) {
						addTemplateVariable(variables,
								"Secure.EncryptToken",
								URLCode.encode(
										new DatabaseToken(replyToken)
												.toString(), 1));
					}
					
					byte[] secureReplyKey = eb.getSecureReplyURLKey();
					
					if(from != null) {
						addTemplateVariable(variables,
								"Secure.From",
								encryptWithKey(formatAddress(from), secureReplyKey));						
					}

					if (to != null && to.size() > 0) {
						addTemplateVariable(variables,
								"Secure.Recipient",
								encryptWithKey(formatAddresses(to),
										secureReplyKey));
						addTemplateVariable(variables, "Secure.To",
                                encryptWithKey(formatAddresses(to), secureReplyKey));
					}
					
					// Reply-To is always present, as "" when the message has none.
					variables.put(secureReplyToProperty,
							(replyTo != null) ? encryptWithKey(formatAddress(replyTo), 
							secureReplyKey) : "");
					if(cc != null && cc.size() > 0) 
						addTemplateVariable(variables, "Secure.Cc", 
								encryptWithKey(formatAddresses(cc),secureReplyKey));
					
					if (subject != null && subject.length() > 0) {
						addTemplateVariable(variables, 
								"Secure.Subject",
								encryptWithKey(StringConversion.HTMLEscape(subject),
										secureReplyKey));
					}
					addTemplateVariable(variables,
							"Secure.ReplyOptions",
							encryptWithKey(replyOptions.toQueryString(),
									secureReplyKey));
				} catch (OutOfMemoryError e) {
					log.error("Out of memory when setting variable map", e);
					throw e;
				} catch (Exception e) {
					// Any encryption or encoding failure here becomes BAD_REPLY_URL with the
					// message id.
					throw new EnvelopeException(EnvelopeStatusCodes.BAD_REPLY_URL, e, eb.getMessageID());
				}
			} else {
				// Offline envelopes have no secure reply key, so every field is encrypted with a
				// token: the reply token, or else the key server token.
				if (replyToken == null) {
					replyToken = getKeyServerToken(parser);
				}
				
				addTemplateVariable(variables,
						"Secure.KeyType", "t");
				addTemplateVariable(variables,
						"Secure.EncryptToken",
						URLCode.encode(new DatabaseToken(
								replyToken).toString(), 1));
				if(from != null) {
					addTemplateVariable(variables,
							"Secure.From",
							encryptWithToken(formatAddress(from), replyToken));						
				}
				
				if (to != null && to.size() > 0) {
					addTemplateVariable(variables,
							"Secure.Recipient",
							encryptWithToken(formatAddresses(to),
									replyToken));
					addTemplateVariable(variables, "Secure.To",
							encryptWithToken(formatAddresses(to), replyToken));
				}
				
				variables.put(secureReplyToProperty,
						(replyTo != null) ? encryptWithToken(formatAddress(replyTo), 
						replyToken) : "");

				if(cc != null && cc.size() > 0) 
					addTemplateVariable(variables, "Secure.Cc", 
							encryptWithToken(formatAddresses(cc),replyToken));

				if (subject != null && subject.length() > 0) {
					addTemplateVariable(variables, 
							"Secure.Subject",
							encryptWithToken(StringConversion.HTMLEscape(subject),
									replyToken));
				}
				addTemplateVariable(variables,
						"Secure.ReplyOptions",
						encryptWithToken(replyOptions.toQueryString(), replyToken));	
			}
		}
		
        // Matches the cipher name used by encryptWithKey and encryptWithToken.
        addTemplateVariable(variables,
                            "Secure.Algorithm",
                            "ARC4");		
		
        addTemplateVariable(variables,
                "Secure.EncryptionEnabled",
                Boolean.TRUE.toString());
        
		// Makes sure the Reply-To variable exists even when secure reply is off.
		if(!variables.containsKey(secureReplyToProperty)) 
			variables.put(secureReplyToProperty, "");

		eb.setMessageBarVariables(variables);
		eb.setAddMessageBar(true);
	}
	
	/**
	 * Builds text template settings from the "bodytemplate.text.*" fields; a relative file name is
	 * resolved against the working directory.
	 */
	private TemplateParameters getBodyTextParameters(EnvelopeParser parser) {
		File temp;

		temp = new File(parser.getField("bodytemplate.text.filename"));
		return new TemplateParameters(temp.getAbsolutePath(), parser
				.getField("bodytemplate.text.mimetype"), parser
				.getField("bodytemplate.text.templateengine"), parser
				.getField("bodytemplate.text.fileencoding"));
	}

	/**
	 * The same as the text variant, for the "bodytemplate.html.*" fields.
	 */
	private TemplateParameters getBodyHTMLParameters(EnvelopeParser parser) {
		File temp;

		temp = new File(parser.getField("bodytemplate.html.filename"));
		return new TemplateParameters(temp.getAbsolutePath(), parser
				.getField("bodytemplate.html.mimetype"), parser
				.getField("bodytemplate.html.templateengine"), parser
				.getField("bodytemplate.html.fileencoding"));
	}

	/**
	 * Fills the body template with the subject, message id and the original body text and HTML,
	 * then writes the result back into the table of contents. The template type is text/plain when
	 * a plain body exists, otherwise text/html. A message with both keeps text/plain and still
	 * supplies the HTML variable.
	 */
	private void applyBodyTemplate(com.norsarix.evp.builder.EnvelopeBuilder eb,
			EnvelopeContentBuilder ecb, EnvelopeParser ep) throws Exception {
		TOC bodyTOC;
		Map variables = new HashMap();

		addTemplateVariable(variables, "Message.Subject", ep
				.getSubject());
		variables.put("MessageId", eb.getMessageID());

		// Set default values for body
		addTemplateVariable(variables,
				"Envelope.Message.Html", "");
		addTemplateVariable(variables,
				"Envelope.Message.Text", "");

		String mimeType = "text/html";
		if ((bodyTOC = getMessageBody(ep.getTableOfContents(),
				"text/plain")) != null) {
            mimeType = "text/plain";
			addTemplateVariable(variables,
					"Envelope.Message.Text", bodyTOC
							.getDataAsString());
		}

		if ((bodyTOC = getMessageBody(ep.getTableOfContents(),
				"text/html")) != null) {
			addTemplateVariable(variables,
					"Envelope.Message.Html", bodyTOC
							.getDataAsString());
		}

		// A null result is turned into a MessagingException, which addMessageBar logs and ignores.
		String txt = ecb.getBodyText(variables, mimeType, Locale.US);
		if (txt == null) {
			throw new MessagingException("Failed to personalize message");
		}
		// The body charset is read with an ISO-8859-1 default. The template's encoding is used
		// only when that call still returns null.
		String encoding = ep.getEmailBodyCharset("ISO-8859-1");
		if (encoding == null) {
			encoding = (mimeType
					.equals("text/plain")) ? ep
					.getField("bodytemplate.text.fileencoding")
					: ep.getField("bodytemplate.html.fileencoding");
		}
		setMessageBody(ep.getTableOfContents(), txt, mimeType, encoding);
	}

	/**
	 * Looks only at the leading entries whose index is 1 and stops at the first other index. When
	 * several entries match, the last one wins.
	 */
	private TOC getMessageBody(Vector toc, String preferredMimeType) {
		TOC bodyTOC = null;

		Iterator it = toc.iterator();
		while (it.hasNext()) {
			TOC tocPart = (TOC) it.next();

			if (tocPart.getIndex() != 1)
				break;

			// type 3 is plain text, type 1 is HTML
			if (tocPart.getType() == 3
					&& preferredMimeType
							.equalsIgnoreCase("text/plain")) {
				bodyTOC = tocPart;
			}

			if (tocPart.getType() == 1
					&& preferredMimeType
							.equalsIgnoreCase("text/html")) {
				bodyTOC = tocPart;
			}
		}
		return bodyTOC;
	}

	/**
	 * Puts personalized body text into the leading index-1 entries. The entry of the template's
	 * type gets the data, is marked type 1 and gets a ".txt" or ".html" suffix on its file name;
	 * other body-type entries are removed. A MIME type other than plain text or HTML leaves the
	 * list unchanged.
	 */
	private void setMessageBody(Vector toc, String data, String mimeType,
			String encoding) {
		boolean bodyMissing = false;
		int type;

		if (mimeType.equals("text/plain"))
			type = 3;
		else if (mimeType.equals("text/html"))
			type = 1;
		else
			return;

		// Any charset other than US-ASCII or ISO-8859-1 is changed to UTF-8 before the data is
		// stored.
		if (!encoding.equalsIgnoreCase("US-ASCII") && !encoding.equalsIgnoreCase("ISO-8859-1"))
			encoding = "UTF-8";

		Iterator it = toc.iterator();
		while (it.hasNext()) {
			TOC tocPart = (TOC) it.next();

			if (tocPart.getIndex() != 1)
				break;

			if (tocPart.getType() == type) {
				tocPart.setData(data, encoding);
				tocPart.setType(1);
				String filename = tocPart.getFileName();
				if (filename != null) {
					if (type == 3)
						tocPart.setFileName(filename + ".txt");
					else if (type == 1)
						tocPart.setFileName(filename + ".html");
				}
			} else if (tocPart.getType() == 1
					|| tocPart.getType() == 3) {
				it.remove();
			} else {
				bodyMissing = true;
			}
		}

		// The new entry starts at index -1 and every entry is then raised by one, so it becomes 0
		// and an old index 1 becomes 2.
		if (bodyMissing) {
			// add a missing body by adding it to the front of the list
			toc.add(0, new TOC(null, type, "", "", -1, data, encoding, 0));
			// shift the index of every entry after the insertion
			it = toc.iterator();
			while (it.hasNext()) {
				TOC tocPart = (TOC) it.next();
				tocPart.setIndex(tocPart.getIndex() + 1);
			}
		}

	}

	/**
	 * Returns TOC entries, not strings. With skipBody, index-1 body entries are skipped and
	 * entries with flags -1 are given flags 5; these changes stay on the caller's entries.
	 */
	public static Vector getMessageAttachments(Vector toc, boolean skipBody) {
		Iterator it = toc.iterator();
		Vector attachmentNames = new Vector();

		while (it.hasNext()) {
			TOC t = (TOC) it.next();
			if (skipBody && t.getIndex() == 1) {
				if (t.getType() == 1
						|| t.getType() == 3)
					continue;
			}

			int f = t.getFlags();
			if (f == -1) {
				if (skipBody)
					t.setFlags(5);
			} else if ((f & 0x10) != 0) {
				// hidden part
				continue;
			}

			attachmentNames.add(t);
		}
		return attachmentNames;
	}

	/**
	 * Encrypts with CryptoManager using the raw key, then URL-encodes the result for use in a
	 * link. Failures become MessagingException, which addMessageBar reports as BAD_REPLY_URL.
	 */
	private static String encryptWithKey(String data, byte[] key)
			throws MessagingException {
		String encryptedData;
		try {
			encryptedData = CryptoManager.encrypt(key,
					"ARC4", data, false, true);
		} catch (OutOfMemoryError e) {
			log.error("Out of memory when encrypting with key", e);
			throw e;
		} catch (Exception e) {
			throw new MessagingException("Unable to encrypt data with key:"
					+ e.getMessage());
		}

		return URLCode.encode(encryptedData, 1);
	}

	/**
	 * Same as encryptWithKey but keyed by a token. Failures become ENCRYPTION_FAILURE, which
	 * passes out of addMessageBar unchanged.
	 */
	private static String encryptWithToken(String data, Token token) throws EnvelopeException {
		String encryptedData;
		try {
			encryptedData = CryptoManager
					.encrypt(token, "ARC4", data, false, true);
		} catch (OutOfMemoryError e) {
			log.error("Out of mempry when encrypting with token", e);
			throw e;
		} catch (Exception e) {
			throw new EnvelopeException(EnvelopeStatusCodes.ENCRYPTION_FAILURE,
					"Unable to encrypt data with token:"
					+ e.getMessage());
		}

		return URLCode.encode(encryptedData, 1);
	}

	/**
	 * Sets registered mode: the keystore is used and updated, the tracking id is the current time
	 * in milliseconds, and the key server token is set if one exists. A missing client type is
	 * checked last and throws BAD_CLIENT_TYPE after eb has already been changed.
	 */
	private void setRegistered(
			com.norsarix.evp.builder.EnvelopeBuilder eb,
			EnvelopeParser parser, Vector allRecipients) throws Exception {
		eb.setUpdateKeystore(true);
		eb.setUseKeystore(true);
		eb.setHardenerName(null);
		eb.setTrackingId(Long.toString(System.currentTimeMillis()));

		// See if a token is defined.
		Token ksToken = getKeyServerToken(parser);	
		if (ksToken != null) {
			eb.setKeyServerToken(ksToken);
			eb.setServerTokenAlias(ksToken.getTokenAlias());
		}

		eb.setLookupName(null);
		eb.setAllRecipients((InternetAddress[]) allRecipients
				.toArray(new InternetAddress[allRecipients.size()]));
		eb.setMessageSource("SDK");

		if(StringConversion.isEmpty(getClientType())) {
			throw new EnvelopeException(EnvelopeStatusCodes.BAD_CLIENT_TYPE,
					"Client type is not set. Method EnvelopeBuilder.setClientType() not called?");
		}
		eb.setClientType(getClientType());
	}

	/**
	 * Adds this class's per-envelope state to the inherited attribute map.
	 */
	protected Map getClassAttributes() {
		Map map = super.getClassAttributes();
		map.put("fromArg", fromArg);
		map.put("toArg", toArgs);
		map.put("ccArgs", ccArgs);
		map.put("bccArgs", bccArgs);
		map.put("mimeMessage", mimeMessage);
		map.put("offlinePasswords", offlinePasswords);
		map.put("offlineSHAedPasswords", offlineSHAedPasswords);
		map.put("impl", impl);
		return map;
	}

	/**
	 * Inner, not static, so it can read the outer instance's configuration, proxy and HTTP
	 * parameters.
	 */
	public class SDKEnvelopeBuilder extends com.norsarix.evp.builder.EnvelopeBuilder {
		/**
		 * Set by createImpl from the parser's From addresses; getSender joins them in plain form.
		 */
		public Address[] sender = null;

		public String getSender() {
			return EmailAddressUtils.toString(sender, false);
		}

		/**
		 * Uses the outer instance's proxy. When that throws EnvelopeException, the base class's
		 * proxy is used.
		 */
		protected Proxy getProxy() throws com.norsarix.config.ConfigurationException {
			try {
				return LocalEnvelopeBuilder.this.getProxy();
			} catch (EnvelopeException e) {
			}
			return super.getProxy();
		}

		protected Map getHttpParameters() {
			try {
				return LocalEnvelopeBuilder.this.getHttpParameters();
			} catch (EnvelopeException e) {
			}

			return super.getHttpParameters();
		}

		/**
		 * The session id and extra parameter are added only when the configuration holds both
		 * "SessionId" and "trafficKey". A configuration error is only logged.
		 */
		protected void setKeyServerParams(KeyServerClient req) {
			super.setKeyServerParams(req);
			try {
				Properties config = LocalEnvelopeBuilder.this.getEnvelopeConfig();
				String sessionId = config.getProperty("SessionId");
				if (sessionId != null && config.containsKey("trafficKey")) {
					req.setSessionID(sessionId);
					req.addParameter("aus", "postx");
				}
			} catch (EnvelopeException e) {
                log.debug("Unable to SDK envelope configuration", e);
			}
		}
		
		/**
		 * With a traffic key, the map is turned into a query string, encrypted with that key,
		 * Base64-encoded, and returned as the single entry "encryptedData". Without one, the base
		 * class handles it.
		 */
		public Map encryptMap(Map unencryptedMap, String msgId) throws Exception {
			Properties config = LocalEnvelopeBuilder.this.getEnvelopeConfig();
			String trafficKey = config
								.getProperty("trafficKey");
			if(trafficKey != null) {
				String encryptedData = 
					StringConversion
					.encodeBase64(CryptoManager.encrypt(StringConversion.stringToBytes(trafficKey),
											"ARC4",
											QueryStringMap.toQueryString(unencryptedMap),
											false, true));
				Map encryptedMap = new HashMap();
				encryptedMap.put("encryptedData", encryptedData);
				return encryptedMap;
			} else {
				return super.encryptMap(unencryptedMap, msgId);
			}
		}
		
	} 
}
