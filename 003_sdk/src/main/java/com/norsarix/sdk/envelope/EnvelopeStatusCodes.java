package com.norsarix.sdk.envelope;

import com.norsarix.sdk.common.StatusCodes;

/**
 * Some interfaces cannot use error codes because they extend other interfaces
 * who have opposite error codes.  For example, you cannot have a
 * Credentials interface and a Status interface, because both have overlapping
 * codes.  So all error and status codes go through this class.
 */
public class EnvelopeStatusCodes extends StatusCodes
{
  /**
   * Envelope codes start at 100, above the inherited 97-99.
   */
  public static final short NO_RECIPIENTS    = 100;
  public static final short BAD_RCPT         = 101;
  public static final short BAD_TO           = 102;
  public static final short BAD_CC           = 103;
  public static final short BAD_BCC          = 104;
  public static final short BAD_FROM         = 105;
  /**
   * Same value as the inherited BAD_ENVELOPE_CONFIG_FILE (106), so a status of 106 matches both.
   */
  public static final short BAD_PROPERTY_FILE = 106;
  public static final short UUID_FAILED      = 108;
  public static final short BUILD_FAILURE    = 109;
  public static final short BAD_ATTACHMENTS  = 110;
  public static final short BAD_REPLY_URL    = 111;
  public static final short BAD_REGISTER     = 112;
  public static final short BAD_TOKEN        = 113;
  /**
   * 114 is not used here because the inherited BAD_CONFIG already holds it.
   */
  public static final short BAD_MIMEMESSAGE  = 115;

  public static final short BAD_SHAED_KEY       = 116;
  public static final short UNKNOWN_ALGORITHM   = 117;
  public static final short BAD_REPLYTO         = 118;
  public static final short ENCRYPTION_FAILURE  = 119;
}
