/*
 * Upgrades to version 55 by fixing the case of two test run status names. "In progress" becomes
 * "In Progress" and "Not executed" becomes "Not Executed", but only for statuses that carry an
 * i18n key. The work sits in a public static method so that UT_54 can run the same fix before its
 * own changes.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.List;

/**
 * Fix the letter case of names of default test run statuses.
 */
public class UT_55_TestRunStatusNameUppercase implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
			UT_55_TestRunStatusNameUppercase.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("55");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(OptionValueEntity.class);
		
		fixTestRunStatusesNameCases(ao);
		
		ao.flushAll();
		log.end();
	}
	
	/**
	 * This method neither migrates nor flushes. Callers must migrate OptionValueEntity first and
	 * flush afterwards, as both upgrade methods that call it do.
	 */
	public static void fixTestRunStatusesNameCases(ActiveObjects ao) {
		List<OptionValueEntity> optionValues = OptionValueUtil.getOptionValues(ao, 
				"In progress",
				OptionValueEntity.Group.TEST_RUN_STATUS);
		for (OptionValueEntity optionValue: optionValues) {
			// Only statuses with an i18n key are renamed. Statuses with the same name but no key
			// keep their spelling.
			if (optionValue.getI18nKey() == null) {
				continue;
			}
			optionValue.setName("In Progress");
			optionValue.save();
		}
		
		// The list is reused for the second name, which gets the same pass and the same i18n-key
		// check.
		optionValues = OptionValueUtil.getOptionValues(ao, 
				"Not executed",
				OptionValueEntity.Group.TEST_RUN_STATUS);
		for (OptionValueEntity optionValue: optionValues) {
			if (optionValue.getI18nKey() == null) {
				continue;
			}
			optionValue.setName("Not Executed");
			optionValue.save();
		}
	}

}
