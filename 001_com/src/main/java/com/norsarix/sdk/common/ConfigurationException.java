package com.norsarix.sdk.common;

/**
 * Thrown by the SDK when its configuration directory or files cannot be used.
 */
public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
