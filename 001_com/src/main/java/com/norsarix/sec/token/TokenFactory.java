package com.norsarix.sec.token;

import com.norsarix.util.JavaScript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns a token alias into a {@link Token}. Three forms are known:
 * <ul>
 * <li><code>data@</code><i>token</i>: the token itself, as ActivateKey returns it: Base64 of a JSON
 * object <code>{"name":"...","id":n,"account":n,"value":"&lt;Base64 key bytes&gt;"}</code>.</li>
 * <li><code>jar@</code><i>resource</i>: a class-path resource (or, if it holds a ':', a URL such
 * as <code>jar:file:...!/...</code>) whose text is such a token, with or without <code>data@</code>.</li>
 * <li><code>db@</code><i>name</i><code>:</code><i>id</i>: the {@link DatabaseToken} reference of a
 * token already loaded in this process by one of the forms above.</li>
 * </ul>
 * Every call returns a fresh object. A malformed or unknown alias gives IllegalArgumentException.
 */
public class TokenFactory {
	private static final Logger log = Logger.getLogger(TokenFactory.class);

	/** Tokens loaded so far, by database reference. */
	private static final Map loaded = new HashMap();

	public static Token getToken(String alias) {
		if (alias == null)
			throw new IllegalArgumentException("No token alias");
		alias = alias.trim();
		Token token;
		if (alias.startsWith("data@"))
			token = parseData(alias.substring(5));
		else if (alias.startsWith("jar@"))
			token = parseData(readResource(alias.substring(4)));
		else if (alias.startsWith("db@")) {
			synchronized (loaded) {
				token = (Token) loaded.get(alias);
			}
			if (token == null)
				throw new IllegalArgumentException("Unknown token " + alias);
			return new DatabaseToken(token);
		} else
			throw new IllegalArgumentException("Bad token alias format (need data@, jar@ or db@)");
		DatabaseToken ref = new DatabaseToken(token);
		synchronized (loaded) {
			loaded.put(ref.toString(), ref);
		}
		return token;
	}

	private static Token parseData(String data) {
		data = data.trim();
		if (data.startsWith("data@"))
			data = data.substring(5);
		try {
			String json = new String(Base64.getMimeDecoder().decode(
				data.replace('-', '+').replace('_', '/')), "UTF-8");
			Map m = (Map) JavaScript.javaScriptToObject(json);
			String name = (String) m.get("name");
			byte[] value = Base64.getMimeDecoder().decode((String) m.get("value"));
			if (name == null || value.length == 0)
				throw new IllegalArgumentException("Token has no name or value");
			return new Token(name, toLong(m.get("id")), toLong(m.get("account")), value);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {	// bad Base64, JSON, or field types
			throw new IllegalArgumentException("Bad data token format: " + e, e);
		}
	}

	private static long toLong(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		return Long.parseLong((String) o);
	}

	private static String readResource(String name) {
		InputStream in = null;
		try {
			in = name.indexOf(':') != -1 ? new URL(name).openStream()
				: TokenFactory.class.getClassLoader().getResourceAsStream(name);
			if (in == null)
				throw new IllegalArgumentException("No token resource " + name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; )
				bos.write(buf, 0, n);
			return bos.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read token resource " + name + ": " + e, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				log.debug("close failed", e);
			}
		}
	}
}
