/*
 * Holds the result of building an envelope: a message ID plus either a single envelope with its
 * content type, locale, bodies and notification variables, or an array of localized envelopes.
 * Status and error come from LocalResponse. Each constructor fills only its own subset of fields,
 * and the others stay null, so callers pick the getter that matches the constructor used. The
 * success constructors set status 0. The failure constructors take a status and message, an
 * EnvelopeException, an HTTP failure or a throwable.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.envelope.LocalizedEnvelope;

import java.io.UnsupportedEncodingException;

public class LocalEnvelope extends LocalResponse implements Envelope {

	private String msgId;
	private byte[] envelope;
	private LocalizedEnvelope[] envelopes;
	private String contentType = null;
	private String attachmentName;
	private String locale;
	private String messageBodyHTML;
	private String messageBodyText;
	private String[] notificationVariables;

	/**
	 * Status 0 with the array stored as given; getEnvelope(), getContentType() and the other
	 * single-envelope getters return null for this form.
	 */
	public LocalEnvelope( LocalRequest request, String msgId, LocalizedEnvelope[] envelopes, String attachmentName ) {
		super( request, (short) 0, (String)null);

		this.msgId = msgId;
		this.envelopes = envelopes;
		this.contentType = null;
		this.attachmentName = attachmentName;
	}

	/**
	 * Copies each value out of the one LocalizedEnvelope, so getEnvelopes() returns null for this
	 * form.
	 */
	public LocalEnvelope( LocalRequest request, String msgId, LocalizedEnvelope envelope, String attachmentName) throws UnsupportedEncodingException {
		super( request, (short) 0, (String)null);

		this.msgId = msgId;
		this.envelope = envelope.getEnvelope();
		this.attachmentName = attachmentName;
		this.contentType = envelope.getContentType();
		this.locale = envelope.getLocale();
		this.messageBodyHTML = envelope.getMessageBodyHTML();
		this.messageBodyText = envelope.getMessageBodyText();
		this.notificationVariables = envelope.getNotificationVariables();
	}

	/**
	 * Records a status and message together with the message ID and attachment name, but no
	 * envelope content.
	 */
	public LocalEnvelope( LocalRequest request, String msgId, short status, String attachmentName, String message) throws UnsupportedEncodingException {
		super( request, status, message);

		this.msgId = msgId;
		this.attachmentName = attachmentName;
	}

	/**
	 * Uses the exception's message as the error, unlike LocalResponse's EnvelopeException
	 * constructor, which stores the stack trace.
	 */
	public LocalEnvelope( LocalRequest request, EnvelopeException e) {
		super( request, e.getStatusCode(), e.getMessage());
		this.msgId = e.getMessageID();
	}


	/**
	 * Only the HTTP status and message are set; the message ID stays null.
	 */
	public LocalEnvelope( LocalRequest request, HttpConnectionException e) {
		super( request, e );
	}
	
	/**
	 * The error becomes the full stack trace of t, while the caller supplies the status and
	 * message ID.
	 */
	public LocalEnvelope( LocalRequest request, Throwable t, short status, String msgId ) {
		super( request, status, t);
		this.msgId = msgId;
	}

	public String getMessageID(){
		return msgId;
	}
	
	public String getMessageBodyHTML(){
		return messageBodyHTML;
	}
	
	public String getMessageBodyText(){
		return messageBodyText;
	}
	
	public String getLocale(){
		return locale;
	}
	
	public byte[] getEnvelope(){
		return envelope;
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public LocalizedEnvelope[] getEnvelopes(){
		return envelopes;
	}
	
	public String getAttachmentName(){
		return attachmentName;
	}
	
	public String[] getNotificationVariables(){
		return notificationVariables;
	}
}
