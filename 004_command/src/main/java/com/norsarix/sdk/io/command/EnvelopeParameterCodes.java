package com.norsarix.sdk.io.command;

/**
 * Codes shared by the envelope command classes; each subclass inherits them alongside its own.
 * ENVELOPE_CONFIG_FILE 25968 ("ep") is repeated under other names in the subclasses.
 */
public class EnvelopeParameterCodes extends ParameterCodes {

    /**
     * SCCS Id
     */
    public static final String Ident =
            "$Id: EnvelopeParameterCodes.java,v 1.5 2012-11-27 23:54:01 jdoe Exp $";

    // Parameters
    /**
     * Parameter code
     */
    public static final short ENVELOPE_CONFIG = 25955; // ec

    /**
     * Parameter code
     */
    public static final short ENVELOPE_CONFIG_FILE = 25968; // ep

    /**
     * Parameter code
     */
    public static final short ENVELOPE_CONFIG_CONTENT = 25972; // et

    /**
     * Parameter code
     */
    public static final short LOGIN_SESSION = 29548; // sl

    // Protected to prevent direct instantiation
    protected EnvelopeParameterCodes() {
        // Protected so subclasses can chain to it.
        super();
    }
}
