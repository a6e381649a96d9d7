/*
 * Reads an XML proxy file into named Proxy objects held by the base config class. load empties the
 * stored objects and takes defaultProxy and useSystemProxies from the root element. Each proxy
 * element anywhere below the root becomes a string map of its child elements. Its className entry
 * names the Proxy class, which is loaded, built with its no-argument constructor, configured with
 * that map and stored under the element's name attribute, where getProxy finds it.
 */
package com.norsarix.comm.proxy;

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

public class ProxyConfig extends AbstractCommConfig {
	private static final String DEFAULT_PROXY = "defaultProxy";
	private static final String SYSTEM_PROXY = "useSystemProxies";
	
	private String defaultProxy;
	private boolean useSystemProxies;

    public ProxyConfig(File file) throws ConfigurationException {
    	super(file);
    }
    
    protected void putProxy(String name, Proxy proxy) {
    	putCommObject(name, proxy);
    }
    
    public Proxy getProxy(String name) throws ConfigurationException {
    	return (Proxy) getCommObject(name);
    }
    
    public String getDefaultProxy() {
    	return defaultProxy;
    }
    
	public boolean useSystemProxies() {
		return useSystemProxies;
	}
	
	@SuppressWarnings("unchecked")
	protected void load(File file) throws ConfigurationException
	{
		try {
			clearCommObjects();
			
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// external entities are not resolved
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setExpandEntityReferences(false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			Element proxies = doc.getDocumentElement();
			// Both root attributes are reset when absent, so reloading a file that dropped them
			// clears the earlier values.
			if (proxies.hasAttribute(DEFAULT_PROXY)) {
				defaultProxy = proxies.getAttribute(DEFAULT_PROXY);
			} else {
				defaultProxy = null;
			}
			if (proxies.hasAttribute(SYSTEM_PROXY)) {
				// Boolean.parseBoolean gives true only for "true", ignoring case; any other text
				// means false.
				useSystemProxies = Boolean.parseBoolean(proxies.getAttribute(SYSTEM_PROXY));
			} else {
				useSystemProxies = false;
			}
			NodeList proxyNodes = proxies.getElementsByTagName("proxy");
			for (int j = 0; j < proxyNodes.getLength(); j++) {
				Node proxyNode = proxyNodes.item(j);
				NamedNodeMap attributes = proxyNode.getAttributes();
				// A proxy element without a name attribute makes this throw, which fails the whole
				// load.
				String name = attributes.getNamedItem("name").getNodeValue();

				Map config = new HashMap();
				NodeList paramNodes = proxyNode.getChildNodes();
				for (int k = 0; k < paramNodes.getLength(); k++) {
					Node paramNode = paramNodes.item(k);
					// Only element children count, each keyed by its tag name with its first
					// child's trimmed text, so <proxyPort> 8080 </proxyPort> gives proxyPort=8080;
					// empty elements are skipped.
					if (paramNode.getNodeType() == Node.ELEMENT_NODE) {
						Node child = paramNode.getFirstChild();
                        if (child != null) {
    						String key = paramNode.getNodeName().trim();
    						String val = child.getNodeValue().trim();
    						config.put(key, val);
                        }
					}
				}
				// A proxy without a non-blank className is skipped without error; the className
				// entry stays in the map passed to configure.
				String className = (String)config.get("className");
				if (className != null && className.trim().length() > 0) {
					Class proxyClass = Thread.currentThread().getContextClassLoader().loadClass(className);
			        Proxy proxy = (Proxy)proxyClass.newInstance();
			        proxy.configure(config, name);
			        putProxy(name, proxy);
				}
			}
		} catch (Exception e) {
			// Any failure, from parsing through class loading to configure, surfaces as one
			// ConfigurationException naming the file.
			throw new ConfigurationException("Unable to get parse configuration " + file, e);
		}
	}
}
