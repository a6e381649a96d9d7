/*
 * Builds a JAXP DOM parser from the settings held in its fields and parses an XML file or input
 * stream into a Document. Each read starts in getDocumentBuilder, which asks
 * getDocumentBuilderFactory for a freshly configured factory, optionally attaches a compiled W3C
 * XML Schema, and installs ErrHandler so that parse errors are logged and end the parse. Because
 * the factory is rebuilt on every read, setters take effect on the next read call, not on
 * documents already returned. Parser setup and parse failures reach the caller as
 * ConfigurationException.
 */
package com.norsarix.config.dom;

import com.norsarix.config.ConfigurationException;
import com.norsarix.config.ConfigurationUtils;
import com.norsarix.util.StringConversion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DomReader {
    private static Logger log = Logger.getLogger( DomReader.class );

	private String fileName;

	private String schemaFileName;

	/**
	 * Extra parser features, keyed by feature URI string with Boolean values; they are applied
	 * after the built-in entity settings, so an entry for the same URI replaces that setting.
	 */
	private Map features = null;

	private boolean validate = false;

	private boolean namespaceAware = false;

	private boolean ignoringComments = true;

	private boolean ignoringElementContentWhitespace = true;

	/**
	 * Written into JVM-wide system properties on every factory build, so these class names also
	 * govern later DocumentBuilderFactory and SAXParserFactory lookups elsewhere in the same JVM.
	 */
	private String domFactoryName = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";

	private String saxFactoryName = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

	/**
	 * Null leaves the parser logger's level as it is configured; otherwise ErrHandler applies it.
	 */
	private Level parserLogLevel = null;

	// ================================================================================
	// Constructors
	// ================================================================================

	public DomReader()
	{
	}

	/**
	 * File constructors store the absolute path, while String constructors store the name exactly
	 * as given.
	 */
	public DomReader( File f )
	{
		this( f.getAbsolutePath() );
	}

	/**
	 * Chains through DomReader(String), so the schema stays null and validation stays off before
	 * the feature map is stored.
	 */
	public DomReader( File f, Map features )
	{
		this( f.getAbsolutePath() );
		this.features = features;
	}

	public DomReader( String fileName, Map features )
	{
		this( fileName );
		this.features = features;
	}

	public DomReader( String fileName )
	{
		this( fileName, null, false );
	}

	public DomReader( File f, boolean validate )
	{
		this( f.getAbsolutePath(), null, validate );
	}

	public DomReader( String fileName, boolean validate )
	{
		this( fileName, null, validate );
	}

	public DomReader( File f, File schema )
	{
		this( f.getAbsolutePath(), schema.getAbsolutePath(), false );
	}

	public DomReader( String fileName, String schemaFileName )
	{
		this( fileName, schemaFileName, false );
	}

	public DomReader( File f, File schema, boolean validate )
	{
		this( f.getAbsolutePath(), schema.getAbsolutePath() );
	}

	/**
	 * All the path-and-flag constructors end here; with the no-argument constructor fileName stays
	 * null, so readDocument() needs setFileName first.
	 */
	public DomReader( String fileName, String schemaFileName, boolean validate )
	{
		this.fileName = fileName;
		this.schemaFileName = schemaFileName;
		this.validate = validate;
	}

	// ================================================================================
	// Private Methods
	// ================================================================================

	private DocumentBuilder getDocumentBuilder() throws ConfigurationException
	{
		// The factory is built fresh here, which also rewrites the factory system properties.
		DocumentBuilderFactory factory = getDocumentBuilderFactory();
		// This attribute name is specific to Xerces; JAXP factories throw IllegalArgumentException
		// for attributes they do not recognise, so pointing domFactoryName at a non-Xerces class
		// fails at this line.
		factory.setAttribute( "http://apache.org/xml/properties/dom/document-class-name", "org.apache.xerces.dom.DocumentImpl" );

		if (StringConversion.hasContents(schemaFileName))
		{
			try
			{
				SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

			    // With a schema configured, DTD validation is switched off whatever the validate
			    // flag says, and schema validation runs instead.
			    factory.setValidating( false );
			    // The schema is compiled again on every call; a missing or malformed schema file
			    // surfaces as SAXException and is wrapped below.
			    Schema schema = sf.newSchema(new StreamSource( schemaFileName ));
			    factory.setSchema( schema );
			}
			catch (SAXException ex)
			{
				throw new ConfigurationException( ex );
			}
		}

		DocumentBuilder builder = null;

		try {

			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {

			throw new ConfigurationException( "Unable to load DocumentBuilder", e );
		}

		// A new handler is made for each builder, so each read picks up the current
		// parserLogLevel.
		builder.setErrorHandler( new ErrHandler( parserLogLevel ) );

		return builder;
	}

	// ================================================================================
	// Public Methods
	// ================================================================================

	public Document readDocument( InputStream in ) throws ConfigurationException
	{
		DocumentBuilder builder = getDocumentBuilder();
		try
		{
			// No system ID is supplied with the stream, so the fileName field plays no part and
			// relative references inside the document have no base location.
			return builder.parse( in );
		}
		catch ( SAXException e )
		{
			e.printStackTrace();
			throw new ConfigurationException( "Unable to parse XML", e );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			throw new ConfigurationException( "Unable to read XML", e );
		}
	}

	public Document readDocument() throws ConfigurationException
	{
		File xmlFile = new File( fileName );

		// This check runs before any parser is built, so a missing file is reported without
		// touching the factory system properties.
		ConfigurationUtils.checkFileExists( xmlFile );

		try {

			DocumentBuilder builder = getDocumentBuilder();
			// The absolute path is passed as a URI string; encodeName turns it into a file: URI
			// only for files under the Mac temp folder and otherwise passes the raw path through.
			String encodedName = encodeName( xmlFile.getAbsolutePath() );
			return builder.parse( encodedName );
		}
		catch (FileNotFoundException ex) {

			throw new ConfigurationException( "File not found \"" + xmlFile.getAbsolutePath() + "\"", ex );
		}
		catch (Exception ex) {

			// This catch also receives the ConfigurationException from getDocumentBuilder and the
			// SAXParseException rethrown by ErrHandler, so all of them arrive re-wrapped with the
			// file path in the message.
			throw new ConfigurationException( "Failed to load file \"" + xmlFile.getAbsolutePath() + "\"", ex );
		}
	}

	public DocumentBuilderFactory getDocumentBuilderFactory() throws ConfigurationException
	{
		// Setting these properties before newInstance makes the JAXP lookup load the named
		// classes.
		System.setProperty( "javax.xml.parsers.DocumentBuilderFactory", domFactoryName );

		System.setProperty( "javax.xml.parsers.SAXParserFactory", saxFactoryName );

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	    factory.setValidating( validate );
	    factory.setNamespaceAware( namespaceAware );

	    // handle comments
	    factory.setIgnoringComments( ignoringComments );

	    // handle whitespace in element content
	    factory.setIgnoringElementContentWhitespace( ignoringElementContentWhitespace );

		try
		{
			// These settings come before the features map is applied, so map entries can still
			// override them.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setXIncludeAware( false );

			// Parser features
			if (features != null)
			{
				Iterator iter = features.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry mapEntry = (Map.Entry) iter.next();
					// A key that is not a String or a value that is not a Boolean throws
					// ClassCastException, and a null value fails on unboxing; neither is wrapped
					// in ConfigurationException.
					factory.setFeature( (String) mapEntry.getKey(), (Boolean) mapEntry.getValue() );
				}
			}
		}
		catch (ParserConfigurationException pex)
		{
			throw new ConfigurationException( "Failed to create new document builder factory", pex );
		}

		return factory;
	}

	private EntityResolver getEntityResolver()
	{
		return new EntityResolver() {

			public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException
			{
				File xmlFile = new File( fileName );

				if (StringConversion.hasContents( systemId ))
					return getInputSourceForXml( xmlFile, systemId );

				if (StringConversion.hasContents( publicId ))
					return getInputSourceForXml( xmlFile, publicId );

				throw new SAXException( "No PUBLIC or SYSTEM entity was defined" );
			}
		};
	}

	private URI getUri( String fileName ) throws IOException
	{
		try {

			return new URI( fileName );
		}
		catch (URISyntaxException ex) {

			throw new IOException( ex.getMessage() );
		}
	}

	private InputSource getInputSourceForXml( File xmlFile, String resourceId ) throws IOException
	{
		String pathToXml = xmlFile.getParent();

		// resolve relative file resources against the folder of the XML file
		if (StringConversion.hasContents(resourceId))
		{
			URI systemUri = getUri( resourceId );

			if (systemUri.getScheme() == "file" && !systemUri.isAbsolute())
			{
				File systemPath = new File( pathToXml, resourceId );

				return getInputSource( systemPath );
			}
		}

		return getInputSource( resourceId );
	}

	private InputSource getInputSource( String fileName ) throws IOException
	{
		return new InputSource( new FileReader( fileName) );
	}

	private InputSource getInputSource( File file ) throws IOException
	{
		return new InputSource( new FileReader( file ) );
	}

    /**
     * Example: on a Mac with java.io.tmpdir "/var/folders/x/T", the path "/var/folders/x/T/a
     * b.xml" becomes "file:/var/folders/x/T/a%20b.xml", while "/home/u/a b.xml" is returned
     * unchanged.
     */
    private String encodeName( String fileName )
    {
    	// if we're in the temp folder on a Mac then we need to encode the file name
    	//
		if (isMacTempFolder( fileName ))
		{
			return new File( fileName ).toURI().toASCIIString();
		}

		return fileName;
    }

    private boolean isMacTempFolder( String fileName )
    {
    	if (isMac())
    	{
        	String tmpDir = getSystemTmpDir().getAbsolutePath();

        	// The test is a plain string prefix match against the absolute temp path, so with a
        	// temp dir of "/tmp" a path under "/tmpdata" also matches.
        	if (fileName.startsWith( tmpDir ))
        		return true;
    	}

    	return false;
    }

    private boolean isMac()
    {
    	// Any os.name containing "mac" in any letter case counts.
    	String os = System.getProperty( "os.name" ).toLowerCase(); // like "Mac OS X"

    	return os.indexOf( "mac" ) >= 0;
    }

    private File getSystemTmpDir()
	{
	    String tmpPath = System.getProperty( "java.io.tmpdir" );

	    return new File( tmpPath );
	}

	// ================================================================================
	// Public Getters & Setters
	// ================================================================================

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName( String n )
	{
		// Relative names are resolved against the current working directory at call time, unlike
		// names passed to the constructors.
		File f = new File( n );
		this.fileName = f.getAbsolutePath();
	}

	public String getSchemaFileName()
	{
		return schemaFileName;
	}

	public void setSchemaFileName( String n )
	{
		// Stored as an absolute path, which StreamSource then receives as the schema's system ID.
		File f = new File( n );
		this.schemaFileName = f.getAbsolutePath();
	}

	public boolean isValidate()
	{
		return validate;
	}

	public void setValidate( boolean validate )
	{
		this.validate = validate;
	}

	public boolean isNamespaceAware()
	{
		return namespaceAware;
	}

	public void setNamespaceAware( boolean namespaceAware )
	{
		this.namespaceAware = namespaceAware;
	}

	public boolean isIgnoringComments()
	{
		return ignoringComments;
	}

	public void setIgnoringComments( boolean ignoringComments )
	{
		this.ignoringComments = ignoringComments;
	}

	public boolean isIgnoringElementContentWhitespace()
	{
		return ignoringElementContentWhitespace;
	}

	public void setIgnoringElementContentWhitespace( boolean noElementWhitespace )
	{
		this.ignoringElementContentWhitespace = noElementWhitespace;
	}

	public String getDomFactoryName()
	{
		return domFactoryName;
	}

	public void setDomFactoryName( String domFactoryName )
	{
		this.domFactoryName = domFactoryName;
	}

	public String getSaxFactoryName()
	{
		return saxFactoryName;
	}

	public void setSaxFactoryName( String saxFactoryName )
	{
		this.saxFactoryName = saxFactoryName;
	}

	/**
	 * Must be set before readDocument, because the level is applied when the builder's ErrHandler
	 * is created.
	 */
	public void setParserLogLevel( Level level )
	{
		this.parserLogLevel = level;
	}

	private static class ErrHandler implements ErrorHandler
	{
		private Logger log = Logger.getLogger( DomReader.class );

		public ErrHandler( Level level )
		{
			// Logger.getLogger returns the one logger named for DomReader, so this changes the
			// level of that whole logger, not of this handler alone.
			if (level != null)
				log.setLevel( level );
		}

		public void warning(SAXParseException e) throws SAXException {

        	// Warnings are only logged; parsing continues.
        	log.warn( "Parse warning at line: " + e.getLineNumber() + "; " + e.getMessage() );
		}

		/**
		 * Rethrowing makes recoverable errors, including DTD or schema validation failures, end
		 * the parse at the first one.
		 */
		public void error(SAXParseException e) throws SAXException {

        	log.error( "Error at line: " + e.getLineNumber() + "; " + e.getMessage() );

			// because we set a SAX error-handler, the parser now relies on the
			// error-handler to notify on error, rather than throwing an
			// exception which is the normal behavior. Remember, normal SAX
			// behavior is to throw an exception.
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXException {

        	log.fatal( "Error at line: " + e.getLineNumber() + "; " + e.getMessage() );

			// force the parser to stop
			throw e;
		}
	}
}
