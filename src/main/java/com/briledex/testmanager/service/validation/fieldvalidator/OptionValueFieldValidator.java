/*
 * Checks that a string field names an existing option value in a given group, optionally limited
 * to one project, and swaps the name for the found entity's id. validate runs the base string
 * check, queries ActiveObjects and keeps the first match in realValue. transformValue reads only
 * realValue, so it must follow validate on the same instance.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.validation.ValidationResult;

import net.java.ao.Query;

public class OptionValueFieldValidator extends StringFieldValidator {

    private final ActiveObjects activeObjects;
    private final Integer projectId;
    private final OptionValueEntity.Group group;
    /**
     * Set by the last successful lookup and left unchanged when a later lookup finds nothing.
     */
    private OptionValueEntity realValue;

    public OptionValueFieldValidator(ActiveObjects activeObjects, String fieldName, Integer projectId, OptionValueEntity.Group group, boolean validateEmpty) {
        super(fieldName, validateEmpty);
        this.activeObjects = activeObjects;
        this.projectId = projectId;
        this.group = group;
    }

    public OptionValueFieldValidator(ActiveObjects activeObjects, String fieldName, Integer projectId, OptionValueEntity.Group group) {
        // Defaults validateEmpty to false, so an empty or null value passes the base check.
        this(activeObjects, fieldName, projectId, group, false);
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);

        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        if (value == null) {
            return validationResult;
        }

        return validateExistingOptionValue(validationResult, (String) value);
    }

    @Override
    public void transformValue(JsonModel model) {
        if (realValue == null) {
            return;
        }

        // The new field name is the old one plus "Id"; e.g. "priority" becomes "priorityId",
        // carrying the entity's ID.
        model.transformField(fieldName, fieldName + "Id", realValue.getID());
    }

    private ValidationResult validateExistingOptionValue(ValidationResult validationResult, String value) {
        OptionValueEntity[] optionValueEntities = activeObjects.find(OptionValueEntity.class, getQuery(value));

        if (optionValueEntities.length == 0) {
            validationResult.addInexistentValueMessage(fieldName, value);
        } else {
            // When several rows match, the first one in the returned array is used.
            realValue = optionValueEntities[0];
        }

        return validationResult;
    }

    private Query getQuery(String value) {
        Query query = Query.select()
                .where("NAME = ? AND GROUP = ?", value, group);

        // With a null projectId the lookup is not limited to any project.
        if (projectId != null) QueryUtils.addWhere(query, "PROJECT_ID = ?", new Integer[]{projectId});

        return query;
    }
}
