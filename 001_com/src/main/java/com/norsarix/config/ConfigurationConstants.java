/*
 * Names the JAXP system property keys that choose the DOM and SAX parser factories, the Xerces and
 * Crimson factory classes that can be set as their values, and a Xerces DOM property with two
 * document classes for it.
 */
package com.norsarix.config;

public class ConfigurationConstants {
    public static final String POSTX_HOME = "postx.home";

    /**
     * Keys for the JAXP factory lookup; the *_FACTORY constants below are class names meant as
     * values for these keys.
     */
    public static final String D_FACTORY = "javax.xml.parsers.DocumentBuilderFactory";
    
    public static final String S_FACTORY = "javax.xml.parsers.SAXParserFactory";
    
    public static final String XERCES_DOM_FACTORY = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
    
    public static final String CRIMSON_DOM_FACTORY = "org.apache.crimson.jaxp.DocumentBuilderFactoryImpl";
    
    public static final String XERCES_SAX_FACTORY = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

    public static final String CRIMSON_SAX_FACTORY = "org.apache.crimson.jaxp.SAXParserFactoryImpl";
    
    public static final String XERCES_DOM_DOCUMENT_CLASS_NAME = "http://apache.org/xml/properties/dom/document-class-name";
    
    public static final String XERCES_DOM_DOCUMENT = "org.apache.xerces.dom.DocumentImpl";
    
    public static final String XERCES_DOM_PSVI_DOCUMENT = "org.apache.xerces.dom.PSVIDocumentImpl";
}
