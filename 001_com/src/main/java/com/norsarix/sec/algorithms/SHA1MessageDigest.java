package com.norsarix.sec.algorithms;

import java.security.DigestException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A java implementation of the SHA-1 hash.
 * 
 */
public class SHA1MessageDigest extends MessageDigest implements Cloneable {

	private static final String ident =
			"$Id: SHA1MessageDigest.java,v 1.4 2011-02-10 21:16:54 asmith Exp $";

	private		static	final int	DIGEST_LENGTH	= 20;
	private		static	final int 	BLOCK_SIZE 		=	64;

	private 	static  final int	WORD_SIZE		= 4 * 8;

	
	/**
	 * tail holds the unprocessed partial block with tailOffset bytes used, always below 64 between
	 * calls. totalLen counts bytes already fed through digestBlock.
	 */
	private int[] 	H 		= new int[5];
	private int[]	W 		= new int[80];
    private byte[]	tail 	= new byte[BLOCK_SIZE];

	private int 	tailOffset = 0;
    private	long 	totalLen	= 0;

    /**
	 * Create a message digest initialized to the SHA-1 start state.
	 */
	public SHA1MessageDigest() {
        super("SHA-1");
        engineReset();
	}

    /**
     * Copies the arrays element by element so the clone and this digest never share state.
     */
    protected SHA1MessageDigest(SHA1MessageDigest donor) {
        this();
        System.arraycopy(donor.H,    0, this.H,    0, this.H.length);
        System.arraycopy(donor.W,    0, this.W,    0, this.W.length);
        System.arraycopy(donor.tail, 0, this.tail, 0, this.tail.length);
        tailOffset = donor.tailOffset;
        totalLen   = donor.totalLen;
    }
    
    public Object clone() {
        return new SHA1MessageDigest(this);
    }

    protected byte [] engineDigest() {
    	byte[] digest = new byte[DIGEST_LENGTH];
    	// Cannot throw here: the buffer is exactly DIGEST_LENGTH long.
    	try {
			engineDigest(digest, 0, digest.length);
		} catch (DigestException e) {}
    	return digest;
    }

    protected int engineDigest(byte[] buf, int offset, int len)
    throws DigestException {
        if (len < DIGEST_LENGTH) {
            throw new DigestException();
        }

        // Bit length of the message, taken before padding, since digestBlock below adds 64 to
        // totalLen; e.g. 3 bytes give 24.
        long finalLen = (totalLen + tailOffset) * 8;

        tail[tailOffset++] = (byte)0x80;
        if (tailOffset > 56) {	// no room left for the 64-bit length
            Arrays.fill(tail, tailOffset, BLOCK_SIZE, (byte)0x00);
            digestBlock(tail, 0);
            tailOffset = 0;
        }
        // Bytes 56..63 carry the big-endian bit length. A 3-byte message fits in one final block.
        // A 56-byte message puts 0x80 at 56 and needs an extra block.
        Arrays.fill(tail, tailOffset, 56, (byte)0x00);
        wordToBytes((int)(finalLen >>> 32), tail, 56);
        wordToBytes((int)(finalLen),        tail, 60);
        digestBlock(tail, 0);
		for (int i = 0 ; i < 5 ; i++) {
			wordToBytes(H[i], buf, offset);
            offset += 4;
        }
        // Perform an automatic reset for next operation
        engineReset();
        return DIGEST_LENGTH;
    }

    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }
    
	/**
	 * Reset a message digest to its initial state and reuse it.
	 */
	protected void engineReset() {

        H[0] = 0x67452301;
        H[1] = 0xefcdab89;
        H[2] = 0x98badcfe;
        H[3] = 0x10325476;
        H[4] = 0xc3d2e1f0;
    	
        // clear all memory
        Arrays.fill(W, 0);
        Arrays.fill(tail, (byte)0);

        tailOffset = 0;
        totalLen   = 0;
	}

	/**
	 * Update a message digest with a single byte.
	 * 
	 * @param in byte to add to the digest
	 */
	protected void engineUpdate(byte in) {
        engineUpdate(new byte[]{in}, 0, 1);
	}

	/**
	 * Update a message digest with a range of bytes.
	 * 
	 * @param in array of bytes to add to the digest
	 * @param offset offset into the array to start
	 * @param len number of bytes to add
	 */
	protected void engineUpdate(byte[] in, int offset, int len) {

        // A partly filled tail is topped up first to keep byte order; if the input cannot complete
        // it, len ends at 0.
        if (tailOffset > 0) {
            int remainingInBlock = BLOCK_SIZE - tailOffset;
            if (len < remainingInBlock) remainingInBlock = len;
            System.arraycopy(in, offset, tail, tailOffset, remainingInBlock);
            offset     += remainingInBlock;
            tailOffset += remainingInBlock;
            len        -= remainingInBlock;

            if (tailOffset == BLOCK_SIZE) {
                digestBlock(tail, 0);
                tailOffset = 0;
            }
        }

        // Whole blocks are hashed straight from the input without copying.
        while (len >= BLOCK_SIZE) {
            digestBlock(in, offset);
            offset += BLOCK_SIZE;
            len    -= BLOCK_SIZE;
        }

        // tailOffset is 0 here whenever len > 0, so leftovers start a fresh block for the next
        // update or the final padding.
        if (len > 0) {
            System.arraycopy(in, offset, tail, tailOffset, len);
            tailOffset += len;
        }
	}

	// process one full block
	private void digestBlock(byte[] in, int offset) {

		// regroup the block into 16 big-endian words
		for (int t = 0 ; t < 16 ; t++, offset+= 4)
			W[t] = bytesToWord(in, offset);

		// expand the message schedule
		int t = 16;
		for ( ; t < W.length; t++ ) {
			W[t] = ROTL(1, W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16]);
		}

		// initialize
		int A, B, C, D, E, T;
        A = H[0]; B = H[1]; C = H[2]; D = H[3]; E = H[4];

		// int addition wraps modulo 2^32, which these rounds rely on.
		for (t = 0; t < W.length; t++ ) {
			T = ROTL (5, A) + f (t,B,C,D) + E + W[t];
			E = D;
			D = C;
			C = ROTL (30, B);
			B = A;
			A = T;
		}

        H[0] += A; H[1] += B; H[2] += C; H[3] += D; H[4] += E;

        totalLen += BLOCK_SIZE;
        
	}

	private int bytesToWord(byte[] in, int offset) {
		int out = 0;
		for (int i = 0 ; i != 4 ; i++)
			out = (out << 8) + (in[offset+i] & 0xff);
		return out;
	}

	private void wordToBytes(int word, byte[] out, int offset) {
		for (int i = 3 ; i >= 0 ; i--) {
			out[offset+i] = (byte) word;
			word = word >>> 8;
		}
	}

	// round function plus round constant for round t
	private int f (int t,int x,int y,int z) {
	    if  (t<20) {
	        return 1518500249 + ( ( x & y) ^ (~x&z));
	    } else if (t<40) {
	        return 1859775393 + ( x ^ y ^ z);
	    } else if (t<60) {
	        return -1894007588+ ( ( x & y) ^ ( x & z) ^ ( y & z));
	    }
	    return -899497514+ (x ^ y ^ z);
	}

	/**
	 * Rotate X left by n bits.
	 */
	private int ROTL (int n, int X) {
		return ( X << n) | ( X >>> (32 - n));
	}

	/**
	 * Return a printable name of this implementation.
	 * 
	 * @return String
	 */
	public String toString() {
		return "Local SHA-1";
	}
}
