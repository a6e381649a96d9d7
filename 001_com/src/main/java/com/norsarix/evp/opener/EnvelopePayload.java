package com.norsarix.evp.opener;

import com.norsarix.evp.EnvelopeText;
import com.norsarix.evp.EnvelopeTextCache;
import com.norsarix.util.JavaScript;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.StringConversion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/*
 * EnvelopePayload.java
 */

/**
 * This class handles extracting and presenting data stored in the
 * JavaScript <em>payload</em> portion of the message HTML body.
 *
 */
public class EnvelopePayload {

	public static final String Ident =
	"$Id: EnvelopePayload.java,v 1.19 2015-04-24 16:17:20 devuser Exp $";

	//
	// PayloadFlags
	//
	public static final int PFLAG_CRYPT_COMPRESSED =					0x1;
	public static final int PFLAG_PLAIN_COMPRESSED =					0x2;
	public static final int PFLAG_UNUSED_1 =							0x4;
	public static final int PFLAG_PRERUN_ARC4 =							0x8;
	public static final int PFLAG_CACHE_SESSION_KEY =					0x10;
	public static final int PFLAG_AUTO_OPEN =							0x20;
	public static final int PFLAG_CACHE_USER_KEY =						0x40;
	public static final int PFLAG_ENCRYPT_CACHED_SESSION_KEY =			0x80;
	public static final int PFLAG_ALLOW_USING_ONLINE_OPENER =			0x100;
	public static final int PFLAG_SUPPRESS_APPLET_FOR_OPEN =			0x400;
	public static final int PFLAG_LAUNCH_IN_SAME_WINDOW =				0x800;
	public static final int PFLAG_REMEMBER_ME =							0x1000;
	public static final int PFLAG_USE_BROWSER =							0x2000;
	public static final int PFLAG_ENABLE_PSP =							0x4000;

	public static final String MAIN_NAME = "message";

	private Vector toc = null;
	private Map fieldMap = null;
	private Collection toList = null;
	private Collection ccList = null;

	private String secureName = null;
	private String logoutURL = null;
	private String localizedCreateDate = null;
	private String envelopeVersion = null;
	private String subject = null;
	private String keySeparator = null;
	private String keyCaseInsensitive = null;
	private String secureReplyAlg = null;
	private String from = null;
	private Map keyServerResponse = null;
	private long flags = 0;

	private int keySize = -1;
	private String keyHashAlgorithmName = "SHA1";
	private String keyEncryptionAlgorithmName = "ARC4";
	private String keyVerificationAlgorithmName = "CRC-32";
	private String dataEncryptionAlgorithmName = "ARC4";
	private String dataVerificationAlgorithmName = "CRC-32";
	private byte [] keyEncryptionIV;
	private byte [] dataEncryptionIV;
	private int keyEncryptionPrerun = -1;
	private int dataEncryptionPrerun = -1;

	private String sessionId = null;
	private String localePreference = null;

 
	/**
	 * Creates a payload from the given TOC, data and field map.
	 */
	public EnvelopePayload(String msgID, String salt, Vector toc, String [] data, Hashtable fldMap) {
		this(fldMap);
		this.toc = toc;
		fieldMap.put("msgID", msgID);
		fieldMap.put("salt", salt);
		fieldMap.put("data", data);
	}

	
	/**
	 * Creates a payload from the message JavaScript object (fields).
	 */
	public EnvelopePayload(Map payloadMap) {
		if(payloadMap != null) {
			// Work on a copy of the given map
			fieldMap = new HashMap(payloadMap);
			normalizeProperties();
		} else {
			fieldMap = new HashMap();
		}
	}
	
	
	/**
	 * Convert certain formats to normal form, e.g. flags to a long, and
	 * read the algorithm names and parameters.
	 */
	private void normalizeProperties() {
		
		// Flags
		try {
			flags = ((Number) fieldMap.get("flags")).intValue();
		} catch (Exception e) {}
		
		// Algorithm names
		Map algNames = null;
		if ((algNames = (Map)fieldMap.get("algnames")) != null)	{
			String name;
			if ((name = (String)algNames.get("keyHash")) != null) {
				keyHashAlgorithmName = name; 
			}
			Map section;
			if ((section = (Map)algNames.get("encryption")) != null) {
				if ((name = (String)section.get("keys")) != null) {
					keyEncryptionAlgorithmName = name;
				}
				if ((name = (String)section.get("data")) != null)	{
					dataEncryptionAlgorithmName = name;
				}				
			}
			if ((section = (Map)algNames.get("verification")) != null) {
				if ((name = (String)section.get("keys")) != null) {
					keyVerificationAlgorithmName = name;
				}
				if ((name = (String)section.get("data")) != null) {
					dataVerificationAlgorithmName = name;
				}
			}
		}
		
		// Algorithm parameters
		Map encryptionParams;
		if ((encryptionParams = (Map)fieldMap.get("algparams")) != null && (encryptionParams = (Map)encryptionParams.get("encryption")) != null) {
			Object keyParams;
			if ((keyParams = encryptionParams.get("keys")) != null) {
				if (keyEncryptionAlgorithmName.equals("ARC4")) {
					Map params = (Map)keyParams;
					Number value;
					if ((value = (Number)params.get("prerun")) != null) {
						keyEncryptionPrerun = value.intValue();
					}
					if ((value = (Number)params.get("keysize")) != null) {
						keySize = value.intValue();
					}					
				} else if (keyEncryptionAlgorithmName.equals("AES")) {
					if (keyParams instanceof Map) {
						Map params = (Map)keyParams;
						Number value;
						if ((value = (Number)params.get("keysize")) != null) {
							keySize = value.intValue();
						}	
						keyParams = params.get("IV");
					}
					if (keyParams != null) {
						try {
							keyEncryptionIV = PostXUtil.decode((String)keyParams);
						} catch (Exception e) {
							throw new IllegalArgumentException("Cannot decode key encryption IV", e);
						}
					}
				}
			}
			if ((keyParams = encryptionParams.get("data")) != null) {
				if (dataEncryptionAlgorithmName.equals("ARC4")) {
					Map params = (Map)keyParams;
					Number value;
					if ((value = (Number)params.get("prerun")) != null) {
						dataEncryptionPrerun = value.intValue();
					}
					if ((value = (Number)params.get("keysize")) != null) {
						keySize = value.intValue();
					}					
				} else if (dataEncryptionAlgorithmName.equals("AES")) {
					if (keyParams instanceof Map) {
						Map params = (Map)keyParams;
						Number value;
						if ((value = (Number)params.get("keysize")) != null) {
							keySize = value.intValue();
						}	
						keyParams = params.get("IV");
					}
					if (keyParams != null) {
						try {
							dataEncryptionIV = PostXUtil.decode((String)keyParams);
						} catch (Exception e) {
							throw new IllegalArgumentException("Cannot decode data encryption IV", e);
						}
					}
				}
			}			
		}
		
		if (keySize == -1) {
			// Fall back to the top-level keysize field
			Number value = (Number)fieldMap.get("keysize");
			if (value != null) {
				keySize = value.intValue();
			} else {
				keySize = 0;
			}
		}
		
		
		// Derive the ARC4 prerun from the flags when not given explicitly
		if (keyEncryptionAlgorithmName.equals("ARC4") && keyEncryptionPrerun == -1) {
			keyEncryptionPrerun = (flags & EnvelopePayload.PFLAG_PRERUN_ARC4) == 0 ? 0 : 256; 
		}
		if (dataEncryptionAlgorithmName.equals("ARC4") && dataEncryptionPrerun == -1) {
			dataEncryptionPrerun = (flags & EnvelopePayload.PFLAG_PRERUN_ARC4) == 0 ? 0 : 256; 
		}		
	}
	
	
	public String getKeyHashAlgorithmName() {
		return keyHashAlgorithmName;
	}

	public String getKeyEncryptionAlgorithmName() {
		return keyEncryptionAlgorithmName;
	}

	public String getKeyVerificationAlgorithmName() {
		return keyVerificationAlgorithmName;
	}

	public String getDataEncryptionAlgorithmName() {
		return dataEncryptionAlgorithmName;
	}

	public String getDataVerificationAlgorithmName() {
		return dataVerificationAlgorithmName;
	}

	public int getKeyEncryptionPrerun() {
		return keyEncryptionPrerun;
	}

	public int getDataEncryptionPrerun() {
		return dataEncryptionPrerun;
	}

	public byte[] getKeyEncryptionIV() {
		return PostXUtil.getBytes(keyEncryptionIV);
	}

	public byte[] getDataEncryptionIV() {
		return PostXUtil.getBytes(dataEncryptionIV);
	}
	
	
	public Vector getToc() {
		return toc;
	}
	
	public void setToc(Vector vector) {
		toc = vector;
	}

	/**
	 * @return the session key
	 */
	public String getSessionKey() {
		String [] data = getData();
		if (data == null) {
			return null;
		} else {
			return data[0];
		}
	}

	/**
	 * Returns the value of the internal payload map with
	 * specified <code>field</code> as key.
	 */
	public String getFieldValue(String field) {
		return (String) fieldMap.get(field);
	}

	/**
	 * Returns the internal payload map.
	 */
	public Map getFieldMap() {
		return fieldMap;
	}
	
	/**
	 * Returns <code>true</code> if internal payload map
	 * contains a field mapping with specified <code>field</code> as key,
	 * otherwise returns <code>false</code>.
	 */
	public boolean hasField(String field) {
		return fieldMap.containsKey(field);
	}

	/**
	 * Returns <code>true</code> if internal payload map
	 * contains a field mapping with specified <code>field</code>
	 * as key where it's value is equal to <code>value</code>,
	 * otherwise returns <code>false</code>.
	 */
	public boolean fieldValueEquals(String field, String value) {
		return fieldMap.containsKey(field) && ((String) fieldMap.get(field)).equals(value);
	}


	public String getSecureName() {
		return secureName;
	}

	public void setSecureName(String secureName) {
		this.secureName = secureName;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public void setLogoutURL(String url) {
		logoutURL = url;
	}
	
	public String getLocalizedCreateDate() {
		return localizedCreateDate;
	}
	
	public void setLocalizedCreateDate(String str) {
		localizedCreateDate = str;
	}

	public Map getAlgNames() {
		return (Map)fieldMap.get("algnames");
	}
	
	public Map getAlgParams() {
		return (Map)fieldMap.get("algparams");
	}
		
	
	/**
	 * Returns the payload data as a string array; the first entry is the
	 * session key ciphertext (see also {@link #getSessionKey()}).
	 */
	public String[] getData() {
		Object [] objArray = (Object [])fieldMap.get("data");
		if ((objArray) == null || (objArray instanceof String[])) {
			return (String[]) objArray;
		} else {
			String[] strArray = new String[objArray.length];
			for(int i=0; i<strArray.length; i++) {
				strArray[i] = (String)objArray[i];
			}
			
			fieldMap.put("data", strArray);
			return strArray;
		}
	}
	
	
	/**
	 * Returns set of flags to control the processing of the protected message data.
	 */
	public long getFlags() {
		return flags;
	}

	
	public String getScheme() {
		String scheme = (String)fieldMap.get("openerScheme");

		if (scheme != null) {
			return scheme;
		}

		String keyServerHost = getKeyServerHost();
		if (keyServerHost == null)
			return null;

		int colon = keyServerHost.lastIndexOf(':');
		if (colon >= 0) {
			try {
				// if the key server port is "normal" use http, else use https
				int keyServerPort = Integer.parseInt(keyServerHost.substring(colon + 1));
				if ((keyServerPort % 1000) != 80) {
					return "https";
				}
			}
			catch (NumberFormatException nfe) {
				// If the port is invalid - default to https
				return "https";
			}

			return "http";
		}

		return "https";
	}
	
	public String getKeyServerHost() {
		// Use the keyserverhost field if present; otherwise fall back
		// to the openerhost field for online payloads.
		String host = (String)fieldMap.get("keyserverhost");
		if (host == null && !isOffline()) {
			host = (String)fieldMap.get("openerhost");
		}

		return host;
	}
	
	public boolean isOffline() {
		return getData()[0].trim().length() > 0;
	}

	public int getMessageSensitivity() {
		// The envelope sensitive level, or -1 if undefined.
		return getMessageSensitivity(-1);
	}

	/**
	 * @param def value returned when no valid sensitivity is set
	 */
	public int getMessageSensitivity(int def) {
		try {
			return Integer.parseInt((String) fieldMap.get("messageSensitivity"));
		} catch (Exception e) {
			// Missing or not a number - use the default
			return def;
		}
	}

	public String getMsgID() {
		return (String) fieldMap.get("msgID");
	}
	
	public String getName() {
		return (String) fieldMap.get("name");
	}

	public String getOpenerHost() {
		return (String)fieldMap.get("openerhost");
	}

	public String getRegistrationURL() {
		return (String) fieldMap.get("registerURL");
	}

	public String getPasswordExpiredURL() {
		return (String) fieldMap.get("pswdExpiredURL");
	}

	public String getRid() {
		String rid = (String)fieldMap.get("rid");
		if (rid == null) {
			// Default rid
			rid = "WmVwcGVsaW4gcnVsZXMh";
		}
		return rid;
	}

	public String getSalt() {
		return (String)fieldMap.get("salt");
	}

	public String getSecureReplyHost() {
		return (String)fieldMap.get("securereplyhost");
	}

	public int getKeySize() {
		return keySize;
	}
	
	public int [] getSegments() {
		Object [] obj = (Object [])fieldMap.get("segments");
		int [] segments = new int[3];
		
		if (obj == null) {
			String [] data = getData();
			
			// default when no segments are given
			segments[0] = data.length - 2;
			segments[1] = 1;
			segments[2] = 1;
			
		} else {
			segments[0] = ((Number)obj[0]).intValue();
			segments[1] = ((Number)obj[1]).intValue();
			segments[2] = ((Number)obj[2]).intValue();			
		}
		
		return segments;
	}

	public Collection getToList() {
		return this.toList;
	}
	
	public void setToList(Collection toList) {
		this.toList = toList;
	}
	
	public Collection getCCList() {
		return this.ccList;
	}

	public void setCCList(Collection ccList) {
		this.ccList = ccList;
	}

	
	public String getEnvelopeVersion() {
		if (envelopeVersion == null) {
			return getFieldValue("envelopeVersion");
		} else {
			return envelopeVersion;
		}
	}
	
	public void setEnvelopeVersion(String version) {
		this.envelopeVersion = version;
		fieldMap.put("envelopeVersion", version);
	}

	
	public String getSubject() {
		if (subject == null) {
			return getFieldValue("subject");
		} else {
			return subject;
		}
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
		fieldMap.put("subject", subject);
	}
	
	
	public String getKeySeparator() {
		if (keySeparator == null) {
			return getFieldValue("keySeparator");
		} else {
			return keySeparator;
		}
	}
	
	public void setKeySeparator(String keySeparator) {
		this.keySeparator = keySeparator;
		fieldMap.put("keySeparator", keySeparator);
	}

	public String getKeyCaseInsensitive() {
		if (keyCaseInsensitive == null) {
			return getFieldValue("keyCaseInsensitive");
		} else {
			return keyCaseInsensitive;
		}
	}	
	
	public void setKeyCaseInsensitive(String keyCaseInsensitive) {
		this.keyCaseInsensitive = keyCaseInsensitive;
		fieldMap.put("keyCaseInsensitive", keyCaseInsensitive);
	}
	
	
	public String getSecureReplyAlg() {
		if (secureReplyAlg == null) {
			return getFieldValue("secureReplyAlg");
		} else {
			return secureReplyAlg;
		}
	}
	
	public void setSecureReplyAlg(String secureReplyAlg) {
		this.secureReplyAlg = secureReplyAlg;
		fieldMap.put("secureReplyAlg", secureReplyAlg);
	}


	public String getFrom() {
		if (from == null) {
			return getFieldValue("from");
		} else {
			return from;
		}
	}
	
	public void setFrom(String from) {
		this.from = from;
		fieldMap.put("from", from);
	}
	

	/**
	 * This method collects all strings needed to construct the message bar
	 * portion of the interface. We then can pass directly into the html template.
	 */
	public String [] getMessageBarFields() {
		return new String [] {
		  getSecureName(),
		  getLogoutURL(),
		  StringConversion.HTMLEscape(getLocalizedCreateDate()),
		  getLocalePreference(),
		  JavaScript.objectToJavaScript(getMessageBarText()) // map converted to JavaScript for the template
		};
	}
	
	
	/**
	 * Caches the key server reply.
	 */
	public void setKeyServerResponse(Map keyServerResponse) {
		this.keyServerResponse = keyServerResponse;
	}

	public Map getKeyServerResponse() {
		return this.keyServerResponse;
	}
	
	public void setLocalePreference(String localePreference) {
		this.localePreference = localePreference;
	}
	

	public String getLocalePreference() {
		String locale = localePreference;  // try override first
		
		if (locale != null) {
			return locale;
		}
		
		// try the keyserver response
		Map response = getKeyServerResponse();
		if (response != null) {
			locale = (String) response.get("lp"); // short for "locale preference"
		}
		if (locale == null) {
			locale = getFieldValue("localeUI");
		}
		
		return locale;
	}
	
	
	/**
	 * Returns the localized/branded text (map) used in the rendering of the message bar,
	 * looked up through the envelope text cache.
	 */
	public Map getMessageBarText() {
		Map messageBarText = null;
		
		String locale = getLocalePreference();
		if(locale != null) {
			String scheme = getScheme();
			String host = getKeyServerHost();
			if(scheme != null && host != null) {
				EnvelopeText envelopeText = EnvelopeTextCache.get(scheme + "://" + host, 1L);
				messageBarText = envelopeText.getMessageBarText(getLocalePreference());
			}
		}
		
		return messageBarText;
	}
	
	
	/**
	 * Sets the session id for this payload.
	 */
	public void setSessionID(String id) {
		this.sessionId = id;
	}
	
	public String getSessionID() {
		return this.sessionId;
	}
}
