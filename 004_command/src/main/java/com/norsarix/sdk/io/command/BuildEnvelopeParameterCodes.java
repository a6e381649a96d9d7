package com.norsarix.sdk.io.command;

/**
 * Each value packs the two ASCII letters of its trailing comment, first letter in the high byte:
 * 'f' = 0x66 and 'l' = 0x6C give 0x666C = 26220. ENVELOPE_PROPERTY_FILE has the same value as the
 * inherited ENVELOPE_CONFIG_FILE.
 */
@SuppressWarnings("unused")
public class BuildEnvelopeParameterCodes extends EnvelopeParameterCodes {

	/** SCCS id */
	public static final String Ident =
			"$Id: BuildEnvelopeParameterCodes.java,v 1.21 2015-02-16 23:08:02 jdoe Exp $";

	/**
	 * Constructor.
	 */
	private BuildEnvelopeParameterCodes() {
		super();
	}

	/** Parameter code */
	public static final short FLAGS = 26220; // fl
	/** Parameter code */
	public static final short RCPT = 29283; // rc
	/** Parameter code */
	public static final short TO = 29807; // to
	/** Parameter code */
	public static final short FROM = 26221; // fm
	/** Parameter code */
	public static final short CC = 25443;  // cc
	/** Parameter code */
	public static final short BCC = 25187; // bc
	/** Parameter code */
	public static final short ENVELOPE_PROPERTY_FILE = 25968; // ep
	/** Parameter code */
	public static final short OFFLINE_ENVELOPE_PASSWORD = 27513; // ky
	/** Parameter code */
	public static final short OFFLINE_ENVELOPE_SHAED_PASSWORD = 29547; // sk
	/** Parameter code */
	public static final short MIME_MESSAGE = 28013; // mm
	/** Parameter code */
	public static final short ENVELOPE = 25966; // en
	/** Parameter code */
	public static final short CONTENT_TYPE = 25460; // ct
	/** Parameter code */
	public static final short LOCALIZE_ENVELOPE = 27749; // le
	/** Parameter code */
	public static final short MESSAGE_ID = 26980; // id
	/** Parameter code */
	public static final short ATTACHMENT_NAME = 24942; // an
	/** Parameter code */
	public static final short LOCALE = 27747; // lc
	/** Parameter code */
	public static final short HTML_MESSAGE_BODY = 29800; // th
	/** Parameter code */
	public static final short TEXT_MESSAGE_BODY = 29794; // tb
	/** Parameter code */
	public static final short NOTIFICATION_VARIABLES = 28278; // nv
}
