package com.norsarix.sdk.envelope;

import com.norsarix.sdk.common.LoginSessionRequest;

/**
 * Builds and encrypts both Forward and Blind Envelopes, and also the
 * Outbox Tracking envelope.
 */
public interface EnvelopeBuilder extends LoginSessionRequest
{
  /**
   * Custom SMTP recipient. Meaning that instead of sending the message to a
   * to, from, cc, etc. The message will be send to the SMTP recipient.
   *
   * @param rcpt The SMTP recipient.
   * @exception Exception Property file alread loaded.
   */
  public abstract void addSMTPRecipient( String rcpt )
    throws Exception;

  /**
   * Set the flags.
   *
   * @param flags The flags.
   * @exception Exception Property file alread loaded.
   */
  public abstract void setFlags( int flags )
    throws Exception;

  /**
   * Add a to recipient.
   *
   * @param to The to recipient.
   * @exception Exception Property file alread loaded.
   */
  public abstract void addTo( String to )
    throws Exception;

  /**
   * Set the from recipient.
   *
   * @param from The from recipient.
   * @exception Exception Property file alread loaded.
   */
  public abstract void setFrom( String from )
    throws Exception;

  /**
   * Add a CC recipient.
   *
   * @param cc The cc recipient.
   * @exception Exception Property file alread loaded.
   */
  public abstract void addCC( String cc )
    throws Exception;

  /**
   * Add a BCC recipient.
   *
   * @param bcc The bcc recipient.
   * @exception Exception Property file alread loaded.
   */
  public abstract void addBCC( String bcc )
    throws Exception;

  /**
   * Load the contents of the property file.  The property file should contain
   * the attributes associated to the object being constructed, as outlined in
   * the EnvelopeBuilderPropertyKeys class.
   *
   * @param fileName The property file name, to be used by the RegisteredEnvelope.
   * @exception Exception General Exception.
   */
  public abstract void setEnvelopePropertyFile( String fileName )
    throws Exception;

  /**
   * Offline (IBE) envelope password.  Allows multiple passwords to be added.
   *
   * @param password The offline password.
   * @exception Exception General Exception.
   */
  public abstract void addOfflineEnvelopePassword( String password )
    throws Exception;

  /**
   * Offline (IBE) envelope SHAed password, previously hashed password. Allows
   * multiple passwords to be added.
   *
   * @param password The offline password.
   * @exception Exception General Exception.
   */
  public abstract void addOfflineEnvelopeSHAedPassword( byte[] password )
    throws Exception;

  /**
   * Sets the actual MIME message to be sent.  If set, the encryption
   * engine will not create a MIME message of its own.
   *
   * @param mimeMessage The MIME message.
   * @exception Exception General Exception.
   */
  public abstract void setMimeMessage( byte[] mimeMessage )
    throws Exception;

  /**
   * Method used to instruct the Envelope builder to send the initial message
   * in the Envelope (i.e. the __message.eml) only.
   *
   * @param localize true = only original document sent, false = envelope
   *                 localized for __message.eml
   * @exception Exception General Exception.
   */
  public abstract void setLocalizeEnvelopes( boolean localize )
    throws Exception;

  /**
   * Builds and encrypts from everything set so far, so call it last. The recipient, from and flag
   * setters document that they throw once the property file is loaded. Add recipients and flags
   * before setEnvelopePropertyFile. The result is a Response, so check its status before use. With
   * localized envelopes, read getEnvelopes() and null-check each part.
   */
  public abstract Envelope build()
    throws Exception;

  /**
   * Simple Flags class to just make life easier.
   */
  public static class Flags
  {
    /**
     * Guarantees proper SMTP format (i.e. strip periods on the first line).
     */
    public static final int DOT_STRIP = 1;

    /*
     * Object not constructable
     */
    private Flags()
    {
    };
  }
}
