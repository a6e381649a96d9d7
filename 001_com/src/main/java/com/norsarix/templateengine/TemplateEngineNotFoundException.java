/*
 * Checked exception for a requested engine name with no engine; the name, when given, is quoted in
 * the message.
 */
package com.norsarix.templateengine;

public class TemplateEngineNotFoundException extends TemplateEngineException{
  public TemplateEngineNotFoundException() {
    super ("requested template engine not found");
  }
  
  public TemplateEngineNotFoundException(String targetTE) {
    super ("requested template engine `" + targetTE + "' not found");
  }
}
