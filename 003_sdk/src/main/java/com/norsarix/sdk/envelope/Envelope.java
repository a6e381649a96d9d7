package com.norsarix.sdk.envelope;

import com.norsarix.sdk.common.Response;

/**
 * Provides a simple encapsulation for getting an envelope.
 */
public interface Envelope extends Response
{
  /*
   * Returns the message id for the Envelope.
   *
   * @return The message id
   */
  public abstract String getMessageID();

  /*
   * Returns the encrypted attachment file name set in the configuration
   * properties file.  This is the attachment name of the Envelope.
   *
   * @return The attachment name used in the configuration properties file
   *         'mailmessage' section
   */
  public abstract String getAttachmentName();

  /**
   * Gets the Content Type of the current (this) message.
   *
   * @return The content type of the current (this) object.
   */
  public abstract String getContentType();

  /**
   * Gets the MIME data for the current (this) message.
   *
   * @return The MIME data of the current (this) message.
   */
  public abstract byte[] getEnvelope();

  /**
   * Returns an array of LocalizedEnvelope objects, which contain all the
   * information an application will need for sending notifications.
   * For each LocalizedEnvelope the array (applies to all LocalizedEnvelope not
   * just the first) getEnvelope, getContentType, getMessageBodyHTML,
   * getMessageBodyText, and getLocale are valid. Any one or combination of
   * getEnvelope, getMessageBodyHTML, getMessagesBodyText may be null.
   * Applications should always call the ones they need and check for null.
   */
  public abstract LocalizedEnvelope[] getEnvelopes();

  /**
   * Returns the HTML message body of the notification
   *
   * @return The HTML message body, will return null if it doesn't exist
   */
  public abstract String getMessageBodyHTML();

  /**
   * Returns the Plain Text message body of the notification
   *
   * @return The Plain Text message body, will return null if it doesn't exist
   */
  public abstract String getMessageBodyText();

  /**
   * Returns the locale of the notification message in the format of [a-z]+_[A-Z]
   * where the input locale part is in all lower case and the country part is
   * in all upper case. Examples: en_US and fr_FR Please note, there is no
   * hyphen like in Accept-Language HTTP header.
   *
   * @return The locale of the notification message
   */
  public abstract String getLocale();

  /**
   * Returns a list of variables that were used to build the localized message.
   *
   * @return array of notification variables. null if none
   */
  public abstract String[] getNotificationVariables();
}
