/*
 * Opens HTTPS connections on the JDK TLS stack, with the platform's default trust managers loaded
 * once when the class is initialised. createSSLSocket first connects a plain TCP socket, applies
 * the configured socket options and runs tunnelSetup on it. It then layers a TLS socket on top,
 * using a factory whose X509 trust managers are wrapped with the caller's trust flags. The
 * handshake finishes before the socket is returned, and each failure closes the plain socket and
 * maps to an HttpConnectionException code.
 */
package com.norsarix.comm.http;

import com.norsarix.sec.ConfigurableX509TrustManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class HttpConnectionJava extends HttpConnectionSocket {

	private static final Logger log = Logger.getLogger(HttpConnectionJava.class);
	/**
	 * Holds null when the trust manager factory fails to load; getSSLSocketFactory then fails at
	 * the array length and rethrows the error as a RuntimeException.
	 */
	private static final TrustManager defaultTrustManagers[];
	
	static {
        TrustManager trustManagers[];
		try {
			TrustManagerFactory tmf = 
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			trustManagers = tmf.getTrustManagers();
		} catch (Exception e) {
			log.fatal(e);
			trustManagers = null;
		}
		defaultTrustManagers = trustManagers;
	}

	/**
	 * Obtains a TLS socket factory whose X509 trust managers wrap the default ones.
	 * @param certTrustFlags trust flag bitmask
	 * @return the socket factory
	 */
	public static SSLSocketFactory getSSLSocketFactory(short certTrustFlags) {
		SSLContext ctx;
		try {
			ctx = SSLContext.getInstance("TLS");
			// Keeps the same order and length as the defaults: each X509 manager is wrapped with
			// the flags, and any other kind is copied as is.
			TrustManager trustManagers[] = new TrustManager[defaultTrustManagers.length];
			for (int ndx = 0; ndx < trustManagers.length; ndx++) {
				if (defaultTrustManagers[ndx] instanceof X509TrustManager) {
					trustManagers[ndx] = new ConfigurableX509TrustManager(
							(X509TrustManager)defaultTrustManagers[ndx], certTrustFlags);
				} else {
					trustManagers[ndx] = defaultTrustManagers[ndx];
				}
			}
			// Null key managers mean no client certificate is offered.
			ctx.init(null, trustManagers, new SecureRandom());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.toString());
		}
		return ctx.getSocketFactory();
	}

	protected Socket createSSLSocket(String host, int port, URL url, int timeout,
			short certTrustFlags) throws HttpConnectionException {
		Socket s = null;
		try {
			s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			applySocketParams(s);
			// Runs on the plain socket before TLS is layered on, so whatever it exchanges is
			// outside this TLS session.
			tunnelSetup(s, url);
			SSLSocketFactory sf = getSSLSocketFactory(certTrustFlags);
			// The URL's host and port go to the TLS layer, while the TCP connection may go to a
			// different host and port. Passing true means that closing the TLS socket also closes
			// s.
			SSLSocket socket = (SSLSocket) sf.createSocket(s, url.getHost(),
					url.getPort(), true);
			applySSLSocketParams(socket);
			// Forces the handshake now, so a TLS failure surfaces here as ERR_OPEN and not at the
			// first write.
			socket.startHandshake();
			return socket;
		} catch (UnknownHostException e) {
			closeQuietly(s);
			throw new HttpConnectionException(HttpConnectionException.ERR_DNS, e);
		} catch (IOException e) {
			closeQuietly(s);
			throw new HttpConnectionException(HttpConnectionException.ERR_OPEN, e);
		}
	}
}
