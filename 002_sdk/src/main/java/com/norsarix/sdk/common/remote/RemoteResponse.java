/*
 * Base for parsing daemon replies. init reads the start marker, checks it against the expected
 * command code, loops over parameter code and length pairs until END, and then reads the end
 * marker. Subclasses override processParameterCode for their own codes and defer to this one for
 * client data, status and error text.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.ParameterCodes;

import java.io.IOException;

public abstract class RemoteResponse implements Response {

	private byte[]        clientData  = null;
	/**
	 * Stays -1 when the reply carries no STATUS parameter.
	 */
	private short         status      = -1;
	private String        error       = null;
	
	protected final void init(short commandCode, CommandInputStream in) throws IOException, CommandException {
		short command = in.readStart();
		// A reply for another command is rejected before any parameter is read; the short is
		// sign-extended by toHexString, so 0x1f prints as 0x1f but -1 prints as 0xffffffff.
		if(command != commandCode)
			throw new CommandException("Invalid command code: "+("0x"+Integer.toHexString(command)));
		short param = 0;
		// 0xcede marks the end of the parameter list
		while((param = in.readParameterCode()) != ParameterCodes.END) {
			int  length = in.readDataLength();
			processParameterCode(in, param, length);
		}
		in.readEnd();
	}
	
	protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException {
		switch(param) {
		case ParameterCodes.CLIENT_DATA:
			clientData = in.readBytes(length);
			break;
		case ParameterCodes.STATUS:
			status = in.readShort();
			break;
		case ParameterCodes.ERROR_MESSAGE:
			error = in.readString(length);
			break;
		// Unknown codes abort the whole parse rather than being skipped by length; for example,
		// code 300 gives "Unknown parameter 300 (0x12c)".
		default:
			throw new CommandException("Unknown parameter "+param+" ("+("0x"+Integer.toHexString(param))+")");
		}
	}

	@Override
	public final byte[] getClientData() {
		return clientData;
	}

	@Override
	public final short getStatus() {
		return status;
	}

	@Override
	public final String getErrorMessage() {
		return error;
	}

}
