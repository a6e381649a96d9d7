/*
 * Adds the parsed envelope configuration properties to a verification result. Both constructors
 * leave status and error handling to LocalResponse and only store the map, which is null when
 * verification stopped before the configuration was parsed.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.VerifyConfigurationResponse;

import java.util.Map;

public class LocalVerifyConfigurationResponse extends LocalResponse implements VerifyConfigurationResponse {
	private Map configProperties = null;
	
	public LocalVerifyConfigurationResponse( LocalRequest request, short status, String error, Map configProperties){
		super( request, status, error);
		this.configProperties = configProperties;
	}
	
	public LocalVerifyConfigurationResponse( LocalRequest request, HttpConnectionException e, Map configProperties) {
		super( request, e);
		this.configProperties = configProperties;
	}

	public Map getConfigProperties(){
		return configProperties;
	}
}
