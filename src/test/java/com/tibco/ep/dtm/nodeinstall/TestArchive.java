/*
 * Builds jar bytes in memory from a manifest map and an entry map. It uses them to assemble an
 * application zip that nests a fragment jar and a native archive, plus a node deploy file for
 * NodeInstallTest. The caller chooses the fragment that node type t1 lists, so an invalid name can
 * be tested. Both files are written under fixed names in the given folder, so repeated calls
 * overwrite them.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Makes an application archive with one fragment, and a node deploy configuration that runs it on
 * engine e1 of node A.x.
 */
public final class TestArchive {

    private static final String APP_TYPE = "com.tibco.ep.dtm.configuration.application";

    private TestArchive() {
    }

    /**
     * An empty manifest map writes no manifest at all, which lets tests build an archive that
     * lacks one. Otherwise the main attributes always include Manifest-Version 1.0 alongside the
     * given ones.
     */
    public static byte[] jar(Map<String, String> manifest, Map<String, byte[]> entries) throws IOException {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.forEach((k, v) -> m.getMainAttributes().put(new Attributes.Name(k), v));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = manifest.isEmpty() ? new JarOutputStream(bytes) : new JarOutputStream(bytes, m)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static Path application(Path folder, String nodeTypeFragment) throws IOException {
        // The fragment jar carries its own configuration and an engine configuration whose
        // ${COLOR} is left for the installer's substitutions.
        byte[] fragment = jar(Map.of("TIBCO-EP-Fragment-Type", "ep-java-fragment", "TIBCO-EP-Fragment-Identifier", "frag1",
            "Main-Class", "com.example.Main"), Map.of(
                "frag.conf", text("name = archived-frag, version = \"1\", type = " + APP_TYPE
                    + ", configuration { FragmentDefinition { description = \"on ${EP_NODE_NAME} in ${COLOR}\" } }"),
                "engine.conf", text("name = eng, version = \"1\", type = com.tibco.ep.dtm.configuration.engine,"
                    + " configuration { JavaEngine { jvmArgs = [ \"-Xmx64m\" ], systemProperties { color = \"${COLOR}\", size = 3, a.b = true } } }")));
        String stem = NarSupport.getPlatformStemForThisOS();
        // The library sits under this OS's platform-stem folder, so its installed path matches
        // what the install test expects.
        byte[] nar = jar(Map.of(), Map.of("lib/" + stem + "-gpp/jni/libx.so", text("so")));
        Path archive = folder.resolve("app.zip");
        // The application manifest names the nested fragment and native archive by entry name.
        // notes.txt is a shared file whose content, "shared", the install test reads back.
        Files.write(archive, jar(Map.of("TIBCO-EP-Fragment-Type", "ep-application", "TIBCO-EP-Fragment-Identifier", "app",
            "TIBCO-EP-Fragment-List", "frag1.zip", "TIBCO-EP-Native-Class-Path", "lib.nar"), Map.of(
                "app.conf", text("name = archived-app, version = \"1\", type = " + APP_TYPE + ", configuration { ApplicationDefinition {"
                    + " execution { nodeTypes { t1 { fragments = [ " + nodeTypeFragment + " ] } } } } }"),
                "frag1.zip", fragment, "lib.nar", nar, "notes.txt", text("shared"))));
        return archive;
    }

    public static Path nodeDeploy(Path folder) throws IOException {
        // Declares only node A.x, of node type t1, running fragment frag1 on engine e1.
        return Files.writeString(folder.resolve("nd.conf"), "name = nd, version = \"1\", type = com.tibco.ep.dtm.configuration.node,"
            + " configuration { NodeDeploy { nodes { \"A.x\" { nodeType = t1, engines { e1 { fragmentIdentifier = frag1 } } } } } }");
    }

}
