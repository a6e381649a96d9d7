/*
 * Writes a DOM Document to a UTF-8 file through a PrintWriter opened in the constructor, with
 * attributes sorted by name, two-space nesting and line breaks copied from the document's own
 * text. The public print walks the tree recursively, escaping text and attribute values, dropping
 * pxeid attributes, passing password values through CryptoManager.encrypt and turning known
 * restartHint values into entity references. write instead serializes through the DOM Load and
 * Save API on its own stream to the same file name. The static print and main parse an input file
 * and reprint it, recording failure in a static flag that main turns into exit status 1.
 */
package com.norsarix.config.dom;

import com.norsarix.config.ConfigurationException;
import com.norsarix.sec.CryptoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Generates XML document tree in canonical form. An XML document
 * generated with canonical form can be compared using a binary
 * file comparison program (ie, cmp in unix)
 */

public class DomWriter implements Serializable
{
    public static final String Ident =
        "$Id: DomWriter.java,v 1.7 2011-10-21 16:21:32 devuser Exp $";

    private static Logger log = Logger.getLogger( DomWriter.class );
    
	/**
	 * Restart flag values; print compares a restartHint attribute with their decimal strings, so
	 * only "0", "1", "2", "4" and "255" become entity references, and a combined value such as "3"
	 * is written as the plain number.
	 */
	public static final int RESTART_NONE = 0x00;
	public static final int RESTART_SMTP = 0x01;
	public static final int RESTART_STMT = 0x02;
	public static final int RESTART_MONITOR = 0x04;
	public static final int RESTART_ALL = 0xFF;

    private String filename;
    /**
     * Opened in the constructor, which creates or truncates the file; print writes and flushes
     * through it, and close releases it.
     */
    private PrintWriter out;

    // Set when print(String, String) fails, so main can report a failure status.
    private static volatile boolean printFailed;

    // Constructor

    public DomWriter( String filename ) throws UnsupportedEncodingException, FileNotFoundException {
        this.filename = filename;
        if (log.isDebugEnabled()) {
        	log.debug( "Writing to file " + filename );
        }
        // This encoding matches the UTF-8 declaration that print writes for document nodes.
        out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( filename ), "UTF-8" ) );
    }
    
    /**
     * Close failures are logged as warnings rather than thrown.
     */
    public void close() {
    	try {
    		out.close();
    	}
    	catch (Exception ex) {
    		log.warn( "Failed to close file " + filename, ex );
    	}
    }

    // Private static methods

    /** Returns the line break sequence used in the text, or null if there is none. */
    private static String getEOL(String text) {
        // type of line break
        if (text.indexOf("\r\n") != -1) {
            // Example: "a\r\nb" gives "\r\n", and "a\nb\r" gives "\n", because the CR LF pair is
            // looked for first and a lone LF before a lone CR.
            return "\r\n";
        }

        // line breaks
        if (text.indexOf('\n') != -1) {
            return "\n";
        }
        if (text.indexOf('\r') != -1) {
            return "\r";
        }
        return null;
    }

    /**
     * Searches depth first, from the node through its following siblings and their children, and
     * returns the break found in the first comment or text node that has one.
     */
    private static String getEOL(Node node) {
        for (; node != null; node = node.getNextSibling()) {
            String s;
            switch (node.getNodeType()) {
                case Node.COMMENT_NODE:
                case Node.TEXT_NODE: {
                    if ((s = getEOL(node.getNodeValue())) != null) {
                        return s;
                    }
                    break;
                }
            }
            if ((s = getEOL(node.getFirstChild())) != null) {
                return s;
            }
        }
        return null;
    }
    
	/**
	 * Does not use the PrintWriter; it opens a second stream on the same file name, which
	 * truncates the file before the serializer writes.
	 */
	public void write( Document doc ) throws ConfigurationException
	{
		File outputFile = new File( filename );
		
		FileOutputStream fos = null;
		
		try {

		    DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();

		    // If no implementation supports the LS feature, the null result fails at
		    // createLSOutput, and that exception is wrapped below like any other.
		    DOMImplementationLS impl = 
		        (DOMImplementationLS)registry.getDOMImplementation("LS");

		    LSOutput output = impl.createLSOutput();
		    
		    // The parsed document's input encoding is reused for the output bytes.
		    String encoding = doc.getInputEncoding();

            fos = new FileOutputStream(outputFile);
		    output.setByteStream( fos );
		    output.setEncoding( encoding );

		    LSSerializer writer = impl.createLSSerializer();

		    boolean res = writer.write( doc,  output );

			// Closed inside the try so that a close failure is reported as a write failure; the
			// finally block only covers the earlier exits.
			fos.close();

			// LSSerializer.write returns false when not all output could be written; that result
			// is turned into an exception so it is wrapped with the file path like the others.
			if (!res)
	        	throw new Exception( "Failed to write all output to file \"" + outputFile.getAbsolutePath() + "\"" );
		}
		catch (Exception ex) {

			throw new ConfigurationException( "Failed to write XML to file \"" + outputFile.getAbsolutePath() + "\"",ex);
		}
		finally {

			if (fos != null) try { fos.close(); } catch (Exception ex) {}
		}
	}

    /** Prints the specified node, recursively. */
    public void print( Document doc )
    {
        // fall back to "\n" when the document contains no line breaks
        String eol = getEOL(doc);
        print(doc, eol != null ? eol : "\n", 0);
    }

    /** Prints the specified node and its following siblings, recursively. */
    private void print(Node node, String eol, int indent) {

        // Handles the given node and every following sibling; children are reached by recursion,
        // with the indent growing by 2 per element level.
        for (; node != null; node = node.getNextSibling()) {
            short type = node.getNodeType();
            switch (type) {
                // print document
                case Node.DOCUMENT_NODE: {
                	// The declaration is always UTF-8, whatever the parsed encoding was, which
                	// matches the writer set up in the constructor.
                	out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    out.print(eol);
                    print(node.getFirstChild(), eol, indent);
                    break;
                }

                // print document type
                case Node.DOCUMENT_TYPE_NODE: {
                    DocumentType dtd = (DocumentType) node;
                    String internalSubset = dtd.getInternalSubset();

                    // With an internal subset, each of its lines is printed with a two-space
                    // prefix. A SYSTEM id is preferred over a PUBLIC one.
                    if (internalSubset != null && internalSubset.length() > 0) {
                        // Example: name "config" with system ID "c.dtd" and a one-line subset
                        // prints "<!DOCTYPE config SYSTEM \"c.dtd\" [", then the subset line with
                        // two leading spaces, then "]>".
                        out.print("<!DOCTYPE "+node.getNodeName()+(dtd.getSystemId() != null ? " SYSTEM \"" + dtd.getSystemId() + "\"" : dtd.getPublicId() != null ? " PUBLIC \"" + dtd.getPublicId() + "\"" : "")+" [");
                        out.print(eol);
                        printText("  ", internalSubset, eol);
                        out.print("]>");
                        out.print(eol);
                    }
                    else {

                    	// Without an internal subset a SYSTEM id again wins; a PUBLIC id is
                    	// written alone, with no system literal after it.
                    	String systemId = dtd.getSystemId();

    					if (systemId == null) {

    	                	String publicId = dtd.getPublicId();
    	                    out.print( "<!DOCTYPE " + dtd.getNodeName() + (publicId != null ? " PUBLIC \"" + publicId + "\"" : "") + ">" + eol );
    					}
    					else {
    	                    out.print( "<!DOCTYPE " + dtd.getNodeName() + " SYSTEM \"" + systemId + "\">" + eol );
    					}
                    }
                    break;
                }

                // print element with attributes
                case Node.ELEMENT_NODE: {
                    Element elem = (Element)node;
                    indent(out, indent);
                    out.print('<');
                    out.print(node.getNodeName());
                    // getAttribute returns an empty string for a missing attribute, so elements
                    // without password="1" never go through encryption.
                    boolean password = elem.getAttribute("password").equals("1");
                    // Sorting makes the attribute order independent of the parser's map order, so
                    // equal documents print identically.
                    Attr attrs[] = sortAttributes(node.getAttributes());
                    for (int i = 0; i < attrs.length; i++) {
                        Attr attr = attrs[i];
                        String n = attr.getName();
                        // pxeid attributes are never written.
                        if (n.equals("pxeid")) continue;
                        String v = attr.getValue();
                        out.print(' ');
                        out.print(n);
                        out.print("=\"");
                        // Only the value attribute of a password="1" element is encrypted, and a
                        // value already starting with "#" is written as given apart from escaping.
                        if (password && n.equals("value") && !v.startsWith("#")) {
                        	out.print(normalize(CryptoManager.encrypt(v)));
                        } else if (n.equals("restartHint")) {
                        	// The entity references are written raw, so a reader of the output
                        	// must have RestartNone, RestartSMTP, RestartStmt, RestartMonitor and
                        	// RestartServer declared for the file to parse.
                        	if (v.equals(String.valueOf(RESTART_NONE))) {
                        		out.print("&RestartNone;");
                        	} else if (v.equals(String.valueOf(RESTART_SMTP))) {
                        		out.print("&RestartSMTP;");
                        	} else if (v.equals(String.valueOf(RESTART_STMT))) {
                        		out.print("&RestartStmt;");
                        	} else if (v.equals(String.valueOf(RESTART_MONITOR))) {
                        		out.print("&RestartMonitor;");
                        	} else if (v.equals(String.valueOf(RESTART_ALL))) {
                        		out.print("&RestartServer;");
                        	} else {
                        		out.print(normalize(v));
                        	}
                        } else {
                            out.print(normalize(v));
                        }
                        out.print('"');
                    }
                    Node child = node.getFirstChild();
                    String s;
                    // Example: <a> with no children, or with a single text child of only
                    // whitespace, prints as "<a .../>"; a comment or a second child rules this
                    // out.
                    if (child == null ||
                    	child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE && 
                        ((s = child.getNodeValue()) == null || (s = s.trim()).length() <= 0)
                    ) {
                        out.print("/>");
                        out.print(eol);
                        break;
                    }
                    // A lone non-blank text child is printed trimmed on the same line as
                    // "<a>text</a>", unless value_inline="1", which sends it to the else branch so
                    // the text sits on its own indented line.
                    if (child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE &&
                    	!elem.getAttribute("value_inline").equals("1")) {
                        out.print('>');
                        String s1 = child.getNodeValue();
                        if (s1 != null) {
                            out.print(normalize(s1.trim()));
                        }
                    } else {
                        out.print('>');
                        out.print(eol);
                        // Children start on a new line two spaces deeper, and the closing tag
                        // returns to this element's indent.
                        print(child, eol, indent+2);
                        indent(out, indent);
                    }
                    out.print("</");
                    out.print(node.getNodeName());
                    out.print('>');
                    out.print(eol);
                    break;
                }

                // handle entity reference nodes
                case Node.ENTITY_REFERENCE_NODE: {
                    // Only the reference is written; the entity's expansion children are not
                    // visited.
                    out.print('&');
                    out.print(node.getNodeName());
                    out.print(';');
                    break;
                }

                // print cdata sections
                case Node.CDATA_SECTION_NODE: {
                    // No line break follows the section, so the next node continues on the same
                    // line.
                    indent(out, indent);
                    String s = node.getNodeValue();
                    out.print("<![CDATA[");
                    if (s != null) out.print(s);
                    out.print("]]>");
                    break;
                }

                // print text
                case Node.TEXT_NODE: {
                    String s = node.getNodeValue();
                    // Whitespace-only text is dropped entirely, which removes the source's own
                    // indentation between elements.
                    if (s == null || (s = s.trim()).length() <= 0) {
                        break;
                    }
                    indent(out, indent);
                    // Escaped before splitting; only the first line gets the indent, later lines
                    // start at column zero, and blank lines vanish because the tokenizer skips
                    // empty tokens.
                    printText("", normalize(s), eol);
                    break;
                }

                // print processing instruction
                case Node.PROCESSING_INSTRUCTION_NODE: {
                    indent(out, indent);
                    out.print("<?");
                    out.print(node.getNodeName());
                    String s = node.getNodeValue();
                    if (s != null && s.length() > 0) {
                        out.print(' ');
                        out.print(s);
                    }
                    out.print("?>");
                    out.print(eol);
                    break;
                }

                // print comment
                case Node.COMMENT_NODE: {
                    String s = node.getNodeValue();
                    if (s == null || s.length() == 0) {
                        // An empty comment is printed as "<!-- -->".
                        s = " ";
                    }
                    out.print("<!--");
                    int i = 0;
                    int l;
                    // Each "--" gets a space after its first dash: "a--b" prints "a-", a space,
                    // then "-b", giving "<!--a- -b-->".
                    while ((l = s.indexOf("--", i)) != -1) {
                        out.print(s.substring(i, l+1));
                        out.print(' ');
                        i = l+1;
                    }
                    if (i < s.length()) {
                        out.print(s.substring(i));
                    }
                    // A trailing dash gets a space so the text never runs into the closing "-->".
                    if (s.endsWith("-")) {
                        out.print(' ');
                    }
                    out.print("-->");
                    out.print(eol);
                    break;
                }

            }
        }

        // Flushed at the end of every sibling run, including each recursive level, so output
        // reaches the file as printing goes.
        out.flush();

    }

    private void printText( String prefix, String text, String eol ) {
        // Both CR and LF are delimiters, so a CR LF pair yields one break and every line ends with
        // eol instead of its original break.
        StringTokenizer st = new StringTokenizer(text, "\r\n");
        while (st.hasMoreTokens()) {
            out.print(prefix);
            out.print(st.nextToken());
            out.print(eol);
        }
    }

    private void indent( PrintWriter out, int indent ) {

    		String spaces = "        ";	// max 8 spaces at a time
		int len = spaces.length();

		// Example: indent 10 prints the 8-space block once and then 2 spaces; indent 0 prints
		// nothing.
		while (indent >= len) {

			out.print( spaces );
			indent -= len;
		}

		if (indent > 0) {

			out.print( spaces.substring( 0, indent ) );
		}
    }

    /** Returns a sorted list of attributes. */
    protected Attr[] sortAttributes( NamedNodeMap attrs ) {

        // A null map yields an empty array.
        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr array[] = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr)attrs.item(i);
        }
        // Selection sort by node name using String.compareTo, which compares UTF-16 code units, so
        // capitals sort first: "value", "name", "Id" becomes "Id", "name", "value".
        for (int i = 0; i < len - 1; i++) {
            String curName = array[i].getNodeName();
            int k = i;
            for (int j = i + 1; j < len; j++) {
                String cmpName = array[j].getNodeName();
                if (cmpName.compareTo(curName) < 0) {
                    curName =  cmpName;
                    k = j;
                }
            }
            if (k != i) {
                Attr temp = array[i];
                array[i] = array[k];
                array[k] = temp;
            }
        }

        return(array);

    }

    /** Normalizes the given string. */
    protected String normalize(String s) {
        // Null becomes an empty string, so callers can pass getNodeValue results directly.
        if (s == null)
            return "";
        int l = s.length();
        StringBuffer str = new StringBuffer(l); // assume at least as many chars as the original string
        for (int i = 0; i < l; i++) {
            char c;
            // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; apostrophes are escaped too,
            // so the result fits inside either quote style.
            switch (c = s.charAt(i)) {
                case '<':
                    str.append("&lt;");
                    break;
                case '>':
                    str.append("&gt;");
                    break;
                case '&':
                    str.append("&amp;");
                    break;
                case '"':
                    str.append("&quot;");
                    break;
                case '\'':
                    str.append("&apos;");
                    break;
                default:
                    str.append(c);
            }
        }
        return str.toString();
    }

	public static void print( String iFile, String oFile ) throws IOException
	{
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A validating parser with external general and parameter entities and XInclude
            // switched off.
            factory.setValidating(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(iFile);
            // The output file is created or truncated only after the input has parsed.
            DomWriter domWriter = new DomWriter(oFile);
            domWriter.print(doc);
            domWriter.close();
        }
        catch (Exception e) {
            // Any failure, from parsing or writing, is only recorded and printed; the method
            // itself returns normally.
            printFailed = true;
            e.printStackTrace();
        }
    }

    public static void main( String[] argv ) throws IOException
    {
        // Exactly two arguments, the input and output file names, are required; otherwise usage
        // goes to stderr and the exit status is 1.
        if (argv.length != 2) {
            System.err.println("Usage: java com.norsarix.ui.DOMWriter <input XML filename> <output XML filename>");
            System.exit(1);
        }

		// Configure Log4J (so we can see anything that goes wrong)
		BasicConfigurator.configure();
		// Only ERROR and above reach the console appender that BasicConfigurator set up.
		log.getLoggerRepository().setThreshold(Level.ERROR);

        print(argv[0], argv[1]);
        // Exit status 1 reports a failure recorded by print; success falls through to a normal
        // exit.
        if (printFailed) {
            System.exit(1);
        }
    }

}
