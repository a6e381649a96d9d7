/*
 * Parses the server's reply to a BCE configuration verification command from a command-encoded
 * stream. The stream constructor wraps raw input in a CommandInputStream, and init is called with
 * the VERIFY_BCE_CONFIG code and that stream. This reply defines no fields of its own, so every
 * parameter that reaches processParameterCode goes to the base class.
 */
package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;

import java.io.IOException;
import java.io.InputStream;

public class RemoteVerifyBceConfigResponse extends RemoteResponse implements VerifyBceConfigResponse
{
	public RemoteVerifyBceConfigResponse( InputStream in )
	throws IOException, CommandException
	{
		this( new CommandInputStream( in ) );
	}

	public RemoteVerifyBceConfigResponse( CommandInputStream in )
	throws IOException, CommandException
	{
		init( CommandCodes.VERIFY_BCE_CONFIG, in );
	}

	protected void processParameterCode( CommandInputStream in, short param, int length )
	throws IOException, CommandException
	{
		switch ( param )
		{
			// No parameter code is specific to this reply, so each one goes to RemoteResponse.
			default:
				super.processParameterCode( in, param, length );
		}
	}
}
