/*
 * Collects the names of the issue types available to the projects named by a key string. getAll
 * turns the keys into ids and loads the projects. It then asks the issue type scheme manager for
 * each project's issue types and merges their names into one list.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.briledex.testmanager.dao.ProjectDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class IssueTypesReportsHelpersService {

    private ProjectDAO projectDAO;

    @Autowired
    public IssueTypesReportsHelpersService(ProjectDAO projectDAO) {
        this.projectDAO = projectDAO;
    }

    public List<String> getAll(String projectKeysAsString) {
        // The scheme manager is looked up from the component accessor on every call instead of
        // being injected.
        IssueTypeSchemeManager issueTypeSchemeManager = ComponentAccessor.getComponent(IssueTypeSchemeManager.class);

        List<String> result = new ArrayList<>();

        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);
        List<Project> projects = projectDAO.getProjectsByIds(projectIds);

        projects.forEach(project -> {
            List<IssueType> issueTypes = (List<IssueType>) issueTypeSchemeManager.getIssueTypesForProject(project);
            issueTypes.forEach(issueType -> result.add(issueType.getName()));
        });

        // Several projects can report the same type name, so distinct removes repeats while
        // keeping first-seen order. For example, Bug, Task from one project and Task, Story from
        // another give Bug, Task, Story.
        return result.stream().distinct().collect(Collectors.toList());
    }
}
