/*
 * Checks the envelope configuration parser. The XML form must yield the same Properties as the
 * equivalent .properties text, whether it is read from a file or a string. Text that is not XML
 * must be rejected with a SAXException. The parser's account-id XPath expression must find its
 * value in a namespace-aware DOM, and locale names split by a character reference must come
 * through whole. XML and PROPS are two forms of one configuration.
 */
package com.norsarix.evp.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norsarix.sdk.common.SupportedLocales;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLEnvelopeParserTest {

    /**
     * Holds a URL with surrounding spaces, an empty element and a namespaced signature block. The
     * expected properties have the URL trimmed, the empty element as an empty value and no
     * signature entry. So the equality check shows that the parser trims text, keeps empty
     * elements and leaves the signature out.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n<envelopeconfig>\n"
            + "  <accountid>1234</accountid>\n"
            + "  <external.secure.url> https://127.0.0.1:8443 </external.secure.url>\n"
            + "  <ConfigSignerID>signer@example.com</ConfigSignerID>\n"
            + "  <prefix/>\n"
            + "  <ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignatureValue>AA==</ds:SignatureValue></ds:Signature>\n"
            + "</envelopeconfig>\n";

    static final String PROPS = "accountid=1234\nexternal.secure.url=https://127.0.0.1:8443\n"
            + "ConfigSignerID=signer@example.com\nprefix=\n";

    /** The XML form gives the same properties as the .properties form, from a file or a string. */
    @Test
    public void xmlGivesSamePropertiesAsPropertiesText() throws Exception {
        Properties expected = new Properties();
        expected.load(new StringReader(PROPS));
        // The file is deleted in finally, so a failing assertion does not leave it behind.
        File f = File.createTempFile("envconfig", ".xml");
        try {
            Files.write(f.toPath(), XML.getBytes("UTF-8"));
            assertEquals(expected, new XMLEnvelopeParser(f, new DefaultHandler()).toProperties());
        }
        finally {
            f.delete();
        }
        assertEquals(expected, new XMLEnvelopeParser(XML).toProperties());
    }

    /** .properties text is not XML: SAXException is what makes SDKPropertiesCache fall back to Properties.load. */
    @Test
    public void propertiesTextThrowsSAXException() throws Exception {
        try {
            // Construction alone must throw; reaching fail() means the properties text was
            // accepted as XML.
            new XMLEnvelopeParser(PROPS);
            fail();
        }
        catch (SAXException expected) {}
    }

    /** XPATH_ACCTID finds the account id the way LocalVerifyBceConfigRequest evaluates it. */
    @Test
    public void xpathFindsAccountId() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The document is parsed namespace-aware, like the request that evaluates XPATH_ACCTID, so
        // the expression is checked against the same kind of DOM.
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")));
        assertEquals("1234", XPathFactory.newInstance().newXPath().evaluate(XMLEnvelopeParser.XPATH_ACCTID, doc));
    }

    /** Text split by a character reference reaches the handler in several chunks and is kept whole. */
    @Test
    public void supportedLocalesKeepNamesSplitByACharacterReference() throws Exception {
        File f = File.createTempFile("Locales", ".xml");
        try {
            Files.write(f.toPath(), ("<locales><locale><value>fr_FR</value><display>French</display>"
                + "<displayNative>Fran&#231;ais</displayNative></locale></locales>").getBytes("UTF-8"));
            assertEquals(Collections.singletonMap("fr_FR", "Fran\u00e7ais"), SupportedLocales.getSupportedLocales(f).getLocalesInNative());
        }
        finally {
            f.delete();
        }
    }
}
