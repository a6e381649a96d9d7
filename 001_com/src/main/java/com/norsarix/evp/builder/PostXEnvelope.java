/*
 * Holds one envelope's message id, a session key as bytes, a list of recipients and the envelope
 * data as a string, with plain getters and setters.
 */
package com.norsarix.evp.builder;

import com.norsarix.util.StringConversion;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PostXEnvelope {
	
	public static final String Ident = "$Id: PostXEnvelope.java,v 1.2 2008-06-20 23:14:32 devuser2 Exp $";	
	
	private static final Logger log = Logger.getLogger(PostXEnvelope.class);

	/**
	 * information on the base envelope object
	 */
	protected String msgId;
	protected byte[] sessionKey;
	protected List recipientList;
	protected String envelopeData;

	/**
	 * Starts with an empty ArrayList so addRecipient works without a setter call.
	 */
	public PostXEnvelope() {
	   recipientList = new ArrayList();
	}
	
	/**
	 * The given list is stored as is, so addRecipient later adds to that same list object.
	 */
	public PostXEnvelope(String msgId, byte[] sessionKey, List recipientList) {
		this.msgId = msgId;
		this.sessionKey = sessionKey;
		this.recipientList = recipientList;		
	}

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public byte[] getSessionKey() {
		return sessionKey;
	}
	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}
	/**
	 * The string form is converted with StringConversion.stringToBytes before it is stored.
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = StringConversion.stringToBytes(sessionKey);
	}
	public List getRecipientList() {
		return recipientList;
	}
	public void setRecipientList(List recipientList) {
		this.recipientList = recipientList;
	}
	
	public void addRecipient(String recipient) {
	   recipientList.add(recipient);	  
	}
	
   public String getEnvelopeData()
   {
      return envelopeData;
   }
   public void setEnvelopeData(String envelopeData)
   {
      this.envelopeData = envelopeData;
   }
	
}
