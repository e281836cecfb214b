/*
 * Gives callers one entry point for eleven scorecard reports, each grouping results by a different
 * dimension: tester, component, project, test plan, coverage, environment, iteration, test run,
 * project version, folder or epic. Spring builds the gateway with one report bean per dimension
 * through the constructor. Every public method forwards the tql string to exactly one of those
 * beans and returns its TestResultScorecardReportDTO as is. No state is kept between calls and the
 * methods do not depend on each other, so they can be called in any order.
 */
package com.briledex.testmanager.service.reports.gateway;

import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.reports.utils.TesterReportParam;
import com.briledex.testmanager.service.reports.TestResultsScorecardByComponentReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByCoverageReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByEnvironmentReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByEpicReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByFolderReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByIterationReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByProjectReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByProjectVersionReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByTestPlanReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByTestRunReport;
import com.briledex.testmanager.service.reports.TestResultsScorecardByTesterReport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResultsScorecardReportGateway {

    /**
     * There is one final reference per scorecard dimension, and each is assigned exactly once in
     * the constructor and read by exactly one build method below.
     */
    private final TestResultsScorecardByTesterReport testResultsScorecardByTesterReport;
    private final TestResultsScorecardByIterationReport testResultsScorecardByIterationReport;
    private final TestResultsScorecardByProjectVersionReport testResultsScorecardByProjectVersionReport;
    private final TestResultsScorecardByTestRunReport testResultsScorecardByTestRunReport;
    private final TestResultsScorecardByEnvironmentReport testResultsScorecardByEnvironmentReport;
    private final TestResultsScorecardByComponentReport testResultsScorecardByComponentReport;
    private final TestResultsScorecardByFolderReport testResultsScorecardByFolderReport;
    private final TestResultsScorecardByProjectReport testResultsScorecardByProjectReport;
    private final TestResultsScorecardByTestPlanReport testResultsScorecardByTestPlanReport;
    private final TestResultsScorecardByCoverageReport testResultsScorecardByCoverageReport;
    private final TestResultsScorecardByEpicReport testResultsScorecardByEpicReport;

    /**
     * All eleven beans are required, and Spring resolves each parameter by its type, so the
     * parameter order is not tied to the order of the fields or methods.
     */
    @Autowired
    public ResultsScorecardReportGateway(
            TestResultsScorecardByTesterReport testResultsScorecardByTesterReport,
            TestResultsScorecardByIterationReport testResultsScorecardByIterationReport,
            TestResultsScorecardByProjectVersionReport testResultsScorecardByProjectVersionReport,
            TestResultsScorecardByTestRunReport testResultsScorecardByTestRunReport,
            TestResultsScorecardByEnvironmentReport testResultsScorecardByEnvironmentReport,
            TestResultsScorecardByComponentReport testResultsScorecardByComponentReport,
            TestResultsScorecardByFolderReport testResultsScorecardByFolderReport,
            TestResultsScorecardByProjectReport testResultsScorecardByProjectReport,
            TestResultsScorecardByTestPlanReport testResultsScorecardByTestPlanReport,
            TestResultsScorecardByCoverageReport testResultsScorecardByCoverageReport,
            TestResultsScorecardByEpicReport testResultsScorecardByEpicReport
    ) {
        this.testResultsScorecardByTesterReport = testResultsScorecardByTesterReport;
        this.testResultsScorecardByIterationReport = testResultsScorecardByIterationReport;
        this.testResultsScorecardByProjectVersionReport = testResultsScorecardByProjectVersionReport;
        this.testResultsScorecardByTestRunReport = testResultsScorecardByTestRunReport;
        this.testResultsScorecardByEnvironmentReport = testResultsScorecardByEnvironmentReport;
        this.testResultsScorecardByComponentReport = testResultsScorecardByComponentReport;
        this.testResultsScorecardByFolderReport = testResultsScorecardByFolderReport;
        this.testResultsScorecardByProjectReport = testResultsScorecardByProjectReport;
        this.testResultsScorecardByTestPlanReport = testResultsScorecardByTestPlanReport;
        this.testResultsScorecardByCoverageReport = testResultsScorecardByCoverageReport;
        this.testResultsScorecardByEpicReport = testResultsScorecardByEpicReport;
    }

    /**
     * This is the only scorecard method with a second argument, and the TesterReportParam goes to
     * the tester report unchanged alongside the tql string, without being inspected or defaulted
     * here.
     */
    public TestResultScorecardReportDTO buildByTester(String tql, TesterReportParam testerParam) {
        return testResultsScorecardByTesterReport.build(tql, testerParam);
    }

    public TestResultScorecardReportDTO buildByComponent(String tql) {
        return testResultsScorecardByComponentReport.build(tql);
    }

    /**
     * Goes to the whole-project scorecard bean, which is a different bean from the project-version
     * one used by buildByProjectVersion.
     */
    public TestResultScorecardReportDTO buildByProject(String tql) {
        return testResultsScorecardByProjectReport.build(tql);
    }

    /**
     * Despite the shorter method name, this call goes to the test plan scorecard report.
     */
    public TestResultScorecardReportDTO buildByPlan(String tql) {
        return testResultsScorecardByTestPlanReport.build(tql);
    }

    public TestResultScorecardReportDTO buildByCoverage(String tql) {
        return testResultsScorecardByCoverageReport.build(tql);
    }

    public TestResultScorecardReportDTO buildByEnvironment(String tql) {
        return testResultsScorecardByEnvironmentReport.build(tql);
    }

    public TestResultScorecardReportDTO buildByIteration(String tql) {
        return testResultsScorecardByIterationReport.build(tql);
    }

    public TestResultScorecardReportDTO buildByTestRun(String tql) {
        return testResultsScorecardByTestRunReport.build(tql);
    }

    /**
     * Both this method and buildByProject accept the same single string, so calling one in place
     * of the other compiles without complaint and simply reaches a different bean.
     */
    public TestResultScorecardReportDTO buildByProjectVersion(String tql) {
        return testResultsScorecardByProjectVersionReport.build(tql);
    }

    public TestResultScorecardReportDTO buildByFolder(String tql) {
        return testResultsScorecardByFolderReport.build(tql);
    }

    /**
     * As in every method here, there is no validation or caching in the gateway, so whatever the
     * epic report returns or throws reaches the caller directly.
     */
    public TestResultScorecardReportDTO buildByEpic(String tql) {
        return testResultsScorecardByEpicReport.build(tql);
    }

}
