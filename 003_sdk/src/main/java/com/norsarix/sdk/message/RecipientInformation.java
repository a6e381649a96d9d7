/*
 * Serializable view of one recipient's record for a message. AbstractRecipientInformation
 * implements every getter here except getProperties by parsing that map, so dates and sizes come
 * back as numbers, with -1 or 0 when absent.
 */
package com.norsarix.sdk.message;

import java.io.Serializable;
import java.util.Map;

public interface RecipientInformation extends Serializable {

    public Map getProperties();

    public int getFlags();

    public String getMessageId();

    public String getEmail();

    public String getSubject();

    public long getCreateDate();

    public boolean isLocked();

    public int getFailedAttempts();

    public int getRecipientCount();

    public boolean isExpired();

    public long getExpiryDate();

    public boolean isOpened();

    public long getLastOpenDate();

    public long getFailedLastOpenDate();

    public long getReadByDate();

    public long getDeleteDate();

    public long getFirstOpenDate();

    public String getStatusMessage();

    public int getMessageSensitivity();

    public int getRecipientType();

    public long getMessageSize();

    public int getAttachmentCount();

    public long getLastModifiedDate();

}
