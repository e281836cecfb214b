/*
 * Upgrade task for model version 1 that migrates the option value schema and inserts five test
 * result statuses, each with a display name, i18n key, hex color, default flag and position index.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.DBParam;

/**
 * Creates the default test result statuses.
 */
public class UT_1_TestResultStatus implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_1_TestResultStatus.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);

        // Not Executed is the only status flagged as default; indexes 0 to 4 fix the order Not
        // Executed, In Progress, Pass, Fail, Blocked.
        createTestResultStatus(ao, "Not Executed", "TEST_RESULT.STATUS.NOT_EXECUTED", "#cfcfc4", true, 0);
        createTestResultStatus(ao, "In Progress", "TEST_RESULT.STATUS.IN_PROGRESS", "#f0ad4e", false, 1);
        createTestResultStatus(ao, "Pass", "TEST_RESULT.STATUS.PASS", "#3abb4b", false, 2);
        createTestResultStatus(ao, "Fail", "TEST_RESULT.STATUS.FAIL", "#df2f36", false, 3);
        createTestResultStatus(ao, "Blocked", "TEST_RESULT.STATUS.BLOCKED", "#4b88e7", false, 4);

        // Flushes once after all five inserts.
        ao.flushAll();
        log.end();
    }

    /**
     * Creates a row with no initial DBParam values, fills each column through its setter and
     * writes them with one save; the color is a hex string such as #3abb4b for Pass.
     */
    private void createTestResultStatus(ActiveObjects ao, String name, String i18nKey, String color,
            boolean isDefault, int index) {
        OptionValueEntity executionStatusEntity = ao.create(OptionValueEntity.class, new DBParam[0]);
        executionStatusEntity.setName(name);
        executionStatusEntity.setI18nKey(i18nKey);
        executionStatusEntity.setColor(color);
        executionStatusEntity.setIsDefault(isDefault);
        executionStatusEntity.setIndex(index);
        executionStatusEntity.save();
    }
}
