/*
 * Counts and collects test-report data from ActiveObjects, starting each time from a base query
 * supplied by TestResultReportQueryBuilder. Most methods narrow that query by appending AND
 * conditions and bound parameters through the private enhanceWhereStatement overloads. They then
 * either count matching rows with ao.count or stream rows with ao.stream into callbacks that fill
 * sets, multimaps or an EntityInfoIndex. Two lookups, plan keys by run and labels by test case,
 * stream two entity types one after the other and join them in memory. Conditions are written into
 * the Query object itself, so a Query handed to a public Query-taking overload comes back changed.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.report.EntityInfoIndex;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Filters data used in test result reports based on query in TestResultReportQueryBuilder
 */
public class TestResultReportFilter {

    /**
     * ActiveObjects handle behind every stream and count in this class.
     */
    private final ActiveObjects ao;
    /**
     * Source of every base query. Callers fetch a new Query from it per method call, because
     * enhanceWhereStatement edits the query in place and reusing one would stack conditions from
     * earlier calls.
     */
    private final TestResultReportQueryBuilder testResultReportQueryBuilder;

    public TestResultReportFilter(final ActiveObjects ao, final TestResultReportQueryBuilder testResultReportQueryBuilder) {
        this.ao = ao;
        this.testResultReportQueryBuilder = testResultReportQueryBuilder;
    }

    /**
     * Distinct user keys of the results in the base query. The HashSet collapses repeats: five
     * results by two users give two entries. The IS NOT NULL condition keeps null out of the set.
     */
    public HashSet<String> getUserKeys() {
        Query query = testResultReportQueryBuilder.getTestResults("ID,USER_KEY");
        enhanceWhereStatement(query, "testResult.USER_KEY IS NOT NULL");
        final HashSet<String> values = new HashSet<>();
        // ao.stream calls onRowRead once per matching row, so the set is complete by the time the
        // call returns.
        ao.stream(TestResultEntity.class, query, new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                values.add(testResultEntity.getUserKey());
            }
        });
        return values;
    }

    /**
     * The default query selects OWNER because that is the only column the callback reads.
     */
    public HashSet<String> getTestCaseOwners() {
        return getTestCaseOwners(testResultReportQueryBuilder.getTestCases("ID,OWNER"));
    }

    /**
     * Appends its condition to the caller's query, which must use the alias testCase for the
     * condition to resolve. A query that already has a where clause keeps it, joined with AND.
     */
    public HashSet<String> getTestCaseOwners(Query query) {
        enhanceWhereStatement(query, "testCase.OWNER IS NOT NULL");
        final HashSet<String> values = new HashSet<>();
        ao.stream(TestCaseEntity.class, query, new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                values.add(testCaseEntity.getOwner());
            }
        });
        return values;
    }

    /**
     * Selects COMPONENT_ID, the column the callback reads.
     */
    public HashSet<String> getComponentIds() {
        return getComponentIds(testResultReportQueryBuilder.getTestCases("ID,COMPONENT_ID"));
    }

    /**
     * Same pattern as getTestCaseOwners(Query): edits the given query, needs the testCase alias,
     * and returns distinct non-null component IDs.
     */
    public HashSet<String> getComponentIds(Query testCaseQuery) {
        enhanceWhereStatement(testCaseQuery, "testCase.COMPONENT_ID IS NOT NULL");
        final HashSet<String> values = new HashSet<>();
        ao.stream(TestCaseEntity.class, testCaseQuery, new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                values.add(testCaseEntity.getComponentId());
            }
        });
        return values;
    }

    /**
     * Streams option values but filters on testCase.PRIORITY_ID, so the priorities query must
     * bring in a testCase alias for the condition to resolve.
     */
    public HashSet<Integer> getPriorityIds() {
        Query query = testResultReportQueryBuilder.getPriorities("ID");
        enhanceWhereStatement(query, "testCase.PRIORITY_ID IS NOT NULL");
        final HashSet<Integer> values = new HashSet<>();
        ao.stream(OptionValueEntity.class, query, new EntityStreamCallback<OptionValueEntity, Integer>() {
            @Override
            public void onRowRead(OptionValueEntity optionValueEntity) {
                values.add(optionValueEntity.getID());
            }
        });
        return values;
    }

    /**
     * The condition refers to testResult, so the environments query must carry a testResult alias.
     */
    public HashSet<Integer> getEnvironmentIds() {
        Query query = testResultReportQueryBuilder.getEnvironments("ID");
        enhanceWhereStatement(query, "testResult.ENVIRONMENT_ID IS NOT NULL");
        final HashSet<Integer> values = new HashSet<>();
        ao.stream(OptionValueEntity.class, query, new EntityStreamCallback<OptionValueEntity, Integer>() {
            @Override
            public void onRowRead(OptionValueEntity optionValueEntity) {
                values.add(optionValueEntity.getID());
            }
        });
        return values;
    }

    /**
     * Adds no condition. Labels that share a name collapse into one entry, because only the name
     * is stored.
     */
    public HashSet<String> getLabels() {
        Query query = testResultReportQueryBuilder.getLabels("ID,NAME");
        final HashSet<String> values = new HashSet<>();
        ao.stream(LabelEntity.class, query, new EntityStreamCallback<LabelEntity, Integer>() {
            @Override
            public void onRowRead(LabelEntity labelEntity) {
                values.add(labelEntity.getName());
            }
        });
        return values;
    }

    /**
     * The set holds Integer IDs, but the wildcard return type lets callers read elements only as
     * Object.
     */
    public HashSet<?> getFolderIds() {
        final Query query = testResultReportQueryBuilder.getFolders("ID");
        final HashSet<Integer> values = new HashSet<>();
        ao.stream(FolderEntity.class, query, new EntityStreamCallback<FolderEntity, Integer>() {
            @Override
            public void onRowRead(FolderEntity folderEntity) {
                values.add(folderEntity.getID());
            }
        });
        return values;
    }

    /**
     * Issue IDs of the covered-issue links, deduplicated by getIssueIds.
     */
    public HashSet<String> getCoveredIssues() {
        Query query = testResultReportQueryBuilder.getCoveredIssues("ID,ISSUE_ID");
        return getIssueIds(query);
    }

    /**
     * Get information (key & name) about test cases
     *
     * @return An {@link EntityInfoIndex} containing info about test cases
     */
    public EntityInfoIndex getTestCaseInfo() {
        final EntityInfoIndex index = new EntityInfoIndex();
        // false selects every test case version through getTestCases rather than only the latest
        // versions.
        iterateOverTestCases("ID,NAME,KEY", new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                index.addInfo(testCaseEntity.getID(), testCaseEntity.getName(), testCaseEntity.getKey());
            }
        }, false);
        return index;
    }

    /**
     * Get information (key & name) about test runs
     *
     * @return An {@link EntityInfoIndex} containing info about test runs
     */
    public EntityInfoIndex getTestRunInfo() {
        final EntityInfoIndex index = new EntityInfoIndex();
        iterateOverTestRuns("ID,NAME,KEY", new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRunEntity) {
                index.addInfo(testRunEntity.getID(), testRunEntity.getName(), testRunEntity.getKey());
            }
        });
        return index;
    }

    /**
     * Get test plan key from test run id
     *
     * @return A HashMap containing the test plan key by test run id
     */
    public HashMap<Integer, String> getTestPlanKeysByTestRunId() {
        // First pass: groups run IDs under their test plan ID, because the plan keys are read in a
        // separate second stream.
        final ArrayListMultimap<Integer, Integer> testRunIdsByTestPlanId = ArrayListMultimap.create();
        iterateOverTestRuns("ID,TEST_SET_ID", new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRunEntity) {
                // Runs without a test plan are skipped and so get no entry in the returned map.
                if (testRunEntity.getTestPlan() == null) {
                    return;
                }
                testRunIdsByTestPlanId.put(testRunEntity.getTestPlan().getID(), testRunEntity.getID());
            }
        });

        final HashMap<Integer, String> testPlanKeyByTestRunId = new HashMap<>();
        // Second pass: for each plan row, every run recorded under its ID gets that plan's key.
        // Example: runs 5 and 7 under plan 2 with key K yield {5→K, 7→K}. A run whose plan is not
        // returned by the plans query gets no entry.
        iterateOverTestPlans("ID,KEY", new EntityStreamCallback<TestPlanEntity, Integer>() {
            @Override
            public void onRowRead(TestPlanEntity testPlanEntity) {
                // ArrayListMultimap.get returns an empty list for a plan with no recorded runs, so
                // such plans write nothing.
                for (Integer testRunId : testRunIdsByTestPlanId.get(testPlanEntity.getID())) {
                    testPlanKeyByTestRunId.put(testRunId, testPlanEntity.getKey());
                }
            }
        });

        return testPlanKeyByTestRunId;
    }

    /**
     * Count test results with the given status ID
     *
     * @param statusId Status ID
     * @return Number of test results with the given status ID
     */
    public int countTestResultsByStatus(final Integer statusId) {
        // Counts with one bound parameter. A null statusId is bound as-is instead of becoming IS
        // NULL.
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_RESULT_STATUS_ID");
        enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID = ?", statusId);
        return ao.count(TestResultEntity.class, query);
    }

    /**
     * Count test results with the given status IDs
     *
     * @param statusIds Status IDs
     * @return Number of test results with the given status IDs
     */
    public int countTestResultsByStatuses(final Integer[] statusIds) {
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_RESULT_STATUS_ID");
        // The array elements are appended after any existing parameters, in order. The placeholder
        // text built from statusIds must hold one marker per element for them to line up.
        enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(statusIds) + ")", statusIds);
        return ao.count(TestResultEntity.class, query);
    }

    public int countTestResults() {
        // Counts the base query unchanged.
        return ao.count(TestResultEntity.class, testResultReportQueryBuilder.getTestResults("ID"));
    }


    public int countTestResultsByUserKey(String userKey) {
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_RESULT_STATUS_ID");
        // A null key gets IS NULL because in SQL a comparison with = ? against NULL is never true.
        if (userKey == null) {
            enhanceWhereStatement(query, "testResult.USER_KEY IS NULL");
        } else {
            enhanceWhereStatement(query, "testResult.USER_KEY = ?", userKey);
        }
        return ao.count(TestResultEntity.class, query);
    }

    /**
     * Count test results with the given status IDs for a given user
     *
     * @param statusIds Status IDs
     * @param userKey User key
     * @return Number of test results with the given status IDs for a given user
     */
    public int countTestResultsByStatusesAndUserKey(Integer[] statusIds, String userKey) {
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_RESULT_STATUS_ID");
        // The status clause is appended before the user clause, and its parameters go in first.
        // That keeps the parameter order matching the order of the markers in the clause.
        enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(statusIds) + ")", statusIds);
        if (userKey == null) {
            enhanceWhereStatement(query, "testResult.USER_KEY IS NULL");
        } else {
            enhanceWhereStatement(query, "testResult.USER_KEY = ?", userKey);
        }
        return ao.count(TestResultEntity.class, query);
    }

    /**
     * Count test results with the given status IDs for a given issue
     *
     * @param statusIds Status IDs
     * @param issueId Issue ID
     * @return Number of test results with the given status IDs for a given issue
     */
    public int countTestResultsByStatusesAndCoverage(Integer[] statusIds, String issueId) {
        // Inner joins keep only results whose test case has at least one issue link. A case with
        // several links would repeat the result row, which the distinct below addresses.
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_CASE_ID")
                .alias(TestCaseEntity.class, "testCase")
                .alias(IssueLinkEntity.class, "issueLink")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .join(IssueLinkEntity.class, "testCase.ID = issueLink.TEST_CASE_ID");

        // One status uses = and more than one uses IN. An empty array throws
        // ArrayIndexOutOfBoundsException at statusIds[0], so callers must pass at least one ID.
        if (statusIds.length > 1) {
            enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(statusIds) + ")", statusIds);
        } else {
            enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID = ?", statusIds[0]);
        }
        // A null issueId adds no issue condition, so the count covers results whose test case has
        // any issue link. countTestResultsByCoveredIssue instead treats null as ISSUE_ID IS NULL.
        if (issueId != null) {
            enhanceWhereStatement(query, "issueLink.ISSUE_ID = ?", issueId);
        }
        // A result is counted once, however many issue links its test case has.
        return ao.count(TestResultEntity.class, query.distinct());
    }

    /**
     * Count test results with the given status IDs for a given folder
     *
     * @param statusIds Status IDs
     * @param folderId  Folder ID
     * @return Number of test results with the given status IDs for a given folder
     */
    public int countTestResultsByStatusesAndFolder(Integer[] statusIds, Integer folderId) {
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_CASE_ID")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID");

        // Same single versus multiple status split as above. An empty array fails at statusIds[0].
        if (statusIds.length > 1) {
            enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(statusIds) + ")", statusIds);
        } else {
            enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID = ?", statusIds[0]);
        }
        // A null folderId counts results whose test case has a null FOLDER_ID.
        if (folderId == null) {
            enhanceWhereStatement(query, "testCase.FOLDER_ID IS NULL");
        } else {
            enhanceWhereStatement(query, "testCase.FOLDER_ID = ?", folderId);
        }
        return ao.count(TestResultEntity.class, query);
    }

    /**
     * Count test results with the given status IDs for a given component ID
     *
     * @param statusIds   Status IDs
     * @param componentId Component ID
     * @return Number of test results with the given status IDs for a given component ID
     */
    public int countTestResultsByComponentAndStatuses(Integer[] statusIds, String componentId) {
        Query query = testResultReportQueryBuilder.getTestResults("ID,TEST_CASE_ID")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID");

        // Same status split as above. statusIds must not be empty.
        if (statusIds.length > 1) {
            enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID IN (" + QueryUtils.queryPlaceholder(statusIds) + ")", statusIds);
        } else {
            enhanceWhereStatement(query, "testResult.TEST_RESULT_STATUS_ID = ?", statusIds[0]);
        }
        // A null componentId selects test cases whose COMPONENT_ID is null.
        if (componentId == null) {
            enhanceWhereStatement(query, "testCase.COMPONENT_ID IS NULL");
        } else {
            enhanceWhereStatement(query, "testCase.COMPONENT_ID = ?", componentId);
        }
        return ao.count(TestResultEntity.class, query);
    }

    /**
     * Count test cases for a given component
     *
     * @param componentId Component ID
     * @return Number of test cases for a given component
     */
    public int countTestResultsByComponent(String componentId) {
        // Counts TestCaseEntity rows from the test-case base query, not test results.
        Query query = testResultReportQueryBuilder.getTestCases("ID,COMPONENT_ID");
        if (componentId == null) {
            enhanceWhereStatement(query, "testCase.COMPONENT_ID IS NULL");
        } else {
            enhanceWhereStatement(query, "testCase.COMPONENT_ID = ?", componentId);
        }
        return ao.count(TestCaseEntity.class, query);
    }

    /**
     * Count test cases for a given folder
     *
     * @param folderId Folder ID
     * @return Number of test cases for a given folder
     */
    public int countTestResultsByFolder(Integer folderId) {
        // Also counts test case rows. A null folderId matches a null FOLDER_ID.
        Query query = testResultReportQueryBuilder.getTestCases("ID,FOLDER_ID");
        if (folderId == null) {
            enhanceWhereStatement(query, "testCase.FOLDER_ID IS NULL");
        } else {
            enhanceWhereStatement(query, "testCase.FOLDER_ID = ?", folderId);
        }
        return ao.count(TestCaseEntity.class, query);
    }

    /**
     * Count covered issue links for a given issue
     *
     * @param issueId Issue ID
     * @return Number of covered issue links for a given issue
     */
    public int countTestResultsByCoveredIssue(String issueId) {
        // Counts issue-link rows, not distinct issues: one issue linked from three test cases
        // counts 3.
        Query query = testResultReportQueryBuilder.getCoveredIssues("ID,ISSUE_ID");
        if (issueId == null) {
            enhanceWhereStatement(query, "issueLink.ISSUE_ID IS NULL");
        } else {
            enhanceWhereStatement(query, "issueLink.ISSUE_ID = ?", issueId);
        }
        return ao.count(IssueLinkEntity.class, query);
    }

    /**
     * Lowest-level result stream. The other result iterators build a query and pass it through to
     * ao.stream like this.
     */
    public void iterateOverTestResults(Query testResultQuery, EntityStreamCallback<TestResultEntity, Integer> callback) {
        ao.stream(TestResultEntity.class, testResultQuery, callback);
    }

    public void iterateOverTestResults(String fields, EntityStreamCallback<TestResultEntity, Integer> callback) {
        iterateOverTestResults(testResultReportQueryBuilder.getTestResults(fields), callback);
    }

    public void iterateOverTestScriptResults(String fields, EntityStreamCallback<TestScriptResultEntity, Integer> callback) {
        ao.stream(TestScriptResultEntity.class, testResultReportQueryBuilder.getTestScriptResults(fields), callback);
    }

    /**
     * The inner join yields one row per issue link on the result. A result with two links reaches
     * the callback twice, and a result with none never does.
     */
    public void iterateOverTestResultsWithIssues(String fields, EntityStreamCallback<TestResultEntity, Integer> callback) {
        final Query query = testResultReportQueryBuilder.getTestResults(fields)
                .alias(IssueLinkEntity.class, "issueLink")
                .join(IssueLinkEntity.class, "issueLink.TEST_RESULT_ID = testResult.ID");
        ao.stream(TestResultEntity.class, query, callback);
    }

    /**
     * Joins results to their script results and then to links on those script results. A result is
     * delivered once per such link and skipped if its script results have none.
     */
    public void iterateOverTestResultsWithTestScriptResultIssues(String fields, EntityStreamCallback<TestResultEntity, Integer> callback) {
        final Query query = testResultReportQueryBuilder.getTestResults(fields)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .join(TestScriptResultEntity.class, "testScriptResult.TEST_RESULT_ID = testResult.ID")
                .join(IssueLinkEntity.class, "issueLink.TEST_SCRIPT_RESULT_ID = testScriptResult.ID");

        ao.stream(TestResultEntity.class, query, callback);
    }

    /**
     * Builds its query from scratch rather than from the query builder, so only the given test
     * result ID restricts the links.
     */
    public void iterateOverTestResultIssueLinks(String fields, int testResultId, EntityStreamCallback<IssueLinkEntity, Integer> callback) {
        Query query = Query.select(fields)
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testResult.ID = issueLink.TEST_RESULT_ID")
                .where("testResult.ID = ?", testResultId);

        ao.stream(IssueLinkEntity.class, query, callback);
    }

    void iterateOverTestCaseIssueLinks(String fields, EntityStreamCallback<IssueLinkEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getCoveredIssues(fields);
        iterateOverIssueLinks(query, callback);
    }

    void iterateOverTestResultIssueLinks(String fields, EntityStreamCallback<IssueLinkEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestResultIssueLinks(fields);
        iterateOverIssueLinks(query, callback);
    }

    /**
     * Shared streaming point for the package-private issue-link iterators above and below.
     */
    void iterateOverIssueLinks(Query issueLinkQuery, EntityStreamCallback<IssueLinkEntity, Integer> callback) {
        ao.stream(IssueLinkEntity.class, issueLinkQuery, callback);
    }

    void iterateOverAttachments(Query query, EntityStreamCallback<AttachmentEntity, Integer> callback) {
        ao.stream(AttachmentEntity.class, query, callback);
    }

    void iterateOverTestScriptResultIssueLinks(String fields, EntityStreamCallback<IssueLinkEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestScriptResultIssueLinks(fields);
        iterateOverIssueLinks(query, callback);
    }

    void iterateOverTestResultAttachments(String fields, EntityStreamCallback<AttachmentEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestResultAttachments(fields);
        ao.stream(AttachmentEntity.class, query, callback);
    }

    void iterateOverTestScriptResultAttachments(String fields, EntityStreamCallback<AttachmentEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestScriptResultAttachments(fields);
        ao.stream(AttachmentEntity.class, query, callback);
    }

    /**
     * Selects links attached to any script result of the given test result. Like the overload for
     * result links, it bypasses the builder's base query.
     */
    public void iterateOverTestScriptResultIssueLinks(String fields, int testResultId, EntityStreamCallback<IssueLinkEntity, Integer> callback) {
        Query query = Query.select(fields)
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .join(TestScriptResultEntity.class, "testScriptResult.ID = issueLink.TEST_SCRIPT_RESULT_ID")
                .where("testScriptResult.TEST_RESULT_ID = ?", testResultId);

        ao.stream(IssueLinkEntity.class, query, callback);
    }

    /**
     * The userKey is bound directly, so null is not turned into IS NULL as it is in
     * countTestResultsByUserKey.
     */
    public void iterateOverTestResultsByUserKey(String fields, String userKey, EntityStreamCallback<TestResultEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestResults(fields);
        enhanceWhereStatement(query, "testResult.USER_KEY = ?", userKey);
        ao.stream(TestResultEntity.class, query, callback);
    }

    /**
     * Adds aliases and joins through QueryUtils to reach issue links via the test case. A result
     * appears once per link its test case has to the given issue.
     */
    public void iterateOverTestResultsByCoveredIssue(String fields, String issueId, EntityStreamCallback<TestResultEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestResults(fields);
        QueryUtils.addAlias(query, TestCaseEntity.class, "testCase");
        QueryUtils.addAlias(query, IssueLinkEntity.class, "issueLink");
        QueryUtils.addJoin(query, TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        QueryUtils.addJoin(query, IssueLinkEntity.class, "issueLink.TEST_CASE_ID = testCase.ID");
        enhanceWhereStatement(query, "issueLink.ISSUE_ID = ?", issueId);
        ao.stream(TestResultEntity.class, query, callback);
    }

    public void iterateOverTestResultsExcept(String fields, Integer[] testResultIds, EntityStreamCallback<TestResultEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestResults(fields);
        // With an empty array no condition is added, so every result of the base query is streamed
        // rather than producing an empty NOT IN list.
        if (testResultIds.length > 0) {
            enhanceWhereStatement(query, "testResult.ID NOT IN (" + QueryUtils.queryPlaceholder(testResultIds) + ")", testResultIds);
        }
        ao.stream(TestResultEntity.class, query, callback);
    }

    /**
     * The Boolean flag is unboxed, so passing null throws NullPointerException.
     */
    public void iterateOverTestCases(String fields, EntityStreamCallback<TestCaseEntity, Integer> callback, Boolean filterByLatestVersion) {
        Query query;

        // true takes only latest test case versions. false takes the builder's plain test case
        // query.
        if (filterByLatestVersion) {
            query = testResultReportQueryBuilder.getTestCasesLatestVersions(fields);
        } else {
            query = testResultReportQueryBuilder.getTestCases(fields);
        }

        iterateOverTestCases(query, callback);
    }

    public void iterateOverTestCases(Query testCaseQuery, EntityStreamCallback<TestCaseEntity, Integer> callback) {
        ao.stream(TestCaseEntity.class, testCaseQuery, callback);
    }

    public void iterateOverTestRuns(String fields, EntityStreamCallback<TestRunEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestRuns(fields);
        iterateOverTestRuns(query, callback);
    }

    public void iterateOverTestRuns(Query testRunQuery, EntityStreamCallback<TestRunEntity, Integer> callback) {
        ao.stream(TestRunEntity.class, testRunQuery, callback);
    }

    public void iterateOverTestPlans(String fields, EntityStreamCallback<TestPlanEntity, Integer> callback) {
        Query query = testResultReportQueryBuilder.getTestPlans(fields);
        iterateOverTestPlans(query, callback);
    }

    public void iterateOverTestPlans(Query testRunQuery, EntityStreamCallback<TestPlanEntity, Integer> callback) {
        ao.stream(TestPlanEntity.class, testRunQuery, callback);
    }

    public void iterateOverTestRunItems(String fields, EntityStreamCallback<TestRunItemEntity, Integer> callback) {
        ao.stream(TestRunItemEntity.class, testResultReportQueryBuilder.getTestRunItems(fields), callback);
    }

    /**
     * Keeps statuses whose i18n key is set and that are either default or named exactly "In
     * Progress". Collections2.filter and transform return live views, so the result re-reads
     * allStatuses each time it is iterated.
     */
    public Collection<Integer> getRemainingStatusIds(List<OptionValueEntity> allStatuses) {
        Collection<OptionValueEntity> remainingStatuses = Collections2.filter(allStatuses, new Predicate<OptionValueEntity>() {
            @Override
            public boolean apply(OptionValueEntity input) {
                return input.getI18nKey() != null && (input.getIsDefault() || input.getName().equals("In Progress"));
            }
        });

        return Collections2.transform(remainingStatuses, new Function<OptionValueEntity, Integer>() {
            @Override
            public Integer apply(OptionValueEntity input) {
                return input.getID();
            }
        });
    }

    public Integer countIssuesByUser(String userKey) {
        // Both queries filter on testResult.USER_KEY, so both builder queries must include a
        // testResult alias.
        Query queryTestResults = testResultReportQueryBuilder.getTestResultIssueLinks("ID,ISSUE_ID");
        enhanceWhereStatement(queryTestResults, "testResult.USER_KEY = ?", userKey);

        Query queryTestScriptResults = testResultReportQueryBuilder.getTestScriptResultIssueLinks("ID,ISSUE_ID");
        enhanceWhereStatement(queryTestScriptResults, "testResult.USER_KEY = ?", userKey);

        // One set is fed by both streams, so an issue linked from a result and also from one of
        // its script results counts once. For example, issues {A,B} and {B,C} give 3.
        final HashSet<String> issueIds = new HashSet<>();
        ao.stream(IssueLinkEntity.class, queryTestResults, new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issueIds.add(issueLinkEntity.getIssueId());
            }
        });
        ao.stream(IssueLinkEntity.class, queryTestScriptResults, new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issueIds.add(issueLinkEntity.getIssueId());
            }
        });

        return issueIds.size();
    }

    public HashMultimap<String, String> getCoveredIssuesByTestCaseKey() {
        return getCoveredIssuesByTestCaseKey(testResultReportQueryBuilder.getCoveredIssues("ID,TEST_CASE_ID,ISSUE_ID"));
    }

    /**
     * Keys by test case key, not ID. HashMultimap drops a repeated key and issue pair, so
     * duplicate links for the same case and issue appear once. Each row loads its test case
     * through getTestCase().
     */
    public HashMultimap<String, String> getCoveredIssuesByTestCaseKey(Query testCaseQuery) {
        final HashMultimap<String, String> issuesByTestCaseId = HashMultimap.create();
        iterateOverIssueLinks(testCaseQuery, new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issuesByTestCaseId.put(issueLinkEntity.getTestCase().getKey(), issueLinkEntity.getIssueId());
            }
        });
        return issuesByTestCaseId;
    }

    public HashMultimap<Integer, String> getLabelsByTestCase() {
        // Default queries select only the IDs and names the two passes read.
        return getLabelsByTestCase(
                testResultReportQueryBuilder.getTestCaseToLabelRelationship("ID,TEST_CASE_ID,LABEL_ID"),
                testResultReportQueryBuilder.getTestCaseLabels("ID,NAME"));
    }

    /**
     * First pass indexes test case IDs by label ID. Second pass walks the labels and copies each
     * name to every case in that label's set. Example: links (case 1, label 10), (case 2, label
     * 10), (case 1, label 11), with 10="ui" and 11="smoke", give {1→[ui, smoke], 2→[ui]}.
     */
    public HashMultimap<Integer, String> getLabelsByTestCase(Query testCaseToLabelRelationshipQuery, Query labelQuery) {
        final HashMultimap<Integer, Integer> relationshipIndex = HashMultimap.create();
        iterateOverTestCaseLabelRelationships(testCaseToLabelRelationshipQuery, new EntityStreamCallback<TestCaseToLabelRelationship, Integer>() {
            @Override
            public void onRowRead(TestCaseToLabelRelationship testCaseToLabelRelationship) {
                relationshipIndex.put(testCaseToLabelRelationship.getLabel().getID(), testCaseToLabelRelationship.getTestCase().getID());
            }
        });

        final HashMultimap<Integer, String> labelsByTestCase = HashMultimap.create();
        iterateOverTestCaseLabels(labelQuery, new EntityStreamCallback<LabelEntity, Integer>() {
            @Override
            public void onRowRead(LabelEntity labelEntity) {
                // HashMultimap.get returns an empty set for a label with no relationships, so the
                // loop simply adds nothing.
                Set<Integer> testCaseIds = relationshipIndex.get(labelEntity.getID());
                for (Integer testCaseId : testCaseIds) {
                    labelsByTestCase.put(testCaseId, labelEntity.getName());
                }
            }
        });
        return labelsByTestCase;
    }

    public HashSet<String> getTestResultIssues() {
        Query issueLinks = testResultReportQueryBuilder.getTestResultIssueLinks("ID,ISSUE_ID");
        return getIssueIds(issueLinks);
    }

    public HashSet<String> getTestScriptResultIssues() {
        Query issueLinks = testResultReportQueryBuilder.getTestScriptResultIssueLinks("ID,ISSUE_ID");
        return getIssueIds(issueLinks);
    }

    /**
     * Shared by the issue-ID getters. Only ISSUE_ID is read, and the set removes repeats across
     * links.
     */
    private HashSet<String> getIssueIds(Query issueLinks) {
        final HashSet<String> issues = new HashSet<>();
        ao.stream(IssueLinkEntity.class, issueLinks, new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issues.add(issueLinkEntity.getIssueId());
            }
        });
        return issues;
    }

    private void iterateOverTestCaseLabelRelationships(Query testCaseToLabelRelationshipQuery, EntityStreamCallback<TestCaseToLabelRelationship, Integer> callback) {
        ao.stream(TestCaseToLabelRelationship.class, testCaseToLabelRelationshipQuery, callback);
    }

    private void iterateOverTestCaseLabels(Query labelQuery, EntityStreamCallback<LabelEntity, Integer> callback) {
        ao.stream(LabelEntity.class, labelQuery, callback);
    }

    /**
     * Appends with a plain AND, so new conditions always land after existing ones. Their
     * placeholders therefore follow earlier markers, which is what the parameter overloads rely
     * on.
     */
    private void enhanceWhereStatement(Query query, String enhancement) {
        String whereClause = query.getWhereClause();
        if (whereClause == null) {
            query.setWhereClause(enhancement);
        } else {
            query.setWhereClause(whereClause + " AND " + enhancement);
        }
    }

    /**
     * ArrayUtils.add appends at the end, and a null params array yields a one-element array.
     * Example: params [3] plus userKey u gives [3, u], matching "… = ? AND testResult.USER_KEY =
     * ?".
     */
    private void enhanceWhereStatement(Query query, String enhancement, Object parameter) {
        enhanceWhereStatement(query, enhancement);
        Object[] whereParams = query.getWhereParams();
        query.setWhereParams(ArrayUtils.add(whereParams, parameter));
    }

    /**
     * ArrayUtils.addAll appends the whole array after the existing parameters. Example: [3] plus
     * [1, 2] gives [3, 1, 2].
     */
    private void enhanceWhereStatement(Query query, String enhancement, Object[] parameters) {
        enhanceWhereStatement(query, enhancement);
        Object[] whereParams = query.getWhereParams();
        query.setWhereParams(ArrayUtils.addAll(whereParams, parameters));
    }
}
