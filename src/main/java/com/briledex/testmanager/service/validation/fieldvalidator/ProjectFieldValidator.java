/*
 * Checks that a string field holds a project key known to CommonServices, then replaces it with
 * the project id. The id from the first successful lookup is cached in projectId and reused by
 * later validate and transformValue calls.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.validation.ValidationResult;

public class ProjectFieldValidator extends StringFieldValidator {

    private final CommonServices commonServices;
    private Integer projectId;

    public ProjectFieldValidator(CommonServices commonServices, String fieldName) {
        super(fieldName);
        this.commonServices = commonServices;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);

        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        if (value == null) {
            // A null value is an error here, while the base check lets null pass when
            // validateEmpty is false.
            validationResult.addRequiredFieldErrorMessage(fieldName);
            return validationResult;
        }

        if (getProjectId(value.toString()) == null)
            validationResult.addInexistentProjectMessage(fieldName, value.toString());

        return validationResult;
    }

    @Override
    public void transformValue(JsonModel model) {
        model.transformField(fieldName, "projectId", getProjectId((String) model.getField(fieldName)));
    }

    private Integer getProjectId(String prokectKey) {
        // A lookup happens only while the cache is null. Once an id is found, every later key
        // returns that same id, even a different key, and a lookup that found nothing is retried
        // on the next call.
        if (projectId == null)
            projectId = commonServices.getProjectId(prokectKey);

        return projectId;
    }
}
