package com.norsarix.sdk.common;

/**
 * Every result carries a short status. StatusCodes.OK (0) means success, and getErrorMessage is
 * then null.
 */
public interface Response
{
  /**
   * Once set by the client, the value gets mirrored here.
   *
   * @return The clientData passed in.
   */
  public abstract byte[] getClientData();

  /**
   * The error code of the operation.
   *
   * @return The error code of the operation.
   */
  public abstract short getStatus();

  /**
   * The error message of the failed operation.
   *
   * @return The error message of the failed operation.  If the operation
   * was successfull, it will return null.
   */
  public abstract String getErrorMessage();
}
