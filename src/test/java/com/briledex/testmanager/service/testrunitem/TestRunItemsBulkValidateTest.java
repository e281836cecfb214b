/*
 * Tests TestRunItemsBulkValidateService, wired to a data loader over the host's version and user
 * data and to a TestResultDAO. It runs against entities saved in setUp: a run whose one item has a
 * last result and another item has none, plus an item of a second run. validate reads a bulk save
 * request and reports each unknown or missing value as a message. It also fills the supplied
 * TestRunItemsBulkDataStore with the entities it looked up, which the first test reads back. The
 * second test fixes the exact wording and order of the messages.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.dao.StatusDAO;
import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.service.validation.ValidationResult;

import host.Database;
import host.H2ActiveObjects;
import host.HostData;
import host.HostI18nHelper;
import host.HostUsers;
import host.HostVersionManager;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * What a bulk save of run items is checked against before anything is written, on an in-memory H2
 * with the host's data file (project 10000 has Jira versions 10000 and 10001).
 */
class TestRunItemsBulkValidateTest {

    /**
     * Appended to the H2 URL so every test starts on an empty database of its own.
     */
    private static int databaseCount;

    private H2ActiveObjects ao;
    private TestRunItemsBulkValidateService service;
    private TestRunEntity run;
    private TestRunItemEntity executedItem;
    private TestRunItemEntity itemWithoutResult;
    private TestRunItemEntity itemOfOtherRun;
    private TestResultEntity lastResult;
    private TestCaseEntity testCase;
    private OptionValueEntity environment;
    private OptionValueEntity notExecuted;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(new Database(Database.h2("jdbc:h2:mem:bulkitems" + databaseCount++)));
        ao.migrate(TestRunItemEntity.class, TestResultEntity.class, TestRunEntity.class, TestCaseEntity.class, OptionValueEntity.class);
        // The same loaded data backs both the version lookup and the user lookup, so version 10001
        // and the user admin are accepted only if they are found in it.
        HostData data = HostData.load();
        service = new TestRunItemsBulkValidateService(
                new TestRunItemsBulkDataLoader(ao, new HostVersionManager(data), new HostUsers(data, new HostI18nHelper())),
                new TestResultDAO(ao, new StatusDAO(ao)));

        // The only result status in project 10000, saved as the default. The first test expects
        // the store to hand it back as the not-executed status.
        notExecuted = optionValue(OptionValueEntity.Group.TEST_RESULT_STATUS, 10000, true);
        environment = optionValue(OptionValueEntity.Group.ENVIRONMENT, 10000, false);
        testCase = ao.create(TestCaseEntity.class);
        testCase.setProjectId(10000);
        testCase.save();
        run = run();
        executedItem = item(run);
        itemWithoutResult = item(run);
        // Belongs to a second run, so naming it in a request for this run must fail.
        itemOfOtherRun = item(run());
        // Only executedItem gets a last result. Updating itemWithoutResult is therefore an error,
        // while deleting it passes.
        lastResult = ao.create(TestResultEntity.class);
        lastResult.setTestRun(run);
        lastResult.setTestRunItem(executedItem);
        lastResult.setTestCase(testCase);
        lastResult.setLastTestResult(true);
        lastResult.save();
    }

    @Test
    void aRequestNamingOnlyKnownValuesPassesAndFillsTheStore() {
        TestRunItemsBulkSaveDTO request = request(run.getID());
        request.setAddedTestRunItems(Arrays.asList(added(testCase.getID(), environment.getID(), "10001", "admin")));
        request.setUpdatedTestRunItems(Arrays.asList(updated(executedItem.getID())));
        request.setDeletedTestRunItems(Arrays.asList(deleted(itemWithoutResult.getID())));
        TestRunItemsBulkDataStore store = new TestRunItemsBulkDataStore();

        ValidationResult result = service.validate(request, store);

        assertFalse(result.hasError(), result.getErrorMessages().toString());
        assertEquals(lastResult.getID(), store.getLastTestResultByTestRunItemId(executedItem.getID()).getID());
        assertEquals(testCase.getID(), store.getTestCaseById(testCase.getID()).getID());
        assertEquals(environment.getID(), store.getEnvironmentById(environment.getID()).getID());
        assertEquals(notExecuted.getID(), store.getNotExecutedTestResultStatus().getID());
    }

    /**
     * Messages come in a fixed order: the updated items first, then each added item's fields in
     * turn. The first added item has no test case, so it gets only the required message, and its
     * null environment, version and assignee pass without a report.
     */
    @Test
    void everyUnknownValueIsReportedAndItemsOfOtherRunsCountAsUnknown() {
        // An environment of project 10001 counts as unknown for a run in project 10000.
        OptionValueEntity otherProjectEnvironment = optionValue(OptionValueEntity.Group.ENVIRONMENT, 10001, false);
        TestRunItemsBulkSaveDTO request = request(run.getID());
        request.setAddedTestRunItems(Arrays.asList(
                added(null, null, null, null),
                added(999, otherProjectEnvironment.getID(), "10100", "nobody")));
        // itemOfOtherRun exists but is reported as not found, exactly like an id that matches no
        // row.
        request.setUpdatedTestRunItems(Arrays.asList(updated(itemWithoutResult.getID()), updated(itemOfOtherRun.getID())));

        ValidationResult result = service.validate(request, new TestRunItemsBulkDataStore());

        assertEquals(Arrays.asList(
                "The value " + itemOfOtherRun.getID() + " was not found for field testRunItemId.",
                "The test run item " + itemWithoutResult.getID() + " has no last test result.",
                "The field testCaseId is required.",
                "The value 999 was not found for field testCaseId.",
                "The value " + otherProjectEnvironment.getID() + " was not found for field environmentId.",
                "The value 10100 was not found for field jiraVersionId.",
                "The value nobody was not found for field assignedTo."), result.getErrorMessages());

        TestRunItemsBulkDataStore store = new TestRunItemsBulkDataStore();
        // A request naming a run that does not exist gets one message and leaves the store's run
        // unset.
        ValidationResult unknownRun = service.validate(request(4242), store);
        assertEquals(Arrays.asList("The value 4242 was not found for field testRunId."), unknownRun.getErrorMessages());
        assertNull(store.getTestRun());
    }

    private TestRunEntity run() {
        TestRunEntity testRun = ao.create(TestRunEntity.class);
        testRun.setProjectId(10000);
        testRun.save();
        return testRun;
    }

    private TestRunItemEntity item(TestRunEntity testRun) {
        TestRunItemEntity item = ao.create(TestRunItemEntity.class);
        item.setTestRun(testRun);
        item.save();
        return item;
    }

    private OptionValueEntity optionValue(OptionValueEntity.Group group, int projectId, boolean isDefault) {
        OptionValueEntity optionValue = ao.create(OptionValueEntity.class);
        // Named after its group, since no assertion reads option names.
        optionValue.setName(group.name());
        optionValue.setGroup(group);
        optionValue.setProjectId(projectId);
        optionValue.setIsDefault(isDefault);
        optionValue.save();
        return optionValue;
    }

    /**
     * Sets only the run id, and each test adds the item lists it needs.
     */
    private static TestRunItemsBulkSaveDTO request(Integer testRunId) {
        TestRunItemsBulkSaveDTO request = new TestRunItemsBulkSaveDTO();
        request.setTestRunId(testRunId);
        return request;
    }

    /**
     * The values go on the item's last test result, so getLastTestResult must already return an
     * object on a new item for these setters to work.
     */
    private static TestRunItemsBulkSaveDTO.AddedTestRunItem added(Integer testCaseId, Integer environmentId, String jiraVersionId, String assignedTo) {
        TestRunItemsBulkSaveDTO.AddedTestRunItem item = new TestRunItemsBulkSaveDTO.AddedTestRunItem();
        item.getLastTestResult().setTestCaseId(testCaseId);
        item.getLastTestResult().setEnvironmentId(environmentId);
        item.getLastTestResult().setJiraVersionId(jiraVersionId);
        item.getLastTestResult().setAssignedTo(assignedTo);
        return item;
    }

    private static TestRunItemsBulkSaveDTO.UpdatedTestRunItem updated(Integer id) {
        TestRunItemsBulkSaveDTO.UpdatedTestRunItem item = new TestRunItemsBulkSaveDTO.UpdatedTestRunItem();
        item.setId(id);
        return item;
    }

    private static TestRunItemsBulkSaveDTO.DeletedTestRunItem deleted(Integer id) {
        TestRunItemsBulkSaveDTO.DeletedTestRunItem item = new TestRunItemsBulkSaveDTO.DeletedTestRunItem();
        item.setId(id);
        return item;
    }
}
