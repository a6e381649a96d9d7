package com.norsarix.sec.algorithms;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB, CBC or GCM mode with the padding done here; the block cipher is the JCE's
 * ("AES/ECB/NoPadding", "AES/CBC/NoPadding", "AES/GCM/NoPadding").
 * <p>
 * Modes: 1 = ECB (iv ignored), 2 = CBC (16-byte iv, not part of the output), 3 = GCM (iv as for
 * CBC; the 16-byte tag follows the ciphertext and is checked on decrypt).
 * Paddings: 1 = none (data must fill whole blocks), 2 = PKCS7, 3 = ISO10126 (random bytes, last
 * byte the count; decrypt reads only the last byte, so it also opens PKCS5/PKCS7 output),
 * 4 = random (random bytes up to a whole block; decrypt keeps them).
 * <p>
 * A key of 16, 24 or 32 bytes is used as it is. Other lengths (e.g. a 20-byte SHA-1 digest) are
 * stretched to the next AES size as EnvelopeBuilder.encryptWithJCE does, by appending reversed key
 * bytes XOR 0xA5, so both paths build the same envelope.
 * <p>
 * If <code>out</code> has the result's length the result is written into it and it is returned;
 * otherwise a new array is returned. Errors (bad key, length or padding) throw
 * IllegalArgumentException.
 */
public class AES {
	private static final SecureRandom random = new SecureRandom();

	public static byte[] encrypt(byte[] key, int mode, byte[] iv, int padding, byte[] data, byte[] out) {
		int pad = padding == 1 ? 0 : padding == 4 ? (16 - data.length % 16) % 16 : 16 - data.length % 16;
		byte[] in = new byte[data.length + pad];
		System.arraycopy(data, 0, in, 0, data.length);
		if (padding == 3 || padding == 4) {
			byte[] r = new byte[pad];
			random.nextBytes(r);
			System.arraycopy(r, 0, in, data.length, pad);
		}
		if (padding == 2 || padding == 3)
			for (int i = padding == 2 ? data.length : in.length - 1; i < in.length; i++)
				in[i] = (byte) pad;
		return result(crypt(Cipher.ENCRYPT_MODE, key, mode, iv, in), out);
	}

	public static byte[] decrypt(byte[] key, int mode, byte[] iv, int padding, byte[] data, byte[] out) {
		byte[] b = crypt(Cipher.DECRYPT_MODE, key, mode, iv, data);
		if (padding == 2 || padding == 3) {
			int pad = b.length == 0 ? 0 : b[b.length - 1] & 0xff;
			if (pad < 1 || pad > 16 || pad > b.length)
				throw new IllegalArgumentException("Bad padding");
			for (int i = b.length - pad; padding == 2 && i < b.length; i++)
				if (b[i] != pad)
					throw new IllegalArgumentException("Bad padding");
			byte[] r = new byte[b.length - pad];
			System.arraycopy(b, 0, r, 0, r.length);
			java.util.Arrays.fill(b, (byte) 0);
			b = r;
		}
		return result(b, out);
	}

	private static byte[] crypt(int op, byte[] key, int mode, byte[] iv, byte[] in) {
		if (mode != 1 && mode != 2 && mode != 3)
			throw new IllegalArgumentException("Unknown AES mode " + mode);
		try {
			Cipher c = Cipher.getInstance(mode == 1 ? "AES/ECB/NoPadding" : mode == 2 ? "AES/CBC/NoPadding" : "AES/GCM/NoPadding");
			SecretKeySpec k = new SecretKeySpec(expandKey(key), "AES");
			if (mode == 1)
				c.init(op, k);
			else if (mode == 2)
				c.init(op, k, new IvParameterSpec(iv));
			else
				c.init(op, k, new GCMParameterSpec(128, iv));
			return c.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("AES failed: " + e, e);
		}
	}

	private static byte[] result(byte[] b, byte[] out) {
		if (out == null || out.length != b.length)
			return b;
		System.arraycopy(b, 0, out, 0, b.length);
		return out;
	}

	/** The key stretching of EnvelopeBuilder.encryptWithJCE. */
	static byte[] expandKey(byte[] key) {
		int keyLen = key.length;
		if (keyLen == 16 || keyLen == 24 || keyLen == 32)
			return key;
		keyLen = keyLen < 16 ? 16 : keyLen < 24 ? 24 : 32;
		byte[] aesKey = new byte[keyLen];
		int curLen = Math.min(keyLen, key.length);
		int offset = 0;
		System.arraycopy(key, 0, aesKey, 0, curLen);
		while (curLen < keyLen) {
			int l = keyLen - curLen;
			if (l > key.length)
				l = key.length;
			else
				offset = (key.length - l) / 2;
			for (int i = 0, j = l - 1; i < l; i++, j--)
				aesKey[curLen + i] = (byte) (key[offset + j] ^ 0xA5);
			curLen += l;
		}
		return aesKey;
	}
}
