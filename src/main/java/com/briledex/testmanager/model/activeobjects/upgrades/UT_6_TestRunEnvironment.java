/*
 * Upgrade step for model version 6 that changes neither schema nor data. It only writes its start
 * and end log entries, so the model version can pass through 6.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_6_TestRunEnvironment implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_6_TestRunEnvironment.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("6");
	}

	/**
	 * The currentVersion argument is not read.
	 */
	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.start();

		log.end();
	}
}
