package com.norsarix.config;

import java.io.File;
import java.util.Locale;

/**
 * The full configuration service, extending the SDK view. ConfigurationHelper looks it up under
 * CONFIG_SERVICE_NAME.
 */
public interface ConfigurationService extends SDKConfigurationService {
    
    /**
     * Takes the same envelope class name as getDefaultEnvelopeFile, but gives a path string.
     */
    String getDefaultEnvelopeFilePath(String envelopeClassName);
    
    void reconfigureLogging();

    /**
     * Get the configuration file path.
     * 
     * @param configFile name of the configuration file
     * @return configuration file path
     */
    String getConfigFilePath(String configFile);
    
    /**
     * Method which returns the notification subject depending on the notification name and locale.
     * 
     * @param notificationName name of the notification
     * @param locale the locale
     * @return String notification subject
     */
    String getNotificationSubject(String notificationName, Locale locale);
    
    /**
     * Method which return notification template for a given notification and locale
     * 
     * @param name name of the notification
     * @param locale the locale
     * @return String the path to the notification template
     */
    String getNotificationTemplatePath(String name, Locale locale);

    /**
     * Get the configuration file
     * 
     * @param configFile configuration file.
     * @return configuration file
     */
    File getConfigFile(String configFile);
}
