package org.apache.log4j.helpers;

/**
 * A SyslogWriter for PxSyslogAppender: each writer sends its lines to the host it was made
 * with (address and port are kept per instance), so appenders with different hosts each
 * reach their own.
 */
public class PxSyslogWriter extends SyslogWriter
{
	/**
	 * @param syslogHost host name or address, optionally followed by ":port"
	 */
	public PxSyslogWriter(String syslogHost)
	{
		super(syslogHost);
	}
}
