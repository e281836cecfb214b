/*
 * Reads the issues out of a Jira SearchResults without binding at compile time to the accessor's
 * name, and packs them with the total into a small holder object. getIssues looks the method up by
 * reflection, trying getIssues first and getResults second, so the same code runs with whichever
 * of the two the Jira API on the classpath provides. getSearchResults and getEmptySearchResults
 * then build the holder that callers pass around.
 */
package com.briledex.testmanager.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CompatibilityUtils {
    public static List<Issue> getIssues(SearchResults searchResults) {
        Method getIssuesMethod = null;
        try {
            getIssuesMethod = SearchResults.class.getMethod("getIssues");
        } catch (NoSuchMethodException e) {
            try {
                getIssuesMethod = SearchResults.class.getMethod("getResults");
            } catch (NoSuchMethodException er) {
                // Neither accessor exists, so the issues cannot be read; the lookup failure is
                // rethrown unchecked.
                throw new RuntimeException(er);
            }
        }

        try {
            // The cast is unchecked, and exceptions thrown inside the invoked method arrive
            // wrapped in InvocationTargetException and are rethrown unchecked.
            return (List<Issue>) getIssuesMethod.invoke(searchResults);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static CompatibilitySearchResults getSearchResults(SearchResults searchResults) {
        CompatibilitySearchResults searchResultsDTO = new CompatibilitySearchResults();
        searchResultsDTO.setResults(getIssues(searchResults));
        searchResultsDTO.setTotal(searchResults.getTotal());
        return searchResultsDTO;
    }

    public static CompatibilitySearchResults getEmptySearchResults() {
        CompatibilitySearchResults searchResultsDTO = new CompatibilitySearchResults();
        searchResultsDTO.setResults(new ArrayList<>());
        searchResultsDTO.setTotal(0);
        return searchResultsDTO;
    }

    public static class CompatibilitySearchResults {
        private List<Issue> results;
        private Integer total;

        public List<Issue> getResults() {
            return results;
        }

        public void setResults(List<Issue> results) {
            this.results = results;
        }

        public Integer getTotal() {
            return total;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }
    }

}
