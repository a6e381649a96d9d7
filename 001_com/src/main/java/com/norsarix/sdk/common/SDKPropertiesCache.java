/*
 * Loads envelope configuration into Properties objects, caches them, and fills in derived
 * settings. Each PropertiesFile reads a file or string as XML through XMLEnvelopeParser and falls
 * back to plain properties syntax when XML parsing fails; setDefaultProperties then derives URLs
 * and file paths from external.secure.url or the older hostname and port keys. Every instance uses
 * DEFAULT_PROPERTIES as its defaults chain, so getProperty sees those built-in values without them
 * being copied in. getProperties(File) keeps one instance per absolute path until the file's
 * modification time changes, and each new load notifies every registered SDKObserver under the
 * class lock shared by the synchronized methods.
 */
package com.norsarix.sdk.common;

import com.norsarix.evp.parser.XMLEnvelopeParser;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.templateengine.TemplateEngineFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.ls.LSException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SDKPropertiesCache {

    public static final Logger log = Logger.getLogger(SDKPropertiesCache.class);
    /**
     * Maps an absolute file path, or the key given to getPropertiesFromContent, to its
     * PropertiesFile.
     */
    private static Map propertiesCache = new HashMap();
    /**
     * Created lazily for a null file and then reused; creating it does not notify observers.
     */
    private static Properties defaultProperties = null;
    /**
     * Also the built-in value of external.secure.url; setDefaultProperties compares against this
     * exact object to tell the built-in default apart from a configured URL.
     */
    private static final String DEFAULT_EXTERNAL_SECURE_URL = "https://localhost:8443";
    /**
     * Holds SDKObserver instances in registration order; each is called after every new load, and
     * one added twice is called twice.
     */
    private static List changeObservers = new ArrayList();

    /**
     * Shared defaults chain: its values reach callers through getProperty but are not copied into
     * each table, so get and keySet on an instance do not show them, and a change here shows
     * through every cached instance.
     */
    public static final Properties DEFAULT_PROPERTIES;

    static {
        // Read first because three template-engine keys below take this name.
        String defaultTemplateEngine = TemplateEngineFactory.instance().getDefaultTemplateEngineName();

        DEFAULT_PROPERTIES = new Properties();
        DEFAULT_PROPERTIES.setProperty("envelopeprofilename", "Registered");
        DEFAULT_PROPERTIES.setProperty("openinsamewindow", Boolean.toString(false));
        DEFAULT_PROPERTIES.setProperty("addmessagebar", Boolean.toString(false));
        DEFAULT_PROPERTIES.setProperty("messagebar.replyenabled", Boolean.toString(false));
        DEFAULT_PROPERTIES.setProperty("messagebar.replyallenabled", Boolean.toString(false));
        DEFAULT_PROPERTIES.setProperty("messagebar.forwardenabled", Boolean.toString(false));
        DEFAULT_PROPERTIES.setProperty("external.secure.url", DEFAULT_EXTERNAL_SECURE_URL);
        DEFAULT_PROPERTIES.setProperty("messagebar.mimetype", "text/html");
        DEFAULT_PROPERTIES.setProperty("messagebar.templateengine", defaultTemplateEngine);
        DEFAULT_PROPERTIES.setProperty("messagebar.fileencoding", "ISO-8859-1");
        DEFAULT_PROPERTIES.setProperty("messagebar.logohref", "http://envelope-service.example");
        DEFAULT_PROPERTIES.setProperty("message.sensitivity", Integer.toString(50));
        DEFAULT_PROPERTIES.setProperty("bodytemplate.text.mimetype", "text/html");
        DEFAULT_PROPERTIES.setProperty("bodytemplate.text.templateengine", defaultTemplateEngine);
        DEFAULT_PROPERTIES.setProperty("bodytemplate.text.fileencoding", "ISO-8859-1");
        DEFAULT_PROPERTIES.setProperty("bodytemplate.html.mimetype", "text/html");
        DEFAULT_PROPERTIES.setProperty("bodytemplate.html.templateengine", defaultTemplateEngine);
        DEFAULT_PROPERTIES.setProperty("bodytemplate.html.fileencoding", "ISO-8859-1");
        DEFAULT_PROPERTIES.setProperty("authentication.provider", "PostXDatabase");
        DEFAULT_PROPERTIES.setProperty("suppressappletforopen", Boolean.toString(true));
    }

    private SDKPropertiesCache() {
    }

    /**
     * getProperty also consults the defaults chain, so a key supplied only by DEFAULT_PROPERTIES
     * counts as set and is left alone. Returns the effective value: the existing one, else the
     * value just stored.
     */
    private static String setPropertyIfNull(Properties prop, String key, String value) {
        String current;

        if ((current = prop.getProperty(key)) == null) {
            prop.setProperty(key, value);
            current = value;
        }

        return current;
    }

    private static void setDeprecatedHostPortPropertyIfNull(Properties prop,
                                                            String hostportKey,
                                                            String urlKey,
                                                            String value) {
        String hostportValue = prop.getProperty(hostportKey);
        if (hostportValue != null) {
            log.warn("Property \"" + hostportKey + "\" has ben deprecated.  Please use \"" + urlKey + "\" instead");
        }

        String urlValue = prop.getProperty(urlKey);
        if (urlValue == null) {
            if (hostportValue != null) {
                prop.setProperty(urlKey, "https://" + hostportValue.trim());
            } else {
                prop.setProperty(urlKey, value);
            }
        }
    }

    private static String trimURL(URL url) {
        String str = url.toExternalForm();

        if (str.endsWith("/")) {
            int length = str.length();
            String trimmed = str.substring(0, length - 1);

            log.debug("Trimming URL from \"" + str + "\" to \"" + trimmed + "\"");

            str = trimmed;
        }

        return str;
    }

    /**
     * Fills every missing derived key in prop. Order matters: the secure URL is resolved first
     * because the unsecure URL, internal URL and most other keys fall back to it. Values already
     * present in prop or its defaults are never replaced, and a malformed URL throws
     * MalformedURLException before later keys are set.
     */
    static public void setDefaultProperties(Properties prop)
            throws MalformedURLException, ConfigurationException {
        String postxHome = LocalConfig.getConfigPath();

        String hostname = prop.getProperty("hostname");
        String securePort = prop.getProperty("secureport");
        String unsecurePort = prop.getProperty("unsecureport");
        String externalSecureURLString;
        String externalUnsecureURLString;

        // Any one of the three legacy keys triggers the warning, even if it is not used below.
        if (hostname != null || securePort != null || unsecurePort != null) {
            log.warn("Property \"hostname\", \"secureport\", and \"unsecureport\" has been deprecated.  " +
                    "Please use \"external.secure.url\", \"external.unsecure.url\", and \"internal.url\" instead");
        }

        if (hostname != null && securePort != null) {
            String defaultURL = "https://" + hostname + ":" + securePort;

            externalSecureURLString = setPropertyIfNull(prop, "external.secure.url", defaultURL);

            // Identity, not equals: only the object from DEFAULT_PROPERTIES matches, so a loaded
            // value with the same text is kept. Here the local value switches to the hostname URL
            // for derived keys, while external.secure.url itself still resolves to the built-in
            // default.
            if (externalSecureURLString == DEFAULT_EXTERNAL_SECURE_URL) {
                externalSecureURLString = defaultURL;
            }
        } else {
            externalSecureURLString = prop.getProperty("external.secure.url");
        }

        // Null only when prop lacks the key and has no defaults chain supplying it; a
        // PropertiesFile always inherits the built-in URL.
        if (externalSecureURLString == null) {
            throw new ConfigurationException("external.secure.url is not defined");
        }

        // Strip trailing "/" character.
        externalSecureURLString = trimURL(new URL(externalSecureURLString));

        URL externalUnsecureURL;
        // A configured external.unsecure.url still wins, since setPropertyIfNull returns any
        // existing value; hostname and unsecureport only supply the fallback.
        if (hostname != null && unsecurePort != null) {
            externalUnsecureURL = new URL(setPropertyIfNull(prop, "external.unsecure.url",
                    "http://" + hostname + ":" + unsecurePort));
        } else {
            // Without legacy host and port, the unsecure URL falls back to the already trimmed
            // secure URL.
            externalUnsecureURL = new URL(setPropertyIfNull(prop, "external.unsecure.url", externalSecureURLString));
        }

        // Strip trailing "/" character.
        externalUnsecureURLString = trimURL(externalUnsecureURL);

        // internal.url defaults to the trimmed secure URL; a configured value is stored as given,
        // while keyserver.internalurl below gets its trimmed form.
        URL internalURL = new URL(setPropertyIfNull(prop, "internal.url", externalSecureURLString));

        // Only these local strings are trimmed; keys already set in prop, such as
        // external.secure.url, keep any trailing slash.
        setPropertyIfNull(prop, "graphic.url", externalSecureURLString);

        // gpt.baseurl and messagebar.helphost follow the unsecure URL rather than the secure one.
        setPropertyIfNull(prop, "gpt.baseurl", externalUnsecureURLString);

        setDeprecatedHostPortPropertyIfNull(prop, "securereplyhost", "securereplyurl", externalSecureURLString);

        // Strip trailing "/" character
        setPropertyIfNull(prop, "keyserver.internalurl", trimURL(internalURL));

        setPropertyIfNull(prop, "messagebar.logourl", externalSecureURLString + "/websafe/images/websafe_logo.gif");
        // File defaults hang off the directory from LocalConfig.getConfigPath with the platform
        // separator; for a config path P on Unix this is "P/messagebar/messagebar.html".
        setPropertyIfNull(prop, "messagebar.filename", postxHome + File.separator + "messagebar" + File.separator + "messagebar.html");
        setPropertyIfNull(prop, "messagebar.helphost", externalUnsecureURLString);

        setPropertyIfNull(prop, "messagebar.securereplyurl", externalSecureURLString + "/websafe/securereply");

        // keyserver.host and openerhost are handled like securereplyhost: a legacy host:port
        // becomes an https URL only when the URL key is absent.
        setDeprecatedHostPortPropertyIfNull(prop, "keyserver.host", "keyserver.externalurl", externalSecureURLString);

        setPropertyIfNull(prop, "enrollment.url", externalSecureURLString);

        setDeprecatedHostPortPropertyIfNull(prop, "openerhost", "openerurl", externalSecureURLString);

        setPropertyIfNull(prop, "bodytemplate.text.filename", postxHome + File.separator + "textbodytemplate.html");
        setPropertyIfNull(prop, "bodytemplate.html.filename", postxHome + File.separator + "textbodytemplate.html");

        setPropertyIfNull(prop, "proxy.filename", postxHome + File.separator + "connections.xml");

        setPropertyIfNull(prop, "authframe.url", externalSecureURLString + "/websafe/custom.action?cmd=authFrame");
    }

    static public String getHostPort(String urlstr) throws EnvelopeException {
        try {
            URL url = new URL(urlstr);

            StringBuffer hostport = new StringBuffer(url.getHost());

            int port = url.getPort();

            if (port < 0) {
                port = url.getDefaultPort();
            }

            if (port >= 0) {
                hostport.append(":").append(port);
            }

            return hostport.toString();
        } catch (MalformedURLException e) {
            throw new EnvelopeException((short) 106, e);
        }
    }

    /**
     * A null file returns the shared offline instance built only from defaults. Otherwise a cached
     * instance is reused only while File.lastModified equals the value recorded at load, and any
     * difference forces a reload.
     */
    static public synchronized Properties getProperties(final File file) throws EnvelopeException {
        PropertiesFile prop;
        if (file == null) {
            if (defaultProperties == null) {
                defaultProperties = new PropertiesFile((File) null);
            }
            log.debug("Offline: Return default properties");
            return defaultProperties;
        } else {
            prop = (PropertiesFile) propertiesCache.get(file.getAbsolutePath());
            if (prop != null && file.lastModified() == prop.getLastModified()) {
                log.debug("Retrieving from cache " + file.getAbsolutePath());
                return prop;
            }

            if (log.isDebugEnabled()) {
                log.debug("*** Loading envelope configuration file " + file.getAbsolutePath() + " ***");
            }

            // If this constructor throws, the method exits before put, so the older cached entry
            // stays and the load is retried on the next call.
            prop = new PropertiesFile(file);

            propertiesCache.put(file.getAbsolutePath(), prop);
        }

        // Reached only after a reload, never on a cache hit or for the offline default. Observers
        // run with the class lock held, and update() gets no arguments, so they must fetch what
        // they need again.
        Iterator iter = changeObservers.iterator();
        while (iter.hasNext()) {
            SDKObserver observer = (SDKObserver) iter.next();
            observer.update();
        }

        return prop;
    }

    static public synchronized void addChangeObserver(SDKObserver observer) {
        changeObservers.add(observer);
    }

    /**
     * A null path selects the offline defaults instance.
     */
    static public synchronized Properties getProperties(String propertyFileArg) throws EnvelopeException {
        return getProperties((propertyFileArg != null) ? new File(propertyFileArg) : (File) null);
    }

    /**
     * Always parses anew and replaces whatever is stored under propertyFileKey; there is no
     * modification-time check, and observers are notified on every call. Null content yields an
     * instance holding only defaults and derived keys.
     */
    static public synchronized Properties getPropertiesFromContent(String propertyFileArg, String propertyFileKey) throws EnvelopeException {
        PropertiesFile prop;
        log.debug("Loading xml content of property file");

        prop = new PropertiesFile(propertyFileArg);

        propertiesCache.put(propertyFileKey, prop);
        Iterator iter = changeObservers.iterator();
        while (iter.hasNext()) {
            SDKObserver observer = (SDKObserver) iter.next();
            observer.update();
        }

        return prop;
    }

    /**
     * A Properties whose defaults chain is DEFAULT_PROPERTIES and that remembers when its source
     * was loaded. Both constructors load first and then call setDefaultProperties, so derived keys
     * are computed from the loaded values rather than from defaults alone.
     */
    private static class PropertiesFile extends Properties {

        /**
         * The source file's modification time, the load time for string content, or 0 when nothing
         * was loaded.
         */
        private long _lastModified = 0;

        public PropertiesFile(File file) throws EnvelopeException {
            super(SDKPropertiesCache.DEFAULT_PROPERTIES);

            try {

                if (file != null) {
                    loadFile(file);
                    _lastModified = file.lastModified();

                    log.debug("Loading " + file + " last modified " + new Date(_lastModified));
                }
                setDefaultProperties(this);
            } catch (OutOfMemoryError e) {
                log.error("Out of memory in LocalEnvelopeBuidler.build() loading properties", e);
                throw e;
            } catch (Exception e) {
                log.error("Unable to load configuration file", e);
                throw new EnvelopeException(StatusCodes.BAD_ENVELOPE_CONFIG_FILE, e);
            }
        }

        public PropertiesFile(String fileContent) throws EnvelopeException {
            super(SDKPropertiesCache.DEFAULT_PROPERTIES);

            try {

                if (fileContent != null) {
                    loadContent(fileContent);
                    // String content has no file timestamp, so the current time is recorded.
                    _lastModified = System.currentTimeMillis();

                    log.debug("Loading content last modified " + new Date(_lastModified));
                }
                setDefaultProperties(this);
            } catch (OutOfMemoryError e) {
                log.error("Out of memory in LocalEnvelopeBuidler.build() loading content properties", e);
                throw e;
            } catch (Exception e) {
                log.error("Unable to load configuration file content", e);
                throw new EnvelopeException(StatusCodes.BAD_ENVELOPE_CONFIG_FILE, e);
            }
        }

        /**
         * XML is tried first; any of the three parser exceptions means the file is read again as
         * plain key=value properties. An IOException from the parser is not caught and propagates.
         */
        protected void loadFile(File file) throws IOException {
            try {
                XMLEnvelopeParser parser = new XMLEnvelopeParser(file, new SilentErrorHandler());
                this.putAll(parser.toProperties());
            } catch (ParserConfigurationException pce) {
                loadPlainFile(file);
            } catch (SAXException se) {
                loadPlainFile(file);
            } catch (LSException lse) {
                loadPlainFile(file);
            }
        }

        private void loadPlainFile(File file) throws IOException {
            // The stream is closed in finally even when load fails; Properties.load(InputStream)
            // reads the bytes as ISO-8859-1.
            FileInputStream in = new FileInputStream(file);
            try {
                this.load(in);
            } finally {
                in.close();
            }
        }

        /**
         * Same fallback for in-memory content; the Reader overload of load takes the characters as
         * given.
         */
        protected void loadContent(String xmlContent) throws IOException {
            try {
                XMLEnvelopeParser parser = new XMLEnvelopeParser(xmlContent);
                this.putAll(parser.toProperties());
            } catch (ParserConfigurationException pce) {
                this.load(new StringReader(xmlContent));
            } catch (SAXException se) {
                this.load(new StringReader(xmlContent));
            } catch (LSException lse) {
                this.load(new StringReader(xmlContent));
            }
        }

        public long getLastModified() {
            return _lastModified;
        }

    }

    /**
     * Logs each reported problem instead of throwing, so the handler itself never stops a parse;
     * fatal errors are logged only at debug level.
     */
    private static class SilentErrorHandler implements ErrorHandler {

        Logger log = Logger.getLogger(SilentErrorHandler.class);

        public void warning(SAXParseException e) throws SAXException {
            log.warn(e);
        }

        public void error(SAXParseException e) throws SAXException {
            log.error(e);
        }

        public void fatalError(SAXParseException e) throws SAXException {
            log.debug(e);
        }

    }

    /**
     * Callback for configuration loads; update() is called after each newly built PropertiesFile
     * is put in the cache.
     */
    public interface SDKObserver {

        public void update();

    }
}
