package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.BceConfigurationParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remote implementation of SignBceConfigResponse.
 */
public class RemoteSignBceConfigResponse extends RemoteResponse implements SignBceConfigResponse
{
  /**
   * Signed Xml data string.
   *
   * @return the signed Xml data
   */
  public String getBceConfigXmlSigned()
  {
    return bceConfigXmlSigned;
  }

  /**
   * This is an empty string, not null, when no signed XML arrives, so a missing result looks the
   * same as an empty one.
   */
  private String bceConfigXmlSigned = "";

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteSignBceConfigResponse(InputStream in) throws IOException, CommandException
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
  public RemoteSignBceConfigResponse(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteSignBceConfigRequest sends.
    init(CommandCodes.SIGN_BCE_CONFIG,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    switch (param)
    {
      // The request used this same code for the unsigned XML. Here it carries the signed form.
      case BceConfigurationParameterCodes.BCE_CONFIG_XML:
        bceConfigXmlSigned = in.readString(length);
        break;
      default:
        super.processParameterCode(in,param,length);
        break;
    }
  }
}
