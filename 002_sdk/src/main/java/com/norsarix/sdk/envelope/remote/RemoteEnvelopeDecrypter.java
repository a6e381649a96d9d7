package com.norsarix.sdk.envelope.remote;

import com.norsarix.sdk.common.remote.RemoteLoginSessionRequest;
import com.norsarix.sdk.envelope.EnvelopeDecrypter;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.DecryptEnvelopeParameterCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of the <code>EnvelopeDecrypter</code> interface that
 * uses a remote offline decrypter to perform the actual decryption.
 */

public class RemoteEnvelopeDecrypter extends RemoteLoginSessionRequest
		implements EnvelopeDecrypter {

	/**
	 * Initializes a request to decrypt an envelope with the given connection.
	 * The passed in output stream will typically be <code>Socket.getOutputStream()</code> and
	 * the passed in input stream will be <code>Socket.getInputStream()</code>.
	 *
	 * @param	output the output stream.
	 * @param	input the input stream.
	 */
	public RemoteEnvelopeDecrypter(OutputStream output, InputStream input) {
		// Complying: CMD 17477 (0x4445)
		super(CommandCodes.DECRYPT_ENVELOPE, output, input);
	}
	
	/**
	 * Initializes a request to decrypt an envelope with the given connection.
	 * 
	 * @param socket an open socket connection to the decrypt server
	 * @throws IOException
	 */
	public RemoteEnvelopeDecrypter(Socket socket) throws IOException {
		// The request goes out on the socket's output stream and the payload is read back from its
		// input stream.
		this(socket.getOutputStream(), socket.getInputStream());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setEnvelope( byte[] envelope) throws Exception {
		// Complying: envelope Key: 25966 (0x656E); Type: BINARY
		out.writeParameter( DecryptEnvelopeParameterCodes.ENVELOPE, envelope);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setEnvelopeCharset( String charset) throws Exception {
		// Complying: envelope charset Key: 25459 (0x6373); Type: STRING
		out.writeParameter( DecryptEnvelopeParameterCodes.CHARSET, charset);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setRecipient( String recipient) throws Exception {
		// Complying: recipient 29807
		out.writeParameter( DecryptEnvelopeParameterCodes.RECIPIENT, recipient);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPassword( String password) throws Exception {
		// Complying: password 27513
		out.writeParameter( DecryptEnvelopeParameterCodes.PASSWORD, password);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSessionKey( String sessionKey) throws Exception {
		// Complying: session key 29547
		out.writeParameter( DecryptEnvelopeParameterCodes.SESSION_KEY, sessionKey);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setParseOnly( boolean parseOnly) throws Exception {
		// Complying: parse only 28783
		out.writeParameter( DecryptEnvelopeParameterCodes.PARSE_ONLY, parseOnly);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Payload decrypt() throws Exception {
		// Complying: end of request
		out.writeEnd();

		// All set calls must come before this, since writeEnd ends the request they were written
		// into. The reply is parsed as a RemotePayload under the same command code. If there is no
		// input stream, the result is null.
		return ((in != null) ? new RemotePayload( in) : null);
	}

}
