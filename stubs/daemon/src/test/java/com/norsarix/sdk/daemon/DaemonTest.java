package com.norsarix.sdk.daemon;

import static org.junit.Assert.*;

import com.norsarix.sdk.command.remote.RemoteDaemonStatus;
import com.norsarix.sdk.command.remote.RemoteGetStatus;
import com.norsarix.sdk.command.remote.RemoteLogLevel;
import com.norsarix.sdk.command.remote.RemoteLogStatus;
import com.norsarix.sdk.command.remote.RemoteNop;
import com.norsarix.sdk.command.remote.RemoteStopDaemon;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.remote.RemoteEnvelopeBuilder;
import com.norsarix.sdk.envelope.remote.RemoteEnvelopeDecrypter;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.common.remote.RemoteEnvelopeRequest;
import com.norsarix.sdk.common.remote.RemoteGetLocalizedText;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;
import com.norsarix.sdk.keyserver.EnrollUserResponse;
import com.norsarix.sdk.keyserver.KeyserverVersion;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;
import com.norsarix.sdk.keyserver.local.LocalLogin;
import com.norsarix.sdk.keyserver.remote.RemoteEnrollParamsRequest;
import com.norsarix.sdk.keyserver.remote.RemoteEnrollUserRequest;
import com.norsarix.sdk.keyserver.remote.RemoteGetKeyserverVersion;
import com.norsarix.sdk.keyserver.remote.RemoteLogin;
import com.norsarix.sdk.keyserver.remote.RemoteUserAuthInfoRequest;
import com.norsarix.sdk.keyserver.remote.RemoteUserSessionStatusRequest;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.sdk.message.remote.RemoteGetMessageInformation;
import com.norsarix.sdk.message.remote.RemoteSetMessageInformation;
import com.norsarix.sdk.token.DataToken;
import com.norsarix.sdk.token.remote.RemoteActivateKey;
import com.norsarix.stubs.keyserver.KeyServer;

import com.norsarix.keystore.KeystoreConstants;
import com.norsarix.sdk.common.VerifyConfiguration;
import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.common.local.LocalVerifyConfiguration;
import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.common.remote.RemoteVerifyConfiguration;
import com.norsarix.sdk.keyserver.SignBceConfigRequest;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;
import com.norsarix.sdk.keyserver.VerifyBceConfigRequest;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;
import com.norsarix.sdk.keyserver.local.LocalVerifyBceConfigRequest;
import com.norsarix.sdk.keyserver.remote.RemoteSignBceConfigRequest;
import com.norsarix.sdk.keyserver.remote.RemoteVerifyBceConfigRequest;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Remote classes over loopback against the daemon, which runs the Local twins. */
public class DaemonTest {

	static final String BODY = "Hello Bob.\r\n";
	static final byte[] MIME = ("From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Figures\r\n"
		+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + BODY).getBytes();
	static final String CONFIG = new File("../../config").getAbsolutePath();
	static Daemon daemon;
	static KeyServer keyServer;
	static Map<String, String> KS;

	/** The key server needs a port whose value mod 1000 is 80 to be spoken to in plain HTTP. */
	@BeforeClass
	public static void start() throws Exception {
		LocalConfig.configureLogging(CONFIG);
		LocalConfig.setConfigPath(CONFIG);
		keyServer = new KeyServer(null);
		// BCE signing and verification go over HTTPS to the host named by a system property
		File store = new File("target/keyserver.p12");
		int https = keyServer.startHttps(0, store, "changeit");
		System.setProperty(KeystoreConstants.VERIFICATION_URL_PROPERTY, "https://127.0.0.1:" + https + "/keyserver/verify.action");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		daemon = new Daemon(0);
		new Thread(daemon).start();
		for (int port = 18080; KS == null; port += 1000)
			try {
				KS = Collections.singletonMap("external.secure.url", "http://127.0.0.1:" + keyServer.start(port));
			} catch (BindException e) {
				continue;
			}
		keyServer.addUser("alice@example.com", "alice-pw");
		keyServer.addUser("bob@example.com", "bob-pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		daemon.stop(true);
		keyServer.stop();
	}

	/** Starts a request (of an API client) to the key server stand-in. */
	static <T extends RemoteEnvelopeRequest> T ks(T r) throws Exception {
		r.start();
		r.setClientType("api");
		r.addEnvelopeConfig(KS);
		return r;
	}

	static LoginSession login(Socket s, String user, String password) throws Exception {
		RemoteLogin l = ks(new RemoteLogin(s));
		l.setUser(user);
		l.setPassword(password);
		return l.authenticate();
	}

	static Socket socket() throws Exception {
		return new Socket(InetAddress.getLoopbackAddress(), daemon.getPort());
	}

	static RemoteDaemonStatus status(Socket s) throws Exception {
		RemoteGetStatus g = new RemoteGetStatus(s);
		g.start();
		return g.retrieve();
	}

	static Envelope build(Socket s, String configFile, boolean localize) throws Exception {
		RemoteEnvelopeBuilder b = new RemoteEnvelopeBuilder(s);
		b.start();
		b.setClientData(new byte[] {7});
		if (configFile != null)
			b.setEnvelopePropertyFile(configFile);
		b.addOfflineEnvelopePassword("bob-pw");
		b.setMimeMessage(MIME);
		b.setLocalizeEnvelopes(localize);
		return b.build();
	}

	static Payload open(Socket s, byte[] envelope, String password) throws Exception {
		RemoteEnvelopeDecrypter d = new RemoteEnvelopeDecrypter(s);
		d.start();
		d.setEnvelope(envelope);
		d.setPassword(password);
		return d.decrypt();
	}

	static String text(Payload p) throws Exception {
		return new String(p.getData()[0].getData(), p.getData()[0].getEncoding());
	}

	@Test
	public void builtEnvelopeOpensOnTheSameConnectionAndIsCounted() throws Exception {
		try (Socket s = socket()) {
			RemoteDaemonStatus before = status(s);
			Envelope e = build(s, null, false);
			assertEquals(e.getErrorMessage(), 0, e.getStatus());
			assertArrayEquals(new byte[] {7}, e.getClientData());
			Payload p = open(s, e.getEnvelope(), "bob-pw");
			assertEquals(p.getErrorMessage(), 0, p.getStatus());
			assertEquals(BODY, text(p));
			assertEquals("alice@example.com", p.getFrom());
			RemoteDaemonStatus after = status(s);
			assertEquals(before.getBuildSuccesses() + 1, after.getBuildSuccesses());
			assertEquals(before.getSizeSummary() + e.getEnvelope().length, after.getSizeSummary());
			assertEquals(before.getTotalConnections(), after.getTotalConnections());
			assertTrue(after.getActiveConnections() >= 1);
			assertTrue(after.getMemoryMax() > 0 && after.getVersion() != null);
		}
	}

	@Test
	public void localizedEnvelopesComeBackAsRecords() throws Exception {
		try (Socket s = socket()) {
			Envelope e = build(s, CONFIG + "/envelopeconfig.xml", true);
			assertEquals(e.getErrorMessage(), 0, e.getStatus());
			LocalizedEnvelope l = e.getEnvelopes()[0];
			assertNotNull(l.getLocale());
			assertEquals(BODY, text(open(s, l.getEnvelope(), "bob-pw")));
		}
	}

	@Test
	public void activatedTokenSendsEnvelopeWhoseInformationIsSetAndGotWithALoginSession() throws Exception {
		keyServer.addActivationKey("KEY-1", 5);
		try (Socket s = socket()) {
			RemoteActivateKey a = ks(new RemoteActivateKey(s));
			a.setActivationKey("KEY-1");
			a.addAccountAdminEmail("admin@example.com");
			DataToken t = a.activate();
			assertEquals(t.getErrorMessage(), 0, t.getStatus());
			RemoteEnvelopeBuilder b = ks(new RemoteEnvelopeBuilder(s));
			b.addEnvelopeConfig(Collections.singletonMap("keyserver.token", "data@" + t.getToken()));
			b.setMimeMessage(MIME);
			Envelope e = b.build();
			assertEquals(e.getErrorMessage(), 0, e.getStatus());
			RemoteSetMessageInformation set = ks(new RemoteSetMessageInformation(s));
			set.setUsername("alice@example.com");
			set.setPassword("alice-pw");
			set.setMessageID(e.getMessageID());
			set.addRecipient("bob@example.com");
			set.setStatusMessage("on hold");
			assertEquals(0, set.setMessageInformation().getStatus());
			LoginSession session = login(s, "alice@example.com", "alice-pw");
			assertEquals(session.getErrorMessage(), 0, session.getStatus());
			RemoteGetMessageInformation get = ks(new RemoteGetMessageInformation(s));
			get.setLoginSession(session);
			get.setMessageID(e.getMessageID());
			MessageInformation mi = get.getMessageInformation();
			assertEquals(mi.getErrorMessage(), 0, mi.getStatus());
			assertEquals(1, mi.getRecipientCount());
			assertEquals("bob@example.com", mi.getRecipients()[0].getEmail());
			assertEquals("on hold", mi.getRecipients()[0].getStatusMessage());
			Payload p = open(s, e.getEnvelope(), "bob-pw");
			assertEquals(p.getErrorMessage(), 0, p.getStatus());
			assertEquals(BODY, text(p));
		}
	}

	@Test
	public void badPasswordComesBackAsTheLocalStatus() throws Exception {
		LocalLogin local = new LocalLogin();
		local.start();
		local.setClientType("api");
		local.addEnvelopeConfig(KS);
		local.setUser("alice@example.com");
		local.setPassword("wrong");
		LoginSession expected = local.authenticate();
		assertNotEquals(0, expected.getStatus());
		try (Socket s = socket()) {
			LoginSession session = login(s, "alice@example.com", "wrong");
			assertEquals(expected.getStatus(), session.getStatus());
			assertEquals(expected.getErrorMessage(), session.getErrorMessage());
		}
	}

	@Test
	public void keyserverVersionAndLocalizedText() throws Exception {
		try (Socket s = socket()) {
			KeyserverVersion v = ks(new RemoteGetKeyserverVersion(s)).getKeyserverVersion();
			assertEquals(v.getErrorMessage(), 0, v.getStatus());
			assertEquals("5.3.4", v.getMap().get("version"));
			LocalizedText t = ks(new RemoteGetLocalizedText(s)).getText();
			assertEquals(t.getErrorMessage(), 0, t.getStatus());
			assertFalse(t.getSupportedLocales().isEmpty());
		}
	}

	static EnrollUserResponse enroll(Socket s, String password) throws Exception {
		RemoteEnrollUserRequest u = ks(new RemoteEnrollUserRequest(s));
		u.setEmailAddress("carol@example.com");
		u.setFirstName("Carol");
		u.setLastName("Jones");
		u.setPassword(password);
		u.setActivationSenderEmail("admin@example.com");
		u.setTzName("UTC");
		u.setOneClickRegistration(1);
		return u.enrollUser();
	}

	@Test
	public void enrollParamsThenEnrollThenLogin() throws Exception {
		try (Socket s = socket()) {
			RemoteEnrollParamsRequest p = ks(new RemoteEnrollParamsRequest(s));
			p.setEmailAddress("carol@example.com");
			EnrollParamsResponse params = p.getEnrollParams();
			assertEquals(params.getErrorMessage(), 0, params.getStatus());
			assertEquals(3, params.getSecurityQuestionsNumber());
			// an empty password arrives as "", which LocalEnrollUserRequest rejects as a field error
			EnrollUserResponse r = enroll(s, "");
			assertEquals(r.getErrorMessage(), 201, r.getStatus());
			assertTrue(r.getValidationErrors().containsKey("password"));
			r = enroll(s, "carol-pw");
			assertEquals(r.getErrorMessage(), 0, r.getStatus());
			assertEquals(0, login(s, "carol@example.com", "carol-pw").getStatus());
		}
	}

	@Test
	public void userAuthInfoAndSessionStatus() throws Exception {
		try (Socket s = socket()) {
			RemoteUserAuthInfoRequest a = ks(new RemoteUserAuthInfoRequest(s));
			a.setEmailAddress("alice@example.com");
			UserAuthInfoResponse info = a.getUserAuthInfo();
			assertEquals(info.getErrorMessage(), 0, info.getStatus());
			assertEquals(0, info.isSamlUser());
			RemoteUserSessionStatusRequest u = ks(new RemoteUserSessionStatusRequest(s));
			u.setLoginSession(login(s, "alice@example.com", "alice-pw"));
			u.setEmailAddress("alice@example.com");
			UserSessionStatusResponse r = u.getUserSessionStatus();
			assertEquals(r.getErrorMessage(), 0, r.getStatus());
			assertEquals("SUCCESS", r.getVerificationResult());
		}
	}

	static SignBceConfigResponse sign(SignBceConfigRequest r, String xml) throws Exception {
		r.start();
		r.setClientType("api");
		r.addEnvelopeConfig(KS);
		r.setUserEmail("alice@example.com");
		r.setBceConfigXml(xml);
		return r.sign();
	}

	static VerifyBceConfigResponse verify(VerifyBceConfigRequest r, String xml) throws Exception {
		r.start();
		r.setClientType("api");
		r.addEnvelopeConfig(KS);
		r.setUserEmail("alice@example.com");
		r.setBceConfigXml(xml);
		return r.verify();
	}

	static VerifyConfigurationResponse verify(VerifyConfiguration r) throws Exception {
		r.start();
		r.setEnvelopeConfigFile(CONFIG + "/envelopeconfig.xml");
		r.setFrom("alice@example.com");
		return r.verify();
	}

	/** A configuration signed at the key server verifies, an unsigned one fails as locally; the configuration checks. */
	@Test
	public void bceSignVerifyAndVerifyConfiguration() throws Exception {
		String xml = new String(Files.readAllBytes(new File(CONFIG, "envelopeconfig.xml").toPath()), "UTF-8");
		try (Socket s = socket()) {
			SignBceConfigResponse signed = sign(new RemoteSignBceConfigRequest(s), xml);
			assertEquals(signed.getErrorMessage(), 0, signed.getStatus());
			VerifyBceConfigResponse checked = verify(new RemoteVerifyBceConfigRequest(s), signed.getBceConfigXmlSigned());
			assertEquals(checked.getErrorMessage(), 0, checked.getStatus());
			assertEquals(verify(new LocalVerifyBceConfigRequest(), xml).getStatus(), verify(new RemoteVerifyBceConfigRequest(s), xml).getStatus());
			VerifyConfigurationResponse remote = verify(new RemoteVerifyConfiguration(s));
			assertEquals(remote.getErrorMessage(), 0, remote.getStatus());
			assertEquals(verify(new LocalVerifyConfiguration()).getConfigProperties(), remote.getConfigProperties());
		}
	}

	/** A failing setter, an unknown command and a request cut off before END. */
	@Test
	public void failedRequests() throws Exception {
		try (Socket s = socket()) {
			RemoteEnvelopeBuilder b = new RemoteEnvelopeBuilder(s);
			b.start();
			b.setEnvelopePropertyFile(CONFIG + "/envelopeconfig.properties");
			b.setEnvelopePropertyFile(CONFIG + "/envelopeconfig.xml");
			b.setMimeMessage(MIME);
			assertEquals(106, b.build().getStatus());
			CommandOutputStream out = new CommandOutputStream(s.getOutputStream());
			out.writeStart((short) 0x5858);
			out.writeEnd();
			CommandInputStream in = new CommandInputStream(s.getInputStream());
			assertEquals(98, new RemoteResponse() {{ init((short) 0x5858, in); }}.getStatus());
			out.writeStart(CommandCodes.LOGIN);
			out.writeParameter((short) 0x746f, "alice@example.com");
			out.flush();
			s.shutdownOutput();
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void stopDaemonLetsOpenConnectionsGoOnUnlessImmediate() throws Exception {
		Daemon d = new Daemon(0);
		new Thread(d).start();
		try (Socket a = new Socket(InetAddress.getLoopbackAddress(), d.getPort());
				Socket b = new Socket(InetAddress.getLoopbackAddress(), d.getPort())) {
			RemoteStopDaemon stop = new RemoteStopDaemon(a);
			stop.start();
			assertEquals(0, stop.stop().getStatus());
			try (Socket c = new Socket(InetAddress.getLoopbackAddress(), d.getPort())) {
				fail("still accepting");
			} catch (ConnectException expected) {
			}
			RemoteNop n = new RemoteNop(b);
			n.start();
			assertEquals(0, n.nop().getStatus());
			stop = new RemoteStopDaemon(b);
			stop.start();
			stop.setImmediate();
			assertEquals(0, stop.stop().getStatus());
			assertEquals(-1, a.getInputStream().read());
		}
	}

	@Test
	public void nopAndLogLevel() throws Exception {
		try (Socket s = socket()) {
			RemoteNop n = new RemoteNop(s);
			n.start();
			assertEquals(0, n.nop().getStatus());
			RemoteLogLevel l = new RemoteLogLevel(s);
			l.start();
			l.setLevel("error");
			RemoteLogStatus st = l.change();
			assertEquals(0, st.getStatus());
			assertEquals("ERROR", st.getLevel());
			l = new RemoteLogLevel(s);
			l.start();
			l.setLevel("chatty");
			st = l.change();
			assertEquals(1, st.getStatus());
			assertEquals("ERROR", st.getLevel());
		}
	}
}
