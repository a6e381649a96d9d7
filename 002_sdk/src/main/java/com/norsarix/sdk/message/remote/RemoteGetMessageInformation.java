/*
 * Builds and sends a request for message information over a socket or a pair of streams. Each
 * setter writes one parameter to the output as soon as it is called, so the values go out in call
 * order. getMessageInformation then writes the end marker and reads the reply into a
 * RemoteMessageInformation, so every setter must be called before it.
 */
package com.norsarix.sdk.message.remote;

import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.MessageInformationParameterCodes;
import com.norsarix.sdk.message.GetMessageInformation;
import com.norsarix.sdk.message.MessageInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteGetMessageInformation extends RemoteMessageAction implements GetMessageInformation
{
	public RemoteGetMessageInformation( OutputStream out, InputStream in )
	{
		super( CommandCodes.GET_MESSAGE_INFO, out, in );
	}

	public RemoteGetMessageInformation( Socket socket )
	throws IOException
	{
		this( socket.getOutputStream(), socket.getInputStream() );
	}

	public void setStartAt( int index )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.START_INDEX, index );
	}

	public void setMaxResults( int max )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.MAX_RESULTS, max );
	}

	public void setSortField( String field )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.SORT_FIELD, field );
	}

	public void setSortAscending( boolean ascending )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.ASCENDING, ascending );
	}

	public MessageInformation getMessageInformation()
	throws Exception
	{
		// The end marker closes the parameter list, and the reply is read only after it is
		// written.
		out.writeEnd();

		// With no input stream the request is still sent, but no reply is read and null is
		// returned.
		return in != null ? new RemoteMessageInformation( in ) : null;
	}
}
