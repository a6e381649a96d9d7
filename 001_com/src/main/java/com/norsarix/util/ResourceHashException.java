/*
 * Checked exception for failures in building or decoding resource hashes, with the usual
 * constructors for combinations of message and cause.
 */
package com.norsarix.util;

public class ResourceHashException extends Exception {
	private static final long serialVersionUID = -5852802377892719742L;
	public static final String Ident = "$Id: ResourceHashException.java,v 1.2 2016-02-08 18:43:43 rlee Exp $";

	public ResourceHashException() {
	}

	public ResourceHashException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResourceHashException(String message) {
		super(message);
	}

	public ResourceHashException(Throwable cause) {
		super(cause);
	}

}
