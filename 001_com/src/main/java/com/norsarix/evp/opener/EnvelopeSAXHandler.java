/*
 * Collects data from a rendered message HTML page as the SAX parse goes through it. It reassembles
 * a payload split over img tags, reads name/value inputs from GET forms, parses password field
 * data out of a script block, and gathers to/cc recipients, subject and from. Results build up in
 * the instance fields, which startDoc clears, and after parsing getEnvelopePayload merges them
 * into one EnvelopePayload.
 */
package com.norsarix.evp.opener;

import com.norsarix.util.EmailAddressUtils;
import com.norsarix.util.JavaScript;
import com.norsarix.util.QueryStringMap;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * EnvelopeSAXHandler.java
 *
 */

/**
 * Pulls out the payload information during parsing of a rendered message HTML file,
 * along with form values, password fields and the to/cc, from and subject fields.
 *
 */
public class EnvelopeSAXHandler extends BaseSAXHandler {

	private static final Logger log = Logger.getLogger(EnvelopeSAXHandler.class);

	/**
	 * Lazily matches from {'attrs to the first }], so script text like [{'attrs':{a:1}}] yields
	 * {'attrs':{a:1}}] as the whole match.
	 */
	private static final Pattern fieldDataPattern = Pattern.compile("\\{'attrs(.*?)\\}\\]", Pattern.DOTALL);

	/**
	 * Next payload chunk number expected; chunks must arrive as 0, 1, 2 and so on.
	 */
	private int payloadImgIndex = 0;
	private StringBuilder payloadImage = new StringBuilder();
	/**
	 * True only while inside a form whose method is GET; only then are input values collected.
	 */
	private boolean formMethodGET = false;

	private String selectElementID = null;

	// these accumulate to/cc values
	private List toList = null;
	private List ccList = null;
	/**
	 * Points at whichever of toList or ccList the recipient select options are currently filling,
	 * or null to skip options.
	 */
	private List recipientList = null;
	
	/**
	 * Collected name/value pairs that are later copied over the payload's field map.
	 */
	private Map payloadValues = new HashMap();
		

	// used when parsing out forwardable email info fields
	private StringBuilder spanElementValue = null;

	protected void startDoc() throws SAXException {
		payloadImgIndex = 0;
		payloadImage.setLength(0);
		formMethodGET = false;

		selectElementID = null;

		toList = null;
		ccList = null;
		recipientList = null;
		
		payloadValues.clear();
		
		spanElementValue = null;
	}

	protected void startElement(String qName, Attributes attributes)
			throws SAXException {

		if (qName.equals("form")) {
			String method = attributes.getValue("method");
			if (method != null && method.equalsIgnoreCase("get")) {
				formMethodGET = true;
			}
		} else if (qName.equals("select")) {
			String id = attributes.getValue("id");
			if (id != null) {
				selectElementID = id;
			}
		} else if (qName.equals("span")) {
			String spanId = attributes.getValue("id");
			// A non-null builder marks that a span with an id starting with email is open and its
			// text is being gathered.
			if (spanId != null && spanId.startsWith("email")) 
				spanElementValue = new StringBuilder();
		}
	}

	protected void endElement(String qName, Attributes attributes, String value)
			throws SAXException {

		// While such a span is open, the text of each element that closes is added, so nested
		// elements' text comes before the span's own direct text.
		if (spanElementValue != null && value != null) {
			spanElementValue.append(value);
		}
		
		if (qName.equals("script")) {
			if (value != null) {
				Matcher m = fieldDataPattern.matcher(value);
				if (m.find()) {
					try {
						// The leading [ lost by the match is restored so the text parses as an
						// array literal.
						String fieldStr = "[" + m.group(0);
						Object[] fields = (Object[]) JavaScript.javaScriptToObject(fieldStr);
						payloadValues.put("fields", fields);
					} catch (Exception e) {
						log.warn("Failed to parse password fields");
						log.debug("Exception was:", e);
					}
				}
			}
		} else if (qName.equals("form")) {
			formMethodGET = false;
		} else if (qName.equals("select")) {
			selectElementID = null;
		} else if (qName.equals("input")) {
			if (formMethodGET) {
				String name = attributes.getValue("name");
				String val = attributes.getValue("value");
				if (name != null && val != null) {
					payloadValues.put(name, val);
				}
			}
		} else if (qName.equals("img")) {
			String imgSrc = attributes.getValue("src");
			// For src ?p=0&d=abc the part after ? is read as a query string; chunk 0 is accepted
			// when the index is 0, and d is appended.
			if (imgSrc != null && imgSrc.startsWith("?p=")) {
				Map map = new QueryStringMap(imgSrc.substring(1));
				if (map.get("p").equals(Integer.toString(payloadImgIndex))) {
					payloadImgIndex ++;
					payloadImage.append(map.get("d"));
				} else {
					// An out-of-order chunk is skipped, and the index does not advance, so after 0
					// then 2 every later chunk is also rejected until 1 arrives.
					log.error("Error: Payload out of order");
				}
			}
		} else {
				
			if (qName.equals("option")) {
				if (selectElementID != null) {
					if (selectElementID.equals("toSelect")) {
						String optionValue = attributes.getValue("value");
						// Option values beginning with _ are markers: _to and _cc each start a new
						// list, and any other marker stops collecting.
						if (optionValue.startsWith("_")) {
							if (optionValue.equals("_to")) {
								recipientList = toList = new Vector();
							}
							else if (optionValue.equals("_cc")) {
								recipientList = ccList = new Vector();
							}
							else {
								recipientList = null;
							}
						} else if (recipientList != null) {
							try {
								// Only values that parse as an email address are kept; the parsed
								// result is discarded.
								EmailAddressUtils.parseAddress(optionValue, 0);
								recipientList.add(optionValue);
							}
							catch (AddressException ae) {
								log.info("Ignoring invalid email address \"" + optionValue + "\"", ae);
							}					
						}
					}
				}
			} else if (qName.equals("span")) {
				String spanId = attributes.getValue("id");
				if (spanId != null && spanId.startsWith("email")) {
					String emailValue = spanElementValue.toString();					
					if (spanId.equals("emailSubject")) {
						payloadValues.put("subject", emailValue);
					} else if (spanId.equals("emailFrom")) {
						payloadValues.put("from", emailValue);
					} else if (spanId.equals("emailTo")) {
						// A list already built from the recipient select is kept; the span text is
						// used only when none exists.
						if (toList == null) {
							toList = parseRecipients(emailValue);
						}
					} else if (spanId.equals("emailCC")) {
						if (ccList == null) {
							ccList = parseRecipients(emailValue);
						}						
					}
					
					spanElementValue = null;
				}				
			}
		}
	}
	
	
	/**
	 * Returns null, not an empty list, when the text has no addresses or cannot be parsed.
	 */
	private List parseRecipients(String recipients){
		List list = null;
		try {
			InternetAddress[] addrs = EmailAddressUtils.parseAddresses(recipients, false, 0);
			if (addrs != null && addrs.length > 0) {
				String[] recips = EmailAddressUtils.toStringArray(addrs, false);
				list = new Vector(Arrays.asList(recips));
			}
		} catch (AddressException e) {
			log.debug("Unable to parse \"" + recipients + "\".");
		}		
		return list;
	}
	

	private Map getPayloadImage() {
		try {
			return (Map) JavaScript.javaScriptToObject(payloadImage.toString());
		}
		catch (ParseException e) {
			log.warn("Error while parsing JSON payload: ", e);
			// Returning null makes the EnvelopePayload constructor start from an empty map.
			return null;
		}
	}
	

	/**
	 * Always returns a payload instance, even if no payload was found.
	 * Callers need to handle an empty payload.
	 */
	public EnvelopePayload getEnvelopePayload() {
		// The payload's flags and algorithm settings are normalized from the image payload only,
		// in the constructor; the form and span values are added afterwards and override entries
		// with the same key.
		EnvelopePayload payload = new EnvelopePayload(getPayloadImage());
		payload.getFieldMap().putAll(payloadValues);
		payload.setToList(toList);
		payload.setCCList(ccList);
		return payload;
	}
}
// END
