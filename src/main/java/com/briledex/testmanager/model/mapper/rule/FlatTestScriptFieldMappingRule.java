/*
 * Returns a test case's test script as a flat map of its own fields plus a "type" entry naming its
 * kind, under the "testScript" key. The getter is invoked reflectively, and a missing script maps
 * to null. Otherwise the passed-in EntityMapper maps the script's fields with a
 * TestCaseKeyFieldMappingRule added. The type name is chosen by which script entity interface the
 * object implements, and any other kind throws. Writing back returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import net.java.ao.RawEntity;

/**
 * Defines the rule to flatten test script field in test case
 *
 */
public class FlatTestScriptFieldMappingRule implements FieldMappingRule {

    @Override
    public String getFieldName() {

        return "testScript";
    }

    @Override
    public String getMappedFieldName() {

        return "testScript";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The getter must return a TestScriptEntity or null; any other type throws
        // ClassCastException.
        TestScriptEntity testScriptEntity = (TestScriptEntity) fieldGetterMethod.invoke(entity);

        if (testScriptEntity == null) return null;

        // Uses the caller's entityMapper, adding only a TestCaseKeyFieldMappingRule for this
        // nested mapping.
        Map<String, Object> mappedTestScript = entityMapper.mapFields(testScriptEntity, new TestCaseKeyFieldMappingRule());
        // Put after mapping, so it replaces any "type" entry the field mapping produced.
        mappedTestScript.put("type", getTestScriptTypeDisplayName(testScriptEntity));

        return mappedTestScript;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // test script is not updated through this rule
        return null;
    }

    private String getTestScriptTypeDisplayName(TestScriptEntity testScriptEntity) {

        // Checked in order, so an object implementing more than one script interface gets the
        // first matching type.
        if (testScriptEntity instanceof PlainTextScriptEntity) {

            return TestScriptEntity.Type.PLAIN_TEXT.name();

        } else if (testScriptEntity instanceof StepByStepScriptEntity) {

            return TestScriptEntity.Type.STEP_BY_STEP.name();

        } else if (testScriptEntity instanceof BDDScriptEntity) {

            return TestScriptEntity.Type.BDD.name();

        }

        // Any other TestScriptEntity implementation makes the whole field mapping fail with this
        // exception.
        throw new IllegalArgumentException("The test script type " + testScriptEntity.getClass().getName() + " is not supported");
    }
}
