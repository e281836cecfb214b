/*
 * Upgrades the stored model to version 4 by adding test case priorities. It creates three option
 * values in the test case priority group, named High, Normal and Low and numbered 0, 1 and 2. It
 * then points every existing test case at the Normal value. Both entity types are migrated first
 * so that the new rows and the priority column exist before anything is written.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_4_TestCasePriority implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_4_TestCasePriority.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("4");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(OptionValueEntity.class);
		ao.migrate(TestCaseEntity.class);
		
		OptionValueUtil.createOptionValue(ao,
				"High",
				"TESTCASE.PRIORITY.HIGH",
				null,
				false,
				0,
				OptionValueEntity.Group.TEST_CASE_PRIORITY);
		// Only this value is kept, because it is the one written to each test case below. High and
		// Low are created for later selection and are not assigned here.
		OptionValueEntity defaultPriority = OptionValueUtil.createOptionValue(ao,
				"Normal",
				"TESTCASE.PRIORITY.NORMAL",
				null,
				true,
				1,
				OptionValueEntity.Group.TEST_CASE_PRIORITY);
		OptionValueUtil.createOptionValue(ao, 
				"Low",
				"TESTCASE.PRIORITY.LOW",
				null,
				false,
				2,
				OptionValueEntity.Group.TEST_CASE_PRIORITY);
		
		// With no query, find loads every test case row. An empty table logs 0 and skips the loop,
		// leaving just the three new option values.
		TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class);
		log.debug("updating " + testCaseEntities.length + " test cases...");
		for (TestCaseEntity testCaseEntity : testCaseEntities) {
			testCaseEntity.setPriority(defaultPriority);
			testCaseEntity.save();
		}
		
		// flushAll drops the values ActiveObjects has cached, so later readers see the saved rows
		// instead of stale copies.
		ao.flushAll();
		log.end();
	}

}
