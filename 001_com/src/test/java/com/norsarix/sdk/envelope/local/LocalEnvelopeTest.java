/*
 * Builds offline, password-based envelopes with LocalEnvelopeBuilder and opens them with
 * LocalEnvelopeDecrypter, with the config path set once for the JVM. The builder helper returns a
 * started builder that already holds one offline password and the shared MIME text. open wraps a
 * started decrypter, and text decodes a TOC entry in its named encoding. Most tests chain builder,
 * build and open, then compare the first TOC entry with BODY. Others cover attachments, localized
 * envelopes, failure statuses, the memory limit, template merging, HTML bodies and external-body
 * URLs served by an in-process HTTP server.
 */
package com.norsarix.sdk.envelope.local;

import static org.junit.Assert.*;

import com.norsarix.evp.EnvelopePart;
import com.norsarix.evp.EnvelopeProfileCache;
import com.norsarix.evp.EnvelopeTextCache;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import javax.activation.DataHandler;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** Offline envelopes built and opened with the Local classes against ../config. */
public class LocalEnvelopeTest {

	static final String BODY = "Hello Bob and Carol.\r\n";
	static final String MIME = "From: alice@example.com\r\nTo: bob@example.com, carol@example.com\r\n"
		+ "Subject: Figures\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + BODY;

	/** setConfigPath may be called once per JVM, so a test class run after another keeps its path. */
	@BeforeClass
	public static void configure() throws Exception {
		// A non-null profile source serves as the sign that a path is already set; in that case
		// this class runs against that path.
		if (EnvelopeProfileCache.getSource() == null)
			LocalConfig.setConfigPath("../config");
	}

	static LocalEnvelopeBuilder builder(String password) throws Exception {
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		b.addOfflineEnvelopePassword(password);
		b.setMimeMessage(MIME.getBytes("UTF-8"));
		return b;
	}

	/**
	 * With parseOnly set, the decrypter returns header fields and no data, and a null password
	 * still gives status 0.
	 */
	static Payload open(byte[] envelope, String password, boolean parseOnly) throws Exception {
		LocalEnvelopeDecrypter d = new LocalEnvelopeDecrypter();
		d.start();
		d.setEnvelope(envelope);
		d.setPassword(password);
		d.setParseOnly(parseOnly);
		return d.decrypt();
	}

	/** Text parts come back in the encoding the TOC names (the builder keeps UTF-16, US-ASCII or ISO-8859-1). */
	static String text(TOC toc) throws Exception {
		// A null encoding would throw NullPointerException here, so this is only used on text
		// entries.
		return new String(toc.getData(), toc.getEncoding());
	}

	@Test
	public void offlineRoundTripWithPasswordAndSHAedPassword() throws Exception {
		LocalEnvelopeBuilder b = builder("bob-pw");
		// The second reader is given only the SHA-1 digest of the password; opening later with the
		// plain text shows that the decrypter derives the same digest.
		b.addOfflineEnvelopeSHAedPassword(MessageDigest.getInstance("SHA-1").digest("carol-pw".getBytes("UTF-8")));
		Envelope env = b.build();
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		// the key derived from bob-pw is not kept as if the caller had given it
		assertEquals(1, ((java.util.List) b.getClassAttributes().get("offlineSHAedPasswords")).size());
		// The holder of the plain password and the holder of the hashed password must both open
		// the same envelope.
		for (String pw : new String[] {"bob-pw", "carol-pw"}) {
			Payload p = open(env.getEnvelope(), pw, false);
			assertEquals(p.getErrorMessage(), 0, p.getStatus());
			assertEquals(1, p.getData().length);
			assertEquals(TOC.TYPE_TEXT, p.getData()[0].getType());
			assertEquals(BODY, text(p.getData()[0]));
		}
	}

	@Test
	public void mimeMessageWithAttachmentKeepsNamesAndBytes() throws Exception {
		// A null Session is enough for composing the message in memory; nothing is sent.
		MimeMessage msg = new MimeMessage((javax.mail.Session) null);
		msg.setFrom(new InternetAddress("alice@example.com"));
		msg.setRecipients(MimeMessage.RecipientType.TO, "bob@example.com");
		msg.setSubject("Figures");
		MimeBodyPart text = new MimeBodyPart();
		text.setText(BODY, "UTF-8");
		MimeBodyPart file = new MimeBodyPart();
		// The bytes include 0xff and 0, so any text conversion on the way would alter them and
		// fail the array comparison.
		byte[] csv = {1, 2, 3, (byte) 0xff, 0, 'q'};
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(csv, "application/octet-stream")));
		file.setFileName("figures.bin");
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(text);
		mp.addBodyPart(file);
		msg.setContent(mp);
		// saveChanges fills in the MIME headers before the builder reads the message.
		msg.saveChanges();
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		b.addOfflineEnvelopePassword("bob-pw");
		b.setMimeMessage(msg);
		Envelope env = b.build();
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		TOC[] toc = open(env.getEnvelope(), "bob-pw", false).getData();
		// The text part comes first and the attachment second, in the order they were added to the
		// multipart.
		assertEquals(2, toc.length);
		assertEquals(BODY, text(toc[0]));
		assertEquals("figures.bin", toc[1].getOrigFileName());
		assertArrayEquals(csv, toc[1].getData());
	}

	@Test
	public void localizedEnvelopesFromXMLConfig() throws Exception {
		LocalEnvelopeBuilder b = builder("bob-pw");
		b.setEnvelopeConfigFile("../config/envelopeconfig.xml");
		b.setLocalizeEnvelopes(true);
		Envelope env = b.build();
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		// With localization on, the single envelope is null and the result lies in getEnvelopes.
		assertNull(env.getEnvelope());
		LocalizedEnvelope[] envs = env.getEnvelopes();
		assertEquals(1, envs.length);
		assertEquals(2, envs[0].getRecipients().length);
		// the XML form's external.secure.url becomes the payload's opener host
		assertTrue(new String(envs[0].getEnvelope(), "UTF-8").contains("127%2E0%2E0%2E1%3A8080"));
		assertTrue(envs[0].getMessageBodyText().contains(env.getAttachmentName()));
		assertEquals(BODY, text(open(envs[0].getEnvelope(), "bob-pw", false).getData()[0]));
	}

	@Test
	public void wrongPasswordAndParseOnly() throws Exception {
		byte[] env = builder("bob-pw").build().getEnvelope();
		// A wrong password is reported as status 200, not as an exception.
		assertEquals(200, open(env, "nope", false).getStatus());
		Payload p = open(env, null, true);
		assertEquals(0, p.getStatus());
		assertEquals("alice@example.com", p.getFrom());
		assertEquals("Figures", p.getSubject());
		assertEquals(2, p.getToRecipients().length);
		assertNull(p.getData());
	}

	@Test
	public void missingEnvelopeProfileIsStatus115() throws Exception {
		LocalEnvelopeBuilder b = builder("bob-pw");
		// The profile name given here does not exist in the config directory.
		b.addEnvelopeConfig(Collections.singletonMap("envelopeprofilename", "NoSuchProfile"));
		assertEquals(115, b.build().getStatus());
	}

	@Test
	public void secureReplyTokenInAnInvalidFormatWithoutKeyServerToken() throws Exception {
		LocalEnvelopeBuilder b = builder("bob-pw");
		// A malformed reply token, with no key-server token configured, does not stop an offline
		// build.
		b.addEnvelopeConfig(Collections.singletonMap("securereply.token", "not-a-token"));
		Envelope env = b.build();
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		assertEquals(BODY, text(open(env.getEnvelope(), "bob-pw", false).getData()[0]));
	}

	/** A memory limit counts the heap in use, not the heap the JVM has reserved. */
	@Test
	public void memoryLimitCountsUsedHeapNotReservedHeap() throws Exception {
		// The limit is one byte below the heap the JVM has reserved, so a check that counted
		// reserved heap would refuse the build, while used heap stays below it. The setting is
		// static, so finally puts it back to 0 for later tests.
		LocalRequest.setMaxMemoryUsage(Runtime.getRuntime().totalMemory() - 1);
		try {
			Envelope env = builder("bob-pw").build();
			assertEquals(env.getErrorMessage(), 0, env.getStatus());
		}
		finally {
			LocalRequest.setMaxMemoryUsage(0);
		}
	}

	@Test
	public void envelopePartsAndTextsMergeOnFirstUse() throws Exception {
		// The directory holds only a prolog part. The Envelope built from it substitutes ${who}
		// from the map and appends the payload after it.
		File dir = Files.createTempDirectory("env").toFile();
		Files.write(new File(dir, "prolog.html").toPath(), "<p>${who}</p>".getBytes("UTF-8"));
		com.norsarix.evp.Envelope env = new com.norsarix.evp.Envelope(dir.getPath(), EnvelopePart.TYPE_PROLOG, false);
		assertEquals("<p>Bob</p>[payload]", env.build("[payload]", Collections.singletonMap("who", "Bob")));
		// the message bar goes into the envelope as an object literal, not as a string
		assertEquals("{}", EnvelopeTextCache.getDefault().getMessageBarTextAsJS("en_US"));
	}

	static Envelope buildMime(String mime) throws Exception {
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		b.addOfflineEnvelopePassword("bob-pw");
		b.setMimeMessage(mime.getBytes("US-ASCII"));
		return b.build();
	}

	@Test
	public void htmlWithABaseTagAndAnImageWithoutSource() throws Exception {
		// The HTML has a base tag with a target and an image referenced by Content-ID; only the
		// surviving paragraph is checked after the round trip.
		Envelope env = buildMime("From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Figures\r\n"
			+ "Content-Type: multipart/related; boundary=BB\r\n\r\n--BB\r\nContent-Type: text/html; charset=US-ASCII\r\n\r\n"
			+ "<html><head><base href=\"http://example.com/d/\" target=\"_top\"></head><body><p>Hello Bob</p><img src=\"cid:pic@x\"></body></html>\r\n"
			+ "--BB\r\nContent-Type: image/png\r\nContent-ID: <pic@x>\r\nContent-Transfer-Encoding: base64\r\n\r\niVBORw0KGgo=\r\n--BB--\r\n");
		assertEquals(env.getErrorMessage(), 0, env.getStatus());
		String html = text(open(env.getEnvelope(), "bob-pw", false).getData()[0]);
		assertTrue(html, html.contains("<p>Hello Bob</p>"));
		// an envelope page with an image that has no source still opens
		html = new String(builder("bob-pw").build().getEnvelope(), "ISO-8859-1").replaceFirst("<body>", "<body><img alt=\"logo\">");
		Payload p = open(html.getBytes("ISO-8859-1"), "bob-pw", false);
		assertEquals(p.getErrorMessage(), 0, p.getStatus());
		assertEquals(BODY, text(p.getData()[0]));
	}

	@Test
	public void externalBodyUrlKeepsItsBytesWhenNotModified() throws Exception {
		final byte[] csv = "1,2,3".getBytes("US-ASCII");
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// When the request carries If-Modified-Since, the handler answers 304 with no body.
		// Otherwise it answers 200 with the CSV bytes. Last-Modified is sent on every response.
		s.createContext("/", x -> {
			x.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
			boolean cached = x.getRequestHeaders().containsKey("If-Modified-Since");
			// A length of -1 tells HttpServer that the 304 has no body.
			x.sendResponseHeaders(cached ? 304 : 200, cached ? -1 : csv.length);
			if (!cached)
				x.getResponseBody().write(csv);
			x.close();
		});
		s.start();
		try {
			Envelope env = buildMime("From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Figures\r\n"
				+ "Content-Type: multipart/mixed; boundary=BB\r\n\r\n--BB\r\nContent-Type: text/plain; charset=US-ASCII\r\n\r\nHello\r\n"
				+ "--BB\r\nContent-Type: message/external-body; access-type=URL; URL=\"http://127.0.0.1:" + s.getAddress().getPort() + "/f.csv\"\r\n\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-ID: <f@x>\r\n\r\n--BB--\r\n");
			assertEquals(env.getErrorMessage(), 0, env.getStatus());
			// The external-body part has no content of its own; its bytes must come from the URL
			// and appear as the second TOC entry.
			assertArrayEquals(csv, open(env.getEnvelope(), "bob-pw", false).getData()[1].getData());
		}
		finally {
			// Stopping with no delay frees the port even when the build or an assertion failed.
			s.stop(0);
		}
	}
}
