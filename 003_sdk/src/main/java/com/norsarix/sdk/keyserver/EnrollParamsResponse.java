package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

import java.util.Map;

/**
 * Return Envelope Response.
 */
public interface EnrollParamsResponse extends Response {

    /**
     * Returns iff if the user is an SAML user.
     */
    public int isSamlUser();

    /**
     * Returns iff if the user is an OneClick user (ie: enrolls with a token).
     */
    public int isOneClickUser();

    /**
     * Returns the maximum number of security questions permited to the user.
     */
    public int getSecurityQuestionsNumber();

    /**
     * Returns the number of security questions the user can edit.
     */
    public int isSecurityQuestionsEditable();

    /**
     * Returns a hashmap of available locale options. The key value is a locale
     * string such as en_US or fr_FR, the map value is the text version.
     */
    public Map getAvailableLocales();

    /**
     * Returns a hashmap containing list of security questions, key = security
     * question ID, value = security question.
     */
    public Map getSecurityQuestions();
}
