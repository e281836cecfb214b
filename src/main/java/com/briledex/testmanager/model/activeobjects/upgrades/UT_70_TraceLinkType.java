/*
 * Upgrade step for model version 70 that migrates the trace link type table and then creates the
 * trace link type templates. The templates are made through TraceLinkTypeRules, which is built on
 * this upgrade's ActiveObjects handle.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TraceLinkTypeRules;

/**
 * Upgrade task to creates trace link types templates
 */
public class UT_70_TraceLinkType implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_70_TraceLinkType.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("70");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.start();

		// migrate entities
		ao.migrate(TraceLinkTypeEntity.class);

		// This call must come after the migrate call, so that the table matches the entity before
		// any template row is created. The flush that follows clears the cached entity values.
		TraceLinkTypeRules traceLinkTypeRules = new TraceLinkTypeRules(ao);
		traceLinkTypeRules.createTemplates();

		ao.flushAll();
		log.end();
	}
}
