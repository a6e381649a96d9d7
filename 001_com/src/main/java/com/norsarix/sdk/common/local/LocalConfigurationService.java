package com.norsarix.sdk.common.local;

import com.norsarix.config.SDKConfigurationService;

import java.io.File;

/**
 * A configuration service backed by a local configuration directory.
 */
public class LocalConfigurationService implements SDKConfigurationService
{
	private String configHome;
	
	/**
	 * @param home Can either end in a File.Seperator or not.
	 */
	public LocalConfigurationService(String home)
	{
		if(home.endsWith(File.separator))
			this.configHome = home;
		else
			configHome = home + File.separator;
		
	}

	/* (non-Javadoc)
	 * @see com.norsarix.config.SDKConfigurationService#getConfigPath()
	 */
	public String getConfigPath()
	{
		return configHome;
	}

	/* (non-Javadoc)
	 * @see com.norsarix.config.SDKConfigurationService#getDefaultEnvelopeFile(java.lang.String)
	 */
	public File getDefaultEnvelopeFile(String file)
	{
		return new File(file);
	}
}
