/*
 * Maps a test case's parameter entities to DTOs in ascending ID order. It uses the mapper passed
 * in by the caller, so the parameters follow the same field rules as their parent. The reflective
 * getter is ignored because the parameters are read through the test case relation. Mapping back
 * returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.RawEntity;

public class TestCaseParameterFieldMappingRule implements FieldMappingRule {
    @Override
    public String getFieldName() {
        return "parameters";
    }

    @Override
    public String getMappedFieldName() {
        return "parameters";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Only a TestCaseEntity is accepted; any other entity fails this cast.
        TestCaseEntity testCase = (TestCaseEntity) entity;
        // Sorting by ID fixes the output order whatever order the relation returns, so parameter
        // IDs 7, 3, 5 are mapped as 3, 5, 7.
        List<TestCaseParameterEntity> sortedParameters =
                Arrays.stream(testCase.getParameters())
                        .sorted(Comparator.comparing(Entity::getID))
                        .collect(Collectors.toList());
        return entityMapper.mapAll(
                sortedParameters.toArray(new TestCaseParameterEntity[sortedParameters.size()]));
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
