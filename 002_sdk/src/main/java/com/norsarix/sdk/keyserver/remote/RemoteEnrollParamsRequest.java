package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.EnrollParamsCodes;
import com.norsarix.sdk.keyserver.EnrollParamsRequest;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of EnrollParamsRequest.
 */
public class RemoteEnrollParamsRequest extends RemoteEnvelopeRequest implements EnrollParamsRequest
{
  /**
   * Sets the e-mail address of the user to be enrolled.
   *
   * @param emailAddress the e-mail address
   * @throws Exception if an I/O or protocol error occurs
   */
  public void setEmailAddress(String emailAddress) throws Exception
  {
    // Each setter writes its parameter to the stream straight away, so parameters go out in call
    // order. Calling a setter twice writes the code twice.
    out.writeParameter(EnrollParamsCodes.EMAIL_ADDRESS,emailAddress);
  }

  /**
   * Sets the user locale that will be sent with the request.
   *
   * @param userLocale
   *          the user locale i.e.: en-us, fr, fr-ca, es..
   * @throws Exception
   *           if an I/O or protocol error occurs
   */
  public void setUserLocale (String userLocale) throws Exception
  {
    // RemoteEnrollUserRequest uses this same code for the selected locale.
    out.writeParameter (EnrollParamsCodes.SELECTED_LOCALE, userLocale);
  }

  /**
   * Constructs a new instance of this class from a stream used to
   * communicate with a remote server.
   *
   * @param out an OutputStream
   * @param in an InputStream
   */
  public RemoteEnrollParamsRequest(OutputStream out, InputStream in)
  {
    // This code must stay equal to the one RemoteEnrollParamsResponse passes to init, because that
    // class reads the reply to this request.
    super(CommandCodes.GET_ENROLL_PARAMS,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteEnrollParamsRequest(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns the response.
   *
   * @return an EnrollParamsResponse, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public EnrollParamsResponse getEnrollParams() throws Exception
  {
    // Ends the request, so every setter must be called before this. Without an input stream
    // nothing is read back and null is returned.
    out.writeEnd();
    return in != null ? new RemoteEnrollParamsResponse(in) : null;
  }
}
