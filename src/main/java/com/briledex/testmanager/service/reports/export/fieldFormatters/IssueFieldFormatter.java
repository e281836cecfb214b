/*
 * Lists the keys of the Jira issues traced to a row's entity as comma-separated text. Trace-link
 * rows are grouped beforehand by the grouper expression's value. Each call collects the group's
 * issue ids, loads the issues through the DAO in a single call and joins their keys.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IssueFieldFormatter implements FieldFormatter {

    private IssueDAO issueDAO;
    private Map<Integer, List<Tuple>> groupedIssues;
    private Expression grouperExpression;

    public IssueFieldFormatter(IssueDAO issueDAO, Map<Integer, List<Tuple>> groupedIssues, Expression grouperExpression){
        this.issueDAO = issueDAO;
        this.groupedIssues = groupedIssues;
        this.grouperExpression = grouperExpression;
    }

    @Override
    public String format(Tuple tuple) {
        List<Tuple> issues = groupedIssues.get(tuple.get(grouperExpression));
        if(issues != null){
            List<String> issueIds = issues.stream()
                    .map(issueReported -> issueReported.get(TQLTables.TRACE_LINK.issueId()))
                    .collect(Collectors.toList());
            // Issue ids are stored as text and parsed to Long, so a non-numeric id throws
            // NumberFormatException. Keys follow the order in which the DAO returns issues.
            List<Issue> jiraIssues = issueDAO.getIssuesByIds(issueIds.stream()
                    .map(i -> Long.valueOf(i))
                    .collect(Collectors.toList()));
            return jiraIssues.stream().map(Issue::getKey).collect(Collectors.joining(","));
        }
        return null;
    }
}
