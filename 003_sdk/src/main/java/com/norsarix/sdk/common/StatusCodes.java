package com.norsarix.sdk.common;

/**
 * Codes are short, so each must fit in -32768..32767. Subclasses extend this class to inherit
 * these codes. A subclass value equal to one here cannot be told apart from it.
 */
public class StatusCodes
{
  /** Successful operation */
  public static final short OK = 0;

  /** Unknown error */
  public static final short UNKNOWN = -1;

  /** Internal system error */
  public static final short SYSTEM_ERROR = 97;

  /** API not implemented */
  public static final short UNIMPLEMENTED = 98;

  /** API operation failed */
  public static final short FAILED = 99;

  /** Bad configuration file */
  public static final short BAD_ENVELOPE_CONFIG_FILE = 106;

  /** Bad configuration */
  public static final short BAD_CONFIG = 114;

  /** Bad client type */
  public static final short BAD_CLIENT_TYPE = 130;

  /** HTTP related error codes */

  public static final short HTTP_FAILURE_UNKNOWN   = 400;
  /**
   * HTTP failures are numbered contiguously from 400 to 407, so one range test covers them. Add
   * new ones after 407.
   */
  public static final short HTTP_FAILURE_DNS       = 401;
  public static final short HTTP_FAILURE_OPEN      = 402;
  public static final short HTTP_FAILURE_TLS_OPEN  = 403;
  public static final short HTTP_FAILURE_REQUEST   = 404;
  public static final short HTTP_FAILURE_RESPONSE  = 405;
  public static final short HTTP_FAILURE_TLS_CLOSE = 406;
  public static final short HTTP_FAILURE_CLOSE     = 407;

  // Memory related errors
  public static final short MAX_MEMORY_REACHED = 665; // Max memory reached
  public static final short OUT_OF_MEMORY = 666; // Out of memory

  /**
   * Only subclasses may instantiate
   */
  protected StatusCodes()
  {
  }
}
