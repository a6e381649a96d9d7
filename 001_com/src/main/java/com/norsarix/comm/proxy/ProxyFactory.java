/*
 * Hands out Proxy objects from three sources: a named entry in an XML proxy file, the operating
 * system's proxy settings for a URI, or a set of properties. XML files are parsed once each and
 * cached by absolute path; when no file is given, connections.xml in the SDK configuration
 * directory is used. System lookups happen only when that file sets useSystemProxies. They go
 * through one lazily created selector that wraps a java.net.ProxySelector and turns its answer
 * into a ProxyWeb or ProxySOCKS5. The properties path builds a fresh proxy on each call.
 */
package com.norsarix.comm.proxy;

import com.norsarix.config.ConfigurationException;
import com.norsarix.config.SDKConfigurationHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ProxyFactory {
	private static Logger log = Logger.getLogger(ProxyFactory.class);

	private static Map proxyConfig = new HashMap();

	private static File defaultConfig =
		 new File(SDKConfigurationHelper.getConfigPath(), "connections.xml");

	private static AbstractProxySelector abstractProxySelector = null;
	
	
	protected ProxyFactory() {
	}

	/**
	 * Synchronized so that concurrent callers share one parsed ProxyConfig per path; a file that
	 * fails to load throws before it is cached, so the next call tries again.
	 */
	private synchronized static ProxyConfig getProxyConfig(File file) throws ConfigurationException {
		if (file == null) {
			throw new ConfigurationException("Proxy configuration file not specified");
		}
		String key = file.getAbsolutePath();
		ProxyConfig config = (ProxyConfig) proxyConfig.get(key);
		if (config == null) {
			config = new ProxyConfig(file);
			proxyConfig.put(key, config);
		}
		return config;
	}

	/**
	 * A null name selects the file's defaultProxy; configuration errors are logged and return null
	 * instead of being thrown.
	 */
	public static Proxy getInstance(String name, File file) {
		Proxy proxy = null;
		try {
			ProxyConfig config = getProxyConfig(file == null ? defaultConfig : file);
			if (proxy == null) {
				proxy = config.getProxy(name == null ? config.getDefaultProxy() : name);
			}
		} catch (ConfigurationException e) {
			log.warn("Configuration error getting default proxy.  No proxy used.", e);
			proxy = null;
		}
		log.debug("Default Proxy: " + proxy);
		return proxy;
	}

	public static Proxy getInstance(String name) throws ConfigurationException {
		return getInstance(name, null);
	}
	/**
	 * Tries the ProxySearch-based selector first and the platform default selector second; if both
	 * constructors fail the field stays null, so the next call tries both again.
	 */
	private synchronized static AbstractProxySelector getProxySelector() {
		if (abstractProxySelector == null) {
			try {
				abstractProxySelector = new ProxySelectorVole();
			} catch (Exception e) {
				log.warn("Unable to use proxy vole selector.  Trying system proxy selector.", e);
			}
			if (abstractProxySelector == null) {
				try {
					abstractProxySelector = new ProxySelectorSystem();
				} catch (Exception e) {
					log.warn("Unable to use system proxy selector.  No proxies used.", e);
				}
			}
		}
		return abstractProxySelector;
	}

	/**
	 * Unlike getInstance, this lets configuration errors propagate; it returns null when
	 * useSystemProxies is off, when no selector could be built, or when the selector has no HTTP
	 * or SOCKS proxy for the URI.
	 */
	public static Proxy getSystemProxy(URI uri, File file) throws ConfigurationException {
		Proxy proxy = null;
		ProxyConfig config = getProxyConfig(file == null ? defaultConfig : file);
		if (config.useSystemProxies()) {
			AbstractProxySelector proxySelector = getProxySelector();
			if (proxySelector != null) {
				proxy = proxySelector.getProxy(uri);
			}
		}

		return proxy;
	}

	public static Proxy getSystemProxy(URI uri) throws ConfigurationException {
		return getSystemProxy(uri, null);
	}


	private static abstract class AbstractProxySelector {
		/**
		 * Only HTTP and SOCKS entries with an address become proxies; a DIRECT entry, whose
		 * address is null, or any other type yields null. SOCKS always maps to SOCKS5.
		 */
		protected Proxy toProxy(java.net.Proxy javaProxy) {
			Proxy proxy = null;
			InetSocketAddress addr = (InetSocketAddress) javaProxy.address();
			if (addr != null) {
				ProxyBase baseProxy = null;
				if (javaProxy.type() == java.net.Proxy.Type.HTTP) {
					baseProxy = new ProxyWeb();
				} else if (javaProxy.type() == java.net.Proxy.Type.SOCKS) {
					baseProxy = new ProxySOCKS5();
				}
				if (baseProxy != null) {
					baseProxy.setHost(addr.getHostName());
					baseProxy.setPort(addr.getPort());
					proxy = baseProxy;
				}
			}
			return proxy;
		}
		public abstract Proxy getProxy(URI uri);
	}

	private static class ProxySelectorSystem extends AbstractProxySelector {
		private ProxySelector proxySelector = ProxySelector.getDefault();
		private Method getSystemProxyMethod;

		/**
		 * Calls the default selector's private init and looks up its private
		 * getSystemProxy(String, String) by reflection; if either is missing the constructor
		 * throws, and getProxySelector logs the failure.
		 */
		public ProxySelectorSystem() throws Exception {
			super();
			Method init = proxySelector.getClass().getDeclaredMethod("init");
			init.setAccessible(true);
			init.invoke(proxySelector);

			getSystemProxyMethod = proxySelector.getClass().getDeclaredMethod("getSystemProxy", new Class[] { String.class, String.class });
			getSystemProxyMethod.setAccessible(true);
		}

		public Proxy getProxy(URI uri) {
			Proxy proxy = null;
			if (getSystemProxyMethod != null && proxySelector != null) {
				try {
					// Only the URI's scheme and host are passed, so its path and port play no part
					// in the choice.
					java.net.Proxy javaProxy = (java.net.Proxy) getSystemProxyMethod.invoke(proxySelector, new Object [] { uri.getScheme(), uri.getHost() });
					if (javaProxy != null) {
						proxy = toProxy(javaProxy);
					}
				}catch (InvocationTargetException e) {
					log.warn("Unable to invoke method", e);
				}catch (IllegalAccessException e) {
					log.warn("Unable to access method", e);
				}
			}
			return proxy;
		}
	}

	private static class ProxySelectorVole extends AbstractProxySelector {
		private ProxySelector proxySelector;

		/**
		 * Loads ProxySearch by name through the context class loader and asks its default search
		 * for a ProxySelector; any missing class or method makes this constructor throw.
		 */
		public ProxySelectorVole() throws Exception {
			super();
			Class proxySearch = Thread.currentThread().getContextClassLoader().loadClass("com.btr.proxy.search.ProxySearch");
			Method getDefaultProxySearch = proxySearch.getDeclaredMethod("getDefaultProxySearch");
			Object defaultProxySearch = getDefaultProxySearch.invoke(proxySearch);
			Method getProxySelector = defaultProxySearch.getClass().getDeclaredMethod("getProxySelector");
			proxySelector = (ProxySelector) getProxySelector.invoke(defaultProxySearch);
		}

		public Proxy getProxy(URI uri) {
			Proxy proxy = null;
			if (proxySelector != null) {
				// Takes the first selector entry that toProxy can convert, passing over DIRECT
				// entries.
				for (Iterator it = proxySelector.select(uri).iterator(); proxy == null && it.hasNext(); ) {
					proxy = toProxy(((java.net.Proxy) it.next()));
				}
			}
			return proxy;
		}
	}




	/**
	 * The type names that newInstance accepts; the type is lower-cased before lookup, so "SOCKS5"
	 * and "socks5" both match.
	 */
	private static Map name2class = new HashMap();
	static {
		name2class.put("web", ProxyWeb.class);
		name2class.put("socks4", ProxySOCKS4.class);
		name2class.put("socks4a", ProxySOCKS4a.class);
		name2class.put("socks5", ProxySOCKS5.class);
	}
	private static final String PROXY_ = "proxy.";
	private static final String _PROXY_TYPE = ".type";
	private static final String _PROXY_HOST = ".host";
	private static final String _PROXY_PORT = ".port";
	private static final String _PROXY_USER = ".user";
	private static final String _PROXY_PASSWD = ".password";

	/**
	 * Reads keys of the form proxy.<name>.type, proxy.<name>.host and so on; for the name corp,
	 * proxy.corp.type=web builds a ProxyWeb. A missing type key returns null and an unknown type
	 * throws. Missing host, port, user or password keys go in as null, which ProxyBase.configure
	 * ignores, so the port stays 3128.
	 */
	public static Proxy newInstance(String name, Properties prop) throws ConfigurationException {
		Proxy proxy = null;
		String type = prop.getProperty(PROXY_ + name + _PROXY_TYPE);
		if (type != null) {
			try {
				Class proxyClass = (Class)name2class.get(type.toLowerCase());
				if (proxyClass != null) {
					proxy = (Proxy)proxyClass.newInstance();
				} else {
					throw new ConfigurationException("Proxy type " + type + " not supported");
				}

				Map proxyConfig = new HashMap();
				proxyConfig.put(Proxy.PROXY_HOST, prop.getProperty(PROXY_ + name + _PROXY_HOST));
				proxyConfig.put(Proxy.PROXY_PORT, prop.getProperty(PROXY_ + name + _PROXY_PORT));
				proxyConfig.put(Proxy.PROXY_USER, prop.getProperty(PROXY_ + name + _PROXY_USER));
				proxyConfig.put(Proxy.PROXY_PASSWD, prop.getProperty(PROXY_ + name + _PROXY_PASSWD));
				proxy.configure(proxyConfig, name);
			} catch (InstantiationException e) {
				throw new ConfigurationException("Unable to instantiate proxy class", e);
			} catch (IllegalAccessException e) {
				throw new ConfigurationException("Illegal access to proxy class", e);
			}
		}
		return proxy;
	}
}
