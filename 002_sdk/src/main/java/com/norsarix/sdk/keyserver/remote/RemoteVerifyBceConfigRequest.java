package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.BceConfigurationParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.keyserver.VerifyBceConfigRequest;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of VerifyBceConfigRequest.
 */
public class RemoteVerifyBceConfigRequest extends RemoteEnvelopeRequest implements VerifyBceConfigRequest
{
  /**
   * Sets the e-mail address of the user.
   *
   * @param emailAddress the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setUserEmail(String emailAddress) throws Exception
  {
    // Uses the same user-email code as RemoteSignBceConfigRequest.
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
    // Uses the same XML code as RemoteSignBceConfigRequest.
    out.writeParameter(BceConfigurationParameterCodes.BCE_CONFIG_XML, bceConfigXml);
  }


  /**
   * Constructs a new instance of this class from a stream used to
   * communicate with a remote server.
   *
   * @param out an OutputStream
   * @param in an InputStream
   */
  public RemoteVerifyBceConfigRequest(OutputStream out, InputStream in)
  {
    // The request code is the only difference on the wire from the sign request, which sends the
    // same two parameters.
    super(CommandCodes.VERIFY_BCE_CONFIG,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteVerifyBceConfigRequest(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns the response.
   *
   * @return a VerifyBceConfigResponse, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public VerifyBceConfigResponse verify() throws Exception
  {
    // Ends the request, so both parameters must be set first. Null is returned without an input
    // stream.
    out.writeEnd();
    return in != null ? new RemoteVerifyBceConfigResponse(in) : null;
  }
}
