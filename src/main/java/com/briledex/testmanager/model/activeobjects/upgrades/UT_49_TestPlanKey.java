/*
 * Assigns generated keys to all existing test plans, project by project. The key service is built
 * inside upgrade because it needs the ActiveObjects instance passed there, so
 * handleProjectTestPlans works only after upgrade has set it. Within a project, test plans are
 * read in creation order and one batch of keys of matching size is requested, so the keys follow
 * creation order.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.project.ProjectManager;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;

import net.java.ao.Query;

public class UT_49_TestPlanKey implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_49_TestPlanKey.class); 

	/**
	 * Set in upgrade, not in the constructor, so it stays null until upgrade runs.
	 */
	private KeyGeneratorService keyGeneratorService;
	private final ProjectManager projectManager;
	
	public UT_49_TestPlanKey(ProjectManager projectManager) {
		super();
		
		this.projectManager = projectManager;
	}

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("49");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		// All three tables are migrated before the key service is built and used.
		ao.migrate(UniqueKeyEntity.class);
		ao.migrate(ProjectEntity.class);
		ao.migrate(TestPlanEntity.class);
		
		keyGeneratorService = new KeyGeneratorService(ao, projectManager);
		
		ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
		for(ProjectEntity project : projectEntities) {
			handleProjectTestPlans(project.getProjectId(), ao);
		}
			
		ao.flushAll();
		log.end();
	}
	
	private void handleProjectTestPlans(Integer projectId, ActiveObjects ao) {
		// Only ID, NAME and PROJECT_ID are selected; the CREATED_ON ordering fixes which plan
		// receives which key.
		Query query = Query.select("ID,NAME,PROJECT_ID")
			.where("PROJECT_ID = ?", projectId)
			.order("CREATED_ON ASC");

		TestPlanEntity[] testPlanEntities = ao.find(TestPlanEntity.class, query);
		// A project with no test plans returns before any keys are requested.
		if(testPlanEntities.length == 0) {
			return;
		}
		
		log.debug("Setting key for " + testPlanEntities.length + " test plans...");
		
		// Example: two test plans give a two-element array; nextKey[0] goes to the older plan and
		// nextKey[1] to the newer one.
		String[] nextKey = keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_PLAN, projectId, testPlanEntities.length);
		for(int i = 0; i < testPlanEntities.length; i++) {
			TestPlanEntity testPlanEntity = testPlanEntities[i];
			testPlanEntity.setKey(nextKey[i]);
			testPlanEntity.save();
		}
	}
	
}
