/*
 * Resolves a component name in a JSON field to a component id within one project, then rewrites
 * the field to carry that id. validate first runs the inherited string check, then looks the name
 * up through CommonServices and keeps the id in componentId. transformValue reads that stored id,
 * so it must run after a validate call that reached the lookup, and one instance serves one model
 * at a time.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.validation.ValidationResult;

public class ComponentFieldValidator extends StringFieldValidator {
    private final CommonServices commonServices;
    private final Integer projectId;
    /**
     * Written only when validate reaches the lookup; left untouched on early returns, so it starts
     * null and transformValue then does nothing.
     */
    private String componentId;

    public ComponentFieldValidator(CommonServices commonServices, String fieldName, Integer projectId) {
        super(fieldName);

        this.commonServices = commonServices;
        this.projectId = projectId;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);
        // If the inherited check reported anything, the lookup is skipped and componentId is not
        // updated.
        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        // A null value is accepted here as nothing to resolve.
        if (value == null) {
            return validationResult;
        }

        return checkComponentExists(validationResult, (String) value);
    }

    @Override
    public void transformValue(JsonModel model) {
        if (componentId == null) {
            return;
        }

        // For field "component" the model gets "componentId" holding the resolved id in place of
        // the original field.
        model.transformField(fieldName, fieldName + "Id", componentId);
    }

    private ValidationResult checkComponentExists(ValidationResult validationResult, String componentName) {
        // A null return from getComponent means no component has this name in the project.
        componentId = commonServices.getComponent(projectId, componentName);
        if (componentId == null) {
            // The project key is fetched only on failure, to name the project in the message.
            validationResult.addInexistentValueMessage(fieldName, componentName, getProjectKey());
        }

        return validationResult;
    }

    private String getProjectKey() {
        return commonServices.getProjectKey(projectId);
    }
}
