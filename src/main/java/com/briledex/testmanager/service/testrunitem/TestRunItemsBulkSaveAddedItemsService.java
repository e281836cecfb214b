/*
 * Turns the added items of a bulk test-run edit into new test results. save first writes one batch
 * of change-history entries for all added test cases, then builds and creates one manual-execution
 * test result per item, in list order. Every entity lookup goes through the
 * TestRunItemsBulkDataStore the caller passes in: the test run, each test case, the environment,
 * the sprint and the not-executed status. That store must therefore already hold these entities
 * for the ids in the DTO.
 */
package com.briledex.testmanager.service.testrunitem;

import com.zaldaria.tm4j.domain.testexecution.service.ManualExecutionTestResultCreateDTOBuilder;
import com.zaldaria.tm4j.domain.testexecution.service.TestResultCreateDTOFactory;
import com.zaldaria.tm4j.domain.testexecution.service.TestResultCreateService;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunItemsBulkSaveAddedItemsService {

    private final TestResultCreateService testResultCreateService;
    private final TestResultCreateDTOFactory testResultCreateDTOFactory;
    private final TestRunItemsBulkHandleChangeHistoryService testRunItemsBulkHandleChangeHistoryService;

    @Autowired
    public TestRunItemsBulkSaveAddedItemsService(final TestResultCreateService testResultCreateService,
                                                 final TestResultCreateDTOFactory testResultCreateDTOFactory,
                                                 final TestRunItemsBulkHandleChangeHistoryService testRunItemsBulkHandleChangeHistoryService) {
        this.testResultCreateService = testResultCreateService;
        this.testResultCreateDTOFactory = testResultCreateDTOFactory;
        this.testRunItemsBulkHandleChangeHistoryService = testRunItemsBulkHandleChangeHistoryService;
    }

    public void save(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                     final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        List<TestRunItemsBulkSaveDTO.AddedTestRunItem> addedTestRunItems = testRunItemsSaveDTO.getAddedTestRunItems();
        // History is written once for the whole batch, before any result is created. With an empty
        // list it gets an empty key list, and the forEach below creates nothing.
        handleChangeHistory(addedTestRunItems, testRunItemsBulkDataStore);
        addedTestRunItems.forEach(i -> saveItem(i, testRunItemsBulkDataStore));
    }

    private void saveItem(final TestRunItemsBulkSaveDTO.AddedTestRunItem testRunItem,
                          final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        // The row position comes from the added item itself, while every other value comes from
        // its lastTestResult.
        Integer testRunItemIndex = testRunItem.getIndex();
        Integer testCaseId = testRunItem.getLastTestResult().getTestCaseId();
        TestCaseEntity testCase = testRunItemsBulkDataStore.getTestCaseById(testCaseId);
        TestRunEntity testRun = testRunItemsBulkDataStore.getTestRun();
        // New items always start with the store's not-executed status, because the payload carries
        // no status for added items.
        OptionValueEntity resultStatus = testRunItemsBulkDataStore.getNotExecutedTestResultStatus();
        String assignedTo = testRunItem.getLastTestResult().getAssignedTo();
        String jiraVersionId = testRunItem.getLastTestResult().getJiraVersionId();
        Integer environmentId = testRunItem.getLastTestResult().getEnvironmentId();
        // This is a plain Map lookup, so an id with no entry makes setEnvironment below receive
        // null.
        OptionValueEntity environment = testRunItemsBulkDataStore.getEnvironmentsMap().get(environmentId);
        Integer sprintId = testRunItem.getLastTestResult().getSprintId();
        OptionValueEntity sprint = testRunItemsBulkDataStore.getSprintById(sprintId);
        Date plannedStartDate = testRunItem.getLastTestResult().getPlannedStartDate();
        Date plannedEndDate = testRunItem.getLastTestResult().getPlannedEndDate();

        // @formatter:off
        ManualExecutionTestResultCreateDTOBuilder dtoBuilder = testResultCreateDTOFactory.createManualExecutionTestResultCreateDTOBuilder()
                .setTestCase(testCase)
                .setTestRun(testRun)
                .setTestRunItemIndex(testRunItemIndex)
                .setTestResultStatus(resultStatus)
                .setAssignedTo(assignedTo)
                .setJiraVersionId(jiraVersionId)
                .setEnvironment(environment)
                .setSprint(sprint)
                .setPlannedStartDate(plannedStartDate)
                .setPlannedEndDate(plannedEndDate);
        // @formatter:on

        testResultCreateService.create(dtoBuilder.getDTO());
    }

    private void handleChangeHistory(final List<TestRunItemsBulkSaveDTO.AddedTestRunItem> addedTestRunItems,
                                     final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        TestRunEntity testRun = testRunItemsBulkDataStore.getTestRun();
        // @formatter:off
        List<String> addedTestCaseKeys = addedTestRunItems.stream()
                .map(i -> testRunItemsBulkDataStore.getTestCaseById(i.getLastTestResult().getTestCaseId()).getKey())
                .collect(Collectors.toList());
        // @formatter:on
        testRunItemsBulkHandleChangeHistoryService.saveChangeHistoryForAddedTestCases(testRun, addedTestCaseKeys);
    }
}
