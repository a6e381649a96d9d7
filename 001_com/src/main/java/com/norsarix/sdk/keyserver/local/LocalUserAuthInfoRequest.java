/*
 * Fetches a user's SAML single sign-on settings from the key server. getUserAuthInfo reads the key
 * server's external URL from the envelope configuration, sends the user id, client type and an
 * assertion consumer URL to the get-auth-info endpoint, and passes the client to processResponse,
 * which decodes each returned field into a LocalUserAuthInfoResponse. start() clears emailAddress
 * and sdkAssertionConsumerURL so an instance can be reused; the setters are meant to be called
 * between start() and getUserAuthInfo(). Failures inside the request become failure responses
 * instead of exceptions; only the memory check before the try block throws.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.keyserver.UserAuthInfoRequest;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LocalUserAuthInfoRequest extends LocalEnvelopeRequest
        implements UserAuthInfoRequest {

    private static final Logger log = Logger.getLogger(LocalUserAuthInfoRequest.class);

    private String emailAddress = null;

    private String sdkAssertionConsumerURL = null;

    /**
     * The public constants below are the names of fields in the key server's reply that
     * processResponse reads.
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

    public static final String ERRORS = "error_string";

    public static final String PARAM_HTML_SAML = "html-saml-response";

    /**
     * Request parameter name under which the assertion consumer URL is sent; the value is
     * URL-encoded first, so characters such as colons and slashes arrive percent-escaped.
     */
    private static final String SDK_CLIENT_ASSERTION_URL = "sdk_client_assertion_url";

    public static final String NEW_USER_ID = "new_user_id";

    @Override
    public void start() {
        log.info("start()");
        super.start();
        emailAddress = null;
        sdkAssertionConsumerURL = null;
    }

    @Override
    public void setEmailAddress(String emailAddress) throws Exception {
        this.emailAddress = emailAddress;
    }

    @Override
    public void setSdkAssertionConsumerURL(String sdkAssertionConsumerURL) throws Exception {
        this.sdkAssertionConsumerURL = sdkAssertionConsumerURL;
    }

    @Override
    public UserAuthInfoResponse getUserAuthInfo() throws Exception {
        log.info("Trying get user authentication info");

        if (this.maxMemoryReached()) {
            throw new Exception("Insufficent memory to carry out request");
        }

        try {
            // The keyserver.externalurl property serves twice: as the source of host and port, and
            // as the base of the default assertion consumer URL.
            Properties prop = getEnvelopeConfig(); // Prior to any other exception
            String keyserver = prop.getProperty("keyserver.externalurl");
            String hostPort = SDKPropertiesCache.getHostPort(keyserver);
            Map httpParams = this.getHttpParameters();
            Proxy proxy = this.getProxy();

            if (log.isDebugEnabled()) {
                log.debug("emailAddress: " + emailAddress);
                log.debug("sdkAssertionConsumerURL: " + sdkAssertionConsumerURL);
            }

            KeyServerClient req = new KeyServerClient(hostPort, proxy, httpParams, "/keyserver/saml/get-auth-info");
            req.addParameter("action", "getversion");
            req.addParameter("v", "2");
            // A null or empty caller URL falls back to the key server's own saml-resp path;
            // processResponse repeats this choice so the response reports the URL that was
            // actually sent.
            if (sdkAssertionConsumerURL == null || sdkAssertionConsumerURL.isEmpty()) {
                req.addParameter(SDK_CLIENT_ASSERTION_URL, URLEncoder.encode(keyserver + "/keyserver/saml/saml-resp","UTF-8"));
            } else {
                req.addParameter(SDK_CLIENT_ASSERTION_URL, URLEncoder.encode(sdkAssertionConsumerURL,"UTF-8"));
            }

            // URLEncoder.encode cannot take null, so a missing address is sent as an empty user
            // id. The field itself is overwritten and stays empty until start() is called again.
            if (emailAddress == null) {
                emailAddress = "";
            }
            req.addParameter("userId", URLEncoder.encode(emailAddress, "UTF-8"));

            if (this.getClientType() != null) {
                req.addParameter("ct", this.getClientType());
            }

            if (log.isDebugEnabled()) {
                log.debug("Executing " + keyserver + "/keyserver/saml/get-auth-info");
            }

            req.sendRequest();
            if (log.isDebugEnabled()) {
                log.debug("Returning Map(" + req + ")");
            }

            return processResponse(req);
        } catch (OutOfMemoryError e) {
            return new LocalUserAuthInfoResponse(this, StatusCodes.OUT_OF_MEMORY, "Insufficient memory to carry out request");
        } catch (HttpConnectionException e) {
            return new LocalUserAuthInfoResponse(this, e);
        } catch (KeyServerException e) {
            // A negative key server error code whose cause is an HttpConnectionException is
            // reported as a connection failure. Any other key server error is wrapped under
            // FAILED.
            short errorCode = (short) e.getErrorCode();
            if (errorCode < 0) {
                Throwable root = e.getCause();
                if (root instanceof HttpConnectionException) {
                    return new LocalUserAuthInfoResponse(this, (HttpConnectionException) root);
                }
            }
            return new LocalUserAuthInfoResponse(this, StatusCodes.FAILED, e);
        } catch (Exception e) {
            // Add a catch-all around the execution to ensure something other
            // than envelope error codes are returned.
            return new LocalUserAuthInfoResponse(this, StatusCodes.FAILED, e);
        }

    }

    private LocalUserAuthInfoResponse processResponse(KeyServerClient req)
            throws Exception {

        log.info("processResponse");
        short status;
        String message = null;


        // A missing status reads as -1. The key server uses 1 for success and is remapped to 0,
        // the SDK's success value. Any other value keeps the server's code and picks up its
        // message.
        status = (short) req.getInt("status", -1);
        /*
         * Locate and use key server status values and error messages.
         */
        if (status != 1) {
            message = req.getString("message");
        } else {
            status = 0;
        }


        // A missing or false is_saml_enabled flag gives 0, and true gives 1; the response takes
        // the flag as an int.
        int samlUser = (req.getBoolean(IS_SAML_ENABLED, false) ? 1 : 0);
        // Each field defaults to "" before decoding, so an absent field becomes an empty string
        // rather than null, and URLDecoder is never given null.
        String samlVersion = URLDecoder.decode(req.getString(SAML_VERSION_STRING, ""), "UTF-8");
        String identityProviderURL = URLDecoder.decode(req.getString(IDENTITY_PROVIDER_URL, ""), "UTF-8");
        String identityProviderIdentifier = URLDecoder.decode(req.getString(IDENTITY_PROVIDER_IDENTIFIER, ""), "UTF-8");
        String assertionConsumerURL = URLDecoder.decode(req.getString(ASSERTION_CONSUMER_URL, ""), "UTF-8");
        String emailAttributeName = URLDecoder.decode(req.getString(EMAIL_ATTRIBUTE_NAME, ""), "UTF-8");
        String identityProviderLogoutURL = URLDecoder.decode(req.getString(IDP_LOGOUT_URL, ""), "UTF-8");
        String ssoEnableDate = URLDecoder.decode(req.getString(SSO_ENABLE_DATE, ""), "UTF-8");
        String ssoURL = URLDecoder.decode(req.getString(SSO_URL, ""), "UTF-8");
        // Get SDK specific parameter values
        Properties prop = getEnvelopeConfig();
        // The configuration is read again here because the key server URL is not kept in a field.
        // The local sdkAssertionConsumerURL shadows the field and applies the same fallback as the
        // request.
        String keyserver = prop.getProperty("keyserver.externalurl");
        String sdkAssertionConsumerURL = (this.sdkAssertionConsumerURL == null || this.sdkAssertionConsumerURL.isEmpty())
                ? keyserver + "/keyserver/saml/saml-resp" : this.sdkAssertionConsumerURL;
        // Get HTML SAML response
        String idHtmlSamlResponse = URLDecoder.decode(req.getString(PARAM_HTML_SAML, ""), "UTF-8");

        if (log.isDebugEnabled()) {
            log.debug("samlUser: " + samlUser);
            log.debug("samlVersion: " + samlVersion);
            log.debug("identityProviderURL: " + identityProviderURL);
            log.debug("identityProviderIdentifier: " + identityProviderIdentifier);
            log.debug("CRES assertionConsumerURL: " + assertionConsumerURL);
            log.debug("SDK assertionConsumerURL: " + sdkAssertionConsumerURL);
            log.debug("emailAttributeName: " + emailAttributeName);
            log.debug("identityProviderLogoutURL: " + identityProviderLogoutURL);
            log.debug("ssoEnableDate: " + ssoEnableDate);
            log.debug("ssoURL: " + ssoURL);
            log.debug("idHtmlSamlResponse: " + idHtmlSamlResponse);
        }

        return new LocalUserAuthInfoResponse(
                this, status, message, samlUser, samlVersion, identityProviderURL,
                identityProviderIdentifier, assertionConsumerURL, sdkAssertionConsumerURL,
                emailAttributeName, identityProviderLogoutURL, ssoEnableDate, ssoURL,
                idHtmlSamlResponse);
    }

}
