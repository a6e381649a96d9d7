package com.norsarix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from the wrapped stream, then reports end of stream.
 */
public class BoundedInputStream extends FilterInputStream {

    private long left;

    public BoundedInputStream(InputStream in, long max) {
        super(in);
        left = max;
    }

    public int read() throws IOException {
        if (left <= 0)
            return -1;
        int b = in.read();
        if (b >= 0)
            left--;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0)
            return -1;
        int n = in.read(b, off, (int) Math.min(len, left));
        if (n > 0)
            left -= n;
        return n;
    }

    public long skip(long n) throws IOException {
        long k = in.skip(Math.min(n, left));
        left -= k;
        return k;
    }

    public int available() throws IOException {
        return (int) Math.min(in.available(), left);
    }

    // mark/reset would let the count drift from what was really read
    public boolean markSupported() {
        return false;
    }
}
