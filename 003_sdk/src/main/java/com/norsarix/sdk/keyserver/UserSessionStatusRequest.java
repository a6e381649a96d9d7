package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.LoginSessionRequest;

/**
 * Interface to the postX3 Envelope.
 */
public interface UserSessionStatusRequest extends LoginSessionRequest {

    /**
     * Sets the email address.
     * 
     * @param emailAddress
     *            A valid email address of the user.
     */

    public void setEmailAddress(String emailAddress) throws Exception;

    /**
     * Sets the samlResponse. This is the response to redirect from the IdP
     */

    public void setSamlResponse(String samlResponse) throws Exception;

    /**
     * Call Service.
     */

    public UserSessionStatusResponse getUserSessionStatus() throws Exception;

}
