package com.norsarix.sdk.common;

/**
 * Per getText, recipient messages take precedence over locale messages.
 */
public interface GetLocalizedText extends EnvelopeRequest
{
  /**
   * Gets all the messasges loaded through getProperty on the contents
   * of the client properties. The recipient messages will override the
   * locale messages.
   *
   * @exception Exception General Exception.
   */
  public abstract LocalizedText getText()
    throws Exception;
}
