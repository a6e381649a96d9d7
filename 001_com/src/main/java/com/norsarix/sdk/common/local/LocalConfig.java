package com.norsarix.sdk.common.local;

import com.norsarix.config.SDKConfigurationHelper;
import com.norsarix.evp.EnvelopeCache;
import com.norsarix.evp.EnvelopeProfileCache;
import com.norsarix.sdk.common.ConfigurationException;
import com.norsarix.util.FileUtils;
import com.norsarix.util.NotificationBranding;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configuration/initialization functionality for BCG SDK interfaces that have
 * no features that require configuration and initialization for an envelope
 * profile.
 */
public class LocalConfig
{
	private static final Logger log = Logger.getLogger(LocalConfig.class);
	
	private static String postxHome = null;
	
	/**
	 * Construction deliberately disabled.
	 * The configuration is held in static state and accessed through
	 * static methods.
	 */
	private LocalConfig()
	{
	}
	
	/**
	 * Initialize an SDK from configuration information in the given directory.
	 * This method may only be called once.
	 * @param dir Location of configuration files for the SDK.
	 * @throws com.norsarix.sdk.common.ConfigurationException Indicates error in
	 * configuration of the SDK.
	 */
	public static synchronized void setConfigPath(String dir) throws ConfigurationException
	{
		System.setProperty("mail.mime.decodetext.strict","false");
        System.setProperty("velocity.parser.pool.size", "1");

        if (dir == null)
			throw new ConfigurationException(NotificationBranding.getServiceName() + " configuration path is null");
		if (postxHome != null)
			throw new ConfigurationException(NotificationBranding.getServiceName() + " configuration path already set to \"" + postxHome + "\"");
		
		SDKConfigurationHelper.setConfigService(new LocalConfigurationService(dir));

        File source = EnvelopeProfileCache.getSource();
        if (source != null)
            throw new ConfigurationException("Envelope profile source is already set to \"" + source.getPath() + "\"");
        File defLibPath = EnvelopeCache.getDefaultLibraryPath();
        if (defLibPath != null)
            throw new ConfigurationException("Default library path is already set to \"" + defLibPath.getPath() + "\"");

		try
		{
			EnvelopeProfileCache.setEnvelopeRoot(dir);
			EnvelopeProfileCache.setSource(new File(dir, "envelopes.xml"));
			EnvelopeCache.setDefaultLibraryPath(new File(dir, "client" + File.separator + "lib"));
			
			postxHome = dir;

		}
		catch (OutOfMemoryError e)
		{
			log.error("Out of memory in LocalEnvelopeBuidler.setConfigPath()",e);
			throw e;
		}
		catch (IOException e)
		{
			throw new ConfigurationException(e);
		}
		
		if (log.isDebugEnabled())
		{		
	        log.debug("charset.provider = " + System.getProperty("charset.provider"));
            log.debug("Available CharSets: " + Charset.availableCharsets());
            
            Locale[] locales = Locale.getAvailableLocales();
            StringBuffer buf = new StringBuffer("Available Locales: [");
            for (int i = 0; i < locales.length; i++)
            {
				if (i > 0)
					buf.append(", ");
                buf.append(locales[i]);
            }
            buf.append(']');
            log.debug(buf.toString());
        
            log.debug("TZ (from env) = " + System.getProperty("TZ"));
            log.debug("Default TimeZone: " + TimeZone.getDefault()); 
            try
            {
				String[] timeZones = TimeZone.getAvailableIDs();
				buf = new StringBuffer("Available TimeZones: [");
	            for (int i = 0; i < timeZones.length; i++)
	            {
					if (i > 0)
						buf.append(", ");
	                buf.append(timeZones[i]);
	            }
	            buf.append(']');
	            log.debug(buf.toString());
            }
            catch (NullPointerException ex)
            {
            	log.debug("Available TimeZones are not available due to JVM realization");
            }

			if (log.isDebugEnabled())
			{
				Properties prop = (Properties) System.getProperties().clone();
				prop.put("sun.java.command", "*****");
				log.debug("System properties (includes environment): " + prop);
			}
		}
	}
	
	/**
	 * Returns the path to the configuration for the SDK.
	 * @return The path to the configuration for the SDK.
	 * @throws com.norsarix.sdk.common.ConfigurationException Indicates a valid config
	 * path has not been set.
	 */
	public static String getConfigPath() throws ConfigurationException
	{
		if (postxHome == null)
			throw new ConfigurationException(NotificationBranding.getServiceName() + " configuration path not set");
		
		return postxHome;
	}

	/**
	 * Configures Log4J logging.
	 * 
	 * @param configDir Location of the log4j configuration file (able to
	 * perform ${postx.home} variable substitution). 
	 * <P>
	 * The log4j.properties or log4j.xml file located in this location is used. 
	 * If the log4j.properties file exists, that version is used.
	 * <P>
	 * If any error occurs during the configuration, then the log4j basic
	 * Console configuration is used.
	 */
	public static void configureLogging(String configDir)
	{
		try
		{
			boolean isProperties;
			File file = new File(configDir, "log4j.properties");
			if (!(isProperties = file.exists()))
				file = new File(configDir, "log4j.xml");
			FileInputStream in = new FileInputStream(file);
			String parent = file.getAbsoluteFile().getParent();
			if (parent == null)
				parent = ".";
			String config;
			try
			{
				config = FileUtils.readTextFile(in).
					replaceAll("\\$\\{postx.home\\}", Matcher.quoteReplacement(parent.replace(File.separatorChar, '/')));
			}
			finally
			{
				in.close();
			}
			if (isProperties)
			{
				Properties prop = new Properties();
				prop.load(new ByteArrayInputStream(config.getBytes()));
				PropertyConfigurator.configure(prop);
			}
			else
			{
				DOMConfigurator configurator = new DOMConfigurator();
				configurator.doConfigure(new StringReader(config), LogManager.getLoggerRepository());
			}
		}
		catch (Exception e)
		{
			BasicConfigurator.configure();
			Logger rootLogger = Logger.getRootLogger();
			rootLogger.removeAllAppenders();
			rootLogger.addAppender(new ConsoleAppender(new PatternLayout(
				"[%d %-5p %t %-35c{2}]%x %m%n")));
		}
	}

	/**
	 * Sets the log level to the level of the given string. The string should be
	 * one of the following (case is ignored):
	 * <ul>
	 * <li>ALL: Turn on all logging</li>
	 * <li>OFF: Turn off all logging</li>
     * <li>DEBUG: logging at DEBUG and higher</li>
     * <li>INFO: logging at INFO and higher</li>
     * <li>WARN: logging at WARNING, ERROR, and FATAL</li>
     * <li>ERROR: logging at ERROR and FATAL</li>
     * <li>FATAL: logging at FATAL only</li>
     * </ul>
	 * If the string does not match, the level is set to DEBUG.
	 */
	public static void setLogLevel(String logLevel)
	{
		Level level = Level.toLevel(logLevel.toUpperCase());
		if (level != null)
			Logger.getRootLogger().setLevel(level);
	}
}
