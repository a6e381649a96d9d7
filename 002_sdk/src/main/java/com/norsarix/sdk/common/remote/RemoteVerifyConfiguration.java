/*
 * Sends a verify-configuration command with envelope settings and an optional sender, then parses
 * the reply into a RemoteVerifyConfigurationResponse.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.VerifyConfiguration;
import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.VerifyConfigurationParameterCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteVerifyConfiguration extends RemoteEnvelopeRequest implements VerifyConfiguration {

	public RemoteVerifyConfiguration(OutputStream out, InputStream in) {
		super(CommandCodes.VERIFY_CONFIGURATION, out, in);
	}
	
	public RemoteVerifyConfiguration(Socket s) throws IOException {
		this(s.getOutputStream(), s.getInputStream());
	}
	
	/**
	 * Writes the sender as a FROM parameter; like the other setters it belongs after start and
	 * before verify.
	 */
	@Override
	public void setFrom(String from) throws Exception {
		out.writeParameter(VerifyConfigurationParameterCodes.FROM, from);
	}
	
	/**
	 * Writes the end marker, then reads the reply, or returns null if no input stream was given.
	 */
	@Override
	public VerifyConfigurationResponse verify() throws Exception {
		out.writeEnd();
		return in == null ? null : new RemoteVerifyConfigurationResponse(in);
	}

}
