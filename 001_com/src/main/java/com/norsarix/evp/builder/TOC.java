package com.norsarix.evp.builder;

import com.norsarix.sdk.envelope.TOCConstants;
import com.norsarix.util.FileUtils;
import com.norsarix.util.JavaScript;
import com.norsarix.util.StringConversion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Table of contents element used when building an envelope. All file data is
 * stored in these objects.
 */
public class TOC extends TOCConstants {

	/**
	 * RCS id and version.
	 */
	public static final String Ident = "$Id: TOC.java,v 1.10 2013-01-27 23:59:12 dev Exp $";

	/** The name of the attachments folder */
	public static final String ATTACHMENT_FOLDER_NAME = "attachments"; // $NON-NLS-1$
	
  
  private String file; // the file name
  private String origFile; // the original file name
  private int type; // the file type
  private ContentType contentType = null;
  private String HTMLDesc; // the HTML description
  private String textDesc; // the text description
  private int flags; // file flags
  private byte[] data; // the file contents
  private int index; // display order index
  private String encoding = null; // used if data was set as a String, if null
  								// data is set as bytes
  private URL ref = null; // ref used if data is read from a File or URL
  private boolean idem = true; // is the data idempotent (reusable); if true the
  							 // ref is read only once
  private boolean attachment = false; // flags this entry as an attachment
  /**
   * Zero means no modification time is known, and no conditional request is sent.
   */
  private long lastMod; // last mod date
  private String contentLocation;
  private String resolvedContentLocation;
  private String contentId;
  private TOC parent;

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param file 		determines the file's contents
   * @throws FileNotFoundException if the file was not found
   * @throws IOException if an I/O error occurred
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, File file)
      throws FileNotFoundException, IOException {
    this(fileName, type, HTMLDesc, textDesc, flags, file, 0);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param file 		determines the file's contents
   * @param index 			an arbitrary number that sets the display order
   * @throws FileNotFoundException if the file was not found
   * @throws IOException if an I/O error occurred
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, File file, int index)
      throws FileNotFoundException, IOException {
    // When fileName is null the name comes from the File, so file must then be non-null. The
    // contents are read right away through setData(file).
    this(fileName == null ? file.getName() : fileName, type, HTMLDesc, textDesc, flags, (byte[]) null,
         index, null);
    setData(file);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, String data) {
    this(fileName, type, HTMLDesc, textDesc, flags, data, 0);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param index 			an arbitrary number that sets the display order
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, String data, int index) {
    this(fileName, type, HTMLDesc, textDesc, flags, (byte[]) null, index, null);
    setData(data);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param encoding 		the encoding used for the string
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, String data,
      String encoding) {
    this(fileName, type, HTMLDesc, textDesc, flags, data, encoding, 0);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param encoding 		the encoding used for the string
   * @param index 			an arbitrary number that sets the display order
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, String data,
      String encoding, int index) {
    this(fileName, type, HTMLDesc, textDesc, flags, (byte[]) null, index, null);
    setData(data, encoding);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, byte[] data) {
    this(fileName, type, HTMLDesc, textDesc, flags, data, 0, null);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param index 			an arbitrary number that sets the display order
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, byte[] data, int index) {
    // A null array gives length 0, so nothing is copied and data stays null.
    this(fileName, type, HTMLDesc, textDesc, flags, data, index, 0, data == null ? 0 : data.length, null);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param index 			an arbitrary number that sets the display order
   * @param contentType 	the content type of the file
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, byte[] data, int index, ContentType contentType) {
    this(fileName, type, HTMLDesc, textDesc, flags, data, index, 0, data == null ? 0 : data.length, contentType);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param start 			the byte index in the buffer
   * @param length 			the number of bytes
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, byte[] data,
      int start, int length) {
    this(fileName, type, HTMLDesc, textDesc, flags, data, 0, start, length, null);
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param data 			the file contents
   * @param index 			an arbitrary number that sets the display order
   * @param start 			the byte index in the buffer
   * @param length 			the number of bytes
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, byte[] data,
      int index, int start, int length) {
    this(fileName, type, HTMLDesc, textDesc, flags, data, index, start, length, null);
  }

  /**
   * Creates a new table of contents object.
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, byte[] data,
      int index, int start, int length, ContentType contentType) {
    this.file = fileName;
    this.type = type;
    this.HTMLDesc = HTMLDesc;
    this.textDesc = textDesc;
    this.flags = flags;
    this.index = index;
    this.contentType = contentType;
    // origFile starts as the construction-time name, so later setFileName calls do not change
    // getOrigFileName().
    this.origFile = this.file;
    // copy only the requested part of the buffer
    if ((data != null) && ((start != 0) || (length != data.length))) {
      this.data = new byte[length];
      System.arraycopy(data, start, this.data, 0, length);
    } else {
      this.data = data;
    }
  }

  /**
   * Creates a new table of contents object.
   * @param fileName 		the name of the file
   * @param type 		the type of the file
   * @param HTMLDesc 		the HTML description of the file
   * @param textDesc 		the text description of the file
   * @param flags 			flags that indicate how the file is to be treated
   * @param ref 			URL to the file contents
   * @param idem 			the contents are idempotent, i.e. they are read
   * 						only once
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, URL ref, boolean idem) {
    this(fileName, type, HTMLDesc, textDesc, flags, ref, idem, 0);
  }

  /**
   * Creates a new table of contents object.
   * @param ref 			URL to the file contents
   * @param idem 			the contents are idempotent, i.e. they are read
   * 						only once
   * @param index 			an arbitrary number that sets the display order
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, URL ref, boolean idem, int index) {
    // Data stays null here; the contents are fetched from ref only when getData() is first called.
    this(fileName, type, HTMLDesc, textDesc, flags, (byte[]) null, index, null);
    this.ref = ref;
    this.idem = idem;
  }

  /**
   * Creates a new table of contents object.
   * @param ref 			URL to the file contents
   * @param idem 			the contents are idempotent, i.e. they are read
   * 						only once
   * @param encoding 		the encoding used for the string
   * @throws UnsupportedEncodingException if the encoding is unsupported
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, URL ref, boolean idem,
      String encoding) throws UnsupportedEncodingException {
    this(fileName, type, HTMLDesc, textDesc, flags, ref, idem, encoding, 0);
  }

  /**
   * Creates a new table of contents object.
   * @param ref 			URL to the file contents
   * @param idem 			the contents are idempotent, i.e. they are read
   * 						only once
   * @param encoding 		the encoding used for the string
   * @param index 			an arbitrary number that sets the display order
   * @throws UnsupportedEncodingException if the encoding is unsupported
   */
  public TOC(String fileName, int type, String HTMLDesc, String textDesc, int flags, URL ref, boolean idem,
      String encoding, int index) throws UnsupportedEncodingException {
    this(fileName, type, HTMLDesc, textDesc, flags, (byte[]) null, index, null);
    this.ref = ref;
    this.idem = idem;
    // Checked through setEncoding so an unsupported charset fails at construction. A null encoding
    // is allowed and leaves detection to getEncoding().
    setEncoding(encoding);
  }

  /**
   * Retrieves the file name.
   * @return the file name
   */
  public String getFileName() {
    return file;
  }

  /**
   * Sets the file name.
   * @param file the file name
   */
  public void setFileName(String file) {
    if (file == null) {
      throw new IllegalArgumentException("invalid file name");
    }
    this.file = file;
  }

  /**
   * Retrieves the original file name.
   * @return the original file name, or the file name if none is set
   */
  public String getOrigFileName() {
    return (origFile != null) ? origFile : getFileName();
  }

  /**
   * Sets the original file name.
   * @param origFile the original file name
   */
  public void setOrigFileName(String origFile) {
    if (origFile == null) {
      throw new IllegalArgumentException("invalid original file name");
    }
    this.origFile = origFile;
  }
  
  /**
   * Retrieves the file type.
   * @return the file type
   */
  public int getType() {
    return type;
  }

  /**
   * Sets the file type.
   * @param type the file type
   */
  public void setType(int type) {
    // Only types 1 to 4 pass here; the constructors store any type without checking.
    if ((type != TYPE_HTML) && (type != TYPE_BINARY) && (type != TYPE_TEXT)
        && (type != TYPE_MESSAGE_BAR)) {
      throw new IllegalArgumentException("invalid type");
    }
    this.type = type;
  }

  /**
   * Gets the file content type.
   * @return the file content type
   */
  public ContentType getContentType() {
    return contentType;
  }

  /**
   * Set the file content type.
   * @param contentType the file content type
   */
  public void setContentType(ContentType contentType) {
    this.contentType = contentType;
  }

  /**
   * Gets the HTML description.
   * @return the HTML description
   */
  public String getHTMLDescription() {
    return HTMLDesc;
  }

  /**
   * Sets the HTML description.
   * @param desc the HTML description
   */
  public void setHTMLDescription(String desc) {
    if (desc == null) {
      throw new IllegalArgumentException("invalid HTML description");
    }
    this.HTMLDesc = desc;
  }

  /**
   * Gets the text description.
   * @return the text description
   */
  public String getTextDescription() {
    return textDesc;
  }

  /**
   * Sets the text description.
   * @param desc the text description
   */
  public void setTextDescription(String desc) {
    if (desc == null) {
      throw new IllegalArgumentException("invalid text description");
    }
    this.textDesc = desc;
  }

  /**
   * Gets the file flags.
   * @return the file flags
   */
  public int getFlags() {
    return flags;
  }

  /**
   * Sets the file flags.
   * @param flags the file flags
   */
  public void setFlags(int flags) {
    // -1 is refused here, in addFlags and in delFlags, yet getFlagsAsString treats it as the
    // all-flags value; the constructors accept it.
    if (flags == -1) {
      throw new IllegalArgumentException("invalid flags");
    }
    this.flags = flags;
  }

  /**
   * Adds the file flags.
   * @param flags the file flags
   */
  public void addFlags(int flags) {
    if (flags == -1) {
      throw new IllegalArgumentException("invalid flags");
    }
    this.flags |= flags;
  }

  /**
   * Deletes the file flags.
   * @param flags the file flags
   */
  public void delFlags(int flags) {
    if (flags == -1) {
      throw new IllegalArgumentException("invalid flags");
    }
    this.flags &= ~flags;
  }

  /**
   * Gets the file contents.
   * @return the file contents
   */
  public byte[] getData() {
    // While ref is set, each call reads the contents again. With idem true, ref is dropped after
    // the first successful read and later calls return the held bytes. With idem false, every call
    // reads again and sends the last stored modification time as If-Modified-Since. On an
    // IOException the data becomes null but ref stays, so the next call tries again.
    if (ref != null) {
      try {
        data = readData();
        if (idem) {
        	ref = null; // the data is reusable, so the ref is no longer needed
        }
      }
      catch (IOException e) {
        data = null;
      }
    }
    return data;
  }

  /**
   * Gets the string contents.
   * @return the file contents
   */
  public String getDataAsString() {
    // The held bytes are used as they are; a read from ref happens only when no bytes are held.
    byte[] data = (this.data == null) ? getData() : this.data;
    return StringConversion.bytesToString(data, getEncoding());
  }

  /**
   * Sets the file contents.
   * @param file the file
   * @throws FileNotFoundException if the file was not found
   * @throws IOException if an I/O error occurred
   */
  public void setData(File file) throws FileNotFoundException, IOException {
    setData(file, null);
  }

  /**
   * Sets the file contents.
   * @param file the file
   * @param encoding the encoding
   * @throws FileNotFoundException if the file was not found
   * @throws IOException if an I/O error occurred
   */
  public void setData(File file, String encoding) throws FileNotFoundException,
      IOException {
    try {
      // A File goes through the same URLConnection path as a URL. ref stays set, and because no
      // lastMod array is passed, this first read stores no modification time.
      this.ref = file.toURL();
    	this.data = readData(this.ref, encoding, null);
    	this.encoding = encoding;
    }
    catch (MalformedURLException e) {
      
    }
  }

  /**
   * Sets the string contents.
   * @param data the file contents
   */
  public void setData(String data) {
    setData(data, null);
  }

  /**
   * Sets the string contents.
   * @param data the file contents
   * @param encoding the encoding
   */
  public void setData(String data, String encoding) {
    // Without an encoding the string is converted as ISO-8859-1, but the field stays null so
    // getEncoding() decides it later from the bytes.
    this.data = StringConversion.stringToBytes(data, (encoding == null) ? "ISO-8859-1" : encoding);
    this.encoding = encoding;
  }

  /**
   * Sets the file contents.
   * @param data the file contents
   */
  public void setData(byte[] data) {
    // Stored by reference with no copy; the encoding field is left unchanged.
    this.data = data;
  }

  /**
   * Reads data from ref and remembers its last modification time.
   */
  private byte[] readData() throws IOException {
  	// The one-element array carries lastMod in and out of the static reader, so the stored time
  	// goes out as If-Modified-Since and the server's time is kept for the next read.
  	long[] lastMod = { this.lastMod };
  	byte[] data = readData(ref, encoding, lastMod);
  	if (data == null) {
  		return this.data; // not modified, keep the held contents
  	}
  	this.lastMod = lastMod[0];
  	return data;
  }

  private static byte[] readData(URL ref, String encoding, long[] lastMod) throws IOException {
    // A null or empty array is swapped for a local {0}, so no conditional request is sent and the
    // returned time is discarded.
    if (lastMod == null || lastMod.length == 0) {
      lastMod = new long[] {0};
    }
    URLConnection conn = ref.openConnection(); 
    conn.setAllowUserInteraction(false);
    if (lastMod[0] != 0) {
      // Zero means no known modification time, so the conditional header is only set for a real
      // time.
      conn.setIfModifiedSince(lastMod[0]);
    }
    if ((conn instanceof HttpURLConnection)
        && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
      return null;
    }
    // The content length only sizes the read; URLConnection reports -1 when it is unknown.
    byte[] b = FileUtils.getBytesFromStream(conn.getInputStream(), conn.getContentLength());
    // getLastModified() is 0 when the response has no such header, so the next read is
    // unconditional.
    lastMod[0] = conn.getLastModified();
    return b;
  }

  /**
   * Gets the encoding.
   * @return the encoding
   */
  public String getEncoding() {
    // The encoding is worked out once and cached: a leading FE FF or FF FE byte-order mark gives
    // UTF-16, anything else gives ISO-8859-1. For example, bytes FF FE 41 00 give UTF-16. Data
    // that is null or shorter than 2 bytes also caches ISO-8859-1, and later data changes do not
    // redo the check. getData() may read from ref here.
    if (encoding == null) {
      String newEncoding = "ISO-8859-1";
      byte[] data = getData();
      if ((data != null) && (data.length >= 2)) {
        if (((data[0] == (byte) 0xFE) && (data[1] == (byte) 0xFF))
            || ((data[0] == (byte) 0xFF) && (data[1] == (byte) 0xFE))) {
          newEncoding = "UTF-16";
        }
      }
      encoding = newEncoding;
    }
    return encoding;
  }

  /**
   * Sets the file string encoding.
   * @param encoding the encoding
   * @throws UnsupportedEncodingException if the encoding is unsupported
   */
  public void setEncoding(String encoding) throws UnsupportedEncodingException {
    // Charset.isSupported throws IllegalCharsetNameException for a syntactically illegal name,
    // before this check can report it.
    if ((encoding != null) && !Charset.isSupported(encoding)) {
      throw new UnsupportedEncodingException(encoding + " is unsupported");
    }
    this.encoding = encoding;
  }

  /**
   * Gets the display order index.
   * @return the display order index
   */
  public int getIndex() {
    return index;
  }

  /**
   * Sets the display order index.
   * @param index the display order index
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Tells whether this entry is an attachment.
   * @return true if this entry is an attachment
   */
  public boolean getAttachment() {
      return attachment;
  }

  /**
   * Marks this entry as an attachment.
   * @param attachment true if this entry is an attachment
   */
  public void setAttachment(boolean attachment) {
      this.attachment = attachment;
  }

  /**
   * @return Returns the contentLocation.
   */
  public String getContentLocation() {
      return contentLocation;
  }
  /**
   * @param contentLocation The contentLocation to set.
   */
  public void setContentLocation(String contentLocation) {
      this.contentLocation = contentLocation;
  }

  /**
   * @return Returns the resolvedContentLocation.
   */
  public String getResolvedContentLocation() {
      return resolvedContentLocation;
  }
  /**
   * @param resolvedContentLocation The resolvedContentLocation to set.
   */
  public void setResolvedContentLocation(String resolvedContentLocation) {
      this.resolvedContentLocation = resolvedContentLocation;
  }

  /**
   * @return Returns the contentId.
   */
  public String getContentId() {
      return contentId;
  }
  /**
   * @param contentId The contentId to set.
   */
  public void setContentId(String contentId) {
      this.contentId = contentId;
  }

  public TOC getParent() {
    return parent;
  }

  public void setParent(TOC parent) {
    this.parent = parent;
  }

  /**
   * Returns a string representation of this file.
   * @return a string representation of this file
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toString()).append(":{") //$NON-NLS-1$
        .append("index:").append(index) //$NON-NLS-1$
        .append(",type:").append(getTypeAsString()) //$NON-NLS-1$
        .append(",flags:").append(getFlagsAsString()); //$NON-NLS-1$
    if (file != null && file.length() > 0) {
        buf.append(",file:").append(JavaScript.stringToJavaScript(file, '"')); //$NON-NLS-1$
    }
    if (origFile != null && origFile.length() > 0) {
        buf.append(",origFile:").append(JavaScript.stringToJavaScript(origFile, '"')); //$NON-NLS-1$
    }
    // The field is read directly, not through getData(), so printing never starts a read from ref.
    if (data != null) {
        buf.append(",data:<").append(data.length).append(data.length != 1 ? " bytes" : " byte").append(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    if (HTMLDesc != null && HTMLDesc.length() > 0) {
         buf.append(",html:").append(HTMLDesc); //$NON-NLS-1$
    }
    if (textDesc != null && textDesc.length() > 0) {
       buf.append(",text:").append(textDesc); //$NON-NLS-1$
    }
    if (encoding != null && encoding.length() > 0) {
        buf.append(",encoding:").append(encoding); //$NON-NLS-1$
    }
    if (ref != null) {
      buf.append(",ref:").append(ref); //$NON-NLS-1$
    }
    buf.append(",idem:").append(idem) //$NON-NLS-1$
        .append(",mod:").append(lastMod); //$NON-NLS-1$
    if (contentType != null) {
      buf.append(",contentType:").append(contentType); //$NON-NLS-1$
    }
    if (contentLocation != null) {
        buf.append(",contentLocation:").append(contentLocation); //$NON-NLS-1$
    }
    if (resolvedContentLocation != null) {
        buf.append(",resolvedContentLocation:").append(resolvedContentLocation); //$NON-NLS-1$
    }
    if (contentId != null) {
        buf.append(",contentId:").append(contentId); //$NON-NLS-1$
    }
    if (parent != null) {
        // Only the parent's index is printed, so a chain of parents is not printed recursively.
        buf.append(",parent:").append(parent.index); //$NON-NLS-1$
    }
    buf.append("}"); //$NON-NLS-1$
    return buf.toString();
  }

  /**
   * Keeps the MIME type and the parameter map as given, without copying. getParameter needs a
   * non-null map.
   */
  public static class ContentType {
    private Map parameters;
    private String mimeType;

    public ContentType(String mimeType, Map parameters) {
      this.mimeType = mimeType;
      this.parameters = parameters;
    }

    public String getParameter(String name) {
      return (String) parameters.get(name);
    }

    public String getMimeType() {
      return mimeType;
    }

    public String toString() {
      StringBuffer b = new StringBuffer(super.toString());
      b.append("[parameters=");
      b.append(parameters);
      b.append(",mimeType=");
      b.append(mimeType);
      b.append("]");

      return b.toString();
    }

  }

  // cache of TOCConstants names by prefix, keyed by constant value
  private static final Map constantFields = new HashMap();

  /**
   * Returns a string representation of this file's type. If the type is not
   * known, the numeric value is returned.
   * @return the string representation of this file's type
   */
  public String getTypeAsString() {
    String s = lookupTOCConstantValue("TYPE", type); //$NON-NLS-1$
    return (s == null) ? String.valueOf(type) : s;
  }

  /**
   * Returns a string representation of this file's flags.
   * @return the string representation of this file's flags
   */
  public String getFlagsAsString() {
    String prefix = "FLAG"; //$NON-NLS-1$
    int flags = this.flags;
    if (flags == 0) {
      return "none"; //$NON-NLS-1$
    }
    if (flags == -1) { // all
      // Only the name of the -1 constant is returned; this is null when no FLAG_ constant has that
      // value.
      return lookupTOCConstantValue(prefix, flags);
    }
    // otherwise, combine flags
    StringBuffer buf = new StringBuffer();
    // The names are sorted by ascending value. Each set flag is named and its bits are cleared,
    // and the -1 entry is skipped. Bits no constant covers are added in hex; with constants of
    // only 1 and 2, flags 0x13 print as those two names and then 0x10.
    Map names = getFields(prefix);
    synchronized (names) {
      Iterator iter = names.entrySet().iterator();
      while ((flags != 0) && iter.hasNext()) {
        Map.Entry e = (Map.Entry) iter.next();
        Integer value = (Integer) e.getKey();
        int flag = value.intValue();
        if ((flag == -1) || ((flags & flag) == 0)) {
          continue;
        }
        flags &= ~flag;
        buf.append("|").append(e.getValue()); //$NON-NLS-1$
      }
    }
    if (flags != 0) {
      buf.append("|0x").append(Integer.toHexString(flags)); //$NON-NLS-1$
    }
    // Since flags is nonzero here, at least one "|" part was added, and this drops the leading
    // "|".
    return buf.substring(1);
  }

  private static String lookupTOCConstantValue(String prefix, int value) {
    Map fields = getFields(prefix);
    return (String) fields.get(new Integer(value));
  }

  /**
   * The map is built once per prefix under the constantFields lock. It maps each int value of a
   * public TOCConstants field named PREFIX_ to the name without the prefix, so TYPE_X becomes "X".
   * When two fields share a value, the one reflected last wins.
   */
  private static SortedMap getFields(String prefix) {
    SortedMap fields = null;
    synchronized (constantFields) {
      if ((fields = (SortedMap) constantFields.get(prefix)) == null) {
        String p = prefix + "_"; //$NON-NLS-1$
        // TOCConstants.class is scanned rather than TOC, so public fields declared in TOC are
        // never picked up.
        Field[] f = TOCConstants.class.getFields();
        int l = f.length, m = p.length();
        fields = new TreeMap();
        for (int i = 0; i < l; i++) {
          try {
            String s;
            if ((s = f[i].getName()).startsWith(p)) {
              // getInt(null) works only for static fields convertible to int; other fields throw
              // and are skipped.
              fields.put(new Integer(f[i].getInt(null)), s.substring(m));
            }
          }
          catch (Exception e) {
          }
        }
        constantFields.put(prefix, Collections.unmodifiableSortedMap(fields));
      }
    }
    return fields;
  }
}
