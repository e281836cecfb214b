/*
 * Once projects exist, it first runs the name case fix from UT_55 over all test run statuses.
 * Then, for each project, it collects the IDs of that project's test run statuses. It finds the
 * project's runs whose status ID is outside that set and recomputes each run's status through
 * TestRunRules. Projects with no statuses, or with no affected runs, are skipped before any rules
 * object is built.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

/**
 * Re-set status of all test runs that have statuses from a different project. It will run the code normally executed
 * by other events.
 */
public class UT_54_TestRunCrossProjectStatusFix implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
			UT_54_TestRunCrossProjectStatusFix.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("54");
	}
	
	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();
		
		ao.migrate(ProjectEntity.class);
		ao.migrate(OptionValueEntity.class);
		ao.migrate(TestRunEntity.class);
		ao.migrate(TestResultEntity.class);
		
		ProjectEntity[] projects = ao.find(ProjectEntity.class);
		// The name fix runs once, before the per-project loop. It is skipped entirely when no
		// project rows exist.
		if (projects.length > 0) {
			log.debug("Fixing cases of test run statuses names...");
			UT_55_TestRunStatusNameUppercase.fixTestRunStatusesNameCases(ao);
		}
		
		for (ProjectEntity project : projects) {
			OptionValueEntity[] projectTestRunStatuses = OptionValueUtil.getOptionValues(ao, 
					OptionValueEntity.Group.TEST_RUN_STATUS,
					project.getProjectId());
			List<Integer> ids = getIds(projectTestRunStatuses);
			// A project without statuses has no valid status to compare against. Skipping it also
			// keeps the NOT IN list below from being built out of zero IDs.
			if (ids.isEmpty()) {
				log.debug("Skipping project " + project.getProjectId() + " since it has no test run statuses.");
				continue;
			}
			
			// The parameters must follow the order of the placeholders in the query text: the
			// status IDs first, then the project ID. For example, with IDs 7, 8 and 9 in project
			// 10, the IDs fill the three list slots and 10 fills PROJECT_ID.
			Query query = Query.select()
					.alias(TestRunEntity.class, "testRun")
					.where("testRun.TEST_RUN_STATUS_ID NOT IN (" + QueryUtils.queryPlaceholder(ids) + ")" + 
							" AND testRun.PROJECT_ID = ?", 
							QueryUtils.toParameterArray(ids, project.getProjectId()));
			TestRunEntity[] affectedTestRuns = ao.find(TestRunEntity.class, query);
			if (affectedTestRuns.length == 0) {
				continue;
			}
			log.debug("Updating " + affectedTestRuns.length + " test runs for project " + project.getProjectId() + "...");
			// A rules object is created only for projects that have affected runs. Each run's
			// status is then recomputed from its data by the normal rule code.
			TestRunRules testRunRules = new TestRunRules(ao);
			for (TestRunEntity testRunEntity : affectedTestRuns) {
				testRunRules.updateUnnormalizedStatus(testRunEntity);
			}
		}
		
		ao.flushAll();
		log.end();
	}

	/**
	 * Lists.transform returns a lazy view, so apply runs again each time an element is read, not
	 * once up front. An empty array gives an empty list, which triggers the skip above.
	 */
	private List<Integer> getIds(OptionValueEntity[] optionValues) {
		return Lists.transform(Arrays.asList(optionValues), new Function<OptionValueEntity, Integer>() {

			@Override
			public Integer apply(OptionValueEntity input) {
				return input.getID();
			}
		});
	}
}
