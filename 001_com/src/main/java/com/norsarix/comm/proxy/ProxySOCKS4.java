/*
 * Opens a SOCKS 4 tunnel. A single request carries version 4, command 1 (connect), the port, a
 * four-byte address, a NUL-terminated user id and an optional trailing field. An eight-byte reply
 * follows, and its first two bytes must be 0 and 90. writeField4, writeField6 and getProxyVersion
 * are hooks: a subclass can swap the address for a placeholder and append the host name without
 * changing the exchange.
 */
package com.norsarix.comm.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class ProxySOCKS4 extends ProxyBase {

	protected void proxyConnect(Socket socket, String host, int port) throws java.io.IOException {
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();

		ByteArrayOutputStream command = new ByteArrayOutputStream();

		// The port goes high byte first: 8080 becomes 0x1F, 0x90.
		command.write(new byte[] {4, 1, (byte)(port >> 8), (byte)(port >> 0)});

		writeField4(command, host);

		String user = getUser();
		if (user != null && user.trim().length() > 0) {
			command.write(user.getBytes());
		}
		// The user id is NUL-terminated even when it is empty.
		command.write(0);

		writeField6(command, host);

		send(out, command);

		String proxyVersion = getProxyVersion();
		int version = receive(in);
		if (version != 0) {
			throw new IOException("Invalid return code from SOCKS " + proxyVersion + ".  Got " + version);
		}
		int status = receive(in);

		// 90 is the granted code; the known failure codes pick a message, and any status other
		// than 90 ends in an IOException.
		if (status != 90) {
			String message;
			switch (status) {
				case 91:
					message = "Request rejected or failed";
					break;
				case 92:
					message = "Request rejected because SOCKS server cannot connect to identd on the client";
					break;
				case 93:
					message = "Request rejected because the client program and identd report different user-ids";
					break;
				default:
					message = "Request to SOCKS " + proxyVersion + " rejected";
					break;
			}
			throw new IOException(message + ": " + status);
		}
		// The bound port and address are read only to consume the reply; their values are not
		// used.
		byte[] hostPort = new byte[2];
		if (receive(in, hostPort) == -1) {
			throw new IOException("Invalid response from SOCKS " + proxyVersion + " server.  Port expected");
		}
		byte[] hostAddress = new byte[4];
		if (receive(in, hostAddress) == -1) {
			throw new IOException("Invalid response from SOCKS " + proxyVersion + " server.  Host IP expected");
		}

		return;
	}

	/**
	 * Resolves the host locally and writes its raw address bytes; a host that cannot be resolved
	 * throws before anything is sent.
	 */
	protected void writeField4(OutputStream command, String host) throws IOException {
		command.write(InetAddress.getByName(host).getAddress());
	}

	protected void writeField6(OutputStream command, String host) throws IOException {
	}
	
	protected String getProxyVersion() {
		return "4";
	}

}
