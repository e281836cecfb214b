/*
 * Loads the test results whose test run belongs to the iterations in the filter parameter, joining
 * each result to its run on TEST_RUN_ID. addWhereClause adds the iteration, execution date and
 * last-result conditions against the aliased column names, and the rows are stored for the
 * inherited filters.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.report.FilterParameter;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class TestResultFilterByIteration extends TestResultFilter {

    private List<TestResultEntity> testResults;

    @Override
    public List<TestResultEntity> query(ActiveObjects ao, FilterParameter filterParameter) {
        Query query = Query.select("ID,USER_KEY")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestRunEntity.class, "testRun")
                .join(TestRunEntity.class, "testResult.TEST_RUN_ID = testRun.ID");
        // Arrays.asList wraps the found array in a fixed-size list, so later code can read the
        // rows but cannot add or remove any.
        testResults = Arrays.asList(
                ao.find(TestResultEntity.class,
                        filterParameter.addWhereClause(query, "testRun.ITERATION_ID", "testResult.EXECUTION_DATE", "testResult.LAST_TEST_RESULT", true)
                )
        );
        return testResults;
    }

    @Override
    List<TestResultEntity> getTestResults() {
        return testResults;
    }

}
