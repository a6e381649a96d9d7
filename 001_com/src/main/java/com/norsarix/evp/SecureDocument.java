/*
 * Holds one document's locale, recipients, envelope and content type, and gets its plain-text and
 * HTML body templates by passing the stored locale to the EnvelopeText given at construction.
 */
package com.norsarix.evp;

import com.norsarix.templateengine.postxtemplate.FastTemplate;

public class SecureDocument {
	
	private String locale;
	private String[] recipients;
	private String envelope;
	private EnvelopeText envelopeText;
	private String contentType;
	
	public SecureDocument(String locale, String[] recipients, String envelope, String contentType, EnvelopeText envelopeText)
	{
		this.locale = locale;
		this.recipients = recipients;
		this.envelope = envelope;
		this.envelopeText = envelopeText;
		this.contentType = contentType;
	}
	
	
	public String getLocale() {
		return locale;
	}

	/**
	 * Returns the constructor's array itself, not a copy, so a caller's changes to it also change
	 * this document.
	 */
	public String[] getRecipients() {
		return recipients;
	}

	public String getEnvelope() {
		return envelope;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public FastTemplate getMessageBodyTextTemplate() {
		return envelopeText.getMessageBodyTextTemplate(locale);
	}
	
	public FastTemplate getMessageBodyHTMLTemplate() {
		return envelopeText.getMessageBodyHTMLTemplate(locale);
	}
	
}
