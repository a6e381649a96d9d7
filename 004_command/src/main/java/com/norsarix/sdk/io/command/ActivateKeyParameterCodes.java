package com.norsarix.sdk.io.command;

/**
 * PROPERTY_FILE has the same value, 25968 ("ep"), as the inherited ENVELOPE_CONFIG_FILE.
 */
public class ActivateKeyParameterCodes extends EnvelopeParameterCodes {

	/** Parameter code */
	public static final short PROPERTY_FILE = 25968; // ep
	/** Parameter code */
	public static final short ACTIVATION_KEY = 24939; // ak
	/** Parameter code */
	public static final short EMAIL_ADMINISTRATOR = 25953; // ea
	/** Parameter code */
	public static final short TOKEN = 29803; // tk
	/** Parameter code */
	public static final short HASH = 26721; // ha
}
