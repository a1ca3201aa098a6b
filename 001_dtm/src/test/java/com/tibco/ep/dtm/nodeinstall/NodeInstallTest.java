package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeInstallTest {

    private static final String APP_TYPE = "com.tibco.ep.dtm.configuration.application";

    @TempDir
    Path folder;

    private static byte[] jar(Map<String, String> manifest, Map<String, byte[]> entries) throws IOException {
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

    private Path archive(String nodeTypeFragment) throws IOException {
        byte[] fragment = jar(Map.of("TIBCO-EP-Fragment-Type", "ep-java-fragment", "TIBCO-EP-Fragment-Identifier", "frag1",
            "Main-Class", "com.example.Main"), Map.of(
                "frag.conf", text("name = frag, version = \"1\", type = " + APP_TYPE
                    + ", configuration { FragmentDefinition { description = \"on ${EP_NODE_NAME} in ${COLOR}\" } }"),
                "engine.conf", text("name = eng, version = \"1\", type = com.tibco.ep.dtm.configuration.engine,"
                    + " configuration { JavaEngine { jvmArgs = [ \"-Xmx64m\" ], systemProperties { color = \"${COLOR}\" } } }")));
        String stem = NarSupport.getPlatformStemForThisOS();
        byte[] nar = jar(Map.of(), Map.of("lib/" + stem + "-gpp/jni/libx.so", text("so")));
        Path archive = folder.resolve("app.zip");
        Files.write(archive, jar(Map.of("TIBCO-EP-Fragment-Type", "ep-application", "TIBCO-EP-Fragment-Identifier", "app",
            "TIBCO-EP-Fragment-List", "frag1.zip", "TIBCO-EP-Native-Class-Path", "lib.nar"), Map.of(
                "app.conf", text("name = app, version = \"1\", type = " + APP_TYPE + ", configuration { ApplicationDefinition {"
                    + " execution { nodeTypes { t1 { fragments = [ " + nodeTypeFragment + " ] } } } } }"),
                "frag1.zip", fragment, "lib.nar", nar, "notes.txt", text("shared"))));
        return archive;
    }

    private Path nodeDeploy() throws IOException {
        return Files.writeString(folder.resolve("nd.conf"), "name = nd, version = \"1\", type = com.tibco.ep.dtm.configuration.node,"
            + " configuration { NodeDeploy { nodes { \"A.x\" { nodeType = t1, engines { e1 { fragmentIdentifier = frag1 } } } } } }");
    }

    private void install(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "bootstrap";
        System.arraycopy(args, 0, command, 1, args.length);
        NodeInstall.execute(command);
    }

    @Test
    void laysOutTheInstallFolder() throws Exception {
        Path node = folder.resolve("node");
        install("nodename=A.x", "installpath=" + node, "application=" + archive("frag1"), "nodedeploy=" + nodeDeploy(),
            "substitutions=COLOR=red");

        assertEquals("shared", Files.readString(node.resolve("shared/notes.txt")));
        assertTrue(Files.readString(node.resolve("fragments/frag1/frag.conf")).contains("on A.x in red"));
        assertTrue(Files.exists(node.resolve("native/shared/lib/lib/" + NarSupport.getPlatformStemForThisOS() + "-gpp/jni/libx.so")));
        assertEquals(List.of("*\tshared/app.conf", "e1\tfragments/frag1/frag.conf"),
            Files.readAllLines(node.resolve("configuration/load.order")));

        Config engine = ConfigFactory.parseFile(node.resolve("engines/e1/engine.kds").toFile());
        assertEquals("com.example.Main", engine.getString("mainClass"));
        assertEquals(node.resolve("fragments/frag1") + ":" + node.resolve("shared"), engine.getString("classPath"));
        assertEquals(List.of("-Xmx64m"), engine.getStringList("jvmArgs"));
        assertEquals("red", engine.getString("systemProperties.color"));
        assertTrue(engine.getString("nativeLibraryPath").endsWith("-gpp/jni"));
        assertEquals("linux_" + ("amd64".equals(System.getProperty("os.arch")) ? "x86_64" : System.getProperty("os.arch")),
            BasicUtils.getDTMOSCode());
    }

    @Test
    void refusesBadArchivesAndNodesAndRemovesWhatItWrote() throws Exception {
        Path node = folder.resolve("node");
        Path noManifest = Files.write(folder.resolve("bare.zip"), jar(Map.of(), Map.of("a.txt", text("a"))));
        assertEquals("The archive " + noManifest + " has no manifest", assertThrows(ValidationException.class,
            () -> install("nodename=A.x", "installpath=" + node, "application=" + noManifest)).getMessage());
        assertFalse(Files.exists(node));

        assertEquals("Node B.x is not one of the nodes \"A.x\" declared in " + nodeDeploy(), assertThrows(
            ValidationException.class, () -> install("nodename=B.x", "installpath=" + node, "application=" + archive("frag1"),
                "nodedeploy=" + nodeDeploy(), "substitutions=COLOR=red")).getMessage());

        assertEquals("Invalid fragments in the node types of " + archive("nope") + ": unknown fragments \"nope\" in node type t1",
            assertThrows(ValidationException.class, () -> install("nodename=A.x", "installpath=" + node,
                "application=" + archive("nope"), "substitutions=COLOR=red")).getMessage());
        assertFalse(Files.exists(node));

        Files.createDirectory(node);
        assertEquals("The folder " + node + " already exists", assertThrows(ValidationException.class,
            () -> install("nodename=A.x", "installpath=" + node, "application=" + archive("frag1"))).getMessage());
    }
}
