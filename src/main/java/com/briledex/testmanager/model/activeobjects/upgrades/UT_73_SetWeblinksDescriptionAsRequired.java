/*
 * Upgrade step for model version 73 that fills in a missing description on trace links that have a
 * URL. It finds every link with a non-empty URL whose URL description is null or empty, copies the
 * URL into the description, and saves each row.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Upgrade task to set urlDescription as required field
 *
 */
public class UT_73_SetWeblinksDescriptionAsRequired implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_73_SetWeblinksDescriptionAsRequired.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("73");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();
        ao.migrate(TraceLinkEntity.class);
        // The two bound empty strings fill the two placeholders in order: URL != '' and
        // URL_DESCRIPTION = ''. For example, a row with a URL and a null description is selected.
        // A row with no URL, or one that already has a description, is skipped.
        TraceLinkEntity[] traceLinkEntities = ao.find(TraceLinkEntity.class,
                Query.select().where("(URL IS NOT NULL AND URL != ?) AND (URL_DESCRIPTION IS NULL OR URL_DESCRIPTION = ?)", "", ""));
        for (TraceLinkEntity traceLinkEntity : traceLinkEntities) {
            // After this step, the description of each matched link is the same text as its URL.
            traceLinkEntity.setUrlDescription(traceLinkEntity.getUrl());
            traceLinkEntity.save();
        }
        ao.flushAll();
        log.end();
    }
}
