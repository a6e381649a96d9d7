/*
 * A SAX handler base that keeps a stack of open elements, each holding a copy of its attributes
 * and its accumulated character data. The final SAX callbacks push, fill and pop that stack and
 * then call the protected hooks, so subclasses get each element's full text, attributes and name
 * at once when it closes. endElement rejects an end tag that does not match the innermost open
 * element, and endDocument rejects any element still open.
 */
package com.norsarix.evp.opener;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/*
 * BaseSAXHandler.java
 */

/**
 * Helper class for simplifying a few things when using the SAX parser
 *
 */
public class BaseSAXHandler extends DefaultHandler {

	/**
	 * Holds one Element per currently open tag, innermost on top; cleared at each document start
	 * so a handler can be reused.
	 */
	private Stack elements = new Stack();

	public final void startDocument() throws SAXException {
		elements.clear();
		startDoc();
	}

	protected void startDoc() throws SAXException {
		// default does nothing
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The attributes are copied because SAX parsers may reuse the Attributes object once this
		// callback returns.
		elements.push(new Element(qName, new AttributesImpl(attributes)));
		startElement(qName, attributes);
	}

	protected void startElement(String qName, Attributes attributes) throws SAXException {
		// default does nothing
	}

	/**
	 * Text goes only to the innermost open element, so a parent's value holds its own text and
	 * whitespace but not its children's; text with no open element makes peek throw
	 * EmptyStackException.
	 */
	public final void characters(char[] ch, int start, int length) throws SAXException {
		((Element) elements.peek()).appendValue(ch, start, length);
	}

	public final void endElement(String uri, String localName, String qName) throws SAXException {
		Element e = (Element) elements.pop();
		// A mismatched name stops the parse with a SAXException instead of passing another
		// element's text to the hook.
		if (!e.getName().equals(qName))
			throw new SAXException("Unexpected element " + qName);
		endElement(e.getName(), e.getAttributes(), e.getValue());
	}

	protected void endElement(String qName, Attributes attributes, String value) throws SAXException {
		// default does nothing
	}

	public final void endDocument() throws SAXException {
		if (!elements.isEmpty())
			throw new SAXException("Missing end elements: " + elements);
		endDoc();
	}

	protected void endDoc() throws SAXException {
		// default does nothing
	}

	/**
	 * Value stays null until character data arrives, so an empty element such as an img tag
	 * reports null rather than an empty string.
	 */
	protected class Element {

		private String name;
		private Attributes attributes;
		private StringBuilder value;

		public Element(String name, Attributes attributes) {
			this.name = name;
			this.attributes = attributes;
		}

		public String getName() {
			return name;
		}

		private void appendValue(char[] ch, int start, int length) {
			if (value == null)
				value = new StringBuilder();
			// SAX may split one text run over several characters calls; appending joins the
			// pieces.
			value.append(ch, start, length);
		}

		public String getValue() {
			return value != null ? value.toString() : null;
		}

		public Attributes getAttributes() {
			return attributes;
		}

		public String toString() {
			return name + attributes.toString();
		}
	}
}
