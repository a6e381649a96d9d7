package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.keyserver.GetKeyserverVersion;
import com.norsarix.sdk.keyserver.KeyserverVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of GetKeyserverVersion.
 */
public class RemoteGetKeyserverVersion extends RemoteEnvelopeRequest
  implements GetKeyserverVersion
{
  /**
   * Constructs a new instance of this class from streams connected to a
   * remote server.
   *
   * @param out the OutputStream to the remote server
   * @param in the InputStream from the remote server
   */
  public RemoteGetKeyserverVersion(OutputStream out, InputStream in)
  {
    // This code must equal the one RemoteKeyserverVersion passes to init.
    super(CommandCodes.GET_KEYSERVER_VERSION,out,in);
  }

  /**
   * Constructs a new instance of this class from a Socket used to
   * communicate with a remote server.
   *
   * @param socket the socket
   * @throws IOException if an I/O error occurs
   */
  public RemoteGetKeyserverVersion(Socket socket) throws IOException
  {
    this(socket.getOutputStream(),socket.getInputStream());
  }

  /**
   * Sends the request to the keyserver and returns its version information.
   *
   * @return the KeyserverVersion, or null if there is no input stream
   * @throws Exception if an I/O or protocol error occurs
   */
  public KeyserverVersion getKeyserverVersion () throws Exception
  {
    // The request has no parameters, so it is ended at once. Without an input stream nothing is
    // read and null is returned.
    out.writeEnd();
    return in != null ? new RemoteKeyserverVersion(in) : null;
  }
}
