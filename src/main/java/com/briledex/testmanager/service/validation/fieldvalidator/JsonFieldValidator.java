/*
 * Contract for per-field checks, where validate reports problems and transformValue rewrites the
 * field in the model.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

public interface JsonFieldValidator {
    ValidationResult validate(JsonModel model);
    void transformValue(JsonModel model);
}
