/*
 * Upgrade step for model version 72 that runs FolderUtils.createLockedFolderForCustomReport once
 * for each project row. Each call passes that project's id, so every project gets a locked folder
 * for instant reports. Both tables are migrated first.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.service.utils.FolderUtils;

/**
 * Upgrade task to create locked folder for each project to store instant reports
 */
public class UT_72_CreateLockedFolderForCustomReport implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_72_CreateLockedFolderForCustomReport.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("72");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.start();

		// migrate entities
		ao.migrate(ProjectEntity.class);
		// The folder table is migrated as well as the project table, because the util writes
		// folder rows.
		ao.migrate(FolderEntity.class);

		// A find call without a query returns every project row. With no projects, no folders are
		// created.
		ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);

		for (ProjectEntity projectEntity : projectEntities) {
			// The project id from the entity is passed, not the entity's own ID.
			FolderUtils.createLockedFolderForCustomReport(ao, projectEntity.getProjectId());
		}

		ao.flushAll();
		log.end();
	}
}
