package com.norsarix.templateengine.util;

/**	TemplateParameter
 *
 *	Provides a simple and compact way of passing the parameters to the 
 *	TemplateMessageHelper.
 *
 *	@todo: Use virtual accessors, if necessary, to permit better field
 *		validation
 */
public class TemplateParameters {
	
	/**
	 * The default encoding used to read and write template documents.
	 */
	public static final String LATIN_1 = "ISO-8859-1";

	/**
	 * Hidden so every instance is built through a constructor that sets all four fields.
	 */
	private TemplateParameters() {}

	/*	Constructor
	 */
	public TemplateParameters(String TemplateName, String MIMEType, String TemplateType, String Encoding) {
		templateFile = TemplateName;
		mimeType = MIMEType;
		templateType = TemplateType;
		encoding = Encoding;
	}

	/*
 	 *	Constructor
	 */
	public TemplateParameters(String TemplateName, String MIMEType, String TemplateType) {
		this(TemplateName, MIMEType, TemplateType, LATIN_1);
	}

	public TemplateParameters(String TemplateName, String MIMEType) {
		// The defaults match TemplateMessageHelper: "text/plain", "postx" and LATIN_1.
		this(TemplateName, MIMEType, "postx");
	}

	public TemplateParameters(String TemplateName) {
		this(TemplateName, "text/plain");
	}

	/*	public Access
	 */
	public String templateFile;
	/**
	 * TemplateMessageHelper reads these fields directly, so changes made before it is constructed
	 * take effect.
	 */
	public String mimeType;
	public String templateType;
	public String encoding;
}
