/*
 * Carries the result of an enrollment settings lookup: the parent holds status and message, and
 * this class adds the flags, the question count and the locale and question maps parsed by
 * LocalEnrollParamsRequest. Error paths use the shorter constructors and leave these values at
 * their defaults.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalEnrollParamsResponse extends LocalResponse implements
		EnrollParamsResponse {

	private static final Logger log = Logger
			.getLogger(LocalEnrollParamsResponse.class);

	/**
	 * -1 marks a value never set, which happens only through the error constructors; a parsed
	 * reply always stores 1 or 0 in the three flags.
	 */
	private int samlUser = -1;
	private int oneClickUser = -1;
	private int securityQuestionsNumber = -1;
	private int securityQuestionsEditable = -1;

	/**
	 * Start empty so error responses return empty maps rather than null.
	 */
	private Map availableLocales = new LinkedHashMap();
	private Map securityQuestions = new LinkedHashMap();

	public int isSamlUser() {
		return samlUser;
	}

	public int isOneClickUser() {
		return oneClickUser;
	}

	public int getSecurityQuestionsNumber() {
		return securityQuestionsNumber;
	}

	public int isSecurityQuestionsEditable() {
		return securityQuestionsEditable;
	}

	public Map getAvailableLocales() {
		return availableLocales;
	}

	public Map getSecurityQuestions() {
		return securityQuestions;
	}

	protected LocalEnrollParamsResponse(LocalRequest request, short status,
			String error) {
		super(request, status, error);
	}

	public LocalEnrollParamsResponse(LocalRequest request, short status,
			Throwable t) {
		super(request, status, t);
	}

	protected LocalEnrollParamsResponse(LocalRequest request,
			HttpConnectionException e) {
		super(request, e);

	}

	/**
	 * Stores the given maps by reference without copying, and the getters hand the same objects
	 * back.
	 */
	public LocalEnrollParamsResponse(LocalRequest request, short status,
			String message, int samlUser, int oneClickUser,
			int securityQuestionsNumber, int securityQuestionsEditable,
			Map availableLocales, Map securityQuestions) {
		super(request, status, message);
		this.samlUser = samlUser;
		this.oneClickUser = oneClickUser;
		this.securityQuestionsNumber = securityQuestionsNumber;
		this.securityQuestionsEditable = securityQuestionsEditable;
		this.availableLocales = availableLocales;
		this.securityQuestions = securityQuestions;
	}
}
