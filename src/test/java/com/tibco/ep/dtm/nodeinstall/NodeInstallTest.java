/*
 * Drives NodeInstall.execute with name=value arguments over archives that TestArchive builds in a
 * temporary folder. The first test checks the installed layout: shared files, substituted fragment
 * configuration, the native library, the configuration load order and the generated engine
 * settings. The second checks that a bad archive, an undeclared node, an unknown fragment and an
 * existing target folder each raise a ValidationException with an exact message. It also checks
 * that the failed installs leave no node folder behind.
 */
package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeInstallTest {

    @TempDir
    Path folder;

    /**
     * Puts the bootstrap command word in front of the arguments, since execute takes the command
     * as the first element.
     */
    private void install(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "bootstrap";
        System.arraycopy(args, 0, command, 1, args.length);
        NodeInstall.execute(command);
    }

    @Test
    void laysOutTheInstallFolder() throws Exception {
        Path node = folder.resolve("node");
        install("nodename=A.x", "installpath=" + node, "application=" + TestArchive.application(folder, "frag1"), "nodedeploy=" + TestArchive.nodeDeploy(folder),
            "substitutions=COLOR=red");

        assertEquals("shared", Files.readString(node.resolve("shared/notes.txt")));
        // ${EP_NODE_NAME} and ${COLOR} in the fragment's configuration become the node name A.x
        // and the COLOR=red substitution.
        assertTrue(Files.readString(node.resolve("fragments/frag1/frag.conf")).contains("on A.x in red"));
        assertTrue(Files.exists(node.resolve("native/shared/lib/lib/" + NarSupport.getPlatformStemForThisOS() + "-gpp/jni/libx.so")));
        // Each line is tab-separated: "*" for the shared application configuration, and e1 for the
        // configuration of the fragment that engine runs.
        assertEquals(List.of("*\tshared/app.conf", "e1\tfragments/frag1/frag.conf"),
            Files.readAllLines(node.resolve("configuration/load.order")));

        Config engine = ConfigFactory.parseFile(node.resolve("engines/e1/engine.kds").toFile());
        assertEquals("com.example.Main", engine.getString("mainClass"));
        // The fragment folder comes before the shared folder, joined with ':'.
        assertEquals(node.resolve("fragments/frag1") + ":" + node.resolve("shared"), engine.getString("classPath"));
        assertEquals(List.of("-Xmx64m"), engine.getStringList("jvmArgs"));
        assertEquals("red", engine.getString("systemProperties.color"));
        // size = 3 and a.b = true come back as strings; the dotted name a.b is quoted so that it
        // is read as one key.
        assertEquals("3", engine.getString("systemProperties.size"));
        assertEquals("true", engine.getString("systemProperties.\"a.b\""));
        assertTrue(engine.getString("nativeLibraryPath").endsWith("-gpp/jni"));
        // The expected code maps an amd64 architecture to x86_64 and assumes a Linux host.
        assertEquals("linux_" + ("amd64".equals(System.getProperty("os.arch")) ? "x86_64" : System.getProperty("os.arch")),
            BasicUtils.getDTMOSCode());
    }

    @Test
    void refusesBadArchivesAndNodesAndRemovesWhatItWrote() throws Exception {
        Path node = folder.resolve("node");
        Path noManifest = Files.write(folder.resolve("bare.zip"), TestArchive.jar(Map.of(), Map.of("a.txt", "a".getBytes())));
        assertEquals("The archive " + noManifest + " has no manifest", assertThrows(ValidationException.class,
            () -> install("nodename=A.x", "installpath=" + node, "application=" + noManifest)).getMessage());
        assertFalse(Files.exists(node));

        // nd.conf declares only A.x, so node B.x is refused.
        assertEquals("Node B.x is not one of the nodes \"A.x\" declared in " + TestArchive.nodeDeploy(folder), assertThrows(
            ValidationException.class, () -> install("nodename=B.x", "installpath=" + node, "application=" + TestArchive.application(folder, "frag1"),
                "nodedeploy=" + TestArchive.nodeDeploy(folder), "substitutions=COLOR=red")).getMessage());

        // An application whose node type t1 lists the unknown fragment "nope" fails validation
        // before anything is kept.
        assertEquals("Invalid fragments in the node types of " + TestArchive.application(folder, "nope") + ": unknown fragments \"nope\" in node type t1",
            assertThrows(ValidationException.class, () -> install("nodename=A.x", "installpath=" + node,
                "application=" + TestArchive.application(folder, "nope"), "substitutions=COLOR=red")).getMessage());
        assertFalse(Files.exists(node));

        // A target folder that already exists is refused.
        Files.createDirectory(node);
        assertEquals("The folder " + node + " already exists", assertThrows(ValidationException.class,
            () -> install("nodename=A.x", "installpath=" + node, "application=" + TestArchive.application(folder, "frag1"))).getMessage());
    }
}
