/*
 * Defines the short values that open each command message. CommandOutputStream.writeStart writes a
 * protocol version and then a command code, and CommandInputStream.readStart reads them back in
 * that order, checking the version. toString maps a command code back to its constant name.
 */
package com.norsarix.sdk.io.command;

@SuppressWarnings("unused")
public class CommandCodes extends ParameterCodes {

	/** SCCS id */
	public static final String Ident =
			"$Id: CommandCodes.java,v 1.19.14.10 2016/04/25 17:19:08 asmith Exp $";

	// Constants
	// Protocol versions
	public static final short PROTOCOL_VERSION_6_9_0 = 2;
	public static final short PROTOCOL_VERSION_6_9_5 = 3;
	public static final short PROTOCOL_VERSION_6_9_7 = 4;
	public static final short PROTOCOL_VERSION_6_9_8 = 5;
	public static final short PROTOCOL_VERSION_6_9_9 = 6;
	public static final short PROTOCOL_VERSION_7_0_0 = 7;
	public static final short PROTOCOL_VERSION_7_1_0 = 8;
	/**
	 * PROTOCOL_VERSION takes this highest value. CommandInputStream.readStart rejects any header
	 * version above it or at or below zero, so a newer version needs a larger number and must
	 * become PROTOCOL_VERSION.
	 */
	public static final short PROTOCOL_VERSION_7_2_0 = 9;
	/** Current protocol version */
	public static final short PROTOCOL_VERSION = PROTOCOL_VERSION_7_2_0;

	// Commands
	public static final short NOP = 0;
	/**
	 * Each command code packs two ASCII letters, high byte first: 'A' is 65 and 'K' is 75, so
	 * 65*256+75 = 16715. The codes must stay distinct, because duplicate case labels in toString
	 * would not compile.
	 */
	public static final short ACTIVATE_KEY = 16715; // AK
	public static final short BUILD_ENVELOPE = 16965; // BE
	public static final short DECRYPT_ENVELOPE = 17477; // DE
	public static final short GET_KEYSERVER_VERSION = 19286; // KV
	public static final short GET_LOCALIZED_TEXT = 19540; // LT
	public static final short GET_MESSAGE_INFO = 19785; // MI
	public static final short STOP_DAEMON = 21316; // SD
	public static final short SET_MESSAGE_INFO = 21321; // SI
	public static final short STATUS = 21332; // ST
	public static final short LOGIN = 19539; // LS
	public static final short LOG_LEVEL = 19532; // LL
	public static final short VERIFY_CONFIGURATION = 22083;    // VC
	public static final short GET_ENROLL_PARAMS = 17744;    // EP
	public static final short ENROLL_USER = 17749;    // EU
	public static final short SIGN_BCE_CONFIG = 21314;      // SB
	public static final short VERIFY_BCE_CONFIG = 22082;    // VB
	public static final short GET_USER_AUTH_INFO = 16713; // AI
	public static final short GET_USER_SESSION_STATUS = 16725; // AU

	/**
	 * Constructor.
	 */
	private CommandCodes() {
		super();
	}

	/**
	 * Command code to string conversion
	 *
	 * @param code The command code
	 * @return The string representation of the command code.
	 */
	public static String toString(short code) {
		// A code with no matching case falls to default and yields null, including a new constant
		// that was not added here. Callers that print the result must therefore handle null.
		switch(code) {
			case NOP:
				return "NOP";
			case ACTIVATE_KEY:
				return "ACTIVATE_KEY";
			case BUILD_ENVELOPE:
				return "BUILD_ENVELOPE";
			case DECRYPT_ENVELOPE:
				return "DECRYPT_ENVELOPE";
			case GET_KEYSERVER_VERSION:
				return "GET_KEYSERVER_VERSION";
			case GET_LOCALIZED_TEXT:
				return "GET_LOCALIZED_TEXT";
			case GET_MESSAGE_INFO:
				return "GET_MESSAGE_INFO";
			case STOP_DAEMON:
				return "STOP_DAEMON";
			case SET_MESSAGE_INFO:
				return "SET_MESSAGE_INFO";
			case STATUS:
				return "STATUS";
			case LOGIN:
				return "LOGIN";
			case LOG_LEVEL:
				return "LOG_LEVEL";
			case VERIFY_CONFIGURATION:
				return "VERIFY_CONFIGURATION";
			case GET_ENROLL_PARAMS:
				return "GET_ENROLL_PARAMS";
			case ENROLL_USER:
				return "ENROLL_USER";
			case SIGN_BCE_CONFIG:
				return "SIGN_BCE_CONFIG";
			case VERIFY_BCE_CONFIG:
				return "VERIFY_BCE_CONFIG";
			case GET_USER_AUTH_INFO:
				return "GET_USER_AUTH_INFO";
			case GET_USER_SESSION_STATUS:
				return "GET_USER_SESSION_STATUS";
			default:
				return null;
		}
	}
}
