/*
 * Reads a test plan's comments into a list of mapped values under the "comments" key, dropping the
 * id field from each comment. Mapping a value back into an entity does nothing and returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * Defines the rule used to map comments field in test plan
 *
 */
public class CommentsFieldMappingRule implements FieldMappingRule {

    @Override
    public String getFieldName() {

        return "comments";
    }

    @Override
    public String getMappedFieldName() {

        return "comments";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The entity must be a TestPlanEntity; any other type throws ClassCastException.
        TestPlanEntity testPlan = (TestPlanEntity) entity;
        // A fresh EntityMapper is used instead of the one passed in, so the only field rule here
        // is the FieldMatcher that rejects "id".
        return new EntityMapper().reject(new FieldMatcher("id")).mapAll(testPlan.getComments());
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
