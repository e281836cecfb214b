/*
 * Accepts one of three public folder type names and converts it to the FolderEntity.FolderType
 * enum. validate runs the inherited string check, treats a null value as a missing required field,
 * and rejects names outside the mapping; transformValue then replaces the field with the enum
 * under the key folderType.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.HashMap;
import java.util.Map;

public class FolderTypeValidator extends StringFieldValidator {
    /**
     * Public names map to enum constants; TEST_PLAN maps to FolderType.TEST_SET. Each instance
     * builds its own map.
     */
    private final Map<String, FolderEntity.FolderType> VALUES_MAPPING = new HashMap<String, FolderEntity.FolderType>() {{
        put("TEST_CASE", FolderEntity.FolderType.TEST_CASE);
        put("TEST_RUN", FolderEntity.FolderType.TEST_RUN);
        put("TEST_PLAN", FolderEntity.FolderType.TEST_SET);
    }};

    public FolderTypeValidator(String fieldName) {
        super(fieldName);
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);
        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        // Unlike the other string validators here, a null value is reported as a required-field
        // error.
        if (value == null) {
            validationResult.addRequiredFieldErrorMessage(fieldName);
            return validationResult;
        }

        if (isNotValidValue(value.toString())) {
            validationResult.addinvalidFolderType(fieldName);
        }

        return validationResult;
    }

    private boolean isNotValidValue(String value) {
        // The match is exact and case-sensitive, so "test_case" is rejected.
        return !VALUES_MAPPING.keySet().contains(value);
    }

    @Override
    public void transformValue(JsonModel model) {
        // The mapping key is read from the model's field named type, and the enum is stored under
        // folderType in place of fieldName.
        model.transformField(fieldName, "folderType", VALUES_MAPPING.get(model.getField("type")));
    }
}
