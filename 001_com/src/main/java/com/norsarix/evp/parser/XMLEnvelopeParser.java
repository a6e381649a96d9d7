package com.norsarix.evp.parser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML form of an envelope configuration. Like connections.xml, the root element's name is
 * free and each element directly under it is one property: the element name is the key and its
 * trimmed text the value, so
 * <pre>
 * &lt;envelopeconfig&gt;
 *     &lt;accountid&gt;1234&lt;/accountid&gt;
 *     &lt;external.secure.url&gt;https://127.0.0.1:8443&lt;/external.secure.url&gt;
 * &lt;/envelopeconfig&gt;
 * </pre>
 * gives the same properties as the lines "accountid=1234" and "external.secure.url=..." of the
 * .properties form. Elements in a namespace, such as an enveloped XML-DSig Signature, are not
 * properties.
 */
public class XMLEnvelopeParser extends PropertyEnvelopeParser {

    /** XPath of the account id, for a namespace-aware DOM of the configuration. */
    public static final String XPATH_ACCTID = "/*/accountid";

    private Properties props;

    /**
     * Parses the file, reporting to the given handler. Input that is not XML throws SAXException.
     */
    public XMLEnvelopeParser(File file, ErrorHandler handler) throws ParserConfigurationException, SAXException, IOException {
        this(parse(new InputSource(file.toURI().toASCIIString()), handler));
    }

    /**
     * Parses the XML text. Input that is not XML throws SAXException.
     */
    public XMLEnvelopeParser(String xml) throws ParserConfigurationException, SAXException, IOException {
        this(parse(new InputSource(new StringReader(xml)), new DefaultHandler()));
    }

    private XMLEnvelopeParser(Properties props) {
        super(props);
        this.props = props;
    }

    /**
     * The flat key/value configuration read from the XML.
     */
    public Properties toProperties() {
        return props;
    }

    private static Properties parse(InputSource in, ErrorHandler handler) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware, so the Signature element is told apart by its namespace
        factory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(handler);
        Properties p = new Properties();
        for (Node n = builder.parse(in).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNamespaceURI() == null)
                p.setProperty(n.getLocalName(), n.getTextContent().trim());
        }
        return p;
    }
}
