/*
 * Writes a log4j.properties into a temporary folder that routes two loggers to two syslog
 * appenders, each aimed at its own UDP socket on the loopback address. It then has LocalConfig
 * load that file and checks that each socket receives only its own line. The sockets are bound to
 * free ports first, because appender writes their port numbers into the text.
 */
package com.norsarix.comm;

import static org.junit.Assert.assertEquals;

import com.norsarix.sdk.common.local.LocalConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two PxSyslogAppenders from a user's log4j.properties, each with its own host:port and
 * facility, deliver their lines to their own UDP receiver on 127.0.0.1.
 */
public class SyslogAppenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * additivity=false keeps each logger's events away from parent appenders, so nothing else
	 * reaches the sockets.
	 */
	static String appender(String name, DatagramSocket to, String facility) {
		String a = "log4j.appender." + name;
		return "log4j.logger.syslog." + name + "=INFO, " + name + "\nlog4j.additivity.syslog." + name + "=false\n" + a
				+ "=org.apache.log4j.net.PxSyslogAppender\n" + a + ".SyslogHost=127.0.0.1:" + to.getLocalPort() + "\n" + a
				+ ".Facility=" + facility + "\n" + a + ".layout=org.apache.log4j.PatternLayout\n" + a
				+ ".layout.ConversionPattern=%c %m\n";
	}

	static String receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength(), "UTF-8");
	}

	@Test
	public void eachAppenderReachesItsOwnHost() throws Exception {
		DatagramSocket a = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		DatagramSocket b = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The five-second timeout turns a lost datagram into a failure instead of a hang.
		a.setSoTimeout(5000);
		b.setSoTimeout(5000);
		File dir = tmp.getRoot();
		Writer w = new FileWriter(new File(dir, "log4j.properties"));
		w.write(appender("A", a, "LOCAL1") + appender("B", b, "LOCAL2"));
		w.close();
		LocalConfig.configureLogging(dir.getPath());
		Logger.getLogger("syslog.A").info("to a");
		Logger.getLogger("syslog.B").warn("to b");
		// priority = facility * 8 + severity: LOCAL1 (17) INFO (6), LOCAL2 (18) WARN (4)
		assertEquals("<142>syslog.A to a", receive(a));
		// After the priority comes the %c %m layout, logger name then message; 18 * 8 + 4 = 148
		// here, as 17 * 8 + 6 = 142 above.
		assertEquals("<148>syslog.B to b", receive(b));
		a.close();
		b.close();
	}
}
