/*
 * Deletes steps that have no step-by-step script, fetching up to 1000 matching IDs per query. Each
 * batch is deleted before the next query, and the loop stops once a batch returns fewer rows than
 * the limit.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Removes orphan steps
 */
public class UT_62_DeleteOrphanSteps implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_62_DeleteOrphanSteps.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("62");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        ao.migrate(StepEntity.class);

        int limit = 1000;
        StepEntity[] steps;
        int resultCount;

        // Delete in chunks until a chunk comes back smaller than the limit
        do {
            // No offset is used, because deleted rows drop out of the IS NULL match and the next
            // query sees only what remains. For example, 2,500 orphans give passes of 1000, 1000
            // and 500, and the loop stops after the 500. With exactly 1000 orphans, a second pass
            // returns 0 and the loop ends.
            Query query = Query.select("ID").where("STEP_BY_STEP_SCRIPT_ID IS NULL").limit(limit);
            steps = ao.find(StepEntity.class, query);
            resultCount = steps.length;

            if (resultCount > 0) {
                log.debug("Found " + resultCount + " orphan test steps to delete.");
                // Deleting needs only the ID, which is why the query selects just that column.
                ao.delete(steps);
            }
        } while (resultCount >= limit);

        ao.flushAll();

        log.end();
    }
}
