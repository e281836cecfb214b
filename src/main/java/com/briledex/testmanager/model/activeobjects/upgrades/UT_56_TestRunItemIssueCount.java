/*
 * Upgrades to version 56 by recomputing the stored issue counts of test runs. It migrates the five
 * entity types involved, then walks the stored projects one by one. For each test run in a project
 * it calls TestRunRules.updateUnnormalizedIssueCount, and after all projects it flushes the cache.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;

import net.java.ao.Query;

public class UT_56_TestRunItemIssueCount implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
			UT_56_TestRunItemIssueCount.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("56");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(ProjectEntity.class);
		ao.migrate(TestRunEntity.class);
		ao.migrate(TestResultEntity.class);
		ao.migrate(TestScriptResultEntity.class);
		ao.migrate(IssueLinkEntity.class);
		
		ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
		
		for (ProjectEntity projectEntity : projectEntities) {
			// Runs are reached only through a stored project, so runs whose PROJECT_ID matches no
			// project row are not recounted.
			TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class,
					Query.select()
					.where("PROJECT_ID = ?", projectEntity.getProjectId()));
			
			// A new rules object is built for each project, even when that project has no test
			// runs.
			TestRunRules testRunRules = new TestRunRules(ao);
			
			for (TestRunEntity testRunEntity : testRunEntities) {
				testRunRules.updateUnnormalizedIssueCount(testRunEntity);
			}
		}
		
		ao.flushAll();
		log.end();
	}
}
