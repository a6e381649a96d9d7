/*
 * Sends syslog output through a PxSyslogWriter by rebuilding the parent appender's quiet writer
 * for the given host whenever the host is set.
 */
package org.apache.log4j.net;

import org.apache.log4j.helpers.PxSyslogWriter;
import org.apache.log4j.helpers.SyslogQuietWriter;

/**
 *
 * Extending log4j SyslogAppender to write through PxSyslogWriter.
 *
 *
 */
public class PxSyslogAppender extends SyslogAppender {
    public PxSyslogAppender() {
        super();
    }
    public void setSyslogHost(String syslogHost) {
	// Captures the facility and error handler as they are at this call.
	this.sqw = new SyslogQuietWriter(new PxSyslogWriter(syslogHost), syslogFacility, this.errorHandler);
        this.syslogHost = syslogHost;
    }
}
