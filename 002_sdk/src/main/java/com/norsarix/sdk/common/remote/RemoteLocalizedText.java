/*
 * Holds the daemon's reply to a localized-text request as three maps, for supported locales,
 * plain-text bodies and HTML bodies, each read whole from its own parameter. Parsing happens
 * during construction through RemoteResponse.init, which dispatches every parameter to
 * processParameterCode here.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.LocalizedTextParameterCodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class RemoteLocalizedText extends RemoteResponse implements LocalizedText {

	private Map supportedLocales = null;
	private Map messageBodyHTML  = null;
	private Map messageBodyText  = null;
	
	public RemoteLocalizedText(InputStream in) throws IOException, CommandException {
		this(new CommandInputStream(in));
	}
	
	public RemoteLocalizedText(CommandInputStream in) throws IOException, CommandException {
		init(CommandCodes.GET_LOCALIZED_TEXT, in);
	}
	
	/**
	 * Each map is read by readMap using the declared length. A map missing from the reply leaves
	 * its getter returning null, and a repeated code replaces the earlier map. Codes not listed go
	 * to the base handler, which throws on unknown ones.
	 */
	protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException {
		switch(param) {
		case LocalizedTextParameterCodes.SUPPORTED_LOCALES:
			supportedLocales = in.readMap(length);
			break;
		case LocalizedTextParameterCodes.TEXT_MESSAGE_BODY:
			messageBodyText = in.readMap(length);
			break;
		case LocalizedTextParameterCodes.HTML_MESSAGE_BODY:
			messageBodyHTML = in.readMap(length);
			break;
		default:
			super.processParameterCode(in, param, length);
		}
	}

	public Map getSupportedLocales() {
		return supportedLocales;
	}

	public Map getMessageBodyHTML() {
		return messageBodyHTML;
	}

	public Map getMessageBodyText() {
		return messageBodyText;
	}
	
}
