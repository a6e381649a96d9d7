/*
 * Holds one parameter code, IMMEDIATE, with 'i' in the high byte and 'm' in the low byte.
 */
package com.norsarix.sdk.io.command;

public class StopDaemonParameterCodes extends ParameterCodes {

    public static final String Ident = "$Id: StopDaemonParameterCodes.java,v 1.4 2006-03-19 02:41:32 devtwo Exp $";

    public static final short IMMEDIATE = 'i'<<8 | 'm';

    private StopDaemonParameterCodes() {
    }
}
