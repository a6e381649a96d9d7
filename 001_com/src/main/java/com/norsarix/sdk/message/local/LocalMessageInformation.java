package com.norsarix.sdk.message.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.local.LocalLoginResponse;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.util.MapUtils;
import com.norsarix.util.QueryStringMap;
import com.norsarix.util.URLCode;

import java.util.ArrayList;
import java.util.Map;

/**
 * Information as to the status of a message.
 *
 */
public class LocalMessageInformation
    extends LocalLoginResponse
    implements MessageInformation
{
	/**
	 * Only a success response fills these fields. The error constructors leave the ID null and the
	 * recipient counts at -1.
	 */
	public static final String Ident = "$Id: LocalMessageInformation.java,v 1.14 2013-01-27 23:59:12 jdoe Exp $";

    private String messageId = null;
    private int firstRecip = -1;
    private int totalRecip = -1;

    /** List of LocalRecipientInformation objects */
    private ArrayList recipients = new ArrayList();
    /**
     * The raw key-server response. It is null when the request failed before any response was
     * received.
     */
    private Map keyServerResponse = null;

    /**
     * Reads recipients from recip.1 to recip.N, where N is recipcount (default 0), and parses each
     * value as a query string. For example, recipcount=2 reads recip.1 and recip.2. With no paging
     * keys, firstrecip is 1 and totalrecip equals recipcount.
     */
    public LocalMessageInformation(LocalRequest request, Map req)
    {
    	super(request);
    	keyServerResponse = req;

        String msgId = MapUtils.getString(req, "msgId");
        if (msgId != null)
        	messageId = URLCode.decode(msgId, 0x281);

        int recipCount =  MapUtils.getInt(req, "recipcount", 0);
        for (int recipNo = 1; recipNo <= recipCount; ++recipNo)
        {
            Map data = new QueryStringMap(MapUtils.getString(req, "recip." + recipNo));
            addRecipient(new LocalRecipientInformation(data));
        }

        firstRecip = MapUtils.getInt(req, "firstrecip", 1);
        totalRecip = MapUtils.getInt(req, "totalrecip", recipCount);
    }

    /** Error constructor */
    public LocalMessageInformation(LocalRequest request, MessageException e, Map req)
    {
    	super(request, e.getErrorCode(), e.getMessage());
    	keyServerResponse = req;
    }

  public LocalMessageInformation(LocalRequest request, short status, Throwable exception, Map req)
  {
      super(request, status, exception);
      keyServerResponse = req;
  }

    protected Map getKeyServerResponse() {
		return keyServerResponse;
	}

    public String getLink()
    {
        String link = super.getLink();
        // The link is URL-decoded on every call, and a null link stays null.
        return (link != null) ? URLCode.decode(super.getLink(), 0x281) : null;
    }

    public LocalMessageInformation(LocalRequest request, HttpConnectionException e, Map req)
    {
        super(request, e);
        keyServerResponse = req;
    }
    /**
     * The PostX message ID.
     */
    public String getMessageId()
    {
        return messageId;
    }

    /** Information on the recipients of the associated message. */

    public RecipientInformation[] getRecipients()
    {
        // A new array is built on each call, so changing it does not change this object. The
        // recipient objects themselves are shared.
        return (RecipientInformation[])recipients.toArray(new RecipientInformation[0]);
    }

    public void addRecipient(LocalRecipientInformation ri)
    {
        recipients.add(ri);
    }

    /**
     * Index (starting at 1) of first recipient returned.
     */
    public int getStartAt()
    {
        return firstRecip;
    }

    /**
     * The total count of all recipients related to the message.  If
     * start at is greater that zero and/or maxResults was used on the
     * original request, recipients may only contain a portion of the
     * recipients (bounded_by_resultCount <= resultCount).  So resultCount
     * tells you how many recipients should be iterated to if you want to
     * visit them all.  maxResult and startAt can be used to search for
     * a specific recipientInformation.
     */
    public int getRecipientCount()
    {
        return totalRecip;
    }
}
