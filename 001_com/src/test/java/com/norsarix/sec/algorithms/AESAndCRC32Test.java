/*
 * Checks the AES code against published vectors and JCE output through the AESTest command-line
 * tool in a child JVM. It also checks the stretched 20-byte key path against JCE both ways, and
 * covers the CRC-32 digest, random hex strings and CryptoUtils key wrapping. The hex helpers turn
 * vectors into bytes and results back into lowercase hex for comparison.
 */
package com.norsarix.sec.algorithms;

import static org.junit.Assert.*;

import com.norsarix.sec.CryptoUtils;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AESAndCRC32Test {
	private static final String K128 = "2b7e151628aed2a6abf7158809cf4f3c", IV = "000102030405060708090a0b0c0d0e0f",
		PT = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51";

	/**
	 * Reads two hex digits per byte; a trailing odd digit is dropped.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static byte[] jce(int op, String pad, byte[] key, byte[] iv, byte[] in) throws Exception {
		// A null iv selects ECB and any other iv selects CBC, so one helper serves both modes.
		Cipher c = Cipher.getInstance("AES/" + (iv == null ? "ECB" : "CBC") + "/" + pad);
		if (iv == null)
			c.init(op, new SecretKeySpec(key, "AES"));
		else
			c.init(op, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(in);
	}

	/** Runs AESTest as a user does; gives its exit code, a space and its output. */
	private static String runAESTest(String vectors) throws Exception {
		File f = File.createTempFile("aes", "_mixed.txt"), log = File.createTempFile("aes", ".log");
		FileWriter w = new FileWriter(f);
		w.write(vectors);
		w.close();
		// The child JVM uses this JVM's java binary and classpath, so AESTest runs with the same
		// classes as the tests, and its stderr is merged into the log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), AESTest.class.getName(), f.getPath())
			.redirectErrorStream(true).redirectOutput(log).start();
		// waitFor gives the exit code, so "0 " means a zero exit with no output at all.
		String r = p.waitFor() + " " + new String(Files.readAllBytes(log.toPath()));
		f.delete();
		log.delete();
		return r;
	}

	/** FIPS-197 / SP800-38A vectors, and each padding code with ciphertexts from the JDK's Cipher. */
	@Test
	public void knownAnswersThroughAESTest() throws Exception {
		StringBuilder v = new StringBuilder(
			"I=1\nKEY=000102030405060708090a0b0c0d0e0f\nPT=00112233445566778899aabbccddeeff\nCT=69c4e0d86a7b0430d8cdb78070b4c55a\n\n"
			+ "I=2\nKEY=000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f\n"
			+ "PT=00112233445566778899aabbccddeeff\nCT=8ea2b7ca516745bfeafc49904b496089\n\n"
			+ "I=3\nKEY=" + K128 + "\nIV=" + IV + "\nPT=" + PT
			+ "\nCT=7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2\n\n");
		// RANDOM has no JCE name of its own and is paired with ISO10126Padding to make its
		// ciphertext.
		String[][] pads = { { "PKCS7", "PKCS5Padding" }, { "ISO10126", "ISO10126Padding" }, { "RANDOM", "ISO10126Padding" } };
		// Twenty bytes of plaintext are not a block multiple, so each padding adds 12 bytes and
		// gives 32 bytes of ciphertext.
		byte[] pt = hex(PT.substring(0, 40));
		int i = 4;
		for (String mode : new String[] { "ECB", "CBC" })
			for (String[] pad : pads)
				v.append("I=" + i++ + "\nKEY=" + K128 + "\nIV=" + IV + "\nMODE=" + mode + "\nPAD=" + pad[0] + "\nPT="
					+ hex(pt) + "\nCT=" + hex(jce(Cipher.ENCRYPT_MODE, pad[1], hex(K128), mode.equals("CBC") ? hex(IV) : null, pt))
					+ "\n\n");
		assertEquals("0 ", runAESTest(v.toString()));
		// The CT line here is the second plaintext block, not the ciphertext, so the mismatch must
		// make AESTest exit with 101 instead of 0.
		assertTrue(runAESTest("I=1\nKEY=" + K128 + "\nPT=" + PT.substring(0, 32) + "\nCT=" + PT.substring(32) + "\n").startsWith("101 "));
	}

	/**
	 * A 20-byte key works as EnvelopeBuilder.encryptWithJCE stretches it (to 24 bytes: key, then key[11..8]^0xA5),
	 * both ways, on an envelope-sized buffer.
	 */
	@Test
	public void twentyByteKeyMatchesJCEPath() throws Exception {
		byte[] key = hex("000102030405060708090a0b0c0d0e0f10111213"), iv = hex(IV);
		byte[] jceKey = hex("000102030405060708090a0b0c0d0e0f10111213aeafacad");
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		byte[] ct = AES.encrypt(key, 2, iv, 3, data, null);
		// 300000 is exactly 18750 blocks, so padding adds one whole 16-byte block: 300016.
		assertEquals(300016, ct.length);
		// On decryption ISO10126Padding reads only the last byte as the pad length, so it accepts
		// whatever fill bytes AES.encrypt wrote.
		assertArrayEquals(data, jce(Cipher.DECRYPT_MODE, "ISO10126Padding", jceKey, iv, ct));
		assertArrayEquals(data, AES.decrypt(key, 2, iv, 3, jce(Cipher.ENCRYPT_MODE, "PKCS5Padding", jceKey, iv, data), null));
		try {
			// Decrypting under another key leaves garbage in the last block, which must fail the
			// padding check rather than return data.
			AES.decrypt(hex(K128), 2, iv, 2, AES.encrypt(key, 2, iv, 2, data, null), null);
			fail("wrong key opened");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("padding"));
		}
	}

	@Test
	public void crc32DigestIsBigEndianCRC32() throws Exception {
		MessageDigest md = CryptoUtils.getMessageDigestInstance("CRC-32");
		assertEquals(4, md.getDigestLength());
		// cbf43926 is the standard CRC-32 check value for the ASCII digits 1 to 9.
		assertEquals("cbf43926", hex(md.digest("123456789".getBytes("US-ASCII"))));
		CRC32 crc = new CRC32();
		crc.update(new byte[] { 1, 2, 3 });
		// Offset 1 and length 3 feed bytes 1, 2, 3, the same input as the CRC32 above; matching
		// its %08x form shows the digest puts the most significant byte first.
		md.update(new byte[] { 0, 1, 2, 3, 4 }, 1, 3);
		assertEquals(String.format("%08x", crc.getValue()), hex(md.digest()));
	}

	@Test
	public void randomHexStringHasTheRequestedOddLengthAndArc4NeedsNoIv() {
		// An odd request of 5 must still give exactly 5 characters.
		assertEquals(5, CryptoUtils.randomHexString(5).length());
		assertFalse(CryptoUtils.requiresIv("ARC4"));
	}

	/** wrap and unwrap use the mode and padding that the transformation names. */
	@Test
	public void wrapUsesTheTransformationsModeAndPadding() {
		byte[] key = hex(K128), data = "hello".getBytes(), block = "hello, world".getBytes();
		for (String t : new String[] { "AES/CBC/PKCS5Padding", "AES/GCM" })
			assertArrayEquals(t, data, CryptoUtils.unwrap(key, t, CryptoUtils.wrap(key, t, data)));
		// GCM adds its 16-byte iv and 16-byte tag to what ECB gives, and the tag finds a changed byte
		byte[] w = CryptoUtils.wrap(key, "AES/GCM", data);
		assertEquals(CryptoUtils.wrap(key, "AES/ECB", data).length + 32, w.length);
		w[w.length - 1] ^= 1;
		try {
			CryptoUtils.unwrap(key, "AES/GCM", w);
			fail("tag not checked");
		} catch (IllegalArgumentException e) {
		}
		// without padding the 20-byte hash and the data must fill whole blocks
		assertArrayEquals(block, CryptoUtils.unwrap(key, "AES/ECB/NoPadding", CryptoUtils.wrap(key, "AES/ECB/NoPadding", block)));
		try {
			CryptoUtils.wrap(key, "AES/ECB/NoPadding", data);
			fail("padded");
		} catch (IllegalArgumentException e) {
		}
	}
}
