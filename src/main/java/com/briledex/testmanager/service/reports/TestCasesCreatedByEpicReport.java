/*
 * Builds a report that counts test cases per epic and status. A TQL query returns rows of latest,
 * non-archived test cases with a covered issue id, and each issue is resolved to its first epic
 * through IssueDAO. The rows are then collected into one set per epic, and groupByEpic turns each
 * set into per-status counts. The epic is attached to the rows in place, so that step must run
 * before any grouping.
 */
package com.briledex.testmanager.service.reports;

import static com.querydsl.core.types.Projections.bean;
import static java.util.stream.Collectors.groupingBy;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueWithEpicReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusSummaryReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByEpicDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByEpicReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCaseWithCoverage;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCaseWithJoinToCoverage;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.utils.DTOConverter;
import com.querydsl.core.types.QBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestCasesCreatedByEpicReport {


    private final TQLQueryRunner tqlQueryRunner;

    private final IssueDAO issueDAO;

    @Autowired
    public TestCasesCreatedByEpicReport(TQLQueryRunner tqlQueryRunner, IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
    }

    public List<TestCasesCreatedByEpicReportDTO> build(String tql) {

        // Each row carries a test case id, its status fields and an issue id from the trace link
        // table; the test case id is kept so rows can be split per test case below.
        QBean<TestCasesCreatedByEpicDTO> projection = bean(TestCasesCreatedByEpicDTO.class,
            bean(StatusReportDTO.class,
                TQLTables.TEST_CASE_STATUS.name().as("name"),
                TQLTables.TEST_CASE_STATUS.color().as("color"),
                TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey"),
                TQLTables.TEST_CASE_STATUS.index().as("index")
            ).as("status"),
            bean(IssueWithEpicReportDTO.class,
                TQLTables.TRACE_LINK.issueId().as("id")
            ).as("issue"),
            TQLTables.TEST_CASE.id().as("id")
        );

        List<TestCasesCreatedByEpicDTO> results = tqlQueryRunner
            .select(projection)
            .from(TQLTables.TEST_CASE)
            .join(new TQLJoinBuilderForTestCaseWithCoverage())
            .with(new TQLWhereClauseFactoryForTestCaseWithJoinToCoverage())
            .where(tql)
            .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
            .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
            .execute();

        results.forEach(result -> {
            String issueId = result.getIssue().getId();
            // A row with no linked issue still gets an empty IssueReportDTO as its epic, so the
            // grouping key below is never null; groupingBy throws NullPointerException on a null
            // key.
            if (issueId == null) {
                result.getIssue().setEpic(new IssueReportDTO());
            } else {
                // The issue id must parse as a long or Long.valueOf throws NumberFormatException;
                // only the first epic returned is used, and an empty result gives an empty
                // IssueReportDTO.
                List<Issue> issues = issueDAO.getEpicsByIssueId(Long.valueOf(result.getIssue().getId()));
                result.getIssue().setEpic((issues.size() != 0) ? DTOConverter.issueToIssueReportDTO(issues.get(0)) : new IssueReportDTO());
            }
        });

        // Rows are split by test case id, then by epic within each test case, and each per-epic
        // list is merged into a HashSet, so rows equal under the DTO's equals are stored once per
        // epic.
        Map<Integer, List<TestCasesCreatedByEpicDTO>> idToTestCases = results.stream().collect(groupingBy(TestCasesCreatedByEpicDTO::getId));

        Map<IssueReportDTO, Set<TestCasesCreatedByEpicDTO>> finalEpicToTestCase = new HashMap<>();
        idToTestCases.forEach((key, value) -> {
            // Epic keys compare by IssueReportDTO's equals, so whether the separate empty epics
            // made above share one group depends on that method.
            Map<IssueReportDTO, List<TestCasesCreatedByEpicDTO>> epicToTestCases = value.stream().collect(groupingBy(tc -> tc.getIssue().getEpic()));
            epicToTestCases.forEach((k, v) -> {
                if (finalEpicToTestCase.get(k) != null) {
                    finalEpicToTestCase.get(k).addAll(v);
                } else {
                    Set<TestCasesCreatedByEpicDTO> set = new HashSet<>();
                    set.addAll(v);
                    finalEpicToTestCase.put(k, set);
                }
            });
        });

        return groupByEpic(finalEpicToTestCase);
    }

    /**
     * For each epic the rows are grouped by status and replaced by one new DTO per status whose
     * quantity is the row count; e.g. three rows in one status and one in another give two entries
     * with quantities 3 and 1. Epics and statuses come out in hash-map order.
     */
    private List<TestCasesCreatedByEpicReportDTO> groupByEpic(Map<IssueReportDTO, Set<TestCasesCreatedByEpicDTO>> results) {
        return results.entrySet().stream()
            .map(entry -> {

                Map<StatusReportDTO, List<TestCasesCreatedByEpicDTO>> statusToIssueMap = entry.getValue().stream().collect(Collectors.groupingBy(StatusSummaryReportDTO::getStatus));
                List<TestCasesCreatedByEpicDTO> finalTestCaseListByStatus = new LinkedList<>();
                statusToIssueMap.forEach((k, v) -> {
                    TestCasesCreatedByEpicDTO reportByStatus = new TestCasesCreatedByEpicDTO();
                    reportByStatus.setStatus(k);
                    reportByStatus.setQuantity((long) v.size());
                    finalTestCaseListByStatus.add(reportByStatus);
                });
                TestCasesCreatedByEpicReportDTO reportDTO = new TestCasesCreatedByEpicReportDTO();
                reportDTO.setEpic(entry.getKey());
                reportDTO.setTestCases(finalTestCaseListByStatus);

                return reportDTO;
            })
            .collect(Collectors.toList());

    }

}
