/*
 * Sends HTTP/1.0 requests over raw sockets, keeping each thread's request state in ThreadLocals so
 * one instance can serve several threads. A thread calls configure and setup(url), then adds
 * cookies, headers and parameters, which build up in that thread's buffers. process opens a plain
 * socket, or a TLS socket through the subclass's createSSLSocket, writes a GET or POST and scans
 * the response headers for the session cookie. It returns the stream positioned at the body, and
 * release then closes the socket and clears the thread's state.
 */
package com.norsarix.comm.http;

import com.norsarix.config.ConfigurationException;
import com.norsarix.util.QueryStringMap;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

/**
 * Implementation of HTTP/HTTPS connection for client-server using 
 * socket connection.
 */
public abstract class HttpConnectionSocket extends HttpConnectionBase {

	/**
	 * Each thread sees only its own values, so release must run on the same thread or the values
	 * stay attached to a reused thread.
	 */
	private ThreadLocal url = new ThreadLocal();
	private ThreadLocal socket = new ThreadLocal();
	private ThreadLocal params = new ThreadLocal();
	private ThreadLocal requestHeader = new ThreadLocal();
	private ThreadLocal config = new ThreadLocal();
	private ThreadLocal sessionID = new ThreadLocal();
	
	/**
	 * Allows one or more printable ASCII characters (0x21 to 0x7E) except comma, semicolon and
	 * whitespace; "abc123" passes, while "a b" and "a;b" fail.
	 */
	private static final String cookieValueRegex = "[!-~\\u0021-\\u007E&&[^,;\\s]]+";
	private static final Pattern cookieValuePattern = Pattern
			.compile(cookieValueRegex);
	/**
	 * Matches only a line starting with exactly "Set-Cookie: " and the session cookie name,
	 * capturing the value up to the first ';' or space. For "Set-Cookie: NAME=XYZ; Path=/" the
	 * group is "XYZ".
	 */
	private static final Pattern cookieSessionIdPattern = Pattern.compile("^Set-Cookie: "
			+ J2EE_COOKIE_SESSION_ID + "=(" + cookieValueRegex + ")");

	/**
	 * The end-of-line string used by the HTTP protocol.
	 */
	protected final static String EOL = "\r\n";

	/**
	 * Each of process, applySocketParams and applySSLSocketParams reads this thread's map, so
	 * configure must run on the same thread first, or those reads fail on a null map.
	 */
	protected void configure(Map config) throws ConfigurationException {
		this.config.set(config);
	}
	
	/**
	 * Clears parameters, headers and session ID for a new request, but keeps the thread's config
	 * and socket.
	 */
	protected void setup(URL url) {
		this.url.set(url);
		this.params.set(null);
		this.requestHeader.set(null);
		this.sessionID.set(null);
	}

	/**
	 * Rejects the whole cookie and only logs it when the value fails the pattern. Each call adds a
	 * separate "Cookie:" line, with no "name=" part when name is null and the expiry written in
	 * Date.toString form.
	 */
	public void addCookie(String domain, String path, Date expires, String name,
			String value) {
		Matcher m = cookieValuePattern.matcher(value);
		if (!m.matches()) {
			log.error("No cookie set due to invalid cookie value \"" + value + "\"");
			return;
		}
		StringBuffer requestHeader = (StringBuffer) this.requestHeader.get();
		if (requestHeader == null) {
			requestHeader = new StringBuffer();
			this.requestHeader.set(requestHeader);
		}
		requestHeader.append("Cookie: ");
		if (name != null) {
			requestHeader.append(name);
			requestHeader.append("=");
		}
		requestHeader.append(value);
		if (domain != null) {
			requestHeader.append("; Domain=");
			requestHeader.append(domain);
		}
		if (path != null) {
			requestHeader.append("; Path=");
			requestHeader.append(path);
		}
		if (expires != null) {
			requestHeader.append("; Expires=");
			requestHeader.append(expires.toString());
		}
		requestHeader.append(EOL);
	}

	/**
	 * Appends and never replaces, so setting the same key twice sends two header lines.
	 */
	public void setRequestHeader(String key, String value) {
		StringBuffer requestHeader = (StringBuffer) this.requestHeader.get();
		if (requestHeader == null) {
			requestHeader = new StringBuffer();
			this.requestHeader.set(requestHeader);
		}
		requestHeader.append(key);
		requestHeader.append(": ");
		requestHeader.append(value);
		requestHeader.append(EOL);
	}

	/**
	 * Joins pairs with '&' after the first one; only the value is URL-encoded, not the key. Adding
	 * ("a","1") and then ("b","2") gives "a=1&b=2".
	 */
	public void addParameter(String key, String value) {
		StringBuffer params = (StringBuffer) this.params.get();
		if (params == null) {
			params = new StringBuffer();
			this.params.set(params);
		} else {
			params.append("&");
		}
		params.append(key);
		params.append("=");
		params.append(URLCode.encode(value, 1));
	}

	/**
	 * Returns null when no parameter was added since the last setup; otherwise it parses the
	 * buffered query string into a new map.
	 */
	public Map getParameters() {
		StringBuffer params = (StringBuffer) this.params.get();
		if (params != null) {
			return new QueryStringMap(params.toString());
		}
		return null;
	}
	
	/**
	 * Applies each option only when its key is present and not blank. Boolean values are true only
	 * for "true" in any case, and a bad number throws NumberFormatException. so_timeout is always
	 * set, and a ConfigurationException for it is rethrown as a SocketException so callers see an
	 * IOException.
	 */
	protected void applySocketParams(Socket socket) throws SocketException {
		
		Map map = (Map) config.get();
		
		String value = (String) map.get("so_keepalive");
		if (value != null && value.trim().length() > 0) {
			socket.setKeepAlive(Boolean.valueOf(value));
		}
		
		value = (String) map.get("oobinline");
		if (value != null && value.trim().length() > 0) {
			socket.setOOBInline(Boolean.valueOf(value));
		}
		
		value = (String) map.get("so_rcvbuf");
		if (value != null && value.trim().length() > 0) {
			socket.setReceiveBufferSize(Integer.parseInt(value));
		}

		value = (String) map.get("so_reuseaddr");
		if (value != null && value.trim().length() > 0) {
			socket.setReuseAddress(Boolean.valueOf(value));
		}
		
		value = (String) map.get("so_sndbuf");
		if (value != null && value.trim().length() > 0) {
			socket.setSendBufferSize(Integer.parseInt(value));
		}
		
		value = (String) map.get("so_linger");
		if (value != null && value.trim().length() > 0) {
			// Any value turns lingering on, with that value in seconds.
			socket.setSoLinger(true, Integer.parseInt(value));
		}
		
		try {
			socket.setSoTimeout(getIntParam(map, "so_timeout", 30000));
		} catch (ConfigurationException e) {
			throw new SocketException(e.getMessage());
		}
		
		value = (String) map.get("tcp_nodelay");
		if (value != null && value.trim().length() > 0) {
			socket.setTcpNoDelay(Boolean.valueOf(value));
		}		
	}
	
	/**
	 * Splits a comma list such as "TLSv1.2,TLSv1.3" into the socket's enabled protocols; when the
	 * key is absent or blank, the socket keeps its defaults.
	 */
	protected void applySSLSocketParams(SSLSocket socket) throws SocketException {
		Map map = (Map) config.get();
		String enabledProtocols[] = null;
		String value = (String) map.get("enabledProtocols");
		if (value != null && value.trim().length() > 0) {
			enabledProtocols = StringConversion.split(value, ",");
		}
		if (enabledProtocols != null) {
			socket.setEnabledProtocols(enabledProtocols);
		}
	}
	
	/**
	 * Must return a connected socket with tunnel setup and TLS done, or throw
	 * HttpConnectionException after closing what it opened.
	 */
	protected abstract Socket createSSLSocket(String host, int port, URL url, int timeout, 
			short certTrustFlags) throws HttpConnectionException;

	/**
	 * Opens the socket connection, sends the request, skips the response headers
	 * (picking up the session cookie) and returns the response body stream.
	 */
	public InputStream process() throws HttpConnectionException {
		Socket socket = null;
		URL url = (URL) this.url.get();
		Map config = (Map) this.config.get();
		StringBuffer params = (StringBuffer) this.params.get();
		StringBuffer requestHeader = (StringBuffer) this.requestHeader.get();
		int timeout;
		short certTrustFlags;
		int port = getSocketPort(url);
		String host = getSocketHost(url);
			
		try {
			// Defaults are 20000 ms for the connect timeout and 15 for the trust flags.
			timeout = getIntParam(config, "connection_timeout", 20000);
			certTrustFlags = getShortParam(config, "certificate_trust_flags", (short) 15);
		} catch (ConfigurationException e) {
			throw new HttpConnectionException(HttpConnectionException.ERR_CONFIG, e);
		}

		if (url.getProtocol().equalsIgnoreCase("https")) {
			
			socket = createSSLSocket(host, port, url, timeout, certTrustFlags);
			
			// Stored only after success, because createSSLSocket closes its own socket when it
			// fails.
			this.socket.set(socket);
			
		} else {
			try {
				
				socket = new Socket();
				// Stored before connecting so that close() can release it if connect or
				// tunnelSetup fails.
				this.socket.set(socket);
				socket.connect(new InetSocketAddress(host, port), timeout);
				
				applySocketParams(socket);
				
				tunnelSetup(socket, url);
				
			} catch (UnknownHostException e) {
				close();
				throw new HttpConnectionException(HttpConnectionException.ERR_DNS, e);
			} catch (IOException e) {
				close();
				throw new HttpConnectionException(HttpConnectionException.ERR_OPEN, e);
			}
		}
		
		if (log.isDebugEnabled()) {
			try {
				StringBuffer buf = new StringBuffer("\n" + getClass().getName() + " connection parameters:"); 
				
				buf.append("\n\tso_keepalive: ").append(socket.getKeepAlive());
				buf.append("\n\toobinline: ").append(socket.getOOBInline());
				buf.append("\n\tso_rcvbuf: ").append(socket.getReceiveBufferSize());
				buf.append("\n\tso_reuseaddr: ").append(socket.getReuseAddress());
				buf.append("\n\tso_sndbuf: ").append(socket.getSendBufferSize());
				buf.append("\n\tso_linger: ").append(socket.getSoLinger());
				buf.append("\n\tso_timeout: ").append(socket.getSoTimeout());
				buf.append("\n\ttcp_nodelay: ").append(socket.getTcpNoDelay());
				
				buf.append("\n\tconnection_timeout: ").append(timeout);
				
				log.debug(buf.toString());
				
			} catch (SocketException e) {
				log.debug("Unable to dump socket parameters", e);
			}
		}
		
		PrintWriter out;
		try {
			// PrintWriter never throws on print, so a write failure after this point is not
			// reported; only obtaining the stream can fail here.
			out = new PrintWriter(socket.getOutputStream());
		} catch (IOException e) {
			log.error("Unable to write HTTP request", e);
			throw new HttpConnectionException(HttpConnectionException.ERR_REQUEST, e);
		}
		if (usePost()) {
			// The request line uses the path only, so any query string in the URL is dropped.
			// Content-Length counts the buffered parameter characters, or 0 when there are none.
			out.print("POST ");
			out.print(url.getPath());
			out.print(" HTTP/1.0");
			out.print(EOL);
			if (requestHeader != null) {
				out.print(requestHeader.toString());
			}
			out.print("Content-Length: ");
			out.print(params != null ? params.length() : 0);
			out.print(EOL);
			out.print(EOL);
			if (params != null) {
				out.print(params.toString());
			}
		} else {
			out.print("GET ");
			out.print(url.getPath());
			// Parameters go after '?' only when at least one was added.
			if (params != null && params.length() > 0) {
				out.print("?");
				out.print(params.toString());
			}
			out.print(" HTTP/1.0");
			out.print(EOL);
			if (requestHeader != null) {
				out.print(requestHeader.toString());
			}
			out.print(EOL);
			out.print(EOL);
		}
		out.flush();
		InputStream in = null;
		try {
			in = new BufferedInputStream(socket.getInputStream());
			StringBuffer buf = new StringBuffer();
			int ch;
			// Reads one byte at a time and collects a header line until '\n', checking each
			// finished line for the session cookie; the trailing '\r' stays in the buffer, but the
			// pattern is anchored at the start. After each '\n' it peeks ahead and skips a '\r'.
			// For "...\r\n\r\nBODY" the peek finds '\r' and then '\n', so it returns with 'B' as
			// the next byte.
			while ((ch = in.read()) >= 0) {
				if (ch == '\n') {
					if (buf.length() > 0) {
						Matcher m = cookieSessionIdPattern.matcher(buf.toString());
						if (m.find()) {
							sessionID.set(m.group(1));
						}
						buf.setLength(0);
					}
					ch = in.read();
					if (ch == '\r') {
						ch = in.read();
					}
					// an empty line or the end of the stream ends the response headers
					if (ch == '\n' || ch < 0) {
						return in;
					}
				}
				// Otherwise the peeked byte starts the next line. Each byte becomes one character
				// by its numeric value.
				buf.append(Character.toChars(ch));
			}
		} catch (IOException e) {
			log.error("Unable to read HTTP response", e);
			throw new HttpConnectionException(HttpConnectionException.ERR_RESPONSE, e);
		}
		// Reached when the stream ends in the middle of a header line; the returned stream is
		// already at its end.
		return in;
	}

	/**
	 * Stays null until process sees the session cookie, and setup resets it. release does not
	 * clear it, so it can still be read after release.
	 */
	public String getSessionID() {
		return (String) sessionID.get();
	}
	
	/**
	 * Closes input, output and socket in turn, with each step's failure only logged so the later
	 * steps still run, then clears the thread's socket.
	 */
	private void close() {
		Socket socket = (Socket) this.socket.get();
		if (socket != null) {
			try {
				InputStream in = socket.getInputStream();
				in.close();
			} catch (IOException e) {
				log.debug(e);
			}
			try {
				OutputStream out = socket.getOutputStream();
				out.close();
			} catch (IOException e) {
				log.debug(e);
			}
			try {
				socket.close();
			} catch (IOException e) {
				log.debug(e);
			}
			this.socket.set(null);
		}
	}
	
	public void release() {
		close();
		this.url.set(null);
		this.socket.set(null);
		this.params.set(null);
		this.requestHeader.set(null);
		this.config.set(null);
		super.release();
	}
}
