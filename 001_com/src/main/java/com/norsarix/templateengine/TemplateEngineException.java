/*
 * Base checked exception for the template engine package, with optional message.
 */
package com.norsarix.templateengine;

public class TemplateEngineException extends Exception{
    public TemplateEngineException() {
    }
    
    public TemplateEngineException(String msg) {
        super(msg);
    }
}
