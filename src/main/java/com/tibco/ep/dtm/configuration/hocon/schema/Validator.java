package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>Validator</code> is used to validate a HOCON configuration file against
 * a schema. Some of the public methods accept instances of <code>Properties</code>
 * to make variable substitutions in the HOCON document being validated.
 * <p>
 * If the document does not declare a schema, the entries of its <code>configuration</code>
 * object are keyed by class name, and the <code>type</code> attribute is used to
 * locate the schema for each class.
 * </p>
 * <p>
 * All validation operates on a <code>Config</code> representation of the HOCON
 * document.
 * </p>
 */
public class Validator extends SchemaConsumer {
  private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(Validator.class);
  
  static private Pattern SUBST_READER_ERROR_PATTERN;
  
  static {
    try {
      // Group 1 keeps an optional message-code prefix, group 2 is the line number and group 3 the
      // message text. For "Error at app.conf: 7: unexpected end", the line is 7 and the text is
      // "unexpected end". The greedy ".+" makes group 2 the last "colon, digits, colon" run after
      // "Error at".
      SUBST_READER_ERROR_PATTERN = Pattern.compile("(TIBCO-EP-DTM-[0-9]+: )?Error at .+:\\s*([0-9]+):\\s*(.+)");
    }
    catch(PatternSyntaxException e) {
      // A failed compile here fails class initialisation, so no Validator can be created at all.
      throw new InternalErrorException(SchemaMessageBundle.SCHEMA_PATTERN_COMPILE_ERROR, e);
    }
    
  }
  
  /**
   * Defaults to false, so a class entry with no schema is skipped without a problem unless this is
   * turned on.
   */
  private boolean requireDefaultSchema;
  
  /**
   * Creates a <code>Validator</code>.
   */
  public Validator() {
  }

  /**
   * Creates a <code>Validator</code> using the specified <code>ClassLoader</code>.
   *
   * @param classLoader The <code>ClassLoader</code> used to load schemas.
   */
  public Validator(ClassLoader classLoader) {
    super(classLoader);
  }

  /**
   * @param schemaLoader The loader used to locate schemas.
   */
  Validator(SchemaLoader schemaLoader) {
    super(schemaLoader);
  }

  
  /**
   * Sets whether schemas must be found for all classes. If <code>true</code>,
   * a <code>SchemaNotFound</code> <code>ValidationProblem</code> will be reported
   * for any missing class schemas.
   * 
   * @param requireDefaultSchema Whether class schemas are required.
   * @return this <code>Validator</code> instance.
   */
  public Validator setRequireDefaultSchema(boolean requireDefaultSchema) {
    this.requireDefaultSchema = requireDefaultSchema;
    return this;
  }

  /**
   * Validates the document represented by the specified <code>Reader</code> against
   * the schema specified by <code>schemaReference</code>.
   *
   * @param reader The <code>Reader</code> serving the HOCON document.
   * @param sourceDesc A description of the source document used for error messages.
   * @param svars The set of properties used for substitutions in the HOCON document.
   * @param schemaReference A reference to the schema used for validation.
   *
   * @return A <code>ValidationResult</code> which may hold multiple <code>ValidationProblems</code>.
   */
  @SuppressWarnings("PMD.AvoidCatchingThrowable")  // We want to call close() and suppress any exception
  public ValidationResult validate(Reader reader, String sourceDesc,
      Properties svars, SchemaReference schemaReference) {
    BasicUtils.assertNotNull("reader", reader);
    BasicUtils.assertNotNull("sourceDesc", sourceDesc);
    BasicUtils.assertNotNull("svars", svars);
    BasicUtils.assertNotNull("schemaReference", schemaReference);

    // The SubstitutingReader is closed on every path. Substitution errors surface as IOException
    // while parsing and become an IOError problem, not a thrown exception.
    try(SubstitutingReader sr = new SubstitutingReader(reader, svars, sourceDesc)) {
      final ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF,
          new ConfigUtils.DisabledIncluder(sourceDesc, SchemaMessageBundle.VALIDATOR_CONFIG_DESC), sourceDesc);

      return validate(ConfigUtils.parseReader(sr, cpo), schemaReference);
    }
    catch(IOException e) {
      return createValidationResultFromIOException(e, sourceDesc);
    }
    catch(ConfigException e) {
      return createValidationResultFromConfigException(e, sourceDesc);
    }
  }

  /**
   * Validates the document represented by the specified <code>Config</code> against the schema specified
   * by <code>schemaReference</code>.
   *
   * @param document The <code>Config</code> serving the HOCON document.
   * @param schemaReference A reference to the schema used for validation.
   *
   * @return A <code>ValidationResult</code> which may hold multiple <code>ValidationProblems</code>.
   */

  public ValidationResult validate(Config document, SchemaReference schemaReference) {
    BasicUtils.assertNotNull("document", document);
    BasicUtils.assertNotNull("schemaReference", schemaReference);

    // The schema reference comes from the caller and not from the document, so it has no line; -1
    // marks the line as unknown.
    ValidatorOrigin origin =
        new ValidatorOrigin(SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC, -1);

    return validate(document,
        ValueDescriptorFactory.asSchemaReference(null, schemaReference, origin));
  }

  /**
   * Validates the document represented by the specified <code>Reader</code> against its internal schema, which
   * may be a class schema (see {@link #validate(Config)} for more details), and
   * also using <code>svars</code> to make substitutions in the HOCON document.
   *
   * @param reader The <code>Reader</code> serving the HOCON document.
   * @param sourceDesc A description of the source document used for error messages.
   * @param svars The set of properties used for substitutions in the HOCON document.
   *
   * @return A <code>ValidationResult</code> which may hold multiple <code>ValidationProblems</code>.
   */
  @SuppressWarnings("PMD.AvoidCatchingThrowable")  // We want to call close() and suppress any exception
  public ValidationResult validate(Reader reader, String sourceDesc,
      Properties svars) {
    BasicUtils.assertNotNull("reader", reader);
    BasicUtils.assertNotNull("sourceDesc", sourceDesc);
    BasicUtils.assertNotNull("svars", svars);

    try(SubstitutingReader sr = new SubstitutingReader(reader, svars, sourceDesc)) {
      final ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF,
          new ConfigUtils.DisabledIncluder(sourceDesc, SchemaMessageBundle.VALIDATOR_CONFIG_DESC), sourceDesc);

      return validate(ConfigFactory.parseReader(sr, cpo));
    }
    catch(IOException e) {
      return createValidationResultFromIOException(e, sourceDesc);
    }
    catch(ConfigException e) {
      return createValidationResultFromConfigException(e, sourceDesc);
    }
  }

  private ValidationResult createValidationResultFromIOException(IOException e, String sourceDesc) {

    final String msg = e.getMessage();

    ValidatorOrigin origin;
    final String description;

    // Here the whole message must fit the pattern. Otherwise the full message is kept as the
    // description with no line number.
    Matcher m = SUBST_READER_ERROR_PATTERN.matcher(msg);

    if (m.matches()) {
      // Exception while loading and parsing file
      origin = new ValidatorOrigin(sourceDesc, Integer.parseInt(msg.substring(m.start(2), m.end(2))));
      description = (m.group(1) == null ? "" : m.group(1)) + msg.substring(m.start(3), m.end(3));
    }
    else {
      origin = new ValidatorOrigin(sourceDesc, -1);
      description = msg;
    }
    ValidationProblemList pl = new ValidationProblemList();
    pl.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
        ValidationProblem.ProblemType.IOError, origin, description));
    // Parsing failed, so the result carries an empty Config rather than a partial document.
    return new ValidationResult(ConfigFactory.empty(), pl);
  }

  /*
   * Uses the error description from ConfigException and attempts to filter out noise like, "error at file:line:pos: ".
   *
   * We attempt to extract the line number from the exception message, using the sourceDesc
   * passed in the call as location; otherwise the origin of the exception is used.
   */
  private ValidationResult createValidationResultFromConfigException(ConfigException e, String sourceDesc) {

    final String msg = e.getMessage();
    ValidatorOrigin origin;
    final String description;

    Matcher m = SUBST_READER_ERROR_PATTERN.matcher(msg);
    // Unlike the IOException path, find() accepts the pattern anywhere in the message. This
    // catches substitution errors wrapped inside a longer ConfigException message.
    if (m.find()) {
      // Exception while loading and parsing file
      origin = new ValidatorOrigin(sourceDesc, Integer.parseInt(msg.substring(m.start(2), m.end(2))));
      description = (m.group(1) == null ? "" : m.group(1)) + msg.substring(m.start(3), m.end(3));
    }
    else {
      // Without a recognisable line, the origin comes from the exception itself, not from
      // sourceDesc.
      origin = new ValidatorOrigin(e.origin());
      final String originDesc = e.origin().description();

      if (msg.startsWith(originDesc)) {
        // Skips the origin description plus the ": " that follows it. For origin "a.conf: 3" and
        // message "a.conf: 3: Expecting end", the description is "Expecting end".
        description  = msg.substring(originDesc.length() + 2);
      }
      else {
        description = msg;
      }
    }
    ValidationProblemList pl = new ValidationProblemList();
    pl.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
        ValidationProblem.ProblemType.HOCONSyntaxError,
        origin,
        description));
    return new ValidationResult(ConfigFactory.empty(), pl);
  }


  /**
   * Validates the document represented by the specified <code>Config</code> against its internal schema, which
   * may be a class schema (see below).
   * <p>
   * If a schema has been explicitly declared with the <code>schema</code> entry, the document
   * values are validated against that.
   * Otherwise the document is validated against the envelope schema and, if that succeeds,
   * each entry of the <code>configuration</code> object, keyed by class name, is validated
   * against the schema located for that class and the package given by the <code>type</code>
   * attribute. If no schema is found for a class, a problem is only reported when schemas are
   * required (see {@link #setRequireDefaultSchema(boolean)}).
   * </p>
   *
   * @param document The <code>Config</code> serving the HOCON document.
   *
   * @return A <code>ValidationResult</code> which may hold multiple <code>ValidationProblems</code>.
   */
  public ValidationResult validate(Config document) {
    BasicUtils.assertNotNull("document", document);
    ConfigValue schemaValue;
    // A document that names its own schema is checked only against that schema. The envelope and
    // class schemas are then never consulted.
    if ((schemaValue = document.root().get(Schema.Property.SCHEMA.toString())) != null) {
      final ValidationResult result = new ValidationResult(document);

      // Problems with the schema reference value itself are added to result. Validation stops
      // before loading anything if there are any.
      final ValueDescriptor<SchemaReference> schemaLocDesc = 
          ValueDescriptorFactory.asSchemaReference(Schema.Property.SCHEMA.toString(),
              schemaValue, Schema.EMPTY_SCHEMA, result);

      if (result.hasErrors()) {
        return result;
      }

      return validate(document, schemaLocDesc);
    }

    // Validate against the envelope schema
    final ValidationResult envelopeResult = validate(document, SchemaReference.ENVELOPE_SCHEMA_REFERENCE);
    // Class schemas are only used once the envelope validates. validateAgainstClassSchemas reads
    // "type" and "configuration" without checking that they exist, and the Config getters throw
    // ConfigException when a path is missing.
    if (envelopeResult.hasErrors()) {
      return envelopeResult;
    }

    return validateAgainstClassSchemas(document, requireDefaultSchema);
  }

  /*
   * Implementation that validates document against the schema described by schemaLocDesc.
   */
  private ValidationResult validate(Config document,
      ValueDescriptor<SchemaReference> schemaLocDesc) {

    final ValidationResult result = new ValidationResult(document);

    final SchemaValidationResult schemaResult = getSchemaLoader().load(schemaLocDesc);
    // Null from load means no schema was found; a result with errors means the schema itself is
    // invalid. In both cases the document is not checked against it.
    if (schemaResult == null) {
      result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.SchemaNotFound,
          schemaLocDesc.getOrigin(),
          MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_NOT_FOUND,
              schemaLocDesc.getValueOwnerDescription(),
              schemaLocDesc.getValue())));
    }
    else if (schemaResult.hasErrors()) {
      addSchemaValidationErrors(result, schemaLocDesc, schemaResult);
    }
    else {
      // The "schema" key is removed first, so the declaration is not validated against the schema
      // it names.
      validate(null, document.root().withoutKey(Schema.Property.SCHEMA.toString()), schemaResult.getSchema(), result);
    }

    return result;
  }

  /*
   * Implementation that validates document against a schema based on package names in document.
   */
  private ValidationResult validateAgainstClassSchemas(Config document,
      boolean requireSchema) {
    final ValueDescriptor<String> pkgDesc = 
        ValueDescriptorFactory.asString(null, document.getValue("type"), false);

    final ValidationResult result = new ValidationResult(document);
    final ConfigObject configSection = document.getObject("configuration");

    // Each class entry is loaded and validated on its own. Problems accumulate in one result, and
    // a missing or invalid schema for one class does not stop the rest.
    for (Map.Entry<String, ConfigValue> ent : configSection.entrySet()) {
      final String className = ent.getKey();
      final ValueDescriptor<String> classNameDesc = 
          ValueDescriptorFactory.asString(className, className, new ValidatorOrigin(ent.getValue().origin()));

      final ValueDescriptor<SchemaReference> schemaLocDesc = getSchemaDesc(pkgDesc.getValue(), classNameDesc);

      final SchemaValidationResult schemaResult = getSchemaLoader().load(schemaLocDesc);
      if (schemaResult == null) {
        // Only here does requireDefaultSchema matter; an explicitly declared schema that is
        // missing is always an error.
        if (requireSchema) {
          result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
              ValidationProblem.ProblemType.SchemaNotFound,
              schemaLocDesc.getOrigin(),
              MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_AND_UMBRELLA_NOT_FOUND,
                    schemaLocDesc.getValue())));
        }
      }
      else if (schemaResult.hasErrors()) {
        addSchemaValidationErrors(result, schemaLocDesc, schemaResult);
      }
      else {
        validate(null, ent.getValue(), schemaResult.getSchema(), result);
      }
    }
    return result;
  }

  /*
   * Common method to add problems from schema validation result into result, reporting the problems.
   */
  private void addSchemaValidationErrors(ValidationResult result,
      final ValueDescriptor<SchemaReference> schemaLocDesc, ValidationProblemList schemaErrors) {

    // A summary SchemaInvalid problem goes first, followed by every problem found in the schema
    // itself.
    result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
        ValidationProblem.ProblemType.SchemaInvalid,
        schemaLocDesc.getOrigin(),
        MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_HAS_ERRORS,
            schemaLocDesc.getValueOwnerDescription(),
            schemaLocDesc.getValue())));
    result.addAll(schemaErrors);
    
  }

  /**
   * Validates the specified <code>ConfigValue</code> against the specified schema.
   * Any problems detected when validating the configuration against the schema are
   * added to the list of <code>ValidationProblems</code> that is returned.
   *
   * @param valueOwnerDesc A description of the owner of the value and used in error messages. 
   * May be <code>null</code>.
   * @param configValue The <code>ConfigValue</code> to validate
   * @param schema The schema used for validation.
   *
   * @return A <code>ValidationProblemList</code> of the problems detected, or an empty
   * list (never <code>null</code>).
   */
  public ValidationProblemList validate(String valueOwnerDesc, ConfigValue configValue,
      Schema schema) {

    BasicUtils.assertNotNull("configValue", configValue);
    BasicUtils.assertNotNull("schema", schema);

    ValidationProblemList problems = new ValidationProblemList();
    validate(valueOwnerDesc, configValue, schema, problems);

    return problems;
  }

  /**
   * Appends to the caller's list instead of returning a new one, so nested and repeated checks
   * share a single problem list.
   */
  void validate(String valueOwnerDesc, ConfigValue configValue, Schema schema, ValidationProblemList problems) {

    DEBUG_LOGGER.trace("validating \"{}\" against {}", valueOwnerDesc, schema);

    // References are resolved before the types are read, so a schema that only points elsewhere is
    // validated by the target's types.
    final Schema refSchema = getSchemaLoader().resolveReference(schema, problems, new ArrayList<>());

    final List<Schema.Type> types = refSchema.getTypes();

    // A schema with no declared type still gets a validator, and its other constraints are
    // checked.
    if (types == null) {
      // No type declared, so validate without a type
      TypeValidator tv = TypeValidatorFactory.createValidatorForType(null, refSchema, this);
      tv.validate(valueOwnerDesc, configValue, problems);
    }
    else
    {
      if (types.size() == 1) {
        TypeValidator tv = TypeValidatorFactory.createValidatorForType(types.get(0), refSchema, this);
        tv.validate(valueOwnerDesc, configValue, problems);
      }
      else {
        // More than one type allowed so the value is valid if it doesn't
        // generate any problems against any of the allowed types.

        int nTypesWithProblems = 0;

        // Problems for each candidate type go into a side list. They reach the caller only if
        // every type fails. If any one type passes, the value is valid and the other types'
        // problems are discarded. For types ["string", "number"] and value 5, only "string" fails,
        // so nothing is reported.
        ValidationProblemList typeListProblems = new ValidationProblemList();
        // Builds the type list for the message, e.g. "string", "number".
        StringBuilder problemTypes = new StringBuilder();
        boolean first = true;

        for (Schema.Type type: types) {
          if (first) {
            first = false;
          }
          else {
            problemTypes.append(", ");
          }
          problemTypes.append('"').append(type.toString()).append('"');

          // Comparing the size before and after tells whether this particular type added problems.
          int nProblems = typeListProblems.size();

          TypeValidator tv = TypeValidatorFactory.createValidatorForType(type, refSchema, this);
          tv.validate(valueOwnerDesc, configValue, typeListProblems);

          if (typeListProblems.size() > nProblems) {
            nTypesWithProblems++;
          }
        }

        if (nTypesWithProblems == types.size()) {
          final String msg = MessageFormat.format(SchemaMessageBundle.VALIDATOR_MULTIPLE_TYPE_ERRORS,
              problemTypes);
          problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
              ValidationProblem.ProblemType.MultiTypeValidationFailure,
              new ValidatorOrigin(configValue.origin()),
              msg));
          // The per-type problems follow the summary so that the reason for each failure is still
          // visible.
          problems.addAll(typeListProblems);
        }
      }
    }
  }
}
