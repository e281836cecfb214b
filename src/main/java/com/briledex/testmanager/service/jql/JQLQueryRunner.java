/*
 * Runs JQL searches as the currently logged-in Jira user and returns results adapted by
 * CompatibilityUtils. findIssueIds delegates to execute and keeps only the issue ids. execute
 * checks for blank input, then parses, validates and searches.
 */
package com.briledex.testmanager.service.jql;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.utils.CompatibilityUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JQLQueryRunner {

    private final SearchService searchService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Autowired
    public JQLQueryRunner(SearchService searchService,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext) {
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * Asks for page start 0 with Integer.MAX_VALUE as page size, so every matching issue is loaded
     * before the ids are mapped. Blank JQL takes the empty-results path in execute.
     */
    public List<Long> findIssueIds(String jql) {
        return execute(jql, 0, Integer.MAX_VALUE).getResults().stream().map(Issue::getId).collect(Collectors.toList());
    }

    public CompatibilityUtils.CompatibilitySearchResults execute(String jql, Integer startAt, Integer maxResults) {
        // Null or blank JQL returns before any user lookup or parsing happens.
        if (jql == null || jql.trim().isEmpty()) {
            return CompatibilityUtils.getEmptySearchResults();
        }
        // Both parsing and searching run with this user, so the search is limited to what that
        // user may see.
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        final SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        // A query with parse errors becomes an IllegalArgumentException carrying the parser's
        // messages and never reaches the search call.
        if (!parseResult.isValid()) {
            throw new IllegalArgumentException("Invalid JQL query: " + parseResult.getErrors().getErrorMessages());
        }
        try {
            final SearchResults searchResults = searchService.search(user, parseResult.getQuery(),
                    new PagerFilter(startAt, maxResults));
            return CompatibilityUtils.getSearchResults(searchResults);
        } catch (SearchException e) {
            throw new RuntimeException(e);
        }
    }
}
