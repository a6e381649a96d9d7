package com.norsarix.sdk.io.command;

/**
 * USER and PASSWORD have the values that other classes name RECIPIENT or TO and PASSWORD.
 */
@SuppressWarnings("unused")
public class LoginParameterCodes extends EnvelopeParameterCodes {

	/** SCCS id */
	public static final String Ident =
			"$Id: LoginParameterCodes.java,v 1.3 2012-10-19 00:48:36 jdoe Exp $";

	/**
	 * Constructor.
	 */
	private LoginParameterCodes() {
		// Private, so no instance can be created.
		super();
	}

	
	/** Parameter code */
	public static final short USER               = 29807;  // to
	/** Parameter code */
	public static final short PASSWORD           = 27513;  // ky
	/** Parameter code */
	public static final short LINK               = 27755;  // lk
	/** Parameter code */
	public static final short SUSPENSION_EXPIRY  = 29541;  // se
    /** Parameter code */
    public static final short CREDENTIALS_EXPIRE_WARNING       = 30565;  // we
    /** Parameter code */
    public static final short CREDENTIALS_EXPIRED_DAYS         = 30564;  // wd
}
