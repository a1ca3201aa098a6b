/*
 * Verifies that create snapshot zips the node install directory and adds the description and a
 * class path listing as extra entries. The install directory comes from a system property that
 * must be set before the notifier initializes. The test builds a tree with one log file, so the
 * archive must hold exactly three entries. It also requires that the install's system folder holds
 * no regular files once the command returns.
 */
package com.tibco.ep.dtm.administration.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.management.TestCommand;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotTargetTest {

    @TempDir
    Path folder;

    @Test
    void createsASnapshotOfTheInstallDirectory() throws Exception {
        Path install = Files.createDirectories(folder.resolve("S.dtm"));
        Files.writeString(Files.createDirectories(install.resolve("logs")).resolve("engine.log"), "started\n");
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", install.toString());
        ComponentNotifier notifier = new ComponentNotifier();
        notifier.preConfigurationInitialize();
        try {
            Path file = folder.resolve("snap.zip");
            TestCommand create = TestCommand.run("create", "snapshot", "snapshotfile=" + file, "description=first try",
                "includeclasspaths=true");
            assertNull(create.failure);
            assertEquals(List.of("Created snapshot archive " + file), create.statuses);

            Map<String, String> entries = new HashMap<>();
            try (ZipFile zip = new ZipFile(file.toFile())) {
                // Reads every entry into a map keyed by its path, so the checks below can compare
                // contents and the total entry count.
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes()));
                }
            }
            // Archived files keep the install directory name as their first path element.
            assertEquals("started\n", entries.get("S.dtm/logs/engine.log"));
            assertEquals("first try\n", entries.get("description.txt"));
            // includeclasspaths=true adds a listing of the jars on the class path, and the
            // junit-jupiter-api jar is certain to be present in the test JVM.
            assertTrue(entries.get("classpath-versions.txt").contains("junit-jupiter-api-"), entries.get("classpath-versions.txt"));
            assertEquals(3, entries.size(), entries.keySet().toString());
            try (Stream<Path> left = Files.walk(install.resolve("system"))) {
                assertEquals(0, left.filter(Files::isRegularFile).count());
            }
        } finally {
            notifier.postConfigurationTerminate();
        }
    }
}
