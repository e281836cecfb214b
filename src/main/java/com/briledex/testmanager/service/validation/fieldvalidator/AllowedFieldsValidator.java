/*
 * Rejects every field name reported by the JSON model that is not in a fixed allowed list, adding
 * one unrecognized-field message per unknown name. transformValue does nothing, so this validator
 * only reports.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AllowedFieldsValidator implements JsonFieldValidator {
    private final List<String> allowedFields = new ArrayList<>();

    /**
     * The first name is a separate parameter, so the list always holds at least one entry; a null
     * varargs array is skipped.
     */
    public AllowedFieldsValidator(String allowedField, String... allowedFields) {
        this.allowedFields.add(allowedField);

        if (allowedFields != null) {
            this.allowedFields.addAll(Arrays.asList(allowedFields));
        }
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = new ValidationResult();

        Set<String> fieldNames = model.getFieldNames();
        // Each unknown name gets its own message listing the whole allowed set, so two unknown
        // fields yield two messages.
        for (String fieldName : fieldNames) {
            if (!allowedFields.contains(fieldName)) {
                validationResult.addUnrecognizedFieldErrorMessage(fieldName, allowedFields);
            }
        }
        
        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
    }
}
