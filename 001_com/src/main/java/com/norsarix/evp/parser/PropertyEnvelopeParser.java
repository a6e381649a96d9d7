package com.norsarix.evp.parser;

import java.util.Properties;

/**
 * A class that implements the Map version of EnvelopeParser, but extracts
 * the values from a java.util.Properties object.
 */
public class PropertyEnvelopeParser extends MapEnvelopeParser {

    /** CVS version identifier. */
    public static final String Ident = "$Id: PropertyEnvelopeParser.java,v 1.12 2012-11-27 23:54:01 asmith Exp $";

    private Properties src;

    /**
     * Require a Properties object from which to determine the
     * configuration information.
     */
    public PropertyEnvelopeParser(Properties props) {
        this(props, null);
    }

    /**
     * Require a Properties object from which to determine the
     * configuration information, falling back to the given parser.
     */
    public PropertyEnvelopeParser(Properties props, EnvelopeParser prev) {
        // The map is null because both lookups are overridden below.
        super(prev, null);
        src = props;
    }

    @Override
    protected String getProperty(String prop) {
        // Unlike Map.get, this also searches the defaults and returns null for non-String values.
        return src.getProperty(prop);
    }

    @Override
    protected boolean containsKey(String prop) {
        // Does not consult the defaults.
        return src.containsKey(prop);
    }
}
