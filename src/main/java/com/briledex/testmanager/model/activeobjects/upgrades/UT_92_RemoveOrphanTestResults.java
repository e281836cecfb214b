/*
 * Registers model version 92 as an upgrade step whose upgrade method migrates no entity and runs
 * no SQL, so reaching this version changes neither schema nor data.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

public class UT_92_RemoveOrphanTestResults implements ActiveObjectsUpgradeTask {
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("92");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        // Intentionally empty; keeps model version 92 in the sequence of numbered versions
    }
}
