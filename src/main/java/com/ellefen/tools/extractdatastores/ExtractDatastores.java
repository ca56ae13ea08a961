/*
 * Copies configuration files for each datastore out of driver jars into a datastores tree. The
 * constructor picks the das folder under the base directory, preferring "das" over "OPDAS", and
 * from it derives the output root and the driver folder. main then calls iterateDirectory, which
 * hands each jar in the driver folder to extractConfigFiles. That method finds datastore folders
 * under the given entry prefix, and processDatastoreFiles copies four fixed files from each one.
 * The list of extracted names is shared by all jars, so a datastore name already taken from one
 * jar is skipped in every later jar.
 */
package com.ellefen.tools.extractdatastores;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtractDatastores {
    private final static Logger LOGGER = Logger.getLogger(ExtractDatastores.class.getName());

    /**
     * Checked before each datastore is processed, so the many entries inside one datastore folder
     * trigger extraction only once.
     */
    private List<String> listExtractedDatastores = new ArrayList<>();
    private String dataStoreDir = "";
    private String driverDir = "";

    public ExtractDatastores(String baseDir) throws IOException {
        String dasDir = baseDir + File.separator + "das";
        String opDasDir = baseDir + File.separator + "OPDAS";
        String dasDirUsed = null;

        if (Files.isDirectory(Paths.get(dasDir))) {
            dasDirUsed = dasDir;
        } else if (Files.isDirectory(Paths.get(opDasDir))) {
            dasDirUsed = opDasDir;
        } else {
            String message = "Cannot locate das directory from current dir: " + baseDir;
            LOGGER.log(Level.SEVERE, message);
            throw new IOException(message);
        }

        dataStoreDir = dasDirUsed + File.separator + "datastores";
        driverDir = dasDirUsed + File.separator + "server" + File.separator + "dddrivers";
    }

    public void extractConfigFiles(String jarPath, String entryPrefix) throws IOException {
        // With no separator in the path, lastIndexOf gives -1 and, since the separator is one
        // character, the whole path is kept.
        String jarFileName = jarPath.substring(jarPath.lastIndexOf(File.separator) + File.separator.length());

        if (!jarFileName.endsWith(".jar")) {
            return;
        }

        // Drops a leading "dd" and the ".jar" suffix, so "ddhive.jar" and "hive.jar" both give
        // "hive"; the ".jar" check above guarantees at least four characters here.
        String driverName = jarFileName.substring(0, 2).equals("dd") ? jarFileName.substring(2, jarFileName.indexOf(".jar")) : jarFileName.substring(0, jarFileName.indexOf(".jar"));

        try (JarFile jar = new JarFile(jarPath)) {
            Enumeration<?> enumEntries = jar.entries();

            while (enumEntries.hasMoreElements()) {
                JarEntry file = (JarEntry) enumEntries.nextElement();
                String entryName = file.getName();

                if (entryName.startsWith(entryPrefix)) {
                    String datastoreName = null;
                    // Skips the prefix and the separator after it, so prefix "hdp" and entry
                    // "hdp/mysql/profile.xml" give "mysql/profile.xml".
                    String relative = entryName.substring(entryPrefix.length() + 1);

                    int slashIndex = relative.indexOf('/');

                    // Only entries at least one folder below the prefix name a datastore; a file
                    // directly under it (index -1) or an empty segment (index 0) is ignored.
                    if (slashIndex > 0) {
                        datastoreName = relative.substring(0, slashIndex);
                    }

                    if ((datastoreName != null) && (!listExtractedDatastores.contains(datastoreName))) {
                        processDatastoreFiles(jar, entryPrefix, datastoreName, driverName);
                        listExtractedDatastores.add(datastoreName);
                    }
                }
            }
        }
    }

    void processDatastoreFiles(JarFile file, String rootPrefix, String datastoreName, String driverName) throws IOException {
        String entryDir = rootPrefix + "/" + datastoreName + "/";
        // Output layout is datastores/<driver>/<datastore>/, with a trailing separator so extract
        // can append file names.
        String targetDir = dataStoreDir + File.separator + driverName + File.separator + datastoreName + File.separator;

        Path path = Paths.get(targetDir);

        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }

        extract(file, entryDir, targetDir, "profile.xml");
        extract(file, entryDir, targetDir, "options.xml");
        extract(file, entryDir, targetDir, "icon-large.png");
        extract(file, entryDir, targetDir, "icon-small.png");
    }

    /**
     * An absent entry is skipped without error, so a datastore that lacks, say, an icon still gets
     * its other files; an existing target is overwritten.
     */
    private void extract(JarFile file, String entryName, String targetPath) throws IOException {
        JarEntry jarEntry = file.getJarEntry(entryName);

        if (jarEntry == null) {
            return;
        }

        File targetFile = new File(targetPath);
        Files.copy(file.getInputStream(jarEntry), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void extract(JarFile file, String entryDir, String targetDir, String fileName) throws IOException {
        extract(file, entryDir + fileName, targetDir + fileName);
    }

    public static void printUsage() {
        LOGGER.info("args: <base hdp directory> <jar config directory>");
        LOGGER.info(" Example: ExtractDatastores {installdir}/ddcloud hdp");
    }

    /**
     * Returns false only when the driver folder is missing or not a directory, after logging
     * usage.
     */
    public boolean iterateDirectory(String entryPrefix) throws IOException {
        File dir = new File(driverDir);

        if (!dir.exists() || !dir.isDirectory()) {
            LOGGER.info(() -> "Please check whether directory " + driverDir + " is a valid drivers directory\n");
            printUsage();
            return false;
        }

        // The filter selects by name, and isFile below excludes directories whose names end in
        // ".jar".
        for (final File jarFile : dir.listFiles(f -> f.getName().endsWith(".jar"))) {
            if (jarFile.isFile()) {
                extractConfigFiles(jarFile.getAbsolutePath(), entryPrefix);
            }
        }

        return true;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            printUsage();
            return;
        }

        // The boolean result is ignored, so a bad driver folder ends the run normally after the
        // logged message.
        new ExtractDatastores(args[0]).iterateDirectory(args[1]);
    }
}
