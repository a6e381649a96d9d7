package com.norsarix.templateengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

/**
 *
 * This is abstract class for Template Engine.
 * <p>
 *
 */
public abstract class TemplateEngine {
    private static final String ident = "$Id: TemplateEngine.java,v 1.3 2014-05-14 01:15:08 dev2 Exp $";

    /**
     * Length of pool of parsers to be used.
     */
    public static final String PARSER_POOL_SIZE = "velocity.parser.pool.size";
    /**
     * Charset used whenever no input encoding is given.
     */
    public static final String LATIN_1 = "ISO-8859-1";

  /**
   * You may need to implement this method if your template engine have
   * some inialization need.
   */
    public void init (Properties properties) throws Exception {
    }

  /**
   * You may need to implement this method if your template engine have
   * some inialization need.
   */
    public void init () throws Exception {
    }
  // /////////////////////////////////////////////
  // loadTemplate methods to load file
  // /////////////////////////////////////////////

  /**
   * Load one or more template files with one String.
   * When the constructor of TemplateEngine takes a String[],
   * this method should be implemented.
   * <P>
   * If the templateFiles is an array of String, the implementation
   * should load the first template File.
   *
   * @param String templateFiles   an array of Template File name.
   */
  public void loadTemplate (String[] templateFiles) throws FileNotFoundException, FileParseException, Exception {
      // Only element 0 is loaded, so an empty array throws ArrayIndexOutOfBoundsException.
      loadTemplate (templateFiles, LATIN_1);
  }

  public void loadTemplate (String[] templateFiles, String inputEncoding) 
  	throws FileNotFoundException, FileParseException, Exception {
      loadTemplate (templateFiles[0], inputEncoding);
  }

  /**
   * Load one or more template files with one String.
   * When the constructor of TemplateEngine takes a String[],
   * this method should be implemented.
   * <P>
   * If the templateFiles is an array of String, the implementation
   * should load the first template File.
   *
   * @param String templateFile   template File name.
   */
  public void loadTemplate (String templateFile) throws FileNotFoundException, FileParseException, Exception {
      // The null encoding becomes LATIN_1 in loadTemplate(File, String).
      loadTemplate (templateFile, null);
  }

  public void loadTemplate (String templateFile, String inputEncoding) 
  	throws FileNotFoundException, FileParseException, Exception {
    loadTemplate (new File(templateFile), inputEncoding);    
  }
  
  /**
   * Load one or more template files with an array of File Objects.
   * When the constructor of TemplateEngine takes a File[],
   * this method should implemented.
   * <P>
   * If the templateFiles is an array of File, the implementation
   * should load the first template File.
   *
   * @param File templateFiles   an array of Template File name.
   */
  public void loadTemplate (File templateFile) throws FileNotFoundException, FileParseException, Exception {
      loadTemplate (templateFile, null);
  }
  
  public void loadTemplate (File templateFile, String inputEncoding) 
  	throws FileNotFoundException, FileParseException, Exception {
  	if (inputEncoding == null)
  	    inputEncoding = LATIN_1;
        FileInputStream f = new FileInputStream(templateFile);
        StringBuffer dest = new StringBuffer ();
        try {
        InputStreamReader r = new InputStreamReader(f, inputEncoding);
        // The char buffer is sized from the byte count that available() reports. Reading stops
        // once that many chars are filled or the reader reaches its end.
        int len = f.available();
        int cur = 0;
        int c;
        char[] cdata = new char[len];
        // The byte-order mark is checked only when the encoding name is "UTF-8" in any case, and
        // only in the first chunk read.
        boolean removeBOM = inputEncoding.equalsIgnoreCase("UTF-8");
        while ((cur < len) && ((c = r.read(cdata, cur, len - cur)) != -1)) {
            if (removeBOM) {
        	// Skipping the mark moves cur past it and reduces c, so the two still agree. Example:
        	// 10 chars read with a mark gives 9 chars appended from index 1, and cur ends at 10.
        	if ((cdata[0] == '\uFEFF') || (cdata[0] == '\uFFFE')) {
        	    ++cur;
        	    --c;
        	}
        	removeBOM = false;
            }
            dest.append(cdata, cur, c);
            cur += c;
        }
        r.close ();
        } finally {
        f.close();
        }
        // Subclasses receive the whole decoded text at once. The streams are closed before this
        // call.
        loadTemplateData(dest.toString());
  }
  

  /**
   * Does nothing by default; engines that load text override it.
   */
  public void loadTemplateData (String data) throws Exception {
     
  }
  
  
  // /////////////////////////////////////////////
  // mergeTemplateData methods to process template
  // /////////////////////////////////////////////

  /**
   * Merge data with template.
   *
   * @param context the context with properties for merge
   * @param data  the parameters for merge
   * @param out output stream for merged value
   * @throws Exception
   */
  public abstract void mergeTemplateData (Map context, Map data, Writer out)
                                             throws Exception;


  /**
   * Same as the Writer form, but the output is written to a byte stream.
   */
  public abstract void mergeTemplateData (Map context, Map data, OutputStream out)
                                             throws Exception;


  // /////////////////////////////////////////////
  // evaluate methods to evalute template
  // /////////////////////////////////////////////
  /**
   * evaluate templateName
   *
   * @param templateName  the template name
   * @param properties  the parameters for evalute
   */
  public abstract void evaluate (String templateName, Map properties, Writer out)
                              throws FileNotFoundException, FileParseException, IOException,
                                     MethodNotImplementedException;

  /**
   * Same as the Writer form, but the output is written to a byte stream.
   */
  public abstract void evaluate (String templateName, Map properties, OutputStream out)
                              throws FileNotFoundException, FileParseException, IOException,
                                     MethodNotImplementedException; 
                                     
                                                                         
}
