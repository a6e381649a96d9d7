/*
 * Asks the key server for its version data and returns it as a LocalKeyserverVersion. After
 * start(), getKeyserverVersion() posts action=getversion with v=2, plus the client type when set,
 * to /keyserver/keyserver. processResponse then turns the reply into a status, a message and a
 * map. Connection and server errors come back as failed responses, mapped the same way as in the
 * enrollment requests.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.keyserver.GetKeyserverVersion;
import com.norsarix.sdk.keyserver.KeyserverVersion;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implementation of the GetKeyserverVersion interface.
 */
public class LocalGetKeyserverVersion extends LocalEnvelopeRequest implements
		GetKeyserverVersion {

	private static final Logger log = Logger
			.getLogger(LocalGetKeyserverVersion.class);

	/**
	 * Adds only logging to the parent reset, since this request keeps no fields of its own.
	 */
	@Override
	public void start() {
		log.info("start()");
		super.start();
	}

	public KeyserverVersion getKeyserverVersion() throws Exception {
		log.info("getKeyserverVersion()");
		if (maxMemoryReached())
			throw new Exception("Insufficent memory to carry out request");
		try {

			Properties prop = this.getEnvelopeConfig();
			String keyserver = prop
					.getProperty("keyserver.externalurl");
			String hostPort = SDKPropertiesCache.getHostPort(keyserver);
			Map httpParams = getHttpParameters();

			Proxy proxy = getProxy();
			KeyServerClient req = new KeyServerClient(hostPort, proxy,
					httpParams, "/keyserver/keyserver");

			req.addParameter("action", "getversion");
			req.addParameter("v", "2");
			if (this.getClientType() != null) {
				req.addParameter("ct", this.getClientType());
			}

			if (log.isDebugEnabled())
				log.debug("Executing " + keyserver
						+ "/keyserver/keyserver");

			req.sendRequest();

			if (log.isDebugEnabled())
				log.debug("Returning Map(" + req + ")");

			return processResponse(req);
		} catch (OutOfMemoryError oome) {
			return new LocalKeyserverVersion(this, StatusCodes.OUT_OF_MEMORY,
					"Insufficient memory to carry out request");
		} catch (HttpConnectionException e) {
			return new LocalKeyserverVersion(this, e);
		} catch (KeyServerException e) {
			short errorCode = (short) e.getErrorCode();
			// A negative server error caused by a connection failure is reported as that
			// connection failure, so code -1 with an HttpConnectionException cause takes this
			// branch, while code 5 gives FAILED.
			if (errorCode < 0) {
				Throwable root = e.getCause();
				if (root instanceof HttpConnectionException) {
					return new LocalKeyserverVersion(this,
							(HttpConnectionException) root);
				}
			}
			return new LocalKeyserverVersion(this, StatusCodes.FAILED, e);
		} catch (Exception e) {
			return new LocalKeyserverVersion(this, StatusCodes.FAILED, e);
		}
	}

	private KeyserverVersion processResponse(KeyServerClient req)
			throws Exception {
		log.info("processResponse");
		HashMap map = new HashMap();
		String message = null;
		// Any value other than 1, including -1 for a missing status, keeps the server's message.
		short status = (short) req.getInt("status", -1);
		// the keyserver reports success as 1, callers expect 0
		if (status != 1)
			message = req.getString("message");
		else
			status = 0;
		// Nothing is filtered: status and message are copied into the map too, decoded, and an
		// entry that fails to decode is logged and skipped.
		Iterator it = req.getParameterNames().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			try {
				String value = URLDecoder.decode(req.getString(key), "UTF-8");
				map.put(key, value);
			} catch (Exception ex) {
				log.warn("Failed to read parameter \"" + key + "\"", ex);
			}
		}
		return new LocalKeyserverVersion(this, status, message, map);
	}
}
