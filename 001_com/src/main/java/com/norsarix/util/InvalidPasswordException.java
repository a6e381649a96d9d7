package com.norsarix.util;

/**
 * A software exception that is thrown when invalid password is received.
 *
 */
public class InvalidPasswordException extends RuntimeException {

    private static final String ident = "$Id: InvalidPasswordException.java,v 1.2 2008-06-20 23:14:32 jdoe Exp $";

    /**
     * Constructor for the exception.
     *
     * @param msg descriptive message
     */
    public InvalidPasswordException(String msg) {
        // Unchecked, so methods throwing it need no throws clause.
        super(msg);
    }

}
