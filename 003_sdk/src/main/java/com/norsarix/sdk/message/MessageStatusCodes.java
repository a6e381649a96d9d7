package com.norsarix.sdk.message;

import com.norsarix.sdk.common.StatusCodes;

/**
 * This class defines error codes that may be returned by the keyserver when a
 * fault is detected in the SOAP envelope. The error codes for each request are
 * listed in the reference documentation for each request.
 */
public class MessageStatusCodes extends StatusCodes {

    /**
     * postXMessage has no recipient email address set.
     */
    public final static short NO_RECIPIENTS = 100;

    /**
     * Cannot find a "From:" in postXMessage.
     */
    public final static short BAD_FROM = 105;

    /**
     * Users's password used to decrypt the message is not correct.
     */
    public final static short BAD_PASSWORD = 116;

	/*
     * alternative error codes include those described in keyserver status code
	 * table.
	 */

    /**
     * Could not find message ID.
     */
    public final static short BAD_MESSAGE_ID = 200;

    /**
     * If a non-empty password is passed into Create function for the
     * TrustedMessageProxyHandlerImpl, then return this error code.
     */
    public final static short PASSWORD_DEFINED = 201;

    /**
     * If the keyserver returned SOAP response which could not be parsed by the
     * client, then return this error code.
     */
    public final static short INVALID_KEYSERVER_RESPONSE = 202;

    /**
     * If the message envelope is not defined, this error is returned.
     */
    public final static short NO_ENVELOPE = 203;

}
