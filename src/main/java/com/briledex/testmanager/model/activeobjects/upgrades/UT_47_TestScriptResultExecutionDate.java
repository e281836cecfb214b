/*
 * Copies each test result's execution date onto its test script results, for every test result in
 * the table. Script results whose status is the default option value are skipped and keep their
 * current execution date.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.Date;

public class UT_47_TestScriptResultExecutionDate implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_47_TestScriptResultExecutionDate.class); 

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("47");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		ao.migrate(TestResultEntity.class);
		ao.migrate(TestScriptResultEntity.class);

		TestResultEntity[] testResultEntities = ao.find(TestResultEntity.class);

		log.debug("Updating " + testResultEntities.length + " test results...");
		
		for (TestResultEntity testResultEntity : testResultEntities) {
			// Read once per result and shared by all of its script results; a null date is written
			// as null.
			Date executionDate = testResultEntity.getExecutionDate();
			
			for(TestScriptResultEntity testScriptResultEntity : testResultEntity.getTestScriptResults()) {
				// Only script results with a non-default status receive the parent's date.
				if(testScriptResultEntity.getTestResultStatus().getIsDefault()) {
					continue;
				}
				
				testScriptResultEntity.setExecutionDate(executionDate);
				testScriptResultEntity.save();
			}
		}

		ao.flushAll();
		log.end();
	}
	
}
