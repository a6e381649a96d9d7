/*
 * Opens HTTPS connections through org.ibex.net.SSL with a fixed one-entry cipher list. Connecting,
 * applying socket options and tunnel setup come first and fail with ERR_DNS or ERR_OPEN.
 * Negotiation comes next and fails with ERR_TLS_OPEN, and the socket is closed on every failure.
 */
package com.norsarix.comm.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.ibex.net.SSL;

public class HttpConnectionTinySSL extends HttpConnectionSocket {

	// TLS_RSA_WITH_RC4_128_SHA
	private static final byte SUPPORTED_CIPHERS[] = new byte[] {
		5
	};
	
	protected Socket createSSLSocket(String host, int port, URL url,
			int timeout, short certTrustFlags) throws HttpConnectionException {
		SSL socket = null;
		try {
			socket = new SSL(url.getHost(), new InetSocketAddress(host, port), timeout, false, certTrustFlags);
			applySocketParams(socket);
			tunnelSetup(socket, url);
		} catch (UnknownHostException e) {
			closeQuietly(socket);
			throw new HttpConnectionException(HttpConnectionException.ERR_DNS, e);
		} catch (IOException e) {
			closeQuietly(socket);
			throw new HttpConnectionException(HttpConnectionException.ERR_OPEN, e);
		}
		try {
			// Negotiates only after tunnelSetup, so the handshake runs through any tunnel that was
			// set up.
			socket.negotiate(SUPPORTED_CIPHERS);
		} catch (IOException e) {
			closeQuietly(socket);
			throw new HttpConnectionException(HttpConnectionException.ERR_TLS_OPEN, e);
		}
		return socket;
	}
}
