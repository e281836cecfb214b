package com.briledex.testmanager.utils;

import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class TQLUtils {

    /**
     * Restricts the TQL query to test results of the given projects.
     * Returns the query unchanged when no projects are given.
     */
    public static String addProjectsToTQL(String tql, List<Project> projects) {
        if (projects.isEmpty()) {
            return tql;
        }

        List<String> projectKeys = projects.stream().map(Project::getKey).collect(Collectors.toList());

        // Each key is wrapped in single quotes. Keys A and B give testResult.projectKey IN
        // ('A','B').
        String projectKeyCondition = String.format("testResult.projectKey IN (%s)",
                projectKeys.stream()
                        .map(projectKey -> String.format("'%s'", projectKey))
                        .collect(Collectors.joining(",")));

        // A null or empty query yields only the project condition.
        if (StringUtils.isEmpty(tql)) {
            return projectKeyCondition;
        } else {
            return tql + " AND " + projectKeyCondition;
        }
    }
}
