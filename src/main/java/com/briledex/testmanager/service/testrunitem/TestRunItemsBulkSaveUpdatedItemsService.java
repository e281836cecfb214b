/*
 * Writes the edited fields of existing test run items onto each item's last test result, which the
 * validation step has already placed in the shared data store. save builds one history handler and
 * runs saveItem for each item. saveItem compares each field with the stored value and, only when
 * they differ, records the old and new values and then sets the field. After every item is done,
 * the handler is handed to the history service together with the run.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;

import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies the new values of updated items to each item's last test result. Every value is taken
 * as sent, so a null clears it. One UPDATE history entry on the run lists every changed value.
 */
@Component
public class TestRunItemsBulkSaveUpdatedItemsService {

    /**
     * Builds the UPDATE handler, adds one entry per changed field, and writes the finished handler
     * against the run.
     */
    private final TestRunItemsBulkHandleChangeHistoryService testRunItemsBulkHandleChangeHistoryService;

    @Autowired
    public TestRunItemsBulkSaveUpdatedItemsService(final TestRunItemsBulkHandleChangeHistoryService testRunItemsBulkHandleChangeHistoryService) {
        this.testRunItemsBulkHandleChangeHistoryService = testRunItemsBulkHandleChangeHistoryService;
    }

    /**
     * Every item and its last result must already be in the data store.
     */
    public void save(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                     final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        // Returning here means the history service is never called when the request updates
        // nothing.
        if (testRunItemsSaveDTO.getUpdatedTestRunItems().isEmpty()) {
            return;
        }
        ChangeHistoryHandler changeHistoryHandler = testRunItemsBulkHandleChangeHistoryService.buildHandlerForUpdate();
        // Items are handled in request order, and all their changes go into the one shared
        // handler.
        testRunItemsSaveDTO.getUpdatedTestRunItems().forEach(i -> saveItem(i, testRunItemsBulkDataStore, changeHistoryHandler));
        // An UPDATE handler without items writes nothing.
        testRunItemsBulkHandleChangeHistoryService.saveChangeHistory(changeHistoryHandler, testRunItemsBulkDataStore.getTestRun());
    }

    private void saveItem(final TestRunItemsBulkSaveDTO.UpdatedTestRunItem updatedTestRunItem,
                          final TestRunItemsBulkDataStore testRunItemsBulkDataStore,
                          final ChangeHistoryHandler changeHistoryHandler) {
        // A missing entry would give null, and the getTestCase call below would then throw, which
        // is why every updated item must have passed validation first.
        TestResultEntity lastTestResult = testRunItemsBulkDataStore.getLastTestResultByTestRunItemId(updatedTestRunItem.getId());
        TestRunItemsBulkSaveDTO.LastTestResultForUpdatedItem values = updatedTestRunItem.getLastTestResult();
        TestCaseEntity testCase = lastTestResult.getTestCase();

        // A null id clears the environment; a non-null id is resolved from the store, which holds
        // only the ids validation found.
        OptionValueEntity environment = values.getEnvironmentId() == null ? null : testRunItemsBulkDataStore.getEnvironmentById(values.getEnvironmentId());
        // Each history entry is added before the setter runs, because it needs the value that the
        // setter overwrites.
        if (!sameOptionValue(lastTestResult.getEnvironment(), environment)) {
            testRunItemsBulkHandleChangeHistoryService.addEnvironment(changeHistoryHandler, testCase, lastTestResult.getEnvironment(), environment);
            lastTestResult.setEnvironment(environment);
        }
        OptionValueEntity sprint = values.getSprintId() == null ? null : testRunItemsBulkDataStore.getSprintById(values.getSprintId());
        if (!sameOptionValue(lastTestResult.getSprint(), sprint)) {
            testRunItemsBulkHandleChangeHistoryService.addSprint(changeHistoryHandler, testCase, lastTestResult.getSprint(), sprint);
            lastTestResult.setSprint(sprint);
        }
        // Objects.equals treats two nulls as equal, so clearing an already empty user records
        // nothing.
        if (!Objects.equals(lastTestResult.getAssignedTo(), values.getAssignedTo())) {
            testRunItemsBulkHandleChangeHistoryService.addAssignedTo(changeHistoryHandler, testCase, lastTestResult.getAssignedTo(), values.getAssignedTo());
            lastTestResult.setAssignedTo(values.getAssignedTo());
        }
        // The stored and sent values are compared as they are, with no parsing of the version id.
        if (!Objects.equals(lastTestResult.getJiraVersionId(), values.getJiraVersionId())) {
            testRunItemsBulkHandleChangeHistoryService.addJiraVersion(changeHistoryHandler, testCase, lastTestResult.getJiraVersionId(), values.getJiraVersionId());
            lastTestResult.setJiraVersionId(values.getJiraVersionId());
        }
        // Dates go through sameDate rather than equals; see the note there.
        if (!sameDate(lastTestResult.getPlannedStartDate(), values.getPlannedStartDate())) {
            testRunItemsBulkHandleChangeHistoryService.addPlannedStartDate(changeHistoryHandler, testCase, lastTestResult.getPlannedStartDate(), values.getPlannedStartDate());
            lastTestResult.setPlannedStartDate(values.getPlannedStartDate());
        }
        if (!sameDate(lastTestResult.getPlannedEndDate(), values.getPlannedEndDate())) {
            testRunItemsBulkHandleChangeHistoryService.addPlannedEndDate(changeHistoryHandler, testCase, lastTestResult.getPlannedEndDate(), values.getPlannedEndDate());
            lastTestResult.setPlannedEndDate(values.getPlannedEndDate());
        }
        // Called once per item after all fields are set, even when no field changed.
        lastTestResult.save();
    }

    private static boolean sameOptionValue(OptionValueEntity original, OptionValueEntity value) {
        // Options are compared by ID, not by object. Example: stored ID 5 and sent ID 5 count as
        // the same; stored null and sent ID 5 count as a change; both null count as the same.
        return original == null ? value == null : value != null && original.getID() == value.getID();
    }

    /**
     * Compared by instant, since stored dates may come back as another Date subclass.
     */
    private static boolean sameDate(Date original, Date value) {
        // Example: two dates at the same millisecond count as the same even when their classes
        // differ; a null on only one side counts as a change.
        return original == null ? value == null : value != null && original.getTime() == value.getTime();
    }
}
