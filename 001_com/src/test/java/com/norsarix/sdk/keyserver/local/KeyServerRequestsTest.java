/*
 * Runs the Local SDK's key-server requests against the test key server. It covers login, version
 * and localized text, one-click and two-stage enrollment, localized envelopes grouped by each
 * recipient's enrolled locale, SAML auth info, session status, and the text cache parser.
 * enrollment prepares a request with a fixed name and password for any address, and each test
 * varies the uuid, flag, stage or fields before calling enrollUser. Enrolled users stay in the
 * server across tests, so each enrolling test uses its own address.
 */
package com.norsarix.sdk.keyserver.local;

import static org.junit.Assert.*;

import com.norsarix.evp.EnvelopeTextCache;
import com.norsarix.sdk.KeyServerTestSupport;
import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.common.local.LocalGetLocalizedText;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;
import com.norsarix.sdk.keyserver.EnrollUserResponse;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The key-server requests of the Local SDK against the stand-in. */
public class KeyServerRequestsTest extends KeyServerTestSupport {

	/**
	 * oneClick is passed through unchanged; the tests use 1 for a single-call enrollment and 0 for
	 * the staged one that presents a uuid.
	 */
	static LocalEnrollUserRequest enrollment(String address, String uuid, int oneClick) throws Exception {
		LocalEnrollUserRequest r = new LocalEnrollUserRequest();
		r.start();
		r.setEnvelopeConfigContent(config);
		r.setClientType("test");
		r.setEmailAddress(address);
		r.setFirstName("Dave");
		r.setLastName("Doe");
		r.setPassword("dave-pw");
		r.setActivationSenderEmail("admin@example.com");
		r.setEnrollUUID(uuid);
		r.setOneClickRegistration(oneClick);
		return r;
	}

	@Test
	public void loginVersionAndLocalizedText() throws Exception {
		LoginSession s = login("alice@example.com", "alice-pw");
		assertEquals(s.getErrorMessage(), 0, s.getStatus());
		assertNotNull(s.getData().get("SessionId"));
		// A wrong password and an unknown address give different statuses, 2 and 11.
		assertEquals(2, login("alice@example.com", "nope").getStatus());
		assertEquals(11, login("nobody@example.com", "x").getStatus());

		LocalGetKeyserverVersion v = new LocalGetKeyserverVersion();
		v.start();
		v.setEnvelopeConfigContent(config);
		v.setClientType("test");
		assertEquals("5.3.4", v.getKeyserverVersion().getMap().get("version"));

		LocalGetLocalizedText t = new LocalGetLocalizedText();
		t.start();
		t.setEnvelopeConfigContent(tokenConfig);
		LocalizedText text = t.getText();
		assertEquals(0, text.getStatus());
		// the stand-in's text, cached in the configuration directory
		assertEquals(Arrays.asList("en_US", "de_DE"), new ArrayList(text.getSupportedLocales().keySet()));
		assertTrue(((String) text.getMessageBodyText().get("de_DE")).startsWith("Öffnen Sie den Anhang"));
		assertTrue(new File("../config/envelopeTextCache.json").isFile());
	}

	/** Localized envelopes, one per locale the recipients enrolled with, the key server's text in each. */
	@Test
	public void localizedEnvelopesGroupRecipientsByTheirLocale() throws Exception {
		LocalEnrollUserRequest r = enrollment("frank@example.com", null, 1);
		// The locale chosen at enrollment is what later puts this recipient in the de_DE group.
		r.setSelectedLocale("de_DE");
		assertEquals(0, r.enrollUser().getStatus());
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		b.setEnvelopeConfigContent(tokenConfig);
		b.setClientType("test");
		b.setLocalizeEnvelopes(true);
		b.setMimeMessage(mime("alice@example.com", "bob@example.com, frank@example.com", "Hallo.\r\n").getBytes("UTF-8"));
		Envelope env = b.build();
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		Map<String, LocalizedEnvelope> byLocale = new HashMap<String, LocalizedEnvelope>();
		for (LocalizedEnvelope e : env.getEnvelopes())
			byLocale.put(e.getLocale(), e);
		// Two recipients with different locales give exactly two localized envelopes.
		assertEquals(2, byLocale.size());
		assertArrayEquals(new String[] {"bob@example.com"}, byLocale.get("en_US").getRecipients());
		assertTrue(byLocale.get("en_US").getMessageBodyText().startsWith("Open the attachment"));
		LocalizedEnvelope de = byLocale.get("de_DE");
		assertArrayEquals(new String[] {"frank@example.com"}, de.getRecipients());
		// The German body text names the same attachment that the envelope reports.
		assertTrue(de.getMessageBodyText().startsWith("Öffnen Sie den Anhang " + env.getAttachmentName()));
		assertEquals("Hallo.\r\n", text(open(de.getEnvelope(), "frank@example.com", "dave-pw")));
	}

	@Test
	public void enrollInTwoStagesFromAnEnrollLinkThenLoginAndOpen() throws Exception {
		LocalEnrollParamsRequest pr = new LocalEnrollParamsRequest();
		pr.start();
		pr.setEnvelopeConfigContent(config);
		pr.setClientType("test");
		pr.setEmailAddress("dave@example.com");
		EnrollParamsResponse params = pr.getEnrollParams();
		assertEquals(0, params.getStatus());
		assertEquals(3, params.getSecurityQuestions().size());

		Envelope env = build(tokenConfig, null, "alice@example.com", "dave@example.com", "For Dave.\r\n");
		assertEquals(0, env.getStatus());
		// Opening for an address with no account gives 11 together with an enroll UUID, which the
		// enrollment below must present.
		Payload unknown = open(env.getEnvelope(), null, "dave-pw");
		assertEquals(11, unknown.getStatus());
		String uuid = unknown.getEnrollUUID();

		// A UUID that the server did not issue is refused with 202.
		assertEquals(202, enrollment("dave@example.com", "not-" + uuid, 0).enrollUser().getStatus());
		LocalEnrollUserRequest stage = enrollment("dave@example.com", uuid, 0);
		stage.setEnrollmentStage(1);
		assertEquals(0, stage.enrollUser().getStatus());
		// After stage 1 the user still cannot log in; only stage 2, with the security answers,
		// completes the account.
		assertEquals(11, login("dave@example.com", "dave-pw").getStatus());
		stage.setEnrollmentStage(2);
		Map q = new HashMap(), a = new HashMap();
		for (int i = 1; i <= 3; i++) {
			// Questions are taken in the iteration order of the map from getEnrollParams, so
			// securityQuestion1 to 3 pair with the three questions counted above.
			q.put("securityQuestion" + i, params.getSecurityQuestions().values().toArray()[i - 1]);
			a.put("securityAnswer" + i, "answer " + i);
		}
		stage.setSecurityQuestions(q);
		stage.setSecurityAnswers(a);
		assertEquals(0, stage.enrollUser().getStatus());
		assertEquals(0, login("dave@example.com", "dave-pw").getStatus());
		assertEquals("For Dave.\r\n", text(open(env.getEnvelope(), null, "dave-pw")));
	}

	@Test
	public void oneClickEnrollmentAndItsValidation() throws Exception {
		LocalEnrollUserRequest r = enrollment("erin@example.com", null, 1);
		// An empty first name is refused with 202 and a validation error keyed fn; the request
		// with the name set then succeeds.
		r.setFirstName("");
		EnrollUserResponse bad = r.enrollUser();
		assertEquals(202, bad.getStatus());
		assertTrue(bad.getValidationErrors().containsKey("fn"));
		assertEquals(0, enrollment("erin@example.com", null, 1).enrollUser().getStatus());
		assertEquals(0, login("erin@example.com", "dave-pw").getStatus());
	}

	@Test
	public void samlAuthInfoAndSessionStatus() throws Exception {
		LocalUserAuthInfoRequest info = new LocalUserAuthInfoRequest();
		info.start();
		info.setEnvelopeConfigContent(config);
		info.setClientType("test");
		info.setEmailAddress("bob@example.com");
		info.setSdkAssertionConsumerURL("https://app.example.com/saml-resp");
		UserAuthInfoResponse r = info.getUserAuthInfo();
		assertEquals(0, r.getStatus());
		// The response carries back the assertion consumer URL sent with the request.
		assertEquals("https://app.example.com/saml-resp", r.getSdkAssertionConsumerURL());

		LocalUserSessionStatusRequest st = new LocalUserSessionStatusRequest();
		st.start();
		st.setEnvelopeConfigContent(config);
		st.setClientType("test");
		st.setEmailAddress("bob@example.com");
		// The status request is given a live login session; with it, the result is SUCCESS.
		st.setLoginSession(login("bob@example.com", "bob-pw"));
		assertEquals("SUCCESS", st.getUserSessionStatus().getVerificationResult());
	}

	@Test
	public void envelopeTextCacheGivesTheTextItCachedForAnAccount() throws Exception {
		String json = new String(Files.readAllBytes(new File("../stubs/keyserver/envelopetext.json").toPath()), "UTF-8");
		// Fills the cache from the server's text file under a base URL of its own, then looks it
		// up by that URL and account 1.
		EnvelopeTextCache.parse("http://text.example", json);
		assertEquals("1", EnvelopeTextCache.get("http://text.example", 1).getID());
	}
}
