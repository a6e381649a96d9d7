package com.norsarix.evp;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

// A cache of Envelope objects, so that envelopes don't have to be
// constructed again for every request.
//
// It is intended that memory usage be bounded by the use of a temporary set
// in addition to the permanent set

public class EnvelopeCache {

	public static final String Ident =
		"$Id: EnvelopeCache.java,v 1.2 2008-06-20 23:14:31 devuser Exp $";

	private EnvelopeCache() {
		// avoid instantiation
	}

	// by default, up to four temporary envelopes will be held in cache
	private static final int DEFAULT_MAX_TEMP_SIZE = 4;

	// containers are synchronized at the appropriate levels

	private static Map/*<String,Envelope>*/ permMap = new HashMap();
	// LRU cache of temporary envelopes
	private static Map/*<String,Envelope>*/ tempMap = new HashMap();
	// keys of the temporary set, most recently used first
	private static LinkedList /*String*/ tempOrder = new LinkedList();

	/**
	 * Kept at 1 or more by setMaxTempSize, so the trim in addEnvelope never goes below an empty
	 * list.
	 */
	private static int maxTempSize = DEFAULT_MAX_TEMP_SIZE;

	public static synchronized int getCount(boolean perm) {
		return perm?permMap.size():tempMap.size();
	}

	/**
	 * Temporary keys come back most recently used first, and permanent keys in hash order. The
	 * array is sized under the same lock, so it is filled exactly.
	 */
	public static synchronized String[] getEntries(boolean perm) {
		String[] entries = new String[getCount(perm)];
		return (String[])(perm?(permMap.keySet().toArray(entries)):
							 (tempOrder.toArray(entries)));
	}

	public static int getMaxTempSize() {
		return maxTempSize;
	}

	/**
	 * Values below 1 are rejected because addEnvelope trims to maxTempSize - 1 before inserting.
	 * At 0 that trim would try to remove from an empty list.
	 */
	public static synchronized void setMaxTempSize(int mTS) {
		if (mTS < 1) {
			throw new IllegalArgumentException(
				"maximum number of temporary envelopes must be positive");
		}

		maxTempSize = mTS;

		// Shrinking takes effect at once by dropping the least recently used entries; going from 4
		// down to 2 drops the two oldest.
		expireEnvelopes(0);
	}

	// library path passed to every newly constructed Envelope
	private static File defaultLibraryPath = null;

	public static File getDefaultLibraryPath() {
		return defaultLibraryPath;
	}

	/**
	 * This path is read only when a new Envelope is constructed, so envelopes already cached keep
	 * the path they were built with.
	 */
	public static void setDefaultLibraryPath(File path) {
		defaultLibraryPath = path;
	}

	/**
	 * The shorter overloads fill in perm true, no template engine name, no encoding,
	 * TYPE_MANDATORY and refresh true for any argument they leave out.
	 */
	public static Envelope getEnvelope(String dir)
		throws Exception {
		return getEnvelope(true, dir, null, null, EnvelopePart.TYPE_MANDATORY,
						   true);
	}

	public static Envelope getEnvelope(boolean perm, String dir)
		throws Exception {
		return getEnvelope(perm, dir, null, null, EnvelopePart.TYPE_MANDATORY,
						   true);
	}

	public static Envelope getEnvelope(String dir, int required)
		throws Exception {
		return getEnvelope(true, dir, null, null, required, true);
	}

	public static Envelope getEnvelope(boolean perm, String dir,
									   int required)
		throws Exception {
		return getEnvelope(perm, dir, null, null, required, true);
	}

	public static Envelope getEnvelope(String dir, boolean refresh)
		throws Exception {
		return getEnvelope(true, dir, null, null, EnvelopePart.TYPE_MANDATORY,
						   refresh);
	}

	public static Envelope getEnvelope(boolean perm, String dir,
									   boolean refresh)
		throws Exception {
		return getEnvelope(perm, dir, null, null, EnvelopePart.TYPE_MANDATORY,
						   refresh);
	}

	public static Envelope getEnvelope(String dir, int required,
									   boolean refresh)
		throws Exception {
		return getEnvelope(true, dir, null, null, required, refresh);
	}

	public static Envelope getEnvelope(boolean perm, String dir, int required,
									   boolean refresh)
		throws Exception {
		return getEnvelope(perm, dir, null, null, required, refresh);
	}

	public static Envelope getEnvelope(String dir, String TEName)
		throws Exception {
		return getEnvelope(true, dir, TEName, null, EnvelopePart.TYPE_MANDATORY,
						   true);
	}

	public static Envelope getEnvelope(boolean perm, String dir,
									   String TEName)
		throws Exception {
		return getEnvelope(perm, dir, TEName, null, EnvelopePart.TYPE_MANDATORY,
						   true);
	}

	public static Envelope getEnvelope(String dir, String TEName, int required)
		throws Exception {
		return getEnvelope(true, dir, TEName, null, required, true);
	}

	public static Envelope getEnvelope(boolean perm, String dir, String TEName,
									   int required)
		throws Exception {
		return getEnvelope(perm, dir, TEName, null, required, true);
	}

	public static Envelope getEnvelope(String dir, String TEName,
									   boolean refresh)
		throws Exception {
		return getEnvelope(true, dir, TEName, null, EnvelopePart.TYPE_MANDATORY,
						   refresh);
	}

	public static Envelope getEnvelope(boolean perm, String dir, String TEName,
									   boolean refresh)
		throws Exception {
		return getEnvelope(perm, dir, TEName, null, EnvelopePart.TYPE_MANDATORY,
						   refresh);
	}

	public static Envelope getEnvelope(String dir, String TEName, int required,
									   boolean refresh)
		throws Exception {
		return getEnvelope(true, dir, TEName, null, required, refresh);
	}

	public static Envelope getEnvelope(boolean perm, String dir, String TEName,
									   int required, boolean refresh)
		throws Exception {
		return getEnvelope(perm, dir, TEName, null, required, refresh);
	}

	public static Envelope getEnvelope(String dir, String TEName,
									   String encoding)
		throws Exception {
		return getEnvelope(true, dir, TEName, encoding,
						   EnvelopePart.TYPE_MANDATORY, true);
	}

	public static Envelope getEnvelope(boolean perm, String dir, String TEName,
									   String encoding)
		throws Exception {
		return getEnvelope(perm, dir, TEName, encoding,
						   EnvelopePart.TYPE_MANDATORY, true);
	}

	public static Envelope getEnvelope(String dir, String TEName,
									   String encoding, int required)
		throws Exception {
		return getEnvelope(true, dir, TEName, encoding, required, true);
	}

	public static Envelope getEnvelope(boolean perm, String dir, String TEName,
									   String encoding, int required)
		throws Exception {
		return getEnvelope(perm, dir, TEName, encoding, required, true);
	}

	public static Envelope getEnvelope(String dir, String TEName,
									   String encoding,
									   boolean refresh)
		throws Exception {
		return getEnvelope(true, dir, TEName, encoding,
						   EnvelopePart.TYPE_MANDATORY, refresh);
	}

	public static Envelope getEnvelope(boolean perm, String dir, String TEName,
									   String encoding,
									   boolean refresh)
		throws Exception {
		return getEnvelope(perm, dir, TEName, encoding,
						   EnvelopePart.TYPE_MANDATORY, refresh);
	}

	public static Envelope getEnvelope(String dir, String TEName,
									   String encoding, int required,
									   boolean refresh)
		throws Exception {
		return getEnvelope(true, dir, TEName, encoding, required, refresh);
	}

	/**
	 * The cache key is dir exactly as passed, so two spellings of one directory make two entries.
	 * On a hit, TEName, encoding and refresh are ignored and only the required parts are checked.
	 * If the Envelope constructor throws, nothing is cached.
	 */
	public static synchronized Envelope getEnvelope(boolean perm, String dir,
													String TEName,
													String encoding,
													int required,
													boolean refresh)
		throws Exception {
		// check caches to find envelope, move it if necessary to keep in
		// line with internal LRU policy
		Envelope e = findEnvelope(dir, perm);

		// envelope not found, so try to construct one
		if (e == null) {
			// if perm is true the envelope is kept in the permanent set,
			// otherwise it goes in the temporary set
			e = addEnvelope(dir, perm,
							new Envelope(dir, TEName, encoding, required,
										 defaultLibraryPath, refresh));
		} else if (!e.checkBasis(required)) {
			// A cached envelope with fewer parts than now required is rejected rather than
			// rebuilt, and it stays in the cache.
			throw new IllegalArgumentException(dir +
											   " doesn't contain the required set of envelope parts");
		}

		return e;
	}

	// wrapper function to enable caching based on canonical representation of
	// profile name
	public static Envelope getEnvelope(boolean perm, EnvelopeProfile profile)
		throws Exception {
		return getEnvelope(perm, profile, true);
	}

	/**
	 * The first lookup is by profile name. A directory profile is then cached under its path, not
	 * its name, so a later call goes through the path lookup again. Any IllegalArgumentException
	 * from that attempt, including a cached envelope missing mandatory parts, falls back to
	 * building from the profile itself, cached under the profile name. The nested getEnvelope call
	 * re-enters the same class lock.
	 */
	public static synchronized Envelope getEnvelope(boolean perm,
													EnvelopeProfile profile,
													boolean refresh)
		throws Exception {
		// check caches to find envelope, move it if necessary to keep in
		// line with internal LRU policy
		Envelope e = findEnvelope(profile.getName(), perm);

		if (e == null) {
			File f = profile.getFile();

			// if the file exists and is in a directory, try to construct an
			// envelope from the parts inside
			if (f.isDirectory()) {
				try {
					e = getEnvelope(perm, f.getPath(),
									profile.getTEName(), profile.getEncoding(),
									EnvelopePart.TYPE_MANDATORY, refresh);
				} catch (IllegalArgumentException soe) {
					// ignore
				}
			}
		}

		// envelope not found, so try to construct one from the profile
		if (e == null) {
			e = addEnvelope(profile.getName(), perm,
							new Envelope(profile, defaultLibraryPath, refresh));
		}

		return e;
	}

	/**
	 * The move flag is the caller's perm. True promotes a temporary hit into the permanent set,
	 * and false only marks it most recently used. Permanent entries are checked first and are
	 * never demoted.
	 */
	private static Envelope findEnvelope(String dir, boolean move) {
		// attempt to find envelope in permanent set of items
		Object/*null or Envelope*/ e = permMap.get(dir);

		if (e != null) {
			// is in permanent set, return
			return (Envelope)e;
		}

		// attempt to find envelope in temporary set of items
		e = tempMap.get(dir);

		if (e == null) {
			// envelope not found in name map, return
			return null;
		}

		// remove the key from the list to put it at the most recently used
		int i = tempOrder.indexOf(dir);

		// is it found in the list?
		if (i >= 0) {
			// remove it unless it's already at the front and stays in the
			// temporary set
			if ((i > 0) || move) {
				// At index 0 without promotion the key is already first, so the list is left
				// alone.
				tempOrder.remove(i);
			}

			// not moving, so put it back at the front of the list
			if ((i > 0) && !move) {
				tempOrder.addFirst(dir);
			}
		}

		// The key has already left tempOrder above, so dropping it from tempMap keeps both
		// temporary containers holding the same keys.
		if (move) {
			// removing entry from temp map and add to permanent map
			tempMap.remove(dir);
			permMap.put(dir, e);
		}

		return (Envelope)e;
	}

	private static Envelope addEnvelope(String dir, boolean perm,
										Envelope e) {
		if (perm) {
			// adding entry to permanent map
			permMap.put(dir, e);
		} else {
			// adding entry to temporary map and list, possibly expiring an
			// existing entry

			// make room for new entry
			expireEnvelopes(1);

			// Trimming to one below the limit first leaves room: with limit 4 and 4 entries, the
			// oldest goes and the new key makes 4 again.
			tempMap.put(dir, e);
			tempOrder.addFirst(dir);
		}

		return e;
	}

    // remove the least recently used entries from the map
	private synchronized static void expireEnvelopes(int save) {
		// expire the least recently used envelopes, making room for
		// an entry if necessary
		int maxSize = maxTempSize - save;
		while (tempOrder.size() > maxSize) {
			// Removing from list and map together keeps tempOrder and tempMap in step.
			tempMap.remove(tempOrder.removeLast());
		}
	}

}
