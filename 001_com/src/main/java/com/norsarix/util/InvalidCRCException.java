package com.norsarix.util;

/**
 * An exception type indicating that a CRC value is invalid.
 *
 */
public class InvalidCRCException extends RuntimeException{

    private static final String ident = "$Id: InvalidCRCException.java,v 1.2 2008-06-20 23:14:32 jdoe Exp $";


    /**
     * Constructor that takes a message.
     *
     * @param msg a message describing the exception
     */
    public InvalidCRCException(String msg) {
        // Unchecked, so neither throwers nor callers must declare it.
        super(msg);
    }

}
