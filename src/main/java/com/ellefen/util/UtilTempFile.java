package com.ellefen.util;

import com.ellefen.util.annotation.Mitigation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.UUID;

/**
 * Static helpers pick writable directories from system properties and environment variables. An
 * instance owns one random-access temp file from createTempRandomAccessFile until
 * closeAndDeleteTempRandomAccessFile.
 */
public final class UtilTempFile {
    /**
     * A case-insensitive "win" match in os.name selects Windows path spelling and the "_Schema"
     * suffix.
     */
    private static final boolean isWindows = getFirstFoundSysPropOrEnvVar(false, "os.name").toLowerCase().contains("win");
    private static final String separator = getFirstFoundSysPropOrEnvVar(false, "file.separator");

    /**
     * Return non-schema temp directory
     * @return temp directory
     */
    public static String getSystemTempDirectory() {
        // The DD_TEMP environment variable takes precedence over dd.io.tmpdir, then
        // java.io.tmpdir. The result is null when none of them is set or readable.
        String systemTemp = getFirstFoundSysPropOrEnvVar(true, "DD_TEMP");
        if (systemTemp != null) {
            return systemTemp;
        }
        String tmpdir = getFirstFoundSysPropOrEnvVar(false, "dd.io.tmpdir", "java.io.tmpdir");
        return tmpdir;
    }

    /**
     * Return schema-specific temp directory.  The directory may or
     * may not yet exist.
     *
     * @param schemaName if unset, return system temp directory.
     * @return user temp directory for schema if schemaName is set, or
     * user home if schemaName not set.
     */
    public static String getUserHomeDirectory(String schemaName) {
        String userHome = null;
        // The DD_HOME environment variable overrides the dd.home property.
        final String ddHome = getFirstFoundSysPropOrEnvVar(true, "DD_HOME");
        if (ddHome != null) {
            userHome = ddHome;
        } else {
            userHome = getFirstFoundSysPropOrEnvVar(false, "dd.home");
        }
        if (userHome != null) {
            if (schemaName == null && isWritable(userHome)) {
                // Don't add file separator so indicate there is no
                // user home specified.
                return userHome;
            }
            // Home "/opt/dd" and schema "sales" give "/opt/dd/sales_schema/". isWritable creates
            // this directory if it is missing.
            String newPath = endWithSlash(userHome) + schemaName + (isWindows ? "_Schema" : "_schema") + separator;
            if (isWritable(newPath)) {
                return newPath;
            }
            userHome = null; // use the default
        }
        if (schemaName == null) {
            // Normal just used to determine user home so return system default user.dir
            return getFirstFoundSysPropOrEnvVar(false, "user.dir");
        }

        if (isWindows) {
            // LOCALAPPDATA is preferred over APPDATA.
            userHome = getFirstFoundSysPropOrEnvVar(true, "LOCALAPPDATA", "APPDATA");
            // reset to default when un-writable--fall thru to use "user.home" property
            if (userHome != null && !isWritable(userHome)) {
                userHome = null;
            }
        }

        // For Linux and Mac including Windows if there is no LOCALAPPDATA/AppData use "user.home"
        if (userHome == null) {
            userHome = getFirstFoundSysPropOrEnvVar(false, "user.home");
        }
        // user.home "/home/u" and schema "sales" give "/home/u/progress/datadirect/sales_schema/".
        String newPath = endWithSlash(userHome) + ((isWindows) ? "Progress\\DataDirect\\" : "progress/datadirect/") + schemaName
                + (isWindows ? "_Schema" : "_schema") + separator;
        if (isWritable(newPath)) {
            return newPath;
        }
        return getFirstFoundSysPropOrEnvVar(false, "user.dir");
    }

    /**
     * Return java string with a file separator the end
     *
     * @param directory the directory path
     * @return the path ending with a separator
     */
    static String endWithSlash(String directory) {
        String newDirectory = directory;
        // "/" counts as a terminator on every platform, so a forward-slash path is not given a
        // second separator on Windows.
        if (!directory.endsWith("/") && !directory.endsWith(separator)) {
            newDirectory += separator;
        }
        return newDirectory;
    }
    /**
     * Search for System property or System env variable
     *
     * @param useEnv
     *            if true use the System getenv else just System getProperty
     * @param names
     *            the names to search
     * @return string or null if path was not found
     */
    static String getFirstFoundSysPropOrEnvVar(final boolean useEnv, final String... names) {
        // Names are tried in order, and an empty value counts as unset. Running privileged lets
        // the lookup use this code's own permissions when a security manager is installed.
        final PrivilegedAction<String> action = new PrivilegedAction<String>() {

            public String run() {
                for (String name : names) {
                    String path = (useEnv) ? System.getenv(name) : System.getProperty(name);
                    if (path != null && !path.isEmpty()) {
                        return path;
                    }
                }
                return null;
            }
        };
        try {
            return AccessController.doPrivileged(action);
        } catch (Exception e) {
            // Ignore exceptions -- we are just trying to find a good place for our temp directory
        }
        return null;
    }

    /**
     * Determine if the directory path is writable.
     *
     * @param pathname The directory name to check.
     * @return true if writable, false otherwise.
     */
    static boolean isWritable(String pathname) {
        File tempFile = null;
        try {
            // Try to create folder and then file in it
            File dir = new File(pathname);
            // Missing directories, parents included, are created even when the write probe later
            // fails.
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }

            // A random UUID name keeps the probe from colliding with an existing file.
            tempFile = new File(dir, UUID.randomUUID().toString()+".tmp");
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    return false;
                }
            }

            // see if we can writing anything to the directory.
            return tempFile.createNewFile();
        } catch (java.io.IOException ex) {
            return false;
        } catch (SecurityException ex2) {
            // Ignore exceptions -- we are just checking if the path exists.
            tempFile = null;
            return false;
        } finally {
            // This is skipped after a SecurityException, where tempFile was cleared.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    public static File createTempFile(String tmpFileNamePrefix) throws IOException {
        File result = null;

        // Catch and convert any NullPointerException that can be
        // thrown by this method
        try {
            if (UtilJDKVersionChecker.isJava2()) {
                result = createTempFileJava2(tmpFileNamePrefix);
            } else {
                result = createTempFilePreJava2(tmpFileNamePrefix);
            }
        } catch (NullPointerException e) {
            // The IOException carries no message.
            throw new IOException();
        }

        return result;
    }

    @Mitigation(approver = "jdoe", effective = "2021-09-23", veracode = "377:tempfile")
    private static File createTempFileJava2(String tmpFileNamePrefix) throws IOException {
        File fFile = null;

        final String fPrefix = tmpFileNamePrefix;
        try {
            fFile = (File) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    // The temp directory is created if missing, and a failure there is reported as
                    // error 1047.
                    File tempDir = FileUtil.createFile(System.getProperty("java.io.tmpdir"));
                    if (!tempDir.exists()) {
                        if (!tempDir.mkdirs()) {
                            throw new UtilException(1047).createIOException();
                        }
                    }
                    // A null suffix gives ".tmp" and a null directory uses java.io.tmpdir. The
                    // prefix must be at least three characters, or IllegalArgumentException is
                    // thrown.
                    File file = File.createTempFile(fPrefix, null, null);
                    // ensures that the created temp file gets deleted:
                    file.deleteOnExit();
                    return file;
                }
            });

        } catch (PrivilegedActionException pae) {
            // run() throws only IOException as a checked exception, so the cast holds.
            throw (IOException) pae.getException();
        }

        return fFile;
    }

    private static File createTempFilePreJava2(String tmpFileNamePrefix) throws IOException {
        File fFile = null;
        int uniqueNameAppendix = 0;

        // This only picks an unused name (prefix0, prefix1 and so on) and does not create the
        // file. A relative prefix resolves against the working directory.
        do {
            fFile = new File(tmpFileNamePrefix + Integer.toString(uniqueNameAppendix++));
        } while (fFile.exists());

        return fFile;
    }

    public void createTempRandomAccessFile(String tmpFileNamePrefix) throws UtilException {
        try {
            tmpFileInfo = createTempFile(tmpFileNamePrefix);

            try {
                tmpFile = (RandomAccessFile) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        // Mode "rw" creates the file if it does not exist yet.
                        return new RandomAccessFile(tmpFileInfo, "rw");
                    }
                });
            } catch (PrivilegedActionException pae) {
                throw (IOException) pae.getException();
            }
        } catch (IOException ex) {
            // Any IOException, including one from creating the file, becomes error 1012.
            throw new UtilException(1012, ex.getMessage());
        }
    }

    public void closeAndDeleteTempRandomAccessFile() throws IOException {
        try {
            // The file is closed before deletion because an open file cannot be deleted on
            // Windows. If close throws, the file is kept and the exception is dropped.
            tmpFile.close();
            tmpFile = null;

            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    tmpFileInfo.delete();
                    return null;
                }
            });

            tmpFileInfo = null;
        } catch (IOException ex) {
        }
    }

    public void writeTempRandomAccessFile(long position, byte[] data) throws UtilException {
        try {
            // Seeking past the end and then writing extends the file.
            tmpFile.seek(position);
            tmpFile.write(data);
        } catch (IOException ex) {
            throw new UtilException(1013, ex.getMessage());
        }
    }

    public void readTempRandomAccessFile(long position, byte[] buffer) throws UtilException {
        try {
            tmpFile.seek(position);
            tmpFile.read(buffer);
        } catch (IOException ex) {
            throw new UtilException(1014, ex.getMessage());
        }
    }

    public void setLength(long size) throws UtilException {
        try {
            // Growing the file leaves the new bytes undefined, and shrinking discards all data
            // past size.
            tmpFile.setLength(size);
        } catch (IOException ex) {
            throw new UtilException(1015, ex.getMessage());
        }
    }

    /**
     * Closes and deletes the file when the instance is collected without an explicit close.
     */
    protected void finalize() throws Throwable {
        closeAndDeleteTempRandomAccessFile();
    }

    private File tmpFileInfo;
    private RandomAccessFile tmpFile;

}
