/*
 * Serializable login result that adds a raw data map and two parameter names to the LoginResponse
 * fields.
 */
package com.norsarix.sdk.keyserver;

import java.io.Serializable;
import java.util.Map;

/**
 * Return Envelope Response.
 */
public interface LoginSession extends LoginResponse, Serializable {

    public static final String PARAM_STATUS = "status";

    public static final String PARAM_ERROR_MESSAGE = "message";

    public Map getData();

}
