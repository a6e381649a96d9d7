/*
 * Static helpers that hand hash building and hash decoding to the ResourceHashStrategy the caller
 * passes, so the strategy object decides the algorithm.
 */
package com.norsarix.util;

import com.norsarix.sec.strategies.HashBuilder;
import com.norsarix.sec.strategies.ResourceHashStrategy;

public class ResourceHashUtil {
	public static final String ident = "$Id: ResourceHashUtil.java,v 1.2 2016-02-08 18:43:43 rlee Exp $";

	public static byte[] buildHash(ResourceHashStrategy strategy, HashBuilder builder) throws ResourceHashException {
		return strategy.buildHash(builder);
	}

	public static byte[] decodeHash(ResourceHashStrategy strategy, String hash) throws ResourceHashException {
		return strategy.decodeHash(hash);
	}
}
