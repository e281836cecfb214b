/*
 * Checks that a JSON field, when present and non-null, holds an Integer object, adding one
 * invalid-value message otherwise. transformValue does nothing.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

public class IntegerFieldValidator implements JsonFieldValidator {
    private final String fieldName;

    public IntegerFieldValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = new ValidationResult();

        // An absent field passes, so this check does not make the field required.
        if (!model.hasField(fieldName)) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        if (value == null) {
            return validationResult;
        }

        // Only boxed Integer passes; 5.0, "5" or a Long fails with "The value 5.0 is invalid for
        // field f. It should be an integer."
        if (isNotInteger(value)) {
            validationResult.addInvalidValueErrorMessage(fieldName, value.toString(), "integer");
        }

        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
    }

    private boolean isNotInteger(Object value) {
        return value != null && !(value instanceof Integer);
    }
}
