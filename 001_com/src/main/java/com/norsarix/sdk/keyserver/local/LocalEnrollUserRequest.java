/*
 * Submits a new user's enrollment to the key server's registration path and wraps the reply in a
 * LocalEnrollUserResponse. A caller runs start() to reset every field, sets the user's details
 * through the setters, then calls enrollUser(). enrollUser() URL-encodes most values, adds them as
 * request parameters, sends the request and passes the client to processResponse. When one-click
 * registration is 0, the enrollment stage decides whether a passphrase and three security question
 * and answer pairs are sent. Every returned parameter other than status and message is collected
 * into the response's validation map.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.keyserver.EnrollUserRequest;
import com.norsarix.sdk.keyserver.EnrollUserResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LocalEnrollUserRequest extends LocalEnvelopeRequest implements
		EnrollUserRequest {

	private static final Logger log = Logger
			.getLogger(LocalEnrollUserRequest.class);

	/**
	 * Key stems for the caller's maps: entries are looked up as securityQuestion1 to
	 * securityQuestion3 and securityAnswer1 to securityAnswer3.
	 */
	private static final String SEC_QUESTION = "securityQuestion";
	private static final String SEC_ANSWER = "securityAnswer";
	private static final int NUMBER_OF_SEC_QUESTIONS = 3;

	private String emailAddress = null;
	private String firstName = null;
	private String lastName = null;
	private String password = null;
	private String enrollUUID = null;
	private String activationSenderEmail = null;
	/**
	 * -1 is the unset value for the offset, the one-click flag and the stage; with
	 * isOneClickRegistration left at -1 no stage parameters are sent.
	 */
	private int tzOffsetMinutes = -1;
	private String tzName = "";
	private int isOneClickRegistration = -1;
	private int enrollmentStage = -1;
	private String timeFormat = "12";
	private String selectedLocale = null;
	private String personalPassphrase = "";
	private int personalPassphraseEnabled = 0;
	private Map securityQuestions = null;
	private Map securityAnswers = null;

	/**
	 * Puts every field back to the same defaults as its declaration, so a reused instance starts
	 * each enrollment clean.
	 */
	@Override
	public void start() {
		log.info("start()");
		super.start();
		emailAddress = null;
		firstName = null;
		lastName = null;
		password = null;
		activationSenderEmail = null;
		tzOffsetMinutes = -1;
		tzName = "";
		isOneClickRegistration = -1;
		enrollmentStage = -1;
		timeFormat = "12";
		selectedLocale = null;
		personalPassphrase = "";
		enrollUUID = null;
		personalPassphraseEnabled = 0;
		securityQuestions = null;
		securityAnswers = null;

	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPassword(String inPassword) {
		this.password = inPassword;
	}

	public void setActivationSenderEmail(String inActivationSenderEmail) {
		this.activationSenderEmail = inActivationSenderEmail;
	}

	public void setEnrollUUID(String inEnrollUUID) {
		this.enrollUUID = inEnrollUUID;
	}

	public void setTzOffsetMinutes(int inTzOffsetMinutes) {
		this.tzOffsetMinutes = inTzOffsetMinutes;
	}

	public void setTzName(String inTzName) {
		this.tzName = inTzName;
	}

	public void setEnrollmentStage(int inEnrollmentStage) {
		this.enrollmentStage = inEnrollmentStage;
	}

	public void setOneClickRegistration(int inOneClickRegistration) {
		this.isOneClickRegistration = inOneClickRegistration;
	}

	public void setTimeFormat(String inTimeFormat) {
		this.timeFormat = inTimeFormat;
	}

	public void setSelectedLocale(String inSelectedLocale) {
		this.selectedLocale = inSelectedLocale;
	}

	public void setPersonalPassphrase(String inPersonalPassphrase) {
		this.personalPassphrase = inPersonalPassphrase;
	}

	public void setPersonalPassphraseEnabled(int inPersonalPassphraseEnabled) {
		this.personalPassphraseEnabled = inPersonalPassphraseEnabled;
	}

	public void setSecurityQuestions(Map inSecurityQuestions) {
		this.securityQuestions = inSecurityQuestions;
	}

	public void setSecurityAnswers(Map inSecurityAnswers) {
		this.securityAnswers = inSecurityAnswers;
	}

	/**
	 * The memory check throws to the caller, while exceptions inside the try come back as
	 * responses. A negative KeyServerException code caused by a connection error becomes a
	 * connection response, and everything else becomes FAILED.
	 */
	public EnrollUserResponse enrollUser() throws Exception {
		log.info("Trying enroll new User");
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
				log.debug("firstName " + firstName);
				log.debug("lastName: " + lastName);
				log.debug("activationSenderEmail: " + activationSenderEmail);
				log.debug("enrollUUID: " + enrollUUID);
				log.debug("isOneClickRegistration: " + isOneClickRegistration);
				log.debug("tzOffsetMinutes: " + tzOffsetMinutes);
				log.debug("tzName: " + tzName);
				log.debug("enrollmentStage: " + enrollmentStage);
				log.debug("timeFormat: " + timeFormat);
				log.debug("selectedLocale: " + selectedLocale);
				log.debug("personalPassphrase: " + personalPassphrase);
				log.debug("personalPassphraseEnabled: "
						+ personalPassphraseEnabled);
				log.debug("securityQuestions: " + securityQuestions);
				// Answers are logged only as a count such as "[3 hidden]", so their text stays out
				// of the log.
				log.debug("securityAnswers: "
						+ (securityAnswers == null ? null : "["
								+ securityAnswers.size() + " hidden]"));
			}

			KeyServerClient req = new KeyServerClient(hostPort, proxy,
					httpParams, "/keyserver/registration/enroll");

			req.addParameter("action", "getversion");
			req.addParameter("v", "2");
			// These fields get no null default; a null here makes URLEncoder.encode throw, and the
			// generic catch turns that into a FAILED response.
			req.addParameter("aId",
					URLEncoder.encode(emailAddress, "UTF-8"));
			req.addParameter("fn",
					URLEncoder.encode(firstName, "UTF-8"));
			req.addParameter("ln",
					URLEncoder.encode(lastName, "UTF-8"));
			req.addParameter("password",
					URLEncoder.encode(this.password, "UTF-8"));
			req.addParameter("actSndEmail",
					URLEncoder.encode(this.activationSenderEmail, "UTF-8"));
			// The UUID, locale and time format go out without URL encoding.
			req.addParameter("erlUUID", this.enrollUUID);
			req.addParameter("oneclick",
					Integer.toString(this.isOneClickRegistration));
			req.addParameter("locale", this.selectedLocale);
			req.addParameter("tzn",
					URLEncoder.encode(this.tzName, "UTF-8"));
			req.addParameter("tomn",
					Integer.toString(this.tzOffsetMinutes));
			req.addParameter("TimeFormat", this.timeFormat);
			// Stage data is sent only when one-click is exactly 0; the value 1 or the unset -1
			// skips the whole block.
			if (this.isOneClickRegistration == 0) {
				req.addParameter("erlStg", this.enrollmentStage);
				// the second stage carries the passphrase and security questions
				if (this.enrollmentStage == 2) {
					req.addParameter("psphs",
							URLEncoder.encode(this.personalPassphrase, "UTF-8"));
					req.addParameter("psphse",
							this.personalPassphraseEnabled);
					// Runs for i = 1 to 3. The first missing question or answer returns FAILED
					// naming its index before anything is sent, so stage 2 needs all three pairs.
					// A null questions or answers map throws instead and ends in the generic
					// catch.
					for (int i = 1; i < NUMBER_OF_SEC_QUESTIONS + 1; i++) {
						String securityQuestion = (String) securityQuestions
								.get(SEC_QUESTION + i);
						String securityAnswer = (String) securityAnswers
								.get(SEC_ANSWER + i);
						if (securityQuestion == null)
							return new LocalEnrollUserResponse(
									this,
									StatusCodes.FAILED,
									"Invalid Security Question " + i);
						if (securityAnswer == null)
							return new LocalEnrollUserResponse(
									this,
									StatusCodes.FAILED,
									"Invalid Security Answer " + i);
						req.addParameter("secqus" + i,
								URLEncoder.encode(securityQuestion, "UTF-8"));
						req.addParameter("secans" + i,
								URLEncoder.encode(securityAnswer, "UTF-8"));
					}
				}
			}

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
			return new LocalEnrollUserResponse(this, StatusCodes.OUT_OF_MEMORY,
					"Insufficient memory to carry out request");
		} catch (HttpConnectionException e) {
			return new LocalEnrollUserResponse(this, e);
		} catch (KeyServerException e) {
			short errorCode = (short) e.getErrorCode();
			if (errorCode < 0) {
				Throwable root = e.getCause();
				if (root instanceof HttpConnectionException) {
					return new LocalEnrollUserResponse(this,
							(HttpConnectionException) root);
				}
			}
			return new LocalEnrollUserResponse(this, StatusCodes.FAILED, e);
		} catch (Exception e) {
			return new LocalEnrollUserResponse(this, StatusCodes.FAILED, e);
		}
	}

	private EnrollUserResponse processResponse(KeyServerClient req)
			throws Exception {
		log.info("processResponse");
		HashMap map = new HashMap();
		String message = null;
		// As in the settings request, a missing status reads as -1 and keeps the failure path.
		short status = (short) req.getInt("status", -1);
		// the keyserver reports success as 1, callers expect 0
		if (status != 1)
			message = req.getString("message");
		else
			status = 0;
		// Copies every other returned name with its value URL-decoded; a value that fails to
		// decode is logged and dropped, so the map can hold fewer entries than the reply.
		Iterator it = req.getParameterNames().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if ("status".equals(key)
					|| "message".equals(key))
				continue;
			try {
				String value = URLDecoder.decode(req.getString(key), "UTF-8");
				map.put(key, value);
			} catch (Exception ex) {
				log.warn("Failed to read parameter \"" + key + "\"", ex);
			}
		}
		// The map is a plain HashMap, so the validation entries keep no order.
		return new LocalEnrollUserResponse(this, status, message, map);
	}
}
