package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * Return Envelope Response.
 */
public interface UserSessionStatusResponse extends Response {

    /**
     * The users status. Currently valid answers are only "SUCCESS"
     */
    public String getVerificationResult();

}
