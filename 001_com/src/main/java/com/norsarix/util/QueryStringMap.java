/*
 * Keeps URL query parameters in a HashMap where a repeated key holds all its values: the first
 * value is stored alone and later ones turn it into a List. putQueryString parses an encoded
 * string into the map. toQueryString writes it back by walking entrySet, whose iterator flattens
 * each List into one entry per element. size counts those flattened values, not keys.
 */
package com.norsarix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class QueryStringMap extends HashMap {
    /**
     * Passed to URLCode on both decode and encode, so parsing and writing use the same flags.
     */
    public static final int ENCODING_FLAGS = 641;
    
    public QueryStringMap() {
        super();
    }
    
    public QueryStringMap(String queryString) {
        super();
        putQueryString(queryString);
    }
    
    /**
     * StringTokenizer drops empty pieces, so "a=1&&b=2" yields two pairs, and a piece with no '='
     * is skipped and not counted. Only the first '=' splits, so "k=a=b" stores key k with value
     * "a=b".
     */
    public int putQueryString(String queryString) {
        int count = 0;
        StringTokenizer st = new StringTokenizer(queryString, "&");
        while (st.hasMoreTokens()) {
            String param = st.nextToken();
            int equal = param.indexOf("=");
            if (equal >= 0) {
                String key = param.substring(0, equal);
                String value = param.substring(equal + 1);
                put(URLCode.decode(key, ENCODING_FLAGS), URLCode.decode(value, ENCODING_FLAGS));
                count += 1;
            }
        }
        return count;
    }
    
    @Override
	public Object put(Object key, Object value) {
        if (!super.containsKey(key)) {
            return super.put(key, value);
        }
        Object obj = super.get(key);
        if (obj instanceof List) {
            ((List) obj).add(value);
            return obj;
        }
        List values = new ArrayList();
        values.add(obj);
        values.add(value);
        return super.put(key, values);
    }
    
    @Override
	public void putAll(Map map) {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            put(entry.getKey(), entry.getValue());
        }
    }
    
    @Override
	public Set entrySet() {
        return new MapEntrySet(super.entrySet());
    }

    @Override
	public int size() {
        int size = 0;
        for (Iterator iter = values().iterator(); iter.hasNext(); ) {
            Object val = iter.next();
            if (val instanceof Collection) {
                size += ((Collection) val).size();
            } else {
                ++size;
            }
        }
        return size;
    }
    
    private class MapEntrySet extends HashSet {
        public MapEntrySet(Set set) {
            super();
            super.addAll(set);
        }
        
        @Override
		public Iterator iterator() {
            return new MapEntryIterator(super.iterator());
        }
        
        private class MapEntryIterator implements Iterator {
            private Iterator mainIter       = null;
            private Iterator subIter        = null;
            private Object   subKey         = null;
            
            public MapEntryIterator(Iterator i) {
                mainIter = i;
            }
            
            /**
             * Only this method clears subIter, which lets next move to the main iterator once a
             * List runs out, so callers must call hasNext before each next.
             */
            public boolean hasNext() {
                if (subIter != null && subIter.hasNext()) {
                    return true;
                }
                subIter = null;
                return mainIter.hasNext();
            }
            
            /**
             * A Collection value starts subIter, and its first element is returned paired with the
             * key. Example: a=[1,2] gives a=1, then a=2.
             */
            public Object next() {
                Map.Entry nextObj = null;
                
                if (subIter == null) {
                    nextObj = (Map.Entry) mainIter.next();
                    Object val = nextObj.getValue();
                    if (val instanceof Collection) {
                        subIter = ((Collection) val).iterator();
                        subKey = nextObj.getKey();
                    }
                }
            
                if (subIter != null) {
                    nextObj = new MapEntry(subKey, subIter.next());
                }
                
                return nextObj;
            }
            
            public void remove() {
                throw new UnsupportedOperationException();
            }
            
            private class MapEntry implements Map.Entry {
                private Object key, value;
                public MapEntry(Object key, Object value) {
                    this.key = key;
                    this.value = value;
                }
                public Object getKey() { return key; }
                public Object getValue() { return value; }
                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    public static String toQueryString(Map map) {
        QueryStringMap query = new QueryStringMap();
        query.putAll(map);
        return query.toQueryString();
    }

    /**
     * Pairs are joined by '&' in HashMap iteration order, and an empty map gives an empty string
     * with no leading '?'.
     */
    public String toQueryString() {
        StringBuffer query = new StringBuffer();
        
        for (Iterator iter = entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry map = (Map.Entry) iter.next();
            query.append(URLCode.encode(map.getKey().toString(), ENCODING_FLAGS));
            query.append("=");
            query.append(URLCode.encode(map.getValue().toString(), ENCODING_FLAGS));
            if (iter.hasNext()) {
                query.append('&');
            }
        }
        
        return query.toString();
    }

    /**
     * Inserts args before any '#' fragment, using '?' if the part before it has none and '&'
     * otherwise. Example: "/p?x=1#top" with "y=2" gives "/p?x=1&y=2#top". args is appended as
     * given, without encoding.
     */
    public static String addQueryArgs(String url, String args) {
        int hash = url.indexOf('#');
        if (hash < 0) {
            hash = url.length();
        }
        String newURL = url.substring(0, hash);
        char separator = '&';
        int question = newURL.indexOf('?');
        if (question < 0) {
            separator = '?';
        }
        newURL += separator;
        newURL += args;
        newURL += url.substring(hash);
        return newURL.toString();
    }
    
    @Override
	public String toString() {
        return toQueryString();
    }
}
