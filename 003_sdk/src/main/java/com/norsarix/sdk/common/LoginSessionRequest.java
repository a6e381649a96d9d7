package com.norsarix.sdk.common;

import com.norsarix.sdk.keyserver.LoginSession;

/**
 * This interface represents common attributes for request that are signed
 * by the client with a SOAP digital signature.
 */
public interface LoginSessionRequest extends EnvelopeRequest
{
  /**
   * Supplies the LoginSession that this signed request relies on.
   */
  public void setLoginSession( LoginSession session ) throws Exception;
}
