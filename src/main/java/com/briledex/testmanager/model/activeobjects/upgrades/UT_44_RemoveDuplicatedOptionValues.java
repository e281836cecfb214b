/*
 * Merges duplicate system option values inside each project. Within one option group, values that
 * share an I18N key are collapsed onto one target, every row that references a duplicate is
 * re-pointed at the target, and the duplicates are deleted. upgrade migrates the affected tables.
 * It then runs handleClonedOptionValues for each project and each MergeFunction constant, which
 * supplies both the group to search and the entity-specific re-pointing step.
 * handleClonedOptionValues plans every merge into a map before any write, then passes each entry
 * to MergeFunction.apply.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.Entity;
import net.java.ao.Query;

public class UT_44_RemoveDuplicatedOptionValues implements ActiveObjectsUpgradeTask {

	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_44_RemoveDuplicatedOptionValues.class); 

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("44");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		// Every entity read or written below is migrated first, so its table matches the version
		// 44 model before any find or save runs.
		ao.migrate(ProjectEntity.class);
		ao.migrate(OptionValueEntity.class);
		ao.migrate(TestCaseEntity.class);
		ao.migrate(TestResultEntity.class);
		ao.migrate(TestScriptResultEntity.class);
		ao.migrate(TestRunEntity.class);
		ao.migrate(TestPlanEntity.class);
		
		ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
		// The UT_55 routine runs once for the whole instance, before any merging, and is skipped
		// when no project exists.
		if(projectEntities.length > 0) {
			log.debug("Fixing cases of test run statuses names...");
			UT_55_TestRunStatusNameUppercase.fixTestRunStatusesNameCases(ao);
		}
		
		// Projects are handled separately, so equal I18N keys in two projects are never merged;
		// the constants run in declaration order.
		for(ProjectEntity projectEntity : projectEntities) {
			for(MergeFunction mergeFunction : MergeFunction.values()) {
				handleClonedOptionValues(projectEntity.getProjectId(), ao, mergeFunction);
			}
		}
			
		ao.flushAll();
		log.end();
	}

	/**
	 * Each constant binds one option group to the step that moves its referencing rows from the
	 * duplicates to the target. Every apply re-points first and deletes the duplicates last, so no
	 * row is left pointing at a removed option.
	 */
	private enum MergeFunction {
		TEST_CASE_STATUS(OptionValueEntity.Group.TEST_CASE_STATUS) {
			void apply(OptionValueEntity target, List<OptionValueEntity> clones, ActiveObjects ao) {
				List<Integer> ids = getIds(clones);
				
				// ids is never empty here, because apply only receives a non-empty clone list, so
				// the IN list always has at least one placeholder.
				TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class, Query
						.select()
						.where("STATUS_ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()));
				
				log.debug("Updating " + testCaseEntities.length + " test cases...");
				
				for(TestCaseEntity testCaseEntity : testCaseEntities) {
					testCaseEntity.setStatus(target);
					testCaseEntity.save();
				}
				
				ao.delete(clones.toArray(new Entity[0]));
			};
		},
		
		TEST_RESULT_STATUS(OptionValueEntity.Group.TEST_RESULT_STATUS) {
			void apply(OptionValueEntity target, List<OptionValueEntity> clones, ActiveObjects ao) {
				List<Integer> ids = getIds(clones);
				
				HashSet<Integer> testRunIds = new HashSet<>();

				TestResultEntity[] testResultEntities = ao.find(TestResultEntity.class, Query
						.select()
						.where("TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()));
				
				log.debug("Updating " + testResultEntities.length + " test results...");

				for(TestResultEntity testResultEntity : testResultEntities) {
					testResultEntity.setTestResultStatus(target);
					testResultEntity.save();
					
					// Collects the runs that own re-pointed results; the set keeps each run once
					// when several of its results change.
					testRunIds.add(testResultEntity.getTestRun().getID());
				}
				
				// Script results use the same status column and are re-pointed too, but they add
				// nothing to testRunIds.
				TestScriptResultEntity[] testScriptResultEntities = ao.find(TestScriptResultEntity.class, Query
						.select()
						.where("TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()));
				
				log.debug("Updating " + testScriptResultEntities.length + " test script results...");

				for(TestScriptResultEntity testScriptResultEntity : testScriptResultEntities) {
					testScriptResultEntity.setTestResultStatus(target);
					testScriptResultEntity.save();
				}
				
				// Skipped when no result changed, which also keeps the IN clause from being empty.
				if(!testRunIds.isEmpty()) {
					TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, Query
							.select()
							.where("ID IN (" + QueryUtils.queryPlaceholder(new ArrayList<Integer>(testRunIds)) + ")", testRunIds.toArray()));
					
					// The run-level values are recomputed only after all results of the run carry
					// their new status.
					final TestRunRules testRunRules = new TestRunRules(ao);
					
					log.debug("Updating unnormalized fields of " + testRunEntities.length + " test runs...");

					for(final TestRunEntity testRunEntity : testRunEntities) {
						testRunRules.updateUnnormalizedStatus(testRunEntity);
					}
				}

				ao.delete(clones.toArray(new Entity[0]));
			}
		},

		TEST_RUN_STATUS(OptionValueEntity.Group.TEST_RUN_STATUS) {
			void apply(OptionValueEntity target, List<OptionValueEntity> clones, ActiveObjects ao) {
				List<Integer> ids = getIds(clones);
				
				TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, Query
						.select()
						.where("TEST_RUN_STATUS_ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()));
				
				log.debug("Updating " + testRunEntities.length + " test runs...");
				
				for(TestRunEntity testRunEntity : testRunEntities) {
					testRunEntity.setStatus(target);
					testRunEntity.save();
				}
				
				ao.delete(clones.toArray(new Entity[0]));
			};
		},

		TEST_PLAN_STATUS(OptionValueEntity.Group.TEST_PLAN_STATUS) {
			void apply(OptionValueEntity target, List<OptionValueEntity> clones, ActiveObjects ao) {
				List<Integer> ids = getIds(clones);
				
				TestPlanEntity[] testPlanEntities = ao.find(TestPlanEntity.class, Query
						.select()
						.where("STATUS_ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()));
				
				log.debug("Updating " + testPlanEntities.length + " test plans...");
				
				for(TestPlanEntity testPlanEntity : testPlanEntities) {
					testPlanEntity.setStatus(target);
					testPlanEntity.save();
				}
				
				ao.delete(clones.toArray(new Entity[0]));
			};
		};

		private final OptionValueEntity.Group group;

		private MergeFunction(OptionValueEntity.Group group) {
			this.group = group;
		}

		abstract void apply(OptionValueEntity target, List<OptionValueEntity> clones, ActiveObjects ao);

		/**
		 * Returns the IDs in list order, for use as IN-clause arguments.
		 */
		static List<Integer> getIds(List<OptionValueEntity> options) {
			List<Integer> ids = new ArrayList<>();
			for(OptionValueEntity option : options) {
				ids.add(option.getID());
			}
			return ids;
		}

		OptionValueEntity.Group getGroup() {
			return group;
		}
	}
	
	/**
	 * Runs in two passes: the first only plans merges, the second applies them. Example: A
	 * (archived), B and C share a key. At A, getClones gives [B, C], A is put first, B becomes the
	 * target and is removed, giving B -> [A, C]. B and C are then skipped because B is already a
	 * map key.
	 */
	private void handleClonedOptionValues(Integer projectId, ActiveObjects ao, MergeFunction mergeFunction) {
		OptionValueEntity[] optionValueEntities = getSystemOptionValues(projectId, ao, mergeFunction.getGroup());
		HashMap<OptionValueEntity, List<OptionValueEntity>> toMerge = new HashMap<>();
		for(OptionValueEntity optionValueEntity : optionValueEntities) {
			// The keys of toMerge are targets, and each target shares its group's I18N key, so any
			// later member of a planned group is skipped.
			if(hasBeenDeclaredAsCloned(optionValueEntity, toMerge.keySet())) {
				continue;
			}
			
			List<OptionValueEntity> clones = getClones(optionValueEntity, optionValueEntities);
			
			if(!clones.isEmpty()) {
				log.debug("Found " + clones.size() + " clones for " + optionValueEntity.getName());
				// The current entity goes first, so it becomes the fallback target when every
				// member is archived.
				clones.add(0, optionValueEntity);
				
				OptionValueEntity mergeCandidate = getMergeCandidate(clones);
				clones.remove(mergeCandidate);
				
				toMerge.put(mergeCandidate, clones);
			}
		}
		
		for(OptionValueEntity optionValueEntity : toMerge.keySet()) {
			List<OptionValueEntity> clones = toMerge.get(optionValueEntity);
			if(clones.isEmpty()) {
				continue;
			}

			mergeFunction.apply(optionValueEntity, clones, ao);
		}
	}


	/**
	 * Compares by I18N key, not identity; the key is non-null here because getSystemOptionValues
	 * excludes null keys.
	 */
	private boolean hasBeenDeclaredAsCloned(OptionValueEntity optionValueEntity, Set<OptionValueEntity> optionValueEntities) {
		for(OptionValueEntity valueEntity : optionValueEntities) {
			if(optionValueEntity.getI18nKey().equals(valueEntity.getI18nKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects a non-empty list; if every entry is archived, the first one is returned.
	 */
	private OptionValueEntity getMergeCandidate(List<OptionValueEntity> optionValueEntities) {
		for(OptionValueEntity optionValueEntity : optionValueEntities) {
			// A null archived flag counts as not archived.
			if(!Boolean.TRUE.equals(optionValueEntity.getIsArchived())) { // prefer the first non-archived option as merge target
				return optionValueEntity;
			}
		}
		return optionValueEntities.get(0);
	}

	private List<OptionValueEntity> getClones(OptionValueEntity optionValueEntity, OptionValueEntity[] optionValueEntities) {
		ArrayList<OptionValueEntity> clones = new ArrayList<>();
		for(OptionValueEntity cloneCandidate : optionValueEntities) {
			// The entity itself is excluded by ID, so an empty result means its key is unique
			// within the group.
			if((cloneCandidate.getID() != optionValueEntity.getID()) && cloneCandidate.getI18nKey().equals(optionValueEntity.getI18nKey())) {
				clones.add(cloneCandidate);
			}
		}
		return clones;
	}

	/**
	 * Options whose I18N key is null are never considered for merging.
	 */
	private OptionValueEntity[] getSystemOptionValues(Integer projectId, ActiveObjects ao, OptionValueEntity.Group group) {
		return ao.find(OptionValueEntity.class, Query
				.select()
				.where("PROJECT_ID = ? AND I18N_KEY IS NOT NULL AND GROUP = ?", projectId, group));
	}
}
