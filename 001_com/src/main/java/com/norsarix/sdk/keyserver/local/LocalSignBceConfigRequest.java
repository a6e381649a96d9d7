package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.keyserver.SignBceConfigRequest;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The local implementation of the SignBceConfigRequest interface.
 * This class is used to create a SignBceConfigResponse returned from sign().
 * See the SignBceConfigRequest documentation for more information.
 */
public class LocalSignBceConfigRequest extends LocalEnvelopeRequest implements SignBceConfigRequest { 

    private static final Logger log = Logger.getLogger(LocalSignBceConfigRequest.class);
    
    /**
     * Enable valid certificates
     * Disable self signed certificates
     */
    public static final Map TRUST_VALID_CERTS = new HashMap() {{
        put("accept_untrusted_certificates", Boolean.FALSE.toString());
    }};

    /**
     * The user ID for the user
     */
    private String emailAddress = null;

    /**
     * The BCE configuration XML to be signed.
     */
    private String configContent = null;

    private static URL verificationURL = null;

    static {
        // If system property is not set or is invalid, use the default URL
        String url = System.getProperty("verify.res.cisco.com");
        try {
            if (url != null && url.trim().length() > 0) {
                url = url.replace("/keyserver/verify.action", "");
                verificationURL = new URL(url);
            }
        } catch (MalformedURLException e) {
            log.warn(url + " is not a valid URL.  Using " + verificationURL, e);
        }
        if (verificationURL == null) {
            try {
                verificationURL = new URL("https://verify.keyservice.example");
            } catch (MalformedURLException e1) {
                // This should never happen
                log.fatal("Default URL is not a valid URL.  This should not happen");
            }
        }
        log.info("Verification URL: " + verificationURL);
    }

    /**
     * Clears all the envelope data and resets parameters.
     */
    public void start() {
        log.info("start()");
        super.start();
        emailAddress = null;
        configContent = null;
    }

    /**
     * Set the email address of the user
     * @param emailAddress The email address (ie. user id) of the user
     */
    public void setUserEmail(String emailAddress) throws Exception {
        this.emailAddress = emailAddress;
    }

    /**
     * Set the BceConfig content
     * @param configContent the BceConfig content
     */
    public void setBceConfigXml(String configContent) throws Exception {
        this.configContent = configContent;
    }

    public SignBceConfigResponse sign() throws Exception {
        
        log.info("Trying sign BCE Config");
        if(log.isDebugEnabled())
        {
            log.debug("User email address: " + emailAddress);
            log.debug("Envelope configuration: " + configContent);
        }

        if (this.maxMemoryReached()) {
            throw new Exception("Insufficent memory to carry out request");
        }
        
        // Check email address
        if (emailAddress == null) {
            // User email/id not specified
            return new LocalSignBceConfigResponse(this, (short) 105, 
                    "User email address not specified", null);
        }
        
        if (configContent == null) {
            return new LocalSignBceConfigResponse(this, StatusCodes.BAD_ENVELOPE_CONFIG_FILE,
                    "Envelope configuration file not specified", null);
        }
        
        try {
            getEnvelopeConfig(); // Prior to any other exception
            String keyserver = verificationURL.toString();
            String hostPort = "https://" + SDKPropertiesCache.getHostPort(keyserver);
            Map httpParams = this.getHttpParameters();
            Proxy proxy = this.getProxy();
            KeyServerClient req = new KeyServerClient(hostPort, proxy, httpParams, "/keyserver/checkbce/getSign");
            req.addParameter("action", "getversion");
            req.addParameter("v", "2");
            req.addParameter("userId", URLEncoder.encode(emailAddress, "UTF-8"));
            req.addParameter("BCEConfig", URLEncoder.encode(configContent, "UTF-8"));
            if(this.getClientType() != null) {
                req.addParameter("ct",this.getClientType());
            }
            if (log.isDebugEnabled()) {
                log.debug("Executing " + keyserver + "/keyserver/checkbce/getSign");
            }
            req.sendRequest();
            if(log.isDebugEnabled())
            {                
                log.debug("Returning Map(" + req + ")");
            }
            
            return processResponse(req);
        } catch (OutOfMemoryError e) {
            return new LocalSignBceConfigResponse(this, StatusCodes.OUT_OF_MEMORY, "Insufficient memory to carry out request");
        } 
        catch (HttpConnectionException e) {
            return new LocalSignBceConfigResponse(this, e);
        } catch (KeyServerException e) {
            short errorCode = (short) e.getErrorCode();
            if (errorCode < 0) {
                Throwable root = e.getCause();
                if (root instanceof HttpConnectionException) {
                    return new LocalSignBceConfigResponse(this, (HttpConnectionException) root);
                }
            }
            return new LocalSignBceConfigResponse(this, StatusCodes.FAILED, e);
        } catch (Exception e) {
            // Add a catch-all around the execution to ensure something other
            // than envelope error codes are returned.
            return new LocalSignBceConfigResponse(this, StatusCodes.FAILED, e);
        }
    }

    /**
     * Process the response from the verification server
     *
     * @param req  The client holding the verification server's response
     * @return a response
     * @throws Exception
     */
    private SignBceConfigResponse processResponse(KeyServerClient req) throws Exception {
        log.info("processResponse");
        short status;
        String message = null;
        String decodedConfigSign = null;


        status = (short) req.getInt("status", -1);
        /*
         * Locate and use key server status values and error messages.
         */
        if (status != 1) {
            message = req.getString("message");
        }
        else {
            status = 0;
            String configSign = req.getString("BCEWithSignature");
            decodedConfigSign = URLDecoder.decode(configSign, "UTF-8");

        }

        return new LocalSignBceConfigResponse(this, status, message, decodedConfigSign);
    }

}
