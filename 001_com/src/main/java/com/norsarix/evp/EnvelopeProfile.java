package com.norsarix.evp;

import com.norsarix.config.SDKConfigurationHelper;
import com.norsarix.config.SDKConfigurationService;
import com.norsarix.templateengine.TemplateEngineFactory;
import com.norsarix.templateengine.TemplateEngineNotFoundException;
import com.norsarix.templateengine.postxtemplate.FastTemplate;
import com.norsarix.util.FileUtils;
import com.norsarix.util.JavaScript;
import com.norsarix.util.StringConversion;
import com.norsarix.util.TableImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * EnvelopeProfile represents an envelope as a collection of instances
 * of several related classes. Once created it can generate HTML on demand.
 */

public class EnvelopeProfile {
    public static final String Ident = "$Id: EnvelopeProfile.java,v 1.14 2015-02-24 15:54:53 devuser Exp $";

    /**
     * EnvelopeGraphic contains information about an image in an envelope.
     * Each image is presented to the user as JavaScript that causes the image
     * to be displayed. The JavaScript is generated from a Java bitmap file.
     */

    public static class EnvelopeGraphic {
        public static final String Ident = EnvelopeProfile.Ident;

        /**
         * CachedEnvelopeGraphic contains an Envelope image that has been
         * converted to its corresponding JavaScript form. Either a local
         * file or a URL may be cached.
         */

        private static class CachedEnvelopeGraphic {
            public static final String Ident = EnvelopeGraphic.Ident;

            // false if the envelope graphic should not be cached on disk

            private boolean cache;

            // the last modification date of the Java bitmap file (if local)

            private long lastModified;

            // the file containing the Java bitmap file (if local)

            private File file;

            // the URL loading the Java bitmap file (if remote)

            private URL url;

            // the file containing the JavaScript.js from file (if local)

            private File encodedFile;

            // The JavaScript.js source text

            private String encoded;

            // The HTML JavaScript text.

            private String html;

            /**
             * Constructs a CachedEnvelopeGraphic
             *
             * @param source A file or URL specification for a Java bitmap file
             * @param cache  true if the Java bitmap file should be cached
             * @throws FileNotFoundException If a local file for the bitmap cannot be found
             * @throws IOException           If the bitmap cannot be read.
             */

            public CachedEnvelopeGraphic(String source, boolean cache)
                    throws FileNotFoundException, IOException {

                // A null source builds an empty entry: refresh returns false and toHTML returns
                // "".
                if (source == null) {
                    this.html = this.encoded = null;
                    this.encodedFile = null;
                    this.url = null;
                    this.file = null;
                    this.cache = false;
                    return;
                }

                File f;
                this.cache = cache;
                this.lastModified = 0;

                // Any string the URL constructor accepts is treated as remote. Only a
                // MalformedURLException makes it a local path, which must exist and be readable
                // here or the constructor throws.
                try {
                    this.url = new URL(source);
                } catch (MalformedURLException e) {
                    f = EnvelopeProfile.makeFile(source);

                    if (!f.exists())
                        throw new FileNotFoundException
                                (f.getPath() + " doesn't exist");

                    if (!f.canRead())
                        throw new IOException
                                (f.getPath() + " can't be read");

                    this.file = f;

                    // The cached JavaScript path is the canonical bitmap path with its final
                    // extension replaced by .js, so /env/img/logo.bmp gives /env/img/logo.js. A
                    // path with no dot at all just gets .js appended.
                    String s = this.file.getCanonicalPath();
                    int i = s.lastIndexOf('.');

                    if (i != -1)
                        s = s.substring(0, i);

                    s += ".js";

                    File encodedFile = new File(s);

                    // When the source and the derived .js path are the same File, caching is
                    // turned off so saveEncoded cannot write over the source.
                    if (!f.equals(encodedFile))
                        this.encodedFile = encodedFile;

                    else
                        this.cache = false;

                    // Only local files are loaded during construction. A URL source stays
                    // unloaded, and its toHTML yields "" until refresh is called on it.
                    this.refresh(true);
                }
            }

            // Retrieves the JavaScript form of the image

            private synchronized String getEncoded() {
                return this.encoded;
            }

            // Sets the JavaScript form of the image

            private synchronized void setEncoded(String encoded) {
                this.encoded = encoded;
            }

            /**
             * Refreshes the JavaScript form of the image. If the image comes
             * from a local file and EnvelopeGraphic is caching the JavaScript
             * for the file and the JavaScript file exists and is newer than
             * the Java bitmap file, the image is read directly from the
             * JavaScript file. Otherwise it is converted from the bitmap file.
             * If the bitmap file has been modified since the previous call to
             * refresh (or construction), the force flag should be true to
             * ensure that a new JavaScript form of the image is created.
             * If caching is enabled the new form is written to the JavaScript
             * file.
             *
             * @param force true to force generation of new JavaScript.
             * @throws FileNotFoundException If the source file for the image is deleted.
             * @throws IOException           If the image cannot be read.
             */

            public synchronized boolean refresh(boolean force)
                    throws FileNotFoundException, IOException {

                InputStream input = null;
                boolean encode = true;

                // Forcing clears the remembered timestamp. That skips both the unchanged-input
                // shortcut and the If-Modified-Since header below.
                if (force)
                    this.lastModified = 0;

                try {
                    if (this.url != null) {
                        URLConnection conn = this.url.openConnection();

                        conn.setAllowUserInteraction(false);

                        // If caching (lastModified non-0) pass the time
                        // of the last (supposedly) cached version.

                        // If the version is out of date the response will be
                        // the current version.

                        if (this.lastModified != 0)
                            conn.setIfModifiedSince(this.lastModified);

                        conn.connect();
                        input = conn.getInputStream();

                        // getLastModified returns 0 when the response carries no Last-Modified
                        // header, so the next refresh then sends no If-Modified-Since.
                        this.lastModified = conn.getLastModified();
                    }
                    else {
                        if (this.file == null)
                            return false;

                        long mod = this.file.lastModified();
                        File in = this.file;

                        if (this.encodedFile != null) {
                            // File.lastModified returns 0 for a missing file, so an absent .js
                            // never wins here. On equal times the .js file is preferred and read
                            // as is, without encoding.
                            long m = this.encodedFile.lastModified();

                            if (m >= mod) {
                                mod = m;
                                in = this.encodedFile;
                                encode = false; // do not encode cached js
                            }
                        }

                        // A timestamp of 0 means nothing has been loaded yet, or force was passed.
                        // Otherwise an unchanged timestamp on the chosen input ends the refresh
                        // with false. After saveEncoded the remembered timestamp belongs to the
                        // .js file, and that is the input chosen on the next call.
                        if (this.lastModified != 0)
                            if (mod == this.lastModified)
                                return false;

                        input = new FileInputStream(in);

                        // The timestamp is recorded before the data is read and converted. A read
                        // or conversion that then fails is not retried until the input changes
                        // again or force is passed.
                        this.lastModified = mod;
                    }

                    // The whole stream is read until it ends. An empty input returns false and
                    // leaves the previous encoded form and html in place.
                    byte[] data = FileUtils.getBytesFromStream(input);

                    if (data.length == 0)
                        return false;

                    if (encode) {
                        try {
                            // TableImage runs with AWT in headless mode so no display is needed.
                            // This sets the property for the whole JVM.
                            System.setProperty("java.awt.headless", "true");

                            TableImage t = new TableImage();
                            this.setEncoded(t.processImageData(data, ""));
                            this.saveEncoded();
                        }
                        catch (Throwable e) {
                            if (this.url == null)
                                EnvelopeProfile.log.fatal
                                        ("Bitmap has been modified. Manually update JavaScript.", e);

                            else {
                                EnvelopeProfile.log.warn
                                        ("Unable to create table image. Using " + this.url, e);
                                this.cache = false;
                            }
                        }
                    }
                    else {
                        // The .js file already holds the encoded form, so its bytes become the
                        // encoded text directly.
                        this.setEncoded
                                (StringConversion.bytesToString(data));
                    }

                    // Clearing html makes the next toHTML rebuild from the new encoded form. This
                    // line is reached even when encoding failed.
                    this.html = null;
                    return true;
                }
                finally {
                    // Closes the stream on every path after it was opened, including exceptions.
                    if (input != null)
                        input.close();
                }
            }

            /**
             * Returns the HTML string value of the
             * instance, forming it if necessary. The HTML
             * loads the JavaScript form of the image into the
             * client.
             *
             * @param size    The overriding image size.
             * @param explode true if the image is to
             *                be exploded in the client.
             * @param anchor  The image anchor.
             * @return The texts JavaScript.
             */

            public String toHTML(int size, boolean explode,
                                 EnvelopeGraphicAnchor anchor) {

                // getEncoded is synchronized

                String s = this.getEncoded();

                // With no encoded form the result is "". html then stays "" until clearHTML or a
                // successful refresh resets it.
                if (s == null)
                    this.html = "";

                else if (this.html == null) {
                    // The cached html ignores size, explode or anchor values passed on later
                    // calls. Callers must call clearHTML when those change, as the EnvelopeGraphic
                    // setters do.
                    StringBuffer buf = new StringBuffer();

                    buf.append("<script type='text/javascript' language=javascript><!--\n")
                            .append("document.write(");

                    if ((anchor != null) && (anchor.href != null))
                        buf.append("zz(").append(anchor.toHTML());
                    else
                        buf.append("zy(");

                    // With no anchor, size 3 and explode true, the text is
                    // document.write(zy(<encoded>,1,0,3,1)). An anchor switches to zz and places
                    // the anchor arguments, which end in a comma, before the encoded form.
                    buf.append(s).append(",1,0,")
                            .append(size).append(',')
                            .append(explode ? 1 : 0)
                            .append("))//--></script>");

                    this.html = buf.toString();
                }

                return this.html;
            }

            /**
             * Clears the current generated HTML, reset to
             * the null String value. Call clearHTML
             * to ensure that the value of the field
             * is reevaluated from the class instance.
             */

            public void clearHTML() {
                this.html = null;
            }

            // saves generated JavaScript

            private void saveEncoded() {
                // Only local sources get an encodedFile, so remote images are never written to
                // disk. Both the cache flag and the .js path must be set.
                if (!this.cache)
                    return;

                String s = this.getEncoded();

                if ((s == null) || (this.encodedFile == null))
                    return;

                boolean exists = this.encodedFile.exists();

                OutputStream stream;

                // If the .js file cannot be opened for writing, the encoded form stays in memory
                // only and no error is raised.
                try {
                    stream = new FileOutputStream(this.encodedFile);
                }
                catch (FileNotFoundException e) {
                    return;
                }

                try {
                    stream.write(StringConversion.stringToBytes(s));
                    stream.close();

                    // Recording the .js time means the next refresh, which prefers the newer .js,
                    // finds its timestamp unchanged and returns false instead of reading back what
                    // was just written.
                    this.lastModified = this.encodedFile.lastModified();
                }
                catch (IOException e) {
                    try {
                        stream.close();
                    }
                    catch (IOException e1) {
                    }

                    // A .js file created by this call is removed after a failed write. One that
                    // existed beforehand is kept.
                    if (!exists)
                        this.encodedFile.delete();
                }
            }
        }

        // parent EnvelopeProfile

        private EnvelopeProfile parent;

        // Name of the image, for use in the template

        private String name;

        // Source is a file name or URL

        private String source;

        // Link is an optional URL that the bitmap links to.

        private String link;

        private String altText;

        // cache is true if the generated JavaScript should
        // be stored in a local file, based on the source.

        private boolean cache;

        // explode is true if the image is to be "exploded"
        // in the client when information is received.

        private boolean explode;

        // overrides the size of the image in the HTML JavaScript command.

        private int size;

        // The anchor for the image, or null if the image is not anchored.

        private EnvelopeGraphicAnchor anchor;

        // Used only for setting and reading the source info
        // Names the source directory and file for the bmp.

        private String sourceDir;

        private String sourceFile;

        /**
         * Keyed by the full candidate path built in toHTML. Only candidates that could be
         * constructed are stored.
         */
        private Map cachedGraphics;

        /**
         * Constructs a new instance of EnvelopeGraphic.
         */

        public EnvelopeGraphic() {
            this.cachedGraphics = new HashMap();
        }

        /**
         * Sets the parent (containing) EnvelopeProfile for
         * this EnvelopeGraphic instance. The EnvelopeProfile
         * addGraphic method sets this value.
         */

        public void setParent(EnvelopeProfile parent) {
            this.parent = parent;
        }

        // returns the parent's variable map

        private Map getVariables() {
            if (this.parent != null)
                return this.parent.getVariables();

            return null;
        }

        // expands source using the parent's variable as
        // parameters. Used for the get-only accessors.

        private String templateAttr(String src) {
            // A null attribute reads as "". Without a parent profile, or while it has no
            // variables, the raw text is returned unexpanded.
            if (src == null)
                return "";

            Map variables = this.getVariables();

            if (variables == null)
                return src;

            FastTemplate template = new FastTemplate(src);
            return template.build(variables);
        }

        /**
         * Returns the name of the image used as the
         * template field for the image in the HTML
         * block.
         */

        public String getName() {
            return templateAttr(this.name);
        }

        /**
         * Specifies (or changes) the name of the
         * EnvelopeGraphic, used as the template field
         * for the HTML block.
         */

        public void setName(String name) {
            this.name = EnvelopeProfile.normalizeString(name, true);
        }

        /**
         * Returns the desired source for the bitmap for the image.
         * This is a file name or URL for both getSource
         * and setSource.
         */

        public String getSource() {
            return templateAttr(this.source);
        }

        /**
         * Specifies the source file (or URL) for the bitmap image.<p>
         * <p>
         * The source can be specified as a local or remote file. If it
         * is a local file the cached JavaScript file is the source for the
         * image minus its final extension (if any), with ".js"
         * appended.
         *
         * @param source File name or URL, as defined by
         *               File.toString or URI.toString, respectively.
         */

        public void setSource(String source) {
            this.source =
                    EnvelopeProfile.normalizeString(source);

            if (this.source == null) {
                this.clearHTML();
                return;
            }

            // The split takes the last of '/', '\\' and the platform separator, so
            // /env/img/logo.bmp gives sourceDir /env/img and sourceFile logo.bmp.
            int f = this.source.lastIndexOf('/');
            int b = this.source.lastIndexOf('\\');
            int s = this.source.lastIndexOf(File.separatorChar);

            if (b > s)
                s = b;

            if (f > s)
                s = f;

            this.sourceDir = (s < 0) ? "." : this.source.substring(0, s);
            this.sourceFile = this.source.substring(s + 1);

            this.clearHTML();
        }

        /**
         * Returns
         * the URL that the image
         * links to, if any.
         */
        public String getLink() {
            return templateAttr(this.link);
        }

        /**
         * Specifies the link target URL for the image.
         */

        public void setLink(String link) {
            this.link = link;
        }


        public String getAltText() {
            return templateAttr(altText);
        }

        public void setAltText(String altText) {
            this.altText = altText;
        }

        /**
         * Returns the value of the EnvelopeGrapic cache
         * attribute.
         */

        public boolean getCache() {
            return this.cache;
        }

        /**
         * Specifies the value of the EnvelopeGraphic cache
         * attribute.
         */

        public void setCache(boolean cache) {
            this.cache = cache;
        }

        /**
         * Returns the value of the EnvelopeGrapic explode
         * attribute.
         */

        public boolean getExplode() {
            return this.explode;
        }

        /**
         * Specifies the value of the EnvelopeGrapic explode
         * attribute. Changing this attribute from its current
         * value clears any generated HTML for the class.
         */

        public void setExplode(boolean explode) {
            if (this.explode != explode) {
                this.clearHTML();
                this.explode = explode;
            }
        }

        /**
         * Returns the overriding size of the image.
         */

        public int getSize() {
            return this.size;
        }

        /**
         * Specifies the size of the representation of the image.
         * <p>
         * Values less than zero are prohibited; zero is treated as one.
         *
         * @param size The desired size of the image.
         */

        public void setSize(int size) {
            if (size < 0)
                throw new IllegalArgumentException
                        ("size must be non-negative");

            // Zero becomes one before the comparison, so setSize(0) and setSize(1) reach the same
            // state. html is cleared only on a real change, since the cached script embeds the
            // size.
            if (size == 0)
                size = 1;

            if (this.size != size) {
                this.clearHTML();
                this.size = size;
            }
        }

        /**
         * Returns the image's anchor, or null if
         * the image isn't anchored.
         */

        public EnvelopeGraphicAnchor getAnchor() {
            return this.anchor;
        }

        /**
         * Specify the image's anchor. Refer to the
         * EnvelopeGraphicAnchor documentation for the specification of
         * individual anchor properties.
         */

        public void setAnchor(EnvelopeGraphicAnchor anchor) {
            if ((anchor != null) && (anchor.href == null))
                anchor = null;

            this.anchor = anchor;
            if (this.anchor != null)
                this.anchor.setParent(this);
            this.clearHTML();
        }

        /**
         * Refreshes each cached form of the envelope graphic.
         *
         * @param force true to force generation of new JavaScript.
         * @throws FileNotFoundException If the source file for the image is deleted.
         * @throws IOException           If the image cannot be read.
         */

        public boolean refresh(boolean force) throws FileNotFoundException, IOException {
            boolean refreshed = false;
            Iterator i = this.cachedGraphics.values().iterator();

            // Every cached form is refreshed with no early exit. The result is true if any of them
            // changed.
            while (i.hasNext())
                if (((CachedEnvelopeGraphic) i.next()).refresh(force))
                    refreshed = true;

            return refreshed;
        }

        /**
         * Adds the HTML fields defined by EnvelopeGraphic to a
         * template map. The fields are added with the names
         * prefix.name. The value is assigned to name alone.
         * Additional fields are added to the map as well.
         *
         * @param m      The map.
         * @param title  The field name prefix.
         * @param subDir The additional subdirectory for the
         *               graphic source file relative to the envelope
         *               source file.
         */

        public void addTemplateFields(Map m, String title,
                                      String subDir) {

            // Keys use the raw name, not the expanded getName. Title graphic and name logo give
            // graphic.logo, graphic.logo.link, graphic.logo.alt and graphic.logo.anchor.
            title = EnvelopeProfile.expandTitle(title, this.name);
            m.put(title, this.toHTML(subDir));

            String link = this.getLink();

            if (link != null)
                m.put(title + ".link", link);

            String alt = this.getAltText();

            if (alt != null) {
                // An alt of the form ${...} is left unescaped so the template engine can still
                // substitute it. Any other text is HTML-escaped.
                m.put(title + ".alt", alt.startsWith("${") && alt.endsWith("}") ? alt : StringConversion.HTMLEscape(alt));
            }

            if ((this.getAnchor() != null) && (this.getAnchor().href != null))
                m.put(title + ".anchor",
                        this.getAnchor().toHTMLString());
        }

        /**
         * Returns the HTML string value of the EnvelopeGraphic field
         * (the JavaScript or image reference), forming it if necessary.
         * The HTML loads the JavaScript form of the image into the
         * client.
         *
         * @param subDir The additional subdirectory for the
         *               graphic source file relative to the envelope
         *               source file.
         */

        public String toHTML(String subDir) {
            // subDir must be non-null. With the platform separator, a/b becomes /a/b/ and the
            // search tries sourceDir/a/b/file, then sourceDir/a/file, then sourceDir/file. An
            // empty subDir tries only sourceDir/file.
            if (subDir.length() == 0)
                subDir = File.separator;
            else
                subDir = File.separator + subDir + File.separator;

            // try the deepest subdirectory first, then each parent
            do {
                CachedEnvelopeGraphic c;

                // getCachedGraphic returns null for a local candidate that does not exist, so the
                // search moves up a level. A URL candidate always constructs, so the deepest one
                // is used.
                if ((c = this.getCachedGraphic(this.sourceDir + subDir +
                        this.sourceFile, this.cache)) != null)
                    return c.toHTML(this.size, this.explode, this.anchor);

                // Cuts after the previous separator: /a/b/ becomes /a/, then /, then "", which
                // ends the loop.
                subDir = subDir.substring
                        (0, subDir.lastIndexOf
                                (File.separatorChar,
                                        subDir.length() - 2) + 1);
            }
            while (subDir.length() > 0);

            // null when no candidate exists. addTemplateFields then stores null under the
            // graphic's key.
            return null;
        }

        /**
         * Clears each of the cached HTML image bindings.
         */

        public synchronized void clearHTML() {
            Iterator i = this.cachedGraphics.values().iterator();

            while (i.hasNext())
                ((CachedEnvelopeGraphic) i.next()).clearHTML();
        }

        // Returns the cached graphic corresponding to the URL or
        // file fragment, creating it if needed

        public CachedEnvelopeGraphic getCachedGraphic(String source,
                                                      boolean cache) {

            // Construction failures are swallowed and not remembered, so a missing file is probed
            // again on every call. The cache flag is fixed when an entry is created; a later
            // setCache does not reach existing entries.
            CachedEnvelopeGraphic c =
                    (CachedEnvelopeGraphic)
                            this.cachedGraphics.get(source);

            if (c == null) {
                try {
                    c = new CachedEnvelopeGraphic(source, cache);
                    this.cachedGraphics.put(source, c);
                }
                catch (Exception e) {
                }
            }

            return c;
        }

        /**
         * Dumps the attributes of the instance.
         *
         * @param out     The output stream.
         * @param verbose true to print verbose information.
         */

        public void dump(PrintStream out,
                         boolean verbose, String title) {
            title = EnvelopeProfile.expandTitle(title, "");

            out.println(title + "source: " + this.source);
            out.println(title + "link: " + this.link);
            out.println(title + "alt: " + this.altText);
            out.println(title + "cache: " + this.cache);
            out.println(title + "explode: " + this.explode);
            out.println(title + "size: " + this.size);

            if (this.anchor != null)
                this.anchor.dump(out, verbose, title + "anchor");

            if (verbose) {
                out.println(title + "sourceDir: " +
                        this.sourceDir);
                out.println(title + "sourceFile: " +
                        this.sourceFile);
                out.println(title + "hashCode: " +
                        Integer.toHexString(this.hashCode()));
            }
        }
    }

    /**
     * EnvelopeGraphicAnchor contains an anchor for an EnvelopeGraphic.
     * Each image can have its own anchor.
     */

    public static class EnvelopeGraphicAnchor {
        public static final String Ident = EnvelopeProfile.Ident;

        // the containing EnvelopeGraphic

        private EnvelopeGraphic parent;

        // the href

        private String href;

        // true if the link should go to a new window

        private boolean newWindow;

        // the name or NAME of the image

        private String name;

        // the title

        private String title;

        private String id;

        private String classAttr;

        // If not null the HTML text.

        private String html;

        // if not null the HTML string that the attribut value fields
        // can be dropped into directly.

        private String htmlAttr;

        /**
         * Constructs an EnvelopeGraphicAnchor.
         */

        public EnvelopeGraphicAnchor() {
        }

        /**
         * Sets the parent (containing) EnvelopeGraphic for
         * this EnvelopeGraphicAnchor instance. The EnvelopeGraphic
         * setAnchor method sets this value.
         */

        public void setParent(EnvelopeGraphic parent) {
            this.parent = parent;
        }

        // returns the parent's variable map

        private Map getVariables() {
            if (this.parent != null)
                return this.parent.getVariables();

            return null;
        }

        // expands source using the parent's variable as
        // parameters. Used for the get-only accessors.

        private String templateAttr(String src) {
            if (src == null)
                return "";

            Map variables = this.getVariables();

            if (variables == null)
                return src;

            FastTemplate template = new FastTemplate(src);
            return template.build(variables);
        }

        /**
         * Returns the HREF parameter of the anchor, expanded
         * through the parent's variables.
         */

        public String getHref() {
            return templateAttr(this.href);
        }

        /**
         * Specifies the HREF parameter of the anchor.
         * null and "" are equivalent.
         */

        public void setHref(String href) {
            // The change test compares the raw argument before normalizing. So "" against a stored
            // null counts as a change and clears html.
            if ((this.href == null) ? (href != null) :
                    !this.href.equals(href))
                this.html = this.htmlAttr = null;

            this.href = EnvelopeProfile.normalizeString(href);
        }

        /**
         * Returns the value of the boolean newWindow attribute for the anchor.
         */

        public boolean getNewWindow() {
            return (this.newWindow);
        }

        /**
         * Specifies the newWindow attribute value for the anchor.
         */

        public void setNewWindow(boolean newWindow) {
            if (this.newWindow != newWindow)
                this.html = this.htmlAttr = null;

            this.newWindow = newWindow;
        }

        public String getName() {
            return templateAttr(this.name);
        }

        public void setName(String name) {
            if ((this.name == null) ? (name != null) :
                    !this.name.equals(name))
                this.html = this.htmlAttr = null;

            this.name = EnvelopeProfile.normalizeString(name);
        }

        public String getTitle() {
            return templateAttr(this.title);
        }

        public void setTitle(String title) {
            if ((this.title == null) ? (title != null) :
                    !this.title.equals(title))
                this.html = this.htmlAttr = null;

            this.title = EnvelopeProfile.normalizeString(title);
        }

        public String getId() {
            return templateAttr(this.id);
        }

        public void setId(String id) {
            if ((this.id == null) ? (id != null) :
                    !this.id.equals(id))
                this.html = this.htmlAttr = null;

            this.id = EnvelopeProfile.normalizeString(id);
        }

        public String getClassAttr() {
            return templateAttr(this.classAttr);
        }

        public void setClassAttr(String classAttr) {
            if ((this.classAttr == null) ? (classAttr != null) :
                    !this.classAttr.equals(classAttr))
                this.html = this.htmlAttr = null;

            this.classAttr = EnvelopeProfile.normalizeString(classAttr);
        }

        /**
         * Returns the HTML string value of the anchor, used
         * as the leading arguments of zz.
         */

        public String toHTML() {
            // The cached text holds attribute values as they were expanded at first build. Later
            // changes to the profile variables are not seen until a setter clears html.
            if (this.html == null) {
                StringBuffer buf = new StringBuffer(),
                        a = new StringBuffer();

                buf.append
                        (JavaScript.stringToJavaScript(this.getHref(), '\''))
                        .append(',')
                        .append(this.getNewWindow() ? '1' : '0')
                        .append(",{");

                // A separate buffer is used because appendProperty adds a comma only when its
                // buffer is non-empty, so the first property follows { directly.
                EnvelopeProfile.appendProperty(a, "id", this.getId());
                EnvelopeProfile.appendProperty(a, "name", this.getName());
                EnvelopeProfile.appendProperty(a, "class", this.getClassAttr());
                EnvelopeProfile.appendProperty(a, "title", this.getTitle());

                // The trailing comma lets CachedEnvelopeGraphic.toHTML append the encoded image as
                // the next zz argument.
                buf.append(a).append("},");

                this.html = buf.toString();
            }

            return this.html;
        }

        /**
         * Returns the anchor attribute string (href, id, name, class,
         * title and target).
         */

        public String toHTMLString() {
            // Whether an attribute is written depends on the raw fields, but the written values
            // are the variable-expanded ones. target is always written: _blank for a new window,
            // _self otherwise.
            if (this.htmlAttr == null) {
                StringBuffer buf = new StringBuffer();

                buf.append("href=").append
                        (JavaScript.stringToJavaScript(this.getHref(), '\''));

                if (this.id != null)
                    buf.append(" id=" +
                            JavaScript.stringToJavaScript(this.getId(), '\''));

                if (this.name != null)
                    buf.append(" name=" +
                            JavaScript.stringToJavaScript(this.getName(), '\''));

                if (this.classAttr != null)
                    buf.append(" class=" +
                            JavaScript.stringToJavaScript(this.getClassAttr(), '\''));

                if (this.title != null)
                    buf.append(" title=" +
                            JavaScript.stringToJavaScript(this.getTitle(), '\''));

                if (this.getNewWindow())
                    buf.append(" target=_blank");

                else
                    buf.append(" target=_self");

                this.htmlAttr = buf.toString();
            }

            return this.htmlAttr;
        }

        /**
         * Dumps the attributes of the instance.
         *
         * @param out     The output stream.
         * @param verbose true to print verbose information.
         */

        public void dump(PrintStream out,
                         boolean verbose, String title) {
            title = EnvelopeProfile.expandTitle(title, "");

            out.println(title + "href: " + this.href);
            out.println(title + "id: " + this.id);
            out.println(title + "name: " + this.name);
            out.println(title + "class: " + this.classAttr);
            out.println(title + "title: " + this.title);
            out.println(title + "newWindow: " + this.newWindow);

            if (verbose)
                out.println(title + "hashCode: " +
                        Integer.toHexString(this.hashCode()));
        }
    }

    /**
     * EnvelopeField represents a data entry field for an envelope.
     * A field consists of a title (label or prompt) and an entry field.
     */

    public static class EnvelopeField {
        public static final String Ident = EnvelopeProfile.Ident;

        // the name of the field, used as a template field name

        private String name;

        // the position of the title relative to the entry: l, r, t or b.
        // Any other value is treated as left.

        private char position;

        private EnvelopeFieldTitle title;
        private EnvelopeFieldEntry entry;

        // the index of the field in the envelope field array.
        // Used for generation of the field key name

        private int index;

        // the HTML parameter text

        private String html;

        /**
         * Gets the name of the field. This name is used in templates
         * that reference the field.
         */

        public String getName() {
            return this.name;
        }

        /**
         * Specifies the name of the field.
         */

        public void setName(String name) {
            this.name = EnvelopeProfile.normalizeString(name, true);
        }

        /**
         * Returns the position of the title relative to the entry, as a char.
         * These values represent left, right, top and bottom
         * (lower case letter l, r, t, and b.)
         */
        public char getPosition() {
            return this.position;
        }

        /**
         * Specifies the position of the title relative to the entry.
         * These values represent left, right, top and bottom.
         */

        public void setPosition(char position) {
            // Only l, r, t and b are accepted. An unset position is '\0', which toHTML lays out
            // like l.
            if ((position != 'l') && (position != 'r') &&
                    (position != 't') && (position != 'b'))
                throw new IllegalArgumentException
                        ("invalid position `" + position + '\'');

            if (this.position != position)
                this.html = null;

            this.position = position;
        }

        /**
         * Returns the title attribute of the field.
         */

        public EnvelopeFieldTitle getTitle() {
            return this.title;
        }

        /**
         * Sets the title attribute of the field.
         */

        public void setTitle(EnvelopeFieldTitle title) {
            if (title == null)
                throw new NullPointerException();

            this.html = null;
            this.title = title;

            // The label's for attribute follows the entry id. setTitle and setEntry each link
            // them, so either may be called first.
            if (this.entry != null)
                title.setFor(entry.getId());
        }

        /**
         * Returns the entry attribute of the field.
         */

        public EnvelopeFieldEntry getEntry() {
            return this.entry;
        }

        /**
         * Sets the entry attribute of the field.
         */

        public void setEntry(EnvelopeFieldEntry entry) {
            if (entry == null)
                throw new NullPointerException();

            this.html = null;
            this.entry = entry;
            // The entry takes the field's current index, keeping its key name in step with the
            // field.
            this.entry.setIndex(this.index);

            if (this.title != null)
                this.title.setFor(entry.getId());
        }

        /**
         * Returns the index value of the field relative to the
         * defined fields.
         */

        public int getIndex() {
            return this.index;
        }

        /**
         * Sets the index value of the field relative to the
         * defined fields. The entry must already be set.
         *
         * @param index The index value. Must be non-negative.
         */

        public void setIndex(int index) {
            // The entry must already be set. EnvelopeProfile.addField calls this, so a field needs
            // its entry before it is added.
            if (index < 0)
                throw new IllegalArgumentException
                        ("invalid index " + index);

            this.index = index;
            this.entry.setIndex(this.index);
        }

        /**
         * Adds the HTML fields defined by EnvelopeField to a
         * template map. The fields are added with the names
         * prefix.type.name, where type
         * is title or entry. The value is assigned to name alone.
         *
         * @param m     The map.
         * @param title The field name prefix.
         */

        public void addTemplateFields(Map m, String title) {
            EnvelopeFieldEntry entry = this.entry;

            // Title and entry must both be set. setFor runs again here so an entry id changed
            // after setEntry still reaches the label.
            this.title.setFor(entry.getId());

            // With title field and name email, the keys are field.email, field.email.position, and
            // the field.email.title.* and field.email.entry.* groups.
            title = EnvelopeProfile.expandTitle(title, this.name);

            this.title.addTemplateFields(m, title);

            entry.addTemplateFields(m, title);

            m.put(title, this.toHTML());
            // The position is stored as a Character, not a String.
            m.put(title + ".position", new Character(this.position));
        }

        /**
         * Appends a JavaScript object describing this field
         * (title, entry, position and name) to buf.
         *
         * @param buf The StringBuffer for the output.
         * @return Returns the StringBuffer, for chaining.
         */

        public StringBuffer addFieldDescriptions(StringBuffer buf, String eol) {
            // Produces {'title':...,eol'entry':{...},eol'position':'l','name':...}. appendProperty
            // puts the comma before name because buf is already non-empty, and skips name when it
            // is null.
            buf.append('{');
            title.addFieldDescriptions(buf, eol, "title").append(',').append(eol);
            entry.addFieldDescriptions(buf, eol, "entry").append(',').append(eol);
            buf.append("'position':'").append(this.position).append("'");
            EnvelopeProfile.appendProperty(buf, "name", this.name);
            return buf.append('}');
        }

        /**
         * Returns the HTML string value of the Field, forming
         * it if necessary.
         */

        public String toHTML() {
            if (this.html == null) {
                // The label's for attribute is refreshed before rendering. Once html is cached it
                // is reused, so only a field setter that clears it brings later id changes into
                // the output.
                this.title.setFor(this.entry.getId());

                String title = this.title.toHTML(),
                        entry = this.entry.toHTML();

                // b puts the title under the entry, r to its right and t above it. Anything else,
                // including an unset position, puts it to the left.
                switch (this.position) {
                    case 'b':
                        this.html = entry + "<br>" + title;
                        break;

                    case 'r':
                        this.html = entry + "&nbsp;" + title;
                        break;

                    case 't':
                        this.html = title + "<br>" + entry;
                        break;

                    default:
                        this.html = title + "&nbsp;" + entry;
                }
            }

            return this.html;
        }

        /**
         * Dumps the attributes of the instance.
         *
         * @param out     The output print stream.
         * @param verbose true to print verbose information.
         */

        public void dump(PrintStream out,
                         boolean verbose, String title) {
            title = EnvelopeProfile.expandTitle(title, "");

            out.println(title + "name: " + this.name);
            out.println(title + "position: " + this.position);

            this.title.dump(out, verbose,
                    title + "title");

            this.entry.dump(out, verbose,
                    title + "entry");

            if (verbose) {
                out.println(title + "index: " + this.index);
                out.println(title + "hashCode: " +
                        Integer.toHexString(this.hashCode()));
                // Verbose dumping builds and caches the HTML as a side effect.
                out.println(title + "HTML: " + this.toHTML());
            }
        }
    }

    /**
     * EnvelopeFieldTitle contains the title for an EnvelopeField.
     */

    public static class EnvelopeFieldTitle {
        public static final String Ident = EnvelopeProfile.Ident;

        // the title text for the field

        private String text;

        // the id of the title field

        private String id;

        // the class of the title field

        private String classAttr;

        // the value of the for attribute of the title, or null
        // for no "for" attribute. Normally this value should
        // be set to the id of the entry the title is tagging.
        // The enclosing EnvelopeField sets it.

        private String forId;

        // If not null the HTML text.

        private String html;

        /**
         * Constructs an EnvelopeFieldTitle.
         */

        public EnvelopeFieldTitle() {
        }

        /**
         * Gets the title text of the field.
         */

        public String getText() {
            return this.text;
        }

        /**
         * Specifies the the title text of the field.
         */

        public void setText(String text) {
            if ((this.text == null) ? (text != null) :
                    !this.text.equals(text))
                this.html = null;

            this.text = EnvelopeProfile.normalizeString(text, true);
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            if ((this.id == null) ? (id != null) :
                    !this.id.equals(id))
                this.html = null;

            this.id = EnvelopeProfile.normalizeString(id);
        }

        public String getClassAttr() {
            return this.classAttr;
        }

        public void setClassAttr(String classAttr) {
            if ((this.classAttr == null) ? (classAttr != null) :
                    !this.classAttr.equals(classAttr))
                this.html = null;

            this.classAttr = EnvelopeProfile.normalizeString(classAttr);
        }

        /**
         * Returns the value of the for attribute for the title, or
         * null to suppress the attribute. This value defaults to
         * the id of the entry for the field, set explicitly by the
         * enclosing field.
         */

        public String getFor() {
            return this.forId;
        }

        /**
         * Specifies the value of the for attribute of the title. This
         * value defaults to the id of the entry for the field. If the
         * value is null or empty the for attribute is suppressed.
         */

        public void setFor(String forId) {
            if ((this.forId == null) ? (forId != null) :
                    !this.forId.equals(forId))
                this.html = null;

            this.forId = EnvelopeProfile.normalizeString(forId);
        }

        /**
         * Adds the HTML fields defined by EnvelopeFieldTitle to a
         * template map. The fields are added with the names prefix.title.
         * The value is assigned to title alone. Additional fields
         * are added to the map as well.
         *
         * @param m     The map.
         * @param title The field name prefix.
         */

        public void addTemplateFields(Map m, String title) {
            title = EnvelopeProfile.expandTitle(title, "title");

            m.put(title, this.toHTML());
            // .text holds the raw text and .JStext the JavaScript-escaped form for use inside
            // script.
            m.put(title + ".text", this.text);
            m.put(title + ".JStext",
                    StringConversion.JSEscape(this.text));

            if (this.id != null)
                m.put(title + ".id", this.id);

            if (this.classAttr != null)
                m.put(title + ".class", this.classAttr);

            if (this.forId != null)
                m.put(title + ".for", this.forId);
        }

        /**
         * Formats information about this field and appends
         * that string to the parent's StringBuffer
         *
         * @param buf The StringBuffer for the output.
         * @return Returns the StringBuffer, for chaining.
         */

        public StringBuffer addFieldDescriptions(StringBuffer buf, String eol, String name) {
            return buf.append(JavaScript.stringToJavaScript(name, '\''))
                    .append(':')
                    .append(JavaScript.stringToJavaScript(this.text, '\''));
        }

        /**
         * Returns the HTML string value of the title, forming it if necessary.
         */

        public String toHTML() {
            if (this.html == null) {
                StringBuffer buf = new StringBuffer();
                // A span wraps the text only when an id or class is set, and a label only when
                // forId is set. With none of them the text is returned bare.
                boolean inSpan = id != null || classAttr != null;

                if (inSpan) {
                    buf.append("<span");

                    if (this.id != null)
                        buf.append(' ').append
                                (EnvelopeProfile.formAttribute("id", this.id));

                    if (this.classAttr != null)
                        buf.append(' ').append
                                (EnvelopeProfile.formAttribute("class", this.classAttr));

                    buf.append('>');
                }

                if (this.forId != null)
                    buf.append("<label ").append
                            (EnvelopeProfile.formAttribute("for", this.forId)).append('>');

                // The text is written unescaped and may carry markup. Attribute values go through
                // formAttribute, which escapes them.
                buf.append(this.text);

                if (this.forId != null)
                    buf.append("</label>");

                if (inSpan)
                    buf.append("</span>");

                this.html = buf.toString();
            }

            return this.html;
        }

        /**
         * Dumps the attributes of the instance.
         *
         * @param out     The output print stream.
         * @param verbose true to print verbose information.
         */

        public void dump(PrintStream out,
                         boolean verbose, String title) {
            title = EnvelopeProfile.expandTitle(title, "");

            out.println(title + "text: " + this.text);
            out.println(title + "id: " + this.id);
            out.println(title + "class: " + this.classAttr);
            out.println(title + "for: " + this.forId);

            if (verbose) {
                out.println(title + "hashCode: " +
                        Integer.toHexString(this.hashCode()));
                out.println(title + "HTML: " + this.toHTML());
            }
        }
    }


    /**
     * EnvelopeFieldEntry contains the entry for an EnvelopeField.
     */
    public static class EnvelopeFieldEntry {
        public static final String Ident = EnvelopeProfile.Ident;

        // the size of the field

        private int size;

        // the maximum length of the field

        private int maxLen;

        // true if the field should be obscured

        private boolean obscure;

        // the id of the entry field

        private String id;

        // the class of the entry field

        private String classAttr;

        // if non-null the HTML title (tooltip) of the entry field.

        private String title;

        // the index of the field in the envelope field array.
        // Used for generation of the field key name

        private int index;

        // the HTML parameter text

        private String html;

        /**
         * Constructs an EnvelopeFieldEntry.
         */

        public EnvelopeFieldEntry() {
        }

        /**
         * Returns the desired size of the field.
         */

        public int getSize() {
            return this.size;
        }

        /**
         * Specifies the size of the entry field.
         *
         * @param size The size.
         */

        public void setSize(int size) {
            // Only positive sizes are accepted here, but the field starts at 0. toHTML omits the
            // size attribute while it is 0.
            if (size <= 0)
                throw new IllegalArgumentException
                        ("size must be positive");

            if (this.size != size)
                this.html = null;

            this.size = size;
        }

        public int getMaxLen() {
            return this.maxLen;
        }

        /**
         * Any value is stored. A zero or negative maxLen means no maxlength attribute, no .maxlen
         * entry and no 'maxlen' property.
         */
        public void setMaxLen(int maxLen) {
            if (this.maxLen != maxLen)
                this.html = null;

            this.maxLen = maxLen;
        }

        /**
         * Returns true if the field should be obscured as
         * password or PIN entry.
         */

        public boolean getObscure() {
            return this.obscure;
        }

        /**
         * Specifies whether the field should be obscured.
         *
         * @param obscure true if the field should be obscured.
         */

        public void setObscure(boolean obscure) {
            if (this.obscure != obscure)
                this.html = null;

            this.obscure = obscure;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            if ((this.id == null) ? (id != null) :
                    !this.id.equals(id))
                this.html = null;

            this.id = EnvelopeProfile.normalizeString(id);
        }

        public String getClassAttr() {
            return this.classAttr;
        }

        public void setClassAttr(String classAttr) {
            if ((this.classAttr == null) ? (classAttr != null) :
                    !this.classAttr.equals(classAttr))
                this.html = null;

            this.classAttr = EnvelopeProfile.normalizeString(classAttr);
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            if ((this.title == null) ? (title != null) :
                    !this.title.equals(title))
                this.html = null;

            this.title = EnvelopeProfile.normalizeString(title);
        }

        /**
         * Returns the index value of the key relative to the
         * defined fields.
         */

        public int getIndex() {
            return this.index;
        }

        /**
         * Sets the index value of the key relative to the
         * defined fields.
         *
         * @param index The index value. Must be non-negative.
         */

        public void setIndex(int index) {
            if (index < 0)
                throw new IllegalArgumentException
                        ("invalid index " + index);

            if (this.index != index)
                this.html = null;

            this.index = index;
        }

        /**
         * Returns the name of the field. For EnvelopeFieldEntry
         * this is generated from the key index as key*.
         * Get-only. There is no corresponding setName method.
         */

        public String getName() {
            // Index 0 gives key1: the name is one-based while the index is zero-based.
            return ("key" + (this.index + 1));
        }

        /**
         * Adds the HTML fields defined by EnvelopeFieldEntry to a
         * template map. The fields are added with the names
         * prefix.entry. The value is assigned to entry alone.
         * Additional fields are added to the map as well.
         *
         * @param m     The map.
         * @param title The field name prefix.
         */

        public void addTemplateFields(Map m, String title) {
            title = EnvelopeProfile.expandTitle(title, "entry");

            m.put(title, this.toHTML());
            m.put(title + ".size", String.valueOf(this.size));
            m.put(title + ".name", this.getName());

            if (this.obscure)
                m.put(title + ".obscure", "1");

            if (this.id != null)
                m.put(title + ".id", this.id);

            if (this.classAttr != null)
                m.put(title + ".class", this.classAttr);

            if (this.title != null)
                m.put(title + ".title", this.title);

            if (this.maxLen > 0)
                m.put(title + ".maxlen", String.valueOf(this.maxLen));
        }

        /**
         * Formats information about this field and appends
         * that string to the parent's StringBuffer
         *
         * @param buf The StringBuffer for the output.
         * @return Returns the StringBuffer, for chaining.
         */

        public StringBuffer addFieldDescriptions(StringBuffer buf, String eol, String name) {
            buf.append(JavaScript.stringToJavaScript(name, '\''))
                    .append(":{'size':").append(this.size);

            if (maxLen > 0)
                buf.append(',').append("'maxlen':").append(this.maxLen);

            if (this.obscure)
                buf.append(",'flags':1");

            EnvelopeProfile.appendProperty(buf, "title", this.title);
            return buf.append('}');
        }

        /**
         * Returns the HTML string value of the key, forming it if necessary.
         */

        public String toHTML() {
            if (this.html == null) {
                StringBuffer buf = new StringBuffer();

                // obscure switches the input type to password. The same flag appears as .obscure=1
                // in the template map and as 'flags':1 in the description.
                buf.append("<input type=")
                        .append(this.obscure ? "password" : "text")
                        .append(' ')
                        .append(EnvelopeProfile.formAttribute("name", this.getName()));

                if (this.size > 0)
                    buf.append(" size=").append(this.size);

                if (this.maxLen > 0)
                    buf.append(" maxlength=").append(this.maxLen);

                if (this.id != null)
                    buf.append(' ').append
                            (EnvelopeProfile.formAttribute("id", this.id));

                if (this.classAttr != null)
                    buf.append(' ').append
                            (EnvelopeProfile.formAttribute("class", this.classAttr));

                if (this.title != null)
                    buf.append(' ').append
                            (EnvelopeProfile.formAttribute("title", this.title));

                buf.append('>');

                this.html = buf.toString();
            }

            return this.html;
        }

        /**
         * Dumps the attributes of the instance.
         *
         * @param out     The output print stream.
         * @param verbose true to print verbose information.
         */

        public void dump(PrintStream out,
                         boolean verbose, String title) {
            title = EnvelopeProfile.expandTitle(title, "");

            out.println(title + "size: " + this.size);
            out.println(title + "maxLen: " + this.maxLen);
            out.println(title + "obscure: " + this.obscure);
            out.println(title + "id: " + this.id);
            out.println(title + "class: " + this.classAttr);
            out.println(title + "title: " + this.title);

            if (verbose) {
                out.println(title + "index: " + this.index);
                out.println(title + "hashCode: " +
                        Integer.toHexString(this.hashCode()));
                out.println(title + "HTML: " + this.toHTML());
            }
        }
    }


    private static final Logger log = Logger.getLogger(EnvelopeProfile.class);

    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    // the name used to identify the profile

    private String name;

    // the source file (file name), if available

    private String source;

    // the name of the template engine used for building the UI
    // from the fields.

    private String TEName;

    // the character encoding (Java charset name) used for template files.

    private String encoding;

    // Hash map of the simple variables. Used by the envelope fields
    // and subelements. Common variables have accessors such as
    // getHelpURL and setHelpURL for the variable helpURL.

    private Map variables;

    // The graphic array.

    private List graphics;

    // Ordered Field array, in natural display order.

    private List fields;

    // the file (if a source file is available) from which the profile
    // was constructed.

    private File file;

    // true once refresh has been called

    private boolean refreshed;

    private boolean useScript;

    private boolean useSSO;

    private boolean useGetForGPT;

    // the mobile address, or null

    private String mobileAddress;

    // The openOfflineCheckbox attribute.

    private boolean openOfflineCheckbox;


    // The rememberUserKeyCheckbox attribute.

    private boolean rememberUserKeyCheckbox;

    // The rememberEnvelopeKeyCheckbox attribute.

    private boolean rememberEnvelopeKeyCheckbox;

    // The rememberMeCheckbox attribute.

    private boolean rememberMeCheckbox;

    // The enablePSPCheckbox attribute.

    private boolean enablePSPCheckbox;
    private boolean autoOpenCheckbox;

    // Configuration object for pathname processing.

    private static SDKConfigurationService configService;

    static {
        // Read once at class load. A null service makes makeFile use plain paths.
        configService = SDKConfigurationHelper.getConfigService();
    }

    /**
     * Constructs a new instance of EnvelopeProfile
     * with the following defaults and initialization.
     * <ul>
     * <li>TEName is set to "postx".
     * <li>No graphics or fields.
     * <li>keyFieldSeparator variable set to null.
     * <li>keyCaseSensitive variable set to false
     * <li>keyCaseInsensitive variable set to true
     * </ul>
     * Note the default constructor does not set name, source, or helpURL.
     */

    public EnvelopeProfile() {
        this.TEName = "postx";
        this.encoding = DEFAULT_ENCODING;
        this.graphics = new ArrayList();
        this.fields = new ArrayList();
        this.variables = new HashMap();

        this.useScript = true;
        this.useSSO = false;
        this.useGetForGPT = true;
        // A null separator removes that variable. The case setting stores keyCaseSensitive=0 and
        // keyCaseInsensitive=1, so templates can test either one.
        this.setKeyFieldSeparator(null);
        this.setKeyCaseSensitive(false);

    }

    public boolean getUseScript() {
        return this.useScript;
    }

    public void setUseScript(boolean script) {
        this.useScript = script;
    }

    public boolean getUseSSO() {
        return this.useSSO;
    }

    public void setUseSSO(boolean sso) {
        this.useSSO = sso;
    }

    public boolean getUseGetForGPT() {
        return this.useGetForGPT;
    }

    public void setUseGetForGPT(boolean get) {
        this.useGetForGPT = get;
    }

    public String getMobileAddress() {
        return mobileAddress;
    }

    public void setMobileAddress(String address) {
        mobileAddress = address;
    }

    public boolean getOpenOfflineCheckbox() {
        return this.openOfflineCheckbox;
    }

    public void setOpenOfflineCheckbox(boolean checkbox) {
        this.openOfflineCheckbox = checkbox;
    }

    public boolean getRememberUserKeyCheckbox() {
        return this.rememberUserKeyCheckbox;
    }

    public void setRememberUserKeyCheckbox(boolean checkbox) {
        this.rememberUserKeyCheckbox = checkbox;
    }

    public boolean getRememberEnvelopeKeyCheckbox() {
        return this.rememberEnvelopeKeyCheckbox;
    }

    public void setRememberEnvelopeKeyCheckbox(boolean checkbox) {
        this.rememberEnvelopeKeyCheckbox = checkbox;
    }

    public boolean getRememberMeCheckbox() {
        return this.rememberMeCheckbox;
    }

    public void setRememberMeCheckbox(boolean checkbox) {
        this.rememberMeCheckbox = checkbox;
    }

    public boolean getEnablePSPCheckbox() {
        return this.enablePSPCheckbox;
    }

    public void setEnablePSPCheckbox(boolean checkbox) {
        this.enablePSPCheckbox = checkbox;
    }

    public boolean getAutoOpenCheckbox() {
        return autoOpenCheckbox;
    }

    public void setAutoOpenCheckbox(boolean checkbox) {
        this.autoOpenCheckbox = checkbox;
    }

    /**
     * Returns the name assigned to the envelope profile, for
     * displays and system use.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Specifies the name assigned to the envelope profile, for
     * displays and system use.
     *
     * @param name The profile name.
     */
    public void setName(String name) {
        this.name = normalizeString(name, true);
    }

    /**
     * Returns the source assigned to the envelope profile,
     * typically a filename.
     */

    public String getSource() {
        return this.source;
    }

    /**
     * Specifies the source assigned to the envelope profile,
     * expressed as a String. The value must be the
     * name of a readable envelope source file.
     *
     * @param source The profile source fully qualified file name.
     *               This name is passed through makeFile (which see)
     *               to determine a default directory for the name if
     *               it is relative.
     */

    public void setSource(String source)
            throws FileNotFoundException, IOException {

        // The name is checked through makeFile before anything is assigned, so a bad source leaves
        // the previous source and file in place. null throws NullPointerException and "" throws
        // IllegalArgumentException.
        source = normalizeString(source, true);
        File f = makeFile(source);

        if (!f.exists())
            throw new FileNotFoundException
                    (f.getPath() + " doesn't exist");

        if (!f.canRead())
            throw new IOException
                    (f.getPath() + " can't be read");

        this.source = source;
        this.file = f;
    }

    /**
     * Returns the canonical TemplateEngine name for the profile.
     */

    public String getTEName() {
        return this.TEName;
    }

    /**
     * Sets the canonical TemplateEngine name for the profile.
     *
     * @param TEName The profile template engine name; null or empty
     *               selects the default template engine.
     * @throws TemplateEngineNotFoundException
     *          If the desired template engine is unavailable
     *          on the current platform.
     */

    public void setTEName(String TEName)
            throws TemplateEngineNotFoundException {

        TEName = normalizeString(TEName);

        // null or "" selects the factory default. The engine is verified before assignment, so an
        // unknown name leaves TEName unchanged.
        if (TEName == null)
            TEName = TemplateEngineFactory.instance().
                    getDefaultTemplateEngineName();

        if (!TemplateEngineFactory.instance().
                hasTemplateEngine(TEName))
            throw new TemplateEngineNotFoundException(TEName);

        this.TEName = TEName;
    }

    /**
     * Returns the name of the character encoding used for
     * template files.
     */

    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Sets the character encoding (charset) used for template files.
     * The name must be supported by the JVM; null or empty selects
     * ISO-8859-1.
     */

    public void setEncoding(String encoding)
            throws UnsupportedEncodingException {

        encoding = normalizeString(encoding);

        // Decoding an empty array with the named charset throws UnsupportedEncodingException for
        // an unknown name. This validates the name before it is assigned.
        if (encoding != null)
            new String(new byte[0], encoding);

        else
            encoding = DEFAULT_ENCODING;

        this.encoding = encoding;
    }

    /**
     * Returns the overall company's home page or portal page for the entity.
     * This value is a shorthand for <b>getVariable("companyURL")</b>.
     */

    public String getCompanyURL() {
        return this.getVariable("companyURL");
    }

    /**
     * Specifies the overall company's home page or portal page for the entity.
     * This value is a shorthand for <b>setVariable("companyURL",url)</b>.
     *
     * @param companyURL The overall company's home page or portal page.
     */

    public void setCompanyURL(String companyURL) {
        // normalizeString turns "" into null, and setVariable removes the variable for null, so an
        // empty URL clears it.
        this.setVariable("companyURL",
                normalizeString(companyURL));
    }

    /**
     * Returns the help home page for the entity. This value is shorthand
     * for <b>getVariable("helpURL")</b>.
     */

    public String getHelpURL() {
        return this.getVariable("helpURL");
    }

    /**
     * Specifies the help home page for the entity. This value is shorthand
     * for <b>setVariable("helpURL",url)</b>.
     *
     * @param helpURL The help home page.
     */

    public void setHelpURL(String helpURL) {
        this.setVariable("helpURL",
                normalizeString(helpURL));
    }

    /**
     * Returns the forgot-password (password recovery) URL for the entity.
     * This value is a shorthand for <b>getVariable("forgotPasswordURL")</b>.
     */

    public String getForgotPasswordURL() {
        return this.getVariable("forgotPasswordURL");
    }

    /**
     * Specifies the forgot-password URL for the entity.
     * This value is a shorthand for <b>setVariable("forgotPasswordURL",url)</b>.
     *
     * @param forgotURL The forgot-password URL.
     */

    public void setForgotPasswordURL(String forgotURL) {
        this.setVariable("forgotPasswordURL",
                normalizeString(forgotURL));
    }

    /**
     * Returns the not-listed home page for the entity.
     * This value is a shorthand for <b>getVariable("notListedURL")</b>.
     */

    public String getNotListedURL() {
        return this.getVariable("notListedURL");
    }

    /**
     * Specifies the not-listed home page for the entity.
     * This value is a shorthand for <b>setVariable("notListedURL",url)</b>.
     *
     * @param notListedURL The not-listed home page.
     */

    public void setNotListedURL(String notListedURL) {
        this.setVariable("notListedURL",
                normalizeString(notListedURL));
    }

    /**
     * Returns the passphrase-not-shown home page for the entity.
     * This value is a shorthand for <b>getVariable("passphraseNotShownURL")</b>.
     */

    public String getPassphraseNotShownURL() {
        return this.getVariable("passphraseNotShownURL");
    }

    /**
     * Specifies the passphrase-not-shown home page for the entity.
     * This value is a shorthand for <b>setVariable("passphraseNotShownURL",url)</b>.
     *
     * @param passphraseURL The passphrase-not-shown home page.
     */

    public void setPassphraseNotShownURL(String passphraseURL) {
        this.setVariable("passphraseNotShownURL",
                normalizeString(passphraseURL));
    }

    /**
     * Returns the key field separator. It may be null.
     * This value is shorthand
     * for <b>getVariable("keyFieldSeparator")</b>.
     */

    public String getKeyFieldSeparator() {
        return this.getVariable("keyFieldSeparator");
    }

    /**
     * Specifies the key field separator. It may be null, in which case
     * it is omitted.
     * This value is shorthand
     * for <b>setVariable("keyFieldSeparator",separator)</b>.
     *
     * @param separator The key field separator.
     */

    public void setKeyFieldSeparator(String separator) {
        this.setVariable("keyFieldSeparator",
                normalizeString(separator));
    }

    /**
     * Returns the key case sensitivity setting for the profile. If true
     * the key is case sensitive. This value is shorthand
     * for <b>getBooleanVariable("keyCaseSensitive")</b>.
     */
    public boolean getKeyCaseSensitive() {
        return this.getBooleanVariable("keyCaseSensitive");
    }

    /**
     * Sets the key case sensitivity setting for the profile.
     * The variable keyCaseSensitive is set to "1" or "0" and
     * keyCaseInsensitive to the opposite value.
     *
     * @param cs true if the key is case sensitive
     */

    public void setKeyCaseSensitive(boolean cs) {
        this.setVariable("keyCaseSensitive",
                cs ? "1" : "0");
        this.setVariable("keyCaseInsensitive",
                cs ? "0" : "1");
    }

    /**
     * Returns true if a variable has the value "1".
     *
     * @param name The boolean variable name.
     */

    public boolean getBooleanVariable(String name) {
        // Only the exact string 1 counts as true. A missing variable and 0 both read as false.
        return "1".equals(this.variables.get(name));
    }

    /**
     * Sets a boolean variable to "1" if true; false removes the variable.
     *
     * @param name The boolean variable name.
     */

    public void setBooleanVariable(String name, boolean value) {
        setBooleanVariable(this.variables, name, value);
    }

    /**
     * Sets a map boolean variable to "1" if true; false removes the
     * variable.
     *
     * @param map   The map.
     * @param name  The boolean variable name.
     * @param value The boolean value.
     */

    public static void setBooleanVariable(Map map, String name, boolean value) {
        // false removes the variable rather than storing 0. setKeyCaseSensitive stores 0
        // explicitly instead; both read as false.
        setVariable(map, name, value ? "1" : null);
    }

    /**
     * Returns the internal variable map of the profile. It should
     * be used only for read operations; use setVariable to store
     * values.
     */

    private Map getVariables() {
        return this.variables;
    }

    /**
     * Returns the value of an instance variable.
     *
     * @param name The variable name.
     */

    public String getVariable(String name) {
        return (String) this.variables.get(name);
    }

    /**
     * Sets the value of an instance variable.
     * Values null or "" remove variables from the instance.
     *
     * @param name  The name.
     * @param value The value.
     */

    public void setVariable(String name, String value) {
        setVariable(this.variables, name, value);
    }

    /**
     * Sets a Map variable, or removes it if the value is null or "".
     *
     * @param map   The map.
     * @param name  The name.
     * @param value The value.
     */

    private static void setVariable(Map map, String name, String value) {
        // Removal keeps "" out of the map, so template maps built from these variables never carry
        // empty values.
        if ((value == null) || (value.length() == 0))
            map.remove(name);

        else
            map.put(name, value);
    }

    /**
     * Returns the an array of the locally defined graphics
     * for the profile.
     */

    public EnvelopeGraphic[] getGraphics() {
        // Returns a new array, so changing it does not change the profile's list.
        return ((EnvelopeGraphic[])
                this.graphics.toArray
                        (new EnvelopeGraphic[this.graphics.size()]));
    }


    /**
     * Adds the next consecutive EnvelopeGraphic to the
     * array of envelope graphics for the profile.
     */

    public void addGraphic(EnvelopeGraphic g) {
        // The parent supplies the profile variables to the graphic's templated getters. Without a
        // parent those getters return raw text.
        g.setParent(this);
        this.graphics.add(g);
    }

    /**
     * Returns the ordered array of data entry fields for the profile.
     */

    public EnvelopeField[] getFields() {
        return ((EnvelopeField[])
                this.fields.toArray
                        (new EnvelopeField[this.fields.size()]));
    }


    /**
     * Adds the next consecutive EnvelopeField to the
     * array of data entry fields for the profile.
     */

    public void addField(EnvelopeField f) {
        // The index is the position the field is about to take, so the first field gets 0 and its
        // entry is named key1. The field's entry must already be set.
        f.setIndex(this.fields.size());
        this.fields.add(f);
    }

    /**
     * Adds the EnvelopeProfile instance to a map by name.
     * Any prior value
     * in the map under that name is replaced.
     *
     * @param map The map.
     */

    public void addToMap(Map map) {
        // The key is the profile name, which stays null until setName is called.
        map.put(name, this);
    }

    /**
     * Returns the file associated with the profile,
     * or null if the profile does not have an associated
     * file.
     */

    public File getFile() {
        return this.file;
    }

    /**
     * Refreshes graphics that may have changed. The first call
     * always reports a refresh.
     *
     * @param force true to force generation of new JavaScript.
     * @throws FileNotFoundException If the source file for the image is deleted.
     * @throws IOException           If the image cannot be read.
     */

    public boolean refresh(boolean force) throws FileNotFoundException, IOException {
        boolean refreshed = false;

        // The first call reports true even when no graphic changed, so a caller acting on true
        // does its first build.
        if (!this.refreshed) {
            this.refreshed = true;
            refreshed = true;
        }

        int gs = this.graphics.size();

        for (int i = 0; i < gs; i++) {
            // Every graphic is refreshed; none is skipped after the first change.
            if (((EnvelopeGraphic) this.graphics.get(i)).refresh(force))
                refreshed = true;
        }

        return refreshed;
    }

    /**
     * Adds the EnvelopeProfile fields to a template map:
     * the variables, the fields of each EnvelopeGraphic and
     * EnvelopeField instance, and the fields field, which is a
     * generated JavaScript array defining the fields of the profile.
     *
     * @param m The map. If the map is null it is created
     *          with an appropriate size.
     */

    public Map addTemplateFields(Map m, String subDir) {
        int gs = graphics.size();
        int fs = fields.size();

        // Capacity is the expected entry count times 4/3, matching HashMap's 0.75 load factor. For
        // example, 5 variables, 2 graphics and 3 fields give (5 + 2 + 42) * 4 / 3 = 65.
        if (m == null)
            m = new HashMap((variables.size() +
                    (gs + fs * 14)) * 4 / 3);

        // Variables go in first, so a graphic or field key, or fields itself, replaces a variable
        // of the same name.
        m.putAll(variables);

        int i;

        // Graphic keys take the form graphic.<name> and field keys field.<name>. Two graphics or
        // two fields with the same name overwrite each other.
        for (i = 0; i < gs; i++)
            ((EnvelopeGraphic) graphics.get(i)).
                    addTemplateFields(m, "graphic", subDir);

        for (i = 0; i < fs; i++)
            ((EnvelopeField) fields.get(i)).
                    addTemplateFields(m, "field");

        m.put("fields", this.addFieldDescriptions(null, "\r\n").toString());

        return m;
    }

    /**
     * Appends the JavaScript array of field descriptions for the
     * envelope profile, one object per field.
     *
     * @param buf The string buffer to which the field descriptions
     *            will be written.
     * @param eol The end of line sequence; non-null.
     * @return Returns buf if non-null, otherwise a new
     * StringBuffer.
     */

    public StringBuffer addFieldDescriptions(StringBuffer buf, String eol) {
        if (buf == null)
            buf = new StringBuffer();

        // fs is the last index. Every field but the last is followed by a comma and eol, the last
        // by nothing, and no fields give []. With 3 fields, indexes 0 and 1 are written in the
        // loop and 2 after it.
        int fs = this.fields.size() - 1;
        int i;

        buf.append("[");

        for (i = 0; i < fs; i++) {
            ((EnvelopeField) fields.get(i)).
                    addFieldDescriptions(buf, eol);

            buf.append(',').append(eol);
        }

        if (fs >= 0)
            ((EnvelopeField) fields.get(i)).
                    addFieldDescriptions(buf, eol);

        return buf.append("]");
    }

    // Creates a file through the configuration service, if any,
    // otherwise directly from the fragment.

    private static File makeFile(String fragment) {
        // Without a configuration service the fragment is used as given, relative to the working
        // directory.
        return (configService != null) ?
                configService.getDefaultEnvelopeFile(fragment) :
                new File(fragment);
    }

    // Returns in or, if in is empty, null.

    private static String normalizeString(String in) {
        return normalizeString(in, false);
    }

    // Returns in or, if in is empty, null. Fails if required and
    // in == null or "".

    private static String normalizeString(String in, boolean required) {
        // Required strings reject null with NullPointerException and "" with
        // IllegalArgumentException. Optional ones map "" to null.
        if (in == null) {
            if (required)
                throw new NullPointerException("a required String is null");
        }

        else if (in.length() == 0) {
            if (required)
                throw new IllegalArgumentException("a required String is empty");

            in = null;
        }

        return in;
    }

    // expands a field title string with a period

    private static String expandTitle(String title, String suffix) {
        // null or "" yields the suffix alone, and field with email gives field.email. dump passes
        // "" as the suffix, so field.email becomes the label prefix field.email.
        if (title == null)
            return suffix;

        if (title.length() > 0)
            title += ".";

        return title + suffix;
    }

    // appends a JavaScript name value statement to a string buffer.

    private static StringBuffer appendProperty(StringBuffer buf, String name,
                                               String value) {
        // null values are skipped. The comma goes in only when the buffer already holds something.
        if (value != null) {
            if (buf.length() > 0)
                buf.append(',');

            buf.append(JavaScript.stringToJavaScript(name, '\''))
                    .append(':')
                    .append(JavaScript.stringToJavaScript(value, '\''));
        }

        return buf;
    }

    // formats a name=value HTML for the attribute list of a field
    // NOTE: Presumes HTML attributes are quoted with '\''

    private static String formAttribute(String name, String value) {
        return (name + "='" + StringConversion.HTMLEscape(value) + "'");
    }

    /**
     * Dumps the attributes of the instance.
     *
     * @param out     The output print stream.
     * @param verbose true to print verbose information.
     */

    public void dump(PrintStream out, boolean verbose, String title) {
        title = expandTitle(title, "");

        out.println(title + "name: " + this.name);
        out.println(title + "source: " + this.source);
        out.println(title + "TEName: " + this.TEName);
        out.println(title + "encoding: " + this.encoding);
        out.println(title + "variables: " + variables);

        EnvelopeGraphic[] g = this.getGraphics();
        int i, l;

        out.println(title + "graphics: " + (l = g.length));

        for (i = 0; i < l; i++)
            g[i].dump(out, verbose,
                    title + "graphic." + g[i].getName());

        EnvelopeField[] f = this.getFields();

        out.println(title + "fields: " + (l = f.length));

        for (i = 0; i < l; i++)
            f[i].dump(out, verbose,
                    title + "field." + f[i].getName());

        if (verbose) {
            out.println(title + "file: " + this.file);
            out.println(title + "hashCode: " +
                    Integer.toHexString(this.hashCode()));
        }
    }
}
