package com.norsarix.comm.http;

import java.io.IOException;

/**
 * This class extend the Exception for specific connection errors event
 */
public class HttpConnectionException extends IOException {
	
	public static final int ERR_DNS=1;				// DNS error:					java.net.UnknownHostException
	public static final int ERR_OPEN=2;				// IP connection error:			java.net.SocketException
	public static final int ERR_TLS_OPEN=3;			// TLS error:					javax.net.ssl.SSLException
	public static final int ERR_REQUEST=4;			// HTTP error - request:		java.io.IOException
	public static final int ERR_RESPONSE=5;			// HTTP error - response:		java.io.IOException
	public static final int ERR_TLS_CLOSE=6;		// TLS close error
	public static final int ERR_CLOSE=7;			// IP connection close error
	public static final int ERR_CONFIG=8;			// Connection attributes have invalid value

	/**
	 * Indexed by error code. Index 0 serves any code outside 1..8.
	 */
	public static final String[] _errorDescription = new String[] {
		"Undefined",
		"Unable to resolve DNS name",
		"Unable to establish IP connection",
		"Unable to negotiate TLS connection",
		"Unable to send HTTP request",
		"Unable to retrieve HTTP response",
		"Unable to break down TLS connection",
		"Unable to close IP connection",
		"Error in the HTTP configuration"
	};	
	/**
	 * Stays 0 unless a coded constructor was used.
	 */
	private int _errorCode=0;

	public HttpConnectionException()
	{
		super();
	}

	public HttpConnectionException(String message)
	{
		super(message);
	}

	public HttpConnectionException(int code, String message)
	{
		// A null message falls back to the description for the code.
		this(message==null?getErrorDescription(code):message);
		_errorCode=code;
	}

	public HttpConnectionException(int code, Throwable cause)
	{
		// The message is always the standard description; the cause carries the details.
		this(code, getErrorDescription(code));
		initCause(cause);
	}
	
	public int getErrorCode()
	{
		return _errorCode;
	}
	
	private static String getErrorDescription(int code)
	{
		if( 0<code && code<_errorDescription.length )
			return _errorDescription[code];
		else
			return _errorDescription[0];
	}

	public String getErrorDescription()
	{
		return getErrorDescription(_errorCode);
	}
}
