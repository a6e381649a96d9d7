package com.norsarix.util;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility functions for working with Maps.
 *
 */
public class MapUtils {

    public static final String Ident="$Id: MapUtils.java,v 1.6 2015-01-16 17:27:12 asmith Exp $";

    /**
     * Only static methods; no instances.
     */
    private MapUtils() { }

    /**
     * Extend an existing Map with keys-value pairs.
     *
     * <P>This utility function takes in map and an array of keys and values.
     * It combines them into a Map, adding all the key/value pairs to
     * the Map passed in. If map is null, a new HashMap is created.
     * Keys and values are taken from the Objects[] array where the key is
     * at Objects[i] and the associated value is at Objects[i+1].
     * (So if there are n entries, <code>(n * 2)</code> elements are taken
     * from the Objects[] array.)
     *
     * <P>If there are an odd number of elements in the array, an
     * <code>IllegalArgumentException</code> is thrown.</p>
     *
     * @param map the Map to be extended with new key-value pairs
     * @param values the array of key/value pairs to be added to the Map
     * @return the extended Map
     * @throws IllegalArgumentException if values has an odd number of
     * entries
     */
    public static Map extendMap(Map map, Object[] values) {
        // A null values array throws NullPointerException here, before the length check.
        int l = values.length;

        checkLength(values);

        if (map == null) {
            /* Initialize the map with an initial capacity sized for
             * the number of pairs at a load factor of 75%
             */
            map = new HashMap((((values.length / 2) * 4) + 2) / 3);
        }
        for (int i = 0; i < l; i += 2) {
            // Later duplicate keys overwrite earlier ones. Existing entries of a passed-in map are
            // replaced too.
            map.put(values[i], values[i + 1]);
        }
        return map;
    }

    /**
     * Converts a Map to an array of its entries.
     *
     * @param map the Map to be converted
     * @return the Object[] array of keys and values
     */
    public static Object[] mapToArray(Map map) {
        int i = 0;
        // Keys sit at even indexes and values at odd ones, in the map's iteration order. The
        // result is valid input for extendMap and getMap.
        Object values[] = new Object[map.size() * 2];

        for (Iterator t = map.entrySet().iterator(); t.hasNext(); ) {
            Map.Entry e = (Map.Entry)t.next();
            values[i++] = e.getKey();
            values[i++] = e.getValue();
        }
        return values;
    }

    /**
     * Combines a set of parameters passed in an array into a Map. Keys
     * and values are taken from the Objects[] array where the key is
     * at Objects[i] and the associated value is at Objects[i+1].
     * (So if there are n entries, <code>(n * 2)</code> elements are taken
     * from the Objects[] array.)
     *
     * <P>If there are an odd number of elements in the array, an
     * <code>IllegalArgumentException</code> is thrown.</p>
     *
     * @param values the array of key/value pairs to be added to the Map
     * @return a Map pairing each key and corresponding value from params
     * @throws IllegalArgumentException if values has an odd number of
     * entries
     */
    public static Map getMap(Object[] values) {
        return extendMap(null, values);
    }

    /**
     * Combines a set of parameters passed in an array into a Map. Keys
     * and values are taken from the Objects[] array where the key is
     * at Objects[i] and the associated value is at Objects[i+1].
     * (So if there are n entries, <code>(n * 2)</code> elements are taken
     * from the Objects[] array.) A class type is specified via a parameter
     * to indicate what type of Map (<code>java.util.HashMap</code>,
     * <code>java.util.LinkedHashMap</code>, <code>java.util.TreeMap</code>,
     * etc.) to create.
     *
     * <P>If there are an odd number of elements in the array or the
     * class indicated isn't assignable to Map or doesn't have a public
     * no-arg constructor, an <code>IllegalArgumentException</code> is
     * thrown.</p>
     *
     * @param c the class of the Map to return; must be assignable
     * to java.util.Map and have a public no-arg constructor
     * @param values the array of key/value pairs to be added to the Map
     * @return a Map pairing each key and corresponding value from params
     * @throws IllegalArgumentException if values has an odd number of
     * entries or the class type is invalid
     */
    public static Map getMap(Class c, Object[] values) {

        // Checked before instantiating, so an odd array fails without creating a map.
        checkLength(values);

        Map hash = getMap(c);

        return extendMap(hash, values);
    }

    private static Map getMap(Class c) {

        // Assignability is tested first, so arrays and primitives get their specific messages only
        // when they are not maps.
        if (!Map.class.isAssignableFrom(c)) {
            if (c.isArray()) {
                throw new IllegalArgumentException(c.getName() +
                                                   "is an array of " +
                                                   c.getComponentType().getName());
            } else if (c.isPrimitive()) {
                throw new IllegalArgumentException(c.getName() +
                                                   " is a primitive type");
            } else {
                throw new IllegalArgumentException(c.getName() +
                                                   " doesn't descend from java.util.Map");
            }
        }

        Constructor t = null;
        try {
            // A null argument list asks for the public no-argument constructor. Interfaces have
            // none, so they always land in the catch. Any other class without one gets the
            // "abstract" message.
            t = c.getConstructor(null);
        } catch (NoSuchMethodException e) {
            if (c.isInterface()) {
                throw new IllegalArgumentException(c.getName() + " is an interface");
            } else {
                throw new IllegalArgumentException(c.getName() + " is abstract");
            }
        }
        try {
            // A public constructor on an abstract class still fails here. Every reflective failure
            // is rethrown as IllegalArgumentException.
            return (Map)t.newInstance(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't create instance of " +
                                               c.getName() +
                                               ": " +
                                               e);
        }
    }

    private static void checkLength(Object[] values) {
        // The low bit is set only for odd lengths. An empty array passes.
        if ((values.length & 0x1) != 0) {
            throw new IllegalArgumentException("Values has an odd number of elements");
        }
    }

    /**
     * Gets a string config parameter from a map.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @return the parameter, or null if it isn't found
     */
    public static String getString(Map map, String param) {
        return getString(map, param, null);
    }

    /**
     * Unlike getString, an empty value comes back as "" rather than null. A non-String value
     * throws ClassCastException.
     */
    public static String getStringInLowerCase(Map map, String param) {
    	String s=(String) map.get(param);
    	if (s!=null) return s.toLowerCase();
    	return null;
    }    
        
    /**
     * Gets a string config parameter from a map. If it's not found,
     * it returns a default parameter.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @param defaultValue the default value to return if param not found
     * @return the parameter, or the default value if it isn't found
     */
    public static String getString(Map map, String param, String defaultValue) {
        String s = (String)map.get(param);
        // Any value failing StringConversion.hasContents is treated as absent and yields the
        // default.
        if (StringConversion.hasContents(s)) {
            return s;
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets a character config parameter from a map. The char
     * returned is the first character of the value found, or the
     * default character (0) if the parameter isn't found
     * in the map.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @return the first character of the parameter, or 0 if not found
     */
    public static char getChar(Map map, String param) {
        return getChar(map, param, (char)0);
    }

    /**
     * Gets a character config parameter from a map. The char
     * returned is the first character of the value found, or the
     * given parameter if not found.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @param defaultValue the default value to return if param not found
     * @return the parameter, or the default value if it isn't found
     */
    public static char getChar(Map map, String param, char defaultValue) {
        String s = (String)map.get(param);
        // The length check guards charAt(0).
        if (StringConversion.hasContents(s) && s.length() > 0) {
            return s.charAt(0);
        } else {
            return defaultValue;
        }
    }

    /**
     * Determines if a boolean config parameter exists and is true.
     * Uses <code>StringConversion.isTrue</code> to test.
     * Returns false if param is not found, or if <code>isTrue</code>
     * returns false, or if the value corresponding to
     * param is an empty string.
     *
     * @param map the map to be searched
     * @param param the parameter whose value must be true
     * @return true if the map contains param and its value is true,
     * false otherwise
     */
    public static boolean getBoolean(Map map, String param) {
        return getBoolean(map, param, false);
    }

    /**
     * Determines if a boolean config parameter exists and is true.
     * Uses <code>StringConversion.isTrue</code> to test.
     * If this is not found or a boolean value is not
     * found return the default value.
     *
     * @param map the map to be searched
     * @param param the parameter whose value must be true
     * @param defaultValue value for the default return.
     * @return true if the map contains param and its value is true,
     * false otherwise
     */
    public static boolean getBoolean(Map map, String param, boolean defaultValue) {
        // Only a missing or empty value gives defaultValue. A present value that isTrue rejects
        // gives false even when the default is true.
        String s = getString(map, param);
        if (StringConversion.isEmpty(s)) {
            return defaultValue;
        } else {
            return StringConversion.isTrue(s);
        }
    }

    /**
     * Gets a parameter from the configuration as an integer.
     * If it isn't found or is not a valid number, throws a
     * NumberFormatException.
     *
     * @param map the map to be searched for param
     * @param param the parameter to be retrieved
     * @return value the parameter
     * @throws java.lang.NumberFormatException if param not found or not valid
     */
    public static int getInt(Map map, String param) throws NumberFormatException {
        String s = getString(map, param);
        if (!StringConversion.isEmpty(s)) {
            // parseInt also throws NumberFormatException, so a missing value and a bad one fail
            // the same way.
            return Integer.parseInt(s);
        } else {
            throw new NumberFormatException("Invalid value for integer parameter \"" +
                                            param + "\"");
        }
    }

    /**
     * Gets a parameter from the configuration as an integer.
     * If it isn't found or is not a valid number, returns the default.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @param defaultValue value to use if param isn't found or is not a valid number
     * @return value the parameter, or defaultValue if not found or not valid
     */
    public static int getInt(Map map, String param, int defaultValue) throws NumberFormatException {
        try {
            return getInt(map, param);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from the configuration as a long.
     * If it isn't found or is not a valid number, throws a
     * NumberFormatException.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @return value the parameter
     * @throws java.lang.NumberFormatException if param not found or not valid
     */
    public static long getLong(Map map, String param) throws NumberFormatException {
        String s = getString(map, param);
        if (!StringConversion.isEmpty(s)) {
            return Long.parseLong(s);
        } else {
            throw new NumberFormatException("Invalid value for long parameter \""
                                            + param + "\"");
        }
    }

    /**
     * Gets a parameter from the configuration as a long.
     * If it isn't found or is not a valid number, returns the default.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @param defaultValue value to use if param isn't found or is not a valid number
     * @return value the parameter, or defaultValue if not found or not valid
     */
    public static long getLong(Map map, String param, long defaultValue) throws NumberFormatException {
        try {
            return getLong(map, param);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from the configuration as a float.
     * If it isn't found or is not a valid number, throws a
     * NumberFormatException.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @return value the parameter
     * @throws java.lang.NumberFormatException if param not found or not valid
     */
    public static float getFloat(Map map, String param) throws NumberFormatException {
        String s = getString(map, param);
        if (!StringConversion.isEmpty(s)) {
            return Float.parseFloat(s);
        } else {
            throw new NumberFormatException("Invalid value for float parameter \""
                                            + param + "\"");
        }
    }

    /**
     * Gets a parameter from the configuration as a float.
     * If it isn't found or is not a valid number, returns the default.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @param defaultValue value to use if param isn't found or is not a valid number
     * @return value the parameter, or defaultValue if not found or not valid
     */
    public static float getFloat(Map map, String param, float defaultValue) throws NumberFormatException {
        try {
            return getFloat(map, param);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from the configuration as a Timestamp.
     * If it isn't found or is not a valid number, throws a
     * NumberFormatException.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @return value the parameter
     * @throws java.lang.NumberFormatException if param not found or not valid
     */
    public static Timestamp getTimestamp(Map map, String param) throws NumberFormatException {
        // The number is taken as milliseconds since the epoch.
        long l = getLong(map, param);
        return new Timestamp(l);
    }

    /**
     * Gets a parameter from the configuration as a Timestamp.
     * If it isn't found or is not a valid number, returns the default.
     *
     * @param map the map to be searched
     * @param param the parameter to be retrieved
     * @param defaultValue value to use if param isn't found or is not a valid number
     * @return value the parameter, or defaultValue if not found or not valid
     */
    public static Timestamp getTimestamp(Map map, String param, Timestamp defaultValue) throws NumberFormatException {
        try {
            return getTimestamp(map, param);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
