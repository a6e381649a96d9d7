/*
 * Holds one recipient's name-value pairs as parsed from the key server reply; getProperties
 * returns the same map the constructor was given.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.sdk.message.AbstractRecipientInformation;

import java.util.Map;

public class LocalRecipientInformation extends AbstractRecipientInformation
{
    private Map properties = null;
    public LocalRecipientInformation(Map data)
    {
        properties= data;
    }

    /** The name-value pairs associated with the recipient. */
    public Map getProperties()
    {
        return properties;
    }
}
