package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ValidatorTest {

    private static String document(String server) {
        return "name = \"s\"\nversion = \"1\"\ntype = \"com.tibco.ep.dtm.configuration.hocon.schema.sample\"\n"
            + "configuration = {\n  Server = {\n" + server + "\n  }\n}\n";
    }

    private static List<String> problems(ValidationProblemList result) {
        List<String> problems = new ArrayList<>();
        result.forEach(problem -> problems.add(problem.toString()));
        return problems;
    }

    /**
     * Validates from a reader with no substitution variables and reports locations against the
     * name app.conf.
     */
    private static List<String> validate(String server) {
        return problems(new Validator().validate(new StringReader(document(server)), "app.conf", new Properties()));
    }

    @Test
    void acceptsAGoodDocument() {
        assertEquals(List.of(), validate("host = h, port = 80, mode = fast, owner { name = ann }, address = \"10.0.0.1\","
            + " level = 1, tag = web, item { name = box, size = 2 }"));
    }

    @Test
    void reportsEachBrokenRuleAtItsLine() {
        assertEquals(List.of(
            "Error at app.conf: 6: root has property \"extra\", which is not allowed",
            "Error at app.conf: 8: host is the number 5, but it must be a string",
            "Error at app.conf: 9: mode is \"slow\", which is not one of the allowed values \"fast\", \"safe\"",
            "Error at app.conf: 7: owner.name is \"Ann\", which does not match the pattern ^[a-z]+$",
            "Error at app.conf: 5: root is missing required property \"port\""),
            validate("extra = 1\nowner { name = Ann }\nhost = 5\nmode = slow"));
    }

    @Test
    void checksCombiningKeywords() {
        List<String> problems = validate("host = h, port = 0, address = \"-x-\", level = 4, tag = none, legacy = true,"
            + " item { name = box, size = 2, color = red }");
        // address fails anyOf with one extra line per failed alternative. level matching both of
        // its two oneOf branches is an error, tag matching a forbidden schema is an error, and
        // legacy only produces a warning.
        assertEquals(List.of(
            "Error at app.conf: 6: address does not match any of the allowed schemas",
            "Error at app.conf: 6: address is \"-x-\", which is not an IPv4 address",
            "Error at app.conf: 6: address is \"-x-\", which is not a host name",
            "Error at app.conf: 6: item has property \"color\", which is not allowed",
            "Warning at app.conf: 6: legacy is deprecated: use mode",
            "Error at app.conf: 6: level does not match exactly one of the 2 allowed schemas: it matches 2",
            "Error at app.conf: 6: port is 0, which is less than the minimum of 1",
            "Error at app.conf: 6: tag matches a schema that it must not match"), problems);
    }

    @Test
    void resolvesAReferencedSchemaThatOnlyWarns() {
        // A schema made only of a $ref to the Limit schema. Validating the hardcoded value 20
        // against it gives a warning at the referenced file, because its keywords imply both
        // number and string, followed by errors for the type list, the maximum of 10 and the
        // string type.
        Schema limit = new Schema(ConfigFactory.parseString(
            "\"$ref\" = \"/com/tibco/ep/dtm/configuration/hocon/schema/sample/Limit.schema\"").root(), Schema.EMPTY_SCHEMA, null);
        assertEquals(List.of("Warning at /com/tibco/ep/dtm/configuration/hocon/schema/sample/Limit.schema: 1: The keywords of"
            + " this schema imply several types: number, string", "Error in hardcoded value: The value is none of the allowed types"
            + " \"number\", \"string\"", "Error in hardcoded value: limit is 20, which is greater than the maximum of 10",
            "Error in hardcoded value: limit is the number 20, but it must be a string"),
            problems(new Validator().validate("limit", ConfigValueFactory.fromAnyRef(20), limit)));
    }

    @Test
    void reportsSubstitutionsAndMissingSchemas() {
        Properties svars = new Properties();
        svars.setProperty("PORT", "81");
        assertEquals(List.of(), problems(new Validator().validate(
            new StringReader(document("host = h\nport = ${PORT}")), "app.conf", svars)));
        assertEquals(List.of("Error at app.conf: 7: substitution variable \"HOST\" has no value"), problems(new Validator()
            .validate(new StringReader(document("port = 1\nhost = ${HOST}")), "app.conf", svars)));

        String unknown = "name = n, version = \"1\", type = com.example.none, configuration { Thing { a = 1 } }";
        // A type with no schema on the class path passes by default. setRequireDefaultSchema(true)
        // turns that into an error naming the path built from the type and class name:
        // com.example.none and Thing give /com/example/none/Thing.schema.
        assertFalse(new Validator().validate(new StringReader(unknown), "x.conf", svars).hasErrors());
        assertEquals(List.of("Error at x.conf: 1: No schema /com/example/none/Thing.schema was found for this configuration class"),
            problems(new Validator().setRequireDefaultSchema(true).validate(new StringReader(unknown), "x.conf", svars)));
        // The header rules still apply: leaving out version is an error even when the
        // configuration block is empty.
        assertEquals(List.of("Error at x.conf: 1: root is missing required property \"version\""),
            problems(new Validator().validate(new StringReader("name = n, type = t, configuration {}"), "x.conf", svars)));
    }
}
