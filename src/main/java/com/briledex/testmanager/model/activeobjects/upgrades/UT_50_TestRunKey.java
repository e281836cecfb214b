/*
 * Gives every existing test run a key, one project at a time. Keys are handed out in order of
 * creation. The upgrade migrates the key, project and test run entities, then builds a
 * KeyGeneratorService from the upgrade's ActiveObjects and the injected ProjectManager. For each
 * stored project it asks that service for one batch of test run keys and writes them to the
 * project's runs, oldest first.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.project.ProjectManager;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;

import net.java.ao.Query;

public class UT_50_TestRunKey implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_50_TestRunKey.class);

	/**
	 * Set only inside upgrade, because the service needs the ActiveObjects instance given to that
	 * call. It is null until then, so handleProjectTestRuns must not run earlier.
	 */
	private KeyGeneratorService keyGeneratorService;
	private ProjectManager projectManager;
	
	public UT_50_TestRunKey(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("50");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(UniqueKeyEntity.class);
		ao.migrate(ProjectEntity.class);
		ao.migrate(TestRunEntity.class);

		// Built after the migrations so the service works against tables that already match this
		// model version.
		this.keyGeneratorService = new KeyGeneratorService(ao, projectManager);
		
		ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
		for (ProjectEntity project : projectEntities) {
			handleProjectTestRuns(project.getProjectId(), ao);
		}
		
		ao.flushAll();
		log.end();
	}

	private void handleProjectTestRuns(Integer projectId, ActiveObjects ao) {
		// Loads only the columns needed to set and save the key. Sorting by CREATED_ON ascending
		// makes the oldest run receive the first key of the batch.
		Query query = Query.select("ID,NAME,PROJECT_ID")
				.where("PROJECT_ID = ?", projectId)
				.order("CREATED_ON ASC");
		TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, query);
		
		// A project with no runs returns here, so the generator is never asked for a batch of zero
		// keys.
		if (testRunEntities.length == 0) {
			return;
		}
		
		log.debug("Setting key for " + testRunEntities.length + " test runs...");
		// One call reserves a key for each run. For example, a project with three runs asks for 3
		// keys, and nextKey[0] goes to the oldest run. The loop below relies on the returned array
		// holding at least that many entries.
		String[] nextKey = keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_RUN, 
				projectId,
				testRunEntities.length);
		
		for (int i = 0; i < testRunEntities.length; i++) {
			TestRunEntity testRunEntity = testRunEntities[i];
			testRunEntity.setKey(nextKey[i]);
			testRunEntity.save();
		}
	}
}
