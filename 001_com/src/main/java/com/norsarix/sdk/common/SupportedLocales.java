package com.norsarix.sdk.common;

import com.norsarix.config.SDKConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A representation of the supported locales defined by the key server that client
 * software can use to display the locales from which end users may choose.
 */
public class SupportedLocales
{
	private static final Logger log = Logger.getLogger(SupportedLocales.class);

	private Map localesInEnglish = Collections.synchronizedMap(new LinkedHashMap());
	private Map localesInNative = Collections.synchronizedMap(new LinkedHashMap());
	
	private static SupportedLocales instance; // singleton
	
	/**
	 * Creates this object from the given XML configuration file.
	 * @throws java.io.IOException Configuration errors.
	 */
	protected SupportedLocales(File config) throws IOException
	{
		DefaultHandler handler = new DefaultHandler()
		{
			private static final String LOCALES = "locales";
			private static final String LOCALE = "locale";
			private static final String VALUE = "value";
			private static final String DISPLAY = "display";
			private static final String DISPLAY_NATIVE = "displayNative";
			
			private Stack qNameStack = new Stack();
			private String locale = null;
			private StringBuffer text = new StringBuffer();
			
			private void handleUnexpectedElement() throws SAXException
			{
				throw new SAXException("Unexpected XML element " + qNameStack);
			}

			private void checkStack() throws SAXException
			{
				switch (qNameStack.size())
				{
					case 1:
						if (!qNameStack.peek().equals(LOCALES))
							handleUnexpectedElement();
						break;
					case 2:
						if (qNameStack.peek().equals(LOCALE))
							locale = null;
						else
							handleUnexpectedElement();
						break;
					case 3:
						String qName = (String)qNameStack.peek();
						if (!(qName.equals(VALUE) || qName.equals(DISPLAY) || qName.equals(DISPLAY_NATIVE)))
							handleUnexpectedElement();
						break;
					default:
						handleUnexpectedElement();
				}
			}
			
			public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
			{
				qNameStack.push(qName);
				checkStack();
				text.setLength(0);
			}
			
			public void characters(char[] ch, int start, int length)
				throws SAXException
			{
				if (qNameStack.size() == 3)
					text.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName)
				throws SAXException
			{
				checkStack();
				if (qNameStack.size() == 3)
				{
					String name = (String)qNameStack.peek();
					if (name.equals(VALUE))
						locale = text.toString();
					else if (name.equals(DISPLAY))
						localesInEnglish.put(locale, text.toString());
					else if (name.equals(DISPLAY_NATIVE))
						localesInNative.put(locale, text.toString());
				}
				qNameStack.pop();
			}
		};
       	try
       	{
       		SAXParser saxParser;
       		try
       		{
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(true);
	       		saxParser = saxParserFactory.newSAXParser();
       		}
       		catch (ParserConfigurationException e)
			{
       			log.debug("SAX Parser validation not supported.  Parsing without validation.");
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(false);
	       		saxParser = saxParserFactory.newSAXParser();
			}
			saxParser.parse(config, handler);
       	}
       	catch (IOException e)
       	{
	    	throw new IOException("Error reading " + config + ": " + e.getMessage());
		}
		catch (SAXException e)
		{
	    	throw new IOException("Error parsing " + config + ": " + e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
	    	throw new IOException("Unable to instantiate SAXParser: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the supported locales per the current configuration of this
	 * client device.
	 * @return The supported locales per the current configuration of this
	 * client device.
	 */
	public static synchronized SupportedLocales getInstance()
	{
		if (instance == null)
		{
			try
			{
				File f = new File(SDKConfigurationHelper.getConfigPath(), "Locales.xml");
				instance = new SupportedLocales(f);
			}
			catch (IOException e)
			{
				log.fatal("Unable Locale configuration file", e);
			}	
		}
		
		return instance;		
	}
	
	/**
	 * Returns a supported locales object as defined by the given XML file.
	 * @param configFile An XML file that defines the supported locales.
	 * @return The supported locales as defined by the given configuration
	 * file.
	 * @throws java.io.IOException The configuration file could not be parsed.
	 */
	public static SupportedLocales getSupportedLocales(File configFile) throws IOException
	{
		return new SupportedLocales(configFile);
	}
	
	/**
	 * Returns the supported locales, identified with names in English.
	 * @return The supported locales, identified with names in English.
	 */
	public Map getLocalesInEnglish()
	{
		return Collections.unmodifiableMap(localesInEnglish);
	}
	
	/**
	 * Returns the supported locales, identified with names in their native languages.
	 * @return The supported locales, identified with names in their native languages.
	 */
	public Map getLocalesInNative()
	{
		return Collections.unmodifiableMap(localesInNative);
	}
}
