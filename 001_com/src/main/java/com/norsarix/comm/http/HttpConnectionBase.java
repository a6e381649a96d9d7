package com.norsarix.comm.http;

import com.norsarix.comm.proxy.Proxy;
import com.norsarix.comm.proxy.ProxyFactory;
import com.norsarix.config.ConfigurationException;
import com.norsarix.util.StringConversion;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class implements HttpConnection interface. It provide common access
 * to switch between HTTP and HTTPS and non-tunneled and tunneled connections
 */
public abstract class HttpConnectionBase implements HttpConnection {

    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected final Logger log = Logger.getLogger(this.getClass());

    /**
     * Filled per thread by setup(). release() clears proxy, usePost and httpParams.
     */
    private ThreadLocal proxy = new ThreadLocal();
    private ThreadLocal usePost = new ThreadLocal();
    private ThreadLocal httpParams = new ThreadLocal();
	private ThreadLocal url = new ThreadLocal();

    /**
     * Shared by all threads. It is set once by configure(Map, String) and merged with session
     * parameters in setup().
     */
    private Map config = null;

    private String name = null;

	public static final String SOCKET_TIMEOUT = "so_timeout";
	public static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	public static final String CONNECTION_TIMEOUT = "connection_timeout";
	public static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
	public static final String ACCEPT_UNTRUSTED_CERTIFICATES = "accept_untrusted_certificates";
	public static final String CERTIFICATE_TRUST_FLAGS = "certificate_trust_flags";
	public static final short DEFAULT_CERTIFICATE_TRUST_FLAGS = 15;
	public static final String MAX_RETRIES = "max_retries";
	public static final String RETRY_DELAY = "retry_delay";
	/**
	 * The session cookie name can be overridden by this JVM system property, which is read once
	 * when the class loads.
	 */
	public static final String J2EE_COOKIE_SESSION_ID = System.getProperty("org.apache.catalina.JSESSIONID",
			"JSESSIONID");

	public String getName()
	{
		return name;
	}
	/**
	 * Extract integer parameter for the Map
	 */
	protected int getIntParam(Map map, String key, int defaultValue)
		throws ConfigurationException
	{
		// A null map, as when setup() had no session parameters, yields the default. A present but
		// empty value fails to parse.
		if ( map == null ) return defaultValue;
		String value = null;
		try
		{
			int i = defaultValue;
			value = (String) map.get(key);
			if (value != null) {
				i = Integer.parseInt(value);
			}
			// Zero is accepted; only negative values are rejected.
			if ( i<0 )
			{
				throw new ConfigurationException("Parameter "+key+" can not be negative: "+i);
			}
			return i;
		}
		catch (NumberFormatException e)		
		{
			throw new ConfigurationException("Unable to parse "+key+": "+value);
		}
	}
	/**
	 * Extract short parameter for the Map
	 */
	protected short getShortParam(Map map, String key, short defaultValue)
		throws ConfigurationException
	{
		if ( map == null ) return defaultValue;
		String value = null;
		try
		{
			short s = defaultValue;
			value = (String) map.get(key);
			if (value != null) {
				s = Short.parseShort(value);
			}
			if ( s<0 )
			{
				throw new ConfigurationException("Parameter "+key+" can not be negative: "+s);
			}
			return s;
		}
		catch (NumberFormatException e)		
		{
			throw new ConfigurationException("Unable to parse "+key+": "+value);
		}
	}

	/**
	 * Abstract method to allow implementations to configure 
	 * its parameters
	 * @param config - the parameters
	 */
	abstract protected void configure(Map config) throws ConfigurationException;

	/*
	 * This method will perform the required transformations before the 
	 * abstract configure(Map) method of the subclasses
	 */
	private void doConfigure(Map param) throws ConfigurationException
	{
		// Transform parameters.
		// Change ACCEPT_UNTRUSTED_CERTIFICATES to CERTIFICATE_TRUST_FLAGS - two are mutually exclusive
		String acceptUntrustedCertificates = (String) param.get(ACCEPT_UNTRUSTED_CERTIFICATES);
		// The boolean option is rewritten into trust flags: true gives
		// DEFAULT_CERTIFICATE_TRUST_FLAGS, anything else gives 0.
		if( acceptUntrustedCertificates != null )
		{
			String certificateTrustFlags = (String) param.get(CERTIFICATE_TRUST_FLAGS);
			if( certificateTrustFlags != null )
			{
				throw new ConfigurationException("Either "+ACCEPT_UNTRUSTED_CERTIFICATES+" or "+CERTIFICATE_TRUST_FLAGS+" can not defined, not both");
			}
			else
			{
				// A copy is made so the caller's map, which may be the shared config, stays
				// unchanged.
				Map updatedConfig = new HashMap(param);
				certificateTrustFlags = String.valueOf( StringConversion.isTrue(acceptUntrustedCertificates) ? DEFAULT_CERTIFICATE_TRUST_FLAGS : 0 );
				updatedConfig.remove(ACCEPT_UNTRUSTED_CERTIFICATES);
				updatedConfig.put(CERTIFICATE_TRUST_FLAGS, certificateTrustFlags);
				param = updatedConfig;
			}
		}
		configure(param);
	}

	/**
	 * Save the configuration settings for later use
	 */
	public final void configure(Map config, String name) throws ConfigurationException
	{
		this.config = config;
		this.name = name;
		// configure runs on the calling thread, so its per-thread values exist only there. setup()
		// repeats it on every use.
		doConfigure(config);
	}

	/**
	 * Abstract method to provide subclass an 'setup' analog function
	 * @param url the URL of the HTTP(S) connection
	 */
	abstract protected void setup(URL url);

    /**
	 * Setup the HTTP connection
	 * @param uUrl URL of the target host
     * @param p the proxy server. null to use the system proxy
     * @param usePost if true if a POST method is used
     * @param params session specific parameters merged over the configuration, may be null
 	 */
	public final void setup(URL uUrl, Proxy p, boolean usePost, Map params)
	{
		// Retrieve the system proxy if none was given
		if ( p == null )
			try {
				// The lookup happens only when no proxy was given. A failed lookup leaves p null,
				// which means a direct connection.
				p = ProxyFactory.getSystemProxy(uUrl.toURI());
			} catch (ConfigurationException e) {
				log.warn("Error in proxy configuration. No proxy used.", e);
			} catch (URISyntaxException e) {
				log.warn("Malformed URL. No proxy used.", e);
			}
		
		proxy.set(p);
		
		//Debug proxy settings.
        if ( log.isDebugEnabled() )
		{
			Proxy pro = (Proxy)proxy.get();
			log.debug("Proxy Settings: "+pro);
		}
        
        //Handle Session specific configuration
		try
		{
			if( params != null )
			{
				// Merge the config and the session specific config
				Map userConfig = new HashMap(config);
				userConfig.putAll(params);
				doConfigure(userConfig);
				// execute() reads max_retries and retry_delay only from this merged map. Without
				// session parameters, the defaults of 0 retries and 5000 ms apply.
				httpParams.set(userConfig);
			}
			else
			{
				doConfigure(config);
				httpParams.set(null);
			}
		}
		catch( ConfigurationException e )
		{
			// The error is logged, the default configuration is applied, and setup still completes.
			log.warn("Configuration error.  Using default", e);
			httpParams.set(null);
			try
			{
				doConfigure(config);
			}
			catch( ConfigurationException ce )
			{
				log.warn("Default configuration error.", ce);
			}
		}

		// This must be set before the subclass setup below, which reads usePost().
		this.usePost.set(new Boolean(usePost));

		this.url.set(uUrl);

		// Call the setup method of the subclass.
		setup(uUrl);
			
	}
	
	/**
	 * Setup the HTTP connection without session specific parameters
	 * @param url the URL of the HTTP(S) connection
	 */
	public final void setup(URL url, Proxy p, boolean usePost)
	{
		setup(url, p, usePost, null);
	}


	/**
	 * Return the usePost flag
	 * @return boolean - the usePost flag
	 */
	protected boolean usePost() {
		// Throws NullPointerException if setup() has not run on this thread.
		return ((Boolean)usePost.get()).booleanValue();
	}

	/**
	 * Return socket port on which this connection could be created.
	 * It's either the proxy port or the port of the URL
	 * @return int - the port
	 */
	protected int getSocketPort(URL url)
	{
		Proxy proxy = getProxy();
	    // With a proxy, the socket goes to the proxy and the URL host is reached through
	    // tunnelSetup.
	    return proxy != null ? proxy.getPort() : getPort(url);
	}

	/**
	 * Return socket host on which this connection could be created.
	 * It's either the proxy host or the host of the URL
	 * @return String - the host
	 */
	protected String getSocketHost(URL url)
	{
		Proxy proxy = getProxy();
	    return proxy != null ? proxy.getHost() : url.getHost();
	}

	/**
     * Send a HTTP CONNECT commands to the server (if we are going through a proxy server)
	 * @exception IOException Thrown if any IO error occurred while getting connected to the proxy and sending the command to it
	 */
	protected void tunnelSetup(Socket socket, URL url) throws IOException
	{
		Proxy proxy = getProxy();
		if (proxy != null) {
			int port = getPort(url);
			String host = url.getHost();
			proxy.connect(socket, host, port);
		}
	}

	/**
	 * Return the Proxy setting of this connection
	 * @return Proxy 
	 */
	protected Proxy getProxy()
	{
		return ((Proxy)proxy.get());
	}
	
	/**
	 * Return port from URL.  If no port is defined in URL,
	 * then default port is returned (443 for https, 80 for http)
	 * @param url URL containing port
	 * @return int port number
	 */
	protected int getPort(URL url)
	{
		// getPort() returns -1 when the URL names no port. Schemes other than http and https keep
		// -1.
		int myport = url.getPort();
		if (url.getProtocol().equalsIgnoreCase("https"))
			return myport < 0 ? 443 : myport;
		if (url.getProtocol().equalsIgnoreCase("http"))
			return myport < 0 ? 80 : myport;
		return myport;
	}

	/**
	 * Abstract method to provide subclass an 'execute' analog function
	 * @return InputStream A binary stream with server's response
	 * @exception HttpConnectionException if a communication error occurs 
	 */
	abstract protected InputStream process() throws HttpConnectionException;

	/**
	 * Set the session id of the connection
	 *
	 * @param id session id of the HTTP connection
	 */
	public void setSessionID(String id) {
		URL uAuthURL = (URL)this.url.get();
		// The cookie is scoped to the host and path of the setup URL and has no expiry. setup()
		// must have run first.
		addCookie(uAuthURL.getHost(), uAuthURL.getPath(), null, J2EE_COOKIE_SESSION_ID, id);
	}	

	/**
	 * Execute the HTTP protocol - POST or GET
	 * @return InputStream A binary stream with server's response
	 * @exception HttpConnectionException if a communication error occurs 
	 */
	public final InputStream execute() throws HttpConnectionException 
	{
		HttpConnectionException httpException;
		// The defaults are no retries and 5000 ms between attempts.
		int max_retries = 0;
		// Set the retry parameters.
		int retryDelay = 5000;
		try
		{
			Map map = (Map)httpParams.get();
			max_retries = getIntParam(map, MAX_RETRIES, max_retries);
			retryDelay = getIntParam(map, RETRY_DELAY, retryDelay);
		}
		catch( ConfigurationException e )
		{
			throw new HttpConnectionException(HttpConnectionException.ERR_CONFIG, e);
		}

		// Loop for the retries.
		for(int retry = 0; ; ) 
		{
			try 
			{
				return process();
			}
			catch ( HttpConnectionException e)
			{
				httpException = e;
				// Delay if more retries left
				try {
					if( retry < max_retries ) 
					{
						log.error(e.getErrorDescription()+": Retry "+(retry+1)+" of "+max_retries+" in "+retryDelay+" milliseconds", e);
						Thread.sleep(retryDelay);
					}
				}
				catch( InterruptedException ex ) 
				{
					// An interrupted wait ends the retries with the last failure.
					throw httpException;
				}
			}

			// The post-increment compares the count from before this failure.
			if (retry++ >= max_retries)
				throw httpException;
		}
	}

	/**
	 * Clear the per-thread connection state
	 */
	 public void release() 
	{
		proxy.set(null);
		usePost.set(null);
		httpParams.set(null);
	}

	/**
	 * Closes a socket that failed while being set up; null is skipped and a close error ignored.
	 */
	static void closeQuietly(Socket s) {
		if (s == null) return;
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
