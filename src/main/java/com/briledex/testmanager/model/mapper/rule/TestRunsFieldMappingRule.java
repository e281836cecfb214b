/*
 * Expands a test plan's testRuns field into mapped test run data. getFieldValueFromEntity casts
 * the entity to a TestPlanEntity, and loadLinkedTestRuns finds the TestRunEntity rows tied to that
 * plan through TraceLinkEntity rows. The injected run mapper then converts the array. Writing the
 * field back is not supported, so getEntityFromFieldValue returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public class TestRunsFieldMappingRule implements FieldMappingRule {

    private ActiveObjects activeObjects;
    /**
     * Mapper applied to the linked runs. EntityMapperFactory passes a test run mapper that rejects
     * testRunItems, so nested runs leave out their items.
     */
    private final EntityMapper testRunEntityMapper;

    public TestRunsFieldMappingRule(final ActiveObjects activeObjects, final EntityMapper testRunEntityMapper) {
        this.activeObjects = activeObjects;
        this.testRunEntityMapper = testRunEntityMapper;
    }

    @Override
    public String getFieldName() {
        return "testRuns";
    }

    @Override
    public String getMappedFieldName() {
        return getFieldName();
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, final Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final TestRunEntity[] testRuns = loadLinkedTestRuns((TestPlanEntity) entity);
        return testRunEntityMapper.mapAll(testRuns);
    }

    private TestRunEntity[] loadLinkedTestRuns(TestPlanEntity testPlan) {
        // The aliases are needed because the join and where strings refer to the testRun and
        // traceLink prefixes. A run is returned when some trace link has its ID as TEST_RUN_ID and
        // this plan's ID as TEST_PLAN_ID.
        Query query = Query.select()
                .from(TestRunEntity.class)
                .alias(TraceLinkEntity.class, "traceLink")
                .alias(TestRunEntity.class, "testRun")
                .join(TraceLinkEntity.class, "testRun.ID = traceLink.TEST_RUN_ID")
                .where("traceLink.TEST_PLAN_ID = ?", testPlan.getID());
        return activeObjects.find(TestRunEntity.class, query);
    }

    @Override
    public Object getEntityFromFieldValue(final DTOMapper dtoMapper, final RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        //This field is read-only
        return null;
    }
}
