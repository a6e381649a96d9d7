package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.keyserver.LoginResponse;

import java.util.Map;

/**
 * This class is the local implementation of the LoginResponse interface.
 * See the LoginResponse interface documentation for further information.
 *
 */
public abstract class LocalLoginResponse extends LocalResponse implements LoginResponse {

	private boolean credentialsExpiredWarning = false;
	private int credentialsExpiredDays = -1;
	
	public LocalLoginResponse(LocalRequest request, EnvelopeException e) {
		super(request, e);
	}

	public LocalLoginResponse(LocalRequest request, KeyServerException e) {
		super(request, e);
	}

	public LocalLoginResponse(LocalRequest request, HttpConnectionException e) {
		super(request, e);
	}

	/**
	 * Use this constructor to generate a failure response that arises from an exception.
	 * @param request calling <code>LocalRequest</code> 
     * @param status    The error code.
     * @param e The exception to wrap
	 */
	public LocalLoginResponse(LocalRequest request, short status, Throwable e) {
		super(request, status, e);
	}
	
	/**
	 * Use this constructor to generate a failure response with a plain error message.
	 * This constructor is used to generate failure responses that do not involve
	 * exceptions.
	 * @param request calling <code>LocalRequest</code> 
     * @param status    The error code.
     * @param error The error message
	 */
	public LocalLoginResponse(LocalRequest request, short status, String error) {
		super(request, status, error);
	}

	/**
	 * Constructor used to generate a successful response. Call getData() to read in the data returned
	 * by KeyServer.
	 * @param request calling <code>LocalRequest</code>
	 */
	protected LocalLoginResponse(LocalRequest request) {
		super(request);
	}

	/**
	 * Return the raw response from the key server.
	 * @return the raw response from KeyServer if available; null otherwise
	 */
	protected abstract Map getKeyServerResponse();

	/**
	 * Return the expiry of this account's suspension as given by the key server.
	 * @return the "suspensionExpiry" value of the key server response; -1 if it is
	 * missing or not a number.
	 */
	public long getSuspensionExpiry() {
		try {
			Map response = getKeyServerResponse();
			if (response == null) {
				return -1;
			}
			String suspensionExpiry = (String)response.get("suspensionExpiry");
			if (suspensionExpiry == null) {
				return -1;
			}
			return Long.parseLong(suspensionExpiry);
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
     * Return the system-specified link for the user.
     * @return the system-specified link for the user; null if there is no
     * key server response.
     */
	public String getLink() {
		Map response = getKeyServerResponse();
		return response != null ? (String)response.get("url") : null;
	}

	public boolean getCredentialsExpiredWarning() {
		return credentialsExpiredWarning;
	}
	
	public void setCredentialsExpiredWarning(boolean credentialsExpiredWarning) {
		this.credentialsExpiredWarning = credentialsExpiredWarning;
	}
	
	public int getCredentialsExpiredDays() {
		return credentialsExpiredDays;
	}
	
	public void setCredentialsExpiredDays(int credentialsExpiredDays) {
		this.credentialsExpiredDays = credentialsExpiredDays;
	}
}
