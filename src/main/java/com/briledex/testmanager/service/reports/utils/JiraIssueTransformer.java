/*
 * Static converters that build report DTOs from Jira issues. A list or a single issue becomes
 * issue DTOs carrying key, summary, type and status, and a list can also become an open/closed
 * count summary. A null list yields an empty list or zero counts rather than an error.
 */
package com.briledex.testmanager.service.reports.utils;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueTypeDTO;
import com.zaldaria.tm4j.reports.dto.IssuesSummaryReportDTO;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class JiraIssueTransformer {

    public static List<IssueReportDTO> createIssueReportDTOList(List<Issue> jiraIssues) {
        if (jiraIssues == null) {
            return new ArrayList<>();
        }

        return jiraIssues.stream()
            .map(jiraIssue -> createIssueReportDTOList(jiraIssue))
            .collect(Collectors.toList());
    }

    /**
     * Issue type and status are filled only when Jira returns them; otherwise those DTO fields
     * keep their defaults.
     */
    public static IssueReportDTO createIssueReportDTOList(Issue jiraIssue) {
        IssueReportDTO issueReportDTO = new IssueReportDTO();

        issueReportDTO.setKey(jiraIssue.getKey());
        issueReportDTO.setSummary(jiraIssue.getSummary());

        if (jiraIssue.getIssueType() != null) {
            IssueTypeDTO issueType = new IssueTypeDTO();
            issueReportDTO.setIssueType(issueType);

            issueType.setName(jiraIssue.getIssueType().getName());
            issueType.setIconUrl(jiraIssue.getIssueType().getCompleteIconUrl());
        }

        if (jiraIssue.getStatus() != null) {
            IssueStatusReportDTO issueStatus = new IssueStatusReportDTO(jiraIssue.getStatus().getName());
            issueReportDTO.setIssueStatus(issueStatus);
        }
        return issueReportDTO;
    }

    public static IssuesSummaryReportDTO createIssuesSummaryReportDTO(List<Issue> jiraIssues) {
        IssuesSummaryReportDTO issuesSummary = new IssuesSummaryReportDTO();

        if (jiraIssues == null) {
            issuesSummary.setOpen(0);
            issuesSummary.setClosed(0);
        } else {
            // An issue counts as open when it has no resolution and as closed otherwise. For
            // example, three issues with one resolved add 2 to the DTO's open count and 1 to its
            // closed count.
            jiraIssues.forEach(issue -> {
                if (issue.getResolution() == null) {
                    issuesSummary.setOpen(issuesSummary.getOpen() + 1);
                } else {
                    issuesSummary.setClosed(issuesSummary.getClosed() + 1);
                }
            });
        }

        return issuesSummary;
    }
}
