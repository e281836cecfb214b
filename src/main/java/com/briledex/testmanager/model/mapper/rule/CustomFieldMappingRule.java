/*
 * Collects an entity's custom field values into one map from custom field name to a display-ready
 * value, returned under a configurable field name. getFieldValueFromEntity invokes the given
 * getter to obtain the value entities, and getCustomFieldFormattedValue converts each one
 * according to its field type. Dates become strings in a fixed pattern, single-choice option ids
 * become option names, multi-choice values become option name lists through CustomFieldUtil, and
 * other types pass through. Null and empty-string values are dropped, and an entity left with no
 * values maps to null rather than an empty map. Mapping back into an entity returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.utils.CustomFieldUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.RawEntity;

/**
 * Defines the rule used to map custom field values, keyed by custom field name,
 * into a specific mapped field name.
 *
 */
public class CustomFieldMappingRule implements FieldMappingRule {

    /**
     * Used only to resolve single-choice option ids into option entities.
     */
    private final ActiveObjects activeObjects;
    private final String fieldName;
    private final String mappedFieldName;

    public CustomFieldMappingRule(
            ActiveObjects activeObjects, String fieldName, String mappedFieldName
    ) {
        this.activeObjects = activeObjects;
        this.fieldName = fieldName;
        this.mappedFieldName = mappedFieldName;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getMappedFieldName() {
        return mappedFieldName;
    }

    @Override
    public Object getFieldValueFromEntity(
            EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod
    ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        
        // The getter must return a CustomFieldValueEntity array, which the loop walks element by
        // element.
        CustomFieldValueEntity[] customFieldValues =
                (CustomFieldValueEntity[]) fieldGetterMethod.invoke(entity);
        Map<String, Object> customFields = new HashMap<>();
        for (CustomFieldValueEntity customFieldValue : customFieldValues) {
            CustomFieldEntity customField = customFieldValue.getCustomField();
            Object value = getCustomFieldFormattedValue(customField, customFieldValue);
            if (null != value) {
                // Keyed by field name, so if two values belong to custom fields with the same
                // name, the one processed last wins.
                customFields.put(customField.getName(), value);
            }
        }
        
        // Null instead of an empty map, so an entity with no usable values yields no custom fields
        // object at all.
        return customFields.isEmpty() ? null : customFields;
    }

    @Override
    public Object getEntityFromFieldValue(
            DTOMapper dtoMapper, RawEntity<?> entity, Object value
    ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
    
    private Object getCustomFieldFormattedValue(CustomFieldEntity customField,
                                                CustomFieldValueEntity customFieldValue) {
        // The field's type extracts the raw value from the value entity; the same type then
        // selects the formatting branch below.
        Object value = customField.getType().getValue(customFieldValue);
        if (value == null) {
            return null;
        }
        // empty strings are treated as missing values
        if (value instanceof String && value.toString().isEmpty()) {
            return null;
        }
        if (CustomFieldEntity.CustomFieldType.DATE.equals(customField.getType())) {
            // 'Z' is quoted, so it is printed as a literal letter, and the time is rendered in the
            // JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(value);
        } else if (CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST.equals(customField.getType())) {
            // For single-choice fields the raw value is the option id as an Integer. An id with no
            // option gives null, so the field is left out of the map.
            CustomFieldOptionEntity customFieldOptionEntity = activeObjects
                    .get(CustomFieldOptionEntity.class, (Integer) value);
            return customFieldOptionEntity == null ? null : customFieldOptionEntity.getName();
        } else if (CustomFieldEntity.CustomFieldType.MULTI_CHOICE_SELECT_LIST.equals(customField.getType())) {
            // Option names are resolved from the value entity itself rather than from the raw
            // value extracted above.
            return CustomFieldUtil.getOptionNames(customFieldValue);
        }

        return value;
    }
}
