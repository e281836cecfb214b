/*
 * Fills in a missing source script ID on each test script result whose test case uses a plain text
 * script, taking the ID from that case's script. A single joined query walks from script result to
 * test result to test case to plain text script. It keeps only rows where the case's
 * TEST_SCRIPT_TYPE equals the plain text script table name and SOURCE_SCRIPT_ID is still null.
 * Each match is then updated and saved in turn, and results that already have a value are left
 * alone.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Update Source Test Script Id field for the plain text test script results
 */
public class UT_61_UpdateSourceTestScriptIdField implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_61_UpdateSourceTestScriptIdField.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("61");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        // All entities named in the query are migrated, so SOURCE_SCRIPT_ID and the joined columns
        // exist before it runs.
        ao.migrate(TestScriptResultEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestScriptEntity.class);
        ao.migrate(PlainTextScriptEntity.class);

        // The TEST_SCRIPT_TYPE filter compares against the stored table name of the plain text
        // script entity. The join on TEST_SCRIPT_ID therefore pairs only with cases whose script
        // is of that type.
        TestScriptResultEntity[] testScriptResultEntities = ao.find(TestScriptResultEntity.class, Query.select()
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestScriptEntity.class, "testScript")
                .alias(PlainTextScriptEntity.class, "plainTextScript")
                .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .join(PlainTextScriptEntity.class, "plainTextScript.ID = testCase.TEST_SCRIPT_ID")
                .where("testCase.TEST_SCRIPT_TYPE = ? AND testScriptResult.SOURCE_SCRIPT_ID IS NULL", "AO_4D28DD_PLAIN_TEXT_SCRIPT"));

        log.debug("Found " + testScriptResultEntities.length + " test script results to update.");

        for (TestScriptResultEntity testScriptResultEntity : testScriptResultEntities) {
            // The ID is read by following the relations from result to case to script, not from
            // the joined row. For a case that passed the filter, it is the ID of the plain text
            // script matched in the query.
            int testScriptId = testScriptResultEntity.getTestResult().getTestCase().getTestScript().getID();
            testScriptResultEntity.setSourceScriptId(testScriptId);
            testScriptResultEntity.save();
        }
        // The whole result array is held in memory before the loop. The flush runs even when the
        // query matched nothing.
        ao.flushAll();

        log.end();
    }

}
