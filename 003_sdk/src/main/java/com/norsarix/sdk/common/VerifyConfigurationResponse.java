/*
 * Result of VerifyConfiguration.verify(), adding the configuration properties to Response.
 */
package com.norsarix.sdk.common;

import java.util.Map;

public interface VerifyConfigurationResponse extends Response
{
  public abstract Map getConfigProperties();
}
