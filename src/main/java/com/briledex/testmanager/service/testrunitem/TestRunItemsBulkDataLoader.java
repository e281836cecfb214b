/*
 * Fetches, in bulk, the records needed to process many test run items at once: the test run, its
 * items, test cases, environment and sprint option values, Jira versions, users and the current
 * last test results. Each loader takes a set of IDs or keys and returns a map keyed by ID or key,
 * except the test run lookup and the last-results list. Database lookups go through ActiveObjects
 * and QueryUtils partitioned queries; versions and users come from Jira's managers. All loaders
 * are package-private, for callers in this package.
 */
package com.briledex.testmanager.service.testrunitem;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunItemsBulkDataLoader {

    private final ActiveObjects activeObjects;
    private final VersionManager versionManager;
    private final UserManager userManager;

    @Autowired
    public TestRunItemsBulkDataLoader(ActiveObjects activeObjects,
                                      VersionManager versionManager,
                                      UserManager userManager) {
        this.activeObjects = activeObjects;
        this.versionManager = versionManager;
        this.userManager = userManager;
    }

    /**
     * Single-entity lookup; the ID is passed to ActiveObjects without checks.
     */
    TestRunEntity loadTestRun(Integer testRunId) {
        return activeObjects.get(TestRunEntity.class, testRunId);
    }

    Map<Integer, TestRunItemEntity> loadTestRunItems(Set<Integer> testRunItemIds) {
        // this finds all test run items IN ACTIVE OBJECTS
        // it does a partitioned query over the given ids
        TestRunItemEntity[] testRunItemsArray = QueryUtils.findUsingPartition(activeObjects, TestRunItemEntity.class,
                "ID", new ArrayList<>(testRunItemIds));
        // Collectors.toMap rejects duplicate keys with IllegalStateException, so each returned
        // entity needs a distinct ID; requested IDs that match no row simply get no entry.
        final List<TestRunItemEntity> testRunItems = Arrays.asList(testRunItemsArray);
        return testRunItems.stream().collect(Collectors.toMap(Entity::getID, item -> item));
    }

    /**
     * Same pattern as loadTestRunItems, applied to test cases.
     */
    Map<Integer, TestCaseEntity> loadTestCases(Set<Integer> testCaseIds) {
        TestCaseEntity[] testCaseEntitiesArray = QueryUtils.findUsingPartition(activeObjects, TestCaseEntity.class,
                "ID", new ArrayList<>(testCaseIds));
        final List<TestCaseEntity> testCases = Arrays.asList(testCaseEntitiesArray);
        return testCases.stream().collect(Collectors.toMap(Entity::getID, item -> item));
    }

    Map<Integer, OptionValueEntity> loadEnvironments(Integer projectId, Set<Integer> environmentIds) {
        return loadOptionValues(projectId, environmentIds, OptionValueEntity.Group.ENVIRONMENT);
    }

    Map<Integer, OptionValueEntity> loadSprints(Integer projectId, Set<Integer> sprintIds) {
        return loadOptionValues(projectId, sprintIds, OptionValueEntity.Group.ITERATION);
    }

    /**
     * Environments and sprints are both OptionValueEntity rows, told apart by GROUP; the where
     * clause also limits rows to the given project, so IDs from another project or group are
     * absent from the map.
     */
    private Map<Integer, OptionValueEntity> loadOptionValues(Integer projectId, Set<Integer> ids, OptionValueEntity.Group group) {
        OptionValueEntity[] optionValueEntitiesArray = QueryUtils.findUsingPartitionWithWhereClause(
                activeObjects, OptionValueEntity.class, "ID", new ArrayList<>(ids), Query.select(),
                "GROUP = ? AND PROJECT_ID = ?", new Object[]{ group, projectId });
        final List<OptionValueEntity> sprints = Arrays.asList(optionValueEntitiesArray);
        return sprints.stream().collect(Collectors.toMap(Entity::getID, item -> item));
    }

    Map<Long, Version> loadJiraVersions(Integer projectId, Set<String> uniqueJiraVersionIds) {
        // String IDs are parsed with Long.valueOf, which throws NumberFormatException on
        // non-numeric input. Null results and versions of other projects are removed: IDs
        // {"10","11"} where 11 belongs to another project give a map holding only 10.
        List<Version> jiraVersionsList = versionManager.getVersions(
                uniqueJiraVersionIds.stream().map(Long::valueOf).collect(Collectors.toList())).stream()
                .filter(Objects::nonNull)
                .filter(version -> version.getProjectId().equals((long) projectId))
                .collect(Collectors.toList());
        return jiraVersionsList.stream().collect(Collectors.toMap(Version::getId, item -> item));
    }

    Map<String, ApplicationUser> loadUsers(Set<String> uniqueAssignedToKeys) {
        // Keys with no matching user come back null and are filtered out, so the map can be
        // smaller than the input set; it is keyed by each user's own key.
        List<ApplicationUser> usersList = uniqueAssignedToKeys.stream()
                .map(this::getUserByKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return usersList.stream().collect(Collectors.toMap(ApplicationUser::getKey, item -> item));
    }

    private ApplicationUser getUserByKey(String userKey) {
        return userManager.getUserByKey(userKey);
    }

    /**
     * Matches on TEST_RUN_ITEM_ID and keeps only rows flagged as last result within this run; the
     * rows are returned as a list, with no map built here.
     */
    List<TestResultEntity> loadLastTestResults(Integer testRunId, Set<Integer> updatedTestRunItemIds) {
        final TestResultEntity[] testResultsArray = QueryUtils.findUsingPartitionWithWhereClause(activeObjects,
                TestResultEntity.class, "TEST_RUN_ITEM_ID", new ArrayList<>(updatedTestRunItemIds), Query.select(),
                "LAST_TEST_RESULT = ? AND TEST_RUN_ID = ?",
                new Object[]{true, testRunId});
        return Arrays.asList(testResultsArray);
    }
}
