package com.norsarix.comm.proxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the host name for the proxy to resolve instead of resolving it locally.
 */
public class ProxySOCKS4a extends ProxySOCKS4 {
	// an address of 0.0.0.x tells the server that the host name follows the user id
	private static final byte[] DUMMY_IP_ADDRESS = new byte[] {0, 0, 0, 1};

	/**
	 * The host name goes after the user id and ends with a zero byte.
	 */
	protected void writeField6(OutputStream command, String host) throws IOException {
		command.write(host.getBytes());
		command.write(0);
	}

	protected void writeField4(OutputStream command, String host) throws IOException {
		command.write(DUMMY_IP_ADDRESS);
	}

	protected String getProxyVersion() {
		return "4a";
	}
}
