/*
 * String keys and bit masks for keyserver records held as string maps.
 * AbstractRecipientInformation looks up each recipient field in its properties map by these names
 * and tests the FLAGS value against the masks. Fields declared in an interface are implicitly
 * public, static and final, so every value here is a compile-time constant.
 */
package com.norsarix.sdk.keyserver;

public interface KeyStoreProperties {
    public String ID = "id";

    public String MSG_ID = "msgId";

    public String TO = "to";

    public String FROM = "from";

    public String SUBJECT = "subject";

    public String CREATE_DATE = "createDate";

    public String SUGGESTED_RECIPIENT = "recipient";

    public String STATUS_LOCKED = "statusLocked";

    public String STATUS_RECIP_RESET = "statusRecipReset";

    public String STATUS_SENDER_RESET = "statusSenderReset";

    public String NUM_TRIES = "numTries";

    public String NOTIFY_ACTION = "notifyAction";

    public String NOTIFY_STATUS = "notifyStatus";

    public String RECIPIENT_COUNT = "recipientCount";

    public String EXPIRY_DATE = "expiryDate";

    public String LAST_OPEN_DATE = "lastOpenDate";

    public String LAST_FAIL_OPEN_DATE = "lastFailOpenDate";

    public String READ_BY_DATE = "readByDate";

    public String DELETED_DATE = "deletedDate";

    public String FIRST_OPEN_DATE = "firstOpenDate";

    public String STATUS_MSG = "statusMsg";

    public String AUTH_NAME = "authName";

    public String RANDOM_KEY = "randomKey";

    public String PASSWORD = "password";

    public String TRACKING_ID = "trackingId";

    public String TOKEN_ID = "tokenId";

    public String SENDER_ID = "senderId";

    public String SENDER_AUTHED = "senderAuthed";

    public String SENSITIVITY = "sensitivity";

    public String MSG_SIGNATURE = "msgSignature";

    public String ENCRYPT_KEY = "encryptKey";

    public String MESSAGE_SOURCE = "messageSource";

    public String RECIPIENT_TYPE = "recipientType";

    public String MESSAGE_SIZE = "messageSize";

    public String ATTACHMENT_COUNT = "attachmentCount";

    public String MESSAGE_HASH = "messageHash";

    public String LAST_MODIFIED_DATE = "lastModifiedDate";

    /**
     * Map lookups match keys exactly, so the flag value must be stored under this upper-case name
     * and not under a camel-case spelling like the other keys.
     */
    public String FLAGS = "FLAGS";

    // Bit Flags for user
    public final static int IS_EXPIRED = 0x01;

    /**
     * Each mask is a distinct single bit, so several can be set in one FLAGS value; for example a
     * value of 6 (0x02 | 0x04) reads as locked and opened but neither expired nor created.
     */
    public final static int IS_LOCKED = 0x02;

    public final static int IS_OPENED = 0x04;

    public final static int IS_CREATED = 0x08;

    public String CREATE_DATE_EPOCH = "createDateEpoch";

    public String PARAM_SORT_BY = "sortBy";

    public String PARAM_ASCENDING = "ascending";

    public String PARAM_START_AT = "startAt";

    public String PARAM_NUM_RESULTS = "numResults";

    public String CREDENTIALS_EXPIRED_WARNING = "credentials.expired.warning";

    public String CREDENTIALS_EXPIRED_DAYS = "credentials.expired.days";

    public String PASSWORD_EXPIRED_WARNING = "credentialsExpiredWarning";

    public String PASSWORD_EXPIRED_DAYS = "credentialsExpiredDays";

}
