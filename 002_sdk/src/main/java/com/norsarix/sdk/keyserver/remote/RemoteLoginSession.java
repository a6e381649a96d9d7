package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.EnvelopeParameterCodes;
import com.norsarix.sdk.keyserver.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote implementation of LoginSession.
 */
public class RemoteLoginSession extends RemoteLoginResponse
  implements LoginSession
{
  /**
   * Stays empty until the server sends session data. The map read from the stream then replaces
   * it.
   */
  private Map sessionData = new HashMap();

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteLoginSession(InputStream in) throws IOException, CommandException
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
  public RemoteLoginSession(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteLogin sends.
    init(CommandCodes.LOGIN,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    switch (param)
    {
      case EnvelopeParameterCodes.LOGIN_SESSION:
        sessionData = in.readMap(length);
        break;
      default:
        // Unmatched codes go to RemoteLoginResponse, which reads the link, suspension and
        // credential-expiry fields.
        super.processParameterCode(in,param,length);
        break;
    }
  }

  /**
   * Returns the held map itself, not a copy.
   */
  public Map getData()
  {
    return sessionData;
  }
}
