/*
 * Builds a log-level command for the daemon: after start, setLevel adds the level string as a
 * parameter, and change closes the command and reads back a RemoteLogStatus.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.LogLevelParameterCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteLogLevel extends RemoteRequest {

	public RemoteLogLevel(OutputStream out, InputStream in) {
		super(CommandCodes.LOG_LEVEL, out, in);
	}
	
	public RemoteLogLevel(Socket s) throws IOException {
		this(s.getOutputStream(), s.getInputStream());
	}
	
	public void setLevel(String s) throws IOException {
		out.writeParameter(LogLevelParameterCodes.LEVEL, s);
	}
	
	/**
	 * With no input stream the command is only sent, and null is returned in place of a parsed
	 * reply.
	 */
	public RemoteLogStatus change() throws IOException, CommandException {
		out.writeEnd();
		return in == null ? null : new RemoteLogStatus(in);
	}

}
