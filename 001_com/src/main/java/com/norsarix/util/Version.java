package com.norsarix.util;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A class for parsing, saving, and comparing software version and release numbers.
 * <p>
 * The following version number examples are valid inputs:
 * <p>
 * <code>
 * 1<br>
 * 1.0<br>
 * 1.0.9a6<br>
 * 1.1rc3<br>
 * 4.5.2b<br>
 * 2.0.4b2<br>
 * 1.8a2<br>
 * 2.2.1rc1<br>
 * 1.1.1.0.0.0.1<br>
 * 1.0.0.2.4.5.6.3<br>
 * 2.2.9.0.0.7.9.6b5
 * </code>
 * <p>
 * This class yields mathematical-like versioning and comparison.
 * For example: <code>1.1.5 &lt; 1.2 &lt; 1.2.1</code>
 * <p>
 * You can equate major or minor versions.
 * For example, <code>1.1 == 1.1.2 == 1.1.2.4</code>,
 * but <code>1.1 &lt; 1.1.2 &lt; 1.1.2.4</code>, and <code>1.1 &gt; 1.1b1 &gt; 1.1a0</code>.
 * <p>
 * Note that this class is thread safe.
 * <p>
 * Some examples:<blockquote><code>
 * new Version("1.2.3").compareTo(new int[] { 1, 0, 0 }) > 1<br>
 * new Version("2.1.1") < new Version("2.2")<br>
 * new Version("1") > new Version("0.9.9.9.9.9a99")<br>
 * new Version("$Revision: 1.41 $", 0, Version.FLAG_CVS_KEYWORD)<br>
 * </code></blockquote>
 * <p>
 * <b>NOTE:</b>
 * <p>
 * Reserve the <code>alpha</code> level for <i>internal</i> development.
 * <code>betas</code> should never have alpha bugs,
 * <code>Release Candidates</code> should never have beta bugs,
 * etc.
 */
public class Version implements Comparable, Serializable
{

  /** This class's identity */
  private static final String ident =
      "$Id: Version.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";


  /** Version level: development level. */
  public final static byte LEVEL_DEVELOPMENT = 0;
  /** Version level: alpha level. */
  public final static byte LEVEL_ALPHA = 1;
  /** Version level: beta level. */
  public final static byte LEVEL_BETA = 2;
  /** Version level: Release Candidate level. */
  public final static byte LEVEL_RELEASE_CANDIDATE = 3;
  /** Version level: release level. */
  public final static byte LEVEL_RELEASE = 4;

  /**
   * Indexed by the LEVEL_ constants, so the order must match their values. The release entry is
   * empty and last; the suffix loop stops before it, since an empty string would match anywhere.
   */
  private final static String[] LEVELS_AS_TEXT
  = { "d", "a", "b", "rc", "" };

  /** Used by some methods to signify the build number is N/A. */
  public static final int BUILD_NONE = -1;

  /** Flag to tell parser to try looking for simple version numbers. */
  public final static int FLAG_VERSION = 1;
  /**
   * Flag to tell parser to look for <code>$Header$</code>,
   * <code>$Id$</code> or <code>$Revision$</code> keywords.
   */
  public final static int FLAG_CVS_KEYWORD = 1 << 1;
  /**
   * Flag to tell parser to search for the <i>first</i>
   * version number in the string.
   */
  public final static int FLAG_SEARCH = 1 << 2;
  /**
   * Flag to tell parser to allow underscores as
   * version number separators.
   */
  public final static int FLAG_ALLOW_UNDERSCORES = 1 << 3;
  /**
   * Flag to tell parser to allow the <i>alpha</i>, <i>beta</i>,
   * etc. tags to be parsed.
   */
  public final static int FLAG_ALLOW_LEVEL = 1 << 4;
  /** Parser defaults. */
  public final static int FLAG_DEFAULT =
      FLAG_VERSION | FLAG_ALLOW_LEVEL;


  /**
   * The maximum number of elements to be parsed out of
   * a simple version string.
   */
  public static final int MAXIMUM_ELEMENTS = 8;


  // The version number.
  private int[] version = null;  // Default is empty.
  /**
   * A null version keeps these defaults: release level and no build.
   */
  private byte level = LEVEL_RELEASE;
  private int build = BUILD_NONE;  // Default is N/A.

  // Cache for hashCode().
  private int hashCache = 0;



  /**
   * Parses and saves the version number from the given
   * string with the following parse flags:
   * {@link #FLAG_VERSION Version} | {@link #FLAG_ALLOW_LEVEL AllowLevel}.
   * @param version the version <code>String</code> to parse.
   * @throws VersionParseException if the <code>String</code>
   *   couldn't be parsed.
   */
  public Version(String version)
  {
    // Default flags read a plain version with level suffixes. They do not search, read CVS
    // keywords or accept underscore separators.
    this(version, 0, FLAG_DEFAULT);
  }


  /**
   * Parses and saves the version number from the given
   * string with the following parse flags:
   * {@link #FLAG_VERSION Version} | {@link #FLAG_ALLOW_LEVEL AllowLevel}.
   * @param version the version <code>String</code> to parse.
   * @param offset the offset into the <code>String</code>.
   * @throws VersionParseException if the <code>String</code>
   *   couldn't be parsed.
   */
  public Version(String version, int offset)
  {
    this(version, offset, FLAG_DEFAULT);
  }


  /**
   * Parse and save the version number from the given
   * string object, using the given parsing options.
   * <p>
   * <b>NOTE:</b> flags must contain {@link #FLAG_VERSION}
   * and/or {@link #FLAG_CVS_KEYWORD}.  You can increase
   * your chances of successfully parsing a <code>String</code>
   * by combining them, like so:
   * <blockquote><pre>
   * new Version("$Id: Version.java,v 1.2 2008-06-20 23:14:32 devuser Exp $", 0,
   *     Version.FLAG_VERSION | Version.FLAG_CVS_KEYWORD);
   * </pre></blockquote>
   * <p>
   * <u>Parsing big strings</u><br>
   * If you are parsing an unknown <code>String</code> that may
   * contain a version number along with other text, then use
   * {@link #FLAG_SEARCH}.  The Version class will start at
   * the offset and look for the first valid version candidate.
   * <p>
   * For example:
   * <code><pre>
   * new Version("This is the version: 1.4b3...", 0,
   *     Version.FLAG_VERSION | Version.FLAG_SEARCH);
   * new Version("VERSION: 7.6", 0, Version.FLAG_VERSION | Version.FLAG_SEARCH);
   * </pre></code>
   *
   * @param version the version <code>String</code> to parse.
   * @param offset the offset into the <code>String</code>.
   * @param flags the parsing options.
   * @throws VersionParseException if the <code>String</code>
   *   couldn't be parsed.
   */
  public Version(String version, int offset, int flags)
  {
    // offset keeps track of the version's position in the string.
    if (version == null) return;
    // An offset equal to the length gives a null version rather than an error, as a null string
    // does.
    int remaining = version.length() - offset;
    if (remaining == 0) return;
    if (remaining < 0)
      throw new IllegalArgumentException("offset beyond end of string");
    // At least one of the two version types must be requested.
    if ((flags & (FLAG_VERSION | FLAG_CVS_KEYWORD)) == 0)
      throw new IllegalArgumentException("flags doesn't contain version type");

    // With FLAG_SEARCH, the search handles both types itself and the direct attempts below are
    // skipped.
    if ((flags & FLAG_SEARCH) != 0) {
      versionSearch(version, offset, flags);
      return;
    }

    // First try parsing the string as a version string.
    VersionParseException e = null;
    // Fields are assigned only by the final saveVersion of a successful parse, so a failed simple
    // parse leaves nothing behind for the CVS attempt. The exception thrown is the one from the
    // last parser tried.
    if ((flags & FLAG_VERSION) != 0)
      try {
        parseSimpleVersion(version, offset, flags);
        return;
      } catch (VersionParseException exc) { e = exc; }

    // Now try searching for a CVS keyword.
    if ((flags & FLAG_CVS_KEYWORD) != 0)
      try {
        parseCVSVersion(version, offset, flags);
        return;
      } catch (VersionParseException exc) { e = exc; }

    // If all else fails, throw the last exception.
    throw e;
  }


  /**
   * Save the version number from the given <code>int[]</code>.
   * @param r the version number.
   */
  public Version(int[] r)
  {
    saveVersion(r);
  }


  /**
   * Save the version and release numbers from the given
   * <code>int[]</code>.
   * Throws an <code>IllegalArgumentException</code>
   * if the given <code>int[]</code> contains negative
   * elements or the level or build number is invalid.
   * @param r the version number.
   * @param level the release level.
   *   (See {@link #LEVEL_DEVELOPMENT} ...).
   * @param build the build number.
   */
  public Version(int[] r, byte level, int build)
  {
    saveVersion(r, level, build);
  }


  /**
   * Save the version and release numbers from the given
   * <code>int[]</code>.
   * Throws an <code>IllegalArgumentException</code>
   * if the given <code>int[]</code> contains negative elements.
   * @param r the source of the version number.
   * @param offset the offset into the version array.
   * @param length the length of the version array.
   *   -1 means all components after (and inclusive)
   *   offset.
   */
  public Version(int[] r, int offset, int length)
  {
    saveVersion(r, offset, length);
  }


  /**
   * Save the version and release numbers from the given
   * <code>int[]</code>.
   * Throws an <code>IllegalArgumentException</code>
   * if the given <code>int[]</code> contains negative
   * elements or the level or build number is invalid.
   * @param r the source of the version number.
   * @param offset the offset into the version array.
   * @param length the length of the version array.
   *   -1 means all components after (and inclusive)
   *   offset.
   * @param level the release level.
   *   (See {@link #LEVEL_DEVELOPMENT} ...).
   * @param build the build number.
   */
  public Version(int[] r, int offset, int length, byte level, int build)
  {
    saveVersion(r, offset, length, level, build);
  }


  // Parses simple version numbers (ignores CVS tags).
  private void parseSimpleVersion(String v, int offset, int flags)
      throws VersionParseException
  {
    // Ignore empty, null, or <null> strings.
    if ((v == null) || (offset == v.length()) || v.equals(NULL_AS_STRING))
      return;

    final int len = v.length();
    byte level = LEVEL_RELEASE;
    int build = -1;
    ParsePosition p = new ParsePosition(offset);
    NumberFormat f = NumberFormat.getInstance();
    boolean inBuild = false;  // Within the build numbers?
    boolean searching = ((flags & FLAG_SEARCH) != 0);

    // Elements.
    int count = 0;
    // Holds at most MAXIMUM_ELEMENTS components; one more throws, even in search mode.
    int[] el = new int[MAXIMUM_ELEMENTS];

    // Integer-only parsing keeps the formatter from reading a decimal separator and the digits
    // after it as part of one number.
    f.setParseIntegerOnly(true);
    f.setGroupingUsed(false);
    while (p.getIndex() < len)
    {
      // On failure parse returns null and leaves the index unchanged, so i then points at the
      // character that is not a number.
      Number n = f.parse(v, p);
      final int i = p.getIndex();

      if (n == null)
      {
        // In search mode a non-number after a delimiter ends the version: "1.4.x" gives [1, 4].
        if (searching && (count > 0)) break;  // End of the version number.
        else throw new VersionParseException("invalid version number", i);
      }

      // The number after a level suffix is the build, and it ends the parse. Outside search mode
      // it must also end the string: "1.1rc3" gives [1, 1], rc, build 3.
      if (inBuild)
      {
        // Parsed quickly to get to the last number, the build.
        build = n.intValue();
        if (build < 0 || (i != len && !searching))
          throw new VersionParseException("invalid version number", i);

        // We're done.
        break;
      }

      if (count < el.length)
        el[count++] = n.intValue();
      else
        throw new VersionParseException("invalid version number", i);
      if (i == len) break;  // End of string.
      // The index moves past the delimiter before the delimiter is checked; a level suffix resets
      // it below.
      p.setIndex(i + 1);  // +1 to skip the delimiting character.

      // More to parse?
      if (len - i > 1)
      {
        // A trailing delimiter with nothing after it is not a separator, so "1." fails unless
        // searching.
        char c = v.charAt(i);
        if (c == '.' || (c == '_' && (flags & FLAG_ALLOW_UNDERSCORES) != 0))
          continue;
      }

      // Check for a level suffix.
      if ((flags & FLAG_ALLOW_LEVEL) != 0)
        for (level = 0; level < LEVELS_AS_TEXT.length - 1; level++)
        {
          // When nothing matches, the loop leaves level at LEVEL_RELEASE, the index of the empty
          // entry. Without FLAG_ALLOW_LEVEL, level keeps its initial release value.
          String lt = LEVELS_AS_TEXT[level];
          // The suffix must start right after the number. With no build after it, as in "4.5.2b",
          // the loop ends and build stays BUILD_NONE.
          if (v.regionMatches(i, lt, 0, lt.length()))
          {
            // We know the level string parsed out.
            p.setIndex(i + lt.length());
            inBuild = true;
            break;
          }
        }
      if (inBuild) continue;

      // If we're out of cases, finish searching or die.
      if (searching) break;
      else throw new VersionParseException("invalid version number", i);
    }

    // All done.
    saveVersion(el, 0, count, level, build);
  }


  // Moves the offset to the version number and checks
  // for $Header$, $Id$, or $Revision$ at the front of
  // the text.
  private void parseCVSVersion(String v, int offset, int flags)
  {
    // We have to pattern match.
    // Format is: $Header|Id|Revision: 1.1.2.2 $
    int i = offset;
    // The keyword must sit exactly at offset; this method does not search. A keyword that matches
    // but then fails to parse falls through to the exception.
    if (v.charAt(i++) == '$')
      if (v.regionMatches(i, "Header", 0, 6))
      {
        // Header and Id carry a file name before the number, and Revision does not; "$Revision:
        // 1.41 $" gives [1, 41].
        if (parseCVSVersion(v, i + 6, flags, true)) return;
      }
      else if (v.regionMatches(i, "Id", 0, 2))
      {
        if (parseCVSVersion(v, i + 2, flags, true)) return;
      }
      else if (v.regionMatches(i, "Revision", 0, 8))
        if (parseCVSVersion(v, i + 8, flags, false)) return;

    // All done trying!
    throw new VersionParseException("no CVS keyword found", offset);
  }


  // After a CVS keyword is found, this method is called
  // to skip the file name if necessary and create the Version.
  private boolean parseCVSVersion(String v, int offset,
                                  int flags, boolean skip) {
    final int len = v.length();
    // An unexpanded keyword such as "$Id$" counts as success but leaves the version null.
    if (v.charAt(offset) == '$') return true;
    // The keyword must be followed by ": ", and stop is the index just after it.
    int stop = offset + 2;
    if ((stop > len) ||
        !v.regionMatches(stop - 2, ": ", 0, 2))
      return false;
    // The file name runs up to the next space; with no space there is no match.
    if (skip)
    {
      // Scan past the File name (ends with a space).
      if ((stop = v.indexOf(' ', stop)) == -1) return false;
      ++stop;  // Set index to char right after space.
    }

    // Search mode lets the parse stop at the space after the number instead of failing on the rest
    // of the keyword text.
    parseSimpleVersion(v, stop, flags | Version.FLAG_SEARCH);
    return true;
  }


  // Looks for the first position from the offset that parses
  // as a simple version, or else as a $ keyword.
  private void versionSearch(String v, int offset, int flags)
  {
    int startIndex = offset;
    final int len = v.length();

    // Tries each index from offset in turn, and the first position that parses wins. When
    // FLAG_VERSION is set, only simple versions are tried here, never CVS keywords.
    for (int i = startIndex; i < len; i++)
    {
      if ((flags & FLAG_VERSION) != 0)
      {
        try
        {
          // Try parsing at this point.
          parseSimpleVersion(v, i, flags);
          return;
        } catch (VersionParseException vpe) {}
      }
      else if ((flags & FLAG_CVS_KEYWORD) != 0)
      {
        try
        {
          // Try to parse a CVS keyword.
          // First, find a $ sign.
          if ((i = v.indexOf('$', i)) == -1) break;
          parseCVSVersion(v, i, flags);
          return;
        } catch (VersionParseException vpe) {}
      }
    }

    // Tried searching and parsing and found nothing.
    throw new VersionParseException("no version number found", offset);
  }


  // Save the release number.
  // Throws an exception if it has negative elements.
  private void saveVersion(int[] r)
  {
    saveVersion(r, 0, -1, LEVEL_RELEASE, BUILD_NONE);
  }


  /**
   * Save a new version number.
   * For a more finite version specifier (to include the
   * release level and build number, see
   * {@link #saveVersion(int[],int,int,byte,int)}.
   * Throws an <code>IllegalArgumentException</code> if the
   * parameter contains a <i>negative</i> number.
   * @param r the version number.
   * @param offset the offset into the version number.
   * @param length the length of the version number.
   */
  private void saveVersion(int[] r, int offset, int length)
  {
    saveVersion(r, offset, length, LEVEL_RELEASE, BUILD_NONE);
  }


  /**
   * Save a new version number.
   * @param r the source of the version number.
   * @param level the release level.
   *   (See {@link #LEVEL_DEVELOPMENT} ...).
   * @param build the build number.
   */
  private void saveVersion(int[] r, byte level, int build)
  {
    saveVersion(r, 0, -1, level, build);
  }


  /**
   * Save a new version number.
   * Throws an <code>IllegalArgumentException</code> if the
   * parameter contains a <i>negative</i> number.
   * @param r the source of the version number.
   * @param offset the offset into the version array.
   * @param length the length of the version array.
   *   -1 means all components after (and inclusive)
   *   offset.
   * @param level the release level.
   *   (See {@link #LEVEL_DEVELOPMENT} ...).
   * @param build the build number.
   */
  private void saveVersion(int[] r, int offset, int length,
                           byte level, int build)
  {
    // A null array leaves the version null, the same as NULL.
    if (r == null) return;

    // A negative offset counts back from the end: offset -2 on a five-element array starts at
    // index 3.
    if (offset < 0)
      offset += r.length;

    // length = -1 means offset -> end of string.
    if (length == -1) length = r.length - offset;
    // An empty range also leaves a null version.
    if (length == 0) return;

    // All checks run before any field is set, so a rejected input leaves the object unchanged.
    for (int i = offset; i < offset + length; i++)
    {
      if (r[i] < 0)
        throw new IllegalArgumentException("version component " +
                                           i + " is negative");
    }

    if (level < 0 || level >= LEVELS_AS_TEXT.length)
      throw new IllegalArgumentException("unknown level");

    // Unspecified build numbers are permitted to make
    // equivalent comparison easier.
    if (build < 0 && build != BUILD_NONE)
      throw new IllegalArgumentException("build number is negative");

    // Save the new release numbers.
    version = new int[length];
    // The copy keeps later changes to the caller's array from reaching this Version.
    System.arraycopy(r, offset, version, 0, length);

    // Parsed okay.  Save the other components.
    this.level = level;
    this.build = build;
  }


  /**
   * Generates a hash code for this version object.
   * @return the hash code.
   */
  @Override
  public int hashCode()
  {
    // Zero marks "not computed", so a hash that really is 0 is recomputed on each call. Fields
    // never change after construction, so threads racing here store the same value. The hash
    // covers exactly what the full compareTo checks, which keeps it consistent with equals.
    if (hashCache == 0)
    {
      int code = -1520777620;

      final int[] tv = version;
      code = 23 * code + level;
      code = 23 * code + build;
      final int l = (tv == null) ? 0 : tv.length;
      for (int i = 0; i < l; i++)
        code = 23 * code + tv[i];

      hashCache = code;
    }

    return hashCache;
  }


  /**
   * Checks the equality of this <code>Version</code> and a <code>Object</code>.
   * @return true iff the number components, level and build are the same.
   */
  @Override
  public boolean equals(Object v)
  {
    // Any non-Version, including null, is unequal.
    return v instanceof Version ? compareTo((Version) v) == 0 : false;
  }


  /**
   * Checks the equality of this <code>Version</code> and an <code>Object</code>.
   * @return true iff the number components up to the given
   *   index are the same.
   */
  public boolean equals(Object v, int i)
  {
    // Compares only the first i components; see compareTo(Version, int).
    return v instanceof Version ? compareTo((Version) v, i) == 0 : false;
  }


  /** Checks the equality of this <code>Version</code> and another. */
  public boolean equals(Version v)
  {
    return compareTo(v) == 0;
  }


  /**
   * Checks the equality of this <code>Version</code>
   * and another, up until the given index.
   */
  public boolean equals(Version v, int i)
  {
    return compareTo(v, i) == 0;
  }


  /** Checks the equality of this <code>Version</code> and a <code>int[]</code>. */
  public boolean equals(int[] r)
  {
    return compareTo(r) == 0;
  }


  /** Checks the equality of this <code>Version</code> and a <code>int[]</code>. */
  public boolean equals(int[] r, int i)
  {
    return compareTo(r, i) == 0;
  }


  /** Checks the equality of this <code>Version</code> and the parameters. */
  public boolean equals(int[] r, byte level, int build)
  {
    return compareTo(r, level, build) == 0;
  }


  /**
   * Checks the equality of this <code>Version</code> and
   * the parameters, up until the given index.
   * @return true iff they are equal.
   */
  public boolean equals(int[] r, int i, byte level, int build)
  {
    return compareTo(r, i, level, build) == 0;
  }


  /**
   * Checks the equality of this <code>Version</code> and
   * a <code>Version</code>.
   * @return  0  iff this <code>Version</code> equals the other.
   *         positive  iff this <code>Version</code> is newer.
   *         negative  iff this <code>Version</code> is older.
   */
  @Override
  public int compareTo(Object version)
  {
    return compareTo((Version) version);
  }


  /**
   * Checks the equality of this <code>Version</code> and
   * an <code>Object</code>, up until the given index.
   * @return  0  iff this <code>Version</code> equals the other.
   *         positive  iff this <code>Version</code> is newer.
   *         negative  iff this <code>Version</code> is older.
   */
  public int compareTo(Object version, int stop)
  {
    return compareTo((Version) version, stop);
  }


  /**
   * Checks the equality of this <code>Version</code> and
   * a <code>Version</code>.
   * @return  0  iff this <code>Version</code> equals the other.
   *         positive  iff this <code>Version</code> is newer.
   *         negative  iff this <code>Version</code> is older.
   */
  public int compareTo(Version r)
  {
    // Full comparison goes in order: components, then more components is newer, then level, then
    // build. A missing build (-1) is older than any build, so 1.1b is older than 1.1b2.
    return compareTo(r, -1);
  }


  /**
   * Checks the equality of this <code>Version</code> and
   * a <code>Version</code>, up until the given index.
   * @return  0  iff this <code>Version</code> equals the other.
   *         positive  iff this <code>Version</code> is newer.
   *         negative  iff this <code>Version</code> is older.
   */
  public int compareTo(Version r, int stop)
  {
    // Null equality.
    int[] tv = version;
    int[] av = r.version;
    // A null version sorts before any non-null one, and two null versions are equal.
    if (tv == null) return (av == null) ? 0 : -1;
    if (av == null) return 1;

    // The following code acts sort of like String.compare.
    final int tlen = tv.length;
    // Components are never negative, so their difference cannot overflow.
    final int alen = av.length;
    int len = (tlen < alen) ? tlen : alen;
    // A positive stop caps the number of components compared. Stop 0 compares only the common
    // prefix, so 1.1 equals 1.1.2. A negative stop goes on to length, level and build. A stop past
    // the shorter length also goes on, so stop 5 still finds 1.1 older than 1.1.2.
    if (len > stop && stop > 0) len = stop;

    // Traverse the version numbers of each Version,
    // one after another, until you hit a difference.
    for (int i = 0; i < len; i++)
      if (tv[i] != av[i])
        return tv[i] - av[i];

    // If equal up until stop or end, equate.
    // (stop is the maximum length to compare.)
    if (len >= stop && stop >= 0) return 0;

    // Longest, latest, newest version.
    if (tlen != alen) return tlen - alen;

    // (1.0.0d < 1.0.0a1 < 1.0.0b < 1.0.0rc1 < 1.0.0)
    // Check the release levels.
    if (level != r.level) return level - r.level;

    // Finally, check the build numbers.
    return build - r.build;
  }


  /** Checks the equality of this <code>Version</code> and a <code>int[]</code>. */
  public int compareTo(int[] r)
  {
    // The array is checked as by the constructor: null compares as a null version, and negative
    // components throw.
    return compareTo(new Version(r));
  }


  /** Checks the equality of this <code>Version</code> and a <code>int[]</code>. */
  public int compareTo(int[] r, int stop)
  {
    return compareTo(new Version(r), stop);
  }


  /** Checks the equality of this <code>Version</code> and the parameters. */
  public int compareTo(int[] r, byte level, int build)
  {
    return compareTo(new Version(r, level, build));
  }


  /**
   * Checks the equality of this <code>Version</code> and
   * <code>int[]</code>, up until the given index.
   * @return  0  iff this <code>Version</code> equals the other.
   *         positive  iff this <code>Version</code> is newer.
   *         negative  iff this <code>Version</code> is older.
   */
  public int compareTo(int[] r, int stop, byte level, int build)
  {
    // Level and build are checked as by the constructor, which throws on bad values.
    return compareTo(new Version(r, level, build), stop);
  }


  /** Is this a <code>null</code> version number?  */
  public boolean isNull()
  {
    return version == null;
  }


  /** Convert the version to a double-precision float. */
  public double toDouble()
  {
    final int[] v = version;
    if (v == null) return Double.NaN;

    // Only the first two components count; level and build are dropped. The minor part is shifted
    // below 1 digit by digit: 41 gives 0.41, and 10 gives 0.1, the same as 1.
    double d = v[0];  // Major level.
    if (v.length > 1)  // Minor levels add in.
    {
      double fraction = v[1];
      // Scale the fraction down to a valid decimal place.
      while (fraction >= 1.0) fraction = fraction / 10.0;
      d += fraction;
    }

    return d;
  }


  /** Convert this <code>Version</code> to a <code>String</code>. */
  @Override
  public String toString()
  {
    final int[] v = version;
    // The parser treats "<null>" as empty, so this text reads back as a null version.
    if (v == null) return NULL_AS_STRING;  // <null>
    StringBuffer b = new StringBuffer(Integer.toString(v[0]));
    final int len = v.length;
    for (int i = 1; i < len; i++)
      b.append("." + v[i]);

    // Check for any alpha, beta, etc....
    if (level != LEVEL_RELEASE)
    {
      // A build is printed only after a level suffix, so a build on a release-level version is not
      // shown. "1.1rc3" round-trips.
      b.append(LEVELS_AS_TEXT[level]);
      if (build != BUILD_NONE)
        b.append(build);
    }

    return b.toString();
  }



  // Null property.
  private static final String NULL_AS_STRING = "<null>";
  /**
   * Built from a null array, so isNull() is true.
   */
  public static final Version NULL = new Version((int[]) null);

}
