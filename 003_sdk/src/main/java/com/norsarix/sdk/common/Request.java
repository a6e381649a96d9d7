package com.norsarix.sdk.common;

/**
 * This filters out the common method calls across all requests.
 */
public interface Request
{
  /**
   * Call to start the transaction.  Used mainly for request that maintain
   * state over multiple requests.  It also should be used to maintain
   * state across sessions.
   *
   * @exception Exception General Exception.
   */
  public abstract void start()
    throws Exception;

  /**
   * Once set by the client, the value will get mirrored in the
   * response
   *
   * @param clientData The byte array of the data.
   * @exception Exception General Exception.
   */
  public abstract void setClientData( byte[] clientData )
    throws Exception;

  /**
   * Once set by the client, the value will control how the envelope
   * will be built.
   *
   * @param type The type of request
   * @exception Exception General Exception.
   */
  public abstract void setClientType( String type )
    throws Exception;
}
