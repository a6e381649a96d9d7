package com.norsarix.sdk.io.command;

/**
 * Parameter Codes here are unsigned shorts. Two ASCII bytes will form a
 * parameter code when printed.
 */
@SuppressWarnings("unused")
public class ParameterCodes {

	/**
	 * SCCS id
	 */
	public static final String Ident =
			"$Id: ParameterCodes.java,v 1.7 2011-10-13 22:08:27 jdoe Exp $";

	/**
	 * Parameter code */
	public static final short CLIENT_DATA = 25444; // cd
	/**
	 * Parameter code */
	public static final short CLIENT_TYPE = 29795; // tc
	/**
	 * Parameter code */
	public static final short STATUS = 29556; // st
	/**
	 * Parameter code */
	public static final short ERROR_MESSAGE = 25965; // em
	/**
	 * Marker that indicates end of data stream */
	public static final short END = -12578; // 0xCEDE
	/** The encoding type for strings */
	public static final String STRING_ENCODING = "UTF-8";

	// Protected to prevent direct instantiation
	protected ParameterCodes() {
		// Every code class in this package chains to this constructor; protected access limits
		// construction to subclasses and this package.
		super();
	}
}
