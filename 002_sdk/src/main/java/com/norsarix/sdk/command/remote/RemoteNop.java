/*
 * Sends a NOP command that has no parameters of its own and parses the matching reply, which holds
 * only the base status, error and client data.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteRequest;
import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteNop extends RemoteRequest {

	/**
	 * A non-static inner class, so it can only be built through an enclosing RemoteNop instance,
	 * as nop does.
	 */
	public class RemoteNopStatus extends RemoteResponse {

		public RemoteNopStatus(InputStream in) throws IOException, CommandException {
			this(new CommandInputStream(in));
		}

		public RemoteNopStatus(CommandInputStream in) throws IOException, CommandException {
			init(CommandCodes.NOP, in);
		}

	}

	public RemoteNop(OutputStream out, InputStream in) {
		super(CommandCodes.NOP, out, in);
	}
	
	public RemoteNop(Socket s) throws IOException {
		this(s.getOutputStream(), s.getInputStream());
	}
	
	/**
	 * Call after start; writes the end marker, then blocks reading the reply, or returns null if
	 * no input stream was given.
	 */
	public RemoteNopStatus nop() throws IOException, CommandException {
		out.writeEnd();
		return in == null ? null : new RemoteNopStatus(in);
	}
	
}
