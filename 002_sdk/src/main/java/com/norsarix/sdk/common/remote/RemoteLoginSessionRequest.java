/*
 * Adds a login-session parameter to envelope requests; a null session is written as a null value
 * rather than skipped, and otherwise only session.getData() is sent.
 */
package com.norsarix.sdk.common.remote;

import com.norsarix.sdk.io.command.EnvelopeParameterCodes;
import com.norsarix.sdk.keyserver.LoginSession;

import java.io.InputStream;
import java.io.OutputStream;

public class RemoteLoginSessionRequest extends RemoteEnvelopeRequest {

	protected RemoteLoginSessionRequest(short command, OutputStream out, InputStream in) {
		super(command, out, in);
	}
	
	public void setLoginSession(LoginSession session) throws Exception {
		out.writeParameter(EnvelopeParameterCodes.LOGIN_SESSION, session == null ? null : session.getData());
	}
	
}
