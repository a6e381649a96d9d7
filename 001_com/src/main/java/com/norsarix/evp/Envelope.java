/*
 * Loads envelope parts from a directory tree whose subdirectories act as language, country and
 * variant levels, checks that the required part types are present, and joins the parts around a
 * payload string. A constructor validates the template engine name and the encoding. It then has
 * readDir build a Tree of parts and rejects the directory through checkBasis if no level holds
 * every required type. Later, findParts picks the parts for a locale by merging the top Tree with
 * its matching locale subtrees, and build assembles them in a fixed order. In profile mode the
 * parts come from a profile, and build returns the unified part's content filled with fields.
 */
package com.norsarix.evp;

import com.norsarix.templateengine.TemplateEngineFactory;
import com.norsarix.templateengine.TemplateEngineNotFoundException;
import com.norsarix.util.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class Envelope { // Envelope
	// startStringConstants

    /**
     * The identifying string for this class file, containing the CVS revision
     * and date information.
     * 
     * <tt>$Id: Envelope.java,v 1.4 2014-05-14 01:15:07 devuser Exp $</tt>
     */
    public final static String Ident =  
        "$Id: Envelope.java,v 1.4 2014-05-14 01:15:07 devuser Exp $";

	// endStringConstants
	private static final Logger log = Logger.getLogger(Envelope.class);
    
    public static final boolean DEFAULT_REFRESH = true;
    
    /**
     * Bit mask of part types that the directory-based constructors demand when no other mask is
     * given; it is tested as (flags & required) == required.
     */
    public static final int DEFAULT_REQUIRED_FRAGMENTED_PARTS = 15;

    /**
     * Bit mask demanded by the profile constructor, which takes no mask from the caller.
     */
    public static final int DEFAULT_REQUIRED_UNIFIED_PARTS = 34;

    /**
     * One directory level: the map holds Integer part-type keys mapped to EnvelopePart objects,
     * and String subdirectory names mapped to child Trees for deeper locale levels.
     */
    private static class Tree { // helper class

        private Map map = null;
        /**
         * OR of the part types stored at this level, seeded by readDir with the parent's flags, so
         * a locale level counts as complete when it and its ancestors together cover a mask.
         */
        private int flags = 0;

        /**
         * Example: size 6 gives (24+2)/3 = 8 buckets, which hold 6 entries under the default 0.75
         * load factor without rehashing.
         */
        Tree(int size, int flags) {
            // direct initialization of a 3/4-full HashMap sized for the given capacity
            this.map = new HashMap((size * 4 + 2) / 3);
            this.flags = flags;
        }

        /**
         * Pushes the new encoding to every part at this level and, through the child Trees, to all
         * deeper levels.
         */
        private void setEncoding(String encoding)
        throws UnsupportedEncodingException
        {
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object key = e.getKey();
                if (key instanceof String) {
                    ((Tree)e.getValue()).setEncoding(encoding);
                } else {
                    ((EnvelopePart)e.getValue()).setEncoding(encoding);
                }
            }
        }

        /**
         * Returns false as soon as any part of the given type, at this level or below, has a
         * version under min, or above max when max is not Version.NULL; returns true when every
         * such part is in range or none exists.
         */
        private synchronized boolean checkVersion(int part, Version min, Version max)
        {
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object key = e.getKey();
                if (key instanceof String) {
                    if (!((Tree)e.getValue()).checkVersion(part, min, max))
                        return false;
                } else {
                    if (((Integer)key).intValue() == part) {
                        EnvelopePart p = (EnvelopePart)e.getValue();
                        Version v = p.getVersion();
                        if (v.compareTo(min) < 0 ||     // version is below minimum
                            (!max.isNull() &&           // specified a maximum (Version.NULL == no max)
                             max.compareTo(v) < 0))     //  AND version is above maximum
                            return false;
                    }
                }
            }
            return true;
        }

        private boolean checkBasis(String locale, int required) {
            return checkBasis(locale, required, null);
        }

        /**
         * Decides whether this level or any descendant holds every bit of required. With dir null
         * it returns at the first complete level; with dir set it keeps walking so that every
         * incomplete level prints its missing types to System.err, and the result is still true if
         * any level was complete.
         */
        private boolean checkBasis(String locale, int required, String dir) {
            boolean result;
            if ((flags & required) == required) {
                if (dir == null)
                    return true;
                result = true;
            } else {
                result = false;
                if (dir != null)
                    System.err.println(dir + ": " +
                                       (locale.length() == 0 ? "default" : locale) +
                                       " locale missing " +
                                       flagsToString(~flags & required));
            }
            // Builds the label for child levels: top level "" plus child "fr" gives "fr", then
            // "fr_" plus "CA" gives "fr_CA" for the messages.
            if (locale.length() > 0)
                locale = locale + "_";
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object key = e.getKey();
                if (key instanceof String) {
                    if (((Tree)e.getValue()).checkBasis(locale+(String)key, required, dir)) {
                        if (dir == null)
                            return true;
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Prints each part with its locale label, using "default" for the top level, and recurses
         * into child Trees with the label extended by an underscore.
         */
        private void dump(String locale, PrintStream stream) {
            String sep = (locale.length() > 0 ? "_" : "");
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object key = e.getKey();
                if (key instanceof String) {
                    ((Tree)e.getValue()).dump(locale+sep+(String)key, stream);
                } else {
                    EnvelopePart p = (EnvelopePart)e.getValue();
                    stream.println((locale.length() == 0 ? "default" : locale) +
                                   ": " + p.getPath() + " (" + p.getEncoding() + ")");
                }
            }
        }
    }

    private boolean refresh;
    /**
     * Root Tree from readDir; findParts, dump, checkVersion, checkBasis and setEncoding all work
     * from it.
     */
    private Tree top;
    /**
     * Directory the parts are read from; in profile mode readDir replaces a file path here with
     * its parent directory.
     */
    private File dir;
    /**
     * Non-null only after the profile constructor; readDir and build switch to unified-part
     * handling when it is set.
     */
    private String profileName;
    private EnvelopeProfile profile;
    private String TEName;
    private String encoding;
    /**
     * Type mask that findParts demands unless allowMissing is true.
     */
    private int required;

    public Envelope(String dir) throws Exception {
        this(dir, null, null, DEFAULT_REQUIRED_FRAGMENTED_PARTS, null, DEFAULT_REFRESH);
    }

    public Envelope(String dir, int required) throws Exception {
        this(dir, null, null, required, null, DEFAULT_REFRESH);
    }

    public Envelope(String dir, int required, boolean refresh) throws Exception {
        this(dir, null, null, required, null, refresh);
    }

    public Envelope(String dir, boolean refresh) throws Exception {
        this(dir, null, null, DEFAULT_REQUIRED_FRAGMENTED_PARTS, refresh);
    }

    public Envelope(String dir, String TEName) throws Exception {
        this(dir, TEName, null, DEFAULT_REQUIRED_FRAGMENTED_PARTS, DEFAULT_REFRESH);
    }

    public Envelope(String dir, String TEName, int required) throws Exception {
        this(dir, TEName, null, required, DEFAULT_REFRESH);
    }

    public Envelope(String dir, String TEName, int required, boolean refresh) throws Exception {
        this(dir, TEName, null, required, refresh);
    }

    public Envelope(String dir, String TEName, boolean refresh) throws Exception {
        this(dir, TEName, null, DEFAULT_REQUIRED_FRAGMENTED_PARTS, refresh);
    }

    public Envelope(String dir, String TEName, String encoding) throws Exception {
        this(dir, TEName, encoding, DEFAULT_REQUIRED_FRAGMENTED_PARTS, DEFAULT_REFRESH);
    }

    public Envelope(String dir, String TEName, String encoding, int required) throws Exception {
        this(dir, TEName, encoding, required, DEFAULT_REFRESH);
    }

    public Envelope(String dir, String TEName, String encoding, boolean refresh) throws Exception {
        this(dir, TEName, encoding, DEFAULT_REQUIRED_FRAGMENTED_PARTS, refresh);
    }
                                    
    public Envelope(String dir, String TEName, String encoding, int required, boolean refresh) throws Exception {
        this(dir, TEName, encoding, required, null, refresh);
    }

    public Envelope(String dir, String TEName, String encoding, int required, 
            File defLibPath, boolean refresh) throws Exception {
        // all other directory-based constructors delegate here

        if (dir == null) {
            dir = "." + File.separator;
        } else {
            // A trailing slash or backslash is kept; otherwise the platform separator is appended,
            // e.g. "env" becomes "env/" where the separator is /, so that child names can be
            // appended.
            if (!(dir.endsWith("/") ||
                  dir.endsWith("\\")))
                dir = dir + File.separator;
        }

        // A null name falls back to the factory default, and the chosen name must be known to the
        // factory or construction fails.
        if (TEName == null)
            TEName = TemplateEngineFactory.instance().getDefaultTemplateEngineName();
        if (!TemplateEngineFactory.instance().hasTemplateEngine(TEName))
            throw new TemplateEngineNotFoundException(TEName);

        // Decoding an empty array only checks the encoding name: an unknown charset throws
        // UnsupportedEncodingException here, before any part is read.
        if (encoding != null)
            new String(new byte[0], encoding);

        this.refresh = refresh;
        this.TEName = TEName; this.encoding = encoding; this.dir = new File(dir);
        this.profile = null; this.profileName = null;
        this.required = required;

        // The fields must be set before readDir, which reads dir, encoding, TEName and
        // profileName. The check then runs with warnings to System.err and fails with
        // IllegalArgumentException when the mask is not covered.
        this.top = readDir(defLibPath);
        if (!checkBasis(this.required, true))
            throw new IllegalArgumentException(dir+" doesn't contain the required set of envelope parts");
    }

    public Envelope(EnvelopeProfile profile, File defLibPath, boolean refresh) 
    throws Exception {

        String TEName = profile.getTEName();
        String encoding = profile.getEncoding();
        // The profile's file may name a single file; readDir then splits it into a parent
        // directory and a file name.
        File file = profile.getFile();

        if (TEName == null)
            TEName = TemplateEngineFactory.instance().getDefaultTemplateEngineName();
        if (!TemplateEngineFactory.instance().hasTemplateEngine(TEName))
            throw new TemplateEngineNotFoundException(TEName);

        if (encoding != null)
            new String(new byte[0], encoding);

        this.refresh = refresh;
        this.TEName = TEName; this.encoding = encoding; this.dir = file;
        this.profile = profile; this.profileName = profile.getName();
        // The unified mask replaces any caller value.
        this.required = DEFAULT_REQUIRED_UNIFIED_PARTS;

        this.top = readDir(defLibPath);
        if (!checkBasis(this.required, true))
            throw new IllegalArgumentException(file+" doesn't contain the required set of envelope parts");
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Acts only when the new name differs, with null handled on both sides. The field is updated
     * after the Tree pass, so if that pass throws, the field keeps the old value.
     */
    public void setEncoding(String encoding)
    throws UnsupportedEncodingException {
        if (encoding == null ? this.encoding != null : !encoding.equals(this.encoding)) {
            top.setEncoding(encoding);
            this.encoding = encoding;
        }
    }

    public boolean checkVersion(int part, Version min) {
        return checkVersion(part, min, null);
    }

    public boolean checkVersion(int part, Version min, Version max) {

        /* getCanonicalName() is called only to validate the part type;
           missing bounds are replaced by Version.NULL.  */
        EnvelopePart.getCanonicalName(part);
        if (min == null)
            min = Version.NULL;     // needed for Version.compareTo()
        if (max == null)
            max = Version.NULL;     // no max

        // Every locale level is searched, so one out-of-range part anywhere gives false.
        return top.checkVersion(part, min, max);
    }

    /**
     * Checks the fragmented default mask regardless of this.required, and prints no messages.
     */
    public boolean checkBasis() {
        return top.checkBasis("", DEFAULT_REQUIRED_FRAGMENTED_PARTS);
    }

    public boolean checkBasis(int required) {
        return top.checkBasis("", required);
    }

    /**
     * With warnings on, the directory path is passed as dir so that each incomplete level is
     * reported.
     */
    private boolean checkBasis(int required, boolean warnings) {
        return top.checkBasis("", required, (warnings ? this.dir.getPath() : null));
    }

    public void dump() {
        dump(System.out);
    }

    public void dump(PrintStream stream) {
        top.dump("", stream);
    }

    public void dump(Locale locale) {
        dump(locale, System.out);
    }

    /**
     * Unlike dump(PrintStream), prints only the merged parts for one locale; allowMissing is true,
     * so an incomplete set is printed instead of throwing.
     */
    public void dump(Locale locale, PrintStream stream) {
        if (locale==null) {
            dump(stream);
        } else {
            Map parts = findParts(locale, true);
            for (Iterator i=parts.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                EnvelopePart p = (EnvelopePart)e.getValue();
                stream.println(p.getPath() + " (" + p.getEncoding() + ")");
            }
        }
    }

    /**
     * Turns a type mask into canonical names joined by commas: a mask with two known types set
     * builds ", A, B", which is trimmed to "A, B". Bits matching no type from getTypes are
     * ignored, and an empty result gives "".
     */
    private static String flagsToString(int flags) {
        StringBuffer text = new StringBuffer();
        for (Iterator i = EnvelopePart.getTypes().iterator(); i.hasNext();) {
            Integer t = (Integer)i.next();
            if ((flags & t.intValue()) != 0)
                text.append(", "+EnvelopePart.getCanonicalName(t));
        }
        return text.length() > 0 ? text.toString().substring(2) : "";
    }

    /**
     * Only in profile mode may dir be a plain file; its name becomes the unified name used to
     * match entries, and dir becomes its parent.
     */
    private Tree readDir(File defLibPath) throws Exception {
        String name = null;
        if (!dir.exists())
            throw new IllegalArgumentException("path "+dir+" doesn't exist");
        if (!dir.isDirectory()) {
            if (profileName == null)
                throw new IllegalArgumentException("path "+dir+" isn't a directory");
            name = dir.getName();
            dir = dir.getParentFile();
        }
        // Top-level flags start at 2 instead of 0 when defLibPath is given, before any entry is
        // read.
        Tree t = readDir("", name, 0, defLibPath == null ? 0 : 2);
        // The default library part is added only when the top level has no ENTRY_POSTXJS entry of
        // its own; a directory becomes a multi-file part, anything else becomes a single-file part
        // using the envelope's template engine.
        if (defLibPath != null && t.map.get(EnvelopePart.ENTRY_POSTXJS) == null) {
            t.map.put(EnvelopePart.ENTRY_POSTXJS, (defLibPath.isDirectory() ?
                    (EnvelopePart)new MultiFileEnvelopePart(defLibPath.getParent(), defLibPath.getName(), encoding, true) :
                    new EnvelopePart  (defLibPath.getParent(), defLibPath.getName(), this.TEName,encoding, true)));
        }
        return t;
    }

    /**
     * The first pass classifies every entry and nulls out those that are not subdirectories; the
     * second pass recurses into the rest, so child Trees inherit the finished flags of this level.
     */
    private Tree readDir(String subPath, String uniName, int curDepth, int flags) 
    throws Exception
    {
        // Reads the parts found in one directory, then recurses into its
        // subdirectories (locale levels) up to MAX_DEPTH.

        File dir = new File(this.dir, subPath);
        EnvelopePart part, curPart;
        Integer key;
        String name, TEName;
        int i, l, type;
        
        String[] entries = dir.list();
        // dir.list() gives null when the path is not a readable directory, which yields an empty
        // level that keeps the inherited flags.
        if (entries==null)
            return new Tree(0, flags); // empty
        l = entries.length;
        Tree tree = new Tree(l, flags);

        for (i=0; i<l; i++) {
            // get next entry
            name = entries[i];

            // multi-file part or single-file part?
            try {
                // throws IllegalArgumentException
                type = MultiFileEnvelopePart.getType(name);
                // Nulled so that the second pass never recurses into this entry.
                entries[i] = null; // entry matches a multi-file part pattern

                key = new Integer(type);
                curPart = (EnvelopePart)tree.map.get(key);
                try {
                    // throws FileNotFoundException
                    part = new MultiFileEnvelopePart(dir, name, this.encoding, true);
                } catch (FileNotFoundException e) { 
                    continue;
                }

            } catch (IllegalArgumentException e) {

                // subdirectories are handled after all parts are read
                if (new File(dir, name).isDirectory())
                    continue;

                entries[i] = null;  // not a directory, never recursed into

                if (profileName == null) {
                    // throws IllegalArgumentException
                    try {
                        type = EnvelopePart.getType(name);
                    } catch (IllegalArgumentException exc) {
                        continue;       // not a part at all
                    }

                    key = new Integer(type);
                    curPart = (EnvelopePart)tree.map.get(key);

                    // A single file never competes with a multi-file part of the same type already
                    // stored at this level; it is skipped regardless of timestamps.
                    if (curPart instanceof MultiFileEnvelopePart)
                        continue;       // multi-file part of this type
                    
                    // Types 1, 8, 16 and 32 are rendered with the envelope's template engine;
                    // every other type gets the engine name "none".
                    switch (type) {
                    case 1 :
                    case 8 :
                    case 16 :
                    case 32 :
                        TEName = this.TEName;
                        break;
                    default :
                        TEName = "none";
                        break;
                    }
                    try {
                        // throws FileNotFoundException
                        part = new EnvelopePart(dir, name, TEName, this.encoding);
                    } catch (FileNotFoundException exc) {
                        continue;       // part file not available
                    }

                } else {
                    // throws IllegalArgumentException
                    try {
                        type = UnifiedEnvelopePart.getType(uniName, name);
                    } catch (IllegalArgumentException exc) {
                        continue;       // not a unified part
                    }

                    key = new Integer(type);
                    curPart = (EnvelopePart)tree.map.get(key);

                    try {
                        // Each unified entry fetches the profile again from EnvelopeProfileCache,
                        // passing the current one, and stores the result before creating the part.
                        profile = EnvelopeProfileCache.getEnvelopeProfile(profileName,profile);
                        // throws FileNotFoundException
                        part = new UnifiedEnvelopePart(profile, this.dir, subPath, name, true);
                    } catch (FileNotFoundException exc) {
                        continue;       // part file not available
                    }
                }
            }

            // don't replace a part which is newer (has a larger lastmodified time)
            // than this part being considered
            if (curPart == null || curPart.getLastModified() <= part.getLastModified()) {
                // Ties go to the entry read later, since equal times replace the current part; the
                // type bit is set only when a part is stored.
                tree.flags |= type;
                tree.map.put(key, part);
            }
        }

        if (subPath.length() > 0)
            subPath = subPath + File.separator;
        // The top call runs at depth 0, so subdirectories are read while the incremented depth is
        // at most MAX_DEPTH: three levels below the root, one each for language, country and
        // variant.
        curDepth++;
        // recurse on remaining directory entries
        for (i=0; i<l; i++) {
            // Entries still non-null here are subdirectories; hidden names and the two excluded
            // names are skipped.
            if ((name = entries[i]) != null && 
                curDepth <= MAX_DEPTH &&
                !name.startsWith(".") &&
                !name.equals("CVS") &&      // ignore CVS directories
                !name.equals("payload"))    // ignore special payload directory
                tree.map.put(name, readDir(subPath+name, uniName, curDepth, tree.flags));
        }

        return tree;
    }

    public String build(String payload)
        throws Exception {
        return build(payload, null, null, (String[]) null, this.refresh);
    }

    public String build(String payload, Map fields)
        throws Exception {
        return build(payload, fields, null, (String[]) null, this.refresh);
    }

    public String build(String payload, Map fields, boolean refresh)
        throws Exception {
        return build(payload, fields, null, (String[]) null, refresh);
    }

    public String build(String payload, Map fields, Locale locale)
        throws Exception {
        return build(payload, fields, locale, (String[]) null, this.refresh);
    }
    
    public String build(String payload, Map fields, Locale locale, List features)
    throws Exception
    {
        return build(payload, fields, locale, features, this.refresh);
    }
    
    public String build(String payload, Map fields, Locale locale, String[] features)
    throws Exception
    {
        return build(payload, fields, locale, features,this.refresh);
    }

    public String build(String payload, Map fields, Locale locale, boolean refresh)
    throws Exception {
        return build(payload, fields, locale, (String[])null, refresh);
    }
    
    /**
     * Precondition: features is non-null; it is copied into an array of its own size.
     */
    public String build(String payload, Map fields, Locale locale, List features, boolean refresh)
        throws Exception {
        
        String[] a = new String[features.size()];
        return build(payload, fields, locale, (String[])features.toArray(a), refresh);
    }

    /**
     * Looks up parts with allowMissing false, so a locale whose merged parts lack a required type
     * throws IllegalArgumentException before anything is built.
     */
    public String build(String payload, Map fields, Locale locale, String[] features, boolean refresh)
        throws Exception {
        Map parts = findParts(locale);
        if (log.isDebugEnabled()) {
            if (features != null) {
                log.debug("Building envelope with following features:");
                for (int i = 0, l=features.length; i < l; i++)
                    log.debug(i+": "+features[i]);
            }
            else  {
                log.debug("Building envelope with no features.");
            }
        }
        StringBuffer b = new StringBuffer();
        Object o;
        
        // Fragmented mode: the output order is prolog, library script, payload, custom script,
        // text script, epilog. Prolog, text and epilog receive fields; the two script parts do
        // not, and a multi-file library part receives the feature names instead.
        if (profileName == null) {

            if ((o=parts.get(EnvelopePart.ENTRY_PROLOG)) != null)
                b.append(((EnvelopePart)o).getContent(fields, refresh));

            if ((o=parts.get(EnvelopePart.ENTRY_POSTXJS)) != null) {
                if (o instanceof MultiFileEnvelopePart)
                    b.append(((MultiFileEnvelopePart)o).getContent(features, refresh));
                else
                    b.append(((EnvelopePart)o).getContent(refresh));
            }

            // A null payload is left out without changing the order of the other parts.
            if (payload != null)
                b.append(payload);
        
            if ((o=parts.get(EnvelopePart.ENTRY_CUSTJS)) != null)
                b.append(((EnvelopePart)o).getContent(refresh));

            if ((o=parts.get(EnvelopePart.ENTRY_TEXTJS)) != null)
                b.append(((EnvelopePart)o).getContent(fields, refresh));

            if ((o=parts.get(EnvelopePart.ENTRY_EPILOG)) != null)
                b.append(((EnvelopePart)o).getContent(fields, refresh));

            return b.toString();

        } else {

            // Profile mode: the library script is wrapped in an HTML script element and handed to
            // the unified part as one more field.
            if ((o = parts.get(EnvelopePart.ENTRY_POSTXJS)) != null) {
                // Copies fields so that the caller's map does not receive the extra entry.
                if (fields == null)
                    fields = new HashMap();
                else
                    fields = new HashMap(fields);
                b.append("<script type='text/javascript' language=javascript><!--\n");
                if (o instanceof MultiFileEnvelopePart)
                    b.append(((MultiFileEnvelopePart)o).getContent(features, refresh));
                else
                    b.append(((EnvelopePart)o).getContent(refresh));
                b.append("//--></script>\n");
                // Stored under a fixed field name; at this point b holds only the wrapped script.
                fields.put("IronPort Client JavaScript Library", b.toString());
            }

            // Returns null when no unified part was found for the locale.
            if ((o = parts.get(EnvelopePart.ENTRY_UNIFIED)) != null)
                return ((UnifiedEnvelopePart)o).getContent(fields, refresh);

            return null;
        }
    }
            
    /**
     * Return the envelope part map for the default locale
     */
    public java.util.Map findParts() {
        return findParts(null, false);
    }
    
    /**
     * Return the envelope part map for the default locale
     */
    public java.util.Map findParts(boolean allowMissing) {
        return findParts(null, allowMissing);
    }
    
    /**
     * Return the envelope part map for the given locale, or default locale if none supplied
     */
    public java.util.Map findParts(java.util.Locale locale) {
        return findParts(locale, false);
    }
    
    /**
     * Return the envelope part map for the given locale, or default locale if none supplied
     */
    public java.util.Map findParts(java.util.Locale locale, boolean allowMissing) {
        // A null locale means the JVM default locale, not the top level alone.
        if (locale == null)
            locale = java.util.Locale.getDefault();

        String[] levelNames = new String[] {
            locale.getLanguage(),
            locale.getCountry(),
            locale.getVariant()
        };
        
        Map parts = new HashMap();
        Tree[] levelTrees = new Tree[levelNames.length + 1];
        
        int i, flags = 0;
        
        levelTrees[0] = top;
        
        // Follows language, then country, then variant into nested subtrees, stopping at the first
        // empty name or missing directory. For example, fr_CA with only top/fr present yields
        // levelTrees [top, fr, null, null].
        for(i = 0; i < levelNames.length; i++) {
            levelTrees[i+1] = (levelNames[i].length() > 0 ?
                               (Tree) levelTrees[i].map.get(levelNames[i]) :
                               null);
            if(levelTrees[i+1] == null)
                break;
        }
        
        // Merges from the top down, so a part type at a deeper level overwrites the same type from
        // a shallower one; flags are recomputed from the merged keys rather than taken from
        // tree.flags.
        for(i = 0; i < levelTrees.length; i++) {
            Tree tree;
            if((tree = levelTrees[i]) == null)
                break;
            for(Iterator iter = tree.map.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                if(!(key instanceof String)) {
                    parts.put(key, tree.map.get(key));
                    flags |= ((Integer) key).intValue();
                }
            }
        }
        
        // allowMissing skips the check; otherwise the message names each missing type.
        if(!allowMissing &&
            (flags & required) != required)
            throw new IllegalArgumentException("no "+flagsToString(~flags & required)+" available");

        return parts;
    }
    
    /**
     * Depth limit that readDir applies to locale subdirectories.
     */
    private static final int MAX_DEPTH = 3;
} // Envelope
