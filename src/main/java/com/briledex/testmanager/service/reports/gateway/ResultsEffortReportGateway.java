/*
 * Forwards effort-report requests to three injected report builders. One takes only the tql
 * string, one also takes a tester parameter, and one also takes a reporting period. Spring
 * supplies the builders once through the constructor. Each method passes its arguments straight
 * through and returns the builder's result untouched, typed as Object.
 */
package com.briledex.testmanager.service.reports.gateway;

import com.zaldaria.tm4j.reports.TestResultsByEffortReport;
import com.zaldaria.tm4j.reports.TestResultsEffortByTesterReport;
import com.zaldaria.tm4j.reports.TestResultsEffortOverTimeReport;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.zaldaria.tm4j.reports.utils.TesterReportParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResultsEffortReportGateway {

    private final TestResultsByEffortReport testResultsByEffortReport;
    private final TestResultsEffortByTesterReport testResultsEffortByTesterReport;
    private final TestResultsEffortOverTimeReport testResultsEffortOverTimeReport;

    /**
     * Constructor injection into final fields means every builder is set before any method can
     * run, and a missing bean fails context startup rather than a later call.
     */
    @Autowired
    public ResultsEffortReportGateway(
            TestResultsByEffortReport testResultsByEffortReport,
            TestResultsEffortByTesterReport testResultsEffortByTesterReport,
            TestResultsEffortOverTimeReport testResultsEffortOverTimeReport
    ) {
        this.testResultsByEffortReport = testResultsByEffortReport;
        this.testResultsEffortByTesterReport = testResultsEffortByTesterReport;
        this.testResultsEffortOverTimeReport = testResultsEffortOverTimeReport;
    }

    public Object buildByEffort(String tql) {
        return testResultsByEffortReport.build(tql);
    }

    public Object buildEffortByTester(String tql, TesterReportParam tester) {
        return testResultsEffortByTesterReport.build(tql, tester);
    }

    /**
     * The period is handed over as given, and the gateway adds no default when it is absent.
     */
    public Object buildEffortOverTime(String tql, ReportSettings.Period period) {
        return testResultsEffortOverTimeReport.build(tql, period);
    }
}
