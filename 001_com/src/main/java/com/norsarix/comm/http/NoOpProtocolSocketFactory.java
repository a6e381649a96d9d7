/*
 * Gives Commons HttpClient plain sockets, optionally routed through a Proxy. With a proxy, every
 * socket connects to the proxy's host and port, and tunnelSetup then asks the proxy to connect on
 * to the requested host and port. Without a proxy, the requested host and port are dialed
 * directly. Each createSocket variant closes the socket and rethrows the IOException when setup
 * after creation fails.
 */
package com.norsarix.comm.http;

import com.norsarix.comm.proxy.Proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class NoOpProtocolSocketFactory implements ProtocolSocketFactory {
	
	/**
	 * Null means connect directly.
	 */
	protected Proxy _proxy = null;

    public NoOpProtocolSocketFactory(Proxy proxy) {
    	_proxy = proxy;
    }
    
    private String getHost(String host) {
    	return (_proxy != null ? _proxy.getHost() : host);
    }
    
    private int getPort(int port) {
    	return (_proxy != null ? _proxy.getPort() : port);
    }
    
    /**
     * Runs after the TCP connection exists and receives the real target, not the proxy address.
     */
    protected void tunnelSetup(Socket socket, String host, int port) throws IOException {
    	if (_proxy != null) {
    		_proxy.connect(socket, host, port);
    	}
    }
    
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		
		// This constructor connects at once, bound to the given local address and port.
		Socket socket = new Socket(getHost(host), getPort(port), clientHost, clientPort);
		try {
			tunnelSetup(socket, host, port);
		} catch (IOException e) {
			HttpConnectionBase.closeQuietly(socket);
			throw e;
		}
		return socket;
	}

	/**
	 * Negative values in params leave the socket's defaults. A linger of 0 turns lingering off,
	 * and 5 turns it on for 5 seconds. A negative connection timeout means a connect call with no
	 * timeout argument. Options are set before bind and connect, and the catch also covers
	 * failures while setting them.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		
        Socket socket = new Socket();
        try {
        int soTimeout = params.getSoTimeout();
        if (soTimeout >= 0) {
            socket.setSoTimeout(soTimeout);
        }
        socket.setTcpNoDelay(params.getTcpNoDelay());
        int sndBufSize = params.getSendBufferSize();
        if (sndBufSize >= 0) {
            socket.setSendBufferSize(sndBufSize);
        }
        int rcvBufSize = params.getReceiveBufferSize();
        if (rcvBufSize >= 0) {
            socket.setReceiveBufferSize(rcvBufSize);
        }
        int linger = params.getLinger();
        if (linger >= 0) {
            socket.setSoLinger(linger > 0, linger);
        }
        SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
        SocketAddress remoteaddr = new InetSocketAddress(getHost(host), getPort(port));
        socket.bind(localaddr);
        int connectionTimeout = params.getConnectionTimeout();
        if (connectionTimeout >= 0) {
            socket.connect(remoteaddr, connectionTimeout);
        } else {
            socket.connect(remoteaddr);
        }
		tunnelSetup(socket, host, port);
        } catch (IOException e) {
            HttpConnectionBase.closeQuietly(socket);
            throw e;
        }
        return socket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		
		Socket socket = new Socket(getHost(host), getPort(port));
		try {
			tunnelSetup(socket, host, port);
		} catch (IOException e) {
			HttpConnectionBase.closeQuietly(socket);
			throw e;
		}
        return socket;
	}
}
