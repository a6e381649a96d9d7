package com.norsarix.sdk.common;

import java.util.Map;

/**
 * Configuration can be given three ways: a file name, the properties text itself, or a Map of
 * properties added to it.
 */
public interface EnvelopeRequest extends Request
{
  /**
   * Set the name of the file which contains the configuration properties for
   * the envelope.
   *
   * @param fileName The name of the configuration file.
   *
   * @exception Exception General exception.
   */
  public abstract void setEnvelopeConfigFile( String fileName )
    throws Exception;

  /**
   * Set the envelope configuration content.
   *
   * @param propertiesContent The string of the properties.
   *
   * @exception Exception General exception.
   */
  public abstract void setEnvelopeConfigContent( String propertiesContent )
    throws Exception;

  /**
   * Set the envelope configuration properties.
   *
   * @param props A Map containing the properties.
   *
   * @exception Exception General exception.
   */
  public abstract void addEnvelopeConfig( Map props )
    throws Exception;
}
