// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.bc.EntityNotFoundException;

import java.util.Collection;
import java.util.List;

/** Finds project components. */
public interface ProjectComponentManager {

    ProjectComponent find(Long id) throws EntityNotFoundException;

    /** The components with these ids, in that order; any unknown id throws. */
    List<ProjectComponent> getComponents(List<Long> ids) throws EntityNotFoundException;

    /** The component of the project with this name (any case), or null. */
    ProjectComponent findByComponentName(Long projectId, String name);

    /** The components of any project with this name (any case). */
    Collection<ProjectComponent> findByComponentNameCaseInSensitive(String name);

    Collection<ProjectComponent> findAllForProject(Long projectId);

    Collection<ProjectComponent> findAll();

    /** The distinct names of the components of these projects. */
    Collection<String> findAllUniqueNamesForProjects(Collection<Long> projectIds);
}
