/*
 * Marks every test case as the latest version with major version 1. Case IDs are streamed into a
 * list, then each case is loaded by ID, updated and saved one at a time, and all changes are
 * flushed at the end. The values are applied to every case without checking, so any existing
 * values in these two fields are overwritten.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

/**
 * Set Latest version and major version for all test cases
 */
public class UT_66_SetLatestVersionAndMajorVersion implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_66_SetLatestVersionAndMajorVersion.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("66");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        ao.migrate(TestCaseEntity.class);

        final List<Integer> testCaseIds = new ArrayList<>();
        // Only the ID column is streamed. Full entities are loaded afterwards with ao.get, one per
        // ID, outside the stream callback.
        ao.stream(TestCaseEntity.class, Query.select("ID"), new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                testCaseIds.add(testCaseEntity.getID());
            }
        });

        log.debug("Updating MAJOR_VERSION and LATEST_VERSION for " + testCaseIds.size() + " test cases...");
        for (Integer testCaseId : testCaseIds) {
            // Every case gets the same two values. For example, a store with three cases ends with
            // three rows marked latest version true and major version 1.
            TestCaseEntity testCaseEntity = ao.get(TestCaseEntity.class, testCaseId);
            testCaseEntity.setLatestVersion(true);
            testCaseEntity.setMajorVersion(1);
            testCaseEntity.save();
        }

        ao.flushAll();

        log.end();
    }
}
