package com.norsarix.sec.algorithms;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class ARC4 {

	public static final int 	DEFAULT_PRERUN = 256;
	private static final String Ident =
			"$Id: ARC4.java,v 1.8 2011-02-10 21:16:54 asmith Exp $";
	static private final Logger log = Logger.getLogger(ARC4.class);

	private RC4Engine rc4Engine;
	/**
	 * Key the ARC4 engine with the whole seed, without pre-run.
	 */
	public ARC4(byte[] seed) {
		this(seed, 0, false);
	}

	/**
	 * Key the ARC4 engine with the whole seed; if prerun is set,
	 * cipher DEFAULT_PRERUN 'zero' bytes first.
	 */
	public ARC4(byte[] seed, boolean prerun) {
		this(seed, 0, prerun);
	}

	/**
	 * Key the ARC4 engine with at most keySize bytes of the seed,
	 * without pre-run.
	 */
	public ARC4(byte[] seed, int keySize) {
		this(seed, keySize, false);
	}

	/**
	 * Key the ARC4 engine with at most keySize bytes of the seed; if
	 * prerun is set, cipher DEFAULT_PRERUN 'zero' bytes first.
	 */
	public ARC4(byte[] seed, int keySize, boolean prerun) {
		this(seed, keySize, prerun ? DEFAULT_PRERUN : 0);
	}

	/**
	 * Key the ARC4 engine with at most keySize bytes of the seed
	 * (0 means the whole seed), then pre-run it by ciphering prerun
	 * 'zero' bytes.
	 */
	public ARC4(byte[] seed, int keySize, int prerun) {
		// keySize 0, or a seed no longer than keySize, keeps the whole seed. Otherwise the first
		// keySize bytes are copied, leaving the caller's array untouched.
		if (keySize != 0 && seed.length > keySize)
			seed = Arrays.copyOf(seed, keySize);
		rc4Engine = new RC4Engine();
		rc4Engine.init(true, new KeyParameter(seed));
		if (prerun != 0) {
			// Enciphers prerun zero bytes in place and discards them, so the first prerun
			// keystream bytes are never used.
			byte[] prerunFirstBytes = new byte[prerun];
			rc4Engine.processBytes(prerunFirstBytes, 0,
					prerun, prerunFirstBytes, 0);
		}
	}

	public byte[] arraycrypt(byte[] src) {
		return arraycrypt(src, 0, null, 0, src.length);	
	}

	public byte[] arraycrypt(byte[] src, byte[] dst) {
		return arraycrypt(src, 0, dst, 0, src.length);
	}

	public byte[] arraycrypt(byte[] src, int srcPos,
			byte[] dst, int dstPos, int length) {

		// A new array is sized to all of src, whatever srcPos and length are.
		if (dst == null) {
			dst = new byte[src.length];
		}
		// Every call advances the one keystream, so both sides must process the same bytes in the
		// same order.
		rc4Engine.processBytes(src, srcPos, length, dst, dstPos);
		return dst;
	}

	public byte next() {
		return 0;
	}

	public void wipe() {
		rc4Engine = null;
	}
}
