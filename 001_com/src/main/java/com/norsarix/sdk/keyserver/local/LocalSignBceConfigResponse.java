package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;

import org.apache.log4j.Logger;

/**
 * The local implementation of the SignBceConfigResponse interface.  See the SignBceConfigResponse interface
 * documentation for further information.
 * 
 */
public class LocalSignBceConfigResponse extends LocalResponse implements SignBceConfigResponse {
    
    private static final Logger log = Logger.getLogger(LocalSignBceConfigResponse.class);

    /**
     * Signed BCE configuration
     */
    private String configSign = null;

    /**
     * Use this constructor to generate a failure response with a plain error message.
     * This constructor is used to generate failure responses that do not involve
     * exceptions.
     * @param request calling <code>LocalSignBceConfigRequest</code> 
     * @param status    The error code.
     * @param   error   The error message
     */
    protected LocalSignBceConfigResponse(LocalRequest request, short status, String error) {
        super(request, status, error);
    }
    
    /**
     * Use this constructor to generate a failure response with an envelope error code when
     * an exception is encountered. This constructor is used to generate failure responses
     * that arise from exceptions.
     * @param request calling <code>LocalSignBceConfigRequest</code> 
     * @param status    The error code.
     * @param   t   The exception to wrap
     */
    public LocalSignBceConfigResponse(LocalRequest request, short status, Throwable t) {
        super(request, status, t);
    }
    
    /**
     * {@inheritDoc}
     */
    protected LocalSignBceConfigResponse(LocalRequest request, HttpConnectionException e) {
        super(request, e);
    }
   
    /**
     * Use this to generate a response carrying the signed configuration
     * @param request calling <code>LocalSignBceConfigRequest</code> 
     * @param status    The error code.
     * @param error The error message
     * @param configSign signed configuration, or null
     */
    public LocalSignBceConfigResponse(LocalRequest request, short status, String error, String configSign) {
        super(request, status, error);
        this.configSign = configSign;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getBceConfigXmlSigned() {
        return configSign;
    }
   
}
