/*
 * Checked exception for template files that fail to parse, with or without a message.
 */
package com.norsarix.templateengine;

public class FileParseException extends TemplateEngineException {
	    
	    public FileParseException(String msg) {
	        super(msg);
	    }
	    
	    public FileParseException() {
	        
	    }
	}
