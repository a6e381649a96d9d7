/*
 * Maps engine names to TemplateEngine class names and builds engines from them by reflection. One
 * shared instance holds the name table, filled once from META-INF/templateengine.properties or
 * from built-in entries. A static Properties object supplies fallback settings to every engine it
 * creates. Every create overload ends in the (name, Properties) form, which instantiates the
 * engine and calls init; the overloads taking file names then call loadTemplate with the files and
 * encoding.
 */
package com.norsarix.templateengine;

import com.norsarix.templateengine.postxtemplate.PostXTemplate;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * Creates template engines by their registered names.
 * <p>
 *
 */
public class TemplateEngineFactory {
    private static Logger log = Logger.getLogger(TemplateEngineFactory.class);
    private static final String ident = "$Id: TemplateEngineFactory.java,v 1.4 2014-05-14 01:15:08 dev2 Exp $";
    public static final String LATIN_1 = "ISO-8859-1";
    private static TemplateEngineFactory _instance = null;
    private static Properties defaultEngineProperties = new Properties();
    private Properties templateEngineProps;

    protected TemplateEngineFactory() {
	templateEngineProps = new Properties();

	// Any exception here, a malformed properties file included, is printed and swallowed, so the
	// factory still exists with whatever entries were read.
	try {
	  String propsFile = "META-INF/templateengine.properties";
	  InputStream stream = getClass().getClassLoader().getResourceAsStream(propsFile);
	  // Built-in entries are used only when the resource is absent; a present file is the whole
	  // table, with no fallback to them.
	  if (stream == null) {
	    log.info (propsFile + " not found.  Using default");
	    templateEngineProps.setProperty("newvelocity", "com.norsarix.templateengine.velocitytemplate.NewVelocityTemplateEngine");
	    templateEngineProps.setProperty("postx", PostXTemplate.class.getName());
	    templateEngineProps.setProperty(".default", "postx");
	  } else {
	    try {
	      templateEngineProps.load(stream);
	    } finally {
	      stream.close();
	    }
	  }
	}
	catch(Exception e) {System.out.println(e.toString());e.printStackTrace();}
    }

    /**
     * Lazily builds the one shared factory; synchronized so concurrent first calls can't each
     * construct one.
     */
    public static synchronized TemplateEngineFactory instance() {
	if(null == _instance)
	{
	    _instance = new TemplateEngineFactory();
	}
	return _instance;
    }

    /**
     * Adds or replaces the mapping, so later create calls with engineName instantiate className.
     */
    public void registerTemplateEngine(String engineName, String className) {
	templateEngineProps.put(engineName, className);
    }

    /**
     * Collects property values, not names, so the value of .default is included: with the built-in
     * entries the list is the two class names plus postx, in no set order.
     */
    public Vector registeredEngineList() {
	Enumeration e = templateEngineProps.propertyNames();
	Vector list = new Vector();

	while(e.hasMoreElements())
	    {
		list.addElement(templateEngineProps.getProperty((String)e.nextElement()));
	    }

	return list;
    }

    public TemplateEngine createTemplateEngineByName(String engineName, String[] templateFiles)
	throws FileNotFoundException, FileParseException, Exception {
	// Encoding is Latin-1 and caller properties are empty, so the engine sees only the static
	// defaults.
	return createTemplateEngineByName(engineName, templateFiles, new Properties(), LATIN_1);
    }

    public TemplateEngine createTemplateEngineByName(String engineName, String[] templateFiles, String templateEncoding)
	throws FileNotFoundException, FileParseException, Exception {
	return createTemplateEngineByName(engineName, templateFiles, new Properties(), templateEncoding);
    }

    public TemplateEngine createTemplateEngineByName(String engineName)
    {
	return createTemplateEngineByName(engineName, new Properties());
    }

    public TemplateEngine createTemplateEngineByName(String engineName, String[] templateFiles, Properties prop)
	throws FileNotFoundException, FileParseException, Exception {
	return createTemplateEngineByName(engineName, templateFiles, prop, LATIN_1);
    }

    /**
     * Returns null when the engine can't be built; exceptions from loadTemplate other than the
     * three caught here reach the caller.
     */
    public TemplateEngine createTemplateEngineByName(String engineName, String[] templateFiles, Properties prop, String encoding)
	throws FileNotFoundException, FileParseException, Exception {
	try {
	    TemplateEngine templateEngine = createTemplateEngineByName(engineName, prop);
	    if (templateEngine == null) {
		return null;
	    }
	    templateEngine.loadTemplate(templateFiles, encoding);
	    return templateEngine;
	}

	catch(ClassNotFoundException e) {
	    System.err.println(e.toString());
	}

	catch(InstantiationException e) {
	    System.out.println(e.toString());
	}

	catch(IllegalAccessException e) {
	    System.out.println(e.toString());
	}

	return null;
    }

    public TemplateEngine createTemplateEngineByName(String engineName, Properties prop)
    {
	try {
	    // An unregistered name gives null here; forName then throws, and the catch below prints it
	    // and returns null.
	    String engineClassName = templateEngineProps.getProperty(engineName);
	    TemplateEngine templateEngine = (TemplateEngine)Class.forName(engineClassName).newInstance();
	    // init() with no arguments only when neither the caller's prop nor the defaults hold a
	    // property; propertyNames() also lists the defaults, which isEmpty() does not count.
	    Properties engineProps = new Properties(defaultEngineProperties);
	    // Caller entries go into the table itself and win over defaults of the same name: with
	    // default a=1 and prop a=2, getProperty("a") gives 2. A null prop throws here and ends in
	    // the null return.
	    engineProps.putAll (prop);
	    if (!engineProps.propertyNames().hasMoreElements()) {
		templateEngine.init ();
	    } else {
		templateEngine.init(engineProps);
	    }
	    return templateEngine;
	}

	catch(Exception e) {
	    System.out.println(e.toString());
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * True only when the name is registered and Class.forName finds its class; the engine is
     * neither instantiated nor initialised.
     */
    public boolean hasTemplateEngine(String engineName) {
        String engineClassName = templateEngineProps.getProperty(engineName);
        if (engineClassName != null) {
            try {
                Class engineClass = Class.forName(engineClassName);
                return (engineClass != null);
	    } catch(ClassNotFoundException e) {
	    }
        }
        
        return false;
    }

    /**
     * Gives an engine name, not a class name, for createTemplateEngineByName; null when the loaded
     * file has no .default entry.
     */
    public String getDefaultTemplateEngineName() {
	return templateEngineProps.getProperty(".default");
    }

    /**
     * Returns the live shared object: changes to it reach engines created later and lookups
     * through Properties already passed to init.
     */
    public static Properties getDefaultEngineProperties() {
	return defaultEngineProperties;
    }

    /**
     * Swaps the shared object for later engines; Properties already handed out keep the old one as
     * their defaults.
     */
    public static void setDefaultEngineProperties(Properties prop) {
	defaultEngineProperties = prop;
    }

    public static void setDefaultEngineProperty(String propName, String propValue) {
	defaultEngineProperties.setProperty(propName, propValue);
    }

}
