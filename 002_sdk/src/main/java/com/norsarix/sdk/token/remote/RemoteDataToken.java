/*
 * Parses the reply to an activate-key command into a token string and a hash string. The
 * constructor passes the stream to init with the ACTIVATE_KEY code. A TOKEN or HASH parameter that
 * reaches processParameterCode is read as a string of its given length, and any other code goes to
 * the base response class.
 */
package com.norsarix.sdk.token.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.ActivateKeyParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.token.DataToken;

import java.io.IOException;
import java.io.InputStream;

public class RemoteDataToken extends RemoteResponse implements DataToken
{
	/**
	 * Both fields stay null if the reply lacks the matching parameter.
	 */
	private String token = null;
	private String hash = null;

	public RemoteDataToken( InputStream in )
	throws IOException, CommandException
	{
		this( new CommandInputStream( in ) );
	}

	public RemoteDataToken( CommandInputStream in )
	throws IOException, CommandException
	{
		init( CommandCodes.ACTIVATE_KEY, in );
	}

	protected void processParameterCode( CommandInputStream in, short param, int length )
	throws IOException, CommandException
	{
		switch ( param )
		{
			case ActivateKeyParameterCodes.TOKEN:
				token = in.readString( length );

				break;
			case ActivateKeyParameterCodes.HASH:
				hash = in.readString( length );

				break;
			// All other codes are handled by RemoteResponse.
			default:
				super.processParameterCode( in, param, length );
		}
	}

	public String getToken()
	{
		return token;
	}

	public String getHash()
	{
		return hash;
	}
}
