/*
 * Copies fields from test-result reports and Jira domain objects into report DTOs, with one static
 * method per source and target pair. Each method builds a fresh DTO and sets only the fields it
 * lists, so every other field of the DTO keeps its default value.
 */
package com.briledex.testmanager.utils;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.LastEnvironmentResultStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.LastTestRunStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.PriorityDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.priority.Priority;

import org.apache.commons.lang.StringUtils;

public class DTOConverter {

    /**
     * The execution date becomes the DTO's date, and the test run is carried over while the
     * environment is not.
     */
    public static LastTestRunStatusReportDTO testResultReportToLastTestRunStatusReport(TestResultReportDTO testResultReport) {
        LastTestRunStatusReportDTO lastTestRunStatusReport = new LastTestRunStatusReportDTO();
        lastTestRunStatusReport.setDate(testResultReport.getExecutionDate());
        lastTestRunStatusReport.setStatus(testResultReport.getStatus());
        lastTestRunStatusReport.setTestRun(testResultReport.getTestRun());
        lastTestRunStatusReport.setUser(testResultReport.getUser());

        return lastTestRunStatusReport;
    }

    /**
     * Same copy as above, except that the environment is carried instead of the test run.
     */
    public static LastEnvironmentResultStatusReportDTO testResultReportToLastEnvironmentResultStatusReportDTO(TestResultReportDTO testResultReport) {
        LastEnvironmentResultStatusReportDTO lastTestRunStatusReport = new LastEnvironmentResultStatusReportDTO();
        lastTestRunStatusReport.setDate(testResultReport.getExecutionDate());
        lastTestRunStatusReport.setStatus(testResultReport.getStatus());
        lastTestRunStatusReport.setUser(testResultReport.getUser());
        lastTestRunStatusReport.setEnvironment(testResultReport.getEnvironment());

        return lastTestRunStatusReport;
    }

    public static PriorityDTO priorityToPriorityDTO(Priority priority) {
        PriorityDTO priorityDTO = new PriorityDTO();
        // Jira priority ids are strings; the id is parsed only when it consists of digits, so "3"
        // gives id 3, while an id such as "-1" or "abc" leaves the DTO id unset instead of
        // throwing.
        if (StringUtils.isNumeric(priority.getId())) {
            priorityDTO.setId(Integer.parseInt(priority.getId()));
        }
        priorityDTO.setColor(priority.getStatusColor());
        // The translated name is used rather than the raw name.
        priorityDTO.setName(priority.getNameTranslation());
        priorityDTO.setIconUrl(priority.getIconUrl());

        return priorityDTO;
    }

    public static IssueReportDTO issueToIssueReportDTO(Issue issue) {
        IssueReportDTO issueDTO = new IssueReportDTO();
        // A null issue id stays null instead of becoming the text "null"; a Long id of 10001
        // becomes "10001".
        issueDTO.setId(issue.getId() != null ? issue.getId().toString() : null);
        issueDTO.setKey(issue.getKey());
        issueDTO.setSummary(issue.getSummary());

        return issueDTO;
    }
}
