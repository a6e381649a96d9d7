package com.norsarix.evp;

import com.norsarix.sec.CryptoUtils;
import com.norsarix.sec.SecureByteArrayOutputStream;
import com.norsarix.sec.token.Token;
import com.norsarix.util.FileUtils;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.StringConversion;
import com.norsarix.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

//==============================================================================
// Class :        PayloadFragmentDescriptor
// Description : Handles association between a payload and a list of fragments
//==============================================================================

public class PayloadFragmentDescriptor
{
	public static final String Ident = "$Id: PayloadFragmentDescriptor.java,v 1.5 2010-06-02 09:49:18 devuser Exp $";

	//-------------------------------------------------------------------------
	// CLASS MEMBERS
	//-------------------------------------------------------------------------

	// Class members
	private static final Random prng;

	/**
	 * The generator is shared by every call to form, which locks on it before drawing bytes.
	 */
	static
	{
		prng = CryptoUtils.getPRNG();
	}

	//-------------------------------------------------------------------------
	// STATIC METHODS
	//-------------------------------------------------------------------------

  public static int getFragmentSize()
  {
    // Fixed size in bytes. The value is not stored in the reference, unlike the per-reference part
    // size.
    return 1200;
  }

  /**
   * Form UUID
   * @param tok is the form token
   * @param uuid is the UUID (or generate it)
   * @param partCount is the number of parts
   * @param partSize is the size of each part
   * @return a fragment reference, or null on error
   */
	public static String form(Token tok, byte[] uuid, int partCount, int partSize)
	{
    ByteArrayOutputStream bos = null;
    DataOutputStream dos = null;
		byte[] payload = null;
      byte[] genedUUID = null;

		// Only a UUID generated here is zeroed in the finally block; a caller's array is left as
		// given.
		if (uuid == null)
			uuid = genedUUID = UUID.getBinaryUUID();
		try
		{
			// Assemble form ref
			bos = new SecureByteArrayOutputStream(17+uuid.length);
			dos = new DataOutputStream(bos);
			synchronized (prng)
			{
				// The marker byte is an even value from 0 to 254. parse rejects any payload whose
				// low bit is set, so that bit must stay clear.
				dos.write(prng.nextInt(128) << 1);
			}
			dos.writeInt(partCount);
			dos.writeInt(partSize);
			dos.writeLong(System.currentTimeMillis());
			dos.write(uuid, 0, uuid.length);
			payload = bos.toByteArray();

			// Return formatted ref
			return StringConversion.URLSafeEncodeBase64(tok.getTokenAlias())+
				'/'+
				StringConversion.URLSafeEncodeBase64(CryptoUtils.wrap(tok, "AES", payload));
		}
		catch (IOException ioe)
		{
			return null;
		}
		finally
		{
			// This runs after the return string is built, so the plain payload never outlives the
			// call.
			PostXUtil.zero(payload);
			PostXUtil.zero(genedUUID);
			FileUtils.closeOutputStream(bos);
		}
	}

  /**
   * Parse UUID
   * @param uuidRef is the fragment reference
   * @param retPartCount is the place to put the retrieved part count
   * @param retPartSize is the place to put the retrieved part size
   * @param retCreated is the place to put the retrieved creation time (ms)
   * @return the UUID, or null on error
   */
	public static byte[] parse(String uuidRef, int[] retPartCount,
		int[] retPartSize, long[] retCreated)
	{
		int index;
		int version;
		int partCount;
		int partSize;
		long created;
		byte[] payload = null;

		// Syntax check
		if ((index = uuidRef.indexOf("/")) == -1)
			return null;

		try
		{
			// Parse and unwrap
			payload = CryptoUtils.unwrap(
				StringConversion.URLSafeDecodeBase64(uuidRef.substring(0, index)), "AES",
				StringConversion.URLSafeDecodeBase64ToBytes(uuidRef.substring(index+1)));
			if (payload == null)
				return null;
			ByteArrayInputStream bis = new ByteArrayInputStream(payload);
			DataInputStream dis = new DataInputStream(bis);
			// readByte is signed, but the low-bit test gives the same result for negative values.
			version = dis.readByte();
			if ((version & 0x01) != 0x00)
				return null;
			partCount = dis.readInt();
			partSize = dis.readInt();
			created = dis.readLong();
			// The UUID is everything after the 17-byte header, so any length, including zero, is
			// accepted.
			byte[] uuid = new byte[dis.available()];
			dis.readFully(uuid, 0, uuid.length);

			// Set return values
			if (retPartCount != null)
				retPartCount[0] = partCount;
			if (retPartSize != null)
				retPartSize[0] = partSize;
			if (retCreated != null)
				retCreated[0] = created;

			return uuid;
		}
		catch (Exception x)
		{
		}
		finally
		{
			PostXUtil.zero(payload);
		}

		// A payload shorter than the header, bad Base64 or a failed unwrap all end here as null.
		// The out arrays are only written on success.
		return null;
	}

}
