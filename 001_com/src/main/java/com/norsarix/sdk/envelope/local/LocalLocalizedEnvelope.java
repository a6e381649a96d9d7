/*
 * Holds one locale's version of an envelope: its recipients, the envelope bytes and content type,
 * the HTML and text message bodies, and notification variables. All values are set once in the
 * constructor and read through getters, and there are no setters.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.sdk.envelope.LocalizedEnvelope;

public class LocalLocalizedEnvelope implements LocalizedEnvelope {

    private String locale;
    private String [] recipients;
    private byte[] envelope;
    private String contentType;
    private String messageBodyHTML;
    private String messageBodyText;
    private String [] notificationVariables;

    /**
     * The arrays are kept and handed back as the same references passed in, with no copying or
     * null checks. A caller that changes the recipients, envelope or variables array after
     * construction therefore changes what the getters return.
     */
    public LocalLocalizedEnvelope(
        String locale,
        String [] recipients,
        byte[] envelope,
        String contentType,
        String messageBodyHTML,
        String messageBodyText,
        String [] notificationVariables )
    {
        this.locale = locale;
        this.recipients = recipients;
        this.envelope = envelope;
        this.contentType = contentType;
        this.messageBodyHTML = messageBodyHTML;
        this.messageBodyText = messageBodyText;
        this.notificationVariables = notificationVariables;
    }

    public String getLocale() {
        return locale;
    }

    public String[] getRecipients() {
        return this.recipients;
    }

    public byte[] getEnvelope() {
        return envelope;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMessageBodyHTML() {
        return messageBodyHTML;
    }

    public String getMessageBodyText() {
        return messageBodyText;
    }

    public String [] getNotificationVariables() {
        return notificationVariables;
    }

}
