package com.norsarix.sdk.io.command;

/**
 * Thrown when a command message breaks the protocol: a bad protocol version, a CRC
 * mismatch, an unexpected command code or parameter, a nested record of the wrong length.
 */
public class CommandException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommandException(String message)
	{
		super(message);
	}

	/**
	 * @param version the protocol version that was rejected
	 */
	public CommandException(String message, short version)
	{
		super(message);
	}
}
