/*
 * Loads the test results whose test case is in one of the folders from the filter parameter's
 * value list and is not archived, joining results to test cases on TEST_CASE_ID. When the
 * last-result option is set, a subquery grouped per test case is built under the same folder and
 * archive conditions and joined back, so only the newest result of each test case stays. The
 * option is restored before the find runs.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.FilterParameter;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class TestResultFilterByFolder extends TestResultFilter {

    private List<TestResultEntity> testResults;

    @Override
    public List<TestResultEntity> query(ActiveObjects ao, FilterParameter filterParameter) {
        Query query = Query.select("ID,USER_KEY");
        query = QueryUtils.addAlias(query, TestResultEntity.class, "testResult");
        query = QueryUtils.addAlias(query, TestCaseEntity.class, "testCase");
        query = QueryUtils.addJoin(query, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");

        boolean wasLastTestResult = false;
        if (filterParameter.getLastTestResult() != null && filterParameter.getLastTestResult()) {
            wasLastTestResult = true;
            // The flag is cleared while the where clauses below are added, and put back before the
            // find, so the caller's parameter ends with the value it came in with.
            filterParameter.setLastTestResult(false);

            Query subquery = Query.select("TEST_CASE_ID")
                .from(TestResultEntity.class);
            subquery = QueryUtils.addAlias(subquery, TestResultEntity.class, "testResult");
            subquery = QueryUtils.addAlias(subquery, TestCaseEntity.class, "testCase");
            subquery = QueryUtils.addJoin(subquery, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");
            filterParameter.addWhereClause(subquery, null, true);
            // The subquery repeats the folder and archive conditions, so its grouping covers the
            // same test cases as the outer query.
            subquery = QueryUtils.addInClause(subquery, "testCase.FOLDER_ID", filterParameter.getValueList());
            subquery = QueryUtils.addWhere(subquery, "testCase.ARCHIVED = ?", new Object[] { false });
            SteroidedQuery joinQuery = new SteroidedQuery(subquery.group("TEST_CASE_ID"));

            SteroidedQuery steroidedQuery = new SteroidedQuery(query);
            steroidedQuery.setMaxField("testResult.EXECUTION_DATE", "MaxDateTime");
            // Joins the grouped subquery as groupedtt on test case ID and on an execution date
            // equal to its MaxDateTime. A row stays only if it has its test case's latest date,
            // and two results sharing that date both remain.
            steroidedQuery.setJoin(joinQuery, "groupedtt", "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID",
                "testResult.EXECUTION_DATE = groupedtt.MaxDateTime");

            query = steroidedQuery;
        }
        Query finalQuery = filterParameter.addWhereClause(query, null, true);
        finalQuery = QueryUtils.addInClause(finalQuery, "testCase.FOLDER_ID", filterParameter.getValueList());
        finalQuery = QueryUtils.addWhere(finalQuery, "testCase.ARCHIVED = ?", new Object[] { false });

        filterParameter.setLastTestResult(wasLastTestResult);
        // The stored list is what getTestResults hands to the inherited collectors and filters.
        testResults = Arrays.asList(ao.find(TestResultEntity.class, finalQuery));
        return testResults;
    }

    @Override
    List<TestResultEntity> getTestResults() {
        return testResults;
    }

}
