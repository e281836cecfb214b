/*
 * Checks that a folder name, once it passes the inherited string check, contains no forward slash
 * or backslash, so it names a single level rather than a path. It leaves the model unchanged.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

public class FolderNameValidator extends StringFieldValidator {
    public FolderNameValidator(String fieldName) {
        super(fieldName, true);
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);
        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        // A null value passes; "a/b" or "a\b" adds the update-specific folder name message.
        if (value != null && (value.toString().contains("/") || value.toString().contains("\\"))) {
            validationResult.addInvalidFolderNameForUpdate(fieldName);
        }
        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
    }
}
