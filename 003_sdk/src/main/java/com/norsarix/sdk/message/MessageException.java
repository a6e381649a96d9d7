/*
 * Exception that carries either a keyserver status code or the ID of the message being processed,
 * but never both. Only the (message, short) constructor sets errorCode, and only the three
 * constructors taking a String messageId set the ID.
 */
package com.norsarix.sdk.message;

/**
 * Exception class used by postx3utilities.
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = -7426564313666631201L;

    private String messageId;

    /**
     * Stays -1 unless the code-carrying constructor is used, so -1 means no code was given.
     */
    private short errorCode = -1;

    public MessageException(String message, short errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageException(Throwable cause) {
        super(cause);
    }

    public MessageException(String message, Throwable cause, String messageId) {
        super(message, cause);
        this.messageId = messageId;
    }

    public MessageException(String message, String messageId) {
        super(message);
        this.messageId = messageId;
    }

    public MessageException(Throwable cause, String messageId) {
        super(cause);
        this.messageId = messageId;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public short getErrorCode() {
        return this.errorCode;
    }

}
