package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.StatusCodes;

/**
 * includes detailed error extensions so that the client machine can pick the
 * error better, then it could otherwise i.e: The user id specified was
 * incorrect.
 */
public class EnrollUserStatusCodes extends StatusCodes {

    /**
     * Client request did not include a valid user ID.
     */
    public final static short NO_USER = 200;

    /**
     * Client request did not include a valid password.
     */
    public final static short NO_PASSWORD = 201;

    /**
     * Invalid emailAddress field or enrollFirstName or LastName fails
     * validation rules or verifyPassword does not match clear text password.
     */
    public final static short BAD_USER = 202;
}
