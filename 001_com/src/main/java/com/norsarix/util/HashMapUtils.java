package com.norsarix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * contains utility functions to convert Hashmaps to and from strings
 * 
 *
 */

public class HashMapUtils {

    public static final String Ident="$Id: HashMapUtils.java,v 1.4 2012-08-29 03:23:04 jdoe Exp $";
    private static final Logger log = Logger.getLogger(HashMapUtils.class);
    /**
     * hashToString and the one-argument stringToHash both use this. The two-argument stringToHash
     * takes its own delimiter parameter, which hides this field inside that method.
     */
    static private String delimiter = "|";	// delimiter character; must not be in URL Character set

    /**
     * convert hashmap to string
     *
     *  @param h	hashmap 
     *      
     *@return string
     */
    public static String hashToString(Map h)
    {

	// Each entry is written as the key length, delimiter, key, value count, delimiter, then
	// length, delimiter and text for each value. For example, "veggies" mapped to "carrot" becomes
	// "7|veggies1|6|carrot".
	StringBuffer sb = new StringBuffer();
	for (Iterator iter = h.keySet().iterator(); iter.hasNext();) {
	    String name = (String)iter.next();
	    Object obj = h.get(name);	    
	    // A null value writes nothing for its key, so that key is absent after stringToHash.
	    if (obj == null)
		continue;
	    sb.append(name.length()); sb.append(delimiter);
	    sb.append(name);
	    
	    int size = 1;
	    // Only String[] is written as an array. Any other value is written once through toString.
	    // An empty String[] writes count 0, and stringToHash then adds no entry for that key.
	    if (obj instanceof String[]) {
		Object[] objArray = (Object[]) obj;
		size = objArray.length;
		sb.append(size); sb.append(delimiter);
		for(int i = 0; i < size; i++) {
		    String value = objArray[i].toString();
		    sb.append(value.length()); sb.append(delimiter);
		    sb.append(value);
		}		
	    }
	    else { //string
		sb.append(size); sb.append(delimiter);
		sb.append(obj.toString().length()); sb.append(delimiter);
		sb.append(obj.toString());
	    }
	}
	return sb.toString();	

    } // hashToString


    /**
     * convert a string to a hashmap
     *
     * @param s		string containing data stored in format used in hashToString
     * @return hashmap
     */

    public static HashMap stringToHash(String s)
    {
	StringBuffer sb = new StringBuffer(s);
	HashMap h = new HashMap();

	// Only the length prefixes are searched for the delimiter, so keys and values may themselves
	// contain it. Malformed input ends in a NumberFormatException or
	// StringIndexOutOfBoundsException.
	while (sb.length() > 0) {
	    int i = 0;
	    int delim = sb.indexOf(delimiter);	    
	    int length = Integer.parseInt(sb.substring(i, delim));
	    i = delim + 1;
	    int startIndex = i;
	    int endIndex = i + length;
	    String key = sb.substring(startIndex, endIndex);
	    i = endIndex; // one past last character

	    delim = sb.indexOf(delimiter, i);
	    int size = Integer.parseInt(sb.substring(i, delim));
	    i = delim + 1;

	    // A count of 1 always yields a String, so a one-element String[] comes back as a plain
	    // String. A count of 0 consumes the header and adds nothing.
	    if (size == 1) {		
	    	delim = sb.indexOf(delimiter, i);
	    	length = Integer.parseInt(sb.substring(i, delim));
	    	startIndex = delim + 1;
	    	endIndex = startIndex + length;
	    	String value = sb.substring(startIndex, endIndex);	
	    	i = endIndex;	    
	    	h.put(key, value);
	    }
	    else if (size > 1) { //array
		String[] values = new String[size];
		for(int j = 0; j < size; j++) {
		    delim = sb.indexOf(delimiter, i);
		    length = Integer.parseInt(sb.substring(i, delim));
		    startIndex = delim + 1;
		    endIndex = startIndex + length;
		    values[j] = sb.substring(startIndex, endIndex);
		    i = endIndex;
		}
		h.put(key, values);
	    }	    

	    // Offsets restart at 0 for each entry because the consumed prefix is deleted here.
	    sb.delete(0, i); // remove the characters processed so far
	}

	return h;

    }//stringToHash

    /** enter a string into a hashmap.  It has to be parsed into key,value pair separated by an '=' character
     *
     * @param h		hashmap to insert into
     * @param sbTemp	string to insert into hash map sbTemp = key=value
     */
    private static void hashInsert(HashMap h, String sbTemp)
    {
	
	// Splits at the first '=', so the value may itself contain '='.
	int keylen = sbTemp.indexOf("=");
	if (keylen == -1)
	    return; //not a valid key value pair. Ignored with no error

	String key = sbTemp.substring(0, keylen);
	String value = sbTemp.substring(keylen + 1, sbTemp.length());
	
	// URL-decode key and value; the raw values are kept if decoding fails
	
	try {
		// Key and value are assigned only after both decode. A failure on either keeps both raw,
		// never one decoded and one raw.
		String decKey = URLCode.decode(key, 128);
		String decValue = URLCode.decode(value, 128);
		key = decKey;
		value = decValue;
	}
	catch(Exception e) {
		log.debug("Unable to URL decode values");
	}	
	h.put(key, value);

    }
    /**
     * convert a string to a hashmap where the input string must be of the form
     *	key = value xxdelimiterxx....
     * each key/value pair is stored separated by delimiter
     * key/value pair is character delimited by a '=' character.  
     *  
     * @param s		string containing key=value pairs separated by delimiter
     * @param delimiter		chracter to intersperse among key/value pair.  '=' character separates key and value
     *                           must be a valid character within URL character set
     * @return		hashmap, or null if s or delimiter is null
     */

    public static HashMap stringToHash(String s, String delimiter)
    {

	if ((s == null) || (delimiter == null))
	    return null;	

	HashMap h = new HashMap();
	StringBuffer sb = new StringBuffer(s);

	int delim;
	    
	delim = sb.indexOf(delimiter);
	
	// A delimiter at index 0 (an empty pair) ends the loop. The remainder, leading delimiter
	// included, is then inserted below as a single pair.
	while ((delim != -1) && (delim > 0)) 
	{	
	    String sbTemp = sb.substring(0,delim);
	    hashInsert(h, sbTemp);
			
	    sb.delete(0, delim + 1);
    
	   delim = sb.indexOf(delimiter);
	   	
	} 
	
	// The last pair needs no trailing delimiter.
	if (sb.length() > 0) {
	   String sbTemp = sb.substring(0,sb.length());
	   hashInsert(h, sbTemp);
	}
	
	return h;


    }// stringtoHash

    /** main method to test stringToHash, hashToString */

    public static void main(String[] args) {
	HashMap h1 = new HashMap();
	h1.put("fruit", new String[] {"banana", "apple"});
	h1.put("veggies", "carrot");
	h1.put("letters", new String[]{"a", "b", "c"});
	// Key and value made only of delimiters show that length prefixing lets them round-trip.
	h1.put(delimiter + delimiter, delimiter + delimiter + delimiter);
	String s = hashToString(h1);
	System.out.println("h1 = " + s);
	HashMap h2 = stringToHash(s);
	System.out.println("h2 = " + h2.toString());
    }

}//HashMapUtil
