/*
 * Sends a status command and parses the daemon's reply into a RemoteDaemonStatus. The caller
 * writes the start marker through start and any client parameters, then calls retrieve, which
 * writes the end marker and reads the reply if an input stream was given.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteGetStatus extends RemoteRequest {

	public RemoteGetStatus(OutputStream out, InputStream in) {
		super(CommandCodes.STATUS, out, in);
	}
	
	public RemoteGetStatus(Socket s) throws IOException {
		this(s.getOutputStream(), s.getInputStream());
	}
	
	public RemoteDaemonStatus retrieve() throws IOException, CommandException {
		out.writeEnd();
		return in == null ? null : new RemoteDaemonStatus(in);
	}

}
