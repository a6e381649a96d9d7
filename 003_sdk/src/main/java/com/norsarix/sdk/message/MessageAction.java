package com.norsarix.sdk.message;

import com.norsarix.sdk.common.LoginSessionRequest;

/**
 * Base for requests about one message. The message is named by ID or given as a raw envelope,
 * whose bytes are processed with the charset from setEnvelopeCharset. The user is named by email
 * address and authenticated with either a plain password or a SHA-1 hash of it. Every setter
 * declares Exception, so callers must handle or rethrow it.
 */
public interface MessageAction extends LoginSessionRequest {

    /**
     * Sets a complete MessageInformation object where the source does not
     * support XSLT to create an envelope.
     * 
     * @param envelope
     *            the envelope to use for processing.
     */
    public void setEnvelope(byte[] envelope) throws Exception;

    /**
     * Sets the ID of the postXMessage that the client machine is interested in.
     * This ID must be an ID of a message that the user is authorised access to.
     * Under all but one case, this message ID is the message ID of your SMTP
     * message that you have sent out. In the event of the user having been
     * added to a notification list, this message ID is set within the control
     * header 'postX-notifyMsgId' or 'postXMessages'.
     * 
     * @param messageId
     *            the ID of the message
     */
    public void setMessageID(String messageId) throws Exception;

    /**
     * Sets the charset to be used when processing the envelope.
     */
    public void setEnvelopeCharset(String envelopeCharset) throws Exception;

    /**
     * Sets the email address of the user making the request.
     * 
     * @param username
     *            the email address of the user
     */
    public void setUsername(String username) throws Exception;

    /**
     * Sets the password of the user.
     * 
     * @param password
     *            password of the user
     */
    public void setPassword(String password) throws Exception;

    /**
     * Sets the SHA 1 hashed password of the user. This is an alternate method
     * for supplying user authorization information and can be used instead of
     * the password field.
     * 
     * @param shaedPassword
     *            SHAPassword
     */
    public void setSHAedPassword(byte[] shaedPassword) throws Exception;

}
