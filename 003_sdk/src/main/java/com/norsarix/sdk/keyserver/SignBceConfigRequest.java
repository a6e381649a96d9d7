package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

/**
 * Interface to the postX3 Envelope.
 */
public interface SignBceConfigRequest extends EnvelopeRequest {
    /**
     * Sets the email address of the user whos BCE configuration file needs to
     * be signed
     */

    public void setUserEmail(String userEmail) throws Exception;

    /**
     * sets the The Browser configuration file which needs to be signed
     */
    public void setBceConfigXml(String bceConfigXml) throws Exception;

    /**
     * Sends the email and configuration XML set above; the signed XML comes back in
     * SignBceConfigResponse.
     */
    public SignBceConfigResponse sign() throws Exception;
}
