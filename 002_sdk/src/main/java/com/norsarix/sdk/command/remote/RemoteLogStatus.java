/*
 * Parses the daemon's reply to a log-level command, keeping the level string it reports alongside
 * the base status, error and client data.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.LogLevelParameterCodes;

import java.io.IOException;
import java.io.InputStream;

public class RemoteLogStatus extends RemoteResponse {

	private String level = null;
	
	public RemoteLogStatus(InputStream in) throws IOException, CommandException {
		this(new CommandInputStream(in));
	}
	
	public RemoteLogStatus(CommandInputStream in) throws IOException, CommandException {
		init(CommandCodes.LOG_LEVEL, in);
	}
	
	/**
	 * Only LEVEL is handled here, read as a string using the given length; other codes go to
	 * RemoteResponse, which throws on any code it doesn't know. If the reply omits LEVEL, level
	 * stays null.
	 */
	protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException {
		switch(param) {
		case LogLevelParameterCodes.LEVEL:
			level = in.readString(length);
			break;
		default:
			super.processParameterCode(in, param, length);
		}
	}
	
	public String getLevel() {
		return level;
	}
	
}
