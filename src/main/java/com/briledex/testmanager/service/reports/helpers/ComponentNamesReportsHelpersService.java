/*
 * Suggests distinct component names that contain a search term, limited to the projects resolved
 * from a key string. filter resolves the project ids. findComponents then fetches candidate names
 * from the component manager, and filter matches and de-duplicates them in memory.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.briledex.testmanager.dao.ProjectDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ComponentNamesReportsHelpersService {

    private final ProjectComponentManager projectComponentManager;
    private ProjectDAO projectDAO;

    @Autowired
    public ComponentNamesReportsHelpersService(ProjectComponentManager projectComponentManager, ProjectDAO projectDAO) {
        this.projectComponentManager = projectComponentManager;
        this.projectDAO = projectDAO;
    }

    /**
     * Matching lower-cases both sides, so term "api" keeps "Public API" and "api-gateway".
     * distinct keeps only the first occurrence of each name.
     */
    public List<String> filter(String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        return findComponents(projectIds).stream()
                .filter(c -> c.toLowerCase().contains(term.toLowerCase()))
                .distinct()
                .collect(Collectors.toList());
    }

    private List<String> findComponents(List<Long> projectIds) {
        // An empty id list widens the search to components of every project. The same name can
        // then appear several times until filter removes the repeats.
        if (projectIds.isEmpty()) {
            return projectComponentManager.findAll().stream()
                    .map(ProjectComponent::getName)
                    .collect(Collectors.toList());
        }

        return new ArrayList<>(projectComponentManager.findAllUniqueNamesForProjects(projectIds));
    }
}
