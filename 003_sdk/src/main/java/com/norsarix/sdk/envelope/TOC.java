package com.norsarix.sdk.envelope;

/**
 * This is used to expose the TOC information in the payload.
 */
public interface TOC
{
  /**
   * Each flag is a single bit: combine with | and test with &. FLAG_UNKNOWN (-1) has every bit
   * set, so (FLAG_UNKNOWN & FLAG_SECURE) != 0. Test for it with == before any bit test.
   */
  public static final int FLAG_UNKNOWN = -1;
  public static final int FLAG_SECURE = 1;
  public static final int FLAG_DISPLAY = 2;
  public static final int FLAG_WRITE  = 4;
  public static final int FLAG_LAUNCH = 8;
  public static final int FLAG_HIDDEN = 16;
  public static final int FLAG_NEWWINDOW = 32;

  /**
   * Types are plain values compared with ==, not bits.
   */
  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_HTML    = 1;
  public static final int TYPE_BINARY  = 2;
  public static final int TYPE_TEXT    = 3;
  public static final int TYPE_MESSAGE_BAR = 4;

  public int getType();

  public int getFlags();

  public byte[] getData(); // != null if it fits in the envelope support

  public String getFileName();  // fake file name if undefined (e.g. 'p_000')

  public String getOrigFileName();  // actual file name if undefined

  public String getEncoding();
}
