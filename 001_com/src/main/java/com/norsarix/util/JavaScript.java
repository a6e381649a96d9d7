package com.norsarix.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Convert from JSON to Java Objects and vice versa.
 *
 * A loose subset is used to handle only what's needed.
*/
public class JavaScript
{
    public static final String Ident = "$Id: JavaScript.java,v 1.4 2013-01-27 23:59:12 jdoe Exp $";

    // static fields and initializers

    private static final Logger log = Logger.getLogger(JavaScript.class);

    private static final ThreadLocal numberParser = new ThreadLocal() {
        protected synchronized Object initialValue() {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setGroupingUsed(false);
            return nf;
        }
    };
    private static final ThreadLocal numberParsePosition = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new ParsePosition(0);
        }
    };

    private static final int MAX_LINE_LEN = 76;
    private static final String EOL = "\r\n";

    // consructors

    private JavaScript()
    {
    } // private JavaScript()

    // return offset of next non-whitespace character in str
    // at or after offset. Will return str.length() if no non-whitespace
    // characters before end of string.
    private static int skipWhitespace(String str, int offset)
    {
        int l = str.length();
        while (offset < l && Character.isWhitespace(str.charAt(offset))) {
            offset++;
        }
        return offset;
    }

    /**
     * Interpret the string as a JavaScript object and return its equivalent
     * Java object.
     *
     * @param js  the string representing the JavaScript object.
     *
     * @return the Java equivalent.
     *
     * @throws ParseException if there is an error such as the string
     * contains trailing cruft.
     */
    public static Object javaScriptToObject(String js)
      throws ParseException
    {
        int offset[] = new int[] {0};
        Object result = javaScriptToObject(js, offset);
        if (skipWhitespace(js, offset[0]) != js.length()) { // trailing cruft?
            throw new ParseException("trailing cruft", offset[0]);
        }
        return result;
    }

    /**
     * Interpret the string as a JavaScript object starting at offset and
     * return the Java object equivalent.
     *
     * @param js  the string representing the JavaScript object.
     * @param offset  point at the offset in js to start. Will be set to one
     * beyond the last character read.
     *
     * @return the Java equivalent.
     *
     * @throws ParseException if there is an error such as the string
     * contains a syntax error.
     */
    public static Object javaScriptToObject(String js, int offset[])
      throws ParseException
    {
        offset[0] = skipWhitespace(js, offset[0]);
        if (offset[0] == js.length()) {
            throw new ParseException("premature end of input parsing Object", offset[0]);
        }
        char c = js.charAt(offset[0]);
        switch (c) {

          // object
          default:
            if (!(('0' <= c && c <= '9') || c == '.' ||
                  c == '-' || c == '+')) {

                // Should be a literal (null, true, false, undefined)
                int curOffset = offset[0]; // save in case isn't a literal
                Object ret = javaScriptToLiteral(js, offset);
                if (curOffset < offset[0]) { // is a literal?
                    return ret;
                }

                throw new ParseException("unrecognized construct", offset[0]);
            }
            return javaScriptToNumber(js, offset);

          // string
          case '"':
            // FALL THROUGH
          case '\'':
            return javaScriptToString(js, offset);

          // Array
          case '[':
            return javaScriptToArray(js, offset);

          // Map
          case '{':
            return javaScriptToMap(js, offset);
        }
    }

    private static final String keywords[] = {
        "null", "false", "true", "undefined" };

    private static final Object literals[] = {
        null, Boolean.FALSE, Boolean.TRUE, null };

    private static Object javaScriptToLiteral(String js, int offset[])
    {
        final int l = keywords.length;
        for (int i = 0; i < l; i++) {
            if (js.startsWith(keywords[i], offset[0])) {
                int j = offset[0] + keywords[i].length();

                // Are we at end of js?
                if (j < js.length()) {
                    char c = js.charAt(j);
                    if (('a' <= c && c <= 'z') ||
                        ('A' <= c && c <= 'Z') ||
                        ('0' <= c && c <= '9') ||
                        c == '_') {
                        
                        continue;
                    }
                }
                offset[0] = j;
                return literals[i];
            }
        }
        return null;
    }

    private static Number javaScriptToNumber(String js, int offset[])
      throws ParseException
    {
        // if first char is a '+' sign, skip it

        int i = offset[0];
        if (js.charAt(i) == '+') {
            i++;
        }

        ParsePosition npp = (ParsePosition)numberParsePosition.get();
        NumberFormat np = (NumberFormat)numberParser.get();
        npp.setIndex(i);
        Number number = np.parse(js, npp);
        if (number == null) {
            throw new ParseException("number expected", offset[0]);
        }
        int j = npp.getIndex();
        if (j < js.length() && (js.charAt(j) == 'e' || js.charAt(j) == 'E')) {
            npp.setIndex(js.startsWith("+", j + 1) ? j + 2 : j + 1);
            Number exp = np.parse(js, npp);
            if (exp instanceof Long) { // an integral exponent, e.g. 2, 2. or 2.0
                j = npp.getIndex();
                // apply the exponent by hand
                double dRes = Math.pow(10, exp.doubleValue()) * number.doubleValue();
                long lRes = (long)dRes;
                if (lRes != dRes) {
                    number = new Double(dRes);
                }
                else {
                    number = new Long(lRes);
                }
            }
        }
        if (number instanceof Double) {
            if (((Double)number).isInfinite()) {
                throw new ParseException("number too large", offset[0]);
            }
            else if (((Double)number).isNaN()) {
                throw new ParseException("not a number", offset[0]);
            }
        }
        offset[0] = j;
        return number;
    }

    private static String javaScriptToString(String js, int offset[])
      throws ParseException
    {
        StringBuffer result = new StringBuffer();
        int l = js.length();
        char quote = js.charAt(offset[0]);
        if (quote != '\'' && quote != '"') {
            throw new ParseException("expected string", offset[0]);
        }
        char c;
        int i;
        for (i = offset[0] + 1; i < l && (c = js.charAt(i)) != quote; i++) {
            if (c == '\\' && i + 1 < l) {
                switch (c = js.charAt(++i)) {
                  case 'b':
                    c = '\b';
                    break;
                  case 'f':
                    c = '\f';
                    break;
                  case 'n':
                    c = '\n';
                    break;
                  case 'r':
                    c = '\r';
                    break;
                  case 't':
                    c = '\t';
                    break;
                  case 'v':
                    c = '\u000b';
                    break;
                  case 'u':
                    c = StringConversion.hexStringToChar(js, i + 1, i + 5);
                    i += 4;
                    break;
                  case 'x':
                    c = StringConversion.hexStringToChar(js, i + 1, i + 3);
                    i += 2;
                    break;
                  case '0': case '1': case '2': case '3':
                  case '4': case '5': case '6': case '7':
                    // algorithm: read up to three octal digits
		    int[] ia = {i};
                    c = octalStringToChar(js, ia);
		    i = ia[0];
		    break;
                  default:
                }
            }
            result.append(c);
        }
        if (i == l) {
            throw new ParseException("premature end of input parsing String", offset[0]);
        }
        offset[0] = i + 1;
        return result.toString();
    }

    private static Object[] javaScriptToArray(String js, int offset[])
      throws ParseException
    {
        boolean lastElementEmpty = false;
        List array = new ArrayList();
        int l = js.length();
        int pos = offset[0]++;
        while (true) {
            offset[0] = skipWhitespace(js, offset[0]);
            if (offset[0] == l) { // premature end of string?
                throw new ParseException("premature end of input parsing Array", pos);
            }
            char c;
            if ((c = js.charAt(offset[0])) == ']') {
                break;
            }
            if (array.size() > 0)  {
                if (c != ',') {
                    throw new ParseException("',' or ']' expected", offset[0]);
                }
                offset[0] = skipWhitespace(js, offset[0] + 1);
                if (offset[0] == l) { // premature end of string?
                    throw new ParseException("premature end of input parsing Array", pos);
                }
            }
            if (js.charAt(offset[0]) == ']') {
                break;
            }
            if (js.charAt(offset[0]) == ',') {
                array.add(null);
                lastElementEmpty = true;
            }
            else {
                array.add(javaScriptToObject(js, offset));
                lastElementEmpty = false;
            }
        }
        offset[0]++;
        if (lastElementEmpty) {
            array.remove(array.size() - 1);
        }
        return array.toArray();
    }

    private static Map javaScriptToMap(String js, int offset[])
      throws ParseException
    {
        Map object = new HashMap();
        int l = js.length();
        int pos = offset[0]++;
        while (true) {
            offset[0] = skipWhitespace(js, offset[0]);
            if (offset[0] == l) { // premature end of string?
                throw new ParseException("premature end of input parsing Map", pos);
            }
            char c;
            if ((c = js.charAt(offset[0])) == '}') {
                break;
            }
            if (object.size() > 0) {
                if (c != ',') {
                    throw new ParseException("',' or '}' expected", offset[0]);
                }
                offset[0] = skipWhitespace(js, offset[0] + 1);
                if (offset[0] == l) { // premature end of string?
                    throw new ParseException("premature end of input parsing Map", pos);
                }
            }
            if (js.charAt(offset[0]) == '}') {
                break;
            }
            Object name = javaScriptToString(js, offset);
            offset[0] = skipWhitespace(js, offset[0]);
            if (offset[0] == l || js.charAt(offset[0]) != ':') {
                throw new ParseException("':' expected", offset[0]);
            }
            offset[0]++;
            offset[0] = skipWhitespace(js, offset[0]);
            if (offset[0] == l) { // premature end of string?
                throw new ParseException("premature end of input parsing Map", pos);
            }
            object.put(name, javaScriptToObject(js, offset));
        }
        offset[0]++;
        return object;
    }

    /**
     * Convert the Java Object to a JavaScript string.
     *
     * @param object  the Java Object to convert.
     *
     * @return the String containing the JavaScript representation.
     */
    public static String objectToJavaScript(Object object)
    {
        return objectToJavaScript(null, object).toString();
    }

    /**
     * Convert the Java Object to a JavaScript string.
     *
     * @param object  the Java Object to convert.
     * @param maxLen  the maximum length of lines. 0 means no maximum.
     *
     * @return the String containing the JavaScript representation.
     */
    public static String objectToJavaScript(Object object, int maxLen)
    {
        return objectToJavaScript(null, object, new int[] { 0 }, maxLen, EOL).toString();
    }

    /**
     * Convert and append the Java Object to a JavaScript string.
     *
     * @param buf  the buffer to append to.
     * @param object  the Java Object to convert.
     *
     * @return buf.
     */
    public static StringBuffer objectToJavaScript(StringBuffer buf, Object object)
    {
        return objectToJavaScript(buf, object, new int[] { 0 }, 0, EOL);
    }

    /**
     * Convert and append the Java Object to a JavaScript string.
     *
     * @param buf  the buffer to append to.
     * @param object  the Java Object to convert.
     * @param maxLen  the maximum length of lines. 0 means no maximum.
     *
     * @return buf.
     */
    public static StringBuffer objectToJavaScript(StringBuffer buf, Object object, int maxLen)
    {
        return objectToJavaScript(buf, object, new int[] { 0 }, maxLen, EOL);
    }

    /**
     * Internal workhorse for objectToJavaScript.
     *
     * @param buf  the buffer to append to.
     * @param object  the Java Object to convert.
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     *
     * @return buf.
     */
    public static StringBuffer objectToJavaScript(StringBuffer buf, Object object, int lineLen[], int maxLen, String eol)
    {
        if (buf == null) {
            buf = new StringBuffer();
        }

        if (object instanceof String) {
            stringToJavaScript(buf, (String)object, '\'', lineLen, maxLen, eol);
        }
        else if (object instanceof Character) {
            stringToJavaScript(buf, object.toString(), '\'', lineLen, maxLen, eol);
        }
        else if (object instanceof Number ||
                 object instanceof Boolean) {

            genericToJavaScript(buf, object, lineLen, maxLen, eol);
        }
        else if (object == null) {
            genericToJavaScript(buf, "null", lineLen, maxLen, eol);
        }
        else if (object.getClass().isArray()) {
            arrayToJavaScript(buf, object, lineLen, maxLen, eol);
        }
        else if (object instanceof List) {
            listToJavaScript(buf, (List)object, lineLen, maxLen, eol);
        }
        else if (object instanceof Map) {
            mapToJavaScript(buf, (Map)object, lineLen, maxLen, eol);
        }
        else {
            throw new IllegalArgumentException("unsupported Object type " +
             object.getClass().getName());
        }
        return buf;
    }

    /**
     * Convert a Java String to a JavaScript string literal.
     *
     * @param string  the string to convert.
     * @param quote the quote character in use (single or double).
     *
     * @return the String containing the JavaScript representation.
     */
    public static String stringToJavaScript(String string, char quote)
    {
        return stringToJavaScript(null, string, quote, null, 0, null);
    }

    /**
     * Convert and append a Java String to a JavaScript string literal.
     *
     * @param buf  the buffer to append to.
     * @param string  the string to convert.
     * @param quote the quote character in use (single or double).
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     *
     * @return the String containing the JavaScript representation.
     */
    private static String stringToJavaScript(StringBuffer buf, String string, char quote, int lineLen[], int maxLen, String eol)
    {
        String result;
        if (string == null) {
            result = "null";
        }
        else {
            int l = string.length();
            StringBuffer b = new StringBuffer(l + 2); // +2 for quote chars
            b.append(quote);
            for (int i = 0; i < l; i++) {
                char c;
                switch (c = string.charAt(i)) {
                  case '\b':
                    b.append("\\b");
                    break;
                  case '\t':
                    b.append("\\t");
                    break;
                  case '\n':
                    b.append("\\n");
                    break;
                  case '\u000b':
                    b.append("\\v");
                    break;
                  case '\f':
                    b.append("\\f");
                    break;
                  case '\r':
                    b.append("\\r");
                    break;
                  default:
                    if (c < ' ' || '~' < c) {
                        String s;
                        s = Integer.toHexString(c);
                        switch (s.length()) {
                          case 1:
                            b.append("\\x0");
                            break;
                          case 2:
                            b.append("\\x");
                            break;
                          case 3:
                            b.append("\\u0");
                            break;
                          case 4:
                            b.append("\\u");
                            break;
                        }
                        b.append(s);
                        break;
                    }
                    if (c == quote || c == '\\') {
                        b.append("\\");
                    }
                    b.append(c);
                    break;
                }
            }
            b.append(quote);
            result = b.toString();
        }
        if (buf != null) {
            append(buf, result, lineLen, maxLen, eol);
        }
        return result;
    }

    /**
     * Convert and append a Java object to a JavaScript string with
     * no special handling (i.e. with toString).
     *
     * @param buf  the buffer to append to.
     * @param obj the object to convert.
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     */
    private static void genericToJavaScript(StringBuffer buf, Object obj, int lineLen[], int maxLen, String eol)
    {
        append(buf, obj.toString(), lineLen, maxLen, eol);
    }

    /**
     * Convert and append a Java array to a JavaScript Array.
     *
     * @param buf  the buffer to append to.
     * @param array  the array to convert.
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     */
    private static void arrayToJavaScript(StringBuffer buf, Object array, int lineLen[], int maxLen, String eol)
    {
        int l = Array.getLength(array);
        append(buf, "[", lineLen, maxLen, eol);

        for (int i = 0; i < l; i++) {
            if (i > 0) {
                append(buf, ",", lineLen, maxLen, eol);
            }
            objectToJavaScript(buf, Array.get(array, i), lineLen, maxLen, eol);
        }

        append(buf, "]", lineLen, maxLen, eol);
    }

    /**
     * Convert and append a List to a JavaScript Array.
     *
     * @param buf  the buffer to append to.
     * @param list  the list to convert.
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     */
    private static void listToJavaScript(StringBuffer buf, List list, int lineLen[], int maxLen, String eol)
    {
        int l = list.size();
        append(buf, "[", lineLen, maxLen, eol);

        for (int i = 0; i < l; i++) {
            if (i > 0) {
                append(buf, ",", lineLen, maxLen, eol);
            }
            objectToJavaScript(buf, list.get(i), lineLen, maxLen, eol);
        }

        append(buf, "]", lineLen, maxLen, eol);
    }

    /**
     * Convert and append a Map to a JavaScript object.
     *
     * @param buf  the buffer to append to.
     * @param map  the map to convert.
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     */
    public static void mapToJavaScript(StringBuffer buf, Map map, int lineLen[], int maxLen, String eol)
    {
        Iterator i = map.keySet().iterator();
        boolean needComma = false;
        append(buf, "{", lineLen, maxLen, eol);
        while (i.hasNext()) {
            String k = (String)i.next();
            Object v = map.get(k);
            if (needComma) {
                append(buf, ",", lineLen, maxLen, eol);
            }
            else {
                needComma = true;
            }
            stringToJavaScript(buf, k, '\'', lineLen, maxLen, eol);
            append(buf, ":", lineLen, maxLen, eol);
            objectToJavaScript(buf, v, lineLen, maxLen, eol);
        }
        append(buf, "}", lineLen, maxLen, eol);
    }

    /**
     * Append the string (and line separator) to the buffer.
     *
     * @param buf  the StringBuffer to add to.
     * @param string the string to append.
     * @param lineLen  contains the length of the current line so far.
     * @param maxLen  the maximum length of a line (0 means no max).
     * @param eol  the line separator to insert when lines too long.
     */
    private static void append(StringBuffer buf, String string, int lineLen[], int maxLen, String eol)
    {
        int l = string.length();
        if (maxLen > 0 && lineLen[0] > 0 && lineLen[0] + l > maxLen) {
            buf.append(eol);
            lineLen[0] = 0;
        }
        buf.append(string);
        lineLen[0] += l;
    } // private static void append(StringBuffer...)

    // convert the string to character according to JavaScript rules
    // for an octal number.
    private static char octalStringToChar(String in, int[] offset)
    {
        int i = offset[0];
        int j = 0;
        int l = in.length();
        char out = '\0';

        while (i < l && j++ < 3) {	// read up to three octal digits
            char c = in.charAt(i);
            if (c < '0' || c > '7') {	// char stream not octal number
                break;	// exit out
            }
            i++;
	    out <<= 3;
	    out += c - '0';
        }
        offset[0] = i - 1;
        return out;
    }

    public static void main(String[] args)
      throws IOException
    {
        BasicConfigurator.configure();
        log.getLoggerRepository().setThreshold(Level.WARN);

        int errs;
        if ((errs = regress()) > 0) {
            throw new RuntimeException(errs + " test" + (errs == 1 ? "" : "s") + " failed");
        }
        for (int i = 0; i < args.length; i++) {
            String js = readTextFile(args[i]);

            System.out.println(args[i] + " ->");
            try {
                System.out.println(objectToJavaScript(
                 javaScriptToObject(js), MAX_LINE_LEN));
            }
            catch (ParseException e) {

                System.out.println("<<Exception " + e + " at " +
                 e.getErrorOffset() + ">>");
            }
        }
    } // public static void main(String[] args)

    // run the built-in regression tests and return the number of failures.
    private static int regress()
    {
        Object[] tests;
        // string/string, number/number, etc.
        //
        // Note that in the first group, the first string call should include
        // quotes if the argument won't be otherwise interpreted properly
        // (e.g. a number).
        //
        tests = new Object[] {
         // string/string
         "'string'", 		"string",		"'string'",
         "42",			new Long(42),		"42",
         "['string', 23.5]",	new Object[] {"string", new Double(23.5)},	"['string',23.5]",
         "{'name1': 'value1'}",	MapUtils.getMap(new Object[] { "name1", "value1"}),	"{'name1':'value1'}",
         "''",			"",			"''",
         "\"\"",		"",			"''",

         "[]",			new Object[] {},	 "[]",
         "{}",			new HashMap(), 	 "{}",

         "{'a': [1, 'b', {'c': {'d': 2, 'e': 'f'}, 'g': 3.4}]}", MapUtils.getMap(new Object[] { "a",
                                   new Object[] { new Long(1),
                                                  "b",
                                                  // a LinkedHashMap, so the keys come out in the order shown below
                                                  MapUtils.getMap(LinkedHashMap.class, new Object[] { "g", new Double(3.4),
                                                                                 "c", MapUtils.getMap(new Object[] { "d", new Long(2),
                                                                                                                     "e", "f"})}
                                                 )
                                                 }
                                   }),
         "{'a':[1,'b',{'g':3.4,'c':{'d':2,'e':'f'}}]}",

         // numbers
         "0",        		new Long(0),		"0",
         "-0",			new Double(-0.0),	"-0.0",
         "+0",			new Long(0),		"0",
         "0.0",			new Long(0),		"0",
         "1",        		new Long(1),		"1",
         "-1",			new Long(-1),		"-1",
         "+1",			new Long(1),		"1",
         "1.0",			new Long(1),		"1",
         "1.2",        		new Double(1.2),	"1.2",
         "-1.2",		new Double(-1.2),	"-1.2",
         "+1.2",		new Double(1.2),	"1.2",
         "1e2",			new Long(100),		"100",
         "1e-2",		new Double(0.01),	"0.01",
         "1e+2",		new Long(100),		"100",
         "1E2",			new Long(100),		"100",
         "1.2e3",		new Long(1200),		"1200",
         "1.",			new Long(1),		"1",
         "1.0",			new Long(1),		"1",
         "1.0000",		new Long(1),		"1",
         "01",			new Long(1),		"1", 	 // could be octal, but NumberFormat doesn't seem to care
         "0001",		new Long(1),		"1", 	 // could be octal, but NumberFormat doesn't seem to care
         "1e02",		new Long(100),		"100", // exponent is used as-is
         "1e2.",		new Long(100),		"100",
         "1e2.0",		new Long(100),		"100",

         // escapes
         "'\\''",		"'",			"'\\''",
         "'\\\"'",		"\"",			"'\"'",
         "'\\b'",		"\b",			"'\\b'",
         "'\\f'",		"\f",			"'\\f'",
         "'\\n'",		"\n",			"'\\n'",
         "'\\r'",		"\r",			"'\\r'",
         "'\\t'",		"\t",			"'\\t'",
         "'\\v'",		"\u000b",		"'\\v'",
         "'\\x2d'",		"-",			"'-'",
         "'\\xa9'",		"\u00a9",		"'\\xa9'",
         "'\\u002d'",		"-",			"'-'",
         "'\\u00a9'",		"\u00a9",		"'\\xa9'",
         "'\\u263a'",		"\u263a",		"'\\u263a'",

         // add a character before and after each
         "'4\\''",		"4'",			"'4\\''",
         "'4\\\"'",		"4\"",			"'4\"'",
         "'4\\b'",		"4\b",			"'4\\b'",
         "'4\\f'",		"4\f",			"'4\\f'",
         "'4\\n'",		"4\n",			"'4\\n'",
         "'4\\r'",		"4\r",			"'4\\r'",
         "'4\\t'",		"4\t",			"'4\\t'",
         "'4\\v'",		"4\u000b",		"'4\\v'",
         "'4\\x2d'",		"4-",			"'4-'",
         "'4\\xa9'",		"4\u00a9",		"'4\\xa9'",
         "'4\\u002d'",		"4-",			"'4-'",
         "'4\\u00a9'",		"4\u00a9",		"'4\\xa9'",
         "'4\\u263a'",		"4\u263a",		"'4\\u263a'",

         "'\\'2'",		"'2",			"'\\'2'",
         "'\\\"2'",		"\"2",			"'\"2'",
         "'\\b2'",		"\b2",			"'\\b2'",
         "'\\f2'",		"\f2",			"'\\f2'",
         "'\\n2'",		"\n2",			"'\\n2'",
         "'\\r2'",		"\r2",			"'\\r2'",
         "'\\t2'",		"\t2",			"'\\t2'",
         "'\\v2'",		"\u000b2",		"'\\v2'",
         "'\\x2d2'",		"-2",			"'-2'",
         "'\\xa92'",		"\u00a92",		"'\\xa92'",
         "'\\u002d2'",		"-2",			"'-2'",
         "'\\u00a92'",		"\u00a92",		"'\\xa92'",
         "'\\u263a2'",		"\u263a2",		"'\\u263a2'",

         "'4\\'2'",		"4'2",			"'4\\'2'",
         "'4\\\"2'",		"4\"2",			"'4\"2'",
         "'4\\b2'",		"4\b2",			"'4\\b2'",
         "'4\\f2'",		"4\f2",			"'4\\f2'",
         "'4\\n2'",		"4\n2",			"'4\\n2'",
         "'4\\r2'",		"4\r2",			"'4\\r2'",
         "'4\\t2'",		"4\t2",			"'4\\t2'",
         "'4\\v2'",		"4\u000b2",		"'4\\v2'",
         "'4\\x2d2'",		"4-2",			"'4-2'",
         "'4\\xa92'",		"4\u00a92",		"'4\\xa92'",
         "'4\\u002d2'",		"4-2",			"'4-2'",
         "'4\\u00a92'",		"4\u00a92",		"'4\\xa92'",
         "'4\\u263a2'",		"4\u263a2",		"'4\\u263a2'",

         // check octal rule
         "'\\7'",		"\u0007",		"'\\x07'",
         "'\\07'",		"\u0007",		"'\\x07'",
         "'\\007'",		"\u0007",		"'\\x07'",
         "'\\70'",		"8",			"'8'",
         "'\\700'",		"\u01c0",		"'\\u01c0'",
         "'\\78'",		"\u00078",		"'\\x078'",
         "'\\078'",		"\u00078",		"'\\x078'",
         "'\\0078'",		"\u00078",		"'\\x078'",
         "'\\0072'",		"\u00072",		"'\\x072'",
         "'4\\55'",		"4-",			"'4-'",
         "'\\0552'",		"-2",			"'-2'",
         "'4\\0552'",		"4-2",			"'4-2'",
         // up to three octal digits are read
         "'4\\552'",		"4\u016a",		"'4\\u016a'",

         // leading and trailing blanks have been covered by objects/arrays
         // and maps (where they can occur everywhere, really).
         "[0, 1, -1, +1, 1e2, -1E2, +1E2, 1e-2, 1E+2, 1.0, 1.000, 01]",
                        new Object[] { new Long(0), new Long(1), new Long(-1), new Long(1), new Long(100), new Long(-100), new Long(100), new Double(.01), new Long(100), new Long(1), new Long(1), new Long(1) },
                        "[0,1,-1,1,100,-100,100,0.01,100,1,1,1]",
         "['a', 'b']",          new Object[] { "a", "b" }, "['a','b']",
         "[{}, {}]",            new Object[] { new HashMap(), new HashMap() }, "[{},{}]",
         "[[], []]",            new Object[] { new Object[0], new Object[0] }, "[[],[]]",

         // arrays
         null,			new int[] {},			"[]",
         null,			new byte[] { Byte.MIN_VALUE, 0, Byte.MAX_VALUE },	"[-128,0,127]",
         null,			new short[] { Short.MIN_VALUE, 0, Short.MAX_VALUE }, "[-32768,0,32767]",
         null,			new int[] { Integer.MIN_VALUE, 0, Integer.MAX_VALUE }, "[-2147483648,0,2147483647]",
         null,			new long[] { Long.MIN_VALUE, 0, Long.MAX_VALUE }, "[-9223372036854775808,0,9223372036854775807]",
         null,			new float[] { Float.MIN_VALUE, 0, Float.MAX_VALUE }, "[1.4E-45,0.0,3.4028235E38]",
         null,			new double[] { Double.MIN_VALUE, 0, Double.MAX_VALUE }, "[4.9E-324,0.0,1.7976931348623157E308]",
         null,			new boolean[] { false, true }, "[false,true]",
         null,			new char[] { 'e', 'r', 'i', 's' }, "['e','r','i','s']",

         // errors
         "",			new ParseException("premature end of input parsing Object", 0), null,
         " \t\n\r",		new ParseException("premature end of input parsing Object", 4), null,
         "null",		null,			"null",
         "[null]",		new Object[] { null },	"[null]",
         "{'a': null}", 	MapUtils.getMap(new Object[] { "a", null }),	"{'a':null}",
         " \t\n\r'a' \t\n\r",			"a",			"'a'",
         " [ \t\n\r'a' \t\n\r] ",		new Object[] { "a" },	"['a']",
         "\t[ \t\n\r'a' \t\n\r,'b',1,2]\t",
                        new Object[] { "a", "b", new Long(1), new Long(2) }, "['a','b',1,2]",
         "\n{ \t\n\r'a' \t\n\r: \t\n\r'b','c':'d'}\n",
                        MapUtils.getMap(new Object[] { "a", "b", "c", "d" }),	"{'a':'b','c':'d'}",
         "1e2e3",		new ParseException("trailing cruft", 3), null,
         "'a",			new ParseException("premature end of input parsing String", 0), null,
         "a'",			new ParseException("unrecognized construct", 0), null,
         "'a'b",		new ParseException("trailing cruft", 3), null,
         "1x",			new ParseException("trailing cruft", 1), null,
         "1e2x",		new ParseException("trailing cruft", 3), null,
         "+",			new ParseException("number expected", 0), null,
         "-",			new ParseException("number expected", 0), null,
         "[",			new ParseException("premature end of input parsing Array", 0), null,
         "[ ",			new ParseException("premature end of input parsing Array", 0), null,
         "[1",			new ParseException("premature end of input parsing Array", 0), null,
         "[1,",			new ParseException("premature end of input parsing Array", 0), null,
         "[1,]",		new Object[] { new Long(1) }, null, // a trailing comma ends the Array, as in JavaScript
         "[1 1]",		new ParseException("',' or ']' expected", 3), null,
         "[,1]",		new Object[] { null, new Long(1) }, null,
         "[1]a",		new ParseException("trailing cruft", 3), null,
         "]",			new ParseException("unrecognized construct", 0), null,
         "{",			new ParseException("premature end of input parsing Map", 0), null,
         "{ ",			new ParseException("premature end of input parsing Map", 0), null,
         "{'a'",		new ParseException("':' expected", 4), null,
         "{'a':",		new ParseException("premature end of input parsing Map", 0), null,
         "{'a':}",		new ParseException("unrecognized construct", 5), null,
         "{'a''b'}",		new ParseException("':' expected", 4), null,
         "{1:'b'}",		new ParseException("expected string", 1), null,
         "{'a':'b',}",		MapUtils.getMap(new Object[] { "a", "b" }), null,
         "{,'a':'b'}",		new ParseException("expected string", 1), null,
         "{'a':'b'}a",		new ParseException("trailing cruft", 9), null,
         "}",			new ParseException("unrecognized construct", 0), null,
        };

        int errs = 0;
        int l = tests.length / 3;
        for (int i = 0; i < l; i++) {
            Object in = tests[i * 3];
            Object expObj = tests[i * 3  + 1];
            if (log.isDebugEnabled()) {
                log.debug("Starting test " + i + ": " + in);
            }
            if (in != null) {
                Object gotObj;
                try {
                    gotObj =
                        javaScriptToObject((String)in);
                }
                catch (Exception e) {
                    gotObj = e;
                }
                if (!compareObjects(expObj, gotObj)) {
                    printObject(i, "got", gotObj);
                    printObject(i, "expected", expObj);
                    errs++;
                }
            }
            in = expObj;
            if ((expObj = tests[i * 3  + 2]) != null) {
                Object gotObj;
                try {
                    gotObj = objectToJavaScript(in);
                }
                catch (Exception e) {
                    gotObj = e;
                }
                if (!compareObjects(expObj, gotObj)) {
                    printObject(i, "got", gotObj);
                    printObject(i, "expected", expObj);
                    errs++;
                }
            }
        }
        return errs;
    } // private static int regress()

    private static void printObject(int index, String title, Object o)
    {
        System.err.println(index + ": " + title + ":");
        if (o instanceof ParseException) {
            System.err.println(o + " at " + ((ParseException)o).getErrorOffset());
        }
        else if (o == null || o instanceof Throwable) {
            System.err.println(o);
        }
        else {
            System.err.println("\"" + o + "\" (" +
             o.getClass().getName() + ")");
        }
    } // private static void printObject(int index, String title, Object o)

    private static boolean compareObjects(Object o1, Object o2)
    {
        if (o1 == null) {
            return o2 == null;
        }
        else if (o2 == null) {
            return false;
        }
        else if (o1 instanceof Map && o2 instanceof Map) { // any Map class
            return compareMaps((Map)o1, (Map)o2);
        }
        else if (o1.getClass() != o2.getClass()) {
            return false;
        }
        else if (o1.getClass().isArray()) {
            return compareArrays((Object[])o1, (Object[])o2);
        }
        else if (o1 instanceof ParseException) {
            return compareParseExceptions((ParseException)o1, (ParseException)o2);
        }
        else {
            return o1.toString().equals(o2.toString());
        }
    } // private static boolean compareObjects(Object o1, Object o2)

    private static boolean compareArrays(Object[] a1, Object[] a2)
    {
        if (a1.length != a2.length) {
            return false;
        }
        int l = a1.length;
        for (int i = 0; i < l; i++) {
            if (!compareObjects(a1[i], a2[i])) {
                return false;
            }
        }
        return true;
    } // private static boolean compareArrays(Object[] a1, Object[] a2)

    private static boolean compareMaps(Map m1, Map m2)
    {
        if (m1.size() != m2.size()) {
            return false;
        }
        Iterator i = m1.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            Object k = e.getKey();
            if (!m2.containsKey(k)) {
                return false;
            }
            if (!compareObjects(e.getValue(), m2.get(k))) {
                return false;
            }
        }
        return true;
    } // private static boolean compareMaps(Map m1, Map m2)

    private static boolean compareParseExceptions(ParseException p1, ParseException p2)
    {
        return p1.toString().equals(p2.toString()) && 
         p1.getErrorOffset() == p2.getErrorOffset();
    } // private static boolean compareParseExceptions(ParseException p1, ParseException p2)

    private static String readTextFile(String name)
      throws IOException
    {
        InputStream in = name.equals("-") ? System.in : new FileInputStream(name);
        return FileUtils.readTextFile(in);
    } // private static String readTextFile(String name)
}
