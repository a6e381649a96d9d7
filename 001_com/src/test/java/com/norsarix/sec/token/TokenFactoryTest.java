/*
 * Parses a data@ alias whose Base64 JSON carries name, id, account and value, and checks that its
 * db@name:id reference decrypts what the data@ form encrypted. It also checks that malformed
 * aliases throw IllegalArgumentException.
 */
package com.norsarix.sec.token;

import static org.junit.Assert.*;

import com.norsarix.sec.CryptoManager;

import java.util.Base64;

import org.junit.Test;

public class TokenFactoryTest {
	private static final String DATA = "data@" + Base64.getEncoder().encodeToString(
		"{\"name\":\"acme\",\"id\":42,\"account\":7,\"value\":\"AAECAwQFBgcICQoLDA0ODxAREhM=\"}".getBytes());

	@Test
	public void dataTokenRoundTripsThroughItsDatabaseReference() throws Exception {
		Token t = TokenFactory.getToken(DATA);
		assertEquals("acme", t.getName());
		assertEquals(42, t.getId());
		assertEquals(7, t.getAccount());
		assertEquals(20, t.getValue().length);
		assertEquals("db@acme:42", t.getTokenAlias());
		String ref = new DatabaseToken(t).toString();
		assertEquals("db@acme:42", ref);
		// The value is wiped before the encryption round, yet both aliases still work and the
		// token looked up by ref still holds 19 at index 19.
		t.wipeValue();
		// the reference resolves to the same key: encrypt under data@, decrypt under db@
		String ct = CryptoManager.encrypt(DATA, "AES", "secret text", true, true);
		assertEquals("secret text", CryptoManager.decrypt(ref, "AES", ct, true, true));
		assertEquals("secret text", CryptoManager.decrypt(DATA, "AES", ct, true, true));
		assertEquals(19, TokenFactory.getToken(ref).getValue()[19]);
	}

	@Test
	public void malformedAliasesAreRejected() {
		// Covers a missing prefix, bad Base64, JSON lacking the other fields, an unknown database
		// name, a missing jar resource and null.
		String[] bad = { "acme:42", "data@!!!", "data@" + Base64.getEncoder().encodeToString("{\"name\":\"x\"}".getBytes()),
			"db@nobody:1", "jar@no/such/token.txt", null };
		for (String alias : bad)
			try {
				TokenFactory.getToken(alias);
				fail(alias);
			} catch (IllegalArgumentException e) {
				// expected
			}
	}
}
