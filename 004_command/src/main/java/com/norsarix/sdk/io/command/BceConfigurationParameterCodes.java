package com.norsarix.sdk.io.command;

/**
 * USER_EMAIL uses 26221 ("fm"), the value other code classes name FROM.
 */
public class BceConfigurationParameterCodes extends EnvelopeParameterCodes{
    /** Parameter code */
    public static final short USER_EMAIL = 26221; // fm
    /** Parameter code */
    public static final short BCE_CONFIG_XML = 25464; // cx
}
