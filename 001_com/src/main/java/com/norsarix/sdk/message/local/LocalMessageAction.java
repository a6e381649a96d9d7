/*
 * Shared base for message actions that send one authenticated request to the key server. Callers
 * set the envelope, message ID, user name and at most one of a plain or SHA-1 password. A subclass
 * then calls executeKeyserverRequest, which parses any envelope, checks it against those values,
 * applies the login-session or password rules, builds the parameters, lets the subclass add its
 * own through addActionParams, and sends the request. start() clears this per-request state for
 * reuse, and checkResponseStatus turns a non-success reply into a MessageException.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.evp.opener.EnvelopeOpener;
import com.norsarix.evp.opener.EnvelopePayload;
import com.norsarix.mail.util.Base64Encoder;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.local.LocalLoginSessionRequest;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.message.MessageAction;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.MessageStatusCodes;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.MapUtils;
import com.norsarix.util.QueryStringMap;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

public abstract class LocalMessageAction extends LocalLoginSessionRequest implements MessageAction 
{
    private static final Logger log = Logger.getLogger(LocalMessageAction.class);
    
	/**
	 * Sent as the v parameter on every request.
	 */
	protected static String PROTOCOL_VERSION = "2";

	private String msgId = null;
    private String username = null;
    private EnvelopePayload payload;
    /**
     * Protected so subclasses can read it; the setters refuse to set this and password together.
     */
    protected byte[] shaedPassword;
    protected String password;
    /**
     * When set, executeKeyserverRequest parses it and takes the sender and message ID from it.
     */
    private InputStream envelope = null;
    private String envelopeCharset = "UTF-8";
    
	public void start()
	{
		log.info("start()");
		super.start();
		msgId = null;
		username = null;
		payload = null;
        shaedPassword = null;
        password = null;
		envelope = null;
		envelopeCharset = "UTF-8";
	}

	public void setEnvelope(byte[] envelope)
	{
        // Wraps the bytes so that both overloads leave a stream for executeKeyserverRequest to
        // parse.
        this.envelope = new ByteArrayInputStream(envelope);
	}

    public void setEnvelope(InputStream envelopeStream) throws IOException
    {
        this.envelope = envelopeStream;
    }

    public void setMessageID(String msgId) throws Exception
    {
        this.msgId = msgId;
    }

    public void setEnvelopeCharset(String charset) throws Exception
    {
        this.envelopeCharset = charset;
    }

	protected String getEnvelopeMsgID()
	{
		return msgId;
	}

    /**
     * Returns the address as given when it cannot be parsed. Both setUsername and the envelope
     * sender go through this, so the equality check in executeKeyserverRequest compares values in
     * the same form.
     */
    private String toCanonicalForm(String address)
    {
        try
        {
            return EmailAddressUtils.toCanonicalForm(address, 0);
        }
        catch (AddressException e)
        {
            return address;
        }
    }

	protected String getUsername()
	{
		return username;
	}

    public void setUsername(String address)
    {
        username = toCanonicalForm(address);
    }

    public void setPassword(String pwd) throws MessageException 
    {
        // The two password forms exclude each other, and the other form throws PASSWORD_DEFINED;
        // calling the same setter again just replaces the value.
        if (shaedPassword != null)
        	throw new MessageException("SHA-1 password is already specified", MessageStatusCodes.PASSWORD_DEFINED);
        password = pwd;
    }

    public void setSHAedPassword(byte[] pwd) throws MessageException 
    {
        if (password != null)
        	throw new MessageException("Plain password is already specified", MessageStatusCodes.PASSWORD_DEFINED);
        shaedPassword = pwd;
    }

    /**
     * The parsed envelope gives the host when there is one. Otherwise it comes from the
     * keyserver.externalurl property of the envelope config, reduced to host and port by
     * SDKPropertiesCache.
     */
    private String getKeyServerHost() throws EnvelopeException
    {
    	if (payload != null)
    		return payload.getKeyServerHost();

    	Properties prop = getEnvelopeConfig();
        String keyserver = prop.getProperty("keyserver.externalurl");
        return SDKPropertiesCache.getHostPort(keyserver);
    }
    
    //-----------------------------------------------------
    // Build up query, add required message parameters, execute it
    //-----------------------------------------------------

    protected abstract void addActionParams(Map params);
    /**
     * Order matters: envelope values must be known before the user and session checks, and
     * addActionParams runs after the common parameters, so a subclass sees the final message ID.
     */
    protected Map executeKeyserverRequest(String url, String action, boolean decode) throws Exception
    {
    	log.info(getClass().getName() + "getMessageInformation()");
        // Refuses the request up front with MAX_MEMORY_REACHED, before any envelope is parsed.
        if (maxMemoryReached())
            throw new MessageException("Insufficent memory to carry out request", MessageStatusCodes.MAX_MEMORY_REACHED);

        if (envelope != null)
        {
            payload = EnvelopeOpener.parseEnvelope(envelope, envelopeCharset);
            String from = toCanonicalForm(payload.getFrom());
            // With no user name given, the envelope sender is adopted; a user name that was given
            // must equal the canonical sender, or the request fails with status 114.
            if (username == null)
            {
                username = from;
            }
            else if (!username.equals(from))
            {
                throw new MessageException("Envelope sender, \"" + from + "\", doesn't match specified user name, \"" + username + "\".", (short) 114);
            }

        	String payloadMsgID = payload.getMsgID();
        	// The message ID follows the same rule: it is taken from the envelope when unset, and
        	// otherwise must match exactly.
        	if (msgId == null)
        		msgId = payloadMsgID;
        	else if (!msgId.equals(payloadMsgID))
        		throw new MessageException("Envelope message ID, \"" + payloadMsgID + "\", doesn't match specified message ID, \"" + msgId + "\".", (short) 114);
        }

        // This local copy shadows the field, so filling in the session user below does not change
        // the stored user name.
        String username = getUsername();

        // With a login session, a non-zero login status aborts with that status. The session user
        // fills a missing user name or must match the given one, and explicit passwords are
        // rejected because the session's password is used.
        if (this.hasLoginSession())
        {
        	short status = getLoginStatus();
			if (status != 0)
                throw new MessageException(getLoginStatusMessage(), status);

        	if (username == null)
        		username = getLoginSessionUser();
        	else if (!isSessionUser(username))
                throw new MessageException("Login session does not match Sender email", MessageStatusCodes.BAD_FROM);

        	if (password != null || shaedPassword != null)
                throw new MessageException("password parameter can not be specified if login session is used", (short) 116);

            // Stored in the field so that the k parameter below is built from the session
            // password.
            password = getLoginSessionPassword();
        }
        else if (StringConversion.isEmpty(password) && shaedPassword == null)
        {
            // Without a session, either a non-empty plain password or a SHA-1 password is
            // required.
            throw new MessageException("password parameter must be provided and cannot be empty", (short) 116);
        }

        if (StringConversion.isEmpty(getClientType()))
            throw new MessageException("clientType parameter must be provided and cannot be empty", MessageStatusCodes.BAD_CLIENT_TYPE);		
        
        String hostPort = getKeyServerHost();
		Map httpParams = getHttpParameters();
		Proxy proxy = getProxy();
		KeyServerClient req = new KeyServerClient(hostPort, proxy, httpParams, url);

        // Action parameters are collected here and URL-encoded onto the request in one pass below;
        // action and v go straight onto the request.
        Map params = new QueryStringMap();
		req.addParameter("action", action);
        req.addParameter("v", PROTOCOL_VERSION);
        
        params.put("ct", getClientType());

        // Reuses a stored server session ID when one exists.
        String jsessionid = getSessionData("SessionId");
        if (StringConversion.hasContents(jsessionid))
            req.setSessionID(jsessionid);

        // k carries the credential with a prefix naming its form, e.g. "{plain}pw", or "{sha1}"
        // followed by the Base64 of the hash bytes.
        if (password != null)
            params.put("k", "{plain}" + password);
        else
            params.put("k", "{sha1}" + Base64Encoder.encodeAsString(shaedPassword));

        addActionParams(params);
        // se is put after addActionParams, so it replaces any se that a subclass added.
        if (username != null)
            params.put("se", username);

        // Each String value becomes one encoded parameter, and a List value becomes one parameter
        // per element under the same key; entries with a null key or any other value type are
        // skipped.
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry)iter.next();
            String key = (String)mapEntry.getKey();
            if (key != null)
            {
                Object value = mapEntry.getValue();
                if (value instanceof String)
                	req.addParameter(key, URLCode.encode((String)value, 0x281));
                else if (value instanceof List)
                {
                	Iterator iterVal = ((List)value).iterator();
                	while (iterVal.hasNext())
                		req.addParameter(key, URLCode.encode((String)iterVal.next(), 0x281));
                }
            }
        }

		if (log.isDebugEnabled())
			log.debug("Request " + getKeyServerHost() + "://" + hostPort + url);
        
        // The reply map passes through updateKeyServerResponse before it is returned to the
        // subclass.
        Map response = updateKeyServerResponse(req.sendRequest(decode));
		if (log.isDebugEnabled())
            log.debug("Returning LocalMessageInformation(" + req + ")");
		return response;
	}
	
	protected void checkResponseStatus(Map req) throws MessageException
	{
		// A missing status reads as -1, so a reply without one counts as an error; only 1 means
		// success.
		short status = (short)MapUtils.getInt(req, "status", -1);

        if (status != 1)
        {
            String message = MapUtils.getString(req, "message");
            if (message != null)
            	message = URLCode.decode(message);

            throw new MessageException("Keyserver error " + status + (message == null ? "" : ": " + message), status);
        }
	}
}
