/*
 * Upgrade step for model version 71 that migrates the trace link and Confluence page link tables.
 * It then runs four migration steps of TraceLinkMigrationUtil in a fixed order, one for each kind
 * of existing link: issue links, Confluence page links, test runs with issues, and test runs with
 * test plans. All four steps share the same ActiveObjects handle.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.TraceLinkMigrationUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Upgrade task to converts trace links like issue links, confluence links etc. to trace links
 */
public class UT_71_TraceLink implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_71_TraceLink.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("71");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.start();

		// migrate entities
		ao.migrate(TraceLinkEntity.class);
		// Both tables are migrated before the util runs, so its reads and writes meet the current
		// schema.
		ao.migrate(ConfluencePageLinkEntity.class);

		// One util instance runs all four steps in sequence. A failure in any step throws out of
		// upgrade before the flush.
		TraceLinkMigrationUtil traceLinkMigrationUtil = new TraceLinkMigrationUtil(ao);
		traceLinkMigrationUtil.migrateIssueLinks();
		traceLinkMigrationUtil.migrateConfluencePageLinks();
		traceLinkMigrationUtil.migrateTestRunsWithIssues();
		traceLinkMigrationUtil.migrateTestRunsWithTestPlans();

		ao.flushAll();
		log.end();
	}
}
