package com.norsarix.evp.builder;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.comm.proxy.ProxyFactory;
import com.norsarix.config.ConfigurationException;
import com.norsarix.evp.Envelope;
import com.norsarix.evp.EnvelopeCache;
import com.norsarix.evp.EnvelopeDefaults;
import com.norsarix.evp.EnvelopeProfile;
import com.norsarix.evp.EnvelopeProfileCache;
import com.norsarix.evp.EnvelopeText;
import com.norsarix.evp.EnvelopeTextCache;
import com.norsarix.evp.EnvelopeTextRecipients;
import com.norsarix.evp.NoSuchEnvelopeProfileException;
import com.norsarix.evp.PayloadFragmentDescriptor;
import com.norsarix.evp.SecureDocument;
import com.norsarix.evp.parser.EnvelopeParser;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.mail.util.Base64Encoder;
import com.norsarix.sdk.Versions;
import com.norsarix.sec.CryptoManager;
import com.norsarix.sec.CryptoUtils;
import com.norsarix.sec.algorithms.AES;
import com.norsarix.sec.algorithms.ARC4;
import com.norsarix.sec.strategies.AccountIdAndProfileNameResourceHashBuilder;
import com.norsarix.sec.strategies.HashBuilder;
import com.norsarix.sec.strategies.SHA256WithSHA128InBase64ResourceHashStrategy;
import com.norsarix.sec.token.Token;
import com.norsarix.templateengine.TemplateEngine;
import com.norsarix.templateengine.TemplateEngineFactory;
import com.norsarix.templateengine.util.TemplateMessageHelper;
import com.norsarix.templateengine.util.TemplateParameters;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.HashMapUtils;
import com.norsarix.util.InvalidVersionException;
import com.norsarix.util.JavaScript;
import com.norsarix.util.NotificationBranding;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.ResourceHashException;
import com.norsarix.util.ResourceHashUtil;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;
import com.norsarix.util.UUID;
import com.norsarix.util.Version;
import com.norsarix.util.ZlibUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EnvelopeBuilder
{
	/** Source control marker */
	final static public String Ident = "$Id: EnvelopeBuilder.java,v 1.75 2016-03-09 11:53:02 jsmith Exp $";

	private static final Logger log = Logger.getLogger (EnvelopeBuilder.class);

	public final static String PARAM_LOCALE = "lp";

	private final static String DEFAULT_LINE_ENDINGS = "\r\n";

    /** Default pseudo-random number generator size. */
    private final static int DEFAULT_PRNG_SIZE = 20;

    /** AES key length (in bytes) above which the long key hash is used. */
    private final static int AES_KEY_SIZE = 24;

	/** PostX JavaScript must be at least this version. */
	private final static Version MIN_POSTX_JS_VERSION = new Version(new int[]{2, 3});

	private static final String BUILDER_VERSION = "bv=" + Versions.getProjectName() +':' + Versions.getBuildNumber() +';';
	
	private static final String GPT_IMAGE_STYLE = " style=\"position:absolute\"";

	private X509Certificate[] certs = null;
	private PrivateKey privateKey = null;
	private Vector toc = null;
	private byte[][] keys = null;
	private byte[][] SHAedKeys = null;
	private byte[] masterKeyBase = null;
	private byte[] secureReplyURLKey = null;
	private byte[] sessionKey = null;
	private byte[] setSessionKey = null;
	private int cryptCompression = -1;
	private int plainCompression = -1;
	private int keySize = 0;
	private int maxBadPasswords = 0;
	private int PRNGSize = DEFAULT_PRNG_SIZE;
	private boolean obfuscate = true;
	private boolean signEnvelope = false;
	private boolean useKeystore = false;
	private boolean cacheSessionKey = false;
	private boolean encryptCachedSessionKey = false;
	private boolean autoOpen = false;
	private boolean embedKey = false;
	private boolean suppressAppletForOpen = true;
	private boolean openInSameWindow = false;
	private boolean inlineHTML = false;
	private boolean modified = false;
	private boolean addMessageBar = false;
	private boolean useBrowser = false;
	private boolean sendReturnReceipt = false;
	private boolean sendNotification = false;
	private boolean updateKeystore = true;
	private boolean isRecipientEnrolled = true;
	private boolean showRecipientMenu = true;
	private InternetAddress[] rcpts = null;
	private boolean isSenderEnrolled = true;
	private boolean envelopeDirPermanent = true;
	private String name = "";
	private String prefix = "./";
	private String defaultEnvelopeDir = null;
	private String customEnvelopeDir = null;
	private String defaultEnvelopeEncoding = null;
	private String defaultTemplateEngineName = null;
	private String eol = DEFAULT_LINE_ENDINGS;
	private String msgId = null;
	private String rid = null;
	private String applnStore = null;
	private String signerStore = null;
	private String dateFormat = EnvelopeDefaults.DATE_FORMAT;
	private String timeFormat = EnvelopeDefaults.TIME_FORMAT;
	private String userKeyName = EnvelopeDefaults.USER_KEY_NAME;
	private String hardenerName = null;
	private String envelopeProfileName = null;
	private String imageProfileName = null;
	private String providerName = null;
	private String identity = null;
	private Locale defaultLocale = Locale.getDefault ();
	private Locale locale = EnvelopeDefaults.LOCALE;
	private Locale forcedLocale = null;
	private String locality = null;
	private EnvelopeParser parser = null;
	private EnvelopeProfile envelopeProfile = null;
	private EnvelopeProfile defaultEnvelopeProfile = null;
	private HashMap globalFields = new HashMap ();
	private boolean skipRules = false;
	private DecimalFormat motwFormat = new DecimalFormat ("0000");

	private String enrollmentURL = null;
	private String keyServerHost = null;
	private String keyServerProxy = null;
	private File proxyConfigFile = null;
    private File httpConnectionConfigFile = null;
	private String internalKeyServerURL = null;
	private String secureReplyHost = null;
	private String openerHost = null;
	private String registrationURL = null;
	private String passwordExpiredURL = null;
	private String authFrameURL = null;

	private int expiryDate = 0;
	private int readByDate = 0;
	private String lookupName = "";
	private String trackingId = null;
	private String authenticationProviderName = "";
	private Token keyServerToken = null;
	private String serverTokenAlias = null;
	private Date curDate = new Date ();
	private DateFormat curDateFormat = null;
	private DateFormat curTimeFormat = null;

	private boolean getPayloadTransport = true;
	private String GPTBaseURL = "";
	private Token GPTToken = null;
	private boolean secureReplyEnabled = false;
	private boolean secureReplyAllEnabled = false;
	private boolean secureForwardEnabled = false;
	private boolean useSSO = false;
	private String accountId = String.valueOf(1L);
	
	private String messageFormat ="text/plain";

	private int messageSensitivity = 50;

	private String messageSource = "SDK";
    private String clientType = null;

    private static final String PARAM_GPT_PAYLOAD = "gpt_payload";
    private static final String PARAM_GPT_PAYLOAD_LOCALE = "gpt_payload_locale";
    private static final String PARAM_GPT_BUTTON_PREFIX = "gpt_button_prefix";
    private static final String PARAM_GPT_GOOGLE_BUTTON_PREFIX = "gpt_google_button_prefix";
    
    private TemplateParameters	m_messageBarTemplateParameters = null;
    private Map					m_messageBarVariables = null;
    private TemplateMessageHelper	m_messageBarTemplateHelper = null;

	public EnvelopeBuilder ()
	{
		if (log.isDebugEnabled())
            log.debug ("creating");
		try
		{
			setAlgorithms (null);
		}
		catch (NoSuchAlgorithmException x)
		{
			log.fatal ("error in default cryptographic algorithms", x);
		}
		clearModified ();
		if (log.isDebugEnabled())
            log.debug ("created");
	}

	public String getName ()
	{
		return name;
	}

	public void setName (String n)
	{
		if (log.isDebugEnabled())
			logSetting ("payload name", name, n, false, false);

		name = n;
	}

	/**
	 * Return the name of the JCE provider.
	 * @return the name of the JCE provider or null if no name is set.
	 */
	public String getJCEProvider ()
	{
		return providerName;
	}

	/**
	 * Set the JCE provider. The name of the JCE provider or null if no
	 * name should be specified (the default). If this property is set, the
	 * named provider will be used to perform AES encryption. Otherwise,
	 * PostX native AES will be used.
	 * @param providerName the name of the JCE provider.
	 */
	public void setJCEProvider (String providerName)
	{
		if (log.isDebugEnabled())
			logSetting ("JCE provider name", this.providerName, providerName, false, false);
			
		this.providerName = providerName;
	}

	public int getCryptCompression ()
	{
		return cryptCompression;
	}

	public void setCryptCompression (int comp)
	{
		//
		//  Cryptographic compression is used to compress the
		//  payload's cryptographic text (the encrypted data)
		//  with ZLIB compression. If the value is -1, compression
		//  is used if the resulting data is smaller, otherwise compression
		//  is not used. If the value is 0, compression is not used.
		//  If the value is 1, compression is always used (even if
		//  the output is larger than the original data).
		//

		if (comp < -1 || comp > 1)
			throw new IllegalArgumentException("illegal compression value");
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("crypt compression", cryptCompression, comp, cryptCompression != comp, false);
		if (cryptCompression != comp)
		{
			cryptCompression = comp;
			modified = true;
		}
	}

	public int getPlainCompression ()
	{
		return plainCompression;
	}

	public void setPlainCompression (int comp)
	{
		//
		//  Plaintext compression is used to compress the
		//  payload's plaintext (non-encrypted) data
		//  with ZLIB compression. If the value is -1, compression
		//  is used if the resulting data is smaller, otherwise compression
		//  is not used. If the value is 0, compression is not used.
		//  If the value is 1, compression is always used (even if
		//  the output is larger than the original data).
		//

		if (comp < -1 || comp > 1)
			throw new IllegalArgumentException("illegal compression value");
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("plain compression", plainCompression, comp, plainCompression != comp, false);
		if (plainCompression != comp)
		{
			plainCompression = comp;
			modified = true;
		}
	}


	public boolean getObfuscate ()
	{
		return obfuscate;
	}

	public void setObfuscate (boolean obfuscate)
	{
		if (log.isDebugEnabled())
			logSetting ("(deprecated) obfuscation", this.obfuscate, obfuscate, false, false);
		this.obfuscate = obfuscate;
	}

	/**
	 * The getLineEndings() and setLineEndings() mechanism is obsolete. The
	 * envelope built by <code>buildEnvelope()</code> always uses CRLF line endings.
	 */
	public String getLineEndings ()
	{
		return eol;
	}

	public void setLineEndings (String eol)
	{
		if (log.isDebugEnabled())
			logSetting ("(deprecated) line endings", this.eol, eol, false, false);

		this.eol = eol;
	}

	public String getMessageID ()
	{
		return msgId;
	}
	
	public void setMessageID (String id)
	{
		if (log.isDebugEnabled())
			logSetting ("message id", this.msgId, id, false, false);
		msgId = id;
	}

	public int getKeySize ()
	{
		return keySize;
	}

	public void setKeySize (int ks)
	{
		if (ks < 0)
			throw new IllegalArgumentException ("illegal key size");
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("key size", keySize, ks, keySize != ks, false);
		if (keySize != ks)
		{
			keySize = ks;
			modified = true;
		}
	}

	public int getMaxBadPasswords ()
	{
		return maxBadPasswords;
	}

	/**
	 * Set the maximum number of bad tries at the password in the opener.
	 * @param n the number of tries allowed
	 */
	public void setMaxBadPasswords (int n)
	{
		if (n < 0)
			throw new IllegalArgumentException ("illegal bad password count");
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("max bad passwords", maxBadPasswords, n, maxBadPasswords != n, false);
		if (maxBadPasswords != n)
		{
			maxBadPasswords = n;
			modified = true;
		}
	}

	/**
	 * Return a boolean indicating the setting of the skip rules option.
	 *
	 * @return true if rules should be skipped.
	 */
	public boolean getSkipRules ()
	{
		return skipRules;
	}

	/**
	 * Set the option to skip rules processing. The value is sent to the
	 * key server. The default is false.
	 *
	 * @param skipRules true if rules are to be skipped.
	 */
	public void setSkipRules (boolean skipRules)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("skipRules", this.skipRules, skipRules, this.skipRules != skipRules, false);
		if (this.skipRules != skipRules)
		{
			this.skipRules = skipRules;
			modified = true;
		}
	}

	/**
	 * Return a boolean indicating if the envelope is to be signed.
	 * @return true if the envelope is to be signed.
	 */
	public boolean getIsEnvelopeSigned ()
	{
		return signEnvelope;
	}

	/**
	 * Set the envelope signed flag: a boolean indicating if the envelope is to be signed. Envelope signing
	 * requires <code>setSignerInfo()</code> to be used first.
	 * @param sign a boolean indicating if the envelope is to be signed.
	 */
	public void setIsEnvelopeSigned (boolean sign)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("sign envelope", signEnvelope, sign, signEnvelope != sign, false);
		if (signEnvelope != sign)
		{
			signEnvelope = sign;
			modified = true;
		}
	}

	public boolean getCacheSessionKey ()
	{
		return cacheSessionKey;
	}

	public void setCacheSessionKey (boolean cache)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("cache session key", cacheSessionKey, cache, cacheSessionKey != cache, false);
		if (cacheSessionKey != cache)
		{
			cacheSessionKey = cache;
			modified = true;
		}
	}

	public boolean getEncryptCachedSessionKey ()
	{
		return encryptCachedSessionKey;
	}

	public void setEncryptCachedSessionKey (boolean encrypt)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("encrypt cached session key", encryptCachedSessionKey, encrypt, encryptCachedSessionKey != encrypt, false);
		if (encryptCachedSessionKey != encrypt)
		{
			encryptCachedSessionKey = encrypt;
			modified = true;
		}
	}

	public boolean getAutoOpen ()
	{
		return autoOpen;
	}

	public void setAutoOpen (boolean autoOpen)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("auto open", this.autoOpen, autoOpen, this.autoOpen != autoOpen, false);
		if (this.autoOpen != autoOpen)
		{
			this.autoOpen = autoOpen;
			modified = true;
		}
	}

	public boolean getEmbedKeyInEnvelope ()
	{
		return embedKey;
	}

	public void setEmbedKeyInEnvelope (boolean embedKey)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("embed key", this.embedKey, embedKey, this.embedKey != embedKey, false);
		if (this.embedKey != embedKey)
		{
			this.embedKey = embedKey;
			modified = true;
		}
	}

	public boolean getSuppressAppletForOpen ()
	{
		return suppressAppletForOpen;
	}

	public void setSuppressAppletForOpen (boolean suppress)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("suppress applet for open", suppressAppletForOpen, suppress, suppressAppletForOpen != suppress, false);
		if (suppressAppletForOpen != suppress)
		{
			suppressAppletForOpen = suppress;
			modified = true;
		}
	}

	public boolean getOpenInSameWindow ()
	{
		return openInSameWindow;
	}

	public void setOpenInSameWindow (boolean openInSameWindow)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("open in same window", this.openInSameWindow, openInSameWindow, this.openInSameWindow != openInSameWindow, false);
		if (this.openInSameWindow != openInSameWindow)
		{
			this.openInSameWindow = openInSameWindow;
			modified = true;
		}
	}

    /**
     * This method gets the keyServerHost.
     *
     * @return String keyServerHost
     */
    public String getHost() {
        return getKeyServerHost();
    }

    /**
     * This method sets the keyServerHost.
     *
     * @param host
     *            String
     */
    public void setHost(String host) {
		if (log.isDebugEnabled())
			logSetting ("(deprecated) host", keyServerHost, host, false, false);
        setKeyServerHost(host);
    }

	/**
	 * Get the opener host.
	 * @return the opener host.
	 */
	public String getOpenerHost ()
	{
		return openerHost;
	}

	public void setOpenerHost (String path)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("opener host", openerHost, path, openerHost != null ? !openerHost.equals(path) : path != null, false);
		if (openerHost != null ? !openerHost.equals(path) : path != null)
		{
			openerHost = path;
			modified = true;
		}
	}

	/**
	 * Get the registration URL.
	 */
	public String getRegistrationURL ()
	{
		return registrationURL;
	}

	public void setRegistrationURL (String url)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("registration URL", registrationURL, url, registrationURL != null ? !registrationURL.equals(url) : url != null, false);
		if (registrationURL != null ? !registrationURL.equals(url) : url != null)
		{
			registrationURL = url;
			modified = true;
		}
	}

	/**
	 * This is a URL to a page describing how to change an expired password.
	 */
	public String getPasswordExpiredURL ()
	{
		return passwordExpiredURL;
	}

	public void setPasswordExpiredURL (String url)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("password expired URL", passwordExpiredURL, url, passwordExpiredURL != null ? !passwordExpiredURL.equals(url) : url != null, false);
		if (passwordExpiredURL != null ? !passwordExpiredURL.equals(url) : url != null)
		{
			passwordExpiredURL = url;
			modified = true;
		}
	}

	/**
	 * The URL of the authentication frame page.
	 */
	public String getAuthFrameURL ()
	{
		return authFrameURL;
	}

	public void setAuthFrameURL(String url)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("authentication frame URL", authFrameURL, url, authFrameURL != null ? !authFrameURL.equals(url) : url != null, false);
		if (authFrameURL != null ? !authFrameURL.equals(url) : url != null)
		{
			authFrameURL = url;
			modified = true;
		}
	}

    public String getSecureReplyHost ()
	{
		return secureReplyHost;
	}

	public void setSecureReplyHost (String host)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("secure reply host", secureReplyHost, host, secureReplyHost != null ? !secureReplyHost.equals(host) : host != null, false);
		if (secureReplyHost != null ? !secureReplyHost.equals(host) : host != null)
		{
			secureReplyHost = host;
			modified = true;
		}
	}

	/**
	 * Returns the keyServerHost.
	 *
	 * @return keyServerHost
	 */
	public String getKeyServerHost()
	{
		return keyServerHost;
	}

	/**
	 * Sets the keyServerHost.
	 * @param keyServerHost The keyServerHost to set
	 */
	public void setKeyServerHost(String keyServerHost)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting("key server host", this.keyServerHost, keyServerHost, this.keyServerHost != null ? !this.keyServerHost.equals(keyServerHost) : keyServerHost != null, false);
		if (this.keyServerHost != null ? !this.keyServerHost.equals(keyServerHost) : keyServerHost != null)
		{
			this.keyServerHost = keyServerHost;
			modified = true;
		}
	}

	/**
	 * Get the name of the keyServerProxy used for key server requests.
	 * @return keyServerProxy
	 */
	public String getKeyServerProxy()
	{
		return this.keyServerProxy;
	}

	/**
	 * Sets the keyServerProxy. This value is passed to a
	 * <code>ProxyFactory.getInstance()</code> call to generate the key server proxy
	 * that is used during a key server request.
	 * @param keyServerProxy the name for the key server proxy.
	 */
	public void setKeyServerProxy(String keyServerProxy)
	{
		this.keyServerProxy = keyServerProxy;
	}

	/**
	 * Get the configuration file used for the proxy used during key server requests.
	 * @return the configuration file used for the proxy.
	 */
	public File getProxyConfigurationFile ()
	{
		return proxyConfigFile;
	}

	/**
	 * Sets the configuration file for the proxy used during
	 * key server requests. This value is passed to a
	 * <code>ProxyFactory.getInstance()</code> call to generate the key
	 * server proxy that is used during a key server request.
	 * @param proxyConfigFile the proxy configuration file.
	 */
	public void setProxyConfigurationFile(File proxyConfigFile)
	{
		this.proxyConfigFile = proxyConfigFile;
	}

	/**
	 * Retrieves the proxy used when making a key server request.
	 * @return Return the proxy used for the key server request.
	 */
	protected Proxy getProxy () throws ConfigurationException
	{
		return ProxyFactory.getInstance (getKeyServerProxy(), getProxyConfigurationFile ());
	}

    /**
     * Generate an additional set of parameters for the HTTP request.
     * Subclasses may override this method.
     * @return a Map containing additional parameters or null if no parameters should be added.
     */
    protected Map getHttpParameters() {
        return null;
    }

    /**
     *	Returns the http connection configuration file used for key server requests.
     *  @return the http connection configuration file.
     */
    public File getHttpConnectionConfigurationFile() {
        return httpConnectionConfigFile;
    }

    /**
     *	Sets the http connection configuration file used for key server requests.
     *  @param httpConnectionConfigFile the new configuration file.
     */
    public void setHttpConnectionConfigurationFile(File httpConnectionConfigFile) {
        this.httpConnectionConfigFile = httpConnectionConfigFile;
    }

    /**
	 * Get the full list of recipients for the message.
	 * @return an array of InternetAddress objects for the message recipients or null
	 * if recipient addresses are not maintained for the message.
	 */
	public InternetAddress[] getAllRecipients()
	{
		return rcpts;
	}

	/**
	 * Set the list of recipients for the message.
	 * @param rcpts an array of InternetAddress objects containing the list of recipients
	 * for the message.
	 */
	public void setAllRecipients (InternetAddress[] rcpts)
	{
		this.rcpts = rcpts;
	}

    /**
	 * Whether the key server reported the recipient as enrolled.
	 */
	public boolean getRecipientEnrolled ()
	{
		return isRecipientEnrolled;
	}

	public void setRecipientEnrolled (boolean enroll)
	{
		isRecipientEnrolled = enroll;
	}

	public boolean getShowRecipientMenu ()
	{
		return showRecipientMenu;
	}

	public void setShowRecipientMenu (boolean showRecipMenu)
	{
		if (log.isDebugEnabled())
			logSetting ("show recipient menu", showRecipientMenu, showRecipMenu, showRecipientMenu != showRecipMenu, false);
		if (showRecipientMenu != showRecipMenu)
		{
			showRecipientMenu = showRecipMenu;
			modified = true;
		}
	}

	public boolean getSenderEnrolled ()
	{
		return isSenderEnrolled;
	}

	/**
	 * Set whether the sender is enrolled.
	 * @param senroll  boolean
	 */
	public void setSenderEnrolled(boolean senroll) {
        isSenderEnrolled = senroll;
    }

	/**
	 * Returns the URL sent in the enrollment email to a
	 * recipient who is not enrolled
	 * @return String enrollmentURL
	 */
	public String getEnrollmentURL() {
		return this.enrollmentURL;
	}

	/**
	 * Used to set the enrollment URL which will be sent out in the
	 * enrollment email to a recipient who is not enrolled
	 * @param enrollmentURL  The enrollmentURL to set
	 */
	public void setEnrollmentURL(String enrollmentURL) {
		if (log.isDebugEnabled())
			logSetting ("enrollment URL", this.enrollmentURL, enrollmentURL, false, false);
		this.enrollmentURL = enrollmentURL;
	}

	/**
	 * The key server URL used by the builder to contact the key server.
	 * If it is not set, the URL is derived from the keyServerHost.
	 * @return String URL for the key server
	 */
	public String getInternalKeyServerURL () {
		return internalKeyServerURL;
	}

	/**
	 * This is the URL for contacting the key server. This URL is only used by
	 * the envelope builder to communicate with the key server. The use of this
	 * parameter is optional. If it is not set, the builder uses the keyServerHost.
	 * @param internalKeyServerURL String
	 */
	public void setInternalKeyServerURL (String internalKeyServerURL) {
		if (log.isDebugEnabled())
			logSetting ("internal key server URL", this.internalKeyServerURL, internalKeyServerURL, false, false);
		this.internalKeyServerURL = internalKeyServerURL;
	}

	/**
	 * Get the base URL for get payload transport.
	 * @return the base URL.
	 */
	public String getGPTBaseURL ()
	{
		return GPTBaseURL;
	}

	/**
	 * Set the base URL for get payload transport.
	 * @param gbu the base URL for get payload transport.
	 */
	public void setGPTBaseURL (String gbu)
	{
		if (log.isDebugEnabled())
			logSetting ("GPT base URL", GPTBaseURL, gbu, false, false);
		GPTBaseURL = gbu;
	}

	/**
	 * Get the value of the get payload transport enabled flag.
	 * @return the setting of the get payload transport enabled flag.
	 */
	public boolean getGETPayloadTransport()
	{
		return getPayloadTransport;
	}

	/**
	 * Set the value of the get payload transport enabled flag.
	 * If this property is set these fields are also allowed in the
	 * template: <code>gpt_button_prefix</code>,
	 * <code>gpt_google_button_prefix</code>, <code>gpt_base_href</code>,
	 * <code>gpt_payload</code> and <code>gpt_payload_locale</code>.
	 */
	public void setGETPayloadTransport(boolean p_GETPayloadTransportEnabled)
	{
		if (log.isDebugEnabled())
			logSetting ("get payload transport", getPayloadTransport, p_GETPayloadTransportEnabled, false, false);
		getPayloadTransport = p_GETPayloadTransportEnabled;
	}

	/**
	 * Get the send return receipt setting.
	 * @return the send return receipt setting.
	 */
	public boolean getSendReturnReceipt ()
	{
		return sendReturnReceipt;
	}

	/**
	 * Set the send return receipt setting.
	 * @param sendReturnReceipt the send return receipt setting.
	 */
	public void setSendReturnReceipt (boolean sendReturnReceipt)
	{
		if (log.isDebugEnabled())
			logSetting ("send return receipt", this.sendReturnReceipt, sendReturnReceipt, false, false);
		this.sendReturnReceipt = sendReturnReceipt;
	}

	/**
	 * Get the notification setting. This is deprecated; use
	 * getSendReturnReceipt() instead.
	 * @return the notification setting.
	 */
	public boolean getNotificationFlag ()
	{
		return sendNotification;
	}

	/**
	 * Set the send notification setting. This is deprecated; use
	 * setSendReturnReceipt() instead.
	 * @param sendNotification the notification setting.
	 */
	public void setNotificationFlag (boolean sendNotification)
	{
		if (log.isDebugEnabled())
			logSetting ("send return receipt (deprecated)", this.sendNotification, sendNotification, false, false);
		this.sendNotification = sendNotification;
	}

	/**
	 * Get the option for updating the key store when an envelope is built.
	 * @return the update key store option.
	 */
	public boolean getUpdateKeystore ()
	{
		return updateKeystore;
	}

	/**
	 * Set the option for updating the key store. If false, the key server
	 * is not contacted when an envelope is built.
	 * @param updateKeystore option for update keystore
	 */
	public void setUpdateKeystore (boolean updateKeystore)
	{
		if (log.isDebugEnabled())
			logSetting ("update key store", this.updateKeystore, updateKeystore, false, false);
		this.updateKeystore = updateKeystore;
	}

	/**
	 * Get the file system prefix used to access the envelope.
	 * @return the file system prefix.
	 */
	public String getPrefix ()
	{
		return prefix;
	}

	/**
	 * Set the file system prefix used to access the envelope. The prefix
	 * should include the trailing slash.
	 * @param prefix example: "envelopes/envelope1/"
	 */
	public void setPrefix (String prefix)
	{
		if (log.isDebugEnabled())
			logSetting ("prefix", this.prefix, prefix, false, false);
		this.prefix = prefix;
	}

	/**
	 * Return the last key in the list of keys.
	 *
	 * @return the crypt key.
	 */
	public byte[] getKey ()
	{
		byte[][] b = getKeys ();
		return b == null ? null : b [b.length - 1];
	}

	/**
	 * Return the list of keys as an array of byte arrays.
	 * @return the array of crypt keys.
	 */
	public byte[][] getKeys ()
	{
		return keys;
	}

	/**
	 * Set the crypt key. This call is exactly equivalent to
	 * a call to <code>setKeys (new String[]{key})</code>.
	 *
	 * @param key crypt key
	 */
	public void setKey (String key)
	{
		setKey (StringConversion.stringToBytes (key, "UTF-8"));
	}

	/**
	 * Set the crypt keys. The <code>keys</code> parameter is an
	 * array of Strings containing the password(s) for the envelope
	 * opener. Each key is converted to UTF-8 bytes.
	 *
	 * @param keys an array of keys.
	 */
	public void setKeys (String[] keys)
	{
		int l = keys.length;
		byte[][] b = new byte[l][];
		for (int i=0; i < l; i++)
			b [i] = StringConversion.stringToBytes (keys [i], "UTF-8");
		setKeys (b);
	}

	/**
	 * Set the crypt key. This call is exactly equivalent to
	 * a call to <code>setKeys (new byte[][]{key})</code>.
	 *
	 * @param key crypt key
	 */
	public void setKey (byte[] key)
	{
		setKeys (new byte[][]{key});
	}

	/**
	 * Set the crypt key array. This can be <code>null</code> to indicate
	 * no list is available. This method clears the SHAed keys and the
	 * certificates.
	 * @param keys array of crypt keys.
	 */
	public void setKeys (byte[][] keys)
	{
        if (log.isDebugEnabled())
            log.debug ("setting " + (keys == null ? "keys to null" : keys.length + " key" + (keys.length == 1 ? "" : "s")));
		this.keys = keys;
		SHAedKeys = null;
		certs = null;
	}

	/**
	 * Return the last <code>SHAedKey</code>
	 * @return the SHA key.
	 */
	public byte[] getSHAedKey ()
	{
		byte[][] b = getSHAedKeys ();
		return b == null ? null : b [b.length - 1];
	}

	/**
	 * Gets the list of <code>SHAedKeys</code> in the builder.
	 * @return the list of <code>SHAedKeys</code>.
	 */
	public byte[][] getSHAedKeys ()
	{
		return SHAedKeys;
	}

	/**
	 * Set one <code>SHAedKeys</code>
	 * @param key the SHA key to use during authentication.
	 */
	public void setSHAedKey (byte[] key)
	{
		setSHAedKeys (new byte[][]{key});
	}

	/**
	 * Set the list of <code>SHAedKeys</code>. The builder can compute the array
	 * of SHAedKeys from the array of crypt keys (<code>keys</code>) when necessary
	 * and so it is easiest to only use <code>setKeys()</code>. This method clears
	 * the crypt keys and the certificates.
	 * @param keys a list of SHA keys to use during authentication.
	 */
	public void setSHAedKeys (byte[][] keys)
	{
        if (log.isDebugEnabled())
            log.debug ("setting " + (keys == null ? "SHAed keys to null" : keys.length + " SHAed key" + (keys.length == 1 ? "" : "s")));
		SHAedKeys = keys;
		certs = null;
		this.keys = null;
	}

	/**
	 * Return the Secure Reply URL Key
	 * @return the secure reply URL key
	 */
	public byte[] getSecureReplyURLKey ()
	{
		return secureReplyURLKey;
	}

	/**
	 * Generate and set a Secure Reply URL Key Value
	 */
	public void createSecureReplyURLKey () throws NoSuchAlgorithmException
	{
		secureReplyURLKey = randomBytes(OPERATION_SESSION_KEY_GEN, 16);
	}

	/**
	 * Set Secure Reply URL Key
	 * if set then allows secure reply and secure reply all.
	 * @param key secure reply URL password hash.
	 */
	public void setSecureReplyURLKey (byte[] key)
	{
		if (log.isDebugEnabled())
			logSetting ("Secure Reply URL key ", secureReplyURLKey == null ? null : StringConversion.bytesToHexString(secureReplyURLKey), key == null ? null : StringConversion.bytesToHexString(key), false, true);
		secureReplyURLKey = key;
	}

	/**
	 * Clear the Secure Reply URL key.
	 */
	public void clearSecureReplyURLKey ()
	{
		secureReplyURLKey = null;
	}

	/**
	 * Return the session key.
	 * @return the session key
	 */
	public byte[] getSessionKey ()
	{
		return setSessionKey == null ? sessionKey : setSessionKey;
	}

    /**
     * Generates a session key of the correct size for the current payload encryption algorithm.
     * @return The random session key.
     */
    public byte[] generateSessionKey() {
        Map payloadXform = CryptoUtils.normalizeTransformation (algorithmNames [4]);
        return randomBytes(2, ((Integer)payloadXform.get("keySize")).intValue() / 8);
    }

	/**
	 * Set the session key for building an envelope. If you set the <code>sessionKey</code>,
	 * an envelope will be built using the session key.
	 * @param sessionKey the new session key.
	 */
	public void setSessionKey (byte[] sessionKey)
	{
		if (log.isDebugEnabled())
			logSetting ("session key", setSessionKey == null ? null : StringConversion.bytesToHexString(setSessionKey), sessionKey == null ? null : StringConversion.bytesToHexString(sessionKey), false, true);
		setSessionKey = sessionKey;
	}

	/**
	 * Return inline HTML option.
	 * @return the inline HTML option setting.
	 */
	public boolean getInlineHTML ()
	{
		return inlineHTML;
	}

	/**
	 * Set inline HTML option.
	 * @param inlineHTML a boolean indicating if the <code>HTML</code>
	 * contents should be inlined when the envelope is built.
	 */
	public void setInlineHTML (boolean inlineHTML)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("inline HTML", this.inlineHTML, inlineHTML, this.inlineHTML != inlineHTML, false);
		if (this.inlineHTML != inlineHTML)
		{
			this.inlineHTML = inlineHTML;
			modified = true;
		}
	}

	/**
	 * Get the add message bar option.
	 * @return the add message bar setting.
	 */
	public boolean getAddMessageBar ()
	{
		return addMessageBar;
	}

	/**
	 * Set the add message bar option. If true, a message bar is added to
	 * the TOC when the envelope is built.
	 * @param addMessageBar the add message bar setting.
	 */
	public void setAddMessageBar (boolean addMessageBar)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("add message bar", this.addMessageBar, addMessageBar, this.addMessageBar != addMessageBar, false);
		if (this.addMessageBar != addMessageBar)
		{
			this.addMessageBar = addMessageBar;
			modified = true;
		}
	}

	/**
	 * Get the use system browser option.
	 * @return use system browser setting.
	 */
	public boolean getUseBrowser ()
	{
		return useBrowser;
	}

	/**
	 * Set the use system browser option. If true, the use browser flag is
	 * set in the payload.
	 * @param useBrowser use system browser setting.
	 */
	public void setUseBrowser (boolean useBrowser)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("use browser", this.useBrowser, useBrowser, this.useBrowser != useBrowser, false);
		if (this.useBrowser != useBrowser)
		{
			this.useBrowser = useBrowser;
			modified = true;
		}
	}

	/**
	 * Get the value of a global field. Global fields are added to the
	 * template fields when the envelope is built.
	 * @param fieldName the name of the field.
	 * @return the value of the field. If the field is not defined, <code>null</code>
	 * is returned.
	 */
	public String getField (String fieldName)
	{
		return (String) globalFields.get (fieldName);
	}

	/**
	 * Set the value of a global field. Global fields are added to the
	 * template fields when the envelope is built.
	 * @param fieldName the name of the field.
	 * @param fieldData the field's value.
	 */
	public void setField (String fieldName, String fieldData)
	{
		String t = (String) globalFields.get (fieldName);
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("message field " + fieldName, t, fieldData, !fieldData.equals (t), false);
		if (!fieldData.equals (t))
		{
			globalFields.put (fieldName, fieldData);
			modified = true;
		}
	}

	/**
	 * Get the name of the user key.
	 * @return the user key name or null if no user key name is set.
	 */
	public String getUserKeyName ()
	{
		return userKeyName;
	}

	/**
	 * Set the name of the user key.
	 * @param keyName the user key name.
	 */
	public void setUserKeyName (String keyName)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("user key name", userKeyName, keyName, userKeyName != null ? !userKeyName.equals (keyName) : keyName != null, false);
		if (userKeyName != null ? !userKeyName.equals (keyName) : keyName != null)
		{
			userKeyName = keyName;
			modified = true;
		}
	}

	/**
	 * Get the name of the hardener.
	 * @return the hardener name.
	 */
	public String getHardenerName ()
	{
		return hardenerName;
	}

	/**
	 * Set the name of the hardener.
	 * @param hardenerName the hardener name.
	 */
	public void setHardenerName (String hardenerName)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("hardener name", this.hardenerName, hardenerName, this.hardenerName != null ? !this.hardenerName.equals (hardenerName) : hardenerName != null, false);
		if (this.hardenerName != null ? !this.hardenerName.equals (hardenerName) : hardenerName != null)
		{
			this.hardenerName = hardenerName;
			modified = true;
		}
	}

	/**
	 * Return the 'base' for the master key value.
	 * @return the base for the master key value
	 */
	public byte[] getMasterKeyBase ()
	{
		return masterKeyBase;
	}

	/**
	 * Set the 'base' for the master key value from the UTF-8 bytes of the string.
	 * @param masterKeyBase the base for the master key value.
	 */
	public void setMasterKeyBase (String masterKeyBase)
	{
		setMasterKeyBase (StringConversion.stringToBytes (masterKeyBase, "UTF-8"));
	}

	/**
	 * Set the 'base' for the master key value.
 	 * @param masterKeyBase the base for the master key value.
	 */
	public void setMasterKeyBase (byte[] masterKeyBase)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("master key base", this.masterKeyBase == null ? null : StringConversion.bytesToHexString(this.masterKeyBase), masterKeyBase == null ? null : StringConversion.bytesToHexString(masterKeyBase), !Arrays.equals (this.masterKeyBase, masterKeyBase), true);
		if (!Arrays.equals (this.masterKeyBase, masterKeyBase))
		{
			this.masterKeyBase = masterKeyBase;
			modified = true;
		}
	}

	/**
	 * Return the master key: the Base64 encoded <code>"SHA-1"</code> of the
	 * ARC4 encryption of (Base64 <code>rid</code> + <code>msgId</code>) keyed
	 * with the <code>"SHA-1"</code> of the <code>masterKeyBase</code>.
	 * @return the new master key.
	 */
	public byte[] getMasterKey ()
	{
		String mk = Base64Encoder.encodeAsString (rid) + msgId;
		ARC4 arc4 = new ARC4 (PostXUtil.SHA1 (masterKeyBase), 0, true);
		byte[] data = arc4.arraycrypt (StringConversion.stringToBytes (mk));
		arc4.wipe ();
		return Base64Encoder.encode (PostXUtil.SHA1 (data));
	}

	/**
	 * Get the state of the use key store flag.
	 * @return true if the key store is used.
	 */
	public boolean getUseKeystore ()
	{
		return useKeystore;
	}

	/**
	 * Set the state of the use key store flag.
	 * @param useKeystore true if the key store is used.
	 */
	public void setUseKeystore (boolean useKeystore)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("use key store", this.useKeystore, useKeystore, this.useKeystore != useKeystore, false);
		if (this.useKeystore != useKeystore)
		{
			this.useKeystore = useKeystore;
			modified = true;
		}
	}

	/**
	 * Get the recipient public key certificates.
	 * @return the public key certificates.
	 */
	public X509Certificate[] getCertificates ()
	{
		return certs;
	}

	/**
	 * Set the recipient public key certificate. Using this method
	 * is equivalent to called <code>setCertificates(new X509Certificate[]{cert})</code>.
	 * @param cert the recipients public key certificate.
	 */
	public void setCertificate (X509Certificate cert)
	{
		setCertificates (new X509Certificate[]{cert});
	}

	/**
	 * Set the recipients public key certificates. These are used when the
	 * session key encryption algorithm is <code>RSA</code>.
	 * @param certs the public key certificates.
	 */
	public void setCertificates (X509Certificate[] certs)
	{
		if (log.isDebugEnabled())
			logSetting ("certificates", this.certs, certs, false, true);
		this.certs = certs;
	}

	/**
	 * Get the envelope's sender's private key for envelope signing.
	 * @return the senders private key.
	 */
	public PrivateKey getSignerInfo ()
	{
		return privateKey;
	}

	/**
	 * Set the envelope signer information. This is used if the envelope
	 * is to be signed.
	 * @param privateKey the senders private key.
	 */
	public void setSignerInfo(PrivateKey privateKey) {
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("signer info", this.privateKey, privateKey, this.privateKey != null ? !this.privateKey.equals (privateKey) : privateKey != null, true);
		if (this.privateKey != null ? !this.privateKey.equals (privateKey) : privateKey != null)
		{
			this.privateKey = privateKey;
			modified = true;
		}
	}

    // Operation identifiers
	private static final String[] operationNames =
	{
		"SaltGen",
		"IVGen",
		"SessionKeyGen",
		"SessionKeyEnc",
		"PayloadEnc",
		"SessionKeyVer",
		"PayloadVer",
		"KeyServerKeyHash",
	};
	public static final int OPERATION_COUNT = operationNames.length;
	public static final int OPERATION_SALT_GEN = 0;
	public static final int OPERATION_IV_GEN = 1;
	public static final int OPERATION_SESSION_KEY_GEN = 2;
	public static final int OPERATION_SESSION_KEY_ENC = 3;
	public static final int OPERATION_PAYLOAD_ENC = 4;
	public static final int OPERATION_SESSION_KEY_VER = 5;
	public static final int OPERATION_PAYLOAD_VER = 6;
	public static final int OPERATION_KEY_SERVER_KEY_HASH = 7;

	/**
	 * Return the operation code for the specified named operation.
	 * @param name the operation name.
	 * @return the operation code.
	 * @throws IllegalArgumentException if the operation name does not exist
	 */
	public static final int getOperation (String name)
	{
		Integer operation = (Integer) operationMap.get(name);
		if (operation == null)
			throw new IllegalArgumentException("invalid operation " + name);
		return operation.intValue();
	}

	/**
	 * Return the operation code for the specified named operation ignoring case.
	 * @param name the operation name.
	 * @return the operation code.
	 * @throws IllegalArgumentException if the operation name does not exist
	 */
	public static final int getOperationIgnoreCase (String name)
	{
		Integer operation = (Integer) operationMapIgnoreCase.get(name.toLowerCase());
		if (operation == null)
			throw new IllegalArgumentException("invalid operation " + name);
		return operation.intValue();
	}

	/**
	 * Return the name of operation whose code is as specified.
	 * @param code the operation code.
	 * @return the operation name
	 * @throws IllegalArgumentException if the operation code is invalid
	 */
	public static final String getOperationName(int code) {
		if (0 <= code && code < OPERATION_COUNT) {
            return operationNames[code];
        }
		else
			throw new IllegalArgumentException("invalid operation");
	}

	public static final String DEFAULT_KEY_HASH = "SHA-1";
	public static final String LONG_KEY_HASH = "SHA-256";

	// Normal algorithms
	public static final String[][] DEFAULT_ALGORITHMS =
	{
        { operationNames [OPERATION_SALT_GEN],			"Random" },
        { operationNames [OPERATION_IV_GEN],			"Random" },
        { operationNames [OPERATION_SESSION_KEY_GEN],	"Random" },
		{ operationNames [OPERATION_SESSION_KEY_ENC],	"ARC4" },
		{ operationNames [OPERATION_PAYLOAD_ENC],		"ARC4" },
		{ operationNames [OPERATION_SESSION_KEY_VER],	"CRC-32" },
		{ operationNames [OPERATION_PAYLOAD_VER],		"CRC-32" },
		{ operationNames [OPERATION_KEY_SERVER_KEY_HASH],	"SHA-1" },
    };

	private String[] algorithmNames = new String[OPERATION_COUNT];

	private static final Pattern SESSION_KEY_ENC_ALGORITHMS = Pattern.compile("^(ARC4(-(160|256))?(/\\d+)?|AES(-(128|192|256))?|RSA)$");
	private static final Pattern PAYLOAD_ENC_ALGORITHMS = Pattern.compile("^(ARC4(-(160|256))?(/\\d+)?|AES(-(128|192|256))?)$");
	private static final Pattern VER_ALGORITHMS = Pattern.compile("^(CRC-32|SHA-?1|SHA-256)$");
	private static final Pattern KEY_SERVER_KEY_HASH_ALGORITHMS = Pattern.compile("^(plain|SHA-?1|SHA-256)$");

	private static final Map operationMap = new HashMap ();
	private static final Map operationMapIgnoreCase = new HashMap ();

	public static String ALGNAME_VERIFICATION = "verification";
	public static String ALGNAME_VERIFICATION_DATA = "data";
	public static String ALGNAME_VERIFICATION_KEYS = "keys";
	public static String ALGNAME_ENCRYPTION = "encryption";
	public static String ALGNAME_KEYHASH = "keyHash";
	public static String ALGNAME_ENCRYPTION_DATA = "data";
	public static String ALGNAME_KEYSERVERKEYHASH = "keyServerKeyHash";

	/**
	 * Get the name of the algorithm for the specified operation.
	 * @param operation the operation code.
	 * @return the name of the algorithm for the operation.
	 */
	public String getAlgorithm (int operation)
	{
		if (0 <= operation && operation < OPERATION_COUNT)
			return algorithmNames[operation];
		else
			throw new IllegalArgumentException("invalid operation");
	}

	/**
	 * Returns pairs of operation name and algorithm name for all operations.
	 */
	public String[][] getAlgorithms ()
	{
		String[][] algorithms = new String[OPERATION_COUNT][];
		for (int i = 0; i < OPERATION_COUNT; i++)
			algorithms[i] = new String[]{operationNames[i], algorithmNames[i]};
		return algorithms;
	}

	/**
	 * Set the algorithm for an operation. A null name selects the default algorithm.
	 */
	public void setAlgorithm(int operation, String name) throws NoSuchAlgorithmException
	{
		if (name == null)
			name = DEFAULT_ALGORITHMS[operation][1];
		switch (operation)
		{
			case OPERATION_SALT_GEN:
			case OPERATION_IV_GEN:
			case OPERATION_SESSION_KEY_GEN:
			    if (log.isDebugEnabled() || log.isInfoEnabled())
					logSetting (operationNames[operation] + " algorithm", algorithmNames [operation], name, !name.equals (algorithmNames[operation]), false);
				if (!name.equals (algorithmNames [operation]))
				{
					algorithmNames[operation] = name;
					modified = true;
				}
				break;
			case OPERATION_SESSION_KEY_ENC:
				if (!SESSION_KEY_ENC_ALGORITHMS.matcher(name).matches())
					throw new NoSuchAlgorithmException(name + ": unknown session key encryption algorithm");
				if (log.isDebugEnabled() || log.isInfoEnabled())
					logSetting (operationNames[operation] + " algorithm", algorithmNames [operation], name, !name.equals (algorithmNames[operation]), false);
				if (!name.equals (algorithmNames [operation]))
				{
					algorithmNames[operation] = name;
					modified = true;
				}
				break;
			case OPERATION_PAYLOAD_ENC:
				if (!PAYLOAD_ENC_ALGORITHMS.matcher(name).matches())
					throw new NoSuchAlgorithmException(name + ": unknown payload encryption algorithm");
				if (log.isDebugEnabled() || log.isInfoEnabled())
					logSetting (operationNames[operation] + " algorithm", algorithmNames [operation], name, !name.equals (algorithmNames[operation]), false);
				if (!name.equals (algorithmNames [operation]))
				{
					algorithmNames[operation] = name;
					modified = true;
				}
				break;
			case OPERATION_PAYLOAD_VER:
			case OPERATION_SESSION_KEY_VER:
				if (!VER_ALGORITHMS.matcher(name).matches())
					throw new NoSuchAlgorithmException(name + ": unknown " + (operation == OPERATION_SESSION_KEY_VER ? "session key" : "payload") + " verification algorithm");
				if (log.isDebugEnabled() || log.isInfoEnabled())
					logSetting (operationNames[operation] + " algorithm", algorithmNames [operation], name, !name.equals (algorithmNames[operation]), false);
				if (!name.equals (algorithmNames [operation]))
				{
					algorithmNames[operation] = name;
					modified = true;
				}
				break;
			case OPERATION_KEY_SERVER_KEY_HASH:
				if (!KEY_SERVER_KEY_HASH_ALGORITHMS.matcher(name).matches())
					throw new NoSuchAlgorithmException(name + ": unknown key server key hash algorithm");
				if (log.isDebugEnabled() || log.isInfoEnabled())
					logSetting (operationNames[operation] + " algorithm", algorithmNames [operation], name, !name.equals (algorithmNames[operation]), false);
				if (!name.equals (algorithmNames [operation]))
				{
					algorithmNames[operation] = name;
					modified = true;
				}
				break;
           default:
				throw new IllegalArgumentException("invalid operation");
		}
	}

    public void setAlgorithms (String[][] algorithms) throws NoSuchAlgorithmException
	{
		if (algorithms == null)
			algorithms = DEFAULT_ALGORITHMS;
		for (int i = 0; i < algorithms.length; i++)
		{
			String[] s = algorithms[i];
			if (s.length != 2)
				throw new IllegalArgumentException("algorithm " + i + ": 2 members expected, got " + s.length);
			setAlgorithm (getOperationIgnoreCase (s[0]), s[1]);
		}
	}

    /** Return the pseudo-random number generator algorithm name. */
	public String getPRNGAlgorithm()
	{
		return algorithmNames[OPERATION_SALT_GEN];
	}

    public void setPRNGAlgorithm(String algorithm) throws NoSuchAlgorithmException
	{
		setAlgorithm(OPERATION_SALT_GEN, algorithm);
		setAlgorithm(OPERATION_IV_GEN, algorithm);
		setAlgorithm(OPERATION_SESSION_KEY_GEN, algorithm);
	}

	/** Return the size (in bytes) of the pseudo-random number generator salt. */
	public int getPRNGSize()
	{
		return PRNGSize;
	}

	/** Set the size (in bytes) of the pseudo-random number generator salt; 0 selects the default. */
	public void setPRNGSize(int size)
	{
		if (size < 0)
			throw new IllegalArgumentException("invalid PRNG size");
		if (size == 0)
			size = DEFAULT_PRNG_SIZE;
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("PRNG size", PRNGSize, size, PRNGSize != size, false);
		if (PRNGSize != size)
		{
			PRNGSize = size;
			modified = true;
		}
	}

	/** Returns true if the envelope has been modified, false otherwise. */
	public boolean getModified ()
	{
		return modified;
	}

	/**
	* Clears the modified flag.
	**/
	public void clearModified ()
	{
		log.info ("clearing modified");
		modified = false;
	}

    /**
     * Retrieves the mobile address from the current parser, using the mobile address
     * of the envelope profile as the default.
     * @return the mobile address or null if there is no parser or no envelope profile
     */
    public String getMobileAddress ()
    {
		return parser == null || envelopeProfile == null ? null : parser.getMobileAddress(envelopeProfile.getMobileAddress());
    }

	/**
	* Return the recipient ID.
	*/
	public String getRID ()
	{
		return rid;
	}

	/**
	* Set the recipient ID
	*/
	public void setRID (String rid)
	{
		if (log.isDebugEnabled())
			logSetting ("rid", this.rid, rid, false, false);
		this.rid = rid;
	}

	/**
	* Set the key store name. Different values can be set
	* for the decrypt and signature store. Set non-null names
	* to cause the names to be added to the generated envelope.
	**/
    public void setKeyStore (String decryptStore, String signatureStore)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("private key keystore name", applnStore, decryptStore, applnStore != null ? !applnStore.equals(decryptStore) : decryptStore != null, false);
		if (applnStore != null ? !applnStore.equals(decryptStore) : decryptStore != null)
		{
			applnStore = decryptStore;
			modified = true;
		}
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("public key keystore name", signerStore, signatureStore, signerStore != null ? !signerStore.equals(signatureStore) : signatureStore != null, false);
		if (signerStore != null ? !signerStore.equals (signatureStore)  : signatureStore != null)
		{
			signerStore = signatureStore;
			modified = true;
		}
	}

	/**
	* If a TOC defined, return it. Otherwise, return null.
	**/
	public Vector getToc ()
	{
		return toc;
	}

	/**
	** Set the TOC from the Vector of TOC entries.
	**/
    public void setToc (Vector toc)
	{
		if (toc == null)
			throw new IllegalArgumentException ("invalid TOC");

		if (log.isDebugEnabled())
		{
			StringBuffer buf = new StringBuffer ();
			int l = toc.size ();

			buf.append ("Setting table of contents to:\n");
			for (int i=0; i < l; i++)
				buf.append (" " + i + ": " + (TOC) toc.get (i) + "\n");
			log.debug (buf.toString ());
		}

		this.toc = toc;
	}

	/**
	** Returns the TOC corrected by <code>EnvelopeContentBuilder.getCorrectedTOC</code>
	** with file numbers starting at 1, or null if there is no TOC.
	**/
    public Vector getCorrectedToc ()
	{
		if (toc == null)
			return null;
		else
			return EnvelopeContentBuilder.getCorrectedTOC (toc, 1);
	}

    /** Return the date format - see <code>SimpleDateFormat</code>. */
	public String getDateFormat ()
	{
		return dateFormat;
	}

	/** Set the date format - see <code>SimpleDateFormat</code>.
	 * If this value is null, the default date format for the builder's Locale is used.
	 * @param format the SimpleDateFormat-compatible date format.
	 * @see #setLocale
	 */
    public void setDateFormat (String format)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("date format", dateFormat, format, dateFormat != null ? !dateFormat.equals (format) : format != null, false);
		if (dateFormat != null ? !dateFormat.equals (format) : format != null)
		{
			if (format != null)
				new SimpleDateFormat (format);		// Test to see if valid and throw exception if not
			dateFormat = format;
			curDateFormat = null;
			modified = true;
		}
	}

	/** Return the date used for the envelope date and time fields. */
	public Date getDate ()
	{
		return curDate;
	}

	/** Return the time format - see <code>SimpleDateFormat</code>. */
	public String getTimeFormat ()
	{
		return timeFormat;
	}

	/** Set the time format - see <code>SimpleDateFormat</code>.
	 * If this value is null, the default time format for the builder's Locale is used.
	 * @param format the SimpleDateFormat-compatible time format.
	 * @see #setLocale
	 */
	public void setTimeFormat (String format)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("time format", timeFormat, format, timeFormat != null ? !timeFormat.equals (format) : format != null, false);
		if (timeFormat != null ? !timeFormat.equals (format) : format != null)
		{
			if (format != null)
				new SimpleDateFormat (format);		// Test to see if valid and throw exception if not
			timeFormat = format;
			curTimeFormat = null;
			modified = true;
		}
	}

	/**
	 * Get the default Locale. This locale is used when no other locale is specified.
	 * @return the default locale.
	 * @see #getLocale
	 */
    public Locale getDefaultLocale ()
	{
		return defaultLocale;
	}

	/**
	 * Set the default Locale. If the null value is passed to this method,
	 * the default Locale is reset back to Locale.getDefault().
	 * @param locale the default locale.
	 * @see #setLocale
	 */
	public void setDefaultLocale (Locale locale)
	{
		if (locale == null)
			locale = Locale.getDefault ();
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("default locale", defaultLocale, locale, !defaultLocale.equals (locale), false);
		if (!defaultLocale.equals (locale))
		{
			defaultLocale = locale;
			modified = true;
		}
	}

	/**
	 * Set the default Locale.
	 * @param locale the default locale string.
	 * @see #setLocale
	 */
	public void setDefaultLocale (String locale)
	{
		setDefaultLocale (StringConversion.stringToLocale (locale));
	}

	/** Get the locale. This locale is used when envelope components are built. */
	public Locale getLocale ()
	{
		return locale;
	}

	/**
	 * Set the locale for the envelope. If the locale is null, the
	 * default locale is used.
	 * @param locale the locale for the envelope.
	 */
	public void setLocale (Locale locale)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("locale", this.locale, locale, this.locale != null ? !this.locale.equals (locale) : locale != null, false);
		if (this.locale != null ? !this.locale.equals (locale) : locale != null)
		{
			curTimeFormat = null;
			curDateFormat = null;
			this.locale = locale;
			modified = true;
		}
	}

	/**
	 * Set the locale for the envelope.
	 * @param locale the locale string for the envelope.
	 */
	public void setLocale (String locale)
	{
		setLocale (StringConversion.stringToLocale (locale));
	}

	/** Get the forced locale. This locale is used instead of the default or regular locale. */
	public Locale getForcedLocale ()
	{
		return forcedLocale;
	}

	/**
	 * Set the forced locale for the envelope.
	 * @param locale the forced locale.
	 */
	public void setForcedLocale (Locale locale)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("forced locale", forcedLocale, locale, forcedLocale != null ? !forcedLocale.equals (locale) : locale != null, false);
		if (forcedLocale != null ? !forcedLocale.equals (locale) : locale != null)
		{
			curTimeFormat = null;
			curDateFormat = null;
			forcedLocale = locale;
			modified = true;
		}
	}

	/**
	 * Set the forced locale for the envelope.
	 * @param locale the forced locale string.
	 */
	public void setForcedLocale (String locale)
	{
		setForcedLocale (StringConversion.stringToLocale (locale));
	}

	/**
	 * The locality used for this library. It is used when a random message ID is generated.
	 *
	 * @return null or the locality for use with this library.
	 */
	public String getLocality()
	{
		return locality;
	}

	/**
	 * The locality used for this library. A non-null locality is validated by
	 * <code>EnvelopeParser.parseLocality</code>.
	 *
	 * @param locality null or the locality for use with this library.
	 */
	public void setLocality(String locality)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("locality", this.locality, locality, this.locality != null ? !this.locality.equals (locality) : locality != null, false);
		if (locality != null)
			EnvelopeParser.parseLocality (locality);
		if (this.locality != null ? !this.locality.equals (locality) : locality != null)
		{
			this.locality = locality;
			modified = true;
		}
	}

	/**
	 * Get the secure reply setting (deprecated).
	 * @return true if secure reply is enabled for this builder.
	 */
	public boolean getSecureReplyEnabled ()
	{
		return secureReplyEnabled;
	}

	/**
	 * Set the secure reply setting (deprecated).
	 * @param secureReplyEnabled true if secure reply is enabled for this builder.
	 */
	public void setSecureReplyEnabled (boolean secureReplyEnabled)
	{
		if (log.isDebugEnabled())
			logSetting ("secure reply (deprecated)", this.secureReplyEnabled, secureReplyEnabled, false, false);
		this.secureReplyEnabled = secureReplyEnabled;
	}

	/**
	 * Get the secure reply all setting (deprecated).
	 * @return true if secure reply all is enabled for this builder.
	 */
	public boolean getSecureReplyAllEnabled ()
	{
		return secureReplyAllEnabled;
	}

	/**
	 * Set the secure reply all setting (deprecated).
	 * @param secureReplyAllEnabled true if secure reply all is enabled for this builder.
	 */
	public void setSecureReplyAllEnabled (boolean secureReplyAllEnabled)
	{
		if (log.isDebugEnabled())
			logSetting ("secure reply all (deprecated)", this.secureReplyAllEnabled, secureReplyAllEnabled, false, false);
		this.secureReplyAllEnabled = secureReplyAllEnabled;
	}

	/**
	 * Get the secure forward setting (deprecated).
	 * @return true if secure forward is enabled for this builder.
	 */
	public boolean getSecureForwardEnabled ()
	{
		return secureForwardEnabled;
	}

	/**
	 * Set the secure forward setting (deprecated).
	 * @param secureForwardEnabled true if secure forward is enabled for this builder.
	 */
	public void setSecureForwardEnabled (boolean secureForwardEnabled)
	{
		if (log.isDebugEnabled())
			logSetting ("secure forward (deprecated)", this.secureForwardEnabled, secureForwardEnabled, false, false);
		this.secureForwardEnabled = secureForwardEnabled;
	}

    /**
     * Returns the account ID
     * @return String accountId
     */
    public String getAccountId()
    {
        return this.accountId;
    }

    /**
     * Sets the account ID
     * @param accountId  new Account id
     */
    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
        modified = true;
        return;
    }

	/**
	 * Get the message format.
	 * @return the message format
	 */
	public String getMessageFormat()
	{
		return this.messageFormat;
	}

	/**
	 * Set the message format, which is passed to the message bar variables.
	 * @param messageFormat the message format
	 */
	public void setMessageFormat(String messageFormat)
	{
		this.messageFormat = messageFormat;
	}

	public boolean getEnvelopeDirPermanent ()
	{
		return envelopeDirPermanent;
	}

	public void setEnvelopeDirPermanent (boolean perm)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("envelope directory, permanent", envelopeDirPermanent, perm, envelopeDirPermanent != perm, false);
		if (envelopeDirPermanent != perm)
		{
			envelopeDirPermanent = perm;
			modified = true;
		}
	}

	/**
	 * Return the expiration date in milliseconds, taken from the parser if set,
	 * otherwise the configured number of days from now, or 0 if none.
	 */
	public long getExpirationDate ()
	{
		String s = parser != null ? parser.getExpirationDate () : null;
		if (s != null && s.length () > 0)
			return getTimeFromString (s);
		if (expiryDate > 0)
		{
			GregorianCalendar cal = new GregorianCalendar ();
			cal.add (GregorianCalendar.DATE, expiryDate);
			return cal.getTime ().getTime ();
		}
		return 0L;
	}

	public void setExpirationDate (int expiryDate)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("expiration date", this.expiryDate, expiryDate, this.expiryDate != expiryDate, false);
		if (this.expiryDate != expiryDate)
		{
			this.expiryDate = expiryDate;
			modified = true;
		}
	}

	/**
	 * Return the read-by date in milliseconds, taken from the parser if set,
	 * otherwise the configured number of days from now, or 0 if none.
	 */
	public long getReadByDate ()
	{
		String s = parser != null ? parser.getReadNotificationDate () : null;
		if (s != null && s.length () > 0)
			return getTimeFromString (s);
		if (readByDate > 0)
		{
			GregorianCalendar cal = new GregorianCalendar ();
			cal.add (GregorianCalendar.DATE, readByDate);
			return cal.getTime ().getTime ();
		}
		return 0L;
	}

	public void setReadByDate (int readByDate)
	{
		if (log.isDebugEnabled() || log.isInfoEnabled())
			logSetting ("read by date", this.readByDate, readByDate, this.readByDate != readByDate, false);
		if (this.readByDate != readByDate)
		{
			this.readByDate = readByDate;
			modified = true;
		}
	}

	//
	//  Parse a date header: "+h:m:s" (relative time), "+days", milliseconds,
	//  or "date,format". Returns 0 if empty or unparsable.
	//
	private long getTimeFromString (String hdr)
	{
		if (hdr == null || hdr.length () == 0)
			return 0L;
		long hdrDate = 0L;
		try
		{
			if (hdr.startsWith ("+"))
			{
				if (hdr.indexOf (":") != -1)
				{
					String[] hms = StringConversion.split (hdr.substring (1), ":");
					GregorianCalendar cal = new GregorianCalendar ();
					cal.add (GregorianCalendar.HOUR_OF_DAY, Integer.parseInt (hms[0]));
					cal.add (GregorianCalendar.MINUTE, Integer.parseInt (hms[1]));
					cal.add (GregorianCalendar.SECOND, Integer.parseInt (hms[2]));
					hdrDate = cal.getTime ().getTime ();
				}
				else
				{
					int expDays = Integer.parseInt (hdr.substring (1));
					if (expDays > 0)
					{
						GregorianCalendar cal = new GregorianCalendar ();
						cal.add (GregorianCalendar.DATE, expDays);
						hdrDate = cal.getTime ().getTime ();
					}
				}
			}
			else
			{
				String[] dtSegments = StringConversion.split (hdr, ",");
				if (dtSegments.length == 1)
					hdrDate = Long.parseLong (hdr);
				else
				{
					SimpleDateFormat sdf = new SimpleDateFormat (dtSegments[1]);
					hdrDate = sdf.parse (dtSegments[0]).getTime ();
				}
			}
			return hdrDate;
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
		catch (ParseException e)
		{
			return 0L;
		}
	}

	public String getLookupName ()
	{
		return lookupName;
	}

	public void setLookupName (String lookupName)
	{
		if (log.isDebugEnabled())
			logSetting ("lookup name", this.lookupName, lookupName, false, false);
		this.lookupName = lookupName;
	}

	public Token getToken ()
	{
		return keyServerToken;
	}

	public void setToken (Token token)
	{
		if (log.isDebugEnabled())
			logSetting ("token (deprecated)", keyServerToken, token, false, true);
		keyServerToken = token;
	}

	public Token getKeyServerToken ()
	{
		return keyServerToken;
	}

	public void setKeyServerToken (Token keyServerToken)
	{
		if (log.isDebugEnabled())
			logSetting ("key server token", this.keyServerToken, keyServerToken, false, true);
		this.keyServerToken = keyServerToken;
	}

	public void setServerTokenAlias (String serverTokenAlias)
	{
		if (log.isDebugEnabled())
			logSetting ("server token alias", this.serverTokenAlias, serverTokenAlias, this.serverTokenAlias == null ? serverTokenAlias != null : !this.serverTokenAlias.equals (serverTokenAlias), true);
		this.serverTokenAlias = serverTokenAlias;
	}

	public String getServerTokenAlias ()
	{
		return serverTokenAlias;
	}

	public Token getGPTToken ()
	{
		return GPTToken;
	}

	public void setGPTToken (Token GPTToken)
	{
		if (log.isDebugEnabled())
			logSetting ("GPT token", this.GPTToken, GPTToken, false, true);
		this.GPTToken = GPTToken;
	}

	public String getTrackingId ()
	{
		return trackingId;
	}

	public void setTrackingId (String trackingId)
	{
		if (log.isDebugEnabled())
			logSetting ("tracking id", this.trackingId, trackingId, false, false);
		this.trackingId = trackingId;
	}

	public String getIdentity ()
	{
		return identity;
	}

	public void setIdentity (String identity)
	{
		if (log.isDebugEnabled())
			logSetting ("identity", this.identity, identity, false, false);
		this.identity = identity;
	}

	public String getAuthenticationProviderName ()
	{
		return authenticationProviderName;
	}

	public void setAuthenticationProviderName (String authenticationProviderName)
	{
		this.authenticationProviderName = authenticationProviderName;
	}

	/**
	 * Get the sensitivity rating for this message: 0 or less is low,
	 * 1 to 10 is medium and 11 to 50 is high sensitivity.
	 * @return the message sensitivity
	 */
	public int getMessageSensitivity()
	{
		return this.messageSensitivity;
	}

	/**
	 * Sets a sensitivity rating for this message: 0 or less is low,
	 * 1 to 10 is medium and 11 to 50 is high sensitivity.
	 * @param messageSensitivity the message sensitivity.
	 */
	public void setMessageSensitivity(int messageSensitivity)
	{
		this.messageSensitivity = messageSensitivity;
	}

	/**
	 * Get the useSSO flag state (true if single sign on permitted).
	 * @return true if SSO is to be used.
	 */
    public boolean getUseSSO()
    {
        return this.useSSO;
    }

	/**
	 * Sets a flag indicating if single sign on is to be used. (true if single sign on permitted).
	 * @param useSSO the state of the use single sign on flag.
	 */
    public void   setUseSSO(boolean useSSO)
    {
        this.useSSO = useSSO;
    }

	/**
	 * Gets the name of the message source sent in the builder version. The default is
	 * "SDK".
	 * @return the message source.
	 */
	public String getMessageSource()
	{
		return this.messageSource;
	}

	/**
	 * Sets the message source. This allows the source of this message to be assigned to
	 * a specific name other than "SDK".
	 * @param messageSource the message source.
	 */
	public void setMessageSource(String messageSource)
	{
		if (log.isDebugEnabled())
			logSetting("messageSource", this.messageSource, messageSource, false, false);
		this.messageSource = messageSource;
	}

    /**
     * Return the client type value for this message or <code>null</code>.
     * @return the client type.
     */
    public String getClientType()
    {
        return clientType;
    }

    /**
     * Sets the client type value. If it has contents, it is added to the
     * builder version sent to the key server.
     * @param clientType a String value or <code>null</code>.
     */
    public void setClientType(String clientType)
    {
		if (log.isDebugEnabled())
			logSetting("clientType", this.clientType, clientType, false, false);
        this.clientType = clientType;
    }

	/**
	 * @param fileName the name for the file.
	 * @param type the file type.
	 * @param flags the file flags.
	 * @param file a File object describing the file to add.
     * @return the created TOC entry.
	 * @exception IOException on error.
	 * @exception FileNotFoundException if the file cannot be opened.
	 */
	public TOC addDocument (String fileName, int type, String HTMLDescription, String textDescription, int flags, File file)
		throws FileNotFoundException, IOException
    {
        return addDocument(new TOC (fileName, type, HTMLDescription, textDescription, flags, file));
    }

	/**
	 * @param fileName the name for the file.
	 * @param type the file type.
	 * @param flags the file flags.
	 * @param data the content to write to the file.
     * @return the created TOC entry.
	 */
	public TOC addDocument (String fileName, int type, String HTMLDescription, String textDescription, int flags, String data)
    {
        return addDocument(new TOC (fileName, type, HTMLDescription, textDescription, flags, data));
    }

	/**
	 * @param fileName the name for the file.
	 * @param type the file type.
	 * @param flags the file flags.
	 * @param data the content to write to the file.
	 * @param encoding the encoding of the data.
     * @return the created TOC entry.
	 */
	public TOC addDocument (String fileName, int type, String HTMLDescription, String textDescription, int flags, String data, String encoding)
    {
        return addDocument(new TOC (fileName, type, HTMLDescription, textDescription, flags, data, encoding));
    }

	/**
	 * @param fileName the name for the file.
	 * @param type the file type.
	 * @param flags the file flags.
	 * @param data the content to write to the file.
     * @return the created TOC entry.
	 */
	public TOC addDocument (String fileName, int type, String HTMLDescription, String textDescription, int flags, byte[] data)
    {
        return addDocument(new TOC (fileName, type, HTMLDescription, textDescription, flags, data));
    }

	/**
	 * Add an entry to the table of contents
	 **/
	public TOC addDocument(TOC t)
	{
		if (toc == null)
			toc = new Vector ();
		t.setIndex(toc.size());
		if (log.isDebugEnabled())
			log.debug("adding TOC entry " + t);
		toc.add(t);
        return t;
	}

	/**
	 * Add a data file to the message.
	 * @param fileName name of the file to add.
	 * @param type the file type.
	 * @param mimeType the mime type of the file.
	 * @param password the string to use as the password.
	 * @param flags the file flags.
	 * @param data a byte array containing the file data.
	 * @deprecated replaced by {@link #addDocument}.
	 **/
	public void addDatafile (String fileName, int type, String mimeType, String password, int flags, byte[] data)
	{
		addDatafile (fileName, type, "", "", mimeType, password, flags, data);
	}

	/**
	 * Add a data file to the message.
	 * @param fileName name of the file to add.
	 * @param type the file type.
	 * @param mimeType the mime type of the file.
	 * @param password the string to use as the password.
	 * @param flags the file flags.
	 * @param data a byte array containing the file data.
	 * @deprecated replaced by {@link #addDocument}.
	 **/
	public void addDatafile (String fileName, int type, String HTMLDescription, String textDescription, String mimeType, String password, int flags, byte[] data)
	{
		if (toc == null)
			toc = new Vector ();
		setKey (password);
		TOC t = new TOC (fileName, type, HTMLDescription, textDescription, flags, data);
		if (log.isDebugEnabled())
			log.debug("adding data file (deprecated) " + t);
		toc.add (t);
	}

	/**
	 * Clear table of contents and the session key (set it to null)
	 **/
	public void clear ()
	{
		log.debug("clearing TOC, set session key, prefix, locale, forced locale, and custom envelope directory");
		if (toc != null)
		{
			toc.clear ();
			toc = null;
		}
		setSessionKey = null;
		prefix = "./";
		locale = defaultLocale;
		forcedLocale = null;
		customEnvelopeDir = null;
		secureReplyURLKey = null;
	}

    // Return the envelope library encoding from the parser, or null.
    private String getEnvelopeEncodingHeader() {
        String encoding = null;
        if (parser != null) {
            encoding = parser.getField("EnvelopeFileEncoding");
            if (encoding != null && encoding.trim().length() == 0)
                encoding = null;
		}
        return encoding;
    }

	/**
	* Parse the envelope into this builder. This call copies all envelope values into
	* this builder's data.
	* @param parser the envelope parser initialized with the envelope.
	**/
	public void parseEnvelope (EnvelopeParser parser) throws Exception
	{
		if (log.isDebugEnabled())
			log.debug ("parsing values from parser " + parser);
		byte[][] k;
		String s;
		if ((k = parser.getSHAedKeys ()) != null)
			setSHAedKeys (k);
		else if ((k = parser.getKeys ()) != null)
			setKeys (k);
		setSessionKey = parser.getSessionKey();
		setCryptCompression (parser.getCryptCompression ());
		setPlainCompression (parser.getPlainCompression ());
		setKeySize (parser.getKeySize ());
		setMaxBadPasswords (parser.getMaxBadPasswords(maxBadPasswords));
		setAddMessageBar (parser.getAddMessageBar (addMessageBar));
		setUseBrowser (parser.getUseBrowser ());
		setName (parser.getName ());
		setEmbedKeyInEnvelope (parser.getEmbedKeyInEnvelope (embedKey));
		setSuppressAppletForOpen (parser.getSuppressAppletForOpen (suppressAppletForOpen));
		setSkipRules (parser.getSkipRules ());
		setOpenInSameWindow (parser.getOpenInSameWindow (openInSameWindow));
		setDateFormat(parser.getDateFormat (dateFormat));
		setTimeFormat(parser.getTimeFormat (timeFormat));
		setLocale (parser.getLocale (locale));
		setForcedLocale (parser.getForcedLocale (forcedLocale));
		setLocality (parser.getLocality (locality));
		setIsEnvelopeSigned (parser.getEnvelopeSigned (signEnvelope));
		setSendReturnReceipt (parser.getSendReturnReceipt (sendReturnReceipt));
		setUserKeyName (parser.getUserKeyName (userKeyName));
		setCacheSessionKey (parser.getCacheSessionKey (cacheSessionKey));
		setEncryptCachedSessionKey (parser.getEncryptCachedSessionKey (encryptCachedSessionKey));
		setGPTBaseURL (parser.getGPTBaseURL (GPTBaseURL));
		setShowRecipientMenu(parser.getShowRecipientMenu(showRecipientMenu));
		setMessageSensitivity(parser.getMessageSensitivity(messageSensitivity));
		setUseSSO(parser.getUseSSO(envelopeProfile != null ? envelopeProfile.getUseSSO() : useSSO));
		customEnvelopeDir = parser.getPrefix ();
		if (customEnvelopeDir != null && customEnvelopeDir.trim ().length () == 0)
			customEnvelopeDir = null;
		if (customEnvelopeDir != null)
			setPrefix (customEnvelopeDir);
		boolean isSecureReply = parser.getField("SessionId") != null && parser.getField("trafficKey") != null;
		s = isSecureReply ? "CRES" : parser.getEnvelopeProfileName();
		if (s != null)
			initEnvelope (false, s);
		Vector toc = parser.getTableOfContents ();
		if (toc != null)
			setToc (toc);
		setPRNGAlgorithm(parser.getPRNGAlgorithm());
		setPRNGSize(parser.getPRNGSize());
		String[][] alg = parser.getAlgorithms ();
		if (alg != null)
			setAlgorithms (alg);
		this.parser = parser;
		return;
	}

	/**
	 * Build an envelope from the values in the parser. Using this call is
	 * same as calling <code>getEnvelope (null, null, parser)</code>.
	 * @see #parseEnvelope
	 * @see #buildEnvelope
	 */
    public String getEnvelope (EnvelopeParser parser) throws Exception
	{
		return getEnvelope (null, null, parser);
	}

	/**
	 * Build an envelope from the values in the parser. Using this call is
	 * same as calling <code>getEnvelope (dir, null, parser)</code>.
	 * @param dir the name of the directory containing the envelope library.
	 * @see #parseEnvelope
	 * @see #buildEnvelope
	 */
	public String getEnvelope (String dir, EnvelopeParser parser) throws Exception
	{
		return getEnvelope (dir, null, parser);
	}

	/**
	 * Build an envelope from the values in the parser. This is a short-hand
	 * way to build an envelope when the parser contains the envelope values.
	 * @param dir the name of the directory containing the envelope library.
	 * @param templateEngineName the name of the template engine or null for default.
	 * @see #parseEnvelope
	 * @see #buildEnvelope
	 */
	public String getEnvelope (String dir, String templateEngineName, EnvelopeParser parser) throws Exception
	{
		parseEnvelope(parser);
		initEnvelope(dir, templateEngineName);
		return buildEnvelope();
	}

	/**
	* Initialize an envelope using an envelope profile name. The <code>perm</code>
	* value indicates if the envelope is permanent (<code>true</code>) or
	* temporary (<code>false</code>).
	*
	* @param perm a boolean indicating if the envelope is permanent (true) or is
	* temporary (false).
	* @param profileName the name of the envelope profile to use with this library.
	* @see EnvelopeProfile
	 */
	public void initEnvelope(boolean perm, String profileName) throws FileNotFoundException, IOException, NoSuchEnvelopeProfileException, Exception
	{
		EnvelopeProfile profile = EnvelopeProfileCache.getEnvelopeProfile(profileName, defaultEnvelopeProfile);
		if (profile == null)
			throw new NoSuchEnvelopeProfileException(profileName);
		envelopeProfileName = profileName;
		initEnvelope(perm, profile);
	}

	/**
	* Initialize an envelope using an EnvelopeProfile object. The <code>perm</code>
	* value indicates if the envelope is permanent (<code>true</code>) or
	* temporary (<code>false</code>).
	*
	* @param perm a boolean indicating if the envelope is permanent (true) or is
	* temporary (false).
	* @param profile the envelope profile to use with this library.
	* @see EnvelopeProfile
	 */
	public void initEnvelope(boolean perm, EnvelopeProfile profile) throws FileNotFoundException, IOException, Exception
	{
		if (log.isDebugEnabled())
			log.debug("initializing envelope using " + (perm ? "permanent" : "temporary") + " profile " + profile.getName());
		Envelope env = EnvelopeCache.getEnvelope(perm, profile);
		if (!env.checkVersion(2, MIN_POSTX_JS_VERSION))
			throw new InvalidVersionException("JavaScript library too old", MIN_POSTX_JS_VERSION);
		if (perm && defaultEnvelopeProfile != profile)
		{
			modified = true;
			envelopeProfileName = null;
			defaultEnvelopeProfile = profile;
		}
		envelopeProfile = profile;
		if (envelopeProfileName == null)
			envelopeProfileName = profile.getName();
	}

	/**
	* Initialize an envelope from a directory.
	* @param dir the directory on the file system containing the files needed to create the envelope.
	 */
	public void initEnvelope(String dir) throws FileNotFoundException, IOException, Exception
	{
		initEnvelope(dir, null);
	}

	/**
	* Initialize an envelope from a directory. The <code>obfuscate</code> flag is ignored.
	* @param dir the directory on the file system containing the files needed to create the envelope.
	* @param obfuscate ignored.
	* @deprecated
	* @see #initEnvelope(String dir)
	 */
	public void initEnvelope(String dir, boolean obfuscate) throws FileNotFoundException, IOException, Exception
	{
		initEnvelope(dir, null);
	}

	/**
	* Initialize an envelope from a directory using the ISO-8859-1 file encoding.
	* @param dir the directory on the file system containing the files needed to create the envelope.
	* @param templateEngineName the name of the template engine to use or null for the builtin one.
	**/
	public void initEnvelope(String dir, String templateEngineName) throws FileNotFoundException, IOException, Exception
	{
		initEnvelope(dir, templateEngineName, "ISO-8859-1");
	}

	/**
	* Initialize an envelope from a directory.
	* @param dir the directory on the file system containing the files needed to create the envelope.
	* @param templateEngineName the name of the template engine to use or null for the builtin one.
	* @param fileEncoding the encoding to use to read the library files
	**/
	public void initEnvelope(String dir, String templateEngineName, String fileEncoding) throws FileNotFoundException, IOException, Exception
	{
		if (log.isDebugEnabled())
			log.debug("initializing envelope from directory " + (dir == null ? prefix : dir) + " with " + (templateEngineName == null ? " no template engine name" : " the template engine named " + templateEngineName) + " and " + (fileEncoding == null ? " the default encoding" : " the encoding named " + fileEncoding));
		boolean perm = envelopeDirPermanent;
		if (dir == null)
		{
			dir = prefix;
			perm = false;
		}
		defaultEnvelopeDir = dir;
		defaultTemplateEngineName = templateEngineName;
		defaultEnvelopeEncoding = fileEncoding;
		envelopeProfileName = null;
		Envelope env = EnvelopeCache.getEnvelope(perm, dir, templateEngineName, fileEncoding);
		if (!env.checkVersion(2, MIN_POSTX_JS_VERSION))
			throw new InvalidVersionException("JavaScript library too old", MIN_POSTX_JS_VERSION);
	}

	/**
	* Build an envelope. One of the initEnvelope() calls must be used first.
	* @return the full envelope text as a string.
	**/
    public String buildEnvelope() throws Exception, KeyServerException {
        return buildEnvelope(false);
    }

    public String buildEnvelope(Map fields) throws Exception {
        return buildEnvelopeHelper(false, fields).getEnvelope();
    }

    public SecureDocument buildSecureDocument(Map fields) throws Exception {
        return buildEnvelopeHelper(false, fields);
    }

    public SecureDocument[] buildSecureDocuments(Map fields) throws Exception {
        return buildEnvelopesHelper(false, fields, true);
    }

    public String buildEnvelope(boolean sendReadReceipt) throws Exception, KeyServerException {
        return buildEnvelopeHelper(sendReadReceipt, null).getEnvelope();
	}

    public SecureDocument[] buildSecureDocuments(boolean sendReadReceipt) throws Exception, KeyServerException {
        return buildEnvelopesHelper(sendReadReceipt, null, true);
    }

	private void setBooleanVariable(Map map, String name, boolean value)
	{
		if (value)
			map.put(name, "true");
	}

    private SecureDocument buildEnvelopeHelper(boolean sendReadReceipt, Map fields) throws Exception {
        return buildEnvelopesHelper(sendReadReceipt, fields, false)[0];
    }

    private SecureDocument[] buildEnvelopesHelper(boolean sendReadReceipt, Map fields, boolean splitRecipients) throws Exception, KeyServerException
	{
	    boolean debugEnabled = log.isDebugEnabled ();
		List<String> features = new ArrayList<String>();
		byte[][] myKeys = SHAedKeys;
		int myCryptCompression = cryptCompression;
		int myPlainCompression = plainCompression;
		int flags = 0;
		
		if (forcedLocale != null)
		    splitRecipients = false;

        if (fields == null) {
            fields = new HashMap(globalFields);
        }
        else {
            fields.putAll(globalFields);
        }

		String to = null;
		String myMsgId = msgId;

		log.info ("building envelope");

		if (debugEnabled)
		{
			StringBuffer buf = new StringBuffer ("using algorithms ");

			for (int i = 0; i < OPERATION_COUNT; i++)
			{
				if (i > 0)
					buf.append ("; ");
				buf.append (operationNames[i]).append ('=').append (algorithmNames[i]);
			}

			log.debug (buf.toString ());
		}

		// Always get these
		features.add("Envelope");
		features.add("Images");
		if (useKeystore)
		{
			features.add("RPC");
			if (!algorithmNames[OPERATION_KEY_SERVER_KEY_HASH].equals("plain"))
                features.add(algorithmNames[OPERATION_KEY_SERVER_KEY_HASH]);
		}

		if ( addMessageBar && m_messageBarVariables == null )
			m_messageBarVariables = new HashMap ();
		Envelope env;
		if (customEnvelopeDir == null && envelopeProfileName != null)
		{
			if (debugEnabled)
				log.debug("Using envelopeProfileName " + envelopeProfileName);
			envelopeProfile = EnvelopeProfileCache.getEnvelopeProfile(envelopeProfileName, defaultEnvelopeProfile);
			if (envelopeProfile != null && envelopeProfile.getBooleanVariable("saveButton"))
				features.add("Applet");
			if (debugEnabled)
				log.debug("envelopeProfile = " + envelopeProfile);
			env = EnvelopeCache.getEnvelope(false, envelopeProfile);
			imageProfileName = parser.getImageProfileName(envelopeProfileName);
			fields.put ("ProfileName", imageProfileName);
			if (m_messageBarVariables != null)
				m_messageBarVariables.put ("profileName", imageProfileName);
		}
		else
		{
			if (debugEnabled)
			{
				if (customEnvelopeDir != null)
					log.debug("Using customEnvelopeDir " + customEnvelopeDir);
				else
					log.debug("Don't have envelopeProfileName");
			}
			String enc = getEnvelopeEncodingHeader();
			if (enc == null)
				enc = defaultEnvelopeEncoding;
			env = EnvelopeCache.getEnvelope(false, customEnvelopeDir != null ? customEnvelopeDir : defaultEnvelopeDir, defaultTemplateEngineName, enc);
		}
		if (debugEnabled)
			log.debug("Using envelope " + env);
		if (!env.checkVersion(2, MIN_POSTX_JS_VERSION))
			throw new InvalidVersionException("JavaScript library too old", MIN_POSTX_JS_VERSION);

		if (myMsgId == null)
		{
			myMsgId = UUID.getMessageID (locality);
			if (debugEnabled)
				log.debug("using random message id " + myMsgId);
		}

        Locale myLocale = locale == null ? defaultLocale : locale;

        this.sessionKey = null;
		if (masterKeyBase == null)
			msgId = null;

		int keyCount;
		if (algorithmNames [OPERATION_SESSION_KEY_ENC].equals("RSA"))
		{
			if (certs == null || certs.length == 0)
				throw new Exception ("Failed to build envelope, no certificates are available for RSA session key encryption");
			keyCount = certs.length;
		}
		else
		{
			if (!useKeystore)
			{
				// Keys are hashed with SHA-1
				features.add ("SHA1");

				// create SHA keys from current keys
				if (myKeys == null && keys != null && keys.length > 0)
				{
					int l = keys.length;
					myKeys = new byte [l][];
					for (int i = 0; i < l; i++)
						myKeys[i] = PostXUtil.SHA1 (keys[i]);
				}

				// if there are no keys, throw an exception
				if (myKeys == null || myKeys.length == 0)
					throw new Exception ("Failed to build envelope, no keys available for " + algorithmNames[OPERATION_SESSION_KEY_ENC] + " session key encryption");

				// if there is a master key base, add a key to the keys
				if (masterKeyBase != null)
				{
                    if (debugEnabled)
                        log.debug("using master key");
					byte[][] tkeys = new byte[myKeys.length + 1][];
					System.arraycopy (myKeys, 0, tkeys, 0, myKeys.length);
					tkeys[myKeys.length] = PostXUtil.SHA1 (getMasterKey ());
					msgId = null;
					myKeys = tkeys;
				}
			}

			if (myKeys != null)
				keyCount = myKeys.length;
			else
				keyCount = 1;
		}
        if (debugEnabled)
            log.debug("have " + keyCount + " key" + (keyCount == 1 ? "" : "s"));

		int tocLen;

		toc = getCorrectedToc ();
		if (toc == null || (tocLen = toc.size ()) == 0)
		    throw new Exception ("Failed to build envelope because there are no contents to secure");

		// The applet is needed unless the TOC has a single entry of a type other than 2, or the applet is suppressed.
		if ((tocLen != 1 || ((TOC)toc.elementAt(0)).getType () == 2) && !suppressAppletForOpen)
			features.add ("Applet");

		// Mark of the web
		String motwURL = StringConversion.hasContents(openerHost) ?
                         PostXUtil.getScheme(openerHost)+"://"+openerHost : "http://internet.e-mail";
		StringBuffer motw = new StringBuffer("<!-- saved from url=(");
		motw.append(motwFormat.format(motwURL.length()))
		    .append(")")
		    .append(motwURL)
			.append(" -->" + DEFAULT_LINE_ENDINGS);

		fields.put("MOTW", motw.toString());
		fields.putAll (NotificationBranding.getVariableMap ());

		String uniqueRecip = null;
		if (rcpts != null && (rcpts.length == 1 || messageSensitivity <= 0 && rcpts.length >= 1))
			uniqueRecip = rcpts[0].getAddress ();
		if (uniqueRecip != null && (!showRecipientMenu || messageSensitivity <= 0))
			fields.put ("recipient", uniqueRecip);
		if (parser != null)
		{
			InternetAddress[] toAddrs = (InternetAddress[]) parser.getRecipients(Message.RecipientType.TO);
			InternetAddress[] ccAddrs = (InternetAddress[]) parser.getRecipients(Message.RecipientType.CC);
			fields.put("toAddrs", toAddrs);
			fields.put("ccAddrs", ccAddrs);

			fields.put("envmsg", StringConversion.HTMLEscape (parser.getField("envmsg")));

			InternetAddress[] fromaddr = (InternetAddress[]) parser.getFrom();
			String s;
			if ((s = formatAddresses(fromaddr, 1)) != null)
			{
				fields.put("from", StringConversion.HTMLEscape (s));
				fields.put("JSfrom", StringConversion.JSEscape (s));
				fields.put("from_email", fromaddr[0].getAddress());
			}

			if ((to = formatAddresses ((InternetAddress[]) parser.getRecipients (Message.RecipientType.TO))) == null)
			    to = "";
			else
			{
				fields.put ("to", StringConversion.HTMLEscape (to));
				fields.put ("JSto", StringConversion.JSEscape (to));
			}
			if ((s = formatAddresses ((InternetAddress[]) parser.getRecipients (Message.RecipientType.TO), false)) != null)
				fields.put ("to_email", StringConversion.HTMLEscape (s));
			if ((s = formatAddresses ((InternetAddress[]) parser.getRecipients (Message.RecipientType.CC))) != null)
			{
				fields.put ("cc", StringConversion.HTMLEscape (s));
				fields.put ("JScc", StringConversion.JSEscape (s));
			}
			if ((s = formatAddresses ((InternetAddress[]) parser.getRecipients (Message.RecipientType.CC), false)) != null)
				fields.put ("cc_email", StringConversion.HTMLEscape (s));

			String tempSubject = parser.getSubject ();
			if ( tempSubject != null)
			{
				fields.put ("subject", StringConversion.HTMLEscape (tempSubject));
				fields.put ("JSsubject", StringConversion.JSEscape (tempSubject));
			}

			setBooleanVariable(fields, "useScript", parser.getUseScript(envelopeProfile != null && envelopeProfile.getUseScript()));
			setBooleanVariable(fields, "useSSO", parser.getUseSSO(envelopeProfile != null ? envelopeProfile.getUseSSO() : useSSO));
			setBooleanVariable(fields, "useGetForGPT", parser.getUseGetForGPT(envelopeProfile != null && envelopeProfile.getUseGetForGPT()));
			setBooleanVariable(fields, "openOfflineCheckbox", parser.getOpenOfflineCheckbox(envelopeProfile != null && envelopeProfile.getOpenOfflineCheckbox()));
			setBooleanVariable(fields, "rememberUserKeyCheckbox", parser.getRememberUserKeyCheckbox(envelopeProfile != null && envelopeProfile.getRememberUserKeyCheckbox()));
			setBooleanVariable(fields, "rememberEnvelopeKeyCheckbox", parser.getRememberEnvelopeKeyCheckbox(envelopeProfile != null && envelopeProfile.getRememberEnvelopeKeyCheckbox()));
			setBooleanVariable(fields, "rememberMeCheckbox", parser.getRememberMeCheckbox(envelopeProfile != null && envelopeProfile.getRememberMeCheckbox()));
			setBooleanVariable(fields, "enablePSPCheckbox", parser.getEnablePSPCheckbox(envelopeProfile != null && envelopeProfile.getEnablePSPCheckbox()));
			setBooleanVariable(fields, "autoOpenCheckbox", parser.getAutoOpenCheckbox(envelopeProfile != null && envelopeProfile.getAutoOpenCheckbox()));
		}
		else if (envelopeProfile != null)
		{
			setBooleanVariable(fields, "useScript", envelopeProfile.getUseScript());
			setBooleanVariable(fields, "useSSO", envelopeProfile.getUseSSO());
			setBooleanVariable(fields, "useGetForGPT", envelopeProfile.getUseGetForGPT());
			setBooleanVariable(fields, "openOfflineCheckbox", envelopeProfile.getOpenOfflineCheckbox());
			setBooleanVariable(fields, "rememberUserKeyCheckbox", envelopeProfile.getRememberUserKeyCheckbox());
			setBooleanVariable(fields, "rememberEnvelopeKeyCheckbox", envelopeProfile.getRememberEnvelopeKeyCheckbox());
			setBooleanVariable(fields, "rememberMeCheckbox", envelopeProfile.getRememberMeCheckbox());
			setBooleanVariable(fields, "enablePSPCheckbox", envelopeProfile.getEnablePSPCheckbox());
			setBooleanVariable(fields, "autoOpenCheckbox", envelopeProfile.getAutoOpenCheckbox());
		}

		String s = null;

		// Key server host
		if (keyServerHost != null)
		{
			s = keyServerHost;
			fields.put("host", s);
			fields.put("keyServerHost", s);
			
			String scheme = PostXUtil.getScheme ( s );
			fields.put ( "keyServerScheme", scheme );
			

			if ( m_messageBarVariables != null )
		{
				m_messageBarVariables.put ( "keyServerHost", s );
				m_messageBarVariables.put ( "keyServerScheme", scheme );
		}

			fields.put("messageSensitivity", Integer.toString(messageSensitivity));
			if (messageSensitivity <= 0)
				fields.put("securityLow", "true");
			else if (messageSensitivity <= 10)
				fields.put("securityMedium", "true");
			else if (messageSensitivity <= 50)
				fields.put("securityHigh", "true");
		}

		// Secure reply host
		if (secureReplyHost != null)
			s = secureReplyHost;
		if (s != null)
		{
			fields.put("secureReplyHost", s);
			fields.put("secureReplyScheme", PostXUtil.getScheme(s) );
		}

		// Opener host
		if (openerHost != null)
			s = openerHost;
		if (s != null)
		{
			fields.put("openerHost", s);
			fields.put("openerScheme", PostXUtil.getScheme (s) );
		}

		// Mobile address
		s = getMobileAddress ();
		if (StringConversion.hasContents (s))
			fields.put("mobileAddress", StringConversion.HTMLEscape (s));

		// Registration URL
		if (registrationURL != null)
			fields.put("registrationURL", registrationURL);

		// Password expired URL
		if (passwordExpiredURL != null)
			fields.put("passwordExpiredURL", passwordExpiredURL);

		// Authentication frame URL
		if (authFrameURL != null)
			fields.put("authFrameURL", authFrameURL);
		
		// Date and time
		if (curDateFormat == null)
			curDateFormat = createDateTimeFormat (false);
		if (curTimeFormat == null)
			curTimeFormat = createDateTimeFormat (true);

		Date now = curDate;
		now.setTime (System.currentTimeMillis ());

		fields.put("date", curDateFormat.format (now));
		fields.put("time", curTimeFormat.format (now));
		if (dateFormat != null)
			fields.put("dateFormat", dateFormat);
		if (timeFormat != null)
			fields.put("timeFormat", timeFormat);

		fields.put("curRecipient", rid);

		fields.put("accountId", accountId);
		// Legacy support.
		fields.put("Id", accountId);

		if (userKeyName != null)
			flags |= 0x40;

		if (embedKey && myKeys != null && myKeys.length > 0)
		{
			byte[] embeddedKey = myKeys[0];
			if (embeddedKey != null)
			{
				String strKey = StringConversion.bytesToString(embeddedKey);
				fields.put("embeddedKey", JavaScript.stringToJavaScript(strKey, '\''));
				fields.put("HTMLembeddedKey", StringConversion.HTMLEscape(strKey));
			}
		}

		// Session key

        byte[] sessionKey = getSessionKey();
		if (sessionKey == null)
		{
            log.debug("generating session key");
            sessionKey = generateSessionKey();
		}
        else
            log.debug("using supplied session key");

		// Set up the message bar variables

		if ( addMessageBar && m_messageBarTemplateHelper != null && m_messageBarTemplateParameters != null && m_messageBarVariables != null )
		{
			// Add the correct online/offline message bar HTML
			if ( keyServerHost != null && hardenerName == null )
				m_messageBarVariables.put ( "online", "true" );
			else m_messageBarVariables.put ( "offline", "true" );

			if ( envelopeProfile != null )
			{
				if (fields.get ("useScript") != null)
					m_messageBarVariables.put ("useScript", "1");
				
				// Resource hash for the logo
				HashBuilder builder = new AccountIdAndProfileNameResourceHashBuilder ( Long.valueOf(accountId ).longValue(), imageProfileName );
				String resourceHash = null;
				try
				{
					resourceHash = StringConversion.bytesToString ( ResourceHashUtil.buildHash(new SHA256WithSHA128InBase64ResourceHashStrategy(), builder ));
				}
				catch( ResourceHashException e )
				{	// Something went wrong. we will use accountId/imageProfileName as the resourceHash
					log.error( "An error occurred while trying to build the hash for logo with account Id " + accountId + " and profile name: " + imageProfileName, e );
					resourceHash = accountId + '/' + imageProfileName; 
				}
			
				fields.put ( "resourceHash", resourceHash );

				// Add all graphics defined for this envelope profile
				HashMap graphicMap = new HashMap ();
				EnvelopeProfile.EnvelopeGraphic[] graphics = envelopeProfile.getGraphics();
				for (int i = 0; i < graphics.length; i++)
					graphics[i].addTemplateFields(graphicMap, "graphic", "");

				TemplateEngine te = TemplateEngineFactory.instance().createTemplateEngineByName(envelopeProfile.getTEName());
				Iterator it = graphicMap.keySet().iterator();
				while (it.hasNext())
				{
					String graphicKey = (String) it.next();
					Object graphicURL = graphicMap.get(graphicKey);
					if (graphicURL != null)
					{
						StringWriter w = new StringWriter();
						te.loadTemplateData (graphicURL.toString ());
						te.mergeTemplateData(fields, null, w);
						graphicURL = w.toString();
					}
					m_messageBarVariables.put("raw-" + graphicKey.replace('.', '_'), graphicURL);
				}
			}
		}

		// Add the message bar to the TOC, replacing any existing message bar entry.
		if (addMessageBar && m_messageBarTemplateHelper != null && m_messageBarTemplateParameters != null)
		{
			if (m_messageBarVariables != null)
				m_messageBarVariables.put("MessageId", myMsgId);

			m_messageBarVariables.put("messageFormat", getMessageFormat());
			// Exclude message link from TOC
			TOC messagebarTOC = null;
			for (int i = 0; i < tocLen; i++)
			{
				TOC t = (TOC) toc.elementAt(i);
				if (t.getType() == TOC.TYPE_MESSAGE_BAR)
				{
					messagebarTOC = t;
					break;
				}
			}
			if (messagebarTOC != null)
				toc.remove(messagebarTOC);

			EnvelopeContentBuilder.addMessageBar(m_messageBarTemplateHelper, m_messageBarTemplateParameters, fixMessageBar(m_messageBarVariables), toc, myLocale);
			tocLen = toc.size();
		}
		else if (addMessageBar && (m_messageBarTemplateHelper == null || m_messageBarTemplateParameters == null))
		{
			throw new Exception("Message bar could not be added because the template was not properly initialized set.");
		}

		// Build message data
		long messageSize = -1;
		int attachmentCount = 0;
		String messageHash = null;

		ByteArrayOutputStream ct = new ByteArrayOutputStream ();
		ByteArrayOutputStream pt = new ByteArrayOutputStream ();
		int[] offsets = new int[tocLen];
		int i;

		for (i = 0; i < tocLen; i++)
		{
			TOC t = (TOC) toc.elementAt(i);
			int f = t.getFlags ();
			int type = t.getType ();
			byte[] data = t.getData ();
			if ((f & 1) == 0)
			{
				offsets[i] = pt.size ();
				pt.write (data, 0, data.length);
			}
			else
			{
				offsets[i] = ct.size ();
				ct.write (data, 0, data.length);
			}
			if ((f & TOC.FLAG_HIDDEN) == 0 && type != TOC.TYPE_MESSAGE_BAR && (t.getIndex () != 1 || (type != TOC.TYPE_TEXT && type != TOC.TYPE_HTML)))
				attachmentCount++;
		}
		byte[] cryptText = ct.toByteArray ();
		ct.close ();
		byte[] plainText = pt.toByteArray ();
		pt.close ();

		if (myCryptCompression != 0)
		{
			if (cryptText.length == 0)
				myCryptCompression = 0;
			else
			{
				byte[] b = ZlibUtils.compress (cryptText);
				
				if (myCryptCompression > 0 || b.length < cryptText.length)
				{
					// replace data
					cryptText = b;
					flags |= 1;
                    if (debugEnabled)
                        log.debug("compressed crypttext");
				}
			}
		}
		if (myPlainCompression != 0)
		{
			if (plainText.length == 0)
				myPlainCompression = 0;
			else
			{
				byte[] b = ZlibUtils.compress (plainText);
				
				if (myPlainCompression > 0 || b.length < plainText.length)
				{
					// replace data
					plainText = b;
					flags |= 2;
                    if (debugEnabled)
                        log.debug("compressed plaintext");
				}
			}
		}
		
		messageSize = cryptText.length + plainText.length;
		
		if (openInSameWindow)
			flags |= 0x800;
		if (useBrowser)
			flags |= 0x2000;
		if (cacheSessionKey)
		{
			features.add("KeyCaching");
			flags |= 0x10;
			if (encryptCachedSessionKey)
			{
				features.add("Encryption");
				flags |= 0x80;
			}
		}

		if (autoOpen)
			flags |= 0x20;

		Map algnames = new HashMap (4);
		Map algparams = new HashMap (4);
		Map encAlgs = new HashMap (4);
		Map encParams = new HashMap (4);
		Map verAlgs = new HashMap (4);
		Map sessionKeyXform = useKeystore && hardenerName == null ? null : CryptoUtils.normalizeTransformation (algorithmNames [OPERATION_SESSION_KEY_ENC]);
		Map payloadXform = CryptoUtils.normalizeTransformation (algorithmNames [OPERATION_PAYLOAD_ENC]);
        
        log.debug("sessionKeyXform: " + sessionKeyXform);
        log.debug("payloadXform: " + payloadXform);

        // The default hash algorithm.
        String[] keyHashRet = new String[]{DEFAULT_KEY_HASH};
        // Start at a big number to reduce the key size to the smallest of couple of limits.
		int keySize = this.keySize == 0 ? Integer.MAX_VALUE : this.keySize;


		// If the session key is encrypted, take its transformation into account for the key
		// hash and key size. The key size is ignored if the transformation uses AES.
		if (sessionKeyXform != null)
		{
			if ( sessionKeyXform.get ("algorithm").equals("AES") )
				keySize = Integer.MAX_VALUE;
			keySize = getKeyHashAndSize(sessionKeyXform, keyHashRet, keySize);
		}

		// If the payload is using AES, ignore the key size. If the payload is any other algorithm, use the key size.
		if (payloadXform.get ("algorithm").equals ("AES"))
			keySize = Integer.MAX_VALUE;
		else if ( this.keySize != 0 && this.keySize < keySize )
			keySize = this.keySize;
		keySize = getKeyHashAndSize(payloadXform, keyHashRet, keySize);
		String keyHash = keyHashRet[0];
		
        log.debug(ALGNAME_KEYHASH + ": " + keyHash);
        log.debug("keySize: " + keySize);
		features.add(keyHash);

		// Only need to output keyHash if different from default
		if (!keyHash.equals(DEFAULT_KEY_HASH))
			algnames.put (ALGNAME_KEYHASH, keyHash);

		// Only need to output keySize if not Integer.MAX_VALUE or 20 (the default).
		int addKeySize = (keySize == Integer.MAX_VALUE || keySize == 20) ? 0 : keySize;

		String eol = DEFAULT_LINE_ENDINGS;
		byte[][] ar = new byte [keyCount + 2][];
		byte[] slt = randomBytes (OPERATION_SALT_GEN, PRNGSize);
		byte[] rkey = sessionKey;

		if (useKeystore && hardenerName == null)
		{
			features.add ("ARC4");
			if (hardenerName == null)
			{
				for (i = 0; i < keyCount; i++)
					ar[i] = new byte[0];
			}
		}
		else
		{
		    byte[] b;
		    
			// Session key Encryption and Verification data
            b = genVerifier(rkey, true, features, verAlgs);

			if (algorithmNames [OPERATION_SESSION_KEY_ENC].equals("RSA"))
			{
			    if (debugEnabled)
			        log.debug("RSA encrypting session key");
			    
			    features.add("Applet");
                encAlgs.put ("keys", "RSA");
				for (i = 0; i < keyCount; i++)
					ar[i] = RSAEncrypt (b, certs[i].getPublicKey ());
			}
			else if ( sessionKeyXform.get ("algorithm").equals("AES") )
			{
                if (debugEnabled)
                    log.debug("AES encrypting session key");
		        
				final byte[] IV = randomBytes(OPERATION_IV_GEN, 16);
				features.add("AES");
				encAlgs.put ("keys", "AES");
				encParams.put ("keys", new HashMap () {{ put ("IV", Base64Encoder.encodeAsString (IV)); }});
		
				for (i = 0; i < keyCount; i++)
				{
					byte[] hashedKey = PostXUtil.digest(keyHash, byteAppend (myKeys[i], slt));
					if (providerName != null && !providerName.equals ("PostX"))
						ar[i] = encryptWithJCE("AES", hashedKey, IV, b);
					else
						ar[i] = AES.encrypt(hashedKey, 2, IV, 3, b, null);
				}
			}
			else
			{
                if (debugEnabled)
                    log.debug("ARC4 encrypting session key");
			    
				features.add("ARC4");

				final Integer prerun = (Integer)sessionKeyXform.get ("prerun");
				if (prerun.intValue () != 0 || addKeySize != 0)
				    encParams.put ("keys", new HashMap () {{
						if (prerun.intValue () != 0)
						    put ("prerun", prerun);
						if (addKeySize != 0)
						    put ("keysize", new Integer (addKeySize));
				}});

				for (i = 0; i < keyCount; i++)
					ar[i] = rc4 (b, myKeys[i], slt, keySize, keyHash, prerun.intValue ());
			}
		}

		// Payload encryption data
		rkey = PostXUtil.digest(keyHash, rkey);
		byte[] b = genVerifier(cryptText, false, features, verAlgs);
		
		if (payloadXform.get ("algorithm").equals ("AES"))
		{
            if (debugEnabled)
                log.debug("AES encrypting data");
			
			features.add ("AES");
			final byte[] IV = randomBytes(OPERATION_IV_GEN, 16);
			encAlgs.put (ALGNAME_ENCRYPTION_DATA, "AES");
			encParams.put ("data", new HashMap (){{ put ("IV", Base64Encoder.encodeAsString (IV)); }});

			byte[] hashedKey = PostXUtil.digest(keyHash, byteAppend (rkey, slt));
			if (providerName != null && !providerName.equals ("PostX"))
				ar[keyCount] = encryptWithJCE("AES", hashedKey, IV, b);
			else
				ar[keyCount] = AES.encrypt(hashedKey, 2, IV, 3, b, null);
		}
		else
		{
            if (debugEnabled)
                log.debug("ARC4 encrypting data");
            
			features.add("ARC4");

			final Integer prerun = (Integer) payloadXform.get ("prerun");
			if (prerun.intValue () != 0 || addKeySize != 0)
			    encParams.put ("data", new HashMap () {{
					if (prerun.intValue () != 0)
						put ("prerun", prerun);
					if (addKeySize != 0)
					    put ("keysize", new Integer (addKeySize));
			}});

			ar[keyCount] = rc4 (b, rkey, slt, keySize, keyHash, prerun.intValue ());
		}

		if (suppressAppletForOpen)
			flags |= 0x400;

		// Verification data
		ar[keyCount + 1] = genVerifier(plainText, false, features, verAlgs);

		// Add all of the algorithm hashmaps to algnames
		if (!encAlgs.isEmpty())
			algnames.put (ALGNAME_ENCRYPTION, encAlgs);
		if (!verAlgs.isEmpty())
			algnames.put (ALGNAME_VERIFICATION, verAlgs);
		if (!encParams.isEmpty())
			algparams.put (ALGNAME_ENCRYPTION, encParams);
		
		// Only need to put in keyServerKeyHash if using keystore and using a non default value.
		if (useKeystore && !algorithmNames[OPERATION_KEY_SERVER_KEY_HASH].equals(DEFAULT_ALGORITHMS[OPERATION_KEY_SERVER_KEY_HASH][1]))
			algnames.put(ALGNAME_KEYSERVERKEYHASH, algorithmNames[OPERATION_KEY_SERVER_KEY_HASH]);

		// Sign data
		String signedData = "";
		if (signEnvelope)
		{
            if (debugEnabled)
                log.debug("adding signature");
            
			algnames.put("signature", new HashMap() {{put("hash", LONG_KEY_HASH);}});
			features.add("Signature");

			b = ar[0];
			int l = ar.length;
			for (i = 1; i < l; i++)
				b = byteAppend(b, ar[i]);

			signedData = "'signature':[" + eol + formBase64String (sign (b, privateKey), eol, "]," );
		}

		// Create the buffer and code payload parameters

		StringBuffer payload = new StringBuffer();
		String rid = this.rid;
		String applnStore = this.applnStore;
		String signerStore = this.signerStore;

		if (rid == null)
			rid = to;

		// name
		payload.append("{'name':").append(JavaScript.stringToJavaScript(name, '\'')).append(',').append(eol).append("'msgID':'").append(myMsgId).append("',").append(eol).append("").append (signedData);

		// keysize
		if (addKeySize != 0)
			payload.append("'keysize':").append (addKeySize).append(',').append(eol);

		// flags
		if (flags != 0)
			payload.append("'flags':").append(flags).append(',').append(eol);

		// applnStore (keyname)
		if (applnStore != null)
			payload.append("'keyname':").append(JavaScript.stringToJavaScript (applnStore, '\'')).append(',').append(eol);

		// signerStore (sigkeyname)
		if (signerStore != null)
			payload.append("'sigkeyname':").append(JavaScript.stringToJavaScript (signerStore, '\'')).append(',').append(eol);

		// userKeyName (userkeyname)
		if (userKeyName != null)
			payload.append("'userkeyname':").append(JavaScript.stringToJavaScript (userKeyName, '\'')).append(',').append(eol);

		// hardenerName (hardenername)
		if (hardenerName != null)
			payload.append("'hardenername':").append(JavaScript.stringToJavaScript (hardenerName, '\'')).append(',').append(eol);

		// rid (rid)
		if (rid != null)
			payload.append("'rid':'").append(Base64Encoder.encodeAsString(rid.toLowerCase())).append("',").append(eol);

		// Output algnames and algparams
		Object[][] a = new Object[][] {{"algnames", algnames}, {"algparams", algparams}};
		int l;
		for (i = 0, l = a.length; i < l; i++)
		{
			if (!((Map) a[i][1]).isEmpty())
			{
				payload.append("'").append(a[i][0]).append("':");
				JavaScript.objectToJavaScript(payload, a[i][1], new int[]{((String)a[i][0]).length() + 3}, 76, eol).append(',').append(eol);
			}
		}

		a = new Object[][] {{"keyserverhost", keyServerHost}, {"securereplyhost", secureReplyHost}, {"openerhost", openerHost}};
		for (i = 0, l = a.length; i < l; i++)
		{
			if (a[i][1] != null)
				payload.append("'").append(a[i][0]).append("':").append(JavaScript.stringToJavaScript ((String) a[i][1], '\'')).append(',').append(eol);
		}

		// table of contents
		payload.append("'toc':[").append(eol);
		for (i = 0; i < tocLen; i++)
		{
			TOC t = (TOC) toc.elementAt(i);
			payload.append("["). append(JavaScript.stringToJavaScript (t.getFileName (), '\''))
				.append(',').append (t.getType())
				.append(',').append(eol).append (JavaScript.stringToJavaScript (t.getHTMLDescription (), '\''))
				.append(',').append(eol).append (JavaScript.stringToJavaScript (t.getTextDescription (), '\''))
				.append(',').append(eol).append (t.getFlags())
				.append(",[").append (offsets[i]).append(',').append (t.getData().length).append("],")
				.append (JavaScript.stringToJavaScript (t.getOrigFileName (), '\''))
				.append(',').append(eol).append (JavaScript.stringToJavaScript (t.getEncoding (), '\''))
				.append("]");
			if (i < tocLen - 1)
				payload.append (',');
			payload.append (eol);
		}
		payload.append ("],").append (eol);

		// max bad password count
		if (maxBadPasswords > 0)
			payload.append("'maxBadPasswords':").append(maxBadPasswords).append(',').append(eol);

		if (keyCount > 1)
			payload.append("'segments':[").append(keyCount).append (",1,1],").append(eol);

		payload.append("'salt':'").append(Base64Encoder.encodeAsString (slt)).append("',").append(eol);
		payload.append("'data':[").append(eol);

		for (i = 0, l = ar.length; i < l; i++)
			payload.append(formBase64String(ar[i], eol, i == l - 1 ? "" : ",")); // Encoded
		payload.append("]}").append (eol);
		
		this.sessionKey = sessionKey;
		String payloadStr = payload.toString ();

		if (getPayloadTransport)
		{
            if (debugEnabled)
            	log.debug("using get payload transport");
			
			boolean end = false;
			boolean first = true;
			int parts = 0;
			int gpt_chunk_size = PayloadFragmentDescriptor.getFragmentSize();
			int gpt_line_len = 1850;
			int c = 0;
                                         
			int idx = 0;
			String p = URLCode.encode (payloadStr, 1, null, ".");
                                                          
			StringBuffer out = new StringBuffer (p.length ());
			StringBuffer work = new StringBuffer (gpt_chunk_size);
			do
			{
				// add next piece of the payload
				work.setLength (0);
				if ((p.length () - idx) <= gpt_chunk_size)
				{
					c = p.length () - idx;
					end = true;
				}
				else c = gpt_chunk_size;

				work.append (p.substring (idx, idx + c));


				// pad the last chunk to the full chunk size
				if (c != gpt_chunk_size)
				{
					int tx = (gpt_chunk_size - c);
					for (int ti = 0; ti < tx; ti++)
					{
						work.append ("+");
					}
					c = gpt_chunk_size;
				}

				idx += c;


				// do not split a %XX escape across chunks
				int li = work.toString ().indexOf ("%", (work.length () - 2));
				if (li != -1)
				{
					li = li - (work.length () - 2);
					work.append (p.substring (idx, idx + (li + 1)));
					idx += (li + 1);
				}


				if (work.length () > 0)
				{
					String ldi = "";
					if (first) first = false;
					else ldi = "&amp;n" + "=')\"" + GPT_IMAGE_STYLE + ">" + "\n";

					String istart = ldi + "<img alt=\"\" src=\"?p=" + parts + "&amp;d=";
					out.append (istart);
				

					int ll = gpt_line_len - istart.length ();
					int w_idx = 0;
					while ((work.length () - w_idx) > ll)
					{
						out.append (work.substring (w_idx, w_idx + ll) + "\n");

						w_idx += ll;
						ll = gpt_line_len;
					}

					out.append (work.substring (w_idx));	
					parts++;
				}
			}
			while (!end);

			// Add the "done signal"
			out.append ("&amp;n=')\"" + GPT_IMAGE_STYLE + ">" + "\n");
			
			if (GPTToken == null)
				out.insert (0, "\n" + "<img alt=\"\" src=\"?parts=" + parts + "\">" + "\n");

			byte[] uuid = null;
			if ( GPTToken != null )
				uuid = UUID.getBinaryUUID();
							
			fields.put (PARAM_GPT_BUTTON_PREFIX, "<input type=hidden name=gpt_msgid" + "\n" + "value='" + (uuid == null ? myMsgId : StringConversion.bytesToHexString(uuid)) + "'>" + "\n" + 
					"<input type=image name=gpt_submit alt=Submit style='width:130px;height:30px;background-color:0081bf;' src='?button=ok&");
			
			fields.put (PARAM_GPT_GOOGLE_BUTTON_PREFIX, "<input type=image name=google_submit alt=Google Sign-in style='width:130px;height:30px;background-color:0081bf;'"+ 
						"src='?button=google&");
			

			fields.put (PARAM_GPT_PAYLOAD, out.toString ());
							   
			String base;
			if (GPTToken != null)
				base = "pf/" + PayloadFragmentDescriptor.form (GPTToken, uuid, parts, gpt_chunk_size);
			else
			{
				log.warn ("Using msgId as payload fragment descriptor (deprecated)");
				base = "gpt/" + myMsgId;
			}

			fields.put ("gpt_base_href", "<base href='" + GPTBaseURL + "/envelopeopener/" + base + "/'>");
		}
		else
		{
			fields.put ("payload", payloadStr);
		}
        
        EnvelopeTextRecipients recipientEnvelopeText = null;
		
		if ( keyServerHost != null && hardenerName == null )
		{
			if (updateKeystore)
			{
				messageHash = "sha1=" + Base64Encoder.encodeAsString (PostXUtil.SHA1 (StringConversion.stringToBytes (payloadStr)));
				if (debugEnabled)
					log.debug("updating key server");
				recipientEnvelopeText =
				    updateKeystore(getSessionKey(), sendReadReceipt || getSendReturnReceipt (),
				    		myMsgId, fields, messageSize, attachmentCount, messageHash, parser != null ? parser.getLocale () : null);
			}
			fields.put("online", "true");
			features.add ("Polling");
		}
		else fields.put("offline", "true");

        if (recipientEnvelopeText == null)
        {
			Map map = new HashMap ();
			String[] recipients = EmailAddressUtils.toStringArray (EmailAddressUtils.removeDuplicates (rcpts, null), false);
			map.put (myLocale.toString (), recipients);
			recipientEnvelopeText = new EnvelopeTextRecipients (map);
        }

        Map localePreferences = recipientEnvelopeText.getRecipientLocalePreferences ();
        List<SecureDocument> envelopes = new ArrayList<SecureDocument> ();
        EnvelopeText envelopeText = recipientEnvelopeText.getEnvelopeText ();

        if (splitRecipients)
        {
	        for (Iterator localIter = localePreferences.entrySet ().iterator (); localIter.hasNext ();)
	        {
	        	Map.Entry localeMapEntry = (Map.Entry) localIter.next ();
	        	String localePref = (String) localeMapEntry.getKey ();
	        	Map localizedFields = createLocalizedFields (fields, uniqueRecip, localePref, envelopeText);
	        	Map contentTypeByDomain = splitRecipientsByDomain ((String[])localeMapEntry.getValue (), envelopeText);
		        for (Iterator ctIter = contentTypeByDomain.entrySet ().iterator (); ctIter.hasNext ();)
		        {
		        	Map.Entry ctMapEntry = (Map.Entry) ctIter.next ();
		        	String contentType = (String) ctMapEntry.getKey ();
		        	List recipients = (List) ctMapEntry.getValue ();
		        	envelopes.add (new SecureDocument (localePref,
		        		(String[])recipients.toArray (new String[recipients.size ()]),
		        		env.build (null, localizedFields, new Locale (localePref), features),
		        		contentType, envelopeText));
		        }
	        }
        }
        else
        {
        	Locale parserLocale;
        	String localePref = forcedLocale != null ? forcedLocale.toString () :
        		localePreferences.size () == 1 ? (String) localePreferences.keySet ().iterator ().next () :
        			(parserLocale = parser.getLocale ()) != null ? parserLocale.toString () :
        				envelopeText.getDefaultLocale ();
        	Map localizedFields = createLocalizedFields (fields, uniqueRecip, localePref, envelopeText);
        	String[] recipients = EmailAddressUtils.toStringArray (EmailAddressUtils.removeDuplicates (rcpts, null), false);
        	envelopes.add (new SecureDocument (localePref, recipients,
        		env.build (null, localizedFields, new Locale (localePref), features),
        		getContentType (envelopeText, recipients),
        		envelopeText));
        }

        return envelopes.toArray (new SecureDocument[envelopes.size ()]);
    }

    /**
     * Creates and returns localized fields based on the passed input.
     * @param fields  Original fields
     * @param uniqueRecip Unique recipient, or null
     * @param localePref Recipient locale as String
     * @param envelopeText Recipient envelope text
     * @return Localized fields
     * @throws AddressException Should not happen
     */
    private Map createLocalizedFields (Map fields, String uniqueRecip, String localePref, EnvelopeText envelopeText)
    throws AddressException
    {
        Map localizedFields = new HashMap (fields);
        localizedFields.put ("defaultLocale", localePref);
        localizedFields.put("userText", envelopeText.getEnvelopeTextAsJS(localePref));
        localizedFields.put("gInternalText", envelopeText.getLibraryTextAsJS(localePref));
        localizedFields.put("messageBarText", envelopeText.getMessageBarTextAsJS(localePref));
        localizedFields.putAll (envelopeText.getEnvelopeText (localePref));
        String useMobileAddress = (String)localizedFields.get("useMobileAddress");
        if (useMobileAddress != null)
        	localizedFields.put("useMobileAddress", useMobileAddress.replace("$[0]", getMobileAddress()));
        String gptButtonPrefix = (String) fields.get (PARAM_GPT_BUTTON_PREFIX);
        if (gptButtonPrefix != null) {
            localizedFields.remove (PARAM_GPT_BUTTON_PREFIX);
            localizedFields.put ("gpt_button", gptButtonPrefix + PARAM_LOCALE + "=" + localePref + "'>");
        }
        String gptGoogleButtonPrefix = (String) fields.get (PARAM_GPT_GOOGLE_BUTTON_PREFIX);
        if (gptGoogleButtonPrefix != null) {
            localizedFields.remove (PARAM_GPT_GOOGLE_BUTTON_PREFIX);
            localizedFields.put ("gpt_google_button", gptGoogleButtonPrefix + PARAM_LOCALE + "=" + localePref + "'>");
        }
        if (fields.containsKey (PARAM_GPT_PAYLOAD)) localizedFields.put (PARAM_GPT_PAYLOAD_LOCALE, "<img alt=\"\" src=\"?" + PARAM_LOCALE + "=" + localePref + "\">");
        Locale locale = new Locale (localePref);
        localizedFields.put("date", createDateTimeFormat(false, envelopeText, locale).format(curDate));
        localizedFields.put("time", createDateTimeFormat(true, envelopeText, locale).format(curDate));
        String s;
        if ((s = formatAddressesAsSelectOptions(false, (InternetAddress[]) parser.getRecipients(Message.RecipientType.TO), (InternetAddress[]) parser.getRecipients(Message.RecipientType.CC), uniqueRecip, envelopeText, localePref)) != null)
        	localizedFields.put("toSelect", s);
        return localizedFields;
    }

	private int getKeyHashAndSize(Map xform, String[] hash, int curKeySize)
	{
		// The same key hash and key size are used for the session key and the payload.
		// For AES, the long key hash is used if the key is longer than AES_KEY_SIZE bytes,
		// otherwise the key size is reduced to the key length.
		// For ARC4, SHA-1 is used if the key length is 20 or the current key size is at
		// most 20 (and the key size is reduced to the key length); otherwise SHA-256 is used.

		Object alg = xform.get ("algorithm");
		int len = ((Integer) xform.get ("keySize")).intValue () / 8;
		
		if ( alg.equals("AES") )
		{
			if (len > AES_KEY_SIZE)
				hash[0] = LONG_KEY_HASH;
			else if (len < curKeySize)
				curKeySize = len;
		}
		else
		{
			if (len == 20 || curKeySize <= 20)
			{
				hash[0] = DEFAULT_KEY_HASH;
				if (len < curKeySize)
					curKeySize = len;
			}
			else
				hash[0] = LONG_KEY_HASH;
		}
		return curKeySize;
	}

    /**
     * Sets the message bar template helper.
     * @param messageBarTemplateHelper the message bar template helper.
     */
    public void setMessageBarTemplateHelper(TemplateMessageHelper messageBarTemplateHelper)
    {
		if (log.isDebugEnabled())
			logSetting ("message bar template helper (deprecated)", m_messageBarTemplateHelper, messageBarTemplateHelper, false, false);

        m_messageBarTemplateHelper = messageBarTemplateHelper;
    }

    public void setMessageBarTemplateParameters(TemplateParameters messageBarTemplateParameters)
    {
		if (log.isDebugEnabled())
			logSetting ("message bar template parameters (deprecated)", m_messageBarTemplateParameters, messageBarTemplateParameters, false, false);

        m_messageBarTemplateParameters = messageBarTemplateParameters;
    }

	/**
	 * Sets the map containing the variables for the message bar template.
	 * @param variables the message bar variables.
	 */
	public void setMessageBarVariables (Map variables)
	{
		if (log.isDebugEnabled())
			logSetting ("message bar variables (deprecated)", m_messageBarVariables, variables, false, false);

		m_messageBarVariables = variables;
	}
	
	
	/**
	 * Return the data Base64 encoded, in single quotes, followed by the terminator.
	 * @param data the data to encode.
	 * @param eol the line ending (unused).
	 * @param term the terminator to append.
	 * @return the quoted Base64 string.
	 */
	private String formBase64String (byte[] data, String eol, String term) throws IOException
	{
		return "\'" + Base64Encoder.encodeAsString (data) + '\'' + term;
	}

	//
	//  Generate a block of random bytes using the algorithm specified for the
	//  specified operation and the size specified
	//
	private byte[] randomBytes(int algorithm, int size)
	{
		return CryptoUtils.randomBytes(algorithmNames[algorithm], new byte[size]);
	}

	private static String formatAddresses(InternetAddress[] addrs)
	{
        if (addrs == null)
            return null;
        return EmailAddressUtils.toString(addrs, true);
	}

	// Returns formatted addresses with personal names (if they exist).
	private static String formatAddresses(InternetAddress[] addrs, int max)
	{
		return formatAddresses(addrs, max, true);
	}

	private static String formatAddresses(InternetAddress[] addrs, boolean usePersonal)
	{
		if (addrs == null)
            return null;
        return formatAddresses(addrs, addrs.length, usePersonal);
	}
	// Returns formatted addresses with personal names (if they exist)
	// and if usePersonal is false, the email address only is returned.
	private static String formatAddresses(InternetAddress[] addrs, int max, boolean usePersonal) {
        if (addrs == null || max == 0)
			return null;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < max; i++) {
			if (i > 0)
				s.append(", ");
            String address = EmailAddressUtils.toString(addrs[i], usePersonal);
			s.append(address);
		}
		return getOriginalFrom(s.toString());
	}

	private static String getOriginalFrom(String from)
	{
		String key = " via CRES";
		String newFrom = from;

		if (newFrom != null &&  newFrom.contains (key))
		{
			if (newFrom.startsWith ("\""))
				newFrom = newFrom.substring (1);
			try
			{
				newFrom = (new InternetAddress (newFrom.replaceAll (key+".*",""))).toString ();
			}
			catch (AddressException e)
			{
				newFrom = from;
				log.error ("Error occurred: ", e);
			}
		}
		return newFrom;
	}

	private Map fixMessageBar(Map m_messageBarVariables) throws Exception
	{
		InternetAddress restoredFrom = new InternetAddress ();
		restoredFrom.setAddress ((String)m_messageBarVariables.get("from"));
		restoredFrom.setPersonal ((String)m_messageBarVariables.get("fromPersonal"));
		String originalFrom = getOriginalFrom(restoredFrom.toString ());
		restoredFrom = originalFrom == null ? new InternetAddress() : new InternetAddress (originalFrom);
		m_messageBarVariables.put ("from", restoredFrom.getAddress ());
		m_messageBarVariables.put ("fromPersonal", restoredFrom.getPersonal ());
		return m_messageBarVariables;
	}

	private final String TO_FIELD = "toField";
	private final String CC_FIELD = "ccField";

	static
	{
		int i;

		for (i = 0; i < operationNames.length; i++)
		{
			String s = operationNames[i];
			Integer I = new Integer (i);

			operationMap.put(s, I);
			operationMapIgnoreCase.put(s.toLowerCase(), I);
		}
	}

	private static TimeZone timeZoneGMT = TimeZone.getTimeZone ("GMT");
	
	/**
	 * Return a DateFormat for this builder that takes the locale, date format and time format into consideration.
	 * @param time true for the time format, false for the date format.
	 * @return a DateFormat that takes the locale, date format and time format into consideration.
	 */
	public DateFormat createDateTimeFormat(boolean time)
	{
		Locale myLocale = calculateLocale();
		DateFormat format;
		if (time)
		{
			format = timeFormat != null ? new SimpleDateFormat (timeFormat, myLocale) :
				DateFormat.getTimeInstance (DateFormat.LONG, myLocale);
		}
		else
		{
			format = dateFormat != null ? new SimpleDateFormat (dateFormat, myLocale) :
				DateFormat.getDateInstance (DateFormat.LONG, myLocale);
		}
		format.setTimeZone (timeZoneGMT);
		return format;
	}

	/**
	 * Return a DateFormat for this builder that takes the locale, date format and time format into consideration.
	 * @param time true for the time format, false for the date format.
	 * @param envelopeText the EnvelopeText providing the default formats.
	 * @param locale the recipient's locale.
	 * @return a DateFormat that takes the locale, date format and time format into consideration.
	 */
	public DateFormat createDateTimeFormat(boolean time, EnvelopeText envelopeText, Locale locale)
	{
		DateFormat format;
		if (time)
		{
			String formatStr = timeFormat;
			if (formatStr == null)
				formatStr = envelopeText.getEnvelopeText (locale, "SignatureTimeFormat");
			if (formatStr != null)
				format  = new SimpleDateFormat (formatStr, locale);
			else
				format = DateFormat.getTimeInstance (DateFormat.LONG, locale);
		}
		else
		{
			String formatStr = dateFormat;
			if (formatStr == null)
				formatStr = envelopeText.getEnvelopeText (locale, "SignatureDateFormat");
			if (formatStr != null)
				format  = new SimpleDateFormat (formatStr, locale);
			else
				format = DateFormat.getDateInstance (DateFormat.LONG, locale);
		}
		format.setTimeZone (timeZoneGMT);
		return format;
	}

	//
	//	Format select <option>'s for the To: and Cc: addresses.
	//
	private String formatAddressesAsSelectOptions (boolean usePersonal, InternetAddress[] toAddrs, InternetAddress[] ccAddrs, String selectedAddr, EnvelopeText text, String localePref)
	{
		StringBuffer s = new StringBuffer();
		int recipCount = 0;

        if (toAddrs != null)
            recipCount += toAddrs.length;
        if (ccAddrs != null)
            recipCount += ccAddrs.length;

        Locale locale = new Locale (localePref);

		for (int i = 0; i < 2; i++)
		{
			InternetAddress[] addrs = null;

			if (i == 0)
			{
				addrs = toAddrs;
				if (addrs != null)
					s.append ("\n<option value=\"_to\" id=\"text_" + TO_FIELD + "\">" + StringConversion.HTMLEscape (text.getEnvelopeText (locale, TO_FIELD)) + "</option>");
			}
			else
			{
				addrs = ccAddrs;
				if (addrs != null)
					s.append ("\n<option value=\"_cc\" id=\"text_" + CC_FIELD + "\">" + StringConversion.HTMLEscape (text.getEnvelopeText (locale, CC_FIELD)) + "</option>");
			}
			if (addrs == null) continue;
			
			Arrays.sort(addrs, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                   InternetAddress a1 = (InternetAddress) o1;
                   InternetAddress a2 = (InternetAddress) o2;
                   return a1.getAddress().compareToIgnoreCase(a2.getAddress());
                }
            });

			for (int j = 0; j < addrs.length; j++)
			{
				String addr = addrs[j].getAddress();
				boolean select = recipCount == 1;

				if (addr != null)
				{
					if (addr.equalsIgnoreCase(selectedAddr))
						select = true;
					addr = StringConversion.HTMLEscape (addr.trim());
				}

				String personal = addrs[j].getPersonal();
				if (personal != null)
					personal = StringConversion.HTMLEscape (EmailAddressUtils.quote (personal.trim()));

				StringBuffer display = new StringBuffer();
				s.append("\n<option value=\"").append(addr).append("\"");

				if (usePersonal && personal != null)
					display.append(personal).append(" &lt;").append(addr).append("&gt;");
				else
					display.append(addr);

				if (display.length() > 43)
				{
					display.replace (21, display.length () - 20, "...");
					s.append(" title=\"").append(addr).append("\"");
				}

				if (select)
				    s.append(" selected=\"selected\"");
				s.append(">&nbsp;&nbsp;&nbsp;&nbsp;").append(display).append("</option>");
			}
		}
		return s.toString();
	}

	/**
	* Generate a verifier based on the data, the algorithm and generate
	* a verifier with that prefixed with the data.
	**/
    private byte[] genVerifier (byte[] data, boolean keys, List features, Map algorithms)
	{
		int op;
		String alg;
		if (keys)
		{
			op = OPERATION_SESSION_KEY_VER;
			alg = ALGNAME_VERIFICATION_KEYS;
		}
		else 
		{
			op = OPERATION_PAYLOAD_VER;
			alg = ALGNAME_VERIFICATION_DATA;
		}
		String algName = algorithmNames[op];
		features.add(algName);
		if (!algName.equals(DEFAULT_ALGORITHMS[op][1]))
			algorithms.put(alg, algName);
		byte[] b = PostXUtil.digest(algName, data);
		return byteAppend(b, data);
	}

	private static byte[] byteAppend (byte[] a, byte[] b)
	{
		byte[] ret = new byte [a.length + b.length];
		System.arraycopy (a, 0, ret, 0, a.length);
		System.arraycopy (b, 0, ret, a.length, b.length);
		return ret;
	}

    private static byte[] rc4 (byte[] data, byte[] key, byte[] salt, int keySize, String digestName, int prerun)
	{
		ARC4 arc4 = new ARC4 (PostXUtil.digest(digestName, byteAppend(key, salt)), keySize, prerun);
		data = arc4.arraycrypt (data);
		arc4.wipe();
		return data;
	}

    private static byte[] RSAEncrypt(byte[] data, Key key) throws Exception {
        SecureRandom rand = null;
        Cipher c = Cipher.getInstance("RSA", "BC");
        c.init(Cipher.ENCRYPT_MODE, key, rand);
        try {
            data = c.doFinal(data);
        } catch (Exception e) {
            log.error("Bad RSA encryption", e);
            throw e;
        }
        return data;
    }

	private static byte[] sign(byte[] data, PrivateKey privateKey) throws Exception
	{
		byte[] dsha = PostXUtil.digest (LONG_KEY_HASH, data);
		String ts = String.valueOf(System.currentTimeMillis());
		String s = ts + '|' + StringConversion.bytesToString (dsha);
		return RSAEncrypt (StringConversion.stringToBytes (s), privateKey);
	}

    /**
     * Resolves the Locale for the builder.
     * @return the locale, or the default locale if none is set.
     */
    private Locale calculateLocale() {
        return locale == null ? defaultLocale : locale;
    }

	/**
	 * Encrypts the passed data with AES/CBC/PKCS5Padding using the JCE provider
	 * set up for this builder.
	 * @param encType the encryption type (e.g. "AES").
	 * @param key is the secret key as a byte[].
	 * @param IV the initialization vector to use.
	 * @param src is the source to encrypt.
	 * @return the encrypted source text.
	 * @exception Exception on error.
	 */
	private byte[] encryptWithJCE (String encType, byte[] key, byte[] IV, byte[] src) throws Exception
	{
		// Number of key bytes must be 16, 24 or 32. If the key size is
		// wrong, build a new key of the next valid size by appending
		// reversed, XOR'ed key bytes.
		int keyLen = key.length;
		if (keyLen != 16 && keyLen != 24 && keyLen != 32)
		{
		    // calculate and allocate AES key size
		    if (keyLen < 16)
		        keyLen = 16;
		    else
		    {
		        if (keyLen < 24)
		            keyLen = 24;
		        else
		            keyLen = 32;
		    }
		    byte[] AESKey = new byte[keyLen];

			int curLen = keyLen > key.length ? key.length : keyLen;
			int offset = 0;
			System.arraycopy (key, 0, AESKey, 0, curLen);
			while (curLen < keyLen)
			{
			    // calculate left part
			    int l = (keyLen - curLen);
			    
			    if (l > key.length)
			    {
			        l = key.length;
			    }
			    else
			    {
			        offset = (key.length - l) / 2;
			    }
			    // copy it
			    for (int i = 0, j = l - 1; i < l; i ++, j --)
			    {
			        AESKey [curLen + i] = (byte) (key [offset + j] ^ 0xA5);
			    }
			    curLen += l;
			}
			key = AESKey;
		}
		
		final String alg = "AES/CBC/PKCS5Padding";
		Cipher c = Cipher.getInstance (alg, providerName);
		log.debug ("Got Cipher \"" + c.getAlgorithm () + "\" provided by \"" + c.getProvider () + "\"");
		SecretKeySpec sks = new SecretKeySpec (key, "AES");
		IvParameterSpec iv = new IvParameterSpec(IV);
		try
		{
			c.init (Cipher.ENCRYPT_MODE, sks, iv);
		}
		catch (SecurityException e)
		{
			log.error ("AES encryption failed: " + e);
			log.error ("Unlimited strength encryption policy files not installed?");
			throw e;
		}
		return c.doFinal (src);
	}

	/**
	 * Create the map of values sent to the key server.
	 * @return the map containing values for the envelope.
	 * @throws AddressException 
	 */
	public Map createEncryptedMap() throws AddressException {
        return createEncryptedMap(getSessionKey(), getSendReturnReceipt(), getMessageID(), -1L, -1, null, null);
    }

    /**
	 * Create the map of values sent to the key server. The return receipt
	 * value is a logical OR of <code>sendReadReceipt</code> and the builder
	 * <code>getSendReturnReceipt()</code> flag.
	 * @param sendReadReceipt send an email upon open
	 * @return the map containing values for the envelope.
	 * @throws AddressException 
	*/
    private Map createEncryptedMap(byte[] sessionKey, boolean sendReadReceipt, String msgId, long messageSize, int attachmentCount, String messageHash, Locale locale) throws AddressException {
		Map map = new HashMap ();
		InternetAddress[] se = (InternetAddress[]) parser.getFrom ();

		InternetAddress fixedFrom = new InternetAddress (getOriginalFrom (se[0].toString ()));
		map.put ("se", fixedFrom.getAddress ());

		String sub = parser.getSubject ();
		if (sub != null)
			map.put ("sub", StringConversion.HTMLEscape(sub));

		// Send date
		map.put ("sd", Long.toString(System.currentTimeMillis()));

		if ( sessionKey == null )
		{
			sessionKey = getSessionKey ();
			if ( sessionKey == null )
				sessionKey = generateSessionKey();
		}
		map.put ("sk", StringConversion.bytesToString(sessionKey));
		map.put ("rr", Boolean.toString(sendReadReceipt || getSendReturnReceipt ()));
		map.put ("srk", StringConversion.bytesToString(secureReplyURLKey));
		map.put ("ed", String.valueOf(getExpirationDate ()));
		map.put ("rd", String.valueOf(getReadByDate ()));
        if (locale != null)
            map.put ("lp", locale);

		Set allRecips = new HashSet ();
		Set unclassifiedRecips = new HashSet ();
		String recipStr = generateRecipList (rcpts, allRecips, unclassifiedRecips, true);
		String toStr = generateRecipList ((InternetAddress[]) parser.getRecipients (Message.RecipientType.TO), allRecips, unclassifiedRecips, false);
		String ccStr = generateRecipList ((InternetAddress[]) parser.getRecipients (Message.RecipientType.CC), allRecips, unclassifiedRecips, false);

		if (StringConversion.hasContents (recipStr))
			map.put ("r", recipStr);
		if (StringConversion.hasContents (toStr))
			map.put ("to", toStr);
		if (StringConversion.hasContents (ccStr))
			map.put ("cc", ccStr);

		if (!unclassifiedRecips.isEmpty ())
		{
			Iterator iter = unclassifiedRecips.iterator ();
			boolean addSep = false;
			StringBuffer rcptList = new StringBuffer ();
			while (iter.hasNext ())
			{
				String addr = (String) iter.next ();
				if (addSep)
					rcptList.append (',');
				else
					addSep = true;
				rcptList.append (Base64Encoder.encodeAsString(addr));
			}
			map.put ("bcc", rcptList.toString ());
		}

		// If no message ID, pick a random ID
		if (msgId == null)
			msgId = UUID.getMessageID(locality);
		map.put ("m", msgId);
		map.put ("ms", Integer.toString(messageSensitivity));
		map.put ("v", "2");
		map.put ("action", "send");
		map.put ("skipr", Boolean.toString (getSkipRules ()));
		map.put ("ralg", algorithmNames[OPERATION_SESSION_KEY_GEN]);
		map.put ("f", "1");
		map.put ("s", "2");
		map.put ("nv", "5.3");
		map.put ("tr", getTrackingId());

		byte[] password = getSHAedKey ();
		if (password != null && password.length > 0)
			map.put ("k", "base64:sha1," + Base64Encoder.encodeAsString (password));
		if (lookupName != null && password == null)
			map.put ("l", lookupName);
		if (authenticationProviderName != null && password == null)
			map.put ("auth", authenticationProviderName);
		if (password == null && StringConversion.isEmpty (lookupName))
			map.put ("ul", "true");

		if (identity != null)
			map.put ("id", identity);

		StringBuffer bver = new StringBuffer (BUILDER_VERSION);
		bver.append("s=").append (getMessageSource()).append(";");
		String ct = getClientType();
		if (StringConversion.hasContents (ct))
			bver.append ("ct").append("=").append(ct);
		map.put ("bv", bver.toString());
		
		if (messageSize != -1)
			map.put ("msz", Long.toString(messageSize));
		if (attachmentCount != -1)
			map.put ("ac", Integer.toString(attachmentCount));
		if (messageHash != null)
			map.put ("hash", messageHash);
		
		return map;
	}
	
	private String generateRecipList(InternetAddress[] addrs, Set allRecips, Set unclassifiedRecips, boolean addAll)
	{
		if (addrs == null)
			return null;
		StringBuffer rcptList = new StringBuffer ();
		boolean addSep = false;
		for (int i = 0; i < addrs.length; i++)
		{
			String addr = addrs[i].getAddress ().trim ().toLowerCase ();
			if (addAll)
			{
				allRecips.add (addr);
				unclassifiedRecips.add (addr);
			}
			else
			{
				if (!allRecips.contains (addr))
					continue;
				unclassifiedRecips.remove (addr);
			}
			if (addSep)
				rcptList.append (',');
			else
				addSep = true;
			rcptList.append(Base64Encoder.encodeAsString(addr));
		}
		return rcptList.toString ();
	}

	/**
	 * Return a string representation for <code>map</code> in the format
	 * used for the key service.
	 * @param map the encrypted authentication information.
	 * @return a String suitable for sending to the key service.
	 */
	protected String encryptedMapToString(Map map)
	{
		return HashMapUtils.hashToString(map);
	}

	public Map encryptMap (Map encryptedMap, String msgId) throws Exception {
		Map params = new HashMap ();
		if (keyServerToken != null) {
            CryptoManager.addRandomSalt(params, keyServerToken, serverTokenAlias, msgId);
			String encryptedData = doEncryptMap (encryptedMap);
			params.put ("encryptedData", encryptedData);
			return params;
		}
		else
			throw new Exception ("Keyserver Token not specified. Required for encrypting Keyserver parameters");
	}

	protected String doEncryptMap(Map encryptedMap) throws Exception
	{
		return CryptoManager.encrypt(keyServerToken, "ARC4", encryptedMapToString(encryptedMap), false, true);
	}

	protected void setKeyServerParams(KeyServerClient req) {
		req.addParameter("v", "2");
		req.addParameter("action", "send");
	}

	private String getKeyServerURL() {
		String keyServerURL;
		try {
			keyServerURL = internalKeyServerURL == null ? KeyServerClient.toURL(keyServerHost) : internalKeyServerURL;
		} catch (MalformedURLException e) {
			log.error("Invalid key server URL configuration " + keyServerHost, e);
			keyServerURL = null;
		}
		return keyServerURL;
	}

	private EnvelopeTextRecipients updateKeystore (byte[] sessionKey, boolean sendReturnReceipt, String msgId, Map fields, long messageSize, int attachmentCount, String messageHash, Locale locale) throws KeyServerException
	{
        boolean permanent = false;
        long retStatus = -1;
        Map encryptedParams = null;
        Proxy proxy = null;

        EnvelopeTextRecipients envelopeText = null;
		try {
            proxy = getProxy();
			KeyServerClient req = internalKeyServerURL == null ?
				new KeyServerClient(keyServerHost, proxy, httpConnectionConfigFile, getHttpParameters(), "/keyserver/keyserver") :
				new KeyServerClient(new URL(internalKeyServerURL), proxy, httpConnectionConfigFile, getHttpParameters(), "/keyserver/keyserver");
			String mailFrom = (String) fields.get("from_email");
			if (mailFrom == null)
				throw new KeyServerException ("Sender address cannot be null", null, 30L, true);
            Map encryptedHashMap = createEncryptedMap (sessionKey, sendReturnReceipt, msgId, messageSize, attachmentCount, messageHash, locale);
            setKeyServerParams (req);
			String keyServerURL = getKeyServerURL();
            long keyServerAccountId;
            try {
                keyServerAccountId = Long.parseLong(accountId);
            }
            catch (NumberFormatException e) {
                keyServerAccountId = 1L;
            }
            req.addParameter("ltv", EnvelopeTextCache.getTextVersion(keyServerURL, keyServerAccountId));
            log.debug("encryptedHashMap keys = " + encryptedHashMap.keySet());
			encryptedParams = encryptMap (encryptedHashMap, msgId);
            req.addParameters (encryptedParams);
            log.debug("Build Envelope URL Request: " + req.getURLRequest());
			req.sendRequest();
			String message = req.getString ("message");
			if (log.isDebugEnabled())
	            log.debug("message = " + message);
			int status = req.getInt ("status", -1);
            retStatus = status;
        	if (status != 1 || log.isDebugEnabled ())
            	log.debug("status = " + status);
            String enrollmentURL = req.getString ("enrollLink");
            boolean recipEnrolled = req.getBoolean ("renroll",true);
            boolean senderEnrolled = req.getBoolean ("senroll",true);
            permanent = req.getBoolean("permanent", false);
            String recipientList = req.getString ("lr");
            if (recipientList != null)
            {
            	EnvelopeText text = EnvelopeTextCache.parse(keyServerURL, req.getString ("lt"));
                envelopeText = new EnvelopeTextRecipients(text, recipientList);
            }
			// save information about key server integration
            setEnrollmentURL(enrollmentURL);
            setSenderEnrolled(senderEnrolled);
            setRecipientEnrolled(recipEnrolled);
            if (status != 1)
            {
            	if (message == null)
            		throw new Exception("Failed to Update Keystore, status = " + status);
            	else
            		throw new Exception(message);
            }
            
		} catch (KeyServerException e1) {
			throw e1;
		} catch ( HttpConnectionException ex ) {
			Throwable cause = ex.getCause(); 
			if (ex.getErrorCode() == HttpConnectionException.ERR_REQUEST && cause != null && cause instanceof SocketTimeoutException && encryptedParams != null) {
				log.info("Caught SocketTimeoutException, telling keyserver to abort");
				try {
					KeyServerClient abortReq = internalKeyServerURL == null ?
						new KeyServerClient(keyServerHost, proxy, httpConnectionConfigFile, getHttpParameters(), "/keyserver/keyserver/abort") :
						new KeyServerClient(new URL(internalKeyServerURL), proxy, httpConnectionConfigFile, getHttpParameters(), "/keyserver/keyserver/abort");
					abortReq.addParameter("v", "2");
					abortReq.addParameter("action", "abort");
					abortReq.addParameters (encryptedParams);
					abortReq.sendRequest ();
				} catch (Exception ex2) {
					log.error("Failed to send keyserver abort request", ex2);
				}
            }
			throw new KeyServerException("HTTP Connection Exception", ex);
        }
        catch (Exception e)
		{
            throw new KeyServerException ("Failed to Update Keystore", e, retStatus, permanent);
        }
		return envelopeText;
	}

	private void logSetting (String title, boolean o, boolean n, boolean setMod, boolean sensitive)
	{
		logSetting (title, String.valueOf (o), String.valueOf (n), setMod, false, sensitive);
	}

	private void logSetting (String title, int o, int n, boolean setMod, boolean sensitive)
	{
		logSetting (title, String.valueOf (o), String.valueOf (n), setMod, false, sensitive);
	}

	private void logSetting (String title, String o, String n, boolean setMod, boolean sensitive)
	{
		logSetting (title, o, n, setMod, true, sensitive);
	}

	private void logSetting (String title, Object o, Object n, boolean setMod, boolean sensitive)
	{
		logSetting (title, o == null ? (String) null : o.toString (), n == null ? (String) null : n.toString (), setMod, true, sensitive);
	}

	private void logSetting (String title, Object[] o, Object[] n, boolean setMod, boolean sensitive)
	{
		String os = null;
		String ns = null;
		StringBuffer buf = new StringBuffer ();
		if (o != null)
		{
			buf.append ('[');
			int l = o.length;
			for (int i = 0; i < l; i++)
			{
				if (i > 0)
					buf.append (',');
				buf.append (o[i].toString ());
			}
			buf.append (']');
			os = buf.toString ();
		}
		if (n != null)
		{
			buf.setLength (0);
			buf.append ('[');
			int l = n.length;
			for (int i = 0; i < l; i++)
			{
				if (i > 0)
					buf.append (',');
				buf.append (n[i].toString ());
			}
			buf.append (']');
			ns = buf.toString ();
		}
		logSetting (title, os, ns, setMod, false, sensitive);
	}

	//
	//  Log a setting change at INFO if it modifies the builder, otherwise at DEBUG.
	//  Sensitive values are hidden.
	//
	private void logSetting (String title, String o, String n, boolean setMod, boolean quote, boolean sensitive)
	{
		Level l = null;
		if (setMod && log.isInfoEnabled ())
			l = Level.INFO;
		else if (log.isDebugEnabled ())
			l = Level.DEBUG;
		if (l != null)
		{
			StringBuffer msg = new StringBuffer ();
			String q = quote && !sensitive ? "\"" : "";
			String hidden = "<value hidden>";
			if (o == null)
			{
				if (n == null)
					msg.append ("leaving ").append (title).append (" null");
				else
					msg.append ("setting ").append (title).append (" to ").append (q).append (sensitive ? hidden : n).append (q);
			}
			else if (n == null)
				msg.append ("clearing ").append (title);
			else if (o.equals (n))
				msg.append ("leaving ").append (title).append (" ").append (q).append (sensitive ? hidden : o).append (q);
			else
				msg.append ("changing ").append (title).append (" from ").append (q).append (sensitive ? hidden : o).append (q).append (" to ").append (q).append (sensitive ? hidden : n).append (q);
			if (setMod)
				msg.append (", setting modified");
			log.log (l, msg.toString ());
		}
	}

	// Group recipients by the content type of their domain.
	private Map splitRecipientsByDomain (String[] recipients, EnvelopeText envelopeText)
	{
		Map domainMapping = new HashMap ();
		for (int i = 0; i < recipients.length; i++)
		{
			String contentType = envelopeText.getContentType (recipients[i]);
			List list = (List) domainMapping.get (contentType);
			if (list == null)
			{
				list = new ArrayList ();
				domainMapping.put (contentType, list);
			}
			list.add (recipients[i]);
		}
		return domainMapping;
	}

	// Return the content type shared by all recipients, or the default content type.
	private String getContentType (EnvelopeText envelopeText, String[] recipients)
	{
		String envelopeContentType = null;
		for (int i = 0; i < recipients.length; i++)
		{
			String contentType = envelopeText.getContentType (recipients[i]);
			if (envelopeContentType == null)
				envelopeContentType = contentType;
			else if (!envelopeContentType.equals (contentType))
			{
				envelopeContentType = null;
				break;
			}
		}
		if (envelopeContentType == null)
			envelopeContentType = envelopeText.getDefaultContentType ();
		return envelopeContentType;
	}
}
