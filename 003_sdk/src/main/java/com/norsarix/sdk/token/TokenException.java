/*
 * An exception that carries a short status code, such as those in TokenStatusCodes, and writes the
 * stack trace of any wrapped throwable to a warning log as it is built.
 */
package com.norsarix.sdk.token;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Built token exception class.
 */
public class TokenException extends Exception
{
    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Stays -1 when the throwable-only constructor is used.
     */
    private short  code = -1;

    public TokenException(short code, String reason)
    {
        super(reason);
        this.code = code;
    }

    public TokenException(short code, Throwable throwable)
    {
        super(throwable);
        log(throwable);
        this.code = code;
    }

    public TokenException(Throwable throwable)
    {
        super(throwable);
        log(throwable);
    }

    public short getStatusCode()
    {
        return code;
    }

    private void log(Throwable t)
    {
        // Renders the whole trace into one string so it goes out as a single warning record.
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        log.warning(writer.toString());
    }
}
