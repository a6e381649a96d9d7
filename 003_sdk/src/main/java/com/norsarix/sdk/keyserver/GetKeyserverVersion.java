package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

/**
 * Interface to the postX3 Envelope.
 */
public interface GetKeyserverVersion extends EnvelopeRequest {

    /**
     * Call Envelope Service.
     */

    public KeyserverVersion getKeyserverVersion() throws Exception;

}
