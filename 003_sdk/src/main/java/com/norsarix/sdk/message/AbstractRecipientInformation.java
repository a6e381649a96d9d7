/*
 * Turns one recipient's string-valued properties map into typed fields. A subclass supplies
 * getProperties, and each getter looks up a KeyStoreProperties key and parses the value when it
 * needs a number. An absent key yields -1 for dates, sensitivity and recipient type, 0 for counts,
 * size and flags, and null for text. isLocked, isExpired and isOpened all read the same FLAGS
 * integer and each masks one bit.
 */
package com.norsarix.sdk.message;

import com.norsarix.sdk.keyserver.KeyStoreProperties;

import java.util.Map;

public abstract class AbstractRecipientInformation implements RecipientInformation {
    public abstract Map getProperties();

    public int getFlags() {
        return getInt(KeyStoreProperties.FLAGS, 0);
    }

    /**
     * The cast requires stored values to be Strings; a value of any other type throws
     * ClassCastException.
     */
    private String getString(String property) {
        return (String) getProperties().get(property);
    }

    /**
     * Only a missing key or null value gives the default; a present but non-numeric value such as
     * "abc" makes Integer.parseInt throw NumberFormatException.
     */
    private int getInt(String property, int def) {
        String str = getString(property);
        if (str == null) {
            return def;
        }
        return Integer.parseInt(str);
    }

    /**
     * Follows the same rule as getInt but parses a long, so values beyond the int range still fit.
     */
    private long getLong(String property, long def) {
        String str = getString(property);
        if (str == null) {
            return def;
        }
        return Long.parseLong(str);
    }


    public String getMessageId() {
        return getString(KeyStoreProperties.MSG_ID);
    }

    public String getEmail() {
        return getString(KeyStoreProperties.TO);
    }


    public String getSubject() {
        return getString(KeyStoreProperties.SUBJECT);
    }

    public long getCreateDate() {
        return getLong(KeyStoreProperties.CREATE_DATE, -1);
    }

    /**
     * With FLAGS "3" (0x01 | 0x02) this and isExpired both return true while isOpened returns
     * false; with no FLAGS key all three return false.
     */
    public boolean isLocked() {
        return (getFlags() & KeyStoreProperties.IS_LOCKED) != 0;
    }

    public int getFailedAttempts() {
        return getInt(KeyStoreProperties.NUM_TRIES, 0);
    }

    public int getRecipientCount() {
        return getInt(KeyStoreProperties.RECIPIENT_COUNT, 0);
    }

    public boolean isExpired() {
        return (getFlags() & KeyStoreProperties.IS_EXPIRED) != 0;
    }

    public long getExpiryDate() {
        return getLong(KeyStoreProperties.EXPIRY_DATE, -1);
    }

    public boolean isOpened() {
        return (getFlags() & KeyStoreProperties.IS_OPENED) != 0;
    }

    public long getLastOpenDate() {
        return getLong(KeyStoreProperties.LAST_OPEN_DATE, -1);
    }

    public long getFailedLastOpenDate() {
        return getLong(KeyStoreProperties.LAST_FAIL_OPEN_DATE, -1);
    }

    public long getReadByDate() {
        return getLong(KeyStoreProperties.READ_BY_DATE, -1);
    }

    public long getDeleteDate() {
        return getLong(KeyStoreProperties.DELETED_DATE, -1);
    }

    public long getFirstOpenDate() {
        return getLong(KeyStoreProperties.FIRST_OPEN_DATE, -1);
    }

    public String getStatusMessage() {
        return getString(KeyStoreProperties.STATUS_MSG);
    }

    public int getMessageSensitivity() {
        return getInt(KeyStoreProperties.SENSITIVITY, -1);
    }

    public int getRecipientType() {
        return getInt(KeyStoreProperties.RECIPIENT_TYPE, -1);
    }

    public long getMessageSize() {
        return getLong(KeyStoreProperties.MESSAGE_SIZE, 0);
    }

    public int getAttachmentCount() {
        return getInt(KeyStoreProperties.ATTACHMENT_COUNT, 0);
    }

    public long getLastModifiedDate() {
        return getLong(KeyStoreProperties.LAST_MODIFIED_DATE, -1);
    }
}
