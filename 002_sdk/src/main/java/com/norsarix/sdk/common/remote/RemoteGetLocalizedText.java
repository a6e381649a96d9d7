/*
 * Requests localized text from the daemon using envelope settings inherited from
 * RemoteEnvelopeRequest, then parses the reply into a RemoteLocalizedText.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.GetLocalizedText;
import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteGetLocalizedText extends RemoteEnvelopeRequest implements GetLocalizedText {

	public RemoteGetLocalizedText(OutputStream out, InputStream in) {
		super(CommandCodes.GET_LOCALIZED_TEXT, out, in);
	}
	
	public RemoteGetLocalizedText(Socket s) throws IOException {
		this(s.getOutputStream(), s.getInputStream());
	}
	
	/**
	 * Call after start and any envelope parameters; it writes the end marker and returns null
	 * without reading if no input stream was given.
	 */
	public LocalizedText getText() throws IOException, CommandException {
		out.writeEnd();
		return in == null ? null : new RemoteLocalizedText(in);
	}
	
}
