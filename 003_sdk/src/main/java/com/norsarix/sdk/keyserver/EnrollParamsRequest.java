package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

/**
 * Interface to the postX3 Envelope.
 */
public interface EnrollParamsRequest extends EnvelopeRequest {
    /**
     * Sets the email address.
     * 
     * @param emailAddress
     *            Email Address of the users whose enrollment parameters are to
     *            be returned. If an email address is not set then default
     *            enrollment parameters will be returned.
     */

    public void setEmailAddress(String emailAddress) throws Exception;

    /**
     * Sets the user Locale.
     * 
     * @param userLocale
     *            A string containing a locale code such as en_US.
     */

    public void setUserLocale(String userLocale) throws Exception;

    /**
     * Call Envelope Service.
     */

    public EnrollParamsResponse getEnrollParams() throws Exception;
}
