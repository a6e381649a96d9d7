package com.norsarix.sdk.io.command;

/**
 * SUPPORTED_LOCALES is 29548 ("sl"), the same value as the inherited LOGIN_SESSION.
 */
@SuppressWarnings("unused")
public class LocalizedTextParameterCodes extends EnvelopeParameterCodes {

	/** SCCS id */
	public static final String Ident =
			"$Id: LocalizedTextParameterCodes.java,v 1.5 2015-02-16 23:08:02 jdoe Exp $";

	/**
	 * Constructor.
	 */
	private LocalizedTextParameterCodes() {
		// The class is used for its constants only.
		super();
	}

	/* Parameters */
	/** Parameter code */
	public static final short TEXT = 29816; // tx
	/** Parameter code */
	public static final short HTML_MESSAGE_BODY = 29800; // th
	/** Parameter code */
	public static final short TEXT_MESSAGE_BODY = 29794; // tb
	/** Parameter code */
	public static final short SUPPORTED_LOCALES = 29548; // sl
}
