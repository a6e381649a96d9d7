package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

import java.util.Map;

/**
 * Return Envelope Response.
 */
public interface EnrollUserResponse extends Response {

    /**
     * Returns a list of errors with the Registration. The key value is the key
     * which contains the error and the map valie is a suggested error message.
     * This is only populated if the error code is EnrollUserStatusCodes.BAD_USER.
     */
    public Map getValidationErrors();

}
