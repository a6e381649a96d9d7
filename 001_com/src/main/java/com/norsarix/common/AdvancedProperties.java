package com.norsarix.common;

import com.norsarix.templateengine.postxtemplate.FastTemplate;
import com.norsarix.util.StringConversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * An extended Properties file class.<br>
 * Besites the regular properties, it supports including other file, encoding filter and name
 * filter. <br>
 * e.g., <br>
 * INCLUDE#someproperty
 * 
 * <pre>
 * Include someproperty as a sub file
 * </pre>
 * 
 * INCLUDE#someproperty|somepattern
 * 
 * <pre>
 * Include someproperty as a sub file, and only properties wthose names match the pattern will be put into properties
 * </pre>
 * 
 * INCLUDE#someproperty|somepattern|-mf|-html
 * 
 * <pre>
 * Besides include and pattern matching, -mf and -html allows the user to specify some encoding filters.
 * -mf is for filter as a MessageFormat. This reduces single quote to 1.
 * -html is for converting all HTML format characters back.
 * 
 * </pre>
 * 
 */
public class AdvancedProperties extends Properties {
    private static Logger log = Logger.getLogger(AdvancedProperties.class);

    private static final String INCLUDE_PREFIX = "INCLUDE#";
    private static final String FILTER_SEPARATOR = "|";
    private static final String FILTER_SEPARATOR_REGEX = "\\|";

    /**
     * This map is shared with nested includes, and put may rewrite its "locale.dir" entry.
     */
    private Map includeVariables = null;
    private Pattern namePattern = null;
    private String[] filters = null;
    private File propFile = null;
    private ArrayList errors = null;

    /**
     * Constructor
     * 
     * @param includeVariables Variable substitution hashmap.
     */
    public AdvancedProperties(Map includeVariables) {
        this.includeVariables = includeVariables;
    }

    /**
     * Used for nested include files. filters[0] is the file name and filters[1..] are encoding
     * options.
     */
    private AdvancedProperties(Map includeVariables, Pattern namePattern, String[] filters) {
        this(includeVariables);
        this.namePattern = namePattern;
        this.filters = filters;
    }

    public List getErrors() {
        return errors;
    }

    /**
     * The error list is created lazily, so getErrors returns null when nothing went wrong.
     */
    private void addError(String msg) {
        if (errors == null) {
            errors = new ArrayList();
        }
        errors.add(msg);
    }

    private void logException(String msg, Exception e) {
        addError(msg);
        log.error(msg, e);
    }

    /**
     * Override the regular put(Object, Object) method to support included file and pattern
     * filtering.
     * 
     * @param key Name
     * @param value Value
     * @return the previous value, or null
     */
    public synchronized Object put(Object key, Object value) {
        // Keys and values must be Strings; anything else fails the cast.
        String name = (String) key;
        String property = (String) value;
        if (name.startsWith(INCLUDE_PREFIX)) {
        	
            // "INCLUDE#a.properties|-mf" gives includeFile "a.properties" and filters
            // {"a.properties", "-mf"}. The entry's value is the name pattern.
            String includeFile = name.substring(INCLUDE_PREFIX.length());
            String filters[] = includeFile.split(FILTER_SEPARATOR_REGEX);
            if (filters.length > 1) {
                includeFile = filters[0];
            }
            // For a non-English locale, insert the locale directory after websafe.dir
            if(includeVariables != null && includeVariables.get("locale.dir") != null
                    && !includeVariables.get("locale.dir").equals("en")){    
        	   String localeDir =(String) includeVariables.get("locale.dir");
               if(localeDir.contains("\\")){
                  // The slash form is stored back into the shared map, so later includes see it.
                  // The replacement targets File.separator, so nothing changes where that is
                  // already "/".
                  includeVariables.put("locale.dir", localeDir.replace(File.separator,"/"));
               }
        	    // replaceAll takes a regex, and "." there matches any char. With locale "de",
        	    // "websafe.dir}/a.properties" becomes "websafe.dir}/de/a.properties".
        	    includeFile= includeFile.replaceAll("websafe.dir}", "websafe.dir}/"+includeVariables.get("locale.dir"));
        	}
            File file = (includeVariables == null) ? new File(includeFile) : new File(
                    new FastTemplate(includeFile).build(includeVariables));
            
            
            // Relative paths resolve against the directory of the file being loaded. propFile is
            // set only by load(File).
            if (propFile != null && !file.isAbsolute()) {
                file = new File(propFile.getParent(), file.getPath());
            }
            try {
                // The value is compiled as a regex; an invalid one throws PatternSyntaxException,
                // which is not caught. An empty value matches only empty names, so nothing gets
                // included.
                AdvancedProperties includeProp = new AdvancedProperties(includeVariables, Pattern
                        .compile(property), filters);
                includeProp.load(file);
                // The included entries go through this put again, so this object's own pattern and
                // filters apply to them too.
                putAll(includeProp);
            }
            catch (FileNotFoundException e) {
                logException("File \"" + file.getAbsolutePath() + "\" not found", e);
            }
            catch (IOException e) {
                logException("Unable to load \"" + file.getAbsolutePath() + "\"", e);
            }
            return null; //since the actual properties are put by another AdvancedProperties object
        }

        // Any other key containing "#" is dropped silently.
        if (name.contains("#")) {
            return null;
        }
        if (namePattern != null && !namePattern.matcher(name).matches()) {
            return null;
        }
        if (filters != null) {
            // Options apply in the given order. An unknown option records an error but the value
            // is still stored.
            for (int i = 1; i < filters.length; i++) {
                if (filters[i].equalsIgnoreCase("-mf")) {
                    // For example, "it''s" becomes "it's".
                    property = property.replaceAll("''", "'"); //This is for message format
                }
                else if (filters[i].equalsIgnoreCase("-html")) {
                    property = StringConversion.HTMLUnescape(property);
                }
                else {
                    addError("Unsupported operation: " + filters[i]);
                }
            }
        }
        return super.put(name, property);
    }

    public void load(File file) throws IOException {
        // Remembered so relative includes inside this file can be resolved.
        propFile = file;
        FileInputStream in = new FileInputStream(file);
        try {
            load(in);
        }
        finally {
            in.close();
        }
    }

}
