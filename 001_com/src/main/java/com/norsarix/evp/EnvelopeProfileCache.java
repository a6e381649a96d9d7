package com.norsarix.evp;

import com.norsarix.evp.EnvelopeProfile.EnvelopeField;
import com.norsarix.evp.EnvelopeProfile.EnvelopeFieldEntry;
import com.norsarix.evp.EnvelopeProfile.EnvelopeFieldTitle;
import com.norsarix.evp.EnvelopeProfile.EnvelopeGraphic;
import com.norsarix.evp.EnvelopeProfile.EnvelopeGraphicAnchor;
import com.norsarix.templateengine.TemplateEngineNotFoundException;
import com.norsarix.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a file describing envelopes and links each built envelope to the file
 * describing the building instructions
 * 
 */
public class EnvelopeProfileCache {
	/** Logger */
	private static Logger log = Logger.getLogger(EnvelopeProfileCache.class);
	/** Version identifier */
	public final static String Ident = "$Id: EnvelopeProfileCache.java,v 1.14 2012-12-07 01:06:08 builder Exp $";
	/**
	 * Should caches be reloaded by default?
	 */
	public static final boolean DEFAULT_REFRESH = true;
	/**
	 * File containing envelope profiles
	 */
	private static File _source = null;
	/**
	 * Root for relative pathnames to envelope files
	 */
	private static String _envelopeRoot = null;
	/**
	 * Last update
	 */
	private static long _lastModified = 0;
	/**
	 * Cached instructions for building envelopes
	 */
	private static Map _profiles = new HashMap();

	/**
	 * Constructor - not applicable as the table has to be accessed statically
	 */
	private EnvelopeProfileCache() {
	}

	/**
	 * Does the cache own this profile?
	 * 
	 * @param key
	 *            Name of profile
	 * @return Is profile known?
	 */
	public synchronized static boolean hasEnvelopeProfile(final String key) {
		// This checks the cache as last loaded. Unlike getEnvelopeProfile, it never looks at the
		// source file.
		return _profiles.containsKey(key);
	}

	/**
	 * Get the specified envelope profile
	 * 
	 * @param key
	 *            Name of profile
	 * @return Corresponding profile, or <code>null</code> for none
	 * @throws FileNotFoundException
	 *             No such file
	 * @throws IOException
	 *             Problem reading envelope file
	 */
	public static EnvelopeProfile getEnvelopeProfile(final String key)
			throws FileNotFoundException, IOException {
		// Because DEFAULT_REFRESH is true, every lookup through this overload checks the source
		// file's modification time.
		return getEnvelopeProfile(key, null, DEFAULT_REFRESH);
	}

	/**
	 * Get the specified envelope profile
	 * 
	 * @param key
	 *            Name of profile
	 * @param refresh
	 *            Check the profiles file before getting the profile entry?
	 * @return Corresponding profile, or <code>null</code> for none
	 * @throws FileNotFoundException
	 *             No such file
	 * @throws IOException
	 *             Problem reading envelope file
	 */
	public static EnvelopeProfile getEnvelopeProfile(final String key,
			final boolean refresh) throws FileNotFoundException, IOException {
		return getEnvelopeProfile(key, null, refresh);
	}

	/**
	 * Get the specified envelope profile
	 * 
	 * @param key
	 *            Name of profile
	 * @param def
	 *            Profile returned if name not found
	 * @return Corresponding profile, or <code>null</code> for none
	 * @throws FileNotFoundException
	 *             No such file
	 * @throws IOException
	 *             Problem reading envelope file
	 */
	public static EnvelopeProfile getEnvelopeProfile(final String key,
			final EnvelopeProfile def) throws FileNotFoundException,
			IOException {
		return getEnvelopeProfile(key, def, DEFAULT_REFRESH);
	}

	/**
	 * Get the specified envelope profile
	 * 
	 * @param key
	 *            Name of profile
	 * @param def
	 *            Profile returned if name not found
	 * @param refresh
	 *            Check the profiles file before getting the profile entry?
	 * @return Corresponding profile, or <code>null</code> for none
	 * @throws FileNotFoundException
	 *             No such file
	 * @throws IOException
	 *             Problem reading envelope file
	 */
	public static EnvelopeProfile getEnvelopeProfile(final String key,
			final EnvelopeProfile def, final boolean refresh)
			throws FileNotFoundException, IOException {
		if (refresh) {
			refresh(false);
		}
		EnvelopeProfile ep;
		synchronized (EnvelopeProfileCache.class) {
			ep = (EnvelopeProfile) _profiles.get(key);
		}
		// A name not in the cache, including null, falls back to def, which may itself be null.
		if (ep == null) {
			ep = def;
		}
		return ep;
	}

	/**
	 * Number of entries in cache
	 * 
	 * @return the number of entries
	 */
	public static int size() {
		return _profiles.size();
	}

	/**
	 * Get a list of names of envelope profiles
	 * 
	 * @return the collection of names
	 */
	public static Collection getNames() {
		// This is the live key set, not a copy. A refresh clears and refills it, so iteration
		// across a refresh can fail.
		return _profiles.keySet();
	}

	/**
	 * Get the file containing the database
	 * 
	 * @return the source file
	 */
	public static File getSource() {
		return _source;
	}

	/**
	 * Set the file containing the envelope profile database
	 * 
	 * @param source
	 *            the source file containing the profile table
	 * @throws FileNotFoundException
	 *             If file not found or can't be opened
	 * @throws IOException
	 *             Problem reading file
	 */
	public static void setSource(final File source)
			throws FileNotFoundException, IOException {
		_source = source;
		// The reload is forced so that a new file loads even if its modification time matches the
		// previous file.
		refresh(true);
	}

	/**
	 * Set the root for paths in the envelope profile table
	 * 
	 * @param envelopeRoot
	 *            Actual value for ${envelope_root}
	 */
	public static void setEnvelopeRoot(final String envelopeRoot) {
		// This affects only later loads, so it must be called before setSource, which parses at
		// once.
		_envelopeRoot = envelopeRoot;
	}

	/**
	 * Reload all envelope profiles into cache
	 * 
	 * @param force
	 *            Force a reload? (otherwise just check file changed date)
	 * @throws FileNotFoundException
	 *             Source file can't be accessed as a file
	 * @throws IOException
	 *             Problem reading source file
	 */
	private synchronized static void refresh(final boolean force)
			throws FileNotFoundException, IOException {
		if (_source == null) {
			// No file specified
			return;
		}
		// File.lastModified returns 0 for a file that does not exist. That equals the starting
		// value of _lastModified, so a check that is not forced does nothing for a file that has
		// never been there.
		final long mod = _source.lastModified();
		if (!force && mod == _lastModified) {
			// File hasn't changed since our last update
			return;
		}
		// The cache is emptied before parsing starts, and the timestamp is recorded only after a
		// successful parse, so a failed parse is tried again on the next call.
		_profiles.clear();

		final DefaultHandler handler = new DefaultHandler() {
			// Element names and objects currently being loaded
			private Stack<String> qNameStack = new Stack<String>();
			// qNameStack holds one entry per open element. objectStack holds entries only for
			// elements that build something, so their depths differ. For example, TEName pushes
			// nothing and sets the profile directly.
			private Stack<Object> objectStack = new Stack<Object>();

			// Only the exact lowercase strings "true" and "false" are accepted. "TRUE", "yes" or
			// an empty value fail the parse, where Boolean.parseBoolean would give false.
			private boolean toBool(final String value) throws SAXException {
				if (Boolean.TRUE.toString().equals(value)) {
					return true;
				}
				if (Boolean.FALSE.toString().equals(value)) {
					return false;
				}
				throw new SAXException("Attribute value " + value
						+ " is not a boolean");
			}

			// Every attribute read through here is mandatory. A missing one fails the parse, and
			// the message shows the path of open elements.
			private String getAttr(final Attributes attributes, final String key)
					throws SAXException {
				final String value = attributes.getValue(key);
				if (value == null) {
					throw new SAXException("Attribute " + key
							+ " not specified in " + qNameStack);
				}
				return value;
			}

			private boolean getBoolAttr(final Attributes attributes,
					final String key) throws SAXException {
				return toBool(getAttr(attributes, key));
			}

			// Any unexpected elements?
			private void handleUnexpectedElement() throws SAXException {
				throw new SAXException("Unexpected XML element " + qNameStack);
			}

			private final List envelopeGraphicElements = Arrays.asList(new String[] {
					"source", "link", "cache", "explode", "size", "alt" });

			public void startElement(final String uri, final String localName,
					final String qName, final Attributes attributes)
					throws SAXException {
				qNameStack.push(qName);
				try {
					// The object stack is empty only at the root element. The EmptyStackException
					// from peek goes to the catch below, which accepts only envelopes there.
					Object obj = objectStack.peek();
					if (obj instanceof Map) {
						if (qName.equals("envelope")) {
							final EnvelopeProfile envelopeProfile = new EnvelopeProfile();
							envelopeProfile.setName(getAttr(attributes, "name"));
							objectStack.push(envelopeProfile);
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeProfile) {
						final EnvelopeProfile profile = (EnvelopeProfile) obj;
						if (qName.equals("TEName")) {
							final String name = getAttr(attributes, "name");
							try {
								profile.setTEName(name);
							} catch (final TemplateEngineNotFoundException e) {
								throw new SAXException("Template engine "
										+ name + " not found", e);
							}
						} else if (qName.equals("encoding")) {
							final String name = getAttr(attributes, "name");
							try {
								profile.setEncoding(name);
							} catch (final UnsupportedEncodingException e) {
								throw new SAXException("encoding " + name
										+ " not supported", e);
							}
						} else if (qName.equals("script")) {
							profile.setUseScript(getBoolAttr(attributes,
									"useScript"));
						} else if (qName.equals("sso")) {
							profile.setUseSSO(getBoolAttr(attributes, "enable"));
						} else if (qName.equals("forms")) {
							profile.setUseGetForGPT(getBoolAttr(attributes,
									"useGetForGPT"));
						} else if (qName.equals("passphrase")) {
							profile
									.setBooleanVariable("usePassphrase",
											getBoolAttr(attributes,
													"usePassphrase"));
						} else if (qName.equals("info")) {
							profile.setBooleanVariable("showSenderAuth",
									getBoolAttr(attributes, "showSenderAuth"));
							profile
									.setBooleanVariable("showSensitivity",
											getBoolAttr(attributes,
													"showSensitivity"));
						} else if (qName.equals("buttons")) {
							profile.setBooleanVariable("openButton",
									getBoolAttr(attributes, "open"));
							profile.setBooleanVariable("saveButton",
									getBoolAttr(attributes, "save"));
							profile.setBooleanVariable("openOnlineLink",
									getBoolAttr(attributes, "openOnline"));
						} else if (qName.equals("checkboxes")) {
							profile.setOpenOfflineCheckbox(getBoolAttr(
									attributes, "openOffline"));
							profile.setRememberUserKeyCheckbox(getBoolAttr(
									attributes, "rememberUserKey"));
							profile.setRememberEnvelopeKeyCheckbox(getBoolAttr(
									attributes, "rememberEnvelopeKey"));
							profile.setRememberMeCheckbox(getBoolAttr(
									attributes, "rememberMe"));
							profile.setEnablePSPCheckbox(getBoolAttr(
									attributes, "enablePSP"));
							profile.setAutoOpenCheckbox(getBoolAttr(attributes,
									"autoOpen"));
						} else if (qName.equals("key")) {
							profile.setKeyFieldSeparator(getAttr(attributes,
									"fieldSeparator"));
							profile.setKeyCaseSensitive(getBoolAttr(attributes,
									"caseSensitive"));
						} else if (qName.equals("addresses")) {
							profile.setMobileAddress(getAttr(attributes,
									"mobile"));
						} else if (qName.equals("links")) {
							profile.setCompanyURL(getAttr(attributes, "company"));
							profile.setHelpURL(getAttr(attributes, "help"));
							profile.setNotListedURL(getAttr(attributes,
									"notListed"));
							profile.setForgotPasswordURL(getAttr(attributes,
									"forgotPassword"));
							profile.setPassphraseNotShownURL(getAttr(
									attributes, "passphraseNotShown"));
						} else if (qName.equals("graphic")) {
							final EnvelopeGraphic graphic = new EnvelopeGraphic();
							graphic.setName(getAttr(attributes, "name"));
							objectStack.push(graphic);
						} else if (qName.equals("field")) {
							final EnvelopeField field = new EnvelopeField();
							field.setName(getAttr(attributes, "name"));
							final String position = getAttr(attributes,
									"position");
							// A position of "L" is accepted. Both "" and "LR" are rejected.
							if (position.length() != 1) {
								throw new SAXException(
										"Invalid position attribute value "
												+ position);
							}
							field.setPosition(position.charAt(0));
							objectStack.push(field);
						} else if (qName.equals("source")) {
							// A text element pushes a StringBuffer that characters() fills.
							// endElement pops it, and the element's name picks the setter for the
							// text.
							objectStack.push(new StringBuffer());
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeGraphic) {
						if (qName.equals("anchor")) {
							final EnvelopeGraphicAnchor anchor = new EnvelopeGraphicAnchor();
							anchor.setName(getAttr(attributes, "name"));
							anchor.setHref(getAttr(attributes, "href"));
							anchor.setNewWindow(getBoolAttr(attributes,
									"newWindow"));
							anchor.setId(getAttr(attributes, "id"));
							anchor.setClassAttr(getAttr(attributes, "classAttr"));
							anchor.setTitle(getAttr(attributes, "title"));
							objectStack.push(anchor);
						} else if (envelopeGraphicElements.contains(qName)) {
							objectStack.push(new StringBuffer());
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeField) {
						if (qName.equals("title")) {
							final EnvelopeFieldTitle title = new EnvelopeFieldTitle();
							title.setId(getAttr(attributes, "id"));
							title.setClassAttr(getAttr(attributes, "classAttr"));
							objectStack.push(title);
							// A title pushes both the title and a buffer for its text. Closing it
							// pops the buffer, then the title, then attaches the title to the
							// field beneath.
							objectStack.push(new StringBuffer());
						} else if (qName.equals("entry")) {
							final EnvelopeFieldEntry entry = new EnvelopeFieldEntry();
							// parseInt throws NumberFormatException, which is not a SAXException.
							// A non-numeric size or maxLen therefore leaves refresh as an
							// unchecked exception, not an IOException.
							entry.setSize(Integer.parseInt(getAttr(attributes,
									"size")));
							entry.setMaxLen(Integer.parseInt(getAttr(
									attributes, "maxLen")));
							entry.setObscure(toBool(getAttr(attributes,
									"obscure")));
							entry.setId(getAttr(attributes, "id"));
							entry.setClassAttr(getAttr(attributes, "classAttr"));
							entry.setTitle(getAttr(attributes, "title"));
							objectStack.push(entry);
						} else {
							handleUnexpectedElement();
						}
					}
				} catch (EmptyStackException e) {
					if (qName.equals("envelopes")) {
						// This map collects the profiles for the whole file. It is copied into
						// _profiles only when envelopes closes, so nothing becomes visible until
						// the whole document has been read.
						objectStack.push(new HashMap());
					} else {
						handleUnexpectedElement();
					}
				}
			}

			public void characters(final char[] ch, final int start,
					final int length) throws SAXException {
				final Object obj = objectStack.peek();
				// SAX may deliver one element's text in several calls, so each piece is appended
				// as it is and the whole text is trimmed when the element closes. Text is kept
				// only while a StringBuffer is on top.
				if (obj instanceof StringBuffer) {
					final String value = new String (ch, start, length);
					((StringBuffer) obj).append(value);
				}
			}

			// Profile children that push nothing close with the profile still on top, and this
			// list lets them close. graphic, field and source also close through their own
			// branches.
			private final List envelopeElements = Arrays.asList(new String[] {
					"TEName", "encoding", "script", "sso", "forms",
					"passphrase", "info", "buttons", "checkboxes", "key",
					"addresses", "links", "graphic", "field", "source", });

			public void endElement(final String uri, final String localName,
					final String qName) throws SAXException {
				// End tags must match the open element. qNameStack is popped only after the
				// closing element has been handled.
				if (!qName.equals(qNameStack.peek())) {
					throw new SAXException("Unexpected </" + qName + ">");
				}
				try {
					Object obj = objectStack.peek();
					if (obj instanceof Map) {
						// Closing the root copies every collected profile into the cache in one
						// step.
						_profiles.putAll((Map) obj);
					} else if (obj instanceof EnvelopeProfile) {
						if (qName.equals("envelope")) {
							final EnvelopeProfile profile = (EnvelopeProfile) objectStack
									.pop();
							final Map map = (Map) objectStack.peek();
							profile.addToMap(map);
						} else if (!envelopeElements.contains(qName)) {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeGraphic) {
						if (qName.equals("graphic")) {
							final EnvelopeGraphic graphic = (EnvelopeGraphic) objectStack
									.pop();
							final EnvelopeProfile profile = (EnvelopeProfile) objectStack
									.peek();
							profile.addGraphic(graphic);
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeGraphicAnchor) {
						if (qName.equals("anchor")) {
							final EnvelopeGraphicAnchor anchor = (EnvelopeGraphicAnchor) objectStack
									.pop();
							final EnvelopeGraphic graphic = (EnvelopeGraphic) objectStack
									.peek();
							graphic.setAnchor(anchor);
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeField) {
						if (qName.equals("field")) {
							final EnvelopeField field = (EnvelopeField) objectStack
									.pop();
							final EnvelopeProfile profile = (EnvelopeProfile) objectStack
									.peek();
							profile.addField(field);
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof EnvelopeFieldEntry) {
						if (qName.equals("entry")) {
							final EnvelopeFieldEntry entry = (EnvelopeFieldEntry) objectStack
									.pop();
							final EnvelopeField field = (EnvelopeField) objectStack
									.peek();
							field.setEntry(entry);
						} else {
							handleUnexpectedElement();
						}
					} else if (obj instanceof StringBuffer) {
						// The buffer is popped first, so the object beneath it decides what the
						// text means.
						final String elementData = objectStack.pop()
								.toString().trim();
						obj = objectStack.peek();
						if (obj instanceof EnvelopeProfile) {
							final EnvelopeProfile profile = (EnvelopeProfile) obj;
							if (qName.equals("source")) {
								try {
									profile.setSource(elementData);
								} catch (final IOException e) {
									throw new SAXException(
											"Unable to set envelope source "
													+ elementData, e);
								}
							} else {
								handleUnexpectedElement();
							}
						} else if (obj instanceof EnvelopeGraphic) {
							final EnvelopeGraphic graphic = (EnvelopeGraphic) obj;
							if (qName.equals("source")) {
								graphic.setSource(elementData);
							} else if (qName.equals("link")) {
								graphic.setLink(elementData);
							} else if (qName.equals("cache")) {
								graphic.setCache(toBool(elementData));
							} else if (qName.equals("explode")) {
								graphic.setExplode(toBool(elementData));
							} else if (qName.equals("size")) {
								// An empty size becomes 0. Any other non-numeric text throws
								// NumberFormatException out of refresh.
								graphic
										.setSize(elementData.length() > 0 ? Integer
												.parseInt(elementData)
												: 0);
							} else if (qName.equals("alt")) {
								graphic.setAltText(elementData);
							} else {
								handleUnexpectedElement();
							}
						} else if (obj instanceof EnvelopeFieldTitle) {
							if (qName.equals("title")) {
								final EnvelopeFieldTitle title = (EnvelopeFieldTitle) objectStack
										.pop();
								title.setText(elementData);
								final EnvelopeField field = (EnvelopeField) objectStack
										.peek();
								field.setTitle(title);
							} else {
								handleUnexpectedElement();
							}
						}
					}
					qNameStack.pop();
				} catch (final EmptyStackException e) {
					handleUnexpectedElement();
				} catch (final ClassCastException e) {
					// A cast fails when the object beneath the one popped is not the parent type
					// the closing element expects. This is reported as a parse error.
					throw new SAXException("Wrong class in object stack", e);
				}
			}
		};
		try {
			SAXParser saxParser;
			try {
				final SAXParserFactory saxParserFactory = SAXParserFactory
						.newInstance();
				// DefaultHandler ignores recoverable errors, so DTD validation failures reach this
				// handler and are dropped. Only fatal errors stop the parse.
				saxParserFactory.setValidating(true);
				saxParser = saxParserFactory.newSAXParser();
			} catch (final ParserConfigurationException e) {
				log
						.debug("SAX Parser validation not supported.  Parsing without validation.");
				final SAXParserFactory saxParserFactory = SAXParserFactory
						.newInstance();
				saxParserFactory.setValidating(false);
				saxParser = saxParserFactory.newSAXParser();
			}
			// The whole file is read into memory so ${envelope_root} can be replaced before
			// parsing. The root is quoted before use as a regex replacement string, so a
			// backslash or dollar sign in it is kept as written.
			if (_envelopeRoot != null) {
				InputStream in = new FileInputStream(_source);
				final String xml;
				try {
					xml = FileUtils.readTextFile(in);
				} finally {
					in.close();
				}
				// Substitute the configured root for ${envelope_root}
				in = new ByteArrayInputStream(xml.replaceAll(
						"\\$\\{envelope_root\\}", Matcher.quoteReplacement(_envelopeRoot)).getBytes());
				// getBytes() re-encoded the rewritten text with the platform default charset, so
				// any encoding declared in the XML has to agree with it for non-ASCII text.
				saxParser.parse(in, handler);
				in.close();
			} else {
				saxParser.parse(_source, handler);
			}
			_lastModified = mod;
		} catch (final SAXException e) {
			// Only the message is carried into the IOException. The SAXException is not chained as
			// the cause.
			throw new IOException("Error parsing " + _source + ": "
					+ e.getMessage());
		} catch (final ParserConfigurationException e) {
			throw new IOException("Unable to instantiate SAXParser: "
					+ e.getMessage());
		}
	}

	/**
	 * Dump profiles to specified stream
	 * 
	 * @param out
	 *            Output stream
	 * @param verbose
	 *            Verbose output?
	 */
	public static void dump(final PrintStream out, final boolean verbose) {
		for (Iterator i = _profiles.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			((EnvelopeProfile) e.getValue()).dump(out, verbose, (String) e
					.getKey());
		}
	}

	/**
	 * Add all envelope profile name/value pairs to a map
	 * 
	 * @param m
	 *            Map to add them to
	 * @return the map with any new enteries added
	 */
	private static Map addTemplateFields(Map m, final String subPath) {
		// If no map provided, create a minimal one we know will be enough
		if (m == null) {
			// Doubling the count keeps entries below the 0.75 load factor. For example, 10
			// profiles request capacity 20, and adding all 10 causes no rehash.
			m = new HashMap(_profiles.size() * 2);
		}

		// Add envelope profile values
		for (Iterator i = _profiles.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			// Each profile name maps to a fresh map of that profile's own fields.
			m.put(e.getKey(), ((EnvelopeProfile) e.getValue()).addTemplateFields(null, subPath));
		}

		return m;
	}

	/**
	 * Main routine
	 * 
	 * @param args
	 *            command line arguments
	 * @throws Exception
	 *             Problem building the envelope
	 */
	public static void main(final String[] args) throws Exception {
		int arg = 0;
		boolean verbose = false;
		while (arg < args.length) {
			if (args[arg].equals("-d")) {
				// The option's value is the next argument, which is consumed here.
				setEnvelopeRoot(args[++arg]);
			} else if (args[arg].equals("-l")) {
				EnvelopeCache.setDefaultLibraryPath(new File(args[++arg]));
			} else if (args[arg].equals("-v")) {
				verbose = true;
			} else if (args[arg].startsWith("-")
					|| arg + 2 < args.length) {
				System.err
						.println("usage: EnvelopeProfileCache [options...] file [profile]");
				System.err.println("where options are:");
				System.err.println("-d <dir>       Root directory of envelope files");
				System.err.println("-l <dir>       Location of JavaScript libraries");
				System.err.println("-v             Verbose output");
				System.err
						.println("profile        Envelope profile to load.  If not specified, all are loaded");
				System.exit(1);
			} else {
			    break;
			}
		    ++arg;
		}

		setSource(new File(args[arg++]));

		final int l = size();
		if (verbose) {
			System.out.println("Got " + l + " envelope profile" + (l == 1 ? "" : "s"));
		}
		if (verbose) {
			dump(System.out, true);
		}

		final Map m = addTemplateFields(null, "en\\US");
		if (verbose) {
			System.out.println("Template fields: " + m);
		}

		// Build the requested envelope
		if (arg < args.length) {
			final EnvelopeProfile p = getEnvelopeProfile(args[arg]);
			if (p == null) {
				System.err.println("No profile named " + args[arg]);
			} else {
				final Envelope e = EnvelopeCache.getEnvelope(false, p);
				if (verbose) {
					System.out.println(e.build("[[payload]]"));
				}
			}
		} else {
			for (Iterator iter = _profiles.keySet().iterator(); iter.hasNext();) {
				final String name = (String) iter.next();
				final EnvelopeProfile profile = getEnvelopeProfile(name);
				final Envelope e = EnvelopeCache.getEnvelope(false, profile);
				if (verbose) {
					System.out.println(e.build("[[payload]]"));
				}
			}
		}
	}
}
