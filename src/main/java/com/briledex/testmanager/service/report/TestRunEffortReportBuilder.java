/*
 * Computes an effort report by streaming test results once and summing estimated and execution
 * times, both overall and per user key. It also adds an over-time point for each result that has
 * an execution date. After the stream ends, it writes the totals and then one tester entry per
 * distinct user key.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.EntityStreamCallback;

public class TestRunEffortReportBuilder {
    /**
     * Indexes into the two-element effort arrays used for totals and per-user sums.
     */
    private static final int ESTIMATED = 0;
    private static final int ACTUAL = 1;

    private TestResultReportFilter testResultReportFilter;

    public TestRunEffortReportBuilder(TestResultReportFilter testResultReportFilter) {
        this.testResultReportFilter = testResultReportFilter;
    }

    public TestRunEffortReport getData() {
        final TestRunEffortReport effortReport = new TestRunEffortReport();
        final HashMap<String, Long[]> effortByUser = new HashMap<String, Long[]>();
        // A one-element-per-measure array is used so the anonymous callback can update the totals
        // through a final local.
        final Long totalEffort[] = {0L, 0L};

        testResultReportFilter.iterateOverTestResults("ID,USER_KEY,ESTIMATED_TIME,EXECUTION_TIME,EXECUTION_DATE", new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResult) {
                // Missing times count as zero; for example, a result with estimate 10 and no
                // execution time adds 10 to estimated and 0 to actual.
                Long estimatedEffort = (testResult.getEstimatedTime() == null) ? 0 : testResult.getEstimatedTime();
                Long actualEffort = (testResult.getExecutionTime() == null) ? 0 : testResult.getExecutionTime();

                totalEffort[ESTIMATED] += estimatedEffort;
                totalEffort[ACTUAL] += actualEffort;

                // A user's array is created on their first result; a null user key is a valid
                // HashMap key, so results without a user are grouped together.
                if (!effortByUser.containsKey(testResult.getUserKey())) {
                    effortByUser.put(testResult.getUserKey(), new Long[]{0L, 0L});
                }
                effortByUser.get(testResult.getUserKey())[ESTIMATED] += estimatedEffort;
                effortByUser.get(testResult.getUserKey())[ACTUAL] += actualEffort;

                // Results without an execution date still count toward the totals but add no
                // over-time point.
                if (testResult.getExecutionDate() != null) {
                    effortReport.addStatusEntry(testResult.getExecutionDate(), actualEffort);
                }
            }
        });

        effortReport.setTotal(totalEffort[ESTIMATED], totalEffort[ACTUAL]);

        // Tester entries follow HashMap iteration order, so their order in the report is not
        // defined.
        for (Map.Entry<String, Long[]> userEffortEntry : effortByUser.entrySet()) {
            effortReport.addTesterEntry(userEffortEntry.getKey(), userEffortEntry.getValue()[ESTIMATED], userEffortEntry.getValue()[ACTUAL]);
        }

        return effortReport;
    }
}
