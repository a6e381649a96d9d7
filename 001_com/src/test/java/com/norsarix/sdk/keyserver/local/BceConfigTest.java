/*
 * Signs an envelope configuration XML through the test key server's HTTPS listener and checks
 * verification. A signed document verifies before and after the server restarts from its state
 * file. A tampered or unsigned one gets 41. sign, verify and verifyAction each use a fresh
 * request; verifyAction goes through LocalVerifyConfiguration with a file path, so file writes the
 * text to a temporary file first.
 */
package com.norsarix.sdk.keyserver.local;

import static org.junit.Assert.assertEquals;

import com.norsarix.evp.parser.XMLEnvelopeParser;
import com.norsarix.sdk.KeyServerTestSupport;
import com.norsarix.sdk.common.local.LocalVerifyConfiguration;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Configuration signing and verification against the key server stand-in's HTTPS
 * listener, which KeyServerTestSupport starts and has the JVM trust.
 */
public class BceConfigTest extends KeyServerTestSupport {
	private static final String XML = "<envelopeconfig>\n  <accountid>7</accountid>\n  <external.secure.url>https://127.0.0.1:8443</external.secure.url>\n</envelopeconfig>";

	private static String sign(String xml) throws Exception {
		LocalSignBceConfigRequest s = new LocalSignBceConfigRequest();
		s.start();
		s.setEnvelopeConfigContent(config);
		s.setUserEmail("alice@example.com");
		s.setBceConfigXml(xml);
		SignBceConfigResponse r = s.sign();
		// Fails right here, with the server's message, if signing did not succeed.
		assertEquals(r.getErrorMessage(), 0, r.getStatus());
		return r.getBceConfigXmlSigned();
	}

	private static short verify(String xml) throws Exception {
		LocalVerifyBceConfigRequest v = new LocalVerifyBceConfigRequest();
		v.start();
		v.setEnvelopeConfigContent(config);
		v.setUserEmail("alice@example.com");
		v.setBceConfigXml(xml);
		return v.verify().getStatus();
	}

	private static short verifyAction(String file) throws Exception {
		LocalVerifyConfiguration v = new LocalVerifyConfiguration();
		v.start();
		v.setEnvelopeConfigFile(file);
		v.setFrom("alice@example.com");
		return v.verify().getStatus();
	}

	private static String file(String xml) throws Exception {
		File f = File.createTempFile("bce", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void signedConfigurationVerifiesAlsoAfterARestart() throws Exception {
		String signed = sign(XML);
		// The signing user's address appears as the ConfigSignerID property of the signed XML.
		assertEquals("alice@example.com", new XMLEnvelopeParser(signed).toProperties().get("ConfigSignerID"));
		assertEquals(0, verify(signed));
		restart();
		assertEquals(0, verify(signed));
	}

	@Test
	public void tamperedOrUnsignedConfigurationIsRejected() throws Exception {
		// Changing one digit of the port after signing is enough to make verification fail.
		assertEquals(41, verify(sign(XML).replaceFirst("8443", "8444")));
		assertEquals(41, verify(XML));
	}

	@Test
	public void verifyActionAcceptsGoodConfigurationAndRejectsBadOnes() throws Exception {
		assertEquals(0, verifyAction("../config/envelopeconfig.xml"));
		assertEquals(41, verifyAction(file(sign(XML).replaceFirst("8443", "8444"))));
		// A document with an unclosed element gives -1 rather than 41.
		assertEquals(-1, verifyAction(file("<envelopeconfig><accountid>7</envelopeconfig>")));
	}
}
