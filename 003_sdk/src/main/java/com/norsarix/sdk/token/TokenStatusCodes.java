package com.norsarix.sdk.token;

import com.norsarix.sdk.common.StatusCodes;

/**
 * Status codes that tell the user what went wrong during transmission.
 */
public class TokenStatusCodes extends StatusCodes
{
    /**
     * The property file was not found, does not have a property name, access
     * rights are not set or invalid.
     */
    public static final short BAD_PROPERTY_FILE  = 106;

    /**
     * Activation failed
     */
    public static final short ACTIVATE_FAILURE   = 109;

    /**
     * An error occurred while using the keyserver.
     */
    public static final short BAD_KEYSERVER      = 200;

    /**
     * The token is corrupted
     */
    public static final short TOKEN_CORRUPTED    = 202;

    /**
     * In the case of a replacement token, the current token has not been deleted, or the
     * hash has been corrupted.
     */
    public static final short UPDATE_FAILED      = 203;

    /**
     * The email is invalid and/or an email was not created, either a property file with an email or an
     * email passed into the command line.
     */
    public static final short INVALID_EMAIL      = 204;

}
