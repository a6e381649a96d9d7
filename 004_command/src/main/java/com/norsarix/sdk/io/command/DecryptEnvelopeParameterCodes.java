package com.norsarix.sdk.io.command;

/**
 * TOC codes reuse outer values: TOC.FLAGS is 26220 and TOC.DATA is 25697, the same as the outer
 * DATA. CC_RECIPIENTS is 29795 ("tc"), the same value as the inherited CLIENT_TYPE. PASSWORD and
 * SESSION_KEY repeat the OFFLINE_ENVELOPE codes in BuildEnvelopeParameterCodes.
 */
@SuppressWarnings("unused")
public class DecryptEnvelopeParameterCodes extends EnvelopeParameterCodes {

	/**
	 *  Constructor - private to prevent instantiation  
	 */
	private DecryptEnvelopeParameterCodes() {
		super();
	}
	
	/** Parameter code */
	public static final short ENVELOPE = 25966; // en
	/** Parameter code */
	public static final short CHARSET = 25459; // cs
	/** Parameter code */
	public static final short PASSWORD = 27513; // ky
	/** Parameter code */
	public static final short RECIPIENT = 29807; // to
	/** Parameter code */
	public static final short SESSION_KEY = 29547; // sk
	/** Parameter code */
	public static final short DATA = 25697; // da
	/** Parameter code */
	public static final short LINK = 27755; // lk
	/** Parameter code */
	public static final short MESSAGE_ID = 26980; // id
	/** Parameter code */
	public static final short MESSAGE_SENSITIVITY = 28019; // ms
	/** Parameter code */
	public static final short KEYSERVER_RESPONSE = 27508; // kt
	/** Parameter code */
	public static final short KEYSERVER_URL = 27509; // ku
	/** Parameter code */
	public static final short ENROLL_UUID = 30069; // uu
	/** Parameter code */
	public static final short PARSE_ONLY = 28783; // po
	/** Parameter code */
	public static final short FROM = 26221; // fm
	/** Parameter code */
	public static final short SUBJECT = 29546; // sj
	/** Parameter code */
	public static final short TO_RECIPIENTS = 29810; // tr
	/** Parameter code */
	public static final short CC_RECIPIENTS = 29795; // tc
	
    // TOC parameters
    /** TOC-level Parameter code */
    public static class TOC {
        /** Parameter code */
        public static final short TYPE = 29817; // ty
        /** Parameter code */
        public static final short FLAGS = 26220; // fl
        /** Parameter code */
        public static final short DATA = 25697; // da
        /** Parameter code */
        public static final short FILENAME = 26222; // fn
        /** Parameter code */
        public static final short ORIGFILENAME = 28526; // on
        /** Parameter code */
        public static final short ENCODING = 26211; // fc

        /** Constructor - private to prevent instantiation  */
        private TOC() {
        }
    }
}
