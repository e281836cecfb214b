/*
 * Finds test results whose user key is the literal string "unassigned", sets that key to null and
 * saves each row. The table is migrated first, and when nothing matches, nothing is changed.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

public class UT_45_TestResultFixUnassignedKey implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_45_TestResultFixUnassignedKey.class); 

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("45");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		ao.migrate(TestResultEntity.class);

		TestResultEntity[] unassignedTestResults = ao.find(TestResultEntity.class,
				Query.select().where("USER_KEY = ?", "unassigned"));
		
		log.debug("Fixing " + unassignedTestResults.length + " unassigned user keys...");

		for (TestResultEntity unassignedTestResult : unassignedTestResults) {
			// After this step, these results hold a null user key in place of the marker text,
			// which the query matched exactly.
			unassignedTestResult.setUserKey(null);
			unassignedTestResult.save();
		}

		ao.flushAll();
		log.end();
	}
	
}
