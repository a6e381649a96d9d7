/*
 * Result of a set-information request, built either from a successful reply map or from the status
 * and exception of a failure. Every constructor keeps the raw reply map, which may be null when
 * the failure came before any reply, and exposes it to subclasses through getKeyServerResponse.
 * The status, message and credential-expiry setters are inherited from LocalLoginResponse.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.local.LocalLoginResponse;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.SetInformationResponse;

import java.util.Map;

import org.apache.log4j.Logger;

public class LocalSetInformationResponse extends LocalLoginResponse implements SetInformationResponse
{
	private static final Logger log = Logger.getLogger(LocalSetInformationResponse.class);
	private Map keyServerResponse = null;
	
	public LocalSetInformationResponse(LocalRequest request, Map req) {
		super(request);
		keyServerResponse = req;
	}
	
    public LocalSetInformationResponse(LocalRequest request, short status, Exception e, Map req)
    {
        super(request, status, e);
        keyServerResponse = req;
    }

    protected LocalSetInformationResponse(LocalRequest request, HttpConnectionException e, Map req)
    {
        super(request, e);
        keyServerResponse = req;
    }

    /** Error constructor */
    public LocalSetInformationResponse(LocalRequest request, MessageException e, Map req)
    {
    	// Keeps only the exception's error code and message, not the exception itself.
    	super(request, e.getErrorCode(), e.getMessage());
    	keyServerResponse = req;
    }

  public LocalSetInformationResponse(LocalRequest request, short status, Throwable exception, Map req)
  {
      super(request, status, exception);
      keyServerResponse = req;
  }
  
  protected Map getKeyServerResponse() {
	return keyServerResponse;
}

}
