/*
 * Holds the result of an activation request: either an error status built from an exception or
 * message, or the fields of the key server's reply. The KeyServerClient constructor copies status,
 * message, activateData and hash, then accepts the token only if hash equals SHAUtil.SHA1 of it.
 * The error constructors log the failure as they build it.
 */
package com.norsarix.sdk.token.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.token.DataToken;
import com.norsarix.util.SHAUtil;

import org.apache.log4j.Logger;

/**
 * LocalDataToken
 * @see DataToken
 */
public class LocalDataToken extends LocalResponse implements DataToken
{
	private static final Logger log = Logger.getLogger(LocalDataToken.class);

	//data token
	private String token = null;
	private String hash = null;

	public LocalDataToken(LocalRequest request, EnvelopeException e) {
		super(request, e);
	}
	
	public LocalDataToken(LocalRequest request, HttpConnectionException e) {
		super(request, e);
	}
	
	public LocalDataToken(LocalRequest request, short status, Throwable t) {
		super(request, status, t);
		log.error(t);
	}
	
	protected LocalDataToken(LocalRequest request, short status, String error) {
		super(request, status, error);
		log.error(error);
	}
	
	public LocalDataToken(LocalRequest request, KeyServerClient keyServer) {
        super(request);
        
        // 109 is used when the reply carries no "status" value.
        status = (short)keyServer.getInt("status", 109);
		
        String message = keyServer.getString("message");
        log.debug("message="+message);
        if (message != null) {
            this.error = message;
        }
        
        String activateData = keyServer.getString("activateData");
        log.debug("activateData="+activateData);
		if (activateData != null) 
			this.token = activateData;
		
		String hash = keyServer.getString("hash");
		log.debug("hash="+hash);
		if (hash != null)
			this.hash = hash;

		//Validate token
		if ((this.hash == null) || (this.token == null) 
				|| (!this.hash.equals(SHAUtil.SHA1(this.token)))) {
			// Only a zero status is overridden, and a server message is kept in place of the
			// default text. For example, status 0 with no hash becomes 202, while status 5 stays
			// 5.
			if (status == 0)
				status = 202;
			if (this.error == null)
				this.error = "Activation data may have been corrupted in transit";
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norsarix.sdk.token.DataToken#getToken()
	 * todo: need test for activation data
	 */
	public String getToken(){
		return token;
	}

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.token.DataToken#getHash()
	 */
	public String getHash(){
		return hash;
	}
	
}
