/*
 * Copies the status of each test case's last test result onto the case. All case IDs are streamed
 * into a list first. Then, for each ID, TestResultDAO.getLastTestResult picks the result, and the
 * case reached through that result gets its status and is saved. Cases for which the DAO returns
 * no result are left unchanged.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

/**
 * Set Last Test Result Status for all test cases
 */
public class UT_65_LastTestResultStatusInTestCase implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_65_LastTestResultStatusInTestCase.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("65");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestResultEntity.class);

        // The DAO is built once outside the loop and reused for every case.
        final TestResultDAO dao = new TestResultDAO(ao, null);

        final List<Integer> testCaseIds = new ArrayList<>();
        // Collecting IDs before updating keeps the saves out of the stream callback, so the stream
        // has finished before any row is written.
        ao.stream(TestCaseEntity.class, Query.select("ID"), new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                testCaseIds.add(testCaseEntity.getID());
            }
        });

        log.debug("Updating last test result status for " + testCaseIds.size() + " test cases...");
        for (Integer testCaseId : testCaseIds) {
            TestResultEntity testResult = dao.getLastTestResult(testCaseId.intValue());
            if (testResult != null) {
                // The case is reached through the returned result rather than loaded by ID. Which
                // result the DAO treats as last therefore decides the status that is written.
                testResult.getTestCase().setLastTestResultStatus(testResult.getTestResultStatus());
                testResult.getTestCase().save();
            }
        }

        ao.flushAll();

        log.end();
    }
}
