package com.norsarix.sdk.common.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Base for requests that carry envelope configuration as a file name, inline content or a property
 * map.
 */
public class RemoteEnvelopeRequest extends RemoteRequest {

	protected RemoteEnvelopeRequest(short command, OutputStream out, InputStream in) {
		super(command, out, in);
	}
	
	public void setEnvelopeConfigFile(String filename) throws IOException {
		out.writeParameter((short)0x6570, filename);
	}
	
	public void setEnvelopeConfigContent(String content) throws IOException {
		out.writeParameter((short)0x6574, content);
	}
	
	/**
	 * Declared as throwing Exception, so callers must handle more than IOException.
	 */
	public void addEnvelopeConfig(Map props) throws Exception {
		out.writeParameter((short)0x6563, props);
	}
	
}
