package com.norsarix.sec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Extends ByteArrayOutputStream but intended to be suitable for storing
 * passwords, et al. When no longer in use, the array of bytes is zeroed
 * before being reclaimed by the garbage collector. This does NOT
 * explicitly memlock the array, as this must be done by native system calls.
 * @see ByteArrayOutputStream
 */
public class SecureByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Revision identifier.
     */
    public static final String Ident = "$Id: SecureByteArrayOutputStream.java,v 1.2 2008-06-20 23:14:32 asmith Exp $";

    protected boolean dirty = false;

    /**
     * Create a new output stream. The internal array will be automatically
     * sized as needed and is allocated at 32 bytes initially.
     */
    public SecureByteArrayOutputStream () {}

    /**
     * Create a new output stream with the specified initial capacity. The
     * initial internal array is allocated with the indicated number of
     * bytes.
     */
    public SecureByteArrayOutputStream (int size) {
        super(size);
    }

    /**
     * Write a single byte of data to the buffer, expanding it if necessary.
     * A replaced buffer is wiped.
     */
    @Override
    public synchronized void write (int b) {
        byte[] oldBuf = buf;
        super.write(b);
        if (dirty && buf != oldBuf)
            Arrays.fill(oldBuf, (byte)0);
        dirty = true;
    }

    /**
     * Write the specified byte array to the stream.
     *
     * @exception IndexOutOfBoundsException if (off<0) or (len<0) or
     *     (off+len>b.length)
     * @exception NullPointerException if b is null
     */
    @Override
    public synchronized void write (byte[] b, int off, int len) {
        if (len == 0) return;
        byte[] oldBuf = buf;
        super.write(b, off, len);
        if (dirty && buf != oldBuf)
            Arrays.fill(oldBuf, (byte)0);
        dirty = true;
    }


    /**
     * Reset the stream for another use. The internal array will not be
     * freed, but will be reused.
     */
    @Override
    public synchronized void reset () {
        if (dirty) {
            Arrays.fill(buf, (byte)0);
            dirty = false;
        }
        super.reset();
    }

    /**
     * Close a stream. See {@link #reset()} for a nonclosing equivalent.
     */
    @Override
    public synchronized void close () throws IOException {
        if (dirty) {
            Arrays.fill(buf, (byte)0);
            dirty = false;
        }
        super.close();
    }

    @Override
    protected void finalize () throws Throwable {
        if (dirty) {
            Arrays.fill(buf, (byte)0);
            dirty = false;
        }
        super.finalize();
    }


}
