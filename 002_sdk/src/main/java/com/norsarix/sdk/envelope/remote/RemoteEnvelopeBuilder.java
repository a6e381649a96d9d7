package com.norsarix.sdk.envelope.remote;

import com.norsarix.sdk.common.remote.RemoteLoginSessionRequest;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.EnvelopeBuilder;
import com.norsarix.sdk.io.command.BuildEnvelopeParameterCodes;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote implementation of the <code>EnvelopeBuilder</code> interface that
 * uses a remote offline encrypter to perform the actual encryption.
 */

public class RemoteEnvelopeBuilder extends RemoteLoginSessionRequest
		implements EnvelopeBuilder {

	/**
	 * Initializes a request to encrypt an envelope or attachment with the given connection.
	 * The passed in output stream will typically be <code>Socket.getOutputStream()</code> and
	 * the passed in input stream will be <code>Socket.getInputStream()</code>.
	 *
	 * @param	output the output stream.
	 * @param	input the input stream.
	 */
	public RemoteEnvelopeBuilder(OutputStream output, InputStream input) {
		// Complying: CMD 16965 (0x4245)
		super(CommandCodes.BUILD_ENVELOPE, output, input);
	}
	
	/**
	 * Initializes a request to encrypt an envelope or attachment with the given
	 * connection.
	 * 
	 * @param socket an open socket connection to the encrypt server
	 * @throws IOException
	 */
	public RemoteEnvelopeBuilder(Socket socket) throws IOException {
		// Both streams come from one socket. Requests are written to the output side and build()
		// reads the reply from the input side.
		this(socket.getOutputStream(), socket.getInputStream());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addSMTPRecipient(String recipient)
			throws IOException {
		// Complying: SMTP recipient 29283 STRING
		out.writeParameter(BuildEnvelopeParameterCodes.RCPT, recipient);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setFlags(int flags) throws Exception {
		// Complying: flags 26220 NUMBER
		out.writeParameter(BuildEnvelopeParameterCodes.FLAGS, flags);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addTo( String toEmail) throws IOException {
		// Complying: To 29807 STRING
		out.writeParameter( BuildEnvelopeParameterCodes.TO, toEmail);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFrom( String fromEmail) throws IOException {
		// Complying: From 26221 STRING
		out.writeParameter( BuildEnvelopeParameterCodes.FROM, fromEmail);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addCC( String ccEmail) throws IOException {
		// Complying: CC 25443 STRING
		out.writeParameter( BuildEnvelopeParameterCodes.CC, ccEmail);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addBCC( String bccEmail) throws IOException {
		// Complying: BCC 25187 STRING
		out.writeParameter( BuildEnvelopeParameterCodes.BCC, bccEmail);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnvelopePropertyFile( String envProps) throws IOException {
		// Alias for the inherited setEnvelopeConfigFile.
		setEnvelopeConfigFile( envProps);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addOfflineEnvelopePassword( String password) throws IOException {
		// Complying: password 27513 STRING
		out.writeParameter( BuildEnvelopeParameterCodes.OFFLINE_ENVELOPE_PASSWORD, password);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addOfflineEnvelopeSHAedPassword( byte[] password) throws Exception {
		// Complying: SHAed password 29547 BINARY
		out.writeParameter( BuildEnvelopeParameterCodes.OFFLINE_ENVELOPE_SHAED_PASSWORD, password);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMimeMessage( byte[] mimeMessage) throws Exception {
		// Complying: MIME message 28013 BINARY
		out.writeParameter( BuildEnvelopeParameterCodes.MIME_MESSAGE, mimeMessage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLocalizeEnvelopes(boolean localizeEnvelopes) throws Exception {
		// Complying: localized envelopes 27749 BOOL
		out.writeParameter( BuildEnvelopeParameterCodes.LOCALIZE_ENVELOPE, localizeEnvelopes);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Envelope build() throws IOException, CommandException {
		// Complying: end of request
		out.writeEnd();

		// Every add/set call writes straight to out, so it must come before this point, because
		// writeEnd closes the request. The reply is parsed under the same command code the
		// constructor sent. Without an input stream nothing is read and null is returned.
		return ((in != null) ? new RemoteEnvelope( in) : null);
	}

}
