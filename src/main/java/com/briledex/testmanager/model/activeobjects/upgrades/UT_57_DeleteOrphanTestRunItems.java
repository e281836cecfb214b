/*
 * Finds test results whose test run item has no test run. It then deletes those results, their
 * orphan items and every row that hangs off the results, and refreshes the derived fields of the
 * test runs the results point at. upgrade streams a join of results to items into three ID
 * collections. deleteAllOrphans then removes children before the rows they reference: attachments,
 * issue links, script results, results, then items. Run IDs go into a set, so each affected run is
 * reloaded and updated once. When the join returns no rows, nothing is deleted or flushed.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

/**
 * Removes orphan test run items together with their test results, test script results, attachments and issue links.
 */
public class UT_57_DeleteOrphanTestRunItems implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_57_DeleteOrphanTestRunItems.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("57");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        // Every entity that the deletes and run updates touch is migrated first, so its table
        // matches the current entity definition before any query runs.
        ao.migrate(OptionValueEntity.class);
        ao.migrate(TestRunEntity.class);
        ao.migrate(TestRunItemEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(TestScriptResultEntity.class);
        ao.migrate(IssueLinkEntity.class);
        ao.migrate(TestCaseEntity.class);
        ao.migrate(AttachmentEntity.class);

        final List<Integer> testRunItemsIds = new ArrayList<>();
        final List<Integer> testResultIds = new ArrayList<>();
        final Set<Integer> testRunIds = new HashSet<>();
        // Only the four columns that the callback reads are selected. The run ID used later comes
        // from getTestRun on the result, not from the item, whose TEST_RUN_ID is null by the where
        // clause.
        Query query = Query.select("ID,TEST_RUN_ITEM_ID,TEST_RUN_ID,TEST_CASE_ID")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestRunItemEntity.class, "testRunItem")
                .join(TestRunItemEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID")
                .where("testRunItem.TEST_RUN_ID IS NULL"); // Orphan test run item
        // Each streamed row adds one entry to each collection, so a result and its item sit at the
        // same position in the two lists. A run shared by several orphan results appears only once
        // in the set.
        ao.stream(TestResultEntity.class, query, new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                testResultIds.add(testResultEntity.getID());
                testRunItemsIds.add(testResultEntity.getTestRunItem().getID());
                testRunIds.add(testResultEntity.getTestRun().getID());
            }
        });

        // The inner join means an orphan item with no test result never reaches the callback, so
        // such items are not counted here and are not deleted by this task.
        if (!testResultIds.isEmpty()) {
            deleteAllOrphans(ao, testRunItemsIds, testResultIds, testRunIds);
            ao.flushAll();
        } else {
            log.debug("No orphan test run items to update.");
        }

        log.end();
    }

    /**
     * Attachments and issue links can hang off script results, so they go first. Script results go
     * before results, and results go before the items they reference. Reversing the order would
     * leave rows pointing at parents that were already deleted.
     */
    private void deleteAllOrphans(ActiveObjects ao, List<Integer> testRunItemsIds, List<Integer> testResultIds, Set<Integer> testRunIds) {
        log.debug("Deleting attachments of orphan test results...");
        deleteAllAttachments(ao, testResultIds);

        log.debug("Deleting issue links of orphan test results...");
        deleteAllIssueLinks(ao, testResultIds);

        log.debug("Deleting test script results of orphan test results...");
        deleteAllTestScriptResults(ao, testResultIds);

        log.debug("Deleting " + testResultIds.size() + " orphan test results...");
        QueryUtils.deleteUsingPartition(ao, TestResultEntity.class, "ID", testResultIds);
        log.debug("Deleting " + testRunItemsIds.size() + " orphan test run items...");
        QueryUtils.deleteUsingPartition(ao, TestRunItemEntity.class, "ID", testRunItemsIds);

        log.debug("Updating " + testRunIds.size() + " affected test runs...");
        // Runs are reloaded after the deletions, so updateUnnormalizedFields works from the items
        // that remain. A new TestRunRules is built for each run.
        for (TestRunEntity testRunEntity : getTestRuns(ao, testRunIds)) {
            new TestRunRules(ao).updateUnnormalizedFields(testRunEntity, false);
        }
    }

    /**
     * The IN clause gets one placeholder per ID from QueryUtils.queryPlaceholder, and the values
     * are bound from the same unchanged set, so placeholders and values line up. The set is never
     * empty here, because this path runs only after at least one result was read.
     */
    private TestRunEntity[] getTestRuns(ActiveObjects ao, Set<Integer> testRunIds) {
        return ao.find(TestRunEntity.class, Query.select()
                .where("ID IN (" + QueryUtils.queryPlaceholder(testRunIds.toArray()) + ")", testRunIds.toArray()));
    }

    /**
     * Attachments are found and then deleted as entities, in two passes. The first pass takes
     * those attached straight to an orphan result by TEST_RESULT_ID. The second takes those
     * attached to a script result of an orphan result, reached by joining on TEST_SCRIPT_RESULT_ID
     * and filtering on the script result's TEST_RESULT_ID.
     */
    @SuppressWarnings("unchecked")
    private void deleteAllAttachments(ActiveObjects ao, List<Integer> testResultIds) {
        // Delete attachments directly from test result
        ao.delete(QueryUtils.findUsingPartition(ao, AttachmentEntity.class, "TEST_RESULT_ID", testResultIds));
        // Delete attachments from test script results
        ao.delete(QueryUtils.findUsingPartition(ao, AttachmentEntity.class, "testScriptResult.TEST_RESULT_ID", testResultIds,
                Query.select()
                        .alias(AttachmentEntity.class, "attachmentEntity")
                        .alias(TestScriptResultEntity.class, "testScriptResult")
                        .join(TestScriptResultEntity.class, "testScriptResult.ID = attachmentEntity.TEST_SCRIPT_RESULT_ID")));
    }

    /**
     * Uses the same two passes as the attachments, but deletes through
     * QueryUtils.deleteUsingPartition instead of finding entities first.
     */
    private void deleteAllIssueLinks(ActiveObjects ao, List<Integer> testResultIds) {
        // Delete issue links directly from test result
        QueryUtils.deleteUsingPartition(ao, IssueLinkEntity.class, "TEST_RESULT_ID", testResultIds);
        // Delete issue links from test script results
        QueryUtils.deleteUsingPartition(ao, IssueLinkEntity.class, "testScriptResult.TEST_RESULT_ID", testResultIds,
                Query.select()
                        .alias(IssueLinkEntity.class, "issueLinkEntity")
                        .alias(TestScriptResultEntity.class, "testScriptResult")
                        .join(TestScriptResultEntity.class, "testScriptResult.ID = issueLinkEntity.TEST_SCRIPT_RESULT_ID"));
    }

    /**
     * Runs after the attachment and issue link passes, because their joins need these script
     * result rows to still exist to reach the script-result-level children.
     */
    private void deleteAllTestScriptResults(ActiveObjects ao, List<Integer> testResultIds) {
        QueryUtils.deleteUsingPartition(ao, TestScriptResultEntity.class, "TEST_RESULT_ID", testResultIds);
    }
}
