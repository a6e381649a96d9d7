/*
 * Checked exception reporting an operation the template engine lacks; the optional argument is
 * appended to the fixed message.
 */
package com.norsarix.templateengine;

public class MethodNotImplementedException extends com.norsarix.templateengine.TemplateEngineException{
  public MethodNotImplementedException () {
    super ("This Method is not implemented in the template engine.");
  }
  
  public MethodNotImplementedException (String TEName) {
    super ("This Method is not implemented in the template engine: " + TEName);
  }
}
