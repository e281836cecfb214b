/*
 * Embeds the full test case of each test result into that result's DTO, using a filtered
 * EntityMapper with its own nested rules for scripts, issue links, page links and labels. Test
 * cases are not loaded one per result. On first use, init gathers the distinct test case ids
 * across the given result collection, streams only the needed columns for them in partitions, and
 * caches the rows by id. The nested rules are then built once from the loaded test cases. An
 * instance therefore belongs to a single batch of results, and it uses its own mapper instead of
 * the one passed in.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

public class TestCaseFieldMappingRule implements FieldMappingRule {

    /**
     * Restricted to the requested test case fields, or unfiltered when the field list is null.
     */
    private final EntityMapper entityMapper;
    private final Collection<TestResultEntity> testResultEntities;
    private final ActiveObjects activeObjects;
    private String callbackUrl;
    /**
     * Stays null until init runs with a non-null result collection; after that it caches the
     * loaded test cases keyed by ID.
     */
    private HashMap<Integer, TestCaseEntity> testCaseIndex;
    /**
     * Set only after at least one test case id has been found in the result collection.
     */
    private FieldMappingRule[] fieldMappingRules;

    public TestCaseFieldMappingRule(Collection<TestResultEntity> testResultEntities, String testCaseFields, ActiveObjects activeObjects, String callbackUrl) {
        this.testResultEntities = testResultEntities;
        this.activeObjects = activeObjects;
        this.entityMapper = new EntityMapper().filter(testCaseFields == null ? null : new FieldMatcher(testCaseFields));
        this.callbackUrl = callbackUrl;
    }

    @Override
    public String getFieldName() {
        return "testCase";
    }

    @Override
    public String getMappedFieldName() {
        return "testCase";
    }

    @Override
    public Object getFieldValueFromEntity(
        EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod
    ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The batch load runs at most once per instance; later calls find testCaseIndex already
        // set and return at once.
        this.init();

        int testCaseId = ((TestResultEntity) entity).getTestCase().getID();
        TestCaseEntity testCaseEntity = testCaseIndex.get(testCaseId);
        if (testCaseEntity == null) {
            // Reached when the result's test case was not among those loaded, for example a result
            // that was not in the collection passed to the constructor.
            throw new RuntimeException("Test Case with ID = " + testCaseId + " does not exists");
        }
        return this.entityMapper.mapFields(testCaseEntity, fieldMappingRules);
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }

    private void init() {
        // A non-null index means the batch is already loaded. A null collection leaves the index
        // null.
        if (testResultEntities == null || testCaseIndex != null) {
            return;
        }

        testCaseIndex = new HashMap<>();

        List<Integer> testCaseIds = getTestCaseIds();
        // An empty result collection leaves the index empty and the nested rules unset.
        if (testCaseIds.isEmpty()) {
            return;
        }

        // Selects only the listed columns and splits the ID list into partitions; each streamed
        // row is added to the index by the callback.
        QueryUtils.streamUsingPartition(
            this.activeObjects,
            TestCaseEntity.class,
            new StringBuilder()
                .append("ID,KEY,PROJECT_ID,COMPONENT_ID,ARCHIVED,NAME,")
                .append("AVERAGE_TIME,ESTIMATED_TIME,OWNER,STATUS_ID,PRIORITY_ID,FOLDER_ID,MAJOR_VERSION,")
                .append("CREATED_ON,CREATED_BY,UPDATED_ON,UPDATED_BY")
                .toString(),
            "ID",
            testCaseIds,
            new EntityStreamCallback<TestCaseEntity, Integer>() {
                @Override
                public void onRowRead(TestCaseEntity testCaseEntity) {
                    testCaseIndex.put(testCaseEntity.getID(), testCaseEntity);
                }
            }
        );
        // Every nested rule receives this same snapshot of the loaded test cases.
        TestCaseEntity[] testCaseEntities = testCaseIndex.values().toArray(new TestCaseEntity[0]);
        fieldMappingRules = new FieldMappingRule[]{
            new TestScriptFieldMappingRule(),
            new IssueLinksMappingRule(testCaseEntities, this.activeObjects),
            new PageLinksMappingRule(testCaseEntities, this.activeObjects, this.callbackUrl),
            new LabelsFieldMappingRule(testCaseEntities, this.activeObjects)
        };
    }

    private List<Integer> getTestCaseIds() {
        // The set removes duplicates, so ten results that share one test case add a single id.
        Set<Integer> testCaseIds = new HashSet<>();

        for (TestResultEntity testResultEntity : this.testResultEntities) {
            testCaseIds.add(testResultEntity.getTestCase().getID());
        }

        return new ArrayList<>(testCaseIds);
    }
}
