/*
 * Gathers the shared constants of the keystore code. It holds numeric codes for envelope states,
 * recipient kinds, open sources, sensitivity levels and status bits, and the short string names
 * used for request parameters, actions, session attributes, enrollment fields and feature keys.
 * The only code that runs is the static initialiser, which builds KEYSTORE_COLUMN_INDEX as a
 * read-only reverse lookup over KEYSTORE_COLUMN_NAMES. Apart from that public array, nothing here
 * holds mutable state.
 */
package com.norsarix.keystore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static. Reading the int and String constants does not initialise the class,
 * because the compiler inlines compile-time constants into the caller; only the first use of
 * KEYSTORE_COLUMN_NAMES or KEYSTORE_COLUMN_INDEX runs the static block.
 */
public class KeystoreConstants
{

    /**
     * Minus one lies outside the state codes 1 to 13, so it can mark a value that matched none of
     * them without clashing with a real state.
     */
    public static final int STATE_UNKNOWN = -1;

    /** envelope states */
    public static final int STATE_VIEWING_ENVELOPE            = 1;
    /**
     * The state codes run consecutively from 1 through 13 with no gaps or repeats, so any value
     * below 1 or above 13 names no state.
     */
    public static final int STATE_OPENING_ENVELOPE            = 2;
    public static final int STATE_SAVING_ENVELOPE             = 3;
    public static final int STATE_VERIFYING_ENVELOPE          = 4;
    public static final int STATE_VIEWING_PAYLOAD             = 5;
    public static final int STATE_VERIFIED_ENVELOPE_SUCCESS   = 6;
    public static final int STATE_VERIFIED_ENVELOPE_FAILURE   = 7;
    public static final int STATE_IDENTIFY_RECIPIENT          = 8;
    public static final int STATE_POLL_RESULT                 = 9;
    public static final int STATE_ECHO                        = 10;
    public static final int STATE_UNPOLL                      = 11;
    public static final int STATE_OPENING_SSO_ENVELOPE        = 12;
    public static final int STATE_UPDATE_LOCALE               = 13;

    /** envelope actions */
    public static final String ACTION_OPEN            = "open";
    /**
     * The eight action names are all distinct lower-case words, so one action value selects at
     * most one of them.
     */
    public static final String ACTION_SEND            = "send";
    public static final String ACTION_NOOP            = "noop";
    public static final String ACTION_ABORT           = "abort";
    public static final String ACTION_GET_VERSION     = "getversion";
    public static final String ACTION_GET_INFO        = "getinfo";
    public static final String ACTION_SET_INFO        = "setinfo";
    public static final String ACTION_GET_LOCALIZED_TEXT = "getlocalizedtext";

    /**
     *  Keystore operation flags.
     */
    public static final int FLAG_NONE            = 0;
    /**
     * FLAG_NONE is zero and FLAG_NEED_SESSION_KEY is the single bit 1. A flags value of 0
     * therefore carries no option, and (flags & FLAG_NEED_SESSION_KEY) != 0 isolates this one
     * whatever else is set.
     */
    public static final int FLAG_NEED_SESSION_KEY= 1;

    /**
     * The ID field. The primary key of the database.
     */
    public static final int KEYSTORE_MSG_ID = 1; 

    /**
     * The recipients field in the database.
     */
    public static final int KEYSTORE_TO = 2;

    /**
     * The from field in the database.
     */
    public static final int KEYSTORE_FROM = 3;

    /**
     * The subject field in the database.
     */
    public static final int KEYSTORE_SUBJECT = 4;

    /**
     * The timestamp field in the database.  This is the time this
     * message was put into the database.
     */
    public static final int KEYSTORE_TIMESTAMP = 5;


    /**
     * The random key field.
     */
    public static final int KEYSTORE_RANDOM_KEY     = 6;  

    /**
     * The password field.
     */
    public static final int KEYSTORE_PASSWORD = 7;
   

    /**
     * The keystore status field
     */
    public static final int KEYSTORE_STATUS = 8;

    /**
     * The keystore num tries field
     */
    public static final int KEYSTORE_NUM_TRIES = 9;

    /**
     * The receipt request status
     */
    public static final int KEYSTORE_RR_STATUS = 10;

    /**
     * The number of times a current receipt has been sent.
     */
    public static final int KEYSTORE_RR_COUNT  = 11;

    /**
     * Keystore column names, indexed by column number.
     */
    public static final String[] KEYSTORE_COLUMN_NAMES = new String[] { null, "statusLocked", "to", "subject", "createDate", "lastOpenDate", "expiryDate", "from", "statusMsg", "lastModifiedDate" };
    private static final String KEYSTORE_STATUS_MAP = "Keystore Status";

    /** recipient types */
    public static final int RECIPIENT_UNKNOWN = -1;
    /**
     * Recipient kinds run from 1 to 4, with TO, CC and BCC first and FROM last; RECIPIENT_UNKNOWN
     * at -1 stays outside that range.
     */
    public static final int RECIPIENT_TO      =  1;
    public static final int RECIPIENT_CC      =  2;
    public static final int RECIPIENT_BCC     =  3;
    public static final int RECIPIENT_FROM    =  4;


    /**
     * The status field of the keystore.
     */
    public static final int KEYSTORE_RR_FIRST_OPENED = 1;
    /**
     * The three status values are distinct powers of two (1, 2, 4), so they combine in one int
     * without ambiguity. For example, 1 | 4 = 5 records a first open and a sent unread
     * notification, and 5 & KEYSTORE_ACTIVATE_RECIPIENT is 0, showing that bit unset.
     */
    public static final int KEYSTORE_ACTIVATE_RECIPIENT = 2;
    public static final int KEYSTORE_UNREAD_NOTIFICATION_SENT =4;
    
    
  
    /**
     * The polling results field
     */
    public static final String KEYSTORE_POLL_RESULTS ="px_results";
    /**
     * Shares the px_results stem with KEYSTORE_POLL_RESULTS but adds a _client suffix, so the two
     * names never compare equal.
     */
    public static final String KEYSTORE_POLL_RESULTS_CLIENT = "px_results_client";

    /**
     * The authentication buffer field (auth buffer is blob)
     * that should correspond to a particular identity field.
     * 
     */
    public static final String KEYSTORE_AUTH_ATTRIBUTE = "auth";

    /**
     * KEYSTORE_ID, PARAM_IDENTITY and SESSION_SENDER_ID all hold the string id, yet they are
     * separate constants, so editing one leaves the others unchanged.
     */
    public static final String KEYSTORE_ID   ="id";

    /**
     * Maps each column name in KEYSTORE_COLUMN_NAMES to its array position as an Integer, for
     * example "to" to 2 and "lastModifiedDate" to 9. Because the Map is raw, callers must cast the
     * value, and a name not in the array gives null.
     */
    public static final Map KEYSTORE_COLUMN_INDEX;

    /** mappings of sensitivity values */
    public static final int MSG_SENSITIVITY_LOW    =  0;
    /**
     * Sensitivity rises with the number: 0, then 10, then 50. A test such as level >=
     * MSG_SENSITIVITY_MEDIUM therefore holds for both medium and high.
     */
    public static final int MSG_SENSITIVITY_MEDIUM = 10;
    public static final int MSG_SENSITIVITY_HIGH   = 50;

    public static final String UNDEFINED           = "undefined"; // nr param default value

    // envelope query params
    public static final String PARAM_ACTION        = "action";
    /**
     * Several parameter constants share one value: PARAM_AUTHPROVIDER and PARAM_AUTH_OBJECT are
     * both "auth", and PARAM_DATETIME and PARAM_SENDDATE_STRING are both "d". Wherever they are
     * used as keys, each pair therefore names the same parameter.
     */
    public static final String PARAM_ACCOUNT_ID    = "aId";
    public static final String PARAM_ADDSENDER_RECORD = "adds";
    public static final String PARAM_AUTHPROVIDER  = "auth";
    public static final String PARAM_AUTHSERVER    = "aus";
    public static final String PARAM_AUTH_OBJECT   = "auth";
    public static final String PARAM_CACHEKEY      = "ck";
    public static final String PARAM_DATETIME      = "d";
    public static final String PARAM_ENABLE_PSP    = "epsp";
    public static final String PARAM_ENCRYPTED_DATA= "encryptedData";
    public static final String PARAM_ENCRYPTKEY    = "srk";
    public static final String PARAM_ENROLL_NOTIFY = "snot";
    public static final String PARAM_EXPIRYDATE    = "ed";
    public static final String PARAM_FLAGS         = "f";
    public static final String PARAM_FORGOT_PASSWORD_LINK = "fpl";
    public static final String PARAM_HELP_LINK     = "hl";
    public static final String PARAM_HELP_IMAGE    = "hi";
    public static final String PARAM_IDENTITY      = "id"; 
    public static final String PARAM_JAVASCRIPT    = "j";
    public static final String PARAM_JAVASCRIPT_ALERT = "ja";
    public static final String PARAM_JAVASCRIPT_CALLBACK = "jc";
    public static final String PARAM_JAVASCRIPT_CALLBACK_ARGUMENTS = "jca";
    public static final String PARAM_LOOKUPNAME    = "l";
    public static final String PARAM_LOCK          = "lk";
    public static final String PARAM_MESSAGEID     = "m";
    public static final String PARAM_NO_RESPONSE   = "nr";
	public static final String PARAM_OPEN_EVENT    = "evt";
    public static final String PARAM_PASSPHRASE_LINK = "ppl";
	public static final String PARAM_PREV_DURATION = "prd";
	public static final String PARAM_PREV_NUMBER   = "prn";
    public static final String PARAM_QUERYSTRING   = "as";
    public static final String PARAM_PASSWORD      = "password";
    public static final String PARAM_READBYDATE    = "rd";
    public static final String PARAM_RECIPLIST     = "r";
    public static final String PARAM_REFERER       = "ref";
    public static final String PARAM_REMEMBER_ME   = "rm";
    public static final String PARAM_SECURE_REPLY_ALG = "sra";
    public static final String PARAM_SELECTED_USER = "su";
    public static final String PARAM_DATE_FORMAT   = "df";
    public static final String PARAM_TIME_FORMAT   = "tf";
	public static final String PARAM_SENDDATE      = "sd";
	public static final String PARAM_SENDDATE_STRING = "d";
	public static final String PARAM_SENDEREMAIL   = "se";
	public static final String PARAM_SENDRR        = "rr";
	public static final String PARAM_SENSITIVITY   = "ms";
    public static final String PARAM_SESSIONKEY    = "sk";
	public static final String PARAM_SHA_SESSIONKEY = "rsha";	
    public static final String PARAM_SIGNATURE     = "sn";
    public static final String PARAM_SKIPRULES     = "skipr";
	public static final String PARAM_SOURCE        = "src";
    public static final String PARAM_STATE         = "s";
    public static final String PARAM_STATUS        = "st";
    public static final String PARAM_STATUS_MESSAGE= "sm";
	public static final String PARAM_SUBJECT       = "sub";
    public static final String PARAM_TOKENALIAS    = "ta";
    public static final String PARAM_TRACKINGID    = "tr";
    public static final String PARAM_UPDATE_POLL   = "poll";
    public static final String PARAM_USE_DEFAULT_LOOKUP   = "ul";
    public static final String PARAM_CLIENT_TYPE   = "ct";
    //"Client Type".
    public static final String PARAM_USERKEY       = "k";
    public static final String PARAM_ADMIN_EMAIL   = "e";
    public static final String PARAM_VERSION       = "v";
    public static final String PARAM_VERSION_VALUE = "2";
    public static final String PARAM_SSO = "sso";
    public static final String PARAM_SESSION_ID = "SessionId";
    public static final String PARAM_STATUS_MSG = "statusMsg";


    // user payload params
    public static final String PARAM_START_AT      = "sa";
    public static final String PARAM_NUM_RESULTS   = "max";
    public static final String PARAM_ASCENDING     = "asc";
    public static final String PARAM_SORT_BY       = "sb";
    public static final String PARAM_FIRST_NAME    = "fn";
    public static final String PARAM_LAST_NAME     = "ln";
    public static final String PARAM_TIMEZONE_NAME = "tzn";
    public static final String PARAM_TIMEOFFSET_MINUTES = "tomn";
    public static final String PARAM_SECURE_QUESTIONS = "sqq";
    public static final String PARAM_SECURE_ANSWERS   = "sqa";
    public static final String PARAM_TRAFFIC_KEY   = "trafficKey";

    // javascript callback params
    public static final String PARAM_APP_NAME              = "na";
    public static final String PARAM_JAVA_ENABLED          = "nj";
    public static final String PARAM_JAVASCRIPT_ENABLED    = "njs";
    public static final String PARAM_LANGUAGE              = "nl";
    public static final String PARAM_LOCALE_PREFERENCE     = "lp";
    public static final String PARAM_PLATFORM              = "np";
    public static final String PARAM_USER_AGENT            = "nu";
    public static final String PARAM_APP_VERSION           = "nv";
    public static final String PARAM_KEYSEPARATOR          = "ks";
    public static final String PARAM_KEYCASEINSENSITIVE    = "kci";
    public static final String PARAM_FROM                  = "fr";
    public static final String PARAM_TO                    = "to";

    // banner visibility params
    public static final String PARAM_SHOW_OPENBUTTON  = "s_ob";
    /**
     * All the banner visibility keys carry an s_ prefix except PARAM_USERKEYNAME,
     * PARAM_KEYSERVERURL and PARAM_KEYSERVERKEYHASH, which sit in this group without it.
     */
    public static final String PARAM_SHOW_SAVEBUTTON  = "s_sb";
    public static final String PARAM_SHOW_OPENONLINE  = "s_oo";
    public static final String PARAM_SHOW_WRONGADDRESS= "s_wa";
    public static final String PARAM_SHOW_REMEMBERME  = "s_rm";
    public static final String PARAM_SHOW_ENABLEPSP   = "s_epsp";
    public static final String PARAM_SHOW_CACHEUSERKEY= "s_uk";
    public static final String PARAM_USERKEYNAME      = "ukn";
    public static final String PARAM_SHOW_CACHESESSIONKEY = "s_sk";
    public static final String PARAM_SHOW_OPENOFFLINE = "s_ek";
    public static final String PARAM_SHOW_AUTOOPEN    = "s_ao";
    public static final String PARAM_KEYSERVERURL     = "ksu";
    public static final String PARAM_KEYSERVERKEYHASH = "kskh";

    // passsword dialog params
    public static final String PARAM_PASSWORD_MAXLEN  = "p_ml";
    /**
     * The password dialog keys share the p_ prefix, which keeps them distinct from PARAM_PASSWORD,
     * whose value is the plain word password.
     */
    public static final String PARAM_PASSWORD_OBSCURE = "p_o";
    public static final String PARAM_PASSWORD_NAME    = "p_n";
    public static final String PARAM_PASSWORD_SIZE    = "p_s";
    public static final String PARAM_PASSWORD_TITLE   = "p_t";

    // window params
    public static final String PARAM_HEIGHT                = "height";
    public static final String PARAM_WIDTH                 = "width";

    // keystore auth params
    public static final String PARAM_OPEN_ONLINE    = "oo";
    public static final String PARAM_SLEEP_INTERVAL = "slp";
    public static final String PARAM_ECHO_PARAM     = "ep";
    public static final String PARAM_CACHE_FLAGS    = "cf";
    public static final String PARAM_RANDOM_ALGORITHM = "ralg" ;
	


    // max number of keys to delete by one bulk delete
    public static final int DEFAULT_MAX_KEYS_AMOUNT_FOR_DELETE = 10000 ;

    // keystore auth result params
    public static final String PARAM_LOCALIZED_TEXT_ID = "ltv";

    // localized text query param
    public static final String PARAM_LOCALIZED_TEXT  = "lt";
    /**
     * Localized text uses lt for the request and lr for its recipients, while
     * PARAM_LOCALIZED_TEXT_ID (ltv) is listed among the auth result keys.
     */
    public static final String PARAM_LOCALIZED_TEXT_RECIPIENTS = "lr";

    // app info
    public static final String PARAM_LOCATION          = "location";
    public static final String PARAM_PASSWORD_EXPIRED  = "pswdExpLink";
    public static final String PARAM_ENROLL            = "enrollLink";
	public static final String PARAM_GOOGLE_ENROLL	   = "googleEnrollLink";
    public static final String PARAM_SUSPENSION_EXPIRY = "suspensionExpiry";
    public static final String PARAM_URL = "url";
	public static final String PARAM_PASSWORD_FORGOT   = "pswdForgotURL";
	
	// recipient list params
	public static final String PARAM_TO_RECIPS         = "to";
	/**
	 * PARAM_TO_RECIPS holds "to", the same string as PARAM_TO in the callback group, so either
	 * constant yields the same key.
	 */
	public static final String PARAM_CC_RECIPS         = "cc";
	public static final String PARAM_BCC_RECIPS        = "bcc";
	
	public static final String PARAM_BUILDER_VERSION   = "bv";
	public static final String PARAM_MESSAGE_SIZE      = "msz";
	public static final String PARAM_ATTACHMENT_COUNT  = "ac";
	public static final String PARAM_MESSAGE_HASH      = "hash";
	
    /**
     * Runs once, during class initialisation, after KEYSTORE_COLUMN_NAMES is set, because static
     * initialisers and field initialisers execute in textual order. Moving this block above the
     * array declaration would not compile, since reading the array by its simple name there is an
     * illegal forward reference.
     */
    static
    {
        Map temp = new HashMap();
        // Starts at 1 because slot 0 of the array is null. With nine names at positions 1 to 9,
        // the map ends with nine entries and never holds a null key.
        for( int i = 1; i < KEYSTORE_COLUMN_NAMES.length; i++ )
        {
            // A repeated name would overwrite its earlier position. All nine names are distinct,
            // so each keeps its own index, and new Integer allocates a fresh boxed value per
            // entry.
            temp.put( KEYSTORE_COLUMN_NAMES[i], new Integer( i ) );
        }
        // The wrapper makes put, remove and clear throw UnsupportedOperationException, so the
        // public map stays as built. The array itself remains writable, and later edits to it are
        // not reflected in the map.
        KEYSTORE_COLUMN_INDEX = Collections.unmodifiableMap( temp );
    }

    /**
     * SESSION_TRAFFIC_KEY ("TrafficKey") differs only in case from PARAM_TRAFFIC_KEY
     * ("trafficKey"), so a case-sensitive comparison treats them as different names.
     */
    public static final String SESSION_SENDER_ID = "id";
    public static final String SESSION_TRAFFIC_KEY = "TrafficKey";
    public static final String SESSION_REQUEST_NUMBER = "num";
    public static final String SESSION_ORIGINATING_MESSAGE_ID = "msgId";

	// enroll parameters
	public static final String ENROLL_UUID = "erlUUID";
	public static final String ENROLL_ACTIVATION_SENDER_EMAIL = "actSndEmail";
	public static final String ENROLL_STAGE = "erlStg";
	public static final String ENROLL_PASSPHRASE = "psphs";
	public static final String ENROLL_PASSPHRASE_ENABLED = "psphse";
	public static final String ENROLL_IS_ONE_CLICK = "oneclick";
	public static final String ENROLL_SEC_QUESTION = "secqus";
	public static final String ENROLL_SEC_ANSWER = "secans";
	
	
    // open source enumerations

    public static final int SOURCE_UNKNOWN = 0;
    /**
     * Open sources are numbered 0 to 8 in one unbroken run, with 0 standing for unknown; the state
     * and recipient codes use -1 for that instead.
     */
    public static final int SOURCE_ENVELOPE = 1;
    public static final int SOURCE_AUTH_FRAME = 2;
    public static final int SOURCE_EXPLICIT_ONLINE_OPEN = 3;
    public static final int SOURCE_IMPLICIT_ONLINE_OPEN = 4;
    public static final int SOURCE_MDS = 5;
    public static final int SOURCE_PLUGIN_OUTLOOK = 6;
    public static final int SOURCE_PLUGIN_NOTES = 7;
	public static final int SOURCE_PLUGIN_GROUPWISE = 8;

	// keystore status message
    public static final String KEYSTORE_RECIP_RESET_MSG = "Your account has been reset." ;

	// keystore publication delay params
    public static final int KEYSTORE_DEFAULT_DELAY = 100 * 1000 ;
    /**
     * All four delay values are written in the same unit as products of 1000. The default,
     * 100*1000, is 100000; the bounds are 1000 and 5000, so the minimum stays below the maximum;
     * the total, 1200000, is 1200*1000, twelve times the default.
     */
    public static final int KEYSTORE_MIN_INTERVAL  = 1 * 1000 ;
    public static final int KEYSTORE_MAX_INTERVAL  = 5 * 1000 ;
    public static final int KEYSTORE_TOTAL_INTERVAL= 1200000 ;
	
	public static final String TIME_ZONE_ID        = "TimeZoneId";
	public static final String TIME_FORMAT         = "TimeFormat";
    public static final String USER_LOCALE         = "locale";
    public static final String GOOGLE_LOGIN        = "googleLogin";
    public static final String GOOGLE 			   = "google";

    // verification URL property name and its default value

    public static final String VERIFICATION_URL_PROPERTY = "verify.res.cisco.com";
    /**
     * The property name is the bare host of this default value, which adds the https scheme in
     * front.
     */
    public static final String DEFAULT_VERIFICATION_URL = "https://verify.res.cisco.com";

    public static final String BCE_CONFIG_USER_ID = "userId";
    public static final String BCE_CONFIG_ACCT_ID = "acctId";
    public static final String BCE_CONFIG_SIGN_EXIST = "signExist";
    public static final String BCE_CONFIG_SIGNER_ID = "signerId";
    public static final String BCE_CONFIG_XML = "BCEConfig";
    public static final String BCE_CONFIG_HASH = "hash";
    public static final String BCE_CONFIG_TOKEN = "tokenValue";
    public static final String SAML_RESPONSE = "saml_response";

    /**
     * Most feature keys share the feature. prefix; VERSION_CRES and the two sensitivity bounds use
     * other names.
     */
    public static final String VERSION_CRES = "version";
    public static final String VERSION_GET_MESSAGE_INFO = "feature.getinfo";
    public static final String VERSION_SET_MESSAGE_INFO = "feature.setinfo";
    public static final String VERSION_APP_INFO_IMAGE = "feature.appInfoImage";
    public static final String VERSION_SAML_VERSION = "feature.SAML";
    public static final String VERSION_READ_BY_NOTIFICATION_ENABLED = "feature.readByEnabled";
	public static final String VERSION_DECRYPT_ONLY_SECURE_REPLY = "feature.decryptOnlySecureReply";
    public static final String VERSION_MIN_SENSITIVITY = "sensitivity.min";
    public static final String VERSION_MAX_SENSITIVITY = "sensitivity.max";
    public static final String VERSION_LOCALIZED_TEXT = "feature.localizedText";
    
}
