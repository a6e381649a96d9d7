package com.norsarix.sdk.io.command;

/**
 * This is class is Parameters code for enroll_user and get_enroll.
 */
@SuppressWarnings("unused")
public class EnrollParamsCodes extends EnvelopeParameterCodes {

    /** Class ID */
    public static final String Ident =
            "$Id: EnrollParamsCodes.java,v 1.1.2.4 2016/03/22 07:33:00 asmith Exp $";

    /**
     * Constructor - private to prevent instantiation
     */
    private EnrollParamsCodes() {
        // This private constructor is the only one, so the class serves only as a set of
        // constants. Values pack two lowercase letters, high byte first: 'z' = 122 and 'o' = 111
        // give 122*256+111 = 31343 for TZ_OFFSET_MINUTES. EMAIL_ADDRESS and IS_SAML_USER have the
        // same values as in SamlParamsCodes, and FIRST_NAME has the same value as TOC.FILENAME in
        // DecryptEnvelopeParameterCodes.
        super();
    }

    /* Tags for get_enroll_params command */
    /** Is Saml User enrollment parameter */
    public static final short IS_SAML_USER = 29557; // su
    /** Is One-Click User enrollment parameter */
    public static final short IS_ONE_CLICK_USER = 28533; // ou
    /** Number of configured Security Questions enrollment parameter */
    public static final short SECURITY_QUESTIONS_NUMBER = 29038; // qn
    /** Are Security Questions editable enrollment parameter */
    public static final short IS_SECURITY_QUESTIONS_EDITABLE = 29029; // qe
    /** Available locales enrollment parameter */
    public static final short AVAILABLE_LOCALES = 24940; // al
    /** Selected (by User) locale enrollment parameter */
    public static final short SELECTED_LOCALE = 30060; // ul
    /** Security Questions configured at Server enrollment parameter */
    public static final short SECURITY_QUESTIONS = 29553; // sq

    /* Tags for enroll command */
    /** User E-Mail address enrollment parameter */
    public static final short EMAIL_ADDRESS = 25953; // ea
    /** User first name enrollment parameter */
    public static final short FIRST_NAME = 26222; // fn
    /** User last name enrollment parameter */
    public static final short LAST_NAME = 27758; // ln
    /** Activation sender E-Mail address enrollment parameter */
    public static final short ACTIVATION_SENDER_EMAIL = 25971; // es
    /** User password enrollment parameter */
    public static final short PASSWORD = 28791; // pw
    /** User UUID enrollment parameter */
    public static final short ENROLL_UUID = 28771; // pc
    /** Is One-Click Registration completed enrollment parameter */
    public static final short IS_ONE_CLICK_REGISTRATION = 28530; // or
    /** User time zone offset enrollment parameter */
    public static final short TZ_OFFSET_MINUTES = 31343; // zo
    /** User time zone name enrollment parameter */
    public static final short TZ_NAME = 31342; // zn
    /** User time format enrollment parameter */
    public static final short TIME_FORMAT = 29798; // tf
    /** Personal Passphrase (PP) enrollment parameter */
    public static final short PERSONAL_PASSPHRASE = 28784; // pp
    /** Is Personal Passphrase is used enrollment parameter */
    public static final short PERSONAL_PASSPHRASE_ENABLED = 28773; // pe
    /** Number of Security questions, answered by the user shall be used in enroll */
    public static final short SECURITY_QUESTIONS_ANSWERED = 29025; // qa
    /** Array of User Security Answers enrollment parameter */
    public static final short SECURITY_ANSWERS = 29537; // sa

    //Return params
    /** Enroll stages left enrollment parameter */
    public static final short ENROLLMENT_STAGES_LEFT = 25964; // el
    /** Enroll validation errors enrollment parameter */
    public static final short VALIDATION_ERRORS = 30309; // ve
}
