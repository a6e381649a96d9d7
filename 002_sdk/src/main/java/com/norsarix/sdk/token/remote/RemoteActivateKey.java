/*
 * Builds and sends a key activation request and reads back a data token. Setters write their
 * parameters immediately through the envelope request base class. activate then closes the request
 * with the end marker and parses the reply into a RemoteDataToken, or returns null when no input
 * stream was given.
 */
package com.norsarix.sdk.token.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.ActivateKeyParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.token.ActivateKey;
import com.norsarix.sdk.token.DataToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteActivateKey extends RemoteEnvelopeRequest implements ActivateKey
{
	public RemoteActivateKey( OutputStream out, InputStream in )
	{
		super( CommandCodes.ACTIVATE_KEY, out, in );
	}

	public RemoteActivateKey( Socket socket )
	throws IOException
	{
		this( socket.getOutputStream(), socket.getInputStream() );
	}

	public void setActivationKey( String key )
	throws Exception
	{
		out.writeParameter( ActivateKeyParameterCodes.ACTIVATION_KEY, key );
	}

	public void setEnvelopePropertyFile( String filename )
	throws Exception
	{
		// Delegates to the base class, so both method names write whatever setEnvelopeConfigFile
		// writes.
		setEnvelopeConfigFile( filename );
	}

	public DataToken activate()
	throws Exception
	{
		out.writeEnd();

		return in != null ? new RemoteDataToken( in ) : null;
	}

	public void addAccountAdminEmail( String email )
	throws Exception
	{
		// Each call writes another EMAIL_ADMINISTRATOR parameter, so several addresses can be
		// sent.
		out.writeParameter( ActivateKeyParameterCodes.EMAIL_ADMINISTRATOR, email );
	}
}
