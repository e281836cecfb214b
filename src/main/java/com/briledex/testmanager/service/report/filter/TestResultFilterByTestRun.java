/*
 * Loads the test results of the runs named in the filter parameter. TEST_RUN_ID is a column of the
 * result table itself, so no join or alias is needed and the columns are passed unqualified. The
 * rows are stored for the inherited filters.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.FilterParameter;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class TestResultFilterByTestRun extends TestResultFilter {

    private List<TestResultEntity> testResults;

    @Override
    public List<TestResultEntity> query(ActiveObjects ao, FilterParameter filterParameter) {
        Query query = filterParameter.addWhereClause(Query.select("ID,USER_KEY"), "TEST_RUN_ID", "EXECUTION_DATE", "LAST_TEST_RESULT", true);
        testResults = Arrays.asList(ao.find(TestResultEntity.class, query));
        return testResults;
    }

    @Override
    List<TestResultEntity> getTestResults() {
        return testResults;
    }

}
