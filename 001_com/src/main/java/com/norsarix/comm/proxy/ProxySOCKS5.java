/*
 * Opens a SOCKS 5 tunnel in up to three exchanges that share one reused buffer. First comes a
 * method greeting, then a username/password sub-negotiation when the server picks method 0x02.
 * Last comes a connect request that sends the host as a domain name, so the proxy resolves it.
 * Each reply is checked byte by byte, and any unexpected version or status throws IOException.
 */
package com.norsarix.comm.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProxySOCKS5 extends ProxyBase {

	protected void proxyConnect(Socket socket, String host, int port) throws java.io.IOException {
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();

		ByteArrayOutputStream command = new ByteArrayOutputStream();

		byte[] domain = host.getBytes();
		byte[] portRequest = new byte[] {(byte)(port >> 8), (byte)(port >> 0)};
		command.write(new byte[] {5});
		String user = getUser();
		// Offers two methods, 0x00 (none) and 0x02 (username/password), only when a non-blank user
		// is set; otherwise it offers 0x00 alone.
		if (user != null && user.trim().length() > 0) {
			command.write(new byte[] {2, 0x00, 0x02});
		}else {
			command.write(new byte[] {1, 0x00});
		}
		send(out, command);
		int version = receive(in);
		if (version != 5) {
			throw new IOException("Invalid return code from SOCKS 5.  Got " + version);
		}
		int auth = receive(in);
		if (auth == 0x02) {
			String passwd = getPassword();
			// Sub-negotiation version 1, followed by the length-prefixed user and password, each
			// length in a single byte.
			command.write(new byte[] {0x01, (byte)user.length()});
			command.write(user.getBytes());
			command.write(new byte[] {(byte)passwd.length()});
			command.write(passwd.getBytes());
			// written without logging, the request carries the password
			out.write(command.toByteArray());
			out.flush();
			command.reset();
			
			version = receive(in);
			if (version != 1) {
				throw new IOException("Invalid version 1 for authentication: Got " + version);
			}
			int status = receive(in);
			if (status != 0) {
				throw new IOException("Authentication failed with status: " + status);
			}
		}

		// Version 5, command 1 (connect), reserved 0, address type 3 (domain name); the name's
		// length goes in one byte.
		command.write(new byte[] {5, 1, 0, 3});
		command.write((byte)domain.length);
		command.write(domain);
		command.write(portRequest);
		send(out, command);
		
		version = receive(in);
		if (version != 5) {
			throw new IOException("Invalid return code from SOCKS 5.  Got " + version);
		}
		int status = receive(in);
		if (status != 0) {
			throw new IOException("Request rejected with status: " + status);
		}
		// The reply's reserved byte, read and discarded.
		receive(in);

		// skip the bound address and port of the reply
		int bytesToSkip = 0;
		int addrType = receive(in);
		// The bound address is 4 bytes for IPv4, 16 for IPv6, or a length byte plus a name, and
		// two port bytes follow, so type 0x03 with length 9 skips 11 bytes. Other types skip
		// nothing.
		switch (addrType) {
			case 0x01:
				bytesToSkip = 4 + 2 ;
				break;
			case 0x03:
				bytesToSkip = receive(in) + 2 ;
				break;
			case 0x04:
				bytesToSkip = 16 + 2 ;
				break;
		}
		for (int i = 0; i < bytesToSkip; i++) {
			if (receive(in) == -1) {
				throw new IOException("Connection failed.  Expecting " + bytesToSkip + " bytes");
			}
		}
	}

}
