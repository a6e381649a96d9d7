/*
 * Base for requests that carry envelope configuration, adding writers for a config file name,
 * inline config content and a property map on top of RemoteRequest's start and client parameters.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.io.command.EnvelopeParameterCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class RemoteEnvelopeRequest extends RemoteRequest {

	protected RemoteEnvelopeRequest(short command, OutputStream out, InputStream in) {
		super(command, out, in);
	}
	
	public void setEnvelopeConfigFile(String filename) throws IOException {
		out.writeParameter(EnvelopeParameterCodes.ENVELOPE_CONFIG_FILE, filename);
	}
	
	public void setEnvelopeConfigContent(String content) throws IOException {
		out.writeParameter(EnvelopeParameterCodes.ENVELOPE_CONFIG_CONTENT, content);
	}
	
	/**
	 * Writes the whole map as one ENVELOPE_CONFIG parameter, so each call adds another parameter
	 * to the request.
	 */
	public void addEnvelopeConfig(Map props) throws Exception {
		out.writeParameter(EnvelopeParameterCodes.ENVELOPE_CONFIG, props);
	}
	
}
