package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;

import java.io.IOException;
import java.util.Map;

/**
 * Reply to RemoteVerifyConfiguration. getConfigProperties returns null when the reply holds no
 * configuration map.
 */
public class RemoteVerifyConfigurationResponse extends RemoteResponse implements VerifyConfigurationResponse {

	private Map envelopeConfig = null;
	
	public RemoteVerifyConfigurationResponse(CommandInputStream in) throws IOException, CommandException {
		init((short)0x5643, in);
	}

	
	protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException {
		switch(param) {
		// Same code that addEnvelopeConfig writes in the request; both carry a map.
		case 0x6563:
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
