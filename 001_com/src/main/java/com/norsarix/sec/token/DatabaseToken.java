package com.norsarix.sec.token;

/**
 * A token named by its database reference <code>db@name:id</code>, which {@link #toString()}
 * gives. The reference carries no key bytes, so it can be handed out (e.g. for secure reply),
 * and {@link TokenFactory#getToken(String)} resolves it again in the process that loaded the token.
 */
public class DatabaseToken extends Token {
	/** Copy of the token, with its own copy of the key bytes. */
	public DatabaseToken(Token token) {
		super(token.getName(), token.getId(), token.getAccount(),
			token.getValue() == null ? null : token.getValue().clone());
	}

	/** @return the database reference <code>db@name:id</code> */
	public String toString() {
		return "db@" + getName() + ':' + getId();
	}
}
