package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.SamlParamsCodes;
import com.norsarix.sdk.keyserver.UserAuthInfoRequest;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of UserAuthInfoRequest.
 */
public class RemoteUserAuthInfoRequest extends RemoteEnvelopeRequest implements UserAuthInfoRequest
{
  /**
   * Sets the e-mail address of the user.
   *
   * @param emailAddress the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setEmailAddress(String emailAddress) throws Exception
  {
    // The e-mail parameter shares its code with the e-mail setters of the enroll requests.
    out.writeParameter(SamlParamsCodes.EMAIL_ADDRESS,emailAddress);
  }  
  
  /**
   * Set the SDK SAML assertion consumer URL.
   *
   * @param sdkAssertionConsumerURL the URL
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setSdkAssertionConsumerURL(String sdkAssertionConsumerURL) throws Exception
  {
    // The response reads this same code back into sdkAssertionConsumerURL.
    out.writeParameter(SamlParamsCodes.SDK_ASSERTION_CONSUMER_URL, sdkAssertionConsumerURL);
  }

  /**
   * Constructs a new instance of this class from a stream used to
   * communicate with a remote server.
   *
   * @param out an OutputStream
   * @param in an InputStream
   */
  public RemoteUserAuthInfoRequest(OutputStream out, InputStream in)
  {
    // This code must equal the one RemoteUserAuthInfoResponse passes to init.
    super(CommandCodes.GET_USER_AUTH_INFO,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteUserAuthInfoRequest(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns the response.
   *
   * @return a UserAuthInfoResponse, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public UserAuthInfoResponse getUserAuthInfo() throws Exception
  {
    // Ends the request, so the setters must be called first. Null is returned without an input
    // stream.
    out.writeEnd();
    return in != null ? new RemoteUserAuthInfoResponse(in) : null;
  }
}
