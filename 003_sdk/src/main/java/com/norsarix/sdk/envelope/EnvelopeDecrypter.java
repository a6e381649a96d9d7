package com.norsarix.sdk.envelope;

import com.norsarix.sdk.common.LoginSessionRequest;

/**
 * Decrypts both Forward and Blind Envelopes, and also the Outbox Tracking
 * envelope.
 */
public interface EnvelopeDecrypter extends LoginSessionRequest
{
  /**
   * Sets the byte[] of the encrypted envelope.
   *
   * @param envelope The byte array of the envelope.
   * @exception Exception General Exception.
   */
  public abstract void setEnvelope( byte[] envelope )
    throws Exception;

  /**
   * Sets the encoding charset for the setEnvelope(). This allows the Crypto
   * API using the same encoding on the operation. This is especially
   * helpful for methods like IBE where String is passed vs byte array.
   *
   * @param encoding The charset name of the envelope.
   * @exception Exception General Exception.
   */
  public abstract void setEnvelopeCharset( String encoding )
    throws Exception;

  /*
   * Logged in recipient
   */
  public abstract void setRecipient( String recipient )
    throws Exception;

  /**
   * Sets the password is the envelope is IBE.
   *
   * @param password The IBE password used to open the envelope.
   * @exception Exception General Exception.
   */
  public abstract void setPassword( String password )
    throws Exception;

  /**
   * Sets the session key.
   *
   * @param sessionKey The session key used to open the envelope.
   * @exception Exception General Exception.
   */
  public abstract void setSessionKey( String sessionKey )
    throws Exception;

  /**
   * Call after setEnvelope, and after setEnvelopeCharset when the envelope is handled as a String.
   * Per setParseOnly, decrypting without logging in first does not work. Supply the login session,
   * password or session key before this call.
   */
  public abstract Payload decrypt()
    throws Exception;

  /**
   * Set the Parse time only option
   *
   * @param parseOnly
   *            If true, the decrypter will only parse the envelope and will
   *            not attempt to do anything past that point. NOTE: decrypting
   *            without logging in at the first step will not work. These
   *            features are all mutually exlusive.
   * @exception Exception
   *              IOException, general exception
   */
  public abstract void setParseOnly( boolean parseOnly )
    throws Exception;
}
