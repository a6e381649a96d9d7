/*
 * Contract for a named proxy that is configured from a string map and then, given a socket already
 * connected to the proxy, negotiates a tunnel to a target host and port; the constants are that
 * map's keys.
 */
package com.norsarix.comm.proxy;

import com.norsarix.config.ConfigurationException;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public interface Proxy {
    public static final String PROXY_HOST = "proxyHost";
	public static final String PROXY_PORT = "proxyPort";
	public static final String PROXY_USER = "proxyUser";
	public static final String PROXY_PASSWD = "proxyPasswd";

    public String getName();

    public void configure(Map config, String name) throws ConfigurationException;

    public void connect(Socket socket, String host, int port) throws IOException;

    public String getHost();
    
    public int getPort();
}
