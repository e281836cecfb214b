/*
 * Resolves the names and keys in parsed TQL conditions into the database ids that the query layer
 * filters on. These cover project keys, Confluence page titles, folder paths, version and
 * component names, and issue and epic keys. Each overridden transform method calls a helper
 * synchronously and wraps the result in an already-completed Guava future, so the work runs on the
 * caller's thread before the future is returned. Helpers read the condition's value list and look
 * ids up through the injected DAOs, Jira managers or Confluence app link. They then replace the
 * condition's value in place and return the same condition object.
 */
package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.TQLConditionTransformer;
import com.zaldaria.tm4j.tql.parser.condition.IntegerValue;
import com.zaldaria.tm4j.tql.parser.condition.StringValue;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLField;
import com.zaldaria.tm4j.tql.parser.orderBy.TQLOrderBy;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.util.concurrent.Futures;
import com.briledex.testmanager.dao.FolderDAO;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.ConfluenceAppLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TQLConditionTransformerImpl extends TQLConditionTransformer {
    protected IssueDAO issueDAO;
    protected ProjectComponentManager projectComponentManager;
    protected FolderDAO folderDAO;
    protected VersionManager versionManager;
    protected ConfluenceAppLink confluenceAppLink;
    protected ProjectDAO projectDAO;
    /**
     * Not used by the transforms; it is only passed on to the order-by objects that
     * createTQLOrderBy builds.
     */
    protected TQLDatabaseAccessor databaseAccessor;

    @Autowired
    public TQLConditionTransformerImpl(IssueDAO issueDAO, @ComponentImport ProjectComponentManager projectComponentManager, FolderDAO folderDAO, @ComponentImport VersionManager versionManager,
                                       ConfluenceAppLink confluenceAppLink, ProjectDAO projectDAO, TQLDatabaseAccessor databaseAccessor) {
        this.issueDAO = issueDAO;
        this.projectComponentManager = projectComponentManager;
        this.folderDAO = folderDAO;
        this.versionManager = versionManager;
        this.confluenceAppLink = confluenceAppLink;
        this.projectDAO = projectDAO;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public Future<List<Long>> transformProjectKeysIntoIds(List<String> keys) {
        // The project lookup runs here, before the future exists, so get() on the returned future
        // never blocks.
        return Futures.immediateFuture(transformProjectKeysInIdsFn(keys));
    }

    private List<Long> transformProjectKeysInIdsFn(List<String> keys) {
        List<Project> projects = projectDAO.getProjectsByKeys(keys);
        // Null entries in the DAO result are dropped, so the id list can be shorter than keys, and
        // its positions need not match the key positions.
        List<Long> projectIds = projects.stream().filter(Objects::nonNull).map(Project::getId).collect(Collectors.toList());
        return projectIds;
    }

    @Override
    protected Future<TQLCondition> transformConfluencePageTitlesIntoIds(TQLCondition condition) {
        return Futures.immediateFuture(transformConfluencePageTitlesIntoIdsFn(condition));
    }

    private TQLCondition transformConfluencePageTitlesIntoIdsFn(TQLCondition condition) {
        List<String> pageTitles = condition.getValue().getList();
        List<String> pageIds = this.confluenceAppLink.getPageIdsForPageTitles(pageTitles);
        // The condition is mutated, so callers holding the original object now see page ids in
        // place of titles.
        condition.setValue(new StringValue(pageIds));
        return condition;
    }

    @Override
    protected Future<TQLCondition> transformFolderNamesIntoIds(TQLCondition condition) {
        return Futures.immediateFuture(transformFolderNamesIntoIdsFn(condition));
    }

    private TQLCondition transformFolderNamesIntoIdsFn(TQLCondition condition) {
        List<String> folderPaths = condition.getValue().getList();
        // The lookup is limited to the condition's project ids, and the folder type depends on
        // which entity the condition's field is an alias for.
        List<Integer> folderIds = folderDAO.getFolderWithWildcard(folderPaths, condition.getProjectIds(), getFolderType(condition.getField()));
        // Folder ids are integers, so the new value is an IntegerValue, unlike the string values
        // used for versions, issues and components.
        condition.setValue(new IntegerValue(folderIds));
        return condition;
    }

    /**
     * The test-case alias is checked first, then test-run; any other field maps to TEST_SET.
     */
    private TQLConstants.FolderType getFolderType(TQLField tqlField) {
        if (tqlField.isAliasForTestCase()) { return TQLConstants.FolderType.TEST_CASE; }
        else if (tqlField.isAliasForTestRun()) { return TQLConstants.FolderType.TEST_RUN; }
        return TQLConstants.FolderType.TEST_SET;
    }

    @Override
    protected Future<TQLCondition> transformFolderTreeIdIntoFolderIds(TQLCondition condition) {
        return Futures.immediateFuture(transformFolderTreeIdIntoFolderIdsFn(condition));
    }

    private TQLCondition transformFolderTreeIdIntoFolderIdsFn(TQLCondition condition) {
        List<Integer> parentFolderIds = condition.getValue().getList();
        // The parent folder ids in the value are replaced by whatever ids the DAO returns for
        // them.
        List<Integer> folderIds = folderDAO.getSubfolderIds(parentFolderIds);
        condition.setValue(new IntegerValue(folderIds));
        return condition;
    }

    @Override
    protected Future<TQLCondition> transformVersionNamesIntoIds(TQLCondition condition) {
        return Futures.immediateFuture(transformVersionNamesIntoIdsFn(condition));
    }

    private TQLCondition transformVersionNamesIntoIdsFn(TQLCondition condition) {
        List<String> versionNames = condition.getValue().getList();
        List<Version> versions = new ArrayList<>();
        // Each name is looked up in each of the condition's projects and misses are dropped, so
        // one name can yield several ids. Example: projects [10, 20] and names ["1.0", "2.0"],
        // with "1.0" in both and "2.0" only in 20, give three ids, grouped project by project.
        // With no project ids the new value is empty.
        condition.getProjectIds().forEach((projectId) -> {
            List<Version> projectVersions = versionNames.stream().map((versionName) -> {
                return this.versionManager.getVersion(projectId, versionName);
            }).filter(Objects::nonNull).collect(Collectors.toList());
            versions.addAll(projectVersions);
        });
        List<String> versionIds = versions.stream().map((v) -> {
            // Ids are converted to strings because the result is stored as a StringValue.
            return v.getId().toString();
        }).collect(Collectors.toList());
        condition.setValue(new StringValue(versionIds));
        return condition;
    }

    @Override
    protected Future<TQLCondition> transformIssueKeysInIds(TQLCondition condition) {
        return Futures.immediateFuture(transformIssueKeysInIdsFn(condition));
    }

    private TQLCondition transformIssueKeysInIdsFn(TQLCondition condition) {
        List<String> issueKeys = condition.getValue().getList();
        List<MutableIssue> jiraIssues = issueDAO.getIssuesByKeys(issueKeys);
        List<String> issueIds = jiraIssues.stream().map(jiraIssue -> jiraIssue.getId().toString()).collect(Collectors.toList());
        // The DAO lookup only resolves keys, so a null in the input list is carried over as one
        // trailing null in the new value.
        if (condition.getValue().listContainsNull()) {
            issueIds.add(null);
        }
        condition.setValue(new StringValue(issueIds));
        return condition;
    }

    @Override
    protected Future<TQLCondition> transformEpicKeysInIds(TQLCondition condition) {
        return Futures.immediateFuture(transformEpicKeysInIdsFn(condition));
    }

    protected TQLCondition transformEpicKeysInIdsFn(TQLCondition condition) {
        List<String> epicKeys = condition.getValue().getList();
        // The new value holds the ids of the issues the DAO returns for the given epic keys.
        // Unlike the issue and component transforms, this one does not carry over a null from the
        // input.
        List<Issue> issuesInEpics = issueDAO.getIssuesInEpicsBysKeys(epicKeys);
        List<String> epicIds = issuesInEpics.stream().map(issue -> issue.getId().toString()).collect(Collectors.toList());
        condition.setValue(new StringValue(epicIds));
        return condition;
    }

    @Override
    protected Future<TQLCondition> transformComponentNamesIntoIds(TQLCondition condition) {
        return Futures.immediateFuture(transformComponentNamesIntoIdsFn(condition));
    }

    /**
     * Each call returns a new order-by object that queries through this transformer's database
     * accessor.
     */
    public TQLOrderBy createTQLOrderBy() {
        return new TQLOrderByImpl(databaseAccessor);
    }

    protected TQLCondition transformComponentNamesIntoIdsFn(TQLCondition condition) {
        List<String> componentNames = condition.getValue().getList();
        List<ProjectComponent> components = new ArrayList<>();
        condition.getProjectIds().forEach((projectId) -> {
            // Null names are filtered out before the lookup, so findByComponentName never receives
            // null; the null is restored below if the input had one. As with versions, a name
            // found in several projects yields one id per project.
            List<ProjectComponent> projectComponents = componentNames.stream()
                    .filter(Objects::nonNull)
                    .map((componentName) -> {
                        return projectComponentManager.findByComponentName(projectId, componentName);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            components.addAll(projectComponents);
        });
        List<String> componentIds = components.stream().map((v) -> {
            return v.getId().toString();
        }).collect(Collectors.toList());
        if (condition.getValue().listContainsNull()) {
            componentIds.add(null);
        }

        condition.setValue(new StringValue(componentIds));
        return condition;
    }

    @Override
    protected Future<List<Long>> transformJiraProjectIdsIntoIds(List<Long> jiraProjectIds) {
        // Jira project ids are returned unchanged in an already-completed future.
        return Futures.immediateFuture(jiraProjectIds);
    }
}
