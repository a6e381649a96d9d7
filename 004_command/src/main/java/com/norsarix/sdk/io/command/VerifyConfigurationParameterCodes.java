/*
 * Declares code FROM, with 'f' in the high byte and 'm' in the low byte.
 */
package com.norsarix.sdk.io.command;

public class VerifyConfigurationParameterCodes extends EnvelopeParameterCodes {

    public final static short FROM = 'f'<<8 | 'm';
}
