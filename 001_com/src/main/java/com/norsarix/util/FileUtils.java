/*
 * Static helpers for reading, copying, moving, deleting and naming files and streams. Byte reads
 * go through fillArrayFromStream, which loops until an array is full or the stream ends. The text
 * and properties readers open a FileInputStream, hand it to the stream overload and close it in a
 * finally block. Copying builds upward: copy(File, File) opens both streams, calls the stream copy
 * and reports success only if both closes succeed, and move and copyDirectoryTree build on it.
 * Calls share no state apart from the class logger and constants, and need no particular order.
 */
package com.norsarix.util;

import com.norsarix.sec.CryptoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

/**
 * <p>Utility Class for File Manipulations</p>
 */
public class FileUtils
{
    private static final String ident = "$Id: FileUtils.java,v 1.8 2014-10-15 14:24:20 devuser Exp $";
    /**
     * Most debug messages are built only after isDebugEnabled is checked, so string building costs
     * nothing when debug logging is off.
     */
    private static Logger log = Logger.getLogger(FileUtils.class);
    /**
     * Characters that sanitizeName turns into '_', on top of control characters and chars above
     * 255. The backslash and quote are escaped in the literal, so the set holds eleven characters.
     */
    private static final String ILLEGAL_CHARS = "\\/:*?<>\"|#%";
    
    /**
     * <p>Return an absolute path when its name might be relative.</p>
     * 
     * @param fullPath -- a String containing the current directory
     * @param name     -- a String containing the file name (which may be absolute or relative)
     * @return a String containing the absolute path
     * @see FileUtils#absoluteFile
     */
    public static String absolutePath(String fullPath, String name)
    {
        // Gives the path of absoluteFile's result, so the same joining rules apply.
        return absoluteFile(fullPath, name).getPath();
    }

    /**
     * Joins a relative name onto a directory: "/data" and "x.txt" give "/data/x.txt". An absolute
     * name is returned unchanged, and a null fullPath returns the name as given, unresolved.
     * fullPath is normalised through File.getPath before joining.
     */
    public static File absoluteFile(String fullPath, String name)
    {
        File f = new File(name);
        if (fullPath != null)
        {
            File fp = new File(fullPath);
            fullPath = fp.getPath();
            // Without the appended separator the two parts would run together, as in "/datax.txt".
            if (!fullPath.endsWith(File.separator))
            {
                fullPath += File.separator;
            }
            if (!f.isAbsolute())
            {
                f = new File(fullPath + name);
            }
            if (log.isDebugEnabled())
            {
                log.debug("fullpath = \"" + fullPath + "\", name = \"" + name +
                    "\", result = \"" + f.getPath() + "\"");
            }
        }
        return f;
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * <p>Return the base name of a path, ignoring "directory components" of
     * the name.  This works for both Windows and UNIX path styles, if they
     * happen to be different.</p>
     * 
     * @param path a String containing the file name
     * @return String a String containing the base name
     */
    public static String baseName(String path)
    {
        // Keeps any suffix; use the two-argument form to strip it.
        return baseName(path, false);
    }

    
    /**
     * <p>Return the base name of a path, ignoring "directory components" of
     * the name.  This works for both Windows and UNIX path styles, if they
     * happen to be different.</p>
     * 
     * @param path a String containing the file name
     * @param removeSuffix whether to remove the dot and any subsequent
     *        characters from the end of the file name
     * @return a String containing the base name
     */
    public static String baseName(String path, boolean removeSuffix)
    {
        // File.getName strips directories only for the running platform's separator. The two
        // lastIndexOf calls then strip whichever of '/' or '\' remains, so "C:\dir\a.txt" gives
        // "a.txt" on UNIX as well.
        File f = new File(path);
        
        path = f.getName();
        int i = path.lastIndexOf('/') + 1;
        int j = path.lastIndexOf('\\') + 1;
        
        // Each index is one past the last separator, or 0 when there is none. The larger one
        // therefore marks where the base name starts, and a name with no separators is kept whole.
        path = path.substring(i > j ? i : j);
        // Only the last dot is cut, so "file.tar.gz" becomes "file.tar" and ".profile" becomes an
        // empty string.
        if (removeSuffix && (i = path.lastIndexOf('.')) != -1)
        {
            path = path.substring(0, i);
        }
        
        return path;
    }
    
    /**
     * <p>Replace characters in the file name that could cause problems:</p>
     * <ul>
     *  <li>Control characters and characters above U+00FF</li>
     *  <li>Illegal characters {@link FileUtils#ILLEGAL_CHARS}</li>
     * </ul>
     * 
     * @param filename
     * @return The sanitized filename.
     */
    public static String sanitizeName(String filename)
    {
        // reverse any MIME encoding
        filename = MimeUtils.decodeFileName(filename);
        
        // Replacement is one char for one char, so the result has the decoded name's length.
        // "a:b?.txt" becomes "a_b_.txt", and each half of a surrogate pair, being above 255,
        // becomes its own '_'.
        char[] nameChars = filename.toCharArray();
        
        int l = nameChars.length;
        for (int i = 0; i < l; ++i)
        {
            char c = nameChars[i];
            if (c < ' ' || c > 255 || ILLEGAL_CHARS.indexOf(c) != -1)
            {
                nameChars[i] = '_';
            }
        }
        
        return new String(nameChars);
    }
    
    public static byte[] getBytesFromFile(String file) throws IOException
    {
        return getBytesFromFile(new File(file));
    }
    
    public static byte[] getBytesFromFile(File file) throws IOException
    {
        // The whole file must fit in one Java array, so lengths over Integer.MAX_VALUE are
        // rejected before any stream is opened.
        long length = file.length();
        if (length > Integer.MAX_VALUE)
        {
            throw new IOException("File is too large to read");
        }

        // Asking for the last 'length' bytes never reaches the skip branch, so the whole file is
        // read.
        return getLastBytesFromFile(file, (int) length);
    }

    public static byte[] getLastBytesFromFile(String file, int lastBytesSize) throws IOException
    {
        return getLastBytesFromFile(new File(file), lastBytesSize);
    }
    /**
     * Returns the final lastBytesSize bytes, or the whole file when it is shorter. For a 1000-byte
     * file and lastBytesSize 100 it skips 900 bytes and reads 100. The array is sized from the
     * length taken once before reading.
     */
    public static byte[] getLastBytesFromFile(File file, int lastBytesSize) throws IOException
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);

            long length = file.length();
            // The skip count is only logged; the read below checks that the array was actually
            // filled.
            if (length > lastBytesSize)
            {
                long skipped = is.skip(length - lastBytesSize);
                log.debug("Bytes skipped: " + skipped);
                length = lastBytesSize;
            }

            byte[] bytes = new byte[(int) length];

            // A short count means the stream ended before the expected length, for example because
            // the file shrank during the read, and that is reported as an IOException.
            if (fillArrayFromStream(is, bytes) != bytes.length)
            {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        }
        finally
        {
            // The stream is closed whether the read succeeded or threw.
            if (is != null)
            {
                is.close();
            }
        }
    }
    
    public static byte[] getBytesFromURL(String name)
        throws IOException, MalformedURLException
    {
        return getBytesFromURL(new URL(name));
    }
    
    public static byte[] getBytesFromURL(URL url)
        throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Getting bytes from \"" + url + "\"");
        }
        InputStream is = null;
        try
        {
            // Assigning 'is' inside the call keeps the reference, so the finally block can close
            // the URL stream even if the read throws. The read has no length limit.
            return getBytesFromStream(is = url.openStream());
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
    }
    
    public static byte[] getBytesFromStream(InputStream stream)
        throws IOException
    {
        return getBytesFromStream(stream, 0);
    }
    
    /**
     * max <= 0 reads to the end of the stream, collecting 64 KiB chunks and joining them. A
     * positive max reads at most that many bytes into one array and trims it if the stream ends
     * early. The stream is left open for the caller.
     */
    public static byte[] getBytesFromStream(InputStream stream, int max)
        throws IOException
    {
        boolean debug = log.isDebugEnabled();
        
        if (debug)
        {
            log.debug("Getting " + (max <= 0
                ? "all bytes"
                : ("up to " + max + " byte" + (max == 1 ? "" : "s")))
              + " from \"" + stream + "\"");
        }
        
        byte[] bytes;
        
        if (max <= 0)
        {
            if (debug)
            {
                log.debug("Don't know length, getting bytes the hard way");
            }
            
            int chunkSize = 65536;
            List chunks = new ArrayList();
            
            int total = 0;
            
            int read;
            // Each pass fills a fresh 64 KiB array. A full array means more data may follow, so
            // the loop stops only at the first partly filled or empty chunk. For 150000 bytes the
            // chunks hold 65536, 65536 and 18928 bytes, for a total of 150000.
            do
            {
                byte[] b = bytes = new byte[chunkSize];
                read = fillArrayFromStream(stream, b);
                chunks.add(b);
                total += read;
            }
            while (read >= bytes.length);
            
            if (debug)
            {
                log.debug("Read " + total + " bytes in " + chunks.size() + " chunks");
            }
            
            bytes = new byte[total];

            // All chunks but the last are full and copied whole. The last one adds total - read
            // bytes: 18928 in the example above, or 0 when the data ended exactly on a chunk
            // boundary.
            int i, l = chunks.size() - 1;
            read = 0;
            for (i = 0; i < l; ++i)
            {
                byte[] b = (byte[]) chunks.get(i);
                System.arraycopy(b, 0, bytes, read, b.length);
                read += b.length;
            }
            byte[] b = (byte[]) chunks.get(l);
            System.arraycopy(b, 0, bytes, read, total - read);
        }
        else
        {
            if (debug)
            {
                log.debug("Know length, reading them all at once");
            }
            
            bytes = new byte[max];
            
            int read;
            // fillArrayFromStream returns less than max only at the end of the stream, so the
            // array is shrunk to what was read. Reading 10 bytes with max 100 gives a 10-byte
            // array.
            if ((read = fillArrayFromStream(stream, bytes)) < max)
            {
                if (debug)
                {
                    log.debug("Read " + read + " byte" + (read == 1 ? "" : "s") +
                        ", expected " + max + ", re-allocating array");
                }
                byte[] b = new byte[read];
                // 'bytes' switches to the new array only after the old reference has been passed
                // as the copy source.
                System.arraycopy(bytes, 0, bytes = b, 0, b.length);
            }
            
            if (debug)
            {
                log.debug("Read " + read + " bytes");
            }
        }
        
        return bytes;
    }
    
    /**
     * Calls read until dest is full or read returns -1, because a single read may deliver fewer
     * bytes than asked. Returns the number of bytes stored, so a short count means the stream
     * ended. An empty dest returns 0 without reading.
     */
    private static int fillArrayFromStream(InputStream src, byte[] dest)
        throws IOException
    {
        int offset = 0;
        int numRead = 0;
        
        while (offset < dest.length &&
            (numRead = src.read(dest, offset, dest.length - offset)) >= 0)
        {
            offset += numRead;
        }
        
        return offset;
    }
    
    public static String readTextFile(String file)
        throws IOException
    {
        return readTextFile(new File(file));
    }
    
    /**
     * Decodes with the platform default charset. This overload closes the file stream itself,
     * while the InputStream and Reader overloads leave closing to the caller.
     */
    public static String readTextFile(File file)
        throws IOException
    {
        FileInputStream f = null;
        try
        {
            // The assignment inside the call keeps 'f' set, so the finally block can close it.
            return readTextFile(f = new FileInputStream(file));
        }
        finally
        {
            if (f != null)
            {
                f.close();
            }
        }
    }
    
    public static String readTextFile(InputStream stream)
        throws IOException
    {
        // No charset is given, so InputStreamReader uses the platform default.
        return readTextFile(new InputStreamReader(stream));
    }
    
    public static String readTextFile(String file, String encoding)
        throws IOException, UnsupportedEncodingException
    {
        return readTextFile(new File(file), encoding);
    }
    
    public static String readTextFile(File file, String encoding)
        throws IOException, UnsupportedEncodingException
    {
        FileInputStream f = null;
        try
        {
            return readTextFile(f = new FileInputStream(file), encoding);
        }
        finally
        {
            if (f != null)
            {
                f.close();
            }
        }
    }
    
    /**
     * A null encoding falls back to the platform default. An unknown charset name makes the
     * InputStreamReader constructor throw UnsupportedEncodingException.
     */
    public static String readTextFile(InputStream stream, String encoding)
        throws IOException, UnsupportedEncodingException
    {
        return readTextFile(encoding == null
            ? new InputStreamReader(stream)
            : new InputStreamReader(stream, encoding));
    }
    
    /**
     * Appends 16384-char chunks until read returns -1 at the end of input. The reader is not
     * closed here.
     */
    public static String readTextFile(Reader reader)
        throws IOException
    {
    	StringBuffer buf = new StringBuffer();
        char[] chunk = new char[16384];
        
        int r;
        while ((r = reader.read(chunk, 0, chunk.length)) > 0)
        {
            buf.append(chunk, 0, r);
        }
             
        return buf.toString();
    }
        
    public static Properties readPropertiesFile(String file)
        throws IOException
    {
        return readPropertiesFile(new File(file));
    }
    
    public static Properties readPropertiesFile(File file)
        throws IOException
    {
        FileInputStream f = null;
        try
        {
            return readPropertiesFile(f = new FileInputStream(file));
        }
        finally
        {
            if (f != null)
            {
                f.close();
            }
        }
    }
    
    public static Properties readPropertiesFile(InputStream stream)
        throws IOException
    {
        Properties p = new Properties();
        // Properties.load(InputStream) reads the lines as ISO 8859-1. The stream stays open.
        p.load(stream);
        return p;
    }
    
    public static Properties readPropertiesFile(String file, Properties defaults)
        throws IOException
    {
        return readPropertiesFile(new File(file), defaults);
    }
    
    public static Properties readPropertiesFile(File file, Properties defaults)
        throws IOException
    {
        FileInputStream f = null;
        try
        {
            return readPropertiesFile(f = new FileInputStream(file), defaults);
        }
        finally
        {
            if (f != null)
            {
                f.close();
            }
        }
    }
    
    public static Properties readPropertiesFile(InputStream stream, Properties defaults)
        throws IOException
    {
        // getProperty consults the defaults for keys missing from the loaded data, but they are
        // not copied in, so size and keySet reflect only the stream's own entries.
        Properties p = new Properties(defaults);
        p.load(stream);
        return p;
    }
    
    /*
     * Creates and returns a filename based on the passed filename (without
     * extension) in the format filename.extention( where ext is a number ) 
     * maxFiles is the maximum number of files we will create
     */
    public static String getFileName(String oFile, int maxFiles) throws Exception
    {
        // Returns the first unused name among oFile.0, oFile.1 and so on; maxFiles -1 means no
        // limit. When oFile.0 to oFile.(maxFiles-1) all exist, it returns the least recently
        // modified of them, so callers rotate through a fixed set. If oFile.0 is missing, oFile.0
        // is returned at once.
        int i = 0;
        boolean newFile = true;

        // get the name of the file using a loop
        String sFileRet = oFile + "." + i;
        File f = new File(sFileRet);
          
        long lastMod = f.lastModified();
        int lastModIndex = 0;
        while (f.exists())
        {
            i++;
            
            // check to see if the user does not want to create a new file
            if ((maxFiles != -1) && (i > (maxFiles) - 1))
            {
                newFile = false;
                break;
            }
            sFileRet = oFile + "." + i;
            f = new File(sFileRet);
            
            // lastModified is read before exists is checked. A missing file reports 0 and may
            // become lastModIndex, but the loop then exits with newFile still true, so that index
            // is never used.
            if (f.lastModified() < lastMod)
            {
                lastMod = f.lastModified();
                lastModIndex = i;
            }
        }
        
        // Only the limit branch clears newFile, so the oldest index replaces the computed name
        // only when every slot is taken.
        if (!newFile)
        {
            sFileRet = oFile + "." + lastModIndex;
        }
        
        return sFileRet;
    }

    public static boolean fileExists(String fileName)
    {
        // Any exception, such as the NullPointerException from a null name or a SecurityException
        // from exists, yields false.
        try
        {
            File f = new File(fileName);
            return f.exists();
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public static void copyFile(String inName, String outName)
        throws FileNotFoundException, IOException
    {
        // The input is opened first. If the output cannot be opened, the input is closed before
        // rethrowing; otherwise copyFile closes both.
        BufferedInputStream is =
            new BufferedInputStream(new FileInputStream(inName));

        BufferedOutputStream os;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(outName));
        }
        catch (IOException e)
        {
            is.close();
            throw e;
        }

        copyFile(is, os, true);
    }
    
    /**
     * Copies in 1 KiB blocks. The input is closed even when a read or write throws; the output is
     * closed only when close is true.
     */
    private static void copyFile(InputStream is, OutputStream os, boolean close)
        throws IOException
    {
        try
        {
            final byte[] buf = new byte[1024];
            int length;
            while ((length = is.read(buf)) != -1)
            {
                os.write(buf, 0, length);
            }
        }
        finally
        {
            is.close();
            if (close)
            {
                os.close();
            }
        }
    }
    
    /**
     * Returns null if closed successfully, else it returns the exception
     */
    public static Exception closeOutputStream(OutputStream stream)
    {
        // Returns the exception instead of throwing it, so a caller can close several streams
        // without one failure skipping the others. A null stream counts as closed.
        Exception exception = null;
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                exception = e;
            }
        }
        return exception;
    }
    
    /**
     * Returns null if closed successfully, else it returns the exception
     */
    public static Exception closeInputStream(InputStream stream)
    {
        Exception exception = null;
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                exception = e;
            }
        }
        return exception;
    }
    
    /**
     * Copies all bytes from the source InputStream to the destination OutputStream.<BR>
     * The streams will not be closed after the copy is complete.<BR>
     * If either stream is null, this method will do nothing.
     */
    public static void copy(InputStream source, OutputStream destination)
        throws IOException
    {
        // Nothing is flushed or closed, so callers that wrap a buffering or compressing stream
        // must flush or close it to get all bytes out.
        final int bufferLength = 8192;
        byte[] buffer = new byte[bufferLength];
        int bytesRead = 0;
    
        if ((source != null) && (destination != null))
        {
            while ((bytesRead = source.read(buffer, 0, bufferLength)) != -1)
            {
                destination.write(buffer, 0, bytesRead);
            }
        }
    }
    
    /**
     * This method copies the contents of the source file to the
     * destination file.<BR>  
     * If either file is null, this method will do nothing.<BR>
     * Returns true if successful, or false if not.
     */
    public static boolean copy(File source, File destination)
        throws IOException
    {
        boolean closeSucceeded = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        Exception sourceException = null;
        Exception destinationException = null;
    
        // Null arguments skip all work, and closeSucceeded then stays false.
        if ((source != null) && (destination != null))
        {
            // mkdirs creates the destination path as a directory along with any missing parents,
            // and delete then removes that empty leaf, leaving the parents in place. When a file
            // already sits at the destination, mkdirs does nothing and delete removes the old
            // file.
            destination.mkdirs();

            destination.delete();

            try
            {
                fis = new FileInputStream(source);
                fos = new FileOutputStream(destination);

                copy(fis, fos);
            }
            catch (IOException e)
            {
                throw e;
            }
            finally
            {
                // Both streams are closed even when copy throws. A close failure does not throw
                // but makes the method return false.
                sourceException = closeInputStream(fis);
                destinationException = closeOutputStream(fos);

                closeSucceeded = (sourceException == null) && (destinationException == null);
            }
        }
        
        return closeSucceeded;
    }

    /**
    * This method attempts to move the source file to the
    * destination file.<BR>  
    * If either file is null, this method will do nothing.<BR>
    * Returns true if successful, or false if not.
    */
    public static boolean move(File source, File destination)
        throws IOException
    {
        // renameTo is tried first. If it fails, the file is copied and the source deleted, and the
        // result is true only when the copy's closes succeeded and the source was removed. An
        // IOException from the copy propagates.
        boolean moveSucceeded = false;
        if ((source != null) && (destination != null))
        {
            // An existing destination is deleted first, so the move replaces it.
            if (destination.exists())
            {
                destination.delete();
            }
            
            // Try to move the file...we will get lucky if its on the same filesystem.
            moveSucceeded = source.renameTo(destination);

            // If the move didnt work, fallback to copy the file then delete source
            if (!moveSucceeded)
            {
                // The source is deleted only after a successful copy, so a failed copy never loses
                // the original.
                if (copy(source, destination))
                {
                    moveSucceeded = source.delete();
                }
            }
        }
        return moveSucceeded;
    }    
    
    /**
     * Copies the contents of the source directory to the destination directory.<BR>
     * The following characteristics of the source directory are preserved:</P>
     * <UL>
     * <LI>Directories</LI>
     * <LI>Files</LI>
     * </UL>
     * If either directory is null, or the two are equal by canonical path, this 
     * method will do nothing.
     * 
     * @throws IOException
     */
    public static void copyDirectoryTree(File sourceDirectory, File destinationDirectory)
        throws IOException
    {
        if ((sourceDirectory != null) && (destinationDirectory != null))
        {
            try
            {
                // Canonical paths resolve ".." and symbolic links, so two spellings of the same
                // directory compare equal and nothing is copied onto itself.
                String sourcePath = sourceDirectory.getCanonicalPath();
                if (StringConversion.hasContents(sourcePath) &&
                    !sourcePath.equals(destinationDirectory.getCanonicalPath()))
                {
                    // listFiles returns null when the source cannot be listed, and then nothing is
                    // copied.
                    File[] files = sourceDirectory.listFiles();
                    if (files != null)
                    {
                        File newFile;
                        for (int i = 0; i < files.length; i++)
                        {
                            // Each entry keeps its name under the destination. Subdirectories are
                            // created with mkdir, which needs destinationDirectory to exist, and
                            // are then filled recursively. Files go through copy(File, File),
                            // which creates missing parent directories itself.
                            newFile = new File(destinationDirectory, files[i].getName());
                            
                            if (files[i].isDirectory())
                            {
                                newFile.mkdir();
                                copyDirectoryTree(files[i], newFile);
                            }
                            else
                            {
                                FileUtils.copy(files[i], newFile);
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // The error is logged with both canonical paths and rethrown, so the first failing
                // entry stops the remaining copies, and recursive calls log again on the way up.
                log.error("An IOException occurred while copying files from " +
                          sourceDirectory.getCanonicalPath() + " to " +
                          destinationDirectory.getCanonicalPath() + ": " + e.getMessage());
                throw e;
            }
        }
    }
    
    /**
     * Recursively deletes all files in the target directory, and optionally the directory itself.
     * 
     * @param directory the target directory
     * @param deleteDirectory true iff the directory should also be deleted
     */
    public static void purgeDirectory(File directory, boolean deleteDirectory)
        throws SecurityException
    {
        // Subdirectories are purged recursively with deleteDirectory true, so each is emptied
        // before its own delete; File.delete refuses non-empty directories, which makes this order
        // necessary. A false return from delete is ignored.
        try
        {
            File[] files = directory.listFiles();
            // listFiles returns null when 'directory' is not a directory or cannot be read. The
            // finally block still runs, so with deleteDirectory true a plain file passed here is
            // deleted.
            if (files == null)
            {
                return;
            }

            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    purgeDirectory(files[i], true);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        catch (SecurityException e)
        {
            try
            {
                log.error("Security Exception while getting the list of files in \"" +
                    directory.getCanonicalPath() + "\".");
            }
            catch (IOException e1) {}
            
            throw e;
        }
        finally
        {
            // Runs even after a SecurityException, so the directory is still removed if it happens
            // to be empty.
            if (deleteDirectory)
            {
                directory.delete();
            }
        }
    }

    /********
     * cleanDirectory - Deletes all files from a directory that were last modified more than
     *                  ageOlderThan milliseconds ago, and that match the <em>fileNamePattern</em>
     *                  regex, if not null.
     *
     * @param dir
     * @param fileNamePattern
     * @param ageOlderThan
     *
     * @throws IOException
     */
    public static void cleanDirectory(File dir, final String fileNamePattern, final long ageOlderThan) throws java.io.IOException
    {
        if (dir == null)
        {
            throw new IllegalArgumentException("cleanDirectory, dir must not be null");
        }

        // A missing path and a non-directory get separate IOExceptions; only a valid directory
        // reaches the log line and the filter.
        if (!dir.exists())
        {
            throw new IOException("Directory "+dir.getAbsolutePath()+" does not exist");
        }
        else if (!dir.isDirectory())
        {
            throw new IOException(dir.getAbsolutePath()+" is not a directory");
        }
        else
        {
            log.info("Cleaning directory "+dir.getAbsolutePath()+" of files matching '"+fileNamePattern+"' and older than "+getFormattedDuration(ageOlderThan));
        }

        // A FilenameFilter that accepts only regular files older than the age limit whose whole
        // name matches the optional regex.
        class FileAgeFilter implements FilenameFilter
        {
            private Pattern fileNamePattern;
            private long ageThreshhold;

            /**
             * Constructor
             *
             * @param fileNameRegex - May be null
             * @param age - The file age in milliseconds
             */
            public FileAgeFilter(String fileNameRegex, long age)
            {
                // The threshold is fixed once, when the filter is built. With an age of 86400000
                // (one day), only files last modified before that moment minus a day pass.
                ageThreshhold = new Date().getTime() - age;
                if (fileNameRegex != null)
                {
                    fileNamePattern = Pattern.compile(fileNameRegex);
                }
            }
            public boolean accept(File dir, String name)
            {
                // A null pattern accepts every name. Otherwise matches() needs the whole name to
                // match, so "tmp.*" accepts "tmp1" but not "old_tmp1".
                if (fileNamePattern != null)
                {
                    Matcher matcher = fileNamePattern.matcher(name);

                    // Not concerned with a match on just a <em>portion</em> of the filename, we want to match the whole thing.
                    if (!matcher.matches())
                    {
                        return false;
                    }
                }
                File file = new File(dir, name);

                // True if the file is older than the age threshold
                if (file.isFile() &&
                    file.lastModified() < ageThreshhold)
                {
                    return true;
                }
                return false;
            }
        }

        FileAgeFilter filter = new FileAgeFilter(fileNamePattern, ageOlderThan);

        File[] candidates = dir.listFiles(filter);

        // A false return from delete goes unreported; only a SecurityException is logged, and the
        // loop moves on to the next candidate.
        for (int i = 0; i < candidates.length; i++)
        {
            File candidate = candidates[i];
            log.info("Deleting expired temp file "+candidate.getAbsolutePath());
            try
            {
                candidate.delete();
            }
            catch (SecurityException ex)
            {
                log.warn("Failed to delete '"+candidate.getAbsolutePath()+"': "+ex.getMessage());
            }
        }
    }

    /********
     * Returns a formatted duration string. For example, "15 hours 2 minutes" or "15 days"
     *
     * @param elapsedTime - A time interval given in milliseconds
     * @return
     */
    public static String getFormattedDuration(long elapsedTime)
    {
        // Zero gets its own "0s." text, and values under a second are shown in milliseconds, so
        // 500 gives "500 ms.".
        if (elapsedTime == 0)
        {
            return "0s.";
        }
        else if (elapsedTime < 1000)
        {
            return ""+elapsedTime+" ms.";
        }

        // Days, hours and minutes are taken in turn, and each converted part is subtracted before
        // the next smaller unit is computed.
        long elapsedDays = TimeUnit.millisecondsToDays(elapsedTime);
        elapsedTime = elapsedTime - TimeUnit.daysToMillis(elapsedDays);

        long elapsedHours = TimeUnit.millisecondsToHours(elapsedTime);
        elapsedTime = elapsedTime - TimeUnit.hoursToMillis(elapsedHours);

        long elapsedMinutes = TimeUnit.millisecondsToMinutes(elapsedTime);
        elapsedTime = elapsedTime - TimeUnit.minutesToMillis(elapsedMinutes);

        long elapsedSeconds = TimeUnit.millisecondsToSeconds(elapsedTime);

        StringBuilder sb = new StringBuilder();
        if (elapsedDays > 0)
        {
            sb.append(elapsedDays).append(" days ");
        }

        if (elapsedHours > 0)
        {
            sb.append(elapsedHours).append(" hours ");
        }

        if (elapsedMinutes > 0)
        {
            sb.append(elapsedMinutes).append(" minutes ");
        }

        // Seconds are written only when days, hours and minutes are all zero, so any result of a
        // minute or more leaves seconds out. Non-zero parts end with a trailing space.
        if (sb.length() == 0)
        {
            sb.append(elapsedSeconds).append(" seconds.");
        }
        return sb.toString();
    }

    /** This method will generate the SHA1 checksum of given file
     * 
     * @param file File for which SHA1 checksum is needed
     * @return byte[] sha1 checksum
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] SHA1(File file) throws FileNotFoundException, IOException
    {
        MessageDigest sha1 = null;
        try
        {
            sha1 = CryptoUtils.getMessageDigestInstance("sha1");
        }
        catch (NoSuchAlgorithmException e)
        {
            log.error("Error occurred: ", e);
        }
        // The file is read in 2048-byte blocks, and each block is fed into the digest as it
        // arrives.
        byte[] fileData = new byte[2048];

        // The stream is closed in finally before digest() produces the final hash, which also
        // resets the digest object.
        FileInputStream fis = new FileInputStream(file);
        try
        {
            int bytesRead = 0;
            while ((bytesRead = fis.read(fileData)) >= 0)
            {
                sha1.update(fileData, 0, bytesRead);
            }
        }
        finally
        {
            fis.close();
        }
        return sha1.digest();
    }

    public static String httpEncode(String fileName)
    {
        return httpEncode(fileName, true);
    }
    /**
     * Keeps printable ASCII from space to '~' except the double quote, backslash and comma. Every
     * other char is written as the percent-encoded UTF-8 bytes of that char, and the result is
     * optionally wrapped in double quotes. For example, a,é with quotes becomes "a%2C%C3%A9".
     */
    public static String httpEncode(String fileName, boolean includeQuotes)
    {
        int len = fileName.length();
        StringBuffer buf = new StringBuffer(len + 2);
        
        if (includeQuotes)
        {
            buf.append("\"");
        }
        
        for (int i = 0; i < len; ++i)
        {
            char ch = fileName.charAt(i);
            // The upper bound of 127 also excludes DEL, so only chars 32 to 126 pass through
            // unchanged.
            if (' ' <= ch && ch <  127 // check both ends
                && ch != '"' && ch != '\\' && ch != ',')
            {
                buf.append(ch);
            }
            else
            {
                try
                {
                    String s = "" + ch;
                    // A high surrogate followed by a low one is encoded as one code point, so the
                    // pair becomes the four UTF-8 bytes of that character and i skips the low
                    // half.
                    if (Character.isHighSurrogate(ch) && i + 1 < len
                        && Character.isLowSurrogate(fileName.charAt(i + 1)))
                    {
                        s = fileName.substring(i, i + 2);
                        ++i;
                    }
                    byte[] bytes = s.getBytes("UTF-8");
                    for (int j = 0; j < bytes.length; ++j)
                    {
                        byte b = bytes[j];
                        buf.append('%');
                        // The mask after the shift drops the sign bits of negative bytes, so 0xC3
                        // (-61) gives the digits C and 3 rather than a negative hex string.
                        int upper = ((b >> 4) & 0xF);
                        buf.append(Integer.toHexString(upper).toUpperCase(Locale.US));
                        int lower = b & 0xF;
                        buf.append(Integer.toHexString(lower).toUpperCase(Locale.US));
                    }
                }
                catch (UnsupportedEncodingException e) {log.error(e);}
            }
        }
        
        if (includeQuotes)
        {
            buf.append("\"");
        }
        
        return buf.toString();
    }
    
    public static File getSystemTempDir()
    {
        // java.io.tmpdir is a standard system property set by the JVM.
        String tmpPath = System.getProperty("java.io.tmpdir");
        return new File(tmpPath);
    }
    
    public static File getTempDirectory(String tempPath)
        throws IOException
    {
        return getTempDirectory(getSystemTempDir(), tempPath);
    }
    
    public static File getTempDirectory(String tempRoot, String tempPath)
        throws IOException
    {
        return getTempDirectory(new File(tempRoot), tempPath);
    }
    
    /**
     * When StringConversion.isEmpty accepts tempPath, tempRoot is returned without being created
     * or checked. A relative tempPath goes under tempRoot, and if the result is still relative
     * because tempRoot was, it goes under the system temp directory: root "work" with path "cache"
     * gives <tmpdir>/work/cache.
     */
    public static File getTempDirectory(File tempRoot, String tempPath)
        throws IOException
    {
        if (StringConversion.isEmpty(tempPath))
        {
            return tempRoot;
        }
        
        File tempPathFile = new File(tempPath);
        if (!tempPathFile.isAbsolute())
        {
            tempPathFile = new File(tempRoot, tempPath);
            if (!tempPathFile.isAbsolute())
            {
                tempPathFile = new File(getSystemTempDir(), tempPathFile.getPath());
            }
        }
        
        // Check if the directory exists.  If it doesn't, create it.
        if (!tempPathFile.exists())
        {
            // mkdirs creates any missing parents too, and a false return means the directory could
            // not be created.
            if (!tempPathFile.mkdirs())
            {
                throw new IOException("Unable to create directory \"" + tempPathFile.getPath() + '"');
            }
        }
        else if (!tempPathFile.canWrite())
        {
            // An existing directory must be writable; otherwise an IOException is thrown.
            throw new IOException("Unable to write to directory \"" + tempPathFile.getPath() + '"');
        }
        
        return tempPathFile;
    }
    
    /**
     * Round-trip check of the zlib streams: foo.mp3 is deflated at best compression into bar.zip,
     * which is then inflated back into bar.mp3. bar.zip holds a zlib stream, not a ZIP archive.
     */
    public static void main(String[] args)
    {
        try
        {
            InputStream origInputStream = new FileInputStream("foo.mp3");
            OutputStream copyOutputStream = new FileOutputStream("bar.zip");
            
            copyOutputStream = new DeflaterOutputStream(copyOutputStream,
                new Deflater(Deflater.BEST_COMPRESSION));
            
            FileUtils.copy(origInputStream, copyOutputStream);
            
            FileUtils.closeInputStream(origInputStream);
            // Closing the DeflaterOutputStream writes the end of the compressed data, so it must
            // happen before bar.zip is reopened for reading.
            FileUtils.closeOutputStream(copyOutputStream);
            
            origInputStream = new FileInputStream("bar.zip");
            InputStream inputStream = new InflaterInputStream(origInputStream);
            
            copyOutputStream = new FileOutputStream("bar.mp3");
            
            FileUtils.copy(inputStream, copyOutputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Any IOException prints its stack trace and ends the process with status 1.
            System.exit(1);
        }
    }
}
