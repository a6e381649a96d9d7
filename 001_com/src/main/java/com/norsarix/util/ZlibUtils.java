/*
 * Compresses byte arrays to zlib format at best compression, through either JCraft's ZOutputStream
 * or java.util.zip's Deflater, and decompresses them with java.util.zip's Inflater. Which
 * compressor is used depends on a static flag set through useJCraft, which affects every later
 * compress call from any caller. Decompression returns null on bad or truncated input instead of
 * throwing.
 */
package com.norsarix.util;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

/**
 * Class for performing Zlib compression and decompression.
 */
public class ZlibUtils {
    private final static Logger log = Logger.getLogger(ZlibUtils.class);

    private static boolean useJCraft = false;

    public static void useJCraft(boolean jcraft) {
        useJCraft = jcraft;
    }

    /**
     * Compress data.
     *
     * @param data the data to compress
     * @return the compressed data
     */
    public static byte[] compress(final byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            if (useJCraft) {
                log.debug("Using JCraft compression");
                ZOutputStream zOut = new ZOutputStream(out, JZlib.Z_BEST_COMPRESSION);
                try {
                    zOut.write(data, 0, data.length);
                }
                finally {
                    // Closing the stream writes the final block and trailer, so the output is
                    // complete only after this.
                    zOut.close();
                }
            }
            else {
                log.debug("Using java.util.zip compression");
                Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
                try {
                    DeflaterOutputStream zOut = new DeflaterOutputStream(out, compressor);
                    try {
                        zOut.write(data, 0, data.length);
                    }
                    finally {
                        zOut.close();
                    }
                }
                finally {
                    // DeflaterOutputStream does not end a Deflater it was handed, so this frees
                    // the compressor's native memory.
                    compressor.end();
                }
            }
        }
        finally {
            out.close();
        }

        // Reading after close() works because closing a ByteArrayOutputStream has no effect on its
        // contents.
        return out.toByteArray();
    }

    /**
     * Decompress data.
     *
     * @param data the data to decompress
     * @return the decompressed data, or null if the data is invalid
     */
    public static byte[] decompress(final byte[] data) {
        // Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);

        try {
            Inflater decompressor = new Inflater();
            try {
                decompressor.setInput(data);

                // Each inflate call fills at most data.length bytes, and the loop appends each
                // chunk. An empty input gives a zero-length buffer and zero output with needsInput
                // true, so it returns null.
                byte[] buf = new byte[data.length];
                // Decompress the data
                while (!decompressor.finished()) {
                    int count = decompressor.inflate(buf);
                    // No progress possible on truncated or empty input
                    if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                        log.error("Incomplete compressed data");
                        return null;
                    }
                    out.write(buf, 0, count);
                }
            }
            catch (DataFormatException e) {
                log.error(e);
                return null;
            }
            finally {
                // This runs on every exit, including both early null returns, so the Inflater's
                // native memory is always released.
                decompressor.end();
            }
            return out.toByteArray();
        }
        finally {
            try {
                out.close();
            }
            catch (IOException e) {
                // ByteArrayOutputStream.close() has no effect, so this path is only logged.
                log.info(e);
            }
        }
    }
}
