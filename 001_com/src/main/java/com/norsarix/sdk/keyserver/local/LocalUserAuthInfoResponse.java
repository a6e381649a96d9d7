/*
 * Holds one key-server answer about how a user signs in through SAML single sign-on. It carries
 * the status, message or cause that LocalResponse keeps, plus the identity-provider and SSO
 * settings as read-only values. The long constructor fills every setting, while the three shorter
 * ones pass only a status, message, cause or connection error to LocalResponse. With the shorter
 * ones, every string getter returns null and isSamlUser returns -1. Nothing here changes a value
 * after construction, so the getters always return what the chosen constructor left.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;

import org.apache.log4j.Logger;

public class LocalUserAuthInfoResponse extends LocalResponse implements UserAuthInfoResponse {
	
	
	private static final Logger   log               = Logger.getLogger(LocalUserAuthInfoResponse.class);

	/**
	 * Starts at -1 so a response built by an error constructor still answers isSamlUser with a
	 * defined value, not the Java default of 0.
	 */
	private         int	   samlUser = -1;
	private         String samlVersion;
	private         String identityProviderURL;
	private         String  identityProviderIdentifier;
	private         String assertionConsumerURL;
	private         String sdkAssertionConsumerURL;
	private         String emailAttributeName;
	private         String identityProviderLogoutURL;
	private         String ssoEnableDate;
	private         String ssoURL;
	private         String idHtmlSamlResponse;


	/**
	 * Returns an int rather than a boolean: the value passed to the long constructor, or -1 when
	 * another constructor built this response.
	 */
	@Override
	public int isSamlUser() {
		return samlUser;
	}

	@Override
	public String getIdentityProviderURL() {
		return identityProviderURL;
	}


	@Override
	public String getIdentityProviderIdentifier() {
		return identityProviderIdentifier;
	}
	
	@Override
	public String getAssertionConsumerURL() {
		return assertionConsumerURL;
	}

	@Override
	public String getSdkAssertionConsumerURL() {
		return sdkAssertionConsumerURL;
	}

	@Override
	public String getSamlVersion() {
		return samlVersion;
	}

	@Override
	public String getEmailAttributeName() {
		return emailAttributeName;
	}

	@Override
	public String getIdentityProviderLogoutURL() {
		return identityProviderLogoutURL;
	}

	@Override
	public String getSsoEnableDate() {
		return ssoEnableDate;
	}

	@Override
	public String getSsoURL() {
		return ssoURL;
	}

	@Override
	public String getIdHtmlSamlResponse() {
		return idHtmlSamlResponse;
	}
	/**
	 * Constructs a <code>UserAuthInfoResponse</code> with the given status and message.
	 * 
	 * @param request The request.
	 * @param status The status.
	 * @param message The message
	 */
	protected LocalUserAuthInfoResponse(LocalRequest request, short status, String message) {
		super(request, status, message);
	}

	/**
	 * Constructs a <code>UserAuthInfoResponse</code> with the given status and causing throwable.
	 * 
	 * @param request The request.
	 * @param status The status.
	 * @param throwable The throwable causing this response to be created.
	 */
	public LocalUserAuthInfoResponse(LocalRequest request, short status, Throwable throwable) {
		super(request, status, throwable);
	}



	/**
	 * Constructs an <code>UserAuthInfoResponse</code> with the given request and
	 * <code>HttpConnectionException</code>.
	 * 
	 * @param request The request.
	 * @param e The causing exception.
	 */
	protected LocalUserAuthInfoResponse(LocalRequest request, HttpConnectionException e) {
		super(request, e);
	}
	
	/**
	 * Stores each argument exactly as given, with no null or format checks, after LocalResponse
	 * has taken the status and message the same way the short message constructor does.
	 */
	public LocalUserAuthInfoResponse(LocalRequest request, short status, String message,
			int samlUser,
			String samlVersion,
			String identityProviderURL,
			String identityProviderIdentifier,
			String assertionConsumerURL,
			String sdkAssertionConsumerURL,
			String emailAttributeName,
			String identityProviderLogoutURL,
			String ssoEnableDate,
			String ssoURL,
			String idHtmlSamlResponse){

		super(request, status, message);
		this.samlUser=samlUser;
		this.samlVersion=samlVersion;
		this.identityProviderURL=identityProviderURL; 
		this.identityProviderIdentifier=identityProviderIdentifier;
		this.assertionConsumerURL= assertionConsumerURL; 
		this.sdkAssertionConsumerURL= sdkAssertionConsumerURL;
		this.emailAttributeName= emailAttributeName;
		this.identityProviderLogoutURL= identityProviderLogoutURL;
		this.ssoEnableDate= ssoEnableDate;
		this.ssoURL= ssoURL;
		this.idHtmlSamlResponse=idHtmlSamlResponse;
	}
	

}
