package com.norsarix.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.norsarix.comm.proxy.ProxyConfig;
import com.norsarix.comm.proxy.ProxyFactory;
import com.norsarix.config.ConfigurationException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.KeyServerTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Errors in connections.xml: an unknown connection class, and ProxyWindows on a system without a Windows registry. */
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
		assertNotNull(ProxyFactory.getInstance("p", connections(socks)));
		File f = connections(socks + "<proxy name=\"w\"><className>com.norsarix.comm.proxy.ProxyWindows</className></proxy>");
		try {
			new ProxyConfig(f);
			fail();
		} catch (ConfigurationException e) {
			assertEquals("Proxy settings not set in Window's Internet Settings", e.getCause().getMessage());
		}
		assertNull(ProxyFactory.getInstance("p", f));
	}
}
