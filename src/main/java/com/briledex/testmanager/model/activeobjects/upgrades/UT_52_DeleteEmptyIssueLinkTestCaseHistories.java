/*
 * Removes change history entries about issue changes on test cases that have no change items
 * attached. Matching histories are loaded with a query on SOURCE and TYPE, and each one's items
 * are checked. Empty histories are deleted one at a time, and the cache is flushed at the end.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

public class UT_52_DeleteEmptyIssueLinkTestCaseHistories implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_52_DeleteEmptyIssueLinkTestCaseHistories.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("52");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(ChangeHistoryEntity.class);
		
		ChangeHistoryEntity[] histories = ao.find(ChangeHistoryEntity.class,
				Query.select().where("SOURCE = ? AND TYPE = ?", 
						"TEST_CASE",
						"ISSUE"));
		for (ChangeHistoryEntity history : histories) {
			// Each history fetches its own items, which costs one lookup per matching history.
			// Histories that have at least one item are left in place.
			if (history.getChangeHistoryItems().length == 0) {
				ao.delete(history);
			}
		}
		
		ao.flushAll();
		log.end();
	}
}
