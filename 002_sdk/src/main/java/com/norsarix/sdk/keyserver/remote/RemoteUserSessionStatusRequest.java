package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteLoginSessionRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.SamlParamsCodes;
import com.norsarix.sdk.keyserver.UserSessionStatusRequest;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of UserSessionStatusRequest.
 */
public class RemoteUserSessionStatusRequest extends RemoteLoginSessionRequest implements UserSessionStatusRequest
{
  /**
   * Sets the e-mail address of the user.
   *
   * @param emailAddress the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setEmailAddress(String emailAddress) throws Exception
  {
    // The e-mail parameter uses the same code as in the enroll and auth-info requests.
    out.writeParameter(SamlParamsCodes.EMAIL_ADDRESS,emailAddress);
  }  
  
  /**
   * Sets the SAML response to be verified for the user.
   *
   * @param samlResponse
   *          SAML response that needs to be validated for a particular user
   * @throws Exception
   *           if an I/O or protocol error occurs
   */
  public void setSamlResponse(String samlResponse) throws Exception
  {
    // The SAML response string is written as given, with no local parsing.
    out.writeParameter(SamlParamsCodes.SAML_RESPONSE, samlResponse);
  }

  /**
   * Constructs a new instance of this class from a stream used to
   * communicate with a remote server.
   *
   * @param out an OutputStream
   * @param in an InputStream
   */
  public RemoteUserSessionStatusRequest(OutputStream out, InputStream in)
  {
    // This code must equal the one RemoteUserSessionStatusResponse passes to init. Unlike the
    // other requests here, this one extends RemoteLoginSessionRequest.
    super(CommandCodes.GET_USER_SESSION_STATUS,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteUserSessionStatusRequest(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns the response.
   *
   * @return a UserSessionStatusResponse, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public UserSessionStatusResponse getUserSessionStatus() throws Exception
  {
    // Ends the request, so the e-mail and SAML response must be set first. Null is returned
    // without an input stream.
    out.writeEnd();
    return in != null ? new RemoteUserSessionStatusResponse(in) : null;
  }
}
