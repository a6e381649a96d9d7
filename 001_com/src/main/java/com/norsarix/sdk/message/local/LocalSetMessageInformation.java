/*
 * Sends the key server changes to a message: lock state, status message, expiry time and the
 * recipients they apply to. Recipients are given either as addresses for the message set through
 * the base class, sent as one r parameter, or as RecipientInformation objects grouped by their own
 * message IDs, sent as numbered m.N and r.N parameters. start() clears both recipient collections
 * and the options. setMessageInformation runs the shared request with reply decoding on and turns
 * every outcome into a LocalSetInformationResponse.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.mail.util.Base64Encoder;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.sdk.message.SetInformationResponse;
import com.norsarix.sdk.message.SetMessageInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalSetMessageInformation extends LocalMessageAction implements SetMessageInformation {

	private static final Logger log = Logger.getLogger(LocalSetMessageInformation.class);

	/**
	 * Addresses for the single message set through the base class; getRecipients returns this list
	 * itself, so changes a caller makes to it reach the request.
	 */
	private List recipients = new ArrayList();
	/**
	 * The boxed options use null for not set, and addActionParams sends only those that are set.
	 */
	private Boolean lock = null;
	private String statusMessage = null;
	private Long expiryDate = null;
	/** Key - message ID, value ArrayList of recipients */
	private Map recipientInfo= new Hashtable();

	public void start()
	{
	    super.start();
	    recipients.clear();
	    lock = null;
	    statusMessage = null;
	    expiryDate = null;
	    recipientInfo.clear();
	}	

	public void addRecipient(java.lang.String email)
	{
	    recipients.add(email);
	}

	public Collection getRecipients()
	{
	    return recipients;
	}

	public void addRecipients(Collection emails)
	{
	    recipients.addAll(emails);
	}
	
    /**
     * Groups the recipient's email under its msgId property, and a message not seen before starts
     * a new list. The first recipient's from property becomes the user name if none was set, and
     * executeKeyserverRequest later checks that name against the session or envelope.
     */
    public void addRecipientInformation(RecipientInformation recipient) throws Exception
    {
    	Map properties = recipient.getProperties();
        String msgId = (String)properties.get("msgId");

        // Hashtable does not allow null keys, so a recipient without a msgId property throws
        // NullPointerException here.
        List recipients = (List)recipientInfo.get(msgId);
        if (recipients == null)
            recipientInfo.put(msgId, recipients = new ArrayList());

    	if (getUsername() == null)
    		setUsername((String)properties.get("from"));
        recipients.add(recipient.getEmail());
    }

    public Boolean getLockStatus()
    {
        return lock;
    }

    public void setLockStatus(boolean lockStatus) 
    {
        lock = new Boolean(lockStatus);
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public void setStatusMessage(String msg)
    {
        statusMessage = msg;
    }

    public Long getExpiryDate()
    {
        return expiryDate;
    }

    public void setExpiryDate(long dateSinceEpoch)
    {
        // Sent in the ed parameter as the decimal string of this long.
        expiryDate = new Long(dateSinceEpoch);
    }
    
    protected void addActionParams(Map params)
    {
        if (lock != null) params.put("lk", lock.toString());
        if (statusMessage != null) params.put("sm", statusMessage);
        if (expiryDate != null) params.put("ed", "" + expiryDate.toString());

        // The m and r pair is sent only when a message ID is known, from setMessageID or the
        // envelope; with no addresses added, r is "*".
        String eid = getEnvelopeMsgID();
        if (eid != null)
        {
            params.put("m", eid);
            params.put("r", buildRecipientString(recipients));
        }
        
        // Groups are numbered from 1 in the Hashtable's iteration order, so m.1 and r.1 belong
        // together, but which message gets number 1 is not fixed.
        int index = 1;
        Iterator mapEntryIter = recipientInfo.entrySet().iterator();
        while (mapEntryIter.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry)mapEntryIter.next();

            params.put("m." + index, mapEntry.getKey());
            Iterator iter = ((List)mapEntry.getValue()).iterator();
            while (iter.hasNext())
                params.put("r." + index, iter.next());
            index++;
        }
    }
    
    public SetInformationResponse setMessageInformation() throws MessageException
    {
        Map keyServerResponse = null;
        try
        {
            keyServerResponse = executeKeyserverRequest("/keyserver/setinfo", "setinfo", true);
            if (log.isDebugEnabled()) log.debug("Result (" + keyServerResponse + ")");
            return processResponse(keyServerResponse);
        }
        catch (KeyServerException e)
        {
			// Negative codes become a connection-error response when the cause is an
			// HttpConnectionException; otherwise they become FAILED.
			short errorCode = (short)(int)e.getErrorCode();
           	if (errorCode < 0)
           	{
           		Throwable root = e.getCause();
           		if (root instanceof HttpConnectionException)
           			return new LocalSetInformationResponse(this, (HttpConnectionException)root, keyServerResponse);
            	errorCode = StatusCodes.FAILED;
           	}
            log.error("Keyserver Exception - " + errorCode, e);
            return new LocalSetInformationResponse(this, errorCode, e, keyServerResponse);
		}
		catch (OutOfMemoryError e)
		{
			// Returns OUT_OF_MEMORY as a status instead of letting the error propagate.
			return new LocalSetInformationResponse(this, StatusCodes.OUT_OF_MEMORY, e, keyServerResponse);
		}
        catch (HttpConnectionException e)
        {
        	return new LocalSetInformationResponse(this, e, keyServerResponse);
		}
        catch (MessageException e)
        {
            return new LocalSetInformationResponse(this, e, keyServerResponse);
        }
        catch (Exception e)
        {
            return new LocalSetInformationResponse(this, StatusCodes.FAILED, e, keyServerResponse);
        }
    }

    private SetInformationResponse processResponse(Map req) throws MessageException
    {
		// A status other than 1 throws MessageException, which setMessageInformation turns into an
		// error response carrying that status.
		checkResponseStatus(req);
		LocalSetInformationResponse localSetInfoResponse = new LocalSetInformationResponse(this, req);
        
        // Credential expiry is copied only when both keys are present; a day count that does not
        // parse stays -1.
        if (req.get("credentials.expired.warning")!=null && req.get("credentials.expired.days")!=null) {
        	boolean credentialsExpiredWarning = false; 
        	int credentialsExpiredDays = -1;
        	try {
				credentialsExpiredWarning = Boolean.parseBoolean(req.get("credentials.expired.warning").toString());
			} catch (NullPointerException e) {
				log.error("Unable to load credentials expired info", e);
			}
        	try {
				credentialsExpiredDays = Integer.parseInt(req.get("credentials.expired.days").toString());
			} catch (NumberFormatException e) {
				log.error("Unable to load credentials expired info", e);
			}
        	 
        	localSetInfoResponse.setCredentialsExpiredWarning(credentialsExpiredWarning);
        	localSetInfoResponse.setCredentialsExpiredDays(credentialsExpiredDays);
        }
        
        return localSetInfoResponse;

    }

    /**
     * Each address is Base64-encoded and the results are joined with commas, so two addresses give
     * "X,Y", where X and Y are their encodings; a null or empty collection gives "*".
     */
    private String buildRecipientString(Collection recipients)
    {
        if (recipients == null || recipients.size() == 0)
            return "*";

        StringBuffer b = new StringBuffer(100);
        int i = 0;
        Iterator it = recipients.iterator();
        while (it.hasNext())
        {
            String recipient = (String)it.next();
            if (i > 0)
                b.append(',');
            b.append(Base64Encoder.encodeAsString(recipient));
            i++;
        }

        return b.toString();
    }
}
