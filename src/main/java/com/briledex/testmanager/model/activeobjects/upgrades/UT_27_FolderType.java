/*
 * Sets the folder type of every existing folder to TEST_CASE. The folder table is migrated first
 * so that the type column exists before any row is written.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_27_FolderType implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_27_FolderType.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("27");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(FolderEntity.class);
        FolderEntity[] folderEntities = ao.find(FolderEntity.class);
        for(FolderEntity folderEntity : folderEntities) {
            // No folder is checked first: every row gets the same type whatever it held before,
            // and an empty table means nothing is written.
            folderEntity.setFolderType(FolderEntity.FolderType.TEST_CASE);
            folderEntity.save();
        }

        ao.flushAll();
        log.end();
    }

}
