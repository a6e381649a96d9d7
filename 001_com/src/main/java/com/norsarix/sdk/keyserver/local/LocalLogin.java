package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.envelope.KeystoreStatusCodes;
import com.norsarix.sdk.keyserver.Login;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sdk.keyserver.LoginStatusCodes;
import com.norsarix.sec.CryptoManager;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.StringConversion;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

/**
 * The local implementation of the Login interface. This class is used to
 * create a LocalLoginSession upon a call to authenticate(). See the Login
 * interface documentation for more information.
 */
public class LocalLogin extends LocalEnvelopeRequest implements Login {
	
	private static final Logger log = Logger.getLogger(LocalLogin.class);

	/**
	 * The user ID
	 */
	private String user = null;

	/**
	 * The password of the user
	 */
	private String password = null;

	/**
	 * Clears the password and user parameters. 
	 */
	public void start() {
		super.start();
		user = null;
		password = null;
	}

	/**
	 * Set the user ID of the user
	 * @param email The email address (ie. user id) of the user
	 */
	public void setUser(String email) throws Exception {
		user = email;
	}

	/**
	 * Set the password of the user
	 * @param password The password of user
	 */
	public void setPassword(String password) throws Exception {
		this.password = password;
	}

	/**
	 * {@inheritDoc}
	 */
	public LoginSession authenticate() {
		if (user == null) {
			return new LocalLoginSession(this, LoginStatusCodes.NO_USER,
					"User ID not specified");
		}
		try {
			user = EmailAddressUtils.toCanonicalForm(user, 0);
		}
		catch (AddressException e) {
			return new LocalLoginSession(this, LoginStatusCodes.BAD_USER, e);
		}
		if (password == null) {
			return new LocalLoginSession(this, LoginStatusCodes.NO_PASSWORD,
					"Password not specified");
		}
		String keyserver = null;
		try {
			Properties envelopeConfig = getEnvelopeConfig();
			keyserver = envelopeConfig.getProperty("keyserver.externalurl");
			String hostPort = SDKPropertiesCache.getHostPort(keyserver);
			Map httpParams = this.getHttpParameters();
            Proxy proxy = this.getProxy();
            KeyServerClient client = new KeyServerClient(hostPort, proxy,  httpParams, "/keyserver/Login");
            client.addParameter("id", user);
			client.addParameter("password", password);
            if(this.getClientType() != null) {
                client.addParameter("ct",this.getClientType());
            }
			return processResponse(updateKeyServerResponse(client.sendRequest()));
		}
		catch (EnvelopeException e) {
			return new LocalLoginSession(this, e);
		}
		catch (KeyServerException e) {
			return new LocalLoginSession(this, e);
		}
		catch (IOException e) {
			return new LocalLoginSession(this, (short) 405,
					"Unable to establish connection to " + keyserver);
		}
	}

	/**
	 * Generates a LocalLoginSession using a response from the key server
	 * @param response Response from keyserver
	 * @return LocalLoginSession object
	 */
	private LoginSession processResponse(Map response) {
		short statusCode = -1;
		String value = (String)response.get("status");
		if (value == null) {
			// Assume it is a Boolean "success" value
			if (StringConversion.isTrue((String)response.get("success"))) {
				statusCode = 0;
			}
			else {
				statusCode = LoginStatusCodes.FAILED;
			}
		}
		else {
			try {
				statusCode = Short.parseShort(value);
				if (statusCode == 1) {
					statusCode = 0;	// Success code from keyserver
				}
			}
			catch (NumberFormatException e) {
				// Ignore
			}
		}
		response.put("status", Short.toString(statusCode));
		/*
		 * Key server response might not be in LINK format.
		 */
		if (statusCode != 0 && response.get("message") == null) {
			value = (String)response.get("statusMsg");
			if (StringConversion.isEmpty(value)) {
				if (0 <= statusCode && statusCode < KeystoreStatusCodes.messages.length) {
					value = KeystoreStatusCodes.messages[statusCode];
				}
				else {
					value = "Error " + statusCode;
				}
			}
			response.put("message", value);
		}
		response.put(LocalLoginSession.PARAM_USER, user);

		String trafficKey = (String)response.get("trafficKey");
		if (trafficKey !=  null) {
			try {
	            byte[] data = StringConversion.stringToBytes(trafficKey);
				response.put(LocalLoginSession.PARAM_PASSWORD, CryptoManager.encrypt(data, "ARC4",
						password, false, true));
			}
			catch (Exception e) {
				// Ignored; the session is created without the encrypted password
			}
		}

        LocalLoginSession r = new LocalLoginSession(this, response);
        
        if(response.get("credentials.expired.warning") != null && response.get("credentials.expired.days") != null) {
        	boolean credentialsExpiredWarning = false;
        	int credentialsExpiredDays = -1;
        	
        	try {
        		credentialsExpiredWarning = Boolean.parseBoolean(response.get("credentials.expired.warning").toString());
        	} catch(NullPointerException ex) {
        		log.error("Unable to load credentials expired info", ex);
        	}
        	
        	try {
        		credentialsExpiredDays = Integer.parseInt(response.get("credentials.expired.days").toString());
            } catch(NumberFormatException ex) {
            	log.error("Unable to load credentials expired info", ex);
            }
        	
        	r.setCredentialsExpiredWarning(credentialsExpiredWarning);
        	r.setCredentialsExpiredDays(credentialsExpiredDays);

        }
        return r;
	}

}
