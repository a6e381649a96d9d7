package com.norsarix.sdk.envelope.remote;

import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.io.command.BuildEnvelopeParameterCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the <code>LocalizedEnvelope</code> interface that is used by
 * the <code>Envelope</code> interface that is returned by the remote offline encrypter.
 */

public class RemoteLocalizedEnvelope implements LocalizedEnvelope {
	
	/** A string containing the locale for this envelope. */
	private String locale = null;
	
	/** A string array of each email address that the envelope is addressed to. */
	private String[] recipients = null;
	
	/** A byte array containing the envelope content. */
	private byte[] envelope = null;

	/** The content type of the envelope */
	private String contentType = null;

	/** An HTML string containing the message body. */
	private String messageBodyHTML = null;
	
	/** A text string containing the message body. */
	private String messageBodyText = null;

	/** The notification variables of this envelope. */
	private String[] notificationVariables = null;

	/**
	 * Create a <code>LocalizedEnvelope</code> from an </code>InputStream</code>.
	 *
	 * @param	inputStream	the input stream
	 * @param	length	the length of the localized envelope parameter
	 *
	 * @throws	IOException if protocol errors occur.
	 * @throws	CommandException	if failure occur during stream processing.
	 */
	public RemoteLocalizedEnvelope(InputStream inputStream, int length) 
	throws IOException, CommandException {
		this(new CommandInputStream(inputStream), length);
	}

	/**
	 * Create an <code>LocalizedEnvelope</code> from an </code>CommandInputStream</code>.
	 *
	 * @param	input	the command input stream
	 * @param	length	the length of the localized envelope parameter
	 *
	 * @throws	IOException if protocol errors occur.
	 * @throws	CommandException	if failure occur during stream processing.
	 */
	public RemoteLocalizedEnvelope(CommandInputStream input, int length)
	throws IOException, CommandException {
		// length is the byte count of this one array element. Each entry costs a 2-byte code, a
		// 4-byte data length and len bytes of data.
		short param;
		int len;
		
		// Example: a locale entry with 5 data bytes uses 2 + 4 + 5 = 11 of length. The loop runs
		// until length reaches zero or goes below it.
		while (length > 0) {
			param = input.readParameterCode();
			length -= 2;
			len = input.readDataLength();
			length -= 4;
			
			// A repeated code overwrites the earlier value. The codes match the ones
			// RemoteEnvelope uses for the same fields.
			switch (param) {
			case BuildEnvelopeParameterCodes.LOCALE:
				locale = input.readString(len);
				break;
			case BuildEnvelopeParameterCodes.RCPT:
				recipients = input.readStringArray(len);
				break;
			case BuildEnvelopeParameterCodes.ENVELOPE:
				envelope = input.readBytes(len);
				break;
			case BuildEnvelopeParameterCodes.CONTENT_TYPE:
				contentType = input.readString( len);
				break;
			case BuildEnvelopeParameterCodes.HTML_MESSAGE_BODY:
				messageBodyHTML = input.readString(len);
				break;
			case BuildEnvelopeParameterCodes.TEXT_MESSAGE_BODY:
				messageBodyText = input.readString(len);
				break;
			case BuildEnvelopeParameterCodes.NOTIFICATION_VARIABLES:
				notificationVariables = input.readStringArray(len);
				break;
			default:
				break;
			}
			
			length -= len;
		}

		// A nonzero remainder can only be negative here, meaning the last entry claimed more bytes
		// than the element holds.
		if (length != 0)
			throw new CommandException("Length of localized envelope mismatch by " + length);
	}
  
	/**
	 * Supplies readArray with a parser for each element and an array of the right runtime type.
	 */
	public static class Handler implements CommandInputStream.Handler {
		/**
		 * Creates a <code>RemoteLocalizedEnvelope</code> from the data.
		 *
		 * @param	data	the data that will be used to create
		 * <code>RemoteLocalizedEnvelope</code>.
		 *
		 * @throws	IOException	if a problem arises while parsing.
		 */
		public Object toObject(byte[] data) throws IOException {
			// The element's bytes are parsed on their own, so its length is the whole array.
			try {
				InputStream inputStream = new ByteArrayInputStream(data);
				return new RemoteLocalizedEnvelope(inputStream, data.length);
			} catch (CommandException e) {
				// This method declares only IOException, so a length mismatch is rethrown as one
				// carrying the same message.
				throw new IOException(e.getMessage());
			}
		}

		/**
		 * Allocates a new <code>RemoteLocalizedEnvelope</code> array of the
		 * specified size.
		 *
		 * @param	size	the size of the desired array.
		 *
		 * @return	the array type.
		 */
		public Object[] getType(int size) {
			// The typed array is what lets RemoteEnvelope cast the result to LocalizedEnvelope[].
			return new RemoteLocalizedEnvelope[size];
		}
	}

	/**
	 * A String representing the locale of this envelope.
	 * 
	 * @return	locale as a String or null
	 */
	public String getLocale() { return locale; }
	
	/**
	 * Return a String array with each email address that the envelope is addressed to.
	 *
	 * @return String[] of recipients or null
	 */
	public String[] getRecipients() { return recipients; }

	/**
	 * A byte array which represents the envelope data.
	 *
	 * @return	array of envelope data bytes
	 */
	public byte[] getEnvelope() { return envelope; }
	  
	/**
	 * @return the HTML message body or null
	 */
	public String getMessageBodyHTML() { return messageBodyHTML; }

	/**
	 * A String representing the content type of the message
	 *
	 * @return	content type as a String or null
	 */
	public String getContentType() { return contentType; }
	
	/**
	 * @return the text message body or null
	 */
	public String getMessageBodyText() { return messageBodyText; }

	/**
	 * @return the notification variables or null
	 */
	public String[] getNotificationVariables() { return notificationVariables; }
}
