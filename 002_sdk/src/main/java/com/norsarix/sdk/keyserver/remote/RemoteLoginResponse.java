package com.norsarix.sdk.keyserver.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.LoginParameterCodes;
import com.norsarix.sdk.keyserver.LoginResponse;

import java.io.IOException;

/**
 * Remote implementation of LoginResponse.
 */
public abstract class RemoteLoginResponse extends RemoteResponse
  implements LoginResponse
{
  /**
   * Subclasses supply the command code through init and share these fields. The defaults mean the
   * value was not sent: a null link, -1 for expiry and days, and no warning.
   */
  private String link = null;
  private long suspensionExpiry = -1;
  private boolean credentialsExpiredWarning = false;
  private int credentialsExpiredDays = -1;

  /**
   * Process a parameter.
   */
  @Override
  protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException
  {
    switch (param)
    {
      case LoginParameterCodes.LINK:
        link = in.readString(length);
        break;
      case LoginParameterCodes.SUSPENSION_EXPIRY:
        suspensionExpiry = in.readLong();
        break;
      case LoginParameterCodes.CREDENTIALS_EXPIRE_WARNING:
        // Only exactly 1 sets the warning. Values such as 0, 2 or -1 all read as false.
        credentialsExpiredWarning = in.readInt() == 1;
        break;
      case LoginParameterCodes.CREDENTIALS_EXPIRED_DAYS:
        credentialsExpiredDays = in.readInt();
        break;
      default:
        // Subclasses handle their own codes first and pass the rest here, so every login response
        // understands these four.
        super.processParameterCode(in,param,length);
        break;
    }
  }

  /**
   * Returns the suspension expiry sent by the server.
   *
   * @return the suspension expiry, or -1 if none was sent
   */
  public long getSuspensionExpiry ()
  {
    return suspensionExpiry;
  }

  /**
   * Returns the link sent by the server.
   *
   * @return the link, or null if none was sent
   */
  public String getLink ()
  {
    return link;
  }

  /**
   * Get credentialsExpiredWarning value.
   *
   * @return the credentialsExpiredWarning value
   */
  public boolean getCredentialsExpiredWarning ()
  {
    return credentialsExpiredWarning;
  }

  /**
   * Set credentialsExpiredWarning value.
   *
   * @param credentialsExpiredWarning the new value
   */
  public void setCredentialsExpiredWarning (boolean credentialsExpiredWarning)
  {
    // Changes only this object. Nothing is sent to the server.
    this.credentialsExpiredWarning = credentialsExpiredWarning;
  }

  /**
   * Get credentialsExpiredDays value.
   *
   * @return the credentialsExpiredDays value
   */
  public int getCredentialsExpiredDays ()
  {
    return credentialsExpiredDays;
  }

  /**
   * Set credentialsExpiredDays value.
   *
   * @param credentialsExpiredDays the new value
   */
  public void setCredentialsExpiredDays (int credentialsExpiredDays)
  {
    this.credentialsExpiredDays = credentialsExpiredDays;
  }

}
