package com.norsarix.io;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that keeps what is printed; toString() returns it.
 */
public class StringPrintStream extends PrintStream {

    public StringPrintStream() {
        super(new ByteArrayOutputStream());
    }

    /**
     * Returns everything printed so far, decoded with the same default charset it was encoded in.
     */
    public String toString() {
        flush();
        return out.toString();
    }
}
