/*
 * Sends a stop-daemon command: after start, setImmediate may add the IMMEDIATE flag, and stop
 * writes the end marker and reads a RemoteStopStatus.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.StopDaemonParameterCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteStopDaemon extends RemoteRequest {

	public RemoteStopDaemon(OutputStream out, InputStream in) {
		super(CommandCodes.STOP_DAEMON, out, in);
	}
	
	public RemoteStopDaemon(Socket s) throws IOException {
		this(s.getOutputStream(), s.getInputStream());
	}
	
	/**
	 * Writes the IMMEDIATE parameter code with no value attached.
	 */
	public void setImmediate() throws IOException {
		out.writeParameter(StopDaemonParameterCodes.IMMEDIATE);
	}
	
	public RemoteStopStatus stop() throws IOException, CommandException {
		out.writeEnd();
		return in == null ? null : new RemoteStopStatus(in);
	}
	
}
