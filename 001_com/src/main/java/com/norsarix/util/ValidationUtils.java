package com.norsarix.util;

import java.util.regex.Pattern;

/**
 * A collection of utilities methods for validation.
 */
public class ValidationUtils {
	
	/** RCS Information */
	public static final String Ident = "$Id: ValidationUtils.java,v 1.2 2013-06-25 10:14:27 carol Exp $";
    
    /**
     * Checked before the regex runs.
     */
    private static final int DOMAIN_NAME_MAX_LENGTH = 255; 

    // Regex to match a domain name
    private static final Pattern DOMAIN_NAME_REGEX = Pattern.compile(
            "^([\\p{Alnum}]([-\\p{Alnum}]*[\\p{Alnum}])?\\.)" + "+([\\p{Alpha}]{2,})$");
    
    /**
     * Checks if a domain name is valid. This does not perform a check to ensure the top level domain name is valid
     * but rather that is has a length of 2 or more with characters from a-z or A-Z.
     * @param domainName the domain name to check
     * @return true if the domain name is legal.
     */
    public static boolean isValidDomainName(String domainName) {
        // Null counts as invalid rather than an error.
        if (domainName == null) {
            return false;
        }

        // check for a length of at most 255 characters
        if (domainName.length() > DOMAIN_NAME_MAX_LENGTH) {
            return false;
        }
        // Needs one or more dot-ended labels that start and end with an ASCII letter or digit,
        // then a final label of two or more letters. "a-b.com" passes; "localhost", "-a.com" and
        // "a.com." fail.
        return DOMAIN_NAME_REGEX.matcher(domainName).matches();
    }
}
