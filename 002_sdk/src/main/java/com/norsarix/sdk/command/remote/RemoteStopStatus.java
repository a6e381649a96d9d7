/*
 * Parses the reply to a stop-daemon command, accepting only the base parameters; it takes the
 * CommandInputStream that RemoteStopDaemon.stop supplies.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;

import java.io.IOException;

public class RemoteStopStatus extends RemoteResponse {

	public RemoteStopStatus(CommandInputStream in) throws IOException, CommandException {
		init(CommandCodes.STOP_DAEMON, in);
	}

}
