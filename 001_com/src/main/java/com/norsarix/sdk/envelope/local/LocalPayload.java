/*
 * Wraps an opened EnvelopePayload together with the login status inherited from LocalLoginResponse
 * and answers SDK queries about it. Table of contents entries are wrapped as LocalTOC, and the
 * type 4 entry is parsed once with TagSoup's SAX parser into hidden and span fields that several
 * queries share. getEnvelopeConfig merges algorithm names, message sensitivity, message bar flags,
 * session ID, traffic key and key server URL into one string map. The key server response is
 * fetched lazily and given a createDateEpoch key, which getCreationDate later reads. Recipients
 * come from the message bar first, with the payload's lists used only when there is no bar.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.evp.builder.EnvelopeBuilder;
import com.norsarix.evp.opener.EncodedInputSource;
import com.norsarix.evp.opener.EnvelopePayload;
import com.norsarix.evp.opener.MessageBarSAXHandler;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.keyserver.local.LocalLoginResponse;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.RegisteredEnvelopeException;
import com.norsarix.util.StringConversion;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.ccil.cowan.tagsoup.jaxp.SAXParserImpl;
import org.xml.sax.SAXException;

public class LocalPayload extends LocalLoginResponse implements Payload {

	public static final String Ident = "$Id: LocalPayload.java,v 1.32.2.4 2016/04/25 17:19:08 jdoe Exp $";

	private static Logger log = Logger.getLogger(LocalPayload.class);
	/**
	 * getData, getMessageID and getMessageSensitivity tolerate a null payload. The other members
	 * that read it call it directly, so they need it set.
	 */
	private EnvelopePayload payload;

	/**
	 * Set by parseMessageBar once a type 4 entry parses. It stays null when there is no such entry
	 * or parsing failed, so those cases are parsed again on every call.
	 */
	private MessageBarSAXHandler messageBar = null;
	/**
	 * Set from a RegisteredEnvelopeException or setLink. While it is null, getLink falls back to
	 * the inherited link.
	 */
	private String link = null;
	private String enrollUUID = null;
	/**
	 * Copied lazily from the payload by getKeyServerResponse, which also adds the createDateEpoch
	 * key to it in place.
	 */
	private Map keyServerResponse = null;

	/**
	 * Starting operation-to-algorithm map for envelopes without a message sensitivity. Each chosen
	 * row of DEFAULT_ALGORITHMS supplies the key at [0] and the value at [1].
	 */
	private static final Map offlineDefaultAlgorithms;
	static {
		// indices into EnvelopeBuilder.DEFAULT_ALGORITHMS
		int envAlg[] = { 4, 6, 3, 5 };
		offlineDefaultAlgorithms = new HashMap();
		for (int i = 0; i < envAlg.length; i++) {
			offlineDefaultAlgorithms.put(
					EnvelopeBuilder.DEFAULT_ALGORITHMS[envAlg[i]][0],
					EnvelopeBuilder.DEFAULT_ALGORITHMS[envAlg[i]][1]);
		}
	}

	/**
	 * Starting map for envelopes that do have a message sensitivity. It is built the same way from
	 * three rows.
	 */
	private static final Map registeredDefaultAlgorithms;
	static {
		// indices into EnvelopeBuilder.DEFAULT_ALGORITHMS
		int envAlg[] = { 4, 6, 7 };
		registeredDefaultAlgorithms = new HashMap();
		for (int i = 0; i < envAlg.length; i++) {
			registeredDefaultAlgorithms.put(
					EnvelopeBuilder.DEFAULT_ALGORITHMS[envAlg[i]][0],
					EnvelopeBuilder.DEFAULT_ALGORITHMS[envAlg[i]][1]);
		}
	}

	LocalPayload( LocalRequest request, EnvelopePayload payload ) {
		super( request );
		this.payload = payload;
	}

	/**
	 * Keeps the exception's link so that getLink returns it ahead of the inherited one. The status
	 * is narrowed to a short for the superclass.
	 */
	LocalPayload( LocalRequest request, EnvelopePayload payload, RegisteredEnvelopeException e ) {
		super( request, (short)e.getStatus(), e.getMessage() );
		this.payload = payload;
		this.link = e.getLink();
	}

	LocalPayload( LocalRequest request, EnvelopePayload payload, EnvelopeException e ) {
		super( request, e );
		this.payload = payload;
	}

	LocalPayload( LocalRequest request, EnvelopePayload payload, short status, Throwable e ) {
		super( request, status, e );
		this.payload = payload;
	}

	LocalPayload( LocalRequest request, EnvelopePayload payload, short status, String error ) {
		super( request, status, error );
		this.payload = payload;
	}

	LocalPayload( LocalRequest request, EnvelopePayload payload, HttpConnectionException e ) {
		super( request, e );
		this.payload = payload;
	}

	/**
	 * Wraps each raw entry in a LocalTOC, keeping the order. It returns null rather than an empty
	 * array when the payload or its TOC is missing, while an empty TOC gives a zero-length array.
	 * Every element must be an evp.builder.TOC, or the cast throws.
	 */
	public TOC [] getData() {
		if ( payload == null ) {
			return null;
		}
		
		Vector src = payload.getToc();
		if ( src == null ) {
			return null;
		}
		
		TOC [] des = new TOC[src.size()];

		for ( int i = 0; i < des.length; i++ ) {
			des[i] = new LocalTOC((com.norsarix.evp.builder.TOC)src.get(i));
		}
		
		return des;
	}

	/**
	 * Returns the link forwarded from a registered envelope error response.
	 * @return link, if set; otherwise the inherited link.
	 */
	public String getLink() {
		return ( this.link != null ) ? this.link : super.getLink();
	}

	public void setLink(final String link) {
        this.link = link;
    }

    /**
     * Reads only this.link, not the inherited link. It takes everything after the last "uuid=", so
     * a link ending "x?uuid=ab&c=1" yields "ab&c=1" and stores it in enrollUUID.
     */
    public String getEnrollUUID() {
    	
    	if(!(this.link != null && !this.link.isEmpty())) return "";
        /* The enrollment UUID is the text after the last "uuid=" in the link */
		final String UUID_PATTERN = "uuid=";
		int lastIndexOfUUID = this.link.lastIndexOf(UUID_PATTERN);
		// Requires at least one character after the pattern. A link ending in "uuid=" returns ""
		// and leaves enrollUUID unchanged.
		if (lastIndexOfUUID > -1 
				&& (lastIndexOfUUID + UUID_PATTERN.length() < this.link.length())) {
			this.enrollUUID = this.link.substring(lastIndexOfUUID + UUID_PATTERN.length());
		} else {
			return "";
		}
        return this.enrollUUID;
    }

    public void setEnrollUUID(final String enroll_uuid) {
        this.enrollUUID = enroll_uuid;
    }

	public String getMessageID() {
		return (payload != null) ? payload.getMsgID() : null;
	}

	/**
	 * Parses the message bar entry of the table of contents and caches
	 * the resulting handler.
	 */

	private MessageBarSAXHandler parseMessageBar() {

		// The loop does not stop at the first message bar, so with several type 4 entries the last
		// one parsed replaces earlier handlers. A failure in any of them returns null.
		if ( messageBar == null ) {
			TOC [] data = getData();
			if ( data != null ) {
				for ( int i = 0; i < data.length; ++i ) {
					// type 4: message bar
					if ( data[i].getType() == 4 ) {
						EncodedInputSource inputSource = null;
						try {
							inputSource = new EncodedInputSource(
									data[i].getData(),
									data[i].getEncoding() );
							messageBar = new MessageBarSAXHandler();
							// TagSoup accepts markup that is not well-formed, which a strict XML
							// parser would reject.
							SAXParserImpl parser = SAXParserImpl.newInstance(null);
							parser.parse(inputSource, messageBar);
							inputSource.close();
						}
						catch ( SAXException e ) {
							log.error( "Unable to parse message bar",
									e );
							// Clearing the half-filled handler keeps it from being cached, so the
							// next call tries again.
							messageBar = null;
							return null;
						}
						catch ( IOException ioe ) {
							// not expected when reading from memory
							log.fatal( "IOException when reading a " +
									"ByteArrayInputStream?" );
							messageBar = null;
							return null;
						}
					}
				}
			}
		}
		return messageBar;
	}

	/**
	 * Returns the hidden fields of the message bar.
	 */
	private Map getHiddenValues() {

		MessageBarSAXHandler messageBar = parseMessageBar();
		if ( messageBar != null ) {
			return messageBar.getHiddenFields();
		}
		return null;
	}

	/**
	 * Returns the span fields of the message bar.
	 */
	private Map getSpanValues() {

		MessageBarSAXHandler messageBar = parseMessageBar();
		if ( messageBar != null ) {
			return messageBar.getSpanFields();
		}
		return null;
	}

	public int getMessageSensitivity() {
		// -1 means "unknown", both from the payload and as the final result. For example, a hidden
		// field "3" gives 3, while "abc" or no field leaves -1.
		int result = ( payload != null ) ? payload.getMessageSensitivity() : -1;

		if ( result == -1 ) {
			// SDK may also provide the message sensitivity as a hidden field
			Map hiddenFields = getHiddenValues();
			if ( hiddenFields != null ) {
				String messageSensitivity = (String)
						hiddenFields.get( "messageSensitivity" );
				if ( messageSensitivity != null ) {
					try {
						result = Integer.parseInt( messageSensitivity );
					}
					catch ( NumberFormatException nfe ) {
						// bad format, result stays -1
					}
				}
			}
		}
		return result;
	}

	public Map getEnvelopeConfig() {
		// Every value put here is a String, except accountid, which is null when the hidden field
		// is absent.
		Map result = new HashMap();

		// a message sensitivity means the envelope is registered
		int messageSensitivity = this.getMessageSensitivity();
		Map defaultAlgorithmMap;
		if ( messageSensitivity != -1 ) {
			result.put(
					"message.sensitivity",
					Integer.toString( messageSensitivity ) );
			// The static maps are copied so that the overrides below never alter the shared
			// defaults.
			defaultAlgorithmMap = new HashMap(registeredDefaultAlgorithms);
		}
		else {
			defaultAlgorithmMap = new HashMap(offlineDefaultAlgorithms);
		}

		// get the algorithms
		String arc4EncType = null;
		// 0 means no key size is known yet. An SHA-256 key hash sets it to 32 bytes, which takes
		// priority over the payload's own key size.
		int keysize = 0;
		Map algIds = payload.getAlgNames();
		if ( algIds != null ) {
			Map algIdValues = (Map) algIds.get(
					EnvelopeBuilder.ALGNAME_ENCRYPTION );
			if ( algIdValues != null ) {
				arc4EncType = (String) algIdValues.get( EnvelopeBuilder.ALGNAME_ENCRYPTION_DATA );
			}
			String keyHash = (String) algIds.get( EnvelopeBuilder.ALGNAME_KEYHASH );
			if ( keyHash != null && keyHash.equals( "SHA-256" ) ) {
				keysize = 32;
			}
			algIdValues = (Map) algIds.get(
					EnvelopeBuilder.ALGNAME_VERIFICATION );
			if (algIdValues != null) {
				String jsonSignatureAlgs = (String) algIdValues.get( EnvelopeBuilder.ALGNAME_VERIFICATION_DATA );
				if (jsonSignatureAlgs != null ) {
					defaultAlgorithmMap.put(
							EnvelopeBuilder.getOperationName(6),
							jsonSignatureAlgs );
				}
				String jsonSignatureKeys = (String) algIdValues.get( EnvelopeBuilder.ALGNAME_VERIFICATION_KEYS );
				if (jsonSignatureKeys != null ) {
					defaultAlgorithmMap.put(
							EnvelopeBuilder.getOperationName(5),
							jsonSignatureKeys );
				}
			}
			String keyServerKeyHash = (String) algIds.get( EnvelopeBuilder.ALGNAME_KEYSERVERKEYHASH );
			if (keyServerKeyHash != null ) {
				defaultAlgorithmMap.put(
						EnvelopeBuilder.getOperationName(7),
						keyServerKeyHash );
			}
		}
		// Example: keysize 32 with no encryption name gives "ARC4-256", while a payload key size
		// of 16 with name "X" gives "X-128". With no size, the default entry for operation 4
		// stays.
		keysize = ( keysize > 0 ) ? keysize : payload.getKeySize();
		if ( keysize > 0 ) {
			arc4EncType = ( arc4EncType != null ) ? arc4EncType : "ARC4";
			defaultAlgorithmMap.put(
					EnvelopeBuilder.getOperationName(4),
					arc4EncType+"-"+(keysize * 8) );
		}
		// Builds "key=value" pairs joined by ';' with no trailing separator, such as "a=1;b=2".
		// The order follows HashMap iteration, so it is not fixed.
		StringBuffer algsString = new StringBuffer();
		Iterator iter = defaultAlgorithmMap.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry) iter.next();
			algsString.append( entry.getKey() );
			algsString.append( "=" );
			algsString.append( entry.getValue() );
			if ( iter.hasNext() ) {
				algsString.append( ";" );
			}
		}
		
		result.put(
				"algorithms",
				algsString.toString() );

		// get forward, replyall, reply, and accountid flags
		Map hiddenFields = getHiddenValues();
		// The message bar keys appear only when a message bar parsed. The three enabled flags test
		// only whether a key is present, not its value.
		if ( hiddenFields != null ) {
			result.put( "messagebar.forwardenabled",
					Boolean.toString(hiddenFields.containsKey("Forward")));
			result.put( "messagebar.replyallenabled",
					Boolean.toString(hiddenFields.containsKey("ReplyAll")));
			result.put( "messagebar.replyenabled",
					Boolean.toString(hiddenFields.containsKey("Reply")));
			result.put( "accountid", hiddenFields.get( "accountId" ));
			
			// flag 0x400: suppress applet for open
			result.put( "suppressappletforopen", Boolean.toString((payload.getFlags() & 0x400L) != 0L));
			result.put( "addmessagebar", Boolean.TRUE.toString() );
			result.put("messageFormat", getMessageFormat(hiddenFields));
		}
		
		// get the session ID
		String sessionID = payload.getSessionID();
		if ( sessionID != null ) {
			result.put("SessionId", sessionID );
		}
		
		// get the encrypted key for cacheing
		Map keyServerResponse = this.getKeyServerResponse();
		if ( keyServerResponse != null ) {
			String encryptedKey = (String)
					keyServerResponse.get( "trafficKey" );
			if ( encryptedKey != null ) {
				result.put( "trafficKey", encryptedKey );
			}
		}
		
		// get the user's keyserver
		String keyserverURL = this.getKeyServerURL();
		if ( keyserverURL != null ) {
			result.put("external.secure.url",
				keyserverURL);
		}
		
		return result;
	}

	/**
	 * If the payload returns null, each later call asks it again. Once a map is cached,
	 * createDateEpoch is added only if absent, so a failed parse is retried on each call.
	 */
	public Map getKeyServerResponse() {

		if ( keyServerResponse == null ) {
			keyServerResponse = payload.getKeyServerResponse();
		}
		if ( keyServerResponse != null
				// Only add createDateEpoch if it's not already present
				&& !keyServerResponse.containsKey("createDateEpoch")
		) {
			String createDate = (String) keyServerResponse.get(
					"createDate" );
			if ( StringConversion.hasContents( createDate ) ) {
				try {
					// The LONG date and time format of the default locale is used, so a createDate
					// written in another locale's form fails to parse.
					DateFormat df = DateFormat.getDateTimeInstance(
							DateFormat.LONG, DateFormat.LONG );
					Date date = df.parse( createDate );
					long epoch = date.getTime();
					// Stored as milliseconds since the epoch, in decimal text, which is what
					// toDate reads back.
					keyServerResponse.put(
							"createDateEpoch",
							String.valueOf(epoch) );
				}
				catch ( ParseException pe ) {
					// less than the best outcome, but not the end of the world
					log.debug( "Unable to parse creation time", pe );
				}
			}
		}
		return keyServerResponse;
	}
	public boolean isOffline() {
		return payload.isOffline();
	}
	public String getKeyServerURL() {
		String host = payload.getKeyServerHost();
		String scheme = payload.getScheme();
		
		if ( scheme != null && host != null ) {
			return scheme + "://" + host;
		}
		return null;
	}
	/**
	 * Throws when the response or the key is absent, but returns null when the value is blank or
	 * not a whole number. The value is read as milliseconds since the epoch.
	 */
	private Date toDate(String keyServerResponseProperty)		throws NoSuchFieldException {
		Map keyServerResponse = this.getKeyServerResponse();
		if ( keyServerResponse == null ) {
			throw new NoSuchFieldException(
					"Key server response not available" );
		}
		String dateString = (String) keyServerResponse.get(keyServerResponseProperty);
		if ( dateString == null ) {
			throw new NoSuchFieldException(
					"Expiration date not available on key server" );
		}
		if ( dateString.trim().length() == 0 ) {
			return null;
		}
		try {
			return new Date ( Long.parseLong( dateString ) );
		}
		catch ( NumberFormatException eo ) {
			return null;
		}
	}
	/**
	 * createDateEpoch exists only if getKeyServerResponse parsed createDate. An unparsable
	 * createDate therefore ends in NoSuchFieldException here.
	 */
	public Date getCreationDate() throws NoSuchFieldException {
		return toDate("createDateEpoch");
	}
	public Date getExpirationDate() throws NoSuchFieldException {
		return toDate("expiryDate");
	}
	public String getSuggestedRecipient() {
		String result = null;
		Map keyServerResponse = this.getKeyServerResponse();
		if ( keyServerResponse != null ) {
			result = (String) keyServerResponse.get( "recipient" );
		}
		return result;
	}

	/**
	 * Returns null when there is no message bar, which makes callers fall back to the payload. It
	 * returns an empty array when the bar exists but the span is missing, unparsable or yields no
	 * address. Otherwise it returns the addresses parsed from the HTML-unescaped span.
	 */
	private String[] getRecipientsFromMessageBar(String type) {
		Map spanValues = this.getSpanValues();
		
		if (spanValues != null) {
			String strList = (String) spanValues.get(type);
			if (strList != null) {
				try {
					InternetAddress[] list = EmailAddressUtils.parseAddresses(StringConversion.HTMLUnescape(strList), true, 0);
					if (list != null && list.length > 0) {
						// Only a "From:" span is cut down to one address. The walk goes from the
						// end and keeps the first address that validates, so [a, bad, c] gives
						// [c]. If none validate, the whole list is kept.
						if (type != null && "From:".equalsIgnoreCase(type.trim()) && list.length > 1) {
							log.warn("From: field should contain one valid email");

							// keep the last valid address
							for (int i = list.length-1; i >= 0; i--) {
								try {
									list[i].validate();
									list = new InternetAddress[] {list[i]};
									break;
								} catch (AddressException ignore) {
									log.warn(ignore);
								}
							}
							
						}
						return EmailAddressUtils.toStringArray(list, true);
					}
				} catch (AddressException ignore) { }
				
			}
			
			return new String[] {};
		}
		
		return null;
	}

	public String getFrom() {
		return payload.getFrom();
	}

	public String getSubject() {
		return payload.getSubject();
	}
	
	/**
	 * A message bar result wins even when it is empty. The payload's list is used only for null,
	 * and the result can still be null.
	 */
	public String [] getToRecipients() {
		String [] result = this.getRecipientsFromMessageBar( "To:" );
		if ( result == null ) {
			Collection list = payload.getToList();
			if ( list != null ) {
				result = (String[]) list.toArray( new String [ list.size() ] );
			}
		}
		return result;
	}

	public String [] getCCRecipients() {
		String [] result = this.getRecipientsFromMessageBar( "CC:" );
		if ( result == null ) {
			Collection list = payload.getCCList();
			if ( list != null ) {
				result = (String[]) list.toArray( new String [ list.size() ] );
			}
		}
		return result;
	}

	private String getMessageFormat(Map hiddenFields) {
		String messageFormat = (String) hiddenFields.get("messageFormat");
		// A bar without a messageFormat field is reported as plain text.
		if (messageFormat == null) {
			messageFormat = "text/plain";
		}
		return messageFormat;
	}
}
