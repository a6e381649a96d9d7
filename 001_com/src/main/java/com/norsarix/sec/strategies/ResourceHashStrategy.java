package com.norsarix.sec.strategies;

import com.norsarix.util.ResourceHashException;

/**
 * A way of turning a resource's identifying text into the hash that names it (e.g. in a logo URL),
 * and of decoding such a hash back to its raw bytes.
 */
public interface ResourceHashStrategy {
	/** @return the encoded hash text, as bytes (one byte per character) */
	byte[] buildHash(HashBuilder builder) throws ResourceHashException;

	/** @return the raw hash bytes the encoded hash stands for */
	byte[] decodeHash(String hash) throws ResourceHashException;
}
