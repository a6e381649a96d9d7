/*
 * An InputSource built from a byte stream or byte array decoded with a named charset, or from a
 * string. It keeps the byte stream so that close can release it after parsing.
 */
package com.norsarix.evp.opener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/*
 * EncodedInputSource.java
 */

/**
 * An encoding-aware {@code InputSource} implementation.
 *
 */
public class EncodedInputSource extends InputSource {

	private static Logger log = Logger.getLogger(EncodedInputSource.class);

	private InputStream inputStream = null;

	public EncodedInputSource(InputStream in, String encoding) throws UnsupportedEncodingException {
		// An unknown charset name fails here with UnsupportedEncodingException, before any
		// parsing.
		super(new InputStreamReader(in, encoding));
		setEncoding(encoding);
		inputStream = in;
	}

	public EncodedInputSource(byte[] data, String encoding) throws UnsupportedEncodingException {
		this(new ByteArrayInputStream(data), encoding);
	}

	/**
	 * No encoding is set and no stream is kept, so close does nothing for this form.
	 */
	public EncodedInputSource(String data) {
		super(new StringReader(data));
	}

	public void close() {
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			// A failed close is logged and not rethrown.
			log.warn("Unable to close input stream", e);
		}
	}
}
