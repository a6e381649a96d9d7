/*
 * Declares no codes of its own and only inherits the ParameterCodes constants, and the private
 * constructor blocks instances.
 */
package com.norsarix.sdk.io.command;

@SuppressWarnings("unused")
public class NopParameterCodes extends ParameterCodes {

	/** SCCS id */
	public static final String Ident =
			"$Id: NopParameterCodes.java,v 1.5 2006-03-19 02:41:32 rlee Exp $";

	
	/**
	 * Constructor.
	 */
	private NopParameterCodes() {
		super();
	}
}
