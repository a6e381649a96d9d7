package com.norsarix.templateengine.postxtemplate;

import com.norsarix.templateengine.MethodNotImplementedException;
import com.norsarix.templateengine.TemplateEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

/**
 * An implementation of a template engine to handle PostX templates.
 */
public class PostXTemplate extends TemplateEngine {
	
	public static final String Ident = "$Id: PostXTemplate.java,v 1.2 2008-06-20 23:14:32 asmith Exp $";
	
	private FastTemplate fastTemplate;
	
	public PostXTemplate() {
		super();
	}
	
	/**
	 * Takes the template source and initializes the FastTemplate object.
	 */
	public void loadTemplateData(String templateFileName) {
		// Each call replaces the previously loaded template.
		this.fastTemplate = new FastTemplate(templateFileName);
	}
	
	/**
	 * Takes a map of objects and applies them to the template 
	 * referenced in loadTemplateData().  The result is 
	 * written to the provided output buffer.
	 */
	public void mergeTemplateData(Map dataMap, Map iteratorMap, Writer output) throws IOException {
		// Only dataMap reaches the template; iteratorMap is ignored. loadTemplateData must have
		// run first, because fastTemplate stays null until then.
		output.write(this.fastTemplate.build(dataMap));
	}
	
	/**
	 * Builds a separate template from the given source, applies the
	 * dataMap to it and writes the result to the supplied writer.
	 * The template loaded through loadTemplateData() is not changed.
	 */
	public void evaluate(String templateFileName, Map dataMap, Writer output) throws IOException {
		FastTemplate localTemplate = new FastTemplate(templateFileName);
		output.write(localTemplate.build(dataMap));
	}
	
	/**
	 * This method is not implemented in the PostX templating engine.
	 */
	public void evaluate(String templateFileName, Map dataMap, OutputStream output) throws MethodNotImplementedException {
		// Callers that need byte output must use the Writer overloads.
		throw new MethodNotImplementedException("evaluate(String, Map, OutputStream)");
	}
	
	/**
	 * This method is not implemented in the PostX templating engine.
	 */
	public void mergeTemplateData(Map dataMap, Map iteratorMap, OutputStream output) throws MethodNotImplementedException {
		throw new MethodNotImplementedException("mergeTemplateData(String, Map, OutputStream)");
	}
}
