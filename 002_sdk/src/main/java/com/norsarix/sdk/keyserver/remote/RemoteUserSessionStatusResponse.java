package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.SamlParamsCodes;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remote implementation of UserSessionStatusResponse.
 */
public class RemoteUserSessionStatusResponse extends RemoteResponse implements UserSessionStatusResponse
{
  /**
   * Has no initializer, so it stays null when no result is sent, unlike the empty-string defaults
   * elsewhere.
   */
  private String verificationResult;

  /**
   * Returns null if no verification result was received.
   */
  public String getVerificationResult()
  {
    return verificationResult;
  }

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteUserSessionStatusResponse(InputStream in) throws IOException, CommandException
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
  public RemoteUserSessionStatusResponse(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteUserSessionStatusRequest sends.
    init(CommandCodes.GET_USER_SESSION_STATUS,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    switch (param)
    {
      case SamlParamsCodes.VERIFICATION_RESULT:
        verificationResult = in.readString(length);
        break;
      default:
        super.processParameterCode(in,param,length);
        break;
    }
  }
}
