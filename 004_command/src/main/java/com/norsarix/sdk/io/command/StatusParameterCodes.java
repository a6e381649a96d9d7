/*
 * Names status parameters with short codes, each packing two ASCII characters: the first shifted
 * into the high byte, the second in the low byte. Every first character here is below 0x80, so
 * each value fits a signed short without turning negative.
 */
package com.norsarix.sdk.io.command;

public class StatusParameterCodes extends ParameterCodes {

    public static final String Ident = "$Id: StatusParameterCodes.java,v 1.8 2008-12-09 03:07:51 devone Exp $";

    /**
     * A space fills the low byte, so the code still has two bytes: 'v' is 0x76, shifted to 0x7600,
     * then OR 0x20 gives 0x7620.
     */
    public static final short VERSION = 'v'<<8 | ' ';
    public static final short BUILD_NUMBER = 'b'<<8 | 'n';
    public static final short BUILD_TIME = 'b'<<8 | 't';
    public static final short CONNECTIONS_TOTAL = 'c'<<8 | 't';
    public static final short CONNECTIONS_ACTIVE = 'c'<<8 | 'a';

    public static final short MEMORY_FREE = 'm'<<8 | 'f';
    public static final short MEMORY_TOTAL = 'm'<<8 | 't';
    public static final short MEMORY_MAX = 'm'<<8 | 'm';

    public static final short BUILD_SUCCESSES = 'b'<<8 | 's';
    public static final short BUILD_FAILURES = 'b'<<8 | 'f';

    public static final short SIZE_SUM = 's'<<8 | 's';
    public static final short SIZE_AVE = 's'<<8 | 'a';
    public static final short SIZE_DEV = 's'<<8 | 'd';

    public static final short ELAPSED_SUM = 'e'<<8 | 's';
    public static final short ELAPSED_AVE = 'e'<<8 | 'a';
    public static final short ELAPSED_DEV = 'e'<<8 | 'd';

    /**
     * The private constructor blocks instantiation, so the class only serves its static codes.
     */
    private StatusParameterCodes() {
    }
}
