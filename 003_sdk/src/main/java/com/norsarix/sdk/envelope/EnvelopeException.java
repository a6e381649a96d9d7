package com.norsarix.sdk.envelope;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Simplified EnvelopeException just to give more flexibility for the status
 * and error codes.
 */
public class EnvelopeException extends Exception
{
  /**
   * Field initializers run after super() and before the constructor body. That is why log is
   * already set when the Throwable constructors call log().
   */
  private Logger log = Logger.getLogger(getClass().getName());

  /**
   * -1 matches StatusCodes.UNKNOWN; every constructor overwrites it.
   */
  private short code = (short)-1;

  private String msgId = null;

  /*
   * Helper constructor
   */
  public EnvelopeException(short code, String message, String msgId)
  {
    super(message);

    this.code = code;
    this.msgId = msgId;
  }

  public EnvelopeException(short code, String message)
  {
    this(code, message, null);
  }

  /*
   * Helper constructor
   */
  public EnvelopeException(short code, Throwable throwable, String msgId)
  {
    super(throwable);

    // Writes the full stack trace at WARNING as soon as the exception is built. The throwable must
    // not be null, since log() calls printStackTrace on it.
    log(throwable);

    this.code = code;
    this.msgId = msgId;
  }

  public EnvelopeException(short code, Throwable t)
  {
    this(code, t, null);
  }

  /*
   * Get the status code
   */
  public short getStatusCode()
  {
    return(this.code);
  }

  /*
   * Get the message Id
   */
  public String getMessageID()
  {
    return(msgId);
  }

  /*
   * Do the actual logging
   */
  private void log(Throwable t)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);

    t.printStackTrace(pw);

    log.warning(sw.toString());
  }
}
