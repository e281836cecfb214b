/*
 * Loads the test results that belong to test plans in the filter parameter. Plans reach results
 * only through trace links: each result joins its run on TEST_RUN_ID, and the run joins its trace
 * links on the same run ID. The plan condition is applied to traceLink.TEST_PLAN_ID, and the date
 * and last-result conditions to the result columns. The rows are stored for the inherited filters.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.service.report.FilterParameter;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class TestResultFilterByTestPlan extends TestResultFilter {

    private List<TestResultEntity> testResults;

    @Override
    public List<TestResultEntity> query(ActiveObjects ao, FilterParameter filterParameter) {
        Query query = Query.select("ID,USER_KEY")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestRunEntity.class, "testRun")
                .alias(TraceLinkEntity.class, "traceLink")
                .join(TestRunEntity.class, "testResult.TEST_RUN_ID = testRun.ID")
                .join(TraceLinkEntity.class, "traceLink.TEST_RUN_ID = testRun.ID");
        testResults = Arrays.asList(
                ao.find(TestResultEntity.class,
                        filterParameter.addWhereClause(query, "traceLink.TEST_PLAN_ID", "testResult.EXECUTION_DATE", "testResult.LAST_TEST_RESULT" , true)
                        ));
        return testResults;
    }

    @Override
    List<TestResultEntity> getTestResults() {
        return testResults;
    }

}
