/*
 * Checks how KeyServerClient, ProxyConfig and the factories react to bad input: an unknown
 * connection class, a ProxyWindows entry without registry settings, a reply cut off after its
 * status line, and rejected session parameters. connections writes a connections.xml body into a
 * new temporary file on each call. The reply test uses a one-shot local socket server, and the
 * session test logs in to the key server whose URL the base class keeps in config.
 */
package com.norsarix.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsarix.comm.http.HttpConnectionFactory;
import com.norsarix.comm.proxy.ProxyConfig;
import com.norsarix.comm.proxy.ProxyFactory;
import com.norsarix.config.ConfigurationException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.KeyServerTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Errors in connections.xml (an unknown connection class, ProxyWindows on a system without a Windows registry), in session parameters and in a reply. */
public class ConnectionConfigTest extends KeyServerTestSupport {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File connections(String body) throws Exception {
		File f = tmp.newFile();
		Writer w = new FileWriter(f);
		w.write("<connections>" + body + "</connections>");
		w.close();
		return f;
	}

	@Test
	public void unknownClassName() throws Exception {
		// The connection class does not exist, so the constructor itself must throw before any
		// request is sent.
		File f = connections("<httpConnection name=\"default\"><className>com.norsarix.comm.http.HttpConnectionNone</className></httpConnection>");
		try {
			new KeyServerClient(new URL("http://127.0.0.1:1080"), null, f, KeyServerClient.KEYSERVER_PATH);
			fail();
		} catch (KeyServerException e) {
			assertEquals("Invalid HTTP connection configuration", e.getMessage());
		}
	}

	@Test
	public void proxyWindowsVoidsTheFile() throws Exception {
		String socks = "<proxy name=\"p\"><className>com.norsarix.comm.proxy.ProxySOCKS5</className><proxyHost>127.0.0.1</proxyHost></proxy>";
		// With only the SOCKS5 entry the file loads and the proxy is found.
		assertNotNull(ProxyFactory.getInstance("p", connections(socks)));
		File f = connections(socks + "<proxy name=\"w\"><className>com.norsarix.comm.proxy.ProxyWindows</className></proxy>");
		try {
			new ProxyConfig(f);
			fail();
		} catch (ConfigurationException e) {
			assertEquals("Proxy settings not set in Window's Internet Settings", e.getCause().getMessage());
		}
		// One bad entry voids the whole file, so even the valid proxy p is no longer found from
		// it.
		assertNull(ProxyFactory.getInstance("p", f));
	}

	/** A reply that ends right after its status line gives an empty response. */
	@Test
	public void replyEndsAfterStatusLine() throws Exception {
		// Port 0 picks a free port; backlog 1 and loopback binding are enough for one client.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = ss.accept();
					s.getOutputStream().write("HTTP/1.0 503 Service Unavailable\r\n".getBytes());
					// Half-closing output ends the client's stream right after the status line,
					// while the loop keeps the socket open until the client closes.
					s.shutdownOutput();
					InputStream in = s.getInputStream();
					while (in.read() >= 0)
						; // until the client closes
					s.close();
					ss.close();
				} catch (IOException e) {
				}
			}
		}.start();
		File f = connections("<httpConnection name=\"default\"><className>com.norsarix.comm.http.HttpConnectionJava</className></httpConnection>");
		KeyServerClient c = new KeyServerClient(new URL("http://127.0.0.1:" + ss.getLocalPort()), null, f, KeyServerClient.KEYSERVER_PATH_LOGIN);
		assertTrue(c.sendRequest().isEmpty());
	}

	/** Session parameters that fail validation fall back to the file's settings on another thread too. */
	@Test
	public void invalidSessionParametersUseTheFile() throws Exception {
		final File f = connections("<httpConnection name=\"default\"><className>com.norsarix.comm.http.HttpConnectionJava</className></httpConnection>");
		HttpConnectionFactory.getInstance(null, f); // the file is read on this thread
		// config is a "key=value" line, so the URL is the trimmed text after the first '='.
		final URL url = new URL(config.substring(config.indexOf('=') + 1).trim());
		final Map p = new HashMap();
		p.put("accept_untrusted_certificates", "true");
		// These two parameters are expected to fail validation, yet the login must still succeed
		// with status "1" using the file's settings.
		p.put("certificate_trust_flags", "15");
		// Carries the status or the Throwable out of the worker thread; join makes it visible
		// before the assertion.
		final Object[] r = new Object[1];
		Thread t = new Thread() {
			public void run() {
				try {
					KeyServerClient c = new KeyServerClient(url, null, f, p, KeyServerClient.KEYSERVER_PATH_LOGIN);
					c.addParameter("id", "alice@example.com");
					c.addParameter("password", "alice-pw");
					r[0] = c.sendRequest().get("status");
				} catch (Throwable e) {
					r[0] = e;
				}
			}
		};
		t.start();
		t.join();
		assertEquals("1", r[0]);
	}
}
