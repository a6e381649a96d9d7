package com.norsarix.sdk.envelope.remote;

import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.DecryptEnvelopeParameterCodes;
import com.norsarix.sdk.io.command.EnvelopeParameterCodes;
import com.norsarix.sdk.keyserver.remote.RemoteLoginResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

/**
 * Remote implementation of the <code>Payload</code> interface that is returned by the
 * remote offline decrypter.
 */

public class RemotePayload extends RemoteLoginResponse implements Payload {

	/** Structure containing the payload data. */
	private TOC[] toc = null;
	
	/** String containing the envelope's message ID. */
	private String messageID = null;
	
	/**
	 * The message sensitivity as specified in the envelope.
	 */
	private int messageSensitivity = -1;

	/**
	 * A Map of attributes returned back from key server.
	 */
	private Map keyServerResponse = null;
	
	/**
	 * A key server response value. The recipient's key server.
	 */
	private String keyServerURL = null;
	
	/**
	 * A key server response value. The unique ID returned when this user enrolled on the recipient's key server.
	 */
	private String enrollUUID = null;
	
	/** A map of additional name/value pairs that were stored in the envelope. */
	private Map envelopeConfig = null;
	
	/** The sender's email address from the envelope. */
	private String from = null;

	/** A text string of the subject for the message. */
	private String subject = null;

	/** A String Array of each "To:" recipient of the message. */
	private String[] toList = null;

	/** A String Array of each "CC:" recipient of the message. */
	private String[] ccList = null;
	
	/**
	 * Create a <code>Payload</code> from an </code>InputStream</code>.
	 *
	 * @param	inputStream	the input stream
	 *
	 * @throws	IOException if protocol errors occur.
	 * @throws	CommandException	if failure occur during stream processing.
	 */
	public RemotePayload( InputStream inputStream)
	throws IOException, CommandException {
		// Wraps the raw stream so parsing goes through the command framing.
		this( new CommandInputStream( inputStream));
	}
	
	/**
	 * Create a <code>Payload</code> from an </code>CommandInputStream</code>.
	 *
	 * @param	input	the command input stream
	 *
	 * @throws	IOException if protocol errors occur.
	 * @throws	CommandException	if failure occur during stream processing.
	 */
	public RemotePayload( CommandInputStream input)
	throws IOException, CommandException {
		// Complying: CMD 17477 (0x4445)
		init(CommandCodes.DECRYPT_ENVELOPE, input);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void processParameterCode( CommandInputStream input, short param, int length)
	throws IOException, CommandException {
		// A repeated code overwrites the earlier value. Codes not listed here go to
		// RemoteLoginResponse.
		switch (param) {
		case EnvelopeParameterCodes.ENVELOPE_CONFIG:
			// Complying: Envelope Configuration
			envelopeConfig = input.readMap( length);
			break;
		case DecryptEnvelopeParameterCodes.DATA:
			// Complying: Envelope Data
			toc = (TOC[]) input.readArray( length, new RemoteTOC.Handler());
			break;
		case DecryptEnvelopeParameterCodes.FROM:
			// Complying: Envelope "From" Sender
			from = input.readString( length);
			break;
		case DecryptEnvelopeParameterCodes.MESSAGE_ID:
			// Complying: Message ID
			messageID = input.readString( length);
			break;
		case DecryptEnvelopeParameterCodes.KEYSERVER_RESPONSE:
			// Complying: Key Server Response Map
			keyServerResponse = input.readMap( length);
			break;
		case DecryptEnvelopeParameterCodes.KEYSERVER_URL:
			// Complying: Key Server URL
			keyServerURL = input.readString( length);
			break;
		case DecryptEnvelopeParameterCodes.ENROLL_UUID:
			// Complying: Enrollment UUID
			enrollUUID = input.readString( length);
			break;
		case DecryptEnvelopeParameterCodes.SUBJECT:
			// Complying: Message Subject
			subject = input.readString( length);
			break;
		case DecryptEnvelopeParameterCodes.CC_RECIPIENTS:
			// Complying: List of CC'ed Recipients
			ccList = input.readStringArray( length);
			break;
		case DecryptEnvelopeParameterCodes.TO_RECIPIENTS:
			// Complying: List of To: Recipients
			toList = input.readStringArray( length);
			break;
		// messageSensitivity keeps its -1 default when this code is absent.
		case DecryptEnvelopeParameterCodes.MESSAGE_SENSITIVITY:
			// Complying: Message Sensitivity
			messageSensitivity = input.readInt();
			break;
		default:
			// Call superclass processParameterCode
			super.processParameterCode( input, param, length);
			break;
	    }
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TOC[] getData() { return toc; }

	/**
	 * {@inheritDoc}
	 */
	public String getMessageID() { return messageID; }

	/**
	 * {@inheritDoc}
	 */
	public int getMessageSensitivity() { return messageSensitivity; }
	
	/**
	 * {@inheritDoc}
	 */
	public Map getEnvelopeConfig() { return envelopeConfig; }

	/**
	 * {@inheritDoc}
	 */
	public Map getKeyServerResponse() { return keyServerResponse; }
		
	/**
	 * {@inheritDoc}
	 */
	public String getKeyServerURL() { return keyServerURL; }
	
	/**
	 * {@inheritDoc}
	 */
	public String getEnrollUUID() { return enrollUUID; }
	
	/**
	 * Missing map or missing key throws. A blank or non-numeric value returns null.
	 */
	private Date toDate( String key) throws NoSuchFieldException {
		Map map = getKeyServerResponse();
		
		if (map == null)
			throw (new NoSuchFieldException( "Key server response not available"));

		// A value stored as anything other than a String makes this cast throw ClassCastException.
		String value = (String) map.get( key);
		
		if (value == null)
			throw (new NoSuchFieldException( "Expiration date not available on key server"));

		// Blank means the date is present but empty, for example disabled. This is reported as
		// null, not as an exception.
		if (value.trim().length() == 0)
			return (null);
		
		try {
			// The value is read as milliseconds since the epoch, so "86400000" is one day after
			// it.
			return (new Date( Long.parseLong( value)));
		} catch (NumberFormatException ex) {
		}
		
		// A malformed number also ends here. Callers therefore can't tell a malformed number from
		// a blank one.
		return (null);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the certificate's creation date
	 * @exception NoSuchFieldException if the certificate creation date is not present on the key server
	 */
	public Date getCreationDate() throws NoSuchFieldException {
		// Goes through toDate, so the same null and exception rules apply.
		return (toDate( "createDateEpoch"));
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the certificate's expiration date or null if disabled
	 * @exception NoSuchFieldException if the certificate expiration date is not present on the key server
	 */
	public Date getExpirationDate() throws NoSuchFieldException {
		// Goes through toDate. A blank value gives null, which the contract describes as disabled.
		return (toDate( "expiryDate"));
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the suggested e-mail address on the key server's response or null if not available
	 */
	public String getSuggestedRecipient() {
		// Unlike the date getters, a missing map or key yields null here rather than an exception.
		Map map = getKeyServerResponse();
		
		if (map != null)
			return ((String) map.get( "recipient"));

		return (null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getFrom() { return from; }

	/**
	 * {@inheritDoc}
	 */
	public String getSubject() { return subject; }
	
	/**
	 * {@inheritDoc}
 	 */
	public String[] getToRecipients() { return toList; }

	/**
	 * {@inheritDoc}
	 */
	public String[] getCCRecipients() { return ccList; }
	
}
