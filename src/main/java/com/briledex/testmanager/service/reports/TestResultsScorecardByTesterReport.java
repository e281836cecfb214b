/*
 * Builds a scorecard of test results grouped by user, where the caller picks which user column of
 * a result counts; the executor is used when no choice is given. The shared base query groups
 * results by that column and by status, and the rows are folded into one entry per user. Display
 * names are then filled in through the dependency resolver, and Jira issues reported during
 * testing are looked up with the same column. Percentages and totals follow. Because the issue
 * query groups on the same column as the results query, an entry's user can match a key of the
 * issue map.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTesterAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByTesterReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.utils.TesterReportParam;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.StringPath;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.briledex.testmanager.service.reports.utils.JiraIssueTransformer.createIssuesSummaryReportDTO;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

@Component
@Transactional
public class TestResultsScorecardByTesterReport extends TestResultsScorecardReport {
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    /**
     * Fills in display names for the user DTOs, which the projection creates with only their key.
     */
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsScorecardByTesterReport(TQLQueryRunner tqlQueryRunner,
                                              StatusReportDAO statusReportDAO,
                                              IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                              JiraDependenciesResolver jiraDependenciesResolver,
                                              ProjectDAO projectDAO) {
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * Returns a scorecard whose entries each hold one user's status counts, effort and issues.
     */
    public TestResultScorecardReportDTO build(String tql, TesterReportParam tester) {
        StringPath groupByColumn = getGroupByColumn(tester);

        Expression[] groupBy = withStatus(groupByColumn);
        // Runs the base class's query with the where-clause factory given in the constructor; each
        // row is one user and status pair.
        List<TestResultByTesterAndStatusReportDTO> resultsByUserAndStatus =
                build(tql, getProjection(groupByColumn), groupBy);
        List<StatusReportDTO> allStatuses = getStatuses(resultsByUserAndStatus);

        List<TestResultScorecardByTesterReportDTO> results = groupResultsByUser(resultsByUserAndStatus, allStatuses);

        // Names are resolved in one call for the whole list of users rather than per entry.
        jiraDependenciesResolver.addUserNames(results.stream()
                .map(TestResultScorecardByTesterReportDTO::getUser)
                .collect(toList()));

        // The same column is passed so that issues are grouped by the user field that grouped the
        // results.
        addIssues(results, tql, groupByColumn);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * A null parameter means the executing user; otherwise the parameter's own column is used.
     */
    private StringPath getGroupByColumn(TesterReportParam tester) {
        if (tester == null) {
            return TesterReportParam.EXECUTED_BY.getGroupByColumn();
        } else {
            return tester.getGroupByColumn();
        }
    }

    /**
     * Makes one entry per distinct UserReportDTO, built from all of that user's status rows; the
     * entry order follows the map's keys.
     */
    private List<TestResultScorecardByTesterReportDTO> groupResultsByUser(List<TestResultByTesterAndStatusReportDTO> resultsByUserAndStatus,
                                                                          List<StatusReportDTO> allStatuses) {
        Map<UserReportDTO, List<TestResultByTesterAndStatusReportDTO>> grouped = resultsByUserAndStatus.stream()
                .collect(groupingBy(TestResultByTesterAndStatusReportDTO::getUser));
        return grouped.keySet().stream()
                .map(userReportDTO ->
                        TestResultScorecardByTesterReportDTO.create(userReportDTO, grouped.get(userReportDTO),
                                allStatuses)
                ).collect(toList());
    }


    /**
     * Issues are gathered by the report's user column and looked up by the same UserReportDTO
     * equality used for grouping.
     */
    private void addIssues(List<TestResultScorecardByTesterReportDTO> results, String tql, StringPath groupByColumn) {
        Map<UserReportDTO, List<Issue>> groupedByUser = issuesReportedDuringTestingReportDAO.groupedByUser(tql, groupByColumn);
        results.forEach(result -> {
            // A user with no issues gets null from the map, and that null is passed on as it is.
            // Unlike the base addIssues, this sets issues on every entry.
            List<Issue> jiraIssues = groupedByUser.get(result.getUser());
            result.setIssues(createIssuesSummaryReportDTO(jiraIssues));
        });
    }

    /**
     * Only the user's key is projected, aliased into the user property; names are added later by
     * the resolver.
     */
    private QBean<TestResultByTesterAndStatusReportDTO> getProjection(StringPath tester) {
        return Projections.bean(TestResultByTesterAndStatusReportDTO.class,
                Projections.bean(UserReportDTO.class,
                        tester.as("key")).as("user"),
                effort(), status(), quantity());
    }
}
