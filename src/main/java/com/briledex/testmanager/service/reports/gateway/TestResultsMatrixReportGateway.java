/*
 * Exposes three result-matrix reports, by test run, by environment and over time, each built by
 * its own injected bean from a tql string alone. Every method returns the bean's raw List
 * unchanged. The gateway holds nothing but the three final references set once by Spring.
 */
package com.briledex.testmanager.service.reports.gateway;

import com.briledex.testmanager.service.reports.TestResultsMatrixByEnvironment;
import com.briledex.testmanager.service.reports.TestResultsMatrixByTestRun;
import com.briledex.testmanager.service.reports.TestResultsMatrixOverTime;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsMatrixReportGateway {

    private final TestResultsMatrixByTestRun testResultsMatrixByTestRun;
    private final TestResultsMatrixByEnvironment testResultsMatrixByEnvironment;
    private final TestResultsMatrixOverTime testResultsMatrixOverTime;

    @Autowired
    public TestResultsMatrixReportGateway(
            TestResultsMatrixByTestRun testResultsMatrixByTestRun,
            TestResultsMatrixByEnvironment testResultsMatrixByEnvironment,
            TestResultsMatrixOverTime testResultsMatrixOverTime
    ) {
        this.testResultsMatrixByTestRun = testResultsMatrixByTestRun;
        this.testResultsMatrixByEnvironment = testResultsMatrixByEnvironment;
        this.testResultsMatrixOverTime = testResultsMatrixOverTime;
    }

    public List buildByTestRun(String tql) {
        return testResultsMatrixByTestRun.build(tql);
    }

    public List buildByEnvironment(String tql) {
        return testResultsMatrixByEnvironment.build(tql);
    }

    /**
     * The method is named buildByOverTime but takes no time period, so unlike the effort-over-time
     * report only the tql string reaches the builder.
     */
    public List buildByOverTime(String tql) {
        return testResultsMatrixOverTime.build(tql);
    }

}
