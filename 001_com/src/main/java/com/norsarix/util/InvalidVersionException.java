package com.norsarix.util;

/**
 * the version is invalid.
 *
 */

public class InvalidVersionException extends VersionException {
    public static final String Ident="$Id: InvalidVersionException.java,v 1.2 2008-06-20 23:14:32 jdoe Exp $";

    /**
     * A null actual means the found version is unknown. exact is false for an "at least"
     * requirement.
     */
    private Version required, actual;
    private boolean exact;

    /**
     * @param msg  descriptive message for problem
     */
    public InvalidVersionException(String msg, Version requiredVersion) {
	this(msg, requiredVersion, null, false);
    }

    /**
     * @param msg  descriptive message for problem
     */
    public InvalidVersionException(String msg, Version requiredVersion, boolean exact) {
	this(msg, requiredVersion, null, exact);
    }

    /**
     * @param msg  descriptive message for problem
     */
    public InvalidVersionException(String msg, Version requiredVersion, Version actualVersion) {
	this(msg, requiredVersion, actualVersion, false);
    }

    /**
     * @param msg  descriptive message for problem
     */
    public InvalidVersionException(String msg, Version requiredVersion, Version actualVersion, boolean exact) {
	super(msg);
	// The required version is mandatory because toString always prints it. The null check runs
	// after super, so the exception is rejected while being built.
	if (requiredVersion == null)
	    throw new NullPointerException();
	this.required = requiredVersion;
	this.actual = actualVersion;
	this.exact = exact;
    }

    /**
     * Return the required version.
     *
     * @return the required version
     */
    public Version getRequiredVersion() { return this.required; }

    /**
     * Return the actual version, if there is one. If there isn't one, returns null.
     *
     * @return the actual version or null
     */
    public Version getActualVersion() { return this.actual; }

    /**
     * Return a human-readable string that tries to be useful.
     *
     * @return a string describing this exception
     */
    @Override
    public String toString() {
	// Yields "<class>: <msg>--found <actual>, require at least <required>". The "found" part is
	// left out when actual is null.
	String s = super.toString();
	if (s == null) {
	    s = "";
	} else {
	    s += "--";
	}
	if (this.actual != null) {
	    s += "found " + this.actual + ", ";
	}
	return s + "require " + (this.exact ? "exactly " : "at least ") + this.required;
    }
}
