/*
 * Wraps an EnvelopeText as a JSON-style map that JavaScript.objectToJavaScript can serialize or
 * that can be rebuilt from parsed JSON. Built from an EnvelopeText, update() copies the base
 * getters into a fresh jsonData map. Built from a map or a string, the create* methods read their
 * sections back out of jsonData. Text sections sit under a nested "text" map, while locales and
 * content-type mappings are stored as arrays of two-string rows. toJSONObject returns either the
 * full map or a cached short form that holds only the id and the account id.
 */
package com.norsarix.evp;

import com.norsarix.util.JavaScript;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * JSON representation of EnvelopeText items.
 * 
 * @see com.norsarix.evp.EnvelopeText
 */
public class EnvelopeTextJSON extends EnvelopeText
{
    private static Logger log = Logger.getLogger(EnvelopeTextJSON.class);

    static final String JSON_ID               = "id";               // String
    static final String JSON_ACCOUNT_ID       = "accountID";        // Long as String
    static final String JSON_LOCALES          = "locales";
    static final String JSON_TEXT             = "text";             // Map of Map
    static final String JSON_ENVELOPE         = "envelope";
    static final String JSON_CONTENT_TYPE     = "contentTypeByPattern";
    static final String JSON_LIBRARY          = "library";
    static final String JSON_MESSAGEBAR       = "messagebar";
    static final String JSON_MESSAGE_BODY_HTML= "messageBodyHTML";
    static final String JSON_MESSAGE_BODY_TEXT= "messageBodyText";

    /**
     * The JSON structure itself; every getter reads from it, and toJSONObject hands out this same
     * map, not a copy.
     */
    private Map jsonData;
    private Map jsonShort;

    //////////////////////////////////////////////////////////
    // Constructor.
    //////////////////////////////////////////////////////////

    /**
     * Creates a JSON representation of the given EnvelopeText.
     * 
     * @param envelopeText the EnvelopeText to represent.
     * @param accountId the account id to store
     */

    public EnvelopeTextJSON(EnvelopeText envelopeText,long accountId)
    {
        super(envelopeText);
        // jsonPut writes into jsonData, so a map must already be assigned here; in this class only
        // update() and the Map constructor assign one. The id is stored as a decimal string, which
        // getAccountID parses back.
        jsonPut(jsonData,JSON_ACCOUNT_ID,String.valueOf(accountId));
    }

    public EnvelopeTextJSON(EnvelopeText envelopeText)
    {
    	this(envelopeText,envelopeText.getAccountID());
    }

    /**
     * Creates an EnvelopeText from a JSON structure.
     * 
     * @param jsonData the JSON structure
     */

    public EnvelopeTextJSON(Map jsonData) 
    {
        // The map is kept as given and read on demand; a map without "accountID" makes
        // getAccountID throw NumberFormatException.
        this.jsonData = jsonData;
    }

    /**
     * Creates an EnvelopeText from a JSON string.
     * @param jsonData
     * @throws ParseException if the string cannot be parsed
     */
    public EnvelopeTextJSON(String jsonData) throws ParseException
    {
        // The parsed value must be a JSON object, or the Map cast throws ClassCastException.
        this((Map)JavaScript.javaScriptToObject(jsonData));
    }

    //////////////////////////////////////////////////////////
    // Generic/Common
    //////////////////////////////////////////////////////////

    public void update(EnvelopeText envelopeText)
    {
        super.update(envelopeText);

        // A new map replaces the old one, so any account id stored earlier is dropped and must be
        // put again after this call.
        jsonData = new HashMap();
        jsonPut(jsonData, JSON_ID, getID());
        // getSupportedLocales() must not be null here, since toArray reads its size.
        jsonPut(jsonData, JSON_LOCALES,toArray(getSupportedLocales()));

        Map text = new HashMap();
        // Counts the non-null sections. For example, if only envelope and library text exist,
        // stored is 2 and the text map has two keys; if all five are null, stored is 0 and no
        // "text" key is written, which hasText then reports.
        int stored = 0;
        stored += jsonPut(text, JSON_ENVELOPE, getEnvelopeText());
        stored += jsonPut(text, JSON_LIBRARY, getLibraryText());
        stored += jsonPut(text, JSON_MESSAGEBAR, getMessageBarText());
        stored += jsonPut(text, JSON_MESSAGE_BODY_HTML, getMessageBodyHTML());
        stored += jsonPut(text, JSON_MESSAGE_BODY_TEXT, getMessageBodyText());
        if (stored > 0)
            jsonData.put(JSON_TEXT,Collections.unmodifiableMap(text));
        jsonPut(jsonData, JSON_CONTENT_TYPE,getContentTypeByDomains());

        // Clears the cached short form so it is rebuilt from the new id.
        jsonShort = null;
    }

   public long getAccountID()
   {
       return Long.parseLong((String)jsonData.get(EnvelopeTextJSON.JSON_ACCOUNT_ID));
   }

    //////////////////////////////////////////////////////////
    // Specific
    //////////////////////////////////////////////////////////

    protected String createID()
    {
        return (String)jsonData.get(JSON_ID);
    }

    protected Map createSupportedLocales()
    {
        // jsonData.get returns Object, so this call resolves to the private toMap(Object), which
        // rebuilds rows, and not to the Map-copy overload.
        return toMap(jsonData.get(JSON_LOCALES));
    }

    //////////////////////////////////////////////////////////
    // Update only
    //////////////////////////////////////////////////////////

    /**
     * This is for internal use.
     * @return true if some text is present
     */
    public boolean hasText()
    {
        // True when update stored at least one text section, or when a supplied map already had a
        // "text" key.
        return jsonData.containsKey(JSON_TEXT);
    }

    private Map getJSONTextData(String key)
    {
        Map text = (Map)jsonData.get(JSON_TEXT);
        return (text != null ? (Map)text.get(key) : null);
    }

    protected Map createMessageBodyText()
    {
        return getJSONTextData(JSON_MESSAGE_BODY_TEXT);
    }

    protected Map createMessageBodyHTML()
    {
        return getJSONTextData(JSON_MESSAGE_BODY_HTML);
    }

    protected Map createEnvelopeText()
    {
        return getJSONTextData(JSON_ENVELOPE);
    }

    protected Map createLibraryText()
    {
        return getJSONTextData(JSON_LIBRARY);
    }

    protected Map createMessageBarText()
    {
        return getJSONTextData(JSON_MESSAGEBAR);
    }

    protected String[][] createContentTypeByDomains()
    {
        String[][] contentTypeByDomains = null;
        if (jsonData.containsKey(JSON_CONTENT_TYPE))
        {
            // The Object[] casts accept the String[][] stored by update, because each String[] is
            // an Object[]; every row needs at least two elements.
            Object[] objs = (Object[])jsonData.get(JSON_CONTENT_TYPE);
            contentTypeByDomains = new String[objs.length][2];
            for(int i=0; i<objs.length; i++)
            {
                Object[] domains = (Object[])objs[i];
                contentTypeByDomains[i][0] = (String)domains[0];
                contentTypeByDomains[i][1] = (String)domains[1];
            }
        }
        return contentTypeByDomains;
    }
    
    private short jsonPut(Map json,String key,Object value)
    {
        // Null values are skipped, so the key is absent rather than mapped to null; the 1 or 0
        // result lets update count the stored sections.
        if (value != null)
        {
            json.put(key,value);
            return 1;
        }
        else
            return 0;
    }

    //////////////////////////////////////////////////////////
    // Converters
    //////////////////////////////////////////////////////////

    private String[][] toArray(Map map)
    {
        // Rows follow the map's iteration order, so {a=x, b=y} yields [[a,x],[b,y]], and an empty
        // map yields a zero-length array; keys and values must be Strings.
        String[][] list = new String[map.size()][2];
        int i=0;
        for(Iterator iter=map.entrySet().iterator(); iter.hasNext(); i++)
        {
            Map.Entry mapEntry = (Map.Entry)iter.next();
            list[i][0]  = (String)mapEntry.getKey(); 
            list[i][1]  = (String)mapEntry.getValue(); 
        }
        return list;
    }

    private LinkedHashMap toMap(Object table)
    {
        if (table == null)
            return null;

        LinkedHashMap map = new LinkedHashMap();
        Object[] rows = (Object[])table;
        for(int i=0; i<rows.length; i++)
        {
            Object[] columns = (Object[])rows[i];
            // Empty rows are skipped, a one-column row maps its key to an empty string, and a
            // repeated key keeps its first position but takes the later value; for example,
            // [[a,x],[b],[]] gives {a=x, b=empty}.
            if (columns.length > 0)
                map.put(columns[0],columns.length > 1 ? columns[1] : "");
        }
        return map;
    }

    protected List toList(List json)
    {
        List list = new ArrayList();
        for(int i=0; i<json.size(); i++)
        {
            list.add(json.get(i));
        }
        return list;
    }

    protected Map toMap(Map json)
    {
        if (json == null) 
            return null;
        
        // Shallow copy that keeps the source's iteration order; keys must be Strings or the cast
        // fails.
        Map map = new LinkedHashMap();
        for(Iterator iter = json.keySet().iterator(); iter.hasNext(); )
        {
            String key = (String)iter.next();
            Object value = json.get(key);
            map.put(key,value);
        }
        return map;
    }

    //////////////////////////////////////////////////////////
    // toJSON()
    //////////////////////////////////////////////////////////

    /**
     * Called before accessing jsonShort
     * @return a very short JSON object
     */
    private synchronized Map getJSONShort()
    {
        // Synchronized so concurrent callers build and share one instance; getAccountID needs
        // "accountID" in jsonData.
        if (jsonShort == null)
        {
            jsonShort = new HashMap();
            jsonShort.put(JSON_ID,getID());
            jsonShort.put(JSON_ACCOUNT_ID,String.valueOf(getAccountID()));
        }
        return jsonShort;
    }

     /**
     * Returns the full JSON structure, or only the id and account id
     * when the given id is null or matches this id.
     * @param id the id to compare against
     * @return never returns null
     */
    public Map toJSONObject(String id)
    {
        // If getID() is "A", then toJSONObject("B") returns the full jsonData, while
        // toJSONObject("A") or toJSONObject(null) returns the short map.
        return id != null && !id.equals(getID())
               ? jsonData 
               : getJSONShort();
    }

    public Map toJSONObject()
    {
        // Passes a non-null id, so the full jsonData comes back unless getID() equals that same
        // string.
        return toJSONObject("");
    }


    public String toJSONString(String id)
    {
        return JavaScript.objectToJavaScript(toJSONObject(id));
    }

    public String toJSONString()
    {
        return JavaScript.objectToJavaScript(toJSONObject());
    }
}
