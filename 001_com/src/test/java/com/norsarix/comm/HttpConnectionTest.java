package com.norsarix.comm;

import static org.junit.Assert.assertEquals;

import com.norsarix.sdk.KeyServerTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * A login through KeyServerClient with each HTTP connection class that a
 * connections.xml names, over http and https to the key server stand-in. TinySSL (RC4) needs
 * the legacy-tls.security override of the surefire argLine.
 */
@RunWith(Parameterized.class)
public class HttpConnectionTest extends KeyServerTestSupport {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String https;

	@Parameters(name = "{0} {1}")
	public static Object[][] cases() {
		return new Object[][] { { "Java", "http" }, { "Java", "https" }, { "Apache", "http" }, { "Apache", "https" },
				{ "TinySSL", "http" }, { "TinySSL", "https" } };
	}

	@Parameter(0)
	public String cls;
	@Parameter(1)
	public String scheme;

	/** The stand-in's HTTPS listener (a keytool-made certificate), started once per JVM. */
	@BeforeClass
	public static synchronized void startHttps() throws Exception {
		if (https != null)
			return;
		File ks = File.createTempFile("keyserver", ".p12");
		ks.delete();
		ks.deleteOnExit();
		int port;
		do { // not a port the SDK's port rule takes for plain http
			ServerSocket s = new ServerSocket(0);
			port = s.getLocalPort();
			s.close();
		} while (port % 1000 == 80);
		https = "https://127.0.0.1:" + server.startHttps(port, ks, "changeit");
	}

	/** A connections.xml whose default connection is the given class. */
	static File connections(String className) throws Exception {
		File f = tmp.newFile();
		Writer w = new FileWriter(f);
		w.write("<connections><httpConnection name=\"default\"><className>" + className
				+ "</className><so_timeout>10000</so_timeout></httpConnection></connections>");
		w.close();
		return f;
	}

	/** A login, whose session cookie each class must pick up. */
	@Test
	public void login() throws Exception {
		String url = scheme.equals("http") ? config.substring(config.indexOf('=') + 1).trim() : https;
		KeyServerClient c = new KeyServerClient(new URL(url), null, connections("com.norsarix.comm.http.HttpConnection" + cls),
				KeyServerClient.KEYSERVER_PATH_LOGIN);
		c.addParameter("id", "alice@example.com");
		c.addParameter("password", "alice-pw");
		Map r = c.sendRequest();
		assertEquals("1", r.get("status"));
		assertEquals(r.get("SessionId"), c.getSessionID());
	}
}
