package com.norsarix.sdk.io.command;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Reads one message: a version and command header, then code, length and data parameters, then a
 * CRC32 trailer. The CRC is computed over every byte read between readStart and the trailer.
 */
public class CommandInputStream extends DataInputStream {

	/** SCCS id */
	public static final String Ident = 
			"$Id: CommandInputStream.java,v 1.24 2015-03-09 01:45:25 jdoe Exp $";

	/** Protocol version of the message being read */
	private short protocolVersion = 0;

	/** Size of the buffer used when reading large parameter data */
	private static final int READ_CHUNK_SIZE = 65536;

	/**
	 * Constructor. Installs a CRCInputStream wrapper around the input stream
	 * (arg).
	 * 
	 * @param is
	 *        The base input stream. This forms the actual source of the data.
	 */
	public CommandInputStream(final InputStream is) {
		// Every read goes through the CRC wrapper, including DataInputStream's single-byte reads
		// for shorts and ints and its bulk reads for readFully.
		super(new CRCInputStream(is));
	}

	/**
	 * Reads the command header from the stream.
	 * 
	 * @return The command code (or error code)
	 * 
	 * @throws IOException
	 *         Error propagated from some other IOException
	 * @throws CommandException
	 *         Error in message protocol; version mismatch
	 */
	public short readStart() throws IOException, CommandException {
		((CRCInputStream)in).resetCRC();
		
		// The version is stored before it is checked, so after a rejection getProtocolVersion
		// returns the rejected value until readEnd clears it.
		this.protocolVersion = readShort();
		// Zero, negative, and any version newer than PROTOCOL_VERSION are rejected; older positive
		// versions are accepted.
		if (this.protocolVersion <= 0 ||
				CommandCodes.PROTOCOL_VERSION < this.protocolVersion) {
			throw new CommandException(
					"Version mismatch 0x" + Integer.toHexString(this.protocolVersion) + 
					" != " + CommandCodes.PROTOCOL_VERSION,
					this.protocolVersion);
		}
		return readCommandCode();
	}

	/**
	 * Reads end of message and checks CRC.
	 * 
	 * @throws IOException
	 *         Error propagated from some other IOException
	 * @throws CommandException
	 *         Error in message protocol; CRC mismatch
	 */
	public void readEnd() throws IOException, CommandException {
		// Clears the version so getProtocolVersion returns 0 between messages.
		protocolVersion = 0;

		((CRCInputStream)in).doCRC(false);
		// There is no END check here: the caller must already have read the END code through
		// readParameterCode, with checksumming on, so that END counts toward the CRC just as it
		// does on the writing side. The trailer itself is read with checksumming off.
		final int oldCRC = readInt();
		((CRCInputStream)in).doCRC(true);

		// The cast keeps the low 32 bits of CRC32's unsigned value, which is the same int the
		// writer sent with writeInt.
		final int newCRC = (int)((CRCInputStream)in).getCRC();
		((CRCInputStream)in).resetCRC();

		// The CRC is reset before this check, so the next message starts from a fresh checksum
		// even when this one fails.
		if (oldCRC != newCRC) {
			throw new CommandException("CRC mismatch: Got 0x"+
					Long.toHexString(oldCRC)+
					", expected 0x"+
					Long.toHexString(newCRC));
		}
	}

	/**
	 * Gets the protocol version number of the message just read.
	 * 
	 * @return The protocol version number.
	 */
	public short getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Reads the command code from the stream
	 * 
	 * @return The command code (or error code).
	 * @throws IOException Error reading data from the stream.
	 */
	private short readCommandCode() throws IOException {
		return readShort();
	}

	/**
	 * Reads the next parameter code from the stream
	 * 
	 * @return The parameter code.
	 * @throws IOException Error reading data from the stream.
	 */
	public short readParameterCode() throws IOException {
		return readShort();
	}

	/**
	 * Reads the next parameter length from the stream
	 * 
	 * @return The parameter length.
	 * @throws IOException Error reading data from the stream.
	 */
	public int readDataLength() throws IOException {
		return readInt();
	}

	/**
	 * Reads the next parameter data from the stream as a string.
	 *
	 * @param length The length of the data to read
	 * @return The data, interpreted as a UTF-8 encoded string.
	 * @throws IOException Error reading data from the stream.
	 */
	public String readString(final int length) throws IOException {
		return new String(readBytes(length), ParameterCodes.STRING_ENCODING);
	}

	/**
	 * Reads the next parameter data from the stream as an array of strings.
	 *
	 * @param length The length of the data to read
	 * @return The data, interpreted as an array of UTF-8 encoded strings.
	 * @throws IOException Error reading data from the stream.
	 */
	public String[] readStringArray(final int length) throws IOException {
		return (String[])readArray(length, new StringHandler());
	}

	/**
	 * Reads the next parameter data from the stream as an array
	 *
	 * @param length The length of the data to read
	 * @param handler Converts each item's bytes to an Object
	 * @return The data, interpreted as an array.
	 * @throws IOException Error reading data from the stream.
	 */
	@SuppressWarnings("unchecked")
	public Object[] readArray(final int length, final Handler handler) throws IOException {
		// Layout: a sequence of items, each a 4-byte length followed by that many bytes; l is the
		// byte budget still left. For example, {"ab", "c"} takes 4+2+4+1 = 11 bytes.
		int len, l=length;
		final Collection list = new Vector();
		while (l > 0) {
			// If only 1 to 3 bytes remain, a full 4-byte length is still read; l then goes
			// negative and checkItemLength rejects the item.
			len = readDataLength();
			l -= 4;
			// Items are checked before reading, so l never drops below zero inside the loop.
			checkItemLength(len, l);
			list.add(handler.toObject(readBytes(len)));
			l -= len;
		}
		// The loop can only end with l at 0, so this fires only when length itself is negative.
		if(l != 0)
			throw new IOException("Length of items in Collection mismatch by "+l);
		// The handler supplies a typed array of the exact size; this lets readStringArray cast the
		// result to String[].
		return list.toArray(handler.getType(list.size()));
	}

	/**
	 * Reads the next parameter data from the stream as a Map.
	 *
	 * @param length The length of the data to read
	 * @return The data, interpreted as a Map&lt;String, String&gt;.
	 * @throws IOException Error reading data from the stream.
	 */
	@SuppressWarnings("unchecked")
	public Map readMap(final int length) throws IOException {
		// Same layout as readArray, with key and value items alternating. A negative or zero
		// length returns an empty map without reading anything.
		int len, l=length;
		final Map map = new LinkedHashMap();

		while(l > 0) {
			len = readDataLength();
			l -= 4;
			// A key is rejected if its value's length field would not fit.
			checkItemLength(len, l);
			final String key   = readString(len);
			l -= len;
			len = readDataLength();
			l -= 4;
			checkItemLength(len, l);
			final String value = readString(len);
			l -= len;
			// A repeated key replaces the earlier value but keeps its first position in insertion
			// order.
			map.put(key, value);
		}

		return map;
	}

	/**
	 * Reads the next parameter data from the stream as a byte array.
	 *
	 * @param length The length of the data to read
	 * @return The data in byte array form.
	 * @throws IOException Error reading data from the stream.
	 */
	public byte[] readBytes(final int length) throws IOException {
		// A length of 0 returns an empty array without touching the stream.
		if (length < 0)
			throw new IOException("Invalid data length " + length);
		// Lengths up to 64 KiB are allocated in one step. readFully throws EOFException if the
		// stream ends first.
		if (length <= READ_CHUNK_SIZE) {
			final byte[] data = new byte[length];
			readFully(data);
			return data;
		}
		// Larger lengths are read in 64 KiB chunks, so memory grows only as data actually arrives.
		// For example, 150000 bytes are read as 65536 + 65536 + 18928.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(READ_CHUNK_SIZE);
		final byte[] chunk = new byte[READ_CHUNK_SIZE];
		int remaining = length;
		while (remaining > 0) {
			final int n = Math.min(remaining, chunk.length);
			readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * Checks that an item length fits within the remaining parameter data.
	 *
	 * @param len The item length
	 * @param remaining The remaining length of the parameter data
	 * @throws IOException The item length is negative or too large.
	 */
	private static void checkItemLength(final int len, final int remaining) throws IOException {
		// A negative remaining count always fails here, because len is then also required to be
		// non-negative.
		if (len < 0 || len > remaining)
			throw new IOException("Invalid item length " + len);
	}


	/**
	 * Adds each byte that passes through to a CRC32 while doCRC is true. The flag lets the trailer
	 * be read without being counted.
	 */
	private static class CRCInputStream extends FilterInputStream {

		private CRC32 crc = new CRC32();
		private boolean doCRC = true;

		public CRCInputStream(final InputStream is) {
			super(is);
		}

		@Override
		public int read() throws IOException {
			int i;
			i = super.read();
			if (i != -1 && doCRC)
				crc.update(i);
			return i;
		}

		@Override
		public int read(final byte[] b, final int off, final int len)
		throws IOException {
			int n;
			boolean oldDoCRC;
			oldDoCRC = doCRC(false);
			n = super.read(b, off, len);
			// Only the n bytes actually read are added; at end of stream n is -1, so nothing is
			// added.
			if (oldDoCRC && n > 0)
				crc.update(b, off, n);
			// The previous flag is restored, so a caller's doCRC(false) stays in effect after a
			// bulk read.
			doCRC(oldDoCRC);
			return n;
		}

		public boolean doCRC(final boolean d) {
			final boolean oldDoCRC = doCRC;
			doCRC = d;
			return oldDoCRC;
		}

		public long getCRC() {
			return crc.getValue();
		}

		public void resetCRC() {
			crc.reset();
		}
	}

	/**
	 * Converts item bytes for readArray. getType must return an array of the target type with the
	 * given length, or the cast in the caller fails.
	 */
	public interface Handler {
		/**
		 * Create an appropriate Object from a byte[]
		 *
		 * @param data The data to convert to Object
		 * @return The created Object
		 * @throws IOException Error processing data.
		 */
		public Object toObject(final byte[] data) throws IOException;
		/**
		 * Get the type of object this handler converts to.
		 * Serves as a template for typed array conversion.
		 *
		 * @param len The length of the array to create
		 * @return The Object array that has been created
		 */
		public Object[] getType(final int len);
	}

	/**
	 * Decodes each item as UTF-8, the same encoding StringHandler in CommandOutputStream uses.
	 */
	private static class StringHandler implements Handler {
		public Object toObject(final byte[] data) throws IOException {
			return new String(data, ParameterCodes.STRING_ENCODING);
		}

		public Object[] getType(final int length) {
			return new String[length];
		}
	}

}
