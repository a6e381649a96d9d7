/*
 * Loads one named template file from a directory through a named template engine and renders it by
 * merging a field map into that engine. The public constructors all chain to the File-based
 * five-argument form, which checks the file name, engine name and encoding, and can load the
 * template at once. The loaded engine and its modification time are kept so that later calls
 * reload only when the file's timestamp changes. Static tables map each part type, a bit flag, to
 * the file names it accepts and map each file name back to its type.
 */
package com.norsarix.evp;

import com.norsarix.templateengine.TemplateEngine;
import com.norsarix.templateengine.TemplateEngineFactory;
import com.norsarix.templateengine.TemplateEngineNotFoundException;
import com.norsarix.util.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// a struct-like class that represents a stand-alone envelope fragment
// designed to be used in conjunction with the Envelope class

public class EnvelopePart {
    public static final String Ident =
	"$Id: EnvelopePart.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";

    /**
     * Leaves every field at its default, so type stays TYPE_UNKNOWN and no file is set.
     */
    protected EnvelopePart() {}

    public EnvelopePart(String dir, String name)
	throws Exception {
	this(new File(dir), name);
    }

    public EnvelopePart(File dir, String name)
	throws Exception {
	this(dir, name, null, null, false);
    }

    public EnvelopePart(String dir, String name, boolean preFetch)
	throws Exception {
	this(new File(dir), name, preFetch);
    }

    public EnvelopePart(File dir, String name, boolean preFetch)
	throws Exception {
	this(dir, name, null, null, preFetch);
    }

    public EnvelopePart(String dir, String name, String TEName)
	throws Exception {
	this(new File(dir), name, TEName);
    }

    public EnvelopePart(File dir, String name, String TEName)
	throws Exception {
	this(dir, name, TEName, null, false);
    }

    public EnvelopePart(String dir, String name, String TEName, boolean preFetch)
	throws Exception {
	this(new File(dir), name, TEName, preFetch);
    }

    public EnvelopePart(File dir, String name, String TEName, boolean preFetch)
	throws Exception {
	this(dir, name, TEName, null, preFetch);
    }

    public EnvelopePart(String dir, String name, String TEName, String encoding)
	throws Exception {
	this(new File(dir), name, TEName, encoding);
    }

    public EnvelopePart(File dir, String name, String TEName, String encoding)
	throws Exception {
	this(dir, name, TEName, encoding, false);
    }

    public EnvelopePart(String dir, String name, String TEName,
			String encoding, boolean preFetch)
	throws Exception {
	this(new File(dir), name, TEName, encoding, preFetch);
    }

    public EnvelopePart(File dir, String name, String TEName, String encoding,
			boolean preFetch)
	throws Exception {
	// if no template engine is specified, use default
	if (TEName == null) {
	    TEName = TemplateEngineFactory.instance().
		getDefaultTemplateEngineName();
	}

	// Throws IllegalArgumentException for any name not in filesToTypes, before the engine is
	// checked; "prolog.htm" gives 1 and "cust.js" gives 4.
	type = getType(name);

	if (!(TemplateEngineFactory.instance().hasTemplateEngine(TEName))) {
	    throw new TemplateEngineNotFoundException(TEName);
	}

	// will throw exception if encoding unrecognized
	if (encoding != null) {
	    // Decoding an empty array with an unsupported charset name throws
	    // UnsupportedEncodingException; a null encoding skips the check and is passed to the
	    // engine as is.
	    new String(new byte[0], encoding);
	}

	this.name = name;
	this.TEName = TEName;
	this.encoding = encoding;

	// The file's existence is not checked here; a missing file first shows up as a
	// FileNotFoundException from refresh.
	file = new File(dir, name);

	// do an initial fetch of the envelope with the template engine
	if (preFetch) {
	    // The load is forced, so template engine errors surface while the part is being
	    // constructed.
	    refresh(true);
	}
    }

    public synchronized String getEncoding() {
	return encoding;
    }

    public synchronized void setEncoding(String encoding)
	throws UnsupportedEncodingException {
	// will throw exception if encoding unrecognized
	if (encoding != null) {
	    new String(new byte[0], encoding);
	}

	// if encoding is changing, force a reload
	if (encoding == null?this.encoding != null:!encoding.equals(this.encoding)) {
	    // Resetting to the unknown time makes the next unforced refresh reload, because refresh
	    // skips only when the stored time is known and equals the file's.
	    lastModified = UNKNOWN_MODIFICATION_TIME;
	}

	this.encoding = encoding;
    }

    public static String getCanonicalName(int type) {
	// An unmapped type such as 32 or 64 throws IllegalArgumentException.
	return getCanonicalName(new Integer(type));
    }

    public static String getCanonicalName(Integer type) {
	return getCanonicalName(typesToFiles, type);
    }

    public static int getType(String name) {
	return getType(filesToTypes, name);
    }

    /**
     * Returns the static map's key set itself, so the caller sees the shared set of types.
     */
    public static Set getTypes() {
	return getTypes(typesToFiles);
    }

    /**
     * Order follows typeNames: prolog, lib.js, cust.js, text.js, epilog; TYPE_UNIFIED is not
     * included.
     */
    public static Integer[] getTypesArray() {
	return getTypesArray(typeNames);
    }

    public String getCanonicalName() {
	return getCanonicalName(type);
    }

    public String getContent()
	throws Exception {
	return getContent(null, true);
    }

    public String getContent(boolean refresh)
	throws Exception {
	return getContent(null, refresh);
    }

    public String getContent(Map fields)
	throws Exception {
	return getContent(fields, true);
    }

    /**
     * With refresh false, the template engine from the last load is used as is; a part never
     * loaded is loaded first.
     */
    public synchronized String getContent(Map fields, boolean refresh)
	throws Exception {
	// refresh if necessary to check underlying template, and potentially
	// try to reload
	if (refresh || TE == null) {
	    // The unforced refresh builds a new engine only when the file's timestamp differs from the
	    // stored one, and throws FileNotFoundException if the file is gone.
	    refresh();
	}

	// used to hold return value
	StringWriter writer = new StringWriter();

	if (fields == null) {
	    // there is no variants map to support this TE, use "empty" map,
	    // which doesn't contain any variants for the TE
	    fields = emptyMap;
	}

	TE.mergeTemplateData(fields, null, writer);

	return writer.toString();
    }

    public String getPath() {
	return file.getPath();
    }

    public synchronized long getLastModified() {
	return lastModified;
    }

    public String getName() {
	return name;
    }

    public int getType() {
	return type;
    }

    public synchronized Version getVersion() {
	if (version == null) {
	    try {
		// Lazily computed from freshly refreshed content and cached until the next reload clears
		// it; any failure, including a missing file, caches Version.NULL.
		version = new Version(getContent(), 0, 6);
	    } catch (Exception e) {
		version = Version.NULL;
	    }
	}

	return version;
    }

    public boolean refresh()
	throws Exception {
	return refresh(false);
    }

    public synchronized boolean refresh(boolean force)
	throws Exception {
	// if part no longer exists, throw a file not found exception
	if (!(file.exists())) {
	    throw new FileNotFoundException(file.getPath() +
					    " no longer exists");
	}

	// File.lastModified returns 0 when the time can't be read, which equals
	// UNKNOWN_MODIFICATION_TIME, so such a file is reloaded on every call.
	long mod = file.lastModified();
	// if envelope remains at the same modification level as when last
	// loaded, don't update it unless refresh required
	if (!force &&
	    (lastModified != UNKNOWN_MODIFICATION_TIME) &&
	    (lastModified == mod)) {
	    // False tells the caller the current engine was kept; true follows only after a new engine
	    // replaces it.
	    return false;
	}

	// invalidate version information and get template engine to reparse
	// the template
	lastModified = mod;
	version = null;

	// The engine is built from a one-element template path array and the part's encoding,
	// replacing the previous engine.
	TE = TemplateEngineFactory.instance().
	    createTemplateEngineByName(TEName,
				       new String[]{file.getPath()}, encoding);

	return true;

    }

    /**
     * Each type is a distinct bit so types combine into masks; TYPE_MANDATORY is 1|2|4|8 = 15,
     * leaving out TYPE_TEXTJS and TYPE_UNIFIED.
     */
    private static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PROLOG = 1;
    public static final Integer ENTRY_PROLOG = new Integer(TYPE_PROLOG);
    public static final int TYPE_POSTXJS = 2;
    public static final Integer ENTRY_POSTXJS = new Integer(TYPE_POSTXJS);
    public static final int TYPE_CUSTJS = 4;
    public static final Integer ENTRY_CUSTJS = new Integer(TYPE_CUSTJS);
    public static final int TYPE_EPILOG = 8;
    public static final Integer ENTRY_EPILOG = new Integer(TYPE_EPILOG);
    public static final int TYPE_TEXTJS = 16;
    public static final Integer ENTRY_TEXTJS = new Integer(TYPE_TEXTJS);
    public static final int TYPE_UNIFIED = 32;
    public static final Integer ENTRY_UNIFIED = new Integer(TYPE_UNIFIED);
    public static final int TYPE_MANDATORY = TYPE_PROLOG | TYPE_POSTXJS |
	TYPE_CUSTJS | TYPE_EPILOG;

    /**
     * The first name in each row is the canonical name that getCanonicalName returns, and the rest
     * are accepted aliases; TYPE_UNIFIED has no row, so getType never returns it.
     */
    private static final Object[][] typeNames = new Object[][]{
	{ENTRY_PROLOG, new String[]{"prolog.html", "prolog.htm"}},
	{ENTRY_POSTXJS, new String[]{"lib.js"}},
	{ENTRY_CUSTJS, new String[]{"cust.js", "js"}},
	{ENTRY_TEXTJS, new String[]{"text.js"}},
	{ENTRY_EPILOG, new String[]{"epilog.html", "epilog.htm"}}
    };

    private static final Map typesToFiles = new HashMap();
    private static final Map filesToTypes = new HashMap();

    static {
	// Static initializers run in source order, so this must stay after typeNames and both maps are
	// declared.
	calcTypeMappings(typeNames, typesToFiles, filesToTypes);
    }

    protected static void calcTypeMappings(Object[][] typeNames,
				       Map typesToFiles, Map filesToTypes) {
	// construct forward mapping
	String[] f;
	Integer t;

	for (int i = 0; i < typeNames.length; i++) {
	    t = (Integer)typeNames[i][0];
	    f = (String[])typeNames[i][1];

	    typesToFiles.put(t, f);

	    for (int j = 0; j < f.length; j++) {
		// If one file name were listed under two types, the later row would overwrite the earlier
		// mapping.
		filesToTypes.put(f[j], t);
	    }
	}
    }

    protected static String getCanonicalName(Map typesToFiles, Integer type) {
	String[] s = (String[])typesToFiles.get(type);

	if (s != null) {
	    // Only the first name is returned, e.g. type 1 gives "prolog.html" rather than
	    // "prolog.htm".
	    return s[0];
	}

	throw new IllegalArgumentException("unknown part type " +
					   type);
    }

    protected static int getType(Map filesToTypes, String name) {
	Integer i = (Integer)filesToTypes.get(name);

	if (i != null) {
	    return i.intValue();
	}

	throw new IllegalArgumentException("unknown file " + name);
    }

    protected static Set getTypes(Map typesToFiles) {
	return typesToFiles.keySet();
    }

    /**
     * A new array is built on each call, so callers may change it without touching typeNames.
     */
    protected static Integer[] getTypesArray(Object[][] typeNames) {
	Integer[] types = new Integer[typeNames.length];

	for (int i = 0; i < typeNames.length; i++) {
	    types[i] = (Integer)typeNames[i][0];
	}

	return types;
    }

    protected String name = null;
    protected String TEName = null;
    protected String encoding = null;
    protected File file = null;
    protected int type = TYPE_UNKNOWN;
    protected TemplateEngine TE = null;
    protected Version version = null;

    /**
     * Zero doubles as the never-loaded marker, which makes the first unforced refresh always load.
     */
    protected long lastModified = UNKNOWN_MODIFICATION_TIME;

    protected static final long UNKNOWN_MODIFICATION_TIME = 0L;

    // an empty map to use when no fields are given
    private static final Map emptyMap = new HashMap();
}
