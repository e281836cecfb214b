/*
 * Routes result-status report requests to thirteen injected report beans, one per grouping: label,
 * component, environment, type, project version, project, test run, tester, iteration, priority,
 * test plan, coverage and epic. The beans come partly from an external reports package and partly
 * from this application's own reports package, but the gateway treats them alike. Each method
 * hands the tql string to one bean and returns the List it builds. Nothing is cached or
 * transformed here, and the methods can be called in any order.
 */
package com.briledex.testmanager.service.reports.gateway;

import com.zaldaria.tm4j.reports.TestResultsByCoverageReport;
import com.zaldaria.tm4j.reports.TestResultsByEnvironmentReport;
import com.zaldaria.tm4j.reports.TestResultsByLabelReport;
import com.zaldaria.tm4j.reports.TestResultsByProjectReport;
import com.zaldaria.tm4j.reports.TestResultsByTestPlanReport;
import com.zaldaria.tm4j.reports.TestResultsByTestRunReport;
import com.zaldaria.tm4j.reports.TestResultsByTesterReport;
import com.zaldaria.tm4j.reports.TestResultsByTypeReport;
import com.briledex.testmanager.service.reports.TestResultsByComponentReport;
import com.briledex.testmanager.service.reports.TestResultsByEpicReport;
import com.briledex.testmanager.service.reports.TestResultsByIterationReport;
import com.briledex.testmanager.service.reports.TestResultsByPriorityReport;
import com.briledex.testmanager.service.reports.TestResultsByProjectVersionReport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResultsStatusReportGateway {
    
    /**
     * The field declaration order differs from the constructor's parameter and assignment order,
     * but every field is final and assigned exactly once, so the ordering has no effect.
     */
    private final TestResultsByLabelReport testResultsByLabelReport;
    private final TestResultsByEnvironmentReport testResultsByEnvironmentReport;
    private final TestResultsByTesterReport testResultsByTesterReport;
    private final TestResultsByComponentReport testResultsByComponentReport;
    private final TestResultsByTestRunReport testResultsByTestRunReport;
    private final TestResultsByProjectReport testResultsByProjectReport;
    private final TestResultsByIterationReport testResultsByIterationReport;
    private final TestResultsByPriorityReport testResultsByPriorityReport;
    private final TestResultsByTypeReport testResultsByTypeReport;
    private final TestResultsByProjectVersionReport testResultsByProjectVersionReport;
    private final TestResultsByTestPlanReport testResultsByTestPlanReport;
    private final TestResultsByCoverageReport testResultsByCoverageReport;
    private final TestResultsByEpicReport testResultsByEpicReport;

    /**
     * Spring matches these thirteen parameters by type, so their position carries no meaning, and
     * a new final field added without its assignment below will not compile.
     */
    @Autowired
    public ResultsStatusReportGateway(
            TestResultsByEnvironmentReport testResultsByEnvironmentReport,
            TestResultsByTesterReport testResultsByTesterReport,
            TestResultsByProjectReport testResultsByProjectReport,
            TestResultsByComponentReport testResultsByComponentReport,
            TestResultsByTestRunReport testResultsByTestRunReport,
            TestResultsByIterationReport testResultsByIterationReport,
            TestResultsByTypeReport testResultsByTypeReport,
            TestResultsByProjectVersionReport testResultsByProjectVersionReport,
            TestResultsByTestPlanReport testResultsByTestPlanReport,
            TestResultsByCoverageReport testResultsByCoverageReport,
            TestResultsByLabelReport testResultsByLabelReport,
            TestResultsByEpicReport testResultsByEpicReport,
            TestResultsByPriorityReport testResultsByPriorityReport
    ) {
        this.testResultsByEnvironmentReport = testResultsByEnvironmentReport;
        this.testResultsByTesterReport = testResultsByTesterReport;
        this.testResultsByProjectReport = testResultsByProjectReport;
        this.testResultsByComponentReport = testResultsByComponentReport;
        this.testResultsByTestRunReport = testResultsByTestRunReport;
        this.testResultsByIterationReport = testResultsByIterationReport;
        this.testResultsByTypeReport = testResultsByTypeReport;
        this.testResultsByProjectVersionReport = testResultsByProjectVersionReport;
        this.testResultsByTestPlanReport = testResultsByTestPlanReport;
        this.testResultsByCoverageReport = testResultsByCoverageReport;
        this.testResultsByLabelReport = testResultsByLabelReport;
        this.testResultsByEpicReport = testResultsByEpicReport;
        this.testResultsByPriorityReport = testResultsByPriorityReport;
    }

    /**
     * This returns a raw List, so the element type is not checked at compile time and callers must
     * know what the label report puts in it.
     */
    public List buildByLabel(String tql) {
        return testResultsByLabelReport.build(tql);
    }

    public List buildByComponent(String tql) {
        return testResultsByComponentReport.build(tql);
    }

    public List buildByEnvironment(String tql) {
        return testResultsByEnvironmentReport.build(tql);
    }

    public List buildByType(String tql) {
        return testResultsByTypeReport.build(tql);
    }

    public List buildByProjectVersion(String tql) {
        return testResultsByProjectVersionReport.build(tql);
    }

    public List buildByProject(String tql) {
        return testResultsByProjectReport.build(tql);
    }

    public List buildByTestRun(String tql) {
        return testResultsByTestRunReport.build(tql);
    }

    /**
     * Unlike the tester scorecard and tester effort methods in the other gateways, this tester
     * report takes only the tql string and no tester parameter.
     */
    public List buildByTester(String tql) {
        return testResultsByTesterReport.build(tql);
    }

    public List buildByIteration(String tql) {
        return testResultsByIterationReport.build(tql);

    }

    /**
     * Priority is handled by this application's own report class, unlike the type report above,
     * which comes from the external package.
     */
    public List buildByPriority(String tql) {
        return testResultsByPriorityReport.build(tql);
    }

    public List buildByTestPlan(String tql) {
        return testResultsByTestPlanReport.build(tql);
    }

    public List buildByCoverage(String tql) {
        return testResultsByCoverageReport.build(tql);
    }

    /**
     * As with the rest, any exception from the epic report propagates unchanged because the
     * gateway neither catches nor wraps it.
     */
    public List buildByEpic(String tql) {
        return testResultsByEpicReport.build(tql);
    }


}
