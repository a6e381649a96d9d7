package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * Return Envelope Response.
 */
public interface UserAuthInfoResponse extends Response {

    /**
     * 1 if the user's mail domain is SAML enabled otherwise 0
     */
    public int isSamlUser();

    /**
     * SAML version which this user's mail domain uses. This field is only
     * populated if @isSamlUser is 1
     */
    public String getSamlVersion();

    /**
     * Identity Provider URL which this user's mail domain uses. This field is
     * only populated if @isSamlUser is 1
     */
    public String getIdentityProviderURL();

    /**
     * Identity Provider Identifier which this user's mail domain uses. This
     * field is only populated if @isSamlUser is 1
     */
    public String getIdentityProviderIdentifier();

    /**
     * Assertion Consumer URL which this user's mail domain uses. This field is
     * only populated if @isSamlUser is 1
     */
    public String getAssertionConsumerURL();

    /**
     * SDK Assertion Consumer URL which this user's mail domain uses. This field is
     * only populated if @isSamlUser is 1
     */
    public String getSdkAssertionConsumerURL();

    /**
     * Email attribute name which this user's mail domain uses. This field is
     * only populated if @isSamlUser is 1
     */
    public String getEmailAttributeName();

    /**
     * Identity Provider logout URL which this user's mail domain uses. This
     * field is only populated if @isSamlUser is 1
     */
    public String getIdentityProviderLogoutURL();

    /**
     * Time from which SSO was enabled for this user. This field is only
     * populated if @isSamlUser is 1
     */
    public String getSsoEnableDate();

    /**
     * Returns user specific SSO URL(in case of SAML2/ADFS), this field is only
     * populated if @isSamlUser is 1
     */
    public String getSsoURL();

    /**
     * Html for SAML form to be displayed to user for Identity Provider's
     * username /password (in case of API solution). This field will be
     * collected at the first step of SAML authentication and sent in next step
     * of
     * authentication to Validate and log in the user
     */
    public String getIdHtmlSamlResponse();

}
