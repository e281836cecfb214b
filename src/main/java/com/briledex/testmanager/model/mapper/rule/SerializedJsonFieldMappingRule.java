/*
 * Deserializes a field stored as a JSON string into a typed object with Gson, keeping the same
 * field name on both sides. The TypeToken carries the full generic target type, such as a List of
 * maps, which a plain Class cannot express after erasure. Mapping back returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

public class SerializedJsonFieldMappingRule<T> implements FieldMappingRule {

    /**
     * Serves as both the entity field name and the DTO field name.
     */
    private String fieldName;

    private TypeToken<T> typeToken;

    public SerializedJsonFieldMappingRule(String fieldName, TypeToken<T> typeToken) {
        this.fieldName = fieldName;
        this.typeToken = typeToken;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getMappedFieldName() {
        return fieldName;
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
        throws
        NoSuchMethodException,
        IllegalAccessException,
        InvocationTargetException {
        // Builds a new Gson on each call. The getter must return a String, and a null string makes
        // Gson return null.
        return new Gson().fromJson((String) fieldGetterMethod.invoke(entity), typeToken.getType());
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
