/*
 * Assigns generated keys to all existing test cases, project by project. The key service is built
 * inside upgrade because it needs the ActiveObjects instance passed there, so
 * handleProjectTestCases works only after upgrade has set it. Within a project, test cases are
 * read in creation order and one batch of keys of matching size is requested, so the keys follow
 * creation order.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.project.ProjectManager;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;

import net.java.ao.Query;

public class UT_48_TestCaseKey implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_48_TestCaseKey.class); 

	/**
	 * Set in upgrade, not in the constructor, so it stays null until upgrade runs.
	 */
	private KeyGeneratorService keyGeneratorService;
	private ProjectManager projectManager;
	
	public UT_48_TestCaseKey(ProjectManager projectManager) {
		super();
		
		this.projectManager = projectManager;
	}

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("48");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		// All three tables are migrated before the key service is built and used.
		ao.migrate(UniqueKeyEntity.class);
		ao.migrate(ProjectEntity.class);
		ao.migrate(TestCaseEntity.class);
		
		keyGeneratorService = new KeyGeneratorService(ao, projectManager);
		
		ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
		for(ProjectEntity project : projectEntities) {
			handleProjectTestCases(project.getProjectId(), ao);
		}
			
		ao.flushAll();
		log.end();
	}
	
	private void handleProjectTestCases(Integer projectId, ActiveObjects ao) {
		// Only ID, NAME and PROJECT_ID are selected; the CREATED_ON ordering fixes which case
		// receives which key.
		Query query = Query.select("ID,NAME,PROJECT_ID")
			.where("PROJECT_ID = ?", projectId)
			.order("CREATED_ON ASC");

		TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class, query);
		// A project with no test cases returns before any keys are requested.
		if(testCaseEntities.length == 0) {
			return;
		}
		
		log.debug("Setting key for " + testCaseEntities.length + " test cases...");
		
		// Example: three test cases give a three-element array; nextKey[0] goes to the oldest case
		// and nextKey[2] to the newest.
		String[] nextKey = keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_CASE, projectId, testCaseEntities.length);
		for(int i = 0; i < testCaseEntities.length; i++) {
			TestCaseEntity testCaseEntity = testCaseEntities[i];
			testCaseEntity.setKey(nextKey[i]);
			testCaseEntity.save();
		}
	}
}
