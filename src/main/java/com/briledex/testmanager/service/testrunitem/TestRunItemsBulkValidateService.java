/*
 * Checks a bulk edit and fills the shared data store as it goes. validate loads the run first and
 * stops with a single error if the run is missing. It then checks item ids, test case ids, and
 * environment, sprint, Jira version and user ids, each time storing the rows it found and
 * reporting the rest. The run must be in the store before the project id is read and before
 * validateTestRunItems reads the run's id. The store is filled even when errors are found.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks one bulk edit of a test run's items and loads everything it names into the data store,
 * so the save steps read from the store only. Every id the request names must exist: the run,
 * its items (items of other runs count as missing), the test cases of added items, and the
 * environments, sprints and Jira versions of the run's project, the assigned users, and a last
 * result for each updated item. All errors of one request are reported together.
 */
@Component
public class TestRunItemsBulkValidateService {

    /**
     * Runs the lookups and returns maps keyed by id, or a list in the case of last results.
     */
    private final TestRunItemsBulkDataLoader testRunItemsBulkDataLoader;
    /**
     * Used here only to read the project's default status.
     */
    private final TestResultDAO testResultDAO;

    @Autowired
    public TestRunItemsBulkValidateService(final TestRunItemsBulkDataLoader testRunItemsBulkDataLoader,
                                           final TestResultDAO testResultDAO) {
        this.testRunItemsBulkDataLoader = testRunItemsBulkDataLoader;
        this.testResultDAO = testResultDAO;
    }

    public ValidationResult validate(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                                     final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        ValidationResult validationResult = new ValidationResult();
        Integer testRunId = testRunItemsSaveDTO.getTestRunId();
        // A null run id is reported like an unknown one, with the value text "null" from
        // String.valueOf.
        TestRunEntity testRun = testRunId == null ? null : testRunItemsBulkDataLoader.loadTestRun(testRunId);
        if (testRun == null) {
            // Nothing else can be checked without the run's project.
            validationResult.addInexistentValueMessage("testRunId", String.valueOf(testRunId));
            return validationResult;
        }
        // The store's project id is read from this run, so the run must be set before getProjectId
        // is called.
        testRunItemsBulkDataStore.setTestRun(testRun);
        Integer projectId = testRunItemsBulkDataStore.getProjectId();

        // Item checks read the run's id from the store, so they must follow setTestRun.
        validateTestRunItems(testRunItemsSaveDTO, testRunItemsBulkDataStore, validationResult);
        validateTestCases(testRunItemsSaveDTO.getAddedTestRunItems(), testRunItemsBulkDataStore, validationResult);

        // Each list holds one last-result payload per item, in request order, for collecting ids
        // below.
        List<TestRunItemsBulkSaveDTO.LastTestResultForAddedItem> added = testRunItemsSaveDTO.getAddedTestRunItems().stream()
                .map(TestRunItemsBulkSaveDTO.AddedTestRunItem::getLastTestResult).collect(Collectors.toList());
        List<TestRunItemsBulkSaveDTO.LastTestResultForUpdatedItem> updated = testRunItemsSaveDTO.getUpdatedTestRunItems().stream()
                .map(TestRunItemsBulkSaveDTO.UpdatedTestRunItem::getLastTestResult).collect(Collectors.toList());

        // Environment ids are taken from both added and updated items, with duplicates and nulls
        // removed.
        Set<Integer> environmentIds = collect(added, TestRunItemsBulkSaveDTO.LastTestResultForAddedItem::getEnvironmentId,
                updated, TestRunItemsBulkSaveDTO.LastTestResultForUpdatedItem::getEnvironmentId);
        // The loader receives the project id along with the ids.
        testRunItemsBulkDataStore.setEnvironmentsMap(testRunItemsBulkDataLoader.loadEnvironments(projectId, environmentIds));
        // A found count equal to the number of ids asked for skips the per-id check.
        addNotFound(validationResult, "environmentId", environmentIds, testRunItemsBulkDataStore.getEnvironmentsSize(),
                id -> testRunItemsBulkDataStore.getEnvironmentById(id) != null);

        Set<Integer> sprintIds = collect(added, TestRunItemsBulkSaveDTO.LastTestResultForAddedItem::getSprintId,
                updated, TestRunItemsBulkSaveDTO.LastTestResultForUpdatedItem::getSprintId);
        testRunItemsBulkDataStore.setSprintsMap(testRunItemsBulkDataLoader.loadSprints(projectId, sprintIds));
        addNotFound(validationResult, "sprintId", sprintIds, testRunItemsBulkDataStore.getSprintsSize(),
                id -> testRunItemsBulkDataStore.getSprintById(id) != null);

        Set<String> jiraVersionIds = collect(added, TestRunItemsBulkSaveDTO.LastTestResultForAddedItem::getJiraVersionId,
                updated, TestRunItemsBulkSaveDTO.LastTestResultForUpdatedItem::getJiraVersionId);
        // Only all-digit ids go to the loader. Example: "10001" is looked up, while "abc" or "-5"
        // never is and is reported as not found.
        Set<String> numericJiraVersionIds = jiraVersionIds.stream().filter(id -> id.matches("[0-9]+")).collect(Collectors.toSet());
        testRunItemsBulkDataStore.setJiraVersionsMap(testRunItemsBulkDataLoader.loadJiraVersions(projectId, numericJiraVersionIds));
        // The found count covers only numeric ids while the set holds all of them, so any
        // non-numeric id forces the loop. The digit check in the predicate runs first, so
        // Long.valueOf only sees digit strings.
        addNotFound(validationResult, "jiraVersionId", jiraVersionIds, testRunItemsBulkDataStore.getJiraVersionsSize(),
                id -> numericJiraVersionIds.contains(id) && testRunItemsBulkDataStore.getJiraVersionsMap().containsKey(Long.valueOf(id)));

        // User keys come from assignedTo; no project id is passed when users are loaded.
        Set<String> userKeys = collect(added, TestRunItemsBulkSaveDTO.LastTestResultForAddedItem::getAssignedTo,
                updated, TestRunItemsBulkSaveDTO.LastTestResultForUpdatedItem::getAssignedTo);
        testRunItemsBulkDataStore.setUsersMap(testRunItemsBulkDataLoader.loadUsers(userKeys));
        addNotFound(validationResult, "assignedTo", userKeys, testRunItemsBulkDataStore.getUsersSize(),
                key -> testRunItemsBulkDataStore.getUsersMap().containsKey(key));

        // Stored for the later steps; it is loaded even when errors have been recorded above.
        testRunItemsBulkDataStore.setNotExecutedTestResultStatus(testResultDAO.getDefaultStatus(projectId));
        return validationResult;
    }

    /**
     * Items of updates, index changes and deletions; then the last result of each updated item.
     */
    private void validateTestRunItems(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                                      final TestRunItemsBulkDataStore testRunItemsBulkDataStore,
                                      final ValidationResult validationResult) {
        // This list keeps nulls and duplicates so that each null id can be reported below.
        List<Integer> requestedIds = new ArrayList<>();
        testRunItemsSaveDTO.getUpdatedTestRunItems().forEach(item -> requestedIds.add(item.getId()));
        testRunItemsSaveDTO.getUpdatedTestRunItemsIndexes().forEach(item -> requestedIds.add(item.getId()));
        testRunItemsSaveDTO.getDeletedTestRunItems().forEach(item -> requestedIds.add(item.getId()));
        // Each null id adds its own message, so two items without an id give two messages.
        requestedIds.stream().filter(Objects::isNull).forEach(id -> validationResult.addRequiredFieldErrorMessage("id"));
        // Duplicates collapse in first-seen order; an id that is both updated and deleted is
        // loaded once.
        Set<Integer> itemIds = requestedIds.stream().filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));

        Integer testRunId = testRunItemsBulkDataStore.getTestRun().getID();
        Map<Integer, TestRunItemEntity> testRunItems = testRunItemsBulkDataLoader.loadTestRunItems(itemIds);
        // Removing entries through values() removes them from the map, so items of other runs, or
        // with no run, are then reported as missing.
        testRunItems.values().removeIf(item -> item.getTestRun() == null || !testRunId.equals(item.getTestRun().getID()));
        testRunItemsBulkDataStore.setTestRunItemsMap(testRunItems);
        addNotFound(validationResult, "testRunItemId", itemIds, testRunItemsBulkDataStore.getTestRunItemsSize(), testRunItems::containsKey);

        // Only updated items that passed the check above are used, so a missing item is not
        // reported a second time for having no result.
        Set<Integer> updatedItemIds = testRunItemsSaveDTO.getUpdatedTestRunItems().stream()
                .map(TestRunItemsBulkSaveDTO.UpdatedTestRunItem::getId)
                .filter(testRunItems::containsKey)
                .collect(Collectors.toSet());
        List<TestResultEntity> lastTestResults = testRunItemsBulkDataLoader.loadLastTestResults(testRunId, updatedItemIds);
        testRunItemsBulkDataStore.setLastTestResultsMap(lastTestResults.stream()
                .collect(Collectors.toMap(result -> result.getTestRunItem().getID(), result -> result, (first, second) -> first)));
        // Equal sizes skip the scan; otherwise every updated item without a stored result gets a
        // message.
        if (testRunItemsBulkDataStore.getLastTestResultsSize() != updatedItemIds.size()) {
            updatedItemIds.stream()
                    .filter(id -> testRunItemsBulkDataStore.getLastTestResultByTestRunItemId(id) == null)
                    .forEach(id -> validationResult.addCustomMessage("The test run item " + id + " has no last test result."));
        }
    }

    private void validateTestCases(final List<TestRunItemsBulkSaveDTO.AddedTestRunItem> addedTestRunItems,
                                   final TestRunItemsBulkDataStore testRunItemsBulkDataStore,
                                   final ValidationResult validationResult) {
        // An ordered set, so duplicate test cases are loaded once and reported in request order.
        Set<Integer> testCaseIds = new LinkedHashSet<>();
        for (TestRunItemsBulkSaveDTO.AddedTestRunItem addedTestRunItem : addedTestRunItems) {
            // Every added item is assumed to carry a last-result payload.
            Integer testCaseId = addedTestRunItem.getLastTestResult().getTestCaseId();
            if (testCaseId == null) {
                validationResult.addRequiredFieldErrorMessage("testCaseId");
            } else {
                testCaseIds.add(testCaseId);
            }
        }
        // Test cases are looked up by id only, with no project id passed.
        testRunItemsBulkDataStore.setTestCasesMap(testRunItemsBulkDataLoader.loadTestCases(testCaseIds));
        addNotFound(validationResult, "testCaseId", testCaseIds, testRunItemsBulkDataStore.getTestCasesSize(),
                id -> testRunItemsBulkDataStore.getTestCaseById(id) != null);
    }

    /**
     * The distinct non-null values of one field across added and updated items.
     */
    private static <A, U, V> Set<V> collect(List<A> added, Function<A, V> addedValue, List<U> updated, Function<U, V> updatedValue) {
        // Example: added values [3, null] and updated values [3, 5] give {3, 5}.
        return Stream.concat(added.stream().map(addedValue), updated.stream().map(updatedValue))
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * When fewer were found than asked for, each value not found gets its own message.
     */
    private static <V> void addNotFound(ValidationResult validationResult, String fieldName, Set<V> values,
                                        int foundSize, Predicate<V> found) {
        // This shortcut holds only if the loader returns nothing beyond the values asked for.
        // Example: asking for {3, 5} with 2 found adds nothing; with 1 found, the loop reports
        // whichever value is missing.
        if (foundSize == values.size()) {
            return;
        }
        for (V value : values) {
            if (!found.test(value)) {
                // The message carries the field name and the value as text, one message per
                // missing value.
                validationResult.addInexistentValueMessage(fieldName, String.valueOf(value));
            }
        }
    }
}
