/*
 * One locale's variant of a built envelope, as in Envelope.getEnvelopes(), with its recipients,
 * bytes, content type, bodies and variables.
 */
package com.norsarix.sdk.envelope;

/**
 * Interface definition for containing localized messages.
 **/
public interface LocalizedEnvelope
{
  public abstract String[] getRecipients();
  
  public abstract byte[] getEnvelope();

  public abstract String getContentType();

  public abstract String getMessageBodyHTML();

  public abstract String getMessageBodyText();

  public abstract String getLocale();

  public abstract String[] getNotificationVariables();
}
