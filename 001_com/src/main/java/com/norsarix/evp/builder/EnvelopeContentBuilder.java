/*
 * Renders the personalized text of an envelope from template parameter sets and reshapes its list
 * of TOC entries for packaging. The constructor wraps each non-null parameter set in a
 * TemplateMessageHelper. getMessageText and getBodyText choose the HTML or the text helper by MIME
 * type and run it with a variable map and a locale; a pending temporary helper takes the place of
 * the message helper for one call. addMessageBar edits a TOC vector in place and appends a
 * rendered message-bar entry. getCorrectedTOC filters the entries, assigns flags, file names and
 * encodings, then rewrites cid: and location references inside HTML entries to point at the
 * referenced entries' file names.
 */
package com.norsarix.evp.builder;

import com.norsarix.templateengine.util.TemplateMessageHelper;
import com.norsarix.templateengine.util.TemplateParameters;
import com.norsarix.util.URLCode;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EnvelopeContentBuilder {
	public static final String Ident = "$Id: EnvelopeContentBuilder.java,v 1.13 2015-02-11 18:42:14 devuser1 Exp $";
	private static final Logger log = Logger.getLogger(EnvelopeContentBuilder.class);
	
	/**
	 * Keys of the outer map that getCorrectedTOC builds: REF_CID selects the inner map keyed by
	 * Content-Id, and REF_LOC selects the one keyed by Content-Location, both plain and resolved.
	 */
	private static final String REF_CID = "cid", REF_LOC = "location";
	/**
	 * Maps a lowercase MIME type to a file extension; it is filled once in the static block and
	 * read by calculateFileNameExt.
	 */
	private static Map extensionMap;
	
	private Locale m_messageLocale;
	private TemplateMessageHelper m_messageBarTemplateHelper;
	private TemplateParameters    m_messageBarTemplateParameters;
	
	private TemplateMessageHelper m_messageTextTemplateHelper;
	private TemplateParameters    m_messageTextTemplateParameters;
	private TemplateMessageHelper m_messageHTMLTemplateHelper;
	private TemplateParameters    m_messageHTMLTemplateParameters;

	/**
	 * One-shot overrides set by the setTemp methods; the next getMessageText of the matching kind
	 * uses one and clears it.
	 */
	private TemplateMessageHelper m_tempMessageTextTemplateHelper;
	private TemplateMessageHelper m_tempMessageHTMLTemplateHelper;

	private TemplateMessageHelper m_bodyTextTemplateHelper;
	private TemplateParameters    m_bodyTextTemplateParameters;
	private TemplateMessageHelper m_bodyHTMLTemplateHelper;
	private TemplateParameters    m_bodyHTMLTemplateParameters;
	
	static {
		extensionMap = new HashMap() {{
			put("message/rfc822", ".eml");
			put("text/html",      ".html");
			put("text/plain",     ".txt");
			put("image/gif",      ".gif");
			put("image/jpeg",     ".jpg");
			put("image/png",      ".png");
		}};		
	}
	
	/**
	 * A null parameter set leaves both its helper and its parameters field null; the getters then
	 * return their "not properly initialized" strings instead of rendering.
	 */
	public EnvelopeContentBuilder(TemplateParameters messageTextTemplateParms, TemplateParameters messageHTMLTemplateParms,
								  TemplateParameters bodyTextTemplateParms, TemplateParameters bodyHTMLTemplateParms, 
								  TemplateParameters mbarTemplateParms, Locale messageLocale) throws Exception {
		m_messageLocale = messageLocale;
		
		if (messageTextTemplateParms != null) {
			m_messageTextTemplateHelper = new TemplateMessageHelper(messageTextTemplateParms);
			m_messageTextTemplateParameters = messageTextTemplateParms;
		}
		if (messageHTMLTemplateParms != null) {
			m_messageHTMLTemplateHelper = new TemplateMessageHelper(messageHTMLTemplateParms);
			m_messageHTMLTemplateParameters = messageHTMLTemplateParms;
		}
			
		if (bodyTextTemplateParms != null) {
			m_bodyTextTemplateHelper = new TemplateMessageHelper(bodyTextTemplateParms);
			m_bodyTextTemplateParameters = bodyTextTemplateParms;
		}
		if (bodyHTMLTemplateParms != null) {
			m_bodyHTMLTemplateHelper = new TemplateMessageHelper(bodyHTMLTemplateParms);
			m_bodyHTMLTemplateParameters = bodyHTMLTemplateParms;
		}
			
		if (mbarTemplateParms != null) {
			m_messageBarTemplateHelper = new TemplateMessageHelper(mbarTemplateParms);
			m_messageBarTemplateParameters = mbarTemplateParms;
		}
	}

	public Locale getLocale() {
		return m_messageLocale;
	}
	
	public void setLocale(Locale messageLocale) {
		m_messageLocale = messageLocale;
	}
	
	/**
	 * A null argument changes nothing, so an override set earlier and not yet used stays pending;
	 * only the helper is stored, not the parameters.
	 */
	public void setTempMessageTextTemplateParameters(TemplateParameters messageTextTemplateParms) throws Exception {
		if (messageTextTemplateParms != null) {
			m_tempMessageTextTemplateHelper = new TemplateMessageHelper(messageTextTemplateParms);
		}
	}
	
	public void setTempMessageHTMLTemplateParameters(TemplateParameters messageHTMLTemplateParms) throws Exception {
		if (messageHTMLTemplateParms != null) {
			m_tempMessageHTMLTemplateHelper = new TemplateMessageHelper(messageHTMLTemplateParms);
		}		
	}
	
	/**
	 * Needs a builder constructed with message-bar parameters; otherwise the static overload fails
	 * on the null parameters, logs the exception and rethrows it.
	 */
	public String addMessageBar(Map variableMap, Vector toc) throws Exception {
		return addMessageBar(m_messageBarTemplateHelper, m_messageBarTemplateParameters, variableMap, toc, m_messageLocale);
	}
	
	/**
	 * Renders the bar, then edits toc in place: launch bits survive only on body entries, a
	 * synthetic body is added if none has them, and the bar is appended last. Exceptions are
	 * logged and rethrown.
	 */
	public static String addMessageBar(TemplateMessageHelper messageBarTemplateHelper, TemplateParameters messageBarTemplateParameters, Map variableMap, Vector toc, Locale locale) throws Exception {
		String messageBar = "";
		try {
			String s = messageBarTemplateParameters.encoding;
			TOC launchTOC = null;
			// Bit mask tested with (flags & 10) != 0. For example, flags 13 give 13 & 10 = 8, so
			// the entry counts; a non-body entry is then rewritten to (13 & ~10) | 4 = 5.
			int launchFlag = 10;
			messageBar = messageBarTemplateHelper.getPersonalizedMessage(variableMap, locale);

			// only UTF-16, US-ASCII and ISO-8859-1 are kept; anything else becomes UTF-16
			if ((!s.equalsIgnoreCase("UTF-16")) && (!s.equalsIgnoreCase("US-ASCII")) && (!s.equalsIgnoreCase("ISO-8859-1")))
				s = "UTF-16";
			
			// If several body entries carry launch bits, the last one found becomes launchTOC.
			for (int i = 0; i < toc.size(); i++) {
				TOC t = (TOC) toc.elementAt(i);
				int flags = t.getFlags();
							  
				// clear launch flag for entries that aren't body types 1 or 3
				if ((flags & launchFlag) != 0) {
					if (t.getType() == TOC.TYPE_HTML || t.getType() == TOC.TYPE_TEXT) {
						launchTOC = t;
					} else {
						t.setFlags((flags & ~launchFlag) | 4);
					}
				}
			}
			if (launchTOC != null) {
				// this envelope has a body
				String encoding = launchTOC.getEncoding();
				
				// The bar and the body must share one encoding. A UTF-16 body pulls the bar to
				// UTF-16; otherwise the body data is re-encoded into the bar's encoding. For
				// example, bar ISO-8859-1 with a UTF-8 body gives an ISO-8859-1 body.
				if (!s.equalsIgnoreCase(encoding)) {
					if (encoding.equalsIgnoreCase("UTF-16")) {
						s = "UTF-16";
					} else {
						launchTOC.setData(launchTOC.getDataAsString(), s);
						try {
							launchTOC.setEncoding(s);
						} catch (UnsupportedEncodingException uee) {}
					}
				}
			} else {				
				// this envelope has no body
				// place a synthetic empty body in 1st position of the list
				for (int i = 0; i < toc.size(); i++) {
					TOC t = (TOC) toc.elementAt(i);
					t.setIndex(t.getIndex() + 1);
				}
				// The current time in milliseconds keeps generated body names distinct between
				// calls made in different milliseconds.
				String name = "Body-" + System.currentTimeMillis() + ".html";
				String emptyBody = "&nbsp;";
				int flags = 13;
				TOC t = new TOC(name, TOC.TYPE_HTML, "", "", flags, emptyBody, 1);
				toc.add(0, t);
			}
				
			// Appended after any insertion, so the bar is always the last entry, with encoding s
			// as settled above.
			toc.add(new TOC("MessageBar.html", TOC.TYPE_MESSAGE_BAR, "", "", TOC.FLAG_SECURE, messageBar, s));
		} catch (Exception e) {
			log.error("Exception occurred while running template.", e);
			throw e;
		}
		return messageBar;
		
	}
	
	public TemplateMessageHelper getMessageBarTemplateHelper() {
		return m_messageBarTemplateHelper;
	}

	public TemplateParameters getMessageBarTemplateParameters() {
		return m_messageBarTemplateParameters;
	}
	
	public String getMessageText(Map variableMap, String mimeType) throws Exception {
		return getMessageText(variableMap, mimeType, m_messageLocale);
	}
	
	/**
	 * Any MIME type other than text/html, compared case-insensitively, selects the text helpers. A
	 * pending temporary helper wins over the fixed one and is nulled after one use, so a second
	 * call falls back to the fixed helper.
	 */
	public String getMessageText(Map variableMap, String mimeType, Locale locale) throws Exception {
		if (mimeType.equalsIgnoreCase("text/html")) {
			if (m_tempMessageHTMLTemplateHelper != null) {
				String returnValue = m_tempMessageHTMLTemplateHelper.getPersonalizedMessage(variableMap, locale);
				m_tempMessageHTMLTemplateHelper = null;
				return returnValue;
			} else if (m_messageHTMLTemplateHelper != null) {
				return m_messageHTMLTemplateHelper.getPersonalizedMessage(variableMap, locale);
			}
		} else {
			if (m_tempMessageTextTemplateHelper != null) {
				String returnValue = m_tempMessageTextTemplateHelper.getPersonalizedMessage(variableMap, locale);
				m_tempMessageTextTemplateHelper = null;
				return returnValue;
			} else if (m_messageTextTemplateHelper != null) {
				return m_messageTextTemplateHelper.getPersonalizedMessage(variableMap, locale);
			}
		}
		return "Message Template Handler not properly initialized";
	}
	
	public String getBodyText(Map variableMap, String mimeType) throws Exception {
		return getBodyText(variableMap, mimeType, m_messageLocale);
	}
	
	/**
	 * The HTML helper is used only when it exists. A text/html request with only a text helper
	 * still renders the text template.
	 */
	public String getBodyText(Map variableMap, String mimeType, Locale locale) throws Exception {
		if (mimeType.equalsIgnoreCase("text/html") && m_bodyHTMLTemplateHelper != null) {
			return m_bodyHTMLTemplateHelper.getPersonalizedMessage(variableMap, locale);
		} else if (m_bodyTextTemplateHelper != null) {
			return m_bodyTextTemplateHelper.getPersonalizedMessage(variableMap, locale);
		}
		return "Body Template Handler not properly initialized";
	}
	
	/**
	 * The MIME type is lowercased first, so "IMAGE/PNG" gives ".png". An unmapped or absent
	 * content type falls back on the entry type: 1 gives ".html", 3 gives ".txt", and anything
	 * else gives "".
	 */
	public static String calculateFileNameExt(TOC t) {
		TOC.ContentType mimeType = t.getContentType();
		String extension = null;
		
		if (mimeType != null) {
			extension = (String) extensionMap.get(mimeType.getMimeType().toLowerCase());
		}
		if (extension == null) {
			switch (t.getType()) {
				case 1:
					extension = ".html";
					break;
				case 3:
					extension = ".txt";
					break;
				default:
					extension = "";
					break;
			}
		}
		return extension;
	}
	
	/**
	 * Any other type returns the input vector untouched. Otherwise it returns a new vector holding
	 * the kept entries, and their flags, names, data and encodings are changed in place. A null
	 * toc yields only the synthetic body.
	 */
	public static Vector getCorrectedTOC(Vector toc, int type) {
		boolean debugging = log.isDebugEnabled();
		
		if (type != TOC.TYPE_HTML && type != TOC.TYPE_TEXT) return toc;
		
		int mRRoot = -1; 	// we don't know at this point where root of multipart/related is
		int tocLen = toc == null ? 0 : toc.size();
		Vector newToc = new Vector(tocLen);

		// Tweak fields of each entry, as necessary
		
		if (debugging) log.debug("Modifying TOC entries:\n" + toc);
		
		// Set when the current entry is kept over its same-index neighbour; the next iteration
		// then drops that neighbour.
		boolean skipEntry = false;
		Map refCID, refLoc, referenceable;
		// TreeMaps only so that debug output lists the keys in sorted order; the logic is the same
		// with HashMaps.
		if (debugging) {
			refCID = new TreeMap(); 		// sort keys for easier examination
			refLoc = new TreeMap();
			referenceable = new TreeMap();
		} else {
			refCID = new HashMap();
			refLoc = new HashMap();
			referenceable = new HashMap();
		}
		referenceable.put(REF_CID, refCID);
		referenceable.put(REF_LOC, refLoc);

		for (int i = 0; i < tocLen; i++) {

			if (skipEntry) {
				if (debugging) log.debug("Skipping entry " + i);
				skipEntry = false;
				continue;
			}
			
			TOC t = (TOC)toc.elementAt(i);
			
			if (t.getData() == null) {
				if (debugging) log.debug("Skipping empty entry " + i);
				continue;
			}
			
			int curType = t.getType();
			
			// Adjacent entries with equal indexes are treated as alternatives. If the next one has
			// the requested type, the current one is dropped. If the next one is the other body
			// type (1 or 3), the current one is kept and the next is skipped.
			if (i < (tocLen - 1)) {
				TOC n = (TOC)toc.elementAt(i+1);

				if (t.getIndex() == n.getIndex()) {
					int nxtType = n.getType();
					if (nxtType == type) {
						log.debug("Next entry of same index as current entry is desired type, skipping entry " + i);
						continue;
					} else if (nxtType == 1 || nxtType == 3) {
						skipEntry = true;
					}
				}
			}

			// Type-4 entries never reach the new vector.
			if (curType == 4) {
				if (debugging) log.debug("Skipping message bar entry " + i);
				continue;
			}

			// Only entries whose flags are -1 get new flags. The first kept entry also has its
			// encoding normalized; later kept entries get 5.
			if (t.getFlags() == -1) {
				int newFlags;
				
				if (newToc.isEmpty()) {
					String newEncoding = null;
					
					// only UTF-16, US-ASCII and ISO-8859-1 are kept; anything else becomes UTF-16
					if (	(!t.getEncoding().equalsIgnoreCase("UTF-16")) && 
							(!t.getEncoding().equalsIgnoreCase("US-ASCII")) && 
							(!t.getEncoding().equalsIgnoreCase("ISO-8859-1")))
						newEncoding = "UTF-16";
					
					if (newEncoding != null) {
						if (debugging) log.debug("Setting encoding of entry " + i + " to " + newEncoding);
						t.setData(t.getDataAsString(), newEncoding);
						try {
							t.setEncoding(newEncoding);
						} catch (UnsupportedEncodingException uee) {}
					}
					// The value is 3 when this body entry is the last one left, counting a
					// neighbour about to be skipped, and 13 otherwise. For example, with tocLen 2,
					// i 0 and skipEntry true, 2 <= 0 + 2 holds, so the result is 3.
					newFlags = tocLen <= (i + (skipEntry ? 2 : 1)) && (curType == 1 || curType == 3) ?
						3 :
						13;
				} else {
					newFlags = 5;
				}
				t.setFlags(newFlags);
				if (debugging) log.debug("Set flags of entry " + i + " to " + t.getFlagsAsString());
			}
			
			String s;
			// Also replaces the literal text "null". The first kept entry becomes "Body-<millis>"
			// and later ones "attachment<i>", where i is the position in the input, not in the
			// output, followed by the extension.
			if ((s = t.getFileName()) == null || s.equalsIgnoreCase("null")) {
				t.setFileName(
					(newToc.isEmpty() ? "Body-" + System.currentTimeMillis() : "attachment" + i) +
					calculateFileNameExt(t));
				if (debugging) log.debug("Setting file name of entry " + i + " to " + t.getFileName());
			}
			
			// A later entry with the same id or location overwrites an earlier one in these maps.
			if ((s = t.getContentId()) != null) {
				refCID.put(s, t);
			}
			if ((s = t.getContentLocation()) != null) {
				refLoc.put(s, t);
			}
			if ((s = t.getResolvedContentLocation()) != null) {
				refLoc.put(s, t);
			}
			
			newToc.add(t);
		}
		
		// Used when every entry was dropped: the placeholder is "&nbsp;" for HTML and a single
		// space for text, with flags 3.
		if (newToc.isEmpty()) {
			if (debugging) log.debug("Creating synthetic body");
			
			// body is empty -- put a synthetic initial body in place
			String fileName = "Body-" + System.currentTimeMillis() + (type == TOC.TYPE_HTML ? ".html" : ".txt");
			String emptyBody = type == TOC.TYPE_HTML ? "&nbsp;" : " ";
			int flags = 3;
			TOC t = new TOC(fileName, type, "", "", flags, emptyBody, 1);
			
			newToc.add(0, t);
		}
		
		// Every HTML entry is rewritten, which can include the synthetic body; this runs only when
		// at least one entry registered a reference key.
		if (refCID.size() > 0 || refLoc.size() > 0) {
			// Rewrite references in HTML entries to point at the referenced entries' file names.
			
			if (debugging) log.debug("Referenceable entries:\n" + referenceable + "\nCurrent TOC entries:\n" + newToc);
			
			tocLen = newToc.size();
			for (int i = 0; i < tocLen; i++) {
				TOC t = (TOC) newToc.elementAt(i);
				if (t.getType() == TOC.TYPE_HTML) {
					processMHTML(t, referenceable);
				}
			}
		}
		
		if (debugging) log.debug("Returning new TOC entries:\n" + newToc);
		
	    return newToc;
	}
	
	/**
	 * The lookahead requires whitespace after the tag name without consuming it, so attrPattern's
	 * leading \s+ can still match there.
	 */
	private static final Pattern tagPattern = Pattern.compile("<(img|link|script|a|base)(?=\\s+)", Pattern.CASE_INSENSITIVE);
	/**
	 * The attribute to resolve for each tag. base is absent because processBase handles it.
	 */
	private static final Map tagAttrs = new HashMap() {{
		put("img",    "src");
		put("link",   "href");
		put("script", "src");
		put("a",      "href");
	}};
	/**
	 * Group 1 is the whole attribute with its leading whitespace, 2 the name, 3 the quote
	 * character, 4 a quoted value, 5 an unquoted value and 6 an optional closing ">". For example,
	 * ' src="a.gif">' gives src, ", a.gif and ">". Names must be at least two characters long.
	 */
	private static final Pattern attrPattern = Pattern.compile("(\\s+([a-zA-Z][a-zA-Z0-9.-]+)(?:\\s*=\\s*(?:([\"\'])(.*?)\\3|([a-zA-Z0-9._:-]+)))?)(\\s*>)?", Pattern.CASE_INSENSITIVE);
	private static final String TARGET_BLANK = " target=_blank";

	/**
	 * The base is held in a one-element array so processBase can change it for the tags that
	 * follow. It starts as the directory of the entry's Content-Location when that contains ":/".
	 */
	private static void processMHTML(TOC t, Map referenceable) {
		boolean debugging = log.isDebugEnabled();
		String data = t.getDataAsString();
		StringBuffer newData = new StringBuffer();
		String[] base = new String[1];
		base[0] = null;
		String s = t.getContentLocation();
		if (s != null && s.indexOf(":/") != -1) {
			base[0] = toDir(s);
		}

		int pos = 0;
		Matcher m = tagPattern.matcher(data);

		if (debugging) log.debug("Examining:\n" + data);

		// Each find(pos) searches from the end of the last processed tag, and the text in between
		// is copied verbatim.
		while (m.find(pos)) {
			if (debugging) log.debug("Found [" + m.group() + "] at " + m.start());
			
			String tag, attr;
			
			newData.append(data.substring(pos, m.start()));
			tag = m.group(1).toLowerCase();
			if (tag.equals("base")) {
				// Neither "<base" nor its attributes are appended, so the tag leaves the output;
				// only its href changes base[0].
				pos = processBase(data, m.end(), base, newData);
			} else {
				newData.append(m.group());
				if ((attr = (String) tagAttrs.get(tag)) == null) {
					log.error("Don't have attribute to check for tag <" + m.group(1) + ">");
					pos = m.end();
					continue;
				}
				pos = processAttribute(t, data, m.end(), base[0], newData, referenceable, tag, attr);
			}
		}
		newData.append(data.substring(pos));

		if (debugging) {
			if (!data.equals(newData.toString())) {
				log.debug("Settings data to:\n" + newData);
			} else {
				log.debug("Data unchanged");
			}
		}
		t.setData(newData.toString(), t.getEncoding());
	}
	
	/**
	 * Consumes attributes up to the one that ends with ">". The first href sets the new base
	 * through toDir, and the rest are skipped. Returns the position after the last attribute
	 * consumed.
	 */
	private static int processBase(String data, int pos, String[] base, StringBuffer newData) {
		boolean debugging = log.isDebugEnabled();
		
		if (debugging) { log.debug("  Looking for attribute 'href' starting at " + pos); }
		Matcher m = attrPattern.matcher(data);
		boolean endOfTag = false;
		String newBase = null;
		while (!endOfTag && m.find(pos)) {
			if (debugging) { log.debug("  Found [" + m.group() + "] at " + m.start()); }
			String attributeName, attributeValue;
			pos = m.end();
			if (newBase != null) {
				endOfTag = m.group(6) != null;
				continue;
			}
			
			attributeName = m.group(2);
			attributeValue = m.group(m.group(3) == null ? 5 : 4);
			endOfTag = m.group(6) != null;
			
			if (debugging) {
				log.debug("      Name:        " + attributeName);
				log.debug("      Value:       " + attributeValue);
				log.debug("      End of tag?: " + endOfTag);
			}

			if (attributeName.equalsIgnoreCase("href") && attributeValue != null) {
				newBase = toDir(attributeValue);
			}
		}
		
		if (debugging) {
			if (newBase != null) {
				log.debug("  Found a base of \"" + newBase + "\"");
			}
			log.debug("  Returning position of " + pos);
		}
		if (newBase != null) {
			base[0] = newBase;
		}
		return pos;
	}
	
	/**
	 * Copies attributes while rewriting the first one named attr, and for <a> forces
	 * target=_blank. It stops as soon as both are done, so processMHTML copies any remaining
	 * attributes and the ">" verbatim.
	 */
	private static int processAttribute(TOC t, String data, int pos, String base, StringBuffer newData, Map referenceable,
			String tag, String attr) {
		boolean debugging = log.isDebugEnabled();
		
		if (debugging) { log.debug("  Looking for attribute '" + attr + "' starting at " + pos); }
		Matcher m = attrPattern.matcher(data);
		boolean endOfTag = false;
		boolean needTarget = tag.equals("a");
		while (!endOfTag && m.find(pos)) {
			if (debugging) { log.debug("  Found [" + m.group() + "] at " + m.start()); }
			String attributeName, attributeValue;
			newData.append(data.substring(pos, m.start()));
			pos = m.end();
			
			attributeName = m.group(2);
			attributeValue = m.group(m.group(3) == null ? 5 : 4);
			endOfTag = m.group(6) != null;
			
			if (debugging) {
				log.debug("      Name:        " + attributeName);
				log.debug("      Value:       " + attributeValue);
				log.debug("      End of tag?: " + endOfTag);
			}

			if (attributeName.equalsIgnoreCase(attr)) {
				// t now refers to the referenced entry, not the entry being rewritten.
				t = resolveReference(attributeValue, base, t, referenceable);
				if (debugging) { log.debug("    Resolved [" + attributeValue + ", " + base + "] to " + (t == null ? "null" : "TOC " + t.getIndex())); }
				if (t != null) {
					if (debugging) log.debug("    Translating from " + attributeValue + " to " + URLCode.encode(t.getFileName(), 128));
					// ORs 0x10 into the referenced entry's flags and writes the attribute as
					// attr="<URL-encoded file name>".
					t.setFlags(t.getFlags() | 0x10);
					newData.append(' ').append(attr).append("=\"").append(URLCode.encode(t.getFileName(), 128)).append("\"");
				} else {
					if (debugging) log.debug("    " + (attributeValue == null ? "empty attribute " + attributeName : attributeValue) + " doesn't reference an entry, leaving as is");
					newData.append(m.group(1));
				}
				// Clearing attr stops any later attribute of the same name from being resolved.
				attr = null;
			} else if (needTarget && attributeName.equalsIgnoreCase("target")) {
				if (debugging) log.debug("    " + (m.group(1).equals(TARGET_BLANK) ? "Leaving" : "Replacing with") + " target=_blank"); 
				newData.append(TARGET_BLANK);
				needTarget = false;
			} else {
				newData.append(m.group(1));
			}
			if (!needTarget && attr == null) {
				break;
			}
		}
		if (needTarget) {
			if (debugging) log.debug("    No target attribute seen, adding target=_blank");
			newData.append(TARGET_BLANK);
		}
		// Group 1 excludes the ">", so it is restored here.
		if (endOfTag) {
			newData.append('>');
		}
		
		if (debugging) { log.debug("  Returning position of " + pos); }
		return pos;
	}
	
	/**
	 * Resolves a Content-Id or Content-Location to a TOC entry.
	 * 
	 * @param  ref referenced as [cid:CIDReference | abs-or-rel-uri ]
	 * @param  base the base URI, or null if none exists
	 * @param  referencer TOC entry that is doing the referencing
	 * @param  referenceable Map<String, Map<String, TOC>> containing TOC entries that can be resolved
	 * @return referenced TOC entry, or null if none found
	 */
	private static TOC resolveReference(String ref, String base, TOC referencer, Map referenceable) {
		boolean debugging = log.isDebugEnabled();
		
		if (ref == null) {
			if (debugging) log.debug("    Reference to resolved is null, returning null");
			return null;
		}
		int i;
		String m;
		
		if (ref.startsWith("cid:")) {
			ref = ref.substring(4);
			m = REF_CID;
		} else {
			i = ref.indexOf(':') + 1;
			if (base != null && i < ref.length() && ref.charAt(i) != '/') {
				ref = base + ref.substring(i);
			}
			m = REF_LOC;
		}
		if (debugging) { log.debug("    Looking for " + ref + " in " + m + " Map"); }
		
		Map type = (Map) referenceable.get(m);

		if (!type.containsKey(ref)) {
			if (debugging) { log.debug("    Not found, returning null"); }
			return null;
		}
		TOC referenced = (TOC) type.get(ref); 
		if (debugging) { log.debug("    Found TOC " + referenced.getIndex() + ", checking accessibility"); }
		// An entry with a parent is reachable only if that parent is the referencer or one of its
		// ancestors. The climb stops at a null parent or at an entry that is its own parent.
		TOC refdParent = referenced.getParent();
		if (refdParent == null) {
			if (debugging) { log.debug("    Accessible (referenced entry has no parent), returning TOC " + referenced.getIndex()); }
			return referenced;
		}
		// Referenced object is rooted at a multipart entry.  Make certain that the referenced
		// parent is the referencing object or one of its ancestors.
		TOC refrParent;
		for (;;) {
			if (refdParent == referencer) {
				if (debugging) { log.debug("    Accessible (referenced parent found), returning TOC " + referenced.getIndex()); }
				return referenced;
			}
			refrParent = referencer.getParent();
			if (refrParent == referencer || refrParent == null) break;
			referencer = refrParent;
		}
		if (debugging) { log.debug("    Not accessible (didn't find referenced parent), returning null"); }
		return null;
	}
	
	private static String toDir(String path) {
		int i = path.lastIndexOf('/');
		if (i != -1) {
			for (;i >= 0 && path.charAt(i) == '/'; i--);
			if (i == -1 || path.charAt(i) != ':') return path.substring(0, (i+2));
		}
		return path + "/";
	}
}
