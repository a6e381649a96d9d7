/*
 * Holds the server's reply to a get-message-information command and fills its fields as each
 * parameter arrives. The constructors hand the stream to init with the GET_MESSAGE_INFO code. Each
 * parameter that reaches processParameterCode is either stored in a field or, if this class does
 * not know it, passed to the login response base class. Fields with no matching parameter keep
 * their defaults.
 */
package com.norsarix.sdk.message.remote;

import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.LoginParameterCodes;
import com.norsarix.sdk.io.command.MessageInformationParameterCodes;
import com.norsarix.sdk.keyserver.remote.RemoteLoginResponse;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.sdk.message.RecipientInformation;

import java.io.IOException;
import java.io.InputStream;

public class RemoteMessageInformation extends RemoteLoginResponse implements MessageInformation
{
	private String messageId;
	/**
	 * startAt and recipCount stay 0 when their parameters are absent.
	 */
	private int startAt, recipCount;
	private boolean credentialsExpiredWarning = false;
	/**
	 * Stays -1 when the reply carries no CREDENTIALS_EXPIRED_DAYS parameter.
	 */
	private int credentialsExpiredDays = -1;
	/**
	 * Stays null when no RECIPIENT_INFO parameter arrives.
	 */
	private RecipientInformation[] recipients = null;

	public RemoteMessageInformation( InputStream in )
	throws IOException, CommandException
	{
		this( new CommandInputStream( in ) );
	}

	public RemoteMessageInformation( CommandInputStream in )
	throws IOException, CommandException
	{
		init( CommandCodes.GET_MESSAGE_INFO, in );
	}

	protected void processParameterCode( CommandInputStream in, short param, int length )
	throws IOException, CommandException
	{
		switch ( param )
		{
			case MessageInformationParameterCodes.MESSAGE_ID:
				messageId = in.readString( length );

				break;
			// The recipient count arrives under the same MAX_RESULTS code that the request used
			// for its result limit.
			case MessageInformationParameterCodes.MAX_RESULTS:
				recipCount = in.readInt();

				break;
			// The block of the given length is split into entries.
			// RemoteRecipientInformation.Handler decodes each entry and supplies the array element
			// type.
			case MessageInformationParameterCodes.RECIPIENT_INFO:
				recipients = (RecipientInformation[])
						in.readArray( length, new RemoteRecipientInformation.Handler() );

				break;
			case MessageInformationParameterCodes.START_INDEX:
				startAt = in.readInt();

				break;
			case LoginParameterCodes.CREDENTIALS_EXPIRED_DAYS:
				credentialsExpiredDays = in.readInt();

				break;
			case LoginParameterCodes.CREDENTIALS_EXPIRE_WARNING:
				// Only the integer 1 means true; 0 or any other value gives false.
				credentialsExpiredWarning = in.readInt() == 1 ? true : false;

				break;
			// Codes not matched above, including login fields, are handled by the superclass.
			default:
				super.processParameterCode( in, param, length );
		}
	}

	public String getMessageId()
	{
		return messageId;
	}

	public int getStartAt()
	{
		return startAt;
	}

	public int getRecipientCount()
	{
		return recipCount;
	}

	public RecipientInformation[] getRecipients()
	{
		return recipients;
	}

	public boolean getCredentialsExpiredWarning()
	{
		return credentialsExpiredWarning;
	}

	/**
	 * These setters let the flag and day count be changed after parsing, replacing what the server
	 * sent.
	 */
	public void setCredentialsExpiredWarning( boolean credentialsExpiredWarning )
	{
		this.credentialsExpiredWarning = credentialsExpiredWarning;
	}

	public int getCredentialsExpiredDays()
	{
		return credentialsExpiredDays;
	}

	public void setCredentialsExpiredDays( int credentialsExpiredDays )
	{
		this.credentialsExpiredDays = credentialsExpiredDays;
	}
}
