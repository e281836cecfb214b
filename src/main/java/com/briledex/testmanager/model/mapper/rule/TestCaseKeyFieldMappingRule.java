/*
 * Replaces a referenced test case entity with its key and publishes it as testCaseKey. The
 * testCase getter is invoked reflectively, and a missing reference gives null. Mapping back
 * returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

public class TestCaseKeyFieldMappingRule implements FieldMappingRule {
    @Override
    public String getFieldName() {
        // Reads the same source field as TestCaseFieldMappingRule, but yields only the key instead
        // of the whole nested test case.
        return "testCase";
    }

    @Override
    public String getMappedFieldName() {
        return "testCaseKey";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The getter must return a TestCaseEntity; any other type fails on this cast.
        TestCaseEntity testCase = (TestCaseEntity) fieldGetterMethod.invoke(entity);
        return testCase != null ? testCase.getKey() : null;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
