/*
 * Holds one error code and one parameter code on top of those inherited from ParameterCodes, and
 * the private constructor stops the class from being instantiated.
 */
package com.norsarix.sdk.io.command;

@SuppressWarnings( "unused" )
public class LogLevelParameterCodes extends ParameterCodes {

	/** SCCS id */
	public static final String Ident =
			"$Id: LogLevelParameterCodes.java,v 1.5 2006-03-19 02:41:32 rlee Exp $";

	/* Errors */
	public static final short ERR_BAD_LEVEL        = 1;
	
	/* Parameters */
	public static final short LEVEL                 = 27756;

	
	/**
	 * Constructor.
	 */
	private LogLevelParameterCodes() {
		super();
	}
}
