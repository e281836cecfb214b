/*
 * Validates a JSON object that maps custom field names to values and converts it into a list of
 * id-and-value entries. validate requires the field to be a Map, loads each named custom field for
 * the configured project and category through CustomFieldUtil, checks each value, and caches every
 * field it finds by name. transformValue reads that cache to build one entry per name, so it must
 * follow a validate call on the same model, and every name must have been found; a name missing
 * from the cache makes createCustomFieldValue fail on the null entity. The cache is never cleared,
 * so entries from earlier models stay.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomFieldValidator implements JsonFieldValidator {
    private final ActiveObjects activeObjects;
    private final String fieldName;
    private final Integer projectId;
    private final CustomFieldEntity.CustomFieldCategory customFieldCategory;
    /**
     * Filled by validateCustomField and read by transformValue, keyed by the custom field name as
     * written in the JSON.
     */
    private final HashMap<String, CustomFieldEntity> customFieldCache = new HashMap<>();

    public CustomFieldValidator(ActiveObjects activeObjects, String fieldName, Integer projectId, CustomFieldEntity.CustomFieldCategory customFieldCategory) {
        this.activeObjects = activeObjects;
        this.fieldName = fieldName;
        this.projectId = projectId;
        this.customFieldCategory = customFieldCategory;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = new ValidationResult();

        Object value = model.getField(fieldName);

        // An absent field and an explicit null are treated alike: there is nothing to validate.
        if (!model.hasField(fieldName) || value == null) {
            return validationResult;
        }
        // Any non-Map value fails; a string "abc" yields "The value abc is invalid for field
        // <name>. It should be an object."
        if (hasWrongType(value)) {
            validationResult.addInvalidValueErrorMessage(fieldName, value.toString(), "object");
            return validationResult;
        }

        // The cast is unchecked; only the Map type has been verified, not the key or value types.
        return validateCustomFields(validationResult, (Map<String, Object>) value);
    }

    @Override
    public void transformValue(JsonModel model) {
        Object value = model.getField(fieldName);

        if (!model.hasField(fieldName) || value == null) {
            return;
        }

        // Re-reads the same map that validate checked; the value is not re-validated here.
        Map<String, Object> customFields = (Map<String, Object>) value;
        ArrayList<HashMap<String, Object>> customFieldValues = new ArrayList<>();

        for (Map.Entry<String, Object> customFieldEntry : customFields.entrySet()) {
            // The entity comes from the cache built by validate, not from a new lookup.
            HashMap<String, Object> customFieldValue = createCustomFieldValue(customFieldCache.get(customFieldEntry.getKey()), customFieldEntry.getValue());
            customFieldValues.add(customFieldValue);
        }

        // For {"Priority": "High"} the model gets "customFieldValues" holding one map with
        // customFieldId plus the key and value pair supplied by CustomFieldUtil.
        model.transformField(fieldName, "customFieldValues", customFieldValues);
    }

    private boolean hasWrongType(Object value) {
        return !(value instanceof Map);
    }

    private ValidationResult validateCustomFields(ValidationResult validationResult, Map<String, Object> customFields) {
        for (Map.Entry<String, Object> customFieldEntry : customFields.entrySet()) {
            validateCustomField(validationResult, customFieldEntry);
        }
        return validationResult;
    }

    private void validateCustomField(ValidationResult validationResult, Map.Entry<String, Object> customFieldEntry) {
        // projectId is unboxed here, so it must be non-null by the time validate reaches this
        // point.
        CustomFieldEntity customField = CustomFieldUtil.loadCustomField(customFieldEntry.getKey(), customFieldCategory, projectId.longValue(), activeObjects);
        if (customField != null) {
            CustomFieldUtil.validateCustomFieldValue(validationResult, customFieldEntry.getKey(), customFieldEntry.getValue(), customField, activeObjects);
            // A found field is cached even if its value check added errors.
            customFieldCache.put(customFieldEntry.getKey(), customField);
        } else {
            validationResult.addInexistentCustomFieldMessage(customFieldEntry.getKey());
        }
    }

    private HashMap<String, Object> createCustomFieldValue(CustomFieldEntity customField, Object value) {
        HashMap<String, Object> customFieldValue = new HashMap<>();
        // Every entry carries the entity id under the fixed key customFieldId.
        customFieldValue.put("customFieldId", customField.getID());

        Map.Entry<String, Object> mapEntry;
        // Any exception from the conversion is rethrown unchecked, so transformValue needs no
        // throws clause.
        try {
            mapEntry = CustomFieldUtil.getMapEntryForCustomFieldValue(value, customField, activeObjects);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        customFieldValue.put(mapEntry.getKey(), mapEntry.getValue());
        return customFieldValue;
    }
}
