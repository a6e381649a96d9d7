/*
 * Loads envelope text from local files for every supported locale: message bodies come from the
 * notifications directory and properties files from the envelope text directory.
 * Domain-to-content-type rules are read from an XML file, and a catch-all rule is always appended.
 * Load failures are collected as error messages instead of being thrown, and so are properties
 * present in one locale but missing from another. main prints the loaded text as JSON and exits
 * with status 1 when any error was recorded.
 */
package com.norsarix.evp;

import com.norsarix.common.AdvancedProperties;
import com.norsarix.config.SDKConfigurationHelper;
import com.norsarix.sdk.Versions;
import com.norsarix.sdk.common.SupportedLocales;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvelopeTextLocal extends EnvelopeText
{
	private static Logger log = Logger.getLogger(EnvelopeTextLocal.class);

	private String configPath;
	/**
	 * XML file whose DomainMapping elements supply the content-type rules.
	 */
	private File   pxeconf;
	private String envelopeTextDir;
	private String notificationsDir;
	private String websafeDir;
    /**
     * Locale keys taken from getSupportedLocales() in the constructor; every per-locale loader
     * iterates this set.
     */
    private Set    locales = null;

    private static final String MESSAGE_BODY_TEXT_FILE_EXT = "txt";
    private static final String MESSAGE_BODY_HTML_FILE_EXT = "html";

	////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////

	/**
	 *  use default config
	 */

	public EnvelopeTextLocal() throws IOException
	{
		this(new Properties());
	}

	public EnvelopeTextLocal(Properties config) throws IOException
	{
	    locales = getSupportedLocales().keySet();
		// Each path below can be overridden by the config property of the same key; otherwise it
		// is derived from the SDK config path.
		configPath = SDKConfigurationHelper.getConfigService().getConfigPath();
		pxeconf = new File(config.getProperty("pxeconf.xml",configPath+"pxeconf.xml"));
		envelopeTextDir = config.getProperty("envelopeText.dir",configPath+File.separator+".."+File.separator+"client"+File.separator+"text");
		notificationsDir = config.getProperty("notifications.dir",configPath+"notifications");
		websafeDir = config.getProperty("websafe.dir",configPath+"websafe");
	}

	////////////////////////////////////////////
	// Long
	////////////////////////////////////////////

	public long getAccountID()
	{
		return 0;
	}

	////////////////////////////////////////////
	// Local Loading
	////////////////////////////////////////////

    private ArrayList errors = null;

    private void addError(String msg)
    {
        // The list is created only on the first error, so getErrors returns null when nothing
        // failed, which main checks.
        if (errors == null)
            errors = new ArrayList();
        errors.add(msg);
    }

    private void addErrors(List msg)
    {
        if (errors == null)
            errors = new ArrayList();
        errors.addAll(msg);
    }

    private void logException(String msg,Exception e)
    {
        // Every logged exception is also recorded as an error, so it affects main's exit status.
        addError(msg);
        log.error(msg,e);
    }

	private Map getPostXMessages(String fileExt)
	{
	    Map messageBody = new HashMap();
        for(Iterator iter=locales.iterator(); iter.hasNext(); )
        {
            String locale = (String)iter.next();
            // Locale subdirectories replace '_' with the path separator; for example, locale en_US
            // reads en/US/PostXMessage.txt under notificationsDir.
            String localeDir = locale.replace('_',File.separatorChar);
            File messageFile = new File(notificationsDir,localeDir+File.separator+"PostXMessage."+fileExt);
            try
            {
                // Message files are read as UTF-8
                String content = new String(FileUtils.getBytesFromFile(messageFile),"UTF-8");
                messageBody.put(locale,content);
            }
            catch(FileNotFoundException e)
            {
                // A missing or unreadable file records an error and leaves that locale out of the
                // result.
                logException("File \""+messageFile.getAbsolutePath()+"\" not found",e);
            }
            catch(IOException e)
            {
                logException("Unable to load \""+messageFile.getAbsolutePath()+"\"",e);
            }
        }
	    return Collections.unmodifiableMap(messageBody);
	}

    private void logMissing(Set correct,Set wrong,String name,String correctLocale,String wrongLocale)
    {
        // Keys in correct but not in wrong each yield one error naming both locales; for example,
        // correct {a,b} and wrong {a} reports only b.
        Set missing = new HashSet(correct);
        missing.removeAll(wrong);
        for(Iterator i=missing.iterator(); i.hasNext(); )
        {
            addError("Property \""+i.next()+"\" from "+name+".properties exists in locale, "+correctLocale+" but is missing from locale "+wrongLocale);
        }
    }

    private void verifyLocaleText(String name,Map localeText)
    {
        Set         verifyText   = null;
        String      verifyLocale = null;
        for(Iterator iter=localeText.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry mapEntry  = (Map.Entry)iter.next();
            String    locale    = (String)mapEntry.getKey();
            Set       text      = ((Map)mapEntry.getValue()).keySet();
            // The first locale in iteration order becomes the reference; since the map is a
            // HashMap, which locale that is is not fixed.
            if (verifyText == null)
            {
                verifyLocale = locale;
                verifyText = text;
            }
            else if (!verifyText.equals(text))
            {
                // Compared in both directions so that keys missing on either side are reported.
                logMissing(verifyText,text,name,verifyLocale,locale);
                logMissing(text,verifyText,name,locale,verifyLocale);
            }
        }
    }

	private Map getProperties(String baseName,String prefix)
	{
	    if (prefix == null)
            prefix = "";
	    Map properties = new HashMap();
		for(Iterator iter=locales.iterator(); iter.hasNext(); )
		{
			String locale = (String)iter.next();
			String localeDir = locale.replace('_',File.separatorChar);
			File propertyFile = new File(envelopeTextDir,localeDir+File.separator+baseName+".properties");
            // A missing properties file is skipped without recording an error, unlike a missing
            // message body file.
            if (propertyFile.exists())
		    {
    			try
    			{
    			    Map includeVariables = new HashMap();
    			    includeVariables.put("locale.dir",localeDir);
    			    includeVariables.put("websafe.dir",websafeDir);
    			    includeVariables.put("config.dir",configPath);
    				// Gives AdvancedProperties the locale directory, the websafe directory and the
    				// config path as include variables.
    				AdvancedProperties property = new AdvancedProperties(includeVariables);
    				property.load(propertyFile);

    				List errs = property.getErrors();
    				// Any error reported while loading drops the whole locale and keeps its
    				// messages.
    				if (errs != null)
    				    addErrors(errs);
    				else
    				{
    				    Properties newProp = new Properties();
                        for(Enumeration e=property.propertyNames(); e.hasMoreElements(); )
                        {
                            String name   = (String)e.nextElement();
                            // Keys are prefixed; library text uses "_", so a key "title" is stored
                            // as "_title".
                            newProp.put(prefix+name,property.getProperty(name));
                        }
    	                properties.put(locale,newProp);
    				}
    			}
                catch(FileNotFoundException e)
                {
                    logException("File \""+propertyFile.getAbsolutePath()+"\" not found",e);
                }
    			catch(IOException e)
    			{
    			    logException("Unable to load \""+propertyFile.getAbsolutePath()+"\"",e);
    			}
		    }
		}
		// Runs after loading, so only locales that loaded successfully are compared.
		verifyLocaleText(baseName,properties);
		return Collections.unmodifiableMap(properties);
	}


	////////////////////////////////////////////
	// Supported Locales
	////////////////////////////////////////////

    protected String createID()
    {
    	return Versions.getPostXSDKVersion(true);
    }

	protected Map createSupportedLocales()
	{
		return SupportedLocales.getInstance().getLocalesInNative();
	}

	////////////////////////////////////////////
	// Config
	////////////////////////////////////////////

	protected Map createMessageBodyText()
	{
		return getPostXMessages(MESSAGE_BODY_TEXT_FILE_EXT);
	}

	protected Map createMessageBodyHTML()
	{
		return getPostXMessages(MESSAGE_BODY_HTML_FILE_EXT);
	}

	protected Map createEnvelopeText()
	{
	    return getProperties("envelope",null);
	}

	protected Map createLibraryText()
	{
		return getProperties("library","_");
	}

	protected Map createMessageBarText()
	{
		return getProperties("messagebar",null);
	}

	protected String[][] createContentTypeByDomains()
	{
        String[][] contentTypeByDomains = null;
	    try
	    {
            // Matches DomainMapping elements at any depth of the document.
            XPathExpression xpath = XPathFactory.newInstance().newXPath().compile("//DomainMapping");

            // Without the file, only the catch-all row is returned.
            if (pxeconf.exists())
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                factory.setXIncludeAware(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(pxeconf);
                NodeList domainMappings = (NodeList)xpath.evaluate(doc,XPathConstants.NODESET);
                LinkedHashMap mappings = new LinkedHashMap();
                for(int d=0; d<domainMappings.getLength(); d++)
                {
                    Node domainMapping = domainMappings.item(d);
                    // A DomainMapping without a label, or an entry without a name or value, throws
                    // NullPointerException, which the generic catch reports as a parse failure.
                    String label = domainMapping.getAttributes().getNamedItem("label").getNodeValue();
                    String[] mapping = new String[2];
                    NodeList entries = domainMapping.getChildNodes();
                    for(int e=0; e<entries.getLength(); e++)
                    {
                        Node entry = entries.item(e);
                        // Only "entry" children are read; other nodes such as whitespace text are
                        // ignored, and a mapping lacking DomainNamePattern or ContentType keeps
                        // null in that slot.
                        if (entry.getNodeName().equals("entry"))
                        {
                            NamedNodeMap attrs = entry.getAttributes();
                            String name = attrs.getNamedItem("name").getNodeValue();
                            String value = attrs.getNamedItem("value").getNodeValue();
                            if (name.equals("DomainNamePattern"))
                                mapping[0] = value;
                            else if (name.equals("ContentType"))
                                mapping[1] = value;
                        }
                    }
                    // For a repeated label the first mapping wins, and the LinkedHashMap keeps
                    // document order.
                    if (!mappings.containsKey(label))
                        mappings.put(label,mapping);
                }
                Collection mapping = mappings.values();
                Iterator iter = mapping.iterator();
                // One extra row is reserved at the end; for example, three distinct labels give
                // four rows, and the last is filled below.
                contentTypeByDomains = new String[mapping.size()+1][2]; // 1 for *-filter
                for(int i=0; i<mapping.size(); i++)
                {
                    contentTypeByDomains[i] = (String [])iter.next();
                }
            }
	    }
        catch(IOException e)
        {
            logException("Unable to load \""+pxeconf.getAbsolutePath()+"\"",e);
        }
        catch(Exception e)
        {
            logException("Unable to parse \""+pxeconf.getAbsolutePath()+"\"",e);
        }
        // On failure, or with no file, the result is a single row.
        if (contentTypeByDomains == null)
            contentTypeByDomains = new String[1][2]; // 1 for *-filter
        // The last row always holds the catch-all pattern ".*" mapped to application/octet-stream.
        contentTypeByDomains[contentTypeByDomains.length-1][0] = ".*";
        contentTypeByDomains[contentTypeByDomains.length-1][1] = "application/octet-stream";
        return contentTypeByDomains;
	}

    private List getErrors()
    {
        return errors;
    }

	/////////////////////////////////////////////////////////
	//
	// Prints the local text as JSON; options are "--key value"
	//
	/////////////////////////////////////////////////////////

	public static void main(String[] args) throws Exception
	{
	    Properties config = new Properties();
	    for(int arg=0; arg<args.length; arg++)
	    {
	        // Only "--key value" pairs are read; other arguments are ignored, and a trailing
	        // "--key" with no value is dropped, so "--websafe.dir dir" sets websafe.dir.
	        if (args[arg].startsWith("--"))
	        {
	            String key = args[arg].substring(2);
	            if (arg+1 < args.length)
	                config.setProperty(key,args[++arg]);
	        }
	    }
        // Hands the --config.dir value on before any text is loaded; without that option it is
        // null.
        LocalConfig.setConfigPath(config.getProperty("config.dir"));
        EnvelopeTextLocal localText = new EnvelopeTextLocal(config);
        EnvelopeTextJSON jsonText = new EnvelopeTextJSON(localText);
        List errors = localText.getErrors();
        // Autoflushing UTF-8 stream, so non-ASCII text prints correctly whatever the platform's
        // default encoding.
        PrintStream stdout = new PrintStream(System.out,true,"UTF-8"); 
        stdout.println(jsonText.toJSONString(""));
        if (errors != null)
        {
            for(Iterator iter=errors.iterator(); iter.hasNext(); )
                System.err.println((String)iter.next());
            // The JSON is printed even when errors occur; the exit status of 1 signals them, and 0
            // means none were recorded.
            System.exit(1);
        }
        System.exit(0);
	}
}
