package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

/**
 * Interface to the postX3 Envelope.
 */
public interface UserAuthInfoRequest extends EnvelopeRequest {
    /**
     * Sets the email address.
     * 
     * @param emailAddress
     *            A valid email address of the user.
     */

    public void setEmailAddress(String emailAddress) throws Exception;

    /**
     * Sets the sdkAssertionConsumerURL. Set this to null if wanting the default
     * redirection page, as found in the keyserver configuration.
     */

    public void setSdkAssertionConsumerURL(String sdkAssertionConsumerURL) throws Exception;
    /**
     * Call Service.
     */

    public UserAuthInfoResponse getUserAuthInfo() throws Exception;

}
