/*
 * Gathers form data from a parsed markup document into two maps: hidden input fields keyed by
 * name, and span text keyed by a label taken from an earlier inputLabel span. startDoc empties
 * both maps and the pending label, so one handler can be reused for each document. The getters
 * return the live maps held in the fields.
 */
package com.norsarix.evp.opener;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MessageBarSAXHandler extends BaseSAXHandler {
	/**
	 * Label waiting for the next inputText span. An inputLabel span sets it and it is cleared once
	 * used, so an inputText span with no pending label is ignored, and a second label replaces an
	 * unused first one.
	 */
	private String spanClassAttributeInputlabel = null;
    private Map spanFields = new HashMap();
    private Map hiddenFields = new HashMap();
    private static final String messageBar = "messageBar";

	protected void startDoc() throws SAXException {
        spanClassAttributeInputlabel = null;
        spanFields.clear();
        hiddenFields.clear();
    }
    
	protected void startElement(String qName, Attributes attributes) throws SAXException {
        if (qName.equals("input")) {
            String attributeType = attributes.getValue("type");
            if (attributeType != null && attributeType.equalsIgnoreCase("hidden")) {
                String name = attributes.getValue("name");
                String value = attributes.getValue("value");
                if (name != null && value != null) {
                	// A repeated name keeps the last value seen.
                	hiddenFields.put(name, value);
                }
            }
        }
    }
    
    private static final int messageBarLength = messageBar.length();
	protected void endElement(String qName, Attributes attributes, String value) throws SAXException {
		if (qName.equals("span") && value != null) {
			String spanClassAttribute = attributes.getValue("class");
			if (spanClassAttribute != null) {
				if (spanClassAttribute.equals("inputLabel")) {
					String id = attributes.getValue("id");
					// A label id such as messageBarSubject yields the key Subject: (the prefix is
					// cut off and a colon added); any other label uses the span's own text as the
					// key.
					if (id != null && id.startsWith(messageBar))
						spanClassAttributeInputlabel = id.substring(messageBarLength) + ":";
					else
						spanClassAttributeInputlabel = value;
				} else if (spanClassAttribute.equals("inputText")) {
					if (spanClassAttributeInputlabel != null) {
						spanFields.put(spanClassAttributeInputlabel, value);
						spanClassAttributeInputlabel = null;
					}
				}
			}
		}
	}
	
	public Map getHiddenFields() {
		return hiddenFields;
	}
	
	public Map getSpanFields() {
		return spanFields;
	}
}
