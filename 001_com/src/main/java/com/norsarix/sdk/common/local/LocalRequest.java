/*
 * Keeps the per-request state every request shares: optional client data and a client type, both
 * reset by start(), where the client type defaults to a system property. It also offers a static
 * check against a configurable memory ceiling. maxMemoryReached() samples the JVM runtime figures
 * into static fields. getClassAttributes() reports those fields and toString() formats them.
 * Because the fields are static and shared by every instance, toString() shows the figures from
 * the most recent check, or zeros if none ran.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.sdk.common.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class LocalRequest implements Request {
	private static final Logger log = Logger.getLogger(LocalRequest.class);

	public static final String STRING_ENCODING = "UTF-8";
	private byte[] clientData = null;
	private String clientType;

	private static String default_clientType = System.getProperty("com.norsarix.sdk.client.type");

	static {
		// A blank property value is turned into null, so start() then leaves the client type unset
		// rather than holding whitespace.
		if (default_clientType != null && default_clientType.trim().length() == 0) {
			default_clientType = null;
		}
	}
	
	private static long totalMemory = 0;
	private static long memoryFree = 0;
	private static long maxMemory = 0;
	/**
	 * A value of zero or less disables maxMemoryReached(); setMaxMemoryUsage() accepts any long
	 * without checking it.
	 */
	static long maxMemoryUsage = 0;


	public LocalRequest() {
		super();
	}
	
	/**
	 * Value is in bytes. -1 ignore  
	 */
	public static void setMaxMemoryUsage( long max){
		maxMemoryUsage = max;
	}

	public final void setClientData(byte[] clientData) {
		// An empty array is stored as null, so responses copying this field never see a
		// zero-length array from this setter.
		if (clientData == null || clientData.length == 0) {
			this.clientData = null;
		} else {
			this.clientData = clientData;
		}
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientType() {
		return clientType;
	}

	/**
	 * Resets state between uses; subclasses call this first and then clear their own fields.
	 */
	public void start() {
		clientData = null;
		clientType = default_clientType;
	}

	public static boolean maxMemoryReached() {
		// For example, a limit of -1 returns false at once without reading or updating the runtime
		// figures.
		if (maxMemoryUsage <= 0) {
			return false;
		}

		Runtime runtime = Runtime.getRuntime();
		totalMemory = runtime.totalMemory();
		memoryFree = runtime.freeMemory();
		maxMemory = runtime.maxMemory();

		// A negative runtime figure counts as the limit being reached, so callers refuse the work
		// rather than proceed.
		if ( totalMemory < 0 || memoryFree < 0 || maxMemory < 0 ){
			log.error("Negative Runtime Value: totalMemory=" + totalMemory + ", memoryFree=" + memoryFree + ", maxMemory=" + maxMemory);
			return true;
		}
		
		// Used memory is total minus free: total 500, free 100 and limit 300 give 400 used, so the
		// result is true.
		return ((totalMemory - memoryFree) > maxMemoryUsage);
	}

	byte[] getClientData() {
		return clientData;
	}
	
	protected Map getClassAttributes(){
		Map map = new HashMap();
		map.put( "totalMemory", Long.toString(totalMemory));
		map.put( "memoryFree", Long.toString(memoryFree));
		map.put( "maxMemory", Long.toString(maxMemory));
		map.put( "maxMemoryUsage", Long.toString(maxMemoryUsage));

		return map;
	}

	public final String toString() {
		// With no attributes the result is the class name followed by "]"; HashMap iteration order
		// decides the order of the pairs.
		StringBuffer buf = new StringBuffer( this.getClass().getName());

		Map map = getClassAttributes();
		Iterator iter = map.keySet().iterator();

		String sep = "[";
		for ( ; iter.hasNext(); ){
			Object key = iter.next();
			Object value = map.get(key);
			buf.append(sep);
			buf.append(key);
			buf.append("=");
			buf.append(value);
			sep = ", ";
		}
		
		buf.append("]");
		
		return buf.toString();
	}
}
