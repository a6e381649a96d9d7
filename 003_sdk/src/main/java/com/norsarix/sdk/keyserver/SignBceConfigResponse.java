/*
 * Returned by SignBceConfigRequest.sign, carrying the signed configuration XML as a string.
 */
package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * Return Envelope Response.
 */
public interface SignBceConfigResponse extends Response {

    public String getBceConfigXmlSigned();

}
