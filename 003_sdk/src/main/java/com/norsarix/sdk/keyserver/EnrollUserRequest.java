package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.EnvelopeRequest;

import java.util.Map;

/**
 * Interface to the postX3 Envelope.
 */
public interface EnrollUserRequest extends EnvelopeRequest {
    /**
     * Sets the email address.
     * 
     * @param emailAddress
     *            Email Address of the users who should be enrolled.
     */

    public void setEmailAddress(String emailAddress) throws Exception;

    /**
     * Sets the First Name of the user.
     * 
     * @param firstName
     *            First Name of the user who should be enrolled.
     */

    public void setFirstName(String firstName) throws Exception;

    /**
     * Sets the Last Name of the user.
     * 
     * @param lastName
     *            Last Name of the user who should be enrolled.
     */

    public void setLastName(String lastName) throws Exception;

    /**
     * Sets the password of the user. The password must conform to the password
     * policy as defined on the keyserver.
     * 
     * @param password
     *            password of the users who should be enrolled.
     */

    public void setPassword(String password) throws Exception;

    /**
     * Sets the activation sender email address. If set to a non-null address
     * then the enrollment will set a random uuid for enrollment. This uuid will
     * be emailed to the specifed address and must be used with
     * the @setEnrollUUID to complete the enrollment, otherwise enrollment will
     * be incomplete. If this is set to null then the uuid will be returned
     * within the response of the SOAP call and enrollment will be complete.
     * 
     * @param activationSenderEmail
     *            The return email address of the email with the users
     *            enrollment
     *            uuid. Setting this to null will result in the uuid being
     *            returned but not sent via email.
     */

    public void setActivationSenderEmail(String activationSenderEmail) throws Exception;

    /**
     * Sets the enrollUUID. The enrollUUID is UUID provided by the user been
     * enrolled. This uuid is sent to the user via email or is visible on the
     * enrollment screen.
     * 
     * @param enrollUUID
     *            A UUID which is provided by the user been enrolled.
     */

    public void setEnrollUUID(String enrollUUID) throws Exception;

    /**
     * Sets whether this request uses the one click enrollment service.
     * 
     * 1 enrolls with one click service, 0 is normal enrollment
     */

    public void setOneClickRegistration(int oneClickRegistration) throws Exception;

    /**
     * Sets the Timezone offset.
     */

    public void setTzOffsetMinutes(int tzOffsetMinutes) throws Exception;

    /**
     * Sets the Timezone Name.
     */

    public void setTzName(String tzName) throws Exception;

    /**
     * Sets the TimeFormate is its 12hour or 24 hour time.
     * 
     * Allowable user values; 24hour, 12hr, the time format associated with this
     * user.
     */

    public void setTimeFormat(String timeFormat) throws Exception;

    /**
     * Allows the client machine to provide at which stage/screen in the
     * enrollment process the user is current at. Allows for better and more
     * detailed reporting of enrollment failures.
     */

    public void setEnrollmentStage(int enrollmentStage) throws Exception;

    /**
     * Sets the users preferred locale. A string containing a locale code such
     * as en_US. User this to display locale specific information and make the
     * users experience easier and more interesting.
     */

    public void setSelectedLocale(String selectedLocale) throws Exception;

    /**
     * Sets user's personal passphrase when using openOnly passphrase addin. If
     * enabled then this passphrase is used rather than the users password. This
     * allows different users to use the same password.
     */

    public void setPersonalPassphrase(String personalPassphrase) throws Exception;

    /**
     * Enable the users personal passphrase. If personal passphrase is enabled
     * then it is used to open tracked messages rather than the user's password.
     */

    public void setPersonalPassphraseEnabled(int personalPassphraseEnabled) throws Exception;

    /**
     * Security Questions asked the user in case he forgets his password. These
     * questions are answered when the user forgets his password and are used
     * to validate him. These questions are also asked when the user wants to
     * update his password.
     * 
     * The questions are defined in the keyserver's DB, their id is used here to
     * set the user's set.
     * 
     * @param questions
     *            A hash map of the questions the user answers. The question id
     *            is contained within the key value, and there answer in the map
     *            value.
     */

    public void setSecurityQuestions(Map questions) throws Exception;

    /**
     * The users answers for the security questions, these must correspond with
     * the user's question set.
     * 
     * @param answers
     *            A subset of the user's security questions map. The key of the
     *            hashmap is the question id and the map value is the users
     *            answer.
     */

    public void setSecurityAnswers(Map answers) throws Exception;

    /**
     * Call Service.
     */

    public EnrollUserResponse enrollUser() throws Exception;

}
