package com.norsarix.sdk.envelope.remote;

import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.DecryptEnvelopeParameterCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the <code>TOC</code> interface that is optionally available
 * in a <code>Payload</code> delivered by a remote offline decrypter.
 */

public class RemoteTOC implements TOC {
	
	// Variables
	
	private int type = 0;
	/**
	 * These keep their defaults (0 or null) when the TOC element lacks the matching code.
	 */
	private int flags = 0;
	private byte[] data = null;
	private String fileName = null;
	private String origFileName = null;
	private String encoding = null;
	
	/**
	 * Create a <code>TOC</code> from an </code>InputStream</code>.
	 *
	 * @param	inputStream	the input stream
	 * @param	length	the length of the table of contents parameter
	 *
	 * @throws	IOException if protocol errors occur.
	 * @throws	CommandException	if failure occur during stream processing.
	 */
	public RemoteTOC(InputStream inputStream, int length) 
	throws IOException, CommandException {
		// length is the byte size of this one TOC element.
		this(new CommandInputStream(inputStream), length);
	}

	/**
	 * Create a <code>TOC</code> from an </code>CommandInputStream</code>.
	 *
	 * @param	input	the command input stream
	 * @param	length	the length of the table of contents parameter
	 *
	 * @throws	IOException if protocol errors occur.
	 * @throws	CommandException	if failure occur during stream processing.
	 */
	public RemoteTOC(CommandInputStream input, int length)
	throws IOException, CommandException {
		short param;
		int len;
		
		// Each entry uses a 2-byte code, a 4-byte data length and len data bytes. Example: a
		// 12-byte file name uses 2 + 4 + 12 = 18 of length.
		while (length > 0) {
			param = input.readParameterCode();
			length -= 2;
			len = input.readDataLength();
			length -= 4;
			
			// A repeated code overwrites the earlier value.
			switch (param) {
			//flags
			case DecryptEnvelopeParameterCodes.TOC.FLAGS:
				flags = input.readInt();
				break;
			//tocfileName
			case DecryptEnvelopeParameterCodes.TOC.FILENAME:
				fileName = input.readString(len);
				break;
			case DecryptEnvelopeParameterCodes.TOC.ORIGFILENAME:
				origFileName = input.readString(len);
				break;
			//toctype
			case DecryptEnvelopeParameterCodes.TOC.TYPE:
				type = input.readInt();
				break;
			//tocdata
			case DecryptEnvelopeParameterCodes.TOC.DATA:
				data = input.readBytes(len);
				break;
			case DecryptEnvelopeParameterCodes.TOC.ENCODING:
				encoding = input.readString( len);
				break;
			default:
				break;
			}
			
			length -= len;
		}
		// A nonzero remainder is negative, meaning the last entry ran past the end of the element.
		if (length != 0)
			throw new CommandException( "Length of TOC mismatch by " + length);
	}
	
	/**
	 * Gives readArray a parser per element and an array of the right runtime type.
	 */
	public static class Handler implements CommandInputStream.Handler {
		/**
		 * Creates a <code>RemoteTOC</code> from the data.
		 *
		 * @param	data	the data that will be used to create
		 * <code>RemoteTOC</code>.
		 *
		 * @throws	IOException	if a problem arises while parsing.
		 */
		public Object toObject(byte[] data) throws IOException {
			// Each element is parsed from its own bytes, so the whole array is its length.
			try {
				InputStream inputStream = new ByteArrayInputStream(data);
				return new RemoteTOC(inputStream, data.length);
			} catch (CommandException e) {
				// Only IOException is declared here, so the mismatch is rethrown as one with the
				// same message.
				throw new IOException(e.getMessage());
			}
		}

		/**
		 * Allocates a new <code>RemoteTOC</code> array of the
		 * specified size.
		 *
		 * @param	size	the size of the desired array.
		 *
		 * @return	the array type.
		 */
		public Object[] getType(int size) {
			// The RemoteTOC[] runtime type lets RemotePayload cast the readArray result to TOC[].
			return new RemoteTOC[size];
		}
	}

	/**
	 * The type of this TOC entry.
	 */
	public int getType() { return type; }

	/**
	 * Returns the flags of this TOC entry.
	 *
	 * @return	int represent TOC flags
	 */
	public int getFlags() { return flags; }

	/**
	 * A byte[] containing the data represented by the TOC entry.
	 *
	 * @return	byte[] with the data of this TOC entry.
	 */
	public byte[] getData() { return data; }

	/**
	 * If this TOC contains a file, the original file name of that file.
	 * 
	 * @return	the file name that the attachment had
	 */
	public String getOrigFileName()	{ return origFileName; }

	/**
	 * If this TOC contains a file, the file name returned by the decrypter.
	 * 
	 * @return	the file name of the file
	 */
	public String getFileName() { return fileName; }

	/**
	 * The encoding of the data of this TOC entry.
	 * 
	 * @return	the encoding that was applied to the data
	 */
	public String getEncoding() { return encoding; }
	
}
