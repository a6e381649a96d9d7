package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.LoginParameterCodes;
import com.norsarix.sdk.keyserver.Login;
import com.norsarix.sdk.keyserver.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of Login.
 */
public class RemoteLogin extends RemoteEnvelopeRequest implements Login
{
  /**
   * Constructs a new instance of this class from streams connected to a
   * remote server.
   *
   * @param out the OutputStream to the remote server
   * @param in the InputStream from the remote server
   */
  public RemoteLogin(OutputStream out, InputStream in)
  {
    // This code must equal the one RemoteLoginSession passes to init, since authenticate reads the
    // reply as a RemoteLoginSession.
    super(CommandCodes.LOGIN,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteLogin(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sets the login user email.
   *
   * @param email the login user email
   * @throws Exception if an I/O error occurs
   */
  public void setUser (String email) throws Exception
  {
    // The login e-mail and password use their own codes, which differ from the e-mail and password
    // codes of the enroll requests.
    out.writeParameter(LoginParameterCodes.USER, email);
  }

  /**
   * Sets the login password.
   *
   * @param password the password of the user
   * @throws Exception if an I/O error occurs
   */
  public void setPassword (String password) throws Exception
  {
    out.writeParameter(LoginParameterCodes.PASSWORD, password);
  }

  /**
   * Sends the request to the server and returns a LoginSession.
   *
   * @return a LoginSession, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public LoginSession authenticate() throws Exception
  {
    // setUser and setPassword must be called before this, because the request is ended here. Null
    // is returned without an input stream.
    out.writeEnd();
    return in != null ? new RemoteLoginSession(in) : null;
  }
}
