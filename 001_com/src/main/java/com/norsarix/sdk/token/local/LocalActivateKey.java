/*
 * Sends an account-key activation request to the key server and turns every outcome into a
 * LocalDataToken instead of throwing. start() resets the activation key and the admin e-mail list,
 * the setters fill them, and activate() reads the key server URL from the envelope config, adds
 * the key, the e-mails and the optional client type as parameters, and sends the request. Because
 * start() creates the list, it must run before addAccountAdminEmail, or that call throws
 * NullPointerException. A static helper checks a list of admin e-mail strings on its own.
 */
package com.norsarix.sdk.token.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.token.ActivateKey;
import com.norsarix.sdk.token.DataToken;
import com.norsarix.sdk.token.TokenStatusCodes;
import com.norsarix.util.EmailAddressUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class LocalActivateKey extends LocalEnvelopeRequest implements ActivateKey
{
	private static final Logger log = Logger.getLogger(LocalActivateKey.class);

	private static final String ACTIVATE_SERVER		= "/keyserver/ActivateAccountKey";

	private String activationKey;
	private List accountAdminEmails;
	
    public void start() {
    	super.start();
    	activationKey = null;
    	accountAdminEmails = new ArrayList();
    }

	public void setActivationKey(String key) {
		this.activationKey = key;
		if (log.isDebugEnabled()) log.debug("setActivationKey(...)");
	}

	public void addAccountAdminEmail(String email) {
		this.accountAdminEmails.add(email);
		if (log.isDebugEnabled()) log.debug("addAccountAdminEmail("+email+")");
	}
	
    public void setEnvelopePropertyFile(String filename) throws Exception {
		super.setEnvelopeConfigFile(filename);
    }
        
    public DataToken activate() {
    	if (log.isDebugEnabled()) log.debug("activate()");
		try {
			// The memory check comes before any config read or network work, so an over-limit call
			// fails fast with a status token.
			if (maxMemoryReached()) return new LocalDataToken(this, TokenStatusCodes.MAX_MEMORY_REACHED, "Memory usage has been reached to maximum limit");
			
			Properties prop = getEnvelopeConfig();
			String keyserver = prop.getProperty("keyserver.externalurl");
			String hostPort = SDKPropertiesCache.getHostPort(keyserver);
			KeyServerClient req = new KeyServerClient(hostPort, getProxy(), getHttpParameters(),ACTIVATE_SERVER);
			
			// A missing key returns status 114 without sending anything.
			if (activationKey == null)
				return new LocalDataToken(this, (short) 114, "The activation key is null. Set the activation key using setActivationKey(String Key)");
			else req.addParameter("k", activationKey);
			
			// Each address goes out as its own repeated "e" parameter, in insertion order;
			// duplicates are kept and an empty list sends none.
			for (int i = 0; i < accountAdminEmails.size(); i++) {
				String address = (String)accountAdminEmails.get(i);
				req.addParameter("e", address);
			}
			
			if (getClientType() != null)
				req.addParameter("ct", getClientType());
			
			req.sendRequest();
			if (log.isDebugEnabled()) log.debug("Returning LocalDataToken("+req+")");
			return new LocalDataToken(this, req);

		} catch (OutOfMemoryError e){
			return new LocalDataToken(this, TokenStatusCodes.OUT_OF_MEMORY, e);
		} catch (HttpConnectionException e) {
			return new LocalDataToken(this, e);
		} catch (KeyServerException e) {
			// Non-negative server codes pass through unchanged. A negative code is reported as a
			// connection failure when its cause is an HttpConnectionException; any other cause
			// becomes BAD_KEYSERVER, so code -1 with some other cause yields BAD_KEYSERVER.
			short errorCode = (short)e.getErrorCode();
			if (errorCode < 0){
				Throwable root = e.getCause();
				if(root instanceof HttpConnectionException){
					return new LocalDataToken(this, (HttpConnectionException)root);
				}else{
					//Let's set generic error
					errorCode = TokenStatusCodes.BAD_KEYSERVER;
				}
			}
			return new LocalDataToken(this, errorCode, e);
		} catch (EnvelopeException e) {
			return new LocalDataToken(this, e);
	    } catch (Exception e) {
    		// This catch means no Exception escapes activate; the caller reads failure from the
    		// token's status.
    		return new LocalDataToken(this, TokenStatusCodes.FAILED, e);
	    }
    }

	/**
	 * Null or empty input returns the immutable shared empty list. Each entry must be non-blank
	 * and parse under emailPolicy to at least one address. The result holds one InternetAddress[]
	 * per input, in order, and the first bad entry aborts the whole call with an Exception.
	 */
	public static List  getValidEmailAddresses(List emails, int emailPolicy) throws Exception {
		if ((emails == null) || (emails.isEmpty())) return Collections.EMPTY_LIST;
		
		List ret = new ArrayList( emails.size() );
		
		for (int i = 0; i < emails.size(); i++) {
			String email = (String)emails.get(i);
			
			if ((email == null) || (email.trim().length() == 0))
				throw new Exception("Administrator email address is blank"); //todo: parameterize strings
			
				
			try {
				InternetAddress[]addresses = EmailAddressUtils.parseAddresses( email, emailPolicy);
				if ((addresses == null) || (addresses.length == 0))
						throw new Exception("Invalid administrator email address \""+email+"\""); 	//todo: parameterize strings
				ret.add( addresses );
			} catch (AddressException e){
				throw new Exception("Invalid administrator email address \""+email+"\" ("+e.getMessage()+")"); 	//todo: parameterize strings				
			}
		}
		return ret;
	}

}
