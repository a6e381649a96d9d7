package com.norsarix.templateengine;

import com.norsarix.util.ClassView;
import com.norsarix.util.StringConversion;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 * EncodedTemplateMap filters static String-s according to filters in the
 * key names.
 * <p>
 *
 */
public class EncodedTemplateMap implements Map {
    public static final String Ident = "$Id: EncodedTemplateMap.java,v 1.3 2015-04-17 17:14:57 dev1 Exp $";

    private static final Logger	log = Logger.getLogger(EncodedTemplateMap.class);

    /** filter symbol */
    private static final char FILTER_SEP = '|';
    /**
     * Maps each filter name to a static Method that takes one String and returns a String;
     * read-only once the class is initialised.
     */
    private static final Map ALL_FILTERS;

    static {
	// The table is read in triples of filter name, declaring class and method name, so each new
	// filter needs all three entries in that order or the stride of 3 in the loop misaligns.
	Object[] filterInfo = { "html",		StringConversion.class,			"HTMLEscape",
				"js",		StringConversion.class,		"JSEscape",
				"xml",		StringConversion.class,		"XMLEscape",
				"base64",	StringConversion.class,		"encodeBase64",

				"mf",		EncodedTemplateMap.class,	"escapeForMessageFormat"		// MessageFormat escape, aka single apos to a double apos

	};

	Class[] params = new Class[] { String.class };
	Map filters = new HashMap();

	for (int i = 0, l = filterInfo.length; i < l; i += 3) {
	    try {
		// This class uses getDeclaredMethod because escapeForMessageFormat is private and
		// getMethod finds only public methods.
		Method m = (filterInfo[i + 1] == EncodedTemplateMap.class) ?
		    ((Class) filterInfo[i + 1]).getDeclaredMethod((String) filterInfo[i + 2], params) :
		    ((Class) filterInfo[i + 1]).getMethod((String) filterInfo[i + 2], params);

		// A method that fails these checks is logged and left out, so a key naming that filter
		// later throws UnsupportedOperationException in parseKey.
		if (!Modifier.isStatic(m.getModifiers())) {
		    log.error("Filtering method " + filterInfo[i + 2] + " in class " + ClassView.getClassBaseName((Class) filterInfo[i + 1]) + " for filter `" + filterInfo[i] + "' isn't static");
		} else if (m.getReturnType() != String.class) {
		    log.error("Filtering method " + filterInfo[i + 2] + " in class " + ClassView.getClassBaseName((Class) filterInfo[i + 1]) + " for filter `" + filterInfo[i] + "' doesn't return a String");
		} else {
		    filters.put(filterInfo[i], m);
		}
	    } catch (NoSuchMethodException e) {
		log.error("Can't find filtering Method " + filterInfo[i + 2] + " in class " + ClassView.getClassBaseName((Class) filterInfo[i + 1]) + " for filter `" + filterInfo[i] + "'");
	    }
	}

	ALL_FILTERS = Collections.unmodifiableMap(filters);
    }

    private Map fields;

    /**
     *
     * create a empty EncodedTemplateMap.
     *
     */
    public EncodedTemplateMap() {
	this(new HashMap());
    }

    /**
     *
     * encode a map of StringS using filters in the key names.
     * <p>
     *
     * The keys of the map may have filter names appended to them separated by
     * the '<code>|</code>' symbol.  For example the key <code>"color"</code> will
     * return the unchanged value of the key color.  The key <code>"color|xml"</code>
     * will return the value of the key color with <code>StringConversion.XMLEscape(String)</code>
     * applied.  You can also have multiple filters like this:
     * <blockquote><pre>"color|js|xml"</pre></blockquote>
     * which would apply
     * <code>StringConversion.JSEscape(String)</code> first and then
     * <code>StringConversion.XMLEscape(String)</code> to the value of key
     * <code>"color"</code>.
     * <p>
     *
     * The filters are applied in the order that they appear in the key
     * names.  For example
     * <blockquote><pre>"color|a|b|c"</pre></blockquote>
     * applies filter <code>a</code> first, then <code>b</code> and then
     * <code>c</code>.
     * <p>
     *
     * The available filters are:
     * <blockquote><pre>
     * filter  | action
     * -----------------------
     *  html   | Escape HTML characters with HTMLEscape(String)
     *  js     | Escape JavaScript characters with JSEscape(String)
     *  xml    | Escape XML characters with XMLEscape(String)
     *  base64 | Encode value with base64 using encodeBase64(String)
     *  mf     | Double single apostrophes with escapeForMessageFormat(String)
     * </pre></blockquote>
     *
     * @param fields map to take unfiltered values from.  The map should
     *               map keys to String-s, but isn't required to.  This
     *               becomes the map used for this ETMap; the actual
     *               contents are shared, so changes in fields will
     *               be reflected in this ETMap's values.
     */
    public EncodedTemplateMap(Map fields) {
	this.fields = fields;
    }

    /**
     * @see Map#size
     */
    public int size() {
	return fields.size();
    }

    /**
     * @see Map#isEmpty
     */
    public boolean isEmpty() {
	return fields.isEmpty();
    }

    /**
     * @see Map#containsKey
     */
    public boolean containsKey(Object key) {
	// Only String keys containing '|' are split; any other key goes straight to the backing map.
	// Here only the base name is checked, but an unknown filter name still throws.
	if ((key != null) && (key instanceof String) && (((String) key).indexOf(FILTER_SEP) != -1)) {
	    return fields.containsKey(parseKey(key)[0]);
	}

	return fields.containsKey(key);
    }

    /**
     * @see Map#containsValue
     */
    public boolean containsValue(Object value) {
	return fields.containsValue(value);
    }

    public Object get(Object key) {
	if ((key != null) && (key instanceof String) && (((String) key).indexOf(FILTER_SEP) != -1)) {
	    Object[] filters = parseKey(key);
	    // "color|js|xml" reads "color", then applies JSEscape and then XMLEscape to the result.
	    return applyFilters(filters, fields.get(filters[0]));
	}

	return fields.get(key);
    }

    public Object put(Object key, Object value) {
	if ((key != null) && (key instanceof String) && (((String) key).indexOf(FILTER_SEP) != -1)) {
	    Object[] filters = parseKey(key);
	    // The raw value is stored under the base key; only the previous value returned to the
	    // caller is filtered.
	    return applyFilters(filters, fields.put(filters[0], value));
	}

	return fields.put(key, value);
    }

    /**
     * @see Map#remove
     */
    public Object remove(Object key) {
	if ((key != null) && (key instanceof String) && (((String) key).indexOf(FILTER_SEP) != -1)) {
	    Object[] filters = parseKey(key);
	    return applyFilters(filters, fields.remove(filters[0]));
	}

	return fields.remove(key);
    }

    /**
     * @see Map#putAll
     */
    public void putAll(Map m) {
	// Keys containing '|' are stored as given here; only get, put, remove and containsKey split
	// them.
	fields.putAll(m);
    }

    /**
     * @see Map#clear
     */
    public void clear() {
	fields.clear();
    }

    /**
     * @see Map#keySet
     */
    public Set keySet() {
	return fields.keySet();
    }

    /**
     * @see Map#values
     */
    public Collection values() {
	return fields.values();
    }

    /**
     * @see Map#entrySet
     */
    public Set entrySet() {
	return fields.entrySet();
    }

    /**
     * @see Map#toString
     */
    public String toString() {
	return fields.toString();
    }

    /**
     * @see Map#hashCode
     */
    public int hashCode() {
	return fields.hashCode();
    }



    //
    // ----------
    // Internals: -----------------------------------------------------------------------------------------------------
    // ----------
    //

    private static String escapeForMessageFormat(String value) {
	// The '\'' character has no special meaning in a regex or a replacement string, so "it's"
	// becomes "it''s".
	return value.replaceAll("'", "''");
    }

    /**
     * parse the key String & return filters in an Object array
     */
    private Object[] parseKey(Object key) {
	// Element 0 is the base key and elements 1..n are the filter Methods in key order. A
	// non-String key yields a one-element array, so applyFilters changes nothing.
	if ((key != null) && (key instanceof String)) {
	    String[] filterNames = StringConversion.split((String) key, String.valueOf(FILTER_SEP));
	    Object[] filters = new Object[filterNames.length];
	    filters[0] = filterNames[0];

	    for (int i = 1, l = filters.length; i < l; ++i) {
		if ((filters[i] = ALL_FILTERS.get(filterNames[i])) == null) {
		    // An unknown filter name throws instead of being skipped.
		    throw new UnsupportedOperationException("Unknown filter `" + filterNames[i] + "'");
		}
	    }

	    return filters;
	}

	return new Object[] { key };
    }

    /**
     * apply filters
     */
    private static Object applyFilters(Object[] filters, Object value) {
	// Null and non-String values are returned unchanged.
	if ((value != null) && (value instanceof String)) {
	    // The one-element array serves as the argument list for Method.invoke.
	    String[] v = new String[] { (String) value };

	    for (int i = 1, l = filters.length; i < l; ++i) {
		try {
		    // The target is null because every registered filter is static. If any filter throws,
		    // the original value is returned, not the partly filtered one.
		    v[0] = (String) ((Method) filters[i]).invoke(null, v);
		} catch (Exception e) {
		    // If we get an Exception, just return the unmodified value
		    return value;
		}
	    }

	    return v[0];
	}

	return value;
    }
}
