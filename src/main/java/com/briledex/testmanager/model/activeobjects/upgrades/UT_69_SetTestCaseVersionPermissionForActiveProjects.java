/*
 * Upgrade step for model version 69 that copies each CREATE_TEST_CASE permission row into a new
 * CREATE_TEST_CASE_VERSION row. The new row keeps the same project id, type and parameter. As a
 * result, whoever may create test cases in a project is also granted creating test case versions.
 * The source rows are left unchanged.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Upgrade task to set create_test_case_version permission to allow/disallow same
 * as create_test_case permission.
 */
public class UT_69_SetTestCaseVersionPermissionForActiveProjects implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_69_SetTestCaseVersionPermissionForActiveProjects.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("69");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		// migrate entities
		ao.migrate(ProjectEntity.class);
		// Both tables are migrated before the query, so that every column read or written below
		// exists.
		ao.migrate(PermissionEntity.class);

		// The key is bound as a parameter, and no project filter is applied. Matching rows from
		// all projects are returned.
		Query query = Query.select().where("KEY = ? ", PermissionEntity.PermissionKey.CREATE_TEST_CASE);
		PermissionEntity[] createTestCasePermissions = ao.find(PermissionEntity.class, query);

		for (PermissionEntity createTestCasePermission : createTestCasePermissions) {
			// Each source row produces exactly one new row. For example, a project holding two
			// CREATE_TEST_CASE rows of different types gets two CREATE_TEST_CASE_VERSION rows.
			PermissionEntity permissionEntity = ao.create(PermissionEntity.class);
			permissionEntity.setProjectId(createTestCasePermission.getProjectId());
			permissionEntity.setKey(PermissionEntity.PermissionKey.CREATE_TEST_CASE_VERSION);
			permissionEntity.setType(createTestCasePermission.getType());
			permissionEntity.setParameter(createTestCasePermission.getParameter());
			permissionEntity.save();
		}

		ao.flushAll();
		log.end();
	}
}
