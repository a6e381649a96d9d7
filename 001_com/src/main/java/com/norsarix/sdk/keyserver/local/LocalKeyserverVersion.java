/*
 * Holds the key server's version reply: the parent keeps status and message, and getMap returns
 * the decoded name-to-value map built by LocalGetKeyserverVersion.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.KeyserverVersion;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalKeyserverVersion extends LocalResponse implements
		KeyserverVersion {

	private static final Logger log = Logger
			.getLogger(LocalKeyserverVersion.class);

	/**
	 * Empty by default, so error responses return an empty map; the full constructor swaps in the
	 * caller's map without copying.
	 */
	private Map keyserverData = new HashMap();

	public Map getMap() {
		return keyserverData;
	}

	protected LocalKeyserverVersion(LocalRequest request, short status,
			String error) {
		super(request, status, error);
	}

	public LocalKeyserverVersion(LocalRequest request, short status, Throwable t) {
		super(request, status, t);
	}

	protected LocalKeyserverVersion(LocalRequest request,
			HttpConnectionException e) {
		super(request, e);

	}

	public LocalKeyserverVersion(LocalRequest request, short status,
			String message, Map map) {
		super(request, status, message);
		this.keyserverData = map;
	}
}
