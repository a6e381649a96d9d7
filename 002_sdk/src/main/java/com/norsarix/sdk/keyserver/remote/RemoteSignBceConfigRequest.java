package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.BceConfigurationParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.keyserver.SignBceConfigRequest;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of SignBceConfigRequest.
 */
public class RemoteSignBceConfigRequest extends RemoteEnvelopeRequest implements SignBceConfigRequest
{
  /**
   * Sets the e-mail address of the user.
   *
   * @param emailAddress the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setUserEmail(String emailAddress) throws Exception
  {
    // The user e-mail uses its own code here, not the one the enroll requests use for the e-mail
    // address.
    out.writeParameter(BceConfigurationParameterCodes.USER_EMAIL,emailAddress);
  }

  /**
   * Sets the Bce configuration
   *
   * @param bceConfigXml 
   *          the Bce config
   * @throws Exception
   *          if an I/O or protocol error occurs
   */
  public void setBceConfigXml(String bceConfigXml) throws Exception
  {
    // RemoteSignBceConfigResponse reads the same code back, carrying the signed XML.
    out.writeParameter(BceConfigurationParameterCodes.BCE_CONFIG_XML, bceConfigXml);
  }


  /**
   * Constructs a new instance of this class from a stream used to
   * communicate with a remote server.
   *
   * @param out an OutputStream
   * @param in an InputStream
   */
  public RemoteSignBceConfigRequest(OutputStream out, InputStream in)
  {
    // This code must equal the one RemoteSignBceConfigResponse passes to init.
    super(CommandCodes.SIGN_BCE_CONFIG,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteSignBceConfigRequest(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns the response.
   *
   * @return a SignBceConfigResponse, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public SignBceConfigResponse sign() throws Exception
  {
    // Ends the request, so both parameters must be set first. Null is returned without an input
    // stream.
    out.writeEnd();
    return in != null ? new RemoteSignBceConfigResponse(in) : null;
  }
}
