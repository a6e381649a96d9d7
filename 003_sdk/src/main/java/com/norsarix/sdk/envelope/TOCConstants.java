/*
 * Same flag and type values as the TOC interface; flags are separate bits combined with OR, types
 * distinct values.
 */
package com.norsarix.sdk.envelope;

public class TOCConstants
{
  /**
   * Being -1, all bits are set, so a mask test such as (flags & FLAG_SECURE) != 0 also succeeds
   * for it.
   */
  public static final int FLAG_UNKNOWN = -1;
  public static final int FLAG_SECURE = 1;
  public static final int FLAG_DISPLAY = 2;
  public static final int FLAG_WRITE  = 4;
  public static final int FLAG_LAUNCH = 8;
  public static final int FLAG_HIDDEN = 16;
  public static final int FLAG_NEWWINDOW = 32;

  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_HTML    = 1;
  public static final int TYPE_BINARY  = 2;
  public static final int TYPE_TEXT    = 3;
  public static final int TYPE_MESSAGE_BAR = 4;
}
