/*
 * Carries the outcome of a SAML session-status request: the status, message or cause kept by
 * LocalResponse, plus the verification text sent back by the key server. Only the four-argument
 * constructor sets that text, so responses built from errors return null for it.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;

import org.apache.log4j.Logger;

public class LocalUserSessionStatusResponse extends LocalResponse implements UserSessionStatusResponse {

    private static final Logger   log                = Logger.getLogger(LocalUserSessionStatusResponse.class);
    /**
     * Set only by the four-argument constructor; the error constructors leave it null, so callers
     * must check it before use.
     */
    private String verificationResult;

	
    public String getVerificationResult() {
		return verificationResult;
	}
    
	protected LocalUserSessionStatusResponse(LocalRequest request, short status, String message) {
        super(request, status, message);
    }

    public LocalUserSessionStatusResponse(LocalRequest request, short status, Throwable throwable) {
        super(request, status, throwable);
    }

    protected LocalUserSessionStatusResponse(LocalRequest request, HttpConnectionException e) {
        super(request, e);
    }
    
    /**
     * Used by the request's processResponse once a reply has been parsed; the result string
     * arrives already URL-decoded.
     */
    public LocalUserSessionStatusResponse(LocalRequest request, short status, String message,
			String verificationResult) {
		super(request, status, message);
		this.verificationResult = verificationResult;
	}
    
}
