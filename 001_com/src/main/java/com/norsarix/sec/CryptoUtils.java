package com.norsarix.sec;

import com.norsarix.sec.algorithms.AES;
import com.norsarix.sec.algorithms.ARC4;
import com.norsarix.sec.algorithms.CRC32MessageDigest;
import com.norsarix.sec.token.Token;
import com.norsarix.sec.token.TokenFactory;
import com.norsarix.util.FileUtils;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.StringConversion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class CryptoUtils {

	public static final String Ident = "$Id: CryptoUtils.java,v 1.10 2015-07-16 10:35:56 jdoe Exp $";

	private static final Logger log = Logger.getLogger(CryptoUtils.class);

	// - wrap / unwrap format -
	//
	// 00 Flags (random value, low bit always clear)
	// 01...08 Salt, appended to the key and hashed with SHA-1.
	// For AES in CBC mode, followed by the 16-byte IV.
	// Rest: encrypted SHA-1 hash of the data followed by the data.

	/** Number of bytes in salt. */
	private static final int SALT_SIZE = 8;
	private static final int HASH_SIZE = 20; // Size of SHA-1

	/**
	 * The default number of hexadecimal digits returned by the
	 * {@link #randomHexString()} method.
	 */
	private static final int DEFAULT_HEX_STRING_DIGITS = 32;

	protected static final String XFORM_ARC4_RE
	    = "^(arc4)(?:-(\\d+))?(?:/(sha-?1|sha-?256))?(?:/(\\d+))?$";
	private static final Pattern XFORM_ARC4_PATTERN
	    = Pattern.compile(XFORM_ARC4_RE, Pattern.CASE_INSENSITIVE);
	protected static final String XFORM_AES_RE
	    = "^(aes)(?:-(\\d+))?(?:/(ecb|cbc|gcm))?" +
	        "(?:/(pkcs#?7|iso-?10126|random|nopadding|pkcs5padding))?" +
            "(?:/(sha-?1|sha-?256))?$";
	private static final Pattern XFORM_AES_PATTERN
	    = Pattern.compile(XFORM_AES_RE, Pattern.CASE_INSENSITIVE);
	public static final String XFORM_KEY_ALGORITHM = "algorithm";
	public static final String XFORM_KEY_KEY_SIZE = "keySize";
	public static final String XFORM_KEY_MODE = "mode";
	public static final String XFORM_KEY_PADDING = "padding";
	public static final String XFORM_KEY_HASH = "hash";
	public static final String XFORM_KEY_PRERUN = "prerun";
	public static final String XFORM_KEY_TRANSFORMATION = "transformation";
	private static final String XFORM_DEF_ALGORITHM = "AES";
	private static final String XFORM_DEF_MODE = "ECB";
	private static final String XFORM_DEF_PADDING = "ISO10126";
	private static final String XFORM_DEF_HASH = "SHA1";
    private static final int XFORM_DEF_KEY_SIZE_ARC4 = 160;
    private static final int XFORM_DEF_KEY_SIZE_AES = 192;

	/** Prevent instantiation. */
	private CryptoUtils() {}

	/**
	 * Encrypts data with the key of the token with the given alias.
	 * @param alias
	 *     Alias of the token holding the key.
	 * @param transformation
	 *     An ARC4 or AES transformation, see {@link #normalizeTransformation(String)}.
	 * @param data
	 *     Data to wrap.
	 * @return
	 *     Byte array with header and encrypted data.
	 */
	public static byte[] wrap(String alias, String transformation, byte[] data) {
		Token token = TokenFactory.getToken(alias);
		data = wrap(token, transformation, data);
		token.wipeValue();
		return data;
	}

	public static byte[] wrap(Token token, String transformation, byte[] data) {
		return wrap(token.getValue(), transformation, data);
	}

	public static byte[] wrap(byte[] key, String transformation, byte[] data) {
		Map xforms = normalizeTransformation(transformation);

		ByteArrayOutputStream bos = null;
		byte[] saltedKey = null;
		byte[] shaAndData = null;
		byte[] encrypted = null;
		try {
			bos = new SecureByteArrayOutputStream(1 + SALT_SIZE // header
					+ HASH_SIZE + data.length);
			DataOutputStream dos = new DataOutputStream(bos);
			Random prng = getPRNG();
			// Flags byte: random value with the low bit clear.
			synchronized (prng) {
				dos.write(prng.nextInt(1 << 7) << 1);
			}

			// Salt key
			byte[] salt = randomBytes(SALT_SIZE);
			dos.write(salt);
			byte[] keyAndSalt = byteAppend(key, salt);
			saltedKey = PostXUtil.SHA1(keyAndSalt);
			keyAndSalt = PostXUtil.zero(keyAndSalt);

			// Generate sha message digest value
			// so the decrypter can tell when it's all worked
			byte[] hash = PostXUtil.SHA1(data);
			shaAndData = byteAppend(hash, data);
			hash = PostXUtil.zero(hash);

			if (xforms.get("algorithm").equals("ARC4")) {
				encrypted = ARC4Bytes(saltedKey, shaAndData);
			} else if (xforms.get("algorithm").equals("AES")) {
				String padding = (String)xforms.get("padding");
				// 1 = no padding, 2 = PKCS7 (PKCS5 for AES's 16-byte blocks), 3 = ISO10126, 4 = random
				int paddingMode =
				    (padding.equals("PKCS7") || padding.equals("PKCS5Padding") ?
				        2 :
				    (padding.equals("ISO10126") ?
				        3 :
				    (padding.equals("NoPadding") ?
				        1 :
				        4 )));
				// 1 = ECB, 2 = CBC, 3 = GCM
				int mode = 1;
				byte[] iv = null;
				if (xforms.get("mode").equals("CBC") || xforms.get("mode").equals("GCM")) {
					iv = randomBytes(16);
					dos.write(iv);
					mode = xforms.get("mode").equals("CBC") ? 2 : 3;
				} else
					iv = null;
				encrypted = AES.encrypt(saltedKey, mode, iv, paddingMode,
					shaAndData, null);
			}

			dos.write(encrypted);
			return bos.toByteArray();
		} catch (IOException ioe) {
			// Ignore for in-memory operation.
			return null;
		} finally {
			PostXUtil.zero(saltedKey);
			PostXUtil.zero(shaAndData);
			PostXUtil.zero(encrypted);
			FileUtils.closeOutputStream(bos);
		}
	}

	public static byte[] unwrap(String alias, String transformation, byte[] data) {
		Token token = TokenFactory.getToken(alias);
		data = unwrap(token, transformation, data);
		token.wipeValue();
		return data;
	}

	public static byte[] unwrap(Token token, String transformation, byte[] data) {
		return unwrap(token.getValue(), transformation, data);
	}

	public static byte[] unwrap(byte[] key, String transformation, byte[] data) {
		if (data.length < 1 + SALT_SIZE + HASH_SIZE)
			return null;
		if ((data[0] & 1) != 0)
			return null;

		byte[] saltedKey = null;
		byte[] shaAndData = null;
		byte[] hash = null;
		Map xforms = normalizeTransformation(transformation);
		int index = 1;
		try {
			// Get salt and append to key
			byte[] salt = getBytes(data, index, index += SALT_SIZE);
			byte[] keyAndSalt = byteAppend(key, salt);
			saltedKey = PostXUtil.SHA1(keyAndSalt);
			keyAndSalt = PostXUtil.zero(keyAndSalt);

			if (xforms.get("algorithm").equals("ARC4")) {
				shaAndData = ARC4Bytes(saltedKey, data, index, data.length);
			} else if (xforms.get("algorithm").equals("AES")) {
				String padding = (String)xforms.get("padding");
				// 1 = no padding, 2 = PKCS7 (PKCS5 for AES's 16-byte blocks), 3 = ISO10126, 4 = random
				int paddingMode =
				    (padding.equals("PKCS7") || padding.equals("PKCS5Padding") ?
				        2 :
				    (padding.equals("ISO10126") ?
				        3 :
				    (padding.equals("NoPadding") ?
				        1 :
				        4 )));
				// 1 = ECB, 2 = CBC, 3 = GCM
				int mode = 1;
				byte[] iv = null;
				if (xforms.get("mode").equals("CBC") || xforms.get("mode").equals("GCM")) {
					if (data.length < index + 16 + HASH_SIZE)
						return null;
					iv = getBytes(data, index, index += 16);
					mode = xforms.get("mode").equals("CBC") ? 2 : 3;
				}
				byte[] ciphertext = getBytes(data, index, data.length);
				shaAndData = AES.decrypt(saltedKey, mode, iv, paddingMode,
					ciphertext, null);
				ciphertext = PostXUtil.zero(ciphertext);
			}

			if (shaAndData.length < HASH_SIZE)
				return null;
			hash = PostXUtil.SHA1(shaAndData, HASH_SIZE, shaAndData.length);
			if (!PostXUtil.isEqual(shaAndData, 0, hash, 0, hash.length))
				return null;
			// else
			return getBytes(shaAndData, HASH_SIZE, shaAndData.length);
		} finally {
			PostXUtil.zero(saltedKey);
			PostXUtil.zero(shaAndData);
			PostXUtil.zero(hash);
		}
	}

	/**
	 * Calls {@link
	 * 	System#arraycopy(Object,int,Object,int,int)}
	 * to retrieve a part of a byte array.
	 * @param src
	 *    The source array from which the subarray is returned.
	 * @param start
	 *    The starting index (inclusive contained in result).
	 * @param end
	 *    The ending index (exclusive not contained in result).
	 * @return
	 *    A newly created byte array of size <i>end</i> minus <i>start</i>,
	 *    containing the specified portion of the specified array.
	 */
	private static byte[] getBytes(byte[] src, int start, int end) {
		int length = end - start;
		byte[] dst = new byte[length];
		System.arraycopy(src, start, dst, 0, length);
		return dst;
	}

	private static byte[] ARC4Bytes(byte[] key, byte[] data) {
		return ARC4Bytes(key, data, 0, data.length);
	}

	private static byte[] ARC4Bytes(byte[] key, byte[] data, int start, int end) {
		ARC4 cipher = new ARC4(key, true);
		data = cipher.arraycrypt(data, start, null, 0, end - start);
		cipher.wipe();
		return data;
	}

	private static byte[] byteAppend(byte[] first, byte[] second) {
		byte ret[] = new byte[first.length + second.length];
		System.arraycopy(first, 0, ret, 0, first.length);
		System.arraycopy(second, 0, ret, first.length, second.length);
		return ret;
	}

	private static final Map prngs = new HashMap();
	private static final String CRYPTO_PROVIDER = "BC"; // Bouncy Castle Provider
	private static final int RANDOM_BYTES_TO_COMPARE = 8;

	public static Random getPRNG() {
		return getPRNG("SHA1PRNG");
	}

	public static synchronized Random getPRNG(String name) {
		if (StringConversion.hasContents(name)) {
			name = name.toUpperCase();
		} else {
			name = "RANDOM";
		}
		Random prng = (Random)prngs.get(name);
		if (prng != null)
			return prng;
		// else
		if (name.equals("RANDOM")) {
			prng = new Random();
		} else {
			try {
				prng = SecureRandom.getInstance(name);
				Random probe = SecureRandom.getInstance(name);
				probe.setSeed((long)(Math.random()*Long.MAX_VALUE));
				// Reject a generator whose output doesn't depend on the seed.
				int numBytes = 0;
				while (numBytes < RANDOM_BYTES_TO_COMPARE && prng.nextInt() == probe.nextInt())
					numBytes++;
				if (numBytes == RANDOM_BYTES_TO_COMPARE)
					throw new NoSuchAlgorithmException(name + " not actually random");
			} catch (NoSuchAlgorithmException e) {
				log.info("Unable to instantiate PRNG for " + name + ", falling back to Random", e);
				prng = new Random();
			}
		}
		prngs.put(name, prng);
		return prng;
	}

	public static byte[] randomBytes(int size) {
        return randomBytes(new byte[size]);
    }

	public static byte[] randomBytes(byte[] bytes) {
        Random prng = getPRNG();
        synchronized (prng) {
            prng.nextBytes(bytes);
        }
        return bytes;
    }

	public static byte[] randomBytes(String name, byte[] bytes) {
        Random prng = getPRNG(name);
        synchronized (prng) {
            prng.nextBytes(bytes);
        }
        return bytes;
    }

	public static String randomHexString() {
	    return randomHexString(0);
	}

	public static String randomHexString(int length) {
	    if (length <= 0)
	        length = DEFAULT_HEX_STRING_DIGITS;
	    return StringConversion.bytesToHexString
	        (randomBytes((length + 1)/2)).substring(0, length);
	}

	private static final Map canonicalHashes = new HashMap() {{
	    /** Default hash. */
	    put(null, "SHA1");
	    put("SHA1", "SHA1");
	    put("SHA-1", "SHA1");
	    put("SHA256", "SHA256");
        put("SHA-256", "SHA256");
	}};

    private static final Map canonicalModes = new HashMap() {{
	    /** Default mode. */
	    put(null, "ECB");
	    put("ECB", "ECB");
	    put("CBC", "CBC");
	    put("GCM", "GCM");
	}};

    private static final Map canonicalPaddings = new HashMap() {{
	    /** Default padding. */
	    put(null, "ISO10126");
	    put("PKCS7", "PKCS7");
	    put("PKCS#7", "PKCS7");
	    put("ISO10126", "ISO10126");
	    put("ISO-10126", "ISO10126");
	    put("RANDOM", "Random");
	    put("PKCS5PADDING", "PKCS5Padding");
	    put("NOPADDING", "NoPadding");
	}};

    private static String getUpperOrNull(Map map, String key) {
        return (String)map.get(key == null ? key : key.toUpperCase());
    }

    private static int getKeySize(String keySizeStr, boolean arc4) {
        int keySize = arc4?XFORM_DEF_KEY_SIZE_ARC4:XFORM_DEF_KEY_SIZE_AES;
        if (keySizeStr != null) {
            // Use the custom key size.
            try {
                keySize = Integer.parseInt(keySizeStr);
                if (!keySizeStr.equals(String.valueOf(keySize)))
                    throw new NumberFormatException("must be in simplest form");
                if (arc4) {
                    if (keySize <= 0 || keySize > 256)
                        throw new NumberFormatException("out of range (1..256)");
                    if (keySize % 8 != 0)
                        throw new NumberFormatException("must be a multiple of 8 bits");
                } else {
                    if (keySize != 128 && keySize != 192 && keySize != 256)
                        throw new NumberFormatException("must be 128, 192, or 256");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid key size \"" + keySizeStr + "\"", e);
            }
        }
        return keySize;
    }

	/**
	 * Parses a transformation of the form
	 * <kbd>ARC4[-keySize][/hash][/prerun]</kbd> or
	 * <kbd>AES[-keySize][/mode][/padding][/hash]</kbd> (case-insensitive)
	 * into a map of its canonical parts, filling in defaults.
	 */
	public static Map normalizeTransformation(String transformation) {
		Map xform = new HashMap();
		Matcher matcher;
		if ((matcher = XFORM_ARC4_PATTERN.matcher(transformation)).matches()) {
			xform.put("algorithm", matcher.group(1).toUpperCase());
			xform.put("keySize",
				new Integer(getKeySize(matcher.group(2), true)));
			xform.put("hash",
			    getUpperOrNull(canonicalHashes, matcher.group(3)));
			int prerun = 256;
			String prerunStr = matcher.group(4);
			if (prerunStr != null) {
				// Use the custom prerun.
				try {
					prerun = Integer.parseInt(prerunStr);
					if (!prerunStr.equals(String.valueOf(prerun)))
						throw new NumberFormatException("must be in simplest form");
					if (prerun < 0)
						throw new NumberFormatException("negative");
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid prerun \"" + prerunStr + "\"", e);
				}
			}
			xform.put("prerun", new Integer(prerun));
			xform.put("transformation",
				xform.get("algorithm") + "-" +
				xform.get("keySize") + "/" +
				xform.get("hash") + "/" +
				xform.get("prerun"));
		} else if ((matcher = XFORM_AES_PATTERN.matcher(transformation)).matches()) {
			xform.put("algorithm", matcher.group(1).toUpperCase());
			xform.put("keySize",
				new Integer(getKeySize(matcher.group(2), false)));
			xform.put("mode",
			    getUpperOrNull(canonicalModes, matcher.group(3)));
			xform.put("padding",
			    getUpperOrNull(canonicalPaddings, matcher.group(4)));
			xform.put("hash",
			    getUpperOrNull(canonicalHashes, matcher.group(5)));
			xform.put("transformation",
				xform.get("algorithm") + "-" +
				xform.get("keySize") + "/" +
				xform.get("mode") + "/" +
				xform.get("padding") + "/" +
				xform.get("hash"));
		} else {
			throw new IllegalArgumentException("Unrecognized transformation");
		}
		return xform;
	}

    public static MessageDigest getMessageDigestInstance(String algorithm)
        throws NoSuchAlgorithmException
    {
        String lower = algorithm.toLowerCase();
        if (lower.equals("sha1") || lower.equals("sha-1")) {
            return MessageDigest.getInstance("SHA-1");
        } else if (lower.equals("sha256") || lower.equals("sha-256")) {
            return MessageDigest.getInstance("SHA-256");
        } else if (lower.equals("crc32") || lower.equals("crc-32")) {
            // CRC32 is not a standard MessageDigest algorithm.
            return new CRC32MessageDigest();
        } else {
            throw new NoSuchAlgorithmException("Unknown message digest \""
                + algorithm + "\"");
        }
    }

    /**
     * Report whether a transformation requires an Initialization Vector.
     * @param algorithm The format is exactly the same as for the wrap method.
     * @return True if algorithm is CBC or GCM
     */
    public static boolean requiresIv(String algorithm) {
        Map xform = CryptoUtils.normalizeTransformation(algorithm);
        String mode = (String)xform.get("mode");
        if (mode != null && (mode.equalsIgnoreCase("CBC") || mode.equals("GCM")))
            return true;
        else
            return false;
    }

    public static IvParameterSpec randomIv(int ivLengthInBytes) {
        byte[] randomValue = CryptoUtils.randomBytes(
            new byte[ivLengthInBytes]);
        return new IvParameterSpec(randomValue);
    }

}
