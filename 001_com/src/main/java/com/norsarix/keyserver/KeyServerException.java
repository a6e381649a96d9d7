package com.norsarix.keyserver;

/**
 * Thrown when a key server request fails. The error code is the key server's status, or
 * negative when the key server was not reached or did not answer; then the cause tells why.
 */
public class KeyServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	private long errorCode = -1;
	/** true when the key server said retrying will not help */
	private boolean permanent;

	public KeyServerException(String message)
	{
		super(message);
	}

	public KeyServerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public KeyServerException(String message, Throwable cause, long errorCode, boolean permanent)
	{
		super(message, cause);
		this.errorCode = errorCode;
		this.permanent = permanent;
	}

	public long getErrorCode()
	{
		return errorCode;
	}
}
