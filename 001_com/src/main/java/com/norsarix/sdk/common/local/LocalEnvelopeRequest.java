package com.norsarix.sdk.common.local;

import com.norsarix.comm.proxy.Proxy;
import com.norsarix.comm.proxy.ProxyFactory;
import com.norsarix.evp.EnvelopeProfile;
import com.norsarix.evp.EnvelopeProfileCache;
import com.norsarix.sdk.common.ConfigurationException;
import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.templateengine.postxtemplate.FastTemplate;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Extends a general local request to encapsulate and cache functionality necessary for
 * communications with the key server using a user defined envelope profile.
 */
public class LocalEnvelopeRequest extends LocalRequest implements EnvelopeRequest
{
	private static final Logger log = Logger.getLogger(LocalEnvelopeRequest.class);
	
	private String envelopeConfigFileName = null;
	private String envelopeConfigContent = null;
	private Map supplementalEnvelopeConfig = null;
	private Properties envelopeConfig = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.Request#start()
	 */
	public void start()
	{
		super.start();
		envelopeConfigFileName = null;
		envelopeConfigContent = null;
		supplementalEnvelopeConfig = null;
		envelopeConfig = null;
	}

	/**
	 * Sets the envelope configuration content; it may only be set once.
	 * @param content The envelope configuration as properties text.
	 * @throws Exception The content is already set.
	 */
	public void setEnvelopeConfigContent(String content) throws Exception
	{
		if (envelopeConfigContent != null)
			throw new EnvelopeException(StatusCodes.BAD_ENVELOPE_CONFIG_FILE, "Envelope configuration content already set");
		envelopeConfigContent = content;
		log.debug("setEnvelopeConfigContent(" + content + ")");
	}

	/**
	 * Sets the envelope configuration file; it may only be set once.
	 * @param filename The envelope configuration file name.
	 * @throws Exception The file is already set.
	 */
	public void setEnvelopeConfigFile(String filename) throws Exception
	{
		if (envelopeConfigFileName != null)
			throw new EnvelopeException(StatusCodes.BAD_ENVELOPE_CONFIG_FILE, "Envelope configuration file already set to " + envelopeConfigFileName);
		envelopeConfigFileName =  filename;
		log.debug("setEnvelopeConfigFile(" + filename + ")");
	}

	/**
	 * Allows calling methods to get the original property file name, if necessary.
	 * @return the envelopeConfigFileName
	 */
	protected String getEnvelopeConfigFile()
	{
		return envelopeConfigFileName;
	}

	/**
	 * Allows calling methods to get the original property content, if necessary.
	 * @return the envelopeConfigContent
	 */
	protected String getEnvelopeConfigContent()
	{
		return envelopeConfigContent;
	}

	/**
	 * Sets entries to be added to the envelope configuration.
	 * <P>
	 * The entries will supplement other configuration defined in the envelope configuration
	 * content or file.
	 * @param config Entries to add.
	 * @throws Exception
	 */
	public void addEnvelopeConfig(Map config) throws Exception
	{
		if (supplementalEnvelopeConfig == null)
			supplementalEnvelopeConfig = new HashMap();
		if (config instanceof Properties)
		{
			Enumeration e = ((Properties)config).propertyNames();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				String value = ((Properties)config).getProperty(key);
				supplementalEnvelopeConfig.put(key, value);
			}
		}
		else
			supplementalEnvelopeConfig.putAll(config);
	}

	/**
	 * Allows calling methods to get the original properties, if necessary.
	 * @return the envelopeConfig
	 * @throws EnvelopeException
	 */
	protected Properties getEnvelopeConfig() throws EnvelopeException
	{
		if (envelopeConfig == null)
		{
			if (envelopeConfigFileName != null)
			{
				envelopeConfig = new Properties(SDKPropertiesCache.getProperties(envelopeConfigFileName));
			}
			else if (envelopeConfigContent != null)
			{
				envelopeConfig = new Properties(SDKPropertiesCache.getPropertiesFromContent(envelopeConfigContent, "envelopeConfigContent"));
			}
			else
				envelopeConfig = new Properties(SDKPropertiesCache.DEFAULT_PROPERTIES);
			if (supplementalEnvelopeConfig != null)
				envelopeConfig.putAll(supplementalEnvelopeConfig);
			if (envelopeConfigFileName == null && envelopeConfigContent == null)
			{
				try
				{
					SDKPropertiesCache.setDefaultProperties(envelopeConfig);
				}
				catch (MalformedURLException e)
				{
					throw new EnvelopeException(StatusCodes.BAD_ENVELOPE_CONFIG_FILE, e);
				}
				catch (ConfigurationException e)
				{
					throw new EnvelopeException(StatusCodes.BAD_ENVELOPE_CONFIG_FILE, e);
				}
			}
		}
		return envelopeConfig;
	}
			
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.local.LocalRequest#getClassAttributes()
	 */
	protected Map getClassAttributes()
	{
		Map map = super.getClassAttributes();
		map.put("envelopeConfigFileName", envelopeConfigFileName);
		return map;
	}

	/**
	 * @return The proxy configured in the envelope configuration, else the
	 * default proxy, else null.
	 */
	protected Proxy getProxy() throws EnvelopeException
	{
		Proxy proxy = null;
		Properties prop = getEnvelopeConfig();
		String proxyName = prop.getProperty("keyserver.proxy"); 
		if(proxyName != null)
		{
			try
			{
				proxy = ProxyFactory.newInstance(proxyName, prop);
			}
			catch (com.norsarix.config.ConfigurationException e)
			{
				proxy = null;
				log.warn("Warning: Invalid proxy setting. Default configuration will be used.", e);
			}
		}
		if(proxy == null)
		{
			try
			{
				proxy = ProxyFactory.getInstance(proxyName);
			}
			catch (com.norsarix.config.ConfigurationException e)
			{
				log.warn("Warning: Invalid proxy setting. No proxy will be used.", e);
			}
		}
		return proxy;
	}

	protected Map getHttpParameters() throws EnvelopeException
	{
		Properties prop = getEnvelopeConfig();
		Map httpConfig = new HashMap();
		String value = prop.getProperty("keyserver.connection_timeout");
		if(value != null)
			httpConfig.put("connection_timeout", value);
		value = prop.getProperty("keyserver.socket_timeout");
		if(value != null)
			httpConfig.put("so_timeout", value);
		value = prop.getProperty("keyserver.accept_untrusted_certificates");
		if(value != null)
			httpConfig.put("accept_untrusted_certificates", value);
		return httpConfig;
	}

	/**
	 * @return The forgot password URL of the configured envelope profile, or
	 * null if it cannot be determined.
	 */
	protected String getForgotPasswordURL()
	{
		Properties config;
		try
		{
			config = getEnvelopeConfig();
			if (config == null)
				return null;
		}
		catch (EnvelopeException e)
		{
			log.info("Invalid envelope configuration", e);
			return null;
		}
		String envelopeProfileName = config.getProperty("envelopeprofilename");
		if (envelopeProfileName == null)
		{
			log.info("Envelope profile name undefined in envelope config.");
			return null;
		}
		String templateURL;
		try
		{
			EnvelopeProfile profile = EnvelopeProfileCache.getEnvelopeProfile(envelopeProfileName);
			if (profile == null)
			{
				log.info("Unable to find envelope profile name: " + envelopeProfileName);
				return null;
			}
			templateURL = profile.getForgotPasswordURL();
			if (templateURL == null)
			{
				log.info("Forgot password URL undefined for envelope profile name: " + envelopeProfileName);
				return null;
			}
		}
		catch (IOException e)
		{
			log.info("Unable to load envelope profile name: " + envelopeProfileName);
			return null;
		}
		String keyServerHost = config.getProperty("external.secure.url");
		if (keyServerHost == null)
		{
			log.info("external.secure.url not defined in envelope config");
			return null;
		}
		String[] s = keyServerHost.split("://");
		if (s.length < 2)
		{
			log.info("external.secure.url has no scheme in envelope config");
			return null;
		}
		Map variables = new HashMap();
		variables.put("keyServerScheme", s[0]);
		variables.put("keyServerHost", s[1]);
		FastTemplate template = new FastTemplate(templateURL);
		return template.build(variables);
	}

	/**
	 * Adds the forgot password URL to the response for certain statuses when
	 * the key server did not supply one.
	 * @param response The key server response.
	 * @return The updated response.
	 */
	protected Map updateKeyServerResponse(Map response)
	{
		String value = (String)response.get("status");
		if (value != null)
		{
			switch (Short.parseShort(value))
			{
				case 0: // fall through
				case 1:
					if (!response.containsKey("url"))
					{
						String url = getForgotPasswordURL();
						if (url != null)
							response.put("url", url);
					}
					break;
				case 2: // fall through
				case 25:
					if (!response.containsKey("url"))
					{
						String url = getForgotPasswordURL();
						if (url != null)
							response.put("url", url);
					}
					break;
			}
		}
		return response;
	}

}
