package com.norsarix.sdk.common.local;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sec.CryptoManager;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.StringConversion;

import java.util.Map;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

/**
 * Extends a local envelope request to encapsulate and cache functionality 
 * necessary for communications involving a session ID object that made a
 * successful login to the key server.
 */
public class LocalLoginSessionRequest extends LocalEnvelopeRequest implements LoginSessionRequest
{
	private LoginSession loginSession = null;
	
	private static final Logger log = Logger.getLogger(LocalLoginSessionRequest.class);
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.local.LocalRequest#start()
	 */
	public void start()
	{
		super.start();
		loginSession = null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.LoginSessionRequest#setLoginSession(com.norsarix.sdk.keyserver.LoginSession)
	 */
	public void setLoginSession(LoginSession session) throws Exception
	{
		this.loginSession = session;
	}

	/**
	 * @return Whether a login session is set.
	 */
	protected boolean hasLoginSession()
	{
		return loginSession != null;
	}

	/**
	 * @return The login session status, or -1 without a login session.
	 */
	protected short getLoginStatus()
	{
		if (!hasLoginSession())
			return -1;
		return loginSession.getStatus();
	}

	/**
	 * @return The login session error message, or null without a login session.
	 */
	protected String getLoginStatusMessage()
	{
		if (!hasLoginSession())
			return null;
		return loginSession.getErrorMessage();
	}

	/**
	 * @param key A session data key.
	 * @return The session data for the key, or null without a login session.
	 */
	protected String getSessionData(String key)
	{
		if (!hasLoginSession())
			return null;
		return (String)loginSession.getData().get(key);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.local.LocalEnvelopeRequest#getClassAttributes()
	 */
	protected Map getClassAttributes()
	{
		Map map = super.getClassAttributes();
		map.put("loginSession", loginSession);
		return map;
	}

	/**
	 * @param email An e-mail address.
	 * @return Whether the address is that of the login session user.
	 */
	protected boolean isSessionUser(String email)
	{
		if (!hasLoginSession())
			return false;
		String user = getLoginSessionUser();
		if (user == null)
			return false;
		try
		{
			return user.equalsIgnoreCase(EmailAddressUtils.toCanonicalForm(email, 0));
		}
		catch (AddressException e)
		{
			return false;
		}
	}

	/**
	 * @return The login session user, or null.
	 */
	protected String getLoginSessionUser()
	{
		return getSessionData("user");
	}

	/**
	 * @return The decrypted login session password, or null.
	 */
	public String getLoginSessionPassword()
	{
		// the session password is ARC4 encrypted with the traffic key
		String trafficKey = getSessionData("trafficKey");
		if (trafficKey != null)
		{
			String password = getSessionData("password");
			if (password != null)
			{
				try
				{
					return CryptoManager.decrypt(StringConversion.stringToBytes(trafficKey), "ARC4", password, false, true);
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		return null;
	}
}
