package com.norsarix.comm.http;

import com.norsarix.config.ConfigurationException;
import com.norsarix.config.SDKConfigurationHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpConnectionFactory {
    private static Logger log = Logger.getLogger(HttpConnectionFactory.class);
	/**
	 * One HttpConnectionConfig per absolute file path, loaded on first request and kept for the
	 * life of the JVM.
	 */
	private static Map httpConfig = new HashMap();
    private static File defaultConfig = new File(SDKConfigurationHelper.getConfigPath(), "connections.xml");

	public static String DEFAULT_NAME = "default";

	protected HttpConnectionFactory() 
	{
	}
	
	/**
     * Get a HTTP Connection Configuration
	 * @param file HTTP Connection configuration file
	 */
	private static synchronized HttpConnectionConfig getHttpConnectionConfig(File file)
		throws ConfigurationException
	{
		if( file == null )
			throw new ConfigurationException("HTTP configuration file not specified");
		// The absolute path is the key, so relative and absolute names of one file share an entry.
		String key = file.getAbsolutePath();
		HttpConnectionConfig config = (HttpConnectionConfig) httpConfig.get(key);
		if( config == null )
		{
			config = new HttpConnectionConfig(file);
			httpConfig.put(key, config);
		}
		return config;
	}
	
	/**
     * Get the default HTTP Configuration
     * The default configuration XML file is connections.xml in the SDK configuration path
	 */
	public static HttpConnectionConfig getDefaultConfig()
		throws ConfigurationException
	{
		return getHttpConnectionConfig(defaultConfig);
	}

	/**
     * Obtain an instance of a HTTPConnection implementations
	 * @param name use the HTTPConnecter defined with this name
	 * @param file use this configuration file to override the default file
     */
	public static HttpConnection getInstance(String name, File file)
		throws ConfigurationException
	{
		// A null file means connections.xml in the SDK configuration path. A null name means
		// DEFAULT_NAME.
		HttpConnectionConfig config = getHttpConnectionConfig(file==null?defaultConfig:file);
		return config.getHttpConnection(name==null?DEFAULT_NAME:name);
	}

	/**
     * Obtain default instance of a HTTPConnection implementations with default configuration
	 * @param name use the HTTPConnecter defined with this name
     */
	public static HttpConnection getInstance(String name)
		throws ConfigurationException
	{
		return getInstance(name, null);
	}

	/**
     * Obtain default instance of a HTTPConnection implementations with default configuration
	 * @return HttpConnection - the default connection
	 */
	public static HttpConnection getInstance()
		throws ConfigurationException
	{
		return getInstance(null, null);
	}
}
