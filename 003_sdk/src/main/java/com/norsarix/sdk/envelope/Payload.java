/*
 * Decrypted envelope result on top of LoginResponse: content parts as TOC entries, plus message
 * metadata, recipients, configuration and key server details.
 */
package com.norsarix.sdk.envelope;

import com.norsarix.sdk.keyserver.LoginResponse;

import java.util.Date;
import java.util.Map;

/**
 * Provides a simple encapsulation for getting a payload.
 */
public interface Payload extends LoginResponse
{
  public abstract TOC[] getData();

  public abstract String getMessageID();

  public abstract int getMessageSensitivity();

  public abstract Map getEnvelopeConfig();

  public abstract Map getKeyServerResponse();

  public abstract String getKeyServerURL();

  public abstract String getEnrollUUID();

  /**
   * Declares the checked NoSuchFieldException, so each caller must catch or rethrow it;
   * getExpirationDate below does the same.
   */
  public abstract Date getCreationDate()
    throws NoSuchFieldException;

  public abstract Date getExpirationDate()
    throws NoSuchFieldException;

  public abstract String getFrom();

  public abstract String getSubject();

  public abstract String getSuggestedRecipient();

  public abstract String[] getToRecipients();

  public abstract String[] getCCRecipients();
}
