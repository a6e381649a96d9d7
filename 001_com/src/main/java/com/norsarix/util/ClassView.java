package com.norsarix.util;

/**
 * Short views of classes for log text.
 */
public class ClassView {

    /** Only static methods; no instances. */
    private ClassView() { }

    /**
     * The class name without its package, e.g. "Map$Entry" for java.util.Map.Entry.
     * @param c the class
     * @return the name after the last '.'
     */
    public static String getClassBaseName(Class c) {
        String n = c.getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
