/*
 * Runs commands on the client side; only "create snapshot" is known. execute checks the command
 * pair, then createSnapshot checks the install path, walks it and writes each regular file into a
 * zip under a destination folder. It adds optional text entries and reports through the listener.
 * Failures come back as a message string, and null means success.
 */
package com.tibco.ep.dtm.management;

import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.snapshot.JarVersionReport;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The commands the administration client runs itself, with no node: {@code create snapshot}.
 */
final class ClientCommands {

    private ClientCommands() {
    }

    /**
     * @return null when the command completed, else the reason it failed
     */
    static String execute(String command, String target, Map<String, String> parameters, Target.Listener listener) {
        // Both words must match exactly, case included; any other pair returns a message rather
        // than throwing.
        if (!command.equals("create") || !target.equals("snapshot")) {
            return "Unknown client command: " + command + " " + target;
        }
        try {
            return createSnapshot(parameters, listener);
        } catch (IOException e) {
            // An I/O failure anywhere in the snapshot becomes a returned message containing the
            // exception's text.
            return "Unable to create the snapshot archive: " + e;
        }
    }

    /**
     * Zips the install path, less the destination folder under it, into that folder, with the
     * description and, when asked, the versions of the class path's jars.
     */
    private static String createSnapshot(Map<String, String> parameters, Target.Listener listener) throws IOException {
        String installPathName = parameters.get("installpath");
        // A missing parameter, or a path that is not a directory, is reported by message and not
        // thrown.
        if (installPathName == null || !Files.isDirectory(Paths.get(installPathName))) {
            return "Install path not found: " + installPathName;
        }
        Path installPath = Paths.get(installPathName).toAbsolutePath();
        // A relative destination resolves under the install path, and an absolute one is used as
        // is. The default "snapshots" lies inside the tree, which is why the walk skips it and the
        // archive being written is not zipped into itself.
        Path destination = installPath.resolve(parameters.getOrDefault("destination", "snapshots"));
        // parseBoolean is true only for "true" in any case, so a missing value means false.
        boolean debug = Boolean.parseBoolean(parameters.get("debug"));
        Files.createDirectories(destination);
        // The name is snapshot-<install folder name>-<yyyyMMdd-HHmmss-SSS>.zip; the milliseconds
        // keep two snapshots taken in the same second apart.
        Path archive = destination.resolve("snapshot-" + installPath.getFileName() + "-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".zip");

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive));
                Stream<Path> files = Files.walk(installPath)) {
            // The file list is collected before any entry is written; files under destination are
            // left out.
            for (Path file : files.filter(Files::isRegularFile).filter(f -> !f.startsWith(destination))
                    .collect(Collectors.toList())) {
                // Entry names begin with the install folder's name and always use '/'; for
                // example, conf\a.txt under C:\x\node becomes node/conf/a.txt.
                String name = installPath.getFileName() + "/" + installPath.relativize(file).toString().replace(File.separatorChar, '/');
                if (debug) {
                    listener.status("TRACE: adding " + name);
                }
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
            String description = parameters.get("description");
            if (description != null) {
                // Written at the archive root rather than under the install folder name, after all
                // files.
                write(zip, "description.txt", description + "\n");
            }
            if (Boolean.parseBoolean(parameters.get("includeclasspaths"))) {
                write(zip, "classpath-versions.txt", classPathVersions());
            }
        }
        // Reported only after the try block has closed the zip.
        listener.status("Created snapshot archive " + archive);
        return null;
    }

    private static void write(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Writing through the zip stream without closing it keeps the archive open for the next
        // entry.
        OutputStream out = zip;
        out.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * @return the jar version report of each folder of the class path, a jar standing for its folder
     */
    private static String classPathVersions() {
        Set<File> folders = new LinkedHashSet<>();
        // A jar stands for its parent folder. The LinkedHashSet drops repeats and keeps first-seen
        // order, so lib/a.jar and lib/b.jar yield one lib entry.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry).getAbsoluteFile();
            folders.add(file.isDirectory() ? file : file.getParentFile());
        }
        StringBuilder text = new StringBuilder();
        for (File folder : folders) {
            // A null or missing folder still gets its header line, followed by no report lines.
            List<String> report = folder != null && folder.isDirectory() ? JarVersionReport.getReport(folder) : List.of();
            text.append(folder).append(":\n");
            report.forEach(line -> text.append(line).append('\n'));
        }
        return text.toString();
    }
}
