package com.norsarix.evp;

import com.norsarix.config.SDKConfigurationHelper;
import com.norsarix.util.FileUtils;
import com.norsarix.util.JavaScript;
import com.norsarix.util.PostXUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Maintains a persistent cache of commonly obtained EnvelopeText so the API
 * keeps working if the content and/or translation servers go down.
 */

public class EnvelopeTextCache {
	
	private static final Logger log = Logger.getLogger(EnvelopeTextCache.class);

	private static final String CACHE_ENCODING = "UTF-8";
	private static final String CACHE_ALGORITHM = "sha256";
	private static String configPath = SDKConfigurationHelper.getConfigService().getConfigPath();
	private static EnvelopeText defaultEnvelopeText = null;
	
	private static File envelopeTextContent;
	private static File envelopeTextHash;
	private static Map envelopeTextCache;
	
	static {
		try {
			File envelopeTextDefault = new File(configPath, "envelopeTextDefault.json");
			if (envelopeTextDefault.exists()) {
				try {
					defaultEnvelopeText = new EnvelopeTextJSON(FileUtils.readTextFile(envelopeTextDefault, CACHE_ENCODING));
				} catch(ParseException e) {
					log.warn("Unable to parse \"" + envelopeTextDefault.getAbsolutePath() + "\"", e);
				}
			}
			
			// A missing or unparsable default file falls back to EnvelopeTextLocal.
			if (defaultEnvelopeText == null) {
				defaultEnvelopeText = new EnvelopeTextLocal();
			}
		} catch(IOException e) {
			log.fatal("Unable to load envelope configuration files", e);
			// After an I/O failure, getDefault returns null, and so does every method that falls
			// back to it.
			defaultEnvelopeText = null;
		}
		
		envelopeTextContent = new File(configPath, "envelopeTextCache.json");
		envelopeTextHash = new File(configPath, "envelopeTextCache.sha256");
		envelopeTextCache = Collections.synchronizedMap(new HashMap());
		
		// Try to load the file as is
		byte[] jsonData = null;
		
		try {
			jsonData = FileUtils.getBytesFromFile(envelopeTextContent);
			byte[] hash = FileUtils.getBytesFromFile(envelopeTextHash);
			byte[] jsonHash = PostXUtil.digest(CACHE_ALGORITHM, jsonData);
			// The hash file must hold the SHA-256 digest of the content bytes. On a mismatch, both
			// files are deleted and the cache starts empty.
			if (!Arrays.equals(jsonHash, hash)) {
				jsonData = null;
				log.warn("Cache file corrupted. Deleting " + envelopeTextContent.getAbsolutePath() + " and " + envelopeTextHash.getAbsolutePath());
				envelopeTextContent.delete();
				envelopeTextHash.delete();
			}
			
			// If cache and hash files are correct, parse them
			if (jsonData != null) {
				String jsonString = new String(jsonData, CACHE_ENCODING);
				// The file is one JSON object that maps each cache key to the JSON of one envelope
				// text.
				Map cache = (Map)JavaScript.javaScriptToObject(jsonString);
				Iterator iter = cache.entrySet().iterator();
				Map.Entry mapEntry;
				String key;
				Map value;
				while(iter.hasNext()) {
					mapEntry = (Map.Entry)iter.next();
					key = (String)mapEntry.getKey();
					value = (Map)mapEntry.getValue();
					envelopeTextCache.put(key, new EnvelopeTextJSON(value));
				}
				
				log.info("Successfully loaded envelope text cache from file " + envelopeTextContent.getAbsolutePath() + " comparing to hash file " + envelopeTextHash.getAbsolutePath());
			}
		} catch(FileNotFoundException e) {
			log.debug("Envelope cache or hash file not found", e);
		} catch(UnsupportedEncodingException e) {
			log.fatal("UTF-8 not supported?", e);
		} catch(IOException e) {
			log.fatal("Unable to read cache or hash file", e);
		} catch(ParseException e) {
			log.fatal("Unable to parse cache file", e);
		}
		
		// Runs only when the content bytes were never read or failed the hash check. Failures
		// after that point leave any entries already loaded in place.
		if (jsonData == null) {
			envelopeTextCache = Collections.synchronizedMap(new HashMap());
		}
	}
	
	/**
	 * Private constructor; all members are static.
	 */
	private EnvelopeTextCache() {
		
	}
	
	/**
	 * @param keyServerURL host where the envelope text came from.
	 * @param account associated with to the envelope text.
	 * @return location where you can find the cached envelope text.
	 */
	private static String createCacheKey(String keyServerURL, long account) {
		// Only positive accounts get a key. For account 42 and key server "ks", the key is "42ks".
		return account > 0 ? String.valueOf(account) + keyServerURL : null;
	}

	/**
	 * @param keyServerURL host where the envelope text came from.
	 * @param envelopeText to get the location associated with it.
	 * @return location where you can find the cached envelope text.
	 */
	private static String createCacheKey(String keyServerURL, EnvelopeText envelopeText) {
		return createCacheKey(keyServerURL, envelopeText.getAccountID());
	}
	
	/**
	 * @param keyServerURL server where the envelope text came from.
	 * @param account associated with to the envelope text.
	 * @return an array of two elements with a unique id, and the account,
	 * or null if the cache key generated from the keyServerURL and account is 
	 * null. 
	 */
	private static Object getJSONID(String keyServerURL, long account) {
		String key = createCacheKey(keyServerURL, account);
		if (key == null) {
			return null;
		}
		
		
		EnvelopeText envText = (EnvelopeText)envelopeTextCache.get(key);
		// An account with nothing cached still gets a version ID, with a blank id.
		return (envText == null 
			? EnvelopeText.createVersionID("", account) 
			: envText.getVersionID()
		);
	}
	
	/**
	 * Returns the uniquely identifying version of the envelope text.
	 * @param keyServerURL key server that the envelope text has been retrieved from.
	 * @param accountID to get the text for.
	 * @return JSON string in the form of the accountID and envelope text version, and
	 * the same thing for the default account/default text
	 */
	public static String getTextVersion(String keyServerURL, long accountID) {
		ArrayList jsonObjects = new ArrayList();
		// Account 1 always goes first, before the requested account.
		Object json = EnvelopeTextCache.getJSONID(keyServerURL, 1);
		if (json != null) {
			jsonObjects.add(json);
		}
		
		if (accountID != 1) {
			json = EnvelopeTextCache.getJSONID(keyServerURL, accountID);
			if (json != null) {
				// We want the default first
				jsonObjects.add(json);
			}
		}
		
		return (jsonObjects.size() > 0 
			? JavaScript.objectToJavaScript(jsonObjects)
			: null
		);
	}
	
	/**
	 * @param keyServerURL where the json came from
	 * @param json string that represents zero or more key-value pairs, usually 
	 * the data itself is another serialized JSON object.
	 * @return the default envelope text if json is null or invalid.
	 * @see #parse(String, Map)
	 */
	public static EnvelopeText parse(String keyServerURL, String json) {
		EnvelopeText envelopeText = null;
		
		if (json != null) {
			try {
				// Response is an array of JSON objects
				Object[] list = (Object[])JavaScript.javaScriptToObject(json); 
				
				// An empty array, or a response that is not an array of maps, ends in the default
				// text. Elements parsed before a bad one have already been stored in the cache.
				if (list != null && list.length > 0) {
					EnvelopeText[] envelopeTexts = new EnvelopeText[list.length];
					for(int i=0; i<envelopeTexts.length; i++) {
						// Each element is stored in the cache and written to disk as soon as it is
						// parsed.
						envelopeTexts[i] = parse(keyServerURL, (Map)list[i]);
					}
					
					envelopeText = new EnvelopeTextList(envelopeTexts);
					
				}
			} catch(ClassCastException e) {
				log.warn("Invalid JSON object", e);
			} catch(ParseException e) {
				log.warn("Unable to parse response", e);
			}
		}
		
		return (envelopeText == null ? getDefault() : envelopeText);
	}
	
	/**
	 * Updates the in-memory hash and writes out to cache file.
	 * @param keyServerURL where the envelope came from.
	 * @param json to parse into an EnvelopeText object.
	 * @return json parsed
	 */
	private static EnvelopeText parse(String keyServerURL, Map json) {
		EnvelopeTextJSON envText = new EnvelopeTextJSON(json);
		return update(keyServerURL, envText);
	}
	
	public static EnvelopeText get(String keyServerURL, long account) {
		EnvelopeText envelopeText = (EnvelopeText)envelopeTextCache.get(createCacheKey(keyServerURL, account));
		return (envelopeText == null ? getDefault() : envelopeText);
	}
	
	private static EnvelopeText update(String keyServerURL, EnvelopeTextJSON envelopeText) {
		if (envelopeText == null) {
			return getDefault();
		}
		
		String cacheKey = createCacheKey(keyServerURL, envelopeText);
		if (cacheKey == null) {
			return getDefault();
		}
		
		// Text with no strings does not replace the cached entry. The cached entry is returned
		// instead, and it may be null.
		if (!envelopeText.hasText()) {
			return (EnvelopeText)envelopeTextCache.get(cacheKey);
		}
		
		if (log.isInfoEnabled()) {
			log.info("Updating cache: " + envelopeText.toJSONString());
		}
		
		// Iterating a synchronized map requires holding its lock. The same lock keeps two updates
		// from writing the files at once.
		synchronized(envelopeTextCache) {
			envelopeTextCache.put(cacheKey, envelopeText);
			
			if (envelopeTextContent != null && envelopeTextHash != null) {
				OutputStream fos = null;
				OutputStream hash = null;
				try {
					// The whole cache is rewritten on every update, not just the changed entry.
					Map toCache = new HashMap();
					Iterator iter = envelopeTextCache.entrySet().iterator();
					Map.Entry mapEntry;
					String key;
					EnvelopeTextJSON value;
					while(iter.hasNext()) {
						mapEntry = (Map.Entry)iter.next();
						key = (String)mapEntry.getKey();
						// Every value is an EnvelopeTextJSON, because both paths that fill the
						// cache store only that type.
						value = (EnvelopeTextJSON)mapEntry.getValue();
						
						toCache.put(key, value.toJSONObject());
					}
					
					byte[] data = JavaScript.objectToJavaScript(toCache).getBytes(CACHE_ENCODING);
					byte[] hashValue = PostXUtil.digest(CACHE_ALGORITHM, data);
					// The hash is written before the content. If the content write then fails, the
					// pair no longer matches and the next load discards both.
					hash = new FileOutputStream(envelopeTextHash);
					hash.write(hashValue);
					log.info("Successfully updated cache hash file " + envelopeTextHash.getAbsolutePath());
					
					fos = new FileOutputStream(envelopeTextContent);
					fos.write(data);				
					log.info("Successfully updated cache content file " + envelopeTextContent.getAbsolutePath());
				} catch(IOException err) {
					log.warn("Unable to update cache files", err);
				} finally {
					try {
						if (hash != null) {
							hash.close();
						}
					} catch(IOException e) {
						log.warn("Unable to close " + envelopeTextHash, e);
					}
					
					try {
						if (fos != null) {
							fos.close();
						}
					} catch(IOException e) {
						log.warn("Unable to close " + envelopeTextContent, e);
					}
				}
			}
		}
		
		return envelopeText;
	}
	
	/**
	 * @return default EnvelopeText implementation.
	 */
	public static EnvelopeText getDefault() {
		return defaultEnvelopeText;
	}
	
}
