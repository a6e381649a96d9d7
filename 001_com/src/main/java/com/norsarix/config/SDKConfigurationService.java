package com.norsarix.config;

import java.io.File;

/**
 * The configuration service API provides operations and data structures to access configuration data
 * used by the engine.
 * 
*/
public interface SDKConfigurationService {
	
	/**
	 * The minimal configuration view, which ConfigurationService extends.
	 */
	File getDefaultEnvelopeFile(String envelopeClassName);
	String getConfigPath();
}
