package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.EnrollParamsCodes;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote implementation of EnrollParamsResponse.
 */
public class RemoteEnrollParamsResponse extends RemoteResponse implements EnrollParamsResponse
{
  /**
   * 1 if the user is a SAML user.
   *
   * @return an int
   */
  public int isSamlUser()
  {
    // Returns -1 when the server did not send this parameter.
    return samlUser;
  }

  /**
   * 1 if the user is a One Click Registration user.
   *
   * @return an int
   */
  public int isOneClickUser()
  {
    return oneClickUser;
  }

  /**
   * Number of security questions.
   *
   * @return an int
   */
  public int getSecurityQuestionsNumber()
  {
    return securityQuestionsNumber;
  }

  /**
   * 1 if security questions are editable by user.
   *
   * @return an int
   */
  public int isSecurityQuestionsEditable()
  {
    return securityQuestionsEditable;
  }

  /**
   * Available locales.
   *
   * @return a Map
   */
  public Map getAvailableLocales()
  {
    // Returns the held map itself, not a copy, so caller changes are seen by later calls. It is
    // empty if the server sent no locales.
    return availableLocales;
  }

  /**
   * Security questions sent by the server.
   *
   * @return a Map
   */
  public Map getSecurityQuestions()
  {
    return securityQuestions;
  }

  /**
   * -1 marks an int the server did not send. Any value read from the stream replaces it.
   */
  private int samlUser = -1;
  private int oneClickUser = -1;
  private int securityQuestionsNumber = -1;
  private int securityQuestionsEditable = -1;
  /**
   * Both maps start empty. A map read from the stream replaces the default outright and is never
   * merged into it.
   */
  private Map availableLocales = new LinkedHashMap ();
  private Map securityQuestions = new LinkedHashMap();

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteEnrollParamsResponse(InputStream in) throws IOException, CommandException
  {
    this(new CommandInputStream(in));
  }

  /**
   * Constructs a new instance of this class from a CommandInputStream.
   *
   * @param in a CommandInputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteEnrollParamsResponse(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteEnrollParamsRequest sends.
    init(CommandCodes.GET_ENROLL_PARAMS,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    // Codes only mean something within this response. Here 28533 is the one-click flag, while
    // RemoteUserAuthInfoResponse reads the same code as a string. If a code repeats, the last
    // value wins, and unknown codes go to the superclass.
    switch (param)
    {
      case EnrollParamsCodes.AVAILABLE_LOCALES:
        availableLocales = in.readMap(length);
        break;
      case EnrollParamsCodes.IS_SAML_USER:
        samlUser = in.readInt ();
        break;
      case EnrollParamsCodes.IS_ONE_CLICK_USER:
        oneClickUser = in.readInt ();
        break;
      case EnrollParamsCodes.SECURITY_QUESTIONS:
        securityQuestions = in.readMap(length);
        break;
      case EnrollParamsCodes.SECURITY_QUESTIONS_NUMBER:
        securityQuestionsNumber = in.readInt();
        break;
      case EnrollParamsCodes.IS_SECURITY_QUESTIONS_EDITABLE:
        securityQuestionsEditable = in.readInt();
        break;
      default:
        super.processParameterCode(in,param,length);
        break;
    }
  }
}
