/*
 * Opens a tunnel through an HTTP proxy with a CONNECT request for host:port. The request carries
 * Host, User-Agent, Proxy-Connection and, when set, Basic proxy credentials, and ends with a blank
 * line. The first response line is accepted only when it starts with HTTP and its code starts with
 * 2, as in "HTTP/1.1 200 OK"; the remaining header lines are then read and dropped up to the blank
 * line.
 */
package com.norsarix.comm.proxy;

import com.norsarix.mail.util.Base64Encoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ProxyWeb extends ProxyBase {

	protected void proxyConnect(Socket socket, String host, int port) throws java.io.IOException {
		PrintWriter out = new PrintWriter(socket.getOutputStream());
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		StringBuffer server = new StringBuffer();
		server.append(host);
		server.append(':');
		server.append(port);
		
		StringBuffer command = new StringBuffer();
		command.append("CONNECT ");
		command.append(server.toString());
		command.append(" HTTP/1.1" + EOL);
		
		command.append("Host: ");
		command.append(server.toString());
		command.append(EOL);
		
		command.append("User-Agent: PostX").append(EOL);
		command.append("Proxy-Connection: Keep-Alive").append(EOL);
		
		String credUser = getUser();
		String credPasswd = getPassword();
		// Credentials are sent only when the user is non-blank and a password, possibly empty, is
		// set; the header value is the Base64 of user:password.
		if (credUser != null && credUser.trim().length() > 0 && credPasswd != null) {
			command.append("Proxy-Authorization: Basic "
						+ Base64Encoder.encodeAsString(credUser + ":" + credPasswd))
					.append(EOL);
		}
		command.append(EOL);

		send(out, command);
		
		String s = receiveLine(in);
		// An empty or one-word status line makes nextToken throw; this is logged and ends in the
		// same IOException as a non-2xx code.
		try {
			StringTokenizer st = new StringTokenizer(s);
			String protocol = st.nextToken();
			if (protocol.startsWith("HTTP")) {
				String code = st.nextToken();
				if (code.startsWith("2")) {
					// skip the remaining response headers
					while ((s = receiveLine(in)) != null
							&& s.length() != 0) {
						continue;
					}
					return;
				}
			}
		}
		catch (NoSuchElementException e) {
			log.debug(e);
		}
		throw new IOException("Invalid response from web proxy server: \"" + s + "\"");
	}
}
