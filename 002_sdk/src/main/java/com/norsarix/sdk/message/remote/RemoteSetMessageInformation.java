/*
 * Builds and sends a request that changes a message's recorded information, such as recipients,
 * lock status, status message and expiry date. As in the other message actions, each setter writes
 * its parameter straight to the output, so recipients and values go out in call order.
 * setMessageInformation then writes the end marker and reads the reply as a
 * RemoteSetInformationResponse.
 */
package com.norsarix.sdk.message.remote;

import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.MessageInformationParameterCodes;
import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.sdk.message.SetInformationResponse;
import com.norsarix.sdk.message.SetMessageInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

public class RemoteSetMessageInformation extends RemoteMessageAction implements SetMessageInformation
{
	public RemoteSetMessageInformation( OutputStream out, InputStream in )
	{
		super( CommandCodes.SET_MESSAGE_INFO, out, in );
	}

	public RemoteSetMessageInformation( Socket socket )
	throws IOException
	{
		this( socket.getOutputStream(), socket.getInputStream() );
	}

	public void addRecipient( String recipient )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.RECIPIENT_ID, recipient );
	}

	public void addRecipientInformation( RecipientInformation recipient )
	throws Exception
	{
		// Only the recipient's property map is sent, under RECIPIENT_INFO, the same code the get
		// command's reply uses for recipient entries.
		out.writeParameter( MessageInformationParameterCodes.RECIPIENT_INFO, recipient.getProperties() );
	}

	public void addRecipients( Collection recipients )
	throws Exception
	{
		// Each element must be a String or the cast throws ClassCastException, after the earlier
		// recipients have already been written. An empty collection writes nothing.
		for ( Iterator iter = recipients.iterator(); iter.hasNext(); )
		{
			addRecipient( (String)iter.next() );
		}
	}

	public void setLockStatus( boolean lockStatus )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.LOCK, lockStatus );
	}

	public void setStatusMessage( String statusMessage )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.STATUS_MESSAGE, statusMessage );
	}

	public void setExpiryDate( long expiryDate )
	throws Exception
	{
		// The expiry date is written as the given long, without conversion.
		out.writeParameter( MessageInformationParameterCodes.EXPIRY_DATE, expiryDate );
	}

	public SetInformationResponse setMessageInformation()
	throws Exception
	{
		out.writeEnd();

		// Returns null without reading when there is no input stream.
		return in != null ? new RemoteSetInformationResponse( in ) : null;
	}
}
