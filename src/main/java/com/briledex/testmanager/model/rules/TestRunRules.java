/*
 * Keeps a test run's denormalized summary fields in step with its items and latest test results:
 * times, environment ids, assignee keys, per-status counts as JSON, status, issue count and test
 * case count. updateUnnormalizedFieldsInternal loads the latest results once with only the columns
 * it needs. It passes that list to the helpers and to a TestResultStatusRule, then saves the run
 * once. A status change is written to change history only when a UserManager was supplied.
 * Counting issues also rewrites the stored issue counts of the run's items.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.HashMultiset;
import com.google.gson.Gson;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.OptionValueChangeHistoryMapper;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class TestRunRules {
	private final ActiveObjects ao;
	/**
	 * Stays null with the one-argument constructor, and then status changes are not recorded in
	 * history.
	 */
	private UserManager userManager;

	public TestRunRules(ActiveObjects ao) {
		this.ao = ao;
	}

	public TestRunRules(ActiveObjects ao, UserManager userManager) {
		this(ao);
		this.userManager = userManager;
	}

	/**
	 * Attaches each new item to the run and updates only the results of those items. It then
	 * recomputes every field with the status forced, because the call passes includeTestResults as
	 * false.
	 */
	public void updateUnnormalizedFields(TestRunEntity testRunEntity, TestRunItemEntity[] newTestRunItems) {
		if(testRunEntity == null) {
			return;
		}

		for(TestRunItemEntity newTestRunItem : newTestRunItems) {
			newTestRunItem.setTestRun(testRunEntity);
			newTestRunItem.save();
		}

		updateTestResults(testRunEntity, newTestRunItems);
		updateUnnormalizedFields(testRunEntity, false);
	}
	
	/**
	 * The status is recomputed only when the run has none yet; all other fields are always
	 * recomputed.
	 */
	public void updateUnnormalizedFieldsSkippingStatusIfNull(TestRunEntity testRunEntity, boolean includeTestResults) {
		updateUnnormalizedFieldsInternal(testRunEntity, includeTestResults, false);
	}
	
	public void updateUnnormalizedFields(TestRunEntity testRunEntity, boolean includeTestResults) {
		updateUnnormalizedFieldsInternal(testRunEntity, includeTestResults, true);
	}

	private void updateUnnormalizedFieldsInternal(TestRunEntity testRunEntity, boolean includeTestResults, boolean forceTestRunStatus) {
		if(testRunEntity == null) {
			return;
		}

		if(includeTestResults) {
			updateTestResults(testRunEntity);
		}

		// Only the results flagged LAST_TEST_RESULT are loaded, and only the listed columns; the
		// helpers below read just these columns.
		List<TestResultEntity> lastTestResults = getTestReadOnlyResults(testRunEntity, "ID,ESTIMATED_TIME,EXECUTION_TIME,ENVIRONMENT_ID,ASSIGNED_TO,TEST_RESULT_STATUS_ID");
		testRunEntity.setEstimatedTime(getTime(lastTestResults, true));
		testRunEntity.setExecutionTime(getTime(lastTestResults, false));
		testRunEntity.setEnvironmentIds(getEnvironmentIds(lastTestResults));
		testRunEntity.setUserKeys(getUserKeys(lastTestResults));

		TestResultStatusRule testResultStatusRule = new TestResultStatusRule(ao, testRunEntity.getProjectId());
		testResultStatusRule.setTestResults(lastTestResults);

		// The counts and the status below are both built from the same loaded list, so they agree.
		testRunEntity.setTestResultStatuses(testResultStatusRule.getTestResultStatusesAsJson());
		
		if(forceTestRunStatus || testRunEntity.getStatus() == null) {
			updateTestRunStatus(testRunEntity, testResultStatusRule);
		}

		// getIssueCount also saves corrected issue counts on the run's items before the run itself
		// is saved.
		testRunEntity.setIssueCount(getIssueCount(testRunEntity));
		testRunEntity.setTestCaseCount(getTestRunItemsCount(testRunEntity));
		testRunEntity.save();
	}

	/**
	 * A lighter path that loads only the id and status columns and always recomputes the status.
	 * Times, environments, users and counts are left as they are.
	 */
	public void updateUnnormalizedStatus(TestRunEntity testRunEntity) {
		if(testRunEntity == null) {
			return;
		}

		TestResultStatusRule testResultStatusRule = new TestResultStatusRule(ao, testRunEntity.getProjectId());
		testResultStatusRule.setTestResults(getTestReadOnlyResults(testRunEntity, "ID,TEST_RESULT_STATUS_ID"));
		testRunEntity.setTestResultStatuses(testResultStatusRule.getTestResultStatusesAsJson());
		updateTestRunStatus(testRunEntity, testResultStatusRule);
		testRunEntity.save();
	}
	
	public void updateUnnormalizedIssueCount(TestRunEntity testRunEntity) {
		if(testRunEntity == null) {
			return;
		}

		testRunEntity.setIssueCount(getIssueCount(testRunEntity));
		testRunEntity.save();
	}

	/**
	 * History is written before setStatus, so the mapper sees the old status as the original
	 * value. The run is not saved here; callers save it.
	 */
	private void updateTestRunStatus(TestRunEntity testRunEntity, TestResultStatusRule testResultStatusRule){
		if(testRunEntity == null){
			return;
		}

		OptionValueEntity newStatus = testResultStatusRule.getTestRunStatusIdBasedOnTestResultStatuses();

		handleStatusChangeHistory(testRunEntity, newStatus);

		testRunEntity.setStatus(newStatus);
	}

	private void handleStatusChangeHistory(TestRunEntity testRunEntity, OptionValueEntity newStatus) {
		if(testRunEntity == null){
			return;
		}

		if(userManager == null) {
			return;
		}

		ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(ao, ChangeHistoryEntity.HistoryType.UPDATE);
		OptionValueChangeHistoryMapper changeHistoryMapper = new OptionValueChangeHistoryMapper(changeHistoryHandler, "STATUS");

		changeHistoryMapper.setOriginalValue(testRunEntity.getStatus());
		changeHistoryMapper.addNewHistoryItem(newStatus);

		// The key of the current remote user is recorded against the test run as the author of the
		// change.
		changeHistoryHandler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_RUN,
				userManager.getRemoteUser().getUserKey().toString(),
				testRunEntity);
	}

	/**
	 * Counts every item in the run, whether or not it has results.
	 */
	private Integer getTestRunItemsCount(TestRunEntity testRunEntity){
		return ao.count(TestRunItemEntity.class, Query.select("ID").where("TEST_RUN_ID = ?", testRunEntity.getID()));
	}

	private List<TestResultEntity> getTestReadOnlyResults(TestRunEntity testRunEntity, String fields){
		final List<TestResultEntity> testResultEntities = new ArrayList<>();

		Query query = Query.select(fields).where("TEST_RUN_ID = ? AND LAST_TEST_RESULT = ?", testRunEntity.getID(), true);

		ao.stream(TestResultEntity.class, query, new EntityStreamCallback<TestResultEntity, Integer>() {
			@Override
			public void onRowRead(TestResultEntity testResultEntity) {
				testResultEntities.add(testResultEntity);
			}
		});

		return testResultEntities;
	}

	/**
	 * The join gives one row per issue link on a latest result, so counting rows per item gives
	 * links per item. For example, 3 link rows for item 5 give 3. Items whose stored count differs
	 * are updated, other items in the run with a positive count are cleared, and the total is
	 * returned.
	 */
	private Integer getIssueCount(TestRunEntity testRun) {
		Query queryTestResults = Query.select("ID,TEST_RUN_ITEM_ID")
				.from(TestResultEntity.class).alias(TestResultEntity.class, "testResult").alias(IssueLinkEntity.class, "issueLink")
				.join(IssueLinkEntity.class, "issueLink.TEST_RESULT_ID = testResult.ID")
				.where("testResult.TEST_RUN_ID = ? AND LAST_TEST_RESULT = ?", testRun.getID(), true);

		final Map<Integer, Integer> issueCountByTestRunItem = new HashMap<>();
		EntityStreamCallback<TestResultEntity, Integer> counterCallback = new EntityStreamCallback<TestResultEntity, Integer>() {
			@Override
			public void onRowRead(TestResultEntity testResultEntity) {
				int testRunItemId = testResultEntity.getTestRunItem().getID();
				int previousCount = issueCountByTestRunItem.containsKey(testRunItemId) ?
						issueCountByTestRunItem.get(testRunItemId) : 0;
				issueCountByTestRunItem.put(testRunItemId, previousCount + 1);
			}
		};
		ao.stream(TestResultEntity.class, queryTestResults, counterCallback);

		Object[] testRunItemIds = issueCountByTestRunItem.keySet().toArray();

		int testRunIssueLinkCount = 0;
		if(0 < testRunItemIds.length) {
			TestRunItemEntity[] testRunItemEntities = QueryUtils.findUsingPartition(ao, TestRunItemEntity.class, "ID", Arrays.asList(testRunItemIds));
			for(TestRunItemEntity testRunItemEntity : testRunItemEntities) {
				Integer issueCount = issueCountByTestRunItem.get(testRunItemEntity.getID());
				testRunIssueLinkCount += issueCount == null ? 0 : issueCount;

				// Only counts that changed are saved, which avoids writing rows that are already
				// correct.
				if(!issueCount.equals(testRunItemEntity.getIssueCount())) {
					testRunItemEntity.setIssueCount(issueCount);
					testRunItemEntity.save();
				}
			}
		}

		// An item whose latest result has no links but whose stored count is still positive is
		// reset to null, not zero. The else branch is needed because an empty NOT IN list cannot
		// be built.
		TestRunItemEntity[] outOfDateTestRunItems;
		if(0 < testRunItemIds.length) {
			// The parameter array gives the item ids first and the run id last, matching the
			// placeholders in the order they appear.
			outOfDateTestRunItems = ao.find(TestRunItemEntity.class,
					Query.select().where("ID NOT IN (" + QueryUtils.queryPlaceholder(testRunItemIds) + ") " +
							"AND ISSUE_COUNT > 0 " +
							"AND TEST_RUN_ID = ?", QueryUtils.toParameterArray(testRunItemIds, testRun.getID())));
		} else {
			outOfDateTestRunItems = ao.find(TestRunItemEntity.class,
					Query.select().where("ISSUE_COUNT > 0 " +
							"AND TEST_RUN_ID = ?", testRun.getID()));
		}
		for(TestRunItemEntity testRunItem : outOfDateTestRunItems) {
			testRunItem.setIssueCount(null);
			testRunItem.save();
		}

		return testRunIssueLinkCount;
	}

	private void updateTestResults(TestRunEntity testRunEntity){
		updateTestResults(testRunEntity, testRunEntity.getTestRunItems());
	}

	/**
	 * Covers every result of each item, not only the latest one: each gets the run and a copy of
	 * its test case's estimated time.
	 */
	private void updateTestResults(TestRunEntity testRunEntity, TestRunItemEntity[] testRunItems){
        for(TestRunItemEntity testRunItem : testRunItems){
            for(TestResultEntity testResultEntity : testRunItem.getTestResults()){
                testResultEntity.setEstimatedTime(testResultEntity.getTestCase().getEstimatedTime());
                testResultEntity.setTestRun(testRunEntity);
                testResultEntity.save();
            }
        }
    }

	private String getUserKeys(List<TestResultEntity> testResults) {
		ArrayList<String> userKeys = new ArrayList<String>();
		for (TestResultEntity testResult : testResults) {
			if(testResult.getAssignedTo() == null){
				continue;
			}

			userKeys.add(testResult.getAssignedTo());
		}

		// Unassigned results are skipped and duplicates are dropped through elementSet. Order
		// follows the hash set, and an empty list gives "[]".
		return new Gson().toJson(HashMultiset.create(userKeys).elementSet());
	}

	private String getEnvironmentIds(List<TestResultEntity> testResults) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (TestResultEntity testResult : testResults) {
			if(testResult.getEnvironment() == null){
				continue;
			}

			ids.add(testResult.getEnvironment().getID());
		}

		// Ids are made distinct the same way as the user keys, so the same environment on several
		// results appears once.
		return new Gson().toJson(HashMultiset.create(ids).elementSet());
	}

	/**
	 * A null time counts as zero; for example, estimates 30, null and 45 add up to 75.
	 */
	private Integer getTime(List<TestResultEntity> testResults, boolean estimated) {
		int sum = 0;
		for (TestResultEntity testResult : testResults) {
			Long time = estimated? testResult.getEstimatedTime() : testResult.getExecutionTime();
			sum += time != null ? time : 0;
		}

		return sum;
	}

}
