/*
 * Checks that a File argument names an existing directory or regular file, and reports each failed
 * check as a ConfigurationException whose message carries the absolute path.
 */
package com.norsarix.config;

import java.io.File;

public class ConfigurationUtils {

    public static void checkDirectoryExists(File dir) throws ConfigurationException {
        checkDirectoryExists(dir, false);
    }

    public static void checkDirectoryExists(File dir, boolean create)
            throws ConfigurationException {
        if (dir == null) {
            throw new ConfigurationException("A directory parameter was not provided");
        }

        // Creation runs only when the directory is missing and the caller asked for it; the mkdirs
        // result is not checked, so a failed create is reported by the existence check below.
        if (!dir.exists() && create) {
            dir.mkdirs();
        }

        if (!dir.exists()) {
            throw new ConfigurationException("Directory \"" + dir.getAbsolutePath()
                    + "\" does not exist");
        }

        // An existing path that is a regular file fails here rather than at the existence check.
        if (!dir.isDirectory()) {
            throw new ConfigurationException("The supplied path \"" + dir.getAbsolutePath()
                    + "\" is not a directory.");
        }
    }

    public static void checkFileExists(File file) throws ConfigurationException {
        if (file == null) {
            throw new ConfigurationException("A file parameter was not provided.");
        }
        if (!file.exists()) {
            throw new ConfigurationException("The file \"" + file.getAbsolutePath()
                    + "\" does not exist.");
        }

        if (!file.isFile()) {
            throw new ConfigurationException("The supplied path \"" + file.getAbsolutePath()
                    + "\" is not a file.");
        }
    }
}
