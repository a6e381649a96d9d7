package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.GetKeyserverVersionParameterCodes;
import com.norsarix.sdk.keyserver.KeyserverVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote implementation of KeyserverVersion.
 */
public class RemoteKeyserverVersion extends RemoteResponse implements KeyserverVersion
{
  /**
   * Stays empty until the version map arrives. The map read from the stream then replaces it.
   */
  private Map keyserverData = new HashMap();

  /**
   * Constructs a new instance of this class from an InputStream.
   *
   * @param in an InputStream
   * @throws IOException if an I/O error occurs
   * @throws CommandException if the protocol is violated
   */
  public RemoteKeyserverVersion(InputStream in) throws IOException, CommandException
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
  public RemoteKeyserverVersion(CommandInputStream in) throws IOException, CommandException
  {
    // This code must equal the one RemoteGetKeyserverVersion sends.
    init(CommandCodes.GET_KEYSERVER_VERSION,in);
  }

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    switch (param)
    {
      case GetKeyserverVersionParameterCodes.KEYSERVER_DATA:
        keyserverData = in.readMap(length);
        break;
      default:
        super.processParameterCode(in,param,length);
        break;
    }
  }

  /**
   * Returns the held map itself, not a copy.
   */
  public Map getMap()
  {
    return keyserverData;
  }
}
