/*
 * Fetches enrollment settings from the key server for one account address and locale, and wraps
 * them in a LocalEnrollParamsResponse. A caller runs start() to clear earlier values, sets the
 * address and locale, then calls getEnrollParams(). That method builds a KeyServerClient for the
 * registration path, sends it and hands the client to processResponse. processResponse reads the
 * flags and count, and two helpers scan the returned parameter names by prefix to build the
 * question and locale maps. Transport and server failures come back as error responses, not thrown
 * exceptions.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.keyserver.EnrollParamsRequest;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LocalEnrollParamsRequest extends LocalEnvelopeRequest implements EnrollParamsRequest {

	private static final Logger log = Logger
			.getLogger(LocalEnrollParamsRequest.class);

	/**
	 * Both stay null until set; getEnrollParams writes its defaults back into these fields when
	 * they are missing.
	 */
	private String emailAddress = null;
	private String userLocale = null;

	public static final String IS_SAML_ENABLED = "is_saml_enabled";
	public static final String IS_ONE_CLICK_REGISTRATION_ENABLED = "is_one_click_registration_enabled";
	public static final String SECURITY_QUESTIONS_COUNT = "security_questions_count";
	public static final String IS_EDITING_SECURITY_QUESTIONS_ALLOWED = "is_editing_security_questions_allowed";
	/**
	 * Matching reply keys lose this prefix, so "available_locale_fr" is stored under "fr".
	 */
	public static final String SECURITY_QUESTION_PREFIX = "security_question_";
	public static final String AVAILABLE_LOCALE_PREFIX = "available_locale_";
	public static final String ERRORS = "error_string";
	public static final String NEW_USER_ID = "new_user_id";

	/**
	 * Clears the address and locale after the parent reset, so a reused request does not send the
	 * previous caller's values.
	 */
	@Override
	public void start() {
		log.info("start()");
		super.start();
		emailAddress = null;
		userLocale = null;
	}

	public void setEmailAddress(String emailAddress) throws Exception {
		this.emailAddress = emailAddress;
	}

	public void setUserLocale(String userLocale) throws Exception {
		this.userLocale = userLocale;
	}

	/**
	 * The memory check before the try throws to the caller, while exceptions inside the try become
	 * responses. A KeyServerException with a negative code and an HttpConnectionException cause is
	 * reported like a direct connection failure; any other code or cause gives FAILED.
	 */
	public EnrollParamsResponse getEnrollParams() throws Exception {
		log.info("Trying get enroll params");
		if (maxMemoryReached())
			throw new Exception("Insufficent memory to carry out request");
		try {

			Properties prop = this.getEnvelopeConfig();
			String keyserver = prop
					.getProperty("keyserver.externalurl");
			String hostPort = SDKPropertiesCache.getHostPort(keyserver);
			Map httpParams = getHttpParameters();

			Proxy proxy = getProxy();

			if (log.isDebugEnabled()) {

				log.debug("emailAddress: " + emailAddress);
				log.debug("userLocale: " + userLocale);
			}
			KeyServerClient req = new KeyServerClient(hostPort, proxy,
					httpParams,
					"/keyserver/registration/get-enroll-params");

			req.addParameter("action", "getversion");
			req.addParameter("v", "2");

			// A missing address is sent as an empty aId rather than failing, and a null or empty
			// locale falls back to "en".
			if (emailAddress == null)
				emailAddress = "";
			req.addParameter("aId",
					URLEncoder.encode(emailAddress, "UTF-8"));
			if (userLocale == null || userLocale.isEmpty())
				userLocale = "en";
			req.addParameter("locale", userLocale);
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
			return new LocalEnrollParamsResponse(this, StatusCodes.OUT_OF_MEMORY,
					"Insufficient memory to carry out request");
		} catch (HttpConnectionException e) {
			return new LocalEnrollParamsResponse(this, e);
		} catch (KeyServerException e) {
			short errorCode = (short) e.getErrorCode();
			if (errorCode < 0) {
				Throwable root = e.getCause();
				if (root instanceof HttpConnectionException) {
					return new LocalEnrollParamsResponse(this,
							(HttpConnectionException) root);
				}
			}
			return new LocalEnrollParamsResponse(this, StatusCodes.FAILED, e);
		} catch (Exception e) {
			return new LocalEnrollParamsResponse(this, StatusCodes.FAILED, e);
		}
	}

	private EnrollParamsResponse processResponse(KeyServerClient req)
			throws Exception {
		log.info("processResponse");
		String message = null;
		// A missing status reads as -1, so it takes the failure path and the message is fetched: 1
		// becomes 0 with no message, while 3 stays 3 with the server's message.
		short status = (short) req.getInt("status", -1);
		// the keyserver reports success as 1, callers expect 0
		if (status != 1)
			message = req.getString("message");
		else
			status = 0;
		// Booleans become 1 or 0, and absent flags count as 0, the same as false.
		int samlUser = req.getBoolean(IS_SAML_ENABLED, false) ? 1 : 0;
		int oneClickUser = req.getBoolean(IS_ONE_CLICK_REGISTRATION_ENABLED,
				false) ? 1 : 0;
		int securityQuestionsNumber = req.getInt(SECURITY_QUESTIONS_COUNT, 0);
		int securityQuestionsEditable = req.getBoolean(
				IS_EDITING_SECURITY_QUESTIONS_ALLOWED, false) ? 1 : 0;
		HashMap securityQuestionsMap = getSecurityQuestionsMap(req);
		HashMap localesMap = getLocalesMap(req);
		return new LocalEnrollParamsResponse(this, status, message, samlUser,
				oneClickUser, securityQuestionsNumber,
				securityQuestionsEditable, localesMap, securityQuestionsMap);
	}

	/**
	 * Keeps only names with the question prefix, URL-decodes each value and keys it by the rest of
	 * the name, so "security_question_2" lands under "2". The LinkedHashMap keeps the client's
	 * name order, and a value that fails to decode is logged and left out rather than failing the
	 * whole response.
	 */
	private HashMap getSecurityQuestionsMap(KeyServerClient req) {
		HashMap securityQuestionsMap = new LinkedHashMap();
		Iterator it = req.getParameterNames().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (!(key.startsWith(SECURITY_QUESTION_PREFIX)))
				continue;
			try {
				String value = URLDecoder.decode(req.getString(key), "UTF-8");
				key = key.substring(SECURITY_QUESTION_PREFIX.length());
				securityQuestionsMap.put(key, value);
			} catch (Exception ex) {
				log.warn("Failed to read parameter \"" + key + "\"", ex);
			}
		}

		return securityQuestionsMap;
	}

	/**
	 * Same scan for the locale prefix; with no matching names the map is empty, not null.
	 */
	private HashMap getLocalesMap(KeyServerClient req) {
		HashMap localesMap = new LinkedHashMap();
		Iterator it = req.getParameterNames().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (!key.startsWith(AVAILABLE_LOCALE_PREFIX))
				continue;
			try {
				String value = URLDecoder.decode(req.getString(key), "UTF-8");
				key = key.substring(AVAILABLE_LOCALE_PREFIX.length());
				localesMap.put(key, value);
			} catch (Exception ex) {
				log.warn("Failed to read parameter \"" + key + "\"", ex);
			}
		}

		return localesMap;
	}
}
