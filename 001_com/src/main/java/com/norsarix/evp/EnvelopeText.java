package com.norsarix.evp;

import com.norsarix.templateengine.postxtemplate.FastTemplate;
import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.JavaScript;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

/**
 * Encapsulates all the language strings required by the envelope and other
 * visual features of the EVP. 
 */
public abstract class EnvelopeText {

	/**
	 * Uniquely identifies this envelope text package.
	 */
	private String id = null;
	
	/**
	 * Maps the locale string (e.g., en_US) to the description of that locale (e.g., English
	 * (United States)).
	 */
	private Map supportedLocales = null;
	
	/**
	 * Maps the locale string (e.g., en_US) to the body message template for that locale.
	 */
	private Map messageBodyText = null;

	/**
	 * Maps the locale string (e.g., en_US) to the HTML version of the body message template
	 * for that locale.
	 */
	private Map messageBodyHTML = null;
	
	/**
	 * Maps the locale string (e.g., en_US) to the key-value map returned 
	 * from a content server request (Map&lt;String, Map&lt;String, String&gt;&gt;).
	 */
	private Map envelopeText = null;

	/**
	 * All the strings in here are to be loaded dynamically when the library loads 
	 * in the span itself.
	 */
	private Map libraryText = null;
	
	/**
	 * Maps locale string (e.g., en_US) to a map of key-value pairs for the message bar.
	 * Usually contains a single key named "copy".
	 */
	private Map messageBarText = null;
	
	/**
	 * Each String[] element contains a regular expression string (useful to check domains) and 
	 * the content type. The last String[] is the default, so you should use .* or something that
	 * will match everything.
	 * 
	 * For example:
	 * 
	 * <code>
	 * text.setContentTypeByDomains( {
	 * 		{ ".*yahoo\\.com$", "text/html" },
	 * 		{ ".*hotmail\\.com$", "text/html" },
	 * 		{ ".*gmail\\.com$", "text/html" },
	 * 		{ ".*", "text/plain" },	// Default, but could have been left out.
	 * });	
	 * </code>
	 */
	private String[][] contentTypeByDomains = null;
	
	/**
	 * Implemented by subclasses to return the account ID.
	 * @return the account ID
	 */
	public abstract long getAccountID();
	
	/**
	 * Called by {@link #getID()} if the id is empty. Implemented by subclasses.
	 * @return A string that uniquely identifies this content, given the account ID.
	 */
	protected abstract String createID();
	
	/**
	 * @return the id String which, along with the account ID, uniquely identifies this version. May
	 * not return null, so subclasses should return BLANK if id is not yet defined.
	 */
	public synchronized final String getID() {
		// Synchronized so createID runs at most once per instance. update sets the id directly
		// without calling it.
		if (id == null) {
			id = createID();
		}
		
		return id;
	}
	
	/**
	 * Used to uniquely identify the version of this object.
	 */
	private Object jsonID = null;
	
	/**
	 * This is how we define a version.
	 * @return an array of all known versions and the account that needs the translation.
	 */
	public synchronized final Object getVersionID() {
		// Built once from getID and getAccountID. update clears it so it is rebuilt from the new
		// id.
		if (jsonID == null) {
			jsonID = createVersionID();
		}
		
		return jsonID;
	}
	
	/**
	 * Used by preferences within the span.
	 * @param acctID Account the text is being translated for.
	 * @param id unique ID for the text in this account.
	 */
	public static Object createVersionID(String id, long acctID) {
		Object jsonID = null;
		// Null for a null id or a negative account; account 0 is accepted. For id "abc" and
		// account 42, the result is {"abc", "42"}.
		if (id != null && acctID >= 0) {
			jsonID = new String[] { 
				id, 
				String.valueOf(acctID)
			};
		}
		return jsonID;
	}
	
	/**
	 * Used by preferences within the span.
	 * @see #createVersionID(String, long)
	 */
	protected Object createVersionID() {
		return createVersionID(getID(), getAccountID());
	}
	
	/**
	 * Generically calls {@link Collections#unmodifiableMap(Map)} to make the map 
	 * unmodifiable.
	 * @param map to stop from being modifiable.
	 * @return the map passed in that cannot be modifiable.
	 */
	private Map toUnmodifiableMap(Map map) {
		// Null passes through unwrapped. A create method that returns null therefore leaves its
		// field null, and the getter calls it again on every call.
		return map != null ? Collections.unmodifiableMap(map) : null;
	}
	
	/**
	 * Implemented by subclasses to return the map of business partner-defined languages so it can  
	 * be sent to the content server. 
	 * @return Maps language code to the language in its native text, 
	 * i.e., { {"en_US", "English"}, {"pt_BR", "Português (Brasil)"}}
	 */
	protected abstract Map createSupportedLocales();

	/**
	 * @return supported locales map.
	 */
	public synchronized final Map getSupportedLocales() {
		if (supportedLocales == null) {
			supportedLocales = toUnmodifiableMap(createSupportedLocales());
		}
		
		return supportedLocales;
	}
	
	private String supportedLocalesJSON = null;
	
	/**
	 * @return the same as {@link #getSupportedLocales()} but as a JavaScript array
	 * of arrays, e.g.
	 * 
	 * [
	 * 		["en_US", "English"],
	 * 		["pt_BR", "Português (Brasil"]
	 * ]
	 * 
	 * @see #getSupportedLocales()
	 */
	public synchronized final String getSupportedLocalesJSON() {
		if (supportedLocalesJSON == null) {
			Map localesInNative = getSupportedLocales();
			
			// One [locale, description] row per entry, in the map's iteration order. Keys and
			// values must be Strings, or the casts throw.
			String[][] list = new String[localesInNative.size()][2];
			int i=0;
			Iterator iter = localesInNative.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				list[i][0] = (String)entry.getKey();
				list[i][1] = (String)entry.getValue();
				i++;
			}
			
			supportedLocalesJSON = JavaScript.objectToJavaScript(list);
		}
		
		return supportedLocalesJSON;
	}
	
	/**
	 * Called by {@link #getMessageBodyText()} if messageBodyText is null.
	 * Implemented by subclasses.
	 * @return Maps language code to the body message template text in native 
	 * language itself.
	 */
	protected abstract Map createMessageBodyText();
	
	/**
	 * Used to drive the multi-lang Body Message section in the EVP
	 * @return body message in native language itself, indexed by locale string
	 */
	public final synchronized Map getMessageBodyText() {
		if (messageBodyText == null) {
			messageBodyText = toUnmodifiableMap(createMessageBodyText());
		}
		
		return messageBodyText;
	}
	
	/**
	 * Implemented by subclasses to return the HTML version of the body message template used 
	 * in multi-lang EVP.
	 * @return body message in HTML, indexed by locale string.
	 */
	protected abstract Map createMessageBodyHTML();
	
	/**
	 * @return body message in HTML, indexed by locale string
	 */
	public final synchronized Map getMessageBodyHTML() {
		if (messageBodyHTML == null) {
			messageBodyHTML = toUnmodifiableMap(createMessageBodyHTML()); 
		}
		
		return messageBodyHTML;
	}
	
	/**
	 * Implemented by subclasses to return the language strings used by the envelope and 
	 * other visual features of the EVP.
	 * @return Maps language code to the key-value strings translated to the proper language.
	 */
	protected abstract Map createEnvelopeText();

	/**
	 * @return the envelope text indexed by locale String.
	 */
	public synchronized final Map getEnvelopeText() {
		if (envelopeText == null) {
			// Stored exactly as the subclass returns it, without the unmodifiable wrapper that the
			// other text maps get.
			envelopeText = createEnvelopeText();
		}
		
		return envelopeText;
	}

	/**
	 * Implemented by subclasses to return the language strings used by the library when the 
	 * span runs.
	 * @return Maps language code to the key-value strings translated to the proper language.
	 */
	protected abstract Map createLibraryText();
	
	/**
	 * @return a map that maps the locale String with a map of name-value pairs of text strings
	 * used by the library. Calls #createLibraryText() if libraryText is null. 
	 */
	public synchronized final Map getLibraryText() {
		if (libraryText == null) {
			libraryText = toUnmodifiableMap(createLibraryText());
		}
		
		return libraryText;
	}

	/**
	 * Implemented by subclasses to return the message bar text indexed by locale String.
	 * @return messageBarText
	 */
	protected abstract Map createMessageBarText();

	/**
	 * Message bar text indexed by locale string. 
	 * @return message bar text as a Map<String,Map<String,String> which map the name/value text strings 
	 * indexed by locale (String). This code calls #createMessageBarText() if messageBarText is null.
	 */
	public synchronized final Map getMessageBarText() {
		if (messageBarText == null) {
			messageBarText = toUnmodifiableMap(createMessageBarText());
		}
		
		return messageBarText;
	}
	
	/**
	 * Implemented by the subclasses and used to fill-on the contentTypeByDomains. Can return
	 * null in which case the subclass's implementation of {#getDefaultContentType} must return
	 * something.
	 */
	protected abstract String[][] createContentTypeByDomains();
	
	/**
	 * Maps sender email address regular expressions to the content type of the body message, or
	 * a default content type if you provide a simple matcher such as .* as a last entry.
	 */
	public synchronized final String[][] getContentTypeByDomains() {
		if (contentTypeByDomains == null) {
			contentTypeByDomains = createContentTypeByDomains();
		}
		
		return contentTypeByDomains;
	}
	
	private String defaultLocale = null;
	
	/**
	 * It's always the locale that comes first. If no structure for languages, then just some
	 * default.
	 */
	public synchronized final String getDefaultLocale() {
		if (defaultLocale == null) {
			Map supportedLocales = getSupportedLocales();
			if (supportedLocales.size() > 0) {				
				// The default is the first key in the supported-locales map's iteration order. The
				// subclass's map decides that order, and the unmodifiable wrapper keeps it.
				defaultLocale = (String)supportedLocales.keySet().iterator().next();
			} else {
				// With no supported locales, the JVM default is used, in Locale.toString() form
				// such as "en_US".
				defaultLocale = Locale.getDefault().toString();
			}
		}
		
		return defaultLocale;
	}

	/**
	 * Returns the value for the specified key servicing the locale. Falls back 
	 * to some default if not found.
	 * @param map of envelope text locale strings.
	 * @param locale to search against.
	 * @return matching value as specified by the locale key. If no value is found, a default
	 * value is returned (which may be confusing but the alternative is to have a bunch of
	 * exceptions and sample text that is returned automagically). 
	 */
	private Object getLocaleValue(Map map, String locale) {
		// A null locale starts the walk from the default locale instead.
		if (locale == null) {
			locale = getDefaultLocale();
		}

		// en_US, en, (default), null
		
		Object value = null;
		int sep = locale.length();
		
		// Tries the full locale, then cuts it at each '_' from the right, so "en_US_POSIX" tries
		// "en_US_POSIX", then "en_US", then "en". After the last cut, lastIndexOf returns -1 and
		// the loop ends with sep below zero.
		for(;sep>=0; sep=locale.lastIndexOf('_', sep-1)) {
			value = map.get(locale.substring(0, sep));
			if (value != null) {
				break;
			}
		}
		
		// sep goes below zero only when no prefix matched. So the default locale is looked up
		// last, and its value is returned even if it is null.
		if (sep < 0) {
			value = map.get(getDefaultLocale());
		}
		
		return value;
	}
	
	private String getLocaleValue(Map map, String locale, String key) {
		String value = null;
		// The locale must not be null here, because it is dereferenced before any fallback.
		int sep = locale.length();
		
		Map subMap;
		// This is the same prefix walk as the two-argument form, but it looks inside each locale's
		// map. If the "en_US" map lacks the key, the walk falls through to "en".
		for(;sep>=0; sep=locale.lastIndexOf('_', sep-1)) {
			subMap = (Map)map.get(locale.substring(0, sep));
			if (subMap == null) {
				continue;
			}
			
			if (subMap != null) {
				value = (String)subMap.get(key);
				if (value != null) {
					break;
				}
			}
		}
		
		// Reached only when no prefix had the key. The default locale's map may lack it too, which
		// leaves null.
		if (sep < 0) {
			subMap = (Map)map.get(getDefaultLocale());
			if (subMap != null) {
				value = (String)subMap.get(key);
			}
		}
		
		return value;
	}
	
	/**
	 * Used to convert a Map<String,String> that maps a list of keys (String) and values, which are
	 * a subset of those found in the envelope text to FastTemplates. For example, this is used
	 * to interpolate placeholders in the message body text template.
	 * @param _textMap maps the key name to its text description.
	 * @return mapping of key name to FastTemplates.
	 */
	private Map toFastTemplate(Map _textMap) {
		Map fastTemplateMap = null;
		if (_textMap != null) {
			fastTemplateMap = new HashMap();
			Iterator iter = _textMap.entrySet().iterator();
			Map.Entry entry;
			while(iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				// Each template is parsed once here and reused on every lookup. The values must be
				// Strings.
				fastTemplateMap.put(entry.getKey(), new FastTemplate((String)entry.getValue()));
			}
		}
		
		return toUnmodifiableMap(fastTemplateMap);
	}
	
	/**
	 * Environment template text contains placeholders that are replaced with real and 
	 * dynamic email data at run time so they don't generally don't change. FastTemplate
	 * will cache the placeholder index and unique ID values to facilitate the
	 * search and replace of these values against the envelope text.
	 */
	private Map messageBodyTextTemplates = null;
	
	/**
	 * Message Body text are templates with place holders in them 
	 * automatically replaced with data from the email itself when display in the 
	 * envelope. This same method is also used to format the message body text 
	 * for whatever content type the email message itself is being sent as. 
	 * @return the message body text templates indexed by locale string.
	 */
	private synchronized Map getMessageBodyTextTemplates() {
		if (messageBodyTextTemplates == null) {
			messageBodyTextTemplates = toFastTemplate(getMessageBodyText());
		}
		
		return messageBodyTextTemplates;
	}
	
	/**
	 * Returns the FastTemplate for the specified locale. Since all envelope text inherits from this 
	 * class, the same code is used for all envelope text, i.e., business partner defined or default.
	 * @param locale - The language to use in the envelope.
	 * @return the message body text template for the locale.
	 */
	public FastTemplate getMessageBodyTextTemplate(String locale) {
		return (FastTemplate)getLocaleValue(getMessageBodyTextTemplates(), locale);
	}
	
	/**
	 * Environment template text contains placeholders that are replaced with real and dynamic 
	 * email data at run time, they generally don't change. FastTemplate will cache the 
	 * placeholder index and unique ID values to facilitate the search and replace of these 
	 * values against the envelope text.
	 */
	private Map messageBodyHTMLTemplates = null;

	/**
	 * @return the message body HTML templates indexed by locale String.
	 */
	private synchronized Map getMessageBodyHTMLTemplates() {
		if (messageBodyHTMLTemplates == null) {
			messageBodyHTMLTemplates = toFastTemplate(getMessageBodyHTML());
		}
		
		return messageBodyHTMLTemplates;
	}
	
	/**
	 * Returns the FastTemplate for the specified locale. Since all envelope text inherits from this 
	 * class, the same code is used for all envelope text, i.e., business partner defined or default.
	 * @param locale The language to use in the envelope.
	 * @return the message body HTML template for the locale.
	 */
	public synchronized FastTemplate getMessageBodyHTMLTemplate(String locale) {
		return (FastTemplate)getLocaleValue(getMessageBodyHTMLTemplates(), locale);
	}
	
	/**
	 * envelopeText by locale translated to JavaScript in the form of Map<String, Map<String,String>>.
	 */
	private Map jsEnvelopeText = null;
	
	/**
	 * @return {@link #getEnvelopeText()} translated to JavaScript in the form of Map<String, Map<String,String>>.
	 */
	private synchronized Map getEnvelopeTextAsJS() {
		if (jsEnvelopeText == null) {
			jsEnvelopeText = toJS(getEnvelopeText());
		}

		return jsEnvelopeText;
	}

	/**
	 * Translates text to JavaScript.
	 * @param textMap the Map we really want in JavaScript format.
	 * @return two-level map of localestring-textkey-textvalue to JavaScript calls to eval(). 
	 */
	private Map toJS(Map textMap) {
		Map jsText = null;
		if (textMap != null) {
			jsText = new HashMap();
			Iterator iter = textMap.entrySet().iterator();
			Map.Entry entry;
			while(iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				// Each locale's whole value becomes one JavaScript literal string. It is converted
				// once and cached by the callers.
				jsText.put(entry.getKey(), JavaScript.objectToJavaScript(entry.getValue()));
			}
		}
		
		return toUnmodifiableMap(jsText);
	}

	private Map jsLibraryText = null;
	
	/**
	 * @return library text as JS calls to eval().
	 * @see #getLibraryText()
	 */
	private synchronized Map getLibraryTextAsJS() {
		if (jsLibraryText == null) {
			jsLibraryText = toJS(getLibraryText());
		}
		
		return jsLibraryText;
	}
	
	private Map jsMessageBarText = null;
	
	/**
	 * @return {@link #getMessageBarText()} as JavaScript function calls to eval().
	 */
	private synchronized Map getJsMessageBarText() {
		if (jsMessageBarText == null) {
			jsMessageBarText = toJS(getMessageBarText());
		}
		
		return jsMessageBarText;
	}

	/**
	 * Maintains an ordered map, based on the insertion order of the String[][] contentTypeByDomains.
	 * Maps Pattern to String.
	 */
	private LinkedHashMap contentTypeByDomainMap = null;
	
	/**
	 * @return contentTypeByDomains translated into a LinkedHashMap<Pattern,String> where 
	 * the content type (String) is mapped to by the regular expression Pattern.
	 */
	private synchronized LinkedHashMap getContentTypeByDomainMapping() {
		if (contentTypeByDomainMap == null) {
			String[][] contentTypeByDomains = getContentTypeByDomains();
			if (contentTypeByDomains != null) {
				// Insertion order keeps the array's row order, which is the order getContentType
				// tries the patterns in. The first match wins.
				contentTypeByDomainMap = new LinkedHashMap();
				for(int i=0; i<contentTypeByDomains.length; i++) {
					// Each regex compiles on first use, and an invalid one throws
					// PatternSyntaxException here. Pattern compares by identity, so two rows with
					// the same regex both stay, in order, and only the first can win.
					Pattern p = Pattern.compile(contentTypeByDomains[i][0]);
					contentTypeByDomainMap.put(p,  contentTypeByDomains[i][1]);
				}
				
				// Building the mapping also sets the default content type, taken from the last
				// row. getDefaultContentType relies on this method having run.
				defaultContentType = contentTypeByDomains[contentTypeByDomains.length-1][1];
			}
		}
		
		return contentTypeByDomainMap;
	}

	/**
	 * @param from sender address
	 * @return the content type for the sender's domain
	 */
	public final String getContentType(InternetAddress from) {
		return getContentType(EmailAddressUtils.toString(from, false));
	}

	/**
	 * @param from sender email address
	 * @return the content type for the sender's domain
	 */
	public final String getContentType(String from) {
		LinkedHashMap contentTypeByDomainMap = getContentTypeByDomainMapping();
		if (contentTypeByDomainMap == null) {
			return getDefaultContentType();
		}
		int i = from.lastIndexOf('@');
		
		String senderDomain = from.substring(i + 1);
		
		Iterator iter = contentTypeByDomainMap.entrySet().iterator();
		Map.Entry entry = null;
		Pattern p = null;
		while(iter.hasNext()) {
			entry = (Map.Entry)iter.next();
			p = (Pattern)entry.getKey();
			Matcher m = p.matcher(senderDomain);
			// matches() must cover the whole domain, so patterns need a leading .* to match
			// subdomains, as in ".*yahoo\\.com$".
			if (m.matches()) {
				return (String)entry.getValue();
			}
		}

		// Reached only when no pattern matched. With a catch-all ".*" last row, this line is never
		// reached.
		return getDefaultContentType();
	}
	
	private String defaultContentType = null;
	
	/**
	 * @return the default content type
	 */
	public synchronized String getDefaultContentType() {
		// Stays null until the mapping has been built. It also stays null when
		// createContentTypeByDomains returns null, which is why subclasses may override this
		// method.
		if (defaultContentType == null) {
			// After mapping has been setup, it is set when necessary.
			getContentTypeByDomainMapping();
		}
		
		return defaultContentType;
	}
	
	/**
	 * @param locale
	 * @return envelopeText for the specified locale as a JavaScript function call to eval().
	 */
	public String getEnvelopeTextAsJS(String locale) {
		return (String)getLocaleValue(getEnvelopeTextAsJS(), locale);
	}

	/**
	 * @param locale
	 * @return libraryText for the specified locale as a JavaScript function call to eval().
	 */
	public String getLibraryTextAsJS(String locale) {
		return (String)getLocaleValue(getLibraryTextAsJS(), locale);
	}
	
	/**
	 * @param locale
	 * @return envelopeText for the specified locale.
	 */
	public Map getEnvelopeText(String locale) {
		return (Map)getLocaleValue(getEnvelopeText(), locale);
	}

	/**
	 * @param locale language to use for the returned text.
	 * @param key identifies the key. Cannot be null.
	 * @return the key for the specified locale, which is useful for those strings whose size is
	 * all dependent on the number of words in that language version.
	 */
	public String getEnvelopeText(String locale, String key) {
		return getLocaleValue(getEnvelopeText(), locale, key);
	}
	
	/**
	 * @param locale
	 * @param key
	 * @return the text for the key in the specified locale.
	 */
	public String getEnvelopeText(Locale locale, String key) {
		// Locale.toString() gives the "en_US" form that the maps are keyed by.
		return getEnvelopeText(locale.toString(), key);
	}
	
	/**
	 * @param locale
	 * @return messageBarText for the specified locale.
	 */
	public Map getMessageBarText(String locale) {
		return (Map)getLocaleValue(getMessageBarText(), locale);
	}
	
	/**
	 * @param locale
	 * @return messageBarText for the specified locale as a JavaScript function call to eval().
	 */
	public String getMessageBarTextAsJS(String locale) {
		return (String)getLocaleValue(getJsMessageBarText(), locale);
	}
	
	public EnvelopeText() {
		
	}
	
	public EnvelopeText(EnvelopeText that) {
		update(that);
	}
	
	/**
	 * Used to populate newly created or recycled objects with config attributes.
	 * @param that EnvelopeText we're to match in config settings.
	 */
	public void update(EnvelopeText that) {
		// Shares the source's maps and array by reference. Reading them through the getters makes
		// the source build any it has not built yet.
		this.id = that.getID();
		this.supportedLocales = that.getSupportedLocales();
		this.messageBodyText = that.getMessageBodyText();
		this.messageBodyHTML = that.getMessageBodyHTML();
		this.envelopeText = that.getEnvelopeText();
		this.libraryText = that.getLibraryText();
		this.messageBarText = that.getMessageBarText();
		this.contentTypeByDomains = that.getContentTypeByDomains();
		
		// Clear in case we're being recycled.
		this.jsonID = null;
		this.defaultLocale = null;
		
		this.messageBodyTextTemplates = null;
		this.messageBodyHTMLTemplates = null;
		
		this.jsEnvelopeText = null;
		this.jsLibraryText = null;
		this.jsMessageBarText = null;
		
		this.supportedLocalesJSON = null;
		this.contentTypeByDomainMap = null;
		this.defaultContentType = null;
	}
}
