/*
 * Looks up the ConfigurationService through a lazily created singleton that asks the inherited
 * findService for the single name in jndiNames. Any failure, whether thrown by the lookup or
 * raised for a missing required service, comes back to callers as a ConfigurationException.
 */
package com.norsarix.config;

import com.norsarix.jmx.GenericServiceHelper;

import org.apache.log4j.Logger;

/**
 * Provides a ConfigurationService lookup method. If injection is not available this Helper should
 * be used to get a reference to ConfigurationService.
 * 
 */
public class ConfigurationHelper extends GenericServiceHelper {
    static Logger log = Logger.getLogger(ConfigurationHelper.class);

    public static final String CONFIG_SERVICE_NAME = "java:/PostXConfiguration";

    public static final String[] jndiNames = { CONFIG_SERVICE_NAME };

    private static ConfigurationHelper instance;

    private ConfigurationHelper() {
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized ConfigurationHelper getInstance() {
        if (instance == null) {
            instance = new ConfigurationHelper();
        }
        return instance;
    }

    public static ConfigurationService findConfigurationService() throws ConfigurationException {
        return findConfigurationService(true);
    }

    public static ConfigurationService findConfigurationService(boolean required)
            throws ConfigurationException {

        try {
            ConfigurationService service = (ConfigurationService) getInstance().findService(
                    ConfigurationService.class, jndiNames, required);
            // Only a required lookup treats null as an error; with required false a null service
            // is returned as is.
            if (required && (service == null)) {
                throw new ConfigurationException("Configuration Service Unavailable");
            }
            return service;
        }
        catch (Exception ex) {
            // The ConfigurationException thrown above is also caught here, so callers get this
            // generic message and never the "Unavailable" text.
            StringBuffer msgBuffer = new StringBuffer(64)
                    .append("Failed to lookup Configuration service ");

            // Required failures log at error level and optional ones at info, but both still
            // throw.
            if (required) {
                log.error(msgBuffer);
                log.error(ex.getMessage());
            }
            else {
                log.info(msgBuffer);
                log.info(ex.getMessage());
            }

            throw new ConfigurationException(msgBuffer.toString());
        }
    }
}
