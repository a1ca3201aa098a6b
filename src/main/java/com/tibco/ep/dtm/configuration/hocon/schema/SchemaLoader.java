package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils.DisabledIncluder;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which loads a schema from a particular {@link SchemaReference}, recursively 
 * resolving embedded references to other schemas.
 * Applies additional rules to the JSON Schema specification to allow additional inference, and removal of unnecessary type information:
 * <ul>
 * <li> A schema can omit the "type" specification if the type can be inferred by the presence of one or more of the following:
 * <ul>
 * <li> "enum" with values of certain types
 * - e.g. <code> {"enum":["one","two","three"]} </code> is inferred to be "string"
 * </li>
 * <li> multipleOf
 * </li>
 * <li> maximum/exclusiveMaximum/minimum/exclusiveMinimum
 * </li>
 * <li> powerOfTwo
 * </li>
 * <li> format/maxLength/minLength/pattern
 * </li>
 * <li> additionalItems/items/maxItems/minItems/uniqueItems
 * </li>
 * <li> additionalProperties/dependencies/maxProperties/minProperties/properties/patternProperties/required
 * </li>
 * </ul>
 * <li> If no type can be inferred, the schema is left unchanged
 * </li>
 * <li> A warning is generated if multiple types can be inferred from the keywords present, e.g. 
 * <pre>
 * {
 * 	"maximum":100,
 *  "maxItems":10
 * }
 * </pre>
 * Is caused by the presence of both "maximum" (implying number) and "maxItems" (implying array)
 * </li>
 * <li>If a type is already present, no inference is made
 * </li>
 * </ul>
 *
 * The JSON schema specification has keywords which are only applicable to certain types - e.g. maximum.  
 * Currently, all keywords are allowed (with or without a "type" keyword) because applicability is dependent on the run-time use off the JSON. 
 * This may result in unexpected results - for example the $ref keyword which results in nested object being parsed against all keywords. 
 */
class SchemaLoader {
	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(SchemaLoader.class);
	/**
	 * A Class loader for loading of schemas
	 */
	private final ClassLoader classLoader;  
	/**
	 * The meta-schema
	 */
	private final Schema metaSchema;
	/**
	 * Whether validation against the meta-schema is skipped during loading
	 */
	private boolean disableValidation;
	/**
	 * The schemas loaded so far, and subschemas referenced within schemas
	 */
	private final Map<SchemaReference, Schema> schemaCache = new HashMap<SchemaReference, Schema>();
	/**
	 * Validator used to validate schema objects against the meta-schema during load
	 */
	private final Validator schemaValidator; 
	
	
	/**
	 * 	Create a schema loader with no classloader  and using the context classloader
	 */
	SchemaLoader() {
		this( null );
	}
	
	/**
	 * Create a schema loader with a specific classloader, searching the given classloader for schemas 
	 * @param classLoader the classloader to use when attempting to load a schema.  If this is null the context classloader is used
	 */
	SchemaLoader(final ClassLoader classLoader) {
		// The context classloader is captured once, when the loader is constructed, not on each
		// load.
		this.classLoader = classLoader!=null ? classLoader : Thread.currentThread().getContextClassLoader();
		// The meta-schema must load before the Validator is built: its load skips validation, so
		// it never reaches schemaValidator, which is still null at this point.
		metaSchema = bootLoad(SchemaReference.META_SCHEMA_REFERENCE);
		schemaValidator = new Validator(this);
		/* Preload the envelope schema */
		bootLoad(SchemaReference.ENVELOPE_SCHEMA_REFERENCE);
	}
	
	/** Loads a specific schema reference from a location - this schema is used by the schema loader itself
	 * @param schemaReference  the schema reference object
	 * @return the loaded schema
	 * @throws InternalErrorException if the schema could not be found or has errors
	 */
	private Schema bootLoad( final SchemaReference schemaReference ) throws IllegalArgumentException {
		// Built-in schemas are always read through this class's own classloader, so they are found
		// whatever loader the caller configured.
		final SchemaValidationResult schemaValidationResult = load(ValueDescriptorFactory.asSchemaReference(null , schemaReference, new ValidatorOrigin(SchemaMessageBundle.SCHEMA_LOADER_ENVIRONMENT)), SchemaLoader.class.getClassLoader());
		if (schemaValidationResult == null) {
			throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_BUILTIN_NOT_FOUND,schemaReference));
		} 
		// A built-in schema that fails to load or validate is an internal error, not a problem
		// reported to the user.
		if (schemaValidationResult.hasErrors()) {
			throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_BUILTIN_ERRORS,schemaReference), schemaValidationResult.toException());
		}
		return schemaValidationResult.getSchema();
	}

	
	/**
	 * Return the class loader this schema loader is using
	 * @return the ClassLoader
	 */
	ClassLoader getClassLoader() {
		return classLoader;
	}
	
	/** Return the Schema cache, of schemas loaded or referenced
	 * @return the cache
	 */
	Map<SchemaReference, Schema> getSchemaCache() {
		// This returns the live cache map, so entries callers add or remove affect later loads.
		return schemaCache;
	}

	/** Disable meta-schema validation during loading  */
	SchemaLoader disableValidation() {
		// This only affects loads after the call. The built-in schemas loaded by the constructor,
		// and anything already cached, keep the treatment they had.
		this.disableValidation = true;
		return this;
	}

	/**Load a schema from a specific location, using this schema loader's classloader
	 * @param schemaReferenceDesc the schema reference descriptor
	 * @return a SchemaValidationResult describing the loaded schema if any, and any problems that occurred during load.
	 */
	SchemaValidationResult load( final ValueDescriptor<SchemaReference> schemaReferenceDesc ) {
		// Only this entry point checks for null. The private overload assumes a non-null
		// descriptor.
		BasicUtils.assertNotNull("schemaReferenceDesc", schemaReferenceDesc);
		return load(schemaReferenceDesc, classLoader);
	}


	/**Load a schema from a specific location, using the given classloader 
	 * @param schemaReferenceDesc the location of the schema
	 * @param classLoader the loader to use to resolve the Schema reference, if an absolute reference (classpath) is used, 
	 * rather than a URL or file based reference
	 * @return a SchemaValidationResult describing the loaded schema if any, and any problems that occurred during load.
	 * null if the Schema could not be found
	 */
	private SchemaValidationResult load( final ValueDescriptor<SchemaReference> schemaReferenceDesc, final ClassLoader classLoader ) {
		final SchemaReference schemaReference = schemaReferenceDesc.getValue();
		Schema schema = null;
		ConfigObject schemaObject;
		final ValidationResult validationResult;
		try {
			/* First, see if we have schema from this location */
			if( (schema = schemaCache.get(schemaReference)) != null ) {
				DEBUG_LOGGER.trace( "loading cached {}", schema );
				return new SchemaValidationResult(schema);
			}
			if( (schemaObject = parseSchema(schemaReference,classLoader)) == null ) {
				DEBUG_LOGGER.trace( "attempted loading {}, not found", schemaReference );
				return null;
			}
			// The meta-schema is never validated against itself. With validation disabled, type
			// inference and $ref resolution are skipped too, and the raw object is cached under
			// the reference exactly as given.
			if( schemaReference.equals(SchemaReference.META_SCHEMA_REFERENCE) || disableValidation) {
				schema = new Schema(schemaObject,schemaReference,null);
				schemaCache.put(schemaReference, schema);
				return new SchemaValidationResult(schema);
			}
			/* Need to validate the schema against the overall meta-schema */
			DEBUG_LOGGER.trace( "loading {} - validating against meta-schema", schemaReference );
			validationResult = new ValidationResult( schemaObject.toConfig());
			schemaValidator.validate(null, schemaObject, metaSchema, validationResult);
			if( validationResult.hasErrors() ) {
				// A schema with meta-schema errors is not cached, so a later load of the same
				// reference parses and validates it again.
				return new SchemaValidationResult( new Schema(schemaReference,null), validationResult);
			}
			/* Infer types in the loaded schema */
			schemaObject = inferTypes(schemaObject,validationResult);
			/* Create the schema from the inferred object */
			schema = new Schema( schemaObject, schemaReference.getRootSchemaReference() ,null );
			/* Place the inferred, unresolved schema in the cache against the root schema reference */
			schemaCache.put(schemaReference.getRootSchemaReference(), schema);
			DEBUG_LOGGER.trace( "loading {} - resolving references within schema", schema );
			/* recursively resolve any $ref pointers */
			resolveReferences( schema, validationResult );
			/* Add all definitions to the cache */
			addDefinitions(schema);
			// For a root reference this is the schema cached above. For a reference with a
			// fragment, the entry exists only if resolution or addDefinitions cached that exact
			// reference.
			final Schema returnedSchema = schemaCache.get(schemaReference);
			return new SchemaValidationResult( returnedSchema, validationResult);
		} catch (ConfigException e) {
			final SchemaValidationResult errorResult = new SchemaValidationResult(new Schema(schemaReference,null));
			final String s = e.origin().description();
			String msg = e.getMessage();
			if( msg.startsWith(s) ) {
				// ConfigException messages begin with the origin description followed by ": ".
				// That prefix is dropped because the origin is reported separately. For example,
				// "a.conf: 4: Expecting a value" with description "a.conf: 4" becomes "Expecting a
				// value".
				msg = msg.substring(s.length()+2);
			}
			errorResult.add(new ValidationProblem(SeverityLevel.Error, ProblemType.SchemaInvalid,new ValidatorOrigin(e.origin()),msg));
			return errorResult;
		}
	}
	/**
	 * Walks every keyword that can hold sub-schemas and resolves $ref in each one. A node that is
	 * itself a $ref is not descended into, because its target was handled when it was loaded.
	 */
	private void resolveReferences(Schema schema, final ValidationProblemList problems ) {
		// Each node starts a fresh cycle list, so cycles are detected only along a single chain of
		// $ref hops, not across the whole tree walk.
		final Schema resolvedSchema =  resolveReference(schema,problems, new ArrayList<SchemaReference>());
		if( resolvedSchema != schema ) {
			/* This schema was resolved directly from a cache load, so we assume it has already had it's dependencies loaded */
			return;
		}
		/* Resolve any references in the schema itself */
		final ConfigObject schemaObject = schema.asConfigObject();
		/* Resolve any refs in additionalItems */
		ConfigValue cv;
		ValueDescriptor<ConfigObject> coDesc;
		ValueDescriptor<List<ConfigObject>> coListDesc;
		if( ( cv = schemaObject.get(Property.ADDITIONAL_ITEMS.toString())) != null) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.ADDITIONAL_ITEMS.toString(), cv)) != null) {
				resolveReferences( new Schema( coDesc.getValue(), schema,Property.ADDITIONAL_ITEMS.toString() ), problems);
			}
		}
		/* Resolve both variants of items */
		if((cv = schemaObject.get(Property.ITEMS.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.ITEMS.toString(), cv)) != null ) {
				resolveReferences( new Schema( coDesc.getValue(), schema,Property.ITEMS.toString() ), problems);
			}
			else if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ITEMS.toString(), cv)) != null ) {
				resolveReferencesInList(coListDesc, schema, problems, Property.ITEMS);
			}
		}
		/* Resolve any refs in additionalProperties */
		if( ( cv = schemaObject.get(Property.ADDITIONAL_PROPERTIES.toString())) != null) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.ADDITIONAL_PROPERTIES.toString(), cv)) != null) {
				resolveReferences( new Schema( coDesc.getValue(), schema,Property.ADDITIONAL_PROPERTIES.toString() ), problems);
			}
		}
		/* Resolve any refs in all members of any definitions object */
		if((cv = schemaObject.get(Property.DEFINITIONS.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.DEFINITIONS.toString(), cv)) != null ) {
				resolveReferencesInMap(coDesc, schema, problems, Property.DEFINITIONS);
			}
		}
		/* Resolve any refs in any properties object */
		if((cv = schemaObject.get(Property.PROPERTIES.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.PROPERTIES.toString(), cv)) != null ) {
				resolveReferencesInMap(coDesc, schema, problems, Property.PROPERTIES);
			}
		}
		/* Resolve any refs in any PATTERN properties object */
		if((cv = schemaObject.get(Property.PATTERN_PROPERTIES.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.PATTERN_PROPERTIES.toString(), cv)) != null ) {
				resolveReferencesInMap(coDesc, schema, problems, Property.PATTERN_PROPERTIES);
			}
		}
		/* Resolve any refs in any dependencies object */
		if((cv = schemaObject.get(Property.DEPENDENCIES.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.DEPENDENCIES.toString(), cv)) != null ) {
				resolveReferencesInMap(coDesc, schema, problems, Property.DEPENDENCIES);
			}
		}
		/* Resolve any refs in any allOf objects */
		if((cv = schemaObject.get(Property.ALL_OF.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ALL_OF.toString(), cv)) != null ) {
				resolveReferencesInList(coListDesc, schema, problems, Property.ALL_OF);
			}
		}
		/* Resolve any refs in any anyOf objects */
		if((cv = schemaObject.get(Property.ANY_OF.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ANY_OF.toString(), cv)) != null ) {
				resolveReferencesInList(coListDesc, schema, problems, Property.ANY_OF);
			}
		}
		/* Resolve any refs in any oneOf objects */
		if((cv = schemaObject.get(Property.ONE_OF.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ONE_OF.toString(), cv)) != null ) {
				resolveReferencesInList(coListDesc, schema, problems, Property.ONE_OF);
			}
		}
		if((cv = schemaObject.get(Property.NOT.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.NOT.toString(), cv)) != null ) {
				resolveReferences( new Schema(coDesc.getValue(), schema,Property.NOT.toString()), problems);
			}
		}
		/* Resolve any refs in any  merge clauses */
		if((cv = schemaObject.get(Property.MERGE.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.MERGE.toString(), cv)) != null  ) {
				resolveReferencesInList( coListDesc, schema, problems, Property.MERGE);
			}
		}
		if((cv = schemaObject.get(Property.CONDITIONAL_DEPENDENCIES.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.CONDITIONAL_DEPENDENCIES.toString(), cv)) != null  ) {
				/* Check each conditional dependency */
				int index = 0;
				for( final ConfigObject c : coListDesc.getValue() ) {
					// Each conditional dependency entry is itself a map of schemas. The index only
					// labels the entry in problem descriptions.
					resolveReferencesInMap( ValueDescriptorFactory.asConfigObject(MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, index), c,new ValidatorOrigin(c.origin())), schema,problems,Property.CONDITIONAL_DEPENDENCIES);
					++index;
				}
			}
		}
}
	/**
	 * Resolves references in each schema object of a list
	 * @param schemaObjectListDesc the list of schema objects
	 * @param schema the parent schema
	 * @param problems any violations are added to this list
	 * @param listType the property holding the list
	 */
	private void resolveReferencesInList(ValueDescriptor<List<ConfigObject>> schemaObjectListDesc, Schema schema, final ValidationProblemList problems, final Property listType) {
		int index = 0;
		for( final ConfigObject  co : schemaObjectListDesc.getValue() ) {
			// The description records the position, for example "allOf[2]".
			resolveReferences( new Schema(co, schema,MessageFormat.format("{0}[{1}]",listType.toString(),index) ), problems);
			++index;
		} 
	}
	
	/**
	 * Resolves references in each object value of a map
	 * @param mapDesc the map of schema objects
	 * @param parentSchema the parent schema
	 * @param problems any violations are added to this list
	 * @param mapType the property holding the map
	 */
	private void resolveReferencesInMap(ValueDescriptor<ConfigObject> mapDesc, Schema parentSchema,final ValidationProblemList problems, final Property mapType) {
		final ConfigObject map = mapDesc.getValue();
		for( final Entry<String,ConfigValue> e : map.entrySet() ) {
			/* Only scan those values which are an object */
			if( !e.getValue().valueType().equals(ConfigValueType.OBJECT)) {
				continue;
			}
			// The description records the key, for example "properties[name]".
			resolveReferences( new Schema((ConfigObject)e.getValue(),parentSchema,MessageFormat.format("{0}[{1}]", mapType.toString(),e.getKey()) ), problems);
		}
	}

	/** Resolves a schema reference to the target.  Handles caching, as well as reference loops
	 * @param schema 
	 * @param cycleDetect If passed in non-empty, the first element is assumed to be the original schema that is being resolved.  As dependencies are resolved, each subbsequently loaded 
	 * schema in the reference "chain" is added to this list, and the list is checked before a schema is loaded to make sure that a cycle has not been entered into. If a cycle 
	 * is detected, then an error is placed into the problems list and a copy of the unresolved schema is returned
	 * @return the resolved schema.  (If any embedded references were not found, then an unresolved schema is returned
	 */
	Schema resolveReference(final Schema schema, final ValidationProblemList problems, final List<SchemaReference> cycleDetect) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("problems", problems);
		BasicUtils.assertNotNull("cycleDetect", cycleDetect);
		/* If the schema has no reference, return it immediately */
		ValueDescriptor<SchemaReference> refDesc;
		if((refDesc = getReference(schema,problems)) == null) {
			return schema;
		}
		final SchemaReference ref = refDesc.getValue();
		final ValidatorOrigin origin = refDesc.getOrigin();
		// The repeated reference is appended before formatting so the message shows the closing
		// edge, for example "a -> b -> a".
		if( cycleDetect.contains(ref)) {
			cycleDetect.add(ref);
			problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.SchemaInvalid, origin,formatCycleError(cycleDetect)));
			// On a cycle, a copy of the unresolved schema is returned, so the caller continues
			// with the $ref left in place.
			return new Schema(schema,schema.getDescription());
		}
		cycleDetect.add(ref);
		final SchemaReference refRootSchemaReference = ref.getRootSchemaReference();
		/* If the schema is already in the cache, return it */
		Schema resolvedSchema = schemaCache.get(ref);
		
		if(resolvedSchema == null ) {
			Schema schemaToSearch =  schemaCache.get(refRootSchemaReference);
			if( schemaToSearch == null ) {
				/* Need to load the root object that contains the reference */
				final SchemaValidationResult refSchemaResult = load(ValueDescriptorFactory.asSchemaReference(null,refRootSchemaReference, origin));
				final int nErrors = problems.getErrorCount();
				if( refSchemaResult ==null ) {
					problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.SchemaNotFound, origin,MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_SCHEMA_NOT_FOUND,refDesc.getValueOwnerDescription(),refRootSchemaReference)));
				}
				else {
					problems.addAll(refSchemaResult);
				}
				// An error reported by that load leaves this reference unresolved and returns the
				// referring schema unchanged; warnings are passed on.
				if( problems.getErrorCount() > nErrors ) {
					return schema;
				}
				schemaToSearch= refSchemaResult.getSchema();
			}
			final ConfigValue pathValue;
			// A reference with no pointer elements resolves to the root document itself.
			if( (pathValue = searchPath( schemaToSearch.asConfigObject(),ref.toPointerElementList(),0)) == null  ) {
				problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.SchemaNotFound, origin,MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_SCHEMA_NOT_FOUND,refDesc.getValueOwnerDescription(),ref)));
				return schema;
			}
			/* Check that the pathValue is an object */
			if( !pathValue.valueType().equals(ConfigValueType.OBJECT)  ) {
				problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ValueWrongType,origin,MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_WRONG_REFERENCED_TYPE,refDesc.getValueOwnerDescription(), ConfigValueType.OBJECT, pathValue.valueType() ) ));
				return schema;
			}
			// The resolved schema is parented to the document it was found in, but keeps the
			// description of the schema that referred to it.
			resolvedSchema = new Schema( (ConfigObject) pathValue, schemaToSearch , schema.getDescription());
			/* Add this schema to the cache */
			schemaCache.put(ref, resolvedSchema);
		}
		/* Check if we need to resolve this reference */
		return resolveReference(resolvedSchema, problems , cycleDetect );

	}

	/**Find any schemas defined by the definitions property of this schema, and add them to the cache
	 * @param schema
	 */
	private void addDefinitions(final Schema schema) {
		final ConfigObject schemaObject = schema.asConfigObject();
		/* Add all members of any definitions object */
		ConfigValue cv;
		ValueDescriptor<ConfigObject> coDesc;
		if((cv = schemaObject.get(Property.DEFINITIONS.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.DEFINITIONS.toString(), cv)) != null ) {
				final  ConfigObject map = coDesc.getValue();
				for( final Entry<String,ConfigValue> e : map.entrySet() ) {
					SchemaReference definitionSchemaReference;
					try {
						// Keys are built as "#/definitions/<name>" and resolved against the
						// schema's scope, the same way $ref values are, so later references to a
						// definition hit this cache entry.
						definitionSchemaReference = schema.getResolutionScope().resolve(new SchemaReference("#/definitions/" + e.getKey()));
					} catch (ValidationException ex) {
						// The reference built here comes from the schema's own keys, so a failure
						// to resolve it is treated as an internal error rather than a schema
						// problem.
						throw new InternalErrorException(ex.getMessage(),ex);
					}
					// An entry already cached by $ref resolution is kept rather than replaced.
					if( !schemaCache.containsKey(definitionSchemaReference)) {
						schemaCache.put(definitionSchemaReference, new Schema((ConfigObject)e.getValue(),schema,String.format("definition[%s]", e.getKey()) ));
					}
				}
			}
		}
	}

	/** Gets a ValueDescriptor for the "$ref" reference specified within a schema.
	 * 
	 * Converts from a relative reference to an absolute reference in the case of relative URIs
	 * @param schema The schema
	 * @param problems any violations are added to this list
	 * @return Value Descriptor for the Reference if found, null if not
	 */
	ValueDescriptor<SchemaReference> getReference(final Schema schema, final ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("problems", problems);
		ValueDescriptor<SchemaReference> descriptor;
		final ConfigValue refValue;
		// A schema without $ref returns null here. Callers take null to mean there is nothing to
		// resolve.
		if( (refValue = schema.asConfigObject().get(Property.REF.toString())) == null ) {
			return null;
		}
		/* Get it as a Schema Reference */
		if( (descriptor = ValueDescriptorFactory.asSchemaReference(Property.REF.toString(),refValue,schema,problems))==null) {
			return null;
		}
		/* now resolve the reference */
		return ValueDescriptorFactory.asSchemaReference(Property.REF.toString(),schema.getResolutionScope().resolve(descriptor.getValue()),descriptor.getOrigin());
	}

	/**Searches the given value based upon the path list.  If the value is an object, the path list is interpreted as the path of the object keys to follow 
	 * if the path is a list, then the path is interpreted as an Integer
	 * @param configValue the value to search
	 * @param pointerPath the pointed path
	 * @param pathIndex index within the list representing the currently considered path
	 * @return the value at the path, or null if no value at that pat exists
	 */
	private ConfigValue searchPath(final ConfigValue configValue, final List<String> pointerPath, final int pathIndex) {
		// The recursion ends once every pointer element has been consumed. An empty path returns
		// the value it was given.
		if( pathIndex == pointerPath.size() ) {
			//We have found an intermediate or final  value
			return configValue;
		}
		final String topPathElement = pointerPath.get(pathIndex);
		if( configValue.valueType().equals(ConfigValueType.OBJECT) ) {
			/* Check if the top is a member */
			final ConfigObject configObject = (ConfigObject) configValue;
			final ConfigValue childValue;
			if( (childValue = configObject.get(topPathElement)) == null ) {
				return null;
			}
			return searchPath(childValue,pointerPath,pathIndex+1);
		}
		if( configValue.valueType().equals(ConfigValueType.LIST) ) {
			/* Try to parse an interger from the path */
			int listIndex;
			try {
				// Array steps must be decimal integers. A non-numeric element means no match.
				listIndex = Integer.parseInt(topPathElement);
			} catch( NumberFormatException e ) {
				return null;
			}
			final ConfigList list = (ConfigList) configValue;
			/* Out of range */
			if(listIndex < 0 || listIndex > list.size()-1) {
				return null;
			}
			return searchPath(list.get(listIndex), pointerPath, pathIndex+1);
		}
		/* Invalid Path */
		return null;
	}
	
	/**
	 * Adds "type" declarations to schemas where not explicitly available based upon keywords present
	 * @param schemaObject The schema object to review for additional type information
	 * @param problems any warnings are added to this list
	 * @return the schema object with inferred types
	 */
	private ConfigObject inferTypes(ConfigObject schemaObject,final ValidationProblemList problems) {
		ConfigValue cv;
		ValueDescriptor<ConfigObject> coDesc;
		ValueDescriptor<List<ConfigObject>> coListDesc;
		if( (cv = schemaObject.get(Property.ADDITIONAL_ITEMS.toString())) != null) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.ADDITIONAL_ITEMS.toString(), cv)) != null) {
				schemaObject = schemaObject.withValue(Property.ADDITIONAL_ITEMS.toString(), inferTypes(coDesc.getValue(),problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Check both variant of items schemas */
		if((cv = schemaObject.get(Property.ITEMS.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.ITEMS.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.ITEMS.toString(), inferTypes(coDesc.getValue(),problems)).withOrigin(schemaObject.origin());
			}
			else if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ITEMS.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.ITEMS.toString(), inferTypesFromList(coListDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in additionalProperties */
		if( ( cv = schemaObject.get(Property.ADDITIONAL_PROPERTIES.toString())) != null) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.ADDITIONAL_PROPERTIES.toString(), cv)) != null) {
				schemaObject = schemaObject.withValue(Property.ADDITIONAL_PROPERTIES.toString(), inferTypes(coDesc.getValue(),problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any value within the definitions object */
		if((cv = schemaObject.get(Property.DEFINITIONS.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.DEFINITIONS.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.DEFINITIONS.toString(), inferTypesFromMap(coDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any properties object */
		if((cv = schemaObject.get(Property.PROPERTIES.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.PROPERTIES.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.PROPERTIES.toString(), inferTypesFromMap(coDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any PATTERN properties object */
		if((cv = schemaObject.get(Property.PATTERN_PROPERTIES.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.PATTERN_PROPERTIES.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.PATTERN_PROPERTIES.toString(), inferTypesFromMap(coDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any dependencies object */
		if((cv = schemaObject.get(Property.DEPENDENCIES.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.DEPENDENCIES.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.DEPENDENCIES.toString(), inferTypesFromMap(coDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any allOf objects */
		if((cv = schemaObject.get(Property.ALL_OF.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ALL_OF.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.ALL_OF.toString(), inferTypesFromList(coListDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any anyOf objects */
		if((cv = schemaObject.get(Property.ANY_OF.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ANY_OF.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.ANY_OF.toString(), inferTypesFromList(coListDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any oneOf objects */
		if((cv = schemaObject.get(Property.ONE_OF.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.ONE_OF.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.ONE_OF.toString(), inferTypesFromList(coListDesc,problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in the "not" sub-schema */
		if((cv = schemaObject.get(Property.NOT.toString())) != null  ) {
			if( (coDesc = ValueDescriptorFactory.asConfigObject(Property.NOT.toString(), cv)) != null ) {
				schemaObject = schemaObject.withValue(Property.NOT.toString(), inferTypes(coDesc.getValue(),problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Infer types in any merge clauses */
		if((cv = schemaObject.get(Property.MERGE.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.MERGE.toString(), cv)) != null  ) {
				schemaObject = schemaObject.withValue(Property.MERGE.toString(), inferTypesFromList(coListDesc, problems)).withOrigin(schemaObject.origin());
			}
		}
		/* Conditional dependencies list */
		if((cv = schemaObject.get(Property.CONDITIONAL_DEPENDENCIES.toString())) != null  ) {
			if( (coListDesc = ValueDescriptorFactory.asConfigObjectList(Property.CONDITIONAL_DEPENDENCIES.toString(), cv)) != null  ) {
				/* Check each conditional dependency */
				final List<ConfigObject> inferredListOfConfigObjects = new ArrayList<ConfigObject>();
				int index = 0;
				for( final ConfigObject c : coListDesc.getValue() ) {
					inferredListOfConfigObjects.add( inferTypesFromMap(ValueDescriptorFactory.asConfigObject(MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, index), c,new ValidatorOrigin(c.origin())), problems) );
					++index;
				}
				// The rebuilt list keeps the original member order and the origin of the original
				// list value.
				schemaObject = schemaObject.withValue(Property.CONDITIONAL_DEPENDENCIES.toString(), ConfigValueFactory.fromIterable(inferredListOfConfigObjects).withOrigin(cv.origin())).withOrigin(schemaObject.origin());
			}
		}

		
		/* See if the type is already present */
		if( schemaObject.get(Property.TYPE.toString()) != null) {
			return schemaObject;
		}
		// An enum contributes one type for each kind of member it holds. For example, ["a",1]
		// implies both number and string and so produces the multiple-types warning.
		final boolean isNumber = 
				schemaObject.get(Property.MULTIPLE_OF.toString()) != null ||
				schemaObject.get(Property.MAXIMUM.toString()) != null ||
				schemaObject.get(Property.EXCLUSIVE_MAXIMUM.toString()) != null ||
				schemaObject.get(Property.MINIMUM.toString()) != null ||
				schemaObject.get(Property.EXCLUSIVE_MINIMUM.toString()) != null ||
				hasEnumWithMemberOfType(schemaObject, ConfigValueType.NUMBER);
		// powerOfTwo implies integer. Combined with maximum it yields ["integer","number"] along
		// with a warning.
		final boolean isInteger = 
				schemaObject.get(Property.POWER_OF_TWO.toString()) != null;
		final boolean isString =
				schemaObject.get(Property.FORMAT.toString()) != null ||
				schemaObject.get(Property.MAX_LENGTH.toString()) != null ||
				schemaObject.get(Property.MIN_LENGTH.toString()) != null ||
				schemaObject.get(Property.PATTERN.toString()) != null ||
				hasEnumWithMemberOfType(schemaObject, ConfigValueType.STRING);
		
		final boolean isArray =
				schemaObject.get(Property.ADDITIONAL_ITEMS.toString()) != null ||
				schemaObject.get(Property.ITEMS.toString()) != null ||
				schemaObject.get(Property.MAX_ITEMS.toString()) != null ||
				schemaObject.get(Property.MIN_ITEMS.toString()) != null ||
				schemaObject.get(Property.UNIQUE_ITEMS.toString()) != null ||
				hasEnumWithMemberOfType(schemaObject, ConfigValueType.LIST);
		final boolean isObject =
				schemaObject.get(Property.ADDITIONAL_PROPERTIES.toString()) != null ||
				schemaObject.get(Property.DEPENDENCIES.toString()) != null ||
				schemaObject.get(Property.MAX_PROPERTIES.toString()) != null ||
				schemaObject.get(Property.MIN_PROPERTIES.toString()) != null ||
				schemaObject.get(Property.PROPERTIES.toString()) != null ||
				schemaObject.get(Property.PATTERN_PROPERTIES.toString()) != null ||
				schemaObject.get(Property.REQUIRED.toString()) != null ||
				hasEnumWithMemberOfType( schemaObject, ConfigValueType.OBJECT);
		/* Determine which keywords were seen, ordered by type name */
		final List<String> inferredTypes = new ArrayList<String>();
		// Types are added in alphabetical order, so the type list and the warning text are
		// deterministic. For example, maximum plus maxItems gives "array, number".
		if (isArray) {
			inferredTypes.add(Type.ARRAY.toString());
		}
		if (isInteger) {
			inferredTypes.add(Type.INTEGER.toString());
		}
		if (isNumber) {
			inferredTypes.add(Type.NUMBER.toString());
		}
		if (isObject) {
			inferredTypes.add(Type.OBJECT.toString());
		}
		if (isString) {
			inferredTypes.add(Type.STRING.toString());
		}
		/* inferred 0, just return the object */
		if( inferredTypes.size()==0 ) {
			return schemaObject;
		}
		/* Only 1 type was inferred - set the type to the inferred type */
		if( inferredTypes.size() == 1 ) {
			// A single inferred type is stored as a plain string rather than a one-element list.
			return schemaObject.withValue(Property.TYPE.toString(), ConfigValueFactory.fromAnyRef(inferredTypes.get(0))).withOrigin(schemaObject.origin());
		}
		/**
		 * Multiple types were inferred. Set the type specification to be the multiples types,
		 * and create a warning
		 */
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for( final String  t : inferredTypes ) {
			if( first ) {
				first = false;
			}
			else {
				sb.append(", ");
			}
			sb.append(t);
		}
		problems.add( new ValidationProblem(SeverityLevel.Warning,ProblemType.MultipleImplicitTypes, new ValidatorOrigin(schemaObject.origin()),MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_MULTIPLE_IMPLICIT_TYPES,sb.toString())));
		// Several inferred types are stored as a list, which JSON Schema reads as a union of those
		// types.
		return schemaObject.withValue(Property.TYPE.toString(), ConfigValueFactory.fromIterable(inferredTypes)).withOrigin(schemaObject.origin());
	}

	/**
	 * Infers types in each schema of a list, keeping member order, and gives the new list the
	 * origin of the original list.
	 */
	private ConfigList inferTypesFromList(ValueDescriptor<List<ConfigObject>> schemaObjectListDesc,  final ValidationProblemList problems) {
		final List<ConfigObject> inferred  = new ArrayList<ConfigObject>();
		for( final ConfigObject  co : schemaObjectListDesc.getValue() ) {
			inferred.add( inferTypes( co, problems ) );
		}
		return ConfigValueFactory.fromIterable(inferred).withOrigin(schemaObjectListDesc.getOrigin().toHOCONOrigin());
	}

	/**
	 * Infers types in each object-valued entry of a map. Non-object entries are copied unchanged.
	 */
	private ConfigObject inferTypesFromMap(ValueDescriptor<ConfigObject> mapDesc,  final ValidationProblemList problems) {
		final ConfigObject map = mapDesc.getValue();
		ConfigObject mapWithInferredTypes = map;
		for( final Entry<String,ConfigValue> e : map.entrySet() ) {
			/* Only scan those values which are an object */
			if( !e.getValue().valueType().equals(ConfigValueType.OBJECT)) {
				continue;
			}
			mapWithInferredTypes = mapWithInferredTypes.withValue(e.getKey(), inferTypes( (ConfigObject)e.getValue(), problems));
		}
		return mapWithInferredTypes;
	}
	/**
	 * Examines the enum value in the schema to see if it has a member of the specified type
	 * @param schemaObject schema object
	 * @param wantType check for this value
	 * @return true if the enum exists, and has at least one entry of the specified type
	 */
	final boolean hasEnumWithMemberOfType(final ConfigObject schemaObject,final ConfigValueType wantType) {
		final ConfigValue enumValue;
		// The enum keyword is looked up by its literal name. An absent enum, or one that is not a
		// list, never implies a type.
		if( (enumValue = schemaObject.get("enum") ) == null ) {
			return false;
		}
		if( !enumValue.valueType().equals(ConfigValueType.LIST)) {
			return false;
		}
		for( final ConfigValue memVal : (ConfigList)enumValue  ) {
			if( memVal.valueType().equals(wantType)) {
				return true;
			}
		}
		return false;
	}

	/** Parses schema, with full substitution, but resolution at the top level only
	 * @param schemaReference location of schema
	 * @param classLoader the loader to use to resolve the Schema reference, if an absolute reference (classpath) is used, 
	 * rather than a URL or file based reference
	 * @return parsed schema, or null if it could not be read
	 */
	private ConfigObject parseSchema(final SchemaReference schemaReference, final ClassLoader classLoader) throws ConfigException {
		// try-with-resources closes the reader on every path.
		try( Reader reader = schemaReference.getReaderForLocation(classLoader)) {
			// A null reader means nothing exists at the location, and load reports that as "not
			// found" by returning null.
			if( reader == null ) {
				return null;
			}
			// Includes are disabled while parsing schema files, so a schema can never pull in
			// other files through HOCON include.
			final ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF, new DisabledIncluder(schemaReference.toString(),SchemaMessageBundle.SCHEMA_LOADER_VALIDATION_SCHEMA_DESC),schemaReference.toString());
			// Substitutions are resolved before the root object is taken, so ${...} values are
			// already expanded when validation runs.
			return ConfigUtils.parseReader(reader, cpo).resolve(ConfigUtils.defaultConfigResolveOptions()).root();
		} catch( final IOException e ) {
			// Read failures, including failures while closing the reader, are treated the same as
			// a missing schema.
			return null;
		}
	}

	/**
	 * Format cycle error from cycle list
	 * @param cycleDetect each schema is separated by a -> 
	 * @return the formatted error
	 */
	private String formatCycleError(final List<SchemaReference> cycleDetect) {
		// Joins the chain with " -> ". For example, [a, b, a] becomes "a -> b -> a".
		boolean first  = true;
		final StringBuilder sb = new StringBuilder();
		for( final SchemaReference cycleMem : cycleDetect ) {
			if( first ) {
				first = false;
			}
			else {
				sb.append(" -> ");
			}
			sb.append(cycleMem);
		}
		return MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_SCHEMA_REFERENCE_CYCLE_ERROR, sb.toString() );
	}

}
