/*
 * Maps each test result of one test case, chosen by key, to a nested description of its test run.
 * The shape is {id, key, testPlan: {id, key}}. On first use, three streaming queries build indexes
 * in a fixed order: plans, then runs, then results. Each level looks up maps built by the level
 * before. Every query is joined down to the results of this test case, so only reachable plans and
 * runs are loaded.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class TestResultTestRunMappingRule implements FieldMappingRule {

    private final ActiveObjects ao;
    private final String testCaseKey;

    /**
     * Set before any query runs, so a failure part way through is not retried on later calls.
     */
    private boolean initialized;
    /**
     * Maps test result ID to the run map. A result without a run has no entry, so its field value
     * is null.
     */
    private final HashMap<Integer, Map<String, Object>> testResultIndex = new HashMap<>();

    public TestResultTestRunMappingRule(ActiveObjects ao, String testCaseKey) {
        this.ao = ao;
        this.testCaseKey = testCaseKey;
    }

    @Override
    public String getFieldName() {
        return "testRun";
    }

    @Override
    public String getMappedFieldName() {
        return "testRun";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        init();
        TestResultEntity testResultEntity = (TestResultEntity) entity;
        return testResultIndex.get(testResultEntity.getID());
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }


    private void init() {
        if (initialized) return;

        initialized = true;

        // Plans must be indexed first, because each run map embeds the plan map found by ID while
        // the runs stream.
        HashMap<Integer, Map<String, Object>> testPlanIndex = getTestPlans();
        HashMap<Integer, Map<String, Object>> testRunIndex = getTestRuns(testPlanIndex);

        iterateOverTestResults(new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                if (testResultEntity.getTestRun() == null) {
                    return;
                }
                // The run map is shared by reference. Every result of the same run points to one
                // map object, and every run of the same plan shares one plan map.
                testResultIndex.put(
                        testResultEntity.getID(),
                        testRunIndex.get(testResultEntity.getTestRun().getID())
                );
            }
        });
    }

    /**
     * Example: run 3 in plan 2 becomes {id 3, key of run 3, testPlan {id 2, key of plan 2}}. A run
     * without a plan gets no testPlan key at all.
     */
    private HashMap<Integer, Map<String, Object>> getTestRuns(HashMap<Integer, Map<String, Object>> testPlanIndex) {
        HashMap<Integer, Map<String, Object>> testRunIndex = new HashMap<>();

        iterateOverTestRuns(new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRunEntity) {
                testRunIndex.put(
                        testRunEntity.getID(),
                        new HashMap<String, Object>() {{
                            put("id", testRunEntity.getID());
                            put("key", testRunEntity.getKey());
                            if (testRunEntity.getTestPlan() != null) {
                                // If the plan ID is not in the index, the testPlan key is present
                                // with a null value.
                                put("testPlan", testPlanIndex.get(testRunEntity.getTestPlan().getID()));
                            }
                        }}
                );
            }
        });

        return testRunIndex;
    }

    /**
     * Holds one {id, key} map per plan, keyed by plan ID.
     */
    private HashMap<Integer, Map<String, Object>> getTestPlans() {
        HashMap<Integer, Map<String, Object>> testPlanIndex = new HashMap<>();

        iterateOverTestPlans(new EntityStreamCallback<TestPlanEntity, Integer>() {
            @Override
            public void onRowRead(TestPlanEntity testPlanEntity) {
                testPlanIndex.put(testPlanEntity.getID(), new HashMap<String, Object>() {{
                    put("id", testPlanEntity.getID());
                    put("key", testPlanEntity.getKey());
                }});
            }
        });

        return testPlanIndex;
    }

    private void iterateOverTestResults(EntityStreamCallback<TestResultEntity, Integer> callback) {
        // Reads only ID and TEST_RUN_ID, which is all the callback needs to link a result to its
        // run.
        Query query = Query.select("ID,TEST_RUN_ID")
                .from(TestResultEntity.class)
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .where("testCase.KEY = ?", testCaseKey);
        ao.stream(TestResultEntity.class, query, callback);
    }

    private void iterateOverTestRuns(EntityStreamCallback<TestRunEntity, Integer> callback) {
        // TEST_SET_ID is selected because it is the column that links a run to its plan, as the
        // join in iterateOverTestPlans shows. A run with several results of this case comes back
        // once per result. The repeated put replaces it with an equal map.
        Query query = Query.select("ID,KEY,TEST_SET_ID")
                .from(TestRunEntity.class)
                .alias(TestRunEntity.class, "testRun")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestResultEntity.class, "testResult.TEST_RUN_ID = testRun.ID")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .where("testCase.KEY = ?", testCaseKey);
        ao.stream(TestRunEntity.class, query, callback);
    }

    private void iterateOverTestPlans(EntityStreamCallback<TestPlanEntity, Integer> callback) {
        // Joined down to results, so a plan comes back once per matching result row. The repeated
        // puts leave one map per plan ID.
        Query query = Query.select("ID,KEY")
                .from(TestPlanEntity.class)
                .alias(TestPlanEntity.class, "testPlan")
                .alias(TestRunEntity.class, "testRun")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestRunEntity.class, "testRun.TEST_SET_ID = testPlan.ID")
                .join(TestResultEntity.class, "testResult.TEST_RUN_ID = testRun.ID")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .where("testCase.KEY = ?", testCaseKey);
        ao.stream(TestPlanEntity.class, query, callback);
    }
}
