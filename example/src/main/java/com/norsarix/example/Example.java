package com.norsarix.example;

import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.EnvelopeBuilder;
import com.norsarix.sdk.envelope.EnvelopeDecrypter;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;
import com.norsarix.sdk.envelope.remote.RemoteEnvelopeBuilder;
import com.norsarix.sdk.envelope.remote.RemoteEnvelopeDecrypter;
import com.norsarix.sdk.token.ActivateKey;
import com.norsarix.sdk.token.DataToken;
import com.norsarix.sdk.token.local.LocalActivateKey;
import com.norsarix.sdk.token.remote.RemoteActivateKey;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A caller's part: configure the SDK, build an envelope for two recipients from a small MIME
 * message, open it again as one of them and print what it holds.
 * <p>
 * Usage: Example [config dir] [offline | registered KEY | remote HOST:PORT [KEY]], default "config"
 * and offline. An offline envelope is opened with a password of its own, no key server is asked.
 * A registered one is built in token mode through the key server named in the envelope configuration
 * and opened with the recipient's key-server password; KEY is an activation key the key server knows
 * (it is used up, and the token it gives is printed) or such a token, "data@...". "remote" does the same
 * through the SDK daemon at HOST:PORT (registered with KEY, offline without).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		int i = args.length > 0 && !args[0].matches("offline|registered|remote") ? 1 : 0;
		String config = i > 0 ? args[0] : "config";
		String mode = args.length > i ? args[i] : "offline";
		LocalConfig.configureLogging(config);
		LocalConfig.setConfigPath(config);
		// The envelope configuration goes as content, so a daemon on another host gets it too
		String content = new String(Files.readAllBytes(new File(config, "envelopeconfig.properties").toPath()), "UTF-8");
		if (mode.equals("remote")) {
			String[] host = args[i + 1].split(":");
			try (Socket s = new Socket(host[0], Integer.parseInt(host[1]))) {
				run(new RemoteActivateKey(s), new RemoteEnvelopeBuilder(s), new RemoteEnvelopeDecrypter(s), content,
					args.length > i + 2 ? args[i + 2] : null);
			}
		} else
			run(new LocalActivateKey(), new LocalEnvelopeBuilder(), new LocalEnvelopeDecrypter(), content,
				mode.equals("registered") ? args[i + 1] : null);
	}

	/** Builds and opens one envelope: registered in token mode when a key is given, offline otherwise. */
	static void run(ActivateKey activator, EnvelopeBuilder builder, EnvelopeDecrypter decrypter, String envelopeConfig, String key)
			throws Exception {
		if (key != null && !key.startsWith("data@")) {
			activator.start();
			activator.setEnvelopeConfigContent(envelopeConfig);
			activator.setClientType("example");
			activator.setActivationKey(key);
			activator.addAccountAdminEmail("alice@example.com");
			DataToken token = activator.activate();
			if (token.getStatus() != 0)
				throw new IllegalStateException("activation failed: " + token.getStatus() + " " + token.getErrorMessage());
			key = "data@" + token.getToken();
			System.out.println("Activated, token for later runs: " + key);
		}

		builder.start();
		builder.setEnvelopeConfigContent(key == null ? envelopeConfig : envelopeConfig + "\nkeyserver.token=" + key + "\n");
		builder.setClientType("example");
		if (key == null) {
			builder.addOfflineEnvelopePassword("bob's password");
			builder.addOfflineEnvelopePassword("carol's password");
		}
		builder.setMimeMessage(("From: alice@example.com\r\n"
			+ "To: bob@example.com, carol@example.com\r\n"
			+ "Subject: Quarterly figures\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
			+ "Hello Bob and Carol, the figures are attached in spirit.\r\n").getBytes("UTF-8"));
		Envelope envelope = builder.build();
		if (envelope.getStatus() != 0)
			throw new IllegalStateException("build failed: " + envelope.getStatus() + " " + envelope.getErrorMessage());
		System.out.println("Built " + (key == null ? "offline " : "registered ") + envelope.getAttachmentName() + ", "
			+ envelope.getEnvelope().length + " bytes of " + envelope.getContentType());

		// Open it as Bob: with the envelope's own password, or his key-server account's
		decrypter.start();
		decrypter.setEnvelopeConfigContent(envelopeConfig);
		decrypter.setClientType("example");
		decrypter.setEnvelope(envelope.getEnvelope());
		decrypter.setRecipient("bob@example.com");
		decrypter.setPassword(key == null ? "bob's password" : "bob-pw");
		Payload payload = decrypter.decrypt();
		if (payload.getStatus() != 0)
			throw new IllegalStateException("open failed: " + payload.getStatus() + " " + payload.getErrorMessage());
		TOC[] toc = payload.getData();
		for (int i = 0; i < toc.length; i++)
			System.out.println("TOC " + i + ": " + toc[i].getFileName() + " (type " + toc[i].getType() + ", " + toc[i].getData().length + " bytes)");
		System.out.println("Payload:");
		System.out.println(new String(toc[0].getData(), toc[0].getEncoding() != null ? toc[0].getEncoding() : "UTF-8"));
	}
}
