/*
 * Upgrades to version 51 by migrating test results and then setting the automated flag to false on
 * every stored result. The loop writes each row separately, so rows that already hold false are
 * saved again.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

public class UT_51_TestResultAutomated implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_51_TestResultAutomated.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("51");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(TestResultEntity.class);
		
		// Selecting only ID and AUTOMATED keeps each loaded entity small. That is enough, because
		// the loop only sets and saves this one flag. There is no filter, so every result is
		// updated.
		TestResultEntity[] testResultEntities = ao.find(TestResultEntity.class,
				Query.select("ID,AUTOMATED"));
		
		log.debug("Updating " + testResultEntities.length + " test results...");
		
		for (TestResultEntity testResultEntity : testResultEntities) {
			testResultEntity.setAutomated(false);
			testResultEntity.save();
		}
		
		ao.flushAll();
		log.end();
	}

}
