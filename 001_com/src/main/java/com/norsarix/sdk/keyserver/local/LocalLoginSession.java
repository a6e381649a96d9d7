package com.norsarix.sdk.keyserver.local;

import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.keyserver.LoginSession;

import java.util.Map;

/**
 * The local implementation of a LoginSession. A LoginSession object is passed
 * to a Request in order to indicate which user is logged in.
 */
public class LocalLoginSession extends LocalLoginResponse implements LoginSession {

	/**
	 * The constant describing the "user" parameter for creating a LoginSession
	 */
	public static final String PARAM_USER = "user";

	/**
	 * The constant describing the "password" parameter for creating a LoginSession
	 */
	public static final String PARAM_PASSWORD = "password";

	/**
	 * The constant describing the "traffic key" parameter for creating a LoginSession
	 */
	public static final String PARAM_TRAFFIC_KEY = "trafficKey";

	/**
	 * A Map containing the (session) information obtained from the KeyServer
	 */
	private Map sessionData = null;
    
	/**
     * Create a LoginSession object using the information stored in a Map.
	 * @param session A Map containing all the parameters included in the login response
     */
	public LocalLoginSession(Map session) {
		this(null, session);
	}

    /**
     * Create a LoginSession object using the information stored in a Map.
	 * @param request the calling login request
	 * @param keyserverResponse A Map containing all the parameters included in the login response
     */
	public LocalLoginSession(LocalRequest request, Map keyserverResponse) {
		super(request);
		sessionData = keyserverResponse;
		// Extract status and error message from response.
		status = Short.parseShort((String)keyserverResponse.get("status"));
		error = (String)keyserverResponse.get("message");
	}

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.keyserver.local.LocalLoginResponse#LocalLoginResponse(com.norsarix.sdk.common.local.LocalRequest, EnvelopeException)
	 */
	public LocalLoginSession(LocalRequest request, EnvelopeException e) {
		super(request, e);
	}

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.keyserver.local.LocalLoginResponse#LocalLoginResponse(com.norsarix.sdk.common.local.LocalRequest, KeyServerException)
	 */
	public LocalLoginSession(LocalRequest request, com.norsarix.keyserver.KeyServerException e) {
		super(request, e);
	}

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.keyserver.local.LocalLoginResponse#LocalLoginResponse(com.norsarix.sdk.common.local.LocalRequest, short, Throwable)
	 */
	public LocalLoginSession(LocalRequest request, short status, Exception e) {
		super(request, status, e);
	}

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.keyserver.local.LocalLoginResponse#LocalLoginResponse(com.norsarix.sdk.common.local.LocalRequest, short, String)
	 */
	public LocalLoginSession(LocalRequest request, short status, String error) {
		super(request, status, error);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getData() {
		return sessionData;
	}

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.keyserver.local.LocalLoginResponse#getKeyServerResponse()
	 */
	protected final Map getKeyServerResponse() {
		return getData();
	}
}
