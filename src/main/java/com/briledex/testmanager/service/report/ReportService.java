/*
 * Builds report builders for test runs, test cases and traceability, each wired with the filters
 * and option data it needs. Every public factory method turns the lower-camel option string into a
 * FilterParameter.Type, stores it on the caller's FilterParameter and runs checkListValue against
 * the folder tree before building a filter. Summary, scorecard and status reports also load active
 * test result statuses for the given project and, for a test plan, for every project whose test
 * runs link to that plan. The FilterParameter passed in is mutated, so a caller reusing it sees
 * the type set by the latest call.
 */
package com.briledex.testmanager.service.report;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.CaseFormat;
import com.briledex.testmanager.dao.FolderTreeDAO;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;
import com.briledex.testmanager.service.report.filter.TestResultFilter;
import com.briledex.testmanager.service.report.filter.TestResultFilterFactory;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;
import com.briledex.testmanager.service.report.filter.TestResultReportQueryBuilder;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportService {
    private final ActiveObjects activeObjects;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    private final UserManager salUserManager;
    private final TraceLinksDAO traceLinksDAO;
    private final FolderTreeDAO folderTreeDAO;

    /**
     * Option value that makes getAllProjectIds add the projects of linked test runs; it is matched
     * with equals, so case and spelling must match exactly.
     */
    private static final String TEST_PLAN = "testPlan";

    @Autowired
    public ReportService(@ComponentImport ActiveObjects activeObjects,
                         ReportDecoratorComponentLocator reportDecoratorComponentLocator,
                         @ComponentImport SearchRequestService searchRequestService,
                         @ComponentImport SearchService searchService,
                         @ComponentImport("salUserManager") UserManager salUserManager,
                         TraceLinksDAO traceLinksDAO,
                         FolderTreeDAO folderTreeDAO) {
        this.activeObjects = activeObjects;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
        this.searchRequestService = searchRequestService;
        this.searchService = searchService;
        this.salUserManager = salUserManager;
        this.traceLinksDAO = traceLinksDAO;
        this.folderTreeDAO = folderTreeDAO;
    }

    /**
     * Project ids are gathered before the filter is built, and for the test plan option
     * filterParameter.getValue() is parsed as an integer there, so a non-numeric value throws
     * NumberFormatException before any filter exists.
     */
    public TestRunSummaryReportBuilder createTestRunSummaryReport(int projectId, String option, FilterParameter filterParameter) {
        List<Integer> projectIds = getAllProjectIds(projectId, option, filterParameter.getValue());
        return new TestRunSummaryReportBuilder(getTestResultStatuses(projectIds), getReportFilter(filterParameter, option));
    }

    /**
     * Unlike the summary report, this path gets its filter from TestResultFilterFactory instead of
     * a query-backed TestResultReportFilter, and the builder also receives the raw FilterParameter
     * after getTestResultFilter has set its type.
     */
    public TestRunScorecardReportBuilder createTestRunScorecardReport(int projectId, String option, FilterParameter filterParameter,
                                                                      TestRunScorecardReportBuilder.ScorecardType type) {
        List<Integer> projectIds = getAllProjectIds(projectId, option, filterParameter.getValue());
        return new TestRunScorecardReportBuilder<>(activeObjects, filterParameter, getTestResultStatuses(projectIds),
                getTestResultFilter(option, filterParameter), type, reportDecoratorComponentLocator);
    }

    public TestRunStatusReportBuilder createTestRunStatusReport(int projectId, String option, FilterParameter filterParameter) {
        List<Integer> projectIds = getAllProjectIds(projectId, option, filterParameter.getValue());
        return new TestRunStatusReportBuilder(activeObjects, filterParameter, getTestResultStatuses(projectIds),
                getTestResultFilter(option, filterParameter), reportDecoratorComponentLocator);
    }

    /**
     * No status lookup happens here, so the scope of the report comes only from the filter built
     * from option and filterParameter.
     */
    public TestRunEffortReportBuilder createTestRunEffortReport(int projectId, String option, FilterParameter filterParameter) {
        return new TestRunEffortReportBuilder(getReportFilter(filterParameter, option));
    }

    public TestRunCoverageReportBuilder createTestRunCoverageReport(int projectId, String option, FilterParameter filterParameter) {
        return new TestRunCoverageReportBuilder(getReportFilter(filterParameter, option), reportDecoratorComponentLocator);
    }

    public TestRunImpactedByIssuesReportBuilder createTestRunImpactedByIssuesReport(int projectId, String option,
                                                                                    FilterParameter filterParameter) {
        return new TestRunImpactedByIssuesReportBuilder(getReportFilter(filterParameter, option), reportDecoratorComponentLocator);
    }

    public TestRunTestResultsReportBuilder createTestRunTestResultsReport(int projectId, String option, FilterParameter filterParameter) {
        // Both filters come from the same FilterParameter, and getExtendedReportFilter calls
        // getReportFilter again, so the type conversion and checkListValue run twice and two
        // separate TestResultReportFilter instances are built.
        return new TestRunTestResultsReportBuilder(getReportFilter(filterParameter, option),
                getExtendedReportFilter(filterParameter, option), reportDecoratorComponentLocator);
    }

    public TestRunDetailedExecutionReportBuilder createTestRunDetailedExecutionReport(int projectId, String option, FilterParameter filterParameter) {
        return new TestRunDetailedExecutionReportBuilder(getReportFilter(filterParameter, option),
                getExtendedReportFilter(filterParameter, option), reportDecoratorComponentLocator);
    }

    public TestRunMatrixReportBuilder createTestRunMatrixReport(int projectId, String option, FilterParameter filterParameter) {
        return new TestRunMatrixReportBuilder(getExtendedReportFilter(filterParameter, option), reportDecoratorComponentLocator);
    }

    public TestRunIssuesReportBuilder createTestRunIssuesReport(int projectId, String option, FilterParameter filterParameter) {
        return new TestRunIssuesReportBuilder(getReportFilter(filterParameter, option), reportDecoratorComponentLocator);
    }

    public TestCaseSummaryReportBuilder createTestCaseSummaryReport(int projectId, String option, FilterParameter filterParameter) {
        return new TestCaseSummaryReportBuilder(getExtendedReportFilter(filterParameter, option),
                reportDecoratorComponentLocator);
    }

    public TraceabilityMatrixReportBuilder createTraceabilityMatrixReport(int projectId, String option, FilterParameter filterParameter) {
        return new TraceabilityMatrixReportBuilder(getExtendedReportFilter(filterParameter, option),
                reportDecoratorComponentLocator);
    }

    /**
     * includeTestResults is a boxed Boolean handed to the builder unchanged, so a null value
     * reaches it as null.
     */
    public TraceabilityReportBuilder createTraceabilityReport(int projectId, String option, FilterParameter filterParameter,
                                                              Boolean includeTestResults) {
        return new TraceabilityReportBuilder(getExtendedReportFilter(filterParameter, option),
                reportDecoratorComponentLocator, includeTestResults, filterParameter);
    }

    /**
     * Wraps a newly built query-backed filter together with the Jira filter and search services
     * and the user read from the authentication context at the moment this method runs.
     */
    private ExtendedReportFilter getExtendedReportFilter(FilterParameter filterParameter, String option) {
        TestResultReportFilter reportFilter = getReportFilter(filterParameter, option);
        return new ExtendedReportFilter(reportFilter, filterParameter,
                searchRequestService, searchService, reportDecoratorComponentLocator.getJiraAuthenticationContext().getUser());
    }

    private TestResultReportFilter getReportFilter(FilterParameter filterParameter, String option) {
        // For example "testPlan" becomes "TEST_PLAN", which valueOf must find among the enum
        // constants; an option with no matching constant throws IllegalArgumentException.
        FilterParameter.Type filterType = FilterParameter.Type.valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, option));
        filterParameter.setType(filterType);
        // setType runs first so that checkListValue sees the type chosen for this request rather
        // than one left from an earlier call on the same object.
        filterParameter.checkListValue(folderTreeDAO);
        return new TestResultReportFilter(activeObjects, new TestResultReportQueryBuilder(filterParameter));
    }

    /**
     * Same conversion and check as getReportFilter, but the result is the factory's filter chosen
     * only by the type, not one built from the filter parameter's query.
     */
    private TestResultFilter getTestResultFilter(String option, FilterParameter filterParameter) {
        FilterParameter.Type filterType = FilterParameter.Type.valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, option));
        filterParameter.setType(filterType);
        filterParameter.checkListValue(folderTreeDAO);
        return TestResultFilterFactory.createTestResultFilter(filterType);
    }

    private OptionValueEntity[] getTestResultStatuses(List projectIds) {
        // One placeholder is generated per project id and bound to the ids in list order, e.g.
        // [10, 12] gives PROJECT_ID IN (?,?) with 10 and 12; getAllProjectIds always puts at least
        // one id in the list, so the IN clause is never empty.
        Query queryResults = Query.select().where("PROJECT_ID IN (" + QueryUtils.queryPlaceholder(projectIds) + ")", projectIds.toArray());
        queryResults = QueryUtils.addWhere(queryResults, "GROUP = ?", new Object[]{OptionValueEntity.Group.TEST_RESULT_STATUS});
        // A null archive flag counts as not archived, so only statuses explicitly marked archived
        // are excluded.
        queryResults = QueryUtils.addWhere(queryResults, "(IS_ARCHIVED IS NULL OR IS_ARCHIVED = ?)", new Object[]{false});
        // Repeated ids in the list only repeat values inside the IN clause, so each matching
        // status row is found once.
        return activeObjects.find(OptionValueEntity.class, queryResults);
    }

    private List<Integer> getAllProjectIds(int projectId, String option, String id) {
        // The anonymous subclass's initializer seeds the list with the requested project, so it
        // always comes first.
        List<Integer> allProjectIds = new ArrayList<Integer>() {
            {
                add(projectId);
            }
        };
        if (option.equals(TEST_PLAN)) {
            // Under the test plan option the filter value is the plan id, and each linked test run
            // adds its project id without removing duplicates; a plan with runs in projects 10 and
            // 12 requested for project 10 gives [10, 10, 12].
            TraceLinkEntity[] testRunLinksForTestPlan = traceLinksDAO.getTestRunLinksForTestPlan(Integer.parseInt(id));
            for (TraceLinkEntity traceLink : testRunLinksForTestPlan) {
                allProjectIds.add(traceLink.getTestRun().getProjectId());
            }
        }
        return allProjectIds;
    }
}
