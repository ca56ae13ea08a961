/*
 * Checks ExtractDatastores, which copies datastore files from driver jars into a datastores
 * folder. The first test builds one jar with entries inside and outside the given prefix. It
 * checks that only files inside a folder under the prefix are copied, into a folder named from the
 * jar. The second test shows what happens with too few arguments and with a missing drivers
 * folder.
 */
package com.ellefen.tools.extractdatastores;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractDatastoresTest {

    @TempDir
    Path base;

    @Test
    void extractsEachDatastoreOfTheDriverJars() throws IOException {
        Path drivers = Files.createDirectories(base.resolve("das/server/dddrivers"));
        // For this jar, the files land under das/datastores/sales, so ddsales.jar gives the folder
        // name "sales".
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(drivers.resolve("ddsales.jar")))) {
            put(jar, "hdp/orders/profile.xml", "<profile/>");
            put(jar, "hdp/orders/options.xml", "<options/>");
            // A file directly under the prefix is in no datastore folder and is not copied. The
            // "other" entry lies outside the prefix.
            put(jar, "hdp/readme.txt", "not a datastore");
            put(jar, "other/items/profile.xml", "<other/>");
        }

        ExtractDatastores.main(new String[] { base.toString(), "hdp" });

        Path target = base.resolve("das/datastores/sales/orders");
        assertEquals("<profile/>", Files.readString(target.resolve("profile.xml")));
        assertEquals("<options/>", Files.readString(target.resolve("options.xml")));
        // The jar has no icon, and none is made.
        assertFalse(Files.exists(target.resolve("icon-large.png")));
        assertFalse(Files.exists(base.resolve("das/datastores/sales/items")));
    }

    @Test
    void wrongArgumentsDoNothing() throws IOException {
        // A single argument returns without doing anything or throwing.
        ExtractDatastores.main(new String[] { base.toString() });
        // With both arguments but no das/server/dddrivers folder, main throws IOException.
        assertThrows(IOException.class, () -> ExtractDatastores.main(new String[] { base.toString(), "hdp" }));
        Files.createDirectories(base.resolve("OPDAS"));
        // With an OPDAS folder present but no drivers, iterateDirectory returns false.
        assertFalse(new ExtractDatastores(base.toString()).iterateDirectory("hdp"));
    }

    private static void put(JarOutputStream jar, String name, String text) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        // Writing through the JarOutputStream puts the bytes into the current entry until
        // closeEntry.
        OutputStream out = jar;
        out.write(text.getBytes());
        jar.closeEntry();
    }
}
