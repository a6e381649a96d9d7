/*
 * Turns an XML file into named HttpConnection instances kept in the base class's comm-object
 * store. load clears the store, reads each httpConnection element's name attribute and its child
 * elements into a string map, then chooses a class: the static default class for the entry named
 * by the factory's default name, else the className parameter. That class is created through the
 * context class loader, configured with the map and name, and stored under the name. Any failure,
 * or a file that yields no connections, becomes a ConfigurationException.
 */
package com.norsarix.comm.http;

import com.norsarix.comm.AbstractCommConfig;
import com.norsarix.config.ConfigurationException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads and holds the configured HTTP connections
 */
public class HttpConnectionConfig extends AbstractCommConfig {

	/**
	 * When non-null, replaces className only for the entry named
	 * HttpConnectionFactory.DEFAULT_NAME.
	 */
	public static Class defaultHttpConnectionClass = null;

	public HttpConnectionConfig(File file) throws ConfigurationException
	{
		super(file);
	}

	protected void putHttpConnection(String name, HttpConnection conn)
	{
		putCommObject(name, conn);
	}

	public HttpConnection getHttpConnection(String name) throws ConfigurationException
	{
		return (HttpConnection) getCommObject(name);
	}

	public static void setDefaultHttpConnection(HttpConnection conn)
	{
		// Only the class is kept; load creates a fresh instance from its no-argument constructor.
		defaultHttpConnectionClass = conn.getClass();
	}

	/**
	 * Read the XML configuration file and load an instance of HTTP connecter described in it
	 */
	protected void load(File file) throws ConfigurationException
	{
		Element root;
		NodeList conns;
		try {
			// Clearing first makes a reload replace earlier connections rather than merge with
			// them.
			clearCommObjects();
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// Do not resolve external entities
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = builder.parse(file);
        
        	/* Getting the root element */
        	root = doc.getDocumentElement();

			/* Find all the httpConnection XML tags */
			conns = root.getElementsByTagName("httpConnection");
			/* Load each connection */
			for (int i = 0; i < conns.getLength(); i++) {
				Node n = conns.item(i);
				/* Get Attributes */
				NamedNodeMap attributes = n.getAttributes();
				String name = attributes.getNamedItem("name").getNodeValue();
				/* Get Class name and parameters*/
				Map config = new HashMap();
				NodeList params = n.getChildNodes();
				for (int p = 0; p < params.getLength(); p++) {
					Node paramNode = params.item(p);
					if ( paramNode.getNodeType() == Node.ELEMENT_NODE ) {
						
						// Get the parameter value
						Node valueNode = paramNode.getFirstChild();
						if ( valueNode != null ) {
							// Values are trimmed, so <so_timeout> 5000 </so_timeout> gives "5000";
							// a repeated parameter name keeps the last value.
							config.put(paramNode.getNodeName().trim(), valueNode.getNodeValue().trim());
							 
						}
					}
				}
				String className = defaultHttpConnectionClass != null && name.equals(HttpConnectionFactory.DEFAULT_NAME) ? 
										defaultHttpConnectionClass.getName() : (String) config.get("className"); 
				// An entry with no usable class name is skipped without error.
				if( className != null && className.trim().length()>0 )
				{
					Class cls = Thread.currentThread().getContextClassLoader().loadClass(className);
					HttpConnection inst = (HttpConnection) cls.newInstance();
					inst.configure(config, name);
					putHttpConnection(name, inst);
				}
			}
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Unable to get parse configuration "+file, e);
		} 
		// A file whose every entry was skipped ends here.
		if ( getCommObjectsSize() == 0) 
		{
			throw new ConfigurationException("No httpConnection XML element found");
		}
	}
}
