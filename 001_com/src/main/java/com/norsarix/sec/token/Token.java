package com.norsarix.sec.token;

import java.util.Arrays;

/**
 * A key server token: the account it belongs to, its id and name, and the secret key bytes that
 * encrypt what is sent to the key server. Obtain one with {@link TokenFactory#getToken(String)};
 * each call gives a fresh object, so {@link #wipeValue()} and {@link #setTokenAlias(String)} touch
 * only the caller's copy.
 */
public class Token {
	private final String name;
	private final long id;
	private final long account;
	private byte[] value;
	private String tokenAlias = null;

	public Token(String name, long id, long account, byte[] value) {
		this.name = name;
		this.id = id;
		this.account = account;
		this.value = value;
	}

	/** @return the key bytes, or null after {@link #wipeValue()} */
	public byte[] getValue() {
		return value;
	}

	/** Zero the key bytes and drop them. */
	public void wipeValue() {
		if (value != null)
			Arrays.fill(value, (byte) 0);
		value = null;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** @return the key server account id */
	public long getAccount() {
		return account;
	}

	/**
	 * The alias the key server knows this token by (sent as "ta"). Unless set, it is the database
	 * reference <code>db@name:id</code>, never the secret token text.
	 */
	public String getTokenAlias() {
		return tokenAlias != null ? tokenAlias : "db@" + name + ':' + id;
	}

	public void setTokenAlias(String tokenAlias) {
		this.tokenAlias = tokenAlias;
	}
}
