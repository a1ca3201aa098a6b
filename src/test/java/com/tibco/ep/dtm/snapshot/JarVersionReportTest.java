/*
 * Runs JarVersionReport.main on a temporary folder and captures what it prints by swapping
 * System.out. The folder mixes a jar with an Implementation-Version, a jar without one, a text
 * file and a subfolder. The expected three lines show that the subfolder is not reported and that
 * the unversioned entries get size details. A second test checks the exception messages for a
 * missing argument and a missing folder.
 */
package com.tibco.ep.dtm.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVersionReportTest
{
    @TempDir
    Path folder;

    private void jar(String name, String version) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null)
        {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        // Writes an empty jar holding only the manifest; closing it completes the file.
        new JarOutputStream(new FileOutputStream(folder.resolve(name).toFile()), manifest).close();
    }

    @Test
    void reportsEachFileOfTheFolder() throws Exception
    {
        jar("versioned.jar", "4.2.1");
        jar("plain.jar", null);
        Files.writeString(folder.resolve("notes.txt"), "hello");
        Files.createDirectory(folder.resolve("sub"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try
        {
            JarVersionReport.main(new String[] { folder.toString() });
        }
        finally
        {
            // Restores the real stream even if main throws.
            System.setOut(out);
        }
        // Sorting removes any dependence on the order in which the folder is listed.
        List<String> rows = printed.toString().lines().sorted().toList();
        assertEquals(3, rows.size(), rows.toString());
        // notes.txt holds "hello", hence size=5.
        assertTrue(rows.get(0).startsWith("    notes.txt: size=5, last modified="), rows.get(0));
        assertTrue(rows.get(1).startsWith("    plain.jar: No version info: size="), rows.get(1));
        assertEquals("    versioned.jar: 4.2.1", rows.get(2));
    }

    @Test
    void refusesBadArguments()
    {
        assertEquals("Incorrect number of arguments.",
            assertThrows(Exception.class, () -> JarVersionReport.main(new String[0])).getMessage());
        assertEquals("Directory not found: " + folder.resolve("none"),
            assertThrows(Exception.class, () -> JarVersionReport.main(new String[] { folder.resolve("none").toString() }))
                .getMessage());
    }
}
