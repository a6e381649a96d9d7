/*
 * Parses the reply to a verify-configuration command, keeping the envelope configuration map it
 * returns.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.EnvelopeParameterCodes;

import java.io.IOException;
import java.util.Map;

public class RemoteVerifyConfigurationResponse extends RemoteResponse implements VerifyConfigurationResponse {

	private Map envelopeConfig = null;
	
	/**
	 * Takes the CommandInputStream that RemoteVerifyConfiguration.verify passes.
	 */
	public RemoteVerifyConfigurationResponse(CommandInputStream in) throws IOException, CommandException {
		init(CommandCodes.VERIFY_CONFIGURATION, in);
	}

	
	/**
	 * Only ENVELOPE_CONFIG is read here, as a map of the given length; other codes go to the base
	 * handler. getConfigProperties returns null if the reply carried no such map.
	 */
	protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException {
		switch(param) {
		case EnvelopeParameterCodes.ENVELOPE_CONFIG:
			envelopeConfig = in.readMap(length);
			break;
		default:
			super.processParameterCode(in, param, length);
		}
	}
	
	@Override
	public Map getConfigProperties() {
		return envelopeConfig;
	}
	
}
