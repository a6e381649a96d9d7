package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * Return Envelope Response.
 */
public interface VerifyBceConfigResponse extends Response {
}
