/*
 * Resolves Jira projects from keys, ids or a comma-separated key string by passing each lookup to
 * the injected ProjectManager. The list methods look up each element on its own and drop lookups
 * that return null, so a result can be shorter than its input but keeps input order.
 * getProjectIdsByKeysAsString splits its string and hands it to getProjectIdsByKeys, which builds
 * on getProjectsByKeys. The single lookups return whatever the manager returns, null included.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProjectDAO {

    private final ProjectManager projectManager;

    private final Logger.Log logger = LogUtils.getLog(ProjectDAO.class);

    @Autowired
    public ProjectDAO(@ComponentImport final ProjectManager projectManager) {
        this.projectManager = projectManager;

        logger.debug("New project manager injected: " + projectManager);
    }

    public List<Project> getProjectsByKeys(List<String> projectKeys) {
        logger.debug("Get projects by keys for id list: " + projectKeys);
        // Each key is looked up and logged with the project's name or "null", and unknown keys are
        // filtered out afterwards. For example, ["A","X","B"] with no project X yields two
        // projects. A null list fails when stream() is called.
        return projectKeys.stream().map(projectKey -> {
            Project project = projectManager.getProjectObjByKey(projectKey);
            logger.debug(projectKey + " -> " + (project != null ? project.getName() : "null"));
            return project;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<Project> getProjectsByIds(final List<Long> projectIds) {
        return projectIds.stream()
                .map(projectManager::getProjectObj)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<Long> getProjectIdsByKeys(List<String> projectKeys) {
        List<Project> projects = getProjectsByKeys(projectKeys);
        // Ids come out in the same order as the keys. The nonNull filter only repeats what
        // getProjectsByKeys already guarantees.
        return projects.stream().filter(Objects::nonNull).map(Project::getId).collect(Collectors.toList());
    }

    public List<Long> getProjectIdsByKeysAsString(String projectKeysAsString) {
        // A null string gives a new empty list rather than an exception.
        if (projectKeysAsString == null) {
            return new ArrayList<>();
        }
        // split(",") does not trim, so "A, B" looks up "A" and " B". Trailing empty pieces are
        // dropped by split, so "A,B," gives ["A","B"].
        List<String> projectKeys = Arrays.asList(projectKeysAsString.split(","));
        return getProjectIdsByKeys(projectKeys);
    }

    public Project getProjectById(Long projectId) {
        return projectManager.getProjectObj(projectId);
    }

    public Project getProjectByKey(String projectKey) {
        return projectManager.getProjectObjByKey(projectKey);
    }
}
