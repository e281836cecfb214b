/*
 * Base check that a field, when present, holds a String and, if validateEmpty is set, a non-empty
 * one; transformValue does nothing and is overridden by subclasses that rewrite the value.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

public class StringFieldValidator implements JsonFieldValidator {

    protected final String fieldName;
    private final boolean validateEmpty;

    public StringFieldValidator(String fieldName, boolean validateEmpty) {
        this.fieldName = fieldName;
        this.validateEmpty = validateEmpty;
    }

    public StringFieldValidator(String fieldName) {
        this.fieldName = fieldName;
        this.validateEmpty = false;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = new ValidationResult();

        if (!model.hasField(fieldName)) {
            // An absent field is never an error, even with validateEmpty set.
            return validationResult;
        }

        Object value = model.getField(fieldName);

        // A non-String value such as 5 is reported as invalid with expected type "string"; the
        // else branch means it never also gets a required error.
        if (isNotString(value)) {
            validationResult.addInvalidValueErrorMessage(fieldName, value.toString(), "string");
        } else if (validateEmpty && isEmpty(value)) {
            // Reached for a present null or "", e.g. {"name": ""} with validateEmpty true.
            validationResult.addRequiredFieldErrorMessage(fieldName);
        }

        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
    }

    private boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private boolean isNotString(Object value) {
        // Null counts as a string here, so the emptiness check handles it instead of the type
        // check.
        return value != null && !(value instanceof String);
    }
}
