package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

/**
 * Interface to the postX3 Envelope.
 */
public interface VerifyBceConfigRequest extends EnvelopeRequest {
    /**
     * Sets the email address of the user whos BCE configuration file needs to
     * be verified
     */

    public void setUserEmail(String userEmail) throws Exception;

    /**
     * sets the The Browser configuration file which needs to be verified
     */
    public void setBceConfigXml(String bceConfigXml) throws Exception;

    /**
     * Sends the email and XML for checking. VerifyBceConfigResponse adds no members, so the
     * outcome is read through Response.
     */
    public VerifyBceConfigResponse verify() throws Exception;
}
