/*
 * Base check that a field, when present and not null, is a List whose items are all Strings;
 * subclasses build on its result and override transformValue.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.List;

public class StringListFieldValidator implements JsonFieldValidator {

    protected final String fieldName;

    public StringListFieldValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = new ValidationResult();

        if (!model.hasField(fieldName)) {
            // Absent and null fields both pass, so subclasses must handle null themselves.
            return validationResult;
        }

        Object value = model.getField(fieldName);

        if (value == null) {
            return validationResult;
        }

        if (isNotStringArray(value)) {
            validationResult.addInvalidValueErrorMessage(fieldName, value.toString(), "string[]");
        }
        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
    }

    private boolean isNotStringArray(Object value) {
        // An empty list passes, while a single null item fails because instanceof is false for
        // null; e.g. ["a", null] is reported as not "string[]".
        if (!(value instanceof List)) return true;
        for(Object listItem : (List)value) {
            if(!(listItem instanceof String)) return true;
        }
        return false;
    }
}
