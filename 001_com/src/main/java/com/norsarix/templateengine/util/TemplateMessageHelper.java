package com.norsarix.templateengine.util;

import com.norsarix.evp.builder.EnvelopeContentBuilder;
import com.norsarix.evp.builder.TOC;
import com.norsarix.templateengine.TemplateEngine;
import com.norsarix.util.FileUtils;
import com.norsarix.util.StringConversion;
import com.norsarix.util.URLCode;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 	TemplateMessageHelper provides an interface (to the TemplateEngine object)
	supporting localisation/internationalisation, onDemand message generation,
	web encoding of various variables such as 'toc-file'.

	This Helper class should not be required in most cases, but designed to ease
	string substitution of a message with message variables.


	@todo: enable composite objects to be encoded (recursively)
 */
public class TemplateMessageHelper {
	private static final String ident = "$Id: TemplateMessageHelper.java,v 1.7 2015-03-19 03:39:03 cbrown Exp $"; 
	
	/**
	 * The default encoding used to read and write template documents.
	 */
	public static final String LATIN_1 = "ISO-8859-1";

	/*	Private methods, hide constructor
	*/
	private TemplateMessageHelper() {
	}

	/**
	 *	Constructor
	 *
 	 *	@param templateParameters	Singular structured object that houses all
	 *						the parameters (HTML/Text), the template file,
	 *						the template type and the encoding.
	 */
	public TemplateMessageHelper(TemplateParameters templateParameters)
			throws Exception {
		load(templateParameters.templateFile, templateParameters.mimeType,
				templateParameters.templateType, templateParameters.encoding);
	}
	
	/**
	 *	Constructor
	 *
	 *	@param String TemplateName	Full path/directory of the template
	 *        String MimeType		Content mime-type
	 *	      String Template Type	The template type
	 */
	public TemplateMessageHelper(String TemplateName, String MIMEType, String TemplateType)
			throws Exception {
		load(TemplateName, MIMEType, TemplateType, LATIN_1);
	}

	/**
	 *	Constructor
	 *
	 *	@param String TemplateName	Full path/directory of the template
	 *        String MimeType		Content mime-type
	 *	      String Template Type	The template type
	 *	      String Encoding		The encoding used to read/write template documents 
	 */
	public TemplateMessageHelper(String TemplateName, String MIMEType, String TemplateType, String encoding)
			throws Exception {
		load(TemplateName, MIMEType, TemplateType, encoding);
	}

	/**
	 *	Constructor
	 *
	 *	@param String TemplateName	Full path/directory of the template
	 *        String MimeType		Content mime-type
	 */
	public TemplateMessageHelper(String TemplateName, String MIMEType)
			throws Exception {
		load(TemplateName, MIMEType, "postx", LATIN_1);
	}

	/**
	 *	Constructor
	 *
	 *	@param String TemplateName	Full path/directory of the template
	 *	
	 */
	public TemplateMessageHelper(String TemplateName)
			throws Exception {
		load(TemplateName, "text/plain", "postx", LATIN_1);
	}

	private void load(String TemplateName, String MIMEType, String TemplateType, String encoding)
			throws Exception {
		m_templateFile = TemplateName;
		m_mimeType = MIMEType;	
		m_templateType = TemplateType;

		File file = new File(m_templateFile).getAbsoluteFile(); 
		String rootDir = file.getParent();
		if(rootDir == null)
			return;

		//	Ensure we be pointing into the root of the local directory
		if(rootDir.endsWith(File.separator) == false)
			rootDir += File.separator;

		String filename = file.getName();

		// Scans rootDir and its subdirectories for this file name, building one engine per locale
		// directory.
		m_templateEngineHelper = new FileTemplateEngineHelper(rootDir, filename, TemplateType, encoding);
	}

	public String getMimeType() {
		return m_mimeType;
	}

	public String getTemplateType() {
		return m_templateType;
	}

	/**
	 	Encodes the input of type 'val' using either the HTMLEscape
		or URLCode objects.
	 */
	private Object encode(Object val, int type) {
		//	Vector and ArrayList are homogeneous types
		if(	val instanceof Vector ||
			val instanceof ArrayList ||
			val instanceof LinkedList) {
			// The result has the same concrete list class as the input, which the casts in
			// getPersonalizedMessage depend on. Only String elements are encoded.
			List l_val = (List)val;
			List encoded_val = null;

			int size = l_val.size();

			if(val instanceof Vector) 
				encoded_val = new Vector(size);
			else if(val instanceof ArrayList)
				encoded_val = new ArrayList(size);
			else if(val instanceof LinkedList)
				encoded_val = new LinkedList();

			for(int i=0; i<size; i++) {
				Object v = l_val.get(i);

				if(v instanceof String) {
					String v1 = (String)v;

					switch(type) {
					case URL_ENCODE:
						encoded_val.add(URLCode.encode(v1));
						break;
					case HTML_ESCAPE:
						encoded_val.add(StringConversion.HTMLEscape(v1));
						break;
					}
				}
			}
			return encoded_val;
		} else if(val instanceof String[]) {
			String[] l_val = (String[])val;
			String[] encoded_val = new String[l_val.length];

			for(int i=0; i<l_val.length; i++) {
				switch(type) {
				case URL_ENCODE:
					encoded_val[i] = URLCode.encode(l_val[i]);
					break;
				case HTML_ESCAPE:
					encoded_val[i] = StringConversion.HTMLEscape(l_val[i]);
					break;
				}
			}
			return encoded_val;
		} else if(val instanceof String) {
			switch(type) {
			case URL_ENCODE: 
				return URLCode.encode((String)val);
			case HTML_ESCAPE:
				return StringConversion.HTMLEscape((String)val);
			}
		}
		// Other types, including null and other List classes, give null, and the caller then keeps
		// the original value.
		return null;
	}
						
	/**
	 	A helper method to perform certain operations on 
		a message's attachments.
	 */
	private void getMessageAttachments(Map variableMap, Collection toc, String t_name) throws Exception {
		Vector attachments = new Vector();
		Vector html_attachments = new Vector();

		Vector url_attachments = new Vector();
		String filename, extension, base, encFileName, newName, mimeType;
		int extIndex;

		Iterator it = toc.iterator();

		// Skipped entries do not advance the counter, so generic names follow the position among
		// kept entries, e.g. "attachment3".
		int attachmentNo = 1;
		while(it.hasNext()) {
			TOC t = (TOC)it.next();

			//	skip entries carrying flag 0x10
			if((t.getFlags() & 0x10) != 0) {
				continue;
			}

			// use the original filename if it exists, else the filename in toc,
			//	else use a generic name - attachmentXX
			if((filename = t.getOrigFileName()) == null) {
				filename = t.getFileName();
				if(filename == null) {
					filename = "attachment" + attachmentNo + EnvelopeContentBuilder.calculateFileNameExt(t);
				}
			}
			attachments.add(filename);
			
			// attachments and html_attachments grow together, so index i refers to the same entry
			// in both.
			String html_attach = StringConversion.HTMLEscape(filename);
			html_attachments.add(html_attach);

			// prefer the filename in toc for the url form, if it exists
			if(t.getFileName() != null) {
				filename = t.getFileName();
			}

			if((newName = FileUtils.sanitizeName(filename)) != null) {
				filename = newName;
			}
			
			// Split filename into base and extension
			extIndex = filename.lastIndexOf('.');
			
			// With no extension, message/rfc822 content gets ".eml". A missing content type counts
			// as "".
			if (extIndex < 0) {
				TOC.ContentType contentType = t.getContentType();
				mimeType = contentType  != null ? contentType.getMimeType() : "";
				
				if(mimeType.equalsIgnoreCase("message/rfc822")) {
					extension = ".eml";
				} else {
					extension = "";
				}
				base = filename;
			} else {			
				extension = filename.substring(extIndex);
				base = filename.substring(0, extIndex);
			}

			// Ensure that the encoded filename is unique in the attachment list
			int index = 0;
			// Names are compared after URL encoding. Two "report.pdf" entries become "report.pdf"
			// and "report1.pdf", and a third becomes "report2.pdf".
			while(true) {
				filename = base + (
					index==0 ? "" : Integer.toString(index)
				)+extension;
				encFileName = URLCode.encode(filename);
				if(url_attachments.contains(encFileName) == false) {
					break;
				}
				index++;
			}
			// The unique name is written back into the caller's TOC entry.
			t.setFileName(filename);
			url_attachments.add(encFileName);			

			attachmentNo++;
		}		

		variableMap.put(t_name, attachments);

		variableMap.put("enc-url-"+t_name, url_attachments);
		variableMap.put("enc-html-"+t_name, html_attachments);
	}

	/**
	 * 	Generate a personalised/localised message via the
	 *	template specified during construction.
	 *
	 *	@param variableMap	Map of variables (object) used to encode/escape where appropriate
	 *	@param loc	Localisation setting required to assist in determining the correct
	 *			template to use
	 *
	 *	@return String  The populated message	
	 */
	public String getPersonalizedMessage(Map variableMap, Locale loc)
			throws Exception {
		Map map = variableMap;
			
		// Locale("en","US") gives "./en/US/". Empty parts are left out, down to "./" for an empty
		// locale.
		String localeDir = "." .concat(File.separator);

		if(loc.getLanguage().length() > 0) {
			localeDir = localeDir.concat(loc.getLanguage());
			localeDir = localeDir.concat(File.separator);
		}
		if(loc.getCountry().length() > 0) {
			localeDir = localeDir.concat(loc.getCountry());		
			localeDir = localeDir.concat(File.separator);
		}

		if(loc.getVariant().length() > 0) {
			localeDir = localeDir.concat(loc.getVariant());		
			localeDir = localeDir.concat(File.separator);
		}

		//	Encode the variables if this is a html template
		if(m_mimeType.indexOf("html") != -1 || m_mimeType.indexOf("htm") != -1) {
			// Encoding runs only for MIME types containing "htm", e.g. text/html. Other types pass
			// variableMap to the engine unchanged.
			int attachmentNo = 1;

			// The loop reads the caller's map while writing a copy. This leaves variableMap
			// unchanged and avoids modifying the map being iterated when enc- and raw- entries are
			// added.
			map = new HashMap(variableMap);
        	for (Iterator it=variableMap.keySet().iterator(); it.hasNext();){
				String vName = (String)it.next();
				Object val = variableMap.get(vName);
				Object encoded_val = null;

				//	toc-xxxx variables produce the attachment lists,
				//	including their enc-url-xxxx and enc-html-xxxx forms
				if(vName.startsWith("toc-")) {
					// Adds three parallel lists to the copy: the bare name (without "toc-"),
					// enc-url- and enc-html-. Their values are already encoded, and since the loop
					// walks the original keys they are not encoded again. These calls also rename
					// the TOC entries themselves.
					getMessageAttachments(map, (Collection)val, vName.substring(4));
				}
					
				//	Determine and perform encode/escape operation on the data
				if(vName.toLowerCase().startsWith("enc-url-")) {
					encoded_val = encode(val, URL_ENCODE); 
				} else if(vName.toLowerCase().startsWith("enc-html-")) {
					encoded_val = encode(val, HTML_ESCAPE);
				}

				//	Replace the un-encoded variable with its encoded counterpart
				if(encoded_val != null) {
					if(val instanceof Vector) {
						map.put(vName, (Vector)encoded_val);
					} else if(val instanceof ArrayList) {
						map.put(vName, (ArrayList)encoded_val);
					} else if(val instanceof LinkedList) {
						map.put(vName, (LinkedList)encoded_val);
					} else if(val instanceof String[]) {
						map.put(vName, (String[])encoded_val);
					} else if(val instanceof String) 
						map.put(vName, (String)encoded_val);
					
					// Skips the general escaping below, so encoded values are not escaped twice.
					continue;
				} 

				/**
					@todo	We could safely escape all html messages and only use a cmd option
						to disable user-templates escaping its string values for html. Then
						for string buffers, we provide a more powerful method to get raw unescaped
						values out of velocity with tags such as <raw>.

						Revisit: We have not considered the value <val> being an 'array' or other
						composite data type.
				 */

				//	If not one of the enc-url-xx or enc-html-xx than we apply the HTML escaping
				//	to the string value.
				if(val != null && val instanceof String) {
					//	Prefix the 'subject' value with raw- to enable user-templates to 
					//	access unescaped subject values.
					if(vName.equals("subject"))
						map.put("raw-"+vName, val);

					//	Escape the string for possible HTML unsafe characters
					if(vName.startsWith("raw-") == false) {
						// Keys starting with raw- keep their value unescaped, including the
						// raw-subject copy made above. Every other String value is replaced by its
						// escaped form.
						map.put(vName, StringConversion.HTMLEscape(((String)val), false));
					}
				}
			}
		}

		//	Function finds the template engine closest to the localised
		//	message
		TemplateEngine te = m_templateEngineHelper.getHighestTEObject(localeDir);

		// No template was found in the locale directory or any parent up to the root.
		if(te == null)
			return null;

		Writer writer = new StringWriter();
			// No iterator map is passed.
			te.mergeTemplateData(map, null, writer);
		return writer.toString();
	}

	/*	MimeType		[text/plain, text/html, ..]
		TemplateType	[postx, velocity, newvelocity, ...] 
		TemplateFile	e.g. [userMSG.drl]	
	 */
	private String m_templateFile		= "";
	private String m_mimeType			= "text/plain";
	private String m_templateType 		= "postx";

	private FileTemplateEngineHelper m_templateEngineHelper;

	/*	Encode/escape view of the object
	 */
	private final static int URL_ENCODE 	= 1;
	/**
	 * These values only select the branch inside encode.
	 */
	private final static int HTML_ESCAPE	= 2;
}
