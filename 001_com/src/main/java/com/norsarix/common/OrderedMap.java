package com.norsarix.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Make sure the entries are returned in put order.
 * <p>
 * There are no better way to extend HashMap using Collection's decorator pattern.
 * 
 */
public class OrderedMap extends HashMap {
    /**
     * Holds the keys in first-put order. Every mutating override must keep it in step with the
     * map.
     */
    private Set _keySet = new OrderedSet();

    /**
     * Override HashMap's clear method to clear all map entries.
     */
    public void clear() {
        _keySet.clear();
        super.clear();
    }

    /**
     * Override HashMap's put method to put an entry.
     */
    public Object put(Object key, Object value) {
        // Putting an existing key again keeps its original position.
        _keySet.add(key);
        return super.put(key, value);
    }

    /**
     * Override HashMap's putAll method to put all entries from another map.
     */
    public void putAll(Map t) {
        // The new keys follow the iteration order of t's key set.
        Set keys = t.keySet();
        _keySet.addAll(keys);
        super.putAll(t);
    }

    /**
     * Override HashMap's remove method to remove the entry matching key.
     */
    public Object remove(Object key) {
        _keySet.remove(key);
        return super.remove(key);
    }

    /**
     * Return the keys of the map in order.
     */
    public Set keySet() {
        return _keySet;
    }

    /**
     * Return the map entries in order.
     */
    public Set entrySet() {
        // Builds a fresh copy, so changing it does not affect the map. Keys are matched by
        // identity, and each key scans every entry, which makes this O(n²).
        Set newSet = new OrderedSet();

        Iterator keyIter = keySet().iterator();
        while (keyIter.hasNext()) {
            Object key = keyIter.next();
            for (Iterator entryIter = super.entrySet().iterator(); entryIter.hasNext();) {
                Map.Entry entry = (Map.Entry) entryIter.next();
                if (entry.getKey() == key) {
                    newSet.add(entry);
                    break;
                }
            }
        }

        return newSet;
    }

    /**
     * Customize the string representation of MAP.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("{");
        Iterator iter = keySet().iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            buf.append(obj);
            buf.append("=");
            buf.append(get(obj));
            if (iter.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append("}");
        return buf.toString();
    }

    // Inner Class
    public static class OrderedSet extends Vector implements Set {
        /**
         * Set behaviour comes from a linear equals-based contains, so each add is O(n).
         */
        public boolean add(Object o) {
            if (!contains(o)) {
                return super.add(o);
            }
            return false;
        }

        public boolean addAll(Collection c) {
            boolean changed = false;
            Iterator iter = c.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (add(o)) {
                    changed = true;
                }
            }
            return changed;
        }
    }
}
