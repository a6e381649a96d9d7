/*
 * Keystore status codes numbered 1 through 52 with no gaps, paired with the messages array whose
 * index equals the code, so a code's text is messages[code]. The class neither extends StatusCodes
 * nor shares its numbering: success there is OK = 0, while success here is VALID = 1. A null entry
 * means no text is defined for that code, so callers must check for null before showing one.
 */
package com.norsarix.sdk.envelope;

public class KeystoreStatusCodes
{
  public static final String Ident = "$Id: KeystoreStatusCodes.java,v 1.22 2015-02-28 07:08:33 devuser Exp $";

  /**
   * The first named code; index 0 of messages has no code and holds null, as does the entry for
   * VALID.
   */
  public static final short VALID                 = 1;
  public static final short BAD_PASSWORD          = 2;
  public static final short MALFORMED_REQUEST     = 3;
  public static final short SERVER_ERROR          = 4;
  public static final short EXPIRED               = 5;
  public static final short PERMANENT_LOCKED      = 6;
  public static final short TEMPORARY_LOCKED      = 7;
  public static final short NO_RECORD_FOUND       = 8;
  public static final short NO_LOGIN_SESSION      = 9;
  public static final short FAILED_TO_UPDATE_DB   = 10;
  public static final short NOT_REGISTERED        = 11;
  public static final short AUTHENTICATION_FAILED = 12;
  public static final short ACCESSCHECK_FAILED    = 13;
  public static final short EXCEED_MAX_FAILED_OPENS = 14;
  public static final short RECIPIENT_IDENTIFIED_NO_AUTH_REQUIRED = 15;
  /**
   * Codes 15 and 16 both mean the recipient was identified, one with no authentication needed and
   * one with authentication still required, as their texts at messages[15] and messages[16] show.
   */
  public static final short RECIPIENT_IDENTIFIED_AUTH_REQUIRED    = 16;
  public static final short RECIPIENT_NOT_SENT_ENVELOPE = 17;
  public static final short RECIPIENT_SUSPENDED   = 18;
  public static final short RECIPIENT_NOT_ACTIVATED = 19;
  public static final short ENVELOPE_LOCKED       = 20;
  public static final short RECIPIENT_NOT_IDENTIFIED = 21;
  public static final short INVALID_SESSION = 22;
  public static final short POLL_FAILED = 23;
  /**
   * One of the codes whose messages entry is null, along with IN_MAINTENANCE, the three VERIFY
   * codes, PARAMETERS_VALIDATION_ERROR and PASSWORD_EXPIRE_WARNING.
   */
  public static final short PRE_ENROLLED_USER_NOT_COOKIED = 24;
  public static final short RECIPIENT_BLOCKED = 25; // Recipient is explicitly blocked
  public static final short RECIPIENT_LOCKED = 26;  // Recipient is locked out
  public static final short PASSWORD_EXPIRED = 27;
  public static final short INSUFFICIENT_SECURITY = 28;
  public static final short EXCEED_MAXIMUM_SECURITY = 29;
  public static final short INVALID_FROM = 30;
  public static final short INVALID_RECIPIENT = 31;
  public static final short REQUEST_ABORTED = 32;
  public static final short DUPLICATE_MESSAGE_ID = 33;
  public static final short IN_MAINTENANCE = 34;
  public static final short INVALID_STATUS_MESSAGE = 35;
  public static final short INVALID_VERSION = 36;
  /**
   * SSO_LOGIN and LOCAL_LOGIN (37 and 38) both mean a login is needed before the envelope opens;
   * they differ in whether single sign-on or a local login is asked for.
   */
  public static final short SSO_LOGIN = 37;
  public static final short LOCAL_LOGIN = 38;
  public static final short SSO_ERROR = 39;
  public static final short SSO_NOT_INTENDED = 40;
  public static final short VERIFY_INVALID_SIGNATURE = 41;
  public static final short VERIFY_INVALID_PARAMETERS = 42;
  public static final short VERIFY_REQUEST_FAILED = 43;
  public static final short ORIGINATING_MESSAGE_NOT_RECIPIENT = 44;
  public static final short ORIGINATING_MESSAGE_LOCKED = 45;
  public static final short ORIGINATING_MESSAGE_EXPIRED = 46;
  public static final short PARAMETERS_VALIDATION_ERROR = 47;
  public static final short PASSWORD_EXPIRE_WARNING = 48;
  /**
   * Codes 49 to 51 take the last three entries of messages, at indices 49 through 51.
   */
  public static final short GOOGLE_SSO_LOGIN = 49;
  public static final short GOOGLE_WRONG_USER_SELECTED = 50;
  public static final short SSO_LOGIN_FAILED = 51;
  /**
   * The highest code and the only one past the end of messages, whose length is 52 (indices 0 to
   * 51); messages[GOOGLE_LOGIN_DISABLED] throws ArrayIndexOutOfBoundsException, so lookups must
   * check that the code is below messages.length.
   */
  public static final short GOOGLE_LOGIN_DISABLED = 52;

  /**
   * Indexed directly by status code: for example messages[EXPIRED] is messages[5], the text for an
   * expired envelope. Entries stay in code order, so a new code's text must sit at the index equal
   * to its value; inserting one in the middle shifts every later text onto the wrong code. A
   * negative code, or one of 52 or above, is out of bounds.
   */
  public static final String[] messages =
  {
    null,  // 0
    null,  // VALID
    "Cannot open envelope - Bad password.", // BAD_PASSWORD
    "Cannot open envelope - Malformed request sent to the server.", // MALFORMED_REQUEST
    "Cannot open envelope - Internal server error.", // SERVER_ERROR
    "Envelope has expired and cannot be opened.", // EXPIRED
    "Envelope has been permanently locked by the administrator.", // PERMANENT_LOCKED
    "Envelope has been temporarily locked and cannot be opened.", // TEMPORARY_LOCKED
    "This message can no longer be decrypted. The key has been deleted.", // NO_RECORD_FOUND
    "No login session active.", // NO_LOGIN_SESSION
    "Failed to update keystore database.", // FAILED_TO_UPDATE_DB
    "Please enroll before opening this Registered Envelope.", // NOT_REGISTERED
    "KeyServer could not verify the token used to authenticate", // AUTHENTICATION_FAILED
    "Access check to keyserver failed", // ACCESSCHECK_FAILED
    "Too many failed open attempts.", // EXCEED_MAX_FAILED_OPENS
    "No authentication required.", // RECIPIENT_IDENTIFIED_NO_AUTH_REQUIRED
    "Authentication required.", // RECIPIENT_IDENTIFIED_AUTH_REQUIRED
    "This envelope was not sent to this recipient.", // RECIPIENT_NOT_SENT_ENVELOPE
    "Recipient's user account is suspended.", // RECIPIENT_SUSPENDED
    "Recipient's user account is not activated.", // RECIPIENT_NOT_ACTIVATED
    "Envelope has been locked by the server.", // ENVELOPE_LOCKED
    "Cannot identify recipient.", // RECIPIENT_NOT_IDENTIFIED
    "Invalid session.", // INVALID_SESSION
    "Poll failed.", // POLL_FAILED
    null, // PRE_ENROLLED_USER_NOT_COOKIED
    "Recipient's user account is blocked.", // RECIPIENT_BLOCKED
    "Recipient's user account is locked.", // RECIPIENT_LOCKED
    "Recipient's password is expired.", // PASSWORD_EXPIRED
    "The message security level is too low.", // INSUFFICIENT_SECURITY
    "The message security level is over maximum allowed.", // EXCEED_MAXIMUM_SECURITY
    "Invalid from address.", // INVALID_FROM
    "Invalid recipient address.", // INVALID_RECIPIENT
    "The request was cancelled.", // REQUEST_ABORTED
    "The message ID already exists.", // DUPLICATE_MESSAGE_ID
    null, // IN_MAINTENANCE
    "Invalid status message.", // INVALID_STATUS_MESSAGE
    "Invalid version.", // INVALID_VERSION
    "Cannot open envelope - Single Sign-On login required.", // SSO_LOGIN
    "Cannot open envelope - Login required.", // LOCAL_LOGIN
    "Cannot open envelope - Single Sign-On login failed.", // SSO_ERROR
    "This message was not sent to the address or addresses associated with the credentials you used to log in.", // SSO_NOT_INTENDED
    null, // VERIFY_INVALID_SIGNATURE
    null, // VERIFY_INVALID_PARAMETERS
    null, // VERIFY_REQUEST_FAILED
    "Originating recipient is not the sender.", // ORIGINATING_MESSAGE_NOT_RECIPIENT
    "Originating message is locked.", // ORIGINATING_MESSAGE_LOCKED
    "Originating message is expired.", // ORIGINATING_MESSAGE_EXPIRED
    null, // PARAMETERS_VALIDATION_ERROR
    null, // PASSWORD_EXPIRE_WARNING
    "Cannot open envelope - Google Single Sign-On login required.", // GOOGLE_SSO_LOGIN
    "Please enroll using Google Single Sign-On before opening this Registered Envelope.", // GOOGLE_WRONG_USER_SELECTED
    "Cannot validate user, please try again later."  // SSO_LOGIN_FAILED
  };
}
