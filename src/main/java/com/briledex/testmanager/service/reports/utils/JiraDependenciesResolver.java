/*
 * Fills in display data on report DTOs by looking up the Jira users, projects, components,
 * versions and issues, and the Confluence pages, that the DTOs refer to by id or key. Each method
 * changes the DTOs passed in rather than returning new ones, so callers read names, keys, titles
 * and statuses from the same objects afterwards. Most list methods gather all ids first, make one
 * batch lookup, then match the results back to each DTO. Entities that cannot be found leave the
 * DTO's fields as they were, except where a method marks an error or clears an id.
 */
package com.briledex.testmanager.service.reports.utils;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueTypeDTO;
import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.ProjectVersionReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.ResponseException;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.dao.UserDAO;
import com.briledex.testmanager.service.ConfluenceAppLink;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JiraDependenciesResolver {

    private final UserDAO userDAO;
    private final ProjectDAO projectDAO;
    private final IssueDAO issueDAO;
    private final ProjectComponentManager projectComponentManager;
    private final ConfluenceAppLink confluenceAppLink;
    private final VersionManager versionManager;

    @Autowired
    public JiraDependenciesResolver(
        UserDAO userDAO, ProjectDAO projectDAO, IssueDAO issueDAO,
        @ComponentImport ProjectComponentManager projectComponentManager,
        @ComponentImport VersionManager versionManager, ConfluenceAppLink confluenceAppLink) {
        this.userDAO = userDAO;
        this.projectDAO = projectDAO;
        this.issueDAO = issueDAO;
        this.projectComponentManager = projectComponentManager;
        this.confluenceAppLink = confluenceAppLink;
        this.versionManager = versionManager;
    }

    /**
     * Looks up a single user by key. When no Jira user exists for that key, the DTO's name is left
     * unchanged.
     */
    public void addUserName(UserReportDTO user) {
        ApplicationUser jiraUser = userDAO.getUserByKey(user.getKey());

        if (jiraUser != null) {
            user.setName(jiraUser.getDisplayName());
        }
    }

    /**
     * Fetches all users in one call, then for each DTO scans the fetched list for the first user
     * with an equal key, so cost grows with DTOs times fetched users. DTOs whose key is not
     * returned keep their existing name.
     */
    public void addUserNames(List<UserReportDTO> users) {
        List<String> userKeys = users.stream()
            .map(UserReportDTO::getKey)
            .collect(Collectors.toList());
        List<ApplicationUser> jiraUsers = userDAO.getUsersByKeys(userKeys);

        users.forEach(user -> {
            Optional<ApplicationUser> jiraUser = jiraUsers.stream()
                .filter(u -> u.getKey().equals(user.getKey()))
                .findFirst();

            jiraUser.ifPresent(applicationUser -> user.setName(applicationUser.getDisplayName()));
        });
    }

    /**
     * Empty input returns before any lookup. DTOs with a null id are skipped both when collecting
     * ids and when assigning names.
     */
    public void addComponentNames(List<ComponentReportDTO> components) {
        if (components.isEmpty()) {
            return;
        }

        // distinct() compares the DTOs themselves, not their ids, so it removes entries only where
        // the DTO's equals method treats them as equal.
        List<Long> componentIds = components.stream()
            .filter(c -> c.getId() != null)
            .distinct()
            .map(c -> Long.valueOf(c.getId()))
            .collect(Collectors.toList());

        // Names are assigned only after the batch lookup succeeds, so if the component manager
        // reports a missing entity, no DTO in the list gets a name.
        try {
            List<ProjectComponent> projectComponents = projectComponentManager.getComponents(componentIds);
            // Indexes the returned components by id so each DTO is matched with a single map
            // lookup; components without an id are left out of the map.
            Map<Long, ProjectComponent> projectComponentMap = projectComponents.stream()
                .filter(c -> c.getId() != null)
                .collect(Collectors.toMap(ProjectComponent::getId, Function.identity()));

            components.stream().filter(c -> c.getId() != null)
                .forEach(c -> {
                    ProjectComponent projectComponent = projectComponentMap.get(Long.valueOf(c.getId()));
                    c.setName(projectComponent.getName());
                });
        } catch (EntityNotFoundException ignored) {
            // missing components are left without a name
        }
    }

    /**
     * A DTO flagged as none returns at once without any lookup.
     */
    public void addComponentName(ComponentReportDTO component) {
        if (component.isNone()) {
            return;
        }

        // The name is copied only when the lookup returns; the not-found case is the only
        // exception handled.
        try {
            ProjectComponent jiraComponent = projectComponentManager.find(Long.valueOf(component.getId()));
            component.setName(jiraComponent.getName());
        } catch (EntityNotFoundException ignored) {
            // missing component: clear its id instead of failing
            component.setId(null);
        }
    }

    /**
     * Loads all projects in one call and matches each DTO by numeric id, copying both key and
     * name. DTOs whose project is not returned are left unchanged.
     */
    public void addProjectNames(List<ProjectReportDTO> projects) {
        List<Long> projectIds = projects.stream()
            .map(ProjectReportDTO::getId)
            .collect(Collectors.toList());
        List<Project> jiraProjects = projectDAO.getProjectsByIds(projectIds);

        // The DTO id is compared as a long against the Jira project id, so DTO id 10000 matches
        // project id 10000L.
        projects.forEach(project -> {
            Optional<Project> jiraProject = jiraProjects.stream()
                .filter(p -> p.getId().equals(project.getId().longValue()))
                .findFirst();

            if (jiraProject.isPresent()) {
                project.setKey(jiraProject.get().getKey());
                project.setName(jiraProject.get().getName());
            }
        });
    }

    /**
     * Null input returns at once; otherwise name and key are copied only when the project is
     * found.
     */
    public void addProjectName(ProjectReportDTO project) {
        if (project == null) {
            return;
        }

        Project jiraProject = projectDAO.getProjectById(project.getId());
        if (jiraProject != null) {
            project.setName(jiraProject.getName());
            project.setKey(jiraProject.getKey());
        }
    }

    /**
     * Besides key and summary, copies the project id, the issue type name and full icon URL, and
     * the status name only when a status is present.
     */
    public void addIssueKeysTypeAndStatus(List<IssueReportDTO> issues) {
        addJiraIssueInfoToDTO(issues, (issueReportDTO, jiraIssue) -> {
            issueReportDTO.setKey(jiraIssue.getKey());
            issueReportDTO.setSummary(jiraIssue.getSummary());
            issueReportDTO.setProjectId(jiraIssue.getProjectId());

            IssueTypeDTO issueType = new IssueTypeDTO();
            issueType.setName(jiraIssue.getIssueType().getName());
            issueType.setIconUrl(jiraIssue.getIssueType().getCompleteIconUrl());

            issueReportDTO.setIssueType(issueType);

            if (jiraIssue.getStatus() != null) {
                issueReportDTO.setIssueStatus(new IssueStatusReportDTO(jiraIssue.getStatus().getName()));
            }

            return issueReportDTO;
        });
    }

    /**
     * Copies only key and summary, leaving type, status and project id as they were.
     */
    public void addIssueKeys(List<IssueReportDTO> issues) {
        addJiraIssueInfoToDTO(issues, (issueReportDTO, jiraIssue) -> {
            issueReportDTO.setKey(jiraIssue.getKey());
            issueReportDTO.setSummary(jiraIssue.getSummary());
            return issueReportDTO;
        });
    }

    /**
     * Collects every DTO id as a Long, sorted ascending, and fetches the matching Jira issues in
     * one call; empty input makes no call. For each returned issue, every DTO carrying that id is
     * passed to fn, which fills it in place. Example: DTOs with ids 7, 3, 7 query [3, 7, 7]; if
     * issue 7 comes back, both DTOs with id 7 are filled, and the DTO with id 3 stays untouched if
     * issue 3 is not returned.
     */
    private void addJiraIssueInfoToDTO(List<IssueReportDTO> issues, BiFunction<IssueReportDTO, Issue, IssueReportDTO> fn) {
        List<Long> issueIds = issues.stream()
            .map(IssueReportDTO::getId)
            .map(Long::valueOf)
            .sorted()
            .collect(Collectors.toList());

        if (!issueIds.isEmpty()) {
            List<Issue> jiraIssues = issueDAO.getIssuesByIds(issueIds);
            jiraIssues.forEach(jiraIssue -> {
                List<IssueReportDTO> issueToSetKey = issues.stream()
                    .filter(issue -> jiraIssue.getId().equals(Long.valueOf(issue.getId())))
                    .collect(Collectors.toList());

                issueToSetKey.forEach(issueDTO -> {
                    IssueReportDTO dto = fn.apply(issueDTO, jiraIssue);
                });
            });
        }
    }

    public void addConfluencePageNames(List<ConfluencePageReportDTO> confluencePages) {
        // A failure anywhere in this block, including while copying values, applies to every page
        // in the list. The catches below set one fixed title per exception type on each page,
        // which can overwrite titles already set.
        try {
            List<String> pageIds = confluencePages.stream()
                .map(ConfluencePageReportDTO::getPageId)
                .collect(Collectors.toList());
            // The result maps each page id to that page's attributes; each entry is read for
            // title, url and iconUrl, converted to strings.
            Map<String, Map<String, Object>> titlesForPages = confluenceAppLink.getTitlesForPages(pageIds);

            confluencePages.forEach(confluencePage -> {
                // A page id missing from the response marks only that page as an error with the
                // not-found title, leaving its URL and icon unset.
                Map<String, Object> pageRetrievedFromConfluence = titlesForPages.get(confluencePage.getPageId());
                if (pageRetrievedFromConfluence == null) {
                    confluencePage.setTitle("page_not_found_message");
                    confluencePage.setError(true);
                } else {
                    confluencePage.setTitle(pageRetrievedFromConfluence.get("title").toString());
                    confluencePage.setUrl(pageRetrievedFromConfluence.get("url").toString());
                    confluencePage.setIconUrl(pageRetrievedFromConfluence.get("iconUrl").toString());
                }
            });
        } catch (IOException e) {
            for (ConfluencePageReportDTO confluencePage : confluencePages) {
                confluencePage.setTitle("page_failed_to_load_message");
                confluencePage.setError(true);
            }
        } catch (CredentialsRequiredException e) {
            for (ConfluencePageReportDTO confluencePage : confluencePages) {
                confluencePage.setTitle("authentication_failed");
                confluencePage.setError(true);
            }
        } catch (ResponseException e) {
            // A response error uses the same not-found title as pages absent from the response.
            for (ConfluencePageReportDTO confluencePage : confluencePages) {
                confluencePage.setTitle("page_not_found_message");
                confluencePage.setError(true);
            }
        } catch (Exception e) {
            // This catch sets only the failure title and does not touch the error flag.
            confluencePages.forEach(confluencePage -> 
                confluencePage.setTitle("page_failed_to_load_message"));
        }
    }

    /**
     * Looks up each version separately instead of in a batch. DTOs with a null id are skipped, and
     * a null version from the manager leaves the name unchanged.
     */
    public void addProjectVersionNames(List<ProjectVersionReportDTO> projectVersions) {
        projectVersions.stream()
            .filter(projectVersion -> projectVersion.getId() != null)
            .forEach(projectVersion -> {
                Optional.ofNullable(versionManager.getVersion(Long.valueOf(projectVersion.getId())))
                    .ifPresent(version -> projectVersion.setName(version.getName()));
            });
    }
}
