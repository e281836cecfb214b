/*
 * Builds a run-by-case matrix in three passes over the filter: the test runs become columns, the
 * test cases become rows keyed by entity id, and each filtered test result is placed in the cell
 * of its row and run. The row map is shared between the second and third pass, so the case pass
 * must run before the result pass. Results whose test case was never read as a row are skipped.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;

import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.EntityStreamCallback;

/**
 * Builds the matrix of the filtered results: one column per test run holding results, one row per
 * test case. ReportService fixes the filter to last test results, so each cell is the latest
 * status of a test case in a run.
 */
public class TestRunMatrixReportBuilder {

    private final ExtendedReportFilter extendedReportFilter;

    /**
     * The matrix shows keys and names read with the rows, so the decorators are not needed.
     */
    public TestRunMatrixReportBuilder(ExtendedReportFilter extendedReportFilter, ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.extendedReportFilter = extendedReportFilter;
    }

    public TestRunMatrixReport getData() {
        final TestRunMatrixReport report = new TestRunMatrixReport();

        // Only ID, KEY and NAME are loaded, the three values a column needs; columns follow the
        // order of the returned map's values.
        for (TestRunEntity testRun : extendedReportFilter.getTestRunsById("ID,KEY,NAME").values()) {
            report.addTestRun(testRun.getID(), testRun.getKey(), testRun.getName());
        }

        // Rows in the order the test cases are read; every version of a test case is its own row.
        final Map<Integer, TestRunMatrixReport.TestCaseRow> rowsByTestCaseId = new LinkedHashMap<>();
        extendedReportFilter.iterateOverTestCases("ID,KEY,NAME", new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                // If the same id is read again, the first row is kept and no extra row is added to
                // the report.
                if (!rowsByTestCaseId.containsKey(testCaseEntity.getID())) {
                    rowsByTestCaseId.put(testCaseEntity.getID(), report.addTestCase(testCaseEntity.getKey(), testCaseEntity.getName()));
                }
            }
        }, false);

        extendedReportFilter.iterateOverTestResults("ID,TEST_CASE_ID,TEST_RUN_ID,TEST_RESULT_STATUS_ID", new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                // The row is found by the test case id used as key in the case pass; a result
                // whose case was not read there gets null and is dropped below.
                TestRunMatrixReport.TestCaseRow row = rowsByTestCaseId.get(testResultEntity.getTestCase().getID());
                // Results outside a test run have no column.
                if (row == null || testResultEntity.getTestRun() == null) {
                    return;
                }
                // A result without a status still reaches addTestResult, with a null status id
                // instead of being skipped.
                row.addTestResult(testResultEntity.getTestRun().getID(),
                        testResultEntity.getTestResultStatus() == null ? null : testResultEntity.getTestResultStatus().getID());
            }
        });

        return report;
    }
}
