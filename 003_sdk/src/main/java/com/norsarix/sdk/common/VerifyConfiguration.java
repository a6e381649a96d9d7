package com.norsarix.sdk.common;

/**
 * Performs an online verification of the configuration file.
 */
public interface VerifyConfiguration extends EnvelopeRequest
{
  /**
   * Sender address used for the online check; set it before verify().
   */
  public abstract void setFrom( String from )
    throws Exception;

  /**
   * Contacts the server and verifies the configuration file
   *
   * @exception Exception IOException, StatusException
   */
  public abstract VerifyConfigurationResponse verify()
    throws Exception;
}
