/*
 * Builds an envelope for two recipients and has one of them open it. Then, logged in as the
 * sender, it marks the other recipient locked with a status message and reads the per-recipient
 * information back one entry at a time. The fixture fields and helpers (config, tokenConfig,
 * build, open) come from KeyServerTestSupport.
 */
package com.norsarix.sdk.message.local;

import static org.junit.Assert.*;

import com.norsarix.sdk.KeyServerTestSupport;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sdk.keyserver.local.LocalLogin;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.sdk.message.RecipientInformation;

import org.junit.Test;

/** Message information read and changed through a login session. */
public class MessageInformationTest extends KeyServerTestSupport {

	/** One recipient, from startAt, sorted by address descending. */
	static MessageInformation info(LoginSession session, byte[] envelope, int startAt) throws Exception {
		// The sort is by address, descending, and each call returns one result, so startAt picks a
		// single recipient: for bob and carol, 1 gives carol and 2 gives bob, so startAt counts
		// from 1 here.
		LocalGetMessageInformation g = new LocalGetMessageInformation();
		g.start();
		g.setEnvelopeConfigContent(config);
		g.setClientType("test");
		g.setLoginSession(session);
		g.setEnvelope(envelope);
		g.setSortField("to");
		g.setSortAscending(false);
		g.setStartAt(startAt);
		g.setMaxResults(1);
		return g.getMessageInformation();
	}

	@Test
	public void loginThenReadAndChangeMessageInformation() throws Exception {
		Envelope env = build(tokenConfig, null, "alice@example.com", "bob@example.com, carol@example.com", "Info.\r\n");
		assertEquals(0, env.getStatus());
		// Carol opens the envelope first so that her entry later reads as opened.
		assertEquals(0, open(env.getEnvelope(), "carol@example.com", "carol-pw").getStatus());
		LocalLogin l = new LocalLogin();
		l.start();
		l.setEnvelopeConfigContent(config);
		l.setClientType("test");
		l.setUser("alice@example.com");
		l.setPassword("alice-pw");

		LocalSetMessageInformation s = new LocalSetMessageInformation();
		s.start();
		s.setEnvelopeConfigContent(config);
		s.setClientType("test");
		s.setLoginSession(l.authenticate());
		s.setEnvelope(env.getEnvelope());
		// Only bob is named, so the lock and status message below apply to him and carol stays
		// unlocked.
		s.addRecipients(java.util.Collections.singleton("bob@example.com"));
		s.setLockStatus(true);
		s.setStatusMessage("Sent in error");
		assertEquals(0, s.setMessageInformation().getStatus());

		MessageInformation info = info(l.authenticate(), env.getEnvelope(), 1);
		assertEquals(info.getErrorMessage(), 0, info.getStatus());
		assertEquals(env.getMessageID(), info.getMessageId());
		assertEquals(1, info.getRecipients().length);
		RecipientInformation carol = info.getRecipients()[0];
		assertEquals("carol@example.com", carol.getEmail());
		assertTrue(carol.isOpened());
		assertFalse(carol.isLocked());

		RecipientInformation bob = info(l.authenticate(), env.getEnvelope(), 2).getRecipients()[0];
		assertTrue(bob.isLocked());
		assertEquals("Sent in error", bob.getStatusMessage());
		// The recipient count is the envelope's total of two, not the single entry this call
		// returns.
		assertEquals(2, bob.getRecipientCount());
	}
}
