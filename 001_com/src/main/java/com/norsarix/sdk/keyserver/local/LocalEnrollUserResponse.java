/*
 * Holds the result of an enrollment submission: the parent keeps status and message, and this
 * class adds the map of extra reply parameters built by LocalEnrollUserRequest.processResponse.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.EnrollUserResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalEnrollUserResponse extends LocalResponse implements
		EnrollUserResponse {

	private static final Logger log = Logger
			.getLogger(LocalEnrollUserResponse.class);

	/**
	 * Empty by default, so the error constructors give an empty map; the full constructor replaces
	 * it with the caller's map as-is.
	 */
	private Map validationErrors = new HashMap();

	protected LocalEnrollUserResponse(LocalRequest request, short status,
			String error) {
		super(request, status, error);
	}

	public LocalEnrollUserResponse(LocalRequest request, short status,
			Throwable t) {
		super(request, status, t);
	}

	protected LocalEnrollUserResponse(LocalRequest request,
			HttpConnectionException e) {
		super(request, e);

	}

	public LocalEnrollUserResponse(LocalRequest request, short status,
			String message, Map errors) {
		super(request, status, message);
		this.validationErrors = errors;
	}

	public Map getValidationErrors() {
		return validationErrors;
	}
}
