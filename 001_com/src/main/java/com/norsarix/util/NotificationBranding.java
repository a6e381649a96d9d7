package com.norsarix.util;

import com.norsarix.config.SDKConfigurationHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * get branding properties
 *
 *
 */
public class NotificationBranding {
    private static Logger log = Logger.getLogger(NotificationBranding.class);

    /**
     * Modification time of last load of properties from file
     */
    private static long propLastModified = 0;

    /**
     * Value of property information.
     */
    private static Map variableMap = Collections.synchronizedMap(new HashMap());

    /**
     * File from which to load property information.
     */
    private static File propertyFile = new File(SDKConfigurationHelper.getConfigPath(), "branding.template.properties");


    /**
     * Variable map key for the service name.
     */
    private static final String SERVICE_NAME = "SERVICE_NAME";

    /**
     * Pairs of variable name and the property name its string value is
     * read from.
     */
    private static final String[][] stringMapping = {
        { SERVICE_NAME, "service.name" },
        { "A_SERVICE_NAME", "a.service.name" },
        { "FULL_SERVICE_NAME", "full.service.name" },
        { "THE_FULL_SERVICE_NAME", "the.full.service.name" },
        { "A_FULL_SERVICE_NAME", "a.full.service.name" },
        { "SUPPORT_EMAIL", "support.email" },
        { "MOBILE_EMAIL", "mobile.email" },
	      { "CERTENROLL_EMAIL", "certenroll.email" },	
	      { "COMPANY_NAME", "company.name" },
        { "HTTPS_URL", "https.url" }

    };

    /**
     * The boolean properties we check, storing true values into the variable map as the string "true".
     */
    private static final String[][] booleanMapping = {
        { "SHOW_SUPPORT", "show.support" },
        { "SHOW_TOS", "show.tos" },
        { "SHOW_PRIVACY_POLICY", "show.privacy.policy" }
    };

    /**
     * Return the value of the service name property.
     *
     * @return service name, or null if error
     */
    public static String getServiceName() {
        Map map = getVariableMap();
        if (map == null) {
            return null;
        } else {
            return (String)map.get(SERVICE_NAME);
        }
    }

    /**
     * Return the mapping from names to template property values.
     *
     * @return Hash object containing property name/value pairs, or null if error
     */
    public synchronized static Map getVariableMap() {

        // File.lastModified returns 0 for a missing file. Since propLastModified starts at 0, a
        // missing file on first use returns the empty map without a load attempt.
        long lastModified = propertyFile.lastModified();

        // Fast path, taken when the file's time matches the last successful load.
        if (lastModified == propLastModified) {
                return variableMap; // no need for resync
        }

        // something changed - lock on variableMap so that only one propertyFile load is done at a time

        synchronized (variableMap) {
            // now, check modification time again.  If file was modified then it must be reloaded,
            // but if the lastModified that we set below was modifie by another thread then don't reload

            if (lastModified != propLastModified) {
                log.debug("The branding properties file was modified at: "
                +  new Date(lastModified));

                // variableMap is a synchronized map that locks on itself, so other users of it
                // wait during the reload.
                Properties props;

                try {
                    props = FileUtils.readPropertiesFile(propertyFile);
                    log.debug("Loaded branding properties file \"" + propertyFile.getPath() +"\"");
                }
                catch(Exception e) {
                    log.fatal("Unable to load branding properties file \"" + propertyFile.getPath() + "\"", e);
                    // propLastModified is left unchanged, so the next call retries. variableMap
                    // keeps its earlier contents even though null is returned.
                    return null;
                }

                 // Built separately so that a missing property returns null before variableMap is
                 // touched.
                 Map map = new HashMap();

                 // A missing value means the string interpolation cannot be
                 // done, so null is returned.

                 // reading string values

                 for (int i = 0; i < stringMapping.length; ++i) {
                   String value = props.getProperty(stringMapping[i][1]);
                   if (value == null) {
                      log.fatal("Property value \"" + stringMapping[i][1]
                        + "\" is missing from \"" + propertyFile.getPath() + "\"");

                      // cannot continue to form basic interpolation

                      return null;
                   }
                   map.put(stringMapping[i][0], value);
                 }

                 // reading boolean values  store as found or not found

                 for (int i = 0; i < booleanMapping.length; ++i) {
                    String value = props.getProperty(booleanMapping[i][1]);
                    if (value == null) {
                       log.fatal("Property value \"" + booleanMapping[i][1]
                            + "\" is missing from \"" + propertyFile.getPath() + "\"");
                       return null;
                    }

                    // False or unrecognised values leave the key absent rather than storing
                    // "false".
                    if (StringConversion.isTrue(value)) {
                        map.put(booleanMapping[i][0], "true");
                    }
                 }

                 // update now that it is all in the map

                variableMap.clear(); // to start fresh, not relying on clearing all others to keep variable map updated
                variableMap.putAll(map);

                //
                // Resolving the local host name and address can be slow;
                // a system property allows skipping it.
                //

                if (!Boolean.getBoolean("com.norsarix.skip_resolving_localhost")) {
                    try {
                        InetAddress addr = InetAddress.getLocalHost();
                        // Added straight into variableMap. If the local host cannot be resolved,
                        // both keys stay absent.
                        variableMap.put("HOST_NAME", addr.getHostName());
                        variableMap.put("HOST_ADDRESS", addr.getHostAddress());
                    } catch (UnknownHostException uhe) {
                        /* Do nothing */
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Variable Map = " + variableMap);
                }
                // Set last so that any earlier return leaves the file marked as not yet loaded.
                propLastModified = lastModified;
                }
            }

        return variableMap;
    }
}
