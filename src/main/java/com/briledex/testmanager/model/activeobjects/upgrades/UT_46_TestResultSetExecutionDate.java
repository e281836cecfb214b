/*
 * Gives each test result whose status is a default option value an execution date equal to its
 * creation date. The results are found by joining test results to option values on the status ID
 * and filtering on the DEFAULT flag. Each match is then saved on its own.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

public class UT_46_TestResultSetExecutionDate implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_46_TestResultSetExecutionDate.class); 

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("46");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		ao.migrate(TestResultEntity.class);
		ao.migrate(TestRunEntity.class);

		// Only the ID and TEST_RUN_ID columns are listed in the select. The aliases let the join
		// condition name both tables.
		TestResultEntity[] notExecutedTestResults = ao.find(TestResultEntity.class, Query
				.select("ID,TEST_RUN_ID")
				.alias(TestResultEntity.class, "testResult")
				.alias(OptionValueEntity.class, "optionValue")
				.join(OptionValueEntity.class, "testResult.TEST_RESULT_STATUS_ID = optionValue.ID")
				.where("optionValue.DEFAULT = ?", true)); 
				
		log.debug("Setting execution date for " + notExecutedTestResults.length + " test results...");

		for (TestResultEntity notExecutedTestResult : notExecutedTestResults) {
			// Results with a non-default status are not returned, so their execution date is left
			// untouched.
			notExecutedTestResult.setExecutionDate(notExecutedTestResult.getCreatedOn());
			notExecutedTestResult.save();
		}

		ao.flushAll();
		log.end();
	}
	
}
