/*
 * Part of the stand-in for the key server: the configuration paths it serves on its HTTPS listener
 * (/keyserver/checkbce/getSign, /keyserver/checkbce/getPublicKey, /keyserver/verify.action). One
 * RSA key pair, kept in the key server's state, signs configurations (enveloped XML-DSig,
 * RSA-SHA256, C14N without comments) and is published for every account.
 */
package com.norsarix.stubs.keyserver;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Signs, publishes the key for and checks envelope configurations in their XML form. */
final class BceConfig {

	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private final XMLSignatureFactory sigs = XMLSignatureFactory.getInstance("DOM");
	private final KeyPair pair;
	private final Predicate<String> known;

	private BceConfig(KeyPair pair, Predicate<String> known) {
		this.pair = pair;
		this.known = known;
	}

	/**
	 * Puts the three paths into the key server's routes; known tells whether an address is a user.
	 * @return the signing key pair: pair, or a new one when pair is null
	 */
	static KeyPair register(Map<String, KeyServer.Endpoint> routes, KeyPair pair, Predicate<String> known) {
		try {
			if (pair == null) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				pair = g.generateKeyPair();
			}
			BceConfig b = new BceConfig(pair, known);
			routes.put("/keyserver/checkbce/getSign", b::sign);
			routes.put("/keyserver/checkbce/getPublicKey", b::publicKey);
			routes.put("/keyserver/verify.action", b::verify);
			return pair;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces any signature and ConfigSignerID by ConfigSignerID = userId and an enveloped signature. */
	private void sign(KeyServer.Call c) throws Exception {
		String user = c.encodedParam("userId"), xml = c.encodedParam("BCEConfig");
		Document d;
		try {
			d = parse(xml);
		} catch (Exception e) {
			c.status(42).put("message", "Invalid BCE configuration: " + e.getMessage());
			return;
		}
		Element root = d.getDocumentElement();
		for (NodeList l = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature"); l.getLength() > 0;)
			l.item(0).getParentNode().removeChild(l.item(0));
		for (NodeList l = root.getElementsByTagName("ConfigSignerID"); l.getLength() > 0;)
			l.item(0).getParentNode().removeChild(l.item(0));
		root.appendChild(d.createElement("ConfigSignerID")).setTextContent(user);
		Reference ref = sigs.newReference("", sigs.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(sigs.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = sigs.newSignedInfo(sigs.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				sigs.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(ref));
		sigs.newXMLSignature(si, null).sign(new DOMSignContext(pair.getPrivate(), root));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		c.status(1).putEncoded("BCEWithSignature", w.toString());
	}

	/** The signing key, the same for every account; verification is always enabled. */
	private void publicKey(KeyServer.Call c) {
		RSAPublicKey k = (RSAPublicKey) pair.getPublic();
		c.status(1).put("enabled", "true").put("publicKeyAlgo", "RSA").put("modulus", k.getModulus().toString(16))
				.put("publicExponent", k.getPublicExponent().toString(16));
	}

	/** Accepts a well-formed configuration, validly signed by this server for the sender if signed, of a known sender. */
	private void verify(KeyServer.Call c) {
		String from = c.p("senderEmail");
		int status = 1;
		String msg = "Configuration accepted";
		try {
			Document d = parse(c.p("bceConfig"));
			NodeList l = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			NodeList signer = d.getDocumentElement().getElementsByTagName("ConfigSignerID");
			if (l.getLength() > 0 && !valid(l.item(0))) {
				status = 41;
				msg = "Invalid signature";
			} else if (l.getLength() > 0 && (signer.getLength() == 0 || !signer.item(0).getTextContent().trim().equalsIgnoreCase(from))) {
				status = 41;
				msg = "Configuration signed for another sender";
			} else if (from == null || !known.test(from)) {
				status = 43;
				msg = "Unknown sender " + from;
			}
		} catch (Exception e) {
			status = 42;
			msg = "Malformed configuration: " + e.getMessage();
		}
		// LocalVerifyConfiguration reads these lines without URL decoding
		c.out.put("status", String.valueOf(status));
		c.out.put("message", msg.replaceAll("\\s+", " "));
	}

	private boolean valid(Node sig) {
		try {
			DOMValidateContext ctx = new DOMValidateContext(pair.getPublic(), sig);
			return sigs.unmarshalXMLSignature(ctx).validate(ctx);
		} catch (Exception e) {
			return false;
		}
	}

	private static Document parse(String xml) throws Exception {
		if (xml == null)
			throw new IllegalArgumentException("no configuration");
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
	}
}
