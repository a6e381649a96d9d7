/*
 * Decryption-side codes in the 200 range, added to the inherited StatusCodes.
 */
package com.norsarix.sdk.envelope;

import com.norsarix.sdk.common.StatusCodes;

public class PayloadStatusCodes extends StatusCodes
{
  public static final short BAD_OFFLINE_PASSWORD = 200;
  public static final short BAD_ENVELOPE = 202;
}
