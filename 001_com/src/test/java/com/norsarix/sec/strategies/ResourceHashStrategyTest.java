/*
 * Hashes an account id and profile name with the SHA-256-based strategy and checks the fixed
 * URL-safe Base64 result. It also checks that decoding gives 16 bytes and that a shortened string
 * is rejected.
 */
package com.norsarix.sec.strategies;

import static org.junit.Assert.*;

import com.norsarix.util.ResourceHashException;
import com.norsarix.util.ResourceHashUtil;

import org.junit.Test;

public class ResourceHashStrategyTest {
	@Test
	public void logoHashIsTruncatedSHA256InURLSafeBase64() throws Exception {
		ResourceHashStrategy s = new SHA256WithSHA128InBase64ResourceHashStrategy();
		byte[] hash = ResourceHashUtil.buildHash(s, new AccountIdAndProfileNameResourceHashBuilder(7, "default"));
		assertEquals("DpnfRLpbLPjTdVCxYbfqIQ", new String(hash, "US-ASCII"));
		assertEquals(16, ResourceHashUtil.decodeHash(s, "DpnfRLpbLPjTdVCxYbfqIQ").length);
		try {
			// Eight characters are too few for a 16-byte hash.
			ResourceHashUtil.decodeHash(s, "DpnfRLpb");
			fail();
		} catch (ResourceHashException e) {
			// expected: too short
		}
	}
}
