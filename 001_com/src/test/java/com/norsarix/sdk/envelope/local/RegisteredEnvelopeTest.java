/*
 * Builds envelopes in token mode against the test key server started by KeyServerTestSupport. It
 * opens them in each way the decrypter offers: recipient password, a session key taken from an
 * earlier open, parse-only, and a login session. Other tests cover a secure reply built from an
 * opened payload's configuration, and the statuses returned for refusals, expiry and locking. They
 * also cover the duplicate and missing-client-type checks at build time.
 */
package com.norsarix.sdk.envelope.local;

import static org.junit.Assert.*;

import com.norsarix.sdk.KeyServerTestSupport;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.message.local.LocalSetMessageInformation;

import org.junit.Test;

/** Registered envelopes built and opened through the key server stand-in. */
public class RegisteredEnvelopeTest extends KeyServerTestSupport {

	static final String BODY = "Registered hello.\r\n";

	/**
	 * Sets only the plain configuration and the envelope, so each caller chooses the credential.
	 */
	static LocalEnvelopeDecrypter decrypter(byte[] envelope) throws Exception {
		LocalEnvelopeDecrypter d = new LocalEnvelopeDecrypter();
		d.start();
		d.setEnvelopeConfigContent(config);
		d.setEnvelope(envelope);
		return d;
	}

	@Test
	public void buildThenOpenWithPasswordSessionKeyAndParseOnly() throws Exception {
		Envelope env = build(tokenConfig, null, "alice@example.com", "bob@example.com", BODY);
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		Payload p = open(env.getEnvelope(), "bob@example.com", "bob-pw");
		assertEquals(p.getErrorMessage(), 0, p.getStatus());
		assertEquals(BODY, text(p));

		LocalEnvelopeDecrypter d = decrypter(env.getEnvelope());
		// The key from the first open's key-server response takes the place of the password.
		d.setSessionKey((String) p.getKeyServerResponse().get("key"));
		assertEquals(BODY, text(d.decrypt()));

		d = decrypter(env.getEnvelope());
		d.setParseOnly(true);
		Payload parsed = d.decrypt();
		assertEquals(0, parsed.getStatus());
		assertNull(parsed.getData());
	}

	@Test
	public void loginSessionOpenThenSecureReply() throws Exception {
		Envelope env = build(tokenConfig, null, "alice@example.com", "bob@example.com", BODY);
		LocalEnvelopeDecrypter d = decrypter(env.getEnvelope());
		d.setLoginSession(login("bob@example.com", "bob-pw"));
		Payload p = d.decrypt();
		assertEquals(p.getErrorMessage(), 0, p.getStatus());
		assertEquals(BODY, text(p));

		// The plain configuration, without the account token, plus the entries the opened payload
		// carried are enough to build the reply.
		Envelope reply = build(config, p.getEnvelopeConfig(), "bob@example.com", "alice@example.com", "Reply.\r\n");
		assertEquals(reply.getErrorMessage(), 0, reply.getStatus());
		assertEquals("Reply.\r\n", text(open(reply.getEnvelope(), "alice@example.com", "alice-pw")));
	}

	@Test
	public void keyServerRefusals() throws Exception {
		byte[] env = build(tokenConfig, null, "alice@example.com", "bob@example.com", BODY).getEnvelope();
		assertEquals(2, open(env, "bob@example.com", "wrong").getStatus());
		assertEquals(17, open(env, "carol@example.com", "carol-pw").getStatus());

		LocalSetMessageInformation s = new LocalSetMessageInformation();
		s.start();
		s.setEnvelopeConfigContent(config);
		s.setClientType("test");
		s.setEnvelope(env);
		s.setPassword("alice-pw");
		// Sets an expiry date one second in the past; once it is stored, the recipient's open
		// returns 5 instead of 0.
		s.setExpiryDate(System.currentTimeMillis() - 1000);
		assertEquals(0, s.setMessageInformation().getStatus());
		assertEquals(5, open(env, "bob@example.com", "bob-pw").getStatus());

		// start is called again to reuse the same request for a second update, so every setter is
		// repeated.
		s.start();
		s.setEnvelopeConfigContent(config);
		s.setClientType("test");
		s.setEnvelope(env);
		s.setPassword("alice-pw");
		s.setLockStatus(true);
		s.setStatusMessage("Withdrawn");
		assertEquals(0, s.setMessageInformation().getStatus());
		Payload locked = open(env, "bob@example.com", "bob-pw");
		assertEquals(20, locked.getStatus());
		assertEquals("Withdrawn", locked.getErrorMessage());
	}

	@Test
	public void duplicateMessageIdAndMissingClientType() throws Exception {
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		// The fixed masterkeybase entry makes the two builds collide; the first succeeds and the
		// second returns 33.
		b.setEnvelopeConfigContent(tokenConfig + "masterkeybase=same-message-id\n");
		b.setClientType("test");
		b.setMimeMessage(mime("alice@example.com", "bob@example.com", BODY).getBytes("UTF-8"));
		assertEquals(0, b.build().getStatus());
		assertEquals(33, b.build().getStatus());

		// After start, no client type is set before build, and the build returns 130.
		b.start();
		b.setEnvelopeConfigContent(tokenConfig);
		b.setMimeMessage(mime("alice@example.com", "bob@example.com", BODY).getBytes("UTF-8"));
		assertEquals(130, b.build().getStatus());
	}
}
