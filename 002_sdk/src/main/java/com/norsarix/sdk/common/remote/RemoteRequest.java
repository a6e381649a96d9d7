/*
 * Common base for client requests: it frames a command on the output stream and keeps an optional
 * input stream for the reply. Subclasses rely on start writing the start marker first, then add
 * parameters through out, and finally write the end marker and read the reply from in.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.Request;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.io.command.ParameterCodes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class RemoteRequest implements Request {

	protected CommandOutputStream out	= null;
	protected CommandInputStream  in	= null;
	protected short               commandCode;
	
	/**
	 * A null output stream is rejected at once, but a null input stream is allowed and leaves in
	 * null, which the subclasses' send methods treat as send-only and answer with null.
	 */
	protected RemoteRequest(short command, OutputStream out, InputStream in) {
		this.commandCode = command;
		if(out == null)
			throw new NullPointerException("OutputStream can not be null");
		this.out         = new CommandOutputStream(new BufferedOutputStream(out));
		this.in          = in == null ? null : new CommandInputStream(new BufferedInputStream(in));
	}
	
	@Override
	public final void start() throws Exception {
		out.writeStart(commandCode);
	}

	@Override
	public final void setClientData(byte[] clientData) throws IOException {
		out.writeParameter(ParameterCodes.CLIENT_DATA, clientData);
	}

	@Override
	public void setClientType(String type) throws IOException {
		out.writeParameter(ParameterCodes.CLIENT_TYPE, type);
	}

}
