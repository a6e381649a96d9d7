package com.norsarix.sdk.common;

import java.util.Map;

/**
 * Interface definition for containing localized messages.
 **/
public interface LocalizedText extends Response
{
  /** Returns supported locales based on what's avaliable in the profile */
  public abstract Map getSupportedLocales();

  /** Returns the HTML body messages */
  public abstract Map getMessageBodyHTML();

  /** Returns the TEXT body messages */
  public abstract Map getMessageBodyText();
}
