/*
 * Opens an encrypted envelope and returns the outcome as a LocalPayload, never by throwing.
 * Callers run start(), supply the envelope, a password or session key and optionally a recipient,
 * then call decrypt(). decrypt() checks memory, parses the envelope once and caches the parse.
 * With no key and no login session it asks the key server for authentication details (s=1).
 * Otherwise it decrypts through the key server (s=2) and copies any password-expiry details onto
 * the result. The keyserverParams map gathers the key server parameters across these calls and is
 * reset only by start().
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.evp.opener.EnvelopeOpener;
import com.norsarix.evp.opener.EnvelopePayload;
import com.norsarix.sdk.common.local.LocalLoginSessionRequest;
import com.norsarix.sdk.envelope.EnvelopeDecrypter;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.envelope.KeystoreStatusCodes;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.PayloadStatusCodes;
import com.norsarix.util.InvalidPasswordException;
import com.norsarix.util.RegisteredEnvelopeException;
import com.norsarix.util.StringConversion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalEnvelopeDecrypter extends LocalLoginSessionRequest implements EnvelopeDecrypter {
	private static final Logger log = Logger.getLogger(LocalEnvelopeDecrypter.class);

	/**
	 * The stream is closed and set to null by parsePayload(), so each supplied envelope can be
	 * read once.
	 */
	InputStream envelope = null;
	private String envelopeCharset = STRING_ENCODING;
	private String key = null;
	private boolean sessionKey = false;
	/**
	 * Entries added here by setters or by decrypt() stay until the next start().
	 */
	private Map keyserverParams = new HashMap();

	private com.norsarix.evp.opener.EnvelopePayload encryptedPayload = null;
	private boolean parseOnly = false;

	public void start() {
		super.start();
		envelope = null;
		envelopeCharset = STRING_ENCODING;
		key = null;
		sessionKey = false;
		encryptedPayload = null;
		parseOnly = false;

		keyserverParams.clear();
		// Without start() these two base entries are absent from every key server request.
		keyserverParams.put("v", "2");
		keyserverParams.put("action", "open");
	}

	/**
	 * Shares the key field with setPassword(); the last call wins, and the flag tells
	 * decryptPayload() which kind of key it holds.
	 */
	public void setSessionKey(String key){
		this.key = key;
		sessionKey = true;
	}

	/**
	 * An explicit recipient takes priority over both the login session user and the envelope's To
	 * list in decrypt().
	 */
	public void setRecipient(String email){
		keyserverParams.put( "su", email );
	}
	
	public void setEnvelope(byte[] envelope){
		setEnvelope( new ByteArrayInputStream(envelope));
	}

	public void setEnvelopeCharset(String encoding) throws Exception{
		envelopeCharset = encoding;
	}

	/**
	 * Clears the cached parse so the next decrypt() reads the new envelope.
	 */
	public void setEnvelope(InputStream envelope){
		this.envelope = envelope;
		encryptedPayload = null;
	}

	public void setPassword(String password) {
		this.key = password;
		sessionKey = false;
	}

	public void setParseOnly(boolean parseOnly) throws Exception {
		this.parseOnly = parseOnly;
	}

	/**
	 * Parses at most once per supplied envelope; after an IOException it returns null, which
	 * decrypt() reports as BAD_ENVELOPE.
	 */
	private EnvelopePayload parsePayload() {
		try {
			if ( encryptedPayload == null ) {
				encryptedPayload = com.norsarix.evp.opener.EnvelopeOpener.parseEnvelope( envelope, envelopeCharset );
			}
		} catch ( IOException e ){
			log.error("Unable to parse payload", e);
		} finally {
			if ( envelope != null ){
				try {
					envelope.close();
					envelope = null;
				} catch ( IOException e ){
					log.debug(e);
				}
			}
		}
		
		return encryptedPayload;
	}

	public Payload decrypt() {
		EnvelopePayload payload = null;
		// The memory check runs before parsing, so a refused request carries a null payload.
		if ( maxMemoryReached() ){
			return new LocalPayload( this, payload, PayloadStatusCodes.MAX_MEMORY_REACHED, "Maximum Memory Reached");
		}
		
		payload = parsePayload();

		if ( payload == null ) {
			return new LocalPayload( this, payload, PayloadStatusCodes.BAD_ENVELOPE, "Invalid Envelope Format");
		}
		
		// Parse-only requests stop here, before any key server contact.
		if ( parseOnly ) {
			return new LocalPayload( this, payload, PayloadStatusCodes.OK, "Parse successful");
		}

		try {

			// The su value comes from an explicit recipient, else the session user, else the first
			// To entry; a To list [a@x, b@x] gives a@x, and an empty or null list leaves su unset.
			if ( !keyserverParams.containsKey( "su" )) {
				String su = getLoginSessionUser();
				if (su != null) {
					// Overwrite su in config's recipients list if user has established a login session
					keyserverParams.put("su", su);
				} else {
					Collection toList = payload.getToList();
					if (toList != null) {
						for (Iterator toIter = toList.iterator(); toIter.hasNext(); ) {
							// Fill su header with to recipient of EVP message
							keyserverParams.put("su", toIter.next());
							break;
						}
					}
				}
			}

			LocalPayload localPayload = null;
			short status;
			if (key == null && !hasLoginSession() ) {
				String keyServerHost = payload.getKeyServerHost();
				if ( keyServerHost == null ) {
					// An envelope that names no key server cannot be queried, so status 200 asks
					// the caller for credentials.
					return new LocalPayload( this, payload, (short) 200, "Authentication Required");
				}

				keyServerHost = payload.getScheme() + "://" + keyServerHost;

				keyserverParams.put( "s", Integer.toString( 1 ) );
				KeyServerClient keyServer = com.norsarix.evp.opener.EnvelopeOpener.createKeyServerClient( keyServerHost + "/keyserver/keyserver", payload.getMsgID(), "", keyserverParams, getProxy(), getHttpParameters() );
				Map response;
				try {
					response = updateKeyServerResponse( keyServer.sendRequest() );
					payload.setKeyServerResponse( response );
				} catch (HttpConnectionException e) {
					return new LocalPayload( this, payload, e );
				}

				status = Short.parseShort((String) response.get("status"));
				// Any status other than 1 is turned into a RegisteredEnvelopeException from the
				// response and handled in the catch below.
				if ( status != 1 ) {
					throw new RegisteredEnvelopeException( response );
				}
				// The message falls back from statusMsg to message to the default text for the
				// status, here KeystoreStatusCodes.messages[1].
				String message = (String) response.get("statusMsg");
				if (StringConversion.isEmpty(message)) {
					message = (String) response.get("message");
				}
				if (StringConversion.isEmpty(message)) {
					message = KeystoreStatusCodes.messages[status];
				}
				localPayload = new LocalPayload( this, payload, status, message );
				return localPayload;

			} else {
				// With a session, a non-zero login status or a recipient other than the session
				// user ends the request before decryption.
				if (hasLoginSession()) {

					status = getLoginStatus();
					if ( status != 0 ) {
						return new LocalPayload( this, payload, status, getLoginStatusMessage() );
					}

					if ( !isSessionUser( (String) keyserverParams.get( "su" ))){
						return new LocalPayload( this, payload, KeystoreStatusCodes.INVALID_RECIPIENT, KeystoreStatusCodes.messages[KeystoreStatusCodes.INVALID_RECIPIENT] );
					}

					keyserverParams.put("aus", "postx");
					keyserverParams.put("SessionId", getSessionData("SessionId"));
				}
				keyserverParams.put( "s", Integer.toString( 2 ) );

				// The key may be null here when a login session supplies the SessionId instead.
				payload = EnvelopeOpener.decryptPayload( payload, key, sessionKey, keyserverParams, null, getProxy(), getHttpParameters() );

				localPayload = new LocalPayload( this, payload );

				
				//################ PASSWORD EXPIRATION #############3				
				
				Map keyServResponse = null;
	
				try {
					keyServResponse = localPayload.getKeyServerResponse();
				} catch ( Exception e ){
					log.error( "localPayload.getKeyServerResponse", e);
				}
				
				// Expiry details are copied only when both fields are present. The warning is true
				// only for "true", ignoring case, and days stays -1 for a value such as "abc".
				if ( keyServResponse != null &&
						keyServResponse.get("credentialsExpiredWarning") != null &&
						keyServResponse.get("credentialsExpiredDays") != null) {
					
					boolean credentialsExpiredWarning = false;
					int credentialsExpiredDays = -1;
					try {
						credentialsExpiredWarning = 
					   		Boolean.parseBoolean(keyServResponse.get("credentialsExpiredWarning").toString());

						credentialsExpiredDays =
					    Integer.parseInt(keyServResponse.get("credentialsExpiredDays").toString());
					} catch ( NullPointerException e ){
						log.error("Unable to load credentials expired info", e);	
					} catch ( NumberFormatException e ){
						log.error("Unable to parse credentials expired days left", e);
					}

					localPayload.setCredentialsExpiredWarning( credentialsExpiredWarning );
					localPayload.setCredentialsExpiredDays( credentialsExpiredDays );
				
					if (keyServResponse.get("pswdExpLink") != null) {
						localPayload.setLink(keyServResponse.get("pswdExpLink").toString());
					}
				}
				
				return localPayload;
			}

		} catch (InvalidPasswordException e) {
			// A wrong password gives status 200, the same status as the missing-credentials case
			// above.
			return new LocalPayload( this, payload, (short) 200, e );
		} catch (RegisteredEnvelopeException e) {
			Throwable root = e.getCause();

			LocalPayload localPayload;
			// A key server failure caused by HTTP gets the HTTP status mapping instead of the key
			// server one.
			if (root instanceof HttpConnectionException) {
				localPayload = new LocalPayload( this, payload, (HttpConnectionException) root );
			} else {
				localPayload = new LocalPayload( this, payload, e);
			}

			// For status 2 or 25 without a link, it uses the pswdForgotURL field from the cached
			// parse, else getForgotPasswordURL(); other statuses get no link.
			if (localPayload.getLink() == null) {
				String link = null;
				switch(localPayload.getStatus()) {
					case 2:
					case 25:
						if (encryptedPayload != null) {
							link = encryptedPayload.getFieldValue("pswdForgotURL");
						}

						if (link == null) {
							link = getForgotPasswordURL();
						}
						break;
				}

				if (link != null) {
					localPayload.setLink(link);
				}
			}
			return localPayload;
		} catch (OutOfMemoryError e) {
			// Catching the error here returns an OUT_OF_MEMORY result instead of letting the error
			// reach the caller.
			return new LocalPayload( this, payload, PayloadStatusCodes.OUT_OF_MEMORY, e );
		} catch (EnvelopeException e) {
			return new LocalPayload( this, payload, e);
		}
	}
}
