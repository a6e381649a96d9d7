/*
 * Shared base for the proxy protocols: it holds the name, host, port, user and password that
 * configure reads, and makes connect a final entry point that logs and then calls the subclass's
 * proxyConnect. Subclasses build each protocol message in a buffer and pass it to send, which
 * logs, writes and flushes it, then empties the buffer so it can carry the next message. The
 * receive methods read replies and log them. toString reports only whether a password is set,
 * never its value.
 */
package com.norsarix.comm.proxy;

import com.norsarix.config.ConfigurationException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ProxyBase implements Proxy {
	protected final Logger log = Logger.getLogger(getClass());

	protected static final String EOL = "\r\n";
	
	private String name = null;
	public String getName() {
		return name;
	}
	
	private String host = null;
	public final String getHost() {
		return host;
	}
	protected void setHost(String host) {
		this.host = host;
	}

	/**
	 * Used when the configuration gives no proxyPort.
	 */
	private int port = 3128;
	public final int getPort() {
		return port;
	}
	protected void setPort(int port) {
		this.port = port;
	}

	private String user = null;
	protected String getUser() {
		return user;
	}
	protected void setUser(String user) {
		this.user = user;
	}
	
	private String password = null;
	protected String getPassword() {
		return password;
	}
	protected void setPassword(String password) {
		this.password = password;
	}

	public final void connect(Socket socket, String host, int port) throws IOException {
		log.debug("Connecting using " + this);
		proxyConnect(socket, host, port);
	}
	
	protected abstract void proxyConnect(Socket socket, String host, int port) throws IOException;
	
	/**
	 * The name is stored before the map is applied, so a subclass overriding configure(Map) can
	 * already read it.
	 */
	public void configure(Map config, String name) throws ConfigurationException {
		this.name = name;
		configure(config);
	}

	/**
	 * A key that is absent (null) leaves the current value, so a missing port keeps 3128; a port
	 * such as "80x" fails with a ConfigurationException.
	 */
	protected void configure(Map config) throws ConfigurationException {
		String value = (String) config.get(Proxy.PROXY_HOST);
		if (value != null) {
			setHost(value);
		}
		value = (String) config.get(Proxy.PROXY_PORT);
		if (value != null) {
			try {
				setPort(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				throw new ConfigurationException("Proxy port is not an integer", e);
			}
		}
		value = (String) config.get(Proxy.PROXY_USER);
		if (value != null) {
			setUser(value);
		}
		value = (String) config.get(Proxy.PROXY_PASSWD);
		if (value != null) {
			setPassword(value);
		}
	}
	
	/**
	 * Two upper-case hex digits per byte: byte -1 masks to 255 and gives "FF", and byte 5 gives
	 * "5", which is padded to "05".
	 */
	private String toHexString(byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() < 2) {
				buf.append("0");
			}
			buf.append(hex.toUpperCase());
		}
		return buf.toString();
	}
	
	/**
	 * Flushes the staging buffer before copying it out; the final reset empties it so the next
	 * message starts at offset zero.
	 */
	protected void send(OutputStream out, ByteArrayOutputStream command) throws IOException {
		command.flush();
		byte[] bytes = command.toByteArray();
		if (log.isDebugEnabled()) {
			log.debug("REQUEST: " + toHexString(bytes));
		}
        out.write(bytes);
        out.flush();
        command.reset();
	}

	protected void send(PrintWriter out, StringBuffer command) throws IOException {
		// credentials are masked in the log
		log.debug("REQUEST: " + command.toString().replaceAll("(Proxy-Authorization: Basic )\\S+", "$1<hidden>"));
        out.write(command.toString());
        out.flush();
        command.setLength(0);
	}
	
	/**
	 * Returns the count from InputStream.read: up to buf.length bytes, possibly fewer, or -1 at
	 * end of stream.
	 */
	protected int receive(InputStream in, byte[] buf) throws IOException{
		int status = in.read(buf);
		if (log.isDebugEnabled()) {
			log.debug("REQUEST: " + toHexString(buf));
		}
		return status;
	}
	
	/**
	 * Returns one byte as 0 to 255, or -1 when the stream has ended, which callers test for.
	 */
	protected int receive(InputStream in) throws IOException {
		int status = in.read();
		log.debug("RESPONSE: " + status);
		return status;
	}
	
	/**
	 * Null means the stream has ended; only non-null lines are logged.
	 */
	protected String receiveLine(BufferedReader reader) throws IOException {
        String s = reader.readLine();
        if (s != null) {
        	log.debug("RESPONSE: " + s);
        }
        return s;	    
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer(getClass().getName());
		
		buf.append("[name=").append(getName());
		buf.append(", host=").append(getHost());
		buf.append(", port=").append(getPort());
		buf.append(", user=").append(getUser());
		buf.append(", password=").append(getPassword() != null ? "<set>" : "<unset>");
		buf.append("]");
		return buf.toString();
	}
}
