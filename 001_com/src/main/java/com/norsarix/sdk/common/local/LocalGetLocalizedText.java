/*
 * Fetches localized envelope text from the key server for the envelope profile named in this
 * request's envelope configuration. getText reads the key server URL and account from that
 * configuration, then getFullText sends a getlocalizedtext request carrying the text version
 * already cached, parses the reply through EnvelopeTextCache and wraps it in a LocalLocalizedText.
 * Errors caught in either method come back as a LocalLocalizedText carrying a status instead of
 * being thrown.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.evp.EnvelopeText;
import com.norsarix.evp.EnvelopeTextCache;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.GetLocalizedText;
import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sec.token.Token;
import com.norsarix.sec.token.TokenFactory;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A user defined functionality for obtaining information about localized text
 * provided by the key server based on the envelope profile defined.
 */
public class LocalGetLocalizedText extends LocalEnvelopeRequest implements GetLocalizedText
{
	private static final Logger log = Logger.getLogger(LocalGetLocalizedText.class);

	/* (non-Javadoc)
	 * @see com.norsarix.sdk.common.GetLocalizedText#getText()
	 */
	public LocalizedText getText()
	{
		// When maxMemoryReached reports true, the request ends here, before the configuration is
		// read or any connection is made.
		if (maxMemoryReached())
			return new LocalLocalizedText(this, (short) 666, "Out of memory");
		try
		{
			Properties prop = getEnvelopeConfig();
			String keyServerURL = prop.getProperty("keyserver.externalurl");
			long account = 1; // default account when no token is configured
			String keyserverToken = prop.getProperty("keyserver.token");
			// Without keyserver.token the account stays 1; with it, the token's account selects
			// which cached text version is looked up.
			if (keyserverToken != null)
			{
				Token token = TokenFactory.getToken(keyserverToken);
				account = token.getAccount();
			}

			return getFullText(keyServerURL, account, getProxy(), getHttpParameters());
		}
		catch (EnvelopeException e)
		{
			return new LocalLocalizedText(this, StatusCodes.FAILED, e);
		}
	}
	
	private LocalLocalizedText getFullText(String keyServerURL,
		long account, Proxy proxy, Map httpParameters)
	{
		if (maxMemoryReached())
			return new LocalLocalizedText(this, (short) 666, "Out of memory");
    	KeyServerClient req;
    	try
    	{
        	req = new KeyServerClient(SDKPropertiesCache
				.getHostPort(keyServerURL),
				proxy, httpParameters, "/keyserver/keyserver");
			req.addParameter("action", "getlocalizedtext");
	        req.addParameter("v", "2");
			// The version cached for this URL and account is sent as ltv alongside the action and
			// protocol version.
			String ltv = EnvelopeTextCache.getTextVersion(keyServerURL, account);
			req.addParameter("ltv", ltv);
	        
	        Map response = req.sendRequest();
			String textResponse = (String)response.get("lt");
			EnvelopeText envelopeText = EnvelopeTextCache.parse(keyServerURL, textResponse);
			
			return new LocalLocalizedText(this, envelopeText);
		}
		catch (OutOfMemoryError e)
		{
			// An OutOfMemoryError during the exchange is turned into an OUT_OF_MEMORY response
			// rather than propagated.
			return new LocalLocalizedText(this, StatusCodes.OUT_OF_MEMORY, "Insufficient memory to carry out request");
		}
		catch (HttpConnectionException e)
		{
			return new LocalLocalizedText(this, e);
		}
		catch (KeyServerException e)
		{
			short errorCode = (short)(int)e.getErrorCode();
			// A negative code whose cause is an HttpConnectionException gets the same response as
			// a direct connection failure; for example, code -1 wrapping one is reported as a
			// connection error, while any other case falls to FAILED.
			if (errorCode < 0)
			{
				Throwable root = e.getCause();
    			if (root instanceof HttpConnectionException)
    				return new LocalLocalizedText(this, (HttpConnectionException)root);
   			}
			return new LocalLocalizedText(this, StatusCodes.FAILED, e);
		}
		catch (Exception e)
		{
			return new LocalLocalizedText(this, StatusCodes.FAILED, e);
		}
	}
}
