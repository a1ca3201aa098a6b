/*
 * Used for types such as boolean and null, where checking the type is all the type itself needs.
 * The supplied TypeCheck adds its own problem on a mismatch. The general keywords run afterwards,
 * and only when the type matched.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigValue;

/**
 * Validates a value whose type is all there is to check, then the keywords of any type.
 */
class SimpleTypeValidator extends TypeValidator {

    /**
     * Checks a value's type, adding a problem when it is wrong.
     */
    interface TypeCheck {
        /**
         * Returns true when the value has the expected type; on false it must already have added a
         * problem to the list.
         */
        boolean matches(String owner, ConfigValue value, Schema schema, ValidationProblemList problems);
    }

    private final TypeCheck typeCheck;

    SimpleTypeValidator(Schema schema, Validator validator, TypeCheck typeCheck) {
        super(schema, validator);
        this.typeCheck = typeCheck;
    }

    @Override
    void validate(String path, ConfigValue value, ValidationProblemList problems) {
        // A value of the wrong type skips the general keywords, so it gets a single problem
        // instead of follow-on ones.
        if (typeCheck.matches(path, value, getSchema(), problems)) {
            new NoTypeValidator(getSchema(), getValidator()).validate(path, value, problems);
        }
    }
}
