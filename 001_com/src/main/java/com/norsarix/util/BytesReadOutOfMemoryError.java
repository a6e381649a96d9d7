/*
 * Wraps an OutOfMemoryError, keeping its message and cause, and records a caller-supplied byte
 * count.
 */
package com.norsarix.util;

public class BytesReadOutOfMemoryError extends OutOfMemoryError 
{
    private int len;
    public BytesReadOutOfMemoryError(OutOfMemoryError e, int len)
    {
        super(e.getMessage());
        initCause(e);
        this.len = len;
    }
    
    public int getByteRead()
    {
        return len;
    }
}
