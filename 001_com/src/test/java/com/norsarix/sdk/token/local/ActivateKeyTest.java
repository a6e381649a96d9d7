/*
 * Activates a fresh account key and builds and opens an envelope in token mode with the returned
 * token. Then it checks that reusing the key, or using one the server never issued, fails.
 */
package com.norsarix.sdk.token.local;

import static org.junit.Assert.*;

import com.norsarix.sdk.KeyServerTestSupport;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.token.DataToken;

import org.junit.Test;

/** An activated account key's token builds registered envelopes; a key works once. */
public class ActivateKeyTest extends KeyServerTestSupport {

	@Test
	public void activationThenTokenModeBuild() throws Exception {
		String key = newKey();
		DataToken t = activate(key);
		assertEquals(t.getErrorMessage(), 0, t.getStatus());
		Envelope env = build(config + "keyserver.token=data@" + t.getToken() + "\n", null, "alice@example.com", "bob@example.com", "Token.\r\n");
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		assertEquals("Token.\r\n", text(open(env.getEnvelope(), "bob@example.com", "bob-pw")));

		// A spent key and an unknown key both give status 109.
		assertEquals(109, activate(key).getStatus());
		assertEquals(109, activate("ZZZZZ-zzzzz-zzzzz-zzzzz").getStatus());
	}
}
