/*
 * Parses a cluster monitor configuration document with HOCONParser and checks the group identity,
 * typed objects, defaults and error reporting. parse() wraps a body in the name, version and type
 * header and passes an empty string as the third argument. The first test then exports the parsed
 * objects back to text, strips the outer configuration block and parses the result again, showing
 * that the values survive a round trip.
 */
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tibco.ep.streambase.configuration.clustermonitor.ClusterMonitor;
import org.junit.jupiter.api.Test;

class HOCONParserTest {

    private static final String TYPE = "com.tibco.ep.streambase.configuration.clustermonitor";

    private static ParseResult parse(String body) {
        return new HOCONParser().parse("cm.conf",
            "name = cm\nversion = \"3\"\ntype = \"" + TYPE + "\"\nconfiguration = {\n" + body + "\n}\n", "");
    }

    @Test
    void buildsConfigurationObjectsAndExportsThemBack() {
        ParseResult result = parse("ClusterMonitor = { rowCheckIntervalSeconds = 5, associatedWithEngines = [ \"e.*\" ],\n"
            + " administrationAuthentication = { userName = u, password = p },\n"
            + " commands = [ { targetName = t, commandName = c, parameters = {\n b = \"2\"\n a = \"1\" } } ] }");
        assertEquals(Status.Success, result.status, result.errorReason);
        assertEquals(TYPE, result.groupKind);
        assertEquals("cm", result.groupId);
        assertEquals("3", result.versionId);
        ClusterMonitor monitor = (ClusterMonitor) result.configList[0];
        // rowAgeLimitSeconds and collectionIntervalSeconds are absent from the input, so 60 and 1
        // are defaults, and eventFlowAuthentication stays null.
        assertEquals(60, monitor.rowAgeLimitSeconds);
        assertEquals(5, monitor.rowCheckIntervalSeconds);
        assertEquals("e.*", monitor.associatedWithEngines[0]);
        assertEquals("u", monitor.administrationAuthentication.userName);
        assertNull(monitor.eventFlowAuthentication);
        assertEquals(1, monitor.commands[0].collectionIntervalSeconds);
        // Parameter keys keep the file order b then a rather than being sorted.
        assertEquals("[b, a]", monitor.commands[0].parameters.keySet().toString());

        ExportResult export = new HOCONParser().exportData(result.configList);
        assertEquals(Status.Success, export.status);
        // Removing the exported text's opening "configuration {" and its final brace leaves a body
        // that parse() can wrap again.
        ClusterMonitor again = (ClusterMonitor) parse(export.data.replaceFirst("configuration \\{", "")
            .replaceFirst("\\}\\s*$", "")).configList[0];
        assertEquals("2", again.commands[0].parameters.get("b"));
        assertEquals(5, again.rowCheckIntervalSeconds);
    }

    @Test
    void refusesMissingMandatoryPropertiesAndUnknownClasses() {
        ParseResult result = parse("ClusterMonitor = { administrationAuthentication = { userName = u } }");
        assertEquals(Status.Failure, result.status);
        assertEquals("Validation found 1 errors and 0 warnings:" + System.lineSeparator()
            + "Error at cm.conf: 5: administrationAuthentication is missing required property \"password\"", result.errorReason);

        result = parse("Unknown = { a = 1 }");
        // An unknown top-level key is looked up as a class in the type's package and is reported
        // as ClassNotFound rather than as a validation error.
        assertEquals(Status.ClassNotFound, result.status);
        assertEquals("Configuration class " + TYPE + ".Unknown not found in cm.conf", result.errorReason);
    }
}
