package com.ellefen.ddcloud.opconfig;

import com.ellefen.opaccessor.shared.OnPremiseEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Locates the install directory, loads the properties file, and initialises encryption and
 * branding. Failures are recorded in error, errorTitle and hasError instead of being thrown.
 */
public class ServerSettings {
    public boolean hasError;
    
    public Exception error;
    
    public String errorTitle;

    String propertiesPath;
    
    String passwordToolPath;

    Properties properties = new Properties();

    public Properties getProperties() {
        return properties;
    }

    private String buildVersion = "0.0.0.0";

    /// system property naming the Tomcat home directory
    private static final String catalinaHomeProperty = "catalina.home";

    private static final String passwordToolDir = "OPDH" + File.separator + "bin";
    private static final String passwordToolExe = "Password.exe";
    private static final String propertiesFileName = "OnPremise.properties";
    private static final String jarFileName = "opconfig.jar";

    boolean loadFailed = false;

    String baseDir;
    String serverDir;

    public boolean isLoadFailed() {
        return this.loadFailed;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getServerDir() {
        return serverDir;
    }

    /**
     * Stops at the first failing step. A null location leaves propertiesPath null, so
     * loadProperties fails. The boolean argument is not read.
     */
    public ServerSettings(String location, boolean unused) {
        resolveBaseDirectory(location);

        if (!loadProperties()) {
            hasError = true;
            return;
        }

        // Encryption is initialised only when AuthKey is present and not empty.
        String key = properties.getProperty("AuthKey");
        if ((null != key) && !key.isEmpty()) {
            try {
                OnPremiseEncryption.init(key);
            } catch (Exception e) {
                error = e;
                errorTitle = "Encryption AuthKey Error";
                hasError = true;
                return;
            }
        }

        try {
            Branding.load(baseDir, properties);
        } catch (IOException e) {
            error = e;
            errorTitle = "Branding Info Error";
            hasError = true;
            return;
        }
    }

    /**
     * Resolve the base installation directory and the paths derived from it.
     *
     * A non-empty path names the properties file and its directory is the base.
     * Otherwise the base is two levels above the directory of the jar this class
     * was loaded from, or else two levels above the parent of catalina.home, or
     * else two levels above the classpath entry ending in opconfig.jar, falling
     * back to the current directory.
     *
     * A null path marks the load as failed.
    **/
    private void resolveBaseDirectory(String initialPath) {
        String baseDir = null;

        if (initialPath == null) {
            loadFailed = true;
            return;
        }

        loadFailed = false;

        if (initialPath.length() > 0) {
            /* A path to the properties file was given, make the DIR the parent dir */
            propertiesPath = initialPath;

            // Scans backward for the last separator. For example, C:\app\OnPremise.properties on
            // Windows gives the base C:\app\.
            int len = initialPath.length(), i = len - 1;

            for (; i >= 0; i--) {
                char c = initialPath.charAt(i);

                if (c == File.separatorChar) {
                    baseDir = initialPath.substring(0, i + 1);
                    break;
                }
            }

            // With no separator, the base falls back to the working directory.
            if (i < 0) {
                /* We could throw here, but... do this for now and let the properties file load fail below */
                baseDir = (System.getProperty("user.dir") + File.separator);
            }
        } else {
            /* This ONLY works in a ZIP/JAR.  Determine who loads us and work from there */
            Class cls = getClass();
            ClassLoader loader = cls.getClassLoader();
            String clsName = cls.getName();
            String className = clsName.replace('.', '/');
            // Inside a jar, this URL looks like jar:file:/dir/opconfig.jar!/com/...
            Object resLoc = loader.getResource(className + ".class");
            String path = resLoc.toString();

            if (path != null) {
                if (path.startsWith("jar:file:/"))
                {
                    int extIndex = path.lastIndexOf('!');

                    if (extIndex != -1) {
                        // 10 is the length of "jar:file:/". For example,
                        // jar:file:/C:/x/lib/opconfig.jar!/com/... becomes C:/x/lib/opconfig.jar,
                        // and the base becomes C:/x/lib/.
                        path = path.substring(10, extIndex); // Strip off jar:file:/ prefix and the !/entry suffix
                        extIndex = path.lastIndexOf('/');

                        if (extIndex != -1) {
                            /* Strip everything to the right of the last path indicator for the JAR's path */
                            baseDir = path.substring(0, extIndex + 1);

                            /* Decode %20 as spaces */
                            int i;

                            // Only %20 is decoded. Other percent escapes stay as they are.
                            while ((i = baseDir.indexOf("%20")) >= 0) {
                                baseDir = baseDir.substring(0, i) + " " + baseDir.substring(i + "%20".length());
                            }

                            /* The base directory is two levels above the jar's directory */
                            baseDir = baseDir + ".." + File.separator + ".." + File.separator;
                        }
                    }
                }
            }

            // Reached when the jar URL gives no base. Tries catalina.home first, then the
            // classpath.
            if (baseDir == null) {

                /* Determine if this is an Apache Tomcat found installation */
                String catVal = System.getProperty(catalinaHomeProperty);

                if (catVal == null) {
                    /* Search the classpath for opconfig.jar */
                    String cp = System.getProperty("java.class.path");

                    // lowercase the class path if we are on windows
                    if (System.getProperty("os.name").contains("Windows")) {
                        // On Windows, lowercasing makes the opconfig.jar match case-insensitive.
                        // The base built from the match is lowercased too.
                        cp = cp.toLowerCase();
                    }

                    int firstI;
                    boolean found = false;

                    // Takes one classpath entry per pass. The first entry ending in opconfig.jar
                    // wins.
                    while (cp.length() > 0) {
                        if ((firstI = cp.indexOf(File.pathSeparatorChar)) >= 0) {
                            path = cp.substring(0, firstI);
                            cp = cp.substring(firstI + 1);
                        } else {
                            path = cp;
                            cp = "";
                        }

                        if (path.endsWith(jarFileName)) {
                            int lastI = path.lastIndexOf(File.separatorChar);

                            if (lastI >= 0) {
                                baseDir = (path.substring(0, lastI + 1) + ".." + File.separator + ".." + File.separator);
                            } else // No SEPARATOR, assume program present directory
                            {
                                baseDir = (System.getProperty("user.dir") + File.separator + ".." + File.separator
                                        + ".." + File.separator);
                            }

                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        /* Not found, use the current directory as base */
                        baseDir = (System.getProperty("user.dir") + File.separator);
                    }
                } else {
                    int lastI = catVal.lastIndexOf(File.separatorChar);

                    // With no separator, or one only at index 0, this returns before any paths are
                    // derived. propertiesPath stays null, so loadProperties fails.
                    if (lastI <= 0) {
                        return; // Can't get drive root at least
                    }

                    // For example, a catalina.home of C:\inst\tomcat gives C:\inst\..\..\.
                    baseDir = (catVal.substring(0, lastI + 1) + ".." + File.separator + ".." + File.separator);
                }
            }
        }
        // Derived paths keep any ".." segments unnormalised.
        this.baseDir = baseDir;
        this.serverDir = baseDir + "OPDAS" + File.separator + "server";
        if (propertiesPath == null) {
            // A properties path given by the caller takes precedence over base plus
            // OnPremise.properties.
            propertiesPath = baseDir + propertiesFileName;
        }
        passwordToolPath = baseDir + passwordToolDir + File.separator + passwordToolExe;
    }

    /**
     * Load the properties file.
     *
     * On failure the error and its title are recorded instead of throwing.
     *
     * @return true if able to load, else false.
     */
    private boolean loadProperties() {
        boolean success = true;

        // Clears earlier error state so a stale error is not reported.
        error = null;
        errorTitle = null;

        if (propertiesPath == null) {
            error = new IOException("Unable to locate OnPremise.properties");
            errorTitle = "Error Getting Properties";
            success = false;
        } else {
            try (FileReader reader = new FileReader(new File(propertiesPath))) {
                // Reads characters through FileReader, using the platform default charset.
                properties.load(reader);
            } catch (IOException e) {
                error = e;
                errorTitle = "Error Getting Properties";
                success = false;
            }
        }

        return success;
    }

    /**
     * Writes to .new, moves the current file to .old, moves .new into place, then deletes .old.
     * Leftover .new or .old files are removed first, and failing to remove one aborts. Any
     * IOException returns false with error set.
     */
    public boolean saveProperties() {
        try {
            this.error = null;
            this.errorTitle = null;

            File propFile = new File(propertiesPath);
            File tmpFile = new File(propertiesPath + ".new");
            File oldFile = new File(propertiesPath + ".old");

            if (tmpFile.exists()) {
                tmpFile.setWritable(true);
                tmpFile.delete();

                if (tmpFile.exists()) {
                    throw new IOException(tmpFile.getAbsolutePath() + " already exists and couldn't delete.");
                }
            }

            if (oldFile.exists()) {
                oldFile.setWritable(true);
                oldFile.delete();

                if (oldFile.exists()) {
                    throw new IOException(oldFile.getAbsolutePath() + " already exists and couldn't delete.");
                }
            }

            /* We must write the properties in sorted order */
            Properties newOne = new Properties() {
                private static final long serialVersionUID = 1L;

                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public synchronized Enumeration<Object> keys() {
                    return Collections.enumeration(new TreeSet<Object>(super.keySet()));
                }
            };
            newOne.putAll(properties);

            FileWriter out;
            // A null comment means only the timestamp comment line precedes the entries.
            newOne.store(out = new FileWriter(tmpFile), null);
            out.close();
            boolean copyToOld = false;

            // On the first save there is no existing file, so nothing is moved aside.
            if (propFile.exists()) {
                copyToOld = true;
                moveFile(propFile, oldFile);
            }

            moveFile(tmpFile, propFile);

            // .old is deleted only after the new file is in place. If the move above fails, .old
            // still holds the previous contents.
            if (copyToOld) {
                if (!oldFile.delete()) {
                    throw new IOException("Unable to delete " + oldFile.getAbsolutePath());
                }
            }

            return true;
        } catch (IOException e) {
            error = e;
            errorTitle = "Error Updating Properties";
        }

        return false;
    }

    /**
     * Copies through file channels, then deletes the source. If the copy throws, the source stays
     * in place.
     */
    public void moveFile(File sourceFile, File destFile) throws IOException {
        try (FileInputStream in = new FileInputStream(sourceFile)) {
            FileChannel src = in.getChannel();
            try (FileOutputStream out = new FileOutputStream(destFile)) {
                out.getChannel().transferFrom(src, 0, src.size());
            }
        }

        Files.delete(sourceFile.toPath());
    }

    public String getVersionJson() {
        StringBuilder buffer = new StringBuilder(128);
        // Produces two objects joined by a comma, for example
        // {"OPDASVersion":"a"},{"OPConfigToolVersion":"b"}, with no enclosing brackets.
        buffer.append("{\"OPDASVersion\":\"");
        buffer.append(CloudServiceClient.getCloudServiceVersion());
        buffer.append("\"},{\"OPConfigToolVersion\":\"");
        buffer.append(getBuildVersion());
        buffer.append("\"}");

        return buffer.toString();
    }

    /**
     * Obtain the OPConfig version string from the opconfig.properties file
     *
     * @return the build version
     */
    public String getBuildVersion() {
        // If we need to initialize, do it now
        if ('0' == buildVersion.charAt(0)) // cheesy very fast check if equal to "0.0.0.0"
        {
            try {
                // Loads lazily from opconfig.properties in this class's package on the classpath.
                // A missing file or any exception keeps the current value.
                String pkg = "/" + getClass().getPackage().getName().replace('.', '/');

                Properties props = new Properties();
                InputStream stream = getClass().getResourceAsStream(pkg + "/opconfig.properties");

                if (stream != null) {
                    props.load(stream);
                    this.buildVersion = props.getProperty("BuildVersion");
                }
            } catch (Exception e) {
                // Just ignore for now, the version will continue to be the default.
            }
        }

        return this.buildVersion;
    }

    /**
     * Obtain the DisplayName from the CloudAccessService key in the registry
     * @return the DisplayName form the registry
     */
    public String getAccessServiceName() {
        String name = null;

        try {
            // The service key comes from the CloudAccessService property. Any
            // ConfigurationException leaves name null, which falls back to the branded default.
            name = WinRegistry.getStringValue(WinRegistry.openKeyPath("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services\\" + properties.getProperty("CloudAccessService"), true), "DisplayName");
        } catch (ConfigurationException e) {
            // name will be null if this did not work
        }

        if (null == name) {
            name = Branding.getProductName() + " Access Service";
        }

        return name;
    }

    /**
     * Obtain the DisplayName from the CloudConnectorService key in the registry
     * @return the DisplayName from the registry
     */
    public String getConnectorServiceName() {
        String name = null;

        try {
            // The service key comes from the CloudConnectorService property. Any
            // ConfigurationException leaves name null, which falls back to the branded default.
            name = WinRegistry.getStringValue(WinRegistry.openKeyPath("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services\\" + properties.getProperty("CloudConnectorService"), true), "DisplayName");
        } catch (ConfigurationException e) {
            // name will be null if this did not work
        }

        if (null == name) {
            name = Branding.getProductName() + " Connector Service";
        }

        return name;
    }
}
