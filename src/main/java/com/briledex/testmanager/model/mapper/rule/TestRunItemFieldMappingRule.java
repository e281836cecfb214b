/*
 * Maps a test run to the list of its items' last test results, ordered by item index. It maps
 * those results through a nested EntityMapper with its own rules and a fixed field filter. The
 * field name and mapped name come from the constructor, so one class can serve under different
 * names. The reverse direction yields null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.report.SteroidedQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public class TestRunItemFieldMappingRule implements FieldMappingRule {

    private final String fieldName;
    private final String mappedFieldName;
    private final ActiveObjects activeObjects;

    public TestRunItemFieldMappingRule(ActiveObjects activeObjects, String fieldName, String mappedFieldName) {
        this.fieldName = fieldName;
        this.mappedFieldName = mappedFieldName;
        this.activeObjects = activeObjects;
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
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        TestRunEntity testRunEntity = (TestRunEntity) entity;
        // Only results flagged LAST_TEST_RESULT whose item belongs to this run are selected.
        // Ordering by testRunItem.INDEX keeps the list in item order.
        SteroidedQuery query = new SteroidedQuery(Query.select("ID,USER_KEY,ENVIRONMENT_ID,TEST_CASE_ID")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestRunItemEntity.class, "testRunItem")
                .join(TestRunItemEntity.class, "testRunItem.ID = testResult.TEST_RUN_ITEM_ID")
                .where("testResult.LAST_TEST_RESULT = ? AND testRunItem.TEST_RUN_ID = ?", true, testRunEntity.getID()))
                .orderBy("testRunItem.INDEX");
        TestResultEntity[] lastTestResults = activeObjects.find(TestResultEntity.class, query);
        return createEntityMapper().mapAll(lastTestResults);
    }

    /**
     * Built fresh on each call, so no rule state carries over from one test run to the next.
     */
    private EntityMapper createEntityMapper() {
        // The rules turn environment and testResultStatus into option names, the latter exposed as
        // "status". They also add the test case key and expose customFieldValues as
        // "customFields".
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{
                new OptionValueNameFieldMappingRule("environment"),
                new TestCaseKeyFieldMappingRule(),
                new OptionValueNameFieldMappingRule("testResultStatus", "status"),
                new CustomFieldMappingRule(activeObjects, "customFieldValues", "customFields")
        };
        // The FieldMatcher list limits the output to these names. Mapped names such as "status"
        // and "customFields" must appear here, or those values are filtered out.
        return new EntityMapper(fieldMappingRules).filter(new FieldMatcher(
                "id," +
                "testCaseKey," +
                "userKey," +
                "environment," +
                "status," +
                "executionDate," +
                "assignedTo," +
                "actualStartDate," +
                "customFields"));
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
