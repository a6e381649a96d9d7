/*
 * Holds the server's reply to a set-message-information command. It has no fields of its own. The
 * constructors pass the stream to init with the SET_MESSAGE_INFO code, and the login response base
 * class handles whatever the reply carries.
 */
package com.norsarix.sdk.message.remote;

import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.keyserver.remote.RemoteLoginResponse;
import com.norsarix.sdk.message.SetInformationResponse;

import java.io.IOException;
import java.io.InputStream;

public class RemoteSetInformationResponse extends RemoteLoginResponse implements SetInformationResponse
{
	public RemoteSetInformationResponse( InputStream in )
	throws IOException, CommandException
	{
		this( new CommandInputStream( in ) );
	}

	public RemoteSetInformationResponse( CommandInputStream in )
	throws IOException, CommandException
	{
		init( CommandCodes.SET_MESSAGE_INFO, in );
	}
}
