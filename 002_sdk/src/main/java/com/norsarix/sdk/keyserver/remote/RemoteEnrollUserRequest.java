package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.EnrollParamsCodes;
import com.norsarix.sdk.keyserver.EnrollUserRequest;
import com.norsarix.sdk.keyserver.EnrollUserResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

/**
 * Remote implementation of EnrollUserRequest.
 */
public class RemoteEnrollUserRequest extends RemoteEnvelopeRequest implements EnrollUserRequest
{
  /**
   * Sets the e-mail address of the user to be enrolled.
   *
   * @param emailAddress the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setEmailAddress(String emailAddress) throws Exception
  {
    // Written to the stream during the call, like every setter here, so parameters go out in call
    // order.
    out.writeParameter(EnrollParamsCodes.EMAIL_ADDRESS,emailAddress);
  }

  /**
   * Sets the first name of the user to be enrolled.
   *
   * @param firstName the name
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setFirstName(String firstName) throws Exception
  {
    out.writeParameter(EnrollParamsCodes.FIRST_NAME,firstName);
  }

  /**
   * Sets the last name of the user to be enrolled.
   *
   * @param lastName the name
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setLastName(String lastName) throws Exception
  {
    out.writeParameter(EnrollParamsCodes.LAST_NAME,lastName);
  }

  /**
   * Sets the password of the user to be enrolled.
   *
   * @param password the password
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setPassword(String password) throws Exception
  {
    // The password is written as given, with no local check.
    out.writeParameter(EnrollParamsCodes.PASSWORD,password);
  }

  /**
   * Sets the e-mail address of the sender of the activation e-mail message.
   *
   * @param activationSenderEmail the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setActivationSenderEmail(String activationSenderEmail) throws Exception
  {
    out.writeParameter(EnrollParamsCodes.ACTIVATION_SENDER_EMAIL,activationSenderEmail);
  }

  /**
   * Sets the enrollment UUID of the user who is enrolling.
   *
   * @param enrollUUID the UUID
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setEnrollUUID(String enrollUUID) throws Exception
  {
    out.writeParameter(EnrollParamsCodes.ENROLL_UUID,enrollUUID);
  }

  /**
   * If 1 is passed, user is flagged as a one-click registration user.
   *
   * @param isOneClick 1 for a one-click registration
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setOneClickRegistration(int isOneClick) throws Exception
  {
    // 1 flags a one-click registration. The int is passed through with no range check.
    out.writeParameter (EnrollParamsCodes.IS_ONE_CLICK_REGISTRATION, isOneClick);
  }

  /**
   * Set user time zone offset to GMT.
   *
   * @param tzOffsetMinutes the offset in minutes
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setTzOffsetMinutes(int tzOffsetMinutes) throws Exception
  {
    // The value is in minutes, not hours: an offset of 5 h 30 min is 330.
    out.writeParameter (EnrollParamsCodes.TZ_OFFSET_MINUTES, tzOffsetMinutes);
  }

  /**
   * Set user time zone ID.
   *
   * @param tzName the time zone ID
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setTzName(String tzName) throws Exception
  {
    // This is a separate parameter from the minute offset, so setting one does not set the other.
    out.writeParameter (EnrollParamsCodes.TZ_NAME, tzName);
  }

  /**
   * Set user enrollment stage ID.
   *
   * @param enrollmentStage the stage ID
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setEnrollmentStage(int enrollmentStage) throws Exception
  {
    out.writeParameter (EnrollParamsCodes.ENROLLMENT_STAGES_LEFT, enrollmentStage);
  }

  /**
   * Set user time format.
   *
   * @param timeFormat the time format
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setTimeFormat(String timeFormat) throws Exception
  {
    out.writeParameter (EnrollParamsCodes.TIME_FORMAT, timeFormat);
  }


  /**
   * The locale associated to the user.
   *
   * @param selectedLocale the locale
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setSelectedLocale(String selectedLocale) throws Exception
  {
    // RemoteEnrollParamsRequest uses this same code for the user locale.
    out.writeParameter (EnrollParamsCodes.SELECTED_LOCALE,selectedLocale);
  }

  /**
   * Sets the user supplied personal passphrase.
   *
   * @param personalPassphrase the passphrase
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setPersonalPassphrase(String personalPassphrase) throws Exception
  {
    out.writeParameter(EnrollParamsCodes.PERSONAL_PASSPHRASE,personalPassphrase);
  }

  /**
   * Sets whether the Personal Passphrase functionality is enabled.
   *
   * @param personalPassphraseEnabled if 0 disables this feature, if 1 enables it
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setPersonalPassphraseEnabled(int personalPassphraseEnabled) throws Exception
  {
    // 0 disables and 1 enables. Other values are written unchecked.
    out.writeParameter(EnrollParamsCodes.PERSONAL_PASSPHRASE_ENABLED,personalPassphraseEnabled);
  }

  /**
   * Sets map of security questions.
   *
   * @param securityQuestions client-provided security questions
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setSecurityQuestions (Map securityQuestions) throws Exception
  {
    out.writeParameter(EnrollParamsCodes.SECURITY_QUESTIONS_ANSWERED,securityQuestions);
  }

  /**
   * Sets map of answers to the security questions.
   *
   * @param securityAnswers answers to security questions
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setSecurityAnswers (Map securityAnswers) throws Exception
  {
    // The questions and the answers go out as separate parameters, and nothing here checks that
    // their keys match.
    out.writeParameter(EnrollParamsCodes.SECURITY_ANSWERS,securityAnswers);
  }

  /**
   * Constructs a new instance of this class from a stream used to
   * communicate with a remote server.
   *
   * @param out an OutputStream
   * @param in an InputStream
   */
  public RemoteEnrollUserRequest(OutputStream out, InputStream in)
  {
    // This code must equal the one RemoteEnrollUserResponse passes to init.
    super(CommandCodes.ENROLL_USER,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteEnrollUserRequest(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns the response.
   *
   * @return an EnrollUserResponse, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public EnrollUserResponse enrollUser() throws Exception
  {
    // Ends the request, so all setters must be called first. Null is returned when there is no
    // input stream.
    out.writeEnd();
    return in != null ? new RemoteEnrollUserResponse(in) : null;
  }
}
