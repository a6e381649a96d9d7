package com.norsarix.util;

/**
 *
 * <p>This class provides constants for well known PostX header names.</p>
 *
 */
public class PostXHeaderConstants {

    /**
     * Every constant here starts with this prefix except REG_ENV, so selecting headers by this
     * prefix misses that one. These are compile-time constants, so code using them holds the value
     * itself; after changing one, recompile every user.
     */
    public static final String HEADER_PREFIX = "X-PostX-";

 /**
  * SEND_CLEAR and SEND_SECURE are distinct header names, so a message can carry both.
  */
 public static final String SEND_CLEAR = "X-PostX-NoSecure";

 public static final String SEND_SECURE = "X-PostX-Secure";

 /** Secure Reply. Headers for reply originated from a certificate holder.
  */ 
 public static final String SECURE_REPLY = "X-PostX-SecureReply";

 /**
  * Pseudo-header used to indicate that a sent message is being bounced back
  * for some reason.
  */
 public static final String SECURE_RESPONSE = "X-PostX-SecureResponse";

 /** The Message ID is the boundary "post-{$first three bytes of the session key}"
  */
 public static final String MESSAGE_ID = "X-PostX-Message-ID";

 public static final String MESSAGE_SENSITIVITY = "X-PostX-Message-Sensitivity";

 public static final String SAVE_SEPARATE_COPY = "X-PostX-SaveSeparateCopy";

 /**
  * Header names only. The format of each value is settled by the code that writes and reads it.
  */
 public static final String TRACKING_ID = "X-PostX-Tracking-ID";

 public static final String RESEND = "X-PostX-Resend";

 public static final String SHAED_KEY = "X-PostX-SHAedKey";

 public static final String SESSION_KEY = "X-PostX-SessionKey";

 public static final String ENCRYPTED_KEY = "X-PostX-Encrypted-Key";

 public static final String KEY = "X-PostX-Key";

 public static final String BODY_FILE = "X-PostX-BodyFile";

 public static final String BODY_FILE_ENCODING = "X-PostX-BodyFileEncoding";

 /**
  * BODY_FILE, BODY_FILE_ENCODING and BODY_FILE_FIELDS are separate headers sharing one stem. A
  * prefix match on BODY_FILE would catch all three.
  */
 public static final String BODY_FILE_FIELDS = "X-PostX-BodyFileFields";

 public static final String FLAGS = "X-PostX-Flags";

 public static final String PK3I = "X-PostX-PK3I";

 public static final String NOTIFICATION_EMAIL = "X-PostX-NotificationEmail";

 public static final String USER_ID = "X-PostX-UserID";

 /** header added to activation to mark it as an
  * envelope to activate and not as an old style
  * guv enrollment message
  */
 public static final String ACTIVATION_ENVELOPE = "X-PostX-ActivationEnvelope";

 /** header added to user enrollment messages in order to communicate
  * the mailbox address when the message is sent to a shared mailbox.
  */
 public static final String MAILBOX_ADDRESS = "X-PostX-MailboxAddress";

 public static final String ENROLL_PSWD = "X-PostX-EnrollPswd";

 public static final String ENROLL_CERT = "X-PostX-EnrollCert";

 /** Tracking point for PostX servers. Option values are XDK - journaling
  * envelope is sent to PostX servers, XTS - PostX server should do tracking,
  * GENERAL - All servers should do tracking. ( Gateway server should look for
  * this value and set its tracking level to GENERAL, but should pass the value
  * to the applet, if it is a secure email).
  */
 public static final String TRACK = "X-PostX-Track";

 /**
  * The Java name differs from the header text, which ends in "Token". Search by the value when
  * tracing where it is read.
  */
 public static final String TOKEN_ALIAS = "X-PostX-Token";

 public static final String ACCOUNTID = "X-PostX-AccountId";

 /** Header used by AVS toadapt a double-click message into a literal response.
  */
 public static final String SUPPRESS_APPLET_FOR_OPEN = "X-PostX-Suppress-Applet-For-Open";

 public static final String ENROLL_PGP = "X-PostX-EnrollPGP";

 public static final String ENROLL_NOTIFICATION = "X-PostX-EnrollNotification";

 /** Specifies the encoding for any attachments passed in, options are
  * PGP, NONE, or encoded to a specific format, i.e. Base64, uuencode, etc.
  * If none is specified (or encoded), then the attachments are assumed to
  * be just attached to the notification text.
  */
 public static final String ATTACHMENT_ENCODING = "X-PostX-AttachmentEncoding";

 /** Specifies the filename for attachments encoded into the notification,
  * options are encoded per the above ATTACHMENT_ENCODING value option.
  * <p>
  * Examples:
  * <br>a) All:
  * <br>ATTACHMENT_ENCODING=BASE64
  * <br>ATTACHMENT_NAME=filename.ext,filename1.ext,...
  * <br>b) Each:
  * <br>ATTACHMENT_ENCODING=BASE64_1
  * <br>ATTACHMENT_NAME_1=filename.ext
  * <p>Each scheme: Header name is suffixed with "_n" (n=1,2...)
  * Attachments are processed in order of suffix numbers until none is found
  */
 public static final String ATTACHMENT_NAME = "X-PostX-AttachmentName";

 public static final String ENVELOPE_FILE_ENCODING = "X-PostX-EnvelopeFileEncoding";

 /** Used to transfer MessageText character set along with message. */
 public static final String MESSAGE_TEXT_CHARSET = "X-PostX-MessageTextCharset";

 /**
  * Mixed case after the prefix. Mail header names match without regard to case, so this still
  * equals "X-PostX-MessageFormat" on the wire.
  */
 public static final String MESSAGE_FORMAT = "X-PostX-messageFormat";

 public static final String MESSAGE_ENCODING = "X-PostX-MessageEncoding";

 /** This header information is inputed by the user, defaults
  * to the user that created the end-point.
  */
 public static final String IDENTITY = "X-PostX-Identity";

 /** Header used by the postx email routine to pass through to the PostX server
  * that this message should skip rules processing. If this is passed through
  * then rules do not get fired on the message.
  */
 public static final String SKIP_RULES = "X-PostX-SkipRules";

 /**
  * Marks a message as a bounce, containing an error message.
  */
 public static final String BOUNCE_ERROR_MESSAGE = "X-PostX-BounceErrorMessage";

 /** Some messages, for example a PostX Administrator secure reply that
  * webenrolls a recipient, will contain a flag indicating that the
  * message contains a temporary password that should NOT be used to
  * encrypt the symmetric key. There are ostensibly 3 states here:
  * (1) master password, (2) user password and (3) temporary password.
  * In the administrator secure reply case, the user state should be
  * "temporary password" (3) when receiving the message.
  * (1) Master Password. Refer to com.norsarix.client.PasswordType.MasterPassword.
  * (2) User Password.   Refer to com.norsarix.client.PasswordType.UserPassword.
  * (3) Temporary Password.
  */
 public static final String USER_STATE = "X-PostX-UserState";

 public static final String WEBSAFE_BRAND = "X-PostX-WebSafeBrand";

 /** Indicates that a temporary password is being used for this message.
  */
 public static final String SEND_TEMP_PSWD = "X-PostX-TempPassword";

 /** Indicates recipient is allowed to Reply.  Value is either true or
  * false.
  */
 public static final String REPLY_ENABLED = "X-PostX-Reply-Enabled";

 /** Indicates recipient is allowed to reply to all.  Value is either
  * true or false.
  */
 public static final String REPLY_ALL_ENABLED = "X-PostX-Reply-All-Enabled";

 /** Indicates recipient is allowed to forward.  Value is either true
  * or false.
  */
 public static final String FORWARD_ENABLED = "X-PostX-Forward-Enabled";

 /** Indicates the client should use Javascript */
 public static final String USE_JS = "X-PostX-Use-Script";

 /**
  * The only constant not built on HEADER_PREFIX.
  */
 public static final String REG_ENV = "X-IronPort-Registered-Envelope";

}
