/*
 * Runs AES known-answer tests from a vector file named on the command line, and picks the test
 * kind from the file-name suffix. main reads the file line by line and gathers KEY, IV, PT, CT,
 * MODE and PAD values into local variables. A blank line or end of file runs the gathered test
 * through knownAnswer, which encrypts, compares, then decrypts and compares again. Any mismatch or
 * exception ends the whole process through error, so the run stops at the first failure.
 */
package com.norsarix.sec.algorithms;

import com.norsarix.util.StringConversion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AESTest {
    private static final String Ident =
	"$Id: AESTest.java,v 1.2 2008-06-20 23:14:32 jdoe Exp $";
    private static final String name = "AESTest";
    private static final int TYPE_UNKNOWN         = 1;
    private static final int MONTE_CARLO_ENCRYPT  = 2;
    private static final int MONTE_CARLO_DECRYPT  = 3;
    private static final int KNOWN_ANSWER         = 4;
    /**
     * Counts lines read from the vector file, shared by main and readHexString so continuation
     * lines are counted too; curLine copies it when a test starts.
     */
    private static int line = 0;
    
    /**
     * Never returns: it exits the JVM with the given status.
     */
    private static void error (int status, String output) {
	System.err.println (output);
	System.exit (status);
    }
    
    /**
     * A trailing backslash joins the next line onto the hex string, and this repeats while the
     * result still ends in one; an empty line, end of file or read error stops the joining.
     */
    private static byte[] readHexString (String hex, BufferedReader f) {
	String s;
	while (hex.endsWith ("\\")) {
	    hex = hex.substring (0, hex.length () - 1);
	    try {
		line += 1;
		s = f.readLine ();
		if (s == null || s.length () == 0)
		    break;
		hex += s;
	    } catch (IOException e) {
		break;
	    }
	}
	return StringConversion.hexStringToBytes (hex);
    }
    
    // 1 = ECB, 2 = CBC
    private static int parseMode (String s) {
	if (s.equals ("ECB"))
	    return 1;
	else if (s.equals ("CBC"))
	    return 2;
	
	throw new IllegalArgumentException ("unknown mode `" + s + "'");
    }
    
    // 1 = none, 2 = PKCS7, 3 = ISO10126, 4 = random
    private static int parsePadding (String s) {
	if (s.equals ("NONE"))
	    return 1;
	else if (s.equals ("PKCS7"))
	    return 2;
	else if (s.equals ("ISO10126"))
	    return 3;
	else if (s.equals ("RANDOM"))
	    return 4;
	
	throw new IllegalArgumentException ("unknown padding `" + s + "'");
    }
    
    public static void knownAnswer (int line, int index, byte[] key, int mode,
				    int padding, byte[] IV, 
				    byte[] plainText, byte[] cryptText) {
	byte[] result = null;
	
	try {
	    result = AES.encrypt (key, mode, IV, padding, plainText, result);
	} catch (Exception e) {
	    error (100, name + ": test " + index + " (line " + line
		   + ") encryption blew up: " + e); 
	}
	
	int l = result.length;
	// For padding 3 and 4 the last 16 bytes of ciphertext are left out of the comparison, so only
	// the leading bytes must match the vector.
	if (padding == 3 || padding == 4)
	    l -= 16;
	
	int i;
	for (i = 0; i < l; i++) {
	    if (result[i] != cryptText[i])
		error (101, name + ": test " + index + " (line " + line
		       + ") encryption failed. Got:\n" + 
		       StringConversion.bytesToHexString (result) +
		       "\nexpected:\n"+
		       StringConversion.bytesToHexString (cryptText));
	}
	
	
	// Cleared so that AES.decrypt is given null as its output argument, not the encryption result.
	result = null;
	try {
	    result = AES.decrypt (key, mode, IV, padding, cryptText, result);
	} catch (Exception e) {
	    error (150, name + ": test " + index + " (line " + line
		   + ") decryption blew up: " + e);
	}
	
	if (result != null) {
	    l = plainText.length;
	    // Padding 4 only needs at least the plaintext length; every other padding needs an exact
	    // length match, and then only the first l bytes are compared.
	    if ((padding != 4 && result.length != l)
		|| (padding == 4 && result.length < l))
		error (151, name + ": test " + index + " (line " + line
		       + ") got a length of " + result.length
		       + ", expected " + (padding == 4 ?
					  "at least " : "") + l);
	    for (i = 0; i < l; i++) {
		if (result[i] != plainText[i]) 
		    error (152, name + ": test " + index + " (line " + line
			   + ") decryption failed. Got:\n" + 
			   StringConversion.bytesToHexString (result) +
			   "\nexpected:\n" + 
			   StringConversion.bytesToHexString (plainText));
	    }
	} else {
	    error (153, name + ": test " + index + " (line " + line
		   + ") decryption failed. Got:\n"
		   + "<null>" + "\nexpected:\n"
		   + StringConversion.bytesToHexString (plainText));
	}
    }
    
    public static void main (String[] args) {
	String s = args[0];
	int type = TYPE_UNKNOWN;
	
	// The directory is stripped, then everything up to the first underscore, e.g. "/v/ecb_vk.txt"
	// becomes "vk.txt" and is run as known-answer.
	s = s.substring (s.lastIndexOf ('/') + 1);
	s = s.substring (s.indexOf ('_') + 1);
	
	if (s.equals ("d_m.txt"))
	    type = MONTE_CARLO_DECRYPT;
	else if (s.equals ("e_m.txt")) 
	    type = MONTE_CARLO_ENCRYPT;
	else if (s.equals ("mixed.txt") || s.equals ("vk.txt") 
		|| s.equals ("vt.txt"))
	    type = KNOWN_ANSWER;
	else if (s.equals ("tbl.txt"))
	    error (2, name + ": AES doesn't use tables (at least not many)");
	else if (s.equals ("iv.txt"))
	    error (3, name + ": intermediate values aren't available");
	else 
	    error (4, name + ": unrecognized file name");
	
	BufferedReader f = null;
	try {
	    f = new BufferedReader (new FileReader (args[0]));
	} catch (Exception e) {
	    error (5, name + ": can't open `" + args[0] + "': " + e.getMessage());
	}
	
	
	// Key, IV and texts are not reset between tests, so a value left out of a test keeps the
	// previous test's value.
	int curLine = 0, keySize = -1, index = 0, mode = 1;
	int padding = 1;
	byte[] plainText = null, cryptText = null;
	byte[] key = null, IV = null;
	boolean inTest = false;
	
	do {
	    try {
		s = f.readLine ();
		line++;
	    } catch (IOException e) {
		s = null;
	    }
	    
	    // A blank line or end of file ends the current test block; Monte Carlo blocks are parsed
	    // but nothing is run.
	    if (s == null || s.length () <= 0) {
		// Run previous test
		if (inTest) {
		    switch (type) {
		    case KNOWN_ANSWER:
			knownAnswer (curLine, index, key, mode, padding,
				     IV, plainText, cryptText);
			break;
			
			// Not implemented yet
		    case MONTE_CARLO_ENCRYPT:
		    case MONTE_CARLO_DECRYPT:
			break;
		    }
		}
		inTest = false;
		continue;
	    }
	    
	    // Each "I=" line starts a test and resets it to ECB with no padding before its own MODE,
	    // PAD or IV lines.
	    if (s.startsWith ("I=")) {
		index = Integer.parseInt (s.substring(2));
		mode = 1;
		padding = 1;
		curLine = line;
		inTest = true;
	    } else if (s.startsWith ("KEY=")) {
		key = readHexString (s.substring(4), f);
	    } else if (s.startsWith ("MODE=")) {
		mode = parseMode (s.substring (5));
	    } else if (s.startsWith ("PAD=")) {
		padding = parsePadding (s.substring (4));
	    } else if (s.startsWith ("CT=")) {
		cryptText = readHexString (s.substring (3), f);
	    } else if (s.startsWith ("IV=")) {
		IV = readHexString (s.substring (3), f);
		// Any IV line switches the test to CBC, overriding an earlier MODE line.
		mode = 2;
	    } else if (s.startsWith ("PT=")) {
		plainText = readHexString (s.substring (3), f);
	    } else if (s.startsWith ("KEYSIZE=") || s.startsWith ("=")) {
		// Ignore
	    } else if (inTest) {
		// Unknown lines are fatal only inside a test block; between blocks they are skipped.
		error (10, name + ": line " + line + " unrecognized");
	    }
	} while (s != null);
    }
}
