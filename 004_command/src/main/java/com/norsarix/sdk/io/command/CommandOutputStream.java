package com.norsarix.sdk.io.command;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Writes one message in the layout CommandInputStream reads: version, command, parameters, END,
 * then a CRC32 of everything written from writeStart through END.
 */
public class CommandOutputStream extends DataOutputStream {

	/** SCCS id */
	public static final String Ident = 
			"$Id: CommandOutputStream.java,v 1.24 2015-03-09 01:45:26 jdoe Exp $";

	/**
	 * Constructor. Installs a CRCOutputStream wrapper around the output stream
	 * (arg).
	 * 
	 * @param os
	 *        The base output stream. This forms the actual destination of the data.
	 */
	public CommandOutputStream(final OutputStream os) {
		// All writes pass through the CRC wrapper; DataOutputStream adds no buffering of its own.
		super(new CRCOutputStream(os));
	}

	/**
	 * Writes the command header to the stream.
	 * 
	 * @param command The command code (or error code)
	 * @param protocolVersion
	 *        The protocol version number
	 * 
	 * @throws IOException
	 *         Error propagated from some other IOException
	 */
	public void writeStart(final short command, final short protocolVersion)
	throws IOException {
		((CRCOutputStream)out).resetCRC();
		// The version goes first and the command second, matching the order in which readStart
		// reads them. The CRC is reset first so it covers only this message.
		writeShort(protocolVersion);
		writeCommandCode(command);
	}

	/**
	 * Writes the command header to the stream.
	 * 
	 * @param command The command code (or error code)
	 * 
	 * @throws IOException
	 *         Error propagated from some other IOException
	 */
	public void writeStart(final short command) throws IOException {
		writeStart(command, CommandCodes.PROTOCOL_VERSION);
	}

	/**
	 * Writes end of message and the CRC.
	 * 
	 * @throws IOException
	 *         Error propagated from some other IOException
	 */
	public void writeEnd() throws IOException {
		// END is 0xCEDE, which is -12578 as a signed short. Every two-lowercase-letter code is at
		// most 'zz' = 31354, so END cannot match one. END is written while checksumming is on, so
		// it is part of the CRC.
		writeShort(ParameterCodes.END);
		// The CRC is taken after END and before the trailer; the cast keeps the low 32 bits, which
		// the reader compares as an int.
		int crc = (int)((CRCOutputStream)out).getCRC();
		((CRCOutputStream)out).doCRC(false);
		// Checksumming is off here so the trailer does not count toward itself.
		writeInt(crc);
		// The flush pushes the whole message to the peer; the reset and re-enable then prepare for
		// the next writeStart.
		flush();
		((CRCOutputStream)out).resetCRC();
		((CRCOutputStream)out).doCRC(true);
	}

	/**
	 * Writes the command code to the stream
	 * 
	 * @param command The command code
	 *           
	 * @throws IOException Error writing data to the stream
	 */
	private void writeCommandCode(final short command) throws IOException {
		writeShort(command);
	}

	/**
	 * Writes the given parameter length to the stream
	 * 
	 * @param length The length field to write to the stream
	 * 
	 * @throws IOException Error writing data to the stream.
	 */
	private void writeDataLength(final int length) throws IOException {
		writeInt(length);
	}

	/**
	 * Writes a parameter with no data to the stream
	 * 
	 * @param param The parameter code to write
	 * 
	 * @throws IOException Error writing data to the stream.
	 */
	public void writeParameter(final short param) throws IOException {
		// Parameter codes and command codes are both single shorts, so the same writer serves for
		// both.
		writeCommandCode(param);
		writeDataLength(0);
	}

	/**
	 * Writes a parameter containing a boolean to the stream
	 * 
	 * @param param The parmater code to write
	 * @param b The boolean to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final boolean b) throws IOException {
		writeCommandCode(param);
		// writeBoolean writes one byte, 1 or 0.
		writeDataLength(1);
		writeBoolean(b);
	}

	/**
	 * Writes a parameter containing a char to the stream
	 * 
	 * @param param The parmater code to write
	 * @param c The char to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final char c) throws IOException {
		writeCommandCode(param);
		writeDataLength(2);
		// A char goes out as one big-endian UTF-16 unit, 2 bytes.
		writeChar(c);
	}

	/**
	 * Writes a parameter containing a short to the stream
	 * 
	 * @param param The parmater code to write
	 * @param s The short to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final short s) throws IOException {
		writeCommandCode(param);
		writeDataLength(2);
		writeShort(s);
	}

	/**
	 * Writes a parameter containing an int to the stream
	 * 
	 * @param param The parmater code to write
	 * @param i The int to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final int i) throws IOException {
		writeCommandCode(param);
		writeDataLength(4);
		writeInt(i);
	}

	/**
	 * Writes a parameter containing a float to the stream
	 *
	 * @param param The parmater code to write
	 * @param f The float to write
	 *
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final float f) throws IOException {
		writeCommandCode(param);
		writeDataLength(4);
		// writeFloat writes the 4-byte IEEE bit pattern; writeDouble below writes 8 bytes.
		writeFloat(f);
	}

	/**
	 * Writes a parameter containing a long to the stream
	 * 
	 * @param param The parmater code to write
	 * @param l The long to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final long l) throws IOException {
		writeCommandCode(param);
		writeDataLength(8);
		writeLong(l);
	}

	/**
	 * Writes a parameter containing a double to the stream
	 *
	 * @param param The parmater code to write
	 * @param d The double to write
	 *
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final double d) throws IOException {
		writeCommandCode(param);
		writeDataLength(8);
		writeDouble(d);
	}

	/**
	 * Writes a parameter containing a byte[] to the stream
	 * 
	 * @param param The parmater code to write
	 * @param b The byte[] to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final byte[] b) throws IOException {
		// A null array is written as a zero-length parameter, the same bytes as an empty array.
		if(b==null) writeParameter(param);
		else {
			writeCommandCode(param);
			writeDataLength(b.length);
			write(b);
		}
	}

	/**
	 * Writes a parameter containing a String to the stream
	 * 
	 * @param param The parmater code to write
	 * @param s The String to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final String s) throws IOException {
		if(s==null) writeParameter(param);
		else {
			// A null string and "" both become a zero-length parameter; the reader gets "" in both
			// cases.
			writeParameter(param, s.getBytes(ParameterCodes.STRING_ENCODING));
		}
	}

	/**
	 * Writes a parameter containing a String[] to the stream
	 * 
	 * @param param The parmater code to write
	 * @param s The String[] to write
	 * 
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final String[] s) throws IOException {
		if(s==null) writeParameter(param);
		else writeParameter(param, s, new StringHandler());
	}

	/**
	 * Writes a parameter containing an Object[] to the stream
	 *
	 * @param param The parmater code to write
	 * @param o The Object[] to write
	 * @param handler Converts each Object to bytes
	 *
	 * @throws IOException Error writing data to he stream
	 */
	public void writeParameter(final short param, final Object[] o, final Handler handler) throws IOException {
		// The items are built in a buffer first, because the total length must be written before
		// the data. The buffer stream's own CRC is discarded; the outer CRC covers these bytes
		// when they are written below.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final CommandOutputStream cout = new CommandOutputStream(baos);
		// o must not be null here. Each item is written as a 4-byte length plus its bytes, the
		// layout readArray expects.
		for(int i=0;i<o.length;i++) {
			final byte[] data = handler.toByteArray(o[i]);
			cout.writeDataLength(data.length);
			cout.write(data);
		}
		final byte[] data = baos.toByteArray();
		writeParameter(param, data);
	}

	/**
	 * Writes a parameter containing a Map<String, String> to the stream
	 *
	 * @param param The parmater code to write
	 * @param map The Map&lt;String, String&gt; to write
	 *
	 * @throws IOException Error writing data to he stream
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void writeParameter(final short param, final Map map) throws IOException {
		// Keys and values must be non-null Strings. The map's iteration order becomes the byte
		// order, and readMap keeps it in a LinkedHashMap.
		if(map==null) writeParameter(param);
		else {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final CommandOutputStream cout = new CommandOutputStream(baos);
			final Iterator iter = map.entrySet().iterator();
			while(iter.hasNext()) {
				final Map.Entry mapEntry = (Map.Entry)iter.next();
				byte[] data = ((String)mapEntry.getKey()).getBytes(ParameterCodes.STRING_ENCODING);
				cout.writeDataLength(data.length);
				cout.write(data);
				data = ((String)mapEntry.getValue()).getBytes(ParameterCodes.STRING_ENCODING);
				cout.writeDataLength(data.length);
				cout.write(data);
			}
			writeParameter(param, baos.toByteArray());
		}
	}

	/**
	 * Mirrors CRCInputStream: bytes are added to a CRC32 while doCRC is on, and the trailer is
	 * written with it off.
	 */
	private static class CRCOutputStream extends FilterOutputStream {
		private CRC32 crc = new CRC32();
		private boolean doCRC = true;

		public CRCOutputStream(final OutputStream out) {
			super(out);
		}

		@Override
		public void write(final int b) throws IOException {
			if (doCRC)
				crc.update(b);
			super.write(b);
		}

		@Override
		public void write(final byte[] b, final int off, final int len)
		throws IOException {
			boolean oldDoCRC;
			// FilterOutputStream's bulk write calls write(int) for each byte. Turning the flag off
			// stops those bytes from being counted a second time after they are added here in one
			// block.
			oldDoCRC = doCRC(false);
			if (oldDoCRC)
				crc.update(b, off, len);
			super.write(b, off, len);
			// The previous flag is restored, so a doCRC(false) set in writeEnd still covers the
			// trailer.
			doCRC(oldDoCRC);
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
	 * toByteArray must not return null, because its length is written before its bytes.
	 */
	public interface Handler {
		/**
		 * Create a byte[] from an Object
		 * 
		 * @param obj The Object to convert
		 * @return The newly created byte[]
		 * @throws IOException Error processing object data
		 */
		public byte[] toByteArray(final Object obj) throws IOException;
	}

	private static class StringHandler implements Handler {
		public byte[] toByteArray(final Object obj) throws IOException {
			return ((String)obj).getBytes(ParameterCodes.STRING_ENCODING);
		}
	}

}
