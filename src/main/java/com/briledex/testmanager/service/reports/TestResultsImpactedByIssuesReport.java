/*
 * Lists the test results matched by a TQL query that have at least one Jira issue reported against
 * them, each with its status and its test case key and name. One query loads the rows ordered by
 * result id, and one DAO call fetches the issues for all of those ids at once. The issues are then
 * converted to report DTOs and set on each result, and the results left without issues are
 * dropped.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.service.reports.utils.JiraIssueTransformer;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestResultsImpactedByIssuesReport {
    private final IssueDAO issueDAO;
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestResultsImpactedByIssuesReport(TQLQueryRunner tqlQueryRunner,
                                             IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
    }

    /**
     * Only id, status and test case key and name are projected, and the join builder is used as it
     * is, with no extra run item join. Rows are ordered by result id, and the returned list keeps
     * that order.
     */
    public List<TestResultReportDTO> build(String tql) {
        QBean<TestResultReportDTO> projection = Projections.bean(TestResultReportDTO.class,
                TQLTables.TEST_RESULT.id().as("id"),
                Projections.bean(StatusReportDTO.class,
                        TQLTables.TEST_RESULT_STATUS.name().as("name"),
                        TQLTables.TEST_RESULT_STATUS.color().as("color"),
                        TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey"))
                        .as("status"),
                Projections.bean(TestCaseReportDTO.class,
                        TQLTables.TEST_CASE.key().as("key"),
                        TQLTables.TEST_CASE.name().as("name"))
                        .as("testCase")
        );

        List<TestResultReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .orderBy(TQLTables.TEST_RESULT.id().asc())
                .execute();

        List<Number> testResultIds = results.stream().map(TestResultReportDTO::getId).collect(Collectors.toList());
        // One DAO call covers all the ids. A result with no entry gets null from the map, and that
        // null is passed to the transformer.
        Map<Number, List<Issue>> issuesByTestResult = issueDAO.getAllIssuesReported(testResultIds);

        results.forEach(result -> {
            List<Issue> jiraIssues = issuesByTestResult.get(result.getId());
            result.setIssues(JiraIssueTransformer.createIssueReportDTOList(jiraIssues));
        });

        // Results with no issues are left out of the returned list (the transformer gives an
        // empty list, never null).
        return results.stream()
                .filter(r -> !r.getIssues().isEmpty())
                .collect(Collectors.toList());
    }
}
