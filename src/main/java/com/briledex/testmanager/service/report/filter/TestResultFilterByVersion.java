/*
 * Loads the test results whose test run belongs to the project versions in the filter parameter,
 * joining each result to its run on TEST_RUN_ID. It passes false as the last argument of
 * addWhereClause, whereas the iteration, plan and run filters pass true. The rows are stored for
 * the inherited filters.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.report.FilterParameter;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class TestResultFilterByVersion extends TestResultFilter {

    private List<TestResultEntity> testResults;

    @Override
    public List<TestResultEntity> query(ActiveObjects ao, FilterParameter filterParameter) {
        Query query = Query.select("ID,USER_KEY")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestRunEntity.class, "testRun")
                .join(TestRunEntity.class, "testResult.TEST_RUN_ID = testRun.ID");
        testResults = Arrays.asList(
                ao.find(TestResultEntity.class,
                        filterParameter.addWhereClause(query, "testRun.PROJECT_VERSION_ID", "testResult.EXECUTION_DATE", "testResult.LAST_TEST_RESULT", false)
                        ));
        return testResults;
    }

    @Override
    List<TestResultEntity> getTestResults() {
        return testResults;
    }

}
