package com.norsarix.comm.http;

import com.norsarix.comm.proxy.Proxy;
import com.norsarix.config.ConfigurationException;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Abstract interface for http supporting parameters, cookies and session id 
 * 
 */
public interface HttpConnection {
    /**
     * Set default connection parameters.
     *
     * @param conf - map of string name/value pairs to configure connection
     * @param name connection name
     * @throws ConfigurationException
     */
    public void configure(Map conf, String name)
    throws ConfigurationException;
    
    /**
     * Setup connection
     */
    public void setup(URL url, Proxy proxy, boolean form, Map parameters);

    /**
     * Setup connection
     */
    public void setup(URL url, Proxy proxy, boolean form);

    /**
     * Add a POST parameter to the request
     * 
     * @param key - parameter name
     * @param value - parameter value
     */
    public void addParameter(String key, String value);
    
    /**
     * Add http header
     * 
     * @param name - header name
     * @param value - header value
     */
    public void setRequestHeader(String name, String value);
    
    /**
       * Add a protocol cookie
       * 
       * @param domain cookie domain
       * @param path cookie path
       * @param expires cookie expiration date
       * @param name cookie name
       * @param value cookie value
       */
    public void addCookie(String domain, String path, Date expires, String name, String value);

    /**
     * returns all parameters
     * 
     * @return parameters
     */
    public Map getParameters();

    /**
       * Execute the request and return the response stream
       * 
       * @return InputStream - response body
       * @throws HttpConnectionException
       */
    public InputStream execute() throws HttpConnectionException; 
    
    /**
       * @return the session ID
       */
    public String getSessionID();

    /**
     * Setup session ID
     * @param sessionId
     */
    public void setSessionID(String sessionId);

    /**
       * Release all resources
       */
    public void release();
}
