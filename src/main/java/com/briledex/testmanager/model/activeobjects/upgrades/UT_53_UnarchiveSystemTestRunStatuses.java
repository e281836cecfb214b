/*
 * Upgrades to version 53 by clearing the archived flag on test run statuses that have an i18n key.
 * It leaves the other option values and statuses as they are.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

public class UT_53_UnarchiveSystemTestRunStatuses implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
			UT_53_UnarchiveSystemTestRunStatuses.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("53");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(OptionValueEntity.class);
		
		//mark all archived system test run statuses (those with an i18n key) as not archived
		OptionValueEntity[] testRunStatuses = ao.find(OptionValueEntity.class,
				Query.select()
					.where("GROUP = ? AND I18N_KEY IS NOT NULL AND IS_ARCHIVED = ?", 
						OptionValueEntity.Group.TEST_RUN_STATUS,
						true));
		for (OptionValueEntity testRunStatus : testRunStatuses) {
			testRunStatus.setIsArchived(false);
			testRunStatus.save();
		}
		
		ao.flushAll();
		log.end();
	}

}
