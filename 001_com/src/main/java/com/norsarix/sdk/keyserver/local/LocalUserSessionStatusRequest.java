/*
 * Asks the key server for a user's session status by sending the user's email and the SAML
 * response from the identity provider. Callers reset the request with start(), set the email and
 * SAML response, then call getUserSessionStatus. That method builds a KeyServerClient call to the
 * SAML session-status path and sends it. processResponse then turns the reply into a
 * LocalUserSessionStatusResponse carrying a status and a URL-decoded verification result. Nearly
 * every failure after the memory check becomes a response object rather than a thrown exception.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.local.LocalLoginSessionRequest;
import com.norsarix.sdk.keyserver.UserSessionStatusRequest;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.MessageStatusCodes;
import com.norsarix.util.StringConversion;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LocalUserSessionStatusRequest extends LocalLoginSessionRequest implements UserSessionStatusRequest {

    private static final Logger log = Logger.getLogger(LocalUserSessionStatusRequest.class);
    /**
     * Both fields stay null until their setters run, and start() clears them again; a null is sent
     * to the server as an empty string.
     */
    private String emailAddress = null;
    private String samlResponse = null;

	/**
	 * Field names used in key-server replies; processResponse reads SAML_VERIFICATION_RESULT from
	 * the reply with an empty-string default.
	 */
	public static final String IS_SAML_ENABLED = "is_saml_enabled";
    public static final String IDENTITY_PROVIDER_URL = "identity_provider_url";
    public static final String IDENTITY_PROVIDER_IDENTIFIER = "identity_provider_identifier";
    public static final String ASSERTION_CONSUMER_URL = "assertion_consumer_url";
    public static final String SAML_VERSION_STRING = "saml_version";
    public static final String EMAIL_ATTRIBUTE_NAME = "email_attribute_name";
    public static final String IDP_LOGOUT_URL = "idp_logout_url";
    public static final String SSO_ENABLE_DATE = "sso_enable_date";
    public static final String SSO_URL = "sso_url";
    public static final String SAML_VERIFICATION_RESULT = "saml_verification_result";
    public static final String ERRORS = "error_string";
    public static final String NEW_USER_ID = "new_user_id";

    /**
     * Starts the request and resets all fields to their original, blank values.
     */
    @Override
    public void start() {
        if(log.isInfoEnabled())log.info("start()");
        // Parent state is reset first, then this request's own fields, so a reused instance sends
        // nothing left over from an earlier call.
        super.start();
        emailAddress = null;
        samlResponse=null;
    }

    /**
     * Set the email address of the user to check.  This method must be called  before processing this request.
     * <p>
     * 
     * @param emailAddress The email address of the user for whom you want to retrieve the information.
     */
    public void setEmailAddress(String emailAddress) throws Exception {
        this.emailAddress = emailAddress;
    }

    /**
     * Sets the SAML Response from Identity Provider.
     * 
     * @param samlResponse The SAML response.
     */
	public void setSamlResponse(String samlResponse) throws Exception {
		this.samlResponse = samlResponse;
	        
	}
	
    /**
     * Sends the SAML response of the user specified by the email address to the key server
     * and returns the resulting session status.
     * 
     * @return <code>UserSessionStatusResponse</code> object containing the SAML verification result.
     */
    public UserSessionStatusResponse getUserSessionStatus() throws Exception {

        UserSessionStatusResponse response = null;
        if (log.isInfoEnabled()) log.info("Trying authorize SAML user");

        // This check sits outside the try, so the Exception reaches the caller; an
        // OutOfMemoryError raised later is instead caught below and turned into an OUT_OF_MEMORY
        // response.
        if (maxMemoryReached()) {
            throw new Exception("Insufficent memory to carry out request");
        }
        
        try {
            Properties prop = getEnvelopeConfig();
            // The external key-server URL from the envelope configuration is reduced to host and
            // port for the client; the full URL is used only in the debug log.
            String keyserver = prop.getProperty("keyserver.externalurl");
            String hostPort = SDKPropertiesCache.getHostPort(keyserver);
            Map httpParams = getHttpParameters();
            Proxy proxy = getProxy();
            if (log.isDebugEnabled()) {
                log.debug("emailAddress: " + emailAddress);
                log.debug("samlResponse present: " + (samlResponse != null));

            }
            String username = null;
            // With a login session present, a non-zero login status stops the call with a
            // MessageException carrying that status; the generic catch below turns it into a
            // FAILED response.
            if (hasLoginSession()) {
                short status = getLoginStatus();
                if (status != 0) {
                    throw new MessageException(getLoginStatusMessage(), status);
                }
                if (username == null) {
                    username = getLoginSessionUser();
                } else if (!isSessionUser(username)) {
                    throw new MessageException("Login session does not match Sender email", MessageStatusCodes.BAD_FROM);
                }
            }
            // A null or empty client type stops the request before anything is sent; the
            // MessageException carries BAD_CLIENT_TYPE, but the generic catch returns the response
            // with status FAILED and that exception.
            if (StringConversion.isEmpty(getClientType())) {
                throw new MessageException("clientType parameter must be provided and cannot be empty",MessageStatusCodes.BAD_CLIENT_TYPE);
            }
            
            // Every call uses the fixed parameters action=getversion and v=2 on the session-status
            // path.
            KeyServerClient req = new KeyServerClient(hostPort, proxy, httpParams, "/keyserver/saml/get-session-status");
            req.addParameter("action", "getversion");
            req.addParameter("v", "2");

			// The empty string is stored back into the field, so a repeated call without start()
			// also sends an empty userId.
			if (emailAddress == null) {
				emailAddress = "";
			}

            req.addParameter("userId", URLEncoder.encode(this.emailAddress, "UTF-8"));

            // A stored "SessionId" is attached only when it has contents, so the server sees no
            // session id when there is none.
            String jsessionid = getSessionData("SessionId");
            if (StringConversion.hasContents(jsessionid)) {
                req.setSessionID(jsessionid);
            }

			if (samlResponse == null) {
				samlResponse = "";
			}

            req.addParameter("saml_response", samlResponse);

            if (getClientType() != null) {
                req.addParameter("ct", getClientType());
            }
            
            if (log.isDebugEnabled()) log.debug("Executing " + keyserver + "/keyserver/saml/get-session-status");
            req.sendRequest();
            if (log.isDebugEnabled()) log.debug("Returning Map(" + req + ")");
            // Only a reply that arrived is parsed; connection and key-server errors skip this and
            // are mapped in the catch blocks.
            response = processResponse(req);
            return response;
        }catch (OutOfMemoryError e) {
            response = new LocalUserSessionStatusResponse(this, MessageStatusCodes.OUT_OF_MEMORY, "Insufficient memory to carry out request");
            return response;
        } catch (HttpConnectionException e) {
            response = new LocalUserSessionStatusResponse(this, e);
            return response;
        } catch (KeyServerException e) {
            // Unpack the status and original cause for this response
            short errorCode = (short)(int)e.getErrorCode();

            // If the status code is < 0, there was an underlying HttpConnectionException
            // that caused the error.  So, pull out that exception and pass it to the more
            // appropriate LocalUserSessionStatusResponse constructor.
            if (errorCode < 0) {
                Throwable root = e.getCause();
                if (root instanceof HttpConnectionException) {
                    response = new LocalUserSessionStatusResponse(this, (HttpConnectionException)root);
                    return response;
                }
            }
            // Reached for a non-negative error code, or a negative one whose cause is not an
            // HttpConnectionException; both give a FAILED response with the exception.
            response = new LocalUserSessionStatusResponse(this, MessageStatusCodes.FAILED, e);
            return response;
        } catch (Exception e) {
            response = new LocalUserSessionStatusResponse(this, MessageStatusCodes.FAILED, e);
            return response;
        }
    }

    /**
     * Turns the server's reply into a response: status 1 becomes 0 with no message, and any other
     * status (including -1 when the field is missing) is kept together with the server's
     * "message".
     */
    private LocalUserSessionStatusResponse processResponse(KeyServerClient req) throws Exception {
        if (log.isInfoEnabled()) log.info("processResponse");

        int statusCode;
        String message = null;
        String verificationResult = "";

        // The int is narrowed to short, so a value outside that range wraps, for example 65537
        // becomes 1 and would count as success.
        statusCode = (short)req.getInt("status", -1);
        if (statusCode != 1) {
            message = req.getString("message");
        }
        else {
            statusCode = 0;
        }

        // A missing result gives an empty string; otherwise it is UTF-8 URL-decoded, for example
        // "a%3Db" becomes "a=b".
        verificationResult = URLDecoder.decode(req.getString(LocalUserSessionStatusRequest.SAML_VERIFICATION_RESULT, ""), "UTF-8");        

        return new LocalUserSessionStatusResponse(this, (short)statusCode, message, verificationResult);
    }
}
