/*
 * Turns a fixed build-information string into static version data when the class initializes, and
 * serves it through getters, formatted strings and a small command-line entry point. The static
 * block runs parseBuildInfo, which fills the project name, build number, build time and the two
 * product Version fields. The getters read those fields, and the full-version methods join them
 * with the release build number inside parentheses. Two of the full-version methods store their
 * first result and return it on every later call, so anything that shapes the output, such as the
 * default locale, must be set before that first call.
 */
package com.norsarix.sdk;

import com.norsarix.util.StringConversion;
import com.norsarix.util.Version;
import com.norsarix.util.VersionParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Versions {

    public static final String Ident = "$Id: Versions.java,v 1.7116 2016-03-24 16:16:13 rroe Exp $";
    /**
     * Falls back to "000" when BuildTimeVariables reports no number, so getRelengBuildNumber never
     * returns null and the full product version ends with a release build entry whenever its
     * parenthesized part is written.
     */
    private static String     relengBuildNumber = (BuildTimeVariables.RELENG_BUILD_NUMBER == null) ? "000"
                                                    : BuildTimeVariables.RELENG_BUILD_NUMBER;
    /**
     * Comma-separated key = value pairs read once by parseBuildInfo; keys must match the names
     * tested there exactly after trimming, and any other key is ignored.
     */
    static private final String buildInfo = "$BuildInfo: build system version = , project name = , build number = 8730, build time = 2018-02-17 09:00:00, version = 5.3.4, SDK version = 7.1.3 $";
    /**
     * These fields must stay declared above the static block: static initializers run in text
     * order, so an "= null" initializer placed after the block would overwrite what parseBuildInfo
     * stored. Each stays at its initial value if its entry is missing or fails to parse.
     */
    public static Version POSTX_ENTERPRISE = null;
    public static Version POSTX_SDK = null;
    static private String buildSystemVersion = null;
    static private String projectName = null;
    static private int buildNumber = 0;
    /**
     * Stays null when the build time entry cannot be parsed, which getBuildTime(DateFormat)
     * reports as null.
     */
    static private Date buildTime = null;

    static {
        // Runs after the fields above have their initial values and before JVM and the cached
        // strings below are initialized.
        parseBuildInfo(buildInfo);
    }

    /**
     * Built from the running JVM's java.version property.
     */
    public static final Version JVM = new Version(System.getProperty("java.version"), 0, 13);

    /**
     * Joins the items inside the parentheses of every full version string, for example between the
     * project name and the build number.
     */
    private static final String FULL_VERSION_SEP = "; ";

    /**
     * Filled on the first getPostXVersion(true) call and returned unchanged afterwards;
     * fullSDKVersion plays the same role for getPostXSDKVersion(true).
     */
    private static String fullVersion = null;
    private static String fullVersionWithFormattedDate = null;
    private static String fullSDKVersion = null;

    /**
     * Strips the prefix, splits on commas, then splits each remaining entry on "=" and trims both
     * halves before matching the key. An empty project name value is replaced by "Root", and
     * "build number = 8730" becomes the int 8730. Every parse failure is swallowed and leaves that
     * field at its initial value, so class initialization does not fail on bad build data.
     */
    static private void parseBuildInfo(String info) {
        /*
         * Parse a string of the form:
         * $BuildInfo: key = value, key = value, ... $
         * The first entry is skipped.
         */
        final String prefix = "$BuildInfo: ";
        String[] entries, fields;
        int i, l;

        // Only a leading prefix is removed; input without it is parsed as it is.
        if (info.startsWith(prefix))
            info = info.substring(prefix.length());

        entries = StringConversion.split(info, ",");
        // Starts at index 1, so with this buildInfo the "build system version" pair is never read
        // and buildSystemVersion keeps null.
        for (i = 1, l = entries.length; i < l; i++) {
            fields = StringConversion.split(entries[i], "=");
            // Trimming lets " build number " match the key "build number" and lets " 8730" parse
            // as 8730 despite the spaces around "=".
            fields[0] = fields[0].trim();
            fields[1] = fields[1].trim();
            if (fields[0].equals("build system version")) {
                buildSystemVersion = fields[1];
            } else if (fields[0].equals("project name")) {
                if (fields[1].length() == 0)
                    projectName = "Root";
                else
                    projectName = fields[1];
            } else if (fields[0].equals("build number")) {
                try {
                    // A non-numeric value leaves buildNumber at 0, which the full-version methods
                    // treat as absent.
                    buildNumber = Integer.parseInt(fields[1]);
                } catch (NumberFormatException e) {

                }
            } else if (fields[0].equals("build time")) {
                try {
                    // The pattern has no zone, so the time is read in the JVM default time zone at
                    // class load.
                    DateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    buildTime = parser.parse(fields[1]);
                } catch (ParseException e) {

                }
            } else if (fields[0].equals("version")) {
                try {
                    POSTX_ENTERPRISE = new Version(fields[1], 0, 21);
                } catch (VersionParseException e) {

                }
            } else if (fields[0].equals("SDK version")) {
                try {
                    POSTX_SDK = new Version(fields[1], 0, 21);
                } catch (VersionParseException e) {

                }
            }
        }
    }

    /**
     * This is a class with only static methods so there should be no public constructors.
     */
    private Versions() {
        // empty
    }

    /**
     * Returns POSTX_ENTERPRISE version.
     *
     * @return POSTX_ENTERPRISE Version object for this PostX release
     */
    static public Version getPostXVersion() {
        return POSTX_ENTERPRISE;
    }

    /**
     * Returns the PostX version, optionally with build details.
     *
     * @param full true to append additional information
     *
     * @return PostX version
     */
    static public String getPostXVersion(boolean full) {
        String sep = "";
        String f, r, d;
        StringBuffer buf;
        int n;

        // Without details, only the product version is returned, and nothing is cached.
        if (full == false)
            return POSTX_ENTERPRISE.toString();

        // Once built, the string is reused, so later changes to the default locale do not alter
        // the date shown.
        if (fullVersion != null)
            return fullVersion;

        buf = new StringBuffer(POSTX_ENTERPRISE.toString());
        // Formats the build time in the default locale's medium date and time style; this is null
        // when no build time was parsed, which drops the date item.
        d = getBuildTime(DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM));
        f = projectName;
        r = getRelengBuildNumber();
        n =  getBuildNumber();

        // The parentheses are written only if at least one of project name, build number or date
        // is present; the release build number alone does not open them.
        if (f != null || n > 0 || d != null) {
            buf.append(" (");

            // sep starts empty and becomes "; " after the first item, so items are joined without
            // a leading separator. Example: project "Root", build 8730, date D and release number
            // "000" give "<version> (Root; 8730; D; 000)".
            if (f != null) {
                buf.append(f);
                sep = FULL_VERSION_SEP;
            }

            if (n > 0) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(n);
            }

            if (d != null) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(d);
            }

            if (r != null) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(r);
            }
            buf.append(")");
        }

        fullVersion = buf.toString();
        return fullVersion;
    }

    /**
     * Returns the PostX version, optionally with build details.
     *
     * @param full true to append additional information
     * @param timeZone is the time zone for display of time.
     * @param time24Hrs is "12" to display a 12-hour clock, otherwise 24 hours are used
     *
     * @return POSTX_ENTERPRISE version
     */
    static public String getPostXVersion(boolean full, String timeZone, String time24Hrs) {
        String sep = "";
        String f, r, d;
        StringBuffer buf;
        int n;

        // Same layout as getPostXVersion(boolean), but built fresh on every call and never cached,
        // so each caller gets its own zone and clock style.
        if (!full)
            return POSTX_ENTERPRISE.toString();

        buf = new StringBuffer(POSTX_ENTERPRISE.toString());
        // Formats buildTime directly with a new formatter from getDateFormatter rather than
        // through getBuildTime(DateFormat).
        d = getDateFormatter(timeZone, time24Hrs).format(buildTime);
        f = projectName;
        r = getRelengBuildNumber();
        n =  getBuildNumber();

        if (f != null || n > 0 || d != null) {
            buf.append(" (");

            if (f != null) {
                buf.append(f);
                sep = FULL_VERSION_SEP;
            }

            if (n > 0) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(n);
            }

            if (d != null) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(d);
            }

            if (r != null) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(r);
            }
            buf.append(")");
        }

        return buf.toString();
    }

    /**
     * Returns PostX SDK version.
     *
     * @return PostX SDK version
     */
    static public Version getPostXSDKVersion() {
        return POSTX_SDK;
    }

    /**
     * Returns full SDK version.
     *
     * @param full true to append additional information
     *
     * @return SDK version
     */
    static public String getPostXSDKVersion(boolean full) {
        String sep = "";
        String f, d;
        StringBuffer buf;
        int n;

        // SDK counterpart of getPostXVersion(boolean); nothing is cached without details.
        if (full == false)
            return POSTX_SDK.toString();

        if (fullSDKVersion != null)
            return fullSDKVersion;

        // Same join as the product version but without the release build number, for example "<sdk
        // version> (Root; 8730; D)".
        buf = new StringBuffer(POSTX_SDK.toString());
        d = getBuildTime(DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM));
        f = projectName;
        n =  getBuildNumber();

        if (f != null || n > 0 || d != null) {
            buf.append(" (");

            if (f != null) {
                buf.append(f);
                sep = FULL_VERSION_SEP;
            }

            if (n > 0) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(n);
            }

            if (d != null) {
                buf.append(sep); sep = FULL_VERSION_SEP;
                buf.append(d);
            }

            buf.append(")");
        }

        // Cached separately from fullVersion, so the two strings can be built under different
        // default locales.
        fullSDKVersion = buf.toString();

        return fullSDKVersion;
    }

    /**
     * Returns the JVM version.
     *
     * @return JVM Version object for this JVM
     */
    static public Version getJVMVersion() {
        return JVM;
    }

    /**
     * Returns the build number for this release.
     *
     * @return build number of this release
     */
    static public int getBuildNumber() {
        return buildNumber;
    }

    /**
     * Returns the project name of this release.
     *
     * @return project name of this release
     */
    static public String getProjectName() {
        return projectName;
    }

    /**
     * Returns the build time of this release.
     *
     * @return build time of this release
     */
    static public Date getBuildTime() {
        // Returns a copy, so callers cannot change the stored build time through the returned
        // Date.
        return (Date) buildTime.clone();
    }

    /**
     *
     * @return String containing the Releng build number.
     */
    static public String getRelengBuildNumber() {
        return relengBuildNumber;
    }

    /**
     * Return a string describing this release's build time.
     *
     * @param f The DateFormat used to format the build time
     *
     * @return String describing this release's build time
     */
    static public String getBuildTime(DateFormat f) {
        // Null lets the full-version methods leave the date item out.
        if (buildTime == null)
            return null;
        // A null formatter means the default locale's default date-time style.
        if (f == null)
            f = DateFormat.getDateTimeInstance();
        return f.format(buildTime);
    }

    public static void main(String[] argv) {
        // With no arguments, behaves as if "-p" was given and prints only the product version.
        if (argv.length == 0)
            argv = new String[] { "-p", };

        // Options are handled left to right, so output follows argument order and "-l" affects
        // only options after it. "-f" and "-S" also keep whatever locale was in effect at their
        // first use, because their strings are cached.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-p")) {
                System.out.println(getPostXVersion(false));
            } else if (argv[i].equals("-j")) {
                System.out.println(getJVMVersion().toString());
            } else if (argv[i].equals("-b")) {
                System.out.println(getBuildNumber());
            } else if (argv[i].equals("-t")) {
                System.out.println(getBuildTime(null));
            } else if (argv[i].equals("-f")) {
                System.out.println(getPostXVersion(true));
            } else if (argv[i].equals("-s")) {
                System.out.println(getPostXSDKVersion(false));
            } else if (argv[i].equals("-S")) {
                System.out.println(getPostXSDKVersion(true));
            } else if (argv[i].startsWith("-l")) {
                String locale;

                // Accepts the locale either attached, as in "-len_US", or as the next argument.
                if (argv[i].length() > 2) {
                    locale = argv[i].substring(2);
                } else {
                    // Consumes the next argument as the value so the loop does not treat it as an
                    // option; a missing value or one starting with "-" is an error.
                    i++;
                    if (i < argv.length && argv[i].startsWith("-") == false)
                        locale = argv[i];
                    else
                        throw new IllegalArgumentException("-l option requires an argument");
                }

                // Changes the JVM-wide default locale, which the medium date style used by "-t",
                // "-f" and "-S" reads.
                Locale.setDefault(StringConversion.stringToLocale(locale));
            } else if (argv[i].equals("-?")) {
                System.out.println("Options:");
                System.out.println("-p\t\tPostX version");
                System.out.println("-j\t\tJVM version");
                System.out.println("-b\t\tBuild number");
                System.out.println("-t\t\tBuild time");
                System.out.println("-f\t\tFull PostX version");
                System.out.println("-s\t\tPostX SDK version");
                System.out.println("-S\t\tFull PostX SDK version");
                System.out.println("-l locale\tSets the default Locale");
                System.out.println("-?\t\tThis option summary");
            } else {
                // Unknown options throw at once; options before it have already printed their
                // output.
                throw new IllegalArgumentException("unrecognized argument `" +
                        argv[i] + "'");
            }
        }
    }

    /**
     * Returns a fresh SimpleDateFormat on each call, so callers never share a formatter instance.
     */
    private static DateFormat getDateFormatter(String timeZone, String time24Hrs) {
        String datePattern, timePattern;
        SimpleDateFormat sdf;
        datePattern = "MMM dd, yyyy";
        // Only the exact string "12" selects the 12-hour pattern with an AM/PM marker, giving "MMM
        // dd, yyyy hh:mm:ss a z"; null or any other value gives the 24-hour "HH:mm:ss".
        timePattern = "12".equals(time24Hrs)?"hh:mm:ss a":"HH:mm:ss";
        sdf = new SimpleDateFormat(datePattern + " " + timePattern + " z");
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad zone
        // name still formats rather than failing.
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf;
    }
}
