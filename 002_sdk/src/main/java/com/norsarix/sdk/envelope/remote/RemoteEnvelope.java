package com.norsarix.sdk.envelope.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.io.command.BuildEnvelopeParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.LoginParameterCodes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the <code>Envelope</code> interface that is returned by the
 * remote offline encrypter.
 */

public class RemoteEnvelope extends RemoteResponse implements Envelope {

  // Fields
  private boolean credentialsExpiredWarning = false;
  /**
   * Stays -1 unless the response carries code 30564 or the setter is called, so -1 means the
   * server reported no day count.
   */
  private int credentialsExpiredDays = -1;
  // A byte[] containing the envelope.
  private byte[] envelope = null;
  // The content type of the envelope
  private String contentType = null;
  // Those envelopes that are available for a given locale.
  private LocalizedEnvelope[] envelopes = null;
  // A String representing the message ID
  private String messageId = null;
  // The name of the attachment, null if not an attachment.
  private String attachmentName = null;
  
  /**
   * These three stay null when the response lacks their codes.
   */
  private String locale;
  private String messageBodyHTML;
  private String messageBodyText;
  // The notification variables, null when the response lacks them
  private String[] notificationVariables;

  /**
   * Create an <code>Envelope</code> from an </code>InputStream</code>.
   *
   * @param	inputStream	the input stream
   *
   * @throws	IOException if protocol errors occur.
   * @throws	CommandException	if failure occur during stream processing.
   */
  public RemoteEnvelope( InputStream inputStream)
      throws IOException, CommandException {
    // Wraps the raw stream so parsing goes through the command framing.
    this( new CommandInputStream( inputStream));
  }

  /**
   * Create an <code>Envelope</code> from an </code>CommandInputStream</code>.
   *
   * @param	input	the command input stream
   *
   * @throws	IOException if protocol errors occur.
   * @throws	CommandException	if failure occur during stream processing.
   */
  public RemoteEnvelope( CommandInputStream input)
  throws IOException, CommandException {
  	// Complying: CMD 16965 (0x4245)
  	init(CommandCodes.BUILD_ENVELOPE, input);
  }
  
  /**
   * {@inheritDoc}
   */
  protected void processParameterCode( CommandInputStream input, short param, int length)
  throws IOException, CommandException {
		// A repeated code overwrites the earlier value. Codes not listed here go to
		// RemoteResponse.
		switch (param) {
		case BuildEnvelopeParameterCodes.ATTACHMENT_NAME:
			// Complying: Attachment Name
			attachmentName = input.readString( length);
			break;
		case BuildEnvelopeParameterCodes.CONTENT_TYPE:
			// Complying: Message Type
			contentType = input.readString( length);
			break;
		case BuildEnvelopeParameterCodes.ENVELOPE:
			// Complying: Envelope
			envelope = input.readBytes( length);
			break;
		case BuildEnvelopeParameterCodes.MESSAGE_ID:
			// Complying: Message ID
			messageId = input.readString( length);
			break;
		// Same code as the flag the builder sends with setLocalizeEnvelopes. In a response it
		// carries the array of localized envelopes instead.
		case BuildEnvelopeParameterCodes.LOCALE:
			// Complying: Envelope Locale
			locale = input.readString( length);
			break;
		// The cast needs readArray's result to have a runtime type of RemoteLocalizedEnvelope[] or
		// another LocalizedEnvelope array, not Object[].
		case BuildEnvelopeParameterCodes.LOCALIZE_ENVELOPE:
			// Complying: Envelopes
			envelopes = (LocalizedEnvelope[]) input.readArray( length, new RemoteLocalizedEnvelope.Handler());
			break;
		case BuildEnvelopeParameterCodes.NOTIFICATION_VARIABLES:
			// Complying: Notification Variables
			notificationVariables = input.readStringArray( length);
			break;
		case BuildEnvelopeParameterCodes.TEXT_MESSAGE_BODY:
			// Complying: Plain Message Body
			messageBodyText = input.readString( length);
			break;
		case BuildEnvelopeParameterCodes.HTML_MESSAGE_BODY:
			// Complying: HTML Message Body
			messageBodyHTML = input.readString( length);
			break;
		case LoginParameterCodes.CREDENTIALS_EXPIRED_DAYS:
			// Days until the credentials expire
			credentialsExpiredDays = input.readInt();
			break;
		// Only the exact value 1 sets the warning. 0, 2 or any other value leaves it false.
		case LoginParameterCodes.CREDENTIALS_EXPIRE_WARNING:
			// Credentials expire soon
			credentialsExpiredWarning = (input.readInt() == 1);
			break;
		default:
			// Call superclass processParameterCode
			super.processParameterCode( input, param, length);
			break;
	    }

  }

  /**
   * Returns a byte[] containing the envelope data.
   *
   * @return	a byte[] with the envelope data, or null
   */
  public byte[] getEnvelope() { return envelope; }

  /**
   * A String representing the content type of the message
   *
   * @return	content type as a String or null
   */
  public String getContentType() { return contentType; }

  /**
   * Returns an array of LocalizedEnvelope objects, each representing a
   * localized envelope returned by the server.
   *
   * @return	an array of <code>LocalizedEnvelope</code>, or null
   */
  public LocalizedEnvelope[] getEnvelopes() { return envelopes; }

  /**
   * Returns the HTML message body returned by the server.
   *
   * @return	String representing the HTML message body, or null
   */
	public String getMessageBodyHTML() { return messageBodyHTML; }
	
	/**
	 * Returns the text message body returned by the server.
	 *
	 * @return	String representing the text message body, or null
	 */
	public String getMessageBodyText() { return messageBodyText; }
	
  /**
   * Returns a String representing the locale of the envelope.
   *
   * @return	a String that indicates the locale of this envelope, or null
   */
	public String getLocale() { return locale; }

  /**
   * A String representing the message ID of the message
   *
   * @return	message ID as a String or null
   */
  public String getMessageID() { return messageId; }

  /**
   * Returns the String representing the attachment name
   *
   * @return attachment name as a String or null if this is not an
   * attached message
   */
  public String getAttachmentName() { return attachmentName; }

  /**
   * Returns the notification variables returned by the server.
   *
   * @return	String[] of notification variables, or null
   */
  public String[] getNotificationVariables() { return notificationVariables; }

  /**
   * Checks to see if the credentials are soon to be expired
   */
  public boolean getCredentialsExpiredWarning() {
	  return credentialsExpiredWarning;
  }
  
  /**
   * Replaces whatever was parsed from the response.
   */
  public void setCredentialsExpiredWarning( boolean credentialsExpiredWarning) {
	  this.credentialsExpiredWarning = credentialsExpiredWarning;
  }
  
  /**
   * Gets the number of days left until the credentials expire
   */
  public int getCredentialsExpiredDays() {
	  return credentialsExpiredDays;
  }
  
  /**
   * Replaces the parsed value, including the -1 "not reported" default.
   */
  public void setCredentialsExpiredDays( int credentialsExpiredDays) {
	  this.credentialsExpiredDays = credentialsExpiredDays;
  }
  
}
