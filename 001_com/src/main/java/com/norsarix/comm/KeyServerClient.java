package com.norsarix.comm;

import com.norsarix.comm.http.HttpConnection;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.http.HttpConnectionFactory;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.config.ConfigurationException;
import com.norsarix.io.BoundedInputStream;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.util.URLCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Client for the key server servlet
 */
public class KeyServerClient {
	
	/**
	 * include RCS ID in binary
	 */
	public static final String Ident =
	 	"$Id: KeyServerClient.java,v 1.22.18.9 2016/04/25 17:19:08 builder Exp $";
			
	private final static Logger log = Logger.getLogger(KeyServerClient.class);

    private static final int RPC_STATE_OPENING_ENVELOPE  = 2;    
    private static final int RPC_STATUS_VALID            = 1;
    private static final int RPC_STATUS_SERVER_ERROR     = 4;
    
    public static final String KEYSERVER_PATH              = "/keyserver/keyserver";
    public static final String KEYSERVER_PATH_SEND         = "/keyserver/keyserver";
    public static final String KEYSERVER_PATH_OPEN         = "/keyserver/keyserver";
    public static final String KEYSERVER_PATH_ABORT        = "/keyserver/keyserver/abort";
    public static final String KEYSERVER_PATH_GETVERSION   = "/keyserver/keyserver";
    public static final String KEYSERVER_PATH_GETTEXT      = "/keyserver/keyserver";
    public static final String KEYSERVER_PATH_GETINFO      = "/keyserver/getinfo";
    public static final String KEYSERVER_PATH_SETINFO      = "/keyserver/setinfo";
    public static final String KEYSERVER_PATH_LOGIN        = "/keyserver/Login";
    
    public static final String KEYSERVER_PATH_GET_ENROLL_PARAMS       = "/keyserver/registration/get-enroll-params";
    public static final String KEYSERVER_PATH_ENROLL_USER             = "/keyserver/registration/enroll";
    public static final String KEYSERVER_PATH_SIGN_BCE_CONFIG         = "/keyserver/checkbce/getSign";
    public static final String KEYSERVER_PATH_VERIFY_BCE_CONFIG       = "/keyserver/checkbce/getPublicKey";
    public static final String KEYSERVER_PATH_GET_AUTH_INFO           = "/keyserver/saml/get-auth-info";
    public static final String KEYSERVER_PATH_GET_SESSION_STATUS      = "/keyserver/saml/get-session-status";
    public static final String KEYSERVER_PATH_SAML_REDIRECT           = "/keyserver/saml/saml-resp";
    
    private HttpConnection post = null;
    private Map response = null;
    private URL authURL = null;
    private String sessionId = null;

    private static Set UTF8Encoded = new HashSet();
    
    static {
        UTF8Encoded.add("statusMsg");
    }
    private static final long MAX_KEYSERVER_RESPONSE = 1024*1024; // limit maximum response size
    
	/**
	   *  Construct the client
	   */
	public KeyServerClient(String keyserverHost, Proxy proxy, File httpConfigFile, Map parameters, String keyserverPath) 
	throws KeyServerException  {
        try {
            URL keySerURL = getKeyserverURL(keyserverHost, keyserverPath);
            this.setURL(keySerURL, proxy, httpConfigFile, parameters, keyserverPath);
        }
        catch(MalformedURLException ex) {
            throw new KeyServerException ("Malformed URL: " + keyserverHost + keyserverPath);
        }
	}

	/**
	   *  Construct the client
	   */
	public KeyServerClient(String keyserverHost, Proxy proxy, File httpConfigFile, String keyserverPath) 
	throws KeyServerException  {
        this(keyserverHost, proxy, httpConfigFile, null, keyserverPath);
	}

    /**
       *  Construct the client
       */
    public KeyServerClient(String keyserverHost, Proxy proxy, String keyserverPath) 
    throws KeyServerException  {
        this(keyserverHost, proxy, null, null, keyserverPath);
    }
    
    /**
       *  Construct the client
       */
    public KeyServerClient(String keyserverHost, Proxy proxy, Map parameters, String keyserverPath) 
    throws KeyServerException  {
        this(keyserverHost, proxy, null, parameters, keyserverPath);
    }
    
    
    /**
     *  Construct the client
     */
    public KeyServerClient(String keyserverHost, Proxy proxy, File httpConfigFile) 
    throws KeyServerException  {
        this(keyserverHost, proxy, httpConfigFile, KEYSERVER_PATH);
    }

	/**
	  *  Construct the client
	  */
	public KeyServerClient(URL keyserverURL, Proxy proxy, File httpConfigFile, Map parameters, String keyserverPath) 
	throws KeyServerException {
        this.setURL(keyserverURL, proxy, httpConfigFile, parameters, keyserverPath);
	}
	
	/**
	  *  Construct the client
	  */
	public KeyServerClient(URL keyserverURL, Proxy proxy, File httpConfigFile) 
	throws KeyServerException {
        this(keyserverURL, proxy, httpConfigFile, KeyServerClient.KEYSERVER_PATH);
	}
	
	/**
	  *  Construct the client
	  */
	public KeyServerClient(URL keyserverURL, Proxy proxy, File httpConfigFile, String keyserverPath) 
	throws KeyServerException {
        this(keyserverURL, proxy, httpConfigFile, null, keyserverPath);
	}
	
	/**
	  *  Construct the client
	  */
	public KeyServerClient(URL keyserverURL, Proxy proxy, Map parameters, String keyserverPath) 
	throws KeyServerException {
        this(keyserverURL, proxy, null, parameters, keyserverPath);
	}
	
	/**
	   *  Construct the client
	   *
	 * @param keyserverHost
	   */
	public KeyServerClient(String keyserverHost, Proxy proxy) throws KeyServerException {
		this(keyserverHost, proxy, (String)null);
	}
	
	/**
	   *  Construct the client
	   *
	 * @param keyserverURL
	   */
	public KeyServerClient(URL keyserverURL, Proxy proxy) throws KeyServerException {
		this(keyserverURL, proxy, (File)null);
	}

	/**
	   * Build a URL from host[:port], choosing http for ports whose value modulo 1000
	   * is 80 (as PostXUtil.getScheme) and https otherwise.
	   *
	   * @param keyserver host with optional port
	   * @throws MalformedURLException
	   */
    public static String toURL(String keyserver) throws MalformedURLException {
        String url = null;
        if (keyserver != null) {
            // get port number from URL and detect protocol
            int portIndex = keyserver.lastIndexOf(':');
            if (portIndex != -1) {
                String port = keyserver.substring(portIndex + 1);
                try {
                    int portValue = Integer.parseInt(port);
                    String protocol = ((portValue % 1000) == 80)?"http":"https";
                    url = protocol+"://"+keyserver;
                }
                catch(Exception e) {
                    throw new MalformedURLException("Malformed URL: "+keyserver);
                }
            }
            else {
                // no port number. Assume default port
                url = "https://"+keyserver;
            }
        }
        return url;
    }
    
    private URL getKeyserverURL(String keyserverHost, String keyserverPath) throws MalformedURLException {
        URL url = null;
        try {
            // first we'll try to construct full URL from keyserverHost and keyserverPath
            url = new URL(keyserverHost + keyserverPath);
        }
        catch(MalformedURLException e) {
            // keyserverHost contains only hostname:port and we shell append default path 
            String protocol = toURL(keyserverHost);
            url = new URL(protocol + keyserverPath);
        }
        return url;
    }

    
    private void setURL(URL keyserverURL, Proxy proxy, File httpConfigFile, Map parameters, String keyserverPath) throws KeyServerException {
        try {
            post = HttpConnectionFactory.getInstance(null, httpConfigFile);
        }
        catch(ConfigurationException e) {
            throw new KeyServerException("Invalid HTTP connection configuration", e);
        }
        
        String protocol = keyserverURL.getProtocol();
        String host = keyserverURL.getHost();
        int port = keyserverURL.getPort();
        if (port <0 && protocol!=null) {
            // get default port
            if (protocol.equals("https")) {
                port = 443;
            }
            else if (protocol.equals("http")) {
                port = 80;
            }
        }
        try {
            authURL = new URL(protocol, host, port, keyserverPath);
        }
        catch(MalformedURLException e) {
            log.error(e);
            authURL = keyserverURL;
        }
        post.setup(authURL, proxy, true, parameters);
    }

    
	/**
	   * Add a protocol cookie
	   * 
	   * @param name cookie name
	   * @param value cookie value
	   */
	public void addCookie(String name, String value) {
        // FIXME: domain and path should be configurable
        post.addCookie(this.authURL.getHost(), this.authURL.getPath(), null, name, value);
	}  
	
	/**
	   * Add a POST parameter to the request
	   * 
	   * @param key - parameter name
	 * @param value - parameter value
	   */
	public void addParameter(String key, String value) {
        post.addParameter(key, value);
	}

	/**
	   * Add a POST parameter to the request
	   * 
	   * @param key - parameter name
	 * @param value - parameter value
	   */
	public void addParameter(String key, int value) {
		addParameter(key, Integer.toString(value));
	}

	/**
	   * Add a POST parameter to the request
	   * 
	   * @param key - parameter name
	 * @param value - parameter value
	   */
	public void addParameter(String key, long value) {
		addParameter(key, Long.toString(value));
	}

	/**
	   * Add a POST parameter to the request
	   * 
	   * @param key - parameter name
	 * @param value - parameter value
	   */
	public void addParameter(String key, boolean value) {
		addParameter(key, Boolean.toString(value));
	} 
	
	/**
	   * Add parameters to the request
	   * 
	 * @param map - name / value pairs of strings,
	 *   entries with a null name are ignored
	   */
	public void addParameters(Map map) {
		Iterator iter= map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry mapEntry =(Map.Entry)iter.next();
			String key = (String)mapEntry.getKey();
			if (key != null) {
				String value = (String)mapEntry.getValue();
				addParameter(key, value);
			}
		}
	}

	/**
	   * Add header to the request
	   * 
	 * @param name - name of the header
	 * @param value - value of the header
	   */
	public void addHeader(String name, String value) {
		log.debug("Adding header: name="+name+", value="+value);
        this.post.setRequestHeader(name, value);
	}

    /**
     * Get URL request that would be sent
     * 
     * @return URL
     */
    public String getURLRequest() {
        Map params = this.post.getParameters();
        return this.authURL.toExternalForm() 
            + "?d=" + System.currentTimeMillis() 
            + "&"   + params.toString();
    }
	
	/**
	   * Execute the request and return the result as named parameters
	   * 
	   * @return Map - Parsed response (response params)
	   * @throws HttpConnectionException
	   */
	public Map sendRequest() throws HttpConnectionException {
		return sendRequest(true);
	}
	
	/**
	   * Execute the request and return the raw response stream
	   * 
	   * @return InputStream - response body
	   * @throws HttpConnectionException
	   */
	public InputStream execute() throws HttpConnectionException {

        // add dummy parameter to make it POST
        addParameter("d", System.currentTimeMillis());

        post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        return post.execute();
    }
	
	public Map parseResponse(BufferedReader in, boolean urlDecode) throws IOException {
        Map responseParams = new LinkedHashMap();
        
        String line;
        while ((line = in.readLine()) != null) {
            
            String key,val;
            int posEquals = line.indexOf('=');
            if (posEquals != -1) {
                val = line.substring(posEquals + 1);
                key = line.substring(0,posEquals);
            } else if (line.startsWith("<HTML>")) {
                val = line;
                key = "message";
            } else {
                key = line;
                val = null;
            }

            if (urlDecode && val != null) {
                val = URLCode.decode(val, UTF8Encoded.contains(key)?0x281:0);
            }
            responseParams.put(key, val);
        }
        return responseParams;
	}

    public Map sendRequest(boolean urlDecode) throws HttpConnectionException {
        InputStream sockin = this.execute();
        if (sockin != null) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                    		new BoundedInputStream(sockin, MAX_KEYSERVER_RESPONSE)));
            try {
                response = parseResponse(in, urlDecode);
            }
            catch(Exception e) {
                response = new LinkedHashMap();
                response.put("message", "Malformed key server response.");
                response.put("status", Integer.toString(RPC_STATUS_SERVER_ERROR));
                response.put("success", Boolean.FALSE.toString());
                log.error(e);
            }
            finally {
                String id = this.post.getSessionID();
                if (id != null) {
                    // save session ID
                    sessionId = id;
                }
                release();
            }
            return response;
        }
		log.error(post.getClass().getName()+" execute implement wrong");
		return null;		
	}

	/**
	   * @return the keyServer SessionID
	   */
    // FIXME: Move to HttpConnection interface
	public String getSessionID() {
		return sessionId;
	}

	/**
         * @param sessionId
         */
    // FIXME: Move to HttpConnection interface
        public void setSessionID(String sessionId) {
            this.sessionId = sessionId;
            this.post.setSessionID(this.sessionId);
        }

	protected void release() {
        if (post != null) {
            post.release();
            post = null;
        }
	}

    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
    
	/**
	   * get all param names
	   * @return set
	   */
	public Set getParameterNames() {
		return response.keySet();
	}
	
	/**
	   * get response parameter as string
	   * @param name
	   * @return String
	   */
	public String getString(String name) {
		return (String)response.get(name);
	}

	/**
	   * get response parameter as string
	   * @param name
	   * @param defval
	   * @return String
	   */
	public String getString(String name, String defval) {
		String val = getString(name);
		return (val == null)?defval:val;
	}

    /**
       * get response parameter as boolean
       * @param name
       * @param defval
       * @return boolean
       */
    public boolean getBoolean(String name, boolean defval) {
        String val = getString(name);
        if (val == null) {
            return defval;
        }
        else {
            return Boolean.valueOf(val).booleanValue();
        }
    }

	/**
	   * get response parameter as int
	   * @param name
	   * @param defval
	   * @return int
	   */
	public int getInt(String name, int defval) {
		String val = getString(name);
		if (val == null) {
			return defval;
		}
		else {
			return Integer.parseInt(val);
		}
	}
}
