package com.norsarix.sec.algorithms;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * CRC-32 (java.util.zip.CRC32) as a MessageDigest. The digest is the 4-byte CRC value, most
 * significant byte first. java.util.zip.CRC32 state cannot be copied, so it is not Cloneable.
 */
public class CRC32MessageDigest extends MessageDigest {

	private static final int DIGEST_LENGTH = 4;

	private CRC32 crc = new CRC32();

	public CRC32MessageDigest() {
		super("CRC-32");
	}

	protected byte[] engineDigest() {
		long v = crc.getValue();
		crc.reset();
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	protected int engineGetDigestLength() {
		return DIGEST_LENGTH;
	}

	protected void engineReset() {
		crc.reset();
	}

	protected void engineUpdate(byte in) {
		crc.update(in);
	}

	protected void engineUpdate(byte[] in, int offset, int len) {
		crc.update(in, offset, len);
	}

	/**
	 * Return a printable name of this implementation.
	 */
	public String toString() {
		return "Local CRC-32";
	}
}
