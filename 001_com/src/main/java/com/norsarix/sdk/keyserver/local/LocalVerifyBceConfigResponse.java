/*
 * Carries the outcome of a BCE configuration check: the status, message or cause kept by
 * LocalResponse, plus the signature result text. Only the four-argument constructor sets that
 * text.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;

import org.apache.log4j.Logger;

public class LocalVerifyBceConfigResponse extends LocalResponse implements VerifyBceConfigResponse {

    private static final Logger   log                = Logger.getLogger(LocalVerifyBceConfigResponse.class);
    
    /**
     * Holds "true" or "false" when LocalVerifyBceConfigRequest builds the response from a server
     * reply; the error constructors leave it null.
     */
    private String configSign;
    
    protected LocalVerifyBceConfigResponse(LocalRequest request, short status, String message) {
        super(request, status, message);
    }

    public LocalVerifyBceConfigResponse(LocalRequest request, short status, Throwable throwable) {
        super(request, status, throwable);
    }

    protected LocalVerifyBceConfigResponse(LocalRequest request, HttpConnectionException e) {
        super(request, e);
    }
    
	/**
	 * Status and message go to LocalResponse unchanged; the result text is stored exactly as
	 * given.
	 */
	public LocalVerifyBceConfigResponse(LocalRequest request, short status, String message,
			String configSign	
					) {
		super(request, status, message);
		this.configSign = configSign;
	}
}
