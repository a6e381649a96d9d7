/*
 * Stand-in for the TinySSL socket (org.ibex.net.SSL), an outside library that no registry serves.
 * It offers the constructor and negotiate(byte[]) that HttpConnectionTinySSL calls and hands the
 * TLS handshake on to the JDK's JSSE.
 */
package org.ibex.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSL extends Socket
{
	/** TinySSL's cipher suite numbers and the JSSE names they stand for */
	private static final String[][] SUITES = {
		{ "4", "SSL_RSA_WITH_RC4_128_MD5" },
		{ "5", "SSL_RSA_WITH_RC4_128_SHA" },
	};

	private final String hostName;
	private final short certTrustFlags;
	private SSLSocket tls;

	/**
	 * Connects the plain socket; the handshake waits for negotiate, so a proxy tunnel can be set
	 * up first.
	 *
	 * @param hostName the server name the certificate is checked against
	 * @param address where to connect
	 * @param timeout connect and read timeout in milliseconds
	 * @param negotiate true to handshake at once with the default suites
	 * @param certTrustFlags trust flags; with all of 0x000f set an untrusted certificate is
	 * accepted, otherwise the JDK's trust store decides
	 */
	public SSL(String hostName, InetSocketAddress address, int timeout, boolean negotiate, short certTrustFlags) throws IOException
	{
		this.hostName = hostName;
		this.certTrustFlags = certTrustFlags;
		connect(address, timeout);
		setSoTimeout(timeout);
		if (negotiate)
			negotiate(null);
	}

	/**
	 * Does the TLS handshake over this socket, offering the given TinySSL suite numbers (all the
	 * JDK enables when null).
	 */
	public void negotiate(byte[] cipherSuites) throws IOException
	{
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		if ((certTrustFlags & 0x000f) == 0x000f)
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				factory = ctx.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		tls = (SSLSocket) factory.createSocket(this, hostName, getPort(), false);
		if (cipherSuites != null) {
			String[] names = new String[cipherSuites.length];
			for (int i = 0; i < names.length; i++)
				for (String[] suite : SUITES)
					if (suite[0].equals(String.valueOf(cipherSuites[i])))
						names[i] = suite[1];
			tls.setEnabledCipherSuites(names);
		}
		tls.startHandshake();
	}

	public InputStream getInputStream() throws IOException
	{
		return tls == null ? super.getInputStream() : tls.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return tls == null ? super.getOutputStream() : tls.getOutputStream();
	}
}
