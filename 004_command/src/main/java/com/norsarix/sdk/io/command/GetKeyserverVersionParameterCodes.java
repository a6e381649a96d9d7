/*
 * Adds one parameter code to those inherited from EnvelopeParameterCodes.
 */
package com.norsarix.sdk.io.command;

public class GetKeyserverVersionParameterCodes extends EnvelopeParameterCodes {

    /**
     * Parameter code
     */
    public static final short KEYSERVER_DATA = 27492; // kd
}
