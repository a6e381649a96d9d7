package com.norsarix.sdk.io.command;

/**
 * This is class is Parameters code for SAML parameters and verification.
 */
@SuppressWarnings("unused")
public class SamlParamsCodes extends EnvelopeParameterCodes {

    /** Class ID */
    public static final String Ident =
            "$Id: SamlParamsCodes.java,v 1.0 2017/03/12 07:33:00 asmith Exp $";

    /**
     * Constructor - private to prevent instantiation
     */
    private SamlParamsCodes() {
        // EMAIL_ADDRESS 25953 and IS_SAML_USER 29557 have the same values as in EnrollParamsCodes.
        // SSO_URL 28533 has the same value as IS_ONE_CLICK_USER there, and EMAIL_ATTRIBUTE_NAME
        // 25966 has the same value as the ENVELOPE codes elsewhere, so a value alone does not
        // identify the field.
        super();
    }

    /* Tags for SAML parameters */
    /** User mail address enrollment parameter */
    public static final short EMAIL_ADDRESS = 25953; // ea
    /** Is SAML User paramter enrollment parameter */
    public static final short IS_SAML_USER = 29557; // su
    /** SAML Identity Provider URL enrollment property */
    public static final short IDENTITY_PROVIDER_URL = 28789; // pu
    /** SAML identity provider ID enrollment property */
    public static final short IDENTITY_PROVIDER_ID = 28777; // pi
    /** SAML Assertion Consumer URL enrollment property */
    public static final short WS_ASSERTION_CONSUMER_URL = 25461; // cu
    /** SAML Assertion Consumer URL enrollment property */
    public static final short SDK_ASSERTION_CONSUMER_URL = 25459; // cs
    /** SAML version enrollment property */
    public static final short SAML_VERSION = 29558; // sv
    /** Attribute name in SAML Assertions containing Recipient mail address */
    public static final short EMAIL_ATTRIBUTE_NAME = 25966; // en
    /** SAML Idp Logout URL */
    public static final short IDP_LOGOUT_URL = 27765; // lu
    /** Data and time of SSO-ONLY mode */
    public static final short SSO_ENABLE_DATE = 25956; // ed
    /** SSO URL to be included into Activation E-Mail */
    public static final short SSO_URL = 28533; // ou
    /** SAML HTML snippet to be included into Activation E-Mail */
    public static final short ID_HTML_SAML = 26739; // hs
    /** SAML response */
    public static final short SAML_RESPONSE = 29554; // sr
    /** SAML response verification result */
    public static final short VERIFICATION_RESULT = 30322; // vr
}
