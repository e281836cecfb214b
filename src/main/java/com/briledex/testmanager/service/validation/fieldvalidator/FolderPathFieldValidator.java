/*
 * Checks that a folder path starts with a forward slash and has no backslash, then splits it into
 * its segment names. transformValue calls toString on the field value, so it assumes validate has
 * passed for the same model.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

public class FolderPathFieldValidator extends StringFieldValidator {
    public FolderPathFieldValidator(String fieldName) {
        super(fieldName, true);
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);
        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);

        // "A/B" fails for the missing leading slash and "/A\B" fails for the backslash; "/A/B"
        // passes.
        if (!value.toString().startsWith("/") || value.toString().contains("\\")) {
            validationResult.addInvalidFolderName(fieldName);
        }
        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
        String fieldValue = model.getField(fieldName).toString();
        // The leading slash is dropped before splitting on "/", so "/A/B" gives [A, B], "/A/"
        // gives [A] because split drops trailing empty strings, and "/" gives one empty string.
        model.setFieldValue("folderNames", fieldValue.substring(1, fieldValue.length()).split("/"));
    }
}
