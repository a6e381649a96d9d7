package com.norsarix.sec.strategies;

import com.norsarix.util.ResourceHashException;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * The hash is SHA-256 of the UTF-8 input cut to its first 128 bits, in URL-safe Base64 without
 * padding (22 characters), so it can stand in a URL path.
 */
public class SHA256WithSHA128InBase64ResourceHashStrategy implements ResourceHashStrategy {
	private static final int HASH_SIZE = 16;

	public byte[] buildHash(HashBuilder builder) throws ResourceHashException {
		try {
			byte[] sha = MessageDigest.getInstance("SHA-256").digest(builder.getHashInput().getBytes("UTF-8"));
			byte[] hash = new byte[HASH_SIZE];
			System.arraycopy(sha, 0, hash, 0, HASH_SIZE);
			return Base64.getUrlEncoder().withoutPadding().encode(hash);
		} catch (Exception e) {
			throw new ResourceHashException("Cannot build resource hash", e);
		}
	}

	public byte[] decodeHash(String hash) throws ResourceHashException {
		byte[] b;
		try {
			b = Base64.getUrlDecoder().decode(hash);
		} catch (IllegalArgumentException e) {
			throw new ResourceHashException("Bad resource hash " + hash, e);
		}
		if (b.length != HASH_SIZE)
			throw new ResourceHashException("Bad resource hash length " + b.length);
		return b;
	}
}
