package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * Defines an adapter that maps a given field.
 *
 */
public interface FieldMappingRule {

    /**
     * @return field name of the actual AO db field name to be mapped.
     */
    String getFieldName();

    /**
     * @return field name that should be mapped, if <code>null</code> or blank, the
     * {@link #getFieldName()} is returned instead.
     */
    String getMappedFieldName();

    /**
     * Maps value from entity.
     * @param entityMapper
     * @param entity
     * @param fieldGetterMethod
     */
    Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * Maps value to entity.
     * @param dtoMapper
     * @param entity
     * @param value
     */
    Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;
}
