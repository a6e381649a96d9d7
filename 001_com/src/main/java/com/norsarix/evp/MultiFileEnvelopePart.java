/*
 * Serves an envelope part's text assembled from many files in one directory, selected through
 * named features declared in a Features file in that directory. Construction checks the directory
 * and the Features file and parses the file into a map from feature name to Node. Feature nodes
 * hold ordered dependencies on other features or files, and file nodes cache one file's decoded
 * text. Content and name queries walk .First, the requested features (.Default when none are
 * given) and .Last in that order, sharing one record of visited names so each node contributes
 * once. File text is re-read when its modification time changes, and the version is parsed lazily
 * from the .Version feature.
 */
package com.norsarix.evp;

import com.norsarix.util.FileFormatException;
import com.norsarix.util.StringConversion;
import com.norsarix.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class
MultiFileEnvelopePart
extends EnvelopePart
{

	public static final String
		Ident="$Id: MultiFileEnvelopePart.java,v 1.4 2014-05-14 01:15:07 jdoe Exp $"
	;


	private static final Logger log = Logger.getLogger(MultiFileEnvelopePart.class);


	/**
	 * Name of the file inside the envelope directory that declares what each feature depends on.
	 */
	private static final String FEATURE_FILE      = "Features";
	/**
	 * Everything from this marker to the end of a Features line is ignored.
	 */
	private static final String LINE_COMMENT      = "#";
	/**
	 * A dependency token of the form <enc>name sets the character encoding for that one file.
	 */
	private static final String[] ENCODING_DELIMITERS = { "<", ">" };


	/**
	 * calcTypeMappings fills the two maps below from this table. getCanonicalName and getTypes
	 * read one map, getType reads the other, and the constructor calls getType with the directory
	 * name.
	 */
	static final Object[][] typeNames = {
		{
			MultiFileEnvelopePart.ENTRY_POSTXJS,
			new String[] {
				"lib",
				"ob.lib"
			}
		}
	};


	private static final Map typesToFiles = new HashMap();
	private static final Map filesToTypes = new HashMap();


	static
	{
		// Runs once at class load, so the maps are filled before any constructor or static lookup
		// uses them.
		calcTypeMappings(typeNames, typesToFiles, filesToTypes);
	} // static


	/**
	 * Vertex of the feature graph. Built with a name only, it is a feature node with an ordered
	 * dependency list. Built with a file, it has no list and caches the file's text with the
	 * modification time it was read at.
	 */
	private static class
	Node
	{

		private static final Logger log = Logger.getLogger(Node.class);


		private ArrayList dependencies = null;
		private File file = null;
		private String data = null;
		private String encoding = null;
		private long lastModified = 0;
		private String name = null;


		public Node(String name)
		{
			if (log.isDebugEnabled()) log.debug("Creating feature Node " + name);
			this.name = name;
			this.dependencies = new ArrayList();
		} // Node


		public Node(String name, File file, String encoding, boolean preFetch)
		throws FileNotFoundException,
		       IOException,
		       UnsupportedEncodingException
		{
			if (log.isDebugEnabled()) log.debug("Creating file Node " + name + " from file " + file + (encoding == null ? "" : (" using encoding " + encoding)));
			this.name = name;
			if (!file.exists()) throw new FileNotFoundException();
			// Only checks that the encoding name is supported, throwing
			// UnsupportedEncodingException now rather than at the first read; the string built is
			// discarded.
			if (encoding != null) new String(new byte[0], encoding);
			this.file = file;
			this.encoding = encoding;
			// With preFetch the file is read here, forced; otherwise the first content or size
			// request loads it.
			if (preFetch) refresh(true);
		} // Node


		public void addDependency(Node dep)
		{
			// File nodes have no dependency list, so they can only be leaves of the graph.
			if (this.dependencies == null)
				throw new IllegalArgumentException("can't add a dependency to a file node");
			this.dependencies.add(dep);
			if (log.isDebugEnabled()) log.debug(this + " now depends upon " + dep);
		} // addDependency


		private String getContent()
		throws FileNotFoundException, IOException
		{
			return getContent(true);
		} // getContent


		private String getContent(boolean refresh)
		throws FileNotFoundException, IOException
		{
			StringBuffer out = new StringBuffer();
			getContent(out, refresh, new HashMap());
			return out.toString();
		} // getContent


		/**
		 * Depth-first in declaration order; a name is marked in usedMap before descending, so a
		 * node reached twice or through a cycle is emitted only at its first visit. Example: A
		 * depending on f1 and B, with B depending on f1 and f2, gives f1 then f2.
		 */
		private void getContent(StringBuffer out, boolean refresh, Map usedMap)
		throws FileNotFoundException, IOException
		{
			if (!usedMap.containsKey(this.name))
			{
				if (log.isDebugEnabled()) log.debug("Getting content of " + this);
				usedMap.put(this.name, null);
				if (isFile())
				{
					// With refresh set, the file is re-read only if its modification time changed;
					// with nothing loaded yet, the read is forced.
					if (refresh || this.data == null) refresh(this.data == null);
					out.append(this.data);
				} // if
				else
				{
					int l = this.dependencies.size();
					for (int i = 0; i < l; i++)
						((Node) this.dependencies.get(i)).getContent(out, refresh, usedMap);
				} // else
			} // if
		} // getContent


		public int getSize()
		throws FileNotFoundException, IOException
		{
			return getSize(true);
		} // getSize


		public int getSize(boolean refresh)
		throws FileNotFoundException, IOException
		{
			return getSize(refresh, new HashMap());
		} // getSize


		/**
		 * Same walk and marking as getContent, summing decoded character counts; refreshing here
		 * loads the text that a later non-refreshing getContent emits.
		 */
		private int getSize(boolean refresh, Map usedMap)
		throws FileNotFoundException, IOException
		{
			int size = 0;
			if (!usedMap.containsKey(this.name))
			{
				if (log.isDebugEnabled()) log.debug("Getting size of " + this);
				usedMap.put(this.name, null);
				if (isFile())
				{
					if (refresh || this.data == null) refresh(this.data == null);
					size += this.data.length();
				} // if
				else
				{
					int l = this.dependencies.size();
					for (int i = 0; i < l; i++)
						size += ((Node) this.dependencies.get(i)).getSize(refresh, usedMap);
				} // else
			} // if
			return size;
		} // getSize


		public String[] getNames()
		{
			try { return getNames(false); }
			catch (IOException e) { return null; }
		} // getNames


		public String[] getNames(boolean path)
		throws IOException
		{
			List out = new ArrayList();
			getNames(out, path, new HashMap());
			return (String[]) out.toArray(new String[out.size()]);
		} // getNames


		/**
		 * Collects file paths in the same first-visit order as getContent; with path true each is
		 * canonicalized, which may throw IOException.
		 */
		private void getNames(List out, boolean path, Map usedMap)
		throws IOException
		{
			if (!usedMap.containsKey(this.name))
			{
				usedMap.put(this.name, null);
				if (isFile())
					out.add(path ? this.file.getCanonicalPath() : this.file.getPath());
				else
				{
					int l = this.dependencies.size();
					for (int i = 0; i < l; i++)
						((Node) this.dependencies.get(i)).getNames(out, path, usedMap);
				} // else
			} // if
		} // getNames


		public boolean refresh()
		throws FileNotFoundException, IOException
		{
			return refresh(false);
		} // refresh


		/**
		 * Returns true only when the text was read; feature nodes always return false. A stored
		 * lastModified of 0 counts as never read, so a file whose modification time reads as 0 is
		 * re-read on every call.
		 */
		public boolean refresh(boolean force)
		throws FileNotFoundException, IOException
		{
			if (this.file == null) return false;

			if (!this.file.exists())
				throw new FileNotFoundException(this.file.getPath() + " no longer exists");


			long mod = this.file.lastModified();

			if (!force && this.lastModified != 0 && this.lastModified == mod)
				return false;


			if (log.isDebugEnabled())
				if (this.lastModified == 0)
					log.debug(this.file + " never read, reading");
				else if (this.lastModified != mod)
					log.debug(this.file + " modified, re-reading");
				else
					log.debug(this.file + " not modified, force re-reading");


			// The byte length is only a capacity hint; with a multi-byte encoding the character
			// count is smaller.
			StringBuffer out = new StringBuffer((int) this.file.length());

			InputStream     is = null;
			Reader          r = null;
			char[]          buf = new char[16384];

			// Closing the reader in finally also closes the FileInputStream beneath it.
			try
			{
				is = new FileInputStream(this.file);
				// ISO-8859-1 maps every byte to one character, so files with no stated encoding
				// decode without error.
				r = this.encoding == null ?
				    new InputStreamReader(is, "ISO-8859-1") :
				    new InputStreamReader(is, this.encoding);

				int i;
				while ((i = r.read(buf)) != -1)
					out.append(buf, 0, i);
			} // try

			finally { if (r != null) r.close(); }

			// Reached only after a complete read, so a failed read keeps the previous text and
			// timestamp.
			this.data = out.toString();
			this.lastModified = mod;

			return true;

		} // refresh


		public boolean isFile()
		{
			return this.file != null;
		} // isFile


		public String getEncoding()
		{
			return this.encoding;
		} // getEncoding


		public String getName()
		{
			return this.name;
		} // getName


		@Override
		public String toString()
		{
			return (isFile() ? "file" : "feature") + " node " + getName();
		} // toString


		@Override
		protected void finalize()
		throws Throwable
		{
			this.dependencies.clear();
			super.finalize();
		} // finalize

	} // Node


	public static String getCanonicalName(int type)
	{
		return getCanonicalName(new Integer(type));
	} // getCanonicalName


	public static String getCanonicalName(Integer type)
	{
		return getCanonicalName(typesToFiles, type);
	} // getCanonicalName


	public static int getType(String name)
	{
		return getType(filesToTypes, name);
	} // getType


	public static Set getTypes()
	{
		return getTypes(typesToFiles);
	} // getTypes


	public static Integer[] getTypesArray()
	{
		return getTypesArray(typeNames);
	} // getTypesArray


	// If nothing is specified, only consider the Default feature.

	private Map graph = null;

	private static final String FEATURE_DEFAULT = ".Default";
	private static final String FEATURE_FIRST   = ".First";
	private static final String FEATURE_LAST    = ".Last";

	private static final String FEATURE_VERSION = ".Version";
	private static final String VERSION_START   = "Version: ";


	/**
	 * Every constructor chains to the (File, String, String, boolean) form; a null dir makes name
	 * a path relative to the working directory.
	 */
	public MultiFileEnvelopePart(String dir, String name)
	throws FileNotFoundException, IOException, FileFormatException
	{
		this(dir == null ? null : new File(dir), name);
	} // MultiFileEnvelopePart


	public MultiFileEnvelopePart(File dir, String name)
	throws FileNotFoundException, IOException, FileFormatException
	{
		this(dir, name, null, false);
	} // MultiFileEnvelopePart


	public MultiFileEnvelopePart(String dir, String name, boolean preFetch)
	throws FileNotFoundException, IOException, FileFormatException
	{
		this(dir == null ? null : new File(dir), name, null, preFetch);
	} // MultiFileEnvelopePart


	public MultiFileEnvelopePart(File dir, String name, boolean preFetch)
	throws FileNotFoundException, IOException, FileFormatException
	{
		this(dir, name, null, preFetch);
	} // MultiFileEnvelopePart


	public MultiFileEnvelopePart(String dir, String name, String encoding)
	throws FileNotFoundException, IOException, FileFormatException, UnsupportedEncodingException
	{
		this(dir == null ? null : new File(dir), name, encoding);
	} // MultiFileEnvelopePart


	public MultiFileEnvelopePart(File dir, String name, String encoding)
	throws FileNotFoundException, IOException, FileFormatException, UnsupportedEncodingException
	{
		this(dir, name, encoding, false);
	} // MultiFileEnvelopePart


	public MultiFileEnvelopePart(String dir, String name, String encoding, boolean preFetch)
	throws FileNotFoundException,
	       IOException,
	       FileFormatException,
	       UnsupportedEncodingException
	{
		this(dir == null ? null : new File(dir), name, encoding, preFetch);
	} // MultiFileEnvelopePart


	/**
	 * The directory and its Features file must both exist and be of the right kind; any format
	 * error or undefined target in the Features file fails construction.
	 */
	public MultiFileEnvelopePart(File dir, String name, String encoding, boolean preFetch)
	throws FileNotFoundException,
	       IOException,
	       FileFormatException,
	       UnsupportedEncodingException
	{
		this.type = getType(name);
		// The encoding becomes the default for every file dependency without its own <enc>
		// specifier.
		if (encoding != null) new String(new byte[0], encoding);
		this.name = name;
		this.encoding = encoding;

		this.file = dir == null ? new File(name) : new File(dir, name);
		checkFile(this.file, false);

		File featureFile = new File(this.file, FEATURE_FILE);
		checkFile(featureFile, true);

		this.graph = readFeatures(this.file, featureFile, preFetch);
	} // MultiFileEnvelopePart


	@Override
	public String getContent()
	throws FileNotFoundException, IOException
	{
		return getContent(FEATURE_DEFAULT, true);
	} // getContent


	@Override
	public String getContent(boolean refresh)
	throws FileNotFoundException, IOException
	{
		return getContent(FEATURE_DEFAULT, refresh);
	} // getContent


	public String getContent(String feature)
	throws FileNotFoundException, IOException
	{
		return getContent(feature, true);
	} // getContent


	public String getContent(String feature, boolean refresh)
	throws FileNotFoundException, IOException
	{
		if (feature == null) feature = FEATURE_DEFAULT;
		return getContent(new String[] { feature }, refresh);
	} // getContent


	public String getContent(List features)
	throws FileNotFoundException, IOException
	{
		return getContent(features, true);
	} // getContent


	public String getContent(List features, boolean refresh)
	throws FileNotFoundException, IOException
	{
		String[] f = features == null ? null : (String[]) features.toArray(new String[features.size()]);
		return getContent(f, refresh);
	} // getContent


	public String getContent(String[] features)
	throws FileNotFoundException, IOException
	{
		return getContent(features, true);
	} // getContent


	/**
	 * Two passes: the first sizes the output and, when refresh is set, re-reads changed files; the
	 * second, with usedMap cleared, appends text without refreshing, so the buffer is allocated
	 * once. Example: .First: a.js and .Default: a.js b.js yield a.js then b.js.
	 */
	public String getContent(String[] features, boolean refresh)
	throws FileNotFoundException, IOException
	{
		// Null selects .Default; an empty array still yields .First and .Last.
		if (features == null) features = new String[] { FEATURE_DEFAULT };

		// Two extra slots for .First and .Last, both optional.
		Node[] nodes = new Node[features.length + 2];
		Map usedMap = new HashMap();
		int count = 0;
		int size = 0;
		// Clearing the cached version makes the next getVersion re-read .Version, since files may
		// have changed.
		if (refresh) this.version = null;
		Node n;
		if ((n = (Node) this.graph.get(FEATURE_FIRST)) != null)
		{
			nodes[count++] = n;
			size += n.getSize(refresh, usedMap);
		} // if

		int i;
		for (i = 0; i < features.length; i++)
			if ((n = (Node) this.graph.get(features[i])) == null)
			{
				// An undeclared .Default is allowed and contributes nothing; any other unknown
				// name is an error.
				if (!features[i].equals(FEATURE_DEFAULT))
					throw new IllegalArgumentException("no such feature `" + features[i] + "'");
			} // if
			else
			{
				nodes[count++] = n;
				size += n.getSize(refresh, usedMap);
			} // else

		if ((n = (Node) this.graph.get(FEATURE_LAST)) != null)
		{
			nodes[count++] = n;
			size += n.getSize(refresh, usedMap);
		} // if

		StringBuffer out = new StringBuffer(size);
		usedMap.clear();
		for (i = 0; i < count; i++) nodes[i].getContent(out, false, usedMap);

		return out.toString();
	} // getContent


	/**
	 * IOException becomes null, but an unknown feature still throws IllegalArgumentException.
	 */
	public String[] getNames()
	{
		try     { return getNames(false); }
		catch (IOException e) { return null; }
	} // getNames


	public String[] getNames(boolean path)
	throws IOException
	{
		return getNames(FEATURE_DEFAULT, path);
	} // getNames


	public String[] getNames(String feature)
	{
		try     { return getNames(feature, false); }
		catch (IOException e) { return null; }
	} // getNames


	public String[] getNames(String feature, boolean path)
	throws IOException
	{
		if (feature == null) feature = FEATURE_DEFAULT;
		return getNames(new String[] { feature }, path);
	} // getNames


	public String[] getNames(List features)
	{
		try     { return getNames(features, false); }
		catch (IOException e) { return null; }
	} // getNames


	public String[] getNames(List features, boolean path)
	throws IOException
	{
		String[] f = features == null ? null : (String[]) features.toArray(new String[features.size()]);
		return getNames(f, path);
	} // getNames


	public String[] getNames(String[] features)
	{
		try     { return getNames(features, false); }
		catch (IOException e) { return null; }
	} // getNames


	/**
	 * Same selection order and shared usedMap as getContent, so each file appears once at its
	 * first position; no file text is read.
	 */
	public String[] getNames(String[] features, boolean path)
	throws IOException
	{
		if (features == null) features = new String[] { FEATURE_DEFAULT };

		ArrayList out = new ArrayList(features.length + 2);
		Map usedMap = new HashMap();
		Node n;
		if ((n = (Node) this.graph.get(FEATURE_FIRST)) != null)
		n.getNames(out, path, usedMap);

		for (int i = 0; i < features.length; i++)
			if ((n = (Node) this.graph.get(features[i])) == null)
			{
				if (!features[i].equals(FEATURE_DEFAULT))
					throw new IllegalArgumentException("no such target `" + features[i] + "'");
			} // if
			else n.getNames(out, path, usedMap);

		if ((n = (Node) this.graph.get(FEATURE_LAST)) != null)
		n.getNames(out, path, usedMap);

		return (String[]) out.toArray(new String[out.size()]);
	} // getNames


	/**
	 * Cached until a refreshing getContent clears it. Version.NULL is stored first, so a missing
	 * .Version feature, a read failure or text without the marker all leave NULL instead of
	 * throwing.
	 */
	@Override
	public Version getVersion()
	{
		if (this.version == null)
		{
			this.version = Version.NULL;

			try
			{
				Node v = (Node) this.graph.get(FEATURE_VERSION);
				String s = v.getContent();
				int i = s.indexOf(VERSION_START);
				if (i >= 0)
					this.version = new Version(s, i + VERSION_START.length(), 21);
			} // try

			catch (Exception e) { }
		} // if

		return this.version;
	} // getVersion


	// Initial capacity of the feature graph.
	private static final int FEATURE_COUNT = 40;


	/**
	 * Each line "target: dep dep ..." declares a target; a line starting with whitespace continues
	 * the previous target's list, and a blank or comment-only line ends it. Dependencies that
	 * exist as files in dir become file nodes; others must be declared as targets somewhere in the
	 * file.
	 */
	private Map readFeatures(File dir, File features, boolean preFetch)
	throws FileNotFoundException,
	       IOException,
	       FileFormatException
	{
		InputStream         is = new FileInputStream(features);
		InputStreamReader   isr;


		// ISO-8859-1 is a charset every Java platform must support, so the fallback is not
		// expected to run.
		try { isr = new InputStreamReader(is, "ISO-8859-1"); }
		catch (UnsupportedEncodingException e) { isr = new InputStreamReader(is); }


		BufferedReader      br = new BufferedReader(isr);
		String              s;
		boolean             continuation;
		Node                cur, nxt;
		HashMap             graph;
		HashMap             missing;


		try
		{
			missing = new HashMap();
			graph   = new HashMap(FEATURE_COUNT);
			continuation = false;
			cur     = null;

			int i;
			for (int line = 0; (s = br.readLine()) != null; )
			{
				// Counted from 1 for FileFormatException messages.
				++line;

				if (s.length() > 0)
				{
					// Tested before trimming, since trimming would hide a continuation.
					continuation = Character.isWhitespace(s.charAt(0));
					if ((i = s.indexOf(LINE_COMMENT)) != -1) s = s.substring(0, i);
					s = s.trim();
				} // if


				// An empty or comment-only line ends the current target, so a continuation right
				// after it is an error.
				if (s.length() == 0)
				{
					cur = null;
					continue;
				} // if


				if (continuation)
				{
					if (cur == null) throw new FileFormatException("invalid continuation", line);
				} // if
				else
				{
					String[] a = StringConversion.split(s, ":");
					if (a.length != 2 ||
					    (a[0] = a[0].trim()).length() == 0)
						throw new FileFormatException("malformed line", line);
					s = a[1].trim();

					// Declaring a target again appends to the same node; declaring one referenced
					// earlier clears it from missing.
					if ((cur = (Node) graph.get(a[0])) == null)
						graph.put(a[0], cur = new Node(a[0]));
					else missing.remove(a[0]);
				} // else


				// A target with an empty list is still recorded; its dependencies may follow on
				// continuation lines.
				if (s.length() == 0) continue;
				String[] a = StringConversion.split(s, " ");


				for (i = 0; i < a.length; i++)
				{
					String encoding;
					s = a[i];


					// Example: "<UTF-8>text.js" gives encoding UTF-8 and file text.js; "<UTF-8>"
					// or "<>text.js" is rejected.
					if (s.startsWith(ENCODING_DELIMITERS[0]))
					{
						String[] e = StringConversion.split(
								s.substring(ENCODING_DELIMITERS[0].length()),
								ENCODING_DELIMITERS[1]
								);

						if (e.length != 2 ||
						    e[0].length() == 0 ||
						    e[1].length() == 0)
							throw new FileFormatException("malformed encoding specifier", line);

						encoding = e[0];
						s = e[1];
					} // if
					else encoding = null;


					// The graph is checked before the directory, so a declared target shadows a
					// file of the same name. File nodes are not put in the graph, so each
					// reference makes a new node; traversal still emits the file once because
					// usedMap is keyed by name.
					if ((nxt = (Node) graph.get(s)) == null)
					{
						File f;

						if ((f = new File(dir, s)).exists())
						{
							// Falls back to the part's encoding, which may be null, meaning
							// ISO-8859-1.
							if (encoding == null) encoding = this.encoding;
							nxt = new Node(s, f, encoding, preFetch);
						} // if
						else
						{
							if (encoding != null)
								throw new FileFormatException("encoding can only be specified on a file dependency", line);
							// A name that is neither declared nor a file becomes a placeholder and
							// stays in missing until declared as a target.
							graph.put(s, nxt = new Node(s));
							missing.put(s, null);
						} // else
					} // if
					else if (nxt.isFile())
					{
						if (encoding == null) encoding = this.encoding;
						if (!encoding.equals(nxt.getEncoding()))
							throw new FileFormatException("inconsistent encodings specified", line);
					} // else if
					else
					{
						if (encoding != null)
							throw new FileFormatException("encoding can only be specified on a file dependency", line);
					} // else


					cur.addDependency(nxt);
				} // for


			} // for line


		} // try
		finally
		{
			br.close();
			isr.close();
			is.close();
		} // finally


		// Every undefined name is reported at once, in HashMap order.
		if (!missing.isEmpty())
		{
			Set sMissing = missing.keySet();
			String[] aMissing = new String[sMissing.size()];
			aMissing = (String[]) sMissing.toArray(aMissing);


			if (aMissing.length == 1)
				s = "required target `" + aMissing[0] + "' doesn't exist";
			else
				s = "required targets `" +
					StringConversion.join(aMissing, 0, aMissing.length - 1, "', `") +
					"' and `" + aMissing[aMissing.length - 1] + "' don't exist";


			throw new FileFormatException(s);
		} // if


		return graph;

	} // readFeatures


	/**
	 * With file true a regular file is required, otherwise a directory; nonexistence gives
	 * FileNotFoundException, the wrong kind IllegalArgumentException.
	 */
	private static void checkFile(File f, boolean file)
	throws FileNotFoundException
	{
		if (!f.exists())
			throw new FileNotFoundException("`" + f + "' doesn't exist");

		if (file ? !f.isFile() : !f.isDirectory())
			throw new IllegalArgumentException("`" + f + "' isn't a " + (file ? "file" : "directory"));

	} // checkFile


	private static void usage()
	{
		usage(null);
	} // usage


	/**
	 * Help goes to standard output with exit status 0; an error goes to standard error with status
	 * 1. Never returns.
	 */
	private static void usage(String error)
	{
		PrintStream out = System.out;

		if (error != null)
		{
			out = System.err;
			out.println("MultiFileEnvelopePart: " + error);
		} // if

		out.println("usage: MultiFileEnvelopePart [options] dir [feature [feature...]]");
		out.println();
		out.println("  -c, --content        output the contents of the required files,");
		out.println("                       not their names");
		out.println("  -f, --full-path      output the full paths of the required files");
		out.println("  -h, --help           display this message");

		System.exit(error == null ? 0 : 1);
	} // usage


	public static void main(String[] args)
	throws Exception
	{
		BasicConfigurator.configure();
		log.getLoggerRepository().setThreshold(Level.ERROR);

		// Long options map onto the short letters so both go through one switch; an unknown long
		// option leaves c at 0 and reaches the error case.
		Map longOpts = new HashMap() {{
			put("help",      new Character('h'));
			put("content",   new Character('c'));
			put("full-path", new Character('f'));
		}};

		boolean         content = false;
		boolean         full = false;
		int             index = 0;


		while (index < args.length)
		{

			int c = 0;


			// A lone "-" or a longer dash word is not an option, so it ends parsing and is taken
			// as the directory.
			if (args[index].startsWith("--"))
			{
				Character ch = (Character) longOpts.get(args[index].substring(2));
				if (ch != null) c = ch.charValue();
			} // if
			else if (args[index].startsWith("-") && args[index].length() == 2)
				c = args[index].charAt(1);
			else break;

			++index;


			switch (c)
			{
				case 'c':
					content = true;
					break;
				case 'f':
					full = true;
					break;
				case 'h':
				case '?':
					usage();
					break;
				default:
					usage("invalid option `" + ((char) c) + "'");
			} // switch


		} // while


		// The directory argument must remain after the options.
		if (index == args.length) usage("no directory specified");

		File f = new File(args[index++]);

		MultiFileEnvelopePart emp = null;
		// The path is split so its last component becomes the envelope name, which sets the part's
		// type.
		try { emp = new MultiFileEnvelopePart(f.getParent(), f.getName()); }
		catch (Exception e) { usage("can't open multi-file envelope, " + e.getMessage()); }


		String[] features = null;
		int l;

		// With no feature arguments, features stays null, which selects .Default.
		if (index < args.length)
		{
			l = (features = new String[args.length - index]).length;
			for (int i = index; i < args.length; i++)
				features[i - index] = args[i];
		} // if


		if (content)
		{
			String data = null;
			try { data = emp.getContent(features); }
			catch (IllegalArgumentException e) { usage(e.getMessage()); }
			System.out.print(data);
		} // if
		else
		{
			String[] names = null;
			int i;
			try { names = emp.getNames(features, full); }
			catch (IllegalArgumentException e) { usage(e.getMessage()); }
			for (i = 0, l = names.length; i < l; i++) System.out.println(names[i]);
		} // else

	} // main

} // MultiFileEnvelopePart
