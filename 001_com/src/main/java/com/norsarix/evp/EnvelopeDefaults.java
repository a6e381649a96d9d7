package com.norsarix.evp;

import java.util.Locale;

/**
 * An interface that describes the default values used by an encrypted message.
 */
public interface EnvelopeDefaults {

	/**
	 * default account id
	 */
	public static final long ACCOUNT_ID = 1L;

	/**
	 * whether messagebar is added
	 */
	public static final boolean ADD_MESSAGEBAR = false;

	/**
	 * default attachment name
	 */
	public static final String ATTACHMENT_NAME = "securedoc.html";

	/**
	 * attachment name when merged by parser
	 */
	public static final String parser_ATTACHMENT_NAME = null;

	/**
	 * default compression level used on the message content before it is encrypted.
	 */
	public static final int CRYPT_COMPRESSION = -1;

	/**
	 * date format string in clear
	 */
	public static final String DATE_FORMAT = null;

	/**
	 * time format in clear
	 */
	public static final String TIME_FORMAT = null;

	/**
	 * whether envelope session key is embedded in the envelope or encrypted by the user's key.
	 * true - session key is embedded in the envelope, false (default) - session key is encrypted by the
	 * user's key.
	 */
	public static final boolean EMBED_KEY_IN_ENVELOPE = false;

	/**
	 * the envelope profile to be used when creating a new envelope.
	 */
	public static final String ENVELOPE_PROFILE_NAME = null;

	/**
	 * the image profile to be used when displaying images.
	 */
	public static final String IMAGE_PROFILE_NAME = null;

	/**
	 * whether the envelope should be digitally signed
	 */
	public static final boolean ENVELOPE_SIGNED = false;

	/**
	 * base URL for GPT requests
	 */
	public static final String GPT_BASE_URL = null;

	/**
	 * default locale
	 */
	public static final Locale LOCALE = null;

	/**
	 * maximum number of bad passwords that can be entered
	 */
	public static final int MAX_BAD_PASSWORDS = 0;

	/**
	 * whether recipient menu is shown
	 */
	public static final boolean SHOW_RECIPIENT_MENU = true;

	/**
	 * default message sensitivity level
	 */
	public static final int MESSAGE_SENSITIVITY = 50;

    /**
     * message sensitivity level unknown
     */
    public static final int UNKNOWN_MESSAGE_SENSITIVITY = -1;

	/**
	 * default user name
	 */
	public static final String NAME = "";

	/**
	 * default compression level used on the message content when it is not encrypted
	 * (clear mode).
	 */
	public static final int PLAIN_COMPRESSION = -1;

	/**
	 * default prefix before attachment name
	 */
	public static final String PREFIX = "./";

	/**
	 * prefix when merged by parser
	 */
	public static final String parser_PREFIX = "";

	/**
	 * algorithm used to add additional randomness to the key generation process
	 */
	public static final String PRNG_ALGORITHM = null;

	/**
	 * amount of random data (in bytes)
	 */
	public static final int PRNG_SIZE = 0;

	/**
	 * whether reply is enabled
	 */
	public static final boolean REPLY_ENABLED = false;

	/**
	 * whether reply all is enabled
	 */
	public static final boolean REPLY_ALL_ENABLED = false;

	/**
	 * whether forward is enabled
	 */
	public static final boolean FORWARD_ENABLED = false;

	/**
	 * whether a return receipt should be sent
	 */
	public static final boolean SEND_RETURN_RECEIPT = false;

	/**
	 * whether rules should be skipped
	 */
	public static final boolean SKIP_RULES = false;

	/**
	 * whether applet (if applicable) should be suppressed in browsable open mode
	 */
	public static final boolean SUPPRESS_APPLET_FOR_OPEN = true;

	/**
	 * whether browser (if applicable) should be launched in open mode
	 */
	public static final boolean USE_BROWSER = false;

	/**
	 * default read notification date
	 */
	public static final String READ_NOTIFICATION_DATE = null;

	/**
	 * default expiration date
	 */
	public static final String EXPIRATION_DATE = null;

	/**
	 * value meaning the message never expires
	 */
	public static final long NO_EXPIRATION_DATE = 0L;

	/**
	 * value meaning no expiration date is available
	 */
	public static final long EXPIRATION_DATE_UNAVAILABLE = -1L;

	/**
	 * whether or not to open the attached envelope in the same browser window.
	 */
	public static final boolean OPEN_IN_SAME_WINDOW = false;

	/**
	 * the user's key name to use for the 'remember me' function
	 */
	public static final String USER_KEY_NAME = null;

	/**
	 * whether or not the session key is cached on the user's computer.
	 */
	public static final boolean CACHE_SESSION_KEY = false;

	/**
	 * whether or not the cached session key is stored encrypted. used in conjunction
	 * with CACHE_SESSION_KEY.
	 */
	public static final boolean ENCRYPT_CACHED_SESSION_KEY = false;

	/**
	 * whether or not script is used.
	 */
	public static final boolean USE_SCRIPT = true;

	/**
	 * whether the single sign on feature should be enabled.
	 */
	public static final boolean USE_SSO = false;

	/**
	 * whether to use the GET method for GPT requests, otherwise POST.
	 */
	public static final boolean USE_GET_FOR_GPT = true;

	/**
	 * whether open offline checkbox is visible to the recipient
	 */
	public static final boolean OPEN_OFFLINE_CHECKBOX = false;

	/**
	 * whether remember user-key checkbox is visible to the recipient
	 */
	public static final boolean REMEMBER_USER_KEY_CHECKBOX = false;

	/**
	 * whether remember envelope-key checkbox is visible to the recipient
	 */
	public static final boolean REMEMBER_ENVELOPE_KEY_CHECKBOX = false;

	/**
	 * whether remember-me checkbox is visible to the recipient
	 */
	public static final boolean REMEMBER_ME_CHECKBOX = false;

	/**
	 * whether PSP checkbox is visible to the recipient
	 */
	public static final boolean ENABLE_PSP_CHECKBOX = false;

	/**
	 * whether auto open checkbox is visible to the recipient
	 */
	public static final boolean AUTO_OPEN_CHECKBOX = false;

    /**
     * MIME type of plain text
     */
    public static final String TEXT_PLAIN = "text/plain";

}
