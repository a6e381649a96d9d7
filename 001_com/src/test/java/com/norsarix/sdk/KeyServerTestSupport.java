package com.norsarix.sdk;

import com.norsarix.keystore.KeystoreConstants;
import com.norsarix.sdk.common.ConfigurationException;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sdk.keyserver.local.LocalLogin;
import com.norsarix.sdk.token.DataToken;
import com.norsarix.sdk.token.local.LocalActivateKey;
import com.norsarix.stubs.keyserver.KeyServer;

import java.io.File;
import java.net.BindException;
import java.util.Map;

import org.junit.BeforeClass;

/**
 * Shared set-up of the key-server job tests: the project's config/, and the key server stand-in
 * on a free 127.0.0.1 port whose value mod 1000 is 80 (so the SDK speaks plain http), started once
 * per JVM with three users and an activated account token.
 */
public abstract class KeyServerTestSupport {
	protected static KeyServer server;
	/** envelope configuration pointing at the stand-in */
	protected static String config;
	/** the same plus the account token from an activation, for registered builds */
	protected static String tokenConfig;
	protected static int keys;
	/** the envelope texts of account 1, in en_US and de_DE */
	private static final File TEXT = new File("../stubs/keyserver/envelopetext.json");
	private static File state, store;
	private static int port, httpsPort;

	protected static LoginSession login(String user, String password) throws Exception {
		LocalLogin l = new LocalLogin();
		l.start();
		l.setEnvelopeConfigContent(config);
		l.setClientType("test");
		l.setUser(user);
		l.setPassword(password);
		return l.authenticate();
	}

	@BeforeClass
	public static void startKeyServer() throws Exception {
		try {
			LocalConfig.setConfigPath("../config");
		} catch (ConfigurationException e) {
			// already set by an earlier test class in this JVM
		}
		if (server != null)
			return;
		state = File.createTempFile("keyserver", ".state");
		state.deleteOnExit();
		server = new KeyServer(state);
		server.loadText(TEXT);
		for (port = 20080;; port += 1000)
			try {
				server.start(port);
				break;
			} catch (BindException e) {
				// taken, try the next port ending in 080
			}
		config = "external.secure.url=http://127.0.0.1:" + port + "\n";
		// HTTPS listener for the configuration signing and verification checks. Its certificate is trusted, and the
		// verification URL set, before HttpConnectionJava and those Local classes load: they read both once.
		store = new File(state.getPath() + ".p12");
		store.deleteOnExit();
		httpsPort = server.startHttps(0, store, "changeit");
		System.setProperty(KeystoreConstants.VERIFICATION_URL_PROPERTY, "https://127.0.0.1:" + httpsPort + "/keyserver/verify.action");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		server.addUser("alice@example.com", "alice-pw");
		server.addUser("bob@example.com", "bob-pw");
		server.addUser("carol@example.com", "carol-pw");
		DataToken t = activate(newKey());
		tokenConfig = config + "keyserver.token=data@" + t.getToken() + "\n";
	}

	/** Stops the stand-in and starts it again from its state file on the same ports. */
	protected static void restart() throws Exception {
		server.stop();
		server = new KeyServer(state);
		server.loadText(TEXT);
		server.start(port);
		server.startHttps(httpsPort, store, "changeit");
	}

	/** A fresh activation key known to the stand-in. */
	protected static String newKey() throws Exception {
		String key = "AAAAA-bbbbb-ccccc-" + (10000 + ++keys);
		server.addActivationKey(key, 7);
		return key;
	}

	protected static DataToken activate(String key) throws Exception {
		LocalActivateKey a = new LocalActivateKey();
		a.start();
		a.setEnvelopeConfigContent(config);
		a.setClientType("test");
		a.setActivationKey(key);
		a.addAccountAdminEmail("admin@example.com");
		return a.activate();
	}

	protected static String mime(String from, String to, String body) {
		return "From: " + from + "\r\nTo: " + to + "\r\nSubject: Figures\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body;
	}

	/** A registered envelope built in token mode (configuration content, or extra entries such as an opened payload's). */
	protected static Envelope build(String content, Map extra, String from, String to, String body) throws Exception {
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		b.setEnvelopeConfigContent(content);
		if (extra != null)
			b.addEnvelopeConfig(extra);
		b.setClientType("test");
		b.setMimeMessage(mime(from, to, body).getBytes("UTF-8"));
		return b.build();
	}

	/** The first TOC entry's text (the envelope may re-encode text parts, e.g. as UTF-16). */
	protected static String text(Payload p) throws Exception {
		TOC t = p.getData()[0];
		return new String(t.getData(), t.getEncoding() == null ? "UTF-8" : t.getEncoding());
	}

	protected static Payload open(byte[] envelope, String recipient, String password) throws Exception {
		LocalEnvelopeDecrypter d = new LocalEnvelopeDecrypter();
		d.start();
		d.setEnvelopeConfigContent(config);
		d.setEnvelope(envelope);
		if (recipient != null)
			d.setRecipient(recipient);
		d.setPassword(password);
		return d.decrypt();
	}
}
