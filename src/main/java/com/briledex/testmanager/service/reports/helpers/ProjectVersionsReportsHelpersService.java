/*
 * Suggests distinct version names that contain a search term, optionally limited to given
 * projects. filter loads every version from the version manager. It filters them in memory with a
 * predicate built by filterByNameAndProject, which delegates the name test to filterByTerm.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.briledex.testmanager.dao.ProjectDAO;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProjectVersionsReportsHelpersService {

    private final VersionManager versionManager;
    private ProjectDAO projectDAO;

    @Autowired
    public ProjectVersionsReportsHelpersService(VersionManager versionManager, ProjectDAO projectDAO) {
        this.versionManager = versionManager;
        this.projectDAO = projectDAO;
    }

    public List<String> filter(String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        // Versions with the same name in different projects collapse into a single entry at the
        // distinct step.
        return versionManager.getAllVersions().stream()
                .filter(filterByNameAndProject(term, projectIds))
                .map(Version::getName)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The predicate shape is chosen once per call. With no project ids only the name test applies.
     * Otherwise the version's project id must also be in the list.
     */
    private Predicate<Version> filterByNameAndProject(String term, List<Long> projectIds) {
        if (projectIds.isEmpty()) {
            return v -> filterByTerm(v, term);
        }

        return v -> filterByTerm(v, term) && projectIds.contains(v.getProjectId());
    }

    /**
     * Both sides are lower-cased, so term "RC" matches the version "2.0-rc1".
     */
    private boolean filterByTerm(Version version, String term) {
        return version.getName().toLowerCase().contains(term.toLowerCase());
    }
}
