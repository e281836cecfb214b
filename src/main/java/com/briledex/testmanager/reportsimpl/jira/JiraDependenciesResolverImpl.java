/*
 * Fills report DTOs in place with details looked up from Jira, Confluence and the project DAO:
 * user display names, issue fields, issues reported during testing, component names, Confluence
 * page titles, and project keys and names. Each public method first collects ids or keys from its
 * list. It then resolves them in one batch call and matches the results back to the DTOs by id.
 * User, project and reported-issue DTOs with no match keep their values,
 * decorateIssuesAndRemoveDeleted drops unmatched issue DTOs, and decorateConfluencePages flags
 * pages it could not read. Both issue methods fetch through getIssuesByIds, and the fields are
 * written by callbacks or helpers, so the public methods share no state beyond the injected
 * services.
 */
package com.briledex.testmanager.reportsimpl.jira;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportedDuringTestingDTO;
import com.zaldaria.tm4j.reports.dto.IssueStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueTypeDTO;
import com.zaldaria.tm4j.reports.dto.PriorityDTO;
import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.ResponseException;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.ConfluenceAppLink;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so the constructor below receives all five collaborators.
 */
@Component
public class JiraDependenciesResolverImpl implements JiraDependenciesResolver {

  private IssueManager issueManager;
  private UserManager userManager;
  private ProjectComponentManager projectComponentManager;
  private ConfluenceAppLink confluenceAppLink;
  private final ProjectDAO projectDAO;

  @Autowired
  public JiraDependenciesResolverImpl(
      @ComponentImport IssueManager issueManager,
      @ComponentImport UserManager userManager,
      @ComponentImport ProjectComponentManager projectComponentManager,
      ConfluenceAppLink confluenceAppLink,
      ProjectDAO projectDAO) {
    this.issueManager = issueManager;
    this.userManager = userManager;
    this.projectComponentManager = projectComponentManager;
    this.confluenceAppLink = confluenceAppLink;
    this.projectDAO = projectDAO;
  }

  @Override
  public void decorateUsers(List<UserReportDTO> users) {
    // Keys are passed on with duplicates, so a key held by two DTOs is looked up twice.
    List<String> userKeys = users.stream().map(UserReportDTO::getKey).collect(Collectors.toList());
    List<ApplicationUser> jiraUsers = getUsersByKeys(userKeys);
    users.forEach(
        user -> {
          // Linear search per user, so cost grows with users times resolved users.
          Optional<ApplicationUser> jiraUser =
              jiraUsers.stream().filter(u -> u.getKey().equals(user.getKey())).findFirst();
          // Only the name is written; a DTO whose key resolved to no user keeps the name it
          // already had.
          jiraUser.ifPresent(applicationUser -> user.setName(applicationUser.getDisplayName()));
        });
  }

  @Override
  public void decorateIssuesAndRemoveDeleted(List<IssueReportDTO> issues) {
    // Membership is decided by object identity rather than equals, so two separate DTOs that
    // compare equal are still tracked one by one.
    Set<IssueReportDTO> foundIssues = Collections.newSetFromMap(new IdentityHashMap<>());
    addJiraIssueInfoToDTO(
        issues,
        (issueReportDTO, jiraIssue) -> {
          // Recording the DTO here is what marks it as still existing in Jira for the removal step
          // below.
          foundIssues.add(issueReportDTO);
          // Key, summary, project id and creation date are always overwritten, while issue type
          // and status below are set only when Jira has them.
          issueReportDTO.setKey(jiraIssue.getKey());
          issueReportDTO.setSummary(jiraIssue.getSummary());
          issueReportDTO.setProjectId(jiraIssue.getProjectId());
          issueReportDTO.setCreated(jiraIssue.getCreated());
          if (jiraIssue.getIssueType() != null) {
            IssueTypeDTO issueType = new IssueTypeDTO();
            issueType.setName(jiraIssue.getIssueType().getName());
            issueType.setIconUrl(jiraIssue.getIssueType().getCompleteIconUrl());
            issueReportDTO.setIssueType(issueType);
          }

          if (jiraIssue.getStatus() != null) {
            issueReportDTO.setIssueStatus(
                new IssueStatusReportDTO(jiraIssue.getStatus().getNameTranslation()));
          }

          return issueReportDTO;
        });
    // Drops every DTO the callback never saw. For example, with DTO ids "10" and "11" where only
    // issue 10 comes back, the list ends up holding only the DTO with id "10".
    issues.removeIf(issue -> !foundIssues.contains(issue));
  }

  @Override
  public void decorateIssuesReportedDuringTest(
      List<IssueReportedDuringTestingDTO> issuesReportedDuringTesting) {
    // Ids may repeat; getIssuesByIds removes the duplicates before the lookup.
    List<Long> jiraIssueIds =
        issuesReportedDuringTesting
            .stream()
            .map(IssueReportedDuringTestingDTO::getId)
            .collect(Collectors.toList());
    List<Issue> jiraIssues = getIssuesByIds(jiraIssueIds);
    // One Jira issue may fill several DTOs that share its id. DTOs with no matching issue are left
    // as they were.
    jiraIssues.forEach(
        jiraIssue -> {
          // Ids are compared as Long objects with equals, so the match is by value.
          List<IssueReportedDuringTestingDTO> issuesReported =
              issuesReportedDuringTesting
                  .stream()
                  .filter(issueReported -> issueReported.getId().equals(jiraIssue.getId()))
                  .collect(Collectors.toList());
          issuesReported.forEach(issueReported -> createIssueReported(jiraIssue, issueReported));
        });
  }

  @Override
  public void decorateComponents(List<ComponentReportDTO> components) {
    // An empty list returns at once, so no component lookup is made.
    if (components.isEmpty()) {
      return;
    }

    // distinct() compares the DTO objects, not their ids, and null ids are skipped because
    // Long.valueOf cannot be applied to them.
    List<Long> componentIds =
        components
            .stream()
            .filter(c -> c.getId() != null)
            .distinct()
            .map(c -> Long.valueOf(c.getId()))
            .collect(Collectors.toList());
    // If getComponents throws EntityNotFoundException, no name is set on any DTO.
    try {
      // The id list has already dropped null ids, so only DTOs that have an id take part in the
      // lookup.
      List<ProjectComponent> projectComponents =
          projectComponentManager.getComponents(componentIds);
      // Collectors.toMap throws IllegalStateException if two returned components share an id.
      Map<Long, ProjectComponent> projectComponentMap =
          projectComponents
              .stream()
              .filter(c -> c.getId() != null)
              .collect(Collectors.toMap(ProjectComponent::getId, Function.identity()));
      components
          .stream()
          .filter(c -> c.getId() != null)
          .forEach(
              c -> {
                ProjectComponent projectComponent =
                    projectComponentMap.get(Long.valueOf(c.getId()));
                c.setName(projectComponent.getName());
              });

    } catch (EntityNotFoundException ignored) {
    }
  }

  @Override
  public void decorateConfluencePages(List<ConfluencePageReportDTO> confluencePages) {
    // Catch blocks below are ordered from specific to general, so each of the three named failures
    // gets its own marker and any other exception falls to the last block.
    try {
      List<String> pageIds =
          confluencePages
              .stream()
              .map(ConfluencePageReportDTO::getPageId)
              .collect(Collectors.toList());
      // The result is keyed by page id and each value is a map expected to hold "title", "url" and
      // "iconUrl".
      Map<String, Map<String, Object>> titlesForPages =
          confluenceAppLink.getTitlesForPages(pageIds);

      confluencePages.forEach(
          confluencePage -> {
            Map<String, Object> pageRetrievedFromConfluence =
                titlesForPages.get(confluencePage.getPageId());

            // A page id missing from the returned map gets the not-found marker and the error
            // flag; the others get title, url and icon URL.
            if (pageRetrievedFromConfluence == null) {
              confluencePage.setTitle("page_not_found_message");
              confluencePage.setError(true);
            } else {
              // The title, url and icon URL are read with toString, so each stored value becomes
              // its string form.
              confluencePage.setTitle(pageRetrievedFromConfluence.get("title").toString());
              confluencePage.setUrl(pageRetrievedFromConfluence.get("url").toString());
              confluencePage.setIconUrl(pageRetrievedFromConfluence.get("iconUrl").toString());
            }
          });

    } catch (IOException e) {
      // A failure reading from Confluence marks every page in the list, including any that were
      // already filled before the exception.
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
      for (ConfluencePageReportDTO confluencePage : confluencePages) {
        confluencePage.setTitle("page_not_found_message");
        confluencePage.setError(true);
      }
    } catch (Exception e) {
      // This block sets only the title and leaves the error flag as it was, unlike the blocks
      // above.
      confluencePages.forEach(
          confluencePage -> confluencePage.setTitle("page_failed_to_load_message"));
    }
  }

  @Override
  public void decorateProjects(List<ProjectReportDTO> projects) {
    List<Long> projectIds =
        projects.stream().map(ProjectReportDTO::getId).collect(Collectors.toList());
    // Every project id is passed on, duplicates included, in one call to the DAO.
    List<Project> jiraProjects = projectDAO.getProjectsByIds(projectIds);
    projects.forEach(
        project -> {
          // The DTO id is unboxed with longValue and then boxed again for equals, so the
          // comparison is by numeric value.
          Optional<Project> jiraProject =
              jiraProjects
                  .stream()
                  .filter(p -> p.getId().equals(project.getId().longValue()))
                  .findFirst();
          // A project with no Jira match keeps its existing key and name.
          if (jiraProject.isPresent()) {
            project.setKey(jiraProject.get().getKey());
            project.setName(jiraProject.get().getName());
          }
        });
  }

  /**
   * Assignee, reporter, priority and status are set only when the Jira issue has them; key and
   * summary are always overwritten.
   */
  private void createIssueReported(Issue jiraIssue, IssueReportedDuringTestingDTO issueReported) {
    // The assignee and the reporter are each copied into a new UserReportDTO from the user's key
    // and display name.
    if (jiraIssue.getAssigneeUser() != null) {
      UserReportDTO assignee = new UserReportDTO();
      assignee.setKey(jiraIssue.getAssigneeUser().getKey());
      assignee.setName(jiraIssue.getAssigneeUser().getDisplayName());
      issueReported.setAssignee(assignee);
    }

    if (jiraIssue.getReporterUser() != null) {
      UserReportDTO reporter = new UserReportDTO();
      reporter.setKey(jiraIssue.getReporterUser().getKey());
      reporter.setName(jiraIssue.getReporterUser().getDisplayName());
      issueReported.setReporter(reporter);
    }

    // The priority carries its translated name, status colour and icon URL; the status below
    // carries only its translated name.
    if (jiraIssue.getPriority() != null) {
      PriorityDTO priority = new PriorityDTO();
      priority.setName(jiraIssue.getPriority().getNameTranslation());
      priority.setColor(jiraIssue.getPriority().getStatusColor());
      priority.setIconUrl(jiraIssue.getPriority().getIconUrl());
      issueReported.setPriority(priority);
    }

    if (jiraIssue.getStatus() != null) {
      StatusReportDTO status = new StatusReportDTO();
      status.setName(jiraIssue.getStatus().getNameTranslation());
      issueReported.setStatus(status);
    }

    issueReported.setKey(jiraIssue.getKey());
    issueReported.setSummary(jiraIssue.getSummary());
  }

  /**
   * Keys that resolve to no user are dropped, so the result may be shorter than the input.
   */
  private List<ApplicationUser> getUsersByKeys(List<String> userKeys) {
    return userKeys.stream().map(this::getUserByKey).filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private ApplicationUser getUserByKey(String userKey) {
    return userManager.getUserByKey(userKey);
  }

  /**
   * Runs fn once for every pair of a DTO and a returned Jira issue that share an id. The ids are
   * sorted in ascending order before the lookup, but the matching below compares ids directly, so
   * that order does not change which DTO gets which issue.
   */
  private void addJiraIssueInfoToDTO(
      List<IssueReportDTO> issues, BiFunction<IssueReportDTO, Issue, IssueReportDTO> fn) {
    // Ids are parsed with Long.valueOf, so each DTO id must be numeric. An empty list skips the
    // issue lookup entirely.
    List<Long> issueIds =
        issues
            .stream()
            .map(IssueReportDTO::getId)
            .map(Long::valueOf)
            .sorted()
            .collect(Collectors.toList());
    if (!issueIds.isEmpty()) {
      // Only issues that the issue manager returns reach fn, so a DTO whose id found no issue is
      // never passed to the callback.
      List<Issue> jiraIssues = getIssuesByIds(issueIds);
      jiraIssues.forEach(
          jiraIssue -> {
            // The DTO id is parsed again for each issue, and all DTOs with that id are collected,
            // so two DTOs with id "42" are both filled from the one issue.
            List<IssueReportDTO> issueToSetKey =
                issues
                    .stream()
                    .filter(issue -> jiraIssue.getId().equals(Long.valueOf(issue.getId())))
                    .collect(Collectors.toList());
            // The function changes the DTO in place, so its return value is not needed here.
            issueToSetKey.forEach(
                issueDTO -> {
                  IssueReportDTO dto = fn.apply(issueDTO, jiraIssue);
                });
          });
    }
  }

  /**
   * Duplicate ids are removed so each issue is requested once.
   */
  private List<Issue> getIssuesByIds(List<Long> issueIds) {
    // For example, the ids [5, 5, 7] are sent as [5, 7].
    return issueManager.getIssueObjects(
        issueIds.stream().distinct().collect(Collectors.toList()));
  }
}
