/*
 * Stand-in for the key server that the SDK's Local requests talk to (through KeyServerClient).
 * A small HTTP/1.0 server on 127.0.0.1 (plus an optional HTTPS listener) that keeps its own users,
 * pending enrollments, account tokens, activation keys, registered messages, sessions and its
 * configuration signing key in a state file, and answers the key server protocol from that state.
 * The accounts' envelope texts come from a file named at its start.
 */
package com.norsarix.stubs.keyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the key server. Start it with {@link #main} or, in tests, with
 * {@code new KeyServer(stateFile).start(port)}. Plain HTTP needs a port whose value mod 1000 is 80,
 * because the SDK picks http or https from the port.
 */
public class KeyServer {

	/** Handles one request path: reads {@link Call#p} and writes the response lines with {@link Call#put}. */
	public interface Endpoint {
		void handle(Call c) throws Exception;
	}

	/** One handler per exact path. BCE signing/verification (checkbce/getSign, checkbce/getPublicKey, verify.action) registers here. */
	public final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();

	private final File stateFile;
	private State st = new State();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final SecureRandom rnd = new SecureRandom();
	private String base = "http://127.0.0.1";
	/** envelope texts by account id (--text), in the form EnvelopeTextJSON reads */
	private final Map<String, JsonObject> texts = new HashMap<String, JsonObject>();

	// ---------------------------------------------------------------- state, saved after every request

	static class User implements Serializable {
		String email, password, fn, ln, locale;
		boolean enrolled;
	}

	static class Tok implements Serializable {
		String name;
		long id, account;
		byte[] value;
	}

	static class Rcpt implements Serializable {
		String email, sm = "";
		int type, flags = 8, tries;
		long firstOpen, lastOpen, lastFail, ed = -1;
	}

	static class Msg implements Serializable {
		String id, sender, subject, lp, hash;
		byte[] sk;
		long sd, ed, rd, created, size;
		int ms, ac;
		Map<String, Rcpt> rcpts = new LinkedHashMap<String, Rcpt>();
	}

	static class Sess implements Serializable {
		String user, trafficKey, msgId;
	}

	static class State implements Serializable {
		Map<String, User> users = new HashMap<String, User>();
		Map<String, String> pending = new HashMap<String, String>(); // enroll uuid -> address
		Map<String, Tok> tokens = new HashMap<String, Tok>(); // "db@name:id" -> token
		Map<String, Long> keys = new HashMap<String, Long>(); // unused activation key -> account
		Map<String, Msg> msgs = new HashMap<String, Msg>();
		Map<String, Sess> sessions = new HashMap<String, Sess>();
		long nextId = 1;
		KeyPair bce; // signs configurations
	}

	public KeyServer(File stateFile) throws IOException, ClassNotFoundException {
		this.stateFile = stateFile;
		if (stateFile != null && stateFile.length() > 0) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile));
			try {
				st = (State) in.readObject();
			} finally {
				in.close();
			}
		}
		routes.put("/keyserver/keyserver", this::keyserver);
		routes.put("/keyserver/keyserver/abort", this::abort);
		routes.put("/keyserver/Login", this::login);
		routes.put("/keyserver/getinfo", this::getinfo);
		routes.put("/keyserver/setinfo", this::setinfo);
		routes.put("/keyserver/registration/get-enroll-params", this::enrollParams);
		routes.put("/keyserver/registration/enroll", this::enroll);
		routes.put("/keyserver/ActivateAccountKey", this::activate);
		routes.put("/keyserver/saml/get-auth-info", this::authInfo);
		routes.put("/keyserver/saml/get-session-status", this::sessionStatus);
		st.bce = BceConfig.register(routes, st.bce, e -> user(e) != null);
	}

	/** Adds (or replaces) an enrolled user. */
	public synchronized void addUser(String email, String password) throws IOException {
		User u = new User();
		u.email = email;
		u.password = password;
		u.enrolled = true;
		st.users.put(email.toLowerCase(), u);
		save();
	}

	/** Adds an activation key for the given account id. */
	public synchronized void addActivationKey(String key, long account) throws IOException {
		st.keys.put(key, account);
		save();
	}

	/** Loads the accounts' envelope texts: a JSON array of envelope-text objects ("id" is the text version). */
	public synchronized void loadText(File json) throws IOException {
		for (JsonElement t : JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(json.toPath()), UTF_8)).getAsJsonArray())
			texts.put(t.getAsJsonObject().get("accountID").getAsString(), t.getAsJsonObject());
	}

	private void save() throws IOException {
		if (stateFile == null)
			return;
		File tmp = new File(stateFile.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
		try {
			out.writeObject(st);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(stateFile)) {
			stateFile.delete();
			tmp.renameTo(stateFile);
		}
	}

	// ---------------------------------------------------------------- listeners

	/** Starts the plain HTTP listener on 127.0.0.1:port (0 = any free port); returns the port. */
	public int start(int port) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		if (listeners.isEmpty())
			base = "http://127.0.0.1:" + ss.getLocalPort();
		return listen(ss);
	}

	/**
	 * Starts the HTTPS listener on 127.0.0.1:port with the key pair in a PKCS12 keystore. If the
	 * keystore file does not exist, the JDK's keytool makes one (RSA 2048, SAN ip:127.0.0.1).
	 */
	public int startHttps(int port, File keystore, String password) throws Exception {
		if (!keystore.exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "keyserver", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", password)
					.inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed for " + keystore);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return listen(ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
	}

	private int listen(final ServerSocket ss) {
		listeners.add(ss);
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					final Socket s = ss.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "keyserver-" + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	public void stop() throws IOException {
		for (ServerSocket ss : listeners)
			ss.close();
		listeners.clear();
	}

	/** Reads one request, answers it and closes the connection (the SDK's socket client reads to EOF). */
	private void serve(Socket sock) {
		try {
			sock.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String[] first = readLine(in).split(" ");
			int len = 0;
			String sid = null;
			for (String h; !(h = readLine(in)).isEmpty();) {
				int c = h.indexOf(':');
				String name = h.substring(0, Math.max(c, 0)).trim();
				if (name.equalsIgnoreCase("Content-Length"))
					len = Integer.parseInt(h.substring(c + 1).trim());
				else if (name.equalsIgnoreCase("Cookie") && h.contains("JSESSIONID="))
					sid = h.substring(h.indexOf("JSESSIONID=") + 11).split("[;,\\s]")[0];
			}
			byte[] body = new byte[len];
			for (int n = 0, r; n < len && (r = in.read(body, n, len - n)) > 0; n += r)
				;
			String target = first[1];
			int q = target.indexOf('?');
			Call c = new Call(q < 0 ? target : target.substring(0, q), sid,
					(q < 0 ? "" : target.substring(q + 1)) + "&" + new String(body, ISO_8859_1));
			synchronized (this) {
				Endpoint e = routes.get(c.path);
				try {
					if (e == null)
						c.status(47).put("message", "No such path " + c.path);
					else
						e.handle(c);
				} catch (Exception ex) {
					c.out.clear();
					c.status(47).put("message", String.valueOf(ex));
				}
				save();
			}
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> l : c.out.entrySet())
				text.append(l.getKey()).append('=').append(l.getValue()).append("\r\n");
			byte[] out = text.toString().getBytes(ISO_8859_1);
			String head = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n"
					+ (c.setCookie == null ? "" : "Set-Cookie: JSESSIONID=" + c.setCookie + "; Path=/keyserver\r\n") + "\r\n";
			OutputStream os = sock.getOutputStream();
			os.write(head.getBytes(ISO_8859_1));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			// a broken request gets no answer
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int ch; (ch = in.read()) != '\n';) {
			if (ch < 0)
				throw new EOFException();
			if (ch != '\r')
				b.append((char) ch);
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- request / response encoding

	/** One request (form parameters, JSESSIONID cookie) and its response lines. */
	public static class Call {
		public final String path, sessionId;
		public final Map<String, List<String>> params = new HashMap<String, List<String>>();
		/** response lines, values already encoded for the wire */
		public final Map<String, String> out = new LinkedHashMap<String, String>();
		String setCookie;

		Call(String path, String sessionId, String form) {
			this.path = path;
			this.sessionId = sessionId;
			for (String pair : form.split("&")) {
				int e = pair.indexOf('=');
				if (e > 0)
					params.computeIfAbsent(pair.substring(0, e), k -> new ArrayList<String>()).add(decode(pair.substring(e + 1)));
			}
		}

		/** first value of a parameter, transport encoding removed */
		public String p(String name) {
			List<String> l = params.get(name);
			return l == null ? null : l.get(0);
		}

		public List<String> all(String name) {
			List<String> l = params.get(name);
			return l == null ? Collections.<String>emptyList() : l;
		}

		/** a parameter the client URL-encoded itself before sending (decoded twice) */
		public String encodedParam(String name) {
			String v = p(name);
			return v == null ? null : decode(v);
		}

		/** writes a text value, percent-encoding its UTF-8 bytes */
		public Call put(String k, Object v) {
			out.put(k, pct(String.valueOf(v).getBytes(UTF_8)));
			return this;
		}

		/** writes a value the client URL-decodes once more */
		public Call putEncoded(String k, String v) throws UnsupportedEncodingException {
			return put(k, URLEncoder.encode(v, "UTF-8"));
		}

		public Call status(int s) {
			return put("status", s);
		}
	}

	/** Percent-encodes everything but [A-Za-z0-9._-], one %XX per byte. */
	static String pct(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			char c = (char) (x & 0xFF);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-'))
				s.append(c);
			else
				s.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return s.toString();
	}

	/** Form decoding: %XX to bytes, '+' to space; the bytes read as UTF-8 when valid, else ISO-8859-1. */
	public static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (ch == '+')
				b.write(' ');
			else {
				byte[] u = String.valueOf(ch).getBytes(UTF_8);
				b.write(u, 0, u.length);
			}
		}
		byte[] a = b.toByteArray();
		try {
			return UTF_8.newDecoder().decode(ByteBuffer.wrap(a)).toString();
		} catch (CharacterCodingException e) {
			return new String(a, ISO_8859_1);
		}
	}

	private static boolean isHex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}

	/** Lenient base64: a '+' that arrived as a space is put back. */
	static byte[] b64(String s) {
		return Base64.getMimeDecoder().decode(s.replace(' ', '+'));
	}

	static byte[] sha1(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(b);
	}

	/**
	 * Opens the SDK's ARC4 container (CryptoManager.encrypt): base64(salt[8] || RC4(crc32[4] || data)),
	 * RC4 keyed with SHA1(key || salt) (cut to the key length when shorter than 20), first 256
	 * keystream bytes dropped. Returns the data; throws when the CRC does not match.
	 */
	static byte[] arc4(byte[] key, String container) throws Exception {
		byte[] in = b64(container);
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(key);
		md.update(in, 0, 8);
		byte[] rk = md.digest();
		if (key.length != 0 && key.length < rk.length)
			rk = Arrays.copyOf(rk, key.length);
		int[] S = new int[256];
		for (int i = 0; i < 256; i++)
			S[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + S[i] + (rk[i % rk.length] & 0xFF)) & 0xFF;
			int t = S[i]; S[i] = S[j]; S[j] = t;
		}
		byte[] out = new byte[in.length - 8];
		for (int n = -256, i = 0, j = 0; n < out.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + S[i]) & 0xFF;
			int t = S[i]; S[i] = S[j]; S[j] = t;
			if (n >= 0)
				out[n] = (byte) (in[n + 8] ^ S[(S[i] + S[j]) & 0xFF]);
		}
		CRC32 crc = new CRC32();
		crc.update(out, 4, out.length - 4);
		int v = (int) crc.getValue();
		int be = ((out[0] & 0xFF) << 24) | ((out[1] & 0xFF) << 16) | ((out[2] & 0xFF) << 8) | (out[3] & 0xFF);
		if (be != v && Integer.reverseBytes(be) != v)
			throw new IllegalArgumentException("CRC mismatch");
		return Arrays.copyOfRange(out, 4, out.length);
	}

	/** The container's text: UTF-8 after a BOM, ISO-8859-1 otherwise. */
	static String arc4Text(byte[] key, String container) throws Exception {
		byte[] d = arc4(key, container);
		if (d.length >= 3 && (d[0] & 0xFF) == 0xEF && (d[1] & 0xFF) == 0xBB && (d[2] & 0xFF) == 0xBF)
			return new String(d, 3, d.length - 3, UTF_8);
		return new String(d, ISO_8859_1);
	}

	/** HashMapUtils.stringToHash: "len|key count|len|value..." (arrays keep their first value). */
	static Map<String, String> stringToHash(String s) {
		Map<String, String> h = new HashMap<String, String>();
		for (int i = 0; i < s.length();) {
			int d = s.indexOf('|', i);
			int len = Integer.parseInt(s.substring(i, d));
			String key = s.substring(d + 1, d + 1 + len);
			i = d + 1 + len;
			d = s.indexOf('|', i);
			int count = Integer.parseInt(s.substring(i, d));
			i = d + 1;
			for (int n = 0; n < count; n++) {
				d = s.indexOf('|', i);
				len = Integer.parseInt(s.substring(i, d));
				if (n == 0)
					h.put(key, s.substring(d + 1, d + 1 + len));
				i = d + 1 + len;
			}
		}
		return h;
	}

	private static Map<String, String> queryToMap(String q) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : q.split("&")) {
			int e = pair.indexOf('=');
			if (e > 0)
				m.put(decode(pair.substring(0, e)), decode(pair.substring(e + 1)));
		}
		return m;
	}

	private String newId() {
		byte[] b = new byte[20];
		rnd.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xFF));
		return s.toString();
	}

	private static long num(String s, long def) {
		try {
			return s == null || s.isEmpty() ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String lc(String s) {
		return s == null ? null : s.trim().toLowerCase();
	}

	private User user(String email) {
		return email == null ? null : st.users.get(lc(email));
	}

	/** Starts a session for the user and sends its cookie; the traffic key is returned to the caller. */
	private Sess newSession(Call c, String user, String msgId) {
		Sess s = new Sess();
		s.user = user;
		s.trafficKey = newId();
		s.msgId = msgId;
		c.setCookie = newId();
		st.sessions.put(c.setCookie, s);
		c.put("trafficKey", s.trafficKey);
		return s;
	}

	/** The session named by the JSESSIONID cookie or the SessionId parameter, if any. */
	private Sess session(Call c) {
		Sess s = c.sessionId == null ? null : st.sessions.get(c.sessionId);
		return s != null || c.p("SessionId") == null ? s : st.sessions.get(c.p("SessionId"));
	}

	private String enrollLink(String email) {
		String uuid = null;
		for (Map.Entry<String, String> e : st.pending.entrySet())
			if (e.getValue().equals(lc(email)))
				uuid = e.getKey();
		if (uuid == null)
			st.pending.put(uuid = UUID.randomUUID().toString(), lc(email));
		return base + "/keyserver/registration/enroll?uuid=" + uuid;
	}

	private static boolean expired(Msg m, Rcpt r) {
		long ed = r.ed >= 0 ? r.ed : m.ed;
		return ed > 0 && System.currentTimeMillis() > ed;
	}

	// ---------------------------------------------------------------- /keyserver/keyserver

	private void keyserver(Call c) throws Exception {
		String action = c.p("action");
		if ("send".equals(action))
			send(c);
		else if ("open".equals(action))
			open(c);
		else if ("getversion".equals(action)) {
			c.status(1).putEncoded("version", "5.3.4");
			for (String f : new String[] { "getinfo", "setinfo", "appInfoImage", "SAML", "readByEnabled", "decryptOnlySecureReply", "localizedText" })
				c.putEncoded("feature." + f, "true");
			c.putEncoded("sensitivity.min", "0").putEncoded("sensitivity.max", "50");
		} else if ("getlocalizedtext".equals(action))
			putText(c.status(1));
		else
			c.status(47).put("message", "Unknown action " + action);
	}

	/**
	 * Answers the client's text versions (ltv, e.g. [['','1'],['3','7']]: version and account) with
	 * lt, the text of each account that has one: whole, or only its id and account when the client
	 * names that version already (as EnvelopeTextJSON.toJSONObject(id)). Returns the supported
	 * locales of the last text, which the client's text list takes too, or null without a text.
	 */
	private JsonArray putText(Call c) {
		JsonArray lt = new JsonArray(), locales = null;
		JsonElement ltv = c.p("ltv") == null ? new JsonArray() : JsonParser.parseString(c.p("ltv"));
		for (JsonElement v : ltv.isJsonArray() ? ltv.getAsJsonArray() : new JsonArray()) {
			JsonObject t = texts.get(v.getAsJsonArray().get(1).getAsString());
			if (t == null)
				continue;
			locales = t.getAsJsonArray("locales");
			if (t.get("id").getAsString().equals(v.getAsJsonArray().get(0).getAsString())) {
				JsonObject current = new JsonObject();
				current.add("id", t.get("id"));
				current.add("accountID", t.get("accountID"));
				t = current;
			}
			lt.add(t);
		}
		if (lt.size() > 0)
			c.put("lt", ascii(lt));
		return locales;
	}

	/** JSON with each char above U+007E as a JavaScript unicode escape: the client reads one char per %XX here. */
	static String ascii(JsonElement json) {
		StringBuilder b = new StringBuilder();
		for (char ch : json.toString().toCharArray())
			b.append(ch < 0x7F ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
		return b.toString();
	}

	/**
	 * Authenticates a send/abort request and returns its map: token mode (ta/as/encryptedData) or
	 * session mode (JSESSIONID cookie, aus=postx, encryptedData under the session's traffic key).
	 * On failure writes the status and returns null.
	 */
	private Map<String, String> sendMap(Call c) throws Exception {
		String data = c.p("encryptedData");
		if (data == null) {
			c.status(16).put("message", "No encryptedData");
			return null;
		}
		if (c.p("ta") == null) {
			Sess s = session(c);
			if (s == null) {
				c.status(22).put("message", "Invalid session");
				return null;
			}
			Map<String, String> map = queryToMap(arc4Text(s.trafficKey.getBytes(ISO_8859_1), new String(b64(data), ISO_8859_1)));
			if (!s.user.equalsIgnoreCase(map.get("se"))) {
				c.status(44).put("message", "Sender is not the session user");
				return null;
			}
			Msg orig = s.msgId == null ? null : st.msgs.get(s.msgId);
			Rcpt r = orig == null ? null : orig.rcpts.get(lc(s.user));
			if (r != null && (r.flags & 2) != 0) {
				c.status(45).put("message", "Originating message is locked");
				return null;
			}
			if (r != null && expired(orig, r)) {
				c.status(46).put("message", "Originating message has expired");
				return null;
			}
			return map;
		}
		String ta = c.p("ta");
		Tok t = st.tokens.get(ta);
		if (t == null) {
			for (Tok x : st.tokens.values())
				if (ta.endsWith(":" + x.id) || ta.endsWith("@" + x.id))
					t = x;
		}
		if (t == null) {
			c.status(12).put("message", "Unknown token " + ta);
			return null;
		}
		Map<String, String> map;
		try {
			map = stringToHash(arc4Text(t.value, data));
			byte[] as = arc4(t.value, c.p("as") == null ? "" : c.p("as"));
			if (!Arrays.equals(as, sha1(map.get("m").getBytes(UTF_8))))
				throw new IllegalArgumentException("as");
		} catch (Exception e) {
			c.status(12).put("message", "Token authentication failed");
			return null;
		}
		return map;
	}

	private void send(Call c) throws Exception {
		Map<String, String> p = sendMap(c);
		if (p == null)
			return;
		String id = p.get("m"), se = p.get("se"), r = p.get("r");
		if (id == null || st.msgs.containsKey(id)) {
			c.status(33).put("message", "Duplicate message id");
			return;
		}
		if (se == null || se.indexOf('@') < 1) {
			c.status(30).put("message", "Invalid from");
			return;
		}
		if (r == null || r.trim().isEmpty()) {
			c.status(31).put("message", "No recipients");
			return;
		}
		Msg m = new Msg();
		m.id = id;
		m.sender = se;
		m.subject = p.get("sub");
		m.sk = p.get("sk").getBytes(ISO_8859_1);
		m.sd = num(p.get("sd"), 0);
		m.ed = num(p.get("ed"), 0);
		m.rd = num(p.get("rd"), 0);
		m.ms = (int) num(p.get("ms"), 0);
		m.lp = p.get("lp");
		m.hash = p.get("hash");
		m.size = num(p.get("msz"), 0);
		m.ac = (int) num(p.get("ac"), 0);
		m.created = System.currentTimeMillis();
		String link = null;
		String[] lists = { p.get("to"), p.get("cc"), p.get("bcc") };
		for (int type = 1; type <= 3; type++)
			for (String e : lists[type - 1] == null ? new String[0] : lists[type - 1].split(",")) {
				if (e.trim().isEmpty())
					continue;
				Rcpt rc = new Rcpt();
				rc.email = lc(new String(b64(e), ISO_8859_1));
				rc.type = type;
				m.rcpts.put(rc.email, rc);
				User u = user(rc.email);
				if ((u == null || !u.enrolled) && link == null)
					link = enrollLink(rc.email);
			}
		st.msgs.put(id, m);
		c.status(1);
		if (link != null)
			c.put("renroll", "false").put("enrollLink", link);
		User su = user(se);
		c.put("senroll", su != null && su.enrolled);
		JsonArray locales = putText(c);
		if (locales != null) {
			// each recipient under the locale it enrolled with, else the text's first
			JsonObject lr = new JsonObject();
			for (Rcpt rc : m.rcpts.values()) {
				User u = user(rc.email);
				String l = u != null && u.locale != null ? u.locale : locales.get(0).getAsJsonArray().get(0).getAsString();
				if (!lr.has(l))
					lr.add(l, new JsonArray());
				lr.getAsJsonArray(l).add(rc.email);
			}
			c.put("lr", ascii(lr));
		}
	}

	private void abort(Call c) throws Exception {
		Map<String, String> p = sendMap(c);
		if (p == null)
			return;
		Msg m = st.msgs.get(p.get("m"));
		if (m != null && m.sender.equalsIgnoreCase(p.get("se")))
			st.msgs.remove(m.id);
		c.status(1);
	}

	/** action=open: s=1 looks the message up for a recipient, s=2 also authenticates and returns the key. */
	private void open(Call c) throws Exception {
		boolean view = "1".equals(c.p("s"));
		Msg m = st.msgs.get(c.p("m"));
		Sess s = session(c);
		String su = c.p("su") != null ? c.p("su") : s != null ? s.user : null;
		Rcpt r = m == null || su == null ? null : m.rcpts.get(lc(su));
		if (!view)
			c.put("state", 2);
		if (m == null) {
			c.status(8).put("message", "No record of this message");
			return;
		}
		if (r == null) {
			c.status(17).put("message", "This message was not sent to " + su);
			return;
		}
		if ((r.flags & 2) != 0) {
			c.status(20).put("statusMsg", r.sm);
			return;
		}
		if (expired(m, r)) {
			c.status(5).put("message", "The message has expired");
			return;
		}
		User u = user(su);
		if (u == null || !u.enrolled) {
			c.status(11).put("message", su + " is not registered").put("enrollLink", enrollLink(su));
			return;
		}
		if (!view) {
			String k = c.p("k");
			boolean ok;
			if (s != null && s.user.equalsIgnoreCase(su))
				ok = true;
			else if (k == null || k.equals("plain,")) {
				c.status(16).put("message", "Authentication required");
				return;
			} else if (k.startsWith("base64,"))
				ok = u.password.equals(new String(b64(k.substring(7)), ISO_8859_1));
			else if (k.startsWith("base64:utf8,"))
				ok = u.password.equals(new String(b64(k.substring(12)), UTF_8));
			else if (k.startsWith("base64:sha1,"))
				ok = Arrays.equals(b64(k.substring(12)), sha1(u.password.getBytes(UTF_8)));
			else
				ok = k.startsWith("plain,") && u.password.equals(k.substring(6));
			long now = System.currentTimeMillis();
			if (!ok) {
				r.tries++;
				r.lastFail = now;
				c.status(2).put("message", "Bad password");
				return;
			}
			if (r.firstOpen == 0)
				r.firstOpen = now;
			r.lastOpen = now;
			r.flags |= 4;
			c.status(1).out.put("key", pct(m.sk));
			newSession(c, u.email, m.id);
		} else
			c.status(1).put("state", 1);
		c.put("recipient", r.email).put("createDateEpoch", m.created).put("expiryDate", m.ed > 0 ? String.valueOf(m.ed) : "");
		if (m.lp != null)
			c.put("lp", m.lp);
	}

	// ---------------------------------------------------------------- Login, getinfo, setinfo

	private void login(Call c) {
		User u = user(c.p("id"));
		if (u == null || !u.enrolled)
			c.status(11).put("message", "Unknown user");
		else if (!u.password.equals(c.p("password")))
			c.status(2).put("message", "Bad password");
		else {
			c.status(1);
			newSession(c, u.email, null);
			c.put("SessionId", c.setCookie);
		}
	}

	/** getinfo/setinfo: the user is the session user or se with k ({plain}pw or {sha1}b64). Null after writing an error. */
	private User infoUser(Call c) throws Exception {
		Sess s = session(c);
		String se = c.encodedParam("se");
		User u = user(se != null ? se : s != null ? s.user : null);
		if (u == null) {
			c.status(11).put("message", "Unknown user");
			return null;
		}
		if (s != null && s.user.equalsIgnoreCase(u.email))
			return u;
		String k = c.encodedParam("k");
		boolean ok = k != null && (k.equals("{plain}" + u.password) || k.startsWith("{sha1}")
				&& (Arrays.equals(b64(k.substring(6)), sha1(u.password.getBytes(UTF_8)))
						|| Arrays.equals(b64(k.substring(6)), sha1(u.password.getBytes(ISO_8859_1)))));
		if (!ok)
			c.status(2).put("message", "Bad password");
		return ok ? u : null;
	}

	private void getinfo(Call c) throws Exception {
		User u = infoUser(c);
		if (u == null)
			return;
		String id = c.encodedParam("m");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Msg m : st.msgs.values()) {
			if (id != null && !id.equals(m.id) || !m.sender.equalsIgnoreCase(u.email))
				continue;
			for (Rcpt r : m.rcpts.values()) {
				Map<String, String> p = new LinkedHashMap<String, String>();
				p.put("msgId", m.id);
				p.put("to", r.email);
				p.put("from", m.sender);
				p.put("subject", m.subject == null ? "" : m.subject);
				p.put("createDate", "" + m.created);
				p.put("expiryDate", "" + (r.ed >= 0 ? r.ed : m.ed));
				p.put("readByDate", "" + m.rd);
				p.put("firstOpenDate", "" + r.firstOpen);
				p.put("lastOpenDate", "" + r.lastOpen);
				p.put("lastFailOpenDate", "" + r.lastFail);
				p.put("FLAGS", "" + (r.flags | (expired(m, r) ? 1 : 0)));
				p.put("numTries", "" + r.tries);
				p.put("recipientCount", "" + m.rcpts.size());
				p.put("statusMsg", r.sm);
				p.put("sensitivity", "" + m.ms);
				p.put("recipientType", "" + r.type);
				p.put("messageSize", "" + m.size);
				p.put("attachmentCount", "" + m.ac);
				rows.add(p);
			}
		}
		if (id != null && rows.isEmpty() && !st.msgs.containsKey(id)) {
			c.status(8).put("message", "No record of this message");
			return;
		}
		if (id != null && rows.isEmpty()) {
			c.status(13).put("message", "Not the sender of this message");
			return;
		}
		final String sb = c.encodedParam("sb");
		final int asc = "false".equals(c.encodedParam("asc")) ? -1 : 1;
		if (sb != null && !sb.isEmpty())
			rows.sort((a, b) -> {
				String x = a.get(sb), y = b.get(sb);
				if (x == null || y == null)
					return 0;
				return asc * (x.matches("-?\\d+") && y.matches("-?\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y));
			});
		int from = (int) Math.max(1, num(c.encodedParam("sa"), 1)), max = (int) num(c.encodedParam("max"), rows.size());
		c.status(1).out.put("msgId", pct((id == null ? "" : id).getBytes(UTF_8)));
		int n = 0;
		for (int i = from - 1; i < rows.size() && n < max; i++) {
			StringBuilder q = new StringBuilder();
			for (Map.Entry<String, String> e : rows.get(i).entrySet())
				q.append(q.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(pct(e.getValue().getBytes(UTF_8)));
			c.out.put("recip." + ++n, q.toString());
		}
		c.put("recipcount", n).put("firstrecip", from).put("totalrecip", rows.size());
	}

	private void setinfo(Call c) throws Exception {
		User u = infoUser(c);
		if (u == null)
			return;
		List<Rcpt> targets = new ArrayList<Rcpt>();
		List<String> ids = new ArrayList<String>();
		List<List<String>> who = new ArrayList<List<String>>();
		if (c.encodedParam("m") != null) {
			ids.add(c.encodedParam("m"));
			List<String> l = new ArrayList<String>();
			for (String e : c.encodedParam("r").split(","))
				l.add(e.equals("*") ? "*" : new String(b64(e), ISO_8859_1));
			who.add(l);
		}
		for (int i = 1; c.p("m." + i) != null; i++) {
			ids.add(c.encodedParam("m." + i));
			List<String> l = new ArrayList<String>();
			for (String e : c.all("r." + i))
				l.add(decode(e));
			who.add(l);
		}
		for (int i = 0; i < ids.size(); i++) {
			Msg m = st.msgs.get(ids.get(i));
			if (m == null) {
				c.status(8).put("message", "No record of message " + ids.get(i));
				return;
			}
			if (!m.sender.equalsIgnoreCase(u.email)) {
				c.status(13).put("message", "Not the sender of " + m.id);
				return;
			}
			for (Rcpt r : m.rcpts.values())
				if (who.get(i).contains("*") || who.get(i).contains(r.email))
					targets.add(r);
		}
		String lk = c.encodedParam("lk"), sm = c.encodedParam("sm"), ed = c.encodedParam("ed");
		for (Rcpt r : targets) {
			if (lk != null)
				r.flags = Boolean.parseBoolean(lk) ? r.flags | 2 : r.flags & ~2;
			if (sm != null)
				r.sm = sm;
			if (ed != null)
				r.ed = num(ed, -1);
		}
		c.status(1);
	}

	// ---------------------------------------------------------------- enrollment, activation, SAML

	private void enrollParams(Call c) throws Exception {
		c.status(1).put("is_saml_enabled", false).put("is_one_click_registration_enabled", true)
				.put("security_questions_count", 3).put("is_editing_security_questions_allowed", true);
		String[] q = { "Name of your first pet?", "City you were born in?", "Your favourite teacher?" };
		for (int i = 0; i < q.length; i++)
			c.putEncoded("security_question_" + (i + 1), q[i]);
		c.putEncoded("available_locale_en_US", "English");
	}

	private void enroll(Call c) throws Exception {
		String aId = c.encodedParam("aId"), pw = c.encodedParam("password"), fn = c.encodedParam("fn"), ln = c.encodedParam("ln"), uuid = c.p("erlUUID");
		if (aId == null || !aId.matches("[^@\\s]+@[^@\\s]+")) {
			c.status(200).putEncoded("aId", "A valid e-mail address is required");
			return;
		}
		if (pw == null || pw.isEmpty()) {
			c.status(201).putEncoded("password", "A password is required");
			return;
		}
		if (fn == null || fn.trim().isEmpty() || ln == null || ln.trim().isEmpty()) {
			c.status(202).putEncoded(fn == null || fn.trim().isEmpty() ? "fn" : "ln", "A name is required");
			return;
		}
		if (uuid != null && !uuid.isEmpty() && !"null".equals(uuid) && !lc(aId).equals(st.pending.get(uuid))) {
			c.status(202).putEncoded("erlUUID", "The enrollment link is not for " + aId);
			return;
		}
		User u = user(aId);
		if (u != null && u.enrolled) {
			c.status(202).putEncoded("aId", aId + " is already registered");
			return;
		}
		if (u == null)
			st.users.put(lc(aId), u = new User());
		u.email = aId;
		u.password = pw;
		u.fn = fn;
		u.ln = ln;
		String locale = c.p("locale"); // "null" when the client had none
		u.locale = locale == null || locale.isEmpty() || locale.equals("null") ? null : locale;
		u.enrolled = !"0".equals(c.p("oneclick")) || "2".equals(c.p("erlStg"));
		if (u.enrolled)
			st.pending.values().remove(lc(aId));
		c.status(1);
	}

	/** Issues an account token for an unused activation key; success is status 0 on this path. */
	private void activate(Call c) throws Exception {
		Long account = c.p("k") == null ? null : st.keys.get(c.p("k"));
		if (account == null) {
			c.status(109).put("message", "Unknown or already used activation key");
			return;
		}
		if (c.all("e").isEmpty()) {
			c.status(204).put("message", "An account administrator address is required");
			return;
		}
		st.keys.remove(c.p("k"));
		Tok t = new Tok();
		t.id = st.nextId++;
		t.name = "account" + account;
		t.account = account;
		t.value = new byte[20];
		rnd.nextBytes(t.value);
		st.tokens.put("db@" + t.name + ":" + t.id, t);
		String data = Base64.getEncoder().encodeToString(("{\"name\":\"" + t.name + "\",\"id\":" + t.id + ",\"account\":"
				+ t.account + ",\"value\":\"" + Base64.getEncoder().encodeToString(t.value) + "\"}").getBytes(UTF_8));
		c.status(0).put("activateData", data).put("hash", Base64.getEncoder().encodeToString(sha1(data.getBytes(ISO_8859_1))));
	}

	private void authInfo(Call c) {
		c.status(1).put("is_saml_enabled", false);
	}

	private void sessionStatus(Call c) throws Exception {
		Sess s = session(c);
		if (s != null && s.user.equalsIgnoreCase(c.encodedParam("userId")))
			c.status(1).putEncoded("saml_verification_result", "SUCCESS");
		else
			c.status(39).put("message", "No valid session for " + c.encodedParam("userId"));
	}

	// ---------------------------------------------------------------- command line

	/**
	 * Options: --port N (default 8080), --state FILE (default keyserver.state), --admin FILE (one
	 * option per line, without the leading dashes, e.g. "user=alice@example.com:secret"),
	 * --user ADDRESS:PASSWORD, --activation-key KEY[:ACCOUNT] (account default 1),
	 * --https-port N with --keystore FILE (made with keytool if missing) and --storepass PW,
	 * --text FILE (the accounts' envelope texts, see {@link #loadText}).
	 */
	public static void main(String[] args) throws Exception {
		List<String[]> opts = new ArrayList<String[]>();
		for (int i = 0; i + 1 < args.length; i += 2)
			opts.add(new String[] { args[i].replaceFirst("^--", ""), args[i + 1] });
		Map<String, String> o = new HashMap<String, String>();
		for (int i = 0; i < opts.size(); i++) {
			o.put(opts.get(i)[0], opts.get(i)[1]);
			if (opts.get(i)[0].equals("admin"))
				for (String line : java.nio.file.Files.readAllLines(new File(opts.get(i)[1]).toPath(), UTF_8))
					if (line.contains("=") && !line.trim().startsWith("#"))
						opts.add(line.trim().split("\\s*=\\s*", 2));
		}
		KeyServer ks = new KeyServer(new File(o.getOrDefault("state", "keyserver.state")));
		if (o.containsKey("text"))
			ks.loadText(new File(o.get("text")));
		for (String[] op : opts) {
			String[] v = op[1].split(":", 2);
			if (op[0].equals("user"))
				ks.addUser(v[0], v[1]);
			else if (op[0].equals("activation-key"))
				ks.addActivationKey(v[0], v.length > 1 ? Long.parseLong(v[1]) : 1);
		}
		System.out.println("key server stand-in on http://127.0.0.1:" + ks.start(Integer.parseInt(o.getOrDefault("port", "8080"))));
		if (o.containsKey("https-port"))
			System.out.println("key server stand-in on https://127.0.0.1:" + ks.startHttps(Integer.parseInt(o.get("https-port")),
					new File(o.getOrDefault("keystore", "keyserver.p12")), o.getOrDefault("storepass", "changeit")));
		Thread.currentThread().join();
	}
}
