package com.norsarix.sdk.io.command;

/**
 *  MessageInformationParameterCodes
 */
public class MessageInformationParameterCodes extends EnvelopeParameterCodes {

	/** Parameter code */
	public static final short ENVELOPE = 25966; // en
	/** Parameter code */
	public static final short CHARSET = 25459; // cs
	/** Parameter code */
	public static final short MESSAGE_ID = 26980; // id
	/** Parameter code */
	public static final short USERNAME = 26221; // fm
	/** Parameter code */
	public static final short PASSWORD = 27513; // ky
	/** Parameter code */
	public static final short SHAED_PASSWORD = 29547; // sk
	/** Parameter code */
	public static final short RECIPIENT_INFO =  29289; // ri
	/** Parameter code */
	public static final short START_INDEX = 29545; // si
	/** Parameter code */
	public static final short MAX_RESULTS = 28024; // mx
	/** Parameter code */
	public static final short SORT_FIELD = 29542; // sf
	/** Parameter code */
	public static final short ASCENDING = 24947; // as
	/** Parameter code */
	public static final short FLAGS = 26220; // fl
	/** Parameter code */
	public static final short RECIPIENT_DATA = 25697; // da
	/** Parameter code */
	public static final short LOCK = 27763; // ls
	/** Parameter code */
	public static final short STATUS_MESSAGE = 29549; // sm
	/** Parameter code */
	public static final short RECIPIENT_ID = 29807; // to
	/** Parameter code */
	public static final short EXPIRY_DATE = 25956; // ed
}
