/*
 * Sets RELENG_BUILD_NUMBER to the trimmed token string, or to null when that string still equals
 * the literal token unchanged.
 */
package com.norsarix.sdk;

class BuildTimeVariables {
    public static final String Ident = "$Id: BuildTimeVariables.java,v 1.5 2013-01-27 23:59:12 jdoe Exp $";

    private static final String relengBuildNumber = "${release.build.version}".trim();
    public static String RELENG_BUILD_NUMBER = relengBuildNumber.equalsIgnoreCase("${release.build.version}") ? null : relengBuildNumber;

}
