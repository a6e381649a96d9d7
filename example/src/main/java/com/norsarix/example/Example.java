package com.norsarix.example;

import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;

import java.io.File;

/**
 * A caller's part: configure the SDK, build an envelope for two recipients from a small MIME
 * message, open it again as one of them and print what it holds.
 * <p>
 * Usage: Example [config dir], default "config".
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String config = args.length > 0 ? args[0] : "config";
		LocalConfig.configureLogging(config);
		LocalConfig.setConfigPath(config);

		String mime = "From: alice@example.com\r\n"
			+ "To: bob@example.com, carol@example.com\r\n"
			+ "Subject: Quarterly figures\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
			+ "Hello Bob and Carol, the figures are attached in spirit.\r\n";

		// Offline envelope: each recipient opens it with a password, no key server is asked
		LocalEnvelopeBuilder builder = new LocalEnvelopeBuilder();
		builder.start();
		builder.setEnvelopeConfigFile(new File(config, "envelopeconfig.properties").getPath());
		builder.addOfflineEnvelopePassword("bob's password");
		builder.addOfflineEnvelopePassword("carol's password");
		builder.setMimeMessage(mime.getBytes("UTF-8"));
		Envelope envelope = builder.build();
		if (envelope.getStatus() != 0)
			throw new IllegalStateException("build failed: " + envelope.getStatus() + " " + envelope.getErrorMessage());
		System.out.println("Built " + envelope.getAttachmentName() + ", " + envelope.getEnvelope().length + " bytes of "
			+ envelope.getContentType());

		// Open it as Carol
		LocalEnvelopeDecrypter decrypter = new LocalEnvelopeDecrypter();
		decrypter.start();
		decrypter.setEnvelope(envelope.getEnvelope());
		decrypter.setPassword("carol's password");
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
