/*
 * Queries the key server for a message's status and recipients, with optional paging and sorting.
 * The setters store the paging and sort options, start() resets them to their unset markers, and
 * addActionParams adds only the options that were set to the request the base class builds.
 * getMessageInformation runs that request and turns a success into a LocalMessageInformation that
 * carries any credential-expiry warning. It turns exceptions and out-of-memory errors into an
 * error LocalMessageInformation instead of throwing.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.message.GetMessageInformation;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.util.StringConversion;

import java.util.Map;

import org.apache.log4j.Logger;

public class LocalGetMessageInformation extends LocalMessageAction implements GetMessageInformation
{
    private static final Logger log = Logger.getLogger(LocalGetMessageInformation.class);
    
    /**
     * -1 means not set: addActionParams sends sa only when startAt is zero or more, so 0 is a real
     * value that is sent.
     */
    private int startAt = -1;
    /**
     * Same -1 marker as startAt: max is sent only for zero or more, so setMaxResults(0) is sent as
     * max=0.
     */
    private int numResults = -1;
    private String sortField = null;
    /**
     * Boxed so that null can mean no direction was chosen, in which case asc is left out of the
     * request.
     */
    private Boolean ascending = null;
    
	public void start()
	{
		// The base reset runs first so that the user, passwords and envelope are cleared along
		// with the paging and sort options, and a reused object starts from nothing.
		super.start();
        startAt = -1;
        numResults = -1;
        sortField = null;
        ascending = null;
	}
	
    public void setStartAt(int start)
    {
        startAt = start;
    }

    public void setMaxResults(int max)
    {
        numResults = max;
    }

    public void setSortField(String sort)
    {
        sortField = sort;
    }

    public void setSortAscending(boolean sort) throws Exception
    {
        ascending = new Boolean(sort);
    }

    //-----------------------------------------------------
    // Build up query, add required message parameters, execute it
    //-----------------------------------------------------

    protected void addActionParams(Map params)
    {
        // The ID comes from setMessageID or from an envelope that executeKeyserverRequest has
        // already parsed, since that parse runs before this method; with neither there is no m
        // parameter.
        String eid = getEnvelopeMsgID();
        if (eid != null)
        	params.put("m", eid);

        if (startAt >= 0) params.put("sa", Integer.toString(startAt));
        if (numResults >= 0) params.put("max", Integer.toString(numResults));
        // When hasContents accepts the sort field it is sent trimmed, so " date " goes out as
        // "date".
        if (StringConversion.hasContents(sortField)) params.put("sb", sortField.trim());
        if (ascending != null) params.put("asc", ascending.toString());
    }

	public MessageInformation getMessageInformation() throws MessageException
	{
		log.info("getMessageInformation()");

        // Declared outside the try so that each error response can carry the raw reply; it stays
        // null when the failure came before any reply was received.
        Map keyServerResponse = null;
        try
        {
		    // The false here is the decode flag that the base class passes to sendRequest.
		    keyServerResponse = executeKeyserverRequest("/keyserver/getinfo", "getinfo", false);
            if (log.isDebugEnabled()) log.debug("Returning LocalMessageInformation(" + keyServerResponse + ")");
            return processResponse(keyServerResponse);
        }
		catch (KeyServerException e)
		{
			// Negative codes are not reported as they are: if the cause is an
			// HttpConnectionException, the connection-error response is built from it; otherwise
			// the status becomes StatusCodes.FAILED.
			short errorCode = (short)(int)e.getErrorCode();
           	if (errorCode < 0)
           	{
           		Throwable root = e.getCause();
           		if (root instanceof HttpConnectionException)
           			return new LocalMessageInformation(this, (HttpConnectionException)root, keyServerResponse);
            	errorCode = StatusCodes.FAILED;
           	}
            log.error("Keyserver Exception - " + errorCode, e);
            return new LocalMessageInformation(this, errorCode, e, keyServerResponse);
		}
		catch (HttpConnectionException e)
        {
            return new LocalMessageInformation(this, e, keyServerResponse);
		}
		catch (OutOfMemoryError e)
		{
        	// Even this error yields a response, with status OUT_OF_MEMORY, rather than
        	// propagating.
        	return new LocalMessageInformation(this, StatusCodes.OUT_OF_MEMORY, e, keyServerResponse);
		}
        catch (MessageException e)
        {	
            // Covers the validation failures from executeKeyserverRequest and a non-success status
            // from checkResponseStatus; each keeps its own code and message.
            return new LocalMessageInformation(this, e, keyServerResponse);
        }
        catch (Exception e) 
        {
        	return new LocalMessageInformation(this, StatusCodes.FAILED, e, keyServerResponse);
        }
	}

    //-----------------------------------------------------
    // Successfully executed query - parse results and build up response
    //-----------------------------------------------------

	private MessageInformation processResponse(Map req) throws MessageException
	{
		log.info("processSuccessResponse");

		// Throws unless status is 1, so only successful replies are parsed below;
		// getMessageInformation turns the throw into an error response.
		checkResponseStatus(req);
		
        LocalMessageInformation localMsgInfo = new LocalMessageInformation(this, req);
        
        // Expiry info is applied only when both keys are present. A days value that is not an
        // integer is logged and left at -1, and a warning value other than "true" parses to false.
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
        	 
        	localMsgInfo.setCredentialsExpiredWarning(credentialsExpiredWarning);
        	localMsgInfo.setCredentialsExpiredDays(credentialsExpiredDays);
        }
        
        
        return localMsgInfo;

	}	

}
