package com.norsarix.evp;

import com.norsarix.util.JavaScript;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class GROUPS the recipients by bundles of locales
 * @see com.norsarix.evp.EnvelopeText
 * @see com.norsarix.evp.EnvelopeTextCache
 *
 * The recipient&apos;s string MUST be JSON encoded
 */

public class EnvelopeTextRecipients
{
	private static Logger log = Logger.getLogger(EnvelopeTextRecipients.class);

	private EnvelopeText envelopeText = null;
	private Map recipients = null;

    /**
     * Uses the default envelope text
     * @param recipients
     */

    public EnvelopeTextRecipients(Map recipients)
    {
        // The map is kept by reference; the envelope text is the default from EnvelopeTextCache.
        this.recipients = recipients;
        this.envelopeText = EnvelopeTextCache.getDefault();
    }

    /**
     * Process the JSON recipient map into recipient arrays per key
     * @param envelopeText
     * @param recipients
     * @throws ParseException
     */
    public EnvelopeTextRecipients(EnvelopeText envelopeText,String recipients) throws ParseException
    {
        this.envelopeText = envelopeText;
        // Must parse to a JSON object whose values are arrays of strings; anything else throws
        // ClassCastException. Example: {"fr":["r1","r2"]} stores "fr" with String[]{"r1","r2"}.
        Map jsonRecipients = (Map)JavaScript.javaScriptToObject(recipients);
        this.recipients = new HashMap();
        for(Iterator iter=jsonRecipients.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry mapEntry = (Map.Entry)iter.next();
            String key = (String)mapEntry.getKey();
            Object[] value = (Object[])mapEntry.getValue();
            String[] rcpts = new String[value.length];
            for(int i=0; i<value.length; i++)
                rcpts[i] = (String)value[i];
            this.recipients.put(key,rcpts);
        }
    }

    //////////////////////////////////////////////////////////
    // recipientLocales
    //////////////////////////////////////////////////////////

    /**
     *
     * @return list of recipients sorted per locale
     */
    public Map getRecipientLocalePreferences()
    {
        // Returns the internal map itself, not a copy.
        return recipients;
    }

    /**
     * @return recipient's envelope
     */
    public EnvelopeText getEnvelopeText()
    {
        return envelopeText;
    }
}
