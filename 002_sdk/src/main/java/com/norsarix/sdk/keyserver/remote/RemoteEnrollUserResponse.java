package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.EnrollParamsCodes;
import com.norsarix.sdk.keyserver.EnrollUserResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote implementation of EnrollUserResponse.
 */
public class RemoteEnrollUserResponse extends RemoteResponse
  implements EnrollUserResponse
{
  /**
   * Map containing validation error messages sent by the server.
   *
   * @return a Map;  possibly empty.
   */
  public Map getValidationErrors()
  {
    // Returns the held map itself, not a copy. It is empty when the server sent no validation
    // errors.
    return validationErrors;
  }

  /**
   * A map read from the stream replaces this default outright and is never merged into it.
   */
  private Map validationErrors = new HashMap ();

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteEnrollUserResponse(InputStream in) throws IOException, CommandException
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
  public RemoteEnrollUserResponse(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteEnrollUserRequest sends.
    init(CommandCodes.ENROLL_USER,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    // Any other code goes to the superclass. If the error map arrives twice, the last one is kept.
    switch (param)
    {
      case EnrollParamsCodes.VALIDATION_ERRORS:
        validationErrors = in.readMap(length);
        break;
      default:
        super.processParameterCode(in,param,length);
        break;
    }
  }
}
