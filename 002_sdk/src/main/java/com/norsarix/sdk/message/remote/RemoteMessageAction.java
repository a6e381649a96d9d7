/*
 * Shared base for message requests that adds setters for the envelope, message ID, charset and the
 * user's credentials. Each setter immediately writes one parameter to the output stream held by
 * the superclass, under the command code a subclass passes in. Nothing is stored locally, so
 * calling a setter twice writes that parameter twice.
 */
package com.norsarix.sdk.message.remote;

import com.norsarix.sdk.common.remote.RemoteLoginSessionRequest;
import com.norsarix.sdk.io.command.MessageInformationParameterCodes;
import com.norsarix.sdk.message.MessageAction;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class RemoteMessageAction extends RemoteLoginSessionRequest implements MessageAction
{
	public RemoteMessageAction( short commandCode, OutputStream out, InputStream in )
	{
		super( commandCode, out, in );
	}

	public void setEnvelope( byte[] envelope )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.ENVELOPE, envelope );
	}

	public void setMessageID( String msgId )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.MESSAGE_ID, msgId );
	}

	public void setEnvelopeCharset( String encoding )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.CHARSET, encoding );
	}

	public void setUsername( String username )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.USERNAME, username );
	}

	public void setPassword( String password )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.PASSWORD, password );
	}

	/**
	 * The password goes out as a byte array under its own code, separate from the string that
	 * setPassword writes.
	 */
	public void setSHAedPassword( byte[] password )
	throws Exception
	{
		out.writeParameter( MessageInformationParameterCodes.SHAED_PASSWORD, password );
	}
}
