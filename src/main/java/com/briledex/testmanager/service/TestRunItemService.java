/*
 * Deletes test run items together with everything attached to their test results, then refreshes
 * derived data on the affected test cases and test runs. deleteTestRunItems first resolves the
 * related test result IDs, and from them the test runs and test cases, before anything is removed.
 * It then deletes attachments, issue links, trace links, step custom field values, script results,
 * results and finally the items. After that it recalculates each affected test case and, for each
 * affected run, writes change history and refreshes the run's stored fields. Every ID-list lookup
 * and delete goes through QueryUtils' partition helpers.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.rules.TestCaseRules;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.testrunitem.TestRunItemsBulkHandleChangeHistoryService;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunItemService {

    private final ActiveObjects activeObjects;
    private final AttachmentService attachmentService;
    /**
     * Held only so a TestRunRules can be built for each affected test run.
     */
    private final UserManager userManager;
    /**
     * Built with ActiveObjects and used to refresh test case fields after deletion; the
     * average-time update builds its own instance instead.
     */
    private final TestCaseRules testCaseRules;
    private final TestRunItemsBulkHandleChangeHistoryService testRunItemsBulkHandleChangeHistoryService;

    @Autowired
    public TestRunItemService(@ComponentImport ActiveObjects activeObjects,
                              AttachmentService attachmentService,
                              @ComponentImport("salUserManager") UserManager userManager,
                              TestRunItemsBulkHandleChangeHistoryService testRunItemsBulkHandleChangeHistoryService) {
        this.activeObjects = activeObjects;
        this.attachmentService = attachmentService;
        this.userManager = userManager;
        this.testCaseRules = new TestCaseRules(activeObjects);
        this.testRunItemsBulkHandleChangeHistoryService = testRunItemsBulkHandleChangeHistoryService;
    }

    /**
     * An empty ID list returns at once, with no queries and no change history written.
     */
    public void deleteTestRunItems(List<Integer> testRunItemsIds) {
        if (testRunItemsIds.isEmpty()) return;

        // Related runs and cases are found by joining on test result rows, so they must be read
        // while those rows still exist.
        List<Integer> testResultIds = getRelatedTestResults(testRunItemsIds);
        List<TestRunEntity> relatedTestRuns = getRelatedTestRuns(testResultIds);
        List<TestCaseEntity> relatedTestCases = getRelatedTestCases(testResultIds);

        // Dependent rows go first, then results, then items, so no deleted parent still has child
        // rows pointing at it.
        deleteAllAttachments(testResultIds);
        deleteAllIssueLinks(testResultIds);
        deleteAllTraceLinks(testResultIds);
        // Must run before deleteAllTestScriptResults, because it finds the script result IDs by
        // TEST_RESULT_ID, and those rows would be gone afterwards.
        deleteCustomFieldsForTestResultIds(testResultIds);
        deleteAllTestScriptResults(testResultIds);

        QueryUtils.deleteUsingPartition(activeObjects, TestResultEntity.class, "ID", testResultIds);
        QueryUtils.deleteUsingPartition(activeObjects, TestRunItemEntity.class, "ID", testRunItemsIds);

        // Runs after all deletions, so the rules read each test case's remaining data.
        updateTestCasesAverageTime(relatedTestCases);
        updateTestCasesLastTestResultStatuses(relatedTestCases);

        // Computed once from all affected test cases, so each affected run records the keys of
        // every deleted case, not only its own.
        List<String> testCaseKeys = getAllTestCaseKeys(relatedTestCases);

        for (TestRunEntity testRunEntity : relatedTestRuns) {
            testRunItemsBulkHandleChangeHistoryService.saveChangeHistoryForDeletedTestCases(testRunEntity, testCaseKeys);
            // A new TestRunRules is built for each run.
            createTestRunRules().updateUnnormalizedFields(testRunEntity, false);
        }
    }

    private void updateTestCasesLastTestResultStatuses(List<TestCaseEntity> relatedTestCases) {
        for (TestCaseEntity testCase : relatedTestCases) {
            testCaseRules.updateUnnormalizedFields(testCase);
        }
    }

    private List<String> getAllTestCaseKeys(List<TestCaseEntity> testCases) {
        return testCases.stream().map(TestCaseEntity::getKey).collect(Collectors.toList());
    }

    private TestRunRules createTestRunRules() {
        return new TestRunRules(activeObjects, userManager);
    }

    /**
     * Joins test cases to results on TEST_CASE_ID and filters on result IDs in partitions. Several
     * results can share one test case, so duplicates are removed by ID.
     */
    private List<TestCaseEntity> getRelatedTestCases(List<Integer> testResultIds) {
        TestCaseEntity[] entities = QueryUtils.findUsingPartition(
                activeObjects,
                TestCaseEntity.class,
                "testResult.ID",
                testResultIds,
                Query.select()
                        .alias(TestCaseEntity.class, "testCase")
                        .alias(TestResultEntity.class, "testResult")
                        .join(TestResultEntity.class, "testResult.TEST_CASE_ID = testCase.ID")
        );
        return QueryUtils.getDistinctById(entities);
    }

    /**
     * Selects only the ID column. Lists.transform returns a lazy view that maps each entity to its
     * ID when read, and the caller reads that list many times.
     */
    private List<Integer> getRelatedTestResults(List<Integer> testRunItemsIds) {
        TestResultEntity[] testResultEntities = QueryUtils.findUsingPartition(
                activeObjects,
                TestResultEntity.class,
                "testRunItem.ID",
                testRunItemsIds,
                Query.select("ID")
                        .alias(TestRunItemEntity.class, "testRunItem")
                        .alias(TestResultEntity.class, "testResult")
                        .join(TestRunItemEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID")
        );

        return Lists.transform(QueryUtils.getDistinctById(testResultEntities), Entity::getID);
    }

    /**
     * Same join pattern on TEST_RUN_ID. Results in one run collapse to a single run entity after
     * de-duplication.
     */
    private List<TestRunEntity> getRelatedTestRuns(List<Integer> testResultIds) {
        TestRunEntity[] entities = QueryUtils.findUsingPartition(
                activeObjects,
                TestRunEntity.class,
                "testResult.ID",
                testResultIds,
                Query.select("ID")
                        .alias(TestRunEntity.class, "testRun")
                        .alias(TestResultEntity.class, "testResult")
                        .join(TestResultEntity.class, "testResult.TEST_RUN_ID = testRun.ID")
        );
        return QueryUtils.getDistinctById(entities);
    }

    /**
     * Two passes: attachments linked straight to a result, then attachments linked to that
     * result's script results through a join on TEST_SCRIPT_RESULT_ID. Both passes hand the
     * entities to AttachmentService instead of deleting the rows directly.
     */
    private void deleteAllAttachments(List<Integer> testResultIds) {
        //delete attachments of test results of this test run item
        attachmentService.deleteAttachments(QueryUtils.findUsingPartition(
                activeObjects,
                AttachmentEntity.class,
                "TEST_RESULT_ID",
                testResultIds
        ));
        //delete attachments of test script results of every test result of this test run item
        attachmentService.deleteAttachments(QueryUtils.findUsingPartition(
                activeObjects,
                AttachmentEntity.class,
                "testScriptResult.TEST_RESULT_ID",
                testResultIds,
                Query.select()
                        .alias(AttachmentEntity.class, "attachmentEntity")
                        .alias(TestScriptResultEntity.class, "testScriptResult")
                        .join(TestScriptResultEntity.class, "testScriptResult.ID = attachmentEntity.TEST_SCRIPT_RESULT_ID")
        ));
    }

    /**
     * Deletes issue links in the same two passes as attachments: direct links by TEST_RESULT_ID,
     * then script-result links through the join.
     */
    private void deleteAllIssueLinks(List<Integer> testResultIds) {
        //delete issue links of test results of this test run item
        QueryUtils.deleteUsingPartition(
                activeObjects,
                IssueLinkEntity.class,
                "TEST_RESULT_ID",
                testResultIds
        );
        //delete issue links of test script results of every test result of this test run item
        QueryUtils.deleteUsingPartition(
                activeObjects,
                IssueLinkEntity.class,
                "testScriptResult.TEST_RESULT_ID",
                testResultIds,
                Query.select()
                        .alias(IssueLinkEntity.class, "issueLinkEntity")
                        .alias(TestScriptResultEntity.class, "testScriptResult")
                        .join(TestScriptResultEntity.class, "testScriptResult.ID = issueLinkEntity.TEST_SCRIPT_RESULT_ID")
        );
    }

    /**
     * Deletes trace links using the same two-pass pattern.
     */
    private void deleteAllTraceLinks(List<Integer> testResultIds) {
        //delete trace links of test results of this test run item
        QueryUtils.deleteUsingPartition(
                activeObjects,
                TraceLinkEntity.class,
                "TEST_RESULT_ID",
                testResultIds
        );
        //delete trace links of test script results of every test result of this test run item
        QueryUtils.deleteUsingPartition(
                activeObjects,
                TraceLinkEntity.class,
                "testScriptResult.TEST_RESULT_ID",
                testResultIds,
                Query.select()
                        .alias(TraceLinkEntity.class, "traceLinkEntity")
                        .alias(TestScriptResultEntity.class, "testScriptResult")
                        .join(TestScriptResultEntity.class, "testScriptResult.ID = traceLinkEntity.TEST_SCRIPT_RESULT_ID")
        );
    }

    /**
     * Custom field values hang off script results, not results, so the script result IDs are
     * loaded first and the values are deleted by TEST_SCRIPT_RESULT_ID.
     */
    private void deleteCustomFieldsForTestResultIds(List<Integer> testResultIds) {
        TestScriptResultEntity[] testScriptResultEntities = QueryUtils.findUsingPartition(
                activeObjects,
                TestScriptResultEntity.class,
                "TEST_RESULT_ID",
                testResultIds
        );

        List<Integer> testScriptResultIds = Arrays.stream(testScriptResultEntities).map(Entity::getID).collect(Collectors.toList());
        QueryUtils.deleteUsingPartition(activeObjects, CustomFieldValueEntity.class, "TEST_SCRIPT_RESULT_ID", testScriptResultIds);
    }

    private void deleteAllTestScriptResults(List<Integer> testResultIds) {
        QueryUtils.deleteUsingPartition(
                activeObjects,
                TestScriptResultEntity.class,
                "TEST_RESULT_ID",
                testResultIds
        );
    }

    /**
     * Uses a separately built TestCaseRules from the no-argument constructor rather than the
     * injected field.
     */
    private void updateTestCasesAverageTime(List<TestCaseEntity> testCaseEntities) {
        TestCaseRules testCaseRules = new TestCaseRules();
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            testCaseRules.updateTestCaseAverageTime(testCaseEntity);
        }
    }
}
