/*
 * Merges several EnvelopeText sources into one, with later array entries taking precedence over
 * earlier ones. Each create* method walks the array from last to first. Text sections are combined
 * locale by locale through copyNewKeys, which never overwrites a key already present. Supported
 * locales and content-type mappings are taken whole from the last entry that has them. toJSON
 * encodes every entry in JSON form and caches the resulting string.
 */
package com.norsarix.evp;

import com.norsarix.util.JavaScript;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This provides a mean to regroup several EnvelopeText.
 *
 * @see com.norsarix.evp.EnvelopeText
 */

public class EnvelopeTextList extends EnvelopeText
{
    private EnvelopeText[] envelopeTexts;

    public EnvelopeTextList(EnvelopeText[] envelopeTexts)
    {
        // The array is kept as given, not copied.
        this.envelopeTexts = envelopeTexts;
    }

    public EnvelopeTextList(List envelopeTexts)
    {
        // Every list element must be an EnvelopeText, or toArray throws ArrayStoreException.
        this((EnvelopeText[])envelopeTexts.toArray(new EnvelopeText[envelopeTexts.size()]));
    }

    /**
     * Copies all non-existing keys from one Map into another
     * @param des where to copy the keys
     * @param src from where to copy the keys
     */
    private void copyNewKeys(Map des, Map src)
    {
        if (src != null)
        {
            // Only keys naming one of this list's supported locales are copied; any other key in
            // src is dropped.
            Set supportedLocales = getSupportedLocales().keySet();
            for(Iterator iter=src.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry mapEntry = (Map.Entry)iter.next();
                String key = (String)mapEntry.getKey();
                Object value = mapEntry.getValue();

                if (supportedLocales.contains(key))
                {
                    if (value instanceof Map)
                    {
                        Map desMap = (Map)des.get(key);
                        // A locale seen for the first time gets its own LinkedHashMap copy, so
                        // later field merges write into that copy and never into a source's map.
                        if (desMap == null)
                            des.put(key,new LinkedHashMap((Map)value));
                        else if (supportedLocales.contains(key))
                        {
                           for(Iterator i=((Map)value).entrySet().iterator(); i.hasNext(); )
                           {
                               Map.Entry fields = (Map.Entry)i.next();
                               // Fields already present win; for example, des {en={a=1}} merged
                               // with src {en={a=2,b=3}} gives {en={a=1,b=3}}.
                               if (!desMap.containsKey(fields.getKey()))
                                   desMap.put(fields.getKey(),fields.getValue());
                           }
                        }
                    }
                    else if (!des.containsKey(key))
                        des.put(key,value);
                }
            }
        }
    }

    public long getAccountID()
    {
        return 0;
    }

    //////////////////////////////////////////////////////////
    // Specific
    //////////////////////////////////////////////////////////

    protected String createID()
    {
        return null;
    }

    protected Object createVersionID()
    {
        // Collects each non-null version id in array order; with no ids the result is an empty
        // list, not null.
        ArrayList ids = new ArrayList();
        for(int i=0; i<envelopeTexts.length; i++)
        {
            Object id = envelopeTexts[i].getVersionID();
            if (id != null)
                ids.add(id);
        }
        return ids;
    }

    protected Map createSupportedLocales()
    {
        Map map = null;
        // The last entry with a non-null locale map wins whole; the result is null if no entry has
        // one or the array is empty.
        for(int i=envelopeTexts.length-1; i>=0; i--)
        {
            map = envelopeTexts[i].getSupportedLocales();
            if (map != null)
                break;
        }
        return map;
    }

    protected Map createMessageBodyText()
    {
        Map map = new LinkedHashMap();
        // Walking from last to first makes the last entry's text win, because copyNewKeys keeps
        // keys already copied; with three entries the order is 2, 1, 0.
        for(int i=envelopeTexts.length-1; i>=0; i--)
            copyNewKeys(map,envelopeTexts[i].getMessageBodyText());
        return map;
    }

    protected Map createMessageBodyHTML()
    {
        Map map = new LinkedHashMap();
        for(int i=envelopeTexts.length-1; i>=0; i--)
            copyNewKeys(map,envelopeTexts[i].getMessageBodyHTML());
        return map;
    }

    protected Map createEnvelopeText()
    {
        Map map = new LinkedHashMap();
        for(int i=envelopeTexts.length-1; i>=0; i--)
            copyNewKeys(map,envelopeTexts[i].getEnvelopeText());
        return map;
    }

    protected Map createLibraryText()
    {
        Map map = new LinkedHashMap();
        for(int i=envelopeTexts.length-1; i>=0; i--)
            copyNewKeys(map,envelopeTexts[i].getLibraryText());
        return map;
    }

    protected Map createMessageBarText()
    {
        Map map = new LinkedHashMap();
        for(int i=envelopeTexts.length-1; i>=0; i--)
            copyNewKeys(map,envelopeTexts[i].createMessageBarText());
        return map;
    }

    protected String[][] createContentTypeByDomains()
    {
        String[][] mapping = null;
        for(int i=envelopeTexts.length-1; i>=0; i--)
        {
            // Mappings are not merged: the last entry's non-null array is returned as it is.
            mapping = envelopeTexts[i].getContentTypeByDomains();
            if (mapping != null)
                break;
        }
        return mapping;
    }

    //////////////////////////////////////////////////////////
    // toJSON()
    //////////////////////////////////////////////////////////

    private String json = null;

    public synchronized String toJSON()
    {
        // Built once under synchronization; later changes to the entries are not reflected in the
        // cached string.
        if (json == null)
        {
            // Always encode as JSON
            Object[] objs = new Object[envelopeTexts.length];
            for(int i=0; i<objs.length; i++)
            {
                EnvelopeTextJSON obj;
                // Entries already in JSON form are reused; other entries are wrapped, which stores
                // their own account id.
                if (envelopeTexts[i] instanceof EnvelopeTextJSON)
                    obj = (EnvelopeTextJSON)envelopeTexts[i];
                else
                    obj = new EnvelopeTextJSON(envelopeTexts[i]);
                // The no-argument form returns the full structure unless the entry's id equals the
                // probe id it passes.
                objs[i] = obj.toJSONObject();
            }
            json = JavaScript.objectToJavaScript(objs);
        }
        return json;
    }
}
