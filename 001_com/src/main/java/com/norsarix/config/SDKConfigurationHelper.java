package com.norsarix.config;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This is a helper class that exposes a static accessor to a configuration service.
 */
public class SDKConfigurationHelper {
    /**
     * Cached service, either set directly or filled by the first successful lookup.
     */
    private static SDKConfigurationService _impl = null;

    private static Logger log = Logger.getLogger(SDKConfigurationHelper.class);
    /**
     * Allow setting of the implementation class for convenience.
     * 
     * @param impl A SDKConfigurationService.
     */
    public static void setConfigService(SDKConfigurationService impl) {
        // Replaces any cached service, including one found by lookup.
        _impl = impl;
    }

    /**
     * Gets or finds a config service implementation. If a referrence is set, returns the
     * implementation, otherwise attempts to get a jndi reference.
     * 
     * @return SDKConfigurationService instance
     */

    public static synchronized SDKConfigurationService getConfigService() {
        // A failed lookup is only logged. null is returned and the lookup is retried on the next
        // call, so the helpers below would then throw NullPointerException.
        if (_impl == null) {
            try {
                _impl = ConfigurationHelper.findConfigurationService();
            }
            catch (ConfigurationException e) {
                log.fatal(e);
            }
        }
        return _impl;
    }

    public static File getDefaultEnvelopeFile(String file){
    	return getConfigService().getDefaultEnvelopeFile(file);
    }

    public static String getConfigPath() {
        return getConfigService().getConfigPath();
    }
}
