/*
 * Adapts the envelope builder's TOC entry to the SDK's TOC interface by forwarding each getter to
 * the wrapped entry. When the class loads, a static block compares each type and flag constant
 * seen through the SDK interface with the builder constant of the same name. It logs a fatal
 * message for each pair that differs, because getType and getFlags pass raw numbers through
 * without translation.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.sdk.envelope.TOC;
import com.norsarix.util.NotificationBranding;

import org.apache.log4j.Logger;

public class LocalTOC implements TOC {
	
	private static final Logger log = Logger.getLogger(LocalTOC.class);
	/**
	 * Not null-checked. It is supplied by the package-private constructor, which
	 * LocalPayload.getData calls for each entry.
	 */
	private com.norsarix.evp.builder.TOC toc;
	
	static {
		assertTrue(TYPE_UNKNOWN == com.norsarix.evp.builder.TOC.TYPE_UNKNOWN, "TYPE_UNKNOWN");
		assertTrue(TYPE_HTML == com.norsarix.evp.builder.TOC.TYPE_HTML, "TYPE_HTML");
		assertTrue(TYPE_BINARY == com.norsarix.evp.builder.TOC.TYPE_BINARY, "TYPE_BINARY");
		assertTrue(TYPE_TEXT == com.norsarix.evp.builder.TOC.TYPE_TEXT, "TYPE_TEXT");
		assertTrue(TYPE_MESSAGE_BAR == com.norsarix.evp.builder.TOC.TYPE_MESSAGE_BAR, "TYPE_MESSAGE_BAR");
		
		assertTrue(FLAG_UNKNOWN == com.norsarix.evp.builder.TOC.FLAG_UNKNOWN, "FLAG_UNKNOWN");
		assertTrue(FLAG_SECURE == com.norsarix.evp.builder.TOC.FLAG_SECURE, "FLAG_SECURE");
		assertTrue(	FLAG_DISPLAY == com.norsarix.evp.builder.TOC.FLAG_DISPLAY, "FLAG_DISPLAY");
		assertTrue( FLAG_WRITE == com.norsarix.evp.builder.TOC.FLAG_WRITE, "FLAG_WRITE");
		assertTrue(FLAG_LAUNCH == com.norsarix.evp.builder.TOC.FLAG_LAUNCH, "FLAG_LAUNCH");
		assertTrue(FLAG_HIDDEN == com.norsarix.evp.builder.TOC.FLAG_HIDDEN, "FLAG_HIDDEN");
	}
	
	/**
	 * Only logs on a mismatch and does not throw, so class loading carries on and mismatched
	 * numbers still pass through.
	 */
	private static void assertTrue(boolean expression, String key) {
		if (!expression) {
			log.fatal(key + " is different between " + NotificationBranding.getServiceName() + " SDK and " + NotificationBranding.getServiceName() + " enterprise");
		}
	}
	
	LocalTOC(com.norsarix.evp.builder.TOC toc) {
		this.toc = toc;
	}
	
	public int getType() {
		return toc.getType();
	}

	public int getFlags() {
		return toc.getFlags();
	}

	public byte[] getData() {
		return toc.getData();
	}

	public String getOrigFileName() {
		return toc.getOrigFileName();
	}

	public String getFileName() {
		return toc.getFileName();
	}

	public String getEncoding() {
		return toc.getEncoding();
	}

}
