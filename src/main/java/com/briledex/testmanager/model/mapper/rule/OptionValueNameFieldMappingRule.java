/*
 * Reads an option-value entity through the reflective getter and exposes only its name. The DTO
 * field name can equal the source name or be set separately. A null option value maps to null. The
 * mapping back from a DTO always returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * A 'type conversion' rule for any option value object.
 * Converts a DTO object's option value to its name.
 *
 * @see FieldMappingRule
 *
 */
public class OptionValueNameFieldMappingRule implements FieldMappingRule {

    private final String mappedFieldName;
    private final String fieldName;

    /**
     * The DTO field keeps the same name as the source field.
     */
    public OptionValueNameFieldMappingRule(String fieldName) {
        this.fieldName = fieldName;
        this.mappedFieldName = fieldName;
    }

    /**
     * Lets the name in the DTO differ from the entity field the value is read from.
     */
    public OptionValueNameFieldMappingRule(String fieldName, String mappedFieldName) {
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
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The getter must return an OptionValueEntity, or the cast throws ClassCastException.
        OptionValueEntity optionValue = (OptionValueEntity) fieldGetterMethod.invoke(entity);
        return optionValue != null ? optionValue.getName() : null;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // No reverse conversion: option names are not resolved back to entities.
        return null;
    }

}
