package com.norsarix.comm.http;

import com.norsarix.config.ConfigurationException;
import com.norsarix.util.QueryStringMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class implements HttpConnection interface. 
 * The HTTP(S) connection will be through an Apache HttpClient.
 * This implementation provides access to some of the HttpClient parameters.
 * Note that a different connection manager will be
 * setup for the different connections.   
 */
public class HttpConnectionApache extends HttpConnectionBase {

	/**
	 * All per-request state is kept per thread, so one configured instance can serve several
	 * threads at once. release() clears it again.
	 */
	private ThreadLocal url = new ThreadLocal();
	private ThreadLocal httpMethod = new ThreadLocal();
	
	private ThreadLocal cookies = new ThreadLocal();
	private ThreadLocal httpParams = new ThreadLocal();
	private ThreadLocal connectionManager = new ThreadLocal();
	private ThreadLocal certificateTrustFlags = new ThreadLocal();
	

	/**
	 * The configuration settings for HTTP connectivity
	 */
	protected void configure(Map config) throws ConfigurationException
	{
		// Setup values for the connection manager.
        try {
			// A fresh manager is made on every configure call. Since setup() reconfigures each
			// time, every thread works with its own manager.
			HttpConnectionManager httpConnectionManager = new SimpleHttpConnectionManager();
			connectionManager.set(httpConnectionManager);
			
			HttpConnectionManagerParams params = httpConnectionManager.getParams();
			String value;
			
			// set max connections per host
			value = (String) config.get("max_host_connections");
			// A blank or absent value keeps the HttpClient default. A non-numeric value reaches
			// the NumberFormatException handler below.
			if (value != null && value.trim().length() > 0) {
				params.setDefaultMaxConnectionsPerHost(Integer.parseInt(value));
			}
	
			// set max total connections
			value = (String) config.get("max_total_connections");
			if (value != null && value.trim().length() > 0) {
				params.setMaxTotalConnections(Integer.parseInt(value));
			}
	
			// set the socket timeout
			params.setSoTimeout(getIntParam(config, SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT));
	
			// set TCP_NODELAY parameter - refer to Javadoc for more details
			value = (String) config.get("tcp_nodelay");
			if (value != null && value.trim().length() > 0) {
				// Boolean.valueOf gives true only for "true", in any case. Any other text turns
				// the option off.
				params.setTcpNoDelay(Boolean.valueOf(value));
			}
	
			// set the socket send buffer size - refer to Javadoc for more details
			value = (String) config.get("so_sndbuf");
			if (value != null && value.trim().length() > 0) {
				params.setSendBufferSize(Integer.parseInt(value));
			}
			
			// set the socket receive buffer size - refer to Javadoc for more details
			value = (String) config.get("so_rcvbuf");
			if (value != null && value.trim().length() > 0) {
				params.setReceiveBufferSize(Integer.parseInt(value));
			}
			
			// set linger on close behaviour - refer to Javadoc for more details
			value = (String) config.get("so_linger");
			if (value != null && value.trim().length() > 0) {
				params.setLinger(Integer.parseInt(value));
			}
			
			// set the timeout for establishing a connection
			params.setConnectionTimeout(getIntParam(config, CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT));
			
			//Determine whether the connection is stale
			value = (String) config.get("stale_connection_check");
			if (value != null && value.trim().length() > 0) {
				params.setStaleCheckingEnabled(Boolean.valueOf(value));
			}
			
			// certificate trust flags value
			certificateTrustFlags.set(new Short(
					getShortParam(config, CERTIFICATE_TRUST_FLAGS, DEFAULT_CERTIFICATE_TRUST_FLAGS) ) );
        }
        catch (NumberFormatException e) {
        	// Only the plain parse calls above end up here. getIntParam and getShortParam throw
        	// ConfigurationException themselves.
        	throw new ConfigurationException("Parameter is not a integer: "+e.getMessage());
        }
	}


	/**
	 * Setup the HttpMethod object (GetMethod or PostMethod)
	 * @param uUrl URL of the target host
	 */
	protected void setup(URL uUrl) 
	{
		// The full URL is kept for createHostConfiguration, because the method object only
		// receives the path.
		url.set(uUrl);

		// set the method
		HttpMethodBase m;
		if( usePost() ) 
		{ 
        	m = new PostMethod( uUrl.getFile() );
        } else { 
        	m = new GetMethod( uUrl.getFile() );
        }
    
        httpMethod.set(m);
	}

	/**
	 * Add a cookie that belongs to this connection
	 * 
	 * @param domain domain of the connection
	 * @param path path of the connection
	 * @param expires expiration date of the cookie
	 * @param key name of the cookie
	 * @param value value of the cookie
	 */
	public void addCookie(String domain, String path, Date expires, String key, String value) {
		// Cookies collected here are loaded into the HttpClient state that process() creates.
		Collection cookies = (Collection)this.cookies.get();
		if ( cookies == null ) {
			cookies = new Vector();
			this.cookies.set(cookies);
		}
		Cookie cookie = new Cookie(domain, key, value, path, expires, false);
		cookies.add(cookie);
	}	

	/**
	 * Add an header for the HTTP request
	 * 
	 * @param key name of the header
	 * @param value value of the header
	 */
	public void setRequestHeader(String key, String value) {
		// setup() must have run on this thread first. Otherwise there is no method object and this
		// throws NullPointerException.
		HttpMethodBase m = (HttpMethodBase) httpMethod.get();
		m.setRequestHeader(key, value);
	}

	/**
	 * Set parameters to the HTTP request
	 * 
	 * @param key name of the parameter
	 * @param value value of the parameter
	 */
	public void addParameter(String key, String value) {
		HttpMethodBase m = (HttpMethodBase) httpMethod.get();
		// POST parameters go straight into the request body. For GET, or before setup(), they are
		// gathered and become the query string in process().
		if ( m instanceof PostMethod ) {
			((PostMethod)m).addParameter(key, value);
		} else {
			Collection params = (Collection)httpParams.get();
			if ( params == null ) {
				params = new Vector();
				httpParams.set(params);
			}
			params.add(new NameValuePair(key, value));
		}
	}

	/**
	 * Get GET/POST parameters
	 * 
	 * @return GET/POST parameters as a map
	 */
	public Map getParameters() {
		HttpMethodBase m = (HttpMethodBase) httpMethod.get();
		NameValuePair[] params;
		if ( m instanceof PostMethod ) {
			params = ((PostMethod) m).getParameters();
		} else {
			Collection queryParams = (Collection)httpParams.get();
			// If no GET parameters were added, the result is an empty map. Parameters present only
			// in the URL's own query string are not included.
			params = queryParams != null ? (NameValuePair[]) queryParams.toArray(new NameValuePair[queryParams.size()]) : new NameValuePair[0];
		}
		Map map = new QueryStringMap();
		for(int i =0; i<params.length; i++)
		{
			map.put(params[i].getName(), params[i].getValue());
		}
		return map;
	}

	/**
	 * Create a new instance of HostConfiguration.  This function will read the URL
	 * for the HTTP(S) request and setup the protocol, host, port and proxy settings
	 * @return HostConfiguration - the necessary settings for the next http request
	 */
	private HostConfiguration createHostConfiguration()
	{
		URL url = (URL) this.url.get();
		String protocol = url.getProtocol();
		String host = url.getHost();
		int port = getPort(url);
		ProtocolSocketFactory factory;
		// Set by configure(). setup() runs configure on this thread, so the value is present once
		// setup has completed without a configuration error.
		Short certFlags = (Short) certificateTrustFlags.get();
		// The scheme match ignores case. Every non-https scheme gets the plain socket factory, and
		// both factories receive this thread's proxy.
		if (protocol.equalsIgnoreCase("https"))
			factory = new ConfigurableSSLProtocolSocketFactory(getProxy(), certFlags.shortValue());
		else
			factory = new NoOpProtocolSocketFactory(getProxy());
		HostConfiguration hostConfig = new HostConfiguration();
		// The protocol is built per request around this thread's socket factory. That way proxy
		// and trust settings belong to this connection only.
		hostConfig.setHost(host, port, new Protocol(protocol, factory, port));
		return hostConfig;
	}

	/**
	 * Create and initialize a new instance of HttpClient based on the current connetion parameters.
	 * @return HttpClient - for the HTTP(S) connection.
	 * @exception HttpConnectionException - Thrown if connection errors occurred 
	 */
	protected HttpClient createHttpClient() throws HttpConnectionException 
	{
		HttpConnectionManager httpConnectionManager = (HttpConnectionManager)connectionManager.get();
		// Show parameters
		if ( log.isDebugEnabled() )
		{
			HttpConnectionManagerParams params = httpConnectionManager.getParams();
			StringBuffer buf = new StringBuffer("\nHttpConnectionApache connection parameters:");
			buf.append("\n\tmax_host_connections: ").append(params.getDefaultMaxConnectionsPerHost());
			buf.append("\n\tmax_total_connections: ").append(params.getMaxTotalConnections());
			buf.append("\n\tso_timeout: ").append(params.getSoTimeout());
			buf.append("\n\ttcp_nodelay: ").append(params.getTcpNoDelay());
			buf.append("\n\tso_sndbuf: ").append(params.getSendBufferSize());
			buf.append("\n\tso_rcvbuf: ").append(params.getReceiveBufferSize());
			buf.append("\n\tso_linger: ").append(params.getLinger());
			buf.append("\n\tconnection_timeout: ").append(params.getConnectionTimeout());
			buf.append("\n\tstale_connection_check: ").append(params.isStaleCheckingEnabled());
			buf.append("\n\tcertificate_trust_flags: ").append(certificateTrustFlags.get());
			log.debug(buf.toString());
		}
		// Create an Apache HttpClient on the connection manager. Cookies are handled in compatibility mode.
        HttpClient httpClient = new HttpClient(httpConnectionManager);
        
        // Add cookies
		Collection cookies = (Collection) this.cookies.get();
		// The compatibility cookie policy is set only when cookies were added.
		if ( cookies != null ) {
			HttpMethodParams params = httpClient.getParams();
			params.setCookiePolicy("compatibility");
			HttpState state = httpClient.getState();
			Iterator iter = cookies.iterator();
			while (iter.hasNext()) {
				state.addCookie((Cookie) iter.next());
			}
		}
		
		return httpClient;
	}
	
	/**
	 * This function establishes the HTTP connection, send the request and get the response.
	 * @return InputStream - the input stream of the HTTP GET/POST response
	 * @exception HttpConnectionException - Thrown if connection errors occurred - based on the error code
	 * 		DNS error:					java.net.UnknownHostException
	 * 		IP connection error:		java.net.SocketException
	 * 		TLS error:					javax.net.ssl.SSLException
	 * 		HTTP error - request:		java.io.IOException
	 * 		HTTP error - response:		java.io.IOException
	 */
	public InputStream process() throws HttpConnectionException 
	{
		// Turn off the DEBUGGING content logger
		Logger.getLogger("httpclient.wire.content").setLevel(Level.OFF);
		
		// setup() must have run on this thread before process().
		HttpMethodBase m = (HttpMethodBase) httpMethod.get();
		
		// Fill in query strings if they exist.
		Collection params = (Collection)httpParams.get();
		if( params != null )
		{
			NameValuePair[] qs = (NameValuePair[]) params.toArray(new NameValuePair[params.size()]);
			// This replaces any query string taken from the URL in setup().
			m.setQueryString(qs);
		}
		
		// Send the request using the new connection
		try
		{
			// Create the connection
			HttpClient httpClient = createHttpClient();
			// Send the request and get the response
			httpClient.executeMethod(createHostConfiguration(), m);
		}
		catch (UnknownHostException e)	{
			// These subclass catches must stay ahead of the IOException catch, or Java rejects
			// them as unreachable.
			throw new HttpConnectionException(HttpConnectionException.ERR_DNS, e);
		}
		catch (SocketException e)	{
			throw new HttpConnectionException(HttpConnectionException.ERR_OPEN, e);
		}
		catch (SSLException e)	{
			throw new HttpConnectionException(HttpConnectionException.ERR_TLS_OPEN, e);
		}	 
		catch (IOException e)	{
			throw new HttpConnectionException(HttpConnectionException.ERR_REQUEST, e);
		}
			
		// Read the response and get the input stream.	
		try
		{
			// The stream still reads from the open connection. Call release() only after the
			// caller has consumed it.
			return m.getResponseBodyAsStream();
		}
		catch (IOException e)	{
			throw new HttpConnectionException(HttpConnectionException.ERR_RESPONSE, e);
		}
	}


	/**
	* Scan the headers of the response to get the session id of this connection
	*
	* @return String session id of the HTTP connection
	*/
	public String getSessionID()
	{
		HttpMethodBase m = (HttpMethodBase) httpMethod.get();
		// Only the first Set-Cookie header is examined, and the cookie name match ignores case.
		// Returns null when no matching element is found.
		Header cookieHeader = m.getResponseHeader("Set-Cookie");
		if ( cookieHeader != null ) {
			HeaderElement[] headerElements = cookieHeader.getElements();
			for( int i=0; i<headerElements.length; ++i ) {
				if (headerElements[i].getName().equalsIgnoreCase(J2EE_COOKIE_SESSION_ID)) {
					return headerElements[i].getValue();
				}
	    	}
		}
		return null;
	}

	/**
	 * Close the HTTP connection
	 */
	public void release() 
	{
		// A second call finds no method and only clears the remaining state.
		HttpMethodBase m = (HttpMethodBase) httpMethod.get();
		if( m != null)
		{
			m.releaseConnection();
			httpMethod.set(null);
		}
		// Every per-thread value is cleared, so a reused thread starts empty on its next setup().
		url.set(null);
		httpParams.set(null);
		cookies.set(null);
		HttpConnectionManager httpConnectionManager = (HttpConnectionManager) connectionManager.get();
		if (httpConnectionManager != null) {
			httpConnectionManager.closeIdleConnections(0);
		}
		connectionManager.set(null);
		certificateTrustFlags.set(null);
		super.release();
	}
}
